/*
 * Callbacks reporting that a Bluetooth SCO audio link connected, dropped or failed.
 */
package com.lanrelio.library.utils.bluetooth;

public interface SCOListener {

    public void onConnected();
    public void onDisconnected();
    public void onError();

}
