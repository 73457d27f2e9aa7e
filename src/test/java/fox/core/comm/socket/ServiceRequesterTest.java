/*
 * Runs ServiceRequester against a TradeServerStub on a free port. It covers synchronous and
 * callback requests, long services that report they are still running, silent services that time
 * out, and error answers. Each test uses a requester of its own name, and the stub echoes back the
 * path, requester name and data it received.
 */
package fox.core.comm.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import fox.core.ICallback;
import fox.stubs.TradeServerStub;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServiceRequesterTest {

	private TradeServerStub server;

	@Before
	public void startServer() throws Exception {
		server = new TradeServerStub(0);
	}

	@After
	public void stopServer() throws Exception {
		server.close();
	}

	/**
	 * The timeout is set before connecting; the address is host and port joined by a colon.
	 */
	private ServiceRequester connect(String name, long timeout) throws Exception {
		ServiceRequester requester = ServiceRequester.get(name);
		requester.setTimeout(timeout);
		assertTrue(requester.connect("127.0.0.1:" + server.getPort()));
		return requester;
	}

	@Test
	public void requestAnswersWithItsData() throws Exception {
		ServiceRequester requester = connect("sync", 5000);
		JSONObject res = requester.request("trade/query", new JSONObject().put("code", "600001").put("count", 3));
		assertEquals("trade/query", res.getString("path"));
		assertEquals("sync", res.getString("requester"));
		assertEquals("600001", res.getJSONObject("data").getString("code"));
		assertEquals(3, res.getJSONObject("data").getInt("count"));
	}

	@Test
	public void asyncRequestAnswersSuccessAndError() throws Exception {
		ServiceRequester requester = connect("async", 5000);
		// Each callback stores its code and data in its own slot, and the latch waits for both,
		// since the two answers may arrive in either order.
		final Object[][] answers = new Object[2][];
		final CountDownLatch latch = new CountDownLatch(2);
		requester.request("trade/order", new JSONObject().put("qty", 100), (code, data) -> {
			answers[0] = new Object[] { code, data };
			latch.countDown();
		});
		requester.request("trade/cancel", new JSONObject().put("error", "订单不存在"), (code, data) -> {
			answers[1] = new Object[] { code, data };
			latch.countDown();
		});
		assertTrue(latch.await(10, TimeUnit.SECONDS));
		assertEquals(ICallback.SUCCESS, answers[0][0]);
		assertEquals(100, ((JSONObject) answers[0][1]).getJSONObject("data").getInt("qty"));
		// An error answer passes the error text itself as data.
		assertEquals(ICallback.ERROR, answers[1][0]);
		assertEquals("订单不存在", answers[1][1]);
	}

	@Test
	public void serviceThatReportsItRunsIsWaitedFor() throws Exception {
		// The 300 ms timeout is shorter than the 1200 ms the service sleeps.
		ServiceRequester requester = connect("running", 300);
		long start = System.currentTimeMillis();
		// The service reports every 100 ms that it is still running, and these reports keep the
		// wait going, so the call returns after at least 1200 ms instead of timing out.
		JSONObject res = requester.request("trade/settle", new JSONObject().put("sleep", 1200).put("reportEvery", 100));
		assertTrue(System.currentTimeMillis() - start >= 1200);
		assertEquals("trade/settle", res.getString("path"));
	}

	@Test
	public void silentServiceTimesOut() throws Exception {
		ServiceRequester requester = connect("silent", 300);
		long start = System.currentTimeMillis();
		try {
			// This service stays silent for 1500 ms, so the 300 ms timeout fires first.
			requester.request("trade/slow", new JSONObject().put("sleep", 1500));
			fail("no timeout");
		} catch (TimeoutException e) {
			long elapsed = System.currentTimeMillis() - start;
			// The elapsed time must reach the timeout yet end before the service would have
			// answered.
			assertTrue(elapsed >= 300 && elapsed < 1500);
		}
	}

	@Test
	public void errorAnswerSplitsMessageAndStackTrace() throws Exception {
		ServiceRequester requester = connect("failing", 5000);
		try {
			requester.request("trade/close", new JSONObject().put("error", "market closed"));
			fail("no exception");
		} catch (Exception e) {
			// The thrown exception carries the error text as its message and the server's stack
			// trace text as its cause, which names the failing service and the stub class.
			assertEquals("market closed", e.getMessage());
			assertTrue(e.getCause().getMessage().contains("service trade/close failed"));
			assertTrue(e.getCause().getMessage().contains("TradeServerStub"));
		}
	}
}
