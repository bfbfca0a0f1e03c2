package net.zalsarix.app.util;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelables as bytes, for extras that pass through the system (e.g. an alarm's PendingIntent),
 * where the app's own Parcelable classes cannot be read.
 */
public class HParcelable {

    private static final String TAG = "HParcelable";

    public static byte[] marshall(Parcelable parcelable) {
        Parcel parcel = Parcel.obtain();
        try {
            parcelable.writeToParcel(parcel, 0);
            return parcel.marshall();
        } finally {
            parcel.recycle();
        }
    }

    /**
     * null when the bytes do not rebuild an object.
     */
    public static <T> T unmarshall(byte[] bytes, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        try {
            parcel.unmarshall(bytes, 0, bytes.length);
            parcel.setDataPosition(0);
            return creator.createFromParcel(parcel);
        } catch (Exception e) {
            Log.e(TAG, "unmarshall, exception: " + e);
            return null;
        } finally {
            parcel.recycle();
        }
    }
}
