/*
 * Fixed product name, version and licence strings behind static getters; Utils writes name and
 * version into the OSM XML header.
 */
package de.cm.osm.routing.statics;

public class VersionInfo {
	private VersionInfo() {
	}

	private static String __name__ = "osm2po-free";
	private static String __version__ = "2.7.0";
	private static String __licence__ = "free";

	public static String getVersion() {
		return __version__;
	}

	public static String getName() {
		return __name__;
	}
	
	public static String getLicence() {
		return __licence__;
	}
}
