/*
 * Lets callers force Notification flag bits on or off, applied to the notification after
 * NotificationCompat.Builder has built it.
 */
package unnamed;

import android.app.Notification;
import android.content.Context;

import androidx.core.app.NotificationCompat;

/** NotificationCompat.Builder with a public setFlag. */
public class NotificationBuilder extends NotificationCompat.Builder {
    private int setFlags;
    private int clearedFlags;

    public NotificationBuilder(Context context, String channelId) {
        super(context, channelId);
    }

    public NotificationBuilder setFlag(int mask, boolean value) {
        // The two masks stay disjoint, because setting a bit removes it from the other mask, so
        // the last setFlag call for a bit wins; for example, setFlag(2, true) then setFlag(2,
        // false) leaves setFlags 0 and clearedFlags 2.
        setFlags = value ? setFlags | mask : setFlags & ~mask;
        clearedFlags = value ? clearedFlags & ~mask : clearedFlags | mask;
        return this;
    }

    @Override
    public Notification build() {
        Notification notification = super.build();
        // Bits in clearedFlags are removed even when the base builder set them.
        notification.flags = (notification.flags | setFlags) & ~clearedFlags;
        return notification;
    }
}
