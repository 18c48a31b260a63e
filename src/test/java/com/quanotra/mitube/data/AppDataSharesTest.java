package com.quanotra.mitube.data;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertEquals;

import com.google.android.gms.maps.model.LatLng;
import com.quanotra.mitube.interfaces.Public;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import servers.Json;
import servers.StubServer;

import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AppDataSharesTest {

	@Test
	public void nearbySharesAroundAPressedPointSendItsCoordinates() throws Exception {
		// The stub server, the JVM's proxy, answers for the backend here and keeps the requests.
		final BlockingQueue<StubServer.Request> requests = new LinkedBlockingQueue<StubServer.Request>();
		StubServer proxy = StubServer.start();
		proxy.route("service.example", request -> {
			requests.add(request);
			return StubServer.Response.json(Json.obj("error", false, "shares", Collections.emptyList()));
		});
		try {
			// as a long press on the shares map asks for them
			Public.getSharesMgr(RuntimeEnvironment.getApplication()).loadSharesList(130, true, true, new LatLng(25.5, 121.25));

			StubServer.Request request = requests.poll(10, TimeUnit.SECONDS);
			assertNotNull("no request reached the server", request);
			assertEquals("/mitubews/v1/public_shares", request.path);
			assertEquals("all", request.query.get("filter"));
			assertEquals("121250000", request.query.get("longitude"));
			assertEquals("25500000", request.query.get("latitude"));
		} finally {
			proxy.stop();
		}
	}
}
