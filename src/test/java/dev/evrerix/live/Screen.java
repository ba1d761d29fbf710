/*
 * Finds MainActivity's views by child position, starting from the content view's first child, the
 * root. The root's first child is the page, holding the header (title, refresh), the chip row and
 * the channel area with the grid and the status box; a second root child, when present, is the
 * player overlay. Because every lookup goes by index, a change in the activity's view order must
 * be mirrored here. waitFor runs Robolectric's paused main looper so that work posted back from
 * other threads takes effect.
 */
package dev.evrerix.live;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.media3.ui.PlayerView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Reads MainActivity's screen by its fixed view tree, for the tests and the start. */
final class Screen {
    private final MainActivity activity;

    Screen(MainActivity activity) {
        this.activity = activity;
    }

    ViewGroup root() {
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private ViewGroup page() {
        return (ViewGroup) root().getChildAt(0);
    }

    TextView title() {
        return (TextView) ((ViewGroup) page().getChildAt(0)).getChildAt(0);
    }

    TextView refresh() {
        return (TextView) ((ViewGroup) page().getChildAt(0)).getChildAt(1);
    }

    List<TextView> chips() {
        // The chips sit one level inside the page's second child.
        return texts((ViewGroup) ((ViewGroup) page().getChildAt(1)).getChildAt(0));
    }

    TextView selectedChip() {
        // Null when no chip has the selected colour, as when no topics loaded.
        for (TextView chip : chips()) if (selected(chip)) return chip;
        return null;
    }

    ViewGroup grid() {
        // The grid lies three levels into the page's third child.
        return (ViewGroup) ((ViewGroup) ((ViewGroup) page().getChildAt(2)).getChildAt(0)).getChildAt(0);
    }

    List<TextView> tiles() {
        return texts(grid());
    }

    TextView status() {
        // The status text is the second child of the status box, and statusText reads that box as
        // its parent.
        return (TextView) ((ViewGroup) ((ViewGroup) page().getChildAt(2)).getChildAt(1)).getChildAt(1);
    }

    TextView tile(String name) {
        for (TextView tile : tiles()) if (tile.getText().toString().equals(name)) return tile;
        // Throwing AssertionError makes a missing tile fail the test with its name.
        throw new AssertionError("no tile " + name);
    }

    /** The player overlay over the page, or null while none is open. */
    ViewGroup overlay() {
        return root().getChildCount() > 1 ? (ViewGroup) root().getChildAt(1) : null;
    }

    PlayerView playerView() {
        // Throws NullPointerException when no overlay is open, so callers first wait for one.
        return (PlayerView) overlay().getChildAt(0);
    }

    /** The control bar's views: 0 title, 1 server, 2 fill, 3 rotate, 4 back. */
    TextView control(int index) {
        // Counting from the end keeps the bar found even when the overlay holds an extra view such
        // as a WebView.
        return (TextView) ((ViewGroup) overlay().getChildAt(overlay().getChildCount() - 1)).getChildAt(index);
    }

    TextView playerStatus() {
        return (TextView) overlay().getChildAt(overlay().getChildCount() - 2);
    }

    /** The status as shown: empty while its box is hidden. */
    String statusText() {
        View box = (View) status().getParent();
        return box.getVisibility() == View.VISIBLE ? status().getText().toString() : "";
    }

    static boolean selected(View chip) {
        // A chip counts as selected when its GradientDrawable's solid colour is rgb(109, 0, 0);
        // any other background drawable throws ClassCastException.
        return ((GradientDrawable) chip.getBackground()).getColor().getDefaultColor() == Color.rgb(109, 0, 0);
    }

    static List<TextView> texts(ViewGroup group) {
        List<TextView> out = new ArrayList<>();
        // Each child is cast to TextView, so any other view in the group throws.
        for (int i = 0; i < group.getChildCount(); i++) out.add((TextView) group.getChildAt(i));
        return out;
    }

    static List<String> names(List<TextView> views) {
        List<String> out = new ArrayList<>();
        for (TextView v : views) out.add(v.getText().toString());
        return out;
    }

    /** Runs the main looper in small steps, letting workers and the player threads go on, until done. */
    static boolean waitFor(BooleanSupplier done) {
        // A 15-second real-time limit; false means the condition never held.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            // Moves the paused main looper's clock 50 ms, running the tasks and delayed posts due
            // by then.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (done.getAsBoolean()) return true;
            // A short real sleep gives network and player threads time to post their results.
            try { Thread.sleep(10); } catch (InterruptedException e) { return false; }
        }
        return false;
    }

    boolean loaded() {
        // Loaded means the activity is still running and the status no longer begins with "جاري";
        // this also holds before any load has begun.
        return !activity.isFinishing() && !status().getText().toString().startsWith("جاري");
    }
}
