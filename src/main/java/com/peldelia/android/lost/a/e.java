package com.peldelia.android.lost.a;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable wrapper for a boolean flag.
 */
public class e implements Parcelable {

    public static final Parcelable.Creator<e> CREATOR =
            new Parcelable.Creator<e>() {
                @Override
                public e createFromParcel(Parcel in) {
                    return new e(in);
                }

                @Override
                public e[] newArray(int size) {
                    return new e[size];
                }
            };

    boolean a = false;

    /**
     * Must read exactly what writeToParcel writes: one byte, nonzero meaning true.
     */
    protected e(Parcel parcel) {
        a = parcel.readByte() != 0;
    }

    public e(boolean a) {
        this.a = a;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        e that = (e) o;

        // Equality rests on the flag alone, and hashCode maps true to 1 and false to 0 to stay
        // consistent with it.
        return a == that.a;

    }

    @Override
    public int hashCode() {
        return (a ? 1 : 0);
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeByte((byte) (a ? 1 : 0));
    }
}
