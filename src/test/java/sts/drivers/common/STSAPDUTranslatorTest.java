package sts.drivers.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import sts.drivers.cardholder.STSCardReaderException;
import sts.drivers.cardholder.STSSerialSmartCardReader;

class STSAPDUTranslatorTest {

    final STSAPDUTranslator translator = new STSAPDUTranslator();

    int code(int... bytes) throws STSCardReaderException {
        byte[] apdu = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {apdu[i] = (byte)bytes[i];}
        return translator.translateAPDU(apdu);
    }

    @Test
    void readerCommandsMapToTheCodesTheDriversSwitchOn() throws Exception {
        assertEquals(0, code(0xFF, 0x00, 0x00, 0x00, 0x00));
        assertEquals(1, code(0xFF, 0x00, 0x01, 0x00, 0x00));
        assertEquals(29, code(0xFF, 0x00, 0x01, 0x01, 0x00));
        assertEquals(6, code(0xFF, 0x01, 0x00, 0x00, 0x00));
        assertEquals(10, code(0xFF, 0x02, 0x01, 0x00, 0x00));
        assertEquals(14, code(0xFF, 0x03, 0x02, 0x00, 0x03, 0x00, 0x00, 0x02, 0x00));
        assertEquals(26, code(0xFF, 0x03, 0x02, 0x02, 0x00));
        assertEquals(104, code(0xFF, 0x04, 0x00, 0x04, 0x00));
        assertEquals(32, code(0xFF, 0x05, 0x00, 0x01, 0x04, 0x01, 0x01, 0x01, 0x41, 0x00));
        assertEquals(301, code(0xFF, 0x08, 0x00, 0x01, 0x02, 0x00, 0x00, 0x00));
        assertEquals(18, code(0xFF, 0x0A, 0x00, 0x00, 0x00));
        assertEquals(19, code(0xFF, 0x0A, 0x01, 0x01, 0x00));
        assertEquals(308, code(0xFF, 0x0D, 0x01, 0x00, 0x00));
        assertEquals(306, code(0xFF, 0x7F, 0x00, 0x00, 0x00, 0x02, 0x01, 0x02, 0x00));
        assertEquals(30, translator.translateAPDU(STSSerialSmartCardReader.POWER_OFF));
        assertEquals(31, translator.translateAPDU(STSSerialSmartCardReader.POWER_ON));
    }

    @Test
    void anyOtherClassIsAnIsoApduForTheCard() throws Exception {
        assertEquals(20, code(0x00, 0xA4, 0x04, 0x00, 0x02, 0x3F, 0x00));
        assertEquals(20, code(0x80, 0xAE, 0x80, 0x00));
    }

    @Test
    void shortAndUnknownCommandsAreRejected() {
        assertThrows(STSCardReaderException.class, () -> code(0x00, 0xA4, 0x04));
        assertThrows(STSCardReaderException.class, () -> code(0xFF, 0x00, 0x00, 0x00));
        assertThrows(STSCardReaderException.class, () -> code(0xFF, 0x55, 0x00, 0x00, 0x00));
        assertThrows(STSCardReaderException.class, () -> code(0xFF, 0x03, 0x01, 0x00, 0x00));
    }
}
