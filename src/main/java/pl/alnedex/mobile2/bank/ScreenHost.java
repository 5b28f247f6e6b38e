/*
 * Generic contract that a screen offers to helpers: its activity, container, current user and
 * record, an active flag and a typed setData. BaseDialogFragment.sendResponse uses only
 * getHostActivity.
 */
package pl.alnedex.mobile2.bank;

import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.MutableLiveData;

import pl.alnedex.mobile2.model.Customer;
import pl.alnedex.mobile2.model.MedicalRecord;

public interface ScreenHost<T> {
    void setData(T value);
    MutableLiveData<Customer> getUserLiveData();
    MedicalRecord getCurrentPost();
    Customer getUser();
    void refresh();
    ViewGroup getContainer();
    boolean isActive();
    AppCompatActivity getHostActivity();
}
