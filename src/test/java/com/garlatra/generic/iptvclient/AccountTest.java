package com.garlatra.generic.iptvclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/** Account info, login and logout, through the login screen and the menu. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestIPTVPlayer.class)
public class AccountTest {

    private static LoginActivity signIn(LoginActivity login, String user, String password) {
        ((EditText) login.findViewById(R.id.login)).setText(user);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.btnSignIn).performClick();
        return login;
    }

    private static LoginActivity openLoginFromMenu(MainActivity main) {
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_login));
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    @Test
    public void wrongPasswordToastsServerMessageAndReopensLoginPrefilled() {
        LoginActivity login = signIn(openLoginFromMenu(TestIPTVPlayer.startApp().get()), "viewer", "wrong");

        LoginActivity again = TestIPTVPlayer.awaitStarted(LoginActivity.class).get();
        assertEquals("Wrong login or password", ShadowToast.getTextOfLatestToast());
        assertEquals("viewer", ((EditText) again.findViewById(R.id.login)).getText().toString());
        assertEquals("wrong", ((EditText) again.findViewById(R.id.password)).getText().toString());
        assertTrue(StaticDataHolder.isGuest);
        // The account that failed is not the guest: back does not leave without signing in.
        again.onBackPressed();
        assertFalse(again.isFinishing());
        login.onBackPressed();
        assertTrue(login.isFinishing());
    }

    @Test
    public void signInStoresAccountWarnsAndReloadsItsChannels() {
        signIn(openLoginFromMenu(TestIPTVPlayer.startApp().get()), "viewer", "secret");

        TestIPTVPlayer.awaitStarted(SplashActivity.class);
        TestIPTVPlayer.awaitStarted(MainActivity.class);
        assertEquals("Your subscription ends soon: please renew it.", ShadowToast.getTextOfLatestToast());
        assertFalse(StaticDataHolder.isGuest);
        assertEquals("viewer", StaticDataHolder.getCurrentAccountInfo().getUid());
        assertEquals(5, StaticDataHolder.getChannelsAdapter().getCount());
    }

    @Test
    public void menuOffersLoginToGuestAndLogoutReturnsToGuest() {
        MainActivity main = TestIPTVPlayer.startApp().get();
        Menu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        main.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.action_login).isVisible());
        assertFalse(menu.findItem(R.id.action_logout).isVisible());

        signIn(openLoginFromMenu(main), "viewer", "secret");
        TestIPTVPlayer.idleUntil(() -> !StaticDataHolder.isGuest && StaticDataHolder.isAdapterReady());
        main.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.action_logout).isVisible());

        main.onOptionsItemSelected(menu.findItem(R.id.action_logout));
        TestIPTVPlayer.idleUntil(() -> StaticDataHolder.isGuest && StaticDataHolder.isAdapterReady());
        assertEquals(4, StaticDataHolder.getChannelsAdapter().getCount());
    }

    @Test
    public void logoutWithoutGuestAccountOpensLoginThatMustAuthenticate() {
        TestIPTVPlayer.startApp();
        StaticDataHolder.hasGuestAccount = false;
        StaticDataHolder.logout();

        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra(LoginActivity.MUST_AUTHENTICATE, false));
    }
}
