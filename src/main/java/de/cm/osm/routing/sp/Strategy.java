package de.cm.osm.routing.sp;

import de.cm.osm.routing.Config;

import java.util.List;
import java.util.Properties;

/**
 * Pluggable cost and gravity policy for the shortest-path search, reset with clear() between
 * searches.
 */
public interface Strategy {

    // mark to not follow this edge
    float NOT_FOLLOW = -1f;


    // init strategy (called once)
    // after calling init(), next call is observe()
    void init(Config config);

    // destroy strategy (called once)
    // after calling destroy(), strategy is completely destroyed
    void destroy();

    // clear strategy to reuse in this service (called multiple times)
    void clear();



    // prepare again
    void observe(int source, int target, Properties stats);

    // tell strategy that nothing was found
    // returns false if no more strategies can be applied
    boolean fallback();

    // keep nodes (one found path) in mind and learn new gravity
    void learn(List<Integer> prioIds);

    // changable traffic calculation
    float calcCost(float dist, float speedKmh, int triggerId, boolean orientedRemainderLeft);

    // calculate gravity for node, with 0 == no effect
    float calcGravity(int prioId);

    // returns true, if this strategy wants to influence route calculation
    // if false: that is the E-Dijkstra method
    boolean calcGravitySupported();

}
