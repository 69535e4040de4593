package harness;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * Starts a MIDlet of this repo in MicroEmulator without a window (PLAN.md test recipe) and
 * drives its screens through their key handlers.
 */
public class Emulator {
	/**
	 * The MIDP key codes that MicroEmulator sends for the game and soft keys.
	 */
	public static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	static {
		// Each test class runs in its own JVM and gets a phone of its own.
		File home = new File(System.getProperty("user.home"), "run" + System.nanoTime());
		// nanoTime keeps the folders of separate runs apart. user.home is set here, in the static
		// block.
		home.mkdirs();
		System.setProperty("user.home", home.getAbsolutePath());
	}

	public static File home() {
		return new File(System.getProperty("user.home"));
	}

	/** The JSR-75 root folder "c/" of the phone's file system. */
	public static File root(String name) {
		// MicroEmulator's file system implementation keeps each root as a folder here.
		File f = new File(home(), ".microemulator/filesystem/" + name);
		f.mkdirs();
		return f;
	}

	public static void start(final String midlet, String jad) {
		// Roots exist before start, so the phone lists them.
		root("c");
		root("e");
		// The system class loader makes the test see the same static classes, such as PPM.dsp, as
		// the MIDlet.
		final String[] args = { "--appclassloader", "system", "--impl", "org.microemu.cldc.file.FileSystem",
				midlet, "--propertiesjad", new File(jad).getAbsolutePath() };
		Thread t = new Thread() {
			public void run() {
				org.microemu.app.Headless.main(args);
			}
		};
		// A daemon thread lets the JVM exit when the tests finish.
		t.setDaemon(true);
		t.start();
	}

	/** Starts the paint editor and goes through the first start (language, skin) to the top menu. */
	public static Displayable startEditor() throws Exception {
		start("Main.PPM", "001_app/paint.jad");
		// Waits for up to 200 x 50 ms = 10 s. waitFor also copes with a null display.
		for (int i = 0; i < 200 && Main.PPM.dsp == null; i++) Thread.sleep(50);
		key(waitFor(Main.PPM.dsp, app.settings.LanguageScreen.class, 10000), FIRE);
		key(waitFor(Main.PPM.dsp, app.settings.SkinScreen.class, 10000), FIRE);
		return waitFor(Main.PPM.dsp, app.cache.MainMenu.class, 10000);
	}

	/** Waits until the current screen is of the given class and returns it. */
	public static Displayable waitFor(Display display, Class type, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			// display may still be null while the MIDlet starts.
			Displayable d = display == null ? null : display.getCurrent();
			if (d != null && type.isInstance(d)) return d;
			Thread.sleep(50);
		}
		throw new AssertionError("screen " + type.getName() + " not shown; current: "
				+ (display == null || display.getCurrent() == null ? null : display.getCurrent().getClass().getName()));
	}

	/** A key on the display's event thread, in turn with paints, as the device sends it. */
	public static void keyInTurn(javax.microedition.lcdui.Display display, final Displayable screen, final int code) throws Exception {
		// Arrays carry the result and any error out of the Runnable to the test thread.
		final Exception[] err = new Exception[1];
		final boolean[] done = new boolean[1];
		display.callSerially(new Runnable() {
			public void run() {
				try {
					key(screen, code);
				} catch (Exception e) {
					err[0] = e;
				}
				done[0] = true;
			}
		});
		// Waits for at least 5000 x 2 ms for the key to be handled.
		for (int i = 0; i < 5000 && !done[0]; i++) Thread.sleep(2);
		if (err[0] != null) throw err[0];
		if (!done[0]) throw new AssertionError("key " + code + " not handled");
	}

	/** Presses and releases a key on a Canvas, as the device does. */
	public static void key(Displayable screen, int code) throws Exception {
		// Press, then release, so screens that act on either one see the key.
		call(screen, "keyPressed", code);
		call(screen, "keyReleased", code);
	}

	/** Fires the screen's command with this label, as a soft key does. */
	public static void command(Displayable screen, String label) throws Exception {
		command(screen, label, 0);
	}

	/** Fires the screen's first command of this type, as a soft key does. */
	public static void command(Displayable screen, int type) throws Exception {
		command(screen, null, type);
	}

	private static void command(Displayable screen, String label, int type) throws Exception {
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
		commands.setAccessible(true);
		listener.setAccessible(true);
		Vector v = (Vector) commands.invoke(screen);
		for (int i = 0; i < v.size(); i++) {
			Command c = (Command) v.elementAt(i);
			// A label matches by text, otherwise by type. Only the first match fires.
			if (label == null ? c.getCommandType() == type : c.getLabel().equals(label)) {
				((CommandListener) listener.invoke(screen)).commandAction(c, screen);
				return;
			}
		}
		throw new AssertionError("no command " + (label == null ? "of type " + type : label));
	}

	private static void call(Object screen, String name, int code) throws Exception {
		// Walks up the superclasses, since keyPressed may be declared in a parent. A screen
		// without the method gets no key.
		for (Class c = screen.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Method m = c.getDeclaredMethod(name, new Class[] { int.class });
				m.setAccessible(true);
				m.invoke(screen, new Object[] { new Integer(code) });
				return;
			} catch (NoSuchMethodException e) {
			}
		}
	}
}
