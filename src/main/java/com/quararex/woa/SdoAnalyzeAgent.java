/*
 * Collects usage analytics, made up of session start and end times kept in SharedPreferences,
 * events, and flush requests, and uploads them as encoded JSON to a collection server. Static
 * entry points validate input and call the single instance. Its synchronized methods update
 * session state and post JSON messages to a Handler on the instance's own background thread, and
 * the runCacheOrSend, runSendNow and runSendIfAllowed hooks give message tasks access to the
 * private send paths. cacheOrSend merges each log into a per-app cache file keyed by log type and
 * uploads the header plus the cache once shouldSend allows it. onResume2 and onPause2 are expected
 * in pairs for the same context.
 */
package com.quararex.woa;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class SdoAnalyzeAgent {
  /**
   * Selects which log types shouldSend uploads early; in every mode, logs of 1000 or more
   * characters are sent anyway.
   */
  private static int eventMode = 0;
  /**
   * Cleared by the first sendSessionStart in the process, so only that call posts a launch record;
   * later session starts post an object with no fields.
   */
  private static boolean sessionStartPending = true;
  private static InfoProvider infoProvider = new DefaultInfoProvider();
  private static Context appContext;
  /**
   * Looper of a dedicated HandlerThread; posted tasks run one at a time in post order, away from
   * the calling thread.
   */
  private final Handler handler;
  /**
   * Path used by cacheOrSend; the direct send paths use fallbackUploadPath.
   */
  protected static String uploadPath = "/woa/datacollect/sendBase64.shtm";

  protected static String fallbackUploadPath = "/woa/datacollect/sendBase64.shtm";

  /**
   * Created eagerly with the class, so the background thread is running before any call arrives.
   */
  static final SdoAnalyzeAgent instance = new SdoAnalyzeAgent();

  private SdoAnalyzeAgent()
  {
    HandlerThread thread = new HandlerThread("SDOAnalyzeAgent");
    thread.start();
    this.handler = new Handler(thread.getLooper());
  }

  public static InfoProvider getInfoProvider()
  {
    return infoProvider;
  }

  private String startNewSession(Context context, SharedPreferences prefs)
  {
    long millis = System.currentTimeMillis();
    // The session id is the app id, channel id and start millis concatenated; for example, app "A"
    // and channel "C" at 1000 give "AC1000".
    String session = infoProvider.getAppId() + infoProvider.getChannelId() + String.valueOf(millis);

    SharedPreferences.Editor editor = prefs.edit();
    editor.putString(AgentKeys.APP_KEY, infoProvider.getAppId() + infoProvider.getChannelId());
    editor.putString(AgentKeys.SESSION_ID, session);
    editor.putLong(AgentKeys.LAST_START_TIME, millis);
    // End time -1 marks a running session, and the duration restarts at 0 for the new id.
    editor.putLong(AgentKeys.LAST_END_TIME, -1L);
    editor.putLong(AgentKeys.DURATION, 0L);
    editor.commit();

    // Called after commit so that sendSessionStart finds the new session id in prefs.
    sendSessionStart(context, prefs);

    return session;
  }

  /**
   * Synchronized, so only one upload runs at a time. Returns the reply's body when the server
   * accepts the log; errors are logged and swallowed, and give null.
   */
  private synchronized String sendLog(Context context, JSONObject sdoLog, String sdoLogSendServerUrl)
  {
    try
    {
      String logJSONString = sdoLog.toString();
      LogUtil.info("SDOAnalyzeAgent", "Log is " + logJSONString);

      // The encoded JSON is turned into bytes with ISO-8859-1, Base64-encoded, and URL-encoded as
      // the msg form field. The post goes to the first configured server with GB2312 as the
      // charset.
      byte[] strBytes = LogEncoder.encode(logJSONString).getBytes("ISO-8859-1");

      String msg = Base64Coder.encode(strBytes, strBytes.length);

      String content = "msg=" + URLEncoder.encode(msg, "UTF-8");

      HttpResponse response = HttpHelper.post(context, ServerConfig.SERVER_URLS[0], sdoLogSendServerUrl, content, "GB2312");
      LogUtil.info("SDOAnalyzeAgent", "数据采集 resp：" + response);
      if (response.isSuccess()) {
        return response.getBody();
      }
    } catch (Exception e) {
      LogUtil.exception("SDOAnalyzeAgent", "数据采集 error:", e);
    }return null;
  }

  protected static void onResume2(Context context)
  {
    try {
      if (context == null) {
        LogUtil.error("SDOAnalyzeAgent", "unexpected null context");
      } else
        instance.startSession(context);
    } catch (Exception e) {
      LogUtil.error("SDOAnalyzeAgent", "Exception occurred in SDO.onResume(). ");
    }
  }

  private void enqueueEvent(final Context context, SharedPreferences prefs, String tag, String label, int acc)
  {
    JSONObject eventData = new JSONObject();
    try {
      // Each event carries its type, a timestamp, tag, label and count; a JSON failure drops the
      // event silently.
      eventData.put(AgentKeys.TYPE, AgentKeys.TYPE_EVENT);
      eventData.put(AgentKeys.TIMESTAMP, System.currentTimeMillis());
      eventData.put(AgentKeys.TAG, tag);
      eventData.put(AgentKeys.LABEL, label);
      eventData.put(AgentKeys.ACC, acc);
    } catch (JSONException e) {
      return;
    }

    this.handler.post(new AgentMessageTask(this, context, eventData));
  }

  protected static void onEvent(Context context, String tag, String label)
  {
    onEvent(context, tag, label, 1);
  }

  /**
   * Drops the event with an error log on a null context, an empty tag or label, or a count below
   * 1; onEvent without a count uses 1.
   */
  protected static void onEvent(Context context, String tag, String label, int acc)
  {
    if (context == null) {
      LogUtil.error("SDOAnalyzeAgent", "unexpected null context");
    } else if ((tag == null) || (tag.length() == 0)) {
      LogUtil.error("SDOAnalyzeAgent", "tag is null or empty");
    } else if ((label == null) || (label.length() == 0)) {
      LogUtil.error("SDOAnalyzeAgent", "label is null or empty");
    } else if (acc <= 0) {
      LogUtil.error("SDOAnalyzeAgent", "Illegal value of acc");
    } else
      instance.recordEvent(context, tag, label, acc);
  }

  private void sendIfAllowed(Context context, JSONObject sdoLog)
  {
    // Direct logs pass shouldSend whenever the network check does not block them, because
    // TYPE_DIRECT is always accepted after that check.
    if (shouldSend(AgentKeys.TYPE_DIRECT, context, sdoLog.toString().length()))
      sendLog(context, sdoLog, fallbackUploadPath);
  }

  // Entry point used by AgentMessageTask.
  static void runSendIfAllowed(SdoAnalyzeAgent agent, Context context, JSONObject sdoLog)
  {
    agent.sendIfAllowed(context, sdoLog);
  }

  private boolean isSessionExpired(SharedPreferences state)
  {
    // -1 means no end time is recorded: after startNewSession or extendSession, or before any
    // pause.
    long lastEndTime = state.getLong(AgentKeys.LAST_END_TIME, -1L);
    // Expired when the last pause is more than 30 seconds old. Pausing at T and resuming at T+20 s
    // extends the session, while resuming at T+40 s starts a new one. With end time -1 the gap is
    // about the current time, so a resume with no pause in between also starts a new session.
    return System.currentTimeMillis() - lastEndTime > 30000L;
  }

  private static boolean shouldSend(String logType, Context context, int len)
  {
    // Returns false when the network-state permission is granted and neither mobile nor Wi-Fi is
    // connected. Otherwise it returns true for direct, error, config or flush logs, or for any log
    // of 1000 or more characters, and false for the rest; for example, a 300-character launch log
    // stays cached.
    LogUtil.info("SDOAnalyzeAgent", "Log Message Lenth is " + len + " event type=" + logType);

    // Without that permission the connectivity check is skipped.
    if ((context.getPackageManager().checkPermission("android.permission.ACCESS_NETWORK_STATE", context.getPackageName()) == PackageManager.PERMISSION_GRANTED) && 
      (!isNetworkConnected(context)))
    {
      return false;
    }if ((len >= 1000) || (AgentKeys.TYPE_DIRECT.equals(logType)) || (AgentKeys.TYPE_ERROR.equals(logType)) || (AgentKeys.TYPE_CONFIG.equals(logType)) || (AgentKeys.TYPE_FLUSH.equals(logType)))
    {
      return true;
    }if ((eventMode == 1) && (AgentKeys.TYPE_LAUNCH.equals(logType)) && (len >= 1000)) {
      return true;
    }if ((eventMode == 2) && (AgentKeys.TYPE_TERMINATE.equals(logType)) && (len >= 1000)) {
      return true;
    }if ((eventMode == 3) && ((AgentKeys.TYPE_TERMINATE.equals(logType)) || (AgentKeys.TYPE_LAUNCH.equals(logType))) && (len >= 1000))
    {
      return true;
    }if ((eventMode == 0) && (len >= 1000)) {
      return true;
    }
    return false;
  }

  private String extendSession(Context context, SharedPreferences prefs)
  {
    // Keeps the session id and the accumulated duration; only the start time moves to now, and the
    // end time returns to -1.
    Long lastStartTime = Long.valueOf(System.currentTimeMillis());

    SharedPreferences.Editor editor = prefs.edit();
    editor.putLong(AgentKeys.LAST_START_TIME, lastStartTime.longValue());
    editor.putLong(AgentKeys.LAST_END_TIME, -1L);
    editor.commit();

    return prefs.getString(AgentKeys.SESSION_ID, null);
  }

  protected static void onPause2(Context context)
  {
    try {
      if (context == null) {
        LogUtil.error("SDOAnalyzeAgent", "unexpected null context");
      } else
        instance.endSession(context);
    } catch (Exception e) {
      LogUtil.error("SDOAnalyzeAgent", "Exception occurred in SDOAnalyzeAgent.onRause().");
    }
  }

  private synchronized void recordEvent(Context context, String tag, String label, int acc)
  {
    SharedPreferences prefs = getPreferences(context);
    if (prefs == null)
    {
      return;
    }

    enqueueEvent(context, prefs, tag, label, acc);
  }

  private void sendNow(Context context, JSONObject sdoLog) {
    sendLog(context, sdoLog, fallbackUploadPath);
  }

  // Entry point used by AgentMessageTask.
  static void runSendNow(SdoAnalyzeAgent agent, Context context, JSONObject sdoLog)
  {
    agent.sendNow(context, sdoLog);
  }

  protected static void flush(Context context)
  {
    try {
      if (context == null) {
        LogUtil.error("SDOAnalyzeAgent", "unexpected null context");
      }
      instance.flushPending(context);
    } catch (Exception e) {
      LogUtil.error("SDOAnalyzeAgent", "Exception occurred in SDO.flush(). ");
    }
  }

  private void sendSessionStart(final Context context, SharedPreferences prefs)
  {
    String sessionId = prefs.getString(AgentKeys.SESSION_ID, null);
    if (sessionId == null) {
      LogUtil.error("SDOAnalyzeAgent", "Missing session_id, ignore message");

      return;
    }

    JSONObject eventData = new JSONObject();
    try {
      if (sessionStartPending) {
        eventData.put(AgentKeys.TYPE, AgentKeys.TYPE_LAUNCH);
        eventData.put(AgentKeys.TIMESTAMP, System.currentTimeMillis());
        sessionStartPending = false;
      }
    } catch (JSONException e) {
      return;
    }

    this.handler.post(new AgentMessageTask(this, context, eventData));
  }

  private void cacheOrSend(Context context, JSONObject sdoLog)
  {
    // Without a header nothing is cached or sent, and the incoming log is lost.
    JSONObject msgHeader = infoProvider.buildHeader(context);
    if (msgHeader == null) {
      LogUtil.error("SDOAnalyzeAgent", "Fail to construct message header");
      return;
    }

    JSONObject cachedEvents = readCache(context);
    JSONObject uploadData = new JSONObject();

    String logType = null;
    try
    {
      // getString throws when the log has no type; that lands in the catch below, which deletes
      // the cache.
      logType = sdoLog.getString(AgentKeys.TYPE);
      if (logType == null) {
        return;
      }

      // Every log type except flush is appended to the cached array under its type, so a cache
      // {t:[e1]} plus a second t log e2 becomes {t:[e1,e2]}. A flush only sends what is already
      // cached.
      if (!logType.equals(AgentKeys.TYPE_FLUSH)) {
        if (cachedEvents != null) {
          if (cachedEvents.isNull(logType)) {
            JSONArray eventArray = new JSONArray();
            eventArray.put(sdoLog);
            cachedEvents.put(logType, eventArray);
          } else {
            cachedEvents.getJSONArray(logType).put(sdoLog);
          }
        }
        else
        {
          cachedEvents = new JSONObject();
          JSONArray eventArray = new JSONArray();
          eventArray.put(sdoLog);
          cachedEvents.put(logType, eventArray);
        }

      }

      // Reached only by a flush when there is no cache file.
      if (cachedEvents == null) {
        LogUtil.debug("SDOAnalyzeAgent", "No cache message to flush");
        return;
      }
      uploadData.put(AgentKeys.HEADER, msgHeader);
      uploadData.put(AgentKeys.BODY, cachedEvents);
    } catch (JSONException e) {
      LogUtil.error("SDOAnalyzeAgent", "Fail to construct json message.");

      clearCache(context);
      return;
    }

    try
    {
      // The cache is cleared only when shouldSend passes, the upload returns a value and a network
      // is up. In every other case, including exceptions, the merged cache is written back.
      if (shouldSend(logType, context, uploadData.toString().length())
          && ((sendLog(context, uploadData, uploadPath) != null) && isNetworkConnected(context))) {
        clearCache(context);
        return;
      }
    }
    catch (Exception e)
    {
    }

    writeCache(context, cachedEvents);
  }

  // Entry point used by AgentMessageTask.
  static void runCacheOrSend(SdoAnalyzeAgent agent, Context context, JSONObject sdoLog)
  {
    agent.cacheOrSend(context, sdoLog);
  }

  private synchronized void startSession(Context context)
  {
    // Remembered so that endSession can log an error when a pause arrives for a different context.
    appContext = context;

    SharedPreferences prefs = getPreferences(context);
    if (prefs == null) {
      return;
    }

    if (isSessionExpired(prefs)) {
      String sessionId = startNewSession(context, prefs);
      LogUtil.info("SDOAnalyzeAgent", "Start new session: " + sessionId);
    } else {
      String sessionId = extendSession(context, prefs);
      LogUtil.info("SDOAnalyzeAgent", "Extend current session: " + sessionId);
    }
  }

  private static void writeCache(Context context, JSONObject cache)
  {
    String cacheFileName = getCacheFileName(context);
    try {
      // MODE_PRIVATE overwrites the file, so it always holds the latest merged object. Write
      // errors are ignored.
      FileOutputStream fos = context.openFileOutput(cacheFileName, Context.MODE_PRIVATE);
      fos.write(cache.toString().getBytes());
      fos.close();
    }
    catch (FileNotFoundException e) {
    }
    catch (IOException e)
    {
    }
  }

  private synchronized void endSession(Context context)
  {
    if (appContext != context) {
      LogUtil.error("SDOAnalyzeAgent", "onPause() called without context from corresponding onResume()");
    }

    appContext = context;

    SharedPreferences prefs = getPreferences(context);
    if (prefs == null) {
      return;
    }

    long lastStartTime = prefs.getLong(AgentKeys.LAST_START_TIME, -1L);
    // -1 means no resume since the last pause, so a second pause in a row is logged and ignored.
    if (lastStartTime == -1L) {
      LogUtil.error("SDOAnalyzeAgent", "onEndSession called before onStartSession");

      return;
    }

    long currentTime = System.currentTimeMillis();
    long prevDuration = prefs.getLong(AgentKeys.DURATION, 0L);

    SharedPreferences.Editor editor = prefs.edit();
    editor.putLong(AgentKeys.LAST_START_TIME, -1L);
    editor.putLong(AgentKeys.LAST_END_TIME, currentTime);
    // Duration grows by this resumed stretch; for example, 5000 ms already stored, plus a resume
    // at 10000 and a pause at 13000, gives 8000.
    editor.putLong(AgentKeys.DURATION, prevDuration + (currentTime - lastStartTime));
    editor.commit();
  }

  private synchronized void flushPending(Context context)
  {
    // Only posts a flush message to the handler thread; nothing is sent on the calling thread.
    postFlushMessage(context);
  }

  private void postFlushMessage(final Context context)
  {
    JSONObject eventData = new JSONObject();
    try {
      eventData.put(AgentKeys.TYPE, AgentKeys.TYPE_FLUSH);
    } catch (JSONException e) {
      return;
    }
    this.handler.post(new AgentMessageTask(this, context, eventData));
  }

  private static JSONObject readCache(Context context)
  {
    String cacheFileName = getCacheFileName(context);
    try {
      String cacheString = "";
      FileInputStream fis = context.openFileInput(cacheFileName);
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      // Reads the whole file in 16 KB chunks. A missing or empty file gives null, and unparsable
      // content deletes the file and also gives null.
      byte[] inputBuffer = new byte[16384];
      int n;
      try {
        while ((n = fis.read(inputBuffer)) != -1) {
          bos.write(inputBuffer, 0, n);
        }
      } finally {
        fis.close();
      }
      cacheString = bos.toString();

      if (cacheString.length() == 0)
      {
        return null;
      }
      try
      {
        return new JSONObject(cacheString);
      }
      catch (JSONException e) {
        fis.close();
        clearCache(context);
        return null;
      }
    }
    catch (FileNotFoundException e) {
    }
    catch (IOException e)
    {
    }return null;
  }

  private static void clearCache(Context context)
  {
    // Once the file is deleted, the next readCache returns null.
    context.deleteFile(getCacheFileName(context));
  }
  private static SharedPreferences getPreferences(Context context) {
    // The state and cache names include the package name, giving one of each per app.
    String prefName = "SDO_agent_state_" + context.getPackageName();
    return context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
  }

  private static String getCacheFileName(Context context) {
    return "SDO_agent_cached_" + context.getPackageName();
  }

  private static boolean isNetworkConnected(Context context) {
    boolean hasConnection = false;
    ConnectivityManager connManager = (ConnectivityManager)context.getSystemService("connectivity");

    if (connManager != null) {
      NetworkInfo mobileInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
      // Only mobile and Wi-Fi are checked; any other network type counts as no connection.
      hasConnection = mobileInfo != null && mobileInfo.getState() == NetworkInfo.State.CONNECTED;

      if (!hasConnection) {
        NetworkInfo wifiInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        hasConnection = wifiInfo != null && wifiInfo.getState() == NetworkInfo.State.CONNECTED;
      }
    }

    return hasConnection;
  }
}
