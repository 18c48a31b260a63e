/*
 * Runs two whole jobs through AppHost and its stub servers. In the first, a text search finds a
 * place, it is picked on the map and its address comes back to the new-want form. In the second,
 * GPS fixes are logged to a cache file named after the account, uploaded and deleted, and then a
 * track file is uploaded for a share. setUp takes a fresh device from AppHost and settle runs
 * after every test. The location test changes the location manager's last-upload date by
 * reflection, so the five-minute upload interval is over without any waiting.
 */
package com.quanotra.mitube;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.widget.Button;
import android.widget.ListView;

import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.quanotra.mitube.data.DataManager;
import com.quanotra.mitube.interfaces.MTEncoder;
import com.quanotra.mitube.interfaces.MyLocationManagement;
import com.quanotra.mitube.interfaces.Public;
import com.quanotra.mitube.interfaces.auth.Account;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import servers.Backend;

import static com.quanotra.mitube.AppHost.await;
import static com.quanotra.mitube.AppHost.click;
import static com.quanotra.mitube.AppHost.follow;
import static com.quanotra.mitube.AppHost.server;
import static com.quanotra.mitube.AppHost.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Place search and map pick, and the location log. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rTW")
public class PlaceJobsTest {

	private Application app;

	@Before
	public void setUp() throws Exception {
		// The tests use this for system services and for the cache directory where the location
		// log is written.
		app = AppHost.device();
	}

	@After
	public void settle() {
		AppHost.settle();
	}

	@Test
	public void searchedPlacePickedOnTheMapComesBackToTheWant() throws Exception {
		Activity post = AppHost.start(NewWantActivity.class, new Intent(app, NewWantActivity.class).putExtra("WANT_TYPE", "general"));
		click(post, R.id.buttonSearchLocation);
		Activity search = follow(post);
		AppHost.type(search, R.id.editSearch, "Harbour");
		click(search, R.id.buttonSearch);
		ListView list = (ListView) search.findViewById(R.id.listSearchResult);
		// The search is answered by the stub map server on its own time, so the adapter can be
		// null or hold fewer rows until all three results arrive.
		await("the places found", () -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
		assertEquals("Harbour", texts(list.getAdapter().getView(0, null, list)).get(0));

		list.performItemClick(null, 0, 0);
		Activity map = follow(search);
		// Picking a row hands off to the map and closes the search screen.
		assertTrue(search.isFinishing());
		((MapFragment) map.getFragmentManager().findFragmentById(R.id.map)).getMap().performMapLongClick(new LatLng(25.04, 121.56));
		// The long press marks a point, and this button confirms it. That sets off a reverse
		// geocode, and the map finishes only when the address is back.
		click(map, R.id.buttonRight3);
		await("the picked place's address", map::isFinishing);

		// The form's location button now shows the address resolved from the map pick.
		String place = ((Button) post.findViewById(R.id.buttonSearchLocation)).getText().toString();
		assertTrue(place, place.endsWith(", Taiwan"));
		List<String> asked;
		// The stub records requests while the app runs, so the list is copied under its lock
		// before it is read.
		synchronized (server().maps) {
			asked = new ArrayList<>(server().maps.requests);
		}
		// The last two requests must be the text search for the typed query, then the reverse
		// geocode at the long-pressed point, in that order.
		assertTrue(asked.toString(), asked.get(asked.size() - 2).startsWith("/maps/api/place/textsearch/json?") && asked.get(asked.size() - 2).contains("query=Harbour"));
		assertTrue(asked.toString(), asked.get(asked.size() - 1).startsWith("/maps/api/geocode/json?") && asked.get(asked.size() - 1).contains("latlng=25.04,121.56"));
	}

	@Test
	public void locationFixesAreLoggedAndUploaded() throws Exception {
		Backend backend = server().backend;
		// The nanoTime suffix gives each run its own email, so accounts added to the shared
		// backend never clash.
		Backend.Account me = backend.addAccount("log" + System.nanoTime() + "@example.com", MTEncoder.encrypt("secret1"), "Amy");
		Activity main = signIn(me);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// The first fix goes into the log. The second comes after the upload interval has been
		// pushed back, so it can set off the upload.
		fix(lm, 25.0339641, 121.5644722);
		fiveMinutesPass(Public.getMyLocMgr(main));
		fix(lm, 25.0340000, 121.5650000);
		// The account's log file, which must exist while fixes are pending and be gone once they
		// are uploaded.
		File log = new File(app.getCacheDir(), "locations/loc_" + me.id + ".dat");
		await("the uploaded log, then deleted", () -> {
			synchronized (backend) {
				return !me.fixes.isEmpty() && !log.exists();
			}
		});
		Backend.Post share = new Backend.Post();
		synchronized (backend) {
			// Exactly one fix is expected on the backend, with degrees scaled by a million to
			// whole numbers: 25.0339641 gives 25033964 and 121.5644722 gives 121564472.
			assertEquals(1, me.fixes.size());
			assertEquals("25033964", me.fixes.get(0)[1]);
			assertEquals("121564472", me.fixes.get(0)[2]);
			// A share owned by the same account is planted straight into the backend, so the track
			// upload below has an id to target.
			share.id = 990001;
			share.kind = "share";
			share.owner = me;
			backend.posts.put(share.id, share);
		}

		// a share's track (post 2200)
		File track = new File(app.getCacheDir(), "track.nmea");
		// Two records with '#'-separated fields, each ending in CRLF. The await below expects both
		// to end up on the share's track.
		Files.write(track.toPath(), "2024-05-01T08:00:00Z#25033964#121564472#12#90#8####\r\n2024-05-01T08:00:05Z#25034000#121565000#12#90#8####\r\n".getBytes("UTF-8"));
		Public.getMyLocMgr(main).uploadNMEAFile(track.getPath(), "990001");
		await("the share's track", () -> {
			synchronized (backend) {
				return share.track.size() == 2;
			}
		});
	}

	/**
	 * Feeds one GPS fix through the shadow LocationManager, stamped with both wall-clock and
	 * elapsed-realtime times. It then lets 6000 ms pass via AppHost.idle, so the app's listener
	 * and the work that follows it can run.
	 */
	private void fix(LocationManager lm, double lat, double lng) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(lm).simulateLocation(l);
		AppHost.idle(6000);
	}

	/** The log goes up once five minutes have passed since the last upload (real time: the manager's own clock). */
	private static void fiveMinutesPass(MyLocationManagement mgr) throws Exception {
		// getDeclaredField throws NoSuchFieldException if the field names here stop matching the
		// manager's own fields.
		Field cache = MyLocationManagement.class.getDeclaredField("_myLocationCache");
		cache.setAccessible(true);
		Object c = cache.get(mgr);
		Field last = c.getClass().getDeclaredField("_lastUploadDate");
		last.setAccessible(true);
		// Moves the stored date back by 300000 ms instead of sleeping. The field must already hold
		// a Date, or the cast and getTime fail.
		last.set(c, new Date(((Date) last.get(c)).getTime() - 5 * 60000));
	}

	/** A saved account (location switch on) that the start signs in again (post 100, 300) before it opens the main list. */
	private Activity signIn(Backend.Account a) throws Exception {
		// Writes the account, its stored password and GPS setting 1 straight into storage, and
		// closes the handle before the splash screen reads them.
		DataManager data = DataManager.newData(app);
		Account.AccountInfo info = new Account.AccountInfo();
		info.accountType = Account._ACCOUNT_MIO;
		info._email = a.email;
		info.userName = a.firstName;
		data.saveAccountInfo(info);
		data.saveUserSecCode(a.password);
		data.saveGPSServiceSetting(1);
		data.close();
		Activity splash = AppHost.start(SplashActivity.class, null);
		await("the sign-in", () -> {
			AppHost.idle(100); // the splash's own second
			// The loop ends once the splash has started its next activity; peek leaves that intent
			// queued for follow below.
			return shadowOf(splash).peekNextStartedActivity() != null;
		});
		assertTrue(Public.getAccount(splash).isLogin());
		return follow(splash);
	}
}
