/*
 * Counts tunnel traffic and session outcomes: packet and byte counts for the current session, plus
 * running totals of successful and failed sessions that only resetAll clears. The increment and
 * add methods update plain long fields, and logSession writes all six values in one log line.
 */
package com.elrero.centaur.android;

import com.elrero.common.MiLog;

public class PerfCounters {
    private static final String TAG = "PerfCounters";

    private long numberOfSessionsSuccess;
    private long numberOfPacketsRecv;
    private long numberOfBytesRecv;
    private long numberOfPacketsSent;
    private long numberOfBytesSent;
    private long numberOfSessionFailures;

    public PerfCounters() {
        resetAll();
    }

    public void resetSession() {
        numberOfPacketsRecv = 0;
        numberOfPacketsSent = 0;
        numberOfBytesRecv = 0;
        numberOfBytesSent = 0;
    }

    public void resetAll() {
        numberOfSessionsSuccess = 0;
        numberOfSessionFailures = 0;

        resetSession();
    }

    /**
     * Reports the current traffic counters, so it must run before incrementSessionsSuccess if the
     * ended session's traffic is to be logged.
     */
    public void logSession(String msg) {
        MiLog.i(TAG, msg + ": " + String.format("performance stats for last session: successful|failed sessions='%d|%d' packets|bytes recv='%d|%d' packets|bytes sent='%d|%d'", numberOfSessionsSuccess, numberOfSessionFailures, numberOfPacketsRecv, numberOfBytesRecv, numberOfPacketsSent, numberOfBytesSent));
    }

    public long getNumberOfSessionsSuccess() {
        return numberOfSessionsSuccess;
    }

    /**
     * Also zeroes the traffic counters: with 40 packets received, a call raises successes by one
     * and leaves packets received at 0. Recording a failure keeps the traffic counts.
     */
    public void incrementSessionsSuccess() {
        ++numberOfSessionsSuccess;
        resetSession();
    }

    public long getNumberOfBytesRecv() {
        return numberOfBytesRecv;
    }

    public void addNumberOfBytesRecv(long numberOfBytesRecv) {
        this.numberOfBytesRecv += numberOfBytesRecv;
    }

    public long getNumberOfBytesSent() {
        return numberOfBytesSent;
    }

    public void addNumberOfBytesSent(long numberOfBytesSent) {
        this.numberOfBytesSent += numberOfBytesSent;
    }

    public long getNumberOfPacketsRecv() {
        return numberOfPacketsRecv;
    }

    public void incrementNumberOfPacketsRecv() {
        ++numberOfPacketsRecv;
    }

    public long getNumberOfPacketsSent() {
        return numberOfPacketsSent;
    }

    public void incrementNumberOfPacketsSent() {
        ++numberOfPacketsSent;
    }

    public long getNumberOfSessionFailures() {
        return numberOfSessionFailures;
    }

    public void incrementSessionFailures() {
        ++numberOfSessionFailures;
    }
}
