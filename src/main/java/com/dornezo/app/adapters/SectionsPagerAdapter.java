/*
 * Supplies the three tab pages of a pager with their titles, fragments and icons. Titles come from
 * a string array resource read once in the constructor. getItem creates a new fragment for each
 * position, and getIcon maps the same positions to drawable ids. The order of the resource array
 * must therefore match the position constants below.
 */
package com.dornezo.app.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.dornezo.app.R;
import com.dornezo.app.fragments.AlarmFragment;
import com.dornezo.app.fragments.IntervalFragment;
import com.dornezo.app.fragments.SettingsFragment;

public class SectionsPagerAdapter extends FragmentPagerAdapter {

    /**
     * Positions 0, 1 and 2 are the only ones mapped; for any other position getItem returns null
     * and getIcon returns the default icon.
     */
    private static final int ALARM_FRAGMENT = 0;
    private static final int INTERVAL_FRAGMENT = 1;
    private static final int SETTINGS_FRAGMENT = 2;
    private String[] titles;

    public SectionsPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        titles = context.getResources().getStringArray(R.array.tabs_titles);
    }

    @Override
    public Fragment getItem(int position) {

        Fragment fragment = null;

        switch (position)
        {
            case ALARM_FRAGMENT:
                fragment = new AlarmFragment();
                break;
            case INTERVAL_FRAGMENT:
                fragment = new IntervalFragment();
                break;
            case SETTINGS_FRAGMENT:
                fragment = new SettingsFragment();
                break;
        }

        return fragment;
    }

    @Override
    public int getCount() {
        // The page count comes from the resource array's length rather than from the number of
        // constants.
        return titles.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }

    /**
     * get the icons of each fragment, for drawing when fragment is not active (by index)
     * @param index - index to the titles/fragments arrays
     * @return the drawable resources mapped icon
     */
    public int getIcon(int index)
    {
        // The starting value is the fallback for an unmapped index: for example, index 5 matches
        // no case and still returns add_alarm_icon.
        int drawable = R.drawable.add_alarm_icon;
        switch (index) {
            case ALARM_FRAGMENT:
                drawable = R.drawable.add_alarm_icon;
                break;
            case INTERVAL_FRAGMENT:
                drawable = R.drawable.interval_icon;
                break;
            case SETTINGS_FRAGMENT:
                // As the last case, it needs no break because nothing follows it in the switch.
                drawable = R.drawable.settings_tab_icon;
        }
        return drawable;
    }
}
