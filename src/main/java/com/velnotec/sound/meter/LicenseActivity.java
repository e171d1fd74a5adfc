/*
 * Shows the license page and, once the layout is set, gives each text view listed in links a
 * LinkMovementMethod so that taps on the links inside its text are handled.
 */
package com.velnotec.sound.meter;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;

public class LicenseActivity extends SherlockActivity {

    private int[] links = new int[] { R.id.mysitesmyways, R.id.sherlockactionbar, R.id.quietlycoding,
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.license_page);

        for (int link : links) {
            ((TextView) findViewById(link)).setMovementMethod(LinkMovementMethod.getInstance());
        }
    }
}
