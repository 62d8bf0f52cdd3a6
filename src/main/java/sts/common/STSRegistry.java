package sts.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The terminal registry: the terminal's parameter file (the name handed to {@link #open(String)})
 * and the common and language property files it names.
 * <p>
 * The parameter file is read first. It names the property file directory
 * (<code>PropertyFileDirectory</code>) and, inside it, the common properties
 * (<code>CommonProperties</code>) and the language properties (<code>LanguageProperties</code>).
 * A setting is looked up in the parameter file first and then in the common properties. Each
 * getter reads the key named after it: <code>getSmartCardReaderTimeout()</code> reads
 * <code>SmartCardReaderTimeout</code>; indexed getters append the index, so
 * <code>getSmartCardReaderPort(0)</code> reads <code>SmartCardReaderPort0</code>.
 * <p>
 * Language strings are kept as <code>&lt;language&gt;.&lt;key&gt;</code> in the language
 * properties, e.g. <code>en.02=INSERT CARD</code>; the code table of a language is
 * <code>&lt;language&gt;.LangCodeTableIndex</code>.
 * <p>
 * Relative file names are taken from the "current" property file directory, which is shared by
 * every registry: {@link #setPropertyFileDirectory()} makes a registry's directory current, and
 * must be called together with the file access under {@link #getPropertyFileDirectoryLock()}.
 */
public class STSRegistry {

	/** One lock for every registry that changes the current property file directory. */
	private static final Object propertyFileDirectoryLock = new Object();

	/** The directory relative file names are read from and written to. */
	private static String currentPropertyFileDirectory = null;

	/** The name of the parameter file given to open(), or null. */
	protected String parameterFile = null;

	/** The settings of the parameter file; null when the registry was not opened from one. */
	protected Properties parameters = null;

	/** The directory the property files are in. */
	protected String propertyFileDirectory = null;

	/** The common properties. */
	protected Properties commonProperties = null;

	/** The language properties. */
	protected Properties languageProperties = null;

	public STSRegistry() {
	}

	/**
	 * Loads the parameter file, then the common and language properties it names from the
	 * property file directory.
	 *
	 * @param parameterFile  path of the terminal's parameter file
	 * @throws STSRegistryException  a file cannot be read, or one of PropertyFileDirectory,
	 *                               CommonProperties and LanguageProperties is missing
	 */
	public void open(String parameterFile) throws STSRegistryException {
		if (parameterFile == null || parameterFile.length() == 0)
			throw new STSRegistryException("no parameter file given");
		this.parameterFile = parameterFile;
		parameters = loadProperties(new File(parameterFile));
		propertyFileDirectory = getRequired("PropertyFileDirectory");
		String commonFile = getRequired("CommonProperties");
		String languageFile = getRequired("LanguageProperties");
		synchronized (propertyFileDirectoryLock) {
			setPropertyFileDirectory();
			commonProperties = loadProperties(getFile(commonFile));
			languageProperties = loadProperties(getFile(languageFile));
		}
	}

	/**
	 * Forgets the loaded settings.
	 */
	public void close() {
		parameters = null;
		commonProperties = null;
		languageProperties = null;
	}

	// ------------------------------------------------------------------ files and properties

	/** Returns the lock under which the current property file directory is set and used. */
	public Object getPropertyFileDirectoryLock() {
		return propertyFileDirectoryLock;
	}

	/** Sets the directory the property files of this registry are in. */
	public void setPropertyFileDirectory(String propertyFileDirectory) {
		this.propertyFileDirectory = propertyFileDirectory;
	}

	/** Returns the directory the property files of this registry are in. */
	public String getPropertyFileDirectory() {
		return propertyFileDirectory;
	}

	/**
	 * Makes this registry's directory the current one for relative file names. Call it under
	 * {@link #getPropertyFileDirectoryLock()} together with the file access that follows.
	 */
	public void setPropertyFileDirectory() {
		synchronized (propertyFileDirectoryLock) {
			currentPropertyFileDirectory = propertyFileDirectory;
		}
	}

	/**
	 * Returns the file of that name: as given when absolute, otherwise in the current property
	 * file directory.
	 */
	protected static File getFile(String name) {
		File f = new File(name);
		if (f.isAbsolute() || currentPropertyFileDirectory == null)
			return f;
		return new File(currentPropertyFileDirectory, name);
	}

	/**
	 * Reads a properties file.
	 */
	protected static Properties loadProperties(File file) throws STSRegistryException {
		Properties p = new Properties();
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			p.load(in);
		} catch (IOException e) {
			throw new STSRegistryException("unable to read " + file.getPath() + ": " + e.toString());
		} finally {
			if (in != null) {
				try { in.close(); } catch (IOException e) { /* nothing */ }
			}
		}
		return p;
	}

	public void setCommonProperties(Properties commonProperties) {
		this.commonProperties = commonProperties;
	}

	public Properties getCommonProperties() {
		return commonProperties;
	}

	public void setLanguageProperties(Properties languageProperties) {
		this.languageProperties = languageProperties;
	}

	public Properties getLanguageProperties() {
		return languageProperties;
	}

	/**
	 * Returns the setting, trimmed, from the parameter file or else the common properties; null
	 * when neither has it.
	 */
	public String getProperty(String key) {
		String value = null;
		if (parameters != null)
			value = parameters.getProperty(key);
		if (value == null && commonProperties != null)
			value = commonProperties.getProperty(key);
		return (value == null) ? null : value.trim();
	}

	/** Returns the setting; STSRegistryException when it is missing. */
	protected String getRequired(String key) throws STSRegistryException {
		String value = getProperty(key);
		if (value == null)
			throw new STSRegistryException("registry entry " + key + " is missing");
		return value;
	}

	/** Returns the setting as a flag ("true", any case); false when missing. */
	protected boolean getFlag(String key) {
		return "true".equalsIgnoreCase(getProperty(key));
	}

	/** Returns the setting as a flag; STSRegistryException when it is missing. */
	protected boolean getRequiredFlag(String key) throws STSRegistryException {
		return "true".equalsIgnoreCase(getRequired(key));
	}

	/** Returns the setting as a number; the default when it is missing or not a number. */
	protected int getInt(String key, int defaultValue) {
		try {
			String value = getProperty(key);
			return (value == null) ? defaultValue : Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/** Returns the setting as a number; STSRegistryException when it is missing or not a number. */
	protected int getRequiredInt(String key) throws STSRegistryException {
		String value = getRequired(key);
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			throw new STSRegistryException("registry entry " + key + " is not a number: " + value);
		}
	}

	// ------------------------------------------------------------------ language strings

	/**
	 * Returns the text of <code>key</code> in <code>language</code> (<code>&lt;language&gt;.&lt;key&gt;</code>
	 * in the language properties), or null when there is none.
	 */
	public String getLangString(String language, String key) {
		if (languageProperties == null || language == null || key == null)
			return null;
		return languageProperties.getProperty(language.toLowerCase() + "." + key);
	}

	/**
	 * Returns the code table (ISO 8859 part) the texts of the language are written in
	 * (<code>&lt;language&gt;.LangCodeTableIndex</code>), 0 when none is set.
	 */
	public int getLangCodeTableIndex(String language) {
		String value = getLangString(language, "LangCodeTableIndex");
		try {
			return (value == null) ? 0 : Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** True when the cardholder display handles the ISO 8859 code tables itself. */
	public boolean isCardHolderDisplaySupportCodeTables() {
		return getFlag("CardHolderDisplaySupportCodeTables");
	}

	// ------------------------------------------------------------------ terminal components

	/** Class of the smart card reader; null when not set. */
	public String getSmartCardReaderClass() { return getProperty("SmartCardReaderClass"); }

	/** Class of the cardholder display; null when not set. */
	public String getCardHolderDisplayClass() { return getProperty("CardHolderDisplayClass"); }

	/** Class of the cardholder keypad; null when not set. */
	public String getCardHolderKeyPadClass() { return getProperty("CardHolderKeyPadClass"); }

	/** Class of the magnetic stripe reader; null when not set. */
	public String getMagStripeReaderClass() { return getProperty("MagStripeReaderClass"); }

	/** Class of the PIN verification; null when not set. */
	public String getPinVerificationClass() { return getProperty("PinVerificationClass"); }

	/** Class of the PIN progress listener; null when not set. */
	public String getPinProgressClass() { return getProperty("PinProgressClass"); }

	/** Class of the card payment system (online authorisation); null when not set. */
	public String getCardPaymentSystemClass() { return getProperty("CardPaymentSystemClass"); }

	/** Class of the logging; null when not set. */
	public String getLoggingClass() { return getProperty("LoggingClass"); }

	/** Class of the cardholder application selection; null when not set. */
	public String getCardHolderSelectionClass() { return getProperty("CardHolderSelectionClass"); }

	/** Class of the cardholder language selection; null when not set. */
	public String getCardHolderLanguageSelectionClass() { return getProperty("CardHolderLanguageSelectionClass"); }

	/** Class of the cardholder account selection; null when not set. */
	public String getCardHolderAccountSelectionClass() { return getProperty("CardHolderAccountSelectionClass"); }

	/** Class of the reader's display message handler (an STSDisplayMessageLanguage); null when not set. */
	public String getTerminalMessageHandlerClass() { return getProperty("TerminalMessageHandlerClass"); }

	/** Class of the serial reader's protocol layer (an STSSerialProtocolLayerIF); null when not set. */
	public String getSmartCardReaderProtocolClass() { return getProperty("SmartCardReaderProtocolClass"); }

	/** Classes of the reader's command optimisers, comma separated; an empty array when not set. */
	public String[] getSmartCardReaderOptimisers() {
		String value = getProperty("SmartCardReaderOptimisers");
		Vector names = new Vector();
		if (value != null) {
			StringTokenizer st = new StringTokenizer(value, ",");
			while (st.hasMoreTokens()) {
				String name = st.nextToken().trim();
				if (name.length() > 0)
					names.addElement(name);
			}
		}
		String[] result = new String[names.size()];
		names.copyInto(result);
		return result;
	}

	// ------------------------------------------------------------------ terminal and transaction

	/** Log the timing of the transaction steps. */
	public boolean getShowTransactionTiming() { return getFlag("ShowTransactionTiming"); }

	/** Beep and wait for ENTER before each transaction (debugging). */
	public boolean getTerminalDebugPromptBeforeTxn() { return getFlag("TerminalDebugPromptBeforeTxn"); }

	/** Number of beeps of the debug prompt. */
	public int getTerminalDebugPromptBeforeTxnBeeps() { return getInt("TerminalDebugPromptBeforeTxnBeeps", 0); }

	/** Beeps per second of the debug prompt (a divisor: 1 when not set). */
	public int getTerminalDebugPromptBeforeTxnBeepFrequency() {
		int frequency = getInt("TerminalDebugPromptBeforeTxnBeepFrequency", 1);
		return (frequency <= 0) ? 1 : frequency;
	}

	/** Keep the transaction sequence counter in the persistent terminal data. */
	public boolean getPersistentTransactionCount() { return getFlag("PersistentTransactionCount"); }

	/** Dump the EMV data (application list, keys, tags) for diagnostics. */
	public boolean getDumpEmvData() { return getFlag("DumpEmvData"); }

	/** Answer a reader reset locally instead of resetting the device. */
	public boolean getTerminalSupressReset() { return getFlag("TerminalSupressReset"); }

	/** The terminal has a printer. */
	public boolean getIsPrinterSupported() { return getFlag("IsPrinterSupported"); }

	// ------------------------------------------------------------------ cardholder dialogue

	/** Timeout (ms) of the cardholder dialogues. */
	public int getCardHolderSelectionTimeout() { return getInt("CardHolderSelectionTimeout", 0); }

	/** Let the cardholder choose the language. */
	public boolean isCardholderLanguageSelection() { return getFlag("CardholderLanguageSelection"); }

	/** Let the cardholder choose the language before the amount confirmation. */
	public boolean isCardholderLanguageSelectionBeforeConfirm() { return getFlag("CardholderLanguageSelectionBeforeConfirm"); }

	/** Let the cardholder choose the language when no application was selected. */
	public boolean isCardholderLanguageSelectionWithNoAID() { return getFlag("CardholderLanguageSelectionWithNoAID"); }

	/** Text of the "back to the first page" entry of a paged selection; null when not set. */
	public String getCardHolderDisplayFirstPagePrompt() { return getProperty("CardHolderDisplayFirstPagePrompt"); }

	/**
	 * Text of the "back to the first page" entry in the language
	 * (<code>&lt;language&gt;.CardHolderDisplayFirstPagePrompt</code>), else the one without
	 * language.
	 */
	public String getCardHolderDisplayFirstPagePrompt(String language) {
		String text = getLangString(language, "CardHolderDisplayFirstPagePrompt");
		return (text != null) ? text : getCardHolderDisplayFirstPagePrompt();
	}

	/**
	 * Text of the "next page" entry in the language
	 * (<code>&lt;language&gt;.CardHolderDisplayNextPagePrompt</code>), else
	 * <code>CardHolderDisplayNextPagePrompt</code>.
	 */
	public String getCardHolderDisplayNextPagePrompt(String language) {
		String text = getLangString(language, "CardHolderDisplayNextPagePrompt");
		return (text != null) ? text : getProperty("CardHolderDisplayNextPagePrompt");
	}

	/** Most entries on one page of a paged selection (the page prompt counts as one). */
	public int getCardHolderDisplaySelectionsPerPage() { return getInt("CardHolderDisplaySelectionsPerPage", 0); }

	/** Interval (ms) at which the display is refreshed; 0 or less: never. */
	public int getCardHolderDisplayRefreshTime() { return getInt("CardHolderDisplayRefreshTime", 0); }

	/** The blocked-word setting of the display. */
	public boolean getDisplayBlockedWord() { return getFlag("DisplayBlockedWord"); }

	/** The blocked-word list of the display, comma separated; null when not set. */
	public String getDisplayBlockedWordList() { return getProperty("DisplayBlockedWordList"); }

	/** Timeout (ms) of the PIN entry. */
	public int getPinVerificationTimeout() { return getInt("PinVerificationTimeout", 0); }

	// ------------------------------------------------------------------ smart card reader

	/**
	 * Timeout (ms) of a reader exchange, as text.
	 *
	 * @throws STSRegistryException  not set
	 */
	public String getSmartCardReaderTimeout() throws STSRegistryException {
		return getRequired("SmartCardReaderTimeout");
	}

	/** Timeout (ms) of a reader exchange (SmartCardReaderTimeout); 0 when not set. */
	public int getSmartCardReaderTimeoutInt() { return getInt("SmartCardReaderTimeout", 0); }

	/** Timeout (ms) of a reader reset. */
	public int getSmartCardReaderResetTimeout() { return getInt("SmartCardReaderResetTimeout", 0); }

	/**
	 * Report the extended card insertion events.
	 *
	 * @throws STSRegistryException  not set
	 */
	public boolean getSmartCardInsertionReporting() throws STSRegistryException {
		return getRequiredFlag("SmartCardInsertionReporting");
	}

	/**
	 * Serial port of the reader.
	 *
	 * @throws STSRegistryException  not set
	 */
	public String getSmartCardReaderPort() throws STSRegistryException {
		return getRequired("SmartCardReaderPort");
	}

	/**
	 * Serial port <code>index</code> of the reader (0 card, 1 magnetic stripe).
	 *
	 * @throws STSRegistryException  not set
	 */
	public String getSmartCardReaderPort(int index) throws STSRegistryException {
		return getRequired("SmartCardReaderPort" + index);
	}

	/**
	 * Initial baud rate of serial port <code>index</code>, as text.
	 *
	 * @throws STSRegistryException  not set
	 */
	public String getSmartCardReaderBaudrateInitial(int index) throws STSRegistryException {
		return getRequired("SmartCardReaderBaudrateInitial" + index);
	}

	/**
	 * TCP port the reader connects to.
	 *
	 * @throws STSRegistryException  not set or not a number
	 */
	public int getSmartCardReaderIPPort() throws STSRegistryException {
		return getRequiredInt("SmartCardReaderIPPort");
	}

	/** Most send attempts of a transport layer frame; 0 or less: the driver's own. */
	public int getSmartCardReaderTransportLayerMaxSendAttemps() { return getInt("SmartCardReaderTransportLayerMaxSendAttemps", 0); }

	/** A reader reset is a full power cycle. */
	public boolean isSmartCardReaderAlwaysReset() { return getFlag("SmartCardReaderAlwaysReset"); }

	/** Eject the card automatically. */
	public boolean isSmartCardReaderAutoEject() { return getFlag("SmartCardReaderAutoEject"); }

	/** Seconds after which the card is ejected automatically. */
	public int getSmartCardReaderAutoEjectTimeout() { return getInt("SmartCardReaderAutoEjectTimeout", 0); }

	/** Print when the card is ejected. */
	public boolean getSmartCardReaderPrintOnEject() { return getFlag("SmartCardReaderPrintOnEject"); }

	/** Beep frequency while the card is to be removed. */
	public int getBeepFrequencyForCardRemoval() { return getInt("BeepFrequencyForCardRemoval", 0); }

	/** Wrap the reader connection in TLS. */
	public boolean getSmartCardReaderSSL() { return getFlag("SmartCardReaderSSL"); }

	public String getSmartCardReaderSSLKeyStore() { return getProperty("SmartCardReaderSSLKeyStore"); }

	public String getSmartCardReaderSSLKeyStorePassword() { return getProperty("SmartCardReaderSSLKeyStorePassword"); }

	public String getSmartCardReaderSSLTrustStore() { return getProperty("SmartCardReaderSSLTrustStore"); }

	public String getSmartCardReaderSSLTrustStorePassword() { return getProperty("SmartCardReaderSSLTrustStorePassword"); }

	/** Ask the reader for its certificate. */
	public boolean getSmartCardReaderSSLAuthenticate() { return getFlag("SmartCardReaderSSLAuthenticate"); }

	public String getSmartCardReaderSSLCRL() { return getProperty("SmartCardReaderSSLCRL"); }

	public String getSmartCardReaderSSLAuthorisedDNList() { return getProperty("SmartCardReaderSSLAuthorisedDNList"); }

	public String getSmartCardReaderSSLCipherSuites() { return getProperty("SmartCardReaderSSLCipherSuites"); }

	// ------------------------------------------------------------------ magnetic stripe reader

	/**
	 * Read the magnetic stripe while a card is in the chip reader.
	 *
	 * @throws STSRegistryException  not set
	 */
	public boolean getAllowMsrWhileCardIn() throws STSRegistryException {
		return getRequiredFlag("AllowMsrWhileCardIn");
	}

	/** Window (ms) in which the same track read again is dropped; 0 or less: none. */
	public long getMagStripeReaderDuplicateEventTime() { return getInt("MagStripeReaderDuplicateEventTime", 0); }
}
