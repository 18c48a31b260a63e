/*
 * Drives the wants part of the app as the signed-in user, Me, against the stub backend. Ann's
 * wants and replies are posted through the backend's HTTP API. The app is then worked through
 * clicks, finger taps, raw touch events and dialog picks, and each result is checked on screen and
 * in the backend's own records. Backend fields are always read inside synchronized (backend), and
 * await polls until asynchronous loads show up. The helpers clear or follow started activities in
 * a set order, so each follow call gets the screen that the step before it opened.
 */
package com.quanotra.mitube;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.quanotra.mitube.components.MTListView;
import com.quanotra.mitube.interfaces.Public;
import com.quanotra.mitube.interfaces.media.UploadService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import servers.Backend;

import static com.quanotra.mitube.AppHost.await;
import static com.quanotra.mitube.AppHost.click;
import static com.quanotra.mitube.AppHost.follow;
import static com.quanotra.mitube.AppHost.server;
import static com.quanotra.mitube.AppHost.texts;
import static com.quanotra.mitube.AppHost.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Browse wants, post a want, view a want, reply to a want; signed in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rTW")
public class WantJobsTest extends SignedInJobs {
	/** Posts as the given user through the backend's HTTP API; answers the id it names. */
	private static String post(Backend.Account as, String path, String form) throws Exception {
		// The id comes from the response of AppHost.post and is kept as a string, so callers can
		// put it into paths such as /wants/<id>/replies.
		return AppHost.id(AppHost.post(as, path, form));
	}

	/** The texts of each row of the list, headers and footers left out. */
	private static List<List<String>> rows(ListView list) {
		List<List<String>> rows = new ArrayList<>();
		ListAdapter adapter = list.getAdapter();
		// Stops before the footers, so a load-more footer is never counted as a row; for example,
		// 1 header, 20 wants and 1 footer give a count of 22 and indices 1 to 20.
		for (int i = list.getHeaderViewsCount(); i < adapter.getCount() - list.getFooterViewsCount(); i++)
			rows.add(texts(adapter.getView(i, null, list)));
		return rows;
	}

	/** Pulls the list down from its top and lets go, as the user's finger does. */
	private static void pull(MTListView list) {
		list.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		list.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 0, 10, 0));
		// The finger jumps from y 10 to 2000, far past any pull distance; browseWants relies on
		// the release that follows to refresh the list.
		list.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 0, 2000, 0));
		list.onTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_UP, 0, 2000, 0));
		AppHost.idle(0);
	}

	/** The device's location is on (the settings switch) and has a fix here. */
	private void locate(double lat, double lon) {
		Public.getDataMgr(main).saveGPSServiceSetting(1);
		Public.getMyLocMgr(main).enableLocationService();
		// Each fix goes to both the GPS and the network provider, so whichever one the app listens
		// to has the position.
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			Location fix = new Location(provider);
			fix.setLatitude(lat);
			fix.setLongitude(lon);
			shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		}
		AppHost.idle(0);
	}

	/** Opens the title's list switch and picks the entry at this position. */
	private void switchList(int position) {
		click(main, R.id.textTitle);
		ListView menu = main.switchWantTypeMenu.getContentView().findViewById(R.id.titlebarmenu_list);
		// A null view still reaches the list's item-click listener; browseWants shows that
		// position 1 gives the latest list and 2 the map.
		menu.performItemClick(null, position, position);
		AppHost.idle(0);
	}

	private String shown() {
		// The rows are flattened to one string, so waits can test them with contains;
		// List.toString joins the texts of a row with ", ".
		return rows(main.findViewById(R.id.listWants)).toString();
	}

	/** The camera app: writes a photo where it was asked to and hands back OK. */
	private static void takePhoto(Activity select) throws Exception {
		click(select, R.id.btnTakePhoto);
		Intent capture = shadowOf(select).getNextStartedActivityForResult().intent;
		Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.BLUE);
		// The camera intent names its target file in EXTRA_OUTPUT; a 64×48 blue JPEG is written
		// there before the OK result, with null data, goes back to the picker.
		try (OutputStream out = new FileOutputStream(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath())) {
			photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		shadowOf(select).receiveResult(capture, Activity.RESULT_OK, null);
		AppHost.idle(0);
	}

	/** Opens the new-want screen of this kind (0 general, 1 instant) from the wants page. */
	private Activity newWant(int kind) throws Exception {
		// Earlier starts are cleared, so follow(main) gets the screen this pick opens and not one
		// started before.
		shadowOf(main).clearNextStartedActivities();
		click(main, R.id.buttonRight3);
		ListView menu = main.newWantMenu.getContentView().findViewById(R.id.titlebarmenu_list);
		menu.performItemClick(null, kind, kind);
		return follow(main);
	}

	/** Picks the device's own position on the map screen. */
	private static void pickOnMap(Activity screen, double lat, double lon) throws Exception {
		click(screen, R.id.buttonShowMap);
		Activity map = follow(screen);
		((MapFragment) map.getFragmentManager().findFragmentById(R.id.map)).getMap().performMapLongClick(new LatLng(lat, lon));
		click(map, R.id.buttonRight3);
		await("the picked place", map::isFinishing);
	}

	/** Picks the entry with this text in the menu dialog shown last. */
	private static void pick(String label) {
		// Entries are matched by their shown texts, so callers pass resource strings in the
		// device's language rather than fixed English.
		ListView menu = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		for (int i = 0; i < menu.getAdapter().getCount(); i++)
			if (texts(menu.getAdapter().getView(i, null, menu)).contains(label)) {
				menu.performItemClick(null, i, i);
				AppHost.idle(0);
				return;
			}
		// With no match, the failure lists every entry that was offered.
		throw new AssertionError("no menu entry " + label + " in " + rows(menu));
	}

	/** A finger's tap on the view: down, then up. */
	private static void tap(Activity activity, int id) {
		View view = activity.findViewById(id);
		// Sent as touch events rather than performClick, so the view's own touch handling runs as
		// it would for a finger.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 1, 1, 0));
		AppHost.idle(0);
	}

	private static void confirm() {
		// Presses OK on the newest AlertDialog, as the delete and cancel-report prompts need.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.idle(0);
	}

	/** Opens the want's detail from its row (which shows its id) on the latest list. */
	private WantDetailActivity openFromList(String want) throws Exception {
		// Position 1 is the latest list, on which the newly posted want is awaited.
		switchList(1);
		MTListView list = main.findViewById(R.id.listWants);
		await("the want on the list", () -> rows(list).stream().anyMatch(r -> r.contains(want)));
		// Index 0 is skipped as the header; each row whose texts include the id is clicked, and
		// follow then takes the detail screen it started.
		for (int i = 1; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (texts(row).contains(want))
				list.performItemClick(row, i, i);
		}
		WantDetailActivity detail = (WantDetailActivity) follow(main);
		// The title has text only once the want has loaded, so it marks the detail as ready.
		await("the want shown", () -> !texts(detail.findViewById(R.id.textWantTitle)).isEmpty());
		return detail;
	}

	/** From the want's detail: Reply, then the media source with this button. */
	private static Activity replyWith(WantDetailActivity detail, int source) throws Exception {
		// Cleared, so follow(detail) returns the reply source picker and not a screen started
		// earlier from the detail.
		shadowOf(detail).clearNextStartedActivities();
		tap(detail, R.id.buttonReplyNow);
		Activity select = follow(detail);
		// Gives the picker 600 ms to come up before its buttons are used.
		AppHost.idle(600);
		// A photo also needs the camera's result, so takePhoto does its own click; other sources
		// are only clicked, and the caller follows the reply screen.
		if (source == R.id.btnTakePhoto)
			takePhoto(select);
		else
			click(select, source);
		return select;
	}

	private Backend.Post find(String id) {
		synchronized (backend) {
			// Posts are keyed by numeric id, so the string id is parsed; an unknown id gives null.
			return backend.posts.get(Long.parseLong(id));
		}
	}

	/** My newest reply to the want, as the server holds it. */
	private Backend.Post myReply(String want) {
		synchronized (backend) {
			// reduce((a, b) -> b) keeps the last match, taken as the newest reply; the result is
			// null if Me has not replied.
			return backend.posts("reply").stream().filter(r -> r.owner == me && r.parent.id == Long.parseLong(want)).reduce((a, b) -> b).orElse(null);
		}
	}

	@After
	public void settle() {
		AppHost.settle();
	}

	@Test
	public void browseWants() throws Exception {
		locate(60.17, 24.94);
		// Coordinates are posted in millionths of a degree: 60171000 is 60.171, close to the fix
		// set above.
		String hot = post(ann, "/wants", "type=general&content=Hot+by+the+harbour&latitude=60171000&longitude=24940000&address=Harbour");
		post(ann, "/wants/" + hot + "/replies", "content=a");
		// The want was posted after the list had loaded, so the pull is what brings it in.
		pull(main.findViewById(R.id.listWants));
		await("hot list", () -> shown().contains("Hot by the harbour"));

		switchList(1);
		// Content type 20 is the latest list; buttonRight2 turns it to 21, the regional list.
		await("latest list", () -> main.currentContentType == 20 && shown().contains("Hot by the harbour"));
		click(main, R.id.buttonRight2);
		await("regional list", () -> main.currentContentType == 21 && shown().contains("Hot by the harbour"));

		switchList(2);
		GoogleMap map = ((MapView) main.findViewById(R.id.map)).getMap();
		// The marker is found by latitude 60.171, which is the posted 60171000 divided by a
		// million; clicking it must start the detail screen with the want's id.
		await("the want's marker", () -> map.getMarkers().stream().anyMatch(m -> m.isVisible() && m.getPosition().latitude == 60.171));
		map.performMarkerClick(map.getMarkers().stream().filter(m -> m.isVisible() && m.getPosition().latitude == 60.171).findFirst().get());
		Intent detail = shadowOf(main).getNextStartedActivity();
		assertEquals(WantDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(hot, detail.getStringExtra("INTENT_TAG_WANT_ID"));
	}

	@Test
	public void latestPagesUntilAShortPage() throws Exception {
		locate(-41.29, 174.78);
		// 21 wants, one more than the 20 rows the first page holds.
		for (int i = 1; i <= 21; i++)
			post(ann, "/wants", "type=general&content=Page+want+" + i + "&latitude=-41290000&longitude=174780000");
		switchList(1);
		click(main, R.id.buttonRight2);
		MTListView list = main.findViewById(R.id.listWants);
		await("first page", () -> main.currentContentType == 21 && rows(list).size() == 20);
		// A full page of 20 means more may follow, so a load-more footer is shown.
		assertEquals(1, list.getFooterViewsCount());
		// Wants come newest first, so Page want 21 is on the first page.
		assertTrue(shown().contains("Page want 21"));
		ListAdapter adapter = list.getAdapter();
		// The last adapter item is the footer; clicking it loads the next page.
		adapter.getView(adapter.getCount() - 1, null, list).performClick();
		await("second page", () -> rows(list).size() == 21);
		// The trailing comma keeps this from matching Page want 10 to 19.
		assertTrue(shown().contains("Page want 1,"));
		// The second page holds 1 want, short of 20, so the footer is removed.
		assertEquals(0, list.getFooterViewsCount());
	}

	@Test
	public void postAGeneralWantWithPhoto() throws Exception {
		locate(25.04, 121.56);
		Activity post = newWant(0);
		type(post, R.id.editContent, "Who filmed the parade?");
		click(post, R.id.buttonInsertPicture);
		Activity select = follow(post);
		AppHost.idle(600);
		takePhoto(select);
		pickOnMap(post, 25.04, 121.56);
		click(post, R.id.buttonRight3);
		await("the post", post::isFinishing);

		Backend.Post want;
		synchronized (backend) {
			// findFirst is enough, as this is the only want Me has posted.
			want = backend.posts("want").stream().filter(p -> p.owner == me).findFirst().get();
			assertEquals("general", want.type);
			assertEquals("Who filmed the parade?", want.content);
			// 25.04 is stored as 25040000, in millionths of a degree, as a string.
			assertEquals("25040000", want.latitude);
			assertTrue(want.address, !want.address.isEmpty());
			assertEquals("photo", want.attachment.media);
			assertTrue(want.attachment.bytes.length > 0);
		}
		await("the new want on the list", () -> shown().contains("Who filmed the parade?"));
	}

	@Test
	public void instantWantCostsPointsAndEM0152WhenTheyLack() throws Exception {
		locate(25.04, 121.56);
		Activity post = newWant(1);
		type(post, R.id.editContent, "Is the bridge open now?");
		pickOnMap(post, 25.04, 121.56);
		click(post, R.id.buttonRight3);
		await("the post", post::isFinishing);
		synchronized (backend) {
			assertEquals("instant", backend.posts("want").stream().filter(p -> p.owner == me).findFirst().get().type);
			// The first instant want, at its default duration, takes 5 points from the starting
			// balance.
			assertEquals(Backend.START_POINTS - 5, me.points);
		}

		Activity again = newWant(1);
		type(again, R.id.editContent, "Is the ferry running this week?");
		again.findViewById(R.id.btnSelDuration).findViewById(R.id.title).performClick();
		ListView durations = ShadowAlertDialog.getLatestAlertDialog().getListView();
		durations.performItemClick(null, 4, 4); // a week costs 10
		pickOnMap(again, 25.04, 121.56);
		click(again, R.id.buttonRight3);
		// A week costs 10 points; with the points left the test expects EM0152 instead of a post.
		AlertDialog shown = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(again.getString(R.string.EM0152), shadowOf(shown).getMessage().toString());
		synchronized (backend) {
			// Only the first want is still Me's on the server.
			assertEquals(1, backend.posts("want").stream().filter(p -> p.owner == me).count());
		}
	}

	@Test
	public void viewFollowKeepReportAndShareAWant() throws Exception {
		String want = post(ann, "/wants", "type=general&content=Lost+a+red+umbrella&latitude=25040000&longitude=121560000&address=Main+St");
		// 21 replies, one more than the first page of 20.
		for (int i = 1; i <= 21; i++)
			post(ann, "/wants/" + want + "/replies", "content=Reply+" + i);
		WantDetailActivity detail = openFromList(want);
		ListView replies = detail.findViewById(R.id.listReplies);
		await("the first page of replies", () -> rows(replies).size() == 20 && replies.getFooterViewsCount() == 1);
		// Replies come newest first: Reply 21 heads the first page, and Reply 1 comes last, at
		// index 20, once the footer is clicked.
		assertTrue(rows(replies).get(0).contains("Reply 21"));
		replies.getAdapter().getView(replies.getAdapter().getCount() - 1, null, replies).performClick();
		await("the last reply", () -> rows(replies).size() == 21 && replies.getFooterViewsCount() == 0);
		assertTrue(rows(replies).get(20).contains("Reply 1"));

		Backend.Post p = find(want);
		tap(detail, R.id.buttonFollow);
		// followers holds user ids; the wait reads it under the backend's lock, like every backend
		// read here.
		await("following", () -> { synchronized (backend) { return p.followers.contains(me.id); } });
		tap(detail, R.id.buttonMore);
		pick(detail.getString(R.string.string_reply_later));
		await("kept to reply later", () -> { synchronized (backend) { return me.replyLater.contains(p.id); } });
		tap(detail, R.id.buttonMore);
		pick(detail.getString(R.string.title_activity_want_report));
		Activity report = follow(detail);
		click(report, R.id.radioButton_advertising);
		click(report, R.id.button_submit);
		await("reported", report::isFinishing);
		synchronized (backend) {
			assertEquals("advertising", p.reports.get(me.id));
		}
		tap(detail, R.id.buttonShareToFacebook);
		// The last link in ShareDialog.shown must be the want's public page, which ends in its id.
		assertEquals(Uri.parse("http://test.app.example/m/wants/" + want), ShareDialog.shown.get(ShareDialog.shown.size() - 1));

		// back later: the want shows what was done, and each is undone
		WantDetailActivity again = AppHost.start(WantDetailActivity.class, new Intent(main, WantDetailActivity.class).putExtra("INTENT_TAG_WANT_ID", want));
		await("the want again", () -> texts(again.findViewById(R.id.textWantTitle)).contains("Lost a red umbrella"));
		tap(again, R.id.buttonMore);
		pick(again.getString(R.string.string_cancel_reply_later));
		await("no longer kept", () -> { synchronized (backend) { return !me.replyLater.contains(p.id); } });
		tap(again, R.id.buttonMore);
		pick(again.getString(R.string.string_cancel_report));
		// Cancelling a report asks first; confirm presses OK.
		confirm();
		await("report cancelled", () -> { synchronized (backend) { return !p.reports.containsKey(me.id); } });
	}

	@Test
	public void editAndDeleteMyWant() throws Exception {
		String want = post(me, "/wants", "type=general&content=Need+a+ride+home&latitude=25040000&longitude=121560000&address=Main+St");
		WantDetailActivity detail = openFromList(want);
		tap(detail, R.id.buttonMore);
		pick(detail.getString(R.string.string_edit_text));
		Activity edit = follow(detail);
		type(edit, R.id.editContent, "Need a ride home tonight");
		click(edit, R.id.buttonRight3);
		await("edited", edit::isFinishing);
		Backend.Post p = find(want);
		synchronized (backend) {
			assertEquals("Need a ride home tonight", p.content);
			// One edit gives editCount 1 on the server.
			assertEquals(1, p.editCount);
		}
		await("the edit shown", () -> texts(detail.findViewById(R.id.textWantTitle)).contains("Need a ride home tonight"));

		tap(detail, R.id.buttonMore);
		pick(detail.getString(R.string.string_delete));
		confirm();
		// Deleting closes the detail screen and removes the post from the server's map.
		await("deleted", detail::isFinishing);
		synchronized (backend) {
			assertTrue(!backend.posts.containsKey(p.id));
		}
	}

	@Test
	public void editingAWantOverTheLimitNearItsStartKeepsTheScreen() throws Exception {
		// The content starts at 320 characters, over the limit.
		String want = post(me, "/wants", "type=general&content=" + "a".repeat(320) + "&latitude=25040000&longitude=121560000&address=Main+St");
		WantDetailActivity detail = openFromList(want);
		tap(detail, R.id.buttonMore);
		pick(detail.getString(R.string.string_edit_text));
		Activity edit = follow(detail);
		EditText content = edit.findViewById(R.id.editContent);
		content.setSelection(1);
		// One character is inserted at index 1 with the cursor there; the counter must then read
		// -10.
		content.getText().insert(1, "b");
		assertEquals("-10", texts(edit.findViewById(R.id.remainTextCount)).get(0));
	}

	@Test
	public void replyWithTextAndWithPhoto() throws Exception {
		String want = post(ann, "/wants", "type=general&content=Anyone+near+the+station%3F");
		WantDetailActivity detail = openFromList(want);

		replyWith(detail, R.id.btnTextOnly);
		// After the text-only source, the reply screen is started from the detail, so
		// follow(detail) gets it.
		Activity reply = follow(detail);
		type(reply, R.id.editContent, "I am, it is raining");
		click(reply, R.id.buttonRight3);
		await("the text reply", reply::isFinishing);
		assertEquals("I am, it is raining", myReply(want).content);
		ListView replies = detail.findViewById(R.id.listReplies);
		await("the reply shown", () -> rows(replies).toString().contains("I am, it is raining"));

		replyWith(detail, R.id.btnTakePhoto);
		Activity photo = follow(detail);
		// The photo reply is sent with no text.
		click(photo, R.id.buttonRight3);
		await("the photo reply", photo::isFinishing);
		Backend.Post r = myReply(want);
		synchronized (backend) {
			assertEquals("photo", r.attachment.media);
			assertTrue(r.attachment.bytes.length > 0);
		}
	}

	@Test
	public void aReplyPickerThatComesUpLateStillShowsItsSources() throws Exception {
		String want = post(ann, "/wants", "type=general&content=Is+the+market+open%3F");
		WantDetailActivity detail = openFromList(want);
		// A first pass through the picker comes before; on the second, 600 ms pass before the
		// picker is followed, and its camera button must still be visible.
		replyWith(detail, R.id.btnTextOnly);

		shadowOf(detail).clearNextStartedActivities();
		tap(detail, R.id.buttonReplyNow);
		AppHost.idle(600);
		Activity select = follow(detail);
		AppHost.idle(600);
		assertEquals(View.VISIBLE, select.findViewById(R.id.btnTakePhoto).getVisibility());
	}

	@Test
	public void replyWithVideoUploadedToYouTube() throws Exception {
		String want = post(ann, "/wants", "type=general&content=Did+anyone+film+the+crash%3F");
		WantDetailActivity detail = openFromList(want);
		// A clip is written under DCIM, and a Google account is added for the upload to choose.
		File clip = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "crash.mp4");
		Files.write(clip.toPath(), "a short clip".getBytes(StandardCharsets.UTF_8));
		shadowOf(AccountManager.get(main)).addAccount(new android.accounts.Account("me@gmail.com", "com.google"));

		Activity select = replyWith(detail, R.id.btnSelectVideo);
		// The video picker's result hands back the clip's file URI.
		shadowOf(select).receiveResult(shadowOf(select).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(clip)));
		Activity reply = follow(detail);
		type(reply, R.id.editContent, "Here it is");
		click(reply, R.id.buttonRight3);
		// Sending asks for an account; the result names the one added above.
		shadowOf(reply).receiveResult(shadowOf(reply).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "me@gmail.com"));
		Intent upload = shadowOf(main.getApplication()).getNextStartedService();
		// Robolectric does not run a started service by itself, so UploadService is built and
		// started here from the intent the app sent.
		Robolectric.buildService(UploadService.class, upload).create().startCommand(0, 1);
		await("the video reply", reply::isFinishing);

		Backend.Post r = myReply(want);
		synchronized (backend) {
			assertEquals("Here it is", r.content);
			assertEquals("video", r.attachment.media);
			// The video id is the URL's last path segment; the URL must be the embed form, and the
			// stub YouTube server must hold the clip's bytes under that id.
			String id = r.attachment.url.substring(r.attachment.url.lastIndexOf('/') + 1);
			assertEquals("https://www.youtube.com/embed/" + id, r.attachment.url);
			assertEquals("a short clip", new String(server().youtube.videos.get(id).bytes, StandardCharsets.UTF_8));
		}
	}

	@Test
	public void aWantNeedsTextAndPlaceAndATextReplyNeedsText() throws Exception {
		locate(25.04, 121.56);
		Activity post = newWant(0);
		type(post, R.id.editContent, "Where is the market?");
		// Text alone does not enable sending; a place is also needed.
		assertTrue(!post.findViewById(R.id.buttonRight3).isEnabled());
		click(post, R.id.buttonRight3);
		pickOnMap(post, 25.04, 121.56);
		assertTrue(post.findViewById(R.id.buttonRight3).isEnabled());
		// Content of only spaces counts as empty and disables sending again.
		type(post, R.id.editContent, "  ");
		assertTrue(!post.findViewById(R.id.buttonRight3).isEnabled());
		// A click on the disabled button must post nothing.
		click(post, R.id.buttonRight3);

		String want = post(ann, "/wants", "type=general&content=Is+the+pool+open%3F");
		WantDetailActivity detail = openFromList(want);
		replyWith(detail, R.id.btnTextOnly);
		Activity reply = follow(detail);
		assertTrue(!reply.findViewById(R.id.buttonRight3).isEnabled());
		type(reply, R.id.editContent, " ");
		click(reply, R.id.buttonRight3);
		AppHost.idle(500);
		// After half a second, neither screen has closed, and the server holds no want or reply
		// from Me.
		assertTrue(!post.isFinishing() && !reply.isFinishing());
		synchronized (backend) {
			assertTrue(backend.posts("want").stream().noneMatch(p -> p.owner == me));
			assertTrue(backend.posts("reply").stream().noneMatch(p -> p.owner == me));
		}
	}
}
