package com.elrero.centaur.android;

/**
 ** RelayThread throws a RelayThreadException when there is a socket/stream processing exception in the relay thread
 **/
@SuppressWarnings("serial")
public class RelayThreadException extends Exception {
    /**
     * True when the exception came from a SENTRY_TO_TUN relay, meaning its in socket faces the
     * server.
     */
    public final boolean isSentrySocket;
    public RelayThreadException(boolean isSentrySocket, String msg) {
        super(msg);
        this.isSentrySocket = isSentrySocket;
    }
}
