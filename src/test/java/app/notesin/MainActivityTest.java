/*
 * Robolectric tests that drive MainActivity as a user would and then read back what each step left
 * behind. They click its buttons and menu items, tap dialog buttons and fire speech-recognizer
 * callbacks through the recognizer shadow, then check the note text, the "app.notesin"
 * preferences, the NoteDatabaseHelper store, toasts and started intents. Most tests begin with
 * notes() or prepare(), which set up the device before the screen starts; the few that must see a
 * missing grant or a missing Google app call start() directly. The Screens helpers always read the
 * latest dialog, toast or started intent, so each assertion checks the step just before it and the
 * order of steps matters. Robolectric gives each test a fresh application, so preferences and the
 * store begin empty unless a test fills them.
 */
package app.notesin;

import static app.notesin.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSpeechRecognizer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** Notes as a user with the Google app and the record grant meets them, with these "app.notesin" preferences. */
    static MainActivity notes(Object... preferences) {
        // prepare must come first because the screen checks for the Google app and the record
        // grant while it starts, as the tests that skip prepare show.
        prepare(preferences);
        return start(MainActivity.class);
    }

    /** Installs the Google app, grants recording and stores these "app.notesin" preferences. */
    static void prepare(Object... preferences) {
        PackageInfo googleApp = new PackageInfo();
        // The screen looks for this package; without it, starting shows the dialog that offers the
        // store, as in withoutTheGoogleAppTheStoreIsOfferedOrTheAppExits.
        googleApp.packageName = "com.google.android.googlequicksearchbox";
        shadowOf(app().getPackageManager()).installPackage(googleApp);
        // Without this grant the screen requests RECORD_AUDIO as it starts.
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // An empty preferences array stores nothing, so prepare() keeps whatever a test wrote to
        // the same file beforehand.
        prefs("app.notesin", preferences);
    }

    static EditText note(MainActivity notes) {
        return notes.findViewById(R.id.textNoteText);
    }

    static Bundle heard(String words) {
        Bundle results = new Bundle();
        // The words go in as a single candidate, in the list form that both results and partial
        // results carry under RESULTS_RECOGNITION.
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(words)));
        return results;
    }

    private static ShadowSpeechRecognizer recognizer() {
        // The recognizer is read afresh on every call because the screen replaces it after errors,
        // so a saved reference would point at the discarded one.
        return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    private static boolean recording(MainActivity notes) {
        // Recording is judged by the start button not being visible, so GONE and INVISIBLE both
        // count as recording.
        return notes.findViewById(R.id.fabRecordStart).getVisibility() != View.VISIBLE;
    }

    private static Cursor storedNotes() {
        // moveToFirst puts column() on the first row; on an empty store it returns false, which is
        // why tests that expect no rows only call getCount.
        Cursor cursor = new NoteDatabaseHelper(app()).getAllNotes();
        cursor.moveToFirst();
        return cursor;
    }

    private static String column(Cursor cursor, String name) {
        return cursor.getString(cursor.getColumnIndex(name));
    }

    @Test
    public void dictationInsertsPartialAndFinalResultsAtTheCaretAndGoesOn() {
        // "file_text" preloads the note as "Note:"; the expected "Note: hello" shows that one
        // space is put between the old text and the first dictated words.
        MainActivity notes = notes("selected_language", "en-IN", "file_text", "Note:");
        AudioManager audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
        notes.findViewById(R.id.fabRecordStart).performClick();
        // The stored language reaches the recognizer as EXTRA_LANGUAGE.
        assertEquals("en-IN", recognizer().getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        // Music is muted from the start click and unmuted again after the stop click, as checked
        // below.
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        recognizer().triggerOnReadyForSpeech(new Bundle());
        // The stop button is checked once the recognizer reports that it is ready.
        assertEquals(View.VISIBLE, notes.findViewById(R.id.fabRecordStop).getVisibility());

        recognizer().triggerOnPartialResults(heard("hello"));
        assertEquals("Note: hello", note(notes).getText().toString());
        // A second partial replaces the span the first one inserted: "hello" then "hello world"
        // gives "Note: hello world", not "Note: hello hello world".
        recognizer().triggerOnPartialResults(heard("hello world"));
        assertEquals("Note: hello world", note(notes).getText().toString());
        // The final result fixes the span, so the next partial "again" goes after it with a space
        // instead of overwriting it, and listening goes on without a new click.
        recognizer().triggerOnResults(heard("hello world"));
        recognizer().triggerOnPartialResults(heard("again"));
        assertEquals("Note: hello world again", note(notes).getText().toString());

        notes.findViewById(R.id.fabRecordStop).performClick();
        assertTrue(!recording(notes));
        assertTrue(!audio.isStreamMute(AudioManager.STREAM_MUSIC));
        // A result that arrives after the stop click is dropped and leaves the text as it was.
        recognizer().triggerOnResults(heard("late"));
        assertEquals("Note: hello world again", note(notes).getText().toString());
    }

    @Test
    public void dictationStopsWhenThePartialSpanNoLongerFitsTheNote() {
        MainActivity notes = notes("selected_language", "en-IN", "file_text", "Some text");
        notes.findViewById(R.id.fabRecordStart).performClick();
        recognizer().triggerOnPartialResults(heard("more words"));
        // Clearing the note leaves the span remembered for "more words" (after "Some text") beyond
        // the end of an empty text.
        note(notes).setText("");
        // This partial would replace a span that no longer fits, so the text stays empty and
        // dictation ends instead.
        recognizer().triggerOnPartialResults(heard("more words here"));
        assertEquals("", note(notes).getText().toString());
        assertTrue(!recording(notes));
    }

    @Test
    public void twentyRecognizerErrorsRebuildItAndTheNextOneStopsDictation() {
        MainActivity notes = notes("selected_language", "en-IN");
        notes.findViewById(R.id.fabRecordStart).performClick();
        for (int i = 0; i < 20; i++) {
            // The failing recognizer is taken before the error, because handling the error makes a
            // new one the latest.
            SpeechRecognizer failed = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
            shadowOf(failed).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
            // Each of the first 20 errors swaps in a new recognizer while recording goes on.
            assertNotSame(failed, ShadowSpeechRecognizer.getLatestSpeechRecognizer());
            assertTrue(recording(notes));
        }
        // The 21st error stops dictation instead of rebuilding the recognizer again.
        recognizer().triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        assertTrue(!recording(notes));
    }

    @Test
    public void recordPermissionIsAskedThenSentToSettingsAfterADenial() {
        // Only the preferences are stored: with no prepare() the record grant is missing, so
        // starting the screen requests it.
        prefs("app.notesin", "selected_language", "en-IN");
        MainActivity notes = start(MainActivity.class);
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(notes).getLastRequestedPermission().requestedPermissions[0]);

        // A rationale flag of true stands for a user who has already denied once; the record click
        // then shows a dialog rather than recording.
        shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        notes.findViewById(R.id.fabRecordStart).performClick();
        assertTrue(!recording(notes));
        // The positive button of that dialog leads to the app's settings page, whose intent next()
        // returns.
        tap(DialogInterface.BUTTON_POSITIVE);
        Intent settings = next();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // "package:app.notesin" is the URI form that ACTION_APPLICATION_DETAILS_SETTINGS takes to
        // name this app.
        assertEquals(Uri.parse("package:app.notesin"), settings.getData());
    }

    @Test
    public void firstGrantWithNoLanguageOpensTheLanguageList() {
        MainActivity notes = start(MainActivity.class);
        // The grant is also made on the application, so what the screen checks agrees with the
        // result handed to onRequestPermissionsResult below.
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Request code 1 with a grant is delivered by hand, since Robolectric shows no system
        // permission prompt.
        notes.onRequestPermissionsResult(1, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
        // With no "selected_language" stored, the grant opens the language list, which has 9 rows.
        assertEquals(9, ((ViewGroup) dialog().findViewById(R.id.ll_list)).getChildCount());
        // The grant also sets "ra_rational_display_status" to true in the preferences.
        assertTrue(app().getSharedPreferences("app.notesin", 0).getBoolean("ra_rational_display_status", false));
    }

    @Test
    public void chosenLanguageIsStoredShownAndUsedWithTheNewFeaturesTip() {
        MainActivity notes = notes("selected_language", "en-IN");
        notes.findViewById(R.id.tvLanguage).performClick();
        AlertDialog languages = dialog();
        ((ViewGroup) languages.findViewById(R.id.ll_list)).getChildAt(2).performClick();
        assertEquals("te-IN", app().getSharedPreferences("app.notesin", 0).getString("selected_language", ""));
        // The label shows the chosen code upper-cased: "te-IN" becomes "TE-IN".
        assertEquals("TE-IN", ((TextView) notes.findViewById(R.id.tvLanguage)).getText().toString());
        // Picking Telugu opens one more dialog, a tip whose message starts "English to Telugu
        // Keyboard".
        assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("English to Telugu Keyboard"));
        notes.findViewById(R.id.fabRecordStart).performClick();
        // The next dictation uses the newly chosen language.
        assertEquals("te-IN", recognizer().getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));

        notes.findViewById(R.id.tvLanguage).performClick();
        languages = dialog();
        ((ViewGroup) languages.findViewById(R.id.ll_list)).getChildAt(0).performClick();
        // Picking row 0, English, opens no further dialog: the latest dialog is still the language
        // list.
        assertSame(languages, dialog());
        assertEquals("EN-IN", ((TextView) notes.findViewById(R.id.tvLanguage)).getText().toString());
    }

    @Test
    public void saveAsksForNameAndTypeOnceThenSavesStraightAndTheTitleRenames() {
        prepare("selected_language", "en-IN");
        // The activity is built through a controller kept in screen so the test can pause and
        // resume the same activity later.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity notes = screen.get();
        note(notes).setText("Milk and bread");
        notes.findViewById(R.id.fabSave).performClick();
        AlertDialog nameAndType = dialog();
        EditText name = nameAndType.findViewById(R.id.etFileName);
        Spinner type = nameAndType.findViewById(R.id.spnFileType);
        name.setText("");
        // Position 2 of the type spinner is stored as "letter", as checked below.
        type.setSelection(2);
        nameAndType.findViewById(R.id.textUpdate).performClick();
        // An empty name is refused with a toast, and the dialog stays open.
        assertEquals("Provide file name and type", toast());
        name.setText("Shopping");
        type.setSelection(0);
        nameAndType.findViewById(R.id.textUpdate).performClick();
        // The spinner's first entry is refused the same way, even with a name given.
        assertEquals("Provide file name and type", toast());
        type.setSelection(2);
        nameAndType.findViewById(R.id.textUpdate).performClick();
        // This runs whatever the save left on the main looper before its toast and title are read.
        idle();
        assertEquals("Saved", toast());
        assertEquals("Shopping", ((TextView) notes.findViewById(R.id.toolbar_title)).getText().toString());
        Cursor saved = storedNotes();
        String id = column(saved, "file_id");
        // The new note's id is 15 digits, the same length as the ids that other tests store by
        // hand.
        assertTrue(id.matches("[0-9]{15}"));
        assertEquals("letter", column(saved, "file_type"));
        // The note takes its language from "selected_language".
        assertEquals("en-IN", column(saved, "file_lang"));

        note(notes).setText("Milk, bread and eggs");
        notes.findViewById(R.id.fabSave).performClick();
        // A note that already has a name and type is saved at once: no new dialog opens, and the
        // row's text is updated.
        assertSame(nameAndType, dialog());
        assertEquals("Milk, bread and eggs", column(storedNotes(), "file_text"));
        note(notes).setText("Milk, bread, eggs and tea");
        // A pause writes the note's current text to "file_text" even though it was never saved to
        // the store.
        screen.pause().resume();
        assertEquals("Milk, bread, eggs and tea", app().getSharedPreferences("app.notesin", 0).getString("file_text", null));

        // Tapping the toolbar title opens the name dialog for a rename.
        notes.findViewById(R.id.toolbar_title).performClick();
        ((EditText) dialog().findViewById(R.id.etFileName)).setText("Groceries");
        dialog().findViewById(R.id.textUpdate).performClick();
        saved = storedNotes();
        // The rename updates the same row: there is still one row with the same id, and only
        // file_name has changed.
        assertEquals(1, saved.getCount());
        assertEquals(id, column(saved, "file_id"));
        assertEquals("Groceries", column(saved, "file_name"));
    }

    @Test
    public void openListsSavedNotesAndLoadsTheOneTapped() {
        prepare("selected_language", "en-IN");
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity notes = screen.get();
        shadowOf(notes).clickMenuItem(R.id.menuOpenDocument);
        // With nothing stored, Open only shows this toast.
        assertEquals("Saved notes not found", toast());
        screen.pause().resume();
        // After a pause, the unsaved note's name is stored as "Note", the default name.
        assertEquals("Note", app().getSharedPreferences("app.notesin", 0).getString("file_name", null));

        // The arguments are id, name, type, text and language, as the row and column checks below
        // bear out.
        new NoteDatabaseHelper(app()).saveNote("200101093000000", "Trip", "story", "Day one", "en-IN");
        shadowOf(notes).clickMenuItem(R.id.menuOpenDocument);
        View row = ((ViewGroup) dialog().findViewById(R.id.ll_list)).getChildAt(0);
        // A row's title is the type with a capital first letter, then " - ", then the name; the
        // hint line below it is the text.
        assertEquals("Story - Trip", ((TextView) row.findViewById(R.id.textNoteName)).getText().toString());
        assertEquals("Day one", ((TextView) row.findViewById(R.id.textNoteHint)).getText().toString());
        row.performClick();
        // Tapping a row loads its text into the note and its name into the title.
        assertEquals("Day one", note(notes).getText().toString());
        assertEquals("Trip", ((TextView) notes.findViewById(R.id.toolbar_title)).getText().toString());

        note(notes).setText("Day two");
        shadowOf(notes).clickMenuItem(R.id.menuOpenDocument);
        // The loaded note was edited, so Open first asks to save it.
        assertEquals("Save changes to Trip", shadowOf(dialog()).getMessage().toString());
        tap(DialogInterface.BUTTON_POSITIVE);
        // The positive button saves the edited text into the same row, and then the list opens
        // with that one row.
        assertEquals("Day two", column(storedNotes(), "file_text"));
        assertEquals(1, ((ViewGroup) dialog().findViewById(R.id.ll_list)).getChildCount());
    }

    @Test
    public void newNoteAsksToSaveFirstAndTakesTheNextNoteName() {
        MainActivity notes = notes("selected_language", "en-IN");
        note(notes).setText("Unsaved words");
        shadowOf(notes).clickMenuItem(R.id.menuNewDocument);
        // With unsaved text, New first asks whether to save the current note, named by its title
        // "Note".
        assertEquals("Save changes to Note", shadowOf(dialog()).getMessage().toString());
        tap(DialogInterface.BUTTON_NEGATIVE);
        // The negative button discards the text, finishes this screen and starts a new
        // MainActivity.
        assertTrue(notes.isFinishing());
        assertEquals(MainActivity.class.getName(), nextScreen());

        MainActivity second = start(MainActivity.class);
        // The fresh screen takes the next name in sequence, "Note1", with an empty note.
        assertEquals("Note1", ((TextView) second.findViewById(R.id.toolbar_title)).getText().toString());
        assertEquals("", note(second).getText().toString());
        AlertDialog question = dialog();
        shadowOf(second).clickMenuItem(R.id.menuNewDocument);
        // With an empty note, New asks nothing: the latest dialog is still the one captured before
        // the click.
        assertSame(question, dialog());
        // The same click moves the stored name on to "Note2".
        assertEquals("Note2", app().getSharedPreferences("app.notesin", 0).getString("file_name", ""));
    }

    @Test
    public void deleteRemovesTheStoredNoteAndClearEmptiesTheText() {
        new NoteDatabaseHelper(app()).saveNote("200101093000000", "Trip", "story", "Day one", "en-IN");
        // These preferences point the screen at the note just stored, as if it had been opened
        // earlier.
        MainActivity notes = notes("selected_language", "en-IN", "file_id", "200101093000000", "file_name", "Trip",
                "file_type", "story", "file_text", "Day one");
        // Clear empties the text but leaves the stored row, which the delete below still finds.
        shadowOf(notes).clickMenuItem(R.id.menuClearDocument);
        assertEquals("", note(notes).getText().toString());

        shadowOf(notes).clickMenuItem(R.id.menuDeleteDocument);
        tap(DialogInterface.BUTTON_POSITIVE);
        // Confirming the delete removes the row, restarts MainActivity and resets "file_id" to an
        // empty string.
        assertEquals(0, storedNotes().getCount());
        assertEquals(MainActivity.class.getName(), nextScreen());
        assertEquals("", app().getSharedPreferences("app.notesin", 0).getString("file_id", null));
    }

    @Test
    public void openNoteSurvivesARestartAndAnOldStoreGetsTeluguOnce() {
        new NoteDatabaseHelper(app()).saveNote("200101093000000", "Old", "poem", "Old words", "en-IN");
        // A stored "db_ver_code" of 100 makes the first start rewrite the language of the notes
        // already stored to "te-IN".
        prefs("app.notesin", "db_ver_code", 100);
        // prepare() with no pairs adds the Google app and the grant without touching
        // "db_ver_code".
        prepare();
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("te-IN", column(storedNotes(), "file_lang"));
        note(first.get()).setText("Kept words");
        // The first screen is torn down fully; the text typed just before must come back on the
        // next start.
        first.pause().stop().destroy();

        // This note is saved after the rewrite and keeps "en-IN" through the second start, so the
        // rewrite does not run again.
        new NoteDatabaseHelper(app()).saveNote("200101093000001", "New", "poem", "New words", "en-IN");
        MainActivity again = notes();
        assertEquals("Kept words", note(again).getText().toString());
        assertEquals("en-IN", column(storedNotes(), "file_lang"));
    }

    @Test
    public void copyShareWhatsAppAndDriveNeedTextAndTheirApp() {
        MainActivity notes = notes("selected_language", "en-IN");
        notes.findViewById(R.id.fabCopy).performClick();
        // Each action refuses an empty note with a toast; only copy's toast lacks the trailing
        // "...".
        assertEquals("Empty Note", toast());
        notes.findViewById(R.id.fabShare).performClick();
        assertEquals("Empty Note...", toast());
        shadowOf(notes).clickMenuItem(R.id.menuShareWhatsapp);
        assertEquals("Empty Note...", toast());
        notes.findViewById(R.id.fabGoogleDrive).performClick();
        assertEquals("Empty Note...", toast());

        note(notes).setText("Meet at six");
        notes.findViewById(R.id.fabCopy).performClick();
        // Copy puts the note text in the first item of the primary clip.
        assertEquals("Meet at six", ((ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText());
        notes.findViewById(R.id.fabShare).performClick();
        // Share starts a chooser whose wrapped EXTRA_INTENT carries the note text.
        assertEquals("Meet at six", ((Intent) next().getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        // From here on, a start that no installed app answers throws, and the screen turns that
        // into a "not installed" toast.
        shadowOf(app()).checkActivities(true);
        shadowOf(notes).clickMenuItem(R.id.menuShareWhatsapp);
        assertEquals("Whatsapp have not been installed", toast());
        shadowOf(notes).clickMenuItem(R.id.menuGoogleDrive);
        assertEquals("Google Drive have not been installed", toast());
        // Registering an answer for a plain-text send to "com.whatsapp" lets the next WhatsApp
        // share start.
        answer(new Intent(Intent.ACTION_SEND).setPackage("com.whatsapp").setType("text/plain"));
        shadowOf(notes).clickMenuItem(R.id.menuShareWhatsapp);
        assertEquals("com.whatsapp", next().getPackage());
    }

    @Test
    public void withoutTheGoogleAppTheStoreIsOfferedOrTheAppExits() {
        // There is no prepare() here, so without the Google app the screen opens a dialog offering
        // it.
        MainActivity notes = start(MainActivity.class);
        tap(DialogInterface.BUTTON_POSITIVE);
        // The positive button opens a store search for the Google app's package.
        assertEquals(Uri.parse("market://search?q=pname:com.google.android.googlequicksearchbox"), next().getData());
        notes = start(MainActivity.class);
        // A second screen shows the same dialog, and its negative button finishes the screen.
        tap(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(notes.isFinishing());
    }

    @Test
    public void howToUseShowsTheHelpAndItsLanguagePackLine() {
        // "app_open_count" is preset to 3 before the screen starts.
        MainActivity notes = notes("selected_language", "en-IN", "app_open_count", 3);
        shadowOf(notes).clickMenuItem(R.id.menuHowToUse);
        dialog().findViewById(R.id.textDownloadLanguages).performClick();
        // The download link in the help dialog starts an intent asking for the "HINDI" pack while
        // "en-IN" is selected.
        assertEquals("HINDI", next().getStringExtra("REQUIRED_PACK"));
        dialog().dismiss();
        idle();
        // Dismissing the help dialog and running the looper resets "app_open_count" to 0.
        assertEquals(0, app().getSharedPreferences("app.notesin", 0).getInt("app_open_count", -1));
    }
}
