/*
 * Checks that the launcher intent opens MainActivity under ApplicationController and shows the
 * expected grid. It also checks that a rotation is handled by the same activity instance. The grid
 * is shown again, a looping sound that was playing ends, and sounds can start anew. gridTexts lays
 * the grid out at a fixed size and collects names and header titles in child order. It can also
 * tap one tile on the way.
 */
package sounds.robin.com.soundsfw3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.robinvanrodeman.goat.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void launcherStartsMainActivityWithTheSoundGrid() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The launcher intent must resolve to MainActivity itself.
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getApplication() instanceof ApplicationController);

        assertEquals(GRID, gridTexts(activity, null));
    }

    /**
     * Two headers, each followed by its tiles, in adapter order.
     */
    private static final List<String> GRID = List.of("Your sounds", "Add new sound", "Sounds", "Low tone", "Middle tone", "High tone");

    // The texts of the grid's tiles and headers; with a name, also taps that tile.
    private static List<String> gridTexts(MainActivity activity, String tap) {
        // Idling first lets posted updates reach the adapter. The exact size then gives the
        // RecyclerView room to create children.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView grid = activity.findViewById(R.id.grd_sounds);
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 1920);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView name = grid.getChildAt(i).findViewById(R.id.txt_sound_name);
            TextView header = grid.getChildAt(i).findViewById(R.id.txt_header_title);
            // The tap happens during the same pass that reads the texts, on the first child whose
            // name matches.
            if (name != null && name.getText().toString().equals(tap)) grid.getChildAt(i).performClick();
            if (name != null) texts.add(name.getText().toString());
            if (header != null) texts.add(header.getText().toString());
        }
        return texts;
    }

    @Test
    public void turningThePhoneShowsTheGridAgainAndStopsTheLoopingSound() {
        Context context = RuntimeEnvironment.getApplication();
        // Only the low tone gets media info, as it is the only sound this test plays.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context,
                Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.tone_low)), new ShadowMediaPlayer.MediaInfo(600, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        MainActivity activity = controller.get();
        activity.findViewById(R.id.btn_loop).performClick();
        assertTrue(activity.isLoopChecked());
        RuntimeEnvironment.setQualifiers("+land"); // before the sound: setting them idles, and a looping sound never ends
        gridTexts(activity, "Low tone");
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());

        // assertSame shows the activity is not recreated on the change. The grid is still shown
        // and the looping player is ended.
        controller.configurationChange();
        assertSame("the activity handles the turn itself", activity, controller.get());
        assertEquals(GRID, gridTexts(activity, null));
        assertEquals("the sound looping at the turn stops", ShadowMediaPlayer.State.END, players.get(0).getState());
        // After the turn, a tap starts a new player at index 1.
        gridTexts(activity, "Low tone");
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(1).getState());

        // Turning back to portrait keeps the same grid.
        RuntimeEnvironment.setQualifiers("+port");
        controller.configurationChange();
        assertEquals(GRID, gridTexts(activity, null));
    }
}
