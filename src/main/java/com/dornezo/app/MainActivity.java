/*
 * Sets up the launcher screen as a tabbed pager. onCreate fills a ViewPager from
 * SectionsPagerAdapter and adds one action-bar tab per page, taking each tab's title and icon from
 * the adapter at the same index. Selection runs both ways: a swipe selects the tab at the new
 * position, and a picked tab moves the pager to its position, so tab order and page order must
 * stay the same.
 */
package com.dornezo.app;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;

import com.dornezo.app.adapters.SectionsPagerAdapter;

/**
 * Launcher screen: the three pages of SectionsPagerAdapter, each with an action-bar tab kept in
 * step with the pager.
 */
public class MainActivity extends FragmentActivity implements ActionBar.TabListener {

    /**
     * Assigned in onCreate before any tab is added, because the tab listener reads it.
     */
    private ViewPager mViewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        final ActionBar actionBar = getActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        SectionsPagerAdapter sectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager(), this);
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(sectionsPagerAdapter);
        // A swipe selects the matching tab.
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                actionBar.setSelectedNavigationItem(position);
            }
        });

        for (int i = 0; i < sectionsPagerAdapter.getCount(); i++) {
            actionBar.addTab(actionBar.newTab()
                    .setText(sectionsPagerAdapter.getPageTitle(i))
                    .setIcon(sectionsPagerAdapter.getIcon(i))
                    .setTabListener(this));
        }
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        // The tab position is used as the page index, which holds because the tabs were added in
        // the adapter's page order.
        mViewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
    }
}
