package com.quanotra.mitube;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import servers.Backend;

import static com.quanotra.mitube.AppHost.await;
import static com.quanotra.mitube.AppHost.click;
import static com.quanotra.mitube.AppHost.follow;
import static com.quanotra.mitube.AppHost.texts;
import static com.quanotra.mitube.AppHost.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A reply's menu, sub-replies, reply media and the notifications page, signed in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rTW")
public class WantReplyJobsTest extends SignedInJobs {
	/** Posts as the given user through the backend's HTTP API; answers the id it names. */
	private static String post(Backend.Account as, String path, String form) throws Exception {
		return AppHost.id(AppHost.post(as, path, form));
	}

	private static String post(Backend.Account as, String path, String type, byte[] body) throws Exception {
		return AppHost.id(AppHost.post(as, path, type, body));
	}

	/** A reply with a photo, uploaded as the app does (post 700, then the reply with attach_id). */
	private static String photoReply(Backend.Account as, String want, String name) throws Exception {
		String part = "--B\r\nContent-Disposition: form-data; name=\"attachment\"; filename=\"" + name
				+ "\"\r\nContent-Type: image/jpeg\r\n\r\n" + name + "\r\n--B--\r\n";
		String photo = post(as, "/attachments", "multipart/form-data; boundary=B", part.getBytes(StandardCharsets.UTF_8));
		return post(as, "/wants/" + want + "/replies", "content=" + name + "&attach_id=" + photo);
	}

	private Backend.Post reply(String id) {
		synchronized (backend) {
			return backend.posts.get(Long.parseLong(id));
		}
	}

	private static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	/** The want's page, once its replies have come. */
	private WantDetailActivity openWant(String want, int replies) {
		Intent intent = new Intent(main, WantDetailActivity.class).putExtra("INTENT_TAG_WANT_ID", want);
		WantDetailActivity detail = AppHost.start(WantDetailActivity.class, intent);
		ListView list = detail.findViewById(R.id.listReplies);
		await("replies", () -> list.getAdapter() != null && list.getAdapter().getCount() > replies);
		return detail;
	}

	/** Hands the result of a finished screen back to the one that started it. */
	private static void back(Activity from, Activity to) {
		await(from.getClass().getSimpleName() + " finishing", from::isFinishing);
		shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
		AppHost.idle(0);
	}

	/** Types the text in EditTextActivity and posts it. */
	private static void send(Activity editor, String text) {
		type(editor, R.id.editContent, text);
		click(editor, R.id.buttonRight3);
	}

	/** Taps the row of the list at this position (headers counted) as the user does. */
	private static void tapRow(ListView list, int position) {
		ListAdapter adapter = list.getAdapter();
		list.performItemClick(row(list, position), position, adapter.getItemId(position));
		AppHost.idle(0);
	}

	/** The menu dialog showing, if any (a loading dialog may come after it). */
	private static ListView menu() {
		ListView menu = null;
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof AlertDialog && dialog.isShowing() && shadowOf((AlertDialog) dialog).getView() instanceof ListView)
				menu = (ListView) shadowOf((AlertDialog) dialog).getView();
		}
		return menu;
	}

	/** Taps the row until its menu shows (a reload of the list may take a tap), then picks the entry with this text. */
	private static void pick(ListView list, int position, String label) {
		await("menu of row " + position, () -> {
			tapRow(list, position);
			return menu() != null;
		});
		ListView menu = menu();
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			View row = menu.getAdapter().getView(i, null, menu);
			if (texts(row).contains(label)) {
				menu.performItemClick(row, i, i);
				AppHost.idle(0);
				return;
			}
		}
		throw new AssertionError("no menu entry " + label);
	}

	private static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.idle(0);
	}

	@After
	public void settle() {
		AppHost.settle();
	}

	@Test
	public void replyMenu() throws Exception {
		String want = post(me, "/wants", "type=general&content=Who+saw+the+parade%3F");
		String annReply = post(ann, "/wants/" + want + "/replies", "content=I+did");
		String spam = post(ann, "/wants/" + want + "/replies", "content=Buy+now");
		String myReply = post(me, "/wants/" + want + "/replies", "content=first+try");

		WantDetailActivity detail = openWant(want, 3);
		ListView list = detail.findViewById(R.id.listReplies);
		assertEquals("I did", texts(row(list, 3)).get(2));

		pick(list, 3, main.getString(R.string.string_helpful)); // Ann's reply, under the user's own want: helpful
		confirm();
		await("helpful", () -> reply(annReply).helpful);
		await("helpful shown", () -> texts(row(list, 3)).contains(main.getString(R.string.string_helpful)));
		assertEquals(Backend.START_POINTS + Backend.HELPFUL_POINTS, reply(annReply).owner.points);

		pick(list, 2, main.getString(R.string.title_activity_want_report)); // report Ann's other reply
		Activity report = follow(detail);
		click(report, R.id.radioButton_advertising);
		click(report, R.id.button_submit);
		await("report", () -> "advertising".equals(reply(spam).reports.get(me.id)));
		await("report closes", report::isFinishing);

		pick(list, 1, main.getString(R.string.string_edit_text)); // the user's own reply: edit
		send(follow(detail), "second try");
		await("edit", () -> reply(myReply).content.equals("second try"));
		await("edit shown", () -> texts(row(list, 1)).contains("second try"));

		pick(list, 2, main.getString(R.string.action_name_reply)); // reply to Ann's other reply: its sub-replies open
		Activity editor = follow(detail);
		send(editor, "Why?");
		await("sub-reply", () -> backend.posts("reply").stream().anyMatch(p -> p.content.equals("Why?") && p.parent == reply(spam)));
		Activity subReplies = follow(editor);
		assertEquals(SubReplyListActivity.class, subReplies.getClass());
		ListView subList = subReplies.findViewById(R.id.listReplies);
		await("sub-reply shown", () -> subList.getAdapter().getCount() > 1 && texts(row(subList, 1)).contains("Why?"));

		AppHost.settle(); // the list has reloaded since the sub-reply
		pick(list, 1, main.getString(R.string.string_delete)); // delete the user's own reply
		confirm();
		await("delete", () -> reply(myReply) == null);
		await("delete shown", () -> list.getAdapter().getCount() == 3 && texts(row(list, 1)).contains("Buy now"));
	}

	@Test
	public void subReplies() throws Exception {
		String want = post(me, "/wants", "type=general&content=Lost+a+red+umbrella");
		String reply = post(ann, "/wants/" + want + "/replies", "content=Seen+at+the+station");
		String mine = post(me, "/replies/" + reply, "content=Which+exit%3F");
		String annSub = post(ann, "/replies/" + reply, "content=North+exit");
		for (int i = 0; i < 20; i++)
			post(ann, "/replies/" + reply, "content=Still+there+" + i);

		WantDetailActivity detail = openWant(want, 1);
		row(detail.<ListView>findViewById(R.id.listReplies), 1).findViewById(R.id.readMore).performClick();
		Activity subReplies = follow(detail);
		ListView list = subReplies.findViewById(R.id.listReplies);
		// the reply, a page of 20 sub-replies and the footer that loads more
		await("first page", () -> list.getAdapter().getCount() == 22);
		assertTrue(texts(row(list, 0)).contains("Seen at the station"));
		assertTrue(texts(row(list, 1)).contains("Still there 19"));
		row(list, 21).performClick();
		await("next page", () -> list.getAdapter().getCount() == 23);
		assertTrue(texts(row(list, 22)).contains("Which exit?"));

		pick(list, 21, main.getString(R.string.title_activity_want_report)); // Ann's: report
		Activity report = follow(subReplies);
		click(report, R.id.radioButton_harassment);
		click(report, R.id.button_submit);
		await("report", () -> "harassment".equals(reply(annSub).reports.get(me.id)));
		back(report, subReplies);

		pick(list, 22, main.getString(R.string.string_edit_text)); // the user's own: edit
		Activity editor = follow(subReplies);
		send(editor, "Which exit, north or south?");
		await("edit", () -> reply(mine).content.equals("Which exit, north or south?"));
		back(editor, subReplies);
		assertTrue(texts(row(list, 22)).contains("Which exit, north or south?"));

		pick(list, 22, main.getString(R.string.string_delete)); // and delete it
		confirm();
		await("delete", () -> reply(mine) == null);
		assertEquals(22, list.getAdapter().getCount());
	}

	@Test
	public void replyMedia() throws Exception {
		String want = post(ann, "/wants", "type=general&content=Fireworks+tonight%3F");
		photoReply(ann, want, "river.jpg");
		String second = photoReply(ann, want, "bridge.jpg");
		photoReply(ann, want, "tower.jpg");
		post(ann, "/wants/" + want + "/replies", "content=Clip&attach_type=youtube&attach_url=https://www.youtube.com/embed/v1"
				+ "&attach_thumb_url=https://i1.ytimg.com/vi/v1/mqdefault.jpg");

		WantDetailActivity detail = openWant(want, 4);
		ListView list = detail.findViewById(R.id.listReplies);
		row(list, 4).findViewById(R.id.imageMedia).performClick(); // the first photo, the oldest reply
		Activity player = follow(detail);
		ViewPager pager = player.findViewById(R.id.viewpagerLayout);
		assertEquals(4, pager.getAdapter().getCount()); // all four media replies, newest first
		assertEquals(3, pager.getCurrentItem());

		pager.setCurrentItem(2, true); // swipe to the next newer photo
		AppHost.idle(1000);
		for (int i = 0; i < pager.getChildCount(); i++) // its page lies where the pager's current item does
			if (pager.getChildAt(i).getLeft() == pager.getCurrentItem() * pager.getWidth())
				pager.getChildAt(i).findViewById(R.id.imageMedia).performClick();
		Activity image = follow(player);
		assertEquals(ShowImageActivity.class, image.getClass());
		assertEquals(reply(second).attachment.url, image.getIntent().getStringExtra("INTENT_TAG_IMAGE_URL"));
		click(image, R.id.imageForShow);
		assertTrue(image.isFinishing());
	}

	@Test
	public void notificationsPageListsRepliesInPagesAndOpensTheWant() throws Exception {
		String want = post(me, "/wants", "type=general&content=Where+to+park%3F");
		for (int i = 0; i < 21; i++)
			post(ann, "/wants/" + want + "/replies", "content=Try+lot+" + i);

		ListView menu = main.menuListFragment.getListView();
		row(menu, 4).performClick(); // Notifications
		ListView list = main.findViewById(R.id.listNotifications);
		await("new notifications", () -> main.notificationListAdapter != null && main.notificationListAdapter.getCount() == 20);
		View first = main.notificationListAdapter.getView(0, null, list);
		assertEquals(Arrays.asList(main.getString(R.string.notification_title_reply, "Ann"), "Where to park?"), texts(first).subList(0, 2));
		row(list, list.getAdapter().getCount() - 1).performClick(); // the footer: the next page
		await("next page", () -> main.notificationListAdapter.getCount() == 21);
		synchronized (backend) {
			assertTrue(me.unread.isEmpty()); // the new ones are read now
		}

		click(main, R.id.buttonViewHistory);
		await("history", () -> main.notificationListAdapter.getCount() == 20 && main.findViewById(R.id.buttonViewHistory).getVisibility() == View.GONE);

		main.notificationListAdapter.getView(0, null, list).performClick();
		Activity detail = follow(main);
		assertEquals(WantDetailActivity.class, detail.getClass());
		await("its want", () -> texts(detail.getWindow().getDecorView()).contains("Where to park?"));
	}
}
