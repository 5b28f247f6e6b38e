/*
 * Radio button without the standard circle drawable that routes check changes to a separately
 * stored listener. Each time it is attached to a window, it installs a forwarding listener,
 * replacing any listener set through setOnCheckedChangeListener, and clears the button drawable.
 */
package pl.alnedex.mobile2.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import androidx.appcompat.widget.AppCompatRadioButton;

public class MyRadioButton extends AppCompatRadioButton {

    private CompoundButton.OnCheckedChangeListener ownListener;


    public MyRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void attachListener() {
        setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // ownListener is read when the event fires, so setOwnOnCheckedChangeListener works
                // before or after attach; while it is null, changes are dropped.
                if (ownListener != null) {
                    ownListener.onCheckedChanged(compoundButton, b);
                }
            }
        });
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attachListener();
        setButtonDrawable(null);
    }

    public void setOwnOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        ownListener = listener;
    }

}
