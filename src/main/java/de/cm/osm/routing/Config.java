/*
 * Builds the run configuration from command-line arguments and a properties file, then exposes it
 * as typed values and plugin instances. The constructor fixes the order: a class loader over the
 * jars in ./lib, built-in defaults, the arguments, the file named by the "config" property, the
 * arguments again so they win over the file, and finally setMembers, which turns the raw
 * properties into fields. Plugin classes for the tag resolver and topology writers are loaded
 * through that class loader. Values read later only through getProps stay raw strings.
 */
package de.cm.osm.routing;

import de.cm.osm.routing.converter.DefaultTagResolver;
import de.cm.osm.routing.converter.TagResolver;
import de.cm.osm.routing.converter.TopoWriter;
import de.cm.osm.routing.model.BoundingBox;
import de.cm.osm.routing.model.Relation;
import de.cm.osm.routing.model.Tag;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

public class Config {

	private Properties props;	
	private List <TopoWriter> topoWriters;
	private TagResolver tagResolverClass;
	private String tagResolverName;
	private List <File> files = new ArrayList <File> ();
	private String prefix;
	private int phase;
	private int pid;
	private File dir;
	private File mergeDir;
	private String mergeCsv;
	private BoundingBox crop;
	private int snapTileGridX;
	private int snapTileGridY;
	private double sortBuffer;
	private boolean directedGraph;
	private boolean ignoreOneWays;
	private int minNodeCount;
	private boolean showWarnings;	
	private String command;
	private double cacheFactor;
	private ClassLoader classLoader;
	
	
	/**
	 * Any NumberFormatException from setMembers escapes from here, so one malformed numeric
	 * setting stops construction.
	 */
	public Config(String [] args) {
		initExtLibClassLoader();
		initDefaults();				
		overrideProperties(args);
		// The "config" property can only come from the arguments at this point; props.load then
		// overwrites same-named keys, which is why the arguments are applied a second time.
		readConfigFile(props.getProperty("config"));
		overrideProperties(args);						
		setMembers();
	}
	
	
	/**
	 * A URLClassLoader built this way has the system class loader as parent, so with no jars in
	 * ./lib it still finds classes on the normal class path.
	 */
	public void initExtLibClassLoader() {

		try {			

			// all jars found in ./lib become loadable for plugin classes
			File file = new File("lib");

			Vector <URL> urls = new Vector <URL> ();			
			if (file.isDirectory()) {				
				File [] jars = file.listFiles();
				for (int i = 0; i < jars.length; i++) {
					File jar = jars[i];	 
					if (jar.isFile() && jar.getName().endsWith(".jar")) {
						urls.add(new URL("file:"+jar.getAbsolutePath()));
					}	
				}
			}
						
			URL [] array = new URL [urls.size()];			
			for (int i = 0; i < urls.size(); i++) {
				array [i] = urls.get(i);
			}
	
			classLoader = new URLClassLoader(array);
			
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	
	/**
	 * The directory defaults here mirror the fallbacks in setMembers: dir comes from prefix and
	 * mergeDir from dir.
	 */
	public void initDefaults() {		
		files.clear();						
		props = new Properties();
		topoWriters = new ArrayList <TopoWriter> ();		
		tagResolverClass = new DefaultTagResolver();
		tagResolverName = "tagResolver";
		prefix = "osm";
		phase = 0;
		pid = 0;
		dir = new File(prefix);
		mergeDir = dir;
		mergeCsv = null;
		crop = null;
		snapTileGridX = 1;
		snapTileGridY = 1;
		cacheFactor = 1.0;		
		sortBuffer = 0.1;
		directedGraph = false;
		ignoreOneWays = true;
		minNodeCount = 0;
		showWarnings = false;
		command = "convert";
	}
	

	/**
	 * With a null uri it tries config.properties in the working directory and then the same name
	 * as a resource next to this class; any failure is printed and rethrown, aborting
	 * construction.
	 */
	public void readConfigFile(String uri) {				
		try {			
			InputStream is;
			if (uri != null) {				
				is = new FileInputStream(uri);				
			} else {
				String filename = "config.properties";
				File file =	new File(filename);
				if (file.exists()) {
					is = new FileInputStream(file);
				} else {
					is = Config.class.getResourceAsStream(filename);					
				}				
			}		
			
			try {
				props.load(is);
			} finally {
				is.close();
			}
		} catch (Exception e) {
			System.out.println("ERROR reading properties");
			throw new RuntimeException(e);		
		}			
	}	
	
	

	/**
	 * Clearing files first keeps the second call from the constructor from listing each input file
	 * twice.
	 */
	public void overrideProperties(String [] args) {
		files.clear();		
		int argn = 0;
		for (int i = 0; i < args.length; i++) {
			String arg = args[i];
			// An argument starting with "=" fails this test and is handled below as a file or
			// positional value.
			if (arg.indexOf("=") > 0) {
				// String.split drops trailing empty strings, so "key=" yields one element and
				// removes the key; "a=b=c" stores only "b" under "a".
				String [] temp = arg.split("=");
				if (temp.length == 1) {
					props.remove(temp[0]);
				} else {
					props.put(temp[0], temp[1]);
				}
			} else {
				File file = new File(arg);
				if (file.isFile()) {
					files.add(file);
				} else {
					// Positional non-file arguments are numbered from one, e.g. "foo bar" becomes
					// arg1=foo and arg2=bar.
					props.put("arg"+ (++argn), arg);
				}
			}
		}
	}


	public ClassLoader getClassLoader() {
		return classLoader;
	}
	

	/**
	 * Each field changes only when its key is present, so missing keys keep the defaults; the
	 * order matters because dir depends on prefix and mergeDir on dir.
	 */
	public void setMembers() {
		
		String file = props.getProperty("file");
		if (file != null) {
			// A "file" property replaces every file collected from the arguments.
			files.clear();			
			files.add(new File(file));
		}
		
		String cmd = props.getProperty("cmd");
		if (cmd != null) {
			command = cmd;			
		}		
		
		String s = props.getProperty("phase");
		if (s != null) {
			phase = Integer.parseInt(s);
		}
		
		s = props.getProperty("prefix");
		if (s != null) {
			prefix = s;
		}
		
		s = props.getProperty("dir");
		if (s == null) {
			s = prefix;
		}
		dir = new File(s);		
		
		s = props.getProperty("mergeDir");		
		if (s == null) {
			s = dir.getPath();
		}		
		
		mergeDir = new File(s);
		
		s = props.getProperty("merge");
		if (s != null) {
			mergeCsv = s;
		}
		
		s = props.getProperty("crop");
		if (s != null) {
			crop = new BoundingBox(s);
		}
		
		s = props.getProperty("pid");
		if (s != null) {
			pid = Integer.parseInt(s);
		}	
				
		s = props.getProperty("minNodeCount");
		if (s != null) {
			minNodeCount = Integer.parseInt(s);
		}
		
		s = props.getProperty("tileBuffer");
		if (s != null) {
			// The property key "tileBuffer" feeds the field returned by getSortBuffer.
			sortBuffer = Double.parseDouble(s);
		}
		
		
		s = props.getProperty("cacheFactor");
		if (s != null) {
			cacheFactor = Double.parseDouble(s);
		}		
		
		
		s = props.getProperty("directed");
		if (s != null) {
			directedGraph = Boolean.parseBoolean(s);
		}

		s = props.getProperty("ignoreOneWays");
		if (s != null) {
			ignoreOneWays = Boolean.parseBoolean(s);
		}
		
		s = props.getProperty("showWarnings");
		if (s != null) {
			showWarnings = Boolean.parseBoolean(s);
		}				

		s = props.getProperty("tagResolver.name");
		if (s != null) {
			tagResolverName = s.trim();
		}
		
		s = props.getProperty("tagResolver.class");       
		if (s != null) {
			try {
				// Loading without initialisation via the ./lib loader; on any failure the stack
				// trace is printed and the default resolver stays.
				TagResolver tagResolver = (TagResolver) Class.forName(s, false, classLoader).newInstance();
				// onInit runs before tileSize and the writers below are applied, so the resolver
				// sees their defaults at that point.
				tagResolver.onInit(this);				
				tagResolverClass = tagResolver;				
			} catch (Exception e) {
				e.printStackTrace();			
			}
		}
		
		s = props.getProperty("tileSize");		
		if (s != null) {
			// The value is rows by columns, e.g. "3x2" gives snapTileGridY=3 and snapTileGridX=2.
			String [] temp = s.split("x");
			snapTileGridY = Integer.parseInt(temp[0]);        
			snapTileGridX = Integer.parseInt(temp[1]);
		}
		
		// Writers are read from writer.1.class to writer.99.class in ascending order; gaps are
		// skipped and a class that fails to load is left out after its stack trace is printed.
		for (int i = 1; i < 100; i++) {			 
            s = props.getProperty("writer."+ i +".class");
            if (s == null) {
                continue;
            }
            try {
            	TopoWriter writer = (TopoWriter) Class.forName(s, false, classLoader).newInstance();
                topoWriters.add(writer);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
		
	}
	
	
	
	/**
	 * True as soon as any tag has key "type" and value "restriction"; a relation without such a
	 * tag gives false.
	 */
	public boolean isRelevantRelation(Relation relation) {

		List <Tag> tags = relation.getTags();
		
		for (Tag tag : tags) {
			if ("type".equals(tag.getK()) &&
					"restriction".equals(tag.getV())) {
				return true;
			}
		}
		
		return false;		
	}
	
	
	
	/**
	 * Returns the live Properties object, so callers read and change the same map.
	 */
	public Properties getProps() {
		return props;
	}		
	
	public List <TopoWriter> getWriters() {
		return topoWriters;
	}

	/**
	 * The live list is returned, not a copy.
	 */
	public List <File> getFiles() {
		return files;
	}	
	
	public String getCommand() {
		return command;
	}

	public String getPrefix() {
		return prefix;
	}

	public int getPhase() {
		return phase;
	}

	public int getPid() {
		return pid;
	}	

	public File getDir() {
		return dir;
	}

	public File getMergeDir() {
		return mergeDir;
	}


	public String getMergeCsv() {
		return mergeCsv;
	}
	
	/**
	 * "1,2,5" becomes {1, 2, 5}; no merge setting gives an empty array, and a non-numeric entry
	 * throws NumberFormatException.
	 */
	public int [] getMergeCsvIntArray() {
		if (null == mergeCsv) {
			return new int [0];
		}		
		String [] s = mergeCsv.split(",");		
		int [] csv = new int [s.length];		
		for (int i = 0; i < csv.length; i++) {
			csv[i] = Integer.parseInt(s[i]);
		}		
		return csv;
	}
	
	public BoundingBox getCrop() {
		// Hands out crop.clone() instead of the stored box; null when no crop was set.
		return (null == crop) ? null : crop.clone();		
	}

	public int getSnapTileGridX() {
		return snapTileGridX;
	}

	public int getSnapTileGridY() {
		return snapTileGridY;
	}

	public double getSortBuffer() {
		return sortBuffer;
	}

	public double getCacheFactor() {
		return cacheFactor;
	}


	public boolean isDirectedGraph() {
		return directedGraph;
	}


	public boolean isIgnoreOneWays() {
		return ignoreOneWays;
	}


	public boolean isShowWarnings() {
		return showWarnings;
	}


	public int getMinNodeCount() {
		return minNodeCount;
	}


	public TagResolver getTagResolverClass() {
		return tagResolverClass;
	}


	public String getTagResolverName() {
		return tagResolverName;
	}
	
	
}
