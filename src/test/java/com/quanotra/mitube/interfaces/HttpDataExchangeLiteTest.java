package com.quanotra.mitube.interfaces;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.quanotra.mitube.objects.Want;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import servers.Json;
import servers.StubServer;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The posts reach the stub server, the JVM's proxy, which answers for the app's own
 * https://api.example addresses here and keeps each request.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpDataExchangeLiteTest {
	private static final String V1 = "/mitubews/v1";
	private final Context context = RuntimeEnvironment.getApplication();
	private final BlockingQueue<String[]> requests = new LinkedBlockingQueue<String[]>();
	private StubServer server;

	@Before
	public void setUp() throws Exception {
		server = StubServer.start();
		server.route("api.example", request -> {
			requests.add(new String[] { request.method, request.path, new String(request.body, StandardCharsets.UTF_8) });
			return StubServer.Response.json(Json.obj("error", false));
		});
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private String[] nextRequest() throws InterruptedException {
		String[] request = requests.poll(10, TimeUnit.SECONDS);
		assertNotNull("no request reached the server", request);
		return request;
	}

	@Test
	public void followTurnsTheLocalStateAndSendsFollowThenUnfollow() throws Exception {
		Want want = new Want();
		want._id = "w7";
		want._actor._id = "u1";
		want._attachment._id = "a1";
		assertTrue(Public.getDataMgr(context).saveWant(want));

		HttpDataExchangeLite.sendFollowRequestToServer(context, "w7");
		assertArrayEquals(new String[] { "POST", V1 + "/wants/w7/following", "" }, nextRequest());
		assertTrue(Public.getDataMgr(context).loadWant("w7")._statusToMe._following);

		HttpDataExchangeLite.sendFollowRequestToServer(context, "w7");
		assertArrayEquals(new String[] { "DELETE", V1 + "/wants/w7/following", "" }, nextRequest());
		assertFalse(Public.getDataMgr(context).loadWant("w7")._statusToMe._following);
	}

}
