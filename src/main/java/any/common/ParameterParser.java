package any.common;

import com.ibm.jac.CollectorV2;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Reads the parameter values that the host handed the collector.
 */
public class ParameterParser {
	private CollectorV2 collector;

	public ParameterParser(CollectorV2 collector) {
		this.collector = collector;
	}

	/**
	 * @param definitions - the collector's parameters
	 * @return parameter name to a Vector of its values; a parameter with no value gets its default
	 * @exception CollectorException if a boolean parameter has a value other than true or false
	 */
	public Hashtable parseParameters(CollectorParameter[] definitions) throws CollectorException {
		Hashtable result = new Hashtable();

		for (int i = 0; i < definitions.length; i++) {
			CollectorParameter definition = definitions[i];
			Vector given = (Vector) collector.getParameterValues().get(definition.getName());
			Vector values = new Vector();

			if (given == null || given.isEmpty()) {
				values.addElement(definition.getDefaultValue());
			}
			else {
				for (Enumeration e = given.elements(); e.hasMoreElements();) {
					String value = (String) e.nextElement();

					if (definition.getType() == CollectorParameter.TYPE_BOOLEAN) {
						values.addElement(parseBoolean(definition.getName(), value));
					}
					else {
						values.addElement(value);
					}
				}
			}
			result.put(definition.getName(), values);
		}
		return result;
	}

	private Boolean parseBoolean(String name, String value) throws CollectorException {
		if ("true".equalsIgnoreCase(value)) {
			return Boolean.TRUE;
		}
		if ("false".equalsIgnoreCase(value)) {
			return Boolean.FALSE;
		}
		throw new CollectorException(
			"HCVHC0010E",
			"com.ibm.jac.msg.CollectorMessages",
			"The value {0} of the parameter {1} is not valid. Valid values are: true or false.",
			new Object[] { value, name });
	}
}
