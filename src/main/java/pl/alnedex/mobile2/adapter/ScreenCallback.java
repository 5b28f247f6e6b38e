package pl.alnedex.mobile2.adapter;

import java.util.Date;

/**
 * The history screen's choices from its menus: the operation type (showMessage), a date range,
 * and the period presets.
 */
public interface ScreenCallback {
    void showMessage(String text);
    void setDateRange(Date startDate, Date endDate);
    void selectOtherRange();
    void selectLast14Days();
    void selectCurrentMonth();
    void selectPreviousMonth();
    void selectCurrentYear();
    void selectPreviousYear();
}
