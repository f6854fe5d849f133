/*
 * Exercises an ENOCacheMng that holds two entries, with keys given as strings or numbers.
 * Inserting into a full cache evicts the oldest entry, and an evicted entry stays readable while a
 * reference taken earlier is still held.
 */
package com.talvirex.tcclient;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CacheTest
{
	@BeforeAll
	static void initEnv()
	{
		TC_System.initEnv();
	}

	@Test
	void fillReadReleaseRemove()
	{
		ENOCacheMng cm = new ENOCacheMng(2);
		byte[] pack = ENORecordset.ExportMRData(new ENORecordset[] { new ENORecordset(7, "seven", false) });
		assertTrue(cm.CacheData("ключ", pack, pack.length, false));
		CCacheData cd = cm.GetData("ключ".getBytes(UTF_8));
		assertTrue(cm.CacheData(1, new byte[] { 1, 2, 3 }, 2, false));
		// This third insert evicts the string-keyed entry, so the later string lookup returns null
		// while cd still holds that data.
		assertTrue(cm.CacheData(2, new byte[] { 4 }, 1, false));	// the oldest makes room
		assertEquals(2, cm.GetSize());
		assertNull(cm.GetData("ключ"));
		ENORecordset[] rss = cd.GetErsData(false);	// still readable while referenced
		cm.ReleaseRef(cd);
		assertTrue(rss[0].FetchFirst());
		assertEquals(7, rss[0].GetInt(0));
		assertEquals("seven", rss[0].GetString(1));
		// Only two bytes of the three-byte array were stored, because the length argument given
		// was 2.
		assertArrayEquals(new byte[] { 1, 2 }, cm.GetData(1).GetData());
		assertTrue(cm.RemoveData(1));
		assertFalse(cm.RemoveData(1));
		// A negative length is refused, and so is a length longer than the array, so the size
		// stays at 1.
		assertFalse(cm.CacheData(3, new byte[2], -1, false));
		assertFalse(cm.CacheData(3, new byte[2], 3, false));
		assertEquals(1, cm.GetSize());
	}
}
