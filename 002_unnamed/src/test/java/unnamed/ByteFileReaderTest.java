package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;

import org.junit.Test;

/** Model parts load whole, or as null when they cannot be read; never as the bytes read before. */
public class ByteFileReaderTest {
	@Test
	public void unreadableOrTooShortGivesNullAndAnEntryWithoutSizeLoads() throws Exception {
		byte[] motion = new byte[40];
		for (int i = 0; i < motion.length; i++) motion[i] = (byte) i;
		// The file starts with "MT". The other bytes count up, so a swap is visible.
		motion[0] = 'M';
		motion[1] = 'T';
		MenuDriver.write(MenuDriver.c("m.mtra"), motion);
		MenuDriver.write(MenuDriver.c("tiny.mtra"), new byte[] { 1, 2, 3, 4, 5 });
		MenuDriver.start();

		assertArrayEquals(motion, ByteFileReader.loadFile("file:///c/m.mtra"));
		assertNull(ByteFileReader.loadFile("file:///c/gone.mtra"));
		// Read again after the failed load. Only that it does not throw is checked.
		ByteFileReader.loadFile("file:///c/m.mtra");
		assertNull(ByteFileReader.loadReversed("file:///c/gone.mtra"));
		// Five bytes are too short to swap, so the result is null, as for a missing file.
		assertNull(ByteFileReader.loadReversed("file:///c/tiny.mtra"));
		assertNull(ByteFileReader.readReversed(new ByteArrayInputStream(new byte[5])));

		// A zip entry stored without compression reports no bytes available; it is read whole
		// and swapped as a file is: 40 bytes, 10 pairs
		byte[] swapped = (byte[]) motion.clone();
		for (int i = 0; i < 10; i++) {
			swapped[i] = motion[39 - i];
			swapped[39 - i] = motion[i];
		}
		assertArrayEquals(swapped, ByteFileReader.readReversed(new FilterInputStream(new ByteArrayInputStream(motion)) {
			public int available() {
				return 0;
			}
		}));
	}
}
