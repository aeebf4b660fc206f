/*
 * Wraps a ViewPager with a flag that, when false, makes both touch hooks return false, so the
 * pager neither takes touches from its pages nor reacts to drags.
 */
package org.zenvenix.player.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager whose swiping can be turned off; pages then change only through setCurrentItem.
 */
public class PlayerNonSwipeableViewPager extends ViewPager {

    /**
     * Swiping stays on until setPagingEnabled(false) is called.
     */
    private boolean pagingEnabled = true;

    public PlayerNonSwipeableViewPager(Context context) {
        super(context);
    }

    public PlayerNonSwipeableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean pagingEnabled) {
        this.pagingEnabled = pagingEnabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // With paging off, the short-circuit skips the superclass call entirely, so its drag
        // tracking never sees the event.
        return pagingEnabled && super.onInterceptTouchEvent(event);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return pagingEnabled && super.onTouchEvent(event);
    }
}
