/*
 * Stand-in for the host program's collector API, which can't be had here. It holds only the
 * members that the collectors and the any.common helpers call; trace and message lines go to
 * standard error.
 */
package com.ibm.jac;

import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Base class of a collector that the host loads.
 */
public abstract class CollectorV2 {
	// parameter values handed in by the host: parameter name to a Vector of String values
	private Hashtable parameterValues = new Hashtable();

	public abstract String[] getCompatibleOS();

	public abstract int getReleaseNumber();

	public abstract String getDescription();

	public abstract Vector getParameters();

	public abstract CollectorTable[] getTables();

	public abstract Message[] executeV2();

	/**
	 * called by the host before executeV2()
	 * @param values - parameter name to a Vector of String values
	 */
	public void setParameterValues(Hashtable values) {
		parameterValues = values;
	}

	public Hashtable getParameterValues() {
		return parameterValues;
	}

	protected void entry(Object caller, String method) {
		System.err.println("ENTRY " + caller.getClass().getName() + "." + method);
	}

	protected void exit(Object caller, String method) {
		System.err.println("EXIT " + caller.getClass().getName() + "." + method);
	}

	protected void stackTrace(Exception ex, Object caller, String method) {
		System.err.println("EXCEPTION in " + caller.getClass().getName() + "." + method);
		ex.printStackTrace();
	}

	/**
	 * writes a warning line; the host would look the code up in the bundle, the stand-in
	 * formats the default text
	 */
	protected void logMessage(String code, String bundle, String defaultText, Object[] args) {
		System.err.println("WARN " + code + " " + MessageFormat.format(defaultText, args));
	}

	/**
	 * declaration of a table that the collector fills
	 */
	public static class CollectorTable {
		private String name;
		private Vector columns = new Vector();

		public CollectorTable(String name) {
			this.name = name;
		}

		public void addColumn(Column column) {
			columns.addElement(column);
		}

		public Vector getColumns() {
			return columns;
		}

		/**
		 * a column of a table: name, java.sql.Types value and size
		 */
		public static class Column {
			private String name;
			private int sqlType;
			private int size;

			public Column(String name, int sqlType, int size) {
				this.name = name;
				this.sqlType = sqlType;
				this.size = size;
			}

			public String getName() {
				return name;
			}
		}
	}
}
