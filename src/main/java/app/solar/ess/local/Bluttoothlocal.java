package app.solar.ess.local;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * One Bluetooth LE session with the data logger: the module, its GATT link and characteristics,
 * the inverter family being polled and the last reply frame. MainActivity drives it; the polling
 * thread and the GATT callback share the flags, hence volatile.
 */
public class Bluttoothlocal {
    public BluetoothAdapter mBluetoothAdapter;
    public BluetoothDevice mmDevice;
    public List<BluetoothDevice> mlistDevice = new ArrayList<BluetoothDevice>();
    public BluetoothGatt mBluetoothGatt;
    public BluetoothGattCharacteristic wchar;//写特征
    public BluetoothGattCharacteristic rchar;//通知特征
    public Context actcontext;
    public String sn = "";
    //0 Kstar, 1 Renac, 2 和 3 Renac储能
    public int devstyle = 0;
    public volatile boolean bend = false;
    public volatile boolean bisok = false;
    public volatile boolean bReadOk = false;
    public volatile byte[] revbs;
    public Kstar120 objKstar;
    public Renac10 objrenac;
    public RenacStorage objsto;

    public void SetDeviceStyle(String sn, String style) {
        this.sn = sn;
        this.devstyle = Integer.parseInt(style);
    }

    public void SetDevice(String mac) {
        for (BluetoothDevice device : mlistDevice) {
            if (device.getAddress().equalsIgnoreCase(mac)) {
                mmDevice = device;
                return;
            }
        }
        if (mBluetoothAdapter == null) {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }
        mmDevice = mBluetoothAdapter.getRemoteDevice(mac);
    }

    public String ByteArraytoHex(byte[] data) {
        StringBuilder hex = new StringBuilder();
        for (byte b : data) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }

    public String printbyte(byte[] data) {
        StringBuilder hex = new StringBuilder("RevData:");
        for (byte b : data) {
            hex.append(String.format("%02X ", b));
        }
        return hex.toString();
    }
}
