// Stand-in for an ARKADE blaster, the Bluetooth LE device that the plug-in talks to, driving
// Robolectric's Bluetooth shadows: it advertises to the running scan, offers the UART service on
// each GATT client opened to it, brings the link up and down, answers isAlive pings written to TX
// and sends packets on RX.
package blaster;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.Arrays;
import java.util.UUID;

public class Blaster {
    static final byte[] isAlivePing = new byte[]{0x02, 0x01, 0x03};
    static int count = 0;

    public final BluetoothDevice device;
    /** Whether pings get their isAlive reply, and whether RX lets the client subscribe. */
    public boolean answering = true;
    public boolean notifying = true;
    /** What the client last wrote to TX. */
    public byte[] lastWritten;

    final BluetoothGattService uart = new BluetoothGattService(
            UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
    final BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(
            UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E"), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
    BluetoothGatt gatt;
    BluetoothGattCallback client;

    public Blaster(String name) {
        device = ShadowBluetoothDevice.newInstance(String.format("00:00:00:00:00:%02X", ++count));
        shadowOf(device).setName(name);
        uart.addCharacteristic(new BluetoothGattCharacteristic(
                UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E"),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        rx.addDescriptor(new BluetoothGattDescriptor(
                UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE));
        uart.addCharacteristic(rx);
        shadowOf(device).setGattConnectionInterceptor(newGatt -> {
            gatt = newGatt;
            ShadowBluetoothGatt shadow = shadowOf(gatt);
            shadow.addDiscoverableService(uart);
            if (notifying) {
                shadow.allowCharacteristicNotification(rx);
            }
            client = shadow.getGattCallback();
            // Passes the stack's calls on to the client, and sees what is written to TX.
            shadow.setGattCallback(new BluetoothGattCallback() {
                @Override
                public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                    client.onConnectionStateChange(gatt, status, newState);
                }

                @Override
                public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                    client.onServicesDiscovered(gatt, status);
                }

                @Override
                public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic tx, int status) {
                    lastWritten = tx.getValue();
                    if (answering && Arrays.equals(lastWritten, isAlivePing)) {
                        // The reply comes after the write, as a device's does.
                        new Handler(Looper.getMainLooper()).post(() -> send((byte) 0x42));
                    }
                }
            });
        });
    }

    /** Shows itself to each running scan. */
    public void advertise() {
        ScanResult result = new ScanResult(device, null, -50, 0);
        for (ScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner())
                .getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /** Brings the link with the client's latest GATT connection up or down. */
    public void link(boolean up) {
        if (up) {
            gatt.connect();
        } else {
            gatt.disconnect();
        }
    }

    /** Notifies a packet on RX. */
    public void send(byte... packet) {
        rx.setValue(packet);
        client.onCharacteristicChanged(gatt, rx);
    }
}
