package it.htg.holosdrivers.interfaces;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;

import it.htg.holosdrivers.model.Spe;
import it.htg.holosdrivers.utils.DLog;

/**
 * Keeps one fragment per tab. It is built on first selection, then only attached or detached, so
 * its state survives tab switches.
 */
public class ConfirmBordereauTabListener<T extends Fragment> implements ActionBar.TabListener {
    private static final String TAG = ConfirmBordereauTabListener.class.getSimpleName();
    private Spe spe;
    private Fragment mFragment;
    private final Activity mActivity;
    private final String mTag;
    private final Class<T> mClass;

    /**
     * Constructor used each time a new tab is created.
     *
     * @param activity The host activity
     * @param tag      The identifier tag for the fragment
     * @param clz      The fragment's Class, used to instantiate the fragment
     * @param spe      used for confirm bordereau
     */

    public ConfirmBordereauTabListener(Activity activity, String tag, Class<T> clz, Spe spe) {
        mActivity = activity;
        mTag = tag;
        mClass = clz;
        this.spe = spe;
        // Reuse a fragment the manager restored under this tag, if any
        mFragment = mActivity.getFragmentManager().findFragmentByTag(mTag);
    }

    /* The following are each of the ActionBar.TabListener callbacks */

    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        DLog.d(TAG, "onTabSelected mFragment " + mFragment);
        // Check if the fragment is already initialized
        if (mFragment == null) {
            // If not, instantiate and add it to the activity
            Bundle bundle = new Bundle();
            // The fragment gets spe from its arguments under the key "Spe", so both sides must use
            // the same key.
            bundle.putParcelable("Spe", spe);
            mFragment = Fragment.instantiate(mActivity, mClass.getName(), bundle);
            // Added under mTag so the fragment manager can look it up by that tag.
            ft.add(android.R.id.content, mFragment, mTag);
        } else {
            // If it exists, simply attach it in order to show it
            ft.attach(mFragment);
        }
    }

    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
        DLog.d(TAG, "onTabUnselected mFragment " + mFragment);
        if (mFragment != null) {
            // Detach the fragment, because another one is being attached
            ft.detach(mFragment);
        }
    }

    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
        // User selected the already selected tab. Usually do nothing.
    }

}
