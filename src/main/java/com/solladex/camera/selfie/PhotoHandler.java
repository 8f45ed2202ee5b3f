package com.solladex.camera.selfie;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PhotoHandler implements Camera.PictureCallback {
	
	private final Context context;
	protected static File pictureFile;
	protected static Bitmap bitmap;

	public PhotoHandler(Context context) {
		this.context = context;
	}

	@Override
	public void onPictureTaken(byte[] data, Camera camera) {
		//With this command the camera preview is restarted!
		camera.startPreview();

		// The JPEG is written off the main thread, and onPostExecute runs back on the UI thread,
		// where the image view may be changed.
		new SavePhotoTask().execute(data);
	}

	class SavePhotoTask extends AsyncTask<byte[], Boolean, Boolean> {
		private File savedFile; //This task's own file, handed to pictureFile on the UI thread

		@Override
		protected Boolean doInBackground(byte[]... params) {
			//holds the success if the picture could save. 
			//Also defines the starting value for "result"
			boolean result = false; 
			
			//This sets the directory where the files need to be saved, but not create the directory!
			File pictureFileDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

			//---- Appends the date and time to the string ----
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
			String timeStamp = dateFormat.format(new Date());
			String fileNamePrefix = "Picture_" + timeStamp;

			//---- Creates the file and writes it ----
			try {
				// createTempFile puts a random number between prefix and suffix, so two shots in
				// the same second get different names. The file is not deleted later. The
				// directory must already exist, or an IOException is thrown.
				savedFile = File.createTempFile(fileNamePrefix, ".jpg", pictureFileDir);
				FileOutputStream fos = new FileOutputStream(savedFile);
				try {
					fos.write(params[0]);
				} finally {
					fos.close();
				}
				result = true;
			} catch (FileNotFoundException error) { //If the file could not be found.
				savedFile = null;
				error.printStackTrace();
			} catch (IOException e) { //Not writing the file
				e.printStackTrace();
			}
			//----------------
			return result; //False, as long nothing was saved.
		}
		
		//-------------------------------------
		// Definition how the result should be handled. 
		@Override
		protected void onPostExecute(Boolean result) {
			if (result) { //If it was saved correctly.
				pictureFile = savedFile;
				addPicToGallery(); //Show the picture in the gallery

				//-------------------------------------------------------------------------------------------------
				if (bitmap != null) {
					// bitmap is static and holds the previous capture, so its memory is freed
					// before it is replaced.
					bitmap.recycle();
				}
				//This is storing a downscaled copy of the picture taken for the image view
				bitmap = getMemorySaverBitmap();

				//-----------------------------
				int orientation = context.getResources().getConfiguration().orientation;

				// The captured data is not rotated to match the display, so the front camera needs
				// 270 and the back camera 90 in portrait.
				if (CameraActivity.info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
					if (orientation == Configuration.ORIENTATION_PORTRAIT) {
						bitmap = rotateBitmap(bitmap, 270);
					} else {
						bitmap = rotateBitmap(bitmap, 0);
					}
				} else if (CameraActivity.info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
					if (orientation == Configuration.ORIENTATION_PORTRAIT) {
						bitmap = rotateBitmap(bitmap, 90);
					} else {
						bitmap = rotateBitmap(bitmap, 360); //360 (can also be set to 0 without problems)
					}
				}
				//-----------------------------

				//Putting the bitmap to the image view in the activity. With rescaling the image, in order to fit 
				CameraActivity.imageView.setImageBitmap(Bitmap.createScaledBitmap(bitmap, 125, 125, false));

				CameraActivity.imageView.setVisibility(View.VISIBLE); //This is necessary to show the image view.
				//----------------------------------------------------------------------------------------------------------------
			}
			else { //In case the image can not be saved
				Toast.makeText(context, "Image could not be saved!",  Toast.LENGTH_SHORT).show();
			} //end of else
		}
		//-------------------------------------
	}  //end of SavePhotoTask
	//--------------------------------------------------------------------

	//--------------------------------------------------------------------
	private void addPicToGallery() {
		//Asks the media scanner to add the file to the gallery
		Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);

		if (pictureFile!=null){ //Only if it is not empty
			Uri contentUri = Uri.fromFile(pictureFile);
			mediaScanIntent.setData(contentUri);
			context.sendBroadcast(mediaScanIntent);
		}
	}
	//--------------------------------------------------------------------

	//-----------------------------------------------------
	// Necessary to save memory, otherwise the phone will crush
	private Bitmap getMemorySaverBitmap() {
		// Get the dimensions of the View
		int targetW = CameraActivity.imageView.getWidth();
		int targetH = CameraActivity.imageView.getHeight();

		// Get the dimensions of the bitmap
		BitmapFactory.Options bmOptions = new BitmapFactory.Options();
		// Only the dimensions are read here; no pixel memory is allocated.
		bmOptions.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(pictureFile.getAbsolutePath(), bmOptions);
		int photoW = bmOptions.outWidth;
		int photoH = bmOptions.outHeight;
		
		 // Determine how much to scale down the image
        int scaleFactor = Math.min(photoW/targetW, photoH/targetH);
        
        // Decode the image file into a Bitmap sized to fill the view
        bmOptions.inJustDecodeBounds = false;
        // inSampleSize shrinks each side by that factor, and the decoder rounds it down to a power
        // of two. A 3264x2448 photo for a 250x250 view gives min(13, 9) = 9, used as 8, so the
        // result is 408x306. Taking the smaller ratio keeps both sides at least as large as the
        // view.
        bmOptions.inSampleSize = scaleFactor;
        bmOptions.inPurgeable = true;
        
        return BitmapFactory.decodeFile(pictureFile.getAbsolutePath(), bmOptions);
	}
	//--------------------------------------------------------------------

	//Rotate the captured image
	public static Bitmap rotateBitmap(Bitmap original, float degrees) {
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);

		// Turning by 90 or 270 swaps width and height; true smooths the result with filtering.
		return Bitmap.createBitmap(original, 0, 0, original.getWidth(), original.getHeight(), matrix, true);
	}
	//--------------------------------------------------------------------
}
