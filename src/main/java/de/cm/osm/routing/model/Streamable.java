/*
 * Serialises into a byte array at ofs; each method returns how many bytes it used.
 */
package de.cm.osm.routing.model;

public interface Streamable {

	public int writeTo(byte[] bb, int ofs);
	public int readFrom(byte[] bb, int ofs);
	
}
