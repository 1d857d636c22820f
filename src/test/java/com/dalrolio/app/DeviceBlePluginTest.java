/*
 * End-to-end Robolectric tests for the DeviceBle plugin, run inside a real MainActivity. Each test
 * posts JSON calls through the bridge's JavaScript interface, drives Bluetooth through Robolectric
 * shadows, and reads answers that RecordingWebView collects from the bridge's callbacks. Calls run
 * on a plugin thread, so the helpers pump the main looper and poll until an answer appears. Timing
 * assertions advance the main looper's fake clock instead of sleeping. Every test starts from a
 * fresh activity, with Bluetooth enabled and the nearby permissions granted.
 */
package com.dalrolio.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginHandle;
import com.getcapacitor.PluginMethodHandle;
import com.google.mlkit.common.internal.MlKitInitProvider;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowWebView;

// Calls DeviceBle as the web side does: JSON messages to the bridge's "androidBridge" interface, answers and
// events read back from the scripts that the bridge evaluates in the WebView.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceBlePluginTest.RecordingWebView.class)
public class DeviceBlePluginTest {
  // ShadowWebView keeps only the last script; this one keeps them all.
  @Implements(WebView.class)
  public static class RecordingWebView extends ShadowWebView {
    /**
     * Static, so it outlives each activity; start() clears it so one test's answers never match
     * another test's ids.
     */
    static final List<JSONObject> answers = new ArrayList<>();

    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
      // Other scripts the bridge evaluates carry no plugin answer and are skipped.
      if (!script.startsWith("window.Capacitor.fromNative(")) return;
      try {
        // Keeps the text from just after the first '(' up to, but not including, the closing ')',
        // which leaves the JSON argument of fromNative.
        answers.add(new JSONObject(script.substring(script.indexOf('(') + 1, script.length() - 1)));
      } catch (Exception ex) {
        // A malformed answer fails the test here, rather than turning up later as a missing
        // answer.
        throw new AssertionError(script, ex);
      }
    }
  }

  static final String SERVICE = "0000ae8f-0000-1000-8000-00805f9b34fb";
  static final String CHARACTERISTIC = "0000ae01-0000-1000-8000-00805f9b34fb";
  static final String ADDRESS = "00:11:22:33:44:55";
  /**
   * The three runtime permissions the tests grant or deny together; prepare is expected to request
   * exactly this set.
   */
  static final String[] NEARBY = {
    Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE
  };

  ActivityController<MainActivity> controller;
  MainActivity activity;
  MessageHandler bridge;
  BluetoothAdapter adapter;
  /**
   * Counter for unique callback ids, so each call and listener in a test gets its own "callN".
   */
  int calls;

  @Before
  public void start() {
    RecordingWebView.answers.clear();
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    // The MessageHandler registered as "androidBridge" is the object the web page posts its calls
    // to, so send() can skip JavaScript entirely.
    bridge = (MessageHandler) ((ShadowWebView) shadowOf(activity.getBridge().getWebView())).getJavascriptInterface("androidBridge");
    adapter = activity.getSystemService(BluetoothManager.class).getAdapter();
    // The shadow adapter starts disabled, and the plugin rejects calls while Bluetooth is off.
    shadowOf(adapter).setEnabled(true);
    shadowOf(activity.getApplication()).grantPermissions(NEARBY);
  }

  /**
   * Returns the callback id without waiting; the answer arrives later on the plugin thread.
   * Options use the lenient syntax JSONObject accepts, with unquoted keys and single-quoted
   * strings.
   */
  String send(String method, String options) throws Exception {
    String id = "call" + calls++;
    bridge.postMessage(new JSONObject().put("callbackId", id).put("pluginId", "DeviceBle").put("methodName", method)
      .put("options", new JSONObject(options)).toString());
    return id;
  }

  /**
   * Answers sharing a listener's callback id are its events, since addListener's id is reused for
   * each one. It idles the looper once but does not wait, so it sees only what has already
   * arrived.
   */
  List<JSONObject> events(String listener) {
    shadowOf(Looper.getMainLooper()).idle();
    List<JSONObject> found = new ArrayList<>();
    for (JSONObject answer : RecordingWebView.answers) {
      if (listener.equals(answer.optString("callbackId"))) found.add(answer.optJSONObject("data"));
    }
    return found;
  }

  // Pumps the main looper while the plugin thread works, until the value appears.
  static <T> T await(Supplier<T> value) throws Exception {
    // Polls up to 500 times, sleeping 10 ms each time, so roughly five seconds before failing;
    // null means "not yet".
    for (int tries = 0; tries < 500; tries += 1) {
      shadowOf(Looper.getMainLooper()).idle();
      T result = value.get();
      if (result != null) return result;
      Thread.sleep(10);
    }
    throw new AssertionError("no answer");
  }

  JSONObject answer(String id) throws Exception {
    // Takes the first answer for the id, which for a plain call is its only one.
    return await(() -> RecordingWebView.answers.stream().filter(answer -> id.equals(answer.optString("callbackId"))).findFirst().orElse(null));
  }

  JSONObject call(String method, String options) throws Exception {
    return answer(send(method, options));
  }

  static void assertResolved(JSONObject answer) {
    assertTrue(answer.toString(), answer.optBoolean("success"));
  }

  static void assertRejected(String message, JSONObject answer) {
    assertFalse(answer.toString(), answer.optBoolean("success"));
    // The message must match exactly, including a leading space.
    assertEquals(message, answer.optJSONObject("error").optString("message"));
  }

  static void idleFor(long millis) {
    // Advances the fake clock of the paused main looper and runs what falls due, so timeouts can
    // be checked to the millisecond.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  static JSONObject last(List<JSONObject> events) {
    return events.get(events.size() - 1);
  }

  BluetoothGatt gattOf(BluetoothDevice device) throws Exception {
    // connectGatt runs on the plugin thread, so this waits until the shadow device has recorded a
    // gatt.
    return await(() -> shadowOf(device).getBluetoothGatts().isEmpty() ? null : shadowOf(device).getBluetoothGatts().get(0));
  }

  // Connects through the whole handshake to a device with one readable, writable, notifying characteristic.
  BluetoothGattCharacteristic connect() throws Exception {
    BluetoothGattService service = new BluetoothGattService(UUID.fromString(SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY);
    BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(CHARACTERISTIC),
      BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
    // The descriptor lets subscribe write the notification-enable value; without it that step has
    // nothing to write to.
    characteristic.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 0));
    service.addCharacteristic(characteristic);
    // The connect call is sent first, so the gatt exists and can be given a service before the
    // connection is reported.
    String id = send("connect", "{id: '" + ADDRESS + "', mtu: 1000}");
    ShadowBluetoothGatt gatt = shadowOf(gattOf(adapter.getRemoteDevice(ADDRESS)));
    gatt.addDiscoverableService(service);
    gatt.allowCharacteristicNotification(characteristic);
    // Reporting the connection only after adding the service lets discovery find it; the plugin
    // answers connect once that handshake is done.
    gatt.notifyConnection(ADDRESS);
    JSONObject answer = answer(id);
    assertResolved(answer);
    // Write-without-response is false because only the READ, WRITE and NOTIFY properties were set.
    assertEquals(
      "[{\"service\":\"" + SERVICE + "\",\"uuid\":\"" + CHARACTERISTIC + "\",\"read\":true,\"write\":true,\"writeWithoutResponse\":false,\"notify\":true}]",
      answer.getJSONObject("data").getJSONArray("characteristics").toString()
    );
    return characteristic;
  }

  String packet(String bytes) {
    // The bytes text goes in as written, so callers can pass arrays, empty arrays or bad values.
    return "{service: '" + SERVICE + "', uuid: '" + CHARACTERISTIC + "', bytes: " + bytes + "}";
  }

  @Test
  public void startsBridgeWithDeviceBle() {
    PluginHandle plugin = activity.getBridge().getPlugin("DeviceBle");
    assertSame(DeviceBlePlugin.class, plugin.getInstance().getClass());
    List<String> methods = new ArrayList<>();
    for (PluginMethodHandle method : plugin.getMethods()) methods.add(method.getName());
    Collections.sort(methods);
    // The sorted method names are only printed; the assertion covers just the plugin's class.
    System.out.println("Started " + activity.getComponentName().flattenToShortString() + " with plugin DeviceBle: " + methods);
  }

  @Test
  public void prepareRequestsNearbyPermissionThenResolvesAdvertising() throws Exception {
    // Denying first makes prepare ask for permissions instead of answering straight away.
    shadowOf(activity.getApplication()).denyPermissions(NEARBY);
    shadowOf(adapter).setIsMultipleAdvertisementSupported(true);
    String id = send("prepare", "{}");
    ShadowActivity.PermissionsRequest request = await(() -> shadowOf(activity).getLastRequestedPermission());
    assertEquals(Set.of(NEARBY), Set.of(request.requestedPermissions));
    // The shadow grant and the grant results (0 is PERMISSION_GRANTED) are given together, so the
    // permission state and the result agree.
    shadowOf(activity.getApplication()).grantPermissions(NEARBY);
    activity.onRequestPermissionsResult(request.requestCode, NEARBY, new int[] {0, 0, 0});
    // Advertising is reported true because multiple advertisement support was enabled on the
    // adapter above.
    assertEquals("{\"advertising\":true}", answer(id).getJSONObject("data").toString());
  }

  @Test
  public void callsRejectWithoutPermissionBluetoothOrForeground() throws Exception {
    shadowOf(activity.getApplication()).denyPermissions(NEARBY);
    String id = send("prepare", "{}");
    ShadowActivity.PermissionsRequest request = await(() -> shadowOf(activity).getLastRequestedPermission());
    // Results of -1 are PERMISSION_DENIED, so prepare rejects with code PERMISSION_DENIED.
    activity.onRequestPermissionsResult(request.requestCode, NEARBY, new int[] {-1, -1, -1});
    assertRejected("Bluetooth permission required", answer(id));
    assertEquals("PERMISSION_DENIED", answer(id).getJSONObject("error").getString("code"));
    // Each check clears only the previous cause, so the rejections follow in order: permission,
    // Bluetooth off, background, no connection.
    shadowOf(activity.getApplication()).grantPermissions(NEARBY);
    shadowOf(adapter).setEnabled(false);
    assertRejected("Turn on Bluetooth in system settings", call("startScan", "{}"));
    shadowOf(adapter).setEnabled(true);
    controller.pause();
    assertRejected("App is in background", call("read", packet("[]")));
    controller.resume();
    assertRejected("No Bluetooth connection", call("read", packet("[]")));
  }

  @Test
  public void openSettingsOpensBluetoothLocationOrAppDetails() throws Exception {
    assertResolved(call("openSettings", "{}"));
    // With no target, the Bluetooth settings screen is opened.
    assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    assertResolved(call("openSettings", "{target: 'location'}"));
    assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    assertResolved(call("openSettings", "{target: 'permission'}"));
    Intent details = shadowOf(activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
    // The app details screen is opened with a package: URI naming this app.
    assertEquals("package:com.dalrolio.app", details.getDataString());
  }

  @Test
  public void scanReportsDevicesAndStopsAtClampedDuration() throws Exception {
    // flags; complete name "Lamp"; 16-bit service ae8f; manufacturer 0x0001 with f0 02
    byte[] advert = {2, 1, 6, 5, 9, 'L', 'a', 'm', 'p', 3, 3, (byte) 0x8f, (byte) 0xae, 5, (byte) 0xff, 1, 0, (byte) 0xf0, 2};
    // The shadow scanner holds this result and reports it once a scan starts.
    shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
      new ScanResult(adapter.getRemoteDevice(ADDRESS), 1, 1, 0, 255, 127, -60, 0, ScanRecord.parseFromBytes(advert), 0)
    );
    String results = send("addListener", "{eventName: 'scanResult'}");
    String states = send("addListener", "{eventName: 'scanState'}");
    assertResolved(call("startScan", "{durationMs: 60000}"));
    assertEquals(
      "{\"id\":\"" + ADDRESS + "\",\"name\":\"Lamp\",\"rssi\":-60,\"serviceUuids\":[\"" + SERVICE + "\"],\"manufacturerData\":{\"1\":[240,2]}}",
      events(results).get(0).toString()
    );
    assertEquals("{\"scanning\":true}", last(events(states)).toString());
    // A requested 60000 ms scan still has two state events at 29999 ms and has stopped at 30000
    // ms, so the duration is clamped to 30 s.
    idleFor(29999);
    assertEquals(2, events(states).size());
    idleFor(1);
    assertEquals("{\"scanning\":false}", last(events(states)).toString());
    assertResolved(call("stopScan", "{}"));
    // stopScan still emits a state event after the timed stop, bringing the count to four.
    assertEquals(4, events(states).size());
  }

  @Test
  public void connectListsCharacteristicsAndDisconnects() throws Exception {
    connect();
    String states = send("addListener", "{eventName: 'connectionState'}");
    assertResolved(call("disconnect", "{}"));
    // A requested disconnect reports the reason "Disconnected".
    assertEquals("{\"connected\":false,\"reason\":\"Disconnected\"}", last(events(states)).toString());
    assertRejected("No Bluetooth connection", call("read", packet("[]")));
  }

  @Test
  public void connectIsReplacedTimesOutAndRejectsBadIds() throws Exception {
    String states = send("addListener", "{eventName: 'connectionState'}");
    String first = send("connect", "{id: '" + ADDRESS + "'}");
    // Waiting for the first gatt makes sure the first connect is under way before it is replaced.
    gattOf(adapter.getRemoteDevice(ADDRESS));
    String second = send("connect", "{id: '66:77:88:99:AA:BB'}");
    // A connect to another address rejects the pending one and reports it as a lost connection.
    assertRejected("Connection replaced", answer(first));
    assertEquals("{\"connected\":false,\"reason\":\"Connection replaced\"}", last(events(states)).toString());
    gattOf(adapter.getRemoteDevice("66:77:88:99:AA:BB"));
    // Nothing ever reports the second connection, so the 20000 ms of fake time lets it time out.
    idleFor(20000);
    assertRejected("Bluetooth connection timed out", answer(second));
    assertRejected("not-an-address is not a valid Bluetooth address", call("connect", "{id: 'not-an-address'}"));
    // A missing id is checked like a bad one, with nothing before the message's leading space.
    assertRejected(" is not a valid Bluetooth address", call("connect", "{}"));
  }

  @Test
  public void readWriteSubscribeAndNotify() throws Exception {
    BluetoothGattCharacteristic characteristic = connect();
    BluetoothGatt gatt = gattOf(adapter.getRemoteDevice(ADDRESS));
    assertResolved(call("write", packet("[1, 2, 255]")));
    // 255 is sent as the signed byte -1.
    assertArrayEquals(new byte[] {1, 2, -1}, shadowOf(gatt).getLatestWrittenBytes());
    characteristic.setValue(new byte[] {7, (byte) 200});
    // Reads come back unsigned: the byte (byte) 200 is reported as 200.
    assertEquals("[7,200]", call("read", packet("[]")).getJSONObject("data").getJSONArray("bytes").toString());
    String notifications = send("addListener", "{eventName: 'notification'}");
    assertResolved(call("subscribe", packet("[]")));
    // Subscribing writes the standard notification-enable value to the descriptor.
    assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());
    // Calling the stored gatt callback directly stands for the device sending a notification.
    shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic, new byte[] {9});
    assertEquals("{\"service\":\"" + SERVICE + "\",\"uuid\":\"" + CHARACTERISTIC + "\",\"bytes\":[9]}", events(notifications).get(0).toString());
  }

  @Test
  public void requestsRejectBadPayloadsAndTimeOutWithTheQueue() throws Exception {
    connect();
    // An empty write is rejected, and so is a value that is not a whole byte.
    assertRejected("Invalid Bluetooth payload length", call("write", packet("[]")));
    assertRejected("Invalid Bluetooth byte", call("write", packet("[3.5]")));
    // Using the service UUID as the characteristic UUID matches no characteristic.
    assertRejected("Protocol characteristic unavailable", call("read", "{service: '" + SERVICE + "', uuid: '" + SERVICE + "'}"));
    BluetoothGatt gatt = gattOf(adapter.getRemoteDevice(ADDRESS));
    // A device that never answers: the active request and the one queued behind it fail together after 8 s.
    shadowOf(gatt).setGattCallback(new BluetoothGattCallback() { });
    String active = send("write", packet("[1]"));
    String queued = send("read", packet("[]"));
    // The plugin thread takes calls in order, so once this answers, both requests above are in.
    assertResolved(call("stopScan", "{}"));
    idleFor(7999);
    // Nothing has been answered at 7999 ms.
    assertTrue(events(active).isEmpty());
    idleFor(1);
    assertRejected("Bluetooth operation timed out", answer(active));
    // The queued read shares the active write's 8 s timeout instead of getting a timer of its own.
    assertRejected("Bluetooth operation timed out", answer(queued));
  }

  @Test
  public void advertiseBroadcastsManufacturerDataAndStops() throws Exception {
    String id = send("advertise", "{manufacturerId: 4660, bytes: [1, 2], timeoutMs: 2000}");
    await(() -> shadowOf(adapter.getBluetoothLeAdvertiser()).getLastAdvertisingData());
    // Manufacturer id 4660 carries the given bytes as they are.
    assertArrayEquals(new byte[] {1, 2}, shadowOf(adapter.getBluetoothLeAdvertiser()).getLastAdvertisingData().getManufacturerSpecificData().get(4660));
    assertResolved(answer(id));
    // One active advertisement while it runs, none once stopAdvertise answers.
    assertEquals(1, shadowOf(adapter.getBluetoothLeAdvertiser()).getAdvertisementRequestCount());
    assertResolved(call("stopAdvertise", "{}"));
    assertEquals(0, shadowOf(adapter.getBluetoothLeAdvertiser()).getAdvertisementRequestCount());
  }

  @Test
  public void pauseWritesSafetyPacketsThenCloses() throws Exception {
    connect();
    BluetoothGatt gatt = gattOf(adapter.getRemoteDevice(ADDRESS));
    String suspended = send("addListener", "{eventName: 'suspended'}");
    String states = send("addListener", "{eventName: 'connectionState'}");
    // The plugin thread takes calls in order, so once this answers, both listeners are in.
    assertResolved(call("setSafetyStop", "{packets: [" + packet("[0, 0]") + "]}"));
    controller.pause();
    // On pause the listener gets one suspended event, and the safety packet is the last thing
    // written to the gatt.
    assertEquals(1, events(suspended).size());
    assertArrayEquals(new byte[] {0, 0}, shadowOf(gatt).getLatestWrittenBytes());
    idleFor(200);
    // By 200 ms after the pause, the connection is closed with the reason "App moved to
    // background".
    assertEquals("{\"connected\":false,\"reason\":\"App moved to background\"}", last(events(states)).toString());
  }

  @Test
  public void pauseWithoutConnectionBroadcastsSafetyAdvertisement() throws Exception {
    assertResolved(call("setSafetyStop", "{advertisement: {manufacturerId: 255, bytes: [0], service: '" + SERVICE + "'}}"));
    controller.pause();
    // Zero-length idle runs the tasks already due, which starts the safety advertisement.
    idleFor(0);
    assertArrayEquals(new byte[] {0}, shadowOf(adapter.getBluetoothLeAdvertiser()).getLastAdvertisingData().getManufacturerSpecificData().get(255));
  }

  @Test
  public void scanCodeFallsBackToManualEntryWithoutPlayServices() throws Exception {
    // ML Kit's init provider is set up by hand; the scanner still cannot start under Robolectric,
    // so scanCode asks for manual entry.
    Robolectric.setupContentProvider(MlKitInitProvider.class, "com.dalrolio.app.mlkitinitprovider");
    assertRejected("Scanner unavailable. Enter the device code manually.", call("scanCode", "{}"));
  }

  @Test
  public void bluetoothOffTearsDownScanAndConnection() throws Exception {
    String states = send("addListener", "{eventName: 'scanState'}");
    assertResolved(call("startScan", "{}"));
    assertResolved(call("advertise", "{bytes: [1]}"));
    String connecting = send("connect", "{id: '" + ADDRESS + "'}");
    gattOf(adapter.getRemoteDevice(ADDRESS));
    // Broadcasting STATE_OFF stands for the user turning Bluetooth off while a scan, an
    // advertisement and a connect are all active.
    activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
    assertRejected("Bluetooth turned off", answer(connecting));
    assertEquals(0, shadowOf(adapter.getBluetoothLeAdvertiser()).getAdvertisementRequestCount());
    // The pending connect is rejected, advertising is stopped and the scan reports it has ended.
    assertEquals("{\"scanning\":false}", last(events(states)).toString());
  }
}
