/*
 * Receives the device-admin enabled broadcast and passes it straight to Lock.grantSelfPermissions,
 * so the app's permissions are granted at the moment admin rights arrive.
 */
package ee.galnorix.sammuvarav;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;

/** Seadme administraatori komponent (Lock.admin); lubamisel annab omanikuna endale load. */
public class AdminReceiver extends DeviceAdminReceiver {
    @Override
    public void onEnabled(Context c, Intent intent) {
        // grantSelfPermissions does nothing unless the app is device owner.
        Lock.grantSelfPermissions(c);
    }
}
