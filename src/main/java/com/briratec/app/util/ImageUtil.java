package com.briratec.app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Bitmap helpers for profile photos.
 */
public class ImageUtil {

    /**
     * @return a square bitmap size pixels wide: the source scaled when its width differs, else a
     * copy of it; either way one that can be drawn on
     */
    public static Bitmap createScaledBitmapIfNeeded(Bitmap source, int size) {
        // Scaled with filtering; a non-square source is stretched to the square.
        if (source.getWidth() != size || source.getHeight() != size) {
            return Bitmap.createScaledBitmap(source, size, size, true);
        }
        // A mutable ARGB_8888 copy, so callers may draw on it without touching the source.
        return source.copy(Bitmap.Config.ARGB_8888, true);
    }

    /**
     * @param cornerRadius corner radius in pixels; half the width or more gives a circle
     * @return a new bitmap of the same size with its corners cut round and made transparent
     */
    public static Bitmap getRoundedRectBitmap(Bitmap bitmap, int cornerRadius) {
        // ARGB_8888 has the alpha channel that the transparent corners need.
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        RectF rectF = new RectF(rect);
        // Capped at half the shorter side: a 100 by 80 bitmap with radius 60 gets 40.
        float radius = Math.min(cornerRadius, Math.min(bitmap.getWidth(), bitmap.getHeight()) / 2f);

        // Starts fully transparent, so everything outside the shape stays clear.
        canvas.drawARGB(0, 0, 0, 0);
        // Only this shape's alpha matters to SRC_IN; any opaque colour would do.
        paint.setColor(Color.BLACK);
        canvas.drawRoundRect(rectF, radius, radius, paint);
        // Keeps the photo only where the rounded shape was drawn.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // The same rect as source and target, so the photo is drawn unscaled.
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }

    /**
     * Draws a ring of the given colour and stroke width just inside the edge of the (square,
     * mutable) bitmap, around the round photo getRoundedRectBitmap cuts from it.
     */
    public static void giveHighlightToBitmap(Bitmap bitmap, int color, float strokeWidth) {
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(color);
        // A stroke is centred on its path; insetting by half its width keeps the ring inside: a 4
        // px stroke on 100 px spans 2 to 98.
        float half = strokeWidth / 2f;
        canvas.drawOval(new RectF(half, half, bitmap.getWidth() - half, bitmap.getHeight() - half), paint);
    }

    /**
     * Decodes an image at the largest power-of-two reduction that still leaves it at least
     * reqWidth by reqHeight, so a large photo never has to fit in memory whole.
     */
    public static Bitmap decodeSampledBitmapFromUri(Uri uri, Context context, int reqWidth, int reqHeight)
            throws FileNotFoundException, IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This pass reads only the size and allocates no pixels.
        options.inJustDecodeBounds = true;
        InputStream boundsStream = context.getContentResolver().openInputStream(uri);
        try {
            BitmapFactory.decodeStream(boundsStream, null, options);
        } finally {
            boundsStream.close();
        }

        // A 4000 by 3000 photo asked for at 500 by 500 gets 4 and decodes at 1000 by 750; 8 would
        // leave a height of 375.
        options.inSampleSize = calculateInSampleSize(options.outWidth, options.outHeight, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        // A second stream, since the first was read and closed.
        InputStream imageStream = context.getContentResolver().openInputStream(uri);
        try {
            // Gives null when the data cannot be decoded.
            return BitmapFactory.decodeStream(imageStream, null, options);
        } finally {
            imageStream.close();
        }
    }

    private static int calculateInSampleSize(int width, int height, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        // Integer division; sizes at or under the request give 1.
        while ((width / (inSampleSize * 2)) >= reqWidth && (height / (inSampleSize * 2)) >= reqHeight) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }
}
