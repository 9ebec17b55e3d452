package app.solar.ess;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command, not one of the tests: starts MainActivity in Robolectric, the
 * Android host here, as Android does, and prints what its WebView loaded.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView page = activity.findViewById(R.id.Webcontent);
        System.out.println("Page loaded: " + shadowOf(page).getLastLoadedUrl());
        System.out.println("jsObj bridge: "
                + (shadowOf(page).getJavascriptInterface("jsObj") != null ? "present" : "missing"));
    }
}
