/*
 * Stand-in for the host program's collector API, which can't be had here: the result that a
 * collector returns for one table.
 */
package com.ibm.jac;

import java.util.Vector;

public class Message {
	private String name;
	// the rows, each an Object[]; for a table row 0 holds the column names
	private Vector dataVector = new Vector();

	public Message(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public Vector getDataVector() {
		return dataVector;
	}
}
