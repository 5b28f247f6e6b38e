/*
 * Shows the outcome of a submitted order as an animated image, a message and an OK button, and
 * reports that outcome to the host activity. The host must implement ToggleCallback, which
 * onAttach casts it to. The button and onDestroy both call onEnable when accepted and onDisable
 * otherwise. The "details", "accepted" and "from" arguments drive the display. When arguments,
 * context or details are missing, no text or click handler is set.
 */
package pl.alnedex.mobile2.fragment;

import android.content.Context;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.adapter.ToggleCallback;

public class AcceptedRejectedFragment extends Fragment {

    /**
     * Assigned in onAttach; an activity that does not implement ToggleCallback fails there with a
     * ClassCastException.
     */
    private ToggleCallback listener;
    private String from = "";
    /**
     * Stays false when there are no arguments, so onDestroy then reports onDisable.
     */
    private boolean accepted = false;


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Reports the outcome even when the fragment is removed without the OK button being
        // pressed.
        if (accepted) listener.onEnable();
        else listener.onDisable();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_accepted, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);

    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.listener = (ToggleCallback) context;
    }


    private void bindViews(View view) {
        Bundle args = getArguments();
        Context wrapper = getContext();
        TextView textView = (TextView) view.findViewById(R.id.accept_frag_message_text_view);

        if (args != null && wrapper != null) {
            ImageView i = (ImageView) view.findViewById(R.id.frag_rejected_image_view);
            Button btn = (Button) view.findViewById(R.id.frag_rejected_ok_button);
            String details = args.getString("details");
            // getBoolean returns false for a missing key, so an absent "accepted" is treated as a
            // rejection.
            accepted = args.getBoolean("accepted");
            try {
                // A null value is normalised to an empty string, and a failed read also leaves it
                // empty.
                from = args.getString("from");
                if (from == null) {
                    from = "";
                }
            } catch (Exception e) {
                e.printStackTrace();
                from = "";
            }
            if (details != null) {

                final ImageView imageView = (ImageView) view.findViewById(R.id.frag_rejected_image_view);

                // "0" or blank details mean there is nothing extra to show; for example " 0 "
                // trims to "0" and gives the plain accepted message, while "Ref 12" gives the
                // message, a newline and "Ref 12".
                if (details.trim().equalsIgnoreCase("0") || details.trim().equalsIgnoreCase("")) {
                    textView.setText(getString(R.string.dyspozycja_przyjeta));
                } else {
                    textView.setText(getString(R.string.dyspozycja_przyjeta) + "\n" + details);
                }
                // A rejection overwrites the text set above and swaps the image for the cancel
                // animation. Here "Nr ref." alone or blank counts as no detail, while "0" would be
                // appended.
                if (!accepted) {
                    imageView.setBackground(ContextCompat.getDrawable(wrapper, R.drawable.my_animated_cancel));
                    if (details.trim().equalsIgnoreCase("") || details.trim().equalsIgnoreCase("Nr ref.")) {
                        textView.setText(getString(R.string.operacja_odrzucona));
                    } else {
                        textView.setText(getString(R.string.operacja_odrzucona) + "\n" + details);
                    }
                }

                App.component.app().findActiveItem().setLevel(1);

                // The cast assumes an AnimatedVectorDrawable background: the cancel drawable set
                // above for rejections, and the layout's own background for acceptances.
                AnimatedVectorDrawable animatedDrawable = (AnimatedVectorDrawable) imageView.getBackground();
                animatedDrawable.start();

                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only an acceptance also makes the app's active item visible again.
                        if (accepted) {
                            listener.onEnable();
                            App.component.app().findActiveItem().setVisible(true);
                        } else {
                            listener.onDisable();
                        }
                    }
                });
            }
        }
    }

}
