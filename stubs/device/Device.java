package device;

import android.content.pm.PackageInfo;

import com.dorvitra.batchimagecompressor.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the device under Robolectric: an installed WebView package (Capacitor checks its
 * version), then the launcher's start of MainActivity through its real lifecycle.
 */
public final class Device {
    private Device() {}

    public static MainActivity startApp() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.6723.58";
        ShadowWebView.setCurrentWebViewPackage(webView);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }
}
