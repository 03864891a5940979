/*
 * Drives the settings screen through helpers inherited from AppTest: each test signs a user in
 * against server, opens the main screen on its setting or signout tab, acts on views by id, then
 * checks the user row in server.store, the shared preferences or the next started activity. The
 * profile tests read and write the same user JSONObject the server updates, so photo URLs and
 * notification flags can be compared directly. Results that arrive after a click returns, such as
 * uploads, image loads and toasts, are awaited with waitUntil rather than asserted at once.
 */
package com.dormelio.gema;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.widget.ImageView;
import android.widget.Switch;

import com.google.android.gcm.GCMRegistrar;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Settings tab, the profile photo update it opens, and the sign-out tab. */
public class SettingTest extends AppTest {

    @Test
    public void switchesKeepTheirStateAcrossReopening() throws Exception {
        signIn("12345");
        // The second mainTab call fetches the tab afresh, so the checks read the state the screen
        // restores rather than the view that was just clicked; new-comment was never touched and
        // must still be off.
        click(mainTab("setting"), R.id.newPostToggle);
        MainActivity main = mainTab("setting");
        assertTrue(((Switch) main.findViewById(R.id.newPostToggle)).isChecked());
        assertFalse(((Switch) main.findViewById(R.id.newCommentToggle)).isChecked());
    }

    @Test
    public void myProfileShowsTheStoredProfileAndPhoto() throws Exception {
        // The photo is a 7-pixel PNG saved as a file by the store, and its URL is put into the
        // user row before sign-in so the profile screen loads it; the width of 7 then identifies
        // that exact image below.
        server.store.find("users", "nip", "12345").put("photo", server.store.keepFile(png(7), "andi.png"));
        signIn("12345");
        click(mainTab("setting"), R.id.myProfileTxt);
        UpdateProfileActivity profile = next(UpdateProfileActivity.class);
        assertEquals("12345", text(profile, R.id.fieldNIP));
        assertEquals("Andi Pratama", text(profile, R.id.fieldName));
        assertEquals("andi@corp.example", text(profile, R.id.fieldEmail));
        assertEquals("Jakarta", text(profile, R.id.cabangAutoComplete));
        ImageView photo = profile.findViewById(R.id.imgPhoto);
        // The photo arrives after the screen opens, so the test polls until the drawable is a
        // bitmap exactly 7 pixels wide, which tells it apart from whatever the view shows before
        // the load.
        waitUntil("the photo", () -> photo.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth() == 7);
    }

    @Test
    public void pickedPhotoIsKeptWithTheSwitchesAndLoginReturnsIt() throws Exception {
        signIn("12345");
        MainActivity main = mainTab("setting");
        // Only new-comment is toggled, so after the update the row must hold notif_comment on and
        // notif_post off, showing the switch states are sent with the photo.
        click(main, R.id.newCommentToggle);
        click(main, R.id.myProfileTxt);
        UpdateProfileActivity profile = next(UpdateProfileActivity.class);
        byte[] image = png(5);
        // A 5-pixel PNG is handed to the screen as the chosen image; its bytes are compared with
        // what the server kept.
        pickPhoto(profile, R.id.imgPhoto, image);
        click(profile, R.id.btnUpdateProfile);
        waitUntil("the result", () -> "Profile picture changed".equals(ShadowToast.getTextOfLatestToast()));

        JSONObject user = server.store.find("users", "nip", "12345");
        assertEquals("off", user.getString("notif_post"));
        assertEquals("on", user.getString("notif_comment"));
        // The stored photo value is a URL the server serves; reading it back byte for byte shows
        // the uploaded bytes were kept unchanged.
        try (InputStream in = new URL(user.getString("photo")).openStream()) {
            assertArrayEquals(image, in.readAllBytes());
        }

        // A fresh login must hand back the new photo URL and store it under photo_url, so the next
        // sessions show the updated picture.
        Activity login = launch(LoginActivity.class, new Intent());
        type(login, R.id.fieldNIPLog, "12345");
        type(login, R.id.fieldPassword, "secret1");
        click(login, R.id.btnLogin);
        next(MainActivity.class);
        assertEquals(user.getString("photo"), prefs().getString("photo_url", null));
    }

    @Test
    public void updateNeedsAPhotoALiveSessionAndANetwork() throws Exception {
        // signIn returns the live user row, kept here so the test can change its token between
        // clicks.
        JSONObject user = signIn("12345");
        UpdateProfileActivity profile = launch(UpdateProfileActivity.class, new Intent());
        // No photo has been picked yet, so the click only toasts and the server row is not
        // touched.
        click(profile, R.id.btnUpdateProfile);
        assertEquals("Please select your profile picture!", ShadowToast.getTextOfLatestToast());

        pickPhoto(profile, R.id.imgPhoto, png(5));
        // An unknown token makes the server reject the upload; the toast appears and the user's
        // photo value stays as it was.
        user.put("token", "expired");
        click(profile, R.id.btnUpdateProfile);
        waitUntil("the error", () -> "Error Occured".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", user.getString("photo"));

        user.put("token", "token-12345");
        // With no active network the click must stop before any request: the dialog count taken
        // first must not grow, since each request shows a progress dialog.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        int dialogs = ShadowDialog.getShownDialogs().size();
        click(profile, R.id.btnUpdateProfile);
        assertEquals("no request sent", dialogs, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void signOutTabClearsLoginAndPushAndStartOpensLogin() throws Exception {
        signIn("12345");
        // Marking the registration as on-server first lets the checks below see sign-out clear it.
        GCMRegistrar.setRegisteredOnServer(app(), true);
        // Opening the signout tab signs out at once, with no further tap: login opens, isLogin
        // turns false and the GCM preferences lose regId and onServer.
        MainActivity main = mainTab("signout");
        next(LoginActivity.class);
        assertFalse(prefs().getBoolean("isLogin", true));
        SharedPreferences gcm = app().getSharedPreferences("com.google.android.gcm", 0); // the GCM stand-in's
        assertFalse(gcm.contains("regId"));
        assertFalse(gcm.getBoolean("onServer", true));
        assertTrue(main.isFinishing());

        // After sign-out the launcher routes to login, since the stored login flag is now false.
        launch(DashboardActivity.class, new Intent());
        next(LoginActivity.class);
    }

    /**
     * Encodes an all-black RGB square of the given side as PNG; the side length (5 or 7) is what
     * tests use to recognise which image came back.
     */
    private static byte[] png(int size) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }
}
