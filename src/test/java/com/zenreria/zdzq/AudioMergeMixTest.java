/*
 * Robolectric tests of the audio merge and mix screens that drive the real views yet produce real
 * files: clips come from the ffmpeg command and output lengths from ffprobe, both run as processes
 * found on the path. A typical test opens a screen, answers its picker request with two clips,
 * drags trim handles with touch events and taps save. It then measures the one new file in the
 * app's audio folder. Others check the tips shown for a too-short trim or an unreadable clip, and
 * that every MediaPlayer the screens create is released.
 */
package com.zenreria.zdzq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.zenreria.pickmedialib.MediaModel;
import com.zenreria.pickmedialib.PickerMediaActivity;
import com.zenreria.zdzq.activty.audio.MergeActivity;
import com.zenreria.zdzq.activty.audio.MixActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class AudioMergeMixTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void grant() {
        shadowOf(app).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
    }

    private static String run(String... cmd) throws Exception {
        // Stderr is merged into stdout and read to the end before waitFor, so a process writing
        // much output does not stall on a full pipe; the exit code is not checked.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        p.waitFor();
        return out;
    }

    private static double seconds(File f) throws Exception {
        // With csv=p=0, ffprobe prints just the duration in seconds, such as 4.500000, which is
        // parsed directly.
        return Double.parseDouble(run("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", f.getPath()).trim());
    }

    private static Set<File> audioFiles() {
        File[] files = new File(App.getContext().getAudioPath()).listFiles();
        return files == null ? new HashSet<>() : new HashSet<>(Arrays.asList(files));
    }

    /** A sine clip made by ffmpeg at the given sample rate and channels; the player shadow is told its length. */
    private MediaModel clip(String name, int seconds, String rate, String channels) throws Exception {
        File f = new File(app.getCacheDir(), name + ".mp3");
        run("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i", "sine=f=440:d=" + seconds, "-ar", rate, "-ac", channels, f.getPath());
        // The player shadow cannot read the file, so it is given the length in ms (4 s gives 4000)
        // and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getPath()), new ShadowMediaPlayer.MediaInfo(seconds * 1000, 0));
        return new MediaModel(name + ".mp3", f.getPath());
    }

    /** Opens the screen and hands it two clips (4 s 44.1 kHz mono and 3 s 48 kHz stereo) as the picker's result. */
    private <T extends Activity> T open(Class<T> cls) throws Exception {
        return pick(Robolectric.buildActivity(cls).setup().get(), clip("a", 4, "44100", "1"), clip("b", 3, "48000", "2"));
    }

    private static <T extends Activity> T pick(T a, MediaModel... clips) {
        a.findViewById(R.id.ll_music).performClick();
        ShadowActivity shadow = shadowOf(a);
        // The click must start the picker for a result. Replying with the clips as a parcelable
        // list under PickerMediaActivity.DATA and idling the main looper lets the screen add one
        // row per clip.
        Intent request = shadow.getNextStartedActivityForResult().intent;
        assertEquals(PickerMediaActivity.class.getName(), request.getComponent().getClassName());
        shadow.receiveResult(request, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra(PickerMediaActivity.DATA, new ArrayList<>(Arrays.asList(clips))));
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    private static void tap(Activity a, int row, int id) {
        ((ViewGroup) a.findViewById(R.id.ll_music_list)).getChildAt(row).findViewById(id).performClick();
    }

    /** Drags a handle of a row's trim bar from one time to another; the bar spans the clip. */
    private static void trim(Activity a, int row, int durMs, int fromMs, int toMs) {
        View crop = ((ViewGroup) a.findViewById(R.id.ll_music_list)).getChildAt(row).findViewById(R.id.crop_view1);
        int[][] steps = {{MotionEvent.ACTION_DOWN, fromMs}, {MotionEvent.ACTION_MOVE, toMs}, {MotionEvent.ACTION_UP, toMs}};
        for (int[] s : steps) {
            // x is the time's share of the bar's width, so 1500 of 4000 ms on a 400 px bar is x
            // 150; the down selects the handle nearest fromMs, and move and up drop it at toMs.
            crop.dispatchTouchEvent(MotionEvent.obtain(0, 0, s[0], crop.getWidth() * s[1] / (float) durMs, 10f, 0));
        }
    }

    /** Taps save, waits for the screen to close and returns the one new file. */
    private static File save(Activity a) throws Exception {
        Set<File> before = audioFiles();
        a.findViewById(R.id.qib_save).performClick();
        // Polls up to 300 times, 50 ms apart (about 15 s), idling the main looper so work posted
        // back to it runs, until the screen finishes.
        for (int i = 0; i < 300 && !a.isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(a.isFinishing());
        assertEquals("已保存", ShadowToast.getTextOfLatestToast());
        // Diffing the listings taken before and after save must leave exactly one file.
        Set<File> added = audioFiles();
        added.removeAll(before);
        assertEquals(1, added.size());
        return added.iterator().next();
    }

    @Test
    public void mergePlaysBothTrimsOneAfterTheOther() throws Exception {
        MergeActivity a = open(MergeActivity.class);
        // Down at 0 ms grabs the left handle and moves it to 1.5 s, keeping 1.5 to 4 s, which is
        // 2.5 s. Row 1's down at 3 s grabs the right handle and moves it to 2 s, keeping 0 to 2 s.
        trim(a, 0, 4000, 0, 1500);
        trim(a, 1, 3000, 3000, 2000);
        File out = save(a);
        // The clips differ in sample rate and channels, yet the join lasts as both trims.
        assertTrue(out.getName().endsWith(".mp3"));
        assertEquals(2.5 + 2.0, seconds(out), 0.15);
        String[] temps = new File(App.getContext().getCacheTempPath()).list();
        // The cache temp folder must be left empty once saving is done.
        assertEquals(0, temps == null ? 0 : temps.length);
    }

    @Test
    public void mixLastsAsTheLongestOrTheShortestClip() throws Exception {
        MixActivity longest = open(MixActivity.class);
        longest.findViewById(R.id.rb_mix1).performClick();
        // Clip a's end moves from 4 to 3.5 s. With the first mix option the result follows the
        // longer of 3.5 and 3 s; below, with the second option, it follows the shorter of 4 and 3
        // s.
        trim(longest, 0, 4000, 4000, 3500);
        assertEquals(3.5, seconds(save(longest)), 0.25);
        MixActivity shortest = open(MixActivity.class);
        shortest.findViewById(R.id.rb_mix2).performClick();
        assertEquals(3.0, seconds(save(shortest)), 0.25);
    }

    @Test
    public void clipTrimmedUnderOneSecondIsNotSaved() throws Exception {
        MergeActivity a = open(MergeActivity.class);
        // Clip b keeps 0 to 0.9 s, under one second, so save must show the tip, keep the screen
        // open and write no file.
        trim(a, 1, 3000, 3000, 900);
        a.findViewById(R.id.qib_save).performClick();
        // A fixed half-second wait lets any background work post its result before the looper is
        // drained.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("裁剪时长最短1秒钟", Tips.latest());
        assertFalse(a.isFinishing());
        assertTrue(audioFiles().isEmpty());
    }

    @Test
    public void clipPlayersAreReleasedOnDeleteRepickAndClose() throws Exception {
        for (Class<? extends Activity> cls : Arrays.asList(MergeActivity.class, MixActivity.class)) {
            List<ShadowMediaPlayer> players = new ArrayList<>();
            ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(cls).setup();
            MediaModel a = clip("a", 4, "44100", "1"), b = clip("b", 3, "48000", "2");
            pick(screen.get(), a, b);
            tap(screen.get(), 0, R.id.qib_delete1);
            pick(screen.get(), a, b);
            screen.pause().stop().destroy();
            // Two clips picked twice make four players. Every one must be in END, the state
            // release leaves it in, after the delete, the second pick and the screen's
            // destruction.
            assertEquals(4, players.size());
            for (ShadowMediaPlayer player : players) assertEquals(ShadowMediaPlayer.State.END, player.getState());
        }
    }

    @Test
    public void clipThatCannotBeOpenedShowsAnErrorAndPlaysNothing() throws Exception {
        // Players refuse calls in a wrong state, as on a device.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        File bad = new File(app.getCacheDir(), "bad.mp3");
        // Setting this path as a data source throws IOException, so the screen gets a clip it
        // cannot open.
        ShadowMediaPlayer.addException(DataSource.toDataSource(bad.getPath()), new IOException("unsupported"));
        for (Class<? extends Activity> cls : Arrays.asList(MergeActivity.class, MixActivity.class)) {
            Activity a = pick(Robolectric.buildActivity(cls).setup().get(), clip("a", 4, "44100", "1"), new MediaModel("bad.mp3", bad.getPath()));
            assertEquals("音频有误或已被处理过！", Tips.latest());
            // The unreadable clip still gets a row; tapping its play and delete buttons must
            // finish without an exception from a player in the wrong state.
            assertEquals(2, ((ViewGroup) a.findViewById(R.id.ll_music_list)).getChildCount());
            tap(a, 1, R.id.qib_play1);
            tap(a, 1, R.id.qib_delete1);
        }
    }
}
