/*
 * Entry screen for a new SIM, shown with the action bar hidden. Its one button opens
 * NewSimSetupActivity. Back moves the whole task to the background instead of closing this screen.
 */
package com.lanrario.callmanager.newsim;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.lanrario.callmanager.R;
import com.lanrario.callmanager.util.AppUtils;

public class NewSimActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.applyLanguage(this);
        setContentView(R.layout.activity_newsim);

        getSupportActionBar().hide();

        Button setupButton = (Button)findViewById(R.id.setup_sim);
        setupButton.setOnClickListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode==1 && resultCode==RESULT_OK) {
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId()==R.id.setup_sim) startActivity(new Intent(this,NewSimSetupActivity.class));
    }

    @Override
    public void onBackPressed() {
        // moveTaskToBack(true) sends the task behind other apps, so Back never finishes this
        // activity.
        moveTaskToBack(true);
    }
}
