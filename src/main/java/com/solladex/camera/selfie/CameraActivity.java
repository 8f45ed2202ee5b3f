package com.solladex.camera.selfie;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;

import java.io.IOException;

public class CameraActivity extends Activity implements SurfaceHolder.Callback {

	// Read by PhotoHandler: the info of the camera in use, and the thumbnail view.
	protected static Camera.CameraInfo info;
	protected static ImageView imageView;
	protected Camera camera;
	private SurfaceHolder surfaceHolder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_camera);
		imageView = findViewById(R.id.imageView);
		((SurfaceView) findViewById(R.id.surfaceView)).getHolder().addCallback(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		//The front camera (the selfie camera), or the first one on a phone that has none
		int cameraId = 0;
		info = new Camera.CameraInfo();
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				cameraId = i;
			}
		}
		Camera.getCameraInfo(cameraId, info);
		camera = Camera.open(cameraId);
		startPreview();
	}

	@Override
	protected void onPause() {
		super.onPause();
		camera.release();
		camera = null;
	}

	//Called by the capture button (android:onClick in the layout)
	public void takePicture(View view) {
		camera.takePicture(null, null, new PhotoHandler(this));
	}

	//--------------------------------------------------------------------
	// The preview starts once both the camera and the surface exist.
	private void startPreview() {
		if (camera != null && surfaceHolder != null) {
			try {
				camera.setPreviewDisplay(surfaceHolder);
				camera.startPreview();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		surfaceHolder = holder;
		startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		surfaceHolder = null;
	}
}
