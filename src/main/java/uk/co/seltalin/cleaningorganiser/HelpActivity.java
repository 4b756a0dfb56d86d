/*
 * Shows the fixed help layout and keeps no state of its own.
 */
package uk.co.seltalin.cleaningorganiser;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Shows how zones, rooms, the lists and the widgets are used.
 */
public class HelpActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help);
    }
}
