// Delivers broadcasts as a device does. On a device, sendBroadcast writes the intent to a parcel as it
// is sent, so a receiver gets a copy of the extras as they were then; Robolectric hands every
// receiver the sender's own Intent, extras and all, so a Parcelable the sender changes after sending
// (the app reuses one NinaRequest for several broadcasts) reaches the receiver changed. Registered for
// the tests and the start in src/test/resources/robolectric.properties.
package net.zalsarix.stubs;

import android.content.Intent;
import android.os.Parcel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ParcelingContextImpl extends ShadowContextImpl {

    @Implementation
    @Override
    protected void sendBroadcast(Intent intent) {
        super.sendBroadcast(parceled(intent));
    }

    @Implementation
    @Override
    protected void sendBroadcast(Intent intent, String receiverPermission) {
        super.sendBroadcast(parceled(intent), receiverPermission);
    }

    private static Intent parceled(Intent intent) {
        Parcel parcel = Parcel.obtain();
        try {
            intent.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            return Intent.CREATOR.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }
}
