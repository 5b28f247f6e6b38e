/*
 * Dialog button handler that logs out on the positive click, but only when the fragment's current
 * button label is the login label.
 */
package pl.alnedex.mobile2.bank;

import pl.alnedex.mobile2.utils.dialog.DialogCallbacks;

class LoginDialogCallbacks implements DialogCallbacks {

    final BaseDialogFragment fragment;

    LoginDialogCallbacks(BaseDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onPositiveClick() {
        // Reads the fragment's fields at click time, not at build time; a null buttonLabel throws
        // here.
        if (fragment.buttonLabel.equals(fragment.loginLabel)) {
            fragment.dismissAndLogout();
        }
    }

    @Override
    public void onNegativeClick() {

    }

    @Override
    public void onNeutralClick() {

    }

    @Override
    public void onDismiss() {

    }
}
