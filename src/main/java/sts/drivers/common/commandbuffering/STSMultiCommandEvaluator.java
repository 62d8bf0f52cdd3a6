package sts.drivers.common.commandbuffering;

import java.io.ByteArrayOutputStream;

import sts.drivers.cardholder.STSAPDU;
import sts.drivers.cardholder.STSResponseAPDU;
import sts.drivers.cardholder.STSSmartCardReader;

/**
 * Runs a combined command (STS-APDU FF 0C 02 00 Lc, each command in the data preceded by its
 * length byte) one command at a time through a reader. It stops at the first command that does
 * not answer 90 00. The answer holds, for each command run, its response preceded by the
 * response's length byte, then the status words of the last one.
 */
public class STSMultiCommandEvaluator {

    private final STSSmartCardReader reader;

    public STSMultiCommandEvaluator(STSSmartCardReader reader) {
        this.reader = reader;
    }

    public STSResponseAPDU evaluateCombinedCommand(STSAPDU command, int timeout) {
        STSAPDU[] commands = command.getCommands();
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        byte[] last = {(byte)0x90, 0x00};
        for (int i = 0; i < commands.length; i++) {
            byte[] response = reader.exchangeAPDU(commands[i].getAPDU(), timeout);
            answer.write(response.length & 0xff);
            answer.write(response, 0, response.length);
            last = response;
            if (!new STSResponseAPDU(response).isOK()) {break;}
        }
        answer.write(last, Math.max(0, last.length - 2), Math.min(2, last.length));
        return new STSResponseAPDU(answer.toByteArray());
    }
}
