package app.solar.ess;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import java.lang.reflect.Method;
import java.util.Arrays;

/** The page's side of the jsObj bridge, for the tests. */
final class Page {

    private Page() {
    }

    /** Calls a jsObj method as the page's script does and returns what it gives back. */
    static Object js(WebView webView, String name, String... args) {
        try {
            Object bridge = shadowOf(webView).getJavascriptInterface("jsObj");
            Class<?>[] types = new Class<?>[args.length];
            Arrays.fill(types, String.class);
            Method method = bridge.getClass().getMethod(name, types);
            method.setAccessible(true);
            return method.invoke(bridge, (Object[]) args);
        } catch (ReflectiveOperationException ex) {
            throw new AssertionError(ex);
        }
    }
}
