/*
 * Tracks startup fallback. While active, it maps a startup URL that fails to the next one to try,
 * in the cycle ENTRY, PRIMARY, ALTERNATE, BACKUP, ENTRY. It starts active only when built with
 * ENTRY, and any loaded non-entry page switches it off for good.
 */
package com.velsato.portal;

final class NewHkStartup {
	static final String ENTRY = "https://go.portal-entry.example/site/1";
	private static final String PRIMARY = "https://route.portal-main.example/1";
	private static final String BACKUP = "https://sg-direct.portal-alt.example/1";
	private static final String ALTERNATE = "https://route.portal-alt.example/1";
	private boolean active;

	NewHkStartup(String firstUrl) {
		active = ENTRY.equals(firstUrl);
	}

	/** Ends fallback when a page other than the entry URL loads. */
	boolean loaded(String url) {
		if (ENTRY.equals(url)) return false;
		active = false;
		return true;
	}

	/** Returns the next startup source to try, or null when there is none. */
	String next(String url) {
		if (!active) return null;
		switch (url) {
			case ENTRY: return PRIMARY;
			case PRIMARY:
			// Both PRIMARY and this literal lead to ALTERNATE; unknown URLs get null.
			case "https://sg-direct.portal-main.example/1": return ALTERNATE;
			case ALTERNATE: return BACKUP;
			case BACKUP: return ENTRY;
			default: return null;
		}
	}
}
