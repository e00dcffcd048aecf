/*
 * Scans for Wi-Fi networks and lists only those whose SSID starts with Const.WIFI_PREFIX. The user
 * picks one, enters a password and the last octet of a static IP, and the code then joins that
 * network and polls until it connects. onStart posts rScanDeivce, scan() registers WifiReceiver
 * and starts the scan, and onReceive fills scans, ssidList and a new ListAdapter, then
 * unregisters. The Next click checks the input and posts rCheckPassword, which adds the network
 * once and rechecks every second. The outcome goes to mMsgHandler, which saves the settings and
 * finishes, or shows a toast.
 */
package com.normelor.receive;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.taldenia.normelor.R;
import com.wbm.sonix.Const;

import java.util.ArrayList;
import java.util.List;

/**
 * class DeviceListActivity
 * 顯示搜索到的設備並選擇連接.
 */
public class DeviceListActivity extends Activity {

  /**
   * Null until the first scan result arrives and replaced on every result, so the Next click does
   * nothing before any scan has completed.
   */
  protected ListAdapter mListAdapter;
  /**
   * Holds only the prefix-matching results in scan order, so an index here equals a list row and
   * the adapter's connectPosition.
   */
  List<ScanResult> scans;
  TextView next_step;
  EditText password_input, static_ip_input, static_ip;
  ImageView scan_wifi, mShowPasswordBtn;
  int gl_connect_count;
  RelativeLayout next_step_layout;
  SharedPreferences prefs;
  SharedPreferences mSettings;

  /**
   * Passed as the result code to setResult when the password check succeeds.
   */
  public final int ACTIVITY_TYPE_SETUP = 1;
  /**
   * Code returned by getAuth, from 0 to 5, for the chosen network.
   */
  int miCurrAuthType;
  String mCurrStrSSID;
  String mCurrStrPassWord;
  /**
   * Loaded once in onCreate; on the first password check they replace the typed password when the
   * chosen SSID equals the saved one.
   */
  String mLastStrSSID;
  String mLastStrPassWord;
  /**
   * Built as the fixed prefix from static_ip plus the typed last octet.
   */
  String mStaticIP;

  public boolean isrefresh = false;
  /**
   * Row index of the last tapped network, reset to -1 when the user rescans.
   */
  private int gl_wifiConfigIndex = -1;

  private WifiManager wifiManager;
  private WifiAdmin wifiAdmin;
  ListView wifi_list;
  /**
   * One receiver instance, registered per scan and unregistered as soon as scan results arrive.
   */
  private WifiReceiver receiverWifi = new WifiReceiver();

  ProgressDialog pDialog = null;
  private boolean isConnectDevice = false;
  private boolean isBinded = false;
  //是否执行搜索
  private boolean isScan = false;
  private Service service = null;
  SimpleAdapter sa;

  @Override
  protected void onCreate(Bundle savedInstanceState) {

    Log.d("Marlow", "Time ===> A");
    super.onCreate(savedInstanceState);
    this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        WindowManager.LayoutParams.FLAG_FULLSCREEN);
    Log.d("Marlow", "Time ===> B");
    setContentView(R.layout.activity_devicelist);
  
    wifiManager =
        (WifiManager) getApplicationContext().getSystemService(
            Context.WIFI_SERVICE);
    wifiAdmin = new WifiAdmin(this);
    Log.d("Marlow", "Time ===> C");
    prefs = PreferenceManager.getDefaultSharedPreferences(this);
    mSettings = getSharedPreferences("NormeLorSetting", Context.MODE_PRIVATE);
    // Defaults apply when nothing has been saved yet; the success handler overwrites these keys.
    mLastStrSSID = mSettings.getString("SSID", "iNormeLorAP");
    mLastStrPassWord = mSettings.getString("PASSWORD", "iNormeLorPWD");
    mStaticIP = mSettings.getString("IPADDR", "192.168.0.5");
    Log.d("Marlow", "Time ===> D");
    // Must run after setContentView and after prefs is assigned, because it reads DEVICE_SSID from
    // prefs.
    findViewById();
    // A Handler built without a Looper binds to the calling thread, here the main thread, so
    // messages are handled on the UI thread.
    CreateMessageHandler();
    Log.d("Marlow", "Time ===> E");
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public synchronized void onStart() {
    Log.d("marlow", "APP Life Cycle onStart ...");
    super.onStart();
    // Each start triggers a scan 300 ms later; onStop removes it if it is still pending.
    mhScanDeivce.postDelayed(rScanDeivce, 300);
  }

  @Override
  protected void onPause() {
    super.onPause();
    closeProgressDialog();
  }

  @Override
  protected void onStop() {
    super.onStop();
    // Calls enableAllnetwork when leaving the screen, but only while Wi-Fi is on.
    if (wifiManager.isWifiEnabled()) {
      wifiAdmin.enableAllnetwork();
    }
    mhScanDeivce.removeCallbacks(rScanDeivce);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // A scan whose result never came still holds the receiver.
    if (isScan)
      unregisterReceiver(receiverWifi);

  }

  /**
   * Checks only the GPS provider, so network-only location counts as off.
   */
  public static boolean isLocationEnabled(Context context) {
    LocationManager locationManager = (LocationManager) context
        .getSystemService(Context.LOCATION_SERVICE);
    if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
      return false;
    }
    return true;
  }

  /**
   * <p>Title: findViewById</p>
   */
  private void findViewById() {
    TextView welcom_text = findViewById(R.id.welcom_text);
    wifi_list = findViewById(R.id.wifi_list);
    scan_wifi = findViewById(R.id.scan_wifi);
    next_step = findViewById(R.id.next_step);
    // An empty saved DEVICE_SSID selects the first-use texts; any saved value selects the settings
    // texts.
    device_name = prefs.getString("DEVICE_SSID", "");
    if (device_name.equals("")) {
      welcom_text.setText(getString(R.string.welcome_to_use_smarp_cam));
      next_step.setText(getString(R.string.next));

    } else {
      welcom_text.setText(getString(R.string.setting_connect_device));
      next_step.setText(getString(R.string.setting_title));
    }
    password_input = findViewById(R.id.password_input);
    static_ip = findViewById(R.id.static_ip);
    static_ip_input = findViewById(R.id.static_ip_input);
    // The prefix field is read-only, so the user edits only the last octet in static_ip_input.
    static_ip.setEnabled(false);
    next_step_layout = findViewById(R.id.next_step_layout);
    mShowPasswordBtn = findViewById(R.id.show_password_btn);
    mShowPasswordBtn.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View view) {
        togglePassword(password_input, mShowPasswordBtn);
      }
    });
    /**
     * @describe Next Page
     */
    next_step_layout.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View view) {

      

       if( mListAdapter == null)
        return;
        // Either the tapped row or the row preselected because it matches the saved SSID; -1 if
        // neither.
        int pos = mListAdapter.getConnectPosition();
        Log.d("Marlow", "Get Position : " + pos + " "+scans.size() );
        if(pos<0){
          Log.d("Marlow", "Get Position err 1");
          Toast.makeText(DeviceListActivity.this, "Please select wifi.", Toast.LENGTH_SHORT).show();
          return; // position invalid.
        }
        if(pos>=scans.size() ){
          Log.d("Marlow", "Get Position err 2");
          Toast.makeText(DeviceListActivity.this, "Please select wifi...", Toast.LENGTH_SHORT).show();
          return; // position invalid.
        }
        Log.d("Marlow", "Get Position AA : " + pos + " "+scans.size() );
        gl_connect_count=0;
       
        // Removing "[ESS]" turns an open network's "[ESS]" into "", which getAuth maps to 0;
        // "[WPA2-PSK-CCMP][ESS]" becomes "[WPA2-PSK-CCMP]" and gives 3.
        miCurrAuthType = getAuth( scans.get(pos).capabilities.replace("[ESS]", "") );
        
        mCurrStrPassWord = password_input.getText().toString();
        
         // The password must be empty or exactly 5 characters: "" and "abcde" pass, "abc" is
         // rejected.
         if( mCurrStrPassWord.length()!=0 && mCurrStrPassWord.length()!=5 ){
             Toast.makeText(DeviceListActivity.this, "Password length invalid.", Toast.LENGTH_SHORT).show();
             return; 
         }

        mCurrStrSSID= scans.get(pos).SSID ;
        
        int ip;
        // parseInt throws NumberFormatException on empty or non-numeric text, which is caught
        // here.
        try{
            ip = Integer.parseInt(static_ip_input.getText().toString());
        }catch(Exception e){
            Toast.makeText(DeviceListActivity.this, "IP invalid.", Toast.LENGTH_SHORT).show();
          return;
        }
        // Accepts 5 through 249 inclusive: 5 and 249 pass, 4 and 250 are rejected.
        if(ip>249 || ip<5){
            Toast.makeText(DeviceListActivity.this, "IP range invalid. (192.168.0.5 ~ 192.168.0.249)", Toast.LENGTH_SHORT).show();
          return;
        }
        mStaticIP = static_ip.getText().toString()+ip ;
        Log.d("marlow", String.format("We Select %s, %s, %d", mCurrStrSSID, mCurrStrPassWord, miCurrAuthType ));
        openProgressDialog(getString(R.string.check_password),getString(R.string.please_wait));
         // A zero count makes the first run of rCheckPassword add the network configuration.
         mRetryCount = 0;
        mhCheckPassword.postDelayed(rCheckPassword, 100);

      }
    });

    scan_wifi.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View view) {
        // A manual rescan clears the selected index and the typed password.
        gl_wifiConfigIndex = -1;
        scan();
        password_input.setText("");
      }
    });

    wifi_list.setOnItemClickListener(new OnItemClickListener() {
      @Override
      public void onItemClick(final AdapterView<?> parent, View itemView, int wf_position,
          long id) {
        Log.d("Marlow", "Get Position From Item Click !!" + wf_position );
       wifiAdmin.enableAllnetwork();
         // Shows the tick on the tapped row at once; notifyDataSetChanged then redraws every row,
         // so only connectPosition keeps its tick.
         ImageView is_connect = itemView.findViewById(R.id.is_connect);
        mListAdapter.setConnectPosition(wf_position);
        is_connect.setVisibility(View.VISIBLE);
        mListAdapter.notifyDataSetChanged();
        
        gl_wifiConfigIndex = wf_position;
        
      }
    });

  }

  /**
   * @describe 搜索附近设备
   */
  private void scan() {

    // With GPS off nothing is registered and isScan stays unchanged.
    if (!isLocationEnabled(this)) {
        Toast.makeText(this, getString(R.string.please_open_Location_service), Toast.LENGTH_SHORT).show();
        return;
        
      }
      
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
    // Registered before startScan so the results broadcast cannot arrive before the receiver
    // exists.
    registerReceiver(receiverWifi, intentFilter);

    // Wi-Fi未开启时先开启
    if (!wifiManager.isWifiEnabled()) {
      wifiManager.setWifiEnabled(true);
     Toast.makeText(this,getString(R.string.open_wifi),
        Toast.LENGTH_SHORT).show();
    }
    
    wifiManager.startScan();
    // Set so that onDestroy unregisters the receiver if no results arrive before the activity
    // ends.
    isScan = true;
    openProgressDialog(getString(R.string.scan_wifi),getString(R.string.please_wait));
  }

  Handler mhScanDeivce = new Handler();
  Handler mhCheckPassword = new Handler();
  Handler mMsgHandler = null;
  /**
   * Number of rCheckPassword runs for the current connect attempt; reset by the Next click.
   */
  int mRetryCount = 0;
  public void CreateMessageHandler(){
      
      mMsgHandler = new Handler(){
                          @Override
                          public void handleMessage(Message msg){
                              switch(msg.what){
                                  // On success the four values are stored, the SSID, password and
                                  // auth type are returned in the result intent, and the activity
                                  // finishes.
                                  case NormeLorMSG.MSG_WIFI_SET_PASSWORD_OK :
                                              mSettings.edit().putString("SSID", mCurrStrSSID).commit();
                                              mSettings.edit().putString("PASSWORD", mCurrStrPassWord).commit();
                                              mSettings.edit().putInt("ENTYPE", miCurrAuthType).commit();
                                              mSettings.edit().putString("IPADDR", mStaticIP).commit();
                                              Intent intent = new Intent();
                                              intent.putExtra("RESULT", "PASSWORD");
                                              intent.putExtra("SSID", mCurrStrSSID);
                                              intent.putExtra("PASSWORD", mCurrStrPassWord);
                                              intent.putExtra("ENTYPE", miCurrAuthType);
                                              setResult(ACTIVITY_TYPE_SETUP, intent);
                                              finish();
                                            break;
                                  // On failure only a toast appears; the activity stays open so
                                  // the user can try again.
                                  case NormeLorMSG.MSG_WIFI_SET_PASSWORD_FAIL :
                                              Toast.makeText(getApplication(), "Unable to connect: Cannot connect to camera, please try again.", Toast.LENGTH_SHORT).show();
                                            break;
                              }
                          }
      };
  }
/**
 * Needs CreateMessageHandler to have run first, since mMsgHandler is null until then.
 */
public void PostMessage(int what){
    Message msg = mMsgHandler.obtainMessage(what);
    mMsgHandler.sendMessage(msg);
}


private Runnable rScanDeivce = new Runnable()
  {
      
      public void run()
      {
          Log.d("Marlow", "To Scan !!!!" );     
          scan();
      }
  };

  /**
   * Runs on the main thread through mhCheckPassword and reposts itself until the chosen SSID
   * connects or the retry limit is reached.
   */
  private Runnable rCheckPassword = new Runnable()
  {
      public void run()
      {
          Log.d("Connect", "Check Password...");
          if(wifiAdmin.isConnected(mCurrStrSSID)){
              PostMessage(NormeLorMSG.MSG_WIFI_SET_PASSWORD_OK);
              closeProgressDialog();
             }else{
              
              // The network setup below runs only on the first pass; later passes only poll
              // isConnected.
              if(mRetryCount==0){
                  if(mLastStrSSID.equals(mCurrStrSSID)){
                      mCurrStrSSID=mLastStrSSID;
                    mCurrStrPassWord =  mLastStrPassWord;
                   }
                  if(wifiManager.isWifiEnabled()){
                          // ssidList holds every SSID from the last scan, not only the device
                          // ones, so each SSID except the chosen one is passed to
                          // disableOtherNework.
                          for(int i=0; i<ssidList.size() ; i++){
                              if(!ssidList.get(i).equals(mCurrStrSSID))
                                wifiAdmin.disableOtherNework(ssidList.get(i) );
                          }
                  }
                  
                    wifiAdmin.addNetwork (wifiAdmin.CreateWifiInfo( mCurrStrSSID, mCurrStrPassWord, miCurrAuthType, mStaticIP)) ;

             
              
              }// End of retry count == 0
              
              // The check runs 30 times: the first run at 100 ms, then once per second, so failure
              // is reported about 29 seconds after Next.
              if(++mRetryCount >= 30){
                    closeProgressDialog();
                    PostMessage(NormeLorMSG.MSG_WIFI_SET_PASSWORD_FAIL);
                    
              }else{
                  mhCheckPassword.postDelayed(rCheckPassword, 1000);
              }
          }
      }
  };
  /**
   * @describe 初始化进度对话框
   * @param title 提示标题
   * @param message 提示内容
   */
   private void openProgressDialog(String title, String message) {
    pDialog = new ProgressDialog(this);
    pDialog.setTitle(title);
    pDialog.setMessage(message);
    pDialog.setIndeterminate(true);
    pDialog.show();

  }

  /** 
   * @describe 關閉進度對話框
   * @describe closeProgressDialog
   */
  private void closeProgressDialog() {
    // Safe to call when no dialog was ever opened or the dialog is already closed.
    if (pDialog != null && pDialog.isShowing()) {
      pDialog.dismiss();
    }
  }

  // 获得wifi列表
  class WifiReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Shows the error dialog when the intent carries an authentication error from the
      // supplicant.
      if (intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, 0) == WifiManager.ERROR_AUTHENTICATING) {
        showWifiErrorDialog();
      }  
      if (intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
        Log.d("Marlow", "===> Got Wifi Scan Result ...");
        List<ScanResult> scanResults = wifiManager.getScanResults();
        Log.d("birch", "scanResults =" + scanResults.size());
        // A new list on each result, so the previous adapter keeps its own list untouched.
        scans = new ArrayList<ScanResult>();
        int now_pos=-1;
        int HowManyDevice = 0;
        // Refilled with every scanned SSID, unfiltered, for use by rCheckPassword.
        ssidList.clear();
        for (ScanResult scanResult : scanResults) {
            ssidList.add(scanResult.SSID);
          if (isValidUID(scanResult.SSID)) {
               // now_pos counts only matching networks: for results OTHER, DEV1, DEV2 with DEV2
               // saved, now_pos is 1 and the saved password is filled in.
               if( scanResult.SSID.equals( mSettings.getString("SSID", "iNormeLorAP") )){
                   now_pos =  HowManyDevice;
                   password_input.setText( mSettings.getString("PASSWORD", "iNormeLorPWD") ); 
              }
            scans.add(scanResult);
            HowManyDevice = HowManyDevice+1;
          }
        }
        mListAdapter = new ListAdapter(scans, DeviceListActivity.this , 0);
        if(now_pos != -1) 
           mListAdapter.setConnectPosition(now_pos);
            wifi_list.setAdapter(mListAdapter);
            mListAdapter.notifyDataSetChanged();
        // One result set per scan: the receiver is removed here and isScan cleared so onDestroy
        // does not unregister it again.
        unregisterReceiver(receiverWifi);
        isScan = false;
      }//end if
      //关闭进度
      closeProgressDialog();
    }
  }

 

  /**
   * Shows each ScanResult's SSID in a row, with a tick only on connectPosition; -1 means no row is
   * selected.
   */
  private class ListAdapter extends BaseAdapter {
      
    private List<ScanResult> scans;
    private LayoutInflater inflater;
    private int mIndex = -1;
    int connectPosition =-1;

    public ListAdapter(List<ScanResult> scans, Context context) {
      this.scans = scans;
      inflater = LayoutInflater.from(context);
    }

    public ListAdapter(List<ScanResult> scans, Context context, int index) {
      this(scans, context);
      mIndex = index;
        connectPosition = -1;
    }

    @Override
    public int getCount() {
      return scans.size();
    }

    @Override
    public Object getItem(int position) {
      return scans.get(position);
    }

    @Override
    public long getItemId(int position) {
      return position;
    }
    
    public void setConnectPosition(int position) {
        connectPosition = position;
      }
    
      public int getConnectPosition() {
         return connectPosition ;
       }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

      ImgView imgView;
      // Rows are recycled; a new view stores its widgets in an ImgView tag so reused views skip
      // the lookups.
      if (convertView == null) {
        imgView = new ImgView();
        convertView = inflater.inflate(R.layout.item_wifi_list, null);
        imgView.tv = convertView.findViewById(R.id.wifi_name);
        imgView.iv = convertView.findViewById(R.id.is_connect);
        convertView.setTag(imgView);
      } else {
        imgView = (ImgView) convertView.getTag();
      }

      // Both branches set visibility, because a recycled row keeps the visibility it had for its
      // previous position.
      if(connectPosition == position ){
          Log.d("Marlow", String.format("GetView %d, %d", connectPosition,  position));
          imgView.iv.setVisibility(View.VISIBLE);
      }
      else
      {
        Log.d("Marlow", String.format("GetView AA %d, %d", connectPosition,  position));
        imgView.iv.setVisibility(View.INVISIBLE);
      }
      imgView.tv.setText(scans.get(position).SSID);
      return convertView;
    }

    class ImgView {
      TextView tv;
      ImageView iv;
    }

  }

  String device_name = "";
  List<String> ssidList = new ArrayList<String>();
  /**
   * @describe 判斷是否是設備造成特定前綴
   */
  protected boolean isValidUID(String uid) {

    // An empty SSID, as reported for hidden networks, is never listed.
    if (uid.length() == 0) {
      return false;
    }

    if (!uid.startsWith(Const.WIFI_PREFIX)) {
      return false;
    }
    return true;
  }

  /**
   * Order matters because "WPA2" contains "WPA" and EAP is checked before both: "[WPA-EAP-CCMP]"
   * gives 4, "[WPA-PSK-TKIP]" gives 2, "[WPA-PSK][WPA2-PSK]" gives 3, "" or "[ESS]" gives 0, and
   * anything unmatched gives 5.
   */
  public static int getAuth(String capabilities) { 
      if (capabilities.contains("Enterprise"))
      {
          return 4;
      }    
      else if (capabilities.contains("EAP"))
      {
          return 4;
      }
      else if (capabilities.contains("WPA2"))
      {
          return 3;
      }
      else if (capabilities.contains("WPA"))
      {
          return  2;
      }
      else if (capabilities.contains("WEP"))
      {
          return 1;
      }
      else if (capabilities.equals("")){
          return 0;
      }           
       else if (capabilities.equals("[ESS]")){
           return 0;
       } 
        return 5;
}
  
  /**
   * 彈出提示對話框
   */
  private void showCustomDialog(String title, String message,
      boolean isConfirm) {

    // The OK button's listener does nothing, and isConfirm is passed on as the error flag.
    CamAlertDialog.Builder customBuilder = new CamAlertDialog.Builder(this);
    customBuilder.setTitle(title);
    customBuilder.setMessage(message);
    customBuilder.setPositiveButton(getString(android.R.string.ok),
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {}
        });
    customBuilder.setIsError(isConfirm);
    customBuilder.show();
  }

 
  private void showWifiErrorDialog() {
    // Closes any open progress dialog before showing the password-error dialog, unless the
    // activity is finishing.
    if (pDialog.isShowing() && !isFinishing()) {
      pDialog.dismiss();
    }
    CamAlertDialog.Builder customBuilder = new CamAlertDialog.Builder(this);
    customBuilder.setTitle(getString(R.string.device_scan_failure));
    customBuilder.setMessage(getString(R.string.wifi_pwd_error));
    customBuilder.setPositiveButton(getString(android.R.string.ok),
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {}
        });
    customBuilder.setIsError(true);
    customBuilder.show();
  }
  
  /**
   * Clearing the password variation of the input type shows the text, and setting it hides the
   * text. The cursor is moved to the end because changing the input type resets the selection.
   */
  public static void togglePassword(EditText editText, ImageView imageView) {
      int inputType = editText.getInputType();
      // TYPE_TEXT_VARIATION_PASSWORD is a bit flag, so it is tested and cleared or set with
      // bitwise operators, and the other input-type bits stay as they were.
      if((inputType &InputType.TYPE_TEXT_VARIATION_PASSWORD) != 0) {
          inputType &= ~InputType.TYPE_TEXT_VARIATION_PASSWORD;
          imageView.setImageResource(R.drawable.ic_show_password_checked);
      } else {
          inputType |= InputType.TYPE_TEXT_VARIATION_PASSWORD;
          imageView.setImageResource(R.drawable.ic_show_password_default);
      }
      editText.setInputType(inputType);
      editText.setSelection(editText.getText().length());
  }

}
