/*
 * Builds an FDRControl in a Robolectric activity with two shadow cameras and feeds it what a phone
 * would. Synthetic NV21 frames go through the camera's preview callback, and touches are given in
 * turned-image coordinates. The constructor must run first, since frame, touch and camera all read
 * the camera that CameraPreview has open.
 */
package com.zenvator.fdrcontrol;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.util.Arrays;

import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

/**
 * The device's part for tests and the example: a back camera (0) and a front camera (1), the
 * preview surface, NV21 frames with bright squares on a dark ground, and touches.
 */
public class FakeDevice {
	public final Activity activity;
	public final FDRControl control;
	public final CameraPreview preview;

	public FakeDevice() {
		// The cameras are registered before FDRControl is built, so they exist when it looks for
		// them.
		addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
		addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		control = new FDRControl(activity, 0);
		activity.setContentView(control);
		preview = (CameraPreview) control.getChildAt(0);
		// The first idle runs what layout posted. Each holder callback is then given
		// surfaceCreated by hand, and the second idle runs whatever that posts.
		idle();
		ShadowSurfaceView.FakeSurfaceHolder holder =
				((ShadowSurfaceView) Shadow.extract(preview)).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		idle();
	}

	private static void addCamera(int id, int facing) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = facing;
		ShadowCamera.addCameraInfo(id, info);
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The camera that CameraPreview has open, or null. */
	public static Camera camera() {
		return ReflectionHelpers.getStaticField(CameraPreview.class, "camera");
	}

	/**
	 * Delivers one preview frame. Each square is {x, y, side} in camera pixels; holes > 0 darkens
	 * every holes-th pixel of its top rows, which lowers its quality.
	 */
	public void frame(int holes, int[]... squares) {
		Camera.Size size = camera().getParameters().getPreviewSize();
		int w = size.width, h = size.height;
		// NV21 is a w x h luma plane followed by half as many chroma bytes, so 640 x 480 needs
		// 460800 bytes. Luma 16 is the dark ground and 235 the squares, and chroma 128 adds no
		// colour.
		byte[] nv21 = new byte[w * h * 3 / 2];
		Arrays.fill(nv21, 0, w * h, (byte) 16);
		Arrays.fill(nv21, w * h, nv21.length, (byte) 128);
		for (int[] s : squares) {
			for (int y = s[1]; y < s[1] + s[2]; y++) {
				for (int x = s[0]; x < s[0] + s[2]; x++) {
					// With holes = 2, every odd column of the top four rows stays dark. Squares
					// must lie within the frame.
					boolean hole = holes > 0 && y < s[1] + 4 && (x - s[0]) % holes == 1;
					nv21[y * w + x] = (byte) (hole ? 16 : 235);
				}
			}
		}
		((ShadowCamera) Shadow.extract(camera())).invokePreviewCallback(nv21);
	}

	/** Touches the control at a point of the turned camera image. */
	public void touch(int x, int y) {
		// Scales a turned-image point to the preview and adds its offset. For a 310-wide preview
		// over a 480-wide image, x 310 lands at left + 200.
		double scale = (double) preview.getWidth() / rotatedWidth();
		float vx = (float) (preview.getLeft() + x * scale);
		float vy = (float) (preview.getTop() + y * scale);
		tap(vx, vy);
	}

	/** A touch at (vx, vy) of the control, down then up. */
	public void tap(float vx, float vy) {
		// Down and up share one time and one point, so the control sees a tap with no movement.
		long now = SystemClock.uptimeMillis();
		MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, vx, vy, 0);
		control.dispatchTouchEvent(down);
		MotionEvent up = MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, vx, vy, 0);
		control.dispatchTouchEvent(up);
		down.recycle();
		up.recycle();
	}

	private int rotatedWidth() {
		Camera.Size size = camera().getParameters().getPreviewSize();
		int orientation = preview.getDisplayOrientation();
		// At 90 or 270 degrees the image is turned, so its width is the camera height, 480 for a
		// 640 x 480 preview.
		return orientation == 90 || orientation == 270 ? size.height : size.width;
	}
}
