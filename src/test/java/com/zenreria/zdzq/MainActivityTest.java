/*
 * Checks that the launcher screen starts the right tool screen and hands it the input it needs.
 * open clicks a button in the tools row by its label and takes the intent that the click started
 * from the activity's shadow. For tools that first start the media picker, pick answers that
 * picker with MediaModel entries built from paths and takes the intent that the result starts.
 * Picture editors that get a decoded bitmap receive it through the static
 * ThisUtils.mPictureBitmap, so the test clears it before each tool.
 */
package com.zenreria.zdzq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.Button;
import android.widget.LinearLayout;

import com.zenreria.pickmedialib.MediaModel;
import com.zenreria.pickmedialib.PickerMediaActivity;
import com.zenreria.zdzq.activty.MainActivity;
import com.zenreria.zdzq.util.ThisUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

/** App starts, and the launcher opens each tool with what the tool reads. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Rebuilt before every test through create, start and resume, so each test begins with no
     * started intents pending.
     */
    private MainActivity main;

    @Before
    public void setUp() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Clicks every child of the tools row whose text equals the label, and the cast expects all
     * children to be Buttons. Returns the earliest intent started and not yet taken, or null when
     * the click started nothing.
     */
    private Intent open(String tool) {
        LinearLayout tools = main.findViewById(R.id.ll_tools);
        for (int i = 0; i < tools.getChildCount(); i++) {
            Button button = (Button) tools.getChildAt(i);
            if (button.getText().toString().equals(tool)) button.performClick();
        }
        return shadowOf(main).getNextStartedActivity();
    }

    /** Answers the picker with the given files and returns what opens next. */
    private Intent pick(Intent picker, String... paths) {
        // Fails early when the intent is not for the picker, such as when the tool opened its own
        // screen directly.
        assertEquals(PickerMediaActivity.class.getName(), picker.getComponent().getClassName());
        ArrayList<MediaModel> list = new ArrayList<>();
        // The name is the last part of the path, so "/v/a.mp4" gives "a.mp4". The files need not
        // exist, because only their paths are passed on.
        for (String path : paths) list.add(new MediaModel(new File(path).getName(), path));
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putParcelableArrayListExtra(PickerMediaActivity.DATA, list));
        return shadowOf(main).getNextStartedActivity();
    }

    private static void assertOpens(String className, Intent intent) {
        // Only the part after the activity package is given, so "audio.MergeActivity" is compared
        // as com.zenreria.zdzq.activty.audio.MergeActivity.
        assertEquals("com.zenreria.zdzq.activty." + className, intent.getComponent().getClassName());
    }

    @Test
    public void opensTheToolsWithoutInput() {
        assertEquals(App.getContext(), main.getApplication());
        assertOpens("picter.CameraActivity", open("相机"));
        assertOpens("picter.JigsawModelActivity", open("拼图"));
        assertOpens("audio.MergeActivity", open("拼接"));
        assertOpens("audio.MixActivity", open("混合"));
        assertOpens("audio.MyVedioActivity", open("我的作品"));
    }

    /** Under native graphics, which the picture tools need, the launcher decodes the picked pixels. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void opensThePictureEditorsWithThePickedPicture() throws Exception {
        File file = new File(main.getCacheDir(), "picked.png");
        Bitmap picked = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        picked.setPixel(3, 2, Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            picked.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        String path = file.getPath();
        String[][] bitmapTools = {{"马赛克", "MosaicActivity"}, {"贴纸", "PsStickerActivity"}, {"文字", "TextActivity"}};
        for (String[] tool : bitmapTools) {
            // Cleared so that a bitmap left by the previous tool cannot satisfy the checks below.
            ThisUtils.mPictureBitmap = null;
            assertOpens("picter." + tool[1], pick(open(tool[0]), path));
            // PNG is lossless, so the decoded copy keeps the width of 8 and the exact red pixel at
            // (3,2).
            assertEquals(8, ThisUtils.mPictureBitmap.getWidth());
            assertEquals(Color.RED, ThisUtils.mPictureBitmap.getPixel(3, 2));
        }
        // These two tools get the picked path as an extra instead of a decoded bitmap.
        Intent filter = pick(open("滤镜"), path);
        assertOpens("picter.PsFilterActivity", filter);
        assertEquals(path, filter.getStringExtra("Picture"));
        Intent graffiti = pick(open("涂鸦"), path);
        assertOpens("picter.PsGraffitiActivity", graffiti);
        assertEquals(path, graffiti.getStringExtra("Picture"));
    }

    @Test
    public void opensTheVideoToolsWithThePickedVideosAndAudio() {
        Intent joiner = pick(open("视频拼接"), "/v/a.mp4", "/v/b.mp4");
        assertOpens("vedio.JoinerActivity", joiner);
        assertEquals(Arrays.asList("/v/a.mp4", "/v/b.mp4"), joiner.getStringArrayListExtra("videoPaths"));

        // After the video is picked, the dubbing tool starts a second picker for the audio, and
        // pick's first assertion checks that this intent is the picker.
        Intent audioPicker = pick(open("配音"), "/v/a.mp4");
        assertNotNull(audioPicker);
        Intent dubbing = pick(audioPicker, "/a/b.mp3");
        assertOpens("vedio.ShiPinActivity", dubbing);
        assertEquals("/v/a.mp4", dubbing.getStringExtra("path"));
        assertEquals("/a/b.mp3", dubbing.getStringExtra("yinping"));
    }
}
