/*
 * Drives each link class as Controler uses it and checks that shutter() reaches the device. HC06
 * connects over a classic Bluetooth socket after pairing and discovery, HC08 writes over GATT
 * after an LE scan and service discovery, CH34x goes through its driver's logged writes, and
 * BleTest is only checked to accept config and run. The test drives Bluetooth, GATT and the
 * package manager through Robolectric shadows, using broadcasts and callbacks. After each
 * broadcast it calls Launch.idle(0) so the receivers have run before it checks the link.
 */
package com.solmerex.device;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.solmerex.Controler;
import com.solmerex.Settings;
import com.solmerex.activity.Launch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLog;

import java.io.InputStream;
import java.util.UUID;

import myutils.BtUtils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The links beside FT232RL, each driven as its caller would, writing a Controler frame.
 */
@RunWith(RobolectricTestRunner.class)
public class LinksTest {
    /**
     * The 12-byte frame shutter() must produce; the HC06 socket bytes and the HC08 characteristic
     * write are both compared with it byte for byte.
     */
    private static final byte[] SHUTTER = {(byte) 0xA5, 0x5A, 0x01, 0, 0, 0, 0, 0, 0, 0, 0x25, (byte) 0xFA};
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void hc06PairsConnectsToItsDeviceAndWrites() throws Exception {
        BtHC06 link = new BtHC06();
        // open returns 0 and starts discovery instead of connecting; the link opens only once the
        // right device is found.
        assertEquals(0, link.open(app));
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        assertTrue(adapter.isDiscovering());

        BluetoothDevice other = ShadowBluetoothDevice.newInstance("00:11:22:33:44:66");
        shadowOf(other).setName("Other");
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, other));
        Launch.idle(0);
        // A found device with another name leaves the link closed.
        assertFalse(link.opened());

        BluetoothDevice dev = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(dev).setName("DFunBTSlave");
        // The pairing request is answered with pin 1234; the later found broadcast for DFunBTSlave
        // then opens the link and stops discovery.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST).putExtra(BluetoothDevice.EXTRA_DEVICE, dev));
        Launch.idle(0);
        assertArrayEquals("1234".getBytes(), shadowOf(dev).getPin());
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, dev));
        Launch.idle(0);
        assertTrue(link.opened());
        assertFalse(adapter.isDiscovering());

        assertEquals(0, new Controler(new Settings(), link).shutter());
        // Reads back from the shadow socket's output sink what shutter() wrote; exactly 12 bytes
        // are expected.
        InputStream socket = shadowOf(dev.createRfcommSocketToServiceRecord(UUID.randomUUID())).getOutputStreamSink();
        byte[] got = new byte[12];
        assertEquals(12, socket.read(got));
        assertArrayEquals(SHUTTER, got);
        link.close();
        assertFalse(link.opened());
        // With the adapter disabled, BtUtils.pair is expected to return null.
        shadowOf(adapter).setEnabled(false);
        assertNull(BtUtils.pair(dev.getAddress(), "1234"));
    }

    @Test
    public void hc08ScansConnectsOverGattAndWritesToFfe1() throws Exception {
        // open depends on this feature; in the no-BLE test below it returns -1 instead.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BtHC08 link = new BtHC08();
        assertEquals(0, link.open(app));
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice dev = adapter.getRemoteDevice("00:11:22:33:44:77");
        shadowOf(dev).setName("HC-08");
        // Hands the scan result straight to the link's callback; the link is expected to open a
        // GATT connection to the device named HC-08.
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(dev, -40, new byte[0]);

        BluetoothGatt gatt = shadowOf(dev).getBluetoothGatts().get(0);
        // Builds service ffe0 with characteristic ffe1 and its 2902 descriptor, which the link
        // looks for once services are discovered.
        BluetoothGattService service = new BluetoothGattService(UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic ffe1 = new BluetoothGattCharacteristic(UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        ffe1.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(ffe1);
        shadowOf(gatt).allowCharacteristicNotification(ffe1);
        shadowOf(gatt).addDiscoverableService(service);
        assertFalse(link.opened());
        // The link reports opened only after this connection callback, and by then it has written
        // the notification-enable value to the descriptor.
        shadowOf(gatt).notifyConnection(dev.getAddress());
        assertTrue(link.opened());
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());

        assertEquals(0, new Controler(new Settings(), link).shutter());
        assertArrayEquals(SHUTTER, shadowOf(gatt).getLatestWrittenBytes());
    }

    @Test
    public void hc08WithoutBleShowsTheErrorBox() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        // An activity is passed rather than the application because the error is shown in an
        // AlertDialog, which needs an activity context.
        assertEquals(-1, new BtHC08().open(Launch.start()));
        assertEquals("Your device does not support BLE4.0.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void ch34xOpensAt9600And8N1AndWrites() {
        CH34x link = new CH34x();
        // Before open, shutter() returns -1.
        assertEquals(-1, new Controler(new Settings(), link).shutter());
        assertEquals(0, link.open(app));
        assertTrue(link.opened());
        // After open, shutter() returns 12, the byte count that the driver's WriteData reports.
        assertEquals(12, new Controler(new Settings(), link).shutter());
        // The driver logs are read in order: first the SetConfig line with baud 9600, 8 data bits,
        // 1 stop bit, parity 0 and flow control 0, then the written frame in hex.
        assertEquals("config 9600 8 1 0 0", ShadowLog.getLogsForTag("CH34xUARTDriver").get(0).msg);
        assertEquals("write A55A010000000000000025FA", ShadowLog.getLogsForTag("CH34xUARTDriver").get(1).msg);
        link.close();
        assertFalse(link.opened());
    }

    @Test
    public void bleTestAcceptsEveryWrite() {
        // BleTest is not opened first; set_config and run both return 0 on it.
        Controler ctrl = new Controler(new Settings(), new BleTest());
        assertEquals(0, ctrl.set_config());
        assertEquals(0, ctrl.run());
    }
}
