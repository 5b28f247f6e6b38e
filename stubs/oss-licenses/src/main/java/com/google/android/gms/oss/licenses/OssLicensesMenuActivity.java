/*
 * Stand-in for com.google.android.gms.oss.licenses.OssLicensesMenuActivity of Play services' OSS
 * licences library, which no registry here serves: the screen that lists the open-source licences
 * shipped with the app. Like the library's screen it takes its title from the "title" extra and
 * reads the app's raw resources third_party_license_metadata (a line per library: the offset and
 * length in bytes of its licence in third_party_licenses, then its name) and third_party_licenses;
 * it lists each library's name with its licence.
 */
package com.google.android.gms.oss.licenses;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class OssLicensesMenuActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String title = getIntent().getStringExtra("title");
        if (title != null) {
            setTitle(title);
        }
        TextView text = new TextView(this);
        byte[] licences = raw("third_party_licenses");
        byte[] metadata = raw("third_party_license_metadata");
        if (licences != null && metadata != null) {
            StringBuilder shown = new StringBuilder();
            for (String line : new String(metadata, StandardCharsets.UTF_8).split("\n")) {
                int colon = line.indexOf(':');
                int space = line.indexOf(' ');
                int offset = Integer.parseInt(line.substring(0, colon));
                int length = Integer.parseInt(line.substring(colon + 1, space));
                shown.append(line.substring(space + 1)).append('\n')
                        .append(new String(licences, offset, length, StandardCharsets.UTF_8)).append("\n\n");
            }
            text.setText(shown.toString().trim());
        }
        ScrollView scroll = new ScrollView(this);
        scroll.addView(text);
        setContentView(scroll);
    }

    /** The bytes of the app's raw resource of that name; null when the app has none. */
    private byte[] raw(String name) {
        int raw = getResources().getIdentifier(name, "raw", getPackageName());
        if (raw == 0) {
            return null;
        }
        try (InputStream in = getResources().openRawResource(raw)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
