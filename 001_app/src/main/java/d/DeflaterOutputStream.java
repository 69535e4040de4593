package d;

import java.io.IOException;
import java.io.OutputStream;

import unnamed.Deflater;

/**
 * Output stream that deflates what is written to it and passes the result on.
 */
public class DeflaterOutputStream extends OutputStream {

	private OutputStream out;
	private Deflater def;
	private byte[] buf = new byte[512];
	/**
	 * One-byte writes reuse this array instead of allocating.
	 */
	private byte[] one = new byte[1];

	public DeflaterOutputStream(OutputStream out, Deflater def) {
		this.out = out;
		this.def = def;
	}

	public void write(int b) throws IOException {
		one[0] = (byte) b;
		write(one, 0, 1);
	}

	public void write(byte[] b, int off, int len) throws IOException {
		def.setInput(b, off, len);
		// Deflates until the deflater has taken all of b, so b is no longer needed when write
		// returns.
		while (!def.needsInput()) {
			deflate();
		}
	}

	/**
	 * Ends the deflate data, writes what is left and closes the stream below.
	 */
	public void close() throws IOException {
		// finish() marks the input as complete, so the loop runs until all pending output has been
		// written.
		def.finish();
		while (!def.finished()) {
			deflate();
		}
		// The stream below is closed only after the last deflated bytes reach it.
		out.close();
	}

	private void deflate() throws IOException {
		int len = def.deflate(buf, 0, buf.length);
		out.write(buf, 0, len);
	}
}
