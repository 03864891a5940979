/*
 * Covers the launcher and login screens against server: DashboardActivity routes by the stored
 * login flag, and LoginActivity sends the typed NIP and password, stores the session in shared
 * preferences on success and reports failures by toast or field errors. Tests type into views,
 * click, then check the next started activity, the preferences and the latest toast, waiting with
 * waitUntil where the reply comes later.
 */
package com.dormelio.gema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowToast;
import org.junit.Test;

/** Start and login: the launcher routes by the stored login, login stores the session. */
public class StartTest extends AppTest {

    @Test
    public void freshInstallOpensLoginAndStoredLoginOpensMain() throws Exception {
        // With no stored login the launcher opens login; after signIn the same launch goes to the
        // main screen.
        launch(DashboardActivity.class, new Intent());
        next(LoginActivity.class);

        signIn("12345");
        launch(DashboardActivity.class, new Intent());
        next(MainActivity.class);
    }

    @Test
    public void loginStoresTheSessionAndOpensMain() throws Exception {
        Activity login = launch(LoginActivity.class, new Intent());
        type(login, R.id.fieldNIPLog, "12345");
        type(login, R.id.fieldPassword, "secret1");
        click(login, R.id.btnLogin);
        next(MainActivity.class);

        // The session must hold the seeded user's id, the exact token the server keeps for that
        // row and the group ids as JSON array text.
        assertTrue(prefs().getBoolean("isLogin", false));
        assertEquals("1", prefs().getString("user_id", null));
        assertEquals(server.store.find("users", "nip", "12345").getString("token"), prefs().getString("token", null));
        assertEquals("[\"1\",\"2\"]", prefs().getString("groups", null));
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() {
        Activity login = launch(LoginActivity.class, new Intent());
        type(login, R.id.fieldNIPLog, "12345");
        type(login, R.id.fieldPassword, "wrong");
        click(login, R.id.btnLogin);
        // The toast appears only once the reply is back, so the test polls for any toast before
        // checking its text, which comes from the server.
        waitUntil("the error toast", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Wrong NIP or password", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs().getBoolean("isLogin", false));
    }

    @Test
    public void replyMissingTheTokenLogsNobodyIn() {
        // This route replaces login with a reply that has no token; the app must treat it as a
        // failure, show the generic connection message, start nothing and leave isLogin false.
        server.route("user/login", form -> new JSONObject().put("user_id", "1").put("nip", "12345"));
        Activity login = launch(LoginActivity.class, new Intent());
        type(login, R.id.fieldNIPLog, "12345");
        type(login, R.id.fieldPassword, "secret1");
        click(login, R.id.btnLogin);
        waitUntil("the error toast", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Internet connection not stable", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertFalse(prefs().getBoolean("isLogin", false));
    }

    @Test
    public void emptyFieldsShowTheirErrors() {
        LoginActivity login = launch(LoginActivity.class, new Intent());
        // Clicking with both fields empty sets the required-field error on each and starts no
        // activity, so no request is made.
        click(login, R.id.btnLogin);
        String required = login.getString(R.string.error_field_required);
        assertEquals(required, ((TextView) login.findViewById(R.id.fieldNIPLog)).getError().toString());
        assertEquals(required, ((TextView) login.findViewById(R.id.fieldPassword)).getError().toString());
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void signUpLoadsBranchesAndOpensActivationAndForgotOpensReset() {
        Activity login = launch(LoginActivity.class, new Intent());
        // Sign-up opens activation and also fetches the list stored in the cabangJSON preference;
        // waiting for one known entry shows that fetch finished.
        click(login, R.id.btnSignUp);
        next(ActivationActivity.class);
        waitUntil("branches stored", () -> prefs().getString("cabangJSON", "").contains("Bandung"));

        // The login activity stays usable after activation was started: forgot-password with a
        // typed NIP opens ResetPasswordActivity.
        type(login, R.id.fieldNIPLog, "12345");
        click(login, R.id.txtForgotPassword);
        next(ResetPasswordActivity.class);
    }
}
