package com.zenvator.fdrcontrol;

import android.graphics.Bitmap;
import android.graphics.Rect;

import gorilla.iod.IntelligentObjectDetector;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.LinkedList;

/**
 * Keeps up to maxNumImages snapshots of one tracked object, at most one per sampling period.
 */
public class IODObject {

    public static class IODImage {
        public float qualityScore = 0.f;
        public float poseScore = 0.f;
        public Rect roi = null;
        public Bitmap bitmap = null;
    };

    private static final int samplingPeriod = 500; // in milliseconds
    private static final int maxNumImages = 10;

    private int id = 0;
    private LinkedList<IODImage> imageList = null;
    private long lastPeriodStartTime = 0;

    public IODObject(int objId){
        id = objId;
        imageList = new LinkedList<IODImage>();
    }

    /**
     * A new slot opens once samplingPeriod ms have passed since the last one opened. The first
     * call always opens one, because lastPeriodStartTime starts at 0. Within a period, the last
     * slot is replaced only by a strictly higher qualityScore, so on a tie the older image stays.
     */
    public void addIODImage(IODImage iodImage){
        // Grab current time for timer implementation.
        long curTime = System.currentTimeMillis();

        // Determine whether new or used quality period by checking
        // whether elapsed time since last sampling period time exceeds threshold.
        if(curTime - lastPeriodStartTime >= IODObject.samplingPeriod) {
            // At capacity the oldest image is dropped and its bitmap recycled, so the list never
            // holds more than 10 entries.
            if(imageList.size() >= maxNumImages) {
                Bitmap b = imageList.getFirst().bitmap;
                if (b != null)
                    b.recycle();
                imageList.removeFirst();
            }
            imageList.add(iodImage);
            lastPeriodStartTime = curTime;
        }
        // Using used quality period.
        else{
            // Get quality score of last IOD image.
            float qualityScore = imageList.getLast().qualityScore;

            // Compare quality score of last IOD image with that of the given..
            if(qualityScore < iodImage.qualityScore) {
                // Remove the last IOD image from queue.
                imageList.removeLast();

                // Finally, put the given IOD image into queue.
                imageList.add(iodImage);
            }
        }
    }

    /**
     * Byte count that retriveObjectImages writes, used to size its buffer. For example, one
     * 100x100 bitmap at 4 bytes per pixel gives 22 + 40000 = 40022.
     */
    public int getObjectImagesLength(){
        int bytes = 0;

        for(int i=0;i<imageList.size();i++){
            IODImage iodImage = imageList.get(i);

            // 2(image index)+4(byte count)+2(width)+2(height)+2(row bytes)+2(bytes per pixel)+2(x)+2(y)+2(width)+2(height)=22
            bytes += 22;
            bytes += iodImage.bitmap.getByteCount();
        }

        return bytes;
    }

    /**
     * Writes each image from position 0 as a 22-byte little-endian header followed by its pixels,
     * and returns the image count. Indices start at 1. Sizes and ROI values are cast to short, so
     * values above 32767 do not survive.
     */
    public int retriveObjectImages(ByteBuffer byteBuffer){
        byteBuffer.rewind();
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        for(int i=0;i<imageList.size();i++){
            // Get image instance from the image liste.
            IODImage iodImage = imageList.get(i);
            Bitmap bitmap = iodImage.bitmap;

            // Put image info.

            // 2(image index)+4(byte count)+2(width)+2(height)+2(row bytes)+2(bytes per pixel)+2(x)+2(y)+2(width)+2(height)=22
            // Image index.
            byteBuffer.putShort((short) (i+1));

            // Bitmap byte count.
            byteBuffer.putInt(bitmap.getByteCount());

            // Image bitmap info.
            byteBuffer.putShort((short)bitmap.getWidth());
            byteBuffer.putShort((short)bitmap.getHeight());
            byteBuffer.putShort((short)bitmap.getRowBytes());
            // Bytes per pixel is written as 4 whatever the bitmap config, so bitmaps are expected
            // to use 4 bytes per pixel.
            byteBuffer.putShort((short)4);

            // ROI info.
            byteBuffer.putShort((short) iodImage.roi.left);
            byteBuffer.putShort((short) iodImage.roi.top);
            byteBuffer.putShort((short) iodImage.roi.width());
            byteBuffer.putShort((short) iodImage.roi.height());

            // Image bitmap.
            ByteBuffer tmpBuffer = ByteBuffer.allocate(bitmap.getByteCount());
            bitmap.copyPixelsToBuffer(tmpBuffer);
            // copyPixelsToBuffer advances the position, and without this rewind put would copy
            // nothing. ByteBuffer.allocate gives a heap buffer, so array() exposes the same bytes
            // that put copies.
            tmpBuffer.rewind();

            // Convert color from RGBA to BGRA.
            IntelligentObjectDetector.convertRGBAtoBGRA(tmpBuffer.array(), bitmap.getWidth(), bitmap.getHeight(), bitmap.getRowBytes());

            // Put image into buffer.
            byteBuffer.put(tmpBuffer);
        }

        return imageList.size();
    }

    /**
     * Recycles every bitmap, so the images must not be drawn or serialized afterwards.
     */
    public void clear(){
        // Iterate IOD image list and recycle bitmap one by one.
        for(int i=0;i<imageList.size();i++){
            IODImage iodImage = imageList.get(i);
            iodImage.bitmap.recycle();
        }

        // Clear image list.
        imageList.clear();
    }

    public int getId(){
        return id;
    }
}
