/*
 * Tests CameraActivity under Robolectric, using a shadow camera whose takePicture hands back a
 * real JPEG. Each test builds its camera list with start, which resets the shadow's camera info,
 * writes the JPEG and launches the activity through to resumed. shoot then clicks capture and
 * waits for background work and the main looper. The tests read their results from the static info
 * and imageView of CameraActivity and the static bitmap of PhotoHandler.
 */
package com.solladex.camera.selfie;

import static android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK;
import static android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT;
import static com.solladex.camera.selfie.CameraActivity.imageView;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import javax.imageio.ImageIO;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraActivityTest.JpegCamera.class)
public class CameraActivityTest {
	/**
	 * Static because the shadow is a separate object per Camera and must still find the bytes that
	 * start wrote.
	 */
	static byte[] jpeg;

	/** ShadowCamera, but the picture it takes is a real 400x300 JPEG. */
	@Implements(Camera.class)
	public static class JpegCamera extends ShadowCamera {
		@RealObject Camera camera;

		@Implementation
		protected void takePicture(Camera.ShutterCallback s, Camera.PictureCallback raw, Camera.PictureCallback callback) {
			// Calls only the JPEG callback, at once and on the calling thread; the shutter and raw
			// callbacks are ignored.
			callback.onPictureTaken(jpeg, camera);
		}
	}

	private ActivityController<CameraActivity> start(int... facings) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A new BufferedImage is all black; only its 400x300 size matters to the thumbnail checks.
		ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "jpg", out);
		jpeg = out.toByteArray();
		// Clears the cameras of any earlier start, so each facing's array index becomes its camera
		// id; for example, (BACK, FRONT) gives id 1 for the front camera.
		ShadowCamera.clearCameraInfo();
		for (int i = 0; i < facings.length; i++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			info.facing = facings[i];
			ShadowCamera.addCameraInfo(i, info);
		}
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.solladex.camera.selfie");
		// Checks that the package's launch intent resolves to this activity.
		assertEquals(CameraActivity.class.getName(), launch.getComponent().getClassName());
		// setup runs through onResume, so the camera is open but the preview still waits for a
		// surface.
		return Robolectric.buildActivity(CameraActivity.class, launch).setup();
	}

	private void shoot(CameraActivity activity) throws Exception {
		activity.findViewById(R.id.captureButton).performClick();
		CountDownLatch saved = new CountDownLatch(1);
		// The serial executor runs tasks one at a time in order, so this count-down runs only
		// after tasks queued before it.
		AsyncTask.SERIAL_EXECUTOR.execute(saved::countDown);
		saved.await();
		// Runs work posted to the main thread, where the results of the save are expected to land.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void startOpensTheFrontCameraPreviewsAndReleasesOnPause() throws Exception {
		ActivityController<CameraActivity> controller = start(CAMERA_FACING_BACK, CAMERA_FACING_FRONT);
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		assertEquals(CAMERA_FACING_FRONT, CameraActivity.info.facing);
		assertEquals(View.INVISIBLE, imageView.getVisibility());
		assertEquals(125, imageView.getWidth());
		FakeSurfaceHolder holder = (FakeSurfaceHolder) ((SurfaceView) controller.get().findViewById(R.id.surfaceView)).getHolder();
		// Creates the surface by hand so that CameraActivity.surfaceCreated supplies the holder
		// and starts the preview.
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		ShadowCamera camera = shadowOf(controller.get().camera);
		assertSame(holder, camera.getPreviewDisplay());
		assertTrue(camera.isPreviewing());
		controller.pause();
		assertTrue(camera.isReleased());

		// With no front camera, the loop in onResume never changes cameraId, so camera 0 opens.
		start(CAMERA_FACING_BACK);
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		assertEquals(CAMERA_FACING_BACK, CameraActivity.info.facing);
	}

	@Test
	public void captureSavesScansAndShowsThePicture() throws Exception {
		CameraActivity activity = start(CAMERA_FACING_FRONT).get();
		shoot(activity);
		File[] files = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
		assertEquals(1, files.length);
		// Picture_, eight digits, an underscore, then six or more digits.
		assertTrue(files[0].getName(), files[0].getName().matches("Picture_\\d{8}_\\d{6}\\d+\\.jpg"));
		assertArrayEquals(jpeg, Files.readAllBytes(files[0].toPath()));
		Intent scan = shadowOf(activity.getApplication()).getBroadcastIntents().get(0);
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
		assertEquals(Uri.fromFile(files[0]), scan.getData());
		assertEquals(View.VISIBLE, imageView.getVisibility());
		assertEquals(125, ((BitmapDrawable) imageView.getDrawable()).getBitmap().getWidth());
		assertEquals(125, ((BitmapDrawable) imageView.getDrawable()).getBitmap().getHeight());

		shoot(activity);
		// A second shot adds a file rather than overwriting the first.
		assertEquals(2, files[0].getParentFile().list().length);
	}

	// The 400x300 picture is decoded at 200x150 for the 125x125 view, then turned (or left as it is).
	private void assertThumbnail(int width, int height, int degrees) {
		assertEquals(width, PhotoHandler.bitmap.getWidth());
		assertEquals(height, PhotoHandler.bitmap.getHeight());
		// The shadow bitmap's description records the operations that made it; a rotation shows up
		// as "rotate N.0]".
		String made = shadowOf(PhotoHandler.bitmap).getDescription();
		assertTrue(made, degrees == 0 ? !made.contains("rotate") : made.contains("rotate " + degrees + ".0]"));
	}

	@Test
	public void thumbnailIsTurnedByCameraAndOrientation() throws Exception {
		shoot(start(CAMERA_FACING_FRONT).get());
		// Turning 200x150 by 270 degrees gives 150x200.
		assertThumbnail(150, 200, 270);
		shoot(start(CAMERA_FACING_BACK).get());
		assertThumbnail(150, 200, 90);
		// Later activities start in landscape, where the expected thumbnail keeps its 200x150
		// shape.
		RuntimeEnvironment.setQualifiers("+land");
		shoot(start(CAMERA_FACING_FRONT).get());
		assertThumbnail(200, 150, 0);
	}

	@Test
	public void pictureThatCannotBeSavedShowsAToastOnly() throws Exception {
		CameraActivity activity = start(CAMERA_FACING_FRONT).get();
		File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		// delete succeeds only if Pictures exists and is empty.
		assertTrue(pictures.delete());
		// The link points Pictures at a directory where the picture cannot be written.
		Files.createSymbolicLink(pictures.toPath(), Paths.get("/proc"));
		try {
			shoot(activity);
		} finally {
			// The link is removed even if shoot throws.
			Files.delete(pictures.toPath());
		}
		assertEquals("Image could not be saved!", ShadowToast.getTextOfLatestToast());
		// A failed save sends no media-scan broadcast and leaves the thumbnail hidden.
		assertTrue(shadowOf(activity.getApplication()).getBroadcastIntents().isEmpty());
		assertEquals(View.INVISIBLE, imageView.getVisibility());
	}
}
