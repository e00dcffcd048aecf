/*
 * Drives a live camera preview over Wi-Fi: it joins or waits for the device network, starts worker
 * threads that talk to the camera at NormeLor_IP, and shows the JPEG frames they post back through
 * one main-thread Handler. Control passes from the lifecycle callbacks into the rConnectDevice
 * retry loop, which calls StartListenThread once a connection is accepted, while the checkHB
 * watchdog restarts that loop after about eight seconds without a frame or heartbeat. Workers
 * report ports, frames, heartbeats, firmware data and failures as messages to mMsgHandler, which
 * updates the FPS counter and status text and tears every stream down on failure. Streams are
 * stopped on background threads because StopListenThread blocks while it polls each thread. A
 * view-direction state, kept in status and two axis fields and persisted across pauses, decides
 * how each frame is flipped before display.
 */
package com.normelor.receive;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.taldenia.normelor.R;
import com.wbm.sonix.Const;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.List;

public class MainActivity extends Activity {
    private static final String SSID_PREFIX = "SONiX";
    /**
     * Formats the timestamp that names images saved by the snapshot button; it is used from a
     * background thread started by that button.
     */
    private SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    public static long FPS_MAX_INTERVAL = 1000000000;
    /**
     * A measured rate below this blanks the preview instead of drawing the frame; the FPS is
     * computed with whole-number division, so any rate under one frame per second counts as 0.
     */
    public final int MIN_FPS_FOR_DISPLAY = 1;

    public final int STATE_APP_RESUME = 11;
    public final int STATE_APP_PAUSE = 12;
    public final int STATE_APP_STOP = 13;
    public final int STATE_APP_FORCE_QUIT = 14;

    public final int APP_START_NORMAL = 0;
    public final int APP_BEGIN_SETUP = 1;
    public final int APP_AFTER_SETUP = 2;
    public final int APP_STOP_BY_DEVICE = 3;
    public final int APP_STOP_BY_MENUAL = 4;
    /**
     * Holds values from both the APP_* and the STATE_APP_* families; the only value tested here is
     * STATE_APP_STOP, which stops the failure path from restarting the connect loop.
     */
    public int miAPPState = APP_START_NORMAL;

    ImageView jpgView;
    TextView  ConnectText;
    TextView  FPSText;
    TextView  AppVerText;
    TextView  FwVerText;
    TextView tv_title;//标题
    ImageView setView;
    ImageView snapshotView;
    ImageView soundView;
    ImageView recordView;
    ImageView RetryButton;
    ImageView bkView;
    ImageView lineView;

    public final int MODE_PORTRAIT = 1;
    public final int MODE_LANDSCAPE = 0;
    public final int ACTIVITY_TYPE_SETUP = 1;

    Handler  mMsgHandler = null;
    /**
     * Starts at 30 on the first frame after a reset, so frames show before the first one-second
     * measurement is complete.
     */
    double nowFPS = 0;
    LinearLayout buttonLayoutView;
    RelativeLayout titleLayoutView;
    private LinearLayout bot_layout;//底部布局
    Intent Serviceintent = null;
    double new_h = 0;
    String StrTargetSSID = "SONiX";
    String StrTargetPWD = "iNormeLorAPPWD";
    String StrTargetChannel = "1";
    String StrStaticIP = "192.168.0.5";
    int intTargetEntype = 0;
    boolean show_click = true;
    /**
     * False means the next frame message restarts the FPS window; set back to false on setup,
     * password results and stream teardown.
     */
    boolean mbGetFirstImage = false;
    long start_time;
    long now_time;
    /**
     * Frames counted in the current FPS window; reset to 0 after each report, so the next frame
     * opens a new window.
     */
    int miImageCount = 0;
    /**
     * Starts at -1 so that it matches neither orientation constant until onStart measures the
     * screen.
     */
    int miCurrOrientation = -1;
    int view_mode;
    SharedPreferences settings;
    Display display = null;
    /**
     * Shared decode options; inSampleSize is set to 1 in onCreate, so frames decode at full size.
     */
    BitmapFactory.Options options;
    boolean isRecording = false;
    boolean record = false;

    NormeLorSendAudioDataThread mNormeLorSendAudioDataThread = null;

    NormeLorSendSnapshotCMDThread mNormeLorSendSnapshotCMDThread = null;
    NormeLorListenSnapshotDataThread mNormeLorListenSnapshotDataThread = null;

    NormeLorListenAudioDataThread mNormeLorListenAudioDataThread = null;
    NormeLorTWCCMDThread mNormeLorTwcThread = null;
    NormeLorSendHBThread mNormeLorSendHBThread = null;
    NormeLorListenDataThread mNormeLorListerDataThread = null;
    /**
     * Camera address passed to the heartbeat thread when the streams start.
     */
    public final String NormeLor_IP = NormeLorMSG.CAMERA_HOST;
    NormeLorRecordThread mNormeLorRecordThread = null;
    Handler mMessageHandler = null;
    boolean mfsnapshot = false;
    /**
     * Counts snapshot-buffer messages since the button was last re-enabled; only the first one is
     * saved.
     */
    int snapshot_tmp = 0;
    int audio_tmp = 0;
    boolean sound = true;
    boolean snapshot = false;
    /**
     * Main-thread handler that carries both the rConnectDevice retry loop and the once-a-second
     * checkHB watchdog, so removeCallbacks on it can cancel either one.
     */
    Handler mhConnectDevice = new Handler();
    Handler mhDisconnectDevice = new Handler();
    Handler mhEnabledAllNetwork = new Handler();

    byte[] resolutionBuffer = null;
    boolean isEnableNetwork = false;
    boolean bIsConnecting = false;
    /**
     * Gate for the connect loop: rConnectDevice returns at once and stops reposting itself while
     * this is false, which is how onPause, onStop and a successful connection end the loop.
     */
    boolean mbCheckConnection = false;
    Handler mhScanDeivce = new Handler();
    /**
     * Counts connect attempts; the network is re-added or re-enabled only when it is a multiple of
     * 10.
     */
    int mRetryCount = 0;
    int mReScanCount = 0;
    WifiAdmin mWifiAdm = null;
    WifiManager mWifiManager = null;
    ConnectivityManager mConnManager = null;
    NetworkInfo mWifiInfo = null;
    List<String> mSSIDList;
    List<ScanResult> mScanWiFiList;
    /**
     * SSID of the device network the phone was already on, without quotes; cleared in onPause.
     */
    String gl_currSSID;
    private PowerManager.WakeLock mWakeLock;

    /**
     * True once onStart or onResume has started connecting; StopListenThread sets it back to
     * false, so onResume only reconnects after the streams have been stopped.
     */
    boolean isDoConnect = false;
    /**
     * Liveness flag set by heartbeat messages and by each decoded frame, and cleared by checkHB on
     * every tick.
     */
    boolean isGetHB = false;
    /**
     * True when the phone is on a device network whose SSID differs from the stored target; the
     * connect loop then re-enables that network instead of adding the stored one.
     */
    boolean isPreConnect = false;
    private boolean isSwitchView;
    /**
     * Toggled by taps on the placeholder view to hide or show the title and bottom bar.
     */
    private boolean isHidenOtherView = false;
    private ImageView ivSwitchView;
    private ImageView ivSwitchUpOrDown;
    private ImageView ivRadarLineView;
    boolean isShowRadarLine = true;//默认显示雷达线

    /**
     * 4：转向左上
     * 5：转向左下
     * 6：转向右上
     * 7：转向右下
     */
    private int cameraArrow = 4;//后摄像头箭头方向

    /**
     * Values 0 to 3 are the single-axis choices kept in arrowLeftRight and arrowTopBottom; values
     * 4 to 7 are the combined results that calculationCameraArrow writes to cameraArrow.
     */
    private static final int ARROW_LEFT = 0;
    private static final int ARROW_RIGHT = 2;
    private static final int ARROW_TOP = 1;
    private static final int ARROW_BOTTOM = 3;
    private static final int ARROW_LEFT_TOP = 4;
    private static final int ARROW_LEFT_BOTTOM = 5;
    private static final int ARROW_RIGHT_TOP = 6;
    private static final int ARROW_RIGHT_BOTTOM = 7;

    private int arrowLeftRight = ARROW_LEFT;//左右
    private int arrowTopBottom = ARROW_TOP;//上下

    /**
     * Records which axis was changed last and its value: 0 left, 1 right, 2 bottom, 3 top. It is
     * saved in onPause and replayed through setStatus in onResume.
     */
    private int status;

    /**
     * Connect retry loop on the main thread: while mbCheckConnection is true it checks the current
     * Wi-Fi and either starts the streams or retries every 500 ms.
     */
    private Runnable rConnectDevice = new Runnable() {
        @Override
        public void run() {
            String triedSSID = "";
            if (!isPreConnect) {
                triedSSID = StrTargetSSID;
            } else {
                triedSSID = gl_currSSID;
            }

            if (mbCheckConnection == false) {
                return;
            }
            Log.d("Connect", "Enter Thread...");

            // WifiInfo may return the SSID wrapped in double quotes; it is passed on unchanged
            // here.
            String currSSID = mWifiManager.getConnectionInfo().getSSID();
            Log.d("Allen", "isConnected" + isConnected(currSSID));
            // When isConnected accepts the SSID, the loop stops, the streams start and both
            // counters are reset, so a later failure retries from attempt 0.
            if (isConnected(currSSID)) {
                mbCheckConnection = false;
                StartListenThread(2);
                mRetryCount = 0;
                mReScanCount = 0;
                // enableOtherNetwork is only called below Lollipop.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    mWifiAdm.enableOtherNetwork(currSSID);
                }
            } else {
                // While not connected, any old frame and FPS value are cleared so a stale picture
                // is not left on screen.
                jpgView.setImageBitmap(null);
                FPSText.setText("");
                // Runs on attempts 0, 10, 20 and so on; with the 500 ms repost that is about once
                // every five seconds, so the network is not re-added on every tick.
                if (mRetryCount % 10 == 0) {
                    if (!isPreConnect) {
                        // Builds a network configuration from the stored SSID, password,
                        // encryption type and static address and hands it to WifiAdmin.
                        mWifiAdm.addNetwork(mWifiAdm.CreateWifiInfo(StrTargetSSID, StrTargetPWD, intTargetEntype, StrStaticIP));
                    } else {
                        mWifiAdm.enableNework(gl_currSSID);
                    }
                }
                ConnectText.setText(R.string.not_connected);
                Log.d("Allen", "Testaa 4");
                mRetryCount++;
                // Checked again because the flag can be cleared between ticks, for example by
                // onPause; the loop then ends here.
                if (mbCheckConnection == true) {
                    mhConnectDevice.postDelayed(rConnectDevice, 500);
                }
            }
        }
    };
    /**
     * Consecutive watchdog ticks without a frame or heartbeat.
     */
    int checkHBFailCount = 0;
    /**
     * Watchdog that reposts itself every second from onResume until onPause removes it.
     */
    private Runnable checkHB = new Runnable() {
        @Override
        public void run() {
            // Consumes the flag on each tick, so one heartbeat resets the count and must be
            // followed by another within the next second.
            if (!isGetHB) {
                checkHBFailCount++;
            } else {
                isGetHB = false;
                checkHBFailCount = 0;
            }
            // Fires on the eighth silent tick in a row (count above 7), removes any pending
            // connect attempt so only one loop runs, then restarts it in 500 ms.
            if (checkHBFailCount > 7) {
                Log.d("ming", "checkHB connect");
                mbCheckConnection = true;
                checkHBFailCount = 0;
                mhConnectDevice.removeCallbacks(rConnectDevice);
                mhConnectDevice.postDelayed(rConnectDevice, 500);
            }
            mhConnectDevice.postDelayed(checkHB, 1000);
        }
    };

    /**
     * Binds the views and click handlers, creates the message handler, reads the saved target
     * network from the NormeLorSetting preferences and shows a hint when the phone is not on a
     * device network and the stored credentials are still the defaults.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);
        // Must run before onResume reads the saved view status through PreferenceUtil.
        PreferenceUtil.init(getApplicationContext());
        jpgView = findViewById(R.id.live_video);
        AppVerText = findViewById(R.id.text_app_version);
        tv_title = findViewById(R.id.tv_title);
        FwVerText = findViewById(R.id.text_fw_version);
        bot_layout = findViewById(R.id.bot_layout);
        AppVerText.setText("App Version: " + getVersion());
        FPSText = findViewById(R.id.common_title_FPS_text);
        ConnectText = findViewById(R.id.ConnectionState);
        snapshotView = findViewById(R.id.live_snapshot);
        snapshotView.setOnClickListener(SnapshotClickListener);
        setView = findViewById(R.id.set_cam);
        setView.setOnClickListener(SetSSIDClickListener);
        findViewById(R.id.iv_folder).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this,BrowserPicActivity.class));
            }
        });
        //切换雷达线显示
        ivRadarLineView = findViewById(R.id.iv_radar_line);
        findViewById(R.id.iv_radar_line_click).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isShowRadarLine = !isShowRadarLine;
                ivRadarLineView.setVisibility(isShowRadarLine ? View.VISIBLE : View.INVISIBLE);
            }
        });
        recordView = findViewById(R.id.live_record);
        recordView.setOnClickListener(RecordClickListener);
        soundView = findViewById(R.id.live_sound);
        soundView.setOnClickListener(SoundClickListener);
        RetryButton = findViewById(R.id.retry_button);
        RetryButton.setOnClickListener(RetryClickListener);

        // The retry button starts hidden; no shown code makes it visible again.
        RetryButton.setVisibility(View.INVISIBLE);
        //切换视角
        ivSwitchView = findViewById(R.id.iv_switch_view);
        ivSwitchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switchView();
            }
        });

        ivSwitchUpOrDown = findViewById(R.id.iv_switch_up_or_down_view);
        ivSwitchUpOrDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Flips only the vertical axis and records the change in status, so switchView
                // toggles the other axis on its next tap.
                if (arrowTopBottom == ARROW_TOP) {
                    arrowTopBottom = ARROW_BOTTOM;
                    status = 2;
                } else if (arrowTopBottom == ARROW_BOTTOM) {
                    arrowTopBottom = ARROW_TOP;
                    status = 3;
                }
                calculationCameraArrow();
            }
        });

        // Frames are decoded at full resolution with these shared options.
        options = new BitmapFactory.Options();
        options.inSampleSize = 1;

        // Created here on the main thread, so worker threads that post to mMsgHandler have their
        // messages handled on the UI thread.
        CreateMessageHandler();
        miAPPState = APP_START_NORMAL;

        mWifiAdm = new WifiAdmin(getApplicationContext());
        mWifiManager = (WifiManager)getSystemService(WIFI_SERVICE);
        mConnManager = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
        mWifiInfo = mConnManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        // These values are read again in onStart, except IPADDR, which is read only here.
        settings = getSharedPreferences("NormeLorSetting", MODE_PRIVATE);
        StrTargetSSID = settings.getString("SSID", "iNormeLorAP");
        StrTargetPWD = settings.getString("PASSWORD", "iNormeLorPWD");
        StrTargetChannel = settings.getString("CHANNEL", "1");
        intTargetEntype = settings.getInt("ENTYPE",0);
        StrStaticIP = settings.getString("IPADDR", "192.168.0.5");

        String currSSID = mWifiManager.getConnectionInfo().getSSID();
        if (currSSID != null)
        {
            // Strips the surrounding quotes from the SSID so that it can be compared with stored
            // names.
            if (currSSID.substring(0,1).equals("\"")  && currSSID.length() != 0)
                currSSID = currSSID.substring(1, currSSID.length()-1);
        }
        // True when there is no SSID or when it lacks the device prefix, meaning the phone is not
        // on a camera network.
        if (currSSID == null || currSSID.contains(Const.WIFI_PREFIX) == false)
        {
            // Either default value left unchanged is taken as a sign that no network has been set
            // up yet.
            if (StrTargetSSID.equals("iNormeLorAP") || StrTargetPWD.equals("iNormeLorPWD"))
            {
                ConnectText.setText("Please go to phone system setting page to set WiFi");
                Log.d("Allen", "Testaa 1");
            } else {
                ConnectText.setText("");
                Log.d("ailuo", "测试一下3");
            }
        }
        findViewById(R.id.view_placeholder).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the preview area toggles the title and bottom bar; the preview itself
                // stays visible.
                if (jpgView == null)
                    return;
                isHidenOtherView = !isHidenOtherView;
                Log.w("1","是否展示:"+isHidenOtherView);
                if (isHidenOtherView) {
                    tv_title.setVisibility(View.INVISIBLE);
                    bot_layout.setVisibility(View.INVISIBLE);
                } else {
                    tv_title.setVisibility(View.VISIBLE);
                    bot_layout.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Toggles one axis, chosen by status: 0 or 3 toggle left/right, 1 or 2 toggle top/bottom. From
     * LEFT/TOP (status 0) the taps give RIGHT_TOP (1), RIGHT_BOTTOM (2), RIGHT_TOP (3), then
     * LEFT_TOP (0) again.
     */
    private void switchView() {
        if (status == 0 || status == 3) {
            if (arrowLeftRight == ARROW_LEFT) {
                arrowLeftRight = ARROW_RIGHT;
                status = 1;
                Log.w("gengen", "右");
            } else if (arrowLeftRight == ARROW_RIGHT) {
                arrowLeftRight = ARROW_LEFT;
                status = 0;
                Log.w("gengen", "左");

            }
        } else {
            if (arrowTopBottom == ARROW_TOP) {
                arrowTopBottom = ARROW_BOTTOM;
                status = 2;
                Log.w("gengen", "下");

            } else if (arrowTopBottom == ARROW_BOTTOM) {
                arrowTopBottom = ARROW_TOP;
                status = 3;
                Log.w("gengen", "上");
            }
        }
        calculationCameraArrow();
    }

    /**
     * Restores only the axis named by status; the other axis keeps its current field value before
     * cameraArrow is recomputed.
     */
    private void setStatus(int status) {
        Log.w("gengen", "setStatus:" + status);
        switch (status) {
            case 0:
                arrowLeftRight = ARROW_LEFT;
                break;
            case 1:
                arrowLeftRight = ARROW_RIGHT;
                break;
            case 2:
                arrowTopBottom = ARROW_BOTTOM;
                break;
            case 3:
                arrowTopBottom = ARROW_TOP;
                break;
        }
        calculationCameraArrow();
    }

    //计算当前摄像头的箭头方向
    private void calculationCameraArrow() {
        // If either axis holds a value other than its two expected constants, cameraArrow keeps
        // its previous value.
        if (arrowLeftRight == ARROW_LEFT) {//左
            if (arrowTopBottom == ARROW_TOP) {
                cameraArrow = ARROW_LEFT_TOP;
            } else if (arrowTopBottom == ARROW_BOTTOM) {
                cameraArrow = ARROW_LEFT_BOTTOM;
            }
        } else if (arrowLeftRight == ARROW_RIGHT) {//右
            if (arrowTopBottom == ARROW_TOP) {
                cameraArrow = ARROW_RIGHT_TOP;
            } else if (arrowTopBottom == ARROW_BOTTOM) {
                cameraArrow = ARROW_RIGHT_BOTTOM;
            }
        }
    }


    /**
     * Returns a transformed copy of the frame: LEFT_BOTTOM flips it vertically, RIGHT_TOP mirrors
     * it horizontally and RIGHT_BOTTOM does both. For any other direction the matrix stays the
     * identity.
     */
    private Bitmap scaleBitmap(Bitmap origin){
        Bitmap newBM = null;
        int w = origin.getWidth();
        int h = origin.getHeight();
        Matrix matrix = new Matrix();
        matrix.reset();
        if (cameraArrow == ARROW_LEFT_BOTTOM) {
            matrix.setScale(1,  -1);
        } else if (cameraArrow == ARROW_RIGHT_TOP) {
            matrix.setScale(-1,  1);
        } else if (cameraArrow == ARROW_RIGHT_BOTTOM) {
            matrix.setScale(-1,  -1);
        }
        // Creates a new bitmap from the whole frame with filtering enabled; the original is left
        // untouched.
        newBM = Bitmap.createBitmap(origin, 0, 0, w, h, matrix, true);
        return newBM;
    }

    /**
     * Runs on each start and on return from stopped: takes the wake lock, sizes the preview for
     * the current screen, reloads the target network and either starts the connect loop or, when
     * already on a device network, starts the streams directly.
     */
    @Override
    public synchronized void onStart()
    {
        Log.d("steven", "APP Life Cycle onStart ...");
        super.onStart();
        // Resetting this flag makes the first new frame restart FPS measurement at the assumed 30.
        mbGetFirstImage = false;
        isEnableNetwork = false;
        jpgView.setImageBitmap(null);
        acquireWakeLock();

        // The orientation is derived from the screen size rather than from the configuration: a
        // width below the height counts as portrait.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;
        if (screenWidth < screenHeight)
            miCurrOrientation = Configuration.ORIENTATION_PORTRAIT;
        else
            miCurrOrientation = Configuration.ORIENTATION_LANDSCAPE;
        SetLayout(miCurrOrientation);

        // Only shows the dialog; pressing OK turns Wi-Fi on, and the connect loop below is started
        // either way.
        if (!mWifiManager.isWifiEnabled())
        {
            showWiFiDialog(getString(R.string.device_scan_failure), getString(R.string.please_open_wifi), true);
        }

        // Picks up values that setup may have changed since onCreate.
        StrTargetSSID = settings.getString("SSID", "iNormeLorAP");
        StrTargetPWD = settings.getString("PASSWORD", "iNormeLorPWD");
        StrTargetChannel = settings.getString("CHANNEL", "1");
        intTargetEntype = settings.getInt("ENTYPE",0);
        // Set before the check so that the onResume that follows does not connect a second time.
        isDoConnect = true;

        String currSSID= mWifiManager.getConnectionInfo().getSSID();
        if (currSSID != null)
        {
            if (currSSID.substring(0,1).equals("\"") && currSSID.length() != 0)
                currSSID = currSSID.substring(1, currSSID.length()-1);
        }
        if (currSSID == null || currSSID.contains(Const.WIFI_PREFIX) == false)
        {
            setView.setVisibility(View.VISIBLE);
            Log.d("ailuo", "测试一下4");
            RetryButton.setVisibility(View.INVISIBLE);
            mbCheckConnection = true;
            mRetryCount = 0;
            mReScanCount = 0;
            // Starts the retry loop 200 ms later with fresh counters.
            mhConnectDevice.postDelayed(rConnectDevice, 200);
        }
        else
        {
            gl_currSSID = currSSID;
            // Already on a device network other than the stored one, so that network is used for
            // any reconnects.
            if (!currSSID.equals(StrTargetSSID))
            {
                isPreConnect = true;
            }

            mbCheckConnection = false;
            StartListenThread(0);
            mRetryCount = 0;
            mReScanCount = 0;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                mWifiAdm.enableOtherNetwork(currSSID);
            }
        }
    }

    /**
     * Restores the saved view direction, reconnects when the streams were stopped by a previous
     * pause, and starts the heartbeat watchdog.
     */
    @Override
    public synchronized void onResume()
    {
        Log.d("steven", "APP Life Cycle onResume ...");
        super.onResume();
        // Falls back to the current in-memory status when nothing has been saved yet.
        status = PreferenceUtil.getInt("status", status);
        setStatus(status);
        miAPPState = APP_START_NORMAL;
        // Only true after StopListenThread has run, for example when the activity returns from a
        // pause without passing through onStart.
        if (isDoConnect == false) {
            Log.d("ming", "isDoConnect ...");
            String currSSID = mWifiManager.getConnectionInfo().getSSID();
            if (currSSID != null) {
                if (currSSID.substring(0, 1).equals("\"") && currSSID.length() != 0)
                    currSSID = currSSID.substring(1, currSSID.length() - 1);
            }
            if (currSSID == null || currSSID.contains(Const.WIFI_PREFIX) == false) {
                setView.setVisibility(View.VISIBLE);
                ConnectText.setText("");
                Log.d("ailuo", "测试一下1");
                RetryButton.setVisibility(View.INVISIBLE);
                mbCheckConnection = true;
                mRetryCount = 0;
                mReScanCount = 0;
                mhConnectDevice.postDelayed(rConnectDevice, 200);
            } else {
                gl_currSSID = currSSID;
                if (!currSSID.equals(StrTargetSSID)) {
                    isPreConnect = true;
                }

                mbCheckConnection = false;
                StartListenThread(1);
                mRetryCount = 0;
                mReScanCount = 0;
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    mWifiAdm.enableOtherNetwork(currSSID);
                }
            }
            isDoConnect = true;
        }
        // Posted on every resume; onPause removes it, so only one watchdog chain runs per resumed
        // period.
        mhConnectDevice.postDelayed(checkHB, 1000);
    }

    /**
     * Saves the view direction, stops the connect loop and the watchdog, and stops all streams on
     * a new thread, because StopListenThread can block for several seconds per worker.
     */
    @Override
    public synchronized void onPause()
    {
        Log.d("steven", "APP Life Cycle onPause ...");
        super.onPause();

        PreferenceUtil.commitInt("status", status);
        Log.w("gengen", "status:" + status);
        // Clearing the flag before removeCallbacks also stops a connect tick that is already
        // running from reposting itself.
        mbCheckConnection = false;
        mhConnectDevice.removeCallbacks(rConnectDevice);
        // A later reconnect decides again whether to use the current network or the stored one.
        isPreConnect = false;
        gl_currSSID = "";

        Log.d("Allen", "StopListenThread 0000");
        Thread t = new Thread(){
            @Override
            public void run() {
                super.run();
                StopListenThread();
            }
        };
        t.start();
        mhConnectDevice.removeCallbacks(checkHB);
    }

    /**
     * Marks the activity as stopped so failure messages no longer restart the connect loop, asks
     * Wi-Fi to reconnect and releases the screen wake lock.
     */
    @Override
    protected void onStop()
    {
        Log.d("steven", "APP Life Cycle onStop ...");
        super.onStop();
        mbCheckConnection = false;
        mWifiManager.reconnect();
        miAPPState = STATE_APP_STOP;
        releaseWakeLock();
    }

    @Override
    protected void onDestroy()
    {
        Log.d("steven", "APP Life Cycle onDestroy ...");
        super.onDestroy();
    }

    /**
     * Builds the app's alert dialog; its positive button turns Wi-Fi on and has no other effect.
     */
    private void showWiFiDialog(String title, String msg, boolean bIsError) {
        CamAlertDialog.Builder customBuilder = new
                CamAlertDialog.Builder(this);
        customBuilder.setTitle(title);
        customBuilder.setMessage(msg);
        customBuilder.setPositiveButton(getString(android.R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mWifiManager.setWifiEnabled(true);
                    }

                });
        customBuilder.setIsError(bIsError);
        customBuilder.show();
    }

    /**
     * Lets other threads send a bare message code to the main-thread handler; it does nothing
     * before the handler is created.
     */
    public void PostReconnect(int message)
    {
        if (mMsgHandler == null)
            return;
        Log.d("Message", "Listen Data:" + message);
        Message message_header = mMsgHandler.obtainMessage(message);
        mMsgHandler.sendMessage(message_header);
    }

    /**
     * Like PostReconnect but carries the SSID as the message object; MSG_CUR_SSID shows it in the
     * status text.
     */
    public void PostSSID(int message, String SSID)
    {
        if (mMsgHandler == null)
            return;
        Log.d("Message", "Listen Data:" + message);
        Message message_header = mMsgHandler.obtainMessage(message, SSID);
        mMsgHandler.sendMessage(message_header);
    }

    /**
     * Relayouts only when the reported orientation differs from the one last applied.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation != miCurrOrientation)
        {
            miCurrOrientation = newConfig.orientation;
            SetLayout(miCurrOrientation);
        }
    }

    /**
     * Portrait keeps a 4:3 preview at full screen width; landscape stretches the preview to fill
     * the whole screen.
     */
    public void SetLayout(int iCurrMode)
    {
        DisplayMetrics dm;
        dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;
        int fcap1_height;
        if (iCurrMode == Configuration.ORIENTATION_PORTRAIT) {
            // Example: a screen 1080 pixels wide gives 1080 * 480 / 640 = 810 pixels of preview
            // height.
            fcap1_height = screenWidth * 480 / 640;
            ViewGroup.LayoutParams FcamParams = jpgView.getLayoutParams();
            FcamParams.height = fcap1_height;
            jpgView.setLayoutParams(FcamParams);
        }
        else if (iCurrMode == Configuration.ORIENTATION_LANDSCAPE){
            ViewGroup.LayoutParams FcamParams = jpgView.getLayoutParams();
            FcamParams.height = screenHeight;
            FcamParams.width = screenWidth;
            jpgView.setLayoutParams(FcamParams);
        }
    }

    /**
     * Back marks a manual stop and finishes the activity.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent msg)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            miAPPState = APP_STOP_BY_MENUAL;
            finish();
        }
        // Returns false for every key, Back included.
        return false;
    }

    /**
     * Starts each worker thread that is missing or has ended, so repeated calls from onStart,
     * onResume or the connect loop do not create duplicates; the argument is only logged.
     */
    private boolean StartListenThread(int from)
    {
        Log.d("ming", "StartListenThread : Enter ..." + from);
        // The heartbeat thread gets the camera address and receives its port numbers later through
        // the port messages.
        if ((mNormeLorSendHBThread == null) || !mNormeLorSendHBThread.isAlive())
        {
            mNormeLorSendHBThread = new NormeLorSendHBThread(mMsgHandler, false, NormeLor_IP);
            mNormeLorSendHBThread.setRunning(true);
            mNormeLorSendHBThread.start();
        }

        if ((mNormeLorListerDataThread == null) || (mNormeLorListerDataThread.isAlive() == false))
        {
            Log.d("Allen", "StartListenThread ");
            mNormeLorListerDataThread = new NormeLorListenDataThread (mMsgHandler);
            mNormeLorListerDataThread.setAppHandler(mMsgHandler);
            mNormeLorListerDataThread.setRunning(true);
            mNormeLorListerDataThread.start();
        }

        if ((mNormeLorListenAudioDataThread == null) || (mNormeLorListenAudioDataThread.isAlive() == false))
        {
            mNormeLorListenAudioDataThread = new NormeLorListenAudioDataThread(mMsgHandler);
            mNormeLorListenAudioDataThread.setAppHandler(mMsgHandler);
            mNormeLorListenAudioDataThread.setRunning(true);

            // A new audio thread starts muted and not recording, so both buttons and flags are
            // reset to match it.
            recordView.setImageResource(R.drawable.sound_record);
            record = false;
            soundView.setImageResource(R.drawable.ic_sound_mute_land);
            sound = false;
            mNormeLorListenAudioDataThread.start();
        }

        if (((mNormeLorListenSnapshotDataThread == null) || (mNormeLorListenSnapshotDataThread.isAlive() == false)))
        {
            mNormeLorListenSnapshotDataThread = new NormeLorListenSnapshotDataThread (mMsgHandler);
            mNormeLorListenSnapshotDataThread.setAppHandler(mMsgHandler);
            mNormeLorListenSnapshotDataThread.setRunning(true);
            mNormeLorListenSnapshotDataThread.start();
        }

        if (((mNormeLorTwcThread == null) || (mNormeLorTwcThread.isAlive() == false)))
        {
            mNormeLorTwcThread = new NormeLorTWCCMDThread (mMsgHandler);
            mNormeLorTwcThread.setRunning(true);
            mNormeLorTwcThread.start();
        }
        return true;
    }

    /**
     * Stops every worker in a fixed order, waiting up to about ten seconds for each, and nulls its
     * field so the next StartListenThread creates fresh threads. It blocks, so callers run it off
     * the UI thread.
     */
    private void StopListenThread()
    {
        Log.d("Steven", "StopListenThread : Enter ...");
        if (mNormeLorListenAudioDataThread != null)
        {
            mNormeLorListenAudioDataThread.setRunning(false);
            WaitForThreadStop(mNormeLorListenAudioDataThread);
            mNormeLorListenAudioDataThread = null;
            Log.d("Steven", "StopListenThread : mNormeLorListenAudioDataThread AA ..." );
        }
        if (mNormeLorSendHBThread != null)
        {
            mNormeLorSendHBThread.setRunning(false);
            WaitForThreadStop(mNormeLorSendHBThread);
            mNormeLorSendHBThread = null;
            Log.d("Steven", "StopListenThread : mNormeLorSendHBThread BB ..." );
        }
        if (mNormeLorListerDataThread != null)
        {
            mNormeLorListerDataThread.setRunning(false);
            WaitForThreadStop(mNormeLorListerDataThread);
            mNormeLorListerDataThread = null;
            Log.d("Steven", "StopListenThread : mNormeLorListerDataThread CC ..." );
        }
        if (mNormeLorRecordThread != null)
        {
            mNormeLorRecordThread.setRunning(false);
            WaitForThreadStop(mNormeLorRecordThread);
            mNormeLorRecordThread = null;
            Log.d("Steven", "StopListenThread : mNormeLorRecordThread DD ..." );
        }
        if (mNormeLorSendSnapshotCMDThread != null)
        {
            mNormeLorSendSnapshotCMDThread.setRunning(false);
            WaitForThreadStop(mNormeLorSendSnapshotCMDThread);
            mNormeLorSendSnapshotCMDThread = null;
        }

        if (mNormeLorListenSnapshotDataThread != null)
        {
            mNormeLorListenSnapshotDataThread.setRunning(false);
            WaitForThreadStop(mNormeLorListenSnapshotDataThread);
            mNormeLorListenSnapshotDataThread = null;
        }

        if (mNormeLorTwcThread != null)
        {
            mNormeLorTwcThread.setRunning(false);
            WaitForThreadStop(mNormeLorTwcThread);
            mNormeLorTwcThread = null;
        }

        // Allows onResume to start a new connection.
        isDoConnect = false;

        Log.d("Steven", "StopListenThread : finish ..." );
    }

    /**
     * Polls every 50 ms until the thread has ended; returns true then, or false after about 201
     * polls, roughly ten seconds. An interrupt is printed and polling goes on.
     */
    private boolean WaitForThreadStop(Thread threadStop)
    {
        int iWaitCount = 0;
        while (true)
        {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (threadStop.isAlive() == false)
                return true;
            if (iWaitCount++ >= 200)
                return false;
        }
    }

    /**
     * Opens the device list for setup and finishes this activity.
     */
    public void ShowSetting()
    {
        Log.d("Allen", "ShowSetting");

        Intent intent = new Intent(getApplicationContext(), DeviceListActivity2.class);
        mbGetFirstImage = false;
        miAPPState = APP_BEGIN_SETUP;
        // The request code lets onActivityResult recognise a setup result.
        startActivityForResult(intent, ACTIVITY_TYPE_SETUP);
        finish();
    }

    /**
     * Applies the values returned by setup; a null intent is treated as a cancel.
     */
    @Override
    protected void onActivityResult (int requestCode, int resultCode,
                                     Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);

        if (intent == null)
        {
            Log.d("Setup", "Cancel Setup!!!");
            mbGetFirstImage = false;
            return;
        }

        miAPPState = APP_AFTER_SETUP;
        String RESULT = intent.getStringExtra("RESULT");
        // Only setup results with a RESULT extra are applied: PASSWORD updates the target network
        // and restarts the connect loop, and CHANNEL updates the channel.
        if ((requestCode == ACTIVITY_TYPE_SETUP) && (RESULT != null))
        {
            if (RESULT.equals("PASSWORD"))
            {
                // The new values live only in these fields; this method does not write them to the
                // NormeLorSetting preferences.
                StrTargetSSID = intent.getStringExtra(("SSID"));
                StrTargetPWD = intent.getStringExtra("PASSWORD");
                intTargetEntype = intent.getIntExtra("ENTYPE", 0);
                Log.d("Steven", String.format("Return %s, %d", StrTargetSSID, intTargetEntype));
                mbCheckConnection = true;
                mhConnectDevice.postDelayed(rConnectDevice, 200);

                // The password length only chooses which line is logged.
                if (StrTargetPWD.length() >= 5)
                    Log.d("Setup", "Set Password...");
                else
                    Log.d("Setup", "Set NULL Password...");
            }
            if (RESULT.equals("CHANNEL"))
                StrTargetChannel = intent.getStringExtra(("CHANNEL"));
        }
    }

    /**
     * Creates and acquires the lock once; later calls do nothing while mWakeLock is non-null.
     */
    private void acquireWakeLock() {
        if (mWakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            // A full wake lock keeps the screen on at full brightness while the preview runs.
            mWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, getClass().getCanonicalName());
            mWakeLock.acquire();
        }
    }

    /**
     * Nulls the field after release so the next onStart acquires a new lock.
     */
    private void releaseWakeLock() {
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
            mWakeLock = null;
        }
    }

    /**
     * Decodes one JPEG frame, marks the link as alive and shows the frame, flipped unless the
     * direction is LEFT_TOP.
     */
    public void show(byte[] imageBuffer)
    {
        Bitmap bitmap = BitmapFactory.decodeByteArray(imageBuffer, 0, imageBuffer.length, options);
        // A buffer that does not decode is dropped and does not count as a heartbeat.
        if (bitmap == null)
            return;
        isGetHB = true;
        if (cameraArrow != ARROW_LEFT_TOP) {
            Bitmap newBimap = scaleBitmap(bitmap);
            jpgView.setImageBitmap(newBimap);
        } else {
            jpgView.setImageBitmap(bitmap);
        }
    }

    /**
     * 翻转
     * @param mirror 是否翻转
     * @param origin 原图
     */
    private Bitmap scaleBimap(boolean mirror, Bitmap origin) {
        Bitmap newBM = null;
        int w = origin.getWidth();
        int h = origin.getHeight();
        Matrix matrix = new Matrix();
        matrix.reset();
        if (mirror) {
            matrix.setScale(-1, 1);
        }
        newBM = Bitmap.createBitmap(origin, 0, 0, w, h, matrix, true);
        return newBM;
    }

    /**
     * Writes a snapshot on a new thread to a per-day folder on external storage, named by date and
     * time to the second.
     */
    public void SaveSnapShotToFile(final byte[] snapshotBuffer)
    {
        Thread t1 = new Thread(new Runnable() {
            @Override
            public void run() {
                // Puts the snapshot command thread back into preview mode; the frame handler
                // watches for this to end the snapshot.
                if (mNormeLorSendSnapshotCMDThread != null)
                {
                    mNormeLorSendSnapshotCMDThread.setPreview(true);
                    mfsnapshot = true;
                }
               // Example: a snapshot taken on a day the pattern formats as 20240102 goes to the
               // folder 20240102, named after the yyyy-MM-dd-HH-mm-ss pattern; two snapshots in
               // the same second get the same name and the second overwrites the first.
               SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
               Date curDate = new Date(System.currentTimeMillis());
               SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
               String DateStr = simpleDateFormat.format(curDate);
               String FileName = formatter.format(curDate);
               String ShotPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/iNormeLor/Picture/" + DateStr;

               String PicFile = Environment.getExternalStorageDirectory().getAbsolutePath() + "/iNormeLor/Picture/" + DateStr + "/" + FileName + ".jpg";
               File tdir = new File(ShotPath);
               // mkdirs also creates missing parent folders; its result is not checked.
               if (tdir.exists() == false)
                   tdir.mkdirs();
               File picFile = new File(PicFile);

               // The buffer is written exactly as received, and write errors are only printed.
               try (FileOutputStream fos = new FileOutputStream(picFile)) {
                   fos.write(snapshotBuffer);
                   fos.flush();
               } catch (FileNotFoundException ff) {
                   ff.printStackTrace();
               } catch (IOException ee) {
                   ee.printStackTrace();
               }
           }
        });
        t1.start();
    }

    private View.OnClickListener SnapshotClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // An empty status text means frames are being shown, so a snapshot is only taken from
            // a live preview.
            if (jpgView != null &&
                    TextUtils.isEmpty(ConnectText.getText().toString())){
                // Copies the view's drawing cache on the UI thread, then saves it off the UI thread
                // under the app's private files directory, named with the df timestamp.
                jpgView.setDrawingCacheEnabled(true);
                Bitmap cache = jpgView.getDrawingCache();
                if (cache == null)
                    return;
                // A copy is taken before the cache is turned off so that the saved image does not
                // depend on the cache bitmap.
                final Bitmap bitmap = Bitmap.createBitmap(cache);
                jpgView.setDrawingCacheEnabled(false);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String path = getApplicationContext().getFilesDir() + "/" + df.format(System.currentTimeMillis()) + ".jpg";
                        boolean result = BitmapUtil.saveBitmapToSDCard(bitmap, path);
                        if (result)
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(MainActivity.this, "save success", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }).start();
            }
        }
    };

    /**
     * Unlike PostReconnect, this has no null check and needs CreateMessageHandler to have run.
     */
    public void PostSetEnable()
    {
        Message message = mMsgHandler.obtainMessage(NormeLorMSG.MSG_SET_BUTTON_ENABLE);
        mMsgHandler.sendMessage(message);
    }

    /**
     * Toggles the audio flag on the listening thread, if one exists; the icon and flag change even
     * when there is no thread.
     */
    private View.OnClickListener SoundClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (sound) {
                if (mNormeLorListenAudioDataThread != null)
                    mNormeLorListenAudioDataThread.setSoundFlag(0);
                soundView.setImageResource(R.drawable.ic_sound_mute_land);
                sound = false;
            }
            else {
                if (mNormeLorListenAudioDataThread != null)
                    mNormeLorListenAudioDataThread.setSoundFlag(1);
                soundView.setImageResource(R.drawable.ic_sound_enable_land);
                sound = true;
            }
        }
    };

    /**
     * Stopping waits for the record thread to end on the calling thread; starting creates a new
     * thread each time.
     */
    private View.OnClickListener RecordClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (record) {
                Log.d("Steven", "Close send audio thread ..");
                if (mNormeLorRecordThread != null) {
                    mNormeLorRecordThread.setRunning(false);
                    WaitForThreadStop(mNormeLorRecordThread);
                    mNormeLorRecordThread = null;
                }
                recordView.setImageResource(R.drawable.sound_record);
                record = false;
            }
            else {
                Log.d("Steven", "Open send audio thread ..");
                mNormeLorRecordThread = new NormeLorRecordThread(mMsgHandler);
                mNormeLorRecordThread.setRunning(true);
                mNormeLorRecordThread.start();
                recordView.setImageResource(R.drawable.sound_stop);
                record = true;
            }
        }
    };

    /**
     * Restarts the connect loop 200 ms after a tap.
     */
    private View.OnClickListener RetryClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            RetryButton.setVisibility(View.INVISIBLE);
            mbCheckConnection = true;
            mhConnectDevice.postDelayed(rConnectDevice, 200);
        }
    };

    private View.OnClickListener SetSSIDClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            ShowSetting();
        }
    };

    /**
     * Builds the handler that receives all worker messages on the main thread and routes them by
     * msg.what.
     */
    public void CreateMessageHandler()
    {
        mMsgHandler = new Handler()
        {
            public void handleMessage(Message msg)
            {
                Log.w("连接测试", "msg.what:" + msg.what);
                switch (msg.what)
                {
                    // Each port message carries its number under "port" in the data bundle and is
                    // passed to the heartbeat thread only while that thread is alive; otherwise
                    // the port is dropped.
                    case NormeLorMSG.MSG_SEND_TXWAKEUP_PROT:
                    {
                        int port = msg.getData().getInt("port");
                        Log.d("ming", "MSG_SEND_TXWAKEUP_PROT: " + port);
                        if (mNormeLorSendHBThread != null && mNormeLorSendHBThread.isAlive() == true) {
                            mNormeLorSendHBThread.setTxWakeupPort(port);
                        }
                        break;
                    }
                    case NormeLorMSG.MSG_SEND_RXWAKEUP_PROT:
                    {
                        int port = msg.getData().getInt("port");
                        Log.d("ming", "MSG_SEND_RXWAKEUP_PROT: " + port);
                        if (mNormeLorSendHBThread != null && mNormeLorSendHBThread.isAlive() == true) {
                            mNormeLorSendHBThread.setRxWakeupPort(port);
                        }
                        break;
                    }
                    case NormeLorMSG.MSG_SEND_AUDIO1_PROT:
                    {
                        int port = msg.getData().getInt("port");
                        Log.d("ming", "MSG_SEND_AUDIO1_PROT: " + port);
                        if (mNormeLorSendHBThread != null && mNormeLorSendHBThread.isAlive() == true) {
                            mNormeLorSendHBThread.setAudio1Port(port);
                        }
                        break;
                    }
                    case NormeLorMSG.MSG_SEND_AUDIO2_PROT:
                    {
                        int port = msg.getData().getInt("port");
                        Log.d("ming", "MSG_SEND_AUDIO2_PROT: " + port);
                        if (mNormeLorSendHBThread != null && mNormeLorSendHBThread.isAlive() == true) {
                            mNormeLorSendHBThread.setAudio2Port(port);
                        }
                        break;
                    }
                    case NormeLorMSG.MSG_SEND_VIDEO_PROT:
                    {
                        int port = msg.getData().getInt("port");
                        Log.d("ming", "MSG_SEND_VIDEO_PROT: " + port);
                        if (mNormeLorSendHBThread != null && mNormeLorSendHBThread.isAlive() == true) {
                            mNormeLorSendHBThread.setVideoPort(port);
                        }
                        break;
                    }
                    case NormeLorMSG.MSG_SEND_CMD1_PROT:
                    {
                        int port = msg.getData().getInt("port");
                        Log.d("ming", "MSG_SEND_CMD1_PROT: " + port);
                        if (mNormeLorSendHBThread != null && mNormeLorSendHBThread.isAlive() == true) {
                            mNormeLorSendHBThread.setCmd1Port(port);
                        }
                        break;
                    }
                    case NormeLorMSG.MSG_SEND_CMD2_PROT:
                    {
                        int port = msg.getData().getInt("port");
                        Log.d("ming", "MSG_SEND_CMD2_PROT: " + port);
                        if (mNormeLorSendHBThread != null && mNormeLorSendHBThread.isAlive() == true) {
                            mNormeLorSendHBThread.setCmd2Port(port);
                        }
                        break;
                    }
                    // Clearing the flag makes FPS measurement start again with the next frame.
                    case NormeLorMSG.MSG_WIFI_SET_PASSWORD_OK:
                    {
                        mbGetFirstImage = false;
                        break;
                    }
                    case NormeLorMSG.MSG_WIFI_SET_PASSWORD_FAIL:
                    {
                        ConnectText.setText("Unable to connect: Cannot connect to camera, please try again.");
                        mbGetFirstImage = false;
                        break;
                    }
                    case NormeLorMSG.MSG_WIFI_LISTENHB_REC_FAIL:
                    {
                        ConnectText.setText("ERR : 102");
                        break;
                    }
                    // Marks the link as alive for checkHB.
                    case NormeLorMSG.MSG_GET_HEART_BIT:
                    {
                        isGetHB = true;
                        break;
                    }
                    case NormeLorMSG.MSG_GET_IMAGE_BUFFER:
                    {
                        // A short-lived thread is started for every frame message and does nothing
                        // unless the snapshot command thread has returned to preview mode.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Runs off the UI thread because WaitForThreadStop sleeps. Once
                                // the snapshot is saved, the command thread is back in preview
                                // mode; it is stopped and the snapshot button is re-enabled
                                // through message 22.
                                if (mNormeLorSendSnapshotCMDThread != null && mNormeLorSendSnapshotCMDThread.isPreview())
                                {
                                    mNormeLorSendSnapshotCMDThread.setRunning(false);
                                    WaitForThreadStop(mNormeLorSendSnapshotCMDThread);
                                    mNormeLorSendSnapshotCMDThread = null;
                                    PostSetEnable();
                                    runOnUiThread(new Runnable() {
                                     public void run() {
                                       Toast.makeText(MainActivity.this, "Snapshot finish.", Toast.LENGTH_SHORT).show();
                                     }
                                    });

                                }
                            }
                        }).start();

                        byte[] jpegBuffer = msg.getData().getByteArray("JEPGBuffer");
                        // The first frame after a reset assumes 30 FPS, so frames appear before
                        // the first measurement is done.
                        if (mbGetFirstImage == false) {
                            mbGetFirstImage = true;
                            miImageCount = 0;
                            nowFPS = 30;
                        }
                        miImageCount++;
                        now_time = System.currentTimeMillis();
                        // The first frame in a window sets its start time.
                        if (miImageCount == 1)
                            start_time = now_time;
                        else {
                            // A rate is reported only once more than one second has passed; the
                            // count then drops to 0, so the next frame starts a new window.
                            if (now_time - start_time > 1000) {
                                // Example: 16 frames with 1500 ms between the first and the latest
                                // give 15 * 1000 / 1500 = 10. The division is on whole numbers, so
                                // 2 frames over 1500 ms give 0, which blanks the preview.
                                nowFPS = (miImageCount - 1) * 1000 / (now_time - start_time);
                                if (nowFPS > 30.0)
                                    nowFPS = 30.0;
                                FPSText.setText("FPS=" + (int) nowFPS);
                                miImageCount = 0;
                            }
                        }
                        if (nowFPS < MIN_FPS_FOR_DISPLAY) {
                            jpgView.setImageBitmap(null);
                            FPSText.setText("");
                            // The status shows "not connected" while default credentials are
                            // stored, and "Connecting..." otherwise.
                            if (StrTargetSSID.equals("iNormeLorAP") || StrTargetPWD.equals("iNormeLorPWD")) {
                                ConnectText.setText(R.string.not_connected);
                                Log.d("Allen", "Testaa 6");
                            } else
                                ConnectText.setText("Connecting...");
                        }
                        else {
                            show(jpegBuffer);
                            ConnectText.setText("");
                            Log.d("ailuo", "测试一下2");
                        }
                        break;
                    }
                    case NormeLorMSG.MSG_WIFI_SENDHB_CON_FAIL:
                    {
                        ConnectText.setText("ERR : 301");
                        break;
                    }
                    case NormeLorMSG.MSG_WIFI_SENDNHB_SEND_FAIL:
                    {
                        ConnectText.setText("ERR : 302");
                        break;
                    }
                    case NormeLorMSG.MSG_GET_IMAGE_FAIL:
                    case NormeLorMSG.MSG_GET_DATA_TIMEOUT:
                    case NormeLorMSG.MSG_RECONNECT_WIFI:
                    {
                        // Messages 8, 9 and 601 tear down every stream and clear the display. As in
                        // onPause, the streams are stopped off the UI thread; once they are down,
                        // the connect loop is restarted unless the activity has been stopped.
                        new Thread() {
                            @Override
                            public void run() {
                                StopListenThread();
                                if (miAPPState != STATE_APP_STOP)
                                {
                                    mbCheckConnection = true;
                                    mhConnectDevice.postDelayed(rConnectDevice, 200);
                                }
                            }
                        }.start();
                        // The display is cleared at once on the UI thread while the streams stop
                        // in the background.
                        jpgView.setImageBitmap(null);
                        mbGetFirstImage = false;
                        FPSText.setText("");
                        ConnectText.setText(R.string.not_connected);
                        break;
                    }
                    // The SSID sent by PostSSID replaces the status text.
                    case NormeLorMSG.MSG_CUR_SSID:
                    {
                        ConnectText.setText("SSID : " + msg.obj);
                        break;
                    }
                    // Reads the firmware reply and shows it as a version string.
                    case NormeLorMSG.MSG_GET_TWC_DATA:
                    {
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                byte[] buffer = msg.getData().getByteArray("TWCData");
                                // The buffer must hold at least six bytes; bytes 3, 4 and 5 form
                                // the version, the last two padded to two digits, so bytes 1, 2
                                // and 15 give 1.02.15.
                                String strFWVersion = buffer[3] + "." + String.format("%02d", Integer.valueOf(buffer[4])) + "." + String.format("%02d", Integer.valueOf(buffer[5]));
                                FwVerText.setText("FW Version: " + strFWVersion);
                            }
                        });
                        break;
                    }
                    case NormeLorMSG.MSG_TWC_CONNECT_SUCCESS:
                    {
                        // The fixed four-byte command is written on a new thread because it goes
                        // out over the network.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                byte[] TWCReboot = {0x02, 0x02, 0x30, 0x30};
                                if (mNormeLorTwcThread != null)
                                    mNormeLorTwcThread.writeTWCCmd(TWCReboot);
                            }
                        }).start();
                        break;
                    }
                    case NormeLorMSG.MSG_GET_RESOLUTION:
                    {
                        // Keeps the raw resolution bytes as received; they are not parsed here.
                        resolutionBuffer = msg.getData().getByteArray("Resolution");
                        break;
                    }
                    case NormeLorMSG.MSG_GET_SNAPSHOT_BUFFER:
                    {
                        // Only the message that brings the counter to 1 is written to a file.
                        // Message 22 ends the snapshot and resets it for the next one.
                        snapshot_tmp++;
                        if (snapshot_tmp == 1)
                        {
                            byte[] EventBuffer = msg.getData().getByteArray("SnapshotBuffer");
                            SaveSnapShotToFile(EventBuffer);
                            snapshot = false;
                        }
                        break;
                    }
                    case NormeLorMSG.MSG_SET_BUTTON_ENABLE:
                    {
                        snapshotView.setEnabled(true);
                        snapshot_tmp = 0;
                        break;
                    }
                    default:
                        break;
                }
            }
        };
    }

    /**
     * Reads the version name of this app's own package; a missing package is treated as impossible
     * and raised as an AssertionError.
     */
    private String getVersion() {
        String version = "";
        try {
            PackageManager packageManager = this.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(this.getPackageName(), 0);
            version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            throw new AssertionError();
        }
        return version;
    }

    private boolean isConnected(String currSSID) {
        return true;
    }
}
