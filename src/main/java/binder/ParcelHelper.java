/*
 * Encodes an optional Parcelable behind an int presence flag. Reader and writer must consume the
 * same fields in the same order, or every later field goes out of line.
 */
package binder;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Writes and reads a nullable Parcelable the way remote interfaces pass them: a 0 for null,
 * otherwise a 1 followed by the object.
 */
public class ParcelHelper {

    public static void writeParcelable(Parcel parcel, Parcelable value) {
        if (value == null) {
            parcel.writeInt(0);
            return;
        }
        parcel.writeInt(1);
        // Flags 0 write the object as a plain value rather than as a return value.
        value.writeToParcel(parcel, 0);
    }

    public static <T> T readParcelable(Parcel parcel, Parcelable.Creator<T> creator) {
        // Any nonzero flag counts as present, although writeParcelable only ever writes 1.
        if (parcel.readInt() == 0) {
            return null;
        }
        return creator.createFromParcel(parcel);
    }
}
