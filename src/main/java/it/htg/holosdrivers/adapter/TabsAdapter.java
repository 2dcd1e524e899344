package it.htg.holosdrivers.adapter;

import android.app.ActionBar;
import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import it.htg.holosdrivers.utils.DLog;

import java.util.ArrayList;

/**
 * Keeps the action bar tabs and the pages of a ViewPager in step: selecting a tab moves the pager,
 * and swiping the pager selects the tab. Each tab is a fragment class with its arguments, created
 * by the pager when the page is first needed. The activities set NAVIGATION_MODE_TABS themselves.
 */
public class TabsAdapter extends FragmentPagerAdapter implements ActionBar.TabListener, ViewPager.OnPageChangeListener {

    private static final String TAG = "TabsAdapter";

    private final Context context;
    private final ActionBar actionBar;
    private final ViewPager viewPager;
    private final FragmentManager fragmentManager;
    private final ArrayList<TabInfo> tabs = new ArrayList<>();

    /**
     * Classe e argomenti del fragment di una scheda. The same object is the tab's tag, which is how
     * a selected tab finds its page.
     */
    static final class TabInfo {
        private final Class<?> clss;
        private final Bundle args;

        TabInfo(Class<?> clss, Bundle args) {
            this.clss = clss;
            this.args = args;
        }
    }

    public TabsAdapter(FragmentActivity activity, ViewPager pager) {
        // Every page is resumed together with the activity, as the tab fragments expect, not only
        // the current one.
        super(activity.getSupportFragmentManager(), BEHAVIOR_SET_USER_VISIBLE_HINT);
        this.context = activity;
        this.actionBar = activity.getActionBar();
        this.viewPager = pager;
        this.fragmentManager = activity.getSupportFragmentManager();
        this.viewPager.setAdapter(this);
        this.viewPager.addOnPageChangeListener(this);
    }

    /**
     * Aggiunge una scheda. Tabs and pages are matched by position, so the order of the calls is
     * the order of the pages.
     *
     * @param tab   scheda dell'action bar (con il testo già impostato)
     * @param clss  classe del fragment della pagina
     * @param args  argomenti del fragment, anche null
     */
    public void addTab(ActionBar.Tab tab, Class<?> clss, Bundle args) {
        TabInfo info = new TabInfo(clss, args);
        tab.setTag(info);
        tab.setTabListener(this);
        tabs.add(info);
        // The pager learns about the new page before the action bar selects the first tab and
        // moves the pager to it.
        notifyDataSetChanged();
        actionBar.addTab(tab);
    }

    @Override
    public int getCount() {
        return tabs.size();
    }

    @Override
    public Fragment getItem(int position) {
        TabInfo info = tabs.get(position);
        DLog.v(TAG, "getItem " + position + " " + info.clss.getSimpleName());
        return Fragment.instantiate(context, info.clss.getName(), info.args);
    }

    /**
     * Returns the fragment of the page at position, or null when the pager has not created it
     * yet. FragmentPagerAdapter adds each page with the tag
     * "android:switcher:&lt;id del pager&gt;:&lt;id della pagina&gt;".
     */
    public Fragment findFragmentByPosition(int position) {
        return fragmentManager.findFragmentByTag("android:switcher:" + viewPager.getId() + ":" + getItemId(position));
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // La pagina scelta con lo swipe seleziona la scheda corrispondente
        actionBar.setSelectedNavigationItem(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, android.app.FragmentTransaction ft) {
        Object tag = tab.getTag();
        for (int i = 0; i < tabs.size(); i++) {
            if (tabs.get(i) == tag) {
                viewPager.setCurrentItem(i);
            }
        }
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, android.app.FragmentTransaction ft) {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, android.app.FragmentTransaction ft) {
    }
}
