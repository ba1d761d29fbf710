/*
 * Starts MainActivity with no stub running and checks the header's title and refresh texts. It
 * checks that the title is drawn in the bundled Cairo bold font rather than bold sans-serif, and
 * that the first load ends in the load-error text. NATIVE graphics mode gives measureText real
 * font metrics, so widths of different fonts differ.
 */
package dev.evrerix.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
    /** Nothing listens at the proxy port here: the app's own error path. */
    @Test public void startsWithTitleFontAndLoadError() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        Screen screen = new Screen(activity);
        assertEquals("EvreRix Live", screen.title().getText().toString());
        assertEquals(View.VISIBLE, screen.title().getVisibility());
        assertEquals("تحديث", screen.refresh().getText().toString());
        assertEquals(View.VISIBLE, screen.refresh().getVisibility());

        // The font is read by a path relative to the working folder, so the test must run from the
        // module's folder.
        Typeface bundled = Typeface.create(Typeface.createFromFile("src/main/res/font/cairo.ttf"), Typeface.BOLD);
        Typeface fallback = Typeface.create(Typeface.create("sans-serif", Typeface.NORMAL), Typeface.BOLD);
        float size = screen.title().getTextSize();
        float shown = screen.title().getPaint().measureText("EvreRix Live");
        // A 0.01 tolerance allows for float rounding; matching the bundled width and differing
        // from the fallback width shows which font the title uses.
        assertEquals(width(bundled, size), shown, 0.01f);
        assertNotEquals(width(fallback, size), shown, 0.01f);

        // With no server at the proxy port, the load fails and its error text is expected.
        assertTrue(Screen.waitFor(screen::loaded));
        assertEquals("تعذر تحميل القنوات", screen.statusText());
    }

    /**
     * Measures the title's text with a new Paint at the same size in the given typeface.
     */
    private static float width(Typeface typeface, float size) {
        Paint paint = new Paint();
        paint.setTextSize(size);
        paint.setTypeface(typeface);
        return paint.measureText("EvreRix Live");
    }
}
