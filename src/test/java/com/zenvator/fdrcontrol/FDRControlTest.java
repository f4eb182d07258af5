/*
 * Checks FDRControl on a FakeDevice: model files copied at construction, where the preview sits,
 * and how faces in NV21 frames are turned, drawn, tracked and snapshotted. It also covers touch
 * selection with autofocus, camera switching, release, and the byte layout of enrolled images.
 * Private state is read by field name through ReflectionHelpers, so renaming those fields breaks
 * the helpers at the end. Tests that build a device keep it in the field so that the @After hook
 * releases it.
 */
package com.zenvator.fdrcontrol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Camera;
import android.widget.RelativeLayout;

import com.gorillatechnology.fdrcontrol.R;

import gorilla.iod.IntelligentObjectDetector.Type_IODInfo;

import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FDRControlTest {
	// Camera squares {x, y, side}; at 90 degrees they land at (240, 100) and (80, 300) of the
	// 480x640 turned image.
	static final int[] FACE1 = {100, 100, 140};
	static final int[] FACE2 = {300, 250, 150};

	private FakeDevice device;

	@After
	public void releaseCamera() {
		if (device != null) {
			device.control.release();
		}
	}

	@Test
	public void copiesDetectorModelFilesToBin() throws Exception {
		// Building FDRControl is enough to copy the five raw resources to files/Bin/<name>.bin,
		// each byte for byte.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		activity.setContentView(new FDRControl(activity, 0));

		int[] ids = {R.raw.a, R.raw.b, R.raw.c, R.raw.d, R.raw.e};
		String[] names = {"a", "b", "c", "d", "e"};
		for (int i = 0; i < ids.length; i++) {
			try (InputStream raw = activity.getResources().openRawResource(ids[i])) {
				File file = new File(activity.getFilesDir(), "Bin/" + names[i] + ".bin");
				assertArrayEquals(names[i], raw.readAllBytes(), Files.readAllBytes(file.toPath()));
			}
		}
	}

	@Test
	public void previewStartsSizedAndCentredInParent() {
		device = new FakeDevice();
		ShadowCamera camera = Shadow.extract(FakeDevice.camera());
		assertTrue(camera.isPreviewing());
		Camera.Size size = FakeDevice.camera().getParameters().getPreviewSize();
		assertEquals(640, size.width);
		assertEquals(480, size.height);

		// 480x640 turned preview in a 320x414 parent: full height, width at the 0.75 aspect
		RelativeLayout parent = device.control;
		assertEquals(parent.getHeight(), device.preview.getHeight());
		assertEquals((int) (parent.getHeight() * 0.75), device.preview.getWidth());
		// With a parent 414 high, the width is (int) 310.5 = 310 and the left offset is 5, so 2 *
		// 5 + 310 = 320.
		assertEquals(parent.getWidth(), 2 * device.preview.getLeft() + device.preview.getWidth());
	}

	@Test
	public void drawsFrameWithWhiteAndRedFaceRectangles() {
		device = new FakeDevice();
		Bitmap screen = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
		// Child 1 is the surface that frames and face rectangles are drawn on. Its holder is
		// swapped so that lockCanvas paints into the 480x640 bitmap that the pixel checks read.
		ShadowSurfaceView faceSurface = Shadow.extract(device.control.getChildAt(1));
		ReflectionHelpers.setField(faceSurface, "fakeSurfaceHolder", new ShadowSurfaceView.FakeSurfaceHolder() {
			@Override
			public Canvas lockCanvas() {
				return new Canvas(screen);
			}
		});

		// The first frame finds the faces and the touch selects the first one. The second frame is
		// then drawn with that face marked in red.
		device.frame(0, FACE1, FACE2);
		device.touch(310, 170);
		device.frame(0, FACE1, FACE2);

		assertEquals(Color.WHITE, screen.getPixel(310, 170));	// inside the turned square
		assertEquals(Color.BLACK, screen.getPixel(150, 150));	// ground, where the unturned square would be
		assertEquals(Color.RED, screen.getPixel(238, 170));	// selected face's edge
		assertEquals(Color.WHITE, screen.getPixel(79, 375));	// other face's edge, on the ground
		assertEquals(Color.BLACK, screen.getPixel(75, 375));
	}

	@Test
	public void keepsBestSnapshotPerPeriodAtMostTenAndDropsLeavingFace() throws Exception {
		device = new FakeDevice();
		// With holes = 2, every odd column of the square's top four rows is darkened, so this
		// snapshot scores below the clean frame that follows in the same period. After the third
		// frame, only the clean snapshot, scored 1, is left.
		device.frame(2, FACE1);
		int id = boxes()[0].objId;
		device.frame(0, FACE1);
		device.frame(2, FACE1);
		List<IODObject.IODImage> images = images(id);
		assertEquals(1, images.size());
		assertEquals(1.f, images.get(0).qualityScore, 0.f);

		// Eleven frames 510 ms apart would give eleven more snapshots, but the list stops at ten.
		for (int i = 0; i < 11; i++) {
			Thread.sleep(510);
			device.frame(0, FACE1);
		}
		assertEquals(10, images(id).size());
		Bitmap crop = images.get(0).bitmap;
		// The crop widens the 140 square by 42 on each side, giving 224: the size that
		// FDRServiceTest sees at the service.
		assertEquals(140 + 2 * 42, crop.getWidth());

		// A frame with no squares makes the face leave, and its object is dropped from the set.
		device.frame(0);
		assertNull(objectSet().getIODObjectById(id));
	}

	@Test
	public void touchSelectsFaceAndFocusesAndLeavingFaceClearsSelection() {
		device = new FakeDevice();
		device.frame(0, FACE1, FACE2);
		// (20, 20) is dark ground, so the touch finds no face.
		device.touch(20, 20);
		assertFalse(device.control.isTargetSelected());

		device.touch(310, 170);
		assertTrue(device.control.isTargetSelected());
		// camera point (170, 170) of 640x480 on the -1000..1000 focus grid
		Rect focus = FakeDevice.camera().getParameters().getFocusAreas().get(0).rect;
		// The turned point (310, 170) maps back to camera x 170 and y 169. That gives 170 / 640 *
		// 2000 - 1000 = -468.75 across, and about -292 to -296 down, which is why the check allows
		// 10.
		assertEquals(-468, focus.centerX(), 10);
		assertEquals(-291, focus.centerY(), 10);
		assertTrue(((ShadowCamera) Shadow.extract(FakeDevice.camera())).hasRequestedAutoFocus());

		// A touch on the ground leaves the selection alone. Only the selected face leaving clears
		// it, as happens in the next frame, which holds FACE2 alone.
		device.touch(20, 20);
		assertTrue(device.control.isTargetSelected());
		device.frame(0, FACE2);
		assertFalse(device.control.isTargetSelected());
	}

	@Test
	public void frontCameraMirrorsFrames() {
		device = new FakeDevice();
		device.frame(0, FACE1);
		// With the back camera at 90 degrees, a box's y is the camera x, here 100.
		assertEquals(100, boxes()[0].y);
		device.touch(310, 170);

		assertTrue(device.control.switchCamera(1));
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		device.frame(0, FACE1);
		// 270 degrees mirrored: camera (x, y) lands at (479 - y, 639 - x)
		Type_IODInfo box = boxes()[0];
		// FACE1's camera x 100..239 and y 100..239 become turned x 240..379 and y 400..539.
		assertEquals(240, box.x);
		assertEquals(400, box.y);
		// Switching camera drops the selection made before the switch.
		assertFalse(device.control.isTargetSelected());
	}

	@Test
	public void releaseFreesCameraAndForgetsSelection() {
		device = new FakeDevice();
		device.frame(0, FACE1);
		device.touch(310, 170);
		Camera camera = FakeDevice.camera();

		device.control.release();
		assertNull(FakeDevice.camera());
		assertTrue(((ShadowCamera) Shadow.extract(camera)).isReleased());
		// A tap on the preview with no camera open is ignored
		device.tap(device.preview.getLeft() + 1, device.preview.getTop() + 1);
		assertFalse(device.control.isTargetSelected());
		assertFalse(device.control.enrollTarget("t"));
	}

	@Test
	public void retrivesImagesAsLittleEndianHeaderAndBgraPixels() {
		IODObject object = new IODObject(7);
		IODObject.IODImage image = new IODObject.IODImage();
		image.bitmap = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
		image.bitmap.eraseColor(Color.rgb(10, 20, 30));
		image.roi = new Rect(1, 1, 3, 2);
		object.addIODImage(image);

		ByteBuffer buffer = ByteBuffer.allocate(object.getObjectImagesLength());
		// The length is 22 header bytes plus 3 x 2 pixels of 4 bytes. retriveObjectImages answers
		// the number of images it wrote.
		assertEquals(22 + 24, buffer.capacity());
		assertEquals(1, object.retriveObjectImages(buffer));
		buffer.rewind();
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		// The header is a short index, the int byte count, then eight shorts: width 3, height 2,
		// row bytes 12, 4 bytes per pixel, and the ROI (1, 1, 3, 2) as x 1, y 1, width 2, height
		// 1.
		short[] header = {buffer.getShort(), 0, 0, 0, 0, 0, 0, 0, 0};
		assertEquals(24, buffer.getInt());
		for (int i = 1; i < header.length; i++) {
			header[i] = buffer.getShort();
		}
		assertArrayEquals(new short[] {1, 3, 2, 12, 4, 1, 1, 2, 1}, header);
		// the bitmap's own pixel bytes, first and third swapped
		ByteBuffer pixels = ByteBuffer.allocate(24);
		image.bitmap.copyPixelsToBuffer(pixels);
		for (int i = 0; i < 24; i += 4) {
			byte[] bgra = {pixels.get(i + 2), pixels.get(i + 1), pixels.get(i), pixels.get(i + 3)};
			byte[] sent = new byte[4];
			buffer.get(sent);
			assertArrayEquals(bgra, sent);
		}
	}

	/**
	 * These helpers read FDRControl's private fields by name.
	 */
	private Type_IODInfo[] boxes() {
		return ReflectionHelpers.getField(device.control, "faceDetected");
	}

	private IODObjectSet objectSet() {
		return ReflectionHelpers.getField(device.control, "iodObjectSet");
	}

	private List<IODObject.IODImage> images(int id) {
		return ReflectionHelpers.getField(objectSet().getIODObjectById(id), "imageList");
	}
}
