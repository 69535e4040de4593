package app.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import Main.P;
import Main.PPM;
import app.cache.MainMenu;
import harness.Emulator;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import ui.EffectMenuCanvas;

/**
 * The effects list (Tools, Effects) in the running editor, one test per effect group, each effect
 * chosen with RIGHT, set with its keys and applied with Fire on a small picture of known pixels.
 */
public class EffectListTest {
	/**
	 * Six distinct colours for a 3 x 2 picture, so every position can be told apart.
	 */
	static final int A = 0xFF102030, B = 0xFF405060, C = 0xFF708090, D = 0xFFA0B0C0, E = 0xFFD0E0F0, F = 0xFF0A1A2A;

	@BeforeClass
	public static void start() throws Exception {
		Emulator.startEditor();
	}

	/** A new picture in the editor, w pixels wide, holding p. */
	static void picture(int w, int[] p) {
		PPM.midlet.ed.create(w, p.length / w);
		// 20 is Graphics.TOP | LEFT, which puts the picture at 0,0.
		EditorCanvas.G.drawImage(Image.createRGBImage(p, w, p.length / w, false), 0, 0, 20);
	}

	static int[] pixels(Image i) {
		int w = i.getWidth(), h = i.getHeight();
		int[] p = new int[w * h];
		i.getRGB(p, 0, w, 0, 0, w, h);
		return p;
	}

	/**
	 * Waits for a screen other than old, because Tools opens another MainMenu and the type alone
	 * cannot tell the two apart.
	 */
	static Displayable shown(Displayable old, Class type) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			Displayable d = PPM.dsp.getCurrent();
			if (d != old && type.isInstance(d)) return d;
			Thread.sleep(25);
		}
		throw new AssertionError(type.getName() + " not shown");
	}

	/** The editor's menu (as # # opens it) on source, then Tools, then Effects. */
	static EffectMenuCanvas effects(Image source) throws Exception {
		Displayable menu = new MainMenu((byte) 1, PPM.midlet.ed, source);
		PPM.dsp.setCurrent(menu);
		while (PPM.dsp.getCurrent() != menu) Thread.sleep(25);
		// Three DOWNs and FIRE pick Tools, then three more and FIRE pick Effects.
		for (int row = 0; row < 2; row++) {
			for (int i = 0; i < 3; i++) Emulator.key(menu, Emulator.DOWN);
			Emulator.key(menu, Emulator.FIRE);
			menu = shown(menu, row == 0 ? MainMenu.class : EffectMenuCanvas.class);
		}
		return (EffectMenuCanvas) menu;
	}

	static void keys(Displayable d, int code, int times) throws Exception {
		for (int i = 0; i < times; i++) Emulator.key(d, code);
	}

	/** Applies effect number index to the picture, after pressing key times; returns the result. */
	static int[] apply(int w, int[] src, int index, int key, int times) throws Exception {
		// No preview, so FIRE applies the effect without waiting.
		P.isEfView = false;
		picture(w, src);
		EffectMenuCanvas list = effects(EditorCanvas.I);
		keys(list, Emulator.RIGHT, index);
		keys(list, key, times);
		Emulator.key(list, Emulator.FIRE);
		return pixels(EditorCanvas.I);
	}

	static int[] grey(int n, int dot) {
		int[] p = new int[n * n];
		for (int i = 0; i < p.length; i++) p[i] = 0xFF646464;
		// The centre pixel, index 12 for n = 5, gets the dot. All other pixels are 100.
		p[p.length / 2] = 0xFF000000 | dot * 0x010101;
		return p;
	}

	@Test
	public void colourEffects() throws Exception {
		int[] src = { 0xFF10A0E0, 0xFF808080 };
		assertEquals(0xFFEF5F1F, apply(2, src, 1, 0, 0)[0]); // negative
		// (0x10 + 0xA0 + 0xE0) / 3 = 400 / 3 = 133 = 0x85.
		assertEquals(0xFF858585, apply(2, src, 0, 0, 0)[0]); // grayscale
		// solarize: up to 191 a channel stays, above it falls (224 -> 94); 160 must not spill
		assertEquals(0xFF10A05E, apply(2, src, 9, 0, 0)[0]);
		// 0x10 ^ 0x10 = 0, 0xA0 ^ 0x10 = 0xB0, 0xE0 ^ 0x10 = 0xF0.
		assertEquals(0xFF00B0F0, apply(2, src, 12, Emulator.UP, 16)[0]); // XOR 16
		assertEquals(0xFFEFA0E0, apply(2, src, 10, '1', 1)[0]); // invert red
		assertEquals(0xFF10A5E0, apply(2, src, 21, Emulator.UP, 5)[0]); // brightness green +5
		int[] less = apply(2, src, 11, Emulator.UP, 128); // saturation - by half
		assertEquals(0xFF4B92B2, less[0]);
		// A grey pixel has no saturation to lose.
		assertEquals(0xFF808080, less[1]);
	}

	@Test
	public void convolutionEffects() throws Exception {
		// 5x5 grey 100 with 200 in the middle (index 12); 7 is above it, 11 left of it, 6 diagonal
		int[] p = apply(5, grey(5, 200), 28, 0, 0); // blur 2 (gaussian)
		// These match a 1 2 1 kernel: 100 + 100 x 4 / 16 = 125, 100 + 100 x 2 / 16 = 112, and 100
		// + 100 / 16 = 106.
		assertEquals(125, p[12] & 0xFF);
		assertEquals(112, p[7] & 0xFF);
		assertEquals(106, p[6] & 0xFF);
		p = apply(5, grey(5, 200), 29, 0, 0); // sharpen
		assertEquals(255, p[12] & 0xFF);
		assertEquals(0, p[7] & 0xFF);
		// The diagonal keeps 100, so the kernel leaves diagonals out.
		assertEquals(100, p[6] & 0xFF);
		p = apply(5, grey(5, 200), 31, 0, 0); // edges 2: flat parts go black
		assertEquals(255, p[12] & 0xFF);
		assertEquals(0, p[7] & 0xFF);
		p = apply(5, grey(5, 200), 32, 0, 0); // motion blur, horizontal
		// 100 + 100 / 3 = 133, a 3-wide horizontal mean.
		assertEquals(133, p[11] & 0xFF);
		assertEquals(100, p[7] & 0xFF);
		// (8 x 100 + 200) / 9 = 111.
		assertEquals(111, apply(5, grey(5, 200), 27, 0, 0)[12] & 0xFF); // blur 1, 3x3 box
	}

	@Test
	public void geometryEffects() throws Exception {
		int[] src = { A, B, C, D, E, F }; // 3x2
		// One UP per degree. The picture becomes 2 x 3, and its top row is D, A.
		int[] p = apply(3, src, 16, Emulator.UP, 90); // rotate 90 clockwise
		assertEquals(2, EditorCanvas.I.getWidth());
		assertEquals(3, EditorCanvas.I.getHeight());
		assertEquals(2, EditorCanvas.srcX);
		assertEquals(3, EditorCanvas.srcY);
		assertEquals(D, p[0]);
		assertEquals(A, p[1]);
		assertEquals(C, p[5]);
		p = apply(3, src, 36, 0, 0); // mirror left to right
		assertEquals(C, p[0]);
		assertEquals(D, p[5]);
		// '7' switches the mirror to vertical.
		p = apply(3, src, 36, '7', 1); // mirror top to bottom
		assertEquals(D, p[0]);
		assertEquals(C, p[5]);
		// Ten UPs give 5 degrees, so each UP is half a degree. The width grows from 3 to 4.
		p = apply(3, src, 34, Emulator.UP, 10); // shear horizontal by 5 degrees
		assertEquals(4, EditorCanvas.I.getWidth());
		assertEquals(4, EditorCanvas.srcX);
		assertEquals(A, p[0]);
	}

	@Test
	public void distortionEffects() throws Exception {
		int[] src = new int[256]; // 16x16, pixel (x, y) holds x * 16 in red and y * 16 in green
		for (int i = 0; i < 256; i++) src[i] = 0xFF000000 | (i % 16) << 20 | (i / 16) << 12;
		int[] p = apply(16, src, 37, Emulator.UP, 200); // bulge, full strength
		// Near the centre, pixels come from closer in: 10 takes 9, 4 takes 6. The corner stays.
		assertEquals(src[8 * 16 + 9], p[8 * 16 + 10]);
		assertEquals(src[8 * 16 + 6], p[8 * 16 + 4]);
		assertEquals(src[8 * 16 + 8], p[8 * 16 + 8]);
		assertEquals(src[0], p[0]);
		p = apply(16, src, 17, 0, 0); // diffuse: each pixel comes from at most 2 pixels away
		int moved = 0;
		for (int i = 0; i < 256; i++) {
			assertTrue(Math.abs(((p[i] >> 20) & 15) - i % 16) <= 2 && Math.abs(((p[i] >> 12) & 15) - i / 16) <= 2);
			if (p[i] != src[i]) moved++;
		}
		assertTrue(moved > 64);
		assertEquals(0xFFFF0000, apply(16, src, 38, 0, 0)[0]); // Julia: the corner escapes at once
	}
}
