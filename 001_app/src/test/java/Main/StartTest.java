/*
 * Starts the MIDlet in the emulator once and checks, in method-name order, the first start through
 * language and skin screens to the top menu, the fallback to English for an unknown language, and
 * the New Year countdown text.
 */
package Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.cache.MainMenu;
import app.settings.LanguageScreen;
import app.settings.SkinScreen;
import harness.Emulator;

import java.util.Calendar;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
	@BeforeClass
	public static void start() throws Exception {
		Emulator.start("Main.PPM", "001_app/paint.jad");
		// Waits up to 200 × 50 ms for the display to be set.
		for (int i = 0; i < 200 && PPM.dsp == null; i++) Thread.sleep(50);
	}

	@Test
	public void a_firstStartGoesThroughLanguageAndSkinToTopMenu() throws Exception {
		Emulator.key(Emulator.waitFor(PPM.dsp, LanguageScreen.class, 10000), Emulator.FIRE);
		Emulator.key(Emulator.waitFor(PPM.dsp, SkinScreen.class, 10000), Emulator.FIRE);
		Emulator.waitFor(PPM.dsp, MainMenu.class, 10000);
		assertEquals("Create", L.str[0]);
		assertNotNull(PPM.midlet.ed);
	}

	@Test
	public void b_missingLanguageFallsBackToEnglish() throws Exception {
		PPM.midlet.lang = "xx";
		PPM.midlet.startingApp();
		assertEquals("en", Config.language);
		assertEquals("Create", L.str[0]);
	}

	@Test
	public void c_newYearCountdownRunsToTheComingNewYear() {
		int month = Calendar.getInstance().get(Calendar.MONTH);
		String s = NY.forNY("en");
		// The text must have no 'Y' part; before December it starts with the months left, e.g.
		// March (MONTH 2) gives "9M ".
		assertEquals(s, -1, s.indexOf('Y'));
		if (month < 11) assertTrue(s, s.startsWith((11 - month) + "M "));
	}
}
