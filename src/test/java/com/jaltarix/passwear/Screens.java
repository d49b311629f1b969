/*
 * Draws an activity's decor view into a bitmap of the view's current size and writes it as a PNG
 * to the path, creating the parent directories.
 */
package com.jaltarix.passwear;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Saves what an activity shows as a PNG picture.
 */
public final class Screens {

	public static void save(Activity activity, String path) throws Exception {
		View root = activity.getWindow().getDecorView();
		// The view must already be laid out, since createBitmap rejects a width or height of zero.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File(path);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality argument has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
