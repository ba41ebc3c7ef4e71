import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Base of the game screen: input flags, settings and high scores in RMS,
 * resource loaders, fixed-point helpers and the paint/notify plumbing.
 * The loop thread, the event thread and the hooks all synchronize on this.
 */
public abstract class GameCanvas extends Canvas {

    private static final String STORE_NAME = "fighterData";
    /**
     * These sizes fix the layout of the saved record; a record written with other sizes no longer
     * reads back field for field.
     */
    private static final int SETTING_COUNT = 29;
    private static final int TABLES = 2;
    private static final int RANKS = 10;

    /**
     * Raw key codes of the soft keys; MIDP defines no constants for them, so they are matched by
     * value.
     */
    private static final int LEFT_SOFT_KEY = -6;
    private static final int RIGHT_SOFT_KEY = -7;

    /** Canvas size in full-screen mode. */
    public int width;
    public int height;
    /** Current screen id. */
    public int screen;
    /** Nothing draws or takes input while this is false. */
    public boolean ready;
    /** Keeps the start class's frame loop going. */
    public volatile boolean running;
    /** Replaces <V> in the help text; set by the start class. */
    public String versionText;
    public MIDlet midlet;

    /** Left soft key (OK, pause, yes). */
    public boolean okPressed;
    /** Right soft key (back, no, exit). */
    public boolean backPressed;
    /** FIRE / SELECT: menu select and attack. */
    public boolean firePressed;
    public boolean upPressed;
    public boolean downPressed;
    /** Held: cleared on release. */
    public boolean leftPressed;
    /** Held: cleared on release. */
    public boolean rightPressed;
    public boolean upAltPressed;
    public boolean downAltPressed;
    /** Held: cleared on release. */
    public boolean leftAltPressed;
    /** Held: cleared on release. */
    public boolean rightAltPressed;
    public boolean fireAltPressed;
    public boolean secondFirePressed;
    public boolean strikeOnePressed;
    public boolean strikeTwoPressed;
    public boolean attackOnePressed;
    public boolean attackTwoPressed;
    public boolean attackThreePressed;
    public boolean touchPressed;
    public boolean anyKeyPressed;

    private static final int[] SIN = new int[91];

    static {
        for (int i = 0; i <= 90; i++) {
            // round(sin(i degrees) * 256) for i in 0..90; for example, SIN[30] = 128 and SIN[90] =
            // 256.
            SIN[i] = (int) Math.floor(Math.sin(Math.toRadians(i)) * 256 + 0.5);
        }
    }

    private final Random rng = new Random();
    private final int[] settings = new int[SETTING_COUNT];
    private final int[][] scoreTable = new int[TABLES][RANKS];
    private final String[][] scoreNames = new String[TABLES][RANKS];
    private final Hashtable imageCache = new Hashtable();
    /** The first Course loaded by name (klatki): every new sprite's frame set. */
    private Course defaultFrames;

    public GameCanvas() {
        // Full-screen mode is set before the size is read, because it changes getWidth() and
        // getHeight().
        setFullScreenMode(true);
        width = getWidth();
        height = getHeight();
        for (int t = 0; t < TABLES; t++) {
            for (int r = 0; r < RANKS; r++) {
                // Names start as "" rather than null, because writeUTF in saveSettings throws on
                // null.
                scoreNames[t][r] = "";
            }
        }
        loadSettings();
    }

    // ---- hooks implemented by GameScreen ----

    public abstract void loadResources();

    /** One frame of logic; the start class calls it once a frame while ready. */
    public abstract void update();

    /** One frame of drawing; it also advances state, so it runs once a frame. */
    public abstract void render(Graphics g);

    /** A key (or the pointer) was pressed; called after the flags are set. */
    public abstract void onKeyPress();

    /** The canvas was hidden: the game auto-pauses. */
    public abstract void onHide();

    /** The base's share of onKeyPress() and onHide(); must not touch the key flags. */
    public void updateSize() {
        width = getWidth();
        height = getHeight();
    }

    // ---- input ----

    protected void keyPressed(int keyCode) {
        // Runs on the event thread; the shared lock keeps the flags from changing halfway through
        // update() or render().
        synchronized (this) {
            if (!ready) {
                return;
            }
            // Soft keys and digit codes first, so a phone that gives 2/4/5/6/8
            // game actions does not set two flags for one press.
            switch (keyCode) {
            case LEFT_SOFT_KEY: okPressed = true; break;
            case RIGHT_SOFT_KEY: backPressed = true; break;
            case KEY_NUM0: attackTwoPressed = true; break;
            case KEY_NUM1: strikeOnePressed = true; break;
            case KEY_NUM2: upAltPressed = true; break;
            case KEY_NUM3: strikeTwoPressed = true; break;
            case KEY_NUM4: leftAltPressed = true; break;
            case KEY_NUM5: fireAltPressed = true; break;
            case KEY_NUM6: rightAltPressed = true; break;
            case KEY_NUM7:
            case KEY_NUM9: secondFirePressed = true; break;
            case KEY_NUM8: downAltPressed = true; break;
            case KEY_STAR: attackOnePressed = true; break;
            case KEY_POUND: attackThreePressed = true; break;
            default:
                switch (gameAction(keyCode)) {
                case UP: upPressed = true; break;
                case DOWN: downPressed = true; break;
                case LEFT: leftPressed = true; break;
                case RIGHT: rightPressed = true; break;
                case FIRE: firePressed = true; break;
                default: break;
                }
                break;
            }
            // Set for every press, including one that maps to no flag.
            anyKeyPressed = true;
            onKeyPress();
        }
    }

    protected void keyReleased(int keyCode) {
        synchronized (this) {
            // Only the left and right flags are cleared on release; every other flag stays set
            // until resetInput().
            switch (keyCode) {
            case KEY_NUM4: leftAltPressed = false; break;
            case KEY_NUM6: rightAltPressed = false; break;
            case LEFT_SOFT_KEY:
            case RIGHT_SOFT_KEY:
                break;
            // Soft keys are excluded from getGameAction here, as they are on press.
            default:
                int action = gameAction(keyCode);
                if (action == LEFT) {
                    leftPressed = false;
                } else if (action == RIGHT) {
                    rightPressed = false;
                }
                break;
            }
        }
    }

    protected void pointerPressed(int px, int py) {
        synchronized (this) {
            if (!ready) {
                return;
            }
            touchPressed = true;
            anyKeyPressed = true;
            onKeyPress();
        }
    }

    private int gameAction(int keyCode) {
        try {
            // getGameAction throws IllegalArgumentException for a code that is not a key; 0 then
            // means no action.
            return getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }

    /** Clears every key flag, held ones included. */
    public void resetInput() {
        okPressed = false;
        backPressed = false;
        firePressed = false;
        upPressed = false;
        downPressed = false;
        leftPressed = false;
        rightPressed = false;
        upAltPressed = false;
        downAltPressed = false;
        leftAltPressed = false;
        rightAltPressed = false;
        fireAltPressed = false;
        secondFirePressed = false;
        strikeOnePressed = false;
        strikeTwoPressed = false;
        attackOnePressed = false;
        attackTwoPressed = false;
        attackThreePressed = false;
        touchPressed = false;
        anyKeyPressed = false;
    }

    // ---- random numbers and fixed-point maths ----

    /** Uniform in [0, n). */
    public int random(int n) {
        // n must be positive; Random.nextInt(int) throws IllegalArgumentException otherwise.
        return rng.nextInt(n);
    }

    /** Sine of an angle in degrees, scaled by 256. */
    public static int sin(int degrees) {
        // Java's % keeps the sign of the dividend: -30 % 360 is -30, shifted to 330, which gives
        // -SIN[30] = -128.
        int a = degrees % 360;
        if (a < 0) {
            a += 360;
        }
        if (a <= 90) {
            return SIN[a];
        }
        // The other quadrants fold onto the 0..90 table; for example, 150 gives SIN[30] and 200
        // gives -SIN[20].
        if (a <= 180) {
            return SIN[180 - a];
        }
        if (a <= 270) {
            return -SIN[a - 180];
        }
        return -SIN[360 - a];
    }

    /** Integer square root (floor). */
    public static int sqrt(int v) {
        if (v <= 0) {
            return 0;
        }
        int root = 0;
        // bit starts at the largest power of four not above v, and each pass settles one bit of
        // the root. For example, sqrt(10) = 3.
        int bit = 1 << 30;
        while (bit > v) {
            bit >>= 2;
        }
        while (bit != 0) {
            if (v >= root + bit) {
                v -= root + bit;
                root = (root >> 1) + bit;
            } else {
                root >>= 1;
            }
            bit >>= 2;
        }
        return root;
    }

    // ---- coordinates ----

    public int anchorX(int x, int w, int anchor) {
        // x is already the left edge, so w and anchor play no part here.
        return x;
    }

    /** Top of an h-tall box whose bottom edge is y pixels above the screen bottom. */
    public int anchorY(int y, int h, int anchor) {
        // For example, with height 320, h 40 and y 10 the top is 270, so the bottom edge sits 10
        // pixels above the screen bottom.
        return height - h - y;
    }

    // ---- settings and high scores ----

    /** Slot i (0..28); 0 when never saved. */
    public int readSetting(int i) {
        // An i outside 0..28 throws ArrayIndexOutOfBoundsException.
        return settings[i];
    }

    /** Stores a slot in memory; saveSettings writes it out. */
    public void writeSetting(int i, int v) {
        settings[i] = v;
    }

    /** Inserts below every entry with a score >= score; returns the rank or -1. */
    public int recordScore(int score, String name, int table) {
        int[] scores = scoreTable[table];
        String[] names = scoreNames[table];
        int rank = 0;
        // Ties rank below earlier entries. Scores 900, 500, 500, 0, ... put a new 500 at rank 3. A
        // score of 0 never enters a table that is still all zeros.
        while (rank < RANKS && scores[rank] >= score) {
            rank++;
        }
        if (rank >= RANKS) {
            return -1;
        }
        // Shifts entries down from the bottom; the entry at rank 9 drops out.
        for (int r = RANKS - 1; r > rank; r--) {
            scores[r] = scores[r - 1];
            names[r] = names[r - 1];
        }
        scores[rank] = score;
        names[rank] = name == null ? "" : name;
        return rank;
    }

    public int getScore(int rank, int table) {
        return scoreTable[table][rank];
    }

    public String getScoreName(int rank, int table) {
        return scoreNames[table][rank];
    }

    /**
     * Writes the settings and both score tables as the one record of the
     * store: 29 ints, then for table 0 and 1, ranks 0..9, an int score and a
     * UTF name. Failures are ignored: the game goes on unsaved.
     */
    public void saveSettings() {
        RecordStore store = null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (int i = 0; i < SETTING_COUNT; i++) {
                out.writeInt(settings[i]);
            }
            for (int t = 0; t < TABLES; t++) {
                for (int r = 0; r < RANKS; r++) {
                    out.writeInt(scoreTable[t][r]);
                    out.writeUTF(scoreNames[t][r]);
                }
            }
            out.flush();
            // The bytes are built before the store is opened, so a failure while writing them
            // never touches the store.
            byte[] data = bytes.toByteArray();
            store = RecordStore.openRecordStore(STORE_NAME, true);
            // The single record is overwritten in place, so the store never grows a second one.
            int id = firstRecordId(store);
            if (id < 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(id, data, 0, data.length);
            }
        } catch (Exception e) {
            // not saved
        } finally {
            closeStore(store);
        }
    }

    private void loadSettings() {
        RecordStore store = null;
        try {
            String[] names = RecordStore.listRecordStores();
            boolean found = false;
            // listRecordStores returns null when the MIDlet has no stores, hence the null test.
            for (int i = 0; names != null && i < names.length; i++) {
                if (STORE_NAME.equals(names[i])) {
                    found = true;
                }
            }
            if (!found) {
                return;
            }
            store = RecordStore.openRecordStore(STORE_NAME, false);
            int id = firstRecordId(store);
            if (id < 0) {
                return;
            }
            DataInputStream in = new DataInputStream(
                    new ByteArrayInputStream(store.getRecord(id)));
            // A short or damaged record throws EOFException or UTFDataFormatException while these
            // temporaries are being filled.
            int[] s = new int[SETTING_COUNT];
            int[][] sc = new int[TABLES][RANKS];
            String[][] nm = new String[TABLES][RANKS];
            for (int i = 0; i < SETTING_COUNT; i++) {
                s[i] = in.readInt();
            }
            for (int t = 0; t < TABLES; t++) {
                for (int r = 0; r < RANKS; r++) {
                    sc[t][r] = in.readInt();
                    nm[t][r] = in.readUTF();
                }
            }
            // Only a complete record replaces the defaults.
            System.arraycopy(s, 0, settings, 0, SETTING_COUNT);
            for (int t = 0; t < TABLES; t++) {
                System.arraycopy(sc[t], 0, scoreTable[t], 0, RANKS);
                System.arraycopy(nm[t], 0, scoreNames[t], 0, RANKS);
            }
        } catch (Exception e) {
            // fresh install or unreadable record: defaults stay
        } finally {
            closeStore(store);
        }
    }

    private static int firstRecordId(RecordStore store) throws Exception {
        if (store.getNumRecords() == 0) {
            return -1;
        }
        // Record ids need not start at 1, so the first id is found by enumeration.
        RecordEnumeration e = store.enumerateRecords(null, null, false);
        try {
            return e.hasNextElement() ? e.nextRecordId() : -1;
        } finally {
            // destroy() runs even when the id has already been returned, releasing the
            // enumeration.
            e.destroy();
        }
    }

    private static void closeStore(RecordStore store) {
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
                // ignored
            }
        }
    }

    // ---- resources ----

    /** The whole of /name.dat, or null when the file is absent. */
    public DataStream loadData(String name) {
        InputStream in = getClass().getResourceAsStream("/" + name + ".dat");
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }
            return new DataStream(bytes.toByteArray());
        } catch (IOException e) {
            // A file that exists but cannot be read is fatal, unlike a missing one, which returns
            // null.
            throw new RuntimeException("Cannot read /" + name + ".dat");
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                // ignored
            }
        }
    }

    /** /name.png, cached until releaseResources(). */
    public Image loadImage(String name) {
        Image image = (Image) imageCache.get(name);
        // A failed load throws before put(), so the cache never holds an entry for a missing
        // image.
        if (image == null) {
            image = loadPlainImage(name);
            imageCache.put(name, image);
        }
        return image;
    }

    /** /name.png, not cached. */
    public Image loadPlainImage(String name) {
        try {
            return Image.createImage("/" + name + ".png");
        } catch (IOException e) {
            throw new RuntimeException("Missing image /" + name + ".png");
        }
    }

    /** The recoloured variant of name: /variant.png. */
    public Image loadImagePair(String name, String variant) {
        return loadImage(variant);
    }

    /** A new mutable w x h image; name is only a label. */
    public Image createImage(int w, int h, String name) {
        return Image.createImage(w, h);
    }

    /** A frame set from /name.dat (clips) and /name.png (pixels). */
    public Course loadCourse(String name) {
        DataStream in = loadData(name);
        if (in == null) {
            throw new RuntimeException("Missing frame set /" + name + ".dat");
        }
        Course c = new Course(Course.readClips(in), loadPlainImage(name));
        // The first frame set loaded becomes every sprite's frame set. Sprites created before any
        // loadCourse get null frames and draw nothing unless their image is set.
        if (defaultFrames == null) {
            defaultFrames = c;
        }
        return c;
    }

    /** A frame set sharing base's clips, with pixels from /name.png. */
    public Course loadCourse(Course base, String name) {
        // The clip table is shared with base, so a clip put into one Course appears in all of
        // them.
        return new Course(base.clips, loadPlainImage(name));
    }

    /** A Course without clips on a blank w x h image, transparent when alpha. */
    public Course createCourse(int w, int h, boolean alpha, String name) {
        Image pixels = alpha
                ? Image.createRGBImage(new int[w * h], w, h, true)
                : Image.createImage(w, h);
        return new Course(new Hashtable(), pixels);
    }

    public Sprite createSprite(String clip, int x, int y, int boxW, int boxH, int anchor) {
        return new Sprite(this, defaultFrames, clip, x, y, boxW, boxH, anchor);
    }

    /** A sound effect from /name.wav; never null (k is unused). */
    public Sound loadSound(String name, int k) {
        return new Sound(name);
    }

    /** Music from /name.mid; never null. */
    public Animation loadMusic(String name) {
        return new Animation(name);
    }

    /** Empties the image cache; what GameScreen still holds stays alive. */
    public void releaseResources() {
        imageCache.clear();
    }

    // ---- painting and lifecycle ----

    protected void paint(Graphics g) {
        synchronized (this) {
            // Holding the lock keeps render() from overlapping update() on the loop thread.
            if (ready) {
                render(g);
            }
        }
    }

    protected void hideNotify() {
        synchronized (this) {
            // Releases of held keys are lost while hidden.
            resetInput();
            onHide();
        }
    }

    public void exitGame() {
        // The frame loop stops at its next check of running.
        running = false;
        if (midlet != null) {
            midlet.notifyDestroyed();
        }
    }
}
