/*
 * Logs each lifecycle callback under the tag "zzh". Its button starts the same activity again, so
 * the log shows the order of callbacks as one copy is covered by the next and shown again when the
 * user goes back.
 */
package com.zalviren.p.fkj.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;

import com.zalviren.p.fkj.R;

public class TestActivity extends Activity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("zzh", "TestActivity onCreate");
        setContentView(R.layout.activity_test);
        findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No launch flags are set. Whether a new copy is created, or onNewIntent is called
                // on this one instead, depends on the activity's launch mode.
                Intent intent = new Intent(TestActivity.this, TestActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d("zzh", "TestActivity onStart");

    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.d("zzh", "TestActivity onRestart");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("zzh", "TestActivity onResume");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d("zzh", "TestActivity onPause");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d("zzh", "TestActivity onStop");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("zzh", "TestActivity onDestroy");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d("zzh", "TestActivity onNewIntent");
    }

}
