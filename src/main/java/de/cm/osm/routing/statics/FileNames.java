/*
 * Builds the names of the files for each stage of a region's processing, all inside the given
 * directory as region, stage prefix, key and .xml; for example region r with partition 3 gives
 * r_p1_ways_unresolved_3.xml. Tiled names take their key from the lon/lat pair, and argument order
 * differs between the tiled and the partitioned methods.
 */
package de.cm.osm.routing.statics;

import java.io.File;

public class FileNames {

    private FileNames() {
    }

    public static File getTiledNodesFile(int minLon, int minLat, String region, File dir) {
        return new File(dir, (region + "_p1_nodes_" + Utils.getLonLatFileKey(minLon, minLat) + ".xml"));
    }

    public static File getTiledWaysFile(int minLon, int minLat, String region, File dir) {
        return new File(dir, (region + "_p2_ways_" + Utils.getLonLatFileKey(minLon, minLat) + ".xml"));
    }

    public static File getSharedWaysFile(String region, File dir, int number) {
        return new File(dir, (region + "_p2_ways_shared_" + number + ".xml"));
    }

    public static File getWaysFile(File dir, String region, int partition) {
        return new File(dir, (region + "_p1_ways_unresolved_" + partition + ".xml"));
    }

    public static File getRelationsFile(File dir, String region, int partition) {
        return new File(dir, (region + "_p1_relations_unresolved_" + partition + ".xml"));
    }

    public static File getMergeInfoFile(File dir, String region, int partition) {
        return new File(dir, (region + "_p3_merge_info_" + partition + ".xml"));
    }
}
