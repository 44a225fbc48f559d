/*
 * Tests the pickmedialib library. The main test registers Robolectric's fake media provider,
 * inserts three audio rows and starts the picker through PickerMediaContract with a minimum, a
 * maximum and one preselected row. It clicks rows found by name in the adapter's data, then reads
 * the result back through the same contract's parseResult. The other tests check the time
 * formatting in MediaUtils and ImageUtils.combineBitmap on small bitmaps.
 */
package com.zenreria.zdzq;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import androidx.recyclerview.widget.RecyclerView;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.quexin.pickmedialib.R;
import com.zenreria.pickmedialib.*;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.FakeMediaProvider;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PickMediaTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Inserts a row with only a name and a MIME type, then reads back the DATA column that the
     * provider filled in. That path is what the picker later returns, so the assertions compare
     * against it.
     */
    private String insertAudio(String name) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
        Uri uri = app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        try (Cursor c = app.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            c.moveToFirst();
            return c.getString(0);
        }
    }

    /**
     * Clicks the row of each item with that name; the row must be laid out, or no view holder is
     * found.
     */
    private static void click(RecyclerView recycler, String name) {
        List<MediaModel> data = ((BaseQuickAdapter<MediaModel, ?>) recycler.getAdapter()).getData();
        for (int i = 0; i < data.size(); i++) {
            if (data.get(i).getName().equals(name)) recycler.findViewHolderForAdapterPosition(i).itemView.performClick();
        }
    }

    @Test
    public void pickerReturnsCheckedAudiosInOrderBetweenMinAndMax() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        // Registered under MediaStore.AUTHORITY, so the resolver's inserts and the picker's
        // queries both reach this provider.
        Robolectric.buildContentProvider(FakeMediaProvider.class).create(MediaStore.AUTHORITY);
        String a = insertAudio("a.mp3"), b = insertAudio("b.mp3"), c = insertAudio("c.mp3");
        PickerMediaContract contract = new PickerMediaContract();
        // "b" comes preselected; exactly two must be picked.
        ArrayList<MediaModel> preselected = new ArrayList<>(Collections.singletonList(new MediaModel("b.mp3", b)));
        PickerMediaParameter parameter = new PickerMediaParameter().audio().min(2).max(2).pickerData(preselected);
        Activity activity = Robolectric.buildActivity(PickerMediaActivity.class, contract.createIntent(app, parameter))
                .setup().get();
        // Lets the picker's media query finish and its list reach the adapter before the count is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView recycler = activity.findViewById(R.id.recycler_media);
        assertEquals(3, recycler.getAdapter().getItemCount());

        click(recycler, "b.mp3"); // unchecks the preselected item
        click(recycler, "c.mp3");
        activity.findViewById(R.id.picker_confirm).performClick();
        // After b was unchecked only c is checked, one below the minimum of 2, so confirming shows
        // a toast and the picker stays open.
        assertEquals("请至少选择2个", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        click(recycler, "a.mp3");
        // c and a are already checked, so with a maximum of 2 this click is refused and b stays
        // unchecked.
        click(recycler, "b.mp3"); // a third one is refused
        assertEquals("最多只能选择2个", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.picker_confirm).performClick();

        assertTrue(activity.isFinishing());
        PickerMediaResutl result = contract.parseResult(shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        assertTrue(result.isPicker());
        List<MediaModel> picked = result.getResultData();
        assertEquals(2, picked.size());
        // Results keep the order in which rows were checked, c before a, not the order of the
        // rows.
        assertEquals("c.mp3", picked.get(0).getName());
        assertEquals(c, picked.get(0).getPath());
        assertEquals(a, picked.get(1).getPath());

        Activity back = Robolectric.buildActivity(PickerMediaActivity.class, contract.createIntent(app, parameter)).setup().get();
        back.onBackPressed();
        // Leaving with back reports no pick.
        assertFalse(contract.parseResult(shadowOf(back).getResultCode(), shadowOf(back).getResultIntent()).isPicker());
    }

    @Test
    public void timeFormats() {
        // 3,725,000 ms is 3,725 s, which is 1 h 2 min 5 s.
        assertEquals("01:02:05", MediaUtils.updateTime3(3_725_000));
        assertEquals("01:05", MediaUtils.updateTime2(65_000L));
        // The cut runs from whole second 2 to whole second 7.
        assertEquals("裁剪时长：00:00:05", MediaUtils.formatTimeUnit2("裁剪时长：", 7_999L, 2_500L).toString());
    }

    @Test
    public void combineBitmapDrawsOverlayScaledOverBase() {
        Bitmap base = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        base.eraseColor(Color.RED);
        Bitmap overlay = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        overlay.setPixel(0, 0, Color.BLUE);
        // The 2x2 overlay is scaled to the 8x8 base, so its blue pixel at (0,0) covers about the
        // top-left 4x4 block. Its other three pixels were never set and stay transparent, so red
        // shows through at (6,6), and the base itself is left unchanged.
        Bitmap result = ImageUtils.combineBitmap(base, overlay);
        assertEquals(Color.BLUE, result.getPixel(1, 1));
        assertEquals(Color.RED, result.getPixel(6, 6));
        assertEquals(Color.RED, base.getPixel(1, 1));
    }
}
