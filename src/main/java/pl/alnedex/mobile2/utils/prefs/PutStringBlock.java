/*
 * Kotlin Function1 that writes a string under a key exactly as given and commits it; putObject
 * uses it for values it has already encrypted.
 */
package pl.alnedex.mobile2.utils.prefs;

import android.content.SharedPreferences;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class PutStringBlock extends Lambda implements Function1 {

    final String alias;
    final String data;

    PutStringBlock(String alias, String data) {
        super(1);
        this.alias = alias;
        this.data = data;
    }

    public final Boolean writeString(SharedPreferences.Editor editor) {
        Intrinsics.checkNotNullParameter(editor, "it");
        // commit writes synchronously and reports success; a null data removes the key, as
        // putString defines.
        return editor.putString(alias, data).commit();
    }

    @Override
    public Object invoke(Object obj) {
        return writeString((SharedPreferences.Editor) obj);
    }
}
