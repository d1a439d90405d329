/*
 * Shows an upgrade screen: three looping videos from the app's resources, a button that closes the
 * screen, and a button that opens a store listing and then closes the screen. Opening the listing
 * tries the market: scheme first and falls back to a web address when no installed app handles
 * that scheme.
 */
package com.tallenor.sunlocator.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.tallenor.sunlocator.pro.R;

public class UpgradeActivity extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_upgrade);

        VideoView videoHolder = findViewById(R.id.videoView1);
        // Each video is addressed by an android.resource URI built from the package name and a
        // numeric resource id.
        videoHolder.setVideoURI(
                Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/2131820564"));

        // Looping is switched on for the MediaPlayer once it is prepared, so each clip restarts at
        // its end.
        videoHolder.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                mediaPlayer.setLooping(true);
            }
        });
        // start may be called before preparation finishes; VideoView begins playback once the
        // player is prepared.
        videoHolder.start();

        videoHolder = findViewById(R.id.videoView2);
        videoHolder.setVideoURI(
                Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/2131820566"));

        videoHolder.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                mediaPlayer.setLooping(true);
            }
        });
        videoHolder.start();

        videoHolder = findViewById(R.id.videoView3);
        videoHolder.setVideoURI(
                Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/2131820568"));

        videoHolder.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                mediaPlayer.setLooping(true);
            }
        });
        videoHolder.start();

        Button laterButton = findViewById(R.id.buttonLater);
        laterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Button upgradeButton = findViewById(R.id.buttonUpgrade);
        upgradeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent playstore = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=com.tallenor.sunlocator.pro&referrer=utm_source%3DSunlocatorLiteLink"));
                    // NEW_TASK is required because the intent is started from the application
                    // context, not from this activity.
                    playstore.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getApplicationContext().startActivity(playstore);
                }
                catch (ActivityNotFoundException anfe)
                {
                    // Reached when no installed app handles the market scheme; the same listing is
                    // then opened over https.
                    Intent playstore = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=com.tallenor.sunlocator.pro&referrer=utm_source%3DSunlocatorLiteLink"));
                    playstore.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getApplicationContext().startActivity(playstore);
                }

                // The screen closes after either intent is sent.
                finish();
            }
        });
    }
}
