/*
 * Checks that TC_AsyncParams acts as a stack of mixed values: pops come back last in, first out,
 * and a pop of the wrong kind leaves the top item in place and returns zero. A pop from an empty
 * stack also returns zero. Both set an error flag that stays set until Reset, which also empties
 * the stack.
 */
package com.talvirex.tcclient;

import static org.junit.jupiter.api.Assertions.*;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AsyncParamsTest
{
	@BeforeAll
	static void initEnv()
	{
		TC_System.initEnv();
	}

	@Test
	void pushPopAndErrors()
	{
		TC_AsyncParams ap = new TC_AsyncParams();
		Object o = new Object();
		ap.Push(5);
		ap.Push(2.5);
		ap.Push(o);
		assertEquals(3, ap.GetItems());
		assertEquals(0, ap.PopInt());	// wrong kind: the object is on top
		assertTrue(ap.IsError());
		assertSame(o, ap.PopObject());
		assertEquals(2.5, ap.PopDouble());
		assertEquals(5, ap.PopInt());
		assertTrue(ap.IsError());	// until Reset
		ap.Push(true);
		ap.Reset();
		assertFalse(ap.IsError());
		assertEquals(0, ap.GetItems());
		assertEquals(0, ap.PopLong());	// empty
		assertTrue(ap.IsError());
	}
}
