package pl.alnedex.mobile2.utils.cluster;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

/**
 * A branch or ATM on the branch map: its position, its name as the title and the marker hue that
 * PlacowkiActivity picks from the place type.
 */
public class BranchMarker implements ClusterItem {

    private final LatLng position;
    private final String title;
    private final float hue;

    public BranchMarker(LatLng position, String title, float hue) {
        this.position = position;
        this.title = title;
        this.hue = hue;
    }

    @Override
    public LatLng getPosition() {
        return position;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getSnippet() {
        return null;
    }

    public float getHue() {
        return hue;
    }
}
