/*
 * Covers two message paths that both open posts in NotificationDetailActivity. Server-kept
 * messages are listed by NotificationActivity. GCM push messages are stored in the preferences and
 * listed by GemaNotifActivity. A push goes through push, which broadcasts the GCM intent and then
 * runs the started GCMIntentService by hand, because Robolectric records started services without
 * running them; runGcmService is also how the registration id reaches the server. row builds a row
 * afresh from a list's adapter and comments counts the comment views on a detail screen, so the
 * assertions do not depend on what is laid out.
 */
package com.dormelio.gema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dormelio.gema.task.CreateCommentAsyncTask;

import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Messages from the server (NotificationActivity) and push notifications (GemaNotifActivity). */
public class NotificationTest extends AppTest {

    /** The row the list shows at the position. */
    private static View row(Activity list, int position) {
        // getView with no view to reuse builds the row for the position even when the list has not
        // laid it out.
        ListView rows = list.findViewById(R.id.listViewNotification);
        return rows.getAdapter().getView(position, null, rows);
    }

    private static int comments(Activity detail) {
        // Each comment on the detail screen is one child of this layout, so the count equals the
        // comments displayed.
        return ((ViewGroup) detail.findViewById(R.id.commentListLayout)).getChildCount();
    }

    /** The GCM service handles what the app started it with, as Android would run it. */
    private static void runGcmService() {
        // Runs the main looper first so that a startService posted there is recorded before the
        // next started service is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Builds the service from the recorded intent and delivers it once, with no flags and
        // start id 1.
        Robolectric.buildService(GCMIntentService.class, shadowOf(app()).getNextStartedService()).create().startCommand(0, 1);
    }

    /** GCM delivers a push message to the app's receiver. */
    private static void push(String newsId, String message) {
        // Registers media info for the default notification sound so the shadow MediaPlayer
        // accepts that source when the notification plays it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(),
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)), new ShadowMediaPlayer.MediaInfo());
        // The extras are named as the GCM receiver reads them. A null newsId sends a push without
        // its id.
        app().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("news_id", newsId).putExtra("message", message));
        runGcmService();
        // The service stores each message in the "notif" preference, so its appearing there marks
        // the push as fully handled.
        waitUntil("the message stored", () -> prefs().getString("notif", "").contains(message));
    }

    @Test
    public void commentByAnotherUserIsListedAndOpensThePostToCommentOn() throws Exception {
        // User 67890 comments on post 6, whose author is 12345.
        signIn("67890");
        Activity feedDetail = launch(NewsFeedDetailActivity.class,
                new Intent().putExtra("newsfeed_id", "6").putExtra("group_type", "public"));
        waitUntil("the post", () -> !text(feedDetail.getWindow().getDecorView(), R.id.txtStatusMsg).isEmpty());
        // the request the feed detail's comment button sends (its click also hides the keyboard,
        // which finds no focused view under Robolectric once the progress dialog shows)
        new CreateCommentAsyncTask(feedDetail).execute("sharing", "comment", "2", "token-67890", "newsfeed", "6", "Count me in");
        // The server turns the comment into one message for the post's author.
        waitUntil("the message to the author", () -> !server.store.table("messages").isEmpty());

        signIn("12345");
        MainActivity main = launch(MainActivity.class, new Intent());
        shadowOf(main).clickMenuItem(R.id.action_messages);
        NotificationActivity list = next(NotificationActivity.class);
        ListView rows = list.findViewById(R.id.listViewNotification);
        waitUntil("the messages", () -> rows.getAdapter() != null);
        assertEquals(1, rows.getCount());
        assertEquals("Sari Dewi", text(row(list, 0), R.id.tv_author_name));
        assertEquals("Sari Dewi commented on your post", text(row(list, 0), R.id.tv_comment_content));

        // Opening the message marks it read on the server and shows the post with its one comment.
        shadowOf(rows).performItemClick(0);
        NotificationDetailActivity detail = next(NotificationDetailActivity.class);
        waitUntil("the post with its comment", () -> comments(detail) == 1);
        assertEquals(1, server.store.table("messages").get(0).getInt("read"));
        View screen = detail.getWindow().getDecorView();
        assertEquals("Team lunch on Thursday", text(screen, R.id.txtStatusMsg));
        assertEquals("Count me in", text(screen, R.id.tv_comment_content));

        // The author's reply is stored as the third comment (index 2). It makes no new message
        // because the post is the author's own.
        type(detail, R.id.commentField, "See you there");
        click(detail, R.id.btnComment);
        waitUntil("the new comment", () -> comments(detail) == 2);
        assertEquals("See you there", server.store.table("comments").get(2).getString("message"));
        assertEquals("the author's own comment makes no message", 1, server.store.table("messages").size());
    }

    @Test
    public void pushIsUploadedNotifiedStoredListedAndOpened() throws Exception {
        JSONObject andi = signIn("12345");
        MainActivity main = launch(MainActivity.class, new Intent());
        // Launching MainActivity starts GCM registration. Running the service sends the
        // registration id to the server as push_token, with device type 2.
        runGcmService();
        waitUntil("the registration id on the server", () -> andi.has("push_token"));
        assertEquals("2", andi.getString("device_type"));

        shadowOf(main).clickMenuItem(R.id.action_notifications);
        Activity list = next(GemaNotifActivity.class);
        // Before any push arrives the stored list is empty, so the empty view shows.
        assertEquals(View.VISIBLE, list.findViewById(R.id.emptyView).getVisibility());

        push("6", "Sari Dewi commented on your post");
        push("12", "Sari Dewi reposted your post");
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The first notification read back is the latest push, and its intent opens post 12.
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Sari Dewi reposted your post", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("12", shadowOf(shown.contentIntent).getSavedIntent().getStringExtra("newsfeed_id"));

        // Relaunched to read the stored pushes again. Rows run newest first, so row 0 is the
        // repost.
        list = launch(GemaNotifActivity.class, new Intent());
        assertEquals(View.GONE, list.findViewById(R.id.emptyView).getVisibility());
        assertEquals("Sari Dewi reposted your post", text(row(list, 0), R.id.tv_message));
        assertEquals("Sari Dewi commented on your post", text(row(list, 1), R.id.tv_message));

        shadowOf((ListView) list.findViewById(R.id.listViewNotification)).performItemClick(0);
        NotificationDetailActivity detail = next(NotificationDetailActivity.class);
        waitUntil("the post", () -> comments(detail) == 1);
        assertEquals("Meeting moved to 3 pm", text(detail.getWindow().getDecorView(), R.id.txtStatusMsg));
        // Storage runs oldest first. Opening row 0, the repost, marked index 1 as read, while the
        // comment at index 0 stays unread.
        JSONArray stored = new JSONArray(prefs().getString("notif", ""));
        assertEquals(0, stored.getJSONObject(0).getInt("read"));
        assertEquals(1, stored.getJSONObject(1).getInt("read"));
    }

    @Test
    public void expiredSessionShowsTheEmptyText() throws Exception {
        signIn("12345");
        // The token is changed only in the preferences, so the server rejects the message request.
        // The list then shows its empty text and stores a message count of 0.
        prefs().edit().putString("token", "expired").commit();
        Activity list = launch(NotificationActivity.class, new Intent());
        waitUntil("the empty text", () -> list.findViewById(R.id.emptyView).getVisibility() == View.VISIBLE);
        assertEquals(0, prefs().getInt("notifLength", -1));
    }

    @Test
    public void messageAboutAMissingPostClosesTheDetail() throws Exception {
        signIn("12345");
        // Post 999 does not exist on the server, so the detail screen closes itself.
        Activity detail = launch(NotificationDetailActivity.class, new Intent().putExtra("newsfeed_id", "999"));
        waitUntil("the screen closed", detail::isFinishing);
    }

    @Test
    public void withoutNetworkNothingIsLoadedOrOpened() throws Exception {
        signIn("12345");
        // One stored push gives GemaNotifActivity a row to tap.
        prefs().edit().putString("notif", "[{\"id\":\"6\",\"message\":\"Hi\",\"read\":0,\"date\":\"2026-01-06 09:00:00\"}]").commit();
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);

        // Loading the server messages without a network shows exactly one toast.
        launch(NotificationActivity.class, new Intent());
        assertEquals("No internet connection available", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowToast.shownToastCount());

        Activity list = launch(GemaNotifActivity.class, new Intent());
        // Tapping a stored push without a network adds a second toast and starts no activity.
        shadowOf((ListView) list.findViewById(R.id.listViewNotification)).performItemClick(0);
        assertEquals(2, ShadowToast.shownToastCount());
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void pushWithoutItsIdIsStillListed() throws Exception {
        signIn("12345");
        // With no news_id the push is still stored and listed under its message.
        push(null, "Your profile was updated");
        Activity list = launch(GemaNotifActivity.class, new Intent());
        assertEquals(View.GONE, list.findViewById(R.id.emptyView).getVisibility());
        assertEquals("Your profile was updated", text(row(list, 0), R.id.tv_message));
    }

    @Test
    public void detailReplyWithoutThePostLeavesTheScreenOpen() throws Exception {
        signIn("12345");
        // The reply carries a comment count but no post fields.
        server.route("get_newsfeed", form -> new JSONObject().put("total_comment", 0));
        Activity detail = launch(NotificationDetailActivity.class, new Intent().putExtra("newsfeed_id", "6"));
        waitUntil("the reply", () -> !ShadowDialog.getLatestDialog().isShowing());
        // Waits past the dialog's dismissal and runs anything posted later, so a delayed close
        // would still show in isFinishing.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        // No post text appears, and unlike the missing-post case the screen stays open.
        assertEquals("", text(detail, R.id.txtStatusMsg));
        assertFalse(detail.isFinishing());
    }

    @Test
    public void failedOrStalledRequestsEndOnScreen() throws Exception {
        signIn("12345");
        // An unread server message to user 1 about post 6, so the list has a row to tap.
        server.store.table("messages").add(new JSONObject().put("message_id", "50").put("user_id", "1")
                .put("creator_id", "2").put("notif_id", "6").put("notif_post", "Team lunch on Thursday")
                .put("message", "Sari Dewi commented on your post").put("message_date", "2026-01-06 09:00:00").put("read", 0));
        // Marking the message read fails, which gives the network toast.
        server.route("sharing/message_read", form -> { throw new IllegalStateException("server down"); });
        NotificationActivity list = launch(NotificationActivity.class, new Intent());
        ListView rows = list.findViewById(R.id.listViewNotification);
        waitUntil("the messages", () -> rows.getAdapter() != null);
        shadowOf(rows).performItemClick(0);
        waitUntil("the failed mark-read told", () -> ShadowToast.shownToastCount() == 1);
        assertEquals("No network connection. Please try again!", ShadowToast.getTextOfLatestToast());

        // A failed list load shows a second toast and the empty view. A tap on row 0 still opens
        // post 6 from the row already loaded.
        server.route("sharing/get_message", form -> { throw new IllegalStateException("server down"); });
        list.loadNotificationData();
        waitUntil("the failed list told", () -> ShadowToast.shownToastCount() == 2
                && list.findViewById(R.id.emptyView).getVisibility() == View.VISIBLE);
        shadowOf(app()).clearNextStartedActivities();
        shadowOf(rows).performItemClick(0);
        assertEquals("6", next(NotificationDetailActivity.class).getIntent().getStringExtra("newsfeed_id"));

        // Both requests wait on this latch until the finally block. The screens must give up on
        // their own: the list shows its empty text and the detail dismisses its dialog.
        CountDownLatch stall = new CountDownLatch(1);
        server.route("sharing/get_message", form -> { stall.await(); return new JSONObject(); });
        server.route("get_newsfeed", form -> { stall.await(); return new JSONObject(); });
        try {
            Activity stalled = launch(NotificationActivity.class, new Intent());
            waitUntil("the stalled list given up", () -> stalled.findViewById(R.id.emptyView).getVisibility() == View.VISIBLE);
            launch(NotificationDetailActivity.class, new Intent().putExtra("newsfeed_id", "6"));
            waitUntil("the stalled post given up", () -> !ShadowDialog.getLatestDialog().isShowing());
        } finally {
            // Releasing in finally frees the server threads waiting on the latch even when an
            // assertion fails.
            stall.countDown();
        }
    }

    @Test
    public void longCommentInAnotherScriptIsShownWhole() throws Exception {
        signIn("12345");
        // 1200 characters, each three bytes in UTF-8, added as a comment on post 6 by user 2; the
        // detail must show the comment whole.
        String comment = "会議は三時からです。".repeat(120);
        server.store.table("comments").add(new JSONObject().put("comment_id", "50").put("type", "newsfeed")
                .put("content_id", "6").put("user_id", "2").put("message", comment).put("date", "2026-01-06 10:00:00"));
        Activity detail = launch(NotificationDetailActivity.class, new Intent().putExtra("newsfeed_id", "6"));
        waitUntil("the comment", () -> comments(detail) == 1);
        View row = ((ViewGroup) detail.findViewById(R.id.commentListLayout)).getChildAt(0);
        assertEquals(comment, text(row, R.id.tv_comment_content));
    }
}
