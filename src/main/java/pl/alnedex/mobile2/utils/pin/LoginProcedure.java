package pl.alnedex.mobile2.utils.pin;

/**
 * Callbacks of the login screen used by [PinAttemptController]
 * (progress, decrypted key, lock, activity).
 */
public interface LoginProcedure {
    androidx.appcompat.app.AppCompatActivity getActivity();

    void setLocked(boolean locked);

    void hideProgress();

    void showProgress();

    /**
     * Receives the decrypted key after a PIN passes PinAttemptController's check.
     */
    void onKeyDecrypted(String key);
}
