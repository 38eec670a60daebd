/*
 * Wraps one library connection behind PeerConnection. Send failures are logged and swallowed, so
 * callers are never told a send failed. hashCode comes from the library's connection id, but
 * equals is identity, so two wrappers of the same library connection are unequal. MdgLibClient's
 * map keeps a single wrapper per library connection, so callbacks hand out the same object.
 */
package com.obronex.cumulus.connect;

import android.util.Log;

import com.obronex.cumulus.model.device.FormatUtils;
import com.obnefen.mdglib.MdgLib;
import com.obnefen.mdglib.MdgLibException;

class MdgPeerConnection implements PeerConnection {

    private final MdgLib.PeerConnection libConnection;
    private final int hash;

    public MdgPeerConnection(MdgLib.PeerConnection tpc) {
        if(tpc==null) {
            // Rejecting null here means later calls never reach a null library connection.
            throw new IllegalArgumentException("No null wrappings.");
        }
        libConnection = tpc;
        hash = tpc.connectionId;
    }

    @Override
    public void sendData(byte[] data, int offset, int length) {
        try {
            libConnection.send(data, offset, length);
        }
        catch (MdgLibException e){
            Log.e("DominionMdg", "sendToPeer caught exception, wrapping " + e);
        }
    }

    @Override
    public void sendMessage(MessageBuilder message) {
        try {
            byte[] data = message.toBytes();
            // The whole payload is logged as hex at debug level before it is sent.
            Log.d("DominionMdg", "sendToPeer " + FormatUtils.toHex(data));
            libConnection.send(data, 0, data.length);
        }
        catch (MdgLibException e){
            Log.e("DominionMdg", "sendToPeer caught exception, wrapping " + e);
        }
    }

    @Override
    public void close() {
        libConnection.close();
    }

    @Override
    public String getPeerId() {
        return libConnection.getPeerId();
    }

    @Override
    public int hashCode() {
        return hash;
    }

    @Override
    public String toString() {
        return "DPC@" +hash;
    }

    @Override
    public boolean equals(Object o) {
        return o == this;
    }
}
