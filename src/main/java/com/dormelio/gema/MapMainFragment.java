/*
 * Shows a map of traffic reports loaded from a server, with category filter buttons, place search,
 * and ways to post a report or open one. onCreateView reads user_id and token from shared
 * preferences and checks Play services and the network. It then calls putCategoryButton, which
 * starts two async tasks, waits for both on a worker thread, fills trafficList and
 * trafficCategoryList, and then builds the category buttons and draws markers on the UI thread.
 * googleMap is taken in onResume from the child SupportMapFragment that initilizeMap creates, so
 * drawing markers depends on onResume having run first. Three Hashtables keyed by marker id link
 * each marker to its report, and the info-window adapter and click listeners read them.
 */
package com.dormelio.gema;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dormelio.gema.adapter.PlacesAutoCompleteAdapter;
import com.dormelio.gema.model.Place;
import com.dormelio.gema.model.Traffic;
import com.dormelio.gema.model.TrafficCategory;
import com.dormelio.gema.task.AllTrafficAsyncTask;
import com.dormelio.gema.task.LoadImage;
import com.dormelio.gema.task.PlaceDetailAsyncTask;
import com.dormelio.gema.task.TrafficCategoryAsyncTask;
import com.dormelio.gema.util.ConnectionDetector;
import com.dormelio.gema.util.ImageLoader;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapMainFragment extends Fragment implements
GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
LocationListener, GoogleMap.OnMapClickListener, GoogleMap.OnMapLongClickListener,
LocationSource.OnLocationChangedListener,
GoogleMap.OnMyLocationChangeListener {
	 // Debugging tag
    protected static final String TAG = MapMainFragment.class.getSimpleName();
    /**
     * High-accuracy location request that asks for updates no faster than one per 1000 ms.
     */
    private static final LocationRequest REQUEST = LocationRequest.create()
            .setFastestInterval(1000)       // 1 second, in milliseconds
            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
	/**
	 * Root of the inflated layout, kept so later code can look up child views.
	 */
	private View rootView;
	/**
	 * Context of the inflated view, used for tasks, toasts, the image loader and views built at
	 * runtime.
	 */
	private Context context;
	// Google Map
	private GoogleMap googleMap;
	
	/**
	 * Request code shared by the post-report screen and the details screen opened from a category
	 * filter; onActivityResult reloads all data when either returns RESULT_OK with this code.
	 */
	private static final int REQUEST_ADD_STATUS = 1;

	private AutoCompleteTextView mSearchEditText;
	private PlacesAutoCompleteAdapter placeAdapter;
	private LinearLayout mTrafficStatusLayout;
	/**
	 * Marker for the most recent place search; a new search removes it before adding the next one.
	 */
	private Marker searchMarker;
	// location listener
	private LocationListener mLocationListener;
	private Button mClearSearchButton, mPostTrafficButton;

	/**
	 * Written on the worker thread in putCategoryButton from the traffic response.
	 */
	String err_no, err_msg;
	private String user_id, token;
	/**
	 * Replaced with a new empty list on each putCategoryButton call, filled on the worker thread,
	 * and read on the UI thread by placeMarker and placeMarkerByCat.
	 */
	private ArrayList<Traffic> trafficList;
	private ArrayList<TrafficCategory> trafficCategoryList;
	/**
	 * Each putCategoryButton call replaces both tasks, and its worker thread blocks on their
	 * get().
	 */
	private AllTrafficAsyncTask allTrafficTask;
	private TrafficCategoryAsyncTask trafficCategoryTask;
	private SupportMapFragment fragment;
	private SharedPreferences pref;
	/**
	 * Raw "data" arrays from the two responses, kept after parsing.
	 */
	private JSONArray trafficAllJSON,trafficCategoryJSON;
	/**
	 * Maps a map marker id to the traffic id of the report it shows.
	 */
	private Hashtable<String, String> markers;
	/**
	 * Maps a map marker id to the report's category id; passed to the details screen.
	 */
	private Hashtable<String, String> categoryHash;
	/**
	 * Maps a map marker id to the report's status icon URL; MyInfoWindowAdapter reads it.
	 */
	private Hashtable<String, String> statusIconHash;
	private ImageLoader imageLoader;
	private ConnectionDetector cd;
	/**
	 * One view inflated by MyInfoWindowAdapter and reused for every info window.
	 */
	private View myContentsView;

	// input parameters
	protected final String _CLASS_TRA_CAT = "data";
	protected final String _ACTION_TRA_CAT = "traffic_category";
	protected final String _CLASS_TRA = "traffic";
	protected final String _ACTION_TRA = "get_traffic";	
	protected final String _MAX = "10";
	/**
	 * Stays null until the first onMyLocationChange; postTrafficOnClick will not open the post
	 * screen while it is null.
	 */
	private Location currentLocation=null;
	/**
	 * isFirst is set to true in onCreateView so only the first location fix after that zooms the
	 * camera. isTokenExpired is set on the worker thread and read on the UI thread.
	 */
	private boolean isFirst,isTokenExpired=false;
	/**
	 * Returns a fragment with an empty arguments bundle; param1 and param2 are not stored.
	 */
	public static MapMainFragment newInstance(String param1, String param2) {
		MapMainFragment fragment = new MapMainFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Order matters here: context, cd, imageLoader and the credentials must be set before
	 * putCategoryButton runs, because its tasks and worker thread use them.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment		
		isFirst=true;
		
		
		 rootView = inflater.inflate(
		 R.layout.fragment_maps, container, false);

		mSearchEditText = (AutoCompleteTextView) rootView
				.findViewById(R.id.searchText);
		// Every helper created below takes this context.
		context = rootView.getContext();
		cd=new ConnectionDetector(context);
		imageLoader=new ImageLoader(context);
		pref = getActivity().getSharedPreferences(
				getString(R.string.preference_file_key), Context.MODE_PRIVATE);
		// A missing key gives an empty string, and the traffic request sends it as is.
		user_id = pref.getString("user_id", "");
		token = pref.getString("token", "");
		mClearSearchButton = (Button) rootView.findViewById(R.id.clearButton);
		mPostTrafficButton = (Button) rootView.findViewById(R.id.btnPostTraffic);
		mPostTrafficButton.setOnClickListener(postTrafficOnClick);
		mTrafficStatusLayout = (LinearLayout) rootView
				.findViewById(R.id.trafficStatusLayout);
				mClearSearchButton.setOnClickListener(clearOnClick);
		// Initializes the Maps library before any map or bitmap-descriptor use.
		MapsInitializer.initialize(getActivity());

		// Only the SUCCESS branch creates the map fragment and starts loading data; the other
		// results only show a toast. onActivityCreated still calls initilizeMap whatever the
		// result.
		int resultCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(getActivity());
		switch (resultCode) {
		case ConnectionResult.SUCCESS:
			// service is OK
			initilizeMap();
			// When offline, nothing is loaded; data first arrives after a later RESULT_OK return
			// triggers putCategoryButton.
			if(cd.isConnectingToInternet()){
				// load the categories and traffic reports and put them on the UI
				putCategoryButton();
			}else{
				toastNoNetwork();
			}
			break;

		case ConnectionResult.SERVICE_MISSING:
			Toast.makeText(getActivity(), "SERVICE MISSING",
					Toast.LENGTH_SHORT).show();
			break;
		case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
			Toast.makeText(getActivity(), "UPDATE REQUIRED",
					Toast.LENGTH_SHORT).show();
			break;
		// Any other result shows the raw numeric result code.
		default:
			Toast.makeText(
					getActivity(),
					String.valueOf(resultCode),
					Toast.LENGTH_SHORT).show();
			break;
		}

		// Initialize the search field
		mClearSearchButton.setVisibility(Button.INVISIBLE);
		// The adapter supplies place suggestions; the item click handler below reads them back
		// through getPlaces().
		mSearchEditText.setAdapter(new PlacesAutoCompleteAdapter(
				getActivity(), R.layout.list_item));
		// Shows the clear button only while the field has text. Returning false lets the key event
		// still reach the text field.
		mSearchEditText.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				String input = ((TextView) v).getText().toString();
				if (TextUtils.isEmpty(input)) {
					mClearSearchButton.setVisibility(View.INVISIBLE);
				} else {
					mClearSearchButton.setVisibility(View.VISIBLE);
				}
				return false;
			}
		});
		// Same toggle after an editor action such as Done; returning false keeps the default
		// action handling.
		mSearchEditText
		.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				String input = v.getText().toString();
				if (TextUtils.isEmpty(input)) {
					mClearSearchButton.setVisibility(View.INVISIBLE);
				} else {
					mClearSearchButton.setVisibility(View.VISIBLE);
				}
				return false;
			}
		});

		mSearchEditText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				// position indexes the adapter's current places list, so that list must match the
				// entries the dropdown showed.
				PlacesAutoCompleteAdapter adapter = (PlacesAutoCompleteAdapter) adapterView.getAdapter();
				ArrayList<Place> places = adapter.getPlaces();
				// Get the place description
				final Place place = places.get(position);
				Toast.makeText(
						context,
						new StringBuilder().append(place.getId())
						.append(place.getName()).toString(), Toast.LENGTH_SHORT)
						.show();
				// The task starts here and a worker thread waits for the place details, so the UI
				// thread does not block. On failure the camera goes to (0, 0).
				final PlaceDetailAsyncTask placeDetailTask = new PlaceDetailAsyncTask(
						context);
				placeDetailTask.execute(place.getId());
				// getLatLng blocks on the task, so the wait happens on its own thread rather than
				// the UI thread.
				new Thread(new Runnable() {
					@Override
					public void run() {
						final LatLng latlng = getLatLng(placeDetailTask);
						// Camera moves, marker changes and keyboard calls must run on the UI
						// thread; the helper drops the work if the fragment has left its activity.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								googleMap.animateCamera(CameraUpdateFactory
										.newLatLngZoom(latlng, 15));
								MarkerOptions searchMarkerOption = new MarkerOptions()
								.position(latlng).title(place.getName());
								// this will remove the past search marker
								if (searchMarker != null) {
									// Keeps at most one search marker on the map.
									searchMarker.remove();
								}
								searchMarker = googleMap.addMarker(searchMarkerOption);
								// Hides the soft keyboard once the result is shown.
								InputMethodManager imm = (InputMethodManager) getActivity()
										.getSystemService(Context.INPUT_METHOD_SERVICE);
								imm.hideSoftInputFromWindow(mSearchEditText
										.getWindowToken(), 0);
							}
						});
					}
				}).start();
			}
		});

		// Shows a dialog when the GPS provider is off.
		checkGPSOn();

		// These tables are created after putCategoryButton has started its worker. They still
		// exist before placeMarker uses them, because the UI-thread runnable cannot run until
		// onCreateView returns.
		markers = new Hashtable<String, String>();
		categoryHash = new Hashtable<String, String>();
		statusIconHash = new Hashtable<String, String>();
		
		// The pin icon posts a report at the map's camera center rather than at the device
		// location.
		ImageView setLocIv = (ImageView)rootView.findViewById(R.id.iv_set_loc);
		setLocIv.setOnClickListener(postTrafficAtCenterOnClick);
		
		
		return rootView;
	}

	/**
	 * Hands work from a worker thread to the UI thread. Once the screen has been left there is no
	 * activity, and nothing to show.
	 */
	private void runOnUiThread(Runnable work) {
		// getActivity() is null once the fragment is detached.
		Activity activity = getActivity();
		if (activity != null) {
			activity.runOnUiThread(work);
		}
	}

	/**
	 * Reads the path result.geometry.location. For example,
	 * {"result":{"geometry":{"location":{"lat":1.5,"lng":2.5}}}} gives LatLng(1.5, 2.5), with
	 * latitude first even though lng is read first.
	 */
	private LatLng getLatLng(PlaceDetailAsyncTask placeDetailTask) {
		// get() blocks the calling thread until the place details arrive, so this is called on a
		// worker thread. On a JSON, interrupt or execution error the result stays at (0, 0).
		LatLng loc = new LatLng(0, 0);
		try {
			JSONObject jsonResponse = placeDetailTask.get();
			JSONObject locJson = jsonResponse.getJSONObject("result")
					.getJSONObject("geometry").getJSONObject("location");
			double lng = locJson.getDouble("lng");
			double lat = locJson.getDouble("lat");
			loc = new LatLng(lat, lng);
		} catch (JSONException e) {
			Log.e(TAG, "Cannot process JSON results", e);
		} catch (InterruptedException e) {
			Log.e(TAG, "Interupted", e);
		} catch (ExecutionException e) {
			Log.e(TAG, "Excecution exception", e);
		}

		return loc;
	}
	/**
	 * Reloads categories and today's reports, then rebuilds the category bar and redraws the
	 * markers. Both tasks start before the worker waits, so the two requests can run in parallel.
	 */
	void putCategoryButton(){
		trafficList = new ArrayList<Traffic>();
		trafficCategoryList = new ArrayList<TrafficCategory>();
		trafficCategoryTask = new TrafficCategoryAsyncTask(context);
		trafficCategoryTask.execute(_CLASS_TRA_CAT, _ACTION_TRA_CAT);
		allTrafficTask = new AllTrafficAsyncTask(context);
		Date date = new Date();
		// The date is formatted as year-month-day with zero padding, so only reports for the
		// current local date are requested.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		String dateS = sdf.format(date);
		Log.i(TAG, "date: "+dateS);
		// Argument order: class, action, user id, token, date, maximum count.
		allTrafficTask.execute(_CLASS_TRA, _ACTION_TRA, user_id, token, dateS, _MAX);

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Waits for traffic first, then categories. A failure in either skips all
					// parsing below, but the UI runnable still runs with whatever the lists hold.
					JSONObject jsonTrafficResponse = allTrafficTask.get();
					JSONObject jsonResponse = trafficCategoryTask.get();
					Log.d(TAG, "traffic: "+jsonTrafficResponse.toString(4));
					Log.d(TAG, "traffic category: "+jsonResponse.toString(4));
					// Category
					trafficCategoryJSON = jsonResponse.getJSONArray("data");
					for (int i = 0; i < trafficCategoryJSON.length(); i++) {
						JSONObject tempCategory = trafficCategoryJSON
								.getJSONObject(i);
						String id = tempCategory.getString("traffic_cat_id");
						String name = tempCategory.getString("traffic_cat_name");
						String iconURL = tempCategory.getString("icon");
						TrafficCategory trafficCategory = new TrafficCategory(id,
								name, iconURL);
						trafficCategoryList.add(trafficCategory);

					}
					// All Traffic
					err_no = jsonTrafficResponse.getString("err_no");
					// Any err_no other than "0" leaves trafficList empty.
					if (jsonTrafficResponse.getString("err_no").equals("0")) {
						trafficAllJSON = jsonTrafficResponse
								.getJSONArray("data");
						for (int i = 0; i < trafficAllJSON.length(); i++) {
							JSONObject tempTraffic = trafficAllJSON.getJSONObject(i);
							
							String id = tempTraffic.getString("traffic_id");
							String date = tempTraffic.getString("traffic_date");
							String name = tempTraffic.getString("name");
							String category_icon = tempTraffic
									.getString("category_icon");
							String category_name = tempTraffic
									.getString("category_name");
							// Coordinates are kept as strings and parsed with Double.parseDouble
							// when markers are drawn; a non-numeric value throws there.
							String longitude = tempTraffic.getString("longitude");
							String lattitude = tempTraffic.getString("lattitude");
							String status_message = tempTraffic
									.getString("status_message");
							String status_icon = tempTraffic
									.getString("status_icon");
							String category_id = tempTraffic
									.getString("category_id");
							Traffic traffic = new Traffic();
							traffic.setId(id);
							traffic.setDate(date);
							traffic.setName(name);
							traffic.setLongitude(longitude);
							traffic.setLattitude(lattitude);
							traffic.setStatusIcon(status_icon);
							traffic.setStatusMessage(status_message);
							traffic.setCategoryIcon(category_icon);
							traffic.setCategoryName(category_name);
							traffic.setCategoryId(category_id);
							trafficList.add(traffic);
						}
					}else if(err_no.equals("205")){
						isTokenExpired=true;
						err_msg=jsonTrafficResponse.getString("err_msg");
					}
					

				} catch (InterruptedException e) {
					Log.e(TAG, "Exception caught! " + e.getMessage(), e);
				} catch (ExecutionException e) {
					Log.e(TAG, "Exception caught! " + e.getMessage(), e);
				} catch (JSONException e) {
					Log.e(TAG, "Exception caught! " + e.getMessage(), e);
				}

				
				// Runs whether or not parsing succeeded.
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						if (!isTokenExpired) {
							
							
							Log.d(TAG, "ArrayList Size: "+trafficCategoryList.size());
							Resources res = getResources();
							// Clears the old buttons so a reload does not add a second set.
							mTrafficStatusLayout.removeAllViews();
							LinearLayout tempLinearLayout = new LinearLayout(context);
							// Get the drawable from drawable.xml
							tempLinearLayout.setBackground(res.getDrawable(R.drawable.traffic_category_shape));
							tempLinearLayout.setPadding(10, 10, 10, 10);

							// Set parameters to be used
							LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.WRAP_CONTENT,
									LinearLayout.LayoutParams.WRAP_CONTENT);
							// This same LayoutParams object is passed to every container built in
							// the loop below, so the margins set there apply to all of them, this
							// first one included.
							param.setMargins(20, 0, 20, 0);
							tempLinearLayout.setLayoutParams(param);


							// All Category of the Traffic
							final ImageView allCategoryButton = new ImageView(context);
							allCategoryButton.setLayoutParams(new LinearLayout.LayoutParams(
									100, 100));
							allCategoryButton.setBackground(res.getDrawable(R.drawable.ic_traffic_all));
							allCategoryButton.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									placeMarker();

								}
							});
							tempLinearLayout.addView(allCategoryButton);
							mTrafficStatusLayout.addView(tempLinearLayout);
							// Create traffic buttons based on the arraylist
							for (int i = 0; i < trafficCategoryList.size(); i++) {
								final TrafficCategory tempTrafficCategory = trafficCategoryList.get(i);
								LinearLayout linearLayout = new LinearLayout(context);
								// Get the drawable from drawable.xml

								linearLayout.setBackground(res.getDrawable(R.drawable.traffic_category_shape));
								linearLayout.setPadding(10, 10, 10, 10);

								// Set parameters to be used
								param.setMargins(10, 0, 20, 0);
								linearLayout.setLayoutParams(param);

								final ImageView categoryButton = new ImageView(context);
								categoryButton.setLayoutParams(new LinearLayout.LayoutParams(
										120, 120));
								imageLoader.DisplayImage(tempTrafficCategory.getIconURL(), categoryButton);
								// this will put a anonymous listener to the
								// button while using a final variable
								categoryButton.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										// Filters by category name, not by id.
										placeMarkerByCat(tempTrafficCategory.getName());
										Toast.makeText(context, "CATEGORY: "+tempTrafficCategory.getName(), Toast.LENGTH_SHORT).show();
										Log.i(TAG, "Category "+tempTrafficCategory.getName());
									}
								});
								linearLayout.addView(categoryButton);
								mTrafficStatusLayout.addView(linearLayout);

							}
							//add to the map
							placeMarker();
						} else {
							// An expired session clears isLogin and finishes this activity. It
							// then starts LoginActivity in a new, cleared task so back navigation
							// cannot return here.
							Toast.makeText(context, "Session Expired",
									Toast.LENGTH_SHORT).show();
							SharedPreferences.Editor editor = pref.edit();
							editor.putBoolean("isLogin", false);
							editor.commit();							
							getActivity().finish();
							Intent intent=new Intent(context,LoginActivity.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
							startActivity(intent);
						}

					
		         
		         }
		      });
			}
		}).start();
		
	}
	/**
	 * Clears the map, which also removes the search marker and long-press markers, then redraws
	 * only reports whose category name equals the argument exactly. Each icon is fetched with
	 * LoadImage.get(), which blocks the calling thread; from a button click that is the UI thread.
	 */
	public void placeMarkerByCat(String category){
		googleMap.clear();
		for (int i = 0; i < trafficList.size(); i++) {
			final Traffic traffic = trafficList.get(i);
			if(traffic.getCategoryName().equals(category)){
				Log.i(TAG, "traffic: " + traffic.getStatusMessage());
				double lattitude = Double.parseDouble(traffic.getLattitude());
				double longitude = Double.parseDouble(traffic.getLongitude());
				Log.i(TAG, "long: " + longitude);
				Log.i(TAG, "lat: " + lattitude);
				LoadImage loadImage = new LoadImage(context);			
				loadImage.execute(traffic.getCategoryIcon());
				try {
					Bitmap icon = loadImage.get();
					// Scales the icon to 60×60 pixels. If the icon fails to load, the
					// InterruptedException and ExecutionException branches below add a plain
					// marker instead.
					MarkerOptions markerOption = new MarkerOptions()
							.position(new LatLng(lattitude, longitude))
							.title(traffic.getStatusMessage())
							.icon(BitmapDescriptorFactory.fromBitmap(Bitmap
									.createScaledBitmap(icon, 60, 60, false)));
					Log.i(TAG, "marker: " + markerOption.getSnippet());
					Marker marker = googleMap.addMarker(markerOption);
					// Fills the marker-id tables so the info window and click listener can find
					// the report.
					markers.put(marker.getId(), traffic.getId());
					categoryHash.put(marker.getId(), traffic.getCategoryId());
					statusIconHash.put(marker.getId(), traffic.getStatusIcon());

					// when the info window of a marker is clicked, open the
					// traffic details

					googleMap
							.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

								@Override
								public void onInfoWindowClick(Marker marker) {
									Log.i(TAG,
											"Traffic ID : "
													+ markers.get(marker.getId()));
									Intent intent=new Intent(context,TrafficDetailsActivity.class);
									intent.putExtra("category_id",categoryHash.get(marker.getId()));
									intent.putExtra("traffic_id",markers.get(marker.getId()));
									// Opened for a result, so a RESULT_OK return reloads the data.
									startActivityForResult(intent, REQUEST_ADD_STATUS);
								}
							});

				} catch (InterruptedException e) {

					// If loading the icon fails, a default marker is added; its listener only logs
					// the id and replaces the detail-opening listener for every marker.
					MarkerOptions marker = new MarkerOptions()
							.position(new LatLng(lattitude, longitude)).title(
									traffic.getStatusMessage());
					googleMap.addMarker(marker);
					googleMap
							.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

								@Override
								public void onInfoWindowClick(Marker marker) {
									Log.i(TAG, "Traffic ID : " + traffic.getId());
								}
							});

					e.printStackTrace();
				} catch (ExecutionException e) {
					MarkerOptions marker = new MarkerOptions()
							.position(new LatLng(lattitude, longitude)).title(
									traffic.getStatusMessage());
					googleMap.addMarker(marker);
					googleMap
							.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

								@Override
								public void onInfoWindowClick(Marker marker) {
									Log.i(TAG, "Traffic ID : " + traffic.getId());
								}
							});

					e.printStackTrace();
				}
				
			}
			
		}

	}
	 /**
	  * Reads the URL content as a Drawable; returns null on any exception.
	  */
	 public static Drawable LoadImageFromWebOperations(String url) {
		    try {
		      InputStream is = (InputStream) new URL(url).getContent();
		      Drawable d = Drawable.createFromStream(is, "src name");
		      return d;
		    } catch (Exception e) {
		      return null;
		    }
		  }
	public void toastNoNetwork(){
		Toast.makeText(context, "No internet connection available", Toast.LENGTH_SHORT).show();
	}
	/**
	 * Reloads only when the request code matches and the result is RESULT_OK; when offline it only
	 * shows a toast.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check which request we're responding to
        if (requestCode == REQUEST_ADD_STATUS) {
            // Make sure the request was successful
            if (resultCode == Activity.RESULT_OK) {
            	if(cd.isConnectingToInternet()){
            		putCategoryButton();
            	}else{
            		toastNoNetwork();
            	}
            	
            }
        }
		super.onActivityResult(requestCode, resultCode, data);
	}
	View.OnClickListener clearOnClick= new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Clears the search text and hides the clear button.
			mSearchEditText.setText("");
			mClearSearchButton.setVisibility(Button.INVISIBLE);
		}
	};
	
	View.OnClickListener postTrafficOnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Needs a fix from onMyLocationChange; no report can be posted before the first one
			// arrives.
			if (currentLocation == null) {
				Toast.makeText(context, "Waiting for your location", Toast.LENGTH_SHORT).show();
				return;
			}
			double longitude = currentLocation.getLongitude();
			double lattitude = currentLocation.getLatitude();
			Intent intent = new Intent(context, PostTrafficActivity.class);
			intent.putExtra("longitude", longitude);
			intent.putExtra("lattitude", lattitude);			
			startActivityForResult(intent, REQUEST_ADD_STATUS);
		}

	};
	/**
	 * Uses the camera target, so it works without a location fix but needs googleMap, which
	 * onResume sets.
	 */
	View.OnClickListener postTrafficAtCenterOnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			LatLng center = googleMap.getCameraPosition().target;
			double longitude = center.longitude;
			double lattitude = center.latitude;
			Log.i("AS", String.valueOf(lattitude));
			Log.i("AS2", String.valueOf(longitude));
			Intent intent = new Intent(context, PostTrafficActivity.class);
			intent.putExtra("longitude", longitude);
			intent.putExtra("lattitude", lattitude);			
			startActivityForResult(intent, REQUEST_ADD_STATUS);
		}

	};

	private void initilizeMap() {
		// If googleMap already exists, fragment keeps whatever the activity's manager returned
		// here.
		fragment = (SupportMapFragment) getActivity()
				.getSupportFragmentManager().findFragmentById(R.id.map);

		if (googleMap == null) {

			// google map
			FragmentManager fm = getChildFragmentManager();
			fragment = (SupportMapFragment) fm.findFragmentById(R.id.map);
			if (fragment == null) {

				fragment = SupportMapFragment.newInstance();
				fm.beginTransaction().replace(R.id.map, fragment).commit();
			}

		}
	}



	/**
	 * Starts from the stub drawable and returns it if the URL is malformed or the read fails. The
	 * read runs on the calling thread.
	 */
	public Bitmap loadImageToBitmap(String url){
		Bitmap mIcon_val= BitmapFactory.decodeResource(getResources(), R.drawable.stub);
		try {
			URL newurl = new URL(url);
			mIcon_val = BitmapFactory.decodeStream(newurl.openConnection().getInputStream());
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		return mIcon_val;
	}
	/**
	 * Clears the map and draws every report in trafficList, blocking on each icon download as
	 * placeMarkerByCat does.
	 */
	public void placeMarker() {
		googleMap.clear();
		Log.d(TAG, "Traffic Size: "+trafficList.size());
		for (int i = 0; i < trafficList.size(); i++) {
			Traffic traffic = trafficList.get(i);
			Log.i(TAG, "traffic: " + traffic.getStatusMessage());
			double lattitude = Double.parseDouble(traffic.getLattitude());
			double longitude = Double.parseDouble(traffic.getLongitude());
			Log.i(TAG, "long: " + longitude);
			Log.i(TAG, "lat: " + lattitude);
			LoadImage loadImage = new LoadImage(context);
			loadImage.execute(traffic.getCategoryIcon());
			try {
				Bitmap icon = loadImage.get();
	
				MarkerOptions markerOption = new MarkerOptions()
						.position(new LatLng(lattitude, longitude))
						.title(traffic.getStatusMessage())
						.icon(BitmapDescriptorFactory.fromBitmap(Bitmap
								.createScaledBitmap(icon, 60, 60, false)));
				Marker marker = googleMap.addMarker(markerOption);
				markers.put(marker.getId(), traffic.getId());
				categoryHash.put(marker.getId(), traffic.getCategoryId());
				statusIconHash.put(marker.getId(), traffic.getStatusIcon());
				googleMap
						.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

							@Override
							public void onInfoWindowClick(Marker marker) {
								Log.i(TAG,
										"Traffic ID : "
												+ markers.get(marker.getId()));
								Intent intent=new Intent(context,TrafficDetailsActivity.class);
								intent.putExtra("category_id",categoryHash.get(marker.getId()));
								intent.putExtra("traffic_id",markers.get(marker.getId()));
								// Uses startActivity, not startActivityForResult, so returning
								// from a details screen opened here does not reload data.
								startActivity(intent);
							}
						});

			} catch (InterruptedException e) {

				// The fallback marker still gets table entries, so its info window and click still
				// find the report.
				MarkerOptions markerOption = new MarkerOptions()
						.position(new LatLng(lattitude, longitude)).title(
								traffic.getStatusMessage());
				Marker marker = googleMap.addMarker(markerOption);
				markers.put(marker.getId(), traffic.getId());
				categoryHash.put(marker.getId(), traffic.getCategoryId());
				statusIconHash.put(marker.getId(), traffic.getStatusIcon());
				Log.e(TAG, "Exception Caught!"+e.getMessage(),e);
			} catch (ExecutionException e) {
				MarkerOptions markerOption = new MarkerOptions()
						.position(new LatLng(lattitude, longitude)).title(
								traffic.getStatusMessage());
				Marker marker = googleMap.addMarker(markerOption);
				markers.put(marker.getId(), traffic.getId());
				categoryHash.put(marker.getId(), traffic.getCategoryId());
				statusIconHash.put(marker.getId(), traffic.getStatusIcon());
				Log.e(TAG, "Exception Caught!"+e.getMessage(),e);
			}

		}
		Log.i(TAG, "Hastable Size: "+markers.size());

	}
	@Override
	public void onResume() {
		super.onResume();

		// The map is set up only once. Setup needs fragment, which initilizeMap sets, and installs
		// the custom info windows, the click listeners and the my-location layer.
		if (googleMap == null) {
			googleMap = fragment.getMap();
			googleMap.setMyLocationEnabled(true);
			googleMap.setInfoWindowAdapter(new MyInfoWindowAdapter());
			googleMap.setOnMapClickListener(this);
			googleMap.setOnMapLongClickListener(this);
			googleMap.setOnMyLocationChangeListener(this);		


			googleMap.getUiSettings().setZoomControlsEnabled(true);
			
			
		}
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {

	}

	/**
	 * Runs initilizeMap again so fragment is set even when onCreateView skipped it because the
	 * Play services check failed.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initilizeMap();
	}

	@Override
	public void onLocationChanged(Location location) {
		// Acts only when mLocationListener is set; it forwards the fix, then pans without changing
		// zoom.
		if (mLocationListener != null) {
			mLocationListener.onLocationChanged(location);
			LatLng latlng = new LatLng(location.getLatitude(),
					location.getLongitude());

			googleMap.animateCamera(CameraUpdateFactory.newLatLng(latlng));
		}
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		
	}

	@Override
	public void onConnectionSuspended(int cause) {
		
	}

	@Override
	public void onMapLongClick(LatLng point) {
		// Long-press markers are titled with the point's toString and get no table entries.
		googleMap.addMarker(new MarkerOptions().position(point).title(point.toString()));		
	}

	@Override
	public void onMapClick(LatLng point) {
		// A tap pans to the point and keeps the current zoom.
		googleMap.animateCamera(CameraUpdateFactory.newLatLng(point));
	}

	@Override
	public void onMyLocationChange(Location point) {
		// Stores every fix for posting; only the first fix after onCreateView zooms to level 12.
		currentLocation=point;
		if(isFirst){
			googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()), 12));
			isFirst=false;
		}

	}
	public void checkGPSOn() {
		LocationManager manager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
		// Only the GPS provider is checked; network location alone still triggers the prompt.
		if ( !manager.isProviderEnabled( LocationManager.GPS_PROVIDER ) ) {
			buildAlertMessageNoGps();
		}											
	}
	private void buildAlertMessageNoGps() {
		// The dialog can't be cancelled by back or outside taps. Yes opens the system location
		// settings and No just closes the dialog.
		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage("Your GPS seems to be disabled, do you want to enable it?")
		 .setCancelable(false)
		 .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
		public void onClick(final DialogInterface dialog, final int id) {
		 		startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
		 	}
		 })
		 .setNegativeButton("No", new DialogInterface.OnClickListener() {
		        public void onClick(final DialogInterface dialog, final int id) {
		              dialog.cancel();
		         }
		  });
			 final AlertDialog alert = builder.create();
			 alert.show();
	}
	/**
	 * getInfoWindow returns null, so the map draws its default frame around getInfoContents. The
	 * constructor inflates the one shared content view into the outer myContentsView field.
	 */
	class MyInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
		String trafficId;
		

		public MyInfoWindowAdapter() {
			myContentsView = getActivity().getLayoutInflater().inflate(R.layout.custom_info_contents, null);
		}

		@Override
		public View getInfoContents(Marker marker) {			
			// Resets trafficId to empty, then takes the mapped traffic id only when the marker has
			// a table entry.
			trafficId="";
			if(marker.getId()!=null && markers!=null && markers.size()>0&&markers.get(marker.getId())!=null){
				trafficId = markers.get(marker.getId());
			}
			
			
			
			final ImageView statusIcon = (ImageView) myContentsView.findViewById(R.id.statusIcon);
			TextView mTitle = (TextView) myContentsView.findViewById(R.id.title);
			TextView mSnippet = (TextView) myContentsView.findViewById(R.id.snippet);
			
			// The status icon URL comes from statusIconHash through the marker id; markers that
			// have no entry give null here.
			imageLoader.DisplayImage(statusIconHash.get(marker.getId()), statusIcon);
			mTitle.setText(marker.getTitle());
			mSnippet.setText(marker.getSnippet());
			// Returns the same view object for every marker, filled with that marker's data.
			return myContentsView;
		}

		@Override
		public View getInfoWindow(Marker marker) {
			return null;
		}

	}

}
