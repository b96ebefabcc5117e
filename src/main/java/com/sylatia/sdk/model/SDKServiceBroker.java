/*
 * Keeps one process-wide broker that, after init, fetches price, benefit-icon and game-image data
 * over the network and caches it in the persistence store, posts a rotating reminder notification
 * to subscribers, and measures foreground time. init must run first, because it sets mApplication,
 * packageId and sdkKey, which the fetches, getters and usage events read. appVisible and
 * appInvisible start and stop a 30-second timer, and each tick (plus the final stop) turns elapsed
 * time into a usage event queued on mConsumableEventQueue. Every fetch follows the same path: a
 * GET through CommonNetworkBroker, Gson parsing on success, and fire*Failure logging with
 * callback.failure(null) on errors. hasActiveSubscription reloads mUser from
 * FetchUserFromProvider, and the user and family ids come from that field.
 */
package com.sylatia.sdk.model;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.sylatia.common.Callback;
import com.sylatia.common.CallbackNetwork;
import com.sylatia.common.CommonNetworkBroker;
import com.sylatia.common.CommonServiceBroker;
import com.sylatia.common.Environment;
import com.sylatia.common.GenericPersistenceManager;
import com.sylatia.common.pinpoint.BatchItem;
import com.sylatia.common.pinpoint.BatchItemContainer;
import com.sylatia.common.pinpoint.Demographic;
import com.sylatia.common.pinpoint.Endpoint;
import com.sylatia.common.pinpoint.EndpointId;
import com.sylatia.common.pinpoint.EventId;
import com.sylatia.common.pinpoint.Events;
import com.sylatia.common.pinpoint.Metrics;
import com.sylatia.sdk.R;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

// region Docu

/**
 * The service broker of the in-game sdk. This class provides all methods in order to access the api as well as
 * local data of the in-game sdk. Furthermore this class logs failure cases and informs the caller via callbacks
 * in case of network or server-related problems. Once this class is initialised it also
 * manages the usage timer and the usage registration.
 */

//endregion
public class SDKServiceBroker extends CommonServiceBroker {
    /**
     * Log tag used by the broker's own log lines.
     */
    private static final String TAG = "SDKServiceBroker";


    // region Fields

    private static final int NOTIFICATION_ID = 43535;
    /**
     * The same id is used to create the channel and to build the notification, so the reminder
     * lands in that channel on API 26 and later.
     */
    private static final String CHANNEL_ID = "232875";

    /**
     * The product id sent as iap_pid in the price request. fetchShazingPrice uses this one and
     * never the family product.
     */
    public static final String PRODUCT_SINGLEUSER = "monthly_singleuser_subscription";
    public static final String PRODUCT_FAMILY = "monthly_family_subscription";

    private static final String PATH_APPS = "/apps";
    private static final String PATH_PRICE = "/price";
    private static final String PATH_BENEFITS = "/benefits";

    /**
     * Expands through String.format with packageId, then sdkKey. For example, "a.b" and "k" give
     * "/apps/a.b/k/benefits".
     */
    private static final String PATH_GAME_IMAGE = PATH_APPS + "/%s/%s" + PATH_BENEFITS;

    /**
     * Persistence key for the running total of measured milliseconds. handleTimeDiff adds each
     * span to it.
     */
    private static final String ACCUMULATED_MS = "ACCUMULATED_MS";
    /**
     * Key under which a TrialPeriod is stored. TrialPeriod.init reads the stored copy back from
     * it.
     */
    public static final String ENDING_TRIAL_TIME = "ENDING_TRIAL_TIME";
    public static final String SHAZING_INFO = "SHAZING_INFO";
    public static final String APP_ICONS = "APP_ICONS";

    public static final String GAME_IMAGE_LIST = "GAME_IMAGE_LIST";

    /**
     * Reminder bookkeeping keys. The timestamp gates when the next reminder may appear, and the
     * count modulo 10 picks its text.
     */
    private static final String LAST_NOTIFICATION_TIMESTAMP = "LAST_NOTIFICATION_TIMESTAMP";
    private static final String CURRENT_NOTIFICATION_COUNT = "CURRENT_NOTIFICATION_COUNT";

    /**
     * Static and shared across the process. It starts true and is overwritten by each successful
     * fetchAppStatus response.
     */
    private static boolean mIsActive = true;

    /**
     * init applies this to the persistence manager, so useEnvironment has to be called before the
     * first init to have any effect.
     */
    private Environment mSelectedEnvironment = Environment.PRODUCTION;

    /**
     * Used as both the first delay and the period of the usage timer.
     */
    private static final long TICK_INTERVAL = 30000L;
    /**
     * Created lazily on the first getInstance call.
     */
    private static SDKServiceBroker INSTANCE = null;

    /**
     * Start of the span still being measured. appVisible sets it when it creates a timer, and
     * every handleTimeDiff call moves it to the current time.
     */
    private long mLastTimeStamp;

    /**
     * Trial length passed to init. NO_GAME_TRIAL (-1) disables the in-game trial.
     */
    private long mInGameTrialDuration;

    /**
     * Null until hasActiveSubscription loads a user. It is refreshed on every call to that method.
     */
    private User mUser;
    private Application mApplication;
    private ApplicationVisibilityMonitor mApplicationMonitor;

    /**
     * Written by appVisible and appInvisible; the broker itself reads it only for its debug log.
     */
    private volatile boolean appIsRunning = false;
    /**
     * Non-null exactly while a usage timer is scheduled.
     */
    private Timer tickTimer;

    private String sdkKey;
    private String appVersionName;
    private String packageId;



    // endregion

    // region Public

    public static SDKServiceBroker getInstance() {

        if (INSTANCE == null) {
            INSTANCE = new SDKServiceBroker();
        }
        return INSTANCE;
    }

    /**
     * The one-time setup is guarded by mApplication being null, so later calls skip it but still
     * run the reminder check below. Setup order matters: the persistence manager must exist before
     * TrialPeriod.init reads the stored trial from it, and the network broker must exist before
     * the three fetches.
     */
    public void init(final Application application, Context context, long trialDurationMs, long reminderNotificationIntervalMs, String appVersionName, String sdkKey, String packageId) {
        if (mApplication == null) {
            mApplication = application;
            GenericPersistenceManager.getInstance().initInstance(mApplication);
            TrialPeriod.init(trialDurationMs);

            CommonNetworkBroker.initInstance(mApplication);

            // The selected environment is persisted only when it differs from the one the network
            // broker already reports.
            Environment environment = CommonNetworkBroker.getInstance().getEnvironment();
            if (mSelectedEnvironment != environment) {
                GenericPersistenceManager.getInstance().setEnvironment(mSelectedEnvironment);
            }

            // Assigned before the fetches start, because fetchGameImageList builds its URL from
            // packageId and sdkKey.
            this.packageId = packageId;
            this.mInGameTrialDuration = trialDurationMs;
            this.appVersionName = appVersionName;
            this.sdkKey = sdkKey;

            mApplicationMonitor = new ApplicationVisibilityMonitor();
            mApplication.registerActivityLifecycleCallbacks(mApplicationMonitor);

            // The two-letter language code (for example "en") becomes the lang parameter of the
            // price request.
            String lang = Locale.getDefault().getLanguage();
            // Each successful fetch overwrites its cache. Failures are ignored, so the previous
            // cache stays, and the getters fall back to placeholders when nothing was ever stored.
            fetchShazingPrice(lang, new Callback() {
                @Override
                public void success(Object object) {
                    ShazingPrice shazingPrice = (ShazingPrice) object;
                    setShazingInfo(shazingPrice);

                }

                @Override
                public void failure(String object) {
                }
            });

            fetchAppIcons(new Callback() {
                @Override
                public void success(Object object) {
                    // The callback receives Object. A null parse result fails this check, which
                    // leaves the cached list untouched.
                    if (object instanceof List) {
                        setAppIcons((List<ShazingBenefit>) object);
                    }

                }

                @Override
                public void failure(String object) {
                }
            });
            fetchGameImageList(new Callback() {
                @Override
                public void success(Object object) {
                    if (object instanceof List) {
                        setGameImageList((List<GameImage>) object);
                    }

                }

                @Override
                public void failure(String object) {
                }
            });

        }

        //Check if user has subscription && user has not open the app after reminderNotificationIntervalMs
        if (this.hasActiveSubscription()) {
            // A stored 0 means no reminder has been shown yet, which lets the first one through.
            long lastReminderNotification = GenericPersistenceManager.getInstance().getLong(LAST_NOTIFICATION_TIMESTAMP, 0);
            // Example: with an interval of 86400000 ms and a last reminder 30 hours ago, that
            // timestamp is older than now minus one day, so a reminder is posted.
            if (lastReminderNotification == 0 || lastReminderNotification < System.currentTimeMillis() - reminderNotificationIntervalMs) {
                long notificationCount = GenericPersistenceManager.getInstance().getLong(CURRENT_NOTIFICATION_COUNT, 0);
                int titleText = R.string.notification_reminder_01_title;
                int messageText = R.string.notification_reminder_01_title;
                // The count cycles through ten string sets. For example, a count of 13 gives 13 %
                // 10 = 3, which picks reminder_04.
                switch ((int) (notificationCount % 10)) {
                    case 0:
                        titleText = R.string.notification_reminder_01_title;
                        messageText = R.string.notification_reminder_01_title;
                        break;
                    case 1:
                        titleText = R.string.notification_reminder_02_title;
                        messageText = R.string.notification_reminder_02_title;
                        break;
                    case 2:
                        titleText = R.string.notification_reminder_03_title;
                        messageText = R.string.notification_reminder_03_title;
                        break;
                    case 3:
                        titleText = R.string.notification_reminder_04_title;
                        messageText = R.string.notification_reminder_04_title;
                        break;
                    case 4:
                        titleText = R.string.notification_reminder_05_title;
                        messageText = R.string.notification_reminder_05_title;
                        break;
                    case 5:
                        titleText = R.string.notification_reminder_06_title;
                        messageText = R.string.notification_reminder_06_title;
                        break;
                    case 6:
                        titleText = R.string.notification_reminder_07_title;
                        messageText = R.string.notification_reminder_07_title;
                        break;
                    case 7:
                        titleText = R.string.notification_reminder_08_title;
                        messageText = R.string.notification_reminder_08_title;
                        break;
                    case 8:
                        titleText = R.string.notification_reminder_09_title;
                        messageText = R.string.notification_reminder_09_title;
                        break;
                    case 9:
                        titleText = R.string.notification_reminder_10_title;
                        messageText = R.string.notification_reminder_10_title;
                        break;
                    default:
                        break;
                }
                // The count and the timestamp are saved before posting, so the next init waits a
                // full interval and then shows the next text in the cycle.
                GenericPersistenceManager.getInstance().putLong(CURRENT_NOTIFICATION_COUNT, notificationCount + 1);
                GenericPersistenceManager.getInstance().putLong(LAST_NOTIFICATION_TIMESTAMP, System.currentTimeMillis());

                NotificationManager notificationManager = (NotificationManager) mApplication.getSystemService(Context.NOTIFICATION_SERVICE);
                // Notification channels exist only from API 26. On older versions no channel is
                // created, and the builder still takes the id.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                            mApplication.getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_DEFAULT));
                }
                // Because NOTIFICATION_ID is fixed, a new reminder replaces any earlier one still
                // on screen. setAutoCancel removes it when it is tapped.
                notificationManager.notify(NOTIFICATION_ID, new NotificationCompat.Builder(mApplication, CHANNEL_ID)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentTitle(mApplication.getString(titleText))
                        .setContentText(mApplication.getString(messageText))
                        .setAutoCancel(true)
                        .build());
            }
        }
    }

    public void useEnvironment(@NonNull Environment environment) {
        mSelectedEnvironment = environment;
    }

    public void setShazingInfo(ShazingPrice shazingPrice) {
        GenericPersistenceManager.getInstance().set(SHAZING_INFO, shazingPrice);
    }

    public ShazingPrice getShazingInfo() {
        return GenericPersistenceManager.getInstance().get(SHAZING_INFO, ShazingPrice.class);
    }

    public void setAppIcons(List<ShazingBenefit> appIcons) {
        GenericPersistenceManager.getInstance().set(APP_ICONS, appIcons);
    }

    /**
     * With nothing cached, this returns six placeholder benefits, each built from an empty string
     * and the broken_image drawable id written as text.
     */
    public List<ShazingBenefit> getAppIcons() {
        Type type = new TypeToken<List<ShazingBenefit>>() {
        }.getType();
        List<ShazingBenefit> appIcons = GenericPersistenceManager.getInstance().get(APP_ICONS, type);
        if (appIcons == null) {
            appIcons = new ArrayList<>();
            for (int i = 0; i < 6; i++) {
                appIcons.add(new ShazingBenefit("", String.valueOf(R.drawable.broken_image)));
            }
        }
        return appIcons;
    }

    /**
     * Only the game-image fetch started by init writes this cache.
     */
    private void setGameImageList(List<GameImage> gameImageList) {
        GenericPersistenceManager.getInstance().set(GAME_IMAGE_LIST, gameImageList);
    }

    /**
     * With nothing cached, this returns three placeholders whose URL is the broken_image drawable's
     * android.resource URI.
     */
    public List<GameImage> getGameImageList() {
        Type type = new TypeToken<List<GameImage>>() {
        }.getType();
        List<GameImage> gameImageList = GenericPersistenceManager.getInstance().get(GAME_IMAGE_LIST, type);
        if (gameImageList == null) {
            gameImageList = new ArrayList<>();
            for (int i = 0; i < 3; i++) {
                gameImageList.add(new GameImage("android.resource://" + mApplication.getPackageName() + "/" + R.drawable.broken_image));
            }
        }
        return gameImageList;
    }

    /**
     * The flag is set before storing, so the persisted copy reads as activated. isInTrial reads
     * TrialPeriod.getInstance(), so the in-memory state changes only when that same object is
     * passed in.
     */
    public void setTrialPeriod(TrialPeriod trialPeriod) {
        trialPeriod.setTrialActivated(true);
        GenericPersistenceManager.getInstance().set(ENDING_TRIAL_TIME, trialPeriod);
    }

    //GetPrice
    public void fetchShazingPrice(String language, Callback callback) {
        // Requires init, because mApplication supplies the telephony service. Both country_sim and
        // country_cell carry the network country code.
        TelephonyManager telephonyManager = (TelephonyManager) this.mApplication.getSystemService(Context.TELEPHONY_SERVICE);
        String networkCountryIso = telephonyManager.getNetworkCountryIso();
        String simCountryIso = networkCountryIso;

        String productId = PRODUCT_SINGLEUSER;

        // Example: lang "de" with network country "de" gives
        // "/price?lang=de&country_sim=de&country_cell=de&iap_pid=monthly_singleuser_subscription".
        // No value is URL-encoded here.
        String url = PATH_PRICE + "?lang=" + language + "&country_sim=" + simCountryIso + "&country_cell=" + networkCountryIso + "&iap_pid=" + productId;

        CallbackNetwork callbackNetwork = new CallbackNetwork() {
            @Override
            public void success(Object object) {

                Gson gson = new GsonBuilder().serializeNulls().create();
                ShazingPrice shazingPrice = gson.fromJson((String) object, ShazingPrice.class);
                // The caller receives the parsed object, and init casts it to ShazingPrice.
                callback.success(shazingPrice);
            }


            @Override
            public void failure(int statusCode, String message) {
                // The failure is logged through the broker, and the caller is told with a null
                // message. The network and server cases below follow the same pattern.
                fireGeneralFailure(Integer.toString(statusCode), message);
                if (callback != null) {
                    callback.failure(null);
                }
            }

            @Override
            public void networkFailure() {
                fireNetworkFailure();
                if (callback != null) {
                    callback.failure(null);
                }
            }

            @Override
            public void serverFailure() {
                fireServerFailure();
                if (callback != null) {
                    callback.failure(null);
                }
            }

            @Override
            public void authFailure() {
                // An auth failure is only logged here, and the caller's callback is not called.
                Log.d(TAG, "PINPOINT authFailure");
            }
        };

        CommonNetworkBroker.getInstance().sendGet(url, null, callbackNetwork);
    }

    public void fetchAppStatus(Callback callback) {

        // Example: package "a.b" and key "k" give "/apps/a.b/k/status".
        String url = PATH_APPS + "/" + packageId + "/" + sdkKey + "/status";
        CallbackNetwork callbackNetwork = new CallbackNetwork() {
            @Override
            public void success(Object object) {

                Gson gson = new GsonBuilder().serializeNulls().create();
                ProjectStatus response = gson.fromJson((String) object, ProjectStatus.class);
                // Updates the static flag that isProjectActive returns, before the caller is
                // notified.
                SDKServiceBroker.mIsActive = response.getIsActive();
                callback.success(response);
            }


            @Override
            public void failure(int statusCode, String message) {
                fireGeneralFailure(Integer.toString(statusCode), message);
                if (callback != null) {
                    callback.failure(null);
                }
            }

            @Override
            public void networkFailure() {
                fireNetworkFailure();
                if (callback != null) {
                    callback.failure(null);
                }
            }

            @Override
            public void serverFailure() {
                fireServerFailure();
                if (callback != null) {
                    callback.failure(null);
                }
            }

            @Override
            public void authFailure() {
                // Unlike the other fetches, an auth failure here is reported to the caller.
                if (callback != null) {
                    callback.failure(null);
                }

            }
        };

        CommonNetworkBroker.getInstance().sendGet(url, null, callbackNetwork);
    }

    public void fetchAppIcons(Callback callback) {
        // The benefit icons come from one global path that carries no package or key.
        String url = PATH_BENEFITS;

        CallbackNetwork callbackNetwork = new CallbackNetwork() {
            @Override
            public void success(Object object) {

                Gson gson = new GsonBuilder().serializeNulls().create();
                // The TypeToken keeps the List element type at runtime, so Gson builds
                // ShazingBenefit objects instead of generic maps.
                Type type = new TypeToken<List<ShazingBenefit>>() {
                }.getType();
                List<ShazingBenefit> shazingBenefits = gson.fromJson((String) object, type);
                callback.success(shazingBenefits);
            }


            @Override
            public void failure(int statusCode, String message) {
                fireGeneralFailure(Integer.toString(statusCode), message);
                if (callback != null) {
                    callback.failure(null);
                }
            }

            @Override
            public void networkFailure() {
                fireNetworkFailure();
                if (callback != null) {
                    callback.failure(null);
                }
            }

            @Override
            public void serverFailure() {
                fireServerFailure();
                if (callback != null) {
                    callback.failure(null);
                }
            }

            @Override
            public void authFailure() {
                Log.d(TAG, "PINPOINT authFailure");
            }
        };

        CommonNetworkBroker.getInstance().sendGet(url, null, callbackNetwork);
    }

    public void fetchGameImageList(Callback callback) {
        String url = String.format(PATH_GAME_IMAGE, packageId, sdkKey);

        CallbackNetwork callbackNetwork = new CallbackNetwork() {
            @Override
            public void success(Object object) {

                Gson gson = new GsonBuilder().serializeNulls().create();
                Type type = new TypeToken<List<GameImage>>() {
                }.getType();
                List<GameImage> gameImageList = gson.fromJson((String) object, type);
                callback.success(gameImageList);
            }


            @Override
            public void failure(int statusCode, String message) {
                fireGeneralFailure(Integer.toString(statusCode), message);
                if (callback != null) {
                    callback.failure(null);
                }
            }

            @Override
            public void networkFailure() {
                fireNetworkFailure();
                if (callback != null) {
                    callback.failure(null);
                }
            }

            @Override
            public void serverFailure() {
                fireServerFailure();
                if (callback != null) {
                    callback.failure(null);
                }
            }

            @Override
            public void authFailure() {
                // As with the price and icon fetches, an auth failure is only logged.
                Log.d(TAG, "Fetching game image list authFailure");
            }
        };

        CommonNetworkBroker.getInstance().sendGet(url, null, callbackNetwork);
    }

    /**
     * Builds one batch item that describes the device, the user and subscription state, and the
     * measured duration, then queues it for the "/events" path. Sending is left to whatever
     * consumes mConsumableEventQueue.
     */
    private void registerUsage(long millis, Callback callback) {
// Get timezone
        TimeZone tz = TimeZone.getDefault();
        BatchItem batchItem = new BatchItem();
        EndpointId endpointId = new EndpointId();
        batchItem.setEndpointId(endpointId);
        Endpoint endpoint = new Endpoint();
        Demographic demographics = new Demographic();
        demographics.setMake(Build.MANUFACTURER);
        demographics.setModel(Build.MODEL);
        demographics.setModelVersion(System.getProperty("os.version"));
        // This gives the long zone name in the default locale, such as "Central European Standard
        // Time", rather than an id.
        demographics.setTimezone(tz.getDisplayName());
        demographics.setLocale(Locale.getDefault().getLanguage());
        demographics.setAppVersion(getAppVersion());
        demographics.setPlatform("Android");
        demographics.setPlatformVersion(Build.VERSION.RELEASE);
        endpoint.setDemographic(demographics);
        endpoint.setUser(new com.sylatia.common.pinpoint.User());
        Events events = new Events();
        EventId eventId = new EventId();
        events.setEventId(eventId);
        // A missing user, family or triggering game is sent as an empty string rather than null.
        eventId.setUserId(getUserId() == null ? "" : getUserId());
        eventId.setAndroidId(getAndroidId());
        eventId.setFamilyId(getFamilyId() == null ? "" : getFamilyId());
        eventId.setSDKKey(getSDKKey());
        eventId.setCustomEvent("TIMEUSAGE");
        eventId.setInTrial(isInTrial());
        eventId.setTriggeringGame(getTriggeringGame() == null ? "" : getTriggeringGame());
        // This call reloads mUser, but the user and family ids above were read from the previous
        // mUser.
        eventId.setHasActiveSubscription(hasActiveSubscription());
        eventId.setEventType("TIMEUSAGE");
        eventId.setClientSdkVersion("1.0.0-beta7");
        // The timestamp is a UTC time with milliseconds and a trailing Z, in ISO-8601 form.
        eventId.setTimestamp(CommonNetworkBroker.getUTCTimestamp("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));

        Metrics metrics = new Metrics();
        metrics.setDuration(millis);
        eventId.setMetrics(metrics);


        endpointId.setEndpoint(endpoint);
        endpointId.setEvents(events);
        BatchItemContainer consumableItem = new BatchItemContainer(batchItem, "/events", 1);
        mConsumableEventQueue.add(consumableItem);
    }

    @Override
    public String getAppVersion() {
        return appVersionName;
    }

    @Override
    public String getTriggeringGame() {
        return packageId;
    }

    @Override
    public String getSDKKey() {
        return sdkKey;
    }

    @Override
    public String getUserId() {
        // Null until hasActiveSubscription has loaded a user.
        return mUser != null ? mUser.userId : null;
    }

    @Override
    public String getAndroidId() {
        // Requires init, because it resolves through the application's content resolver.
        return Settings.Secure.getString(getApplicationContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    @Override
    public String getFamilyId() {
        return mUser != null ? mUser.familyId : null;
    }

    public void fireGeneralFailure(String statusCode, String message) {
        // Logs at error level for every status code.
        Log.e(TAG, "GeneralFailure triggered");
        if (statusCode.equals(Integer.toString(417))) {
            return;
        }

    }

    /**
     * A timer is created only when none is running, so repeated calls neither reset mLastTimeStamp
     * nor stack timers. The first tick comes 30 s after the call.
     */
    public void appVisible() {
        appIsRunning = true;
        Log.d("DEBUG", " is set to running " + appIsRunning);
        if (tickTimer == null) {
            mLastTimeStamp = System.currentTimeMillis();
            // A daemon timer thread does not keep the process alive by itself.
            tickTimer = new Timer(true);
            tickTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Log.d("DEBUG", "TIIIIICK:" + Thread.currentThread());
                    handleTimeDiff();
                }
            }, TICK_INTERVAL, TICK_INTERVAL);
        }

    }

    public void appInvisible() {
        appIsRunning = false;
        Log.d("DEBUG", " is set to running " + appIsRunning);
        // The null check means an appInvisible call without a prior appVisible records no span
        // from a stale timestamp.
        if (tickTimer != null) {
            tickTimer.cancel();
            // The field is cleared so the next appVisible schedules a fresh timer and restarts the
            // measurement.
            tickTimer = null;

            handleTimeDiff();
        }

    }

    /**
     * This runs on the timer thread and on the caller of appInvisible. Each call measures from the
     * previous call or from appVisible. For example, 75 s of visibility yields ticks of 30000 and
     * 30000, then 15000 at invisibility. Calls run one at a time, so none is counted twice.
     */
    private synchronized void handleTimeDiff() {
        final long now = System.currentTimeMillis();
        final long diff = now - mLastTimeStamp;
        mLastTimeStamp = now;
        // The running total is persisted before the event is queued. Only the callback's success
        // path resets it to 0.
        final long accumulated = GenericPersistenceManager.getInstance().getLong(ACCUMULATED_MS, 0) + diff;
        GenericPersistenceManager.getInstance().putLong(ACCUMULATED_MS, accumulated);
        registerUsage(diff, new Callback() {
            @Override
            public void success(Object object) {
                Log.d(TAG, "Time usage sent: " + diff);
                GenericPersistenceManager.getInstance().putLong(ACCUMULATED_MS, 0);
            }

            @Override
            public void failure(String object) {
                Log.e(TAG, "Could send time diff");
            }
        });
    }

    public void fireNetworkFailure() {
        Log.e(TAG, "NetworkFailure triggered");
    }

    public void fireServerFailure() {
        Log.e(TAG, "ServerFailure triggered");
    }

    public long getTrialPeriodDuration() {
        return mInGameTrialDuration;
    }

    public int getTrialDays() {
        // Integer division truncates. For example, 36 hours gives 1, and NO_GAME_TRIAL (-1) gives
        // 0.
        return (int) (mInGameTrialDuration / TrialPeriod.ONE_DAY_GAME_TRIAL);
    }

    public boolean inGameTrialAllowed() {
        // Only NO_GAME_TRIAL counts as disallowed. Any other value, including NO_GAME_TRIAL_SET,
        // counts as allowed.
        return getInstance().getTrialPeriodDuration() != TrialPeriod.NO_GAME_TRIAL;
    }

    @Override
    public boolean hasActiveSubscription() {
        // The provider is queried on every call, and mUser is replaced with the result. A null
        // user or one without access yields false.
        mUser = FetchUserFromProvider.getUser(mApplication);
        return mUser != null && mUser.access;
    }

    public boolean isProjectActive() {
        return mIsActive;
    }

    @Override
    public boolean isInTrial() {
        TrialPeriod trialPeriod = this.getTrialPeriod();
        // True only after activation and before the end time. A disabled or unset duration never
        // expires, so such a trial stays active once activated.
        return trialPeriod.isTrialActivated() && !trialPeriod.hasExpired();
    }

    public Context getApplicationContext() {
        return mApplication;
    }

    public TrialPeriod getTrialPeriod() {
        // The instance set by TrialPeriod.init, which is null until init has run.
        return TrialPeriod.getInstance();
    }

    // endregion

}
