/*
 * Stacks a camera preview and a face overlay view, runs a native face detector on every preview
 * frame and keeps face crops per tracked object for enrolment with a remote service. Each frame
 * goes through detection, then conversion of the frame into an RGB bitmap with the overlay drawn,
 * then cropping of faces into the object set by object id. A touch selects the face under the
 * finger, and enrollTarget sends that object's stored images through the shared service client. A
 * selection id of 0 means nothing is selected.
 */
package com.zenvator.fdrcontrol;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.PreviewCallback;
import android.hardware.Camera.Size;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.zenvator.fdrcontrol.FDRServiceClient.ResponseListener;
import com.zenvator.fdrcontrol.IODObject.IODImage;
import com.gorillatechnology.fdrcontrol.R;

import gorilla.iod.IntelligentObjectDetector;
import gorilla.iod.IntelligentObjectDetector.IOD_CAMERA_DIRECTION;
import gorilla.iod.IntelligentObjectDetector.Type_IODInfo;
import gorilla.iod.IntelligentObjectDetector.Type_RectInfo;

import static gorilla.iod.IntelligentObjectDetector.IOD_CAMERA_DIRECTION.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

@SuppressLint("ViewConstructor")
public class FDRControl extends RelativeLayout {
	private static final String TAG = "FDRControl";

	private CameraPreview cameraPreview = null;
	private FaceView faceView = null;
	private Bitmap faceBitmap = null;
	/**
	 * Backing array that the native YUV-to-RGB conversion writes into; it is sized to faceBitmap's
	 * byte count and reallocated together with the bitmap.
	 */
	private ByteBuffer rgbBuffer = null;

	/**
	 * Detector capacity, and also the length of faceDetected, so one frame can report at most five
	 * faces.
	 */
	private static final int maxObjNumber = 5;
	private static final int detectionLevel = 3;
	private static final int scanningLevel = 3;
	/**
	 * Adds 30% of the face width and height as margin on each side of a stored face crop.
	 */
	private static final double extendedFaceRatio = 0.3;

	/**
	 * Frame geometry the current detector was built for; any change triggers a rebuild in
	 * doFaceDetect.
	 */
	private int imageWidth = 0;
	private int imageHeight = 0;
	private int imageOrientation = 0;
	private int numberOfFaceDetected = 0; 

	private IntelligentObjectDetector faceDetector = null;
	/**
	 * Result slots allocated once and reused across frames and detector rebuilds; only the first
	 * numberOfFaceDetected entries are valid for the current frame.
	 */
	private Type_IODInfo faceDetected[] = null;
	private IODObjectSet iodObjectSet = new IODObjectSet();

	private int selectedObjId = 0;

	FDRServiceClient fdrClient = FDRServiceClient.instance();

	public FDRControl(Context context, int cameraId) {
		super(context);		
		init(cameraId);
	}

	/**
	 * The overlay is added after the preview and given media-overlay Z order so it draws above the
	 * preview surface; the bin files are written here, before any frame reaches doFaceDetect,
	 * which loads from that directory.
	 */
	private void init(int cameraId) {
		this.setBackgroundColor(Color.BLACK);

		cameraPreview = new CameraPreview
				(getContext(), cameraId, previewCallback, autoFocusCallback);
		addView(cameraPreview);

		faceView = new FaceView(getContext());
		faceView.setZOrderMediaOverlay(true);
		addView(faceView);

		createIODBinFiles();
	}

	private void createIODBinFiles() {
		rawResourceToFileIfNotExist(R.raw.a, "a.bin");
		rawResourceToFileIfNotExist(R.raw.b, "b.bin");
		rawResourceToFileIfNotExist(R.raw.c, "c.bin");
		rawResourceToFileIfNotExist(R.raw.d, "d.bin");
		rawResourceToFileIfNotExist(R.raw.e, "e.bin");
	}

	/**
	 * Copies only when the target file is absent, so an existing file is never overwritten.
	 */
	private void rawResourceToFileIfNotExist(int resId, String fileName) {
		String path = getBinFilePath();
		File dir = new File(path);
		if (!dir.exists()) {
			dir.mkdirs();
		}

		File file = new File(dir, fileName);
		if (!file.exists()) {
			InputStream is = null;
			OutputStream os = null;
			try {
				is = getResources().openRawResource(resId);
				os = new FileOutputStream(file);

				int byteCount = 0;
				byte[] buffer = new byte[is.available()];
				while((byteCount = is.read(buffer)) != -1) {
					os.write(buffer, 0, byteCount);
				}
			}
			catch(IOException exception) {
				// IO errors are logged, not thrown, so construction goes on without the file.
				Log.e(TAG, exception.getMessage());
			}
			finally {
				if (is != null) {
					try {
						is.close();
					}
					catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (os != null) {
					try {
						os.close();
					}
					catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Gives "<filesDir>/Bin"; the same directory is used for both the copy and the detector
	 * constructor.
	 */
	private String getBinFilePath() {
		String appPath = getContext().getFilesDir().toString();
		return String.format("%s/Bin", appPath);
	}

	/**
	 * Order matters: detection fills faceDetected, updateFaceView then renders the frame into
	 * faceBitmap, and updateObjectSet crops from that bitmap, so it must run last.
	 */
	private PreviewCallback previewCallback = new PreviewCallback() {
		@Override
		public void onPreviewFrame(byte[] data, Camera camera) {
			Camera.Parameters params = camera.getParameters();
			Size size = params.getPreviewSize();
			int orientation = cameraPreview.getDisplayOrientation();

			doFaceDetect(data, size.width, size.height, orientation);
			updateFaceView(data, size.width, size.height, orientation);
			updateObjectSet();
		}
	};

	/**
	 * The detector is built lazily and rebuilt when width, height or orientation changes; stored
	 * objects and the selection are cleared at that point, so ids from earlier frames are dropped.
	 */
	private void doFaceDetect(byte[] yuv, int width, int height, int orientation) {
		if (faceDetector == null || imageWidth != width
				|| imageHeight != height || imageOrientation != orientation) {
			if (faceDetector != null) {
				faceDetector.free();
				faceDetector = null;
			}
			iodObjectSet.clear();
			selectedObjId = 0;
			
			IOD_CAMERA_DIRECTION iodOrientation =
					degreeToIODCameraDirection(orientation, cameraPreview.isFacingFront());

			faceDetector = new IntelligentObjectDetector
					(getBinFilePath(), IntelligentObjectDetector.Object_Detector_Type.GORILLA_IOD_FACE_DETECTOR,
					width, height, iodOrientation, maxObjNumber);
			// For a 640x480 preview: min is 480, so faces 120 to 480 pixels wide are searched.
			int min = Math.min(width, height);
			int minObjWidth = min / 4;
			int maxObjWidth = min;
			faceDetector.setParam(minObjWidth, maxObjWidth, detectionLevel, scanningLevel);

			if (faceDetected == null) {
				faceDetected = new Type_IODInfo[maxObjNumber];
				for (int i=0; i<maxObjNumber; ++i) {
					faceDetected[i] = new Type_IODInfo();
				}
			}

			imageWidth = width;
			imageHeight = height;
			imageOrientation = orientation;

			String message = String.format
					("init IOD - num:%d, minw:%d, maxw:%d, det:%d, scn:%d",
					maxObjNumber, minObjWidth, maxObjWidth, detectionLevel, scanningLevel);
			Log.i(TAG, message);
		}

		// exec fills faceDetected in place and returns how many entries are valid.
		numberOfFaceDetected = faceDetector.exec(yuv, faceDetected);
	}

	/**
	 * Mirror is used for the front camera; any angle other than 0, 90, 180 or 270 falls back to
	 * the non-mirrored 0-degree value, even when mirror is true.
	 */
	private static IOD_CAMERA_DIRECTION degreeToIODCameraDirection(int orientation, boolean mirror) {
		IOD_CAMERA_DIRECTION iodOrientation = IOD_CAMERA_DEGREE_0;
		if (mirror) {
			if (orientation == 0) {
				iodOrientation = IOD_CAMERA_DEGREE_0_MIRROR;
			}
			else if (orientation == 90) {
				iodOrientation = IOD_CAMERA_DEGREE_90_MIRROR;
			}
			else if (orientation == 180) {
				iodOrientation = IOD_CAMERA_DEGREE_180_MIRROR;
			}
			else if (orientation == 270) {
				iodOrientation = IOD_CAMERA_DEGREE_270_MIRROR;
			}
		}
		else {
			if (orientation == 90) {
				iodOrientation = IOD_CAMERA_DEGREE_90;
			}
			else if (orientation == 180) {
				iodOrientation = IOD_CAMERA_DEGREE_180;
			}
			else if (orientation == 270) {
				iodOrientation = IOD_CAMERA_DEGREE_270;
			}
		}
		return iodOrientation;
	}

	public void updateFaceView(byte[] yuv, int width, int height, int orientation) {
		int w = 0, h = 0;
		// At 90 or 270 degrees the output is rotated, so a 640x480 frame yields a 480x640 bitmap.
		if (orientation == 90 || orientation == 270) {
			w = height;
			h = width;
		}
		else {
			w = width;
			h = height;
		}
		// The bitmap and buffer are reallocated only when the output size changes, and the overlay
		// is resized to the preview view at that moment.
		if (faceBitmap == null || faceBitmap.getWidth() != w || faceBitmap.getHeight() != h) {
			if (faceBitmap != null) {
				faceBitmap.recycle();
				faceBitmap = null;
			}

			faceBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			faceBitmap.setHasAlpha(false);
			rgbBuffer = ByteBuffer.allocate(faceBitmap.getByteCount());

			faceView.setSize(cameraPreview.getWidth(), cameraPreview.getHeight());
		}

		Type_RectInfo roi = new Type_RectInfo(0, 0, w, h);
		byte[] buf = rgbBuffer.array();
		IOD_CAMERA_DIRECTION iodOrientation = degreeToIODCameraDirection
				(orientation, cameraPreview.isFacingFront());
		// Writes the rotated and mirrored RGB image for the whole frame into buf, using the
		// bitmap's row stride and 4 bytes per pixel.
		IntelligentObjectDetector.convertYUVtoRGB
		(yuv, width, height, iodOrientation, roi, buf, faceBitmap.getRowBytes(), 4);
		// Rewinds so copyPixelsFromBuffer reads from position 0.
		rgbBuffer.rewind();
		faceBitmap.copyPixelsFromBuffer(rgbBuffer);

		faceView.draw(faceBitmap, faceDetected, numberOfFaceDetected, selectedObjId);
	}

	private void updateObjectSet() {
		for (int i=0; i<numberOfFaceDetected; ++i) {
			Type_IODInfo f = faceDetected[i];
			// trigger states 0 and 1 store a new face image, state 2 drops the object
			if (f.triggerState == 0
					|| f.triggerState == 1) {
				IODImage image = new IODImage();
				image.qualityScore = f.qualityScore;
				image.poseScore = f.poseScore;
				// Face coordinates are in the rotated bitmap space. The stored roi is the face
				// rectangle relative to the crop; for a face at x=100, width 100, er.left is 70,
				// so the roi spans 30 to 130.
				Rect er = extendedFaceRect(f.x, f.y, f.width, f.height);
				int roiX = f.x - er.left;
				int roiY = f.y - er.top;
				image.roi = new Rect(roiX, roiY, roiX + f.width, roiY + f.height);
				image.bitmap = Bitmap.createBitmap(faceBitmap, er.left, er.top, er.width(), er.height());
				iodObjectSet.addIODImage(f.objId, image);
			}
			else if (f.triggerState == 2) {
				iodObjectSet.removeIODObject(f.objId);
				if (selectedObjId == f.objId) {
					selectedObjId = 0;
				}
			}
		}
	}

	/**
	 * For x=100, y=50, w=h=100: L=70, T=20, R=230, B=180. Edges are clamped to 0 and to the bitmap
	 * size, so createBitmap's crop stays inside faceBitmap.
	 */
	private Rect extendedFaceRect(int x, int y, int width, int height) {
		Rect rect = new Rect();

		int L = x - (int) (width * extendedFaceRatio);
		int T = y - (int) (height * extendedFaceRatio);
		int R = x + (int) (width * (1 + extendedFaceRatio));
		int B = y + (int) (height * (1 + extendedFaceRatio));

		rect.left = (L >= 0 ? L : 0);
		rect.top = (T >= 0 ? T : 0);
		rect.right = (R <= faceBitmap.getWidth() ? R : faceBitmap.getWidth());
		rect.bottom = (B <= faceBitmap.getHeight() ? B : faceBitmap.getHeight());
		return rect;
	}

	/**
	 * The focus result is only logged.
	 */
	private AutoFocusCallback autoFocusCallback = new AutoFocusCallback() {
		@Override
		public void onAutoFocus(boolean success, Camera camera) {
			String text = String.format("focus success: %b.", success);
			Log.i(TAG, text);		
		}
	};

	/**
	 * Only ACTION_DOWN is handled. The point is mapped into rotated camera image coordinates, the
	 * same space as the detector results, before focusing and selecting; the super result is
	 * always returned.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			Point pt = new Point((int)event.getX(), (int)event.getY());
			if (cameraPreview.isPointOfParentViewInCameraImage(pt)) {
				pt = cameraPreview.pointTransFromParentViewToRotatedCameraImage(pt);
				cameraPreview.autoFocus(pt, 200);
				selectObject(pt);
			}
		}
		return super.onTouchEvent(event);
	}

	/**
	 * The first face whose rectangle contains the point wins; if none does, the previous selection
	 * is kept.
	 */
	private void selectObject(Point pt) {
		for (int i=0; i<numberOfFaceDetected; ++i) {
			Type_IODInfo f = faceDetected[i];
			Rect rect = new Rect(f.x, f.y, f.x+f.width, f.y+f.height);
			if (isPointInRect(pt, rect)) {
				selectedObjId = f.objId;
				break;
			}
		}
	}

	/**
	 * Every edge is inclusive, so a point exactly on the right or bottom edge still counts as
	 * inside.
	 */
	private boolean isPointInRect(Point pt, Rect rect) {
		boolean ret = false;
		if (pt.x >= rect.left && pt.x <= rect.right
				&& pt.y >= rect.top && pt.y <= rect.bottom) {
			ret = true;
		}
		return ret;
	}

	public boolean switchCamera(int cameraId) {
		return cameraPreview.switchCamera(cameraId);
	}

	public void setFDRServiceResponseListener(ResponseListener listener) {
		fdrClient.setResponseListener(listener);
	}

	public boolean isloginFDRService() {
		return fdrClient.isLogin();
	}

	public boolean isTargetSelected() {
		if (selectedObjId != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Host and port are joined with a colon into a single address string.
	 */
	public void loginFDRService(String ip, int port, String username, String password) {
		fdrClient.login(String.format("%s:%d", ip, port), username, password);
	}
	public void logoutFDRService() {
		fdrClient.logout();
	}
	public void setTargetInfo(String targetId, String targetInfo) {
		fdrClient.setTargetInfo(targetId, targetInfo);
	}
	public void getTargetInfo(String targetId) {
		fdrClient.getTargetInfo(targetId);
	}
	public void deleteTarget(String targetId, String userId) {
		fdrClient.deleteTarget(targetId, userId);
	}
	/**
	 * Returns true only when a selection exists and the object set still holds it. The buffer is
	 * sized to the object's total image length, filled, and rewound so the client reads from the
	 * start; number is the image count returned by the fill.
	 */
	public boolean enrollTarget(String targetId) {
		boolean ret = false;
		if (selectedObjId != 0) {
			IODObject object = iodObjectSet.getIODObjectById(selectedObjId);
			if (object != null) {
				ByteBuffer buffer = ByteBuffer.allocate(object.getObjectImagesLength());
				int number = object.retriveObjectImages(buffer);

				buffer.rewind();
				fdrClient.enrollTarget(targetId, number, buffer);
				ret = true;
			}
		}
		return ret;
	}
	public void finalizeTemplates() {
		fdrClient.finalizeTemplates();
	}
	/**
	 * Frees the native detector before releasing the camera, then clears stored objects and the
	 * selection; the service client's login state is left unchanged.
	 */
	public void release() {
		if (faceDetector != null) {
			faceDetector.free();
			faceDetector = null;
		}

		cameraPreview.release();
		iodObjectSet.clear();
		selectedObjId = 0;
	}	
}
