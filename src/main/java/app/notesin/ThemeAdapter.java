/*
 * Adapts two string arrays to a grid: getCount and getItem come from colorNames, and getView
 * builds a plain TextView whose background is the matching hex parsed by Color.parseColor.
 * colorHexes must be at least as long as colorNames, or getView throws for the extra positions.
 */
package app.notesin;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * The theme grid: one cell per colour, filled with that colour and showing its name. colorHexes
 * and colorNames are parallel.
 */
public class ThemeAdapter extends BaseAdapter {
    private final Context context;
    private final String[] colorHexes, colorNames;

    public ThemeAdapter(Context context, String[] colorHexes, String[] colorNames) {
        this.context = context;
        this.colorHexes = colorHexes;
        this.colorNames = colorNames;
    }

    @Override
    public int getCount() {
        return colorNames.length;
    }

    @Override
    public Object getItem(int position) {
        return colorNames[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled cell is reused as it is, so every attribute below is set again each time;
        // otherwise the cell would keep the previous position's colour and text.
        TextView cell = convertView != null ? (TextView) convertView : new TextView(context);
        // The height is 96 dp in pixels: at xhdpi, where density is 2, each cell is 192 px tall.
        cell.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                (int) (96 * context.getResources().getDisplayMetrics().density)));
        cell.setGravity(Gravity.CENTER);
        cell.setTextColor(Color.WHITE);
        cell.setBackgroundColor(Color.parseColor(colorHexes[position]));
        cell.setText(colorNames[position]);
        return cell;
    }
}
