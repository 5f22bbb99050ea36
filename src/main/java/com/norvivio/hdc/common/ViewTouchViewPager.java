package com.norvivio.hdc.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * The pager of ViewTouchImageViews. A zoomed image that can still pan takes the drag (through its
 * canScrollHorizontally); an unzoomed one lets the pager page. A pinch can hand the pager a pointer
 * index it no longer has, which ViewPager throws on: that event is dropped.
 */
public class ViewTouchViewPager extends ViewPager {

    public ViewTouchViewPager(Context context) {
        super(context);
    }

    public ViewTouchViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
