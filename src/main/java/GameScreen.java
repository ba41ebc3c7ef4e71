import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Obsluga ekranu gry: kolory, czcionki, teksty i ich rysowanie.
 */
public final class GameScreen extends GameCanvas {

    private int hudOffset;
    public Course bcImage;
    public Course backdrop;
    private boolean phaseUp;
    private boolean active;
    private int language;
    private int currentLevel;
    private Image backdropTop;
    private String[] langNames;
    private String[] labels;
    private DataStream textTable;
    private int[] textFlags;
    private int frameCount;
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
    private int horizonY;
    private int sunY;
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
    private Course facesSet;
    private Course activeStyle;
    private Course styleSet;
    private Image groundImage;
    private Image shadowImage;
    private Image dymekImage;
    private Image dymekImageAlt;
    private int farY;
    private int lowerRoadX;
    private int bridgeLeftX;
    private int bridgeLeftY;
    private int hillY;
    private int leftCooldown;
    private int rightCooldown;
    private int ropeLength;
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
    private int countdown;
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
    private Image logoImage;
    private Image titleImage;
    private int hitCount;
    private int blinkSeed;
    private int stageCount;
    private int menuTimer;
    private int soundTimer;
    private int rightKickCooldown;
    private int rightKickFlash;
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
    public int bonusTimer;
    private byte dialogIndex;
    private short stageBonus;
    private int[] dialogOffsets;
    private byte[] stageBonuses;
    private byte[][] stageBonusIds;
    private boolean stageCleared;
    private int particleCount;
    private int editIndex;
    private int editMode;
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
    private int colorBorderA;
    private int colorBorderB;
    private int colorE;
    private int colorF;
    private int colorG;
    private int gradientA;
    private int gradientB;
    private int colorH;
    private int colorI;
    private int colorDeepDark;
    private int tileA;
    private int tileB;
    private int tileSelA;
    private int tileSelB;
    private int frameColorA;
    private int frameColorB;
    private boolean hasExtra;
    private Sound soundMenu;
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

        colorBorderA = dataStream.readInt();
        colorBorderB = dataStream.readInt();
        colorH = dataStream.readInt();
        colorI = dataStream.readInt();
        colorDeepDark = dataStream.readInt();
        tileA = dataStream.readInt();
        tileB = dataStream.readInt();
        tileSelA = dataStream.readInt();
        tileSelB = dataStream.readInt();

        frameColorA = dataStream.readInt();
        frameColorB = dataStream.readInt();

        hudOffset = 15;
        hudOffset2 = 8;
        lineHeight = 9;

        // Screens 240 pixels or taller get larger HUD and line metrics. loadFonts also uses this
        // threshold to widen every glyph by one pixel, so the two must stay in step.
        if (height >= 240) {
            hudOffset = 23;
            hudOffset2 = 10;
            lineHeight = 11;
        }
        // The presence of "text1" alone decides hasExtra; the stream itself is not kept. loadFonts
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
        // Arrays and sprites above are allocated before loadFonts and the panel drawing below run.
        ready = true;

        frameCount = 96;
        backCooldown = 46;

        mode = 1;

        twoPlayer = false;
        hasBonus = true;

        currentLevel = -1;
        chosenSlot = 1;
        colorB2 = 4;

        // language must be set before loadFonts(true), which picks the text table from it.
        language = readSetting(0);

        loadFonts(true);
        rematchFlag = true;


        animations = new Animation[5];

        currentAnimation = -1;


        // The panel is one HUD bar tall: the top half is a gradient from colorE to colorF, the
        // bottom half from colorF to colorG, with a one-pixel white line across the top. With
        // hudOffset 15, each half is 7 rows (15 >> 1), so the last row is not covered by either
        // gradient.
        backdrop2 = createImage(width, hudOffset, "panel");
        Graphics g = backdrop2.getGraphics();
        g.setClip(0, 0, width, hudOffset);
        fillGradientRows(g, 0, hudOffset >> 1, colorE, colorF);
        fillGradientRows(g, hudOffset >> 1, hudOffset >> 1, colorF, colorG);
        g.setColor(16777215);
        g.fillRect(0, 0, width, 1);
        setStage(29);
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
    private void loadFonts(boolean initAssets) {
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
                if (state != 22) {
                    g.setClip(x - 5, 0, maxWidth + 10, height);
                    g.setColor(colorDeepDark);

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
                            if (state == 22) {
                                int badgeY = height - 13;
                                int badgeX = 5;
                                if (hudOffset > 20) {
                                    badgeY -= 5;
                                    badgeX = 9;
                                }
                                drawBadge(g, 77, badgeX, badgeY, width, -1, -1);
                            }
                        }
                        if (firePressed || selectPressed || touchPressed) {
                            if (mode == 2) {
                                soundB.play();
                            }
                            resetKeys();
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
                if (state != 22) {
                    drawText(g, labels[20], width - measureEntry(20) >> 1, boxBottom - 37, 1, 16);
                }
                else if (pressWait >= 1) {
                    int badgeY = height - 13;
                    int badgeX = 5;
                    if (hudOffset > 20) {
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
            if (hudOffset > 20) {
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
}
