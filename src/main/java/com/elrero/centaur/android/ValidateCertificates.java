/*
 * Validates the pinned VPN server certificate of a configuration, or of each tagged tunnel
 * configuration when tunnel tags exist. After a successful parse, the subject and issuer CNs are
 * written back into the configuration. A failure or warning leaves a message resource id, and for
 * errors an error text, in the rule's inherited fields.
 */
package com.elrero.centaur.android;

import android.content.Context;

import com.elrero.common.MiLog;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

class ValidateCertificates extends ValidationRule {

  public ValidateCertificates() {}

  @Override
  public ProfileValidation.STATE validate(Context rsrCtx, VpnConfiguration cfg) {
    return validate(rsrCtx, cfg, VpnConfiguration.TAG_GLOBAL);
  }

  private ProfileValidation.STATE validate(Context rsrCtx, VpnConfiguration cfg, Object aTag) {
    ProfileValidation.STATE result = ProfileValidation.STATE.VS_VALID;
    // A global configuration with tunnel tags is not checked itself. Each tagged configuration is
    // checked in turn, and the loop stops at the first result other than VS_VALID, so a pinning
    // warning also ends it.
    if (aTag == VpnConfiguration.TAG_GLOBAL && !cfg.getTunnelTags().isEmpty()) {
      for (Object tag : cfg.getTunnelTags()) {
        result = validate(rsrCtx, cfg.getTaggedConfiguration(tag), tag);
        if (ProfileValidation.STATE.VS_VALID != result) {
          break;
        }
      }
    } else {
      // With pinning disabled, the certificate is not examined at all and the result is a warning.
      if (cfg.isDisablePinning()) {
        resourceId = R.string.vr_warning_pinning_disabled;
        result = ProfileValidation.STATE.VS_VALID_WARNING;
      } else {
        if (cfg.getDecodedServerCertificate() == null) {
          resourceId = R.string.vr_error_sentry_cert_empty;
          errorText = aTag + " Certificate Pinning";
          result = ProfileValidation.STATE.VS_ERROR;
        } else {
          MiLog.d(ProfileValidation.TAG, "validating VPN Server Certificate for " + aTag);
          try {
            CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
            X509Certificate cert = (X509Certificate) certFactory
                .generateCertificate(new ByteArrayInputStream(cfg.getDecodedServerCertificate()));
            MiLog.d(ProfileValidation.TAG, "\n" + aTag + " Cert Subject: "
                + cert.getSubjectDN().getName() + "\n" + aTag + " Cert Issuer: "
                + cert.getIssuerDN().getName());
            // The CNs are stored on the configuration being checked, which is the tagged one
            // during recursion.
            cfg.setServerCertificateCN(extractCN(cert.getSubjectDN().getName()));
            cfg.setServerCertificateIssuerCN(extractCN(cert.getIssuerDN().getName()));
            result = ProfileValidation.STATE.VS_VALID;
          } catch (CertificateException ce) {
            // A certificate that cannot be parsed is an error that carries the parser's message.
            resourceId = R.string.vr_error_sentry_cert;
            errorText = ce.getMessage();
            result = ProfileValidation.STATE.VS_ERROR;
          }
        }
      }
    }
    return result;
  }

  /**
   * Splits the DN on commas and joins, with no separator, every trimmed part that has CN somewhere
   * before an equals sign. "CN=a, O=b" gives "CN=a", "CN=a, CN=b" gives "CN=aCN=b", and a DN with
   * no such part gives an empty string.
   */
  private String extractCN(final String dn) {
    String outcomeCN = dn;
    String[] cn = dn.split(",");
    if (cn.length > 0) {
      outcomeCN = "";
      for (String s : cn) {
        String t = s.trim();
        if (t.matches(".*CN.*=.*")) {
          outcomeCN += t;
        }
      }
    }
    return outcomeCN;
  }
}
