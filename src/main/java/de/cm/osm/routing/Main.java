/*
 * Entry point that prints a banner chosen by the licence string from VersionInfo, asks for the
 * licence to be accepted unless it is "full", and then runs one action. It builds a Config from
 * the arguments and dispatches on its command to the converter, the routing service or one of two
 * native builders. The command defaults to "convert" in Config, so a run without "cmd=" converts.
 */
package de.cm.osm.routing;

import de.cm.osm.routing.converter.Converter;
import de.cm.osm.routing.natives.NativeBuilder;
import de.cm.osm.routing.natives.NativeZoBuilder;
import de.cm.osm.routing.sp.Osm2poService;
import de.cm.osm.routing.statics.VersionInfo;

import java.util.Scanner;

public class Main {
	

	public static void main(String[] args) {
		
		String licence = VersionInfo.getLicence();
		
		if ("full".equals(licence)) {					
			sysOutHeaderFull();
		} else {
			if ("demo".equals(licence)) {
				sysOutHeaderDemo();							
			} else {
				sysOutHeaderFree();
			}
			// For any licence other than "full", including an unknown value, the run stops unless
			// the next input line is exactly "yes".
			System.out.println("Enter 'yes' to accept the licence above");
			// The comparison is case-sensitive and does not trim, so "Yes" or " yes" also exits,
			// with status 0.
			if (!"yes".equals(new Scanner(System.in).nextLine())) {
				System.exit(0);
			}
		}		
		
		// Config is built only after acceptance, so reading the properties file and loading plugin
		// jars happen only for accepted runs.
		Config config = new Config(args);			
		
		// A command matching none of the four names falls through and the program ends without
		// doing anything or printing a message.
		if ("convert".equals(config.getCommand())) {
			Converter.convert(config);
		
		} else if ("serve".equals(config.getCommand())) {			
			new Osm2poService().startService(config);
			
		} else if ("build".equals(config.getCommand())) {
			NativeBuilder.build(config);
			
		} else if ("buildzo".equals(config.getCommand())) {
			NativeZoBuilder.build(config);			
		}
	}
	
	
	/**
	 * Prints the banner used when the licence is neither "full" nor "demo", with the name in upper
	 * case and the version filled in from VersionInfo.
	 */
	private static void sysOutHeaderFree() {
		String name = VersionInfo.getName().toUpperCase();
		String version = VersionInfo.getVersion();
		
		String header = 
			"\n----------------------------------------------------------------------" +
						
			"\nNow running      : "+ name 						+ "\n" + 
			"Version          : "+ version						+ "\n" +
			"                   OpenStreetMap-XML TO Topology Converter.\n"+
			"                   with integrated ROUTING-Engine.\n"+
			"Author(c) 2010   : Jane Doe - Sampletown, Examplestan\n" +
			"EMail            : info@author.example\n" +
			"Software Licence : This software is FREEWARE\n" +			 
			"                   You are free to make copies, give exact copies\n" +
			"                   of the original to anyone, distribute it in its\n" +
			"                   unmodified form via electronic means.\n" +			
			"                   You may not reverse engineer, de-compile or\n" +
			"                   disassemble it, rent, lease, lend or sell it.\n" +			
			"                   This software is provided 'AS IS', without\n" +
			"                   warranty of any kind, so use it at your own risk.\n" +
			"Data Licence     : Resulting data remains under\n" +
			"                   OpenStreetMap's CC-BY-SA Licence.\n" +
			"Attribution      : If you publish data produced by this software you'll\n" +
			"                   have to attribute the origin, "+ name +" and its author.\n" +
			"Attr.Example     : Data by openstreetmap.org converted with "+ name +" by\n" +
			"                   Jane Doe, Sampletown, Examplestan\n" +
			"                   info@author.example\n" +
			"----------------------------------------------------------------------\n";			

			System.out.println(header);
	}
	
	

	/**
	 * Prints the banner for the "demo" licence; only the licence terms differ from the other
	 * banners.
	 */
	private static void sysOutHeaderDemo() {
		String name = VersionInfo.getName().toUpperCase();
		String version = VersionInfo.getVersion();
		
		String header = 
			"\n----------------------------------------------------------------------" +			
			"\nNow running      : "+ name 							+ "\n" + 
			"Version          : "+ version							+ "\n" +
			"                   OpenStreetMap-XML TO Topology Converter\n"+
			"                   with integrated ROUTING-Engine.\n"+
			"Author(c) 2010   : Jane Doe - Sampletown, Examplestan\n" +
			"EMail            : info@author.example\n" +
			"Software Licence : CC-BY-NC-ND 3.0 unported\n" +			 
			"                   This means\n" +			
			"                   You may not use this work for commercial purposes!\n" +			
			"                   You may not alter, transform, or build upon this work!\n" +
			"                   For more details see\n" +
			"                   http://creativecommons.org/licenses/by-nc-nd/3.0\n" +						
			"                   This software is provided 'AS IS', without\n" +			
			"                   warranty of any kind, so use it at your own risk.\n" +
			"Data Licence     : Resulting data remains under\n" +
			"                   OpenStreetMap's CC-BY-SA Licence.\n" +
			"Attribution      : If you publish data produced by this software you'll\n" +
			"                   have to attribute the origin, "+ name +" and its author.\n" +
			"Attr.Example     : Data by openstreetmap.org converted with "+ name +" by\n" +
			"                   Jane Doe, Sampletown, Examplestan\n" +
			"                   info@author.example\n" +
			"----------------------------------------------------------------------\n";			
			
			System.out.println(header);
	}	
	
	
	
	/**
	 * Prints the shortest banner, for the "full" licence, the one case that needs no acceptance.
	 */
	private static void sysOutHeaderFull() {
		
		String name = VersionInfo.getName().toUpperCase();
		String version = VersionInfo.getVersion();
		
		String header = 
			"\n----------------------------------------------------------------------" +
						
			"\nNow running      : "+ name 						+ "\n" + 
			"Version          : "+ version						+ "\n" +
			"                   OpenStreetMap-XML TO Topology Converter.\n"+			
			"Author(c) 2010   : Jane Doe - Sampletown, Examplestan\n" +
			"EMail            : info@author.example\n" +			
			"Data Licence     : Resulting data remains under\n" +
			"                   OpenStreetMap's CC-BY-SA Licence.\n" +
			"Attribution      : If you publish data produced by this software you'll\n" +
			"                   have to attribute the origin, "+ name +" and its author.\n" +
			"Attr.Example     : Data by openstreetmap.org converted with "+ name +" by\n" +
			"                   Jane Doe, Sampletown, Examplestan\n" +
			"                   info@author.example\n" +
			"----------------------------------------------------------------------\n";			

			System.out.println(header);
		
		
	}
	
}
