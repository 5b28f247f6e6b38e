/*
 * Stand-in for com.google.android.gms.oss.licenses.OssLicensesMenuActivity of Play services' OSS
 * licences library, which no registry here serves: the screen that lists the open-source licences
 * shipped with the app. Like the library's screen it takes its title from the "title" extra and
 * reads the licence texts from the app's raw resource third_party_licenses, when the app has one.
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
        int raw = getResources().getIdentifier("third_party_licenses", "raw", getPackageName());
        if (raw != 0) {
            try (InputStream in = getResources().openRawResource(raw)) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                text.setText(new String(out.toByteArray(), StandardCharsets.UTF_8));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        ScrollView scroll = new ScrollView(this);
        scroll.addView(text);
        setContentView(scroll);
    }
}
