/*
 * Owns one DeviceDataModel for a named connection: each incoming payload is parsed into the model,
 * and then the PayloadCodec is applied to the updated model.
 */
package com.obronex.cumulus.model;

import com.obronex.cumulus.mapping.PayloadCodec;

public class DeviceConnection {
    private final String name;
    private final PayloadCodec listener;
    private final DeviceDataModel dataModel;

    public DeviceConnection(String name, PayloadCodec listener) {
        this.name = name;
        this.listener = listener;
        dataModel = new DeviceDataModel();
    }

    public void onBytesReceived(byte[] payload, boolean initial) {
        // For an initial payload, parsing starts at offset 1, so its first byte is skipped.
        dataModel.receive(payload, initial ? 1 : 0);
        listener.apply(dataModel);
    }

    public DeviceDataModel getDataModel() {
        return dataModel;
    }

    public String getName() {
        return name;
    }
}
