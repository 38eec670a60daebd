package com.obronex.cumulus.ble;

import com.obnefen.mdglib.b;

/**
 * Maps library connection-state queries to fixed states and forwards outgoing bytes to the BLE
 * transport.
 */
public class MdgBleConnection extends b {
    private BleTransport bleTransport;

    @Override
    public b.a a() {
        return b.a.mdg_connection_connect_in_progress;
    }

    @Override
    public b.a b() {
        return b.a.mdg_connection_disconnected;
    }

    @Override
    public b.a c() {
        return b.a.mdg_connection_connected;
    }

    @Override
    public b.a d() {
        return b.a.mdg_connection_disconnected;
    }

    @Override
    public b.a e() {
        return b.a.mdg_connection_disconnected;
    }

    @Override
    public void a(byte[] bytes) {
        // bleTransport is never assigned here, so it must be set before any bytes are sent.
        bleTransport.send(bytes);
    }
}
