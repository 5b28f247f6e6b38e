package pl.alnedex.mobile2.fragment.blik_request;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.BlikPaymentRequestActivity;
import pl.alnedex.mobile2.view.MyButton;

/**
 * Result screen for a BLIK request response. It reads "blikAccepted" and an optional "errorDesc"
 * from its arguments, which BlikRequestConfirmFragment.submitBlik puts in before navigating here.
 */
public class AcceptedRejectedBlikRequestFragment extends Fragment {

    private BlikPaymentRequestActivity blikActivity;
    private View rootView;
    private MyButton closeButton;
    /**
     * Starts as false, so a missing flag reads as a rejection.
     */
    private Boolean blikAccepted = false;
    private String errorDesc;

    private void setupCloseButton() {
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(w()!=null){
                    w().finish();
                }
            }
        });
    }

    private void applyBlikResult(Boolean blikAccepted){

    }

    private void bindViews(View view){

    }

    @Override
    public void N() {
        super.N();
        try{
            blikActivity.hideSoftInput(false);
        }catch(Exception e1){
            e1.printStackTrace();
        }
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_accepted_blik, container, false);
    }

    /**
     * The screen finishes if there are no arguments or reading them throws. The close button is
     * wired only when the arguments were read.
     */
    @Override
    public void a(View view, Bundle savedInstanceState) {
        super.a(view, savedInstanceState);
        this.rootView = view;
        bindViews(view);
        try{
            if(r()!=null){
                // Bundle.getBoolean gives false for a missing key. errorDesc is null when
                // accepted, because submitBlik puts it only on the rejection paths.
                this.blikAccepted = r().getBoolean("blikAccepted");
                this.errorDesc= r().getString("errorDesc");
                applyBlikResult(this.blikAccepted);
                setupCloseButton();
            }else{
                if(w()!=null){
                    w().finish();
                }
            }
        }catch(Exception e2){
            e2.printStackTrace();
            if(w()!=null){
                w().finish();
            }
        }
    }

    @Override
    public void b(Bundle savedInstanceState) {
        super.b(savedInstanceState);
    }

    @Override
    public void d(Bundle savedInstanceState) {
        super.d(savedInstanceState);
        try{
            // If the host is another activity, the cast throws and blikActivity stays null. The
            // later hideSoftInput call then fails and is caught.
            blikActivity = (BlikPaymentRequestActivity) w();
        }catch(Exception e1){
            e1.printStackTrace();
        }
    }
}
