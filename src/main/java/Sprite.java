import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite that plays named clips from a frame set (Course). Clips are looked
 * up by name whenever they are used, because callers swap frame sets and
 * write frame and pause directly.
 *
 * Anchor 2 (fighters) anchors a box of boxWidth x boxHeight to the bottom of the
 * screen: x/screenX is its left edge and y the height of its bottom edge;
 * screenX is kept between limitX and the owner's width - boxWidth - edgeOffset.
 * Any other anchor makes (x, y) a point on the screen.
 */
public class Sprite {

    private static final int TRANS_NONE = 0;   // lcdui.game.Sprite.TRANS_NONE
    private static final int TRANS_MIRROR = 2; // lcdui.game.Sprite.TRANS_MIRROR
    private static final int BOTTOM_ANCHOR = 2;

    public int x;
    public int y;
    public int screenX;
    public int screenY;
    /** Box width (createSprite argument 4). */
    public int boxWidth;
    /** Box height (createSprite argument 5). */
    public int boxHeight;
    /** Anchor code (createSprite argument 6). */
    public int anchor;
    public int limitX;
    public int edgeOffset;
    /** Size of the current frame. */
    public int width;
    public int height;
    public int frame;
    /** Number of frames in the current clip; read-only for callers. */
    public int span;
    /** Ticks left on the current frame. */
    public int pause;
    public boolean mirrored;
    /** The frame set clips are looked up in. */
    public Course frames;
    /** The shared render sheet. */
    public Course course;
    /** Pixel source; when null, parts are cut from frames' pixels. */
    public Image image;
    public GameCanvas owner;

    private String clipName;
    private boolean forward = true;
    private boolean active;
    private boolean loop;
    private int flags;

    Sprite(GameCanvas owner, Course frames, String clip, int x, int y,
            int boxW, int boxH, int anchor) {
        this.owner = owner;
        this.frames = frames;
        this.clipName = clip;
        // x and screenX start equal; for anchor 2, refresh() may then shift both by the same
        // amount.
        this.x = screenX = x;
        this.y = screenY = y;
        this.boxWidth = boxW;
        this.boxHeight = boxH;
        this.anchor = anchor;
        int[] f = currentFrame();
        // The sprite starts inactive, so draw() does not step it until play(), playAnimation() or
        // setActive(true).
        pause = f == null ? 0 : f[Course.DURATION];
        refresh();
    }

    /**
     * Steps one tick. Returns false when the clip ran past its end (after
     * wrapping if looping, else it stays on its last frame and goes inactive)
     * or when the clip is unknown or empty.
     */
    public boolean advance() {
        int[][] c = clip();
        int n = c == null ? 0 : c.length;
        if (n == 0) {
            // A looping sprite with an unknown or empty clip stays active and keeps returning
            // false.
            if (!loop) {
                active = false;
            }
            refresh();
            return false;
        }
        // A frame with duration d lasts d + 1 calls: the one that enters it and d countdown calls.
        // With d = 0 the sprite steps on every call.
        if (pause > 0) {
            pause--;
            refresh();
            return true;
        }
        // Callers write frame directly, so it is clamped into the clip before stepping.
        if (frame < 0) {
            frame = 0;
        } else if (frame >= n) {
            frame = n - 1;
        }
        boolean stepped = true;
        if (forward) {
            if (frame + 1 < n) {
                frame++;
                // Forward play applies the move of the frame it enters; restart() applies no move
                // for the first frame.
                move(c[frame], 1);
            } else if (loop) {
                frame = 0;
                move(c[0], 1);
                // Wrapping returns false while the sprite stays active, so callers can see the end
                // of each loop.
                stepped = false;
            } else {
                frame = n - 1;
                active = false;
                refresh();
                return false;
            }
        } else {
            if (frame > 0) {
                // Reverse play undoes the move of the frame it leaves.
                move(c[frame], -1);
                frame--;
            } else if (loop) {
                move(c[0], -1);
                frame = n - 1;
                stepped = false;
            } else {
                frame = 0;
                active = false;
                refresh();
                return false;
            }
        }
        // The new frame's duration is reloaded in both directions.
        pause = c[frame][Course.DURATION];
        refresh();
        return stepped;
    }

    /** Re-reads the current frame and refreshes size and screen position. */
    public void update() {
        refresh();
    }

    /** Plays a clip forward with the current mirror. */
    public void playAnimation(String clip) {
        play(clip, true, mirrored, false, true, false);
    }

    /** Plays a clip; the last three arguments carry nothing. */
    public void play(String clip, boolean forward, boolean mirrored,
            boolean a, boolean b, boolean c) {
        this.clipName = clip;
        this.forward = forward;
        this.mirrored = mirrored;
        restart();
    }

    public void setLoop(boolean loop) {
        this.loop = loop;
    }

    public void setFlag(int i, boolean on) {
        if (on) {
            // Java uses only the low 5 bits of a shift count, so i = 32 acts as flag 0.
            flags |= 1 << i;
        } else {
            flags &= ~(1 << i);
        }
    }

    public boolean hasFlag(int i) {
        return (flags & (1 << i)) != 0;
    }

    public boolean isActive() {
        return active;
    }

    /** true restarts the stored clip; false only stops stepping. */
    public void setActive(boolean active) {
        if (active) {
            restart();
        } else {
            this.active = false;
        }
    }

    /**
     * Draws the current frame offset by (ddx, ddy), then, for every sprite
     * but a fighter, steps once while active. Fighters are stepped only by
     * Fighter.
     */
    public void draw(Graphics g, int ddx, int ddy) {
        int[] f = currentFrame();
        Image src = image != null ? image : (frames != null ? frames.pixels : null);
        if (f != null && src != null) {
            int w = f[Course.W];
            int refX;
            int left;
            int top;
            if (anchor == BOTTOM_ANCHOR) {
                refX = screenX + ddx;
                top = boxTop() + ddy + f[Course.OY];
                // Mirroring flips the frame inside the box, measuring OX from its right edge. With
                // box 60, OX 10, w 30 and screenX 100: unmirrored left is 110, mirrored left is
                // 120.
                left = mirrored ? refX + boxWidth - f[Course.OX] - w : refX + f[Course.OX];
            } else {
                refX = x + ddx;
                top = y + ddy + f[Course.OY];
                // Mirroring flips about the point x. With x 50, OX 5 and w 20, the frame spans
                // 25..45 instead of 55..75.
                left = mirrored ? refX - f[Course.OX] - w : refX + f[Course.OX];
            }
            int iw = src.getWidth();
            int ih = src.getHeight();
            // A trailing group of fewer than 7 ints is not drawn.
            for (int p = Course.PARTS; p + Course.PART_SIZE <= f.length; p += Course.PART_SIZE) {
                int sx = f[p];
                int sy = f[p + 1];
                int pw = f[p + 2];
                int ph = f[p + 3];
                int px = f[p + 4];
                int py = f[p + 5];
                int group = f[p + 6];
                // Group -1 always draws; any other group draws only while that flag is set.
                if (group != -1 && !hasFlag(group)) {
                    continue;
                }
                // drawRegion throws on a rectangle outside the image; skip it instead.
                if (pw <= 0 || ph <= 0 || sx < 0 || sy < 0 || sx + pw > iw || sy + ph > ih) {
                    continue;
                }
                // Each part is flipped inside the frame, so px counts from the frame's right edge.
                int dx = mirrored ? left + w - px - pw : left + px;
                g.drawRegion(src, sx, sy, pw, ph, mirrored ? TRANS_MIRROR : TRANS_NONE,
                        dx, top + py, Graphics.TOP | Graphics.LEFT);
            }
        }
        if (active && anchor != BOTTOM_ANCHOR) {
            advance();
        }
    }

    public void paint(Graphics g) {
        draw(g, 0, 0);
    }

    private void restart() {
        int[][] c = clip();
        int n = c == null ? 0 : c.length;
        // Reverse play starts on the last frame.
        frame = forward || n == 0 ? 0 : n - 1;
        pause = n == 0 ? 0 : c[frame][Course.DURATION];
        active = true;
        refresh();
    }

    private int[][] clip() {
        return frames == null ? null : frames.clip(clipName);
    }

    /** The current frame, with frame clamped into the clip; null if none. */
    private int[] currentFrame() {
        int[][] c = clip();
        if (c == null || c.length == 0) {
            return null;
        }
        // Clamps for reading only; frame itself is left as callers set it.
        int i = frame < 0 ? 0 : (frame >= c.length ? c.length - 1 : frame);
        return c[i];
    }

    /** Adds (sign 1) or subtracts (sign -1) a frame's move. */
    private void move(int[] f, int sign) {
        // DX is negated when mirrored, so a mirrored clip moves the other way; DY is not.
        int dx = mirrored ? -f[Course.DX] : f[Course.DX];
        x += sign * dx;
        screenX += sign * dx;
        y += sign * f[Course.DY];
    }

    /** Top of the box for anchor 2. */
    private int boxTop() {
        return owner == null ? 0 : owner.anchorY(y, boxHeight, anchor);
    }

    private void refresh() {
        int[][] c = clip();
        span = c == null ? 0 : c.length;
        int[] f = currentFrame();
        width = f == null ? 0 : f[Course.W];
        height = f == null ? 0 : f[Course.H];
        if (anchor == BOTTOM_ANCHOR) {
            if (owner != null) {
                int right = owner.width - boxWidth - edgeOffset;
                // d pulls screenX back into limitX..right and moves x by the same amount. With
                // owner width 240, boxWidth 40 and edgeOffset 10, right is 190, so screenX 200
                // gives d = -10. When right < limitX, limitX wins.
                int d = screenX < limitX ? limitX - screenX : (screenX > right ? right - screenX : 0);
                x += d;
                screenX += d;
                // For anchor 2, screenY is the top of the frame, not of the box.
                screenY = boxTop() + (f == null ? 0 : f[Course.OY]);
            }
        } else {
            screenX = x;
            screenY = y;
        }
    }
}
