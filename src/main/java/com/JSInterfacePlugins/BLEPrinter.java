/*
 * Prints text on a BLE printer for the web page. print checks the adapter, encodes the text as GBK
 * and connects. The callback then discovers services, takes a writable characteristic and sends
 * 20-byte pieces, each one after onCharacteristicWrite confirms the last. Its offset, target and
 * done fields carry state between callbacks, and finish closes the connection and reports status 1
 * or 0 to backName.
 */
package com.JSInterfacePlugins;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.webkit.JavascriptInterface;

import com.elmevo.elevator.MainActivity;

import java.nio.charset.Charset;
import java.util.Arrays;

//通过 BLE 连接打印机，按 GBK 编码分段写入文本
public class BLEPrinter extends JSInterfaceActivity {

    //BLE 每次最多写入 20 字节
    private static final int PIECE_SIZE = 20;
    /**
     * Either write type qualifies: a characteristic passes when its property bits share any bit
     * with this mask.
     */
    private static final int WRITABLE = BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;

    public BLEPrinter(MainActivity activity) {
        super(activity);
    }

    @JavascriptInterface
    public void print(String address, String text, final String backName) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            InvokeJSResult(backName, 0, "蓝牙不可用或未打开", "");
            return;
        }
        // A null text throws here before any connection is attempted; an empty text connects and
        // then finishes with status 1 without writing anything.
        final byte[] bytes = text.getBytes(Charset.forName("GBK"));

        // autoConnect false makes a direct connection attempt; each print call gets its own
        // callback object and so its own state.
        adapter.getRemoteDevice(address).connectGatt(activity, false, new BluetoothGattCallback() {
            private BluetoothGattCharacteristic target;
            private int offset = 0;
            // Set by the first finish so that a later callback, such as the state change after
            // disconnect, cannot report a second result.
            private boolean done = false;

            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                    gatt.discoverServices();
                } else {
                    finish(gatt, 0, "连接已断开");
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    finish(gatt, 0, "查找服务失败");
                    return;
                }
                for (BluetoothGattService service : gatt.getServices()) {
                    for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                        // target == null keeps the first writable characteristic in discovery
                        // order; later ones are skipped, even in other services.
                        if (target == null && (c.getProperties() & WRITABLE) != 0) {
                            target = c;
                        }
                    }
                }
                if (target == null) {
                    finish(gatt, 0, "没有可写入的特征");
                } else {
                    writeNext(gatt);
                }
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    writeNext(gatt);
                } else {
                    finish(gatt, 0, "写入失败");
                }
            }

            //上一段写完后再写下一段
            private void writeNext(BluetoothGatt gatt) {
                if (offset >= bytes.length) {
                    finish(gatt, 1, "打印完成");
                    return;
                }
                // Example: 22 bytes go as bytes 0 to 19, then 20 and 21; the third call sees
                // offset 22 and finishes with status 1.
                byte[] piece = Arrays.copyOfRange(bytes, offset, Math.min(offset + PIECE_SIZE, bytes.length));
                offset += piece.length;
                target.setValue(piece);
                if (!gatt.writeCharacteristic(target)) {
                    finish(gatt, 0, "写入失败");
                }
            }

            private void finish(BluetoothGatt gatt, int status, String msg) {
                if (done) {
                    return;
                }
                done = true;
                gatt.disconnect();
                gatt.close();
                InvokeJSResult(backName, status, msg, "");
            }
        });
    }
}
