/*
 * Shows a draggable floating bubble over other apps as an overlay window, restoring its last
 * position from shared preferences and saving it again when the service is destroyed. The touch
 * listener moves the window while dragging. A touch that barely moves counts as a tap, which opens
 * FloatingTypingActivity and stops the service; the close button also stops it. Stopping goes
 * through onDestroy, which removes the view and writes lastX/lastY, so those fields must follow
 * every move.
 */
package app.notesin;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

public class FloatingService extends Service {
    private WindowManager windowManager;
    private View floatingView;
    int windowType;
    WindowManager.LayoutParams layoutParams;
    /**
     * Last known top-left offset in pixels; these defaults match the preference defaults read on a
     * first run.
     */
    int lastX = 20, lastY = 100;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        floatingView = LayoutInflater.from(this).inflate(R.layout.layout_floating_widget, null);

        // API 26 and up require TYPE_APPLICATION_OVERLAY for app overlays; older versions use
        // TYPE_SYSTEM_ALERT.
        windowType = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        // FLAG_NOT_FOCUSABLE lets key input keep going to the app underneath while the bubble is
        // shown.
        layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                windowType,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
        );
        //Specify the view position
        SharedPreferences preferences = getApplicationContext().getSharedPreferences("app.notesin", MODE_PRIVATE);

        lastX = preferences.getInt("floatingX", 20);
        lastY = preferences.getInt("floatingY", 100);
        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;    //Position is measured from the top-left corner
        layoutParams.x = lastX;      //x Position
        layoutParams.y = lastY;      //y Position
        //Add the view to the window

        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        windowManager.addView(floatingView, layoutParams);

        ImageView btnClose = floatingView.findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopSelf();
            }
        });

        // Drag math keeps the layout offsets and raw touch point from ACTION_DOWN and adds the
        // finger's raw screen displacement. For example, down at raw (300,500) with layout
        // (20,100), then a move to (340,480), gives layout (60,80).
        floatingView.findViewById(R.id.floatingWidget).setOnTouchListener(new View.OnTouchListener() {
            private int startLayoutX, startLayoutY;
            float startRawX, startRawY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        startLayoutX = layoutParams.x;
                        startLayoutY = layoutParams.y;
                        startRawX = event.getRawX();
                        startRawY = event.getRawY();
                        // Consuming ACTION_DOWN is what lets the view receive the later MOVE and
                        // UP events of the same gesture.
                        return true;
                    case MotionEvent.ACTION_UP:
                        //A touch that barely moved counts as a tap and opens the typing window
                        int diffX = (int) (event.getRawX() - startRawX);
                        int diffY = (int) (event.getRawY() - startRawY);
                        // Both axes must move less than 10 px, so a drift of (6,-4) opens the
                        // typing window but (12,0) only ends a drag. The flCollapse check also
                        // requires that part of the widget to be visible.
                        if (Math.abs(diffX) < 10 && Math.abs(diffY) < 10 && (floatingView == null || floatingView.findViewById(R.id.flCollapse).getVisibility() == View.VISIBLE)) {
                            Intent showTaskIntent = new Intent(FloatingService.this, FloatingTypingActivity.class);
                            // Starting an activity from a Service context needs
                            // FLAG_ACTIVITY_NEW_TASK.
                            showTaskIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(showTaskIntent);
                            lastX = layoutParams.x;      //x Position
                            lastY = layoutParams.y;      //y Position
                            // stopSelf leads to onDestroy, which removes the bubble and saves the
                            // position captured just above.
                            stopSelf();
                        }
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        //Update x,y position of the view
                        layoutParams.x = startLayoutX + (int) (event.getRawX() - startRawX);
                        layoutParams.y = startLayoutY + (int) (event.getRawY() - startRawY);
                        // Kept in step on each move, so onDestroy saves the dragged position even
                        // when the service stops without a tap.
                        lastX = layoutParams.x;      //x Position
                        lastY = layoutParams.y;      //y Position
                        //Update overlay view after updating x,y values
                        windowManager.updateViewLayout(floatingView, layoutParams);
                        return true;
                }
                // Other actions, such as ACTION_CANCEL, are not consumed.
                return false;
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (floatingView != null)
            windowManager.removeView(floatingView);

        SharedPreferences preferences = getApplicationContext().getSharedPreferences("app.notesin", MODE_PRIVATE);
        SharedPreferences.Editor editor1 = preferences.edit();
        editor1.putInt("floatingX", lastX);
        editor1.putInt("floatingY", lastY);
        // commit writes synchronously, so the position is stored before the service is gone and
        // the next onCreate reads it back.
        editor1.commit();
    }
}
