package com.zenreria.zdzq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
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

import com.zenreria.zdzq.activty.picter.MosaicActivity;
import com.zenreria.zdzq.activty.picter.PsFilterActivity;
import com.zenreria.zdzq.activty.picter.PsGraffitiActivity;
import com.zenreria.zdzq.activty.picter.PsStickerActivity;
import com.zenreria.zdzq.activty.picter.TextActivity;
import com.zenreria.zdzq.util.ThisUtils;
import com.zero.magicshow.stickers.StickerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

@RunWith(RobolectricTestRunner.class)
public class PictureEditorsTest {
    private Set<File> before;

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        before = files();
    }

    private static Set<File> files() {
        return new HashSet<>(Arrays.asList(new File(App.getContext().getImgPath()).listFiles()));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Runs the main looper (worker threads run meanwhile) until done, for 8 s at most. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 8000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** The one picture the editor has saved. */
    private Bitmap saved() throws InterruptedException {
        waitFor(() -> files().size() > before.size());
        Thread.sleep(100);
        Set<File> made = files();
        made.removeAll(before);
        assertEquals(1, made.size());
        return BitmapFactory.decodeFile(made.iterator().next().getPath());
    }

    private static Bitmap solid(int color, int w, int h) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        return b;
    }

    private static String pictureFile(int color) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "in.png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            solid(color, 200, 100).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f.getPath();
    }

    private static <T extends Activity> T start(Class<T> cls, String picture) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls).putExtra("Picture", picture);
        T a = Robolectric.buildActivity(cls, intent).setup().get();
        for (int i = 0; i < 3; i++) idle();
        return a;
    }

    /** A finger stroke across the middle of the view. */
    private static void stroke(View v) {
        float y = v.getHeight() / 2f, x0 = v.getWidth() * .2f, x1 = v.getWidth() * .8f;
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x0, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x1, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x1, y, 0));
        idle();
    }

    private static View find(View v, Predicate<View> p) {
        if (p.test(v)) return v;
        if (!(v instanceof ViewGroup)) return null;
        ViewGroup g = (ViewGroup) v;
        for (int i = 0; i < g.getChildCount(); i++) {
            View found = find(g.getChildAt(i), p);
            if (found != null) return found;
        }
        return null;
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    private static void clickItem(Activity a, int listId, int position) {
        ((RecyclerView) a.findViewById(listId)).findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    private static boolean near(int a, int b) {
        for (int shift : new int[]{16, 8, 0}) {
            if (Math.abs((a >> shift & 255) - (b >> shift & 255)) > 40) return false;
        }
        return true;
    }

    @Test
    public void mosaicStrokeChangesOnlyTheStroke() throws Exception {
        // Columns of black and white: a mosaic block over them turns grey.
        Bitmap stripes = solid(Color.WHITE, 200, 200);
        for (int x = 0; x < 200; x += 2) for (int y = 0; y < 200; y++) stripes.setPixel(x, y, Color.BLACK);
        ThisUtils.mPictureBitmap = stripes;
        MosaicActivity mosaic = start(MosaicActivity.class, null);
        stroke(mosaic.findViewById(R.id.mosaic_view));
        click(mosaic, R.id.topbar_right_btn);
        Bitmap out = saved();
        int mid = out.getPixel(100, 100);
        assertTrue(mid != Color.BLACK && mid != Color.WHITE);
        for (int x = 0; x < 200; x++) assertEquals(stripes.getPixel(x, 5), out.getPixel(x, 5));
    }

    @Test
    public void greyFilterSavesGreyPixels() throws Exception {
        int blue = 0xFF3366CC;
        PsFilterActivity filter = start(PsFilterActivity.class, pictureFile(blue));
        waitFor(() -> !filter.getMRecordBitmap().isEmpty());
        for (int i = 0; i < 3; i++) idle();
        clickItem(filter, R.id.recycler_filter, 1);
        click(filter, R.id.qmui_dialog_edit_right_icon);
        int c = saved().getPixel(100, 50);
        assertTrue(Color.red(c) == Color.green(c) && Color.green(c) == Color.blue(c));
        assertNotEquals(blue, c);
    }

    @Test
    public void graffitiStrokeSavesItsColour() throws Exception {
        PsGraffitiActivity graffiti = start(PsGraffitiActivity.class, pictureFile(Color.WHITE));
        View view = graffiti.findViewById(R.id.graffiti);
        waitFor(() -> view.getVisibility() == View.VISIBLE);
        for (int i = 0; i < 3; i++) idle();
        stroke(view);
        click(graffiti, R.id.qmui_dialog_edit_right_icon);
        Bitmap out = saved();
        assertEquals(Color.rgb(0, 255, 255), out.getPixel(100, 50));
        assertEquals(Color.WHITE, out.getPixel(100, 5));
    }

    private TextActivity startText() throws Exception {
        ThisUtils.mPictureBitmap = solid(Color.WHITE, 200, 100);
        TextActivity text = start(TextActivity.class, null);
        RecyclerView colors = text.findViewById(R.id.recycler_picture_color);
        waitFor(() -> colors.getAdapter().getItemCount() > 0);
        click(text, R.id.qib_add);
        return text;
    }

    private static void enterText(String s) {
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((EditText) find(dialog, v -> v instanceof EditText)).setText(s);
        find(dialog, v -> v instanceof TextView && ((TextView) v).getText().toString().equals("确定")).performClick();
        idle();
    }

    @Test
    public void textSavesChangedPixelsUnderIt() throws Exception {
        TextActivity text = startText();
        enterText("字");
        click(text, R.id.topbar_right_btn);
        Bitmap out = saved();
        int changed = 0;
        for (int x = 80; x < 120; x++) for (int y = 40; y < 60; y++) if (out.getPixel(x, y) != Color.WHITE) changed++;
        assertTrue(changed > 0);
        assertEquals(Color.WHITE, out.getPixel(5, 5));
    }

    @Test
    public void emptyTextIsRefused() throws Exception {
        TextActivity text = startText();
        enterText("");
        assertEquals("请输入文字！", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(((StickerView) text.findViewById(R.id.sticker_view)).isNoneSticker());
    }

    @Test
    public void placedStickerIsInTheSavedJpg() throws Exception {
        ThisUtils.mPictureBitmap = solid(Color.BLUE, 300, 300);
        PsStickerActivity sticker = start(PsStickerActivity.class, null);
        clickItem(sticker, R.id.recycler_sticker_type, 0);
        for (int i = 0; i < 10; i++) idle();
        clickItem(sticker, R.id.recycler_sticker, 0);
        click(sticker, R.id.top_bar_right_image);
        Bitmap out = saved();
        assertTrue(near(0xe53935, out.getPixel(150, 150)));
        assertTrue(near(Color.BLUE, out.getPixel(10, 10)));
    }
}
