/*
 * Shows a grid of tiles, one per section, each labelled from SECTION_TITLES and opening the
 * activity named at the same index of SECTION_CLASSES. The two arrays are parallel: the item count
 * comes from SECTION_CLASSES, and a tap resolves the name to a class only at run time, so a
 * missing class costs just a log line.
 */
package com.ixratec.muhammadtahaaljunayd;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** The app's home: one entry per section, each opening that section's screen by class name. */
public class Dashboard_000 extends AndromoActivity {

    /**
     * Simple class names, joined to the app's package name when tapped; entry i must match entry i
     * of SECTION_TITLES.
     */
    static final String[] SECTION_CLASSES = {
        "Audio149180", "Audio76342", "Audio76359",
        "Podcast_1607656096_76286bd778", "Podcast_1607656143_d167d48e28",
        "Podcast_1607661003_08d3427947", "Podcast15158",
        "Html149188", "Html157950", "Html157951", "Html158864"
    };

    /**
     * Title resources in the same order as SECTION_CLASSES, and at least as many, since binding
     * indexes this array with positions counted from that one.
     */
    static final int[] SECTION_TITLES = {
        R.string.Audio149180_activity_title, R.string.Audio76342_activity_title,
        R.string.Audio76359_activity_title,
        R.string.Podcast_1607656096_76286bd778_activity_title,
        R.string.Podcast_1607656143_d167d48e28_activity_title,
        R.string.Podcast_1607661003_08d3427947_activity_title,
        R.string.Podcast15158_activity_title,
        R.string.Html149188_activity_title, R.string.Html157950_activity_title,
        R.string.Html157951_activity_title, R.string.Html158864_activity_title
    };

    @Override
    protected void setContentView() {
        setContentView(R.layout.dashboard_000);
        RecyclerView grid = (RecyclerView) findViewById(R.id.dashboard_grid);
        grid.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        grid.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // Inflated with attachToRoot false because the RecyclerView attaches item views
                // itself; each view is cast to TextView when bound, so the layout's root must be
                // one.
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.dashboard_item, parent, false);
                return new RecyclerView.ViewHolder(view) { };
            }

            @Override
            public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
                ((TextView) holder.itemView).setText(SECTION_TITLES[position]);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reads the holder's position when tapped rather than reusing the position
                        // parameter passed at binding.
                        openSection(holder.getAdapterPosition());
                    }
                });
            }

            @Override
            public int getItemCount() {
                return SECTION_CLASSES.length;
            }
        });
    }

    /** Starts a section by class name; a section that is not in the build is skipped. */
    void openSection(int position) {
        try {
            // For a package name p, position 0 resolves the class p.Audio149180.
            startActivity(new Intent(this, Class.forName(getPackageName() + "." + SECTION_CLASSES[position])));
        } catch (ClassNotFoundException e) {
            android.util.Log.w("Dashboard_000", "section not available: " + SECTION_CLASSES[position]);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Reports the app name as this screen's title to the base activity's analytics hooks.
        return getString(R.string.app_name);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Dashboard";
    }

    @Override
    protected boolean isParentReachable() {
        return false;
    }
}
