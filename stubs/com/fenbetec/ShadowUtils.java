package com.fenbetec;

// Stand-in for the app's native library (libwheel), the engine that draws the frosted camera
// preview with GL and implements Utils' natives. It is not in the repo and is not rebuilt: this
// stands in for it under Robolectric, without the frost drawing.

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Utils.class)
public class ShadowUtils {
	static Activity activity;

	@Implementation
	protected static Activity getActivity() {
		return activity;
	}

	// The engine takes each new camera frame into its texture.
	@Implementation
	protected static void onUpdatePreview() {
		Utils.updatePreview();
	}

	// The caller recycles bitmap after this call, so its pixels are copied before saving.
	@Implementation
	protected static void onPhotoReady(Bitmap bitmap, int width, int height) {
		Bitmap photo = Utils.createBitmap(width, height);
		new Canvas(photo).drawBitmap(bitmap, 0, 0, null);
		Utils.saveBitmap(photo);
	}
}
