/*
 * Decides whether a Bluetooth device or device class looks like an SCO audio device. It checks the
 * class for the rendering service bit or for one of seven audio-video device codes. Each overload
 * narrows its input and delegates to the next, ending at the integer check.
 */
package com.lanrelio.library.utils.bluetooth;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;

public class BluetoothDeviceUtils {

    public static boolean isSCODevice(BluetoothDevice aDevice) {
        // A null device yields false, and so does a device whose class is null, through the next
        // overload.
        return aDevice != null ? isSCODevice(aDevice.getBluetoothClass()) : false;
    }

    public static boolean isSCODevice(BluetoothClass aBluetoothClass) {
        if (aBluetoothClass != null) {
            int lBtClass = aBluetoothClass.getDeviceClass();
            // The render service bit is enough on its own, whatever the device code is.
            if (aBluetoothClass.hasService(BluetoothClass.Service.RENDER) ||
                    isSCODevice(lBtClass)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isSCODevice(int aBluetoothCode) {
        return (aBluetoothCode == BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO
                || aBluetoothCode == BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE
                || aBluetoothCode == BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET
                || aBluetoothCode == BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES
                || aBluetoothCode == BluetoothClass.Device.AUDIO_VIDEO_HIFI_AUDIO
                || aBluetoothCode == BluetoothClass.Device.AUDIO_VIDEO_LOUDSPEAKER
                || aBluetoothCode == BluetoothClass.Device.AUDIO_VIDEO_MICROPHONE);
    }
}
