/*
 * Checks STSEMVRegistry, which loads the terminal's EMV data from the config files into a table of
 * STSBerTlv objects keyed by tag. A key may be qualified by dataset and by transaction type. The
 * open helper repeats the registry's opening steps, and every later file access first sets the
 * property directory while holding the registry's lock. The tests cover key lookup with fallback,
 * the formats attached to stored objects, persistence of 9F41, and the checking of card data
 * against known tags.
 */
package sts.common;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Hashtable;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sts.applicationlogic.util.TransactionDataQuery;

class STSEMVRegistryTest {

	/** Opens the EMV registry from config/ as STSEMVTerminal.open does, in the directory given. */
	private static STSEMVRegistry open(String directory, Properties emvData) throws Exception {
		STSRegistry registry = new STSRegistry();
		registry.open("config/terminal.properties");
		STSEMVRegistry emv = new STSEMVRegistry();
		// A given directory also gets the format properties from config/ set directly, together
		// with the EMV data passed in.
		emv.setPropertyFileDirectory(directory != null ? directory : registry.getPropertyFileDirectory());
		emv.setCommonProperties(registry.getCommonProperties());
		emv.setLanguageProperties(registry.getLanguageProperties());
		emv.setEmvDataProperties(emvData);
		if (directory != null)
			emv.setEmvFormatProperties(load("config/emvformat.properties"));
		synchronized (emv.getPropertyFileDirectoryLock()) {
			emv.setPropertyFileDirectory();
			emv.open();
		}
		return emv;
	}

	private static Properties load(String file) throws Exception {
		return STSRegistry.loadProperties(new File(file));
	}

	@Test
	void terminalDataKeysFollowDatasetAndTransactionType() throws Exception {
		STSEMVRegistry emv = open(null, null);
		Hashtable data = emv.getEmvTerminal();
		// Only the third table, the terminal data, is used for the lookups below; the other two
		// are empty.
		TransactionDataQuery query = new TransactionDataQuery(new Hashtable(), new Hashtable(), data);

		// no dataset chosen: the bare tag
		assertSame(data.get("9F1B"), query.getTerminalTag("9F1B"));
		// the application's dataset in DF00: TAG.<dataset>, binary floor limit 100.00
		String dataset = ((STSAid) emv.getEmvApplicationList().elementAt(0)).getDataset();
		// Storing the application's dataset name under DF00 switches getTerminalTag to keys of the
		// form 9F1B.<dataset>.
		data.put("DF00", new STSBerTlv("DF00", dataset.length(), dataset.getBytes()));
		assertEquals(10000, query.getTerminalTag("9F1B").getValueAsLong());
		// the lookup by dataset EMVELINK makes: TAG.<dataset>, else the bare tag
		assertEquals(10000, STSEMVRegistry.getBerTlv(data, "9F1B", dataset).getValueAsLong());
		// There is no 9F35.<dataset> entry, so the bare 9F35 object comes back.
		assertSame(data.get("9F35"), STSEMVRegistry.getBerTlv(data, "9F35", dataset));
		// a refund (9C 20): TAG.<dataset>.[20]
		STSEMVRegistry.getBerTlv(data, "9C").getValue()[0] = 0x20;
		assertSame(data.get("9F1B.STANDARD.[20]"), query.getTerminalTag("9F1B"));

		// each object carries its tag's format: 9F02 is n6, so a number is stored as BCD
		STSBerTlv amount = STSEMVRegistry.getBerTlv(data, "9F02");
		assertEquals(6, amount.getLengthMax());
		amount.setReadWrite();
		amount.setValue(1234);
		// 1234 is stored as right-aligned BCD in the six bytes.
		assertArrayEquals(new byte[] {0, 0, 0, 0, 0x12, 0x34}, amount.getValue());
		assertEquals("TERM0001", new String(STSEMVRegistry.getBerTlv(data, "9F1C").getValue()));

		assertEquals(2, emv.getEmvApplicationList().size());
		assertEquals(128, ((STSKey) emv.getEmvTerminalKeys().get("A00000000392")).getModulus().length);
	}

	@Test
	void transactionSequenceCounterPersists(@TempDir Path dir) throws Exception {
		String directory = dir.toString();
		STSEMVRegistry emv = open(directory, load("config/emvdata.properties"));
		STSBerTlv counter = STSEMVRegistry.getBerTlv(emv.getEmvTerminal(), "9F41");
		counter.setReadWrite();
		counter.setValue(41);
		synchronized (emv.getPropertyFileDirectoryLock()) {
			emv.setPropertyFileDirectory();
			// The counter is written to emvpersistent.properties in the temporary directory.
			emv.writePersistentEmvTerminalData(emv.getEmvTerminal());
		}
		assertTrue(Files.exists(dir.resolve("emvpersistent.properties")));

		STSEMVRegistry again = open(directory, load("config/emvdata.properties"));
		Hashtable data = again.getEmvTerminal();
		// A fresh registry starts the counter at 0 from emvdata.properties. The saved 41 returns
		// only after readPersistentEmvTerminalData is called.
		assertEquals(0, STSEMVRegistry.getBerTlv(data, "9F41").getValueAsLong());
		synchronized (again.getPropertyFileDirectoryLock()) {
			again.setPropertyFileDirectory();
			again.readPersistentEmvTerminalData(data);
		}
		assertEquals(41, STSEMVRegistry.getBerTlv(data, "9F41").getValueAsLong());
	}

	@Test
	void dataWithoutFormatIsRefusedAndCardDataChecked(@TempDir Path dir) throws Exception {
		Properties emvData = load("config/emvdata.properties");
		// This key has a value but no format entry, so open refuses it and names the tag in the
		// message.
		emvData.setProperty("DF7F.STANDARD", "01");
		STSRegistryException e = assertThrows(STSRegistryException.class, () -> open(dir.toString(), emvData));
		assertTrue(e.getMessage().contains("DF7F"));

		STSEMVRegistry emv = open(null, null);
		// known tag, right length: kept, with its format
		STSBerTlv expiry = new STSBerTlv("5F24", 3, new byte[] {0x30, 0x12, 0x31});
		// The check uses template 70 in non-strict mode. It returns true and gives the object the
		// tag's numeric format.
		assertTrue(emv.checkEmv311BerTlv(expiry, "70", false));
		assertEquals(STSBerTlv.FORMAT_NUMERIC, expiry.getFormat());
		// wrong length: ignored, or an error when strict
		STSBerTlv longExpiry = new STSBerTlv("5F24", 4, new byte[4]);
		assertFalse(emv.checkEmv311BerTlv(longExpiry, "70", false));
		assertThrows(STSRegistryException.class, () -> emv.checkEmv311BerTlv(longExpiry, "70", true));
		// unknown tag: ignored
		assertFalse(emv.checkEmv311BerTlv(new STSBerTlv("DF7F", 1, new byte[1]), "70", false));
	}
}
