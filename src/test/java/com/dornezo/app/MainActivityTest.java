/*
 * Checks that MainActivity opens with three action-bar tabs, each with its title from tabs_titles
 * and an icon, and that tabs and pager stay in step in both directions.
 */
package com.dornezo.app;

import android.app.ActionBar;
import android.support.v4.view.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        Phone.setUp();
    }

    @Test
    public void startsWithThreeTabsThatChangeThePage() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ActionBar actionBar = activity.getActionBar();
        String[] titles = activity.getResources().getStringArray(R.array.tabs_titles);
        assertEquals(3, actionBar.getTabCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], actionBar.getTabAt(i).getText());
            assertNotNull(actionBar.getTabAt(i).getIcon());
        }
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        // The alarm list's add button shows that the first page is loaded at start.
        assertNotNull(activity.findViewById(R.id.addAlarmButton));

        // Selecting tab 2 moves the pager and loads the page that holds the camera sensitivity
        // seek bar, once idling has run the pending change. Moving the pager back to 1 then
        // selects tab 1 and shows the progress bar of the Intervals page.
        actionBar.selectTab(actionBar.getTabAt(2));
        shadowOf(getMainLooper()).idle();
        assertEquals(2, pager.getCurrentItem());
        assertNotNull(activity.findViewById(R.id.alarm_camera_sensitivity_seekBar));

        pager.setCurrentItem(1);
        shadowOf(getMainLooper()).idle();
        assertEquals(1, actionBar.getSelectedNavigationIndex());
        assertNotNull(activity.findViewById(R.id.custom_progressBar));
    }
}
