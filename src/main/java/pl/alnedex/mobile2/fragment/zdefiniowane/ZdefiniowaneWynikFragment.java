/*
 * Inflates its layout unattached and lets the fragment manager put the returned view into the
 * container. With no fields, arguments or listeners, the screen shows nothing beyond the layout's
 * static content.
 */
package pl.alnedex.mobile2.fragment.zdefiniowane;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import pl.alnedex.mobile2.R;

/**
 * Holds no logic: it only inflates fragment_zdefiniowane_wynik, and onCreate defers entirely to the
 * superclass.
 */
public class ZdefiniowaneWynikFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_zdefiniowane_wynik, container, false);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
