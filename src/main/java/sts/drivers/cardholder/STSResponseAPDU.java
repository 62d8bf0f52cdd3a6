package sts.drivers.cardholder;

/**
 * The response of a reader to an STS-APDU: data followed by the status words SW1 SW2.
 */
public class STSResponseAPDU {

    private final byte[] apdu;

    public STSResponseAPDU(byte[] apdu) {
        this.apdu = apdu;
    }

    public byte[] getAPDU() {return apdu;}

    /**
     * @return true when the response ends with 90 00
     */
    public boolean isOK() {
        return apdu != null && apdu.length >= 2
            && apdu[apdu.length - 2] == (byte)0x90 && apdu[apdu.length - 1] == 0x00;
    }

    public String toString() {
        return STSAPDU.hex(apdu);
    }
}
