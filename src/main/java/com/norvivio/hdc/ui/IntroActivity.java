/*
 * Shows a splash screen with a version label, then after 1800 ms returns RESULT_OK to whoever
 * started it and closes; Back presses are ignored while the screen is shown.
 */
package com.norvivio.hdc.ui;

import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.duks.suho.R;

public class IntroActivity extends AppCompatActivity {

    private Handler mHandler = new Handler();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);

        TextView tvVersion = findViewById(R.id.tvVersion);
        tvVersion.setText("Version 1.5.11");

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setResult(RESULT_OK);
                finish();
            }
        }, 1800);
    }

    @Override
    public void onBackPressed() {
        return;
    }
}
