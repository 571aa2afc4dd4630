/*
 * Baseline strategy that leaves the search unchanged: it keeps no state, never falls back, gives
 * every node a gravity of 0 and reports gravity as unsupported, so only edge cost steers the
 * route.
 */
package de.cm.osm.routing.sp.strategies;

import de.cm.osm.routing.Config;
import de.cm.osm.routing.sp.Strategy;
import de.cm.osm.routing.statics.ZeroOne;

import java.util.List;
import java.util.Properties;

public final class NoStrategy implements Strategy {

    @Override
    public void init(Config c) {
    }

    @Override
    public void observe(int source, int target, Properties stats) {
    }

    @Override
    public boolean fallback() {
        return false;
    }

    @Override
    public void clear() {
    }

    @Override
    public void learn(List<Integer> prioIds) {
    }

    @Override
    public float calcCost(float dist, float speedKmh, int triggerId, boolean orientedRemainderLeft) {
        // Same cost rule as the other strategies: edges flagged as reverse one-way, or with no
        // oriented remainder, are excluded; otherwise cost is distance divided by speed.
        if ((triggerId & ZeroOne.REVERSE_ONEWAY_MASK) != 0) {
            return NOT_FOLLOW;
        }
        if (!orientedRemainderLeft) {
            return NOT_FOLLOW;
        }
        return dist / speedKmh;
    }

    @Override
    public void destroy() {
    }

    @Override
    public float calcGravity(int prioId) {
        return 0f;
    }

    @Override
    public boolean calcGravitySupported() {
        return false;
    }
}
