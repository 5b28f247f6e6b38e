package pl.alnedex.mobile2.utils.prefs;

import android.content.SharedPreferences;

import a.f.a.b_2;
import a.f.b.h;
import a.f.b.i;

/**
 * Block for SecurePreferences.edit that removes alias and commits synchronously. It returns
 * commit's success flag.
 */
final class RemoveEntryBlock extends i implements b_2 {

    final String alias;

    RemoveEntryBlock(String alias) {
        super(1);
        this.alias = alias;
    }

    public final Boolean removeEntry(SharedPreferences.Editor editor) {
        h.d(editor, "it");
        return editor.remove(alias).commit();
    }

    @Override
    public Object b(Object obj) {
        return removeEntry((SharedPreferences.Editor) obj);
    }
}
