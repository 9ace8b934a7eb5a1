/*
 * Stand-in for the host program that loads the collector: it hands the collector the parameters
 * given as arguments, runs it and prints what comes back.
 * Usage: java com.ibm.jac.CollectorHost [NAME=VALUE ...], a name may repeat.
 */
package com.ibm.jac;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import unix.any.PamV1;

public class CollectorHost {

	public static void main(String[] args) {
		CollectorV2 collector = new PamV1();
		collector.setParameterValues(parseArguments(args));

		System.out.println(collector.getDescription());
		System.out.println("Release: " + collector.getReleaseNumber());
		System.out.println("Compatible OS: " + Arrays.asList(collector.getCompatibleOS()));
		System.out.println("Parameters: " + collector.getParameters());

		Message[] messages = collector.executeV2();
		for (int i = 0; i < messages.length; i++) {
			System.out.println("Message " + messages[i].getName());
			Vector rows = messages[i].getDataVector();
			for (int j = 0; j < rows.size(); j++) {
				System.out.println(Arrays.asList((Object[]) rows.elementAt(j)));
			}
		}
	}

	/**
	 * @param args - NAME=VALUE strings, a name may repeat
	 * @return parameter name to a Vector of its values, in the given order
	 */
	public static Hashtable parseArguments(String[] args) {
		Hashtable values = new Hashtable();
		for (int i = 0; i < args.length; i++) {
			int eq = args[i].indexOf('=');
			if (eq < 0) {
				throw new IllegalArgumentException("Expected NAME=VALUE, got: " + args[i]);
			}
			String name = args[i].substring(0, eq);
			Vector v = (Vector) values.get(name);
			if (v == null) {
				v = new Vector();
				values.put(name, v);
			}
			v.addElement(args[i].substring(eq + 1));
		}
		return values;
	}
}
