package jpos;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.DirectIOListener;
import jpos.events.ErrorEvent;
import jpos.events.ErrorListener;
import jpos.events.OutputCompleteEvent;
import jpos.events.OutputCompleteListener;
import jpos.events.StatusUpdateEvent;
import jpos.events.StatusUpdateListener;
import jpos.services.EventCallbacks;

import sts.applicationlogic.STSTransactionException;
import sts.businesslogic.STSBusinessLogic;
import sts.businesslogic.STSBusinessLogicException;
import sts.businesslogic.STSCardHolderAccountSelectionProgress;
import sts.businesslogic.STSCardHolderLanguageSelectionProgress;
import sts.businesslogic.STSCardHolderSelectionProgress;
import sts.businesslogic.STSEMVAPACSDataAccess1;
import sts.businesslogic.STSEMVTerminal;
import sts.businesslogic.STSPinProgress;
import sts.businesslogic.STSPinVerification;
import sts.businesslogic.STSPos;
import sts.businesslogic.STSReadApplicationDataProgress;
import sts.businesslogic.STSTerminal;
import sts.businesslogic.STSTerminalException;
import sts.common.STSBerTlv;
import sts.common.STSBerTlvException;
import sts.common.STSConstants;
import sts.common.STSEMVConstants;
import sts.common.STSEvent;
import sts.common.STSEventListener;
import sts.common.STSLanguageUtilities;
import sts.common.STSPacking;
import sts.common.STSPackingException;
import sts.common.STSRegistryException;
import sts.common.Versioned;
import sts.drivers.cardholder.STSCardHolderDisplay;
import sts.drivers.cardholder.STSCardHolderKeyPad;
import sts.drivers.cardholder.STSCardReaderException;
import sts.drivers.cardholder.STSMagStripeReader;
import sts.drivers.cardholder.STSSmartCardReader;
import sts.drivers.common.STSSerialPortConstants;
import sts.drivers.common.displaymessage.DisplayMessageElement_prompt;
import sts.drivers.common.displaymessage.DisplayMessageImpl;
import sts.drivers.common.displaymessage.DisplayMessageListenersManager;
import sts.logging.STSLogging;

/**
 * JavaPOS implementation of the EMVELINK device.
 *
 */
public class EMVELINK
		implements STSTransactionType,
				   EMVELINKControl14,    JposConst,  STSConstants,
		STSEMVConstants,      STSPos,     STSSerialPortConstants
{
	/* ===========================================================
	 *                       new version
	 * ===========================================================
	 */

	private static final String version = "STS EMVELINK 6.60 06/08/2009";

	/**
	 * Device control description.
	 */
	protected static final String deviceControlDescription = "EMVELINK Device Control";

	/**
	 * Device control version.
	 */
	protected static final int deviceControlVersion = 1004000;

	/**
	 * Interface that every transaction type class must implement.
	 */
	static private final String ITRANSACTIONTYPE = "jpos.STSTransactionType";

	/* ===========================================================
	 *                       POS Object
	 * ===========================================================
	 */
	/**
	 * <p/>
	 * The POS Object is to be used if this service has an association with a POS
	 * device that is currently supported by POS devices. If this is the case then there
	 * are different ways for controls to interact better.
	 * <p/>
	 * we will ignore this field
	 * <p/>
	 * Example: The service must know who the MSR buddy is, with whom the keyboard device
	 * has to interact is at design time not available.
	 */
	public Object pos;

	/* ===========================================================
	 *                       callback Section
	 * ===========================================================
	 */

	/**
	 * List of DirectIOListeners - it is used to store Listeners and ensferwork to fire the
	 * DirectIOEvent - those events are mandatory by JavaPOS standard
	 */
	protected Vector directIOListeners;

	/**
	 * List of ErrorListeners - it is used to store Listeners and ensferwork to fire the
	 * ErrorEvent - those events are mandatory by JavaPOS standard
	 */
	protected Vector errorListeners;

	/**
	 * List of OutputCompleteListeners - it is used to store Listeners and ensferwork to fire the
	 * outputcomplete - those events are mandatory by JavaPOS standard
	 */
	protected Vector outputCompleteListeners;

	/**
	 * List of StatusUpdateListeners - it is used to store Listeners and ensferwork to fire the
	 * StatusUpdateEvent - those events are mandatory by JavaPOS standard
	 */
	protected Vector statusUpdateListeners;

	/* ===========================================================
	 *                        DisplayMessage Handling Section
	 * ===========================================================
	 */
	/**
	 * All the DisplayMessage related handling code are encapsulated in the DisplayMessageListenersManager.
	 */
	private final DisplayMessageListenersManager displayMessageListenersManager;

	/* ===========================================================
	 *        special attributes 4 sts
	 * ===========================================================
	 */

	/**
	 * Vector that contains all the registered transaction types of the control
	 */
	private Vector allTransactionTypes;

	/**
	 * Vector that contains all the properties of the registered transactions
	 * at the same index as the registered transactions
	 */
	private Vector transactionTypesProperties;

	/**
	 * The transaction type selected for the next transaction
	 */
	private STSTransactionType selectedTransactionType;

	/* ===========================================================
	 *        device control csr
	 * ===========================================================
	 */

	/**
	 * CapAuthorizeCompletion - This EMVELINK device does support
	 * "completion" authorisation messages.
	 */
	protected boolean capAuthorizeCompletion;

	/**
	 * CapAuthorizePreSales - This EMVELINK device does support
	 * "presales" authorisation messages.
	 */
	protected boolean capAuthorizePreSales;

	/**
	 * capAuthorizeRefund - This EMVELINK device does support
	 * "refund" authorisation messages.
	 */
	protected boolean capAuthorizeRefund;

	/**
	 * capAuthorizeVoid - This EMVELINK device does support
	 * "void" authorisation messages.
	 */
	protected boolean capAuthorizeVoid;

	/**
	 * capAuthorizeVoidPin - This EMVELINK device does support
	 * "voidOnlinePIN" authorisation messages.
	 */
	protected boolean capAuthorizeVoidPin;

	/**
	 * capAuthorizeVoidPreSales - This EMVELINK device does support
	 * "voidPreSales" authorisation messages.
	 */
	protected boolean capAuthorizeVoidPreSales;

	/**
	 * capCardHolderDisplay - This EMVELINK device does support
	 * the cardholder display.
	 */
	protected boolean capCardHolderDisplay;

	/**
	 * capCardHolderKeyPad - This EMVELINK device does support
	 * "getKey(time-out)" methods.
	 */
	protected boolean capCardHolderKeyPad;

	/**
	 * capCardHolderPIN - This EMVELINK device does support
	 * "transactionPINData" properties.
	 */
	protected boolean capCardHolderPIN;

	/**
	 * capCheckCard - This EMVELINK device does support th checkCard()
	 * methods.
	 */
	protected boolean capCheckCard;

	/**
	 * capMagStripeReader - This EMVELINK device does support
	 * CardData.
	 */
	protected boolean capMagStripeReader;

	/**
	 * capPowerReporting - device power correspond to JavaPOS
	 * constant JPOS_PR_NONE = 0; JPOS_PR_STANDARD = 1; JPOS_PR_ADVANCED = 2;
	 */
	protected int capPowerReporting;

	/**
	 * state - device state correspond to JavaPOS
	 * constant JPOS_S_CLOSED = 1; JPOS_S_IDLE = 2; JPOS_S_BUSY = 3; JPOS_S_ERROR = 4;
	 */
	protected int state = JPOS_S_CLOSED;

	/**
	 * claimed - boolean value. True if the device is claimed. False if the device is released.
	 */
	protected boolean claimed;

	/**
	 * asyncMode - boolean value. True if the device is in asynchronous mode. False if the device is in synchronous mode.
	 */
	protected boolean asyncMode;

	/**
	 * freezeEvents - boolean value. True if events are being reported, otherwise
	 * events are not being reported to the application.
	 */
	protected boolean freezeEvents;

	/**
	 * keyedCardDetails -
	 */
	protected String keyedCardDetails = "";

	/**
	 * powerState - value assigned upon integration that describes the power state of the underlying device.
	 */
	protected int powerState;

	/**
	 * powerNotify - value of the PowerNotify property.
	 */
	protected int powerNotify;

	/**
	 * deviceServiceVersion - device service version
	 */
	protected int deviceServiceVersion;

	/**
	 * transactionPINData -
	 */
	protected byte[] transactionPINData = new byte[0];

	/**
	 * physicalDeviceName - device name
	 */
	protected String physicalDeviceName = "";

	/**
	 * checkHealthText - text retrieved by the most recent call to checkHealth
	 */
	protected String checkHealthText = "";

	/**
	 * deviceServiceDescription - device service driver description
	 */
	protected String deviceServiceDescription = "";

	/**
	 * chipStripeOrKeyed - how the card data is to be entered (chip, stripe or keyed).
	 */
	protected int chipStripeOrKeyed;

	/**
	 * physicalDeviceDescription - device description
	 */
	protected String physicalDeviceDescription = "";

	/**
	 * deviceEnabled - boolean value. True if the device has been successfully enabled.
	 */
	protected boolean deviceEnabled;

	/**
	 * outputID - value of the OutputID property
	 */
	protected int outputID;

	/**
	 * deviceVersion14 - device version
	 */
	protected static final int deviceVersion14 = 1004000;

	/**
	 * Holds the eventcallbacks for this instance -  set by open()
	 */
	public EMVELINKCallbacks callbacks;

	/**
	 * Listener forwarding smart card reader events as status update events
	 */
	protected cardActionListener smartCardActionListenerX = new cardActionListener();

	/**
	 * Listener forwarding smart card reader IO events as direct IO events
	 */
	protected directIOListener smartCardActionListenerY = new directIOListener();

	/* ===========================================================
	 *        constructor section
	 * ===========================================================
	 */

	/**
	 * Create the control associated with the given POS object.
	 *
	 * @param pos - the associated POS object
	 */
	public EMVELINK(Object pos)
	{
		// this() runs first, so all listener and transaction vectors exist before pos is stored.
		this();
		this.pos = pos;
	}

	/**
	 * Create the control with its default capabilities and a new EMV terminal.
	 */
	public EMVELINK()
	{
		// Capabilities start at these defaults; open() later replaces capAuthorizeVoidPin.
		directIOListeners = new Vector();
		errorListeners = new Vector();
		outputCompleteListeners = new Vector();
		statusUpdateListeners = new Vector();
		displayMessageListenersManager = new DisplayMessageListenersManager();
		allTransactionTypes = new Vector();
		transactionTypesProperties = new Vector();
		capAuthorizeCompletion = true;
		capAuthorizePreSales = false;
		capAuthorizeRefund = false;
		capAuthorizeVoid = true;
		capAuthorizeVoidPin = true;
		capAuthorizeVoidPreSales = false;
		capCardHolderDisplay = false;
		capCardHolderKeyPad = false;
		capCardHolderPIN = false;
		capCheckCard = false;
		capMagStripeReader = false;
		capPowerReporting = 0;
		claimed = false;
		deviceEnabled = false;
		// The terminal is created here rather than in open(), so the driver and class setters can
		// be used before open().
		terminal = new STSEMVTerminal(this);
		terminalDataset = "";
	}

	/* ===========================================================
	 *        getter setter section
	 * ===========================================================
	 */

	/* ===== getCapPowerReporting ===== */

	/**
	 * Return the value of the PowerReporting capability.
	 *
	 * @return The value of PowerReporting capability - JavaPOS constants
	 */
	public int getCapPowerReporting()
	{
		return capPowerReporting;
	}

	/* ===== getcapAuthorizeCompletion ===== */

	/**
	 * Return the value of the AuthorizeCompletion capability.
	 *
	 * @return The value of AuthorizeCompletion capability
	 */
	public boolean getCapAuthorizeCompletion()
	{
		return capAuthorizeCompletion;
	}

	/* ===== getcapAuthorizePreSales ===== */

	/**
	 * Return the value of the AuthorizePreSales capability.
	 *
	 * @return The value of AuthorizePreSales capability
	 */
	public boolean getCapAuthorizePreSales()
	{
		return capAuthorizePreSales;
	}

	/* ===== getcapAuthorizeRefund ===== */

	/**
	 * Return the value of the AuthorizeRefund capability.
	 *
	 * @return The value of AuthorizeRefund capability
	 */
	public boolean getCapAuthorizeRefund()
	{
		return capAuthorizeRefund;
	}

	/* ===== getCapAuthorizeVoid ===== */

	/**
	 * Return the value of the AuthorizeVoid capability.
	 *
	 * @return The value of CapAuthorizeVoid capability
	 */
	public boolean getCapAuthorizeVoid()
	{
		return capAuthorizeVoid;
	}

	/* ===== getCapAuthorizeVoidPin ===== */

	/**
	 * Return the value of the AuthorizePin capability.
	 *
	 * @return The value of AuthorizePin capability
	 */
	public boolean getCapAuthorizePin()
	{
		// Reads the same field as getCapAuthorizeVoidPin.
		return capAuthorizeVoidPin;
	}


	/**
	 * Return the value of the AuthorizePin capability.
	 *
	 * @return The value of AuthorizePin capability
	 */
	public boolean getCapAuthorizeVoidPin()
	{
		return capAuthorizeVoidPin;
	}


	/* ===== getcapAuthorizeVoidPreSales ===== */

	/**
	 * Return the value of the AuthorizeVoidPreSales capability.
	 *
	 * @return The value of AuthorizeVoidPreSales capability
	 */
	public boolean getCapAuthorizeVoidPreSales()
	{
		return capAuthorizeVoidPreSales;
	}

	/* ===== getcapCheckCard ===== */

	/**
	 * Return the value of the CheckCard capability.
	 *
	 * @return The value of CheckCard capability
	 */
	public boolean getCapCheckCard()
	{
		return capCheckCard;
	}

	/* ===== getcapCardHolderKeyPad ===== */

	/**
	 * Return the value of the CardHolderKeyPad capability.
	 *
	 * @return The value of CardHolderKeyPad capability
	 */
	public boolean getCapCardHolderKeyPad()
	{
		return capCardHolderKeyPad;

	}

	/* ===== getcapCardHolderDisplay ===== */

	/**
	 * Return the value of the CardHolderDisplay capability.
	 *
	 * @return The value of CardHolderDisplay capability
	 */
	public boolean getCapCardHolderDisplay()
	{
		return capCardHolderDisplay;

	}

	/* ===== getcapMagStripeReader ===== */

	/**
	 * Return the value of the MagStripeReader capability.
	 *
	 * @return The value of MagStripeReader capability
	 */
	public boolean getCapMagStripeReader()
	{
		return capMagStripeReader;
	}

	/* ===== getcapCardHolderPIN ===== */

	/**
	 * Return the value of the CardHolderPIN capability.
	 *
	 * @return The value of CardHolderPIN capability
	 */
	public boolean getCapCardHolderPIN()
	{
		return capCardHolderPIN;
	}

	/**
	 * return the build report of the current terminal implementation
	 *
	 * @return Parameter string containing value.
	 */
	public String getEMVBuildReport()
			throws JposException
	{
		if(state == JPOS_S_CLOSED)
		{
			throw new JposException(JPOS_E_CLOSED, "Control not opened (Need property files for getEMVBuildReport()).4");
		}
		return terminal.getBuild();
	}

	/**
	 * return the build checksum of the current terminal implementation
	 *
	 * @return Parameter string containing value.
	 */
	public String getEMVBuildChecksum()
			throws JposException
	{
		if(state == JPOS_S_CLOSED)
		{
			throw new JposException(JPOS_E_CLOSED, "Control not opened (Need property files for getEMVBuildReport()).4");
		}
		try
		{
			// For example, "Build 1\nChecksum: 1A2B\nmore" is joined to "Build 1 Checksum: 1A2B"
			// and yields "1A2B". A report with fewer than two line breaks fails the substring and
			// becomes JPOS_E_FAILURE.
			String buildReport = terminal.getBuild();
			// assume that the first two lines hold the build info
			int ix = buildReport.indexOf('\n');
			ix = buildReport.indexOf('\n', ix + 1);
			buildReport = buildReport.substring(0, ix);
			// join the lines into one
			buildReport = buildReport.replace('\n', ' ');
			String startDelimiter = "Checksum: ";
			ix = buildReport.indexOf(startDelimiter);
			// get the tokens that contain the value
			buildReport = buildReport.substring(ix + startDelimiter.length(), buildReport.length());
			// strip the leading and trailing white space
			String result = buildReport.trim();
			return result;
		}
		catch(Exception e)
		{
			throw new JposException(JPOS_E_FAILURE, "Error getting build checksum (" + e.getMessage() + ")" + TE_SEV4);
		}
	}

	/**
	 * Return the value of the CheckHealthText property.
	 *
	 * @return Parameter string containing value.
	 */
	public String getCheckHealthText()
	{
		return checkHealthText;
	}

	/* ===== getClaimed ===== */

	/**
	 * Return the value of the Claimed property.
	 *
	 * @return The value of Claimed property
	 */
	public boolean getClaimed()
	{
		return claimed;
	}

	/**
	 * Swich the listeners when the deviceEnable property is altered
	 *
	 * @param on - the new state
	 */
	public void setCardEvents(boolean on)
	{
		// Adds or removes this control's status listener and, when a transaction exists, the
		// transaction's own listener. The IO listener is left as it is. Without a smart card
		// reader, nothing happens.
		if(on == false)
		{
			if(terminal.smartCardReader != null)
			{
				if(smartCardActionListenerX != null)
				{
					terminal.smartCardReader.removeEventListener(smartCardActionListenerX);
				}
				if(terminal.transaction != null)
				{
					if(terminal.transaction.smartCardActionListenerX != null)
					{
						terminal.smartCardReader.removeEventListener(terminal.transaction.smartCardActionListenerX);
					}
				}
			}
		}
		else
		{
			if(terminal.smartCardReader != null)
			{
				if(smartCardActionListenerX != null)
				{
					// Removing before adding keeps a single registration when the listener was
					// already attached.
					terminal.smartCardReader.removeEventListener(smartCardActionListenerX);
					terminal.smartCardReader.addEventListener(smartCardActionListenerX);
				}
				if(terminal.transaction != null)
				{
					if(terminal.transaction.smartCardActionListenerX != null)
					{
						terminal.smartCardReader.removeEventListener(terminal.transaction.smartCardActionListenerX);
						terminal.smartCardReader.addEventListener(terminal.transaction.smartCardActionListenerX);
					}
				}
			}
		}
	}

	/**
	 * Disable or enable the EMVT Terminal / Card Reader
	 *
	 * @param deviceEnabled - the new state of the device
	 */
	public void setDeviceEnabled(boolean deviceEnabled)
			throws JposException
	{
		try
		{
			// Only an IDLE, claimed control may change DeviceEnabled.
			if(state == JPOS_S_CLOSED)
			{
				throw new JposException(JPOS_E_CLOSED, "Control not opened" + SE_SEV3);
			}
			if(state == JPOS_S_BUSY)
			{
				throw new JposException(JPOS_E_BUSY, "Control is busy" + SE_SEV3);
			}
			if(state == JPOS_S_ERROR)
			{
				throw new JposException(JPOS_E_FAILURE, "Control has error" + SE_SEV3);
			}
			if(claimed == false)
			{
				throw new JposException(JPOS_E_NOTCLAIMED, "Control not claimed" + SE_SEV3);
			}
			if(deviceEnabled == true)
			{
				if(terminal.smartCardReader != null)
				{
					// Removing before adding leaves exactly one registration of each listener,
					// whether or not it was already attached. Repeated enables therefore do not
					// forward each reader event twice.
					terminal.smartCardReader.removeIOEventListener(smartCardActionListenerY);
					terminal.smartCardReader.removeEventListener(smartCardActionListenerX);
					terminal.smartCardReader.addEventListener(smartCardActionListenerX);
					terminal.smartCardReader.addIOEventListener(smartCardActionListenerY);
				}
				terminal.enable();
			}
			else
			{
				if(terminal.smartCardReader != null)
				{
					terminal.smartCardReader.removeEventListener(smartCardActionListenerX);
				}
				if(terminal.smartCardReader != null)
				{
					terminal.smartCardReader.removeIOEventListener(smartCardActionListenerY);
				}
				terminal.disable();
				if(terminal.cardHolderDisplay != null)
				{
					// set the display to standby
					terminal.cardHolderDisplay.displayText(0x01, 0x01, "", true);
				}
			}
			// The property changes only after the terminal call succeeds. An STSTerminalException
			// keeps the previous value and becomes JPOS_E_FAILURE.
			this.deviceEnabled = deviceEnabled;
		}
		catch(STSTerminalException e)
		{
			throw new JposException(JPOS_E_FAILURE, "could not " + (deviceEnabled ? "enable" : "disable") + " terminal" + SE_SEV3);
		}
	}

	/**
	 * Return the value of the DeviceEnabled property.
	 *
	 * @return The value of DeviceEnabled property
	 */
	public boolean getDeviceEnabled()
	{
		return deviceEnabled;
	}

	/**
	 * Mutator method for freezeEvents property
	 *
	 * @param freezeEvents - new state of the freezeEvents property
	 */
	public void setFreezeEvents(boolean freezeEvents)
	{
		this.freezeEvents = freezeEvents;
	}

	/* ===== getFreezeEvents ===== */

	/**
	 * Return the value of the FreezeEvents property.
	 *
	 * @return The value of FreezeEvents property
	 */
	public boolean getFreezeEvents()
	{
		return freezeEvents;
	}

	/* ===== getOutputID ===== */

	/**
	 * Return the value of the OutputID property.
	 *
	 * @return The value of OutputID property
	 */
	public int getOutputID()
	{
		return outputID;
	}

	/**
	 * Mutator method for powerNotify
	 *
	 * @param powerNotify - new state of the powerNotify property
	 */
	public void setPowerNotify(int powerNotify)
	{
		this.powerNotify = powerNotify;
	}

	/* ===== getPowerNotify ===== */

	/**
	 * Return the value of the PowerNotify property.
	 *
	 * @return The value of PowerNotify property
	 */
	public int getPowerNotify()
	{
		return powerNotify;
	}

	/* ===== getPowerState ===== */

	/**
	 * Return the value of the PowerState property.
	 *
	 * @return The value of PowerState property
	 */
	public int getPowerState()
	{
		return powerState;
	}

	/* ===== getState ===== */

	/**
	 * Return the value of the State property.
	 *
	 * @return The value of State property
	 */
	public int getState()
	{
		return state;
	}

	/* ===========================================================
	 *        get release-number
	 * ===========================================================
	 */

	/**
	 * Implementation of the OCF-conform method getVersion().
	 *
	 * @return constant string containing the current version.
	 */
	public String getVersion()
	{
		return version;
	}

	/**
	 * Implementation of the OCF-conform method getSmartNSReleaseVersion().
	 *
	 * @return constant string containing the current SmartNS version.
	 */
	public static String getSmartNSReleaseVersion()
	{
		final StringBuffer version = new StringBuffer();

		// SmartNS code on top!!!

		appendVersion(version, "SmartNS", "sts.common.STSSmartNSVersion", true);
		appendVersion(version, "Emvelink", "sts.businesslogic.STSEmvelinkVersion", true);
		appendEMVKernelVersion(version, "STS EMV Kernel", "sts.applicationlogic.STSEMVKernelVersion", true);
		appendVersion(version, "Hostlink", "sts.applicationlogic.STSHostlinkVersion", true);
		appendVersion(version, "Wiclink", "sts.applicationlogic.STSWICLinkVersion", true);
		appendVersion(version, "Drivers", "sts.drivers.cardholder.STSDriversVersion", true);
		appendVersion(version, "B-PAD Security Module", "sts.drivers.cardholder.BpadLLevelDriverSecurityModuleVersion", true);
		appendVersion(version, "On-Line PIN Module", "sts.businesslogic.STSOnlinePINVersion", true);
		appendVersion(version, "OCF Driver", "opencard.STSOpenCardFrameworkVersion", true);
		appendVersion(version, "Sagem Driver", "dk.sagem.stsapi.STSSagemVersion", true);
		appendVersion(version, "SmartNS Msg Interface", "sts.msginterface.STSMsgInterfaceVersion", true);
		appendVersion(version, "SmartNS XML Interface", "sts.msginterface.xml.STSXMLInterfaceVersion", true);
		appendVersion(version, "Virtual Pin Pad","sts.drivers.cardholder.STSVirtualPinPadVersion",true);
		// This entry keeps its full version; every other entry is cut to one digit after the dot.
		appendVersion(version, "Xerces (minimal) XML Parser", "sts.STSXercesVersion", false);
		appendVersion(version, "Java Test Harness", "ApproveEMVELINK", true);

		return version.toString();
	}

	private static void appendVersion(final StringBuffer buf, final String name, final String classname, final boolean majorVersionOnly)
	{
		// Each entry reads "[version] ", or "[name: Missing] " when the class cannot be loaded or
		// created.
		buf.append('[');
		try
		{
			buf.append(getVersionForClass(classname, majorVersionOnly));
		}
		catch(final STSRegistryException e)
		{
			appendMissing(buf, name);
		}
		buf.append(']');
		buf.append(' ');
	}

	private static void appendEMVKernelVersion(final StringBuffer buf, final String name, final String classname, final boolean majorVersionOnly)
	{
		buf.append('[');
		try
		{
			buf.append(getVersionForClass(classname, majorVersionOnly));
		}
		catch(final STSRegistryException e)
		{
			// Falls back to the static getVersion() of STSEMVApplicationLogic. Unlike the other
			// entries, this one then reads "[name version] ".
			try
			{
				final String version = getVersionPartFromString(getVersionFromStaticMethod("sts.applicationlogic.STSEMVApplicationLogic", majorVersionOnly));
				buf.append(name);
				buf.append(' ');
				buf.append(version);
			}
			catch(STSRegistryException ex)
			{
				appendMissing(buf, name);
			}
		}
		buf.append(']');
		buf.append(' ');
	}

	private static void appendMissing(final StringBuffer buf, final String name)
	{
		buf.append(name);
		buf.append(": Missing");
	}

	private static String getVersionForClass(final String classname, final boolean majorVersionOnly)
			throws STSRegistryException
	{
		try
		{
			// The class needs an accessible no-argument constructor, and its instance must be
			// Versioned.
			return formatVersionNumber(((Versioned)Class.forName(classname).newInstance()).getVersion(), majorVersionOnly);
		}
		catch(final ClassNotFoundException ex)
		{
			throw new STSRegistryException("No such class: " + ex);
		}
		catch(final IllegalAccessException ex)
		{
			throw new STSRegistryException("Cannot access class: " + ex);
		}
		catch(final InstantiationException ex)
		{
			throw new STSRegistryException("Failed to create class: " + ex);
		}
	}

	private static String getVersionFromStaticMethod(final String classname, final boolean majorVersionOnly)
			throws STSRegistryException
	{
		try
		{
			// invoke(null) requires getVersion to be a public static method without arguments.
			final String emvVersion = (String)Class.forName(classname).getMethod("getVersion").invoke(null);
			return formatVersionNumber(emvVersion, majorVersionOnly);
		}
		catch(ClassNotFoundException ex)
		{
			throw new STSRegistryException("No such class: "+ex);
		}
		catch(SecurityException ex)
		{
			throw new STSRegistryException("Cannot execute method: "+ex);
		}
		catch(NoSuchMethodException ex)
		{
			throw new STSRegistryException("Class is not an STSEMVApplicationLogic instance, it is missing a method: "+ex);
		}
		catch(InvocationTargetException ex)
		{
			throw new STSRegistryException("Method invocation failed: "+ex);
		}
		catch(IllegalArgumentException ex)
		{
			throw new STSRegistryException("Illegal argument to getVersion: "+ex);
		}
		catch(IllegalAccessException ex)
		{
			throw new STSRegistryException("No access to class: "+ex);
		}
	}

	private static String getVersionPartFromString(final String s)
	{
		// Returns the text from the first digit onwards; for example, "Kernel 4.1" gives "4.1".
		for(int i=0;i<s.length();++i)
		{
			if(s.charAt(i) >= '0' && s.charAt(i) <= '9')
			{
				return s.substring(i);
			}
		}
		return version;
	}

	private static String formatVersionNumber(final String version, final boolean upToMajorVerOnly)
	{
		try
		{
			if(!upToMajorVerOnly)
			{
				return version;
			}

			// Return up to major version only
			int dotIdx = version.indexOf('.');
			if(dotIdx != -1 && dotIdx + 2 < version.length())
			{
				String versionMajor = version.substring(0, dotIdx + 2);
				return versionMajor;
			}
			else
			{
				return version;
			}
		}
		catch(Exception e)
		{
			return version;
		}
	}

	/**
	 * testing  routine
	 */
	public static void main(String[] args)
	{
		System.out.println(EMVELINK.getSmartNSReleaseVersion());
	}

	public String getDeviceControlDescription()
	{
		return deviceControlDescription;
	}

	public int getDeviceControlVersion()
	{
		// 1004000 follows the JavaPOS encoding major*1000000 + minor*1000 + build, i.e. 1.4.0.
		return deviceControlVersion;
	}

	/* ===========================================================
	 *        get content section
	 * ===========================================================
	 */

	/**
	 * Return the value of the DeviceServiceDescription property.
	 *
	 * @return The value of the DeviceServiceDescription property
	 */
	public String getDeviceServiceDescription()
	{
		return deviceServiceDescription;
	}

	/* ===== getdeviceServiceVersion ===== */

	/**
	 * Return the value of the deviceServiceVersion property.
	 *
	 * @return The value of deviceServiceVersion property
	 */
	public int getDeviceServiceVersion()
	{
		return deviceServiceVersion;
	}

	/* ===== getPhysicalDeviceDescription ===== */

	/**
	 * Return the value of physicalDeviceDescription property.
	 *
	 * @return The value of physicalDeviceDescription property
	 */
	public String getPhysicalDeviceDescription()
	{
		return physicalDeviceDescription;
	}

	/* ===== getPhysicalDeviceName ===== */

	/**
	 * Return the value of PhysicalDeviceName property.
	 *
	 * @return The value of Physical Device Name property
	 */
	public String getPhysicalDeviceName()
	{
		return physicalDeviceName;
	}

	/**
	 * Set the value of the Amount property.
	 *
	 * @param amount - new value
	 * @throws JposException when this capability is not supported
	 */
	public void setAmount(long amount)
			throws JposException
	{
		checkOpenClaimEnable();
		try
		{
			STSBerTlv tlv;
			// 81 and 9F02 must both exist. If 9F02 is missing, 81 has already been written. Each
			// tag is unlocked only for its write and then locked again.
			if ((tlv = getBerTlv(currentTerminal.getTerminalData(), "81")) == null)
			{
				throw new JposException(JPOS_E_ILLEGAL, "Amount Authorised (Binary) missing" + SE_SEV2);
			}
			tlv.setReadWrite();
			tlv.setValue(amount);
			tlv.setReadOnly();
			if ((tlv = getBerTlv(currentTerminal.getTerminalData(), "9F02")) == null)
			{
				throw new JposException(JPOS_E_ILLEGAL, "Amount Authorised (Numeric) missing" + SE_SEV2);
			}
			tlv.setReadWrite();
			tlv.setValue(amount);
			tlv.setReadOnly();
			// the optional 9F3A is only updated when present
			if ((tlv = getBerTlv(currentTerminal.getTerminalData(), "9F3A")) != null)
			{
				tlv.setReadWrite();
				tlv.setValue(amount);
				tlv.setReadOnly();
			}
		}
		catch(JposException e)
		{
			throw e;
		}
		catch(STSBerTlvException e)
		{
			throw new JposException(JPOS_E_FAILURE, "setting amount(s): " + e.toString() + TE_SEV4);
		}
		catch(Exception e)
		{
			// Any other failure, such as no currentTerminal before open(), is reported as
			// JPOS_E_CLOSED.
			throw new JposException(JPOS_E_CLOSED, "Control not opened: " + e.toString() + TE_SEV4);
		}
	}

	/**
	 * Return the value of the Amount property.
	 *
	 * @return value for the Amount property
	 * @throws JposException when this capability is not supported
	 */
	public long getAmount()
			throws JposException
	{
		// No state check here. While currentTerminal is unset, the NullPointerException becomes
		// JPOS_E_CLOSED in the last handler. 9F02 must exist even though only 81 is read.
		try
		{
			if ((getBerTlv(currentTerminal.getTerminalData(), "9F02")) == null)
			{
				throw new JposException(JPOS_E_ILLEGAL, "Amount Authorised (Numeric) missing" + SE_SEV2);
			}
			final STSBerTlv tlv = getBerTlv(currentTerminal.getTerminalData(), "81");
			if (tlv == null)
			{
				throw new JposException(JPOS_E_ILLEGAL, "Amount Authorised (Binary) missing" + SE_SEV2);
			}

			// Masks the first int to its unsigned 32-bit value, so an int of -1 reads as
			// 4294967295 rather than as a negative amount.
			return 0xFFFFFFFFL & STSPacking.byteArrayToIntArray(tlv.getValue(), 0, tlv.getLength())[0];
		}
		catch(JposException e)
		{
			throw e;
		}
		catch(Exception e)
		{
			throw new JposException(JPOS_E_CLOSED, "Control not opened: " + e.toString() + TE_SEV4);
		}
	}

	/**
	 * Set the value of the AmountOther property.
	 *
	 * @param amountOther - new value
	 * @throws JposException when this capability is not supported or value is out of range
	 */
	public void setAmountOther(long amountOther)
			throws JposException
	{
		checkOpenClaimEnable();
		try
		{
			STSBerTlv tlv;
			// Same pattern as setAmount: 9F04 first, then 9F03, both required. A missing 9F03
			// leaves 9F04 already changed.
			if ((tlv = getBerTlv(currentTerminal.getTerminalData(), "9F04")) == null)
			{
				throw new JposException(JPOS_E_ILLEGAL, "Amount Other (Binary) missing" + SE_SEV2);
			}
			tlv.setReadWrite();
			tlv.setValue(amountOther);
			tlv.setReadOnly();
			if ((tlv = getBerTlv(currentTerminal.getTerminalData(), "9F03")) == null)
			{
				throw new JposException(JPOS_E_ILLEGAL, "Amount Other (Numeric) missing" + SE_SEV2);
			}
			tlv.setReadWrite();
			tlv.setValue(amountOther);
			tlv.setReadOnly();
		}
		catch(JposException e)
		{
			throw e;
		}
		catch(STSBerTlvException e)
		{
			throw new JposException(JPOS_E_FAILURE, "setting amount(s) other: " + e.toString() + TE_SEV4);
		}
		catch(Exception e)
		{
			throw new JposException(JPOS_E_CLOSED, "Control not opened: " + e.toString() + TE_SEV4);
		}
	}

	/**
	 * Return the value of the AmountOther property.
	 *
	 * @return value for the AmountOther property
	 * @throws JposException when this capability is not supported or amount other not correct format
	 */
	public long getAmountOther()
			throws JposException
	{
		try
		{
			// 9F03 must exist. The value comes from 9F04 and is made unsigned as in getAmount.
			if ((getBerTlv(currentTerminal.getTerminalData(), "9F03")) == null)
			{
				throw new JposException(JPOS_E_ILLEGAL, "Amount Other (Numeric) missing" + SE_SEV2);
			}
			final STSBerTlv tlv = getBerTlv(currentTerminal.getTerminalData(), "9F04");
			if (tlv == null)
			{
				throw new JposException(JPOS_E_ILLEGAL, "Amount Other (Binary) missing" + SE_SEV2);
			}

			return 0xFFFFFFFFL & STSPacking.byteArrayToIntArray(tlv.getValue(), 0, tlv.getLength())[0];
		}
		catch(JposException e)
		{
			throw e;
		}
		catch(Exception e)
		{
			throw new JposException(JPOS_E_CLOSED, "Control not opened: " + e.toString() + TE_SEV4);
		}
	}

	/**
	 * Is the card to be used chip, stripe or keyed
	 *
	 * @param chipStripeOrKeyed
	 * @throws JposException
	 */
	public void setChipStripeOrKeyed(int chipStripeOrKeyed)
			throws JposException
	{
		checkOpenClaimEnable();

		// The value is stored without any range check.
		this.chipStripeOrKeyed = chipStripeOrKeyed;
	}

	/**
	 * Return the value of chipStripeOrKeyed property
	 *
	 * @return the value of the chipStripeOrKeyed property.
	 */
	public int getChipStripeOrKeyed()
	{
		return chipStripeOrKeyed;
	}

	/**
	 * Set the value of the KeyedCardDetails property
	 *
	 * @throws JposException if we are not in a state to execute this command
	 */
	public void setKeyedCardDetails(String keyedCardDetails)
			throws JposException
	{
		checkOpenClaimEnable();

		this.keyedCardDetails = keyedCardDetails;
	}

	/**
	 * Return the value of the KeyedCardDetails property
	 *
	 * @return A string containing the entered characters.
	 */
	public String getKeyedCardDetails()
	{
		return keyedCardDetails;
	}

	/**
	 * Force online, if the merchant thinks the transaction is suspicious
	 *
	 * @param merchantSuspicious true if this transaction should be fforced online
	 * @throws JposException
	 */
	public void setMerchantSuspicious(boolean merchantSuspicious)
			throws JposException
	{
		checkOpenClaimEnable();
		try
		{
			STSBerTlv tlv;
			if ((tlv = getBerTlv(currentTerminal.getTerminalData(), "95")) == null)
			{
				throw new JposException(JPOS_E_ILLEGAL, "Terminal Verification Results missing" + SE_SEV2);
			}
			// Sets or clears only mask 0x08 in the fourth byte of the Terminal Verification
			// Results; the other bits are kept.
			tlv.setReadWrite();
			if (merchantSuspicious)
			{
				tlv.getValue()[3] |= 0x08;
			}
			else
			{
				tlv.getValue()[3] &= ~0x08;
			}
		}
		catch(JposException e)
		{
			throw e;
		}
		catch(Exception e)
		{
			throw new JposException(JPOS_E_CLOSED, "Control not opened: " + e.toString() + TE_SEV4);
		}
	}

	/**
	 * Will the merchant declare this transaction suspect to force online clearing
	 *
	 * @return true if the merchant has declared this transaction suspect to force online clearing
	 * @throws JposException
	 */
	public boolean getMerchantSuspicious()
			throws JposException
	{
		boolean merchantSuspicious;
		try
		{
			STSBerTlv tlv;
			if ((tlv = getBerTlv(currentTerminal.getTerminalData(), "95")) == null)
			{
				throw new JposException(JPOS_E_ILLEGAL, "Terminal Verification Results missing" + SE_SEV2);
			}
			// Reads the same bit that setMerchantSuspicious writes.
			merchantSuspicious = ((tlv.getValue()[3] & 8) == 8);
		}
		catch(JposException e)
		{
			throw e;
		}
		catch(Exception e)
		{
			throw new JposException(JPOS_E_CLOSED, "Control not opened: " + e.toString() + TE_SEV4);
		}
		return merchantSuspicious;
	}

	/**
	 * The merchant can declare this transaction to be approved thus overriding the controller's own decision
	 *
	 * @param forceApproval if true this transaction is approved offline
	 * @throws JposException
	 */
	public void setForceApproval(boolean forceApproval)
			throws JposException
	{
		checkOpenClaimEnable();
		try
		{
			// DF40 is replaced by a new one-byte tag holding 1 or 0, which drops any attributes of
			// the old entry.
			final STSBerTlv tlv = new STSBerTlv("DF40", 1, new byte[]{(byte)(forceApproval ? 1 : 0)});
			if (currentTerminal == null || currentTerminal.getTerminalData() == null)
			{
				throw new JposException(JPOS_E_CLOSED, "Control not opened: terminal or terminalData is null" + TE_SEV4);
			}
			currentTerminal.getTerminalData().put("DF40", tlv);
		}
		catch(JposException e)
		{
			throw e;
		}
		catch(Exception e)
		{
			throw new JposException(JPOS_E_CLOSED, "Control not opened: " + e.toString() + TE_SEV4);
		}
	}

	/**
	 * Flag to indicate that an approval was forced by the merchant
	 *
	 * @return true if a force approval was applied to this transaction
	 * @throws JposException
	 */
	public boolean wasApprovalForced()
			throws JposException
	{
		checkOpenClaimEnable();
		try
		{
			if (currentTerminal == null || currentTerminal.getTerminalData() == null)
			{
				throw new JposException(JPOS_E_CLOSED, "Control not opened: terminal or terminalData is null" + TE_SEV4);
			}
			// Reads DF41, not DF40. The result is true only when DF41 exists and its first byte is
			// non-zero.
			final STSBerTlv tlv = (STSBerTlv)currentTerminal.getTerminalData().get("DF41");
			return (tlv != null && tlv.getValue()[0] != 0);
		}
		catch(JposException e)
		{
			throw e;
		}
		catch(Exception e)
		{
			throw new JposException(JPOS_E_CLOSED, "Control not opened: " + e.toString() + TE_SEV4);
		}
	}

	/**
	 * Set the value of the TransactionCurrencyCode property.
	 *
	 * @param transactionCurrencyCode - new value
	 * @throws JposException values range, property allowed to set
	 */
	public void setTransactionCurrencyCode(int transactionCurrencyCode)
			throws JposException
	{
		checkOpenClaimEnable(); // throw exeption as appropriate
		try
		{
			STSBerTlv tlv;
			if ((tlv = getBerTlv(currentTerminal.getTerminalData(), "5F2A")) == null)
			{
				throw new JposException(JPOS_E_ILLEGAL, "Transaction Currency Code missing" + SE_SEV2);
			}
			tlv.setReadWrite();
			tlv.setValue(transactionCurrencyCode);
			tlv.setReadOnly();
		}
		catch(STSBerTlvException e)
		{
			// Only tag-write and runtime errors are wrapped here. The JposException for a missing
			// 5F2A passes through unchanged.
			throw new JposException(JPOS_E_FAILURE, "setting Transaction Currency Code: " + e.toString() + TE_SEV4, e);
		}
		catch(RuntimeException e)
		{
			throw new JposException(JPOS_E_CLOSED, "Control not opened: " + e.toString() + TE_SEV4, e);
		}
	}

	/**
	 * Value of the transaction currency code
	 *
	 * @return value for the property TransactionCurrencyCode
	 * @throws JposException -  if we are not in a state to execute this command
	 */
	public int getTransactionCurrencyCode()
			throws JposException
	{
		STSBerTlv tlv;
		try
		{
			tlv = getBerTlv(currentTerminal.getTerminalData(), "5F2A");
			if (tlv == null)
			{
				throw new JposException(JPOS_E_ILLEGAL, "Transaction Currency Code missing" + SE_SEV2);
			}
			return (int)tlv.getValueAsLong();
		}
		catch(RuntimeException e)
		{
			throw new JposException(JPOS_E_CLOSED, "Control not opened: " + e.toString() + TE_SEV4, e);
		}
		catch(STSBerTlvException e)
		{
			throw new JposException(JPOS_E_CLOSED, "Transaction Currency Code incorrect format: " + e.toString() + TE_SEV4, e);
		}
	}

	/**
	 * Set the value of the TransactionCurrencyExp property.
	 *
	 * @param transactionCurrencyExp - new value
	 * @throws JposException when this capability is not supported
	 */
	public void setTransactionCurrencyExp(int transactionCurrencyExp)
			throws JposException
	{
		checkOpenClaimEnable(); // throw exeption as appropriate
		try
		{
			STSBerTlv tlv;
			if ((tlv = getBerTlv(currentTerminal.getTerminalData(), "5F36")) == null)
			{
				throw new JposException(JPOS_E_ILLEGAL, "Transaction Currency Exponent missing" + SE_SEV2);
			}
			tlv.setReadWrite();
			tlv.setValue(transactionCurrencyExp);
			tlv.setReadOnly();
		}
		catch(STSBerTlvException e)
		{
			throw new JposException(JPOS_E_FAILURE, "setting Transaction Currency Code: " + e.toString() + TE_SEV4, e);
		}
		catch(RuntimeException e)
		{
			throw new JposException(JPOS_E_CLOSED, "Control not opened: " + e.toString() + TE_SEV4, e);
		}
	}

	/**
	 * Value of the transaction currency exponent
	 *
	 * @return value for the property TransactionCurrencyExp
	 * @throws JposException -  if we are not in a state to execute this command
	 */
	public int getTransactionCurrencyExp()
			throws JposException
	{
		STSBerTlv tlv;
		try
		{
			if ((tlv = getBerTlv(currentTerminal.getTerminalData(), "5F36")) == null)
			{
				throw new JposException(JPOS_E_ILLEGAL, "Transaction Currency Exponent missing" + SE_SEV2);
			}
			return (int)tlv.getValueAsLong();
		}
		catch(RuntimeException e)
		{
			throw new JposException(JPOS_E_CLOSED, "Control not opened: " + e.toString() + TE_SEV4, e);
		}
		catch(STSBerTlvException e)
		{
			throw new JposException(JPOS_E_CLOSED, "Transaction Currency Exponent incorrect format: " + e.toString() + SE_SEV2, e);
		}
	}

	/**
	 * Set the value of the TransactionPINData property
	 *
	 * @throws JposException if we are not in a state to execute this command
	 */
	public void setTransactionPINData(byte[] transactionPINData)
			throws JposException
	{
		checkOpenClaimEnable();

		// The caller's array itself is kept, so later changes by the caller show through
		// getTransactionPINData.
		this.transactionPINData = transactionPINData;
	}

	/**
	 * Return the value of the TransactionPINData property
	 *
	 * @return value for the property TransactionPINData
	 */
	public byte[] getTransactionPINData()
	{
		return transactionPINData;
	}

	/**
	 * Return the reference of the current transaction, or "" if none is stored
	 *
	 * @return value
	 * @throws JposException -  if we are not in a state to execute this command
	 */
	public String getTransactionReference()
			throws JposException
	{
		final STSBerTlv tlv;
		try
		{
			// A missing DF08 yields "" instead of an error; authorizeVoidPin compares against this
			// value.
			if ((tlv = getBerTlv(currentTerminal.getTerminalData(), "DF08")) == null)
			{
				return "";
			}
			return new String(tlv.getValue());
		}
		catch(Exception e)
		{
			throw new JposException(JPOS_E_CLOSED, "Control not opened: " + e.toString() + TE_SEV4);
		}
	}

	/**
	 * Set the value for what the attendant must do next
	 *
	 * @throws JposException -  if we are not in a state to execute this command
	 */
	public void setAttendantAction(int actionCode)
			throws JposException
	{
		checkOpenClaimEnable();
		try
		{
			STSBerTlv tlv;
			if ((tlv = getBerTlv(currentTerminal.getTerminalData(), "DF0B")) == null)
			{
				throw new JposException(JPOS_E_ILLEGAL, "Manual Referral Action Code missing" + SE_SEV2);
			}

			tlv.setReadWrite();
			tlv.setValue(actionCode);
			tlv.setReadOnly();
		}
		catch(JposException e)
		{
			throw e;
		}
		catch(STSBerTlvException e)
		{
			throw new JposException(JPOS_E_FAILURE, "setting Manual Referral Action Code: " + e.toString() + TE_SEV4);
		}
		catch(Exception e)
		{
			throw new JposException(JPOS_E_CLOSED, "Control not opened: " + e.toString() + TE_SEV4);
		}
	}

	/**
	 * Return the value for what the attendant must do next
	 *
	 * @return value for the property AttendantAction
	 * @throws JposException -  if we are not in a state to execute this command
	 */
	public int getAttendantAction()
			throws JposException
	{
		final STSBerTlv tlv;
		try
		{
			if ((tlv = getBerTlv(currentTerminal.getTerminalData(), "DF0B")) == null)
			{
				throw new JposException(JPOS_E_ILLEGAL, "Manual Referral Action Code missing" + SE_SEV2);
			}

			// Sign-extended first byte: 0x81 reads as -127.
			return (int)tlv.getValue()[0];
		}
		catch(JposException e)
		{
			throw e;
		}
		catch(Exception e)
		{
			throw new JposException(JPOS_E_CLOSED, "Control not opened: " + e.toString() + TE_SEV4);
		}
	}

	/**
	 * Set the value for the type of EMV transaction to perform
	 *
	 * @throws JposException -  if we are not in a state to execute this command
	 */
	public void setTransactionType(int transactionType)
			throws JposException
	{
		checkOpenClaimEnable();
		try
		{
			STSBerTlv tlv;
			if ((tlv = getBerTlv(currentTerminal.getTerminalData(), "9C")) == null)
			{
				throw new JposException(JPOS_E_ILLEGAL, "Transaction Type missing" + SE_SEV2);
			}

			tlv.setReadWrite();
			tlv.setValue(transactionType);
			tlv.setReadOnly();
		}
		catch(JposException e)
		{
			throw e;
		}
		catch(STSBerTlvException e)
		{
			throw new JposException(JPOS_E_FAILURE, "setting Transaction type: " + e.toString() + TE_SEV4);
		}
		catch(Exception e)
		{
			throw new JposException(JPOS_E_CLOSED, "Control not opened: " + e.toString() + TE_SEV4);
		}
	}

	/**
	 * Return the value of the TransactionType
	 *
	 * @return value for the property TransactionType
	 * @throws JposException -  if we are not in a state to execute this command
	 */
	public int getTransactionType()
			throws JposException
	{
		final STSBerTlv tlv;
		try
		{
			if ((tlv = getBerTlv(currentTerminal.getTerminalData(), "9C")) == null)
			{
				throw new JposException(JPOS_E_ILLEGAL, "Transaction Type missing" + SE_SEV2);
			}
			return (int)STSPacking.numericByteArraytoLong(tlv.getValue(), 0, tlv.getLength());
		}
		catch(JposException e)
		{
			throw e;
		}
		catch(STSPackingException e)
		{
			throw new JposException(JPOS_E_ILLEGAL, "Transaction Type invalid" + TE_SEV4);
		}
		catch(Exception e)
		{
			throw new JposException(JPOS_E_CLOSED, "Control not opened: " + e.toString() + TE_SEV4);
		}
	}

	/* ===== getEMV icc data ===== */

	/**
	 * return the hashtable containing all the card data for the current transaction
	 *
	 * @return hashtable IccData
	 */
	public Object getIccData()
	{
		return currentTerminal == null ? null : currentTerminal.getIccData();
	}

	/* ===== getEMV issuer data ===== */

	/**
	 * return the hashtable containing all the issuer data for the current transaction
	 *
	 * @return hashtable IssuerData
	 */
	public Object getIssuerData()
	{
		return currentTerminal == null ? null : currentTerminal.getIssuerData();
	}

	/* ===== getEMV terminal data ===== */

	/**
	 * return the hashtable containing all terminal data for the current transaction
	 *
	 * @return hashtable TerminalData
	 */
	public Object getTerminalData()
	{
		return currentTerminal == null ? null : currentTerminal.getTerminalData();
	}

	/**
	 * Value of the acquirer identifier
	 *
	 * @return value for the property TerminalAcquirerID
	 * @throws JposException -  if we are not in a state to execute this command
	 */
	public long getAcquirerID()
			throws JposException
	{
		final STSBerTlv tlv;
		try
		{
			// Configuration getters prefer the current dataset's copy of the tag. The result is 0
			// when the tag is absent or undecodable.
			if ((tlv = getBerTlv(currentTerminal.getTerminalData(), "9F01", terminalDataset)) == null)
			{
				return 0L;
			}
			return (long)STSPacking.numericByteArraytoLong(tlv.getValue(), 0, tlv.getLength());
		}
		catch(STSPackingException e)
		{
			return 0L;
		}
		catch(Exception e)
		{
			throw new JposException(JPOS_E_CLOSED, "Control not opened: " + e.toString() + TE_SEV4);
		}
	}

	/* ===============================================================
	 *        get read-only EMV terminal data that the card can use
	 * ===============================================================
	 */

	/**
	 * Value of the additional terminal capabilities
	 *
	 * @return value for the property AdditionalTerminalCap
	 * @throws JposException -  if we are not in a state to execute this command
	 */
	public byte[] getAdditionalTerminalCap()
			throws JposException
	{
		final STSBerTlv tlv;
		try
		{
			if ((tlv = getBerTlv(currentTerminal.getTerminalData(), "9F40", terminalDataset)) == null)
			{
				return new byte[0];
			}
			return tlv.getValue();
		}
		catch(Exception e)
		{
			throw new JposException(JPOS_E_CLOSED, "Control not opened: " + e.toString() + TE_SEV4);
		}
	}

	/**
	 * Return value for all the application currency code
	 * emv: 9F42
	 *
	 * @throws JposException -  if we are not in a state to execute this command
	 */
	public int getApplCurrencyCode()
			throws JposException
	{
		byte[] acurr;
		// Card-data getters check only for a closed control. An absent tag gives 0, and so does an
		// undecodable one.
		if(state == JPOS_S_CLOSED)
		{
			throw new JposException(JPOS_E_CLOSED, "Control not opened.4");
		}
		try
		{
			if(currentTerminal.getIccData() != null)
			{
				if(currentTerminal.getIccData().containsKey("9F42"))
				{
					acurr = ((STSBerTlv)currentTerminal.getIccData().get("9F42")).getValue();
					return (int)STSPacking.numericByteArraytoLong(acurr, 0, acurr.length);
				}
			}
			return 0;
		}
		catch(STSPackingException e)
		{
			return 0;
		}
		catch(Exception e)
		{
			throw new JposException(JPOS_E_CLOSED, "Control not opened: " + e.toString() + TE_SEV4);
		}
	}

	/**
	 * Return value for all the application currency exponent
	 * emv: 9F44
	 *
	 * @throws JposException -  if we are not in a state to execute this command
	 */
	public int getApplCurrencyExponent()
			throws JposException
	{
		byte[] acurre;
		if(state == JPOS_S_CLOSED)
		{
			throw new JposException(JPOS_E_CLOSED, "Control not opened.4");
		}
		try
		{
			if(currentTerminal.getIccData() != null)
			{
				if(currentTerminal.getIccData().containsKey("9F44"))
				{
					acurre = ((STSBerTlv)currentTerminal.getIccData().get("9F44")).getValue();
					return (int)STSPacking.numericByteArraytoLong(acurre, 0, acurre.length);
				}
			}
			return 0;
		}
		catch(STSPackingException e)
		{
			return 0;
		}
		catch(Exception e)
		{
			throw new JposException(JPOS_E_CLOSED, "Control not opened: " + e.toString() + TE_SEV4);
		}
	}

	/**
	 * Return value for all the application discretionary data
	 * emv: 9F05
	 *
	 * @throws JposException -  if we are not in a state to execute this command
	 */
	public byte[] getApplDiscretionaryData()
			throws JposException
	{
		if(state == JPOS_S_CLOSED)
		{
			throw new JposException(JPOS_E_CLOSED, "Control not opened.4");
		}
		try
		{
			if(currentTerminal.getIccData() != null)
			{
				if(currentTerminal.getIccData().containsKey("9F05"))
				{
					return ((STSBerTlv)currentTerminal.getIccData().get("9F05")).getValue();
				}
			}
			return new byte[0];
		}
		catch(Exception e)
		{
			throw new JposException(JPOS_E_CLOSED, "Control not opened: " + e.toString() + TE_SEV4);
		}
	}

	/**
	 * Return value for all the application effective date
	 * emv: 5F25
	 *
	 * @throws JposException -  if we are not in a state to execute this command
	 */
	public int getApplEffectiveDate()
			throws JposException
	{
		byte[] aeffd;
		if(state == JPOS_S_CLOSED)
		{
			throw new JposException(JPOS_E_CLOSED, "Control not opened.4");
		}
		try
		{
			if(currentTerminal.getIccData() != null)
			{
				if(currentTerminal.getIccData().containsKey("5F25"))
				{
					aeffd = ((STSBerTlv)currentTerminal.getIccData().get("5F25")).getValue();
					return (int)STSPacking.numericByteArraytoLong(aeffd, 0, aeffd.length);
				}
			}
			return 0;
		}
		catch(STSPackingException e)
		{
			return 0;
		}
		catch(Exception e)
		{
			throw new JposException(JPOS_E_CLOSED, "Control not opened: " + e.toString() + TE_SEV4);
		}
	}

	/**
	 * Return value for the application expiration date
	 * emv: 5F24
	 *
	 * @throws JposException -  if we are not in a state to execute this command
	 */
	public int getApplExpirationDate()
			throws JposException
	{
		byte[] aexpd;
		if(state == JPOS_S_CLOSED)
		{
			throw new JposException(JPOS_E_CLOSED, "Control not opened.4");
		}
		try
		{
			if(currentTerminal.getIccData() != null)
			{
				if(currentTerminal.getIccData().containsKey("5F24"))
				{
					aexpd = ((STSBerTlv)currentTerminal.getIccData().get("5F24")).getValue();
					return (int)STSPacking.numericByteArraytoLong(aexpd, 0, aexpd.length);
				}
			}
			return 0;
		}
		catch(STSPackingException e)
		{
			return 0;
		}
		catch(Exception e)
		{
			throw new JposException(JPOS_E_CLOSED, "Control not opened: " + e.toString() + TE_SEV4);
		}
	}

	/**
	 * Return value for the application identifier
	 * emv: 4F
	 *
	 * @throws JposException -  if we are not in a state to execute this command
	 */
	public byte[] getApplID()
			throws JposException
	{
		if(state == JPOS_S_CLOSED)
		{
			throw new JposException(JPOS_E_CLOSED, "Control not opened.4");
		}
		try
		{
			if(currentTerminal.getIccData() != null)
			{
				if(currentTerminal.getIccData().containsKey("4F"))
				{
					return ((STSBerTlv)currentTerminal.getIccData().get("4F")).getValue();
				}
			}
			return new byte[0];
		}
		catch(Exception e)
		{
			throw new JposException(JPOS_E_CLOSED, "Control not opened: " + e.toString() + TE_SEV4);
		}
	}

	/**
	 * Return the card application label
	 * emv: 50
	 *
	 * @throws JposException -  if we are not in a state to execute this command
	 */
	public String getApplLabel()
			throws JposException
	{
		if(state == JPOS_S_CLOSED)
		{
			throw new JposException(JPOS_E_CLOSED, "Control not opened.4");
		}
		try
		{
			if(currentTerminal.getIccData() != null)
			{
				if(currentTerminal.getIccData().containsKey("50"))
				{
					return new String(((STSBerTlv)currentTerminal.getIccData().get("50")).getValue());
				}
			}
			return "";
		}
		catch(Exception e)
		{
			throw new JposException(JPOS_E_CLOSED, "Control not opened: " + e.toString() + TE_SEV4);
		}
	}

	/**
	 * Return the application preferred name
	 * emv: 9F12
	 *
	 * @throws JposException -  if we are not in a state to execute this command
	 */
	public String getApplPreferredName()
			throws JposException
	{
		if(state == JPOS_S_CLOSED)
		{
			throw new JposException(JPOS_E_CLOSED, "Control not opened.4");
		}
		try
		{
			if(currentTerminal.getIccData() != null)
			{
				if(currentTerminal.getIccData().containsKey("9F12"))
				{
					return new String(((STSBerTlv)currentTerminal.getIccData().get("9F12")).getValue());
				}
			}
			return "";
		}
		catch(Exception e)
		{
			throw new JposException(JPOS_E_CLOSED, "Control not opened: " + e.toString() + TE_SEV4);
		}
	}

	/**
	 * Return value for all the application PAN - store as packed numeric but deliver as string
	 * emv: 5A
	 *
	 * @throws JposException -  if we are not in a state to execute this command
	 */
	public String getApplPAN()
			throws JposException
	{
		if(state == JPOS_S_CLOSED)
		{
			throw new JposException(JPOS_E_CLOSED, "Control not opened.4");
		}
		try
		{
			if(currentTerminal.getIccData() != null)
			{
				if(currentTerminal.getIccData().containsKey("5A"))
				{
					final byte[] bPAN = ((STSBerTlv)currentTerminal.getIccData().get("5A")).getValue();
					// The packed value becomes hex digits and is cut at the first 'F' at or after
					// index 10, which drops trailing pad nibbles. "1234567890123FFF" gives
					// "1234567890123". An 'F' before index 10 is kept.
					String sPAN = STSPacking.fromPackedByte(bPAN, 0, bPAN.length);
					final int endPAN = sPAN.indexOf('F', 10);
					if(endPAN == -1)
					{
						return sPAN;
					}
					else
					{
						return sPAN.substring(0, endPAN);
					}
				}
			}
			return "";
		}
		catch(StringIndexOutOfBoundsException e)
		{
			return "";
		}
		catch(Exception e)
		{
			throw new JposException(JPOS_E_CLOSED, "Control not opened: " + e.toString() + TE_SEV4);
		}
	}

	/**
	 * Return value for the application PAN Sequence number
	 * emv: 5F34
	 *
	 * @throws JposException -  if we are not in a state to execute this command
	 */
	public int getApplPANSeqNo()
			throws JposException
	{
		byte[] pansqno;
		if(state == JPOS_S_CLOSED)
		{
			throw new JposException(JPOS_E_CLOSED, "Control not opened.4");
		}
		try
		{
			if(currentTerminal.getIccData() != null)
			{
				if(currentTerminal.getIccData().containsKey("5F34"))
				{
					pansqno = ((STSBerTlv)currentTerminal.getIccData().get("5F34")).getValue();
					return (int)STSPacking.numericByteArraytoLong(pansqno, 0, pansqno.length);
				}
			}
			// -1, not 0, marks an absent or undecodable sequence number, so it cannot be confused
			// with a stored 0.
			return -1;
		}
		catch(STSPackingException e)
		{
			return -1;
		}
		catch(Exception e)
		{
			throw new JposException(JPOS_E_CLOSED, "Control not opened: " + e.toString() + TE_SEV4);
		}
	}

	/**
	 * Return value for all the application priority indicator
	 * emv: 87
	 *
	 * @throws JposException -  if we are not in a state to execute this command
	 */
	public byte[] getApplPriorityIndicator()
			throws JposException
	{
		if(state == JPOS_S_CLOSED)
		{
			throw new JposException(JPOS_E_CLOSED, "Control not opened.4");
		}
		try
		{
			if(currentTerminal.getIccData() != null)
			{
				if(currentTerminal.getIccData().containsKey("87"))
				{
					return ((STSBerTlv)currentTerminal.getIccData().get("87")).getValue();
				}
			}
			return new byte[0];
		}
		catch(Exception e)
		{
			throw new JposException(JPOS_E_CLOSED, "Control not opened: " + e.toString() + TE_SEV4);
		}
	}


	/**
	 * Return the application reference currency
	 * emv: 9F3B
	 *
	 * @throws JposException -  if we are not in a state to execute this command
	 */
	public byte[] getApplRefCurrency()
			throws JposException
	{
		if(state == JPOS_S_CLOSED)
		{
			throw new JposException(JPOS_E_CLOSED, "Control not opened.4");
		}
		try
		{
			if(currentTerminal.getIccData() != null)
			{
				if(currentTerminal.getIccData().containsKey("9F3B"))
				{
					return ((STSBerTlv)currentTerminal.getIccData().get("9F3B")).getValue();
				}
			}
			return new byte[0];
		}
		catch(Exception e)
		{
			throw new JposException(JPOS_E_CLOSED, "Control not opened: " + e.toString() + TE_SEV4);
		}
	}


	/**
	 * Return the application reference currency exponent
	 * emv: 9F43
	 *
	 * @throws JposException -  if we are not in a state to execute this command
	 */
	public byte[] getApplRefCurrencyExponent()
			throws JposException
	{
		if(state == JPOS_S_CLOSED)
		{
			throw new JposException(JPOS_E_CLOSED, "Control not opened.4");
		}
		try
		{
			if(currentTerminal.getIccData() != null)
			{
				if(currentTerminal.getIccData().containsKey("9F43"))
				{
					return ((STSBerTlv)currentTerminal.getIccData().get("9F43")).getValue();
				}
			}
			return new byte[0];
		}
		catch(Exception e)
		{
			throw new JposException(JPOS_E_CLOSED, "Control not opened: " + e.toString() + TE_SEV4);
		}
	}


	/**
	 * Return value for all the application transaction counter
	 * emv: 9F36
	 *
	 * @throws JposException -  if we are not in a state to execute this command
	 */
	public byte[] getApplTransactionCounter()
			throws JposException
	{
		if(state == JPOS_S_CLOSED)
		{
			throw new JposException(JPOS_E_CLOSED, "Control not opened.4");
		}
		try
		{
			if(currentTerminal.getIccData() != null)
			{
				if(currentTerminal.getIccData().containsKey("9F36"))
				{
					return ((STSBerTlv)currentTerminal.getIccData().get("9F36")).getValue();
				}
			}
			return new byte[0];
		}
		catch(Exception e)
		{
			throw new JposException(JPOS_E_CLOSED, "Control not opened: " + e.toString() + TE_SEV4);
		}
	}

	/**
	 * Return value for the card application version number
	 * emv: 9F08
	 *
	 * @throws JposException -  if we are not in a state to execute this command
	 */
	public byte[] getApplVersionNoCard()
			throws JposException
	{
		if(state == JPOS_S_CLOSED)
		{
			throw new JposException(JPOS_E_CLOSED, "Control not opened.4");
		}
		try
		{
			if(currentTerminal.getIccData() != null)
			{
				if(currentTerminal.getIccData().containsKey("9F08"))
				{
					return ((STSBerTlv)currentTerminal.getIccData().get("9F08")).getValue();
				}
			}
			return new byte[0];
		}
		catch(Exception e)
		{
			throw new JposException(JPOS_E_CLOSED, "Control not opened: " + e.toString() + TE_SEV4);
		}
	}

	/**
	 * Return value for all the application version number for terminal
	 * emv: 9F09
	 *
	 * @throws JposException -  if we are not in a state to execute this command
	 */
	public byte[] getApplVersionNoTerminal()
			throws JposException
	{
		try
		{
			final STSBerTlv tlv;
			if ((tlv = getBerTlv(currentTerminal.getTerminalData(), "9F09", terminalDataset)) == null)
			{
				return new byte[0];
			}
			return tlv.getValue();
		}
		catch(Exception e)
		{
			throw new JposException(JPOS_E_CLOSED, "Control not opened: " + e.toString() + TE_SEV4);
		}
	}

	/**
	 * Return value for all the emv authorisation code
	 * emv: 89
	 *
	 * @throws JposException -  if we are not in a state to execute this command
	 */
	public String getAuthCode()
			throws JposException
	{
		try
		{
			if(currentTerminal.getIssuerData() != null)
			{
				if(currentTerminal.getIssuerData().containsKey("89"))
				{
					return new String(((STSBerTlv)currentTerminal.getIssuerData().get("89")).getValue());
				}
			}
			return "";
		}
		catch(Exception e)
		{
			throw new JposException(JPOS_E_CLOSED, "Control not opened: " + e.toString() + TE_SEV4);
		}
	}

	/**
	 * Allow the processing network to override the local authorisation code
	 *
	 * @param authCode
	 * @throws JposException
	 */
	public void setAuthCode(String authCode)
			throws JposException
	{
		checkOpenClaimEnable();
		try
		{
			STSBerTlv tlv;
			int ix;

			// When 89 is absent, a six-byte, format-2, writable tag is created in the issuer data.
			// A present read-only 89 refuses the override.
			if ((tlv = getBerTlv(currentTerminal.getIssuerData(), "89")) == null)
			{
				try
				{
					tlv = new STSBerTlv("89", 6, new byte[6]);
				}
				catch(STSBerTlvException be)
				{
					throw new JposException(JPOS_E_ILLEGAL, "Authorisation Code missing and could not be created" + TE_SEV4);
				}
				if (tlv == null)
				{
					throw new JposException(JPOS_E_ILLEGAL, "Authorisation Code missing and could not be created" + TE_SEV4);
				}
				tlv.setFormat(2);
				tlv.setReadWrite();
				currentTerminal.getIssuerData().put("89", tlv);
			}
			if (tlv.isReadOnly())
			{
				throw new JposException(JPOS_E_ILLEGAL, "Authorisation Code override not permitted" + TE_SEV4);
			}
			// The new code may be shorter than the tag but not longer.
			if (authCode.length() > tlv.getLength())
			{
				throw new JposException(JPOS_E_ILLEGAL, "new Authorisation Code longer than permitted: " + authCode.length() + ">" + tlv.getLength() + TE_SEV4);
			}

			// blank out the whole tag, then put in the authorisation code to the left
			byte[] newAuthCode = tlv.getValue();
			for (ix = 0; ix < tlv.getLength(); ix++)
			{
				newAuthCode[ix] = ' ';
			}

			// For example, "AB12" in a six-byte tag gives "AB12" followed by two spaces.
			System.arraycopy(authCode.getBytes(), 0, newAuthCode, 0, authCode.length());
		}
		catch(JposException e)
		{
			throw e;
		}
		catch(Exception e)
		{
			throw new JposException(JPOS_E_CLOSED, "Control not opened: " + e.toString() + TE_SEV4);
		}
	}

	/**
	 * Return value for the emv authorisation response code
	 * emv: 8A
	 *
	 * @throws JposException -  if we are not in a state to execute this command
	 */
	public String getAuthRespCode()
			throws JposException
	{
		final STSBerTlv tlv;

		try
		{
			if ((tlv = getBerTlv(currentTerminal.getTerminalData(), "8A")) == null)
			{
				return "";
			}
			final byte[] arc = tlv.getValue();
			// Two zero bytes mean no response code yet and give "". A value shorter than two bytes
			// fails the index and ends as JPOS_E_CLOSED.
			if(arc[0] == 0 && arc[1] == 0)
			{
				return "";
			}
			return new String(arc);
		}
		catch(Exception e)
		{
			throw new JposException(JPOS_E_CLOSED, "Control not opened: " + e.toString() + TE_SEV4);
		}
	}

	/**
	 * Return the name of the cardholder
	 * emv: 5F20
	 *
	 * @throws JposException -  if we are not in a state to execute this command
	 */
	public String getCardholderName()
			throws JposException
	{
		if(state == JPOS_S_CLOSED)
		{
			throw new JposException(JPOS_E_CLOSED, "Control not opened.4");
		}
		try
		{
			if(currentTerminal.getIccData() != null)
			{
				if(currentTerminal.getIccData().containsKey("5F20"))
				{
					return new String(((STSBerTlv)currentTerminal.getIccData().get("5F20")).getValue());
				}
			}
			return "";
		}
		catch(Exception e)
		{
			throw new JposException(JPOS_E_CLOSED, "Control not opened: " + e.toString() + TE_SEV4);
		}
	}

	/**
	 * Return the extended name of the cardholder
	 * emv: 9F0B
	 *
	 * @throws JposException -  if we are not in a state to execute this command
	 */
	public String getCardholderNameExtended()
			throws JposException
	{
		if(state == JPOS_S_CLOSED)
		{
			throw new JposException(JPOS_E_CLOSED, "Control not opened.4");
		}
		try
		{
			if(currentTerminal.getIccData() != null)
			{
				if(currentTerminal.getIccData().containsKey("9F0B"))
				{
					return new String(((STSBerTlv)currentTerminal.getIccData().get("9F0B")).getValue());
				}
			}
			return "";
		}
		catch(Exception e)
		{
			throw new JposException(JPOS_E_CLOSED, "Control not opened: " + e.toString() + TE_SEV4);
		}
	}

	/**
	 * Return value for all the card issuer country code
	 * emv: 5F28
	 *
	 * @throws JposException -  if we are not in a state to execute this command
	 */
	public int getIssuerCountryCode()
			throws JposException
	{
		byte[] icntry;
		if(state == JPOS_S_CLOSED)
		{
			throw new JposException(JPOS_E_CLOSED, "Control not opened.4");
		}
		try
		{
			if(currentTerminal.getIccData() != null)
			{
				if(currentTerminal.getIccData().containsKey("5F28"))
				{
					icntry = ((STSBerTlv)currentTerminal.getIccData().get("5F28")).getValue();
					return (int)STSPacking.numericByteArraytoLong(icntry, 0, icntry.length);
				}
			}
			return 0;
		}
		catch(STSPackingException e)
		{
			return 0;
		}
		catch(Exception e)
		{
			throw new JposException(JPOS_E_CLOSED, "Control not opened: " + e.toString() + TE_SEV4);
		}
	}

	/**
	 * Return value for all the language preference from card
	 * emv: 5F2D
	 *
	 * @throws JposException -  if we are not in a state to execute this command
	 */
	public String getLanguagePreference()
			throws JposException
	{
		if(state == JPOS_S_CLOSED)
		{
			throw new JposException(JPOS_E_CLOSED, "Control not opened.4");
		}
		try
		{
			if(currentTerminal.getIccData() != null)
			{
				if(currentTerminal.getIccData().containsKey("5F2D"))
				{
					// Lower-cased; for example, "ENDE" gives "ende".
					return new String(((STSBerTlv)currentTerminal.getIccData().get("5F2D")).getValue()).toLowerCase();
				}
			}
			return "";
		}
		catch(Exception e)
		{
			throw new JposException(JPOS_E_CLOSED, "Control not opened: " + e.toString() + TE_SEV4);
		}
	}

	/**
	 * Return MERCHANT identifier
	 * emv: 9F16
	 *
	 * @throws JposException -  if we are not in a state to execute this command
	 */
	public String getMerchantID()
			throws JposException
	{
		STSBerTlv tlv;
		try
		{
			if ((tlv = getBerTlv(currentTerminal.getTerminalData(), "9F16", terminalDataset)) == null)
			{
				return "";
			}
			final String sMERCHID = new String(tlv.getValue());
			// Cut at the first 'F' anywhere in the ASCII value, so a value starting with 'F' gives
			// "".
			final int endMERCHID = sMERCHID.indexOf('F');
			if(endMERCHID == -1)
			{
				return sMERCHID;
			}
			else
			{
				return sMERCHID.substring(0, endMERCHID);
			}
		}
		catch(StringIndexOutOfBoundsException e)
		{
			return "";
		}
		catch(Exception e)
		{
			throw new JposException(JPOS_E_CLOSED, "Control not opened: " + e.toString() + TE_SEV4);
		}
	}

	/**
	 * Return the PIN try counter
	 * emv: 9F17
	 *
	 * @throws JposException -  if we are not in a state to execute this command
	 */
	public int getPINTryCounter()
			throws JposException
	{
		byte[] pin_cnt;
		if(state == JPOS_S_CLOSED)
		{
			throw new JposException(JPOS_E_CLOSED, "Control not opened.4");
		}
		try
		{
			if(currentTerminal.getIccData() != null)
			{
				if(currentTerminal.getIccData().containsKey("9F17"))
				{
					pin_cnt = ((STSBerTlv)currentTerminal.getIccData().get("9F17")).getValue();
					return (int)STSPacking.numericByteArraytoLong(pin_cnt, 0, pin_cnt.length);
				}
			}
			return 0;
		}
		catch(STSPackingException e)
		{
			return 0;
		}
		catch(Exception e)
		{
			throw new JposException(JPOS_E_CLOSED, "Control not opened: " + e.toString() + TE_SEV4);
		}
	}

	/**
	 * Return value for the POS entry mode
	 * emv: 9F39
	 *
	 * @throws JposException -  if we are not in a state to execute this command
	 */
	public int getPOSEntryMode()
			throws JposException
	{
		final STSBerTlv tlv;
		try
		{
			if ((tlv = getBerTlv(currentTerminal.getTerminalData(), "9F39")) == null)
			{
				return 0;
			}
			return (int)STSPacking.numericByteArraytoLong(tlv.getValue(), 0, tlv.getLength());
		}
		catch(STSPackingException e)
		{
			return 0;
		}
		catch(Exception e)
		{
			throw new JposException(JPOS_E_CLOSED, "Control not opened: " + e.toString() + TE_SEV4);
		}
	}

	/**
	 * Return value for the service code
	 * emv: 5F30
	 *
	 * @throws JposException -  if we are not in a state to execute this command
	 */
	public int getServiceCode()
			throws JposException
	{
		byte[] svc;
		if(state == JPOS_S_CLOSED)
		{
			throw new JposException(JPOS_E_CLOSED, "Control not opened.4");
		}
		try
		{
			if(currentTerminal.getIccData() != null)
			{
				if(currentTerminal.getIccData().containsKey("5F30"))
				{
					svc = ((STSBerTlv)currentTerminal.getIccData().get("5F30")).getValue();
					return (int)STSPacking.numericByteArraytoLong(svc, 0, svc.length);
				}
			}
			return 0;
		}
		catch(STSPackingException e)
		{
			return 0;
		}
		catch(Exception e)
		{
			throw new JposException(JPOS_E_CLOSED, "Control not opened: " + e.toString() + TE_SEV4);
		}
	}

	/**
	 * Return value for the terminal capabilities
	 * emv: 9F33
	 *
	 * @throws JposException -  if we are not in a state to execute this command
	 */
	public byte[] getTerminalCap()
			throws JposException
	{
		final STSBerTlv tlv;
		try
		{
			if ((tlv = getBerTlv(currentTerminal.getTerminalData(), "9F33", terminalDataset)) == null)
			{
				return new byte[0];
			}
			return tlv.getValue();
		}
		catch(Exception e)
		{
			throw new JposException(JPOS_E_CLOSED, "Control not opened: " + e.toString() + TE_SEV4);
		}
	}

	/**
	 * Return value for all the terminal country code
	 * emv: 9F1A
	 *
	 * @throws JposException -  if we are not in a state to execute this command
	 */
	public int getTerminalCountryCode()
			throws JposException
	{
		final STSBerTlv tlv;
		try
		{
			if ((tlv = getBerTlv(currentTerminal.getTerminalData(), "9F1A", terminalDataset)) == null)
			{
				return 0;
			}
			return (int)STSPacking.numericByteArraytoLong(tlv.getValue(), 0, tlv.getLength());
		}
		catch(STSPackingException e)
		{
			return 0;
		}
		catch(Exception e)
		{
			throw new JposException(JPOS_E_CLOSED, "Control not opened: " + e.toString() + TE_SEV4);
		}
	}

	/**
	 * Return value for the terminal floor limit
	 * emv: 9F1B
	 *
	 * @throws JposException -  if we are not in a state to execute this command
	 */
	public long getTerminalFloorLimit()
			throws JposException
	{
		final STSBerTlv tlv;
		try
		{
			if ((tlv = getBerTlv(currentTerminal.getTerminalData(), "9F1B", terminalDataset)) == null)
			{
				return 0L;
			}
			// Unsigned 32-bit, as with the amounts.
			return 0xFFFFFFFFL & STSPacking.byteArrayToIntArray(tlv.getValue(), 0, tlv.getLength())[0];
		}
		catch(Exception e)
		{
			throw new JposException(JPOS_E_CLOSED, "Control not opened: " + e.toString() + TE_SEV4);
		}
	}

	/**
	 * Return TERMINAL identifier
	 * emv: 9F1C
	 *
	 * @throws JposException -  if we are not in a state to execute this command
	 */
	public String getTerminalID()
			throws JposException
	{
		final STSBerTlv tlv;
		try
		{
			// Looked up by the bare tag only, without the dataset variant.
			if ((tlv = getBerTlv(currentTerminal.getTerminalData(), "9F1C")) == null)
			{
				return "";
			}
			return new String(tlv.getValue());
		}
		catch(Exception e)
		{
			throw new JposException(JPOS_E_CLOSED, "Control not opened: " + e.toString() + TE_SEV4);
		}
	}

	/**
	 * Return value for the terminal type
	 * emv: 9F35
	 *
	 * @throws JposException -  if we are not in a state to execute this command
	 */
	public int getTerminalType()
			throws JposException
	{
		final STSBerTlv tlv;
		try
		{
			if ((tlv = getBerTlv(currentTerminal.getTerminalData(), "9F35", terminalDataset)) == null)
			{
				return 0;
			}
			return (int)STSPacking.numericByteArraytoLong(tlv.getValue(), 0, tlv.getLength());
		}
		catch(STSPackingException e)
		{
			return 0;
		}
		catch(Exception e)
		{
			throw new JposException(JPOS_E_CLOSED, "Control not opened: " + e.toString() + TE_SEV4);
		}
	}

	/**
	 * Value of the terminal verification results
	 *
	 * @return value for the property TerminalVerificationResults
	 * @throws JposException -  if we are not in a state to execute this command
	 */
	public byte[] getTerminalVerificationResults()
			throws JposException
	{
		final STSBerTlv tlv;
		try
		{
			if ((tlv = getBerTlv(currentTerminal.getTerminalData(), "95")) == null)
			{
				throw new JposException(JPOS_E_ILLEGAL, "Terminal Verification Results missing" + SE_SEV2);
			}
			return tlv.getValue();
		}
		catch(JposException e)
		{
			throw e;
		}
		catch(Exception e)
		{
			throw new JposException(JPOS_E_CLOSED, "Control not opened: " + e.toString() + TE_SEV4);
		}
	}

	/**
	 * Return value for all the Track 1 - discretionary data
	 * emv: 9F1F
	 *
	 * @throws JposException -  if we are not in a state to execute this command
	 */
	public byte[] getTrack1DiscretionaryData()
			throws JposException
	{
		if(state == JPOS_S_CLOSED)
		{
			throw new JposException(JPOS_E_CLOSED, "Control not opened.4");
		}
		try
		{
			if(currentTerminal.getIccData() != null)
			{
				if(currentTerminal.getIccData().containsKey("9F1F"))
				{
					return ((STSBerTlv)currentTerminal.getIccData().get("9F1F")).getValue();
				}
			}
			return new byte[0];
		}
		catch(Exception e)
		{
			throw new JposException(JPOS_E_CLOSED, "Control not opened: " + e.toString() + TE_SEV4);
		}
	}

	/**
	 * Return value for all the Track 2 - discretionary data
	 * emv: 9F20
	 *
	 * @throws JposException -  if we are not in a state to execute this command
	 */
	public byte[] getTrack2DiscretionaryData()
			throws JposException
	{
		if(state == JPOS_S_CLOSED)
		{
			throw new JposException(JPOS_E_CLOSED, "Control not opened.4");
		}
		try
		{
			if(currentTerminal.getIccData() != null)
			{
				if(currentTerminal.getIccData().containsKey("9F20"))
				{
					return ((STSBerTlv)currentTerminal.getIccData().get("9F20")).getValue();
				}
			}
			return new byte[0];
		}
		catch(Exception e)
		{
			throw new JposException(JPOS_E_CLOSED, "Control not opened: " + e.toString() + TE_SEV4);
		}
	}

	/**
	 * Return value for all the Track 2 - equivalent data
	 * emv: 57
	 *
	 * @throws JposException -  if we are not in a state to execute this command
	 */
	public byte[] getTrack2EquivalentData()
			throws JposException
	{
		if(state == JPOS_S_CLOSED)
		{
			throw new JposException(JPOS_E_CLOSED, "Control not opened.4");
		}
		try
		{
			if(currentTerminal.getIccData() != null)
			{
				if(currentTerminal.getIccData().containsKey("57"))
				{
					return ((STSBerTlv)currentTerminal.getIccData().get("57")).getValue();
				}
			}
			return new byte[0];
		}
		catch(Exception e)
		{
			throw new JposException(JPOS_E_CLOSED, "Control not opened: " + e.toString() + TE_SEV4);
		}
	}

	/**
	 * Get track data from the magnetic stripe reader
	 *
	 * parameter: track no as int in the range 1-2
	 * @return value for the property TrackData
	 *
	 */
	public byte[] getTrackData(int trackNr)
			throws JposException
	{
		if(state == JPOS_S_CLOSED)
		{
			throw new JposException(JPOS_E_CLOSED, "Control not opened.4");
		}
		final byte[] response = terminal.magStripeReader.getTrack(trackNr);
		// The last two bytes are the reader status word. On 90 00 the data before them is returned
		// without those two bytes. A response shorter than two bytes fails with
		// ArrayIndexOutOfBoundsException.
		if(response[response.length - 2] == (byte)0x90 && response[response.length - 1] == 0)
		{
			final byte[] track = new byte[response.length - 2];
			System.arraycopy(response, 0, track, 0, track.length);
			return track;
		}
		else if(response[response.length - 2] == (byte)0x8E)
		{
			switch(response[response.length - 1])
			{
				// The (byte) casts make 0x80 to 0x86 match the signed byte value. Without them
				// those constants do not fit in a byte, and the switch would not compile.
				case(byte)0x80:
				throw new JposException(JPOS_E_FAILURE, "8E80 Native ASCII error message given by reader" + SE_SEV1);
				case(byte)0x81:
				throw new JposException(JPOS_E_FAILURE, "8E81 Card reader general error" + SE_SEV1);
				case(byte)0x82:
				throw new JposException(JPOS_E_FAILURE, "8E82 Card reader communications error" + SE_SEV1);
				case(byte)0x83:
				throw new JposException(JPOS_E_FAILURE, "8E83 Card reader rejected command" + SE_SEV1);
				case(byte)0x84:
				throw new JposException(JPOS_E_FAILURE, "8E84 Card not present or not fully inserted" + SE_SEV3);
				case(byte)0x86:
				throw new JposException(JPOS_E_FAILURE, "8E86 Card interface general error" + SE_SEV3);

				case 0x00:
					throw new JposException(JPOS_E_FAILURE, "8E00 Card reader not responding" + SE_SEV1);
				case 0x04:
					throw new JposException(JPOS_E_FAILURE, "8E04 Instruction not supported by this reader" + SE_SEV1);
				case 0x09:
					throw new JposException(JPOS_E_FAILURE, "8E09 Command not valid at this point" + SE_SEV1);
				case 0x0A:
					throw new JposException(JPOS_E_FAILURE, "8E0A Timeout has expired" + SE_SEV1);
				case 0x0B:
					throw new JposException(JPOS_E_FAILURE, "8E0B Command was cancelled" + SE_SEV1);
				case 0x0C:
					throw new JposException(JPOS_E_FAILURE, "8E0C Background reading disabled" + SE_SEV1);
				// 8E0D is not raised as an error; the fixed three bytes ';', '?', '4' are returned
				// in place of track data.
				case 0x0D:
				{
					final byte[] NOMSRDATA = {';', '?', '4'};
					return NOMSRDATA;
				}
				default:
					break;
			}
		}
		// Any other status, including 8E with an unlisted second byte, is reported with the status
		// word as four hex digits.
		throw new JposException(JPOS_E_FAILURE, STSPacking.fromPackedByte(response, response.length - 2, 2) + " unknown card reader failure" + SE_SEV1);
	}

	/**
	 * Return the track 2 data from the magnetic stripe reader
	 *
	 * @throws JposException -  if we are not in a state to execute this command
	 */
	public byte[] getTrack2Data()
			throws JposException
	{
		return getTrackData(2);
	}

	/**
	 * Return the value of transaction date
	 * emv: 9A
	 *
	 * @throws JposException -  if we are not in a state to execute this command
	 */
	public int getTransactionDate()
			throws JposException
	{
		try
		{
			final STSBerTlv tlv;
			if ((tlv = getBerTlv(currentTerminal.getTerminalData(), "9A")) == null)
			{
				throw new JposException(JPOS_E_ILLEGAL, "Transaction Date missing" + SE_SEV2);
			}
			return (int)STSPacking.numericByteArraytoLong(tlv.getValue(), 0, tlv.getLength());
		}
		catch(STSPackingException e)
		{
			throw new JposException(JPOS_E_ILLEGAL, "Transaction Date invalid" + TE_SEV4);
		}
		catch(JposException e)
		{
			throw e;
		}
		catch(Exception e)
		{
			throw new JposException(JPOS_E_CLOSED, "Control not opened: " + e.toString() + TE_SEV4);
		}
	}

	/**
	 * Return the value of transaction reference currency
	 * emv: 9F3C
	 *
	 * @throws JposException -  if we are not in a state to execute this command
	 */
	public int getTransactRefCurrencyCode()
			throws JposException
	{
		final STSBerTlv tlv;
		try
		{
			if ((tlv = getBerTlv(currentTerminal.getTerminalData(), "9F3C", terminalDataset)) == null)
			{
				return 0;
			}
			return (int)STSPacking.numericByteArraytoLong(tlv.getValue(), 0, tlv.getLength());
		}
		catch(STSPackingException e)
		{
			return 0;
		}
		catch(Exception e)
		{
			throw new JposException(JPOS_E_CLOSED, "Control not opened: " + e.toString() + TE_SEV4);
		}
	}

	/**
	 * Return the value of transaction reference currency exponent
	 * emv: 9F3D
	 *
	 * @throws JposException -  if we are not in a state to execute this command
	 */
	public int getTransactRefCurrencyExp()
			throws JposException
	{
		final STSBerTlv tlv;
		try
		{
			if ((tlv = getBerTlv(currentTerminal.getTerminalData(), "9F3D", terminalDataset)) == null)
			{
				return 0;
			}
			return (int)STSPacking.numericByteArraytoLong(tlv.getValue(), 0, tlv.getLength());
		}
		catch(STSPackingException e)
		{
			return 0;
		}
		catch(Exception e)
		{
			throw new JposException(JPOS_E_CLOSED, "Control not opened: " + e.toString() + TE_SEV4);
		}
	}

	/**
	 * Return the value of transaction sequence number
	 * emv: 9F41
	 *
	 * @throws JposException -  if we are not in a state to execute this command
	 */
	public int getTransactSeqCounter()
			throws JposException
	{
		final STSBerTlv tlv;
		try
		{
			if ((tlv = getBerTlv(currentTerminal.getTerminalData(), "9F41")) == null)
			{
				throw new JposException(JPOS_E_ILLEGAL, "Transaction Sequence Number missing" + SE_SEV2);
			}
			return (int)STSPacking.numericByteArraytoLong(tlv.getValue(), 0, tlv.getLength());
		}
		catch(STSPackingException e)
		{
			throw new JposException(JPOS_E_ILLEGAL, "Transaction Sequence Number invalid: " + e.toString() + TE_SEV4);
		}
		catch(JposException e)
		{
			throw e;
		}
		catch(Exception e)
		{
			throw new JposException(JPOS_E_CLOSED, "Control not opened: " + e.toString() + TE_SEV4);
		}
	}

	/**
	 * Value of the transaction status information
	 *
	 * @return value for the property TransactionStatusInformation
	 * @throws JposException -  if we are not in a state to execute this command
	 */
	public byte[] getTransactStatusInformation()
			throws JposException
	{
		final STSBerTlv tlv;
		try
		{
			if ((tlv = getBerTlv(currentTerminal.getTerminalData(), "9B")) == null)
			{
				throw new JposException(JPOS_E_ILLEGAL, "Transaction Status Information missing" + SE_SEV2);
			}
			return tlv.getValue();
		}
		catch(JposException e)
		{
			throw e;
		}
		catch(Exception e)
		{
			throw new JposException(JPOS_E_CLOSED, "Control not opened: " + e.toString() + TE_SEV4);
		}
	}

	/**
	 * Return the value of transaction time
	 * emv: 9F21
	 *
	 * @throws JposException -  if we are not in a state to execute this command
	 */
	public int getTransactionTime()
			throws JposException
	{
		final STSBerTlv tlv;
		try
		{
			if ((tlv = getBerTlv(currentTerminal.getTerminalData(), "9F21")) == null)
			{
				throw new JposException(JPOS_E_ILLEGAL, "Transaction Date missing" + SE_SEV2);
			}
			return (int)STSPacking.numericByteArraytoLong(tlv.getValue(), 0, tlv.getLength());
		}
		catch(STSPackingException e)
		{
			throw new JposException(JPOS_E_ILLEGAL, "Transaction Time invalid: " + e.toString() + TE_SEV4);
		}
		catch(JposException e)
		{
			throw e;
		}
		catch(Exception e)
		{
			throw new JposException(JPOS_E_CLOSED, "Control not opened: " + e.toString() + TE_SEV4);
		}
	}

	/* ===========================================================
	 *        get EMVELINK device information
	 * ===========================================================
	 */

	/**
	 * Mutator method for the AsyncMode property
	 *
	 * @param aM - desired value for controllin AsynMode property
	 */
	public void setAsyncMode(boolean aM)
			throws JposException
	{
		// Refused while BUSY, which keeps asyncMode fixed for the whole of a transaction.
		checkOpenClaimEnable();
		this.asyncMode = aM;
	}

	/* ===== getAsyncMode ===== */

	/**
	 * AsyncMode property
	 *
	 * @return boolean representing the state of AsyncMode
	 */
	public boolean getAsyncMode()
	{
		return asyncMode;
	}

	/* ===== getATR ===== */

	/**
	 * getATR -  Answer to reset frame from card reader
	 *
	 * @return byte array containing ATR frame
	 */
	public byte[] getATR()
	{
		return terminal.smartCardReader.getAtr();
	}

	/* ===== getCardStatus ===== */

	/**
	 * getCardStatus  digit 1 -    card removed 2 -    card inserted 3 -    card held 4 -    failure 5 -    mac error 6 -    card moved to read 7 -    card(s) captured in box
	 *
	 * @return the card status reported by the smart card reader
	 */
	public int getCardStatus()
	{
		return terminal.smartCardReader.getCardStatus();
	}

	/**
	 * Mutator method for the ClassLogging property
	 *
	 * @param comp - desired fully qualified class name of the logging implementation
	 */
	public void setClassLogging(String comp)
	{
		terminal.setClassLogging(comp);
	}

	/* ===== getClassLogging ===== */

	/**
	 * Accessor method for the ClassLogging property see setClassLogging
	 *
	 * @return The value of ClassLogging property
	 */
	public String getClassLogging()
	{
		return terminal.getClassLogging();
	}

	/**
	 * Mutator method for the ClassCardHolderKeyPad property
	 *
	 * @param comp - desired fully qualified class name of the CardHolderKeyPad implementation
	 */
	public void setClassCardHolderKeyPad(String comp)
	{
		terminal.setClassCardHolderKeyPad(comp);
	}

	/* ===== getClassCardHolderKeyPad ===== */

	/**
	 * Accessor method for the ClassCardHolderKeyPad property see setClassCardHolderKeyPad
	 *
	 * @return The value of ClassCardHolderKeyPad property
	 */
	public String getClassCardHolderKeyPad()
	{
		return terminal.getClassCardHolderKeyPad();
	}

	/**
	 * Mutator method for the ClassCardHolderDisplay property
	 *
	 * @param comp - desired fully qualified class name of the CardHolderDisplay implementation
	 */
	public void setClassCardHolderDisplay(String comp)
	{
		terminal.setClassCardHolderDisplay(comp);
	}

	/* ===== getClassCardHolderDisplay ===== */

	/**
	 * Accessor method for the ClassCardHolderDisplay property see setClassCardHolderDisplay
	 *
	 * @return The value of ClassCardHolderDisplay property
	 */
	public String getClassCardHolderDisplay()
	{
		return terminal.getClassCardHolderDisplay();
	}

	/**
	 * Mutator method for the ClassSmartCardReader property
	 *
	 * @param comp - desired fully qualified class name of the SmartCardReader implementation
	 */
	public void setClassSmartCardReader(String comp)
	{
		terminal.setClassSmartCardReader(comp);
	}

	/* ===== getClassSmartCardReader ===== */

	/**
	 * Accessor method for the ClassSmartCardReader property see setClassSmartCardReader
	 *
	 * @return The value of ClassSmartCardReader property
	 */
	public String getClassSmartCardReader()
	{
		return terminal.getClassSmartCardReader();
	}

	/**
	 * Mutator method for the ClassMagStripeReader property
	 *
	 * @param comp - desired fully qualified class name of the MagStripeReader implementation
	 */
	public void setClassMagStripeReader(String comp)
	{
		terminal.setClassMagStripeReader(comp);
	}

	/* ===== getClassMagStripeReader ===== */

	/**
	 * Accessor method for the ClassMagStripeReader property see setClassMagStripeReader
	 *
	 * @return The value of ClassMagStripeReader property
	 */
	public String getClassMagStripeReader()
	{
		return terminal.getClassMagStripeReader();
	}

	/**
	 * Mutator method for the ClassCardPaymentSystem property
	 *
	 * @param comp - desired fully qualified class name of the CardPaymentSystem implementation
	 */
	public void setClassCardPaymentSystem(String comp)
	{
		terminal.setClassCardPaymentSystem(comp);
	}

	/* ===== getClassCardPaymentSystem ===== */

	/**
	 * Accessor method for the ClassCardPaymentSystem property see setClassCardPaymentSystem
	 *
	 * @return The value of ClassCardPaymentSystem property
	 */
	public String getClassCardPaymentSystem()
	{
		return terminal.getClassCardPaymentSystem();
	}

	/**
	 * Mutator method for the ClassPinVerification property
	 *
	 * @param comp - desired fully qualified class name of the PinVerification implementation
	 */
	public void setClassPinVerification(String comp)
	{
		terminal.setClassPinVerification(comp);
	}

	/* ===== getClassPinVerification ===== */

	/**
	 * Accessor method for the ClassPinVerification property see setClassPinVerification
	 *
	 * @return The value of ClassPinVerification property
	 */
	public String getClassPinVerification()
	{
		return terminal.getClassPinVerification();
	}

	/**
	 * Mutator method for the ClassPinProgress property
	 *
	 * @param comp - desired fully qualified class name of the PinProgress implementation
	 */
	public void setClassPinProgress(String comp)
	{
		terminal.setClassPinProgress(comp);
	}

	/* ===== getClassPinProgress ===== */

	/**
	 * Accessor method for the ClassPinProgress property see setClassPinProgress
	 *
	 * @return The value of ClassPinProgress property
	 */
	public String getClassPinProgress()
	{
		return terminal.getClassPinProgress();
	}

	/**
	 * Mutator method for the Logging property
	 *
	 * @param logging - the logging implementation to use
	 */
	public void setLogging(STSLogging logging)
			throws JposException
	{
		try
		{
			terminal.setLogging(logging);
		}
		catch(STSTerminalException e)
		{
			throw new JposException(JPOS_E_EXISTS, "setLogging()" + e.toString() + SE_SEV3);
		}
	}

	/* ===== getLogging ===== */

	/**
	 * Accessor method for the getLogging property see setLogging
	 *
	 * @return The value of Logging property
	 */
	public STSLogging getLogging()
	{
		return terminal.getLogging();
	}

	/**
	 * Mutator method for the CardHolderKeyPad property
	 *
	 * @param cardHolderKeyPad - the CardHolderKeyPad implementation to use
	 */
	public void setCardHolderKeyPad(STSCardHolderKeyPad cardHolderKeyPad)
			throws JposException
	{
		try
		{
			terminal.setCardHolderKeyPad(cardHolderKeyPad);
		}
		catch(STSTerminalException e)
		{
			throw new JposException(JPOS_E_EXISTS, "setCardHolderKeyPad()" + e.toString() + SE_SEV3);
		}
	}

	/* ===== getCardHolderKeyPad ===== */

	/**
	 * Accessor method for the getCardHolderKeyPad property see setCardHolderKeyPad
	 *
	 * @return The value of CardHolderKeyPad property
	 */
	public STSCardHolderKeyPad getCardHolderKeyPad()
	{
		return terminal.getCardHolderKeyPad();
	}

	/**
	 * Mutator method for the CardHolderDisplay property
	 *
	 * @param cardHolderDisplay - the CardHolderDisplay implementation to use
	 */
	public void setCardHolderDisplay(STSCardHolderDisplay cardHolderDisplay)
			throws JposException
	{
		try
		{
			terminal.setCardHolderDisplay(cardHolderDisplay);
		}
		catch(STSTerminalException e)
		{
			throw new JposException(JPOS_E_EXISTS, "setCardHolderDisplay()" + e.toString() + SE_SEV3);
		}
	}

	/* ===== getCardHolderDisplay ===== */

	/**
	 * Accessor method for the getCardHolderDisplay property see setCardHolderDisplay
	 *
	 * @return The value of CardHolderDisplay property
	 */
	public STSCardHolderDisplay getCardHolderDisplay()
	{
		return terminal.getCardHolderDisplay();
	}

	/**
	 * Mutator method for the SmartCardReader property
	 *
	 * @param smartCardReader - the SmartCardReader implementation to use
	 */
	public void setSmartCardReader(STSSmartCardReader smartCardReader)
			throws JposException
	{
		try
		{
			terminal.setSmartCardReader(smartCardReader);
		}
		catch(STSTerminalException e)
		{
			throw new JposException(JPOS_E_EXISTS, "setSmartCardReader()" + e.toString() + SE_SEV3);
		}
	}

	/* ===== getSmartCardReader ===== */

	/**
	 * Accessor method for the getSmartCardReader property see setSmartCardReader
	 *
	 * @return The value of SmartCardReader property
	 */
	public STSSmartCardReader getSmartCardReader()
	{
		return terminal.getSmartCardReader();
	}

	/**
	 * Mutator method for the MagStripeReader property
	 *
	 * @param magStripeReader - the MagStripeReader implementation to use
	 */
	public void setMagStripeReader(STSMagStripeReader magStripeReader)
			throws JposException
	{
		try
		{
			terminal.setMagStripeReader(magStripeReader);
		}
		catch(STSTerminalException e)
		{
			throw new JposException(JPOS_E_EXISTS, "setMagStripeReader()" + e.toString() + SE_SEV3);
		}
	}

	/* ===== getMagStripeReader ===== */

	/**
	 * Accessor method for the getMagStripeReader property see setMagStripeReader
	 *
	 * @return The value of MagStripeReader property
	 */
	public STSMagStripeReader getMagStripeReader()
	{
		return terminal.getMagStripeReader();
	}

	/**
	 * Mutator method for the CardPaymentSystem property
	 *
	 * @param cardPaymentSystem - the CardPaymentSystem implementation to use
	 */
	public void setCardPaymentSystem(STSBusinessLogic cardPaymentSystem)
			throws JposException
	{
		try
		{
			terminal.setCardPaymentSystem(cardPaymentSystem);
		}
		catch(STSTerminalException e)
		{
			throw new JposException(JPOS_E_EXISTS, "setCardPaymentSystem()" + e.toString() + SE_SEV3);
		}
	}

	/* ===== getCardPaymentSystem ===== */

	/**
	 * Accessor method for the getCardPaymentSystem property see setCardPaymentSystem
	 *
	 * @return The value of CardPaymentSystem property
	 */
	public STSBusinessLogic getCardPaymentSystem()
	{
		return terminal.getCardPaymentSystem();
	}

	/**
	 * Mutator method for the PinVerification property
	 *
	 * @param pinVerification - the PinVerification implementation to use
	 */
	public void setPinVerification(STSPinVerification pinVerification)
			throws JposException
	{
		try
		{
			terminal.setPinVerification(pinVerification);
		}
		catch(STSTerminalException e)
		{
			throw new JposException(JPOS_E_EXISTS, "setPinVerification()" + e.toString() + SE_SEV3);
		}
	}

	/* ===== getPinVerification ===== */

	/**
	 * Accessor method for the getPinVerification property see setPinVerification
	 *
	 * @return The value of PinVerification property
	 */
	public STSPinVerification getPinVerification()
	{
		return terminal.getPinVerification();
	}

	/**
	 * Mutator method for the PinProgress property
	 *
	 * @param pinProgress - the PinProgress implementation to use
	 */
	public void setPinProgress(STSPinProgress pinProgress)
			throws JposException
	{
		try
		{
			terminal.setPinProgress(pinProgress);
		}
		catch(STSTerminalException e)
		{
			throw new JposException(JPOS_E_EXISTS, "setPinProgress()" + e.toString() + SE_SEV3);
		}
	}

	/* ===== getPinProgress ===== */

	/**
	 * Accessor method for the getPinProgress property see setPinProgress
	 *
	 * @return The value of PinProgress property
	 */
	public STSPinProgress getPinProgress()
	{
		return terminal.getPinProgress();
	}

	/**
	 * Mutator method for the CardHolderSelectionProgress property
	 *
	 * @param cardHolderSelectionProgress - the CardHolderSelectionProgress implementation to use
	 */
	public void setCardHolderSelectionProgress(STSCardHolderSelectionProgress cardHolderSelectionProgress)
			throws JposException
	{
		try
		{
			terminal.setCardHolderSelectionProgress(cardHolderSelectionProgress);
		}
		catch(STSTerminalException e)
		{
			throw new JposException(JPOS_E_EXISTS, "setCardHolderSelectionProgress()" + e.toString() + SE_SEV3);
		}
	}

	/* ===== getCardHolderSelectionProgress ===== */

	/**
	 * Accessor method for the getCardHolderSelectionProgress property see setCardHolderSelectionProgress
	 *
	 * @return The value of CardHolderSelectionProgress property
	 */
	public STSCardHolderSelectionProgress getCardHolderSelectionProgress()
	{
		return terminal.getCardHolderSelectionProgress();
	}

	/**
	 * Mutator method for the LanguageSelectionProgress property
	 *
	 * @param languageSelectionProgress - the CardHolderLanguageSelectionProgress implementation to use
	 */
	public void setLanguageSelectionProgress(STSCardHolderLanguageSelectionProgress languageSelectionProgress)
			throws JposException
	{
		try
		{
			terminal.setCardHolderLanguageSelectionProgress(languageSelectionProgress);
		}
		catch(STSTerminalException e)
		{
			throw new JposException(JPOS_E_EXISTS, "setCardHolderSelectionProgress()" + e.toString() + SE_SEV3);
		}
	}

	/* ===== getCardHolderLanguageSelectionProgress ===== */

	/**
	 * Accessor method for the getLanguageSelectionProgress property see setLanguageSelectionProgress
	 *
	 * @return The value of CardHolderLanguageSelectionProgress property
	 */
	public STSCardHolderLanguageSelectionProgress getLanguageSelectionProgress()
	{
		return terminal.getCardHolderLanguageSelectionProgress();
	}


	/**
	 * Mutator method for the ReadApplicationDataProgress property
	 *
	 * @param readApplicationDataProgress - the ReadApplicationDataProgress implementation to use
	 */
	public void setReadApplicationDataProgress(STSReadApplicationDataProgress readApplicationDataProgress)
			throws JposException
	{
		try
		{
			terminal.setReadApplicationDataProgress(readApplicationDataProgress);
		}
		catch(STSTerminalException e)
		{
			throw new JposException(JPOS_E_EXISTS, "setReadApplicationDataProgress()" + e.toString() + SE_SEV3);
		}
	}

	/* ===== getReadApplicationDataProgress ===== */

	/**
	 * Accessor method for the getReadApplicationDataProgress property see setReadApplicationDataProgress
	 *
	 * @return The value of ReadApplicationDataProgress property
	 */
	public STSReadApplicationDataProgress getReadApplicationDataProgress()
	{
		return terminal.getReadApplicationDataProgress();
	}

	/**
	 * Mutator method for the AccountSelectionProgress property
	 *
	 * @param accountTypeSelectionProgress - the CardHolderAccountSelectionProgress implementation to use
	 */
	public void setAccountSelectionProgress(STSCardHolderAccountSelectionProgress accountTypeSelectionProgress)
			throws JposException
	{
		try
		{
			terminal.setCardHolderAccountSelectionProgress(accountTypeSelectionProgress);
		}
		catch(STSTerminalException e)
		{
			throw new JposException(JPOS_E_EXISTS, "setCardHolderSelectionProgress()" + e.toString() + SE_SEV3);
		}
	}

	/* ===== getCardHolderAccountSelectionProgress ===== */

	/**
	 * Accessor method for the getCardHolderAccountSelectionProgress property see setCardHolderAccountSelectionProgress
	 *
	 * @return The value of CardHolderAccountSelectionProgress property
	 */
	public STSCardHolderAccountSelectionProgress getAccountSelectionProgress()
	{
		return terminal.getCardHolderAccountSelectionProgress();
	}

	/**
	 * Value of the transaction result
	 *
	 * @return value for the property TransactionResult
	 * @throws JposException -  if we are not in a state to execute this command
	 */
	public int getTransactionResult()
			throws JposException
	{
		final STSBerTlv tlv;
		try
		{
			if ((tlv = getBerTlv(currentTerminal.getTerminalData(), "DF07")) == null)
			{
				throw new JposException(JPOS_E_ILLEGAL, "Transaction Result missing" + SE_SEV2);
			}
			// The first byte is sign-extended, so 0x81 reads as -127. Values up to 0x7F read
			// unchanged.
			return (int)tlv.getValue()[0];
		}
		catch(JposException e)
		{
			throw e;
		}
		catch(Exception e)
		{
			throw new JposException(JPOS_E_CLOSED, "Control not opened: " + e.toString() + TE_SEV4);
		}
	}

	/**
	 * Return the transaction state held in DF09 of the terminal data
	 *
	 * @throws JposException -  if we are not in a state to execute this command
	 */
	public int getTransactionState()
			throws JposException
	{
		final STSBerTlv tlv;
		try
		{
			if ((tlv = getBerTlv(currentTerminal.getTerminalData(), "DF09")) == null)
			{
				throw new JposException(JPOS_E_ILLEGAL, "Transaction State missing" + SE_SEV2);
			}
			// Sign-extended first byte, as in getTransactionResult.
			return (int)tlv.getValue()[0];
		}
		catch(JposException e)
		{
			throw e;
		}
		catch(Exception e)
		{
			throw new JposException(JPOS_E_CLOSED, "Control not opened: " + e.toString() + TE_SEV4);
		}
	}

	/**
	 * Return value for the cryptogram information data
	 * emv: 9F27
	 *
	 * @throws JposException -  if we are not in a state to execute this command
	 */
	public byte[] getCryptoInfoData()
			throws JposException
	{
		if(state == JPOS_S_CLOSED)
		{
			throw new JposException(JPOS_E_CLOSED, "Control not opened.4");
		}
		try
		{
			if(currentTerminal.getIccData() != null)
			{
				if(currentTerminal.getIccData().containsKey("9F27"))
				{
					return ((STSBerTlv)currentTerminal.getIccData().get("9F27")).getValue();
				}
			}
			return new byte[0];
		}
		catch(Exception e)
		{
			throw new JposException(JPOS_E_CLOSED, "Control not opened: " + e.toString() + TE_SEV4);
		}
	}

	/* ===== getAuthDecision ===== */

	/**
	 * Return with authorisation decision in DF09 field of the issuer data
	 *
	 * @throws JposException -  if we are not in a state to execute this command
	 */
	public int getAuthDecision()
			throws JposException
	{
		try
		{
			if(currentTerminal.getIssuerData() != null)
			{
				if(currentTerminal.getIssuerData().containsKey("DF09"))
				{
					// Sign-extended first byte. An absent DF09 gives 0.
					return (int)((STSBerTlv)currentTerminal.getIssuerData().get("DF09")).getValue()[0];
				}
			}
			return 0x00;
		}
		catch(Exception e)
		{
			throw new JposException(JPOS_E_CLOSED, "Control not opened: " + e.toString() + TE_SEV4);
		}
	}

	/* ===========================================================
	 *        device control section
	 * ===========================================================
	 */

	/* ===== open ===== */

	/**
	 * Open the EMVELINK control: opens the terminal, registers the listeners
	 * and initialises every registered transaction type.
	 *
	 * @param logicalDeviceName - logical name of device
	 * @throws JposException - Any Exception occurred during processing required to interact with the EMVELINK
	 */
	public synchronized void open(String logicalDeviceName)
			throws JposException
	{
		// State becomes IDLE, and currentTerminal is set, only after the terminal has opened and
		// every transaction type has initialised. A failed open leaves the control CLOSED.
		if(state != JPOS_S_CLOSED)
		{
			throw new JposException(JPOS_E_ILLEGAL, "Device control already open" + SE_SEV3);
		}
		try
		{
			terminal.open(logicalDeviceName);
			((STSTerminal)terminal).addDisplayMessageSource(displayMessageListenersManager);

			if(terminal.smartCardReader != null)
			 {
			  terminal.smartCardReader.addIOEventListener(smartCardActionListenerY);
			 }
			// Replaces the constructor default with the registry's PIN bypass setting.
			// getCapAuthorizeVoidPin and authorizeVoidPin read this value.
			capAuthorizeVoidPin = terminal.emvRegistry.isPinBypassSupported();
			// callbacks lives from here until close() sets it back to null. The reader listeners
			// forward their events through it.
			callbacks = new EMVELINKCallbacks();
			// initialise every registered transaction type with its properties
			final Enumeration propertyParam = transactionTypesProperties.elements();
			final Enumeration txnTypes = allTransactionTypes.elements();
			// The two vectors are parallel: the property file at index i belongs to the
			// transaction type at index i. A size mismatch is refused before any init runs.
			if (transactionTypesProperties.size() != allTransactionTypes.size())
			{
				throw new JposException(JPOS_E_FAILURE, "Some classes missing property parameter arguments " + SE_SEV3);
			}
			// Each init is bracketed on the cardholder display, with message 0x01 while it runs
			// and a blank screen after it. A failing init leaves "CONFIG ERROR" on the second row,
			// closes the terminal again, and its JposException propagates unchanged.
			while(txnTypes.hasMoreElements()
					&& propertyParam.hasMoreElements())
			{
				((STSTerminal)terminal).cardHolderDisplay.displayMessage(0x01);
				final STSTransactionType tempTxnType = (STSTransactionType)txnTypes.nextElement();
				final String tempParam = (String)propertyParam.nextElement();
				try
				{
					tempTxnType.init(tempParam);
				}
				catch(final JposException je)
				{
					try
					{
						((STSTerminal)terminal).cardHolderDisplay.displayText(0x01, 0x02, "  CONFIG ERROR", true);
					}
					catch(final Exception e)
					{
						// supress this error, not really required
					}
					terminal.close();
					throw je;
				}
				((STSTerminal)terminal).cardHolderDisplay.displayText(0x01, 0x01, "", true);
			}
			state = JPOS_S_IDLE;
			currentTerminal = terminal;
		}
		catch(STSTerminalException e)
		{
			// An STSTerminalException here is handled in three steps: a best-effort "CONFIG
			// ERROR", closing the terminal again, and a report as JPOS_E_NOSERVICE with a system
			// severity suffix.
			try
			{
				((STSTerminal)terminal).cardHolderDisplay.displayText(0x01, 0x02, "  CONFIG ERROR", true);
			}
			catch(final Exception e1)
			{
				// supress this error, not really required
			}
			terminal.close();
			throw new JposException(JPOS_E_NOSERVICE, addSystemSeverity(e.toString()));
		}
	}

	/* ===== close ===== */

	/**
	 * Close connection to the EMVELINK
	 */
	public synchronized void close()
	{
		final Enumeration propertyParam = transactionTypesProperties.elements();
		final Enumeration txnTypes = allTransactionTypes.elements();
		try
		{
			// Every registered type is freed with 0. The first free() that throws ends the loop,
			// so the types after it are not freed, and the error is dropped.
			while(txnTypes.hasMoreElements()
					&& propertyParam.hasMoreElements())
			{
				final STSTransactionType tempTxnType = (STSTransactionType)txnTypes.nextElement();
				final String tempParam = (String)propertyParam.nextElement();
				if(tempTxnType != null)
				{
					tempTxnType.free(0);
				}
			}
		}
		catch(JposException e)
		{
			// supress this error, not really required
		}
		try
		{
			// This runs while state is still open, because setDeviceEnabled refuses a closed
			// control. On a claimed control it detaches the reader listeners and disables the
			// terminal before callbacks is cleared below. Errors, such as an unclaimed control,
			// are ignored.
			setDeviceEnabled(false);
		}
		catch(JposException e)
		{
			// supress this error, not really required
		}
		state = JPOS_S_CLOSED;
		claimed = false;
		callbacks = null;
		terminal.close();
		directIOListeners.removeAllElements();
		errorListeners.removeAllElements();
		outputCompleteListeners.removeAllElements();
		statusUpdateListeners.removeAllElements();
		// Registered transaction types and their property files are forgotten here, so they must
		// be added again before the next open().
		allTransactionTypes.removeAllElements();
		transactionTypesProperties.removeAllElements();
		selectedTransactionType = null;
	}

	/* ===== claim ===== */

	/**
	 * Claim exclusive access for this EMVELINK
	 *
	 * @param timeout - in case of blocking, this is the timeout
	 * @throws JposException - Any Exception occurred during processing required to interact with the EMVELINK
	 */
	public void claim(int timeout)
			throws JposException
	{
		if(state == JPOS_S_CLOSED)
		{
			throw new JposException(JPOS_E_CLOSED, "Control not opened" + SE_SEV3);
		}
		if(state == JPOS_S_BUSY)
		{
			throw new JposException(JPOS_E_BUSY, "Control is busy" + SE_SEV3);
		}
		if(state == JPOS_S_ERROR)
		{
			throw new JposException(JPOS_E_FAILURE, "Control has error" + SE_SEV3);
		}
		// A second claim fails at once with JPOS_E_CLAIMED; it does not wait for the current
		// owner.
		if(claimed)
		{
			throw new JposException(JPOS_E_CLAIMED, "Control already claimed" + TE_SEV4);
		}
		claimed = true;
	}

	/* ===== release ===== */

	/**
	 * Release exclusive access for this EMVELINK
	 *
	 * @throws JposException - Any Exception occurred during processing required to interact with the EMVELINK
	 */
	public void release()
			throws JposException
	{
		if(state == JPOS_S_CLOSED)
		{
			throw new JposException(JPOS_E_CLOSED, "Control not opened" + SE_SEV3);
		}
		if(state == JPOS_S_BUSY)
		{
			throw new JposException(JPOS_E_BUSY, "Control is busy" + SE_SEV3);
		}
		if(state == JPOS_S_ERROR)
		{
			throw new JposException(JPOS_E_FAILURE, "Control has error" + SE_SEV3);
		}
		if(!claimed)
		{
			throw new JposException(JPOS_E_NOTCLAIMED, "Control not claimed" + SE_SEV3);
		}
		try
		{
			// Disabling must run before claimed is cleared, because setDeviceEnabled refuses an
			// unclaimed control.
			setDeviceEnabled(false);
		}
		catch(JposException e)
		{
			// supress this error, not really required
		}
		claimed = false;
	}

	/**
	 * Check for the health of the EMVELINK
	 * Only verifies that the control has been opened.
	 *
	 * @param level - which level of checking is required?
	 * @throws JposException - if the control is not opened
	 */
	public void checkHealth(int level)
			throws JposException
	{
		if(state == JPOS_S_CLOSED)
		{
			throw new JposException(JPOS_E_CLOSED, "Control not opened" + SE_SEV3);
		}
	}

	/* ===========================================================
	 *        directIO section
	 * ===========================================================
	 */

	/**
	 * DirectIO is not supported beyond the state checks.
	 *
	 * @param command - command to send
	 * @param data    - data for the command
	 * @param object  - data for the command
	 * @throws JposException - if we are not in a state to execute this command
	 */
	public void directIO(int command, int[] data, Object object)
			throws JposException
	{
		checkOpenClaimEnable();
	}

	/* ===========================================================
	 *        transaction section
	 * ===========================================================
	 */

	/* ===== authorizeCompletion ===== */

	/**
	 * This command continues a transaction that is waiting for a decision,
	 * e.g. after the system has checked the situation with the cardholder.
	 *
	 * @param TransactionReference - data information for comand send
	 * @param timeout              - data information for command send
	 * @throws JposException - Any Exception occurred during processing required to interact with the EMVELINK
	 */
	public void authorizeCompletion(String TransactionReference, int timeout)
			throws JposException
	{
		checkOpenClaimEnableEMV();
		if(!getCapAuthorizeCompletion())
		{
			throw new JposException(JPOS_E_ILLEGAL, "illegal operation" + TE_SEV4);
		}
		if(terminal.transaction == null)
		{
			throw new JposException(JPOS_E_DISABLED, "terminal disabled" + TE_SEV4);
		}
		// The check and the set happen under the terminal lock, so two concurrent calls cannot
		// both see IDLE and start. The later caller gets JPOS_E_BUSY.
		synchronized(terminal)
		{
			if(state != JPOS_S_IDLE)
			{
				throw new JposException(JPOS_E_BUSY, "another transaction is in progress" + TE_SEV4);
			}
			state = JPOS_S_BUSY;
		}
		try
		{
			// The dataset name is cleared before the transaction and reloaded from DF00
			// afterwards, because the transaction may switch datasets.
			resetTerminalDataset();
			if(!asyncMode)
			{
				terminal.transaction.continueTransaction(TransactionReference);
				getTerminalDataset();
				state = JPOS_S_IDLE;
			}
			else
			{
				final String transactionReference = TransactionReference;
				// In async mode the call returns at once. The thread puts the state back to IDLE
				// when it ends, and any exception in it is reported only as an ErrorEvent with
				// JPOS_E_FAILURE.
				new Thread("authorizeCompletion-" + transactionReference)
				{
					public void run()
					{
						try
						{
							terminal.transaction.continueTransaction(transactionReference);
							getTerminalDataset();
						}
						catch(Exception e)
						{
							callbacks.fireErrorEvent(new ErrorEvent(callbacks.getEventSource(),
									JPOS_E_FAILURE,
									0,
									JPOS_EL_OUTPUT,
									JPOS_ER_CLEAR));
						}
						state = JPOS_S_IDLE;
					}
				}.start();
			}
		}
		catch(STSTransactionException e)
		{
			throw new JposException(JPOS_E_FAILURE, "transaction failure: " + e.toString() + addTransactionSeverity(e.toString()));
		}
		catch(OutOfMemoryError e)
		{
			throw new JposException(JPOS_E_FAILURE, "transaction failure: failed to create new Thread: " + e.toString() + addTransactionSeverity(e.toString()));
		}
		finally
		{
			// Only the synchronous path resets the state here, even after a failure; in async mode
			// the worker thread does it. asyncMode cannot change in between, because setAsyncMode
			// is refused while BUSY.
			if(!asyncMode)
			{
				state = JPOS_S_IDLE;
			}
		}
	}

	/* ===== authorizePreSales ===== */

	/**
	 * authorisation Pre sales step.
	 *
	 * @param TransactionReference - which transaction has to be deferred?
	 * @param timeout              - in case of blocking, this is the timeout
	 * @throws JposException - Any Exception occurred during processing required to interact with the EMVELINK
	 */
	public void authorizePreSales(String TransactionReference, int timeout)
			throws JposException
	{
		checkOpenClaimEnableEMV();
		if(!getCapAuthorizePreSales())
		{
			throw new JposException(JPOS_E_ILLEGAL, "illegal operation" + TE_SEV4);
		}
	}

	/* ===== authorizeRefund ===== */

	/**
	 * authorisation reverse operation step.
	 *
	 * @param TransactionReference - which transaction has to be deferred?
	 * @param timeout              - in case of blocking, this is the timeout
	 * @throws JposException - Any Exception occurred during processing required to interact with the EMVELINK
	 */
	public void authorizeRefund(String TransactionReference, int timeout)
			throws JposException
	{
		checkOpenClaimEnableEMV();
		if(!getCapAuthorizeRefund())
		{
			throw new JposException(JPOS_E_ILLEGAL, "illegal operation" + TE_SEV4);
		}
	}

	/* ===== authorizeSales ===== */

	/**
	 * This command is used to start the EMV transaction in the contact mode.
	 *
	 * @param TransactionReference - which transaction has to be executed?
	 * @param timeout              - in case of blocking, this is the timeout
	 * @throws JposException - Any Exception occurred during processing required to interact with the EMVELINK
	 */
	public void authorizeSales(String TransactionReference, int timeout)
			throws JposException
	{
		checkOpenClaimEnableEMV();
		if(terminal.transaction == null)
		{
			throw new JposException(JPOS_E_DISABLED, "terminal disabled" + TE_SEV4);
		}
		// a transaction waiting for input must be continued with authorizeCompletion()
		switch(getTransactionResult())
		{
			// getTransactionResult requires DF07 in the terminal data, so a sale cannot start
			// without it. Results 6, 7, 8, 10, 11 and 12 refuse a new start; any other result
			// starts a new transaction.
			case 6:
				throw new JposException(JPOS_E_BUSY, "waiting for manual authorisation and external CVM, use authorizeCompletion()" + TE_SEV4);
			case 7:
			case 11:
				throw new JposException(JPOS_E_BUSY, "waiting for manual authorisation, use authorizeCompletion()" + TE_SEV4);
			case 8:
				throw new JposException(JPOS_E_BUSY, "waiting for external CVM, use authorizeCompletion()" + TE_SEV4);
			case 10:
				throw new JposException(JPOS_E_BUSY, "waiting for amount, use authorizeCompletion()" + TE_SEV4);
			case 12:
				throw new JposException(JPOS_E_BUSY, "waiting for cashback confirmation, use authorizeCompletion()" + TE_SEV4);
			default:
				// Same check-and-set under the terminal lock as authorizeCompletion.
				synchronized(terminal)
				{
					if(state != JPOS_S_IDLE)
					{
						throw new JposException(JPOS_E_BUSY, "another transaction is in progress" + TE_SEV4);
					}
					state = JPOS_S_BUSY;
				}
				try
				{
					resetTerminalDataset();
					if(!asyncMode)
					{
						terminal.transaction.startTransaction(TransactionReference);
						getTerminalDataset();
					}
					else
					{
						final String transactionReference = TransactionReference;
						new Thread("authorizeSales-" + transactionReference)
						{
							public void run()
							{
								try
								{
									terminal.transaction.startTransaction(transactionReference);
									getTerminalDataset();
								}
								catch(Exception e)
								{
									callbacks.fireErrorEvent(new ErrorEvent(callbacks.getEventSource(),
											JPOS_E_FAILURE,
											0,
											JPOS_EL_OUTPUT,
											JPOS_ER_CLEAR));
								}
								state = JPOS_S_IDLE;
							}
						}.start();
					}
				}
				catch(STSTransactionException e)
				{
					throw new JposException(JPOS_E_FAILURE, "transaction failure: " + e.toString() + addTransactionSeverity(e.toString()));
				}
				catch(OutOfMemoryError e)
				{
					throw new JposException(JPOS_E_FAILURE, "transaction failure: failed to create new Thread: " + e.toString() + addTransactionSeverity(e.toString()));
				}
				finally
				{
					// As in authorizeCompletion, only the synchronous path returns to IDLE here.
					if(!asyncMode)
					{
						state = JPOS_S_IDLE;
					}
				}
		}
	}

	/* ===== authorizeVoid ===== */

	/**
	 * This command cancels the transaction with the given reference.
	 *
	 * @param TransactionReference - which transaction has to be cancelled?
	 * @param timeout              - in case of blocking, this is the timeout
	 * @throws JposException - Any Exception occurred during processing required to interact with the EMVELINK
	 */
	public void authorizeVoid(String TransactionReference, int timeout)
			throws JposException
	{

		checkOpenClaimEnableEMV();
		if(!getCapAuthorizeVoid())
		{
			throw new JposException(JPOS_E_ILLEGAL, "illegal operation" + TE_SEV4);
		}
		if(terminal.transaction == null)
		{
			throw new JposException(JPOS_E_DISABLED, "terminal disabled" + TE_SEV4);
		}
		// Same check-and-set under the terminal lock as authorizeCompletion.
		synchronized(terminal)
		{
			if(state != JPOS_S_IDLE)
			{
				throw new JposException(JPOS_E_BUSY, "another transaction is in progress" + TE_SEV4);
			}
			state = JPOS_S_BUSY;
		}
		try
		{
			resetTerminalDataset();
			if(!asyncMode)
			{
				terminal.transaction.cancelTransaction(TransactionReference);
				getTerminalDataset();
			}
			else
			{
				final String transactionReference = TransactionReference;
				new Thread("authorizeVoid-" + transactionReference)
				{
					public void run()
					{
						try
						{
							terminal.transaction.cancelTransaction(transactionReference);
							getTerminalDataset();
						}
						catch(Exception e)
						{
							callbacks.fireErrorEvent(new ErrorEvent(callbacks.getEventSource(),
									JPOS_E_FAILURE,
									0,
									JPOS_EL_OUTPUT,
									JPOS_ER_CLEAR));
						}
						state = JPOS_S_IDLE;
					}
				}.start();
			}
		}
		catch(STSTransactionException e)
		{
			throw new JposException(JPOS_E_FAILURE, "transaction failure: " + e.toString() + addTransactionSeverity(e.toString()));
		}
		finally
		{
			// As in authorizeCompletion, only the synchronous path returns to IDLE here.
			if(!asyncMode)
			{
				state = JPOS_S_IDLE;
			}
		}
	}

	/* ===== authorizeVoidPin ===== */

	/**
	 * This command cancels the PIN entry if or while it is active
	 *
	 * @param TransactionReference - which transaction has to be deferred?
	 * @param timeout              - in case of blocking, this is the timeout
	 * @param cancelTransaction    - should we force the transaction to be cancelled if this one is too?
	 * @throws JposException - Any Exception occurred during processing required to interact with the EMVELINK
	 */
	public void authorizeVoidPin(String TransactionReference, int timeout, boolean cancelTransaction)
			throws JposException
	{
		// Unlike the other authorize calls, this one targets a running transaction. It refuses an
		// IDLE control and does not reject BUSY.
		if(state == JPOS_S_CLOSED)
		{
			throw new JposException(JPOS_E_CLOSED, "Control not opened" + TE_SEV4);
		}
		if(state == JPOS_S_IDLE)
		{
			throw new JposException(2, "Control is idle" + TE_SEV4);
		}
		if(state == JPOS_S_ERROR)
		{
			throw new JposException(JPOS_E_FAILURE, "Control has error" + TE_SEV4);
		}
		if(claimed == false)
		{
			throw new JposException(JPOS_E_NOTCLAIMED, "Control not claimed" + TE_SEV4);
		}
		if(deviceEnabled == false)
		{
			throw new JposException(JPOS_E_DISABLED, "Control not enabled" + TE_SEV4);
		}
		if(!getCapAuthorizeVoidPin())
		{
			throw new JposException(JPOS_E_ILLEGAL, "illegal operation" + TE_SEV4);
		}
		if(terminal.transaction == null)
		{
			throw new JposException(JPOS_E_DISABLED, "terminal disabled" + TE_SEV4);
		}
		// The reference must equal the one stored in DF08. With no DF08 the stored reference is
		// "", so only an empty argument matches.
		if(getTransactionReference().compareTo(TransactionReference) != 0)
		{
			throw new JposException(JPOS_E_FAILURE, "Current transaction is: " + getTransactionReference() + " not: " + TransactionReference + TE_SEV4);
		}
		// 1 cancels the transaction, 2 aborts the PIN only, 3 means PIN entry is active
		switch(terminal.pinVerification.getPinCancelControl())
		{
			case 2:
			case 1:
				throw new JposException(JPOS_E_FAILURE, "PIN has already been cancelled" + TE_SEV4);
			case 3:
				if(cancelTransaction)
				{
					terminal.pinVerification.setPinCancelControl(1);
				}
				else
				{
					terminal.pinVerification.setPinCancelControl(2);
				}
				break;
			default:
				throw new JposException(JPOS_E_FAILURE, "not available at this time" + TE_SEV4);
		}
		// The interrupt comes after the flag change, so whatever is blocked on the reader wakes
		// with the cancel request already set.
		terminal.smartCardReader.interruptTransportLayer();
	}

	/**
	 * cancel the current menu selection
	 *
	 * @throws JposException if the device is not initialised
	 */
	public void cancelMenuSelection()
			throws JposException
	{
		// Interrupts whatever is blocked on the reader. Without a reader this fails with
		// JPOS_E_FAILURE.
		if(terminal != null && terminal.smartCardReader != null)
		{
			terminal.smartCardReader.interruptTransportLayer();
		}
		else
		{
			throw new JposException(JPOS_E_FAILURE, "Terminal not yet initialised");
		}
	}

	/* ===== authorizeVoidPreSales ===== */

	/**
	 * authorisation void operation step.
	 *
	 * @param TransactionReference - which transaction has to be deferred?
	 * @param timeout              - in case of blocking, this is the timeout
	 * @throws JposException - Any Exception occurred during processing required to interact with the EMVELINK
	 */
	public void authorizeVoidPreSales(String TransactionReference, int timeout)
			throws JposException
	{

		checkOpenClaimEnableEMV();
		if(!getCapAuthorizeVoidPreSales())
		{
			throw new JposException(JPOS_E_ILLEGAL, "illegal operation" + TE_SEV4);
		}
	}

	/* ===== checkCard ===== */

	/**
	 * Check if there is a card present in the slot
	 *
	 * @param TransactionReference - which transaction has to be started?
	 * @param timeout              - in case of blocking, this is the timeout
	 * @throws JposException - Any Exception occurred during processing required to interact with the EMVELINK
	 */
	public void checkCard(String TransactionReference, int timeout)
			throws JposException
	{

		checkOpenClaimEnable();
		if(!getCapCheckCard())
		{
			throw new JposException(JPOS_E_ILLEGAL, "illegal operation" + TE_SEV4);
		}
	}

	public void clearOutput()
			throws JposException
	{

		checkOpenClaimEnable();
	}

	/**
	 * Insert the smart card
	 *
	 * @return byte array of the ATR
	 */
	public byte[] insertCard(boolean testExtended)
	{
		// Without a reader, the byte-array commands return COMMAND_NOT_VALID_AT_THIS_POINT instead
		// of throwing.
		if(terminal.smartCardReader == null)
		{
			return COMMAND_NOT_VALID_AT_THIS_POINT;
		}
		else
		{
			return terminal.smartCardReader.insertCard(testExtended);
		}
	}

	/**
	 * Eject the smart card
	 *
	 * @return byte acknowlegement
	 */
	public byte[] ejectCard()
	{
		if(terminal.smartCardReader == null)
		{
			return COMMAND_NOT_VALID_AT_THIS_POINT;
		}
		else
		{
			return terminal.smartCardReader.ejectCard();
		}
	}

	/**
	 * Move the card to hold
	 *
	 * @return byte acknowlegement
	 */
	public byte[] retainCard()
	{
		if(terminal.smartCardReader == null)
		{
			return COMMAND_NOT_VALID_AT_THIS_POINT;
		}
		else
		{
			return terminal.smartCardReader.retainCard();
		}
	}

	/**
	 * Exchange an APDU with the card
	 *
	 * @param command -  the APDU to send
	 * @param timeout -  length of time to allow to complete the given command
	 * @return the response of the reader
	 */
	public byte[] exchangeAPDU(byte[] command, int timeout)
	{
		if(terminal.smartCardReader == null)
		{
			return COMMAND_NOT_VALID_AT_THIS_POINT;
		}
		else
		{
			return terminal.smartCardReader.exchangeAPDU(command, timeout);
		}
	}

	/**
	 * Send raw command to the SCII
	 *
	 * @param request the formatted request as required by the SCII Transport Layer
	 * @see:  SCII VI Technical Description
	 */
	public byte[] transportLayer(byte[] request, int timeout)
	{
		if(terminal.smartCardReader == null)
		{
			return COMMAND_NOT_VALID_AT_THIS_POINT;
		}
		else
		{
			return terminal.smartCardReader.transportLayer(request, timeout);
		}
	}

	/**
	 * Is Card in ?
	 *
	 * @return true if card is in
	 */
	public boolean isCardIn()
	{
		if(terminal.smartCardReader == null)
		{
			return false;
		}
		else
		{
			return terminal.smartCardReader.isCardIn();
		}
	}

	/**
	 * Is Card out ?
	 *
	 * @return true if card is out
	 */
	public boolean isCardOut()
	{
		if(terminal.smartCardReader == null)
		{
			// With no reader, a card counts as out.
			return true;
		}
		else
		{
			return terminal.smartCardReader.isCardOut();
		}
	}

	/**
	 * switch on power to the card
	 *
	 * @return byte array returned from the command
	 */
	public byte[] cardOn()
	{
		if(terminal.smartCardReader == null)
		{
			return COMMAND_NOT_VALID_AT_THIS_POINT;
		}
		else
		{
			return terminal.smartCardReader.cardOn();
		}
	}

	/**
	 * switch off power to the card
	 *
	 * @return byte array returned from the command
	 */
	public byte[] cardOff()
	{
		if(terminal.smartCardReader == null)
		{
			return COMMAND_NOT_VALID_AT_THIS_POINT;
		}
		else
		{
			return terminal.smartCardReader.cardOff();
		}
	}

	/**
	 * Display a text message to the card holder
	 *
	 * @param rowtext    -  the text to display
	 * @param clearText -  clear the display before writing
	 * @return byte array returned from the command
	 */
	public byte[] displayText(final int column, final int row, String rowtext, boolean clearText)
	{
		if(terminal.cardHolderDisplay == null)
		{
			return COMMAND_NOT_VALID_AT_THIS_POINT;
		}
		else
		{
			return terminal.cardHolderDisplay.displayText(column, row, rowtext, clearText);
		}
	}

	/**
	 * Display a text message to the card holder using the given codetable
	 *
	 * @param rowtext    -  the text to display
	 * @param clearText  -  clear the display before writing
	 * @param codetable  - for codetables
	 * @return byte array returned from the command
	 */
	public byte[] displayTextCodetable(final int codetable, final int column, final int row, String rowtext, boolean clearText)
	{
		if(terminal.cardHolderDisplay == null)
		{
			return COMMAND_NOT_VALID_AT_THIS_POINT;
		}
		else
		{
			return terminal.cardHolderDisplay.displayText(codetable, column, row, rowtext, clearText);
		}
	}

	/**
	 * Select a standard message for the display
	 *
	 * @param messageIndex - one of the standard values defined in STSEMVConstants
	 */
	public void displayMessage(int messageIndex)
	{
		if(terminal.cardHolderDisplay != null)
		{
			terminal.cardHolderDisplay.displayMessage(messageIndex);
		}
		else
		{
			return;
		}
	}

	public byte[] getSmartCardReaderFirmwareVersion()
	{
		if(terminal.smartCardReader == null)
		{
			return COMMAND_NOT_VALID_AT_THIS_POINT;
		}
		else
		{
			return terminal.smartCardReader.getFirmwareVersion();
		}
	}

	public byte[] getSmartCardReaderEMVFirmwareVersion()
	{
		if(terminal.smartCardReader == null)
		{
			return COMMAND_NOT_VALID_AT_THIS_POINT;
		}
		else
		{
			return terminal.smartCardReader.getEMVFirmwareVersion();
		}
	}

	public String getSmartCardReaderSerialNumber()
	{
		if(terminal.smartCardReader == null)
		{
			return null;
		}
		else
		{
			return terminal.smartCardReader.getSerialNumber();
		}
	}

	/**
	 * Get a key from the keypad
	 */
	public byte[] getKey()
	{
		if(terminal.cardHolderKeyPad == null)
		{
			return COMMAND_NOT_VALID_AT_THIS_POINT;
		}
		else
		{
			return terminal.cardHolderKeyPad.getKey();
		}
	}

	/**
	 * Get a key from the keypad
	 *
	 * @param timeout - length of time to allow to complete the given command
	 */
	public byte[] getKey(int timeout)
	{
		if(terminal.cardHolderKeyPad == null)
		{
			return COMMAND_NOT_VALID_AT_THIS_POINT;
		}
		else
		{
			return terminal.cardHolderKeyPad.getKey(timeout);
		}
	}

	/**
	 * Execute a macro on the smart card reader
	 *
	 * @param macroData -  the macro in STS macro format
	 * @param timeout   -  length of time to allow to complete the given command
	 * @return the response of the reader
	 */
	public byte[] executeMacro(byte[] macroData, int timeout)
	{
		if(terminal.smartCardReader == null)
		{
			return COMMAND_NOT_VALID_AT_THIS_POINT;
		}
		else
		{
			return terminal.smartCardReader.executeMacro(macroData, timeout);
		}
	}

	/**
	 * Execute a numbered STS macro on the smart card reader
	 *
	 * @param stsMacroNumber -  the number of the STS macro
	 * @param macroData      -  additional macro data, may be null
	 * @param timeout        -  length of time to allow to complete the given command
	 * @return the response of the reader
	 */
	public byte[] executeMacro(int stsMacroNumber, byte[] macroData, int timeout)
	{
		if(terminal.smartCardReader == null)
		{
			return COMMAND_NOT_VALID_AT_THIS_POINT;
		}
		else
		{
			try
			{
				final ByteArrayOutputStream data = new ByteArrayOutputStream();
				// The frame is 0xFF, the low byte of the macro number, then the optional data.
				// Macro 5 with data {0x01} gives FF 05 01, and 0x105 is also sent as 05. A write
				// failure returns INVALID_PARAMETERS.
				data.write(0xFF);
				data.write((byte)stsMacroNumber);
				if(macroData != null)
				{
					data.write(macroData);
				}
				return executeMacro(data.toByteArray(), timeout);
			}
			catch(Exception e)
			{
				return INVALID_PARAMETERS;
			}
		}
	}

	/* ===== getPINMacro ===== */

	/**
	 * getPINMacro
	 *
	 * @param pinMacroData -   the PIN Macro, STS V0 format
	 * @param timeout      -   length of time to allow to complete the given command
	 * @return the response of the keypad
	 */
	public byte[] executePINMacro(byte[] pinMacroData, int timeout)
	{
		if(terminal.cardHolderKeyPad == null)
		{
			return COMMAND_NOT_VALID_AT_THIS_POINT;
		}
		else
		{
			return terminal.cardHolderKeyPad.executePINMacro(pinMacroData, timeout);
		}
	}

	/* ===== getPINMacro ===== */

	/**
	 * getPINMacro
	 *
	 * @param stsMacroNumber  -   integral value for the template to use
	 * @param languageCode -   language code to be used
	 * @param accountNo    -   account number enetered on the keyboard to be used
	 * @param timeout      -   length of time to allow to complete the given command
	 * @return the response of the keypad
	 */
	public byte[] executePINMacro(int stsMacroNumber, String languageCode, String accountNo, int timeout)
	{
		try
		{
			// Anything other than a two-character code falls back to "en"; the code is then
			// lower-cased.
			if(languageCode == null || languageCode.length() != 2)
			{
				languageCode = "en";
			}
			languageCode = languageCode.toLowerCase();
			// At least 13 characters are needed: twelve digits plus the check digit.
			if(accountNo == null || accountNo.length() < 13)
			{
				return INVALID_PARAMETERS;
			}
			// the 12 rightmost digits of the account number excluding the check digit
			final int length = accountNo.length();
			final String acc12DigitsNoCheck = accountNo.substring(length - 13, length - 1);
			// For "1234567890123456", substring(3, 15) is "456789012345", packed into six bytes 45
			// 67 89 01 23 45. The frame is the two language bytes, 0xFF, the low byte of the macro
			// number and those six bytes: ten bytes in all.
			final ByteArrayOutputStream data = new ByteArrayOutputStream();
			data.write(STSLanguageUtilities.getSafeBytes(languageCode));
			data.write(0xFF);
			data.write((byte)stsMacroNumber);
			final byte[] accountB = new byte[acc12DigitsNoCheck.length() / 2];
			STSPacking.toPackedByte(accountB, 0, acc12DigitsNoCheck, 0, acc12DigitsNoCheck.length());
			data.write(accountB);
			return executePINMacro(data.toByteArray(), timeout);
		}
		catch(Exception e)
		{
			return INVALID_PARAMETERS;
		}
	}

	public byte[] displayLangString(final int column, final int row, final String language, final String key, boolean clearText)
	{
		// notify the listeners that need a control independent representation of the display message
		final DisplayMessageImpl tmpDispMsg = new DisplayMessageImpl();
		// Listeners receive the message first, even when the registry has no text for the key. In
		// that case nothing is drawn and null is returned.
		tmpDispMsg.addElementToRow(row, new DisplayMessageElement_prompt(key, language));
		// We want to draw at this position
		tmpDispMsg.setRowStartColumn(row, column);
		displayMessageListenersManager.displayMessage(tmpDispMsg, terminal.registry);
		final String msg = terminal.registry.getLangString(language, key);
		if(msg != null
				&& msg.length() > 0)
		{
			// Displays that support code tables are given the language's table index.
			if(terminal.registry.isCardHolderDisplaySupportCodeTables())
			{
				final int codetable = terminal.registry.getLangCodeTableIndex(language);
				return displayTextCodetable(codetable, column, row, msg, clearText);
			}
			else
			{
				return displayText(column, row, msg, clearText);
			}
		}
		return null;
	}

	public byte[] displayCurrentLangString(final int column, final int row, final String key, boolean clearText)
	{
		return displayLangString(column, row, getCurrentLanguage(), key, clearText);
	}

	/**
	 * Returns the language that the cardholder display is using
	 *
	 * @return the current language
	 */
	public String getCurrentLanguage()
	{
		return terminal.getCardHolderDisplay().getLanguage();
	}

	public byte[] getMenuOption(String title, int titleCodeTableIndex, String[] options, int[] codeTableIndices, int timeout)
	{
		return terminal.getCardHolderKeyPad().getMenuOption(title, titleCodeTableIndex, options, codeTableIndices, timeout);
	}


	/**
	 *  set the tags in the issuer data
	 * @param tlvList
	 * @return processed list for requeue
	 */
	public String setTags(String tlvList)
			throws JposException
	{
		Vector tlvObjects = new Vector();

		if (tlvList == null || tlvList.length() == 0)
			throw new JposException(JPOS_E_ILLEGAL, "TLV object list is missing" + SE_SEV2);
		if (tlvList.length() % 2 != 0)
		{
			throw new JposException(JPOS_E_ILLEGAL, "TLV object list contains odd number of characters" + SE_SEV2);
		}
		if (currentTerminal.getIssuerData() == null)
		{
			throw new JposException(JPOS_E_FAILURE, "no place to store TLV object list" + TE_SEV4);
		}

		try
		{
			// The hex string is packed and wrapped in a constructed tag "20" so its contents can
			// be walked TLV by TLV. The wrapper itself is never stored.
			byte[] tlvListByte = new byte[tlvList.length() / 2];
				STSPacking.toPackedByte(tlvListByte, 0, tlvList, 0, tlvList.length());
				STSBerTlv tlv = new STSBerTlv("20", tlvListByte.length, tlvListByte);
				if (tlv == null)
				{
					throw new JposException(JPOS_E_ILLEGAL, "TLV object list could not be processed" + SE_SEV2);
				}

				STSBerTlv nextTlv = tlv.getFirstSTSBerTLV();
				while (nextTlv != null)
				{
					tlvObjects.addElement(nextTlv);
					nextTlv=tlv.getNextSTSBerTLV();
				}
		}
		catch (STSPackingException e)
		{
			throw new JposException(JPOS_E_ILLEGAL, "TLV object list contained errors: " + e.toString() + SE_SEV2);
		}
		catch (STSBerTlvException e)
		{
			throw new JposException(JPOS_E_ILLEGAL, "TLV object list contained errors: " + e.toString() + SE_SEV2);
		}

		Enumeration allTlvObjects=tlvObjects.elements();
		StringBuffer tagList=new StringBuffer();
		int scriptCountPre=0;
		int scriptCountPost=0;
		while (allTlvObjects.hasMoreElements())
		{
			STSBerTlv nextTlv = (STSBerTlv) allTlvObjects.nextElement();
			String nextTag = nextTlv.getTag();
			tagList.append(nextTag);
			// Each 71 and 72 gets a running suffix so that a repeated script does not overwrite
			// the previous one; two 71 scripts are stored as "710" and "711". Numbering restarts
			// at 0 on every call, so a second call replaces the first call's scripts.
			if (nextTag.compareTo("71")==0)
			{
				nextTag = "71" + scriptCountPre;
				scriptCountPre++;
			}
			else if (nextTag.compareTo("72")==0)
			{
				nextTag = "72" + scriptCountPost;
				scriptCountPost++;
			}
			// Existing issuer entries are replaced without any read-only or length check.
			currentTerminal.getIssuerData().put(nextTag, nextTlv);
		}
		// The reply is read back through getTags with the unsuffixed tag list. getTags renumbers
		// scripts the same way, so it returns what was just stored.
		return getTags(tagList.toString());
	}

	/**
	 *  set the tags in the terminal data
	 * @param tlvList
	 * @param replace - also overwrite read-only tags
	 * @return processed list for requeue
	 */
	public String setTerminalTags(String tlvList, boolean replace)
			throws JposException
	{
		return setTerminalTags(tlvList, null, replace);
	}

	/**
	 *  set the tags in the terminal data
	 * @param tlvList
	 * @param dataset - explicit dataset definition
	 * @param replace - also overwrite read-only tags
	 * @return processed list for requeue
	 */
	public String setTerminalTags(String tlvList, String dataset, boolean replace)
			throws JposException
	{
		Vector tlvObjects = new Vector();

		// refresh tag queirying again
		getTerminalDataset();

		if (tlvList == null || tlvList.length() == 0)
			throw new JposException(JPOS_E_ILLEGAL, "TLV object list is missing" + SE_SEV2);
		if (tlvList.length() % 2 != 0)
		{
			throw new JposException(JPOS_E_ILLEGAL, "TLV object list contains odd number of characters" + SE_SEV2);
		}
		if (currentTerminal.getTerminalData() == null)
		{
			throw new JposException(JPOS_E_FAILURE, "no place to store TLV object list" + TE_SEV4);
		}

		try
		{
			byte[] tlvListByte = new byte[tlvList.length() / 2];
			STSPacking.toPackedByte(tlvListByte, 0, tlvList, 0, tlvList.length());
			STSBerTlv tlv = new STSBerTlv("20", tlvListByte.length, tlvListByte);
			if (tlv == null)
			{
				throw new JposException(JPOS_E_ILLEGAL, "TLV object list could not be processed" + SE_SEV2);
			}

			STSBerTlv nextTlv = tlv.getFirstSTSBerTLV();
			while (nextTlv != null)
			{
				tlvObjects.addElement(nextTlv);
				nextTlv=tlv.getNextSTSBerTLV();
			}
		}
		catch (STSPackingException e)
		{
			throw new JposException(JPOS_E_ILLEGAL, "TLV object list contained errors: " + e.toString() + SE_SEV2);
		}
		catch (STSBerTlvException e)
		{
			throw new JposException(JPOS_E_ILLEGAL, "TLV object list contained errors: " + e.toString() + SE_SEV2);
		}

		Enumeration allTlvObjects=tlvObjects.elements();
		StringBuffer tagList=new StringBuffer();
		STSBerTlv tlv; // add to preserve attributes
		while (allTlvObjects.hasMoreElements())
		{
			STSBerTlv nextTlv = (STSBerTlv) allTlvObjects.nextElement();
			String nextTag = nextTlv.getTag();
			tagList.append(nextTag);
			String nextTagWithoutDataset = nextTag;
			// Terminal data keys are either "tag.dataset" for a dataset-specific entry, e.g.
			// "9F1B.DS1", or the bare tag for the common entry. A null dataset means the current
			// terminalDataset; a blank one means the bare tag.
			if (dataset == null)
			{
				if (terminalDataset != null && terminalDataset.length() != 0)
				{
					nextTag = nextTagWithoutDataset + "." + terminalDataset;
				}
			}
			else
			{
				dataset = dataset.trim();
				if (dataset.length() != 0)
				{
					nextTag = nextTagWithoutDataset + "." + dataset;
				}
			}
			// The stored entry is looked up dataset-specific first, then bare. Its attributes
			// decide whether and how the new value is accepted.
			tlv = (STSBerTlv) currentTerminal.terminalData.get(nextTag);
			if (tlv == null)
			{
				tlv = (STSBerTlv) currentTerminal.terminalData.get(nextTagWithoutDataset);
			}
			if (tlv == null)
			{
				// A tag unknown under both keys is added as given, under the dataset key when one
				// applies, with no length or read-only check.
				currentTerminal.terminalData.put(nextTag, nextTlv); // add if none existent
			}
			else if ((replace || !tlv.isReadOnly())
				 && (tlv.getLengthMin() < 0
					 || tlv.getLengthMax() < 0
					 || !(nextTlv.getLength() > tlv.getLengthMax()
					 || nextTlv.getLength() < tlv.getLengthMin())))
			{
				// Reaching here requires two things: the stored tag is writable or replace is set,
				// and the new length lies within the stored limits. A negative minimum or maximum
				// means no limit. With limits 2..4, a three-byte value is accepted and a five-byte
				// one is skipped. Skipped entries raise no error. Because the returned string
				// reads the stored values back, a skipped entry shows the old value there.
				if (!tlv.isReadOnly())
				{
					nextTlv.setReadWrite(); // keep it read-write like the tag it replaces
				}
				// The replacement inherits length limits, DOL exclusion, format and name from the
				// entry it replaces, so later checks on this tag behave as before.
				nextTlv.setLengthMin(tlv.getLengthMin());
				nextTlv.setLengthMax(tlv.getLengthMax());
				nextTlv.setExcludefromDol(tlv.isExcludefromDol());
				nextTlv.setFormat(tlv.getFormat());
				nextTlv.setName(tlv.getName());
				// The replacement is stored under nextTag. When the old entry was found only under
				// the bare tag and a dataset applies, this creates a dataset-specific entry and
				// leaves the bare one unchanged.
				currentTerminal.getTerminalData().put(nextTag, nextTlv);
			}
		}
		// The echo uses the same dataset, already trimmed above, so it reads back the keys just
		// written.
		return getTags(tagList.toString(), dataset);

	}

	public String getTags(String tagList)
			throws JposException
	{
		return getTags(tagList, null);
	}

	/**
	 * get the tags
	 *@param dataset - dataset that identifies the correct tag, when more than 1 match
	 *@return for each tag its length as 4 hex digits followed by its value in hex
	 */
	public String getTags(String tagList, String dataset)
			throws JposException
	{
		return getTags(tagList, dataset, false);
	}

	public String getTerminalTags(String tagList)
			throws JposException
	{
		return getTags(tagList, null, true);
	}

	/**
	 * get the tags from the terminal data only
	 *@param dataset - dataset that identifies the correct tag, when more than 1 match
	 *@return for each tag its length as 4 hex digits followed by its value in hex
	 */
	public String getTerminalTags(String tagList, String dataset)
			throws JposException
	{
		return getTags(tagList, dataset, true);
	}

	private String getTags(String tagList, String dataset, boolean terminalDataOnly)
			throws JposException
	{
		// refresh tag queirying again
		getTerminalDataset();
		if (tagList == null || tagList.length() == 0)
		{
			throw new JposException(JPOS_E_ILLEGAL, "Tag list is missing" + SE_SEV2);
		}

		StringBuffer returnValues = new StringBuffer();
		byte[] tagListByte = new byte[tagList.length() / 2];
		String[] tags = new String[tagList.length() / 2];
		int counter = 0;
		String thisTag = null;
		STSBerTlv foundTlv = null;
		try
		{
			// Two hex characters make one byte, so an odd-length list cannot be packed and is
			// refused before packing.
			if (tagList.length() % 2 != 0)
			{
				throw new JposException(JPOS_E_ILLEGAL, "Tag list contains odd number of characters" + SE_SEV2);
			}
			STSPacking.toPackedByte(tagListByte, 0, tagList, 0, tagList.length());
			// Script counters restart at 0 on every call, the same way setTags numbers them. The
			// first 71 in the request is looked up as "710" and the second as "711". Scripts must
			// therefore be requested in the order they were stored.
			int scriptCountPre = 0;
			int scriptCountPost = 0;
			// Walks the packed tag bytes, not the hex characters. A byte whose low five bits are
			// all set starts a two-byte tag. So "9F02" (0x9F & 0x1F == 0x1F) reads as one tag,
			// while "5A" (0x5A & 0x1F == 0x1A) is a tag by itself. A list "9F025A" therefore
			// yields the two tags 9F02 and 5A.
			for (counter = 0; counter < tagListByte.length; counter++)
			{
				// a first byte with the low five bits set starts a two byte tag
				if ((tagListByte[counter] & 0x1F) == 0x1F)
				{
					// A lone first byte at the end of the list, such as a trailing "9F", has no
					// second byte to complete the tag. It is rejected instead of being read past
					// the end of the array.
					if (counter + 1 >= tagListByte.length)
					{
						throw new JposException(JPOS_E_ILLEGAL, "Last Tag in list is malformed" + SE_SEV2);
					}
					thisTag = STSPacking.fromPackedByte(tagListByte, counter, 2);
					counter++;
				}
				else
				{
					thisTag = STSPacking.fromPackedByte(tagListByte, counter, 1);
				}
				// if this is a script then make it unique
				if (thisTag.compareTo("71") == 0)
				{
					thisTag = "71" + scriptCountPre;
					scriptCountPre++;
				}
				else if (thisTag.compareTo("72") == 0)
				{
					thisTag = "72" + scriptCountPost;
					scriptCountPost++;
				}
				foundTlv = null;
				// Lookup order is issuer data, then ICC data, then terminal data. A tag present in
				// the issuer data hides any copy in the ICC or terminal data. With
				// terminalDataOnly the first two sources are skipped.
				if (!terminalDataOnly && currentTerminal.getIssuerData() != null
					&& currentTerminal.getIssuerData().containsKey(thisTag))
				{
					foundTlv = (STSBerTlv) currentTerminal.getIssuerData().get(thisTag);
				}
				else if (!terminalDataOnly && currentTerminal.getIccData() != null
						 && currentTerminal.getIccData().containsKey(thisTag))
				{
					foundTlv = (STSBerTlv) currentTerminal.getIccData().get(thisTag);
				}
				else if (currentTerminal.getTerminalData() != null)
				{
					// With no explicit dataset, the current dataset copy "tag.dataset" is tried
					// before the bare tag. An empty terminalDataset gives a key like "9F02.",
					// which normally misses, so the bare tag is used.
					if (dataset == null)
					{
						foundTlv = (STSBerTlv) currentTerminal.getTerminalData().get(thisTag + "." + terminalDataset);
						if (foundTlv == null)
						{
							foundTlv = (STSBerTlv) currentTerminal.getTerminalData().get(thisTag);
						}
					}
					else
					{
						// An explicit non-blank dataset is looked up only as "tag.dataset", with
						// no fallback to the bare tag. A blank one reads only the bare tag.
						dataset = dataset.trim();
						if (dataset.length() == 0)
						{
							foundTlv = (STSBerTlv) currentTerminal.getTerminalData().get(thisTag);
						}
						else
						{
							foundTlv = (STSBerTlv) currentTerminal.getTerminalData().get(thisTag + "." + dataset);
						}
					}
				}
				// Each found tag adds its length as four hex digits followed by its value in hex.
				// For example, a six-byte 9F02 holding 00 00 00 00 10 00 adds "0006000000001000".
				if (foundTlv != null)
				{
					// index with length
					returnValues.append(intToHexString(foundTlv.getLength()));
					returnValues.append(STSPacking.fromPackedByte(foundTlv.getValue(), 0, foundTlv.getLength()));
				}
				else
				{
					if(thisTag.equalsIgnoreCase("DF26"))
					{
						// DF26 is derived from the transaction data when not stored
						STSEMVAPACSDataAccess1 access=new STSEMVAPACSDataAccess1(currentTerminal.getIccData(), currentTerminal.getIssuerData(), currentTerminal.getTerminalData());
						try
						{
							byte[] reasonOnLine=access.getApacsReasonOnLineCode();
							returnValues.append(intToHexString(reasonOnLine.length));
							returnValues.append(STSPacking.fromPackedByte(reasonOnLine, 0, reasonOnLine.length));
						}
						catch(STSBusinessLogicException e)
						{
							// If the derivation fails, DF26 is reported as empty ("0000") and the
							// rest of the list is still answered.
							returnValues.append(intToHexString(0));
						}
					}
					else
					{
						// A tag found nowhere still adds "0000". The result therefore has one
						// entry per requested tag and can be walked in request order.
						returnValues.append(intToHexString(0));
					}
				}
			}
		}
		catch (STSPackingException e)
		{
			throw new JposException(JPOS_E_ILLEGAL, "Tag list format error: " + e.toString() + SE_SEV2);
		}

		return returnValues.toString();
	}

	/**
	 * Move to use the specifioed application dataset
	 *@param dataset - the selected AID name
	 */
	public void setApplicationDataset(String dataset) throws JposException
	{
		if (dataset==null)
		{
			throw new JposException(JPOS_E_ILLEGAL, "Can not change to a null dataset");
		}
		else
		{
			// An application must already be selected on the EMV terminal.
			if (terminal==null || terminal.selectedAid==null)
			{
				throw new JposException(JPOS_E_ILLEGAL, "Application not available for selection");
			}
			else
			{
				try
				{
					// The name is also kept in DF00, replacing any previous entry, so
					// getTerminalDataset() finds it again after later reloads.
					terminalDataset=dataset;
					// store the dataset name in the DF00 tag as well
					currentTerminal.getTerminalData().remove("DF00");
					final STSBerTlv tlv = new STSBerTlv("DF00", terminalDataset.length(), terminalDataset.getBytes());
					tlv.setFormat(2);
					currentTerminal.getTerminalData().put("DF00", tlv );
					terminal.selectedAid.setDataset(dataset);
					terminal.logging.log(this,0,3,"Switched to Terminal Dataset :"+dataset);
				}
				catch (STSBerTlvException e)
				{
					throw new JposException(JPOS_E_FAILURE, "Error switching to Terminal Dataset: "+dataset);
				}
			}
		}
	}

	/* ===========================================================
	 *        STSTransactionType section
	 * ===========================================================
	 */

	public void setParent(final EMVELINK parent)
			throws JposException
	{
		// invalid for this instance
		throw new JposException(JPOS_E_ILLEGAL, "This method is not available at any time" + SE_SEV3);
	}

	/**
	 * Initialise the selected transaction type
	 *
	 * @param param
	 * @return errorcode
	 */
	public int init(String param)
			throws JposException
	{
		// init and free, unlike the three transaction calls, do not check the control state. Each
		// clears the dataset name afterwards.
		if(selectedTransactionType == null)
		{
			throw new JposException(JPOS_E_FAILURE, "No transaction type selected for init" + SE_SEV3);
		}
		final int result = selectedTransactionType.init(param);
		resetTerminalDataset();
		return result;
	}

	/**
	 * Open a transaction on the selected transaction type
	 *
	 * @param data - string representing the transaction data used at a given level
	 * @return errorcode
	 */
	public int openTransaction(String data)
			throws JposException
	{
		checkOpenClaimEnableADDIN();
		if(selectedTransactionType == null)
		{
			throw new JposException(JPOS_E_FAILURE, "No transaction type selected for openTransaction" + SE_SEV3);
		}
		final int result = selectedTransactionType.openTransaction(data);
		// Reloaded because the add-in may have written a new DF00.
		getTerminalDataset();
		return result;
	}

	/**
	 * Execute the transaction on the selected transaction type
	 *
	 * @param data - string representing the transaction data used at a given level
	 * @return errorcode
	 */
	public int doTransaction(String data)
			throws JposException
	{
		checkOpenClaimEnableADDIN();
		if(selectedTransactionType == null)
		{
			throw new JposException(JPOS_E_FAILURE, "No transaction type selected for doTransaction" + SE_SEV3);
		}
		final int result = selectedTransactionType.doTransaction(data);
		getTerminalDataset();
		return result;
	}

	/**
	 * Conclude the transaction on the selected transaction type
	 *
	 * @param data - string representing the transaction data used at a given level
	 * @return errorcode
	 */
	public int closeTransaction(String data)
			throws JposException
	{
		checkOpenClaimEnableADDIN();
		if(selectedTransactionType == null)
		{
			throw new JposException(JPOS_E_FAILURE, "No transaction type selected for closeTransaction" + SE_SEV3);
		}
		final int result = selectedTransactionType.closeTransaction(data);
		resetTerminalDataset();
		return result;
	}

	/**
	 * Free the selected transaction type
	 *
	 * @param param
	 * @return errorcode
	 */
	public int free(int param)
			throws JposException
	{
		if(selectedTransactionType == null)
		{
			throw new JposException(JPOS_E_FAILURE, "No transaction type selected for free" + SE_SEV3);
		}
		final int result = selectedTransactionType.free(param);
		resetTerminalDataset();
		return result;
	}

	/**
	 * Get the current EMVT terminal object
	 *
	 * @return the active STSTerminal
	 */
	public STSTerminal getTerminal()
	{
		return currentTerminal;
	}

	/**
	 * Add a transaction type to be used as determined by passing the class name to be loaded with default properies
	 *
	 * @param name the class name of the transaction type to load
	 */
	public void addTransactionType(final String name)
			throws JposException
	{
		addTransactionType(name, "");
	}

	/**
	 * Add a transaction type to be used as determined by passing the class name to be loaded
	 *
	 * @param name          the class name of the transaction type to load
	 * @param propertyfname -   the properties filename
	 */
	public void addTransactionType(final String name, final String propertyfname)
			throws JposException
	{
		// Types can be added only while closed, because open() initialises each one exactly once.
		if(state != JPOS_S_CLOSED)
		{
			throw new JposException(JPOS_E_FAILURE, "Cannot addTransactionType after open() and before closed()" + SE_SEV3);
		}
		synchronized(allTransactionTypes)
		{
			final Enumeration txnTypes = allTransactionTypes.elements();
			STSTransactionType tempTxnType;
			while(txnTypes.hasMoreElements())
			{
				tempTxnType = (STSTransactionType)txnTypes.nextElement();
				// A class name already registered is refused; the comparison trims the given name.
				if(tempTxnType.getClass().getName().compareTo(name.trim()) == 0)
				{
					throw new JposException(JPOS_E_FAILURE, name + " has already been added" + SE_SEV3);
				}
			}
			try
			{
				final Class classFromName = Class.forName(name);
				// Any failure in this block, including this interface check and setParent,
				// surfaces as "Could not instantiate class".
				if(!Class.forName(ITRANSACTIONTYPE).isAssignableFrom(classFromName))
				{
					throw new JposException(JPOS_E_FAILURE, "not assignable/bad interface");
				}
				final STSTransactionType transactionType = (STSTransactionType)classFromName.newInstance();
				transactionType.setParent(this);
				// Both vectors grow together, so index i stays paired with its property file.
				allTransactionTypes.addElement(transactionType);
				transactionTypesProperties.addElement(propertyfname);
			}
			catch(Exception e)
			{
				throw new JposException(JPOS_E_FAILURE, "Could not instantiate class " + name + SE_SEV3);
			}
		}
	}

	/**
	 * Select a transaction type to be used for future as determined by passing the class name
	 *
	 * @param name the class name of the transaction type, null or empty selects EMV
	 */
	public void selectTransactionType(final String name)
			throws JposException
	{
		// A null or blank name returns to EMV processing on this control's own terminal.
		if(name == null
				|| name.trim().length() == 0)
		{
			selectedTransactionType = null;
			currentTerminal = terminal;
			return;
		}
		final Enumeration txnTypes = allTransactionTypes.elements();
		STSTransactionType tempTxnType;
		while(txnTypes.hasMoreElements())
		{
			tempTxnType = (STSTransactionType)txnTypes.nextElement();
			if(tempTxnType.getClass().getName().compareTo(name.trim()) == 0)
			{
				selectedTransactionType = tempTxnType;
				// Getters and tag access now read the add-in's terminal data, and the dataset name
				// is reloaded from its DF00.
				currentTerminal = selectedTransactionType.getTerminal();
				getTerminalDataset();
				return;
			}
		}
		throw new JposException(JPOS_E_FAILURE, "Could not find " + name + " in selectTransactionType()" + SE_SEV3);
	}

	/**
	 * Remove a transaction type to be used as determined by passing the class name
	 *
	 * @param name the class name of the transaction type to remove
	 */
	public void removeTransactionType(final String name)
			throws JposException
	{
		if(state != JPOS_S_CLOSED)
		{
			throw new JposException(JPOS_E_FAILURE, "Can not removeTransactionType after open() and before closed()" + SE_SEV3);
		}
		synchronized(allTransactionTypes)
		{
			final Enumeration txnTypes = allTransactionTypes.elements();
			STSTransactionType tempTxnType;
			int counter = 0;
			while(txnTypes.hasMoreElements())
			{
				tempTxnType = (STSTransactionType)txnTypes.nextElement();
				if(tempTxnType.getClass().getName().compareTo(name.trim()) == 0)
				{
					try
					{
						// Removing from both vectors at the same index keeps them paired.
						allTransactionTypes.removeElementAt(counter);
						transactionTypesProperties.removeElementAt(counter);
						return;
					}
					catch(ArrayIndexOutOfBoundsException e)
					{
						/* fall through to same error as not found */
						break;
					}
				}
				counter++;
			}
			throw new JposException(JPOS_E_FAILURE, "Could  not find " + name + " in removeTransactionType()" + SE_SEV3);
		}
	}

	/**
	 * Return the name of the displayed application
	 * tag: DF27
	 *
	 * @throws JposException -  if we are not in a state to execute this command
	 */
	public String getDisplayedAppl()
			throws JposException
	{
		if(state == JPOS_S_CLOSED)
		{
			throw new JposException(JPOS_E_CLOSED, "Control not opened.4");
		}
		try
		{
			if(currentTerminal.getTerminalData() != null)
			{
				if(currentTerminal.getTerminalData().containsKey("DF27"))
				{
					final byte[] bName = ((STSBerTlv)currentTerminal.getTerminalData().get("DF27")).getValue();
					final String sName = new String(bName);
					return sName;
				}
			}
			return "";
		}
		catch(Exception e)
		{
			throw new JposException(JPOS_E_CLOSED, "Control not opened: " + e.toString() + TE_SEV4);
		}
	}

	/**
	 * switch off the smart card reader
	 *
	 * @return byte array returned from the command
	 */
	public byte[] powerOff()
	{
		if(terminal.smartCardReader == null)
		{
			return COMMAND_NOT_VALID_AT_THIS_POINT;
		}
		else
		{
			return terminal.getSmartCardReader().powerOff();
		}
	}

	/**
	 * switch on the smart card reader
	 *
	 * @return byte array returned from the command
	 */
	public byte[] powerOn()
	{
		if(terminal.smartCardReader == null)
		{
			return COMMAND_NOT_VALID_AT_THIS_POINT;
		}
		else
		{
			return terminal.getSmartCardReader().powerOn();
		}
	}

	/**
	 * switch off the display of the reader
	 *
	 * @param timeout - length of time to allow to complete the given command
	 * @return byte array returned from the command
	 */
	public byte[] displayOff(int timeout)
	{
		// The two display commands differ only in the fourth byte, 0x00 for off and 0x01 for on.
		// Both go through exchangeAPDU.
		final byte[] command = {(byte)0xFF, 0x04, 0x00, 0x00, 0x00};
		return exchangeAPDU(command, timeout);
	}

	/**
	 * switch on the display of the reader
	 *
	 * @param timeout - length of time to allow to complete the given command
	 * @return byte array returned from the command
	 */
	public byte[] displayOn(int timeout)
	{
		final byte[] command = {(byte)0xFF, 0x04, 0x00, 0x01, 0x00};
		return exchangeAPDU(command, timeout);
	}

	public void openMsr()
			throws STSCardReaderException
	{
		final STSMagStripeReader msr = getMagStripeReader();
		if(msr != null)
		{
			msr.openMsr();
		}
	}

	public void closeMsr()
			throws STSCardReaderException
	{
		final STSMagStripeReader msr = getMagStripeReader();
		if(msr != null)
		{
			msr.closeMsr();
		}
	}

	public boolean getMsrState()
			throws STSCardReaderException
	{
		final STSMagStripeReader msr = getMagStripeReader();
		if(msr != null)
		{
			return msr.getMsrState();
		}
		return false;
	}

	/* ===========================================================
	 *        protected section needed for no internal use
	 * ===========================================================
	 */

	/* ===== checkOpenClaim ===== */

	/**
	 * General method for checking necessary states prior to performing J/POS IO commands (ie. getting key, retrieving properties, etc.)
	 */
	private void checkOpenClaimEnable()
			throws JposException
	{
		// These checks are in the order that they should be executed
		if(state == JPOS_S_CLOSED)
		{
			// The first failing check decides the error code. A control that is both closed and
			// unclaimed reports JPOS_E_CLOSED.
			throw new JposException(JPOS_E_CLOSED, "Control not opened" + TE_SEV4);
		}
		if(state == JPOS_S_BUSY)
		{
			throw new JposException(JPOS_E_BUSY, "Control is busy" + TE_SEV4);
		}
		if(state == JPOS_S_ERROR)
		{
			throw new JposException(JPOS_E_FAILURE, "Control has error" + TE_SEV4);
		}
		if(!claimed)
		{
			throw new JposException(JPOS_E_NOTCLAIMED, "Control not claimed" + TE_SEV4);
		}
		if(!deviceEnabled)
		{
			throw new JposException(JPOS_E_DISABLED, "Control not enabled" + TE_SEV4);
		}
	}

	private void checkOpenClaimEnableEMV()
			throws JposException
	{
		// EMV operations require that no add-in type is selected. A selected add-in makes them
		// fail with JPOS_E_ILLEGAL before any state check.
		if(selectedTransactionType != null)
		{
			throw new JposException(JPOS_E_ILLEGAL, "EMV transaction type not selected" + TE_SEV4);
		}
		checkOpenClaimEnable();
	}

	private void checkOpenClaimEnableADDIN()
			throws JposException
	{
		// The opposite guard: add-in operations require a selected transaction type.
		if(selectedTransactionType == null)
		{
			throw new JposException(JPOS_E_ILLEGAL, "ADDIN transaction type not selected" + TE_SEV4);
		}
		checkOpenClaimEnable();
	}

	private void resetTerminalDataset()
	{
		terminalDataset = "";
	}

	/**
	 * Load the name of the current terminal dataset from the DF00 tag
	 */
	final void getTerminalDataset()
	{
		// Cleared first, so a missing DF00 or an unset currentTerminal leaves an empty name rather
		// than the previous one. Errors are swallowed.
		terminalDataset = "";
		try
		{
			final STSBerTlv tlv = getBerTlv(currentTerminal.getTerminalData(), "DF00");
			if(tlv != null)
			{
				terminalDataset = new String(tlv.getValue());
			}
		}
		catch(Exception e)
		{
			// no dataset available
		}
	}
	/* ===========================================================
	 *       Local Attributes Section
	 * ===========================================================
	 */

	/**
	 * The EMVTerminal that handles the API for the transaction requests
	 */
	public STSEMVTerminal terminal;

	/**
	 * The terminal that is connected to the equipment for the current transaction given the configured level
	 */
	private STSTerminal currentTerminal;

	/**
	 * The name of the terminal dataset for the current transaction
	 */
	private String terminalDataset;
	/* ===========================================================
	 *       Local Methods Section
	 * ===========================================================
	 */

	/**
	 * Error messages severity levels
	 */

	/**
	 * system error
	 */
	public static final String SE_SEV1 = ".1";

	/**
	 * likely to be invalid data
	 */
	public static final String SE_SEV2 = ".2";

	/**
	 * failure of hardware capability or reset
	 */
	public static final String SE_SEV3 = ".3";

	/**
	 * failure of transaction or possibly bad JposException in application driver developed by application developer - debbuging hint
	 */
	public static final String SE_SEV4 = ".3";

	/**
	 * error that allows next operation to succeed - perhaps ask for retry first
	 */
	public static final String TE_SEV1 = ".1";

	/**
	 * scanner presentation problem, invalid goods
	 */
	public static final String TE_SEV2 = ".2";

	/**
	 * due to system data possible retry
	 */
	public static final String TE_SEV3 = ".3";

	/**
	 * transaction may have succeeded depending on acquirer network host rules
	 */
	public static final String TE_SEV4 = ".4";

	/**
	 * system error
	 */
	public static final String TE_SEV5 = ".5";

	/**
	 * Return a severity message
	 *
	 * @return the message with the system severity appended
	 */
	public String addSystemSeverity(final String errorMessage)
	{
		// The first match wins: "STSRegistryException" or "file" give SE_SEV2, "reader" gives
		// SE_SEV1, and anything else gives SE_SEV3. A message naming both a file and the reader
		// gets SE_SEV2. Only the first test is case-sensitive.
		if(errorMessage.indexOf("STSRegistryException") >= 0)
		{
			return errorMessage + SE_SEV2;
		}
		if(errorMessage.toLowerCase().indexOf("file") >= 0)
		{
			return errorMessage + SE_SEV2;
		}
		if(errorMessage.toLowerCase().indexOf("reader") >= 0)
		{
			return errorMessage + SE_SEV1;
		}
		return errorMessage + SE_SEV3;
	}

	/**
	 * Return a severity message
	 *
	 * @return the message with the transaction severity appended
	 */
	public String addTransactionSeverity(final String errorMessage)
	{
		// Starts at TE_SEV5. Any failure to read DF38, including a missing currentTerminal or a
		// value shorter than three bytes, keeps TE_SEV5.
		String externalAuth6985Severity = TE_SEV5;
		try
		{
			// proprietary tag DF38: bit 1 of byte 3 requests a retry on external authenticate failure
			final STSBerTlv internalConfig = (STSBerTlv)currentTerminal.getTerminalData().get("DF38");
			if(internalConfig != null)
			{
				final byte[] internalConfigValue = internalConfig.getValue();
				if(1 == (internalConfigValue[2] & 1))
				{
					externalAuth6985Severity = TE_SEV4;
				}
			}
		}
		catch(final Exception e)
		{
			externalAuth6985Severity = TE_SEV5;
		}
		// Checks run in this order and the first match decides the suffix. A selection failure
		// carrying 6A81 or 6283 always gets TE_SEV5.
		if((errorMessage.indexOf("6A81") >= 0
				|| errorMessage.indexOf("6283") >= 0)
				&& errorMessage.indexOf("Selection") >= 0)
		{
			return errorMessage + TE_SEV5;
		}
		if(errorMessage.indexOf("6985") >= 0)
		{
			try
			{
				// 6985 gets the DF38-based suffix only when the fifth byte of the Terminal
				// Verification Results has bit 0x40 set. Otherwise, or when 95 cannot be read, the
				// message falls through to the checks below.
				if((getTerminalVerificationResults()[4] & 0x40) == 0x40)
				{
					return errorMessage + externalAuth6985Severity;
				}
			}
			catch(final Exception e)
			{
				// field may not be present
			}
		}
		// "Exception: " is eleven characters, so ix + 11 is the leading '8', and ix + 12 to ix +
		// 15 are the three characters after it. "...Exception: 8E84 ..." yields "E84", and
		// "Exception: 8200" yields "200". A message too short to hold those three characters skips
		// this block.
		final int ix = errorMessage.indexOf("Exception: 8");
		if(ix >= 0)
		{
			if(errorMessage.length() > ix + 15)
			{
				final String str = errorMessage.substring(ix + 12, ix + 15);
				// not available at this time
				if(str.compareTo("E84") == 0)
				{
					return errorMessage + TE_SEV3;
				}
				// general, user must try again later
				if(str.compareTo("E86") == 0)
				{
					return errorMessage + TE_SEV3;
				}
				// timeout
				if(str.compareTo("E0A") == 0)
				{
					return errorMessage + TE_SEV3;
				}
				// 200     "Card was not removed within timeout"
				if(str.compareTo("200") == 0)
				{
					return errorMessage + TE_SEV3;
				}
				// 201     "Card was not returned within timeout"
				if(str.compareTo("201") == 0)
				{
					return errorMessage + TE_SEV3;
				}
				// Any other code starting with 8 gets TE_SEV1.
				return errorMessage + TE_SEV1;
			}
		}
		if(errorMessage.toLowerCase().indexOf("terminal data") >= 0)
		{
			return errorMessage + SE_SEV2;
		}
		/* default is to inform the user that their transaction was processed and cannot be recalled */
		return errorMessage + TE_SEV4;
	}

	/**
	 * Return a number as capable of use in an Emv index length
	 *
	 * @return formatted length as 4 upper case hex digits
	 */
	private String intToHexString(int num)
			throws JposException
	{
		// Produces exactly four upper-case hex digits: 6 gives "0006" and 300 gives "012C". Values
		// above 0xFFFF are rejected, and so are negative values, whose hex form has eight digits.
		String temp = Integer.toHexString(num).toUpperCase();
		if(temp.length() > 4)
		{
			throw new JposException(JPOS_E_ILLEGAL, "Tag's length exceeds 65,535" + TE_SEV4);
		}
		final int lenStr = temp.length();
		for(int counter = 4; counter > lenStr; counter--)
		{
			temp = "0" + temp;
		}
		return temp;
	}

	/**
	 * Informs the smartcard reading hardware that the card should be moved to a safe place.
	 */
	public void promptRemoveSmartCard()
	{
		// Does nothing when no transaction exists.
		if(terminal != null)
		{
			if(terminal.transaction != null)
			{
				terminal.transaction.doneWithSmartCard();
			}
		}
	}

	private STSBerTlv getBerTlv(Hashtable terminalData, String tag, String dataset){
		// Prefers the dataset copy "tag.dataset", e.g. "9F16.DS1", and falls back to the bare tag.
		// With an empty dataset the key ends in "." and normally misses.
		STSBerTlv returnTlv=getBerTlv(terminalData, tag+"."+dataset);
		if (returnTlv==null)
		{
			returnTlv=getBerTlv(terminalData, tag);
		}
		return returnTlv;
	}

	private STSBerTlv getBerTlv(Hashtable terminalData, String tag)
	{
		// A null table throws NullPointerException here; the getters above report it as
		// JPOS_E_CLOSED.
		return (STSBerTlv)terminalData.get(tag);
	}


	/* ===========================================================
	 *       Local classes Section
	 * ===========================================================
	 */

	/**
	 * Forwards IO events of the smart card reader
	 */
	protected class directIOListener implements STSEventListener{
		public void eventOccurred(final STSEvent e)
		{
			final Object object = e.getSource();
			// Events from any other source, such as a reader replaced after registration, are
			// dropped.
			if(object == terminal.smartCardReader)
			{
				EMVELINK.this.smartCardReader_IOActionPerformed(e);
			}
		}
	}

	/**
	 * Forwards action events of the smart card reader
	 */
	protected class cardActionListener implements STSEventListener
	{
		public void eventOccurred(final STSEvent e)
		{
			final Object object = e.getSource();
			// Same source filter as the IO listener.
			if(object == terminal.smartCardReader)
			{
				EMVELINK.this.smartCardReader_ActionPerformed(e);
			}
		}
	}

	protected synchronized void smartCardReader_ActionPerformed(final STSEvent e)
	{
		// Synchronized on the control, so status and IO events from the reader reach the listeners
		// one at a time.
		callbacks.fireStatusUpdateEvent(new StatusUpdateEvent(this, e.getStatus()));
	}

	protected synchronized void smartCardReader_IOActionPerformed(final STSEvent e)
	{
		callbacks.fireDirectIOEvent(new DirectIOEvent(this, e.getStatus(), 0, e.getObject()));
	}

	/**
	 * Called by the JavaPOS Service to add a DirectIOListener
	 */

	public void addDirectIOListener(DirectIOListener l)
	{
		synchronized(directIOListeners)
		{
			directIOListeners.addElement(l);
		}
	}

	/**
	 * Called by the JavaPOS Service to remove an DirectIOListener
	 */

	public void removeDirectIOListener(DirectIOListener l)
	{
		synchronized(directIOListeners)
		{
			directIOListeners.removeElement(l);
		}
	}

	/**
	 * Called by the JavaPOS Service to add a ErrorListener
	 */

	public void addErrorListener(ErrorListener l)
	{
		synchronized(errorListeners)
		{
			errorListeners.addElement(l);
		}
	}

	/**
	 * Called by the JavaPOS Service to remove an ErrorListener
	 */

	public void removeErrorListener(ErrorListener l)
	{
		synchronized(errorListeners)
		{
			errorListeners.removeElement(l);
		}
	}

	/**
	 * Called by the JavaPOS Service to add a OutputCompleteListener
	 */

	public void addOutputCompleteListener(OutputCompleteListener l)
	{
		synchronized(outputCompleteListeners)
		{
			outputCompleteListeners.addElement(l);
		}
	}

	/**
	 * Called by the JavaPOS Service to remove an OutputCompleteListener
	 */

	public void removeOutputCompleteListener(OutputCompleteListener l)
	{
		synchronized(outputCompleteListeners)
		{
			outputCompleteListeners.removeElement(l);
		}
	}

	/**
	 * Called by the JavaPOS Service to add a StatusUpdateListener
	 */

	public void addStatusUpdateListener(StatusUpdateListener l)
	{
		synchronized(statusUpdateListeners)
		{
			statusUpdateListeners.addElement(l);
		}
	}

	/**
	 * Called by the JavaPOS Service to remove an StatusUpdateListener
	 */

	public void removeStatusUpdateListener(StatusUpdateListener l)
	{
		synchronized(statusUpdateListeners)
		{
			statusUpdateListeners.removeElement(l);
		}
	}

	/**
	 * <p>
	 * The  EMVELINKCallbacks class is a class that acts as the
	 * plumbing between our service implementation, and the callbacks needed
	 * to tell the JavaPOS Service the appropriate things about what is
	 * going on.
	 * <p>
	 * <p>
	 * This class implements the <i>EventCallbacks</i> interface which all
	 * services will tie into on the inside.  It relies on the fact that
	 * the service code will send it the appropriately configured event
	 * objects, simply fireing each event on the appropriate callback.
	 * <p>
	 * <p>
	 * It is created by open().
	 */
	protected class EMVELINKCallbacks
			implements EventCallbacks
	{
		/**
		 * <p>
		 * Accessor method to return the reference to the single EventSource
		 * delineated for this maultpurpose class.
		 *
		 * @return a reference to the enclosing control
		 */
		public BaseControl getEventSource()
		{
			return EMVELINK.this;
		}

		/**
		 * <code>fireDataEvent</code> - data events are not reported
		 */
		public void fireDataEvent(final DataEvent e)
		{ /* not yet implemented */ }

		/**
		 * <code>fireDirectIOEvent</code> - forwards the event to all registered DirectIOListeners
		 */
		public void fireDirectIOEvent(final DirectIOEvent e)
		{
			// Listeners are called while the vector is locked, so add and remove calls from other
			// threads wait until delivery ends.
			synchronized(directIOListeners)
			{
				for(int x = 0; x < directIOListeners.size(); x++)
				{
					( (DirectIOListener)directIOListeners.
							elementAt(x)).directIOOccurred(e);
				}
			}
		}

		/**
		 * <code>fireErrorEvent</code> - forwards the event to all registered ErrorListeners
		 */
		public void fireErrorEvent(final ErrorEvent e)
		{
			synchronized(errorListeners)
			{
				for(int x = 0; x < errorListeners.size(); x++)
				{
					( (ErrorListener)errorListeners.elementAt(x)).errorOccurred(e);
				}
			}
		}

		/**
		 * See EventCallbacks interface
		 */
		public void fireOutputCompleteEvent(final OutputCompleteEvent e)
		{
			synchronized(outputCompleteListeners)
			{
				for(int x = 0; x < outputCompleteListeners.size(); x++)
				{
					( (OutputCompleteListener)outputCompleteListeners.
							elementAt(x)).outputCompleteOccurred(e);
				}
			}
		}

		/**
		 * See EventCallbacks interface
		 */
		public void fireStatusUpdateEvent(final StatusUpdateEvent e)
		{
			synchronized(statusUpdateListeners)
			{
				for(int x = 0; x < statusUpdateListeners.size(); x++)
				{
					( (StatusUpdateListener)statusUpdateListeners.
							elementAt(x)).statusUpdateOccurred(e);
				}
			}
		}
	} /* END CLASS "EMVELINKCallbacks" */

} /* END CLASS "EMVELINK" */
