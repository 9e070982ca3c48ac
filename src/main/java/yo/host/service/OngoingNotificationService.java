/*
 * Runs a foreground service that shows an ongoing notification at creation and then waits for the
 * host model to load before deciding whether to keep running. After the load it shuts down if the
 * notification flag is off; otherwise it subscribes to option changes and starts the controller,
 * and a later change that turns the flag off stops it. Start commands reach the controller only
 * after a model load. The stopping flag makes shutdown happen once and makes later start requests
 * non-sticky. isDestroyed makes a model load that completes after onDestroy do nothing.
 */
package yo.host.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import yo.wallpaper2.FeatureFlags;

import app.notification2.OngoingNotificationController;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;

import app.host.YoHost;

import app.common.DebugFlags;

import app.diagnostics.CrashReporter;

import app.log.Logger;

import yo.lib.mp.model.YoModel;

/**
 * Foreground service that keeps the ongoing notification alive while FeatureFlags.isShowNotification()
 * holds, and stops itself once it turns false.
 */
public class OngoingNotificationService extends Service {
   public static boolean loggingEnabled = false;
   /**
    * Set in onCreate and cleared in onDestroy, so it tells other code whether an instance
    * currently exists.
    */
   public static boolean running = false;
   private OngoingNotificationController notificationController;
   /**
    * Rechecks the flag on every options change; the stopping check keeps repeated change events
    * from logging and calling shutdown once stopping has begun.
    */
   private final EventListener<Event> optionsListener = new EventListener<Event>() {
      @Override
      public void onEvent(Event event) {
         if (!FeatureFlags.isShowNotification() && !OngoingNotificationService.this.stopping) {
            if (OngoingNotificationService.loggingEnabled) {
               Logger.log("OngoingNotificationService.onOptionsChange()");
            }

            OngoingNotificationService.this.shutdown();
         }
      }
   };
   /**
    * Set only by shutdown and never cleared, so a stopping instance answers start commands with
    * START_NOT_STICKY.
    */
   private boolean stopping;
   /**
    * Needed because onHostLoad runs asynchronously after loadModel and may arrive after the
    * service was destroyed.
    */
   private boolean isDestroyed;

   @Override
   public IBinder onBind(Intent intent) {
      return null;
   }

   private void shutdown() {
      if (!this.stopping) {
         if (loggingEnabled) {
            Logger.log("OngoingNotificationService.doStopService(): stopping foreground service");
         }

         this.stopping = true;
         // Passing true also removes the notification, and stopSelf then asks the system to end
         // the service.
         this.stopForeground(true);
         this.stopSelf();
      }
   }

   private void forwardCommand(Intent intent) {
      // The controller is null only after onDestroy, so a command whose model load finishes late
      // is dropped.
      if (this.notificationController == null) {
         if (loggingEnabled) {
            Logger.log("OngoingNotificationService.onStartCommand(): service already stopped. Skipping command ...");
         }

      } else {
         this.notificationController.handleStartIntent(intent);
      }
   }

   private void onHostLoad() {
      boolean enabled = FeatureFlags.isShowNotification();
      if (loggingEnabled) {
         Logger.log("OngoingNotificationService.onHostLoad(), enabled=" + enabled + ",myIsDestroyed=" + this.isDestroyed);
      }

      if (!this.isDestroyed) {
         if (!enabled) {
            this.shutdown();
         } else {
            // A second registration would make each change fire twice; under strict checks this
            // throws, otherwise it is reported and the existing registration is kept.
            if (YoModel.options.onChange.hasListener(this.optionsListener)) {
               RuntimeException exception = new RuntimeException("onOptionsChange added twice!");
               if (DebugFlags.strictChecks) {
                  throw exception;
               }

               CrashReporter.recordException(exception);
            } else {
               YoModel.options.onChange.add(this.optionsListener);
            }

            this.notificationController.start();
         }
      }
   }

   @Override
   public void onCreate() {
      super.onCreate();
      running = true;
      if (loggingEnabled) {
         Logger.log("OngoingNotificationService.onCreate(), processId=" + android.os.Process.myPid());
      }

      // A fresh instance has no controller yet, but any existing one is stopped before it is
      // replaced.
      if (this.notificationController != null) {
         this.notificationController.stop();
      }

      this.notificationController = new OngoingNotificationController(this);
      // The service goes to the foreground at once, because the flag check has to wait for the
      // model load.
      this.notificationController.startForegroundNotification();
      YoHost.getInstance().loadModel(() -> this.runHostLoad());
   }

   private void runHostLoad() {
      this.onHostLoad();
   }

   @Override
   public void onDestroy() {
      Logger.logFormat("OngoingNotificationService", "onDestroy: stopping=%b", this.stopping);
      running = false;
      this.isDestroyed = true;
      if (this.notificationController != null) {
         this.notificationController.stop();
         this.notificationController = null;
      }

      // Removal runs even when onHostLoad never added the listener, for example after a disabled
      // flag or a destroy before loading.
      YoModel.options.onChange.remove(this.optionsListener);
      super.onDestroy();
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      if (loggingEnabled) {
         Logger.log("OngoingNotificationService.onStartCommand()" + intent);
      }

      // A service that is shutting down is not recreated.
      if (this.stopping) {
         return START_NOT_STICKY;
      } else {
         if (this.notificationController != null) {
            // Forwarding is deferred until the model is loaded; with no controller nothing is
            // queued.
            YoHost.getInstance().loadModel(() -> this.forwardCommand(intent));
         }

         // START_STICKY asks the system to recreate the service if it is killed.
         return START_STICKY;
      }
   }
}
