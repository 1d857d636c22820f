/*
 * Bridges a Capacitor web layer to Android Bluetooth LE. It scans and reports advertisements as
 * events, keeps one GATT connection at a time, runs read, write and subscribe requests one after
 * another through a queue, and sends short non-connectable advertisements. Bluetooth callbacks
 * post their work onto a main-looper Handler and compare the device or token they received against
 * the current field before acting. Each waiting step has its own Runnable timeout, and closeGatt
 * is the shared teardown that cancels those timeouts and rejects every waiting call. When the app
 * pauses, emergencyStop writes stored packets to the connected device, or broadcasts a stored
 * advertisement when none is connected, and then closes the connection.
 */
package com.dalrolio.app;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.provider.Settings;
import android.util.SparseArray;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning;

import java.util.ArrayDeque;
import java.util.UUID;

import org.json.JSONObject;

/**
 * The "nearby" alias groups the Android 12+ runtime permissions and "location" is the one scanning
 * needs on older versions; permitted() and prepare() choose between them by SDK level.
 */
@CapacitorPlugin(
  name = "DeviceBle",
  permissions = {
    @Permission(
      alias = "nearby",
      strings = {
        Manifest.permission.BLUETOOTH_SCAN,
        Manifest.permission.BLUETOOTH_CONNECT,
        Manifest.permission.BLUETOOTH_ADVERTISE
      }
    ),
    @Permission(
      alias = "location",
      strings = Manifest.permission.ACCESS_FINE_LOCATION
    )
  }
)
public class DeviceBlePlugin extends Plugin {
  // One queued GATT request; drain fills in characteristic once it resolves the UUIDs, so
  // complete() can match a callback to the request by object identity.
  private static class Operation {
    final PluginCall call;
    final String type;
    BluetoothGattCharacteristic characteristic;

    Operation(PluginCall call, String type) {
      this.call = call;
      this.type = type;
    }
  }

  // Bluetooth callbacks arrive on other threads and post their work here, so the fields below
  // change on the main thread in posting order.
  private final Handler handler = new Handler(Looper.getMainLooper());
  // Requests waiting behind active; enqueue caps its size and closeGatt rejects everything left in
  // it.
  private final ArrayDeque<Operation> queue = new ArrayDeque<>();
  private BluetoothAdapter adapter;
  private BluetoothLeScanner scanner;
  private BluetoothGatt gatt;
  // The request currently in flight; drain starts another only while this is null, so at most one
  // queued GATT operation runs at a time.
  private Operation active;
  // The connect call still waiting for service discovery; while it is set, enqueue refuses new
  // requests.
  private PluginCall connecting;
  // Token of the current advertising set; advertise callbacks compare against it so results from a
  // replaced set are ignored.
  private AdvertiseCallback advertising;
  private PluginCall advertiseCall;
  private Runnable scanTimeout;
  private Runnable connectTimeout;
  private Runnable operationTimeout;
  private Runnable advertiseTimeout;
  // Packets written to the device on pause, set by setSafetyStop and cleared by each connect; each
  // entry holds service, uuid, bytes and optionally withoutResponse.
  private JSArray safetyPackets = new JSArray();
  // Advertisement broadcast on pause when nothing is connected; it needs bytes and service, with
  // manufacturerId defaulting to 0xff.
  private JSObject safetyAdvertisement;
  private boolean foreground = true;
  // True while the pause-time stop sequence runs; it reroutes write callbacks to
  // writeNextSafetyPacket and keeps emergencyStop from starting a second sequence.
  private boolean safetyStopping = false;
  private int safetyIndex = 0;
  private BluetoothGattCharacteristic safetyCharacteristic;
  private Runnable safetyTimeout;
  // Standard Client Characteristic Configuration descriptor, written to switch notifications or
  // indications on.
  private final UUID cccd = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

  private final BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // The -1 default matches no adapter state, so an intent without the extra does nothing.
      int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
      // Only the off transition tears down scanning, advertising and the connection, rejecting
      // pending calls with this reason.
      if (state == BluetoothAdapter.STATE_OFF) {
        stopScanning();
        stopAdvertising();
        closeGatt("Bluetooth turned off");
      }
    }
  };

  private final ScanCallback scans = new ScanCallback() {
    @Override
    public void onScanResult(int callbackType, ScanResult result) {
      // Results that arrive after permission is revoked are dropped.
      if (!permitted()) return;
      ScanRecord record = result.getScanRecord();
      if (record == null) return;
      JSArray services = new JSArray();
      if (record.getServiceUuids() != null) {
        for (ParcelUuid item : record.getServiceUuids()) services.put(item.toString());
      }
      JSObject manufacturer = new JSObject();
      SparseArray<byte[]> data = record.getManufacturerSpecificData();
      // Manufacturer data is keyed by company id as a decimal string with unsigned byte values,
      // e.g. id 89 with bytes 0x01 0xFF becomes "89": [1, 255].
      for (int index = 0; index < data.size(); index += 1) {
        manufacturer.put(String.valueOf(data.keyAt(index)), bytes(data.valueAt(index)));
      }
      // The device address is the id that connect later expects; a missing name is sent as an
      // empty string.
      notifyListeners(
        "scanResult",
        new JSObject()
          .put("id", result.getDevice().getAddress())
          .put("name", record.getDeviceName() == null ? "" : record.getDeviceName())
          .put("rssi", result.getRssi())
          .put("serviceUuids", services)
          .put("manufacturerData", manufacturer)
      );
    }

    @Override
    public void onScanFailed(int code) {
      // A failure only emits a scanState event; the scanner field and scan timer are left as they
      // are.
      notifyListeners("scanState", new JSObject().put("scanning", false).put("error", "Bluetooth scan failed: " + code));
    }
  };

  private final BluetoothGattCallback callbacks = new BluetoothGattCallback() {
    @Override
    public void onConnectionStateChange(BluetoothGatt device, int status, int state) {
      handler.post(() -> {
        // A callback from a gatt that was replaced or already closed is closed again and otherwise
        // ignored.
        if (device != gatt) {
          try {
            device.close();
          } catch (SecurityException ignored) {
          }
          return;
        }
        // Any non-success status counts as a lost connection, even if the reported state is
        // connected.
        if (status != BluetoothGatt.GATT_SUCCESS || state == BluetoothProfile.STATE_DISCONNECTED) {
          closeGatt("Bluetooth connection lost (" + status + ")");
        } else if (state == BluetoothProfile.STATE_CONNECTED) {
          if (!permitted()) {
            closeGatt("Bluetooth permission revoked");
            return;
          }
          try {
            // MTU comes from the pending connect call, clamped to 23..517 with 185 as default: mtu
            // 1000 asks for 517 and mtu 10 asks for 23.
            int mtu = connecting == null ? 185 : Math.max(23, Math.min(517, connecting.getInt("mtu", 185)));
            // Discovery normally starts from onMtuChanged; only when the MTU request can't be
            // issued does it start here, and if that also fails the connection closes.
            if (!device.requestMtu(mtu) && !device.discoverServices()) closeGatt("Service discovery failed");
          } catch (SecurityException ex) {
            closeGatt("Bluetooth permission revoked");
          }
        }
      });
    }

    @Override
    public void onMtuChanged(BluetoothGatt device, int mtu, int status) {
      handler.post(() -> {
        try {
          // Runs when the MTU exchange ends, whatever its status, and starts discovery only while
          // the connect call is still pending.
          if (device == gatt && connecting != null && !device.discoverServices()) closeGatt("Service discovery failed");
        } catch (SecurityException ex) {
          closeGatt("Bluetooth permission revoked");
        }
      });
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt device, int status) {
      handler.post(() -> {
        // Discovery results for a stale gatt, or after connect has already resolved, are ignored.
        if (device != gatt || connecting == null) return;
        if (status != BluetoothGatt.GATT_SUCCESS) {
          closeGatt("Service discovery failed");
          return;
        }
        // The connection counts as done only here, so the 20 s connect timer spans connect, MTU
        // exchange and discovery.
        handler.removeCallbacks(connectTimeout);
        JSArray characteristics = new JSArray();
        // Flattens every characteristic of every service with its capability flags; notify is true
        // when the characteristic supports either notify or indicate.
        for (BluetoothGattService service : device.getServices()) {
          for (BluetoothGattCharacteristic item : service.getCharacteristics()) {
            int properties = item.getProperties();
            characteristics.put(new JSObject().put("service", service.getUuid().toString())
              .put("uuid", item.getUuid().toString())
              .put("read", (properties & BluetoothGattCharacteristic.PROPERTY_READ) != 0)
              .put("write", (properties & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0)
              .put("writeWithoutResponse", (properties & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0)
              .put("notify", (properties & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0));
          }
        }
        // connecting is cleared before resolving, so enqueue accepts requests as soon as the
        // caller hears back.
        PluginCall call = connecting;
        connecting = null;
        call.resolve(new JSObject().put("characteristics", characteristics));
      });
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt device, BluetoothGattCharacteristic characteristic, int status) {
      handler.post(() -> {
        // During the pause stop, a write confirmation for the current safety characteristic moves
        // on to the next packet instead of finishing a queued operation.
        if (device == gatt && safetyStopping && characteristic == safetyCharacteristic) {
          writeNextSafetyPacket();
          return;
        }
        complete(device, characteristic, "write", status, null);
      });
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt device, BluetoothGattCharacteristic characteristic, int status) {
      // Older callback form: the value is read at callback time instead of inside the posted
      // runnable.
      byte[] result = characteristic.getValue();
      handler.post(() -> complete(device, characteristic, "read", status, result));
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt device, BluetoothGattCharacteristic characteristic, byte[] result, int status) {
      handler.post(() -> complete(device, characteristic, "read", status, result));
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt device, BluetoothGattDescriptor descriptor, int status) {
      // A subscribe finishes when its CCCD write is confirmed, matched through the descriptor's
      // parent characteristic.
      handler.post(() -> complete(device, descriptor.getCharacteristic(), "subscribe", status, null));
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt device, BluetoothGattCharacteristic characteristic) {
      // Both callback forms hand the value to notification, which posts it and filters by the
      // current gatt.
      notification(device, characteristic, characteristic.getValue());
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt device, BluetoothGattCharacteristic characteristic, byte[] value) {
      notification(device, characteristic, value);
    }
  };

  @Override
  public void load() {
    BluetoothManager manager = (BluetoothManager) getContext().getSystemService(Context.BLUETOOTH_SERVICE);
    // adapter stays null when there is no BluetoothManager; prepare and bluetoothReady then reject
    // with UNSUPPORTED.
    adapter = manager == null ? null : manager.getAdapter();
    // Watches adapter on/off changes; handleOnDestroy unregisters it.
    getContext().registerReceiver(receiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
  }

  private boolean permitted() {
    return getPermissionState(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? "nearby" : "location") == PermissionState.GRANTED;
  }

  // Gate for scan, connect, queued requests and advertising: it checks background state first,
  // then bluetoothReady.
  private boolean ready(PluginCall call) {
    if (!foreground) {
      call.reject("App is in background", "BACKGROUND");
      return false;
    }
    return bluetoothReady(call);
  }

  // Checks permission, then adapter presence, then whether Bluetooth is on; the first failure
  // rejects with its code and returns false so the caller stops.
  private boolean bluetoothReady(PluginCall call) {
    if (!permitted()) {
      call.reject("Bluetooth permission required", "PERMISSION_DENIED");
      return false;
    }
    if (adapter == null) {
      call.reject("Bluetooth LE is unavailable", "UNSUPPORTED");
      return false;
    }
    if (!adapter.isEnabled()) {
      call.reject("Turn on Bluetooth in system settings", "BLUETOOTH_OFF");
      return false;
    }
    return true;
  }

  @PluginMethod
  public void prepare(PluginCall call) {
    handler.post(() -> {
      if (adapter == null) {
        call.reject("Bluetooth LE is unavailable", "UNSUPPORTED");
        return;
      }
      String alias = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? "nearby" : "location";
      if (getPermissionState(alias) != PermissionState.GRANTED) {
        // Capacitor calls permissionResult with this call after the user answers, whatever the
        // answer.
        requestPermissionForAlias(alias, call, "permissionResult");
      } else {
        permissionResult(call);
      }
    });
  }

  @PermissionCallback
  private void permissionResult(PluginCall call) {
    // Re-checks everything, so a denied request ends as PERMISSION_DENIED.
    if (!bluetoothReady(call)) return;
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
      LocationManager manager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
      // Below Android 12, scanning also needs location services on: P and later ask
      // isLocationEnabled, older versions accept GPS or network provider, and a missing
      // LocationManager counts as enabled.
      boolean enabled = manager == null || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? manager.isLocationEnabled() : manager.isProviderEnabled(LocationManager.GPS_PROVIDER) || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
      if (!enabled) {
        call.reject("Enable Location services for Bluetooth scanning", "LOCATION_OFF");
        return;
      }
    }
    // Resolves with whether the adapter supports advertising, so the caller knows before calling
    // advertise.
    call.resolve(new JSObject().put("advertising", adapter.isMultipleAdvertisementSupported()));
  }

  @PluginMethod
  public void openSettings(PluginCall call) {
    // "permission" opens the app's details page, "location" opens location settings, and any other
    // value opens Bluetooth settings.
    String target = call.getString("target", "bluetooth");
    Intent intent = "permission".equals(target)
      ? new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getContext().getPackageName()))
      : new Intent("location".equals(target) ? Settings.ACTION_LOCATION_SOURCE_SETTINGS : Settings.ACTION_BLUETOOTH_SETTINGS);
    getActivity().startActivity(intent);
    // Resolves once the screen is launched; nothing reports what the user changed there.
    call.resolve();
  }

  @PluginMethod
  public void startScan(PluginCall call) {
    handler.post(() -> {
      if (!ready(call)) return;
      try {
        // Any earlier scan and its timer are stopped first, so one scan runs at a time.
        stopScanning();
        scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) throw new IllegalStateException("Bluetooth scanner unavailable");
        // No filters are passed, so every nearby advertisement reaches the scans callback.
        scanner.startScan(null, new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), scans);
        scanTimeout = this::stopScanning;
        // Duration is clamped to 1–30 s with 12 s as default: durationMs 500 becomes 1000 and
        // 60000 becomes 30000.
        handler.postDelayed(scanTimeout, Math.max(1000, Math.min(30000, call.getInt("durationMs", 12000))));
        notifyListeners("scanState", new JSObject().put("scanning", true));
        call.resolve();
      } catch (Exception ex) {
        call.reject(ex.getMessage(), ex);
      }
    });
  }

  @PluginMethod
  public void stopScan(PluginCall call) {
    handler.post(() -> {
      stopScanning();
      call.resolve();
    });
  }

  // Runs whether or not a scan is active and always emits scanning false; connect, the adapter
  // receiver and emergencyStop call it too.
  private void stopScanning() {
    if (scanTimeout != null) handler.removeCallbacks(scanTimeout);
    try {
      // Stop errors are swallowed so the field and event still reset.
      if (scanner != null) scanner.stopScan(scans);
    } catch (Exception ignored) {
    }
    scanner = null;
    notifyListeners("scanState", new JSObject().put("scanning", false));
  }

  @PluginMethod
  public void connect(PluginCall call) {
    handler.post(() -> {
      if (!ready(call)) return;
      // Any scan stops and the previous connection closes with "Connection replaced", rejecting
      // its pending calls.
      stopScanning();
      closeGatt("Connection replaced");
      // Safety settings belong to one connection, so setSafetyStop has to be called again after
      // each connect.
      safetyPackets = new JSArray();
      safetyAdvertisement = null;
      try {
        // connecting is set before the device lookup, so a bad id that throws is rejected through
        // closeGatt below.
        connecting = call;
        BluetoothDevice device = adapter.getRemoteDevice(call.getString("id", ""));
        // autoConnect is false and LE transport is forced; the outcome arrives in callbacks.
        gatt = device.connectGatt(getContext(), false, callbacks, BluetoothDevice.TRANSPORT_LE);
        connectTimeout = () -> closeGatt("Bluetooth connection timed out");
        // onServicesDiscovered removes this timer; if it fires first, connect is rejected with the
        // timeout reason.
        handler.postDelayed(connectTimeout, 20000);
      } catch (Exception ex) {
        closeGatt(ex.getMessage());
      }
    });
  }

  private void notification(BluetoothGatt device, BluetoothGattCharacteristic characteristic, byte[] value) {
    handler.post(() -> {
      // Notifications from an old gatt are dropped; bytes go out as unsigned ints.
      if (device == gatt) notifyListeners("notification", new JSObject().put("service", characteristic.getService().getUuid().toString()).put("uuid", characteristic.getUuid().toString()).put("bytes", bytes(value)));
    });
  }

  // write, read and subscribe all share the one queue, so their calls settle in the order they
  // were made.
  @PluginMethod
  public void write(PluginCall call) {
    enqueue(call, "write");
  }

  @PluginMethod
  public void read(PluginCall call) {
    enqueue(call, "read");
  }

  @PluginMethod
  public void subscribe(PluginCall call) {
    enqueue(call, "subscribe");
  }

  private void enqueue(PluginCall call, String type) {
    handler.post(() -> {
      if (!ready(call)) return;
      // Requests are refused while no gatt exists or while connect is still pending.
      if (gatt == null || connecting != null) {
        call.reject("No Bluetooth connection", "DISCONNECTED");
        return;
      }
      // Rejection starts at a size above 64, so up to 65 entries can wait.
      if (queue.size() > 64) {
        call.reject("Bluetooth queue is full");
        return;
      }
      queue.add(new Operation(call, type));
      drain();
    });
  }

  // Takes the head request, resolves its characteristic, starts the GATT call and arms an 8 s
  // timeout; the result comes back through complete and finishOperation, which calls drain again,
  // so requests run one at a time.
  private void drain() {
    if (active != null || queue.isEmpty()) return;
    Operation operation = queue.remove();
    // active is set before anything can throw, so the catch below rejects this very request.
    active = operation;
    try {
      // A missing or malformed service or uuid makes UUID.fromString throw; only this request is
      // rejected and the next one starts.
      BluetoothGattService service = gatt.getService(UUID.fromString(operation.call.getString("service", "")));
      BluetoothGattCharacteristic characteristic = service == null ? null : service.getCharacteristic(UUID.fromString(operation.call.getString("uuid", "")));
      if (characteristic == null) throw new IllegalArgumentException("Protocol characteristic unavailable");
      operation.characteristic = characteristic;
      boolean started;
      switch (operation.type) {
        case "read":
          started = gatt.readCharacteristic(characteristic);
          break;
        case "subscribe":
          BluetoothGattDescriptor descriptor = characteristic.getDescriptor(cccd);
          if (descriptor == null || !gatt.setCharacteristicNotification(characteristic, true)) throw new IllegalStateException("Notifications unavailable");
          // Notify is preferred when the characteristic supports it; otherwise indication is
          // enabled.
          byte[] enable = (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0 ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.ENABLE_INDICATION_VALUE;
          // Tiramisu and later take the value in the call and return a status code; older versions
          // set the value on the descriptor first.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) started = gatt.writeDescriptor(descriptor, enable) == BluetoothGatt.GATT_SUCCESS;
          else {
            descriptor.setValue(enable);
            started = gatt.writeDescriptor(descriptor);
          }
          break;
        default:
          // The default branch is write; payload requires 1–1024 whole numbers from 0 to 255.
          byte[] bytes = payload(operation.call.getArray("bytes", new JSArray()));
          int type = operation.call.getBoolean("withoutResponse", false) ? BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE : BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) started = gatt.writeCharacteristic(characteristic, bytes, type) == BluetoothGatt.GATT_SUCCESS;
          else {
            characteristic.setWriteType(type);
            characteristic.setValue(bytes);
            started = gatt.writeCharacteristic(characteristic);
          }
      }
      // A request the stack refuses to start is treated as this operation's failure.
      if (!started) throw new IllegalStateException("Bluetooth operation rejected");
      // A timeout closes the whole connection, rejecting everything queued; the identity check
      // makes a timer left from an earlier request do nothing.
      operationTimeout = () -> {
        if (active == operation) closeGatt("Bluetooth operation timed out");
      };
      handler.postDelayed(operationTimeout, 8000);
    } catch (Exception ex) {
      finishOperation(ex.getMessage(), null);
    }
  }

  // A callback counts only if gatt, operation type and characteristic object all match the active
  // request; late callbacks after a timeout, and safety writes, fall through.
  private void complete(BluetoothGatt device, BluetoothGattCharacteristic characteristic, String type, int status, byte[] value) {
    if (device != gatt || active == null || !active.type.equals(type) || active.characteristic != characteristic) return;
    // A non-success status rejects with its number; success resolves.
    finishOperation(status == BluetoothGatt.GATT_SUCCESS ? null : "Bluetooth GATT error: " + status, value);
  }

  // Shared ending for every request: cancel the timer, clear active before settling, then drain.
  // Reads resolve with the bytes read; writes and subscribes resolve with an empty bytes array
  // because value is null.
  private void finishOperation(String error, byte[] value) {
    if (operationTimeout != null) handler.removeCallbacks(operationTimeout);
    Operation operation = active;
    active = null;
    if (operation != null) {
      if (error != null) operation.call.reject(error);
      else operation.call.resolve(new JSObject().put("bytes", bytes(value)));
    }
    drain();
  }

  @PluginMethod
  public void setSafetyStop(PluginCall call) {
    handler.post(() -> {
      // Stored unchecked and validated only during the pause stop; missing packets become an empty
      // array and a missing advertisement becomes null, which disables the broadcast fallback.
      safetyPackets = call.getArray("packets", new JSArray());
      safetyAdvertisement = call.getObject("advertisement");
      call.resolve();
    });
  }

  @PluginMethod
  public void disconnect(PluginCall call) {
    handler.post(() -> {
      // closeGatt rejects pending connect and queued calls with "Disconnected" before any
      // advertising stops.
      closeGatt("Disconnected");
      stopAdvertising();
      call.resolve();
    });
  }

  // Shared teardown for failures, timeouts, replacement and disconnect: it cancels timers, ends
  // any safety sequence, rejects the connect, active and queued calls with the reason, then
  // disconnects and closes the gatt.
  private void closeGatt(String reason) {
    if (connectTimeout != null) handler.removeCallbacks(connectTimeout);
    if (safetyTimeout != null) handler.removeCallbacks(safetyTimeout);
    safetyStopping = false;
    safetyCharacteristic = null;
    if (operationTimeout != null) handler.removeCallbacks(operationTimeout);
    if (connecting != null) {
      connecting.reject(reason);
      connecting = null;
    }
    if (active != null) {
      active.call.reject(reason);
      active = null;
    }
    while (!queue.isEmpty()) queue.remove().call.reject(reason);
    // gatt is cleared before closing, so later callbacks from the old device fail the identity
    // checks.
    BluetoothGatt old = gatt;
    gatt = null;
    if (old != null) {
      try {
        // Disconnect errors are swallowed so close still runs.
        old.disconnect();
      } catch (Exception ignored) {
      }
      try {
        old.close();
      } catch (SecurityException ignored) {
      }
      // connectionState is emitted only when a gatt existed, so repeated calls emit it once.
      notifyListeners("connectionState", new JSObject().put("connected", false).put("reason", reason));
    }
  }

  @PluginMethod
  public void advertise(PluginCall call) {
    handler.post(() -> {
      if (!ready(call)) return;
      try {
        // Only one advertisement runs at a time; a still-pending earlier advertise call is
        // rejected with "Advertising cancelled".
        stopAdvertising();
        BluetoothLeAdvertiser advertiser = adapter.getBluetoothLeAdvertiser();
        if (advertiser == null) throw new IllegalStateException("Phone does not support BLE advertising");
        // Manufacturer id defaults to 0xff, bytes go through payload, and a fixed default service
        // UUID is used when none is given.
        AdvertiseData data = new AdvertiseData.Builder()
          .setIncludeDeviceName(false)
          .addManufacturerData(call.getInt("manufacturerId", 0xff), payload(call.getArray("bytes", new JSArray())))
          .addServiceUuid(new ParcelUuid(UUID.fromString(call.getString("service", "0000ae8f-0000-1000-8000-00805f9b34fb"))))
          .build();
        // Non-connectable and high power; timeoutMs, clamped to 1–10000 ms with 3000 as default,
        // is how long the system keeps advertising.
        AdvertiseSettings settings = new AdvertiseSettings.Builder()
          .setConnectable(false)
          .setAdvertiseMode(call.getBoolean("lowLatency", true)
            ? AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY
            : AdvertiseSettings.ADVERTISE_MODE_BALANCED)
          .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
          .setTimeout(Math.max(1, Math.min(10000, call.getInt("timeoutMs", 3000))))
          .build();
        advertiseCall = call;
        // Each start gets its own token, so callbacks from a replaced advertisement find
        // advertising changed and do nothing.
        AdvertiseCallback token = new AdvertiseCallback() {
          @Override
          public void onStartSuccess(AdvertiseSettings settings) {
            handler.post(() -> {
              // The call resolves when advertising starts, not when it ends.
              if (advertising != this || advertiseCall == null) return;
              advertiseCall.resolve();
              advertiseCall = null;
            });
          }

          @Override
          public void onStartFailure(int error) {
            handler.post(() -> {
              if (advertising != this) return;
              if (advertiseCall != null) advertiseCall.reject("BLE advertising failed: " + error);
              advertiseCall = null;
              // Clearing advertising after a failure means a later stopAdvertising has no set to
              // stop.
              advertising = null;
            });
          }
        };
        advertising = token;
        advertiser.startAdvertising(settings, data, token);
        // If no start callback arrives within 5 s, the call is rejected and advertising stopped;
        // advertiseCall is cleared first so stopAdvertising doesn't reject it a second time.
        advertiseTimeout = () -> {
          if (advertiseCall == call) {
            advertiseCall = null;
            call.reject("BLE advertising timed out");
            stopAdvertising();
          }
        };
        // This 5 s limit is separate from the timeoutMs advertising duration.
        handler.postDelayed(advertiseTimeout, 5000);
      } catch (Exception ex) {
        call.reject(ex.getMessage(), ex);
      }
    });
  }

  @PluginMethod
  public void stopAdvertise(PluginCall call) {
    handler.post(() -> {
      stopAdvertising();
      call.resolve();
    });
  }

  // Cancels the start timer, stops the current set if any and rejects an advertise call still
  // waiting for its start result.
  private void stopAdvertising() {
    if (advertiseTimeout != null) handler.removeCallbacks(advertiseTimeout);
    try {
      // Stop errors are swallowed so the fields still reset.
      if (advertising != null && adapter != null && adapter.getBluetoothLeAdvertiser() != null) adapter.getBluetoothLeAdvertiser().stopAdvertising(advertising);
    } catch (Exception ignored) {
    }
    advertising = null;
    if (advertiseCall != null) {
      advertiseCall.reject("Advertising cancelled");
      advertiseCall = null;
    }
  }

  @PluginMethod
  public void scanCode(PluginCall call) {
    // Runs the ML Kit code scanner on the UI thread; a cancelled scan resolves with cancelled true
    // instead of rejecting.
    getActivity().runOnUiThread(() -> GmsBarcodeScanning.getClient(getActivity())
      .startScan()
      .addOnSuccessListener(code -> call.resolve(new JSObject().put("value", code.getRawValue())))
      .addOnCanceledListener(() -> call.resolve(new JSObject().put("cancelled", true)))
      .addOnFailureListener(error -> call.reject("Scanner unavailable. Enter the device code manually.", error)));
  }

  // Turns signed Java bytes into 0–255 ints, e.g. (byte) 0xF0, which is -16, becomes 240; null
  // gives an empty array.
  private static JSArray bytes(byte[] values) {
    JSArray result = new JSArray();
    if (values == null) return result;
    for (byte value : values) result.put(value & 0xff);
    return result;
  }

  // Turns a JS number array into bytes: length must be 1–1024 and each element a whole number from
  // 0 to 255; 255 casts to (byte) -1, the same bit pattern.
  private static byte[] payload(JSArray values) throws Exception {
    if (values.length() < 1 || values.length() > 1024) throw new IllegalArgumentException("Invalid Bluetooth payload length");
    byte[] result = new byte[values.length()];
    for (int index = 0; index < result.length; index += 1) {
      double value = values.getDouble(index);
      // Values like 1.5, -1 or 256 reject the whole payload.
      if (value < 0 || value > 255 || value != Math.floor(value)) throw new IllegalArgumentException("Invalid Bluetooth byte");
      result[index] = (byte) value;
    }
    return result;
  }

  // Pause-time stop: ends scanning and rejects queued requests, then waits for any in-flight
  // request before writing the safety packets, or broadcasting the stored advertisement when no
  // gatt exists.
  private void emergencyStop() {
    stopScanning();
    while (!queue.isEmpty()) queue.remove().call.reject("App is in background");
    // A second call while a sequence runs does nothing more.
    if (safetyStopping) return;
    if (active != null) {
      // Retries every 40 ms until the in-flight request finishes or its 8 s timeout closes the
      // connection.
      handler.postDelayed(this::emergencyStop, 40);
      return;
    }
    safetyStopping = true;
    safetyIndex = 0;
    // A suspended event is sent once each time a sequence starts.
    notifyListeners("suspended", new JSObject());
    if (gatt != null) writeNextSafetyPacket();
    else broadcastSafetyAdvertisement();
  }

  // Writes the safety packets one at a time, moving on when a write is confirmed or after 1 s,
  // whichever comes first; after the last it waits 200 ms and closes the connection.
  private void writeNextSafetyPacket() {
    if (safetyTimeout != null) handler.removeCallbacks(safetyTimeout);
    // The sequence has already been ended, usually by closeGatt.
    if (!safetyStopping || gatt == null) return;
    try {
      // E.g. with two packets, indexes 0 and 1 are written and the third call sees 2 >= 2 and
      // schedules the close.
      if (safetyIndex >= safetyPackets.length()) {
        BluetoothGatt closing = gatt;
        // Closes only if the same gatt is still open and the sequence is still running.
        safetyTimeout = () -> {
          if (gatt == closing && safetyStopping) closeGatt("App moved to background");
        };
        handler.postDelayed(safetyTimeout, 200);
        return;
      }
      // The index advances before the write, so a timeout moves on to the next packet instead of
      // resending this one.
      JSONObject packet = safetyPackets.getJSONObject(safetyIndex++);
      BluetoothGattService service = gatt.getService(UUID.fromString(packet.getString("service")));
      BluetoothGattCharacteristic characteristic = service == null ? null : service.getCharacteristic(UUID.fromString(packet.getString("uuid")));
      // Packets whose characteristic the device lacks are skipped.
      if (characteristic == null) {
        writeNextSafetyPacket();
        return;
      }
      safetyCharacteristic = characteristic;
      // Bytes are copied into a JSArray so payload validates them like any request.
      byte[] value = payload(new JSArray(packet.getJSONArray("bytes").toString()));
      boolean started;
      int type = packet.optBoolean("withoutResponse", false)
        ? BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
        : BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) started = gatt.writeCharacteristic(characteristic, value, type) == BluetoothGatt.GATT_SUCCESS;
      else {
        characteristic.setValue(value);
        characteristic.setWriteType(type);
        started = gatt.writeCharacteristic(characteristic);
      }
      // A write the stack refuses is skipped as well.
      if (!started) {
        writeNextSafetyPacket();
        return;
      }
      // If no confirmation arrives within 1 s, the sequence moves on anyway.
      safetyTimeout = this::writeNextSafetyPacket;
      handler.postDelayed(safetyTimeout, 1000);
    } catch (Exception ex) {
      // Malformed packet data ends the connection at once.
      closeGatt("Unable to stop device in background");
    }
  }

  // Fallback when nothing is connected: a one-second non-connectable broadcast of the stored
  // advertisement; safetyStopping is cleared when it ends or on any failure, so a later pause can
  // run again.
  private void broadcastSafetyAdvertisement() {
    // This also rejects any advertise call still pending.
    stopAdvertising();
    if (safetyAdvertisement == null || adapter == null || !permitted()) {
      safetyStopping = false;
      return;
    }
    try {
      BluetoothLeAdvertiser advertiser = adapter.getBluetoothLeAdvertiser();
      if (advertiser == null) {
        safetyStopping = false;
        return;
      }
      AdvertiseData data = new AdvertiseData.Builder()
        .setIncludeDeviceName(false)
        .addManufacturerData(
          safetyAdvertisement.getInteger("manufacturerId", 0xff),
          payload(new JSArray(safetyAdvertisement.getJSONArray("bytes").toString()))
        )
        .addServiceUuid(new ParcelUuid(UUID.fromString(safetyAdvertisement.getString("service"))))
        .build();
      // Outcomes of this broadcast aren't tracked; only the token's identity matters.
      AdvertiseCallback token = new AdvertiseCallback() { };
      advertising = token;
      // The system stops the advertisement after 1000 ms.
      advertiser.startAdvertising(
        new AdvertiseSettings.Builder()
          .setConnectable(false)
          .setTimeout(1000)
          .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
          .build(),
        data,
        token
      );
      // After 1.2 s the advertisement is stopped if it is still the current one, and the sequence
      // ends.
      safetyTimeout = () -> {
        if (advertising == token) stopAdvertising();
        safetyStopping = false;
      };
      handler.postDelayed(safetyTimeout, 1200);
    } catch (Exception ex) {
      safetyStopping = false;
    }
  }

  @Override
  protected void handleOnPause() {
    // foreground is cleared at once, so new requests reject with BACKGROUND even before
    // emergencyStop runs.
    foreground = false;
    handler.post(this::emergencyStop);
  }

  @Override
  protected void handleOnResume() {
    // Resuming only allows requests again; a connection closed by the pause stop isn't reopened.
    foreground = true;
  }

  @Override
  protected void handleOnDestroy() {
    // Runs the same stop sequence, then unregisters the adapter receiver, ignoring errors from
    // that.
    handler.post(() -> {
      emergencyStop();
      try {
        getContext().unregisterReceiver(receiver);
      } catch (Exception ignored) {
      }
    });
  }
}
