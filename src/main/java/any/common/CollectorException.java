package any.common;

import com.ibm.jac.CollectorV2;
import com.ibm.jac.Message;

import java.text.MessageFormat;

/**
 * Error of a collector that ends its run. It carries a message code and the default text
 * formatted with its arguments, and becomes the error messages that executeV2() returns
 * in place of the tables.
 */
public class CollectorException extends Exception {
	// name of the Message that carries an error: one row { code or exception class, text }
	private static final String ERROR_MESSAGE_NAME = "ERROR";

	private String code;

	/**
	 * @param code - message code, e.g. HCVHC0000E
	 * @param bundle - resource bundle of the code (the host's look-up, not used here)
	 * @param defaultText - MessageFormat pattern used as the text
	 * @param args - arguments of the pattern
	 */
	public CollectorException(String code, String bundle, String defaultText, Object[] args) {
		super(MessageFormat.format(defaultText, args));
		this.code = code;
	}

	/**
	 * returns this error as the messages of the collector's run
	 */
	public Message[] getErrorMessages(CollectorV2 collector) {
		return createErrorMessages(code, getMessage());
	}

	/**
	 * returns an exception that is not a CollectorException as the messages of the collector's run
	 */
	public static Message[] createErrorMessagesFromException(CollectorV2 collector, Exception ex) {
		return createErrorMessages(ex.getClass().getName(), ex.getMessage());
	}

	private static Message[] createErrorMessages(String id, String text) {
		Message error = new Message(ERROR_MESSAGE_NAME);
		error.getDataVector().addElement(new Object[] { id, text });
		return new Message[] { error };
	}
}
