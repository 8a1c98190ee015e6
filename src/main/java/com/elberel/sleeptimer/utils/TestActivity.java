/*
 * Diagnostic screen with two tappable views. One shows a toast saying whether AudioManager reports
 * music playing. The other, on KitKat and later, sends a media STOP key-down event ten seconds
 * after the tap.
 */
package com.elberel.sleeptimer.utils;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.elberel.sleeptimer.R;

public class TestActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);
        TextView tvLink = findViewById(R.id.tvLink);
        tvLink.setOnClickListener(view -> {
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            Toast.makeText(TestActivity.this, "audioActive = " + audioManager.isMusicActive(), Toast.LENGTH_SHORT).show();
        });
        findViewById(R.id.tvOFF).setOnClickListener(view -> {
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // The event time is taken at the moment of the tap, so the dispatched event carries a
            // timestamp about ten seconds old.
            long eventtime = SystemClock.uptimeMillis();
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // The no-argument Handler binds to the looper of the thread running this click
                // callback.
                new Handler().postDelayed(() -> {
                    audioManager.dispatchMediaKeyEvent(new KeyEvent(eventtime, eventtime, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_STOP, 0));
                }, 10000);
            }
        });

    }
}
