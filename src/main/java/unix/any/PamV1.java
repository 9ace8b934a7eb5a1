package unix.any;

import any.common.CollectorException;
import any.common.CollectorParameter;
import any.common.InputFixableStreamReader;
import any.common.Logger;
import any.common.ParameterParser;

import com.ibm.jac.CollectorV2;
import com.ibm.jac.Message;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 *
 * Checks attributes of Pluggable Authentication Module (PAM) module configuration files.
 */
public class PamV1 extends CollectorV2 {
	//GLOBAL CONSTANTS
	//assembly revision
	private static final int RELEASE = 8;

	//table constants
	private static final String[] TABLENAME = new String[] { "UNIX_PAM_V1", "UNIX_PAM_SKIPPED_LINES_V1" };
	// collector description
	private static final String DESCRIPTION =
		"Description: Collects attributes of several Pluggable Authentication Module (PAM) files.";
	//collector parameters
	private static final String[] PARAMETERS = new String[] { "FILES", "EXPAND_INCLUDE_CTRL" };
	// list of supported platforms
	private static final String[] COMPATIBLE_OS = new String[] { "AIX", "HP-UX", "SUNOS", "LINUX" };
	// default directory on Linux for PAM configuration files
	private static final String DEFAULT_LINUX_PAM_CONFIG_DIRECTORY = "/etc/pam.d";
	// default configuration file that is parsed on UNIX systems for PAM information
	private static final String DEFAULT_UNIX_PAM_CONFIG_FILE = "/etc/pam.conf";
	// used for storing true values
	private static final short TRUE = 1;
	// used for storing false values
	private static final short FALSE = 0;
	// maximum size to use when creating Strings to store back in the DB
	private static final int MAX_STRING_SIZE = 256;

	// base names of the files in the current include chain, used to detect 'include' loops
	private HashSet alreadyProcessed = new HashSet();

	//table definition
	// declaration of columns in the tables are done in order
	// they appear in the columns in the table
	private static final CollectorTable.Column[][] TABLE_DEFINITION =
		{
			{
				new CollectorTable.Column("SERVICE", Types.VARCHAR, MAX_STRING_SIZE),
				new CollectorTable.Column("CONFIG_FILENAME", Types.VARCHAR, MAX_STRING_SIZE),
				new CollectorTable.Column("IS_AUTH", Types.SMALLINT, 0),
				new CollectorTable.Column("IS_ACCOUNT", Types.SMALLINT, 0),
				new CollectorTable.Column("IS_SESSION", Types.SMALLINT, 0),
				new CollectorTable.Column("IS_PASSWORD", Types.SMALLINT, 0),
				new CollectorTable.Column("IS_REQUIRED", Types.SMALLINT, 0),
				new CollectorTable.Column("IS_REQUISITE", Types.SMALLINT, 0),
				new CollectorTable.Column("IS_SUFFICIENT", Types.SMALLINT, 0),
				new CollectorTable.Column("IS_OPTIONAL", Types.SMALLINT, 0),
				new CollectorTable.Column("IS_INCLUDE", Types.SMALLINT, 0),
				new CollectorTable.Column("IS_SUBSTACK", Types.SMALLINT, 0),
				new CollectorTable.Column("IS_BINDING", Types.SMALLINT, 0),
				new CollectorTable.Column("MODULE_PATH", Types.VARCHAR, MAX_STRING_SIZE),
				new CollectorTable.Column("MODULE_ARGUMENTS", Types.VARCHAR, MAX_STRING_SIZE)},
			{
				new CollectorTable.Column("SERVICE", Types.VARCHAR, MAX_STRING_SIZE),
				new CollectorTable.Column("CONFIG_FILENAME", Types.VARCHAR, MAX_STRING_SIZE),
				new CollectorTable.Column("LINE_NUMBER", Types.INTEGER, 0),
				new CollectorTable.Column("SKIPPED_LINE", Types.VARCHAR, MAX_STRING_SIZE)}
		};

	//assembly constants
	private Logger log = new Logger(this);

	/**
	 * Read once when the class loads. It picks the default location and the line layout. On Linux
	 * a line is "type control module args" and the service is the file. Elsewhere a line is
	 * "service type control module args".
	 */
	private static final boolean isLinux =
		System.getProperty("os.name").equalsIgnoreCase("LINUX");

	/**
	* returns the list of compatible OSs
	*
	* @return list of compatible OSs
	*
	*/
	public String[] getCompatibleOS() {
		return COMPATIBLE_OS;
	}

	/**
	 * returns the assembly's revision number
	 *
	 * @return the assembly's revision number
	 */
	public int getReleaseNumber() {
		return RELEASE;
	}

	/**
	 * returns human readable description
	 */
	public String getDescription() {
		return DESCRIPTION;
	}

	/**
	 * returns the parameters for the collector
	 */
	public Vector getParameters() {
		// The order must follow PARAMETERS, because processParameters reads the parsed values by
		// these same names.
		Vector rc = new Vector();
		rc.addAll(Arrays.asList(PARAMETERS));
		return rc;
	}

	/**
	 * obtains the declaration of the column format of the tables
	 */
	public CollectorTable[] getTables() {
		// Table i is built from TABLENAME[i] and TABLE_DEFINITION[i], so both arrays must keep the
		// same length and order. parsePAMFile fills rows by column position, data[0] to data[14].
		CollectorTable[] tables = new CollectorTable[TABLENAME.length];
		for (int i = 0; i < TABLENAME.length; i++) {
			tables[i] = new CollectorTable(TABLENAME[i]);
			for (int j = 0; j < TABLE_DEFINITION[i].length; j++) {
				tables[i].addColumn(TABLE_DEFINITION[i][j]);
			}
		}
		return tables;
	}

	/**
	 * execute method for this collector assembly
	 */
	public Message[] executeV2() {
		log.setAppendToStdout(true);
		log.logCollectorEntryInformation();

		Message[] rc = null;

		// A CollectorException carries its own messages. Any other exception is turned into error
		// messages. Results are logged only on success.
		try {
			rc = internalExecute();
		} catch (CollectorException ce) {
			return ce.getErrorMessages(this);
		} catch (Exception t) {
			return CollectorException.createErrorMessagesFromException(this, t);
		}
		log.logResultMessages(rc);
		return rc;
	}

	/**
	 * processParameters
	 *
	 *
	 * @exception CollectorException
	 * @return Object[] [0] = config directory or file to search for (HashSet of File) and [1] = indicator to follow INCLUDES (Boolean)
	 */
	private Object[] processParameters() throws CollectorException {
		Vector fileValue = null;
		Vector ctlBooleans = null;

		// On Linux the default is a whole directory, which is expanded to its files. Elsewhere it
		// is the single file.
		String defConfig = ((isLinux) ? DEFAULT_LINUX_PAM_CONFIG_DIRECTORY : DEFAULT_UNIX_PAM_CONFIG_FILE);

		//definition of collector input parameters
		CollectorParameter[] parameterDefinition =
			{
				new CollectorParameter(
					PARAMETERS[0],
					this,
					0,
					0,
					10,
					defConfig),
				new CollectorParameter(
					PARAMETERS[1],
					this,
					0,
					1,
					11,
					Boolean.FALSE)};
		ParameterParser parameterParser = new ParameterParser(this);
		Hashtable parameterTable = parameterParser.parseParameters(parameterDefinition);

		//extract Parameters
		fileValue = (Vector) (parameterTable.get(PARAMETERS[0]));
		ctlBooleans = (Vector) (parameterTable.get(PARAMETERS[1]));

		HashSet configFiles = new HashSet();

		// Empty values are dropped. Since the set holds File objects, the same path given twice is
		// parsed once.
		for (Enumeration enumeration = fileValue.elements(); enumeration.hasMoreElements();) {
			String f = (String) enumeration.nextElement();

			if (f != null && f.length() > 0) {
				configFiles.add(new File(f));
			}
		}

		// Only the first value of EXPAND_INCLUDE_CTRL is used. It defaults to FALSE. It affects
		// only the 'include' control, never '@include'.
		Boolean followIncludes = (Boolean) ctlBooleans.elementAt(0);

		return new Object[] { configFiles, followIncludes };
	}

	/**
	 * Parses the configured PAM configuration files and fills both tables.
	 *
	 * @return messages for the PAM entries table and the skipped lines table
	 */
	public Message[] internalExecute() throws CollectorException {
		File configFile = null;
		HashSet fileNames = null;

		//ENTRY
		entry(this, "internalExecute");

		CollectorTable[] tables = getTables();

		Vector[] columns = new Vector[TABLENAME.length];

		Message[] messages = new Message[TABLENAME.length];
 
		//initialize the data vectors and populate the column headers
		//with the appropriate header names from the tables in table definition
		// element 0 for adding data to table 0 and element 1 is for adding data to table 1...etc. 
		Object[] parameters = processParameters();
		HashSet configFiles = (HashSet) parameters[0];
		boolean followIncludes = ((Boolean) parameters[1]).booleanValue();

		// Row 0 of each message is the column names. Data rows are appended after it.
		for (int i = 0; i < TABLENAME.length; i++) {
			messages[i] = new Message(TABLENAME[i]);
			columns[i] = tables[i].getColumns();
			String[] colName = new String[columns[i].size()];

			for (int j = 0; j < columns[i].size(); j++) {
				colName[j] = ((CollectorTable.Column) columns[i].elementAt(j)).getName();
			}
			messages[i].getDataVector().addElement(colName);
		}

		try {
			// parse Linux PAM configuration file
			if (isLinux) {
				// Directories are expanded recursively, and missing entries are only warned about.
				// This is why the Linux branch has no exists() check of its own.
				fileNames = getFileNames(configFiles, new HashSet());

				// at this point we have a HashSet of File objects
				// but we need to discard the files pointed by a link
				deletePointedByLinkFiles(fileNames);

				log.debug("Number of configuration files found: " + fileNames.size());

				for (Iterator fileNamesIterator = fileNames.iterator(); fileNamesIterator.hasNext();) {
					// clear list of processed files used to detect
					// "include" looping
					alreadyProcessed.clear();
					// The loop-detection set is cleared before each top-level file. So a file
					// included by several services is parsed again for each of them, and its rows
					// carry each including service's name.
					parsePAMFile((File) fileNamesIterator.next(), messages, followIncludes);
				}
			}
			else {
				// parse UNIX PAM configuration file
				for (Iterator i = configFiles.iterator(); i.hasNext();) {
					configFile = (File) i.next();

					// A missing file gives a warning and the rest of the list is still processed.
					if (!configFile.exists()) {
						//missing PAM configuration file
						log.debug(
							"File "
								+ configFile.getAbsolutePath()
								+ " [parameter value: "
								+ configFile.getPath()
								+ "] doesn't exist");
						logMessage(
							"HCVHC0011W",
							"com.ibm.jac.msg.CollectorMessages",
							"File {0} does not exist.",
							new Object[] { configFile.getAbsolutePath()});
						continue;
					}
					// clear list of processed files used to detect
					// "include" looping
					alreadyProcessed.clear();
					log.debug(
						"About to process file: "
							+ configFile.getAbsolutePath()
							+ " [parameter value: "
							+ configFile.getPath()
							+ "]");
					parsePAMFile(configFile, messages, followIncludes);
				}
			}
		} catch (Exception ex) {
			stackTrace(ex, this, "internalExecute");
			exit(this, "internalExecute");
			// exit() is called here because the exit() below is not reached on this path. The
			// wrapped message keeps only the exception's class name.
			throw new CollectorException(
				"HCVHC0000E",
				"com.ibm.jac.msg.CollectorMessages",
				"The {0} collector encountered an exception in the {1} method."
					+ "The exception that was not handled: {2}.",
				new Object[] { "unix.any.PamV1", "internalExecute", ex.getClass().getName()});
		}
		exit(this, "internalExecute");
		return messages;
	}

	/**
	 * private helper method that calls parsePAMFile(File file, Message[] messages, 
	 * String serviceName, String desiredType, boolean followIncludes)
	 * with null arguments for serviceName and desiredType. Used by
	 * internalExecute() method.
	 * 
	 * @param file - File to be parsed
	 * @param messages - Message array containing entries for the two tables to be populated.
	 * @param followIncludes - Indiciates if we should follow 'include' statements
	 */
	private void parsePAMFile(File file, Message[] messages, boolean followIncludes) {
		parsePAMFile(file, messages, null, null, followIncludes);

	}

	/**
	 * private helper method that locates a module or included file
	 * 
	 * @param file - File containing the reference
	 * @param includedFilePath - Path given in the referencing line
	 * @return the existing file, or null if it was not found
	 */
	private File findModuleFile(File file, String includedFilePath) {
		File includedFile = null;

		// check if absolute file location is given or not
		log.debug("Checking if module path '" + includedFilePath + "' is absolute.");

		// A relative path is searched in /lib/security, then /usr/lib/security, then the
		// referencing file's directory. The first regular file wins. Example: "common-auth"
		// included from /etc/pam.d/sshd is tried as /lib/security/common-auth, then
		// /usr/lib/security/common-auth, then /etc/pam.d/common-auth.
		if (!includedFilePath.startsWith("/")) {

			log.debug("Module path '" + includedFilePath + "' is NOT absolute.");

			// get conf file directory to resolve relative path
			File currentConfFileDir = file.getParentFile();
			ArrayList possibleDirs = new ArrayList();

			possibleDirs.add("/lib/security");
			possibleDirs.add("/usr/lib/security");

			// the directory of the current file is searched only if it is known
			if (currentConfFileDir != null)
				possibleDirs.add(currentConfFileDir.getAbsolutePath());
			else
				log.debug(
					"Geting parent of '"
						+ file
						+ "' failed - skipping current directory in searching.");

			for (Iterator i = possibleDirs.iterator(); i.hasNext();) {
				String directory = (String) i.next();

				log.debug(
					"Checking for module path '"
						+ includedFilePath
						+ "' in '"
						+ directory
						+ "'.");

				includedFile = new File(directory, includedFilePath);

				log.debug("Checking if normal file '" + includedFile + "' exists.");

				if (includedFile.isFile()) {

					log.debug("Module '" + includedFile + "' found.");
					break;
				}

				log.debug("Module '" + includedFile + "' NOT found.");

				// Reset so that a failed search over all directories returns null, not the last
				// candidate.
				includedFile = null;
			}
		}
		else {

			log.debug("Module path '" + includedFilePath + "' is absolute.");
			includedFile = new File(includedFilePath);

			log.debug("Checking if normal file '" + includedFile + "' exists.");

			if (includedFile.isFile()) {

				log.debug("Module '" + includedFile + "' found.");
			}
			else {

				log.debug("Module '" + includedFile + "' NOT found.");
				includedFile = null;
			}

		}
		if (includedFile != null) {
			log.debug("Returning module file with canonical path '"
							+ includedFile.getAbsolutePath() + "'.");
			return includedFile;
		}

		log.debug(
			"Module  '"
				+ includedFilePath
				+ "' included from '"
				+ file
				+ "' NOT found.");
		return null;
	}

	/**
	 * private helper method that parses file included by 'include' directive for definition
	 * 
	 * @param includedFilePath - Filename specified in parameter to the 'include'
	 * @param file - File containing the 'include'
	 * @param messages - Message array containing entries for the two tables to be populated.
	 * @param serviceName - Name of the service (if provided).
	 * @param desiredType - Type of control flag (i.e., module-type) that were searching
	 *              for (e.g., session, auth).
	 * @param followIncludes - Indiciates if we should follow 'include' statements
	 */
	private void processInclude(
		String includedFilePath,
		File file,
		Message[] messages,
		String serviceName,
		String desiredType,
		boolean followIncludes)
		throws IOException {
		File includedFile;
		// The set holds the base names of the files in the current include chain, registered by
		// parsePAMFile. A relative include such as "common-auth" or an absolute one such as
		// /etc/pam.d/common-auth matches a /etc/pam.d/common-auth still being parsed. A repeat is
		// logged and not parsed, which stops endless recursion.
		if (!alreadyProcessed.contains(new File(includedFilePath).getName())) {
			includedFile = findModuleFile(file, includedFilePath);
			if(includedFile != null){
				parsePAMFile(includedFile, messages, serviceName, desiredType,followIncludes);
			}else{
				log.debug("Skipping analysing of '" + includedFilePath + "' included from '" + file + "'.");
				// An include that cannot be found becomes a skipped-line row. It uses line number
				// 0 and the include path as the line text.
				proceedInvalidLine("File '" + includedFilePath + "' included from '" + file + "' NOT found",
										  messages[1].getDataVector(), includedFilePath, 0, serviceName, file.getCanonicalPath());	
			}
		} else {
			// Looping include chain
			log.warn("Looping 'include' chain found: " + includedFilePath);
		}

	}

	/**
	 * helper method for parsing file
	 * 
	 * @param file - File to be parsed
	 * @param messages - Message array containing entries for the two tables to be populated.
	 * @param serviceName - Name of the service (if provided).
	 * @param desiredType - Type of control flag (i.e., module-type) that were searching
	 *              for (e.g., session, auth).
	 * @param followIncludes - Indiciates if we should follow 'include' statements
	 */
	private void parsePAMFile(
		File file,
		Message[] messages,
		String serviceName,
		String desiredType,
		boolean followIncludes) {

		String pamType, control;
		String currentLine = null, restLine = "";
		int numberOfErrors = 0;
		int lineNumber = 0;
		int validRowCount = 0;

		log.debug("Parsing file '" + file + "'");
		// The name is registered before reading, so a file that includes itself is caught as a
		// loop.
		alreadyProcessed.add(file.getName()); //register file under processing 

		entry(this, "parsePAMFile");

		BufferedReader in = null;

		try {
			try {
				//This for parsing the data file
				StringTokenizer st = null;

				InputFixableStreamReader fixableReader;
				try {
					// The reader keeps a running count of decoding errors. It is compared per line
					// below to mark malformed lines.
					fixableReader = new InputFixableStreamReader(new FileInputStream(file), '?');
					in = new BufferedReader(fixableReader);
				} catch (Exception openEx) {
					logMessage(
						"HCVHC0022W",
						"com.ibm.jac.msg.CollectorMessages",
						"An error occurred opening the file {0}.",
						new Object[] { file.getAbsolutePath()});
					// Returning here skips the "no valid configuration" warning at the end. The
					// finally block still calls exit(), and 'in' is still null.
					return;
				}

				//while there is another line to be processed read it and store
				//the contents of line in a progressively updated  currentLine variable
				while ((currentLine = in.readLine()) != null) {

					log.debug("Line read: '" + currentLine + "'");

					lineNumber++;
					// A line is trimmed before joining. If its last character is a backslash, the
					// text before that backslash is joined to the next trimmed line with no space
					// added. Example: "auth required \" and "pam_unix.so" become "auth required
					// pam_unix.so", but "auth required\" would give "auth requiredpam_unix.so".
					// lineNumber then reports the last physical line.
					currentLine = currentLine.trim();

					if (restLine.length() > 0) {
						currentLine = restLine + currentLine;
						restLine = "";
					}

					// skip blank lines and comments
					if (currentLine.length() != 0) {
						// A line is a comment only when '#' is its first non-blank character. A
						// '#' later in a line stays part of a token.
						if (currentLine.charAt(0) != '#') {
							if (currentLine.endsWith("\\")) {
								//last character is the back slash character so we should discard
								//this and continue with the next line
								restLine =
									currentLine.substring(0, currentLine.lastIndexOf("\\"));
								continue; //read next line
							}

							//tokenize the line keeping blank as the delimiter
							st = new StringTokenizer(currentLine);
							int tokenCount = st.countTokens();
							if (tokenCount == 0) {
								continue;
							}

							//Data Definition
							Object[] data = new Object[15];
							// The service name and file name are chosen before the token count
							// check, because skipped-line rows need the service. On non-Linux
							// systems the service token is consumed here, but tokenCount was counted
							// before, so it still includes it.
							if (serviceName != null) {
								//parsing an included file: use the service name of the including file
								data[0] = cutString(serviceName);
								//in case of Linux use canonical file name for data population
								data[1] = (isLinux ? cutString(file.getCanonicalPath()) : null);
								//on UNIX the first token is the service name, skip it
								if (!isLinux)
									st.nextToken();

							}
							else if (isLinux) {
								//Linux PAM configuration file, no service name parameter but use config
								//filename as service name
								data[0] = cutString(file.getAbsolutePath());
								// Service is the absolute path and CONFIG_FILENAME is the
								// canonical path. They differ when the file is reached through a
								// link.
								data[1] = cutString(file.getCanonicalPath());
							}
							else {
								//Unix PAM configuration file, no service name parameter used as it
								//in unix PAM configuration file service name is first token
								data[0] = cutString(st.nextToken());
								// The service comes from the line itself. No file name is stored
								// for this layout.
								data[1] = null;

							}

							// check if current line is not corrupted
							if (numberOfErrors != fixableReader.getNumberOfErrors()) {
								// number of errors changed, current line is malformed
								numberOfErrors = fixableReader.getNumberOfErrors();
								// numberOfErrors holds the cumulative count. Any rise since the last
								// check marks the current line, including bad bytes in joined
								// continuation lines.
								proceedInvalidLine(
									"Line contains malformed UTF-8 characters",
									messages[1].getDataVector(),
									currentLine,
									lineNumber,
									(String) data[0],
									file.getCanonicalPath());
								continue;
							}

							// check if current line has right number of tokens
							if ((isLinux && tokenCount < 2)
								|| (!isLinux && tokenCount < 4)) {
								// Linux needs at least type and control, or "@include path". Other
								// systems need service, type, control and module path. So on Linux
								// only, a missing module path is caught later.
								proceedInvalidLine(
									"Line doesn't have enough tokens",
									messages[1].getDataVector(),
									currentLine,
									lineNumber,
									(String) data[0],
									file.getCanonicalPath());
								continue;
							}

							//initialize this to FALSE
							for (int k = 2; k <= 12; k++) {
								// Columns 2 to 12 (IS_AUTH to IS_BINDING) start at 0. Exactly one
								// type flag and one control flag are set to 1 below.
								data[k] = new Short(FALSE);
							}

							pamType = st.nextToken().trim();
							if (pamType.equalsIgnoreCase("auth")) {
								data[2] = new Short(TRUE);
							}
							else if (pamType.equalsIgnoreCase("account")) {
								data[3] = new Short(TRUE);
							}
							else if (pamType.equalsIgnoreCase("session")) {
								data[4] = new Short(TRUE);
							}
							else if (pamType.equalsIgnoreCase("password")) {
								data[5] = new Short(TRUE);
							}
							else if (pamType.equalsIgnoreCase("@include")) {
								// '@include' has no control token and is followed whatever
								// EXPAND_INCLUDE_CTRL says. The @include line itself adds no row,
								// and it does not count as a valid row of this file.
								String filePath = st.nextToken().trim();
								// '@include' takes all lines of the included file, whatever their type
								processInclude(filePath, file, messages, (String)data[0], null, followIncludes);
								continue;
							}
							else {
								proceedInvalidLine(
									"Invalid PAM type " + pamType,
									messages[1].getDataVector(),
									currentLine,
									lineNumber,
									(String) data[0],
									file.getCanonicalPath());
								logMessage(
									"HCVUA0180W",
									"unix.any.PamV1Messages",
									"An incorrect value for the PAM type was specified at line {0} in file {1}. Valid values are: auth, account, session, or password.",
									new Object[] {
										new Integer(lineNumber),
										file.getAbsolutePath()});
								continue;
							}

							// The control is read before the type filter. A line dropped by the
							// filter is not reported, even when its control is invalid.
							control = st.nextToken().trim();

							// Check if we are looking for specific pam structural type i.e auth,
							// class etc. and is it just our type - he is not so just skip it
							// as he is irrelevant to the user
							if (desiredType != null
								&& !desiredType.equalsIgnoreCase(pamType)) {
								log.debug(
									"Found type '"
										+ pamType
										+ "' wilst desired is '"
										+ desiredType
										+ "'. Skipping line analysing."); 
								//just go to next entry in file
								continue;
							}

							if (control.equalsIgnoreCase("required")) {
								data[6] = new Short(TRUE);
							}
							else if (control.equalsIgnoreCase("requisite")) {
								data[7] = new Short(TRUE);
							}
							else if (control.equalsIgnoreCase("sufficient")) {
								data[8] = new Short(TRUE);
							}
							else if (control.equalsIgnoreCase("optional")) {
								data[9] = new Short(TRUE);
							}
							else if (control.equalsIgnoreCase("include")) {
								data[10] = new Short(TRUE);
							}
							else if (control.equalsIgnoreCase("substack")) {
								data[11] = new Short(TRUE);
							}
							else if(control.equalsIgnoreCase("binding")) {
								data[12] = new Short(TRUE);
							}
							else {
								proceedInvalidLine(
									"Invalid PAM control " + control,
									messages[1].getDataVector(),
									currentLine,
									lineNumber,
									(String) data[0],
									file.getCanonicalPath());
								logMessage(
									"HCVUA0181W",
									"unix.any.PamV1Messages",
									"An incorrect value for the PAM control was specified at line {0} in file {1}. Valid values are: required, sufficient, or optional.",
									new Object[] {
										new Integer(lineNumber),
										file.getAbsolutePath(),
										file.getCanonicalPath()});
								continue;
							}

							if (st.hasMoreTokens()) {
								String modulePath = cutString(st.nextToken());
								data[13] = modulePath;

								StringBuffer moduleArguments = null;

								//join the remaining tokens as module arguments
								if (st.hasMoreTokens())
									moduleArguments = new StringBuffer(st.nextToken().trim());

								// Remaining tokens are rejoined with single spaces. Example:
								// "nullok    try_first_pass" is stored as "nullok try_first_pass",
								// cut to 256 characters.
								while (st.hasMoreTokens())
									moduleArguments.append(" " + st.nextToken().trim());

								if (moduleArguments != null)
									data[14] = cutString(moduleArguments.toString());

								// validRowCount is only a flag, and rows added by included files
								// do not set it for this file. The row is added before the include
								// is followed, so it precedes the included file's rows.
								validRowCount = 1; //signal at least one valid row in file
								//add the row to the first table
								messages[0].getDataVector().addElement(data);

								// check for 'include' control and process it
								if("include".equalsIgnoreCase(control) && followIncludes)
									processInclude(modulePath, file, messages, (String)data[0], pamType, followIncludes);								
							}
							else {
								//parse invalid line for missing module search path (argument)
								proceedInvalidLine(
									"Missing PAM module path",
									messages[1].getDataVector(),
									currentLine,
									lineNumber,
									(String) data[0],
									file.getCanonicalPath());
							}
						}
					}
				}
			} catch (IOException ex) {
				log.debug(
					"An error occurred reading the file: "
						+ file.getAbsolutePath()
						+ " [parameter value: "
						+ file.getPath()
						+ "]");

				logMessage(
					"HCVHC0023W",
					"com.ibm.jac.msg.CollectorMessages",
					"An error occurred reading the file {0}.",
					new Object[] { file.getAbsolutePath()});
				return;
			}
		}
		finally {
			// Runs on every path, including open and read failures, so each entry() has a matching
			// exit(). The name leaves the include chain, so a later include of this file is parsed.
			alreadyProcessed.remove(file.getName());
			exit(this, "parsePAMFile");

			try {
				if (in != null) {
					in.close();
				}
			} catch (Exception ioex) {
			}
		}

		// Reached only when the file was opened and read without error. A file holding only
		// '@include' lines or invalid lines gets this warning.
		if (validRowCount == 0) { //we didn't process any line in file 
			log.debug(
				"The file "
					+ file.getAbsolutePath()
					+ " [parameter value: "
					+ file.getPath()
					+ "] doesn't contain any valid PAM configuration.");

			logMessage(
				"HCVUA0182W",
				"unix.any.PamV1Messages",
				"The file {0} did not contain any valid PAM configuration.",
				new Object[] { file.getAbsolutePath()});
		}

	}

	/**
	 * helper method that writes invalid line to second table
	 * @param errorMessage - description added to log output
	 * @param dataVector - Vector of data to be added to the second table
	 * @param invalidLine - String containing invalid line
	 * @param lineNumber - current position (line) in file
	 * @param serviceName - Name of service or 'include file' value from parsed file
	 * @param fileName - Name of file
	 */
	private void proceedInvalidLine(
		String errorMessage,
		Vector dataVector,
		String invalidLine,
		int lineNumber,
		String serviceName,
		String fileName) {
		// proceed line into second table
		//element 0 is associated with table 0 and element 1 with table 1

		dataVector.addElement(
			new Object[] {
				cutString(serviceName),
				fileName,
				new Integer(lineNumber),
				cutString(invalidLine) });

		// log debug information
		log.debug(errorMessage + ", skipping line: " + lineNumber + " | " + invalidLine);

	}

	/**
	 * private helper method that resolves all given files and directories
	 * to the File objects of the files they contain.
	 * @param candidates is a set of File objects (files or directories)
	 * @param listedDirectories a set of canonical File objects of directories already listed,
	 *        used to prevent a directory from being processed twice
	 * @return a HashSet of File objects
	 */
	private HashSet getFileNames(HashSet candidates, HashSet listedDirectories) {
		File element;
		HashSet resultFileSet = new HashSet();

		// loop thru files looking for elements
		for (Iterator i = candidates.iterator(); i.hasNext();) {
			element = (File) i.next();

			if (element.exists()) {
				// some sort of UNIX file is here
				if (element.isDirectory()) {
					// process the directory
					HashSet s;

					try {
						// Canonical directories are remembered, so a directory reached again
						// through a link is listed once. This also stops endless recursion through
						// links to parent directories. If the canonical path cannot be resolved,
						// the directory is still listed.
						if (listedDirectories.contains(element.getCanonicalFile())) {
							log.debug(
								"The directory "
									+ element.getAbsolutePath()
									+ " [parameter value: "
									+ element.getPath()
									+ "]  was already listed");
							// The directory has been already listed, skip the other
							continue;
						}
						else
							listedDirectories.add(element.getCanonicalFile());

					} catch (IOException ioex1) {
						log.debug(
							"An error occurred opening the file "
								+ element.getAbsolutePath()
								+ " [parameter value: "
								+ element.getPath()
								+ "]");

						logMessage(
							"HCVHC0022W",
							"com.ibm.jac.msg.CollectorMessages",
							"An error occurred opening the file {0}.",
							new Object[] { element.getAbsolutePath()});
					}

					File[] list = element.listFiles();
					if (list == null) {
						// the directory cannot be listed
						logMessage(
							"HCVHC0022W",
							"com.ibm.jac.msg.CollectorMessages",
							"An error occurred opening the file {0}.",
							new Object[] { element.getAbsolutePath()});
					}
					else if (list.length != 0) {
						s = new HashSet();
						// Every entry is taken whatever its name, and subdirectories are expanded
						// too.
						s.addAll(Arrays.asList(list));

						// find the files within that directory
						resultFileSet.addAll(getFileNames(s, listedDirectories));
					}
					else {
						// the directory exists but is empty
						log.debug(
							"The directory "
								+ element.getAbsolutePath()
								+ " [parameter value: "
								+ element.getPath()
								+ "] exists but does not contain any files");

						logMessage(
							"HCVHC0031W",
							"com.ibm.jac.msg.CollectorMessages",
							"The directory {0} exists but does not contain any files.",
							new Object[] { element.getAbsolutePath()});
					}
				}
				else {
					// not a directory: take the file itself
					resultFileSet.add(element);
				}
			}
			else {
				// File doesn't exist, inform user and continue with the next one
				log.debug(
					"File "
						+ element.getAbsolutePath()
						+ " [parameter value: "
						+ element.getPath()
						+ "] does not exist");

				logMessage(
					"HCVHC0011W",
					"com.ibm.jac.msg.CollectorMessages",
					"File {0} does not exist.",
					new Object[] { element.getAbsolutePath()});
			}
		}
		return resultFileSet;
	}

	/**
	 * removes files from the set that are targets of links also contained in the set
	 * @param l - set of files to search in
	 */
	private void deletePointedByLinkFiles(HashSet l) {
		HashSet pointedFiles = new HashSet();
		HashSet removedByLinkFiles = new HashSet();
		File f;

		// get canonical names for all files and mark files that are pointed by a link
		for (Iterator i = l.iterator(); i.hasNext();) {
			f = (File) i.next();

			try {
				// A file whose canonical path differs from its absolute path is treated as a link.
				// Its target's path is recorded.
				if (!f.getCanonicalPath().equals(f.getAbsolutePath())) {
					// the canonical file name is different to the absolute value
					// the file is a link, remember its target
					pointedFiles.add(f.getCanonicalPath());
				}
			} catch (IOException ioex) {
				log.debug(
					"An error occurred opening the file "
						+ f.getAbsolutePath()
						+ " [parameter value: "
						+ f.getPath()
						+ f.getName()
						+ "]");

				logMessage(
					"HCVHC0022W",
					"com.ibm.jac.msg.CollectorMessages",
					"An error occurred opening the file {0}.",
					new Object[] { f.getAbsolutePath()});
			}
		}

		// mark files that have links pointing to them
		for (Iterator i = l.iterator(); i.hasNext();) {
			f = (File) i.next();

			String aNameStr = f.getAbsolutePath();

			// A file whose absolute path is a recorded link target is dropped, so the content is
			// parsed once under the link's name. Example: with /etc/pam.d/other linked to
			// /etc/pam.d/common, "common" is removed and "other" is kept. A target outside the set
			// removes nothing.
			if (pointedFiles.contains(aNameStr)) {
				// file has name that has been used for a link, 
				// therefore this is the file it points to
				// and we shall not use it
				removedByLinkFiles.add(f);
				log.debug("Remove file " + aNameStr + " [parameter value: "+f.getPath()+"] because it has a link pointed on it");
			}
		}

		l.removeAll(removedByLinkFiles);
	}


	//utility method
	private String cutString(String txt) {
		// Trims the text and caps it at MAX_STRING_SIZE to fit the VARCHAR columns. Example: a
		// 300-character argument list keeps its first 256 characters.
		String s = txt.trim();
		int toCut = Math.min(s.length(), MAX_STRING_SIZE);

		return s.substring(0, toCut);
	}
}
