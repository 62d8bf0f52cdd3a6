package sts.businesslogic;

/**
 * APACS view of the EMV data sets of a transaction: the fields an APACS card payment system
 * puts into its messages and settlement records.
 * @see STSEMVAPACSDataAccess1
 */
public interface STSEMVAPACSDataAccess {

    public byte[] getApacsCardDetails () throws STSBusinessLogicException;

    public byte[] getApacsCashAmount () throws STSBusinessLogicException;

    public byte[] getApacsEmvTerminalType () throws STSBusinessLogicException;

    public byte[] getApacsIccAuthRequestData001 () throws STSBusinessLogicException;

    public byte[] getApacsIccSettleRecordData001 () throws STSBusinessLogicException;

    public byte[] getApacsReasonOnLineCode () throws STSBusinessLogicException;

    public byte[] getApacsTerminalCountryCode () throws STSBusinessLogicException;

    public byte[] getApacsTransactionAmount () throws STSBusinessLogicException;

    public byte[] getApacsTransactionCurrencyCode () throws STSBusinessLogicException;

    public byte[] getApacsTransactionDateAndTime () throws STSBusinessLogicException;

    public void setApacsIccAuthResponseData001 (byte[] iccResponseData)
    throws STSBusinessLogicException;

    public byte[] getPOSEntryMode () throws STSBusinessLogicException;
}
