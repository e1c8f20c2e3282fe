/*
 * Renders each camera frame as a bitmap, either through native tracking code or as a pause screen.
 * In game mode 1 the frame goes to the native FindFeatures, which fills the pixel array. The
 * current channel thresholds and mode are then pushed, and the native record is read into
 * max_score. In mode 0 the record is pushed to native code and the frame is painted with random
 * colour bands.
 */
package org.drarifen.color.track;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.Random;

class ActivityView extends ActivityViewBase {

    static {
        // The static block runs when the class loads, so the library is in place before any native
        // method below is called.
        System.loadLibrary("drarifen_color_track");
    }

    /**
     * Per-channel bounds set by ActivityNative and sent to ChangeColor on every tracked frame.
     */
    int min_red;
    int max_red;
    int min_green;
    int max_green;
    int min_blue;
    int max_blue;

    public ActivityView(Context context) {
        super(context);
        setKeepScreenOn(true);
    }

    @Override
    protected Bitmap processFrame(byte[] data) {
        int        frameSize = getFrameWidth()*getFrameHeight();
        int []     rgba      = new int[frameSize];

        if (game_mode == 1) {
            FindFeatures(getFrameWidth(), getFrameHeight(), data, rgba);
            ChangeColor(min_red, max_red, min_green, max_green, min_blue, max_blue);
            ChangeMode(game_mode);
            max_score = GetRecord();
        }
        else if (game_mode == 0)
        {
            SetRecord(max_score);
            Random rand = new Random();

            int k = 0;
            int color_red = 0, color_green = 0, color_blue = 0;
            for(int i = 0; i < getFrameHeight(); i++)
                {
                    // A new colour every 10 rows gives bands 10 pixels high.
                    if (i%10 == 0)
                    {
                        color_red = rand.nextInt() % 256;
                        color_green = rand.nextInt() % 256;
                        color_blue = rand.nextInt() % 256;
                    }
                    for(int j = 0; j < getFrameWidth(); j++)
                    {
                        // nextInt() % 256 can be negative, so each channel is masked: -5 & 0xFF is
                        // 251. The -1 << 24 term sets alpha to 0xFF.
                        rgba[k] = (-1 << 24) | ((color_red & 0xFF) << 16) | ((color_green & 0xFF) << 8) | (color_blue & 0xFF);
                        k++;
                    }
                }
        }

        // Any other game_mode leaves rgba all zero, which gives a fully transparent frame.
        Bitmap bmp = Bitmap.createBitmap(getFrameWidth(), getFrameHeight(), Bitmap.Config.ARGB_8888);
        bmp.setPixels(rgba, 0/* offset */, getFrameWidth() /* stride */, 0, 0, getFrameWidth(), getFrameHeight());
        return bmp;
    }

    public native void FindFeatures(int width, int height, byte yuv[], int[] rgba);
    public native void ChangeColor(int _min_red , int _max_red , int _min_green, int _max_green, int _min_blue, int _max_blue);
    public native int GetRecord();
    public native void SetRecord(int _score);

    public native void ChangeMode(int _game_mode);
}
