/*
 * Carries one boolean and writes it to a Parcel as a single byte, 1 for true and 0 for false. The
 * Parcel constructor reads that byte back and treats any non-zero value as true. writeToParcel and
 * the constructor must therefore keep the same one-byte layout.
 */
package com.peldelia.android.lost.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Whether a location is available, as a Parcelable flag.
 */
public class LocationAvailability implements Parcelable {

    public static final Parcelable.Creator<LocationAvailability> CREATOR =
            new Parcelable.Creator<LocationAvailability>() {
                @Override
                public LocationAvailability createFromParcel(Parcel in) {
                    return new LocationAvailability(in);
                }

                @Override
                public LocationAvailability[] newArray(int size) {
                    return new LocationAvailability[size];
                }
            };

    boolean locationAvailable = false;

    protected LocationAvailability(Parcel parcel) {
        locationAvailable = parcel.readByte() != 0;
    }

    public LocationAvailability(boolean locationAvailable) {
        this.locationAvailable = locationAvailable;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass means an instance of a subclass never equals this one.
        if (o == null || getClass() != o.getClass()) return false;

        LocationAvailability that = (LocationAvailability) o;

        return locationAvailable == that.locationAvailable;

    }

    @Override
    public int hashCode() {
        // Returns 1 or 0, consistent with equals, which compares only the flag.
        return (locationAvailable ? 1 : 0);
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeByte((byte) (locationAvailable ? 1 : 0));
    }
}
