/*
 * Launches MainActivity under Robolectric with native graphics, so drawing produces real pixels.
 * The decor view is laid out at 480x800, and the text of every shown TextView is gathered
 * depth-first. The screen is printed and saved as a PNG, then the text is compared with the app
 * name plus each title in MainActivity.TITLES.
 */
package com.obletra.elavemmusica;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * Starts the app as Android would: launches the launcher activity, prints what the screen shows
 * and writes a picture of it to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest {

    @Test
    public void launcherShowsTheAudioScreens() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        // Measures and lays out the decor view at a fixed 480x800 size, so the views have bounds
        // before they are drawn.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        List<String> shown = new ArrayList<>();
        collectText(root, shown);
        System.out.println("Screen shows: " + shown);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory and fails if target does not exist there.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        List<String> expected = new ArrayList<>();
        expected.add(activity.getString(R.string.app_name));
        for (int title : MainActivity.TITLES) expected.add(activity.getString(title));
        // Sorting both lists removes any dependence on view order, while duplicates and counts
        // still have to match.
        expected.sort(null);
        shown.sort(null);
        assertEquals(expected, shown);
    }

    /**
     * isShown excludes views that are hidden themselves or by any ancestor, so only visible text
     * is collected.
     */
    private static void collectText(View view, List<String> out) {
        if (view instanceof TextView && view.isShown()) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectText(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
