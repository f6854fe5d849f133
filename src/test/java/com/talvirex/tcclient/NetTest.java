/*
 * Runs TC_Request, TC_AsyncRequest, TC_Subscribe and TC_Service against one daemon process started
 * for the whole class, with the shared Upper service registered as number 100. Each test connects
 * fresh clients through connect. Callbacks put replies into blocking queues, and the test thread
 * waits on them with bounded polls, so a lost reply fails the test instead of hanging it. The
 * restart test replaces the daemon on the same port, so daemon and port are shared state that
 * later tests use as well.
 */
package com.talvirex.tcclient;

import static org.junit.jupiter.api.Assertions.*;
import java.io.*;
import java.util.Set;
import java.util.concurrent.*;
import org.junit.jupiter.api.*;

// Requests, services and publications through the daemon stand-in target/native/proactived.
class NetTest
{
	/**
	 * startDaemon reassigns this, including during the restart test, so stop destroys whichever
	 * process is current.
	 */
	static Process daemon;
	static int port;
	static Upper service;

	// Starts the daemon (port 0: a free one) and gives the port its line names.
	static int startDaemon(int nPort) throws IOException
	{
		// Merging stderr into stdout means the first line the daemon prints is read from whichever
		// stream it uses; a line ending in ":41234" would give port 41234.
		daemon = new ProcessBuilder("target/native/proactived", "-port=" + nPort).redirectErrorStream(true).start();
		// readLine blocks until the daemon prints a line; if the daemon exits first, line is null
		// and substring throws.
		String line = new BufferedReader(new InputStreamReader(daemon.getInputStream())).readLine();
		return Integer.parseInt(line.substring(line.lastIndexOf(':') + 1));
	}

	// Upper-cases each request's text; sub function 9 answers late, 5 first asks service 100 from inside
	// this callback, "stop" closes the service.
	static class Upper extends TC_Service
	{
		Upper(int mode) { super(mode); }
		protected void OnRequest(ProPackage pkg)
		{
			// The 600 ms sleep is longer than the 200 ms and 300 ms timeouts the timeout tests
			// use.
			if (pkg.getSFunc() == 9)
				try { Thread.sleep(600); } catch (InterruptedException e) {}
			// For sub function 5 the reply begins with the nested call's result, its error message
			// and a space, which gives "1 ABC" when the nested call returns 1 with an empty
			// message.
			String nested = pkg.getSFunc() == 5 ? SendCommand((short)100, (short)1, "nested", 3000) + GetErrMsg() + " " : "";
			// Passing the request's compression kind back makes the reply use the same packing as
			// the request.
			sendResponse(pkg, nested + pkg.getStrData().toUpperCase(), pkg.getCompress());
			// The reply goes out before closeService, so the caller still receives "STOP".
			if (pkg.getStrData().equals("stop"))
				closeService(0);
		}
	}

	static class Req extends TC_Request
	{
		/**
		 * The callback thread fills this queue, and next drains it on the test thread.
		 */
		final BlockingQueue<ProPackage> replies = new LinkedBlockingQueue<>();
		Req(int mode) { super(mode); }
		protected int OnRecvResponse(ProPackage pkg) { replies.add(pkg); return 0; }
		/**
		 * After 5 s with no reply, next returns null, and the caller's following dereference or
		 * assertion fails.
		 */
		ProPackage next() throws InterruptedException { return replies.poll(5, TimeUnit.SECONDS); }
	}

	@BeforeAll
	static void start() throws Exception
	{
		TC_System.initEnv();
		port = startDaemon(0);
		service = new Upper(1);
		assertEquals(0, service.registerService("100/upper/none/", "127.0.0.1", "admin", port));
	}

	@AfterAll
	static void stop()
	{
		service.closeService();
		daemon.destroy();
	}

	static <T extends TC_Client> T connect(T c)
	{
		// Anything that is not a TC_Request is cast to TC_Subscribe; here connect returns 0 on
		// success, whereas SendCommand returns 1.
		int nRet = c instanceof TC_Request ? ((TC_Request)c).connect("127.0.0.1:" + port, "u", "p") : ((TC_Subscribe)c).connect("127.0.0.1:" + port, "u", "p");
		assertEquals(0, nRet);
		return c;
	}

	@Test
	void sendCommand() throws Exception
	{
		Req r = connect(new Req(0));
		// Even on the synchronous path the reply still reaches OnRecvResponse, so next reads it.
		assertEquals(1, r.SendCommand((short)100, (short)1, "abc"));
		assertTrue(r.IsReturnedCommand());
		assertEquals("ABC", r.next().getStrData());
		// Sub function 5 makes the service call service 100 from inside its own callback; the
		// expected "1 ABC" shows that call succeeded while the outer one waited.
		assertEquals(1, r.SendCommand((short)100, (short)5, "abc", 5000));
		assertEquals("1 ABC", r.next().getStrData());
	}

	@Test
	void sendRequest() throws Exception
	{
		Req r = connect(new Req(0));
		int id = r.sendRequest((short)100, (short)1, (short)2, "hello");
		ProPackage reply = r.next();
		assertTrue(id > 0);
		// The reply carries the id that sendRequest returned, and that id is what matches a reply
		// to its request.
		assertEquals(id, reply.getPackageID());
		assertEquals(0, reply.getReturnFlag());
		assertEquals("HELLO", reply.getStrData());
	}

	@Test
	void asyncRequestAndTimeout() throws Exception
	{
		// The 300 given here is below the 600 ms that sub function 9 sleeps, so the second request
		// below ends in a timeout.
		TC_AsyncRequest r = connect(new TC_AsyncRequest(300));
		BlockingQueue<TC_AsyncParams> done = new LinkedBlockingQueue<>();
		r.SetCallback(done::add);
		TC_AsyncParams p = new TC_AsyncParams();
		assertEquals(1, r.asyncRequest(p, (short)100, (short)1, (short)1, "async"));
		// The callback receives the same params object that was passed in.
		assertSame(p, done.poll(5, TimeUnit.SECONDS));
		assertFalse(p.IsAsyncError());
		assertEquals("ASYNC", p.GetStrData());
		assertTrue(r.IsReturnedCommand());
		// params that nobody keeps are still called back
		assertEquals(1, r.asyncRequest(new TC_AsyncParams(), (short)100, (short)9, (short)1, "slow"));
		// A collection is forced while nothing holds the params, and the test still expects the
		// callback to arrive with them.
		System.gc();
		p = done.poll(5, TimeUnit.SECONDS);
		assertTrue(p.IsAsyncError());
		assertTrue(p.GetAsyncError().contains("timeout"));
		assertFalse(r.IsReturnedCommand());
	}

	@Test
	void publishToTwoSubscribers() throws Exception
	{
		BlockingQueue<String> got = new LinkedBlockingQueue<>();
		for (String name : new String[] { "a", "b" })
			assertEquals(0, connect(new TC_Subscribe() {
				protected void OnPublish(ProPackage pkg) { got.add(name + pkg.getMFunc() + pkg.getStrData()); }
			}).subscribeMsg(7));
		TC_Subscribe pub = connect(new TC_Subscribe());
		assertEquals(0, pub.publishMsg((short)8, "other"));
		assertEquals(0, pub.publishMsg((short)7, "news"));
		// Comparing as sets accepts the two deliveries in either order; if the message on 8 were
		// delivered, the sets would differ.
		assertEquals(Set.of("a7news", "b7news"), Set.of(got.poll(5, TimeUnit.SECONDS), got.poll(5, TimeUnit.SECONDS)));
	}

	@Test
	void gzipAndAesBothWays() throws Exception
	{
		Req r = connect(new Req(0));
		// The values after the text are the compression kind, the encryption kind, a string and a
		// timeout in ms.
		r.sendRequest((short)100, (short)1, (short)2, "packed text", ProPackage.Compress_GZIP, ProPackage.Encrypt_AES, "session-1", 5000);
		ProPackage reply = r.next();
		assertEquals("PACKED TEXT", reply.getStrData());
		assertEquals(1, reply.isDecoded());
		assertEquals(ProPackage.Compress_GZIP, reply.getCompress());
		assertEquals(ProPackage.Encrypt_AES, reply.getEncrypt());
	}

	@Test
	void serviceOnCallingThread() throws Exception
	{
		Upper s = new Upper(0);
		// Registering with the extra 0 blocks its thread until the service closes, so it runs on
		// another thread and its result is read only after "stop".
		CompletableFuture<Integer> ret = CompletableFuture.supplyAsync(() -> s.registerService("101/upper/none/", "127.0.0.1", "admin", port, 0));
		// IsActive is polled for up to 50 × 100 ms = 5 s, because registration runs at the same
		// time as this thread.
		for (int i = 0; i < 50 && !s.IsActive(); i++)
			Thread.sleep(100);
		Req r = connect(new Req(0));
		assertEquals(1, r.SendCommand((short)101, (short)1, "stop"));
		assertEquals("STOP", r.next().getStrData());
		assertEquals(0, ret.get(5, TimeUnit.SECONDS));
	}

	@Test
	void reconnectAfterRestart() throws Exception
	{
		// The test expects this client, built with mode 1, to get its connection back once the
		// daemon restarts.
		Req r = connect(new Req(1));
		assertEquals(1, r.SendCommand((short)100, (short)1, "one"));
		daemon.destroy();
		// waitFor lets the old process end before a new daemon is started on the same port.
		daemon.waitFor();
		startDaemon(port);
		int nRet = 0;
		// Retries while SendCommand returns 0, up to 50 times, each try taking at most 1000 ms
		// plus a 200 ms pause.
		for (int i = 0; i < 50 && (nRet = r.SendCommand((short)100, (short)1, "two", 1000)) == 0; i++)
			Thread.sleep(200);
		assertEquals(1, nRet);
	}

	@Test
	void requestErrors() throws Exception
	{
		Req r = connect(new Req(0));
		// An unknown service number makes SendCommand return 0 and sets a negative error whose
		// message names the number; a reply with a nonzero return flag is still delivered.
		assertEquals(0, r.SendCommand((short)555, (short)1, "x"));
		assertTrue(r.IsError() < 0);
		assertTrue(r.GetErrMsg().contains("555"));
		assertNotEquals(0, r.next().getReturnFlag());
		// With a 200 ms limit against the 600 ms handler, sendRequest still returns an id, and a
		// reply with that id carries a timeout message.
		int id = r.sendRequest((short)100, (short)9, (short)2, "slow", (byte)0, (byte)0, null, 200);
		ProPackage late = r.next();
		assertEquals(id, late.getPackageID());
		assertTrue(late.getStrData().contains("timeout"));
		// The synchronous form reports the same case as 0, with a message that names the 200 ms.
		assertEquals(0, r.SendCommand((short)100, (short)9, "slow", 200));
		assertTrue(r.GetErrMsg().contains("200 ms"));
		// RSA encryption is refused at once with -1 instead of a package id.
		assertEquals(-1, r.sendRequest((short)100, (short)1, (short)2, "x", (byte)0, ProPackage.Encrypt_RSA, "s", 1000));
		assertTrue(r.GetErrMsg().contains("RSA"));
	}

	@Test
	void connectErrors()
	{
		Req r = new Req(0);
		assertTrue(r.connect("127.0.0.1:1", "u", "p") < 0);
		assertTrue(r.GetErrMsg().contains("cannot connect"));
		TC_Service s = new TC_Service();
		// Number 100 is already held by the shared service, so this second registration is
		// refused.
		assertTrue(s.registerService("100/again/none/", "127.0.0.1", "admin", port) < 0);
		assertTrue(s.GetErrMsg().contains("taken"));
	}
}
