package app.image;

import static org.junit.Assert.*;

import Main.P;
import Main.PPM;
import app.cache.FileBrowser;
import app.cache.MainMenu;
import app.cache.NewFileScreen;
import app.editor.PixelEditCanvas;
import harness.Emulator;
import ui.ColorPickerCanvas;
import ui.ColorPickerCanvas2;
import ui.EffectMenuCanvas;
import ui.MenuScreen;

import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;

import javax.microedition.lcdui.*;

import org.junit.*;
import org.junit.runners.MethodSorters;

/** The editor's tools, palette, colour pickers and key commands, from the MIDlet's own start. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EditorToolsTest {
	/**
	 * BLACK and WHITE are the ARGB values that rgb1 and rgb2 are reset to before each test, so
	 * untouched pixels read WHITE.
	 */
	static final int FIRE = Emulator.FIRE, BLACK = 0xff000000, WHITE = 0xffffffff;
	static EditorCanvas ed;
	/**
	 * This class updates cx and cy only for the keys it sends. Any jump made another way must set
	 * them again, as after #0, or moveTo counts from the wrong place. They are static because the
	 * cursor stays where it is between tests.
	 */
	static int cx = 10, cy = 10; // the editor's cursor; it starts at 10,10 over an image at 0,0

	/**
	 * Create, then "120" in the width field, RIGHT to the height field, and "90". a_ checks the
	 * resulting 120 x 90 image.
	 */
	@BeforeClass
	public static void start() throws Exception {
		key(Emulator.startEditor(), FIRE); // Create
		Displayable n = Emulator.waitFor(PPM.dsp, NewFileScreen.class, 5000);
		keys(n, "120");
		key(n, Emulator.RIGHT);
		keys(n, "90");
		key(n, FIRE);
		ed = (EditorCanvas) Emulator.waitFor(PPM.dsp, EditorCanvas.class, 5000);
	}

	@Before
	public void blank() throws Exception {
		// A test may end on another screen, as j_ does when ## opens the main menu.
		PPM.dsp.setCurrent(ed);
		Emulator.waitFor(PPM.dsp, EditorCanvas.class, 5000);
		key(ed, -11); // Back drops a half-done shape
		// The colours are reset before Clear, because tests such as the picker tests change rgb1
		// and rgb2.
		EditorCanvas.rgb1 = BLACK;
		EditorCanvas.rgb2 = WHITE;
		ed.Clear();
	}

	/** A key on the display's event thread, in turn with paints, as the device sends it. */
	public static void key(final Displayable d, final int code) throws Exception {
		Emulator.keyInTurn(PPM.dsp, d, code);
	}

	/**
	 * Each character goes out as its own key code, so "120" is the keys '1', '2' and '0'.
	 */
	static void keys(Displayable d, String s) throws Exception {
		for (int i = 0; i < s.length(); i++) key(d, s.charAt(i));
	}

	/**
	 * One arrow key per pixel, horizontal moves first. This assumes the cursor moves exactly one
	 * image pixel per key.
	 */
	static void moveTo(int x, int y) throws Exception {
		for (; cx < x; cx++) key(ed, Emulator.RIGHT);
		for (; cx > x; cx--) key(ed, Emulator.LEFT);
		for (; cy < y; cy++) key(ed, Emulator.DOWN);
		for (; cy > y; cy--) key(ed, Emulator.UP);
	}

	/** FIRE at each point in turn. */
	static void fire(int[] xy) throws Exception {
		// xy holds x, y pairs. An odd length runs past the end of the array.
		for (int i = 0; i < xy.length; i += 2) {
			moveTo(xy[i], xy[i + 1]);
			key(ed, FIRE);
		}
	}

	/**
	 * Reads the image itself, not the screen; g_ compares the two.
	 */
	static int px(int x, int y) {
		return ImageUtils.get(EditorCanvas.I, x, y);
	}

	/** Chooses a tool in the palette (EffectMenuCanvas mode 1), as the editor's soft key opens it. */
	static EffectMenuCanvas palette(int tool) throws Exception {
		EffectMenuCanvas p = new EffectMenuCanvas(PPM.midlet.ins, ed.instrum, 1);
		PPM.dsp.setCurrent(p);
		Emulator.waitFor(PPM.dsp, EffectMenuCanvas.class, 5000);
		// Steps from the current tool one entry per key, with no wrap-around, so the count is the
		// difference of the tool numbers.
		for (int i = EditorCanvas.inst; i < tool; i++) key(p, Emulator.RIGHT);
		for (int i = EditorCanvas.inst; i > tool; i--) key(p, Emulator.LEFT);
		return p;
	}

	static void tool(int tool) throws Exception {
		key(palette(tool), FIRE);
		Emulator.waitFor(PPM.dsp, EditorCanvas.class, 5000);
		// A wrong step count fails here rather than later in the drawing.
		assertEquals(tool, EditorCanvas.inst);
	}

	/**
	 * Polls for up to 100 x 20 ms = 2 s, for tools that paint on frames rather than on the key.
	 */
	static void waitPx(int x, int y, int c) throws Exception {
		for (int i = 0; i < 100 && px(x, y) != c; i++) Thread.sleep(20);
		assertEquals(Integer.toHexString(c), Integer.toHexString(px(x, y)));
	}

	/** Runs a Form's command (MicroEmulator keeps commands in package-private members). */
	@Test
	public void a_createMakesImageOfTypedSize() {
		// The size comes from the "120" and "90" typed in start.
		assertEquals(120, EditorCanvas.I.getWidth());
		assertEquals(90, EditorCanvas.I.getHeight());
	}

	@Test
	public void b_pointLinePolylineAndHoldBrush() throws Exception {
		tool(0);
		fire(new int[] {15, 15});
		assertEquals(BLACK, px(15, 15));
		tool(1);
		fire(new int[] {20, 20, 40, 20});
		assertEquals(BLACK, px(30, 20));
		tool(2); // polyline: each FIRE continues from the last point
		fire(new int[] {20, 30, 40, 30, 40, 50});
		assertEquals(BLACK, px(30, 30));
		assertEquals(BLACK, px(40, 40));
		// After the second FIRE the brush stops. 66,20 must stay white after 200 ms of frames.
		tool(3); // hold brush paints on every frame between two FIREs
		fire(new int[] {60, 20});
		waitPx(60, 20, BLACK);
		moveTo(63, 20);
		waitPx(63, 20, BLACK);
		key(ed, FIRE);
		moveTo(66, 20);
		Thread.sleep(200);
		assertEquals(WHITE, px(66, 20));
	}

	@Test
	public void c_rectanglesEllipsesTriangles() throws Exception {
		tool(4);
		fire(new int[] {20, 20, 40, 30});
		// Tools 4, 6 and 8 draw outlines, so their insides stay white. Tools 5, 7 and 9 fill.
		assertEquals(BLACK, px(20, 25));
		assertEquals(WHITE, px(30, 25));
		tool(5);
		fire(new int[] {50, 20, 70, 30});
		assertEquals(BLACK, px(60, 25));
		tool(6);
		fire(new int[] {20, 40, 40, 60});
		assertEquals(WHITE, px(30, 50));
		assertEquals(BLACK, px(30, 40));
		tool(7);
		fire(new int[] {50, 40, 70, 60});
		assertEquals(BLACK, px(60, 50));
		tool(8); // anchor, second corner, third corner
		fire(new int[] {20, 70, 40, 70, 20, 85});
		assertEquals(BLACK, px(30, 70));
		assertEquals(WHITE, px(24, 74));
		tool(9);
		fire(new int[] {50, 70, 70, 70, 50, 85});
		assertEquals(BLACK, px(54, 74));
	}

	@Test
	public void d_fillBothModesEyedropperAndSpray() throws Exception {
		tool(4);
		fire(new int[] {20, 20, 40, 40});
		tool(10);
		fire(new int[] {30, 30}); // flood fill stays inside the frame
		assertEquals(BLACK, px(30, 30));
		assertEquals(WHITE, px(50, 30));
		EffectMenuCanvas p = palette(10);
		key(p, '9'); // fill up to the background colour instead
		key(p, FIRE);
		// '9' in the fill palette clears fillmode, the "up to the background colour" mode.
		assertFalse(EditorCanvas.fillmode);
		EditorCanvas.rgb1 = 0xffff0000;
		// 30,30 is black after the first fill. In this mode the fill spreads over non-background
		// pixels, so 25,25 turns red too.
		fire(new int[] {30, 30});
		assertEquals(0xffff0000, px(25, 25));
		// Static state is shared, so fillmode is set back before the next tool.
		EditorCanvas.fillmode = true;
		tool(12);
		EditorCanvas.rgb1 = BLACK;
		fire(new int[] {21, 21});
		// The eyedropper took the red at 21,21 inside the frame.
		assertEquals(0xffff0000, EditorCanvas.rgb1);
		tool(13);
		fire(new int[] {60, 60});
		// Spray leaves random dots, so the test only counts that some landed.
		int dots = 0;
		for (int x = 58; x <= 62; x++)
			for (int y = 58; y <= 62; y++)
				if (px(x, y) != WHITE) dots++;
		assertTrue(dots > 0);
		// fill up to the background colour: a pixel of the fill colour in the band's lower edge
		// is no way into the pixel below it
		tool(10);
		EditorCanvas.fillmode = false;
		EditorCanvas.rgb1 = 0xffff0000;
		// The black band covers 50..79 x 50..59. A black pixel sits at 60,61, just below a red
		// pixel at 60,60 on the band's lower edge. A fill from 55,55 must reach 79,59 but not
		// 60,61.
		ed.Clear();
		EditorCanvas.G.setColor(BLACK);
		EditorCanvas.G.fillRect(50, 50, 30, 10);
		EditorCanvas.G.fillRect(60, 61, 1, 1);
		EditorCanvas.G.setColor(0xffff0000);
		EditorCanvas.G.fillRect(60, 60, 1, 1);
		fire(new int[] {55, 55});
		assertEquals(0xffff0000, px(79, 59));
		assertEquals(BLACK, px(60, 61));
		EditorCanvas.fillmode = true;
	}

	@Test
	public void e_gradientNineStylesAndMulticolour() throws Exception {
		// A blue rgb2 keeps the two ends of the gradient apart.
		EditorCanvas.rgb2 = 0xff0000ff;
		for (int style = 0; style < 9; style++) {
			EditorCanvas.gradh = (byte) style;
			tool(14);
			ed.Clear();
			// Odd styles are dragged from the far corner back, so both directions are covered.
			fire(style % 2 == 0 ? new int[] {20, 20, 60, 60} : new int[] {60, 60, 20, 20});
			assertTrue("style " + style, px(40, 40) != WHITE && px(40, 40) != px(59, 59));
		}
		EditorCanvas.gradh = 0;
		ed.Clear();
		fire(new int[] {20, 20, 60, 60}); // horizontal: rgb2 at the left to rgb1 at the right
		assertEquals(0xff0000ff, px(20, 40));
		// The box spans columns 20..59, so 59 is the last column. Its blue is near 0 there, as in
		// black rgb1.
		assertTrue((px(59, 40) & 0xff) < 0x20);
		// multicolour: palette key 3 opens the set-up, FIRE on a swatch opens the colour map
		key(palette(14), '3');
		ColorPickerCanvas2 set = (ColorPickerCanvas2) Emulator.waitFor(PPM.dsp, ColorPickerCanvas2.class, 5000);
		// The first FIRE switches multicolour on. Each RIGHT, FIRE pair then sets the next slot,
		// which gives 2 colours.
		key(set, FIRE); // multicolour on
		for (int slot = 1; slot <= 2; slot++) {
			key(set, Emulator.RIGHT);
			key(set, FIRE);
			Displayable map = Emulator.waitFor(PPM.dsp, ColorPickerCanvas.class, 5000);
			for (int i = 0; i < 100 && P.rc != 255; i++) Thread.sleep(20); // its paint samples the map
			key(map, -6);
			Emulator.waitFor(PPM.dsp, ColorPickerCanvas2.class, 5000);
		}
		key(set, -6);
		Emulator.waitFor(PPM.dsp, EditorCanvas.class, 5000);
		assertTrue(P.multicolormode);
		assertEquals(2, P.multicolors);
		ed.Clear();
		assertEquals(WHITE, P.multicolor[1]); // the colour under the map's cursor (a blank map)
		P.multicolor[0] = 0xffff0000;
		P.multicolor[1] = 0xff00ff00;
		fire(new int[] {20, 20, 60, 60});
		assertEquals(0xff00ff00, px(20, 40));
		// With two colours, green multicolor[1] lies at the left and red at the right, as rgb2
		// does in the plain gradient.
		assertTrue((px(59, 40) & 0xff0000) > 0xe00000);
		P.multicolors = 3; // 41 columns in two parts of 20: the left column is the last colour
		P.multicolor[2] = 0xffffff00;
		ed.Clear();
		// 61 makes 41 columns, 20..60.
		fire(new int[] {20, 20, 61, 60});
		assertEquals(0xffffff00, px(20, 40));
		P.multicolormode = false;
		EditorCanvas.gradh = 0;
		// key 7 without a selection recolours the colour under the cursor, rgb1 at 0,0 to rgb2 at
		// the image's far corner
		EditorCanvas.rgb1 = BLACK;
		ed.Clear();
		key(ed, '7');
		// 119,89 is the far corner of the 120 x 90 image.
		assertTrue(Integer.toHexString(px(119, 89)), (px(119, 89) & 0xff) > 0xf0);
	}

	@Test
	public void f_textThroughFontForm() throws Exception {
		tool(15);
		fire(new int[] {20, 20});
		// The text tool opens a Form whose first item is the TextField. OK stores the text in
		// P.texttool, and the next FIRE stamps it.
		Form f = (Form) Emulator.waitFor(PPM.dsp, Form.class, 5000);
		((TextField) f.get(0)).setString("Hi");
		Emulator.command(f, Command.OK);
		Emulator.waitFor(PPM.dsp, EditorCanvas.class, 5000);
		assertEquals("Hi", P.texttool);
		key(ed, FIRE);
		int ink = 0;
		for (int x = 20; x < 40; x++)
			for (int y = 20; y < 40; y++)
				if (px(x, y) != WHITE) ink++;
		assertTrue(ink > 5);
	}

	@Test
	public void g_selectTransformCellsBezierGuides() throws Exception {
		tool(5);
		fire(new int[] {20, 20, 30, 30});
		tool(16);
		fire(new int[] {20, 20, 30, 30});
		assertTrue(EditorCanvas.mark);
		// The corners 20 and 30 are both inclusive, so the width is 11.
		assertEquals(11, EditorCanvas.tbuf.getWidth());
		tool(17); // corners of the source, then the far corner of the new box
		fire(new int[] {20, 20, 30, 30, 50, 40});
		// 45,35 lies outside the 20..30 source, so black there comes from the transformed copy.
		assertEquals(BLACK, px(45, 35));
		// Drops the selection so the next tools work on the whole image.
		ed.Unselect();
		tool(18);
		fire(new int[] {60, 20, 80, 40});
		assertTrue(px(60, 20) != px(65, 20));
		tool(19); // four control points
		fire(new int[] {20, 60, 30, 50, 50, 50, 60, 60});
		assertEquals(BLACK, px(60, 60));
		// Only two points, which leaves a curve half done.
		fire(new int[] {70, 80, 80, 70});
		key(ed, -11); // Back drops the half-done curve; the next starts with no points
		fire(new int[] {70, 60, 80, 50, 100, 50, 110, 60});
		assertEquals(BLACK, px(110, 60));
		tool(20); // a guide is drawn over the view, not into the image; FIRE again removes it
		fire(new int[] {90, 70});
		// Paints the canvas into an offscreen image to read the view. The OR ignores whatever
		// alpha the screen copy returns.
		Image screen = Image.createImage(ed.getWidth(), ed.getHeight());
		ed.paint(screen.getGraphics());
		assertEquals(EditorCanvas.rgb1, ImageUtils.get(screen, 90, 5) | 0xff000000);
		assertEquals(WHITE, px(90, 5));
	}

	@Test
	public void h_paletteParametersAndBrushChooser() throws Exception {
		EffectMenuCanvas p = palette(4);
		key(p, '9');
		key(p, FIRE);
		// '9' in the rectangle palette sets rrect to 1. It is reset so the later rectangle tests
		// are unchanged.
		assertEquals(1, EditorCanvas.rrect);
		EditorCanvas.rrect = 0;
		p = palette(0);
		key(p, '9'); // brush chooser, reading /brushes/<n>.ppb
		MenuScreen m = (MenuScreen) Emulator.waitFor(PPM.dsp, MenuScreen.class, 5000);
		key(m, Emulator.RIGHT);
		// The third entry of the chooser sets brsmode 2.
		key(m, Emulator.RIGHT);
		key(m, FIRE);
		assertEquals(2, EditorCanvas.brsmode);
		assertTrue(EditorCanvas.brsmtx.length > 1);
		tool(0);
		fire(new int[] {30, 30});
		int ink = 0;
		// brsmtx's first index is taken as width and its second as height, starting from the stamp
		// point 30,30.
		for (int x = 30; x < 30 + EditorCanvas.brsmtx.length; x++)
			for (int y = 30; y < 30 + EditorCanvas.brsmtx[0].length; y++)
				if (px(x, y) == BLACK) ink++;
		assertTrue(ink > 1);
		EditorCanvas.brsmode = 0;
	}

	@Test
	public void i_starKeyColourPickers() throws Exception {
		key(ed, '*'); // released: ARGB picker
		Displayable c = Emulator.waitFor(PPM.dsp, ColorPicker.class, 5000);
		// The picker starts from opaque black, so two '3' and two '6' give red 2 and green 2, that
		// is 0xff020200.
		P.ac = 255;
		P.rc = P.gc = P.bc = 0;
		keys(c, "3366");
		key(c, -6);
		Emulator.waitFor(PPM.dsp, EditorCanvas.class, 5000);
		assertEquals(0xff020200, EditorCanvas.rgb1);
		ed.keyRepeated('*'); // held: palette map (a blank placeholder, so white)
		c = Emulator.waitFor(PPM.dsp, ColorPicker2.class, 5000);
		for (int i = 0; i < 100 && P.rc != 255; i++) Thread.sleep(20); // its paint samples the map
		key(c, -6);
		Emulator.waitFor(PPM.dsp, EditorCanvas.class, 5000);
		assertEquals(WHITE, EditorCanvas.rgb1);
		EditorCanvas.rgb2 = 0xff0000ff; // 0 there swaps the picked colour and rgb2, and keeps it
		ed.keyRepeated('*');
		c = Emulator.waitFor(PPM.dsp, ColorPicker2.class, 5000);
		for (int i = 0; i < 100 && P.rc != 255; i++) Thread.sleep(20);
		key(c, '0');
		Thread.sleep(100);
		key(c, -6);
		Emulator.waitFor(PPM.dsp, EditorCanvas.class, 5000);
		assertEquals(0xff0000ff, EditorCanvas.rgb1);
		assertEquals(WHITE, EditorCanvas.rgb2);
	}

	@Test
	public void j_hashCommandsUndoAndFocusEditor() throws Exception {
		tool(5);
		fire(new int[] {20, 20, 30, 30});
		keys(ed, "#3"); // swaps rgb1 and rgb2 over the whole image
		assertEquals(WHITE, px(25, 25));
		assertEquals(BLACK, px(50, 50));
		key(ed, -8); // undo
		assertEquals(BLACK, px(25, 25));
		assertEquals(WHITE, px(50, 50));
		EditorCanvas.rgb1 = 0xff00ff00;
		keys(ed, "#2");
		assertEquals(WHITE, EditorCanvas.rgb1);
		moveTo(25, 25);
		// #1 takes rgb1 from the pixel under the cursor. 25,25 is inside the filled shape.
		keys(ed, "#1");
		assertEquals(BLACK, EditorCanvas.rgb1);
		keys(ed, "#0"); // cursor home: image 0,0 (the view then scrolls by the edge rule)
		// #0 moved the cursor without moveTo, so its count is set to the new place.
		cx = cy = 0;
		keys(ed, "#1");
		assertEquals(WHITE, EditorCanvas.rgb1);
		keys(ed, "##");
		Emulator.waitFor(PPM.dsp, MainMenu.class, 5000);
		// alpha paste editor on the clipboard
		PPM.dsp.setCurrent(ed);
		tool(16);
		fire(new int[] {20, 20, 30, 30});
		EditorCanvas.Copy();
		keys(ed, "#5");
		PixelEditCanvas pe = (PixelEditCanvas) Emulator.waitFor(PPM.dsp, PixelEditCanvas.class, 5000);
		// Each '1' lowers the alpha by one: 255 - 128 = 127.
		for (int i = 0; i < 128; i++) key(pe, '1');
		key(pe, -6);
		Emulator.waitFor(PPM.dsp, EditorCanvas.class, 5000);
		assertEquals(127, alpha());
		ed.Clear();
		// The half-transparent black pasted over white gives grey at 62,62.
		fire(new int[] {60, 60});
		int c = px(62, 62);
		assertTrue(Integer.toHexString(c), c != BLACK && c != WHITE);
		// the Focus key opens the alpha editor on the whole image
		key(ed, -26);
		pe = (PixelEditCanvas) Emulator.waitFor(PPM.dsp, PixelEditCanvas.class, 5000);
		assertSame(EditorCanvas.I, P.saveimage);
		key(pe, -7);
		Emulator.waitFor(PPM.dsp, EditorCanvas.class, 5000);
		ed.Unselect();
		// copy is static and would carry into later tests.
		EditorCanvas.copy = false;
	}

	@Test
	public void k_brushOpenedInFileBrowserIsTheOnePenStamps() throws Exception {
		// The brush file is a UTF name, a width and a height as shorts, then one byte per cell,
		// row by row.
		DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(Emulator.root("c"), "b.ppb")));
		out.writeUTF("b");
		out.writeShort(3); // 3 x 1: set, clear, set
		out.writeShort(1);
		out.write(new byte[] {1, 0, 1});
		out.close();
		FileBrowser b = new FileBrowser("/c/");
		// openEntry is private, so it is reached by reflection.
		Method open = FileBrowser.class.getDeclaredMethod("openEntry", new Class[] {String.class});
		open.setAccessible(true);
		open.invoke(b, new Object[] {"b.ppb"});
		Emulator.waitFor(PPM.dsp, EditorCanvas.class, 5000);
		tool(0);
		fire(new int[] {40, 40});
		// The cells 1, 0, 1 stamp black, white, black at 40..42.
		assertEquals(BLACK, px(40, 40));
		assertEquals(WHITE, px(41, 40));
		assertEquals(BLACK, px(42, 40));
		EditorCanvas.brsmode = 0;
	}

	@Test
	public void l_scriptLoopVariableLikeTheWidth() throws Exception {
		// the loop variable wy starts like w, the image width, in the last coordinate
		String s = "create 60 40;fordrawrect wy 0 20 10 0 wy w 5";
		Image i = new ImageScript(new ByteArrayInputStream(s.getBytes())).drawAPS();
		assertEquals(BLACK, ImageUtils.get(i, 30, 20));
	}

	static int alpha() {
		int[] a = new int[1];
		// The top-left pixel of the newest buffer, buf[bufID - 1]. The unsigned shift gives the
		// alpha as 0..255.
		EditorCanvas.buf[EditorCanvas.bufID - 1].getRGB(a, 0, 1, 0, 0, 1, 1);
		return a[0] >>> 24;
	}
}
