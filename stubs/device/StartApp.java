/*
 * Starts the app under Robolectric and prints its activity, plugin class and loaded URL.
 */
package device;

import static org.robolectric.Shadows.shadowOf;

import com.dorvitra.batchimagecompressor.MainActivity;
import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The README's start command: starts the app on Robolectric's device and prints what started. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        MainActivity activity = Device.startApp();
        Bridge bridge = activity.getBridge();
        System.out.println("Started " + activity.getClass().getName());
        System.out.println("Plugin registered: BatchImageCompressor -> " + bridge.getPlugin("BatchImageCompressor").getInstance().getClass().getName());
        System.out.println("WebView loads: " + shadowOf(bridge.getWebView()).getLastLoadedUrl());
    }
}
