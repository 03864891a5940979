/*
 * Stand-in for Google Maps' Marker (com.google.android.gms.maps.model): a marker the map keeps,
 * with the id the map gave it.
 */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

    private final List<Marker> map;
    private final String id;
    private final MarkerOptions options;

    /** Made by the map, which keeps its markers in the list given. */
    public Marker(List<Marker> map, String id, MarkerOptions options) {
        this.map = map;
        this.id = id;
        this.options = options;
    }

    public String getId() {
        return id;
    }

    public LatLng getPosition() {
        return options.position;
    }

    public String getTitle() {
        return options.title;
    }

    public String getSnippet() {
        return options.snippet;
    }

    public void remove() {
        map.remove(this);
    }
}
