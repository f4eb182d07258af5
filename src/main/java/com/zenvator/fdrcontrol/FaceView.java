package com.zenvator.fdrcontrol;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import gorilla.iod.IntelligentObjectDetector;

/**
 * Draws a camera frame and detection rectangles onto this view's surface. The Paint objects are
 * created once and reused for every frame.
 */
public class FaceView extends SurfaceView implements SurfaceHolder.Callback{

    private static final String TAG = "FaceView";
    private Paint paintNormal = null;
    private Paint paintSelected = null;

    public FaceView(Context context) {
        super(context);
        init();
    }

    public FaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FaceView(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        init();
    }

    /**
     * All three constructors share these paints. The selected paint is red and thicker, so the
     * chosen object stands out from the white ones.
     */
    private void init(){
        getHolder().addCallback(this);

        // Create Paint for normal face rectangle.
        paintNormal = new Paint();
        paintNormal.setColor(Color.WHITE);
        paintNormal.setStyle(Paint.Style.STROKE);
        paintNormal.setStrokeWidth(3.f);

        // Create Paint for selected face rectangle.
        paintSelected = new Paint();
        paintSelected.setColor(Color.RED);
        paintSelected.setStyle(Paint.Style.STROKE);
        paintSelected.setStrokeWidth(5.f);
    }

    /**
     * The layout params must be RelativeLayout.LayoutParams, or the cast throws, so this view has
     * to sit inside a RelativeLayout.
     */
    public void setSize(int width, int height){
        ViewGroup.LayoutParams lp = getLayoutParams();
        lp.width = width;
        lp.height = height;
        ( (RelativeLayout.LayoutParams)lp).addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        setLayoutParams(lp);
    }

    /**
     * Rectangles are in bitmap pixel coordinates. Only the first numberOfFaceDetected entries are
     * read, so that count must not exceed the array length.
     */
    public void draw(Bitmap bm, IntelligentObjectDetector.Type_IODInfo faceDetected[], int numberOfFaceDetected, int selObjId){
        // Return if no bitmap is given for drawing.
        if(bm == null)
            return;

        // lockCanvas returns null while the surface is not ready, and the frame is then skipped.
        // Every non-null canvas must reach unlockCanvasAndPost.
        Canvas canvas = getHolder().lockCanvas();

        // Return if Canvas is NOT ready.
        if(canvas == null)
            return;

        // Scale Canvas to make sure bitmap covers entire view.
        float scaleX = ((float)canvas.getWidth()) / ((float)bm.getWidth());
        // Each axis scales on its own, so the aspect ratio is not kept. For example, a 640x480
        // bitmap on a 1280x720 surface gives scaleX 2.0 and scaleY 1.5.
        float scaleY = ((float)canvas.getHeight()) / ((float)bm.getHeight());
        // Scaling before any drawing lets the face rectangles use bitmap coordinates. Stroke
        // widths are scaled along with them.
        canvas.scale(scaleX,  scaleY);

        // Render bitmap on Canvas.
        canvas.drawBitmap(bm, 0, 0, null);



        // Draw face rectangles, highlighting the one with the selected object id.
        for(int i=0;i<numberOfFaceDetected;i++){
            IntelligentObjectDetector.Type_IODInfo face = faceDetected[i];
            int boundLeft = face.x;
            int boundTop = face.y;
            int boundRight = boundLeft + face.width;
            int boundBottom = boundTop + face.height;
            if(face.objId == selObjId)
                canvas.drawRect(boundLeft, boundTop, boundRight, boundBottom, paintSelected);
            else
                canvas.drawRect(boundLeft, boundTop, boundRight, boundBottom, paintNormal);
        }

        // Draw finished, post Canvas to the Surface.
        getHolder().unlockCanvasAndPost(canvas);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d(TAG, "surfaceCreated");
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }
}
