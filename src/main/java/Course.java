import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * A frame set: a table of named clips and the pixel image their parts are
 * cut from. Several Courses may share one clip table and differ only in
 * pixels (the character and portrait colour sets).
 *
 * A clip is an int[][] of frames in play order. Each frame is one int[]:
 * duration, w, h, ox, oy, dx, dy, then 7 ints per part: sx, sy, pw, ph, px,
 * py, group.
 */
public class Course {

    static final int DURATION = 0;
    static final int W = 1;
    static final int H = 2;
    static final int OX = 3;
    static final int OY = 4;
    static final int DX = 5;
    static final int DY = 6;
    static final int PARTS = 7;
    static final int PART_SIZE = 7;

    final Hashtable clips;
    final Image pixels;

    Course(Hashtable clips, Image pixels) {
        this.clips = clips;
        this.pixels = pixels;
    }

    /** The frames of the named clip, or null when there is no such clip. */
    int[][] clip(String name) {
        if (name == null) {
            return null;
        }
        return (int[][]) clips.get(name);
    }

    /** Reads the clip table of a frame-set .dat file. */
    static Hashtable readClips(DataStream in) {
        Hashtable table = new Hashtable();
        int clipCount = in.readInt();
        for (int c = 0; c < clipCount; c++) {
            String name = in.readString();
            int frameCount = in.readInt();
            int[][] frames = new int[frameCount][];
            for (int f = 0; f < frameCount; f++) {
                // The seven head ints come before the part count, so a frame is 7 + 7 * partCount
                // ints long; for example, 2 parts give 21 ints.
                int[] head = new int[PARTS];
                for (int i = 0; i < PARTS; i++) {
                    head[i] = in.readInt();
                }
                int partCount = in.readInt();
                int[] frame = new int[PARTS + partCount * PART_SIZE];
                System.arraycopy(head, 0, frame, 0, PARTS);
                // Parts are read straight into the frame after the head, so no padding or
                // separator between them is expected in the file.
                for (int i = PARTS; i < frame.length; i++) {
                    frame[i] = in.readInt();
                }
                frames[f] = frame;
            }
            // A later clip with the same name replaces the earlier one in the table.
            table.put(name, frames);
        }
        return table;
    }
}
