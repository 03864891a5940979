/*
 * Fills an autocomplete field with place suggestions fetched from the Places autocomplete
 * endpoint. The Filter runs autocomplete in the background for the typed text. publishResults then
 * replaces the whole places list and notifies the view. getCount and getItem read that list, not
 * ArrayAdapter's own storage, so the rows shown and the list from getPlaces() always match, index
 * for index.
 */
package com.dormelio.gema.adapter;

import android.content.Context;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.dormelio.gema.model.Place;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Offers the places that Google's Places autocomplete finds for the typed text. The items are the
 * places' descriptions; getPlaces() gives the places themselves, in the same order.
 */
public class PlacesAutoCompleteAdapter extends ArrayAdapter<String> implements Filterable {
	protected static final String TAG = PlacesAutoCompleteAdapter.class.getSimpleName();

	/**
	 * Each filter result replaces this list rather than editing it. A caller that kept an earlier
	 * getPlaces() list still holds the old one.
	 */
	private ArrayList<Place> places = new ArrayList<Place>();

	public PlacesAutoCompleteAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
	}

	public ArrayList<Place> getPlaces() {
		return places;
	}

	@Override
	public int getCount() {
		return places.size();
	}

	@Override
	public String getItem(int index) {
		// Row i shows the description of place i, so the index of the chosen row selects the
		// matching Place from getPlaces().
		return places.get(index).getName();
	}

	@Override
	public Filter getFilter() {
		return new Filter() {
			// Runs on the filter's own thread, so the request does not hold up typing.
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults results = new FilterResults();
				// A null constraint, such as cleared text, gives an empty list and sends no
				// request.
				ArrayList<Place> found = constraint == null ? new ArrayList<Place>() : autocomplete(constraint.toString());
				results.values = found;
				results.count = found.size();
				return results;
			}

			@Override
			@SuppressWarnings("unchecked")
			protected void publishResults(CharSequence constraint, FilterResults results) {
				// This runs on the UI thread, the same thread where getCount and getItem read the
				// list.
				places = (ArrayList<Place>) results.values;
				notifyDataSetChanged();
			}
		};
	}

	private ArrayList<Place> autocomplete(String input) {
		ArrayList<Place> found = new ArrayList<Place>();
		HttpURLConnection conn = null;
		try {
			// The input is URL-encoded as UTF-8, so spaces and symbols in the typed text reach the
			// query unchanged.
			URL url = new URL("https://maps.googleapis.com/maps/api/place/autocomplete/json?key=YOUR_API_KEY&input="
					+ URLEncoder.encode(input, "UTF-8"));
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(10000);
			InputStreamReader in = new InputStreamReader(conn.getInputStream(), "UTF-8");
			StringBuilder jsonResults = new StringBuilder();
			char[] buff = new char[1024];
			int read;
			while ((read = in.read(buff)) != -1) {
				jsonResults.append(buff, 0, read);
			}
			// Each prediction's place_id and description become one Place, kept in the order the
			// reply lists them.
			JSONArray predictions = new JSONObject(jsonResults.toString()).getJSONArray("predictions");
			for (int i = 0; i < predictions.length(); i++) {
				JSONObject prediction = predictions.getJSONObject(i);
				found.add(new Place(prediction.getString("place_id"), prediction.getString("description")));
			}
		} catch (Exception e) {
			// Every failure is only logged, and the places parsed so far are returned, possibly
			// none. This covers a network error, a non-200 status (getInputStream throws for it)
			// and bad JSON.
			Log.e(TAG, "Cannot get places from the Places API", e);
		} finally {
			if (conn != null) {
				// Releases the connection whether the request succeeded or failed.
				conn.disconnect();
			}
		}
		return found;
	}
}
