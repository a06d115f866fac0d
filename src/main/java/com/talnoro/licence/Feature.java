package com.talnoro.licence;

/**
 * A licensed feature: the id and version that are checked out from the licence server.
 */
public class Feature {
	public final String id;
	public final String version;

	public Feature(String id, String version) {
		this.id = id;
		this.version = version;
	}
}
