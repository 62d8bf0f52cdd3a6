package sts.drivers.cardholder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Properties;

import stubs.pinpad.IPPinPad;
import stubs.pinpad.PinPad;
import stubs.pinpad.SerialPinPad;
import sts.businesslogic.STSTerminal;

/**
 * Test set-up: the PIN-pad stand-in on a socat pty pair or on a TCP port, and a terminal opened
 * from one of the reader configurations with the line pointed at it.
 */
class PinPadFixture {

    final ByteArrayOutputStream shown = new ByteArrayOutputStream();
    STSTerminal terminal;
    private Process socat;
    private SerialPinPad serialPad;
    private IPPinPad ipPad;
    private File dir;

    /** The settings of a pad holding the SDA test card (PIN 1234) that types the given PINs. */
    static Properties padSettings(String pins) {
        Properties p = new Properties();
        p.setProperty("card", "config/cards/visa-sda.properties");
        p.setProperty("swipe", "true");
        p.setProperty("pin", pins);
        return p;
    }

    /** Starts a socat pty pair and the pad on one end; returns the host's end. */
    String startSerialPad(Properties settings) throws Exception {
        dir = Files.createTempDirectory("pinpad").toFile();
        File host = new File(dir, "host");
        File pad = new File(dir, "pad");
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + host, "pty,raw,echo=0,link=" + pad)
            .redirectErrorStream(true).redirectOutput(new File(dir, "socat.log")).start();
        long deadline = System.currentTimeMillis() + 5000;
        while (!(host.exists() && pad.exists()) && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        serialPad = new SerialPinPad(new PinPad(settings, null, new PrintStream(shown, true)), pad.getPath());
        start(serialPad);
        return host.getPath();
    }

    /** Starts the pad on a free TCP port of 127.0.0.1; returns the port. */
    int startIPPad(Properties settings) throws Exception {
        dir = Files.createTempDirectory("pinpad").toFile();
        ipPad = new IPPinPad(new PinPad(settings, null, new PrintStream(shown, true)), 0);
        start(ipPad);
        return ipPad.getPort();
    }

    private static void start(Runnable pad) {
        Thread t = new Thread(pad, "PIN pad");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Opens a terminal from the configuration with the given settings changed.
     * @param readerClass the class for every device role it plays (the others are dropped); null
     *      keeps the configuration's classes
     */
    STSTerminal openTerminal(String config, Properties changes, Class readerClass) throws Exception {
        Properties p = new Properties();
        InputStream in = new FileInputStream(config);
        try {
            p.load(in);
        }
        finally {
            in.close();
        }
        p.putAll(changes);
        if (readerClass != null) {
            role(p, "SmartCardReaderClass", readerClass, STSSmartCardReader.class);
            role(p, "CardHolderDisplayClass", readerClass, STSCardHolderDisplay.class);
            role(p, "CardHolderKeyPadClass", readerClass, STSCardHolderKeyPad.class);
            role(p, "MagStripeReaderClass", readerClass, STSMagStripeReader.class);
            if (!p.containsKey("MagStripeReaderClass")) {
                p.setProperty("MagStripeReaderClass", "sts.drivers.cardholder.noMagStripeReader");
            }
        }
        File parameters = new File(dir, "terminal.properties");
        OutputStream out = new FileOutputStream(parameters);
        try {
            p.store(out, null);
        }
        finally {
            out.close();
        }
        terminal = new STSTerminal(null);
        terminal.open(parameters.getPath());
        return terminal;
    }

    private static void role(Properties p, String key, Class readerClass, Class role) {
        if (role.isAssignableFrom(readerClass)) {
            p.setProperty(key, readerClass.getName());
        }
        else {
            p.remove(key);
        }
    }

    String shown() {
        return shown.toString();
    }

    /** The pad stops answering; the line stays. */
    void stopPad() throws InterruptedException {
        if (serialPad != null) {serialPad.stop();}
        if (ipPad != null) {ipPad.stop();}
        Thread.sleep(400);
    }

    void stop() throws IOException {
        if (terminal != null) {terminal.close();}
        if (serialPad != null) {serialPad.stop();}
        if (ipPad != null) {ipPad.stop();}
        if (socat != null) {socat.destroy();}
    }

    static String hex(byte[] data) {
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < data.length; i++) {
            String h = Integer.toHexString(data[i] & 0xff).toUpperCase();
            s.append(h.length() < 2 ? "0" + h : h);
        }
        return s.toString();
    }
}
