package com.quanotra.mitube.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.quanotra.mitube.objects.QueryStatus;
import com.quanotra.mitube.objects.Want;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AppDataWantsTest {
	private final Context context = RuntimeEnvironment.getApplication();

	private static String json(String text) {
		return text.replace('\'', '"');
	}

	private static String page(int first, int count) {
		StringBuilder items = new StringBuilder();
		for (int i = first; i < first + count; i++)
			items.append(i == first ? "" : ",").append("{'id':'w").append(i).append("','actor':{'id':'u1'},'createdtime':'2024-05-01T08:00:00Z'}");
		return json("{'error':false,'wants':[" + items + "]}");
	}

	@Test
	public void wantFromServerIsStoredWithActorAttachmentAddressAndReplies() {
		String answer = json("{'error':false,'wants':[{'id':'w1','want_type':'general','content':'Who saw the parade?',"
				+ "'createdtime':'2024-05-01T08:00:00Z','occurredtime':'2024-05-01T07:30:00Z','followurl':'http://wants.example/w1',"
				+ "'followcount':3,'replycount':2,'editcount':1,'statusfollowing':true,'statusreplylater':false,'statusreporting':true,"
				+ "'actor':{'id':'u7','name':'Mei','photo':'http://img.example/u7.jpg','level':'3'},"
				+ "'attachment':{'id':'a1','media':'photo','mtype':'jpg','thumbnail':'http://img.example/a1s.jpg','url':'http://img.example/a1.jpg','recorded_time':'2024-05-01T07:31:00Z','total_views':9},"
				+ "'address':{'mapurl':'','address':'Zhongshan Rd 1','radius':'500','longitude':'121500000','latitude':'25040000','city':'Taipei','country':'TW'},"
				+ "'replies':[{'id':'r1','actor':{'id':'u8'},'attachment':{'id':'a2','media':'video','thumbnail':'http://img.example/a2s.jpg'}},"
				+ "{'id':'r2','actor':{'id':'u9'},'attachment':{'id':'a3','media':'photo','thumbnail':'http://img.example/a3s.jpg'}}]}]}");

		Want parsed = new AppDataWants(context).parseJsonForOneWant(answer);
		DataManager dataMgr = DataManager.newData(context);
		assertTrue(dataMgr.saveWant(parsed));
		Want want = dataMgr.loadWant("w1");

		assertEquals("general", want._type);
		assertEquals("Who saw the parade?", want._content);
		assertEquals("2024-05-01T07:30:00Z", want._occurredTime);
		assertEquals(3, want._followCount);
		assertEquals(2, want._replyCount);
		assertTrue(want._statusToMe._following);
		assertFalse(want._statusToMe._replyLater);
		assertTrue(want._statusToMe._reporting);
		assertEquals("Mei", want._actor._name);
		assertEquals("3", want._actor._level);
		assertEquals("http://img.example/a1s.jpg", want._attachment._thumbUrl);
		assertEquals(9, want._attachment._totalViews);
		assertEquals("Zhongshan Rd 1", want._address._address);
		assertEquals("25040000", want._address._latitude);
		assertEquals(2, want._replyArrayList.size());
		assertEquals("r2", want._replyArrayList.get(1)._id);
		assertEquals("video", want._replyArrayList.get(0)._attachment._media);
	}

	@Test
	public void pagesAppendUntilAShortPageAndTheListIsSaved() {
		AppDataWants wants = new AppDataWants(context);
		QueryStatus status = wants.getQueryStatus(20);
		status.setQueryState(true);

		assertTrue(wants.getDataFromJson(20, page(1, status.getPageSize())));
		assertEquals(20, wants.getWantsSize(20));
		assertEquals("w20", status.getLastItemId());
		assertTrue(wants.hasMoreData(20));

		// the next page, as getNextWantData asks for it
		status.setQueryState(false);
		assertTrue(wants.getDataFromJson(20, page(21, 5)));
		assertEquals(25, wants.getWantsSize(20));
		assertTrue(status.isQueryEnd());
		assertEquals("", status.getLastItemId());
		assertFalse(wants.hasMoreData(20));

		// a new manager reads the saved list; a cleared one starts empty
		ArrayList<String> saved = new AppDataWants(context).getList(20);
		assertEquals(25, saved.size());
		assertEquals(Arrays.asList("w1", "w25"), Arrays.asList(saved.get(0), saved.get(24)));
		wants.initList(true);
		assertEquals(0, wants.getWantsSize(20));
	}

	@Test
	public void anEmptyNextPageEndsAListOfWholePages() {
		AppDataWants wants = new AppDataWants(context);
		QueryStatus status = wants.getQueryStatus(20);
		status.setQueryState(true);
		assertTrue(wants.getDataFromJson(20, page(1, status.getPageSize())));

		status.setQueryState(false);
		wants.getDataFromJson(20, page(21, 0));
		assertTrue(status.isQueryEnd());
		assertEquals(20, wants.getWantsSize(20));
		assertFalse(wants.hasMoreData(20));
	}
}
