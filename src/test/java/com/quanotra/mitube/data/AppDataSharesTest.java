package com.quanotra.mitube.data;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.model.LatLng;
import com.quanotra.mitube.interfaces.Public;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AppDataSharesTest {

	@Test
	public void nearbySharesAroundAPressedPointSendItsCoordinates() throws Exception {
		// A server on 127.0.0.1 stands as the JVM's HTTP proxy and keeps the URLs asked for.
		final BlockingQueue<String> urls = new LinkedBlockingQueue<String>();
		HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		proxy.createContext("/", (HttpExchange exchange) -> {
			urls.add(exchange.getRequestURI().toString());
			byte[] answer = "{\"error\":false,\"shares\":[]}".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		proxy.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(proxy.getAddress().getPort()));
		try {
			// as a long press on the shares map asks for them
			Public.getSharesMgr(RuntimeEnvironment.getApplication()).loadSharesList(130, true, true, new LatLng(25.5, 121.25));

			String url = urls.poll(10, TimeUnit.SECONDS);
			assertNotNull("no request reached the server", url);
			assertTrue(url, url.contains("/mitubews/v1/public_shares?filter=all&longitude=121250000&latitude=25500000"));
		} finally {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
			proxy.stop(0);
		}
	}
}
