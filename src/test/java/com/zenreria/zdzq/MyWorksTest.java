/*
 * Tests the works list against real files in the app's audio folder. setUp creates two empty
 * files, starts MyVedioActivity and polls the adapter until the background listing has arrived.
 * Tests then click a row's rename, download or delete control through its view holder, act in the
 * latest dialog, and check both the folder and the adapter. Every click is followed by draining
 * the main looper, so dialogs and list updates have happened before the assertions run.
 */
package com.zenreria.zdzq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenreria.pickmedialib.MediaModel;
import com.zenreria.zdzq.activty.audio.MyVedioActivity;
import com.zenreria.zdzq.adapter.WorkAdapter;

import java.io.File;
import java.time.Duration;
import java.util.function.Predicate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MyWorksTest {
    /**
     * The folder the screen lists, as given by App.getAudioPath; tests create and rename files in
     * it directly.
     */
    private File dir;
    private RecyclerView list;
    private WorkAdapter adapter;

    @Before
    public void setUp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        dir = new File(App.getContext().getAudioPath());
        dir.mkdirs();
        // Both files are empty, because only their names and extensions matter to the list.
        new File(dir, "take1.wav").createNewFile();
        new File(dir, "take2.mp3").createNewFile();
        list = Robolectric.buildActivity(MyVedioActivity.class).setup().get().findViewById(R.id.recycler_work);
        adapter = (WorkAdapter) list.getAdapter();
        // loadAudios lists the folder off the main thread
        long end = System.currentTimeMillis() + 5000;
        // Polls for about 5 s at most. Each round sleeps 20 ms so the background listing can run,
        // then drains the main looper so that the result posted there is delivered. If nothing
        // arrives, the loop just ends and the tests fail on their own assertions.
        while (adapter.getItemCount() == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            idle();
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A depth-first search that tests the view itself before its children and returns the first
     * match, or null when nothing matches.
     */
    private static View find(View v, Predicate<View> p) {
        if (p.test(v)) return v;
        if (!(v instanceof ViewGroup)) return null;
        ViewGroup g = (ViewGroup) v;
        for (int i = 0; i < g.getChildCount(); i++) {
            View hit = find(g.getChildAt(i), p);
            if (hit != null) return hit;
        }
        return null;
    }

    private static View text(View root, String s) {
        // Matches the whole text exactly, not a part of it.
        return find(root, v -> v instanceof TextView && s.equals(((TextView) v).getText().toString()));
    }

    private static View dialogView() {
        // Takes the most recently shown dialog, so it must be called right after the click that
        // opened the wanted one.
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /**
     * Returns -1 for a name that is not in the adapter, and -1 then matches no view holder.
     */
    private int rowOf(String name) {
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getItem(i).getName().equals(name)) return i;
        }
        return -1;
    }

    private void clickOnTake1(int id) {
        list.findViewHolderForAdapterPosition(rowOf("take1.wav")).itemView.findViewById(id).performClick();
        idle();
    }

    private static void dialogAction(String label) {
        text(dialogView(), label).performClick();
        idle();
    }

    @Test
    public void twoFilesGiveTwoRows() {
        assertEquals(2, adapter.getItemCount());
        assertNotNull(text(list, "take1.wav"));
        assertNotNull(text(list, "take2.mp3"));
    }

    @Test
    public void renameKeepsTheExtension() {
        clickOnTake1(R.id.rename);
        EditText edit = (EditText) find(dialogView(), v -> v instanceof EditText);
        // The field is prefilled with the name minus its extension, and the extension is added
        // back on save, so "mix" becomes mix.wav.
        assertEquals("take1", edit.getText().toString());
        edit.setText("mix");
        dialogAction("确定");
        File renamed = new File(dir, "mix.wav");
        assertTrue(renamed.exists());
        assertFalse(new File(dir, "take1.wav").exists());
        MediaModel item = adapter.getItem(rowOf("mix.wav"));
        assertEquals(renamed.getAbsolutePath(), item.getPath());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void renameOntoATakenNameLeavesBothFiles() throws Exception {
        File take3 = new File(dir, "take3.wav");
        take3.createNewFile();
        clickOnTake1(R.id.rename);
        ((EditText) find(dialogView(), v -> v instanceof EditText)).setText("take3");
        dialogAction("确定");
        // take3.wav already exists, so the rename does not happen and neither file is replaced.
        assertTrue(new File(dir, "take1.wav").exists() && take3.exists());
    }

    @Test
    public void downloadCopyKeepsTheExtension() {
        list.findViewHolderForAdapterPosition(rowOf("take2.mp3")).itemView.findViewById(R.id.load).performClick();
        // Moves the main looper's clock 2 s ahead, so tasks posted with a delay also run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The copy is found through the path handed to the media scanner. Its name differs from
        // take2.mp3 but keeps the .mp3 extension.
        String copy = ShadowMediaScannerConnection.getSavedPaths().iterator().next();
        assertTrue(copy.endsWith(".mp3") && !copy.endsWith("take2.mp3") && new File(copy).exists());
    }

    @Test
    public void emptyNameIsRefused() {
        clickOnTake1(R.id.rename);
        ((EditText) find(dialogView(), v -> v instanceof EditText)).setText("");
        dialogAction("确定");
        assertEquals("请输入名称", ShadowToast.getTextOfLatestToast());
        // The dialog stays open after the refusal, so the name can be typed again.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(new File(dir, "take1.wav").exists());
    }

    @Test
    public void deleteRemovesTheFileAfterConfirm() {
        clickOnTake1(R.id.delete);
        // The first click only asks for confirmation and removes nothing.
        assertTrue(new File(dir, "take1.wav").exists());
        dialogAction("确定");
        assertFalse(new File(dir, "take1.wav").exists());
        assertEquals(1, adapter.getItemCount());
        assertEquals("take2.mp3", adapter.getItem(0).getName());
    }

    /** The top bar's back arrow, drawn on the bar's white, shows dark. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void backArrowShowsOnTheWhiteBar() {
        Bitmap bar = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        bar.eraseColor(Color.WHITE);
        ImageView back = list.getRootView().findViewById(R.id.qmui_topbar_item_left_back);
        back.getDrawable().setBounds(0, 0, 48, 48);
        back.getDrawable().draw(new Canvas(bar));
        int dark = 0;
        // Counts pixels whose red channel is under 80. White has red 255, so only marks drawn by
        // the drawable count, and more than 20 of the 2,304 pixels means the arrow is visibly dark
        // on white.
        for (int x = 0; x < 48; x++) for (int y = 0; y < 48; y++) if (Color.red(bar.getPixel(x, y)) < 80) dark++;
        assertTrue(dark > 20);
    }
}
