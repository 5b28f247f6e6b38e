/*
 * Kotlin Function1 that deletes one key through a SharedPreferences editor;
 * SecurePreferences.remove wraps it and hands it to edit.
 */
package pl.alnedex.mobile2.utils.prefs;

import android.content.SharedPreferences;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class RemoveEntryBlock extends Lambda implements Function1 {

    final String alias;

    RemoveEntryBlock(String alias) {
        super(1);
        this.alias = alias;
    }

    public final Boolean removeEntry(SharedPreferences.Editor editor) {
        Intrinsics.checkNotNullParameter(editor, "it");
        // commit runs synchronously; its boolean is returned here, but edit discards it.
        return editor.remove(alias).commit();
    }

    @Override
    public Object invoke(Object obj) {
        return removeEntry((SharedPreferences.Editor) obj);
    }
}
