import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Obsluga ekranu gry: kolory, czcionki, teksty i ich rysowanie.
 */
public final class GameScreen extends GameCanvas {

    private int topMargin;
    public Course bcImage;
    public Course backdrop;
    private boolean firstRun;
    private boolean active;
    private int language;
    private int previousLanguage;
    private Image backdropTop;
    private String[] langNames;
    private String[] labels;
    private DataStream textTable;
    private int[] textFlags;
    private int frameCounter;
    private int lineOffset;
    private boolean scrollActive;
    private int lineHeight;
    private Image fontImage;
    private byte[] fontWidths;
    private short[] fontOffsets;
    private int hudOffset2;
    private Image largeFontImage;
    private byte[] largeFontWidths;
    private short[] largeFontOffsets;
    private int midY;
    private int eagleY;
    public int mode;
    private boolean twoPlayer;
    private boolean hasBonus;
    private Sprite bgSprite;
    private Sprite hudSprite;
    private Sprite bridgeLeft;
    private Sprite bridgeRight;
    private Sprite buttonSprite;
    private Sprite tongueSprite;
    private Sprite birdSprite;
    private Sprite ammoIcon;
    private Course frameNormal;
    private Course facesRSet;
    private Course frameDim;
    private Image groundImage;
    private Image shadowImage;
    private Image dymekImage;
    private Image dymekImageAlt;
    private int farY;
    private int bannerX;
    private int bannerXAlt;
    private int bannerYAlt;
    private int hazard2Y;
    public int leftCooldown;
    public int rightCooldown;
    private int arcTop;
    public int tick;
    public Fighter playerA;
    public Fighter playerB;
    private boolean bonusRound;
    private int inputTimer;
    private int mouseX;
    private int mouseY;
    private int backCooldown;
    private boolean countdownPhase;
    private boolean flashing;
    private boolean leftHitFlash;
    private boolean rightHitFlash;
    public int combo1;
    public int combo2;
    public int knockback;
    public int flashTimer;
    private Sprite hitEffect;
    private Sprite blockEffect;
    private Sprite dustEffect;
    private Sprite sparkEffect;
    private boolean fellOne;
    private boolean fellTwo;
    private boolean ammoBlinkOn;
    private boolean ammoAltBlinkOn;
    private boolean altGroupStarted;
    private boolean altGroupBStarted;
    private boolean bossVisible;
    private boolean nameAdd;
    private boolean soundFlag;
    private int bonusCount;
    private int frameTick;
    private int scrollPos;
    private int scrollLimit;
    private int bestScore;
    public int countdown;
    private int hitTimer;
    private int comboCount;
    private int gap;
    private Sprite burstLeft;
    private Sprite burstMid;
    private Sprite burstRight;
    private Sprite altShieldLeft;
    private Sprite altShieldMid;
    private Sprite hpBarSprite;
    private Sprite playerSpriteA;
    private Sprite playerSpriteB;
    private Sprite markerSprite;
    private Image barCapImage;
    private Image emblem;
    private boolean canvasFlag;
    private boolean bonusActive;
    private boolean heavyHit;
    private int messageCode;
    private int fragmentIndex;
    private int delay;
    private Sprite cancelButton;
    private Sprite arrowSprite;
    private Sprite cursorSprite;
    public Sprite actionPanel;
    private DataStream bannerA;
    private DataStream bannerB;
    private DataStream bannerC;
    private DataStream bannerD;
    private DataStream bannerE;
    private DataStream bannerF;
    private DataStream bannerG;
    private int ammoCount;
    private boolean blinkOn;
    private int blinkSeed;
    private int menuTimer;
    private int soundTimer;
    public int rightKickCooldown;
    private boolean rightKickFlash;
    public int fightTimer;
    private int altTimerY;
    private int altMaxY;
    private int altVelocity;
    private int altCursorY;
    private int combo3;
    private String message;
    public boolean shaking;
    private boolean paused;
    private int dialogIdx;
    private Sprite[] flameSprites;
    private int[] flameXs;
    private int[] flameYs;
    private boolean[] flameLit;
    private boolean[] flameVisible;
    private Sprite[] hazardsTwo;
    private int[] hazardXTwo;
    private int[] hazardYTwo;
    private boolean[] hazardActiveTwo;
    private boolean[] hazardSpawnedTwo;
    private int progIndex;
    public int hitPause;
    private boolean menuOpen;
    private int flashPhase;
    public boolean blinking;
    public int roundCount;
    private int idleCounter;
    private boolean nameEdit;
    private boolean lockInput;
    private int[] particleVx;
    private int[] particleVy;
    private int[] particleLife;
    private int[] particleX;
    private int[] particleY;
    private int bonusTimer;
    private byte dialogIndex;
    private short stageCount;
    private int[] dialogOffsets;
    private byte[] tutorialLengths;
    private byte[][] stageBonusIds;
    private int particleCount;
    private int editIndex;
    private int savedPhase;
    private int chosenSlot;
    private int colorB2;
    private int skyColor;
    private int anim;
    private int progress;
    private int maxLevel;
    private int playerSlot;
    private int level;
    private int[] scores;
    private int idleTimer;
    private Image backdrop2;
    private boolean rematchFlag;
    private Animation[] animations;
    private int currentAnimation;
    private int activeIndexB;
    private int pressWait;
    private int difficulty;
    private int gradientStep;
    private int menuIndex;
    private StringBuffer nameBuffer;
    private int[] iconIds;
    private int extraValue;
    private int colorA;
    private int colorB;
    private int colorC;
    private int colorD;
    private int borderColorA;
    private int borderColorB;
    private int colorE;
    private int colorF;
    private int colorG;
    private int gradientA;
    private int gradientB;
    private int colorH;
    private int colorI;
    private int outlineColor;
    private int tileA;
    private int tileB;
    private int tileSelA;
    private int tileSelB;
    private int frameColorA;
    private int frameColorB;
    private boolean hasExtra;
    private Sound soundA;
    private Sound soundB;
    public Sound soundHit;
    public Sound soundBlock;
    public Sound soundWin;
    public Sound soundC;
    public boolean soundPlayed;

    /**
     * Wczytuje kolory, grafiki, czcionki i teksty oraz rysuje panel.
     */
    public final void loadResources() {
        // The reads must follow the order of the values in the "colors" resource; each readInt
        // consumes the next value, so reordering lines shifts every later color.
        DataStream dataStream = loadData("colors");
        colorA = dataStream.readInt();
        colorB = dataStream.readInt();
        colorC = dataStream.readInt();
        colorE = dataStream.readInt();
        colorF = dataStream.readInt();
        colorG = dataStream.readInt();
        gradientA = dataStream.readInt();
        gradientB = dataStream.readInt();
        colorD = dataStream.readInt();

        // These two values are read and discarded so that the following colors stay aligned with
        // the file layout.
        dataStream.readInt();
        dataStream.readInt();

        borderColorA = dataStream.readInt();
        borderColorB = dataStream.readInt();
        colorH = dataStream.readInt();
        colorI = dataStream.readInt();
        outlineColor = dataStream.readInt();
        tileA = dataStream.readInt();
        tileB = dataStream.readInt();
        tileSelA = dataStream.readInt();
        tileSelB = dataStream.readInt();

        frameColorA = dataStream.readInt();
        frameColorB = dataStream.readInt();

        topMargin = 15;
        hudOffset2 = 8;
        lineHeight = 9;

        // Screens 240 pixels or taller get larger HUD and line metrics. loadTexts also uses this
        // threshold to widen every glyph by one pixel, so the two must stay in step.
        if (height >= 240) {
            topMargin = 23;
            hudOffset2 = 10;
            lineHeight = 11;
        }
        // The presence of "text1" alone decides hasExtra; the stream itself is not kept. loadTexts
        // later uses hasExtra to map language numbers to text files.
        if ((dataStream = loadData("text1")) == null) {
            hasExtra = false;
        } else {
            hasExtra = true;
        }
        bcImage = createCourse(80, 80, true, "imgBC");
        backdrop = loadCourse("klatki");
        flameSprites = new Sprite[4];
        flameXs = new int[4];
        flameYs = new int[4];
        flameLit = new boolean[4];
        flameVisible = new boolean[4];
        for (int i = 0; i < 4; i++) {
            flameSprites[i] = createSprite("Sp", 0, 0, 100, 100, 1);
        }

        hazardsTwo = new Sprite[4];
        hazardXTwo = new int[4];
        hazardYTwo = new int[4];
        hazardActiveTwo = new boolean[4];
        hazardSpawnedTwo = new boolean[4];
        for (int i = 0; i < 4; i++) {
            hazardsTwo[i] = createSprite("Sp", 0, 0, 100, 100, 1);
        }
        iconIds = new int[6];
        // Arrays and sprites above are allocated before loadTexts and the panel drawing below run.
        ready = true;

        frameCounter = 96;
        backCooldown = 46;

        mode = 1;

        twoPlayer = false;
        hasBonus = true;

        previousLanguage = -1;
        chosenSlot = 1;
        colorB2 = 4;

        // language must be set before loadTexts(true), which picks the text table from it.
        language = readSetting(0);

        loadTexts(true);
        rematchFlag = true;


        animations = new Animation[5];

        currentAnimation = -1;


        // The panel is one HUD bar tall: the top half is a gradient from colorE to colorF, the
        // bottom half from colorF to colorG, with a one-pixel white line across the top. With
        // hudOffset 15, each half is 7 rows (15 >> 1), so the last row is not covered by either
        // gradient.
        backdrop2 = createImage(width, topMargin, "panel");
        Graphics g = backdrop2.getGraphics();
        g.setClip(0, 0, width, topMargin);
        fillGradientRows(g, 0, topMargin >> 1, colorE, colorF);
        fillGradientRows(g, topMargin >> 1, topMargin >> 1, colorF, colorG);
        g.setColor(16777215);
        g.fillRect(0, 0, width, 1);
        setScreen(29);
    }

    /**
     * Zapisywanie stanu.
     */
    private void saveState() {

        writeSetting(0, language);
        writeSetting(2, anim);
        writeSetting(3, progress);
        writeSetting(4, maxLevel);
        writeSetting(5, playerSlot);
        for (int i = 0; i < 6; i++) {
            writeSetting(i + 6, scores[i]);
        }
        writeSetting(12, difficulty);

        for (int i = 0; i < 6; i++) {
            writeSetting(i + 13, nameBuffer.charAt(i));
        }
        for (int i = 0; i < 6; i++) {
            writeSetting(i + 19, iconIds[i]);
        }
        writeSetting(25, extraValue);
        if (!twoPlayer) {
            writeSetting(26, 0);
        } else {
            writeSetting(26, 1);
        }
        if (!hasBonus) {
            writeSetting(27, 0);
        } else {
            writeSetting(27, 1);
        }
        if (!active) {
            writeSetting(28, 0);
        } else {
            writeSetting(28, 1);
        }
        saveSettings();
    }

    /**
     * Wczytuje czcionki (gdy initAssets) i teksty w wybranym jezyku.
     */
    private void loadTexts(boolean initAssets) {
        if (initAssets) {
            largeFontImage = loadImage("fontS");
            fontImage = loadImage("font");
            DataStream fontData = loadData("font");

            fontWidths = new byte[256];
            fontOffsets = new short[256];

            for (int i = 0; i < 256; i++) {
                fontWidths[i] = 0;
            }

            int currentGlyphOffset = 0;
            int glyphIndex = 0;
            byte b;
            // The font data is a list of (character code, width) byte pairs ended by a byte
            // reading as -1. Because bytes are signed, code 255 cannot appear as an entry; it
            // stops the loop. Once masked, glyphIndex is never -1, so only the byte read ends the
            // loop.
            while (glyphIndex != -1 && (b = fontData.readByte()) != -1) {
                glyphIndex = b & 0xff;
                fontWidths[glyphIndex] = fontData.readByte();

                if (height >= 240) {
                    fontWidths[glyphIndex]++;
                }
                // Glyphs are stacked vertically in the font image in file order, one lineHeight
                // apart. With lineHeight 9, the third listed glyph starts at row 18.
                fontOffsets[glyphIndex] = (short)currentGlyphOffset;
                currentGlyphOffset += lineHeight;
            }
            DataStream largeFontData = loadData("fontS");

            largeFontWidths = new byte[256];
            largeFontOffsets = new short[256];

            for (int i = 0; i < 256; i++) {
                largeFontWidths[i] = 0;
            }

            int largeGlyphOffset = 0;
            int largeGlyphIndex = 0;
            byte lb;
            while (largeGlyphIndex != -1 && (lb = largeFontData.readByte()) != -1) {
                largeGlyphIndex = lb & 0xff;
                largeFontWidths[largeGlyphIndex] = largeFontData.readByte();

                if (height >= 240) {
                    largeFontWidths[largeGlyphIndex]++;
                }
                largeFontOffsets[largeGlyphIndex] = (short)largeGlyphOffset;
                largeGlyphOffset += hudOffset2;
            }
            // Space gets a fixed width and an offset far outside the font image. It therefore
            // advances the pen while drawing nothing visible inside the one-row clip.
            fontWidths[32] = 5;
            fontOffsets[32] = 8000;
            largeFontWidths[32] = 3;
            largeFontOffsets[32] = 8000;

            labels = new String[256];
            textFlags = new int[256];
            langNames = new String[24];


            DataStream langData;
            if ((langData = loadData("lang")) != null) {

                for (int i = 0; i < 24; i++) {
                    langNames[i] = langData.readString();
                }
            }
        }
        textTable = null;
        if (!hasExtra) {
            textTable = loadData("text0");

        } else {
            // When text1 exists, languages 1 and 2 use swapped files (1 reads text2, 2 reads
            // text1); other languages read "text" plus the number.
            if (language == 1) {
                textTable = loadData("text2");
            } else if (language == 2) {
                textTable = loadData("text1");
            } else {
                textTable = loadData(new StringBuffer().append("text").append(language).toString());
            }
        }
        // Table layout: a count byte, then per entry a low flag byte, the key, a high flag byte
        // and a string. Keys are 0..255, so a repeated key overwrites the earlier entry.
        int entryCount = textTable.readByte() & 0xff;

        int currentIndex = 0;
        while (currentIndex < entryCount) {
            int bLow = textTable.readByte() & 0xff;

            int key = textTable.readByte() & 0xff;
            // Flags: bits 0-1 are alignment, bits 2-7 the font, and the high byte the letter
            // spacing.
            int storedFlags = (textTable.readByte() & 0xff) << 8 | bLow;
            textFlags[key] = storedFlags;
            labels[key] = textTable.readString();

            // w tekscie 203 znacznik <V> zastepowany jest wersja
            if (key == 203) {
                String source = labels[key];
                String result = "";
                for (int k = 0; k < source.length(); k++) {
                    char ch;
                    if ((ch = source.charAt(k)) == '<') {
                        // A '<' must be followed by at least two characters, or charAt throws; a
                        // '<' not opening "<V>" is copied unchanged.
                        if (source.charAt(k + 1) == 'V' && source.charAt(k + 2) == '>') {
                            result = new StringBuffer(String.valueOf(result)).append(versionText).toString();
                            k += 2;
                        } else {
                            result = new StringBuffer(String.valueOf(result)).append(ch).toString();
                        }
                    } else {
                        result = new StringBuffer(String.valueOf(result)).append(ch).toString();
                    }
                }
                labels[key] = result;
            }
            currentIndex++;
        }
    }

    /**
     * Renderuj tekst.
     */
    private void drawText(final Graphics g, final String s, int x, final int y, final int spacing, final int font) {
        drawTextLine(g, s, spacing, x, y, font, 0, 0, 0);
    }

    /**
     * Width of a table entry: spacing between letters plus the sum of glyph widths. Spacing 1 with
     * glyphs 4 and 5 gives 1 + 9 = 10. An empty label yields -spacing.
     */
    private int measureEntry(int key) {

        int token = textFlags[key];
        int parity = token & 0xfc;

        int delimiter = token >> 8;
        String s = labels[key];
        int length = s.length();
        byte[] array = fontWidths;
        // Fonts above 4 use the large font's widths, matching drawTextLine.
        if (parity > 4) {
            array = largeFontWidths;
        }
        int width = delimiter * (length - 1);

        int index = 0;
        while (index < length) {
            width += array[s.charAt(index) & 0xff];
            index++;
        }
        return width;
    }

    /**
     * Rysuje tekst o danym indeksie; przy renderMode != -1 z zawijaniem
     * i stronicowaniem. Zwraca true, gdy tekst ma kolejna strone.
     */
    private boolean drawBadge(final Graphics g, final int tableIndex, int x, int y, final int maxWidth, final int renderMode, int font) {

        // Entry 77 is not text: it draws two opposing stepped arrow shapes, each white over a
        // black copy shifted one pixel right and down.
        if (tableIndex == 77) {
            g.setClip(0, 0, width, height);

            y += 6;
            x++;
            g.setColor(0);
            g.fillRect(x, y, 2, 1);
            g.fillRect(x + 2, y - 1, 2, 3);
            g.fillRect(x + 4, y - 2, 2, 5);
            g.fillRect(x + 6, y - 3, 2, 7);
            x--;
            y--;
            g.setColor(16777215);
            g.fillRect(x, y, 2, 1);
            g.fillRect(x + 2, y - 1, 2, 3);
            g.fillRect(x + 4, y - 2, 2, 5);
            g.fillRect(x + 6, y - 3, 2, 7);
            x += 11;
            y++;
            g.setColor(0);
            g.fillRect(x + 2, y - 3, 2, 7);
            g.fillRect(x + 4, y - 2, 2, 5);
            g.fillRect(x + 6, y - 1, 2, 3);
            g.fillRect(x + 8, y, 2, 1);
            x--;
            y--;
            g.setColor(16777215);
            g.fillRect(x + 2, y - 3, 2, 7);
            g.fillRect(x + 4, y - 2, 2, 5);
            g.fillRect(x + 6, y - 1, 2, 3);
            g.fillRect(x + 8, y, 2, 1);

            return false;
        }
        final int value = textFlags[tableIndex];
        final int selectedFlag = value & 0x3;
        if (font == -1) {
            font = (value & 0xFC);
        }
        final int spacing = value >> 8;
        final String s = labels[tableIndex];
        int lineStep = lineHeight;
        byte[] widths = fontWidths;
        if (font > 4) {
            lineStep = hudOffset2;
            widths = largeFontWidths;
        }
        final int length = s.length();
        if (renderMode != -1) {
            int firstVisibleLine = 0;
            int arrowX = 0;
            int boxBottom = 0;
            // Pressing up goes back one page and is clamped at page 0; the key flag is cleared so
            // one press moves only one page.
            if (pressWait >= 0) {
                if (upPressed) {
                    upPressed = false;
                    --pressWait;
                    if (pressWait < 0) {
                        pressWait = 0;
                    }
                }
                // Box height is one line pitch (lineStep + 2) per visible line plus 38 for frame
                // and footer. Three lines at lineStep 9 give 3 * 11 + 38 = 71.
                final int boxHeight = renderMode * (lineStep + 2) + 38;
                // Lines before this index are laid out but not drawn, so each page re-wraps from
                // the start of the text.
                firstVisibleLine = pressWait * renderMode;
                final int iconX = x + (maxWidth - 28 >> 1);
                // State 22 draws no box or icon; it shows the badge from entry 77 instead of the
                // footer label.
                if (screen != 22) {
                    g.setClip(x - 5, 0, maxWidth + 10, height);
                    g.setColor(outlineColor);

                    fillGradientRows(g, y - 25, boxHeight, colorH, colorI);
                    g.setColor(16777215);
                    g.drawRect(x - 5, y - 25, maxWidth + 9, boxHeight);
                    g.drawRect(x - 4, y - 24, maxWidth + 7, boxHeight - 2);
                    ammoIcon.frame = 6;
                    ammoIcon.update();

                    g.setClip(iconX, y - 39, 26, 26);
                    fillGradientRows(g, y - 39, 26, tileA, tileB);
                    g.setColor(16777215);
                    g.drawRect(iconX, y - 39, 25, 25);
                    ammoIcon.draw(g, iconX + 1, y - 38);
                }
                arrowX = x + (maxWidth - 12 >> 1);
                if (pressWait > 0) {
                    drawText(g, "{", arrowX, y - 10, 2, 0);
                }
                boxBottom = boxHeight + y;
                ++x;
            }
            int align = selectedFlag;
            int lineWidth = 0;
            int lineStart = 0;
            int nextStart = 0;
            int lastSpace = -1;
            int widthAtSpace = 0;
            int lineCount = 0;
            String line = "";
            boolean breakLine = false;
            for (int i = 0; i < length; ++i) {
                final char ch = s.charAt(i);
                byte glyphWidth = widths[ch & '\u00ff'];
                if (ch == ' ') {
                    if (lastSpace != -1) {
                        // A space found when the line already exceeds maxWidth rewinds i to the
                        // previous space. That word moves to the next line, and the line is cut
                        // just before that space.
                        if (lineWidth > maxWidth) {
                            breakLine = true;
                            final int lineEnd = lastSpace - 1;
                            nextStart = lastSpace + 1;
                            i = lastSpace;
                            lineWidth = widthAtSpace;
                            lastSpace = -1;
                            line = line.substring(0, lineEnd - lineStart + 1);
                        } else {
                            lastSpace = i;
                            widthAtSpace = lineWidth;
                        }
                    } else {
                        lastSpace = i;
                        widthAtSpace = lineWidth;
                    }
                }
                else if (i == length - 1) {
                    if (lastSpace != -1 && lineWidth + glyphWidth > maxWidth) {
                        breakLine = true;
                        final int lineEnd = lastSpace - 1;
                        nextStart = lastSpace + 1;
                        i = lastSpace;
                        lineWidth = widthAtSpace;
                        lastSpace = -1;
                        line = line.substring(0, lineEnd - lineStart + 1);
                    }
                }
                // "\N" wymusza nowa linie
                else if (ch == '\\' && i < length - 1 && s.charAt(i + 1) == 'N') {
                    if (lineWidth > maxWidth && lastSpace != -1) {
                        breakLine = true;
                        final int lineEnd = lastSpace - 1;
                        nextStart = lastSpace + 1;
                        i = lastSpace;
                        lineWidth = widthAtSpace;
                        lastSpace = -1;
                        line = line.substring(0, lineEnd - lineStart + 1);
                    } else {
                        breakLine = true;
                        nextStart = i + 2;
                        i++;
                        lastSpace = -1;
                        // A forced break ends a paragraph line, so justified alignment (3) is
                        // switched off for it to avoid stretching a short line.
                        if (align == 3) {
                            align = 0;
                        }
                    }

                }
                int nextWidth;
                if (!breakLine && i != length - 1) {
                    line = new StringBuffer(String.valueOf(line)).append(ch).toString();
                    nextWidth = lineWidth + glyphWidth;
                } else {
                    if (!breakLine) {
                        line = new StringBuffer(String.valueOf(line)).append(ch).toString();
                        lineWidth += glyphWidth;
                        // The final line of the text is never justified.
                        if (align == 3) {
                            align = 0;
                        }
                    }
                    if (lineCount >= firstVisibleLine) {
                        drawTextLine(g, line, spacing, x, y, font, align, maxWidth, lineWidth);
                        y += lineStep + 2;
                    }
                    ++lineCount;
                    // When the page is full and text remains, it shows the down arrow and returns
                    // true. Fire, select or touch advances pressWait so the next call draws the
                    // following page.
                    if (lineCount >= firstVisibleLine + renderMode && i + 1 < length) {
                        if (pressWait >= 0) {
                            drawText(g, "}", arrowX, boxBottom - 37, 2, 0);
                            if (screen == 22) {
                                int badgeY = height - 13;
                                int badgeX = 5;
                                if (topMargin > 20) {
                                    badgeY -= 5;
                                    badgeX = 9;
                                }
                                drawBadge(g, 77, badgeX, badgeY, width, -1, -1);
                            }
                        }
                        if (okPressed || firePressed || touchPressed) {
                            if (mode == 2) {
                                soundB.play();
                            }
                            resetInput();
                            ++pressWait;
                        }
                        return true;
                    }
                    // Each new line starts again with the entry's own alignment.
                    align = selectedFlag;
                    nextWidth = 0;
                    breakLine = false;
                    lineStart = nextStart;
                    line = "";
                }
                // Spacing is added after every glyph; the width counts it between letters.
                lineWidth = nextWidth + spacing;
            }
            if (pressWait >= 0) {
                if (screen != 22) {
                    drawText(g, labels[20], width - measureEntry(20) >> 1, boxBottom - 37, 1, 16);
                }
                else if (pressWait >= 1) {
                    int badgeY = height - 13;
                    int badgeX = 5;
                    if (topMargin > 20) {
                        badgeY -= 5;
                        badgeX = 9;
                    }
                    drawBadge(g, 77, badgeX, badgeY, width, -1, -1);
                }
            }
            return false;
        }
        else {
            // Without paging, aligned text is measured here and x is passed negated, so
            // drawTextLine starts from -x and shifts by the alignment within maxWidth.
            if (selectedFlag != 0) {
                int textWidth = spacing * (length - 1);
                for (int i = 0; i < length; i++) {
                    textWidth += widths[s.charAt(i) & 0xFF];
                }
                drawTextLine(g, s, spacing, -x, y, font, selectedFlag, maxWidth, textWidth);
                return false;
            }
            drawTextLine(g, s, spacing, x, y, font, 0, 0, 0);
            return false;
        }
    }

    /**
     * Rysuje jedna linie tekstu; font >= 16 dodaje cien.
     * Pozycje liczone w stalym przecinku (12 bitow).
     */
    private void drawTextLine(final Graphics g, final String s, int spacing, int x, int y, int font, final int align, final int boxWidth, int textWidth) {
        Image image = fontImage;
        int glyphHeight = lineHeight;
        byte[] widths = fontWidths;
        short[] offsets = fontOffsets;
        int glyphY = y;

        if (font > 4) {
            image = largeFontImage;
            glyphHeight = hudOffset2;
            widths = largeFontWidths;
            offsets = largeFontOffsets;
            // The large font image holds sections of hudOffset2-row glyphs; moving glyphY up by
            // whole sections selects a variant of the same glyph set.
            glyphY -= 77 * hudOffset2;
            if ((font - 8 & 0x4) == 0x0) {
                glyphY -= 77 * hudOffset2;
            }
        } else {
            // On large screens the small font is drawn one row higher.
            if (topMargin > 20) {
                y--;
                glyphY--;
            }
            if (font == 0) {
                glyphY -= 76 * lineHeight;
            }
        }
        final int length = s.length();
        int step = spacing << 12;
        switch (align) {
            case 1:
                x += boxWidth - textWidth >> 1;
                break;
            case 2:
                x += boxWidth - textWidth;
                break;
            case 3:
                // Justification spreads the spare width evenly per character in 12-bit fixed
                // point. A box 100 wide with text 80 wide and 10 characters adds 20 * 4096 / 10 =
                // 8192, which is 2 pixels per gap. Text wider than the box would make step
                // negative, so it is clamped to 0.
                if (length > 0 && (step += (boxWidth - textWidth << 12) / length) < 0) {
                    step = 0;
                }
                break;
            default:
                break;
        }
        int penX = x << 12;
        // The shadow is drawn first, one pixel right and down, so the main glyphs cover it.
        if (font >= 16) {
            int shadowY = y + 1;
            int shadowX = penX + 4096;
            // The clip is one glyph tall, so only the selected glyph of the vertical strip shows
            // when the whole image is drawn shifted by its offset.
            g.setClip(0, shadowY, width, glyphHeight);
            for (int i = 0; i < length; ++i) {
                final int code = s.charAt(i) & 0xFF;
                g.drawImage(image, shadowX >> 12, shadowY - offsets[code], 0);
                shadowX += (widths[code] << 12) + step;
            }
        }
        g.setClip(0, y, width, glyphHeight);
        for (int i = 0; i < length; ++i) {
            final int code = s.charAt(i) & 0xFF;
            g.drawImage(image, penX >> 12, glyphY - offsets[code], 0);
            // The pen advances in fixed point so fractional justification spacing accumulates
            // without per-glyph rounding.
            penX += (widths[code] << 12) + step;
        }
    }


    /**
     * Mierzy szerokosc tekstu w pikselach.
     */
    private int measureText(final String string, final int spacing, final boolean regularFont) {
        final int length = string.length();
        int index = 0;
        int width = (length - 1) * spacing;
        if (regularFont) {
            while (index < length) {
                width += fontWidths[string.charAt(index) & '\u00ff'];
                ++index;
            }
        } else {
            while (index < length) {
                width += largeFontWidths[string.charAt(index) & '\u00ff'];
                ++index;
            }
        }
        return width;
    }

    private int counter;
    private int timer;
    private Image pointer;
    private Sprite treeSprite;
    private Sprite lowerRoad;
    private Sprite buttonC;
    private Sprite buttonE;
    private int displayMode;
    public int actionCooldown;
    private Sprite effectA;
    private Sprite effectB;
    private Sprite effectD;
    private boolean effectActiveA;
    private boolean effectActiveB;
    private boolean effectActiveC;
    private Sprite effectA2;
    private Sprite effectB2;
    private Sprite effectC;
    private Sprite effectG;
    private Sprite effectH;
    private Sprite effectI;
    private boolean altGroupCStarted;
    private Sprite altShieldRight;
    private Image bannerImage;
    private int score;
    private int roundNumber;
    public int bonus;
    private int cursorIndex;
    private int subMenuIndex;
    private int currentLevel;
    private int resultState;

    /**
     * Switches to the given screen: drops every sprite, image and table from the previous screen,
     * collects garbage, then loads only what the new screen needs. The ready flag stays false for
     * the whole switch, so nothing should draw or take input until it is set again at the end.
     */
    public final void setScreen(int screen) {

        // Record the player score as we leave.
        int score = 0;

        // The score is read before anything is cleared, because screen 20 compares it against the
        // stored high score for the level just played. It stays 0 if no fighter exists yet.
        if (this.playerA != null)
            score = this.playerA.score;

        this.ready = false;
        this.screen = screen;
        // A key that moved the game on is used up with the screen it acted on.
        this.resetInput();
        this.treeSprite = null;
        this.lowerRoad = null;
        this.bridgeLeft = null;
        this.bridgeRight = null;
        this.buttonC = null;
        this.birdSprite = null;
        this.buttonE = null;
        this.effectA = null;
        this.effectB = null;
        this.cancelButton = null;
        this.effectD = null;
        this.effectG = null;
        this.effectH = null;
        this.effectI = null;
        this.effectA2 = null;
        this.effectB2 = null;
        this.effectC = null;
        this.burstLeft = null;
        this.burstMid = null;
        this.burstRight = null;
        this.altShieldLeft = null;
        this.altShieldMid = null;
        this.altShieldRight = null;
        // Sprites that screen 4 creates, and advanceLoad steps 8 and 9 create, are dropped here.
        // Any screen that needs them must create them again, as screen 4 does.
        this.actionPanel = null;

        // Remove old images here.
        this.bannerB = null;
        this.bannerD = null;
        this.bannerE = null;
        this.bannerF = null;
        this.bannerA = null;
        this.bannerC = null;
        this.bannerG = null;
        this.bannerImage = null;
        this.barCapImage = null;
        this.dymekImage = null;
        this.dymekImageAlt = null;
        this.pointer = null;
        this.backdropTop = null;
        this.emblem = null;
        this.groundImage = null;
        this.shadowImage = null;
        this.particleX = null;
        this.particleY = null;
        this.particleVx = null;
        this.particleVy = null;
        this.particleLife = null;
        this.dialogOffsets = null;
        this.tutorialLengths = null;
        this.stageBonusIds = null;

        this.soundPlayed = false;
        this.ammoBlinkOn = false;
        this.ammoAltBlinkOn = false;
        this.blinkSeed = 0;
        this.flashTimer = 0;

        // Free up space.
        this.releaseResources();

        // Calling gc twice with a short sleep in between gives the collector a chance to reclaim
        // the nulled resources before the new screen loads its own. This keeps peak memory down on
        // small heaps.
        Runtime runtime = Runtime.getRuntime();

        runtime.gc();
        try {
            Thread.sleep(100L);
        } catch (InterruptedException ie) {
        }
        runtime.gc();

        // Reset some values.
        this.cursorIndex = 0;
        this.tick = 0;
        this.pressWait = 0;

        // rifleSprite outlives screen changes, so it is put back on its normal frame set at frame
        // 1 in case the last screen left it on another set.
        if (this.ammoIcon != null) {
            this.ammoIcon.frames = this.frameNormal;
            this.ammoIcon.setFlag(1, true);
        }

        if (this.screen == 28) {
            this.backdropTop = this.loadImagePair("logo", "logoB");
            this.emblem = this.loadImagePair("man", "manB");
        } else if (this.screen == 26) {
            this.backdropTop = this.loadImagePair("logo", "logoB");
            this.emblem = this.loadImagePair("man", "manB");
            this.cursorIndex = 0;
        } else if (this.screen == 29) {
            this.birdSprite = this.createSprite("wicked", 0, 0, 1000, 1000, 1);
            this.birdSprite.image = this.loadImage("wicked");
            this.birdSprite.setActive(true);
        } else if (this.screen == 23) {
            this.cursorIndex = 0;
            this.inputTimer = 0;
            this.backdropTop = this.loadImage("logo");
            this.emblem = this.loadImage("man");
        } else if (this.screen == 12) {
            this.backdropTop = this.loadImage("note");
        } else if (this.screen == 20) {
            // Screens 20 and 21 only redirect: they update progress and then call setScreen again.
            // They return early, so the ready flag is set by the nested call and not by this one.
            switch (this.displayMode) {
                case 45 -> this.setScreen(13);
                case 46 -> {
                    // Clearing the newest unlocked level unlocks the next one. Replaying an older
                    // level leaves maxLevel alone and only picks the phase.
                    if (this.currentLevel == this.maxLevel) {
                        ++this.maxLevel;
                        this.anim = 1;
                    } else if (this.progress == 4) {
                        this.resultState = -1;
                    } else {
                        this.resultState = 0;
                    }
                    // Indexing with currentLevel - 1 assumes currentLevel is at least 1 here.
                    // Screen 13 sets it to -1, so that value must be replaced before a match ends
                    // on this path.
                    this.playerSlot = this.chosenSlot;

                    // Update the high scores.
                    if (this.scores[this.currentLevel - 1] < score)
                        this.scores[this.currentLevel - 1] = score;

                    // Six levels is the ceiling. Going past it caps maxLevel and forces phase 4,
                    // which skips the difficulty unlocks below.
                    if (this.maxLevel > 6) {
                        this.maxLevel = 6;
                        this.resultState = 4;
                    }

                    // Add up the scores.
                    this.bestScore = 0;
                    // bestScore is the sum of the best scores of all unlocked levels, not a single
                    // best run.
                    for (int i = 0; i < this.maxLevel; ++i)
                        this.bestScore += this.scores[i];

                    if (this.resultState < 4) {
                        // Each difficulty step has its own total-score threshold: 86 needs more
                        // than 1000, 87 more than 10000, 88 more than 20000 and 89 more than
                        // 40000. Passing a threshold raises difficulty by one and sets phase 3.
                        // Only one step can be gained per call.
                        switch (this.difficulty) {
                            case 86 -> {
                                if (this.bestScore > 1000) {
                                    this.resultState = 3;
                                    ++this.difficulty;
                                }
                            }
                            case 87 -> {
                                if (this.bestScore > 10000) {
                                    this.resultState = 3;
                                    ++this.difficulty;
                                }
                            }
                            case 88 -> {
                                if (this.bestScore > 20000) {
                                    this.resultState = 3;
                                    ++this.difficulty;
                                }
                            }
                            case 89 -> {
                                if (this.bestScore > 40000) {
                                    this.resultState = 3;
                                    ++this.difficulty;
                                }
                            }
                        }
                    }

                    // Set current level.
                    this.currentLevel = this.maxLevel;
                    // Progress is saved before screen 17 is entered, so the unlock survives even
                    // if the next screen fails to load.
                    this.saveState();
                    this.setScreen(17);
                }
                case 47 -> this.setScreen(13);
            }
            return;
        } else if (this.screen == 21) {
            switch (this.displayMode) {
                case 45 -> this.setScreen(13);
                case 46 -> {
                    this.currentLevel = this.maxLevel;
                    this.resultState = 2;
                    this.setScreen(17);
                }
                case 47 -> this.setScreen(13);
            }
            return;
        } else if (this.screen == 18) {
            this.backdropTop = this.loadImagePair("logo", "logoB");
            this.emblem = this.loadImagePair("man", "manB");
            this.cursorIndex = this.savedPhase;
        } else if (this.screen == 22) {
            this.backdropTop = this.loadImage("logo");
            this.emblem = this.loadImagePair("man", "manB");
            this.subMenuIndex = 0;
        } else if (this.screen == 17) {
            // Entering screen 17 turns a pending phase 0 into 1 when progress is 4, and turns the
            // phase -1 set by screen 20 back into 0.
            if (this.resultState == 0 && this.progress == 4)
                this.resultState = 1;

            if (this.resultState == -1)
                this.resultState = 0;

            this.bestScore = 0;
            for (int i = 0; i < this.maxLevel; ++i)
                this.bestScore += this.scores[i];

            this.currentLevel = this.maxLevel;
            this.backdropTop = this.loadImagePair("logo", "logoB");
            this.emblem = this.loadImagePair("man", "manB");
        } else if (this.screen == 16) {
            if (this.height >= 200) {
                this.backdropTop = this.loadImage("logo");
            } else {
                this.backdropTop = this.loadImage("logoS");
            }

            this.emblem = this.loadImagePair("man", "manB");
            // width >> 1 is half the screen width; for example, a width of 240 gives 120.
            this.inputTimer = this.width >> 1;
            this.cursorIndex = 0;
        } else if (this.screen == 15) {
            // Picks a random level. If the draw equals the current level, it is bumped by one. The
            // & 3 then keeps the result in 1..4; for example, a draw of 4 becomes level 1.
            int levelTmp = this.random(4);
            if (this.level == levelTmp) ++levelTmp;
            this.level = (levelTmp & 3) + 1;
            // Outside screen 47 the mode overrides the random pick with a level tied to a slot. In
            // mode 47 the override applies only to slots below 5.
            switch (this.displayMode) {
                case 45 -> this.level = (this.chosenSlot & 3) + 1;
                case 46 -> this.level = (this.colorB2 & 3) + 1;
                case 47 -> {
                    if (this.chosenSlot < 5) {
                        this.level = (this.chosenSlot & 3) + 1;
                    }
                }
            }
            this.backdropTop = this.loadImagePair("logo", "logoB");
            this.emblem = this.loadImagePair("man", "manB");
        } else if (this.screen == 19) {
            this.backdropTop = this.loadImagePair("logo", "logoB");
            this.emblem = this.loadImagePair("man", "manB");
            this.inputTimer = this.width >> 1;
        } else if (this.screen == 13) {

            // Any running animation is stopped before the menu images load. startAnimation(0) is
            // only called when an animation was running when this branch was entered.
            if (this.currentAnimation != 0)
                this.stopCurrentAnimation();

            // -1 marks that no level is selected while the main menu is shown.
            this.currentLevel = -1;

            if (this.height >= 200) {
                this.backdropTop = this.loadImage("logo");
            } else {
                this.backdropTop = this.loadImage("logoS");
            }

            this.emblem = this.loadImagePair("man", "manB");
            this.inputTimer = this.width >> 1;

            if (this.currentAnimation != 0)
                this.startAnimation(0);

        } else if (this.screen == 14) {
            this.backdropTop = this.loadImagePair("logo", "logoB");
            this.emblem = this.loadImagePair("man", "manB");
            this.inputTimer = 0;
            this.pointer = this.loadPlainImage("shadow");
            this.playerA.exhausted = true;
            // The vertical position scales with the screen height; for example, a height of 208
            // gives 208 * 25 / 208 = 25.
            this.playerA.setup(0, this, 32, this.height * 25 / 208, false, 0);
        } else if (this.screen == 11) {
            this.backdropTop = this.loadImage("flagi");
        } else if (this.screen == 4) {
            // Load most images.
            this.bannerImage = this.loadPlainImage("energy");
            this.barCapImage = this.loadPlainImage("special");

            this.ammoIcon.setFlag(1, false);

            this.bannerB = this.loadData("tFigth");
            this.bannerD = this.loadData("tYW");
            this.bannerE = this.loadData("tYL");
            this.bannerF = this.loadData("tPerf");

            this.bannerA = this.loadData("tRound");
            this.bannerC = this.loadData("tSuperb");
            this.bannerG = this.loadData("tTO");

            this.dymekImage = this.loadImage("dymek");
            this.dymekImageAlt = this.loadImagePair("dymek", "dymekA");

            this.effectA = this
                    .createSprite("starHit", 10, 20, 10, 10, 255);
            this.effectB = this
                    .createSprite("starHit", 10, 20, 10, 10, 255);
            this.cancelButton = this.createSprite("starHit", 10, 20,
                    10, 10, 255);
            this.effectD = this
                    .createSprite("starHit", 10, 20, 10, 10, 255);
            this.effectG = this
                    .createSprite("dymek", 10, 20, 10, 10, 255);
            this.effectH = this
                    .createSprite("dymek", 10, 20, 10, 10, 255);
            this.effectI = this
                    .createSprite("dymek", 10, 20, 10, 10, 255);
            this.effectA2 = this
                    .createSprite("dymek", 10, 20, 10, 10, 255);
            this.effectB2 = this
                    .createSprite("dymek", 10, 20, 10, 10, 255);
            this.effectC = this
                    .createSprite("dymek", 10, 20, 10, 10, 255);
            this.burstLeft = this.createSprite("dymek", 10, 20,
                    10, 10, 255);
            this.burstMid = this.createSprite("dymek", 10, 20, 10, 10, 255);
            this.burstRight = this.createSprite("dymek", 10, 20,
                    10, 10, 255);
            this.altShieldLeft = this.createSprite("dymek", 10, 20,
                    10, 10, 255);
            this.altShieldMid = this.createSprite("dymek", 10, 20,
                    10, 10, 255);
            this.altShieldRight = this.createSprite("dymek", 10, 20,
                    10, 10, 255);
            this.actionPanel = this.createSprite("stars", 10, 20, 10,
                    10, 255);

            this.effectA.image = this.dymekImage;
            this.effectB.image = this.dymekImage;
            this.cancelButton.image = this.dymekImage;
            this.effectD.image = this.dymekImage;
            this.effectG.image = this.dymekImage;
            this.effectH.image = this.dymekImage;
            this.effectI.image = this.dymekImage;
            this.effectA2.image = this.dymekImage;
            this.effectB2.image = this.dymekImage;
            this.effectC.image = this.dymekImage;
            this.burstLeft.image = this.dymekImage;
            this.burstMid.image = this.dymekImage;
            this.burstRight.image = this.dymekImage;
            this.altShieldLeft.image = this.dymekImageAlt;
            this.altShieldMid.image = this.dymekImageAlt;
            this.altShieldRight.image = this.dymekImageAlt;
            this.actionPanel.image = this.dymekImage;
            this.pointer = this.loadPlainImage("shadow");

            this.roundNumber = 1;

            int playerAType = 0;
            int playerBType = 1;

            // playerA defaults to type 0 and playerB to type 1. In mode 16 both types are random,
            // offset by 2.
            switch (displayMode) {
                case 16 -> {
                    playerAType = 2 + this.random(5);
                    playerBType = 2 + this.random(5);
                }
                case 45 -> {
                    playerBType = 1 + this.random(this.progress);
                }
                case 46 -> {
                    // The opponent type grows with level and progress. For example, level 3 with
                    // progress 5 gives 2 * 4 + 1 * 3 = 11. Level 1 with progress 4 gives 0, which
                    // the clamp below raises to 1.
                    playerBType = (this.currentLevel - 1) * 4 + (this.progress - 4) * 3;

                    if (this.progress >= 6 && this.currentLevel > 4) {
                        playerBType += 5;
                    }

                    if (this.progress == 4 && this.currentLevel == 6) {
                        playerBType = 3;
                    }

                    if (playerBType < 1) {
                        playerBType = 1;
                    }
                }
                case 47 -> {
                    playerBType = 1;
                }
            }

            this.playerA.setup((short) this.chosenSlot, this, 30,
                    topMargin + 9, false, (short) playerAType);
            this.playerB.setup((short) this.colorB2, this,
                    this.width - 30 - 25, topMargin + 9, true,
                    (short) playerBType);
            // Each fighter points at the other, so both must be set up before any fight logic
            // runs.
            this.playerA.opponent = this.playerB;
            this.playerB.opponent = this.playerA;

            this.loadLevel();
            this.resetRound();
            this.startAnimation(this.level);
        } else if (this.screen == 8) {

            this.pointer = this.loadPlainImage("shadow");

            this.bannerImage = this.loadPlainImage("energy");
            this.barCapImage = this.loadPlainImage("special");

            this.ammoIcon.setFlag(1, false);

            this.playerA.setup((short) this.chosenSlot, this, 60,
                    topMargin + 9, false, 0);
            this.playerB.setup(4, this, this.width - 30 - 25,
                    topMargin + 9, true, 0);
            this.playerA.opponent = this.playerB;
            this.playerB.opponent = this.playerA;

            this.playerA.stunned = true;
            this.playerA.exhausted = true;

            this.loadTutorialData();

            this.level = (this.chosenSlot & 3) + 1;

            this.loadLevel();
            this.resetRound();

            // The tutorial starts with all 56 slots free except slot 0.
            for (int k = 0; k < 56; ++k)
                this.playerA.slotBusy[k] = false;

            this.playerA.slotBusy[0] = true;
            this.startAnimation(this.level);

        }

        this.ready = true;
    }

    /** Runs one loading step per call; returns true once the step at index 7 is done. */
    private boolean allReady() {

        Image testImage = null;

        // Waits until tick reaches 2 between steps, so each step runs on a separate frame. tick is
        // reset to 0 after every step.
        if (this.tick < 2)
            return false;

        switch (this.cursorIndex) {

            case 0:
                this.loadImage("l1a"); // preload, do not keep
                this.loadImage("l1b");
                break;

            case 1:
                this.loadImage("l1d"); // preload, do not keep
                this.loadImage("l2a");
                break;

            case 2:
                this.loadImage("l2d"); // preload, do not keep
                this.loadImage("l2b");
                break;

            case 3:
                this.loadImage("l3a"); // preload, do not keep
                this.loadImage("l3b");
                break;

            case 4:
                this.loadImage("l3d"); // preload, do not keep
                this.loadImage("l4a");
                break;

            case 5:
                this.loadImage("l4d"); // preload, do not keep
                this.loadImage("l4b");
                break;

            case 7:
                this.playerA = new Fighter();
                this.playerB = new Fighter();

                this.ammoIcon = this.createSprite("faces", 0, 0, 1000,
                        1000, 1);
                this.frameNormal = this.loadCourse("faces");
                this.facesRSet = this.loadCourse(this.frameNormal,
                        "facesR");
                this.frameDim = this.loadCourse(this.frameNormal, "facesB");
                this.ammoIcon.frames = this.frameNormal;
                this.ammoIcon.course = this.bcImage;
                break;

            case 8:
                this.dymekImage = this.loadImage("dymek");
                this.dymekImageAlt = this.loadImagePair("dymek", "dymekA");

                this.effectA = this
                        .createSprite("starHit", 10, 20, 10, 10, 255);
                this.effectB = this
                        .createSprite("starHit", 10, 20, 10, 10, 255);
                this.cancelButton = this.createSprite("starHit", 10, 20,
                        10, 10, 255);
                this.effectD = this
                        .createSprite("starHit", 10, 20, 10, 10, 255);
                break;

            case 9:
                this.effectG = this
                        .createSprite("dymek", 10, 20, 10, 10, 255);
                this.effectH = this
                        .createSprite("dymek", 10, 20, 10, 10, 255);
                this.effectI = this
                        .createSprite("dymek", 10, 20, 10, 10, 255);
                this.effectA2 = this
                        .createSprite("dymek", 10, 20, 10, 10, 255);
                this.effectB2 = this
                        .createSprite("dymek", 10, 20, 10, 10, 255);
                this.effectC = this
                        .createSprite("dymek", 10, 20, 10, 10, 255);
                this.burstLeft = this.createSprite("dymek", 10, 20,
                        10, 10, 255);
                this.burstMid = this.createSprite("dymek", 10, 20, 10, 10,
                        255);
                this.burstRight = this.createSprite("dymek", 10, 20,
                        10, 10, 255);
                this.altShieldLeft = this.createSprite("dymek", 10, 20,
                        10, 10, 255);
                this.altShieldMid = this.createSprite("dymek", 10, 20,
                        10, 10, 255);
                this.altShieldRight = this.createSprite("dymek", 10, 20,
                        10, 10, 255);
                this.actionPanel = this.createSprite("stars", 10, 20, 10,
                        10, 255);

                this.effectA.image = this.dymekImage;
                this.effectB.image = this.dymekImage;
                this.cancelButton.image = this.dymekImage;
                this.effectD.image = this.dymekImage;
                this.effectG.image = this.dymekImage;
                this.effectH.image = this.dymekImage;
                this.effectI.image = this.dymekImage;
                this.effectA2.image = this.dymekImage;
                this.effectB2.image = this.dymekImage;
                this.effectC.image = this.dymekImage;
                this.burstLeft.image = this.dymekImage;
                this.burstMid.image = this.dymekImage;
                this.burstRight.image = this.dymekImage;
                this.altShieldLeft.image = this.dymekImageAlt;
                this.altShieldMid.image = this.dymekImageAlt;
                this.altShieldRight.image = this.dymekImageAlt;
                this.actionPanel.image = this.dymekImage;

                this.initStars();
                // Drawing into a throwaway 2x2 image exercises the star code and loads what it
                // needs without showing anything on screen.
                testImage = this.createImage(2, 2, "_test");
                Graphics g = testImage.getGraphics();

                for (int k = 0; k < 10; ++k) {
                    this.updateStars();
                    this.drawStars(g, 0, 0);
                }
                break;

            case 10:
                this.playerA.setup(0, this, 60, topMargin + 9, false, 0);
                // The fighter is paired with itself only for this warm-up. Real screens set proper
                // opponents in setScreen.
                this.playerA.opponent = this.playerA;
                this.initClouds();
                testImage = this.createImage(2, 2, "_test");
                g = testImage.getGraphics();

                for (int k = 0; k < 10; ++k) {
                    this.updateClouds();
                    this.drawClouds(g, 0, 0);
                }
                break;

            case 11:
                this.playerA.animateIntro();
                break;

            case 12:
                this.playerA.playDemo();
                break;

            case 13:
                this.playerB.setup(0, this, this.width - 30 - 25,
                        topMargin + 9, true, 0);
                this.playerB.opponent = this.playerB;
                break;

            case 14:
                this.playerB.animateIntro();
                this.bannerImage = this.createImage(2, 2, "_test");
                this.barCapImage = this.bannerImage;

                Graphics g2 = this.bannerImage.getGraphics();

                // These are placeholder values that let drawHud run once off screen. The values
                // set in step 15 are replaced when a match starts.
                this.displayMode = 47;
                this.tick = 6;
                this.score = 20;
                this.drawHud(g2, 0);
                break;

            case 15:
                this.playerB.playDemo();
                this.tick = 6;
                this.score = 0;
                this.displayMode = 0;
                this.playerA.power = 8;
                this.playerB.power = 8;
                this.playerA.health = 40;
                this.playerB.health = 40;
                // screen is briefly set to 7 so that drawHud takes that screen's path, then set
                // back to 23.
                this.screen = 7;
                this.blinking = false;
                this.hitTimer = 2;
                this.comboCount = 2;
                this.bonus = 2;
                this.bannerImage = this.createImage(2, 2, "_test");
                this.drawHud(this.bannerImage.getGraphics(), 0);
                this.screen = 23;
                break;

            case 16:
                for (int k = 0; k < 3; ++k) {
                    this.moveEffect(k, 10, 10);
                }

                this.playerA.setup(1, this, 60, topMargin + 9, false, 0);
                this.playerB.setup(1, this, this.width - 30 - 25,
                        topMargin + 9, true, 0);
                this.playerA.opponent = this.playerB;
                this.playerB.opponent = this.playerA;
                this.playerA.playDemo();
                this.playerB.playDemo();
                break;

            case 17:
                for (int k = 0; k < 4; ++k) {
                    for (int j = 0; j < 3; ++j) {
                        // All effect flags and the cooldown are cleared before every startAttack,
                        // so each of the 12 combinations starts from the same state.
                        this.leftHitFlash = false;
                        this.effectActiveA = false;
                        this.effectActiveB = false;
                        this.effectActiveC = false;
                        this.altGroupStarted = false;
                        this.altGroupBStarted = false;
                        this.altGroupCStarted = false;
                        this.actionCooldown = 0;
                        this.startAttack(k, j, 10, 10);
                    }
                }
                break;

            case 18:
                this.playerA.setup(2, this, 60, topMargin + 9, false, 0);
                this.playerB.setup(2, this, this.width - 30 - 25,
                        topMargin + 9, true, 0);
                this.playerA.opponent = this.playerB;
                this.playerB.opponent = this.playerA;
                this.playerA.playDemo();
                this.playerB.playDemo();
                break;

            case 19:
                this.playerA.setup(3, this, 60, topMargin + 9, false, 0);
                this.playerB.setup(3, this, this.width - 30 - 25,
                        topMargin + 9, true, 0);
                this.playerA.opponent = this.playerB;
                this.playerB.opponent = this.playerA;
                this.playerA.playDemo();
                this.playerB.playDemo();
                break;

            case 20:
                this.playerA.setup(4, this, 60, topMargin + 9, false, 0);
                this.playerB.setup(4, this, this.width - 30 - 25,
                        topMargin + 9, true, 0);
                this.playerA.opponent = this.playerB;
                this.playerB.opponent = this.playerA;
                this.playerA.playDemo();
                this.playerB.playDemo();
                break;

            case 21:
                this.playerA.setup(5, this, 60, topMargin + 9, false, 0);
                this.playerB.setup(5, this, this.width - 30 - 25,
                        topMargin + 9, true, 0);
                this.playerA.opponent = this.playerB;
                this.playerB.opponent = this.playerA;
                this.playerA.playDemo();
                this.playerB.playDemo();
                break;

            case 22:
                this.playerA.setup(6, this, 60, topMargin + 9, false, 0);
                this.playerB.setup(6, this, this.width - 30 - 25,
                        topMargin + 9, true, 0);
                this.playerA.opponent = this.playerB;
                this.playerB.opponent = this.playerA;
                this.playerA.playDemo();
                this.playerB.playDemo();
        }

        this.tick = 0;

        // The loader reports completion only after the step at index 7. Any other index moves on
        // to the next step and clears flashTimer.
        if (this.cursorIndex == 7) {
            return true;
        } else {
            ++this.cursorIndex;
            this.flashTimer = 0;
            return false;
        }
    }

    /**
     * Reads the "tut" stream in two passes. The first pass counts the stages and finds the longest
     * bonus list so the tables can be sized. The second pass fills the tables.
     */
    private void loadTutorialData() {
        DataStream in = this.loadData("tut");

        byte len = 0;
        byte id;

        this.stageCount = 0;

        // Go through data once to find out how big to make things.
        byte maxLen = 0;
        do {
            len = in.readByte();

            if (len > maxLen) {
                maxLen = len;
            }

            if (len > 0)
                in.skip(len);

            // Skip the dialog offset.
            in.readInt();

            ++this.stageCount;

            id = in.readByte();

            // A byte of -1 in place of the next entry's length ends the data. It is counted as
            // part of the stage that was just read.
            if (id == -1)
                break;

            // Step back so the byte is read again as the next entry's length.
            --in.position;


        } while (id != -1);

        this.dialogIndex = 0;
        this.tutorialLengths = new byte[this.stageCount];
        // Every row is sized to the longest bonus list. tutorialLengths holds how many entries in
        // each row are actually used.
        this.stageBonusIds = new byte[this.stageCount][maxLen];
        this.dialogOffsets = new int[this.stageCount];

        // Reset stream.
        in.position = 0;

        for (int i = 0; i < this.stageCount; ++i) {

            len = in.readByte();
            // A length of 0 or less stores no bonus ids for that stage.
            this.tutorialLengths[i] = len;

            for (int i2 = 0; i2 < len; ++i2) {
                this.stageBonusIds[i][i2] = in.readByte();
            }

            this.dialogOffsets[i] = in.readInt();
        }
    }

    private static final int CHAR_ID_FIRE = 6;

    private static final int HZ_CHANCE = 0x40;
    private static final int HZ_SPREAD = 11;

    private int pushStrength;
    private boolean leftKickFlash;
    private boolean flagD, flagE;
    private boolean flagH, flagI;
    private int leftOffsetA, angleA, rightOffsetA;
    private int altLeftOffset, altAngle, altRightOffset;
    private boolean flagU;
    private int percent;
    private int gapA;
    private int bannerTimer;

    /**
     * Loads the backdrop images and sprites for level 1–4. Any other level leaves treeSprite and
     * the images unset, and the size reads after the switch would then fail. Level 3 never creates
     * buttonC, so whatever buttonC held before stays in use.
     */
    private void loadLevel() {
        switch (level) {
            case 1:
                backdropTop = loadImage("l1a");
                shadowImage = loadImage("l1b");
                groundImage = loadImage("l1d");
                birdSprite = createSprite("l1a1", 0, 0, 1000, 1000, 1);
                treeSprite = createSprite("l1u", 0, 0, 1000, 1000, 1);
                buttonE = createSprite("l1u1", 0, 0, 1000, 1000, 1);
                lowerRoad = createSprite("l1b", 0, 0, 1000, 1000, 1);
                buttonC = createSprite("l1f", 0, 0, 1000, 1000, 1);
                bridgeLeft = createSprite("l1m", 0, 0, 1000, 1000, 1);
                bridgeRight = createSprite("l1m1", 0, 0, 1000, 1000, 1);
                buttonC.image = shadowImage;
                treeSprite.image = backdropTop;
                buttonE.image = shadowImage;
                birdSprite.image = shadowImage;
                lowerRoad.image = backdropTop;
                bridgeLeft.image = backdropTop;
                bridgeRight.image = shadowImage;
                birdSprite.setActive(true);
                buttonC.setActive(true);
                treeSprite.setActive(true);
                buttonE.setActive(true);
                lowerRoad.setActive(true);
                bridgeLeft.setActive(true);
                bridgeRight.setActive(true);
                initStars();
                skyColor = 12228856;
                break;
            case 2:
                backdropTop = loadImage("l2a");
                groundImage = loadImage("l2d");
                shadowImage = loadImage("l2b");
                birdSprite = createSprite("l2l", 0, 0, 1000, 1000, 1);
                bridgeRight = createSprite("l2r", 0, 0, 1000, 1000, 1);
                buttonE = createSprite("l2p", 0, 0, 1000, 1000, 1);
                treeSprite = createSprite("l2u", 0, 0, 1000, 1000, 1);
                lowerRoad = createSprite("l2b", 0, 0, 1000, 1000, 1);
                bridgeLeft = createSprite("l2m", 0, 0, 1000, 1000, 1);
                buttonC = createSprite("l2f", 0, 0, 1000, 1000, 1);
                treeSprite.image = backdropTop;
                birdSprite.image = shadowImage;
                buttonE.image = shadowImage;
                bridgeRight.image = shadowImage;
                lowerRoad.image = backdropTop;
                bridgeLeft.image = backdropTop;
                buttonC.image = shadowImage;
                birdSprite.setActive(true);
                buttonE.setActive(true);
                bridgeRight.setActive(true);
                treeSprite.setActive(true);
                lowerRoad.setActive(true);
                bridgeLeft.setActive(true);
                buttonC.setActive(true);
                skyColor = 6405332;
                break;
            case 3:
                backdropTop = loadImage("l3a");
                shadowImage = loadImage("l3b");
                groundImage = loadImage("l3d");
                treeSprite = createSprite("l3u", 0, 0, 1000, 1000, 1);
                buttonE = createSprite("l3u1", 0, 0, 1000, 1000, 1);
                lowerRoad = createSprite("l3b", 0, 0, 1000, 1000, 1);
                birdSprite = createSprite("l3b1", 0, 0, 1000, 1000, 1);
                bridgeLeft = createSprite("l3m", 0, 0, 1000, 1000, 1);
                bridgeRight = createSprite("l3m1", 0, 0, 1000, 1000, 1);
                treeSprite.image = backdropTop;
                lowerRoad.image = backdropTop;
                birdSprite.image = shadowImage;
                buttonE.image = shadowImage;
                bridgeLeft.image = backdropTop;
                bridgeRight.image = shadowImage;
                treeSprite.setActive(true);
                lowerRoad.setActive(true);
                birdSprite.setActive(true);
                buttonE.setActive(true);
                bridgeLeft.setActive(true);
                bridgeRight.setActive(true);
                initClouds();
                skyColor = 52720;
                break;
            case 4:
                backdropTop = loadImage("l4a");
                groundImage = loadImage("l4d");
                shadowImage = loadImage("l4b");
                birdSprite = createSprite("l4f", 0, 0, 1000, 1000, 1);
                buttonE = createSprite("l4p", 0, 0, 1000, 1000, 1);
                treeSprite = createSprite("l4u", 0, 0, 1000, 1000, 1);
                lowerRoad = createSprite("l4b", 0, 0, 1000, 1000, 1);
                bridgeLeft = createSprite("l4m", 0, 0, 1000, 1000, 1);
                buttonC = createSprite("l4r", 0, 0, 1000, 1000, 1);
                birdSprite.image = shadowImage;
                buttonE.image = shadowImage;
                treeSprite.image = backdropTop;
                lowerRoad.image = backdropTop;
                bridgeLeft.image = shadowImage;
                buttonC.image = shadowImage;
                birdSprite.setActive(true);
                buttonE.setActive(true);
                treeSprite.setActive(true);
                lowerRoad.setActive(true);
                buttonC.setActive(true);
                bridgeLeft.setActive(true);
                skyColor = 52720;
                break;
        }
        // Scroll extents come from the level art. horizonY (treeSprite width) bounds the camera,
        // and ropeLength (ground height) sets scrollLimit in resetState.
        midY = treeSprite.width;
        farY = groundImage.getWidth();
        bannerX = lowerRoad.width;
        bannerXAlt = bridgeLeft.width;
        eagleY = treeSprite.height;
        arcTop = groundImage.getHeight();
        hazard2Y = lowerRoad.height;
        bannerYAlt = bridgeLeft.height;
        // 512 is 2.0 in 8.8 fixed point. All camera pushes in resolveCollision are fractions of
        // this value.
        pushStrength = 512;
        lineOffset = 0;
        scrollActive = true;
    }
    /**
     * Animations are driven only in mode 1. In any other mode, currentAnimation is left as it is.
     */
    private void stopCurrentAnimation() {
        if (this.mode != 1) {
            return;
        }
        if (this.currentAnimation >= 0) {
            this.animations[this.currentAnimation].stop();
            this.currentAnimation = -1;
        }
    }
    private void startAnimation(int index) {
        stopCurrentAnimation();
        if (this.mode == 1) {
            // play(-1) is assumed to loop until stopCurrentAnimation is called.
            this.animations[index].play(-1);
            this.currentAnimation = index;
        }
    }

    /**
     * Puts both fighters back at their start positions and clears all round state. The caller must
     * have run loadLevel first, as horizonY and ropeLength are read here.
     */
    private void resetRound() {
        int savedHealth = this.playerA.health;
        int xOff = 0;
        // A banner wider than 80 pixels moves both start positions 25 pixels inward.
        if (this.bannerImage.getWidth() > 80) {
            xOff += 25;
        }
        if (screen == 4 || screen == 7) {
            this.playerA.resetPosition(xOff + 30, 9 + this.topMargin, false);
        } else {
            this.playerA.resetPosition((width >> 1) - 10, 9 + this.topMargin, false);
        }
        // In scene 47 after round 1, playerA's health carries over between rounds instead of being
        // reset by resetPosition.
        if (this.displayMode == 47 && this.roundNumber > 1) {
            this.playerA.health = savedHealth;
        }
        this.playerB.resetPosition(width - xOff - 30 - 25, 9 + this.topMargin, true);
        flagU = false;
        this.delay = 0;
        this.leftHitFlash = false;
        this.leftKickFlash = false;
        this.rightHitFlash = false;
        this.rightKickFlash = false;
        this.actionCooldown = 0;
        effectActiveA = effectActiveB = effectActiveC = false;
        flagH = flagI = false; fellOne = false; flagD = flagE = false; fellTwo = false;
        leftOffsetA = 0; angleA = 0; rightOffsetA = 0;
        altGroupStarted = altGroupBStarted = altGroupCStarted = false;
        altLeftOffset = 0; altAngle = 0; altRightOffset = 0;
        this.countdown = 0;
        bonus = 0; hitTimer = 0; comboCount = 0; messageCode = 0; message = "";
        for (int i = 0; i < 4; i++) {
            this.flameSprites[i].frames = this.playerA.sprite.frames;
            this.flameSprites[i].course = this.playerA.sprite.course;
            // Flames take playerA's look unless playerB is the fire character (type 6). The last
            // assignment wins.
            if (this.playerB.characterType == 6) {
                this.flameSprites[i].frames = this.playerB.sprite.frames;
                this.flameSprites[i].course = this.playerB.sprite.course;
            }
            this.flameSprites[i].setActive(true);
            this.flameLit[i] = false;
            this.flameVisible[i] = false;
        }
        for (int i = 0; i < 4; i++) {
            this.hazardsTwo[i].setActive(true);
            this.hazardsTwo[i].frames = this.playerA.sprite.frames;
            this.hazardsTwo[i].course = this.bcImage;
            this.hazardActiveTwo[i] = false;
            this.hazardSpawnedTwo[i] = false;
        }
        // Operator precedence makes this ((horizonY - screenWidth) >> 1) << 8: the camera starts
        // centred on the backdrop, in 8.8 fixed point. For example, horizonY 400 and screenWidth
        // 176 give 112 pixels, so scrollPos is 28672.
        this.scrollPos = midY - width >> 1 << 8;
        this.scrollLimit = arcTop << 8;
        this.frameTick = 0;
        this.frameCounter = 0;
        this.knockback = 0;
        this.blinking = false;
        // These negative values count up to zero, which acts as a start-of-round wait of 30 and 60
        // ticks.
        this.fightTimer = -30;
        this.gapA = -60;
        this.shaking = false;
        this.bannerTimer = 0;
        this.percent = 0;
        score = 0;
        bestScore=0;
        this.tick = 0;
        this.heavyHit = false;
        this.idleCounter = 0;
    }

    public final void onKeyPress() {
        updateSize();
        // Event 13 fires on every tick while the game is in states 5 to 7 and both fighters have a
        // nonzero level. It is not fired just once.
        if ((this.screen == 5 || this.screen == 6 || this.screen == 7) && this.playerA.level != 0 && this.playerB.level != 0) {
            setScreen(13); resetInput();
        }
    }
    public final void onHide() {
        updateSize();
        if (this.screen == 6 || this.screen == 7) {
            // Blinking is set up once on entering state 6 or 7. blinkSeed is reset only on that
            // first entry.
            if (!this.ammoBlinkOn) {
                this.ammoBlinkOn = true;
                this.ammoAltBlinkOn = false;
                this.blinkSeed = 0;
            }
        }
    }
    /**
     * Flame and second-hazard effects spawn and recycle for one fighter. Nothing is spawned while
     * blinking.
     */
    private void spawnHazards(Fighter fighter) {
        if(blinking){
               return;
        }
        boolean spawned = false;
        if (fighter.characterType == CHAR_ID_FIRE) {
            for (int index = 0; index < 4; index++) {
                // At most one new flame starts per fighter per call, as spawned is shared by both
                // branches. The chance is HZ_CHANCE/255 each time, about 1 in 4. The Y spread
                // keeps slot index in its own HZ_SPREAD-wide band.
                if (!flameVisible[index] && fighter.state == 2 && random(255) < HZ_CHANCE && !spawned) {
                    spawned = true;
                    flameVisible[index] = true;
                    flameYs[index] = fighter.sprite.screenY + random(HZ_SPREAD) + index * HZ_SPREAD;
                    // Flames for state 2 are placed 15 pixels ahead on the facing side. State 1
                    // below uses the opposite side and mirroring.
                    if (fighter.sprite.mirrored) {
                        flameXs[index] = fighter.sprite.screenX + 15;
                        this.flameSprites[index].mirrored = true;
                    } else {
                        this.flameXs[index] = fighter.sprite.screenX - 15;
                        this.flameSprites[index].mirrored = false;
                    }
                    
                }
                // A slot frees up once its sprite has finished and gone inactive. It is
                // reactivated straight away so the next spawn can reuse it.
                if (flameVisible[index] && !flameSprites[index].isActive()) {
                    flameVisible[index] = false;
                    flameSprites[index].setActive(true);
                }
                if (!flameLit[index] && fighter.state == 1 && random(255) < HZ_CHANCE && !spawned) {
                    spawned = true;
                    flameLit[index] = true;
                    flameYs[index] = fighter.sprite.screenY + random(HZ_SPREAD) + index * HZ_SPREAD;
                    if (fighter.sprite.mirrored) {
                        flameXs[index] = fighter.sprite.screenX - 15;
                        flameSprites[index].mirrored = false;
                    } else {
                        flameXs[index] = fighter.sprite.screenX + 15;
                        flameSprites[index].mirrored = true;
                    }
                    
                }
                if (flameLit[index] && !flameSprites[index].isActive()) {
                    flameLit[index] = false;
                    flameSprites[index].setActive(true);
                }
            }
        }
        boolean spawnedTwo = false;
        for (int i = 0; i < 4; i++) {
            // The second hazard set appears only for states 43–45 during the first 6 frames. Two
            // independent pools share slot i: hazardSpawnedTwo uses bcImage and sits 20 pixels
            // ahead, while hazardActiveTwo uses the fighter's course and sits 20 pixels behind.
            // The literal 64 equals HZ_CHANCE.
            if (!hazardSpawnedTwo[i] && fighter.state >= 43 && fighter.state <= 45 && random(255) < 64 && !spawnedTwo && fighter.sprite.frame < 6) {
                hazardsTwo[i].frames = fighter.sprite.frames;
                hazardsTwo[i].course = this.bcImage;
                spawnedTwo = true;
                hazardSpawnedTwo[i] = true;
                // Y is baseX + 5 to 7, plus 3 per slot. Slots 0 to 3 therefore stack within a
                // 14-pixel band.
                hazardYTwo[i] = fighter.sprite.screenY + 5 + random(3) + i * 3;
                if (fighter.sprite.mirrored) {
                    hazardXTwo[i] = fighter.sprite.screenX + 20;
                    this.hazardsTwo[i].mirrored = true;
                } else {
                    hazardXTwo[i] = fighter.sprite.screenX - 20;
                    this.hazardsTwo[i].mirrored = false;
                }

            }
            if (hazardSpawnedTwo[i] && !hazardsTwo[i].isActive()) {
                hazardSpawnedTwo[i] = false;
                this.hazardsTwo[i].setActive(true);
            }
            if (!hazardActiveTwo[i] && fighter.state >= 43 && fighter.state <= 45 && random(255) < HZ_CHANCE && !spawnedTwo && fighter.sprite.frame < 6) {
                hazardsTwo[i].frames = fighter.sprite.frames;
                hazardsTwo[i].course = fighter.sprite.course;
                spawnedTwo = true;
                hazardActiveTwo[i] = true;
                hazardYTwo[i] = fighter.sprite.screenY + 5 + random(3) + i * 3;
                if (fighter.sprite.mirrored) {
                    hazardXTwo[i] = fighter.sprite.screenX - 20;
                    this.hazardsTwo[i].mirrored = false;
                } else {
                    hazardXTwo[i] = fighter.sprite.screenX + 20;
                    this.hazardsTwo[i].mirrored = true;
                }
            }
            if (hazardActiveTwo[i] && !hazardsTwo[i].isActive()) {
                hazardActiveTwo[i] = false;
                this.hazardsTwo[i].setActive(true);
            }
        }
    }


    private void updateScene() {
        spawnHazards(this.playerA);
        spawnHazards(this.playerB);


        // Background layers
        switch (this.level) {
            case 1:
                updateStars();
                if (!this.birdSprite.isActive()) {
                    this.birdSprite.setActive(true);
                }
                break;
            case 2:
                if (!this.lowerRoad.isActive()) {
                    this.lowerRoad.setActive(true);
                }
                if (!this.birdSprite.isActive()) {
                    this.birdSprite.setActive(true);
                }
                if (!this.bridgeRight.isActive()) {
                    this.bridgeRight.setActive(true);
                }
                if (!this.buttonE.isActive()) {
                    // A finished buttonE is switched off past frame 2 and restarted otherwise.
                    // Level 4 does the same for bridgeLeft past frame 1.
                    if (this.buttonE.frame > 2) {
                        this.buttonE.setActive(false);
                    } else {
                        this.buttonE.setActive(true);
                    }
                }
                break;
            case 3:
                updateClouds();
                this.lineOffset++;
                if (!this.bridgeLeft.isActive()) {
                    this.bridgeLeft.setActive(true);
                }
                if (!this.bridgeRight.isActive()) {
                    this.bridgeRight.setActive(true);
                }
                if (!this.lowerRoad.isActive()) {
                    this.lowerRoad.setActive(true);
                }
                break;
            case 4:
                // Swing lineOffset between 0 and 200, one step every other tick
                if ((this.tick & 1) == 0) {
                    if (this.scrollActive) {
                        this.lineOffset++;
                        // lineOffset climbs to 201, then falls back to 0. Each leg takes about 400
                        // ticks.
                        if (this.lineOffset > 200) {
                            this.scrollActive = false;
                        }
                    } else {
                        this.lineOffset--;
                        if (this.lineOffset <= 0) {
                            this.scrollActive = true;
                        }
                    }
                }
                if (!this.bridgeLeft.isActive()) {
                    if ((this.bridgeLeft.frame > 1)) {
                        this.bridgeLeft.setActive(false);
                    } else {
                        this.bridgeLeft.setActive(true);
                    }
                }
                if (!this.birdSprite.isActive()) {
                    this.birdSprite.setActive(true);
                }
                if (!this.buttonE.isActive()) {
                    this.buttonE.setActive(true);
                }
                if (!this.treeSprite.isActive()) {
                    this.treeSprite.setActive(true);
                }
                break;
        }

        // Camera: center between players and scroll horizontally
        if (this.screen != 10) {
            // mid is the players' centre point, with playerA widened by 25, minus the screen
            // width, halved. A dead zone of ±4 pixels stops the camera from jittering.
            int mid = (((this.playerA.sprite.screenX + 25) + this.playerB.sprite.screenX) - this.width) >> 1;
            int shift = 0;
            if (mid > 4) {
                shift = -2;
            } else if (mid < -4) {
                shift = 2;
            }
            if (shift == 0) {
                return;
            }
            // Scrolling happens only strictly between 0x200 (2 pixels) and the right stop minus 2
            // pixels in 8.8. Once the camera reaches either end, this code never moves it back
            // out. Only resolveCollision and resetState change scrollPos.
            if (this.scrollPos > 0x200) {
                int limit = (this.midY - this.width - 2) << 8;
                if (this.scrollPos < limit) {
                    // The camera and both fighters move by the same shift, in opposite fixed-point
                    // and pixel units. This keeps the players fixed relative to the world.
                    this.scrollPos -= shift << 8;
                    this.playerA.sprite.x += shift;
                    this.playerA.sprite.screenX += shift;
                    this.playerB.sprite.x += shift;
                    this.playerB.sprite.screenX += shift;
                }
            }
        }
    }

    public final boolean resolveCollision(Fighter attacker) {
        Fighter defender = attacker.opponent;
        Sprite attackSprite = attacker.sprite;
        Sprite defenseSprite = defender.sprite;
        // This is the right scroll stop in 8.8 fixed point, one unit below (horizonY -
        // screenWidth) << 8. Shift binds looser than minus, so the subtraction happens first. For
        // example, horizonY 400 and screenWidth 176 give 57343.
        int groundLimit = (midY - width << 8) - 1;
        int gap;
        if ((gap = attackSprite.screenX - defenseSprite.screenX) < 0) {
            gap = -gap;
        }
        // Shoving happens only when both fighters are in the same attacking condition and the
        // defender can turn. The true returns mean the collision was handled, and the edge-scroll
        // code below is skipped.
        if (attacker.attacking == defender.attacking && defender.canTurn) {
           if(attacker.facingLeft){
               // pushLeft is how far the attacker moved this tick: lastX minus the current
               // screenX. Adding it back undoes that move, so the attacker cannot walk through the
               // defender.
               int pushLeft = attacker.lastX - attackSprite.screenX;
               if(defender.facingLeft){
                   // pushStrength - (pushStrength >> 2) is three quarters of pushStrength. With
                   // the 512 set in loadLevel, that is 384, or 1.5 pixels of camera scroll in 8.8.
                   scrollPos -= (pushStrength - (pushStrength>>2));
                   // When the camera is pinned at the left stop, it cannot absorb the push. Both
                   // fighters are rolled back to their last positions instead, but only when
                   // touching (gap < 21).
                   if(scrollPos<=0){
                       scrollPos = 0;
                       if(!attackSprite.mirrored){
                           if(attackSprite.screenX <= attackSprite.limitX && gap<21){
                               attackSprite.x+=pushLeft;
                               attackSprite.screenX+=pushLeft;
                               int diffX = defender.lastX-defenseSprite.screenX;
                               defenseSprite.x+=diffX;
                               defenseSprite.screenX+=diffX;
                         }
                       }else if(defenseSprite.screenX <= attackSprite.limitX && gap<21){
                           attackSprite.x+=pushLeft;
                           attackSprite.screenX+=pushLeft;
                           int diffX=defender.lastX-defenseSprite.screenX;
                           defenseSprite.x+=diffX;
                           defenseSprite.screenX+=diffX;
                       }                       
                   }else{
                       int fr = 0;
                       if(attackSprite.mirrored){
                           // fr is the end frame for the current facing: span-1 when mirrored,
                           // otherwise 0. A fighter on its end frame, or still on frame lastY, is
                           // not drifted.
                           fr = attackSprite.span-1;
                       }
                       if(attackSprite.frame!=attacker.lastY&&attackSprite.frame!=fr){
                           if(attackSprite.screenX>attackSprite.limitX){
                               // pushStrength >> 7 is 4 pixels at the default 512. While the
                               // camera still scrolls, both fighters drift by this amount, never
                               // past limitX.
                               attackSprite.x+=pushStrength>>7;
                               attackSprite.screenX+=pushStrength>>7;
                           }else{
                               attackSprite.screenX=attackSprite.limitX;
                           }
                       }
                       int lr = 0;
                       if(defenseSprite.mirrored){
                           // This uses attackSprite.span for the defender as well, so both sprites
                           // are assumed to share a frame count.
                           lr = attackSprite.span-1;
                       }
                       if(defenseSprite.frame!=defender.lastY&&defenseSprite.frame!=lr){
                           if(defenseSprite.screenX>attackSprite.limitX){
                               defenseSprite.x+=pushStrength>>7;
                               defenseSprite.screenX+=pushStrength>>7;
                           }else{
                               defenseSprite.screenX=attackSprite.limitX;
                           }
                       }
                   }
                   return true;
                   
               }else{
                   // The attacker is walking left into a defender on its left side. The overlap
                   // allowance grows by the distance just moved.
                   if((gap < 21 + pushLeft) && attackSprite.screenX > defenseSprite.screenX){
                       if(defender.facingRight){
                           attackSprite.x+=pushLeft;
                           attackSprite.screenX+=pushLeft;
                           int diffX=defender.lastX-defenseSprite.screenX;
                           defenseSprite.x+=diffX;
                           defenseSprite.screenX+=diffX;
                       }else{
                           if ((defenseSprite.screenX <= 30)) {
                               // pushStrength + (pushStrength >> 2) is five quarters of
                               // pushStrength: 640 with the default 512, or 2.5 pixels. It scrolls
                               // faster than a shared push so a defender pinned near the left edge
                               // gets room.
                               scrollPos -= pushStrength + (pushStrength >> 2);
                               if(scrollPos<=0){
                                    scrollPos=0;
                               }else{
                                   attackSprite.x+=pushLeft;
                                   attackSprite.screenX+=pushLeft;
                                   return true;    
                               }
                           }
                           // The defender is shoved 4 pixels left. If that puts it past limitX,
                           // both fighters are rolled back to their last positions.
                           defenseSprite.x+=-4;
                           defenseSprite.screenX+=-4;
                           if(defenseSprite.screenX < attackSprite.limitX){
                               attackSprite.x += pushLeft;
                               attackSprite.screenX += pushLeft;
                               int diffC = defender.lastX-defenseSprite.screenX;
                               defenseSprite.x+=diffC;
                               defenseSprite.screenX+=diffC;
                           }
                       }
                        return true;
                   }                   
               }              
           }else if(attacker.facingRight){
               int pushRight = attacker.lastX - attackSprite.screenX;
               if (defender.facingRight) {
                   scrollPos += pushStrength - (pushStrength >> 2);
                   if (scrollPos > groundLimit) {
                       scrollPos = groundLimit;
                       if (!attackSprite.mirrored) {
                           if (((defenseSprite.screenX >= width - 25 - attackSprite.edgeOffset) && (gap < 21))) {
                               attackSprite.x += pushRight;
                               attackSprite.screenX += pushRight;
                               int diffX = defender.lastX - defenseSprite.screenX;
                               defenseSprite.x += diffX;
                               defenseSprite.screenX += diffX;
                           }
                       } else if ((attackSprite.screenX >= width - 25 - attackSprite.edgeOffset) && (gap < 21)) {
                           attackSprite.x += pushRight;
                           attackSprite.screenX += pushRight;
                           int diffY = defender.lastX - defenseSprite.screenX;
                           defenseSprite.x += diffY;
                           defenseSprite.screenX += diffY;
                       }
                   } else {
                       int lastFrame = 0;
                       if (!attackSprite.mirrored) {
                           lastFrame = attackSprite.span - 1;
                       }
                       if ((attackSprite.frame != attacker.lastY) && (attackSprite.frame != lastFrame)) {
                           // rightEdge is the furthest screenX the sprite may take: screenWidth
                           // minus its boxWidth and edgeOffset.
                           int rightEdge = (width - attackSprite.boxWidth) - attackSprite.edgeOffset;
                           if (attackSprite.screenX < rightEdge) {
                               attackSprite.x -= pushStrength >> 7;
                               attackSprite.screenX -= pushStrength >> 7;
                           } else {
                               attackSprite.screenX = rightEdge;
                           }
                       }
                       int lastFrameD = 0;
                       if (!defenseSprite.mirrored) {
                           lastFrameD = attackSprite.span - 1;
                       }
                       if ((defenseSprite.frame != defender.lastY) && (defenseSprite.frame != lastFrameD)) {
                           int rightD = (width - defenseSprite.boxWidth) - attackSprite.edgeOffset;
                           if (defenseSprite.screenX < rightD) {
                               defenseSprite.x -= pushStrength >> 7;
                               defenseSprite.screenX -= pushStrength >> 7;
                           } else {
                               defenseSprite.screenX = rightD;                                        
                           }
                       }

                   }
                   return true;
               } else if (((gap < 21 - pushRight) && (attackSprite.screenX < defenseSprite.screenX))) {
                    if (defender.facingLeft) {
                            attackSprite.x += pushRight;
                            attackSprite.screenX += pushRight;
                            int edA = defender.lastX - defenseSprite.screenX;
                            defenseSprite.x += edA;
                            defenseSprite.screenX += edA;                                          
                    } else {
                        // 25 is taken as the sprite width, so this tests whether the defender's
                        // right side is within 30 pixels of the screen edge.
                        if ((width - defenseSprite.screenX - 25) <= 30) {
                            scrollPos += pushStrength + (pushStrength >> 2);
                            if (scrollPos > groundLimit) {
                                scrollPos = groundLimit;
                            } else {
                                attackSprite.x += pushRight;
                                attackSprite.screenX += pushRight;
                                return true;
                            }
                        }
                        defenseSprite.x += 4;
                        defenseSprite.screenX += 4;
                        if (defenseSprite.screenX > width - 25 - attackSprite.edgeOffset) {
                            attackSprite.x += pushRight;
                            attackSprite.screenX += pushRight;
                            int edB = defender.lastX - defenseSprite.screenX;
                            defenseSprite.x += edB;
                            defenseSprite.screenX += edB;
                        }
                    }
                    return true;
                }
            }
           
        }
        
         // Edge scrolling: near a screen edge, or past the centre line while walking away from the
         // opponent, the camera scrolls in 8.8 units. Both sprites are shifted back so their world
         // spacing stays the same. When the scroll is clamped at 0 or groundLimit, the sprites are
         // left alone.
         if (attackSprite.screenX < 7) { // left bounds
            if (attacker.facingLeft && scrollPos > 0 && defenseSprite.screenX < width - 25 - 5) {
                scrollPos -= pushStrength - (pushStrength >> 2);
                if (scrollPos <= 0) {
                    scrollPos = 0;
                } else {
                    // pushStrength >> 8 is 2 pixels and >> 9 is 1 pixel at 512. The defender is
                    // moved twice as far as the attacker to keep pace with the camera.
                    defenseSprite.x += pushStrength >> 8;
                    defenseSprite.screenX += pushStrength >> 8;
                }
            }
        } else if (attackSprite.screenX < width - 25 >> 1 && attackSprite.screenX < defenseSprite.screenX) {
            if (attacker.facingLeft) {
                // The camera only scrolls left while the defender is more than 3 pixels clear of
                // the right edge. Otherwise the defender would be pushed off-screen.
                if (scrollPos > 0 && defenseSprite.screenX < width - 25 - 3) {
                    scrollPos -= pushStrength - (pushStrength >> 2);
                    if (scrollPos <= 0) {
                        scrollPos = 0;
                    } else {
                        attackSprite.x += pushStrength >> 9;
                        attackSprite.screenX += pushStrength >> 9;
                        defenseSprite.x += pushStrength >> 8;
                        defenseSprite.screenX += pushStrength >> 8;
                    }
                }
            } else if (attacker.facingRight) {
                scrollPos += pushStrength - (pushStrength >> 2);
                if (scrollPos >= groundLimit) {
                    scrollPos = groundLimit;
                } else {
                    attackSprite.x += -(pushStrength >> 9);
                    attackSprite.screenX += -(pushStrength >> 9);
                    defenseSprite.x += -(pushStrength >> 8);
                    defenseSprite.screenX += -(pushStrength >> 8);
                }
            }
        }
        if (attackSprite.screenX > width - 25 - 5) { // right bounds
            if (attacker.facingRight && scrollPos < groundLimit && defenseSprite.screenX > 5) {
                scrollPos += pushStrength - (pushStrength >> 2);
                if (scrollPos > groundLimit) {
                    scrollPos = groundLimit;
                } else {
                    defenseSprite.x += -(pushStrength >> 8);
                    defenseSprite.screenX += -(pushStrength >> 8);
                }
            }
        } else if (attackSprite.screenX > width + 25 >> 1 && attackSprite.screenX > defenseSprite.screenX) {
            if (attacker.facingLeft) {
                scrollPos -= pushStrength - (pushStrength >> 2);
                if (scrollPos < 0) {
                    scrollPos = 0;
                } else {
                    attackSprite.x += pushStrength >> 9;
                    attackSprite.screenX += pushStrength >> 9;
                    defenseSprite.x += pushStrength >> 8;
                    defenseSprite.screenX += pushStrength >> 8;
                }
            } else if ((attacker.facingRight) && scrollPos < groundLimit && defenseSprite.screenX > 5) {
                scrollPos += pushStrength - (pushStrength >> 2);
                if (scrollPos > groundLimit) {
                    scrollPos = groundLimit;
                } else {
                    attackSprite.x += -(pushStrength >> 9);
                    attackSprite.screenX += -(pushStrength >> 9);
                    defenseSprite.x += -(pushStrength >> 8);
                    defenseSprite.screenX += -(pushStrength >> 8);
                }
            }
        }
        return false;
    }

    private int leftOffsetB;
    private int angleB;
    private int rightOffsetB;
    private int flagDTimer;
    private int angleC;
    private int rightOffsetC;
    public int stepCounter;

    public final void update() {
        frameCounter++;
        // tick stops while paused, so the time limits based on tick do not run during a pause.
        if (!ammoBlinkOn) {
            tick++;
        }
        if (screen != 28) {
            if (screen == 26) {
                // name entry for the high score table
                if (leftPressed) {
                    leftPressed = false;
                    cursorIndex--;
                    if (cursorIndex < 0) {
                        cursorIndex = 5;
                    }
                    if (mode == 2) soundA.play();
                }
                if (rightPressed) {
                    rightPressed = false;
                    cursorIndex++;
                    if (cursorIndex > 5) {
                        cursorIndex = 0;
                    }
                    if (mode == 2) soundA.play();
                }
                char letter = nameBuffer.charAt(cursorIndex);
                if (upPressed || firePressed) {
                    upPressed = false;
                    firePressed = false;
                    if (letter == ' ') {
                        letter = 'A';
                    } else if (++letter > 'Z') {
                        if (cursorIndex == 0) {
                            letter = 'A';
                        } else {
                            letter = ' ';
                        }
                    }
                    if (mode == 2) soundA.play();
                }
                if (downPressed) {
                    downPressed = false;
                    if (letter == ' ') {
                        letter = 'Z';
                    } else if (--letter < 'A') {
                        if (cursorIndex == 0) {
                            letter = 'Z';
                        } else {
                            letter = ' ';
                        }
                    }
                    if (mode == 2) soundA.play();
                }
                nameBuffer.setCharAt(cursorIndex, letter);
                if (okPressed) {
                    if (mode == 2) soundB.play();
                    // The name is stored with bestScore. editIndex marks the new row so the table
                    // can show it.
                    editIndex = recordScore(bestScore, new String(nameBuffer), savedPhase);
                    saveState();
                    setScreen(18);
                    return;
                }
            } else if (screen == 29) {
                boolean animPlaying = birdSprite.isActive();
                if (tick > 150 && !animPlaying) {
                    soundA = loadSound("wMm", 0);
                    soundB = loadSound("wMs", 0);
                    soundHit = loadSound("wP", 0);
                    soundBlock = loadSound("wU", 0);
                    soundWin = loadSound("wW", 0);
                    soundC = loadSound("wF", 0);
                    animations[1] = loadMusic("mL1");
                    animations[2] = loadMusic("mL2");
                    animations[3] = loadMusic("mL3");
                    animations[4] = loadMusic("mL4");
                    animations[0] = loadMusic("mMenu");
                    scores = new int[6];
                    nameBuffer = new StringBuffer("A     ");
                    // Setting 1 is 0 only before the first start. In that case defaults and the
                    // starting score table are written instead of read.
                    if (readSetting(1) == 0) {
                        // first start: store the defaults and the initial high scores
                        writeSetting(1, 1);
                        firstRun = true;
                        active = true;
                        hasBonus = true;
                        anim = 0;
                        progress = 4;
                        difficulty = 86;
                        maxLevel = 0;
                        playerSlot = 0;
                        extraValue = 60;
                        recordScore(60000, labels[30], 0);
                        recordScore(120000, labels[30], 1);
                        recordScore(55000, labels[29], 0);
                        recordScore(110000, labels[29], 1);
                        recordScore(50000, labels[28], 0);
                        recordScore(100000, labels[28], 1);
                        recordScore(45000, labels[27], 0);
                        recordScore(90000, labels[27], 1);
                        recordScore(40000, labels[26], 0);
                        recordScore(80000, labels[26], 1);
                        recordScore(30000, labels[25], 0);
                        recordScore(60000, labels[25], 1);
                        recordScore(20000, labels[24], 0);
                        recordScore(40000, labels[24], 1);
                        recordScore(10000, "RIDER", 0);
                        recordScore(20000, "RIDER", 1);
                        recordScore(5000, "HUNTER", 0);
                        recordScore(10000, "HUNTER", 1);
                        recordScore(1000, "TIGER", 0);
                        recordScore(2000, "TIGER", 1);
                        for (int i = 0; i < 6; i++) {
                            scores[i] = 0;
                        }
                        saveState();
                        if (!hasExtra) {
                            setScreen(12);
                            return;
                        }
                        setScreen(11);
                        return;
                    }
                    firstRun = false;
                    // Setting slots: 2-5 progress values, 6-11 round scores, 12 difficulty, 13-18
                    // name letters, 19-24 opponent order, 25 round length, 26 sound, 27 controls,
                    // 28 help.
                    anim = readSetting(2);
                    progress = readSetting(3);
                    maxLevel = readSetting(4);
                    playerSlot = readSetting(5);
                    for (int i = 0; i < 6; i++) {
                        scores[i] = readSetting(i + 6);
                    }
                    difficulty = readSetting(12);
                    for (int i = 0; i < 6; i++) {
                        // The saved name is stored one character per setting.
                        nameBuffer.setCharAt(i, (char) readSetting(i + 13));
                    }
                    for (int i = 0; i < 6; i++) {
                        iconIds[i] = readSetting(i + 19);
                    }
                    if (readSetting(27) == 0) {
                        hasBonus = false;
                    } else {
                        hasBonus = true;
                    }
                    if (readSetting(28) == 0) {
                        active = false;
                    } else {
                        active = true;
                    }
                    extraValue = readSetting(25);
                    if (readSetting(26) == 0) {
                        twoPlayer = false;
                        mode = 1;
                    } else {
                        twoPlayer = true;
                        mode = 2;
                    }
                    setScreen(12);
                    return;
                }
            } else if (screen == 23) {
                if (inputTimer == 0) {
                    if (allReady()) {
                        inputTimer++;
                        anyKeyPressed = false;
                        startAnimation(0);
                        return;
                    }
                } else if (firePressed) {
                    setScreen(13);
                    return;
                }
            } else if (screen == 22) {
                if (subMenuIndex == 0) {
                    if (okPressed || firePressed) {
                        if (mode == 2) soundB.play();
                        resetInput();
                        pressWait = 0;
                        subMenuIndex = 1;
                        // Item 2 opens page 3 with pressWait set to -1.
                        if (cursorIndex == 0) {
                            cursorIndex = 0;
                        } else if (cursorIndex == 1) {
                            cursorIndex = 1;
                        } else if (cursorIndex == 2) {
                            cursorIndex = 3;
                            pressWait = -1;
                        }
                    }
                    if (upPressed) {
                        upPressed = false;
                        cursorIndex--;
                        if (cursorIndex < 0) {
                            cursorIndex = 2;
                        }
                    }
                    if (downPressed) {
                        downPressed = false;
                        cursorIndex++;
                        if (cursorIndex > 2) {
                            cursorIndex = 0;
                        }
                    }
                }
                if (backPressed) {
                    resetInput();
                    if (mode == 2) soundB.play();
                    if (subMenuIndex == 0) {
                        setScreen(13);
                        return;
                    }
                    subMenuIndex = 0;
                    cursorIndex = 0;
                    return;
                }
            } else if (screen == 18) {
                if (tick > 100 || okPressed || firePressed || leftPressed || rightPressed || upPressed || downPressed) {
                    if (mode == 2) soundB.play();
                    resetInput();
                    tick = 0;
                    cursorIndex++;
                    // A press, or 100 frames, toggles between the two score tables.
                    cursorIndex &= 1;
                }
                if (backPressed) {
                    if (mode == 2) soundB.play();
                    setScreen(13);
                    return;
                }
            } else if (screen == 17) {
                if (resultState == 0) {
                    // Right lowers the level and left raises it, kept within 1..maxLevel. A sound
                    // only plays when the level actually changes.
                    if (downPressed) {
                        downPressed = false;
                        currentLevel--;
                        if (currentLevel < 1) {
                            currentLevel = 1;
                        } else if (mode == 2) {
                            soundA.play();
                        }
                    }
                    if (upPressed) {
                        upPressed = false;
                        currentLevel++;
                        if (currentLevel > maxLevel) {
                            currentLevel = maxLevel;
                        } else if (mode == 2) {
                            soundA.play();
                        }
                    }
                    if (okPressed || firePressed) {
                        if (mode == 2) soundB.play();
                        // Level n uses opponent iconIds[n - 1].
                        colorB2 = iconIds[currentLevel - 1];
                        setScreen(15);
                        return;
                    }
                }
                if (backPressed && resultState < 4) {
                    if (mode == 2) soundB.play();
                    setScreen(13);
                    return;
                }
            } else if (screen == 16) {
                // options
                if (downPressed) {
                    if (mode == 2) soundA.play();
                    downPressed = false;
                    cursorIndex++;
                    // Item 2, language, is skipped when hasExtra is false, in both directions.
                    if (cursorIndex == 2 && !hasExtra) {
                        cursorIndex++;
                    }
                    if (cursorIndex >= 4) {
                        cursorIndex = 0;
                    }
                    // A menu move pushes back the idle timer, because centerX is reset from tick.
                    inputTimer = tick + (width >> 1);
                }
                if (upPressed) {
                    if (mode == 2) soundA.play();
                    upPressed = false;
                    cursorIndex--;
                    if (cursorIndex == 2 && !hasExtra) {
                        cursorIndex--;
                    }
                    if (cursorIndex < 0) {
                        cursorIndex = 3;
                    }
                    inputTimer = tick + (width >> 1);
                }
                if (okPressed || firePressed) {
                    resetInput();
                    switch (cursorIndex) {
                        case 0:
                            // mode cycles 0, 1, 2. Sounds only play in mode 2, and starting mode 1
                            // starts the menu animation.
                            if (mode == 0) {
                                mode = 1;
                                startAnimation(0);
                                twoPlayer = false;
                                break;
                            }
                            if (mode == 1) {
                                stopCurrentAnimation();
                                mode = 2;
                                twoPlayer = true;
                                break;
                            }
                            mode = 0;
                            break;
                        case 1:
                            // The round length cycles through 30, 60 and 90 seconds. Other values
                            // are left unchanged.
                            if (extraValue == 30) {
                                extraValue = 60;
                                break;
                            }
                            if (extraValue == 60) {
                                extraValue = 90;
                                break;
                            }
                            if (extraValue == 90) {
                                extraValue = 30;
                            }
                            break;
                        case 2:
                            if (hasExtra) {
                                previousLanguage = language;
                                setScreen(11);
                            }
                            return;
                        case 3:
                            if (!hasBonus) {
                                hasBonus = true;
                                break;
                            }
                            hasBonus = false;
                            break;
                        default:
                            break;
                    }
                    if (mode == 2) soundB.play();
                }
                if (backPressed) {
                    if (mode == 2) soundB.play();
                    saveState();
                    setScreen(13);
                    return;
                }
            } else if (screen == 15) {
                if (tick > 70) {
                    setScreen(4);
                    return;
                }
            } else if (screen == 14) {
                // fighter selection
                if (resultState == 0) {
                    int previousCursor = cursorIndex;
                    if (leftPressed) {
                        if (mode == 2) soundA.play();
                        leftPressed = false;
                        cursorIndex--;
                    }
                    if (rightPressed) {
                        if (mode == 2) soundA.play();
                        rightPressed = false;
                        cursorIndex++;
                    }
                    if (upPressed) {
                        if (mode == 2) soundA.play();
                        upPressed = false;
                        // The grid has two columns of four. Left and right jump by 4 and wrap
                        // within 0..7.
                        cursorIndex -= 4;
                        if (cursorIndex < 0) {
                            cursorIndex += 8;
                        }
                    }
                    if (downPressed) {
                        if (mode == 2) soundA.play();
                        downPressed = false;
                        cursorIndex += 4;
                        if (cursorIndex > 7) {
                            cursorIndex -= 8;
                        }
                    }
                    if (cursorIndex > 7) {
                        cursorIndex = 0;
                    }
                    if (cursorIndex < 0) {
                        cursorIndex = 7;
                    }
                    if (previousCursor != cursorIndex) {
                        // Only unlocked fighters (index below progress) and the random slot 7 can
                        // be picked. The preview only changes for unlocked ones.
                        if (cursorIndex >= progress && cursorIndex != 7) {
                            if (cursorIndex < progress || cursorIndex == 7 || previousCursor < progress || previousCursor == 7) {
                                inputTimer = tick + (width >> 1);
                            }
                        } else {
                            inputTimer -= 200;
                        }
                        if (cursorIndex < progress) {
                            playerA.setup((short) cursorIndex, this, 32, 25 * height / 208, false, 0);
                        }
                    }
                    if (okPressed || firePressed) {
                        if (mode == 2) soundB.play();
                        resetInput();
                        // Locked fighters ignore fire. The random slot uses the fighter currently
                        // shown in subMenuIndex.
                        if (cursorIndex < progress || cursorIndex == 7) {
                            if (cursorIndex == 7) {
                                chosenSlot = subMenuIndex;
                            } else {
                                chosenSlot = cursorIndex;
                            }
                            switch (displayMode) {
                                case 46:
                                    {
                                        // pick the order of the opponents
                                        int count = 3;
                                        // Slots 3..5 are fixed to the special opponents 4, 5 and
                                        // 6.
                                        iconIds[3] = 4;
                                        iconIds[4] = 5;
                                        iconIds[5] = 6;
                                        // A special player fighter leaves one of 0..3 free, so
                                        // four slots are randomised. The player's own special
                                        // fighter is swapped out of the fixed list, for example 5
                                        // becomes 4, 4, 6.
                                        if (chosenSlot > 3) {
                                            count = 4;
                                            if (chosenSlot == 5) {
                                                iconIds[4] = 4;
                                            } else if (chosenSlot == 6) {
                                                iconIds[4] = 4;
                                                iconIds[5] = 5;
                                            }
                                        }
                                        int firstOpponent = iconIds[0];
                                        for (int slot = 0; slot < count; slot++) {
                                            // Opponent order: each slot gets one of 0..3. It is
                                            // never the player's own slot and never a slot already
                                            // taken. Repeated passes push the candidate past
                                            // those, wrapping with & 3.
                                            int candidate = random(255) & 3;
                                            // The first opponent differs from the first one used
                                            // last time.
                                            if (slot == 0 && firstOpponent == candidate) {
                                                candidate++;
                                                candidate &= 3;
                                            }
                                            for (int pass = 0; pass < count * 8; pass++) {
                                                for (int prev = 0; prev < slot; prev++) {
                                                    if (candidate == iconIds[prev]) {
                                                        candidate++;
                                                    }
                                                    int wrapped;
                                                    if ((wrapped = candidate & 3) == chosenSlot) {
                                                        wrapped++;
                                                    }
                                                    candidate = wrapped & 3;
                                                }
                                                if (candidate == chosenSlot) {
                                                    candidate++;
                                                }
                                                candidate &= 3;
                                            }
                                            iconIds[slot] = candidate;
                                        }
                                        // The first time any mode is started, a help screen (25)
                                        // comes first. dialogIdx holds the screen to go to after
                                        // it.
                                        if (active) {
                                            active = false;
                                            saveState();
                                            dialogIdx = 17;
                                            screen = 25;
                                            backdropTop = loadImagePair("logo", "logoB");
                                            emblem = loadImagePair("man", "manB");
                                            tick = 0;
                                            return;
                                        }
                                        setScreen(17);
                                        return;
                                    }
                                case 47:
                                    // In survival the first opponent is one of 0..3 and never the
                                    // player's own slot.
                                    colorB2 = random(4);
                                    if (chosenSlot == colorB2) {
                                        colorB2++;
                                        if (colorB2 >= 4) {
                                            colorB2 = 0;
                                        }
                                    }
                                    if (active) {
                                        active = false;
                                        saveState();
                                        dialogIdx = 15;
                                        screen = 25;
                                        backdropTop = loadImagePair("logo", "logoB");
                                        emblem = loadImagePair("man", "manB");
                                        tick = 0;
                                        return;
                                    }
                                    setScreen(15);
                                    return;
                                default:
                                    return;
                            }
                        }
                    }
                }
                if (playerA != null) {
                    playerA.tick();
                }
                if (backPressed) {
                    if (mode == 2) soundB.play();
                    setScreen(13);
                    return;
                }
                // the random slot keeps shuffling while it is selected
                if ((tick & 1) == 0 && cursorIndex == 7) {
                    int randomSlot;
                    if ((randomSlot = random(progress)) == subMenuIndex) {
                        randomSlot++;
                        if (randomSlot >= progress) {
                            randomSlot = 0;
                        }
                    }
                    subMenuIndex = randomSlot;
                    return;
                }
            } else if (screen == 25) {
                if (tick > 4) {
                    setScreen(8);
                    return;
                }
            } else if (screen == 24) {
                if (tick > 4) {
                    displayMode = 46;
                    // anim 0 means no campaign is in progress, so a new one starts. Otherwise the
                    // continue menu (19) opens.
                    if (anim == 0) {
                        difficulty = 86;
                        maxLevel = 1;
                        for (int i = 0; i < 6; i++) {
                            scores[i] = 0;
                        }
                        saveState();
                        if (progress == 4) {
                            resultState = 1;
                        } else {
                            resultState = 2;
                        }
                        setScreen(14);
                        return;
                    }
                    setScreen(19);
                    return;
                }
            } else if (screen == 13) {
                // main menu; after a long idle time a demo fight starts
                if (tick - inputTimer > 450) {
                    displayMode = 16;
                    chosenSlot = random(progress);
                    colorB2 = random(progress);
                    if (chosenSlot == colorB2) {
                        colorB2++;
                        if (colorB2 >= 4) {
                            colorB2 = 0;
                        }
                    }
                    setScreen(15);
                    return;
                }
                if (downPressed) {
                    downPressed = false;
                    cursorIndex++;
                    if (cursorIndex >= 8) {
                        cursorIndex = 0;
                    }
                    inputTimer = tick + (width >> 1);
                    if (mode == 2) soundA.play();
                }
                if (upPressed) {
                    upPressed = false;
                    cursorIndex--;
                    if (cursorIndex < 0) {
                        cursorIndex = 7;
                    }
                    inputTimer = tick + (width >> 1);
                    if (mode == 2) soundA.play();
                }
                if (okPressed || firePressed) {
                    if (mode == 2) soundB.play();
                    resetInput();
                    switch (cursorIndex) {
                        case 0:
                            {
                                displayMode = 45;
                                // Quick fight picks a player fighter different from the last one
                                // and an opponent different from the player, both below progress.
                                int randomSlot = random(progress);
                                if (chosenSlot != randomSlot) {
                                    chosenSlot = randomSlot;
                                } else {
                                    chosenSlot = randomSlot + 1;
                                }
                                if (chosenSlot >= progress) {
                                    chosenSlot = 0;
                                }
                                colorB2 = random(progress);
                                if (chosenSlot == colorB2) {
                                    colorB2++;
                                    if (colorB2 >= progress) {
                                        colorB2 = 0;
                                    }
                                }
                                if (active) {
                                    active = false;
                                    saveState();
                                    dialogIdx = 15;
                                    screen = 25;
                                    backdropTop = loadImagePair("logo", "logoB");
                                    emblem = loadImagePair("man", "manB");
                                    tick = 0;
                                    return;
                                }
                                setScreen(15);
                                return;
                            }
                        case 1:
                            screen = 24;
                            tick = 0;
                            return;
                        case 2:
                            displayMode = 47;
                            if (rematchFlag) {
                                resultState = 3;
                                rematchFlag = false;
                            } else {
                                resultState = 0;
                            }
                            setScreen(14);
                            return;
                        case 3:
                            dialogIdx = 13;
                            chosenSlot = random(4);
                            screen = 25;
                            backdropTop = loadImagePair("logo", "logoB");
                            emblem = loadImagePair("man", "manB");
                            tick = 0;
                            return;
                        case 4:
                            editIndex = -1;
                            setScreen(18);
                            return;
                        case 5:
                            setScreen(22);
                            return;
                        case 6:
                            setScreen(16);
                            return;
                        case 7:
                            saveState();
                            stopCurrentAnimation();
                            exitGame();
                            return;
                        default:
                            break;
                    }
                }
                if (backPressed) {
                    saveState();
                    stopCurrentAnimation();
                    exitGame();
                    return;
                }
            } else if (screen == 19) {
                if (cursorIndex == 3) {
                    if (okPressed) {
                        if (mode == 2) soundB.play();
                        // Confirming a new campaign clears all campaign progress and saves it
                        // before fighter selection.
                        difficulty = 86;
                        anim = 0;
                        progress = 4;
                        maxLevel = 1;
                        displayMode = 46;
                        for (int i = 0; i < 6; i++) {
                            scores[i] = 0;
                        }
                        saveState();
                        resultState = 1;
                        setScreen(14);
                        return;
                    }
                    if (backPressed) {
                        if (mode == 2) soundB.play();
                        backPressed = false;
                        cursorIndex = 0;
                        return;
                    }
                } else {
                    if (downPressed) {
                        if (mode == 2) soundA.play();
                        downPressed = false;
                        cursorIndex++;
                        if (cursorIndex >= 2) {
                            cursorIndex = 0;
                        }
                        inputTimer = tick + (width >> 1);
                    }
                    if (upPressed) {
                        if (mode == 2) soundA.play();
                        upPressed = false;
                        cursorIndex--;
                        if (cursorIndex < 0) {
                            cursorIndex = 1;
                        }
                        inputTimer = tick + (width >> 1);
                    }
                    if (okPressed || firePressed) {
                        if (mode == 2) soundB.play();
                        resetInput();
                        switch (cursorIndex) {
                            case 0:
                                chosenSlot = playerSlot;
                                setScreen(17);
                                return;
                            case 1:
                                cursorIndex = 3;
                                return;
                            default:
                                break;
                        }
                    }
                    if (backPressed) {
                        if (mode == 2) soundB.play();
                        setScreen(13);
                        return;
                    }
                }
            } else if (screen == 12) {
                if (okPressed || firePressed) {
                    setScreen(23);
                    return;
                }
                if (backPressed) {
                    mode = 0;
                    setScreen(23);
                    return;
                }
            } else if (screen == 11) {
                // language selection
                if (leftPressed) {
                    if (mode == 2 && !firstRun) soundA.play();
                    leftPressed = false;
                    language--;
                }
                if (rightPressed) {
                    if (mode == 2 && !firstRun) soundA.play();
                    rightPressed = false;
                    language++;
                }
                if (upPressed) {
                    if (mode == 2 && !firstRun) soundA.play();
                    upPressed = false;
                    // The languages are laid out as two rows of three. Up and down jump by 3
                    // and wrap within 0..5.
                    language -= 3;
                    if (language < 0) {
                        language += 6;
                    }
                }
                if (downPressed) {
                    if (mode == 2 && !firstRun) soundA.play();
                    downPressed = false;
                    language += 3;
                    if (language > 5) {
                        language -= 6;
                    }
                }
                if (language > 5) {
                    language = 0;
                }
                if (language < 0) {
                    language = 5;
                }
                if (okPressed || firePressed) {
                    if (mode == 2 && !firstRun) soundB.play();
                    writeSetting(0, language);
                    loadTexts(false);
                    // previousLanguage -1 marks the first start, which continues to the title
                    // screen. Otherwise it returns to options.
                    if (previousLanguage == -1) {
                        setScreen(12);
                        return;
                    }
                    setScreen(16);
                    return;
                }
                // Back restores the language that was set before, and is not offered on the first
                // start.
                if (backPressed && previousLanguage != -1) {
                    if (mode == 2 && !firstRun) soundB.play();
                    language = previousLanguage;
                    loadTexts(false);
                    setScreen(16);
                    return;
                }
            } else if (screen == 4) {
                if (tick >= 28) {
                    tick = 0;
                    screen = 5;
                    return;
                }
            } else if (screen == 8) {
                if (tick >= 28) {
                    tick = 0;
                    screen = 9;
                    return;
                }
            } else if (screen == 5) {
                updateScene();
                playerA.tick();
                playerB.tick();
                if (tick >= 36) {
                    tick = 0;
                    soundPlayed = false;
                    // The survival intro (screen 27) is shorter than the normal one (screen 6).
                    if (displayMode != 47) {
                        screen = 6;
                        return;
                    }
                    screen = 27;
                    return;
                }
            } else if (screen == 9) {
                playerA.tick();
                if (tick >= 36) {
                    tick = 0;
                    screen = 10;
                    // Training starts paused on its first text, with the step timer cleared.
                    playerA.inactive = false;
                    ammoBlinkOn = true;
                    ammoAltBlinkOn = false;
                    blinkSeed = 0;
                    bonusActive = true;
                    bonusTimer = 0;
                    return;
                }
            } else if (screen != 6 && screen != 27) {
                if (screen == 7) {
                    // the fight
                    if (!ammoBlinkOn) {
                        // While stepCounter is positive, the fight does not advance at all.
                        if (stepCounter > 0) {
                            return;
                        }
                        // If both fighters are down, holding fire, or waiting more than 40 frames
                        // after the end, returns to the menu.
                        if (playerA.level != 0 && playerB.level != 0 && (firePressed || blinking && gapA > 40)) {
                            setScreen(13);
                            return;
                        }
                        if (okPressed) {
                            if (mode == 2) soundB.play();
                            resetInput();
                            ammoBlinkOn = true;
                            ammoAltBlinkOn = false;
                            blinkSeed = 0;
                        }
                        if (backPressed) {
                            if (mode == 2) soundB.play();
                            backPressed = false;
                            ammoBlinkOn = true;
                            ammoAltBlinkOn = true;
                            blinkSeed = 0;
                        }
                        if (!blinking) {
                            // round clock
                            frameTick++;
                            // The clock loses one second every 23 frames. At zero both fighters
                            // freeze and the time-out event starts.
                            if (frameTick > 22) {
                                frameTick = 0;
                                bonusCount--;
                                if (bonusCount <= 0) {
                                    bonusCount = 0;
                                    flagU = true;
                                    delay = 0;
                                    onGameEvent(1, null, 0, 0);
                                    playerA.inactive = true;
                                    playerB.inactive = true;
                                }
                            }
                        } else {
                            if (flagU) {
                                delay++;
                            }
                            frameTick++;
                            fightTimer++;
                            // Between frames 43 and 83 after the round ends, fire skips ahead to
                            // frame 84 and clears the knockback wait.
                            if (fightTimer > 42 && fightTimer < 84 && firePressed) {
                                firePressed = false;
                                fightTimer = 84;
                                knockback = 0;
                                gapA = 0;
                            }
                            // The result is only handled after knockback has run out and three
                            // more frames have passed.
                            if (knockback <= 0) {
                                gapA++;
                                if (gapA > 2) {
                                    if (playerA.level != 0 && playerB.level != 0) {
                                        setScreen(13);
                                        return;
                                    }
                                    if (!bonusRound) {
                                        if (displayMode != 47) {
                                            // Outside survival, a lost round only ends the match
                                            // once the opponent has two wins. Otherwise the next
                                            // round starts from the intro.
                                            if (playerA.opponent.attackDelay == 2) {
                                                stopCurrentAnimation();
                                                setScreen(21);
                                                return;
                                            }
                                            roundNumber++;
                                            resetRound();
                                            screen = 6;
                                            soundPlayed = false;
                                            return;
                                        }
                                        // A survival run ends when the player loses. The points go
                                        // to bestScore. Losing in round 1 returns to the menu
                                        // without name entry.
                                        bestScore = playerA.score;
                                        if (roundNumber == 1) {
                                            setScreen(13);
                                            return;
                                        }
                                        stopCurrentAnimation();
                                        setScreen(28);
                                        return;
                                    }
                                    // remaining time and health are counted into the score
                                    if (bonusCount > 0) {
                                        if (!heavyHit) {
                                            bonusCount--;
                                            score++;
                                            // Points per remaining second depend on the round
                                            // length. Rounds of 30, 60 and 90 seconds pay 20, 10
                                            // and 6, so a full clock is worth about 600 points
                                            // whichever length is set.
                                            if (extraValue == 30) {
                                                playerA.score += 20;
                                            }
                                            if (extraValue == 60) {
                                                playerA.score += 10;
                                            }
                                            if (extraValue == 90) {
                                                playerA.score += 6;
                                            }
                                            // Only in survival does the leftover time also refill
                                            // health, so the next opponent is met with some of it
                                            // back.
                                            if (displayMode == 47) {
                                                if (extraValue == 30) {
                                                    playerA.health += 2;
                                                }
                                                if (extraValue == 60) {
                                                    playerA.health++;
                                                }
                                                // At 90 seconds, health is added on three of every
                                                // four frames, about 3/4 per second.
                                                if (extraValue == 90 && (tick & 3) < 3) {
                                                    playerA.health++;
                                                }
                                            }
                                        } else {
                                            // Once fire has been pressed, the clock drains in
                                            // chunks of 32 seconds per frame instead of one. The
                                            // block below undoes the part of the last chunk that
                                            // went past zero. For example, with 10 seconds left
                                            // the clock drops to -22, score gains 32 and then
                                            // loses 22, so the net gain is 10.
                                            bonusCount -= 32;
                                            score += 32;
                                            if (extraValue == 30) {
                                                playerA.score += 640;
                                            }
                                            if (extraValue == 60) {
                                                playerA.score += 320;
                                            }
                                            if (extraValue == 90) {
                                                playerA.score += 213;
                                            }
                                            if (displayMode == 47) {
                                                if (extraValue == 30) {
                                                    playerA.health += 64;
                                                }
                                                if (extraValue == 60) {
                                                    playerA.health += 32;
                                                }
                                                if (extraValue == 90) {
                                                    playerA.health += 21;
                                                }
                                            }
                                            if (bonusCount < 0) {
                                                // bonusCount is negative here, so adding it removes
                                                // the overshoot from score, points and health at the
                                                // same per-second rates used above.
                                                score += bonusCount;
                                                if (extraValue == 30) {
                                                    playerA.score += bonusCount * 20;
                                                }
                                                if (extraValue == 60) {
                                                    playerA.score += bonusCount * 10;
                                                }
                                                if (extraValue == 90) {
                                                    // A 90-second clock pays 20/3 points per second
                                                    // left, the same rate as the 213 per 32-second chunk
                                                    // above. For example, an overshoot of -5 removes
                                                    // 100/3 = 33 points.
                                                    playerA.score += bonusCount * 20 / 3;
                                                }
                                                if (displayMode == 47) {
                                                    if (extraValue == 30) {
                                                        playerA.health += bonusCount << 1;
                                                    }
                                                    if (extraValue == 60) {
                                                        playerA.health += bonusCount;
                                                    }
                                                    if (extraValue == 90) {
                                                        playerA.health += bonusCount * 2 / 3;
                                                    }
                                                }
                                                bonusCount = 0;
                                            }
                                        }
                                        // Health never exceeds 256, the same cap used for health
                                        // and energy everywhere in this method.
                                        if (playerA.health > 256) {
                                            playerA.health = 256;
                                        }
                                    } else if (displayMode != 47) {
                                        if (playerA.health > 0) {
                                            if (!heavyHit) {
                                                playerA.health -= 4;
                                                percent += 4;
                                                playerA.score += 4;
                                                // If the last step takes health below zero, the
                                                // negative remainder is added back so exactly the
                                                // health that was left gets counted.
                                                if (playerA.health < 0) {
                                                    percent += playerA.health;
                                                    playerA.score += playerA.health;
                                                    playerA.health = 0;
                                                }
                                            } else {
                                                playerA.health -= 128;
                                                percent += 128;
                                                playerA.score += 128;
                                                if (playerA.health < 0) {
                                                    percent += playerA.health;
                                                    playerA.score += playerA.health;
                                                    playerA.health = 0;
                                                }
                                            }
                                        } else {
                                            idleCounter++;
                                            // Waits 36 frames, or until a press, before moving on
                                            // after the count finishes.
                                            if (anyKeyPressed || idleCounter > 35) {
                                                resetInput();
                                                // Two wins end the match, making it best of three.
                                                if (playerA.attackDelay == 2) {
                                                    stopCurrentAnimation();
                                                    setScreen(20);
                                                    return;
                                                }
                                                if (playerA.opponent.attackDelay == 2) {
                                                    stopCurrentAnimation();
                                                    setScreen(21);
                                                    return;
                                                }
                                                roundNumber++;
                                                resetRound();
                                                screen = 6;
                                                soundPlayed = false;
                                                return;
                                            }
                                        }
                                    } else {
                                        // Survival: after the count, a new opponent is set up and
                                        // the run continues without going back to a menu.
                                        idleCounter++;
                                        if (anyKeyPressed || idleCounter > 35) {
                                            resetInput();
                                            // next opponent in the survival run
                                            roundNumber++;
                                            // The new opponent is one of 0..3. It is never the
                                            // player's own slot and never the same as the previous
                                            // opponent. The second skip checks the player's slot
                                            // again because stepping past the old opponent can
                                            // land on it.
                                            int previousEnemy = colorB2;
                                            colorB2 = random(4);
                                            if (chosenSlot == colorB2) {
                                                colorB2++;
                                                if (colorB2 >= 4) {
                                                    colorB2 = 0;
                                                }
                                            }
                                            if (previousEnemy == colorB2) {
                                                colorB2++;
                                                if (colorB2 >= 4) {
                                                    colorB2 = 0;
                                                }
                                                if (chosenSlot == colorB2) {
                                                    colorB2++;
                                                    if (colorB2 >= 4) {
                                                        colorB2 = 0;
                                                    }
                                                }
                                            }
                                            // The stage repeats every 32 rounds. Rounds 5 and 15
                                            // bring opponent 4, rounds 10 and 20 bring opponent 5,
                                            // and round 25 brings opponent 6. Strength grows as
                                            // roundNumber / 2.
                                            int stage = roundNumber & 0x1f;
                                            int strength = roundNumber >> 1;
                                            if (stage == 5) {
                                                colorB2 = 4;
                                            }
                                            if (stage == 10) {
                                                colorB2 = 5;
                                            }
                                            if (stage == 15) {
                                                colorB2 = 4;
                                            }
                                            if (stage == 20) {
                                                colorB2 = 5;
                                            }
                                            if (stage == 25) {
                                                // Opponent 6 gets half the usual strength. For
                                                // example, round 25 gives 12, halved to 6.
                                                strength >>= 1;
                                                colorB2 = 6;
                                            }
                                            // If the player picked one of the special fighters,
                                            // its mirror match is replaced by another special one.
                                            if (chosenSlot == colorB2) {
                                                if (chosenSlot == 4) {
                                                    colorB2 = 5;
                                                }
                                                if (chosenSlot == 5) {
                                                    colorB2 = 4;
                                                }
                                                if (chosenSlot == 6) {
                                                    colorB2 = 5;
                                                }
                                            }
                                            // Strength is at least 1, so the first rounds are not
                                            // handed strength 0.
                                            if (strength < 1) {
                                                strength = 1;
                                            }
                                            playerB.setup((short) colorB2, this, width - 30 - 25, 9 + topMargin, true, (short) strength);
                                            // The opponent links are set in both directions,
                                            // because win checks read playerFighter.opponent.
                                            playerA.opponent = playerB;
                                            playerB.opponent = playerA;
                                            resetRound();
                                            screen = 27;
                                            soundPlayed = false;
                                            return;
                                        }
                                    }
                                    // A press during the count makes the remaining count go 32
                                    // units per frame.
                                    if (anyKeyPressed) {
                                        heavyHit = true;
                                        resetInput();
                                    }
                                }
                            }
                        }
                        // delay counts the frames spent shaking.
                        if (shaking) {
                            bannerTimer++;
                        }
                        if ((playerA.state == 22 || playerB.state == 22) && !actionPanel.isActive()) {
                            actionPanel.setActive(true);
                        }
                        if (leftHitFlash && !effectA.isActive()) {
                            leftHitFlash = false;
                        }
                        if (leftKickFlash && leftCooldown == 0 && !effectB.isActive()) {
                            leftKickFlash = false;
                        }
                        if (rightHitFlash && rightCooldown == 0 && !cancelButton.isActive()) {
                            rightHitFlash = false;
                        }
                        if (rightKickFlash && rightKickCooldown == 0 && !effectD.isActive()) {
                            rightKickFlash = false;
                        }
                        // While hitCount is positive, the scene, input and hit checks are skipped,
                        // giving a short freeze after a hit. Each knockback frame sets it back to
                        // 4.
                        if (actionCooldown <= 0) {
                            updateScene();
                            if (!blinking) {
                                // Energy refills one unit per frame up to 256. From progress 7 on,
                                // the player refills at half that speed.
                                if (playerA.superMeter < 256) {
                                    if (progress >= 7) {
                                        if ((tick & 1) == 0) {
                                            playerA.superMeter++;
                                        }
                                    } else {
                                        playerA.superMeter++;
                                    }
                                    if (playerA.superMeter >= 256) {
                                        playerA.superMeter = 256;
                                    }
                                }
                                if (playerB.superMeter < 256) {
                                    playerB.superMeter++;
                                    // An enemy with style 4 gets one extra unit on even frames, so
                                    // it refills 1.5 times as fast.
                                    if (playerB.characterType >= 4 && playerB.characterType < 5 && (tick & 1) == 0) {
                                        playerB.superMeter++;
                                    }
                                    if (playerB.superMeter >= 256) {
                                        playerB.superMeter = 256;
                                    }
                                }
                            }
                            // During the end phase both fighters get empty input, so nothing can
                            // move after the result.
                            if (blinking) {
                                playerA.updateAi(0, 0, false, false, false, false);
                                playerB.updateAi(0, 0, false, false, false, false);
                            } else {
                                int attackLevel = 0;
                                int strikeLevel = 0;
                                boolean left = leftPressed;
                                boolean right = rightPressed;
                                boolean up = upPressed;
                                boolean down = downPressed;
                                // The alternative keys act the same as the main ones. alt-fire is
                                // turned into firePressed before the control scheme reads it.
                                if (upAltPressed) {
                                    up = true;
                                }
                                if (leftAltPressed) {
                                    left = true;
                                }
                                if (fireAltPressed) {
                                    firePressed = true;
                                }
                                if (rightAltPressed) {
                                    right = true;
                                }
                                if (downAltPressed) {
                                    down = true;
                                }
                                // In simple controls, the power is 1, 2 or 3 with equal chance. It
                                // goes to an attack with 50% chance, or only 10% for style 3, and
                                // otherwise to a strike.
                                if (hasBonus) {
                                    // simple controls: the fire key picks a random attack
                                    if (secondFirePressed) {
                                        firePressed = true;
                                    }
                                    if (firePressed) {
                                        firePressed = false;
                                        fireAltPressed = false;
                                        secondFirePressed = false;
                                        int roll;
                                        int power;
                                        if ((roll = random(300)) < 100) {
                                            power = 1;
                                        } else if (roll < 200) {
                                            power = 2;
                                        } else {
                                            power = 3;
                                        }
                                        int chance = 50;
                                        if (playerA.characterType == 3) {
                                            chance = 10;
                                        }
                                        if (random(100) < chance) {
                                            attackLevel = power;
                                            strikeLevel = 0;
                                        } else {
                                            attackLevel = 0;
                                            strikeLevel = power;
                                        }
                                    }
                                } else if (!playerA.sprite.mirrored) {
                                    if (strikeOnePressed) {
                                        strikeLevel = 1;
                                    }
                                    if (strikeTwoPressed) {
                                        strikeLevel = 2;
                                    }
                                    if (firePressed) {
                                        strikeLevel = 3;
                                    }
                                    if (attackOnePressed) {
                                        attackLevel = 1;
                                    }
                                    if (attackTwoPressed) {
                                        attackLevel = 2;
                                    }
                                    if (attackThreePressed) {
                                        attackLevel = 3;
                                    }
                                } else {
                                    // mirrored fighter: the key order is swapped
                                    if (strikeOnePressed) {
                                        strikeLevel = 3;
                                    }
                                    if (strikeTwoPressed) {
                                        strikeLevel = 2;
                                    }
                                    if (firePressed) {
                                        strikeLevel = 1;
                                    }
                                    if (attackOnePressed) {
                                        attackLevel = 3;
                                    }
                                    if (attackTwoPressed) {
                                        attackLevel = 2;
                                    }
                                    if (attackThreePressed) {
                                        attackLevel = 1;
                                    }
                                }
                                // The pressed flags are cleared after reading, so each press acts
                                // once. leftPressed and rightPressed are left as they are.
                                upPressed = false;
                                downPressed = false;
                                upAltPressed = false;
                                downAltPressed = false;
                                strikeOnePressed = false;
                                strikeTwoPressed = false;
                                fireAltPressed = false;
                                attackOnePressed = false;
                                attackTwoPressed = false;
                                attackThreePressed = false;
                                firePressed = false;
                                anyKeyPressed = false;
                                playerA.updateAi(attackLevel, strikeLevel, left, right, up, down);
                                // The enemy gets empty input here; its own moves come from inside
                                // Fighter.
                                playerB.updateAi(0, 0, false, false, false, false);
                            }
                            // The enemy's hit is only checked when the player's did not land, so
                            // at most one hit is resolved per frame.
                            if (!resolveCollision(playerA)) {
                                resolveCollision(playerB);
                            }
                            // Each effect flag stays set until its timer runs out and its sprite
                            // has finished.
                            if (leftOffsetA <= 0) {
                                if (effectActiveA && !effectG.isActive()) {
                                    effectActiveA = false;
                                }
                            } else {
                                leftOffsetA--;
                            }
                            if (angleA <= 0) {
                                if (effectActiveB && !effectH.isActive()) {
                                    effectActiveB = false;
                                }
                            } else {
                                angleA--;
                            }
                            if (rightOffsetA <= 0) {
                                if (effectActiveC && !effectI.isActive()) {
                                    effectActiveC = false;
                                }
                            } else {
                                rightOffsetA--;
                            }
                            if (leftOffsetB <= 0) {
                                if (fellTwo && !effectA2.isActive()) {
                                    fellTwo = false;
                                }
                            } else {
                                leftOffsetB--;
                            }
                            if (angleB <= 0) {
                                if (flagH && !effectB2.isActive()) {
                                    flagH = false;
                                }
                            } else {
                                angleB--;
                            }
                            if (rightOffsetB <= 0) {
                                if (flagI && !effectC.isActive()) {
                                    flagI = false;
                                }
                            } else {
                                rightOffsetB--;
                            }
                            if (flagDTimer <= 0) {
                                if (flagD && !burstLeft.isActive()) {
                                    flagD = false;
                                }
                            } else {
                                flagDTimer--;
                            }
                            if (angleC <= 0) {
                                if (flagE && !burstMid.isActive()) {
                                    flagE = false;
                                }
                            } else {
                                angleC--;
                            }
                            if (rightOffsetC <= 0) {
                                if (fellOne && !burstRight.isActive()) {
                                    fellOne = false;
                                }
                            } else {
                                rightOffsetC--;
                            }
                            if (altLeftOffset <= 0) {
                                if (altGroupStarted && !altShieldLeft.isActive()) {
                                    altGroupStarted = false;
                                }
                            } else {
                                altLeftOffset--;
                            }
                            if (altAngle <= 0) {
                                if (altGroupBStarted && !altShieldMid.isActive()) {
                                    altGroupBStarted = false;
                                }
                            } else {
                                altAngle--;
                            }
                            if (altRightOffset <= 0) {
                                if (altGroupCStarted && !altShieldRight.isActive()) {
                                    altGroupCStarted = false;
                                }
                            } else {
                                altRightOffset--;
                            }
                            // Each knockback frame sets hitCount to 4, so a hit freezes play for 4
                            // frames per knockback unit.
                            if (knockback > 0) {
                                knockback--;
                                actionCooldown = 4;
                            }
                        } else {
                            actionCooldown--;
                        }
                        // The cooldowns count down every frame, including frozen ones, and stop at
                        // 0.
                        leftCooldown--;
                        rightCooldown--;
                        rightKickCooldown--;
                        if (leftCooldown < 0) {
                            leftCooldown = 0;
                        }
                        if (rightCooldown < 0) {
                            rightCooldown = 0;
                        }
                        if (rightKickCooldown < 0) {
                            rightKickCooldown = 0;
                            return;
                        }
                    } else {
                        // paused
                        blinkSeed++;
                        if (okPressed) {
                            if (mode == 2) soundB.play();
                            resetInput();
                            if (ammoAltBlinkOn) {
                                setScreen(13);
                                return;
                            }
                            ammoBlinkOn = false;
                        }
                        // Back while paused opens the quit confirmation. Back inside the
                        // confirmation resumes play.
                        if (backPressed) {
                            if (mode == 2) soundB.play();
                            backPressed = false;
                            if (ammoAltBlinkOn) {
                                ammoBlinkOn = false;
                                return;
                            }
                            ammoAltBlinkOn = true;
                            blinkSeed = 0;
                            return;
                        }
                    }
                } else if (screen == 10) {
                    // training
                    try {
                        // The short sleep slows the training loop a little.
                        Thread.sleep(5L);
                    } catch (InterruptedException e) {}
                    updateScene();
                    if (!ammoBlinkOn) {
                        if (okPressed) {
                            if (mode == 2) soundA.play();
                            // During an active step, fire adds 1000 to the timer, so the wait ends
                            // on the next check. Otherwise fire pauses.
                            if (bonusActive && dialogIndex < stageCount) {
                                bonusTimer += 1000;
                            } else {
                                resetInput();
                                ammoBlinkOn = true;
                                ammoAltBlinkOn = false;
                                blinkSeed = 0;
                            }
                        }
                        // From step 12 on, training is free play. Restrictions are lifted, and
                        // health, energy and clock keep refilling.
                        if (dialogIndex > 11) {
                            playerA.exhausted = false;
                            if (playerA.health < 256) {
                                playerA.health += 4;
                            } else {
                                playerA.health = 256;
                            }
                            if (playerB.health < 256) {
                                playerB.health += 4;
                            } else {
                                playerB.health = 256;
                            }
                            if (playerA.superMeter < 256) {
                                playerA.superMeter += 2;
                            } else {
                                playerA.superMeter = 256;
                            }
                            bonusCount++;
                            if (bonusCount > extraValue) {
                                bonusCount = extraValue;
                            }
                        }
                        if (backPressed) {
                            if (mode == 2) soundA.play();
                            backPressed = false;
                            ammoBlinkOn = true;
                            ammoAltBlinkOn = true;
                            blinkSeed = 0;
                        }
                        int attackLevel = 0;
                        int strikeLevel = 0;
                        boolean left = leftPressed;
                        boolean right = rightPressed;
                        boolean up = upPressed;
                        boolean down = downPressed;
                        if (upAltPressed) {
                            up = true;
                        }
                        if (leftAltPressed) {
                            left = true;
                        }
                        if (fireAltPressed) {
                            firePressed = true;
                        }
                        if (rightAltPressed) {
                            right = true;
                        }
                        if (downAltPressed) {
                            down = true;
                        }
                        if (secondFirePressed) {
                            firePressed = true;
                        }
                        if (firePressed) {
                            firePressed = false;
                            fireAltPressed = false;
                            secondFirePressed = false;
                            int roll;
                            int power;
                            if ((roll = random(300)) < 100) {
                                power = 1;
                            } else if (roll < 200) {
                                power = 2;
                            } else {
                                power = 3;
                            }
                            int chance = 50;
                            if (playerA.characterType == 3) {
                                chance = 10;
                            }
                            if (random(100) < chance) {
                                attackLevel = power;
                                strikeLevel = 0;
                            } else {
                                attackLevel = 0;
                                strikeLevel = power;
                            }
                        }
                        playerB.wantsJump = false;
                        playerA.updateAi(attackLevel, strikeLevel, left, right, up, down);
                        // During hit resolution the dummy is placed 70 to the right. Afterwards it
                        // goes back to 30, so it follows the player at a fixed gap.
                        playerB.sprite.x = playerA.sprite.x + 70;
                        playerB.sprite.screenX = playerA.sprite.screenX + 70;
                        resolveCollision(playerA);
                        playerB.sprite.x = playerA.sprite.x + 30;
                        playerB.sprite.screenX = playerA.sprite.screenX + 30;
                        upPressed = false;
                        downPressed = false;
                        upAltPressed = false;
                        downAltPressed = false;
                        // a step is done once one of its moves was performed
                        if (dialogIndex < stageCount) {
                            // A step counts as done as soon as the current move is one of the
                            // step's listed moves.
                            if (tutorialLengths[dialogIndex] > 0) {
                                for (int step = 0; step < tutorialLengths[dialogIndex]; step++) {
                                    if (playerA.state == stageBonusIds[dialogIndex][step]) {
                                        bonusActive = true;
                                    }
                                }
                            }
                        } else {
                            // dialogIndex never goes past the last step, so the array reads
                            // above stay in range.
                            dialogIndex = (byte) (stageCount - 1);
                        }
                        if (bonusActive && dialogIndex < stageCount) {
                            if (dialogIndex == 0) {
                                // The first step waits 20 frames less before moving on.
                                bonusTimer += 20;
                            }
                            bonusTimer++;
                            // A step moves on 60 frames after it is done. The next step's moves
                            // are unlocked, and the game pauses to show its text.
                            if (bonusTimer > 60) {
                                bonusActive = false;
                                dialogIndex++;
                                if (dialogIndex < stageCount) {
                                    resetInput();
                                    ammoBlinkOn = true;
                                    ammoAltBlinkOn = false;
                                    blinkSeed = 0;
                                    bonusTimer = 0;
                                    if (tutorialLengths[dialogIndex] > 0) {
                                        for (int step = 0; step < tutorialLengths[dialogIndex]; step++) {
                                            playerA.slotBusy[stageBonusIds[dialogIndex][step]] = true;
                                        }
                                        return;
                                    }
                                    // A step with no moves starts at 50, so it moves on by itself
                                    // after about 10 frames.
                                    bonusActive = true;
                                    bonusTimer = 50;
                                    return;
                                }
                            }
                        }
                    } else {
                        playerA.updateAi(0, 0, false, false, false, false);
                        playerB.sprite.x = playerA.sprite.x + 30;
                        playerB.sprite.screenX = playerA.sprite.screenX + 30;
                        blinkSeed++;
                        // In training, fire in the quit confirmation ends the tutorial. It clears
                        // the first-run flags, saves, and goes to the screen stored in dialogIdx.
                        if (okPressed && ammoAltBlinkOn) {
                            if (mode == 2) soundA.play();
                            firstRun = false;
                            stopCurrentAnimation();
                            active = false;
                            saveState();
                            setScreen(dialogIdx);
                            return;
                        }
                        if (backPressed) {
                            if (mode == 2) soundA.play();
                            backPressed = false;
                            if (ammoAltBlinkOn) {
                                ammoBlinkOn = false;
                                return;
                            }
                            ammoAltBlinkOn = true;
                            blinkSeed = 0;
                        }
                    }
                }
            } else {
                // round intro
                if (playerA.level != 0 && playerB.level != 0 && firePressed) {
                    if (mode == 2) soundB.play();
                    setScreen(13);
                    return;
                }
                if (!ammoBlinkOn) {
                    updateScene();
                    if (okPressed) {
                        if (mode == 2) soundB.play();
                        resetInput();
                        ammoBlinkOn = true;
                        ammoAltBlinkOn = false;
                        blinkSeed = 0;
                    }
                    if (backPressed) {
                        if (mode == 2) soundB.play();
                        resetInput();
                        ammoBlinkOn = true;
                        ammoAltBlinkOn = true;
                        blinkSeed = 0;
                    }
                    // The clock fills by 2, 4 or 6 per frame, so it reaches its full length in 15
                    // frames whichever length is set.
                    if (extraValue == 30) {
                        bonusCount += 2;
                    }
                    if (extraValue == 60) {
                        bonusCount += 4;
                    }
                    if (extraValue == 90) {
                        bonusCount += 6;
                    }
                    if (bonusCount > extraValue) {
                        bonusCount = extraValue;
                    }
                    // In survival after round 1, health only comes back by 2 per frame for 16
                    // frames, up to 32. Elsewhere it refills by 24 per frame.
                    if (displayMode == 47 && roundNumber != 1) {
                        if (tick < 16) {
                            playerA.health += 2;
                        }
                    } else {
                        playerA.health += 24;
                    }
                    if (playerA.health > 256) {
                        playerA.health = 256;
                    }
                    playerB.health += 24;
                    if (playerB.health > 256) {
                        playerB.health = 256;
                    }
                    playerA.updateAi(0, 0, false, false, false, false);
                    playerB.updateAi(0, 0, false, false, false, false);
                    int introLength = 112;
                    if (firePressed) {
                        firePressed = false;
                        // Holding fire skips the intro to frame 80, except in survival.
                        if (tick > 10 && tick < 80 && displayMode != 47) {
                            tick = 80;
                        }
                    }
                    // The survival intro (screen 27) lasts 60 frames instead of 112.
                    if (screen == 27) {
                        introLength = 60;
                    }
                    // When the intro ends, the fight starts on screen 7 and both fighters are
                    // unfrozen.
                    if (tick > introLength) {
                        tick = 0;
                        screen = 7;
                        playerA.inactive = false;
                        playerB.inactive = false;
                        return;
                    }
                } else {
                    // paused
                    blinkSeed++;
                    if (okPressed) {
                        if (mode == 2) soundB.play();
                        resetInput();
                        if (ammoAltBlinkOn) {
                            setScreen(13);
                            return;
                        }
                        ammoBlinkOn = false;
                    }
                    if (backPressed) {
                        if (mode == 2) soundB.play();
                        backPressed = false;
                        if (ammoAltBlinkOn) {
                            ammoBlinkOn = false;
                            return;
                        }
                        ammoAltBlinkOn = true;
                        blinkSeed = 0;
                        return;
                    }
                }
            }
        }
    }

        
        
        // Draws red filled rectangles, then white single pixels, as stored in the stream
        private void drawRects(Graphics g, DataStream ds, int baseX, int baseY) {
            int count;
            int x1, y1;
            // Rewinds the stream so the same shape data can be drawn again each frame; the byte
            // order below must match how the data was written.
            ds.position = 0;
            g.setColor(16711680);
            // The first byte is the rectangle count; a count of zero or less skips straight to the
            // pixel list.
            for (count = ds.readByte(); count > 0; count--) {
                x1 = ds.readByte() & 0xff;
                // Each rectangle record is four unsigned bytes: left, top, right, bottom, with
                // right and bottom inclusive, hence the +1 on width and height (e.g. 10,20,12,25
                // fills a 3x6 box).
                y1 = ds.readByte() & 0xff;
                g.fillRect(x1 + baseX, y1 + baseY, (ds.readByte() & 0xff) - x1 + 1, (ds.readByte() & 0xff) - y1 + 1);
            }
            g.setColor(16777215);
            // A second count byte follows the rectangles, then one unsigned x,y byte pair per
            // single white pixel.
            for (count = ds.readByte(); count > 0; count--) {
                g.fillRect((ds.readByte() & 0xff) + baseX, (ds.readByte() & 0xff) + baseY, 1, 1);
            }
        }
    
        private void drawMessage(Graphics g, int x, int left, int index) {
        	String messageHG;
            // Compares by reference, so an entry only counts as empty when it is the very same
            // string object as the literal; while entry 140 is that object no message is drawn at
            // all.
            if ((messageHG = labels[140]) == "") {
                return;
            }
            String message;
            // The same reference comparison decides whether the requested entry is skipped.
            if ((message = labels[index]) != "") {
                // Entry 144 is the only message that gets the current round number appended.
                if (index == 144) {
                    message = message + " " + roundNumber;
                }
                // fall back to the smaller font when the text does not fit
                int font = 1;
                if (measureText(message, 1, true) > super.width - 6) {
                    font = 0;
                }
    
                int textWidth = measureText(message, font, true);
                // The incoming left argument is ignored and replaced so the text is always
                // centered horizontally.
                left = (super.width - textWidth) >> 1;
                // The box sits above the bottom HUD strip, so it moves up as hudOffset grows.
                int top = super.height - topMargin - lineHeight - 12;    
                g.setClip(0, 0, super.width, super.height);
                g.setColor(255, 0, 89);
                // The filled box has 7 pixels of padding on each side of the text; the white
                // outline is drawn over the same bounds.
                g.fillRect(left - 7, top, textWidth + 14, lineHeight + 7);
                g.setColor(16777215);
                g.drawRect(left - 7, top, textWidth + 14, lineHeight + 7);
                // With the taller HUD layout the text drops one pixel to stay centered inside the
                // box.
                if (topMargin > 20) {
                    top++;
                }
    
                drawText(g, message, left, top + 4, font, 0);
            }
        }
        public final void startAttack(int kind, int direction, int x, int y) {
            // No effect is started in modes 10 and 8; every kind below is a no-op there.
            if (super.screen != 10 && super.screen != 8) {
                if (kind == 0) {
                    // A new kind 0 effect is refused while any of its three sprites is still in
                    // use, so a running triple is never repositioned mid-animation.
                    if (effectActiveA) {
                        return;
                    }
                    if (effectActiveB) {
                        return;
                    }
                    if (effectActiveC) {
                        return;
                    }
                    // All three busy flags are set together so the group is only restarted as a
                    // whole.
                    effectActiveA = true;
                    effectActiveB = true;
                    effectActiveC = true;
                    // The three sprites start 6 pixels apart, centered on x.
                    this.effectG.x = x - 6;
                    this.effectG.y = y;
                    this.effectH.x = x;
                    this.effectH.y = y;
                    this.effectI.x = x + 6;
                    this.effectI.y = y;
                    this.angleA = 3;
                    // Directions 0 and 2 mirror each other by swapping the side offsets; any other
                    // direction spreads the outer sprites one more pixel, raises the middle by 2
                    // and uses an angle of 0 instead of 3.
                    if (direction == 0) {
                        leftOffsetA = 0;
                        rightOffsetA = 6;
                    } else if (direction == 2) {
                        leftOffsetA = 6;
                        rightOffsetA = 0;
                    } else {
                        --effectG.x;
                        ++effectI.x;
                        effectH.y -= 2;
                        this.leftOffsetA = 3;
                        this.angleA = 0;
                        this.rightOffsetA = 3;
                    }
    
                    this.effectG.setActive(true);
                    this.effectH.setActive(true);
                    this.effectI.setActive(true);
                    return;
                }
                if (kind == 1) {
                    // Kind 1 follows the same start rules and layout as kind 0, on its own sprite
                    // group and flags.
                    if (this.altGroupStarted) {
                        return;
                    } else if (altGroupBStarted) {
                        return;
                    } else if (altGroupCStarted) {
                        return;
                    } else {
                        altGroupStarted = true;
                        altGroupBStarted = true;
                        altGroupCStarted = true;
                        this.altShieldLeft.x = x - 6;
                        this.altShieldLeft.y = y;
                        this.altShieldMid.x = x;
                        this.altShieldMid.y = y;
                        this.altShieldRight.x = x + 6;
                        this.altShieldRight.y = y;
                        this.altAngle = 3;
                        if (direction == 0) {
                            altLeftOffset = 0;
                            altRightOffset = 6;
                        } else if (direction == 2) {
                            altLeftOffset = 6;
                            altRightOffset = 0;
                        } else {
                            --altShieldLeft.x;
                            ++altShieldRight.x;
                            altShieldMid.y -= 2;
                            altLeftOffset = 3;
                            altAngle = 0;
                            altRightOffset = 3;
                        }
    
                        this.altShieldLeft.setActive(true);
                        this.altShieldMid.setActive(true);
                        this.altShieldRight.setActive(true);
                        return;
                    }
                }
                else if (kind == 2) {
                    // Direction 1 uses the burst group and its flags; every other direction uses
                    // the second triple, with placeShots picking the layout from the same
                    // direction value.
                    if (direction != 1) {
                        this.fellTwo = true;
                        this.flagH = true;
                        this.flagI = true;
                        moveEffect(direction, x, y);
                        this.leftOffsetB = 0;
                        this.angleB = 4;
                        this.rightOffsetB = 2;
                        this.effectA2.setActive(true);
                        this.effectB2.setActive(true);
                        this.effectC.setActive(true);
                        return;
                    }
                    this.flagD = true;
                    this.flagE = true;
                    this.fellOne = true;
                    moveEffect(direction, x, y);
                    this.flagDTimer = 0;
                    this.angleC = 4;
                    this.rightOffsetC = 2;
                    this.burstLeft.setActive(true);
                    this.burstMid.setActive(true);
                    this.burstRight.setActive(true);
                    return;
                    
                } else if (kind == 3) {
                    // Kinds 3 and 4 share leftHitFlash, so neither can start while the other's
                    // main star is still showing.
                    if (leftHitFlash) {
                        return;
                    }
                    Sprite body = this.playerA.sprite;
                    // The star is lowered or raised by an offset taken from playerA's sprite
                    // position and anchor, whoever triggered it.
                    y += anchorY(body.y, body.boxHeight, body.anchor);
                    this.leftHitFlash = true;
                    this.effectA.x = x;
                    this.effectA.y = y;
                    this.effectA.playAnimation("starHit");
                    // Direction 1 adds three extra stars around the main one, each with its own
                    // countdown: 8, 10, 3 and 6 ticks.
                    if (direction == 1) {
                        this.effectB.playAnimation("starHit");
                        this.cancelButton.playAnimation("starHit");
                        this.effectD.playAnimation("starHit");
                        this.actionCooldown = 8;
                        this.effectB.x = x + 4;
                        effectB.y = y + 6;
                        cancelButton.x = x - 5;
                        cancelButton.y = y + 6;
                        effectD.x = x + 0;
                        effectD.y = y - 7;
                        leftKickFlash = true;
                        leftCooldown = 10;
                        effectB.setActive(true);
                        rightHitFlash = true;
                        rightCooldown = 3;
                        cancelButton.setActive(true);
                        rightKickFlash = true;
                        rightKickCooldown = 6;
                        effectD.setActive(true);
                    }
    
                    // Guarantees the main star lasts at least 3 ticks, without shortening the 8
                    // set for direction 1.
                    if (actionCooldown < 3) {
                        actionCooldown = 3;
                    }
    
                    this.effectA.setActive(true);
                    return;
                }
                else if (kind == 4) {
                    if (leftHitFlash) {
                        return;
                    }
                    Sprite body = playerA.sprite;
                    // Kind 4 is the kind 3 effect shifted 6 pixels left and 8 pixels up, using the
                    // "starHit2" animation.
                    x = x - 6;
                    y = y + (anchorY(body.y, body.boxHeight, body.anchor) - 8);
                    this.leftHitFlash = true;
                    this.effectA.x = x;
                    this.effectA.y = y;
                    this.effectA.playAnimation("starHit2");
                    if (direction == 1) {
                        effectB.playAnimation("starHit2");
                        cancelButton.playAnimation("starHit2");
                        effectD.playAnimation("starHit2");
                       actionCooldown = 8;
                       effectB.x = x + 4;
                       effectB.y = y + 6;
                       cancelButton.x = x - 5;
                       cancelButton.y = y + 6;
                       effectD.x = x + 0;
                       effectD.y = y - 7;
                       leftKickFlash = true;
                       leftCooldown = 10;
                        effectB.setActive(true);
                        rightHitFlash = true;
                        rightCooldown = 3;
                        cancelButton.setActive(true);
                        rightKickFlash = true;
                        rightKickCooldown = 6;
                        effectD.setActive(true);
                    }
    
                    if (actionCooldown < 3) {
                        actionCooldown = 3;
                    }
    
                    this.effectA.setActive(true);
                   
                }
            }
        }
          /**
           * Positions one of the two shot triples around x,y; kinds 0 and 2 both move the second
           * triple with different layouts, and kind 1 moves the burst group. Other kinds change
           * nothing.
           */
          public final void moveEffect(int kind, int x, int y) {
              if (super.screen != 10 && super.screen != 8) {
                  if (kind == 0) {
                      this.effectA2.x = x - 2;
                      effectA2.y = y - 1;
                      this.effectB2.x = x + 2;
                      effectB2.y = y - 7;
                      this.effectC.x = x + 4;
                      this.effectC.y = y + 1;
                  } else if (kind == 1) {
                      this.burstLeft.x = x + 2;
                      this.burstLeft.y = y + 3;
                      this.burstMid.x = x - 4;
                      this.burstMid.y = y - 5;
                      this.burstRight.x = x + 5;
                      this.burstRight.y = y - 9;
                      return;
                  } else if (kind == 2) {
                      this.effectA2.x = x;
                      this.effectA2.y = y - 6;
                      this.effectB2.x = x + 4;
                      this.effectB2.y = y + 4;
                      this.effectC.x = x - 4;
                      this.effectC.y = y + 5;
                  }
                  return;
              }
              return;
          }
          private void drawStatus(Graphics g, int offset, boolean altMode) {
              g.setClip(0, 0, super.width, super.height);
              // The HUD background is anchored hudOffset pixels above the bottom edge, and offset
              // slides the whole strip vertically.
              g.drawImage(this.backdrop2, 0, super.height - topMargin + offset, 0);
              int firstBadge = 0;
              int secondBadge = 0;
              int rowY = super.height - 13 + offset;
              // The taller HUD layout lifts the badge row by 5 pixels.
              if (topMargin > 20) {
                  rowY -= 5;
              }
              int scoreX;
              if (!altMode) {
                  // Outside altMode, once both fighters have a non-zero level only badge 16 is
                  // drawn across the full width and the score and badges are skipped.
                  if (playerA.level != 0 && playerB.level != 0) {
                      if (topMargin < 20) {
                          drawBadge(g, 16, 0, super.height - hudOffset2 * 2 + offset, super.width, -1, -1);
                      } else {
                          drawBadge(g, 16, 0, super.height - hudOffset2 * 2 + offset - 3, super.width, -1, -1);
                      }
                      return;
                  }
                  String score = Integer.toString(playerA.score);
                  // The shift binds after the subtraction, so this is half the free width, then 2
                  // pixels further left.
                  scoreX = (super.width - measureText(score, 1, true) >> 1) - 2;
                  drawText(g, score, scoreX, rowY + 1, 1, 4);
                  // Badge choice depends on the two blink flags; blinkSeed & 15 <= 7 shows a badge
                  // for 8 ticks out of every 16.
                  if (!ammoBlinkOn) {
                      firstBadge = 9;
                      secondBadge = 10;
                  } else if (!ammoAltBlinkOn) {
                      if ((blinkSeed & 15) <= 7) {
                          firstBadge = 12;
                      }
                      secondBadge = 10;
                  } else if ((blinkSeed & 15) <= 7) {
                      firstBadge = 14;
                      secondBadge = 15;
                  }
              } else if (!ammoBlinkOn) {
                  firstBadge = 19;
                  if (dialogIdx == 13) {
                      secondBadge = 10;
                  } else {
                      secondBadge = 65;
                  }
                  // From dialog step 12 on, the second badge flashes using the tick counter
                  // instead of staying visible.
                  if (dialogIndex > 11 && (tick & 15) <= 7) {
                      secondBadge = 0;
                  }
              } else if (!ammoAltBlinkOn) {
                  firstBadge = 20;
                  if (dialogIdx == 13) {
                      secondBadge = 10;
                  } else {
                      secondBadge = 65;
                  }
              } else if ((blinkSeed & 15) <= 7) {
                  firstBadge = 14;
                  secondBadge = 15;
              }
       
              int badgeX = 5;
              if (topMargin > 20) {
                  badgeX = 9;
              }
              // Zero means no badge, so nothing is drawn for that slot; both badges share the same
              // position.
              if (firstBadge != 0) {
                  drawBadge(g, firstBadge, badgeX, rowY, super.width, -1, -1);
              }
              if (secondBadge != 0) {
                  drawBadge(g, secondBadge, badgeX, rowY, super.width, -1, -1);
              }
          }
          
          /**
           * Draws both fighters' banners, meters, health bars, icons and timer, mirrored on the
           * left and right; slide pushes every part sideways toward the screen edges.
           */
          private void drawScoreboard(Graphics g, int slide) {
        	  
              int left = 4;
              int top = 6;
              int healthWidth = 64;
              int healthHeight = 5;
              int healthInset = 4;
              int healthY = 8;
              int meterInset = 2;
              int meterWidth = 27;
              int meterHeight = 3;
              int iconShift = 0;
              int meterY = top + this.bannerImage.getHeight() + meterInset;
              // larger layout for wide banner graphics
              if (this.bannerImage.getWidth() > 80) {
                  iconShift = 8;
                  healthInset = 5;
                  healthY = 8;
                  healthWidth = 84;
                  healthHeight = 7;
                  meterInset = 3;
                  meterWidth = 32;
                  meterHeight = 5;
                  left += 2;
                  top += 3;
                  healthY += 3;
                  meterY += 7;
              }
              g.setClip(0, 0, super.width, super.height);
              // Right banner x, so the right side keeps the same margin as the left.
              int rightX = super.width - left - this.bannerImage.getWidth();
              // Banners and health bars blink on the 16-tick cycle until dialogIndex passes 9,
              // then stay visible.
              if ((blinkSeed & 15) <= 7 || dialogIndex > 9) {
                  g.drawImage(this.bannerImage, left + slide, top, 0);
                  g.drawImage(this.bannerImage, rightX - slide, top, 0);
              }
              int meterX = left + slide + this.bannerImage.getWidth() - this.barCapImage.getWidth();
              // The meters only blink while dialogIndex is exactly 11.
              if ((blinkSeed & 15) <= 7 || dialogIndex > 11 || dialogIndex < 11) {
                  g.drawImage(this.barCapImage, meterX, meterY, 0);
                  g.drawImage(this.barCapImage, rightX - slide, meterY, 0);
                  // superMeter is scaled as 256 = full, so a value of 128 with width 27 gives 13
                  // pixels; values over 256 make the bar longer than the frame.
                  int meterA = meterWidth * this.playerA.superMeter >> 8;
                  g.setClip(0, 0, super.width, super.height);
                  g.setColor(65280);
                  // A full meter alternates every 2 ticks between its normal green and a red
                  // palette.
                  if (this.playerA.superMeter >= 256 && (tick & 3) <= 1) {
                      g.setColor(16711680);
                  }

                  g.fillRect(meterX + meterInset, meterY + 1, meterA, meterHeight);
                  g.setColor(14089984);
                  if (this.playerA.superMeter >= 256 && (tick & 3) <= 1) {
                      g.setColor(16752640);
                  }

                  g.fillRect(meterX + meterInset, meterY + 1, meterA, 1);
                  g.setColor(45707);
                  if (this.playerA.superMeter >= 256 && (tick & 3) <= 1) {
                      g.setColor(10485760);
                  }

                  g.fillRect(meterX + meterInset, meterY + meterHeight, meterA, 1);
                  int meterB = meterWidth * this.playerB.superMeter >> 8;
                  g.setColor(65280);
                  if (this.playerB.superMeter >= 256 && (tick & 3) <= 1) {
                      g.setColor(16711680);
                  }

                  // The right meter grows leftward from its inner edge, mirroring the left one.
                  g.fillRect(rightX - slide + this.barCapImage.getWidth() - meterInset - meterB, meterY + 1, meterB, meterHeight);
                  g.setColor(14089984);
                  if (this.playerB.superMeter >= 256 && (tick & 3) <= 1) {
                      g.setColor(16752640);
                  }

                  g.fillRect(rightX - slide + this.barCapImage.getWidth() - meterInset - meterB, meterY + 1, meterB, 1);
                  g.setColor(45707);
                  if (this.playerB.superMeter >= 256 && (tick & 3) <= 1) {
                      g.setColor(10485760);
                  }

                  g.fillRect(rightX - slide + this.barCapImage.getWidth() - meterInset - meterB, meterY + meterHeight, meterB, 1);
              }

              if ((blinkSeed & 15) <= 7 || dialogIndex > 9) {
                  // Health also uses 256 = full, so 192 with width 64 gives 48 pixels.
                  int healthA = healthWidth * this.playerA.health >> 8;
                  int healthB = healthWidth * this.playerB.health >> 8;
                  g.setColor(16764974);
                  g.fillRect(left + healthInset + slide, healthY, healthA, healthHeight);
                  // The right bar is right-aligned within healthWidth, so it shrinks toward the
                  // screen edge.
                  g.fillRect(rightX + healthInset + (healthWidth - healthB) - slide, healthY, healthB, healthHeight);
                  g.setColor(16776960);
                  g.fillRect(left + healthInset + slide, healthY, healthA, 2);
                  g.fillRect(rightX + healthInset + (healthWidth - healthB) - slide, healthY, healthB, 2);
                  g.setColor(16753757);
                  g.fillRect(left + healthInset + slide, healthY + healthHeight - 1, healthA, 1);
                  g.fillRect(rightX + healthInset + (healthWidth - healthB) - slide, healthY + healthHeight - 1, healthB, 1);
              }
              // Icons and markers slide at a quarter of the banner speed.
              int iconSlide = slide >> 2;
              if ((blinkSeed & 15) <= 7 || dialogIndex > 10 || dialogIndex == 9) {
                  // The same sprite is reused for both sides, so frame, mirroring and frame set
                  // are reset before each draw.
                  this.ammoIcon.frame = chosenSlot;
                  this.ammoIcon.mirrored = true;
                  this.ammoIcon.frames = frameNormal;
                  this.ammoIcon.update();
                  this.ammoIcon.draw(g, 28 + iconShift + iconSlide, 18 + iconShift);
                  drawText(g, new StringBuffer("X").append(this.playerA.attackDelay).toString(), 29 + iconShift + iconSlide, 30 + iconShift, 1, 4);
                  this.ammoIcon.frame = colorB2;
                  this.ammoIcon.mirrored = false;
                  this.ammoIcon.frames = frameNormal;
                  this.ammoIcon.update();
                  this.ammoIcon.draw(g, super.width - 28 - iconShift - iconSlide, 18 + iconShift);
                  String countText = new StringBuffer(String.valueOf(this.playerB.attackDelay)).append("X").toString();
                  // The right count is right-aligned against the icon, so its width is measured
                  // first.
                  rightX = super.width - 30 - iconShift - measureText(countText, 1, true) - iconSlide;
                  drawText(g, countText, rightX, 30 + iconShift, 1, 4);
              }
              if ((blinkSeed & 15) <= 7 || dialogIndex > 10 || dialogIndex == 9) {
                  g.setClip(0, 0, super.width, super.height);
                  // The shift applies after the subtraction: the two 7-pixel-wide markers are
                  // centered, starting at (width - 16) / 2.
                  rightX = super.width - 16 >> 1;

                  for(int marker = 0; marker < 2; ++marker) {
                      g.setColor(0);
                      g.drawRect(rightX + 1, iconSlide + 20 + iconShift, 5, 10);
                      g.setColor(16777215);
                      g.drawRect(rightX + 2, iconSlide + 21 + iconShift, 3, 8);
                      g.setColor(48127);
                      g.drawRect(rightX + 3, iconSlide + 22 + iconShift, 1, 6);
                      rightX += 7;
                  }
              }

              if ((blinkSeed & 15) <= 7 || dialogIndex > 9) {
                  String timerText;
                  if (this.bannerImage.getWidth() > 80) {
                      iconSlide += 4;
                  }

                  // With no bonus time left, a "0" is shown once either fighter's health is zero;
                  // otherwise badges 7 and 8 flash every 8 ticks.
                  if (this.bonusCount <= 0) {
                      if (this.playerA.health == 0 || this.playerB.health == 0) {
                          timerText = "0";
                          rightX = (super.width - measureText(timerText, 1, true)) >> 1;
                          drawText(g, timerText, rightX, 6 + iconSlide, 0, 4);
                          return;
                      }

                      if ((tick & 15) <= 7) {
                          drawBadge(g, 7, 0, 2 + iconSlide, super.width, -1, -1);
                          drawBadge(g, 8, 0, 8 + iconSlide, super.width, -1, -1);
                      }
                  } else if (this.bonusCount > 5 || (tick & 7) <= 3) {
                      timerText = Integer.toString(this.bonusCount);
                      rightX = (super.width - measureText(timerText, 0, true)) >> 1;
                      drawText(g, timerText, rightX, 6 + iconSlide, 0, 4);
                  }
              }
          }

    private int popupX;
    private int popupY;

    // draw the entire on-screen HUD: health, super and damage meters, round counter,
    // and popup texts. offset shifts the banners sideways
    private void drawHud(Graphics graphics, int offset) {
        // layout for the small banner; a wide banner switches to the larger values below
        int barX = 4;           // edge inset for the banners
        int bannerY = 6;        // banner top y
        int healthWidth = 64;   // health bar track width
        int healthHeight = 5;   // health bar height
        int fillInset = 4;      // fill inset from the banner start
        int yPos = 8;           // health bar y
        int superInset = 2;     // super bar inset inside its cap
        int superWidth = 27;    // super bar width
        int superHeight = 3;    // super bar height
        int iconOffset = 0;     // extra icon offset for large banners
        int superY = bannerY + this.bannerImage.getHeight() + 2;  // super bar y
        if (this.bannerImage.getWidth() > 80) {
            iconOffset = 8;
            fillInset = 5;
            yPos = 8 + 3;
            healthWidth = 84;
            healthHeight = 7;
            superInset = 3;
            superWidth = 32;
            superHeight = 5;
            barX += 2;
            bannerY += 3;
            superY += 7;
        }
        graphics.setClip(0, 0, this.width, this.height);
        int rightBannerX = this.width - barX - this.bannerImage.getWidth();
        graphics.drawImage(this.bannerImage, barX + offset, bannerY, 0);
        graphics.drawImage(this.bannerImage, rightBannerX - offset, bannerY, 0);
        int leftCapX = barX + offset + this.bannerImage.getWidth() - this.barCapImage.getWidth();
        graphics.drawImage(this.barCapImage, leftCapX, superY, 0);
        graphics.drawImage(this.barCapImage, rightBannerX - offset, superY, 0);
        // Meters are 0..256 scaled by >>8, so a full meter of 256 fills exactly superWidth; e.g.
        // 27 * 128 >> 8 = 13 pixels at half.
        int superFill = superWidth * this.playerA.superMeter >> 8;
        graphics.setClip(0, 0, this.width, this.height);
        graphics.setColor(65280);     // green fill, flashing red when full
        // Bits 0-1 of loadStep cycle 0..3, so a full meter shows the red palette on two of every
        // four frames.
        if (this.playerA.superMeter >= 256 && (this.tick & 3) <= 1) {
            graphics.setColor(16711680);
        }
        graphics.fillRect(leftCapX + superInset, superY + 1, superFill, superHeight);
        graphics.setColor(14089984);
        if (this.playerA.superMeter >= 256 && (this.tick & 3) <= 1) {
            graphics.setColor(16752640);
        }
        graphics.fillRect(leftCapX + superInset, superY + 1, superFill, 1);
        graphics.setColor(45707);
        if (this.playerA.superMeter >= 256 && (this.tick & 3) <= 1) {
            graphics.setColor(10485760);
        }
        graphics.fillRect(leftCapX + superInset, superY + superHeight, superFill, 1);
        int enemySuperFill = superWidth * this.playerB.superMeter >> 8;
        graphics.setColor(65280);
        if (this.playerB.superMeter >= 256 && (this.tick & 3) <= 1) {
            graphics.setColor(16711680);
        }
        // The enemy super bar grows leftward from the inner edge of the right cap, so its x moves
        // left as the fill widens.
        graphics.fillRect(rightBannerX - offset + this.barCapImage.getWidth() - superInset - enemySuperFill, superY + 1, enemySuperFill, superHeight);
        graphics.setColor(14089984);
        if (this.playerB.superMeter >= 256 && (this.tick & 3) <= 1) {
            graphics.setColor(16752640);
        }
        graphics.fillRect(rightBannerX - offset + this.barCapImage.getWidth() - superInset - enemySuperFill, superY + 1, enemySuperFill, 1);
        graphics.setColor(45707);
        if (this.playerB.superMeter >= 256 && (this.tick & 3) <= 1) {
            graphics.setColor(11468800);
        }
        graphics.fillRect(rightBannerX - offset + this.barCapImage.getWidth() - superInset - enemySuperFill, superY + superHeight, enemySuperFill, 1);
        // Health is on the same 0..256 scale; e.g. 64 * 200 >> 8 = 50 pixels on the small banner.
        int playerHealthFill = healthWidth * this.playerA.health >> 8;
        int enemyHealthFill = healthWidth * this.playerB.health >> 8;
        // power is a trailing damage segment drawn just past the current health fill, so a fresh
        // hit shows the lost part until it drains.
        if (this.playerA.power > 0) {
            graphics.setColor(13631488);
            int damageFill = healthWidth * this.playerA.power >> 8;
            graphics.fillRect(barX + fillInset + playerHealthFill + offset, yPos, damageFill + 1, healthHeight);
            graphics.setColor(16711680);
            graphics.fillRect(barX + fillInset + playerHealthFill + offset, yPos, damageFill + 1, 2);
            graphics.setColor(10747904);
            graphics.fillRect(barX + fillInset + playerHealthFill + offset, yPos + healthHeight - 1, damageFill + 1, 1);
            // The damage segment shrinks by 2 each call, so drawing the HUD also animates it;
            // clamped so it never goes negative.
            this.playerA.power -= 2;
            if (this.playerA.power < 0) {
                this.playerA.power = 0;
            }
        }
        if (this.playerB.power > 0) {
            graphics.setColor(13631488);
            int damageFill = healthWidth * this.playerB.power >> 8;
            // The enemy bar is right-aligned: the empty part (healthWidth - fill) comes first,
            // then the damage segment sits just left of the remaining health.
            graphics.fillRect(rightBannerX + 3 + (healthWidth - enemyHealthFill) - damageFill - offset, yPos, damageFill + 1, healthHeight);
            graphics.setColor(16711680);
            graphics.fillRect(rightBannerX + 3 + (healthWidth - enemyHealthFill) - damageFill - offset, yPos, damageFill + 1, 2);
            graphics.setColor(10747904);
            graphics.fillRect(rightBannerX + 3 + (healthWidth - enemyHealthFill) - damageFill - offset, yPos + healthHeight - 1, damageFill + 1, 1);
            this.playerB.power -= 2;
            if (this.playerB.power < 0) {
                this.playerB.power = 0;
            }
        }
        // Integer scaling can round a small nonzero health to 0 pixels; force at least 1 pixel so
        // a fighter with any health still shows a bar.
        if (this.playerA.health != 0 && playerHealthFill == 0) {
            playerHealthFill = 1;
        }

        if (this.playerB.health != 0 && enemyHealthFill == 0) {
            enemyHealthFill = 1;
        }

        graphics.setColor(16764974);
        boolean lowHealthBlink = false;
        // Low-health blink needs health below a quarter of 256, state 7, no round-end blinking,
        // and loadStep bits 0-2 at 5..7, which is three of every eight frames.
        if (this.playerA.health < 64 && (this.tick & 7) >= 5 && this.screen == 7 && !this.blinking) {
            lowHealthBlink = true;
        }
        if (lowHealthBlink) {
            graphics.setColor(13631488);
        }
        graphics.fillRect(barX + fillInset + offset, yPos, playerHealthFill, healthHeight - 1);
        graphics.setColor(16776960);
        if (lowHealthBlink) {
            graphics.setColor(16711680);
        }
        graphics.fillRect(barX + fillInset + offset, yPos, playerHealthFill, 2);
        graphics.setColor(16753757);
        if (lowHealthBlink) {
            graphics.setColor(10747904);
        }
        graphics.fillRect(barX + fillInset + offset, yPos + healthHeight - 1, playerHealthFill, 1);
        graphics.setColor(16764974);
        lowHealthBlink = false;
        if (this.playerB.health < 64 && (this.tick & 7) >= 5 && this.screen == 7 && !this.blinking) {
            lowHealthBlink = true;
        }
        if (lowHealthBlink) {
            graphics.setColor(13631488);
        }
        // Mirror of the player bar: drained health shows as a gap on the left so the fill stays
        // against the right inner edge.
        graphics.fillRect(rightBannerX + fillInset + (healthWidth - enemyHealthFill) - offset, yPos, enemyHealthFill, healthHeight - 1);
        graphics.setColor(16776960);
        if (lowHealthBlink) {
            graphics.setColor(16711680);
        }
        graphics.fillRect(rightBannerX + fillInset + (healthWidth - enemyHealthFill) - offset, yPos, enemyHealthFill, 2);
        graphics.setColor(16753757);
        if (lowHealthBlink) {
            graphics.setColor(10747904);
        }
        graphics.fillRect(rightBannerX + fillInset + (healthWidth - enemyHealthFill) - offset, yPos + healthHeight - 1, enemyHealthFill, 1);
        // A quarter of the slide offset moves the portraits, so they trail behind the banners
        // during the slide.
        int iconShift = offset >> 2;
        this.ammoIcon.frame = this.chosenSlot;
        this.ammoIcon.mirrored = true;
        this.ammoIcon.frames = this.frameNormal;
        // Above 20 pending damage the portrait switches to the facesRSet frames.
        if (this.playerA.power > 20) {
            this.ammoIcon.frames = this.facesRSet;
        }
        this.ammoIcon.update();
        this.ammoIcon.draw(graphics, 28 + iconOffset + iconShift, 18 + iconOffset);
        this.ammoIcon.frame = this.colorB2;
        this.ammoIcon.mirrored = false;
        this.ammoIcon.frames = this.frameNormal;
        if (this.playerB.power > 20) {
            this.ammoIcon.frames = this.facesRSet;
        }
        this.ammoIcon.update();
        this.ammoIcon.draw(graphics, this.width - 28 - iconOffset - iconShift, 18 + iconOffset);
        String text;
        if (this.displayMode != 47) {
            this.drawText(graphics, "X" + this.playerA.attackDelay, 29 + iconShift + iconOffset, 30 + iconOffset, 1, 4);
            text = this.playerB.attackDelay + "X";
            drawText(graphics, text, this.width - 30 - iconOffset - this.measureText(text, 1, true) - iconShift, 30 + iconOffset, 1, 4);
            graphics.setClip(0, 0, this.width, this.height);
            // Pips are 7 pixels apart and centred; e.g. 3 rounds on a 176-wide screen starts at
            // (176 - 21) >> 1 = 77.
            int pipX = (this.width - this.roundNumber * 7) >> 1;
            for (int pip = 0; pip < this.roundNumber; ++pip) {
                graphics.setColor(0);
                graphics.drawRect(pipX + 1, iconShift + 22 + iconOffset, 5, 10);
                graphics.setColor(16777215);
                graphics.drawRect(pipX + 2, iconShift + 23 + iconOffset, 3, 8);
                graphics.setColor(48127);
                graphics.drawRect(pipX + 3, iconShift + 24 + iconOffset, 1, 6);
                pipX += 7;
            }
        } else {
            // In display mode 47 the round number is drawn as text instead of pips.
            text = Integer.toString(this.roundNumber);
            drawText(graphics, text, this.width - this.measureText(text, 1, true) >> 1, iconShift + 22 + iconOffset, 1, 4);
        }
        if (this.bannerImage.getWidth() > 80) {
            iconShift += 4;
        }

        // A bonusCount of 5 or less blinks, visible while loadStep bits 0-2 are 0..3, half the
        // frames; above 5 it stays steady.
        if (this.bonusCount <= 0) {
            drawText(graphics, "0", this.width - this.measureText("0", 1, true) >> 1, 6 + iconShift, 0, 4);
        } else if (this.bonusCount > 5 || (this.tick & 7) <= 3) {
            text = Integer.toString(this.bonusCount);
            drawText(graphics, text, this.width - this.measureText(text, 0, true) >> 1, 6 + iconShift, 0, 4);
        }

        if (this.hitTimer > 0) {
            int popupHeight = 15;
            if (this.topMargin > 20) {
                popupHeight = 17;
            }

            // The hit popup counts itself down here, so it is only shown while the HUD is being
            // drawn.
            --this.hitTimer;
            int popupWidth = this.measureEntry(17);
            graphics.setClip(0, 0, this.width, this.height);
            graphics.setColor(255, 0, 89);
            graphics.fillRect(this.popupX - 5, this.popupY - 5, popupWidth + 10, popupHeight);
            graphics.setColor(16777215);
            graphics.drawRect(this.popupX - 5, this.popupY - 5, popupWidth + 10, popupHeight);
            drawBadge(graphics, 17, this.popupX, this.popupY - 3, -1, -1, -1);
        }

        if (this.comboCount > 0) {
            --this.comboCount;
            int popupWidth = this.measureEntry(this.messageCode);
            // The popup must fit both the badge entry and the number plus label 2 with a 5-pixel
            // gap; the wider of the two sets the box width.
            int textWidth = this.measureText(this.message, 1, false) + 5 + this.measureText(this.labels[2], 1, false);
            int popupHeight = 17;
            if (this.topMargin > 20) {
                popupHeight = 22;
            }

            if (textWidth > popupWidth) {
                popupWidth = textWidth;
            }

            graphics.setClip(0, 0, this.width, this.height);
            graphics.setColor(255, 0, 89);
            graphics.fillRect(this.popupX - 5, this.popupY - 3, popupWidth + 10, popupHeight);
            graphics.setColor(16777215);
            graphics.drawRect(this.popupX - 5, this.popupY - 3, popupWidth + 10, popupHeight);
            // Badge and message are right-aligned to the popup's right edge, so a wider box pushes
            // only the left edge outward.
            drawBadge(graphics, this.messageCode, this.popupX + popupWidth - this.measureEntry(this.messageCode), this.popupY - 3, -1, -1, -1);
            int textX = this.popupX + popupWidth - this.measureText(this.message, 1, false);
            if ((this.tick & 3) <= 1) {
                this.drawText(graphics, this.message, textX, this.popupY + this.hudOffset2 - 4, 1, 16);
            }

            drawBadge(graphics, 2, textX - (5 + this.measureText(this.labels[2], 1, false)), this.popupY + this.hudOffset2 - 4, -1, -1, -1);
        }

        // timed bonus popup: shows a fixed 500 while the bonus timer runs
        if (this.bonus > 0) {
            int popupHeight = 17;
            if (this.topMargin > 20) {
                popupHeight = 22;
            }

            // At 0 the timer goes straight to -1, so 0 is never seen between calls and -1 always
            // means no popup.
            --this.bonus;
            if (this.bonus == 0) {
                this.bonus = -1;
            }

            int popupWidth = this.measureEntry(1);
            graphics.setClip(0, 0, this.width, this.height);
            graphics.setColor(255, 0, 89);
            graphics.fillRect(this.popupX - 5, this.popupY - 3, popupWidth + 10, popupHeight);
            graphics.setColor(16777215);
            graphics.drawRect(this.popupX - 5, this.popupY - 3, popupWidth + 10, popupHeight);
            drawBadge(graphics, 1, this.popupX, this.popupY - 3, -1, -1, -1);
            // The fixed "500" sits 5 pixels left of where the label 2 badge would start inside the
            // box.
            int badgeX = this.popupX + popupWidth - this.measureEntry(2);
            if ((this.tick & 3) <= 1) {
                this.drawText(graphics, "500", badgeX - 5 - this.measureText("500", 1, false), this.popupY + this.hudOffset2 - 4, 1, 16);
            }

            drawBadge(graphics, 2, badgeX, this.popupY + this.hudOffset2 - 4, -1, -1, -1);
        }

    }

    // record a gameplay event triggered by a fighter: round start, round end,
    // hit popups, combo messages and the timed bonus popup
    public final void onGameEvent(int eventType, Fighter fighter, int value, int entry) {
        // While state is 10, only hit events (type 2) are handled; everything else is ignored.
        if (this.screen == 10 && eventType != 2) {
            return;
        }
        if (eventType == 0) {
            this.actionCooldown = 0;
            this.shaking = true;
            this.bannerTimer = 0;
            this.actionPanel.setActive(true);
            // flashing is set only when the player triggered the round start.
            this.flashing = fighter == this.playerA;
        } else if (eventType == 1) {
            // blinking guards round end so it is scored once; a second type 1 event while blinking
            // does nothing.
            if (!this.blinking) {
                this.knockback = 10;
                this.blinking = true;
                this.bonusRound = false;
                this.playerA.berserk = false;
                this.playerB.berserk = false;
                this.playerA.startSpecial();
                this.playerB.startSpecial();
                // the round goes to the fighter with more health left
                if (this.playerA.health > this.playerB.health) {
                    Fighter winner = this.playerA;
                    // attackDelay counts round wins here; it is what the HUD prints as "X" plus
                    // the number.
                    ++winner.attackDelay;
                    // bonusRound is true only when the player wins, because the enemy branch
                    // compares enemyFighter to playerFighter.
                    if (this.playerA == this.playerA) {
                        this.bonusRound = true;
                    }
                } else {
                    Fighter winner = this.playerB;
                    ++winner.attackDelay;
                    if (this.playerB == this.playerA) {
                        this.bonusRound = true;
                    }
                }

                if (this.bonusRound) {
                    this.flashTimer = 2;
                    // A round won with full health (256) adds 1000 to the player's score.
                    if (this.playerA.health == 256) {
                        this.playerA.score += 1000;
                    }
                }
            }
        } else if (eventType == 2) {
            // hit reaction: clear the combo, anchor the hit popup near the fighter
            this.hitTimer = 12;
            this.comboCount = 0;
            int popupWidth = this.measureEntry(17) + 10;
            int anchorX = fighter.sprite.screenX;
            int x;
            // The popup goes behind the fighter's facing side, overlapping it by 12 pixels, then
            // is clamped to an 8-pixel screen margin.
            if (!fighter.sprite.mirrored) {
                x = anchorX - popupWidth;
                x += 12;
            } else {
                x = anchorX + popupWidth;
                x -= 12;
            }

            if (x < 8) {
                x = 8;
            }

            // The right clamp runs after the left one, so on a screen narrower than the popup plus
            // 16 the right margin wins.
            if (x + popupWidth > this.width - 8) {
                x = this.width - 8 - popupWidth;
            }

            this.popupX = x;
            this.popupY = fighter.sprite.screenY - 25;
        } else if (eventType == 3) {
            // combo message: only shown for the player
            if (fighter != this.playerA) {
                return;
            }

            // A combo clears the hit popup and bonus popup, so only one popup uses popupX/popupY
            // at a time.
            this.actionCooldown = 2;
            this.comboCount = 25;
            this.message = Integer.toString(value);
            this.hitTimer = 0;
            this.bonus = -1;
            // Entry 18 also starts the flash timer.
            if (entry == 18) {
                this.flashTimer = 2;
            }

            this.messageCode = entry;
            int popupWidth = this.measureEntry(this.messageCode) + 10;
            int anchorX = fighter.sprite.screenX;
            int x;
            if (!fighter.sprite.mirrored) {
                x = anchorX - popupWidth;
                x += 12;
            } else {
                x = anchorX + popupWidth;
                x -= 12;
            }

            if (x < 8) {
                x = 8;
            }

            if (x + popupWidth > this.width - 8) {
                x = this.width - 8 - popupWidth;
            }

            this.popupX = x;
            int y = fighter.sprite.screenY - 25;
            // The combo popup is kept in the upper half of the screen even when the fighter stands
            // low.
            if (y > this.height >> 1) {
                y = this.height >> 1;
            }

            this.popupY = y;
        } else if (eventType == 4) {
            // timed bonus popup; any other fighter cancels it
            if (fighter != this.playerA) {
                // Any fighter other than the player cancels the bonus popup right away, even one
                // already showing.
                this.bonus = -1;
                return;
            }

            this.actionCooldown = 4;
            // 30 HUD frames of bonus popup; drawHud counts it down to -1.
            this.bonus = 30;
            int popupWidth = this.measureEntry(1) + 10;
            int anchorX = fighter.sprite.screenX;
            int x;
            if (!fighter.sprite.mirrored) {
                x = anchorX - popupWidth;
                x += 12;
            } else {
                x = anchorX + popupWidth;
                x -= 12;
            }

            if (x < 8) {
                x = 8;
            }

            if (x + popupWidth > this.width - 8) {
                x = this.width - 8 - popupWidth;
            }

            this.popupX = x;
            this.popupY = fighter.sprite.screenY - 25;
        }
    }

    // allocate particle arrays for the background star field and spawn all particles
    private void initStars() {
        // The arrays are shared with the cloud layer; calling initClouds afterwards replaces them
        // with 8-entry arrays, after which the star routines index out of range.
        this.particleX = new int[72];
        this.particleY = new int[72];
        this.particleVx = new int[72];
        this.particleVy = new int[72];
        this.particleLife = new int[72];

        int i;
        for(i = 0; i < 72; i++) {
            this.resetStar(i);
            // Spawn points are pushed down by a random 0..99 pixels (in 8.8 fixed point), so the
            // field starts spread out instead of clustered at the spawn points.
            this.particleY[i] += this.random(100) << 8;
        }

    }

    // allocate particle arrays for the background cloud layer and spawn all particles
    private void initClouds() {
        this.particleX = new int[8];
        this.particleY = new int[8];
        this.particleVx = new int[8];
        this.particleVy = new int[8];
        this.particleLife = new int[8];

        int i;
        for(i = 0; i < 8; i++) {
            this.resetCloud(i);
        }

    }

    // advance all background stars one frame: move by velocity, pick a new velocity when
    // the life runs out, and respawn particles that have fallen below the cut-off line
    private void updateStars() {
        // The cut-off is 190 on a 208-high screen and shifts with the screen height, matching the
        // spawn offset in resetStar.
        int bottomY = 190 + this.height - 208;

        for(int i = 0; i < 72; i++) {
            // Positions are 8.8 fixed point; stars drift left and down, e.g. Vx 256 moves one
            // pixel left per frame.
            this.particleX[i] -= this.particleVx[i];
            this.particleY[i] += this.particleVy[i];
            this.particleLife[i]--;
            if (this.particleLife[i] <= 0) {
                this.particleVx[i] = this.random(400);
                this.particleVy[i] = 30 + this.random(400);
                this.particleLife[i] = 5 + this.random(30);
            }

            // Shift binds weaker than plus, so this is (bottomY + jitter) << 8, a 0..19 pixel
            // random cut-off in fixed point.
            if (this.particleY[i] >= bottomY + this.random(20) << 8) {
                this.resetStar(i);
            }
        }

    }

    // advance all cloud particles one frame: move by velocity and respawn expired ones
    private void updateClouds() {
        for(int i = 0; i < 8; i++) {
            this.particleX[i] += this.particleVx[i];
            this.particleY[i] += this.particleVy[i];
            this.particleLife[i]--;
            if (this.particleLife[i] <= 0) {
                this.resetCloud(i);
            }
        }

    }

    // place a star at one of twelve fixed spawn points and give it a random velocity
    private void resetStar(int index) {
        int startX = 243;
        int baseY = 125;

        // nextRandom(12) is expected to return 0..11; any other value keeps the 243,125 defaults
        // set above.
        switch(random(12)) {
            case 0:
                startX = 200;
                baseY = 135;
                break;
            case 1:
                startX = 250;
                baseY = 142;
                break;
            case 2:
                startX = 251;
                baseY = 118;
                break;
            case 3:
                startX = 243;
                baseY = 125;
                break;
            case 4:
                startX = 275;
                baseY = 116;
                break;
            case 5:
                startX = 290;
                baseY = 108;
                break;
            case 6:
                startX = 267;
                baseY = 142;
                break;
            case 7:
                startX = 290;
                baseY = 152;
                break;
            case 8:
                startX = 283;
                baseY = 130;
                break;
            case 9:
                startX = 300;
                baseY = 130;
                break;
            case 10:
                startX = 300;
                baseY = 113;
                break;
            case 11:
                startX = 296;
                baseY = 114;
        }

        // Spawn heights are laid out for a 208-high screen and moved by the height difference.
        int startY = baseY + (this.height - 208);
        this.particleX[index] = startX << 8;
        this.particleY[index] = startY << 8;
        this.particleVx[index] = this.random(400);
        this.particleVy[index] = 30 + this.random(400);
        // Initial life is 5..14 frames, shorter than the 5..34 set in updateStars, so new stars
        // change direction sooner.
        this.particleLife[index] = 5 + this.random(10);
    }

    // place a cloud puff at a random height near x=170 with a random velocity
    private void resetCloud(int index) {
        // Heights range from -20 up to 110 + (screenHeight - 208) minus one, so some puffs start
        // above the screen.
        int startY = this.random(130 + this.height - 208) - 20;  // y start
        int velocityX = this.random(250);                             // x velocity (0..249)
        int startX = 170 + this.random(4);                            // x start range 170..173
        this.particleX[index] = startX << 8;
        this.particleY[index] = startY << 8;
        this.particleVx[index] = velocityX;
        this.particleVy[index] = 300 + this.random(600); // y velocity
        // Life is 2..9 frames, so clouds respawn every few frames as short streaks.
        this.particleLife[index] = 2 + this.random(8);
    }

    // star field: 72 particles in groups of four, shifted by the camera position;
    // the 2nd, 3rd and 4th of each group are drawn larger above the sky line
    private void drawStars(Graphics graphics, int cameraX, int cameraY) {
        graphics.setClip(0, 0, this.width, this.height);
        graphics.setColor(16239831);  // 0xF7CCD7
        int skyLine = 150 + (this.height - 208);

        // The loop moves i forward three more times inside, so each pass handles one group of
        // four; this relies on 72 being a multiple of 4.
        for(int i = 0; i < 72; i++) {
            int drawX;
            int drawY;
            // first particle: always 1x1
            if ((drawX = (this.particleX[i] >> 8) - cameraX) >= 0 && drawX <= this.width) {
                graphics.fillRect(drawX, (this.particleY[i] >> 8) - cameraY, 1, 1);
            }

            i++;
            // second particle: 2x1 above the sky line
            if ((drawX = (this.particleX[i] >> 8) - cameraX) >= 0 && drawX <= this.width) {
                drawY = (this.particleY[i] >> 8) - cameraY;
                if (drawY < skyLine) {
                    graphics.fillRect(drawX, drawY, 2, 1);
                } else {
                    graphics.fillRect(drawX, drawY, 1, 1);
                }
            }

            i++;
            // third particle: 1x2 above the sky line
            if ((drawX = (this.particleX[i] >> 8) - cameraX) >= 0 && drawX <= this.width) {
                drawY = (this.particleY[i] >> 8) - cameraY;
                if (drawY < skyLine) {
                    graphics.fillRect(drawX, drawY, 1, 2);
                } else {
                    graphics.fillRect(drawX, drawY, 1, 1);
                }
            }

            i++;
            // fourth particle: 2x2 above the sky line
            if ((drawX = (this.particleX[i] >> 8) - cameraX) >= 0 && drawX <= this.width) {
                drawY = (this.particleY[i] >> 8) - cameraY;
                if (drawY < skyLine) {
                    graphics.fillRect(drawX, drawY, 2, 2);
                } else {
                    graphics.fillRect(drawX, drawY, 1, 1);
                }
            }
        }

    }

    // background cloud puffs shifted by the camera position, drawn in pairs: 1x1 then 1x2
    private void drawClouds(Graphics graphics, int cameraX, int cameraY) {
        graphics.setClip(0, 0, this.width, this.height);
        // Only the second colour is used; the first is overwritten right away.
        graphics.setColor(59389);
        graphics.setColor(16777215);

        // 8 particles: 4 drawn 1x1 and 4 drawn 1x2
        for(int i = 0; i < 8; i++) {
            int cloudX;
            if ((cloudX = (this.particleX[i] >> 8) - cameraX) >= 0 && cloudX <= this.width) {
                graphics.fillRect(cloudX, (this.particleY[i] >> 8) - cameraY, 1, 1);
            }

            i++;
            if ((cloudX = (this.particleX[i] >> 8) - cameraX) >= 0 && cloudX <= this.width) {
                graphics.fillRect(cloudX, (this.particleY[i] >> 8) - cameraY, 1, 2);
            }
        }

    }

	private void drawScenery(Graphics g, int screenHeight, int centerOffset)
	{
		int viewOffset = this.topMargin;
		int panOffset = this.scrollPos >> 8;
		int panRange = this.bannerX - super.width;
		int scaledPanRange = panOffset * panRange;
		int heightFactor = this.midY - super.width;
		if (this.topMargin > 20)
		{
			g.setColor(this.skyColor);
			g.fillRect(0, 0, super.width, 100);
		}
		// Parallax position: panOffset is scaled by this layer's overscan (bannerX - canvasWidth)
		// over the reference range (midY - canvasWidth), then clamped to [0, range - 2]. The lower
		// bound is applied first, so if the range is below 2 the upper clamp wins and the result
		// can be negative. A zero heightFactor throws.
		int layerIndex = scaledPanRange / heightFactor;
		if (layerIndex < 0)
		{
			layerIndex = 0;
		}
		int panRangeMinus2 = panRange + -2;
		if (layerIndex > panRangeMinus2)
		{
			layerIndex = panRangeMinus2;
		}
		if (this.level == 4)
		{
			centerOffset = screenHeight - 14;
		}
		this.lowerRoad.draw(g, super.anchorX(-layerIndex, this.bannerX, 6), super.anchorY(0, this.hazard2Y, 6) - viewOffset + centerOffset);
		if (this.level == 3)
		{
			this.drawClouds(g, layerIndex, -viewOffset + centerOffset);
			this.birdSprite.draw(g, super.anchorX(-layerIndex, this.bannerX, 6), super.anchorY(0, this.hazard2Y, 6) - viewOffset + centerOffset);
		}
		int eagleOffset = viewOffset - screenHeight;
		int panRangeAlt = this.bannerXAlt - super.width;
		// Here scrollPos is multiplied before the shift, unlike the panOffset path above, so
		// sub-pixel scroll bits carry into this layer's offset.
		int scaledPanRangeAlt = (this.scrollPos * panRangeAlt) >> 8;
		layerIndex = scaledPanRangeAlt / heightFactor;
		if (layerIndex < 0)
		{
			layerIndex = 0;
		}
		panRangeMinus2 = panRangeAlt + -2;
		if (layerIndex > panRangeMinus2)
		{
			layerIndex = panRangeMinus2;
		}
		if (this.level != 2)
		{
			// The back layer also drifts left by one pixel every two frames, wrapping every 170
			// pixels.
			this.bridgeLeft.draw(g, super.anchorX(-layerIndex, this.bannerXAlt, 6) - (this.frameCounter >> 1) % 170, super.anchorY(0, this.bannerYAlt, 6) - eagleOffset);
		}
		if (this.level == 1 || this.level == 3)
		{
			this.bridgeRight.draw(g, super.anchorX(-layerIndex, this.bannerXAlt, 6) - (this.frameCounter >> 1) % 170, super.anchorY(0, this.bannerYAlt, 6) - eagleOffset);
		}
		this.treeSprite.draw(g, super.anchorX(-panOffset, this.midY, 6), super.anchorY(this.scrollLimit >> 8, this.eagleY, 6) - eagleOffset);
		this.buttonE.draw(g, super.anchorX(-panOffset, this.midY, 6), super.anchorY(this.scrollLimit >> 8, this.eagleY, 6) - eagleOffset);
		int splitY = (this.farY - this.midY) >> 1;
		int panRangeDiff = this.farY - super.width;
		int scaledPanRangeDiff = (this.scrollPos * panRangeDiff) >> 8;
		layerIndex = scaledPanRangeDiff / heightFactor;
		if (layerIndex < 0)
		{
			layerIndex = 0;
		}
		panRangeMinus2 = panRangeDiff + -2;
		if (layerIndex > panRangeMinus2)
		{
			layerIndex = panRangeMinus2;
		}
		// Per-strip horizontal step in 8.8 fixed point. The ground's shift changes linearly from
		// (panOffset + splitY) at the far row to layerIndex over arcTop rows, and because each
		// strip is 2 rows the step is doubled (<< 9). An arcTop of 0 throws.
		int stepValue = ((layerIndex - panOffset - splitY) << 9) / this.arcTop;
		int currentPos = (panOffset + splitY) << 8;
		int pixelY = this.arcTop;
		final int drawY = super.anchorY(0, this.arcTop, 6) - eagleOffset;
		// Ground drawn in 2-pixel strips, each shifted a little more for a perspective effect
		for (; pixelY >= 0; pixelY -= 2)
		{
			// The clip limits each drawImage to a 2-pixel band, so the whole ground image is
			// redrawn once per strip with a different x.
			g.setClip(0, super.height - pixelY - eagleOffset, super.width, 2);
			g.drawImage(this.groundImage, super.anchorX((-currentPos) >> 8, this.farY, 6), drawY, 0);
			currentPos += stepValue;
		}
		switch (this.level)
		{
			case 1:
				this.birdSprite.draw(g, super.anchorX(-panOffset, this.midY, 6), super.anchorY(this.scrollLimit >> 8, this.eagleY, 6) - eagleOffset);
				this.drawStars(g, panOffset, -screenHeight + 32);
				return;
			case 2:
				this.birdSprite.draw(g, super.anchorX(-panOffset, this.midY, 6), super.anchorY(this.scrollLimit >> 8, this.eagleY, 6) - eagleOffset);
				int yOffset = 182;
				if (this.topMargin > 20)
				{
					yOffset += 78;
				}
				this.bridgeRight.draw(g, super.anchorX(-panOffset + 290, this.midY, 6), super.anchorY((this.scrollLimit >> 8) - yOffset, this.eagleY, 6) - eagleOffset);
				return;
			case 3:
				return;
			case 4:
				this.birdSprite.draw(g, super.anchorX(-panOffset, this.midY, 6), super.anchorY(this.scrollLimit >> 8, this.eagleY, 6) - eagleOffset);
				return;
			default:
				return;
		}
	}

	private void drawLayers(Graphics g, int screenHeight)
	{
		// Lamps and mines are hidden on blink frames; lamps appear only if either fighter has
		// characterType 6.
		if (!this.blinking)
		{
			if (this.playerA.characterType == 6 || this.playerB.characterType == 6)
			{
				for (int i = 0; i < 4; i++)
				{
					if (this.flameVisible[i] || this.flameLit[i])
					{
						this.flameSprites[i].draw(g, this.flameXs[i], screenHeight + this.flameYs[i]);
					}
				}
			}
			for (int j = 0; j < 4; j++)
			{
				if (this.hazardSpawnedTwo[j] || this.hazardActiveTwo[j])
				{
					this.hazardsTwo[j].draw(g, this.hazardXTwo[j], screenHeight + this.hazardYTwo[j]);
				}
			}
		}
		if (this.level == 1 || this.level == 2 || this.level == 4)
		{
			int heightOffset = this.topMargin;
			int panOffset = this.scrollPos >> 8;
			int colorStart = 0;
			int zero = 0;
			int baseDivisor = this.midY - super.width;
			int verticalOffset = heightOffset - screenHeight;
			int baseRange = this.buttonC.width;
			int numerator = (panOffset * (baseRange - super.width));
			int idx = numerator / baseDivisor;
			if (idx < 0)
			{
				idx = 0;
			}
			// The same clamp as in drawScenery: after the upper bound is applied, idx can go
			// negative if the foreground is less than 2 pixels wider than the canvas.
			int limit = baseRange - super.width - 2;
			if (idx > limit)
			{
				idx = limit;
			}
			int x = super.anchorX(-idx, baseRange, 6);
			if (this.level == 4)
			{
				x += 59;
			}
			this.buttonC.draw(g, x, super.anchorY(0, this.eagleY, 6) - verticalOffset);
		}
	}

	private void drawHorizonBands(Graphics g, int t)
	{
		if (this.level == 1)
		{
			return;
		}
		else
		{
			g.setClip(0, 0, super.width, super.height);
			g.setColor(this.skyColor);
			// Band spacing shrinks by one each step (7, 6, ... 2) over six 1-pixel lines, then
			// grows by two over seven thicker bands; the final fill covers the rest above.
			int y = (-10) + (((t * 3) >> 1));
			int height = 7;
			for (int i = 0; i < 6; i++)
			{
				g.fillRect(0, y, super.width, 1);
				y += -height--;
			}
			int bandHeight = 7 - 6;
			for (int j = 0; j < 7; j++)
			{
				g.fillRect(0, y, super.width, bandHeight - 2);
				bandHeight += 2;
				y += -bandHeight;
			}
			g.fillRect(0, y + -165, super.width, bandHeight + 163);
			return;
		}
	}

	private void fillGradientRows(Graphics g, int startY, int height, int topColor, int bottomColor)
	{
		// Channels are held as 8.8 fixed point: red is shifted down 8, green stays in place, blue
		// is shifted up 8, so each is the 0-255 value times 256. For example, 0x804020 gives
		// 0x8000, 0x4000 and 0x2000.
		int fromR = (topColor & 0xFF0000) >> 8;
		int fromG = topColor & 0xFF00;
		int fromB = (topColor & 0xFF) << 8;
		int toR = (bottomColor & 0xFF0000) >> 8;
		int toG = bottomColor & 0xFF00;
		int toB = (bottomColor & 0xFF) << 8;

		int dR = toR - fromR;
		int dG = toG - fromG;
		int dB = toB - fromB;

		int steps = height;
		int stepR = dR / steps;
		int stepG = dG / steps;
		int stepB = dB / steps;

		int y = startY;
		int end = startY + height;
		while (y < end)
		{
			g.setColor(fromR >> 8, fromG >> 8, fromB >> 8);
			g.fillRect(0, y, super.width, 1);
			fromR += stepR;
			fromG += stepG;
			fromB += stepB;
			y++;
		}
		// The loop always leaves y equal to end when height is positive, so one more row is drawn
		// at startY + height, and the fill covers height + 1 rows.
		if (y == end)
		{
			g.setColor(fromR >> 8, fromG >> 8, fromB >> 8);
			g.fillRect(0, y, super.width, 1);
		}
	}

	private void fillGradientColumns(Graphics g, int startY, int height, int leftColor, int rightColor)
	{
		// Same 8.8 fixed-point channel layout as fillGradientRows, interpolated left to right
		// instead of top to bottom.
		int fromR = (leftColor & 0xFF0000) >> 8;
		int fromG = leftColor & 0xFF00;
		int fromB = (leftColor & 0xFF) << 8;
		int toR = (rightColor & 0xFF0000) >> 8;
		int toG = rightColor & 0xFF00;
		int toB = (rightColor & 0xFF) << 8;

		int dR = toR - fromR;
		int dG = toG - fromG;
		int dB = toB - fromB;

		// One colour step per 4-pixel column; a canvas narrower than 4 pixels makes this divisor 0
		// and the division throws.
		int divisorTotal = super.width >> 2;
		int stepR = dR / divisorTotal;
		int stepG = dG / divisorTotal;
		int stepB = dB / divisorTotal;

		for (int x = 0; x < super.width; x += 4)
		{
			g.setColor(fromR >> 8, fromG >> 8, fromB >> 8);
			g.fillRect(x, startY, 4, height);
			fromR += stepR;
			fromG += stepG;
			fromB += stepB;
		}
	}

	private void drawBackdrop(Graphics g, int left, int right, int screenType)
	{
		int rows = super.height >> 2;
		g.setColor(this.colorA);
		g.setClip(0, 0, super.width, super.height);
		g.fillRect(0, rows, super.width, super.height - rows);
		this.fillGradientRows(g, 0, rows, this.colorB, this.colorA);
		// The footer gradient ends just above the softkey panel, which is drawn at canvasHeight -
		// softkeyHeight.
		this.fillGradientRows(g, super.height - 15 - this.topMargin, 15, this.colorA, this.colorC);
		g.setClip(0, 0, super.width, super.height);
		if (screenType == 1)
		{
			int x = ((super.width) - this.backdropTop.getWidth()) >> 1;
			if (this.topMargin < 20)
			{
				int saveX = this.topMargin;
				final int panelY = (super.height - saveX) - 92 - 12;
				g.setClip(0, panelY, super.width, 92);
				g.drawImage(this.emblem, x + 7, panelY, 0);
				g.setClip(0, 0, super.width, super.height);
				int y = (super.height < 200) ? 1 : 4;
				g.drawImage(this.backdropTop, x, y, 0);
			}
			else
			{
				int y = (super.height - 119) - this.topMargin - 13;
				g.setClip(0, y, super.width, 119);
				g.drawImage(this.emblem, x + 12, y, 0);
				g.setClip(0, 0, super.width, super.height);
				g.drawImage(this.backdropTop, x, 15, 0);
			}
		}
		else if (screenType == 3)
		{
			int x = ((super.width) - this.backdropTop.getWidth()) >> 1;
			int y = (super.height - 167) >> 1;
			if (this.topMargin < 20)
			{
				g.drawImage(this.emblem, x + 7, y, 0);
				g.drawImage(this.backdropTop, x, y + 88, 0);
			}
			else
			{
				g.drawImage(this.emblem, x + 12, y - 23, 0);
				g.drawImage(this.backdropTop, x, y + 90, 0);
			}
		}
		else if (screenType == 2)
		{
			int x = ((super.width) - this.backdropTop.getWidth()) >> 1;
			int y = ((super.height - 167) - this.topMargin) >> 1;
			if (this.topMargin < 20)
			{
				g.drawImage(this.emblem, x + 7, y, 0);
				g.drawImage(this.backdropTop, x, y + 89, 0);
			}
			else
			{
				g.drawImage(this.emblem, x + 12, y - 23, 0);
				g.drawImage(this.backdropTop, x, y + 90, 0);
			}
		}
		g.setClip(0, 0, super.width, super.height);
		g.drawImage(this.backdrop2, 0, super.height - this.topMargin, 0);
		int spacing = 5;
		int statusY = super.height - 13;
		if (this.topMargin > 20)
		{
			statusY -= 5;
			spacing = 9;
		}
		if (left >= 0)
		{
			this.drawBadge(g, left, spacing, statusY, super.width, -1, -1);
		}
		if (right >= 0)
		{
			this.drawBadge(g, right, spacing, statusY, super.width, -1, -1);
		}
		// Badge 32 is drawn only when neither side badge is requested; both arguments must be
		// exactly -1.
		if (left == -1 && right == -1)
		{
			this.drawBadge(g, 32, 0, statusY, super.width, -1, -1);
		}
		g.setClip(0, 0, super.width, super.height);
	}

	private void fillTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3)
	{
		// Three compare-and-swap passes sort the vertices by y, so y1 <= y2 <= y3 on exit; ties
		// keep their order.
		if (y1 > y2)
		{
			int tx = x1;
			int ty = y1;
			x1 = x2;
			y1 = y2;
			x2 = tx;
			y2 = ty;
		}
		if (y2 > y3)
		{
			int tx = x2;
			int ty = y2;
			x2 = x3;
			y2 = y3;
			x3 = tx;
			y3 = ty;
		}
		if (y1 > y2)
		{
			int tx = x1;
			int ty = y1;
			x1 = x2;
			y1 = y2;
			x2 = tx;
			y2 = ty;
		}
		// After sorting by y: (x1,y1) top, (x2,y2) middle, (x3,y3) bottom
		int dxAB = x2 - x1;
		int dxAC = x3 - x1;
		int dxBC = x3 - x2;

		int dyAB = y2 - y1;
		int dyAC = y3 - y1;
		int dyBC = y3 - y2;

		int fxABQ = dxAB << 16;
		int fxACQ = dxAC << 16;
		int fxBCQ = dxBC << 16;

		int leftX = x1 << 16;
		// If the top edge is flat (dyAB == 0), the upper loop runs zero times and the right edge
		// starts at x2, so the lower half still spans from edge A-C to edge B-C.
		int rightX = (dyAB != 0) ? (x1 << 16) : (x2 << 16);

		// Slopes are 16.16 fixed-point x steps per row; a zero dy gives slope 0 instead of
		// dividing by zero, and such an edge is never stepped along anyway.
		int slopeLeftQ = (dyAC != 0) ? (fxACQ / dyAC) : 0;
        int slopeRightQ = (dyAB != 0) ? (fxABQ / dyAB) : 0;

		int y = y1;
		// Draw from y1 to y2
		for (int yy = 0; yy < dyAB; yy++)
		{
			int lx = (leftX >> 16);
			int rx = (rightX >> 16);
			// The long edge A-C may lie left or right of the short edges, so each span is drawn
			// from whichever end is smaller. A zero-width span is sent to fillRect with width 0.
			if (rx > lx)
			{
				g.fillRect(lx, y, rx - lx, 1);
			}
			else
			{
				g.fillRect(rx, y, lx - rx, 1);
			}
			leftX += slopeLeftQ;
			rightX += slopeRightQ;
			y++;
		}

		// After top half, switch to the right edge B->C for the bottom half
        slopeRightQ = (dyBC != 0) ? (fxBCQ / dyBC) : 0;

		for (int yy = 0; yy < dyBC; yy++)
		{
			int lx = (leftX >> 16);
			int rx = (rightX >> 16);
			if (rx > lx)
			{
				g.fillRect(lx, y, rx - lx, 1);
			}
			else
			{
				g.fillRect(rx, y, lx - rx, 1);
			}
			leftX += slopeLeftQ;
			rightX += slopeRightQ;
			y++;
		}
	}

    /**
     * Each branch paints a full screen. Several branches also consume input: a key press only
     * counts once drawBadge returns false, which these branches treat as the text being fully
     * shown, and resetKeys is called so one press is not handled twice.
     */
    public final void render(Graphics graphics) {
        if (super.screen == 28) {
            drawBackdrop(graphics, 20, -1, 3);
            int textY;
            // Text is laid out for a 208-pixel reference height and scaled by height/208, but
            // never placed above y=64, so short screens keep room for the header. At height 180
            // the scaled value is 55, so 64 is used.
            if ((textY = 64 * super.height / 208) < 64) {
                textY = 64;
            }
            int lineGap = 10 * super.height / 208;
            // Fire or soft key is only taken after the badge text has finished, so an early press
            // does not skip the message.
            if (!drawBadge(graphics, 105, 15, textY, super.width - 30, lineGap, -1) && (super.okPressed || super.firePressed)) {
                resetInput();
                // Rank 9 is the last row of table 1. A score above it qualifies for name entry
                // (screen 26) with savedPhase 1 picking that table; otherwise the game returns to
                // the main menu (13).
                if (getScore(9, 1) < bestScore) {
                    savedPhase = 1;
                    setScreen(26);
                } else {
                    setScreen(13);
                }
            }
            // Layouts with a tall bottom bar (topMargin of 20 or more) push the figures down 5
            // pixels.
            if (topMargin >= 20) {
                textY += 5;
            }
            // Shows roundNumber minus one.
            String rounds = Integer.toString(this.roundNumber - 1);
            // The >> binds looser than the minus, so this centres the text: (width - textWidth) /
            // 2.
            drawText(graphics, rounds, super.width - measureText(rounds, 1, true) >> 1, textY + 26, 1, 4);
            String best = Integer.toString(bestScore);
            drawText(graphics, best, super.width - measureText(best, 1, true) >> 1, textY + 72, 1, 4);
        } else if (super.screen == 29) {
            graphics.setColor(colorD);
            graphics.fillRect(0, 0, super.width, super.height);
            // Centres the splash, then lifts it 6 pixels. The subtraction runs before the shift,
            // as in the other centring expressions.
            int splashX = super.width - birdSprite.width >> 1;
            int splashY = (super.height - birdSprite.height >> 1) - 6;
            birdSprite.draw(graphics, splashX, splashY);
        } else if (super.screen == 23) {
            // title screen with rotating rays behind the logo
            int logoHeight = 145;
            int top;
            if (topMargin < 20) {
                // Centres the logo block (167 or 200 pixels tall) in the space above the bottom
                // bar.
                top = super.height - 167 - topMargin >> 1;
            } else {
                logoHeight = 190;
                top = super.height - 200 - topMargin >> 1;
            }
            graphics.setColor(colorA);
            graphics.fillRect(0, 0, super.width, super.height);
            // Gradient runs from the foot of the logo down to 10 pixels above the bottom bar.
            fillGradientRows(graphics, top + logoHeight, super.height - top - logoHeight - 10 - topMargin, 681921, colorA);
            if (inputTimer != 0) {
                int centerX = super.width >> 1;
                int centerY = top + logoHeight;
                int fade;
                // Fade ramps up 16 per tick. Past 255 it swings around 255-64 on a sine (sin
                // appears to return a 256-scaled value, given the >>8 used below) and is capped at
                // 256, so the rays pulse once fully shown. Assignments inside the condition are
                // evaluated left to right, and the second runs only when the first exceeds 255.
                if ((fade = tick << 4) > 255 && (fade = (GameCanvas.sin((tick << 4) - 255 + 90) >> 2) + 255 - 64) > 255) {
                    fade = 256;
                }
                // Builds an RGB colour from fade: blue 0xF8 fixed, red 115*fade/256, green 136
                // plus 58*fade/256. Shifts bind looser than the multiplications, and | looser than
                // both, so the grouping is as written.
                graphics.setColor(0xf8 | 115 * fade >> 8 << 16 | 136 + (58 * fade >> 8) << 8);
                // Rays are clipped to the area above the logo foot, which is their apex.
                graphics.setClip(0, 0, super.width, centerY);
                // Ray length is a little more than the screen diagonal, so the tips always leave
                // the screen. It is negative so each ray points up from the centre.
                int rayLength = -(GameCanvas.sqrt(super.width * super.width + super.height * super.height) + 2);
                // Half-width of the ray tip is about length*tan(7 degrees), so each ray spans
                // roughly 14 degrees.
                int rayHalfWidth = GameCanvas.sin(7) * rayLength / GameCanvas.sin(-83);
                int otherLength = rayLength;
                int otherHalfWidth = -rayHalfWidth;
                // Rays repeat every 30 degrees, so the angle is taken modulo 30. This gives a
                // seamless rotation of one degree per tick, starting at an offset of 15.
                int angle = -tick % 30 + 15;
                // Seven rays, 30 degrees apart, cover the 180-degree upper half around the apex.
                for (int ray = 0; ray <= 6; ray++) {
                    int sinA = GameCanvas.sin(angle);
                    int cosA = GameCanvas.sin(angle - 90);
                    // Rotates the two tip points by angle using fixed-point sin and cos (scale
                    // 256, hence >>8). The third vertex is the apex.
                    fillTriangle(graphics, centerX + (rayLength * cosA - rayHalfWidth * sinA >> 8), centerY + (rayLength * sinA + rayHalfWidth * cosA >> 8),
                            centerX + (otherLength * cosA - otherHalfWidth * sinA >> 8), centerY + (otherLength * sinA + otherHalfWidth * cosA >> 8), centerX, centerY);
                    angle += 30;
                }
            }
            graphics.setClip(0, 0, super.width, super.height);
            int logoX = super.width - backdropTop.getWidth() >> 1;
            if (topMargin < 20) {
                graphics.drawImage(emblem, logoX + 7, top, 0);
                graphics.drawImage(backdropTop, logoX, top + 88, 0);
            } else {
                graphics.drawImage(emblem, logoX + 12, top, 0);
                graphics.drawImage(backdropTop, logoX, top + 113, 0);
            }
            graphics.setClip(0, 0, super.width, super.height);
            graphics.drawImage(backdrop2, 0, super.height - topMargin, 0);
            // The bottom bar fill is clipped to (loadPhase+1)/8 of the width, so it grows as
            // loading proceeds. It is full at loadPhase 7.
            graphics.setClip(0, 0, super.width * (cursorIndex + 1) / 8, super.height);
            fillGradientRows(graphics, super.height - topMargin + 1, topMargin - 1, gradientA, gradientB);
            int promptY = super.height - 13;
            if (topMargin > 20) {
                promptY -= 5;
            }
            // Before input is enabled, badge 32 is shown. After that, badge 3 blinks: visible for
            // 8 ticks out of every 16.
            if (inputTimer == 0) {
                drawBadge(graphics, 32, 0, promptY, super.width, -1, -1);
            } else if ((tick & 0xf) <= 7) {
                drawBadge(graphics, 3, 0, promptY, super.width, -1, -1);
            }
            // Tall-bar layouts move the prompt up 5 pixels twice. The second move only affects the
            // line above.
            if (topMargin > 20) {
                promptY -= 5;
            }
            drawBadge(graphics, 41, 4, promptY - 13, super.width, -1, -1);
        } else if (super.screen == 22) {
            if (subMenuIndex == 0) {
                drawBackdrop(graphics, 36, 22, 1);
                int lineHeight;
                if ((lineHeight = 12 * super.height / 208) < 12) {
                    lineHeight = 12;
                }
                // Keeps the list vertically centred as line height grows: half of the extra height
                // across 8 rows is taken off.
                int itemY = 115 * super.height / 208 - ((lineHeight - 12) * 8 >> 1);
                for (int item = 0; item < 3; item++) {
                    int style = 0;
                    if (item == cursorIndex) {
                        graphics.setClip(0, 0, super.width, super.height);
                        fillGradientColumns(graphics, itemY - 1, 11, borderColorA, borderColorB);
                        fillGradientColumns(graphics, itemY - 3, 1, borderColorA, borderColorB);
                        fillGradientColumns(graphics, itemY + 11, 1, borderColorA, borderColorB);
                        style = 4;
                    }
                    String label = labels[150 + item];
                    // The selected item blinks, hidden for 3 ticks out of every 8.
                    if ((tick & 7) < 5 || item != cursorIndex) {
                        drawText(graphics, label, super.width - measureText(label, 1, true) >> 1, itemY, 1, style);
                    }
                    itemY += lineHeight;
                }
            } else {
                // Phases 1 and 2 use a different backdrop.
                if (cursorIndex != 1 && cursorIndex != 2) {
                    drawBackdrop(graphics, -1, 22, 0);
                } else {
                    drawBackdrop(graphics, 77, 22, 0);
                }
                graphics.setClip(0, 0, super.width, super.height);
                fillGradientColumns(graphics, 11, 15, borderColorA, borderColorB);
                fillGradientColumns(graphics, 9, 1, borderColorA, borderColorB);
                fillGradientColumns(graphics, 27, 1, borderColorA, borderColorB);
                if (cursorIndex == 0) {
                    drawBadge(graphics, 150, 0, 14, super.width, -1, 4);
                } else if (cursorIndex == 3) {
                    drawBadge(graphics, 152, 0, 14, super.width, -1, 4);
                } else {
                    drawBadge(graphics, 151, 0, 14, super.width, -1, 4);
                }
                if (cursorIndex == 3) {
                    // Phase 3 shows its text centred vertically and takes no input here.
                    drawBadge(graphics, 200 + cursorIndex, 10, super.height - 23 >> 1, super.width - 20, 14 * super.height / 208, -1);
                } else if (!drawBadge(graphics, 200 + cursorIndex, 10, 40, super.width - 20, 14 * super.height / 208, -1)
                        && (super.okPressed || super.firePressed || super.leftPressed || super.rightPressed)) {
                    resetInput();
                    if (mode == 2) {
                        soundB.play();
                    }
                    pressWait = 0;
                    // Any key toggles between phases 1 and 2. Phase 0 stays where it is.
                    if (cursorIndex == 1 || cursorIndex == 2) {
                        if (cursorIndex == 1) {
                            cursorIndex = 2;
                        } else if (cursorIndex == 2) {
                            cursorIndex = 1;
                        }
                    }
                }
            }
        } else if (super.screen == 26) {
            // high score name entry
            drawBackdrop(graphics, 20, -1, 3);
            graphics.setClip(0, 0, super.width, super.height);
            fillGradientColumns(graphics, 11, 29, borderColorA, borderColorB);
            fillGradientColumns(graphics, 9, 1, borderColorA, borderColorB);
            fillGradientColumns(graphics, 41, 1, borderColorA, borderColorB);
            drawBadge(graphics, 40, 0, 60 * super.height / 208, super.width, -1, -1);
            String best = Integer.toString(bestScore);
            drawText(graphics, best, super.width - measureText(best, 2, true) >> 1, 75 * super.height / 208, 1, 4);
            if (savedPhase == 0) {
                // The difficulty line is only shown when entering a name for table 0.
                String difficultyText = labels[85] + " " + labels[difficulty];
                drawText(graphics, difficultyText, super.width - measureText(difficultyText, 2, false) >> 1, 90 * super.height / 208, 2, 8);
            }
            drawBadge(graphics, 91, 0, 125 * super.height / 208, super.width, -1, -1);
            // Six letter cells, each 16 pixels wide (96 in total), centred on the screen.
            int charX = super.width - 96 >> 1;
            int charY = 150 * super.height / 208;
            for (int pos = 0; pos < 6; pos++) {
                char letter = nameBuffer.charAt(pos);
                String letterText = "" + letter;
                if (pos == cursorIndex) {
                    drawText(graphics, "{", charX + 6, charY - 10, 1, 8);
                    drawText(graphics, "}", charX + 6, charY + 8, 1, 8);
                    // The letter under the cursor blinks. It is set to the empty literal here, and
                    // the reference comparison below relies on that same literal.
                    if ((tick & 7) < 3) {
                        letterText = "";
                    }
                }
                if (letterText != "") {
                    // A space is drawn as a small underscore so an empty slot stays visible.
                    if (letter != ' ') {
                        drawText(graphics, letterText, charX + 8 - (measureText(letterText, 1, true) >> 1), charY, 1, 4);
                    } else {
                        graphics.setClip(0, 0, super.width, super.height);
                        graphics.setColor(0);
                        graphics.fillRect(charX + 4, charY + 6, 9, 3);
                        graphics.setColor(16776960);
                        graphics.fillRect(charX + 4 + 1, charY + 6 + 1, 7, 1);
                    }
                }
                charX += 16;
            }
            int titleFont = 1;
            // Falls back to font 0 when font 1 would not fit within 4 pixels of the screen width.
            // The same fallback is used for each header.
            if (measureText(labels[49], 1, true) > super.width - 4) {
                titleFont = 0;
            }
            drawText(graphics, labels[49], super.width - measureText(labels[49], titleFont, true) >> 1, 27, titleFont, 4);
            int headerFont = 1;
            if (measureText(labels[46 + savedPhase], 1, true) > super.width - 4) {
                headerFont = 0;
            }
            drawText(graphics, labels[46 + savedPhase], super.width - measureText(labels[46 + savedPhase], headerFont, true) >> 1, 15, headerFont, 4);
        } else if (super.screen == 18) {
            // high score table
            drawBackdrop(graphics, 77, 93, 3);
            int headerY = 12;
            if (super.height < 200) {
                headerY = 6;
            }
            graphics.setClip(0, 0, super.width, super.height);
            fillGradientColumns(graphics, headerY - 1, 29, borderColorA, borderColorB);
            fillGradientColumns(graphics, headerY - 3, 1, borderColorA, borderColorB);
            fillGradientColumns(graphics, headerY + 29, 1, borderColorA, borderColorB);
            int titleFont = 1;
            if (measureText(labels[49], 1, true) > super.width - 4) {
                titleFont = 0;
            }
            drawText(graphics, labels[49], super.width - measureText(labels[49], titleFont, true) >> 1, headerY + 3 + 13, titleFont, 4);
            int tableFont = 1;
            if (measureText(labels[46 + cursorIndex], 1, true) > super.width - 4) {
                tableFont = 0;
            }
            drawText(graphics, labels[46 + cursorIndex], super.width - measureText(labels[46 + cursorIndex], tableFont, true) >> 1, headerY + 3, tableFont, 4);
            int rowY = 55 * super.height / 208;
            int rowHeight = 12 * super.height / 208;
            if (super.height < 200) {
                rowY -= 6;
            }
            if (rowHeight < 12) {
                rowHeight = 12;
            }
            for (int rank = 0; rank < 10; rank++) {
                String value = Integer.toString(getScore(rank, cursorIndex));
                int style = 0;
                // The row just entered blinks, and only in the table it was saved to. A style of
                // -1 means the row is hidden for that tick.
                if (editIndex == rank && savedPhase == cursorIndex) {
                    if ((tick & 7) < 3) {
                        style = -1;
                    } else {
                        style = 4;
                    }
                }
                if (style != -1) {
                    drawText(graphics, getScoreName(rank, cursorIndex), 20, rowY, 1, style);
                    drawText(graphics, value, super.width - 20 - measureText(value, 1, true), rowY, 1, style);
                }
                rowY += rowHeight;
            }
        } else if (super.screen == 17) {
            // resultState 4 and above drop the second backdrop layer.
            if (resultState < 4) {
                drawBackdrop(graphics, 20, 93, 3);
            } else {
                drawBackdrop(graphics, 20, -1, 3);
            }
            int barY = (super.height >> 1) - 3;
            fillGradientColumns(graphics, barY - 3, 1, frameColorB, frameColorA);
            fillGradientColumns(graphics, barY - 1, 11, frameColorB, frameColorA);
            fillGradientColumns(graphics, barY + 11, 1, frameColorB, frameColorA);
            drawBadge(graphics, 63, 0, barY, super.width, -1, -1);
            // Up and down arrows appear only when rounds exist in that direction.
            if (currentLevel != maxLevel) {
                drawText(graphics, "{", super.width - measureText("{", 1, true) >> 1, barY - 15, 1, 0);
            }
            if (currentLevel > 1) {
                drawText(graphics, "}", super.width - measureText("}", 1, true) >> 1, barY + 15, 1, 0);
            }
            int iconY = (super.height >> 1) - 11;
            this.ammoIcon.frame = chosenSlot;
            this.ammoIcon.mirrored = true;
            this.ammoIcon.update();
            int leftX = 24 * super.width / 176;
            // Player portrait: a 26-pixel tile with a double outline. It is drawn mirrored, so its
            // draw x is the tile's right edge (leftX+25).
            graphics.setClip(leftX, iconY, 26, 26);
            fillGradientRows(graphics, iconY, 26, tileA, tileB);
            graphics.setClip(0, 0, super.width, super.height);
            graphics.setColor(outlineColor);
            graphics.drawRect(leftX - 1, iconY - 1, 27, 27);
            graphics.drawRect(leftX, iconY, 27, 27);
            graphics.setColor(16777215);
            graphics.drawRect(leftX, iconY, 25, 25);
            this.ammoIcon.draw(graphics, leftX + 25, iconY + 1);
            int rightX = super.width - leftX - 26;
            // The column of round icons scrolls so the current round sits at iconY. Slot 0 is
            // lowest, and each later slot is 30 pixels higher.
            int slotY = iconY + 30 * (currentLevel - 1);
            this.ammoIcon.mirrored = false;
            for (int slot = 0; slot < 6; slot++) {
                int icon = iconIds[slot];
                this.ammoIcon.frames = frameNormal;
                // Slots not yet played show icon 7. Played rounds other than the current one use
                // the dim palette.
                if (slot >= maxLevel) {
                    icon = 7;
                } else if (slot != currentLevel - 1) {
                    this.ammoIcon.frames = frameDim;
                }
                this.ammoIcon.frame = icon;
                // Only slots clear of the header and footer are drawn.
                if (slotY > 20 && slotY < super.height - 40) {
                    this.ammoIcon.update();
                    graphics.setClip(rightX, slotY, 26, 26);
                    fillGradientRows(graphics, slotY, 26, tileA, tileB);
                    graphics.setClip(0, 0, super.width, super.height);
                    graphics.setColor(outlineColor);
                    graphics.drawRect(rightX - 1, slotY - 1, 27, 27);
                    graphics.drawRect(rightX, slotY, 27, 27);
                    graphics.setColor(16777215);
                    graphics.drawRect(rightX, slotY, 25, 25);
                    this.ammoIcon.draw(graphics, rightX + 1, slotY + 1);
                }
                slotY -= 30;
            }
            this.ammoIcon.frames = frameNormal;
            // Repaints the background behind the upper edge of the column so icons scrolling up
            // are hidden.
            graphics.setClip(rightX - 4, 20, 32, 25);
            fillGradientRows(graphics, 0, super.height >> 2, colorB, colorA);
            graphics.setClip(0, 0, super.width, super.height);
            fillGradientColumns(graphics, 11, 17, borderColorA, borderColorB);
            fillGradientColumns(graphics, 9, 1, borderColorA, borderColorB);
            fillGradientColumns(graphics, 29, 1, borderColorA, borderColorB);
            drawBadge(graphics, 46, 0, 15, super.width, -1, 4);
            graphics.setClip(rightX - 4, 0, 32, super.height - topMargin - 1);
            graphics.setColor(colorA);
            graphics.fillRect(rightX - 4, super.height - 31, 32, 6);
            fillGradientRows(graphics, super.height - 15 - topMargin, 15, colorA, colorC);
            String roundText = labels[64] + " " + currentLevel;
            int step = measureText(labels[64], 2, false) + 25;
            // Ticker scrolls 2 pixels per tick. The modulo of twice the step keeps the start in
            // [-3*step, -step), so copies always cover the left edge.
            for (int textX = -(tick << 1) % (step << 1) - step; textX < super.width; textX += step) {
                drawText(graphics, roundText, textX, 31, 2, 8);
            }
            drawText(graphics, labels[5] + ": " + scores[currentLevel - 1], 16,
                    super.height - hudOffset2 - 23 - topMargin, 2, 8);
            drawText(graphics, labels[84] + " " + bestScore, 16,
                    super.height - hudOffset2 - 13 - topMargin, 2, 8);
            String difficultyText = labels[85] + " " + labels[difficulty];
            int difficultyFont = 2;
            // Falls back to font 1 when the line would run past the edge.
            if (16 + measureText(difficultyText, 2, false) > super.width - 4) {
                difficultyFont = 1;
            }
            drawText(graphics, difficultyText, 16, super.height - hudOffset2 - 3 - topMargin, difficultyFont, 8);
            if (resultState != 0) {
                // darken the screen behind the result message
                graphics.setClip(0, 0, super.width, super.height);
                graphics.setColor(0);
                int shadeBottom = super.height - 16;
                if (topMargin > 20) {
                    shadeBottom -= 5;
                }
                // Shading is done with every other row drawn black, giving a dimmed look without
                // alpha blending.
                for (int lineY = 0; lineY < shadeBottom; lineY += 2) {
                    graphics.fillRect(0, lineY, super.width, 1);
                }
                // Default message depends on the round. Later states override it.
                int messageId = 118 + currentLevel;
                if (resultState == 2) {
                    messageId = 149;
                }
                if (resultState == 3) {
                    messageId = 146;
                }
                if (resultState == 4) {
                    if (progress >= 7) {
                        messageId = 4;
                    } else {
                        messageId = 33;
                    }
                }
                if (resultState == 5) {
                    messageId = 34;
                }
                int textY;
                if ((textY = 64 * super.height / 208) < 64) {
                    textY = 64;
                }
                int lineGap = 10 * super.height / 208;
                // Any press after the message finishes moves the result state forward.
                if (!drawBadge(graphics, messageId, 15, textY, super.width - 30, lineGap, -1)) {
                    if (resultState == 3) {
                        int style = 0;
                        int font = 1;
                        boolean fits = true;
                        if (measureText(labels[difficulty], 1, true) > super.width - 38) {
                            font = 0;
                            if (measureText(labels[difficulty], 0, true) > super.width - 38) {
                                fits = false;
                                font = 1;
                                style = 16;
                            }
                        }
                        // When neither font fits, style 16 with fits=false is used. Those values
                        // are passed to measureText as well, so centring matches the style that is
                        // drawn.
                        drawText(graphics, labels[difficulty], super.width - measureText(labels[difficulty], font, fits) >> 1, 110 * super.height / 208, font, style);
                    } else if (resultState == 4) {
                        String best = Integer.toString(bestScore);
                        drawText(graphics, best, super.width - measureText(best, 1, true) >> 1, 130 * super.height / 208, 1, 4);
                        String difficultyLine = labels[85] + " " + labels[difficulty];
                        int font = 2;
                        if (measureText(difficultyLine, 2, false) > super.width - 38) {
                            font = 1;
                            if (measureText(difficultyLine, 1, false) > super.width - 38) {
                                // When the combined line is too long, only the difficulty name is
                                // shown.
                                difficultyLine = labels[difficulty];
                            }
                        }
                        drawText(graphics, difficultyLine, super.width - measureText(difficultyLine, font, false) >> 1, 144 * super.height / 208, font, 20);
                    }
                    if (super.okPressed || super.firePressed) {
                        if (mode == 2) {
                            soundB.play();
                        }
                        resetInput();
                        // State 4 moves to 5 on a press. Below matchType 7, the render returns so
                        // state 5 is shown first. At 7, it falls straight through to finishing.
                        if (resultState == 4) {
                            resultState = 5;
                            if (progress < 7) {
                                return;
                            }
                        }
                        // Finishing unlocks the next match type (capped at 7), resets the round
                        // scores, then goes to name entry or saves and returns to the menu.
                        if (resultState == 5) {
                            anim = 0;
                            progress++;
                            if (progress > 7) {
                                progress = 7;
                            }
                            maxLevel = 1;
                            for (int slot = 0; slot < 6; slot++) {
                                scores[slot] = 0;
                            }
                            if (getScore(9, 0) < bestScore) {
                                savedPhase = 0;
                                setScreen(26);
                                return;
                            }
                            saveState();
                            setScreen(13);
                            return;
                        }
                        // After message 3, match type 4 goes to state 1 instead of clearing the
                        // message.
                        if (resultState == 3 && progress == 4) {
                            resultState = 1;
                        } else {
                            resultState = 0;
                        }
                    }
                } else if (resultState == 3) {
                    int style = 0;
                    int font = 1;
                    boolean fits = true;
                    if (measureText(labels[difficulty], 1, true) > super.width - 38) {
                        font = 0;
                        if (measureText(labels[difficulty], 0, true) > super.width - 38) {
                            fits = false;
                            font = 1;
                            style = 16;
                        }
                    }
                    drawText(graphics, labels[difficulty], super.width - measureText(labels[difficulty], font, fits) >> 1, 110 * super.height / 208, font, style);
                } else if (resultState == 4) {
                    String best = Integer.toString(bestScore);
                    drawText(graphics, best, super.width - measureText(best, 1, true) >> 1, 130 * super.height / 208, 1, 4);
                    String difficultyLine = labels[85] + " " + labels[difficulty];
                    int font = 2;
                    if (measureText(difficultyLine, 2, false) > super.width - 38) {
                        font = 1;
                        if (measureText(difficultyLine, 1, false) > super.width - 38) {
                            difficultyLine = labels[difficulty];
                        }
                    }
                    drawText(graphics, difficultyLine, super.width - measureText(difficultyLine, font, false) >> 1, 144 * super.height / 208, font, 20);
                }
            }
        } else if (super.screen == 16) {
            // options menu
            drawBackdrop(graphics, 36, 22, 1);
            int spacing = measureEntry(220 + cursorIndex) + super.width;
            // Ticker time starts when input was enabled (inputTimer), so every menu's ticker
            // begins at the same phase.
            int tickerX = -(tick - inputTimer << 1) % (spacing << 1) - spacing;
            int tickerY = super.height - 25;
            if (topMargin > 20) {
                tickerY -= 10;
            }
            for (; tickerX < super.width; tickerX += spacing) {
                drawBadge(graphics, 220 + cursorIndex, tickerX, tickerY, -1, -1, -1);
            }
            int lineHeight;
            if ((lineHeight = 12 * super.height / 208) < 12) {
                lineHeight = 12;
            }
            int itemY = 115 * super.height / 208 - ((lineHeight - 12) * 8 >> 1);
            for (int item = 0; item < 4; item++) {
                int style = 0;
                // Without the extra option, item 2 is skipped and the index shifts to 3. The loop
                // then ends one row early.
                if (item == 2 && !hasExtra) {
                    item++;
                }
                if (item == cursorIndex) {
                    graphics.setClip(0, 0, super.width, super.height);
                    fillGradientColumns(graphics, itemY - 1, 11, borderColorA, borderColorB);
                    fillGradientColumns(graphics, itemY - 3, 1, borderColorA, borderColorB);
                    fillGradientColumns(graphics, itemY + 11, 1, borderColorA, borderColorB);
                    style = 4;
                }
                String label = labels[210 + item];
                switch (item) {
                    case 0:
                        if (mode == 0) {
                            label = label + " " + labels[74];
                            break;
                        }
                        if (mode == 1) {
                            label = label + " " + labels[73];
                            break;
                        }
                        label = label + " " + labels[68];
                        break;
                    case 1:
                        label = label + " " + extraValue;
                        break;
                    case 2:
                        label = label + " " + labels[43];
                        break;
                    case 3:
                        if (hasBonus) {
                            label = label + " " + labels[75];
                            break;
                        }
                        label = label + " " + labels[76];
                        break;
                    default:
                        break;
                }
                if ((tick & 7) < 5 || item != cursorIndex) {
                    int font = 1;
                    if (measureText(label, 1, true) > super.width - 4) {
                        font = 0;
                    }
                    drawText(graphics, label, super.width - measureText(label, font, true) >> 1, itemY, font, style);
                }
                itemY += lineHeight;
            }
        } else if (super.screen == 15) {
            // match preview: player against opponent
            drawBackdrop(graphics, -1, -1, 3);
            graphics.setClip(0, 0, super.width, super.height);
            fillGradientColumns(graphics, 11, 17, borderColorA, borderColorB);
            fillGradientColumns(graphics, 9, 1, borderColorA, borderColorB);
            fillGradientColumns(graphics, 29, 1, borderColorA, borderColorB);
            int rowY = (super.height >> 1) - 3;
            fillGradientColumns(graphics, rowY - 3, 1, frameColorB, frameColorA);
            fillGradientColumns(graphics, rowY - 1, 11, frameColorB, frameColorA);
            fillGradientColumns(graphics, rowY + 11, 1, frameColorB, frameColorA);
            int titleFont = 1;
            if (measureText(labels[displayMode], 1, true) > super.width - 4) {
                titleFont = 0;
            }
            drawText(graphics, labels[displayMode], super.width - measureText(labels[displayMode], titleFont, true) >> 1, 15, titleFont, 4);
            drawBadge(graphics, 63, 0, rowY, super.width, -1, -1);
            rowY -= 8;
            this.ammoIcon.frame = chosenSlot;
            this.ammoIcon.mirrored = true;
            this.ammoIcon.update();
            int leftX = 24 * super.width / 176;
            graphics.setClip(leftX, rowY, 26, 26);
            fillGradientRows(graphics, rowY, 26, tileA, tileB);
            graphics.setClip(0, 0, super.width, super.height);
            graphics.setColor(outlineColor);
            graphics.drawRect(leftX - 1, rowY - 1, 27, 27);
            graphics.drawRect(leftX, rowY, 27, 27);
            graphics.setColor(16777215);
            graphics.drawRect(leftX, rowY, 25, 25);
            this.ammoIcon.draw(graphics, leftX + 25, rowY + 1);
            drawBadge(graphics, 24 + chosenSlot, leftX - 1, rowY + 31, -1, -1, -1);
            int enemy = this.colorB2;
            // displayMode 47 replaces the opponent with icon 7 and label 67.
            if (displayMode == 47) {
                enemy = 7;
            }
            this.ammoIcon.frame = enemy;
            this.ammoIcon.mirrored = false;
            this.ammoIcon.update();
            int rightX = super.width - leftX - 26;
            graphics.setClip(rightX, rowY, 26, 26);
            fillGradientRows(graphics, rowY, 26, tileA, tileB);
            graphics.setClip(0, 0, super.width, super.height);
            graphics.setColor(outlineColor);
            graphics.drawRect(rightX - 1, rowY - 1, 27, 27);
            graphics.drawRect(rightX, rowY, 27, 27);
            graphics.setColor(16777215);
            graphics.drawRect(rightX, rowY, 25, 25);
            this.ammoIcon.draw(graphics, rightX + 1, rowY + 1);
            if (displayMode == 47) {
                enemy = 67;
            } else {
                enemy += 24;
            }
            // Opponent name is right-aligned to the right tile.
            drawBadge(graphics, enemy, rightX + 28 - measureEntry(enemy), rowY + 31, -1, -1, -1);
            if (currentLevel != -1) {
                String roundText = labels[64] + " " + currentLevel;
                drawText(graphics, roundText, super.width - measureText(roundText, 1, true) >> 1, 62, 1, 0);
            }
            drawText(graphics, labels[114], super.width - measureText(labels[114], 2, false) >> 1, super.height - topMargin - hudOffset2 - 13, 2, 8);
            drawText(graphics, labels[114 + level], super.width - measureText(labels[114 + level], 2, false) >> 1, super.height - topMargin - hudOffset2 - 3, 2, 8);
        } else if (super.screen == 14) {
            // character selection grid
            if (cursorIndex >= progress && cursorIndex != 7) {
                drawBackdrop(graphics, -1, 22, 3);
            } else if (resultState != 0) {
                drawBackdrop(graphics, 20, 22, 3);
            } else {
                drawBackdrop(graphics, 36, 22, 3);
            }
            int tickerId = 62;
            int gap;
            if (cursorIndex >= progress && cursorIndex < 7) {
                gap = super.width;
            } else {
                tickerId = 24 + cursorIndex;
                gap = 10;
            }
            int spacing = measureEntry(tickerId) + gap;
            for (int tickerX = -(tick - inputTimer << 1) % (spacing << 1) - spacing; tickerX < super.width; tickerX += spacing) {
                drawBadge(graphics, tickerId, tickerX, 31, -1, -1, 8);
            }
            graphics.setClip(0, 0, super.width, super.height);
            fillGradientColumns(graphics, 11, 17, borderColorA, borderColorB);
            fillGradientColumns(graphics, 9, 1, borderColorA, borderColorB);
            fillGradientColumns(graphics, 29, 1, borderColorA, borderColorB);
            int nameY = super.height - 43 * super.height / 208;
            fillGradientColumns(graphics, nameY - 3, 1, frameColorB, frameColorA);
            fillGradientColumns(graphics, nameY - 1, 11, frameColorB, frameColorA);
            fillGradientColumns(graphics, nameY + 11, 1, frameColorB, frameColorA);
            int cellWidth = 46 * super.width / 210;
            // Cell sizes scale with the screen but never drop below 33x31, and the grid never
            // starts above y=50.
            int cellHeight = 43 * super.height / 238;
            int gridTop = 50 * super.height / 208;
            if (cellWidth < 33) {
                cellWidth = 33;
            }
            if (cellHeight < 31) {
                cellHeight = 31;
            }
            if (gridTop < 50) {
                gridTop = 50;
            }
            this.ammoIcon.mirrored = false;
            for (int cell = 0; cell < 8; cell++) {
                // A 4x2 grid. Cell index bits 0-1 pick the column and bit 2 picks the row. The
                // grid is right-aligned 3 pixels from the edge.
                int cellX = super.width - 4 * cellWidth - 3 + (cell & 3) * cellWidth;
                int cellY = gridTop + (cell >> 2) * cellHeight;
                graphics.setClip(cellX, cellY, 26, 26);
                this.ammoIcon.frame = cell;
                if (cell == cursorIndex) {
                    // Cell 7 shows the frame chosen in auxPhase when it is selected.
                    if (cell == 7) {
                        this.ammoIcon.frame = subMenuIndex;
                    }
                    fillGradientRows(graphics, cellY, 26, tileSelA, tileSelB);
                } else {
                    fillGradientRows(graphics, cellY, 26, tileA, tileB);
                }
                this.ammoIcon.frames = frameNormal;
                if (cell >= progress && cell < 7) {
                    this.ammoIcon.frames = frameDim;
                }
                this.ammoIcon.update();
                this.ammoIcon.draw(graphics, cellX + 1, cellY + 1);
                this.ammoIcon.frames = frameNormal;
                // A selected locked cell gets overlay frame 8 over the dimmed icon.
                if (cell >= progress && cell < 7 && cell == cursorIndex) {
                    this.ammoIcon.frame = 8;
                    this.ammoIcon.update();
                    this.ammoIcon.draw(graphics, cellX + 1, cellY + 1);
                }
                graphics.setClip(0, 0, super.width, super.height);
                graphics.setColor(outlineColor);
                graphics.drawRect(cellX - 1, cellY - 1, 27, 27);
                graphics.drawRect(cellX, cellY, 27, 27);
                graphics.setColor(16777215);
                graphics.drawRect(cellX, cellY, 25, 25);
                if (cell == cursorIndex && (tick & 7) >= 3) {
                    graphics.setColor(16777215);
                    graphics.drawRect(cellX, cellY, 25, 25);
                    graphics.drawRect(cellX - 1, cellY - 1, 27, 27);
                }
            }
            int nameId = 61;
            if (cursorIndex < progress || cursorIndex == 7) {
                nameId = 24 + cursorIndex;
            }
            int nameFont = 1;
            if (measureText(labels[nameId], 1, true) > super.width - 40) {
                nameFont = 0;
            }
            drawText(graphics, labels[nameId], super.width - measureText(labels[nameId], nameFont, true) - 30, nameY, nameFont, 0);
            int titleFont = 1;
            if (measureText(labels[37], 1, true) > super.width - 4) {
                titleFont = 0;
            }
            drawText(graphics, labels[37], super.width - measureText(labels[37], titleFont, true) >> 1, 15, titleFont, 4);
            // The selected fighter is previewed only when unlocked.
            if (cursorIndex < progress) {
                Sprite sprite = playerA.sprite;
                sprite.mirrored = false;
                int shadowX = sprite.screenX - 10;
                int shadowY = anchorY(sprite.y, sprite.boxHeight, sprite.anchor) + 43;
                graphics.setClip(0, 0, super.width, super.height);
                graphics.drawImage(pointer, shadowX, shadowY, 0);
                sprite.paint(graphics);
            }
            if (resultState != 0) {
                graphics.setClip(0, 0, super.width, super.height);
                graphics.setColor(0);
                int shadeBottom = super.height - 16;
                if (topMargin > 20) {
                    shadeBottom -= 5;
                }
                for (int lineY = 0; lineY < shadeBottom; lineY += 2) {
                    graphics.fillRect(0, lineY, super.width, 1);
                }
                int messageId = 100;
                if (resultState == 2) {
                    messageId = 13;
                }
                if (resultState == 3) {
                    messageId = 95;
                }
                int textY;
                if ((textY = 64 * super.height / 208) < 64) {
                    textY = 64;
                }
                int lineGap = 10 * super.height / 208;
                if (!drawBadge(graphics, messageId, 15, textY, super.width - 30, lineGap, -1) && (super.okPressed || super.firePressed)) {
                    if (mode == 2) {
                        soundB.play();
                    }
                    resetInput();
                    pressWait = 0;
                    // Message state 3 moves to 4. Any other state closes the message.
                    if (resultState == 3) {
                        resultState = 4;
                    } else {
                        resultState = 0;
                    }
                }
            }
        } else if (super.screen == 25) {
            drawBackdrop(graphics, -1, -1, 3);
        } else if (super.screen == 24) {
            drawBackdrop(graphics, -1, -1, 1);
        } else if (super.screen == 13) {
            // main menu
            drawBackdrop(graphics, 36, 10, 1);
            int spacing = measureEntry(53 + cursorIndex) + super.width;
            int tickerX = -(tick - inputTimer << 1) % (spacing << 1) - spacing;
            int tickerY = super.height - 25;
            if (topMargin > 20) {
                tickerY -= 10;
            }
            for (; tickerX < super.width; tickerX += spacing) {
                drawBadge(graphics, 53 + cursorIndex, tickerX, tickerY, 0, -1, -1);
            }
            int lineHeight;
            if ((lineHeight = 12 * super.height / 208) < 12) {
                lineHeight = 12;
            }
            int itemY;
            // The menu never overlaps the logo image above it.
            if ((itemY = 84 * super.height / 208 - ((lineHeight - 12) * 8 >> 1)) < 10 + backdropTop.getHeight()) {
                itemY = backdropTop.getHeight() + 10;
            }
            if (topMargin > 20) {
                itemY += 26;
            }
            // Short screens tighten the menu so all 8 items fit.
            if (super.height < 200) {
                itemY -= 5;
                lineHeight -= 2;
            }
            for (int item = 0; item < 8; item++) {
                int style = 0;
                if (item == cursorIndex) {
                    graphics.setClip(0, 0, super.width, super.height);
                    fillGradientColumns(graphics, itemY - 1, 11, borderColorA, borderColorB);
                    if (super.height >= 200) {
                        fillGradientColumns(graphics, itemY - 3, 1, borderColorA, borderColorB);
                        fillGradientColumns(graphics, itemY + 11, 1, borderColorA, borderColorB);
                    }
                    style = 4;
                }
                if ((tick & 7) < 5 || item != cursorIndex) {
                    int font = 1;
                    if (measureText(labels[45 + item], 1, true) > super.width - 4) {
                        font = 0;
                    }
                    drawText(graphics, labels[45 + item], super.width - measureText(labels[45 + item], font, true) >> 1, itemY, font, style);
                }
                itemY += lineHeight;
            }
        } else if (super.screen == 19) {
            if (cursorIndex != 3) {
                drawBackdrop(graphics, 36, 22, 3);
                int spacing = measureEntry(81 + cursorIndex) + super.width;
                int tickerX = -(tick - inputTimer << 1) % (spacing << 1) - spacing;
                int tickerY = super.height - 25;
                if (topMargin > 20) {
                    tickerY -= 10;
                }
                for (; tickerX < super.width; tickerX += spacing) {
                    drawBadge(graphics, 81 + cursorIndex, tickerX, tickerY, -1, -1, -1);
                }
                int lineHeight;
                if ((lineHeight = 12 * super.height / 208) < 12) {
                    lineHeight = 12;
                }
                int itemY = 100 * super.height / 208 - ((lineHeight - 12) * 8 >> 1);
                for (int item = 0; item < 2; item++) {
                    int style = 0;
                    if (item == cursorIndex) {
                        graphics.setClip(0, 0, super.width, super.height);
                        fillGradientColumns(graphics, itemY - 1, 11, borderColorA, borderColorB);
                        fillGradientColumns(graphics, itemY - 3, 1, borderColorA, borderColorB);
                        fillGradientColumns(graphics, itemY + 11, 1, borderColorA, borderColorB);
                        style = 4;
                    }
                    if ((tick & 7) < 5 || item != cursorIndex) {
                        drawBadge(graphics, 78 + item, 0, itemY, super.width, -1, style);
                    }
                    itemY += lineHeight;
                }
            } else {
                drawBackdrop(graphics, 14, 15, 3);
                // Phase 3 sets pressWait to -1 while its text is shown.
                pressWait = -1;
                drawBadge(graphics, 11, 20, 85 * super.height / 208, super.width - 40, 10, -1);
            }
            graphics.setClip(0, 0, super.width, super.height);
            fillGradientColumns(graphics, 11, 17, borderColorA, borderColorB);
            fillGradientColumns(graphics, 9, 1, borderColorA, borderColorB);
            fillGradientColumns(graphics, 29, 1, borderColorA, borderColorB);
            drawBadge(graphics, 46, 0, 15, super.width, -1, 4);
        } else if (super.screen == 12) {
            drawBackdrop(graphics, 14, 15, 0);
            int bannerY = super.height / 3;
            graphics.drawImage(backdropTop, super.width - backdropTop.getWidth() >> 1, bannerY + 30 * super.height / 208, 0);
            fillGradientColumns(graphics, bannerY, 13, borderColorA, borderColorB);
            fillGradientColumns(graphics, bannerY - 2, 1, borderColorA, borderColorB);
            fillGradientColumns(graphics, bannerY + 14, 1, borderColorA, borderColorB);
            int font = 1;
            int style = 0;
            boolean fits = true;
            if (measureText(labels[44], 1, true) > super.width - 4) {
                font = 0;
            }
            // If even font 0 is too wide, the second backdrop text switches to font 2 with style
            // 16 and moves up a pixel.
            if (measureText(labels[44], 0, true) > super.width - 4) {
                font = 2;
                fits = false;
                style = 16;
                bannerY--;
            }
            drawText(graphics, labels[44], super.width - measureText(labels[44], font, fits) >> 1, bannerY + 2, font, style);
        } else if (super.screen == 11) {
            // language selection with flags
            int entry = language << 2;
            drawBackdrop(graphics, -1, -1, 0);
            graphics.setClip(0, 0, super.width, super.height);
            graphics.drawImage(backdrop2, 0, super.height - topMargin, 0);
            int softKeyY = super.height - 13;
            int margin = 5;
            if (topMargin > 20) {
                softKeyY -= 5;
                margin = 9;
            }
            // The right soft key only appears when a previous language exists (previousLanguage is
            // not -1).
            if (this.previousLanguage != -1) {
                String rightLabel = langNames[entry + 3];
                drawText(graphics, rightLabel, super.width - measureText(rightLabel, 2, false) - margin, softKeyY, 2, 16);
            }
            drawText(graphics, langNames[entry + 2], margin, softKeyY, 2, 16);
            graphics.setClip(0, 0, super.width, super.height);
            fillGradientColumns(graphics, 30, 13, borderColorA, borderColorB);
            fillGradientColumns(graphics, 28, 1, borderColorA, borderColorB);
            fillGradientColumns(graphics, 44, 1, borderColorA, borderColorB);
            // Six flags in a 3x2 grid. 148 is the width used to centre the row of small flags, and
            // 220 is used for the large ones.
            int flagX = super.width - 148 >> 1;
            int flagY = super.height * 64 / 208;
            if (super.height < 200) {
                flagY += 10;
            }
            int flagWidth = 44;
            int flagHeight = 24;
            if (topMargin > 20) {
                flagWidth = 66;
                flagHeight = 36;
                flagX = super.width - 220 >> 1;
            }
            int flagGap = super.height * 8 / 208;
            graphics.setColor(279952);
            graphics.fillRect(flagX, flagY, flagWidth, flagHeight);
            graphics.setColor(16646155);
            graphics.fillRect(flagX + (flagWidth + flagGap), flagY, flagWidth, flagHeight);
            graphics.drawLine(flagX, flagY, flagX + flagWidth - 1, flagY + flagHeight - 1);
            graphics.drawLine(flagX + 1, flagY, flagX + flagWidth - 1, flagY + flagHeight - 2);
            graphics.drawLine(flagX, flagY + 1, flagX + flagWidth - 2, flagY + flagHeight - 1);
            graphics.drawLine(flagX, flagY + flagHeight - 1, flagX + flagWidth - 1, flagY);
            graphics.drawLine(flagX + 1, flagY + flagHeight - 1, flagX + flagWidth - 1, flagY + 1);
            graphics.drawLine(flagX, flagY + flagHeight - 2, flagX + flagWidth - 2, flagY);
            graphics.fillRect(flagX + (flagWidth + flagGap << 1), flagY, flagWidth, flagHeight);
            for (int column = 0; column < 3; column++) {
                graphics.fillRect(flagX + (flagWidth + flagGap) * column, flagY + flagHeight + flagGap, flagWidth, flagHeight);
            }
            graphics.setColor(0);
            graphics.fillRect(flagX + (flagWidth + flagGap), flagY, flagWidth, flagHeight / 3);
            graphics.setColor(16766208);
            graphics.fillRect(flagX + (flagWidth + flagGap), flagY + flagHeight * 2 / 3, flagWidth, flagHeight / 3);
            graphics.fillRect(flagX, flagY + flagHeight + flagGap + (flagHeight >> 2), flagWidth, flagHeight >> 1);
            graphics.setColor(3243552);
            graphics.fillRect(flagX + flagWidth + flagGap, flagY + flagHeight + flagGap, flagWidth * 2 / 5, flagHeight);
            graphics.fillRect(flagX + (flagWidth + flagGap << 1), flagY + flagHeight + flagGap, flagWidth / 3, flagHeight);
            graphics.setColor(16777215);
            graphics.drawLine(flagX, flagY + 2, flagX + flagWidth - 3, flagY + flagHeight - 1);
            graphics.drawLine(flagX + 2, flagY, flagX + flagWidth - 1, flagY + flagHeight - 3);
            graphics.drawLine(flagX + 2, flagY + flagHeight - 1, flagX + flagWidth - 1, flagY + 2);
            graphics.drawLine(flagX, flagY + flagHeight - 3, flagX + flagWidth - 3, flagY);
            graphics.fillRect(flagX, flagY + (flagHeight >> 1) - 3, flagWidth, 1);
            graphics.fillRect(flagX, flagY + (flagHeight >> 1) + 3, flagWidth, 1);
            graphics.fillRect(flagX + (flagWidth >> 1) - 3, flagY, 1, flagHeight);
            graphics.fillRect(flagX + (flagWidth >> 1) + 3, flagY, 1, flagHeight);
            graphics.fillRect(flagX + (flagWidth + flagGap << 1) + flagWidth / 3, flagY + flagHeight + flagGap, flagWidth / 3, flagHeight);
            graphics.fillRect(flagX + (flagWidth + flagGap << 1) + flagWidth / 3, flagY, flagWidth / 3, flagHeight);
            graphics.setColor(279952);
            graphics.fillRect(flagX + (flagWidth + flagGap << 1), flagY, flagWidth / 3, flagHeight);
            graphics.setColor(16646155);
            graphics.fillRect(flagX, flagY + (flagHeight >> 1) - 2, flagWidth, 5);
            graphics.fillRect(flagX + (flagWidth >> 1) - 2, flagY, 5, flagHeight);
            // Cuts small symbols out of backdropTop by clipping to them. The offsets depend on the
            // flag size.
            if (topMargin > 20) {
                graphics.setClip(flagX + 18, flagY + flagHeight + flagGap + (flagHeight - 8 >> 1), 8, 8);
                graphics.drawImage(backdropTop, flagX + 5, flagY + flagHeight + flagGap + (flagHeight - 8 >> 1), 0);
                graphics.setClip(flagX + flagWidth + flagGap + 20, flagY + flagHeight + flagGap + (flagHeight - 13 >> 1), 13, 13);
                graphics.drawImage(backdropTop, flagX + flagWidth + flagGap + 20, flagY + flagHeight + flagGap + (flagHeight - 13 >> 1), 0);
            } else {
                graphics.setClip(flagX + 8, flagY + flagHeight + flagGap + (flagHeight - 8 >> 1), 8, 8);
                graphics.drawImage(backdropTop, flagX - 5, flagY + flagHeight + flagGap + (flagHeight - 8 >> 1), 0);
                graphics.setClip(flagX + flagWidth + flagGap + 10, flagY + flagHeight + flagGap + (flagHeight - 13 >> 1), 13, 13);
                graphics.drawImage(backdropTop, flagX + flagWidth + flagGap + 10, flagY + flagHeight + flagGap + (flagHeight - 13 >> 1), 0);
            }
            graphics.setClip(0, 0, super.width, super.height);
            graphics.setColor(16777215);
            if ((tick & 7) < 4) {
                // language runs 0-5. The remainder by 3 gives the column and division by 3 gives
                // the row.
                int selectedX = flagX + (flagWidth + flagGap) * (language % 3);
                int selectedY = flagY + (flagHeight + flagGap) * (language / 3);
                graphics.drawRect(selectedX - 2, selectedY - 2, flagWidth + 3, flagHeight + 3);
                graphics.drawRect(selectedX - 1, selectedY - 1, flagWidth + 1, flagHeight + 1);
            }
            int arrowLeftX = super.width - 130 >> 1;
            int arrowY = super.height * 140 / 208;
            if (super.height < 200) {
                arrowY += 15;
            }
            graphics.setClip(arrowLeftX, arrowY, 8, 7);
            graphics.drawImage(backdropTop, arrowLeftX, arrowY - 13, 0);
            int arrowRightX = (super.width + 130 >> 1) - 8;
            graphics.setClip(arrowRightX, arrowY, 8, 7);
            graphics.drawImage(backdropTop, arrowRightX - 8, arrowY - 13, 0);
            int titleFont = 1;
            String title = langNames[entry + 1];
            if (measureText(title, 1, true) > super.width - 4) {
                titleFont = 0;
            }
            drawText(graphics, title, super.width - measureText(title, titleFont, true) >> 1, 32, titleFont, 4);
            String languageName = langNames[entry];
            drawText(graphics, languageName, super.width - measureText(languageName, 1, true) >> 1, arrowY - 1, 1, 0);
        } else if (super.screen != 4 && super.screen != 8) {
            if (super.screen == 5) {
                int scroll;
                // Scenery slides in 10 pixels per tick and settles after 25 ticks.
                if ((scroll = (25 - tick) * 10) < 0) {
                    scroll = 0;
                }
                drawScenery(graphics, scroll, scroll);
                drawHorizonBands(graphics, scroll);
                graphics.setClip(0, 0, super.width, super.height - topMargin);
                Sprite spriteA = playerA.sprite;
                Sprite spriteB = playerB.sprite;
                int shadowAX = spriteA.screenX - 10;
                int shadowY = anchorY(spriteA.y, spriteA.boxHeight, spriteA.anchor) + 43 + scroll;
                graphics.drawImage(pointer, shadowAX, shadowY, 0);
                int shadowBX = spriteB.screenX - 10;
                graphics.drawImage(pointer, shadowBX, shadowY, 0);
                spriteA.draw(graphics, 0, scroll);
                spriteB.draw(graphics, 0, scroll);
                drawLayers(graphics, scroll);
                int hudSlide;
                // HUD slides in 6 pixels per tick from above, for 35 ticks.
                if ((hudSlide = (35 - tick) * 6) < 0) {
                    hudSlide = 0;
                }
                drawHud(graphics, -hudSlide);
                drawStatus(graphics, scroll, false);
            } else if (super.screen == 9) {
                int scroll;
                if ((scroll = (25 - tick) * 10) < 0) {
                    scroll = 0;
                }
                drawScenery(graphics, scroll, scroll);
                drawHorizonBands(graphics, scroll);
                graphics.setClip(0, 0, super.width, super.height - topMargin);
                Sprite sprite = playerA.sprite;
                int shadowX = sprite.screenX - 10;
                int shadowY = anchorY(sprite.y, sprite.boxHeight, sprite.anchor) + 43 + scroll;
                graphics.drawImage(pointer, shadowX, shadowY, 0);
                sprite.draw(graphics, 0, scroll);
                drawLayers(graphics, scroll);
                drawStatus(graphics, scroll, true);
            } else if (super.screen == 6) {
                // round intro banner
                drawScenery(graphics, 0, 0);
                graphics.setClip(0, 0, super.width, super.height - topMargin);
                Sprite spriteA = playerA.sprite;
                Sprite spriteB = playerB.sprite;
                int shadowAX = spriteA.screenX - 10;
                int shadowY = anchorY(spriteA.y, spriteA.boxHeight, spriteA.anchor) + 43;
                graphics.drawImage(pointer, shadowAX, shadowY, 0);
                int shadowBX = spriteB.screenX - 10;
                graphics.drawImage(pointer, shadowBX, shadowY, 0);
                spriteA.draw(graphics, 0, 0);
                spriteB.draw(graphics, 0, 0);
                drawLayers(graphics, 0);
                drawHud(graphics, 0);
                int bannerY = (super.height - 29 >> 1) - 30;
                // White stripe grows 32 pixels per tick from tick 20, then shrinks from tick 104
                // until it is gone at 112.
                if (tick > 20) {
                    int stripe = (tick - 20) * 32;
                    if (tick > 104) {
                        stripe = (112 - tick) * 32;
                    }
                    if (stripe > super.width) {
                        stripe = super.width;
                    }
                    if (stripe < 0) {
                        stripe = 0;
                    }
                    graphics.setClip(0, 0, super.width, super.height);
                    graphics.setColor(16777215);
                    graphics.fillRect(super.width - stripe, bannerY - 2, stripe, 35);
                    if (tick >= 30 && tick < 76) {
                        int bannerX = super.width - 115 >> 1;
                        // The banner is revealed in four widening clips, every 2 ticks from tick
                        // 30, then shown in full at 38.
                        if (tick >= 30) {
                            graphics.setClip(bannerX, bannerY, 25, super.height);
                        }
                        if (tick >= 32) {
                            graphics.setClip(bannerX, bannerY, 46, super.height);
                        }
                        if (tick >= 34) {
                            graphics.setClip(bannerX, bannerY, 69, super.height);
                        }
                        if (tick >= 36) {
                            graphics.setClip(bannerX, bannerY, 90, super.height);
                        }
                        if (tick >= 38) {
                            graphics.setClip(0, 0, super.width, super.height);
                        }
                        drawRects(graphics, bannerA, bannerX, bannerY);
                        drawMessage(graphics, bannerX, bannerY, 144);
                        graphics.setClip(0, 0, super.width, super.height);
                        if (tick > 46 && tick < 72) {
                            // one marker per round, shrinking into place
                            int scale = (56 - tick) * 3;
                            int rounds = this.roundNumber;
                            // Markers sit 16 pixels apart and are centred on the screen.
                            int halfRow = (rounds - 1) * 16 >> 1;
                            int markX = (super.width >> 1) - halfRow;
                            if (scale < 1) {
                                scale = 1;
                            }
                            if (scale < 24) {
                                for (int mark = 0; mark < rounds; mark++) {
                                    int markWidth = 10 * scale;
                                    int markHeight = 30 * scale;
                                    int border = scale << 1;
                                    int markLeft = markX - (markWidth >> 1);
                                    int markTop = bannerY + 32 - (markHeight >> 1);
                                    graphics.setColor(48127);
                                    graphics.fillRect(markLeft, markTop, markWidth, markHeight);
                                    graphics.setColor(16777215);
                                    graphics.fillRect(markLeft - border, markTop - border, border, markHeight + (border << 1));
                                    graphics.fillRect(markLeft + markWidth, markTop - border, border, markHeight + (border << 1));
                                    graphics.fillRect(markLeft, markTop - border, markWidth, border);
                                    graphics.fillRect(markLeft, markTop + markHeight, markWidth, border);
                                    markX += 16;
                                }
                            }
                        }
                    }
                    graphics.setClip(0, 0, super.width, super.height);
                    if (tick >= 86 && tick < 104) {
                        // soundPlayed makes the banner sound play only once per banner.
                        if (!soundPlayed && mode == 2) {
                            soundPlayed = true;
                            soundC.play();
                        }
                        // The banner's rectangles flicker, shown for 2 ticks out of every 4.
                        if ((tick & 3) <= 1) {
                            drawRects(graphics, bannerB, super.width - 115 >> 1, bannerY);
                        }
                        drawMessage(graphics, super.width - 115 >> 1, bannerY, 64);
                    }
                }
                drawStatus(graphics, 0, false);
                // The blinking prompt only appears while both fighters have a non-zero level.
                if (playerA.level != 0 && playerB.level != 0 && (tick & 0xf) <= 7) {
                    if (topMargin < 20) {
                        drawBadge(graphics, 3, 0, super.height - hudOffset2 - 1, super.width, -1, -1);
                    } else {
                        drawBadge(graphics, 3, 0, super.height - hudOffset2 - 3, super.width, -1, -1);
                    }
                }
            } else if (super.screen == 27) {
                drawScenery(graphics, 0, 0);
                graphics.setClip(0, 0, super.width, super.height - topMargin);
                Sprite spriteA = playerA.sprite;
                Sprite spriteB = playerB.sprite;
                int shadowAX = spriteA.screenX - 10;
                int shadowY = anchorY(spriteA.y, spriteA.boxHeight, spriteA.anchor) + 43;
                graphics.drawImage(pointer, shadowAX, shadowY, 0);
                int shadowBX = spriteB.screenX - 10;
                graphics.drawImage(pointer, shadowBX, shadowY, 0);
                spriteA.draw(graphics, 0, 0);
                spriteB.draw(graphics, 0, 0);
                drawLayers(graphics, 0);
                drawHud(graphics, 0);
                int bannerY = (super.height - 29 >> 1) - 30;
                if (tick > 20) {
                    int stripe = (tick - 20) * 32;
                    // Shorter timing than screen 6: the stripe closes from tick 54 and is gone at 60,
                    // when the intro ends.
                    if (tick > 54) {
                        stripe = (60 - tick) * 32;
                    }
                    if (stripe > super.width) {
                        stripe = super.width;
                    }
                    if (stripe < 0) {
                        stripe = 0;
                    }
                    graphics.setClip(0, 0, super.width, super.height);
                    graphics.setColor(16777215);
                    graphics.fillRect(super.width - stripe, bannerY - 2, stripe, 35);
                    graphics.setClip(0, 0, super.width, super.height);
                    if (tick >= 32 && tick < 48) {
                        if (!soundPlayed && mode == 2) {
                            soundPlayed = true;
                            soundC.play();
                        }
                        if ((tick & 3) <= 1) {
                            drawRects(graphics, bannerB, super.width - 115 >> 1, bannerY);
                        }
                        drawMessage(graphics, super.width - 115 >> 1, bannerY, 64);
                    }
                }
                drawStatus(graphics, 0, false);
                if (playerA.level != 0 && playerB.level != 0 && (tick & 0xf) <= 7) {
                    if (topMargin < 20) {
                        drawBadge(graphics, 3, 0, super.height - hudOffset2 - 1, super.width, -1, -1);
                    } else {
                        drawBadge(graphics, 3, 0, super.height - hudOffset2 - 3, super.width, -1, -1);
                    }
                }
            } else if (super.screen == 7) {
                // fight in progress
                int shake = 0;
                // Shake counts down once per frame.
                if (countdown > 0) {
                    countdown--;
                    shake = countdown;
                }
                int liftA = 0;
                int liftB = 0;
                // A fighter above y=124 raises the view by a sixth of its height. The larger lift
                // of the two is used, added to the shake.
                if (playerA.sprite.screenY < 124 && (liftA = (124 - playerA.sprite.screenY) / 6) < 0) {
                    liftA = 0;
                }
                if (playerB.sprite.screenY < 124 && (liftB = (124 - playerB.sprite.screenY) / 6) < 0) {
                    liftB = 0;
                }
                int offset;
                if (liftA > liftB) {
                    offset = shake + liftA;
                } else {
                    offset = shake + liftB;
                }
                drawScenery(graphics, offset, 0);
                graphics.setClip(0, 0, super.width, super.height - topMargin);
                Sprite spriteA = playerA.sprite;
                Sprite spriteB = playerB.sprite;
                int shadowAX = spriteA.screenX - 10;
                int shadowY = anchorY(spriteA.y, spriteA.boxHeight, spriteA.anchor) + 43 + offset;
                graphics.drawImage(pointer, shadowAX, shadowY, 0);
                int shadowBX = spriteB.screenX - 10;
                // At matchType 7, the second shadow only shows while that fighter is grounded.
                if (playerB.grounded || progress < 7) {
                    graphics.drawImage(pointer, shadowBX, shadowY, 0);
                }
                // Draw order swaps by state so that the fighter in front is drawn last.
                if (playerB.state > 24) {
                    if (playerA.grounded) {
                        spriteA.draw(graphics, 0, offset);
                    }
                    if (playerB.grounded) {
                        spriteB.draw(graphics, 0, offset);
                    }
                } else {
                    if (playerB.grounded) {
                        spriteB.draw(graphics, 0, offset);
                    }
                    if (playerA.grounded) {
                        spriteA.draw(graphics, 0, offset);
                    }
                }
                // Each effect waits until its delay has counted down to zero.
                if (effectActiveA && leftOffsetA <= 0) {
                    effectG.paint(graphics);
                }
                if (effectActiveB && angleA <= 0) {
                    effectH.paint(graphics);
                }
                if (effectActiveC && rightOffsetA <= 0) {
                    effectI.paint(graphics);
                }
                if (fellTwo && leftOffsetB <= 0) {
                    effectA2.paint(graphics);
                }
                if (flagH && angleB <= 0) {
                    effectB2.paint(graphics);
                }
                if (flagI && rightOffsetB <= 0) {
                    effectC.paint(graphics);
                }
                if (flagD && flagDTimer <= 0) {
                    burstLeft.paint(graphics);
                }
                if (flagE && angleC <= 0) {
                    burstMid.paint(graphics);
                }
                if (fellOne && rightOffsetC <= 0) {
                    burstRight.paint(graphics);
                }
                if (altGroupStarted && altLeftOffset <= 0) {
                    altShieldLeft.paint(graphics);
                }
                if (altGroupBStarted && altAngle <= 0) {
                    altShieldMid.paint(graphics);
                }
                if (altGroupCStarted && altRightOffset <= 0) {
                    altShieldRight.paint(graphics);
                }
                if (leftHitFlash) {
                    effectA.paint(graphics);
                }
                if (leftKickFlash) {
                    this.effectB.paint(graphics);
                }
                if (rightHitFlash) {
                    cancelButton.paint(graphics);
                }
                if (rightKickFlash) {
                    effectD.paint(graphics);
                }
                drawLayers(graphics, offset);
                drawHud(graphics, 0);
                drawStatus(graphics, 0, false);
                if (shaking) {
                    if (playerA.state == 22 || playerB.state == 22) {
                        actionPanel.paint(graphics);
                    }
                    if (flashing) {
                        int bannerY = (super.height - 29 >> 1) - 30;
                        int stripe = bannerTimer * 32;
                        if (bannerTimer > 32) {
                            stripe = (40 - bannerTimer) * 32;
                        }
                        if (stripe > super.width) {
                            stripe = super.width;
                        }
                        if (stripe < 0) {
                            stripe = 0;
                        }
                        graphics.setClip(0, 0, super.width, super.height);
                        graphics.setColor(16777215);
                        graphics.fillRect(super.width - stripe, bannerY - 2, stripe, 35);
                        if (bannerTimer >= 8 && bannerTimer <= 32) {
                            if ((bannerTimer & 3) <= 1) {
                                drawRects(graphics, bannerC, super.width - 115 >> 1, bannerY + 2);
                            }
                            drawMessage(graphics, super.width - 115 >> 1, bannerY + 2, 143);
                        }
                    }
                }
                if (flagU && delay > 8 && delay < 80) {
                    int bannerY = (super.height - 29 >> 1) - 30;
                    int stripe;
                    if ((stripe = (delay - 8) * 32) > super.width) {
                        stripe = super.width;
                    }
                    if (stripe < 0) {
                        stripe = 0;
                    }
                    graphics.setClip(0, 0, super.width, super.height);
                    graphics.setColor(16777215);
                    graphics.fillRect(super.width - stripe, bannerY, stripe, 36);
                    if (delay >= 24 && delay <= 56) {
                        if ((delay & 7) <= 4) {
                            drawRects(graphics, bannerG, super.width - 115 >> 1, bannerY + 8);
                        }
                        drawMessage(graphics, super.width - 115 >> 1, bannerY + 8, 8);
                    }
                }
                if (fightTimer > 0 && playerA.level == 0) {
                    int bannerY = (super.height - 29 >> 1) - 30;
                    int stripe;
                    if ((stripe = (fightTimer - 30) * 25) > super.width) {
                        stripe = super.width;
                    }
                    graphics.setClip(0, 0, super.width, super.height);
                    graphics.setColor(16777215);
                    // After tick 56 the stripe shrinks 25 pixels per tick until 76.
                    if (fightTimer > 56 && (stripe = (76 - fightTimer) * 25) > super.width) {
                        stripe = super.width;
                    }
                    if (stripe > 0) {
                        graphics.fillRect(0, bannerY, stripe, 36);
                    }
                    if (fightTimer >= 40 && fightTimer < 68) {
                        if ((fightTimer & 7) <= 4) {
                            if (bonusRound) {
                                // A health of 256 appears to be full health and selects the wider
                                // banner.
                                if (playerA.health == 256) {
                                    drawRects(graphics, bannerF, super.width - 169 >> 1, bannerY + 3);
                                } else {
                                    drawRects(graphics, bannerD, super.width - 115 >> 1, bannerY + 5);
                                }
                            } else {
                                drawRects(graphics, bannerE, super.width - 115 >> 1, bannerY + 5);
                            }
                        }
                        if (bonusRound) {
                            if (playerA.health == 256) {
                                drawMessage(graphics, super.width - 169 >> 1, bannerY + 3, 142);
                            } else {
                                drawMessage(graphics, super.width - 115 >> 1, bannerY + 5, 140);
                            }
                        } else {
                            drawMessage(graphics, super.width - 115 >> 1, bannerY + 5, 141);
                        }
                    }
                }
                if (blinking && knockback <= 0 && gapA >= 0 && bonusRound && (playerA.level == 0 || playerB.level == 0)) {
                    // bonus round tally
                    int rowY = (super.height - 29 >> 1) - 20;
                    if (gapA <= 50 || bonusCount <= 0 || (tick & 7) <= 3) {
                        drawText(graphics, labels[7] + ":", 11, rowY, 1, 0);
                    }
                    String scoreText = Integer.toString(score);
                    drawText(graphics, scoreText, super.width - 11 - measureText(scoreText, 1, true), rowY, 1, 4);
                    rowY += 14;
                    int health = playerA.health;
                    if (displayMode != 47) {
                        if (bonusCount <= 0) {
                            if (playerA.health <= 0 || (tick & 7) <= 3) {
                                drawText(graphics, labels[6] + ":", 11, rowY, 1, 0);
                            }
                            // percent looks like a 256-based fraction, shown as 0-100. Example:
                            // 128 shows 50.
                            String percentText = Integer.toString(percent * 100 >> 8);
                            drawText(graphics, percentText, super.width - 11 - measureText(percentText, 1, true), rowY, 1, 4);
                        } else {
                            drawText(graphics, labels[6] + ":", 11, rowY, 1, 0);
                            drawText(graphics, "0", super.width - 11 - measureText("0", 1, true), rowY, 1, 4);
                        }
                        rowY += 14;
                    } else if (bonusCount <= 0) {
                        health = 0;
                    }
                    if (health > 0 || (tick & 7) <= 3) {
                        drawText(graphics, labels[5] + ":", 11, rowY + 8, 1, 0);
                        String pointsText = Integer.toString(playerA.score);
                        drawText(graphics, pointsText, super.width - 11 - measureText(pointsText, 1, true), rowY + 8, 1, 4);
                    }
                    graphics.setClip(0, 0, super.width, super.height);
                    graphics.setColor(16777215);
                    graphics.fillRect(11, rowY + 2, super.width - 22, 1);
                    graphics.setColor(0);
                    graphics.fillRect(11, rowY + 2 + 1, super.width - 22, 1);
                }
                if (playerA.level != 0 && playerB.level != 0 && (tick & 0xf) <= 7) {
                    if (topMargin < 20) {
                        drawBadge(graphics, 3, 0, super.height - hudOffset2 - 1, super.width, -1, -1);
                    } else {
                        drawBadge(graphics, 3, 0, super.height - hudOffset2 - 3, super.width, -1, -1);
                    }
                }
            } else if (super.screen == 10) {
                int lift = 0;
                if (playerA.sprite.screenY < 124 && (lift = (124 - playerA.sprite.screenY) / 6) < 0) {
                    lift = 0;
                }
                int offset = 0 + lift;
                drawScenery(graphics, offset, 0);
                graphics.setClip(0, 0, super.width, super.height - topMargin);
                Sprite sprite = playerA.sprite;
                int shadowX = sprite.screenX - 10;
                int shadowY = anchorY(sprite.y, sprite.boxHeight, sprite.anchor) + 43 + offset;
                graphics.drawImage(pointer, shadowX, shadowY, 0);
                sprite.draw(graphics, 0, offset);
                drawLayers(graphics, offset);
                drawStatus(graphics, 0, true);
                if (ammoBlinkOn && !ammoAltBlinkOn) {
                    graphics.setClip(0, 0, super.width, super.height);
                    int shadeTop = 0;
                    // Dialogs after index 8 leave the top area clear for the scoreboard.
                    if (dialogIndex > 8) {
                        if ((shadeTop = 70 * super.height / 208) < 70) {
                            shadeTop = 70;
                        }
                        shadeTop -= 24;
                    }
                    graphics.setColor(0);
                    int shadeBottom = super.height - 16;
                    if (topMargin > 20) {
                        shadeBottom -= 5;
                    }
                    for (; shadeTop < shadeBottom; shadeTop += 2) {
                        graphics.fillRect(0, shadeTop, super.width, 1);
                    }
                    // Flag 1 is set only while the dialog is drawn.
                    this.ammoIcon.setFlag(1, true);
                    int textY;
                    if ((textY = 70 * super.height / 208) < 70) {
                        textY = 70;
                    }
                    int lineGap = 9 * super.height / 208;
                    if (!drawBadge(graphics, dialogOffsets[dialogIndex], 15, textY, super.width - 30, lineGap, -1) && (super.okPressed || super.firePressed)) {
                        if (mode == 2) {
                            soundA.play();
                        }
                        resetInput();
                        ammoBlinkOn = false;
                        pressWait = 0;
                    }
                    this.ammoIcon.setFlag(1, false);
                    if (dialogIndex > 8) {
                        drawScoreboard(graphics, 0);
                    }
                    // Returns early so the general shading below does not draw twice.
                    return;
                }
                if (dialogIndex > 8) {
                    drawScoreboard(graphics, 0);
                }
            }
        } else {
            // screens 4 and 8: band opening from the middle
            int bandHeight = tick * 10;
            // Screens taller than 260 open at double speed.
            if (super.height > 260) {
                bandHeight <<= 1;
            }
            if (bandHeight > super.height) {
                bandHeight = super.height;
            }
            graphics.setColor(skyColor);
            graphics.fillRect(0, super.height - bandHeight >> 1, super.width, bandHeight);
            if (bandHeight > 80) {
                drawBadge(graphics, 32, 0, super.height - 8 >> 1, super.width, -1, -1);
            }
        }
        // Flash lasts one frame per count.
        if (flashTimer > 0) {
            flashTimer--;
            graphics.setColor(16777215);
            graphics.setClip(0, 0, super.width, super.height);
            graphics.fillRect(0, 0, super.width, super.height);
        }
        if (ammoBlinkOn) {
            int lineY = 0;
            graphics.setColor(0);
            graphics.setClip(0, 0, super.width, super.height);
            int shadeBottom = super.height - 16;
            if (topMargin > 20) {
                shadeBottom -= 5;
            }
            for (; lineY < shadeBottom; lineY += 2) {
                graphics.fillRect(0, lineY, super.width, 1);
            }
            int boxY = (super.height >> 1) - 10;
            graphics.setClip(0, 0, super.width, super.height);
            fillGradientColumns(graphics, boxY - 3, 15, borderColorA, borderColorB);
            fillGradientColumns(graphics, boxY - 5, 1, borderColorA, borderColorB);
            fillGradientColumns(graphics, boxY + 13, 1, borderColorA, borderColorB);
            int messageId = 9;
            if (ammoAltBlinkOn) {
                messageId = 21;
                // On screen 10, the alternate message depends on dialogIdx.
                if (super.screen == 10) {
                    if (dialogIdx == 13) {
                        messageId = 94;
                    } else {
                        messageId = 66;
                    }
                }
            }
            int font = 1;
            int style = 0;
            boolean fits = true;
            if (measureText(labels[messageId], 1, true) > super.width - 4) {
                font = 0;
            }
            if (measureText(labels[messageId], 0, true) > super.width - 4) {
                font = 2;
                boxY--;
                style = 16;
                fits = false;
            }
            drawText(graphics, labels[messageId], super.width - measureText(labels[messageId], font, fits) >> 1, boxY, font, style);
        }
    }
}
