// Stand-in for the map utilities' clustering, over the Maps SDK stand-in: see stubs/maps/README.md.
package com.google.maps.android.clustering;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/** The items to show on the map; cluster() has the renderer put each on the map as its own marker. */
public class ClusterManager<T extends ClusterItem> implements GoogleMap.OnCameraIdleListener, GoogleMap.OnMarkerClickListener {

    public interface OnClusterClickListener<T extends ClusterItem> {
        boolean onClusterClick(Cluster<T> cluster);
    }

    private final List<T> items = new ArrayList<>();
    private DefaultClusterRenderer<T> renderer;
    private OnClusterClickListener<T> clusterClickListener;

    public ClusterManager(Context context, GoogleMap map) {
        renderer = new DefaultClusterRenderer<>(context, map, this);
    }

    public void setRenderer(DefaultClusterRenderer<T> renderer) {
        this.renderer = renderer;
    }

    public void setOnClusterClickListener(OnClusterClickListener<T> listener) {
        clusterClickListener = listener;
    }

    public boolean addItem(T item) {
        return items.add(item);
    }

    public void clearItems() {
        items.clear();
    }

    public void cluster() {
        renderer.render(items);
    }

    @Override
    public void onCameraIdle() {
        cluster();
    }

    /** A marker of an item is a cluster of that one item. */
    @Override
    public boolean onMarkerClick(Marker marker) {
        T item = renderer.itemOf(marker);
        if (item == null || clusterClickListener == null) {
            return false;
        }
        return clusterClickListener.onClusterClick(new Cluster<T>() {
            @Override
            public LatLng getPosition() {
                return item.getPosition();
            }

            @Override
            public Collection<T> getItems() {
                return Collections.singletonList(item);
            }

            @Override
            public int getSize() {
                return 1;
            }
        });
    }
}
