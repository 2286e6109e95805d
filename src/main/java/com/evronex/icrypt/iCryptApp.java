/*
 * Holds process-wide state for the app's screens, database and server connection, and sends the
 * user to the right first screen. onCreate stores the instance that the static getters read, so
 * those getters work only after the Application has been created. Opening and unlocking the
 * database goes through openDatabase and signalThatTheDatabaseHasBeenOpened, which lead to
 * showFirstScreen; that method chooses sign-up, key generation or the main screen from stored
 * preferences. Work that touches the UI is posted to mainHandler, blocking server calls run on
 * their own threads, and connection status reaches observers through the shared Observable.
 */
package com.evronex.icrypt;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.evronex.broadcastreceivers.InternetConnectionReceiver;
import com.evronex.client.Logger;
import com.evronex.common.CommunicationManager;
import com.evronex.common.CryptPreference;
import com.evronex.common.DBManager;
import com.evronex.common.ProgressDialogPrompt;
import com.evronex.common.StagedRequest;
import com.evronex.models.ClientModel;
import com.evronex.models.Conversation;
import com.evronex.push.PushRegistration;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;

/**
 * The application: keeps the process-wide state the screens, the database and the server
 * connection share, and decides which screen comes first. Every member is static; callers on other
 * threads use them too.
 */
public class iCryptApp extends Application {
    private static volatile iCryptApp instance;
    private static volatile Activity currentActivity;
    private static volatile Activity backupActivity;
    private static volatile ContentContainerActivity contentContainer;
    private static volatile boolean inBackground = true;
    private static volatile boolean applicationActive = false;
    /**
     * Set when an initial open has to wait for the unlock screen.
     * signalThatTheDatabaseHasBeenOpened clears it and shows the first screen once.
     */
    private static volatile boolean firstScreenAfterUnlock = false;
    private static volatile boolean analyticsEnabled = false;
    private static volatile SubscriptionType subscriptionType = SubscriptionType.Free;
    private static volatile Date subscriptionPurchased = new Date();
    private static volatile Date subscriptionExpires = new Date();
    /**
     * Holds draft texts per conversation id. The map is synchronized because the static members
     * are used from several threads.
     */
    private static final Map<String, String> unsentTexts = Collections.synchronizedMap(new HashMap<String, String>());
    /**
     * Bound to the main looper, so posted work runs on the UI thread whichever thread posts it.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    // Publishes ClientModel as the server connection comes and goes.
    private static final Observable observable = new Observable() {
        @Override
        public void notifyObservers(Object model) {
            // java.util.Observable notifies only after setChanged, so setting it here makes every
            // call reach the observers.
            setChanged();
            super.notifyObservers(model);
        }
    };

    public interface OnCreateConversation {
        void call(String conversationId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set at process start so the static getters that read instance work from here on.
        // Preferences are initialised right after.
        instance = this;
        CryptPreference.init(this);
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        // Registered in code for the connectivity action, so InternetConnectionReceiver hears
        // network changes while the process runs.
        registerReceiver(new InternetConnectionReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public static Context getAppContext() {
        return instance;
    }

    public static Activity getCurrentActivity() {
        // Falls back to the backup activity while no current activity is set.
        return currentActivity != null ? currentActivity : backupActivity;
    }

    public static void setCurrentContext(Activity activity) {
        currentActivity = activity;
    }

    public static void setBackupContext(Activity activity) {
        backupActivity = activity;
    }

    public static void setInBackground(boolean background) {
        inBackground = background;
    }

    public static boolean getInBackground() {
        return inBackground;
    }

    public static void setapplicationActiveStatus(boolean active) {
        applicationActive = active;
    }

    static boolean getApplicationActiveStatus() {
        return applicationActive;
    }

    public static void loadNativeLibraries(Context ctx, boolean fromSplash) {
        // The client, the envelope and the database are Java stand-ins here: there is no native
        // library to load.
    }

    /**
     * Opens the database without waiting for the user: with the default passphrase when it isn't
     * encrypted, otherwise DlgUnlockDatabase is started and false returned.
     */
    public static boolean openDatabase(boolean initial) {
        if (DBManager.INSTANCE().isOpen()) {
            return true;
        }
        int encrypted = CryptPreference.getIsEncryptedDatabase();
        // Any value except 1 opens the database at once with the default passphrase. The first
        // argument is true on the initial call or when the preference reads -1.
        if (encrypted != 1) {
            return DBManager.INSTANCE().openDatabase(initial || encrypted == -1, getDefaultPassphrase());
        }
        firstScreenAfterUnlock = firstScreenAfterUnlock || initial;
        Intent unlock = new Intent(instance, DlgUnlockDatabase.class);
        unlock.putExtra("initial", initial);
        // instance is an Application, not an Activity, and Android requires FLAG_ACTIVITY_NEW_TASK
        // to start an activity from such a context.
        unlock.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        instance.startActivity(unlock);
        return false;
    }

    public static void signalThatTheDatabaseHasBeenOpened() {
        if (firstScreenAfterUnlock) {
            firstScreenAfterUnlock = false;
            // Only the first signal after an initial locked open shows the first screen. Later
            // signals just restart staged requests.
            showFirstScreen(false);
        }
        StagedRequest.restart();
    }

    /**
     * Sign-up without an auth token, key generation without a key, else the main screen. After
     * registration the sign-up screens are told to close.
     */
    public static void showFirstScreen(final boolean afterRegistration) {
        // Posted to the main thread so callers on any thread can use this method.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Class<?> next;
                if (CryptPreference.getAuthToken() == null) {
                    next = DlgSignUpWithUsernameOrPhoneNumber.class;
                } else if (CryptPreference.getRsaPrivateKey() == null) {
                    next = DlgGenerateInitialKey.class;
                } else {
                    ContentContainerActivity.preinit();
                    next = ContentContainerActivity.class;
                }
                Intent intent = new Intent(instance, next);
                // After registration, CLEAR_TASK together with NEW_TASK drops the activities
                // already in the task before the chosen screen starts.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | (afterRegistration ? Intent.FLAG_ACTIVITY_CLEAR_TASK : 0));
                instance.startActivity(intent);
                if (afterRegistration) {
                    Intent finish = new Intent(Intent.ACTION_MAIN);
                    // Sent through LocalBroadcastManager, so only receivers registered with it in
                    // this process see the finish request.
                    finish.setPackage(instance.getPackageName());
                    finish.putExtra("some_msg", "finish");
                    finish.putExtra("finish", "finish");
                    LocalBroadcastManager.getInstance(instance).sendBroadcast(finish);
                }
            }
        });
    }

    public static String getDefaultPassphrase() {
        return instance.getString(R.string.default_passphrase);
    }

    public static void setContentContainer(ContentContainerActivity container) {
        contentContainer = container;
    }

    public static ContentContainerActivity getContentContainer() {
        return contentContainer;
    }

    /**
     * Asks the server for the conversation off the UI thread (the request blocks until it answers)
     * and hands its id, or null, to the callback on the UI thread.
     */
    public static void createConversation(final Activity activity, final boolean isPrivate, final String[] usernames,
            final OnCreateConversation callback) {
        // The dialog is shown before the thread starts and is dismissed on the UI thread before
        // the callback runs. The callback always runs, with whatever id the request returned,
        // possibly null.
        ProgressDialogPrompt.displayDialog(activity, "Creating conversation..");
        ProgressDialogPrompt.showDialog();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String conversationId = CommunicationManager.INSTANCE().createConversation(activity, isPrivate, usernames);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ProgressDialogPrompt.dismissDialog();
                        callback.call(conversationId);
                    }
                });
            }
        }, "createConversation").start();
    }

    public static void startNewConversation(Activity activity, boolean isPrivate, String[] usernames) {
        createConversation(activity, isPrivate, usernames, new OnCreateConversation() {
            @Override
            public void call(String conversationId) {
                // A null id opens nothing. Otherwise the server id is turned into the local record
                // id that the conversation screen expects.
                if (conversationId != null) {
                    showExistingConversation(Conversation.getRecordId(conversationId));
                }
            }
        });
    }

    public static void showExistingConversation(long conversationRecordId) {
        Activity activity = getCurrentActivity();
        Intent intent = new Intent(activity, UserConversationActivity.class);
        // UserConversationActivity passes this extra on to its fragment as an argument.
        intent.putExtra("conversation_id", conversationRecordId);
        activity.startActivity(intent);
    }

    public static void setUnsentText(String conversationId, String text) {
        unsentTexts.put(conversationId, text);
    }

    public static String getUnsentText(String conversationId) {
        String text = unsentTexts.get(conversationId);
        // A conversation with no stored draft gets an empty string, so callers need no null check.
        return text == null ? "" : text;
    }

    /**
     * The inbox is shown: registration and unlock are done, so staged requests are resent and the
     * push registration renewed if needed.
     */
    public static void setReachedInbox() {
        StagedRequest.restart();
        registerWithGoogleCloudMessagingIfNeeded();
    }

    public static Observable getObservable() {
        return observable;
    }

    /** Called as the server connection comes ("connect") and goes ("onstop"). */
    public static void clientStatusChanged(final String status) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // A new model is made for each change and delivered on the UI thread, so observers
                // can touch views.
                ClientModel model = new ClientModel();
                model.setStatus(status);
                observable.notifyObservers(model);
            }
        });
    }

    public static Typeface getCustomFont() {
        return Typeface.DEFAULT;
    }

    public static Typeface getCustomFontBold() {
        return Typeface.DEFAULT_BOLD;
    }

    public static void hideKeyboard() {
        Activity activity = getCurrentActivity();
        // Nothing happens when no activity is known or nothing in it has focus.
        View focus = activity == null ? null : activity.getCurrentFocus();
        if (focus != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    public static SubscriptionType getSubscriptionType() {
        return subscriptionType;
    }

    public static void setSubscriptionType(SubscriptionType type) {
        subscriptionType = type;
    }

    public static void setSubscriptionPurchased(Date date) {
        subscriptionPurchased = date;
    }

    public static void setSubscriptionExpires(Date date) {
        subscriptionExpires = date;
    }

    public static Date getSubscriptionExpires() {
        return subscriptionExpires;
    }

    /** RSA bits for a new key: paid subscriptions get the stronger key. */
    public static int getGenerateKeySize() {
        // Every subscription type other than Free gets the paid size.
        return instance.getResources().getInteger(subscriptionType == SubscriptionType.Free
                ? R.integer.generate_key_size_free : R.integer.generate_key_size_paid);
    }

    public static int getLargeAvatarSize() {
        return instance.getResources().getInteger(R.integer.large_avatar_size);
    }

    public static String getServerUrl() {
        return instance.getString(R.string.server_url);
    }

    public static int getServerPort() {
        return instance.getResources().getInteger(R.integer.server_port);
    }

    public static boolean reportCommErrors() {
        return instance.getResources().getBoolean(R.bool.report_comm_errors);
    }

    public static boolean isStoreApp() {
        return instance.getResources().getBoolean(R.bool.is_store_app);
    }

    public static String getHockeyAppId() {
        return instance.getString(R.string.hockeyapp_id);
    }

    public static boolean removePhoneNumberRegistration() {
        return instance.getResources().getBoolean(R.bool.remove_phone_number_registration);
    }

    public static void securityTokenRevoked() {
        CommunicationManager.INSTANCE().LogOut();
    }

    // There is no analytics service: allowed events are logged.
    public static void initializeAnalytics() {
        // Until this runs the flag stays false and every event is dropped.
        analyticsEnabled = CryptPreference.getAllowStatistics();
    }

    public static void event(String name) {
        if (analyticsEnabled) {
            Logger.i("analytics", name);
        }
    }

    public static void event(String category, String action) {
        // Joins the two parts with a slash, so event("chat", "send") logs "chat/send" when
        // enabled.
        event(category + "/" + action);
    }

    public static String getVersion() {
        try {
            PackageInfo info = instance.getPackageManager().getPackageInfo(instance.getPackageName(), 0);
            // Gives the version name and code, for example "1.2 (12)", and an empty string if the
            // package can't be found.
            return info.versionName + " (" + info.versionCode + ")";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** A stable id of this install, made once. */
    public static String getDeviceID() {
        String id = CryptPreference.getOriginalDeviceId();
        // The first call stores a random UUID, and later calls read it back, so the id stays the
        // same.
        if (id.isEmpty()) {
            id = java.util.UUID.randomUUID().toString();
            CryptPreference.setOriginalDeviceId(id);
        }
        return id;
    }

    public static void registerWithGoogleCloudMessagingIfNeeded() {
        // Runs when no push token is stored yet or a re-registration was asked for.
        if (CryptPreference.getPushDeviceToken() == null || CryptPreference.getReregisterWithGCM()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Stores the new token, clears the re-register flag and the token status, then
                    // tells the server with the user's push preference. This runs on a separate
                    // thread so the caller is not held up.
                    CryptPreference.setPushDeviceToken(PushRegistration.register(instance));
                    CryptPreference.setReregisterWithGCM(false);
                    CryptPreference.setPushTokenStatus(null);
                    CommunicationManager.INSTANCE().registerForPushNotifications(CryptPreference.getAllowPushNotifications());
                }
            }, "pushRegistration").start();
        }
    }

    public static void reregisterWithGoogleCloudMessaging() {
        CryptPreference.setReregisterWithGCM(true);
        // With the database closed only the flag is set, and setReachedInbox runs the check later.
        if (DBManager.INSTANCE().isOpen()) {
            registerWithGoogleCloudMessagingIfNeeded();
        }
    }
}
