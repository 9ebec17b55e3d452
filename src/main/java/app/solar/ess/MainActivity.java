/*
 * Hosts a single-page app bundled in the assets and shown in a WebView. It exposes a JavaScript
 * bridge, `jsObj`, through which the page saves login and installer details to private files,
 * reads GPS, opens the QR scanner and Wi-Fi setup screens, and drives a Bluetooth LE session with
 * a local device. A session runs BeginLocal → StartLocal → discovery → connect → service discovery
 * in mGattCallback. A worker thread is then picked by `devstyle` and repeats write,
 * wait-for-notification and parse steps. All of this shares one `local` object and its `bend`,
 * `bReadOk` and `revbs` flags. Results go to `msghandler` on the main thread, which turns them
 * into `javascript:` calls on the page, so the handler and `local` must exist before the page uses
 * the Bluetooth bridge calls.
 */
package app.solar.ess;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import app.solar.ess.local.Bluttoothlocal;
import app.solar.ess.local.Kstar120;
import app.solar.ess.local.MsgQueue;
import app.solar.ess.local.Renac10;
import app.solar.ess.local.RenacStorage;

import com.google.zxing.client.android.CaptureActivity;
import com.hiflying.blelink.demo.WifiConfigAct;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Because it is a plain Activity, every WebView and dialog call must run on the main thread;
 * bridge methods and GATT callbacks arrive on other threads and reach the page only through
 * msghandler.
 */
public class MainActivity extends Activity {

    /**
     * Every result for the page ends up as a loadUrl("javascript:...") call on this view.
     */
    private WebView mcontent;
    public JSInterface injs;
    /**
     * Callback for the older openFileChooser variants; onActivityResult hands it one Uri for
     * request code 1 and then clears it.
     */
    private ValueCallback<Uri> mUploadMessage;
    /**
     * Callback from onShowFileChooser; onActivityResult answers it for request code 2, or with
     * null on cancel, and then clears it.
     */
    private ValueCallback<Uri[]> mFilePathCallback;
    /**
     * createImageFile first sets this to the plain absolute path, then onShowFileChooser prefixes
     * it with "file:". It is the fallback answer when the chooser returns no data Uri, meaning the
     * camera was used.
     */
    public String mCameraPhotoPath;
    public Intent takePictureIntent;
    private ImageView mimage;
    /**
     * userid, userpwd and userlang are saved together in lepvloginconfig.txt by SaveFile and
     * loaded by GetFileData; "1" is the language used when nothing valid is stored.
     */
    private String userkey;
    private String userid = "";
    private String userpwd = "";
    private String userlang = "1";
    /**
     * Loaded from and saved to lepvinstallconfig.txt as raw text, with no separators.
     */
    private String installname = "";
    /**
     * Holds whichever config path was checked last; IniFile2 runs after IniFile in onCreate, so it
     * ends up pointing at the installer file.
     */
    public String pubfilepath;
    public String strurl;
    /**
     * Stays true except while the QR scanner launched by OnOpenSao is open; the cancel branch of
     * onActivityResult uses it to choose between answering the file chooser with null and simply
     * re-arming the flag.
     */
    public boolean bIsNUll;

    /**
     * Request codes 1 to 3 are routed in onActivityResult: the legacy file chooser, the Lollipop
     * file chooser, and the QR scanner.
     */
    private final static int FILECHOOSER_RESULTCODE = 1;
    private final static int FILECHOOSER_RESULTCODE2 = 2;
    private final static int SCAN_CODE_REQUEST_CODE  = 3;
    /**
     * Time of the last back press that showed the exit toast; a second press within 2000 ms of it
     * finishes the activity.
     */
    private long exitTime = 0;

    /**
     * Created at the end of onCreate on the main thread; arg1 selects the page function to call
     * (0, 1, 2, 3, 6 and 10 are handled).
     */
    private Handler msghandler;

    //蓝牙
    public Bluttoothlocal local;

    /**
     * Request code for the system enable-Bluetooth dialog; its answer is written into iblueopen.
     */
    public static final int REQUEST_ENABLE_BT = 10;

    /**
     * Serial set by the page through sendLocalSn and passed to SetDeviceStyle on every StartLocal.
     */
    public String localsn = "";
    /**
     * Three states polled by initBluetooth: -1 still waiting for the enable dialog, 0 user enabled
     * Bluetooth, 1 user refused.
     */
    public int  iblueopen = -1;

    /**
     * Entry page inside the APK; BeginTask reloads it until a page finishes loading.
     */
    public String url = "file:///android_asset/ESS/src/index.html#/access/login//";


    /**
     * Set to true by onPageFinished on a load with no error flag; BeginTask stops once it sees
     * true.
     */
    public boolean bIsbegin;

    public String[] signpicpath = {"" , "" ,"" };

    /**
     * Turned true by every incoming notification. BeginLocal's 39-second check restarts the
     * session while it is still false, and each worker thread sets it back to false when it exits.
     */
    public boolean bluesucc = false;


    /**
     * Runs on its own thread from onCreate: every 4 seconds it posts a reload of url to the main
     * thread until a page has finished. The flag is checked again inside the posted task because
     * the page may finish between the sleep and the post running.
     */
    Runnable BeginTask = new Runnable() {
        @Override
        public void run() {
            while(!bIsbegin) {
                try {
                    Thread.sleep(4000);
                } catch (InterruptedException ex) {

                }
                runOnUiThread(new Runnable() {             //在UI线程跑任务
                    @Override
                    public void run() {
                        if(!bIsbegin) {
                            mcontent.loadUrl(url);
                        }
                    }
                });
            }
        }
    };


    private final class JSInterface {

        @JavascriptInterface
        public  void nav(String lat,String lon, String name) {
            setUpGaodeAppByMine(lat,lon, name);
        }

        @JavascriptInterface
        public String getLocation() {

            LocationManager locationManager=(LocationManager)getSystemService(Context.LOCATION_SERVICE);
            if(locationManager!=null) {
                if (ActivityCompat.checkSelfPermission(MainActivity.this,
                        Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                        ActivityCompat.checkSelfPermission(MainActivity.this,
                                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                    showAlertDialog(getString(R.string.opengps),1);
                }
                else {
                    Location location=locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    if(location==null) {
                        showAlertDialog(getString(R.string.opengps),1);

                        // With no fix yet, updates are requested every 5 s or 1 m so that a later
                        // call can find a last-known location; locationListener removes itself
                        // after the first fix.
                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, // 定位类型，这里是GPS
                                5000,  // 更新周期设置为5秒
                                1,     // 发出位置更新的距离间隔（单位：米）
                                locationListener);

                        return "";
                    }
                    else {
                        double longItude=location.getLongitude();
                        double latItude=location.getLatitude();

                        try {
                            JSONObject data = new JSONObject();
                            data.put("long", longItude);
                            data.put("lat", latItude);
                            return data.toString();

                        } catch (JSONException ex) {
                            return "";
                        }
                    }
                }
            }
            return "";
        }

        @JavascriptInterface
        public void questOver() {
            if(local.mmDevice != null) {
                local.bend = true;
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
                if (local.mlistDevice != null) {
                    local.mlistDevice.clear();
                }

                local.mmDevice = null;
                local.wchar = null;
                local.rchar = null;
            }
        }

        @JavascriptInterface
        public String getInstaller() {
            return installname;
        }

        @JavascriptInterface
        public void setInstaller(String code) {
            installname = code;
            SaveFile2();
        }


        @JavascriptInterface
        public void sendMacAdr(String macadr) {
            local.SetDevice(macadr);
            try {
                unregisterReceiver(receiver);
            } catch (IllegalArgumentException ex) {
                // the receiver has already unregistered itself on finding the module
            }
            connectDevice(local.mmDevice);
        }

        @JavascriptInterface
        public void sendLocalSn(String sn, String style) {
            localsn = sn;
            BeginLocal(style);
        }

        @JavascriptInterface
        public void ReadValue(String id) {

            if(local.devstyle == 1) {
                local.objrenac.ReadValue(Integer.parseInt(id));
            }
            else if((local.devstyle == 2) || (local.devstyle == 3)){
                local.objsto.ReadValue(Integer.parseInt(id));
            }

        }

        @JavascriptInterface
        public void setValue(String id , String val) {
            if(local.devstyle == 0) {

                int idx = Integer.parseInt(id);

                if(idx >= 4000) {
                    local.objKstar.SetExpValue(idx , val);
                }

                if(idx == 3300) {
                    local.objKstar.SetInvTime(val);
                }

            }
            else if(local.devstyle == 1) {
                local.objrenac.SetExpValue(Integer.parseInt(id) , val);
            }
            else if((local.devstyle == 2) || (local.devstyle == 3)){
                local.objsto.SetExpValue(Integer.parseInt(id) , val);
            }
        }


        @JavascriptInterface
        public String getUserInfo() {
            GetFileData();
            if(userid.isEmpty() || userpwd.isEmpty()) {
                return "";
            }
            try {
                JSONObject data = new JSONObject();
                data.put("name", userid);
                data.put("password", userpwd);

                // 获取json格式的数据
                return data.toString();

            }catch( JSONException ex) {
                return "";
            }
        }
        @JavascriptInterface
        public void wifiSetting() {
            WifiSet();
        }

        @JavascriptInterface
        public void blewifiSetting() {
            if(!isLocServiceEnable(getApplicationContext())) {
                showAlertDialog("Please enable GPS(Location) on your device.",1);
                return;
            }

            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();


            if(!mBluetoothAdapter.isEnabled()) {
                showAlertDialog("Please enable bluetooth on your device." , 2);
                return;
            }

            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {

                if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_DENIED||  ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED ||  ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                    requestPermissions(new String[]{

                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                    }, 101);
                }
            }
            else {
                if(ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION ) == PackageManager.PERMISSION_DENIED    ||
                        ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED        ||
                        ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.NEARBY_WIFI_DEVICES) == PackageManager.PERMISSION_DENIED        ||
                        ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_DENIED)
                {
                    String[] permission = {Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.NEARBY_WIFI_DEVICES,
                            Manifest.permission.READ_MEDIA_IMAGES,
                            Manifest.permission.ACCESS_COARSE_LOCATION};

                    ActivityCompat.requestPermissions(MainActivity.this, permission,  102);
                }

            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                String permission = Manifest.permission.BLUETOOTH_SCAN;
                String permission2 = Manifest.permission.BLUETOOTH_ADVERTISE;
                String permission3 = Manifest.permission.BLUETOOTH_CONNECT;
                int requestCode3 = 103;
                String[] permissionArray = new String[]{permission, permission2, permission3};
                ActivityCompat.requestPermissions(MainActivity.this, permissionArray, requestCode3);
            }
            bleWifiSet();
        }

        @JavascriptInterface
        public void sendUserInfo(String uid, String pwd) {
            if(userid == "test001") return;
            userid = uid;
            userpwd = pwd;
            SaveFile();
        }

        @JavascriptInterface
        public void sendLanguage(String lag) {
            userlang = lag;
            SaveFile();
        }

        @JavascriptInterface
        public void download(){
            Uri uri = Uri.parse("http://downloads.example/ess-open/index.html");
            Intent intent = new Intent(Intent.ACTION_VIEW,uri);

            startActivity(Intent.createChooser(intent,"Browse with"));

        }

        @JavascriptInterface
        public String GetLanguage() {
            return userlang;
        }

        @JavascriptInterface
        public void logOut() {
            userid = "";
            userpwd = "";
            SaveFile();
        }
        @JavascriptInterface
        public String getVersion() {

            try{
                String v = mcontent.getContext().getPackageManager().getPackageInfo(mcontent.getContext().getPackageName(), 0).versionName;
                if(v == null || v.length() <= 0) {
                    return "1.0";
                }
                return v;
            } catch (Exception e) {
            }

            return "1.0";
        }

        @JavascriptInterface
        public void openCamera() {
            OnOpenSao();
        }
    }

    /**
     * Lets the layout extend under the status bar, which is then tinted with the viewtitle color.
     */
    public void setTransparentStatusBar() {
        getWindow().
                getDecorView()
                .setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                );
        getWindow().setStatusBarColor(
                ContextCompat.getColor(
                        this, R.color.viewtitle)
        );

    }

    //开始启动本地蓝牙服务

    public void BeginLocal(String style) {
        // Starts a session. The timer fires at once and then every 39 s. Each tick that has seen
        // no notification since the last one (bluesucc false) closes any GATT link, replaces local
        // with a new Bluttoothlocal and reruns StartLocal. The first tick therefore replaces the
        // object made just above. A StartLocal failure posts arg1 0, which calls localError() on
        // the page. The timer cancels itself once bluesucc is true, or when bend is set.
        bluesucc = false;
        local = null;
        local = new Bluttoothlocal();
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {

                    if(local.bend) {
                        this.cancel();
                        return;
                    }

                    if(local == null) {
                        this.cancel();
                        return;
                    }

                    // Example: no notification arrives within 39 s of a start, so the next tick
                    // tears the link down and scans again; a single notification in that window
                    // cancels the timer instead.
                    if(!bluesucc) {
                        if(local.mBluetoothGatt != null) {
                            local.mBluetoothGatt.disconnect();
                            local.mBluetoothGatt.close();
                        }
                        local = new Bluttoothlocal();
                        local.mmDevice = null;
                        if (!StartLocal(style)) {
                            Message errmsg = Message.obtain();
                            errmsg.arg1 = 0;
                            msghandler.sendMessage(errmsg);
                        }
                    }
                    else {

                        this.cancel();
                    }

                }catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
        } , 0 ,39000);//每39秒检查下连接状态

    }


    /**
     * Requests the two location permissions only when coarse location, fine location and camera
     * are all ungranted, and returns true when such a request was made.
     */
    private boolean CheckBlutooth() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED && checkSelfPermission(
                    Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && checkSelfPermission(
                    Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

                requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission
                        .ACCESS_FINE_LOCATION}, 1);
                return true;
            }
        }

        return false;
    }

    /**
     * Receives discovery results. The first device whose name equals the fixed string is added to
     * the list, stored as mmDevice, and the receiver unregisters so later matches are ignored.
     * StartLocal's 5-second timer then connects to it.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                String txtName = device.getName();
                String txtAddress = device.getAddress();
                Log.w("ConnectThread", "Mac addr: " + txtAddress);

                Log.w("ConnectThread", "Name:" + txtName);

                if((txtName != null)) {
                    if(txtName.equals("HF-LPT270")) {
                        local.mlistDevice.add(device);
                        local.mmDevice = device;
                        unregisterReceiver(receiver);
                    }
                }
            }
        }

    };

    /**
     * Clears the device and list left from any earlier session before registering, so only this
     * scan's results can be picked up.
     */
    private void registerRece() {
        IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction(BluetoothDevice.ACTION_FOUND);           //用BroadcastReceiver来取得搜索结果

        local.mmDevice = null;
        local.mlistDevice = null;
        local.mlistDevice = new ArrayList<BluetoothDevice>();
        registerReceiver(receiver, intentFilter);
    }

    void connectDevice(BluetoothDevice device) {
        connect(device ,this);
    }

    /**
     * Opens a GATT link with autoConnect false, so the device must be in range now. The returned
     * gatt is kept in local for writes, and all events go to mGattCallback.
     */
    public void connect(BluetoothDevice device , Context context) {
        local.mBluetoothGatt = device.connectGatt(context,false,mGattCallback);
    }

    /**
     * Prepares one session and returns false only when initBluetooth fails. It may block in
     * initBluetooth while the enable dialog is open, so it must run off the main thread;
     * BeginLocal calls it from a Timer thread. Discovery is restarted, and the receiver is
     * registered only if startDiscovery succeeded.
     */
    private boolean StartLocal(String style) {

        local.actcontext = this;

        iblueopen = -1;

        local.SetDeviceStyle(localsn,style);

        if(!initBluetooth()) {
            return false;
        }

        if (local.mBluetoothAdapter.isDiscovering()) {

            local.mBluetoothAdapter.cancelDiscovery();

        }

        if (local.mBluetoothAdapter.startDiscovery()) {
            registerRece();
        }


        // The timer keeps this reference so it can tell when BeginLocal has swapped in a newer
        // session and stop polling a stale one.
        final Bluttoothlocal session = local;
        Timer timer = new Timer();

        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    // The timer ends once its session has connected, ended or been replaced.
                    if (local != session || local.bisok || local.bend) {
                        timer.cancel();
                        return;
                    }

                    // bisok is set before connecting so that later ticks stop, giving one connect
                    // attempt per session from here; failed connects are retried by
                    // onConnectionStateChange instead.
                    if (local.mmDevice != null) {
                        local.bisok = true;
                        connect(local.mmDevice ,MainActivity.this);
                    }

                }catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
        } , 0 , 5000);//每5秒检查下连接状态


        return true;
    }


    /**
     * Returns false with no adapter. If Bluetooth is off, it shows the system enable dialog and
     * polls iblueopen every 300 ms until onActivityResult, which runs on the main thread, sets it;
     * the result is true only for 0, meaning the user accepted. StartLocal resets iblueopen to -1
     * before each call so an earlier answer is not reused.
     */
    private boolean initBluetooth() {
        local.mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (local.mBluetoothAdapter == null) {
            return false;
        }
        if (!local.mBluetoothAdapter.isEnabled()) {

            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(intent, REQUEST_ENABLE_BT);

            while(iblueopen == -1) {
                try {
                    Thread.sleep(300);
                } catch (InterruptedException ex) {

                }
            }

            return (iblueopen == 0);

        } else {
            return true;
        }

    }


    /**
     * GATT events for the active session. Every handler reads and writes the shared local object,
     * and the three worker starters each run on their own thread so the binder callback returns
     * quickly.
     */
    private BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        // 连接状态改变回调。
        List<BluetoothGattService> mServiceList;
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    //连接成功后，立马去扫描服务

                    gatt.discoverServices();
                } else {
                    gatt.disconnect();
                    gatt.close();
                }
            } else {
                //连接失败后，立马关闭gatt，并尝试重连
                gatt.disconnect();
                gatt.close();
                connectDevice(local.mmDevice);
            }
        }

        // 发现新服务回调,也就是调用gatt.discoverServices()方法发生的回调。
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            if (status != BluetoothGatt.GATT_SUCCESS) {
                return;
            }
            //获取服务
            mServiceList = gatt.getServices();
            List<BluetoothGattCharacteristic> mCharList = null;
            //遍历搜索服务，找到我们想要的服务
            for (int i = 0; i < mServiceList.size(); i++) {
                BluetoothGattService service = mServiceList.get(i);
                if (service.getUuid().toString().equals("0000fee7-0000-1000-8000-00805f9b34fb")) {

                    //找到服务后，拿到该服务下的所有特征
                    mCharList = service.getCharacteristics();
                    break;
                }
            }

            if(mCharList != null) {
                //遍历搜索特征，找到我们想要的特征
                for (int i = 0; i < mCharList.size(); i++) {
                    if (mCharList.get(i).getProperties() == BluetoothGattCharacteristic.PROPERTY_WRITE) {
                        local.wchar = mCharList.get(i);
                    }
                    if (mCharList.get(i).getProperties() == BluetoothGattCharacteristic.PROPERTY_INDICATE) {
                        local.rchar = mCharList.get(i);
                        //这个特征是接收数据的特征，所有这里开启设备的响应通知
                        local.mBluetoothGatt.setCharacteristicNotification(local.rchar, true);
                    }
                }
            }

            if (local.wchar == null || local.rchar == null) {
                return;
            }
            else {
                if (local.devstyle == 0) {
                    KstarRunnable();
                }
                else if (local.devstyle == 1) {
                    RenacRunnable();
                }
                else {
                    RenacStorageRunnable();
                }
            }
        }
        // Same steps as writeCharacteristic: store the bytes, queue the write on the session's
        // gatt, and print a hex dump; it returns quietly when no adapter or gatt exists.
        public void writeCharacteristicNoresponse(BluetoothGattCharacteristic chara, byte[] sendData) throws InterruptedException {
            if (local.mBluetoothAdapter == null || local.mBluetoothGatt == null) {
                return;
            }
            chara.setValue(sendData);
            local.mBluetoothGatt.writeCharacteristic(chara);

            StringBuilder stringBuilder = new StringBuilder("SendData:");
            for (byte byteChar : sendData) {
                stringBuilder.append(String.format("%02X ", byteChar));
            }
            System.out.println(stringBuilder.toString());
        }

        // The hex dump is space-separated bytes, so for example {0x01, 0x03, 0xA0} prints
        // "SendData:01 03 A0 ". The write uses whatever write type the characteristic already has.
        public void writeCharacteristic(BluetoothGattCharacteristic chara, byte[] sendData) throws InterruptedException {

            if (local.mBluetoothAdapter == null || local.mBluetoothGatt == null) {
                return;
            }
            chara.setValue(sendData);
            local.mBluetoothGatt.writeCharacteristic(chara);

            StringBuilder stringBuilder = new StringBuilder("SendData:");
            for (byte byteChar : sendData) {
                stringBuilder.append(String.format("%02X ", byteChar));
            }
            System.out.println(stringBuilder.toString());
        }

        //发送本地设备信息指令
        private boolean WriteData(byte[] data) {
            // Reports failure only when writeCharacteristic throws InterruptedException.
            boolean btrue = true;

            try {
                writeCharacteristic(local.wchar, data);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
                btrue = false;
            }

            return btrue;
        }
        // Clears bReadOk and revbs before writing so that an old reply cannot count as the answer.
        // It then polls every 100 ms, up to 60 times (about 6 s). A reply is passed to the parser
        // for the device type and that parser's result is returned, while a timeout returns false.
        // For example, a reply after 2.3 s is noticed on about the 23rd poll. Once bend is set it
        // always returns true, so callers fall through to their own bend checks.
        private boolean WriteAndReadData(byte[] data) {
            boolean ret = false;
            local.bReadOk = false;
            local.revbs = null;

            if(local.bend) return true;

            if (!WriteData(data))
                return false;

            int idx = 0;
            while (true) {
                if (local.bReadOk || local.bend) {
                    ret = true;
                    break;
                }
                if (++idx > 60) {
                    break;
                }
                //等待数据返回
                try {
                    Thread.sleep(100);
                }catch (InterruptedException ex) {
                    ex.printStackTrace();
                    break;
                }

            }

            if(local.bend) {
                return true;
            }

            if (ret && local.bReadOk && local.revbs != null) {
                System.out.println(local.printbyte(local.revbs));
                if (local.devstyle == 0) {
                    if (local.objKstar.TransInfo(local.revbs)) {
                        return true;
                    } else {
                        return false;
                    }
                } else if (local.devstyle == 1) {
                    if (local.objrenac.TransInfo(local.revbs)) {
                        return true;
                    } else {
                        return false;
                    }
                }
                else if ((local.devstyle == 2) || (local.devstyle == 3)) {
                    if (local.objsto.TransInfo(local.revbs)) {
                        return  true;
                    } else {
                        return  false;
                    }
                }
            }

            if(local.bend) return true;

            return ret;
        }

        // Kstar command round trip. It encodes the queued message, writes it and waits up to 60 ×
        // 500 ms (about 30 s). Any reply posts arg1 2 (setSuccess) or 3 (setError), depending on
        // GetTransMsg. It returns true whenever a reply arrived, even one that failed to parse,
        // and false on timeout, which stops the caller's queue drain.
        private boolean WriteAndReadMsgData(MsgQueue _que) {

            boolean ret = false;
            local.bReadOk = false;
            local.revbs = null;


            byte[] wdata = local.objKstar.TransMsg(_que);

            if(local.bend) return true;

            if (!WriteData(wdata))
                return  local.bend;

            int idx = 0;
            while (true) {

                if (local.bReadOk || local.bend)  {
                    ret = true;
                    break;
                }
                if (++idx > 60) {
                    break;
                }
                //等待数据返回
                try {
                    Thread.sleep(500);
                }catch (InterruptedException ex) {
                    ex.printStackTrace();
                    break;
                }
            }

            if(local.bend) {
                return true;
            }

            if (ret && local.bReadOk && local.revbs != null) {
                System.out.println(local.printbyte(local.revbs));

                if (local.objKstar.GetTransMsg(local.revbs ,_que)) {

                    Message okmsg = Message.obtain();          //初始化
                    okmsg.arg1 = 2;
                    msghandler.sendMessage(okmsg);
                } else {
                    Message errmsg= Message.obtain();          //初始化
                    errmsg.arg1 = 3;
                    msghandler.sendMessage(errmsg);
                }
            }
            if(local.bend) return true;

            return ret;
        }


        // Renac and storage command round trip. _que.bread chooses read or write encoding, and
        // devstyle 1 chooses objrenac, any other type objsto. A read reply is posted as arg1 6
        // with the decoded text, which calls getReadData('...'). A write reply posts 2 or 3 as in
        // the Kstar path. The timing and return rules match WriteAndReadMsgData.
        private boolean WriteAndReadRenacMsgData(MsgQueue _que) {

            boolean ret = false;
            local.bReadOk = false;
            local.revbs = null;

            byte[] wdata = null;

            if(_que.bread) {

                if(local.devstyle == 1) {
                    wdata = local.objrenac.TransReadMsg(_que);
                }
                else {
                    wdata = local.objsto.TransReadMsg(_que);
                }

            }
            else {
                if (local.devstyle == 1) {
                    wdata = local.objrenac.TransMsg(_que);
                }
                else {
                    wdata = local.objsto.TransMsg(_que);
                }
            }

            if(local.bend) return true;

            if (!WriteData(wdata))
                return  local.bend;

            int idx = 0;
            while (true) {

                if (local.bReadOk || local.bend)  {
                    ret = true;
                    break;
                }
                if (++idx > 60) {
                    break;
                }
                //等待数据返回
                try {
                    Thread.sleep(500);
                }catch (InterruptedException ex) {
                    ex.printStackTrace();
                    break;
                }
            }

            if(local.bend) {
                return true;
            }

            if (ret && local.bReadOk && local.revbs != null) {
                System.out.println(local.printbyte(local.revbs));

                if(local.devstyle == 1) {
                    if(_que.bread) {
                        Message okreadmsg = Message.obtain();          //初始化
                        okreadmsg.arg1 = 6;
                        okreadmsg.obj = local.objrenac.GetTransReadMsg(local.revbs ,_que);
                        msghandler.sendMessage(okreadmsg);

                    }
                    else {
                        if (local.objrenac.GetTransWriteMsg(local.revbs, _que)) {

                            Message okmsg = Message.obtain();          //初始化
                            okmsg.arg1 = 2;
                            msghandler.sendMessage(okmsg);
                        } else {
                            Message errmsg = Message.obtain();          //初始化
                            errmsg.arg1 = 3;
                            msghandler.sendMessage(errmsg);
                        }
                    }
                }
                else {
                    if(_que.bread) {
                        Message okreadmsg = Message.obtain();          //初始化
                        okreadmsg.arg1 = 6;
                        okreadmsg.obj = local.objsto.GetTransReadMsg(local.revbs ,_que);
                        msghandler.sendMessage(okreadmsg);
                    }
                    else {
                        if (local.objsto.GetTransWriteMsg(local.revbs, _que)) {
                            Message okmsg = Message.obtain();          //初始化
                            okmsg.arg1 = 2;
                            msghandler.sendMessage(okmsg);
                        } else {
                            Message errmsg = Message.obtain();          //初始化
                            errmsg.arg1 = 3;
                            msghandler.sendMessage(errmsg);
                        }
                    }
                }
            }
            if(local.bend) return true;

            return ret;
        }


        // Kstar worker. It sends the identification frame, and if that is answered, loops until
        // bend: sleep 500 ms, send queued page commands until the queue is empty or one times out,
        // query model data, then read sea_other and sea_other2 and post basicdata as arg1 1, which
        // calls getLocalData(json). Draining the queue before each poll keeps setValue commands
        // from waiting a full cycle.
        private void KstarRunnable() {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {

                    local.objKstar = new Kstar120();

                    //发送设备识别指令
                    byte[] wdata = local.objKstar.sea_sn;


                    if (WriteAndReadData(wdata)) {
                        while (!local.bend) {

                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException ex) {
                                ex.printStackTrace();
                            }

                            while (!local.bend && local.objKstar != null) {
                                MsgQueue que = local.objKstar.PopMsg();

                                if (que != null)
                                {
                                    if (!WriteAndReadMsgData(que))
                                        break;

                                }
                                else
                                    break;
                            }

                            if (local.bend) break;

                            boolean btrue = true;

                            // The model query is picked by substring of invstyle: "120" or "110"
                            // selects sea_inv120, "150" or "136" selects sea_inv150, and anything
                            // else sea_inv40. For example, an invstyle containing "136" sends
                            // sea_inv150.
                            if (local.objKstar.basicdata.invstyle.contains("120") || local.objKstar.basicdata.invstyle.contains("110"))
                            {
                                //发送设备识别指令
                                wdata = local.objKstar.sea_inv120;
                                btrue = WriteAndReadData(wdata);

                            }
                            else if (local.objKstar.basicdata.invstyle.contains("150") || local.objKstar.basicdata.invstyle.contains("136"))
                            {
                                //发送设备识别指令
                                wdata = local.objKstar.sea_inv150;
                                btrue = WriteAndReadData(wdata);
                            }
                            else {
                                //发送设备识别指令
                                wdata = local.objKstar.sea_inv40;
                                btrue = WriteAndReadData(wdata);
                            }

                            if (btrue) {

                                try {
                                    Thread.sleep(500);
                                } catch (InterruptedException ex) {
                                    ex.printStackTrace();
                                }

                                local.objKstar.cmdid = 1;

                                //读设备时间等
                                wdata = local.objKstar.sea_other;
                                if (WriteAndReadData(wdata)) {
                                    try {
                                        Thread.sleep(500);
                                    } catch (InterruptedException ex) {
                                        ex.printStackTrace();
                                    }
                                }

                                //读battery等，并生成主界面数据
                                wdata = local.objKstar.sea_other2;
                                if (WriteAndReadData(wdata)) {
                                    try {
                                        Thread.sleep(500);
                                    } catch (InterruptedException ex) {
                                        ex.printStackTrace();
                                    }
                                    // Page data is posted only when sea_other2 was answered; a
                                    // failed sea_other only skips its 500 ms pause.
                                    Message message = Message.obtain();              //初始化
                                    JSONObject data = local.objKstar.basicdata.getData();
                                    message.obj = data.toString();
                                    message.arg1 = 1;

                                    msghandler.sendMessage(message);
                                }
                            }
                        }
                    }
                    // Reached when identification fails or bend is set; BeginLocal's timer may
                    // already have stopped, in which case nothing restarts the session.
                    bluesucc = false;
                }
            };
            Thread thread = new Thread(runnable);
            thread.start();

        }


        // Renac worker. It identifies with re_1, then loops until bend: sleep 500 ms, drain the
        // command queue, then send re_2 and post basicdata as getLocalData(json). A null basicdata
        // after a successful re_2 breaks the outer loop and ends the thread.
        private void RenacRunnable() {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {

                    local.objrenac = new Renac10();

                    //发送设备识别指令
                    byte[] wdata = local.objrenac.re_1;

                    if (WriteAndReadData(wdata)) {
                        while (!local.bend) {

                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException ex) {
                                ex.printStackTrace();
                            }


                            while (!local.bend) {
                                MsgQueue que = local.objrenac.PopMsg();

                                if (que != null)
                                {
                                    if (!WriteAndReadRenacMsgData(que))
                                        break;

                                }
                                else
                                    break;
                            }


                            if (local.bend) break;


                            //主界面数据生成
                            wdata = local.objrenac.re_2;
                            if (WriteAndReadData(wdata)) {
                                Message message = Message.obtain();              //初始化

                                if(local.objrenac.basicdata == null) break;

                                JSONObject data = local.objrenac.basicdata.getData();
                                message.obj = data.toString();
                                message.arg1 = 1;

                                msghandler.sendMessage(message);

                            }


                        }
                    }
                    bluesucc = false;
                }
            };

            Thread thread = new Thread(runnable);
            thread.start();

        }

        // Storage worker. devstyle 2 maps to stostyle 0 and 3 to stostyle 1. It needs both
        // identification frames answered; if either fails it returns at once, skipping the
        // bluesucc reset at the end. Each loop pass drains the queue, sends re_data1 (stostyle 0)
        // or re_data3 (stostyle 1), then re_data2, and posts basicdata.
        private void RenacStorageRunnable() {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {

                    local.objsto = new RenacStorage();

                    if(local.devstyle== 2) {
                        local.objsto.stostyle = 0;
                    }
                    if(local.devstyle == 3) {
                        local.objsto.stostyle = 1;
                    }

                    //发送设备识别指令
                    byte[] wdata = local.objsto.re_id1;

                    if (!WriteAndReadData(wdata)) {
                        return;
                    }

                    //发送设备识别指令
                    wdata = local.objsto.re_id2;

                    if (!WriteAndReadData(wdata)) {
                        return;
                    }

                    while (!local.bend) {

                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }


                        while (!local.bend) {
                            MsgQueue que = local.objsto.PopMsg();

                            if (que != null)
                            {
                                if (!WriteAndReadRenacMsgData(que))
                                    break;

                            }
                            else
                                break;
                        }


                        if (local.bend) break;

                        if(local.objsto.stostyle==0) {
                            wdata = local.objsto.re_data1;
                            // A failed first data read skips re_data2 for this pass, and the loop
                            // retries after the next 500 ms sleep.
                            if (!WriteAndReadData(wdata)) {
                                continue;
                            }
                        }
                        else {
                            wdata = local.objsto.re_data3;
                            if (!WriteAndReadData(wdata)) {
                                continue;
                            }
                        }


                        //主界面数据生成
                        wdata = local.objsto.re_data2;
                        if (WriteAndReadData(wdata)) {
                            Message message = Message.obtain();              //初始化

                            // A null basicdata ends the whole loop rather than only skipping this
                            // pass.
                            if(local.objsto.basicdata == null) break;

                            JSONObject data = local.objsto.basicdata.getData();
                            message.obj = data.toString();
                            message.arg1 = 1;

                            msghandler.sendMessage(message);

                        }


                    }

                    bluesucc = false;
                }
            };

            Thread thread = new Thread(runnable);
            thread.start();

        }


        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            final byte[] value = characteristic.getValue();

            bluesucc = true;

            if(value.length == 0) {
                return;
            }

            int ifindex = -1;

            for(int idx = 0; idx < value.length; ++idx) {
                if(value[idx] == -1 || value[idx] == 0) {
                    continue;
                }
                else {
                    ifindex = idx;
                    break;
                }
            }

            if(ifindex == -1 || ifindex == value.length - 1)  return;

            if(value[ifindex] != 1) return;

            if(value[ifindex+1] == -125) {
                return;
            }

            local.revbs = new byte[value.length - ifindex];
            System.arraycopy(value, ifindex, local.revbs, 0, value.length - ifindex);
            local.bReadOk = true;

        }
    };

    /**
     * Only the GPS provider counts, so a device with network location alone reports false.
     */
    public static boolean isLocServiceEnable(Context context) {
        LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if(gps){
            return true;
        }

        return false;
    }


    /**
     * Order matters here. Window flags and the splash layout come first. The config files are read
     * before the page loads, so bridge getters return stored values. WebView settings, clients and
     * the jsObj bridge are set before loadUrl, and the retry thread starts after it. msghandler is
     * created last, before any Bluetooth session can start.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);


        setContentView(R.layout.activity_main);
        closeAndroidPDialog();
        setTransparentStatusBar();

        mimage = findViewById(R.id.imageView);
        mcontent = findViewById(R.id.Webcontent);
        mcontent.getSettings().setDefaultTextEncodingName("utf-8");

        //用户id存储初始化流程
        IniFile();
        // IniFile writes a default login file when none exists, so GetFileData (through IniData)
        // always has a file to parse; IniFile2 and GetFileData2 do the same for the installer
        // file.
        IniData();
        IniFile2();
        GetFileData2();

        bIsNUll = true;

        mcontent.getSettings().setJavaScriptEnabled(true);
        mcontent.getSettings().setUseWideViewPort(true);
        mcontent.getSettings().setAllowFileAccess(true);
        mcontent.getSettings().setLoadsImagesAutomatically(true);
        mcontent.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // Prefers cached copies, even stale ones, over the network for any remote resources the
        // bundled page loads.
        mcontent.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        mcontent.getSettings().setDomStorageEnabled(true);
        mcontent.getSettings().setDatabaseEnabled(true);
        mcontent.getSettings().setTextZoom(100);

        // APP中打开网页

        mcontent.setWebViewClient(new WebViewClient() {
            //覆写shouldOverrideUrlLoading实现内部显示网页
            private boolean isSuccess = false;
            private boolean isError = false;
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("tel:")) {
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_CALL);
                    intent.setData(uri);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    return true;
                }
                else if (!url.startsWith("file:///android_asset/")) {
                    // Only the app's own pages get jsObj; others open in the browser.
                    startActivity(Intent.createChooser(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), "Browse with"));
                    return true;
                }
                else {
                    view.loadUrl(url);
                    return false;// 返回false
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

            }

            @Override
            public void onPageFinished(final WebView view, String url) {
                super.onPageFinished(view, url);

                if(isError) {
                    isError = false;
                }
                else {
                    bIsbegin = true;

                    view.setLayerType(WebView.LAYER_TYPE_HARDWARE,null);

                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

                    view.setLayerType(WebView.LAYER_TYPE_HARDWARE,null);

                    if(mimage.getVisibility() == View.VISIBLE) {

                        try {
                            Thread.sleep(2000);
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }

                        mimage.setVisibility(View.GONE);
                        mcontent.setVisibility(WebView.VISIBLE);
                    }
                }

            }
        });

        mcontent.setWebChromeClient(new WebChromeClient() {

            // For Lollipop 5.0+ Devices
            @Override
            public boolean onShowFileChooser(WebView mWebView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                mFilePathCallback = filePathCallback;

                takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                    File photoFile = createImageFile();
                    // createImageFile has just set mCameraPhotoPath, so this extra carries the
                    // plain absolute path, before the "file:" prefix is added below.
                    takePictureIntent.putExtra("PhotoPath", mCameraPhotoPath);
                    if (photoFile != null) {
                        mCameraPhotoPath = "file:" + photoFile.getAbsolutePath();
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                                FileProvider.getUriForFile(MainActivity.this, getPackageName() + ".fileprovider", photoFile));
                    } else {
                        takePictureIntent = null;
                    }
                }

                Intent getContentIntent = new Intent(Intent.ACTION_GET_CONTENT);
                getContentIntent.addCategory(Intent.CATEGORY_OPENABLE);
                getContentIntent.setType("image/*");

                Intent[] intentArray;
                if (takePictureIntent != null) {
                    intentArray = new Intent[]{takePictureIntent};
                } else {
                    intentArray = new Intent[0];
                }

                Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                chooserIntent.putExtra(Intent.EXTRA_INTENT, getContentIntent);
                chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

                startActivityForResult(chooserIntent, FILECHOOSER_RESULTCODE2);
                return true;
            }

            // For Android 3.0+, above method not supported in some android 3+ versions, in such case we use this
            public void openFileChooser(ValueCallback uploadMsg) {
                mUploadMessage = uploadMsg;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("image/*");
                startActivityForResult(Intent.createChooser(i, "File Chooser"), FILECHOOSER_RESULTCODE);
            }
            // For Android 3.0+, above method not supported in some android 3+ versions, in such case we use this
            public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
                mUploadMessage = uploadMsg;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("*/*");
                startActivityForResult(Intent.createChooser(i, "File Browser"), FILECHOOSER_RESULTCODE);
            }

            //For Android 4.1
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                mUploadMessage = uploadMsg;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("image/*");
                startActivityForResult(Intent.createChooser(i, "File Chooser"), FILECHOOSER_RESULTCODE);
            }
        });


        mcontent.requestFocus();
        injs = new JSInterface();
        mcontent.addJavascriptInterface(injs, "jsObj");
        // Pages loaded from file: URLs stay blocked from reading other origins, even though file
        // access itself is enabled above.
        mcontent.getSettings().setAllowUniversalAccessFromFileURLs(false);

        mcontent.loadUrl(url);


        // onPageFinished is delivered on the main thread after onCreate returns, so this reset
        // cannot overwrite a true set by the load started above.
        bIsbegin = false;
        new Thread(BeginTask).start();


        // Handler() binds to the looper of the thread that creates it, here the main thread, so
        // loadUrl is legal. arg1 selects the page call: 1 getLocalData(json), 10 getMacData(json),
        // 2 setSuccess(), 3 setError(), 0 localError(), 6 getReadData('text').
        msghandler = new Handler() {

            @Override
            public void handleMessage(final Message msg) {
                if(msg.arg1 == 1) {
                    String url = "javascript:getLocalData(" + msg.obj +")";
                    mcontent.loadUrl(url);
                }
                else if(msg.arg1 == 10) {
                    String url = "javascript:getMacData("+msg.obj+")";
                    mcontent.loadUrl(url);
                }
                else if(msg.arg1 == 2) {
                    mcontent.loadUrl("javascript:setSuccess()");
                }
                else if(msg.arg1 == 3) {
                    mcontent.loadUrl("javascript:setError()");
                }
                else if(msg.arg1 == 0) {
                    mcontent.loadUrl("javascript:localError()");
                }
                else if(msg.arg1 == 6) {

                    // The read result is placed inside single quotes as a string argument; an
                    // empty result gives getReadData('').
                    String url = "javascript:getReadData('" + msg.obj + "')";

                    if(msg.obj.equals("")) {
                        url = "javascript:getReadData('')";
                    }

                    mcontent.loadUrl(url);
                }
            }
        };

    }


    /**
     * Names the file after the current epoch milliseconds (12345 ms gives "12345.png") inside the
     * cache directory. It records the absolute path in mCameraPhotoPath and creates the file
     * empty. The File is returned even if creation failed, since the IOException is only printed.
     */
    private File createImageFile() {
        String name = String.format("%d.png", new Date().getTime());
        File file = new File(getCacheDir(), name);
        mCameraPhotoPath = file.getAbsolutePath();
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return file;
    }



    private void DisplayToast(String str){
        Toast.makeText(MainActivity.this, str, Toast.LENGTH_LONG).show();
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Uri result;
        if (resultCode == Activity.RESULT_OK) {
            if(requestCode == REQUEST_ENABLE_BT) {
                iblueopen = 0;
            }
            else if(requestCode == FILECHOOSER_RESULTCODE) {
                if (null == mUploadMessage) return;
                result = intent == null || resultCode != RESULT_OK ? null   //判断返回码值
                        : intent.getData();
                mUploadMessage.onReceiveValue(result);    //将图片的uri传递给Javascript
                mUploadMessage = null;

            }
            else if(requestCode == FILECHOOSER_RESULTCODE2) {

                // The camera returns no data Uri because it wrote to EXTRA_OUTPUT, so the stored
                // "file:" path stands in as the result.
                if (intent == null || intent.getDataString() == null) {
                    if (mCameraPhotoPath != null) {
                        Uri[] results = new Uri[]{Uri.parse(mCameraPhotoPath)};
                        mFilePathCallback.onReceiveValue(results);
                    }
                } else {
                    String dataString = intent.getDataString();
                    if (dataString != null) {
                        Uri[] results = new Uri[]{Uri.parse(dataString)};
                        mFilePathCallback.onReceiveValue(results);
                    }
                }

                mFilePathCallback = null;

            }
            else if(requestCode== SCAN_CODE_REQUEST_CODE ) {
                Bundle extras = intent.getExtras();
                String ss = extras.getString("ResultQRCode");
                if (ss == null) {
                    return;//点击返回
                }
                if (ss.length() == 0) {
                    return;
                }
                // 扫码内容作为JS字符串字面量传入，避免引号等字符破坏脚本
                String url = "javascript:getBarCode(" + JSONObject.quote(ss) + ")";
                mcontent.loadUrl(url);
            }


        }
        else {
            iblueopen = (requestCode == REQUEST_ENABLE_BT) ? 1 : -1;
            // A cancelled file chooser gets null so the page's file input is released for the next
            // attempt. A cancelled scan (bIsNUll false) only restores the flag.
            if (bIsNUll) {

                if (mFilePathCallback != null) {
                    mFilePathCallback.onReceiveValue(null);
                }

            }
            else {
                 bIsNUll = true;
            }
        }

    }

    LocationManager locationManager;

    /**
     * Returns early when permission or a last GPS fix is missing; the JSON it builds stays local
     * to this method.
     */
    private void getlocationinfo() {
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if(locationManager == null) return;
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        Location location=locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

        if(location==null) return;

        double longItude=location.getLongitude();
        double latItude=location.getLatitude();

        try {
            JSONObject data = new JSONObject();
            data.put("long", longItude);
            data.put("lat", latItude);
        }catch (JSONException ex) {

        }

    }
    /**
     * Rewrites the whole login file as "1^id^password^language^". For example, "abc", "x" and "1"
     * give "1^abc^x^1^", and empty credentials give "1^^^1^". Open and write errors are swallowed.
     */
    private void SaveFile() {
        FileOutputStream fOut = null;
        try {
            fOut = openFileOutput("lepvloginconfig.txt",
                    MODE_PRIVATE);
            String atstr = "";

            atstr = "1^";
            atstr = atstr+ userid + "^";
            atstr = atstr+ userpwd + "^";
            atstr = atstr+ userlang + "^";

            try {
                fOut.write(atstr.getBytes());
                fOut.close();
            } catch (IOException e) {
            }


        } catch (FileNotFoundException e) {
        }

    }


    /**
     * Writes installname as raw bytes, replacing the previous file content.
     */
    private void SaveFile2() {
        FileOutputStream fOut = null;
        try {
            fOut = openFileOutput("lepvinstallconfig.txt",
                    MODE_PRIVATE);
            try {
                fOut.write(installname.getBytes());
                fOut.close();
            } catch (IOException e) {
            }


        } catch (FileNotFoundException e) {
        }

    }

    /**
     * 新建登录配置文件
     */
    private boolean IniFile() {
        // Returns false when the file was missing and has just been written with the current,
        // default, field values.
        pubfilepath = this.getFilesDir().toString() + "/lepvloginconfig.txt";
        File fpath = new File(pubfilepath); //生成对象
        if (!fpath.exists()) { //如果文件不存在则创建文件
            SaveFile();
            return false;
        }
        return true;
    }

    /**
     * 新建安装商配置文件
     */
    private boolean IniFile2() {
        pubfilepath = this.getFilesDir().toString() + "/lepvinstallconfig.txt";
        File fpath = new File(pubfilepath); //生成对象
        if (!fpath.exists()) { //如果文件不存在则创建文件
            SaveFile2();
            return false;
        }
        return true;
    }

    /**
     * Reads the whole file in 102-byte chunks, splits it on '^', and accepts it only when the
     * first field is "1" and there are exactly four fields. Java's split drops trailing empty
     * strings, so "1^abc^x^1^" yields four fields, and so does "1^^^1^" (empty id and password).
     * "1^a^b^^" yields three, and then the fields keep their previous values. A missing or
     * unreadable file resets everything to empty credentials and language "1".
     */
    private void GetFileData() {
        FileInputStream fin = null;
        try {
            fin = openFileInput("lepvloginconfig.txt");
            ByteArrayOutputStream out = new ByteArrayOutputStream();

            byte[] buffer = new byte[100 + 2];
            int count = 0;
            try {

                while ((count = fin.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                }
                String str = out.toString();
                if (str != "") {
                    String[] words = str.split("\\^");

                    if (words[0].equals("1")) {
                        if (words.length == 4) {
                            userid = words[1];
                            userpwd = words[2];
                            userlang = words[3];
                        }
                    }
                }
                fin.close();
            } catch (IOException e) {
                this.userid = "";
                this.userpwd = "";
                this.userlang = "1";
            }


        } catch (FileNotFoundException e) {
            this.userid = "";
            this.userpwd = "";
            this.userlang = "1";
        }

    }

    /**
     * Uses the entire file content as installname with no parsing; an empty file gives "", and
     * read errors also leave "".
     */
    private void GetFileData2() {
        FileInputStream fin = null;
        try {
            fin = openFileInput("lepvinstallconfig.txt");
            ByteArrayOutputStream out = new ByteArrayOutputStream();

            byte[] buffer = new byte[100];
            int count = 0;
            try {

                while ((count = fin.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                }
                String str = out.toString();
                installname = str;

                fin.close();
            } catch (IOException e) {
                this.installname = "";
            }


        } catch (FileNotFoundException e) {
            this.installname = "";
        }

    }

    private void IniData() {
        GetFileData();
    }

    /**
     * Both buttons just close the dialog.
     */
    private void dialog(String strshow)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setMessage(strshow);
        builder.setTitle("Error");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * The OK button opens a settings screen chosen by type: 1 location, 2 Bluetooth, any other
     * value just closes the dialog.
     */
    private void showAlertDialog(String strmsg , final int type){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.app_name);
        builder.setMessage(strmsg);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(type == 1) {
                    openLocationServer();
                }
                else if(type == 2) {
                    openbluetooth();
                }
            }
        });
        builder.show();
    }

    private void openLocationServer(){

        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivity(intent);
    }

    private void openbluetooth(){


        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
        }catch (ActivityNotFoundException ex) {
            ex.printStackTrace();
        }catch (Exception ex1){
            ex1.printStackTrace();
        }

    }


    /**
     * Appends the destination values to the route URI as given, without encoding. The intent is
     * started only when the fixed map package is installed; otherwise nothing happens, and a
     * malformed URI is only logged.
     */
    void setUpGaodeAppByMine(String lat,String lon, String name) {
        Intent intent = null;
        try {
            intent = Intent.getIntent(
                    "androidamap://route?sourceApplication=softname&sname=我的位置&dlat="
                            + lat + "&dlon=" + lon + "&dname=" + name + "&dev=0&m=0&t=1");
            if (isInstallByread("com.autonavi.minimap")) {
                startActivity(intent);
            }
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    /**
     * 判断是否安装目标应用
     * @param packageName 目标应用安装后的包名
     * @return 是否已安装目标应用
     */
    private boolean isInstallByread(String packageName) {
        try {
            getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if(newConfig.fontScale!=1){
            getResources();
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        if(res.getConfiguration().fontScale!=1){
            Configuration newConfig = new Configuration();
            newConfig.setToDefaults();
            res.updateConfiguration(newConfig,res.getDisplayMetrics());
        }
        return res;
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {

            if (mcontent.getTitle().equals("flowsolar") || mcontent.getTitle().equals("flowbatteryDetail") || mcontent.getTitle().equals("flowconsumption") ||
                    mcontent.getTitle().equals("flowgrid") || mcontent.getTitle().equals("appdescription") || mcontent.getTitle().equals("appequipment")||
                    mcontent.getTitle().equals("appsaving") || mcontent.getTitle().equals("appgridDescription") || mcontent.getTitle().equals("appwarning") ||
                    mcontent.getTitle().equals("appstationList") || mcontent.getTitle().equals("appwarnDetail") || mcontent.getTitle().equals("appuser")||
                        mcontent.getTitle().equals("appepsMode") || mcontent.getTitle().equals("appsolarMode") || mcontent.getTitle().equals("apptouMode") || mcontent.getTitle().equals("apptimeMode") ||
                                mcontent.getTitle().equals("appaddStation") || mcontent.getTitle().equals("appparamIndex") || mcontent.getTitle().equals("appresetParam") || mcontent.getTitle().equals("appparameter") ||
                    mcontent.getTitle().equals("apppvParam") || mcontent.getTitle().equals("apphzParam") || mcontent.getTitle().equals("appDCIParam") || mcontent.getTitle().equals("apppowerDParam") ||
                mcontent.getTitle().equals("appnoPowerParam") || mcontent.getTitle().equals("apphighPVParam")
                    || mcontent.getTitle().equals("appextendParam") || mcontent.getTitle().equals("appmodeSelfUserPV") ||
                            mcontent.getTitle().equals("appmodeSelfUser") || mcontent.getTitle().equals("appmodeForceTime") ||
                                mcontent.getTitle().equals("appmodeBackUp")  ||
                                        mcontent.getTitle().equals("appmodeEPS")  ||
                                            mcontent.getTitle().equals("appproductList") ||
mcontent.getTitle().equals("appproductDetail") ||
mcontent.getTitle().equals("appnews")


            ) {
                mcontent.loadUrl("javascript:goBack()");
            }
            else {

                if ((System.currentTimeMillis() - exitTime) > 2000) {
                    DisplayToast("Click again will exit.");
                    exitTime = System.currentTimeMillis();
                } else {
                    finish();
                }
            }
        }
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }



    /**
     * After the first fix it removes itself, leaving that fix for getLastKnownLocation in a later
     * getLocation call.
     */
    LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // One fix is enough for getLastKnownLocation; GPS is released again.
            ((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(this);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            // 定位状态发生变化时调用
        }

        @Override
        public void onProviderEnabled(String provider) {
            // 用户启用定位提供者时调用
        }

        @Override
        public void onProviderDisabled(String provider) {
            // 用户禁用定位提供者时调用
        }
    };


    public boolean EndLocal = false;

    /**
     * Clearing bIsNUll makes a cancelled scan skip the file-chooser null answer; CaptureActivity
     * reports the text in the "ResultQRCode" extra.
     */
    public void OnOpenSao()
    {

        bIsNUll = false;

        Intent intent = new Intent(MainActivity.this, CaptureActivity.class);

        startActivityForResult(intent, SCAN_CODE_REQUEST_CODE);

    }

    /**
     * Opens the Wi-Fi setting screen; blewifiSetting uses the BLE-based configuration screen
     * instead.
     */
    public  void WifiSet() {
        startActivity(new Intent(this, WifiSettingActivity.class));
    }

    public  void bleWifiSet() {
        startActivity(new Intent(this, WifiConfigAct.class));
    }

    //解除安卓 P 反射隐藏 API 的限制
    private void closeAndroidPDialog(){
        // The first block only makes a hidden constructor accessible. The second sets
        // ActivityThread's mHiddenApiWarningShown to true, so the platform treats its hidden-API
        // warning as already shown. Failures in either block are only printed.
        try {
            Class aClass = Class.forName("android.content.pm.PackageParser$Package");
            Constructor declaredConstructor = aClass.getDeclaredConstructor(String.class);
            declaredConstructor.setAccessible(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            Class cls = Class.forName("android.app.ActivityThread");
            Method declaredMethod = cls.getDeclaredMethod("currentActivityThread");
            declaredMethod.setAccessible(true);
            Object activityThread = declaredMethod.invoke(null);
            Field mHiddenApiWarningShown = cls.getDeclaredField("mHiddenApiWarningShown");
            mHiddenApiWarningShown.setAccessible(true);
            mHiddenApiWarningShown.setBoolean(activityThread, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
