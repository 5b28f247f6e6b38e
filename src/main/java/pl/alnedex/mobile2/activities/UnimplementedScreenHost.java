/*
 * A ScreenHost for String replies that ignores data and refresh calls and reports no container, no
 * host activity and an inactive state. Asking it for the user, the user LiveData or the current
 * post throws UnimplementedException, so a repository needing those fails at once.
 */
package pl.alnedex.mobile2.activities;

import support.UnimplementedException;

import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.MutableLiveData;

import pl.alnedex.mobile2.bank.ScreenHost;
import pl.alnedex.mobile2.model.Customer;
import pl.alnedex.mobile2.model.MedicalRecord;

class UnimplementedScreenHost implements ScreenHost<String> {
	@Override
	public Customer getUser() {
		throw new UnimplementedException();
	}

	@Override
	public void setData(String data) {
	}

	@Override
	public MutableLiveData<Customer> getUserLiveData() {
		throw new UnimplementedException();
	}

	@Override
	public MedicalRecord getCurrentPost() {
		throw new UnimplementedException();
	}

	@Override
	public void refresh() {
	}

	@Override
	public ViewGroup getContainer() {
		return null;
	}

	@Override
	public boolean isActive() {
		return false;
	}

	@Override
	public AppCompatActivity getHostActivity() {
		return null;
	}
}
