/*
 * Sticky started service: each start command asks the host settings to update the widgets,
 * START_STICKY lets the system recreate the service after it is killed, and onBind returning null
 * means it cannot be bound.
 */
package yo.widget;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.host.YoHost;

import app.log.Logger;

public class WidgetUpdateService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        Logger.log("WidgetUpdateService.onDestroy()");
    }

    @Override
    public int onStartCommand(Intent intent, int startCode, int startId) {
        Logger.log("WidgetUpdateService.onStartCommand(), startId=" + startId);
        YoHost host = YoHost.getInstance();
        host.getSettings().updateWidgets();
        return START_STICKY;
    }
}
