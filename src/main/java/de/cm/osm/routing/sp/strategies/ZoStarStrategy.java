/*
 * Limits and weights the search to a straight-line corridor on the grid coded in prio ids. init
 * reads the quality factor, observe stores the grid positions of source and target for one route,
 * and calcGravity scores each node by its detour against the direct distance, so init must run
 * before observe, and observe before calcGravity for that route.
 */
package de.cm.osm.routing.sp.strategies;

import de.cm.osm.routing.Config;
import de.cm.osm.routing.sp.Strategy;
import de.cm.osm.routing.statics.ZeroOne;

import java.util.List;
import java.util.Properties;

public final class ZoStarStrategy implements Strategy {

    // way is accepted, if it does not cost 10times the
    // pythagorean distance from start to end
    private double quality;

    /**
     * Grid coordinates set by observe: lon from the low 12 bits and lat from the next 12 bits of a
     * prio id.
     */
    private double fromLat;
    private double fromLon;
    private double toLat;
    private double toLon;
    /**
     * Radius in grid units around source and target inside which every node gets gravity 0; with
     * the default quality of 10 it is 5.
     */
    private double detailDistance;
    private double optimalDistance;

    @Override
    public void init(Config c) {
        String propName = "sp." + this.getClass().getSimpleName() + ".quality";
        String propValue = c.getProps().getProperty(propName, "10");
        // Parsed as an integer, so a value such as 7.5 throws NumberFormatException.
        quality = Integer.parseInt(propValue);
        detailDistance = quality / 2d;
    }

    @Override
    public void observe(int sourcePrioId, int targetPrioId, Properties stats) {
        // sample used later for GRAVITY
        fromLon = (0xfff & sourcePrioId) >> 0;
        fromLat = (0xfff000 & sourcePrioId) >> 12;

        toLon = (0xfff & targetPrioId) >> 0;
        toLat = (0xfff000 & targetPrioId) >> 12;

        double dLon = toLon - fromLon;
        double dLat = toLat - fromLat;

        optimalDistance = Math.sqrt(dLon * dLon + dLat * dLat);
    }

    @Override
    public float calcCost(float dist, float speedKmh, int triggerId, boolean orientedRemainderLeft) {
        // prohibit
        if ((triggerId & ZeroOne.REVERSE_ONEWAY_MASK) != 0) {
            return NOT_FOLLOW;
        }
        if (!orientedRemainderLeft) {
            return NOT_FOLLOW;
        }
        return dist / speedKmh;
    }

    @Override
    public float calcGravity(int prioId) {
        double lonB = (0xfff & prioId) >> 0;
        double latB = (0xfff000 & prioId) >> 12;

        double dLon = fromLon - lonB;
        double dLat = fromLat - latB;

        double dLonRemainder = lonB - toLon;
        double dLatRemainder = latB - toLat;
        double remainderDistance = Math.sqrt(dLonRemainder * dLonRemainder + dLatRemainder * dLatRemainder);

        // allow nearest nodes to source/target
        if (remainderDistance < detailDistance) {
            return 0f;
        }
        double distance = Math.sqrt(dLon * dLon + dLat * dLat);
        if (distance < detailDistance) {
            return 0f;
        }

        // detour ratio relative to the straight distance, scaled by quality
        int cycle = (prioId >> 24) & 0x07;
        // Nodes whose three bits from position 24 hold a value above 1 are excluded, but only when
        // they lie outside the radius around both ends.
        if (cycle > 1) {
            return NOT_FOLLOW;
        }
        // Example: source (100,200) and target (130,240) give an optimal distance of 50; a node at
        // (115,220) lies 25 from each end and scores 50 / 50 / 10 = 0.1, while one at (100,240)
        // scores (40 + 30) / 50 / 10 = 0.14.
        return (float) ((distance + remainderDistance) / optimalDistance / quality);
    }

    @Override
    public void clear() {
        // nothing to do here
    }

    @Override
    public void destroy() {
        // nothing to do here
    }

    @Override
    public boolean fallback() {
        return false;
    }

    @Override
    public void learn(List<Integer> prioIds) {
        // nothing to do here
    }

    @Override
    public boolean calcGravitySupported() {
        return true;
    }

}
