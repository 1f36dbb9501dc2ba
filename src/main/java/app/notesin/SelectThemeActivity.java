/*
 * Shows a grid of eighteen named colours and saves the tapped one as the selected theme before
 * leaving. The two arrays are parallel and both are passed to ThemeAdapter; the grid position
 * indexes them, and only the name is persisted. Leaving by the toolbar, the back key or a
 * selection always goes through goBack. goBack opens the screen named by a back_action extra, or
 * HomeActivity when there is none.
 */
package app.notesin;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

public class SelectThemeActivity extends AppCompatActivity {
    /**
     * Parallel with colorNames: index i of each describes the same colour, so both arrays must
     * keep the same length and order.
     */
    String[] colorHexes={"#b71c1c","#d81b60","#8e24aa","#5e35b1","#3949ab","#1976d2","#039be5","#00838f","#00796b","#43a047","#7cb342","#afb42b","#fbc02d","#ffa000","#f57c00","#6d4c41","#757575","#546e7a"};
    String[] colorNames={"Red","Pink","Purple","DeepPurple","Indigo","Blue","LightBlue","Cyan","Teal","Green","LightGreen","Lime","Yellow","Amber","Orange","Brown","Grey","BlueGrey"};
    Toolbar toolbar;
    GridView gridView;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_theme);
        ThemeHelper.applyTheme(this);
        setContentView(R.layout.activity_select_theme);

        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.title_activity_select_theme));



        ThemeAdapter themeAdapter = new ThemeAdapter(this, colorHexes, colorNames);
        gridView = findViewById(R.id.gridview);
        gridView.setAdapter(themeAdapter);

        final SharedPreferences preferences = getSharedPreferences("app.notesin.theme",MODE_PRIVATE);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                SharedPreferences.Editor editor = preferences.edit();
                // Stores the name, not the hex value, under selected_theme; position 0 stores
                // "Red".
                editor.putString("selected_theme", colorNames[position]);
                // commit writes synchronously, so the preference is stored before goBack starts
                // the next screen.
                editor.commit();

                goBack();
            }
        });

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        goBack();

    }
    protected void goBack() {
        Intent intent;
        // A back_action extra is used as an intent action limited to this package. Without it the
        // user lands on a new HomeActivity, which matters because HomeActivity finishes itself
        // before opening this screen.
        String strBackAction = getIntent().getStringExtra("back_action");
        if(strBackAction!=null){
            intent = new Intent(strBackAction);
            intent.setPackage(getPackageName());
        }else {
            intent = new Intent(getApplicationContext(), HomeActivity.class);
        }
        startActivity(intent);
        // Finishing removes this screen, so going back from the next one does not return here.
        finish();
    }
}
