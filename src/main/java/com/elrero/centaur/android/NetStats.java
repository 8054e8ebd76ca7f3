/*
 * Builds a plain-text report of the device's networking for diagnostics, and separately dumps the
 * system log to a file. print walks the interfaces that are up, then has getNetworks add routes,
 * DNS servers and capabilities from ConnectivityManager, then adds the filtered /proc/net/dev
 * table from getNetStats, all into one builder. saveLogCat runs logcat once and copies its output
 * into a file. No state is kept between calls.
 */
package com.elrero.centaur.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.RouteInfo;

import com.elrero.common.MiLog;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;

public final class NetStats {
    private static final String TAG = "MINetStat";
    private static final String LIMITER = "\n ____________\n";

    private NetStats() {
    }

    /**
     * A SocketException from getNetworkInterfaces or isUp ends the try early, so the route, DNS
     * and /proc sections are skipped and only the text built so far is returned.
     */
    public static String print(Context ctx) {
        StringBuilder sb = new StringBuilder();
        sb.append("\n*** Network Stats ***");
        try {
            ArrayList<NetworkInterface> interfaces =
                Collections.list(NetworkInterface.getNetworkInterfaces());

            for (NetworkInterface nif : interfaces) {
                if (!nif.isUp()) {
                    continue;
                }
                sb.append(LIMITER + "Interface: " + nif.getDisplayName());
                // InetAddress.toString gives host/address, so an address with no resolved name
                // prints with a leading slash.
                for (InterfaceAddress intaddr : nif.getInterfaceAddresses()) {
                    sb.append("\n       " + intaddr.getAddress().toString());
                }
                sb.append("\n  MTU: " + nif.getMTU());
                sb.append("\n  is loopback: " + nif.isLoopback());
                sb.append("\n  is virtual: " + nif.isVirtual());
                sb.append("\n  is point-to-point: " + nif.isPointToPoint());
            }
            getNetworks(ctx, sb);
            sb.append(getNetStats());
        } catch (SocketException se) {
            MiLog.e(TAG, "failed to enum net interfaces: " + se.getMessage());
        }
        return sb.toString();
    }

    /**
     * Appends to the caller's builder. Routes, DNS entries and capabilities are gathered in three
     * separate builders during the loop, so all routes print together, then all DNS entries, then
     * one capability block per network, rather than interleaved per network.
     */
    public static void getNetworks(Context ctx, StringBuilder sb) {
        ConnectivityManager cm = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        StringBuilder routeSB = new StringBuilder();
        StringBuilder dnsSB = new StringBuilder();
        StringBuilder netSB = new StringBuilder();

        routeSB.append(LIMITER + "Routes:");
        dnsSB.append(LIMITER + "DNS:");
        for (Network nt : cm.getAllNetworks()) {
            LinkProperties prop = cm.getLinkProperties(nt);
            // a network that went away since getAllNetworks has no properties or capabilities left
            if (prop == null) {
                continue;
            }
            for (RouteInfo ri : prop.getRoutes()) {
                // A route with no gateway prints the text null through string concatenation.
                routeSB.append("\n   " + prop.getInterfaceName() + " " + (ri.isDefaultRoute()? "<default>" : "") + " " + ri.getDestination().toString() + " -> " + ri.getGateway());
            }
            dnsSB.append("\n  domains: " + (prop.getDomains() != null ? prop.getDomains() : ""));
            for (InetAddress dn : prop.getDnsServers()) {
                dnsSB.append("\n   " + dn.toString() + " " + prop.getInterfaceName());
            }
            // Skipping here drops only the capability block; this network's routes and DNS lines
            // are already recorded.
            NetworkCapabilities nc = cm.getNetworkCapabilities(nt);
            if (nc == null) {
                continue;
            }
            netSB.append(LIMITER + "Network Capabilities: " + prop.getInterfaceName());
            netSB.append("\n   Downstream Kbps:" + nc.getLinkDownstreamBandwidthKbps());
            netSB.append("\n   Upstream Kbps:" + nc.getLinkUpstreamBandwidthKbps());
            netSB.append("\n capabilities: ");
            if (nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                netSB.append("Internet ");
            }
            // Metered is inferred from the absence of NOT_METERED.
            if (!nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)) {
                netSB.append("Metered ");
            }
            netSB.append("\n transport: ");
            // Transports are checked independently, so one network can list several, and one with
            // none of these five gets an empty transport line.
            if (nc.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                netSB.append("Vpn ");
            }
            if (nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                netSB.append("Cell ");
            }
            if (nc.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) {
                netSB.append("Bluetooth ");
            }
            if (nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                netSB.append("Ethernet ");
            }
            if (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                netSB.append("Wifi ");
            }
        }

        sb.append(routeSB);
        sb.append(dnsSB);
        sb.append(netSB);
    }
    
    /**
     * Returns an empty string if the file cannot be opened or read, so print still completes
     * without this section.
     */
    public static String getNetStats() {
        try {
            StringBuilder sb = new StringBuilder();
            File fl = new File("/proc/net/dev");
            FileInputStream fin = new FileInputStream(fl);
            BufferedReader reader = new BufferedReader(new InputStreamReader(fin));
            sb.append(LIMITER + "/proc/net/dev");
            String line;
            while ((line = reader.readLine()) != null) {
                // The two header lines contain neither text and are kept; a line for wlan0 is kept
                // while one for rmnet_data0 is dropped.
                if (!line.contains("rmnet_") && !line.contains("dummy")) {
                    sb.append("\n").append(line);
                }
            }
            reader.close();
            return sb.toString();
        } catch (IOException ioe) {
            MiLog.i(TAG, "failed to read /proc/net/dev" + ioe.getMessage());
        }
        return "";
    }

    /**
     * Returns false if starting logcat, creating the file, or reading or writing fails.
     */
    public static Boolean saveLogCat(String outputFileName, GlobalState gs) {
        try {
            // -d makes logcat print its current buffer and exit, so the read loop reaches end of
            // stream instead of waiting for new entries.
            String execCmd = "logcat -d " + GlobalState.logcatParams;
            MiLog.v(TAG, "exec '" + execCmd + "'");
            Process process = Runtime.getRuntime().exec(execCmd);
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));

            BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(new File(outputFileName)));

            try {
                String line;
                // readLine strips line terminators, so each line is rewritten with the platform
                // separator.
                String newLine = System.getProperty("line.separator");
                while ((line = bufferedReader.readLine()) != null) {
                    bufferedWriter.append(line).append(newLine);
                }
            } finally {
                // The writer is closed even if reading fails partway, so the partial output is
                // flushed to disk; the logcat process and its output are released too.
                bufferedWriter.close();
                bufferedReader.close();
                process.destroy();
            }
            return true;
        } catch (IOException ioe) {
            MiLog.e(TAG, ioe.getMessage());
            return false;
        }
    }
}
