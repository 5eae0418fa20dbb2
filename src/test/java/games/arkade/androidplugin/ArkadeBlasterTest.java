/*
 * Tests the ArkadeBlaster plug-in under Robolectric by standing in for both sides of it: the host
 * activity and game calls come from Example, and a scripted Blaster device advertises, links and
 * sends packets. Each test starts from a fresh plug-in addressed to the object "Gun" and a device
 * named ARKADE_A1B2C3D4E5. Results are read back from the shadows: active scans, GATT clients
 * opened per device, bytes written, the stored serial preference, and the messages Unity receives
 * as logged "object.method(argument)" lines.
 */
package games.arkade.androidplugin;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static games.arkade.androidplugin.ArkadeBlaster.hexStringToByteArray;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import blaster.Blaster;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ArkadeBlasterTest {
    static final String connected = "Gun.OnDeviceConnected(p)";
    static final String disconnected = "Gun.OnDeviceDisconnected(p)";
    Activity activity;
    ArkadeBlaster plugin;
    Blaster blaster;

    @Before
    public void startGame() {
        activity = Example.startGame();
        // Clears the shared instance so that each test gets a new plug-in rather than the one the
        // previous test left behind.
        ArkadeBlaster.instance = null;
        plugin = ArkadeBlaster.getInstance();
        plugin.setObjectName("Gun");
        blaster = new Blaster("ARKADE_A1B2C3D4E5");
    }

    /**
     * Unity's messages in the order they were sent, read from the log lines tagged UnityPlayer.
     */
    List<String> unity() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) {
            messages.add(item.msg);
        }
        return messages;
    }

    /**
     * Number of LE scans currently running on the default adapter; 0 means no scan is running.
     */
    int scans() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().size();
    }

    String storedId() {
        return activity.getSharedPreferences(ArkadeBlaster.preferenceName, Context.MODE_PRIVATE)
                .getString(ArkadeBlaster.arkadeSerialPreference, null);
    }

    /**
     * Every GATT client opened to the device, so the list's size counts the plug-in's connection
     * attempts to it.
     */
    List<BluetoothGatt> gatts(Blaster device) {
        return shadowOf(device.device).getBluetoothGatts();
    }

    /**
     * The order matters: advertise only reaches scans already running, and link needs the GATT
     * client that the plug-in opened in answer to the advertisement.
     */
    void connect() {
        plugin.initializeSearch();
        blaster.advertise();
        blaster.link(true);
    }

    @Test
    public void startGivesOnePluginThatAddressesTheNamedObject() {
        assertSame(plugin, ArkadeBlaster.getInstance());
        // The bytes 0x46 0x01 come back to Unity as the hex argument "4601".
        ArkadeBlaster.getInstance().receivedData(new byte[]{0x46, 0x01});
        assertEquals(asList("Gun.ResetMotionStateResponse(4601)"), unity());
    }

    @Test
    public void initializeSearchOnAReadyHostStartsOneScan() {
        plugin.initializeSearch();
        assertEquals(1, scans());
    }

    @Test
    public void withoutBluetoothLeTheActivityFinishes() {
        // Startup turned the feature on, so it is switched off here before the search begins.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        plugin.initializeSearch();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withBluetoothOffItsEnablingIsRequestedAndNoScanStarts() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        shadowOf(activity.getApplication()).denyPermissions(ACCESS_COARSE_LOCATION);
        plugin.initializeSearch();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE,
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        assertFalse(plugin.startScanning());
    }

    @Test
    public void withLocationOffItsSettingsOpenAndNoScanStarts() {
        Settings.Secure.putInt(activity.getContentResolver(), Settings.Secure.LOCATION_MODE,
                Settings.Secure.LOCATION_MODE_OFF);
        shadowOf(activity.getApplication()).denyPermissions(ACCESS_COARSE_LOCATION);
        plugin.initializeSearch();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertFalse(plugin.startScanning());
        assertEquals(0, scans());
    }

    @Test
    public void withoutPermissionTheDialogAsksForItAndTheNextTickScans() {
        shadowOf(activity.getApplication()).denyPermissions(ACCESS_COARSE_LOCATION);
        plugin.initializeSearch();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(0, scans());
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new String[]{ACCESS_COARSE_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        shadowOf(activity.getApplication()).grantPermissions(ACCESS_COARSE_LOCATION);
        Example.seconds(1);
        assertEquals(1, scans());
    }

    @Test
    public void scanningStopsAndStartsAgain() {
        plugin.initializeSearch();
        plugin.stopScanning();
        assertEquals(0, scans());
        assertTrue(plugin.startScanning());
        assertEquals(1, scans());
    }

    @Test
    public void withNoStoredIdTheFirstBlasterIsTakenAndItsIdStored() {
        plugin.initializeSearch();
        Blaster other = new Blaster("Headphones");
        other.advertise();
        assertTrue(gatts(other).isEmpty());
        Blaster longName = new Blaster("ARKADE_0123456789AB");
        longName.advertise();
        assertEquals(1, gatts(longName).size());
        assertEquals("0123456789AB", storedId());
        assertEquals(0, scans());
    }

    @Test
    public void theStoredBlasterIsTakenOverAnotherSeenFirst() {
        blaster = new Blaster("ARKADE_0123456789AB");
        connect();
        blaster.link(false);
        Blaster other = new Blaster("ARKADE_0000000000");
        other.advertise();
        blaster.advertise();
        assertTrue(gatts(other).isEmpty());
        assertEquals(2, gatts(blaster).size());
    }

    @Test
    public void anotherBlasterIsTakenWhenTheStoredOneIsNotSeenFor3Seconds() {
        connect();
        blaster.link(false);
        Blaster other = new Blaster("ARKADE_0000000000");
        other.advertise();
        assertTrue(gatts(other).isEmpty());
        Example.seconds(3);
        other.advertise();
        assertEquals(1, gatts(other).size());
        assertEquals("0000000000", storedId());
    }

    @Test
    public void connectingSubscribesToRxAndTellsUnity() {
        connect();
        // The enable-notification value is the last write on the first GATT client, which is the
        // RX subscription.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
                shadowOf(gatts(blaster).get(0)).getLatestWrittenBytes());
        assertEquals(asList(connected), unity());
    }

    @Test
    public void whenRxCannotBeSubscribedTheLinkDropsAndScanningStartsAgain() {
        // With notifying off, the device does not allow notification on RX, so subscribing fails.
        blaster.notifying = false;
        connect();
        assertFalse(shadowOf(gatts(blaster).get(0)).isConnected());
        assertTrue(scans() > 0);
        assertTrue(unity().isEmpty());
    }

    @Test
    public void sendCommandWritesToTxOnlyWhileConnected() {
        plugin.initializeSearch();
        // Returns false while nothing is connected; once linked, the hex "0a0bff" reaches TX as
        // the bytes 0x0A, 0x0B, 0xFF.
        assertFalse(plugin.sendCommand("0a0bff"));
        blaster.advertise();
        blaster.link(true);
        assertTrue(plugin.sendCommand("0a0bff"));
        assertArrayEquals(new byte[]{0x0A, 0x0B, (byte) 0xFF}, blaster.lastWritten);
    }

    @Test
    public void packetsFromTheBlasterReachTheGame() {
        connect();
        // 7C0102 is only kept for getPidData and is not sent to Unity, 8601 goes to Unity, and the
        // empty packet from send() changes neither.
        blaster.send(hexStringToByteArray("7C0102"));
        blaster.send(hexStringToByteArray("8601"));
        blaster.send();
        assertEquals("7C0102", plugin.getPidData());
        assertEquals(asList(connected, "Gun.ResetMotionStateResponse(8601)"), unity());
    }

    @Test
    public void fourUnansweredPingsTellUnityTheBlasterIsGone() {
        connect();
        Example.seconds(5);
        // After five seconds the last TX write is the isAlive ping 02 01 03.
        assertArrayEquals(new byte[]{0x02, 0x01, 0x03}, blaster.lastWritten);
        blaster.answering = false;
        // After three seconds without replies Unity has heard nothing more; the disconnect comes
        // in the fourth second.
        Example.seconds(3);
        assertEquals(asList(connected), unity());
        Example.seconds(1);
        assertEquals(asList(connected, disconnected), unity());
    }

    @Test
    public void aLostLinkIsReportedOnceAndScannedFor() {
        connect();
        blaster.link(false);
        // The drop is reported once; the GATT client is closed and exactly one scan is running
        // again.
        assertEquals(asList(connected, disconnected), unity());
        assertTrue(shadowOf(gatts(blaster).get(0)).isClosed());
        assertEquals(1, scans());
        blaster.advertise();
        blaster.link(true);
        // In the second round the ping timeout runs out before the link drops, and the two
        // together still give only one disconnected message.
        blaster.answering = false;
        Example.seconds(4);
        blaster.link(false);
        assertEquals(asList(connected, disconnected, connected, disconnected), unity());
    }

    @Test
    public void enableLogsTurnsThePluginsLogLinesOnAndOff() {
        // "Arkade-Unity-Android" is the plug-in's log tag; with logs off, even initializeSearch
        // writes nothing under it.
        plugin.enableLogs(false);
        plugin.initializeSearch();
        assertTrue(ShadowLog.getLogsForTag("Arkade-Unity-Android").isEmpty());
        plugin.enableLogs(true);
        plugin.stopScanning();
        assertFalse(ShadowLog.getLogsForTag("Arkade-Unity-Android").isEmpty());
    }

    @Test
    public void hexHelpersTakeHighBytesAndLowerCase() {
        // bytesToHex writes two uppercase digits per byte, including 0x00 as "00" and negative
        // bytes such as 0x86 and 0xFF; hexStringToByteArray accepts mixed case.
        assertEquals("007F86FF", ArkadeBlaster.bytesToHex(new byte[]{0x00, 0x7F, (byte) 0x86, (byte) 0xFF}));
        assertArrayEquals(new byte[]{0x7F, (byte) 0x86, (byte) 0xAB}, hexStringToByteArray("7f86aB"));
    }
}
