/*
 * Exercises the chat bubble and its typing window under Robolectric. FloatingService adds the
 * draggable bubble to the window manager. A tap on the bubble starts FloatingTypingActivity and
 * stops the service, and leaving that window restarts the service, or opens the FloatingActivity
 * permission screen when overlays are not allowed. The window reads its edge, size, text and
 * language from the "app.notesin" preferences and writes them back on its buttons and on pause.
 * Helpers from Screens and MainActivityTest set preferences and read the next started screen,
 * toast or dialog.
 */
package app.notesin;

import static app.notesin.MainActivityTest.note;
import static app.notesin.MainActivityTest.prepare;
import static app.notesin.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class ChatBuddyTest {
    /**
     * create() runs the service's onCreate, which is where the bubble view gets added to the
     * window manager.
     */
    private static ServiceController<FloatingService> bubble() {
        return Robolectric.buildService(FloatingService.class).create();
    }

    private static View bubbleView() {
        WindowManager windows = (WindowManager) app().getSystemService(Context.WINDOW_SERVICE);
        // Index 0 assumes the bubble is the first view the shadow window manager has recorded.
        return ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews().get(0);
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same instant, and the event goes straight to
        // floatingWidget, the part of the bubble that reacts to dragging.
        view.findViewById(R.id.floatingWidget).dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** The typing window with these "app.notesin" preferences (a language chosen unless given). */
    private static ActivityController<FloatingTypingActivity> window(Object... preferences) {
        // The language is stored first so that the later pairs can override it. Without a selected
        // language the window opens a language dialog instead, as the first-open test shows.
        prefs("app.notesin", "selected_language", "en-IN");
        prefs("app.notesin", preferences);
        return Robolectric.buildActivity(FloatingTypingActivity.class).setup();
    }

    private static String typed(Activity window) {
        return ((TextView) window.findViewById(R.id.textTyping)).getText().toString();
    }

    private static int visible(Activity window, int id) {
        return window.findViewById(id).getVisibility();
    }

    @Test
    public void bubbleStartsAtOnceWithThePermissionOrTheUserIsSentToGrantIt() {
        // Without overlay permission, FloatingActivity stays open and its access link opens the
        // system overlay settings for this package, starting no service.
        ShadowSettings.setCanDrawOverlays(false);
        FloatingActivity asking = start(FloatingActivity.class);
        assertFalse(asking.isFinishing());
        asking.findViewById(R.id.textAccess).performClick();
        Intent grant = next();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, grant.getAction());
        assertEquals(Uri.parse("package:app.notesin"), grant.getData());
        assertNull(shadowOf(app()).getNextStartedService());

        // With the permission, it finishes at once and starts FloatingService.
        ShadowSettings.setCanDrawOverlays(true);
        assertTrue(start(FloatingActivity.class).isFinishing());
        assertEquals(FloatingService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void bubbleAppearsWhereItWasLeftDragsAndOpensTheTypingWindowOnATap() {
        // The bubble starts from the stored spot 40,200. A drag from 100,100 to 150,130 moves it
        // by 50,30: x becomes 90 during the drag, and y = 230 is written back when the service is
        // destroyed.
        prefs("app.notesin", "floatingX", 40, "floatingY", 200);
        ServiceController<FloatingService> controller = bubble();
        View view = bubbleView();
        WindowManager.LayoutParams place = (WindowManager.LayoutParams) view.getLayoutParams();
        assertEquals(40, place.x);
        assertEquals(200, place.y);
        touch(view, MotionEvent.ACTION_DOWN, 100, 100);
        touch(view, MotionEvent.ACTION_MOVE, 150, 130);
        touch(view, MotionEvent.ACTION_UP, 150, 130);
        assertEquals(90, place.x);
        // A drag ends without opening anything.
        assertNull(next());
        controller.destroy();
        assertEquals(230, app().getSharedPreferences("app.notesin", 0).getInt("floatingY", 0));

        controller = bubble();
        view = bubbleView();
        touch(view, MotionEvent.ACTION_DOWN, 100, 100);
        touch(view, MotionEvent.ACTION_UP, 110, 100);
        assertNull("10 px is a drag", next());
        // A move of 9 px on each axis (to 109,91) still counts as a tap, which opens the typing
        // window and makes the service stop itself.
        touch(view, MotionEvent.ACTION_DOWN, 100, 100);
        touch(view, MotionEvent.ACTION_UP, 109, 91);
        assertEquals(FloatingTypingActivity.class.getName(), nextScreen());
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    @Test
    public void closeButtonStopsTheBubble() {
        FloatingService service = bubble().get();
        bubbleView().findViewById(R.id.btnClose).performClick();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void minimizedSizeFollowsTheScreenSize() {
        // Each qualifier string sets width, height and density. The expected sizes are window
        // pixels, and -1 is MATCH_PARENT, so the smallest screen gets the full width.
        String[] screens = {"w400dp-h800dp-xxhdpi", "w360dp-h640dp-xxhdpi", "w360dp-h640dp-xhdpi"};
        int[] heights = {960, 853, 640}, widths = {1170, 1053, -1};
        for (int i = 0; i < screens.length; i++) {
            RuntimeEnvironment.setQualifiers(screens[i]);
            WindowManager.LayoutParams size = window().get().getWindow().getAttributes();
            assertEquals(heights[i], size.height);
            assertEquals(widths[i], size.width);
        }
    }

    @Test
    public void sizeAndEdgeComeFromPreferencesWithTheArrowsThatMoveAway() {
        // With no stored position or size, the window sits at the bottom and offers only the
        // move-up arrow.
        FloatingTypingActivity bottom = window().get();
        assertEquals(Gravity.BOTTOM, bottom.getWindow().getAttributes().gravity);
        assertEquals(View.VISIBLE, visible(bottom, R.id.ivMoveUp));
        assertEquals(View.GONE, visible(bottom, R.id.ivMoveDown));
        assertEquals(View.GONE, visible(bottom, R.id.ivMinimize));

        // UP pins the window to the top and shows only the down arrow.
        FloatingTypingActivity top = window("chat_buddy_position", "UP").get();
        assertEquals(Gravity.TOP, top.getWindow().getAttributes().gravity);
        assertEquals(View.VISIBLE, visible(top, R.id.ivMoveDown));
        assertEquals(View.GONE, visible(top, R.id.ivMoveUp));

        // MA gives a full-height window (-1, MATCH_PARENT) with only the minimize button and no
        // arrows.
        FloatingTypingActivity full = window("chat_buddy_size", "MA").get();
        assertEquals(-1, full.getWindow().getAttributes().height);
        assertEquals(View.VISIBLE, visible(full, R.id.ivMinimize));
        assertEquals(View.GONE, visible(full, R.id.ivMoveUp));
        assertEquals(View.GONE, visible(full, R.id.ivMoveDown));
    }

    @Test
    public void arrowsAndSizeButtonsStoreTheirChoiceAndReopenWithoutTheBubble() {
        // These are parallel arrays: the button at i must store values[i] under keys[i].
        int[] buttons = {R.id.ivMoveUp, R.id.ivMoveDown, R.id.ivMaximize, R.id.ivMinimize};
        String[] keys = {"chat_buddy_position", "chat_buddy_position", "chat_buddy_size", "chat_buddy_size"};
        String[] values = {"UP", "DW", "MA", "MI"};
        for (int i = 0; i < buttons.length; i++) {
            ActivityController<FloatingTypingActivity> window = window();
            window.get().findViewById(buttons[i]).performClick();
            // After pausing, the next started screen is the typing window again and no service was
            // started, so each choice reopens the window rather than bringing back the bubble.
            window.pause();
            assertEquals(values[i], app().getSharedPreferences("app.notesin", 0).getString(keys[i], null));
            assertEquals(FloatingTypingActivity.class.getName(), nextScreen());
            assertNull(shadowOf(app()).getNextStartedService());
        }
    }

    @Test
    public void recordAppendsTheRecognizedTextAndTheButtonsCopyShareAndDelete() {
        // An empty chat_buddy_data makes copy and share refuse with a toast.
        FloatingTypingActivity window = window("chat_buddy_data", "").get();
        window.findViewById(R.id.fabCopy).performClick();
        assertEquals("No text...", toast());
        window.findViewById(R.id.fabShare).performClick();
        assertEquals("No text...", toast());

        window.findViewById(R.id.fabRecordStart).performClick();
        // The recognizer intent carries selected_language as its language extra.
        Intent speech = shadowOf(window).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.getAction());
        assertEquals("en-IN", speech.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        Intent heard = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("hello")));
        // A recognized "hello" is appended after a space to the empty text, giving " hello".
        shadowOf(window).receiveResult(speech, Activity.RESULT_OK, heard);
        assertEquals(" hello", typed(window));

        window.findViewById(R.id.fabShare).performClick();
        // Share sends the text wrapped in a chooser, and the text is read back through
        // EXTRA_INTENT.
        assertEquals(" hello", ((Intent) next().getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        window.findViewById(R.id.fabCopy).performClick();
        assertEquals(" hello", ((ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
        // Copying also finishes the window, and delete still clears the text afterwards.
        assertTrue(window.isFinishing());
        window.findViewById(R.id.fabDelete).performClick();
        assertEquals("", typed(window));
    }

    @Test
    public void languageIsAskedOnFirstOpenAndThemeReturnsToTheWindow() {
        // A stored draft with no selected language makes the window open the language dialog. Its
        // third entry stores te-IN and clears the old draft.
        prefs("app.notesin", "chat_buddy_data", "old");
        FloatingTypingActivity window = Robolectric.buildActivity(FloatingTypingActivity.class).setup().get();
        ((ViewGroup) dialog().findViewById(R.id.ll_list)).getChildAt(2).performClick();
        assertEquals("te-IN", app().getSharedPreferences("app.notesin", 0).getString("selected_language", ""));
        assertEquals("", typed(window));
        window.findViewById(R.id.fabRecordStart).performClick();
        assertEquals("te-IN", shadowOf(window).getNextStartedActivityForResult().intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));

        // The theme button passes back_action "FloatingTyping" so the theme screen can return
        // here, and it does not bring back the bubble meanwhile.
        window.findViewById(R.id.ivChangeTheme).performClick();
        Intent themes = next();
        assertEquals(SelectThemeActivity.class.getName(), themes.getComponent().getClassName());
        assertEquals("FloatingTyping", themes.getStringExtra("back_action"));
        assertNull(shadowOf(app()).getNextStartedService());
    }

    @Test
    public void leavingSavesTheTextAndBringsBackTheBubbleOrThePermissionScreen() {
        ShadowSettings.setCanDrawOverlays(true);
        ActivityController<FloatingTypingActivity> window = window("chat_buddy_data", "draft");
        // Pausing saves the current text under chat_buddy_data and, with overlay permission,
        // restarts FloatingService.
        window.pause();
        assertEquals("draft", app().getSharedPreferences("app.notesin", 0).getString("chat_buddy_data", null));
        assertEquals(FloatingService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());

        ShadowSettings.setCanDrawOverlays(false);
        window = window();
        // Without the permission, closing leads to the permission screen instead.
        window.get().findViewById(R.id.ivClose).performClick();
        window.pause();
        assertEquals(FloatingActivity.class.getName(), nextScreen());
    }

    @Test
    public void notesInButtonHandsTheTextToANewNote() {
        ActivityController<FloatingTypingActivity> window = window("chat_buddy_data", "from the bubble");
        // The text goes to MainActivity in the cb_note_text extra.
        window.get().findViewById(R.id.fabNotesIn).performClick();
        window.pause();
        Intent toNotes = next();
        assertEquals("from the bubble", toNotes.getStringExtra("cb_note_text"));

        // An unsaved note already in the editor makes MainActivity ask before replacing it.
        // Declining restarts MainActivity, and the next MainActivity shows the bubble text.
        prepare("file_text", "unsaved", "selected_language", "en-IN");
        start(MainActivity.class, toNotes);
        assertEquals("Save changes to Note", shadowOf(dialog()).getMessage().toString());
        tap(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(MainActivity.class.getName(), nextScreen());
        assertEquals("from the bubble", note(start(MainActivity.class)).getText().toString());
    }

    @Test
    public void notesInButtonWithoutTextBringsTheBubbleBackWhenTheNotesClose() {
        ShadowSettings.setCanDrawOverlays(true);
        ActivityController<FloatingTypingActivity> window = window("chat_buddy_data", "");
        window.get().findViewById(R.id.fabNotesIn).performClick();
        window.pause();
        Intent toNotes = next();
        // With no text, the notes screen is told through chat_buddy_service "Start" to start the
        // bubble later, instead of the window starting it on pause.
        assertEquals("Start", toNotes.getStringExtra("chat_buddy_service"));
        assertNull(shadowOf(app()).getNextStartedService());
        prepare("selected_language", "en-IN");
        // FloatingService is started only after MainActivity goes through pause, stop and destroy.
        Robolectric.buildActivity(MainActivity.class, toNotes).setup().pause().stop().destroy();
        assertEquals(FloatingService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
    }
}
