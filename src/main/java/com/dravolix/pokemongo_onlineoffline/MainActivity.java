/*
 * Builds the launcher screen as a two-page swipe pager, with ServerStatusFragment at position 0
 * and CountriesAvailableFragment at position 1, each page titled from a string resource.
 */
package com.dravolix.pokemongo_onlineoffline;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

/**
 * The launcher screen: the server status list and the countries list as two pages of a pager.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        ViewPager viewPager = findViewById(R.id.pager);
        // FragmentPagerAdapter calls getItem only when the support fragment manager does not
        // already hold a fragment for that position, so each page is created once and then reused.
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                if (position == 0) {
                    return ServerStatusFragment.newInstance(1);
                }
                // Every position other than 0 lands here, and getCount limits positions to 0 and
                // 1.
                return CountriesAvailableFragment.newInstance(2);
            }

            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(position == 0 ? R.string.title_servers : R.string.title_countries);
            }
        });
    }
}
