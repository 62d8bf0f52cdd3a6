package sts.businesslogic;

import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import sts.applicationlogic.STSCardHolderAccountSelection;
import sts.common.STSPacking;
import sts.common.STSRegistry;
import sts.common.STSRegistryException;
import sts.drivers.cardholder.STSCardHolderDisplay;
import sts.drivers.cardholder.STSCardHolderKeyPad;
import sts.drivers.cardholder.STSCardReaderException;
import sts.drivers.cardholder.STSMagStripeReader;
import sts.drivers.cardholder.STSSmartCardReader;
import sts.drivers.common.displaymessage.DisplayMessageListener;
import sts.drivers.common.displaymessage.DisplayMessageListenersManager;
import sts.logging.STSLogging;

//--------------------------------- STSTerminal class --------------------------
/**
 * The terminal: the registry loaded from the parameter file, the devices (smart card reader,
 * cardholder display and keypad, magnetic stripe reader), the business logic plug-ins (card
 * payment system, PIN verification, cardholder application, language and account selection),
 * the logging and the data of the current transaction.
 * <p>
 * Each component is either handed in with setXxx(instance) before open(), or named with
 * setClassXxx(className), or else named in the parameter file. open() creates the named ones
 * (public no-argument constructor); a class named for several roles gives one object that plays
 * them all (a hybrid PIN pad reader is reader, display, keypad and stripe reader at once). Each
 * object then gets setParent(this) and open(), once. close() closes them all.
 */
public class STSTerminal {

	// interfaces the named classes are checked against
	private static final String ISMARTCARDREADER = "sts.drivers.cardholder.STSSmartCardReader";
	private static final String ICARDHOLDERDISPLAY = "sts.drivers.cardholder.STSCardHolderDisplay";
	private static final String ICARDHOLDERKEYPAD = "sts.drivers.cardholder.STSCardHolderKeyPad";
	private static final String IMAGSTRIPEREADER = "sts.drivers.cardholder.STSMagStripeReader";
	private static final String IPINVERIFICATION = "sts.businesslogic.STSPinVerification";
	private static final String IPINPROGRESS = "sts.businesslogic.STSPinProgress";
	private static final String ICARDPAYMENTSYSTEM = "sts.businesslogic.STSBusinessLogic";
	private static final String ILOGGING = "sts.logging.STSLogging";
	private static final String ICARDHOLDERSELECTION = "sts.businesslogic.STSCardHolderSelection";
	private static final String ICARDHOLDERLANGUAGESELECTION = "sts.businesslogic.STSCardHolderLanguageSelection";
	private static final String ICARDHOLDERACCOUNTSELECTION = "sts.applicationlogic.STSCardHolderAccountSelection";

	// the magnetic stripe reader class name that means "no magnetic stripe reader"
	private static final String NOMAGSTRIPEREADER = "sts.drivers.cardholder.noMagStripeReader";

	protected boolean state = false;		// open or closed
	protected boolean enabled = false;		// enabled or disabled

	protected STSPos pos;					// the point of sale owning this terminal

	public STSRegistry registry;
	public STSLogging logging;

	public STSSmartCardReader smartCardReader;
	public STSCardHolderDisplay cardHolderDisplay;
	public STSCardHolderKeyPad cardHolderKeyPad;
	public STSMagStripeReader magStripeReader;

	public STSBusinessLogic cardPaymentSystem;
	public STSPinVerification pinVerification;
	public STSPinProgress pinProgress;
	public STSCardHolderSelection cardHolderSelection;
	public STSCardHolderLanguageSelection cardHolderLanguageSelection;
	public STSCardHolderAccountSelection cardHolderAccountSelection;

	public STSCardHolderSelectionProgress cardHolderSelectionProgress;
	public STSCardHolderLanguageSelectionProgress cardHolderLanguageSelectionProgress;
	public STSReadApplicationDataProgress readApplicationDataProgress;
	public STSCardHolderAccountSelectionProgress cardHolderAccountSelectionProgress;

	public Hashtable terminalData;			// tag -> STSBerTlv, loaded by the EMV terminal
	public Hashtable iccData;				// tag -> STSBerTlv read from the card
	public Hashtable issuerData;			// tag -> STSBerTlv received from the issuer

	// class names set with setClassXxx(), used before those of the parameter file
	private String classLogging;
	private String classSmartCardReader;
	private String classCardHolderDisplay;
	private String classCardHolderKeyPad;
	private String classMagStripeReader;
	private String classCardPaymentSystem;
	private String classPinVerification;
	private String classPinProgress;

	// components by class name (class name -> object), so that roles naming one class share it
	private final Hashtable instances = new Hashtable();
	// objects open() created; close() drops them
	private final Vector created = new Vector();
	// objects set up by open() (setParent, open), in that order; close() closes them
	private Vector opened = new Vector();

	private final Vector displayMessageSources = new Vector();
	private final Vector displayMessageListeners = new Vector();

	private final PrintStream debugFileOutputStream = System.out;

	public STSTerminal(STSPos pos) {
		this.pos = pos;
		// Nobody following the selections: the cardholder dialogues decide alone.
		DefaultProgress progress = new DefaultProgress();
		cardHolderSelectionProgress = progress;
		cardHolderLanguageSelectionProgress = progress;
		readApplicationDataProgress = progress;
		cardHolderAccountSelectionProgress = progress;
	}

	//---------------------------------------------------------- open and close
	/**
	 * Loads the registry from the parameter file, creates the components and opens them.
	 * On failure everything opened so far is closed again.
	 */
	public void open(String parameterFile) throws STSTerminalException {
		if (state) throw new STSTerminalException("STSTerminal is already open");

		openRegistry(parameterFile);

		try {
			STSLogging log = (STSLogging)create(logging, classLogging, registry.getLoggingClass(), ILOGGING);
			logging = (log != null) ? log : new STSLogging();
			smartCardReader = (STSSmartCardReader)create(smartCardReader, classSmartCardReader, registry.getSmartCardReaderClass(), ISMARTCARDREADER);
			cardHolderDisplay = (STSCardHolderDisplay)create(cardHolderDisplay, classCardHolderDisplay, registry.getCardHolderDisplayClass(), ICARDHOLDERDISPLAY);
			cardHolderKeyPad = (STSCardHolderKeyPad)create(cardHolderKeyPad, classCardHolderKeyPad, registry.getCardHolderKeyPadClass(), ICARDHOLDERKEYPAD);
			String msrClass = (classMagStripeReader != null) ? classMagStripeReader : registry.getMagStripeReaderClass();
			if (!NOMAGSTRIPEREADER.equals(msrClass))
				magStripeReader = (STSMagStripeReader)create(magStripeReader, msrClass, null, IMAGSTRIPEREADER);
			pinVerification = (STSPinVerification)create(pinVerification, classPinVerification, registry.getPinVerificationClass(), IPINVERIFICATION);
			pinProgress = (STSPinProgress)create(pinProgress, classPinProgress, registry.getPinProgressClass(), IPINPROGRESS);
			cardPaymentSystem = (STSBusinessLogic)create(cardPaymentSystem, classCardPaymentSystem, registry.getCardPaymentSystemClass(), ICARDPAYMENTSYSTEM);
			cardHolderSelection = (STSCardHolderSelection)create(cardHolderSelection, null, registry.getCardHolderSelectionClass(), ICARDHOLDERSELECTION);
			cardHolderLanguageSelection = (STSCardHolderLanguageSelection)create(cardHolderLanguageSelection, null, registry.getCardHolderLanguageSelectionClass(), ICARDHOLDERLANGUAGESELECTION);
			cardHolderAccountSelection = (STSCardHolderAccountSelection)create(cardHolderAccountSelection, null, registry.getCardHolderAccountSelectionClass(), ICARDHOLDERACCOUNTSELECTION);

			// devices first, so that the plug-ins find them open
			if (start(smartCardReader)) {
				smartCardReader.setParent(this);
				smartCardReader.open();
				startSmartCardReader();
			}
			if (start(cardHolderDisplay)) {
				cardHolderDisplay.setParent(this);
				cardHolderDisplay.open();
			}
			if (start(cardHolderKeyPad)) {
				cardHolderKeyPad.setParent(this);
				cardHolderKeyPad.open();
			}
			if (start(magStripeReader)) {
				magStripeReader.setParent(this);
				magStripeReader.open();
			}
			if (cardHolderDisplay != null) startCardHolderDisplay();
			if (start(pinVerification)) {
				pinVerification.setParent(this);
				pinVerification.open();
			}
			if (start(cardPaymentSystem)) {
				cardPaymentSystem.setParent(this);
				cardPaymentSystem.open();
			}
			if (start(cardHolderSelection)) {
				cardHolderSelection.setParent(this);
				cardHolderSelection.open();
			}
			if (start(cardHolderLanguageSelection)) {
				cardHolderLanguageSelection.setParent(this);
				cardHolderLanguageSelection.open();
			}
			if (start(cardHolderAccountSelection)) {
				cardHolderAccountSelection.setParent(this);
				cardHolderAccountSelection.open();
			}
		} catch (STSCardReaderException e) {
			close();
			throw new STSTerminalException("unable to open, reader", e);
		} catch (STSBusinessLogicException e) {
			close();
			throw new STSTerminalException("unable to open, business logic", e);
		} catch (STSTerminalException e) {
			close();
			throw e;
		}
		state = true;
	}

	/**
	 * Loads the registry from the parameter file (a path, or a name in the current directory).
	 */
	public void openRegistry(String parameterFile) throws STSTerminalException {
		try {
			registry = new STSRegistry();
			registry.open(parameterFile);
		} catch (STSRegistryException e) {
			throw new STSTerminalException("unable to open registry " + parameterFile, e);
		}
	}

	/**
	 * Closes every component opened, in the reverse order, and drops those open() created;
	 * the ones handed in with setXxx() stay set. Then closes the registry. Never throws.
	 */
	public void close() {
		for (int i = opened.size() - 1; i >= 0; i--) {
			Object component = opened.elementAt(i);
			try {
				if (component instanceof STSCardHolderLanguageSelection) ((STSCardHolderLanguageSelection)component).close();
				else if (component instanceof STSCardHolderAccountSelection) ((STSCardHolderAccountSelection)component).close();
				else if (component instanceof STSCardHolderSelection) ((STSCardHolderSelection)component).close();
				else if (component instanceof STSBusinessLogic) ((STSBusinessLogic)component).close();
				else if (component instanceof STSPinVerification) ((STSPinVerification)component).close();
				else if (component instanceof STSSmartCardReader) ((STSSmartCardReader)component).close();
				else if (component instanceof STSCardHolderDisplay) ((STSCardHolderDisplay)component).close();
				else if (component instanceof STSCardHolderKeyPad) ((STSCardHolderKeyPad)component).close();
				else if (component instanceof STSMagStripeReader) ((STSMagStripeReader)component).close();
			} catch (Exception e) {
				if (logging != null) logging.log(this, 0, 0, "STSTerminal.close(): " + e.toString());
			}
		}
		opened.removeAllElements();

		if (created.contains(logging)) logging = null;
		if (created.contains(smartCardReader)) smartCardReader = null;
		if (created.contains(cardHolderDisplay)) cardHolderDisplay = null;
		if (created.contains(cardHolderKeyPad)) cardHolderKeyPad = null;
		if (created.contains(magStripeReader)) magStripeReader = null;
		if (created.contains(pinVerification)) pinVerification = null;
		if (created.contains(pinProgress)) pinProgress = null;
		if (created.contains(cardPaymentSystem)) cardPaymentSystem = null;
		if (created.contains(cardHolderSelection)) cardHolderSelection = null;
		if (created.contains(cardHolderLanguageSelection)) cardHolderLanguageSelection = null;
		if (created.contains(cardHolderAccountSelection)) cardHolderAccountSelection = null;
		created.removeAllElements();
		instances.clear();

		// the plug-ins register their sources again at the next open
		displayMessageSources.removeAllElements();
		if (registry != null) registry.close();
		state = false;
	}

	/**
	 * Hook run after the smart card reader is opened.
	 */
	public void startSmartCardReader() throws STSTerminalException {
	}

	/**
	 * Hook run after the cardholder display is opened.
	 */
	public void startCardHolderDisplay() throws STSTerminalException {
	}

	/**
	 * Returns the component to use in a role: the one handed in, else an object of the class
	 * set with setClassXxx(), else of the class named in the parameter file, else null. An
	 * object already created for another role with the same class name is used again.
	 */
	private Object create(Object current, String className, String registryClassName, String interfaceName) throws STSTerminalException {
		if (current != null) {
			// handed in: other roles naming its class share it
			if (!instances.containsKey(current.getClass().getName()))
				instances.put(current.getClass().getName(), current);
			return current;
		}
		String name = (className != null) ? className : registryClassName;
		if (name == null || name.trim().length() == 0) return null;
		name = name.trim();

		Object object = instances.get(name);
		try {
			Class theClass = (object != null) ? object.getClass() : Class.forName(name);
			if (!Class.forName(interfaceName).isAssignableFrom(theClass))
				throw new STSTerminalException("class " + name + " does not implement " + interfaceName);
			if (object == null) {
				object = theClass.newInstance();
				instances.put(name, object);
				created.addElement(object);
			}
		} catch (STSTerminalException e) {
			throw e;
		} catch (Exception e) {
			throw new STSTerminalException("could not instantiate class " + name, e);
		}
		return object;
	}

	/**
	 * True when the component exists and has not been set up yet (one object in several roles
	 * is set up once); the component is then recorded for close().
	 */
	private boolean start(Object component) {
		if (component == null) return false;
		for (int i = 0; i < opened.size(); i++)
			if (opened.elementAt(i) == component) return false;
		opened.addElement(component);
		return true;
	}

	//------------------------------------------------------ display messages
	/**
	 * Registers a display message source: the terminal's display message listeners receive
	 * the messages it shows.
	 */
	public void addDisplayMessageSource(DisplayMessageListenersManager source) {
		if (displayMessageSources.contains(source)) return;
		displayMessageSources.addElement(source);
		for (int i = 0; i < displayMessageListeners.size(); i++)
			source.addDisplayMessageListener((DisplayMessageListener)displayMessageListeners.elementAt(i));
	}

	/**
	 * Adds a listener to every display message source, present and to come.
	 */
	public void addDisplayMessageListener(DisplayMessageListener listener) {
		if (displayMessageListeners.contains(listener)) return;
		displayMessageListeners.addElement(listener);
		for (int i = 0; i < displayMessageSources.size(); i++)
			((DisplayMessageListenersManager)displayMessageSources.elementAt(i)).addDisplayMessageListener(listener);
	}

	public void removeDisplayMessageListener(DisplayMessageListener listener) {
		displayMessageListeners.removeElement(listener);
		for (int i = 0; i < displayMessageSources.size(); i++)
			((DisplayMessageListenersManager)displayMessageSources.elementAt(i)).removeDisplayMessageListener(listener);
	}

	//------------------------------------------------------------------ debug
	/**
	 * The stream the drivers write their debug traces to.
	 */
	public PrintStream getDebugFileOutputStream() {
		return debugFileOutputStream;
	}

	public void debugTime(String message) {
		debugFileOutputStream.println(new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()) + " " + message);
	}

	public void debugBytes(String message, byte[] data) {
		debugTime(message + ((data == null) ? "null" : STSPacking.fromPackedByteSpaced(data, 0, data.length)));
	}

	public void debugError(String message, Throwable error) {
		debugTime(message + ": " + error.toString());
	}

	//------------------------------------------------------------------- data
	public Hashtable getTerminalData() { return terminalData; }

	public Hashtable getIccData() { return iccData; }

	public Hashtable getIssuerData() { return issuerData; }

	/**
	 * The object that tells the point of sale when the card's application data has been read.
	 */
	public STSReadApplicationDataProgress getReadApplicationDataEventSource() { return readApplicationDataProgress; }

	//------------------------------------------------------------ class names
	public void setClassLogging(String className) { classLogging = className; }
	public String getClassLogging() { return classLogging; }

	public void setClassSmartCardReader(String className) { classSmartCardReader = className; }
	public String getClassSmartCardReader() { return classSmartCardReader; }

	public void setClassCardHolderDisplay(String className) { classCardHolderDisplay = className; }
	public String getClassCardHolderDisplay() { return classCardHolderDisplay; }

	public void setClassCardHolderKeyPad(String className) { classCardHolderKeyPad = className; }
	public String getClassCardHolderKeyPad() { return classCardHolderKeyPad; }

	public void setClassMagStripeReader(String className) { classMagStripeReader = className; }
	public String getClassMagStripeReader() { return classMagStripeReader; }

	public void setClassCardPaymentSystem(String className) { classCardPaymentSystem = className; }
	public String getClassCardPaymentSystem() { return classCardPaymentSystem; }

	public void setClassPinVerification(String className) { classPinVerification = className; }
	public String getClassPinVerification() { return classPinVerification; }

	public void setClassPinProgress(String className) { classPinProgress = className; }
	public String getClassPinProgress() { return classPinProgress; }

	//------------------------------------------------------------- components
	// Components can only be handed in while the terminal is closed.
	private void checkClosed(String what) throws STSTerminalException {
		if (state) throw new STSTerminalException("cannot set the " + what + " of an open terminal");
	}

	public void setLogging(STSLogging logging) throws STSTerminalException { checkClosed("logging"); this.logging = logging; }
	public STSLogging getLogging() { return logging; }

	public void setSmartCardReader(STSSmartCardReader smartCardReader) throws STSTerminalException { checkClosed("smart card reader"); this.smartCardReader = smartCardReader; }
	public STSSmartCardReader getSmartCardReader() { return smartCardReader; }

	public void setCardHolderDisplay(STSCardHolderDisplay cardHolderDisplay) throws STSTerminalException { checkClosed("cardholder display"); this.cardHolderDisplay = cardHolderDisplay; }
	public STSCardHolderDisplay getCardHolderDisplay() { return cardHolderDisplay; }

	public void setCardHolderKeyPad(STSCardHolderKeyPad cardHolderKeyPad) throws STSTerminalException { checkClosed("cardholder keypad"); this.cardHolderKeyPad = cardHolderKeyPad; }
	public STSCardHolderKeyPad getCardHolderKeyPad() { return cardHolderKeyPad; }

	public void setMagStripeReader(STSMagStripeReader magStripeReader) throws STSTerminalException { checkClosed("magnetic stripe reader"); this.magStripeReader = magStripeReader; }
	public STSMagStripeReader getMagStripeReader() { return magStripeReader; }

	public void setCardPaymentSystem(STSBusinessLogic cardPaymentSystem) throws STSTerminalException { checkClosed("card payment system"); this.cardPaymentSystem = cardPaymentSystem; }
	public STSBusinessLogic getCardPaymentSystem() { return cardPaymentSystem; }

	public void setPinVerification(STSPinVerification pinVerification) throws STSTerminalException { checkClosed("PIN verification"); this.pinVerification = pinVerification; }
	public STSPinVerification getPinVerification() { return pinVerification; }

	public void setPinProgress(STSPinProgress pinProgress) throws STSTerminalException { checkClosed("PIN progress"); this.pinProgress = pinProgress; }
	public STSPinProgress getPinProgress() { return pinProgress; }

	public STSCardHolderAccountSelection getCardHolderAccountSelection() { return cardHolderAccountSelection; }

	public void setCardHolderSelectionProgress(STSCardHolderSelectionProgress progress) throws STSTerminalException { checkClosed("cardholder selection progress"); cardHolderSelectionProgress = progress; }
	public STSCardHolderSelectionProgress getCardHolderSelectionProgress() { return cardHolderSelectionProgress; }

	public void setCardHolderLanguageSelectionProgress(STSCardHolderLanguageSelectionProgress progress) throws STSTerminalException { checkClosed("cardholder language selection progress"); cardHolderLanguageSelectionProgress = progress; }
	public STSCardHolderLanguageSelectionProgress getCardHolderLanguageSelectionProgress() { return cardHolderLanguageSelectionProgress; }

	public void setReadApplicationDataProgress(STSReadApplicationDataProgress progress) throws STSTerminalException { checkClosed("read application data progress"); readApplicationDataProgress = progress; }
	public STSReadApplicationDataProgress getReadApplicationDataProgress() { return readApplicationDataProgress; }

	public void setCardHolderAccountSelectionProgress(STSCardHolderAccountSelectionProgress progress) throws STSTerminalException { checkClosed("cardholder account selection progress"); cardHolderAccountSelectionProgress = progress; }
	public STSCardHolderAccountSelectionProgress getCardHolderAccountSelectionProgress() { return cardHolderAccountSelectionProgress; }

	//------------------------------------------------------- default progress
	/**
	 * Used while the point of sale follows no selection: it leaves every choice to the
	 * cardholder dialogue and keeps its result.
	 */
	private static class DefaultProgress implements STSCardHolderSelectionProgress, STSCardHolderLanguageSelectionProgress,
			STSReadApplicationDataProgress, STSCardHolderAccountSelectionProgress {

		public Object cardHolderSelectionStarted(Vector candidateList, byte[] languagePreference, int issuerCodeTableIndex, int timeOut) {
			return null;
		}

		public Object cardHolderSelectionComplete(Object aid, Vector candidateList) {
			return aid;
		}

		public Vector languageSelectionStarted(Vector supportedLanguages, byte[] languagePreference, int issuerCodeTableIndex, int timeOut) {
			return supportedLanguages;
		}

		public String languageSelectionComplete(String language, Vector supportedLanguages, byte[] languagePreference, int issuerCodeTableIndex) {
			return language;
		}
	}
}
//--------------------------- end of STSTerminal class -------------------------
