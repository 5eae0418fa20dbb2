/*
 * Connects the Unity app to one Bluetooth LE peripheral whose advertised name starts with
 * "ARKADE_" and exchanges raw bytes with it over a UART-style GATT service. initializeSearch
 * checks Bluetooth, location and permission, loads SharedPreferences and starts the bleIsAlive
 * loop, which starts the first scan and then pings the connected device once a second. The scan
 * callback prefers the serial saved from the last connection and opens a GATT client. The GATT
 * callback then finds the service, subscribes to RX notifications and reports OnDeviceConnected to
 * the Unity object set by setObjectName. Incoming notifications are dispatched by receivedData,
 * while disconnects, failed subscriptions and missed keepalive replies clear the flags and, when
 * autoScan is set, scan again. All state lives in plain instance fields shared by the handler
 * runnables, both Bluetooth callbacks and the public methods.
 */
package games.arkade.androidplugin;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ArkadeBlaster {
    //region Private Variables
    private static final String Tag = "Arkade-Unity-Android";
    /**
     * Request code handed to requestPermissions; it only identifies the result to whatever
     * receives the permission callback.
     */
    private static final int PERMISSION_REQUEST_COARSE_LOCATION = 0x1;
    /**
     * Request code for the system enable-Bluetooth prompt started by showBLEDialog.
     */
    private static final int REQUEST_ENABLE_BT = 0x01;
    private static final UUID UART_UUID = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
    private static final UUID TX_UUID = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E");
    private static final UUID RX_UUID = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E");
    private static final UUID ENABLE_NOTIFICATION_UUID = UUID
            .fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Key under which the serial of the last connected device (the name minus "ARKADE_") is
     * stored.
     */
    public static final String arkadeSerialPreference = "arkadeSerialPreference";
    /**
     * Name of the private SharedPreferences file holding the saved serial.
     */
    public static final String preferenceName = "games.arkade.plugin.ArkadeBlaster";
    //endregion

    //region bluetooth handles
    BluetoothDevice arkadeBlaster;
    /**
     * GATT client from connectGatt; it is closed on every disconnect and replaced on the next
     * connection.
     */
    BluetoothGatt bleGatt;
    BluetoothAdapter btAdapter;
    BluetoothManager btManager;
    BluetoothLeScanner bleScanner;
    BluetoothGattService bleGattService;
    BluetoothGattCharacteristic writeCharacteristic;
    BluetoothGattCharacteristic readCharacteristic;
    ScanSettings bleScanSettings;
    List<ScanFilter> scanFilters;
    AlertDialog arkadeBlasterNotFoundDialog;
    SharedPreferences storedPreferences;
//endregion

    //region flags
    boolean autoScan = true;
    /**
     * Serial the scan looks for; loadPreferenceData sets it to null when nothing is stored, which
     * makes the scan accept any "ARKADE_" device.
     */
    String arkadeID = "";
    boolean scanInProgress = false;
    boolean deviceFound = false;
    boolean deviceConnected = false;
    /**
     * Lets bleIsAlive start the automatic scan a single time.
     */
    boolean firstRun = true;
    /**
     * When true, the scan accepts any "ARKADE_" name instead of only the stored serial.
     */
    boolean bypassPairedDevice = false;
    /**
     * True while the 3000 ms bypass timer is pending and the stored device has not been matched.
     */
    boolean bypassTimerEnabled = false;
//endregion

    //region Data holders
    public static ArkadeBlaster instance;
    /**
     * The no-argument Handler binds to the Looper of the thread that builds this instance;
     * bleIsAlive and the bypass timer run there.
     */
    final Handler blehandler = new Handler();
    /**
     * Keepalive pings sent since the last 0x42 reply; receivedData and each disconnect path reset
     * it to zero.
     */
    int isAliveTimeOutCount = 0;
    final byte[] isAliveData = new byte[]{0x02, 0x01, 0x03};
    /**
     * Hex text of the latest frame starting with 0x7c, or "" until one arrives.
     */
    String arkadePidData = "";
    String objName = "";
    boolean logsEnabled = true;
//endregion

    //region Utils
    protected final static char[] hexArray = "0123456789ABCDEF".toCharArray();

    //endregion

    //region Activity
    public static Activity getActivity() {
        return UnityPlayer.currentActivity;
    }
    //endregion

    //region unity callback

    public ArkadeBlaster() {
    }

    /**
     * Name of the Unity GameObject that receives every UnitySendMessage call made here.
     */
    public void setObjectName(String name){
        objName = name;
    }
    //endregion


    //region Blaster API
    public static ArkadeBlaster getInstance(){
        if (instance == null) {
            instance = new ArkadeBlaster();
        }
        return instance;
    }

    public void initializeSearch() {
        if (logsEnabled) {
            Log.d(Tag, "InitializeSearch");
        }

        isBLESupported();
        // The enable and settings requests start without waiting for an answer; startScanning
        // checks both again before it scans.
        if (!isBLEEnabled()) {
            showBLEDialog();
        }

        if (!isLocationEnabled() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            showLocationDialog();
        }

        // Must come before bleIsAlive.run, because the first scan calls loadPreferenceData, which
        // reads storedPreferences.
        storedPreferences = getActivity().getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        // Runs the loop immediately; it reposts itself every 1000 ms, so each call of
        // initializeSearch starts one more chain.
        bleIsAlive.run();

        // Dismissing the dialog triggers the permission request; bleIsAlive keeps polling the
        // permission, so the first scan starts within a second of it being granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && getActivity().
                checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("This app needs location access");
            builder.setMessage("Please grant location access so this app can detect peripherals.");
            builder.setPositiveButton(android.R.string.ok, null);
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @TargetApi(Build.VERSION_CODES.M)
                @Override
                public void onDismiss(DialogInterface dialog) {
                    getActivity().requestPermissions(new String[]{Manifest.permission
                            .ACCESS_COARSE_LOCATION}, PERMISSION_REQUEST_COARSE_LOCATION);
                }
            });
            builder.show();
        }

    }

    /**
     * Takes hex text, so "0201" is sent as the two bytes 0x02 0x01; returns false when no device
     * is connected or the write is refused.
     */
    public boolean sendCommand(String data) {
        if (deviceConnected) {
            return writeData(hexStringToByteArray(data));
        }
        return false;
    }

    public String getPidData() {
        return arkadePidData;
    }

    public void enableLogs(boolean enabled) {
        logsEnabled = enabled;
    }

    //endregion

    //region Preferences
    void loadPreferenceData() {
        // A missing key gives null, not "", which the scan callback treats as having no paired
        // device.
        arkadeID = storedPreferences.getString(arkadeSerialPreference, null);
        if (logsEnabled) {
            Log.d(Tag, "LoadPreferenceData ::  Paired Device ID " + arkadeID);
        }
    }

    void savePreferenceData(String id) {
        SharedPreferences.Editor PreferenceEditor = storedPreferences.edit();
        PreferenceEditor.putString(arkadeSerialPreference, id);
        // commit writes synchronously, so the serial is on disk before the GATT connection starts.
        PreferenceEditor.commit();
    }

    //endregion

    //region Validation

    private void isBLESupported() {
        if (!getActivity().getPackageManager().
                hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Log.e(Tag, "BLE not Supported");
            // Finishes the host activity on devices without BLE, but initializeSearch carries on
            // after this returns.
            getActivity().finish();
        }
    }

    private boolean isBLEEnabled() {
        final BluetoothManager bluetoothManager = (BluetoothManager)
                getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
        // False when the device has no adapter or the adapter is switched off.
        return !(mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled());
    }

    private boolean isLocationEnabled() {
        int locationMode = 0;

        try {
            locationMode = Settings.Secure.getInt(getActivity().getContentResolver(),
                    Settings.Secure.LOCATION_MODE);

        } catch (Settings.SettingNotFoundException e) {
            // If the setting is missing, locationMode stays 0, which equals LOCATION_MODE_OFF, so
            // location counts as disabled.
            e.printStackTrace();
        }
        return locationMode != Settings.Secure.LOCATION_MODE_OFF;
    }

    //endregion

    //region Helper functions
    private void showBLEDialog() {
        // Shows the system prompt to turn Bluetooth on; the outcome is not awaited here.
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        getActivity().startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
    }

    private void showLocationDialog() {
        // Open the system location settings
        Intent onGPS = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        getActivity().startActivity(onGPS);

    }
    //endregion

    //region UART API
    public boolean writeData(byte[] data) {
        // Callers check deviceConnected first, since writeCharacteristic and bleGatt are only set
        // once services are discovered.
        writeCharacteristic.setValue(data);
        // A true result only means the stack queued the write; false means it refused, for example
        // while another GATT operation is pending.
        if (!bleGatt.writeCharacteristic(writeCharacteristic)) {
            Log.e(Tag, "Failed to write data");
            return false;
        }
        return true;
    }

    public void receivedData(byte[] data) {
        if (data == null || data.length == 0) {
            return;
        }
        String strData = bytesToHex(data);
        // Frames starting with 0x7c (PID) or 0x42 (keepalive) are kept out of the raw log.
        if (data[0] != 0x7c && data[0] != 0x42 && logsEnabled) {
            Log.d(Tag, "Received RAW Data :: " + strData);
        }
        // Dispatch goes by the first byte only; for example, a frame {0x42, ...} clears the
        // keepalive counter, and any first byte not listed is only logged.
        switch (data[0]) {
            //Pid Data
            case 0x7c:
                arkadePidData = strData;
                break;

            //Reset Motion State Response
            case (byte) 0x86:
                UnityPlayer.UnitySendMessage(objName, "ResetMotionStateResponse", strData);
                break;

            // A first byte of 0x46 sends the same ResetMotionStateResponse message as 0x86.
            case 0x46:
                UnityPlayer.UnitySendMessage(objName, "ResetMotionStateResponse", strData);
                break;
            //isAlive Response
            case 0x42:
                if (logsEnabled) {
                    Log.d(Tag, "isAliveResponse received");
                }
                isAliveTimeOutCount = 0;
                break;
        }
    }
    //endregion

    //region API

    public boolean startScanning() {
        // Each refusal opens the matching system screen and returns false without scanning.
        if (!isBLEEnabled()) {
            showBLEDialog();
            Log.e(Tag, "startScanning::Ble not Enabled");
            return false;
        } else if (!isLocationEnabled() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            showLocationDialog();
            Log.e(Tag, "startScanning::Location not Enabled");
            return false;
        } else {
            // The manager, scanner and settings are built on the first call that gets past both
            // checks and reused afterwards.
            if (btAdapter == null) {
                btManager = (BluetoothManager) getActivity().getSystemService(Context
                        .BLUETOOTH_SERVICE);
                btAdapter = btManager.getAdapter();
                bleScanner = btAdapter.getBluetoothLeScanner();
                bleScanSettings = new ScanSettings.Builder().setScanMode(ScanSettings
                        .SCAN_MODE_LOW_LATENCY).build();
                // An empty filter list matches every advertisement, so filtering by name happens
                // in onScanResult.
                scanFilters = new ArrayList<>();
            }
            // Reloads the stored serial on every scan, so the device saved at the last connection
            // is preferred.
            loadPreferenceData();
            // Clearing deviceFound lets onScanResult accept a device again.
            deviceFound = false;
            if (logsEnabled) {
                Log.d(Tag, "Scan Started");
            }
            scanInProgress = true;
            bleScanner.startScan(scanFilters, bleScanSettings, bleScanCallback);
            return true;
        }
    }

    public void stopScanning() {
        if (logsEnabled) {
            Log.d(Tag, "Scan Stopped");
        }
        scanInProgress = false;
        bleScanner.stopScan(bleScanCallback);

        if (arkadeBlasterNotFoundDialog != null) {
            arkadeBlasterNotFoundDialog.dismiss();
        }
    }
    //endregion

    //region Scan Call back
    private ScanCallback bleScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, final ScanResult result) {
            // Advertisements without a name are skipped silently.
            if (result.getDevice().getName() != null) {
                // deviceFound blocks further results that arrive after a connection has started
                // and before the stop takes effect.
                if (result.getDevice().getName().contains("ARKADE_") && !deviceFound) {
                    if (!bypassTimerEnabled) {
                        // On the first ARKADE device seen, give the stored device 3000 ms to
                        // appear; if the flag is still set then, the scan restarts accepting any
                        // ARKADE device. This runs on blehandler's thread, as bleIsAlive does.
                        blehandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (logsEnabled) {
                                    Log.d(Tag, "BypassTimer :: Bypass Timer Executed ");
                                }
                                if (bypassTimerEnabled) {
                                    stopScanning();
                                    bypassPairedDevice = true;
                                    startScanning();
                                    if (logsEnabled) {
                                        Log.d(Tag, "BypassTimer :: Stored ID bypassed ");
                                    }
                                }
                            }
                        }, 3000);
                        if (logsEnabled) {
                            Log.d(Tag, "onLEScan::  Bypass timer started ");
                        }
                        bypassTimerEnabled = true;
                    }
                    // With no stored serial, the first "ARKADE_" device seen is accepted.
                    if (arkadeID == null) {
                        bypassPairedDevice = true;
                    }

                    // With a stored serial of "0123", only "ARKADE_0123" matches, unless the
                    // bypass is on.
                    if (result.getDevice().getName().equals("ARKADE_" + arkadeID) || bypassPairedDevice) {
                        // Clearing the flag makes the pending bypass timer do nothing when it
                        // fires.
                        if (bypassTimerEnabled) {
                            bypassTimerEnabled = false;
                            if (logsEnabled) {
                                Log.d(Tag, "onLEScan::  Bypass timer stopped ");
                            }
                        }
                        stopScanning();
                        String deviceName = result.getDevice().getName();
                        // Keeps all that follows the 7-character "ARKADE_" prefix, e.g.
                        // "ARKADE_0123456789AB" stores "0123456789AB", so the match above finds it.
                        arkadeID = deviceName.substring(Math.min(7, deviceName.length()));
                        savePreferenceData(arkadeID);
                        // Reset so that the next scan looks only for the serial just saved.
                        bypassPairedDevice = false;


                        if (logsEnabled) {
                            Log.d(Tag, "onLEScan::  Discovered " + result.getDevice().getName());
                        }
                        arkadeBlaster = result.getDevice();
                        // autoConnect false makes a direct connection attempt to this device.
                        bleGatt = arkadeBlaster.connectGatt(getActivity().getBaseContext(), false,
                                gattCallback);
                        deviceFound = true;
                    }
                } else {
                    if (logsEnabled) {
                        Log.d(Tag, "onLEScan::  Discovered Unpaired Device " + result.getDevice().getName());
                    }
                }
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            Log.e(Tag, "Scan Failed Error Code: " + errorCode);
        }


    };
    //endregion

    //region BLE callback
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            switch (newState) {
                // The flag check keeps discovery to once per connection.
                case BluetoothProfile.STATE_CONNECTED:
                    // The discovery chain is started on the shared bleGatt field, not on the gatt
                    // argument.
                    if (!deviceConnected) {
                        if (logsEnabled) {
                            Log.d(Tag, "Connected to GATT server.");
                        }
                        bleGatt.discoverServices();
                    }
                    break;
                case BluetoothProfile.STATE_DISCONNECTED:
                    if (deviceConnected) {
                        // Unity is only told about the disconnect if OnDeviceConnected had been
                        // sent for this connection.
                        UnityPlayer.UnitySendMessage(objName, "OnDeviceDisconnected", "p");
                    }
                    deviceConnected = false;
                    isAliveTimeOutCount = 0;
                    // Closing releases the client; the next match creates a fresh one through
                    // connectGatt.
                    bleGatt.close();
                    if (logsEnabled) {
                        Log.d(Tag, "Disconnected Call back.");
                    }
                    // With autoScan set, every disconnect leads straight into a new scan for the
                    // stored device.
                    if (autoScan) {
                        startScanning();
                    }
                    break;
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // writeData and sendCommand use the TX characteristic cached here, before
            // deviceConnected lets them write.
            bleGattService = bleGatt.getService(UART_UUID);
            writeCharacteristic = bleGattService.getCharacteristic(TX_UUID);
            readCharacteristic = bleGattService.getCharacteristic(RX_UUID);
            BluetoothGattDescriptor descr = readCharacteristic.getDescriptor(ENABLE_NOTIFICATION_UUID);
            descr.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            // The descriptor write tells the peripheral to notify, while
            // setCharacteristicNotification below routes those notifications to
            // onCharacteristicChanged.
            bleGatt.writeDescriptor(descr);
            if (bleGatt.setCharacteristicNotification(readCharacteristic, true)) {
                if (logsEnabled) {
                    Log.d(Tag, "Subscribed to RX");
                }
                // Requests a high-priority, shorter connection interval; the result is only
                // logged.
                boolean priorityRequested = bleGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                if (logsEnabled) {
                    Log.d(Tag, "Connection Priority Requested High :: " + priorityRequested);
                }
                // deviceConnected is set only after the subscription succeeds, which starts both
                // keepalive pings and sendCommand writes.
                deviceConnected = true;
                UnityPlayer.UnitySendMessage(objName, "OnDeviceConnected", "p");


            } else {
                if (logsEnabled) {
                    Log.d(Tag, "Failed to Subscribed to RX");
                }
                // A failed subscription drops the link and, with autoScan set, scans again.
                deviceConnected = false;
                isAliveTimeOutCount = 0;
                bleGatt.disconnect();
                if (autoScan) {
                    startScanning();
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            // Every notification from RX is passed to receivedData as raw bytes.
            receivedData(characteristic.getValue());
        }
    };
    //endregion

    //region Handlers
    Runnable bleIsAlive = new Runnable() {
        @Override
        public void run() {
            // Only the first automatic scan starts here, and only once location permission is
            // granted (at install below SDK 23); later scans come from the disconnect paths when
            // autoScan is set.
            if (!deviceConnected && !scanInProgress && autoScan && firstRun &&
                    (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || getActivity().
                    checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED)) {
                startScanning();
                firstRun = false;
            }
            if (deviceConnected) {
                try {
                    // Each tick sends one ping; four ticks with no 0x42 reply push the count
                    // through 1, 2, 3 and 4, and 4 > 3 forces a disconnect after about four
                    // seconds.
                    writeData(isAliveData);
                    isAliveTimeOutCount++;
                    if (isAliveTimeOutCount > 3) {
                        isAliveTimeOutCount = 0;
                        deviceConnected = false;
                        UnityPlayer.UnitySendMessage(objName, "OnDeviceDisconnected", "p");
                        if (logsEnabled) {
                            Log.d(Tag, "Disconnected based on isAwake");
                        }
                        // The disconnect callback then closes the client and scans again.
                        bleGatt.disconnect();


                    }
                } catch (Exception e) {
                    // Any exception from the write or disconnect is only logged, so the loop keeps
                    // rescheduling.
                    Log.e(Tag, e.getMessage());
                }
            }
            // Reposts itself whatever the state, so the loop runs for as long as the handler's
            // thread does.
            blehandler.postDelayed(this, 1000);
        }
    };
    //endregion


    //Utils
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Reads two digits per byte in either case, so "7c05" becomes {0x7C, 0x05}; an odd-length
     * string makes charAt(i + 1) run past the end and throw.
     */
    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }
}
