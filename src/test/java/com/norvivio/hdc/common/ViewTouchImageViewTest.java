package com.norvivio.hdc.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewTouchImageViewTest {

    private static MotionEvent event(int action, float... xs) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 400;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        return MotionEvent.obtain(0, 0, action, xs.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void fitsThenPinchZoomsAndOnlyAZoomedImageKeepsTheDrag() {
        ViewTouchImageView view = new ViewTouchImageView(RuntimeEnvironment.getApplication());
        view.layout(0, 0, 800, 800);
        view.setImageBitmap(Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888));
        // fitted: twice the image's size, centred; the pager may page
        assertEquals(2f, view.getScale(), 0.01f);
        assertFalse(view.isZoomed());
        assertFalse(view.canScrollHorizontally(1));

        view.onTouchEvent(event(MotionEvent.ACTION_DOWN, 300));
        view.onTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 300, 500));
        view.onTouchEvent(event(MotionEvent.ACTION_MOVE, 200, 600));
        view.onTouchEvent(event(MotionEvent.ACTION_MOVE, 100, 700));
        view.onTouchEvent(event(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 700));
        view.onTouchEvent(event(MotionEvent.ACTION_UP, 100));
        assertTrue(view.isZoomed());
        assertTrue(view.getScale() <= 8f);
        // zoomed and centred: it can pan both ways, so it keeps the drag from the pager
        assertTrue(view.canScrollHorizontally(1));
        assertTrue(view.canScrollHorizontally(-1));

        // dragged far right it stops at its left edge
        view.onTouchEvent(event(MotionEvent.ACTION_DOWN, 0));
        view.onTouchEvent(event(MotionEvent.ACTION_MOVE, 5000));
        view.onTouchEvent(event(MotionEvent.ACTION_UP, 5000));
        assertFalse(view.canScrollHorizontally(-1));
        assertTrue(view.canScrollHorizontally(1));
    }
}
