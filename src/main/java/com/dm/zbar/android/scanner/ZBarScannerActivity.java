/*
 * Hosts a camera preview for scanning, configured entirely through the launching Intent's extras.
 * On every resume it checks for a camera, inflates the layout, and hands the CameraPreview this
 * activity as its callback plus the optional validator. It then fills in the prompt text and icon
 * and starts the preview. If the camera is missing or the preview fails to start, it finishes with
 * RESULT_CANCELED and an error message. The SHOW_CANCEL extra, which defaults to true, controls
 * both the cancel button and the back key.
 */
package com.dm.zbar.android.scanner;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.solmetro.gd.Activity;

public class ZBarScannerActivity extends Activity implements ZBarConstants {
    /**
     * Null until a resume finds a camera, which is why onPause checks it.
     */
    CameraPreview mPreview;
    
    static {  
    	// Runs once when the class loads, before any instance exists; if the library cannot be
    	// found, the class fails to load with UnsatisfiedLinkError.
    	System.loadLibrary("iconv");  
    } 

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (!isCameraAvailable()) {
            Toast.makeText(this, R.string.no_camera, Toast.LENGTH_LONG).show();
            cancelRequest();
        } else {
            // The layout is inflated here rather than in onCreate, so a resume without a camera
            // never builds the view.
            setContentView(R.layout.camera_preview_layout);
            mPreview = (CameraPreview) findViewById(R.id.surfaceView);
            mPreview.setCallback(this);

            // Null when the caller passed no validator; it is handed to the preview as it is.
            ScanValidator validator = (ScanValidator) getIntent().getSerializableExtra(VALIDATOR);
            mPreview.setValidator(validator);

            // Forces the preview's top edge to 100 pixels while keeping its current size, then
            // asks for a fresh layout pass.
            mPreview.layout(0, 100, mPreview.getWidth(), mPreview.getHeight());
            mPreview.requestLayout();

            updateLayoutElements();

            // A false return means the preview could not start, and it is reported the same way as
            // a missing camera.
            if(!mPreview.onResume()) {
                cancelRequest();
            }
        }
    }

    protected void updateLayoutElements() {
        // Defaults to true, so the button stays unless the caller passes false; INVISIBLE keeps
        // the button's space in the layout.
        boolean bCancelAvailable = getIntent().getBooleanExtra(SHOW_CANCEL, true);

        if(!bCancelAvailable) {
            findViewById(R.id.btnCancel).setVisibility(View.INVISIBLE);
        }


        String strText = getIntent().getStringExtra(TEXT);

        if(strText != null) {
            TextView txtView = (TextView)findViewById(R.id.textField);
            txtView.setText(strText);
        }

        TextView easyAuthText = (TextView)findViewById(R.id.easyAuthWarning);
        String strEasyAuthMessage = getIntent().getStringExtra(EA_MESSAGE);
        // Set even when the extra is absent, which clears any text left from a previous resume.
        easyAuthText.setText(strEasyAuthMessage);

        ImageView easyAuthIcon = (ImageView)findViewById(R.id.easyAuthIcon);
        byte[] imageBytes = getIntent().getByteArrayExtra(EA_ICON);

        if(imageBytes == null) {
            easyAuthIcon.setImageBitmap(null);
        } else {
            // BitmapFactory returns null for bytes it cannot decode, which also leaves the icon
            // empty.
            Bitmap image = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
            easyAuthIcon.setImageBitmap(image);
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Null when the camera was unavailable, because the preview is only looked up on the other
        // path.
        if(mPreview != null) {
            mPreview.onPause();
        }

    }

    @Override
    public void onBackPressed()
    {
        // When cancelling is disabled, the back key is swallowed and only a toast is shown, so
        // back cannot close the screen.
        boolean bCancelAvailable = getIntent().getBooleanExtra(SHOW_CANCEL, true);
        if(bCancelAvailable) {
            super.onBackPressed();
        } else {
            Toast.makeText(this, R.string.prov_scan_no_back_msg, Toast.LENGTH_LONG).show();
        }
    }


    public boolean isCameraAvailable() {
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    public void setError(String errorData) {
    }


    /**
     * Used for both failure paths in onResume; a caller can tell these from a user cancel by the
     * ERROR_INFO extra, which cancel does not set.
     */
    public void cancelRequest() {
        Intent resultIntent = new Intent();
        resultIntent.putExtra(ERROR_INFO, "Camera unavailable");
        setResult(Activity.RESULT_CANCELED, resultIntent);
        finish();
    }

    /**
     * Takes a View so it fits a click-handler signature; it sets no extras.
     */
    public void cancel(View v) {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }
}
