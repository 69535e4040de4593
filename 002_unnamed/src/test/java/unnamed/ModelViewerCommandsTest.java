/*
 * Loads a model built by ModelViewerOpenTest.bytes into the viewer, runs the viewer on its own
 * thread, and checks its private fields, read by reflection through get, after number keys,
 * arrows, held keys and commands. It then captures a GIF into c/ and opens ImagePreview on the
 * viewer's buffer. Finally key 5 returns to the browser that was passed to load.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ftpmid.FtpMid;
import harness.Emulator;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;

import org.junit.Test;

/** The viewer's keys and commands on a model with motion. */
public class ModelViewerCommandsTest {
	@Test
	public void keysAndCommandsChangeTheViewAndCapture() throws Exception {
		FileBrowser b = MenuDriver.start();
		MenuDriver.open("c/");
		final ModelViewer v = FtpMid.mbv;
		FtpMid.dsp.setCurrent(v);
		v.load(ModelViewerOpenTest.bytes("MB", 30), ModelViewerOpenTest.bytes("MT", 30), null, b);
		// The thread runs the motion, so frameIndex can advance once motionCommand is given.
		new Thread(v).start();

		key(v, '6', '6', '4', '2', '2', '2', '8', '7', '*');
		// The presses cancel in pairs: 6, 6, 4 nets one step of 10, and 2, 2, 2, 8 nets two steps,
		// or 20.
		assertEquals(10, get(v, "offsetX"));
		assertEquals(20, get(v, "offsetY"));
		assertEquals(4096 + 64, get(v, "scaleX"));
		assertEquals(20, get(v, "rotX"));
		key(v, Emulator.UP, Emulator.UP, Emulator.LEFT);
		// Two UP presses take rotX from 20 down by 40 to -20, which wraps to 4076.
		assertEquals(4096 - 20, get(v, "rotX")); // wraps into 0..4095
		assertEquals(-20, get(v, "rotY"));
		v.keyRepeated('9'); // held keys take the larger steps
		v.keyRepeated('3');
		assertEquals(4096 + 64 - 256, get(v, "scaleZ"));
		assertEquals(80, get(v, "rotY"));

		v.commandAction(ModelViewer.lightCommand, v);
		v.commandAction(ModelViewer.perspectiveCommand, v);
		assertEquals(1, get(v, "lightOn"));
		assertEquals(1, get(v, "perspective"));
		v.commandAction(ModelViewer.motionCommand, v);
		// Polls until the motion has moved past frame 0, so the next light command is given while
		// the motion runs.
		ModelViewerOpenTest.waitFor(new ModelViewerOpenTest.Check() {
			public boolean ok() {
				return get(v, "frameIndex") > 0;
			}
		});
		// The light command toggles, so a second one switches the light back off.
		v.commandAction(ModelViewer.lightCommand, v);
		assertEquals(0, get(v, "lightOn"));

		// GIF capture: start, two frames, save into the current folder
		File[] before = Emulator.root("c").listFiles();
		key(v, '0', -36, -36, -8);
		File[] after = Emulator.root("c").listFiles();
		// Exactly one new file must appear; the loop then checks that each .gif begins with the
		// GIF89a signature.
		assertEquals(before.length + 1, after.length);
		for (int i = 0; i < after.length; i++)
			if (after[i].getName().endsWith(".gif")) {
				byte[] head = new byte[6];
				FileInputStream in = new FileInputStream(after[i]);
				in.read(head);
				in.close();
				// ISO-8859-1 maps each byte to one char, so the six header bytes compare exactly.
				assertEquals("GIF89a", new String(head, "ISO-8859-1"));
			}

		v.commandAction(ModelViewer.captureCommand, v);
		ImagePreview p = (ImagePreview) Emulator.waitFor(FtpMid.dsp, ImagePreview.class, 5000);
		// The form keeps the viewer as the screen to return to and its buffer as the image to
		// save.
		assertSame(v, p.returnScreen);
		assertSame(v.buffer, p.sourceImage);
		// The form is left open, so the viewer is made current again and waited for before key 5
		// is sent.
		FtpMid.dsp.setCurrent(v);
		Emulator.waitFor(FtpMid.dsp, ModelViewer.class, 5000);
		key(v, '5');
		assertSame(b, Emulator.waitFor(FtpMid.dsp, FileBrowser.class, 5000));
	}

	static void key(ModelViewer v, int... codes) throws Exception {
		for (int i = 0; i < codes.length; i++) Emulator.key(v, codes[i]);
	}

	static int get(ModelViewer v, String name) {
		try {
			Field f = ModelViewer.class.getDeclaredField(name);
			f.setAccessible(true);
			Object o = f.get(v);
			// Booleans become 1 or 0 so flags compare like int fields; any other type fails the
			// Integer cast. Errors are rethrown unchecked so that Check.ok, which declares no
			// exceptions, can call get.
			return o instanceof Boolean ? (((Boolean) o).booleanValue() ? 1 : 0) : ((Integer) o).intValue();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
