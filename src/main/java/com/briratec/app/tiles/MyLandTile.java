/*
 * Draws a fixed promotional tile: a banner, two character images and two lines of text, all placed
 * by coordinates in a 300-by-300 design space and converted to the view's real size on every draw.
 * init loads the images, strings and paints once at construction. onDraw draws the banner, then
 * drawScreenOne, and both rely on scaleAndDraw and scaleAndType for the conversion. Tapping the
 * tile opens the MY_LAND fragment through the parent class's onClick.
 */
package com.briratec.app.tiles;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;

import com.briratec.app.android.R;
import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.android.customviews.TypefaceTextView;
import com.briratec.app.util.ScaleUtil;

public class MyLandTile extends Tile {
    /**
     * Design-space extent: every x, width and stroke width below is scaled against MOCK_WIDTH, and
     * every y, height and text size against MOCK_HEIGHT, so layout changes should be made in these
     * 300-unit coordinates.
     */
    private final int MOCK_WIDTH = 300;
    private final int MOCK_HEIGHT = 300;

    private String fitnessGame;
    private String tapToPlay;

    /**
     * Each paint is reused across draws, and scaleAndType overwrites its text size on every call,
     * so a size set elsewhere will not last.
     */
    private Paint tapToPlayPaint;
    private Paint fitnessGamePaint;

    private Drawable banner;
    private Drawable lemur;
    private Drawable dragon;
    private Drawable coins;
    private Drawable plant;
    private Drawable energy;

    public MyLandTile(Context context, AttributeSet attrs) {
        // HALF_WIDTH maps to a size value of 1 in Tile, so the measured height equals the measured
        // width before any flavor adjustment.
        super(context, attrs, Size.HALF_WIDTH);
        init(context);
    }

    /**
     * Resolves the resources once so that onDraw loads no drawables or strings; both text paints
     * share the light typeface and differ only in color.
     */
    private void init(Context context) {
        Typeface tf = TypefaceTextView.getTypefaceFromName(context, TypefaceTextView.Font.OPEN_SANS_LIGHT.getName());

        banner = context.getResources().getDrawable(R.drawable.myland_banner);
        lemur = context.getResources().getDrawable(R.drawable.lemur_image);
        dragon = context.getResources().getDrawable(R.drawable.dragon_image);

        tapToPlay = context.getResources().getString(R.string.TILES_MYLAND_TAP);
        tapToPlayPaint = new Paint();
        tapToPlayPaint.setColor(context.getResources().getColor(R.color.black));
        tapToPlayPaint.setTypeface(tf);
        tapToPlayPaint.setAntiAlias(true);

        fitnessGame = context.getResources().getString(R.string.TILES_MYLAND_GAME);
        fitnessGamePaint = new Paint();
        fitnessGamePaint.setColor(context.getResources().getColor(R.color.gray));
        fitnessGamePaint.setTypeface(tf);
        fitnessGamePaint.setAntiAlias(true);

        tf = TypefaceTextView.getTypefaceFromName(context, TypefaceTextView.Font.OPEN_SANS.getName());

        coins = context.getResources().getDrawable(R.drawable.coins);
        plant = context.getResources().getDrawable(R.drawable.plant);
        energy = context.getResources().getDrawable(R.drawable.energy_image);

        Paint coinsAndEnergyPaint = new Paint();
        coinsAndEnergyPaint.setColor(context.getResources().getColor(R.color.black));
        coinsAndEnergyPaint.setTypeface(tf);
        coinsAndEnergyPaint.setAntiAlias(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The parent draws the white background first, so the images land on top of it.
        super.onDraw(canvas);
        // The banner spans design x 12 to 288, leaving a 12-unit margin on each side of the
        // 300-unit width.
        scaleAndDraw(canvas, banner, 12, 10, 276, 76);

        drawScreenOne(canvas);
    }

    private void drawScreenOne(Canvas canvas) {
        scaleAndDraw(canvas, lemur, 20, 134, 62, 100);
        scaleAndDraw(canvas, dragon, 152, 202, 135, 80);

        // The text block starts at design point (81, 135), just right of the lemur, whose right
        // edge is at 82, with the tap prompt at size 30 above the game line at size 24.
        scaleAndType(canvas, new String[] {tapToPlay, fitnessGame}, new Paint[] {tapToPlayPaint, fitnessGamePaint},
                81, 135, new float[] {30, 24});
    }

    private void drawScreenTwo(Canvas canvas) {
        scaleAndDraw(canvas, coins, 26, 138, 44, 28);
        RectF circle = makeScaledRectF(9, 115, 84, 190);
        drawCircle(canvas, circle, R.color.blue, 8, 0, 360);

        scaleAndDraw(canvas, plant, 26, 230, 41, 40);
        circle = makeScaledRectF(9, 213, 84, 283);
        drawCircle(canvas, circle, R.color.briratec_green, 8, 339, 320);

        scaleAndDraw(canvas, energy, 68, 218, 10, 16);
        circle = makeScaledRectF(60, 212, 87, 238);
        drawCircle(canvas, circle, R.color.briratec_green, 4, 0, 360);
    }

    /**
     * Origin and size are converted separately, width against the view width and height against
     * the view height, so a drawable is stretched when the view's proportions differ from the
     * square design space.
     */
    private void scaleAndDraw(Canvas canvas, Drawable image, float x, float y, float dWidht, float dHeight) {
        int scaledX = ScaleUtil.getScaledDimension(getWidth(), MOCK_WIDTH, x);
        int scaledY = ScaleUtil.getScaledDimension(getHeight(), MOCK_HEIGHT, y);
        int width = ScaleUtil.getScaledDimension(getWidth(), MOCK_WIDTH, dWidht);
        int height = ScaleUtil.getScaledDimension(getHeight(), MOCK_HEIGHT, dHeight);

        image.setBounds(scaledX, scaledY, scaledX + width, scaledY + height);
        image.draw(canvas);
    }

    /**
     * textStrings, paints and textSizes are parallel arrays; paints and textSizes need at least as
     * many entries as textStrings, or the loop throws ArrayIndexOutOfBoundsException.
     */
    private void scaleAndType(Canvas canvas, String[] textStrings, Paint[] paints, float startX, float startY, float[] textSizes) {
        int scaledX = ScaleUtil.getScaledDimension(getWidth(), MOCK_WIDTH, startX);
        int scaledY = ScaleUtil.getScaledDimension(getHeight(), MOCK_HEIGHT, startY);
        // totalY tracks the full vertical offset applied to the canvas, so the final translate can
        // undo it exactly.
        int totalY = scaledY;

        canvas.translate(scaledX, scaledY);

        // Each text is laid out below the previous one
        for (int i = 0; i < textStrings.length; i++) {
            float textSize = textSizes[i];
            Paint paint = paints[i];
            String text = textStrings[i];
            // Text size scales with the view height, so both lines grow or shrink with the tile's
            // measured height.
            int fontSize = ScaleUtil.getScaledDimension(getHeight(), MOCK_HEIGHT, textSize);
            paint.setTextSize(fontSize);

            TextPaint textPaint = new TextPaint(paint);
            // Wrap width is the canvas width minus the start x, so lines may run to the canvas's
            // right edge before wrapping.
            StaticLayout staticLayout = new StaticLayout(text, textPaint, canvas.getWidth() - scaledX,
                    Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
            staticLayout.draw(canvas);
            totalY += staticLayout.getHeight();
            // Shifting the canvas down by this layout's height places the next string directly
            // beneath this one.
            canvas.translate(0, staticLayout.getHeight());
        }
        // This restores the canvas origin. For example, with scaledX 81, scaledY 135 and line
        // heights 40 and 32, totalY becomes 207, and translating by (-81, -207) returns the origin
        // to where it started, so later drawing is unaffected.
        canvas.translate(0 - scaledX, 0 - totalY);
    }

    /**
     * Left and right scale against the width and top and bottom against the height, matching
     * scaleAndDraw.
     */
    private RectF makeScaledRectF(float left, float top, float right, float bottom) {
        return new RectF(ScaleUtil.getScaledDimension(getWidth(), MOCK_WIDTH, left),
                ScaleUtil.getScaledDimension(getHeight(), MOCK_HEIGHT, top),
                ScaleUtil.getScaledDimension(getWidth(), MOCK_WIDTH, right),
                ScaleUtil.getScaledDimension(getHeight(), MOCK_HEIGHT, bottom));
    }

    /**
     * color is a resource id resolved on each call; the stroke width scales with the view width,
     * and the arc is not joined to the centre, so it renders as a ring segment whose length is set
     * by sweepAngle.
     */
    private void drawCircle(Canvas canvas, RectF boundingRect, int color, float width, int startAngle, int sweepAngle) {
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(ScaleUtil.getScaledDimension(getWidth(), MOCK_WIDTH, width));
        paint.setColor(getResources().getColor(color));
        canvas.drawArc(boundingRect, startAngle, sweepAngle, false, paint);
    }

    @Override
    public BriratecMainActivity.FragmentType getFragmentType() {
        // Tile.onClick hands this value to the fragment launcher, so tapping this tile opens the
        // MY_LAND fragment.
        return BriratecMainActivity.FragmentType.MY_LAND;
    }
}
