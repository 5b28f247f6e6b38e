/*
 * A dialog that cannot be canceled and shows the new_wait_dialog layout, with the same window
 * setup as LoginDialog. The status bar is white with dark icons for LightTheme, and dark gray with
 * light icons for any other theme ID. Icon appearance uses WindowInsetsController from R onward
 * and system UI flags from M, while older platforms get only the color.
 */
package pl.alnedex.mobile2.view;

import static android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
import static android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import pl.alnedex.mobile2.R;

public class WaitDialog extends Dialog {

  public WaitDialog(Context context, int themeID) {
    super(context, themeID);
    if (themeID == R.style.LightTheme) {
      getWindow().setStatusBarColor(Color.parseColor("#FFFFFF"));
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        // Passing the flag as both value and mask selects dark status bar icons.
        getWindow().getDecorView().getWindowInsetsController().setSystemBarsAppearance(
            APPEARANCE_LIGHT_STATUS_BARS, APPEARANCE_LIGHT_STATUS_BARS);
      } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        getWindow().getDecorView().setSystemUiVisibility(SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
      }
    } else {
      getWindow().setStatusBarColor(Color.parseColor("#313131"));
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        // A value of 0 under the same mask clears the flag, which gives light icons.
        getWindow().getDecorView().getWindowInsetsController().setSystemBarsAppearance(
            0, APPEARANCE_LIGHT_STATUS_BARS);
      } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        getWindow().getDecorView().setSystemUiVisibility(0);
      }
    }

    WindowManager.LayoutParams wmlp = getWindow().getAttributes();

    // The gravity change takes effect only once setAttributes is called below.
    wmlp.gravity = Gravity.CENTER_HORIZONTAL;
    getWindow().setAttributes(wmlp);

    setTitle(null);
    // The dialog stays open until code dismisses it; back presses and outside touches are ignored.
    setCancelable(false);
    setOnCancelListener(null);
    // With a null parent, the root layout params from the XML are dropped.
    View view = LayoutInflater.from(context).inflate(R.layout.new_wait_dialog, null);
    setContentView(view);
  }
}
