/*
 * Drives each picture editor end to end with native graphics. start opens a screen on a picture
 * passed either in the static ThisUtils.mPictureBitmap or as a "Picture" file in the cache. Input
 * arrives as touches and clicks, with the main looper advanced after each one. saved then waits
 * for the screen to finish and decodes the only file in the app's image folder, and the assertions
 * compare output pixels under the edit with pixels away from it.
 */
package com.zenreria.zdzq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenreria.zdzq.activty.picter.*;
import com.zenreria.zdzq.util.ThisUtils;
import com.zero.magicshow.stickers.StickerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PictureEditorsTest {
    private static void idle() {
        // Unlike a plain idle, this moves the main looper's clock 50 ms ahead, so work posted with
        // a short delay also runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Runs the main looper until done, 8 s at most. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Runs at most 400 rounds of a 20 ms sleep plus a 50 ms looper step. The assertion after
        // the loop fails if the condition never held.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** The one picture (each test has its own folder) saved before the screen closed. */
    private static Bitmap saved(Activity a) throws Exception {
        waitFor(a::isFinishing);
        // The image folder must exist and hold exactly one file; listFiles returns null for a
        // missing folder.
        File[] made = new File(App.getContext().getImgPath()).listFiles();
        assertEquals(1, made.length);
        byte[] b = Files.readAllBytes(made[0].toPath());
        return BitmapFactory.decodeByteArray(b, 0, b.length);
    }

    private static Bitmap solid(int color, int w, int h) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        return b;
    }

    /** Starts the screen; a colour other than 0 gives it a 200x100 "Picture" file of that colour. */
    private static <T extends Activity> T start(Class<T> cls, int color) throws Exception {
        Intent intent = new Intent(App.getContext(), cls);
        // A colour of 0 means no file, so a fully transparent picture cannot be requested this
        // way.
        if (color != 0) {
            File f = new File(App.getContext().getCacheDir(), "in.png");
            try (FileOutputStream out = new FileOutputStream(f)) {
                solid(color, 200, 100).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            intent.putExtra("Picture", f.getPath());
        }
        T a = Robolectric.buildActivity(cls, intent).setup().get();
        // Three 50 ms steps give the screen time to load its picture and lay out before any input
        // arrives.
        for (int i = 0; i < 3; i++) idle();
        return a;
    }

    /** A finger stroke across the middle of the view. */
    private static void stroke(View v) {
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            // DOWN lands at 20 % of the width and MOVE and UP at 80 %, all at half height, so the
            // stroke crosses the centre horizontally.
            float x = v.getWidth() * (action == MotionEvent.ACTION_DOWN ? .2f : .8f);
            v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, v.getHeight() / 2f, 0));
        }
        idle();
    }

    private static View find(View v, Predicate<View> p) {
        // Tests the view first, then searches each child in turn until one yields a match, and
        // returns null when nothing in the tree matches.
        for (int i = 0; !p.test(v) && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), p);
            if (found != null) return found;
        }
        return p.test(v) ? v : null;
    }

    private static void click(View v) {
        v.performClick();
        idle();
    }

    private static View item(Activity a, int listId, int position) {
        // Returns null when that position has not been laid out.
        return ((RecyclerView) a.findViewById(listId)).getLayoutManager().findViewByPosition(position);
    }

    @Test
    public void mosaicStrokeChangesOnlyTheStroke() throws Exception {
        // Columns of black and white: a mosaic block over them turns grey.
        Bitmap stripes = solid(Color.WHITE, 200, 200);
        // Even columns are black and odd ones white, so averaging any block wider than one pixel
        // gives a grey that is neither.
        for (int x = 0; x < 200; x += 2) for (int y = 0; y < 200; y++) stripes.setPixel(x, y, Color.BLACK);
        ThisUtils.mPictureBitmap = stripes;
        MosaicActivity mosaic = start(MosaicActivity.class, 0);
        stroke(mosaic.findViewById(R.id.mosaic_view));
        click(mosaic.findViewById(R.id.topbar_right_btn));
        Bitmap out = saved(mosaic);
        int mid = out.getPixel(100, 100);
        assertTrue(mid != Color.BLACK && mid != Color.WHITE);
        // Row 5 lies away from the stroke across the middle, so every pixel there must equal the
        // input.
        for (int x = 0; x < 200; x++) assertEquals(stripes.getPixel(x, 5), out.getPixel(x, 5));
    }

    @Test
    public void greyFilterSavesGreyPixels() throws Exception {
        // An opaque colour whose three channels differ, so equal channels in the output can only
        // come from the filter.
        PsFilterActivity filter = start(PsFilterActivity.class, 0xFF3366CC);
        // Waits until the screen has filled its record list, then clicks the filter at position 1,
        // which this test expects to be grey.
        waitFor(() -> !filter.getMRecordBitmap().isEmpty());
        idle();
        click(item(filter, R.id.recycler_filter, 1));
        click(filter.findViewById(R.id.qmui_dialog_edit_right_icon));
        int c = saved(filter).getPixel(100, 50);
        assertTrue(Color.red(c) == Color.green(c) && Color.green(c) == Color.blue(c));
    }

    @Test
    public void graffitiStrokeSavesItsColour() throws Exception {
        PsGraffitiActivity graffiti = start(PsGraffitiActivity.class, Color.WHITE);
        View view = graffiti.findViewById(R.id.graffiti);
        // The graffiti view becomes visible only once its picture is ready, and strokes made
        // before that would be lost.
        waitFor(() -> view.getVisibility() == View.VISIBLE);
        idle();
        stroke(view);
        click(graffiti.findViewById(R.id.qmui_dialog_edit_right_icon));
        Bitmap out = saved(graffiti);
        // The stroke through the middle of the 200x100 picture must carry the colour rgb(0, 255,
        // 255), while (100, 5) near the top edge stays white.
        assertEquals(Color.rgb(0, 255, 255), out.getPixel(100, 50));
        assertEquals(Color.WHITE, out.getPixel(100, 5));
    }

    /** Opens the text screen on a white picture and enters the text in the + dialog. */
    private static TextActivity enterText(String s) throws Exception {
        ThisUtils.mPictureBitmap = solid(Color.WHITE, 200, 100);
        TextActivity text = start(TextActivity.class, 0);
        RecyclerView colors = text.findViewById(R.id.recycler_picture_color);
        // The colour list is filled asynchronously, so the add button is pressed only after the
        // list has items.
        waitFor(() -> colors.getAdapter().getItemCount() > 0);
        click(text.findViewById(R.id.qib_add));
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((EditText) find(dialog, v -> v instanceof EditText)).setText(s);
        click(find(dialog, v -> v instanceof TextView && ((TextView) v).getText().toString().equals("确定")));
        return text;
    }

    @Test
    public void textSavesChangedPixelsUnderIt() throws Exception {
        TextActivity text = enterText("字");
        // The default and the two typefaces of assets/typeface; the last is applied to the text.
        assertEquals(3, ((RecyclerView) text.findViewById(R.id.recycler_picture_typeface)).getAdapter().getItemCount());
        // Position 2 is the last of the three typefaces.
        click(item(text, R.id.recycler_picture_typeface, 2));
        click(text.findViewById(R.id.topbar_right_btn));
        Bitmap out = saved(text);
        int changed = 0;
        // Counts non-white pixels in a 40x20 box around the centre (100, 50), where the text is
        // expected, and the corner at (5, 5) must stay white.
        for (int x = 80; x < 120; x++) for (int y = 40; y < 60; y++) if (out.getPixel(x, y) != Color.WHITE) changed++;
        assertTrue(changed > 0);
        assertEquals(Color.WHITE, out.getPixel(5, 5));
    }

    @Test
    public void emptyTextIsRefused() throws Exception {
        TextActivity text = enterText("");
        assertEquals("请输入文字！", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Besides the toast and the open dialog, no sticker was added.
        assertTrue(((StickerView) text.findViewById(R.id.sticker_view)).isNoneSticker());
    }

    @Test
    public void placedStickerIsInTheSavedJpg() throws Exception {
        ThisUtils.mPictureBitmap = solid(Color.BLUE, 300, 300);
        PsStickerActivity sticker = start(PsStickerActivity.class, 0);
        click(item(sticker, R.id.recycler_sticker_type, 0));
        // One second lets the chosen type's stickers load before the first one is placed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        click(item(sticker, R.id.recycler_sticker, 0));
        click(sticker.findViewById(R.id.top_bar_right_image));
        Bitmap out = saved(sticker);
        int mid = out.getPixel(150, 150), corner = out.getPixel(10, 10);
        // The output is a JPG, so colours are checked against thresholds rather than exact values.
        // The centre, under the placed sticker, must be strongly red and weakly blue, and the
        // corner must still be blue.
        assertTrue(Color.red(mid) > 180 && Color.blue(mid) < 100);
        assertTrue(Color.blue(corner) > 200 && Color.red(corner) < 60);
    }
}
