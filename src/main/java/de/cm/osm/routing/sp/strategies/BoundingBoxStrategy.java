package de.cm.osm.routing.sp.strategies;

import de.cm.osm.routing.Config;
import de.cm.osm.routing.sp.Strategy;
import de.cm.osm.routing.statics.ZeroOne;

import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * Restricts the search to grid cells around source, target and the box between them, widening the
 * area on each fallback.
 */
public final class BoundingBoxStrategy implements Strategy {

    private int fallBackCounter;
    private Set<Integer> zoSet;

    public BoundingBoxStrategy() {
        fallBackCounter = 0;
        // creates the start and target oversampled ZoOne set
        zoSet = new HashSet<Integer>();
    }

    /**
     * Sorts the two corners so the box runs from lower to upper, pads it by areaSize times 0.1
     * degree, and adds every 0.1 degree cell id at the given detail level.
     */
    private void fillZoSet(int prioId1, int prioId2, int areaSize0To10, int detailLevel0To2) {
        float latA = ZeroOne.getLat(prioId1);
        float lonA = ZeroOne.getLon(prioId1);
        float latB = ZeroOne.getLat(prioId2);
        float lonB = ZeroOne.getLon(prioId2);
        float tmp;

        // sort corners A and B
        if (latA > latB) {
            tmp = latA;
            latA = latB;
            latB = tmp;
        }
        if (lonA > lonB) {
            tmp = lonA;
            lonA = lonB;
            lonB = tmp;
        }

        // make bounding box
        lonA -= areaSize0To10 * 0.1f;
        latA -= areaSize0To10 * 0.1f;
        lonB += areaSize0To10 * 0.1f;
        latB += areaSize0To10 * 0.1f;

        // add
        for (float latZo = latA; latZo <= latB; latZo += 0.1f) {
            for (float lonZo = lonA; lonZo <= lonB; lonZo += 0.1f) {
                int prioId = ZeroOne.create(latZo, lonZo, detailLevel0To2);
                zoSet.add(prioId);
            }
        }
    }

    @Override
    public void observe(int source, int target, Properties stats) {
        // control broadness by fallback step
        switch (fallBackCounter) {
            case 0:
                fillZoSet(source, source, 2, 2);// bbox source only 0.4*0.4 deg, detailLevel 2
                fillZoSet(target, target, 2, 2);// bbox target only 0.4*0.4 deg, detailLevel 2
                fillZoSet(source, target, 5, 1);// bbox 1 deg, detailLevel 1
                fillZoSet(source, target, 10, 0);// bbox 2 deg, detailLevel 0
                break;
            case 1:
                fillZoSet(source, source, 4, 2);// bbox 0.8*0.8 deg, detailLevel 2
                fillZoSet(target, target, 4, 2);// bbox 0.8*0.8 deg, detailLevel 2
                fillZoSet(source, target, 10, 1);// bbox 2 deg, detailLevel 1
                fillZoSet(source, target, 20, 0);// bbox 4 deg, detailLevel 0
                break;
            case 2:
                fillZoSet(source, target, 5, 2);// bbox 1 deg, detailLevel 2
                fillZoSet(source, target, 20, 1);// bbox 4 deg, detailLevel 1
                fillZoSet(source, target, 50, 0);// bbox 10 deg, detailLevel 0
                break;
            case 3:
                // all treated with low prio.
                zoSet.clear();
                break;
            default:
                // Reached only if observe runs after fallback() has already returned false.
                throw new RuntimeException("Too many Fallbacks!");
        }
    }

    @Override
    public void init(Config c) {
        clear();
    }

    @Override
    public void clear() {
        zoSet.clear();
        fallBackCounter = 0;
    }

    @Override
    public boolean fallback() {
        // increase area size and precision
        fallBackCounter++;
        return fallBackCounter <= 3;
    }

    @Override
    public void learn(List<Integer> prioIds) {
        // no learning
    }

    @Override
    public float calcCost(float dist, float speedKmh, int triggerId, boolean orientedRemainderLeft) {
        // Edges with this trigger bit set, or with no remaining orientation, are never followed.
        if ((triggerId & ZeroOne.REVERSE_ONEWAY_MASK) != 0) {
            return NOT_FOLLOW;
        }
        if (!orientedRemainderLeft) {
            return NOT_FOLLOW;
        }
        // Cost is travel time in hours when dist is in km; speedKmh of 0 yields infinity.
        return dist / speedKmh;
    }

    @Override
    public void destroy() {
        // nothing to do here
    }

    @Override
    public float calcGravity(int prioId) {
        // look up if prioId contained in the oversampled ZoOne Set
        if (fallBackCounter < 3) {
            int zoId = ZeroOne.getLatLonPrio(prioId);
            if (zoSet.contains(zoId)) {
                return 0f;
            }
            return NOT_FOLLOW;
        }
        return 0;
    }

    @Override
    public boolean calcGravitySupported() {
        return true;
    }
}
