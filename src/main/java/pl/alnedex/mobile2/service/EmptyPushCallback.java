/*
 * A ScreenHost<String> that accepts and discards everything: setData and refresh do nothing,
 * getContainer and getHostActivity return null, isActive reports false, and the user and record
 * getters throw NotImplementedError. FirebasePushService creates one for each order when it sends
 * a new push token, so any reply it receives is dropped.
 */
package pl.alnedex.mobile2.service;

import android.view.ViewGroup;

import androidx.lifecycle.MutableLiveData;

import kotlin.NotImplementedError;

import pl.alnedex.mobile2.bank.ScreenHost;
import pl.alnedex.mobile2.model.Customer;
import pl.alnedex.mobile2.model.MedicalRecord;

// Callback for push token registration that ignores the result.
public final class EmptyPushCallback
        implements ScreenHost<String> {
    /**
     * Package-private, so only classes in this package can create one.
     */
    EmptyPushCallback() {
    }

    @Override // pl.alnedex.mobile2.bank.ScreenHost
    public ViewGroup getContainer() {
        return null;
    }

    @Override // pl.alnedex.mobile2.bank.ScreenHost
    public androidx.appcompat.app.AppCompatActivity getHostActivity() {
        return null;
    }

    @Override // pl.alnedex.mobile2.bank.ScreenHost
    public MedicalRecord getCurrentPost() {
        throw new NotImplementedError();
    }

    @Override // pl.alnedex.mobile2.bank.ScreenHost
    public Customer getUser() {
        throw new NotImplementedError();
    }

    @Override // pl.alnedex.mobile2.bank.ScreenHost
    public MutableLiveData<Customer> getUserLiveData() {
        throw new NotImplementedError();
    }

    @Override // pl.alnedex.mobile2.bank.ScreenHost
    public boolean isActive() {
        return false;
    }

    @Override // pl.alnedex.mobile2.bank.ScreenHost
    public void refresh() {
    }

    @Override // pl.alnedex.mobile2.bank.ScreenHost
    public void setData(String result) {
    }
}
