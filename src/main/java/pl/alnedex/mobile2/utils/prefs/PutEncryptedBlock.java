package pl.alnedex.mobile2.utils.prefs;

import android.content.SharedPreferences;

import a.f.a.b_2;
import a.f.b.h;
import a.f.b.i;
import pl.alnedex.mobile2.crypto.StringCipher;

final class PutEncryptedBlock extends i implements b_2 {

    final String alias;
    final String data;

    PutEncryptedBlock(String data, String alias) {
        super(1);
        this.data = data;
        this.alias = alias;
    }

    public final Boolean writeEncrypted(SharedPreferences.Editor editor) {
        h.d(editor, "it");
        StringCipher stringCipher = SecurePreferences.getCipher();
        String value = "";
        // A missing cipher or a null encrypt result stores "" rather than null.
        String encrypted = stringCipher != null ? stringCipher.encrypt(data) : null;
        if (encrypted != null) {
            value = encrypted;
        }
        // The removal is applied on its own first. The following commit writes the new value and
        // its result is returned.
        editor.remove(alias).apply();
        return editor.putString(alias, value).commit();
    }

    @Override
    public Object b(Object obj) {
        return writeEncrypted((SharedPreferences.Editor) obj);
    }
}
