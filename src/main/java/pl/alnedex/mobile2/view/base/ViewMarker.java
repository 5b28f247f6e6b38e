package pl.alnedex.mobile2.view.base;

/**
 * Marker interface.
 */
public interface ViewMarker {

}
