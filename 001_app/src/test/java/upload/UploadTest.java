package upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import Main.Config;
import Main.L;
import Main.P;
import Main.PPM;
import app.cache.MainMenu;
import app.image.EditorCanvas;
import dialogs.SaveScreen;
import gallery.GalleryServer;
import harness.Emulator;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Gallery upload from the folder pick, against the stand-in gallery on 127.0.0.1 over HTTPS, with
 * a key made by the JDK's keytool for this run.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UploadTest {
	static GalleryServer server;
	static File folder = new File(Emulator.home(), "gallery");

	@BeforeClass
	public static void start() throws Exception {
		File ks = new File(Emulator.home(), "gallery.p12");
		Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
				"-genkeypair", "-keystore", ks.getPath(), "-storepass", "gallery", "-alias", "gallery", "-keyalg", "EC",
				"-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-validity", "2").inheritIO().start();
		assertEquals(0, keytool.waitFor());
		// Both stores point at the same file, so the phone's HTTPS client accepts the certificate
		// the server presents.
		for (String p : new String[] { "keyStore", "trustStore" }) { // the server's key, the phone's trust
			System.setProperty("javax.net.ssl." + p, ks.getPath());
			System.setProperty("javax.net.ssl." + p + "Password", "gallery");
		}
		server = new GalleryServer(0, folder);
		System.setProperty("gallery.host", "127.0.0.1:" + server.getPort() + "/");
		Emulator.startEditor();
		// Red with columns 0..4 blue, which is why test a expects blue at (4, 7) and red at (5,
		// 0).
		PPM.midlet.ed.create(12, 8);
		Graphics g = EditorCanvas.I.getGraphics();
		g.setColor(0xFF0000);
		g.fillRect(0, 0, 12, 8);
		g.setColor(0x0000FF);
		g.fillRect(0, 0, 5, 8);
	}

	@AfterClass
	public static void stop() {
		server.stop();
	}

	/** Editor menu → File → Save → Gallery, the user and password typed in, then Upload. */
	static UploadForm upload(String user) throws Exception {
		P.saveformat = 2; // PNG, true colour
		P.savequality = 1;
		MainMenu menu = new MainMenu((byte) 1, PPM.midlet.ed, EditorCanvas.I);
		PPM.dsp.setCurrent(menu);
		// setCurrent takes effect later, so this polls up to 100 x 50 ms for the menu before
		// sending keys to it.
		for (int i = 0; i < 100 && PPM.dsp.getCurrent() != menu; i++) Thread.sleep(50);
		Emulator.key(menu, Emulator.FIRE); // File
		MainMenu file = (MainMenu) next(menu, MainMenu.class);
		Emulator.key(file, Emulator.DOWN);
		Emulator.key(file, Emulator.DOWN);
		Emulator.key(file, Emulator.FIRE); // Save
		Displayable pick = next(file, SaveScreen.class);
		// -6 is Emulator.SOFT_LEFT.
		Emulator.key(pick, -6);
		Emulator.key(pick, Emulator.DOWN);
		Emulator.key(pick, Emulator.FIRE); // Gallery
		UploadForm form = (UploadForm) next(pick, UploadForm.class);
		Emulator.keyInTurn(PPM.dsp, form, Emulator.DOWN); // made current once, it takes keys
		((TextField) form.get(0)).setString(user);
		((TextField) form.get(1)).setString("secret");
		// The upload command is a private field, read by reflection and fired directly instead of
		// through a soft key; callers read field 2 right after this returns, so its result text
		// must be set by then.
		form.commandAction((Command) field(form, "uploadCommand"), form);
		return form;
	}

	/**
	 * getDeclaredField looks only in the object's own class, so the field must be declared there
	 * and not in a superclass.
	 */
	static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/**
	 * Waits until the current screen is both a new one and of the wanted type, up to about 5 s,
	 * then fails with an assertion.
	 */
	static Displayable next(Displayable old, Class type) throws Exception {
		for (int i = 0; i < 100 && (PPM.dsp.getCurrent() == old || !type.isInstance(PPM.dsp.getCurrent())); i++)
			Thread.sleep(50);
		assertTrue(type + " shown", type.isInstance(PPM.dsp.getCurrent()));
		return PPM.dsp.getCurrent();
	}

	@Test
	public void a_uploadStoresTheImageAndShowsItsLink() throws Exception {
		UploadForm form = upload("Вася");
		String link = ((TextField) form.get(2)).getString();
		assertEquals("https://127.0.0.1:" + server.getPort() + "/83.example/gallery/vasya/1.png", link);
		BufferedImage img = ImageIO.read(new File(folder, "vasya/1.png"));
		assertEquals(12, img.getWidth());
		assertEquals(0xFF0000FF, img.getRGB(4, 7));
		assertEquals(0xFFFF0000, img.getRGB(5, 0));
		assertArrayEquals(new String[] { "Вася", "secret" }, new String[] { Config.user, Config.pass });
	}

	@Test
	public void b_serverStoppedShowsTheFailure() throws Exception {
		server.stop();
		UploadForm form = upload("vasya");
		String text = ((TextField) form.get(2)).getString();
		assertTrue(text, text.endsWith(L.str[157]) && !text.startsWith("http"));
		// Test a stored exactly one image, so a count of 1 shows the failed upload wrote nothing
		// to the folder.
		assertEquals(1, new File(folder, "vasya").list().length);
	}
}
