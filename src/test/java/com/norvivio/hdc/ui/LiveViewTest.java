/*
 * Exercises DetailActivity, the live view of one site's cameras, against the site service prepared
 * by TestSupport. The tests cover the grid of players per page, capture to PNG and MP4 files with
 * database rows, grid switches and a double tap, rotation, a five-tap FPS toggle, an empty camera
 * reply and a stream that fails to open. Each test opens the activity through open or its own
 * controller, drives views by clicks and touch events, and ends by taking the controller through
 * pause, stop and destroy.
 */
package com.norvivio.hdc.ui;

import static com.norvivio.hdc.TestSupport.idle;
import static com.norvivio.hdc.TestSupport.layout;
import static com.norvivio.hdc.TestSupport.playing;
import static com.norvivio.hdc.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.duks.suho.R;
import com.norvivio.hdc.TestSupport;
import com.norvivio.hdc.data.CaptureInfo;
import com.norvivio.hdc.data.DBManager;
import com.norvivio.hdc.data.Global;
import com.quatevan.shcodeclib.FFMpeg;
import com.quatevan.shcodeclib.FFMpegView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import javax.imageio.ImageIO;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LiveViewTest {
    /**
     * Controller and activity of the running test; set by open, or directly in the empty-reply
     * test, and destroyed at the end of each test.
     */
    private ActivityController<DetailActivity> controller;
    private DetailActivity detail;

    @Before
    public void setUp() throws Exception {
        // Every test talks to the site service and may write captures; the capture test calls
        // downloadDir again to get the directory whose files it lists.
        TestSupport.useSiteService();
        TestSupport.downloadDir();
    }

    private void open(String nvrId, String name) {
        controller = TestSupport.openDetail(nvrId, name);
        detail = controller.get();
        // Called right after opening so queued main-looper work has run before page(0) and the
        // title are read.
        idle();
    }

    private ViewPager pager() {
        return detail.findViewById(R.id.viewpager);
    }

    private View page(int index) {
        return TestSupport.page(detail, index);
    }

    @Test
    public void fiveCamerasOpenANineGridThatPlaysAndCapturesEachClip() throws Exception {
        open("A100", "가람 현장");
        View page = page(0);
        assertEquals("가람 현장", ((TextView) detail.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("1. 정문", ((TextView) page.findViewById(R.id.tv_name1)).getText().toString());
        // the fifth camera's name comes URL-encoded
        assertEquals("5. 후문", ((TextView) page.findViewById(R.id.tv_name5)).getText().toString());
        // Five cameras on a nine-cell page: cells 6 to 9 show the empty image while cell 5 hides
        // it, and the PTZ icon shows on the second camera but not the third.
        assertEquals(View.VISIBLE, page.findViewById(R.id.iv_ptz2).getVisibility());
        assertEquals(View.INVISIBLE, page.findViewById(R.id.iv_ptz3).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.iv_empty6).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.iv_empty9).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.iv_empty5).getVisibility());
        playing(page, 5);

        // capture: every camera of the page as an image, a row each
        java.io.File download = TestSupport.downloadDir();
        // The first menu button captures; the toast, the five PNG files and the five rows for A100
        // all come from this one click.
        detail.findViewById(R.id.iv_menu1).performClick();
        assertEquals("캡쳐가 완료되었습니다.", ShadowToast.getTextOfLatestToast());
        File[] stills = download.listFiles((d, n) -> n.endsWith(".png"));
        assertEquals(5, stills.length);
        ArrayList<CaptureInfo> rows = DBManager.createInstance(detail).getCaptureList("A100");
        assertEquals(5, rows.size());
        assertEquals("가람 현장", rows.get(0).getNvrName());
        // the first camera shows the SMPTE bars: grey on the left, blue towards the right
        BufferedImage still = ImageIO.read(new File(rows.get(4).getPath()));
        assertEquals("정문", rows.get(4).getName());
        assertEquals(160, still.getWidth());
        // Masking with 0xf0f0f0 keeps each channel's high nibble and OR-ing 0x0e0e0e fills the low
        // one, so any pixel whose channels all lie in 0xb0 to 0xbf compares equal to 0xbebebe.
        assertEquals(0xbebebe, still.getRGB(5, 5) & 0xf0f0f0 | 0x0e0e0e);
        // The low byte of getRGB is the blue channel, read near the right edge of the
        // 160-pixel-wide still.
        assertEquals(0xbd, still.getRGB(150, 5) & 0xff);

        // each capture toggles every camera's recording: the second closes MP4 files that hold the stream
        assertEquals(5, download.listFiles((d, n) -> n.endsWith(".mp4")).length);
        // The first capture already made five MP4 files; at least 1.5 s of wall-clock time passes,
        // polled for up to 3 s, before the second click ends the recording.
        long until = System.currentTimeMillis() + 1500;
        waitFor("recording", () -> System.currentTimeMillis() > until, 3000);
        detail.findViewById(R.id.iv_menu1).performClick();
        File[] movies = download.listFiles((d, n) -> n.endsWith(".mp4"));
        assertEquals(5, movies.length);
        for (File movie : movies) {
            int handle = FFMpeg.openFile(movie.getPath());
            assertTrue(handle >= 0);
            int read;
            while ((read = FFMpeg.readFrameToBuffer(handle, 0)) >= 0 && FFMpeg.getVideoWidth(handle) == 0) ;
            assertEquals(160, FFMpeg.getVideoWidth(handle));
            FFMpeg.closeHandle(handle);
        }
        controller.pause().stop().destroy();
    }

    @Test
    public void gridButtonsAndADoubleTapChangeTheGrid() {
        open("A100", "가람 현장");
        // The second grid button splits five cameras over two pages, with one dot per page, and
        // camera 4 still sits on the first page.
        detail.findViewById(R.id.iv_type2).performClick();
        // A layout pass over the whole window follows each grid change so the pager's pages exist
        // before they are read.
        layout(detail.getWindow().getDecorView());
        assertEquals(2, pager().getAdapter().getCount());
        assertEquals(2, ((android.widget.LinearLayout) detail.findViewById(R.id.layout_dots)).getChildCount());
        assertEquals("4. 102동", ((TextView) page(0).findViewById(R.id.tv_name4)).getText().toString());

        detail.findViewById(R.id.iv_type1).performClick();
        layout(detail.getWindow().getDecorView());
        // Grid type 1 holds one camera per page, hence five pages; type 4 puts all five on a
        // single page.
        assertEquals(5, pager().getAdapter().getCount());

        detail.findViewById(R.id.iv_type4).performClick();
        layout(detail.getWindow().getDecorView());
        assertEquals(1, pager().getAdapter().getCount());
        View third = page(0).findViewById(R.id.cctv_player3);
        // Two clicks on the third player act as a double tap: the grid drops to one camera per
        // page and the pager moves to index 2, that camera's page.
        third.performClick();
        third.performClick();
        layout(detail.getWindow().getDecorView());
        assertEquals(5, pager().getAdapter().getCount());
        assertEquals(2, pager().getCurrentItem());

        detail.findViewById(R.id.iv_menu4).performClick();
        Intent library;
        // Intents without a component can come first, so the loop skips them until the explicit
        // intent for the capture list appears.
        do {
            library = org.robolectric.Shadows.shadowOf(detail).getNextStartedActivity();
        } while (library.getComponent() == null);
        assertEquals(CaptureListActivity.class.getName(), library.getComponent().getClassName());
        controller.pause().stop().destroy();
    }

    @Test
    public void rotationKeepsThePlayersHandlesAndHidesTheBottomBar() {
        open("B200", "나래 현장");
        List<FFMpegView> before = playing(page(0), 3);
        int[] handles = new int[3];
        for (int i = 0; i < 3; i++) handles[i] = before.get(i).getHandle();

        // The second menu button requests landscape; the test then sets the land qualifier and
        // delivers the configuration change itself.
        detail.findViewById(R.id.iv_menu2).performClick();
        assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, detail.getRequestedOrientation());
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        layout(detail.getWindow().getDecorView());
        View bottom = detail.findViewById(R.id.layout_bottom);
        assertTrue(bottom != null);
        List<FFMpegView> after = playing(page(0), 3);
        // Equal handles after the change show the players were carried over rather than reopened.
        for (int i = 0; i < 3; i++) assertEquals(handles[i], after.get(i).getHandle());

        // the bar slides away after 2 s and comes back on a tap
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(2500));
        // After the delay the bar sits translated down by exactly the menu's height, within half a
        // pixel, and a click on a player brings it back to 0.
        int menuHeight = detail.findViewById(R.id.layout_bottom_menu).getHeight();
        assertTrue(menuHeight > 0);
        assertEquals(menuHeight, bottom.getTranslationY(), 0.5f);
        after.get(0).performClick();
        assertEquals(0f, bottom.getTranslationY(), 0.5f);
        // Qualifiers hold for the whole environment, so portrait is restored before the next test.
        RuntimeEnvironment.setQualifiers("+port");
        controller.pause().stop().destroy();
    }

    @Test
    public void fiveQuickTapsToggleTheFpsOverlay() {
        open("C300", "다온 현장");
        boolean before = Global.showFps;
        View bg = detail.findViewById(R.id.bg_main);
        // taps on the background: the empty dots row, where no child takes them
        View dots = detail.findViewById(R.id.layout_dots);
        for (int i = 0; i < 5; i++) {
            // Each ACTION_DOWN lands a few pixels inside the dots row, in the background's
            // coordinates, with no matching ACTION_UP; five of them flip Global.showFps and the
            // toast names the new value.
            android.view.MotionEvent down = android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN,
                    dots.getLeft() + 5, dots.getTop() + 2, 0);
            bg.dispatchTouchEvent(down);
        }
        assertEquals(!before, Global.showFps);
        assertEquals("show fps flag=" + !before, ShadowToast.getTextOfLatestToast());
        controller.pause().stop().destroy();
    }

    @Test
    public void anEmptyNvrFileLeavesAnEmptyScreenWhoseButtonsStillWork() throws Exception {
        // The camera host answers every request with an empty body, so the site opens with no
        // cameras.
        com.norvivio.hdc.SuhoConfig.Prefs.setCctvHostUrl(RuntimeEnvironment.getApplication(), TestSupport.answering(request -> ""));
        controller = Robolectric.buildActivity(DetailActivity.class, new Intent().putExtra("nvr_id", "A100")).setup();
        detail = controller.get();
        android.app.Dialog loading = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // The loading dialog closing marks that the empty reply was handled; the clicks, the
        // rotation and the null adapter then show the screen stays usable with nothing in it.
        waitFor("the empty reply", () -> !loading.isShowing(), 10000);
        for (int id : new int[] {R.id.iv_type2, R.id.iv_menu1, R.id.iv_menu4}) detail.findViewById(id).performClick();
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        RuntimeEnvironment.setQualifiers("+port");
        assertEquals(null, pager().getAdapter());
        controller.pause().stop().destroy();
    }

    @Test
    public void aStreamThatCannotBeOpenedToasts() {
        open("D400", "라온 현장");
        // The failure arrives asynchronously as a toast, hence the long poll.
        waitFor("the error", () -> "Failed to open stream.".equals(ShadowToast.getTextOfLatestToast()), 20000);
        controller.pause().stop().destroy();
    }
}
