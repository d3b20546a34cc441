package unnamed;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;

import androidx.core.app.ServiceCompat;

public class ForegroundCompat {
    // KeepAliveService's notification id.
    private static final int NOTIFICATION_ID = 4801;

    public static void startForeground(Service service, Notification notification) {
        ServiceCompat.startForeground(service, NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
    }
}
