/*
 * Drives the file manager's audio and video players end to end. start() writes WAV, MIDI, 3GP and
 * zip files under c/m/, starts the MIDlet and opens that folder. Each test then opens a file from
 * the listing, waits for the player screen, sends keys, and checks the player's state, media time
 * and canvas fields. The players are read by reflection: PlayerCanvas's as a static field and
 * VideoPlayer's per instance. Tests run in name order over one shared browser, and d deletes
 * c.wav, so that order is part of the setup; every wait polls for a bounded time and then asserts.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ftpmid.FtpMid;
import harness.Emulator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.microedition.media.Player;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The file manager's audio and video players on files made here, in the running MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayerTest {
    /**
     * The browser screen returned by MenuDriver.start(); back() checks that the display comes back
     * to this same object.
     */
    static FileBrowser browser;

    @BeforeClass
    public static void start() throws Exception {
        File m = new File(Emulator.root("c"), "m");
        m.mkdirs();
        // wav(10) carries 8000 * 10 = 80000 data bytes at 8000 bytes a second, so test a expects a
        // duration of 10000000 µs.
        write(new File(m, "a.wav"), wav(10));
        Sequence seq = new Sequence(Sequence.PPQ, 24);
        Track t = seq.createTrack();
        t.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, 60, 90), 0));
        // At 24 ticks per quarter note the note ends at tick 384, sixteen quarter notes; at the
        // MIDI default of 120 beats a minute that is 8 s, the 8000000 µs test a expects.
        t.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, 60, 0), 24 * 16));
        MidiSystem.write(seq, 0, new File(m, "b.mid"));
        // c.wav follows b.mid in the listing; test d deletes it so that stepping to it fails.
        write(new File(m, "c.wav"), wav(1));
        write(new File(m, "v.3gp"), new byte[160000]);
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        ZipOutputStream z = new ZipOutputStream(zip);
        z.putNextEntry(new ZipEntry("s.wav"));
        z.write(wav(20));
        z.close();
        // The entry s.wav is 20 s long, which test b checks as 20000000 µs.
        write(new File(m, "z.zip"), zip.toByteArray());

        browser = MenuDriver.start();
        MenuDriver.open("c/m/");
    }

    @Test
    public void a_audioFilePlaysAndItsKeysAct() throws Exception {
        PlayerCanvas canvas = (PlayerCanvas) openAndWait("a.wav", PlayerCanvas.class);
        Player p = player();
        assertEquals(10000000L, p.getDuration());
        assertEquals("a", canvas.metaValues[0]);
        waitUntil(p, Player.STARTED);
        long t = p.getMediaTime();
        // Polls up to 100 * 20 ms = 2 s for the media time to pass t, showing that the player
        // really advances and is not only in STARTED.
        for (int i = 0; i < 100 && p.getMediaTime() <= t; i++) Thread.sleep(20);
        assertTrue(p.getMediaTime() > t);

        // Key -6 toggles pause: the first press leaves the player PREFETCHED with the canvas
        // flagged paused, and the second starts it again.
        Emulator.key(canvas, -6);
        assertEquals(Player.PREFETCHED, p.getState());
        assertTrue(canvas.paused);
        Emulator.key(canvas, -6);
        assertEquals(Player.STARTED, p.getState());

        t = p.getMediaTime();
        // '6' seeks at least 5 s forward and '4' seeks back, so from t the second key lands below
        // t + 1 s.
        Emulator.key(canvas, '6');
        assertTrue(p.getMediaTime() >= t + 5000000);
        Emulator.key(canvas, '4');
        assertTrue(p.getMediaTime() < t + 1000000);

        // With the saved volume at 50, one UP press gives 75; the first FIRE mutes and the second
        // FIRE undoes the mute.
        Flags.volume = 50;
        Emulator.key(canvas, Emulator.UP);
        assertEquals(75, canvas.volumeControl.getLevel());
        Emulator.key(canvas, Emulator.FIRE);
        assertTrue(canvas.volumeControl.isMuted());
        Emulator.key(canvas, Emulator.FIRE);

        // Two presses of '3' leave visualization on in effect mode 2, and two presses of '1' turn
        // it off; only the state after each pair is checked.
        Emulator.key(canvas, '3');
        Emulator.key(canvas, '3');
        assertTrue(canvas.visualizing);
        assertEquals(2, canvas.effectMode);
        Emulator.key(canvas, '1');
        Emulator.key(canvas, '1');
        assertTrue(!canvas.visualizing);

        // RIGHT steps to the next file in the folder and closes the old player before the MIDI one
        // starts; LEFT steps back and moves the browser's cursor to the same name.
        Emulator.key(canvas, Emulator.RIGHT);
        assertEquals("b.mid", canvas.fileName);
        Player midi = player();
        assertEquals(Player.CLOSED, p.getState());
        assertEquals(8000000L, midi.getDuration());
        waitUntil(midi, Player.STARTED);
        Emulator.key(canvas, Emulator.LEFT);
        assertEquals("a.wav", canvas.fileName);
        assertEquals("a.wav", browser.names[browser.cursor]);

        back(canvas);
        assertNull(player());
        // a repaint that comes while no player is open draws nothing and does not fail, nor do
        // the pause and seek keys
        canvas.paint(javax.microedition.lcdui.Image.createImage(10, 10).getGraphics());
        Emulator.key(canvas, -6);
        Emulator.key(canvas, '6');
        Emulator.key(canvas, '4');
        canvas.keyRepeated('6');
    }

    @Test
    public void b_audioInsideZipPlaysFromItsStreamThenFilesStepAgain() throws Exception {
        open("z.zip");
        MenuDriver.listed("c/m/z.zip/");
        PlayerCanvas canvas = (PlayerCanvas) openAndWait("s.wav", PlayerCanvas.class);
        Player p = player();
        assertEquals(20000000L, p.getDuration());
        waitUntil(p, Player.STARTED);
        back(canvas);
        // Firing .. leaves the archive and lists c/m/ again.
        open("..");
        MenuDriver.listed("c/m/");

        // a file opened after a stream steps through its folder again
        openAndWait("a.wav", PlayerCanvas.class);
        // The key goes to the canvas obtained for s.wav, so this relies on that same canvas object
        // now showing a.wav.
        Emulator.key(canvas, Emulator.RIGHT);
        assertEquals("b.mid", canvas.fileName);
        back(canvas);
    }

    @Test
    public void c_videoFilePlaysPausesSeeksAndCloses() throws Exception {
        VideoPlayer video = (VideoPlayer) openAndWait("v.3gp", VideoPlayer.class);
        Player p = null;
        // Polls the instance field up to 200 times, 25 ms apart, until it is set.
        for (int i = 0; i < 200 && p == null; i++, Thread.sleep(25))
            p = (Player) field(VideoPlayer.class, "player").get(video);
        assertEquals("v.3gp", video.fileName);
        assertEquals("video/3gpp", p.getContentType());
        waitUntil(p, Player.STARTED);
        Emulator.key(video, -6);
        assertEquals(Player.PREFETCHED, p.getState());
        Emulator.key(video, '6');
        // After one '6' from near the start, the time truncated to whole seconds must be 5000000;
        // for example, 5300000 µs truncates to 5000000.
        assertEquals(5000000L, p.getMediaTime() / 1000000 * 1000000);
        back(video);
        assertEquals(Player.CLOSED, p.getState());
    }

    /** c.wav is gone from the disk when the right key steps to it from b.mid. */
    @Test
    public void d_aFileThatFailsToOpenLeavesThePlayerRunning() throws Exception {
        PlayerCanvas canvas = (PlayerCanvas) openAndWait("b.mid", PlayerCanvas.class);
        // The file is deleted after the listing was read, so the canvas still steps to its name.
        assertTrue(new File(Emulator.root("c"), "m/c.wav").delete());
        Emulator.key(canvas, Emulator.RIGHT);
        assertEquals("c.wav", canvas.fileName);
        // Opening the missing file leaves no player but a running canvas; LEFT then reopens b.mid,
        // which starts.
        assertNull(player());
        assertTrue(canvas.running);
        Emulator.key(canvas, Emulator.LEFT);
        waitUntil(player(), Player.STARTED);
        back(canvas);
    }

    /**
     * Opens the entry and waits up to 10000 ms for a screen of the given class on the MIDlet's
     * display, then returns that screen.
     */
    static Object openAndWait(String name, Class screen) throws Exception {
        open(name);
        return Emulator.waitFor(FtpMid.dsp, screen, 10000);
    }

    /** Opens a listed entry once the listing has settled. */
    static void open(String name) throws Exception {
        MenuDriver.fire(FtpMid.currentPath, name);
    }

    static void back(Object screen) throws Exception {
        // Key -7 leaves the screen; the display is then polled for up to 5 s until the browser is
        // current.
        Emulator.key((javax.microedition.lcdui.Displayable) screen, -7);
        for (int i = 0; i < 200 && FtpMid.dsp.getCurrent() != browser; i++) Thread.sleep(25);
        assertSame(browser, FtpMid.dsp.getCurrent());
    }

    static Player player() throws Exception {
        // get(null) reads the field as static, so this is the one player, whichever canvas is
        // showing.
        return (Player) field(PlayerCanvas.class, "player").get(null);
    }

    static Field field(Class c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        // setAccessible lets the test read the field whatever its access modifier.
        f.setAccessible(true);
        return f;
    }

    static void waitUntil(Player p, int state) throws InterruptedException {
        // Polls every 25 ms for up to 5 s and then asserts, so a timeout fails with the state
        // actually reached.
        for (int i = 0; i < 200 && p.getState() != state; i++) Thread.sleep(25);
        assertEquals(state, p.getState());
    }

    /** An 8 kHz 8-bit mono WAV of the given length. */
    static byte[] wav(int seconds) {
        // n is one byte per sample at 8000 samples a second; wav(1), for example, gives 8000 data
        // bytes after the 44-byte header.
        int n = 8000 * seconds;
        byte[] d = new byte[44 + n];
        // The dots hold places for the size and format fields written below.
        String h = "RIFF....WAVEfmt ....................data";
        for (int i = 0; i < h.length(); i++) d[i] = (byte) h.charAt(i);
        // The RIFF size counts everything after its own first 8 bytes, 36 header bytes plus n; for
        // wav(10) that is 80036.
        le(d, 4, 36 + n);
        le(d, 16, 16);
        d[20] = 1;
        d[22] = 1;
        // Sample rate and byte rate are both 8000, since each sample is one byte.
        le(d, 24, 8000);
        le(d, 28, 8000);
        d[32] = 1;
        d[34] = 8;
        le(d, 40, n);
        return d;
    }

    static void le(byte[] d, int p, int v) {
        // Stores v little-endian, lowest byte first: 8000 = 0x1F40 becomes 0x40, 0x1F, 0, 0.
        for (int i = 0; i < 4; i++) d[p + i] = (byte) (v >> 8 * i);
    }

    static void write(File f, byte[] data) throws Exception {
        FileOutputStream out = new FileOutputStream(f);
        out.write(data);
        out.close();
    }
}
