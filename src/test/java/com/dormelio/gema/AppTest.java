/*
 * Base for the screen tests. Before each test it starts the stub server and a crash recorder, and
 * it gives helpers that act on views, follow started activities and serve a fake gallery.
 * Robolectric queues main-looper work, so every wait goes through waitUntil. waitUntil runs the
 * main looper between checks while the app's background threads and the server keep going in real
 * time. Session data goes through the same preferences file the app reads.
 */
package com.dormelio.gema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.dormelio.stub.StubServer;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Screens driven as a user would, against the stub server (started once, seeded before each test). */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected StubServer server;

    /** What the app's background threads threw during the test, as a device would crash on. */
    protected final List<Throwable> crashes = new CopyOnWriteArrayList<>();
    /**
     * Holds the handler that was the default before the test, so restoreCrashes can put it back
     * and recording does not carry into later tests.
     */
    private Thread.UncaughtExceptionHandler crashHandler;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start();
    }

    @Before
    public void catchCrashes() {
        crashHandler = Thread.getDefaultUncaughtExceptionHandler();
        // Uncaught throwables from any thread are recorded instead of reaching the earlier
        // handler, so a test can assert the list is empty.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
    }

    @After
    public void restoreCrashes() {
        Thread.setDefaultUncaughtExceptionHandler(crashHandler);
    }

    /** The crashes whose stack passes through a class whose name starts with the prefix. */
    protected List<Throwable> crashesIn(String classPrefix) {
        List<Throwable> found = new ArrayList<>();
        for (Throwable e : crashes) {
            for (StackTraceElement at : e.getStackTrace()) {
                if (at.getClassName().startsWith(classPrefix)) {
                    found.add(e);
                    break;
                }
            }
        }
        return found;
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    protected static SharedPreferences prefs() {
        // Uses the same file and private mode the app reads, named by the preference_file_key
        // string.
        return app().getSharedPreferences(app().getString(R.string.preference_file_key), Context.MODE_PRIVATE);
    }

    /** Runs the main looper until the condition holds, while the app's background work goes on. */
    protected static void waitUntil(String what, BooleanSupplier condition) {
        // Gives up after twenty seconds with fail. The condition is checked after each idle, so
        // anything the app posted back, such as an AsyncTask result, has already run.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                // The pause lets worker threads and the server progress between looper passes.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    /** Lets the app's background work go on for a second while the main looper runs. */
    protected static void settle() {
        long end = System.currentTimeMillis() + 1000;
        // Waiting on the clock through waitUntil keeps the main looper running for the whole
        // second, which a bare sleep would not.
        waitUntil("a second", () -> System.currentTimeMillis() > end);
    }

    /** Starts the activity as the launcher or another screen would, through onResume. */
    protected static <T extends Activity> T launch(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start, post-create and resume, and makes it
        // visible.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Opens the main screen, shown with window focus, on one of its tabs, as a user selecting it (Robolectric draws no tab buttons). */
    protected static MainActivity mainTab(String tag) {
        // Window focus and the idle after the tab switch let the work the tab posts on showing run
        // before the test looks.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().windowFocusChanged(true).get();
        ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTabByTag(tag);
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** Waits for the next activity the app starts and opens it, as Android would. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T next(Class<T> expected) {
        Intent[] started = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so each start is seen once; the
        // array carries the intent out of the lambda.
        waitUntil("a started activity", () -> (started[0] = shadowOf(app()).getNextStartedActivity()) != null);
        Intent intent = started[0];
        // A different screen fails here with both class names, rather than with a cast error
        // later.
        if (!expected.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("started " + intent.getComponent().getClassName() + ", not " + expected.getName());
        }
        // Launching with the captured intent keeps the extras the app put in it.
        return launch(expected, intent);
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        // A missing view fails with an assertion here instead of a NullPointerException.
        assertNotNull(view);
        view.performClick();
    }

    /** Picks the image from the gallery as a user would: a media provider hands back its file. */
    protected static void pickPhoto(Activity activity, int button, byte[] image) throws Exception {
        File file = File.createTempFile("photo", ".png");
        Files.write(file.toPath(), image);
        // The static field is how the provider that Robolectric creates finds the file.
        Gallery.picture = file;
        Robolectric.setupContentProvider(Gallery.class, "gallery");
        click(activity, button);
        Intent pick = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Answers the pick with a content URI, which the app resolves through the Gallery provider
        // to the temporary file.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery/1")));
    }

    /** The gallery: one picture, its file at {@link #picture}. */
    public static class Gallery extends ContentProvider {
        static File picture;

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            // Every query, whatever the URI, returns one row whose DATA column is the file's path.
            MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
            c.addRow(new Object[] { picture.getPath() });
            return c;
        }
        @Override public ParcelFileDescriptor openFile(Uri u, String mode) throws FileNotFoundException {
            // The file is opened read-only, whatever mode is asked for.
            return ParcelFileDescriptor.open(picture, ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public String getType(Uri u) { return "image/png"; }
        /**
         * Writes are refused: insert returns null, and delete and update change nothing.
         */
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /** Logs the user in on the server and stores the session as LoginActivity does. */
    protected JSONObject signIn(String nip) throws Exception {
        JSONObject user = server.store.find("users", "nip", nip);
        // Gives the server record a predictable token, token-<nip>, matching the one saved below.
        user.put("token", "token-" + nip);
        prefs().edit().putBoolean("isLogin", true).putString("token", user.getString("token"))
                .putString("user_id", user.getString("user_id")).putString("nip", nip)
                .putString("name", user.getString("name")).putString("email", user.getString("email"))
                .putString("cabang", user.getString("cabang")).putString("photo_url", user.getString("photo"))
                .commit();
        return user;
    }
}
