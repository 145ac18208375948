/*
 * Holds the state shared by wheel views: the adapter that supplies item views, the index of the
 * current item and three listener lists. setCurrentItem notifies change listeners only when the
 * index actually changes, then redraws. Subclasses such as WheelVerticalView handle touch and
 * drawing, and call the protected notify methods for scroll start, scroll end and clicks.
 * Listeners are called in registration order and cannot be removed.
 */
package com.pelderix.supercalendar.wheel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.util.LinkedList;
import java.util.List;

/**
 * 滚轮控件的基类：适配器、当前项和监听器
 */
public abstract class AbstractWheel extends View {
    protected WheelViewAdapter viewAdapter;
    /**
     * setCurrentItem does no range check, so any index is stored as given.
     */
    protected int currentItem;

    private List<OnWheelChangedListener> changingListeners = new LinkedList<>();
    private List<OnWheelScrollListener> scrollingListeners = new LinkedList<>();
    private List<OnWheelClickedListener> clickingListeners = new LinkedList<>();

    public AbstractWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setViewAdapter(WheelViewAdapter viewAdapter) {
        this.viewAdapter = viewAdapter;
        // This only redraws; currentItem is kept. A caller that swaps in a shorter adapter must
        // clamp the index itself, as CustomDatePickerDialog.updateDays does.
        invalidate();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int index) {
        // Calls with the same index return early, so listeners never see a change that did
        // nothing. Listeners run synchronously before the redraw and may call back into the wheel.
        if (index == currentItem) {
            return;
        }
        int old = currentItem;
        currentItem = index;
        for (OnWheelChangedListener listener : changingListeners) {
            listener.onChanged(this, old, index);
        }
        invalidate();
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
        scrollingListeners.add(listener);
    }

    public void addClickingListener(OnWheelClickedListener listener) {
        clickingListeners.add(listener);
    }

    protected void notifyScrollingListenersAboutStart() {
        for (OnWheelScrollListener listener : scrollingListeners) {
            listener.onScrollingStarted(this);
        }
    }

    protected void notifyScrollingListenersAboutEnd() {
        for (OnWheelScrollListener listener : scrollingListeners) {
            listener.onScrollingFinished(this);
        }
    }

    protected void notifyClickListenersAboutClick(int item) {
        for (OnWheelClickedListener listener : clickingListeners) {
            listener.onItemClicked(this, item);
        }
    }
}
