/*
 * Rebuilds a d from a safe-parcel. validateObjectHeader gives the end offset of the object, and
 * the loop then reads one field header at a time and dispatches on its id. It reads ints for ids
 * 2, 3, 4 and 6 and a long for id 5. ensureAtEnd then checks that the read position landed exactly
 * on that offset before d is constructed.
 */
package com.google.android.gms.internal.g;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class e implements Parcelable.Creator {
    // Reads fields 2 to 6 from the parcel; unknown fields are skipped.
    @Override
    public final Object createFromParcel(Parcel parcel) {
        // Any id missing from the parcel leaves its value at 0.
        int field3 = 0;
        int field4 = 0;
        int field6 = 0;
        int field2 = 0;
        long field5 = 0;
        int byteOffset = SafeParcelReader.validateObjectHeader(parcel);
        while (parcel.dataPosition() < byteOffset) {
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                case 2:
                    field2 = SafeParcelReader.readInt(parcel, header);
                    break;
                case 3:
                    field3 = SafeParcelReader.readInt(parcel, header);
                    break;
                case 4:
                    field4 = SafeParcelReader.readInt(parcel, header);
                    break;
                case 5:
                    field5 = SafeParcelReader.readLong(parcel, header);
                    break;
                case 6:
                    field6 = SafeParcelReader.readInt(parcel, header);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, byteOffset);
        // Values are passed to d in field-id order, 2 to 6, not in the order the locals are
        // declared above.
        return new d(field2, field3, field4, field5, field6);
    }

    @Override
    public final Object[] newArray(int i) {
        return new d[i];
    }
}
