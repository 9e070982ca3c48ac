/*
 * Posts a picture notification when new landscapes appear for the home location. start() must run
 * first: it subscribes to location-manager changes and to the home LocationInfo's change events.
 * Each change event checks the feature flag, asks which landscapes still need notifying, and
 * starts a Picasso load of the first one's thumbnail. The load result arrives later in the Picasso
 * target, which builds and posts the notification. pendingLandscapeId carries the landscape id
 * from the load request to the notification step, where it is logged and then cleared.
 */
package app.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.HashMap;
import java.util.Map;

import util.PendingIntentFactory;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;

import app.host.YoHost;

import app.diagnostics.Analytics2;
import app.diagnostics.CrashReporter;

import app.common.AppContext;
import app.log.Logger;

import yo.app.R;
import yo.lib.mp.model.LocationLandscapeUtil;
import yo.lib.mp.model.landscape.LandscapeServer;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfoCollection;
import yo.lib.mp.model.location.LocationManager;

import yo.wallpaper2.FeatureFlags;

import app.debug.IntentFactory;

import text.StringUtils;

import app.locale.Localizer;

public class LandscapeNotificationController {
    private NotificationChannel channel;
    private final Context context;
    private LocationInfo locationInfo;
    /**
     * Kept in a field so the same listener instance can be removed from one LocationInfo and added
     * to another when the home changes.
     */
    private EventListener locationListener = (EventListener<Event>) this::onServerLocationInfoUpdate;
    private String pendingLandscapeId;
    /**
     * Held in a field because Picasso keeps only a weak reference to targets. Only a successful
     * load leads to a notification; a failed load does nothing, and pendingLandscapeId keeps its
     * value until the next load overwrites it.
     */
    private Target thumbnailTarget = new Target() {
        @Override
        public void onBitmapFailed(Exception error, Drawable errorDrawable) {
        }

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            showNotification(bitmap);
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
        }
    };
    /**
     * Runs on every location-manager change. It relies on start() having set locationInfo, and it
     * moves the change subscription only when the resolved home id differs from the one currently
     * watched.
     */
    private EventListener homeChangeListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event e) {
            String homeId = YoHost.getInstance().getModel().getLocationManager().resolveHomeId();
            if (StringUtils.areEqual(LandscapeNotificationController.this.locationInfo.getId(), homeId)) {
                return;
            }
            LandscapeNotificationController.this.locationInfo.onChange.remove(LandscapeNotificationController.this.locationListener);
            LandscapeNotificationController.this.locationInfo = LocationInfoCollection.get(homeId);
            LandscapeNotificationController.this.locationInfo.onChange.add(LandscapeNotificationController.this.locationListener);
        }
    };

    public LandscapeNotificationController(Context context) {
        this.context = context;
    }

    /**
     * Marks the home's landscapes as notified right after starting the thumbnail load, so the next
     * update does not find the same ids again. The notification itself appears asynchronously,
     * once the bitmap arrives.
     */
    private void onServerLocationInfoUpdate(Event event) {
        if (!FeatureFlags.isLandscapeNotification()) {
            return;
        }
        String homeId = YoHost.getInstance().getModel().getLocationManager().resolveHomeId();
        String[] landscapeIds = LocationLandscapeUtil.findLandscapesToNotifyAbout(homeId);
        boolean isNotify = landscapeIds.length != 0;
        Logger.log("handleServerLocationInfoUpdate: notify=" + isNotify + ", homeLocationId=" + homeId);
        if (!isNotify) {
            return;
        }
        loadThumbnail(landscapeIds);
        LocationLandscapeUtil.markAllLandscapesNotified(homeId);
    }

    /**
     * The caller guarantees a non-empty array. Only the first id is used: for ids {"a", "b"}, the
     * thumbnail and analytics both refer to "a".
     */
    private void loadThumbnail(String[] ids) {
        String landscapeId = ids[0];
        String url = LandscapeServer.resolvePhotoThumbnailUrl(landscapeId);
        this.pendingLandscapeId = landscapeId;
        Picasso.get().load(url).into(this.thumbnailTarget);
    }

    /**
     * Takes the notification manager from the application context. The constructor's context is
     * used only to load the launcher icon. If the home location has no LocationInfo, it returns
     * without posting anything and leaves pendingLandscapeId set.
     */
    private void showNotification(Bitmap bitmap) {
        Context context = AppContext.getInstance().getContext();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService("notification");
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
        NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
        LocationInfo locationInfo = LocationInfoCollection.getOrNull(YoHost.getInstance().getModel().getLocationManager().resolveHomeId());
        if (locationInfo == null) {
            return;
        }
        // Below API 31 the big title is prefixed with the location's formatted title, for example
        // "<location title>. New landscapes added".
        boolean beforeAndroid12 = Build.VERSION.SDK_INT < 31;
        String title = Localizer.translate("New landscape");
        if (beforeAndroid12) {
            title = locationInfo.formatTitle() + ". " + Localizer.translate("New landscapes added");
        }
        bigPictureStyle.setBigContentTitle(title);
        if (beforeAndroid12) {
            // Draws the round launcher icon at its intrinsic size onto a bitmap cleared to
            // transparent, so it can be used as the large icon.
            Drawable sourceDrawable = ContextCompat.getDrawable(this.context, R.mipmap.ic_launcher_round);
            Bitmap icon = Bitmap.createBitmap(sourceDrawable.getIntrinsicWidth(), sourceDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            icon.eraseColor(0);
            Canvas canvas = new Canvas(icon);
            sourceDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            sourceDrawable.draw(canvas);
            bigPictureStyle.bigLargeIcon(icon);
        }
        bigPictureStyle.bigPicture(bitmap);
        bigPictureStyle.setBigContentTitle(title);
        notificationBuilder.setStyle(bigPictureStyle);
        notificationBuilder.setSmallIcon(R.drawable.ic_yowindow_transparent);
        notificationBuilder.setContentTitle(title);
        notificationBuilder.setPriority(1);
        notificationBuilder.setAutoCancel(true);
        String title2 = Localizer.translate("New landscapes added");
        // Channels exist from API 26. The channel is created once per controller instance and
        // cached in the field, so later notifications only set its id.
        if (Build.VERSION.SDK_INT >= 26) {
            if (this.channel == null) {
                NotificationChannel newChannel = new NotificationChannel("landscapes", title2, 3);
                this.channel = newChannel;
                notificationManager.createNotificationChannel(newChannel);
            }
            notificationBuilder.setChannelId("landscapes");
        }
        Intent intent = IntentFactory.createMainIntent(context);
        intent.setAction("yo.activity.ACTION_NEW_LANDSCAPES");
        notificationBuilder.setContentIntent(PendingIntentFactory.create(context, 33, intent, 134217728));
        // This is the last content title set, so it replaces the one set above.
        notificationBuilder.setContentTitle(Localizer.translate("New landscapes added"));
        Notification notification = notificationBuilder.build();
        // Logs the id before clearing it, so each notification reports the landscape whose
        // thumbnail it shows.
        Map<String, String> params = new HashMap<>();
        params.put("landscapeId", this.pendingLandscapeId);
        Analytics2.logEvent("new_landscape_notification", params);
        Logger.log("new_landscape_notification, id=" + this.pendingLandscapeId);
        this.pendingLandscapeId = null;
        notificationManager.notify(31, notification);
    }

    /**
     * Subscribes to the location manager before resolving the home. When the home has no
     * LocationInfo, it records crash keys first so the crash report carries the location state,
     * and then throws.
     */
    public void start() {
        LocationManager locationManager = YoHost.getInstance().getModel().getLocationManager();
        locationManager.onChange.add(this.homeChangeListener);
        String homeId = locationManager.resolveHomeId();
        this.locationInfo = LocationInfoCollection.getOrNull(homeId);
        if (this.locationInfo == null) {
            CrashReporter.setBooleanKey("isGeoLocationEnabled", locationManager.isGeoLocationEnabled());
            CrashReporter.setStringKey("geoLocationInfo.locationId", locationManager.getGeoLocationInfo().getLocationId());
            CrashReporter.setStringKey("fixedHomeId", locationManager.getFixedHomeId());
            CrashReporter.setStringKey("homeLocationId", homeId);
            throw new RuntimeException("LandscapeNotificationController.start(), locationInfo is null, homeLocationId=" + homeId);
        }
        this.locationInfo.onChange.add(this.locationListener);
    }
}
