/*
 * Base view for tiles in a grid. Each tile measures its height from its width and a size divisor,
 * keeps neighbour links that form a doubly linked list, and stores a target position used for hit
 * testing, ordering and placement. The list operations splice a tile in or out and start a short
 * scale-and-fade animation. updatePositionsWithAnimations slides a tile to targetPoint and lays it
 * out there when the slide ends. onClick asks subclasses for a fragment type and bundle, both null
 * here, and passes them to a launcher.
 */
package com.briratec.app.tiles;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.android.BuildConfig;
import com.briratec.app.android.fragments.TilesFragment;

public class Tile extends ViewGroup {
    public enum Size {
        HALF_WIDTH,
        FULL_WIDTH
    }
    final static int TILE_MARGIN = 6;
    private final static int ANIMATION_TIME = 150;

    /**
     * Where the tile should sit, in parent coordinates; containsPoint and comesAfterTile read this
     * rather than the current bounds, so a tile in mid-animation is hit-tested and ordered by its
     * destination.
     */
    Point targetPoint;
    public Tile next;
    public Tile previous;
    /**
     * Height divisor in onMeasure: 1 for HALF_WIDTH and 2 for FULL_WIDTH when built from Size; the
     * int constructor stores it as given, so zero would cause a division by zero.
     */
    final int size;

    public Tile(Context context, AttributeSet attrs, int size) {
        super(context, attrs);
        this.size = size;
        next = null;
        previous = null;

        // Before the first layout a new view's left and top are zero, so the target starts at (0,
        // 0) until a caller assigns it.
        targetPoint = new Point(getLeft(), getTop());

        setBackgroundColor(0xffffffff);
    }

    public Tile(Context context, AttributeSet attrs, Size size) {
        super(context, attrs);
        this.size = sizeToValue(size);
        next = null;
        previous = null;

        targetPoint = new Point(getLeft(), getTop());

        setBackgroundColor(0xffffffff);
    }

    private int sizeToValue(Size size) {
        // Ordinal plus one, so HALF_WIDTH gives 1 and FULL_WIDTH gives 2; reordering the enum
        // changes tile heights.
        return size.ordinal() + 1;
    }

    /**
     * Children are never positioned here; the tile itself is placed by the layout call in
     * updatePositionsWithAnimations.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Don't handle layout
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        // For example, a 600-pixel width gives a height of 600 for size 1 and 300 for size 2.
        int desiredHeight = width / size;

        switch (BuildConfig.FLAVOR) {
            case "acer":
                setPadding(0,0,0,0);
                // With no padding the height is cut to 80 percent, so 600 becomes 480.
                desiredHeight = (int)(desiredHeight * 0.8);
                break;

            default:
                // Default padding is a fraction of the width: at 1000 pixels it is 33 on the left,
                // top and right and 26 at the bottom, truncated by the int casts.
                int spacing = (int)(width * 0.0331);
                int bottomSpacing = (int)(width * 0.0265);
                setPadding(spacing, spacing, spacing, bottomSpacing);
                break;
        }

        setMeasuredDimension(width, desiredHeight);
    }

    /**
     * Splices this tile in right after firstTile, which must be non-null; with A linked to C,
     * B.insertAfterTile(A) leaves A, B and C linked both ways. The old next tile's back link is
     * patched only when it exists, so inserting at the tail works.
     */
    public void insertAfterTile(Tile firstTile) {
        previous = firstTile;
        next = previous.next;
        previous.next = this;
        if (next != null) {
            next.previous = this;
        }
        AnimationSet aSet = new AnimationSet(true);
        // Shrinks from 133% to full size around the centre while fading in from half to full
        // alpha; fill-after keeps the end state.
        ScaleAnimation scale = new ScaleAnimation(1.333f, 1, 1.333f, 1, getWidth()/2, getHeight()/2);
        scale.setDuration(ANIMATION_TIME);
        AlphaAnimation fadeIn = new AlphaAnimation(0.5f, 1);
        fadeIn.setDuration(ANIMATION_TIME);
        aSet.addAnimation(scale);
        aSet.addAnimation(fadeIn);
        aSet.setFillEnabled(true);
        aSet.setFillAfter(true);
        startAnimation(aSet);
    }
    /**
     * Mirror of insertAfterTile: seccondTile must be non-null, and the old previous tile is
     * relinked only if present, so inserting at the head works.
     */
    public void insertBeforeTile(Tile seccondTile) {
        next = seccondTile;
        previous = next.previous;
        next.previous = this;
        if (previous != null) {
            previous.next = this;
        }

        AnimationSet aSet = new AnimationSet(true);
        ScaleAnimation scale = new ScaleAnimation(1.333f, 1, 1.333f, 1, getWidth()/2, getHeight()/2);
        scale.setDuration(ANIMATION_TIME);
        AlphaAnimation fadeIn = new AlphaAnimation(0.5f, 1);
        fadeIn.setDuration(ANIMATION_TIME);
        aSet.addAnimation(scale);
        aSet.addAnimation(fadeIn);
        aSet.setFillEnabled(true);
        aSet.setFillAfter(true);
        startAnimation(aSet);
    }
    /**
     * Joins the neighbours to each other and clears this tile's own links so it keeps no stale
     * references; the view stays in its parent.
     */
    public void removeTile() {
        if (previous != null) {
            previous.next = next;
        }
        if (next != null) {
            next.previous = previous;
        }
        next = null;
        previous = null;

        AnimationSet aSet = new AnimationSet(true);
        ScaleAnimation scale = new ScaleAnimation(1, 1.333f, 1, 1.333f, getWidth()/2, getHeight()/2);
        scale.setDuration(ANIMATION_TIME);
        AlphaAnimation fadeIn = new AlphaAnimation(0.5f, 1);
        fadeIn.setDuration(ANIMATION_TIME);
        aSet.addAnimation(scale);
        aSet.addAnimation(fadeIn);
        aSet.setFillEnabled(true);
        aSet.setFillAfter(true);
        startAnimation(aSet);
        // Raising the tile keeps its growing image drawn above its neighbours during the
        // animation.
        bringToFront();
    }
    /**
     * Slides from the current bounds to targetPoint; for example, left 0 and target x 300 gives dx
     * 300. With shouldAnimate false the zero-length animation still reaches onAnimationEnd, so the
     * tile is relocated either way.
     */
    public void updatePositionsWithAnimations(boolean shouldAnimate) {
        int dx = targetPoint.x - getLeft();
        int dy = targetPoint.y - getTop();
        TranslateAnimation ta = new TranslateAnimation(0, dx, 0, dy);
        if (shouldAnimate) {
            ta.setDuration(ANIMATION_TIME);
        } else {
            ta.setDuration(0);
        }
        ta.setFillEnabled(true);
        ta.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The translation only moves the drawing, so the real bounds are set here, keeping
                // the same size at the target.
                layout(targetPoint.x, targetPoint.y, targetPoint.x + getWidth(), targetPoint.y + getHeight());
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        startAnimation(ta);
    }
    /**
     * True unless the other tile's target is on a higher row, or on the same row further left;
     * identical targets count as coming after.
     */
    public boolean comesAfterTile(Tile otherTile) {
        boolean retval = true;
        if (otherTile.targetPoint.y < targetPoint.y) retval = false;
        if (otherTile.targetPoint.y == targetPoint.y && otherTile.targetPoint.x < targetPoint.x) retval = false;

        return retval;
    }
    public boolean containsPoint(int x, int y) {
        // Bounds are strict: with a target of (0, 0) and a width of 100, x of 0 or 100 misses and
        // 50 hits.
        return (targetPoint.x < x && targetPoint.x + getWidth() > x) && (targetPoint.y < y && targetPoint.y + getHeight() > y);
    }

    public void onClick(TilesFragment.FragmentLauncher fragmentLauncher) {
        // The fragmentLauncher will launch any fragment set via setFragmentType.
        fragmentLauncher.setFragmentType(getFragmentType());
        fragmentLauncher.setBundle(getBundle());
        fragmentLauncher.run();
    }

    /**
     * Base tiles return null here and from getBundle; subclasses override these to choose what
     * onClick launches.
     */
    public BriratecMainActivity.FragmentType getFragmentType() {
        return null;
    }

    public Bundle getBundle() {
        return null;
    }
}
