/*
 * Scans for Wi-Fi networks whose SSID starts with Const.WIFI_PREFIX, lists them, and lets the user
 * pick one and confirm. On confirm, ConnectivityManager is asked for that network, and once it is
 * available the process is bound to it and MainActivity opens. onStart registers wifiScanReceiver
 * and checks location permission before scanning; the receiver refills mScanList, which also backs
 * the adapter. A row click copies its SSID into tv_select_ssid, and the confirm button reads it
 * back from there. mNetworkRequested records whether mNetworkCallback is registered, so a later
 * confirm can release it first.
 */
package com.normelor.receive;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.net.wifi.WifiNetworkSuggestion;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.taldenia.normelor.R;
import com.wbm.sonix.Const;

import java.util.ArrayList;
import java.util.List;

public class DeviceListActivity2 extends Activity {
    /**
     * Cleared before each use, so only the suggestion for the latest SSID is passed to
     * addNetworkSuggestions.
     */
    List<WifiNetworkSuggestion> mNetworkSuggestionlist = new ArrayList<WifiNetworkSuggestion>();
    WifiManager mWifiManager;
    TextView tv_select_ssid;
    ListView lv_scan;
    private ArrayAdapter<String> mArrayAdapter;
    /**
     * The same list object is given to the adapter and refilled in place by the receiver, so the
     * adapter only needs notifyDataSetChanged to show new results.
     */
    private List<String> mScanList;
    ImageView rv_refresh;
    private LayoutInflater mInflator;

    /**
     * Sizes the list to its first row's measured height times the row count, capped at three rows;
     * for example, a 48px row with 5 items gives 144px, and with 2 items gives 96px.
     */
    private void setListViewHeight(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();

        if (listAdapter == null) {
            return;
        }

        LinearLayout.LayoutParams params = null;
        View listItem = listAdapter.getView(0, null, listView);
        // Passing 0 for both measure specs means UNSPECIFIED, so the row reports its natural
        // height.
        listItem.measure(0, 0);
        int item_height = listItem.getMeasuredHeight();
        int item_count = listAdapter.getCount();
        if (item_count <= 3) {
            params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, item_height * item_count);
        } else if (item_count > 3) {
            params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, item_height * 3);
        }
        listView.setLayoutParams(params);
    }

    private ArrayAdapter<String> adapter;
    /**
     * Set after the first requestNetwork call; it tells each later confirm that mNetworkCallback
     * is still registered.
     */
    private boolean mNetworkRequested = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_devicelist2);
        mWifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        mInflator = getLayoutInflater();
        tv_select_ssid = findViewById(R.id.tv_select_ssid);
        lv_scan = findViewById(R.id.lv_scan);
        mScanList = new ArrayList<>();
        rv_refresh = findViewById(R.id.rv_refresh);
        rv_refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only starts a scan; the results reach the list later through wifiScanReceiver.
                mWifiManager.startScan();
            }
        });

        // Rows are inflated from item_scan_wifi, and recycled views reuse the ScanViewHolder kept
        // in their tag.
        mArrayAdapter = new ArrayAdapter<String>(this, R.layout.item_scan_wifi, mScanList) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = convertView;
                final ScanViewHolder holder;
                if (view == null) {
                    view = mInflator.inflate(R.layout.item_scan_wifi, null);
                    holder = new ScanViewHolder();
                    holder.tv_scan_wifi_name = view.findViewById(R.id.tv_scan_wifi_name);
                    view.setTag(holder);
                } else {
                    holder = (ScanViewHolder) view.getTag();
                }
                // Reads mScanList directly, which is the same list handed to the adapter's
                // constructor.
                String ssid = mScanList.get(position);
                holder.tv_scan_wifi_name.setText(ssid);
                return view;
            }
        };
        findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("Allen", "startScan=" + mWifiManager.startScan());

                // Only a row click sets this text, so an empty string means nothing has been
                // picked yet.
                String ssid = tv_select_ssid.getText().toString();
                if (!ssid.equals("")) {
                    bindWifiIntertfaceAndLibInit(ssid);
                } else {
                    Toast.makeText(DeviceListActivity2.this, "Please Select WiFi", Toast.LENGTH_SHORT).show();
                }

            }
        });
        mArrayAdapter.notifyDataSetChanged();
        lv_scan.setAdapter(mArrayAdapter);
        lv_scan.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                tv_select_ssid.setText(mScanList.get(position));
            }
        });
    }

    /**
     * The request asks for Wi-Fi transport that is trusted and not restricted, and drops the
     * internet capability so that a network without internet access can still satisfy it.
     */
    private void bindWifiIntertfaceAndLibInit(String ssid) {
        NetworkRequest.Builder networkRequestBuilder = new NetworkRequest.Builder();
        networkRequestBuilder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        networkRequestBuilder.addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED);
        networkRequestBuilder.addCapability(NetworkCapabilities.NET_CAPABILITY_TRUSTED);
        networkRequestBuilder.removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);

        // When the phone is already on the chosen SSID, no specifier is added, so the request
        // matches the current Wi-Fi network.
        if (!isNetworkConnected(ssid)) {
            // The suggestion is added only when no mobile network is connected.
            if (!isMobileNetworkConnected() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                setNetworkSuggertions(ssid);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                WifiNetworkSpecifier.Builder wifiNetworkSpecifierbuilder = new WifiNetworkSpecifier.Builder();
                wifiNetworkSpecifierbuilder.setSsid(ssid);
                networkRequestBuilder.setNetworkSpecifier(wifiNetworkSpecifierbuilder.build());
            } else {
                // Below Q there is no specifier, so the network is joined through a saved
                // configuration, and onAvailable checks the SSID instead.
                enableNetworkConnect(ssid);
            }
        }

        ConnectivityManager connectivityManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A callback can be registered only once, so the request of an earlier confirm is released
        // first.
        if (mNetworkRequested)
            connectivityManager.unregisterNetworkCallback(mNetworkCallback);
        mNetworkRequested = true;
        connectivityManager.requestNetwork(networkRequestBuilder.build(), mNetworkCallback);
    }

    private void enableNetworkConnect(String ssid) {
        // An existing saved configuration for the SSID is reused; otherwise an open configuration
        // with no password is created.
        WifiConfiguration oldConfig = WifiSupport.isExsits(ssid, this);
        WifiConfiguration config;
        if (oldConfig == null) {
            config = WifiSupport.createWifiConfig(ssid, null, WifiSupport.WifiCipherType.WIFICIPHER_NOPASS);
        } else {
            config = oldConfig;
        }
        // The current Wi-Fi connection is dropped before the configuration is added.
        mWifiManager.disconnect();
        WifiSupport.addNetWork(config, this);
    }

    private void setNetworkSuggertions(String ssid) {
        mNetworkSuggestionlist.clear();
        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        WifiNetworkSuggestion.Builder builder = new WifiNetworkSuggestion.Builder();
        builder.setSsid(ssid);
        // Each call builds exactly one suggestion for the given SSID, marked as needing user
        // interaction.
        builder.setIsUserInteractionRequired(true);
        WifiNetworkSuggestion suggest = builder.build();
        mNetworkSuggestionlist.add(suggest);
        wm.addNetworkSuggestions(mNetworkSuggestionlist);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered here and unregistered in onStop, so scan results are only handled while the
        // screen is visible.
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        registerReceiver(wifiScanReceiver, filter);
        // The scan waits for location permission; otherwise onRequestPermissionsResult starts it
        // once the permission is granted.
        boolean hasPermission = hasPermission();
        if (!hasPermission) {
            requestPermission();
        } else {
            mWifiManager.startScan();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(wifiScanReceiver);
    }

    static class ScanViewHolder {
        TextView tv_scan_wifi_name;
    }

    /**
     * The receiver rebuilds the list from the latest scan. Results are per access point and are
     * not deduplicated, so an SSID seen from two access points is listed twice.
     */
    BroadcastReceiver wifiScanReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context c, Intent intent) {
            String action = intent.getAction();
            if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                if (mScanList.size() > 0) {
                    // Removing the list from itself empties it before it is refilled.
                    mScanList.removeAll(mScanList);
                }
                List<ScanResult> lstResults = mWifiManager.getScanResults();
                Log.d("Allen", "SCAN_RESULTS_AVAILABLE_ACTION =" + lstResults.size());
                for (int i = 0; i < lstResults.size(); i++) {
                    ScanResult result = lstResults.get(i);
                    // Blank SSIDs are skipped, as are any that lack the prefix.
                    if ((!result.SSID.equals("")) && (result.SSID.startsWith(Const.WIFI_PREFIX))) {
                        mScanList.add(result.SSID);
                    }
                }
                mArrayAdapter.notifyDataSetChanged();
            }

        }
    };


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    /**
     * Both location permissions are checked and requested together under one request code.
     */
    private static final String[] PERMISSION_ARR = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
    };
    public static final int PERMISSIONS_REQUEST_CODE_ACCESS_COARSE_LOCATION = 100;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A single denied entry fails the check. If grantResults is empty, for example after a
        // cancelled dialog, the loop never runs and a scan is started anyway.
        if (requestCode == PERMISSIONS_REQUEST_CODE_ACCESS_COARSE_LOCATION) {
            boolean hasAllGranted = true;
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    hasAllGranted = false;
                    break;
                }
            }
            if (hasAllGranted) {
                mWifiManager.startScan();
            } else if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                // A denial is asked again, unless the user chose not to be asked again.
                requestPermission();
            }
        }
    }

    public boolean hasPermission() {
        // Below M, permissions are granted at install time, so this returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String str : PERMISSION_ARR) {
                if (checkSelfPermission(str) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    public void requestPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(PERMISSION_ARR, PERMISSIONS_REQUEST_CODE_ACCESS_COARSE_LOCATION);
        }
    }

    @TargetApi(Build.VERSION_CODES.Q)
    ConnectivityManager.NetworkCallback mNetworkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onLost(Network network) {
            Log.d("Allen", "onLost");
        }

        @Override
        public void onAvailable(Network network) {
            Log.d("Allen", "onAvailable");
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            // Below Q the request has no specifier, so any Wi-Fi network can satisfy it. getSSID
            // returns the name wrapped in quotes, which is why contains is used to compare it with
            // the selected text.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) {
                String ssid = tv_select_ssid.getText().toString();
                if (!mWifiManager.getConnectionInfo().getSSID().contains(ssid))
                    return;
            }
            // Binding sends this process's traffic over the chosen network, even though it has no
            // internet access.
            connectivityManager.bindProcessToNetwork(network);
            // The request stays registered to keep the camera network, so once this screen has
            // finished a later callback only binds the process again.
            if (isFinishing())
                return;
            Intent i = new Intent(DeviceListActivity2.this, MainActivity.class);
            startActivity(i);
            DeviceListActivity2.this.finish();
        }

        @Override
        public void onBlockedStatusChanged(Network network, boolean blocked) {
            super.onBlockedStatusChanged(network, blocked);
        }

        @Override
        public void onUnavailable() {
            super.onUnavailable();
        }
    };

    /**
     * Returns the connected state of the first mobile network found, or false when there is none.
     */
    public boolean isMobileNetworkConnected() {
        boolean isConnected = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = null;
        for (Network netId : connectivityManager.getAllNetworks()) {
            NetworkInfo info = connectivityManager.getNetworkInfo(netId);
            if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                networkInfo = info;
                break;
            }
        }
        isConnected = networkInfo != null && networkInfo.isConnected();

        return isConnected;
    }

    /**
     * Requires both that the current SSID contains the given one and that the last Wi-Fi network
     * found is connected. Because contains is used, "Cam" also matches a current SSID of "Cam2".
     */
    public boolean isNetworkConnected(String ssid) {
        boolean isConnected = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = null;
        // keeps the last Wi-Fi network found
        for (Network netId : connectivityManager.getAllNetworks()) {
            NetworkInfo info = connectivityManager.getNetworkInfo(netId);
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                networkInfo = info;
            }
        }
        isConnected = (mWifiManager.getConnectionInfo().getSSID().contains(ssid) && networkInfo != null && networkInfo.isConnected());

        return isConnected;
    }

    /**
     * Builds the same request as the Q branch of bindWifiIntertfaceAndLibInit, but keeps the
     * internet capability and never touches mNetworkRequested.
     */
    @TargetApi(Build.VERSION_CODES.Q)
    private void connectWif(String ssid) {
        NetworkRequest.Builder networkRequestBuilder = new NetworkRequest.Builder();
        networkRequestBuilder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        networkRequestBuilder.addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED);
        networkRequestBuilder.addCapability(NetworkCapabilities.NET_CAPABILITY_TRUSTED);
        WifiNetworkSpecifier.Builder wifiNetworkSpecifierbuilder = new WifiNetworkSpecifier.Builder();
        wifiNetworkSpecifierbuilder.setSsid(ssid);
        networkRequestBuilder.setNetworkSpecifier(wifiNetworkSpecifierbuilder.build());
        ConnectivityManager connectivityManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        connectivityManager.requestNetwork(networkRequestBuilder.build(), mNetworkCallback);
    }
}
