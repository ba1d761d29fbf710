package dev.evrerix.live;

import android.widget.TextView;

import java.nio.file.Paths;

import livestub.LiveApiStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs MainActivity in Robolectric, the host, against the live API stand-in with the
 * shipped data (or the file that -Dlive.data names), and prints what the screen shows. Its name
 * keeps it out of the test run; the README's start command names it.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveStart {
    @Test public void run() throws Exception {
        String data = System.getProperty("live.data", "");
        LiveApiStub stub = LiveApiStub.start(data.isEmpty() ? null : Paths.get(data));
        try {
            Screen screen = new Screen(Robolectric.setupActivity(MainActivity.class));
            Screen.waitFor(screen::loaded);
            StringBuilder out = new StringBuilder("\n== " + screen.title().getText() + "  [" + screen.refresh().getText() + "]\n");
            out.append("topics:");
            for (TextView chip : screen.chips()) out.append(Screen.selected(chip) ? "  [" + chip.getText() + "]" : "  " + chip.getText());
            out.append("\nchannels:\n");
            for (TextView tile : screen.tiles()) out.append("  - ").append(tile.getText()).append('\n');
            out.append("status: ").append(screen.statusText()).append('\n');
            System.out.println(out);
        } finally {
            stub.stop();
        }
    }
}
