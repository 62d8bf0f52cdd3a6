/*
 * Tests how a terminal creates, opens and closes the plug-ins named in its parameter file.
 * Parameter files are written into a JUnit temp directory. SelectionPlugin counts its setParent,
 * open and close calls and records every instance in a static vector, so a test can reach objects
 * the terminal built from class names. The tests cover a real EMV terminal, one class named for
 * two roles, and an open that fails partway.
 */
package sts.businesslogic;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class STSTerminalTest {

	/** A plug-in that can play both selection roles; it counts its life cycle calls. */
	public static class SelectionPlugin implements STSCardHolderSelection, STSCardHolderLanguageSelection {
		/**
		 * Static and shared across tests; it is cleared before the failure case so that index 0 is
		 * an instance made in that open.
		 */
		static final Vector made = new Vector();
		STSTerminal parent;
		int parents, opens, closes;

		public SelectionPlugin() { made.addElement(this); }
		public void setParent(STSTerminal terminal) { parent = terminal; parents++; }
		public void open() throws STSBusinessLogicException { opens++; }
		public void close() { closes++; }
		/**
		 * True only while the plug-in has been opened more times than closed.
		 */
		public boolean getState() { return opens > closes; }
		/**
		 * Returns the AID unchanged, which confirms every candidate.
		 */
		public Object getCardholderConfirmation(Object aid, byte[] lp, int icti, int timeOut) { return aid; }
		public Object getCardholderChoice(Vector candidates, byte[] lp, int icti, int timeOut) { return null; }
		public void displayChoice(Vector candidates, byte[] lp, int icti) { }
		public void displayChoice(Object aid, byte[] lp, int icti) { }
		public String getCardholderLanguageChoice(Vector languages, byte[] lp, int icti, int timeOut) { return null; }
	}

	/** A language selection that cannot be opened. */
	public static class FailingPlugin extends SelectionPlugin {
		/**
		 * Throws after the selection plug-in has already been opened, so the terminal must close
		 * that one on failure.
		 */
		public void open() throws STSBusinessLogicException { throw new STSBusinessLogicException("no display"); }
	}

	/** A parameter file in dir naming the settings and the property files of propertyDir. */
	private static String parameterFile(Path dir, Path propertyDir, String settings) throws Exception {
		Path file = dir.resolve("terminal.properties");
		// Backslashes become '/', because Properties loading treats a backslash as an escape.
		Files.writeString(file, "PropertyFileDirectory=" + propertyDir.toAbsolutePath().toString().replace(File.separatorChar, '/') + "\n"
				+ "CommonProperties=common.properties\nLanguageProperties=language.properties\n" + settings);
		return file.toString();
	}

	private static String parameterFile(Path dir, String settings) throws Exception {
		// Empty common and language files, so open finds every file the parameter file names.
		Files.writeString(dir.resolve("common.properties"), "");
		Files.writeString(dir.resolve("language.properties"), "");
		return parameterFile(dir, dir, settings);
	}

	@Test
	void emvTerminalOpensFromConfigWithItsPlugins(@TempDir Path dir) throws Exception {
		// config/ without the reader: the selection plug-ins, by class name
		STSEMVTerminal terminal = new STSEMVTerminal(null);
		// Uses the property files of config/ with no reader named, so only the selection plug-ins
		// are built.
		terminal.open(parameterFile(dir, Path.of("config"),
				"CardHolderSelectionClass=sts.businesslogic.menuCardHolderSelection\n"
				+ "CardHolderLanguageSelectionClass=sts.businesslogic.basicCardHolderLanguageSelection\n"));

		STSCardHolderSelection selection = terminal.cardHolderSelection;
		STSCardHolderLanguageSelection languageSelection = terminal.cardHolderLanguageSelection;
		assertTrue(selection instanceof menuCardHolderSelection && selection.getState());
		assertTrue(languageSelection instanceof basicCardHolderLanguageSelection && languageSelection.getState());
		// 9F1A comes from the config data, which shows open loaded terminal data.
		assertNotNull(terminal.getTerminalData().get("9F1A"));
		assertNotNull(terminal.getLogging());

		terminal.close();
		// After close, both plug-ins report closed and the reference is cleared.
		assertFalse(selection.getState() || languageSelection.getState());
		assertNull(terminal.cardHolderSelection);
	}

	@Test
	void oneClassNamedForTwoRolesGivesOneObject(@TempDir Path dir) throws Exception {
		String plugin = SelectionPlugin.class.getName();
		STSTerminal terminal = new STSTerminal(null);
		terminal.open(parameterFile(dir, "CardHolderSelectionClass=" + plugin + "\nCardHolderLanguageSelectionClass=" + plugin + "\n"));

		// one class named for two roles gives one object, set up once
		SelectionPlugin selection = (SelectionPlugin)terminal.cardHolderSelection;
		assertSame(selection, terminal.cardHolderLanguageSelection);
		assertSame(terminal, selection.parent);
		// Both roles share one object, which gets setParent and open once each, not twice.
		assertEquals(1, selection.parents);
		assertEquals(1, selection.opens);

		terminal.close();
		// Closed once, although it fills two roles.
		assertEquals(1, selection.closes);
		assertNull(terminal.cardHolderSelection);
		assertNull(terminal.cardHolderLanguageSelection);
	}

	@Test
	void failedOpenClosesWhatWasOpened(@TempDir Path dir) throws Exception {
		STSTerminal terminal = new STSTerminal(null);
		STSTerminalException e = assertThrows(STSTerminalException.class, () -> terminal.open(parameterFile(dir,
				"CardHolderSelectionClass=" + SelectionPlugin.class.getName() + "\nPinVerificationClass=java.lang.String\n")));
		assertTrue(e.toString().contains("java.lang.String"));

		SelectionPlugin.made.clear();
		e = assertThrows(STSTerminalException.class, () -> terminal.open(parameterFile(dir,
				"CardHolderSelectionClass=" + SelectionPlugin.class.getName()
				+ "\nCardHolderLanguageSelectionClass=" + FailingPlugin.class.getName() + "\n")));
		assertTrue(e.toString().contains("no display"));
		// The first instance made, opened before FailingPlugin threw, must have been closed once.
		SelectionPlugin opened = (SelectionPlugin)SelectionPlugin.made.elementAt(0);
		assertEquals(1, opened.closes);
		// The failed open leaves the terminal not opened.
		assertFalse(terminal.state);
		assertNull(terminal.cardHolderSelection);
	}
}
