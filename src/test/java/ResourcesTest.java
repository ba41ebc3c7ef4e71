/*
 * Boots the game once with a wiped store and, once loading has reached the language screen, runs
 * the game's own loaders and readers over every resource name the code uses. Most checks compare a
 * reader's position with the length of its backing byte array, so each file must be consumed
 * exactly, or look up the keys, clips and glyphs the game needs. Private GameScreen methods are
 * called by reflection while holding the game's monitor. The one test that changes the shared
 * language puts it back, since all tests share the same booted game.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;
import javax.sound.midi.MidiSystem;
import javax.sound.sampled.AudioSystem;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Every name the code loads, through GameCanvas's own loaders, read
 * the way the game's readers read it.
 */
public class ResourcesTest {

    /** Text keys the code reads (77 is drawn by code). */
    private static final String KEYS = "0-22 24-34 36-37 40-41 43-68 73-76 78-79 81-82 84-91 93-95 100 105"
            + " 114-124 140-144 146 149-152 200-203 210-213 220-223";
    /** Clip:min frames[:frames that need a duration >= 1]. */
    private static final String CLIPS = "Idle:5:0,1,3 Walk:2 Dizzy:2 JUn:1 JUp:1 JUpB:8 JF:1 JFB:7 JUpBK:10"
            + " JUpBP:10 JFBK:9 JFBP:9 DB:1 B:1 DK1:4 DK2:4 K1:6 K2:6 K3:4 K4:3 DP:5 P1:5 P2:4 P3:4 H:3 H1:2"
            + " H2:5 HU:1 FH:10:5,8 F1:10:7,8 F2:5:3 D:1 GD:1 S1:6 S2:8 S3:8 S4:8 S5:25 S6:8 S7:8 S8:12 S9:19"
            + " S11:6 Sp:1 wicked:1 starHit:1 starHit2:1 dymek:1 stars:1 l1u:1 l1b:1 l1m:1 l1m1:1 l1u1:1"
            + " l1a1:1 l1f:1 l2u:1 l2b:1 l2m:1 l2r:1 l2p:1 l2l:1 l2f:1 l3u:1 l3b:1 l3m:1 l3m1:1 l3u1:1"
            + " l3b1:1 l4u:1 l4b:1 l4m:1 l4p:1 l4f:1 l4r:1";
    /**
     * Frame-set names loaded against the klatki course. Each fighter clip must fit inside every
     * one of these sheets.
     */
    private static final String[] FIGHTERS = {"pKa", "pPi", "pCz", "pBo", "pNi", "pAk", "pPe"};

    /**
     * Set once in boot and shared by every test in the class.
     */
    private static GameScreen game;

    @BeforeClass
    public static void boot() throws Exception {
        // A wiped store makes this a first start, which stops on the language screen (11).
        game = Phone.start(true);
        Phone.waitScreen(game, 11, 15000); // loading is done
    }

    /**
     * The size of the byte array behind a stream, read by reflection. A reader that consumed its
     * file exactly has its position equal to this.
     */
    private static int length(DataStream in) throws Exception {
        return ((byte[]) Phone.get(in, "data")).length;
    }

    /**
     * Finds a declared method on GameScreen even if it is private. An exception thrown inside is
     * rethrown as an AssertionError naming the method and its cause.
     */
    private static Object call(String name, Class[] types, Object[] args) throws Exception {
        Method m = GameScreen.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        synchronized (game) {
            try {
                return m.invoke(game, args);
            } catch (InvocationTargetException e) { // e.g. a read past the end
                throw new AssertionError(name + ": " + e.getCause());
            }
        }
    }

    @Test
    public void everyImageSoundAndTrackLoads() throws Exception {
        String[] images = {"logo", "logoS", "man", "note", "wicked", "flagi", "dymek", "l1a", "l1b", "l1d",
            "l2a", "l2b", "l2d", "l3a", "l3b", "l3d", "l4a", "l4b", "l4d"};
        for (int i = 0; i < images.length; i++) {
            assertNotNull(images[i], game.loadImage(images[i]));
        }
        String[] plain = {"shadow", "energy", "special"};
        for (int i = 0; i < plain.length; i++) {
            assertNotNull(plain[i], game.loadPlainImage(plain[i]));
        }
        assertNotNull(game.loadImagePair("logo", "logoB"));
        assertNotNull(game.loadImagePair("man", "manB"));
        assertNotNull(game.loadImagePair("dymek", "dymekA"));
        // The players stay silent headless, so check the files the wrappers open.
        String[] sounds = {"wMm", "wMs", "wP", "wU", "wW", "wF"};
        // Besides the game's wrapper, the WAV itself is parsed by javax.sound, which throws on a
        // file it cannot read.
        for (int i = 0; i < sounds.length; i++) {
            assertNotNull(game.loadSound(sounds[i], 0));
            AudioSystem.getAudioInputStream(file(sounds[i] + ".wav")).close();
        }
        String[] music = {"mMenu", "mL1", "mL2", "mL3", "mL4"};
        for (int i = 0; i < music.length; i++) {
            assertNotNull(game.loadMusic(music[i]));
            // getSequence throws if the MIDI data does not parse.
            MidiSystem.getSequence(file(music[i] + ".mid"));
        }
    }

    /** The file a Sound or Animation opens, as Sound and Animation open it. */
    private static InputStream file(String name) {
        // The leading slash makes the lookup start at the classpath root. The buffering gives the
        // mark/reset support that AudioSystem needs to detect the file format.
        InputStream in = GameCanvas.class.getResourceAsStream("/" + name);
        assertNotNull(name, in);
        return new BufferedInputStream(in);
    }

    @Test
    public void colorsAndLanguageNamesFillTheirReaders() throws Exception {
        DataStream colors = game.loadData("colors");
        // Each int takes four bytes, so 88 bytes hold exactly 22 of them.
        assertEquals("22 ints", 88, length(colors));
        DataStream lang = game.loadData("lang");
        // Exactly 24 readString calls must end on the last byte, so the file holds 24 strings and
        // nothing after them.
        for (int i = 0; i < 24; i++) {
            lang.readString();
        }
        assertEquals("24 strings", length(lang), lang.position);
    }

    @Test
    public void fontsAreCodeWidthPairsEndedByMinusOne() throws Exception {
        String[] fonts = {"font", "fontS"};
        for (int f = 0; f < 2; f++) {
            DataStream in = game.loadData(fonts[f]);
            int glyphs = 0;
            // Each glyph is a code byte followed by a width byte. The loop stops on a -1 code or
            // at the end of the data. For 65,5,66,4,-1 it counts 2 glyphs and stops at position 5,
            // which must also be the length.
            while (in.position < length(in) && in.readByte() != -1) {
                in.readByte();
                glyphs++;
            }
            assertEquals(fonts[f] + " ends on its -1", length(in), in.position);
            // At most 76 glyphs for font and 77 for fontS.
            assertTrue(fonts[f] + " section holds the glyphs", glyphs <= 76 + f);
            assertNotNull(game.loadImage(fonts[f]));
        }
    }

    @Test
    public void textTablesFollowTheSwapAndHoldEveryKey() throws Exception {
        assertTrue("text1 ships: six languages", ((Boolean) Phone.get(game, "multiLanguage")).booleanValue());
        int[] tutKeys = tutorial();
        // Indexed by language: language 1 reads text2 and language 2 reads text1, which is the
        // swap the test name refers to.
        String[] files = {"text0", "text2", "text1", "text3", "text4", "text5"};
        int saved = Phone.getInt(game, "language");
        for (int language = 0; language < 6; language++) {
            Phone.set(game, "language", Integer.valueOf(language));
            // loadTexts(true) reads the file for the language just set into textTable, labels and
            // the two width tables.
            call("loadTexts", new Class[] {boolean.class}, new Object[] {Boolean.TRUE});
            DataStream table = (DataStream) Phone.get(game, "textTable");
            String file = files[language];
            // The table the game keeps must match the file byte for byte.
            assertArrayEquals(file, (byte[]) Phone.get(game.loadData(file), "data"), (byte[]) Phone.get(table, "data"));
            assertEquals(file + " read to its end", length(table), table.position);
            String[] labels = (String[]) Phone.get(game, "labels");
            String[] langNames = (String[]) Phone.get(game, "langNames");
            // langNames is indexed in steps of four per language, so language 3 reads
            // langNames[12].
            assertEquals(file + " is the language lang.dat names", langNames[language << 2], labels[43]);
            String[] ranges = KEYS.split(" ");
            for (int r = 0; r < ranges.length; r++) {
                // Appending the range again turns "100" into "100-100-100", giving ends 100 and
                // 100. "0-22" becomes "0-22-0-22", giving 0 and 22.
                String[] ends = (ranges[r] + "-" + ranges[r]).split("-");
                for (int k = Integer.parseInt(ends[0]); k <= Integer.parseInt(ends[1]); k++) {
                    assertNotNull(file + " key " + k, labels[k]);
                }
            }
            for (int i = 0; i < tutKeys.length; i++) {
                assertNotNull(file + " training key " + tutKeys[i], labels[tutKeys[i]]);
            }
            byte[] font = (byte[]) Phone.get(game, "fontWidths");
            byte[] fontS = (byte[]) Phone.get(game, "smallFontWidths");
            for (int k = 0; k < 256; k++) { // a byte without a glyph draws nothing
                // The two characters of \N are replaced by a space, so they are not checked as
                // glyphs.
                String s = labels[k] == null ? "" : labels[k].replace("\\N", " ");
                for (int c = 0; c < s.length(); c++) {
                    // Masking maps each char to its byte value. Both the normal and the small font
                    // need a positive width for it.
                    int ch = s.charAt(c) & 0xff;
                    assertTrue(file + " key " + k + " glyph " + s.charAt(c), font[ch] > 0 && fontS[ch] > 0);
                }
            }
        }
        // Restores the starting language and reloads its texts, so later tests see the state boot
        // left.
        Phone.set(game, "language", Integer.valueOf(saved));
        call("loadTexts", new Class[] {boolean.class}, new Object[] {Boolean.TRUE});
    }

    @Test
    public void bannersAreReadToTheirEndByDrawRects() throws Exception {
        String[] banners = {"tFigth", "tYW", "tYL", "tPerf", "tRound", "tSuperb", "tTO"};
        // An offscreen image the size of the screen serves only as a drawing target.
        Image sheet = Image.createImage(game.width, game.height);
        for (int i = 0; i < banners.length; i++) {
            DataStream in = game.loadData(banners[i]);
            // drawRects must consume every byte of the banner's data.
            call("drawRects", new Class[] {javax.microedition.lcdui.Graphics.class, DataStream.class,
                int.class, int.class}, new Object[] {sheet.getGraphics(), in, Integer.valueOf(0), Integer.valueOf(0)});
            assertEquals(banners[i], length(in), in.position);
        }
    }

    /** Runs loadTutorialData; returns the dialog keys. */
    private static int[] tutorial() throws Exception {
        // Fills stepTextKeys, tutorialLengths and stepMoves, which the tests read back by
        // reflection.
        call("loadTutorialData", new Class[0], new Object[0]);
        return (int[]) Phone.get(game, "stepTextKeys");
    }

    @Test
    public void tutorialStepsFillTheFile() throws Exception {
        int[] keys = tutorial();
        byte[] lengths = (byte[]) Phone.get(game, "tutorialLengths");
        byte[][] moves = (byte[][]) Phone.get(game, "stepMoves");
        assertTrue("at least 13 steps", keys.length >= 13);
        // Each step takes one length byte, that many move bytes and a four-byte dialog key. A step
        // with 2 moves takes 1 + 2 + 4 = 7 bytes.
        int read = 1; // the -1 that ends pass 1
        for (int i = 0; i < keys.length; i++) {
            read += 1 + lengths[i] + 4;
            for (int m = 0; m < lengths[i]; m++) {
                assertTrue("step " + i + " move id", moves[i][m] >= 0 && moves[i][m] <= 55);
            }
        }
        assertEquals(length(game.loadData("tut")), read);
    }

    @Test
    public void frameSetsHoldEveryClipTheCodePlays() throws Exception {
        DataStream in = game.loadData("klatki");
        // Maps each clip name to its frames, each frame an int array holding its duration and its
        // parts.
        Hashtable clips = Course.readClips(in);
        assertEquals("klatki read to its end", length(in), in.position);
        Course klatki = game.loadCourse("klatki");
        Image[] sets = new Image[FIGHTERS.length];
        for (int f = 0; f < sets.length; f++) {
            // Each fighter's sheet is loaded against the klatki course, and its pixels are what
            // the clips cut from.
            sets[f] = game.loadCourse(klatki, FIGHTERS[f]).pixels;
        }
        String[] specs = CLIPS.split(" ");
        for (int s = 0; s < specs.length; s++) {
            String[] spec = specs[s].split(":");
            // A spec such as Idle:5:0,1,3 needs clip Idle to have at least 5 frames, with frames
            // 0, 1 and 3 having a duration of at least 1.
            int[][] clip = (int[][]) clips.get(spec[0]);
            assertNotNull(spec[0], clip);
            assertTrue(spec[0] + " frames", clip.length >= Integer.parseInt(spec[1]));
            String[] paused = spec.length > 2 ? spec[2].split(",") : new String[0];
            for (int p = 0; p < paused.length; p++) {
                assertTrue(spec[0] + " frame " + paused[p] + " pauses",
                        clip[Integer.parseInt(paused[p])][Course.DURATION] >= 1);
            }
            // Only the first 44 specs are checked against every fighter sheet. The later clips are
            // checked against their own images below.
            for (int f = 0; s < 44 && f < sets.length; f++) { // the fighter clips and Sp
                assertPartsInside(spec[0], clip, sets[f]);
            }
        }
        // Effect clips must fit both the plain dymek image and the dymek/dymekA pair.
        assertPartsInside("wicked", klatki.clip("wicked"), game.loadImage("wicked"));
        String[] effects = {"starHit", "starHit2", "dymek", "stars"};
        for (int e = 0; e < effects.length; e++) {
            assertPartsInside(effects[e], klatki.clip(effects[e]), game.loadImage("dymek"));
            assertPartsInside(effects[e], klatki.clip(effects[e]), game.loadImagePair("dymek", "dymekA"));
        }

        in = game.loadData("faces");
        assertNotNull(Course.readClips(in).get("faces"));
        assertEquals("faces read to its end", length(in), in.position);
        Course faces = game.loadCourse("faces");
        int[][] portraits = faces.clip("faces");
        assertEquals("portraits 0-6, random, lock", 9, portraits.length);
        String[] variants = {"faces", "facesR", "facesB"};
        for (int i = 0; i < 3; i++) {
            assertPartsInside(variants[i], portraits, game.loadCourse(faces, variants[i]).pixels);
        }
    }

    /**
     * Each part starts at Course.PARTS and takes PART_SIZE ints, the first four read as x, y,
     * width and height. On a 32-pixel-wide image, x 10 with width 20 ends at 30 and passes, while
     * x 20 ends at 40 and fails.
     */
    private static void assertPartsInside(String name, int[][] clip, Image pixels) {
        for (int f = 0; f < clip.length; f++) {
            for (int p = Course.PARTS; p < clip[f].length; p += Course.PART_SIZE) {
                int[] r = clip[f];
                assertTrue(name + " frame " + f + " part inside its image", r[p] >= 0 && r[p + 1] >= 0
                        && r[p] + r[p + 2] <= pixels.getWidth() && r[p + 1] + r[p + 3] <= pixels.getHeight());
            }
        }
    }
}
