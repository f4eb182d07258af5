/*
 * Java wrapper around the native "isscore_fdr" library, which is loaded when the class is first
 * initialized. The constructor turns the detector type and camera direction into numeric codes,
 * initializes the library from a file path and creates a video-mode context whose handle is kept
 * in context_id. setParam, exec and free all pass that handle to the native side, so the expected
 * order is construct, optionally set parameters, exec once per frame, then free. The two static
 * converters need no detector instance.
 */
package gorilla.iod;

public class IntelligentObjectDetector {

    public enum Object_Detector_Type
    {
        GORILLA_IOD_FACE_DETECTOR,
        GORILLA_IOD_HEAD_SHOULDER_DETECTOR,
        GORILLA_IOD_FACE_HEAD_DETECTOR,
        GORILLA_IOD_HUMAN_OBJECT_DETECTOR
    };

    public enum IOD_Trigger_State
    {
        IOD_TRIGGER_NONE,
        IOD_TRIGGER_OCCUR,
        IOD_TRIGGER_CLEAR
    };

    public enum Detected_Object_Type{
        GORILLA_IOD_OBJECT_TYPE_NONE,
        GORILLA_IOD_OBJECT_TYPE_FACE,
        GORILLA_IOD_OBJECT_TYPE_HEAD,
        GORILLA_IOD_OBJECT_TYPE_HUMAN,
    };

    public enum IOD_CAMERA_DIRECTION{
        IOD_CAMERA_DEGREE_0,
        IOD_CAMERA_DEGREE_90,
        IOD_CAMERA_DEGREE_180,
        IOD_CAMERA_DEGREE_270,
        IOD_CAMERA_DEGREE_0_MIRROR,
        IOD_CAMERA_DEGREE_90_MIRROR,
        IOD_CAMERA_DEGREE_180_MIRROR,
        IOD_CAMERA_DEGREE_270_MIRROR
    };

    /**
     * Crop region that convertYUVtoRGB passes to the native converter as separate x, y, width and
     * height values.
     */
    public static class Type_RectInfo{
        public int x;
        public int y;
        public int width;
        public int height;

        public Type_RectInfo(){
            this.x = 0;
            this.y = 0;
            this.width = 0;
            this.height = 0;
        }

        public Type_RectInfo(int x, int y, int width, int height){
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }
    };

    /**
     * Per-object result record filled by exec; FaceView draws x, y, width and height as a
     * rectangle and highlights the entry whose objId matches the selected id.
     */
    public static class Type_IODInfo{
        public int x;
        public int y;
        public int width;
        public int height;
        public int objId;
        public int triggerState;
        public float qualityScore;
        public float poseScore;
        public int objectType;
    };

    public class Type_IODParam{
        int minObjWidth;
        int maxObjWidth;
        int detectionLevel;
        int scanningLevel;
    };

    public class Type_ImageInfo{
        int width;
        int height;
        int step;
        int nchannel;
    };

    static{
        // If the library cannot be found, loadLibrary throws UnsatisfiedLinkError and the class
        // cannot be used.
        System.loadLibrary("isscore_fdr");
    }

    private native int init_library (String binFilePath);
    private native int img_init (int type, int maxObjectNum);
    private native int img_free (int contextId);
    private native int img_set_param (int contextId, int minObjWidth, int maxObjWidth, int detectionLevel, int scanningLevel);
    private native int img_exec (int contextId, int width, int height, int step, int nchannel, byte[] srcImage, Type_IODInfo[] detectedObjRectAry);
    private native int vdo_init (int type, int maxObjectNum, int width, int height, int extra1, int extra2);
    private native int vdo_free (int contextId);
    private native int vdo_set_param (int contextId, int minObjWidth, int maxObjWidth, int detectionLevel, int scanningLevel);
    private native int vdo_exec (int contextId, byte[] srcImage, Type_IODInfo[] detectedObjRectAry);
    private native int vdo_reset (int contextId);
    private native int set_camera_direction (int direction);
    private static native int cvtYUVtoRGB(byte[] yuvImg, int width, int height, int direction, int rectX, int rectY, int rectWidth, int rectHeight, byte[] rgbImg, int rgbImgStep, int rgbImgNchannel);
    private static native int cvtRGBAtoBGRA(byte[] img, int imgWidth, int imgHeight, int imgStep);

    /**
     * Handle returned by vdo_init and passed as the first argument to every later per-context
     * native call.
     */
    private int context_id;

    public IntelligentObjectDetector(String binFilePath, Object_Detector_Type funcType, int width, int height, IOD_CAMERA_DIRECTION direction, int maxObjectNum)
    {
        // Maps the detector type to codes 1 to 4 in declaration order, for example HEAD_SHOULDER
        // becomes 2. A null funcType throws NullPointerException at the switch.
        int funcTypeInt = 1;
        switch(funcType)
        {
            case GORILLA_IOD_FACE_DETECTOR:
                funcTypeInt = 1;
                break;
            case GORILLA_IOD_HEAD_SHOULDER_DETECTOR:
                funcTypeInt = 2;
                break;
            case GORILLA_IOD_FACE_HEAD_DETECTOR:
                funcTypeInt = 3;
                break;
            case GORILLA_IOD_HUMAN_OBJECT_DETECTOR:
                funcTypeInt = 4;
                break;
            default:
                funcTypeInt = 1;
                break;
        }

        // The results of init_library and setCameraDirection are not checked. Both calls run
        // before the context is created with the frame size, and the two extra arguments are fixed
        // at 0.
        init_library(binFilePath);
        setCameraDirection(direction);
        context_id = vdo_init(funcTypeInt, maxObjectNum, width, height, 0, 0);
    }

    /**
     * Applies the size limits and levels to the constructor's context and returns the native
     * status unchanged.
     */
    public int setParam(int minObjWidth, int maxObjWidth, int detectionLevel, int scanningLevel)
    {
        return vdo_set_param(context_id, minObjWidth, maxObjWidth, detectionLevel, scanningLevel);
    }

    private int setCameraDirection(IOD_CAMERA_DIRECTION direction)
    {
        // Maps the eight directions to codes 1 to 8 in declaration order. Unmirrored rotations get
        // 1 to 4 and mirrored ones 5 to 8, so DEGREE_180_MIRROR becomes 7.
        int direction_i = 1;
        switch(direction)
        {
            case IOD_CAMERA_DEGREE_0:
                direction_i = 1;
                break;
            case IOD_CAMERA_DEGREE_90:
                direction_i = 2;
                break;
            case IOD_CAMERA_DEGREE_180:
                direction_i = 3;
                break;
            case IOD_CAMERA_DEGREE_270:
                direction_i = 4;
                break;
            case IOD_CAMERA_DEGREE_0_MIRROR:
                direction_i = 5;
                break;
            case IOD_CAMERA_DEGREE_90_MIRROR:
                direction_i = 6;
                break;
            case IOD_CAMERA_DEGREE_180_MIRROR:
                direction_i = 7;
                break;
            case IOD_CAMERA_DEGREE_270_MIRROR:
                direction_i = 8;
                break;
            default:
                direction_i = 1;
                break;
        }

        return set_camera_direction(direction_i);
    }

    /**
     * Static, so it uses no context. It repeats the direction-code mapping of setCameraDirection,
     * and a null rect throws NullPointerException when its fields are read.
     */
    public static int convertYUVtoRGB(byte[] yuvImg, int width, int height, IOD_CAMERA_DIRECTION direction, Type_RectInfo rect, byte[] rgbImg, int rgbImgStep, int rgbImgNchannel)
    {
        int direction_i = 1;
        switch(direction)
        {
            case IOD_CAMERA_DEGREE_0:
                direction_i = 1;
                break;
            case IOD_CAMERA_DEGREE_90:
                direction_i = 2;
                break;
            case IOD_CAMERA_DEGREE_180:
                direction_i = 3;
                break;
            case IOD_CAMERA_DEGREE_270:
                direction_i = 4;
                break;
            case IOD_CAMERA_DEGREE_0_MIRROR:
                direction_i = 5;
                break;
            case IOD_CAMERA_DEGREE_90_MIRROR:
                direction_i = 6;
                break;
            case IOD_CAMERA_DEGREE_180_MIRROR:
                direction_i = 7;
                break;
            case IOD_CAMERA_DEGREE_270_MIRROR:
                direction_i = 8;
                break;
            default:
                direction_i = 1;
                break;
        }

        return cvtYUVtoRGB(yuvImg, width, height, direction_i, rect.x, rect.y, rect.width, rect.height, rgbImg, rgbImgStep, rgbImgNchannel);
    }

    /**
     * IODObject calls this on a bitmap's pixel array with its width, height and row bytes before
     * writing the array out.
     */
    public static int convertRGBAtoBGRA(byte[] img, int imgWidth, int imgHeight, int imgStep)
    {
        return cvtRGBAtoBGRA(img, imgWidth, imgHeight, imgStep);
    }

    /**
     * No width or height is passed, because the frame size was fixed when the context was created
     * in the constructor.
     */
    public int exec(byte[] srcImage, Type_IODInfo[] detectedObjRectAry)
    {
        return vdo_exec(context_id, srcImage, detectedObjRectAry);
    }

    /**
     * context_id is not reset, so it still holds the released handle after this call.
     */
    public int free()
    {
        return vdo_free(context_id);
    }

}
