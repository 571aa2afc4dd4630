/*
 * Looks up records in a cursor sorted by fromWayId. findFirstRule binary-searches for a way id,
 * steps back to the first record carrying it and remembers that index. Each later findNextRule
 * call reads the following record and returns it while it still carries the same way id, then null
 * from then on.
 */
package de.cm.osm.routing.natives;

class RuleFinder {

	private NativeCursor nc;
	private int lastSearchedWayId;
	private int lastFoundIdx;

	public RuleFinder(NativeCursor nc) {
		super();
		this.nc = nc;
	}

	public NativeRuleRecord findNextRule() {
		try {
			// -1 marks the run as finished. Once a record with another way id or the end of the
			// cursor is met, every further call returns null until findFirstRule starts a new run.
			if (lastFoundIdx > -1) {
				if (!nc.isEof()) {
					NativeRuleRecord rec = (NativeRuleRecord)nc.read(++lastFoundIdx);
					if (rec.fromWayId == this.lastSearchedWayId) {
						return rec;
					}
				}
				lastFoundIdx = -1;
			}
			return null;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}	
	
	public NativeRuleRecord findFirstRule(int fromWayId) {
		try {
			this.lastSearchedWayId = fromWayId;
			lastFoundIdx = -1;
			int l = 0;
			int r = nc.getRecordCount() - 1;
			while (l <= r) {
				int pos = (r + l) / 2;
				NativeRuleRecord rec = (NativeRuleRecord)nc.read(pos);
				if (fromWayId < rec.fromWayId) {
					r = pos - 1;
				} else if (fromWayId > rec.fromWayId) {
					l = pos + 1;
				} else {
					// walk back to the first rule of this way
					while (pos > 0) {
						if (fromWayId == ((NativeRuleRecord)nc.read(--pos)).fromWayId) {
							if (pos == 0) {
								break;
							}
						} else {
							pos++;
							break;
						}
					}
					lastFoundIdx = pos;
					return (NativeRuleRecord)nc.read(lastFoundIdx);
				}
			}
			return null;
		} catch (Exception e) {
			System.err.println("ERROR " + e.getMessage());
			return null;
		}
	}
	
}
