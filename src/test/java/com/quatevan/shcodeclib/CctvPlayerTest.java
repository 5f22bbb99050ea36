package com.quatevan.shcodeclib;

import static com.norvivio.hdc.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class CctvPlayerTest {
    /**
     * Stays null until onCctvPlayerPostRequest delivers the parsed reply; together with exception,
     * it is the condition request() waits on.
     */
    private ArrayList<HashMap<String, String>> elements;
    private CctvPlayerException exception;

    /** A peer that reads the request up to its end and answers with reply. */
    private int peer(String reply) throws Exception {
        // Port 0 picks a free port, and the socket is bound and listening here, so the client may
        // connect even before the thread reaches accept().
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            try (Socket socket = server.accept()) {
                InputStream in = socket.getInputStream();
                StringBuilder request = new StringBuilder();
                int c;
                while (!request.toString().contains("</imap>") && (c = in.read()) >= 0) request.append((char) c);
                // Only a viewer-info request is answered; any other request gets no bytes before
                // the socket closes.
                if (request.toString().contains("name=\"get_cctv_viewerinfo\"")) {
                    OutputStream out = socket.getOutputStream();
                    out.write(reply.getBytes(StandardCharsets.UTF_8));
                    out.flush();
                }
                // Closing the server after one connection makes each peer serve exactly one
                // request; failures are swallowed, so they show up only as a missing reply.
                server.close();
            } catch (Exception ignored) {
            }
        }).start();
        return server.getLocalPort();
    }

    /**
     * Only the exception and request callbacks record anything; playtime and post-play events are
     * ignored.
     */
    private final CctvPlayerEventListener listener = new CctvPlayerEventListener() {
        @Override
        public void onCctvPlayerException(CctvPlayerException e) {
            exception = e;
        }

        @Override
        public void onCctvPlayerPlaytime(View view, String playtime) {
        }

        @Override
        public void onCctvPlayerPostPlay(View view) {
        }

        @Override
        public void onCctvPlayerPostRequest(ArrayList<HashMap<String, String>> xmlTree) {
            elements = xmlTree;
        }
    };

    /**
     * A fresh activity, view and player are made on each call, and waitFor returns once either a
     * reply or an exception has reached the listener.
     */
    private void request(String reply) throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CctvPlayer player = new CctvPlayer(activity, new FFMpegView(activity), listener);
        player.getCctvViewerInfo("127.0.0.1", peer(reply), 3000);
        waitFor("the reply", () -> elements != null || exception != null, 10000);
    }

    @Test
    public void viewerInfoHandsTheReplysElementsToTheListener() throws Exception {
        // The expected list has imap and viewer but not the service element, and each map holds
        // the tag under "element" plus its attributes, such as port "554".
        request("<?xml version=\"1.0\" encoding=\"EUC-KR\"?><imap ver=\"1.0\">"
                + "<service type=\"reply\" name=\"get_cctv_viewerinfo\" result=\"ok\" />"
                + "<viewer id=\"7\" port=\"554\" /></imap>");
        assertNull(exception);
        assertEquals(2, elements.size());
        assertEquals("imap", elements.get(0).get("element"));
        assertEquals("viewer", elements.get(1).get("element"));
        assertEquals("554", elements.get(1).get("port"));
    }

    @Test
    public void aReplyWithoutAServiceElementIsAnException() throws Exception {
        // Without a service element, the test expects no element list and a runtime-error
        // exception whose cause message starts with "Invalid XML format".
        request("<?xml version=\"1.0\" encoding=\"EUC-KR\"?><imap ver=\"1.0\"><viewer id=\"7\" /></imap>");
        assertNull(elements);
        assertEquals(CctvPlayerException.ERRCODE_RUNTIME_EXCEPTION, exception.getErrorCode());
        assertTrue(exception.getCause().getMessage().startsWith("Invalid XML format"));
    }

    @Test
    public void playOpensAnotherUrlAndAStopDuringTheOpenLeavesNothingOpen() throws Exception {
        String base = com.norvivio.hdc.TestSupport.useSiteService();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FFMpegView view = new FFMpegView(activity);
        CctvPlayer player = new CctvPlayer(activity, view, listener);
        String bars = base + "/clips/smptebars.mp4";
        String rgb = base + "/clips/rgbtestsrc.mp4";
        player.play(bars);
        // A handle of 0 or more is taken to mean a stream is open; -1 means none is open, as the
        // check at the end asserts.
        waitFor("the first clip", () -> view.getHandle() >= 0, 10000);
        player.play(rgb);
        // Matching view.url rules out the handle still belonging to the first clip.
        waitFor("the second clip", () -> rgb.equals(view.url) && view.getHandle() >= 0, 10000);

        // stopped before the open is done: the stream that opens then is closed, not played
        player.stop();
        player.play(bars);
        player.stop();
        // The condition only turns true after 2000 ms, so waitFor acts as a two-second pause that
        // lets the interrupted open finish; the 4000 limit leaves it room.
        long until = System.currentTimeMillis() + 2000;
        waitFor("the open", () -> System.currentTimeMillis() > until, 4000);
        assertEquals(-1, view.getHandle());
    }
}
