/*
 * Holds one road as an ordered list of nodes plus its routing attributes, and prepares it for
 * export. Nodes arrive through addNode, which can drop a node that repeats its predecessor by id
 * or by position. addBoundingNodes inserts nodes where segments cross the target box and registers
 * them in the VertexIdTracker with both the segmentized and cropped marks set. segmentize then
 * cuts the way at nodes whose tracker vertex is marked segmentized, and it raises the tracker
 * counter at junctions that are not cropped. deNooseWays splits closed loops in the same
 * tracker-driven way, and the two writers emit the way as OSM-style XML.
 */
package de.cm.osm.routing.model;

import de.cm.osm.routing.converter.VertexIdTracker;
import de.cm.osm.routing.statics.Utils;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class Way {
    /**
     * Result codes of resolveTargetBox, telling whether all, some or none of the nodes lie inside
     * a box.
     */
    public static final int RESOLVED_NONE = 0;
    public static final int RESOLVED_ALL  = 1;
    public static final int RESOLVED_SOME = 2;

    private int id;
    /**
     * The list order is the node sequence used for length, splitting and output. clone gives the
     * copy its own Node clones, while extractSegment hands the same Node objects to the new way.
     */
    private List<Node> nodeList = new ArrayList<Node>();
    private String type;
    private int flags;
    private String name;
    private boolean oneWay;

    private int speed;
    private int priority;
    private boolean autoZug;

    public Way() {
        // clear sets the defaults, so name and type start as empty strings rather than null.
        clear();
    }

    @SuppressWarnings("CloneDoesntCallSuperClone")
    @Override
    public Way clone() {
        Way w = new Way();
        w.id = this.id;
        w.oneWay = this.oneWay;
        w.name = this.name;
        w.type = this.type;
        w.flags = this.flags;
        w.speed = this.speed;
        w.priority = this.priority;
        w.autoZug = this.autoZug;
        // Each node is replaced by its own clone, so modifyLevelCrossings can alienate nodes of
        // the copy instead of the nodes held by this way.
        for (Node nOld : nodeList) {
            Node nNew = nOld.clone();
            w.nodeList.add(nNew);
        }
        return w;
    }

    public void reverse() {
            // Swaps the ends in place while walking inward. For five nodes it swaps (0,4) and
            // (1,3) and leaves index 2 alone; for zero or one node the loop never runs.
            int start = 0;
            int end = nodeList.size()-1;
            while( start < end ) {
                Node tmp = nodeList.get(start);
                nodeList.set(start, nodeList.get(end));
                nodeList.set(end, tmp);
                start++;
                end--;
            }
    }

    public void clear() {
        nodeList.clear();
        id = 0;
        name = "";
        type = "";
        flags = 0;
        priority = 0;
        speed = 0;
        oneWay = false;
        autoZug = false;
    }

    public boolean isValid() {
        // A way needs at least two nodes, i.e. one segment, to count as valid.
        return nodeList.size() > 1;
    }

    public double getLengthKm() {
        // Sums Utils.distance over each consecutive pair, so nodes A,B,C give d(A,B)+d(B,C). With
        // fewer than two nodes the result is 0.
        double lenSum = 0;
        if (nodeList.size() > 1){
            Node n1 = nodeList.get(0);
            for(int i=1; i<nodeList.size(); i++) {
                Node n2 = nodeList.get(i);
                double segLen = Utils.distance(n1, n2);
                lenSum += segLen;
                n1 = n2;
            }
        }
        return lenSum;
    }

    //For autozug ways: returns a copy whose level crossing nodes are alienated
    public Way modifyLevelCrossings() {
        // Callers get a new instance only for autoZug ways; otherwise this same object comes back,
        // so changes to the result then also change this way.
        if (autoZug) {
            Way w = this.clone();
            for (Node n : w.nodeList) {
                if (n.isLevelCrossing()) {
                    n.alienate();
                    System.out.println("\rWARNING Level_Crossing in Way ID:"+id
                        + " Modified Node "+n.toString());
                }
            }
            return w;
        } else {
            return this;
        }
    }

    /**
     * Adds the specified Node to this Way.<br>
     * Sequential nodes with same id are ignored.
     * @param n   the Node to add
     */
    public void addNode(Node n, boolean checkIdSide, boolean checkLatLonSide) {

        // Only the last node in the list is compared, so a repeat that is not adjacent is still
        // added. The id test runs before the position test. The restriction warning is printed
        // because a dropped node's restrictions do not reach this way.
        if (checkIdSide || checkLatLonSide) {
            int idx = nodeList.size()-1;
            // With an empty list there is no predecessor, so the first node is always added.
            if (idx >= 0) {
           Node predecessor = nodeList.get(idx);
           if (checkIdSide && predecessor.getId() == n.getId()){
                System.out.println("\rWARNING Sequential nodes with same RefId found in Way ID:"+id
                   + "\n        Ignoring Node" + n.toString());
               if (n.hasRestrictions()) {
                    System.out.println("        Caution: This was a restricted node!");
               }
               return;
           } else if (checkLatLonSide && predecessor.spatiallyEquals(n)){
                System.out.println("\rWARNING Sequential nodes with same LatLon found in Way ID:"+id
                   + "\n        Ignoring Node" + n.toString());
               if (n.hasRestrictions()) {
                    System.out.println("        Caution: This was a restricted node!");
               }
               return;
           }
        }
        }
        nodeList.add(n);
    }

    public String getType() {
        return type;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getSpeed() {
        return speed;
    }
    public void setSpeed(int speed) {this.speed = speed;}

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isOneWay() {
        return oneWay;
    }

    public void setOneWay(boolean oneWay) {
        this.oneWay = oneWay;
    }

    public boolean isAutoZug() {
        return autoZug;
    }

    public void setAutoZug(boolean autoZug) {
        this.autoZug = autoZug;
    }

    public List<Node> getNodeList() {
        return nodeList;
    }

    /**
     * Classifies the way by node containment only. Nodes in,out give RESOLVED_SOME. A segment that
     * crosses the box with both ends outside gives RESOLVED_NONE, and so does an empty list.
     */
    public int resolveTargetBox(BoundingBox target) {
      boolean someIn = false;
      boolean someOut = false;
      for (Node n : nodeList) {
        if (target.contains(n)) {
           someIn = true;
        } else {
           someOut = true;
        }
      }

      if (someIn && !someOut) {
         return RESOLVED_ALL;
      } else if (someIn) {
        return RESOLVED_SOME;
      } else {
        return RESOLVED_NONE;
      }
    }

    /**
     * Adds nodes where the Way crosses the BoundingBox to the WayNodeList<p/>
     * Additionally the node is flagged as BoundaryWayNode
     * @param   target   target area after cropping
     * @param   id       next free future id
     * @return           next free future id after resolving of eventually added nodes
     */
    public int addBoundingNodes(BoundingBox target, int id, VertexIdTracker vertexTracker) {
    // Requires at least one node, because get(0) is read first. At most one crossing node is
    // inserted per segment: the first border that crossLat or crossLon finds. The passed id is
    // advanced once per insertion, so id=100 with two insertions gives nodes 100 and 101 and
    // returns 102.
    Node n1 = nodeList.get(0);
    Node n2;
    Node nNew;
        for (int i=1; i<nodeList.size(); i++) {
          nNew = null;
          n2 = nodeList.get(i);

          // Borders are tried in the order lon1, lon2, lat1, lat2. The Node constructor gets
          // longitude first and latitude second in all four branches.
          double y = target.getLon1();
          double crossLat = Utils.crossesY(n1, n2, y);
          if (!Double.isNaN(crossLat)) {
            nNew = new Node(y, crossLat);
          } else {
            y = target.getLon2();
            crossLat = Utils.crossesY(n1, n2, y);
            if (!Double.isNaN(crossLat)) {
             nNew = new Node(y, crossLat);
            } else {
              y = target.getLat1();
              double crossLon = Utils.crossesX(n1, n2, y);
              if (!Double.isNaN(crossLon)) {
              nNew = new Node(crossLon, y);
              } else {
                y = target.getLat2();
                crossLon = Utils.crossesX(n1, n2, y);
                if (!Double.isNaN(crossLon)) {
                 nNew = new Node(crossLon, y);
                 }
              }
            }
          }
          // The new node goes in at index i, just before n2. Example: [A,B] becomes [A,X,B]; the
          // next pass reads index 2, which is B again, so it tests the zero-length pair B-B before
          // moving on to the original next segment.
          if (nNew != null) {
            nNew.setId(id++);
            nodeList.add(i,nNew);


            // Setting segmentized makes segmentize split here. Setting cropped stops segmentize
            // from counting this artificial node as a junction.
            vertexTracker.registerBoundaryWayNode(nNew)
              .setSegmentizedHere(true)
              .setCroppedHere(true);
          }
          n1 = n2;
        }

    return id;
    }

    /**
     * Split the way into sub spaces by block boundaries<br/>
     * Only segments lying completely inside the specified boundaries are returned.
     * @param  nodeToBlockTracker&nbsp;&nbsp;Registered Nodes with their target block
     * @return  list where the split segments are stored
     */
    public List<Way> segmentize(VertexIdTracker nodeToBlockTracker, BoundingBox targetBox) {
    // Only interior nodes (indices 1 to size-1) can be split points. Neighbouring pieces share the
    // split node: for nodes 0..4 with a junction at 2, the pieces are [0..2] and [2..4]. A
    // one-node way yields extractSegment(0,0) if that node is in the box.
    List<Way> wayList = new ArrayList<Way>();

    int indexerOut = 0;
    int size = nodeList.size()-1;
    boolean segmentInBox = targetBox.contains(nodeList.get(0));

    try{
    for (int indexerIn =1; indexerIn < size; indexerIn++) {
       Node currNode = nodeList.get(indexerIn);
       // The flag stays true only while every node of the current piece, counted from its first
       // node, lies inside the box.
       segmentInBox &= targetBox.contains(currNode);

       Node o = nodeToBlockTracker.getVertex(currNode.getLatLon());
       if (o != null && o.isSegmentizedHere()) {
          // Found a junction of two segments
          if (segmentInBox) {
             wayList.add(extractSegment(indexerOut, indexerIn));
          }
          // Raising the counter records that a second piece meets at this vertex.
          if (!o.isCroppedHere()) {
          // Mark, that we now have 2 ways connected here
          // Because we know that this is not an artificial boundary node.
             o.increaseCounter();
          }
          // The next piece starts at the junction node, so the check for that piece begins with
          // it.
          segmentInBox = targetBox.contains(currNode);
          indexerOut = indexerIn;
       }
    }

    // The last node closes the final piece, which runs from the last junction, or from node 0, to
    // the end.
    segmentInBox &= targetBox.contains(nodeList.get(size));
    if (segmentInBox) {
        wayList.add(extractSegment(indexerOut, size));
    }

    } catch (Exception e) {
       // Any exception, including one from the tracker lookup, is rethrown unchecked.
       throw new RuntimeException(e);
    }

    return wayList;
    }

    /**
     * Splits a 'noose' way into 2 instances.<br>
     * The first segment is cut off and its second node is counted as an additional junction.
     * @param pseudoRouteWayList on every call noosed ways will be added to this list.
     * @param nodeToWayTracker tracker holding the vertices of the ways
     */
    public static void deNooseWays(List<Way> pseudoRouteWayList, VertexIdTracker nodeToWayTracker) {
      // Reads index 0 of each way, so every way in the list must have at least one node.
      List<Way> nooses = null;

       for (Way w : pseudoRouteWayList) {
          Node n1 = w.nodeList.get(0);
          Node n2 = w.nodeList.get(w.nodeList.size()-1);
          // The packed positions are compared, so a way that ends where it starts is a noose.
          if (n1.getLatLon() == n2.getLatLon()) {
              // A two-node way whose ends match has no interior node to cut off, so it is only
              // reported.
              if (w.nodeList.size() < 3) {
                   System.out.println("WARNING Noose with 2 nodes ignored Way " + w.toString());
                   continue;
              }
              // Now we have to cut off a node, in order to isolate that noose
              n2 = w.nodeList.get(1);
              Way firstSegment = w.extractSegment(0, 1);
              w.nodeList.remove(0);
              nodeToWayTracker.getVertex(n2.getLatLon()).increaseCounter();
              if (null == nooses) {
                  nooses = new ArrayList<Way>();
              }
              nooses.add(firstSegment);
          }
       }

       // The split-off pieces are gathered during the loop and appended only afterwards, because
       // adding to the list inside the for-each would throw ConcurrentModificationException.
       if (nooses != null) {
          pseudoRouteWayList.addAll(nooses);
       }
    }

    /**
     * Both bounds are inclusive, so extractSegment(0,1) has two nodes. The nodes are shared, not
     * cloned, and all attributes are copied, including the id.
     */
    public Way extractSegment(int from, int to){
       Way w = new Way();
       w.setId(this.getId());
       w.name = this.name;
       w.type = this.type;
       w.flags = this.flags;
       w.oneWay = this.oneWay;
       w.priority = this.priority;
       w.speed = this.speed;
       w.autoZug = this.autoZug;
       for (int i=from; i<=to; i++) {
         Node n = nodeList.get(i);
         w.nodeList.add(n);
       }
       return w;
    }

    @Override
    public String toString() {
    String w = "ID: " + id + ", NAME: '" + name + "', NODES: ";
    String nodes = "";
       for (Node n : nodeList) {
         if(nodes.length() > 0) {
           nodes += ", ";
         }
         nodes += n.toString();
       }
      return w + nodes;
    }

    public void writelnOsmXmlWayResolved(OutputStream os){
       try {
          // Only the name goes through escapeXml. The whole element is built in one string and
          // written with a single UTF-8 write.
          String out = "  <way id='"+id+"' "
                  +"name='"+Utils.escapeXml(name)+"' "
                  +"\n       "
                  +"type='"+type+"' "
                  +"flags='"+flags+"' "
                  +"speed='"+speed+"' "
                  +"priority='"+priority+"' "
                  +(oneWay ? "oneway='yes' " : "")
                  +(autoZug ? "autozug='yes' " : "")+">\n";

          for (Node n : nodeList) {
              // Node ids are printed through Utils.uint2Long, so the int id is written as an
              // unsigned value.
              out+="    <nd ref='"+Utils.uint2Long(n.getId())+"'"
                      + " lat='"+n.getLat()+"' lon='"+n.getLon()+"'"
                      + (n.isLevelCrossing() ? " level_crossing='yes'" : "");
             if (n.hasRestrictions()) {
                String restrictions = "";
                for (Restriction r : n.getRestrictions()) {
                    int type = r.getType();
                    String verboseType = Restriction.type2String(type);
                    restrictions +=  "\n      <restriction "
                         +  "type='" + type+"' "
                         +  "verbose_type='"+verboseType+"' "
                         +  "from='" + r.getFromRef() + "' "
                         +  "to='" + r.getToRef() + "' />";
                }
                // A node with an empty restriction list still gets a self-closing nd element.
                if (restrictions.length() > 0) {
                    out +=  ">" + restrictions
                          + "\n    </nd>\n";
                } else {
                    out += " />\n";
                }

             } else {
                out += " />\n";
             }
          }
          os.write((out +"  </way>\n").getBytes("UTF-8"));
       } catch (Exception e) {
           throw new RuntimeException(e);
       }
    }

    //Not resolved Refs
    public void writelnOsmXmlWay(OutputStream os){
       try {
          String out = "  <way id='"+id+"' "
                  +"name='"+Utils.escapeXml(name)+"' "
                  +"\n       "
                  +"type='"+type+"' "
                    +"flags='"+flags+"' "
                    +"speed='"+speed+"' "
                    +"priority='"+priority+"' "
                  +(oneWay ? "oneway='yes' " : "")
                  +(autoZug ? "autozug='yes' " : "")+">\n";

          for (Node n : nodeList) {
              // Only node references are written here, without coordinates or restrictions.
              out+="    <nd ref='"+Utils.uint2Long(n.getId())+"' />\n";
          }
          os.write((out +"  </way>\n").getBytes("UTF-8"));
       } catch (Exception e) {
           throw new RuntimeException(e);
       }
    }
}
