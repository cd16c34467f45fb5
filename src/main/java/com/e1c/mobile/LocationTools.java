/*
 * Connects Android location services and geofencing to native code, which receives every event
 * through static native callbacks that carry the shared nativeHandle. Location streams are
 * LocationChangeHandler objects registered with the LocationManager, which filter fixes by time
 * and distance before passing them on. A count of foreground users, kept by startProvider and
 * stopProvider, controls binding to LocationForegroundService and showing its status-bar
 * notification. Geofence operations need connectGoogleApiClient to succeed first, because the
 * geofences list it loads from the "geofences.dat" preferences stays null until then.
 * GeofenceTransitionsIntentService turns transition intents into native calls, notifications or
 * both.
 */
package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.util.Base64;

import androidx.annotation.Keep;

import com.e1c.retail.R;
import com.google.android.gms.internal.location.zzbh;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.zzal;

import e.c.b.a.e.j.e_2;
import e.c.b.a.i.a_2;
import e.c.b.a.i.b_2;
import e.c.b.a.i.d_2;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class LocationTools implements App.LifecycleListener {

    /**
     * Java-serialized value that deserializeGeofence reads back from preferences; with no explicit
     * serialVersionUID, changing its fields changes the computed UID, so entries stored earlier
     * stop deserializing and come back as null.
     */
    public static class SimpleGeofence implements Serializable {
        public final String geofenceId;
        public final String geofencePresentation; // короткое описание геозоны
        public final double latitude;
        public final double longitude;
        public final float radius;
        public final String geofenceData;
        /**
         * Groups regions: clearMonitoredRegions and getMonitoredRegions select by it with
         * contentEquals, and it is forwarded to native code and to notifications on border
         * crossings.
         */
        public final String baseId;

        public SimpleGeofence(String inGeofenceId, double inLatitude, double inLongitude, float inRadius, String dataString, String inGeofencePresentation, String inBaseId) {
            this.geofenceId = inGeofenceId;
            this.latitude = inLatitude;
            this.longitude = inLongitude;
            this.radius = inRadius;
            this.geofenceData = dataString;
            this.geofencePresentation = inGeofencePresentation;
            this.baseId = inBaseId;
        }

        @Keep
        public String getGeofenceID() {
            return this.geofenceId;
        }

        @Keep
        public double getLatitude() {
            return this.latitude;
        }

        @Keep
        public double getLongitude() {
            return this.longitude;
        }

        @Keep
        public float getRadius() {
            return this.radius;
        }

        @Keep
        public String getGeofenceData() {
            return this.geofenceData;
        }

        @Keep
        public String getGeofencePresentation() {
            return this.geofencePresentation;
        }

        /**
         * Builds the geofence object used in add requests, throwing if the id is null; the
         * transition mask 3 is 1 | 2, the enter and exit codes onHandleIntent handles, and the
         * radius and coordinates come from this region.
         */
        public a_2 buildGeofence() {
            if (this.geofenceId == null) {
                throw new IllegalArgumentException("Request ID not set.");
            }
            if ((3 & 4) != 0) {
                throw new IllegalArgumentException("Non-negative loitering delay needs to be set when transition types include GEOFENCE_TRANSITION_DWELLING.");
            }
            if (-1L == Long.MIN_VALUE) {
                throw new IllegalArgumentException("Expiration not set.");
            }
            return new com.google.android.gms.internal.location.zzbh(this.geofenceId, 3, (short) 1, this.latitude, this.longitude, this.radius, -1, 0, -1);
        }


    }

    /**
     * One instance per startProvider call; nativeId tells native code which subscriber a fix
     * belongs to, and stopProvider needs this same object to unregister it.
     */
    public static class LocationChangeHandler implements LocationListener {
        @Keep
        public LocationChangeHandler(long inNativeId, boolean inCountsForeground) {
            this.nativeId = inNativeId;
            this.countsForeground = inCountsForeground;
        }

        /**
         * Both conditions must hold: with minTimeMs 5000 and minDistance 10, a fix 6 s later but 3
         * m away is dropped, and so is one 20 m away after 2 s.
         */
        public void onLocationChanged(Location location) {
            if (!active)
                return; // Прекратили слушать события, игнорируем
            // Пропускаем обновления, пришедшие слишком рано или слишком близко к предыдущему
            if (lastLocation == null ||
                    (((location.getTime() - lastLocation.getTime()) >= minTimeMs) &&
                            (location.distanceTo(lastLocation) >= minDistance))) {
                // The baseline moves only on delivered fixes, so distance is measured from the
                // last reported point and small steps add up until they cross minDistance.
                lastLocation = location;
                NativeOnLocationChanged(nativeId, nativeHandle, location);
            }
        }


        public void onStatusChanged(String provider, int status, Bundle extras) {
        }


        public void onProviderEnabled(String provider) {
        }


        public void onProviderDisabled(String provider) {
        }

        /**
         * Cleared by stopProvider so that any callback still arriving after removeUpdates is
         * ignored.
         */
        public boolean active; // Хэндлер активен и передает события
        public final long nativeId; // Нативный айдишник подписчика
        /**
         * Set from whole seconds by startProvider; 0 disables the time check, leaving only the
         * distance filter.
         */
        public long minTimeMs; // Минимальный интервал между событиями, мс
        public Location lastLocation;
        /**
         * In metres, compared with Location.distanceTo; 0 lets every fix through the distance
         * check.
         */
        public float minDistance;
        /**
         * Tells stopProvider whether this handler was counted in foregroundUsers.
         */
        public boolean countsForeground;

    }

    /**
     * Inner class because it reads the outer locationManager; only the enable and disable
     * callbacks do work, and both report through the static nativeHandle.
     */
    public class ProviderStatusListener implements LocationListener {

        public ProviderStatusListener() {
            // Snapshot taken once, disabled providers included, so startProviderStatusListener
            // registers for providers that could be enabled later.
            providers = locationManager.getProviders(false);
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }


        public void onLocationChanged(Location location) {
        }


        public void onProviderEnabled(String provider) {
            NativeOnProviderStatusChanged(nativeHandle, provider, true);
        }


        public void onProviderDisabled(String provider) {
            NativeOnProviderStatusChanged(nativeHandle, provider, false);
        }

        public List<String> providers;
    }

    /**
     * Target of the PendingIntent built in addMonitoredRegion; as an IntentService it runs
     * onHandleIntent on a worker thread, one intent at a time.
     */
    public static class GeofenceTransitionsIntentService extends IntentService {

        /**
         * Rebuilds the geofencing event from the raw intent extras, then, for each triggering
         * region found in preferences, notifies native code, shows a notification, or both,
         * depending on whether App.sActivity exists and is active.
         */
        public void onHandleIntent(Intent intent) {
            // The application name doubles as the notification channel id for both the native and
            // the local notification paths.
            final String channelId = Utils.getApplicationName(this);
            // Разбираем событие геозоны из интента
            e.c.b.a.i.c_2 geofencingEvent = null;
            if (intent != null) {
                // The default -1 marks an intent with no error code; only such intents reach the
                // transition handling below.
                int errorCode = intent.getIntExtra("gms_error_code", -1);
                int transition = intent.getIntExtra("com.google.android.location.intent.extra.transition", -1);
                // Any transition other than 1, 2 or 4 becomes -1, which the check further down
                // rejects.
                if (transition == -1 || transition != 1 && transition != 2 && transition != 4) {
                    transition = -1;
                }
                ArrayList<a_2> triggeringGeofences = null;
                // Each list element is a byte array holding a marshalled Parcel; it is
                // unmarshalled, rewound to position 0 and read back through the CREATOR, and the
                // Parcel is recycled right after.
                ArrayList serializedGeofences = (ArrayList) intent.getSerializableExtra("com.google.android.location.intent.extra.geofence_list");
                if (serializedGeofences != null) {
                    triggeringGeofences = new ArrayList<>(serializedGeofences.size());
                    int size = serializedGeofences.size();
                    for (int i = 0; i < size; i++) {
                        byte[] bytes = (byte[]) serializedGeofences.get(i);
                        Parcel parcel = Parcel.obtain();
                        parcel.unmarshall(bytes, 0, bytes.length);
                        parcel.setDataPosition(0);
                        zzbh parsedGeofence = zzbh.CREATOR.createFromParcel(parcel);
                        parcel.recycle();
                        triggeringGeofences.add(parsedGeofence);
                    }
                }
                Location triggeringLocation = (Location) intent.getParcelableExtra("com.google.android.location.intent.extra.triggering_location");
                geofencingEvent = new e.c.b.a.i.c_2(errorCode, transition, triggeringGeofences, triggeringLocation);
            }
            // Continues only when the rebuilt event carries -1 in a, as set from the missing error
            // code.
            if (geofencingEvent != null && geofencingEvent.a == -1) {
                int geofenceTransition = geofencingEvent.b;
                if (geofenceTransition == 1 || geofenceTransition == 4 || geofenceTransition == 2 ) {
                    for (a_2 geofence : geofencingEvent.c) {
                        String geofenceId = geofence.j();
                        // Codes 1 and 4 count as entering and 2 as leaving, so the native flag and
                        // message text treat 4 the same as 1.
                        boolean enter = geofenceTransition == 1 || geofenceTransition == 4;
                        // Regions are looked up in preferences, not in the geofences list, so this
                        // works when no LocationTools instance or connected client exists.
                        SimpleGeofence foundRegion = getMonitoredRegion(this, geofenceId);
                        if (foundRegion != null) {
                            String msg;
                            final String msgformat = enter ? "IDS_LOCATIONMANAGER_ENTERGEOFENCE_NOTIFICATION"
                                    : "IDS_LOCATIONMANAGER_EXITGEOFENCE_NOTIFICATION";
                            final String desc = foundRegion.getGeofencePresentation();
                            final String baseId = foundRegion.baseId;
                            // With the app running, the message comes from native strings and
                            // native code gets the crossing; a local notification follows only
                            // when the activity is not active.
                            if (App.sActivity != null) {
                                msg = Utils.NativeLoadStringWithParam(msgformat, desc);
                                // 0 - вход в геозону, 1 - выход
                                int flags = enter ? 0 : 1;
                                NativeOnGeofenceBorderCrossed(nativeHandle, foundRegion, flags, baseId);
                                PushNotificationService.NativeProcessNotification(baseId, msg, channelId, geofenceId, true, false);
                                if (App.sActivity.isActive)
                                    continue;
                            } else
                                msg = getResources().getString(enter ? R.string.IDS_LOCATIONMANAGER_ENTERGEOFENCE_NOTIFICATION
                                        : R.string.IDS_LOCATIONMANAGER_EXITGEOFENCE_NOTIFICATION) + " " + desc;
                            // A fresh id per notification is also the PendingIntent request code,
                            // so FLAG_UPDATE_CURRENT does not overwrite the extras of an earlier
                            // notification's intent.
                            final int runId = PushNotificationService.createNotificationId();
                            Intent intent2 = new Intent(this, App.class);
                            intent2.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            // Extras are added only when no activity exists, so a launch from the
                            // notification carries the text, base and geofence id for startup to
                            // pick up.
                            if (App.sActivity == null) {
                                intent2.putExtra("text", msg);
                                intent2.putExtra("base", baseId);
                                intent2.putExtra("data", geofenceId);
                                intent2.putExtra("local", true);
                                intent2.putExtra("runid", runId);
                            }
                            // FLAG_IMMUTABLE is added only from API 23, the level where it was
                            // introduced.
                            int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT;
                            PendingIntent pending = PendingIntent.getActivity(this, runId, intent2, flags);
                            PushNotificationService.showSimpleNotification(this, msg, channelId, "default", 0, null, pending, null, runId);
                        }
                    }
                }
            }
        }

        /**
         * The name given to super names the worker thread that IntentService creates.
         */
        public GeofenceTransitionsIntentService() {
            super("GeofenceTransitionsIntentService");
        }


    }

    @Keep
    public static SimpleGeofence getMonitoredRegion(Context context, String uuid) {
        SharedPreferences pref1 = context.getSharedPreferences(GEOFENCES_DATA, 0);
        String string = pref1.getString(uuid, null);
        return deserializeGeofence(string);
    }

    /**
     * Stored values are Base64 text of a Java-serialized SimpleGeofence; every failure is logged
     * and yields null, so callers must check the result instead of catching.
     */
    public static SimpleGeofence deserializeGeofence(String data) {
        SimpleGeofence foundGeofence = null;
        try {
            byte[] dataBytes = Base64.decode(data, Base64.DEFAULT);
            ObjectInputStream geofenceStream = new ObjectInputStream(new ByteArrayInputStream(dataBytes));
            foundGeofence = (SimpleGeofence) geofenceStream.readObject();
            geofenceStream.close();
        } catch (StreamCorruptedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (RuntimeException e) {
            // No stored data (null) or data that is not Base64 of a region
            e.printStackTrace();
        }
        return foundGeofence;
    }

    /**
     * Preferences file holding one serialized region per geofence id key; read here by
     * getMonitoredRegion and by the connection callback.
     */
    static final String GEOFENCES_DATA = "geofences.dat";

    /**
     * Each native callback takes the static nativeHandle, so all instances and the intent service
     * report to the handle from the most recent constructor call.
     */
    public static native void NativeOnLocationChanged(long nativeId, long nativeHandle, Location location);

    public static native void NativeOnProviderStatusChanged(long nativeHandle, String provider, boolean newStatus);

    public static native void NativeOnGeofenceBorderCrossed(long nativeHandle, SimpleGeofence geofence, int flags, String inBaseId);

    /**
     * The command argument is 0 for connecting and 1 for adding or removing regions, as passed
     * throughout this class; init reports success.
     */
    public static native void NativeOnOperationFinished(long nativeHandle, boolean init, int command);

    /**
     * Binding is asynchronous: foregroundService stays null until onServiceConnected, so
     * showForegroundNotification does nothing if called before the bind completes.
     */
    public final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LocationForegroundService.LocalBinder lBinder = (LocationForegroundService.LocalBinder) service;
            foregroundService = lBinder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            foregroundService = null;
        }
    };

    @Keep
    public LocationTools(long nativeHandle) {
        LocationTools.nativeHandle = nativeHandle;
        this.locationManager = (LocationManager) App.sActivity.getSystemService(Context.LOCATION_SERVICE);
        App.sActivity.lifecycleListeners.add(this);
    }


    @Override
    public void showForegroundNotification() {
        if ((foregroundUsers > 0) && (foregroundService != null)) {
            String lMessage = Utils.NativeLoadString("IDS_LOCATIONMANAGER_GEOLOCATION_IN_PROGRESS");
            Context context = App.sActivity;
            // Channels exist from API 26; creating an existing channel again is allowed, so this
            // runs on every call.
            if (Build.VERSION.SDK_INT >= 26) {
                NotificationChannel channel = new NotificationChannel(LOCATION_CHANNEL_ID,
                        "Example Location Channel",
                        NotificationManager.IMPORTANCE_DEFAULT);
                NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
                notificationManager.createNotificationChannel(channel);
            }
            Notification.Builder builder = new Notification.Builder(context)
                    .setContentTitle(Utils.getApplicationName(context))
                    .setContentText(lMessage);
            PushNotificationService.applyNotificationIcons(context, builder);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder.setChannelId(LOCATION_CHANNEL_ID);
            }
            Notification lNotification = builder.build();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                foregroundService.startForeground(FOREGROUND_NOTIFICATION_ID, lNotification);
            } else {
                NotificationManager lNotificationManager = (NotificationManager) App.sActivity.getSystemService(Context.NOTIFICATION_SERVICE);
                lNotificationManager.notify(FOREGROUND_NOTIFICATION_ID, lNotification);
            }

        }
    }

    @Override
    public void hideForegroundNotification() {
        if (foregroundUsers > 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                if (foregroundService != null)
                    foregroundService.stopForeground(true);
            } else {
                NotificationManager lNotificationManager = (NotificationManager) App.sActivity.getSystemService(Context.NOTIFICATION_SERVICE);
                lNotificationManager.cancel(FOREGROUND_NOTIFICATION_ID);
            }
        }
    }

    @Override
    public void onAppResume() {

    }

    @Override
    public void onAppPause() {

    }

    @Override
    public void onAppStop() {

    }


    @Override
    public void onAppDestroy() {
        if (foregroundUsers > 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                if (foregroundService != null)
                    foregroundService.stopForeground(true);
            } else {
                NotificationManager lNotificationManager = (NotificationManager) App.sActivity.getSystemService(Context.NOTIFICATION_SERVICE);
                lNotificationManager.cancel(FOREGROUND_NOTIFICATION_ID);
            }
            if (foregroundService != null) {
                App.sActivity.getApplicationContext().unbindService(serviceConnection);
                foregroundService = null;
            }
            foregroundUsers = 0;
        }
    }

    /**
     * Taken from App.sActivity in the constructor; every provider query and registration in this
     * class goes through it.
     */
    public final LocationManager locationManager;

    @Keep
    public void startProviderStatusListener() {
        if (providerStatusListener == null)
            providerStatusListener = new ProviderStatusListener();
        // The one-hour interval and 1000 m distance keep location traffic low, since this listener
        // only uses enable and disable callbacks.
        for (int i = 0; i < providerStatusListener.providers.size(); i++)
            locationManager.requestLocationUpdates(providerStatusListener.providers.get(i), 60 * 60 * 1000, 1000, providerStatusListener);
    }

    @Keep
    public void stopProviderStatusListener() {
        locationManager.removeUpdates(providerStatusListener);
    }

    @Keep
    public boolean getProviderEnabled(String provider) {
        return locationManager.isProviderEnabled(provider);
    }

    @Keep
    public Object[] getProviders(boolean enabledOnly) {
        List<String> list = locationManager.getProviders(enabledOnly);
        LocationProvider[] stockArr = new LocationProvider[list.size()];
        for (int i = 0; i < list.size(); i++)
            stockArr[i] = locationManager.getProvider(list.get(i));
        return stockArr;
    }

    @SuppressLint("MissingPermission")
    @Keep
    public Location getLastLocation(String provider) {
        return locationManager.getLastKnownLocation(provider);
    }

    @Keep
    public String getMostAcurateProvider(boolean enabledOnly) {
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        return locationManager.getBestProvider(criteria, enabledOnly);
    }

    @Keep
    public String getMostPowerSavingProvider(boolean enabledOnly) {
        Criteria criteria = new Criteria();
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        return locationManager.getBestProvider(criteria, enabledOnly);
    }

    @Keep
    public boolean getEnabled() {
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }


    @SuppressLint({"getLastKnownLocation", "MissingPermission"})
    @Keep
    public LocationChangeHandler startProvider(long nativeId, String provider, double minDistance, double minTimeS, boolean countsForeground) {
        // Counted only when background location permission is granted; the bind starts with the
        // first counted user, and later users reuse the pending or existing binding.
        if (countsForeground && App.backgroundGeolocationPermissionGranted()) {
            // Подключаем сервис для показа уведомления в статус-баре
            foregroundUsers++;
            if (foregroundService == null) {
                Context appContext = App.sActivity.getApplicationContext();
                Intent intent = new Intent(appContext, LocationForegroundService.class);
                appContext.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
        LocationChangeHandler listener = new LocationChangeHandler(nativeId, countsForeground);
        // The cached fix becomes the filter baseline, so the first live fix must already be
        // minTimeS later and minDistance away from it; if there is none, the first fix passes.
        Location location = locationManager.getLastKnownLocation(provider);
        listener.minDistance = (float) minDistance;
        // The cast applies before the multiplication, so minTimeS 2.5 becomes 2000 ms and 0.5
        // becomes 0.
        listener.minTimeMs = (long) minTimeS * 1000;
        listener.lastLocation = location;
        listener.active = true;
        // Example: minTimeS 0.3 asks for 1000 ms and minTimeS 5 for 5000 ms; distance 0 sends
        // every fix to onLocationChanged for filtering.
        locationManager.requestLocationUpdates(provider, (long) (Math.max(1000.0, minTimeS * 1000.)), 0, listener);
        return listener;
    }


    @Keep
    public void stopProvider(LocationChangeHandler inMyListener) {
        if (inMyListener != null) {
            locationManager.removeUpdates(inMyListener);
            inMyListener.lastLocation = null; // Явно зачищаем ссылку на последнюю локацию
            inMyListener.active = false; // Пометим его, что его больше не должно быть
            if (inMyListener.countsForeground && (foregroundUsers > 0)) {
                foregroundUsers--;
                if ((foregroundUsers == 0) && (foregroundService != null)) {
                    Context appContext = App.sActivity.getApplicationContext();
                    appContext.unbindService(serviceConnection);
                    foregroundService = null;
                }
            }
        }

    }

    /**
     * Regions chosen for removal by clearMonitoredRegions or removeMonitoredRegion; each call
     * replaces the list, and the removal callback is built with this instance.
     */
    public List<SimpleGeofence> pendingRemovals;

    @SuppressLint("ApplySharedPref")
    public final void removeGeofenceIds(List<String> ids) {
        if (ids.size() > 0) {
            b_2 geofencingApi = d_2.d;
            e_2 lGoogleApiClient = apiClient;
            Objects.requireNonNull((e.c.b.a.h.f.c_2) geofencingApi);
            e.c.b.a.d.a_2.i(ids, "geofence can't be null.");
            e.c.b.a.d.a_2.b(!ids.isEmpty(), "Geofences must contains at least one id.");
            // The removal request is built from the ids, with no PendingIntent, and submitted
            // through apiClient; its outcome goes to the callback created with this instance.
            zzal removalRequest = new zzal(ids, null, "");
            lGoogleApiClient.f(new e.c.b.a.h.f.e_2(lGoogleApiClient, removalRequest)).f(new e.b.a.d_2(this));
        } else
            NativeOnOperationFinished(nativeHandle, false, 1);
    }

    @SuppressLint("ApplySharedPref")
    @Keep
    public void addMonitoredRegion(String geofenceId, double latitude, double longitude, double radius, String dataText, String geofencePresentation, String baseId) {
        if (geofences != null) {
            // Kept in a field, not a local, so the region outlives this call; the result callback
            // is built with this instance.
            lastGeofence = new SimpleGeofence(geofenceId, latitude, longitude, (float) radius, dataText, geofencePresentation, baseId);
            Intent intent = new Intent(App.sActivity, GeofenceTransitionsIntentService.class);
            final int flags = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    ? PendingIntent.FLAG_IMMUTABLE : 0) | PendingIntent.FLAG_UPDATE_CURRENT;
            // Request code 0 with the same service intent yields one shared PendingIntent, so all
            // regions deliver their transitions to GeofenceTransitionsIntentService.
            PendingIntent lGeofenceCallbackPI =
                    PendingIntent.getService(App.sActivity, 0, intent, flags);
            b_2 geofencingApi = d_2.d;
            e_2 lGoogleApiClient = apiClient;
            List<a_2> geofence = new ArrayList<>();
            geofence.add(lastGeofence.buildGeofence());

            ArrayList<zzbh> requestGeofences = new ArrayList<>();
            boolean hasGeofences = true;
            // Null entries are skipped and any other entry must be the type buildGeofence creates;
            // with no valid entry the check below throws.
            if (!geofence.isEmpty()) {
                for (a_2 candidate : geofence) {
                    if (candidate != null) {
                        e.c.b.a.d.a_2.i(candidate, "geofence can't be null.");
                        e.c.b.a.d.a_2.b(candidate instanceof zzbh, "Geofence must be created using Geofence.Builder.");
                        requestGeofences.add((zzbh) candidate);
                    }
                }
            }
            if (requestGeofences.isEmpty()) {
                hasGeofences = false;
            }
            e.c.b.a.d.a_2.b(hasGeofences, "No geofence has been added to this request.");
            // Request with the single built region and initial trigger mask 5, submitted through
            // apiClient with the shared PendingIntent.
            GeofencingRequest data = new GeofencingRequest(requestGeofences, 5, "");
            Objects.requireNonNull((e.c.b.a.h.f.c_2) geofencingApi);
            lGoogleApiClient.f(new e.c.b.a.h.f.d_2(lGoogleApiClient, data, lGeofenceCallbackPI)).f(new e.b.a.c_2(this));
        } else
            NativeOnOperationFinished(nativeHandle, false, 1);

    }

    @Keep
    public boolean checkRegionsAddingPossibility(int count) {
        return (geofences != null) && (count <= (100 - geofences.size()));
    }

    @Keep
    public void clearMonitoredRegions(String base) {
        if (geofences != null) {
            pendingRemovals = new ArrayList<>();
            List<String> ids = new ArrayList<>();
            for (SimpleGeofence geoFence : geofences) {
                if (geoFence.baseId.contentEquals(base)) {
                    ids.add(geoFence.getGeofenceID());
                    pendingRemovals.add(geoFence);
                }
            }
            removeGeofenceIds(ids);
        } else
            NativeOnOperationFinished(nativeHandle, false, 1);
    }

    @Keep
    public SimpleGeofence[] getMonitoredRegions(String baseId) {
        SimpleGeofence[] result = null;
        List<SimpleGeofence> lResult = new ArrayList<>();
        if (geofences != null) {
            for (SimpleGeofence gf : geofences)
                if (gf.baseId.contentEquals(baseId))
                    lResult.add(gf);
            Collections.sort(lResult, e.b.a.e_2.b);
            result = new SimpleGeofence[lResult.size()];
            lResult.toArray(result);
        }
        return result;
    }

    @Keep
    public void removeMonitoredRegion(String[] geofencesIds) {
        if (geofences != null) {
            pendingRemovals = new ArrayList<>();
            List<String> ids = new ArrayList<>();
            for (String gfId : geofencesIds) {
                for (SimpleGeofence gf : geofences)
                    if (gfId.contentEquals(gf.getGeofenceID())) {
                        ids.add(gfId);
                        pendingRemovals.add(gf);
                    }
            }
            removeGeofenceIds(ids);
        } else
            NativeOnOperationFinished(nativeHandle, false, 1);
    }

    @Keep
    public void connectGoogleApiClient() {
        if (e.c.b.a.e.c_2.d_4.c(App.sActivity) == 0) {
            e_2.a_2 builder = new e_2.a_2(App.sActivity);
            builder.a(d_2.c);
            e_2.b_2 connectionCallback = new e_2.b_2() {
                @Override
                public void w(Bundle bundle) {
                    // Rebuilds the in-memory list from preferences each time this runs, dropping
                    // entries that fail to deserialize; a non-null list then enables the region
                    // methods.
                    geofences = new ArrayList<>();
                    geofencePrefs = App.sActivity.getSharedPreferences(GEOFENCES_DATA, 0);
                    Map<String, ?> geofencesMap = geofencePrefs.getAll();
                    for (Map.Entry<String, ?> entry : geofencesMap.entrySet()) {
                        SimpleGeofence gf = deserializeGeofence(geofencePrefs.getString(entry.getKey(), null));
                        if (gf != null)
                            geofences.add(gf);
                    }
                    // Reports a successful command 0 only after the stored regions are loaded.
                    NativeOnOperationFinished(nativeHandle, true, 0);
                }


                @Override
                public void q(int i) {

                }
            };
            e.c.b.a.d.a_2.i(connectionCallback, "Listener must not be null");
            builder.l.add(connectionCallback);
            e.b.a.b_2 failureListener = e.b.a.b_2.b;
            e.c.b.a.d.a_2.i(failureListener, "Listener must not be null");
            builder.m.add(failureListener);
            // The client is kept in apiClient, which the add and remove requests and
            // disconnectGoogleApiClient use.
            apiClient = builder.b();
            apiClient.d();
        } else
            NativeOnOperationFinished(nativeHandle, false, 0);
    }

    @Keep
    public void disconnectGoogleApiClient() {
        if (apiClient != null && apiClient.h())
            apiClient.e();
        // Setting the list to null makes the region methods report failure or return null until
        // the next connection.
        geofences = null;
    }

    /**
     * Static so the static handler, intent service and callbacks can reach it; every constructor
     * call overwrites it.
     */
    public static long nativeHandle;
    /**
     * Number of running providers started with countsForeground while background permission was
     * granted; the service stays bound while it is above 0.
     */
    public int foregroundUsers;
    /**
     * Null until the connection callback loads stored regions, and set to null again on
     * disconnect.
     */
    public List<SimpleGeofence> geofences;
    public SharedPreferences geofencePrefs;
    public LocationForegroundService foregroundService;
    public SimpleGeofence lastGeofence;
    public ProviderStatusListener providerStatusListener;
    public e_2 apiClient;

    /**
     * Shared by notify, cancel and startForeground, so every path addresses the same notification.
     */
    private static final int FOREGROUND_NOTIFICATION_ID = 1879048193;
    private static final String LOCATION_CHANNEL_ID = "1c_mobile_location_channel";

}
