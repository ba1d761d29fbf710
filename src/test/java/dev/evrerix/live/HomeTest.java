/*
 * Drives MainActivity's channel browser under Robolectric against LiveApiStub, reading the screen
 * through Screen and checking both what it shows and which requests the stub recorded. Each test
 * starts a stub through open(), from the shipped data or from a temporary copy, and @After stops
 * it. Tests that change the data write the copy while the stub runs, since the stub reads its file
 * again on every request.
 */
package dev.evrerix.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.GridLayout;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import livestub.LiveApiStub;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The channel browser, run against the live API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    private LiveApiStub stub;

    @After public void stopStub() {
        if (stub != null) stub.stop();
    }

    /**
     * The stub is started before the activity is set up, so the loads the activity starts find it
     * listening; waitFor then runs the main looper until the loading status is gone.
     */
    private Screen open(Path data) throws Exception {
        stub = LiveApiStub.start(data);
        Screen screen = new Screen(Robolectric.setupActivity(MainActivity.class));
        assertTrue(Screen.waitFor(screen::loaded));
        return screen;
    }

    /**
     * A temporary copy lets a test edit the data without touching stubs/live.json. The stub looks
     * for its www folder beside the data file, so files are not served from the shipped www while
     * a copy is in use.
     */
    private static Path copyOfData() throws Exception {
        Path data = Files.createTempFile("live", ".json");
        // REPLACE_EXISTING is needed because createTempFile has already created the empty file.
        Files.copy(Paths.get("stubs", "live.json"), data, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        data.toFile().deleteOnExit();
        return data;
    }

    @Test public void homeScreenShowsTopicsAndFirstTopicsChannels() throws Exception {
        Screen screen = open(null);
        assertEquals(Arrays.asList("أخبار", "رياضة", "أفلام", "وثائقي"), Screen.names(screen.chips()));
        assertEquals("أخبار", screen.selectedChip().getText().toString());
        assertEquals(Arrays.asList("أخبار مباشر", "قناة 2", "أخبار الاقتصاد"), Screen.names(screen.tiles()));
        // With no qualifiers set, the grid is expected to have 2 columns.
        assertEquals(2, ((GridLayout) screen.grid()).getColumnCount());
        // An empty string means the status box is hidden, as Screen.statusText reports it.
        assertEquals("", screen.statusText());
        // The settings' live_url is where the topics and channels were asked for.
        assertEquals(1, stub.requests("/getSettings").size());
        assertEquals("live.stub-host.example", stub.requests("/getliveTopics").get(0).host);
        // The first chip's channels are expected to be asked for with topic "1".
        assertEquals("1", stub.requests("/getLiveByTopic").get(0).body.getString("topic"));
    }

    @Test public void gridColumnsFollowScreenSizeAndOrientation() throws Exception {
        String[][] cases = {{"land", "3"}, {"sw600dp-port", "4"}, {"sw600dp-land", "5"}};
        for (String[] c : cases) {
            // The qualifiers apply to the next activity set up. Each pass starts and stops its own
            // stub, because every stub binds the same fixed port and a second one could not bind
            // while the first still listens.
            RuntimeEnvironment.setQualifiers(c[0]);
            Screen screen = open(null);
            assertEquals(c[0], Integer.parseInt(c[1]), ((GridLayout) screen.grid()).getColumnCount());
            stub.stop();
        }
        // The last pass already stopped its stub, so @After must not stop it again.
        stub = null;
    }

    @Test public void failedTopicsShowErrorAndServerMessage() throws Exception {
        Path data = copyOfData();
        JSONObject db = new JSONObject(Files.readString(data));
        // With no "topics" in the data, the stub finds no topic of the requested type and answers
        // result 2 with per-language messages.
        db.remove("topics");
        Files.writeString(data, db.toString());
        Screen screen = open(data);
        assertEquals("تعذر تحميل القنوات", screen.statusText());
        assertTrue(screen.chips().isEmpty());
        // The toast is expected to carry the English text of that message.
        assertEquals("No topics of type tv", ShadowToast.getTextOfLatestToast());
    }

    @Test public void refreshShowsChangedData() throws Exception {
        Path data = copyOfData();
        Screen screen = open(data);
        String changed = Files.readString(data, StandardCharsets.UTF_8)
                .replace("أخبار مباشر", "أخبار العالم").replace("\"وثائقي\"", "\"منوعات\"");
        // The stub reads the file again per request, so the refresh below sees the new names
        // without a restart.
        Files.writeString(data, changed);
        screen.refresh().performClick();
        // Waiting for three tiles as well as loaded keeps the check from passing on the screen as
        // it was before the refresh.
        assertTrue(Screen.waitFor(() -> screen.tiles().size() == 3 && screen.loaded()));
        assertEquals("منوعات", screen.chips().get(3).getText().toString());
        assertEquals("أخبار العالم", screen.tiles().get(0).getText().toString());
        // Two topic requests show that refresh asked the server again rather than reusing what it
        // had.
        assertEquals(2, stub.requests("/getliveTopics").size());
    }

    @Test public void topicChipShowsItsChannelsOrNone() throws Exception {
        Screen screen = open(null);
        // The chip views are taken once; the test assumes clicking a chip does not replace them.
        List<android.widget.TextView> chips = screen.chips();
        chips.get(1).performClick();
        assertTrue(Screen.waitFor(screen::loaded));
        assertEquals("رياضة", screen.selectedChip().getText().toString());
        assertEquals(Arrays.asList("رياضة 1", "رياضة 2"), Screen.names(screen.tiles()));

        // The fourth topic has no channels in the data, so the stub answers result 1 with an empty
        // list, and the empty-list text is expected in the status.
        chips.get(3).performClick();
        assertTrue(Screen.waitFor(screen::loaded));
        assertEquals("وثائقي", screen.selectedChip().getText().toString());
        assertTrue(screen.tiles().isEmpty());
        assertEquals("لا توجد قنوات", screen.statusText());
    }
}
