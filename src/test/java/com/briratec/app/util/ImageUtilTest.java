/*
 * Checks ImageUtil on a solid red square. Scaling returns a mutable bitmap even when the size
 * already matches, and rescales it when it differs. Rounding leaves the corners transparent. The
 * highlight paints a border in place while the centre stays red.
 */
package com.briratec.app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode makes Robolectric actually draw pixels, which the getPixel checks need.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageUtilTest {

    @Test
    public void photoIsCutRoundAndCanBeHighlighted() {
        Bitmap photo = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        // An immutable copy shows that the method returns a mutable bitmap even when no scaling is
        // needed.
        Bitmap immutable = photo.copy(Bitmap.Config.ARGB_8888, false);

        Bitmap sameSize = ImageUtil.createScaledBitmapIfNeeded(immutable, 100);
        assertTrue(sameSize.isMutable());
        Bitmap scaled = ImageUtil.createScaledBitmapIfNeeded(immutable, 40);
        assertEquals(40, scaled.getWidth());
        assertEquals(40, scaled.getHeight());

        Bitmap round = ImageUtil.getRoundedRectBitmap(sameSize, 100);
        // Pixel (2,2) lies outside the round cut of a 100-pixel image, so its alpha is 0.
        assertEquals(0, Color.alpha(round.getPixel(2, 2)));
        assertEquals(Color.RED, round.getPixel(50, 50));

        // Works in place on sameSize, which is why the pixels of that same bitmap are read back.
        ImageUtil.giveHighlightToBitmap(sameSize, Color.BLUE, 10f);
        // With a 10-pixel stroke, a pixel 4 rows from the top falls inside the border.
        assertEquals(Color.BLUE, sameSize.getPixel(50, 4));
        assertEquals(Color.RED, sameSize.getPixel(50, 50));
    }
}
