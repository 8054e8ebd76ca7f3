/*
 * Carries a VpnConfiguration across a Parcel by Java serialization. writeToParcel writes it with
 * writeSerializable, and CREATOR rebuilds the wrapper through the Parcel constructor, which reads
 * it back with readSerializable. The read and the write must stay matched, since the Parcel holds
 * nothing else.
 */
package com.elrero.centaur.android;

import android.os.Parcel;
import android.os.Parcelable;

public class VpnConfigParcel implements Parcelable {
    
    private VpnConfiguration mConfig;
    
    public VpnConfigParcel() {

    }
    
    public VpnConfigParcel(Parcel in) {
        mConfig = (VpnConfiguration) in.readSerializable();
    }
    
    /**
     * Android looks up this static CREATOR field by name to unparcel the class.
     */
    public static final Parcelable.Creator<VpnConfigParcel> CREATOR = new Parcelable.Creator<VpnConfigParcel>() {
        public VpnConfigParcel createFromParcel(Parcel in) {
            return new VpnConfigParcel(in);
        }

        public VpnConfigParcel[] newArray(int size) {
            return new VpnConfigParcel[size];
        }
    };
    public VpnConfiguration getConfig() {
        return mConfig;
    }

    public void setConfig(VpnConfiguration config) {
        this.mConfig = config;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        
        dest.writeSerializable(this.mConfig);
    }
    

}
