/*
 * Drives MainActivity as its web page does: each test builds the activity through start(), calls
 * jsObj methods by name through Page.js, and checks the returned strings, the intents started,
 * dialogs, toasts and URLs loaded into the WebView through Robolectric shadows. Calling start()
 * again within a test builds a new activity, so what a later call returns shows which values
 * outlast the activity.
 */
package app.solar.ess;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.google.zxing.client.android.CaptureActivity;
import com.hiflying.blelink.demo.WifiConfigAct;

import java.io.File;
import java.io.InputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1 to 11, 17 and 18: the app as the page sees it through jsObj. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Set by start() and replaced on each call, so a test always acts on the newest activity.
     */
    MainActivity activity;
    WebView webView;

    private MainActivity start() {
        // setup() takes the activity through create, start and resume, so the WebView and its
        // bridge exist on return.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.bIsbegin = true; // no reloads of the page while a test runs
        webView = activity.findViewById(R.id.Webcontent);
        return activity;
    }

    private Object js(String name, String... args) {
        return Page.js(webView, name, args);
    }

    @Test
    public void startShowsSplashThenPage() throws Exception {
        start();
        View splash = activity.findViewById(R.id.imageView);
        // The first load is the login route of the bundled page.
        assertEquals("file:///android_asset/ESS/src/index.html#/access/login//",
                shadowOf(webView).getLastLoadedUrl());
        assertNotNull(shadowOf(webView).getJavascriptInterface("jsObj"));
        // The bundled page must call getLocalData, the function the Bluetooth tests wait for in
        // loaded URLs.
        try (InputStream page = activity.getAssets().open("ESS/src/index.html")) {
            assertTrue(new String(page.readAllBytes(), "UTF-8").contains("getLocalData"));
        }
        // Until the page reports it has finished, the splash covers the invisible WebView;
        // onPageFinished removes the splash and shows the view.
        assertEquals(View.VISIBLE, splash.getVisibility());
        assertEquals(View.INVISIBLE, webView.getVisibility());

        shadowOf(webView).getWebViewClient().onPageFinished(webView, activity.url);
        assertEquals(View.GONE, splash.getVisibility());
        assertEquals(View.VISIBLE, webView.getVisibility());

        // A link away from the app's pages opens in the browser, not in the view with jsObj.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://example.org/"));
        // The started intent carries the browser view intent in EXTRA_INTENT.
        Intent browse = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://example.org/", browse.getDataString());
        // Pages loaded from files may not read other origins.
        assertFalse(webView.getSettings().getAllowUniversalAccessFromFileURLs());
    }

    @Test
    public void signInIsKeptAcrossRestarts() {
        start();
        // Before any sign-in, getUserInfo returns an empty string, not JSON.
        assertEquals("", js("getUserInfo"));
        js("sendUserInfo", "ann", "secret");

        start();
        // The new activity returns the stored sign-in as JSON; after logOut the next one gets the
        // empty string again.
        assertEquals("{\"name\":\"ann\",\"password\":\"secret\"}", js("getUserInfo"));
        js("logOut");
        start();
        assertEquals("", js("getUserInfo"));
    }

    @Test
    public void languageIsKeptAcrossRestarts() {
        start();
        // The language code defaults to 1.
        assertEquals("1", js("GetLanguage"));
        js("sendLanguage", "3");
        start();
        assertEquals("3", js("GetLanguage"));
    }

    @Test
    public void installerIsKeptAcrossRestarts() {
        start();
        js("setInstaller", "INST-42");
        start();
        assertEquals("INST-42", js("getInstaller"));
    }

    @Test
    public void versionComesFromTheManifest() {
        start();
        // 1.0.1 is the version name that the manifest gives.
        assertEquals("1.0.1", js("getVersion"));
    }

    @Test
    public void location() throws Exception {
        start();
        // Without location permission, getLocation returns an empty string and shows the opengps
        // message in a dialog.
        assertEquals("", js("getLocation"));
        assertEquals(activity.getString(R.string.opengps),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.25);
        fix.setLongitude(121.5);
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        // With both permissions granted and a last known GPS fix, the reply is JSON with long and
        // lat keys, compared exactly.
        JSONObject where = new JSONObject((String) js("getLocation"));
        assertEquals(121.5, where.getDouble("long"), 0);
        assertEquals(31.25, where.getDouble("lat"), 0);
    }

    @Test
    public void downloadOpensChooserAndNavNeedsMapApp() {
        start();
        js("nav", "31.25", "121.5", "Home");
        // Without the map app's package installed, nav starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
        PackageInfo map = new PackageInfo();
        map.packageName = "com.autonavi.minimap";
        shadowOf(activity.getPackageManager()).installPackage(map);
        js("nav", "31.25", "121.5", "Home");
        // With that package installed, nav starts a route intent in the map app's own URI scheme.
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().startsWith("androidamap://route?"));

        js("download");
        // download opens a chooser around a plain view of the download page.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://downloads.example/ess-open/index.html", view.getDataString());
    }

    @Test
    public void scannedCodeGoesToThePage() {
        start();
        js("openCamera");
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());

        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK,
                new Intent().putExtra("ResultQRCode", ""));
        assertEquals(activity.url, shadowOf(webView).getLastLoadedUrl());
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK,
                new Intent().putExtra("ResultQRCode", "SN\"01"));
        // The code goes to getBarCode as a quoted string, with its inner quote escaped by a
        // backslash.
        assertEquals("javascript:getBarCode(\"SN\\\"01\")", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void wifiSettingOpensPhoneWifiSettings() {
        start();
        js("wifiSetting");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(WifiSettingActivity.class.getName(), started.getComponent().getClassName());

        ActivityController<WifiSettingActivity> wifi =
                Robolectric.buildActivity(WifiSettingActivity.class, started).setup();
        assertEquals(Settings.ACTION_WIFI_SETTINGS,
                shadowOf(wifi.get()).getNextStartedActivity().getAction());
        assertTrue(wifi.get().isFinishing());
    }

    @Test
    public void bleWifiSettingNeedsLocationAndBluetooth() {
        start();
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // With GPS off, a dialog asks for location and nothing is started.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        js("blewifiSetting");
        assertEquals("Please enable GPS(Location) on your device.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertNull(shadowOf(activity).getNextStartedActivity());

        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        js("blewifiSetting");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Please enable bluetooth on your device.", shadowOf(dialog).getMessage());
        // The positive button opens Bluetooth settings once the main looper has run.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS,
                shadowOf(activity).getNextStartedActivity().getAction());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        js("blewifiSetting");
        // With GPS and Bluetooth both on, the module's Wi-Fi setup screen is started.
        assertEquals(WifiConfigAct.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void fileChooserHandsBackUriOrNull() {
        start();
        Uri[][] chosen = new Uri[1][];
        ValueCallback<Uri[]> callback = value -> chosen[0] = value;
        Uri photo = Uri.parse("content://media/external/images/media/7");

        // The first chooser returns the picked Uri as a one-element array.
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, callback, null);
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(photo));
        assertArrayEquals(new Uri[]{photo}, chosen[0]);

        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, callback, null);
        chooser = shadowOf(activity).getNextStartedActivityForResult();
        // Cancelling hands back null, not an empty array.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        assertNull(chosen[0]);

        // With a camera: it writes through a content Uri, and its empty reply gives the photo.
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Take");
        // A resolvable capture activity makes the chooser offer a camera intent as its first
        // initial intent.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter takes = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        takes.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(camera, takes);
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, callback, null);
        chooser = shadowOf(activity).getNextStartedActivityForResult();
        Intent take = (Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        Uri output = take.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera is given a content Uri to write to.
        assertEquals("content", output.getScheme());
        // An OK result without data means the camera wrote the photo, so the callback gets the
        // file under the cache directory.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent());
        assertEquals(activity.getCacheDir(), new File(chosen[0][0].getPath()).getParentFile());
    }

    @Test
    public void backKey() {
        start();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first back press only warns with a toast; a second one finishes the activity.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals("Click again will exit.", ShadowToast.getTextOfLatestToast());
        assertTrue(!activity.isFinishing());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(activity.isFinishing());

        start();
        // Robolectric's WebView gives the page's history URL as its title.
        webView.loadDataWithBaseURL(null, "<title>appnews</title>", "text/html", "utf-8", "appnews");
        // On a page titled appnews, back calls goBack() in the page instead of giving the exit
        // warning.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals("javascript:goBack()", shadowOf(webView).getLastLoadedUrl());
        assertTrue(!activity.isFinishing());
    }
}
