/*
 * Shows the outcome of a BLIK payment request. onViewCreated binds the result views, reads an
 * accepted flag and an optional error description from the fragment arguments, and fills in the
 * title, icon and details; the close button then finishes the hosting activity. With no arguments,
 * or when any of those steps throws, the activity is finished at once. The host activity reference
 * is taken in onActivityCreated, and onDestroy uses it to call the activity's
 * hideSoftInput(false).
 */
package pl.alnedex.mobile2.fragment.blik_request;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.BlikPaymentRequestActivity;
import pl.alnedex.mobile2.view.MyButton;

public class AcceptedRejectedBlikRequestFragment extends Fragment {

    private BlikPaymentRequestActivity blikActivity;
    private View rootView;
    private MyButton closeButton;
    private TextView resultTitle;
    private TextView resultDetails;
    private ImageView resultImage;
    /**
     * Bundle.getBoolean returns false for a missing key, so arguments without "blikAccepted"
     * produce the refusal screen.
     */
    private Boolean blikAccepted = false;
    private String errorDesc;

    private void setupCloseButton() {
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getActivity() is null once the fragment is detached, so a click arriving after
                // that does nothing.
                if(getActivity()!=null){
                    getActivity().finish();
                }
            }
        });
    }

    private void applyBlikResult(Boolean blikAccepted){
        // the bank's reason, when it gave one, under a refusal
        resultTitle.setText(blikAccepted ? R.string.operacja_wykonana : R.string.operacja_nie_moze_byc_zrealizowana);
        // Only a refusal changes the icon and the details text; for an accepted result both stay
        // as the layout inflated them. errorDesc is null when the sender put none in the bundle,
        // which the confirm screen does for an accepted result.
        if (!blikAccepted) {
            resultImage.setImageResource(R.drawable.ic_icon_nok);
            resultDetails.setText(errorDesc);
        }
    }

    /** The result screen of the BLIK code's layout, with its own close button in place of the desktop and logout ones. */
    private void bindViews(View view){
        resultTitle = view.findViewById(R.id.blik_wynik_text1);
        resultDetails = view.findViewById(R.id.blik_wynik_text2);
        resultImage = view.findViewById(R.id.blik_wynik_image);
        closeButton = view.findViewById(R.id.blik_wynik_close_button);
        closeButton.setVisibility(View.VISIBLE);
        view.findViewById(R.id.pulpit_button).setVisibility(View.GONE);
        view.findViewById(R.id.wyloguj_button).setVisibility(View.GONE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // blikActivity stays null if the cast in onActivityCreated failed, and the catch keeps
        // teardown from crashing on that.
        try{
            blikActivity.hideSoftInput(false);
        }catch(Exception e1){
            e1.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_accepted_blik, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.rootView = view;
        bindViews(view);
        try{
            if(getArguments()!=null){
                this.blikAccepted = getArguments().getBoolean("blikAccepted");
                this.errorDesc= getArguments().getString("errorDesc");
                applyBlikResult(this.blikAccepted);
                // The close listener is attached only on this path; every other path finishes the
                // activity immediately.
                setupCloseButton();
            }else{
                if(getActivity()!=null){
                    getActivity().finish();
                }
            }
        }catch(Exception e2){
            e2.printStackTrace();
            if(getActivity()!=null){
                getActivity().finish();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try{
            // The cast throws ClassCastException when a different activity hosts this fragment,
            // which leaves blikActivity null.
            blikActivity = (BlikPaymentRequestActivity) getActivity();
        }catch(Exception e1){
            e1.printStackTrace();
        }
    }
}
