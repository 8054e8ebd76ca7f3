/*
 * Unlike Android's KeyChain, this ignores the context, never checks for the main thread (where the
 * real one throws IllegalStateException), and reloads the bundled PKCS#12 file on each call.
 */
package com.elrero.centaur.android.host;

import android.content.Context;
import android.security.KeyChain;
import android.security.KeyChainException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;

/**
 * Host stand-in for Android's KeyChain: serves the client key and chain of its alias from the
 * PKCS#12 file gateway/client.p12; any other alias has not been granted, as on a device.
 */
@Implements(KeyChain.class)
public class ShadowKeyChain {

    static final char[] PASSWORD = "changeit".toCharArray();

    static KeyStore load(String resource) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = ShadowKeyChain.class.getResourceAsStream(resource)) {
            store.load(in, PASSWORD);
        }
        return store;
    }

    private static KeyStore.PrivateKeyEntry entry(String alias) throws KeyChainException {
        try {
            KeyStore store = load("/gateway/client.p12");
            if (alias == null || !store.isKeyEntry(alias)) {
                throw new KeyChainException("No access granted to alias " + alias);
            }
            return (KeyStore.PrivateKeyEntry) store.getEntry(alias, new KeyStore.PasswordProtection(PASSWORD));
        } catch (KeyChainException e) {
            throw e;
        } catch (Exception e) {
            throw new KeyChainException(e);
        }
    }

    @Implementation
    protected static PrivateKey getPrivateKey(Context context, String alias) throws KeyChainException {
        return entry(alias).getPrivateKey();
    }

    @Implementation
    protected static X509Certificate[] getCertificateChain(Context context, String alias) throws KeyChainException {
        Certificate[] chain = entry(alias).getCertificateChain();
        return Arrays.copyOf(chain, chain.length, X509Certificate[].class);
    }
}
