package android.app.enterprise;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for Samsung KNOX's CertificateInfo parcelable (no registry serves the KNOX SDK); the app
 * only ever returns none, so it carries nothing.
 */
public class CertificateInfo implements Parcelable {

    public static final Creator<CertificateInfo> CREATOR = new Creator<CertificateInfo>() {
        @Override
        public CertificateInfo createFromParcel(Parcel in) {
            return new CertificateInfo();
        }

        @Override
        public CertificateInfo[] newArray(int size) {
            return new CertificateInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
