/*
 * Exposes a BleTransport as an MdgChannel: the state methods return fixed values without
 * consulting the transport, and writeRaw hands the bytes to BleTransport.send, which frames,
 * queues and chunks them.
 */
package com.obronex.cumulus.ble;

import com.obnefen.mdglib.MdgChannel;

public class MdgBleConnection extends MdgChannel {
    private BleTransport bleTransport;

    public MdgBleConnection(BleTransport bleTransport) {
        this.bleTransport = bleTransport;
    }

    @Override
    public MdgChannel.ConnectionState getState() {
        return MdgChannel.ConnectionState.mdg_connection_connect_in_progress;
    }

    @Override
    public MdgChannel.ConnectionState connect() {
        return MdgChannel.ConnectionState.mdg_connection_disconnected;
    }

    @Override
    public MdgChannel.ConnectionState listen() {
        return MdgChannel.ConnectionState.mdg_connection_connected;
    }

    @Override
    public MdgChannel.ConnectionState disconnect() {
        return MdgChannel.ConnectionState.mdg_connection_disconnected;
    }

    @Override
    public MdgChannel.ConnectionState reset() {
        return MdgChannel.ConnectionState.mdg_connection_disconnected;
    }

    @Override
    public void writeRaw(byte[] bytes) {
        bleTransport.send(bytes);
    }
}
