package com.google.android.gms.internal.g;

import android.os.Parcel;
import android.os.Parcelable;

public final class e implements Parcelable.Creator {
    // Reads fields 2 to 6 from the parcel; unknown fields are skipped.
    @Override
    public final Object createFromParcel(Parcel parcel) {
        // Any field missing from the parcel stays 0 in the result.
        int secondInt = 0;
        int thirdInt = 0;
        int fourthInt = 0;
        int firstInt = 0;
        long longValue = 0;
        int byteOffset = com.google.android.gms.common.internal.a.b.b(parcel);
        // Each pass consumes one field chosen by its header; reading stops once the position
        // reaches byteOffset.
        while (parcel.dataPosition() < byteOffset) {
            int header = com.google.android.gms.common.internal.a.b.a(parcel);
            switch (com.google.android.gms.common.internal.a.b.a(header)) {
                case 2:
                    firstInt = com.google.android.gms.common.internal.a.b.e(parcel, header);
                    break;
                case 3:
                    secondInt = com.google.android.gms.common.internal.a.b.e(parcel, header);
                    break;
                case 4:
                    thirdInt = com.google.android.gms.common.internal.a.b.e(parcel, header);
                    break;
                case 5:
                    longValue = com.google.android.gms.common.internal.a.b.f(parcel, header);
                    break;
                case 6:
                    fourthInt = com.google.android.gms.common.internal.a.b.e(parcel, header);
                    break;
                default:
                    com.google.android.gms.common.internal.a.b.b(parcel, header);
                    break;
            }
        }
        com.google.android.gms.common.internal.a.b.r(parcel, byteOffset);
        // Arguments follow field numbers 2, 3, 4, 5, 6, not the variable names: firstInt is field
        // 2 and fourthInt is field 6.
        return new d(firstInt, secondInt, thirdInt, longValue, fourthInt);
    }

    @Override
    public final Object[] newArray(int i) {
        return new d[i];
    }
}
