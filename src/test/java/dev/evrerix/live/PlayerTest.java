/*
 * Opens channels from the browser under Robolectric and checks how each channel's sources are
 * resolved and played, using the requests LiveApiStub recorded and the Media3 player's current
 * item. It also checks how failover and the server button move between sources, and how the
 * overlay's fill, rotate and back controls change the player view and the activity. @Before starts
 * the stub with the shipped data and waits for the first load. watch() opens a channel and returns
 * the request count from before it, so that paths() lists only the requests made for that channel.
 */
package dev.evrerix.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.media3.common.MimeTypes;
import androidx.media3.common.Player;
import androidx.media3.ui.AspectRatioFrameLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import livestub.LiveApiStub;
import livestub.LiveApiStub.Request;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Watching a channel, run against the live API stand-in and its www folder. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * The host at which the stream files of the www folder are expected to be fetched.
     */
    private static final String STREAMS = "http://streams.stub-host.example/";
    private LiveApiStub stub;
    private MainActivity activity;
    private Screen screen;

    /**
     * The stub starts before the activity, so the first load reaches it.
     */
    @Before public void open() throws Exception {
        stub = LiveApiStub.start(null);
        activity = Robolectric.setupActivity(MainActivity.class);
        screen = new Screen(activity);
        assertTrue(Screen.waitFor(screen::loaded));
    }

    @After public void stopStub() {
        stub.stop();
    }

    /** Opens a channel of the given topic and waits until its first source is being played. */
    private int watch(int topic, String name) {
        // The count is taken before the chip click, so paths(from) covers the topic load and
        // everything the channel asks for after it.
        int from = stub.requests().size();
        // topic is a chip index, not a topic id.
        screen.chips().get(topic).performClick();
        assertTrue(Screen.waitFor(screen::loaded));
        screen.tile(name).performClick();
        // The server button showing a "سيرفر " label is taken as the sign that the overlay is open
        // and a source was chosen.
        assertTrue(Screen.waitFor(() -> screen.control(1).getText().toString().startsWith("سيرفر ")));
        return from;
    }

    /**
     * Keeps only the last path segment of each request since from; for example, a request for
     * /hls/news-0.ts gives "news-0.ts".
     */
    private List<String> paths(int from) {
        List<String> out = new ArrayList<>();
        List<Request> all = stub.requests();
        for (Request r : all.subList(from, all.size())) out.add(r.path.substring(r.path.lastIndexOf('/') + 1));
        return out;
    }

    /**
     * The most recent matching request; get throws IndexOutOfBoundsException when there is none,
     * so callers first wait for the path to be fetched or expect it to be.
     */
    private Request last(String pathEnd) {
        List<Request> found = stub.requests(pathEnd);
        return found.get(found.size() - 1);
    }

    /**
     * Null when the overlay has no player, as for the web page channel.
     */
    private Player player() {
        return screen.playerView().getPlayer();
    }

    private boolean fetched(String pathEnd) {
        return !stub.requests(pathEnd).isEmpty();
    }

    private void close() {
        // Index 4 is the back button of the control bar.
        screen.control(4).performClick();
        assertNull(screen.overlay());
    }

    @Test public void watchingAChannelPlaysItsSourcesInTurn() throws Exception {
        int from = watch(0, "أخبار مباشر");
        assertEquals("أخبار مباشر", screen.control(0).getText().toString());
        // getLiveById sends the id as a JSON array of strings, here one id.
        assertEquals("[\"101\"]", last("/getLiveById").body.getJSONArray("id").toString());
        assertTrue(Screen.waitFor(() -> player() != null && fetched("/hls/news.m3u8")));
        assertEquals(MimeTypes.APPLICATION_M3U8, player().getCurrentMediaItem().localConfiguration.mimeType);
        assertEquals("streams.stub-host.example", last("/hls/news.m3u8").host);
        // Nothing decodes here: the HLS segment fails, so the DASH backup follows; no decoder takes
        // its declared track, so it waits there, and the server button moves on to the file.
        assertTrue(Screen.waitFor(() -> fetched("/dash/news.mpd") && player() != null
                && MimeTypes.APPLICATION_MPD.equals(player().getCurrentMediaItem().localConfiguration.mimeType)));
        // After failover the button is expected to show the second source.
        assertEquals("سيرفر 2", screen.control(1).getText().toString());
        assertTrue(paths(from).contains("news-0.ts"));
        // A click steps to the third source, the plain file.
        screen.control(1).performClick();
        assertTrue(Screen.waitFor(() -> fetched("/video/news.mp4")));
        assertEquals(STREAMS + "video/news.mp4", player().getCurrentMediaItem().localConfiguration.uri.toString());
        // The file is given no MIME type, unlike the HLS and DASH items.
        assertNull(player().getCurrentMediaItem().localConfiguration.mimeType);
    }

    @Test public void resolutionModesReachTheStandIn() throws Exception {
        watch(0, "أخبار الاقتصاد");
        assertTrue(Screen.waitFor(() -> fetched("/hls/economy.m3u8")));
        // The app asks getLiveByRedirect with the channel's redirect URL, and the stub then
        // requests that URL itself to read its Location.
        Request redirect = last("/getLiveByRedirect");
        assertEquals("redirect.stub-host.example", redirect.host);
        assertEquals("http://go.stub-host.example/r/economy", redirect.body.getString("url"));
        // The stub's own lookup reaches the stub through the proxy port, so it is recorded with
        // the go host, like any app request.
        assertEquals("go.stub-host.example", last("/r/economy").host);
        close();

        watch(1, "رياضة 1");
        assertTrue(Screen.waitFor(() -> fetched("/hls/sport.m3u8")));
        Request page = last("/page/sport.html");
        // The page is fetched with POST and with Referer and X-Requested-With headers.
        assertEquals("POST", page.method);
        assertEquals("http://pages.stub-host.example/", page.headers.getFirst("Referer"));
        assertEquals("evrerix", page.headers.getFirst("X-Requested-With"));
        // raw_data is expected to be exactly the stream URL. The stub's URL pattern finds it and
        // returns it as the playable address.
        assertEquals(STREAMS + "hls/sport.m3u8", last("/getLiveByDoubleRedirect").body.getString("raw_data"));
        close();

        int from = watch(1, "رياضة 2");
        assertTrue(Screen.waitFor(() -> player() != null && fetched("/dash/sport.mpd")));
        // This channel resolves by getLiveAllStreamsById; the stub answers from the channel's
        // "streams" object when it has one.
        assertEquals("202", last("/getLiveAllStreamsById").body.getString("id"));
        assertTrue(paths(from).contains("sport2"));
        assertEquals(MimeTypes.APPLICATION_MPD, player().getCurrentMediaItem().localConfiguration.mimeType);
        close();

        watch(2, "أفلام بلس");
        assertTrue(Screen.waitFor(() -> fetched("/hls/film.m3u8")));
        Request film = last("/hls/film.m3u8");
        // The channel's own agent and referer are expected on the playlist request, and the
        // private playlist is never fetched.
        assertEquals("EvreRixPlayer/1.0", film.userAgent);
        assertEquals("http://films.stub-host.example/", film.headers.getFirst("Referer"));
        assertFalse(fetched("/private/film.m3u8"));
        close();

        watch(2, "سينما الويب");
        // A page channel puts a WebView at the overlay's child 1 and opens no player, so the
        // player view stays gone.
        assertTrue(Screen.waitFor(() -> screen.overlay().getChildAt(1) instanceof WebView));
        WebView web = (WebView) screen.overlay().getChildAt(1);
        assertEquals("http://pages.stub-host.example/page/player.html", shadowOf(web).getLastLoadedUrl());
        assertNull(player());
        assertEquals(View.GONE, screen.playerView().getVisibility());
    }

    @Test public void failoverMovesOnAndEndsWithTheError() throws Exception {
        int from = watch(0, "قناة 2");
        // Every source fails, so the player status ends in the play-error text.
        assertTrue(Screen.waitFor(() -> "تعذر تشغيل البث".equals(screen.playerStatus().getText().toString())));
        assertEquals("سيرفر 2", screen.control(1).getText().toString());
        // The chain passes through the redirect lookup, a "retired" address, and a playlist whose
        // segment is fetched.
        assertTrue(paths(from).containsAll(Arrays.asList("getLiveByRedirect", "retired", "world.m3u8", "world-0.ts")));
        // The latest toast is expected to show the name of the player's error code.
        assertEquals("ERROR_CODE_IO_BAD_HTTP_STATUS", ShadowToast.getTextOfLatestToast());
    }

    @Test public void serverButtonStepsAndWraps() {
        watch(0, "أخبار مباشر");
        assertEquals("سيرفر 1", screen.control(1).getText().toString());
        // The news channel has three sources, so a third click wraps the label back to the first.
        for (String next : new String[] {"سيرفر 2", "سيرفر 3", "سيرفر 1"}) {
            screen.control(1).performClick();
            assertEquals(next, screen.control(1).getText().toString());
        }
    }

    @Test public void fillRotateAndBackControls() {
        watch(0, "أخبار مباشر");
        int keepOn = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        // Masking with the flag gives the flag itself only while it is set, so the screen is kept
        // on while watching.
        assertEquals(keepOn, activity.getWindow().getAttributes().flags & keepOn);
        // Fill toggles between zoom and fit, and rotate toggles between sensor landscape and
        // sensor portrait.
        screen.control(2).performClick();
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, screen.playerView().getResizeMode());
        screen.control(2).performClick();
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FIT, screen.playerView().getResizeMode());
        screen.control(3).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        screen.control(3).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
        close();
        // Closing clears keep-screen-on and returns the orientation to unspecified.
        assertEquals(0, activity.getWindow().getAttributes().flags & keepOn);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
    }

    @Test public void backKeyClosesThePlayerThenTheActivity() {
        watch(0, "أخبار مباشر");
        // Rotating first shows that back, like the back control, resets the orientation.
        screen.control(3).performClick();
        pressBack();
        assertNull(screen.overlay());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertFalse(activity.isFinishing());
        // With no overlay open, back is expected to finish the activity.
        pressBack();
        assertTrue(activity.isFinishing());
    }

    /**
     * Sends a whole key press, a down event then an up event.
     */
    private void pressBack() {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }
}
