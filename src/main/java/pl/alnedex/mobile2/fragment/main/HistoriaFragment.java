/*
 * Shows a fragment whose view is just the inflated fragment_historia layout, with no further
 * setup.
 */
package pl.alnedex.mobile2.fragment.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import pl.alnedex.mobile2.R;

public class HistoriaFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates without attaching to the container, which leaves attachment to the fragment
        // system.
        View rootView = inflater.inflate(R.layout.fragment_historia, container, false);
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
