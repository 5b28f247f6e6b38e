/*
 * Callbacks for open, mark, share, move and remove on one history entry; each of the five methods
 * receives a MedicalRecord together with the History entry it acts on.
 */
package pl.alnedex.mobile2.adapter;

import pl.alnedex.mobile2.model.History;
import pl.alnedex.mobile2.model.MedicalRecord;

public interface HistoryCallback {
    void onOpen(MedicalRecord medicalRecord, History historyItem);
    void onMark(MedicalRecord medicalRecord, History historyItem);
    void onShare(MedicalRecord medicalRecord, History historyItem);
    void onMove(MedicalRecord medicalRecord, History historyItem);
    void onRemove(MedicalRecord medicalRecord, History historyItem);
}
