/*
 * Presents a note-taking panel in a window whose size and placement come from stored preferences.
 * Text from the system speech recognizer is appended to it, and the text can be copied, shared,
 * cleared or passed to MainActivity as a new note. The text and the chosen recognizer language are
 * kept in shared preferences, so the panel reopens with its earlier content. Two flags steer
 * onPause: saveOnPause suspends saving while the recognizer is on top, and showFloatingOnPause
 * decides whether pausing brings back the FloatingService bubble. Layout changes are applied by
 * writing a preference and restarting the activity.
 */
package app.notesin;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FloatingTypingActivity extends AppCompatActivity {

    /**
     * Request code for the speech recognizer result handled in onActivityResult.
     */
    private final int speechRequestCode = 10;

    /**
     * Relaunches with the same Intent and no transition, so onCreate re-reads the size and
     * position preferences. Callers clear showFloatingOnPause first, so the onPause caused by
     * finish saves the text without starting the bubble.
     */
    protected final void restart() {
        Intent intent = getIntent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        finish();
        overridePendingTransition(0, 0);
        startActivity(intent);
        overridePendingTransition(0, 0);
    }

    TextView typingText;
    FloatingActionButton recordButton, copyButton, shareButton, deleteButton, notesInButton;
    ImageView moveDownView, moveUpView, closeView, languageView, themeView, minimizeView, maximizeView;
    SharedPreferences preferences;
    private AdView adView;

    /**
     * Cleared while the recognizer activity is in front, so its pause neither saves nor finishes
     * this activity; onActivityResult sets it back.
     */
    boolean saveOnPause = true;
    /**
     * Parallel lists: the name at index i of languageNames is shown for the recognizer code at the
     * same index of languageCodes.
     */
    List<String> languageNames, languageCodes;
    String prefsName = "app.notesin";

    String languageKey = "selected_language";
    String selectedLanguage = "en-IN";

    /**
     * Stays true when the panel is simply left or closed, so onPause restores the bubble. Actions
     * that restart this activity or open another screen of the app set it false.
     */
    boolean showFloatingOnPause = true;

    /**
     * Clears the current text, then builds a fresh dialog with one row per language. typingText,
     * languageNames and languageCodes must be assigned before this is called. Picking a row stores
     * its code under languageKey and in selectedLanguage and closes the dialog; Cancel leaves the
     * language as it was.
     */
    protected final void showLanguageDialog(){
        typingText.setText("");
        AlertDialog.Builder dialog = new AlertDialog.Builder(FloatingTypingActivity.this);
        dialog.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        //inflate the custom_alert_dialog view layout.
        View customDialog = ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.custom_alert_dialogue, null);
        //set the view of the dialog to inflated layout view
        dialog.setView(customDialog);
        final AlertDialog alert = dialog.create();
        LinearLayout lloList = customDialog.findViewById(R.id.ll_list);
        // Ensures the list holds only the rows added below.
        if (lloList.getChildCount() > 0) {
            lloList.removeAllViews();
        }
        LayoutInflater inflater = LayoutInflater.from(FloatingTypingActivity.this);
        for(int i=0;i<languageNames.size();i++){
            View myView = inflater.inflate(R.layout.language_row, null);
            LinearLayout lloLanguage = myView.findViewById(R.id.lloLanguage);
            TextView textLanguage = myView.findViewById(R.id.textLanguage);
            // Final so that each row's click handler reads the code shown in that same row.
            final TextView textLanguageCode = myView.findViewById(R.id.textLanguageCode);
            textLanguage.setText(languageNames.get(i));
            textLanguageCode.setText(languageCodes.get(i));
            lloLanguage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SharedPreferences preferences = getSharedPreferences(prefsName, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString(languageKey, textLanguageCode.getText().toString());
                    // Stored at once so the next onCreate finds a language and does not show this
                    // dialog again.
                    editor.commit();
                    selectedLanguage = textLanguageCode.getText().toString();
                    alert.dismiss();
                }
            });
            lloList.addView(myView);
        }

        alert.setTitle("Select Language:");
        alert.show();
        //set dismiss listener for alert dialog
        alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
            }

        });
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == speechRequestCode) {
            saveOnPause = true;
            // Only the first result is used, appended after a single space. For example, text
            // "hello" plus the result "world" becomes "hello world"; with empty text it becomes "
            // world".
            if (resultCode == RESULT_OK && null != data) {
                ArrayList<String> result = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                if (result.get(0) != null) {
                    String text = typingText.getText().toString() + " " + result.get(0);
                    typingText.setText(text);
                }
            }
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_floating_typing);
        ThemeHelper.applyTheme(this);
        setContentView(R.layout.activity_floating_typing);

        moveUpView = findViewById(R.id.ivMoveUp);
        moveDownView = findViewById(R.id.ivMoveDown);
        maximizeView = findViewById(R.id.ivMaximize);
        minimizeView = findViewById(R.id.ivMinimize);

        SharedPreferences layoutPreferences = getApplicationContext().getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        // Defaults give a compact panel at the bottom when nothing has been stored: DW means
        // bottom and UP top; MI is the compact size and MA fills the height.
        String currentPosition = layoutPreferences.getString("chat_buddy_position","DW");
        String currentSize = layoutPreferences.getString("chat_buddy_size","MI");

        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager)getApplicationContext().getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // No dimming, so the app behind the panel stays fully visible.
        params.dimAmount = 0f;
        params.x = 0;
        params.y = 0;
        // Wider screens keep a margin of 2.5%, so 1080 px becomes 1080 - 27 = 1053; widths up to
        // 768 fill the screen.
        if(width > 768) {
            params.width = (int) (width - (width*0.025));
        }
        else {
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
        }
        // Compact height depends on screen height: 2400 gives 2400/2.5 = 960, 1920 gives 1920/2.25
        // = 853, and 1280 gives 640. Only the button for the other size is shown.
        if(currentSize.equals("MI")) {
            if(height > 2160)
                params.height = (int)(height/2.5);
            else if(height <= 1280)
                params.height = height/2;
            else
                params.height = (int)(height/2.25);
            minimizeView.setVisibility(View.GONE);
            maximizeView.setVisibility(View.VISIBLE);
            // Only the arrow toward the opposite edge is shown, so each tap flips the position.
            if(currentPosition.equals("DW")) {
                params.gravity = Gravity.BOTTOM;
                moveDownView.setVisibility(View.GONE);
                moveUpView.setVisibility(View.VISIBLE);
            }
            else {
                params.gravity = Gravity.TOP;
                moveDownView.setVisibility(View.VISIBLE);
                moveUpView.setVisibility(View.GONE);

            }
        }
        else {
            // At full height there is nothing to move, so both arrows are hidden.
            params.gravity = Gravity.BOTTOM;
            params.height = WindowManager.LayoutParams.MATCH_PARENT;
            minimizeView.setVisibility(View.VISIBLE);
            maximizeView.setVisibility(View.GONE);
            moveDownView.setVisibility(View.GONE);
            moveUpView.setVisibility(View.GONE);
        }
        // Assigning replaces the window's existing flags. FLAG_NOT_TOUCH_MODAL passes touches
        // outside the panel to the windows behind it, and FLAG_LAYOUT_NO_LIMITS lets the window
        // extend past the screen edges.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        getWindow().setAttributes(params);
        // Ads are initialized and requested on each creation, including every restart; the
        // listener callbacks do nothing.
        MobileAds.initialize(this, getString(R.string.admob_app_id));
        adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
            }

            @Override
            public void onAdLeftApplication() {
            }

            @Override
            public void onAdOpened() {
            }

            @Override
            public void onAdLoaded() {
            }
        });

        languageNames = Arrays.asList(getResources().getStringArray(R.array.select_language));
        languageCodes = Arrays.asList(getResources().getStringArray(R.array.select_language_value));

        preferences = getApplicationContext().getSharedPreferences(prefsName, Context.MODE_PRIVATE);

        typingText = findViewById(R.id.textTyping);
        typingText.setMovementMethod(new ScrollingMovementMethod());
        // Restores the text saved by the last onPause, or empty text on first use.
        typingText.setText(preferences.getString("chat_buddy_data", ""));
        selectedLanguage = preferences.getString(languageKey, "");
        // An empty stored value means no language has been chosen yet, so en-IN is used for this
        // session and the user is asked to pick one.
        if(selectedLanguage.equals(""))
        {
            selectedLanguage = "en-IN";
            showLanguageDialog();
        }
        closeView = findViewById(R.id.ivClose);
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Resets to the compact size so the next opening is not full height. finish then
                // runs onPause with both flags true, which saves the text and brings back the
                // bubble.
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("chat_buddy_size","MI");
                editor.commit();
                finish();
            }
        });
        // Each of the four layout buttons stores its choice and restarts; clearing
        // showFloatingOnPause keeps the bubble from appearing during the relaunch.
        moveUpView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("chat_buddy_position","UP");
                editor.commit();
                showFloatingOnPause = false;
                restart();
            }
        });
        moveDownView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("chat_buddy_position","DW");
                editor.commit();
                showFloatingOnPause = false;
                restart();
            }
        });
        maximizeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("chat_buddy_size","MA");
                editor.commit();
                showFloatingOnPause = false;
                restart();
            }
        });
        minimizeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("chat_buddy_size","MI");
                editor.commit();
                showFloatingOnPause = false;
                restart();
            }
        });
        languageView = findViewById(R.id.ivChangeLanguage);
        languageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLanguageDialog();
            }
        });
        themeView = findViewById(R.id.ivChangeTheme);
        themeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFloatingOnPause = false;
                // Opens the theme picker instead of bringing back the bubble; the text is still
                // saved by onPause.
                Intent settingsIntent = new Intent(getApplicationContext(), SelectThemeActivity.class);
                settingsIntent.putExtra("back_action", "FloatingTyping");
                startActivity(settingsIntent);
                finish();
            }
        });
        recordButton = findViewById(R.id.fabRecordStart);
        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Set before launching so that the recognizer taking the foreground does not
                // trigger the save-and-finish path in onPause.
                saveOnPause = false;
                Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, selectedLanguage);
                intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Speak now");
                try {
                    startActivityForResult(intent, speechRequestCode);
                } catch (Exception e) {
                    saveOnPause = true;
                    Toast.makeText(getApplicationContext(), "Speech not supported",Toast.LENGTH_LONG).show();
                }
            }
        });
        copyButton = findViewById(R.id.fabCopy);
        copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(typingText.getText().length() > 0) {
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("text",typingText.getText().toString());
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(getApplicationContext(), "Copied",Toast.LENGTH_SHORT).show();
                    // Finishing after a copy runs onPause, which saves the text and returns to the
                    // bubble.
                    finish();
                }
                else {
                    Toast.makeText(getApplicationContext(), "No text...",Toast.LENGTH_SHORT).show();
                }
            }
        });
        shareButton = findViewById(R.id.fabShare);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(typingText.getText().toString().length() > 0) {
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, typingText.getText().toString());
                    // The chooser pauses this activity while saveOnPause is true, so the text is
                    // saved and the panel finishes while the chooser is shown.
                    startActivity(Intent.createChooser(sendIntent, "Share with"));
                }
                else {
                    Toast.makeText(getApplicationContext(), "No text...",Toast.LENGTH_SHORT).show();
                }
            }
        });
        deleteButton = findViewById(R.id.fabDelete);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears only the view; the stored text is overwritten with the empty value at the
                // next onPause.
                typingText.setText("");
            }
        });
        notesInButton = findViewById(R.id.fabNotesIn);
        notesInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Resets to the compact size before leaving for MainActivity.
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("chat_buddy_size","MI");
                editor.commit();
                showFloatingOnPause = false;
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                // With text present, MainActivity gets cb_new_note and the text under
                // cb_note_text; otherwise only chat_buddy_service is sent.
                if(typingText.getText().toString().length() > 0) {
                    intent.putExtra("cb_new_note", "Start");
                    intent.putExtra("cb_note_text", typingText.getText().toString());
                }
                else {
                    intent.putExtra("chat_buddy_service", "Start");
                }
                startActivity(intent);
                finish();

            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Skipped while the recognizer is showing. Otherwise every pause saves the text and
        // finishes, so the panel never stays in the background.
        if(saveOnPause) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("chat_buddy_data", typingText.getText().toString());
            editor.commit();
            if(showFloatingOnPause) {
                // Same permission rule as FloatingActivity without the probe view: always granted
                // below API 23, and otherwise canDrawOverlays decides.
                boolean result = true;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1)
                        result = Settings.canDrawOverlays(FloatingTypingActivity.this);
                    else if (!Settings.canDrawOverlays(FloatingTypingActivity.this))
                        result = false;
                }
                if (result)
                    startService(new Intent(getApplicationContext(), FloatingService.class));
                else {
                    // Without overlay permission, FloatingActivity is opened to ask for it, and it
                    // starts the bubble once access is granted.
                    Intent settingsIntent = new Intent(FloatingTypingActivity.this, FloatingActivity.class);
                    startActivity(settingsIntent);
                }
            }
            finish();
        }
    }
}
