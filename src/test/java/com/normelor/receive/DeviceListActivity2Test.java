/*
 * Tests DeviceListActivity2 with scan results fed into the shadow WifiManager. The list stays
 * empty until coarse and fine location are granted. After that it shows only the camera networks,
 * and refresh replaces them. Confirm is refused until a row is chosen; then it registers one
 * network callback. Each onAvailable from that callback binds the process to the reported network,
 * but MainActivity is started only the first time. A second test drives the permission request
 * through one denial with the rationale flag set and one without.
 */
package com.normelor.receive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.widget.ListView;
import android.widget.TextView;

import com.taldenia.normelor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceListActivity2Test {
    /**
     * The application's WifiManager, whose shadow supplies the scan results the activity reads.
     */
    private final WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);

    @Test
    public void scansOnceLocationIsGrantedThenJoinsTheChosenCamera() {
        // Two of these four are expected in the list, with SONiX_2 second, so Home and the empty
        // SSID are left out.
        setScanResults("SONiX_1", "Home", "SONiX_2", "");
        DeviceListActivity2 activity = Robolectric.buildActivity(DeviceListActivity2.class).setup().get();
        // Runs anything the activity posted during setup before the still-empty list is checked.
        ShadowLooper.idleMainLooper();
        ListView list = activity.findViewById(R.id.lv_scan);
        assertEquals(0, list.getAdapter().getCount());
        // Without a grant nothing is scanned, and the activity has asked for coarse and fine
        // location in one request.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                request.requestedPermissions);

        // Granting in the shadow application before calling onRequestPermissionsResult makes the
        // activity's later permission checks pass too, as a real grant would.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        ShadowLooper.idleMainLooper();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("SONiX_2", list.getAdapter().getItem(1));

        // Refresh must rescan and replace the old rows rather than add to them: one result gives
        // one row.
        setScanResults("SONiX_3");
        activity.findViewById(R.id.rv_refresh).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, list.getAdapter().getCount());

        // Confirm with nothing chosen only shows a toast and registers no network callback.
        activity.findViewById(R.id.btn_confirm).performClick();
        assertEquals("Please Select WiFi", ShadowToast.getTextOfLatestToast());
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        assertTrue(shadowOf(connectivity).getNetworkCallbacks().isEmpty());

        // Choosing row 0 copies its SSID into the selection label; confirm then registers exactly
        // one callback and leaves the screen open while it waits for the network.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertEquals("SONiX_3", ((TextView) activity.findViewById(R.id.tv_select_ssid)).getText().toString());
        activity.findViewById(R.id.btn_confirm).performClick();
        assertEquals(1, shadowOf(connectivity).getNetworkCallbacks().size());
        assertFalse(activity.isFinishing());

        // ShadowNetwork.newInstance builds a Network with the given id; 7 and 8 only need to
        // differ.
        Network camera = ShadowNetwork.newInstance(7);
        // Calling the registered callback's onAvailable by hand acts as the system reporting the
        // network. The process must be bound to it, MainActivity started and the picker finished.
        shadowOf(connectivity).getNetworkCallbacks().iterator().next().onAvailable(camera);
        assertEquals(camera, connectivity.getBoundNetworkForProcess());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());

        // The camera network comes back later: the process is bound to it again, and no second
        // MainActivity is started.
        shadowOf(activity).clearNextStartedActivities();
        Network again = ShadowNetwork.newInstance(8);
        shadowOf(connectivity).getNetworkCallbacks().iterator().next().onAvailable(again);
        assertEquals(again, connectivity.getBoundNetworkForProcess());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void asksAgainAfterADenialButNotOnceTheUserSaidNotToAskAgain() {
        // Nothing is granted, so setup ends with a location request.
        DeviceListActivity2 activity = Robolectric.buildActivity(DeviceListActivity2.class).setup().get();
        ShadowActivity.PermissionsRequest first = shadowOf(activity).getLastRequestedPermission();
        int[] denied = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};
        // With the rationale flag set for fine location, a denial is an ordinary refusal, and the
        // activity must ask again with a new request.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        activity.onRequestPermissionsResult(first.requestCode, first.requestedPermissions, denied);
        ShadowActivity.PermissionsRequest second = shadowOf(activity).getLastRequestedPermission();
        assertNotSame(first, second);

        // With the flag cleared, a denial means the user chose not to be asked again, so no new
        // request is made and the last one stays the same object.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, false);
        activity.onRequestPermissionsResult(second.requestCode, second.requestedPermissions, denied);
        assertSame(second, shadowOf(activity).getLastRequestedPermission());
    }

    /**
     * Builds one ScanResult per SSID, each with the capability string [ESS], and replaces the
     * shadow's scan list with them.
     */
    private void setScanResults(String... ssids) {
        List<ScanResult> results = new ArrayList<>();
        for (String ssid : ssids) {
            ScanResult result = new ScanResult();
            result.SSID = ssid;
            result.capabilities = "[ESS]";
            results.add(result);
        }
        shadowOf(wifi).setScanResults(results);
    }
}
