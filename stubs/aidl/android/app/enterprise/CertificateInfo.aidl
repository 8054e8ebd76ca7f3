// Stand-in for Samsung KNOX's parcelable declaration (no registry serves the KNOX SDK).
package android.app.enterprise;

parcelable CertificateInfo;
