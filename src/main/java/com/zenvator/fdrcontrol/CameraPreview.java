/*
 * Shows a live Android camera preview in a SurfaceView, sizes the view to fit its parent, and
 * turns points touched in the parent into camera focus areas. When the surface is created,
 * initCamera opens the selected camera, picks a preview size, resizes and centres the view, and
 * attaches the preview; startCamera then starts it. The static camera and the scale and
 * displayOrientation fields are set during setup and read by the point-mapping and focus methods,
 * so those only give sensible results after a successful initCamera. switchCamera and release
 * follow the same stop-then-release order.
 */
package com.zenvator.fdrcontrol;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ViewConstructor")
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    private final static String TAG = "CameraPreview";
    private int cameraId = 0;
    private SurfaceHolder surfaceHolder;
    /**
     * Static, so every instance of this view shares one open camera; initCamera closes whatever
     * was open before opening again.
     */
    private static Camera camera;

    private Camera.PreviewCallback previewCallback;
    private Camera.AutoFocusCallback autoFocusCallback;

    private int displayOrientation = 0;
    private boolean isFacingFront = false;


    /**
     * Ratio of view pixels to preview pixels along the screen's x axis, set in initCamera; e.g. a
     * 1080-pixel-wide view over a 480-high preview rotated 90 gives 2.25.
     */
    private double scale = 1.0;

    public CameraPreview(Context context, int id, Camera.PreviewCallback callback, Camera.AutoFocusCallback autoFocusCallback) {
        super(context);
        setCameraId(id);
        previewCallback = callback;
        this.autoFocusCallback = autoFocusCallback;

        // Install a SurfaceHolder.Callback so we get notified when the
        // underlying surface is created and destroyed.
        surfaceHolder = getHolder();
        surfaceHolder.addCallback(this);
    }

    /**
     * An id at or beyond the device's camera count falls back to camera 0 and returns false;
     * switchCamera does not check this result, so such an id reopens camera 0.
     */
    private boolean setCameraId(int id) {
        boolean ret = false;
        if (id < Camera.getNumberOfCameras()) {
            cameraId = id;
            ret = true;
        } else {
            cameraId = 0;
        }
        return ret;
    }

    /**
     * Returns true at once for the current id; otherwise the result reports initCamera only, and
     * the preview restarts only if that succeeded.
     */
    public boolean switchCamera(int id) {
        boolean ret = false;
        if (cameraId == id) {
            return true;
        } else {
            setCameraId(id);
            ret = initCamera();
            if (ret) {
                startCamera();
            }
        }
        return ret;
    }

    public int getDisplayOrientation() {
        return displayOrientation;
    }
    public boolean isFacingFront() {
        return isFacingFront;
    }

    /**
     * pt is in parent coordinates; both edges of the view's box count as inside.
     */
    public boolean isPointOfParentViewInCameraImage(Point pt) {
        boolean isInCameraImage = false;
        if (pt.x >= getLeft() && pt.x <= getLeft() + getWidth() && pt.y >= getTop() && pt.y <= getTop() + getHeight()) {
            isInCameraImage = true;
        }
        return isInCameraImage;
    }

    /**
     * Removes the view's offset in the parent and divides by scale, giving a pixel in the rotated
     * preview; e.g. top 120, scale 2.25, pt (450, 570) gives (200, 200).
     */
    public Point pointTransFromParentViewToRotatedCameraImage(Point pt) {
        Point ptInRotatedCamera = new Point();
        ptInRotatedCamera.x = (int)((pt.x - getLeft()) / scale);
        ptInRotatedCamera.y = (int)((pt.y - getTop()) / scale);
        return ptInRotatedCamera;
    }

    public void release()
    {
        // Stopping first clears the preview callback before the camera is released.
        stopCamera();
        releaseCamera();
    }


    /**
     * 打开并初始化Camera
     */
    private boolean initCamera() {
        try {
            Log.i(TAG, "initCamera");

            // Closing any open camera first lets switchCamera call this again; Camera.open fails
            // while the device is still held.
            stopCamera();
            releaseCamera();
            //打开当前选定的摄像头
            camera = Camera.open(cameraId);
            if (camera != null) {
                Camera.CameraInfo info = new Camera.CameraInfo();
                Camera.getCameraInfo(cameraId, info);
                isFacingFront = (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT);

                //初始化预览旋转角度
                displayOrientation = getFitRotateDegree(isFacingFront);

                Camera.Parameters parameters = camera.getParameters();
                // The parent must already be laid out, since its width and height set the target
                // aspect.
                View parentView = (View) getParent();
                double parentAspect = (double)parentView.getWidth() / parentView.getHeight();
                List<Camera.Size> supportedPreviewSizes = parameters.getSupportedPreviewSizes();
                // The first supported size is the starting pick, so there is a size even if none
                // passes the filter below.
                Camera.Size size = supportedPreviewSizes.get(0);
                // At 90 or 270 the image appears turned on screen, so its height over width is
                // what compares with the parent's width over height.
                double previewAspect = (displayOrientation == 90 || displayOrientation == 270)
                        ? (double)size.height / size.width : (double)size.width / size.height;
                for (int i = 1; i < supportedPreviewSizes.size(); i++) {
                    double previewAspect2 = 0;
                    Camera.Size size2 = supportedPreviewSizes.get(i);
                    if (displayOrientation == 90 || displayOrientation == 270) {
                        previewAspect2 = (double)size2.height / size2.width;
                    } else {
                        previewAspect2 = (double)size2.width / size2.height;
                    }
                    int min_side = Math.min(size2.width, size2.height);
                    // Only sizes whose short side is 360 to 544 can replace the pick, and the <=
                    // lets a later size with an equal difference win; e.g. with a 1080x1920 parent
                    // (0.5625) at 90, 960x540 gives exactly 0.5625 and beats 640x480 at 0.75.
                    if (min_side >= 360 && min_side <= 544) {
                        if (Math.abs(previewAspect2 - parentAspect) <= Math.abs(previewAspect - parentAspect)) {
                            size = supportedPreviewSizes.get(i);
                            previewAspect = previewAspect2;
                        }
                    }
                }

                ViewGroup.LayoutParams lp = getLayoutParams();
                if (lp != null) {
                    // Fits the view inside the parent at the preview's aspect: a narrower preview
                    // fills the height, otherwise the width; e.g. aspect 0.75 in a 1080x1920
                    // parent gives 1080x1440.
                    if (previewAspect < parentAspect) {
                        lp.width = (int)(parentView.getHeight() * previewAspect);
                        lp.height = parentView.getHeight();
                    } else {
                        lp.width = parentView.getWidth();
                        lp.height = (int)(parentView.getWidth() / previewAspect);
                    }
                    ((RelativeLayout.LayoutParams) lp).addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                    setLayoutParams(lp);
                }

                // Uses the preview dimension that lies along the screen's x axis once rotated.
                if (displayOrientation == 90 || displayOrientation == 270) {
                    scale = (double)lp.width / size.height;
                } else {
                    scale = (double)lp.width / size.width;
                }

                String focus_mode = parameters.getFocusMode();
                List<String> focus_modes = parameters.getSupportedFocusModes();
                // Continuous video focus is preferred when supported; with it the callback is
                // dropped, since startCamera and autoFocus only focus in AUTO mode.
                for (String m : focus_modes) {
                    if (Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO.equals(m)) {
                        focus_mode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO;
                        autoFocusCallback = null;
                        break;
                    }
                }

                parameters.setPreviewSize(size.width, size.height);
                parameters.setFocusMode(focus_mode);
                camera.setParameters(parameters);
                // This degree ignores the facing, unlike displayOrientation; a front camera at
                // ROTATION_0 is told 90 while the point mapping uses 270.
                camera.setDisplayOrientation(getFitRotateDegreeToCamera());//处理预览旋转问题
                camera.setPreviewDisplay(surfaceHolder);
                camera.setPreviewCallback(previewCallback);
                Log.i(TAG, "Rotate: " + displayOrientation);
                Log.i(TAG, "Preview size: " + size.width + " * " + size.height);
                Log.i(TAG, "Surface size: " + lp.width + " * " + lp.height);
                Log.i(TAG, "Focus mode: " + focus_mode);
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            Log.e(TAG, "initCamera: " + e);
            releaseCamera();
            return false;
        }
    }

    /**
     * Turns the display rotation into the preview's rotation; only 0 and 180 differ between front
     * and back cameras, and an unknown rotation gives 0.
     */
    private int getFitRotateDegree(boolean isFacingFront) {
        int degree = 0;
        int rotation = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        switch (rotation) {
            case Surface.ROTATION_0:
                degree = isFacingFront?270:90;
                break;
            case Surface.ROTATION_90:
                degree = 0;
                break;
            case Surface.ROTATION_180:
                degree = isFacingFront?90:270;
                break;
            case Surface.ROTATION_270:
                degree = 180;
                break;
            default:
                break;
        }
        return degree;
    }

    private int getFitRotateDegreeToCamera() {
        int degree = 0;
        int rotation = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        switch (rotation) {
            case Surface.ROTATION_0:
                degree = 90;
                break;
            case Surface.ROTATION_90:
                degree = 0;
                break;
            case Surface.ROTATION_180:
                degree = 270;
                break;
            case Surface.ROTATION_270:
                degree = 180;
                break;
            default:
                break;
        }
        return degree;
    }

    /**
     * 启动Camera预览
     */
    private boolean startCamera() {
        if (camera != null) {
            try {
                Log.i(TAG, "startCamera");
                camera.startPreview();

                // Read back from the camera after starting; only AUTO mode gets a one-shot focus
                // here.
                String focus_mode = camera.getParameters().getFocusMode();
                if (focus_mode.equals(Camera.Parameters.FOCUS_MODE_AUTO)) {
                    camera.autoFocus(autoFocusCallback);
                }
            } catch (Exception e) {
                Log.e(TAG, "startCamera: " + e);
                return false;
            }
        }
        return true;
    }

    /**
     * 停止Camera 预览
     */
    private void stopCamera() {
        if (camera != null) {
            Log.i(TAG, "stopCamera");
            // The callback is cleared before stopping so no frames arrive during shutdown.
            camera.setPreviewCallback(null);
            camera.stopPreview();
        }
    }

    /**
     * 释放Camera
     */
    private void releaseCamera() {
        if (camera != null) {
            Log.i(TAG, "releaseCamera");
            camera.release();
            // Nulling marks that no camera is open for every instance.
            camera = null;
        }
    }

    /**
     * This does nothing without an open camera or unless the focus mode is AUTO. range is in
     * focus-area units, which run from -1000 to 1000; the area is clipped to them.
     */
    public void autoFocus(Point pt, int range) {
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        String focusMode = parameters.getFocusMode();
        if (focusMode.equals(Camera.Parameters.FOCUS_MODE_AUTO)) {
            // Cancels any focus in progress before the area is changed.
            camera.cancelAutoFocus();
            // 只有当getMaxNumFocusAreas返回值大于0的时候才支持设置Focus Area
            if (parameters.getMaxNumFocusAreas() > 0) {
                Point ptInCamera = pointTransFromRotatedCameraImageToCameraImage(pt);
                Point ptFocus = pointTransFromCameraImageToFocus(ptInCamera);
                List<Camera.Area> focusAreas = new ArrayList<Camera.Area>();
                // Clips a square of half-width range around the point to the focus grid; e.g.
                // ptFocus (900, 0) with range 200 gives (700, -200, 1000, 200).
                Rect rect = new Rect(Math.max(ptFocus.x-range, -1000), Math.max(ptFocus.y-range, -1000),
                        Math.min(ptFocus.x+range, 1000), Math.min(ptFocus.y+range, 1000));
                focusAreas.add(new Camera.Area(rect, 1000));
                parameters.setFocusAreas(focusAreas);
                try {
                    // A rejected area is only logged; the focus below still runs with the camera's
                    // current areas.
                    camera.setParameters(parameters);
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                }
            }
            camera.autoFocus(autoFocusCallback);
            Log.i(TAG, String.format("auto-focus on (%d, %d)", pt.x, pt.y));
        }
    }

    /**
     * Undoes displayOrientation using the preview size; e.g. at 90 with a 640x480 preview, (100,
     * 50) becomes (50, 380). At 0 the same Point object is returned.
     */
    private Point pointTransFromRotatedCameraImageToCameraImage(Point pt) {
        Point ptInCameraImage = new Point();
        Camera.Size size = camera.getParameters().getPreviewSize();
        if (displayOrientation == 90) {
            ptInCameraImage.x = pt.y;
            ptInCameraImage.y = size.height - pt.x;
        } else if (displayOrientation == 180) {
            ptInCameraImage.x = size.width - pt.x;
            ptInCameraImage.y = size.height - pt.y;
        } else if (displayOrientation == 270) {
            ptInCameraImage.x = size.width - pt.y;
            ptInCameraImage.y = pt.x;
        } else {
            ptInCameraImage = pt;
        }
        return ptInCameraImage;
    }

    /**
     * Puts the preview centre at 0 and the edges at plus or minus 1000; e.g. x 480 in a 640-wide
     * preview gives (480-320)/640*2000 = 500.
     */
    private Point pointTransFromCameraImageToFocus(Point pt) {
        Point ptFocus = new Point();
        Camera.Size size = camera.getParameters().getPreviewSize();
        Point ptCenter = new Point(size.width/2, size.height/2);
        ptFocus.x = (int)((double)(pt.x - ptCenter.x) / size.width * 2000);
        ptFocus.y = (int)((double)(pt.y - ptCenter.y) / size.height * 2000);
        return ptFocus;
    }

    // Called once the holder is ready
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d(TAG, "surfaceCreated");
        // The camera opens only once the surface exists, since the preview is drawn on it.
        if (initCamera()) {
            startCamera();
        }
    }

    // Called when the holder is destroyed
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    // Called when holder has changed
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        // Only logs; a size change does not rerun initCamera, so layout and scale keep the values
        // from the last open.
        Log.d(TAG, String.format("surfaceChanged: %d * %d", w, h));

    }

}
