/*
 * Takes the place of MicroEmulator 2.0.4's javax.microedition.media.Manager (JSR-135), whose
 * createPlayer(String) returns null and whose players give no controls; only the members the
 * project calls are here. Every player is a DevicePlayer: file:// locators are read through
 * JSR-75 and typed by their extension, capture://video is a camera, capture://audio a microphone
 * (?encoding=amr records AMR, otherwise WAV); the devices are plain stand-ins.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import org.microemu.MIDletBridge;

public final class Manager {
	private static final String[] EXTENSIONS = {".wav", ".wave", ".mp3", ".mid", ".midi", ".kar", ".amr", ".aac",
			".m4a", ".wma", ".imy", ".bas", ".3gp", ".mp4", ".wmv", ".mpeg", ".mpg"};
	private static final String[] TYPES = {"audio/x-wav", "audio/x-wav", "audio/mpeg", "audio/midi", "audio/midi",
			"audio/midi", "audio/amr", "audio/aac", "audio/m4a", "audio/x-ms-wma", "audio/imy", "audio/bas",
			"video/3gpp", "video/mp4", "video/x-ms-wmv", "video/mpeg", "video/mpeg"};

	public static Player createPlayer(String locator) throws IOException, MediaException {
		String l = locator.toLowerCase();
		String type = null;
		if (l.startsWith("capture://video"))
			type = "video/raw";
		else if (l.startsWith("capture://audio"))
			type = l.indexOf("encoding=amr") > 0 ? "audio/amr" : "audio/x-wav";
		else if (l.startsWith("file://"))
			for (int i = 0; i < EXTENSIONS.length; i++)
				if (l.endsWith(EXTENSIONS[i]))
					type = TYPES[i];
		if (type == null)
			throw new MediaException("cannot play " + locator);
		return add(new DevicePlayer(locator, null, type));
	}

	public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
		for (int i = 0; i < TYPES.length; i++)
			if (TYPES[i].equals(type))
				return add(new DevicePlayer(null, stream, type));
		throw new MediaException("cannot play " + type);
	}

	// As the host's Manager does, so the host closes the player when the MIDlet ends.
	private static Player add(Player player) {
		MIDletBridge.addMediaPlayer(player);
		return player;
	}
}
