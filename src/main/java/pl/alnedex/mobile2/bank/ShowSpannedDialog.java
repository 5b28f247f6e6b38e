/*
 * Runnable that shows a two-button dialog built from SpannedDialogParams, using the dialog slot it
 * shares with the fragment.
 */
package pl.alnedex.mobile2.bank;

import pl.alnedex.mobile2.utils.AppUtils;
import pl.alnedex.mobile2.utils.dialog.SpannedDialogParams;

class ShowSpannedDialog implements Runnable {

    final BaseDialogFragment fragment;
    final SpannedDialogParams params;

    ShowSpannedDialog(BaseDialogFragment fragment, SpannedDialogParams params) {
        this.fragment = fragment;
        this.params = params;
    }

    @Override
    public void run() {
        try {
            if (fragment.dialog == null) {
                fragment.dialog = AppUtils.createTwoButtonDialog(params);
                fragment.dialog.show();
            } else {
                // Same rule as sendResponse: a dialog still showing is kept and this one is
                // skipped; otherwise the field is replaced with the new dialog.
                if (fragment.dialog.isShowing()) {
                    return;
                }
                fragment.dialog = AppUtils.createTwoButtonDialog(params);
                fragment.dialog.show();
            }
        } catch (final Exception ex) {
            // Exceptions are printed and not rethrown to whoever posted the Runnable.
            ex.printStackTrace();
        }
    }
}
