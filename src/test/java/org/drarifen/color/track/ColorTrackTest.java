/*
 * Robolectric tests that drive ActivityNative through its start-up and options menu, and its
 * ActivityView through a fake surface holder and the camera shadow. Helpers start the activity,
 * pick menu items by title, raise the surface and build NV21 frames. The tests check the menu's
 * effect on the view's fields, the saved record across starts, process exit, paused and tracked
 * frame output, and the native conversion and matching rules called directly. The native side
 * keeps its range, mode and record between calls, so later calls in a test depend on the state
 * left by earlier ones.
 */
package org.drarifen.color.track;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.view.Menu;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import android.view.Window;

import java.security.Permission;
import java.util.stream.IntStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder;
import org.robolectric.shadows.ShadowToast;

/** The jobs of ColorTrack, through ActivityNative as Robolectric starts it. */
@RunWith(RobolectricTestRunner.class)
public class ColorTrackTest {

    static ActivityNative start() {
        // setup() runs the activity through creation and resume to a visible state, so everything
        // onCreate sets up is in place before a test reads it.
        return Robolectric.buildActivity(ActivityNative.class).setup().get();
    }

    /** Builds the options menu as the menu key does (there is no title bar), and picks the item. */
    static void select(ActivityNative activity, String title) {
        // Every item whose title matches is selected, and a title with no match does nothing at
        // all, so a misspelt title fails silently.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getTitle().toString().equals(title))
                activity.onOptionsItemSelected(menu.getItem(i));
    }

    static int[] range(ActivityView v) {
        // This order, red, green and then blue min and max, is the one the range assertions are
        // written in.
        return new int[] {v.min_red, v.max_red, v.min_green, v.max_green, v.min_blue, v.max_blue};
    }

    @Test
    public void startsPausedOnItsViewTrackingRed() {
        ActivityNative activity = start();
        ActivityView view = activity.Av;
        assertSame(view, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        // A first start is paused (mode 0), with a range of 160-200 and a record of 0.
        assertArrayEquals(new int[] {0, 160, 200, 0}, new int[] {view.game_mode, view.min_val, view.max_val, view.max_score});
        assertEquals("Settings not read", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void goAndPauseSetTheGameMode() {
        ActivityNative activity = start();
        select(activity, "Go");
        assertEquals(1, activity.Av.game_mode);
        select(activity, "Pause");
        assertEquals(0, activity.Av.game_mode);
    }

    @Test
    public void plusStopsAt250AndMinusBelow160ResetsTo170() {
        ActivityNative activity = start();
        // Assuming a step of 10, as the single press in the next test shows, five presses take 200
        // to 250 and the sixth stays at the cap.
        for (int i = 0; i < 6; i++)
            select(activity, "+");
        assertEquals(250, activity.Av.max_val);
        // Nine presses take 250 down to 160, and the tenth would give 150, which is below 160, so
        // the value becomes 170.
        for (int i = 0; i < 10; i++)
            select(activity, "-");
        assertEquals(170, activity.Av.max_val);
        // max_red follows max_val, so the red range tracks the same value.
        assertEquals(170, activity.Av.max_red);
    }

    @Test
    public void redAndYellowSetTheirRanges() {
        ActivityNative activity = start();
        select(activity, "+");
        select(activity, "Yellow");
        // After one "+" the range is 160-210, and Yellow moves it into the last pair while zeroing
        // red and green.
        assertArrayEquals(new int[] {0, 0, 0, 0, 160, 210}, range(activity.Av));
        select(activity, "Red");
        assertArrayEquals(new int[] {160, 210, 0, 0, 0, 0}, range(activity.Av));
    }

    @Test
    public void saveRecordIsReadByTheNextStart() {
        ActivityNative activity = start();
        // The record is set directly on the field; the second start() builds a fresh activity that
        // must read it back from the saved settings.
        activity.Av.max_score = 777;
        select(activity, "Save Record");
        assertEquals("Settings saved", ShadowToast.getTextOfLatestToast());
        assertEquals(777, start().Av.max_score);
        assertEquals("Settings read", ShadowToast.getTextOfLatestToast());
    }

    @Test
    @SuppressWarnings("removal")
    public void exitFinishesAndEndsTheProcess() {
        ActivityNative activity = start();
        // The manager turns System.exit into an exception so the test JVM survives, and the empty
        // checkPermission lets it be installed and removed; the finally block clears it so other
        // tests are unaffected.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            select(activity, "Exit");
            fail();
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            System.setSecurityManager(null);
        }
        // finish was called before the exit was attempted.
        assertTrue(activity.isFinishing());
    }

    /**
     * An opaque pure green in ARGB, which the assertions expect for pixels that match the range.
     */
    static final int GREEN = 0xFF00FF00;

    /** Starts the app and brings its view's surface up at 300x250. */
    static ActivityView startWithSurface() {
        ActivityView view = start().Av;
        FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        // Every registered callback, the view among them, gets surfaceCreated, and
        // emitSurfaceChanged then runs surfaceChanged with 300x250, which selects 320x240.
        for (SurfaceHolder.Callback callback : holder.getCallbacks())
            callback.surfaceCreated(holder);
        holder.emitSurfaceChanged(PixelFormat.RGBA_8888, 300, 250);
        return view;
    }

    /** A black NV21 frame of the view's size whose first redBlocks 2x2 blocks are red (R 178, G 0, B 0). */
    static byte[] frame(ActivityView view, int redBlocks) {
        // NV21 holds one Y byte per pixel (all left 0 here) followed by interleaved V,U pairs, one
        // pair per 2x2 block.
        int size = view.getFrameWidth() * view.getFrameHeight();
        byte[] yuv = new byte[size * 3 / 2];
        for (int i = size; i < yuv.length; i += 2) {
            // With redBlocks 3 the bytes from size to size+5 are red, which covers the first three
            // blocks of the top two rows, or 12 pixels; (byte) 255 stores the bit pattern of
            // unsigned 255.
            yuv[i] = (byte) (i < size + 2 * redBlocks ? 255 : 128);   // V
            yuv[i + 1] = (byte) (i < size + 2 * redBlocks ? 0 : 128); // U
        }
        return yuv;
    }

    @Test
    public void surfaceDrivesTheCameraAndItsFrames() {
        ActivityView view = startWithSurface();
        ShadowCamera camera = shadowOf(view.mCamera);
        // The camera shadow offers 320x240 and 640x480.
        assertEquals(320, view.mCamera.getParameters().getPreviewSize().width);
        assertEquals(240, view.getFrameHeight());
        assertTrue(camera.isPreviewing());

        view.max_score = 1234;
        // After one paused frame the native record equals the field's 1234, so a paused frame
        // carries the field over to the native side.
        camera.invokePreviewCallback(frame(view, 0));
        assertEquals(1234, view.GetRecord());

        FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks())
            callback.surfaceDestroyed(holder);
        // surfaceDestroyed released the camera that surfaceCreated opened.
        assertTrue(camera.isReleased());
    }

    @Test
    public void pausedFramesAreOpaqueStripesOfTenRows() {
        ActivityView view = startWithSurface();
        // processFrame is called directly, without the canvas drawing, so the bitmap can be read
        // back.
        Bitmap bmp = view.processFrame(frame(view, 0));
        for (int y = 0; y < 240; y++) {
            for (int x = 0; x < 320; x++)
                assertEquals(bmp.getPixel(0, y - y % 10), bmp.getPixel(x, y));
            // The top byte is alpha, so every pixel is fully opaque.
            assertEquals(0xFF, bmp.getPixel(0, y) >>> 24);
        }
        // Twenty-four stripes of ten rows cover all 240 rows.
        int[] stripes = IntStream.range(0, 24).map(s -> bmp.getPixel(0, s * 10)).toArray();
        assertTrue(IntStream.of(stripes).distinct().count() > 1);
        // Each channel keeps to its own byte, so red is seldom 0xFF.
        assertTrue(IntStream.of(stripes).filter(p -> (p >> 16 & 0xFF) == 0xFF).count() < 12);
    }

    @Test
    public void trackingScoresTheMatchingPixelsAndKeepsTheRecord() {
        ActivityView view = startWithSurface();
        ShadowCamera camera = shadowOf(view.mCamera);
        camera.invokePreviewCallback(frame(view, 0)); // paused: the native record becomes 0
        select((ActivityNative) view.getContext(), "Go");
        // The range and mode reach the native library after the first tracked frame.
        camera.invokePreviewCallback(frame(view, 3));
        camera.invokePreviewCallback(frame(view, 3));
        assertEquals(12, view.max_score);

        Bitmap bmp = view.processFrame(frame(view, 3));
        // Pixel (5,1) lies in the third block (columns 4-5, rows 0-1), so it matched and was
        // painted green.
        assertEquals(GREEN, bmp.getPixel(5, 1));
    }

    @Test
    public void nativeRulesConvertMatchAndKeepTheRecord() {
        ActivityView view = start().Av;
        // Eight ints hold a 4x2 frame, and the 2x2 call uses only the first four.
        int[] rgba = new int[8];

        // Y 60, U 100, V 106 converts to R 29, G 85, B 10.
        view.ChangeColor(0, 0, 0, 0, 0, 0);
        view.FindFeatures(2, 2, new byte[] {60, 60, 60, 60, 106, 100}, rgba);
        // 0xFF1D550A is alpha 0xFF, R 0x1D (29), G 0x55 (85) and B 0x0A (10).
        assertEquals(0xFF1D550A, rgba[0]);

        // By column R is 160, 159, 200 and 201, G and B clamp to 0: the bounds match, one past does not.
        byte[] yuv = {2, 1, 22, 23, 2, 1, 22, 23, (byte) 241, 0, (byte) 255, 0};
        view.ChangeColor(160, 200, 0, 0, 0, 0);
        view.ChangeMode(1);
        view.SetRecord(0);
        view.FindFeatures(4, 2, yuv, rgba);
        // Columns 0 and 2 (R 160 and 200) turn green, while columns 1 and 3 keep their converted
        // colours, 0x9F (159) and 0xC9 (201).
        assertArrayEquals(new int[] {GREEN, 0xFF9F0000, GREEN, 0xFFC90000, GREEN, 0xFF9F0000, GREEN, 0xFFC90000}, rgba);
        // Two matches per row over two rows score 4, which is higher than 0 and so becomes the
        // record.
        assertEquals(4, view.GetRecord());

        // A lower score leaves the record alone, and outside mode 1 no score counts.
        view.SetRecord(5);
        view.FindFeatures(4, 2, yuv, rgba);
        assertEquals(5, view.GetRecord());
        // In mode 0 the same four matching pixels leave a record of 0 unchanged.
        view.ChangeMode(0);
        view.SetRecord(0);
        view.FindFeatures(4, 2, yuv, rgba);
        assertEquals(0, view.GetRecord());
    }
}
