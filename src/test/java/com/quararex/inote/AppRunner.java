package com.quararex.inote;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RemoteViews;
import android.widget.TabHost;
import android.widget.TextView;

import com.brareza.Zxing.api.camera.CameraManager;
import com.quararex.inote.activity.LoginNewOAActivity;
import com.quararex.inote.activity.NoteEditActivity;
import com.quararex.inote.activity.TabManagerActivity;
import com.quararex.inote.activity.WelcomeActivity;
import com.quararex.inote.api.Consts;
import com.quararex.inote.api.MaiKuStorageV2;
import com.quararex.inote.api.MaiKuSyncService;
import com.quararex.inote.model.Note;
import com.quararex.inote.provider.WidgetEditComponent;
import com.quararex.inote.util.Utils;
import com.quararex.woa.android.OpenAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * The shared test harness: runs the app as a user would. It starts the stub server, launches the
 * app from its launcher intent (Robolectric has already made the manifest's application, Inote),
 * passes the splash or the intro, and follows the screens the app starts, so a test goes on from
 * where a user would be.
 *
 * <pre>
 * TabManagerActivity main = AppRunner.tryOffline();      // first launch, "try it"
 * // or AppRunner.signIn("ann", "pw1234"), then AppRunner.relaunch() for a later launch
 * Activity list = AppRunner.currentTab(main);             // the notes list
 * AppRunner.click(main, R.id.tab_tags);
 * NoteEditActivity editor = AppRunner.follow(NoteEditActivity.class);
 * </pre>
 */
public final class AppRunner {
	/** How long a wait for the app's background work may take, on a loaded two-core machine too. */
	public static final long TIMEOUT_MS = 60000;

	private static Application receiversRegisteredFor;

	private static final List<ActivityController<?>> controllers = new ArrayList<ActivityController<?>>();

	private static int names;

	private AppRunner() {
	}

	/** The stub server, started once per JVM; the app reaches it through the HTTP proxy setting. */
	public static StubServer server() {
		return StubServer.start();
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** A name no other test of this JVM uses (the stub server and the sign-in service live as long). */
	public static String newName(String prefix) {
		return prefix + (++names) + "x" + (System.nanoTime() % 100000);
	}

	/**
	 * Launches the app from its launcher intent, as the home screen does. The process state kept in
	 * statics is that of a new process, as each test's application is a new one.
	 */
	public static Activity launch() {
		server();
		newProcess();
		Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		return open(intent);
	}

	/** The first launch as the offline user: the intro's last page, then "try it". */
	public static TabManagerActivity tryOffline() {
		WelcomeActivity welcome = (WelcomeActivity) launch();
		View right = welcome.findViewById(R.id.iv_to_right);
		for (int page = 0; page < 5 && right.getTag() == null; page++) {
			click(right);
		}
		if (right.getTag() == null) {
			throw new AssertionError("the intro did not reach its last page");
		}
		click(right);
		return main();
	}

	/**
	 * Signs in from the first launch's intro, through the login screen, with an account made on the
	 * stub server and the sign-in service; gives the main screen it opens.
	 */
	public static TabManagerActivity signIn(String name, String password) {
		return signIn(launch(), name, password);
	}

	/** Signs in from this intro screen, as signIn(name, password) does. */
	public static TabManagerActivity signIn(Activity intro, String name, String password) {
		server().createAccount(name, password);
		OpenAPI.register(name, password);
		click(intro, R.id.btn_login);
		LoginNewOAActivity login = follow(LoginNewOAActivity.class);
		((EditText) login.findViewById(R.id.edit_username)).setText(name);
		((EditText) login.findViewById(R.id.edit_password)).setText(password);
		click(login, R.id.btnLogin);
		return main();
	}

	/** Signs in a new user of this name on Wi-Fi (password pw1234) and runs the sync the login starts. */
	public static TabManagerActivity signInAndSync(String name) {
		network(true, true);
		TabManagerActivity main = signIn(name, "pw1234");
		runService(MaiKuSyncService.class);
		return main;
	}

	/** The main screen's menu: refresh (a sync by hand), then the sync it starts runs. */
	public static void syncByHand(TabManagerActivity main) {
		chooseMenuItem(main, R.id.menu_refresh);
		runService(MaiKuSyncService.class);
	}

	/**
	 * A later launch: the screens open now are closed, and the app is launched again; a signed-in
	 * user passes the splash after a second. Gives the main screen.
	 */
	public static TabManagerActivity relaunch() {
		closeAll();
		Activity first = launch();
		if (!(first instanceof WelcomeActivity)) {
			throw new AssertionError("the launcher opened " + first);
		}
		idleFor(1000);
		return main();
	}

	/** Closes every screen this harness opened, the newest first. */
	public static void closeAll() {
		for (int i = controllers.size() - 1; i >= 0; i--) {
			ActivityController<?> controller = controllers.get(i);
			if (!controller.get().isDestroyed()) {
				controller.get().finish();
				controller.close();
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Runs the next service of this class that the app started (waiting for it), as Android runs
	 * it: an IntentService handles the intent to its end and is destroyed, another service gets
	 * onStartCommand. Started services of other classes are passed over. Gives the intent.
	 */
	public static Intent runService(final Class<? extends Service> service) {
		final Intent[] found = new Intent[1];
		waitUntil("the app to start " + service.getSimpleName(), new BooleanSupplier() {
			public boolean getAsBoolean() {
				for (Intent next; (next = shadowOf(app()).getNextStartedService()) != null;) {
					if (next.getComponent() != null && service.getName().equals(next.getComponent().getClassName())) {
						found[0] = next;
						return true;
					}
				}
				return false;
			}
		});
		if (IntentService.class.isAssignableFrom(service)) {
			Robolectric.buildIntentService(service.asSubclass(IntentService.class), found[0]).create().handleIntent()
					.destroy();
		} else {
			Robolectric.buildService(service, found[0]).create().startCommand(0, 1);
		}
		shadowOf(Looper.getMainLooper()).idle();
		return found[0];
	}

	/** Waits for the main screen to start, opens it and waits for its tabs. */
	public static TabManagerActivity main() {
		final TabManagerActivity main = follow(TabManagerActivity.class);
		waitUntil("the main screen's tabs", new BooleanSupplier() {
			public boolean getAsBoolean() {
				return main.getLocalActivityManager().getCurrentActivity() != null;
			}
		});
		return main;
	}

	/** The main screen's "+" fan, then one of its buttons: the note editor it opens. */
	public static NoteEditActivity newNote(TabManagerActivity main, int fanButton) {
		click(main, R.id.tab_new_container);
		click(main, fanButton);
		return follow(NoteEditActivity.class);
	}

	/** A note written earlier in this notebook (with a rid, one the server holds), stored as it is saved. */
	public static Note writtenNote(String title, String content, String tags, long categoryId, String rid) {
		Note note = new Note();
		note.setTitle(title);
		note.setContent(content);
		note.setSummary(content);
		note.setTags(tags);
		note.setRid(rid);
		note.setCate_id(categoryId);
		note.setCreateTime(new Date());
		note.setUpdateTime(new Date());
		note.setGlobalId(Utils.makeGUID(Consts.Attr.NOTE));
		return MaiKuStorageV2.addNote(note);
	}

	/** The screen shown in the main screen's current tab (inside a tab group, its top screen). */
	public static Activity currentTab(ActivityGroup host) {
		Activity current = host.getLocalActivityManager().getCurrentActivity();
		while (current instanceof ActivityGroup
				&& ((ActivityGroup) current).getLocalActivityManager().getCurrentActivity() != null) {
			current = ((ActivityGroup) current).getLocalActivityManager().getCurrentActivity();
		}
		return current;
	}

	/** The next screen the app asked to start (waiting for it), or an AssertionError. */
	public static Intent nextStarted() {
		final Intent[] next = new Intent[1];
		waitUntil("a started screen", new BooleanSupplier() {
			public boolean getAsBoolean() {
				next[0] = shadowOf(app()).getNextStartedActivity();
				return next[0] != null;
			}
		});
		return next[0];
	}

	/** Waits until the app starts a screen of this class (skipping others) and opens it. */
	public static <T extends Activity> T follow(Class<T> screen) {
		List<String> skipped = new ArrayList<String>();
		long end = System.currentTimeMillis() + TIMEOUT_MS;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(app()).getNextStartedActivity();
			if (intent == null) {
				sleep();
			} else if (screen.getName().equals(target(intent).getClassName())) {
				return screen.cast(open(intent));
			} else {
				skipped.add(intent.toString());
			}
		}
		throw new AssertionError("no " + screen.getSimpleName() + " was started; started: " + skipped);
	}

	/**
	 * Opens a screen for this intent (explicit, or resolved as Android would), through onResume. A
	 * single-task screen that is open already gets the intent in onNewIntent instead.
	 */
	public static Activity open(Intent intent) {
		try {
			ComponentName target = target(intent);
			if (app().getPackageManager().getActivityInfo(target, 0).launchMode != ActivityInfo.LAUNCH_MULTIPLE) {
				for (ActivityController<?> controller : controllers) {
					if (controller.get().getClass().getName().equals(target.getClassName())
							&& !controller.get().isFinishing()) {
						controller.newIntent(intent);
						shadowOf(Looper.getMainLooper()).idle();
						return controller.get();
					}
				}
			}
			Class<? extends Activity> screen = Class.forName(target.getClassName()).asSubclass(Activity.class);
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent).setup();
			controllers.add(controller);
			shadowOf(Looper.getMainLooper()).idle();
			return controller.get();
		} catch (ClassNotFoundException | PackageManager.NameNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Gives the result of a screen that finished to the screen that started it for a result. */
	public static void returnResult(Activity caller, Intent request, Activity finished) {
		shadowOf(caller).receiveResult(request, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The controller of a screen that this harness opened: pause, resume, destroy it. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> ActivityController<T> controller(T activity) {
		for (ActivityController<?> controller : controllers) {
			if (controller.get() == activity) {
				return (ActivityController<T>) controller;
			}
		}
		throw new AssertionError(activity + " was not opened by AppRunner");
	}

	public static void click(Activity activity, int id) {
		View view = activity.findViewById(id);
		if (view == null) {
			throw new AssertionError("no view " + activity.getResources().getResourceEntryName(id) + " on " + activity);
		}
		click(view);
	}

	public static void click(View view) {
		if (!view.performClick()) {
			throw new AssertionError("nothing handles a click on " + view);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Presses the back key on this screen (down, then up), as the user does. */
	public static void pressBack(Activity activity) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The options menu as the screen builds and prepares it when the user opens it. */
	public static Menu optionsMenu(Activity activity) {
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		return menu;
	}

	/** Opens the options menu and chooses this item, which must be there. */
	public static void chooseMenuItem(Activity activity, int id) {
		MenuItem item = optionsMenu(activity).findItem(id);
		if (item == null || !item.isVisible()) {
			throw new AssertionError("the menu of " + activity + " has no " + activity.getResources().getResourceEntryName(id));
		}
		activity.onOptionsItemSelected(item);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The dialog shown last (waiting for one to show). */
	public static Dialog latestDialog() {
		waitUntil("a dialog", new BooleanSupplier() {
			public boolean getAsBoolean() {
				return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
			}
		});
		return ShadowDialog.getLatestDialog();
	}

	/** Clicks the view in the latest dialog whose text is this (a button). */
	public static void clickInDialog(String text) {
		View view = withText(latestDialog().getWindow().getDecorView(), text);
		if (view == null) {
			throw new AssertionError("no \"" + text + "\" in the dialog, which shows "
					+ texts(latestDialog().getWindow().getDecorView()));
		}
		click(view);
	}

	private static View withText(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = withText(group.getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The phone's network: none, mobile data, or Wi-Fi. */
	public static void network(boolean connected, boolean wifi) {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifiInfo = ShadowNetworkInfo.newInstance(
				connected && wifi ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, connected && wifi);
		NetworkInfo mobileInfo = ShadowNetworkInfo.newInstance(
				connected && !wifi ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, connected && !wifi);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifiInfo);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobileInfo);
		shadowOf(cm).setActiveNetworkInfo(connected ? (wifi ? wifiInfo : mobileInfo) : null);
	}

	/** Runs the main thread's work while waiting (up to TIMEOUT_MS) for the app's background work. */
	public static void waitUntil(String what, BooleanSupplier done) {
		long end = System.currentTimeMillis() + TIMEOUT_MS;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			sleep();
		}
	}

	/** Lets this much time pass on the main thread's clock (delayed work runs). */
	public static void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** The texts shown on a screen, in layout order. */
	public static List<String> texts(Activity activity) {
		return texts(activity.getWindow().getDecorView());
	}

	public static List<String> texts(View root) {
		List<String> texts = new ArrayList<String>();
		collect(root, texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), texts);
			}
		}
	}

	private static ComponentName target(Intent intent) {
		if (intent.getComponent() != null) {
			return intent.getComponent();
		}
		ResolveInfo info = app().getPackageManager().resolveActivity(intent, 0);
		if (info == null) {
			throw new AssertionError("no screen takes " + intent);
		}
		return new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
	}

	/**
	 * Android hands broadcasts to the receivers that the manifest declares; Robolectric does so only
	 * for a manifest it parses itself, not for the one in the resource table, so they are registered
	 * here once per application, with the intent filters the package manager read from it.
	 */
	private static void registerManifestReceivers() {
		if (receiversRegisteredFor == app()) {
			return;
		}
		receiversRegisteredFor = app();
		Map<ComponentName, List<IntentFilter>> filters = ReflectionHelpers.getStaticField(ShadowPackageManager.class,
				"receiverFilters");
		for (Map.Entry<ComponentName, List<IntentFilter>> receiver : filters.entrySet()) {
			if (!receiver.getKey().getPackageName().equals(app().getPackageName())) {
				continue;
			}
			try {
				BroadcastReceiver instance = (BroadcastReceiver) Class.forName(receiver.getKey().getClassName())
						.getDeclaredConstructor().newInstance();
				for (IntentFilter filter : receiver.getValue()) {
					app().registerReceiver(instance, filter);
				}
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** A new test's application is a new process: the statics it reads start as in one. */
	public static void newProcess() {
		registerManifestReceivers();
		// the phone's shared storage (the "SD card") is there, as on most phones
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		controllers.clear();
		while (shadowOf(app()).getNextStartedActivity() != null) {
			// what the last process started is gone with it
		}
		setStatic(Inote.class, "user", null);
		setStatic(MaiKuStorageV2.class, "sharedInstance", null);
		setStatic(MaiKuStorageV2.class, "dataHelper", null);
		setStatic(CameraManager.class, "cameraManager", null);
		MaiKuSyncService.isSyncing = false;
		MaiKuSyncService.alive = false;
		TabManagerActivity.isRuning = false;
		TabManagerActivity.isFirstExit = false;
		Inote.needUpdateApp = false;
		Inote.shareNoteUrl = null;
		Inote.selectCategoryID = 0;
		Inote.selectCacheCategoryID = 0;
		// the widget's note is read again from what the widget saved
		setStatic(WidgetEditComponent.class, "note", null);
		// the share stand-in: no chat app, nothing sent
		WXAPIFactory.appInstalled = false;
		WXAPIFactory.lastReq = null;
	}

	private static void setStatic(Class<?> owner, String name, Object value) {
		try {
			Field field = owner.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, value);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Robolectric's own TabHost shadow keeps the tabs in a list and never starts the screens they
	 * hold: this one lets TabHost run as on a device (src/test/resources/robolectric.properties names
	 * it for every test).
	 */
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	/** Likewise, ActivityGroup.getCurrentActivity gives the screen its LocalActivityManager shows. */
	@Implements(ActivityGroup.class)
	public static class RealActivityGroup extends ActivityInGroup {
	}

	/**
	 * A screen that a group (a tab) holds has that group as its parent, and its finish goes to the
	 * parent's finishFromChild, as on a device; Robolectric's own shadow knows neither.
	 */
	@Implements(Activity.class)
	public static class ActivityInGroup extends ShadowActivity {
		@Implementation
		protected Activity getParent() {
			Activity parent = super.getParent();
			return parent != null ? parent : (Activity) ReflectionHelpers.getField(realActivity, "mParent");
		}

		@Implementation
		protected void finish() {
			Activity parent = getParent();
			if (parent != null) {
				parent.finishFromChild(realActivity);
			} else {
				super.finish();
			}
		}

		private boolean askingForDialog;

		/**
		 * Robolectric's showDialog asks only onCreateDialog(int); Android asks onCreateDialog(int,
		 * Bundle), whose default asks onCreateDialog(int). This hands on to the two-argument one, so a
		 * screen that overrides only that (FeedbackActivity, NoteListActivity) gets its dialogs.
		 */
		@Implementation
		protected Dialog onCreateDialog(int id) {
			if (askingForDialog) {
				return null;
			}
			askingForDialog = true;
			try {
				return ReflectionHelpers.callInstanceMethod(Activity.class, realActivity, "onCreateDialog",
						ReflectionHelpers.ClassParameter.from(int.class, id),
						ReflectionHelpers.ClassParameter.from(android.os.Bundle.class, null));
			} finally {
				askingForDialog = false;
			}
		}

		/**
		 * The screen's managed dialogs as Android keeps them: showDialog(id, args) hands args to
		 * onCreateDialog and onPrepareDialog (NoteListActivity's decrypt-to-edit reads them, and
		 * overrides onCreateDialog(int) too), and removeDialog drops the one kept for the id.
		 */
		@Implementation
		protected boolean showDialog(int id, android.os.Bundle args) {
			return org.robolectric.util.reflector.Reflector.reflector(ManagedDialogs.class, realActivity).showDialog(id, args);
		}

		@Implementation
		protected void dismissDialog(int id) {
			org.robolectric.util.reflector.Reflector.reflector(ManagedDialogs.class, realActivity).dismissDialog(id);
		}

		@Implementation
		protected void removeDialog(int id) {
			org.robolectric.util.reflector.Reflector.reflector(ManagedDialogs.class, realActivity).removeDialog(id);
		}
	}

	@org.robolectric.util.reflector.ForType(Activity.class)
	interface ManagedDialogs {
		@org.robolectric.util.reflector.Direct
		boolean showDialog(int id, android.os.Bundle args);

		@org.robolectric.util.reflector.Direct
		void dismissDialog(int id);

		@org.robolectric.util.reflector.Direct
		void removeDialog(int id);
	}

	/** The home screen redraws each widget of a provider that updates them all at once. */
	@Implements(AppWidgetManager.class)
	public static class HomeScreenWidgets extends ShadowAppWidgetManager {
		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			updateAppWidget(getAppWidgetIds(provider), views);
		}
	}

	/**
	 * LocalActivityManager starts a tab's screen through ActivityThread.startActivityNow, which asks
	 * the package manager whether the screen belongs to an SDK sandbox; no app here does.
	 */
	@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
	public static class NoSdkSandbox {
		@Implementation
		public static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			return false;
		}
	}

	private static void sleep() {
		try {
			Thread.sleep(10);
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}
}
