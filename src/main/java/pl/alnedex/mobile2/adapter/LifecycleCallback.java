/*
 * Callbacks matching the resume, pause, stop and destroy lifecycle steps.
 */
package pl.alnedex.mobile2.adapter;

public interface LifecycleCallback {
    void onResume();
    void onPause();
    void onStop();
    void onDestroy();
}
