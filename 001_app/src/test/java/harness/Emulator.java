package harness;

import java.io.File;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * Starts a MIDlet of this repo in MicroEmulator without a window (PLAN.md test recipe) and
 * drives its screens through their key handlers.
 */
public class Emulator {
	public static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	public static File home() {
		return new File(System.getProperty("user.home"));
	}

	/** The JSR-75 root folder "c/" of the phone's file system. */
	public static File root(String name) {
		File f = new File(home(), ".microemulator/filesystem/" + name);
		f.mkdirs();
		return f;
	}

	public static void start(final String midlet, String jad) {
		root("c");
		root("e");
		final String[] args = { "--appclassloader", "system", "--impl", "org.microemu.cldc.file.FileSystem",
				midlet, "--propertiesjad", new File(jad).getAbsolutePath() };
		Thread t = new Thread() {
			public void run() {
				org.microemu.app.Headless.main(args);
			}
		};
		t.setDaemon(true);
		t.start();
	}

	/** Waits until the current screen is of the given class and returns it. */
	public static Displayable waitFor(Display display, Class type, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			Displayable d = display == null ? null : display.getCurrent();
			if (d != null && type.isInstance(d)) return d;
			Thread.sleep(50);
		}
		throw new AssertionError("screen " + type.getName() + " not shown; current: "
				+ (display == null || display.getCurrent() == null ? null : display.getCurrent().getClass().getName()));
	}

	/** Presses and releases a key on a Canvas, as the device does. */
	public static void key(Displayable screen, int code) throws Exception {
		call(screen, "keyPressed", code);
		call(screen, "keyReleased", code);
	}

	private static void call(Object screen, String name, int code) throws Exception {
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
