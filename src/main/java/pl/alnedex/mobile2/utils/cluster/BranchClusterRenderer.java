package pl.alnedex.mobile2.utils.cluster;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

/**
 * Draws each single branch as a default marker in its own hue and the title as the marker title;
 * clusters keep the library's look.
 */
public class BranchClusterRenderer<T extends BranchMarker> extends DefaultClusterRenderer<T> {

    public BranchClusterRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
        super(context, map, clusterManager);
    }

    @Override
    protected void onBeforeClusterItemRendered(T item, MarkerOptions markerOptions) {
        markerOptions.icon(BitmapDescriptorFactory.defaultMarker(item.getHue()));
        markerOptions.title(item.getTitle());
    }
}
