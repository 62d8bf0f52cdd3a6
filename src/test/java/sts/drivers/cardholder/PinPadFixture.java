package sts.drivers.cardholder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Properties;
import java.util.Vector;

import org.junit.jupiter.api.extension.AfterEachCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

import jpos.EMVELINK;
import stubs.pinpad.IPPinPad;
import stubs.pinpad.PinPad;
import stubs.pinpad.SerialPinPad;
import sts.businesslogic.STSEMVTerminal;
import sts.businesslogic.STSTerminal;

/**
 * Test set-up: the PIN-pad stand-in or a device stand-in (stubs.devices) over the PIN-pad core,
 * on socat pty pairs or on TCP ports of 127.0.0.1, and a terminal opened from a reader or driver
 * configuration with its lines pointed at them. Registered as an extension, it stops all after
 * each test.
 */
public class PinPadFixture implements AfterEachCallback {

    static final byte[] SELECT_VISA = {0x00, (byte)0xA4, 0x04, 0x00, 0x07,
        (byte)0xA0, 0x00, 0x00, 0x00, 0x03, 0x10, 0x10, 0x00};
    static final String TRACK2 = hex("4000123456789017=28122010000000000000".getBytes());
    static final String HELLO = "DISPLAY row 2 col 1: HELLO";

    /** A device stand-in on a serial line: the device core and the device's end of the line. */
    interface SerialDevice {
        SerialPinPad open(PinPad pad, String line) throws Exception;
    }

    /** A device stand-in listening on TCP: the device core and its port (0: any free one). */
    interface IPDevice {
        IPPinPad open(PinPad pad, int port) throws Exception;
    }

    final ByteArrayOutputStream shown = new ByteArrayOutputStream();
    STSTerminal terminal;
    private final Vector socats = new Vector();
    private final Vector stops = new Vector();
    private String host;
    private File dir;

    /** The settings of a pad holding the SDA test card (PIN 1234) that types the given PINs. */
    public static Properties padSettings(String pins) {
        Properties p = new Properties();
        p.setProperty("card", "config/cards/visa-sda.properties");
        p.setProperty("swipe", "true");
        p.setProperty("pin", pins);
        return p;
    }

    /** Settings from key, value pairs. */
    static Properties settings(String... pairs) {
        Properties p = new Properties();
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            p.setProperty(pairs[i], pairs[i + 1]);
        }
        return p;
    }

    /** The device core holding the SDA test card (PIN 1234) with the given settings added. */
    PinPad pad(Properties changes) throws Exception {
        Properties p = padSettings("");
        p.putAll(changes);
        return new PinPad(p, null, new PrintStream(shown, true));
    }

    File dir() throws IOException {
        if (dir == null) {
            dir = Files.createTempDirectory("pinpad").toFile();
        }
        return dir;
    }

    /**
     * Starts a socat pty pair; returns {host's end, device's end}. The first line's host end is the
     * terminal's SmartCardReaderPort0 unless the changes say otherwise.
     */
    public String[] line() throws Exception {
        int n = socats.size();
        File hostEnd = new File(dir(), "host" + n);
        File deviceEnd = new File(dir(), "device" + n);
        socats.addElement(new ProcessBuilder("socat", "pty,raw,echo=0,link=" + hostEnd, "pty,raw,echo=0,link=" + deviceEnd)
            .redirectErrorStream(true).redirectOutput(new File(dir, "socat" + n + ".log")).start());
        long deadline = System.currentTimeMillis() + 5000;
        while (!(hostEnd.exists() && deviceEnd.exists()) && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        if (host == null) {
            host = hostEnd.getPath();
        }
        return new String[] {hostEnd.getPath(), deviceEnd.getPath()};
    }

    /** Runs a stand-in on its own thread until stop. */
    public void start(Runnable device, Runnable stop) {
        stops.addElement(stop);
        Thread t = new Thread(device, "device stand-in");
        t.setDaemon(true);
        t.start();
    }

    /** Starts a pty pair and the pad on one end; returns the host's end. */
    String startSerialPad(Properties settings) throws Exception {
        String[] line = line();
        SerialPinPad serialPad = new SerialPinPad(new PinPad(settings, null, new PrintStream(shown, true)), line[1]);
        start(serialPad, serialPad::stop);
        return line[0];
    }

    /** Starts the pad on a free TCP port of 127.0.0.1, typed on (null: nothing); returns the port. */
    public int startIPPad(Properties settings, InputStream typed) throws Exception {
        IPPinPad ipPad = new IPPinPad(new PinPad(settings, typed, new PrintStream(shown, true)), 0);
        start(ipPad, ipPad::stop);
        return ipPad.getPort();
    }

    /** The PIN-pad stand-in typing the PINs on a pty pair, and a terminal of reader-serial.properties on it. */
    STSTerminal openSerialReader(String pins, Class readerClass, Properties changes) throws Exception {
        startSerialPad(padSettings(pins));
        return openTerminal("config/reader-serial.properties", changes, readerClass);
    }

    /** The PIN-pad stand-in typing the PINs on a free TCP port, and a terminal of reader-ip.properties on it. */
    STSTerminal openIPReader(String pins, Class readerClass) throws Exception {
        int port = startIPPad(padSettings(pins), null);
        return openTerminal("config/reader-ip.properties", settings("SmartCardReaderIPPort", String.valueOf(port)), readerClass);
    }

    /** The device stand-in with the given settings on a pty pair, and the driver's terminal on it. */
    STSTerminal openSerialDevice(SerialDevice device, Properties settings, String config) throws Exception {
        return openSerialDevice(device, settings, config, new Properties());
    }

    /** The same, with the terminal's settings changed. */
    STSTerminal openSerialDevice(SerialDevice device, Properties settings, String config, Properties changes) throws Exception {
        SerialPinPad pad = device.open(pad(settings), line()[1]);
        start(pad, pad::stop);
        return openTerminal(config, changes);
    }

    /** The device stand-in with the given settings on a free TCP port, and the driver's terminal on it. */
    STSTerminal openIPDevice(IPDevice device, Properties settings, String config) throws Exception {
        IPPinPad pad = device.open(pad(settings), 0);
        start(pad, pad::stop);
        return openTerminal(config, settings("SmartCardReaderIPAddress", "127.0.0.1",
            "SmartCardReaderIPPort", String.valueOf(pad.getPort())));
    }

    /** Opens an EMV terminal from a driver's parameter file with the given settings changed. */
    STSTerminal openTerminal(String config, Properties changes) throws Exception {
        terminal = new STSEMVTerminal(null);
        terminal.open(parameterFile(config, changes, null));
        return terminal;
    }

    /** EMVELINK opened from a driver's parameter file with the given settings changed, claimed and enabled. */
    EMVELINK openControl(String config, Properties changes) throws Exception {
        EMVELINK emvelink = new EMVELINK();
        emvelink.open(parameterFile(config, changes, null));
        // closed before the stand-ins stop
        stops.insertElementAt((Runnable)emvelink::close, 0);
        emvelink.claim(1000);
        emvelink.setDeviceEnabled(true);
        return emvelink;
    }

    /**
     * Opens a terminal from the configuration with the given settings changed.
     * @param readerClass the class for every device role it plays (the others are dropped); null
     *      keeps the configuration's classes
     */
    STSTerminal openTerminal(String config, Properties changes, Class readerClass) throws Exception {
        terminal = new STSTerminal(null);
        terminal.open(parameterFile(config, changes, readerClass));
        return terminal;
    }

    /**
     * Writes the configuration with the given settings changed to a parameter file; returns its
     * path. The other arguments are those of openTerminal.
     */
    public String parameterFile(String config, Properties changes, Class readerClass) throws Exception {
        Properties p = new Properties();
        InputStream in = new FileInputStream(config);
        try {
            p.load(in);
        }
        finally {
            in.close();
        }
        if (host != null) {
            p.setProperty("SmartCardReaderPort0", host);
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
        File parameters = new File(dir(), "terminal.properties");
        OutputStream out = new FileOutputStream(parameters);
        try {
            p.store(out, null);
        }
        finally {
            out.close();
        }
        return parameters.getPath();
    }

    private static void role(Properties p, String key, Class readerClass, Class role) {
        if (role.isAssignableFrom(readerClass)) {
            p.setProperty(key, readerClass.getName());
        }
        else {
            p.remove(key);
        }
    }

    /**
     * The jobs of every hybrid pad's driver: it is the driver of the configuration, takes the SDA
     * test card's ATR and an APDU, shows HELLO on row 2 (which the pad shows as
     * <code>shownHello</code>), and the PIN the pad types (1234; with pinAnswers, one PIN entry
     * for each answer).
     */
    void jobs(STSTerminal terminal, Class driver, String shownHello, String... pinAnswers) {
        assertTrue(driver.isInstance(terminal.smartCardReader), String.valueOf(terminal.smartCardReader));
        assertEquals("3B6000009000", hex(terminal.smartCardReader.cardOn()));
        byte[] fci = terminal.smartCardReader.exchangeAPDU(SELECT_VISA, 10000);
        assertEquals("6F", hex(new byte[] {fci[0]}));
        assertTrue(hex(fci).endsWith("9000"));
        assertEquals("9000", hex(terminal.cardHolderDisplay.displayText(1, 2, "HELLO", true)));
        assertTrue(shown().contains(shownHello), shown());
        String[] answers = pinAnswers.length == 0 ? new String[] {"9000"} : pinAnswers;
        for (int i = 0; i < answers.length; i++) {
            assertEquals(answers[i], hex(terminal.cardHolderKeyPad.checkPIN(new byte[] {0, 0}, 0)));
        }
    }

    /** openSerialDevice with the pad typing PIN 1234, the jobs, and track 2 read as the card holds it. */
    STSTerminal jobsAndTrack(SerialDevice device, String config, Class driver) throws Exception {
        STSTerminal terminal = openSerialDevice(device, settings("pin", "1234"), config);
        jobs(terminal, driver, HELLO);
        assertEquals(TRACK2 + "9000", hex(terminal.magStripeReader.getTrack(2)));
        return terminal;
    }

    /** Track 2 between its sentinels ; and ?, then the LRC and 90 00. */
    static void assertSentinels(byte[] track2) {
        String track = hex(track2);
        assertTrue(track.startsWith("3B" + TRACK2 + "3F"), track);
        assertTrue(track.endsWith("9000"), track);
    }

    /** A free TCP port of this machine. */
    static int freePort() throws IOException {
        ServerSocket probe = new ServerSocket(0);
        try {
            return probe.getLocalPort();
        }
        finally {
            probe.close();
        }
    }

    /** The answer to a PIN entry that the reader's transport layer interrupts after the given time, ms. */
    static byte[] interruptedPin(final STSTerminal terminal, long after) throws InterruptedException {
        terminal.smartCardReader.cardOn();
        final byte[][] answer = new byte[1][];
        Thread pinEntry = new Thread() {
            public void run() {
                answer[0] = terminal.cardHolderKeyPad.checkPIN(new byte[] {0, 0}, 0);
            }
        };
        pinEntry.start();
        Thread.sleep(after);
        terminal.smartCardReader.interruptTransportLayer();
        pinEntry.join(5000);
        return answer[0];
    }

    public String shown() {
        return shown.toString();
    }

    /** The stand-ins stop answering; the lines stay. */
    void stopPad() throws InterruptedException {
        for (int i = 0; i < stops.size(); i++) {((Runnable)stops.elementAt(i)).run();}
        Thread.sleep(400);
    }

    public void stop() throws IOException {
        if (terminal != null) {terminal.close();}
        for (int i = 0; i < stops.size(); i++) {((Runnable)stops.elementAt(i)).run();}
        for (int i = 0; i < socats.size(); i++) {((Process)socats.elementAt(i)).destroy();}
    }

    public void afterEach(ExtensionContext context) throws IOException {
        stop();
    }

    public static String hex(byte[] data) {
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < data.length; i++) {
            String h = Integer.toHexString(data[i] & 0xff).toUpperCase();
            s.append(h.length() < 2 ? "0" + h : h);
        }
        return s.toString();
    }
}
