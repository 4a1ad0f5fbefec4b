package device;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the device's WebView provider, which Robolectric lacks: Capacitor's bridge asks
 * for the ServiceWorkerController when it loads the page. This inert controller runs no
 * service workers.
 */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
    private static final ServiceWorkerController CONTROLLER = new ServiceWorkerController() {
        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
            return null;
        }

        @Override
        public void setServiceWorkerClient(ServiceWorkerClient client) {
        }
    };

    @Implementation
    protected static ServiceWorkerController getInstance() {
        return CONTROLLER;
    }
}
