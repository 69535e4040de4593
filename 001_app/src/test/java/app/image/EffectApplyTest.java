/*
 * Checks that effects change the right pixels when they are applied from the running editor's
 * effects list, reusing EffectListTest's start, picture and menu helpers. Each test first draws a
 * picture of known pixels into EditorCanvas.I. It then drives the effects list or the tool palette
 * with emulated keys and compares every pixel with the value computed here. Private members of
 * EffectMenuCanvas and EditorCanvas are reached by reflection. The tests share static editor
 * state: the mark, tbuf, P.snx/P.sny and the tool parameters, which each test sets for itself.
 */
package app.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import Main.P;
import Main.PPM;
import harness.Emulator;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import ui.EffectMenuCanvas;

/**
 * Applying effects with live preview and with a marked part, and the filter brush and warp zoom
 * tools, which must change only the pixels under the tool.
 */
public class EffectApplyTest {
	@BeforeClass
	public static void start() throws Exception {
		EffectListTest.start();
	}

	/**
	 * Each pixel encodes its position: red is 3*x, green is 5*y and blue is 0x40, because * binds
	 * before << and << before |. Every pixel of a 64x48 picture therefore differs, since 3*63=189
	 * and 5*47=235 both fit in a byte; in a picture 3 wide, index 2 gives 0xFF060040.
	 */
	static int[] known(int w, int h) {
		int[] p = new int[w * h];
		for (int i = 0; i < p.length; i++) p[i] = 0xFF000000 | (i % w) * 3 << 16 | (i / w) * 5 << 8 | 0x40;
		return p;
	}

	/**
	 * Flips the three colour channels and keeps alpha, e.g. 0xFF000040 becomes 0xFFFFFFBF.
	 */
	static int neg(int c) {
		return c ^ 0xFFFFFF;
	}

	/** Waits for the list's live preview to show expected at pixel 0. */
	static void awaitPreview(EffectMenuCanvas list, int expected) throws Exception {
		// The preview image is private, so it is read by reflection; the loop polls about five
		// seconds, repainting each time so the list builds its preview.
		Field f = EffectMenuCanvas.class.getDeclaredField("preview");
		f.setAccessible(true);
		for (int i = 0; i < 200; i++) {
			list.repaint();
			Image im = (Image) f.get(list);
			if (im != null && EffectListTest.pixels(im)[0] == expected) return;
			Thread.sleep(25);
		}
		throw new AssertionError("preview not shown");
	}

	@Test
	public void fiveAppliesAndStaysSoTheNextEffectWorksOnTheResult() throws Exception {
		P.isEfView = true;
		int[] src = known(3, 2);
		EffectListTest.picture(3, src);
		EffectMenuCanvas list = EffectListTest.effects(EditorCanvas.I);
		// P.isEfView is set above so that the list shows a preview; '5' then applies the effect
		// and leaves the list open.
		Emulator.key(list, Emulator.RIGHT); // negative
		awaitPreview(list, neg(src[0]));
		Emulator.key(list, '5');
		assertEquals(neg(src[0]), EffectListTest.pixels(EditorCanvas.I)[0]);
		// From the negative, 35 more RIGHT presses reach the mirror; mirroring a 3-wide row puts
		// pixel 2 at pixel 0, still negated.
		EffectListTest.keys(list, Emulator.RIGHT, 35); // mirror, of the negative
		awaitPreview(list, neg(src[2]));
		Emulator.key(list, Emulator.FIRE);
		assertEquals(neg(src[2]), EffectListTest.pixels(EditorCanvas.I)[0]);
	}

	@Test
	public void withAMarkOnlyTheMarkedPartChanges() throws Exception {
		P.isEfView = false;
		int[] src = known(8, 6);
		EffectListTest.picture(8, src);
		EditorCanvas.mark = true;
		// The mark is a 4x3 cut from 2,1; P.snx/P.sny give its place in the image, so only x 2..5
		// and y 1..3 may change.
		EditorCanvas.tbuf = Image.createImage(EditorCanvas.I, 2, 1, 4, 3, 0);
		P.snx = 2;
		P.sny = 1;
		try {
			EffectMenuCanvas list = EffectListTest.effects(EditorCanvas.tbuf);
			Emulator.key(list, Emulator.RIGHT);
			Emulator.key(list, '5'); // negative, stay
			Emulator.key(list, Emulator.LEFT);
			Emulator.key(list, Emulator.FIRE); // grayscale of the negative
			int[] p = EffectListTest.pixels(EditorCanvas.I);
			assertEquals(48, p.length);
			for (int i = 0; i < 48; i++) {
				int x = i % 8, y = i / 8, n = neg(src[i]);
				// Grey is the integer mean of the negated channels, written back to all three.
				int g = (((n >> 16) & 255) + ((n >> 8) & 255) + (n & 255)) / 3;
				boolean in = x >= 2 && x < 6 && y >= 1 && y < 4;
				assertEquals("pixel " + x + "," + y, in ? 0xFF000000 | g * 0x010101 : src[i], p[i]);
			}
		} finally {
			// Runs even on failure, so later tests do not inherit the mark.
			PPM.midlet.ed.Unselect();
		}
	}

	/** Picks tool number tool in the tool list, pressing key times there first. */
	static void tool(int tool, int key, int times) throws Exception {
		EffectMenuCanvas tools = new EffectMenuCanvas(PPM.midlet.ins, PPM.midlet.ed.instrum, 1);
		// Adding 22 keeps the count non-negative as the palette wraps over 22 tools, e.g. from
		// tool 21 to tool 11 takes (11-21+22)%22 = 12 presses.
		EffectListTest.keys(tools, Emulator.RIGHT, (tool - EditorCanvas.inst + 22) % 22);
		EffectListTest.keys(tools, key, times);
		Emulator.key(tools, Emulator.FIRE);
		assertEquals(tool, EditorCanvas.inst);
	}

	/** Moves the editor's cursor to x, y (as a drag does) and presses Fire. */
	static void fireAt(int x, int y) throws Exception {
		// pointerDragged is not public, so reflection calls it to place the cursor before Fire.
		Method m = EditorCanvas.class.getDeclaredMethod("pointerDragged", new Class[] { int.class, int.class });
		m.setAccessible(true);
		m.invoke(PPM.midlet.ed, new Object[] { new Integer(x), new Integer(y) });
		Emulator.key(PPM.midlet.ed, Emulator.FIRE);
	}

	@Test
	public void filterBrushChangesOnlyTheSquareUnderTheCursor() throws Exception {
		int[] src = known(64, 48);
		EffectListTest.picture(64, src);
		EditorCanvas.blur = 5;
		EditorCanvas.efctr = 0;
		tool(11, '3', 1); // second entry of the brush list: negative
		fireAt(30, 30);
		int[] p = EffectListTest.pixels(EditorCanvas.I);
		for (int i = 0; i < p.length; i++) {
			int x = i % 64, y = i / 64;
			// With blur 5 the expected square is 28..32 on both axes around the 30,30 cursor.
			boolean in = x >= 28 && x <= 32 && y >= 28 && y <= 32;
			assertEquals("pixel " + x + "," + y, in ? neg(src[i]) : src[i], p[i]);
		}
	}

	@Test
	public void warpZoomChangesOnlyTheCircleAndMagnifiesIt() throws Exception {
		int[] src = known(64, 48);
		EffectListTest.picture(64, src);
		EditorCanvas.wZ = 13;
		tool(21, '9', 7); // strongest zoom
		// The first Fire sets the centre; the second, 8 pixels away, bounds a circle of radius 8,
		// and every pixel with dx²+dy² >= 64 must stay unchanged.
		fireAt(30, 30);
		fireAt(38, 30);
		int[] p = EffectListTest.pixels(EditorCanvas.I);
		int changed = 0;
		for (int i = 0; i < p.length; i++) {
			int dx = i % 64 - 30, dy = i / 64 - 30;
			if (p[i] != src[i]) changed++;
			if (dx * dx + dy * dy >= 64) assertEquals(src[i], p[i]);
		}
		assertTrue(changed > 100);
		assertEquals(src[30 * 64 + 30], p[30 * 64 + 30]);
		// Magnification: the centre keeps its pixel, while 4 pixels right shows what lay 3 pixels
		// right.
		assertEquals(src[30 * 64 + 33], p[30 * 64 + 34]);
	}
}
