/*
 * Kotlin Function1 that encrypts one string with the shared cipher from SecurePreferences and
 * stores it under a key. SecurePreferences.putString builds it, and edit runs it on a fresh
 * editor.
 */
package pl.alnedex.mobile2.utils.prefs;

import android.content.SharedPreferences;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import pl.alnedex.mobile2.crypto.StringCipher;

final class PutEncryptedBlock extends Lambda implements Function1 {

    final String alias;
    final String data;

    /**
     * Takes data before alias, the reverse of PutStringBlock's argument order.
     */
    PutEncryptedBlock(String data, String alias) {
        super(1);
        this.data = data;
        this.alias = alias;
    }

    public final Boolean writeEncrypted(SharedPreferences.Editor editor) {
        Intrinsics.checkNotNullParameter(editor, "it");
        StringCipher stringCipher = SecurePreferences.getCipher();
        // This empty string is what gets stored when there is no cipher or encrypt yields null.
        String value = "";
        String encrypted = stringCipher != null ? stringCipher.encrypt(data) : null;
        if (encrypted != null) {
            value = encrypted;
        }
        // The removal is applied on its own before the put. The boolean from commit, true when the
        // new value reached storage, becomes the result.
        editor.remove(alias).apply();
        return editor.putString(alias, value).commit();
    }

    @Override
    public Object invoke(Object obj) {
        return writeEncrypted((SharedPreferences.Editor) obj);
    }
}
