package sts.businesslogic;

import sts.common.STSBerTlv;
import sts.common.STSBerTlvException;
import sts.common.STSConstants;
import sts.common.STSEMVConstants;
import sts.common.STSEMVRegistry;

/**
 * This class is a plugin for EMV CVM processing. The default implementation
 * checks if the selected AID requires CVM, whether the CVM results indicate
 * <code>NO CVM</code> successful and whether the AIP indicates support for
 * cardholder verification.
 */ 
public class STSCVMProcessing
	implements STSEMVConstants, STSConstants
{
	private static final String version = "STS CVM Processing  1.20 15/06/2009";
	private STSEMVTerminal terminal;

	/**
	 * Initiates plugin with it's parent <code>STSTerminal</code>.
	 * @param terminal
	 */
	public void setParent(STSEMVTerminal terminal)
	{
		this.terminal = terminal;
	}

	/**
	 * Implements the CVM processing. In this case, it checks the CVM results for
	 * "NO CVM" successful (0x1F) and the AIP for cardholder verification support.
	 * @return <code>true</code> if a signature CVM is forced.
	 * @throws STSBusinessLogicException if error occurs.
	 */
	public boolean isCVMRequired()
		throws STSBusinessLogicException
	{
		// The parent must be an STSTerminal because the helpers cast to it, and an AID must
		// already be selected.
		if (terminal == null)
			throw new STSBusinessLogicException("CVM Processing not initiated");
		if (terminal.selectedAid == null)
			throw new STSBusinessLogicException("No application selected");

		int cvmProcessingDecision = 0x00;  // 0x00 = No signature required
		boolean result = false;

		if (terminal.selectedAid.isCVMRequired())
		{
			if (isNoCVMSuccessful())
			{
				((STSTerminal) terminal).logging.log(this, 0, 3, "CVM result: No CVM successful; forcing signature CVM");
				cvmProcessingDecision = 0x01;
				result = true;
			}
			else if (isCVNotSupportedByCard()) 
			{
				((STSTerminal) terminal).logging.log(this, 0, 3, "Cardholder Verification not supported by card; forcing signature CVM");
				cvmProcessingDecision = 1;
				result = true;
			}
		}
		// Store CVM_DECISION in term data
		try 
		{
			// DF28 is written on every call, including 0x00 when no signature is forced, so a
			// decision from an earlier call is replaced. A write failure is only logged and the
			// result is still returned.
			STSBerTlv tlv = STSEMVRegistry.getBerTlv(((STSTerminal) terminal).getTerminalData(), "DF28");

			if (tlv == null)
			{
				tlv = new STSBerTlv("DF28", 1, new byte[1]);
				((STSTerminal) terminal).getTerminalData().put("DF28", tlv);
			}
			tlv.setReadWrite();
			tlv.getValue()[0] = (byte) cvmProcessingDecision;	
			tlv.setReadOnly();
	
		} catch (STSBerTlvException ex) {
			((STSTerminal) terminal).logging.log(this, 0, 0, "TLV exception while writing CVM_DECISION: " + ex.getMessage());
		}
			
		return result;	
	}

	/**
	 * Checks the CVM results in the terminal data to see if No CVM was
	 * performed successfully.
	 */
	private boolean isNoCVMSuccessful()
	{
		STSBerTlv tlv = STSEMVRegistry.getBerTlv(((STSTerminal) terminal).getTerminalData(), "9F34");
		
		// Parse
		if ( (tlv!=null) && (tlv.getLength() >= 3) )
		{
			// This checks the CVM Results. The low 6 bits of byte 1 must be 0x1F (No CVM) and byte
			// 3 must be 0x02 (successful), so 1F 00 02 and 5F 00 02 both match. Fewer than 3 bytes
			// gives false.
			return ( ((tlv.getValue()[0] & 0x3F) == 31) && ((tlv.getValue()[2] & 0xFF) == 2) );
		}
		else
		{
			return false;
		}
	}

	/**
	 * Checks AIP to determine if Cardholder Verification is supported
	 */
	private boolean isCVNotSupportedByCard()
	{
		STSBerTlv aipTlv = STSEMVRegistry.getBerTlv(((STSTerminal) terminal).getIccData(), "82");
		if (aipTlv != null && aipTlv.getLength() >= 2) {
			// AIP byte 1 bit 0x10 set means cardholder verification is supported. A missing or
			// short AIP gives false, so no signature is forced.
			return ( (aipTlv.getValue()[0] & 0x10) != 0x10);
		} else {
			return false;
		}
	}

}
