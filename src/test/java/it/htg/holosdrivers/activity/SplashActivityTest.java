/*
 * Checks under Robolectric that the app's launcher activity starts DisclaimerActivity on its first
 * run, with the launcher found from the manifest's launch intent and not named in the test.
 */
package it.htg.holosdrivers.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void firstRunFromTheManifestAsksForTheDisclaimer() throws Exception {
        android.content.Context app = RuntimeEnvironment.getApplication();
        // The launch intent is resolved through the package manager, so the test follows whichever
        // activity the manifest declares as launcher.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull("the manifest names a launcher", launch);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());

        // setup() drives the activity through create, start and resume, so whatever it starts on
        // creation is already recorded.
        Activity splash = Robolectric.buildActivity(launcher, launch).setup().get();

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(DisclaimerActivity.class.getName(), next.getComponent().getClassName());
    }
}
