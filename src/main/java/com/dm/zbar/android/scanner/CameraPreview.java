/*
 * A SurfaceView that runs the camera preview and decodes each preview frame with zxing's
 * QRCodeReader until one decodes. The activity drives it with onResume and onPause, which open and
 * release the camera. The surface callbacks record whether a surface exists, so the preview starts
 * in whichever of onResume or surfaceCreated comes second. The callback must be set before
 * onResume, because a failed open reports through it and a decoded frame ends the activity through
 * it.
 */
package com.dm.zbar.android.scanner;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

/**
 * Shows the camera preview and reads QR codes from its frames. The first code read is checked
 * with the validator and handed back to the scanner activity as SCAN_RESULT: its text, or
 * "INVALID" when the validator refuses it.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private static final String TAG = "CameraPreview";
    /** ZBar's symbol type of a QR code. */
    private static final int QRCODE = 64;

    /**
     * Receives the camera error, the result intent and the finish call; it is never null-checked.
     */
    private ZBarScannerActivity callback;
    private ScanValidator validator;
    /**
     * Package-visible, so code in this package such as the test feeder can reach the open camera;
     * it is null while the camera is closed.
     */
    Camera camera;
    /**
     * Once it is true, later frames are dropped, so only the first decoded code is returned.
     */
    private boolean scanned;
    /**
     * True between surfaceCreated and surfaceDestroyed.
     */
    private boolean surfaceReady;

    public CameraPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Without this registration no surface callbacks arrive and the preview never starts.
        getHolder().addCallback(this);
    }

    public void setCallback(ZBarScannerActivity callback) {
        this.callback = callback;
    }

    public void setValidator(ScanValidator validator) {
        this.validator = validator;
    }

    /**
     * Opens the camera and starts the preview; false when the camera cannot be opened.
     */
    public boolean onResume() {
        try {
            // Camera.open() returns null when there is no back-facing camera and throws when the
            // camera is busy; both cases end in the null check below.
            camera = Camera.open();
        } catch (RuntimeException e) {
            Log.e(TAG, "Could not open the camera", e);
            camera = null;
        }
        if (camera == null) {
            callback.setError("Camera unavailable");
            return false;
        }
        // Reset so that a resumed preview can return a new code.
        scanned = false;
        camera.setPreviewCallback(this);
        // With no surface yet, surfaceCreated starts the preview later.
        if (surfaceReady) {
            startPreview(getHolder());
        }
        return true;
    }

    public void onPause() {
        if (camera != null) {
            // The callback is detached before release, so that no frame is handed over for a
            // released camera.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    private void startPreview(SurfaceHolder holder) {
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            // The failure is only logged, and onResume has still returned true.
            Log.e(TAG, "Could not start the preview", e);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        if (camera != null) {
            startPreview(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // The preview is stopped before the display is set again for the changed surface.
        if (camera != null) {
            camera.stopPreview();
            startPreview(holder);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The camera stays open, and the next surfaceCreated restarts the preview.
        surfaceReady = false;
        if (camera != null) {
            camera.stopPreview();
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        // Frames can keep arriving after a result until the activity pauses.
        if (scanned) {
            return;
        }
        // The preview size is read for every frame; the first width*height bytes of the frame are
        // taken as its luminance plane, uncropped and unmirrored.
        Camera.Size size = cam.getParameters().getPreviewSize();
        String text;
        try {
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                    0, 0, size.width, size.height, false);
            text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
        } catch (ReaderException e) {
            // no readable code in this frame
            return;
        }
        // Set before validating and finishing, so that a frame arriving meanwhile cannot send a
        // second result.
        scanned = true;
        if (validator != null && !validator.validate(text)) {
            text = "INVALID";
        }
        Intent result = new Intent();
        result.putExtra(ZBarConstants.SCAN_RESULT, text);
        // The type is always QRCODE, because only the QR reader is used.
        result.putExtra(ZBarConstants.SCAN_RESULT_TYPE, QRCODE);
        callback.setResult(Activity.RESULT_OK, result);
        callback.finish();
    }
}
