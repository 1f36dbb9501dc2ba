/*
 * Drives MainActivity's in-app English-to-Telugu keyboard against a local transliteration HTTP
 * server. A word is built from key presses in Latin letters and sent for transliteration when
 * space or return commits it. If the server refuses, is down or stalls, the word stays as typed.
 * Each test starts its own server on a free port and points the app at it through the
 * notesin.inputtools.url system property, and the expected Telugu is computed with ICU's
 * Latin-Telugu transliterator.
 */
package app.notesin;

import static app.notesin.MainActivityTest.note;
import static app.notesin.MainActivityTest.notes;
import static app.notesin.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.TextView;

import com.ibm.icu.text.Transliterator;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import inputtools.TransliterationServer;

@RunWith(RobolectricTestRunner.class)
public class KeyboardTest {
    private HttpServer server;

    /**
     * This runs before each test, so every test begins with a working server; tests that swap
     * servers call point again.
     */
    @Before
    public void startTheTransliterationServer() throws Exception {
        server = TransliterationServer.start(0);
        point(server);
    }

    @After
    public void stopTheServer() {
        server.stop(0);
    }

    private static void point(HttpServer server) {
        // The property is read when a word is sent, so pointing at another server mid-test takes
        // effect for the next word.
        System.setProperty("notesin.inputtools.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/inputtools/request");
    }

    private static String telugu(String latin) {
        // ICU computes the expected text, so the assertions hold only if the server answers with
        // the same transliteration.
        return Transliterator.getInstance("Latin-Telugu").transliterate(latin);
    }

    /** Notes in Telugu with the English-to-native keyboard opened from the keyboard icon's menu. */
    private static MainActivity keyboard() {
        // The popup's first entry must be the Telugu keyboard for the selected language te-IN.
        MainActivity notes = notes("selected_language", "te-IN", "app_open_count", 3);
        notes.findViewById(R.id.ivKeyboard).performClick();
        ListView menu = (ListView) shadowOf(app()).getLatestPopupWindow().getContentView();
        assertEquals("English to Telugu Keyboard", menu.getAdapter().getItem(0).toString());
        menu.performItemClick(null, 0, 0);
        return notes;
    }

    private static void type(MainActivity notes, String letters) {
        for (char letter : letters.toCharArray()) {
            // Letter keys have ids made of kb plus the upper-case letter, so 'n' presses kbN; only
            // letters are handled.
            int key = notes.getResources().getIdentifier("kb" + Character.toUpperCase(letter), "id", "app.notesin");
            notes.findViewById(key).performClick();
        }
    }

    @Test
    public void typedWordTurnsTeluguOnSpace() {
        MainActivity notes = keyboard();
        assertEquals(View.VISIBLE, notes.findViewById(R.id.lloKeyBoard).getVisibility());
        type(notes, "namaste");
        assertEquals("namaste", note(notes).getText().toString());
        notes.findViewById(R.id.kbSpace).performClick();
        // After space, the pending Latin word is replaced entirely by characters from the Telugu
        // block U+0C00–U+0C7F, followed by the space.
        assertTrue(note(notes).getText().toString().matches("[\u0C00-\u0C7F]+ "));
        assertEquals(telugu("namaste") + " ", note(notes).getText().toString());
    }

    @Test
    public void wordStaysAsTypedWhenTheServerRefusesOrCannotBeReached() throws Exception {
        HttpServer busy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        busy.createContext("/", exchange -> {
            // The server answers 429 Too Many Requests with no body (-1).
            exchange.sendResponseHeaders(429, -1);
            exchange.close();
        });
        busy.start();
        point(busy);
        MainActivity notes = keyboard();
        type(notes, "ravi");
        notes.findViewById(R.id.kbSpace).performClick();
        assertEquals("ravi ", note(notes).getText().toString());
        // With the server stopped, the connection fails and the next word is also kept as typed.
        busy.stop(0);
        type(notes, "ramu");
        notes.findViewById(R.id.kbSpace).performClick();
        assertEquals("ravi ramu ", note(notes).getText().toString());

        HttpServer stalled = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        stalled.createContext("/", exchange -> {
            try {
                // The server holds the request for 8 s. Space must return within 6 s, so the
                // request gives up before then and keeps the word.
                Thread.sleep(8000);
            } catch (InterruptedException e) {
            }
            exchange.close();
        });
        stalled.start();
        point(stalled);
        type(notes, "sita");
        long pressed = System.currentTimeMillis();
        notes.findViewById(R.id.kbSpace).performClick();
        assertTrue(System.currentTimeMillis() - pressed < 6000);
        assertEquals("ravi ramu sita ", note(notes).getText().toString());
        stalled.stop(0);
    }

    @Test
    public void returnCommitsTheWordAndBreaksTheLine() {
        MainActivity notes = keyboard();
        type(notes, "amma");
        notes.findViewById(R.id.kbKeyboardReturn).performClick();
        // Return commits like space but adds a newline.
        assertEquals(telugu("amma") + "\n", note(notes).getText().toString());
    }

    @Test
    public void backspaceShortensThePendingWord() {
        MainActivity notes = keyboard();
        type(notes, "nam");
        notes.findViewById(R.id.kbDelete).performClick();
        // Backspace removes the last pending letter before the word is sent: "nam" becomes "na",
        // and then "a" makes "naa".
        assertEquals("na", note(notes).getText().toString());
        type(notes, "a");
        notes.findViewById(R.id.kbSpace).performClick();
        assertEquals(telugu("naa") + " ", note(notes).getText().toString());
    }

    @Test
    public void pageSwitchShowsDigitsAndBackClosesTheKeyboardFirst() {
        MainActivity notes = keyboard();
        TextView pageSwitch = notes.findViewById(R.id.kbNumaric);
        pageSwitch.performClick();
        // The switch is labelled with the page it leads to: ABC on the digit page, 123 on the
        // letter page.
        assertEquals("ABC", pageSwitch.getText().toString());
        assertEquals(View.VISIBLE, notes.findViewById(R.id.lloKBNumaric).getVisibility());
        assertEquals(View.GONE, notes.findViewById(R.id.lloKBAlphabet).getVisibility());
        notes.findViewById(R.id.kbSeven).performClick();
        assertEquals("7", note(notes).getText().toString());
        pageSwitch.performClick();
        assertEquals("123", pageSwitch.getText().toString());
        assertEquals(View.VISIBLE, notes.findViewById(R.id.lloKBAlphabet).getVisibility());

        // The first back hides the keyboard without finishing; only a second back finishes the
        // screen.
        notes.onBackPressed();
        assertEquals(View.GONE, notes.findViewById(R.id.lloKeyBoard).getVisibility());
        assertFalse(notes.isFinishing());
        notes.onBackPressed();
        assertTrue(notes.isFinishing());
    }

    @Test
    public void bottomPanelKeysEditAtTheCaret() {
        MainActivity notes = notes("selected_language", "en-IN");
        int[] keys = {R.id.tvOne, R.id.ivSpaceBar, R.id.tvAsterisk, R.id.tvQuestionMark, R.id.ivKeyboardReturn, R.id.tvZero, R.id.ivBackSpace};
        for (int key : keys) {
            notes.findViewById(key).performClick();
        }
        // The keys insert 1, space, *, ?, a newline and 0, and backspace then removes the 0,
        // leaving "1 *?\n".
        assertEquals("1 *?\n", note(notes).getText().toString());

        // With en-IN selected, the keyboard icon brings up the system soft keyboard.
        notes.findViewById(R.id.ivKeyboard).performClick();
        InputMethodManager input = (InputMethodManager) app().getSystemService(Context.INPUT_METHOD_SERVICE);
        assertTrue(shadowOf(input).isSoftInputVisible());
    }
}
