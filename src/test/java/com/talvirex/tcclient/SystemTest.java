/*
 * Tests TC_System helpers: option parsing, logging with a level threshold to UDP and to a file,
 * and a shared event that either stays set or pulses. Also covers conversion to byte encodings and
 * recordsets written as JSON. initEnv is called twice, and the tests expect the repeat to do no
 * harm.
 */
package com.talvirex.tcclient;

import static org.junit.jupiter.api.Assertions.*;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SystemTest
{
	@BeforeAll
	static void init()
	{
		TC_System.initEnv();
		TC_System.initEnv();
	}

	@Test
	void options()
	{
		String[] args = { "-v", "-port=7100", "-host", "example" };
		assertEquals("7100", TC_System.getOptValue(args, "-port=", "1"));
		// An option without "=" takes the next argument as its value; a missing option returns the
		// default.
		assertEquals("example", TC_System.getOptValue(args, "-host", "h"));
		assertEquals("d", TC_System.getOptValue(args, "-user", "d"));
	}

	@Test
	void logToFileAndUdp(@TempDir Path dir) throws Exception
	{
		Path file = dir.resolve("tc.log");
		try (DatagramSocket udp = new DatagramSocket(0, InetAddress.getByName("127.0.0.1")))
		{
			udp.setSoTimeout(5000);
			// With LOG_INFO as the threshold the debug line is dropped and the error line goes to
			// both UDP and the file; after stopLogMsgBackend, output goes to stderr and neither
			// backend sees it.
			TC_System.setLogMsgBackend("127.0.0.1", udp.getLocalPort(), TC_System.LOG_INFO, file.toString());
			TC_System.LOG(TC_System.LOG_DEBUG, "dropped");
			TC_System.LOG(TC_System.LOG_ERROR, "kept");
			TC_System.stopLogMsgBackend();
			TC_System.LOG(TC_System.LOG_INFO, "to stderr");
			DatagramPacket dp = new DatagramPacket(new byte[512], 512);
			udp.receive(dp);
			// Each datagram holds one line: date, time, level name, text and a newline.
			assertTrue(new String(dp.getData(), 0, dp.getLength()).matches("\\d{4}-\\d\\d-\\d\\d [\\d:.]+ LOG_ERROR kept\\n"));
		}
		String lines = Files.readString(file);
		assertTrue(lines.endsWith(" LOG_ERROR kept\n") && !lines.contains("dropped") && !lines.contains("stderr"), lines);
	}

	static Thread stopLater()
	{
		// Sets the event from another thread after 200 ms, so the caller's waitEvent has something
		// to wait for.
		Thread t = new Thread(() -> {
			try { Thread.sleep(200); } catch (InterruptedException e) { }
			TC_System.stopEvent();
		});
		t.start();
		return t;
	}

	@Test
	void eventWithAndWithoutPulse() throws Exception
	{
		// With false the event stays set once stopEvent has run; the no-argument startEvent
		// pulses, so a set made before the wait is lost and the waiter blocks until the next
		// stopEvent.
		TC_System.startEvent(false);
		stopLater();
		TC_System.waitEvent();
		TC_System.waitEvent(); // stays set

		TC_System.startEvent();
		stopLater().join();
		Thread waiter = new Thread(TC_System::waitEvent);
		// A daemon thread cannot keep the JVM running if the wait never ends.
		waiter.setDaemon(true);
		waiter.start();
		waiter.join(300);
		assertTrue(waiter.isAlive(), "a pulse does not stay set");
		TC_System.stopEvent();
		waiter.join(5000);
		assertFalse(waiter.isAlive());
	}

	@Test
	void bytesAndJson()
	{
		// é is outside ASCII and becomes '?'; UTF-16LE gives 0xe9, 0, and UTF-8 gives two bytes.
		assertArrayEquals(new byte[] { 'a', '?' }, TC_System.getAscBytes("a\u00e9"));
		assertArrayEquals(new byte[] { 'a', 0, (byte) 0xe9, 0 }, TC_System.getUnicodeBytes("a\u00e9"));
		assertArrayEquals(new byte[] { 'a', (byte) 0xc3, (byte) 0xa9 }, TC_System.getUtf8Bytes("a\u00e9"));

		ENORecordset rs = new ENORecordset(2, "q\"", false);
		rs.InsertField("raw", FieldDesc.fdtype_array, -1);
		rs.UpdateRecord(2, new byte[] { 1, 2, 3 }, 3);
		// Each recordset becomes an array of row objects keyed by field name, a null recordset
		// becomes null, the quote is escaped, and byte arrays are written as Base64 text.
		assertEquals("[[{\"ER_Int\":2,\"ER_String\":\"q\\\"\",\"raw\":\"AQID\"}],null,[{\"ER_Double\":0.25}]]",
			TC_System.convErsToJson(new ENORecordset[] { rs, null, new ENORecordset(0.25) }));
	}
}
