package com.quanotra.mitube.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quanotra.mitube.objects.Want;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DataManagerTest {

	@Test
	public void deletingOneWantKeepsTheOtherIdsOfItsList() {
		DataManager dataMgr = DataManager.newData(RuntimeEnvironment.getApplication());
		// deleteWant removes the id from the list saved under tag 1, the want tag
		assertTrue(dataMgr.saveWantsList(1, new ArrayList<String>(Arrays.asList("w1", "w2", "w3"))));

		assertTrue(dataMgr.deleteWant("w2"));

		assertEquals(Arrays.asList("w1", "w3"), dataMgr.loadWantsList(1));
	}

	@Test
	public void aWantLoadedWithoutItsActorIsSavedAgain() {
		DataManager dataMgr = DataManager.newData(RuntimeEnvironment.getApplication());
		Want want = new AppDataWants(RuntimeEnvironment.getApplication()).parseJsonForOneWant(
				"{\"error\":false,\"wants\":[{\"id\":\"w9\",\"content\":\"Any rain?\",\"actor\":{\"id\":\"\"},\"createdtime\":\"2024-05-01T08:00:00Z\"}]}");
		assertTrue(dataMgr.saveWant(want));
		Want loaded = dataMgr.loadWant("w9");
		loaded._content = "Any rain today?";

		assertTrue(dataMgr.saveWant(loaded));

		assertEquals("Any rain today?", dataMgr.loadWant("w9")._content);
	}
}
