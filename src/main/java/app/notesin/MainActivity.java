/*
 * Runs a single-screen note editor that fills an EditText either by continuous speech recognition
 * or by a custom on-screen keyboard, which sends each typed Latin word to a web transliteration
 * service. Notes are stored through a database helper, and the working draft is kept in
 * SharedPreferences: onPause writes it and onCreate reads it back. The activity is its own
 * RecognitionListener. onResume builds the recognizer intent from the language label, each final
 * result restarts listening, errors recreate the recognizer, and onStop destroys it. Fields for
 * the current note's identity, the open recognition span and the pending typed word are shared
 * across these callbacks and the many click handlers. Starting a new note rewrites the draft
 * preferences and relaunches the activity.
 */
package app.notesin;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Rect;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.Settings;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONArray;

/**
 * The activity is the recognizer's listener, so all recognition callbacks below run on these
 * shared fields. BottomPanelListener contributes setBottomHidden, which the layout listener in
 * onCreate also calls.
 */
public class MainActivity extends AppCompatActivity implements RecognitionListener, BottomPanelListener {
    /**
     * Request code passed to requestPermissions for RECORD_AUDIO and matched in
     * onRequestPermissionsResult. It is used as a switch case label, so it must stay a
     * compile-time constant.
     */
    private final int permissionRequestCode = 1;
    TextView languageLabel,languageCodeLabel, titleText;
    Toolbar toolbar;
    private AdView adView;
    EditText noteText;
    ProgressBar loadingProgress;
    FloatingActionButton recordStartButton, recordStopButton,copyButton,shareButton,saveButton,driveButton;
    LinearLayout bottomLayout;
    ImageView keyboardIcon, saveDocumentIcon, spaceBarIcon, backSpaceIcon, keyboardReturnIcon;
    TextView keyOne, keyTwo, keyThree, keyFour, keyFive, keySix, keySeven, keyEight, keyNine, keyZero, keyComma, keyFullStop, keyAsterisk, keyQuestionMark;
    ImageView deleteKeyIcon, returnKeyIcon;
    TextView numericToggle;
    LinearLayout keyboardLayout, numericLayout, alphabetLayout;
    String prefsName ="app.notesin";
    /**
     * Preference key for a boolean that is written as true only when the recording permission is
     * granted. hasRecordPermission compares it with the current rationale flag to choose between
     * asking again and sending the user to the app's settings.
     */
    String permissionRationaleKey = "ra_rational_display_status";
    /**
     * The file_* keys hold the working draft that onPause writes and onCreate restores. note_count
     * feeds nextNoteName, and db_ver_code gates the one-time table update in onCreate.
     */
    String languageKey="selected_language", fileIdKey="file_id", fileNameKey="file_name", fileTypeKey="file_type", fileTextKey="file_text", noteCountKey="note_count", dbVersionKey="db_ver_code";
    private Intent recognizerIntent;
    private SpeechRecognizer speechRecognizer = null;
    /**
     * Only a fallback for the labels until onCreate reads the stored language; after that the
     * field holds the stored code, which may be empty. The recognizer, the tip and transliteration
     * read the language from languageCodeLabel instead.
     */
    private String languageCode = "en-IN";
    /**
     * errorCount counts recognizer errors since the last final result (see onError). resultStart
     * and resultEnd mark the part of noteText that the in-progress hypothesis occupies. Equal
     * values mean no span is open, so the next result anchors at the selection.
     */
    private int errorCount = 0,resultStart,resultEnd;
    /**
     * Set by the start button and cleared by stopListening. It gates result handling, decides
     * whether recreateRecognizer restarts a session, and through restoreAudio decides whether the
     * music stream is muted.
     */
    private boolean listening = false;
    List<String> languageNames, languageTexts, languageCodes, fileTypeNames, fileTypeValues;
    String googleAppPackage="com.google.android.googlequicksearchbox";
    /**
     * hasChanges drives the save prompts before New and Open. autoSaveEnabled is cleared while
     * dialogs are open and before a relaunch, so onPause skips writing the draft at those times.
     */
    boolean keyboardRequested=false, hasChanges = false, autoSaveEnabled = true;
    /**
     * Identity of the note in the editor. An empty fileId means it has never been stored in the
     * database; an empty fileName makes saveWithDialog ask for a name and type.
     */
    String fileName="", fileType="", fileId="";
    NoteDatabaseHelper noteDatabase;
    /**
     * composition holds the Latin letters typed on the custom keyboard since the last space or
     * return, and it is rewritten into noteText on every key. composeStart is its length before
     * the current key, which is used to find where the pending word begins. composing is set by
     * space and return so that commitComposition then empties the buffer.
     */
    StringBuilder composition = new StringBuilder();
    int composeStart;
    boolean composing;
    // true restores the music stream, false mutes it
    private void setStreamMuted(boolean stat)
    {
        AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // From API 23 the stream is adjusted with ADJUST_MUTE or ADJUST_UNMUTE and flags 0, so no
        // volume UI appears. Older releases use setStreamMute, and only the mute call has its
        // exceptions swallowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int adjusttype=AudioManager.ADJUST_MUTE;

            if(stat) {
                adjusttype = AudioManager.ADJUST_UNMUTE;
            }

            else {
                adjusttype = AudioManager.ADJUST_MUTE;
            }

            mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,adjusttype,0);

        }
        else
        {
            if(stat) {
                mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC,false);
            } else {
                try {
                    mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC,true);
                } catch (Exception e) {}
            }
        }
    }
    /**
     * getPackageInfo throws NameNotFoundException for an absent package, which becomes false. The
     * GET_ACTIVITIES flag only adds data that the result ignores.
     */
    private boolean isPackageInstalled(String packagename) {
        PackageManager packageManager = getPackageManager();
        try {
            packageManager.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;

        } catch (PackageManager.NameNotFoundException e) {

            return false;
        }
    }
    /**
     * Called from prepareRecognizer on every resume and from onError after each failed session. If
     * destroy throws, the field is nulled before it is replaced, so the old object is dropped
     * either way. Because listening is checked at the end, an error during dictation starts a new
     * session at once, which keeps dictation going without user action.
     */
    private void recreateRecognizer(){
        //destroy current recognizer
        if(speechRecognizer!=null)
        {
            try
            {
                speechRecognizer.destroy();
            }
            catch (Exception e)
            {
                speechRecognizer=null;
            }
        }
        //recreate speech recognizer object with a fresh object
        speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this);
        speechRecognizer.setRecognitionListener(this);
        //start listening instantly, if it is supposed to be listening
        if(listening) {
            speechRecognizer.startListening(recognizerIntent);
        }
    }
    /**
     * Closes the open hypothesis span and collapses any selection to its end, so the next result
     * anchors at the cursor instead of overwriting selected text.
     */
    private void resetPartialResult()
    {
        resultStart = resultEnd = 0;
        noteText.setSelection(noteText.getSelectionEnd());
    }
    /**
     * Clears the flag first so later recognizer callbacks are ignored and restoreAudio unmutes. If
     * speechRecognizer is already null, the calls throw, the exception is caught and the field
     * stays null; the start button then creates a new recognizer. When nothing is being recorded,
     * the method only resets the span, the audio and the buttons.
     */
    private void stopListening()
    {
        listening = false;
        try {
            speechRecognizer.stopListening();
            speechRecognizer.cancel();
        }
        catch (Exception e)
        {
            speechRecognizer = null;
        }
        resetPartialResult();
        restoreAudio();
        recordStartButton.setVisibility(View.VISIBLE);
        recordStopButton.setVisibility(View.GONE);

    }
    /**
     * With listening true this passes false and mutes the music stream; with listening false it
     * unmutes it.
     */
    private void restoreAudio()
    {
        //unmute or mute based on listening status
        setStreamMuted(!listening);
    }
    /**
     * Asks only when there are unsaved edits and the note is non-empty; otherwise it restarts at
     * once. "Yes" saves through saveNote's "New" task, so closing the name dialog without saving
     * keeps the current note. "No" discards the edits, and "Cancel" does nothing.
     */
    private void confirmNewNote()
    {


        if(hasChanges && noteText.getText().toString().length()>0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Save changes to " + titleText.getText().toString());
            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    saveWithDialog("New");

                }
            });
            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    restartWithNewNote();
                }
            });
            builder.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            builder.show();
        }
        else
        {
            restartWithNewNote();
        }
    }
    /**
     * Reads the counter (1 when absent), returns "Note" plus that number, and stores number+1 with
     * a synchronous commit. Example: the first call returns Note1 and stores 2, and the next
     * returns Note2. Nothing decrements the counter, so names keep rising after deletes.
     */
    private String nextNoteName()
    {
        SharedPreferences preferences = getSharedPreferences(prefsName,Context.MODE_PRIVATE);
        int noteNumber=preferences.getInt(noteCountKey,1);
        String nextNoteName = "Note"+noteNumber;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(noteCountKey,noteNumber+1);
        editor.commit();
        return nextNoteName;
    }
    /**
     * Resets the typed-word buffer after it has been committed, so the next letter starts a new
     * word at the cursor.
     */
    private void clearComposition()
    {
        composition = new StringBuilder();
        composeStart = 0;
        composing = false;
    }
    /**
     * taskAfterSave is one of "", "rename", "New" or "Open", and saveNote acts on the last two
     * after a successful save. The name and type dialog appears for a note with no file name yet
     * or for a rename; otherwise the note is saved at once under its current name and type.
     */
    protected void saveWithDialog(final String taskAfterSave)
    {
        try {
            // getCurrentFocus can return null; the NullPointerException that follows is swallowed
            // and the keyboard is left as it is.
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }catch(Exception e){}
        if(fileName.equals("")||taskAfterSave.equals("rename")) {
            // Autosave stays off while the dialog is open. The dismiss listener turns it back on,
            // whether the dialog closes through saving, cancel or back.
            autoSaveEnabled = false;
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = layoutInflater.inflate(R.layout.popup_file_name, null);
            builder.setView(view);


            final AlertDialog d = builder.create();

            final EditText fileNameInput = view.findViewById(R.id.etFileName);
            fileNameInput.setText(titleText.getText().toString());
            final Spinner fileTypeSpinner = view.findViewById(R.id.spnFileType);
            // Preselects the spinner entry whose value equals fileType, using the index shared by
            // fileTypeValues and the spinner's items.
            fileTypeSpinner.setSelection(fileTypeValues.indexOf(fileType));
            final TextView updateText = view.findViewById(R.id.textUpdate);
            TextView cancelText = view.findViewById(R.id.textCancel);
            updateText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Rejects a name that is blank after trimming, and spinner position 0, so the
                    // user must choose a type from position 1 on. The dialog stays open and a
                    // toast explains why.
                    if(fileNameInput.getText().toString().trim().equals("")||fileTypeSpinner.getSelectedItemPosition()<=0){
                        Toast.makeText(getApplicationContext(),"Provide file name and type",Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        // The name is stored as typed, without trimming; only the emptiness check
                        // above uses the trimmed text.
                        fileName = fileNameInput.getText().toString();
                        fileType=fileTypeValues.get(fileTypeSpinner.getSelectedItemPosition());
                        saveNote(taskAfterSave);
                        d.dismiss();
                    }
                }
            });
            cancelText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    d.dismiss();
                }
            });
            d.show();
            // The listener is attached after show(), but it still fires when the dialog is later
            // dismissed.
            d.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    autoSaveEnabled = true;
                    try {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }catch(Exception e){}
                }
            });
        }
        else
        {
            saveNote(taskAfterSave);
        }
    }

    /**
     * Called by the global layout listener on every layout pass, so the bottom panel can toggle
     * often. GONE, rather than INVISIBLE, also gives its space back to the editor.
     */
    @Override
    public void setBottomHidden(boolean isHidden) {
        bottomLayout.setVisibility(isHidden?View.GONE:View.VISIBLE);
    }

    /**
     * Makes an id only on the first save, so later saves of the same note pass the same id. The id
     * is a 15-digit timestamp from the two-digit year down to milliseconds. The language saved is
     * the label's current code. Success updates the title, clears hasChanges and runs the
     * follow-up task; failure keeps every field, including a newly made id.
     */
    protected void saveNote(String taskAfterSave)
    {
        if(fileId.equals("")) {
            fileId = new SimpleDateFormat("yyMMddHHmmssSSS").format(Calendar.getInstance().getTime());
        }
        boolean saved = noteDatabase.saveNote(fileId,fileName,fileType,noteText.getText().toString(),languageCodeLabel.getText().toString());
        if(saved) {
            Toast.makeText(getApplicationContext(), "Saved", Toast.LENGTH_SHORT).show();
            titleText.setText(fileName);
            hasChanges = false;
            if(taskAfterSave.equals("New")){restartWithNewNote();}
            if(taskAfterSave.equals("Open")){showOpenDialog();}
        }
        else
        {
            Toast.makeText(getApplicationContext(),"Error, please try again",Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Returns true only when RECORD_AUDIO is already granted. Every other path returns false, so
     * the calling click does nothing and the user taps again after granting. Below API 23 a
     * missing grant is not requested at run time here, so it just returns false.
     */
    protected boolean hasRecordPermission(){
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                return false;
            } else {
                // Example: on the first run both values are false, so the system request below is
                // made. After one denial the rationale flag turns true while the stored flag is
                // still false; they differ, so the dialog leading to app settings is shown
                // instead.
                boolean preStatus = getSharedPreferences(prefsName, Context.MODE_PRIVATE).getBoolean(permissionRationaleKey, false);
                boolean curStatus = shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO);
                if (preStatus != curStatus) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage("You need to grant recording permission. click OK to go the App's permissions, there click 'Permissions' and allow 'Recording'")
                            .setPositiveButton("OK",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            dialog.dismiss();
                                            Intent intent = new Intent();
                                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                            Uri uri = Uri.fromParts("package", getPackageName(), null);
                                            intent.setData(uri);
                                            startActivity(intent);
                                        }
                                    }
                            )
                            .setNegativeButton("Cancel", null);
                    builder.show();
                    return false;
                } else {
                    // The answer arrives in onRequestPermissionsResult with this request code.
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, permissionRequestCode);
                    return false;
                }
            }
        }
        return true;
    }
    /**
     * Rebuilds the intent from languageCodeLabel each time, so a language change takes effect on
     * the next start, and then replaces the recognizer through recreateRecognizer. It asks for a
     * single free-form result with partial results enabled, which onPartialResults uses to show
     * text while it is being spoken. The dictation-mode extra is passed by its raw key string.
     */
    protected void prepareRecognizer(){
        recognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, languageCodeLabel.getText().toString());
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, true);
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getPackageName());
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
        recognizerIntent.putExtra("android.speech.extra.DICTATION_MODE",true);
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS,true);
        recreateRecognizer();


    }
    /**
     * Sends the note as plain text through ACTION_SEND to one fixed package, with the title plus
     * ".txt" as subject. A missing target gives a toast, any other failure is ignored, and an
     * empty note is never sent.
     */
    protected void shareToDrive()
    {
        if (noteText.getText().toString().length() > 0 ) {
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setPackage("com.google.android.apps.docs");
            i.setType("text/plain");
            i.putExtra(Intent.EXTRA_SUBJECT, titleText.getText().toString()+".txt"); // Title here.
            i.putExtra(Intent.EXTRA_TEXT, noteText.getText().toString()); // insert message here
            try {
                startActivity(i);
            }
            catch(ActivityNotFoundException e){
                Toast.makeText(getApplicationContext(), "Google Drive have not been installed", Toast.LENGTH_SHORT).show();
            }
            catch(Exception e){
            }
        } else {
            Toast.makeText(getApplicationContext(), "Empty Note...", Toast.LENGTH_SHORT).show();
        }

    }
    /**
     * Starts a fresh note by rewriting the draft preferences and relaunching the activity, whose
     * onCreate reads them back. fileTypeKey is left unchanged, but onCreate clears fileType
     * whenever the stored id is empty. A pending cb_note_text extra becomes the new draft text and
     * is then removed, so a later restart does not reuse it.
     */
    protected void restartWithNewNote()
    {
        SharedPreferences preferences = getSharedPreferences(prefsName,Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(fileIdKey,"");
        editor.putString(fileNameKey,nextNoteName());
        editor.putString(fileTextKey,"");
        if(getIntent().getStringExtra("cb_note_text") != null)
        {
            editor.putString(fileTextKey,getIntent().getStringExtra("cb_note_text"));
            getIntent().removeExtra("cb_note_text");
        }
        editor.commit();
        // The same intent is relaunched below. Removing cb_new_note stops the new instance's
        // onCreate from calling confirmNewNote and restarting again in a loop.
        if(getIntent().getStringExtra("cb_new_note") != null)
        {
            getIntent().removeExtra("cb_new_note");
        }
        // finish() leads to onPause, whose autosave would otherwise write the old note back over
        // the draft just committed.
        autoSaveEnabled = false;
        finish();
        // Zero transitions on both the finish and the start make the relaunch show no animation.
        overridePendingTransition(0, 0);

        startActivity(getIntent());
        overridePendingTransition(0, 0);
    }
    /**
     * Rows are built from languageNames and languageCodes by the same index, so those arrays must
     * have the same length and order. Autosave is off until the dialog is dismissed.
     */
    protected void showLanguageDialog()
    {
        autoSaveEnabled = false;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.custom_alert_dialogue, null);
        builder.setView(view);
        final AlertDialog languageSelectionDialog = builder.create();
        final LinearLayout listContainerLinearLayout = view.findViewById(R.id.ll_list);

        // The layout was just inflated, so this only matters if the layout itself declares
        // children.
        if (listContainerLinearLayout.getChildCount() > 0) {
            listContainerLinearLayout.removeAllViews();
        }
        LayoutInflater inflater = LayoutInflater.from(this);
        for (int count = 0; count < languageNames.size(); count++) {
            View eachRow = inflater.inflate(R.layout.language_row, null);
            final LinearLayout languageRow = eachRow.findViewById(R.id.lloLanguage);
            TextView languageNameTextView = eachRow.findViewById(R.id.textLanguage);
            // The row's code view carries the selected code into the click handler, which reads it
            // back from the view instead of capturing the loop index.
            final TextView languageCodeTextView = eachRow.findViewById(R.id.textLanguageCode);
            languageNameTextView.setText(languageNames.get(count).toString());
            languageCodeTextView.setText(languageCodes.get(count).toString());
            languageRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Persists the chosen code and updates both labels; the visible one is
                    // upper-cased, so te-IN shows as TE-IN. It may show the tip for the new
                    // language and rebuilds the recognizer intent, so the next dictation uses the
                    // new code.
                    SharedPreferences preferences = getSharedPreferences(prefsName,Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString(languageKey,languageCodeTextView.getText().toString());
                    editor.commit();
                    languageLabel.setText(languageCodeTextView.getText().toString().toUpperCase());
                    languageCodeLabel.setText(languageCodeTextView.getText().toString());
                    showNewFeaturesTip();
                    prepareRecognizer();
                    languageSelectionDialog.dismiss();

                }
            });
            listContainerLinearLayout.addView(eachRow);
        }
        languageSelectionDialog.setTitle("Select Language:");
        languageSelectionDialog.show();
        languageSelectionDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                autoSaveEnabled = true;
            }
        });
    }
    /**
     * Lists all stored notes. Each row keeps its file_id in a view, and a click reloads that note
     * by id through getNote, not from the list cursor; that is why opendata can be closed at the
     * end of this method while the dialog is still open. With a null or empty cursor, autosave is
     * turned back on at once and a toast is shown.
     */
    protected void showOpenDialog()
    {
        autoSaveEnabled = false;
        Cursor opendata = noteDatabase.getAllNotes();
        if(opendata != null) {
            if (opendata.getCount() > 0) {
                opendata.moveToFirst();
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View view = layoutInflater.inflate(R.layout.custom_alert_dialogue, null);
                builder.setView(view);
                final AlertDialog openSelectionDialog = builder.create();
                final LinearLayout listContainerLinearLayout = view.findViewById(R.id.ll_list);

                if (listContainerLinearLayout.getChildCount() > 0) {
                    listContainerLinearLayout.removeAllViews();
                }
                LayoutInflater inflater = LayoutInflater.from(this);
                for (int count = 0; count < opendata.getCount(); count++) {
                    View eachRow = inflater.inflate(R.layout.document_row, null);
                    final LinearLayout documentRow = eachRow.findViewById(R.id.lloDocument);
                    TextView noteNameTextView = eachRow.findViewById(R.id.textNoteName);
                    TextView noteTypeTextView = eachRow.findViewById(R.id.textNoteType);
                    TextView noteHintTextView = eachRow.findViewById(R.id.textNoteHint);
                    final TextView noteIdTextView = eachRow.findViewById(R.id.textNoteId);
                    noteIdTextView.setText(opendata.getString(opendata.getColumnIndex("file_id")));
                    // Maps the stored type value to its display name through fileTypeValues and
                    // fileTypeNames at the same index, so every stored file_type must appear in
                    // fileTypeValues.
                    noteNameTextView.setText(fileTypeNames.get(fileTypeValues.indexOf(opendata.getString(opendata.getColumnIndex("file_type")))) + " - " + opendata.getString(opendata.getColumnIndex("file_name")));
                    noteTypeTextView.setText(opendata.getString(opendata.getColumnIndex("file_type")));
                    noteHintTextView.setText(opendata.getString(opendata.getColumnIndex("file_text")));
                    documentRow.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Loading replaces the id, name, type and text, then moves the cursor
                            // to the end. setText fires the watcher, so hasChanges becomes true
                            // for non-empty text. The language label is not changed. If reading a
                            // column throws, the fields set before it keep their new values.
                            Cursor loadNote = noteDatabase.getNote(noteIdTextView.getText().toString());
                            if(loadNote != null && loadNote.getCount()>0)
                            {
                                loadNote.moveToFirst();
                                try {
                                    fileId = noteIdTextView.getText().toString();
                                    fileName = loadNote.getString(loadNote.getColumnIndex("file_name"));
                                    titleText.setText(fileName);
                                    fileType = loadNote.getString(loadNote.getColumnIndex("file_type"));
                                    noteText.setText(loadNote.getString(loadNote.getColumnIndex("file_text")));
                                    int position = noteText.getText().length();
                                    noteText.setSelection(position,position);
                                }
                                catch (Exception e)
                                {
                                }
                            }
                            if (loadNote != null && !loadNote.isClosed()) {
                                loadNote.close();
                            }

                            openSelectionDialog.dismiss();

                        }
                    });

                    listContainerLinearLayout.addView(eachRow);
                    opendata.moveToNext();
                }
                openSelectionDialog.show();
                openSelectionDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        autoSaveEnabled = true;
                    }
                });
            }
            else
            {
                autoSaveEnabled = true;
                Toast.makeText(getApplicationContext(),"Saved notes not found",Toast.LENGTH_SHORT).show();
            }
        } else {
            autoSaveEnabled = true;
            Toast.makeText(getApplicationContext(),"Error, please try again",Toast.LENGTH_SHORT).show();
        }
        // Runs on every path, including after the dialog is shown, since the rows no longer need
        // this cursor.
        if (opendata != null && !opendata.isClosed()) {
            opendata.close();
        }
    }
    /**
     * With no selection it deletes the character before the cursor; with a selection it deletes
     * the selection. Example: cursor at 5 removes 4..5; selection 2..6 removes 2..6. At position 0
     * with no selection, or on empty text, nothing happens.
     */
    protected void deleteChar()
    {

        int selStart = noteText.getSelectionStart();
        int selEnd = noteText.getSelectionEnd();
        if(noteText.getText().length()>0 && ((selEnd - selStart )>0||selStart>0)){
            int i = Math.max(noteText.getSelectionStart(), 0);
            int j = Math.max(noteText.getSelectionEnd(), 0);
            if (i != j) {
                noteText.getText().replace(Math.min(i, j), Math.max(i, j),"", 0, 0);
            } else {
                noteText.getText().replace(Math.min(i-1, j), Math.max(i-1, j),"", 0, 0);
            }
        }
    }
    /**
     * Appends pendingChar and rewrites the whole pending word ending at the cursor. Example at
     * cursor 10 with an empty buffer: "a" gives composeStart 0, i=10, j=10, and inserts "a". Then
     * "b" gives composeStart 1 and buffer "ab"; i=11-1=10 and j=11, so "a" at 10..11 becomes "ab".
     * The buffer is cleared only when space or return set composing.
     */
    protected void commitComposition()
    {
        composition.append(pendingChar);
        int i = Math.max(noteText.getSelectionStart(), 0)-composeStart;
        int j = Math.max(noteText.getSelectionEnd(), 0);
        noteText.getText().replace(Math.min(i, j), Math.max(i, j),composition, 0, composition.length());
        if(composing) {clearComposition();}
    }
    /**
     * Sends the pending Latin word to the transliteration service and returns its first suggestion
     * for the current language. On HTTP 429 or any exception it returns the composition unchanged,
     * so typed characters are never lost. Runs synchronously on the calling thread, which is the
     * keyboard click handler, so connecting and each read give up after 3 seconds.
     */
    protected StringBuilder transliterateComposition(){
        StringBuilder cleanText = composition;
        StringBuilder transliteratedText = new StringBuilder();
        try {
            // "hi-IN" is lower-cased and split to "hi"; only this first part picks the
            // transliteration engine and the digit mapping below. A code without a hyphen is used
            // whole.
            String[] languages = languageCodeLabel.getText().toString().toLowerCase().split("-");
            String cleanTextEncoded = URLEncoder.encode(cleanText.toString().trim(), "UTF-8");
            // The base URL can be overridden by the notesin.inputtools.url system property. The
            // trimmed, URL-encoded word goes into the query, which asks for num=4 although only
            // the first suggestion is used.
            String url = System.getProperty("notesin.inputtools.url", "https://www.google.com/inputtools/request")+"?ime=transliteration_en_"+languages[0]+"&text="+cleanTextEncoded+"&num=4&cp=0&cs=0&ie=utf-8&oe=utf-8&nocache=";
            HttpClient httpclient = new DefaultHttpClient();
            // Connect and read timeouts of 3000 ms each bound how long a space or return key press
            // can block the click handler.
            HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), 3000);
            HttpConnectionParams.setSoTimeout(httpclient.getParams(), 3000);
            HttpGet getRequest = new HttpGet(url);
            HttpResponse response = httpclient.execute(getRequest);
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                InputStream inputStream = response.getEntity().getContent();
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream), 8);
                String line = null;
                while ((line = reader.readLine()) != null){
                    transliteratedText.append(line);
                }
                inputStream.close();
            } else {
                // A non-OK status is recorded as its digits, e.g. 500 becomes "500". Only 429
                // returns early; any other code fails JSON parsing below and lands in the catch,
                // which also returns the typed word.
                transliteratedText.append(response.getStatusLine().getStatusCode());
            }
            httpclient.getConnectionManager().shutdown();
            String jsonResponse = transliteratedText.toString();
            if(jsonResponse.equals("429")){return cleanText;}
            // Takes the first suggestion at path [1][0][1][0] of the response array; any other
            // shape throws into the catch.
            JSONArray suggestions = new JSONArray(jsonResponse).getJSONArray(1).getJSONArray(0).getJSONArray(1);
            cleanText = new StringBuilder(suggestions.getString(0).replace("&amp;", "&"));

            // replace native digits with ASCII digits
            switch (languages[0]) {
                // Only these languages are mapped; others keep the digits exactly as the service
                // returns them. hi and mr share one table.
                case "hi":
                    cleanText = new StringBuilder(cleanText.toString().replace("१", "1").replace("२", "2").replace("३", "3").replace("४", "4").replace("५", "5").replace("६", "6").replace("७", "7").replace("८", "8").replace("९", "9").replace("०", "0"));
                    break;
                case "te":
                    cleanText = new StringBuilder(cleanText.toString().replace("౧", "1").replace("౨", "2").replace("౩", "3").replace("త్రీ","3").replace("౪", "4").replace("౫", "5").replace("౬", "6").replace("౭", "7").replace("౮", "8").replace("౯", "9").replace("౦", "0"));
                    break;
                case "ta":
                    cleanText = new StringBuilder(cleanText.toString().replace("௧", "1").replace("௨", "2").replace("௩", "3").replace("௪", "4").replace("௫", "5").replace("௬", "6").replace("௭", "7").replace("௮", "8").replace("௯", "9").replace("௦", "0"));
                    break;
                case "bn":
                    cleanText = new StringBuilder(cleanText.toString().replace("১", "1").replace("২", "2").replace("৩", "3").replace("৪", "4").replace("৫", "5").replace("৬", "6").replace("৭", "7").replace("৮", "8").replace("৯", "9").replace("০", "0"));
                    break;
                case "gu":
                    cleanText = new StringBuilder(cleanText.toString().replace("૧", "1").replace("૨", "2").replace("૩", "3").replace("૪", "4").replace("૫", "5").replace("૬", "6").replace("૭", "7").replace("૮", "8").replace("૯", "9").replace("૦", "0"));
                    break;
                case "kn":
                    cleanText = new StringBuilder(cleanText.toString().replace("೧", "1").replace("೨", "2").replace("೩", "3").replace("೪", "4").replace("೫", "5").replace("೬", "6").replace("೭", "7").replace("೮", "8").replace("೯", "9").replace("೦", "0"));
                    break;
                case "ml":
                    cleanText = new StringBuilder(cleanText.toString().replace("൧", "1").replace("൨", "2").replace("൩", "3").replace("൪", "4").replace("൫", "5").replace("൬", "6").replace("൭", "7").replace("൮", "8").replace("൯", "9").replace("൦", "0"));
                    break;
                case "mr":
                    cleanText = new StringBuilder(cleanText.toString().replace("१", "1").replace("२", "2").replace("३", "3").replace("४", "4").replace("५", "5").replace("६", "6").replace("७", "7").replace("८", "8").replace("९", "9").replace("०", "0"));
                    break;
            }
            // Clears the field only after parsing succeeds. The caller assigns the return value
            // back to composition anyway, and commitComposition then appends the pending character
            // to it.
            composition = new StringBuilder();
        }
        catch (Exception e)
        {
            // composition still holds the typed word here, because it is replaced only after a
            // successful parse, so the Latin text is committed unchanged.
            cleanText = composition;
        }
        return cleanText;
    }
    /**
     * While the custom keyboard is open, back closes it, resets it to the letter layout and shows
     * the bottom panel again; otherwise the activity finishes.
     */
    @Override
    public void onBackPressed() {
        if(keyboardLayout.getVisibility() == View.VISIBLE)
        {
            numericLayout.setVisibility(View.GONE);
            alphabetLayout.setVisibility(View.VISIBLE);
            keyboardLayout.setVisibility(View.GONE);
            bottomLayout.setVisibility(View.VISIBLE);
        } else {
            finish();
        }
    }
    /**
     * The character from the last key press; commitComposition appends it. Space sets " " and the
     * return key sets "".
     */
    String pendingChar="";
    // click handler of the custom keyboard keys
    public void onClick(View view) {
        // Records the word length before this key, so commitComposition steps back that many
        // characters from the cursor to find where the pending word starts.
        composeStart = composition.length();
        switch (view.getId()){
            case R.id.kbA:pendingChar="a";break;
            case R.id.kbB:pendingChar="b";break;
            case R.id.kbC:pendingChar="c";break;
            case R.id.kbD:pendingChar="d";break;
            case R.id.kbE:pendingChar="e";break;
            case R.id.kbF:pendingChar="f";break;
            case R.id.kbG:pendingChar="g";break;
            case R.id.kbH:pendingChar="h";break;
            case R.id.kbI:pendingChar="i";break;
            case R.id.kbJ:pendingChar="j";break;
            case R.id.kbK:pendingChar="k";break;
            case R.id.kbL:pendingChar="l";break;
            case R.id.kbM:pendingChar="m";break;
            case R.id.kbN:pendingChar="n";break;
            case R.id.kbO:pendingChar="o";break;
            case R.id.kbP:pendingChar="p";break;
            case R.id.kbQ:pendingChar="q";break;
            case R.id.kbR:pendingChar="r";break;
            case R.id.kbS:pendingChar="s";break;
            case R.id.kbT:pendingChar="t";break;
            case R.id.kbU:pendingChar="u";break;
            case R.id.kbV:pendingChar="v";break;
            case R.id.kbW:pendingChar="w";break;
            case R.id.kbX:pendingChar="x";break;
            case R.id.kbY:pendingChar="y";break;
            case R.id.kbZ:pendingChar="z";break;
            case R.id.kbClosedBracket:pendingChar=")";break;
            case R.id.kbOpenBracket:pendingChar="(";break;
            case R.id.kbAsh:pendingChar="#";break;
            case R.id.kbStar:pendingChar="*";break;
            case R.id.kbDollar:pendingChar="$";break;
            case R.id.kbComma:pendingChar=",";break;
            case R.id.kbUnderscore:pendingChar="_";break;
            case R.id.kbExclamatory:pendingChar="!";break;
            case R.id.kbDot:pendingChar=".";break;
            case R.id.kbPercent:pendingChar="%";break;
            case R.id.kbPlus:pendingChar="+";break;
            case R.id.kbQuestion:pendingChar="?";break;
            case R.id.kbAnd:pendingChar="&";break;
            case R.id.kbSingleQuote:pendingChar="'";break;
            case R.id.kbSlash:pendingChar="/";break;
            case R.id.kbAt:pendingChar="@";break;
            case R.id.kbColon:pendingChar=":";break;
            case R.id.kbSemiColon:pendingChar=";";break;
            case R.id.kbHyphen:pendingChar="-";break;
            case R.id.kbZero:pendingChar="0";break;
            case R.id.kbOne:pendingChar="1";break;
            case R.id.kbTwo:pendingChar="2";break;
            case R.id.kbThree:pendingChar="3";break;
            case R.id.kbFour:pendingChar="4";break;
            case R.id.kbFive:pendingChar="5";break;
            case R.id.kbSix:pendingChar="6";break;
            case R.id.kbSeven:pendingChar="7";break;
            case R.id.kbEight:pendingChar="8";break;
            case R.id.kbNine:pendingChar="9";break;
            // Transliterates the pending word and commits it with a trailing space; composing
            // makes commitComposition empty the buffer afterwards. Example: "ab" typed ending at
            // cursor 12 gives composeStart 2; the buffer becomes suggestion S plus " ", and range
            // 10..12 is replaced by it. A space with an empty buffer just inserts " ".
            case R.id.kbSpace:
                pendingChar = " ";
                composing = true;
                if(composition.length()>0){composition=transliterateComposition();}
                commitComposition();
                return;
            default: commitComposition();
                return;
        }
        commitComposition();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ThemeHelper.applyTheme(this);

        setContentView(R.layout.activity_main);
        // Ads service
        MobileAds.initialize(this, getString(R.string.admob_app_id));
        adView = findViewById(R.id.adView);
        // Every listener method is empty, so ad events have no effect on the editor.
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        adView.setAdListener(new AdListener() {
            @Override
            public final void onAdClosed() {}
            @Override
            public final void onAdLeftApplication() {}
            @Override
            public final void onAdFailedToLoad(int errCode) {}
            @Override
            public final void onAdOpened() {}
            @Override
            public final void onAdLoaded() {}
        });
        titleText = findViewById(R.id.toolbar_title);
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        titleText.setText("Note");

        setSupportActionBar(toolbar);

        // Keeps the screen from timing out while this window is visible, including during long
        // dictation.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The check does not stop onCreate; setup continues while the dialog is shown.
        if(isPackageInstalled(googleAppPackage) == false)
        {
            // No Google App: offer to fetch it from the Google Play Store
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("This Applicaton uses voice input from Google, so the device(phone or tablet) must have Google App installed and update.")
                    .setPositiveButton("Install Now",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    Uri uri = Uri.parse("market://search?q=pname:"+
                                            googleAppPackage);
                                    intent.setData(uri);
                                    startActivity(intent);
                                }
                            })
                    .setNegativeButton("Exit App", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
            .show();
        }
        // Called here for its side effect of prompting at launch; the result is ignored.
        hasRecordPermission();
        loadingProgress = findViewById(R.id.progressLoading);
        recordStopButton = findViewById(R.id.fabRecordStop);
        recordStartButton = findViewById(R.id.fabRecordStart);
        // Hides the custom keyboard first, then starts a session only when permission is already
        // granted. A null recognizer, as left by onStop or a failed stop, is created here.
        // restoreAudio mutes the music stream once startListening returns. The progress bar stays
        // until onReadyForSpeech shows the stop button.
        recordStartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(keyboardLayout.getVisibility() == View.VISIBLE)
                {
                    numericLayout.setVisibility(View.GONE);
                    alphabetLayout.setVisibility(View.VISIBLE);
                    keyboardLayout.setVisibility(View.GONE);
                    bottomLayout.setVisibility(View.VISIBLE);
                }
                if(hasRecordPermission()) {
                    listening = true;
                    if (speechRecognizer == null) {
                        speechRecognizer = SpeechRecognizer.createSpeechRecognizer(MainActivity.this);
                        speechRecognizer.setRecognitionListener(MainActivity.this);
                    }
                    try {
                        speechRecognizer.startListening(recognizerIntent);
                        restoreAudio();
                    } catch (Exception e) {
                        Toast.makeText(getApplicationContext(), "Unable to start", Toast.LENGTH_LONG).show();
                    }
                    recordStartButton.setVisibility(View.GONE);
                    loadingProgress.setVisibility(View.VISIBLE);
                }
            }
        });
        // A tap on the title stops dictation and forces the name dialog, even for a note that is
        // already saved.
        titleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                stopListening();
                saveWithDialog("rename");
            }
        });
        recordStopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stopListening();
            }
        });
        noteText = findViewById(R.id.textNoteText);
        // Keeps the system keyboard from opening when the editor gets focus, so input comes from
        // dictation or the custom keyboard unless the phone keyboard is picked. Below API 21,
        // making the text selectable is used instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            noteText.setShowSoftInputOnFocus(false);
        } else {
            noteText.setTextIsSelectable(true);
        }

        final View activityRootView = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        Rect r = new Rect();
                        // r will be populated with the coordinates of the area that is still visible.
                        activityRootView.getWindowVisibleDisplayFrame(r);
                        // Example: root height 1920 with a visible frame of 1100 gives 820, which
                        // is over 100, so the panel hides; equal heights give 0 and show it.
                        int heightDiff = activityRootView.getRootView().getHeight() - r.height();
                        setBottomHidden(heightDiff > 100);
                    }
                });
        // Restores the autosaved draft. The title uses the stored name (default "Note"), but
        // fileName and fileType are cleared when no id is stored, so an unsaved draft titled, say,
        // Note3 still prompts for a name on its first save. The text is set before the TextWatcher
        // is attached, so restoring it does not count as a change.
        SharedPreferences preferences = getSharedPreferences(prefsName,Context.MODE_PRIVATE);
        fileId = preferences.getString(fileIdKey,"");
        fileName = preferences.getString(fileNameKey,"");
        fileType = preferences.getString(fileTypeKey,"");
        noteText.setText(preferences.getString(fileTextKey,""));
        int position = noteText.getText().length();
        noteText.setSelection(position,position);
        titleText.setText(preferences.getString(fileNameKey,"Note"));
        if(fileId.equals("")){
            fileName = "";
            fileType = "";
        }
        resultStart = resultEnd = 0;
        noteDatabase = new NoteDatabaseHelper(this);
        // When the stored version is below 101 (0 on a fresh install), sets file_lang to te-IN on
        // every row of file_master. The version is then stored as 105 unconditionally, even if the
        // update threw, so the update runs on at most one launch while preferences are kept.
        try {
            int preVersion = preferences.getInt(dbVersionKey, 0);
            if (preVersion < 101) {
                SQLiteDatabase db = noteDatabase.getWritableDatabase();
                ContentValues values = new ContentValues();
                values.put("file_lang", "te-IN");
                db.update("file_master", values, null, null);
                if (db.isOpen()) {
                    db.close();
                }
            }
        }catch(Exception e){}
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(dbVersionKey,105);
        editor.commit();

        keyboardIcon = findViewById(R.id.ivKeyboard);
        // Stops dictation first. For any language other than en-IN it offers the custom
        // transliteration keyboard (item 0) or the phone keyboard (item 1); en-IN goes straight to
        // the phone keyboard. The label's code must appear in languageCodes for the menu title
        // lookup.
        keyboardIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String languageCode = languageCodeLabel.getText().toString();
                if(!languageCode.equals("en-IN")) {

                    stopListening();
                    PopupMenu popupMenu = new PopupMenu(MainActivity.this, keyboardIcon);

                    popupMenu.getMenu().add(Menu.NONE, 0, 0, "English to " + languageTexts.get(languageCodes.indexOf(languageCode)) + " Keyboard");
                    popupMenu.getMenu().add(1, 1, 1, "Phone Keyboard");
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            switch (menuItem.getItemId()) {
                                case 0:
                                    bottomLayout.setVisibility(View.GONE);
                                    keyboardLayout.setVisibility(View.VISIBLE);
                                    alphabetLayout.setVisibility(View.VISIBLE);
                                    numericLayout.setVisibility(View.GONE);
                                    return true;
                                case 1:
                                    showSoftKeyboard(noteText);
                                    return true;
                                default:
                                    return false;
                            }
                        }
                    });
                    popupMenu.show();
                } else {
                    showSoftKeyboard(noteText);
                }
            }
        });
        // These are parallel arrays: one index links languageNames, languageTexts and
        // languageCodes, and another links fileTypeNames with fileTypeValues. Each group must
        // match in length and order.
        languageNames = Arrays.asList(getResources().getStringArray(R.array.select_language));
        languageTexts = Arrays.asList(getResources().getStringArray(R.array.select_language_text));
        languageCodes = Arrays.asList(getResources().getStringArray(R.array.select_language_value));
        fileTypeNames = Arrays.asList(getResources().getStringArray(R.array.file_type));
        fileTypeValues = Arrays.asList(getResources().getStringArray(R.array.file_type_value));
        // Selected Buttons Actions
        copyButton = findViewById(R.id.fabCopy);
        // Copies the whole note as plain text to the primary clip, after stopping dictation so no
        // further results change the text.
        copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stopListening();
                if (noteText.getText().length() > 0 ){
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("text", noteText.getText().toString());
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(getApplicationContext(),"Note Copied",Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getApplicationContext(),"Empty Note",Toast.LENGTH_SHORT).show();
                }
            }
        });
        shareButton = findViewById(R.id.fabShare);
        // Unlike copy and save, sharing does not stop dictation, so results can keep arriving
        // while the chooser is open.
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (noteText.getText().toString().length() > 0 ) {
                    Intent i = new Intent(Intent.ACTION_SEND);
                    i.setType("text/plain");
                    i.putExtra(Intent.EXTRA_SUBJECT, titleText.getText().toString()+".txt"); // Title here.
                    i.putExtra(Intent.EXTRA_TEXT, noteText.getText().toString()); // insert message here
                    startActivity(Intent.createChooser(i, "Share with"));
                } else {
                    Toast.makeText(getApplicationContext(),"Empty Note...",Toast.LENGTH_SHORT).show();
                }
            }
        });
        saveButton = findViewById(R.id.fabSave);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stopListening();
                saveWithDialog("");
            }
        });
        driveButton = findViewById(R.id.fabGoogleDrive);
        driveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareToDrive();
            }
        });
        bottomLayout = findViewById(R.id.lloBottom);
        keyboardIcon = findViewById(R.id.ivKeyboard);
        spaceBarIcon = findViewById(R.id.ivSpaceBar);
        backSpaceIcon = findViewById(R.id.ivBackSpace);
        keyboardReturnIcon = findViewById(R.id.ivKeyboardReturn);

        keyOne = findViewById(R.id.tvOne);
        keyTwo = findViewById(R.id.tvTwo);
        keyThree = findViewById(R.id.tvThree);
        keyFour = findViewById(R.id.tvFour);
        keyFive = findViewById(R.id.tvFive);
        keySix = findViewById(R.id.tvSix);
        keySeven = findViewById(R.id.tvSeven);
        keyEight = findViewById(R.id.tvEight);
        keyNine = findViewById(R.id.tvNine);
        keyZero = findViewById(R.id.tvZero);
        keyComma = findViewById(R.id.tvComma);
        keyFullStop = findViewById(R.id.tvFullStop);
        keyAsterisk = findViewById(R.id.tvAsterisk);
        keyQuestionMark = findViewById(R.id.tvQuestionMark);
        languageLabel = findViewById(R.id.tvLanguage);
        languageCodeLabel = findViewById(R.id.hfLanguage);
        saveDocumentIcon = findViewById(R.id.ivSaveDocument);
          // These panel keys replace the selection with one character, or insert it at the cursor
          // when nothing is selected; Math.max turns a -1 selection into 0. They bypass the
          // composition buffer, so a pending typed word is not transliterated by them.
          spaceBarIcon.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View view) {
                  int i = Math.max(noteText.getSelectionStart(), 0);
                  int j = Math.max(noteText.getSelectionEnd(), 0);
                  noteText.getText().replace(Math.min(i, j), Math.max(i, j),
                          " ", 0, 1);
              }
          });
        // Deletes through deleteChar without shortening the composition buffer, unlike the custom
        // keyboard's delete key.
        backSpaceIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                deleteChar();
            }
        });
        keyboardReturnIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int i = Math.max(noteText.getSelectionStart(), 0);
                int j = Math.max(noteText.getSelectionEnd(), 0);
                noteText.getText().replace(Math.min(i, j), Math.max(i, j),
                        "\n", 0, 1);
            }
        });


        // The digit and punctuation keys below all repeat the same replace-the-selection pattern
        // with their own character.
        keyOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int i = Math.max(noteText.getSelectionStart(), 0);
                int j = Math.max(noteText.getSelectionEnd(), 0);
                noteText.getText().replace(Math.min(i, j), Math.max(i, j),
                        "1", 0, 1);
            }
        });
        keyTwo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int i = Math.max(noteText.getSelectionStart(), 0);
                int j = Math.max(noteText.getSelectionEnd(), 0);
                noteText.getText().replace(Math.min(i, j), Math.max(i, j),
                        "2", 0, 1);
            }
        });
        keyThree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int i = Math.max(noteText.getSelectionStart(), 0);
                int j = Math.max(noteText.getSelectionEnd(), 0);
                noteText.getText().replace(Math.min(i, j), Math.max(i, j),
                        "3", 0, 1);
            }
        });
        keyFour.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int i = Math.max(noteText.getSelectionStart(), 0);
                int j = Math.max(noteText.getSelectionEnd(), 0);
                noteText.getText().replace(Math.min(i, j), Math.max(i, j),
                        "4", 0, 1);
            }
        });
        keyFive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int i = Math.max(noteText.getSelectionStart(), 0);
                int j = Math.max(noteText.getSelectionEnd(), 0);
                noteText.getText().replace(Math.min(i, j), Math.max(i, j),
                        "5", 0, 1);
            }
        });
        keySix.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int i = Math.max(noteText.getSelectionStart(), 0);
                int j = Math.max(noteText.getSelectionEnd(), 0);
                noteText.getText().replace(Math.min(i, j), Math.max(i, j),
                        "6", 0, 1);
            }
        });
        keySeven.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int i = Math.max(noteText.getSelectionStart(), 0);
                int j = Math.max(noteText.getSelectionEnd(), 0);
                noteText.getText().replace(Math.min(i, j), Math.max(i, j),
                        "7", 0, 1);
            }
        });
        keyEight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int i = Math.max(noteText.getSelectionStart(), 0);
                int j = Math.max(noteText.getSelectionEnd(), 0);
                noteText.getText().replace(Math.min(i, j), Math.max(i, j),
                        "8", 0, 1);
            }
        });
        keyNine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int i = Math.max(noteText.getSelectionStart(), 0);
                int j = Math.max(noteText.getSelectionEnd(), 0);
                noteText.getText().replace(Math.min(i, j), Math.max(i, j),
                        "9", 0, 1);
            }
        });
        keyZero.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int i = Math.max(noteText.getSelectionStart(), 0);
                int j = Math.max(noteText.getSelectionEnd(), 0);
                noteText.getText().replace(Math.min(i, j), Math.max(i, j),
                        "0", 0, 1);
            }
        });
        keyComma.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int i = Math.max(noteText.getSelectionStart(), 0);
                int j = Math.max(noteText.getSelectionEnd(), 0);
                noteText.getText().replace(Math.min(i, j), Math.max(i, j),
                        ",", 0, 1);
            }
        });
        keyFullStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int i = Math.max(noteText.getSelectionStart(), 0);
                int j = Math.max(noteText.getSelectionEnd(), 0);
                noteText.getText().replace(Math.min(i, j), Math.max(i, j),
                        ".", 0, 1);
            }
        });
        keyAsterisk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int i = Math.max(noteText.getSelectionStart(), 0);
                int j = Math.max(noteText.getSelectionEnd(), 0);
                noteText.getText().replace(Math.min(i, j), Math.max(i, j),
                        "*", 0, 1);
            }
        });
        keyQuestionMark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int i = Math.max(noteText.getSelectionStart(), 0);
                int j = Math.max(noteText.getSelectionEnd(), 0);
                noteText.getText().replace(Math.min(i, j), Math.max(i, j),
                        "?", 0, 1);
            }
        });
        // Stops dictation before opening the picker, because choosing a language rebuilds the
        // recognizer.
        languageLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stopListening();
                showLanguageDialog();
            }
        });
        saveDocumentIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stopListening();
                saveWithDialog("");
            }
        });

        numericToggle = findViewById(R.id.kbNumaric);
        deleteKeyIcon= findViewById(R.id.kbDelete);
        returnKeyIcon = findViewById(R.id.kbKeyboardReturn);
        keyboardLayout = findViewById(R.id.lloKeyBoard);
        numericLayout = findViewById(R.id.lloKBNumaric);
        alphabetLayout = findViewById(R.id.lloKBAlphabet);

        // Swaps the letter and number layouts; the toggle's label names the layout the next tap
        // switches to.
        numericToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(alphabetLayout.getVisibility() == View.VISIBLE)
                {
                    numericToggle.setText("ABC");
                    numericLayout.setVisibility(View.VISIBLE);
                    alphabetLayout.setVisibility(View.GONE);
                }
                else
                {
                    numericToggle.setText("123");
                    numericLayout.setVisibility(View.GONE);
                    alphabetLayout.setVisibility(View.VISIBLE);
                }
            }
        });
        // Drops the last typed letter from the buffer and then deletes one character from the
        // editor, keeping the two in step. Example: buffer "abc" becomes "ab" and the "c" before
        // the cursor is removed. With an empty buffer it only deletes from the editor.
        deleteKeyIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(composition.length()>0)
                {
                    StringBuilder previousComposition = composition;
                    composition = new StringBuilder();
                    composition.append(previousComposition.substring(0,previousComposition.length()-1));
                }
                deleteChar();
            }
        });
        // Commits the pending word with no trailing character (pendingChar is ""), then inserts a
        // newline at the cursor. Example: typed "ab" becomes suggestion S followed by "\n".
        returnKeyIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                composeStart = composition.length();
                pendingChar = "";
                composing = true;
                if(composition.length()>0){composition=transliterateComposition();}
                commitComposition();
                int i = Math.max(noteText.getSelectionStart(), 0);
                int j = Math.max(noteText.getSelectionEnd(), 0);
                noteText.getText().replace(Math.min(i, j), Math.max(i, j),
                        "\n", 0, 1);
            }
        });
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            // transliterateComposition runs its HTTP request inside click handlers on the main
            // thread; this policy lets that network access proceed where the platform's default
            // policy would reject it.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        // Shows the built-in default first, then replaces it with the stored language when there
        // is one. languageCodeLabel is what prepareRecognizer and the keyboard read later.
        languageLabel.setText(languageCode.toUpperCase());
        languageCodeLabel.setText(languageCode);
        preferences = getSharedPreferences(prefsName,Context.MODE_PRIVATE);
        languageCode = preferences.getString(languageKey,"");
        if(!languageCode.equals(""))
        {
            languageLabel.setText(languageCode.toUpperCase());
            languageCodeLabel.setText(languageCode);
        }
        noteText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Only marks a change when the resulting text is non-empty; clearing the editor
                // neither sets nor clears the flag.
                if(charSequence.length()>0)
                {
                    hasChanges = true;
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        // Starts as changed whenever there is draft text or a stored id, so New and Open prompt to
        // save a restored note.
        if(noteText.getText().length() > 0 || !fileId.equals("")) {
            hasChanges = true;
        } else {
            hasChanges = false;
        }
        // The cb_new_note extra asks for a new note at launch; confirmNewNote may relaunch, and
        // restartWithNewNote removes the extra first.
        if(getIntent().getStringExtra("cb_new_note") != null)
        {
            confirmNewNote();
        }
        showNewFeaturesTip();
    }
    /**
     * The flag is set just before the check, so whether the keyboard opens depends only on
     * requestFocus succeeding.
     */
    public void showSoftKeyboard(View view) {
        keyboardRequested = true;
        if (view.requestFocus() && keyboardRequested) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only when launched with the chat_buddy_service extra: FloatingService starts when
        // overlays are allowed (below API 23, or permission held), otherwise FloatingActivity
        // opens.
        if(getIntent().getStringExtra("chat_buddy_service") != null) {

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(this)) {
                startService(new Intent(getApplicationContext(), FloatingService.class));
            } else {
                startActivity(new Intent(this, FloatingActivity.class));
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // On a grant, records the stored permission flag as true, then opens the language
            // picker if no language is stored, or else applies the stored one to the labels. A
            // denial or an empty result does nothing.
            case permissionRequestCode: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission granted
                    SharedPreferences preferences = getSharedPreferences(prefsName,Context.MODE_PRIVATE);
                    SharedPreferences.Editor ed = preferences.edit();
                    ed.putBoolean(permissionRationaleKey,true).commit();
                    languageCode = preferences.getString(languageKey,"");
                    if(languageCode.equals(""))
                    {
                        showLanguageDialog();
                    }
                    else
                    {
                        languageLabel.setText(languageCode.toUpperCase());
                        languageCodeLabel.setText(languageCode);
                    }
                }
            }
        }
    }
    @Override
    public void onBeginningOfSpeech() {

    }

    @Override
    public void onBufferReceived(byte[] buffer) {

    }

    @Override
    public void onEndOfSpeech() {

    }

    @Override
    public void onEvent(int eventType, Bundle params) {

    }

    @Override
    public void onPartialResults(Bundle partialResults) {
        // Replaces the open span with the newest hypothesis, so each growing partial overwrites
        // the one before. Example with "Hi" and cursor at 2: the span opens at 2..2; "how" becomes
        // " how" and resultEnd is 6; "how are" then replaces 2..6 and resultEnd is 10. If the text
        // became shorter than resultEnd, dictation stops.
        if (listening) {
            ArrayList<String> matches = partialResults
                    .getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            if (matches != null) {
                String oldContent = noteText.getText().toString();
                if(resultEnd > oldContent.length()) {
                    resultStart = resultEnd = 0;
                    // resultEnd is out of bounds
                    stopListening();
                    return;
                }
                if(resultStart == resultEnd) {
                    resultStart = noteText.getSelectionStart();
                    resultEnd = noteText.getSelectionEnd();
                }

                String resultText = matches.get(0);
                if(resultText!=null&&resultText.length()>0) {
                    // A space is added only when text exists and the span does not start at
                    // position 0.
                    if(oldContent.length()>0&&resultStart>0) {
                        resultText = " " + resultText;
                    }
                    noteText.getText().replace(resultStart, resultEnd,
                            resultText, 0, resultText.length());
                    resultEnd = resultStart + resultText.length();
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops dictation whenever the activity leaves the foreground, and stopListening also
        // unmutes the stream.
        stopListening();

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            if(listening && !isInMultiWindowMode())
            {
                setStreamMuted(true);
            }
        }
        else
        {
            if(listening)
            {
                setStreamMuted(true);
            }
        }
        // Writes the title as the stored name, so an unsaved draft keeps its generated NoteN name
        // across launches.
        if(autoSaveEnabled) {
            SharedPreferences preferences = getSharedPreferences(prefsName, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(fileIdKey, fileId);
            editor.putString(fileNameKey, titleText.getText().toString());
            editor.putString(fileTypeKey, fileType);
            editor.putString(fileTextKey, noteText.getText().toString());
            editor.commit();
        }
    }

    /**
     * Swaps the progress bar for the stop button once the recognizer is actually listening.
     */
    @Override
    public void onReadyForSpeech(Bundle params) {
        loadingProgress.setVisibility(View.GONE);
        recordStopButton.setVisibility(View.VISIBLE);
    }

    /**
     * Commits the final text into the span, moves the cursor after it, closes the span and starts
     * the next session, so dictation continues until stopped. It also resets the error count. A
     * null or empty result only resets the span, and no new session is started.
     */
    @Override
    public void onResults(Bundle results) {
        if (listening) {
            errorCount = 0;
            ArrayList<String> matches = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            if(matches==null) {
                resetPartialResult();
                return;
            }

            String oldContent = noteText.getText().toString();
            if(resultEnd > oldContent.length()) {
                resultStart = resultEnd = 0;
                // resultEnd is out of bounds
                stopListening();
                return;
            }
            if(resultStart == resultEnd) {
                resultStart = noteText.getSelectionStart();
                resultEnd = noteText.getSelectionEnd();
            }

            String resultText = matches.get(0);

            if(resultText!=null&&resultText.length()>0) {
                if(oldContent.length()>0&&resultStart>0) {
                    resultText = " " + resultText;
                }
                noteText.getText().replace(resultStart, resultEnd,
                        resultText,0,resultText.length());
                noteText.setSelection(resultStart+resultText.length());
                resultStart = resultEnd = 0;
                speechRecognizer.startListening(recognizerIntent);
            } else {
                resetPartialResult();
            }

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the intent and recognizer on every resume, since onStop destroys and nulls the
        // recognizer.
        prepareRecognizer();
    }
    @Override
    public void onRmsChanged(float rmsdB) {

    }
    /**
     * Shown while app_open_count is below 3 and the language is not en-IN. The count rises only
     * when OK is pressed, e.g. 2 becomes 3 and the tip stops. The code must be in languageCodes
     * for the text lookups.
     */
    protected void showNewFeaturesTip()
    {
        SharedPreferences preferences = getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        final int openCount = preferences.getInt("app_open_count", 0);
        String languageCode = languageCodeLabel.getText().toString();
        if(openCount<3 && !languageCode.equals("en-IN")){

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("New Features in App");
                builder.setMessage("English to "+languageTexts.get(languageCodes.indexOf(languageCode))+" Keyboard\n\nTap on KeyBoard Icon to use English to "+languageTexts.get(languageCodes.indexOf(languageCode))+" Keyboard.\n\nStart typing "+languageTexts.get(languageCodes.indexOf(languageCode))+" words in english and tap on Space, it will be converted into "+languageTexts.get(languageCodes.indexOf(languageCode))+" words.");
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        SharedPreferences.Editor editor=preferences.edit();
                        editor.putInt("app_open_count",(openCount+1));
                        editor.commit();
                    }
                }).create().show();
        }
    }
    @Override
    public void onStop() {
        super.onStop();
        try
        {
            // Tears down the recognizer fully and nulls the field; any exception also ends with
            // the field nulled, and onResume or the start button creates a new one.
            if(speechRecognizer!=null) {
                speechRecognizer.stopListening();
                speechRecognizer.cancel();
                resetPartialResult();
                speechRecognizer.destroy();
                speechRecognizer = null;
            }
        }
        catch (Exception e)
        {
            speechRecognizer=null;
        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)

        {
            if(listening && isInMultiWindowMode())
            {
                setStreamMuted(true);
            }
        }
    }
    @Override
    public void onError(int error) {
        // Recreates the recognizer for up to 20 errors since the last final result. The 21st
        // resets the count and stops dictation, e.g. a recognizer failing repeatedly is retried 20
        // times before the buttons return to idle.
        if(++errorCount <= 20) {
            recreateRecognizer();
        } else {
            errorCount = 0;
            stopListening();
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Menu List Item Actions
        stopListening();
        // Dictation is stopped above for every item, including items that only show dialogs.
        switch(item.getItemId()) {
            case R.id.menuNewDocument:
                confirmNewNote();
                break;
            case R.id.menuSaveDocument:
                saveWithDialog("");
                break;
            case R.id.menuChangeLanguage:
                showLanguageDialog();
                break;
            case R.id.menuClearDocument:
                // Clearing empties the editor but leaves hasChanges as it was and does not touch
                // the database.
                noteText.setText("");
                break;
            case R.id.menuOpenDocument:
                if(hasChanges){
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage("Save changes to "+titleText.getText().toString());
                    builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            saveWithDialog("Open");

                        }
                    });
                    builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showOpenDialog();
                        }
                    });
                    builder.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    builder.show();

                } else {
                    showOpenDialog();
                }
                break;
            case R.id.menuDeleteDocument:
                // On "Yes" the editor is cleared first, then the note is deleted by fileId; only a
                // successful delete resets the id and relaunches with a new note.
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("Are you sure, You want to delete Note.");
                builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        noteText.setText("");
                        boolean deleted = noteDatabase.deleteNote(fileId);
                        if(deleted){
                            fileId = "";
                            restartWithNewNote();
                        }
                    }
                });
                builder.show();
                break;
            case R.id.menuShareWhatsapp:
                // Same fixed-package send pattern as shareToDrive, without the ".txt" suffix on
                // the subject.
                if (noteText.getText().toString().length() > 0 ) {
                    Intent i = new Intent(Intent.ACTION_SEND);
                    i.setPackage("com.whatsapp");
                    i.setType("text/plain");
                    i.putExtra(Intent.EXTRA_SUBJECT, titleText.getText().toString()); // Title here.
                    i.putExtra(Intent.EXTRA_TEXT, noteText.getText().toString()); // insert message here
                    try {
                        startActivity(i);
                    }
                    catch(ActivityNotFoundException e){
                        Toast.makeText(getApplicationContext(), "Whatsapp have not been installed", Toast.LENGTH_SHORT).show();
                    }
                    catch(Exception e){
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "Empty Note...", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.menuGoogleDrive:
                shareToDrive();
                break;
            case R.id.menuHowToUse:
                AlertDialog.Builder helpDialogBuilder=new AlertDialog.Builder(this);
                LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View popupView = layoutInflater.inflate(R.layout.usage_terms, null);
                helpDialogBuilder.setView(popupView);

                TextView privacytext= popupView.findViewById(R.id.textPrivacyPolicy);
                privacytext.setMovementMethod(LinkMovementMethod.getInstance());
                TextView downloadTextView= popupView.findViewById(R.id.textDownloadLanguages);
                downloadTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String packageName ="com.google.android.googlequicksearchbox";
                        // Opens a named activity in the voice search package with fixed
                        // language-pack extras; if it cannot start, the stack trace is printed and
                        // nothing else happens.
                        Intent recog = new Intent().setClassName(packageName, "com.google.android.voicesearch.greco3.languagepack.InstallActivity");
                        recog.putExtra("REQUIRED_PACK", "HINDI");
                        recog.putExtra("FULL_LANGUAGE_NAME", "Hindi");
                        recog.putExtra("DOCID", "1068");
                        recog.putExtra("countriesSupported", "IN");
                        recog.putExtra("com.google.android.voicesearch.GRECO_LANGUAGE_PACK_ASSOCIATED_TTS_PACK", "com.google.android.tts");
                        recog.putExtra("userLocalePreference", Locale.getDefault().toLanguageTag());

                        try {
                            startActivity(recog);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });
                helpDialogBuilder.setPositiveButton("OK",new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
                AlertDialog helpDialog = helpDialogBuilder.create();
                helpDialog.show();
                // Dismissing the help dialog resets app_open_count to 0, so the features tip can
                // appear for up to three more OK presses.
                helpDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        SharedPreferences preferences = getSharedPreferences(prefsName,Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putInt("app_open_count",0);
                        editor.commit();
                    }
                });

                break;
            default:
                break;
        }
        // The handled items fall through to the superclass, whose return value is used for every
        // item.
        return super.onOptionsItemSelected(item);
    }
}
