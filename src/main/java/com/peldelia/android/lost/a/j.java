package com.peldelia.android.lost.a;

import com.peldelia.android.lost.internal.s;
import com.peldelia.android.lost.internal.t;

/**
 * Factory that provides implementations of the various Lost interfaces.
 */
public class j {
    public final static a_2 a;
    public final static c_2 b;
    public final static m c;

    static {
        a = new com.peldelia.android.lost.internal.d(new com.peldelia.android.lost.internal.f());
        b = new com.peldelia.android.lost.internal.i(new com.peldelia.android.lost.internal.k(),
                new com.peldelia.android.lost.internal.c_2(), new s());
        c = new t();
    }
}
