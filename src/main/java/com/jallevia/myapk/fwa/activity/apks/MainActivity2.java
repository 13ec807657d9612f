/*
 * Hosts two list pages, AppListFragment and ApkListFragment, in a ViewPager linked to a TabLayout,
 * with one toolbar button whose icon and action depend on the current page's load mode.
 * TabPagerAdapter keeps a map from position to fragment that instantiateItem fills and destroyItem
 * empties. Every handler here finds the current page through getFragmentAt, so each must allow for
 * a null result. Page changes, tab reselection and Back are all forwarded to that fragment, and
 * onDestroy releases the two ad pools.
 */
package com.jallevia.myapk.fwa.activity.apks;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.jallevia.myapk.framework.MyApkApplication;
import com.jallevia.myapk.framework.ScreenRegistry;
import com.jallevia.myapk.appdetail.activity.BaseActivity;
import com.jallevia.myapk.apk.FbAdPool;
import com.jallevia.myapk.apk.InterstitialAdPool;
import com.bluefile.yun.R;
import com.google.android.material.tabs.TabLayout;

public class MainActivity2 extends BaseActivity {
    /**
     * Its icon mirrors the current page's load mode. setSearchIcon and the three icon helpers
     * below are what change it.
     */
    private ImageButton searchButton;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private TabPagerAdapter adapter;

    private void initState() {

    }

    private void initViews() {
        searchButton = findViewById(R.id.ib_search);

        viewPager =  findViewById(R.id.pager);
        adapter = new TabPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);

        tabLayout = findViewById(R.id.tab_layout);
        // setupWithViewPager builds the tabs from the adapter's page count and titles, so the
        // adapter has to be set on the pager first.
        tabLayout.setupWithViewPager(viewPager);

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                if (adapter == null) {
                    return;
                }

                // Reselecting the current tab scrolls its list to the top, but only when the
                // fragment is attached.
                BaseListFragment fragment = adapter.getFragmentAt(viewPager.getCurrentItem());
                if (fragment != null && fragment.isAdded()) {
                    fragment.scrollToTop();
                }
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }
        });

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageSelected(int position) {
                // Fires when a different page is chosen by swipe or by tab. Tapping the current
                // tab goes to onTabReselected instead.
                onPageChanged();
            }
        });
    }

    /**
     * Brings the button icon in line with the newly shown page's load mode and clears search focus
     * on that page. Nothing happens while that page's fragment is not yet in the map.
     */
    private void onPageChanged() {
        BaseListFragment fragment = adapter.getFragmentAt(viewPager.getCurrentItem());
        if (fragment != null) {
            setSearchIcon(fragment.getLoadMode());

            fragment.clearSearchFocus();
        }
    }

    private void setupListeners() {
        findViewById(R.id.ib_app_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The settings screen class comes from the application's ScreenRegistry, and
                // without a registry the tap does nothing.
                ScreenRegistry registry = ((MyApkApplication) getApplication()).getScreenRegistry();
                if (registry == null) {
                    return;
                }

                Intent intent = new Intent(MainActivity2.this, registry.getSettingClass());
                startActivity(intent);
            }
        });

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BaseListFragment fragment = adapter.getFragmentAt(viewPager.getCurrentItem());
                if (fragment == null) {
                    return;
                }

                // Mode 0 ignores the tap. Modes 2 and 6 go back to the search icon and cancel
                // through handleCancel. Mode 5 shows the multi-select icon and mode 1 the filter
                // icon, and both then open the search with showSearch. Any other mode does
                // nothing.
                final int loadMode = fragment.getLoadMode();
                if (loadMode == 0) {
                    return;
                }

                switch (loadMode) {
                    case 2:
                        resetSearchIcon();
                        break;

                    case 6:
                        resetSearchIcon();
                        break;

                    case 5:
                        setSelectIcon();
                        break;

                    case 1:
                        setFilterIcon();
                        break;
                }
            }
        });
    }

    private void resetSearchIcon() {
        searchButton.setImageResource(R.drawable.ic_search_white_24dp);
        BaseListFragment fragment = adapter.getFragmentAt(viewPager.getCurrentItem());
        if (fragment != null) {
            fragment.handleCancel();
        }
    }

    private void setFilterIcon() {
        searchButton.setImageResource(R.drawable.ic_filter_white_24dp);
        BaseListFragment fragment = adapter.getFragmentAt(viewPager.getCurrentItem());
        if (fragment != null) {
            fragment.showSearch();
        }
    }

    private void setSelectIcon() {
        searchButton.setImageResource(R.drawable.ic_select_multiple_white_24dp);
        BaseListFragment fragment = adapter.getFragmentAt(viewPager.getCurrentItem());
        if (fragment != null) {
            fragment.showSearch();
        }
    }

    /**
     * Example: a page in mode 2 shows the filter icon and one in mode 6 the multi-select icon,
     * while every other mode, 0 included, shows the search icon. Only the icon changes here; the
     * fragment is not called.
     */
    public void setSearchIcon(int loadMode) {
        switch (loadMode) {
            case 2:
                searchButton.setImageResource(R.drawable.ic_filter_white_24dp);
                break;

            case 6:
                searchButton.setImageResource(R.drawable.ic_select_multiple_white_24dp);
                break;

            default:
                searchButton.setImageResource(R.drawable.ic_search_white_24dp);
        }
    }

    @Override
    public void onBackPressed() {
        // Back is used up in this order: close the action popup, leave search mode, leave
        // multi-select. Only then does the activity handle it.
        if (isFinishing()) {
            return;
        }

        BaseListFragment fragment = adapter.getFragmentAt(viewPager.getCurrentItem());
        if (fragment != null && fragment.isAdded()) {
            if (fragment.closeActionPopup()) {
                return;
            }

            if (fragment.isSearchMode()) {
                // performClick runs the search button's listener, so leaving search mode follows
                // the same loadMode path as a tap.
                searchButton.performClick();
                return;
            }

            if (fragment.isMultiSelectMode()) {
                fragment.resetToList();
                return;
            }
        }

        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setContentView must come before initViews, which looks views up by id. initViews must
        // come before setupListeners, which uses the searchButton found there.
        setContentView(R.layout.activity_main);

        /* Init needed states */
        initState();

        /* Initialization */
        initViews();

        /* Register listeners */
        setupListeners();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The pools are reached through getInstance rather than owned by this activity, so they
        // are emptied explicitly here when it is destroyed.
        FbAdPool.getInstance().destroyAll();
        InterstitialAdPool.getInstance().destroyAll();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Pager adapter for the two pages. It records each page's fragment by position because the
     * base adapter offers no lookup of a page's current fragment.
     */
    class TabPagerAdapter extends FragmentPagerAdapter {
        SparseArray<BaseListFragment> fragments;

        public TabPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);

            fragments = new SparseArray<>();
        }

        // Page count
        @Override
        public int getCount() {
            // Must agree with the positions handled in getItem() and in the title method.
            return 2;
        }

        // Creates the fragment of a page
        @Override
        public Fragment getItem(int position) {
            // Handles positions 0 and 1 only. Any other position gives null, which a page count of
            // 2 keeps from being requested.
            switch (position) {
                case 0:
                    return new AppListFragment();

                case 1:
                    return new ApkListFragment();

                default:
            }

            return null;
        }

        // Instantiates a page and remembers its fragment
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The base class reuses a fragment the FragmentManager already holds for this
            // position, for example after the activity is recreated. Recording the returned object
            // therefore keeps the map pointing at the live fragment. The cast requires every page
            // fragment to be a BaseListFragment.
            Object object = super.instantiateItem(container, position);
            fragments.put(position, (BaseListFragment) object);
            return object;
        }

        // Page title
        @Override
        public CharSequence getPageTitle(int position)
        {
            switch(position)
            {
                case 0:
                    return getString(R.string.apps);

                case 1:
                    return getString(R.string.apks);

                default:
                    return null;
            }
        }

        // Destroys a page and forgets its fragment
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // Once the entry is removed, getFragmentAt returns null for this page; every caller in
            // this class tests for null.
            fragments.remove(position);
        }

        public BaseListFragment getFragmentAt(int position) {
            return fragments.get(position);
        }
    }
}
