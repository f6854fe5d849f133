/*
 * Checks that clone gives an independent copy of the header fields: changing the id or client
 * address on the copy leaves the original as it was. The package size counts the address bytes, so
 * emptying the four-byte address makes the copy four smaller.
 */
package com.talvirex.tcclient;

import static org.junit.jupiter.api.Assertions.*;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ProPackageTest
{
	@BeforeAll
	static void initEnv()
	{
		TC_System.initEnv();
	}

	@Test
	void headerCloneAndSize()
	{
		ProPackage pkg = new ProPackage((short)7, (short)3);
		pkg.setPackageID(42);
		pkg.setClntIPAddr(new byte[] { 127, 0, 0, 1 });
		pkg.setIsUnicodeData(true);
		int nSize = pkg.getPackageSize();
		ProPackage cp = pkg.clone();
		cp.setPackageID(43);
		cp.setClntIPAddr(new byte[0]);
		assertEquals(7, cp.getTermType());
		assertEquals(3, cp.getProductVersion());
		assertTrue(cp.IsUnicodeData());
		assertEquals(42, pkg.getPackageID());
		assertEquals(43, cp.getPackageID());
		assertArrayEquals(new byte[] { 127, 0, 0, 1 }, pkg.getClntIPAddr());
		assertEquals(nSize - 4, cp.getPackageSize());
		assertEquals("", cp.getStrData());
	}
}
