package com.google.android.gms.internal.g;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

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
        int byteOffset = SafeParcelReader.validateObjectHeader(parcel);
        // Each pass consumes one field chosen by its header; reading stops once the position
        // reaches byteOffset.
        while (parcel.dataPosition() < byteOffset) {
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                case 2:
                    firstInt = SafeParcelReader.readInt(parcel, header);
                    break;
                case 3:
                    secondInt = SafeParcelReader.readInt(parcel, header);
                    break;
                case 4:
                    thirdInt = SafeParcelReader.readInt(parcel, header);
                    break;
                case 5:
                    longValue = SafeParcelReader.readLong(parcel, header);
                    break;
                case 6:
                    fourthInt = SafeParcelReader.readInt(parcel, header);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, byteOffset);
        // Arguments follow field numbers 2, 3, 4, 5, 6, not the variable names: firstInt is field
        // 2 and fourthInt is field 6.
        return new d(firstInt, secondInt, thirdInt, longValue, fourthInt);
    }

    @Override
    public final Object[] newArray(int i) {
        return new d[i];
    }
}
