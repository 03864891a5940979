/*
 * Exercises the main screen's home feed and the post, group-picking, repost, detail and full-photo
 * screens through Robolectric against the stub server and store that AppTest provides. The
 * mainScreen and main fields are set by openMain or launch and read by feed, row and home, so
 * those helpers work only once a main screen exists. Tests first change the server's newsfeeds
 * table or its routes, then drive the screens and check both the rows shown and the records the
 * server stored. To count requests or control their order, some tests hold the server by
 * synchronizing on server.store, and others capture AsyncTask runs with
 * ShadowPausedAsyncTask.overrideExecutor, resetting the executor to null before the captured runs
 * execute.
 */
package com.dormelio.gema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dormelio.gema.model.InternalStorage;
import com.dormelio.gema.model.NewsFeed;
import com.dormelio.stub.Store;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The main screen's home feed, posting, detail with comments, and repost. */
public class FeedTest extends AppTest {

    /**
     * Kept so a test can pause and resume the main activity around a child screen; only openMain
     * sets it.
     */
    private ActivityController<MainActivity> mainScreen;
    /**
     * The main activity the feed helpers read; openMain and launch both assign it.
     */
    private MainActivity main;

    private ListView feed() {
        return (ListView) main.findViewById(R.id.listViewNewsFeed);
    }

    /**
     * Casts the adapter item to NewsFeed, so only positions holding content rows may be asked for.
     */
    private NewsFeed row(int position) {
        return (NewsFeed) feed().getItemAtPosition(position);
    }

    private void openMain(String top) {
        mainScreen = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
        main = mainScreen.get();
        // Waits for more than one row, with the expected post on top, before the test reads the
        // feed.
        waitUntil("the feed", () -> feed().getCount() > 1 && row(0).getContent().equals(top));
    }

    /** As waitUntil, letting frame time pass too, so that the views lay out again (scroll, focus). */
    private static void waitForLayout(String what, BooleanSupplier condition) {
        // Each poll first moves the main looper 20 ms ahead, so delayed layout and scroll
        // callbacks get to run before the condition is checked.
        waitUntil(what, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return condition.getAsBoolean();
        });
    }

    private HomeFragment home() {
        return (HomeFragment) main.getSupportFragmentManager().findFragmentByTag("home");
    }

    private List<JSONObject> posts() {
        // The store's newsfeeds table; rows added to it show up in later feed replies.
        return server.store.table("newsfeeds");
    }

    /**
     * Picks the named groups in PickGroupActivity and hands its answer to the screen that opened
     * it; returns the groups it offered.
     */
    private List<Object> pickGroups(Activity opener, String... names) {
        // Records every offered item first, then clicks each row whose item equals a wanted name;
        // a name that is not offered is skipped, and a repeated name clicks its row again.
        PickGroupActivity pick = next(PickGroupActivity.class);
        waitUntil("the groups", () -> pick.getListAdapter() != null);
        ListView list = pick.getListView();
        List<Object> offered = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            offered.add(list.getItemAtPosition(i));
        }
        for (String name : names) {
            for (int i = 0; i < list.getCount(); i++) {
                if (list.getItemAtPosition(i).equals(name)) {
                    list.performItemClick(list.getChildAt(i), i, i);
                }
            }
        }
        // Done sets PickGroupActivity's result; receiveResult then hands that intent to the opener
        // with RESULT_OK, keyed by the pick activity's own intent.
        shadowOf(pick).clickMenuItem(R.id.done);
        shadowOf(opener).receiveResult(pick.getIntent(), Activity.RESULT_OK, shadowOf(pick).getResultIntent());
        return offered;
    }

    /** A 64 x 40 picture. */
    private static File photo() throws Exception {
        File file = File.createTempFile("photo", ".png");
        // The pixels keep their initial values; only the size and the PNG bytes matter, and 64 is
        // the width photoWidth checks later.
        ImageIO.write(new BufferedImage(64, 40, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    /** The gallery: one picture, whose DATA column is the file's path. */
    public static class Gallery extends ContentProvider {
        /**
         * Must be set before the provider is queried or opened, because query and openFile both
         * read it.
         */
        static File picture;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Returns one row whatever the uri or selection, so any code that turns a content uri
            // into a file path gets the temp file's path.
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[] {picture.getPath()});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // A read-only descriptor over the same file, for code that opens the uri as a stream.
            return ParcelFileDescriptor.open(picture, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes are not supported: insert returns null, and delete and update report no rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void homeShowsTheCacheThenTheServerRefreshesAndPagesOlderPostsUntilNoneAreLeft() throws Exception {
        signIn("12345");
        NewsFeed cached = new NewsFeed();
        cached.setContent("Cached post");
        cached.setFile_url("none");
        cached.setDate("2026-01-01 08:00:00");
        cached.setGroup_repost("allowed");
        // Eight copies of one cached post are saved under listNewsfeed12345 before launch, so the
        // screen must show them before any reply arrives.
        InternalStorage.writeObject(app(), "listNewsfeed12345", new ArrayList<>(Collections.nCopies(8, cached)));

        synchronized (server.store) { // the server answers once the cached list has been seen
            main = launch(MainActivity.class, new Intent());
            assertEquals("Cached post", row(0).getContent());
        }
        // Once the lock is released the server's feed replaces the cache, and the saved list is
        // rewritten with the ten posts of the first page.
        waitUntil("the server's feed", () -> row(0).getContent().equals("Meeting moved to 3 pm"));
        assertEquals("Andi Pratama", text(feed().getChildAt(0), R.id.name));
        assertEquals("All Staff", row(0).getFromGroupName());
        assertEquals(10, ((List<?>) InternalStorage.readObject(app(), "listNewsfeed12345")).size());

        // A thirteenth post dated now, which the refresh must place at the top.
        posts().add(new JSONObject().put("newsfeed_id", "13").put("user_id", "2").put("group_id", "2")
                .put("type", "thoughts").put("content", "Fresh news").put("file", "none").put("date", Store.now()));
        home().onRefresh();
        waitUntil("the refreshed feed", () -> row(0).getContent().equals("Fresh news"));

        // Selecting the last position brings the footer into view, which loads older posts; the 13
        // counts content rows and leaves out the footer.
        feed().setSelection(feed().getCount() - 1);
        waitForLayout("older posts", () -> feed().getAdapter().getCount() - feed().getFooterViewsCount() == 13);
        assertEquals("Welcome to Gema", row(12).getContent());
        feed().setSelection(feed().getCount() - 1);
        // A second scroll finds no older posts left, and the footer is removed to mark the end of
        // the feed.
        waitForLayout("the end of the feed", () -> feed().getFooterViewsCount() == 0);

        // A refresh puts the footer back and paging starts over, so scrolling loads the same 13
        // rows again.
        home().onRefresh();
        waitUntil("the feed refreshed", () -> feed().getFooterViewsCount() == 1);
        feed().setSelection(feed().getCount() - 1);
        waitForLayout("older posts again", () -> feed().getAdapter().getCount() - feed().getFooterViewsCount() == 13);
    }

    @Test
    public void aUserInNoGroupGetsAnEmptyFeedThatOpensAgain() throws Exception {
        // Empties the user's group list in the store, so the feed reply holds no posts.
        signIn("12345").put("group", new JSONArray());
        main = launch(MainActivity.class, new Intent());
        waitUntil("the empty feed", () -> feed().getAdapter() != null);
        // A second launch must still build the list; with no posts, every row the list counts is a
        // footer.
        main = launch(MainActivity.class, new Intent());
        assertEquals(feed().getFooterViewsCount(), feed().getCount());
    }

    @Test
    public void postWithAPhotoToPickedGroupsShowsInTheFeed() throws Exception {
        signIn("67890");
        openMain("Meeting moved to 3 pm");
        click(main, R.id.btnPost);
        // Main is paused while PostActivity is in front, so that its later resume can start the
        // feed reload counted below.
        mainScreen.pause();
        PostActivity post = next(PostActivity.class);
        type(post, R.id.txtPost, "Stand-up at nine");
        click(post, R.id.txtGroup);
        // Exactly these two groups are offered, in this order, and both are picked.
        assertEquals(Arrays.asList("Sales", "Operations"), pickGroups(post, "Sales", "Operations"));
        assertEquals("Sales, Operations", text(post.getWindow().getDecorView(), R.id.txtGroup));

        Gallery.picture = photo();
        // Registers Gallery under the gallery.test authority that the picked uri below points at.
        Robolectric.setupContentProvider(Gallery.class, "gallery.test");
        click(post, R.id.btnAttachPhoto);
        // Item 1 of the attach dialog leads to the gallery pick; item 0 leads to the camera.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1);
        Intent chooser = shadowOf(app()).getNextStartedActivity();
        shadowOf(post).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery.test/1")));
        assertEquals(View.VISIBLE, post.findViewById(R.id.imageViewFile).getVisibility());

        click(post, R.id.btnPost);
        waitUntil("the post sent", post::isFinishing);
        JSONObject sent = posts().get(posts().size() - 1);
        assertEquals("Stand-up at nine", sent.getString("content"));
        assertEquals("photos", sent.getString("type"));
        // The last stored record belongs to group 3, Operations, the second group picked; Sales is
        // group 2.
        assertEquals("3", sent.getString("group_id"));
        // The stored file URL is fetched and compared byte for byte with the picked picture, so
        // the upload must keep the image intact.
        try (InputStream in = new URL(sent.getString("file")).openStream()) {
            assertTrue(Arrays.equals(Files.readAllBytes(Gallery.picture.toPath()), in.readAllBytes()));
        }

        List<Runnable> requests = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(requests::add); // requests wait here to be counted
        // Delivering PostActivity's result and resuming main could each start a feed load;
        // capturing the tasks lets the test require exactly one.
        shadowOf(main).receiveResult(post.getIntent(), Activity.RESULT_OK, null);
        mainScreen.resume();
        ShadowPausedAsyncTask.overrideExecutor(null);
        assertEquals("feed loads on return", 1, requests.size());
        requests.get(0).run();
        waitUntil("the new post in the feed", () -> row(0).getContent().equals("Stand-up at nine"));
        assertEquals(sent.getString("file"), row(0).getFile_url());
        // The feed still shows one page of ten content rows after the new post.
        assertEquals(10, feed().getCount() - feed().getFooterViewsCount());
    }

    @Test
    public void postNeedsTextAndAGroupAndANetworkThenSendsTextAlone() throws Exception {
        signIn("12345");
        PostActivity post = launch(PostActivity.class, new Intent());
        int before = posts().size();
        click(post, R.id.btnPost);
        // With both fields empty, the post button sets the same error on each field and sends
        // nothing.
        assertEquals(post.getString(R.string.error_empty), ((TextView) post.findViewById(R.id.txtPost)).getError());
        assertEquals(post.getString(R.string.error_empty), ((TextView) post.findViewById(R.id.txtGroup)).getError());

        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network, tapping the group field shows a toast instead of opening the
        // picker; the saved NetworkInfo is restored afterwards.
        shadowOf(cm).setActiveNetworkInfo(null);
        click(post, R.id.txtGroup);
        assertEquals("No internet connection available", ShadowToast.getTextOfLatestToast());
        shadowOf(cm).setActiveNetworkInfo(network);
        // None of the refused attempts added a record.
        assertEquals(before, posts().size());

        type(post, R.id.txtPost, "Coffee machine fixed");
        click(post, R.id.txtGroup);
        pickGroups(post, "Sales");
        click(post, R.id.btnPost);
        waitUntil("the post sent", post::isFinishing);
        JSONObject sent = posts().get(before);
        assertEquals("Coffee machine fixed", sent.getString("content"));
        // Without an attachment the record's type is thoughts and its file is the literal none.
        assertEquals("thoughts", sent.getString("type"));
        assertEquals("none", sent.getString("file"));
        assertEquals("2", sent.getString("group_id"));
    }

    @Test
    public void detailShowsThePostTakesACommentAndOpensThePhoto() throws Exception {
        signIn("12345");
        byte[] png = Files.readAllBytes(photo().toPath());
        posts().add(new JSONObject().put("newsfeed_id", "13").put("user_id", "2").put("group_id", "2").put("type", "photos")
                .put("content", "New showroom").put("file", server.store.keepFile(png, "room.png")).put("date", Store.now()));
        openMain("New showroom");
        feed().getChildAt(0).performClick();
        NewsFeedDetailActivity detail = next(NewsFeedDetailActivity.class);
        View screen = detail.getWindow().getDecorView();
        waitUntil("the post", () -> text(screen, R.id.name).equals("Sari Dewi"));
        assertEquals("New showroom", text(screen, R.id.txtStatusMsg));
        // The comment text view stays hidden while the post has no comments.
        assertEquals(View.GONE, detail.findViewById(R.id.commentText).getVisibility());

        type(detail, R.id.commentField, "Looks great");
        // Gives the comment field focus, as typing into it would, before the send button is
        // clicked.
        shadowOf(detail).setCurrentFocus(detail.findViewById(R.id.commentField));
        click(detail, R.id.btnComment);
        waitUntil("the comment", () -> ((ViewGroup) detail.findViewById(R.id.commentListLayout)).getChildCount() == 1);
        assertEquals("Looks great", text(screen, R.id.tv_comment_content));
        assertEquals("Andi Pratama", text(screen, R.id.tv_author_name));

        click(detail, R.id.feedImage1);
        // The photo activity is built from the intent that tapping the image started.
        ActivityController<PhotoFullActivity> full = Robolectric.buildActivity(PhotoFullActivity.class,
                shadowOf(app()).getNextStartedActivity()).setup();
        waitUntil("the photo", () -> photoWidth(full.get()) == 64);
        full.recreate(); // turned sideways
        // After the rebuild the photo must load again at the picture's 64-pixel width.
        waitUntil("the photo again", () -> photoWidth(full.get()) == 64);

        // Row 1's detail lists its existing comment, but its comment field and button stay hidden.
        feed().getChildAt(1).performClick();
        NewsFeedDetailActivity inDefault = next(NewsFeedDetailActivity.class);
        waitUntil("the comments", () -> text(inDefault.getWindow().getDecorView(), R.id.tv_comment_content).equals("Noted, thanks"));
        assertEquals(View.GONE, inDefault.findViewById(R.id.commentField).getVisibility());
        assertEquals(View.GONE, inDefault.findViewById(R.id.btnComment).getVisibility());
    }

    private static int photoWidth(PhotoFullActivity full) {
        // The cast assumes the image view already holds a BitmapDrawable.
        return ((BitmapDrawable) ((ImageView) full.findViewById(R.id.iv_photo)).getDrawable()).getBitmap().getWidth();
    }

    @Test
    public void repostGoesToAnotherGroupAndShowsInTheFeed() throws Exception {
        signIn("67890");
        openMain("Meeting moved to 3 pm");
        // The top post offers no repost link, while row 1 does.
        assertEquals(View.GONE, feed().getChildAt(0).findViewById(R.id.txtRepost).getVisibility());
        feed().getChildAt(1).findViewById(R.id.txtRepost).performClick();
        RepostActivity repost = next(RepostActivity.class);
        click(repost, R.id.btnSelectGroup);
        assertEquals(Arrays.asList("Operations"), pickGroups(repost, "Operations"));
        click(repost, R.id.btnPost);
        waitUntil("the repost sent", repost::isFinishing);

        home().onRefresh();
        // The refreshed top row is the repost, told from the original by its group name.
        waitUntil("the repost in the feed", () -> row(0).getFromGroupName().equals("Operations"));
        assertEquals("Great week, everyone", row(0).getContent());
    }

    @Test
    public void anExpiredSessionOnTheFeedScreensReturnsToLogin() throws Exception {
        signIn("12345");
        // A saved token that no longer matches the store's makes the first request come back as an
        // expired session.
        prefs().edit().putString("token", "stale").commit();
        launch(MainActivity.class, new Intent());
        next(LoginActivity.class);
        assertEquals("Session Expired", ShadowToast.getTextOfLatestToast());
        // The default true means a missing isLogin key also fails this check.
        assertFalse(prefs().getBoolean("isLogin", true));

        // Each of these screens, launched with the stale token still saved, must also send the
        // user back to login.
        launch(PickGroupActivity.class, new Intent().putExtra("action", "post"));
        next(LoginActivity.class);
        launch(NewsFeedDetailActivity.class, new Intent().putExtra("newsfeed_id", "11").putExtra("group_type", "public"));
        next(LoginActivity.class);
    }

    @Test
    public void scrollingDownALongFeedAsksForEachOlderPageOnce() throws Exception {
        signIn("12345");
        // Adds thirty posts, ids 13 to 42, so three older pages follow the first page.
        for (int id = 13; id <= 42; id++) {
            posts().add(new JSONObject().put("newsfeed_id", String.valueOf(id)).put("user_id", "2").put("group_id", "2")
                    .put("type", "thoughts").put("content", "Note " + id).put("file", "none").put("date", Store.now()));
        }
        openMain("Note 42");
        AbsListView.OnScrollListener scroll = shadowOf(feed()).getOnScrollListener();
        // Each pass expects the list to grow by ten rows: 20, then 30, then 40.
        for (int shown = 20; shown <= 40; shown += 10) {
            List<Runnable> requests = new ArrayList<>();
            ShadowPausedAsyncTask.overrideExecutor(requests::add); // requests wait here to be counted
            for (int frame = 0; frame < 3; frame++) { // a fling reports the footer in view frame after frame
                // The arguments tell onScroll the last row is in view: first visible count - 1,
                // one visible item, count in total.
                scroll.onScroll(feed(), feed().getCount() - 1, 1, feed().getCount());
            }
            ShadowPausedAsyncTask.overrideExecutor(null);
            for (Runnable request : requests) {
                request.run();
            }
            // However many times the footer is reported within one pass, only one older-page
            // request may be queued.
            assertEquals("older posts asked for", 1, requests.size());
            // Copied into a local for the lambda, since the loop variable changes.
            int rows = shown;
            waitUntil("older posts", () -> feed().getAdapter().getCount() - feed().getFooterViewsCount() == rows);
        }
        // After three pages, rows 0 to 29 hold the added notes newest first, so row 29 is Note 13.
        assertEquals("Note 13", row(29).getContent());
    }

    @Test
    public void aTapOnTheFooterDoesNothingAndARowTappedDuringARefreshOpensThatRow() throws Exception {
        signIn("12345");
        openMain("Meeting moved to 3 pm");
        int footer = feed().getCount() - 1;
        // The footer is clicked with a null view; no activity may start.
        feed().performItemClick(null, footer, feed().getItemIdAtPosition(footer));
        assertNull(shadowOf(app()).getNextStartedActivity());

        String shown = row(1).get_id();
        synchronized (server.store) { // the refresh waits for the server
            home().onRefresh();
            // Moves the main looper 1.1 s ahead while the server is still blocked, so the row tap
            // lands mid-refresh.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
            feed().performItemClick(feed().getChildAt(1), 1, feed().getItemIdAtPosition(1)); // as the keypad's centre key
        }
        // The detail that opens must be for the post that was in row 1 before the refresh.
        assertEquals(shown, shadowOf(app()).getNextStartedActivity().getStringExtra("newsfeed_id"));
    }

    @Test
    public void repliesTheFeedScreensCannotReadShowAMessage() throws Exception {
        signIn("12345");
        // The reply claims every key through has yet holds none, so reading any field fails and
        // the feed must fall back to the unstable-connection toast.
        server.route("newsfeed/get_all", form -> new JSONObject() {
            @Override
            public boolean has(String name) {
                return true; // so the server adds no err_no to this reply
            }
        });
        launch(MainActivity.class, new Intent());
        waitUntil("the feed's message", () -> "Internet connection not stable".equals(ShadowToast.getTextOfLatestToast()));

        server.route("newsfeed/detail", form -> new JSONObject()); // a success without the post
        NewsFeedDetailActivity detail = launch(NewsFeedDetailActivity.class,
                new Intent().putExtra("newsfeed_id", "11").putExtra("group_type", "public"));
        // The detail screen closes itself and shows the same toast.
        waitUntil("the detail closed", detail::isFinishing);
        assertEquals("Internet connection not stable", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFeedLoadThatEndsAfterTheScreenClosesIsDropped() throws Exception {
        signIn("12345");
        synchronized (server.store) { // the feed comes once the screen is gone
            Robolectric.buildActivity(MainActivity.class, new Intent()).setup().pause().stop().destroy();
        }
        // The wait ends once old_id is written to preferences, which marks the end of the load
        // here, or once a crash is recorded.
        waitUntil("the load's end", () -> prefs().contains("old_id") || !crashes.isEmpty());
        // A further 300 ms gives any late work a chance to throw before the crash list is checked.
        Thread.sleep(300);
        assertEquals(Collections.emptyList(), crashes);
    }

    @Test
    public void aPostOrRepostTheServerRefusesKeepsItsScreenOpenWithTheReason() throws Exception {
        JSONObject user = signIn("67890");
        PostActivity post = launch(PostActivity.class, new Intent());
        type(post, R.id.txtPost, "Quarterly review on Monday");
        click(post, R.id.txtGroup);
        pickGroups(post, "Sales");
        RepostActivity repost = launch(RepostActivity.class,
                new Intent().putExtra("newsfeed_id", "11").putExtra("group_id", "2").putExtra("group_name", "Sales"));
        click(repost, R.id.btnSelectGroup);
        pickGroups(repost, "Operations");
        user.put("group", new JSONArray().put(new JSONObject().put("group_id", "1"))); // left both groups meanwhile
        int before = posts().size();

        // The server's reason arrives as a toast, while the screen stays open with its text.
        click(post, R.id.btnPost);
        waitUntil("the post's reason", () -> "You are not a member of group 2".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(post.isFinishing());
        assertEquals("Quarterly review on Monday", text(post, R.id.txtPost));

        click(repost, R.id.btnPost);
        waitUntil("the repost's reason", () -> "You are not a member of group 3".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(repost.isFinishing());
        assertEquals(before, posts().size());
    }

    @Test
    public void aCameraShotReachesThePostScreenRebuiltWhileTheCameraWasOpen() throws Exception {
        signIn("12345");
        // A fake camera entry makes ACTION_IMAGE_CAPTURE resolve, so the post screen can start the
        // capture.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera.test";
        camera.activityInfo.name = "camera.test.Camera";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
        ActivityController<PostActivity> screen = Robolectric.buildActivity(PostActivity.class, new Intent()).setup();
        click(screen.get(), R.id.btnAttachPhoto);
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
        Intent capture = shadowOf(app()).getNextStartedActivity();
        // EXTRA_OUTPUT names the file the camera should write; the test writes the photo there
        // itself after the recreate.
        Uri shot = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);

        screen.recreate(); // the system let the screen go while the camera was in front
        Files.copy(photo().toPath(), new File(shot.getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        PostActivity post = screen.get();
        // The result reaches the rebuilt activity without data, so the screen must find the shot
        // through the output uri it chose before being recreated.
        shadowOf(post).receiveResult(capture, Activity.RESULT_OK, null);
        assertEquals(View.VISIBLE, post.findViewById(R.id.imageViewFile).getVisibility());
    }

    @Test
    public void postsAndCommentsInAnotherScriptArriveAndReadWhole() throws Exception {
        signIn("12345");
        String news = String.join("", Collections.nCopies(120, "会議は午後三時に変更。")); // over 3 KB as UTF-8
        posts().add(new JSONObject().put("newsfeed_id", "13").put("user_id", "2").put("group_id", "2")
                .put("type", "thoughts").put("content", news).put("file", "none").put("date", Store.now()));
        openMain(news);
        feed().getChildAt(0).performClick();
        NewsFeedDetailActivity detail = next(NewsFeedDetailActivity.class);
        // The detail must show the long post in full, not cut off partway.
        waitUntil("the post", () -> text(detail, R.id.txtStatusMsg).equals(news));

        // The comment mixes an emoji and a dash, and both must come back unchanged.
        type(detail, R.id.commentField, "Setuju 👍 — terima kasih");
        shadowOf(detail).setCurrentFocus(detail.findViewById(R.id.commentField));
        click(detail, R.id.btnComment);
        waitUntil("the comment", () -> ((ViewGroup) detail.findViewById(R.id.commentListLayout)).getChildCount() == 1);
        assertEquals("Setuju 👍 — terima kasih", text(detail, R.id.tv_comment_content));

        PostActivity post = launch(PostActivity.class, new Intent());
        type(post, R.id.txtPost, "Café baru di lantai 2 ☕");
        click(post, R.id.txtGroup);
        pickGroups(post, "Sales");
        click(post, R.id.btnPost);
        waitUntil("the post sent", post::isFinishing);
        // The stored content must match the typed text exactly, including the accent and the
        // symbol.
        assertEquals("Café baru di lantai 2 ☕", posts().get(posts().size() - 1).getString("content"));
    }
}
