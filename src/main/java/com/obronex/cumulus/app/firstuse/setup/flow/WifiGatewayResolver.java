/*
 * Finds the local IPv4 gateway of a Wi-Fi network as text, for setup code to use. It walks every
 * network that ConnectivityManager reports, keeps only those of Wi-Fi type, then scans each route
 * of their link properties. The first gateway that passes the filter is returned at once, so the
 * order of networks and routes decides which address wins. Networks with no info or no link
 * properties are skipped, and null means no route matched.
 */
package com.obronex.cumulus.app.firstuse.setup.flow;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.RouteInfo;
import android.os.Build;

import java.net.Inet4Address;
import java.net.InetAddress;

/**
 * Util class to lookup Gateway of the currently connected Wifi network.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class WifiGatewayResolver {
    public String getGatewayAddress(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (Network network : connectivityManager.getAllNetworks()) {
            NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
            if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                LinkProperties linkProperties = connectivityManager.getLinkProperties(network);
                if (linkProperties != null) {
                    for (RouteInfo routeInfo : linkProperties.getRoutes()) {
                        InetAddress gateway = routeInfo.getGateway();
                        // A null gateway fails the instanceof check, so such routes are passed
                        // over, as are IPv6 gateways and public addresses; only link-local
                        // (169.254.x.x) or site-local (10.x, 172.16-31.x, 192.168.x) ones are
                        // kept.
                        if (gateway instanceof Inet4Address && (gateway.isLinkLocalAddress() || gateway.isSiteLocalAddress())) {
                            // We are only interested in the local gateway.
                            String hostAddress = gateway.getHostAddress();
                            if (hostAddress != null) {
                                return hostAddress;
                            }
                        }
                    }
                }
            }
        }
        // Also reached when there is no Wi-Fi network at all.
        return null;
    }
}
