/*
 * Holds one turn restriction: a from way, a via node and a to way, plus a type bit set. Bits 1 to
 * 64 are turn kinds that may be combined, and bits 512 and 1024 mark whether the from way and the
 * to way have been resolved. getKey identifies a restriction by its from/to pair alone.
 */
package de.cm.osm.routing.model;

public class Restriction {

	public static final int NO_RESTRICTION = 0;
	public static final int NO_LEFT_TURN = 1;
	public static final int NO_RIGHT_TURN = 2;
	public static final int NO_STRAIGHT_ON = 4; // haha, u can only turn left or right, not? ;-)
	public static final int ONLY_LEFT_TURN = 8;
	public static final int ONLY_RIGHT_TURN = 16;
	public static final int ONLY_STRAIGHT_ON = 32; // haha, u can only go straight on, not? ;-)
	public static final int NO_U_TURN = 64;

	/**
	 * These sit above the turn bits so the resolution flags can share the type field without
	 * clashing.
	 */
	public static final int RESOLVED_WAY_FROM = 512;
	public static final int RESOLVED_WAY_TO = 1024;
	public static final int RESOLVED_WAYS = RESOLVED_WAY_FROM | RESOLVED_WAY_TO;

	public static final int NO_TURN = NO_LEFT_TURN|NO_RIGHT_TURN|NO_STRAIGHT_ON|NO_U_TURN;
	public static final int ONLY_TURN = ONLY_LEFT_TURN|ONLY_RIGHT_TURN|ONLY_STRAIGHT_ON;
	
	private static final long LONG_LOW_INT_MASK = 0xFFFFFFFFL;

	protected int fromRef;
	protected int viaRef;
	protected int toRef;
	protected int type;
	
	public int getViaRef() {
		return viaRef;
	}
	public void setViaRef(int viaRef) {
		this.viaRef = viaRef;
	}
	public int getFromRef() {
		return fromRef;
	}
	public void setFromRef(int fromRef) {
		this.fromRef = fromRef;
	}
	public int getToRef() {
		return toRef;
	}
	public void setToRef(int toRef) {
		this.toRef = toRef;
	}
	public void setType(int type) {
		this.type = type;
	}
	public int getType() {
		return type;
	}

	public Restriction clone() {
		Restriction r = new Restriction();
		r.fromRef = fromRef;
		r.toRef = toRef;
		r.type = type;
		r.viaRef = viaRef;
		return r;
	}

	/**
	 * Builds a "+"-joined list of abbreviations and drops the leading "+"; e.g. 1|64 gives
	 * "NLT+NUT". The resolution bits are not printed, and 0 gives "".
	 */
	public static String type2String(int type) {
		String s = "";
		if ((type & NO_LEFT_TURN) > 0) s += "+NLT";
		if ((type & NO_RIGHT_TURN) > 0) s += "+NRT";
		if ((type & NO_STRAIGHT_ON) > 0) s += "+NSO";
		
		if ((type & ONLY_LEFT_TURN) > 0) s += "+OLT";
		if ((type & ONLY_RIGHT_TURN) > 0) s += "+ORT";
		if ((type & ONLY_STRAIGHT_ON) > 0) s += "+OSO";
		
		if ((type & NO_U_TURN) > 0) s += "+NUT";
		if (s.length() > 0) s = s.substring(1);
		return s;
	}

	public long getKey() {
		// fromRef goes in the high 32 bits and toRef in the low; masking keeps a negative toRef
		// from sign-extending over fromRef, e.g. from 3 and to -1 give 0x00000003FFFFFFFF.
		return (((long) fromRef) << 32L) | (toRef & LONG_LOW_INT_MASK);
	}

	public String toString() {
		// Each unresolved ref gets an "ERROR_" prefix, e.g. "ERROR_5-7=NLT" when only the to way
		// is resolved.
		String fromErrorMark = isResolvedFrom() ? "" : "ERROR_";
		String toErrorMark = isResolvedTo() ? "" : "ERROR_";
		return fromErrorMark+fromRef+"-"+toErrorMark+toRef+"="+type2String(type);
	}

	public void setResolvedFrom() {
		type |= RESOLVED_WAY_FROM;
	}

	public boolean isResolvedFrom() {
		return (type & RESOLVED_WAY_FROM) != 0; 
	}

	public void setResolvedTo() {
		type |= RESOLVED_WAY_TO;
	}

	public boolean isResolvedTo() {
		return (type & RESOLVED_WAY_TO) != 0; 
	}

	/**
	 * True only when both resolution bits are set.
	 */
	public boolean isResolved() {
		return (type & RESOLVED_WAYS) == RESOLVED_WAYS;
	}
}
