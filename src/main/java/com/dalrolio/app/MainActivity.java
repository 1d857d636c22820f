/*
 * Runs the app as one Capacitor bridge activity, so the native DeviceBle plugin is reachable from
 * the web side.
 */
package com.dalrolio.app;

import android.os.Bundle;
import com.getcapacitor.BridgeActivity;

// The app's one activity: Capacitor's bridge, with DeviceBle registered before the bridge starts.
public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    registerPlugin(DeviceBlePlugin.class);
    super.onCreate(savedInstanceState);
  }
}
