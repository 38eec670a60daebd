/*
 * App-side routing states for a peer connection. fromLibState maps each of the five library values
 * to the state of the same name and throws IllegalArgumentException for any other value.
 * MdgLibClient.routingStateChanged uses it before notifying listeners.
 */
package com.obronex.cumulus.connect;

import com.obnefen.mdglib.MdgLib;

public enum RoutingState {
    routing_disconnected,
    routing_connected,
    routing_failed,
    routing_peer_not_available,
    routing_peer_not_paired;


    public static RoutingState fromLibState(MdgLib.RoutingState libState){
        switch(libState) {
            case mdg_routing_disconnected:
                return routing_disconnected;
            case mdg_routing_peer_not_paired:
                return routing_peer_not_paired;
            case mdg_routing_connected:
                return routing_connected;
            case mdg_routing_failed:
                return routing_failed;
            case mdg_routing_peer_not_available:
                return routing_peer_not_available;
        }
        throw new IllegalArgumentException("No enum value for id=" + libState);
    }
}
