/*
 * Stand-in for Google Maps' SupportMapFragment (com.google.android.gms.maps): a support Fragment
 * holding one GoogleMap. Its view is a plain frame (no map is drawn), where the map shows its
 * info window. The map stops listening to the device's location when the fragment goes.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {

    private GoogleMap map;

    public static SupportMapFragment newInstance() {
        return new SupportMapFragment();
    }

    public GoogleMap getMap() {
        // Never null here, even before the view exists, while Maps' getMap can return null until
        // the map is ready.
        if (map == null) {
            map = new GoogleMap(getActivity().getApplicationContext());
        }
        return map;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        view.setBackgroundColor(0xFFE8E4DA);
        getMap().view = view;
        return view;
    }

    @Override
    public void onDestroyView() {
        getMap().view = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        getMap().setMyLocationEnabled(false);
        super.onDestroy();
    }
}
