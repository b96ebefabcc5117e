/*
 * Draws a row of page dots over a RecyclerView. Every adapter item gets a small inactive dot, and
 * the dot of the first visible item is drawn again, larger, in the active colour. onDrawOver works
 * out a centred start x and a fixed top y, then passes them to drawInactiveIndicators and
 * drawActiveIndicators, which both step right by mItemFullWidth per item. The active dot is drawn
 * only while the first visible child sits at left 0, so it disappears during a swipe.
 */
package com.sylatia.sdk.presentation;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class DotIndicatorDecoration extends RecyclerView.ItemDecoration {

    /**
     * Pixels per dp taken from the system display metrics, so the sizes below are dp values held
     * as pixels; at density 2, 15 dp becomes 30 px.
     */
    private static final float DP = Resources.getSystem().getDisplayMetrics().density;

    private final float mIndicatorTopPadding = 15 * DP;
    private final float mIndicatorItemLengthActive = 3 * DP;
    private final float mIndicatorItemLengthInactive = 2.4f * DP;
    private final float mIndicatorItemPadding = 7 * DP;
    private final float mItemFullWidth;

    private final Interpolator mInterpolator = new AccelerateDecelerateInterpolator();

    private final Paint mActivePaint;
    private final Paint mInactivePaint;


    DotIndicatorDecoration(Context context, int activeDotRes, int inactiveDotRes) {
        // Distance from one dot centre to the next; at density 2 it is 4.8 + 14 = 18.8 px.
        mItemFullWidth = mIndicatorItemLengthInactive +
                mIndicatorItemPadding;

        mActivePaint = new Paint();
        // In STROKE style with a stroke width equal to the circle's diameter, a circle of radius
        // length/2 fills solid out to a radius of length.
        mActivePaint.setStrokeWidth(mIndicatorItemLengthActive);
        mActivePaint.setStyle(Paint.Style.STROKE);
        mActivePaint.setAntiAlias(true);
        mActivePaint.setColor(context.getResources().getColor(activeDotRes));

        mInactivePaint = new Paint();
        mInactivePaint.setStrokeWidth(mIndicatorItemLengthInactive);
        mInactivePaint.setStyle(Paint.Style.STROKE);
        mInactivePaint.setAntiAlias(true);
        mInactivePaint.setColor(context.getResources().getColor(inactiveDotRes));
    }

    @Override
    public void onDrawOver(@NonNull Canvas c, @NonNull RecyclerView parent,
                           @NonNull RecyclerView.State state) {
        super.onDrawOver(c, parent, state);
        if (parent.getAdapter() == null) {
            return;
        }

        final int itemCount = parent.getAdapter().getItemCount();

        // center horizontally, calculate width and subtract half from center
        final float totalLength = mIndicatorItemLengthActive * itemCount;
        // Max keeps the gap count at zero when the adapter is empty.
        final float paddingBetweenItems = Math.max(0, itemCount - 1) * mIndicatorItemPadding;
        final float indicatorTotalWidth = totalLength + paddingBetweenItems;
        // At density 2, three items give 18 + 28 = 46 px, so in a list 1080 px wide the first dot
        // starts at x 517.
        final float indicatorStartX = (parent.getWidth() - indicatorTotalWidth) / 2F;

        // dots are drawn at a fixed distance from the top
        final float indicatorPosY = mIndicatorTopPadding;

        // Inactive dots come first so the active dot paints over the dot at its own index.
        drawInactiveIndicators(c, indicatorStartX, indicatorPosY, itemCount);

        // draw the active dot
        LinearLayoutManager layoutManager = (LinearLayoutManager) parent.getLayoutManager();
        if (layoutManager != null) {
            final int activePosition = layoutManager.findFirstVisibleItemPosition();
            // NO_POSITION comes back when no child is laid out, as with an empty adapter.
            if (activePosition == RecyclerView.NO_POSITION) {
                return;
            }

            final View activeChild = layoutManager.findViewByPosition(activePosition);
            if (activeChild == null) {
                return;
            }
            int left = activeChild.getLeft();
            final int width = activeChild.getWidth();
            // Fraction of the child scrolled past the left edge: left -100 with width 1000 gives
            // 0.1 before easing, and left 0 gives 0.
            final float progress = mInterpolator.getInterpolation(left * -1 / (float) width);

            // Any non-zero eased value, as in the middle of a swipe, leaves only the inactive row
            // showing.
            if (progress != 0) {
                return;
            }

            drawActiveIndicators(c, indicatorStartX, indicatorPosY, activePosition);
        }
    }

    private void drawInactiveIndicators(Canvas c, float indicatorStartX, float indicatorPosY,
                                        int itemCount) {
        float x = indicatorStartX;

        // draw a dot for every item
        for (int i = 0; i < itemCount; i++) {
            c.drawCircle(x, indicatorPosY, mIndicatorItemLengthInactive / 2, mInactivePaint);
            x += mItemFullWidth;
        }
    }

    private void drawActiveIndicators(Canvas c, float indicatorStartX, float indicatorPosY,
                                      int highlightPosition) {
        float x = indicatorStartX, y = indicatorPosY;
        // Uses the same step as the inactive row, so the active dot centres on the inactive dot of
        // the same index; position 2 at density 2 lands at 517 + 37.6 = 554.6.
        x += mItemFullWidth * highlightPosition;
        c.drawCircle(x, y, mIndicatorItemLengthActive / 2, mActivePaint);
    }
}
