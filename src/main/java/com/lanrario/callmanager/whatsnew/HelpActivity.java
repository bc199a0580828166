/*
 * Shows the help screen by inflating its layout; it has no other behaviour.
 */
package com.lanrario.callmanager.whatsnew;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.lanrario.callmanager.R;

public class HelpActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
    }
}
