/*
 * Opens the camera when the view's surface appears, picks the supported preview size nearest the
 * surface, and passes each preview frame to a subclass's processFrame, drawing the returned bitmap
 * centred with a line of record and range text. Calls run in order: surfaceCreated opens the
 * camera, surfaceChanged sizes and starts it, onPreviewFrame runs once per frame, and
 * surfaceDestroyed stops and releases it. The mode, score and range fields are shared with the
 * subclass, and only the record and range are read here.
 */
package org.drarifen.color.track;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

abstract class ActivityViewBase extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback {

    Camera              mCamera;
    private int         mFrameWidth;
    private int         mFrameHeight;
    private final Paint mPaint = new Paint();

    int                 game_mode;
    int                 max_score;
    int                 min_val;
    int                 max_val;
    int                 selected_mode;

    public ActivityViewBase(Context context) {
        super(context);
        getHolder().addCallback(this);
        mPaint.setColor(Color.WHITE);
        mPaint.setTextSize(24);
    }

    public int getFrameWidth() {
        return mFrameWidth;
    }

    public int getFrameHeight() {
        return mFrameHeight;
    }

    public void surfaceCreated(SurfaceHolder holder) {
        mCamera = Camera.open();
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Camera.Parameters params = mCamera.getParameters();
        // The supported preview size closest to the surface's size.
        int minDiff = Integer.MAX_VALUE;
        for (Camera.Size size : params.getSupportedPreviewSizes()) {
            // The distance is the sum of the width and height gaps: for a 300x250 surface, 320x240
            // scores 20+10=30 and 640x480 scores 340+230=570, so 320x240 wins; the strict < keeps
            // the first of equal sizes.
            int diff = Math.abs(size.width - width) + Math.abs(size.height - height);
            if (diff < minDiff) {
                mFrameWidth = size.width;
                mFrameHeight = size.height;
                minDiff = diff;
            }
        }
        params.setPreviewSize(mFrameWidth, mFrameHeight);
        mCamera.setParameters(params);
        try {
            // The view draws the processed frames itself, so the raw preview goes offscreen.
            mCamera.setPreviewTexture(new SurfaceTexture(10));
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Frames only start arriving after startPreview, so the callback and preview size are both
        // in place before the first frame is processed.
        mCamera.setPreviewCallback(this);
        mCamera.startPreview();
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        mCamera.stopPreview();
        // The callback is cleared before release so no further frame is delivered to this view for
        // a camera that is being released.
        mCamera.setPreviewCallback(null);
        mCamera.release();
        mCamera = null;
    }

    protected abstract Bitmap processFrame(byte[] data);

    public void onPreviewFrame(byte[] data, Camera camera) {
        Bitmap bmp = processFrame(data);
        Canvas canvas = getHolder().lockCanvas();
        // lockCanvas gives null when the surface cannot be drawn; the frame is then dropped, but
        // the bitmap is still recycled below.
        if (canvas != null) {
            // A negative offset crops evenly: a 300-wide canvas with a 320-wide frame gives -10,
            // so ten columns are hidden on each side.
            canvas.drawBitmap(bmp, (canvas.getWidth() - mFrameWidth) / 2, (canvas.getHeight() - mFrameHeight) / 2, null);
            canvas.drawText("Record: " + max_score + "  Range: " + min_val + "-" + max_val, 10, 30, mPaint);
            getHolder().unlockCanvasAndPost(canvas);
        }
        // The bitmap is recycled after every frame, so processFrame must return a bitmap that the
        // caller owns and that is not drawn again.
        bmp.recycle();
    }
}
