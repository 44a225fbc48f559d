/*
 * Robolectric tests of the jigsaw template and editor screens, with native graphics so drawn
 * pixels can be read back. jigsaw writes one solid-colour PNG per colour and starts the editor
 * through the template screen. poll then waits for loading by tapping a piece until one is
 * selected. The checks read pixels of the saved PNG, or of the view drawn into a bitmap, so that
 * each colour must sit in its own column. Other tests check the tips shown when next has no
 * template or rotate has no selected piece.
 */
package com.zenreria.zdzq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.xiaopo.flying.puzzle.PuzzleView;
import com.zenreria.pickmedialib.MediaModel;
import com.zenreria.zdzq.activty.picter.JigsawActivity;
import com.zenreria.zdzq.activty.picter.JigsawModelActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class JigsawTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static <T> T poll(Supplier<T> get) throws InterruptedException {
        // Up to 100 rounds, each advancing the main looper 100 ms and sleeping 30 ms of real time;
        // the first non-null value ends the wait, otherwise the test fails.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            T value = get.get();
            if (value != null) return value;
            Thread.sleep(30);
        }
        throw new AssertionError("timed out");
    }

    private static JigsawModelActivity template() {
        JigsawModelActivity activity = Robolectric.buildActivity(JigsawModelActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The jigsaw as the template screen opens it: straight columns (type 1, theme 0), a 4:3 picture per colour, the first one {@code first} pixels wide and the others 40. */
    private JigsawActivity jigsaw(int first, int... colors) throws Exception {
        ArrayList<MediaModel> models = new ArrayList<>();
        for (int color : colors) {
            // Files are named by the colour's int value, so each test passes distinct colours.
            File file = new File(app.getCacheDir(), color + ".png");
            int w = models.isEmpty() ? first : 40;
            // Height is three quarters of the width: 40 gives 40×30 and 3000 gives 3000×2250.
            Bitmap bitmap = Bitmap.createBitmap(w, w * 3 / 4, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(color);
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            models.add(new MediaModel(file.getName(), file.getPath()));
        }
        JigsawModelActivity model = template();
        JigsawActivity.Companion.show(model, 1, colors.length, 0, models);
        // The editor is built from the intent show started, so it gets exactly the extras show
        // puts.
        JigsawActivity jigsaw = Robolectric.buildActivity(JigsawActivity.class, shadowOf(model).getNextStartedActivity())
                .setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return jigsaw;
    }

    private static void tap(View view, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void savesEachPictureInItsAreaWithoutTheSelectionMark() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        JigsawActivity jigsaw = jigsaw(40, Color.RED, Color.BLUE);
        PuzzleView view = jigsaw.findViewById(R.id.puzzle_view);
        // The left piece can be selected once the pictures have loaded.
        poll(() -> {
            // A quarter of the width is the middle of the left of two columns: on a 1000 px view,
            // x 250 falls within 0 to 500.
            tap(view, view.getWidth() / 4f, view.getHeight() / 2f);
            return view.getHandlingPiece();
        });
        File dir = new File(App.getContext().getImgPath());
        // Names present before saving are kept so the poll below finds only the new PNG.
        List<String> before = Arrays.asList(dir.list());
        jigsaw.findViewById(R.id.topbar_right_btn).performClick();
        File png = poll(() -> Arrays.stream(dir.listFiles())
                .filter(f -> !before.contains(f.getName()) && f.getName().endsWith(".png")).findFirst().orElse(null));
        Bitmap saved;
        try (FileInputStream in = new FileInputStream(png)) {
            saved = BitmapFactory.decodeStream(in);
        }
        int w = saved.getWidth(), h = saved.getHeight();
        assertEquals(view.getWidth(), w);
        // The centres of the left and right halves must be exactly red and blue.
        assertEquals(Arrays.asList(Color.RED, Color.BLUE),
                Arrays.asList(saved.getPixel(w / 4, h / 2), saved.getPixel(w * 3 / 4, h / 2)));
        int[] pixels = new int[w * h];
        saved.getPixels(pixels, 0, w, 0, 0, w, h);
        // Every pixel of the saved picture is compared, so the colour 0xFFFF9800 anywhere fails
        // the test.
        for (int pixel : pixels) assertNotEquals(0xFFFF9800, pixel);
    }

    @Test
    public void picturesOfDifferentSizesTakeTheAreasOfTheirPickedPositions() throws Exception {
        // A 3000 px first picture beside two 40 px ones must still fill only its own third.
        PuzzleView view = jigsaw(3000, Color.RED, Color.BLUE, Color.MAGENTA).findViewById(R.id.puzzle_view);
        poll(() -> {
            tap(view, view.getWidth() / 6f, view.getHeight() / 2f);
            return view.getHandlingPiece();
        });
        Bitmap drawn = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        // Drawing the view into a bitmap reads the on-screen result without saving.
        view.draw(new Canvas(drawn));
        int w = drawn.getWidth(), y = drawn.getHeight() / 2;
        // Sampling at 1/6, 1/2 and 5/6 of the width hits each column's middle, for example 150,
        // 450 and 750 on a 900 px view.
        assertEquals(Arrays.asList(Color.RED, Color.BLUE, Color.MAGENTA),
                Arrays.asList(drawn.getPixel(w / 6, y), drawn.getPixel(w / 2, y), drawn.getPixel(w * 5 / 6, y)));
    }

    @Test
    public void nextWithoutTemplateAsksForOne() {
        template().findViewById(R.id.topbar_right_btn).performClick();
        assertEquals("请先选择模板", Tips.latest());
    }

    @Test
    public void rotateWithoutSelectedPieceAsksForOne() throws Exception {
        // No piece was tapped, so rotating finds nothing selected.
        jigsaw(40, Color.RED, Color.BLUE).findViewById(R.id.qtv_puzzle2).performClick();
        assertEquals("请先选中要旋转的图片", Tips.latest());
    }
}
