/*
 * Declares a per-way tag classifier: init, reset and key/value tag callbacks, a completion hook,
 * and getters for name, type, flags, speed, priority, validity and one-way state, which is coded
 * by the ONEWAY constants.
 */
package de.cm.osm.routing.converter;

import de.cm.osm.routing.Config;

public interface TagResolver {

	public static int ONEWAY_YES = 1;
	public static int ONEWAY_NO = 0;
	public static int ONEWAY_YES_REVERTED = -1;
	public static int ONEWAY_YES_UNKNOWN = -2;
	
	public abstract void onReset();

	public abstract void onTag(String k, String v);

	public abstract String getName();

	public abstract int getFlags();

	public abstract String getType();

	public abstract int getOneWay();

	public abstract boolean isValid();

	public abstract int getSpeed();

	public abstract void onTagsComplete();
	
	public abstract int getPriority();

	public abstract boolean isAutoZug();

	public abstract void onInit(Config config);

}
