package any.common;

import com.ibm.jac.CollectorV2;

/**
 * Definition of one collector parameter, read by ParameterParser.
 */
public class CollectorParameter {
	// value type of a boolean parameter; 0 is text
	public static final int TYPE_BOOLEAN = 1;

	private String name;
	private int type;
	private Object defaultValue;

	/**
	 * @param name - parameter name
	 * @param collector - collector that owns the parameter
	 * @param options - part of the host's definition, not read by ParameterParser
	 * @param type - 0 for text or TYPE_BOOLEAN
	 * @param number - part of the host's definition, not read by ParameterParser
	 * @param defaultValue - value used when the parameter is not given
	 */
	public CollectorParameter(
		String name,
		CollectorV2 collector,
		int options,
		int type,
		int number,
		Object defaultValue) {
		this.name = name;
		this.type = type;
		this.defaultValue = defaultValue;
	}

	public String getName() {
		return name;
	}

	public int getType() {
		return type;
	}

	public Object getDefaultValue() {
		return defaultValue;
	}
}
