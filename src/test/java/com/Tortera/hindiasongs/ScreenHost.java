/*
 * Lets the screen tests run against real services without the system. before() creates one
 * AudioService and registers its binder, so every bindService reaches that instance. Intents the
 * screens start stay queued in the shadow application until pump() takes them in order. Each is
 * looked up by component class name in services and handed over with a rising start id, and the
 * main looper is idled after every delivery. serveManager and holdLookups must be called before a
 * screen is opened: intents for a service not yet served are dropped, and a lookup started before
 * the executor is replaced is not held.
 */
package com.Tortera.hindiasongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.function.ObjIntConsumer;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The Robolectric host's part for the screens (a rule): binds the real AudioService, opens a screen
 * from DashboardActivity's row and hands the services it starts to AudioService, to the screen's
 * playlist manager ({@link #serveManager}) and to any other service given to {@link #serve}, as the
 * system would; plus the view lookups the screen tests share. After each test it closes the screens
 * it opened, which would still hear the next test's local broadcasts, and destroys the services.
 */
public class ScreenHost extends ExternalResource
{
	/**
	 * Keyed by class name because deliver reads the intent's component class name.
	 */
	private final Map<String, ObjIntConsumer<Intent>> services = new HashMap<>();
	/**
	 * Every controller built here, the dashboards included, is closed in after().
	 */
	private final List<ActivityController<?>> screens = new ArrayList<>();
	private final List<ServiceController<?>> managers = new ArrayList<>();
	/**
	 * The background work handed to the replaced executor, in the order it arrived.
	 */
	private final List<Runnable> lookups = new ArrayList<>();
	private Application app;
	private ServiceController<AudioService> player;
	/** The AudioService the screens bind and start. */
	AudioService service;
	/**
	 * One counter for all services; the first delivered intent gets id 1.
	 */
	private int startId;

	@Override
	protected void before()
	{
		app = RuntimeEnvironment.getApplication();
		player = Robolectric.buildService(AudioService.class).create();
		service = player.get();
		// Maps AudioService's component name to the service's binder, so a screen's bindService
		// connects to this same instance.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(new Intent()));
		// AudioService's started intents go straight to onStartCommand with flags 0.
		serve(AudioService.class, (intent, id) -> service.onStartCommand(intent, 0, id));
	}

	@Override
	protected void after()
	{
		// Screens close before the services are destroyed, so they leave while the services they
		// use still exist.
		screens.forEach(ActivityController::close);
		managers.forEach(ServiceController::destroy);
		player.destroy();
	}

	/** Hands the intents started for that service to onStart too, with their start id. */
	void serve(Class<? extends Service> type, ObjIntConsumer<Intent> onStart)
	{
		services.put(type.getName(), onStart);
	}

	/** Serves the screen's playlist manager: each command handed to it runs to its end on the manager's thread. */
	void serveManager(Class<? extends Activity> screen) throws ClassNotFoundException
	{
		// The manager class is the screen's name plus "_PlaylistManager", as in
		// Audio483050_PlaylistManager.
		Class<? extends Service> type = Class.forName(screen.getName() + "_PlaylistManager").asSubclass(Service.class);
		ServiceController<? extends Service> manager = Robolectric.buildService(type).create();
		managers.add(manager);
		// Reads the private mServiceLooper field to get the looper of the manager's worker thread.
		Looper worker = ReflectionHelpers.getField(manager.get(), "mServiceLooper");
		serve(type, (intent, id) -> {
			manager.get().onStartCommand(intent, 0, id);
			// Idling the worker looper after each start runs the command to its end before pump
			// reads the next intent.
			shadowOf(worker).idle();
		});
	}

	/** Opens the screen with the intent the launcher's row starts; that row shows the screen's title. */
	<T extends Activity> ActivityController<T> launch(Class<T> type)
	{
		// The dashboard is tracked too, so after() closes it with the screen.
		DashboardActivity dashboard = track(Robolectric.buildActivity(DashboardActivity.class).setup()).get();
		ListView list = dashboard.getListView();
		// The row's position is the screen's simple name's index in DashboardActivity.SCREENS.
		int position = Arrays.asList(DashboardActivity.SCREENS).indexOf(type.getSimpleName());
		list.performItemClick(list.getChildAt(position), position, position);
		// The intent the row started is checked for its target class and then used to build the
		// screen, so the screen gets exactly the launcher's extras.
		Intent intent = shadowOf(dashboard).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		ActivityController<T> screen = track(Robolectric.buildActivity(type, intent).setup());
		// Compared after setup(), once the screen has set its own title.
		assertEquals(screen.get().getTitle().toString(), ((TextView) list.getChildAt(position)).getText().toString());
		return screen;
	}

	/** Opens the screen and runs what it starts: the service connects and the list loads. */
	<T extends Activity> T open(Class<T> type)
	{
		T screen = launch(type).get();
		// Delivers what the screen started while opening, such as its playlist manager's commands.
		pump();
		return screen;
	}

	private <T extends Activity> ActivityController<T> track(ActivityController<T> controller)
	{
		screens.add(controller);
		return controller;
	}

	void pump()
	{
		pump(null);
	}

	/** Hands the started services' intents to their services, up to the first whose action ends in stopAt. */
	void pump(String stopAt)
	{
		idle();
		// The intent is peeked and not taken, so one stopped at stays queued for a later pump.
		// Idling after each delivery lets what it posted run first.
		for (Intent intent; (intent = shadowOf(app).peekNextStartedService()) != null; idle())
		{
			if (stopAt != null && intent.getAction().endsWith(stopAt))
				return;
			deliver(shadowOf(app).getNextStartedService());
		}
	}

	/** Hands one started intent to its service; one for a service not served here is dropped. */
	private void deliver(Intent intent)
	{
		// An intent for an unserved service is still taken off the queue, so it is lost and not
		// delivered later.
		ObjIntConsumer<Intent> onStart = services.get(intent.getComponent().getClassName());
		if (onStart != null)
			onStart.accept(intent, ++startId);
	}

	void click(Activity screen, int id)
	{
		screen.findViewById(id).performClick();
		pump();
	}

	/** Keeps the screen's background lookups waiting until {@link #finishLookup}. */
	void holdLookups()
	{
		// From here on, every AsyncTask's work is added to lookups instead of running.
		ShadowPausedAsyncTask.overrideExecutor(lookups::add);
	}

	/** Runs the lookups waiting in the background and returns the dialog then shown. */
	Dialog finishLookup()
	{
		// Runs oldest first. The emptiness check is repeated each pass, so work queued by a
		// running lookup runs too.
		while (!lookups.isEmpty())
			lookups.remove(0).run();
		// Idling the main looper runs what the finished lookups posted back, so their dialog is
		// shown before it is read.
		idle();
		return ShadowDialog.getLatestDialog();
	}

	/** Whether the lookups held in the background were all cancelled before they ran. */
	boolean lookupsCancelled()
	{
		// Treats each held runnable as a Future. An empty list gives false, so at least one lookup
		// must have been held.
		return !lookups.isEmpty() && lookups.stream().allMatch(lookup -> ((Future<?>) lookup).isCancelled());
	}

	/** Every asset opens as the one data source "asset": a 2:05 track that prepares at once. */
	static void assetsAsOneTrack()
	{
		// Every source opened from a file descriptor gets the key "asset", so all assets share one
		// media entry.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		// 125000 ms is 125 s, shown as 2:05. The second figure is the prepare delay, 0, so
		// preparing completes at once.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset"), new ShadowMediaPlayer.MediaInfo(125000, 0));
	}

	/** A 127.0.0.1 server whose /7.html is a stream's status page showing these figures; the caller stops it. */
	static HttpServer shoutcastServer(String figures) throws IOException
	{
		// Port 0 picks a free port, and the caller reads it from the server.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			byte[] page = ("<html><body>" + figures + "</body></html>").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, page.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(page);
			}
		});
		server.start();
		return server;
	}

	/** Saves the screen's list, as its playlist manager saves it, as one live stream "Radio", "A live stream", at url. */
	static void saveStream(Class<? extends Activity> screen, String url) throws IOException
	{
		String name = screen.getSimpleName();
		// For Audio483050 the id is "Audio483050/playlist_915105_787860_483050", with an empty
		// name.
		Playlist saved = new Playlist.PlaylistExpander(name + "/playlist_915105_787860_" + name.substring("Audio".length()), "")
				.addTracks(new String[] { url }, new String[] { "Radio" }, new String[] { "A live stream" }, new String[] { "stream" }).build();
		// The file is named after the screen, as in Audio483050_playlist.json.
		new Playlist.PlaylistLoader(saved).save(RuntimeEnvironment.getApplication(), name + "_playlist.json");
	}

	/** Long-presses a row, picks "Track info" from its context menu and returns the dialog shown. */
	static Dialog trackInfo(Activity screen, int position)
	{
		// The long click posts the context menu, so the looper is idled before the dialog is read;
		// the menu must hold exactly one item.
		row(screen, position).performLongClick();
		idle();
		ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(1, menu.getAdapter().getCount());
		assertEquals("Track info", ((MenuItem) menu.getAdapter().getItem(0)).getTitle().toString());
		menu.clickOnItem(0);
		idle();
		// With lookups held, this is the dialog shown while the lookup waits.
		return ShadowDialog.getLatestDialog();
	}

	/** The toolbar's menu, once what the screen posted (an invalidated menu) has run. */
	static Menu menu(Activity screen)
	{
		// The screen posts its menu update, so idling first gives the current items and checks.
		idle();
		return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
	}

	static MenuItem refreshItem(Activity screen)
	{
		return menu(screen).findItem(R.id.refresh);
	}

	static RecyclerView recycler(Activity screen)
	{
		return (RecyclerView) screen.findViewById(R.id.recycler);
	}

	static View row(Activity screen, int position)
	{
		// Only rows the RecyclerView has laid out have a view holder; any other position gives
		// null here and then throws.
		return recycler(screen).findViewHolderForAdapterPosition(position).itemView;
	}

	static String text(Activity screen, int id)
	{
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	static String text(View view, int id)
	{
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	static String text(Dialog dialog, int id)
	{
		TextView view = (TextView) dialog.findViewById(id);
		// Also fails when the view is missing or hidden, instead of returning text nobody sees.
		assertNotNull(view);
		assertEquals(View.VISIBLE, view.getVisibility());
		return view.getText().toString();
	}

	static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void idleFor(long millis)
	{
		// Advances the main looper's clock by millis, running the posts that fall due within it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}
}
