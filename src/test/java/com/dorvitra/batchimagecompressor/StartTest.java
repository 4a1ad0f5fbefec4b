package com.dorvitra.batchimagecompressor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;

import com.getcapacitor.Bridge;

import device.Device;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherStartsBridgeWithPluginAndLoadsThePage() throws Exception {
        Bridge bridge = Device.startApp().getBridge();

        // The plugin is looked up by its id, the same one PageBridge puts in its messages.
        assertEquals(BatchImageCompressorPlugin.class, bridge.getPlugin("BatchImageCompressor").getInstance().getClass());
        assertEquals("https://localhost", shadowOf(bridge.getWebView()).getLastLoadedUrl());
        // The local server answers that URL with the app's page from assets/public.
        try (InputStream page = bridge.getLocalServer().shouldInterceptRequest(request("https://localhost/")).getData()) {
            String html = new String(page.readAllBytes(), StandardCharsets.UTF_8);
            // The page must reach the plugin under that same id.
            assertTrue(html.contains("window.Capacitor.Plugins.BatchImageCompressor"));
        }
    }

    /**
     * A main-frame GET without headers, passed straight to the local server's
     * shouldInterceptRequest.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
