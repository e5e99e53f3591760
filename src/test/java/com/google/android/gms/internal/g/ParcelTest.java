/*
 * Checks that e turns a SafeParcel object into a d. Fields are written with SafeParcelWriter out
 * of field order and with one field the reader does not know, the parcel is rewound, and both the
 * values read and the final read position are compared. A second case writes only field 5 and
 * expects the other fields to keep their defaults.
 */
package com.google.android.gms.internal.g;

import android.os.Parcel;

import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ParcelTest {
    @Test
    public void fieldsTwoToSixAreReadInFieldOrderAndUnknownFieldsSkipped() {
        Parcel parcel = Parcel.obtain();
        int header = SafeParcelWriter.beginObjectHeader(parcel);
        // Field 6 is written first and field 2 second, so a match on field number, not on write
        // order, is needed to put 11 in field6 and 7 in field2.
        SafeParcelWriter.writeInt(parcel, 6, 11);
        SafeParcelWriter.writeInt(parcel, 2, 7);
        // Field 9 is outside 2 to 6. The reader has to skip it by its stored size to reach fields
        // 3, 4 and 5 after it.
        SafeParcelWriter.writeString(parcel, 9, "unknown", false);
        SafeParcelWriter.writeInt(parcel, 3, 8);
        SafeParcelWriter.writeInt(parcel, 4, 9);
        SafeParcelWriter.writeLong(parcel, 5, 10L);
        SafeParcelWriter.finishObjectHeader(parcel, header);
        // Reading starts again at the object header that beginObjectHeader wrote at position 0.
        parcel.setDataPosition(0);

        d value = (d) new e().createFromParcel(parcel);
        assertEquals(7, value.field2);
        assertEquals(8, value.field3);
        assertEquals(9, value.field4);
        assertEquals(10L, value.field5);
        assertEquals(11, value.field6);
        // The read has to end exactly at the end of the object, after every field, including the
        // skipped one.
        assertEquals(parcel.dataSize(), parcel.dataPosition());
    }

    @Test
    public void missingFieldsStayZero() {
        Parcel parcel = Parcel.obtain();
        int header = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeLong(parcel, 5, 42L);
        SafeParcelWriter.finishObjectHeader(parcel, header);
        parcel.setDataPosition(0);

        d value = (d) new e().createFromParcel(parcel);
        assertEquals(42L, value.field5);
        // Fields 2, 3, 4 and 6 are never written, so each is expected to stay 0. One check on
        // their sum covers all four.
        assertEquals(0, value.field2 + value.field3 + value.field4 + value.field6);
    }
}
