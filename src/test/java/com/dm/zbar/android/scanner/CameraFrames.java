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

	/**
	 * Frames that show the text as a QR code, turned a quarter further each, until the scanner
	 * has read one (zxing misses a few codes in one orientation); null shows nothing readable.
	 */
	public static void show(ZBarScannerActivity scanner, String text) throws WriterException {
		Camera camera = scanner.mPreview.camera;
		Camera.Parameters parameters = camera.getParameters();
		// The preview size matches the drawn matrix, so onPreviewFrame reads frames at 240x240.
		parameters.setPreviewSize(SIZE, SIZE);
		camera.setParameters(parameters);
		BitMatrix matrix = text != null ? new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, SIZE, SIZE) : null;
		// Stops as soon as the scanner finishes, so no frames are sent after a result.
		for (int turn = 0; turn < 4 && !scanner.isFinishing(); turn++) {
			// luminance plane, then the chroma planes
			byte[] frame = new byte[SIZE * SIZE * 3 / 2];
			for (int y = 0; matrix != null && y < SIZE; y++)
				for (int x = 0; x < SIZE; x++) {
					// Turns 1, 2 and 3 show the code rotated by a quarter, a half and three
					// quarters.
					boolean dark = turn == 0 ? matrix.get(x, y) : turn == 1 ? matrix.get(y, SIZE - 1 - x)
							: turn == 2 ? matrix.get(SIZE - 1 - x, SIZE - 1 - y) : matrix.get(SIZE - 1 - y, x);
					// Dark modules get luminance 0 and light modules get 255.
					frame[y * SIZE + x] = (byte) (dark ? 0 : 255);
				}
			shadowOf(camera).invokePreviewCallback(frame);
		}
	}
}
