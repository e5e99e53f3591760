package com.google.android.gms.internal.g;

/**
 * The values that e reads from a parcel, one per field number from 2 to 6.
 */
public final class d {
    public final int field2;
    public final int field3;
    public final int field4;
    public final long field5;
    public final int field6;

    public d(int field2, int field3, int field4, long field5, int field6) {
        this.field2 = field2;
        this.field3 = field3;
        this.field4 = field4;
        this.field5 = field5;
        this.field6 = field6;
    }
}
