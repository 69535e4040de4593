/*
 * These tests bring camera and video frames into the paint editor, which is started once for the
 * class, and they run in name order. Test a reaches the camera form both by a raw key code and
 * through the Tools menu, and checks that the same editor comes back holding a 176 x 144 snapshot.
 * Test b writes a video file, opens it from the browser and follows its player through start,
 * seeks and pause. A second FIRE then takes the frame, after which the player and the file
 * connection must be closed.
 */
package app.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import Main.L;
import Main.PPM;
import app.image.EditorCanvas;
import harness.Emulator;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Camera and video frames into the paint editor, with the media stand-ins in place. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MediaTest {
	@BeforeClass
	public static void start() throws Exception {
		Emulator.startEditor();
	}

	@Test
	public void a_cameraFromKeyAndToolsMenuTakesASnapshotIntoTheEditor() throws Exception {
		// The editor starts at 20 x 10, so the 176 x 144 size checked afterwards shows the
		// snapshot replaced it.
		PPM.midlet.ed.create(20, 10);
		show(PPM.midlet.ed);
		// Key code -34 opens the camera form, titled L.str[6]; its command L.str[4] returns to the
		// editor.
		Emulator.key(PPM.midlet.ed, -34);
		Form form = (Form) Emulator.waitFor(PPM.dsp, Form.class, 5000);
		assertEquals(L.str[6], form.getTitle());
		Emulator.command(form, L.str[4]);
		Emulator.waitFor(PPM.dsp, EditorCanvas.class, 5000);

		MainMenu menu = new MainMenu((byte) 1, PPM.midlet.ed, EditorCanvas.I);
		show(menu);
		// Three DOWNs from the first item reach the fourth, Tools.
		for (int i = 0; i < 3; i++) Emulator.key(menu, Emulator.DOWN);
		Emulator.key(menu, Emulator.FIRE); // Tools
		MainMenu tools = nextMenu(menu);
		// Four DOWNs reach the fifth item, Camera.
		for (int i = 0; i < 4; i++) Emulator.key(tools, Emulator.DOWN);
		Emulator.key(tools, Emulator.FIRE); // Camera
		form = (Form) Emulator.waitFor(PPM.dsp, Form.class, 5000);
		Emulator.command(form, L.str[7]);
		Emulator.command(form, L.str[8]);
		assertSame(PPM.midlet.ed, Emulator.waitFor(PPM.dsp, EditorCanvas.class, 5000));
		assertEquals(176, EditorCanvas.I.getWidth());
		assertEquals(144, EditorCanvas.I.getHeight());
	}

	@Test
	public void b_videoFromTheBrowserPlaysSeeksAndFireTakesItsFrame() throws Exception {
		File dir = new File(Emulator.root("c"), "video");
		dir.mkdirs();
		FileOutputStream out = new FileOutputStream(new File(dir, "v.3gp"));
		// The bytes are all zeros; only the file's length feeds the duration.
		out.write(new byte[160000]); // about 10 s by the stand-in's estimate
		out.close();
		PPM.midlet.ed.create(20, 10);
		FileBrowser browser = new FileBrowser("/c/video/");
		// Lists the folder at once, so FIRE opens v.3gp without waiting for a paint.
		browser.update();
		show(browser);
		Emulator.key(browser, Emulator.FIRE);
		VideoPlayerCanvas canvas = (VideoPlayerCanvas) Emulator.waitFor(PPM.dsp, VideoPlayerCanvas.class, 5000);
		Field f = VideoPlayerCanvas.class.getDeclaredField("p");
		f.setAccessible(true);
		Player p = (Player) f.get(canvas);
		for (int i = 0; i < 200 && p.getState() != Player.STARTED; i++) Thread.sleep(25);
		assertEquals(Player.STARTED, p.getState());

		// played a moment first: a seek back to exactly 0 is ignored
		Thread.sleep(100);
		long t = p.getMediaTime();
		Emulator.key(canvas, Emulator.RIGHT);
		// Media time is in microseconds, so RIGHT moved at least 2 s forward.
		assertTrue(p.getMediaTime() >= t + 2000000);
		Emulator.key(canvas, Emulator.LEFT);
		assertTrue(p.getMediaTime() < t + 1000000);

		Emulator.key(canvas, Emulator.FIRE);
		// The first FIRE stops playback, which leaves the player PREFETCHED rather than closed.
		assertEquals(Player.PREFETCHED, p.getState());
		Emulator.key(canvas, Emulator.FIRE);
		assertSame(PPM.midlet.ed, Emulator.waitFor(PPM.dsp, EditorCanvas.class, 5000));
		assertEquals(176, EditorCanvas.I.getWidth());
		assertEquals(Player.CLOSED, p.getState());
		f = VideoPlayerCanvas.class.getDeclaredField("fc");
		f.setAccessible(true);
		assertFalse("file released", ((FileConnection) f.get(canvas)).isOpen());
	}

	/**
	 * Polls for up to 5 s for a MainMenu other than the one already shown.
	 */
	static MainMenu nextMenu(Displayable old) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			Displayable d = PPM.dsp.getCurrent();
			if (d != old && d instanceof MainMenu) return (MainMenu) d;
			Thread.sleep(25);
		}
		throw new AssertionError("menu not shown");
	}

	static void show(Displayable d) throws InterruptedException {
		PPM.dsp.setCurrent(d);
		// setCurrent does not wait for the switch, so this polls for up to 5 s and returns quietly
		// if the screen never appears.
		for (int i = 0; i < 200 && PPM.dsp.getCurrent() != d; i++) Thread.sleep(25);
	}
}
