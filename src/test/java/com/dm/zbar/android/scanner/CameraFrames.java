package com.dm.zbar.android.scanner;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

/**
 * Feeds a running scanner's camera preview with frames, as the camera would.
 */
public final class CameraFrames {
	private static final int SIZE = 240;

	/** A frame that shows the text as a QR code; null shows nothing readable. */
	public static void show(ZBarScannerActivity scanner, String text) throws WriterException {
		Camera camera = scanner.mPreview.camera;
		Camera.Parameters parameters = camera.getParameters();
		parameters.setPreviewSize(SIZE, SIZE);
		camera.setParameters(parameters);
		// luminance plane, then the chroma planes
		byte[] frame = new byte[SIZE * SIZE * 3 / 2];
		if (text != null) {
			BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, SIZE, SIZE);
			for (int y = 0; y < SIZE; y++)
				for (int x = 0; x < SIZE; x++)
					frame[y * SIZE + x] = (byte) (matrix.get(x, y) ? 0 : 255);
		}
		shadowOf(camera).invokePreviewCallback(frame);
	}
}
