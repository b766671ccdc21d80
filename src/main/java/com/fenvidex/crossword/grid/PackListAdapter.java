/*
 * Binds each pack's name and four statistics into a list row, reusing a recycled row view when one
 * is given. Names and statistics are parallel lists read by the same position, and the four
 * statistic texts shrink on displays whose smaller side is at most 480 pixels.
 */
package com.fenvidex.crossword.grid;

import android.content.Context;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class PackListAdapter extends ArrayAdapter<String> {

    private List<String> names;
    private PackListActivity activity;
    private Context context;
    public List<Integer[]> stats;

    public PackListAdapter(Context context, int resource, List<String> strings, List<Integer[]> stats, PackListActivity packListActivity) {
        super(context, resource, strings);
        names = strings;
        activity = packListActivity;
        this.stats = stats;
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        // A recycled row is rebound as is; only a missing one is inflated, here with no parent.
        if (v == null) {
            LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(LayoutIds.packListItem, null);
        }

        String packName = names.get(position);

        // With a null name the row is returned without rebinding, so it keeps whatever a recycled
        // view showed.
        if (packName != null) {
            TextView packText = v.findViewById(ResId.packName);
            packText.setText(packName);

            TextView stat1 = v.findViewById(ResId.firstStat);
            TextView stat2 = v.findViewById(ResId.secondStat);
            TextView stat3 = v.findViewById(ResId.thirdStat);
            TextView stat4 = v.findViewById(ResId.fourthStat);

            // Each entry must hold at least four values; they are shown as decimal text, so a null
            // value shows as "null".
            Integer[] statsForPack = stats.get(position);

            stat1.setText("" + statsForPack[0]);
            stat2.setText("" + statsForPack[1]);
            stat3.setText("" + statsForPack[2]);
            stat4.setText("" + statsForPack[3]);

            final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (wm != null) {
                final Display display = wm.getDefaultDisplay();
                final int width = display.getWidth();
                final int height = display.getHeight();
                // Only the smaller dimension counts, so the check gives the same answer in either
                // orientation.
                boolean is480x800 = Math.min(width, height) <= 480;
                if (is480x800) {
                    stat1.setTextSize(15);
                    stat2.setTextSize(15);
                    stat3.setTextSize(15);
                    stat4.setTextSize(15);
                }
            }

        }

        return v;

    }

}
