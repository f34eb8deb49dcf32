/*
 * Runs the app under Robolectric with native graphics. It builds MainActivity from the launch
 * intent, drains the main looper and forces the decor view to a 1080 by 1920 layout. It then
 * prints the visible texts through a recursive walk of the view tree and draws the same tree into
 * a bitmap saved as PNG.
 */
package sounds.robin.com.soundsfw3;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.view.menu.ActionMenuItemView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): launches the app as a device does, from its launcher intent, prints the
 * texts on the screen and writes the screen to target/screen.png. Left out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Asks the package manager for the launcher activity's intent, so the activity gets the
        // action and category a home screen sends rather than a bare intent.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // setup takes the activity through create, start and resume; idling then runs what those
        // steps posted to the main looper before the screen is read.
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        // An exact measure and layout at the bitmap's size gives every view its bounds before
        // printing and drawing.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        System.out.println("Application: " + context.getClass().getName() + ", activity: " + activity.getClass().getName());
        print(root, "");
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + png.getAbsolutePath());
    }

    private static void print(View view, String indent) {
        // A hidden view ends the walk for its whole subtree, GONE and INVISIBLE alike.
        if (view.getVisibility() != View.VISIBLE) return;
        // Checked before TextView because ActionMenuItemView is itself a TextView that may show
        // only an icon, so its title is read from the menu item.
        if (view instanceof ActionMenuItemView) {
            System.out.println(indent + "[menu item] " + ((ActionMenuItemView) view).getItemData().getTitle());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent + "  ");
        }
    }
}
