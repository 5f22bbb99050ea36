/*
 * Tests PtzActivity, reached from DetailActivity's third menu button, by reading the command lines
 * a relay, started with 19861 and a callback into a shared queue, passes on. The relay starts once
 * for the class; each test clears the queue after the PTZ screen is built and reads commands in
 * order through next, so an extra or missing command shifts every later assertion. Direction, zoom
 * and focus buttons, the joystick, capture, the library, rotation and a site without PTZ cameras
 * are covered.
 */
package com.norvivio.hdc.ui;

import static com.norvivio.hdc.TestSupport.idle;
import static com.norvivio.hdc.TestSupport.lastDialogMessage;
import static com.norvivio.hdc.TestSupport.layout;
import static com.norvivio.hdc.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.duks.suho.R;
import com.norvivio.hdc.TestSupport;
import com.norvivio.hdc.data.CameraInfo;
import com.norvivio.hdc.data.CaptureInfo;
import com.norvivio.hdc.data.DBManager;
import com.quatevan.shcodeclib.FFMpeg;
import com.quatevan.shcodeclib.FFMpegView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import ptzrelay.PtzRelay;

@RunWith(RobolectricTestRunner.class)
public class PtzTest {
    /**
     * Lines handed over by the relay; static because the relay is started once for the whole
     * class.
     */
    private static final LinkedBlockingQueue<String> relayed = new LinkedBlockingQueue<>();

    @BeforeClass
    public static void startRelay() throws Exception {
        PtzRelay.start(19861, relayed::add);
    }

    private ActivityController<DetailActivity> openDetail(String nvrId) throws Exception {
        TestSupport.useSiteService();
        // The NVR id doubles as the site name.
        return TestSupport.openDetail(nvrId, nvrId);
    }

    private String next() throws InterruptedException {
        // Null when nothing arrives within 5 s; otherwise the text up to and including the first
        // comma is dropped and the rest is compared.
        String line = relayed.poll(5, TimeUnit.SECONDS);
        return line == null ? null : line.substring(line.indexOf(',') + 1);
    }

    private void touch(View v, int action, float x, float y) {
        // Each touch carries the current uptime and is followed by idle() so the main-looper work
        // it queues has run before the next step.
        v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
        idle();
    }

    @Test
    public void ptzScreenCommandsTheShownPtzCamera() throws Exception {
        ActivityController<DetailActivity> controller = openDetail("B200");
        DetailActivity detail = controller.get();
        // the three cameras play before the grid changes, so the new pages take their handles over
        TestSupport.playing(TestSupport.page(detail, 0), 3);
        // the third of three cameras, shown alone; the first and third are PTZ
        detail.findViewById(R.id.iv_type1).performClick();
        layout(detail.getWindow().getDecorView());
        ((ViewPager) detail.findViewById(R.id.viewpager)).setCurrentItem(2);
        waitFor("the third camera", () -> {
            View page = TestSupport.page(detail, 2);
            FFMpegView view = page == null ? null : page.findViewById(R.id.cctv_player1);
            return view != null && view.getHandle() >= 0 && FFMpeg.getVideoWidth(view.getHandle()) > 0;
        }, 20000);
        detail.findViewById(R.id.iv_menu3).performClick();
        Intent intent = shadowOf(detail).getNextStartedActivity();
        ArrayList<CameraInfo> ptzCameras = intent.getParcelableArrayListExtra("camera_infos");
        assertEquals(2, ptzCameras.size());
        // Two of the three cameras are PTZ, and the shown third camera is at index 1 of that list.
        assertEquals(1, intent.getIntExtra("position", -1));

        ActivityController<PtzActivity> ptzController = Robolectric.buildActivity(PtzActivity.class, intent).setup();
        PtzActivity ptz = ptzController.get();
        layout(ptz.getWindow().getDecorView());
        // Cleared only once the PTZ screen is up, so the first next() returns the first command of
        // a touch.
        relayed.clear();

        View up = ptz.findViewById(R.id.iv_up);
        touch(up, MotionEvent.ACTION_DOWN, 1, 1);
        // A press and a release each send one command to camera 3, the shown one.
        assertEquals("19861,3,2,-1,-1", next());
        touch(up, MotionEvent.ACTION_UP, 1, 1);
        assertEquals("19861,3,37,-1,-1", next());

        View zoom = ptz.findViewById(R.id.iv_zoom_up);
        touch(zoom, MotionEvent.ACTION_DOWN, 1, 1);
        touch(zoom, MotionEvent.ACTION_UP, 1, 1);
        View focus = ptz.findViewById(R.id.iv_focus_down);
        touch(focus, MotionEvent.ACTION_DOWN, 1, 1);
        touch(focus, MotionEvent.ACTION_CANCEL, 1, 1);
        // Zoom and focus are both pressed and ended before any read, and the queue keeps all four
        // commands in order; the press commands end in two -1 fields, the stop commands in one,
        // and ACTION_CANCEL ends focus as ACTION_UP ends zoom.
        assertEquals("19861,3,4,-1,-1", next());
        assertEquals("19861,3,11,-1", next());
        assertEquals("19861,3,7,-1,-1", next());
        assertEquals("19861,3,10,-1", next());

        // a capture there is stored under the site and the shown camera
        TestSupport.downloadDir();
        DBManager db = DBManager.createInstance(ptz);
        // The capture table is emptied first so one capture gives exactly one row for B200, named
        // after the shown camera.
        db.deleteCaptureListAll();
        ptz.findViewById(R.id.iv_menu1).performClick();
        ArrayList<CaptureInfo> rows = db.getCaptureList("B200");
        assertEquals(1, rows.size());
        assertEquals("옥상", rows.get(0).getName());

        // the library opens from here, and after a rotation the shown camera is still commanded
        ptz.findViewById(R.id.iv_menu4).performClick();
        assertEquals(CaptureListActivity.class.getName(), shadowOf(ptz).getNextStartedActivity().getComponent().getClassName());
        // The second menu button leads into landscape, where the landscape layout's zoom button
        // still commands camera 3.
        ptz.findViewById(R.id.iv_menu2).performClick();
        RuntimeEnvironment.setQualifiers("+land");
        ptzController.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        layout(ptz.getWindow().getDecorView());
        View landZoom = ptz.findViewById(R.id.iv_zoom_down);
        touch(landZoom, MotionEvent.ACTION_DOWN, 1, 1);
        assertEquals("19861,3,5,-1,-1", next());
        RuntimeEnvironment.setQualifiers("+port");
        controller.pause().stop().destroy();
    }

    @Test
    public void joystickSendsSpeedAndDirectionOncePerBandAndStopsOnRelease() throws Exception {
        ActivityController<DetailActivity> controller = openDetail("B200");
        DetailActivity detail = controller.get();
        // Opened straight from the first page, the PTZ screen commands camera 1.
        detail.findViewById(R.id.iv_menu3).performClick();
        PtzActivity ptz = Robolectric.buildActivity(PtzActivity.class, shadowOf(detail).getNextStartedActivity()).setup().get();
        layout(ptz.getWindow().getDecorView());
        relayed.clear();

        View stick = ptz.findViewById(R.id.joystickview);
        // c serves as both the centre and the radius of the stick, so x at 1.95c is 95% of the
        // radius to the right and y at 0.05c is 95% upwards.
        float c = stick.getWidth() / 2f;
        // right (angle 0) at strength 95: speed 90 first, then direction 1 of camera 1
        touch(stick, MotionEvent.ACTION_DOWN, c * 1.95f, c);
        assertEquals("19861,1,29,90,90", next());
        assertEquals("19861,1,1,-1,-1", next());
        // held in the same band and speed: the repeats send nothing
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertNull(relayed.poll(300, TimeUnit.MILLISECONDS));
        // up (angle 90) at the same speed: only the direction
        touch(stick, MotionEvent.ACTION_MOVE, c, c * 0.05f);
        // The move is handled on the main looper, so time is advanced before the queue is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("19861,1,2,-1,-1", next());
        touch(stick, MotionEvent.ACTION_UP, c, c * 0.05f);
        // Release sends a stop to camera 1 and then speed command 29 with 200 in both value
        // fields.
        assertEquals("19861,1,37,-1,-1", next());
        assertEquals("19861,1,29,200,200", next());
        // pushed up again at the same speed after the release: the speed and direction go out again
        touch(stick, MotionEvent.ACTION_DOWN, c, c * 0.05f);
        assertEquals("19861,1,29,90,90", next());
        assertEquals("19861,1,2,-1,-1", next());
        controller.pause().stop().destroy();
    }

    @Test
    public void aSiteWithoutPtzCamerasSaysSo() throws Exception {
        ActivityController<DetailActivity> controller = openDetail("C300");
        // C300 has no PTZ camera, so the button shows a dialog and any intent started carries no
        // component.
        controller.get().findViewById(R.id.iv_menu3).performClick();
        assertEquals("ptz 카메라가 없습니다.", lastDialogMessage());
        Intent started;
        while ((started = shadowOf(controller.get()).getNextStartedActivity()) != null) {
            assertNull(started.getComponent());
        }
        controller.pause().stop().destroy();
    }
}
