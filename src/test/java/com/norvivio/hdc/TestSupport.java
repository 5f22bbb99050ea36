package com.norvivio.hdc;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import androidx.viewpager.widget.ViewPager;
import com.duks.suho.R;
import com.norvivio.hdc.ui.DetailActivity;
import com.quatevan.shcodeclib.FFMpeg;
import com.quatevan.shcodeclib.FFMpegView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import sitestub.SiteService;

/** The site-service stand-in on a free loopback port, and waits that run the main looper. */
public final class TestSupport {
    private static HttpServer server;

    private TestSupport() {
    }

    /** Starts the stand-in once and points the app's addresses at it. */
    public static String useSiteService() throws Exception {
        if (server == null) server = SiteService.start(0, Paths.get("stubs/site-service/data"));
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        Context context = RuntimeEnvironment.getApplication();
        SuhoConfig.Prefs.setSiteServiceUrl(context, base);
        SuhoConfig.Prefs.setCctvHostUrl(context, base);
        SuhoConfig.Prefs.setImageHostUrl(context, base);
        SuhoConfig.Prefs.setPtzRelayHost(context, "127.0.0.1");
        return base;
    }

    /** A server on a free loopback port that answers each request's body with answer's text. */
    public static String answering(java.util.function.UnaryOperator<String> answer) throws Exception {
        HttpServer replies = HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        replies.createContext("/", exchange -> {
            String request = new String(exchange.getRequestBody().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
            byte[] body = answer.apply(request).getBytes(java.nio.charset.StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        replies.start();
        return "http://127.0.0.1:" + replies.getAddress().getPort();
    }

    /**
     * The Download folder a phone has. Each test has its own, so FileProvider's cached folders are
     * dropped, as in a new process.
     */
    public static File downloadDir() throws ReflectiveOperationException {
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
        File dir = new File(Environment.getExternalStorageDirectory(), "Download");
        dir.mkdirs();
        return dir;
    }

    public static void waitFor(String what, BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The message of the dialog shown last, or null. */
    public static String lastDialogMessage() {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) return null;
        android.widget.TextView message = dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /** Lays a view out on a phone-sized screen. */
    public static void layout(android.view.View view) {
        view.measure(android.view.View.MeasureSpec.makeMeasureSpec(480, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(800, android.view.View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
    }

    /** Opens the live view of an NVR and waits until its cameras are loaded and laid out. */
    public static ActivityController<DetailActivity> openDetail(String nvrId, String name) {
        ActivityController<DetailActivity> controller = Robolectric.buildActivity(
                DetailActivity.class, new Intent().putExtra("nvr_id", nvrId).putExtra("nvr_name", name)).setup();
        DetailActivity detail = controller.get();
        waitFor("the cameras", () -> ((ViewPager) detail.findViewById(R.id.viewpager)).getAdapter() != null, 10000);
        layout(detail.getWindow().getDecorView());
        return controller;
    }

    /** The shown grid page of a live or PTZ screen, or null while it is not there. */
    public static android.view.View page(androidx.fragment.app.FragmentActivity activity, int index) {
        for (androidx.fragment.app.Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof com.norvivio.hdc.ui.fragment.Vertical1Fragment && f.getView() != null
                    && f.getArguments().getInt("position") == index && f.getView().getParent() != null) {
                return f.getView();
            }
        }
        return null;
    }

    /** Waits until the first count players of a grid page each decoded a frame of its clip. */
    public static List<FFMpegView> playing(android.view.View page, int count) {
        int[] players = {R.id.cctv_player1, R.id.cctv_player2, R.id.cctv_player3, R.id.cctv_player4, R.id.cctv_player5};
        List<FFMpegView> views = new ArrayList<>();
        for (int i = 0; i < count; i++) views.add(page.findViewById(players[i]));
        waitFor("frames", () -> {
            for (FFMpegView v : views) if (v.getHandle() < 0 || FFMpeg.getVideoWidth(v.getHandle()) != 160) return false;
            return true;
        }, 20000);
        return views;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
