/*
 * Holds a node's restrictions, merging entries that share a from/to key instead of storing
 * duplicates.
 */
package de.cm.osm.routing.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Restrictions implements Iterable<Restriction>{

	private List<Restriction> restrictions = new ArrayList<Restriction>();
	
	/**
	 * ORs other's type bits into each entry with the same key. When no entry matches, a copy is
	 * added, so later changes to other do not reach this list.
	 */
	public void addOrMerge(Restriction other) {
		boolean inserted = false;
		for (Restriction restriction : restrictions) {
			if (other.getKey() == restriction.getKey()) {
				restriction.type |= other.type;
				inserted = true;
			}
		}
		if (!inserted) restrictions.add(other.clone());
	}

	/**
	 * Merges the entries one at a time, so keys repeated within other also collapse into one
	 * entry.
	 */
	public void addOrMerge(Restrictions other) {
		for (Restriction restriction : other.restrictions) {
			addOrMerge(restriction);
		}
	}
	
	public Restrictions clone() {
		Restrictions r = new Restrictions();
		for (Restriction rr : restrictions) {
			r.restrictions.add(rr.clone());
		}
		return r;
	}

	public void clear() {
		restrictions.clear();
	}
	
	public int getSize() {
		return restrictions.size();
	}
	
	public boolean hasRestrictions() {
		return restrictions.size() > 0;
	}
	
	public String toString() {
		String res = "";
		for (Restriction r : restrictions) {
			if (res.length() > 0) res += ",";
			res += r.toString();
		}
		return res;
	}


	public Iterator<Restriction> iterator() {
		return restrictions.iterator();
	}
	
}
