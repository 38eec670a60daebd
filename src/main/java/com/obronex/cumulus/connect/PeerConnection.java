/*
 * An open link to one peer that can send raw bytes or built messages and can be closed.
 */
package com.obronex.cumulus.connect;

public interface PeerConnection {

    void close();

    void sendMessage(MessageBuilder message);

    void sendData(byte[] data, int offset, int length);

    String getPeerId();
}
