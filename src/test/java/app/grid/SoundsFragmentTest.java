/*
 * Robolectric tests that drive the sound grid through MainActivity and check the fake media
 * players the taps create. Each test launches the activity, finds a tile by its name text and
 * clicks it. registerMedia gives the three raw tones a 600 ms duration and collects each new
 * ShadowMediaPlayer into players in creation order, so tests can refer to sounds by the order they
 * started. It also sets a normal music volume and marks the tutorial as shown. The grid is
 * measured and laid out before any tile lookup, so its children exist to search.
 */
package app.grid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import app.data.SoundRepository;

import com.getkeepsafe.taptargetview.TapTargetView;
import com.robinvanrodeman.goat.R;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import sounds.robin.com.soundsfw3.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class SoundsFragmentTest {
    /**
     * Filled by the create listener in registerMedia, so index 0 is the first player a test starts
     * and later indices follow in start order.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private Context context;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void registerMedia() throws Exception {
        // The host's part: Robolectric knows the raw sounds' media only when it is told.
        context = RuntimeEnvironment.getApplication();
        // The transform ignores the descriptor and keys only on its offset. Two descriptors opened
        // on the same raw resource therefore map to the same data source, and the metadata
        // registered below can match.
        DataSource.setFileDescriptorTransform((fd, offset) -> "raw@" + offset);
        // Each tone is registered twice, because the player and the retriever look media up by
        // different keys. The player gets an android.resource URI with a 600 ms duration. The
        // retriever gets a descriptor range with duration metadata "600".
        for (int raw : new int[] {R.raw.tone_low, R.raw.tone_mid, R.raw.tone_high}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context,
                    Uri.parse("android.resource://" + context.getPackageName() + "/" + raw)), new ShadowMediaPlayer.MediaInfo(600, 0));
            AssetFileDescriptor afd = context.getResources().openRawResourceFd(raw);
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()),
                    MediaMetadataRetriever.METADATA_KEY_DURATION, "600");
        }
        // Registered after the media info, and before any launch, so that every player the
        // activity creates is collected.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, 10, 0);
        // Launches skip the tutorial unless a test clears this key, as
        // tutorialShowsOnTheFirstRunOnly does.
        context.getSharedPreferences("tutorial", 0).edit().putBoolean("shown", true).commit();
    }

    /**
     * setup() drives the activity through create, start, resume and visible; the grid is then laid
     * out so its tiles can be found.
     */
    private void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        layOut();
    }

    private RecyclerView layOut() {
        // Runs pending main-looper tasks first, so posted adapter updates reach the grid before it
        // is laid out.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView grid = activity.findViewById(R.id.grd_sounds);
        // A fixed exact size of 1080 by 1920 gives the RecyclerView room to add child views; at
        // zero size there would be none to search.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 1920);
        return grid;
    }

    /**
     * Lays the grid out again on each call, so the result reflects the adapter's current data.
     * Returns null when no laid-out child has a matching name. Children without a name view, such
     * as headers, are skipped.
     */
    private View tile(String name) {
        RecyclerView grid = layOut();
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView text = grid.getChildAt(i).findViewById(R.id.txt_sound_name);
            if (text != null && text.getText().toString().equals(name)) return grid.getChildAt(i);
        }
        return null;
    }

    /**
     * The bar's layout width stands for playback progress; the tests expect 0 on an idle tile.
     */
    private int bar(View tile) {
        return tile.findViewById(R.id.progress).getLayoutParams().width;
    }

    private View loopItem() {
        return activity.findViewById(R.id.btn_loop);
    }

    /**
     * Advances the paused main-looper clock by ms, running animation frames and delayed tasks due
     * within that span.
     */
    private void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void tapPlaysTheSoundAndAnimatesItsTile() {
        launch();
        View low = tile("Low tone");
        low.performClick();
        // One tap creates exactly one player, and that player is already started.
        assertEquals(1, players.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        SoundsFragment grid = (SoundsFragment) activity.getSupportFragmentManager().getFragments().get(0);
        // The fragment's private animator is read by reflection; its duration must equal the 600
        // ms registered for the tone.
        ValueAnimator animator = ReflectionHelpers.getField(grid, "animator");
        assertTrue(animator.isStarted());
        assertEquals("the tile's bar runs over the sound's duration", 600, animator.getDuration());
        // With the volume of 10 from registerMedia, no snackbar text view exists.
        assertNull("no warning at a normal volume", activity.findViewById(com.google.android.material.R.id.snackbar_text));

        // Tapping a second tile ends the first player and resets the first tile's bar to 0.
        tile("Middle tone").performClick();
        assertEquals("the previous tile resets", 0, bar(low));
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        // 700 ms is past the 600 ms duration, so both completion and the animation's end have run.
        idleFor(700);
        assertEquals("the bar goes when the sound is done", 0, bar(tile("Middle tone")));
    }

    @Test
    public void lowVolumeShowsAWarning() {
        ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0);
        launch();
        tile("High tone").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TextView warning = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals(context.getString(R.string.play_sound_low_volume), warning.getText().toString());
    }

    @Test
    public void loopModeReplaysKeepsPlayingWhenPausedAndStopsOnTap() {
        launch();
        View low = tile("Low tone"); // no idling below while a looping sound plays: its frames never end
        // The loop button shows its state by alpha: 0.3 when off, 1.0 when on.
        assertEquals(0.3f, loopItem().getAlpha(), 0.001f);
        loopItem().performClick();
        assertTrue(activity.isLoopChecked());
        assertEquals(1.0f, loopItem().getAlpha(), 0.001f);

        low.performClick();
        // The completion is fired by hand, since idling would not end a looping run. In loop mode
        // it yields a second, started player.
        players.get(0).invokeCompletionListener();
        assertEquals("a sound that ends plays again", 2, players.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(1).getState());

        // The looping player stays started through pause. A later tap on the same tile stops it
        // without creating a third player.
        controller.pause();
        assertEquals("leaving the screen does not stop it", ShadowMediaPlayer.State.STARTED, players.get(1).getState());
        controller.resume();

        low.performClick();
        assertEquals("tapping the playing sound stops it", ShadowMediaPlayer.State.END, players.get(1).getState());
        assertEquals(2, players.size());

        // With loop turned off, the next tap's player (index 2) is ended by pausing the activity.
        loopItem().performClick();
        assertFalse(activity.isLoopChecked());
        low.performClick();
        controller.pause();
        assertEquals("without loop, leaving the screen stops it", ShadowMediaPlayer.State.END, players.get(2).getState());
    }

    /**
     * Counts the TapTargetView children on the window's decor view, where the tutorial targets are
     * attached.
     */
    private int tapTargets() {
        int count = 0;
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++) if (decor.getChildAt(i) instanceof TapTargetView) count++;
        return count;
    }

    @Test
    public void tutorialShowsOnTheFirstRunOnly() {
        // Clearing the file undoes the "shown" flag set in registerMedia. The first launch shows
        // one target; the second, using the same preferences, shows none.
        context.getSharedPreferences("tutorial", 0).edit().clear().commit();
        launch();
        assertEquals(1, tapTargets());
        controller.pause().stop().destroy();
        launch();
        assertEquals(0, tapTargets());
    }

    @Test
    public void gridRefreshesWhenADialogClosesAndPlaysTheTrimmedPart() throws Exception {
        launch();
        // The long click opens a dialog as a child fragment of SoundsFragment, so the dialog is
        // fetched from the child fragment manager.
        tile("Low tone").performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        SoundsFragment grid = (SoundsFragment) activity.getSupportFragmentManager().getFragments().get(0);
        DialogFragment dialog = (DialogFragment) grid.getChildFragmentManager().getFragments().get(0);

        File recording = new File(context.getCacheDir(), "rec.mp3");
        try (FileOutputStream out = new FileOutputStream(recording)) {
            out.write(new byte[] {1, 2, 3});
        }
        // runBlocking lets Java call the suspend saveSound by passing the continuation through.
        // The sound is saved while the dialog is open, with 0.5 and 1.0 as its trim values.
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, continuation) ->
                SoundRepository.Companion.getInstance(context).saveSound(recording, "My sound", 0.5, 1.0, continuation));
        // The new sound is absent until the dialog is dismissed; only then does the grid show it.
        assertNull(tile("My sound"));
        dialog.dismiss();
        View mine = tile("My sound");
        assertNotNull(mine);

        // The saved sound is expected under files/sounds, named after the sound. It gets a 1000 ms
        // duration so the player can prepare and start it.
        File saved = new File(context.getFilesDir(), "sounds/My sound.mp3");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(saved.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        mine.performClick();
        ShadowMediaPlayer player = players.get(players.size() - 1);
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        // A trim start of 0.5 of 1000 ms gives a pending seek to 500 ms.
        assertEquals("it starts at the trimmed start", 500, player.getPendingSeek());
    }
}
