/*
 * Resolves the stored colour name to a style at run time, so "Red" looks up AppTheme.Red, and
 * falls back to AppTheme when nothing is stored or no such style exists.
 */
package app.notesin;

import android.app.Activity;
import android.content.Context;

/**
 * Applies the colour theme chosen in SelectThemeActivity. The colour name is stored as
 * "selected_theme" in the "app.notesin.theme" preferences, and each name has its style
 * "AppTheme.<name>"; with none stored, the base AppTheme is used.
 */
public class ThemeHelper {
    public static void applyTheme(Activity activity) {
        String themeName = activity.getSharedPreferences("app.notesin.theme", Context.MODE_PRIVATE).getString("selected_theme", "");
        int theme = activity.getResources().getIdentifier("AppTheme." + themeName, "style", activity.getPackageName());
        // getIdentifier returns 0 for an unknown name. setTheme only styles views inflated after
        // it, so this has to run before the layout is set.
        activity.setTheme(themeName.equals("") || theme == 0 ? R.style.AppTheme : theme);
    }
}
