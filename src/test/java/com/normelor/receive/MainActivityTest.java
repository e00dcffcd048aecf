package com.normelor.receive;

import static com.normelor.receive.Looping.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.wifi.WifiManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.taldenia.normelor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * MainActivity without a camera: its connect loop is never let run, so no stream thread starts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    @Test
    public void opensWithItsVersionAndAsksToTurnWifiOn() {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals("App Version: 1.0", text(activity, R.id.text_app_version));
        assertEquals("Please go to phone system setting page to set WiFi", text(activity, R.id.ConnectionState));
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("Please turn on Wi-Fi to reach the camera", ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        dialog.findViewById(R.id.positive_btn).performClick();
        assertTrue(wifi.isWifiEnabled());
    }

    @Test
    public void radarLineButtonAndPictureTapToggleTheirViews() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View line = activity.findViewById(R.id.iv_radar_line);
        activity.findViewById(R.id.iv_radar_line_click).performClick();
        assertEquals(View.INVISIBLE, line.getVisibility());
        activity.findViewById(R.id.iv_radar_line_click).performClick();
        assertEquals(View.VISIBLE, line.getVisibility());

        activity.findViewById(R.id.view_placeholder).performClick();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.tv_title).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.bot_layout).getVisibility());
        activity.findViewById(R.id.view_placeholder).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_title).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bot_layout).getVisibility());
    }

    @Test
    public void pictureTurnedDownStaysDownAfterARestart() {
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        first.get().findViewById(R.id.iv_switch_up_or_down_view).performClick();
        first.pause().stop().destroy();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.show(cornerJpeg());
        Bitmap shown = ((BitmapDrawable) activity.jpgView.getDrawable()).getBitmap();
        assertEquals(Color.WHITE, shown.getPixel(4, 44) | 0xff0f0f0f);
        assertEquals(Color.BLACK, shown.getPixel(4, 4) & 0xfff0f0f0);
    }

    @Test
    public void snapshotButtonSavesThePictureOnlyWhileTheStatusIsEmpty() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.show(cornerJpeg());
        activity.findViewById(R.id.live_snapshot).performClick();
        assertFalse(waitUntil(() -> ShadowToast.getLatestToast() != null, 1000));

        activity.ConnectText.setText("");
        activity.findViewById(R.id.live_snapshot).performClick();
        assertTrue(waitUntil(() -> "save success".equals(ShadowToast.getTextOfLatestToast()), 5000));
        File[] saved = activity.getFilesDir().listFiles((dir, name) -> name.endsWith(".jpg"));
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.jpg"));
    }

    @Test
    public void folderAndSettingsButtonsOpenTheirScreens() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.iv_folder).performClick();
        assertEquals(BrowserPicActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertFalse(activity.isFinishing());

        activity.findViewById(R.id.set_cam).performClick();
        assertEquals(DeviceListActivity2.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backKeyFinishes() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void postedCodesSetTheStatusText() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String[][] expected = {{"14", "Unable to connect: Cannot connect to camera, please try again."},
                {"102", "ERR : 102"}, {"301", "ERR : 301"}, {"302", "ERR : 302"}};
        for (String[] code : expected) {
            activity.PostReconnect(Integer.parseInt(code[0]));
            ShadowLooper.idleMainLooper();
            assertEquals(code[1], text(activity, R.id.ConnectionState));
        }
        activity.PostSSID(600, "SONiX_1");
        ShadowLooper.idleMainLooper();
        assertEquals("SSID : SONiX_1", text(activity, R.id.ConnectionState));
    }

    /** A 64x48 black JPEG with a white top-left corner. */
    private static byte[] cornerJpeg() {
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLACK);
        Paint white = new Paint();
        white.setColor(Color.WHITE);
        canvas.drawRect(0, 0, 16, 16, white);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
        return jpeg.toByteArray();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
