/*
 * Carries the outcome of one shortest-path search: endpoints, strategy name, whether a path was
 * found, the path, its cost and search counters such as visited nodes, expanded nodes and
 * fallbacks. The fields are protected and have no setters, so subclasses or other code in this
 * package fill them, and callers read them through the getters or as the text report from
 * getStatisticInfo.
 */
package de.cm.osm.routing.sp;

import de.cm.osm.routing.natives.NativeWayRecord;
import de.cm.osm.routing.statics.Utils;

import java.text.Format;
import java.util.List;

public class RoutingResult {

    protected int source, target;
    protected String strategy;

    protected boolean found;
    protected List<NativeWayRecord> path;

    protected float calcTimeSec;
    protected int countVisitedNodes;
    protected int countMaxExpandedNodes;
    protected int countFallbacks;
    protected float cost;

    public int getCountFallbacks() {
        return countFallbacks;
    }

    public int getSource() {
        return source;
    }

    public int getTarget() {
        return target;
    }

    public String getStrategy() {
        return strategy;
    }

    public boolean isFound() {
        return found;
    }

    public List<NativeWayRecord> getPath() {
        return path;
    }

    public float getCalcTimeSec() {
        return calcTimeSec;
    }

    public int getCountVisitedNodes() {
        return countVisitedNodes;
    }

    public int getCountMaxExpandedNodes() {
        return countMaxExpandedNodes;
    }

    public float getCost() {
        return cost;
    }

    /**
     * Builds a multi-line report in which node and segment counts go through the shared decimal
     * format, while cost and time are printed as plain float text, and a null path is reported as
     * 0 segments.
     */
    public String getStatisticInfo() {
        Format format = Utils.DECIMAL_FORMAT;
        return "ROUTE STATISTICS\n"
                + "FromTo      : " + source + " - " + target + "\n"
                + "Strategy    : " + strategy + "\n"
                + "Found       : " + (found ? "yes" : "no") + "\n"
                + "Cost        : " + cost + "\n"
                + "Segments    : " + (format.format(null == path ? 0 : path.size())) + "\n"
                + "CalcTime    : " + calcTimeSec + " sec.\n"
                + "Visited     : " + format.format(countVisitedNodes) + " nodes\n"
                + "Expansion   : " + format.format(countMaxExpandedNodes) + " nodes\n"
                + "Fallbacks   : " + countFallbacks;
    }


}
