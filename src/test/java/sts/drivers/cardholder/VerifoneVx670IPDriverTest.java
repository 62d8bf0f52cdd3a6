/*
 * Generates a fresh RSA key pair with the JDK's keytool into a PKCS12 store in the fixture
 * directory. It then runs the shared Vx610 IP jobs with the Vx670 driver and TLS turned on. The
 * same store and the password secret serve both the terminal's settings and the device's TLS side.
 */
package sts.drivers.cardholder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static sts.drivers.cardholder.PinPadFixture.settings;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.extension.RegisterExtension;

class VerifoneVx670IPDriverTest {

    @RegisterExtension
    final PinPadFixture fixture = new PinPadFixture();

    @Test
    @Timeout(60)
    void theReaderConnectsInOverTls() throws Exception {
        String keyStore = new File(fixture.dir(), "host.p12").getPath();
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
            "-genkeypair", "-alias", "host", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost",
            "-validity", "2", "-storetype", "PKCS12", "-keystore", keyStore, "-storepass", "secret", "-keypass", "secret")
            .redirectErrorStream(true).start();
        // Exit code 0 means the store was written, so a failure shows up here and not later as an
        // unreadable key store.
        assertEquals(0, keytool.waitFor());
        VerifoneVx610IPDriverTest.jobs(fixture, "config/VerifoneVx670IPDriver.properties", settings("SmartCardReaderSSL", "true",
            "SmartCardReaderSSLKeyStore", keyStore, "SmartCardReaderSSLKeyStorePassword", "secret"), keyStore, VerifoneVx670IPDriver.class);
    }
}
