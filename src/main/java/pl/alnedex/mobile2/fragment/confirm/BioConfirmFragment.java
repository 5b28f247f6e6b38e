/*
 * Inflates the fragment_potwierdz_bio layout as this fragment's view and adds no behaviour beyond
 * the standard fragment lifecycle.
 */
package pl.alnedex.mobile2.fragment.confirm;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import pl.alnedex.mobile2.R;

public class BioConfirmFragment extends Fragment {


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_potwierdz_bio, parent, false);
        return view;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

    }
}
