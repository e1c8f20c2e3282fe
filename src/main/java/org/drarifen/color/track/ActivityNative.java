/*
 * Hosts the colour-tracking camera view and drives it from an options menu. onCreate builds the
 * ActivityView, seeds its colour thresholds with red tracking and the paused mode, and restores a
 * saved record score from a private file. Menu choices then start or pause the game, raise or
 * lower the upper threshold, switch the tracked channel, or save the view's current max_score back
 * to that file. ReadSettings and WriteSettings share the file's format, whose first line holds the
 * score.
 */
package org.drarifen.color.track;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class ActivityNative extends Activity {

    private static final String TAG = "ColorTrack";
    /**
     * The menu items are kept so onOptionsItemSelected can match the selected item by identity.
     */
    private MenuItem             mItemExit;
    private MenuItem             mItemPause;
    private MenuItem             mItemGo;
    private MenuItem             mItemMaxDw;
    private MenuItem             mItemMaxUp;
    private MenuItem             mItemRed;
    private MenuItem             mItemYellow;
    private MenuItem             mItemSaveRecord;
    ActivityView                 Av;
    /**
     * MinVal is only read in this class. MaxVal moves in steps of 10 through the + and - items and
     * is copied into the view's max_val.
     */
    int                          MinVal = 160;
    int                          MaxVal = 200;

    public ActivityNative() {
        Log.i(TAG, "Instantiated new " + this.getClass());
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Av = new ActivityView(this);
        setContentView(Av);
        // Starting thresholds are MinVal/MaxVal with red tracking selected.
        Av.min_red = MinVal;
        Av.max_red = MaxVal;
        Av.min_green = 0;
        Av.max_green = 0;
        Av.min_blue = 0;
        Av.max_blue = 0;
        Av.min_val = MinVal;
        Av.max_val = MaxVal;
        Av.selected_mode = 1;
        Av.game_mode = 0;
        // ReadSettings returns null when the file can't be opened, which leaves max_score
        // unchanged. Otherwise the first line is the saved record, for example "42" from a file
        // holding "42\n" followed by the buffer's trailing NUL characters.
        String settings = ReadSettings(this);
        if (settings != null) {
            String[] lines = settings.split("\n");
            if (lines[0].length() != 0)
            {
                Av.max_score = Integer.parseInt(lines[0]);
                Log.i(TAG, lines[0]);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.i(TAG, "onCreateOptionsMenu");
        mItemExit       = menu.add("Exit");
        mItemGo         = menu.add("Go");
        mItemPause      = menu.add("Pause");
        mItemMaxUp      = menu.add("+");
        mItemMaxDw      = menu.add("-");
        mItemRed        = menu.add("Red");
        mItemYellow     = menu.add("Yellow");
        mItemSaveRecord = menu.add("Save Record");

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.i(TAG, "menu item selected " + item);
        if (item == mItemExit) {
            finish();
            // System.exit ends the whole process after finish, not just this activity.
            System.exit(0);
        }
        if (item == mItemGo) {
            Av.game_mode = 1;
        }
        if (item == mItemPause) {
            Av.game_mode = 0;
        }
        if (item == mItemMaxUp) {
            // The value is capped at 250: from 200 one press gives 210, and at 250 it stays 250.
            MaxVal += 10;
            if (MaxVal > 250)
                MaxVal = 250;
            Av.max_val = MaxVal;
        }
        if (item == mItemMaxDw) {
            MaxVal -= 10;
            // If stepping down falls below MinVal, the value jumps to MinVal + 10. With MinVal
            // 160, a MaxVal of 160 becomes 150 and then 170.
            if (MaxVal < MinVal)
                MaxVal = MinVal + 10;
            Av.max_val = MaxVal;
        }
        // Both channel blocks also run on the current selected_mode. While red is selected, any
        // item, including + and -, re-sends the updated range. The yellow block writes the range
        // into the blue fields and sets selected_mode to 0, so later items don't re-send it.
        if (item == mItemRed || Av.selected_mode == 1) {
            Av.min_red = MinVal;
            Av.max_red = MaxVal;
            Av.min_green = 0;
            Av.max_green = 0;
            Av.min_blue = 0;
            Av.max_blue = 0;
            Av.selected_mode = 1;
        }
        if (item == mItemYellow || Av.selected_mode == 2) {
            Av.min_red = 0;
            Av.max_red = 0;
            Av.min_green = 0;
            Av.max_green = 0;
            Av.min_blue = MinVal;
            Av.max_blue = MaxVal;
            Av.selected_mode = 0;
        }
        if (item == mItemSaveRecord) {
            WriteSettings(this, Av.max_score + "\n");
        }

        return true;
    }

    public void WriteSettings(Context context, String data) {
        FileOutputStream fOut = null;
        OutputStreamWriter osw = null;
        try {
            // MODE_PRIVATE replaces any earlier contents of the app-private file.
            fOut = openFileOutput("settings.dat", MODE_PRIVATE);
            osw = new OutputStreamWriter(fOut);
            osw.write(data, 0, data.length());
            osw.flush();
            Toast.makeText(context, "Settings saved",
                    Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, "Settings not saved",
                    Toast.LENGTH_SHORT).show();
        } finally {
            // The writer is closed before the stream it wraps.
            try {
                osw.close();
                fOut.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public String ReadSettings(Context context) {
        FileInputStream fIn = null;
        InputStreamReader isr = null;
        String ret = null;
        // A single read takes at most 255 characters. The String is built from the whole buffer,
        // so unfilled slots remain as NUL characters after the file text.
        char[] inputBuffer = new char[255];
        inputBuffer[0]=0;
        try {
            fIn = openFileInput("settings.dat");
            isr = new InputStreamReader(fIn);
            isr.read(inputBuffer);
            ret = new String(inputBuffer);
            Toast.makeText(context, "Settings read",
                    Toast.LENGTH_SHORT).show();
            isr.close();
            fIn.close();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, "Settings not read",
                    Toast.LENGTH_SHORT).show();
        }
        return ret;
    }
}
