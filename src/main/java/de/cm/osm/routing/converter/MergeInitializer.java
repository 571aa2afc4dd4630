/*
 * Loads the boundary vertices that other processes wrote into merge files, storing them in a fresh
 * VertexIdTracker keyed by vertex ref. init parses each file with SAX, using this object as the
 * handler. startElement builds a Node for each vertex element and collects the restriction
 * elements that follow it in a shared holder. endElement attaches a clone of that holder and
 * stores the node in the boundary map. Because the vertex fields carry state between callbacks,
 * files are parsed one at a time. getVertexIdTracker returns null until init has run.
 */
package de.cm.osm.routing.converter;

import de.cm.osm.routing.model.Node;
import de.cm.osm.routing.model.Restriction;
import de.cm.osm.routing.model.Restrictions;
import de.cm.osm.routing.statics.FileNames;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class MergeInitializer extends DefaultHandler
{
	private VertexIdTracker vertexIdTracker;
	private Node vertex;
	private Long vertexRef;
	/**
	 * Reused for every vertex: it is cleared at each vertex start, so a clone is stored instead of
	 * this instance.
	 */
	private Restrictions restrictionsHolder = new Restrictions();
	public MergeInitializer()
	{

	}


	public VertexIdTracker getVertexIdTracker() {
		return vertexIdTracker;
	}


	public synchronized void init(final List<File> mergeFileList, final int pid)
	{
		try
		{
			// Each call creates a new tracker, so vertices loaded by an earlier init are dropped.
			vertexIdTracker = new VertexIdTracker(pid);
			SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
			saxParserFactory.setValidating(false);
			saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser saxParser = saxParserFactory.newSAXParser();
			System.out.println("\nInitializing merge files...");
			for (File f:mergeFileList)
			{
				// Counts the 30-second polling rounds shown in the waiting message; the loop has
				// no timeout.
				int waitCount = 1;
				// wait until the merge file of the other process exists
				while (true)
				{
					if (f.exists())
					{
						// Reset lets the same parser be reused for the next file.
						saxParser.reset();
						saxParser.parse(f, this);
						break;
					}
					System.out.print("\rWARNING ["+waitCount+"] Waiting for "+f.getName());
					Thread.sleep(30000);
					waitCount++;
				}
			}
			System.out.println("\rAll merge files initialized.                                    ");
		}
		catch (Exception e)
		{
			// Checked failures, including a parse error or an interrupted sleep, are rethrown
			// unchecked.
			throw new RuntimeException(e);
		}
	}

	public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException
	{
		if ("vertex".equals(name))
		{
			// A missing or non-numeric id, counter or ref attribute throws NumberFormatException
			// and aborts init.
			int id	  = Integer.parseInt(attributes.getValue("id"));
			byte counter = Byte.parseByte(attributes.getValue("counter"));
			vertexRef =  Long.parseLong(attributes.getValue("ref"));
			vertex = new Node();
			vertex.setId(id);
			vertex.setLatLon(vertexRef);
			vertex.setCounter(counter);
			restrictionsHolder.clear();

		}
		else if ("restriction".equals(name))
		{
			Restriction lastRstr = new Restriction();
			lastRstr.setType(Integer.parseInt(attributes.getValue("type")));
			lastRstr.setFromRef(Integer.parseInt(attributes.getValue("from")));
			lastRstr.setToRef(Integer.parseInt(attributes.getValue("to")));
			restrictionsHolder.addOrMerge(lastRstr);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException
	{
		if ("vertex".equals(qName))
		{
			if (restrictionsHolder.hasRestrictions())
			{
				// Vertices without restrictions get no Restrictions set.
				vertex.setRestrictions( restrictionsHolder.clone());
			}
			vertexIdTracker.getBoundaryMap().put(vertexRef, vertex);
		}
	}

/**
 * Example: prefixCsv2VertexFileList("hamburg", dir, "1,2,5") returns 3 files, one merge info file per pid.
 * @param prefix the prefix
 * @param dir where the file(s) are located
 * @param pidsCsv the comma separated list of pid numbers
 * @return the list of merge info files, or null if pidsCsv is null
 */
	public static List<File> prefixCsv2VertexFileList(String prefix, File dir, String pidsCsv)
	{
		if (null == pidsCsv)
		{
			// Converter only calls this with a non-null CSV, so the null result is not used there.
			return null;
		}
		String[] pidA = pidsCsv.split(",");
		List<File> r = new ArrayList<File>();
		for(int i=0; i<pidA.length; i++)
		{
			// Entries are not trimmed, so "1, 2" fails because " 2" cannot be parsed as an int.
			r.add (FileNames.getMergeInfoFile(dir, prefix, Integer.parseInt(pidA[i])));
		}
		return r;
	}
}
