package pl.alnedex.mobile2.blik;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

/** The phone's contacts (the system's contacts provider): two people, one of them with two numbers. */
public class PhoneContacts extends ContentProvider {

    /** Puts the contacts on the phone. */
    static void install() {
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        MatrixCursor rows = new MatrixCursor(projection);
        boolean phones = uri.toString().startsWith(ContactsContract.CommonDataKinds.Phone.CONTENT_URI.toString());
        rows.addRow(phones ? new Object[]{1L, "+48 700 800 900"} : new Object[]{1L, "Jan Wiśniewski", null});
        rows.addRow(phones ? new Object[]{2L, "600-100-200"} : new Object[]{2L, "Anna Nowak", null});
        if (phones) {
            rows.addRow(new Object[]{2L, "+48 600 700 800"});
        }
        return rows;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
