/*
 * Handlers for changes to an Order2 item: setting text or a flag, confirming with or without a
 * flag, cancelling, removing and editing.
 */
package pl.alnedex.mobile2.adapter;

import pl.alnedex.mobile2.model.Order2;

public interface QuestionCallback {
    void applyText(Order2 item, String text);
    void applyFlag(Order2 item, boolean enabled);
    void confirm(Order2 item);
    void confirmFlag(Order2 item, boolean enabled);
    void cancel(Order2 item);
    void remove(Order2 item);
    void edit(Order2 item);
}
