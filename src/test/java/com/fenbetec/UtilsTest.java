/*
 * Robolectric tests that drive Utils' static camera, photo, sharing and window methods against a
 * NativeActivity built from the app's launch intent, then check what the shadows of the camera,
 * power manager, display and started intents recorded. Utils keeps its state in static fields
 * (camera, surface, photo size, lastPhoto), so the state outlives each test and start() resets it
 * before every test. Saving a photo finishes off the test thread, so those tests poll with await
 * rather than asserting at once.
 */
package com.fenbetec;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NativeActivity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.view.Surface;
import android.view.View;

import com.evleno.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.ref.WeakReference;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Starts the app from its launch intent, then runs each job the native library calls. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
	Activity activity;
	/**
	 * Set only by recordingSurface's updateTexImage, so it shows whether Utils passed a camera
	 * frame to the surface it currently holds.
	 */
	boolean texImageUpdated;

	@Before
	public void start() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
			.getLaunchIntentForPackage("com.evleno");
		activity = Robolectric.buildActivity(NativeActivity.class, launch).setup().get();
		// A first argument of 0 releases any camera and wake lock a previous test left in Utils'
		// static fields, as previewTakesTheFirstLargeSizeAndFeedsFrames shows.
		Utils.preview(0, 0);
		Utils.lastPhoto = null;
		// Id 0 is registered as a back camera and id 1 as a front camera; facingFront and the
		// preview tests rely on these ids.
		Camera.CameraInfo back = new Camera.CameraInfo(), front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		ShadowCamera.addCameraInfo(0, back);
		ShadowCamera.addCameraInfo(1, front);
	}

	@Test
	public void startsTheLauncherActivity() {
		assertSame(activity, Utils.getActivity());
		assertEquals("com.evleno", activity.getPackageName());
		assertEquals(R.drawable.icon, activity.getApplicationInfo().icon);
		assertEquals(Utils.appname, activity.getApplicationInfo().loadLabel(activity.getPackageManager()));
	}

	@Test
	public void fullscreenMoveToBackAndOrientation() {
		Utils.fullscreen();
		// The low-profile flag is only seen after the main looper runs the tasks fullscreen
		// queued.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.SYSTEM_UI_FLAG_LOW_PROFILE,
			activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LOW_PROFILE);

		Utils.moveToBack();
		assertTrue(shadowOf(activity).isTaskMovedToBack());

		shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
		assertEquals(Surface.ROTATION_90, Utils.screenOrientation());
	}

	@Test
	public void facingFront() {
		assertTrue(Utils.facingFront(1));
		assertFalse(Utils.facingFront(0));
	}

	@Test
	public void previewTakesTheFirstLargeSizeAndFeedsFrames() {
		Camera device = Camera.open(1);
		// The shadow keeps these parameters for id 1, so Utils sees them when it opens that
		// camera. 640x480 is passed over, and 1920x2048 is picked before 4096x2304 because it
		// comes first.
		device.getParameters().set("picture-size-values", "640x480,1920x2048,4096x2304");
		device.release();

		Utils.preview(7, 1);
		Camera camera = Utils.camera;
		PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		assertEquals(1920, Utils.photoWidth);
		assertEquals(2048, Utils.photoHeight);
		assertTrue(shadowOf(camera).isPreviewing());
		assertTrue(wakeLock.isHeld());

		// Keeps the surface Utils created and swaps in a recording one. The frame event is then
		// raised for the old surface, and the flag shows that the update reached the surface Utils
		// holds now.
		SurfaceTexture surface = Utils.surface;
		Utils.surface = recordingSurface();
		ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
			ClassParameter.from(WeakReference.class, new WeakReference<>(surface)));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(texImageUpdated);

		// With 0 as the first argument, the camera is released and cleared and the wake lock is
		// dropped.
		Utils.preview(0, 1);
		assertNull(Utils.camera);
		assertTrue(shadowOf(camera).isReleased());
		assertFalse(wakeLock.isHeld());
	}

	@Test
	public void previewBranches() {
		// No size reaches 2048: the camera's own picture size stays.
		Utils.preview(7, 0);
		// 1280x960 is the shadow camera's default picture size.
		assertEquals(1280, Utils.photoWidth);
		assertEquals(960, Utils.photoHeight);

		// A repeat call releases the earlier camera and wake lock first.
		Camera first = Utils.camera;
		PowerManager.WakeLock firstLock = ShadowPowerManager.getLatestWakeLock();
		Utils.preview(8, 1);
		assertTrue(shadowOf(first).isReleased());
		assertFalse(firstLock.isHeld());
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

		// A camera that lists no picture sizes fails to set up and is closed; the next call works.
		Camera failing = Camera.open(2);
		// The shadow keeps these parameters for id 2, so Utils finds no picture sizes when it
		// opens that camera.
		failing.getParameters().remove("picture-size-values");
		failing.release();
		Utils.preview(7, 2);
		assertNull(Utils.camera);
		Utils.preview(8, 1);
		assertTrue(shadowOf(Utils.camera).isPreviewing());

		// Without a camera, takePhoto and updatePreview do nothing.
		Utils.preview(0, 1);
		Utils.surface = recordingSurface();
		Utils.takePhoto();
		Utils.updatePreview();
		assertFalse(texImageUpdated);
	}

	@Test
	public void takePhotoSavesTheCamerasPicture() throws Exception {
		Utils.preview(7, 0);
		Utils.takePhoto();
		// takePicture keeps the JPEG callback in this field, and the test calls it itself to stand
		// in for the device.
		Camera.PictureCallback jpeg = ReflectionHelpers.getField(Utils.camera, "mJpegCallback");
		// The device stops its preview for the picture and delivers the JPEG.
		Utils.camera.stopPreview();
		Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.BLUE);
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		picture.compress(Bitmap.CompressFormat.JPEG, 90, data);
		jpeg.onPictureTaken(data.toByteArray(), Utils.camera);

		// The preview runs again only because the picture callback restarted it after the
		// stopPreview above.
		assertTrue(shadowOf(Utils.camera).isPreviewing());
		// The JPEG is saved off the test thread, so lastPhoto is polled until it is set.
		await(() -> Utils.lastPhoto != null);
		Bitmap saved = BitmapFactory.decodeFile(Utils.lastPhoto.getPath());
		assertEquals(40, saved.getWidth());
		assertEquals(30, saved.getHeight());
	}

	@Test
	public void saveBitmapWritesAJpegAndScansIt() {
		Bitmap bitmap = Utils.createBitmap(16, 8);
		Utils.saveBitmap(bitmap);
		// saveBitmap recycles the bitmap once it is done, which marks the save as finished.
		await(bitmap::isRecycled);

		File photo = Utils.lastPhoto;
		assertEquals(new File(Environment.getExternalStoragePublicDirectory(
			Environment.DIRECTORY_DCIM), Utils.appname), photo.getParentFile());
		assertTrue(photo.getName().endsWith(".jpg"));
		assertEquals(16, BitmapFactory.decodeFile(photo.getPath()).getWidth());
		// The first broadcast asks the media scanner to add the new file.
		Intent scan = shadowOf(activity.getApplication()).getBroadcastIntents().get(0);
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
		assertEquals(Uri.fromFile(photo), scan.getData());
	}

	@Test
	public void failedSaveKeepsLastPhotoAndRecycles() throws Exception {
		File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		// A plain file named appname in DCIM stands where the photo folder would go, so the save
		// fails. The bitmap is still recycled and lastPhoto stays null.
		dcim.mkdirs();
		new File(dcim, Utils.appname).createNewFile();
		Bitmap bitmap = Utils.createBitmap(4, 4);
		Utils.saveBitmap(bitmap);
		await(bitmap::isRecycled);
		assertNull(Utils.lastPhoto);
	}

	@Test
	public void sharePhotoAndOpenGallery() {
		Utils.sharePhoto();
		// While lastPhoto is null, sharePhoto starts nothing.
		assertNull(shadowOf(activity).getNextStartedActivity());

		Utils.lastPhoto = new File("photo.jpg");
		Utils.sharePhoto();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("image/*", share.getType());
		assertEquals(Uri.fromFile(Utils.lastPhoto), share.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals("Taken with Window Frost Camera", share.getStringExtra(Intent.EXTRA_TEXT));

		Utils.openGallery();
		Intent gallery = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, gallery.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, gallery.getData());
	}

	SurfaceTexture recordingSurface() {
		// An anonymous subclass whose updateTexImage only sets texImageUpdated, so no GL texture
		// is touched.
		return new SurfaceTexture(1) {
			@Override
			public void updateTexImage() {
				texImageUpdated = true;
			}
		};
	}

	/**
	 * Polls up to 500 times at 10 ms, about five seconds, then checks once more so that a timeout
	 * fails the test. An interrupt is rethrown as an AssertionError.
	 */
	static void await(BooleanSupplier done) {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		assertTrue(done.getAsBoolean());
	}
}
