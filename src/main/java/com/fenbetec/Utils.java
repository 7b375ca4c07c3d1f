/*
 * Drives one device camera and the host activity for native code: native methods supply the
 * activity and receive preview-frame and photo callbacks, while the static methods here open,
 * refresh and capture from the camera. preview(tx, cam) opens camera cam onto a SurfaceTexture
 * built on texture tx and holds a full wake lock until the next preview call. Each new frame calls
 * onUpdatePreview, and updatePreview then pulls that frame into the texture. takePhoto decodes the
 * JPEG into a bitmap for onPhotoReady, and saveBitmap writes a bitmap to DCIM on a background
 * thread, recording it for sharePhoto. All state sits in static fields shared across these calls.
 */
package com.fenbetec;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.os.PowerManager;
import android.os.Process;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Utils {
	static final String name = "wheel";
	static final String appname = "Frozen Camera";

	/**
	 * Held only while a preview is open; preview releases it before opening another camera or when
	 * called with tx 0.
	 */
	static PowerManager.WakeLock wakeLock;
	/**
	 * Null when no preview is open, and then updatePreview and takePhoto do nothing.
	 */
	static Camera camera;
	static SurfaceTexture surface;
	
	static int photoWidth;
	static int photoHeight;
	
	/**
	 * Set by SaveImageTask on its own thread after a successful save; sharePhoto does nothing
	 * while it is null.
	 */
	static File lastPhoto;
	
    static native Activity getActivity();
    static native void onUpdatePreview();
    static native void onPhotoReady(Bitmap bitmap, int width, int height);

    static void moveToBack() {
    	getActivity().moveTaskToBack(true);
    }
    
	/**
	 * Window flags must be changed on the UI thread, so fullscreen posts this through
	 * runOnUiThread.
	 */
	static Runnable setLowProfile = new Runnable() {
        public void run () {
        	try {
	        	Log.d(name, "setLowProfile");
		        getActivity().getWindow().getDecorView().setSystemUiVisibility(
		        	View.SYSTEM_UI_FLAG_LOW_PROFILE );

        	} catch(Exception e) { Log.e(name, e.getMessage()); }
        }
    };

    static void fullscreen() {
    	try {
        	Log.d(name, "fullscreen()");
        	getActivity().runOnUiThread( setLowProfile );
        }catch(Exception e){ Log.e(name, e.getMessage()); }
    }
    
	/**
	 * Only notifies native code; the texture itself is refreshed later by updatePreview.
	 */
	static SurfaceTexture.OnFrameAvailableListener frameAvailableListener = new SurfaceTexture.OnFrameAvailableListener() {
		@Override
		public void onFrameAvailable( SurfaceTexture st) {
			onUpdatePreview();
		}
    };

	static Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {
		@Override
		public void onPictureTaken(byte []data, Camera camera ) {
			try {
    			BitmapFactory.Options opt = new BitmapFactory.Options();
    			opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
    			Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length, opt);
    			// The bitmap is recycled as soon as onPhotoReady returns, so native code must not
    			// keep it.
    			onPhotoReady( bm, bm.getWidth(), bm.getHeight() );
				bm.recycle();

				// takePicture stops the preview, so it is restarted here to keep frames arriving.
				camera.startPreview();

			} catch(Exception e) { Log.e(name, e.getMessage()); }
		}
	};
	
	static int screenOrientation()
	{
		// Returns one of the Surface.ROTATION_* values, 0 to 3.
		return ((WindowManager)getActivity().getSystemService(
			Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
	}
	
	static boolean facingFront(int cam)
	{
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cam, info);
				
		return info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
	}

	/**
	 * A tx of 0 only closes the current camera, texture and wake lock; any other value then opens
	 * camera cam on texture tx.
	 */
	static void preview(int tx, int cam)
	{
		Log.d(name, "preview " + tx);
		
		if(camera != null) {
			camera.stopPreview();
    		camera.release();
    		camera = null;
    		surface.release();
		}
		
		if(wakeLock != null){
			wakeLock.release();
			wakeLock = null;
		}
		    			
		if(tx != 0) {
    		try {
        		camera = Camera.open( cam );
 				
        		Camera.Parameters params = camera.getParameters();
 				// Takes the first supported size, in list order, with either side of at least
 				// 2048; for example, 1600x1200 followed by 2592x1944 picks 2592x1944, and if none
 				// matches the default size stays.
 				for(Camera.Size sz : params.getSupportedPictureSizes()) {
 				    if( sz.width >= 2048 || sz.height >= 2048 ) {
 				        Log.i(name, "Adjusted picture size " + sz.width + " " + sz.height);
 				    	params.setPictureSize( sz.width, sz.height );
 				        break;
 				    }
 				}
 					
 				// Read back from params so it also covers the case where no size matched.
 				photoWidth = params.getPictureSize().width;					
 				photoHeight = params.getPictureSize().height;					

        		 params.set("orientation", "landscape" );
        		
				 camera.setParameters( params );
				 surface = new SurfaceTexture( tx );
				 // The listener is attached before startPreview so the first frames reach native
				 // code.
				 surface.setOnFrameAvailableListener( frameAvailableListener );
				 camera.setPreviewTexture( surface );
		        
                 camera.startPreview();
                 wakeLock = ((PowerManager)getActivity().getSystemService(
                		 Context.POWER_SERVICE)).newWakeLock(PowerManager.FULL_WAKE_LOCK, "WakeLock");
                 wakeLock.acquire();
                 
    		} catch(Exception e) {
    			Log.e(name, "Failed to open Camera" + e.getMessage());
    			// A camera that failed to set up is closed, so no later call uses its surface.
    			if(camera != null) {
    				camera.release();
    				camera = null;
    			}
    		}
		}		
	}

	static void updatePreview()
	{
		if(camera != null){
			try{
				surface.updateTexImage();
			}catch(Exception e){Log.e(name, e.getMessage());}
		}
	}
	
	static void takePhoto()
	{
		if(camera != null) {
			// Only the JPEG callback is passed; no shutter, raw or postview callbacks are used.
			camera.takePicture(null, null, null, jpegCallback);
		}
	}
	
	static Bitmap createBitmap(int width, int height)
	{
		// ARGB_8888 uses 4 bytes per pixel, so 1920x1080 takes about 8.3 MB.
		return Bitmap.createBitmap( width, height, Bitmap.Config.ARGB_8888 );
	}
	
	static void saveBitmap(Bitmap bitmap)
	{
		try{
			// The task recycles the bitmap when it finishes, so the caller must not use it after
			// this call.
			new SaveImageTask( bitmap ).start();
			
		}catch(Exception e){Log.e(name, e.getMessage());}
	}

	static void openGallery()
	{
		try{
			Intent i = new Intent(Intent.ACTION_VIEW, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			getActivity().startActivity(i);
						
		}catch(Exception e){Log.e(name, e.getMessage());}
	}

	static void sharePhoto()
	{
		if(lastPhoto != null) {
			try{
		        Intent share = new Intent(Intent.ACTION_SEND);
		        share.setType("image/*");
		        share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(lastPhoto));
		        share.putExtra(Intent.EXTRA_TEXT, "Taken with Window Frost Camera");

		        getActivity().startActivity(Intent.createChooser(share, "Share to"));					
				
			}catch(Exception e){Log.e(name, e.getMessage());}
		}
	}

	/**
	 * Each save runs on its own new thread.
	 */
	static class SaveImageTask extends Thread
	{
		Bitmap bitmap;
		
		public SaveImageTask(Bitmap bitmap){
			this.bitmap = bitmap;
		}
		
		@Override
		public void run() {
			try {
				
			    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
			    
			    Log.d(name, "doInBackground");
	    		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
	    		File storageDir = new File( Environment.getExternalStoragePublicDirectory(
	    			Environment.DIRECTORY_DCIM), appname );
	    		storageDir.mkdirs();
	    		Log.d(name, "Saving photo to " + storageDir.getAbsolutePath());
	    		// createTempFile adds digits after the timestamp, so two saves in the same second
	    		// still get different names.
	    		File image = File.createTempFile(timeStamp, ".jpg", storageDir);
	    		try (FileOutputStream foutStream = new FileOutputStream( image )) {
	    			// JPEG quality 55 out of 100.
	    			bitmap.compress(Bitmap.CompressFormat.JPEG, 55, foutStream);
	    			foutStream.flush();
	    		}

				// The media scanner broadcast makes the new file appear in the gallery.
				Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				mediaScanIntent.setData(Uri.fromFile(image));
				getActivity().sendBroadcast(mediaScanIntent);

				// Only reached after the write and the broadcast succeed.
				lastPhoto = image;
				Log.d(name, "Saved photo to " + image.getAbsolutePath());

			}catch (Exception e) { Log.e(name, "Failed to save photo " + e.getMessage()); }
			finally { bitmap.recycle(); }
		}		
	}
}
