/*
 * The player behind the Manager stand-in (JSR-135 Player, VolumeControl and MetaDataControl),
 * which MicroEmulator 2.0.4 lacks. Output and capture devices are stand-ins: nothing is sounded
 * or shown; the player keeps media time (it runs with wall time while STARTED, up to the
 * duration), the loop count and the volume, and sends PlayerListener events on its own thread.
 * The duration comes from the data: the WAV header, the AMR frames, the MIDI sequence, otherwise
 * an estimate at 128 kbit/s. Metadata: the ID3v1 tag's title, author and album, otherwise the
 * title from the file name.
 */
package javax.microedition.media;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.media.control.MetaDataControl;
import javax.microedition.media.control.VolumeControl;
import javax.sound.midi.MidiSystem;

import org.microemu.MIDletBridge;

class DevicePlayer implements Player, VolumeControl, MetaDataControl, Runnable {
	// Payload bytes of an AMR-NB frame by frame type; each frame holds 20 ms.
	private static final int[] AMR_FRAME = {12, 13, 15, 17, 19, 20, 26, 31, 5, 0, 0, 0, 0, 0, 0, 0};

	private String locator;
	private InputStream stream;
	private String type;
	private boolean capture;
	private int state = UNREALIZED;
	private long duration = TIME_UNKNOWN;
	// Media time at the last start, seek or stop, and the wall time (ms) of that moment.
	private long time;
	private long since;
	private int loopCount = 1;
	private int loopsLeft = 1;
	private int level = 100;
	private boolean muted;
	private Vector keys = new Vector();
	private Vector values = new Vector();
	private Control video;
	private Control record;
	private Vector listeners = new Vector();
	private Vector events = new Vector();

	DevicePlayer(String locator, InputStream stream, String type) {
		this.locator = locator;
		this.stream = stream;
		this.type = type;
		capture = locator != null && locator.startsWith("capture://");
		new Thread(this).start();
	}

	public synchronized void realize() throws MediaException {
		if (state == CLOSED)
			throw new IllegalStateException();
		if (state != UNREALIZED)
			return;
		if (!capture) {
			byte[] data;
			try {
				data = read();
			} catch (IOException e) {
				throw new MediaException(e.toString());
			}
			duration = duration(data);
			metaData(data);
		}
		if (type.startsWith("video/"))
			video = new DeviceVideoControl();
		if (capture && type.startsWith("audio/"))
			record = new DeviceRecordControl(this, type.equals("audio/amr"));
		state = REALIZED;
	}

	public synchronized void prefetch() throws MediaException {
		realize();
		if (state == REALIZED)
			state = PREFETCHED;
	}

	public synchronized void start() throws MediaException {
		prefetch();
		if (state == STARTED)
			return;
		if (duration != TIME_UNKNOWN && time >= duration)
			time = 0;
		since = System.currentTimeMillis();
		state = STARTED;
		post(PlayerListener.STARTED, new Long(time));
	}

	public synchronized void stop() throws MediaException {
		if (state == CLOSED)
			throw new IllegalStateException();
		halt();
	}

	public synchronized void deallocate() {
		if (state == CLOSED)
			throw new IllegalStateException();
		halt();
		if (state == PREFETCHED)
			state = REALIZED;
	}

	public synchronized void close() {
		if (state == CLOSED)
			return;
		halt();
		state = CLOSED;
		post(PlayerListener.CLOSED, null);
		MIDletBridge.removeMediaPlayer(this);
	}

	private void halt() {
		if (state != STARTED)
			return;
		time = getMediaTime();
		state = PREFETCHED;
		post(PlayerListener.STOPPED, new Long(time));
	}

	public synchronized long setMediaTime(long now) throws MediaException {
		if (state == UNREALIZED || state == CLOSED)
			throw new IllegalStateException();
		if (capture)
			throw new MediaException("a capture cannot seek");
		time = Math.max(0, Math.min(now, duration));
		since = System.currentTimeMillis();
		notify();
		return time;
	}

	public synchronized long getMediaTime() {
		if (state != STARTED)
			return time;
		long t = time + (System.currentTimeMillis() - since) * 1000;
		return duration == TIME_UNKNOWN ? t : Math.min(t, duration);
	}

	public int getState() {
		return state;
	}

	public long getDuration() {
		return duration;
	}

	public String getContentType() {
		return type;
	}

	public synchronized void setLoopCount(int count) {
		if (count == 0)
			throw new IllegalArgumentException();
		loopCount = loopsLeft = count;
	}

	public synchronized void addPlayerListener(PlayerListener listener) {
		listeners.addElement(listener);
	}

	public synchronized void removePlayerListener(PlayerListener listener) {
		listeners.removeElement(listener);
	}

	public Control getControl(String name) {
		if (state == UNREALIZED || state == CLOSED)
			throw new IllegalStateException();
		if (name.startsWith("javax.microedition.media.control."))
			name = name.substring(33);
		if (!capture && (name.equals("VolumeControl") || name.equals("MetaDataControl")))
			return this;
		if (name.equals("VideoControl"))
			return video;
		if (name.equals("RecordControl"))
			return record;
		return null;
	}

	public Control[] getControls() {
		Vector v = new Vector();
		if (!capture)
			v.addElement(this);
		if (video != null)
			v.addElement(video);
		if (record != null)
			v.addElement(record);
		Control[] controls = new Control[v.size()];
		v.copyInto(controls);
		return controls;
	}

	public synchronized int setLevel(int level) {
		level = Math.max(0, Math.min(100, level));
		if (level != this.level) {
			this.level = level;
			post(PlayerListener.VOLUME_CHANGED, this);
		}
		return level;
	}

	public int getLevel() {
		return level;
	}

	public synchronized void setMute(boolean mute) {
		if (mute != muted) {
			muted = mute;
			post(PlayerListener.VOLUME_CHANGED, this);
		}
	}

	public boolean isMuted() {
		return muted;
	}

	public String[] getKeys() {
		String[] k = new String[keys.size()];
		keys.copyInto(k);
		return k;
	}

	public String getKeyValue(String key) {
		int i = keys.indexOf(key);
		if (i < 0)
			throw new IllegalArgumentException(key);
		return (String) values.elementAt(i);
	}

	// Sends the queued events in order; while STARTED, also wakes at the end of media.
	public void run() {
		try {
			for (;;) {
				Object[] event;
				PlayerListener[] to;
				synchronized (this) {
					while (events.isEmpty()) {
						if (state == CLOSED)
							return;
						if (state == STARTED && duration != TIME_UNKNOWN) {
							long left = duration - getMediaTime();
							if (left <= 0)
								endOfMedia();
							else
								wait((left + 999) / 1000);
						} else {
							wait();
						}
					}
					event = (Object[]) events.elementAt(0);
					events.removeElementAt(0);
					to = new PlayerListener[listeners.size()];
					listeners.copyInto(to);
				}
				for (int i = 0; i < to.length; i++)
					to[i].playerUpdate(this, (String) event[0], event[1]);
			}
		} catch (InterruptedException e) {
		}
	}

	private void endOfMedia() {
		post(PlayerListener.END_OF_MEDIA, new Long(duration));
		if (loopsLeft != 1 && duration > 0) {
			if (loopsLeft > 0)
				loopsLeft--;
			time = 0;
			since = System.currentTimeMillis();
		} else {
			time = duration;
			state = PREFETCHED;
			loopsLeft = loopCount;
		}
	}

	private void post(String event, Object data) {
		events.addElement(new Object[] {event, data});
		notify();
	}

	private byte[] read() throws IOException {
		FileConnection fc = null;
		InputStream in = stream;
		if (in == null) {
			fc = (FileConnection) Connector.open(locator, Connector.READ);
			in = fc.openInputStream();
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) != -1)
			out.write(buf, 0, n);
		if (fc != null) {
			in.close();
			fc.close();
		}
		return out.toByteArray();
	}

	private long duration(byte[] d) {
		if (type.equals("audio/x-wav")) {
			long rate = 0;
			for (int p = 12; p + 8 <= d.length; p += 8 + (int) Math.min(le(d, p + 4) + 1 & ~1, d.length)) {
				String id = new String(d, p, 4);
				if (id.equals("fmt ") && p + 20 <= d.length)
					rate = le(d, p + 16);
				else if (id.equals("data") && rate > 0)
					return Math.min(le(d, p + 4), d.length - p - 8) * 1000000L / rate;
			}
		} else if (type.equals("audio/amr") && d.length > 6) {
			long frames = 0;
			for (int p = 6; p < d.length; p += 1 + AMR_FRAME[d[p] >> 3 & 15])
				frames++;
			return frames * 20000;
		} else if (type.equals("audio/midi")) {
			try {
				return MidiSystem.getSequence(new ByteArrayInputStream(d)).getMicrosecondLength();
			} catch (Exception e) {
			}
		}
		return d.length * 1000000L / 16000;
	}

	private static long le(byte[] d, int p) {
		return (d[p] & 0xffL) | (d[p + 1] & 0xffL) << 8 | (d[p + 2] & 0xffL) << 16 | (d[p + 3] & 0xffL) << 24;
	}

	private void metaData(byte[] d) {
		int p = d.length - 128;
		if (p >= 0 && d[p] == 'T' && d[p + 1] == 'A' && d[p + 2] == 'G') {
			tag("title", d, p + 3);
			tag("author", d, p + 33);
			tag("album", d, p + 63);
		} else if (locator != null) {
			String name = locator.substring(locator.lastIndexOf('/') + 1);
			keys.addElement("title");
			values.addElement(name.substring(0, name.lastIndexOf('.')));
		}
	}

	// An ID3v1 field: 30 bytes of ISO-8859-1, ended by a zero byte or padded with spaces.
	private void tag(String key, byte[] d, int p) {
		StringBuffer s = new StringBuffer();
		for (int i = p; i < p + 30 && d[i] != 0; i++)
			s.append((char) (d[i] & 0xff));
		String value = s.toString().trim();
		if (value.length() > 0) {
			keys.addElement(key);
			values.addElement(value);
		}
	}
}
