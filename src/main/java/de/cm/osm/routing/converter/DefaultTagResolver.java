package de.cm.osm.routing.converter;

import de.cm.osm.routing.Config;

import java.util.HashMap;
import java.util.Map;

/**
 * The DefaultTagResolver holds all logic to decide if a road should be derived
 * from OSM to the internal model or not. This is identified by the osm tags
 * name/type/flags.
 */
public class DefaultTagResolver implements TagResolver
{
	protected Map<String, Integer> flags = new HashMap<String, Integer>();
	protected Map<String, Object> tagDesk = new HashMap<String, Object>();
	protected int accessAllowedFlags;	// these flags are added as long any flag is found
	protected int accessDeniedFlags;	// flags found here are removed from the allowed flags
	/**
	 * Lower level means a more important main tag, so MAX_VALUE lets the first matching main tag
	 * always win.
	 */
	protected int lastMainTypeLevel = Integer.MAX_VALUE; // level of the current main tag; only a tag with a lower level replaces it
	protected int finalFlags;	// In the end the traverse gets only enabled if these flags are found at least partially
	protected int autozugFlags;
	protected String name;
	protected String type;
	protected int oneWay;
	protected int speed;
	protected boolean maxSpeedGiven;
	protected int priority;
	
	public static final String PREFIX_DENY="deny";
	public static final String PREFIX_ALLOW="allow";
	public static final String PREFIX_MAINTAG="tag";
	
	/**
	 * Flag names get bit positions from their order in flagList, so the list holds at most 32
	 * names and reordering it changes every mask.
	 */
	public void onInit(Config config)
	{
		String pn = config.getTagResolverName();
		String [] flagList = config.getProps().getProperty(pn+".flagList").split(",");
		for (int i=0; i<flagList.length; i++)
		{
			flags.put(flagList[i].trim(), i);
		}
		// With no finalMask every bit is set, so isValid accepts any way that has a type and at
		// least one allowed flag.
		finalFlags = -1;
		String finalFlagsS = config.getProps().getProperty(pn+".finalMask");
		if (finalFlagsS != null)
			finalFlags = flags2int(finalFlagsS);
			
		String autozugFlagsS = config.getProps().getProperty(pn+".autozugMask");
		if (autozugFlagsS != null)
			autozugFlags = flags2int(autozugFlagsS);
		
		int l = pn.length();
		String denyK1 = pn+"."+PREFIX_DENY, allowK1 = pn+"."+PREFIX_ALLOW, newK1 = pn+"."+PREFIX_MAINTAG;
		// Keys keep everything after the resolver name and its dot, e.g. "tag.highway.primary",
		// which matches the lookup keys built in onTag.
		for (Map.Entry<Object, Object> pe : config.getProps().entrySet())
		{
			String prop = (String)pe.getKey();
			String value = (String)pe.getValue();
			if (prop.startsWith(allowK1) || prop.startsWith(denyK1))
			{
				String k2 = prop.substring(l+1); // e.g. bike
				tagDesk.put(k2, flags2int(value));
			}
			if (prop.startsWith(newK1))
			{
				String k2 = prop.substring(l+1); // e.g. bike
				tagDesk.put(k2, mainTagParams2objArr(value)); // tag -> level, type, speed, priority
			}
		}
	}

/**
 * turn string parameter to objArr: mainLevel (int) , name (String) , speed in km/h (int), priority (int)
 */
	protected Object[] mainTagParams2objArr(String paramListS)
	{
		// Missing trailing fields leave the array shorter; readMainTagParams then just stops early
		// and keeps the previous values for the rest.
		String[] sA = paramListS.split(",");
		int l = sA.length;
		Object[] r = new Object[l];
		for (int i=0; i<l; i++)
		{
			switch (i)
			{
			case 0:
				r[i] = Integer.parseInt(sA[i].trim());
				break;
			case 1:
				r[i] = sA[i].trim();
				break;
			case 2:
				r[i] = Integer.parseInt(sA[i].trim());
				break;
			case 3:
				r[i] = Integer.parseInt(sA[i].trim());
				break;
			}
		}
		return r;
	}
	
	/**
	 * Example: with flagList "car,bike,foot", "car|foot" gives 1<<0 | 1<<2 = 5. An unknown name
	 * makes flags.get return null and unboxing throws.
	 */
	protected int flags2int(String flagsString)
	{
		String [] rawFlags = flagsString.split("\\|");
		int r = 0x0000;
		for (int n=0; n<rawFlags.length; n++)
		{
			r |= 1 << flags.get(rawFlags[n].trim());
		}
		return r;
	}

	/**
	 * Must be called before each way's tags; finalFlags and autozugFlags come from the config and
	 * are kept.
	 */
	public void onReset()
	{
		name=null;
		type=null;
		oneWay = ONEWAY_NO;
		speed = 0;
		maxSpeedGiven = false;
		priority = 0;
		accessAllowedFlags	= accessDeniedFlags	= 0;
		lastMainTypeLevel = Integer.MAX_VALUE;
	}
	
	
	public void onTag(String k, String v)
	{
		if ("name".equals(k))
		{
			name = v;
		}
		else if ("ref".equals(k) && null == name)
		{
			name = v;
		}
		else if ("oneway".equals(k))
		{
			if ("yes".equals(v) || "1".equals(v) || "true".equals(v))
			{
				oneWay = ONEWAY_YES;
			}
			else if ("-1".equals(v) || "reverse".equals(v))
			{
				oneWay = ONEWAY_YES_REVERTED;
			}
			else if (v.startsWith("yes") || v.startsWith("true"))
			{
				oneWay = ONEWAY_YES_UNKNOWN;
			}
		}
		else if ("maxspeed".equals(k))
		{
			try
			{
				// A non-numeric maxspeed is ignored, leaving speed as it was, possibly 0 so the
				// main tag speed applies.
				speed = Integer.parseInt(v);
				maxSpeedGiven = true;
			}catch (Exception e) {}
		}
		else
		{
			// main tag
			String key = "tag."+k+"."+v;
			Object [] mainTag = (Object[])tagDesk.get(key);
			if (mainTag == null)
			{
				key = "tag."+k;
				mainTag = (Object[])tagDesk.get(key);
			}
			if (mainTag != null)
			{
				readMainTagParams(mainTag);
			}
			// allow
			key = "allow."+k+"."+v;
			Integer value = (Integer)tagDesk.get(key);
			if (value == null)
			{
				key = "allow."+k;
				value = (Integer)tagDesk.get(key);
			}
			if (value != null)
			{
				accessAllowedFlags |= value;
			}

			// deny
			key = "deny."+k+"."+v;
			value = (Integer)tagDesk.get(key);
			if (value == null)
			{
				key = "deny."+k;
				value = (Integer)tagDesk.get(key);
			}
			if (value != null)
			{
				accessDeniedFlags |= value;
			}
		}
		
	}

	/**
	 * Level is the first entry, so a main tag no better than the current one returns before type,
	 * speed or priority change.
	 */
	protected void readMainTagParams(Object[] params)
	{
		for (int i=0; i<params.length; i++)
		{
			switch (i)
			{
			case 0:
				int newLevel = (Integer)params[i];
				if (newLevel < lastMainTypeLevel)
				{
					lastMainTypeLevel = newLevel;
				}
				else
				{
					// less worth than current type > do not use
					return;
				}
				break;
			case 1:
				this.type = (String) params[i];
				break;
				
			case 2:
				// An explicit maxspeed set earlier keeps priority over the main tag speed; a
				// maxspeed arriving later overwrites it.
				if (speed==0 || !maxSpeedGiven)
				{
					speed = (Integer)params[i];
				}
				break;
				
			case 3:
				this.priority = (Integer)params[i];
				break;
			}
		}
		
	}
	
	public void onTagsComplete() {
	}
	
	public String getName()
	{
		return (null == name) ? "" : name ;
	}

	/* all flags found & not denied */
	public int getFlags() {
		return (accessAllowedFlags & (~ accessDeniedFlags));
	}

	public String getType()
	{
		return type;
	}
	public int getOneWay()
	{
		return oneWay;
	}

	/**
	 * Valid needs a main tag type and at least one allowed, not denied, flag inside the final
	 * mask.
	 */
	public boolean isValid()
	{
		return (type != null && (finalFlags & getFlags()) !=0);

	}

	public int getSpeed()
	{
		return speed;
	}

	public int getPriority()
	{
		return priority;
	}

	public boolean isAutoZug()
	{
		// Every autozug flag must be present; an empty mask never counts as autozug.
		return (autozugFlags != 0) && ((getFlags() & autozugFlags) == autozugFlags);

	}

	

}
