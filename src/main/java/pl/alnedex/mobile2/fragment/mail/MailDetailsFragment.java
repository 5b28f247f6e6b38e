/*
 * Shows one message passed in the fragment arguments under the key mail, filling its type, date,
 * title and body. When both a response date and a response are present, it decodes the Base64
 * response and renders it as HTML. Each image in that HTML goes through getDrawable, which returns
 * an empty LevelListDrawable at once and starts an ImageLoadTask; the task later fills the
 * drawable and resets the response text so the view re-lays out. The delete button sends the
 * message id to the repository, whose ScreenHost callbacks show the wait dialog and then return to
 * the list.
 */
package pl.alnedex.mobile2.fragment.mail;

import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.MutableLiveData;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Pattern;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.MailActivity;
import pl.alnedex.mobile2.bank.ScreenHost;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.Customer;
import pl.alnedex.mobile2.model.MedicalRecord;
import pl.alnedex.mobile2.model.Mail;
import pl.alnedex.mobile2.utils.AppUtils;
import pl.alnedex.mobile2.utils.dialog.ConfirmDialogParams;
import pl.alnedex.mobile2.view.MyNewButton;

public class MailDetailsFragment extends Fragment implements Html.ImageGetter {
    MailActivity activity;
    NavController navController;
    private MyNewButton deleteButton;
    private TextView typeView;
    private TextView titleView;
    private TextView messageView;
    private TextView dateView;
    private TextView responseView;
    private TextView responseDateView;
    private TextView responseTitleView;

    private ConfirmDialogParams currentAlert = null;
    private Dialog alertDialog = null;

    /**
     * Read from the arguments in onActivityCreated; MailMainFragment puts it there under the same
     * key.
     */
    private Mail mail;
    private AppUtils.DialogWrapper loadingDialog;
    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_mail_details, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * activity is set before initViews, which uses it. Binding happens only when both the
     * arguments and the parcelable exist; otherwise the views stay as initViews left them, with
     * the response views hidden.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            activity = (MailActivity) getActivity();
            initViews(this.rootView);

            if(getArguments()!=null){
                mail = getArguments().getParcelable("mail");

                if(mail != null) {
                    bindMail(mail);
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (loadingDialog != null) {
            // Runs whenever the view is destroyed, so the wait dialog does not outlive the view
            // even if deletion is still pending.
            loadingDialog.dismissIfShown();
        }
    }

    private void initViews(View viewRoot) {
        loadingDialog = AppUtils.createDialogWrapper(getActivity(),
                LayoutInflater.from(getActivity()).inflate(R.layout.wait_dialog, null), false);

        activity.setToolbarTitle(getString(R.string.szczegoly_wiadomosci));

        navController = Navigation.findNavController(activity, R.id.my_nav_host_fragment_mail);
        typeView =  viewRoot.findViewById(R.id.mail_details_type);
        titleView = viewRoot.findViewById(R.id.mail_title);
        messageView = viewRoot.findViewById(R.id.mail_message);
        dateView = viewRoot.findViewById(R.id.mail_details_date1);
        responseDateView = viewRoot.findViewById(R.id.mail_details_date);
        // Both response views start hidden, and bindMail makes them visible only when a response
        // exists.
        responseDateView.setVisibility(View.GONE);
        responseView = viewRoot.findViewById(R.id.mail_details_response_message);
        responseView.setVisibility(View.GONE);
        responseTitleView = viewRoot.findViewById(R.id.mail_details_response_title);
        deleteButton = viewRoot.findViewById(R.id.delete_mail_button);


    }

    private static final Pattern htmlTagPattern =  TextUtils.isEmpty("<(\"[^\"]*\"|'[^']*'|[^'\">])*>") ? null :
            Pattern.compile("<(\"[^\"]*\"|'[^']*'|[^'\">])*>");

    @SuppressWarnings("deprecation")
    private void setResponseHtml(String html) {
        try {
            Spanned spanned = Html.fromHtml(html, this, null);
            responseView.setText(spanned);
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    private void bindMail(final Mail mail){
        typeView.setText(mail.getType());
        dateView.setText(mail.getDate());
        titleView.setText(mail.getTitle());
        messageView.setText(mail.getMessage());
        // The response date and the response body must both be non-blank after trimming. For
        // example, a date with an empty body falls to the else branch and shows the no-response
        // title instead.
        if(!mail.getResponseDate().trim().equalsIgnoreCase("") && !mail.getResponse().trim().equalsIgnoreCase("")){
            responseDateView.setVisibility(View.VISIBLE);
            responseView.setVisibility(View.VISIBLE);
            responseDateView.setText(mail.getResponseDate());
            // the response body arrives Base64-encoded HTML
            byte data[] = Base64.decode(mail.getResponse(), Base64.DEFAULT);
            // The bytes become a String in the platform default charset, which on Android is
            // UTF-8.
            String responseText = new String(data);

            setResponseHtml(responseText);
        }else{
            responseDateView.setVisibility(View.GONE);
            responseView.setVisibility(View.GONE);
            responseTitleView.setText(getString(R.string.brak_odpowiedzi_banku));
        }



        // The lambda captures this mail, so a tap deletes the message that was bound, not whatever
        // the field holds later.
        deleteButton.setOnClickListener(view -> onDeleteClicked(mail, view));




    }

    private void onDeleteClicked(Mail mail,View v){
        deleteMail(mail.getId());
    }

    /**
     * Calls the repository's removeComplaint with the message id. refresh shows the wait dialog;
     * setData dismisses it unless the activity is finishing, then goes back to the list.
     */
    private void deleteMail(String id){
        App.component.repository().removeComplaint(id, new ScreenHost<String>() {
            @Override
            public Customer getUser() {
                return null;
            }

            @Override
            public void setData(String data) {

                if(loadingDialog!=null && !activity.isFinishing())
                    loadingDialog.dismissIfShown();

                navController.navigate(R.id.action_mailDetailsFragment_to_mailMainFragment);

            }

            @Override
            public MutableLiveData<Customer> getUserLiveData() {
                return null;
            }

            @Override
            public MedicalRecord getCurrentPost() {
                return null;
            }

            @Override
            public void refresh() {
                loadingDialog.show();
            }

            @Override
            public ViewGroup getContainer() {
                return null;
            }

            @Override
            public boolean isActive() {
                return true;
            }

            @Override
            public AppCompatActivity getHostActivity() {
                return activity;
            }
        });
    }

    @Override
    public Drawable getDrawable(String source) {
        LevelListDrawable d = new LevelListDrawable();
        CharSequence text = responseView.getText();
        responseView.setText(text);

        new ImageLoadTask().execute(source, d);
        return d;
    }

    /**
     * Raw AsyncTask, where args[0] is the image URL string and args[1] is the placeholder to fill.
     * doInBackground runs off the main thread, and onPostExecute runs back on it, which is where
     * the views are touched.
     */
    class ImageLoadTask extends AsyncTask {
        private LevelListDrawable mDrawable;

        @Override
        protected Object doInBackground(Object[] args) {
            mDrawable = (LevelListDrawable) args[1];

            return loadImage(args);

        }

        /**
         * Returns null when any of the caught errors occurs, and showImage turns null into the
         * karta_domyslna fallback image.
         */
        protected Bitmap loadImage(Object[] args) {
            try {
                InputStream is = new URL((String) args[0]).openStream();
                return BitmapFactory.decodeStream(is);
            } catch (FileNotFoundException fne) {
                fne.printStackTrace();
                return null;
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object obj) {
            showImage((Bitmap) obj);
        }

        protected void showImage(Bitmap bitmap) {
            BitmapDrawable d;
            Bitmap lBitmap;
            if (bitmap != null) {
                d = new BitmapDrawable(activity.getResources(), bitmap);
            } else {
                lBitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.karta_domyslna);
                d = new BitmapDrawable(activity.getResources(), lBitmap);
            }

            // The width is the screen width minus 150 pixels, and the height keeps the bitmap's
            // aspect ratio. On a 1080-pixel screen with a 600x300 image, the width is 930, the
            // scale is 2.0 and the height is 465, giving bounds from 10,20 to 930,465.
            int displayWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
            displayWidth -= 150;

            float scale = (float) d.getIntrinsicWidth() / (float) d.getIntrinsicHeight();
            int displayHeight = (int) ((float) displayWidth / scale);
            d.setBounds(10, 20, displayWidth, displayHeight);
            // Adding the image as level 1 and switching to that level makes the placeholder draw
            // it. Setting the same text again makes the TextView measure the new bounds.
            mDrawable.addLevel(1, 1, d);
            mDrawable.setBounds(10, 20, displayWidth, displayHeight);
            mDrawable.setLevel(1);

            CharSequence text = responseView.getText();

            responseView.setText(text);
        }


    }
}
