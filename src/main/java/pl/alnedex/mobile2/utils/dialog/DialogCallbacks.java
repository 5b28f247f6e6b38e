package pl.alnedex.mobile2.utils.dialog;

/**
 * Listener passed with {@link ConfirmDialogParams}, {@link ThreeButtonDialogParams} and {@link SpannedDialogParams}
 */
public interface DialogCallbacks {

    void onPositiveClick();

    void onNegativeClick();

    /**
     * Every implementer must provide this method, even for dialogs that have no neutral button.
     */
    void onNeutralClick();

    void onDismiss();
}
