package sts.drivers.cardholder;

import sts.common.STSPacking;

/**
 * An STS-APDU sent to a reader: either one command, or a combined command that carries several
 * commands (STS-APDU FF 0C 02 00 Lc, each command in the data preceded by its length byte).
 */
public class STSAPDU {

    private final byte[] apdu;
    private final boolean combined;

    public STSAPDU(byte[] apdu) {
        this(apdu, false);
    }

    /**
     * @param apdu the APDU bytes
     * @param combined true when the APDU is a combined command
     */
    public STSAPDU(byte[] apdu, boolean combined) {
        this.apdu = apdu;
        this.combined = combined;
    }

    public byte[] getAPDU() {return apdu;}

    /**
     * The commands of a combined command, or this command alone
     */
    public STSAPDU[] getCommands() {
        if (!combined) {return new STSAPDU[] {this};}
        java.util.Vector commands = new java.util.Vector();
        int end = Math.min(apdu.length, 5 + (apdu.length > 4 ? apdu[4] & 0xff : 0));
        int i = 5;
        while (i < end) {
            int length = apdu[i++] & 0xff;
            if (length == 0 || i + length > end) {break;}
            byte[] command = new byte[length];
            System.arraycopy(apdu, i, command, 0, length);
            commands.addElement(new STSAPDU(command));
            i += length;
        }
        STSAPDU[] result = new STSAPDU[commands.size()];
        commands.copyInto(result);
        return result;
    }

    public boolean equals(Object o) {
        return o instanceof STSAPDU && java.util.Arrays.equals(apdu, ((STSAPDU)o).apdu);
    }

    public int hashCode() {
        return java.util.Arrays.hashCode(apdu);
    }

    public String toString() {
        return hex(apdu);
    }

    static String hex(byte[] data) {
        if (data == null) {return "null";}
        return STSPacking.fromPackedByteSpaced(data, 0, data.length);
    }
}
