package it.htg.holosdrivers.activity;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import it.htg.holosdrivers.AppRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {

    @Test
    public void loginWithATypedOperatorReachesTheShipmentList() throws Exception {
        try (AppRun run = AppRun.start("START=false")) {
            Activity login = run.toLogin();
            assertEquals(LoginActivity.class, login.getClass());
            Activity list = run.login(login, "OP01");
            assertEquals(BordereauActivity.class, list.getClass());
            assertEquals("OP01", list.getIntent().getStringExtra(SplashActivity.OPERATOR_CODE));
        }
    }
}
