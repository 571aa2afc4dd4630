/*
 * Output sink driven by P3Processor: doInit runs once, then for each tile doBeforeWriteTile,
 * doWrite per edge and doAfterWriteTile. The same sequence runs around the shared file, and
 * doFinal comes last.
 */
package de.cm.osm.routing.converter;

import de.cm.osm.routing.Config;
import de.cm.osm.routing.model.BoundingBox;
import de.cm.osm.routing.model.Node;
import de.cm.osm.routing.model.Way;

public interface TopoWriter {
		
	public abstract void doInit(BoundingBox bbCrop, Config config);

	public abstract void doBeforeWriteTile(BoundingBox bbCrop);

	public abstract void doBeforeWriteShared();

	public abstract void doWrite(Way e, int way_id, Node v1, Node v2);

	public abstract void doAfterWriteTile(VertexIdTracker vertexIdTracker);

	public abstract void doAfterWriteShared(VertexIdTracker vertexIdTracker);

	public abstract void doFinal();

}
