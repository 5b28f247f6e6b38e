package pl.alnedex.mobile2.utils.prefs;

import android.content.SharedPreferences;

import a.f.a.b_2;
import a.f.b.h;
import a.f.b.i;

final class PutStringBlock extends i implements b_2 {

    final String alias;
    final String data;

    PutStringBlock(String alias, String data) {
        super(1);
        this.alias = alias;
        this.data = data;
    }

    /**
     * Stores data unchanged. putObject passes text it has already encrypted, which is null when
     * there is no cipher.
     */
    public final Boolean writeString(SharedPreferences.Editor editor) {
        h.d(editor, "it");
        return editor.putString(alias, data).commit();
    }

    @Override
    public Object b(Object obj) {
        return writeString((SharedPreferences.Editor) obj);
    }
}
