/*
 * Builds a client-side TLS key manager from one Android KeyChain alias. fromAlias reads the
 * certificate chain and private key once, and the resulting manager hands back that same alias,
 * chain and key to every lookup, whatever arguments it is given. It offers no server identity, so
 * it serves only the client end of a handshake.
 */
package com.elrero.common.utils;

import android.content.Context;
import android.security.KeyChain;
import android.security.KeyChainException;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509ExtendedKeyManager;

public final class SSLUtils {

    /**
     * Private, so the holder is never instantiated; it exists only to carry the nested key
     * manager.
     */
    private SSLUtils() {
    }

    /**
     * Key manager that presents the KeyChain key and certificate chain of one alias as the client
     * identity.
     */
    public static class KeyChainKeyManager extends X509ExtendedKeyManager {
        /**
         * The alias, chain and key are set once in the constructor and returned unchanged by the
         * lookups below.
         */
        private final String mClientAlias;
        private final X509Certificate[] mCertificateChain;
        private final PrivateKey mPrivateKey;

        /**
         * Private: instances come only through fromAlias, which has already rejected a null chain
         * or key.
         */
        private KeyChainKeyManager(String clientAlias, X509Certificate[] certificateChain, PrivateKey privateKey) {
            mClientAlias = clientAlias;
            mCertificateChain = certificateChain;
            mPrivateKey = privateKey;
        }

        /**
         * Reads the key and chain of the alias from the KeyChain; blocks, so never on the main
         * thread.
         */
        public static KeyChainKeyManager fromAlias(Context context, String alias) throws CertificateException {
            X509Certificate[] certificateChain;
            PrivateKey privateKey;
            try {
                // Both KeyChain calls can block while the system answers, and either may come back
                // null; the null case is handled after the try block.
                certificateChain = KeyChain.getCertificateChain(context, alias);
                privateKey = KeyChain.getPrivateKey(context, alias);
            } catch (KeyChainException e) {
                throw new CertificateException(e);
            } catch (InterruptedException e) {
                // Catching InterruptedException clears the thread's interrupt flag, so it is set
                // again here for callers further up the stack.
                Thread.currentThread().interrupt();
                throw new CertificateException(e);
            }
            // Without a chain or key the handshake would have no identity, so the failure surfaces
            // here as a CertificateException naming the alias.
            if (certificateChain == null || privateKey == null) {
                throw new CertificateException("Can't access certificate from keystore: " + alias);
            }
            return new KeyChainKeyManager(alias, certificateChain, privateKey);
        }

        @Override
        public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket) {
            // The single alias is offered whatever key types or issuers the server asks for;
            // nothing is filtered against them.
            return mClientAlias;
        }

        @Override
        public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
            // Returns null because there is no server identity; this manager is for the client
            // side only.
            return null;
        }

        @Override
        public X509Certificate[] getCertificateChain(String alias) {
            return mCertificateChain;
        }

        @Override
        public String[] getClientAliases(String keyType, Principal[] issuers) {
            return new String[]{mClientAlias};
        }

        @Override
        public String[] getServerAliases(String keyType, Principal[] issuers) {
            return null;
        }

        @Override
        public PrivateKey getPrivateKey(String alias) {
            return mPrivateKey;
        }
    }
}
