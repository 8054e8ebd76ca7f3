/*
 * Opens a TLS connection to the VPN server over the TCP socket set up by the parent class. It
 * authenticates with a client key from the Android keychain and checks the server with the default
 * trust manager plus an optional certificate pin. After the handshake, reads and writes run over
 * the TLS streams: connect moves the parent's raw channels aside, so the parent's read and write,
 * which prefer channels, fall back to the streams. close releases those moved channels before the
 * parent closes the rest.
 */
package com.elrero.centaur.android;

import android.net.VpnService;

import com.elrero.common.MiLog;
import com.elrero.common.utils.SSLUtils;

import java.io.IOException;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Transparent socket wrapper for SSL connections
 */
public class SslTunnelSocketImpl extends TcpTunnelSocketImpl implements SocketTunnelInterface {
  /**
   * Raw TCP channels are kept here after connect so they can still be closed, while cin and cout
   * stay null.
   */
  private ReadableByteChannel cinTCP;
  private WritableByteChannel coutTCP;
  private X509TrustManager x509Tm;

  public SslTunnelSocketImpl(Object tag) {
    super(tag == null ? "SslTunnelSocketImpl" : tag);
  }

  @Override
  public void connect(VpnService vpnService, final VpnConfiguration vpnConfig) throws IOException {
    try {
      // get key manager from keychain
      final KeyManager keyManager = SSLUtils.KeyChainKeyManager.fromAlias(vpnService.getApplicationContext(), vpnConfig.getAlias());
      // get default trust manager
      final TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      tmf.init((KeyStore) null);
      // Takes the first X509TrustManager from the default factory; the null argument initialises
      // it with the system key store.
      for (TrustManager tm : tmf.getTrustManagers()) {
        if (tm instanceof X509TrustManager) {
          x509Tm = (X509TrustManager) tm;
          break;
        }
      }
      // decorate trust manager to be able to do certificate pinning
      TrustManager[] customTm = new TrustManager[]{
          new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
              x509Tm.checkClientTrusted(chain, authType);
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
              MiLog.d(tag, "Checking VPN server cert trust");
              // Standard chain validation runs first, and the pin check below only adds to it, so
              // it cannot accept a chain the default manager rejects.
              x509Tm.checkServerTrusted(chain, authType);
              if (chain.length < 1)
                throw new CertificateException("No VPN Server Certificate found");
              MiLog.d(tag, "Found VPN Server Certificate: " + chain[0].getSubjectX500Principal().getName());
              // Check for explicit disable certificate pinning option
              if (!vpnConfig.isTaggedDisablePinning(tag)) {
                MiLog.d(tag, "Checking VPN Certificate for pinning");
                // Pinning compares the full encoded leaf certificate byte for byte with the
                // configured one, so a reissued server certificate fails even if it has the same
                // key.
                byte[] certFromCfg = vpnConfig.getTaggedDecodedServerCertificate(tag);
                byte[] certFromSsl = chain[0].getEncoded();
                if (!Arrays.equals(certFromSsl, certFromCfg))
                  throw new CertificateException("VPN Server Certificate pinning failed");
              }
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
              return x509Tm.getAcceptedIssuers();
            }
          }
      };
      // get SSL Context for the SSL Socket Factory
      final SSLContext sslContext = SSLContext.getInstance("TLS");
      sslContext.init(new KeyManager[]{keyManager}, customTm, new SecureRandom());
      final SSLSocketFactory factory = sslContext.getSocketFactory();
      // The plain TCP connection, with its keepalive, must exist before the TLS socket is layered
      // on top of it.
      super.connect(vpnService, vpnConfig);

      // With autoClose set to true, closing the TLS socket also closes the wrapped TCP socket.
      socket = factory.createSocket(socket, vpnConfig.getTaggedServer(tag), vpnConfig.getTaggedPort(tag), true);
      if (vpnConfig.getTaggedTcpKeepIdleSec(tag) > 0) {
        // pfd already holds the descriptor taken in super.connect, because the same keepalive
        // setting triggered getFD there, so the timers are applied again to that same TCP
        // descriptor.
        setKeepalive(socket, vpnConfig.getTaggedTcpKeepIdleSec(tag), vpnConfig.getTaggedTcpKeepIntervalSec(tag), vpnConfig.getTaggedTcpKeepCount(tag));
      } else {
        MiLog.d(tag, "tcp keepalive: not set");
      }
      // start handshake explicitly in order to detect handshake failures
      ((SSLSocket) socket).startHandshake();
      in = socket.getInputStream();
      out = socket.getOutputStream();
      cinTCP = cin;
      coutTCP = cout;
      // Clearing cin and cout sends the parent's read and write through the TLS streams; if they
      // stayed set, bytes would go unencrypted straight to the TCP channel.
      cin = null;
      cout = null;

    } catch (KeyManagementException | KeyStoreException | CertificateException | NoSuchAlgorithmException e) {
      // Only these setup exceptions are wrapped; handshake and connection errors are already
      // IOExceptions and propagate unchanged.
      MiLog.e(tag, "Could not create Tunnel to VPN Server : " + e.getMessage());
      throw new IOException("Could not create Tunnel to VPN : " + e.getMessage());
    }
  }

  @Override
  public void close() {
    try {
      if (cinTCP != null) {
        cinTCP.close();
        cinTCP = null;
      }
      if (coutTCP != null) {
        coutTCP.close();
        coutTCP = null;
      }
    } catch (IOException e) {
      MiLog.w(tag, "Could not close socket: " + socket);
      MiLog.reportException(tag, e);
    } finally {
      // The parent then closes the streams, the TLS socket and the cached descriptor, even when
      // closing a channel failed.
      super.close();
    }
  }
}
