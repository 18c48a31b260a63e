/*
 * Exercises the video-share screens, using main, me, ann and backend inherited from SignedInJobs.
 * share and post seed shares and replies through the backend's HTTP API. The tests then drive the
 * UI with helpers that read list rows as joined text, tap sliding-menu and drop-down entries, send
 * raw touch events and pull to refresh. Assertions check both what the screens show and what the
 * backend stored, and backend reads are made under its lock. The tests cover browsing with paging
 * and region filters, posting through the YouTube upload service, viewing, reporting, editing,
 * deleting and replying.
 */
package com.quanotra.mitube;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;
import com.quanotra.mitube.components.ActionBarMenu;
import com.quanotra.mitube.interfaces.Public;
import com.quanotra.mitube.interfaces.media.UploadService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import servers.Backend;
import servers.YouTubeApi;

import static com.quanotra.mitube.AppHost.await;
import static com.quanotra.mitube.AppHost.click;
import static com.quanotra.mitube.AppHost.follow;
import static com.quanotra.mitube.AppHost.server;
import static com.quanotra.mitube.AppHost.texts;
import static com.quanotra.mitube.AppHost.type;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Browse, post, view and reply to video shares, signed in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rTW")
public class ShareJobsTest extends SignedInJobs {
	/** A video share posted through the backend's HTTP API, at the given place. */
	private static String share(Backend.Account by, String content, double lat, double lng) throws Exception {
		// Spaces become '+' for the form body, and the same text also serves as the address. The
		// video id is 'v' plus the content's absolute hash, so a test can predict it. Coordinates
		// go as rounded millionths of a degree, e.g. 25.0301 gives 25030100.
		String text = content.replace(' ', '+');
		return post(by, "/shares", "type=general&content=" + text + "&address=" + text
				+ "&attach_type=youtube&attach_url=https://www.youtube.com/embed/v" + Math.abs(content.hashCode())
				+ "&attach_thumb_url=https://i1.ytimg.com/vi/v/mqdefault.jpg"
				+ "&latitude=" + Math.round(lat * 1e6) + "&longitude=" + Math.round(lng * 1e6));
	}

	private static String post(Backend.Account by, String path, String form) throws Exception {
		// Returns the id that AppHost pulls out of the backend's answer.
		return AppHost.id(AppHost.post(by, path, form));
	}

	private Backend.Post stored(String id) {
		// Read under the backend's lock, like every backend access here. It returns null for an id
		// the backend no longer holds, which the delete check relies on.
		synchronized (backend) {
			return backend.posts.get(Long.parseLong(id));
		}
	}

	/** The texts of each row of the list, headers and footers counted. */
	private static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<>();
		ListAdapter adapter = list.getAdapter();
		// Gives an empty list when no adapter is set yet. Each row's texts are joined with '|',
		// e.g. name, relative time, content, address and counts.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++)
			rows.add(String.join("|", texts(adapter.getView(i, null, list))));
		return rows;
	}

	private static boolean shows(ListView list, String text) {
		// A substring match over all joined rows, so a short text also matches part of a longer
		// row.
		return rows(list).toString().contains(text);
	}

	/** The sliding menu's shares row (its third), as the user taps it. */
	private ListView openShares() {
		// A new view tagged with position 2 is passed as the clicked row to that menu item's
		// listener.
		View row = new View(main);
		row.setTag(2);
		main.menuListItems.get(2).listener.onClick(row);
		return main.findViewById(R.id.listShares);
	}

	/** Picks an entry of the action bar's drop-down menu. */
	private static void pick(ActionBarMenu menu, int position) {
		ListView list = menu.getContentView().findViewById(R.id.titlebarmenu_list);
		// The position is also passed as the id; idle(0) runs whatever the pick posts.
		list.performItemClick(null, position, position);
		AppHost.idle(0);
	}

	/** Picks the entry with this text in the menu dialog shown last. */
	private static void pick(String label) {
		// Searches the view tree of the last shown alert dialog for its list. The assertion
		// message lists the labels actually shown when the wanted one is missing.
		ListView menu = listIn(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView());
		int position = rows(menu).indexOf(label);
		assertTrue(label + " not in " + rows(menu), position >= 0);
		menu.performItemClick(menu.getAdapter().getView(position, null, menu), position, position);
		AppHost.idle(0);
	}

	private static ListView listIn(View view) {
		// Depth-first search that returns the first ListView found, the view itself included, or
		// null when the tree holds none.
		if (view instanceof ListView)
			return (ListView) view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			ListView list = listIn(((ViewGroup) view).getChildAt(i));
			if (list != null)
				return list;
		}
		return null;
	}

	/** A finger's tap: the app's image buttons act on the touch, not on a click. */
	private static void tap(View view) {
		// Down and up share one timestamp at point (1,1), so the view gets a complete press
		// without any move in between.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
		AppHost.idle(0);
	}

	/** Pulls the list down from its top and lets go. */
	private static void pull(ListView list) {
		long t = SystemClock.uptimeMillis();
		// Down at y 0, a small move, a long drag to y 2000, then release there. Each event goes
		// straight to the list's onTouchEvent.
		for (int[] e : new int[][] { { MotionEvent.ACTION_DOWN, 0 }, { MotionEvent.ACTION_MOVE, 10 }, { MotionEvent.ACTION_MOVE, 2000 }, { MotionEvent.ACTION_UP, 2000 } })
			list.onTouchEvent(MotionEvent.obtain(t, t, e[0], 10, e[1], 0));
		AppHost.idle(0);
	}

	@After
	public void settle() {
		AppHost.settle();
	}

	@Test
	public void browseShares() throws Exception {
		// Turns the GPS setting on and stores a last position near the seeded clips, giving the
		// region and nearby views a center.
		Public.getDataMgr(main).saveGPSServiceSetting(1);
		Public.getMyLocMgr(main).getSetLastSaveLatLong(new double[] { 25.03, 121.56 }, true);
		// 21 clips stepping north by 0.0001 degrees, one more than a page of 20, plus one clip far
		// to the south-west.
		for (int i = 1; i <= 21; i++)
			share(ann, "clip " + i, 25.03 + i * 0.0001, 121.56);
		share(ann, "far clip", 22.6, 120.3);

		ListView hot = openShares();
		await("hot shares", () -> shows(hot, "clip 21"));
		// A row shows the owner, the relative time, the content twice (as content and as address),
		// then the reply and view counts.
		assertTrue(shows(hot, "Ann|0 分鐘前|clip 21|clip 21|0 reply · 0 views"));

		// latest, worldwide: a page of 20, then the footer brings the rest
		pick(main.switchShareTypeMenu, 1);
		ListView latest = main.findViewById(R.id.listShares);
		await("latest shares", () -> rows(latest).contains("More"));
		// 22 rows: the header, 20 shares and the 'More' footer.
		assertEquals(22, rows(latest).size()); // header, 20 shares, footer
		// Row 21 is the footer, and clicking it loads the next page. After that the row count is
		// every share plus one, that is, the header plus all shares with no footer.
		latest.getAdapter().getView(21, null, latest).performClick();
		int total = backend.posts("share").size();
		await("next page", () -> rows(latest).size() == total + 1);
		assertTrue(shows(latest, "|clip 1|"));

		// latest in the region: the far clip drops out
		click(main, R.id.buttonRight2);
		ListView region = main.findViewById(R.id.listShares);
		// The region's count of 20 is read from the shares manager with argument 121, not from the
		// rows. Loading must also have stopped before the far clip can be ruled out.
		await("region shares", () -> Public.getSharesMgr(main).getSharesSize(121) == 20 && !main.actionBar.isLoading());
		assertFalse(shows(region, "far clip"));

		// a pull brings a share posted since
		share(ann, "new clip", 25.03, 121.56);
		pull(region);
		await("refresh", () -> shows(region, "new clip"));

		// nearby: a marker per share around; a marker opens its share
		pick(main.switchShareTypeMenu, 2);
		GoogleMap map = ((MapView) main.findViewById(R.id.map)).getMap();
		// More than 20 markers must appear, and each must lie north of 25 degrees, which leaves
		// out the far clip at 22.6.
		await("nearby shares", () -> map.getMarkers().size() > 20);
		for (Marker marker : map.getMarkers())
			assertTrue(marker.getPosition().latitude > 25);
		// Clicking a marker must start the detail screen with the id of a share held by the
		// backend.
		map.performMarkerClick(map.getMarkers().get(map.getMarkers().size() - 1));
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(ShareDetailActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("share", stored(open.getStringExtra("INTENT_TAG_SHARE_ID")).kind);
	}

	@Test
	public void postVideoShare() throws Exception {
		File clip = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "trip.mp4");
		// A short header string padded with zero bytes to 3000. Later these exact bytes must be
		// what the stub YouTube server received.
		byte[] bytes = Arrays.copyOf("\0\0\0\u0018ftypmp42".getBytes(StandardCharsets.ISO_8859_1), 3000);
		Files.write(clip.toPath(), bytes);
		Uri uri = Uri.fromFile(clip);
		// The shadow retriever reports 65000 ms for this uri, which the form shows as 1:05.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(main, uri), MediaMetadataRetriever.METADATA_KEY_DURATION, "65000");
		// Gives the account chooser a Google account to return.
		shadowOf(AccountManager.get(main)).addAccount(new Account("me@gmail.com", "com.google"));

		// new share: pick a video from the phone
		ListView list = openShares();
		click(main, R.id.buttonRight3);
		Activity select = follow(main);
		AppHost.idle(600);
		click(select, R.id.btnSelectVideo);
		// Answers the picker with the clip's uri. The new share form is then taken from main's
		// started activities, not the select screen's.
		shadowOf(select).receiveResult(shadowOf(select).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(uri));
		NewShareActivity post = (NewShareActivity) follow(main);
		assertTrue(texts(post.getWindow().getDecorView()).contains("Duration: 1:05"));

		// preview it
		click(post, R.id.imageMedia);
		Activity review = follow(post);
		assertTrue(review instanceof ytbReviewActivity);
		assertEquals(uri, review.getIntent().getData());

		// post: choose the YouTube account, the upload runs, then the share is posted
		type(post, R.id.editContent, "Sunset over the bay");
		click(post, R.id.buttonRight3);
		Intent chooser = shadowOf(post).getNextStartedActivity();
		// Answers the account chooser with the account added above.
		shadowOf(post).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "me@gmail.com"));
		Intent upload = shadowOf(main.getApplication()).getNextStartedService();
		// Robolectric only records started services, so the upload service is built and its intent
		// handled here on the test thread.
		Robolectric.buildIntentService(UploadService.class, upload).create().handleIntent();
		await("posted", post::isFinishing);

		Backend.Post share = backend.posts("share").stream().filter(p -> p.owner == me).findFirst().get();
		assertEquals("Sunset over the bay", share.content);
		assertTrue(share.attachment.url.startsWith("https://www.youtube.com/embed/"));
		// substring(30) drops the 30-character embed prefix checked above, leaving the video id
		// the stub server stores under.
		YouTubeApi.Video video = server().youtube.videos.get(share.attachment.url.substring(30));
		assertArrayEquals(bytes, video.bytes);
		await("the new share listed", () -> shows(list, "Me|") && shows(list, "Sunset over the bay"));
	}

	@Test
	public void viewShare() throws Exception {
		String id = share(ann, "harbour fireworks", 25.03, 121.56);
		post(ann, "/shares/" + id + "/replies", "content=Great+view");

		// from the list: the share and its replies
		ListView list = openShares();
		await("shares", () -> shows(list, "harbour fireworks"));
		// Row 1, since row 0 is the list header.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		ShareDetailActivity detail = (ShareDetailActivity) follow(main);
		ListView replies = detail.findViewById(R.id.listReplies);
		await("replies", () -> shows(replies, "Ann|0 分鐘前|Great view"));
		// The first reply row is the share itself, showing its reply and view counts.
		assertTrue(rows(replies).get(0).contains("harbour fireworks|harbour fireworks|1 reply · 0 views"));

		// play the video: the view is counted, the player closes at its end
		click(detail, R.id.imageMedia);
		Activity play = follow(detail);
		// The same id that share built from the content's hash.
		assertEquals("v" + Math.abs("harbour fireworks".hashCode()), play.getIntent().getStringExtra("INTENT_TAG_YOUTUBE_ID"));
		await("view counted", () -> stored(id).attachment.views == 1);
		// Once 6000 ms have passed, the player must have closed by itself.
		AppHost.idle(6000);
		assertTrue(play.isFinishing());

		// report it
		tap(detail.findViewById(R.id.buttonMore));
		pick("Report");
		Activity report = follow(detail);
		click(report, R.id.radioButton_harassment);
		click(report, R.id.button_submit);
		await("reported", report::isFinishing);
		// Reports are keyed by the reporter's id and hold the chosen reason.
		assertEquals("harassment", stored(id).reports.get(me.id));

		// my own share: edit, then delete
		String mine = share(me, "my clip", 25.03, 121.56);
		// Opened directly by id rather than from the list.
		ShareDetailActivity myDetail = AppHost.start(ShareDetailActivity.class, new Intent(main, ShareDetailActivity.class).putExtra("INTENT_TAG_SHARE_ID", mine));
		ListView myList = myDetail.findViewById(R.id.listReplies);
		await("my share", () -> shows(myList, "my clip"));
		tap(myDetail.findViewById(R.id.buttonMore));
		pick("Edit");
		EditTextActivity edit = (EditTextActivity) follow(myDetail);
		type(edit, R.id.editContent, "my clip, longer");
		click(edit, R.id.buttonRight3);
		await("edited", edit::isFinishing);
		assertEquals("my clip, longer", stored(mine).content);
		assertTrue(shows(myList, "my clip, longer"));

		tap(myDetail.findViewById(R.id.buttonMore));
		pick("Delete");
		// Confirms the delete in the dialog that follows.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		await("deleted", myDetail::isFinishing);
		// The post is gone from the backend, so stored returns null.
		assertNull(stored(mine));
	}

	@Test
	public void replyToShare() throws Exception {
		String id = share(ann, "night market", 25.03, 121.56);
		ShareDetailActivity detail = AppHost.start(ShareDetailActivity.class, new Intent(main, ShareDetailActivity.class).putExtra("INTENT_TAG_SHARE_ID", id));
		ListView replies = detail.findViewById(R.id.listReplies);
		await("share", () -> shows(replies, "night market"));

		tap(detail.findViewById(R.id.buttonReplyNow));
		Intent open = shadowOf(detail).getNextStartedActivity();
		// The editor is started from the recorded intent, and its result is then handed back to
		// the detail screen by hand.
		EditTextActivity editor = AppHost.start(EditTextActivity.class, open);
		type(editor, R.id.editContent, "Try the oyster omelette");
		click(editor, R.id.buttonRight3);
		await("reply sent", editor::isFinishing);
		shadowOf(detail).receiveResult(open, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());

		await("reply shown", () -> shows(replies, "Me|0 分鐘前|Try the oyster omelette"));
		// The header row's count has risen to 1 reply.
		assertTrue(rows(replies).get(0).contains("1 reply"));
		Backend.Post reply = backend.posts("reply").stream().filter(p -> p.owner == me).findFirst().get();
		assertEquals("Try the oyster omelette", reply.content);
		// The stored reply's parent is the share it was written under.
		assertEquals(id, Long.toString(reply.parent.id));
	}
}
