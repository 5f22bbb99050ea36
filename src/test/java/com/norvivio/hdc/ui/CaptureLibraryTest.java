/*
 * Drives the capture library and the picture viewer over three stored captures: two from one NVR
 * and one from another, at times 1000, 2000 and 3000. The tests cover newest-first order and the
 * NVR filter, checking and then deleting or sharing in select mode, leaving select mode, and the
 * viewer's paging, deleting, sharing and pinch zoom. setUp clears and refills the capture table
 * before each test. The row helpers lay the list out again before reading its children, because a
 * RecyclerView has no row views until layout.
 */
package com.norvivio.hdc.ui;

import static com.norvivio.hdc.TestSupport.idle;
import static com.norvivio.hdc.TestSupport.lastDialogMessage;
import static com.norvivio.hdc.TestSupport.layout;
import static com.norvivio.hdc.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.duks.suho.R;
import com.norvivio.hdc.TestSupport;
import com.norvivio.hdc.common.Utils;
import com.norvivio.hdc.common.ViewTouchImageView;
import com.norvivio.hdc.data.DBManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class CaptureLibraryTest {
    private DBManager db;
    private CaptureListActivity library;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        db = DBManager.createInstance(RuntimeEnvironment.getApplication());
        // Clearing first keeps rows from an earlier test out of the counts below.
        db.deleteCaptureListAll();
        capture("A100", "가람 현장", "정문", 1000);
        capture("B200", "나래 현장", "전경", 2000);
        capture("A100", "가람 현장", "후문", 3000);
        // The activity is built after the rows exist, so its first load sees all three.
        library = Robolectric.buildActivity(CaptureListActivity.class).setup().get();
        list = library.findViewById(R.id.recyclerview);
        layout(list);
    }

    /** A still as the live view saves it: an image file under Download and a row. */
    private void capture(String nvrId, String nvrName, String camera, long time) throws Exception {
        // Each file is named by its time, so later checks can tell captures apart by the path
        // ending, as with /3000.png.
        File file = new File(TestSupport.downloadDir(), time + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A tiny 8x8 image gives the viewer a real, decodable file.
            Bitmap.createBitmap(8, 8, Bitmap.Config.RGB_565).compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        db.addCaptureList(nvrId, nvrName, camera, file.getPath(), time);
    }

    private String rowText(int index, int id) {
        layout(list);
        // Reads from the child view at that index, which matches the adapter position while the
        // list is unscrolled.
        return ((TextView) list.getChildAt(index).findViewById(id)).getText().toString();
    }

    private void tapRow(int index) {
        layout(list);
        list.getChildAt(index).findViewById(R.id.layout_root).performClick();
        // idle runs the main looper, so work the click posted is done before the test looks.
        idle();
    }

    /**
     * Presses the positive button of the newest dialog, which is the delete question.
     */
    private void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void capturesNewestFirstAndFilteredByNvr() {
        assertEquals(3, list.getAdapter().getItemCount());
        // Row 0 is time 3000, the newest; the label joins the NVR name and the camera name with a
        // comma.
        assertEquals("가람 현장, 후문", rowText(0, R.id.tv_name));
        assertEquals(Utils.getTimestampByDateOnText(3000), rowText(0, R.id.tv_time));
        assertEquals("가람 현장, 정문", rowText(2, R.id.tv_name));

        // The category dialog lists an all-entries item, then each NVR name once, even though A100
        // has two captures.
        library.findViewById(R.id.tv_category).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(3, dialog.getListView().getAdapter().getCount());
        assertEquals("- 전체 -", dialog.getListView().getAdapter().getItem(0));
        assertEquals("가람 현장", dialog.getListView().getAdapter().getItem(1));
        assertEquals("나래 현장", dialog.getListView().getAdapter().getItem(2));
        // Item 2 is the second NVR, which leaves only its single capture.
        shadowOf(dialog.getListView()).performItemClick(2);
        idle();
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("나래 현장", ((TextView) library.findViewById(R.id.tv_category)).getText().toString());

        library.findViewById(R.id.tv_category).performClick();
        // Item 0, the all-entries item, brings back all three.
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
        idle();
        assertEquals(3, list.getAdapter().getItemCount());
    }

    @Test
    public void selectModeDeletesExactlyTheCheckedCaptures() {
        // The top-right button first enters select mode and shows share; pressed again, it asks to
        // delete.
        library.findViewById(R.id.iv_top_right).performClick();
        assertEquals(View.VISIBLE, library.findViewById(R.id.iv_share).getVisibility());
        // Rows 0 and 2 get checked, and row 1 is checked and then unchecked, so two captures stay
        // checked and the prompt says 2.
        tapRow(0);
        tapRow(2);
        tapRow(1);
        tapRow(1);
        library.findViewById(R.id.iv_top_right).performClick();
        assertEquals("2개 항목을 삭제하시겠습니까?", lastDialogMessage());
        confirm();
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("나래 현장, 전경", rowText(0, R.id.tv_name));
        // The table loses the same two rows, not only the list.
        assertEquals(1, db.getCaptureList(null).size());
        // Deleting also leaves select mode.
        assertEquals(View.GONE, library.findViewById(R.id.iv_share).getVisibility());
    }

    @Test
    public void shareSendsTheCheckedFilesAsContentUris() {
        library.findViewById(R.id.iv_top_right).performClick();
        tapRow(0);
        tapRow(1);
        library.findViewById(R.id.iv_share).performClick();
        // Share starts a chooser, which wraps the real send intent in EXTRA_INTENT.
        Intent chooser = shadowOf(library).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        // Files go out as content URIs under the app's FileProvider authority, and the first is
        // row 0, time 3000.
        assertEquals("content", uris.get(0).getScheme());
        assertEquals("com.duks.suho.provider", uris.get(0).getAuthority());
        assertTrue(uris.get(0).getPath().endsWith("/3000.png"));
    }

    @Test
    public void cancelAndBackLeaveSelectMode() {
        library.findViewById(R.id.iv_top_right).performClick();
        library.findViewById(R.id.iv_cancel).performClick();
        assertEquals(View.GONE, library.findViewById(R.id.iv_share).getVisibility());
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.iv_check).getVisibility());

        library.findViewById(R.id.iv_top_right).performClick();
        // In select mode, back only leaves select mode; the second back finishes the screen.
        library.onBackPressed();
        assertEquals(View.GONE, library.findViewById(R.id.iv_cancel).getVisibility());
        assertFalse(library.isFinishing());
        library.onBackPressed();
        assertTrue(library.isFinishing());
    }

    @Test
    public void pictureViewerPagesDeletesAndSharesFromTheTappedCapture() {
        // Outside select mode, a tap opens the viewer at the tapped capture, here row 1.
        tapRow(1);
        Intent intent = shadowOf(library).getNextStartedActivity();
        assertEquals(PicActivity.class.getName(), intent.getComponent().getClassName());
        PicActivity pic = Robolectric.buildActivity(PicActivity.class, intent).setup().get();
        TextView title = pic.findViewById(R.id.tv_title);
        ViewPager pager = pic.findViewById(R.id.viewpager);
        // Page 1 matches row 1, so the viewer keeps the list's newest-first order.
        assertEquals(1, pager.getCurrentItem());
        assertEquals("나래 현장", title.getText().toString());
        // The title follows the page: page 2 is the oldest capture, time 1000.
        pager.setCurrentItem(2);
        assertEquals("가람 현장", title.getText().toString());

        pic.findViewById(R.id.iv_share).performClick();
        Intent send = shadowOf(pic).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", shared.getScheme());
        assertEquals("com.duks.suho.provider", shared.getAuthority());
        assertTrue(shared.getPath().endsWith("/1000.png"));

        // deleting a middle capture shows the next one under its own title
        pager.setCurrentItem(1);
        // In the viewer, the top-right button asks to delete the shown capture.
        pic.findViewById(R.id.iv_top_right).performClick();
        assertEquals("삭제 하시겠습니까?", lastDialogMessage());
        confirm();
        // After the middle capture is deleted, two pages remain and page 1 now holds what was page
        // 2.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("가람 현장", title.getText().toString());
        assertEquals(2, db.getCaptureList(null).size());
        // the library screen drops the same capture through the broadcast
        assertEquals(2, list.getAdapter().getItemCount());
        // The rows left are times 3000 and 1000, in that order.
        assertEquals("가람 현장, 후문", rowText(0, R.id.tv_name));
        assertEquals("가람 현장, 정문", rowText(1, R.id.tv_name));
    }

    /** A touch event of one or two fingers at the given x's, all at one height. */
    private static MotionEvent touch(int action, long time, float... xs) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            props[i] = new MotionEvent.PointerProperties();
            // Pointer ids equal their index, so the second finger is pointer 1.
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 300;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // Every event shares down time 0, and the caller's time spaces the moves 10 ms apart.
        return MotionEvent.obtain(0, time, action, xs.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** One finger, or two, moved in steps from their x's to the new ones, where a finger's touches reach the viewer. */
    private static void drag(View pager, float[] from, float[] to) {
        // A pointer down or up action combined with 1 shifted by this amount names pointer index 1
        // as the finger going down or up.
        int second = MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        pager.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 0, from[0]));
        if (from.length == 2) pager.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << second), 0, from));
        for (int step = 1; step <= 10; step++) {
            float[] xs = new float[from.length];
            // Ten equal steps; from 200 to 100, each step moves 10 pixels and the last lands
            // exactly on the target.
            for (int i = 0; i < xs.length; i++) xs[i] = from[i] + (to[i] - from[i]) * step / 10;
            pager.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, step * 10, xs));
        }
        // The second finger lifts first, so the final ACTION_UP carries one finger.
        if (to.length == 2) pager.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << second), 110, to));
        pager.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 110, to[0]));
        idle();
    }

    /** The picture on the viewer's shown page, once it is loaded. */
    private static ViewTouchImageView shownPicture(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            // The shown page is the child whose left edge equals the pager's scroll offset; this
            // returns null until that page's drawable is set, so waitFor can poll it.
            if (page.getLeft() == pager.getScrollX() && ((ViewTouchImageView) page).getDrawable() != null) {
                return (ViewTouchImageView) page;
            }
        }
        return null;
    }

    @Test
    @Config(qualifiers = "w480dp-h800dp")
    public void pictureViewerPinchZoomsThePictureAndOneFingerTurnsThePage() {
        tapRow(1);
        PicActivity pic = Robolectric.buildActivity(PicActivity.class, shadowOf(library).getNextStartedActivity()).setup().get();
        ViewPager pager = pic.findViewById(R.id.viewpager);
        layout(pic.getWindow().getDecorView());
        waitFor("the picture", () -> shownPicture(pager) != null, 10000);
        ViewTouchImageView picture = shownPicture(pager);
        // The fitted scale is the baseline that zoom is measured against.
        float fit = picture.getScale();

        // a sideways pinch on the fitted picture zooms it (at most 4x) and leaves the page
        drag(pager, new float[] {200, 280}, new float[] {100, 380});
        // The fingers spread from 80 to 280 pixels apart, and the scale is clamped to 4x of the
        // fit; the second pointer-down keeps the pager from paging.
        assertEquals(1, pager.getCurrentItem());
        assertTrue(picture.isZoomed());
        assertTrue(picture.getScale() > fit && picture.getScale() <= fit * 4.01f);

        // one finger pans the zoomed picture up to its left edge, still on the same page
        drag(pager, new float[] {100}, new float[] {400});
        // A 300-pixel drag to the right on the zoomed picture pans it to its left edge, so it can
        // no longer scroll left but can still scroll right.
        assertEquals(1, pager.getCurrentItem());
        assertFalse(picture.canScrollHorizontally(-1));
        assertTrue(picture.canScrollHorizontally(1));

        // one finger on a fitted picture turns the page
        pager.setCurrentItem(2, false);
        // Laying out again after the jump gives the new page a size, so its picture gets fitted.
        layout(pic.getWindow().getDecorView());
        waitFor("the last picture", () -> shownPicture(pager) != null, 10000);
        assertFalse(shownPicture(pager).isZoomed());
        drag(pager, new float[] {100}, new float[] {400});
        // The unzoomed picture reports that it cannot scroll, so the drag to the right pages back
        // to page 1.
        assertEquals(1, pager.getCurrentItem());
        assertEquals("나래 현장", ((TextView) pic.findViewById(R.id.tv_title)).getText().toString());
    }
}
