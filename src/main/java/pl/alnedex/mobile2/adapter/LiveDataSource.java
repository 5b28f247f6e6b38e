/*
 * Read-only LiveData feeds that a screen observes: the sent, draft and inbox record lists, the
 * folder, tag and contact lists, the selected record and the customer. Implementors only supply
 * getUserInfo, because getCustomerLiveData defaults to it.
 */
package pl.alnedex.mobile2.adapter;

import androidx.lifecycle.LiveData;

import java.util.ArrayList;

import pl.alnedex.mobile2.model.Customer;
import pl.alnedex.mobile2.model.Item;
import pl.alnedex.mobile2.model.MedicalRecord;
import pl.alnedex.mobile2.model.Order2;
import pl.alnedex.mobile2.model.Transfer;

public interface LiveDataSource {
    LiveData<ArrayList<MedicalRecord>> getSentList();
    LiveData<ArrayList<MedicalRecord>> getDraftList();
    LiveData<ArrayList<Item>> getFolderList();
    LiveData<ArrayList<Transfer>> getTagList();
    LiveData<MedicalRecord> getSelectedItem();
    LiveData<ArrayList<Order2>> getContactList();
    LiveData<Customer> getUserInfo();
    /** The customer, as the legacy transfer panel observes it (getUserInfo). */
    default LiveData<Customer> getCustomerLiveData() {
        return getUserInfo();
    }
    LiveData<ArrayList<MedicalRecord>> getInboxList();
}
