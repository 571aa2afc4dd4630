/*
 * Finds a cheapest route by a Dijkstra-style search over graph records sorted by sourceId. Each
 * record is an edge, and a vertex is identified by the index of its first record. Search nodes
 * live in a 1-based binary heap of reusable holders ordered by pqCost, while wgbList tracks each
 * vertex's state and, once settled, the edge it was reached by; makePath follows those edges back
 * from the target. The strategy supplies edge costs, an optional gravity weighting of the heap key
 * and fallback retries. The constructor sizes the state once, and each findRoute call resets it,
 * so one instance can serve several searches in sequence.
 */
package de.cm.osm.routing.sp;

import de.cm.osm.routing.natives.NativeCursor;
import de.cm.osm.routing.natives.NativeWayRecord;
import de.cm.osm.routing.statics.Bits;
import de.cm.osm.routing.statics.Utils;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

public final class Routing {

	/**
	 * Indexed by a vertex's first record index. 0 means not reached, a positive value is the
	 * holder's heap position, and a negative value (bit 31 set) means settled, with the low 31
	 * bits holding the record index of the arriving edge.
	 */
	private int[] wgbList;
	private int wgbListCount;
	
	private Strategy strategy;
	private boolean gravitySupported;
	
	private PqWayHolder[] pqWh;
	private int pqSize;
	private int pqMaxSize;

	private int pqInitialCapacity;
	private int pqCapacity;

	private NativeCursor ncGraph;
	/**
	 * Sixteen partition offsets read from the graph header; the top four bits of an external
	 * vertex id select one of them.
	 */
	private int[] pidOffsets = new int[16];

	public Routing(NativeCursor graphFile, Strategy strategy) throws Exception {
		super();
		if (null == strategy) throw new Exception("Strategy must not be null");
		this.ncGraph = graphFile;
		this.strategy = strategy;		
		this.gravitySupported = this.strategy.calcGravitySupported();

		int vertexCount = this.ncGraph.getRecordCount();  
		// wgbList needs 4 bytes per record, so construction is refused when that would use more
		// than 75% of available memory.
		if ((long)vertexCount * 4 > 0.75 * Utils.getMemoryAvailable()) {
			System.gc();
			throw new Exception("Not enough memory or too many processes.\nPlease try again later.");
		}

		wgbList = new int[vertexCount];
		wgbListCount = 0;
		pqInitialCapacity = 10000;
		pqCapacity = pqInitialCapacity;
		pqWh = new PqWayHolder[pqInitialCapacity];
		pqWh[0] = null;
		
		// The header holds 16 consecutive ints, each 4 bytes, read into pidOffsets.
		byte[] offsetBytes = this.ncGraph.readHeader();
		for (int p = 0; p < 0x10; p++) {
			pidOffsets[p] = Bits.getInt(offsetBytes, p*4);
		}
	}
	
	public final RoutingResult findRoute(int sourceVertexId, int targetVertexId, Properties options) throws Exception {
		
		if (sourceVertexId == targetVertexId) {
			throw new RuntimeException("SourceVertexID and TargetVertexID must not be identical");
		}
		
		long millis = System.currentTimeMillis();
		Arrays.fill(wgbList, 0);
		wgbListCount = 0;
		pqClear();
		strategy.clear();
		
		RoutingResult rr = new RoutingResult();
		rr.source = sourceVertexId;
		rr.target = targetVertexId;
		rr.strategy = this.strategy.getClass().getSimpleName();
		
		int sourceInternId = extern2InternID(sourceVertexId);
		int targetInternId = extern2InternID(targetVertexId);
		
		int sourceWayIdx = find1stWayIdx(sourceInternId);
		if (sourceWayIdx < 0) {
			throw new Exception("SourceVertexID " + sourceVertexId + " not found");
		}
		int targetWayIdx = find1stWayIdx(targetInternId);
		if (targetWayIdx < 0) {
			throw new Exception("TargetVertexID " + targetVertexId + " not found");
		}
		
		// The zeroOne values of the source and target vertices' first records are handed to
		// strategy.observe before each attempt.
		int szo = ((NativeWayRecord)ncGraph.read(sourceWayIdx)).zeroOne;
		int tzo = ((NativeWayRecord)ncGraph.read(targetWayIdx)).zeroOne;

		int fallbacks = 0;
		PqWayHolder best = null;
		for (;;) {
			strategy.observe(szo, tzo, options);
			best = traverse(sourceWayIdx, targetWayIdx, sourceInternId);
			if (best != null) {
				rr.found = true;
				rr.cost = best.cost;
				rr.path = makePath(best.targetId);
				strategy.learn(null);
				break;
			}
			// When no route is found, the strategy may relax its rules and ask for another
			// attempt. Settled marks are cleared before the retry; the heap is already empty
			// because traverse ran until it drained.
			if (strategy.fallback()) {
				fallbacks++;
				Arrays.fill(wgbList, 0);
				wgbListCount = 0;
			} else {
				break;
			}
		}
		rr.calcTimeSec = (float)(System.currentTimeMillis() - millis) / 1000;
		rr.countVisitedNodes = wgbListCount;
		rr.countMaxExpandedNodes = pqMaxSize;
		rr.countFallbacks = fallbacks;
		return rr;
	}
	
	private PqWayHolder traverse(int sourceWayIdx, int targetWayIdx, int sourceInternId) throws Exception {
		PqWayHolder prev;
		PqWayHolder best = null;
		NativeWayRecord wayRecord;
		boolean checkRuleBits;
		int prevWayRecordIdx;
		int cursorTargetWayId, cursorSourceWayId, cursorVertexId;
		float cursorKmh, cursorKm, cursorCost;
		int cursorZeroOne;
		byte cursorRuleBits, nextRuleBits;

		// The start holder's wayId is Integer.MAX_VALUE, which makePath later reads back as the
		// end of the chain.
		pqInsertFirst(Integer.MAX_VALUE, sourceWayIdx);
		while (pqSize > 0) {
			PqWayHolder current = pqRemove();
			if (current.targetId != -1) {
				// settled: remember the way it was reached by, flagged with the high bit
				wgbList[current.targetId] = current.wayId | (1 << 31);
				wgbListCount++;
			}

			if (current.targetId == targetWayIdx) {
				best = current;
				break;
			}
			
			// The removed holder may be reused by pqInsertOrUpdate for the next insert, so its
			// fields are copied into locals before the edges are expanded.
			prev = current;
			cursorRuleBits = prev.ruleBits;
			cursorCost = prev.cost;
			cursorSourceWayId = prev.targetId;
			prevWayRecordIdx = 0;

			if (cursorSourceWayId < 0) {
				continue;
			}

			wayRecord = (NativeWayRecord)ncGraph.read(cursorSourceWayId);
			cursorVertexId = wayRecord.sourceId;
			// All records of one vertex are consecutive, so reading forward until sourceId changes
			// visits exactly its outgoing edges. cursorSourceWayId then holds each edge's own
			// record index.
			while (wayRecord.sourceId == cursorVertexId) {
				cursorTargetWayId = wayRecord.targetWayIdx;
				if (cursorTargetWayId != -1 && (wgbList[cursorTargetWayId] >= 0)) {
					checkRuleBits = true;
		            // A set bit in the arriving edge's ruleBits at an edge's position among the
		            // outgoing records (0 for the first) makes checkRuleBits false for that edge.
		            // With ruleBits 0b10, the second outgoing edge gets false.
		            if (cursorRuleBits != 0) {
		            	checkRuleBits = (cursorRuleBits & 1 << prevWayRecordIdx) == 0;
		            }
					cursorKmh = wayRecord.kmh & 255;
					cursorKm = wayRecord.km;
					cursorZeroOne = wayRecord.zeroOne;
					nextRuleBits = wayRecord.ruleBits;
					
					// The returned value is the edge cost, reusing the kmh variable. It is added
					// to the cost of reaching the current vertex.
					cursorKmh = strategy.calcCost(cursorKm, cursorKmh, cursorZeroOne, checkRuleBits);
					// A return of NOT_FOLLOW from calcCost means the edge is impassable and is not queued.
					if (cursorKmh != Strategy.NOT_FOLLOW) 
						pqInsertOrUpdate(cursorSourceWayId, cursorTargetWayId, cursorCost + cursorKmh, cursorZeroOne, nextRuleBits);
				}
				wayRecord = (NativeWayRecord)ncGraph.read();
				cursorSourceWayId++;
				prevWayRecordIdx++;
			}
		}
		return best;
	}
	
	private int find1stWayIdx(int vertexId) {
		// Internal ids below 1 are rejected before searching.
		if (vertexId < 1) {
			System.out.println("ERROR VertexId " + vertexId + " not found!");
			return -1;
		}
		try {
				NativeWayRecord wl;
				int mid;
				int l = 0;
				int r = ncGraph.getRecordCount() - 1;
				while (l <= r) {	
					mid = (r + l) / 2;
					wl = (NativeWayRecord)ncGraph.read(mid);
					if (vertexId < wl.sourceId) {
						r = mid - 1;
					} else if (vertexId > wl.sourceId) {
						l = mid + 1;
					} else {
						if (mid == 0) {
							return mid;
						}
						while (mid > 0) {
							if (vertexId == ((NativeWayRecord)ncGraph.read(--mid)).sourceId) {
								if (mid == 0) {
									return mid;
								}
							} else {
								mid++;
								return mid;
							}
						}
						return mid;
					}
				}				
				System.out.println("WARNING VertexId " + vertexId + " not found!");
		} catch (Exception e) {
			System.out.println("ERROR VertexId " + vertexId + " not found!");
		}
		return -1;		
	}
	
	private List<NativeWayRecord> makePath(int targetVertexId) throws Exception {
		List<NativeWayRecord> path = new LinkedList<NativeWayRecord>();
		int idx;
		NativeWayRecord rec;
		for (;;) {
			// Masking off the settled flag gives the arriving edge's record index. The start
			// vertex stored MAX_VALUE, whose flagged form -1 masks back to MAX_VALUE and ends the
			// walk.
			idx = wgbList[targetVertexId] & 0x7FFFFFFF;
			if (idx == Integer.MAX_VALUE) break;
			rec = (NativeWayRecord)ncGraph.read(idx);
			// Edges are collected target-first, so each is prepended to give source-to-target
			// order. Each is copied because the cursor may reuse its record object.
			path.add(0, (NativeWayRecord)rec.copy());
			targetVertexId = find1stWayIdx(rec.sourceId);
		}
		return path;
	}
	
	private int intern2ExternID(int internId) {
		int pid;
		int offx = 0;
		int offy;
		offx = pidOffsets[0];
		for (pid = 0; pid < 16; pid++) {
			offy = pidOffsets[pid];
			if (internId > offx && internId < offy) {
				internId = internId | (pid << 28);
				return internId;
			}
			offx = offy;
		}
		return -1;
	}

	private int extern2InternID(int externId) {
		// The top 4 bits pick a partition offset and the low 28 bits are added to it. For example,
		// 0x10000005 gives pidOffsets[1] + 5.
		int id = pidOffsets[(externId >> 28) & 0xF];
		id = id + (externId & 0xFFFFFFF);
		return id;
	}
	
	
	private void pqInsertFirst(int arrivedBy, int targetId) {
		PqWayHolder wh = new PqWayHolder();
		wh.wayId = arrivedBy;
		wh.targetId = targetId;
		pqWh[++pqSize] = wh;
		// The start vertex's entry becomes its heap position, 1, like any other queued vertex.
		wgbList[targetId] = pqSize;
		pqMaxSize = pqSize;
	}
	
	/**
	 * A new vertex gets a holder at the end of the heap. Holders beyond pqSize up to pqMaxSize are
	 * reused, and the array grows by pqInitialCapacity when full. A queued vertex is updated only
	 * if the new cost is lower. Either way it is then sifted up.
	 */
	private void pqInsertOrUpdate(int wayId, int targetId, float cost, int zoneGravityId, byte ruleBits) {
		PqWayHolder wh = null;
		float grav;
		int pos;
		if (0 == wgbList[targetId]) {
			grav = 0;
			if (gravitySupported) {
				grav = strategy.calcGravity(zoneGravityId);
				// A gravity of NOT_FOLLOW excludes the vertex before it enters the queue.
				if (grav == Strategy.NOT_FOLLOW) return;
			}
			pos = ++pqSize;
			if (pos > pqMaxSize) {
				pqMaxSize = pqSize;
				wh = new PqWayHolder();
				if (pqSize >= pqCapacity) {
					PqWayHolder[] small = pqWh;
					pqCapacity += pqInitialCapacity; 
					pqWh = new PqWayHolder[pqCapacity];
					System.arraycopy(small, 0, pqWh, 0, small.length);
				}
				pqWh[pos] = wh;
			} else {
				wh = pqWh[pos];
			}
			wh.wayId = wayId;
			wh.targetId = targetId;
			wh.ruleBits = ruleBits;
			wh.cost = cost;
			if (gravitySupported) {
				// Gravity scales only the heap key, so with cost 10 and gravity 0.5 the vertex is
				// ordered as 15 while its real cost stays 10.
				wh.pqCost = cost * (1f + grav); 
				wh.gravity = grav;
			} else {
				wh.pqCost = cost;
			}
			wgbList[targetId] = pos;
		} else {
			pos = wgbList[targetId];
			wh = pqWh[pos];
			if (wh.cost > cost) {
				wh.wayId = wayId;
				wh.ruleBits = ruleBits;
				wh.cost = cost;
				if (gravitySupported) {
					wh.pqCost = cost * (1f + wh.gravity);
				} else {
					wh.pqCost = cost;
				}
			}
		}
		pqUpheap(pos);
	}
	
	private PqWayHolder pqRemove() {
		PqWayHolder whRet = pqWh[1];
		// The last holder moves to the root and is sifted down; the removed holder stays just past
		// pqSize, where the next insert may reuse it.
		pqSwap(1, pqSize);
		pqSize--;
		pqDownheap(1);
		return whRet;
	}
	
	private void pqClear() {
		pqSize = 0;
		pqMaxSize = 0;
		Arrays.fill(pqWh, null);
	}

	/**
	 * Swapping updates both vertices' wgbList entries, keeping every queued vertex's stored
	 * position equal to its heap slot.
	 */
	private void pqSwap(int a, int b) {
		PqWayHolder wha = pqWh[a];
		PqWayHolder whb = pqWh[b];
		wgbList[wha.targetId] = b;
		wgbList[whb.targetId] = a;
		pqWh[a] = whb;
		pqWh[b] = wha;
	}	

	private void pqUpheap(int cPos) {		
		while (cPos != 1) {
			int pPos = cPos >> 1;
			PqWayHolder child = pqWh[cPos];
			if (pqWh[pPos].pqCost < child.pqCost) break;
			pqSwap(cPos, pPos);
			cPos = pPos;
		}
	}
	
	private void pqDownheap(int pPos) {
		int cPos = pPos << 1; 
		while (cPos <= pqSize) {
			PqWayHolder parent = pqWh[pPos];
			PqWayHolder child = pqWh[cPos];
			if (cPos + 1 <= pqSize) {
				PqWayHolder child2 = pqWh[cPos + 1];
				if (child2.pqCost < child.pqCost) {
					child = child2;
					cPos++;
				}
			}
			if (parent.pqCost < child.pqCost) break;
			pqSwap(pPos, cPos);
			pPos = cPos;
			cPos = pPos << 1;
		}		
	}
	
	/**
	 * One search node. wayId is the record index of the edge it was reached by, and targetId is
	 * the reached vertex's first record index. cost is the real accumulated cost, while pqCost is
	 * the heap key, scaled by gravity when supported. ruleBits come from the arriving edge.
	 */
	final class PqWayHolder {
		
		public int wayId;
		
		public int targetId;
		
		public float cost;
		
		public float gravity;
		public float pqCost;
		public byte ruleBits;
		
		public PqWayHolder() {
			super();
		}

		@Override
		public String toString() {
			return "W" + wayId + " -> T" + targetId + " $" + cost;
		}
	}
	
}
