/*
 * Draws a vertical wheel of fixed-height rows and turns touches into item changes. Dragging feeds
 * pixel deltas to doScroll, which keeps scrollOffset within half a row by moving currentItem one
 * step per full row. Lifting after a drag starts a Scroller fling; computeScroll plays the fling
 * back through the same doScroll, then snaps any leftover offset to zero before reporting scroll
 * end. A tap with no drag is converted to the item under the finger and passed to click listeners.
 * Every frame reuses one item view and one empty view from the adapter, measuring and drawing them
 * at each row position.
 */
package com.pelderix.supercalendar.wheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import com.pelderix.supercalendar.R;

/**
 * 竖直滚轮：显示 5 项，中间一项为当前项，可拖动和快速滑动
 */
public class WheelVerticalView extends AbstractWheel {
    /**
     * Drawing adds one extra row on each side of these, so partly scrolled rows fill the edges.
     */
    private static final int VISIBLE_ITEMS = 5;

    private int itemHeight;
    private int scrollOffset; // 各项相对静止位置向下的偏移
    /**
     * True from the first move past touch slop until the snap-back finishes in computeScroll. It
     * gates both fling playback and tap detection.
     */
    private boolean scrolling;
    private float downY;
    private float lastY;
    /**
     * The last absolute Scroller y already applied, so doScroll receives per-frame deltas. It is
     * reset to 0 before each fling or snap, because both start from 0.
     */
    private int lastScrollY;
    private int touchSlop;
    private Scroller scroller;
    private VelocityTracker velocityTracker;
    private View itemView;
    private View emptyView;
    private Paint linePaint = new Paint();

    public WheelVerticalView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 40dp converted to pixels; for example, density 2.0 gives 80 px rows.
        itemHeight = (int) (40 * getResources().getDisplayMetrics().density);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        scroller = new Scroller(context);
        linePaint.setColor(getResources().getColor(R.color.appColor));
        linePaint.setStrokeWidth(2);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The preferred height is five rows, for example 400 px at density 2.0; the parent's
        // measure spec can override it.
        setMeasuredDimension(resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(itemHeight * VISIBLE_ITEMS, heightMeasureSpec));
    }

    private View getItemView(int index) {
        if (index < 0 || index >= viewAdapter.getItemsCount()) {
            // Indexes before the first item or past the last get the empty view. In-range indexes
            // all share itemView, which works because each row is drawn before the next getItem
            // call refills it.
            return emptyView = viewAdapter.getEmptyItem(emptyView, null);
        }
        return itemView = viewAdapter.getItem(index, itemView, null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (viewAdapter == null) {
            return;
        }
        int width = getWidth();
        // top is the upper edge of the centred current row; for example, height 400 with 80 px
        // rows gives 160.
        int top = (getHeight() - itemHeight) / 2;
        // i runs from -3 to 3: the current item, two visible items on each side and one extra per
        // side that comes into view while scrolling.
        for (int i = -VISIBLE_ITEMS / 2 - 1; i <= VISIBLE_ITEMS / 2 + 1; i++) {
            View view = getItemView(currentItem + i);
            // The shared view is measured and laid out for every row because its text changes from
            // row to row.
            view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(itemHeight, MeasureSpec.EXACTLY));
            view.layout(0, 0, width, itemHeight);
            canvas.save();
            // Row i sits i rows from the centre, shifted by scrollOffset; for example, i = -1 with
            // offset 20 draws at 160 - 80 + 20 = 100.
            canvas.translate(0, top + i * itemHeight + scrollOffset);
            view.draw(canvas);
            canvas.restore();
        }
        // The two lines frame the current row.
        canvas.drawLine(0, top, width, top, linePaint);
        canvas.drawLine(0, top + itemHeight, width, top + itemHeight, linePaint);
    }

    // 移动 delta 像素，超过半项时切换当前项
    private void doScroll(int delta) {
        scrollOffset += delta;
        // A positive offset means the items moved down, so the previous item takes the centre. For
        // example, with 80 px rows, offset 50 becomes -30 and currentItem drops by one.
        while (scrollOffset > itemHeight / 2 && currentItem > 0) {
            scrollOffset -= itemHeight;
            setCurrentItem(currentItem - 1);
        }
        // The mirror case for upward movement, stopping at the last item.
        while (scrollOffset < -itemHeight / 2 && currentItem < viewAdapter.getItemsCount() - 1) {
            scrollOffset += itemHeight;
            setCurrentItem(currentItem + 1);
        }
        // At either end the offset is capped at half a row and any fling is stopped. That makes
        // computeScroll go straight to snapping back to zero.
        if (Math.abs(scrollOffset) > itemHeight / 2) {
            scrollOffset = scrollOffset > 0 ? itemHeight / 2 : -itemHeight / 2;
            scroller.forceFinished(true);
        }
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (viewAdapter == null) {
            return true;
        }
        // Created lazily on the first event of a gesture and recycled on up or cancel.
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Stops a running fling so that a new touch holds the wheel where it is.
                scroller.forceFinished(true);
                downY = lastY = y;
                // Keeps a scrolling parent from taking over the vertical drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                if (!scrolling) {
                    // Movement smaller than touch slop is still treated as a possible tap.
                    if (Math.abs(y - downY) < touchSlop) {
                        break;
                    }
                    scrolling = true;
                    notifyScrollingListenersAboutStart();
                }
                // Deltas are truncated to whole pixels. lastY advances only by the applied delta,
                // so fractions carry over to the next move.
                int dy = (int) (y - lastY);
                if (dy != 0) {
                    doScroll(dy);
                    lastY += dy;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (scrolling) {
                    velocityTracker.computeCurrentVelocity(1000);
                    lastScrollY = 0;
                    // Velocity is in pixels per second. The fling starts at 0 with wide bounds, so
                    // only doScroll's end limits stop it early.
                    scroller.fling(0, 0, 0, (int) velocityTracker.getYVelocity(), 0, 0, -100000, 100000);
                    invalidate();
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Converts the tap position to a row offset from the centre; for example,
                    // height 400, 80 px rows and y 290 give round(90 / 80) = 1, the next item.
                    int item = currentItem + Math.round((y - getHeight() / 2f) / itemHeight);
                    // Taps on the empty slots beyond either end are ignored.
                    if (item >= 0 && item < viewAdapter.getItemsCount()) {
                        notifyClickListenersAboutClick(item);
                    }
                }
                velocityTracker.recycle();
                velocityTracker = null;
                break;
        }
        return true;
    }

    @Override
    public void computeScroll() {
        // Runs only during a drag, fling or snap. The invalidate calls in doScroll and in the snap
        // branch request the next frame, which calls this again.
        if (!scrolling) {
            return;
        }
        if (scroller.computeScrollOffset()) {
            int y = scroller.getCurrY();
            doScroll(y - lastScrollY);
            lastScrollY = y;
        } else if (scrollOffset != 0) {
            // 回到整项位置
            lastScrollY = 0;
            // Snaps back over 200 ms by scrolling the opposite of the offset. For example, offset
            // 30 runs the Scroller from 0 to -30, which doScroll applies as deltas.
            scroller.startScroll(0, 0, 0, -scrollOffset, 200);
            invalidate();
        } else {
            // Scrolling ends, and listeners hear of it, only once the offset is exactly zero.
            scrolling = false;
            notifyScrollingListenersAboutEnd();
        }
    }
}
