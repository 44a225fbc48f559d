/*
 * Robolectric tests of the camera screen and the photo save screen, with camera and storage
 * permissions granted before each test. One test turns on the countdown and presses the shutter.
 * It checks that nothing starts within two seconds, then polls until the save screen is started
 * with a non-empty .jpg path and the camera finishes. Another picks the size popup's second action
 * and checks that a new camera screen lays its preview out in that ratio. The last taps save twice
 * on one picture and expects a single new copy.
 */
package com.zenreria.zdzq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.qmuiteam.qmui.widget.popup.QMUIQuickAction;
import com.zenreria.zdzq.activty.picter.CameraActivity;
import com.zenreria.zdzq.activty.picter.PsSaveActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CameraTest {
    private final ShadowLooper looper = shadowOf(Looper.getMainLooper());

    @Before
    public void grant() {
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.CAMERA, Manifest.permission.MANAGE_EXTERNAL_STORAGE);
    }

    private CameraActivity startCamera() {
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class).setup().get();
        // Idling runs the work the screen posted during setup before the test acts.
        looper.idle();
        return camera;
    }

    @Test
    public void countdownShutterOpensSaveScreenWithJpg() throws Exception {
        CameraActivity camera = startCamera();
        camera.findViewById(R.id.qib_count_down).performClick();
        camera.findViewById(R.id.qib_take_photo).performClick();
        looper.idleFor(Duration.ofSeconds(2));
        // After two seconds of looper time nothing has started, so the countdown holds the shutter
        // at least that long.
        assertNull(shadowOf(camera).getNextStartedActivity());
        Intent next = null;
        // Each round sleeps 50 ms of real time for work outside the main looper and then advances
        // the looper by 500 ms, for up to 40 rounds.
        for (int i = 0; i < 40 && next == null; i++) {
            Thread.sleep(50);
            looper.idleFor(Duration.ofMillis(500));
            next = shadowOf(camera).getNextStartedActivity();
        }
        assertEquals(PsSaveActivity.class.getName(), next.getComponent().getClassName());
        File photo = new File(next.getStringExtra("Picture"));
        assertTrue(photo.getName().endsWith(".jpg") && photo.length() > 0);
        assertTrue(camera.isFinishing());
    }

    private static void collectActions(View v, List<View> out) {
        // Depth-first, so the actions are listed in layout order.
        if (v instanceof QMUIQuickAction.ItemView) out.add(v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collectActions(g.getChildAt(i), out);
        }
    }

    @Test
    public void chosenSizeIsTheSizeOnNextStart() throws Exception {
        startCamera().findViewById(R.id.qib_size).performClick();
        looper.idle();
        // The size popup is the newest window; its second action is 3:4.
        Class<?> wmg = Class.forName("android.view.WindowManagerGlobal");
        // The private mViews list of WindowManagerGlobal holds the root view of each added window,
        // which is how the popup's view is reached.
        java.lang.reflect.Field field = wmg.getDeclaredField("mViews");
        field.setAccessible(true);
        List<?> windows = (List<?>) field.get(wmg.getMethod("getInstance").invoke(null));
        List<View> actions = new ArrayList<>();
        collectActions((View) windows.get(windows.size() - 1), actions);
        actions.get(1).performClick();
        looper.idle();

        // A second, fresh camera screen must restore the choice, so the ratio survives a restart.
        View container = startCamera().findViewById(R.id.fl_camera_container);
        assertEquals("3:4", ((ConstraintLayout.LayoutParams) container.getLayoutParams()).dimensionRatio);
        // Checking the measured height over width, within 0.02 of 4/3, shows the ratio was laid
        // out and not only set.
        assertEquals(4f / 3, (float) container.getHeight() / container.getWidth(), 0.02f);
    }

    @Test
    public void savingTwiceMakesOneCopy() throws Exception {
        File src = new File(App.getContext().getCacheTempPath(), "camera_test.jpg");
        try (FileOutputStream out = new FileOutputStream(src)) {
            Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        File dir = new File(App.getContext().getImgPath());
        // Counting existing files first keeps the check independent of earlier content.
        int before = dir.exists() ? dir.list().length : 0;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PsSaveActivity.class)
                .putExtra("Picture", src.getPath());
        PsSaveActivity save = Robolectric.buildActivity(PsSaveActivity.class, intent).setup().get();
        View button = save.findViewById(R.id.qtv_save);
        button.performClick();
        for (int i = 0; i < 40 && !save.isFinishing(); i++) {
            Thread.sleep(50);
            looper.idle();
        }
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(save).getResultCode());
        // A second click on the finished screen must add no further file.
        button.performClick();
        looper.idle();
        File[] copies = dir.listFiles();
        assertEquals(before + 1, copies.length);
        boolean same = false;
        // One file must match the source's length in bytes.
        for (File f : copies) same |= f.length() == src.length();
        assertTrue(same);
    }
}
