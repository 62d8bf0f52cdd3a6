/*
 * Starts the message server program in a child JVM whose local reader connects to an IPPinPad
 * running on a daemon thread in this JVM. The tests talk to the server over raw sockets, using
 * frames made of a type letter, a four-digit length and a body. startPadAndServer sets the pad,
 * server and port once, all tests share them, and stopServer kills the child at the end. The stop,
 * reboot and TLS tests start their own server processes on other free ports. ServerProcess
 * collects each child's output, which serves both to detect startup and for assertions.
 */
package sts.msginterface;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import stubs.pinpad.IPPinPad;
import stubs.pinpad.PinPad;
import sts.businesslogic.STSTerminal;

/**
 * The message server program, run as a child JVM (its stop ends the program), with its local
 * reader on the PIN-pad stand-in, run here.
 */
@Timeout(value = 120, unit = TimeUnit.SECONDS)
class STSIPMsgServerTest
{
	@TempDir
	static File dir;

	/**
	 * Everything the pad displays goes here. It is never reset between tests, so checks look for
	 * substrings.
	 */
	static ByteArrayOutputStream padDisplay = new ByteArrayOutputStream();
	static IPPinPad pad;
	static ServerProcess server;
	static int serverPort;

	@BeforeAll
	static void startPadAndServer() throws Exception
	{
		Properties padSettings = new Properties();
		padSettings.setProperty("card", "config/cards/visa-sda.properties");
		// There are three entries of 1234, as many as the parameterized driver test has runs, and
		// each run verifies PIN 1234.
		padSettings.setProperty("pin", "1234,1234,1234");
		// With port 0 the pad listens on a port of its own choosing, which getPort then supplies
		// to the local reader's settings.
		pad = new IPPinPad(new PinPad(padSettings, null, new PrintStream(padDisplay, true)), 0);
		Thread padThread = new Thread(pad, "PIN pad");
		// The thread is a daemon so that the pad loop does not keep the test JVM alive after the
		// tests end.
		padThread.setDaemon(true);
		padThread.start();

		File localReader = write("local-reader.properties",
			"PropertyFileDirectory", new File("config").getAbsolutePath(),
			"CommonProperties", "common.properties",
			"LanguageProperties", "language.properties",
			"SmartCardReaderClass", "sts.drivers.cardholder.STSIPSmartHybridPinPadReader",
			"CardHolderDisplayClass", "sts.drivers.cardholder.STSIPSmartHybridPinPadReader",
			"CardHolderKeyPadClass", "sts.drivers.cardholder.STSIPSmartHybridPinPadReader",
			"MagStripeReaderClass", "sts.drivers.cardholder.noMagStripeReader",
			"TerminalMessageHandlerClass", "sts.drivers.common.STSDisplayMessageLanguage",
			"SmartCardReaderIPAddress", "127.0.0.1",
			"SmartCardReaderIPPort", String.valueOf(pad.getPort()),
			"SmartCardReaderTimeout", "10000");
		serverPort = freePort();
		// A ServerProcess with no extra arguments waits for the STARTED line, so the tests begin
		// only once the server is listening.
		server = new ServerProcess(serverProperties("server.properties", serverPort,
			"AutoInitLocal", "true",
			"DefaultTerminalProperties", localReader.getAbsolutePath()));
	}

	@AfterAll
	static void stopServer()
	{
		// The server program runs until it receives a stop command, so it is killed here. The null
		// check covers a setup that failed before the process was created.
		if (server != null)
			server.process.destroyForcibly();
	}

	@Test
	void clientGetsRepliesToIAndCAndTFrames() throws Exception
	{
		try (Socket s = connect(serverPort))
		{
			// The body ABCD010500S is 11 characters long, so frame sends I0011ABCD010500S. The
			// reply R0017 carries a 17-character body.
			assertEquals("R0017ABCD010000000001S", exchange(s, frame('I', "ABCD010500S")));

			// power up the card in the local reader: the ATR of the card and 90 00
			String reply = exchange(s, frame('C', "ID_093005006TXNREF1010FF02010000"));
			// The reply ends with the card's ATR 3B60 0000 and the status 9000, the same bytes the
			// driver test expects from cardOn.
			assertEquals("R0034ID_09306TXNREF000000123B6000009000", reply);

			// After the reply to a T frame with action G, the server closes the socket, which the
			// next read reports as -1.
			assertEquals("R0016ABCD990000000000", exchange(s, frame('T', "ABCD990500G")));
			assertEquals(-1, s.getInputStream().read());
		}
	}

	@Test
	void initLocalWithPollingPushesCardEventsInAsyncMode() throws Exception
	{
		try (Socket s = connect(serverPort))
		{
			assertEquals("R0017ASYN010000000001A", exchange(s, frame('I', "ASYN010500A")));
			assertEquals("R0022ID_01706TXNREF00000000", exchange(s, frame('C', "ID_017100006TXNREF")));
			// the card in the pad: status 02, inserted
			assertEquals("R0018EVNT00000000000202", read(s));

			assertEquals("R0022ID_11806TXNREF00000000", exchange(s, frame('C', "ID_118100006TXNREF")));
			assertEquals("R0017ASYN010000000001S", exchange(s, frame('I', "ASYN010500S")));
		}
	}

	/**
	 * Each client driver opens a full terminal on the server's port, so its requests travel
	 * through the server to the local reader and the pad.
	 */
	@ParameterizedTest
	@ValueSource(strings = {"STSMsgServerIPDriver", "BPADCardReaderIPDriver", "HTECCardReaderIPDriver"})
	void clientDriverReachesTheCardThroughTheServer(String driver) throws Exception
	{
		String driverClass = "sts.drivers.cardholder." + driver;
		File parameters = write(driver + ".properties",
			"PropertyFileDirectory", new File("config").getAbsolutePath(),
			"CommonProperties", "common.properties",
			"LanguageProperties", "language.properties",
			"SmartCardReaderClass", driverClass,
			"CardHolderDisplayClass", driverClass,
			"CardHolderKeyPadClass", driverClass,
			"MagStripeReaderClass", "sts.drivers.cardholder.noMagStripeReader",
			"TerminalMessageHandlerClass", "sts.drivers.common.STSDisplayMessageLanguage",
			"PinVerificationClass", "sts.businesslogic.basicPinVerification",
			"SmartCardReaderIPAddress", "127.0.0.1",
			"SmartCardReaderIPPort", String.valueOf(serverPort),
			"SmartCardReaderTimeout", "10000",
			"PinVerificationTimeout", "10000");
		// The terminal is built from the properties file written above. Closing it in finally
		// releases its connection even when an assertion fails.
		STSTerminal terminal = new STSTerminal(null);
		terminal.open(parameters.getPath());
		try
		{
			byte[] atr = terminal.getSmartCardReader().cardOn();
			assertArrayEquals(bytes("3B6000009000"), atr);

			// Selects the AID A0000000031010; only the last four hex digits, the status word, are
			// compared.
			byte[] select = terminal.getSmartCardReader().exchangeAPDU(bytes("00A4040007A000000003101000"), 10000);
			assertEquals("9000", hex(select).substring(hex(select).length() - 4));

			// The display call must answer 9000, and the pad's log must show the text at row 1,
			// col 0, which proves it reached the pad.
			assertArrayEquals(bytes("9000"), terminal.getCardHolderDisplay().displayText(0, 1, "HELLO " + driver, true));
			assertTrue(padDisplay.toString().contains("DISPLAY row 1 col 0: HELLO " + driver), padDisplay.toString());

			// the pad takes the PIN 1234 and verifies it with the card
			assertArrayEquals(bytes("9000"), terminal.getCardHolderKeyPad().checkPIN(bytes("241234FFFFFFFFFF"), 0));
		}
		finally
		{
			terminal.close();
		}
	}

	@Test
	void malformedFramesGetTheErrorReplyTheCodeGives() throws Exception
	{
		try (Socket s = connect(serverPort))
		{
			// an unknown command: result and status 50, the error text 25 characters after the parameter
			String reply = exchange(s, frame('C', "ID_099005006TXNREF"));
			// The first 27 characters hold the header, the echoed ids and the result fields, and
			// characters 27 to 31 hold 0004. The error text starts 25 characters after position
			// 27, that is at 52.
			assertEquals("R0069ID_09906TXNREF50500000", reply.substring(0, 27));
			assertEquals("0004", reply.substring(27, 31));
			assertEquals("Unsupported command:99", reply.substring(27 + 25));

			// a bad type letter: error 2, then the connection is closed
			reply = exchange(s, frame('X', "ABCD"));
			// With an invalid type letter the id fields come back as zeros. The text starts at 21
			// + 25 = 46 and quotes the whole received frame.
			assertEquals("R006600000000505000000002", reply.substring(0, 25));
			assertEquals("Invalid message:X0004ABCD", reply.substring(21 + 25));
			assertEquals(-1, s.getInputStream().read());
		}
		try (Socket s = connect(serverPort))
		{
			// a T frame with an action code other than R, A and G: error 3, the connection stays
			String reply = exchange(s, frame('T', "ABCD990500Z"));
			// Here the id ABCD99 is echoed, and the 25-character prefix and the text offset of 46
			// are laid out as in the bad-type reply.
			assertEquals("R0062ABCD9900505000000003", reply.substring(0, 25));
			assertEquals("Invalid action code:Z", reply.substring(21 + 25));

			// a length that is not a number: the connection is closed without a reply
			send(s, "C00X1ID_0");
			// In C00X1ID_0 the length field is 00X1, which is not a number. The server closes
			// without a reply, so the first read returns -1.
			assertEquals(-1, s.getInputStream().read());
		}
	}

	@Test
	void stopAndRebootCommandsEndARunningServer() throws Exception
	{
		int port = freePort();
		// AutoInitLocal is false, so this server needs no reader, and its own port keeps it apart
		// from the shared server, which stays up.
		File properties = serverProperties("stop.properties", port, "AutoInitLocal", "false");
		ServerProcess stopped = new ServerProcess(properties);
		// With the extra argument S the program sends the stop command instead of serving, so the
		// constructor does not wait for STARTED.
		ServerProcess sender = new ServerProcess(properties, "S");
		// Each waitForExit allows 30 seconds and then requires exit code 0, for the sender and for
		// the stopped server alike.
		assertEquals(0, sender.waitForExit());
		assertEquals(0, stopped.waitForExit());
		assertTrue(stopped.output().contains("STOPPING"), stopped.output());
		// A stop must not run RebootCommand, whose echoed marker would otherwise appear in the
		// output.
		assertFalse(stopped.output().contains("REBOOT STAND-IN"), stopped.output());
		// the closed listening socket is the end of the server, not a failure to start
		assertFalse(stopped.output().contains("Error starting"), stopped.output());

		// A fresh server takes the same port and is then sent R. It runs RebootCommand, which
		// serverProperties sets to echo the marker line, and then exits.
		ServerProcess rebooted = new ServerProcess(properties);
		sender = new ServerProcess(properties, "R");
		assertEquals(0, sender.waitForExit());
		assertEquals(0, rebooted.waitForExit());
		assertTrue(rebooted.output().contains("REBOOTING"), rebooted.output());
		assertTrue(rebooted.output().contains("REBOOT STAND-IN"), rebooted.output());
	}

	@Test
	void sslServerServesAnAllowedClientAndRefusesRevokedOrUnlistedOnes() throws Exception
	{
		KeyStore serverKeys = keytool("server", "CN=STS Msg Server, O=STS");
		KeyStore allowed = keytool("allowed", "CN=Allowed Client, O=STS");
		KeyStore revoked = keytool("revoked", "CN=Revoked Client, O=STS");
		KeyStore unlisted = keytool("unlisted", "CN=Other Client, O=STS");

		// One trust store holds all four certificates, so a refused client is turned away by the
		// revocation list or the DN list, not by a failed chain check.
		KeyStore trust = KeyStore.getInstance("JKS");
		trust.load(null, null);
		trust.setCertificateEntry("server", serverKeys.getCertificate("key"));
		trust.setCertificateEntry("allowed", allowed.getCertificate("key"));
		trust.setCertificateEntry("revoked", revoked.getCertificate("key"));
		trust.setCertificateEntry("unlisted", unlisted.getCertificate("key"));
		File trustFile = new File(dir, "trust.jks");
		try (OutputStream out = new FileOutputStream(trustFile))
		{
			trust.store(out, "changeit".toCharArray());
		}
		// The serial goes in as hex from BigInteger.toString(16), placed after the extra entry
		// 1234 in the revocation list.
		String revokedSerial = ((X509Certificate) revoked.getCertificate("key")).getSerialNumber().toString(16);

		int port = freePort();
		// server.jks is the store that keytool("server", ...) wrote into dir. The allowed and
		// revoked clients are on the DN list and unlisted is not, so revoked can only be refused
		// by its serial.
		File properties = serverProperties("ssl.properties", port,
			"AutoInitLocal", "false",
			"ServerSSL", "true",
			"ServerJavaxNetSSLKeyStore", new File(dir, "server.jks").getAbsolutePath(),
			"ServerJavaxNetSSLKeyStorePassword", "changeit",
			"ServerJavaxNetSSLTrustStore", trustFile.getAbsolutePath(),
			"ServerJavaxNetSSLTrustStorePassword", "changeit",
			"ServerSSLAuthenticateClient", "true",
			"ServerSSLRevokedCertificates", "1234," + revokedSerial,
			"ServerSSLAuthenticateClientDNList", "CN=Allowed Client, O=STS;CN=Revoked Client, O=STS",
			"ServerlSSLCipherSuitesSupported", "TLS_AES_128_GCM_SHA256,TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256");
		ServerProcess sslServer = new ServerProcess(properties);
		try
		{
			try (Socket s = sslConnect(port, allowed))
			{
				assertEquals("R0017SSLC010000000001S", exchange(s, frame('I', "SSLC010500S")));
			}
			for (KeyStore refused : Arrays.asList(revoked, unlisted))
			{
				try (Socket s = sslConnect(port, refused))
				{
					// A refused client fails either in the handshake on the write or by finding
					// the connection closed; the test maps both to an IOException.
					IOException e = assertThrows(IOException.class, () -> {
						send(s, frame('I', "SSLC010500S"));
						if (s.getInputStream().read() == -1)
							throw new IOException("closed");
					});
					// A timeout would mean the server neither served the client nor closed the
					// connection, and the test does not count that as a refusal.
					assertFalse(e instanceof SocketTimeoutException, e.toString());
				}
			}
			// the stop command is served too: it presents the server's own certificate
			assertEquals(0, new ServerProcess(properties, "S").waitForExit());
			assertEquals(0, sslServer.waitForExit());
		}
		finally
		{
			// This kills the server if an assertion failed before the stop command ended it; on a
			// process that has already exited it has no effect.
			sslServer.process.destroyForcibly();
		}
	}

	// ------------------------------------------------------------------ frames and sockets

	static String frame(char type, String body)
	{
		// frame('I', "ABCD010500S") gives I0011ABCD010500S. A body of 10000 characters or more
		// would not fit the four digits.
		return type + String.format("%04d", body.length()) + body;
	}

	static Socket connect(int port) throws IOException
	{
		Socket s = new Socket("127.0.0.1", port);
		// The 20-second read timeout makes a missing reply fail with a SocketTimeoutException
		// instead of waiting for the class timeout.
		s.setSoTimeout(20000);
		return s;
	}

	static Socket sslConnect(int port, KeyStore clientKeys) throws Exception
	{
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		// Every client store made by keytool uses changeit as its key password.
		kmf.init(clientKeys, "changeit".toCharArray());
		// The client accepts any server certificate, because the tests here check only what the
		// server does with the client's certificate.
		TrustManager trustAll = new X509TrustManager()
		{
			public void checkClientTrusted(X509Certificate[] chain, String authType) {}
			public void checkServerTrusted(X509Certificate[] chain, String authType) {}
			public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
		};
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), new TrustManager[] {trustAll}, new SecureRandom());
		Socket s = context.getSocketFactory().createSocket("127.0.0.1", port);
		s.setSoTimeout(20000);
		return s;
	}

	static void send(Socket s, String message) throws IOException
	{
		// ISO-8859-1 maps each char to one byte, so the four-digit length counts bytes as well as
		// characters.
		s.getOutputStream().write(message.getBytes(StandardCharsets.ISO_8859_1));
		s.getOutputStream().flush();
	}

	static String exchange(Socket s, String message) throws IOException
	{
		send(s, message);
		return read(s);
	}

	/** Reads one message: type letter, 4 digit length and body. */
	static String read(Socket s) throws IOException
	{
		InputStream in = s.getInputStream();
		byte[] header = readFully(in, 5);
		// Bytes 1 to 4 of the header give the body length; for R0017, 17 more bytes are read.
		int length = Integer.parseInt(new String(header, 1, 4, StandardCharsets.ISO_8859_1));
		return new String(header, StandardCharsets.ISO_8859_1) + new String(readFully(in, length), StandardCharsets.ISO_8859_1);
	}

	static byte[] readFully(InputStream in, int length) throws IOException
	{
		byte[] data = new byte[length];
		int done = 0;
		while (done < length)
		{
			// A read may return fewer bytes than asked for, so the loop continues until length
			// bytes are in.
			int n = in.read(data, done, length - done);
			// An end of stream before the whole message has arrived becomes an IOException that
			// says how many bytes came.
			if (n < 0)
				throw new IOException("closed after " + done + " bytes");
			done += n;
		}
		return data;
	}

	static int freePort() throws IOException
	{
		// Port 0 makes the operating system choose a free port. The socket closes on return so a
		// server can bind that port.
		try (ServerSocket s = new ServerSocket(0))
		{
			return s.getLocalPort();
		}
	}

	static byte[] bytes(String hex)
	{
		// The string is read as two hex digits per byte, so bytes("9000") gives 0x90, 0x00, and an
		// odd last digit is dropped.
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		return b;
	}

	static String hex(byte[] b)
	{
		StringBuilder s = new StringBuilder();
		for (byte x : b)
			s.append(String.format("%02X", x));
		return s.toString();
	}

	// ------------------------------------------------------------------ files

	static File write(String name, String... keysAndValues) throws IOException
	{
		Properties p = new Properties();
		// Arguments come as key and value pairs; an odd count throws an
		// ArrayIndexOutOfBoundsException on the missing value.
		for (int i = 0; i < keysAndValues.length; i += 2)
			p.setProperty(keysAndValues[i], keysAndValues[i + 1]);
		File f = new File(dir, name);
		try (OutputStream out = new FileOutputStream(f))
		{
			p.store(out, null);
		}
		return f;
	}

	/** config/msgserver.properties on another port, quiet, with the settings given. */
	static File serverProperties(String name, int port, String... more) throws IOException
	{
		Properties p = new Properties();
		// The path is relative, so tests must run from the project directory, which ServerProcess
		// also gives the child.
		try (InputStream in = new FileInputStream("config/msgserver.properties"))
		{
			p.load(in);
		}
		List<String> all = new ArrayList<>();
		for (String key : p.stringPropertyNames())
			all.addAll(Arrays.asList(key, p.getProperty(key)));
		// These pairs follow the loaded keys, and write applies them in order, so they override
		// the file's values, and the caller's pairs override both.
		all.addAll(Arrays.asList(
			"ServerPortNumber", String.valueOf(port),
			"RebootCommand", "echo REBOOT STAND-IN",
			"SplashbeepStarted", "0",
			"SplashbeepError", "0",
			"GotCommsBeep", "0",
			"LostCommsBeep", "0",
			"SplashscreenErrorTimeout", "0"));
		all.addAll(Arrays.asList(more));
		return write(name, all.toArray(new String[0]));
	}

	/** A key pair made by keytool in a JKS keystore (alias "key", password changeit). */
	static KeyStore keytool(String name, String dn) throws Exception
	{
		File store = new File(dir, name + ".jks");
		String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
		// The store uses alias key and changeit for both passwords, as sslConnect and the trust
		// store code expect. The output is read before waitFor so that keytool cannot block on a
		// full pipe.
		Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "key", "-keyalg", "RSA", "-keysize", "2048",
			"-dname", dn, "-validity", "2", "-storetype", "JKS", "-keystore", store.getPath(),
			"-storepass", "changeit", "-keypass", "changeit").redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(0, p.waitFor(), out);
		KeyStore ks = KeyStore.getInstance("JKS");
		ks.load(Files.newInputStream(store.toPath()), "changeit".toCharArray());
		return ks;
	}

	/** The program in a child JVM, its output collected. */
	static class ServerProcess
	{
		final Process process;
		/**
		 * It is a StringBuffer because the reader thread appends to it while test threads read it.
		 */
		final StringBuffer output = new StringBuffer();

		ServerProcess(File properties, String... more) throws Exception
		{
			// The classpath adds the location STSIPMsgServer was loaded from, so the child JVM can
			// load the program class.
			List<String> command = new ArrayList<>(Arrays.asList(
				new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Djava.awt.headless=true",
				"-cp", System.getProperty("java.class.path") + File.pathSeparator
					+ new File(STSIPMsgServer.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath(),
				"sts.msginterface.STSIPMsgServer", properties.getPath()));
			command.addAll(Arrays.asList(more));
			// Error output is merged into standard output, so failure text also appears in
			// output().
			process = new ProcessBuilder(command).directory(new File(System.getProperty("user.dir")))
				.redirectErrorStream(true).start();
			// This thread drains the child's output as it comes; startup detection and the
			// assertions depend on it, and it also keeps the child from blocking on a full pipe.
			Thread reader = new Thread(() -> {
				try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream())))
				{
					String line;
					while ((line = in.readLine()) != null)
						output.append(line).append('\n');
				}
				catch (IOException e)
				{
					// the process ended
				}
			});
			reader.setDaemon(true);
			reader.start();
			// Runs with a command argument exit instead of printing STARTED, so only a serving
			// program is waited for.
			if (more.length == 0)
				waitForStart();
		}

		void waitForStart() throws Exception
		{
			long end = System.currentTimeMillis() + 30000;
			while (!output().contains("STS IP Msg Server: STARTED"))
			{
				// The loop fails as soon as the child dies or 30 seconds have passed, and it puts
				// the child's output in the message.
				assertTrue(process.isAlive() && System.currentTimeMillis() < end, "not started: " + output());
				Thread.sleep(50);
			}
		}

		int waitForExit() throws Exception
		{
			assertTrue(process.waitFor(30, TimeUnit.SECONDS), "still running: " + output());
			// the output reader may lag behind the exit a little
			Thread.sleep(100);
			return process.exitValue();
		}

		String output()
		{
			// This returns a snapshot; the reader thread may still add lines after it.
			return output.toString();
		}
	}
}
