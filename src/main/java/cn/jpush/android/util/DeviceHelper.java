/*
 * Static device and environment helpers for a push client, with every method kept on the class
 * itself. They read permissions, manifest components, battery, screen, network and power state
 * from Android system services, start activities and broadcasts, and derive a device identifier.
 * Each text constant these methods use (intent actions, extra keys, system service names, log
 * text) comes from the strings table that the static initializer fills once at class load, so
 * every method depends on that table's index layout. checkPushSetup ties the manifest probes
 * together and may register a runtime PushReceiver, which unregisterPushReceiver can later remove.
 * Device identification falls back in steps: a telephony ID, then a Settings.Secure value, then a
 * hashed Wi-Fi MAC, then a stored or newly created ID.
 */
package cn.jpush.android.util;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import cn.jpush.android.AppConfig;
import cn.jpush.android.api.InstrumentedActivity;
import cn.jpush.android.api.InstrumentedListActivity;
import cn.jpush.android.popup.BaseMessage;
import cn.jpush.android.service.AlarmReceiver;
import cn.jpush.android.service.DownloadService;
import cn.jpush.android.service.PushReceiver;
import cn.jpush.android.service.PushService;
import cn.jpush.android.service.ServiceHelper;
import cn.jpush.android.service.ServiceInterface;
import cn.jpush.android.service.WakeLockManager;
import cn.jpush.android.ui.PushActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceHelper {

    /**
     * Table of 91 decoded constants that the methods below index by number. It is filled by the
     * static initializer before any method can run. Reordering or inserting entries would shift
     * every index and silently change intent actions, extra keys, preference keys and messages
     * across the class.
     */
    private static final String[] strings;
    /**
     * External-storage root joined with a decoded suffix, fixed at class load. getOrCreateUuid
     * reads and writes its file-based device ID at this path, so a storage change after loading is
     * not picked up.
     */
    private static final String storagePath;
    /**
     * Telephony IDs that getDeviceId2 will not accept, so it falls back to other sources. The
     * static initializer adds four entries, and the shown code never reassigns the list.
     */
    private static List<String> blockedDeviceIds;
    /**
     * Permissions that checkPushSetup treats as mandatory. Five are added at load, and
     * checkPushSetup appends the app's own package permission each time it reaches that step, so
     * later calls re-test the same names again.
     */
    private static final ArrayList<String> requiredPermissions;
    /**
     * Permissions whose absence only produces a warning in checkPushSetup and never fails it. One
     * entry is added at load.
     */
    private static final ArrayList<String> optionalPermissions;
    /**
     * Four more permissions checked after the required ones. A missing one logs a warning with an
     * extra suffix and never changes checkPushSetup's result.
     */
    private static final ArrayList<String> customPermissions;
    /**
     * One receiver instance, created lazily by registerPushReceiver and used by
     * unregisterPushReceiver to remove the same object. Nothing synchronizes access to it.
     */
    private static PushReceiver pushReceiver;

    /**
     * Multiplies by the display density and truncates toward zero with the int cast. For example,
     * 10 dip at density 1.5 gives 15, and 3 dip at density 1.5 gives 4 because 4.5 is cut down.
     */
    public static int dipToPx(Context context, float dip) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dip * density);
    }

    /**
     * Asks the package manager whether this app's own package holds the permission. A null context
     * or an empty permission name throws IllegalArgumentException with strings[80] instead of
     * returning false.
     */
    public static boolean hasPermission(Context context, String permission) {
        if (context == null || TextUtils.isEmpty(permission)) {
            throw new IllegalArgumentException(strings[80]);
        }
        return context.getPackageManager().checkPermission(permission, context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Checks whether some installed package defines the permission, which is not the same as this
     * app holding it. A NameNotFoundException maps to false. It applies the same argument rule as
     * hasPermission.
     */
    private static boolean isPermissionDefined(Context context, String permission) {
        if (context == null || TextUtils.isEmpty(permission)) {
            throw new IllegalArgumentException(strings[80]);
        }
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPermissionInfo(permission, PackageManager.GET_META_DATA);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Registering a null receiver for the battery action returns the last sticky intent without
     * subscribing to updates. The level extra is returned only while the status is charging or
     * full, otherwise -1. The result is also -1 when the level extra itself is absent.
     */
    public static int getBatteryLevelIfCharging(Context context) {
        Intent intent = context.registerReceiver((BroadcastReceiver) null,
                new IntentFilter(strings[0]));
        int status = intent.getIntExtra(strings[1], -1);
        boolean charging = status == BatteryManager.BATTERY_STATUS_CHARGING
                || status == BatteryManager.BATTERY_STATUS_FULL;
        if (charging) {
            return intent.getIntExtra(strings[2], -1);
        }
        return -1;
    }

    /**
     * Screen state comes from PowerManager.isScreenOn. The service name strings[84] is the same
     * one acquireWakeLock uses to get PowerManager.
     */
    public static boolean isScreenOn2(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(strings[84]);
        return pm.isScreenOn();
    }

    /**
     * Limits the query to this package, then compares each matching receiver's fully qualified
     * class name exactly. It returns true on the first match, and false when the list is empty or
     * no name matches.
     */
    private static boolean hasReceiverForAction(Context context, String receiverClass, String action) {
        PackageManager pm = context.getPackageManager();
        Intent intent = new Intent(action);
        intent.setPackage(context.getPackageName());
        List<ResolveInfo> receivers = pm.queryBroadcastReceivers(intent, 0);
        for (ResolveInfo receiver : receivers) {
            if (receiver.activityInfo != null && receiver.activityInfo.name.equals(receiverClass)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Resolves this package's entry activity using action strings[43] and category strings[21],
     * the same pair startMainActivity uses. It then loads the class and tests whether it extends
     * either instrumented base activity. Any resolution or class-loading failure counts as not
     * instrumented.
     */
    private static boolean isInstrumented(Context context) {
        try {
            Intent intent = new Intent(strings[43]);
            intent.setPackage(context.getPackageName());
            intent.addCategory(strings[21]);
            ResolveInfo resolveInfo = context.getPackageManager()
                    .resolveActivity(intent, 0);
            if (resolveInfo != null && resolveInfo.activityInfo != null) {
                Class<?> activityClass = Class.forName(resolveInfo.activityInfo.name);
                if (activityClass != null) {
                    return InstrumentedActivity.class.isAssignableFrom(activityClass)
                            || InstrumentedListActivity.class.isAssignableFrom(activityClass);
                }
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * The intent carries no package, so a service from any installed app that answers the action
     * makes this true. The boolean argument is not read.
     */
    private static boolean hasServiceForAction(Context context, String action, boolean lowercaseCheck) {
        PackageManager pm = context.getPackageManager();
        Intent intent = new Intent(action);
        List<ResolveInfo> services = pm.queryIntentServices(intent, 0);
        return !services.isEmpty();
    }

    /**
     * Adds this package's name as a category, so only receivers whose filters list that category
     * match. An empty result gives false. The boolean argument is not read.
     */
    public static boolean hasBroadcastReceiver(Context context, String action, boolean checkPackage) {
        PackageManager pm = context.getPackageManager();
        Intent intent = new Intent(action);
        intent.addCategory(context.getPackageName());
        List<ResolveInfo> receivers = pm.queryBroadcastReceivers(intent, 0);
        return !receivers.isEmpty();
    }

    /**
     * Looks up a manifest-declared receiver with this exact class name inside this package. Not
     * found maps to false. checkPushSetup and unregisterPushReceiver use it to tell a manifest
     * receiver from one registered at runtime.
     */
    public static boolean isReceiverDeclared(Context context, String receiverClass) {
        PackageManager pm = context.getPackageManager();
        ComponentName componentName = new ComponentName(context.getPackageName(), receiverClass);
        try {
            ActivityInfo activityInfo = pm.getReceiverInfo(componentName, PackageManager.GET_META_DATA);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Same lookup pattern as isReceiverDeclared, but for a service component in this package. A
     * missing declaration gives false rather than an exception.
     */
    private static boolean isServiceDeclared(Context context, String serviceClass) {
        PackageManager pm = context.getPackageManager();
        ComponentName componentName = new ComponentName(context.getPackageName(), serviceClass);
        try {
            pm.getServiceInfo(componentName, PackageManager.GET_META_DATA);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Same lookup pattern for an activity component in this package, with NameNotFoundException
     * mapped to false.
     */
    private static boolean isActivityDeclared(Context context, String activityClass) {
        PackageManager pm = context.getPackageManager();
        ComponentName componentName = new ComponentName(context.getPackageName(), activityClass);
        try {
            ActivityInfo activityInfo = pm.getActivityInfo(componentName, PackageManager.GET_META_DATA);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Uses getApplicationInfo with no flags purely as an existence probe. An absent package raises
     * NameNotFoundException, which becomes false.
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getApplicationInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Returns the package's launcher intent. It returns null when the package is not installed,
     * and also when getLaunchIntentForPackage finds no launcher activity. The package info fetched
     * first only serves the null check.
     */
    private static Intent getLaunchIntent(Context context, String packageName) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(packageName, 256);
            if (packageInfo != null) {
                return pm.getLaunchIntentForPackage(packageName);
            }
            return null;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Resolves this package's entry activity and starts it in a new task, which a non-Activity
     * context requires. If nothing resolves, resolveInfo is null and reading its activityInfo
     * throws NullPointerException to the caller.
     */
    public static void startMainActivity(Context context) {
        Intent intent = new Intent(strings[43]);
        String packageName = context.getPackageName();
        intent.setPackage(packageName);
        if (!StringUtil2.isEmpty(null)) {
            intent.putExtra(strings[34], (String) null);
        }
        intent.addCategory(strings[21]);
        PackageManager pm = context.getPackageManager();
        ResolveInfo resolveInfo = pm.resolveActivity(intent, 0);
        StringBuilder logBuilder = new StringBuilder(strings[44]);
        logBuilder.append(resolveInfo.activityInfo.name);
        logBuilder.toString();
        Logger.init();
        // Sets the resolved class explicitly, so the start targets that one activity even if the
        // action and category could match others.
        intent.setClassName(packageName, resolveInfo.activityInfo.name);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Starts an app by package name, using its launcher intent when it has one and otherwise an
     * explicit intent for componentName with category strings[21]. A null context throws
     * IllegalArgumentException. The result is false for an empty package name, for no launcher
     * intent with no component name, or when startActivity throws, for example when no activity is
     * found.
     */
    public static boolean startComponent(Context context, String packageName, String componentName) {
        if (context == null) {
            throw new IllegalArgumentException(strings[23]);
        }
        if (TextUtils.isEmpty(packageName)) {
            StringBuilder logBuilder = new StringBuilder(strings[22]);
            logBuilder.append(packageName);
            logBuilder.toString();
            Logger.release();
            return false;
        }
        boolean started = false;
        Intent intent = getLaunchIntent(context, packageName);
        try {
            if (intent == null) {
                if (TextUtils.isEmpty(componentName)) {
                    Logger.drain();
                    return false;
                }
                intent = new Intent();
                intent.setClassName(packageName, componentName);
                intent.addCategory(strings[21]);
            }
            // NEW_TASK is set on both paths because the caller's context may be a service or
            // application context.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            started = true;
        } catch (Exception e) {
            Logger.recover();
        }
        // started becomes true only when startActivity returns without throwing, so a caught
        // failure returns false.
        return started;
    }

    /**
     * External storage counts as mounted only when its state string equals strings[45]. Any other
     * state returns false after logging. getOrCreateUuid uses this to choose between preferences
     * and the file path.
     */
    public static boolean isSdCardMounted() {
        if (Environment.getExternalStorageState().equals(strings[45])) {
            return true;
        }
        Logger.drain();
        return false;
    }

    /**
     * Joins the type name and subtype name with no separator. For example, a type of "MOBILE" with
     * subtype "LTE" gives "MOBILELTE", and an empty subtype returns the type alone. With no active
     * network or no type name it returns strings[83].
     */
    public static String getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(strings[52]);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork == null) {
            return strings[83];
        }
        String typeName = activeNetwork.getTypeName();
        String subtypeName = activeNetwork.getSubtypeName();
        if (typeName == null) {
            return strings[83];
        }
        if (subtypeName != null) {
            StringBuilder typeBuilder = new StringBuilder();
            typeBuilder.append(typeName);
            typeBuilder.append(subtypeName);
            return typeBuilder.toString();
        }
        return typeName;
    }

    /**
     * Returns only the upper-cased type name, without the subtype. When there is no active network
     * it returns an empty string rather than strings[83] as getNetworkType does.
     */
    public static String getNetworkTypeUpper(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(strings[52]);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork == null) {
            return "";
        }
        String typeName = activeNetwork.getTypeName();
        return typeName.toUpperCase();
    }

    /**
     * Counts the device as connected only when an active network exists and that network reports
     * isConnected. A network that is still connecting returns false.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(strings[52]);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * Opens the handler registered for action strings[55] and MIME type strings[56], passing a
     * file URI built from the given path. The path is used as given, with no check that the file
     * exists.
     */
    public static void installApk(Context context, String apkPath) {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(strings[55]);
        Uri apkUri = Uri.fromFile(new File(apkPath));
        intent.setDataAndType(apkUri, strings[56]);
        context.startActivity(intent);
    }

    /**
     * Creates a partial wake lock tagged strings[85] and stores it in the shared WakeLockManager,
     * replacing whatever lock the manager held before. It then acquires it with no timeout if it
     * is not already held. Because the stored lock is replaced, releaseWakeLock only reaches the
     * newest one, and the lock stays held until that call.
     */
    public static void acquireWakeLock(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(strings[84]);
        PowerManager.WakeLock wakeLock = pm.newWakeLock(
                PowerManager.ON_AFTER_RELEASE | PowerManager.PARTIAL_WAKE_LOCK,
                strings[85]);
        WakeLockManager.getInstance().setWakeLock(wakeLock);
        PowerManager.WakeLock currentLock = WakeLockManager.getInstance().getWakeLock();
        if (!currentLock.isHeld()) {
            WakeLockManager.getInstance().getWakeLock().acquire();
        }
        Logger.drain();
    }

    /**
     * Releases the manager's current lock only if it is held. Calling this twice, or before any
     * acquire, does nothing beyond logging when a lock object exists.
     */
    public static void releaseWakeLock() {
        PowerManager.WakeLock wakeLock = WakeLockManager.getInstance().getWakeLock();
        if (wakeLock != null) {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
            Logger.drain();
        }
    }

    public static short getStoredShort(Context context) {
        return PrefsUtil.getStoredShort(context);
    }

    /**
     * Forwards a message to its target app as a broadcast carrying its id, content, content type,
     * title and extras, plus the file path when the message has one. The category is
     * message.appPackage, and the receiver permission is strings[33] formatted with that package,
     * so only that app's receivers holding the permission get it. After sending, status 1018 is
     * reported for message.messageId. Any exception is swallowed, and then the status is not
     * reported.
     */
    public static void sendPushBroadcast(Context context, BaseMessage message) {
        try {
            Intent intent = new Intent(strings[31]);
            intent.putExtra(strings[35], message.pushId);
            intent.putExtra(strings[38], message.content);
            intent.putExtra(strings[32], message.contentType);
            intent.putExtra(strings[37], message.title);
            intent.putExtra(strings[34], message.extras);
            if (message.hasFilePath()) {
                intent.putExtra(strings[36], message.filePath);
            }
            intent.addCategory(message.appPackage);
            String permission = String.format(strings[33], message.appPackage);
            context.sendBroadcast(intent, permission);
            StringBuilder logBuilder = new StringBuilder(strings[30]);
            logBuilder.append(String.format(strings[33], message.appPackage));
            logBuilder.toString();
            Logger.init();
            ServiceInterface.reportStatus(message.messageId, 1018, context);
        } catch (Exception e) {
            e.getMessage();
            Logger.sync();
        }
    }

    /**
     * Builds but does not start an intent with action strings[68], this package as its category,
     * and NEW_TASK set. It carries the message and the tcpMode flag as extras. This is the same
     * action and category that checkPushSetup queries activities for.
     */
    public static Intent buildPushIntent(Context context, BaseMessage message, boolean tcpMode) {
        Intent intent = new Intent();
        intent.putExtra(strings[82], tcpMode);
        intent.putExtra(strings[81], message);
        intent.setAction(strings[68]);
        intent.addCategory(context.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * Reads the int preference under strings[16] with a default of 0. Only the value 1 counts as
     * enabled, and an info line is logged in that case.
     */
    public static boolean isPushEnabled(Context context) {
        int enabled = PrefsUtil.getInt(context, strings[16], 0);
        boolean result = enabled == 1;
        if (result) {
            Logger.info(strings[14], strings[15]);
        }
        return result;
    }

    /**
     * Checks the current day and hour against stored settings. With no strings[13] value the
     * result is false. With that value present but an empty strings[11] value, the result is true.
     * Any exception, such as a non-digit day or hour, returns true.
     */
    public static boolean isWithinActiveHours(Context context) {
        try {
            String activeHours = PrefsUtil.getString(context, strings[13], "");
            if (activeHours.equals("")) {
                Logger.init();
            } else {
                String hoursInfo = PrefsUtil.getString(context, strings[11], "");
                boolean noHours = StringUtil2.isEmpty(hoursInfo);
                if (noHours) {
                    Logger.init();
                    return true;
                }
                StringBuilder logBuilder = new StringBuilder(strings[12]);
                logBuilder.append(hoursInfo);
                logBuilder.toString();
                Logger.init();
                String[] parts = hoursInfo.split("");
                String daysPart = parts[0];
                String timePart = parts[1];
                char[] daysArray = daysPart.toCharArray();
                String[] timeParts = timePart.split(strings[10]);
                Calendar calNow = Calendar.getInstance();
                int currentDayOfWeek = calNow.get(Calendar.DAY_OF_WEEK);
                int currentHour = calNow.get(Calendar.HOUR_OF_DAY);
                // Each day character d matches when Calendar.DAY_OF_WEEK equals d + 1; Calendar
                // counts Sunday as 1, so 0 stands for Sunday and 1 for Monday. The hour range,
                // split on strings[10], is inclusive at both ends. For example, a start of 8 and
                // an end of 20 accepts every minute from 08:00 through 20:59.
                for (char dayChar : daysArray) {
                    String dayStr = String.valueOf(dayChar);
                    int dayNum = Integer.valueOf(dayStr);
                    dayNum = dayNum + 1;
                    if (currentDayOfWeek == dayNum) {
                        int startHour = Integer.valueOf(timeParts[0]);
                        int endHour = Integer.valueOf(timeParts[1]);
                        if (currentHour >= startHour && currentHour <= endHour) {
                            return true;
                        }
                    }
                }
            }
            return false;
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Reads a JSON quiet window under strings[88] and tests the current local time against it. An
     * empty preference, malformed JSON, any missing field (read as -1), a minute above 59 or an
     * hour above 23 makes the result false.
     */
    public static boolean isInQuietHours(Context context) {
        String quietTimeJson = PrefsUtil.getString(context, strings[88], "");
        if (!TextUtils.isEmpty(quietTimeJson)) {
            try {
                JSONObject json = new JSONObject(quietTimeJson);
                int startHour = json.optInt(strings[89], -1);
                int startMinute = json.optInt(strings[86], -1);
                int endHour = json.optInt(strings[87], -1);
                int endMinute = json.optInt(strings[90], -1);
                if (startHour < 0 || startMinute < 0 || endHour < 0 || endMinute < 0) {
                    return false;
                }
                if (startMinute > 59 || endMinute > 59) {
                    return false;
                }
                if (startHour > 23 || endHour > 23) {
                    return false;
                }
                Calendar now = Calendar.getInstance();
                int currentHour = now.get(Calendar.HOUR_OF_DAY);
                int currentMinute = now.get(Calendar.MINUTE);
                // Window inside one day: hours strictly between start and end match outright. On
                // the boundary hours, the minute checks apply and both ends are inclusive. For
                // 09:30–17:15, 12:00 matches, 09:29 does not, 17:15 matches and 17:16 does not.
                if (startHour < endHour) {
                    if (currentHour > startHour && currentHour < endHour) {
                        return true;
                    }
                    if (currentHour != startHour || currentMinute < startMinute) {
                        if (currentHour != endHour || currentMinute > endMinute) {
                            return false;
                        }
                    }
                    return true;
                } else if (startHour == endHour) {
                    return currentHour == startHour && currentMinute >= startMinute && currentMinute <= endMinute;
                } else if (startHour > endHour) {
                    if (currentHour > startHour && currentHour <= 23) {
                        return true;
                    }
                    if (currentHour >= 0 && currentHour < endHour) {
                        return true;
                    }
                    if (currentHour != startHour || currentMinute < startMinute) {
                        if (currentHour != endHour || currentMinute > endMinute) {
                            return false;
                        }
                    }
                    return true;
                }
            } catch (JSONException e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Registers the one shared PushReceiver at runtime for five filters: two plain actions, two
     * actions limited to data scheme strings[29], and strings[27] limited to this package's
     * category with priority 1000 for ordered broadcasts. An exception inside the try silently
     * stops the remaining registrations, while the ones already made stay active. Calling this
     * twice registers the same receiver again.
     */
    private static void registerPushReceiver(Context context) {
        Logger.init();
        if (pushReceiver == null) {
            pushReceiver = new PushReceiver();
        }
        IntentFilter actionFilter = new IntentFilter(strings[25]);
        context.registerReceiver(pushReceiver, actionFilter);
        IntentFilter secondActionFilter = new IntentFilter(strings[28]);
        context.registerReceiver(pushReceiver, secondActionFilter);
        try {
            IntentFilter dataSchemeFilter = new IntentFilter(strings[26]);
            dataSchemeFilter.addDataScheme(strings[29]);
            IntentFilter secondDataSchemeFilter = new IntentFilter(strings[24]);
            secondDataSchemeFilter.addDataScheme(strings[29]);
            IntentFilter priorityFilter = new IntentFilter(strings[27]);
            priorityFilter.setPriority(1000);
            priorityFilter.addCategory(context.getPackageName());
            context.registerReceiver(pushReceiver, dataSchemeFilter);
            context.registerReceiver(pushReceiver, secondDataSchemeFilter);
            context.registerReceiver(pushReceiver, priorityFilter);
        } catch (Exception e) {
            // ignored
        }
    }

    /**
     * Unregisters only when PushReceiver is not declared in the manifest, which is the case where
     * checkPushSetup registers it at runtime. unregisterReceiver throws if the receiver was never
     * registered with this context, and that exception is caught. The field keeps its instance
     * afterward.
     */
    public static void unregisterPushReceiver(Context context) {
        if (pushReceiver != null && !isReceiverDeclared(context, PushReceiver.class.getCanonicalName())) {
            try {
                context.unregisterReceiver(pushReceiver);
            } catch (Exception e) {
                e.getMessage();
                Logger.sync();
            }
        }
    }

    /**
     * Validates the manifest setup and returns true only when the component chain passes and an
     * app key is set. Component checks run in a fixed order and the first failure ends the chain:
     * PushService must be declared, then services must answer strings[72] and strings[76], then
     * the PushReceiver branch runs. The app-key and instrumented-activity checks run on every
     * path, and the latter only warns.
     */
    public static boolean checkPushSetup(Context context) {
        Logger.debug(strings[14], strings[63]);
        boolean componentsValid;
        if (!isServiceDeclared(context, PushService.class.getCanonicalName())) {
            Logger.error(strings[14], new StringBuilder(strings[65]).append(PushService.class.getCanonicalName()).toString());
            componentsValid = false;
        } else if (!hasServiceForAction(context, strings[72], false)) {
            Logger.error(strings[14], strings[75]);
            componentsValid = false;
        } else if (!hasServiceForAction(context, strings[76], false)) {
            Logger.error(strings[14], strings[78]);
            componentsValid = false;
        } else {
            isServiceDeclared(context, DownloadService.class.getCanonicalName());
            componentsValid = true;
            // With PushReceiver declared, a warning is logged if it also answers strings[73]. It
            // then requires a category-matched receiver for strings[27], then a declared
            // AlarmReceiver, and then the app permission.
            if (isReceiverDeclared(context, PushReceiver.class.getCanonicalName())) {
                if (hasReceiverForAction(context, PushReceiver.class.getCanonicalName(), strings[73])) {
                    Logger.warn(strings[14], strings[71]);
                }
                if (!hasBroadcastReceiver(context, strings[27], true)) {
                    Logger.error(strings[14], strings[64]);
                    componentsValid = false;
                } else if (!isReceiverDeclared(context, AlarmReceiver.class.getCanonicalName())) {
                    Logger.error(strings[14],
                            new StringBuilder(strings[79]).append(AlarmReceiver.class.getCanonicalName()).toString());
                    componentsValid = false;
                } else {
                    isActivityDeclared(context, PushActivity.class.getCanonicalName());
                    PackageManager pm = context.getPackageManager();
                    Intent intent = new Intent(strings[68]);
                    intent.addCategory(context.getPackageName());
                    pm.queryIntentActivities(intent, 0);
                    // The app's own permission name is its package name plus strings[66]. For
                    // package "a.b" it is "a.b" followed by that suffix. Some installed package
                    // must define it before it is added to requiredPermissions and checked for
                    // holding.
                    String packagePermission = context.getPackageName() + strings[66];
                    if (!isPermissionDefined(context, packagePermission)) {
                        Logger.error(strings[14], new StringBuilder(strings[70]).append(packagePermission).toString());
                        componentsValid = false;
                    } else {
                        requiredPermissions.add(packagePermission);
                        // Stops at the first required permission the application context lacks,
                        // which fails the check. Optional and custom permissions are only checked
                        // when every required one is held, and they only add warnings.
                        for (String permission : requiredPermissions) {
                            if (!hasPermission(context.getApplicationContext(), permission)) {
                                Logger.error(strings[14], new StringBuilder(strings[62]).append(permission).toString());
                                componentsValid = false;
                                break;
                            }
                        }
                        if (componentsValid) {
                            for (String permission : optionalPermissions) {
                                if (!hasPermission(context.getApplicationContext(), permission)) {
                                    Logger.warn(strings[14], new StringBuilder(strings[67]).append(permission).toString());
                                }
                            }
                            for (String permission : customPermissions) {
                                if (!hasPermission(context.getApplicationContext(), permission)) {
                                    Logger.warn(strings[14],
                                            new StringBuilder(strings[67]).append(permission).append(strings[74]).toString());
                                }
                            }
                        }
                    }
                }
            } else {
                // Without a declared receiver, register one at runtime.
                Logger.error(strings[14], new StringBuilder(strings[79]).append(PushReceiver.class.getCanonicalName()).toString());
                // componentsValid stays true on this path, so a receiver missing from the manifest
                // does not by itself fail the check. The runtime registration uses the context
                // passed in here.
                registerPushReceiver(context);
            }
        }
        boolean hasAppKey;
        // AppConfig.appKey is read at call time, so it must be set before this method runs, or the
        // result is false with a warning.
        if (!StringUtil2.isEmpty(AppConfig.appKey)) {
            hasAppKey = true;
        } else {
            Logger.warn(strings[14], strings[69]);
            hasAppKey = false;
        }
        if (!isInstrumented(context)) {
            Logger.warn(strings[14], strings[77]);
        }
        return hasAppKey && componentsValid;
    }

    /**
     * Hashes the string with the algorithm named strings[61], using only the low 8 bits of each
     * char as input. Each digest byte is appended as lowercase hex from Integer.toHexString. Any
     * exception, such as an unknown algorithm name, gives an empty string.
     */
    private static String md5Hex(String value) {
        try {
            MessageDigest digest = MessageDigest.getInstance(strings[61]);
            char[] chars = value.toCharArray();
            byte[] bytes = new byte[chars.length];
            // The (byte) cast keeps the low byte of each char. 'A' (65) stays 65, but U+0141 also
            // becomes 0x41, so chars above 255 lose their high byte before hashing.
            for (int i = 0; i < chars.length; i++) {
                bytes[i] = (byte) chars[i];
            }
            byte[] hashed = digest.digest(bytes);
            StringBuffer buffer = new StringBuffer();
            for (int i = 0; i < hashed.length; i++) {
                // Masking with 0xFF turns a signed byte such as -1 into 255 before the hex
                // conversion. That gives "ff" instead of the sign-extended "ffffffff".
                int current = hashed[i] & 0xFF;
                if (current < 16) {
                    buffer.append("");
                }
                buffer.append(Integer.toHexString(current));
            }
            return buffer.toString();
        } catch (Exception e) {
            Logger.drain();
            return "";
        }
    }

    /**
     * Hashes the Wi-Fi MAC address joined directly with Build.MODEL. It returns null when no
     * non-empty MAC is available or when any call throws, for example when the Wi-Fi service is
     * unavailable. getFallbackDeviceId treats that null as the signal to try the stored ID.
     */
    private static String getMacAddressId(Context context) {
        String deviceId = null;
        try {
            WifiManager wifiManager = (WifiManager) context.getSystemService(strings[54]);
            String macAddress = wifiManager.getConnectionInfo().getMacAddress();
            if (macAddress != null && !macAddress.equals("")) {
                StringBuilder logBuilder = new StringBuilder(strings[53]);
                logBuilder.append(macAddress);
                logBuilder.toString();
                Logger.init();
                deviceId = DeviceHelper.md5Hex(macAddress + Build.MODEL);
            }
        } catch (Exception e) {
            Logger.shutdown();
        }
        return deviceId;
    }

    /**
     * Returns a persisted device ID from the first source that has one, starting with the private
     * preferences file strings[59]. Without mounted external storage, it creates a random UUID in
     * that same file. With storage mounted, it tries the PrefsUtil value under strings[58], then
     * the first line of the file at storagePath, and finally generates a new ID that it saves to
     * both places.
     */
    private static String getOrCreateUuid(Context context) {
        String deviceId;
        Logger.drain();
        SharedPreferences defaultPrefs = context.getSharedPreferences(strings[59], Context.MODE_PRIVATE);
        deviceId = defaultPrefs.getString(strings[60], null);
        if (StringUtil2.isEmpty(deviceId)) {
            if (!DeviceHelper.isSdCardMounted()) {
                SharedPreferences prefs = context.getSharedPreferences(strings[59], Context.MODE_PRIVATE);
                deviceId = prefs.getString(strings[60], null);
                if (deviceId == null) {
                    UUID uuid = UUID.randomUUID();
                    deviceId = uuid.toString();
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString(strings[60], deviceId);
                    // commit writes synchronously, so the new ID is on disk before it is returned.
                    // A later call then finds it through the first preference read.
                    editor.commit();
                }
            } else {
                deviceId = PrefsUtil.getString(context, strings[58], null);
                if (deviceId == null) {
                    File uuidFile = new File(storagePath);
                    if (uuidFile.exists()) {
                        try {
                            FileInputStream fis = new FileInputStream(uuidFile);
                            ArrayList<String> lines = FileUtil2.readLines(fis);
                            // An empty file falls through to generating a new ID. The
                            // FileOutputStream below then truncates the file and writes that ID
                            // over its content.
                            if (lines.size() > 0) {
                                deviceId = lines.get(0);
                                // An ID found in the file is copied into PrefsUtil, so later calls
                                // stop at the PrefsUtil read and do not open the file again.
                                PrefsUtil.putString(context, strings[58], deviceId);
                                StringBuilder logBuilder = new StringBuilder(strings[57]);
                                logBuilder.append(deviceId);
                                logBuilder.toString();
                                Logger.init();
                                return deviceId;
                            }
                        } catch (FileNotFoundException e) {
                            // ignored
                        }
                    }
                    StringBuilder timeBuilder = new StringBuilder();
                    // The name-based UUID is computed from the decimal text of the current
                    // millisecond time. nameUUIDFromBytes is deterministic, so two runs in the
                    // same millisecond produce the same UUID before StringUtil2.encode.
                    long time = System.currentTimeMillis();
                    timeBuilder.append(time);
                    String timeStr = timeBuilder.toString();
                    byte[] bytes = timeStr.getBytes();
                    UUID uuid = UUID.nameUUIDFromBytes(bytes);
                    String uuidStr = uuid.toString();
                    deviceId = StringUtil2.encode(uuidStr);
                    PrefsUtil.putString(context, strings[58], deviceId);
                    try {
                        // If the file cannot be created, the ID is still returned and kept in
                        // PrefsUtil, but not written to external storage. createNewFile returning
                        // false for an existing file is not an error here.
                        uuidFile.createNewFile();
                    } catch (IOException e) {
                        Logger.shutdown();
                        return deviceId;
                    }
                    FileOutputStream fos = null;
                    try {
                        fos = new FileOutputStream(uuidFile);
                        byte[] deviceBytes = deviceId.getBytes();
                        fos.write(deviceBytes);
                        fos.flush();
                        Logger.init();
                    } catch (IOException e) {
                        Logger.shutdown();
                    } finally {
                        if (fos != null) {
                            try {
                                fos.close();
                            } catch (IOException e) {
                                // ignored
                            }
                        }
                    }
                }
            }
        }
        return deviceId;
    }

    /**
     * Prefers the MAC-based hash, then the stored or created ID. It returns an empty string rather
     * than null when both fail, so callers get a non-null value on this path.
     */
    public static String getFallbackDeviceId(Context context) {
        String macAddressId = getMacAddressId(context);
        boolean noMacAddressId = StringUtil2.isEmpty(macAddressId);
        if (noMacAddressId) {
            String uuid = getOrCreateUuid(context);
            if (uuid != null) {
                return uuid;
            } else {
                return "";
            }
        } else {
            return macAddressId;
        }
    }

    /**
     * Uses the telephony device ID only when the app holds permission strings[20] and the ID is
     * acceptable. Otherwise it reads the Settings.Secure value under strings[19], and falls back
     * to getFallbackDeviceId when that value is empty or, after lower-casing, equals strings[18].
     * Any exception switches directly to getOrCreateUuid and skips the MAC route.
     */
    public static String getDeviceId2(Context context) {
        String deviceId = null;
        try {
            if (DeviceHelper.hasPermission(context, strings[20])) {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(strings[17]);
                deviceId = tm.getDeviceId();
            }
            boolean isBlocked = false;
            // An ID counts as acceptable only if it is non-empty, has at least 10 characters and
            // is not in blockedDeviceIds. A 9-character value is handled the same way as a blocked
            // one.
            if (!StringUtil2.isEmpty(deviceId) && deviceId.length() >= 10) {
                for (int i = 0; i < blockedDeviceIds.size(); i = i + 1) {
                    String blockedId = blockedDeviceIds.get(i);
                    if (deviceId.equals(blockedId)) {
                        isBlocked = true;
                        break;
                    }
                }
            } else {
                isBlocked = true;
            }
            if (isBlocked) {
                deviceId = Settings.Secure.getString(context.getContentResolver(), strings[19]);
                boolean needsFallback = StringUtil2.isEmpty(deviceId);
                if (!needsFallback) {
                    String lowerId = deviceId.toLowerCase();
                    needsFallback = strings[18].equals(lowerId);
                }
                if (needsFallback) {
                    deviceId = DeviceHelper.getFallbackDeviceId(context);
                }
            }
        } catch (Exception e) {
            Logger.shutdown();
            deviceId = DeviceHelper.getOrCreateUuid(context);
        }
        return deviceId;
    }

    /**
     * Builds a flat record whose fields are separated by strings[6], in this order: version,
     * model, the ServiceHelper value for strings[9], Build.DEVICE, channel, regId, the
     * apk-location flag and screen size. The record has no keys, so each field's position is its
     * only label.
     */
    public static String getDeviceInfo(Context context, String regId) {
        StringBuilder infoBuilder = new StringBuilder();
        String versionRelease = Build.VERSION.RELEASE;
        String sdkInt = Integer.toString(Build.VERSION.SDK_INT);
        StringBuilder sdkBuilder = new StringBuilder();
        // The release and the SDK level are joined with no separator. For example, "11" and 30
        // give "1130".
        sdkBuilder.append(versionRelease);
        sdkBuilder.append(sdkInt);
        String phoneVersion = sdkBuilder.toString();
        infoBuilder.append(phoneVersion);
        infoBuilder.append(strings[6]);
        String phoneModel = Build.MODEL;
        infoBuilder.append(phoneModel);
        infoBuilder.append(strings[6]);
        String phoneId = ServiceHelper.getValue(context, strings[9], strings[3]);
        infoBuilder.append(phoneId);
        infoBuilder.append(strings[6]);
        String phoneBrand = Build.DEVICE;
        infoBuilder.append(phoneBrand);
        infoBuilder.append(strings[6]);
        String channel = AppConfig.channel;
        boolean noChannel = StringUtil2.isEmpty(channel);
        // An unset channel becomes a single space, so its field is never empty between separators.
        if (noChannel) {
            channel = " ";
        }
        infoBuilder.append(channel);
        infoBuilder.append(strings[6]);
        infoBuilder.append(regId);
        infoBuilder.append(strings[6]);
        ApplicationInfo appInfo = context.getApplicationInfo();
        String sourceDir = appInfo.sourceDir;
        // apkType is 1 only when sourceDir starts with strings[7]. Paths starting with strings[8],
        // other paths and an empty sourceDir all leave it at 0, and they differ only in what is
        // logged.
        int apkType = 0;
        if (!StringUtil2.isEmpty(sourceDir)) {
            StringBuilder logBuilder = new StringBuilder(strings[5]);
            logBuilder.append(sourceDir);
            logBuilder.toString();
            Logger.drain();
            if (sourceDir.startsWith(strings[7])) {
                apkType = 1;
            } else if (!sourceDir.startsWith(strings[8])) {
                Logger.init();
            }
        } else {
            Logger.sync();
        }
        infoBuilder.append(apkType);
        infoBuilder.append(strings[6]);
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        if (metrics == null) {
            infoBuilder.append(strings[4]);
        } else {
            // Width and height are concatenated with no separator. For example, 1080 and 1920 give
            // "10801920". A null metrics object writes strings[4] instead.
            String widthPixels = metrics.widthPixels + "";
            String heightPixels = metrics.heightPixels + "";
            String screenSize = widthPixels + heightPixels;
            infoBuilder.append(screenSize);
        }
        return infoBuilder.toString();
    }

    /**
     * Puts the version, model, ID, device and channel values built as in getDeviceInfo into a
     * JSONObject, and adds the network type and regId, but not the apk flag or screen size. A null
     * regId just leaves its key out, because JSONObject.put removes a key given a null value. A
     * JSONException is swallowed, and the fields put before it stay in the result.
     */
    public static String getDeviceInfoJson(Context context, String regId) {
        String versionRelease = Build.VERSION.RELEASE;
        String sdkInt = Integer.toString(Build.VERSION.SDK_INT);
        StringBuilder sdkBuilder = new StringBuilder();
        sdkBuilder.append(versionRelease);
        sdkBuilder.append(sdkInt);
        String phoneVersion = sdkBuilder.toString();
        String phoneModel = Build.MODEL;
        String deviceId = ServiceHelper.getValue(context, strings[9], strings[3]);
        String phoneBrand = Build.DEVICE;
        String channel = AppConfig.channel;
        boolean noChannel = StringUtil2.isEmpty(channel);
        if (noChannel) {
            channel = " ";
        }
        String networkType = getNetworkType(context);
        JSONObject infoJson = new JSONObject();
        try {
            infoJson.put(strings[46], phoneVersion);
            infoJson.put(strings[47], phoneModel);
            infoJson.put(strings[3], deviceId);
            infoJson.put(strings[51], phoneBrand);
            infoJson.put(strings[50], channel);
            infoJson.put(strings[48], networkType);
            infoJson.put(strings[49], regId);
        } catch (JSONException e) {
            // ignored
        }
        return infoJson.toString();
    }

    /**
     * Reads a header of at least 6 bytes: a big-endian 16-bit value from bytes 0–1, the unsigned
     * bytes 2 and 3, and another big-endian 16-bit value from bytes 4–5. It returns byte 3, or -1
     * for null or shorter input. For example, bytes 01 02 05 07 00 10 give 258, 5, 7 and 16 and
     * return 7.
     */
    public static int parseHeader(byte[] data) {
        int length = -1;
        if (data != null && data.length >= 6) {
            int packageId = 0;
            for (int i = 0; i < 2; i = i + 1) {
                // Shift-and-add builds the value most significant byte first. With bytes 01 02,
                // the first pass gives 0<<8 + 1 = 1 and the second gives 1<<8 + 2 = 258.
                int shifted = packageId << 8;
                // Masking with 0xFF keeps bytes above 127 positive. Byte 0xFF adds 255 instead of
                // -1.
                int currentByte = data[i] & 0xFF;
                packageId = shifted + currentByte;
            }
            int command = data[2] & 0xFF;
            int flags = data[3] & 0xFF;
            int tcpHeaderLen = 0;
            for (int i = 0; i < 2; i = i + 1) {
                int shifted = tcpHeaderLen << 8;
                int currentByte = data[i + 4] & 0xFF;
                tcpHeaderLen = shifted + currentByte;
            }
            StringBuilder logBuilder = new StringBuilder(strings[41]);
            logBuilder.append(packageId);
            logBuilder.append(strings[39]);
            logBuilder.append(command);
            logBuilder.append(strings[42]);
            logBuilder.append(flags);
            logBuilder.append(strings[40]);
            logBuilder.append(tcpHeaderLen);
            logBuilder.toString();
            Logger.init();
            length = flags;
        } else {
            length = -1;
        }
        return length;
    }

    static {
        // Fills the 91-entry table in index order. Each pass decodes the current key through
        // toXorChars and decryptChars, stores the result at index, then sets the next key and
        // index. Case 90 publishes the table, builds the device-ID block list, storagePath and the
        // three permission lists, and leaves the loop.
        String key = "";
        int index = 0;
        String[] decoded = new String[91];
        char[] chars;
        String result;
        decode:
        while (true) {
            chars = toXorChars(key);
            result = decryptChars(chars);
            switch (index) {
                case 0: {
                    decoded[0] = result;
                    key = "";
                    index = 1;
                    continue;
                }
                case 1: {
                    decoded[1] = result;
                    key = "";
                    index = 2;
                    continue;
                }
                case 2: {
                    decoded[2] = result;
                    key = "";
                    index = 3;
                    continue;
                }
                case 3: {
                    decoded[3] = result;
                    key = "";
                    index = 4;
                    continue;
                }
                case 4: {
                    decoded[4] = result;
                    key = "";
                    index = 5;
                    continue;
                }
                case 5: {
                    decoded[5] = result;
                    key = "";
                    index = 6;
                    continue;
                }
                case 6: {
                    decoded[6] = result;
                    key = "";
                    index = 7;
                    continue;
                }
                case 7: {
                    decoded[7] = result;
                    key = "";
                    index = 8;
                    continue;
                }
                case 8: {
                    decoded[8] = result;
                    key = "";
                    index = 9;
                    continue;
                }
                case 9: {
                    decoded[9] = result;
                    key = "";
                    index = 10;
                    continue;
                }
                case 10: {
                    decoded[10] = result;
                    key = "";
                    index = 11;
                    continue;
                }
                case 11: {
                    decoded[11] = result;
                    key = "";
                    index = 12;
                    continue;
                }
                case 12: {
                    decoded[12] = result;
                    key = "";
                    index = 13;
                    continue;
                }
                case 13: {
                    decoded[13] = result;
                    key = "";
                    index = 14;
                    continue;
                }
                case 14: {
                    decoded[14] = result;
                    key = "";
                    index = 15;
                    continue;
                }
                case 15: {
                    decoded[15] = result;
                    key = "";
                    index = 16;
                    continue;
                }
                case 16: {
                    decoded[16] = result;
                    key = "";
                    index = 17;
                    continue;
                }
                case 17: {
                    decoded[17] = result;
                    key = "";
                    index = 18;
                    continue;
                }
                case 18: {
                    decoded[18] = result;
                    key = "";
                    index = 19;
                    continue;
                }
                case 19: {
                    decoded[19] = result;
                    key = "";
                    index = 20;
                    continue;
                }
                case 20: {
                    decoded[20] = result;
                    key = "";
                    index = 21;
                    continue;
                }
                case 21: {
                    decoded[21] = result;
                    key = "";
                    index = 22;
                    continue;
                }
                case 22: {
                    decoded[22] = result;
                    key = "";
                    index = 23;
                    continue;
                }
                case 23: {
                    decoded[23] = result;
                    key = "";
                    index = 24;
                    continue;
                }
                case 24: {
                    decoded[24] = result;
                    key = "";
                    index = 25;
                    continue;
                }
                case 25: {
                    decoded[25] = result;
                    key = "";
                    index = 26;
                    continue;
                }
                case 26: {
                    decoded[26] = result;
                    key = "";
                    index = 27;
                    continue;
                }
                case 27: {
                    decoded[27] = result;
                    key = "";
                    index = 28;
                    continue;
                }
                case 28: {
                    decoded[28] = result;
                    key = "";
                    index = 29;
                    continue;
                }
                case 29: {
                    decoded[29] = result;
                    key = "";
                    index = 30;
                    continue;
                }
                case 30: {
                    decoded[30] = result;
                    key = "";
                    index = 31;
                    continue;
                }
                case 31: {
                    decoded[31] = result;
                    key = "";
                    index = 32;
                    continue;
                }
                case 32: {
                    decoded[32] = result;
                    key = "";
                    index = 33;
                    continue;
                }
                case 33: {
                    decoded[33] = result;
                    key = "";
                    index = 34;
                    continue;
                }
                case 34: {
                    decoded[34] = result;
                    key = "";
                    index = 35;
                    continue;
                }
                case 35: {
                    decoded[35] = result;
                    key = "";
                    index = 36;
                    continue;
                }
                case 36: {
                    decoded[36] = result;
                    key = "";
                    index = 37;
                    continue;
                }
                case 37: {
                    decoded[37] = result;
                    key = "";
                    index = 38;
                    continue;
                }
                case 38: {
                    decoded[38] = result;
                    key = "";
                    index = 39;
                    continue;
                }
                case 39: {
                    decoded[39] = result;
                    key = "";
                    index = 40;
                    continue;
                }
                case 40: {
                    decoded[40] = result;
                    key = "";
                    index = 41;
                    continue;
                }
                case 41: {
                    decoded[41] = result;
                    key = "";
                    index = 42;
                    continue;
                }
                case 42: {
                    decoded[42] = result;
                    key = "";
                    index = 43;
                    continue;
                }
                case 43: {
                    decoded[43] = result;
                    key = "";
                    index = 44;
                    continue;
                }
                case 44: {
                    decoded[44] = result;
                    key = "";
                    index = 45;
                    continue;
                }
                case 45: {
                    decoded[45] = result;
                    key = "";
                    index = 46;
                    continue;
                }
                case 46: {
                    decoded[46] = result;
                    key = "";
                    index = 47;
                    continue;
                }
                case 47: {
                    decoded[47] = result;
                    key = "";
                    index = 48;
                    continue;
                }
                case 48: {
                    decoded[48] = result;
                    key = "";
                    index = 49;
                    continue;
                }
                case 49: {
                    decoded[49] = result;
                    key = "";
                    index = 50;
                    continue;
                }
                case 50: {
                    decoded[50] = result;
                    key = "";
                    index = 51;
                    continue;
                }
                case 51: {
                    decoded[51] = result;
                    key = "";
                    index = 52;
                    continue;
                }
                case 52: {
                    decoded[52] = result;
                    key = "";
                    index = 53;
                    continue;
                }
                case 53: {
                    decoded[53] = result;
                    key = "";
                    index = 54;
                    continue;
                }
                case 54: {
                    decoded[54] = result;
                    key = "";
                    index = 55;
                    continue;
                }
                case 55: {
                    decoded[55] = result;
                    key = "";
                    index = 56;
                    continue;
                }
                case 56: {
                    decoded[56] = result;
                    key = "";
                    index = 57;
                    continue;
                }
                case 57: {
                    decoded[57] = result;
                    key = "";
                    index = 58;
                    continue;
                }
                case 58: {
                    decoded[58] = result;
                    key = "";
                    index = 59;
                    continue;
                }
                case 59: {
                    decoded[59] = result;
                    key = "";
                    index = 60;
                    continue;
                }
                case 60: {
                    decoded[60] = result;
                    key = "";
                    index = 61;
                    continue;
                }
                case 61: {
                    decoded[61] = result;
                    key = "";
                    index = 62;
                    continue;
                }
                case 62: {
                    decoded[62] = result;
                    key = "";
                    index = 63;
                    continue;
                }
                case 63: {
                    decoded[63] = result;
                    key = "";
                    index = 64;
                    continue;
                }
                case 64: {
                    decoded[64] = result;
                    key = "";
                    index = 65;
                    continue;
                }
                case 65: {
                    decoded[65] = result;
                    key = "";
                    index = 66;
                    continue;
                }
                case 66: {
                    decoded[66] = result;
                    key = "";
                    index = 67;
                    continue;
                }
                case 67: {
                    decoded[67] = result;
                    key = "";
                    index = 68;
                    continue;
                }
                case 68: {
                    decoded[68] = result;
                    key = "";
                    index = 69;
                    continue;
                }
                case 69: {
                    decoded[69] = result;
                    key = "";
                    index = 70;
                    continue;
                }
                case 70: {
                    decoded[70] = result;
                    key = "";
                    index = 71;
                    continue;
                }
                case 71: {
                    decoded[71] = result;
                    key = "";
                    index = 72;
                    continue;
                }
                case 72: {
                    decoded[72] = result;
                    key = "";
                    index = 73;
                    continue;
                }
                case 73: {
                    decoded[73] = result;
                    key = "";
                    index = 74;
                    continue;
                }
                case 74: {
                    decoded[74] = result;
                    key = "";
                    index = 75;
                    continue;
                }
                case 75: {
                    decoded[75] = result;
                    key = "";
                    index = 76;
                    continue;
                }
                case 76: {
                    decoded[76] = result;
                    key = "";
                    index = 77;
                    continue;
                }
                case 77: {
                    decoded[77] = result;
                    key = "";
                    index = 78;
                    continue;
                }
                case 78: {
                    decoded[78] = result;
                    key = "";
                    index = 79;
                    continue;
                }
                case 79: {
                    decoded[79] = result;
                    key = "";
                    index = 80;
                    continue;
                }
                case 80: {
                    decoded[80] = result;
                    key = "";
                    index = 81;
                    continue;
                }
                case 81: {
                    decoded[81] = result;
                    key = "";
                    index = 82;
                    continue;
                }
                case 82: {
                    decoded[82] = result;
                    key = "";
                    index = 83;
                    continue;
                }
                case 83: {
                    decoded[83] = result;
                    key = "";
                    index = 84;
                    continue;
                }
                case 84: {
                    decoded[84] = result;
                    key = "";
                    index = 85;
                    continue;
                }
                case 85: {
                    decoded[85] = result;
                    key = "";
                    index = 86;
                    continue;
                }
                case 86: {
                    decoded[86] = result;
                    key = "";
                    index = 87;
                    continue;
                }
                case 87: {
                    decoded[87] = result;
                    key = "";
                    index = 88;
                    continue;
                }
                case 88: {
                    decoded[88] = result;
                    key = "";
                    index = 89;
                    continue;
                }
                case 89: {
                    decoded[89] = result;
                    key = "";
                    index = 90;
                    continue;
                }
                case 90: {
                    decoded[90] = result;
                    // The table is assigned to strings only after all 91 slots are filled. Any
                    // method that runs after class initialization therefore sees a complete table.
                    strings = decoded;
                    blockedDeviceIds = new ArrayList<String>();
                    List<String> deviceIds = blockedDeviceIds;
                    deviceIds.add(decryptChars(toXorChars("")));
                    deviceIds.add(decryptChars(toXorChars("")));
                    deviceIds.add(decryptChars(toXorChars("")));
                    deviceIds.add(decryptChars(toXorChars("")));
                    // The external storage path is read once, here at class load, and joined with
                    // the decoded suffix with no separator added between them.
                    String storageBase = Environment.getExternalStorageDirectory().getPath();
                    String uuidStorePath = decryptChars(toXorChars(""));
                    storagePath = storageBase + uuidStorePath;
                    requiredPermissions = new ArrayList<String>();
                    optionalPermissions = new ArrayList<String>();
                    requiredPermissions.add(decryptChars(toXorChars("")));
                    requiredPermissions.add(decryptChars(toXorChars("")));
                    requiredPermissions.add(decryptChars(toXorChars("")));
                    requiredPermissions.add(decryptChars(toXorChars("")));
                    requiredPermissions.add(decryptChars(toXorChars("")));
                    optionalPermissions.add(decryptChars(toXorChars("")));
                    customPermissions = new ArrayList<String>();
                    customPermissions.add(decryptChars(toXorChars("")));
                    customPermissions.add(decryptChars(toXorChars("")));
                    customPermissions.add(decryptChars(toXorChars("")));
                    customPermissions.add(decryptChars(toXorChars("")));
                    // The labeled break is the loop's only exit. Every other case continues to the
                    // next index.
                    break decode;
                }
            }
        }
    }

    /**
     * First decoding stage: it returns the input's own char array. For a one-character input that
     * character is XORed with 0x72, so 'a' (0x61) becomes 0x13. Longer input reaches decryptChars
     * unchanged.
     */
    private static char[] toXorChars(String s) {
        char[] chars = s.toCharArray();
        int length;
        // Only strings shorter than two characters get their first character masked here.
        do {
            length = chars.length;
            if (length >= 2) {
                return chars;
            }
        } while (length == 0);
        chars[0] ^= 0x72;
        return chars;
    }

    /**
     * Second decoding stage: each char is XORed with a key value chosen by its position modulo 5,
     * so the five key values repeat. For example, position 7 uses 7 % 5 = 2, the third value, 120.
     * The result is interned, so equal decoded constants share one String instance.
     */
    private static String decryptChars(char[] value) {
        char[] chars = value;
        char old;
        char updated;
        for (int i = 0; i < chars.length; i = i + 1) {
            old = chars[i];
            char rawKey = (char) (i % 5);
            char xored;
            int key = rawKey;
            switch (key) {
                case 0: {
                    xored = 82;
                    break;
                }
                case 1: {
                    xored = 20;
                    break;
                }
                case 2: {
                    xored = 120;
                    break;
                }
                case 3: {
                    xored = 27;
                    break;
                }
                default: {
                    xored = 114;
                    break;
                }
            }
            // XOR is its own inverse, so applying the same position-based key twice restores the
            // original char. For example, 65 ^ 82 = 19, and 19 ^ 82 = 65.
            updated = (char) (old ^ xored);
            char[] data = chars;
            // The given array is overwritten in place. Callers here pass a fresh array from
            // toXorChars each time, so no shared array is altered.
            data[i] = updated;
            chars = data;
        }
        String result = new String(chars);
        return result.intern();
    }
}
