/*
 * Tests DeviceListActivity: it lists camera networks and validates the typed password and static
 * address. It then joins the chosen network through WifiManager and saves the choice in the
 * NormeLorSetting preferences. Before each test GPS is reported on and three networks are in
 * range. start() idles the main looper so the first scan can fill the list. The join test follows
 * the result into MainActivity.onActivityResult. The timing tests step the paused main looper to
 * show when the screen finishes or gives up.
 */
package com.normelor.receive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.taldenia.normelor.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceListActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    /**
     * The same preference file the activity reads its saved camera from and writes the joined one
     * to, so tests can seed it beforehand and read it back afterwards.
     */
    private final SharedPreferences saved = app.getSharedPreferences("NormeLorSetting", Context.MODE_PRIVATE);

    @Before
    public void locationOnAndCamerasInRange() {
        // Scanning only happens with location on; scanningNeedsLocationOn turns this provider off
        // again.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        List<ScanResult> results = new ArrayList<>();
        // SONiX_1 is WEP, which later gives the joined configuration a WEP key. Home is WPA2 and
        // must be left out of the list.
        for (String[] network : new String[][] {{"SONiX_1", "[WEP][ESS]"}, {"Home", "[WPA2-PSK-CCMP][ESS]"}, {"SONiX_2", "[ESS]"}}) {
            ScanResult result = new ScanResult();
            result.SSID = network[0];
            result.capabilities = network[1];
            results.add(result);
        }
        shadowOf(wifi).setScanResults(results);
    }

    @Test
    public void scanningNeedsLocationOn() {
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        DeviceListActivity activity = start().get();
        // With location off, a toast asks the user to turn it on and no adapter is ever set, so
        // getAdapter returns null rather than an empty adapter.
        assertEquals(activity.getString(R.string.please_open_Location_service), ShadowToast.getTextOfLatestToast());
        assertEquals(null, ((ListView) activity.findViewById(R.id.wifi_list)).getAdapter());
    }

    @Test
    public void listsTheCamerasWithTheSavedOneChosenAndItsPasswordShown() {
        // Seeding SSID and PASSWORD before start makes SONiX_2, the second row, the chosen one,
        // with its mark shown and its password filled in.
        saved.edit().putString("SSID", "SONiX_2").putString("PASSWORD", "abcde").commit();
        DeviceListActivity activity = start().get();
        ListView list = activity.findViewById(R.id.wifi_list);
        assertEquals(2, list.getAdapter().getCount());
        View chosen = list.getAdapter().getView(1, null, list);
        assertEquals(View.VISIBLE, chosen.findViewById(R.id.is_connect).getVisibility());
        // Only the saved network's row shows the is_connect mark; the others are INVISIBLE, so
        // they keep their space.
        assertEquals(View.INVISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.is_connect).getVisibility());
        EditText password = activity.findViewById(R.id.password_input);
        assertEquals("abcde", password.getText().toString());

        ImageView eye = activity.findViewById(R.id.show_password_btn);
        // The eye toggles. The first click shows the password as plain text with the checked icon,
        // and the second makes it a password field again.
        eye.performClick();
        assertEquals(InputType.TYPE_CLASS_TEXT, password.getInputType());
        assertEquals(R.drawable.ic_show_password_checked, shadowOf(eye.getDrawable()).getCreatedFromResId());
        eye.performClick();
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType());
    }

    @Test
    public void nextRefusesNoChoiceABadPasswordAndABadAddress() {
        DeviceListActivity activity = start().get();
        // No selection is refused before the password or the address is looked at, so a valid
        // address here still gives the selection toast.
        assertRefused(activity, "", "10", "Please select wifi.");
        ListView list = activity.findViewById(R.id.wifi_list);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // A four-character password is refused for the WEP network; five characters pass, since
        // the later cases reach the address check.
        assertRefused(activity, "1234", "10", "Password length invalid.");
        // The address field takes only the host number: non-digits are refused, and 4 and 250 fall
        // just outside the accepted range of 5 to 249.
        assertRefused(activity, "", "ten", "IP invalid.");
        assertRefused(activity, "12345", "4", "IP range invalid. (192.168.0.5 ~ 192.168.0.249)");
        assertRefused(activity, "12345", "250", "IP range invalid. (192.168.0.5 ~ 192.168.0.249)");
    }

    @Test
    public void nextJoinsTheCameraThenSavesAndReturnsIt() {
        // Home is saved first so the test can see the activity disable it while joining and enable
        // it again when paused.
        WifiConfiguration home = new WifiConfiguration();
        home.SSID = "\"Home\"";
        int homeId = wifi.addNetwork(home);
        ActivityController<DeviceListActivity> controller = start();
        DeviceListActivity activity = controller.get();
        choose(activity, "12345", "10");
        // After 100 ms of looper time the join has run, but the phone is not yet reported as
        // connected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse(shadowOf(wifi).isNetworkEnabled(homeId));
        // Index 1, because Home was configured first and the camera's configuration follows it.
        WifiConfiguration camera = wifi.getConfiguredNetworks().get(1);
        assertEquals("\"SONiX_1\"", camera.SSID);
        // SSID and WEP key are stored quoted, as CreateWifiInfo does for type 1. The typed host
        // number 10 becomes a static address with a /24 prefix.
        assertEquals("\"12345\"", camera.wepKeys[0]);
        assertEquals("192.168.0.10/24", camera.getStaticIpConfiguration().getIpAddress().toString());
        // The first value of the pair is the id last passed to enableNetwork, and it must be the
        // camera's.
        assertEquals(camera.networkId, (int) shadowOf(wifi).getLastEnabledNetwork().first);

        // Reporting the camera's SSID as the current connection lets the activity, within one more
        // second of looper time, save the choice and finish.
        WifiInfo joined = ShadowWifiInfo.newInstance();
        shadowOf(joined).setSSID("SONiX_1");
        shadowOf(wifi).setConnectionInfo(joined);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(activity.isFinishing());
        assertEquals("SONiX_1", saved.getString("SSID", null));
        assertEquals("12345", saved.getString("PASSWORD", null));
        // ENTYPE 1 is getAuth's WEP code, and IPADDR holds the full address built from the typed
        // host number.
        assertEquals(1, saved.getInt("ENTYPE", -1));
        assertEquals("192.168.0.10", saved.getString("IPADDR", null));
        Intent result = shadowOf(activity).getResultIntent();
        // The result intent carries "PASSWORD" under RESULT.
        assertEquals("PASSWORD", result.getStringExtra("RESULT"));

        ActivityController<MainActivity> mainController = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mainController.get();
        // Feeding the result to a fresh MainActivity with its setup request code must load the
        // saved SSID and password and turn on its connection check.
        main.onActivityResult(main.ACTIVITY_TYPE_SETUP, shadowOf(activity).getResultCode(), result);
        assertEquals("SONiX_1", main.StrTargetSSID);
        assertEquals("12345", main.StrTargetPWD);
        assertTrue(main.mbCheckConnection);
        mainController.pause().stop().destroy();

        // Pausing the picker must enable again the saved networks it disabled, Home among them.
        controller.pause().stop();
        assertTrue(shadowOf(wifi).isNetworkEnabled(homeId));
    }

    @Test
    public void givesUpAfterThirtySecondsWithoutTheCamera() {
        DeviceListActivity activity = start().get();
        // An empty password is accepted for this WEP network, unlike the four-character one
        // refused above.
        choose(activity, "", "10");
        // No connection info is set, so the camera never appears. 29 seconds pass with no toast,
        // and the 30th brings the failure toast while the screen stays open for another try.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Unable to connect: Cannot connect to camera, please try again.", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void authCodesFollowTheCapabilities() {
        // EAP wins over WPA2 and WPA2 wins over WPA, an empty string is open (0), and anything
        // unmatched, such as [WPS], is 5.
        assertEquals(4, DeviceListActivity.getAuth("[WPA2-EAP-CCMP]"));
        assertEquals(3, DeviceListActivity.getAuth("[WPA2-PSK-CCMP]"));
        assertEquals(2, DeviceListActivity.getAuth("[WPA-PSK-TKIP]"));
        assertEquals(1, DeviceListActivity.getAuth("[WEP]"));
        assertEquals(0, DeviceListActivity.getAuth(""));
        assertEquals(5, DeviceListActivity.getAuth("[WPS]"));
    }

    /** Starts the screen and lets its first scan run. */
    private ActivityController<DeviceListActivity> start() {
        ActivityController<DeviceListActivity> controller = Robolectric.buildActivity(DeviceListActivity.class).setup();
        // idleFor runs tasks due within 300 ms, and the idle after it runs whatever those tasks
        // posted for now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static void choose(DeviceListActivity activity, String password, String address) {
        ListView list = activity.findViewById(R.id.wifi_list);
        // Row 0 is SONiX_1, the WEP network, which the join test's checks depend on.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        ((EditText) activity.findViewById(R.id.password_input)).setText(password);
        ((EditText) activity.findViewById(R.id.static_ip_input)).setText(address);
        // The next-step layout is the control that validates the fields and joins the network.
        activity.findViewById(R.id.next_step_layout).performClick();
    }

    /**
     * Fields are set without choosing a row, so a choice made earlier stays chosen between calls.
     */
    private static void assertRefused(DeviceListActivity activity, String password, String address, String toast) {
        ((EditText) activity.findViewById(R.id.password_input)).setText(password);
        ((EditText) activity.findViewById(R.id.static_ip_input)).setText(address);
        activity.findViewById(R.id.next_step_layout).performClick();
        // Each refusal must show its reason as the latest toast.
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }
}
