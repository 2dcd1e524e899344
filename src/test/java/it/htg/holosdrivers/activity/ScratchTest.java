package it.htg.holosdrivers.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import it.htg.holosdrivers.AppRun;
import it.htg.holosdrivers.fragment.LocationFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScratchTest {
    static void dump(View v, String indent) {
        System.out.println("VIEW " + indent + v.getClass().getName() + (v instanceof TextView ? " '" + ((TextView) v).getText() + "'" : "") + " vis=" + v.getVisibility());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), indent + "  ");
    }
    @Test
    public void explore() throws Exception {
        try (AppRun run = AppRun.start("START=false", "TMRMSG=0", "TMRGPS=0")) {
            Activity list = run.login(run.toLogin(), "OP01");
            for (Fragment f : ((FragmentActivity) list).getSupportFragmentManager().getFragments()) {
                System.out.println("FRAG " + f.getClass().getName() + " view=" + f.getView());
                if (f instanceof LocationFragment) dump(f.getView(), "");
            }
            list.getActionBar().setSelectedNavigationItem(4);
            AppRun.waitFor(() -> false, 1000);
            for (Fragment f : ((FragmentActivity) list).getSupportFragmentManager().getFragments()) if (f instanceof LocationFragment) dump(f.getView(), "");
        }
    }
}
