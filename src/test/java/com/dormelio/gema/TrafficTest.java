/*
 * Exercises the main screen's Map tab, the posting screen and the report details screen against
 * server and its store. openMap finds the tab's fragment and its GoogleMap and waits for the
 * category buttons; tests seed reports with report, then read markers by title, tap info windows
 * and follow the next started activity. Spinners use real selection, switched on by the Before
 * method and off by the After method, so picks reach the screens' listeners and are awaited with
 * waitForItems and pick. Background work is awaited by polling with waitUntil or by
 * waitForQueuedTasks, and several tests reroute server endpoints to fail, block on a latch or
 * record requests.
 */
package com.dormelio.gema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.dormelio.gema.adapter.PlacesAutoCompleteAdapter;
import com.dormelio.stub.Store;
import com.dormelio.stub.StubServer;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowToast;

/** The traffic map, posting traffic and a report's details, from the main screen's Map tab. */
public class TrafficTest extends AppTest {

    /**
     * Set by openMap and used by the helpers below; a test must call openMap before any helper
     * that reads fragment or map.
     */
    private MainActivity main;
    private Fragment fragment;
    private GoogleMap map;

    /** Opens the main screen (shown, so with window focus) on its Map tab and waits for the category buttons. */
    private void openMap(int buttons) {
        main = mainTab("map");
        fragment = main.getSupportFragmentManager().findFragmentByTag("map");
        // The map lives in a child fragment of the Map tab's fragment, so it is reached through
        // the child fragment manager.
        map = ((SupportMapFragment) fragment.getChildFragmentManager().findFragmentById(R.id.map)).getMap();
        // The count is one "all" button plus one per category: with the three seeded categories
        // openMap(4) is used, and openMap(0) where categories never load.
        waitUntil("category buttons", () -> categories().getChildCount() == buttons);
    }

    /**
     * Looked up on every call, so it always reads the current fragment view rather than a stale
     * one.
     */
    private ViewGroup categories() {
        return (ViewGroup) fragment.getView().findViewById(R.id.trafficStatusLayout);
    }

    /** Taps a category button (0 is the "all" button). */
    private void tapCategory(int index) {
        ((ViewGroup) categories().getChildAt(index)).getChildAt(0).performClick();
    }

    /**
     * Fails with every title on the map in the message, so a missing marker shows what the map did
     * hold.
     */
    private Marker marker(String title) {
        for (Marker m : map.getMarkers()) {
            if (title.equals(m.getTitle())) {
                return m;
            }
        }
        throw new AssertionError("no marker " + title + " in " + titles());
    }

    /**
     * Each title is followed by ";", so a check for a name plus ";" cannot match a title that
     * merely starts with that name.
     */
    private String titles() {
        StringBuilder s = new StringBuilder();
        for (Marker m : map.getMarkers()) {
            s.append(m.getTitle()).append(';');
        }
        return s.toString();
    }

    /** Types in the place search and picks the first place offered; gives back its name. */
    private String pickPlace(String typed) {
        AutoCompleteTextView search = (AutoCompleteTextView) fragment.getView().findViewById(R.id.searchText);
        // Focus and typed text start the place filtering; the adapter fills only after the place
        // search replies, hence the wait.
        search.requestFocus();
        search.setText(typed);
        waitUntil("places offered", () -> search.getAdapter().getCount() > 0);
        // Robolectric reports the window as gone and lays out no popup: the list is opened here and
        // its first row made to be tapped.
        search.showDropDown();
        // Clicking row 0 of the popup's own list goes through the same item-click path a user tap
        // would.
        ListView list = ShadowListPopupWindow.getLatestListPopupWindow().getListView();
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // The name is read from the adapter's first place, the same row just clicked, so callers
        // can wait for its marker.
        return ((PlacesAutoCompleteAdapter) search.getAdapter()).getPlaces().get(0).getName();
    }

    /** Picks the first place offered and waits until the map shows it. */
    private void showPlace(String typed) {
        String name = pickPlace(typed);
        // The marker appears only after the place's details come back, so its title on the map
        // shows the whole lookup finished.
        waitUntil("the place on the map", () -> titles().contains(name + ";"));
    }

    /** A report made today by the user, with its first status. */
    private String report(String userId, String category, String status, String lat, String lng) throws Exception {
        // Each report gets a fresh id and the current time, which makes it one of today's reports;
        // its status list starts with one entry by the same user, and the id is returned for
        // checks on the details intent.
        String id = server.store.nextId();
        String now = Store.now();
        server.store.table("traffic").add(new JSONObject().put("traffic_id", id).put("traffic_date", now)
                .put("user_id", userId).put("traffic_cat_id", category).put("longitude", lng).put("lattitude", lat)
                .put("status", new JSONArray().put(new JSONObject().put("user_id", userId).put("status_id", status)
                        .put("status_date", now))));
        return id;
    }

    /** Waits until the spinner offers these names (each row as shown, ";" after each). */
    private static void waitForItems(Spinner spinner, String names) {
        // Rows are rendered through the adapter and their spinnerName texts joined with ";" after
        // each; a spinner with no adapter or no rows yields "", so waiting for "" passes in both
        // cases.
        waitUntil(names, () -> {
            StringBuilder shown = new StringBuilder();
            for (int i = 0; spinner.getAdapter() != null && i < spinner.getAdapter().getCount(); i++) {
                View row = spinner.getAdapter().getView(i, null, spinner);
                shown.append(((TextView) row.findViewById(R.id.spinnerName)).getText()).append(';');
            }
            return shown.toString().equals(names);
        });
    }

    /** Picks a row; the spinner tells its listener when it is laid out again. */
    private static void pick(Spinner spinner, int position) {
        // The position refers to the rows currently shown, so callers wait for the expected items
        // before picking.
        spinner.setSelection(position);
        waitUntil("the pick taken", () -> !spinner.isLayoutRequested());
    }

    /** Waits until every task already handed to AsyncTask's serial executor has run. */
    private static void waitForQueuedTasks() {
        // The latch is counted down by a task queued last on the serial executor, which runs tasks
        // one at a time in order, so its run means every earlier task there has finished; tasks on
        // other executors are not covered.
        CountDownLatch reached = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(reached::countDown);
        waitUntil("the queued tasks", () -> reached.getCount() == 0);
    }

    /** Opens posting at a point and waits for the categories and the first one's statuses. */
    private static PostTrafficActivity openPost() {
        // The point goes in as double extras under the keys the screen reads, lattitude and
        // longitude.
        Intent intent = new Intent(app(), PostTrafficActivity.class).putExtra("lattitude", -6.2).putExtra("longitude", 106.8);
        PostTrafficActivity post = launch(PostTrafficActivity.class, intent);
        // Three categories must load, and the first one's statuses are shown without any pick.
        waitForItems((Spinner) post.findViewById(R.id.spinnerTrafficCategory), "Traffic jam;Accident;Flood;");
        waitForItems((Spinner) post.findViewById(R.id.spinnerTrafficStatus), "Standstill;Slow;Flowing;");
        return post;
    }

    /** Leaves the category's statuses out of the seed: a category with none to pick. */
    private void noStatuses(String category) {
        // Removes the rows in place from the seeded traffic_status table, so screens asking for
        // that category's statuses get an empty list.
        server.store.table("traffic_status").removeIf(s -> s.optString("traffic_cat_id").equals(category));
    }

    @Before
    public void realSpinnerSelection() {
        // Set before each test so spinners created in it use real selection; cleared after so
        // tests elsewhere keep the default behaviour.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @After
    public void shadowSpinnerSelection() {
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    @Test
    public void mapShowsTodaysReportsFiltersByCategorySearchesAPlaceAndOpensDetails() throws Exception {
        signIn("12345");
        // Two reports: user 2 in category 1 with status 1, and user 1 in category 2 with status 4;
        // the titles below show these as a standstill jam and a blocked road.
        String jam = report("2", "1", "1", "-6.2000", "106.8166");
        report("1", "2", "4", "-6.1800", "106.8300");
        openMap(4);
        waitUntil("today's reports", () -> map.getMarkers().size() == 2);
        assertEquals("Traffic at a standstill;Accident, road blocked;", titles());

        // Index 2 is the second category, Accident, since index 0 is "all"; only that marker
        // stays, and "all" brings both back.
        tapCategory(2);
        assertEquals("Accident, road blocked;", titles());
        tapCategory(0);
        assertEquals(2, map.getMarkers().size());

        // Picking the place moves the camera to its coordinates and adds a marker with its name at
        // the same point.
        showPlace("monu");
        LatLng target = map.getCameraPosition().target;
        assertEquals(-6.1754, target.latitude, 1e-9);
        assertEquals(106.8272, target.longitude, 1e-9);
        assertEquals(-6.1754, marker("Monumen Nasional, Gambir, Jakarta").getPosition().latitude, 1e-9);

        // Tapping the jam's info window fills the fragment's title view and opens details with
        // that report's id and category id as extras.
        map.tapInfoWindow(marker("Traffic at a standstill"));
        assertEquals("Traffic at a standstill", ((TextView) fragment.getView().findViewById(R.id.title)).getText().toString());
        TrafficDetailsActivity details = next(TrafficDetailsActivity.class);
        assertEquals(jam, details.getIntent().getStringExtra("traffic_id"));
        assertEquals("1", details.getIntent().getStringExtra("category_id"));
    }

    @Test
    public void postTrafficFromTheDeviceLocationAndFromTheMapCentre() throws Exception {
        signIn("12345");
        openMap(4);
        // A simulated GPS fix moves the camera to the device; the exact equality on -6.21 holds
        // because the fix's value is passed on unchanged.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-6.21);
        fix.setLongitude(106.85);
        shadowOf(app().getSystemService(LocationManager.class)).simulateLocation(fix);
        waitUntil("the camera on the device", () -> map.getCameraPosition().target.latitude == -6.21);

        // The post button opens posting at the last device fix, which is why the new row below
        // carries -6.21 and 106.85.
        click(main, R.id.btnPostTraffic);
        PostTrafficActivity post = next(PostTrafficActivity.class);
        Spinner categorySpinner = (Spinner) post.findViewById(R.id.spinnerTrafficCategory);
        Spinner statusSpinner = (Spinner) post.findViewById(R.id.spinnerTrafficStatus);
        waitForItems(categorySpinner, "Traffic jam;Accident;Flood;");
        waitForItems(statusSpinner, "Standstill;Slow;Flowing;");
        // Picking Accident reloads the status spinner with that category's statuses, and index 1
        // then picks One lane open.
        pick(categorySpinner, 1);
        waitForItems(statusSpinner, "Road blocked;One lane open;Cleared;");
        pick(statusSpinner, 1);
        click(post, R.id.btnPostTraffic);
        waitUntil("the post to finish", post::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(post).getResultCode());

        // The seed already holds two traffic rows, so the new one is at index 2; category 2 and
        // user 1 come from the pick and the signed-in user.
        JSONObject made = server.store.table("traffic").get(2);
        assertEquals("-6.21 106.85 2 1", made.getString("lattitude") + " " + made.getString("longitude") + " "
                + made.getString("traffic_cat_id") + " " + made.getString("user_id"));
        // Status ids run on across categories, 1 to 3 for the first and 4 to 6 for the second, so
        // One lane open, the second of Accident, is sent as 5.
        assertEquals("5", made.getJSONArray("status").getJSONObject(0).getString("status_id"));

        // Handing RESULT_OK back to main reloads the map: the new report appears, and the category
        // buttons are rebuilt to 4, not added to.
        shadowOf(main).receiveResult(post.getIntent(), Activity.RESULT_OK, null);
        waitUntil("the new report on the map", () -> map.getMarkers().size() == 1);
        assertEquals(-6.21, marker("Accident, one lane open").getPosition().latitude, 1e-9);
        assertEquals(4, categories().getChildCount());

        // After a place search the camera is on that place, so the set-location button opens
        // posting at the map centre, the place's coordinates, not at the device fix.
        showPlace("gedung");
        fragment.getView().findViewById(R.id.iv_set_loc).performClick();
        Intent there = next(PostTrafficActivity.class).getIntent();
        assertEquals(-6.9025, there.getDoubleExtra("lattitude", 0), 1e-9);
        assertEquals(107.6188, there.getDoubleExtra("longitude", 0), 1e-9);
    }

    @Test
    public void detailsShowTheHistoryAndAnAddedStatusOnReopening() throws Exception {
        signIn("12345");
        String id = report("2", "1", "1", "-6.2000", "106.8166");
        openMap(4);
        // The only marker is the seeded report, so tapping its info window opens that report's
        // details.
        waitUntil("the report", () -> map.getMarkers().size() == 1);
        map.tapInfoWindow(map.getMarkers().get(0));
        TrafficDetailsActivity details = next(TrafficDetailsActivity.class);
        ViewGroup history = (ViewGroup) details.findViewById(R.id.statusList);
        waitUntil("the history", () -> history.getChildCount() == 1);
        // The single history row names the report's author, user 2 from the seed.
        assertEquals("Sari Dewi", ((TextView) details.findViewById(R.id.nameTextView)).getText().toString());

        Spinner statuses = (Spinner) details.findViewById(R.id.spinnerTrafficStatus);
        waitForItems(statuses, "Standstill;Slow;Flowing;");
        // Index 2 of the first category's statuses is Flowing, status id 3, which the server
        // appends as the report's second status.
        pick(statuses, 2);
        click(details, R.id.submitButton);
        waitUntil("the status added", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Success add status", ShadowToast.getTextOfLatestToast());
        assertTrue(details.isFinishing());
        assertEquals("3", server.store.find("traffic", "traffic_id", id).getJSONArray("status").getJSONObject(1).getString("status_id"));

        // Reopening fetches the history again: it now has two rows, and row 0 names the signed-in
        // user, so the newest status is listed first.
        map.tapInfoWindow(map.getMarkers().get(0));
        details = next(TrafficDetailsActivity.class);
        ViewGroup reopened = (ViewGroup) details.findViewById(R.id.statusList);
        waitUntil("the longer history", () -> reopened.getChildCount() == 2);
        assertEquals("Andi Pratama", ((TextView) reopened.getChildAt(0).findViewById(R.id.nameTextView)).getText().toString());
    }

    @Test
    public void expiredSessionReturnsToLoginFromTheMapAndFromPosting() throws Exception {
        signIn("12345");
        prefs().edit().putString("token", "expired").commit();
        // With an expired token the reports and categories never load, hence openMap(0); the map
        // returns to login and clears isLogin.
        openMap(0);
        next(LoginActivity.class);
        assertFalse(prefs().getBoolean("isLogin", true));

        Intent intent = new Intent(app(), PostTrafficActivity.class).putExtra("lattitude", -6.2).putExtra("longitude", 106.8);
        PostTrafficActivity post = launch(PostTrafficActivity.class, intent);
        // Statuses still load here, but the post itself is refused and leads to login; the table
        // keeps only its two seed rows.
        waitForItems((Spinner) post.findViewById(R.id.spinnerTrafficStatus), "Standstill;Slow;Flowing;");
        click(post, R.id.btnPostTraffic);
        next(LoginActivity.class);
        assertEquals(2, server.store.table("traffic").size());
    }

    @Test
    public void withoutNetworkNothingIsAskedAndPostingOffersRetry() throws Exception {
        signIn("12345");
        ConnectivityManager connectivity = app().getSystemService(ConnectivityManager.class);
        // The live network is kept so it can be restored before the retry.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // Without a network the map asks nothing, so no category buttons are built and only the
        // toast shows.
        openMap(0);
        assertEquals("No internet connection available", ShadowToast.getTextOfLatestToast());

        PostTrafficActivity post = launch(PostTrafficActivity.class, new Intent());
        // Posting without a network shows a dialog instead of loading; its positive button retries
        // once the network is back.
        AlertDialog retry = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Failed!", shadowOf(retry).getTitle().toString());
        shadowOf(connectivity).setActiveNetworkInfo(network);
        retry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForItems((Spinner) post.findViewById(R.id.spinnerTrafficCategory), "Traffic jam;Accident;Flood;");
    }

    @Test
    public void gpsOffAsksToOpenTheLocationSettings() throws Exception {
        signIn("12345");
        shadowOf(app().getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        openMap(4);
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The positive button starts the location settings screen; the main looper is idled so the
        // start is processed before it is read.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app()).getNextStartedActivity().getAction());
    }

    @Test
    public void disabledPlayServicesAreToldByTheirStatus() throws Exception {
        signIn("12345");
        // Play services present but disabled on the device: status 3, SERVICE_DISABLED.
        GooglePlayServicesUtil.status = 3;
        try {
            openMap(0);
        } finally {
            GooglePlayServicesUtil.status = ConnectionResult.SUCCESS;
        }
        // The toast shows the status value itself as text.
        assertEquals("3", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFailedLoadIsToldAndPostingWaitsForTheFirstLocationFix() throws Exception {
        signIn("12345");
        // Every reports request fails here, while categories still load, which is why openMap(4)
        // still sees four buttons.
        server.route("traffic/get_traffic", form -> {
            throw new IllegalStateException("reports unavailable");
        });
        openMap(4);
        waitUntil("the failure told", () -> "No network connection. Please try again!".equals(ShadowToast.getTextOfLatestToast()));

        // Earlier starts are cleared so the null check below sees only what this click started.
        shadowOf(app()).clearNextStartedActivities();
        click(main, R.id.btnPostTraffic);
        // No location fix has arrived in this test, so posting is refused with a toast and nothing
        // starts.
        assertEquals("Waiting for your location", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void leavingTheMapWhileItLoadsCrashesNothing() throws Exception {
        signIn("12345");
        CountDownLatch network = new CountDownLatch(1);
        // The reports request blocks until the latch is released, so the screen can be torn down
        // while it is still loading.
        server.route("traffic/get_traffic", form -> {
            network.await();
            return new JSONObject().put("data", new JSONArray());
        });
        // The activity is built directly instead of through mainTab so the test holds its
        // controller and can destroy it.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
        ((TabHost) screen.get().findViewById(android.R.id.tabhost)).setCurrentTabByTag("map");
        // Idling the main looper lets the tab switch start the map's load before the screen is
        // paused, stopped and destroyed.
        shadowOf(Looper.getMainLooper()).idle();
        screen.pause().stop().destroy();
        network.countDown();
        // The load is over once no thread's stack has a frame from MapMainFragment; the prefix
        // also matches its nested and anonymous classes.
        waitUntil("the map's load to end", () -> {
            for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
                for (StackTraceElement frame : stack) {
                    if (frame.getClassName().startsWith(MapMainFragment.class.getName())) {
                        return false;
                    }
                }
            }
            return true;
        });
        // crashesIn must report nothing from those classes, so a late reply after destruction is
        // dropped without an exception.
        assertEquals("[]", crashesIn(MapMainFragment.class.getName()).toString());
    }

    @Test
    public void postingSendsOnceTellsAFailureAndNeverSendsAStatusOfAnotherCategory() throws Exception {
        signIn("12345");
        // Flood, index 2, has no statuses, and the create route records each category/status pair
        // then always fails with an error code.
        noStatuses("3");
        List<String> sent = new CopyOnWriteArrayList<>();
        server.route("traffic/create", form -> {
            sent.add(form.get("traffic_cat_id") + "/" + form.get("traffic_status_id"));
            throw new StubServer.ApiError("204", "Unknown status");
        });
        PostTrafficActivity post = openPost();
        Spinner categorySpinner = (Spinner) post.findViewById(R.id.spinnerTrafficCategory);
        Spinner statusSpinner = (Spinner) post.findViewById(R.id.spinnerTrafficStatus);
        pick(categorySpinner, 2);
        waitForItems(statusSpinner, "");

        // Two clicks in a row must send a single request, since the second comes while the first
        // is still in flight.
        click(post, R.id.btnPostTraffic);
        click(post, R.id.btnPostTraffic);
        waitForQueuedTasks();
        assertEquals(1, sent.size());
        // "3/1" would mean Flood was sent with status 1, a status of the category shown before the
        // switch; the cleared spinner must not keep it.
        assertNotEquals("3/1", sent.get(0));
        waitUntil("the failure told", () -> ShadowToast.getTextOfLatestToast() != null);
        // After a failure the screen stays open, and a third click sends again, bringing the count
        // to 2.
        assertEquals("Failed. Please try again", ShadowToast.getTextOfLatestToast());
        assertFalse(post.isFinishing());

        click(post, R.id.btnPostTraffic);
        waitForQueuedTasks();
        assertEquals(2, sent.size());
    }

    @Test
    public void statusesOfACategoryPickedWhileAnotherLoadsAreShownAlone() throws Exception {
        signIn("12345");
        PostTrafficActivity post = openPost();
        Spinner categorySpinner = (Spinner) post.findViewById(R.id.spinnerTrafficCategory);
        Spinner statusSpinner = (Spinner) post.findViewById(R.id.spinnerTrafficStatus);

        // A slow network: no statuses come until both categories have been picked.
        List<JSONObject> statuses = new ArrayList<>(server.store.table("traffic_status"));
        CountDownLatch network = new CountDownLatch(1);
        // The reply waits until both picks are made, then returns only the asked category's
        // statuses; each row is copied before traffic_cat_name is set so the seeded rows stay
        // unchanged.
        server.route("data/traffic_status", form -> {
            network.await();
            JSONArray data = new JSONArray();
            for (JSONObject s : statuses) {
                if (s.getString("traffic_cat_id").equals(form.get("traffic_cat_id"))) {
                    data.put(new JSONObject(s.toString()).put("traffic_cat_name", "-"));
                }
            }
            return new JSONObject().put("data", data);
        });
        // Accident then Flood are picked while both requests wait; after release only Flood's
        // statuses may be shown, not Accident's and not a mix.
        pick(categorySpinner, 1);
        pick(categorySpinner, 2);
        network.countDown();
        waitForItems(statusSpinner, "Impassable;Passable;Receded;");
    }

    @Test
    public void detailsThatCannotLoadOrOfferNoStatusCrashNothing() throws Exception {
        signIn("12345");
        String id = report("2", "1", "1", "-6.2000", "106.8166");
        // Category 1 has no statuses and the report's history request fails, so the screen toasts
        // the failure and the spinner ends with an empty list.
        noStatuses("1");
        server.route("traffic/get_status", form -> {
            throw new IllegalStateException("report unavailable");
        });
        Intent intent = new Intent(app(), TrafficDetailsActivity.class).putExtra("traffic_id", id).putExtra("category_id", "1");
        TrafficDetailsActivity details = launch(TrafficDetailsActivity.class, intent);
        waitUntil("the failure told", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Failed. Please try again", ShadowToast.getTextOfLatestToast());
        Spinner statuses = (Spinner) details.findViewById(R.id.spinnerTrafficStatus);
        waitUntil("the statuses", () -> statuses.getAdapter() != null);
        // With no status to pick, submit must do nothing: the screen stays open.
        click(details, R.id.submitButton);
        assertFalse(details.isFinishing());

        ConnectivityManager connectivity = app().getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // A screen opened offline still has nothing to submit once the network is back: it stays
        // open, and after the queued tasks the report still has one status.
        TrafficDetailsActivity offline = launch(TrafficDetailsActivity.class, intent);
        shadowOf(connectivity).setActiveNetworkInfo(network);
        click(offline, R.id.submitButton);
        assertFalse(offline.isFinishing());
        waitForQueuedTasks();
        assertEquals(1, server.store.find("traffic", "traffic_id", id).getJSONArray("status").length());
    }

    @Test
    public void aPlacePickedOnASlowNetworkLeavesTheScreenWorking() throws Exception {
        signIn("12345");
        openMap(4);
        CountDownLatch network = new CountDownLatch(1);
        AtomicBoolean answered = new AtomicBoolean();
        // The place's details wait on the latch for up to 5 seconds, so the server thread is
        // released even if the latch is never counted down.
        server.route("details/json", form -> {
            network.await(5, TimeUnit.SECONDS);
            answered.set(true);
            JSONObject location = new JSONObject().put("lat", -6.1754).put("lng", 106.8272);
            return new JSONObject().put("status", "OK").put("result", new JSONObject().put("geometry", new JSONObject().put("location", location)));
        });
        String name = pickPlace("monu");
        // pickPlace returned before the details came back, so the click did not block the screen
        // while a progress dialog shows.
        assertFalse("the screen waited for the place", answered.get());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        network.countDown();
        // After release the place's marker appears, the camera moves to its latitude and the
        // dialog is dismissed.
        waitUntil("the place on the map", () -> titles().contains(name + ";"));
        assertEquals(-6.1754, map.getCameraPosition().target.latitude, 1e-9);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
