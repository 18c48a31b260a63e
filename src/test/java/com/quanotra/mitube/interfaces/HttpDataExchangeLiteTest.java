package com.quanotra.mitube.interfaces;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.quanotra.mitube.objects.Want;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The posts go to a small server on 127.0.0.1 that stands as the JVM's HTTP proxy, so the app's
 * own http://api.example addresses stay as they are.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpDataExchangeLiteTest {
	private static final String V1 = "/mitubews/v1";
	private final Context context = RuntimeEnvironment.getApplication();
	private final BlockingQueue<String[]> requests = new LinkedBlockingQueue<String[]>();
	private HttpServer server;

	@Before
	public void setUp() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", (HttpExchange exchange) -> {
			InputStream in = exchange.getRequestBody();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1; )
				body.write(buffer, 0, n);
			requests.add(new String[] { exchange.getRequestMethod(), exchange.getRequestURI().getPath(), body.toString("UTF-8") });
			byte[] answer = "{\"error\":false}".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(server.getAddress().getPort()));
	}

	@After
	public void tearDown() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		server.stop(0);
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
