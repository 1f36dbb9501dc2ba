/*
 * Asks for permission to draw over other apps and, once it is granted, starts FloatingService and
 * closes itself. The layout offers a close option and a button that opens the system
 * overlay-permission screen for this package. onResume rechecks the permission each time the user
 * comes back, so returning from that screen with access granted launches the service.
 * onActivityResult applies the same grant check to results that carry request code 10.
 */
package app.notesin;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

public class FloatingActivity extends AppCompatActivity {

    TextView closeText;
    TextView accessText;
    /**
     * Request code matched in onActivityResult; results with any other code are ignored there.
     */
    private final int permissionRequestCode = 10;

    /**
     * Returns whether an overlay window can be shown, with the API level choosing the test.
     * Between API 23 and 26 a false canDrawOverlays is not final: a zero-sized, non-focusable,
     * non-touchable view is briefly added and removed, and any exception from that counts as no
     * permission.
     */
    private static boolean hasOverlayPermission(final Context context) {
        // Before API 23, drawing over other apps is always allowed
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        // From API 27 on, the settings check alone decides
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            return Settings.canDrawOverlays(context);
        }

        if (Settings.canDrawOverlays(context)) {
            return true;
        }

        // Otherwise try adding an empty overlay view to see whether it is allowed
        try {
            final WindowManager mgr = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            // A missing window service is treated as no permission.
            if (mgr == null) {
                return false;
            }

            final View viewToAdd = new View(context);
            // API 26 and up accept only TYPE_APPLICATION_OVERLAY for app overlays, so the window
            // type is chosen by version, the same way FloatingService chooses it.
            final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    0,
                    0,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
                            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                            : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    PixelFormat.TRANSPARENT
            );
            viewToAdd.setLayoutParams(params);
            mgr.addView(viewToAdd, params);
            // Removing the view right away keeps the probe from being seen; only whether addView
            // succeeded matters.
            mgr.removeView(viewToAdd);
            return true;
        } catch (final Exception e) {
            return false;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //Check if the permission is granted or not.
        if (requestCode == permissionRequestCode) {
            // Needs both an OK result and a data Intent; otherwise the toast explains the missing
            // permission and the activity stays open.
            if (resultCode == RESULT_OK && data != null) {
                //If permission granted open the service
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    startService(new Intent(getApplicationContext(), FloatingService.class));
                    finish();
                } else if (Settings.canDrawOverlays(this)) {
                    startService(new Intent(getApplicationContext(), FloatingService.class));
                    finish();
                } else {
                    //Permission is not available then display toast
                    Toast.makeText(FloatingActivity.this, "You need System Alert " + "Window Permission to do this", Toast.LENGTH_SHORT).show();
                }
            } else {
                //Permission is not available. Display toast
                Toast.makeText(FloatingActivity.this, "You need System Alert Window Permission to do this", Toast.LENGTH_SHORT).show();
            }
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_floating);
        ThemeHelper.applyTheme(this);
        setContentView(R.layout.activity_floating);
        closeText = findViewById(R.id.textClose);
        accessText = findViewById(R.id.textAccess);
        closeText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                finish();
            }
        });
        accessText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Opens the system settings page for this app's overlay permission with
                // startActivity, so the outcome is picked up in onResume and not through
                // onActivityResult.
                startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())));

            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on first show and after every return from settings, so granting access and coming
        // back is enough to start the bubble and close this screen.
        if(hasOverlayPermission(FloatingActivity.this)){
            startService(new Intent(getApplicationContext(), FloatingService.class));
            finish();
        }
    }

}
