/*
 * Callbacks that check or uncheck a Payment, plus separate enable and disable signals.
 */
package pl.alnedex.mobile2.adapter;

import pl.alnedex.mobile2.model.Payment;

public interface ToggleCallback {
    void setChecked(Payment item, boolean enabled);
    void onEnable();
    void onDisable();
}
