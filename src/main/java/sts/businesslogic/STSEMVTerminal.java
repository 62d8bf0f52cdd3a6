package sts.businesslogic;

import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import sts.applicationlogic.STSEMVApplicationLogic;
import sts.applicationlogic.STSEMVApplicationSelection;
import sts.applicationlogic.STSEMVTransaction;
import sts.applicationlogic.STSTransactionException;
import sts.common.STSAid;
import sts.common.STSBerTlv;
import sts.common.STSDa;
import sts.common.STSDaException;
import sts.common.STSDate;
import sts.common.STSDol;
import sts.common.STSEMVConstants;
import sts.common.STSEMVRegistry;
import sts.common.STSKey;
import sts.common.STSPacking;
import sts.common.STSRegistryException;
import sts.common.STSTagList;

//------------------------------- STSEMVTerminal class ------------------------
public class STSEMVTerminal extends STSTerminal implements STSEMVConstants {
	private static final String version = "STS EMV Terminal 2.40 28/07/2009";

	public STSEMVRegistry emvRegistry;
	// refer to the class STSEMVRegistry for the class documentation

	public Vector applicationList;
	// list of STSAid objects representing the applications supported by the terminal


	public Hashtable terminalKeys;
	// list of STSCaPublicKey objects representing the terminal's Certificate Authority
	// (scheme) public keys. The CA public keys are used to perform offline data authentication
	// on the card, and to validate the issuer public key certificate.

	public STSAid selectedAid;
	//The AID currently selected by the transaction

	public STSEMVTransaction transaction;
	// refer to the class STSEMVTransaction for the class documentation

	private Properties emvDataProperties = null;
	private Properties emvFormatProperties = null;

	private boolean suppressReversal = false;

	public STSEMVTerminal(STSPos pos) { super(pos); }

	public void setEmvDataProperties(Properties props) {
		this.emvDataProperties = props;
	}

	public Properties getEmvDataProperties() {
		return emvDataProperties;
	}

	public void setEmvFormatProperties(Properties formatProps) {
		this.emvFormatProperties = formatProps;
	}

	public Properties getEmvFormatProperties() {
		return emvFormatProperties;
	}

	public static String getVersion() { return version; }

	/**
	 * Loads the EMV registry on top of the base terminal. The terminal counts as open only if
	 * every step below succeeds. Any STSRegistryException surfaces as STSTerminalException and
	 * leaves state false.
	 */
	public void open(String parameterFile) throws STSTerminalException {
		super.open(parameterFile);

		if (!super.state)
			throw new STSTerminalException ("STSTerminal is not open");

		// Cleared while EMV data loads, so a failure part-way leaves the terminal reported as not
		// open. It is set back to true only at the very end.
		super.state = false;

		try {
			emvRegistry = new STSEMVRegistry ();			
			emvRegistry.setPropertyFileDirectory(super.registry.getPropertyFileDirectory());
			
			// reuse the Common and Language properties already loaded by the base terminal
			emvRegistry.setCommonProperties(super.registry.getCommonProperties());
			emvRegistry.setLanguageProperties(super.registry.getLanguageProperties());
						
			emvRegistry.setEmvDataProperties(this.emvDataProperties);
			emvRegistry.setEmvFormatProperties(this.emvFormatProperties);

			// Setting the directory and the file access share one lock, so nothing else holding
			// that lock can change the directory between the two. Every later read or dump below
			// repeats this pattern.
			synchronized(emvRegistry.getPropertyFileDirectoryLock()){
				emvRegistry.setPropertyFileDirectory();				
				emvRegistry.open();
			}
			
			// Read back so that the getters return the properties the registry actually ended up
			// with.
			this.emvDataProperties = emvRegistry.getEmvDataProperties();
			this.emvFormatProperties = emvRegistry.getEmvFormatProperties();

			applicationList = emvRegistry.getEmvApplicationList();
			if (emvRegistry.getDumpEmvData()) {
				synchronized(emvRegistry.getPropertyFileDirectoryLock()){
					emvRegistry.setPropertyFileDirectory();
					emvRegistry.dumpEmvApplicationList(applicationList);
				}
			}

			terminalKeys = emvRegistry.getEmvTerminalKeys();
			if (emvRegistry.getDumpEmvData()) {
				synchronized(emvRegistry.getPropertyFileDirectoryLock()){
					emvRegistry.setPropertyFileDirectory();
					emvRegistry.dumpEmvKeyData(terminalKeys);
				}
			}

			super.terminalData = emvRegistry.getEmvTerminal ();
			
			synchronized(emvRegistry.getPropertyFileDirectoryLock()){
				emvRegistry.setPropertyFileDirectory();
				// This must follow getEmvTerminal(), because it fills the terminalData just
				// assigned.
				emvRegistry.readPersistentEmvTerminalData(super.terminalData);
			}
			
			if (emvRegistry.getDumpEmvData()) {
				synchronized(emvRegistry.getPropertyFileDirectoryLock()){
					emvRegistry.setPropertyFileDirectory();
					emvRegistry.dumpEmvTagData(super.terminalData);
				}
			}
		} catch (STSRegistryException e) { throw new STSTerminalException("unable to open"+e.toString()); }
		if (super.cardHolderDisplay != null) super.cardHolderDisplay.displayText(1,1,"",true);	// clear the display
		super.state = true;
		return;
	}

	//Returns the STSAid object corresponding to the AID string given
	public STSAid getAID (String aidString) {
		STSAid aid = null;
		// The comparison ignores case, and the first match in list order wins.
		for (int i=0; i<applicationList.size(); i++) {
			aid = (STSAid)applicationList.elementAt(i);
			if (aid.getAidString().equalsIgnoreCase(aidString))
				return aid;						//return the matching AID
		}
		return null;							//no match found
	}

	//Updates the AID list with the updated AID given.  Returns true if the AID was found in the
	//list and updated, or false if the AID was not in the list and so remains unaltered.
	public boolean updateAID (STSAid newAid) {
		STSAid aid = null;
		for (int i=0; i<applicationList.size(); i++) {
			aid = (STSAid)applicationList.elementAt(i);
			// The replacement is appended, so the updated AID moves to the end of the list. Only
			// the first matching entry is replaced.
			if (aid.getAidString().equalsIgnoreCase(newAid.getAidString())) {
				applicationList.removeElementAt(i);
				applicationList.addElement(newAid);
				return true;					//element found and updated
			}
		}
		return false;							//no element found
	}

	public void setApplicationList (Vector appList) {
		this.applicationList = appList;
	}
	public Vector getApplicationList() {
		return applicationList;
	}


	public Hashtable getCAPublicKeys() {
		return terminalKeys;
	}

	//Allows programmatic changes to the public keys held by the STSEMVTerminal instance
	//Warning - it is the responsibility of the user to ensure that any such changes
	//are consistent with any persistent terminal data.
	public void setCAPublicKeys(Hashtable keys) {
		terminalKeys = keys;
	}


	public synchronized void enable() throws STSTerminalException {
		if (super.enabled) throw new STSTerminalException ("already enabled");

		try {
			// A fresh transaction is opened on every enable. enabled is set only after open
			// succeeds, so a failed enable can be retried.
			transaction = new STSEMVTransaction();
			transaction.open(this);
		} catch (STSTransactionException e) { throw new STSTerminalException ("unable to enable: "+e.toString()); }
		super.enabled = true;
		return;
	}

	public synchronized void disable() {					// disable, always and never throws an exception
		super.enabled = false;								// set this flag first!
		if (transaction != null) {
			try {
				// Close failures are logged, not thrown, so disable() always completes and drops
				// the transaction.
				transaction.close();
			} catch (STSTransactionException e) {
				super.logging.log(this,0,0,"STSEMVTerminal.disable(): "+e.toString());
			}
		}

		transaction = null;									// clear all transaction information
		return;
	}

	public synchronized void close() {					// close, always and never throws an exception
		// Disable runs first so that the transaction is closed while the registry is still open.
		disable();
		if (emvRegistry != null) emvRegistry.close();
		emvRegistry = null;
		emvDataProperties = null;
		emvFormatProperties = null;

		super.close();
		return;
	}

	/**
	 * Lists module versions, distinguishing configuration and a checksum. The checksum covers only
	 * the extracted version numbers and the masked configuration values. Dates in version strings
	 * and bits outside the masks therefore don't change it. This works before open(), but then the
	 * configuration list holds only a warning.
	 */
	public String getBuild() {

		StringBuffer buildString = new StringBuffer("");
		StringBuffer versionAccumulator = new StringBuffer();

		addVersionInfo(STSAid.getVersion(),buildString,versionAccumulator);
		addVersionInfo(STSBerTlv.getVersion(),buildString,versionAccumulator);
		addVersionInfo(STSDa.getVersion(),buildString,versionAccumulator);
		addVersionInfo(STSDate.getVersion(),buildString,versionAccumulator);
		addVersionInfo(STSDol.getVersion(),buildString,versionAccumulator);
		addVersionInfo(STSEMVApplicationLogic.getVersion(),buildString,versionAccumulator);
		addVersionInfo(STSEMVApplicationSelection.getVersion(),buildString,versionAccumulator);
		addVersionInfo("STS EMV Constants 1.50 10/11/2008",buildString,versionAccumulator);
		addVersionInfo(STSEMVRegistry.getVersion(),buildString,versionAccumulator);
		// A throwaway transaction is created because getVersion() is an instance method here.
		addVersionInfo((new STSEMVTransaction()).getVersion(),buildString,versionAccumulator);
		addVersionInfo(STSKey.getVersion(),buildString,versionAccumulator);
		addVersionInfo(STSPacking.getVersion(),buildString,versionAccumulator);
		addVersionInfo(STSTagList.getVersion(),buildString,versionAccumulator);


		// Add information about distinguishing configurations 
		byte [] trmTypMsk = {
			(byte)0xFF	// Terminal Type
		};
		byte [] trmCapMsk = {
			(byte)0x00,(byte)0xB8,(byte)0x00	// Terminal Capabilities.  Ignoring Security Capabilities
		};
		StringBuffer configInfo = new StringBuffer("");
		// emvRegistry is set by open() and cleared by close().
		if ((super.terminalData != null) && (emvRegistry != null)) {
			addConfigInfo("Terminal Type (9F35)", (STSBerTlv)super.terminalData.get("9F35"),trmTypMsk, configInfo,versionAccumulator);
			addConfigInfo("Terminal Capabilities (9F33)", (STSBerTlv)super.terminalData.get("9F33"),trmCapMsk, configInfo,versionAccumulator);
			addReferralInfo(configInfo,versionAccumulator);
			addConfigInfo("isASbyPsdSupported ",emvRegistry.isASbyPsdSupported(),configInfo,versionAccumulator);
			addConfigInfo("isAppselConfirm ",emvRegistry.isAppselConfirm(),configInfo,versionAccumulator);
		} else {
			configInfo.append("\n\nWarning - No configuration data available at this time - call open()");
		}

		String checksum;
		try {
			byte [] sha = new byte[8];
			// Only the first 8 bytes of the hash go into the checksum.
			byte [] hash = STSDa.getHash(versionAccumulator.toString().getBytes(StandardCharsets.ISO_8859_1),8*versionAccumulator.length());
			System.arraycopy(hash,0,sha,0,sha.length);
			checksum = STSPacking.fromPackedByteSpaced(sha,0,sha.length);
		} catch (STSDaException dae) {
			// If hashing fails, this fixed string is reported as the checksum.
			checksum = "01 23 45 67 89 AB CD EF";
		}

		StringBuffer out = new StringBuffer("STS Emvelink EMV Build Version: ");
		out.append(extractVersionNo(STSEMVApplicationLogic.getVersion()));
		out.append("\nChecksum: ");
		out.append(checksum);
		out.append("\nModule List:");
		out.append(buildString.toString());
		out.append("\nConfiguration List:");
		out.append(configInfo.toString());

		return out.toString();
	}

	private static void addConfigInfo(String option, boolean flag, StringBuffer buildString, StringBuffer versionAccumulator) {
		String value = "no";
		if (flag) value = "yes";
		buildString.append("\n  ");
		buildString.append("STS Build Configuration - "+option+"= "+value);
		versionAccumulator.append(value);
	}

	private static void addConfigInfo(
		String tagStr,
		STSBerTlv tag,
		byte [] mask,
		StringBuffer buildString,
		StringBuffer versionAccumulator
		) {

		buildString.append("\n  ");

		if (tag == null) {
			// Tag not present so don't bother to include it.
			buildString.append("STS Build Configuration - Not including missing tag:"+tagStr);
			return;
		}

		if (tag == null || (tag.getValue().length == 0)) {
			buildString.append("STS Build Configuration - Not including empty tag:"+tagStr);
			return;
		}

		// Each byte is ANDed with its mask byte, and the result has the mask's length. Data bytes
		// beyond the mask are dropped, and missing data bytes stay zero. For example, value E0 F8
		// C8 with mask 00 B8 00 gives 00 B8 00.
		byte [] data = tag.getValue();
		byte [] dat = new byte[mask.length];

		for (int i=0;i<data.length && i<mask.length;i++) {
			dat[i] = (byte)(data[i] & mask[i]);
		}

		buildString.append(
			("STS Build Configuration - "+tagStr+
			" (Value:"+ STSPacking.fromPackedByte(data,0,data.length) +
			" Mask:"+STSPacking.fromPackedByte(mask,0,mask.length)+
			")")
			);
		// Only the masked bytes feed the checksum, while the text above shows the full value.
		versionAccumulator.append(new String(dat, StandardCharsets.ISO_8859_1));		
		return;
	}

	/**
	 * Reports card and issuer referral handling from the second byte of tag DF0A, so the value
	 * needs at least two bytes.
	 */
	private void addReferralInfo(
		StringBuffer buildString,
		StringBuffer versionAccumulator
		) {

		String tagStr = "DF0A";
		STSBerTlv tag = (STSBerTlv)super.terminalData.get(tagStr);

		buildString.append("\n  ");

		if (tag == null) {
			// Tag not present so don't bother to include it.
			buildString.append("STS Build Configuration - Referral Handling - Not including missing tag:"+tagStr);
			return;
		}

		if (tag == null || (tag.getValue().length == 0)) {
			buildString.append("STS Build Configuration - Referral Handling -Not including empty tag:"+tagStr);
			return;
		}

		byte [] data = tag.getValue();
		String cardreferral = "ON";	// Treat unknown bits as "ON"
		String issuerrefrrl = "ON";	//

		// The shift sign-extends, so 0x80..0xFF give a negative, non-zero result and still read as
		// ON. For example, 0x10 gives card ON and issuer OFF, while 0x01 gives card OFF and issuer
		// ON.
		byte ref = (byte)(data[1] >> 4);	// Want top nybble
		if (ref == 0) {
			cardreferral = "OFF";
		}

		ref = (byte)(data[1] & 0x0F);		// Want bottom nybble
		if (ref == 0) {
			issuerrefrrl = "OFF";
		}

		buildString.append(
			("STS Build Configuration - Referral Handling ("+tagStr+")"+
			" (Value:"+ STSPacking.fromPackedByte(data,0,data.length) + ")"
			+ " (Card:" + cardreferral + " Issuer:"+issuerrefrrl + ")")
			);
		versionAccumulator.append(new String(cardreferral+issuerrefrrl));		
		return;
	}


	private static void addVersionInfo(String classVersion, StringBuffer buildString, StringBuffer versionAccumulator) {
		buildString.append("\n  ");
		buildString.append(classVersion);
		versionAccumulator.append(extractVersionNo(classVersion));
	}


	/**
	 * Returns the digits before the last '.' plus one digit after it. For example, "STS EMV
	 * Terminal 2.40 28/07/2009" gives "2.4". Without a digit on both sides of the last '.', it
	 * returns "X.x".
	 */
	private static String extractVersionNo(String version) {
		int vIndex = version.lastIndexOf('.'); 
		// vIndex+2 <= length guarantees that charAt(vIndex+1) exists.
		if ((vIndex >=0) && (vIndex+2 <= version.length()) && 
				Character.isDigit(version.charAt(vIndex-1)) &&
				Character.isDigit(version.charAt(vIndex+1))) {
			int sIndex = vIndex-1;
			while (sIndex >= 0) {
				if (!Character.isDigit(version.charAt(sIndex))) {
					break;
				}
				--sIndex;
			}
			return version.substring(sIndex+1,vIndex+2);
		}
		return "X.x";
	}

	public void startSmartCardReader() throws STSTerminalException {
		// reset the card reader...
		byte [] command = { (byte)0xFF,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00 };
		byte [] response;

		try {
			// The timeout is held by the registry as a string and parsed as an integer here.
			response = smartCardReader.exchangeAPDU(command,Integer.parseInt(super.registry.getSmartCardReaderTimeout()));
		} catch (STSRegistryException e) { throw new STSTerminalException ("testSmartCardReader(): "+e.toString()); }

		// Success requires the status bytes 90 00 at the end of the response. Otherwise the reader
		// is closed before the exception is thrown.
		if ((response[response.length-2] != (byte)0x90) || (response[response.length-1] != (byte)0x00)) {
			smartCardReader.close();
			throw new STSTerminalException ("unable to reset reader, response: '"+new String(response)+"' "+STSPacking.fromPackedByteSpaced(response,0,response.length));
		} 
	}

	public void startCardHolderDisplay() throws STSTerminalException {
		super.cardHolderDisplay.displayMessage(1);
	}

	/**
	* Not used in this class; lets the calling program control whether reversals are suppressed.
	*/
	public void setSuppressReversal(boolean suppressReversal) { this.suppressReversal = suppressReversal; }
	
	public boolean isSuppressReversal() {
		return suppressReversal;
	}
    
    public static String getPreferredNameString(STSAid selectedAid, int codeTableIndex) {
        return selectedAid.getPreferredName();
    }
    
    public static byte[] getPreferredNameBytes(STSAid selectedAid) {
    	return selectedAid.getPreferredName().getBytes();
    }
}
//------------------------- end of STSEMVTerminal class -----------------------
