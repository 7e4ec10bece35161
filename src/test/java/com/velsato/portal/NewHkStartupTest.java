/*
 * Checks the startup fallback chain. `next` maps a failed URL to the one to try next: entry,
 * primary, alternate, backup, then entry again. `loaded` ends the cycle for good once a non-entry
 * page loads.
 */
package com.velsato.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewHkStartupTest {
	static final String PRIMARY = "https://route.portal-main.example/1";
	static final String ALTERNATE = "https://route.portal-alt.example/1";
	static final String BACKUP = "https://sg-direct.portal-alt.example/1";

	@Test public void cyclesWhileActiveAndStopsForGoodOnANonEntryLoad() {
		NewHkStartup startup = new NewHkStartup(NewHkStartup.ENTRY);
		assertEquals(PRIMARY, startup.next(NewHkStartup.ENTRY));
		assertEquals(ALTERNATE, startup.next(PRIMARY));
		assertEquals(ALTERNATE, startup.next("https://sg-direct.portal-main.example/1"));
		assertEquals(BACKUP, startup.next(ALTERNATE));
		assertEquals(NewHkStartup.ENTRY, startup.next(BACKUP));
		// An unrelated URL yields null but leaves the cycle running, since the next call from the
		// entry still returns PRIMARY.
		assertNull(startup.next("https://elsewhere.example/"));

		assertFalse(startup.loaded(NewHkStartup.ENTRY));
		assertEquals(PRIMARY, startup.next(NewHkStartup.ENTRY));
		assertTrue(startup.loaded(PRIMARY));
		assertNull(startup.next(NewHkStartup.ENTRY));
		startup.loaded(NewHkStartup.ENTRY);
		assertNull(startup.next(NewHkStartup.ENTRY));

		// A startup that begins anywhere but the entry never falls back.
		assertNull(new NewHkStartup(PRIMARY).next(NewHkStartup.ENTRY));
	}
}
