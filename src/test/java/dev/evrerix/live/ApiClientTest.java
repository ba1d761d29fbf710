/*
 * Checks two ApiClient rules with Robolectric, against LiveApiStub serving the shipped data. One
 * rule picks the language of a server message that comes with one text per language. The other
 * reads a list field that arrives as an array, as JSON text, as blank text or not at all.
 */
package dev.evrerix.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.lang.reflect.Method;
import java.util.Locale;

import livestub.LiveApiStub;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that the browse jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
    @Test public void serverMessageFollowsLanguageWithEnglishFallback() throws Exception {
        LiveApiStub stub = LiveApiStub.start(null);
        // The default locale is JVM-wide, and failure() changes it, so it is saved here and
        // restored in the finally block; otherwise later tests in the same JVM would run in the
        // last locale set.
        Locale before = Locale.getDefault();
        try {
            ApiClient api = new ApiClient(RuntimeEnvironment.getApplication());
            api.refreshSettings();
            // For a type that no topic has, the stub answers result 2 with a message object
            // holding "en" and "ar" texts. Arabic gets the "ar" text; French has no entry, so the
            // English one is expected.
            assertEquals("لا توجد أقسام من نوع series", failure(api, new Locale("ar")));
            assertEquals("No topics of type series", failure(api, Locale.FRENCH));
        } finally {
            Locale.setDefault(before);
            stub.stop();
        }
    }

    /**
     * Sets the locale, then expects topics("series") to throw and returns the thrown message.
     */
    private static String failure(ApiClient api, Locale locale) {
        Locale.setDefault(locale);
        try {
            api.topics("series");
            // fail throws AssertionError, an Error, so the catch of Exception below does not
            // swallow it and a call that succeeds fails the test.
            fail("topics of an unknown type");
            return null;
        } catch (Exception e) {
            return e.getMessage();
        }
    }

    @Test public void listFieldsMayComeAsJsonText() throws Exception {
        // The reflective lookup takes a JSONObject and a key, and invoke(null, ...) below needs
        // the method to be static.
        Method arrayField = ApiClient.class.getDeclaredMethod("arrayField", JSONObject.class, String.class);
        arrayField.setAccessible(true);
        // An array is kept as it is, and JSON text holding an array is parsed. Text holding one
        // object, even with spaces around it, becomes a one-element array. Blank text and a
        // missing key both give an empty array.
        Object[][] cases = {
                {new JSONObject().put("live", new JSONArray().put(new JSONObject().put("id_live", "1"))), "[{\"id_live\":\"1\"}]"},
                {new JSONObject().put("live", "[{\"id_live\":\"2\"},{\"id_live\":\"3\"}]"), "[{\"id_live\":\"2\"},{\"id_live\":\"3\"}]"},
                {new JSONObject().put("live", " {\"id_live\":\"4\"} "), "[{\"id_live\":\"4\"}]"},
                {new JSONObject().put("live", "  "), "[]"},
                {new JSONObject(), "[]"},
        };
        for (Object[] c : cases) assertEquals(c[1], arrayField.invoke(null, c[0], "live").toString());
    }
}
