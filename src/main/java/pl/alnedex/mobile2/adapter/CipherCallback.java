/*
 * Callbacks for the start of an operation, the Cipher it hands out, and its success, failure or
 * cancellation.
 */
package pl.alnedex.mobile2.adapter;

import javax.crypto.Cipher;

public interface CipherCallback {
    void onStart();
    void onCipher(Cipher cipher);
    void onSuccess();
    void onFailure();
    void onCancel();
}
