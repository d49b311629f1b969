/*
 * Base activity for the app's screens. It runs the GD library's activity setup before the
 * platform's onCreate, and it initialises the wearable manager on every start. Every activity it
 * launches clears the stack above an existing copy and skips the transition animation. Errors are
 * shown through the shared ErrorHandler.
 */
package com.jaltarix.passwearforgood;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.solmetro.gd.GDAndroid;

public class JaltarixActivity extends Activity {

    public static final String TAG = "pfg.JaltarixActivity";


    @Override
    protected void onCreate(Bundle    savedInstanceState) {
        GDAndroid.getInstance().activityInit(this);

        super.onCreate(savedInstanceState);
    }

    @Override
    public void startActivity(Intent intent) {
        // FLAG_ACTIVITY_CLEAR_TOP: if the target activity already runs in this task, the
        // activities above it are finished instead of a second copy being stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        super.startActivity(intent);
        // Passing zero for both animations right after the start turns off the switch animation.
        overridePendingTransition(0, 0);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        super.startActivityForResult(intent, requestCode);
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // PfgWearableManager.init only builds the manager once, so later starts keep the first
        // activity as its context.
        PfgWearableManager.init(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    public void show(com.jaltarix.passwear.sdk.Error error) {
        ErrorHandler.SINGLETON.show(this, error);
    }
}
