package sts.applicationlogic.util;

import java.util.Hashtable;

import sts.common.STSBerTlv;
import sts.common.STSBerTlvException;
import sts.common.STSEMVConstants;
import sts.common.STSPacking;

/**
 * A class that allows querying of transactional data.
 */
public class TransactionDataQuery
{
	/**
	 * The three tables are held by reference, not copied, so new tags put here land in the
	 * caller's tables.
	 */
	private final Hashtable iccData;
	private final Hashtable issuerData;
	private final Hashtable terminalData;

	/**
	 * Constructs a TransactionDataQuery
	 */
	public TransactionDataQuery(Hashtable iccData, Hashtable issuerData, Hashtable terminalData)
	{
		this.iccData = iccData;
		this.issuerData = issuerData;
		this.terminalData = terminalData;
	}

	/**
	 * Fetches an ICC tag.
	 */
	public STSBerTlv getIccTag(String tag)
	{
		return getBerTlv(iccData, tag, null, null);
	}

	/**
	 * Fetches an Issuer tag.
	 */
	public STSBerTlv getIssuerTag(String tag)
	{
		return getBerTlv(issuerData, tag, null, null);
	}

	/**
	 * Fetches a Terminal tag using dataSets and the transaction type.
	 */
	public STSBerTlv getTerminalTag(String tag)
	{
		return getBerTlv(terminalData, tag, getDataset(), getTransactionTypeBytes());
	}

	/**
	 * Sets an Icc tag.
	 * Cannot overwrite existing tag with different length though.
	 */
	public void setIccTag(String tag, byte[] value)
		throws STSBerTlvException
	{
		STSBerTlv tlv = getIccTag(tag);
		
		if (tlv == null)
		{
			tlv = new STSBerTlv(tag, value.length, value);
			iccData.put(tag, tlv);
		}
		else
		{
			if (tlv.getLength() != value.length)
				throw new STSBerTlvException(
					"Cannot overwrite an existing tag with a different length value");
			tlv.setReadWrite();
			byte[] data = tlv.getValue();
			System.arraycopy(value, 0, data, 0, value.length);
		}
	}

	/**
	 * Sets an Issuer tag.
	 * Cannot overwrite existing tag with different length though.
	 */
	public void setIssuerTag(String tag, byte[] value)
		throws STSBerTlvException
	{
		STSBerTlv tlv = getIssuerTag(tag);
		
		if (tlv == null)
		{
			tlv = new STSBerTlv(tag, value.length, value);
			issuerData.put(tag, tlv);
		}
		else
		{
			if (tlv.getLength() != value.length)
				throw new STSBerTlvException(
					"Cannot overwrite an existing tag with a different length value");
			tlv.setReadWrite();
			byte[] data = tlv.getValue();
			System.arraycopy(value, 0, data, 0, value.length);
		}
	}

	/**
	 * Sets a Terminal tag using dataSets
	 * Cannot overwrite existing tag with different length though.
	 */
	public void setTerminalTag(String tag, byte[] value)
		throws STSBerTlvException
	{
		// An existing entry is overwritten under whichever key the lookup found, but a new one
		// always goes under the bare tag, where a dataset- or type-qualified entry would still
		// shadow it.
		STSBerTlv tlv = getTerminalTag(tag);
		
		if (tlv == null)
		{
			tlv = new STSBerTlv(tag, value.length, value);
			terminalData.put(tag, tlv);
		}
		else
		{
			if (tlv.getLength() != value.length)
				throw new STSBerTlvException(
					"Cannot overwrite an existing tag with a different length value");
			tlv.setReadWrite();
			byte[] data = tlv.getValue();
			System.arraycopy(value, 0, data, 0, value.length);
		}
	}

	// does not depend on the STSEMVTerminal implementation
	private static STSBerTlv getBerTlv(Hashtable data, String tag, String dataset, byte[] transactionType)
	{
		STSBerTlv tlv = null;
		String transactionTypeStr = null;
		if (transactionType != null && transactionType.length >= 1)
		{
			transactionTypeStr = (new StringBuffer("[")).append(STSPacking.fromPackedByte(transactionType, 0, 1)).append("]").toString();
		}
		// Lookup runs from most to least specific: tag.dataset.[type], tag.dataset, tag.[type],
		// then the bare tag, and the first hit wins. Only the first transaction type byte goes
		// into the key. ICC and issuer lookups pass neither, so they use the bare tag alone.
		if ( dataset != null && transactionTypeStr != null )
		{
			tlv = (STSBerTlv) data.get(tag + "." + dataset + "." + transactionTypeStr);
		}
		if (tlv == null && dataset != null)
		{
			tlv = (STSBerTlv) data.get(tag + "." + dataset);
		}
		if (tlv == null && transactionTypeStr != null)
		{
			tlv = (STSBerTlv) data.get(tag + "." + transactionTypeStr);
		}
		if (tlv == null)
		{
			tlv = (STSBerTlv) data.get(tag);
		}
		return tlv;
	}

	// does not depend on the STSEMVTerminal implementation
	public String getDataset()
	{
		// This never returns null, so getTerminalTag always tries the dataset-qualified keys
		// first.
		STSBerTlv datasetTlv = (STSBerTlv) terminalData.get("DF00");
		if (datasetTlv == null)
		{
			return "";
		}
		else
		{
			return new String(datasetTlv.getValue());
		}
	}
	// does not depend on the STSEMVTerminal implementation
	public byte[] getTransactionTypeBytes() 
	{
		STSBerTlv ttypeTlv = (STSBerTlv) terminalData.get("9C");
		if (ttypeTlv == null)
		{
			return null;
		}
		else
		{
			return ttypeTlv.getValue();
		}
	}

	// does not depend on the STSEMVTerminal implementation
	public int getTransactionType() 
	{
		// The result is the first byte as 0..255, or -1 when 9C is absent or empty, so -1 never
		// collides with a stored value.
		STSBerTlv ttypeTlv = (STSBerTlv) terminalData.get("9C");
		if (ttypeTlv == null)
		{
			return -1;
		}
		else
		{
			if (ttypeTlv.getLength() >= 1) {
				return ttypeTlv.getValue()[0] & 0xFF;
			} else {
				return -1;
			}
		}
	}

	// does not depend on the STSEMVTerminal implementation
	public void setTransactionType(int value)
	{
		// Only the low 8 bits are stored, e.g. 0x120 becomes 0x20. TLV errors are printed and
		// swallowed, so callers see no failure.
		try
		{
			STSBerTlv ttypeTlv = (STSBerTlv) terminalData.get("9C");
			if (ttypeTlv == null)
			{
				ttypeTlv = new STSBerTlv("9C", 1, new byte[]{(byte) value});
				terminalData.put("9C", ttypeTlv);
			}
			else
			{
				ttypeTlv.setReadWrite();
				ttypeTlv.getValue()[0] = (byte) value;
				ttypeTlv.setReadOnly();
			}
		} catch (STSBerTlvException ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * This is true only when every bit of bitmask is set in the byte at offset. For example, 0x05
	 * gives true with mask 0x05 and false with mask 0x06, and mask 0 is always true. If DF0A is
	 * absent or too short for offset, OPMD_DEFAULT is used.
	 */
	public boolean getOperationMode(int offset, int bitmask) {
		STSBerTlv operationMode = getTerminalTag("DF0A");
		byte[] operationModeBytes;
		if (operationMode != null) {
			operationModeBytes = operationMode.getValue();
			if (operationModeBytes.length <= offset)
			operationModeBytes = STSEMVConstants.OPMD_DEFAULT;
		}
		else
			operationModeBytes = STSEMVConstants.OPMD_DEFAULT;

		return (((operationModeBytes[offset]) & bitmask) == bitmask);

	}
}
