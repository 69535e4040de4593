/*
 * The RecordControl of the Manager stand-in's microphone player (JSR-135), which MicroEmulator
 * 2.0.4 lacks. The microphone is a stand-in that hears silence: commit writes silence for the
 * time recorded (the player's media time while recording) as AMR (NO_DATA frames, 20 ms each)
 * or as WAV (8 kHz, 8-bit mono).
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.media.control.RecordControl;

class DeviceRecordControl implements RecordControl {
	private Player player;
	private boolean amr;
	private OutputStream stream;
	private boolean recording;
	// Media time when recording last started, and the microseconds recorded before it.
	private long mark;
	private long recorded;

	DeviceRecordControl(Player player, boolean amr) {
		this.player = player;
		this.amr = amr;
	}

	public void setRecordStream(OutputStream stream) {
		this.stream = stream;
	}

	public synchronized void startRecord() {
		if (!recording) {
			recording = true;
			mark = player.getMediaTime();
		}
	}

	public synchronized void stopRecord() {
		if (recording) {
			recording = false;
			recorded += player.getMediaTime() - mark;
		}
	}

	public synchronized void commit() throws IOException {
		stopRecord();
		if (amr) {
			stream.write("#!AMR\n".getBytes());
			for (long t = 0; t < recorded; t += 20000)
				stream.write(0x7c);
		} else {
			int n = (int) (recorded * 8000 / 1000000) & ~1;
			stream.write("RIFF".getBytes());
			le(36 + n, 4);
			stream.write("WAVEfmt ".getBytes());
			le(16, 4);
			le(1, 2);
			le(1, 2);
			le(8000, 4);
			le(8000, 4);
			le(1, 2);
			le(8, 2);
			stream.write("data".getBytes());
			le(n, 4);
			for (int i = 0; i < n; i++)
				stream.write(0x80);
		}
		stream.flush();
		stream = null;
		recorded = 0;
	}

	private void le(int v, int bytes) throws IOException {
		for (int i = 0; i < bytes; i++)
			stream.write(v >> 8 * i);
	}
}
