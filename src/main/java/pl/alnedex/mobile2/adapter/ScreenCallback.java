package pl.alnedex.mobile2.adapter;

import java.util.Date;

/**
 * Screen state hooks for messages, date filter, progress, error, empty and retry.
 */
public interface ScreenCallback {
    void showMessage(String text);
    void setDateRange(Date startDate, Date endDate);
    void resetFilters();
    void hideProgress();
    void showError();
    void onLoaded();
    void showEmpty();
    void onRetry();
}
