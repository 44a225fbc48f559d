/*
 * Tests the dubbing and joining screens on real media made by the ffmpeg command-line tool, and
 * measures the saved files with ffprobe, so both programs must be installed where the tests run.
 * Robolectric's media shadows supply what a device would report, such as sizes, durations,
 * prepared callbacks and failing sources. setUp registers an empty media store and a plain host
 * activity. Each screen is opened by calling its show method from the host and rebuilding the
 * intent it started, and waitUntil then drains the main looper while the screen's background work
 * runs.
 */
package com.zenreria.zdzq;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.*;
import android.database.Cursor;
import android.net.Uri;
import android.media.MediaPlayer;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.VideoView;

import com.zenreria.zdzq.activty.SimplePlayer;
import com.zenreria.zdzq.activty.vedio.JoinerActivity;
import com.zenreria.zdzq.activty.vedio.ShiPinActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.*;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class VideoTest {
    /** Holds none of the test's files: deleting one matches no row, as on a device. */
    public static class EmptyMediaStore extends ContentProvider {
        /**
         * Every query returns no cursor, every insert returns no uri, and deletes and updates
         * report 0 rows.
         */
        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    private final App app = (App) RuntimeEnvironment.getApplication();
    private Activity host;

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        // Registered under MediaStore.AUTHORITY, so media store calls from the screens land on
        // this provider.
        Robolectric.buildContentProvider(EmptyMediaStore.class).create(MediaStore.AUTHORITY);
        // Serves only as the caller of show, so the started intent can be taken from its shadow.
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private String ffmpeg(String name, String... args) throws Exception {
        // -v error limits ffmpeg's output to errors, and -y overwrites an existing output file.
        List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-v", "error", "-y"));
        cmd.addAll(Arrays.asList(args));
        cmd.add(new File(app.getCacheDir(), name).getPath());
        // Waits for ffmpeg to exit but does not check its exit code, so a failure shows up later
        // as a missing or wrong file.
        new ProcessBuilder(cmd).inheritIO().start().waitFor();
        // The output path is the last element of the command, the cache file called name.
        return cmd.get(cmd.size() - 1);
    }

    private String video(String name, String size, int seconds) throws Exception {
        // Makes a test picture of the given size plus a sine tone, both lasting the given seconds.
        // For example, video("v.mp4", "160x120", 3) gives a 3 s file with one video stream and one
        // audio stream.
        return ffmpeg(name, "-f", "lavfi", "-i", "testsrc=s=" + size + ":d=" + seconds, "-f", "lavfi", "-i", "sine=d=" + seconds);
    }

    private static String probe(String path, String entries) throws Exception {
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", entries, "-of", "csv=p=0", path).start();
        // csv=p=0 prints each value without its section name, one line per stream. The \A
        // delimiter makes the scanner read the whole output as a single token, which is then
        // trimmed.
        return new Scanner(p.getInputStream()).useDelimiter("\\A").next().trim();
    }

    private static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // Gives up without failing after 60 s, and the callers assert afterwards.
        long end = System.currentTimeMillis() + 60_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /** The one video saved (each test starts with empty storage). */
    private String savedVideo() {
        File[] files = new File(app.getVideoPath()).listFiles();
        assertEquals(1, files.length);
        return files[0].getPath();
    }

    private Activity dub(String video) throws Exception {
        // The dubbing audio is a 5 s tone at 880 Hz, longer than the videos it is laid over.
        ShiPinActivity.show(host, video, ffmpeg("a.m4a", "-f", "lavfi", "-i", "sine=f=880:d=5"));
        Activity activity = Robolectric.buildActivity(ShiPinActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        activity.findViewById(R.id.daochu).performClick();
        return activity;
    }

    @Test
    public void dubbingMixesTheAudioIntoANewVideoOfTheVideosLength() throws Exception {
        Activity activity = dub(video("v.mp4", "160x120", 3));
        waitUntil(activity::isFinishing);
        assertEquals("视频已保存~", ShadowToast.getTextOfLatestToast());
        String out = savedVideo();
        // The 3 s video sets the length, so the 5 s tone is cut to fit; 0.2 s is allowed for
        // rounding.
        assertEquals(3.0, Double.parseDouble(probe(out, "format=duration")), 0.2);
        // Expects exactly one audio stream and one video stream, in either order.
        assertTrue(probe(out, "stream=codec_type").matches("audio\nvideo|video\naudio"));
        for (String streamSeconds : probe(out, "stream=duration").split("\n")) {
            assertEquals(3.0, Double.parseDouble(streamSeconds), 0.2);
        }
    }

    @Test
    public void dubbingScreenOpensOnAnAudioItCannotPlayAndHidesItsLoading() throws Exception {
        String audio = new File(app.getCacheDir(), "bad.m4a").getPath();
        // The shadowed player throws this IOException when it is given that path, and the file
        // itself is never created.
        ShadowMediaPlayer.addException(DataSource.toDataSource(audio), new java.io.IOException("unsupported"));
        ShiPinActivity.show(host, new File(app.getCacheDir(), "v.mp4").getPath(), audio);
        Robolectric.buildActivity(ShiPinActivity.class, shadowOf(host).getNextStartedActivity()).setup();
        // The screen's loading dialog must be dismissed even though the audio could not be opened.
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void dubbingScreenOpensWithoutStoppingAPlayerThatNeverPlayed() {
        // Each player fails the test on a call that its state forbids, such as stop() on a new one.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT));
        ShiPinActivity.show(host, new File(app.getCacheDir(), "v.mp4").getPath(), new File(app.getCacheDir(), "a.m4a").getPath());
        Activity activity = Robolectric.buildActivity(ShiPinActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        assertFalse(activity.isFinishing());
    }

    @Test
    public void dubbingAVideoWithoutSoundFailsAndLeavesNoFile() throws Exception {
        // Only a picture input is given, so the video has no audio stream.
        Activity activity = dub(ffmpeg("mute.mp4", "-f", "lavfi", "-i", "testsrc=s=160x120:d=2"));
        // Any toast ends the wait. It must be the failure text, the screen must stay open, and no
        // video may be left in the folder.
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("合成失败，可能格式不支持或已处理过！", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertEquals(0, new File(app.getVideoPath()).list().length);
    }

    /** Presses the bar at fraction from of its width and drags to fraction to. */
    private static void drag(View bar, float from, float to) {
        for (int a : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            // a == 0 is ACTION_DOWN, the only event placed at from; MOVE and UP both go to to.
            bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, a, bar.getWidth() * (a == 0 ? from : to), bar.getHeight() / 2f, 0));
        }
    }

    @Test
    public void joiningTwoTrimsGivesOneVideoAtTheTallerSizeAndPlaysIt() throws Exception {
        ArrayList<String> paths = new ArrayList<>(Arrays.asList(video("j1.mp4", "160x120", 5), video("j2.mp4", "120x240", 3)));
        int[][] info = {{160, 120, 5000}, {120, 240, 3000}};
        for (int i = 0; i < 2; i++) {
            // The shadowed retriever and player read nothing from the files, so the sizes and the
            // durations in ms that ffmpeg produced are registered for each path.
            ShadowMediaMetadataRetriever.addMetadata(paths.get(i), METADATA_KEY_VIDEO_WIDTH, "" + info[i][0]);
            ShadowMediaMetadataRetriever.addMetadata(paths.get(i), METADATA_KEY_VIDEO_HEIGHT, "" + info[i][1]);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(paths.get(i)), new ShadowMediaPlayer.MediaInfo(info[i][2], 0));
        }
        JoinerActivity.show(host, paths);
        Activity activity = Robolectric.buildActivity(JoinerActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        int[] views = {R.id.video_view1, R.id.video_view2};
        for (int i = 0; i < 2; i++) {
            // The players get ready, as a VideoView's does once the file is open.
            MediaPlayer player = new MediaPlayer();
            player.setDataSource(paths.get(i));
            player.prepare();
            // The MediaInfo registered above lets prepare succeed and report the file's duration.
            shadowOf((VideoView) activity.findViewById(views[i])).getOnPreparedListener().onPrepared(player);
        }
        // Video 1 keeps 0 s to 3.5 s (3 whole seconds), video 2 keeps 1.5 s to 3 s (1 s to 3 s).
        drag(activity.findViewById(R.id.sb_range_time1), 1f, 0.7f);
        drag(activity.findViewById(R.id.sb_range_time2), 0f, 0.5f);
        activity.findViewById(R.id.top_bar_right_text).performClick();
        waitUntil(activity::isFinishing);
        assertEquals("保存成功~", ShadowToast.getTextOfLatestToast());
        String out = savedVideo();
        // The kept parts of 3 s and 2 s add up to 5 s.
        assertEquals(5.0, Double.parseDouble(probe(out, "format=duration")), 0.2);
        // The output takes the taller clip's 120x240 size. Only the video stream has a width and
        // height, so the audio line holds just its type.
        assertEquals("video,120,240\naudio", probe(out, "stream=codec_type,width,height"));

        Intent started = shadowOf(activity).getNextStartedActivity();
        // After saving, the screen starts SimplePlayer with the new file's name as the title, and
        // the player is checked to load that same file.
        assertEquals(new File(out).getName(), started.getStringExtra("title"));
        Activity player = Robolectric.buildActivity(SimplePlayer.class, started).setup().get();
        assertEquals(out, shadowOf((VideoView) player.findViewById(R.id.video_view)).getVideoPath());
    }

    @Test
    public void joinerWithoutVideosCloses() {
        // An intent without video paths makes the screen close at once with a toast.
        Activity activity = Robolectric.buildActivity(JoinerActivity.class, new Intent(app, JoinerActivity.class)).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals("视频有误或不存在！", ShadowToast.getTextOfLatestToast());
    }
}
