package app.cache;

import static org.junit.Assert.*;
import static app.image.EditorToolsTest.key;

import Main.Config;
import Main.L;
import Main.P;
import Main.PPM;
import app.editor.PixelEditCanvas;
import app.image.ColorPicker;
import app.image.ColorPicker2;
import app.image.EditorCanvas;
import app.image.ImageUtils;
import harness.Emulator;
import ui.ConfirmScreen;
import ui.EffectMenuCanvas;
import ui.ImageStepCanvas;
import ui.LineWidthCanvas;
import ui.SettingsForm;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.*;

import org.junit.*;
import org.junit.runners.MethodSorters;

/** The editor menu (right soft key): its Edit, Options and Tools menus and what they keep. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EditorMenuTest {
	static final int FIRE = Emulator.FIRE, BLACK = 0xff000000, WHITE = 0xffffffff;
	static final int EDIT = 1, OPTIONS = 2, TOOLS = 3;
	/**
	 * Tests run in name order and share state: b_ pastes the clip a_ left, and z_ checks what c_
	 * set.
	 */
	static EditorCanvas ed;

	@BeforeClass
	public static void start() throws Exception {
		key(Emulator.startEditor(), FIRE);
		key(Emulator.waitFor(PPM.dsp, NewFileScreen.class, 5000), FIRE); // screen-sized image
		ed = (EditorCanvas) Emulator.waitFor(PPM.dsp, EditorCanvas.class, 5000);
	}

	static Displayable next(Displayable old) throws Exception {
		// Waits up to 5 s, then fails if the screen has not changed.
		for (int i = 0; i < 100 && PPM.dsp.getCurrent() == old; i++) Thread.sleep(50);
		assertNotSame(old, PPM.dsp.getCurrent());
		return PPM.dsp.getCurrent();
	}

	/** Opens the editor menu, then one of its menus, then the item with that label. */
	static Displayable choose(int menu, String label) throws Exception {
		return next(pick(menu, label));
	}

	static MainMenu pick(int menu, String label) throws Exception {
		PPM.dsp.setCurrent(ed);
		Emulator.waitFor(PPM.dsp, EditorCanvas.class, 5000);
		key(ed, -7); // the first soft key only shows the soft bar
		for (int i = 0; i < 10 && !(PPM.dsp.getCurrent() instanceof MainMenu); i++) Thread.sleep(50);
		if (!(PPM.dsp.getCurrent() instanceof MainMenu)) key(ed, -7);
		MainMenu m = (MainMenu) Emulator.waitFor(PPM.dsp, MainMenu.class, 5000);
		for (int i = 0; i < menu; i++) key(m, Emulator.DOWN);
		key(m, FIRE);
		m = (MainMenu) next(m);
		Field f = MainMenu.class.getDeclaredField("items");
		f.setAccessible(true);
		String[] items = (String[]) f.get(m);
		// Rows are found by label in the current language; a missing label runs off the array and
		// fails the test.
		int i = 0;
		while (!items[i].equals(label)) i++;
		for (int k = 0; k < i; k++) key(m, Emulator.DOWN);
		key(m, FIRE);
		return m;
	}

	static int px(int x, int y) {
		return ImageUtils.get(EditorCanvas.I, x, y);
	}

	static void square(int c) {
		EditorCanvas.G.setColor(c);
		EditorCanvas.G.fillRect(20, 20, 10, 10);
	}

	@Test
	public void a_editClearMarkCopyCutCropUnselectAndUndoHistory() throws Exception {
		square(BLACK);
		assertTrue(choose(EDIT, L.str[86]) instanceof EditorCanvas); // Clear
		assertEquals(WHITE, px(25, 25));
		Displayable h = choose(EDIT, L.str[47]); // undo history, step 1 is the image before Clear
		assertTrue(h instanceof ImageStepCanvas);
		key(h, FIRE);
		Emulator.waitFor(PPM.dsp, EditorCanvas.class, 5000);
		assertEquals(BLACK, px(25, 25));
		choose(EDIT, L.str[142]); // mark all
		assertTrue(EditorCanvas.mark);
		assertEquals(EditorCanvas.I.getWidth(), EditorCanvas.tbuf.getWidth());
		assertEquals(BLACK, ImageUtils.get(EditorCanvas.tbuf, 25, 25));
		choose(EDIT, L.str[82]); // copy
		assertTrue(EditorCanvas.copy);
		// Copy stores the selection in slot bufID - 1.
		assertSame(EditorCanvas.tbuf, EditorCanvas.buf[EditorCanvas.bufID - 1]);
		choose(EDIT, L.str[87]); // unselect
		assertFalse(EditorCanvas.mark);
		// A 15x12 region from (20,20), so the black square at 20..29 lands at 0..9.
		EditorCanvas.tbuf = Image.createImage(EditorCanvas.I, 20, 20, 15, 12, 0);
		EditorCanvas.mark = true;
		choose(EDIT, L.str[89]); // crop
		assertEquals(15, EditorCanvas.I.getWidth());
		assertEquals(12, EditorCanvas.I.getHeight());
		assertEquals(BLACK, px(5, 5));
		choose(EDIT, L.str[142]);
		choose(EDIT, L.str[88]); // cut: copied, then the box from the shape start to the cursor cleared
		assertEquals(WHITE, px(5, 5));
		assertEquals(BLACK, ImageUtils.get(EditorCanvas.buf[EditorCanvas.bufID - 1], 5, 5));
		choose(EDIT, L.str[87]);
	}

	@Test
	public void b_editThreePastesAndClearBuffer() throws Exception {
		key(choose(0, L.str[0]), FIRE); // File, Create: a new screen-sized image
		Emulator.waitFor(PPM.dsp, EditorCanvas.class, 5000);
		choose(EDIT, L.str[83]); // paste: FIRE draws the clip (black at 0..9) at the cursor (10,10)
		key(ed, FIRE);
		assertEquals(BLACK, px(15, 15));
		// No alpha is given; only the RGB part is checked below.
		EditorCanvas.G.setColor(0xff0000);
		EditorCanvas.G.fillRect(10, 10, 15, 12);
		choose(EDIT, L.str[84]); // paste blended; 3 steps the blend mode to NORMAL (half over)
		key(ed, '3');
		key(ed, FIRE);
		int c = px(12, 12);
		// Red between 0x40 and 0xC0 with no green or blue means black was blended half over red.
		assertTrue(Integer.toHexString(c), (c & 0xff0000) > 0x400000 && (c & 0xff0000) < 0xc00000 && (c & 0xffff) == 0);
		ed.Clear();
		choose(EDIT, L.str[84]); // VALUE: the clip's brightness on the ground's hue; white stays white
		// Nine steps from the starting blend mode reach VALUE.
		for (int i = 1; i < 10; i++) key(ed, '3');
		key(ed, FIRE);
		assertEquals(WHITE, px(23, 12));
		Displayable pe = choose(EDIT, L.str[85]); // paste with transparency through the alpha editor
		assertTrue(pe instanceof PixelEditCanvas);
		// The left soft key leaves the alpha editor.
		key(pe, -6);
		Emulator.waitFor(PPM.dsp, EditorCanvas.class, 5000);
		ed.Clear();
		key(ed, FIRE);
		assertEquals(BLACK, px(15, 15));
		choose(EDIT, L.str[90]); // clear buffer
		assertFalse(EditorCanvas.copy);
		assertNull(EditorCanvas.buf[0]);
	}

	@Test
	public void c_optionsSettingsLanguageSkinCursorLineWidth() throws Exception {
		P.curcolor = 0x123456;
		SettingsForm s = (SettingsForm) choose(OPTIONS, L.str[65]);
		key(s, Emulator.DOWN); // the form is current once and takes keys
		((TextField) s.get(6)).setString("7"); // undo steps
		Emulator.command(s, Command.OK);
		assertEquals(7, P.undo);
		assertEquals(0x123456, P.curcolor); // kept: the colour field starts at the current one
		Emulator.waitFor(PPM.dsp, MainMenu.class, 5000);
		Displayable l = choose(OPTIONS, L.str[110]);
		key(l, Emulator.DOWN);
		key(l, FIRE);
		// One row down from the first language is "ru", which z_ checks after exit.
		assertEquals("ru", Config.language);
		Emulator.waitFor(PPM.dsp, MainMenu.class, 5000);
		Displayable sk = choose(OPTIONS, L.str[152]);
		key(sk, Emulator.RIGHT);
		key(sk, Emulator.RIGHT);
		key(sk, FIRE);
		assertEquals(2, P.skinid);
		Emulator.waitFor(PPM.dsp, MainMenu.class, 5000);
		EffectMenuCanvas cur = (EffectMenuCanvas) choose(OPTIONS, L.str[92]);
		key(cur, Emulator.RIGHT);
		key(cur, FIRE);
		assertEquals(1, EditorCanvas.curmode);
		LineWidthCanvas lw = (LineWidthCanvas) choose(OPTIONS, L.str[91]);
		key(lw, Emulator.RIGHT);
		key(lw, Emulator.RIGHT);
		key(lw, FIRE);
		assertEquals(3, P.lw);
		Emulator.waitFor(PPM.dsp, EditorCanvas.class, 5000);
		// Reset so later tests draw with width 1.
		P.lw = 1;
	}

	@Test
	public void d_toolsViewColourPaletteResize() throws Exception {
		Displayable v = choose(TOOLS, L.str[117]);
		assertTrue(v instanceof ImageViewCanvas);
		key(v, FIRE);
		Emulator.waitFor(PPM.dsp, EditorCanvas.class, 5000);
		Displayable c = choose(TOOLS, L.str[9]);
		assertTrue(c instanceof ColorPicker);
		key(c, -7);
		assertTrue(next(c) instanceof EditorCanvas);
		c = choose(TOOLS, L.str[45]);
		assertTrue(c instanceof ColorPicker2);
		key(c, -7);
		assertTrue(next(c) instanceof EditorCanvas);
		ConfirmScreen r = (ConfirmScreen) choose(TOOLS, L.str[94]);
		key(r, '4'); // width 40, then height 30
		key(r, '0');
		key(r, Emulator.RIGHT);
		key(r, '3');
		key(r, '0');
		key(r, -6);
		Emulator.waitFor(PPM.dsp, EditorCanvas.class, 5000);
		assertEquals(40, EditorCanvas.I.getWidth());
		assertEquals(30, EditorCanvas.I.getHeight());
	}

	@Test
	public void e_settingsKeepTheZoomTakeAShortColourAndStayOpenOnAnEmptyField() throws Exception {
		P.zm = EditorCanvas.zm = 100;
		SettingsForm s = (SettingsForm) choose(OPTIONS, L.str[65]);
		((TextField) s.get(3)).setString("ff"); // colour with its leading zeros left out
		Emulator.command(s, Command.OK);
		assertEquals(100, EditorCanvas.zm); // the zoom field starts at the current zoom
		assertEquals(0xff, P.curcolor);
		Emulator.waitFor(PPM.dsp, MainMenu.class, 5000);
		s = (SettingsForm) choose(OPTIONS, L.str[65]);
		((TextField) s.get(4)).setString(""); // memory clean-up left empty
		((TextField) s.get(6)).setString("0"); // undo steps
		Emulator.command(s, Command.OK);
		// An empty field keeps the form open and saves nothing.
		assertSame(s, PPM.dsp.getCurrent());
		((TextField) s.get(4)).setString("10");
		Emulator.command(s, Command.OK);
		assertEquals(1, P.undo); // the least the editor's undo works with
		ed.undo();
		// Restores what c_ set, since z_ expects undo 7 and colour 0x123456 and this test changed
		// both.
		P.undo = 7;
		P.curcolor = 0x123456;
		Emulator.waitFor(PPM.dsp, MainMenu.class, 5000);
	}

	/** Taps the menu twice at x, y, as a double tap does. */
	static void doubleTap(MainMenu m, int x, int y) throws Exception {
		Method tap = MainMenu.class.getDeclaredMethod("pointerPressed", new Class[] { int.class, int.class });
		tap.setAccessible(true);
		for (int i = 0; i < 2; i++) tap.invoke(m, new Object[] { new Integer(x), new Integer(y) });
	}

	@Test
	public void f_aDoubleTapOffTheListRunsNoRow() throws Exception {
		MainMenu m = new MainMenu((byte) 1, ed, EditorCanvas.I); // File is selected
		PPM.dsp.setCurrent(m);
		Emulator.waitFor(PPM.dsp, MainMenu.class, 5000);
		doubleTap(m, m.getWidth() / 2, 2); // the title
		doubleTap(m, m.getWidth() / 2, m.getHeight() * 3 / 4); // below the four rows
		// Gives a delayed row action time to change the screen.
		Thread.sleep(300);
		assertSame(m, PPM.dsp.getCurrent());
		PPM.dsp.setCurrent(ed);
	}

	@Test
	public void z_chosenSettingsSkinAndLanguageAreKeptAfterExit() throws Exception {
		// pick, not choose: no other screen is awaited after Exit.
		pick(0, L.str[3]); // File, Exit
		// The in-memory values are overwritten so that restoreOptions must bring back the saved
		// ones.
		P.undo = 5;
		P.skinid = 0;
		P.curcolor = 0;
		Config.language = "en";
		Config.firstStart = true;
		Config.restoreOptions(); // what the next start reads
		// firstStart becomes false only when saved options are found.
		assertFalse(Config.firstStart);
		assertEquals(7, P.undo);
		assertEquals(2, P.skinid);
		assertEquals(0x123456, P.curcolor);
		assertEquals("ru", Config.language);
	}
}
