/*
 * Drives the account screens through their views as a user would, then checks both what the
 * screens show and what the stub server stored. The helpers chain the usual path: login opens
 * activation, a right code opens registration, and registration returns to login. Each step waits
 * for the next started activity through next(), so a wrong or missing answer shows up as a timeout
 * or a wrong-screen failure. Tests seed and read server.store directly to set up users and codes
 * and to verify results.
 */
package com.dormelio.gema;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Activation, registration, forgot and reset password, from the login screen as the user goes. */
public class AccountTest extends AppTest {

    /**
     * Returns the error text set on the field, or null when none is set, so it can be compared
     * with resource strings.
     */
    private static String error(Activity a, int id) {
        CharSequence e = ((TextView) a.findViewById(id)).getError();
        return e == null ? null : e.toString();
    }

    /**
     * ProgressDialog is itself an AlertDialog, so a loading dialog still on top counts as no
     * message, and waitUntil keeps polling until the answer's dialog appears.
     */
    private static String dialogMessage() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null || d instanceof ProgressDialog ? null : String.valueOf(shadowOf(d).getMessage());
    }

    /** Login, sign up, then the activation screen with its branch list stored. */
    private static ActivationActivity activationScreen() {
        click(launch(LoginActivity.class, new Intent()), R.id.btnSignUp);
        ActivationActivity activation = next(ActivationActivity.class);
        // Registration checks made later in the test rely on this stored list, which includes
        // Surabaya.
        waitUntil("branches stored", () -> prefs().getString("cabangJSON", "").contains("Surabaya"));
        return activation;
    }

    /**
     * If the code is refused no registration screen starts, so next times out and fails the test.
     */
    private static RegisterActivity activate(String nip, String name, String code) {
        ActivationActivity activation = activationScreen();
        type(activation, R.id.txtNip, nip);
        type(activation, R.id.txtName, name);
        type(activation, R.id.fieldActivationCode, code);
        click(activation, R.id.btnActivationCode);
        return next(RegisterActivity.class);
    }

    /**
     * Only fills the fields; callers click register themselves so they can check the validation
     * errors first.
     */
    private static void fill(Activity reg, String cabang, String email, String password, String confirm) {
        type(reg, R.id.cabangAutoComplete, cabang);
        type(reg, R.id.fieldEmailReg, email);
        type(reg, R.id.fieldPasswordReg, password);
        type(reg, R.id.fieldConfirmPasswordReg, confirm);
    }

    private static void logIn(Activity login, String nip, String password) {
        type(login, R.id.fieldNIPLog, nip);
        type(login, R.id.fieldPassword, password);
        click(login, R.id.btnLogin);
    }

    @Test
    public void rightCodeOpensRegistrationPrefilled() {
        // The name is typed in lower case and must reach the registration screen exactly as typed.
        RegisterActivity reg = activate("19870001", "rina wulandari", "GEMA-7781");
        assertEquals("19870001", text(reg, R.id.fieldNIPReg));
        assertEquals("rina wulandari", text(reg, R.id.fieldNameReg));
    }

    @Test
    public void activationErrorsAndHaveAccount() {
        ActivationActivity activation = activationScreen();
        // With all three fields empty, each one gets error_empty.
        click(activation, R.id.btnActivationCode);
        String empty = activation.getString(R.string.error_empty);
        assertEquals(empty, error(activation, R.id.txtNip));
        assertEquals(empty, error(activation, R.id.txtName));
        assertEquals(empty, error(activation, R.id.fieldActivationCode));

        type(activation, R.id.txtNip, "19870001");
        type(activation, R.id.txtName, "Rina Wulandari");
        // GEMA-5530 activates NIP 19870002 in the gallery test, so pairing it with 19870001 must
        // be refused.
        type(activation, R.id.fieldActivationCode, "GEMA-5530");
        click(activation, R.id.btnActivationCode);
        // The empty-field error may still stand until the server's answer replaces it.
        waitUntil("the code's error", () -> "Wrong Activation Code. ".equals(error(activation, R.id.fieldActivationCode)));
        // A refused code starts no activity.
        assertNull(shadowOf(app()).getNextStartedActivity());

        // The have-account link reopens login and finishes the activation screen.
        click(activation, R.id.txtRegister);
        next(LoginActivity.class);
        assertTrue(activation.isFinishing());
    }

    @Test
    public void registerWithGalleryPhotoThenLogIn() throws Exception {
        RegisterActivity reg = activate("19870002", "Budi Santoso", "GEMA-5530");
        // The launcher icon is a real PNG, so the stored file can be compared byte for byte.
        byte[] picture = Files.readAllBytes(Paths.get("src/main/res/drawable/ic_launcher.png"));
        pickPhoto(reg, R.id.imgPhotoReg, picture);

        fill(reg, "Bandung", "budi@corp.example", "budi123", "budi123");
        click(reg, R.id.btnRegister);
        LoginActivity login = next(LoginActivity.class);
        assertEquals("19870002", text(login, R.id.fieldNIPLog));

        JSONObject user = server.store.find("users", "nip", "19870002");
        assertEquals("Bandung", user.getString("cabang"));
        assertEquals("budi@corp.example", user.getString("email"));
        // The stored photo URL starts with the portal host; stripping the host leaves the path the
        // store's file lookup takes.
        assertArrayEquals(picture, server.store.file(user.getString("photo").replace("https://portal.example", "")));

        logIn(login, "19870002", "budi123");
        next(MainActivity.class);
        // Logging in puts the server's name and photo URL into preferences.
        assertEquals("Budi Santoso", prefs().getString("name", null));
        assertEquals(user.getString("photo"), prefs().getString("photo_url", null));
    }

    @Test
    public void registerWithoutPhotoSendsTheDefaultIcon() throws Exception {
        RegisterActivity reg = activate("19870001", "Rina Wulandari", "GEMA-7781");
        fill(reg, "Surabaya", "rina@intra.corp.example", "rina1", "rina1");
        click(reg, R.id.btnRegister);
        next(LoginActivity.class);
        // No photo was picked, yet the server holds a non-empty file for the user.
        String photo = server.store.find("users", "nip", "19870001").getString("photo");
        assertTrue(server.store.file(photo.replace("https://portal.example", "")).length > 0);
    }

    @Test
    public void accentedNameAndPasswordArriveWhole() throws Exception {
        // The accented letters in the name and password are outside ASCII. The test fails if
        // either reaches the server or the login as different text.
        String name = "D\u00e9d\u00e9 Kurniasih";
        // Seeds a code for a NIP no user has yet, tied to the accented name.
        server.store.table("activation_codes").add(new JSONObject().put("code", "GEMA-9012").put("nip", "19870003").put("name", name));
        RegisterActivity reg = activate("19870003", name, "GEMA-9012");
        fill(reg, "Jakarta", "dede@corp.example", "rahas\u00eda1", "rahas\u00eda1");
        click(reg, R.id.btnRegister);
        LoginActivity login = next(LoginActivity.class);
        assertEquals(name, server.store.find("users", "nip", "19870003").getString("name"));

        logIn(login, "19870003", "rahas\u00eda1");
        next(MainActivity.class);
        assertEquals(name, prefs().getString("name", null));
    }

    /** On a first launch no branch list is stored yet: the screen's own fetch fills it. */
    @Test
    public void registrationLoadsItsBranchList() throws Exception {
        // Depok is on the server's list but with an empty cabang_id, and the screen must still
        // refuse it.
        server.store.table("cabang").add(new JSONObject().put("cabang_id", "").put("cabang_name", "Depok"));
        // Launched directly with nip and name extras, so no branch list was stored by activation
        // first.
        RegisterActivity reg = launch(RegisterActivity.class, new Intent().putExtra("nip", "19870001").putExtra("name", "Rina Wulandari"));
        AutoCompleteTextView cabang = reg.findViewById(R.id.cabangAutoComplete);
        // The adapter is set once the screen's own branch fetch has answered.
        waitUntil("the branch list", () -> cabang.getAdapter() != null);

        fill(reg, "Depok", "rina@corp.example", "rina1", "rina1");
        click(reg, R.id.btnRegister);
        assertEquals("Invalid Cabang Selection!", error(reg, R.id.cabangAutoComplete));

        type(reg, R.id.cabangAutoComplete, "Surabaya");
        click(reg, R.id.btnRegister);
        next(LoginActivity.class);
        assertEquals("Surabaya", server.store.find("users", "nip", "19870001").getString("cabang"));
    }

    /** A branch list that cannot be fetched (HTTP 500) leaves the sign-up screens running. */
    @Test
    public void failedBranchFetchCrashesNothing() throws Exception {
        AtomicInteger asked = new AtomicInteger();
        // Every branch request throws inside the route and is counted.
        server.route("data/cabang", form -> {
            asked.incrementAndGet();
            throw new IllegalStateException("branch list unavailable");
        });
        click(launch(LoginActivity.class, new Intent()), R.id.btnSignUp);
        next(ActivationActivity.class);
        // Two branch requests are made between login and activation. The extra second after both
        // are answered gives any background thread time to crash before crashes is checked.
        waitUntil("both branch requests answered", () -> asked.get() == 2);
        Thread.sleep(1000);
        assertEquals(Collections.emptyList(), crashes);
    }

    @Test
    public void registrationRulesAndRegisteredNip() throws Exception {
        RegisterActivity reg = activate("19870001", "Rina Wulandari", "GEMA-7781");
        // Bogor is not on the branch list, a mail.example address fails the email rule, and a
        // four-character password fails the password rule, so all three errors show together.
        fill(reg, "Bogor", "rina@mail.example", "abcd", "abcd");
        click(reg, R.id.btnRegister);
        assertEquals("Invalid Cabang Selection!", error(reg, R.id.cabangAutoComplete));
        assertEquals(reg.getString(R.string.error_invalid_email), error(reg, R.id.fieldEmailReg));
        assertEquals(reg.getString(R.string.error_invalid_password), error(reg, R.id.fieldPasswordReg));

        // With a listed branch, a corp.example address and five characters, only the mismatched
        // confirmation fails, and no user is created.
        fill(reg, "Jakarta", "rina@corp.example", "abcde", "abcdf");
        click(reg, R.id.btnRegister);
        assertNull(error(reg, R.id.fieldEmailReg));
        assertNull(error(reg, R.id.fieldPasswordReg));
        assertEquals(reg.getString(R.string.error_password_different), error(reg, R.id.fieldConfirmPasswordReg));
        assertNull(server.store.find("users", "nip", "19870001"));

        // NIP 12345 already belongs to Andi Pratama, so the server refuses and his record stays as
        // it was.
        type(reg, R.id.fieldNIPReg, "12345");
        type(reg, R.id.fieldConfirmPasswordReg, "abcde");
        click(reg, R.id.btnRegister);
        waitUntil("the failure dialog", () -> dialogMessage() != null);
        assertEquals("NIP 12345 is already registered", dialogMessage());
        assertEquals("Andi Pratama", server.store.find("users", "nip", "12345").getString("name"));
    }

    @Test
    public void forgotThenResetPassword() throws Exception {
        LoginActivity login = launch(LoginActivity.class, new Intent());
        click(login, R.id.txtForgotPassword);
        ResetPasswordActivity reset = next(ResetPasswordActivity.class);
        type(reset, R.id.textNIP, "12345");
        click(reset, R.id.btnForgotPass);
        waitUntil("the toast", () -> "Verification Code Send! ".equals(ShadowToast.getTextOfLatestToast()));

        // Types the verification code that the forgot-password request stored on the user's server
        // record.
        type(reset, R.id.txtVerificationCode, server.store.find("users", "nip", "12345").getString("verification_code"));
        type(reset, R.id.txtPassword, "fr\u00e9sh55");
        type(reset, R.id.txtConfirmPassword, "fr\u00e9sh55");
        click(reset, R.id.btnSubmitFP);
        waitUntil("the toast", () -> "Password reset".equals(ShadowToast.getTextOfLatestToast()));
        // A successful reset finishes its screen and stores the new password. The old one is then
        // refused on the login screen that stayed open.
        assertTrue(reset.isFinishing());
        assertEquals("fr\u00e9sh55", server.store.find("users", "nip", "12345").getString("password"));

        logIn(login, "12345", "secret1");
        waitUntil("the error toast", () -> "Wrong NIP or password".equals(ShadowToast.getTextOfLatestToast()));
        logIn(login, "12345", "fr\u00e9sh55");
        next(MainActivity.class);
    }

    /** While the server is slow to answer, each click returns at once; the answer arrives later. */
    @Test
    public void slowNetworkLeavesTheScreensFree() throws Exception {
        // All three routes block on the latch for up to five seconds, so no request can answer
        // while the clicks run.
        CountDownLatch open = new CountDownLatch(1);
        AtomicInteger answered = new AtomicInteger();
        for (String operation : new String[] { "data/activation_code", "user/forgot_password", "user/reset_password" }) {
            server.route(operation, form -> {
                open.await(5, TimeUnit.SECONDS);
                answered.incrementAndGet();
                return new JSONObject();
            });
        }
        // The branch route is not blocked, so activationScreen still completes.
        ActivationActivity activation = activationScreen();
        type(activation, R.id.txtNip, "19870001");
        type(activation, R.id.txtName, "Rina Wulandari");
        type(activation, R.id.fieldActivationCode, "GEMA-7781");
        click(activation, R.id.btnActivationCode);
        ResetPasswordActivity reset = launch(ResetPasswordActivity.class, new Intent());
        type(reset, R.id.textNIP, "12345");
        click(reset, R.id.btnForgotPass);
        type(reset, R.id.txtVerificationCode, "123456");
        type(reset, R.id.txtPassword, "fresh55");
        type(reset, R.id.txtConfirmPassword, "fresh55");
        click(reset, R.id.btnSubmitFP);
        // No answers right after the clicks shows that none of them waited for the server.
        assertEquals(0, answered.get());

        // Releasing the latch lets all three requests answer: registration opens, the reset screen
        // finishes, and the code toast appears.
        open.countDown();
        next(RegisterActivity.class);
        waitUntil("the reset screen closed", reset::isFinishing);
        assertTrue(ShadowToast.showedToast("Verification Code Send! "));
    }

    @Test
    public void resetErrors() throws Exception {
        ResetPasswordActivity reset = launch(ResetPasswordActivity.class, new Intent());
        click(reset, R.id.btnForgotPass);
        assertEquals(reset.getString(R.string.error_field_required), error(reset, R.id.textNIP));
        type(reset, R.id.textNIP, "55555");
        click(reset, R.id.btnForgotPass);
        waitUntil("the toast", () -> "Failed! ".equals(ShadowToast.getTextOfLatestToast()));

        type(reset, R.id.txtVerificationCode, "000000");
        type(reset, R.id.txtPassword, "fresh55");
        type(reset, R.id.txtConfirmPassword, "fresh55");
        click(reset, R.id.btnSubmitFP);
        waitUntil("the failure dialog", () -> dialogMessage() != null);
        assertEquals("Wrong verification code", dialogMessage());
        assertEquals("secret1", server.store.find("users", "nip", "12345").getString("password"));
    }

    @Test
    public void noNetwork() {
        RegisterActivity reg = activate("19870001", "Rina Wulandari", "GEMA-7781");
        ActivationActivity activation = launch(ActivationActivity.class, new Intent());
        ResetPasswordActivity reset = launch(ResetPasswordActivity.class, new Intent());
        // The screens started while the network was up; only their later clicks and the next
        // launch see no active network.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        type(activation, R.id.txtNip, "19870002");
        type(activation, R.id.txtName, "Budi Santoso");
        type(activation, R.id.fieldActivationCode, "GEMA-5530");
        click(activation, R.id.btnActivationCode);
        assertEquals("No network connection available", ShadowToast.getTextOfLatestToast());

        fill(reg, "Surabaya", "rina@corp.example", "rina1", "rina1");
        click(reg, R.id.btnRegister);
        assertEquals("No network connection available", ShadowToast.getTextOfLatestToast());
        // Registration stopped for lack of network creates no user.
        assertNull(server.store.find("users", "nip", "19870001"));

        type(reset, R.id.txtVerificationCode, "000000");
        type(reset, R.id.txtPassword, "fresh55");
        type(reset, R.id.txtConfirmPassword, "fresh55");
        click(reset, R.id.btnSubmitFP);
        // The reset screen words its toast with internet where activation and registration say
        // network.
        assertEquals("No internet connection available", ShadowToast.getTextOfLatestToast());

        // Activation checks the network as it starts and reports it in a dialog, not a toast.
        launch(ActivationActivity.class, new Intent());
        assertEquals("No internet connection available\nPlease try again!", dialogMessage());
    }
}
