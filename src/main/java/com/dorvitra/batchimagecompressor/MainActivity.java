/*
 * Starts the Capacitor bridge activity with BatchImageCompressorPlugin registered, so the app's
 * web layer can call it.
 */
package com.dorvitra.batchimagecompressor;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The plugin is registered before super.onCreate()
    registerPlugin(BatchImageCompressorPlugin.class);
    
    // Bridge setup here loads the plugins registered so far.
    super.onCreate(savedInstanceState);
  }
}
