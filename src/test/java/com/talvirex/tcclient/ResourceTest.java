/*
 * Loads language tables from JSON into ENOResource; each load adds keys, and a lookup in an
 * unknown language falls back to the constructor's default. instance(r) installs r as the global
 * instance, and setLocale changes the default language when the name is known.
 */
package com.talvirex.tcclient;

import static org.junit.jupiter.api.Assertions.*;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ResourceTest
{
	@BeforeAll
	static void initEnv()
	{
		TC_System.initEnv();
	}

	@Test
	void loadReadFallBackAndLocale()
	{
		ENOResource r = new ENOResource("chn");
		r.InitResource("{\"ENG\": {\"hi\": \"Hello\"}, \"CHN\": {\"hi\": \"你好\"}}");
		r.InitResource("{\"ENG\": {\"bye\": \"Bye\"}}");
		assertEquals("Hello", r.GetString("hi", "eng"));
		assertEquals("你好", r.GetString("hi", ProPackage.LANGTYPE_CHN));
		// JPN has no table, so CHN, the default, answers; "bye" exists only in ENG, so it gives
		// null.
		assertEquals("你好", r.GetString("hi", "JPN"));	// the default language
		assertNull(r.GetString("bye", "JPN"));
		assertEquals(-1, r.GetLanguageType("XX"));
		assertEquals("ITA", r.GetLanguageName(7));
		assertNull(r.GetLanguageName(8));

		ENOResource g = ENOResource.instance();
		// g was fetched before this, yet later reads through g see the tables of r.
		ENOResource.instance(r);
		assertTrue(TC_System.setLocale("Eng"));
		assertEquals("Bye", g.GetString("bye", "JPN"));
		// An unknown locale is refused, and ENG stays the default.
		assertFalse(TC_System.setLocale("XX"));
		assertEquals("Hello", g.GetString("hi", "JPN"));
		g.ReleaseObject();
		assertEquals("Hello", ENOResource.instance().GetString("hi", "JPN"));
	}
}
