/*
 * List-row callbacks: a click identified by view and position, the binding of any item, and a
 * named action on a MedicalRecord.
 */
package pl.alnedex.mobile2.adapter;

import android.view.View;

import pl.alnedex.mobile2.model.MedicalRecord;

public interface ItemClickListener {
    void onItemClick(View view, int position);
    void onItemBound(Object item);
    void onItemAction(MedicalRecord medicalRecord, String action);
}
