/*
 * Fills the settings list from a fixed array of menu titles, pairing each row with the icon at the
 * same index in menuIcons and showing the app version under the About row.
 */
package com.ixlator.android.vizmangalib.adapters;

import android.content.Context;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixlator.android.vizmangalib.AppResources.DrawableRes;
import com.ixlator.android.vizmangalib.AppResources.IdRes;
import com.ixlator.android.vizmangalib.AppResources.LayoutRes;

/**
 * Adapter for the list of settings and information entries
 *
 */
public class SettingsAdapter extends ArrayAdapter<String> {
    private Context context;
    /**
     * Static, so every instance shares it; it stays at "1.0" when the package lookup fails.
     */
    public static String appVersion = "1.0";
    /**
     * The order matters, because getView finds the version row by its index.
     */
    private static String menuTitles[] = {"Sign In / Register", "Manage Volumes", "Feedback", "Copyrights", "Ratings", "Privacy Policy", "About"};
    private static int menuIcons[] = { DrawableRes.ic_login,
            DrawableRes.ic_manage, DrawableRes.ic_feedback,
            DrawableRes.ic_copyright, DrawableRes.ic_ratings,
            DrawableRes.ic_lock, DrawableRes.ic_about };

    public SettingsAdapter(Context context) {
        super(context, com.ixlator.android.vizmangalib.AppResources.LayoutRes.settings_item, menuTitles);
        this.context = context;

        try {
            // A NameNotFoundException is ignored, which leaves the previous value.
            appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        // A row is inflated only when there is no view to reuse.
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(LayoutRes.settings_item, null);
        }

        TextView textView = (TextView) rowView.findViewById(IdRes.title);
        textView.setText(getItem(position));

        TextView subText = (TextView) rowView.findViewById(IdRes.subText);

        // Position 6 is "About", the last title; every other row hides its subtext, so a reused
        // row never keeps the version text.
        if (position == 6) {
            subText.setText("(Version "+appVersion+") ");
            subText.setVisibility(View.VISIBLE);
        } else {
            subText.setVisibility(View.GONE);
        }

        // The icon is taken by position, so menuTitles and menuIcons must keep the same length and
        // order.
        ImageView icon = (ImageView) rowView.findViewById(IdRes.icon);
        // set image based on position
        icon.setImageResource(menuIcons[position]);

        return rowView;
    }
}
