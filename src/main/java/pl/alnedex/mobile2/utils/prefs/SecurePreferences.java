/*
 * Stores strings and JSON-serialized objects in SharedPreferences, encrypting each value with a
 * StringCipher on write and decrypting it on read. All state lives in static fields that
 * Companion.getInstance fills once: the instance, the cipher and the "app_preferences" file opened
 * in private mode. Writes go through edit, which opens an editor and runs one of the three editor
 * blocks on it. Until getInstance has run, preferences and cipher are null, so reads return "" or
 * a new object and edit does nothing.
 */
package pl.alnedex.mobile2.utils.prefs;

import android.content.SharedPreferences;

import com.google.gson.Gson;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import pl.alnedex.mobile2.crypto.StringCipher;
import pl.alnedex.mobile2.di.App;

public final class SecurePreferences {

    /**
     * Shared by every instance; setCipher replaces it for all readers and writers at once.
     */
    private static StringCipher cipher;

    private static SecurePreferences instance;

    private static SharedPreferences preferences;

    public static final Companion companion = new Companion(null);

    /** The companion as Kotlin names it for Java callers (SecurePreferences.Companion.getInstance()). */
    public static final Companion Companion = companion;

    public static final SecurePreferences getInstance() {
        return instance;
    }

    public static final void setPreferences(SharedPreferences preferences) {
        SecurePreferences.preferences = preferences;
    }

    public static final void setCipher(StringCipher stringCipher) {
        SecurePreferences.cipher = stringCipher;
    }

    public static final void setInstance(SecurePreferences securePreferences) {
        SecurePreferences.instance = securePreferences;
    }

    public static final StringCipher getCipher() {
        return SecurePreferences.cipher;
    }

    public <T> T getObject(String alias, Class<T> type) {
        try {
            String json;
            Intrinsics.checkNotNullParameter(alias, "alias");
            Intrinsics.checkNotNullParameter(type, "type");
            SharedPreferences sharedPreferences = preferences;
            String string = sharedPreferences == null ? null : sharedPreferences.getString(alias, null);
            StringCipher stringCipher = cipher;
            if (stringCipher != null) {
                json = stringCipher.decrypt(string);
            } else {
                json = null;
            }
            // Gson returns null for null input, and also when the stored JSON is null.
            T t = new Gson().fromJson(json, type);
            // The fallback is a fresh object from the type's no-argument constructor. If that
            // constructor is missing or not accessible, newInstance throws, and rethrow passes the
            // checked exception on unchanged.
            return t == null ? type.newInstance() : t;
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    public void putObject(String alias, Object toSave) {
        Intrinsics.checkNotNullParameter(alias, "alias");
        Intrinsics.checkNotNullParameter(toSave, "toSave");
        String json = new Gson().toJson(toSave);
        StringCipher stringCipher = cipher;
        String encrypted = stringCipher == null ? null : stringCipher.encrypt(json);
        // PutStringBlock is used rather than PutEncryptedBlock because the JSON is already
        // encrypted here; a null cipher leaves encrypted null.
        edit(new PutStringBlock(alias, encrypted));
    }

    public void putString(String alias, String data) {
        Intrinsics.checkNotNullParameter(alias, "alias");
        Intrinsics.checkNotNullParameter(data, "data");
        edit(new PutEncryptedBlock(data, alias));
    }

    public String getString(String alias) {
        Intrinsics.checkNotNullParameter(alias, "alias");
        SharedPreferences sharedPreferences = preferences;
        // The default "" means a missing key reaches decrypt as an empty string rather than null.
        String string = sharedPreferences != null ? sharedPreferences.getString(alias, "") : null;
        if (string == null) {
            string = "";
        }
        String result = "";
        StringCipher stringCipher = cipher;
        if (stringCipher != null) {
            String decrypted = stringCipher.decrypt(string);
            if (decrypted != null) {
                result = decrypted;
            }
        }
        // The result stays "" when the cipher is absent or decrypt returns null.
        return result;
    }

    public final void edit(Function1<? super SharedPreferences.Editor, Boolean> block) {
        Intrinsics.checkNotNullParameter(block, "block");
        SharedPreferences sharedPreferences = preferences;
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            Intrinsics.checkNotNullExpressionValue(editor, "this.edit()");
            // The block owns the commit; its boolean result is dropped here, so callers of edit
            // get no write status.
            block.invoke(editor);
        }
    }

    public final void remove(String alias) {
        Intrinsics.checkNotNullParameter(alias, "alias");
        edit(new RemoveEntryBlock(alias));
    }

    // Rethrows checked exceptions (e.g. from newInstance()) without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, so the unchecked cast lets any
        // Throwable escape undeclared. The method never returns normally; its return type only
        // lets getObject write throw rethrow(...).
        throw (T) thrown;
    }

    public static final class Companion {
        private Companion() {
        }

        public /* synthetic */ Companion(DefaultConstructorMarker $constructor_marker) {
            this();
        }

        /**
         * Synchronized so that concurrent first callers create the instance, cipher and
         * preferences only once.
         */
        public final synchronized SecurePreferences getInstance() {
            if (SecurePreferences.getInstance() == null) {
                SecurePreferences.setInstance(new SecurePreferences());
                SecurePreferences.setCipher(new StringCipher());
                // Mode 0 is Context.MODE_PRIVATE.
                SecurePreferences.setPreferences(App.component.context().getSharedPreferences("app_preferences", 0));
            }
            SecurePreferences companion = SecurePreferences.getInstance();
            Intrinsics.checkNotNull(companion);
            return companion;
        }

        public final SecurePreferences getPref() {
            return getInstance();
        }

        }
}
