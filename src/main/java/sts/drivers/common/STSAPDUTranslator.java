package sts.drivers.common;

import sts.drivers.cardholder.STSCardReaderException;

/**
 * Classifies an STS-APDU into the command code the drivers switch on.
 * An APDU whose class byte is not 0xFF is an ISO APDU for the card (code 20). Class 0xFF
 * commands are for the reader itself and are told apart by INS, P1 and P2:
 * <pre>
 *  FF 00 00 xx       0   reset reader
 *  FF 00 01 00       1   read version          FF 00 01 01   29  read EMV module version
 *  FF 00 02 xx       2   read capabilities
 *  FF 00 03 xx       3   read date and time    FF 00 04 xx    4  set date and time
 *  FF 01 00 xx       6   card insertion status
 *  FF 01 01 xx       7   wait for insertion    FF 01 02 xx    8  wait for removal
 *  FF 02 00 xx       9   power down card       FF 02 01 xx   10  power up card
 *  FF 02 02 xx      11   warm reset card       FF 02 03 xx   12  set card profile
 *  FF 02 04 xx      13   set transport protocol (P2 0 = T=0, 1 = T=1)
 *  FF 02 05 00/01   30/31 power down / power up reader
 *  FF 03 02 00..03  14/25/26/27 read magnetic stripe, background enable / read track / disable
 *  FF 04 00 P2     100+P2 display control (P2 0..13; 04 clears the display and homes the cursor)
 *  FF 05 00 00      15   display text          FF 05 00 01   32  display text using a code table
 *  FF 06 xx xx       5   native reader command
 *  FF 07 00 00/01   21/22 card insertion denied / permitted
 *  FF 07 01 00/01   23/24 eject card front / rear
 *  FF 07 02 00/01   33/34 lock / unlock card in reader
 *  FF 08 00 00..03  300/301/302/303 keypad click, plaintext PIN, enciphered PIN, PPE PIN
 *  FF 09 00 xx      17   read keystroke        FF 09 01 xx   35  read keypad (variant)
 *  FF 0A 00 xx      18   beep                  FF 0A 01 xx   19  LED control
 *  FF 0B xx xx      16   cancel wait
 *  FF 0C 00 xx     304   wait for event        FF 0C 02 xx   36  combined command
 *  FF 0D 00 xx     305   application selection FF 0D 01 xx  308  menu selection
 *  FF 0E P1 P2     220   printer (P1 selects the printer function)
 *  FF 7F 00 00     306   PIN macro             FF 7F 00 01  307  process macro
 * </pre>
 * FF 08 00 03 and FF 7F carry a two byte length in bytes 4 and 5.
 */
public class STSAPDUTranslator {

    private static final String version = "STS APDU Translator 1.00 17/12/2026";

    public STSAPDUTranslator() {
    }

    public String getVersion() {return version;}

    /**
     * Translate an STS-APDU into its command code
     * @param command the STS-APDU
     * @return the command code
     * @exception STSCardReaderException if the command is too short or unknown
     */
    public int translateAPDU(byte[] command) throws STSCardReaderException {
        if (command == null || command.length < 4) {
            throw new STSCardReaderException("APDU too short: " + (command == null ? "null" : command.length + " bytes"));
        }
        if (command[0] != (byte)0xFF) {
            return 20;
        }
        if (command.length < 5) {
            throw new STSCardReaderException("STS-APDU without length byte");
        }
        int ins = command[1] & 0xff;
        int p1 = command[2] & 0xff;
        int p2 = command[3] & 0xff;
        switch (ins) {
            case 0x00:
                switch (p1) {
                    case 0x00: return 0;
                    case 0x01:
                        if (p2 == 0x00) {return 1;}
                        if (p2 == 0x01) {return 29;}
                        break;
                    case 0x02: return 2;
                    case 0x03: return 3;
                    case 0x04: return 4;
                }
                break;
            case 0x01:
                if (p1 <= 0x02) {return 6 + p1;}
                break;
            case 0x02:
                if (p1 <= 0x04) {return 9 + p1;}
                if (p1 == 0x05 && p2 <= 0x01) {return 30 + p2;}
                break;
            case 0x03:
                if (p1 == 0x02) {
                    switch (p2) {
                        case 0x00: return 14;
                        case 0x01: return 25;
                        case 0x02: return 26;
                        case 0x03: return 27;
                    }
                }
                break;
            case 0x04:
                if (p1 == 0x00 && p2 <= 13) {return 100 + p2;}
                break;
            case 0x05:
                if (p1 == 0x00 && p2 == 0x00) {return 15;}
                if (p1 == 0x00 && p2 == 0x01) {return 32;}
                break;
            case 0x06:
                return 5;
            case 0x07:
                if (p2 <= 0x01) {
                    if (p1 == 0x00) {return 21 + p2;}
                    if (p1 == 0x01) {return 23 + p2;}
                    if (p1 == 0x02) {return 33 + p2;}
                }
                break;
            case 0x08:
                if (p1 == 0x00 && p2 <= 0x03) {return 300 + p2;}
                break;
            case 0x09:
                if (p1 == 0x00) {return 17;}
                if (p1 == 0x01) {return 35;}
                break;
            case 0x0A:
                if (p1 == 0x00) {return 18;}
                if (p1 == 0x01) {return 19;}
                break;
            case 0x0B:
                return 16;
            case 0x0C:
                if (p1 == 0x00) {return 304;}
                if (p1 == 0x02) {return 36;}
                break;
            case 0x0D:
                if (p1 == 0x00) {return 305;}
                if (p1 == 0x01) {return 308;}
                break;
            case 0x0E:
                return 220;
            case 0x7F:
                if (p1 == 0x00 && p2 == 0x00) {return 306;}
                if (p1 == 0x00 && p2 == 0x01) {return 307;}
                break;
        }
        throw new STSCardReaderException("unknown STS-APDU: FF " + hex(ins) + " " + hex(p1) + " " + hex(p2));
    }

    private static String hex(int b) {
        String s = Integer.toHexString(b).toUpperCase();
        return s.length() < 2 ? "0" + s : s;
    }
}
