/*
 * Logs a driver in, switches the bordereau screen to its fifth navigation tab and finds the
 * LocationFragment the support fragment manager holds. On this host the map view reports that
 * Google Play services are missing, so the map never becomes ready. The private firstLoad flag is
 * read by reflection before and after a GPS fix. That shows the fix reaches the activity's GPS
 * handler while the flag stays set.
 */
package it.htg.holosdrivers.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import it.htg.holosdrivers.AppRun;
import it.htg.holosdrivers.activity.BordereauActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class MapJobsTest {

    /**
     * Depth-first search that checks the view itself before its children and returns the first
     * TextView whose text contains part, or null when no view in the tree matches.
     */
    static TextView textContaining(View v, String part) {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(part)) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView found = textContaining(((ViewGroup) v).getChildAt(i), part);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void theMapTabWaitsForTheFirstFixAndWithoutPlayServicesSaysSo() throws Exception {
        try (AppRun run = AppRun.start("START=false", "TMRMSG=0", "TMRGPS=0", "ABILITAPRECALL=false", "ABILALLTASS=false")) {
            BordereauActivity list = (BordereauActivity) run.login(run.toLogin(), "OP01");
            // Navigation items are counted from zero, so 4 selects the fifth tab.
            list.getActionBar().setSelectedNavigationItem(4);
            // The condition already holds and the timeout is zero, so this returns at once; the
            // fragments are read only after this call.
            AppRun.waitFor(() -> true, 0);
            LocationFragment map = null;
            // Keeps the last LocationFragment in the list; map stays null when there is none,
            // which the next assertion reports.
            for (Fragment f : ((FragmentActivity) list).getSupportFragmentManager().getFragments()) {
                if (f instanceof LocationFragment) map = (LocationFragment) f;
            }
            assertNotNull(map);
            // the host has no Google Play services: the map view says so and never becomes ready
            assertNotNull(textContaining(map.getView(), "Google Play services"));

            // getDeclaredField plus setAccessible reads the field whatever its access modifier.
            Field firstLoad = LocationFragment.class.getDeclaredField("firstLoad");
            firstLoad.setAccessible(true);
            assertTrue((Boolean) firstLoad.get(map));
            run.gpsFix(45.4642, 9.19);
            LocationFragment shown = map;
            // Up to 5 s for the fix to reach the handler; the latitude check after it uses a delta
            // of 0, so the value must match exactly.
            assertTrue(AppRun.waitFor(() -> list.getGpsHandler().getCurrentLocation() != null, 5000));
            assertEquals(45.4642, list.getGpsHandler().getCurrentLocation().getLatitude(), 0);
            assertTrue("no map yet: the first fix waits for it", (Boolean) firstLoad.get(shown));
        }
    }
}
