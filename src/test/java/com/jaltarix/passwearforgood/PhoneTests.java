package com.jaltarix.passwearforgood;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.google.android.gms.wearable.WearableBus;
import com.jaltarix.passwear.sdk.sap.SapService;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

/**
 * What the phone tests share: a fresh process for each test, and a screen saved as a picture.
 */
final class PhoneTests {

	/**
	 * Clears what a process keeps across activities, as a new process would start, and lets
	 * Android bind the app's SapService, which Robolectric does not create by itself.
	 */
	static void newProcess(Application app) throws Exception {
		SapService sap = Robolectric.buildService(SapService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SapService.class), sap.onBind(new Intent()));
		clear(PfgWearableManager.class, "instance");
		clear(PebbleMessageHandler.class, "instance");
		clear(Pebble.class, "instance");
		WearableBus.reset();
	}

	private static void clear(Class<?> holder, String name) throws Exception {
		Field field = holder.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, null);
	}

	static void saveScreen(Activity activity, String path) throws Exception {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File(path);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
