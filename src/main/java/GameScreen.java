import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Obsluga ekranu gry: kolory, czcionki, teksty i ich rysowanie.
 */
public final class GameScreen extends GameCanvas {

    private int bottomPanelHeight;
    public Course renderSheet;
    public Course baseFrames;
    private boolean firstRun;
    private boolean helpPending;
    private int language;
    private int previousLanguage;
    private Image screenImage;
    private String[] langNames;
    private String[] labels;
    private DataStream textTable;
    private int[] textFlags;
    private int frameCounter;
    private int swingPos;
    private boolean swingUp;
    private int lineHeight;
    private Image fontImage;
    private byte[] fontWidths;
    private short[] fontOffsets;
    private int smallLineHeight;
    private Image smallFontImage;
    private byte[] smallFontWidths;
    private short[] smallFontOffsets;
    private int stageWidth;
    private int stageHeight;
    public int soundMode;
    private boolean sfxOn;
    private boolean simpleControls;
    private Sprite bgSprite;
    private Sprite hudSprite;
    private Sprite backLayer;
    private Sprite backOverlay;
    private Sprite buttonSprite;
    private Sprite tongueSprite;
    private Sprite birdSprite;
    private Sprite faceSprite;
    private Course faceFrames;
    private Course hurtFaceFrames;
    private Course dimFaceFrames;
    private Image groundImage;
    private Image overlayImage;
    private Image effectsImage;
    private Image trailImage;
    private int groundWidth;
    private int farWidth;
    private int backWidth;
    private int backHeight;
    private int farHeight;
    public int hitStarRightTimer;
    public int hitStarLeftTimer;
    private int groundHeight;
    public int tick;
    public Fighter playerA;
    public Fighter playerB;
    private boolean playerWon;
    private int inputTimer;
    private int mouseX;
    private int mouseY;
    private int backCooldown;
    private boolean countdownPhase;
    private boolean superbOn;
    private boolean hitStarOn;
    private boolean hitStarLeftOn;
    public int combo1;
    public int combo2;
    public int slowMotion;
    public int flashTimer;
    private Sprite hitEffect;
    private Sprite blockEffect;
    private Sprite dustEffect;
    private Sprite sparkEffect;
    private boolean burstRightOn;
    private boolean smokeLeftOn;
    private boolean pauseOn;
    private boolean quitPromptOn;
    private boolean trailLeftOn;
    private boolean trailMidOn;
    private boolean bossVisible;
    private boolean nameAdd;
    private boolean soundFlag;
    private int timeLeft;
    private int clockTick;
    private int scrollPos;
    private int stageBase;
    private int totalScore;
    public int shakeTimer;
    private int hitPopupTimer;
    private int comboPopupTimer;
    private int gap;
    private Sprite burstLeft;
    private Sprite burstMid;
    private Sprite burstRight;
    private Sprite trailLeft;
    private Sprite trailMid;
    private Sprite hpBarSprite;
    private Sprite playerSpriteA;
    private Sprite playerSpriteB;
    private Sprite markerSprite;
    private Image superBarImage;
    private Image emblem;
    private boolean canvasFlag;
    private boolean stepDone;
    private boolean fastTally;
    private int comboEntry;
    private int fragmentIndex;
    private int timeOverTimer;
    private Sprite hitStarLeft;
    private Sprite arrowSprite;
    private Sprite cursorSprite;
    public Sprite dizzyStars;
    private DataStream roundBanner;
    private DataStream fightBanner;
    private DataStream superbBanner;
    private DataStream winBanner;
    private DataStream loseBanner;
    private DataStream perfectBanner;
    private DataStream timeOverBanner;
    private int ammoCount;
    private boolean blinkOn;
    private int blinkTick;
    private int menuTimer;
    private int soundTimer;
    public int hitStarTopTimer;
    private boolean hitStarTopOn;
    public int resultTimer;
    private int altTimerY;
    private int altMaxY;
    private int altVelocity;
    private int altCursorY;
    private int combo3;
    private String comboText;
    public boolean dizzyOn;
    private boolean paused;
    private int nextScreen;
    private Sprite[] flameSprites;
    private int[] flameXs;
    private int[] flameYs;
    private boolean[] flameFlipOn;
    private boolean[] flameOn;
    private Sprite[] specialFx;
    private int[] specialFxXs;
    private int[] specialFxYs;
    private boolean[] specialFxFlipOn;
    private boolean[] specialFxOn;
    private int progIndex;
    public int hitPause;
    private boolean menuOpen;
    private int flashPhase;
    public boolean roundOver;
    public int roundCount;
    private int tallyWait;
    private boolean nameEdit;
    private boolean lockInput;
    private int[] particleVx;
    private int[] particleVy;
    private int[] particleLife;
    private int[] particleX;
    private int[] particleY;
    private int stepTimer;
    private byte stepIndex;
    private short stepCount;
    private int[] stepTextKeys;
    private byte[] tutorialLengths;
    private byte[][] stepMoves;
    private int particleCount;
    private int entryRow;
    private int entryTable;
    private int playerCharacter;
    private int enemyCharacter;
    private int skyColor;
    private int campaignActive;
    private int unlockedCount;
    private int maxLevel;
    private int campaignCharacter;
    private int level;
    private int[] scores;
    private int idleTimer;
    private Image bottomPanel;
    private boolean firstSurvival;
    private Animation[] musicTracks;
    private int currentTrack;
    private int activeIndexB;
    private int textPage;
    private int difficulty;
    private int gradientStep;
    private int menuIndex;
    private StringBuffer nameBuffer;
    private int[] opponentOrder;
    private int roundLength;
    private int backColor;
    private int backTopColor;
    private int backBottomColor;
    private int splashColor;
    private int barLeftColor;
    private int barRightColor;
    private int panelTopColor;
    private int panelMidColor;
    private int panelBottomColor;
    private int loadBarTopColor;
    private int loadBarBottomColor;
    private int dialogTopColor;
    private int dialogBottomColor;
    private int outlineColor;
    private int tileTopColor;
    private int tileBottomColor;
    private int tileSelTopColor;
    private int tileSelBottomColor;
    private int vsBarRightColor;
    private int vsBarLeftColor;
    private boolean multiLanguage;
    private Sound soundCursor;
    private Sound soundSelect;
    public Sound soundHit;
    public Sound soundFall;
    public Sound soundSwing;
    public Sound soundFight;
    public boolean soundPlayed;

    /**
     * Wczytuje kolory, grafiki, czcionki i teksty oraz rysuje panel.
     */
    public final void loadResources() {
        // The reads must follow the order of the values in the "colors" resource; each readInt
        // consumes the next value, so reordering lines shifts every later color.
        DataStream dataStream = loadData("colors");
        backColor = dataStream.readInt();
        backTopColor = dataStream.readInt();
        backBottomColor = dataStream.readInt();
        panelTopColor = dataStream.readInt();
        panelMidColor = dataStream.readInt();
        panelBottomColor = dataStream.readInt();
        loadBarTopColor = dataStream.readInt();
        loadBarBottomColor = dataStream.readInt();
        splashColor = dataStream.readInt();

        // These two values are read and discarded so that the following colors stay aligned with
        // the file layout.
        dataStream.readInt();
        dataStream.readInt();

        barLeftColor = dataStream.readInt();
        barRightColor = dataStream.readInt();
        dialogTopColor = dataStream.readInt();
        dialogBottomColor = dataStream.readInt();
        outlineColor = dataStream.readInt();
        tileTopColor = dataStream.readInt();
        tileBottomColor = dataStream.readInt();
        tileSelTopColor = dataStream.readInt();
        tileSelBottomColor = dataStream.readInt();

        vsBarRightColor = dataStream.readInt();
        vsBarLeftColor = dataStream.readInt();

        bottomPanelHeight = 15;
        smallLineHeight = 8;
        lineHeight = 9;

        // Screens 240 pixels or taller get larger HUD and line metrics. loadTexts also uses this
        // threshold to widen every glyph by one pixel, so the two must stay in step.
        if (height >= 240) {
            bottomPanelHeight = 23;
            smallLineHeight = 10;
            lineHeight = 11;
        }
        // The presence of "text1" alone decides multiLanguage; the stream itself is not kept. loadTexts
        // later uses multiLanguage to map language numbers to text files.
        if ((dataStream = loadData("text1")) == null) {
            multiLanguage = false;
        } else {
            multiLanguage = true;
        }
        renderSheet = createCourse(80, 80, true, "imgBC");
        baseFrames = loadCourse("klatki");
        flameSprites = new Sprite[4];
        flameXs = new int[4];
        flameYs = new int[4];
        flameFlipOn = new boolean[4];
        flameOn = new boolean[4];
        for (int i = 0; i < 4; i++) {
            flameSprites[i] = createSprite("Sp", 0, 0, 100, 100, 1);
        }

        specialFx = new Sprite[4];
        specialFxXs = new int[4];
        specialFxYs = new int[4];
        specialFxFlipOn = new boolean[4];
        specialFxOn = new boolean[4];
        for (int i = 0; i < 4; i++) {
            specialFx[i] = createSprite("Sp", 0, 0, 100, 100, 1);
        }
        opponentOrder = new int[6];
        // Arrays and sprites above are allocated before loadTexts and the panel drawing below run.
        ready = true;

        frameCounter = 96;
        backCooldown = 46;

        soundMode = 1;

        sfxOn = false;
        simpleControls = true;

        previousLanguage = -1;
        playerCharacter = 1;
        enemyCharacter = 4;

        // language must be set before loadTexts(true), which picks the text table from it.
        language = readSetting(0);

        loadTexts(true);
        firstSurvival = true;


        musicTracks = new Animation[5];

        currentTrack = -1;


        // The panel is one HUD bar tall: the top half is a gradient from panelTopColor to panelMidColor, the
        // bottom half from panelMidColor to panelBottomColor, with a one-pixel white line across the top. With
        // bottomPanelHeight 15, each half is 7 rows (15 >> 1), so the last row is not covered by either
        // gradient.
        bottomPanel = createImage(width, bottomPanelHeight, "panel");
        Graphics g = bottomPanel.getGraphics();
        g.setClip(0, 0, width, bottomPanelHeight);
        fillGradientRows(g, 0, bottomPanelHeight >> 1, panelTopColor, panelMidColor);
        fillGradientRows(g, bottomPanelHeight >> 1, bottomPanelHeight >> 1, panelMidColor, panelBottomColor);
        g.setColor(16777215);
        g.fillRect(0, 0, width, 1);
        setScreen(29);
    }

    /**
     * Zapisywanie stanu.
     */
    private void saveState() {

        writeSetting(0, language);
        writeSetting(2, campaignActive);
        writeSetting(3, unlockedCount);
        writeSetting(4, maxLevel);
        writeSetting(5, campaignCharacter);
        for (int i = 0; i < 6; i++) {
            writeSetting(i + 6, scores[i]);
        }
        writeSetting(12, difficulty);

        for (int i = 0; i < 6; i++) {
            writeSetting(i + 13, nameBuffer.charAt(i));
        }
        for (int i = 0; i < 6; i++) {
            writeSetting(i + 19, opponentOrder[i]);
        }
        writeSetting(25, roundLength);
        if (!sfxOn) {
            writeSetting(26, 0);
        } else {
            writeSetting(26, 1);
        }
        if (!simpleControls) {
            writeSetting(27, 0);
        } else {
            writeSetting(27, 1);
        }
        if (!helpPending) {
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
            smallFontImage = loadImage("fontS");
            fontImage = loadImage("font");
            DataStream fontData = loadData("font");

            fontWidths = new byte[256];
            fontOffsets = new short[256];

            for (int i = 0; i < 256; i++) {
                fontWidths[i] = 0;
            }

            int currentGlyphOffset = 0;
            int glyphIndex = 0;
            byte glyphCode;
            // The font data is a list of (character code, width) byte pairs ended by a byte
            // reading as -1. Because bytes are signed, code 255 cannot appear as an entry; it
            // stops the loop. Once masked, glyphIndex is never -1, so only the byte read ends the
            // loop.
            while (glyphIndex != -1 && (glyphCode = fontData.readByte()) != -1) {
                glyphIndex = glyphCode & 0xff;
                fontWidths[glyphIndex] = fontData.readByte();

                if (height >= 240) {
                    fontWidths[glyphIndex]++;
                }
                // Glyphs are stacked vertically in the font image in file order, one lineHeight
                // apart. With lineHeight 9, the third listed glyph starts at row 18.
                fontOffsets[glyphIndex] = (short)currentGlyphOffset;
                currentGlyphOffset += lineHeight;
            }
            DataStream smallFontData = loadData("fontS");

            smallFontWidths = new byte[256];
            smallFontOffsets = new short[256];

            for (int i = 0; i < 256; i++) {
                smallFontWidths[i] = 0;
            }

            int smallGlyphOffset = 0;
            int smallGlyphIndex = 0;
            byte smallGlyphCode;
            while (smallGlyphIndex != -1 && (smallGlyphCode = smallFontData.readByte()) != -1) {
                smallGlyphIndex = smallGlyphCode & 0xff;
                smallFontWidths[smallGlyphIndex] = smallFontData.readByte();

                if (height >= 240) {
                    smallFontWidths[smallGlyphIndex]++;
                }
                smallFontOffsets[smallGlyphIndex] = (short)smallGlyphOffset;
                smallGlyphOffset += smallLineHeight;
            }
            // Space gets a fixed width and an offset far outside the font image. It therefore
            // advances the pen while drawing nothing visible inside the one-row clip.
            fontWidths[32] = 5;
            fontOffsets[32] = 8000;
            smallFontWidths[32] = 3;
            smallFontOffsets[32] = 8000;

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
        if (!multiLanguage) {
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
            int flagsLow = textTable.readByte() & 0xff;

            int key = textTable.readByte() & 0xff;
            // Flags: bits 0-1 are alignment, bits 2-7 the font, and the high byte the letter
            // spacing.
            textFlags[key] = (textTable.readByte() & 0xff) << 8 | flagsLow;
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

        int entryFlags = textFlags[key];
        int entryFont = entryFlags & 0xfc;

        int letterSpacing = entryFlags >> 8;
        String s = labels[key];
        int length = s.length();
        byte[] glyphWidths = fontWidths;
        // Fonts above 4 use the small font's widths, matching drawTextLine.
        if (entryFont > 4) {
            glyphWidths = smallFontWidths;
        }
        int width = letterSpacing * (length - 1);

        int index = 0;
        while (index < length) {
            width += glyphWidths[s.charAt(index) & 0xff];
            index++;
        }
        return width;
    }

    /**
     * Rysuje tekst o danym indeksie; przy pageLines != -1 z zawijaniem
     * i stronicowaniem. Zwraca true, gdy tekst ma kolejna strone.
     */
    private boolean drawEntry(final Graphics g, final int tableIndex, int x, int y, final int maxWidth, final int pageLines, int font) {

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
        final int labelFlags = textFlags[tableIndex];
        final int entryAlign = labelFlags & 0x3;
        if (font == -1) {
            font = (labelFlags & 0xFC);
        }
        final int spacing = labelFlags >> 8;
        final String s = labels[tableIndex];
        int lineStep = lineHeight;
        byte[] widths = fontWidths;
        if (font > 4) {
            lineStep = smallLineHeight;
            widths = smallFontWidths;
        }
        final int length = s.length();
        if (pageLines != -1) {
            int firstVisibleLine = 0;
            int arrowX = 0;
            int boxBottom = 0;
            // Pressing up goes back one page and is clamped at page 0; the key flag is cleared so
            // one press moves only one page.
            if (textPage >= 0) {
                if (upPressed) {
                    upPressed = false;
                    --textPage;
                    if (textPage < 0) {
                        textPage = 0;
                    }
                }
                // Box height is one line pitch (lineStep + 2) per visible line plus 38 for frame
                // and footer. Three lines at lineStep 9 give 3 * 11 + 38 = 71.
                final int boxHeight = pageLines * (lineStep + 2) + 38;
                // Lines before this index are laid out but not drawn, so each page re-wraps from
                // the start of the text.
                firstVisibleLine = textPage * pageLines;
                final int iconX = x + (maxWidth - 28 >> 1);
                // State 22 draws no box or icon; it shows the badge from entry 77 instead of the
                // footer label.
                if (screen != 22) {
                    g.setClip(x - 5, 0, maxWidth + 10, height);
                    g.setColor(outlineColor);

                    fillGradientRows(g, y - 25, boxHeight, dialogTopColor, dialogBottomColor);
                    g.setColor(16777215);
                    g.drawRect(x - 5, y - 25, maxWidth + 9, boxHeight);
                    g.drawRect(x - 4, y - 24, maxWidth + 7, boxHeight - 2);
                    faceSprite.frame = 6;
                    faceSprite.update();

                    g.setClip(iconX, y - 39, 26, 26);
                    fillGradientRows(g, y - 39, 26, tileTopColor, tileBottomColor);
                    g.setColor(16777215);
                    g.drawRect(iconX, y - 39, 25, 25);
                    faceSprite.draw(g, iconX + 1, y - 38);
                }
                arrowX = x + (maxWidth - 12 >> 1);
                if (textPage > 0) {
                    drawText(g, "{", arrowX, y - 10, 2, 0);
                }
                boxBottom = boxHeight + y;
                ++x;
            }
            int align = entryAlign;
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
                    // true. Fire, select or touch advances textPage so the next call draws the
                    // following page.
                    if (lineCount >= firstVisibleLine + pageLines && i + 1 < length) {
                        if (textPage >= 0) {
                            drawText(g, "}", arrowX, boxBottom - 37, 2, 0);
                            if (screen == 22) {
                                int badgeY = height - 13;
                                int badgeX = 5;
                                if (bottomPanelHeight > 20) {
                                    badgeY -= 5;
                                    badgeX = 9;
                                }
                                drawEntry(g, 77, badgeX, badgeY, width, -1, -1);
                            }
                        }
                        if (okPressed || firePressed || touchPressed) {
                            if (soundMode == 2) {
                                soundSelect.play();
                            }
                            resetInput();
                            ++textPage;
                        }
                        return true;
                    }
                    // Each new line starts again with the entry's own alignment.
                    align = entryAlign;
                    nextWidth = 0;
                    breakLine = false;
                    lineStart = nextStart;
                    line = "";
                }
                // Spacing is added after every glyph; the width counts it between letters.
                lineWidth = nextWidth + spacing;
            }
            if (textPage >= 0) {
                if (screen != 22) {
                    drawText(g, labels[20], width - measureEntry(20) >> 1, boxBottom - 37, 1, 16);
                }
                else if (textPage >= 1) {
                    int badgeY = height - 13;
                    int badgeX = 5;
                    if (bottomPanelHeight > 20) {
                        badgeY -= 5;
                        badgeX = 9;
                    }
                    drawEntry(g, 77, badgeX, badgeY, width, -1, -1);
                }
            }
            return false;
        }
        else {
            // Without paging, aligned text is measured here and x is passed negated, so
            // drawTextLine starts from -x and shifts by the alignment within maxWidth.
            if (entryAlign != 0) {
                int textWidth = spacing * (length - 1);
                for (int i = 0; i < length; i++) {
                    textWidth += widths[s.charAt(i) & 0xFF];
                }
                drawTextLine(g, s, spacing, -x, y, font, entryAlign, maxWidth, textWidth);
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
            image = smallFontImage;
            glyphHeight = smallLineHeight;
            widths = smallFontWidths;
            offsets = smallFontOffsets;
            // The small font image holds sections of smallLineHeight-row glyphs; moving glyphY up by
            // whole sections selects a variant of the same glyph set.
            glyphY -= 77 * smallLineHeight;
            if ((font - 8 & 0x4) == 0x0) {
                glyphY -= 77 * smallLineHeight;
            }
        } else {
            // On large screens the small font is drawn one row higher.
            if (bottomPanelHeight > 20) {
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
                width += smallFontWidths[string.charAt(index) & '\u00ff'];
                ++index;
            }
        }
        return width;
    }

    private int counter;
    private int timer;
    private Image fighterShadow;
    private Sprite stageLayer;
    private Sprite farLayer;
    private Sprite foreLayer;
    private Sprite stageOverlay;
    private int gameMode;
    public int hitFreeze;
    private Sprite hitStar;
    private Sprite hitStarRight;
    private Sprite hitStarTop;
    private boolean puffLeftOn;
    private boolean puffMidOn;
    private boolean puffRightOn;
    private Sprite smokeLeft;
    private Sprite smokeMid;
    private Sprite smokeRight;
    private Sprite puffLeft;
    private Sprite puffMid;
    private Sprite puffRight;
    private boolean trailRightOn;
    private Sprite trailRight;
    private Image energyBarImage;
    private int timeTally;
    private int roundNumber;
    public int firstHitTimer;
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
        this.stageLayer = null;
        this.farLayer = null;
        this.backLayer = null;
        this.backOverlay = null;
        this.foreLayer = null;
        this.birdSprite = null;
        this.stageOverlay = null;
        this.hitStar = null;
        this.hitStarRight = null;
        this.hitStarLeft = null;
        this.hitStarTop = null;
        this.puffLeft = null;
        this.puffMid = null;
        this.puffRight = null;
        this.smokeLeft = null;
        this.smokeMid = null;
        this.smokeRight = null;
        this.burstLeft = null;
        this.burstMid = null;
        this.burstRight = null;
        this.trailLeft = null;
        this.trailMid = null;
        this.trailRight = null;
        // Sprites that screen 4 creates, and loadNextStep steps 8 and 9 create, are dropped here.
        // Any screen that needs them must create them again, as screen 4 does.
        this.dizzyStars = null;

        // Remove old images here.
        this.fightBanner = null;
        this.winBanner = null;
        this.loseBanner = null;
        this.perfectBanner = null;
        this.roundBanner = null;
        this.superbBanner = null;
        this.timeOverBanner = null;
        this.energyBarImage = null;
        this.superBarImage = null;
        this.effectsImage = null;
        this.trailImage = null;
        this.fighterShadow = null;
        this.screenImage = null;
        this.emblem = null;
        this.groundImage = null;
        this.overlayImage = null;
        this.particleX = null;
        this.particleY = null;
        this.particleVx = null;
        this.particleVy = null;
        this.particleLife = null;
        this.stepTextKeys = null;
        this.tutorialLengths = null;
        this.stepMoves = null;

        this.soundPlayed = false;
        this.pauseOn = false;
        this.quitPromptOn = false;
        this.blinkTick = 0;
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
        this.textPage = 0;

        // faceSprite outlives screen changes, so it is put back on its normal frame set at frame
        // 1 in case the last screen left it on another set.
        if (this.faceSprite != null) {
            this.faceSprite.frames = this.faceFrames;
            this.faceSprite.setFlag(1, true);
        }

        if (this.screen == 28) {
            this.screenImage = this.loadImagePair("logo", "logoB");
            this.emblem = this.loadImagePair("man", "manB");
        } else if (this.screen == 26) {
            this.screenImage = this.loadImagePair("logo", "logoB");
            this.emblem = this.loadImagePair("man", "manB");
            this.cursorIndex = 0;
        } else if (this.screen == 29) {
            this.birdSprite = this.createSprite("wicked", 0, 0, 1000, 1000, 1);
            this.birdSprite.image = this.loadImage("wicked");
            this.birdSprite.setActive(true);
        } else if (this.screen == 23) {
            this.cursorIndex = 0;
            this.inputTimer = 0;
            this.screenImage = this.loadImage("logo");
            this.emblem = this.loadImage("man");
        } else if (this.screen == 12) {
            this.screenImage = this.loadImage("note");
        } else if (this.screen == 20) {
            // Screens 20 and 21 only redirect: they update progress and then call setScreen again.
            // They return early, so the ready flag is set by the nested call and not by this one.
            switch (this.gameMode) {
                case 45 -> this.setScreen(13);
                case 46 -> {
                    // Clearing the newest unlocked level unlocks the next one. Replaying an older
                    // level leaves maxLevel alone and only picks the phase.
                    if (this.currentLevel == this.maxLevel) {
                        ++this.maxLevel;
                        this.campaignActive = 1;
                    } else if (this.unlockedCount == 4) {
                        this.resultState = -1;
                    } else {
                        this.resultState = 0;
                    }
                    // Indexing with currentLevel - 1 assumes currentLevel is at least 1 here.
                    // Screen 13 sets it to -1, so that value must be replaced before a match ends
                    // on this path.
                    this.campaignCharacter = this.playerCharacter;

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
                    this.totalScore = 0;
                    // totalScore is the sum of the best scores of all unlocked levels, not a single
                    // best run.
                    for (int i = 0; i < this.maxLevel; ++i)
                        this.totalScore += this.scores[i];

                    if (this.resultState < 4) {
                        // Each difficulty step has its own total-score threshold: 86 needs more
                        // than 1000, 87 more than 10000, 88 more than 20000 and 89 more than
                        // 40000. Passing a threshold raises difficulty by one and sets phase 3.
                        // Only one step can be gained per call.
                        switch (this.difficulty) {
                            case 86 -> {
                                if (this.totalScore > 1000) {
                                    this.resultState = 3;
                                    ++this.difficulty;
                                }
                            }
                            case 87 -> {
                                if (this.totalScore > 10000) {
                                    this.resultState = 3;
                                    ++this.difficulty;
                                }
                            }
                            case 88 -> {
                                if (this.totalScore > 20000) {
                                    this.resultState = 3;
                                    ++this.difficulty;
                                }
                            }
                            case 89 -> {
                                if (this.totalScore > 40000) {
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
            switch (this.gameMode) {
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
            this.screenImage = this.loadImagePair("logo", "logoB");
            this.emblem = this.loadImagePair("man", "manB");
            this.cursorIndex = this.entryTable;
        } else if (this.screen == 22) {
            this.screenImage = this.loadImage("logo");
            this.emblem = this.loadImagePair("man", "manB");
            this.subMenuIndex = 0;
        } else if (this.screen == 17) {
            // Entering screen 17 turns a pending phase 0 into 1 when unlockedCount is 4, and turns the
            // phase -1 set by screen 20 back into 0.
            if (this.resultState == 0 && this.unlockedCount == 4)
                this.resultState = 1;

            if (this.resultState == -1)
                this.resultState = 0;

            this.totalScore = 0;
            for (int i = 0; i < this.maxLevel; ++i)
                this.totalScore += this.scores[i];

            this.currentLevel = this.maxLevel;
            this.screenImage = this.loadImagePair("logo", "logoB");
            this.emblem = this.loadImagePair("man", "manB");
        } else if (this.screen == 16) {
            if (this.height >= 200) {
                this.screenImage = this.loadImage("logo");
            } else {
                this.screenImage = this.loadImage("logoS");
            }

            this.emblem = this.loadImagePair("man", "manB");
            // width >> 1 is half the screen width; for example, a width of 240 gives 120.
            this.inputTimer = this.width >> 1;
            this.cursorIndex = 0;
        } else if (this.screen == 15) {
            // Picks a random level. If the draw equals the current level, it is bumped by one. The
            // & 3 then keeps the result in 1..4; for example, a draw of 4 becomes level 1.
            int pickedLevel = this.random(4);
            if (this.level == pickedLevel) ++pickedLevel;
            this.level = (pickedLevel & 3) + 1;
            // Outside gameMode 47 the mode overrides the random pick with a level tied to a slot. In
            // gameMode 47 the override applies only to slots below 5.
            switch (this.gameMode) {
                case 45 -> this.level = (this.playerCharacter & 3) + 1;
                case 46 -> this.level = (this.enemyCharacter & 3) + 1;
                case 47 -> {
                    if (this.playerCharacter < 5) {
                        this.level = (this.playerCharacter & 3) + 1;
                    }
                }
            }
            this.screenImage = this.loadImagePair("logo", "logoB");
            this.emblem = this.loadImagePair("man", "manB");
        } else if (this.screen == 19) {
            this.screenImage = this.loadImagePair("logo", "logoB");
            this.emblem = this.loadImagePair("man", "manB");
            this.inputTimer = this.width >> 1;
        } else if (this.screen == 13) {

            // Any running music is stopped before the menu images load. startMusic(0) is
            // only called when a track was running when this branch was entered.
            if (this.currentTrack != 0)
                this.stopMusic();

            // -1 marks that no level is selected while the main menu is shown.
            this.currentLevel = -1;

            if (this.height >= 200) {
                this.screenImage = this.loadImage("logo");
            } else {
                this.screenImage = this.loadImage("logoS");
            }

            this.emblem = this.loadImagePair("man", "manB");
            this.inputTimer = this.width >> 1;

            if (this.currentTrack != 0)
                this.startMusic(0);

        } else if (this.screen == 14) {
            this.screenImage = this.loadImagePair("logo", "logoB");
            this.emblem = this.loadImagePair("man", "manB");
            this.inputTimer = 0;
            this.fighterShadow = this.loadPlainImage("shadow");
            this.playerA.exhausted = true;
            // The vertical position scales with the screen height; for example, a height of 208
            // gives 208 * 25 / 208 = 25.
            this.playerA.setup(Fighter.CT_KAZUYA, this, 32, this.height * 25 / 208, false, 0);
        } else if (this.screen == 11) {
            this.screenImage = this.loadImage("flagi");
        } else if (this.screen == 4) {
            // Load most images.
            this.energyBarImage = this.loadPlainImage("energy");
            this.superBarImage = this.loadPlainImage("special");

            this.faceSprite.setFlag(1, false);

            this.fightBanner = this.loadData("tFigth");
            this.winBanner = this.loadData("tYW");
            this.loseBanner = this.loadData("tYL");
            this.perfectBanner = this.loadData("tPerf");

            this.roundBanner = this.loadData("tRound");
            this.superbBanner = this.loadData("tSuperb");
            this.timeOverBanner = this.loadData("tTO");

            this.effectsImage = this.loadImage("dymek");
            this.trailImage = this.loadImagePair("dymek", "dymekA");

            this.hitStar = this
                    .createSprite("starHit", 10, 20, 10, 10, 255);
            this.hitStarRight = this
                    .createSprite("starHit", 10, 20, 10, 10, 255);
            this.hitStarLeft = this.createSprite("starHit", 10, 20,
                    10, 10, 255);
            this.hitStarTop = this
                    .createSprite("starHit", 10, 20, 10, 10, 255);
            this.puffLeft = this
                    .createSprite("dymek", 10, 20, 10, 10, 255);
            this.puffMid = this
                    .createSprite("dymek", 10, 20, 10, 10, 255);
            this.puffRight = this
                    .createSprite("dymek", 10, 20, 10, 10, 255);
            this.smokeLeft = this
                    .createSprite("dymek", 10, 20, 10, 10, 255);
            this.smokeMid = this
                    .createSprite("dymek", 10, 20, 10, 10, 255);
            this.smokeRight = this
                    .createSprite("dymek", 10, 20, 10, 10, 255);
            this.burstLeft = this.createSprite("dymek", 10, 20,
                    10, 10, 255);
            this.burstMid = this.createSprite("dymek", 10, 20, 10, 10, 255);
            this.burstRight = this.createSprite("dymek", 10, 20,
                    10, 10, 255);
            this.trailLeft = this.createSprite("dymek", 10, 20,
                    10, 10, 255);
            this.trailMid = this.createSprite("dymek", 10, 20,
                    10, 10, 255);
            this.trailRight = this.createSprite("dymek", 10, 20,
                    10, 10, 255);
            this.dizzyStars = this.createSprite("stars", 10, 20, 10,
                    10, 255);

            this.hitStar.image = this.effectsImage;
            this.hitStarRight.image = this.effectsImage;
            this.hitStarLeft.image = this.effectsImage;
            this.hitStarTop.image = this.effectsImage;
            this.puffLeft.image = this.effectsImage;
            this.puffMid.image = this.effectsImage;
            this.puffRight.image = this.effectsImage;
            this.smokeLeft.image = this.effectsImage;
            this.smokeMid.image = this.effectsImage;
            this.smokeRight.image = this.effectsImage;
            this.burstLeft.image = this.effectsImage;
            this.burstMid.image = this.effectsImage;
            this.burstRight.image = this.effectsImage;
            this.trailLeft.image = this.trailImage;
            this.trailMid.image = this.trailImage;
            this.trailRight.image = this.trailImage;
            this.dizzyStars.image = this.effectsImage;
            this.fighterShadow = this.loadPlainImage("shadow");

            this.roundNumber = 1;

            int aiLevelA = 0;
            int aiLevelB = 1;

            // playerA defaults to AI level 0 (the player) and playerB to 1. In gameMode 16 both levels are random,
            // offset by 2.
            switch (gameMode) {
                case 16 -> {
                    aiLevelA = 2 + this.random(5);
                    aiLevelB = 2 + this.random(5);
                }
                case 45 -> {
                    aiLevelB = 1 + this.random(this.unlockedCount);
                }
                case 46 -> {
                    // The opponent's AI level grows with level and unlockedCount. For example, level 3 with
                    // unlockedCount 5 gives 2 * 4 + 1 * 3 = 11. Level 1 with unlockedCount 4 gives 0, which
                    // the clamp below raises to 1.
                    aiLevelB = (this.currentLevel - 1) * 4 + (this.unlockedCount - 4) * 3;

                    if (this.unlockedCount >= 6 && this.currentLevel > 4) {
                        aiLevelB += 5;
                    }

                    if (this.unlockedCount == 4 && this.currentLevel == 6) {
                        aiLevelB = 3;
                    }

                    if (aiLevelB < 1) {
                        aiLevelB = 1;
                    }
                }
                case 47 -> {
                    aiLevelB = 1;
                }
            }

            this.playerA.setup(this.playerCharacter, this, 30,
                    bottomPanelHeight + 9, false, aiLevelA);
            this.playerB.setup(this.enemyCharacter, this,
                    this.width - 30 - 25, bottomPanelHeight + 9, true,
                    aiLevelB);
            // Each fighter points at the other, so both must be set up before any fight logic
            // runs.
            this.playerA.opponent = this.playerB;
            this.playerB.opponent = this.playerA;

            this.loadLevel();
            this.resetRound();
            this.startMusic(this.level);
        } else if (this.screen == 8) {

            this.fighterShadow = this.loadPlainImage("shadow");

            this.energyBarImage = this.loadPlainImage("energy");
            this.superBarImage = this.loadPlainImage("special");

            this.faceSprite.setFlag(1, false);

            this.playerA.setup(this.playerCharacter, this, 60,
                    bottomPanelHeight + 9, false, 0);
            this.playerB.setup(Fighter.CT_NIKUMAN, this, this.width - 30 - 25,
                    bottomPanelHeight + 9, true, 0);
            this.playerA.opponent = this.playerB;
            this.playerB.opponent = this.playerA;

            this.playerA.fixedFacing = true;
            this.playerA.exhausted = true;

            this.loadTutorialData();

            this.level = (this.playerCharacter & 3) + 1;

            this.loadLevel();
            this.resetRound();

            // The tutorial starts with all 56 slots free except slot 0.
            for (int k = 0; k < Fighter.MAX_STATE; ++k)
                this.playerA.slotBusy[k] = false;

            this.playerA.slotBusy[Fighter.STATE_IDLE] = true;
            this.startMusic(this.level);

        }

        this.ready = true;
    }

    /** Runs one loading step per call; returns true once the step at index 7 is done. */
    private boolean loadNextStep() {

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

                this.faceSprite = this.createSprite("faces", 0, 0, 1000,
                        1000, 1);
                this.faceFrames = this.loadCourse("faces");
                this.hurtFaceFrames = this.loadCourse(this.faceFrames,
                        "facesR");
                this.dimFaceFrames = this.loadCourse(this.faceFrames, "facesB");
                this.faceSprite.frames = this.faceFrames;
                this.faceSprite.course = this.renderSheet;
                break;

            case 8:
                this.effectsImage = this.loadImage("dymek");
                this.trailImage = this.loadImagePair("dymek", "dymekA");

                this.hitStar = this
                        .createSprite("starHit", 10, 20, 10, 10, 255);
                this.hitStarRight = this
                        .createSprite("starHit", 10, 20, 10, 10, 255);
                this.hitStarLeft = this.createSprite("starHit", 10, 20,
                        10, 10, 255);
                this.hitStarTop = this
                        .createSprite("starHit", 10, 20, 10, 10, 255);
                break;

            case 9:
                this.puffLeft = this
                        .createSprite("dymek", 10, 20, 10, 10, 255);
                this.puffMid = this
                        .createSprite("dymek", 10, 20, 10, 10, 255);
                this.puffRight = this
                        .createSprite("dymek", 10, 20, 10, 10, 255);
                this.smokeLeft = this
                        .createSprite("dymek", 10, 20, 10, 10, 255);
                this.smokeMid = this
                        .createSprite("dymek", 10, 20, 10, 10, 255);
                this.smokeRight = this
                        .createSprite("dymek", 10, 20, 10, 10, 255);
                this.burstLeft = this.createSprite("dymek", 10, 20,
                        10, 10, 255);
                this.burstMid = this.createSprite("dymek", 10, 20, 10, 10,
                        255);
                this.burstRight = this.createSprite("dymek", 10, 20,
                        10, 10, 255);
                this.trailLeft = this.createSprite("dymek", 10, 20,
                        10, 10, 255);
                this.trailMid = this.createSprite("dymek", 10, 20,
                        10, 10, 255);
                this.trailRight = this.createSprite("dymek", 10, 20,
                        10, 10, 255);
                this.dizzyStars = this.createSprite("stars", 10, 20, 10,
                        10, 255);

                this.hitStar.image = this.effectsImage;
                this.hitStarRight.image = this.effectsImage;
                this.hitStarLeft.image = this.effectsImage;
                this.hitStarTop.image = this.effectsImage;
                this.puffLeft.image = this.effectsImage;
                this.puffMid.image = this.effectsImage;
                this.puffRight.image = this.effectsImage;
                this.smokeLeft.image = this.effectsImage;
                this.smokeMid.image = this.effectsImage;
                this.smokeRight.image = this.effectsImage;
                this.burstLeft.image = this.effectsImage;
                this.burstMid.image = this.effectsImage;
                this.burstRight.image = this.effectsImage;
                this.trailLeft.image = this.trailImage;
                this.trailMid.image = this.trailImage;
                this.trailRight.image = this.trailImage;
                this.dizzyStars.image = this.effectsImage;

                this.initPetals();
                // Drawing into a throwaway 2x2 image exercises the petal code and loads what it
                // needs without showing anything on screen.
                testImage = this.createImage(2, 2, "_test");
                Graphics g = testImage.getGraphics();

                for (int k = 0; k < 10; ++k) {
                    this.updatePetals();
                    this.drawPetals(g, 0, 0);
                }
                break;

            case 10:
                this.playerA.setup(Fighter.CT_KAZUYA, this, 60, bottomPanelHeight + 9, false, 0);
                // The fighter is paired with itself only for this warm-up. Real screens set proper
                // opponents in setScreen.
                this.playerA.opponent = this.playerA;
                this.initWaterfall();
                testImage = this.createImage(2, 2, "_test");
                g = testImage.getGraphics();

                for (int k = 0; k < 10; ++k) {
                    this.updateWaterfall();
                    this.drawWaterfall(g, 0, 0);
                }
                break;

            case 11:
                this.playerA.warmUp();
                break;

            case 12:
                this.playerA.warmUpFull();
                break;

            case 13:
                this.playerB.setup(Fighter.CT_KAZUYA, this, this.width - 30 - 25,
                        bottomPanelHeight + 9, true, 0);
                this.playerB.opponent = this.playerB;
                break;

            case 14:
                this.playerB.warmUp();
                this.energyBarImage = this.createImage(2, 2, "_test");
                this.superBarImage = this.energyBarImage;

                Graphics hudGraphics = this.energyBarImage.getGraphics();

                // These are placeholder values that let drawHud run once off screen. The values
                // set in step 15 are replaced when a match starts.
                this.gameMode = 47;
                this.tick = 6;
                this.timeTally = 20;
                this.drawHud(hudGraphics, 0);
                break;

            case 15:
                this.playerB.warmUpFull();
                this.tick = 6;
                this.timeTally = 0;
                this.gameMode = 0;
                this.playerA.damageTrail = 8;
                this.playerB.damageTrail = 8;
                this.playerA.health = 40;
                this.playerB.health = 40;
                // screen is briefly set to 7 so that drawHud takes that screen's path, then set
                // back to 23.
                this.screen = 7;
                this.roundOver = false;
                this.hitPopupTimer = 2;
                this.comboPopupTimer = 2;
                this.firstHitTimer = 2;
                this.energyBarImage = this.createImage(2, 2, "_test");
                this.drawHud(this.energyBarImage.getGraphics(), 0);
                this.screen = 23;
                break;

            case 16:
                for (int k = 0; k < 3; ++k) {
                    this.moveEffect(k, 10, 10);
                }

                this.playerA.setup(Fighter.CT_PICOLO, this, 60, bottomPanelHeight + 9, false, 0);
                this.playerB.setup(Fighter.CT_PICOLO, this, this.width - 30 - 25,
                        bottomPanelHeight + 9, true, 0);
                this.playerA.opponent = this.playerB;
                this.playerB.opponent = this.playerA;
                this.playerA.warmUpFull();
                this.playerB.warmUpFull();
                break;

            case 17:
                for (int k = 0; k < 4; ++k) {
                    for (int j = 0; j < 3; ++j) {
                        // These effect flags and hitFreeze are cleared before every startEffect,
                        // so each of the 12 combinations starts from the same state.
                        this.hitStarOn = false;
                        this.puffLeftOn = false;
                        this.puffMidOn = false;
                        this.puffRightOn = false;
                        this.trailLeftOn = false;
                        this.trailMidOn = false;
                        this.trailRightOn = false;
                        this.hitFreeze = 0;
                        this.startEffect(k, j, 10, 10);
                    }
                }
                break;

            case 18:
                this.playerA.setup(Fighter.CT_CLAIREEN, this, 60, bottomPanelHeight + 9, false, 0);
                this.playerB.setup(Fighter.CT_CLAIREEN, this, this.width - 30 - 25,
                        bottomPanelHeight + 9, true, 0);
                this.playerA.opponent = this.playerB;
                this.playerB.opponent = this.playerA;
                this.playerA.warmUpFull();
                this.playerB.warmUpFull();
                break;

            case 19:
                this.playerA.setup(Fighter.CT_BOLOMAR, this, 60, bottomPanelHeight + 9, false, 0);
                this.playerB.setup(Fighter.CT_BOLOMAR, this, this.width - 30 - 25,
                        bottomPanelHeight + 9, true, 0);
                this.playerA.opponent = this.playerB;
                this.playerB.opponent = this.playerA;
                this.playerA.warmUpFull();
                this.playerB.warmUpFull();
                break;

            case 20:
                this.playerA.setup(Fighter.CT_NIKUMAN, this, 60, bottomPanelHeight + 9, false, 0);
                this.playerB.setup(Fighter.CT_NIKUMAN, this, this.width - 30 - 25,
                        bottomPanelHeight + 9, true, 0);
                this.playerA.opponent = this.playerB;
                this.playerB.opponent = this.playerA;
                this.playerA.warmUpFull();
                this.playerB.warmUpFull();
                break;

            case 21:
                this.playerA.setup(Fighter.CT_AKUMA, this, 60, bottomPanelHeight + 9, false, 0);
                this.playerB.setup(Fighter.CT_AKUMA, this, this.width - 30 - 25,
                        bottomPanelHeight + 9, true, 0);
                this.playerA.opponent = this.playerB;
                this.playerB.opponent = this.playerA;
                this.playerA.warmUpFull();
                this.playerB.warmUpFull();
                break;

            case 22:
                this.playerA.setup(Fighter.CT_PETAR, this, 60, bottomPanelHeight + 9, false, 0);
                this.playerB.setup(Fighter.CT_PETAR, this, this.width - 30 - 25,
                        bottomPanelHeight + 9, true, 0);
                this.playerA.opponent = this.playerB;
                this.playerB.opponent = this.playerA;
                this.playerA.warmUpFull();
                this.playerB.warmUpFull();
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
        byte nextByte;

        this.stepCount = 0;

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

            ++this.stepCount;

            nextByte = in.readByte();

            // A byte of -1 in place of the next entry's length ends the data. It is counted as
            // part of the stage that was just read.
            if (nextByte == -1)
                break;

            // Step back so the byte is read again as the next entry's length.
            --in.position;


        } while (nextByte != -1);

        this.stepIndex = 0;
        this.tutorialLengths = new byte[this.stepCount];
        // Every row is sized to the longest bonus list. tutorialLengths holds how many entries in
        // each row are actually used.
        this.stepMoves = new byte[this.stepCount][maxLen];
        this.stepTextKeys = new int[this.stepCount];

        // Reset stream.
        in.position = 0;

        for (int i = 0; i < this.stepCount; ++i) {

            len = in.readByte();
            // A length of 0 or less stores no bonus ids for that stage.
            this.tutorialLengths[i] = len;

            for (int i2 = 0; i2 < len; ++i2) {
                this.stepMoves[i][i2] = in.readByte();
            }

            this.stepTextKeys[i] = in.readInt();
        }
    }

    private static final int CHAR_ID_FIRE = 6;

    private static final int SPAWN_CHANCE = 0x40;
    private static final int FLAME_SPREAD = 11;

    private int pushStrength;
    private boolean hitStarRightOn;
    private boolean burstLeftOn, burstMidOn;
    private boolean smokeMidOn, smokeRightOn;
    private int puffLeftDelay, puffMidDelay, puffRightDelay;
    private int trailLeftDelay, trailMidDelay, trailRightDelay;
    private boolean timeOver;
    private int percent;
    private int roundEndTimer;
    private int bannerTimer;

    /**
     * Loads the backdrop images and sprites for level 1–4. Any other level leaves stageLayer and
     * the images unset, and the size reads after the switch would then fail. Level 3 never creates
     * foreLayer, so whatever foreLayer held before stays in use.
     */
    private void loadLevel() {
        switch (level) {
            case 1:
                screenImage = loadImage("l1a");
                overlayImage = loadImage("l1b");
                groundImage = loadImage("l1d");
                birdSprite = createSprite("l1a1", 0, 0, 1000, 1000, 1);
                stageLayer = createSprite("l1u", 0, 0, 1000, 1000, 1);
                stageOverlay = createSprite("l1u1", 0, 0, 1000, 1000, 1);
                farLayer = createSprite("l1b", 0, 0, 1000, 1000, 1);
                foreLayer = createSprite("l1f", 0, 0, 1000, 1000, 1);
                backLayer = createSprite("l1m", 0, 0, 1000, 1000, 1);
                backOverlay = createSprite("l1m1", 0, 0, 1000, 1000, 1);
                foreLayer.image = overlayImage;
                stageLayer.image = screenImage;
                stageOverlay.image = overlayImage;
                birdSprite.image = overlayImage;
                farLayer.image = screenImage;
                backLayer.image = screenImage;
                backOverlay.image = overlayImage;
                birdSprite.setActive(true);
                foreLayer.setActive(true);
                stageLayer.setActive(true);
                stageOverlay.setActive(true);
                farLayer.setActive(true);
                backLayer.setActive(true);
                backOverlay.setActive(true);
                initPetals();
                skyColor = 12228856;
                break;
            case 2:
                screenImage = loadImage("l2a");
                groundImage = loadImage("l2d");
                overlayImage = loadImage("l2b");
                birdSprite = createSprite("l2l", 0, 0, 1000, 1000, 1);
                backOverlay = createSprite("l2r", 0, 0, 1000, 1000, 1);
                stageOverlay = createSprite("l2p", 0, 0, 1000, 1000, 1);
                stageLayer = createSprite("l2u", 0, 0, 1000, 1000, 1);
                farLayer = createSprite("l2b", 0, 0, 1000, 1000, 1);
                backLayer = createSprite("l2m", 0, 0, 1000, 1000, 1);
                foreLayer = createSprite("l2f", 0, 0, 1000, 1000, 1);
                stageLayer.image = screenImage;
                birdSprite.image = overlayImage;
                stageOverlay.image = overlayImage;
                backOverlay.image = overlayImage;
                farLayer.image = screenImage;
                backLayer.image = screenImage;
                foreLayer.image = overlayImage;
                birdSprite.setActive(true);
                stageOverlay.setActive(true);
                backOverlay.setActive(true);
                stageLayer.setActive(true);
                farLayer.setActive(true);
                backLayer.setActive(true);
                foreLayer.setActive(true);
                skyColor = 6405332;
                break;
            case 3:
                screenImage = loadImage("l3a");
                overlayImage = loadImage("l3b");
                groundImage = loadImage("l3d");
                stageLayer = createSprite("l3u", 0, 0, 1000, 1000, 1);
                stageOverlay = createSprite("l3u1", 0, 0, 1000, 1000, 1);
                farLayer = createSprite("l3b", 0, 0, 1000, 1000, 1);
                birdSprite = createSprite("l3b1", 0, 0, 1000, 1000, 1);
                backLayer = createSprite("l3m", 0, 0, 1000, 1000, 1);
                backOverlay = createSprite("l3m1", 0, 0, 1000, 1000, 1);
                stageLayer.image = screenImage;
                farLayer.image = screenImage;
                birdSprite.image = overlayImage;
                stageOverlay.image = overlayImage;
                backLayer.image = screenImage;
                backOverlay.image = overlayImage;
                stageLayer.setActive(true);
                farLayer.setActive(true);
                birdSprite.setActive(true);
                stageOverlay.setActive(true);
                backLayer.setActive(true);
                backOverlay.setActive(true);
                initWaterfall();
                skyColor = 52720;
                break;
            case 4:
                screenImage = loadImage("l4a");
                groundImage = loadImage("l4d");
                overlayImage = loadImage("l4b");
                birdSprite = createSprite("l4f", 0, 0, 1000, 1000, 1);
                stageOverlay = createSprite("l4p", 0, 0, 1000, 1000, 1);
                stageLayer = createSprite("l4u", 0, 0, 1000, 1000, 1);
                farLayer = createSprite("l4b", 0, 0, 1000, 1000, 1);
                backLayer = createSprite("l4m", 0, 0, 1000, 1000, 1);
                foreLayer = createSprite("l4r", 0, 0, 1000, 1000, 1);
                birdSprite.image = overlayImage;
                stageOverlay.image = overlayImage;
                stageLayer.image = screenImage;
                farLayer.image = screenImage;
                backLayer.image = overlayImage;
                foreLayer.image = overlayImage;
                birdSprite.setActive(true);
                stageOverlay.setActive(true);
                stageLayer.setActive(true);
                farLayer.setActive(true);
                foreLayer.setActive(true);
                backLayer.setActive(true);
                skyColor = 52720;
                break;
        }
        // Scroll extents come from the level art. stageWidth bounds the camera, and
        // groundHeight sets stageBase in resetRound.
        stageWidth = stageLayer.width;
        groundWidth = groundImage.getWidth();
        farWidth = farLayer.width;
        backWidth = backLayer.width;
        stageHeight = stageLayer.height;
        groundHeight = groundImage.getHeight();
        farHeight = farLayer.height;
        backHeight = backLayer.height;
        // 512 is 2.0 in 8.8 fixed point. All camera pushes in resolveCollision are fractions of
        // this value.
        pushStrength = 512;
        swingPos = 0;
        swingUp = true;
    }
    /**
     * Music plays only in soundMode 1. In any other mode, currentTrack is left as it is.
     */
    private void stopMusic() {
        if (this.soundMode != 1) {
            return;
        }
        if (this.currentTrack >= 0) {
            this.musicTracks[this.currentTrack].stop();
            this.currentTrack = -1;
        }
    }
    private void startMusic(int index) {
        stopMusic();
        if (this.soundMode == 1) {
            // play(-1) loops until stopMusic stops it.
            this.musicTracks[index].play(-1);
            this.currentTrack = index;
        }
    }

    /**
     * Puts both fighters back at their start positions and clears all round state. The caller must
     * have run loadLevel first, as stageWidth and groundHeight are read here.
     */
    private void resetRound() {
        int savedHealth = this.playerA.health;
        int xOff = 0;
        // A banner wider than 80 pixels moves both start positions 25 pixels inward.
        if (this.energyBarImage.getWidth() > 80) {
            xOff += 25;
        }
        if (screen == 4 || screen == 7) {
            this.playerA.resetPosition(xOff + 30, 9 + this.bottomPanelHeight, false);
        } else {
            this.playerA.resetPosition((width >> 1) - 10, 9 + this.bottomPanelHeight, false);
        }
        // In scene 47 after round 1, playerA's health carries over between rounds instead of being
        // reset by resetPosition.
        if (this.gameMode == 47 && this.roundNumber > 1) {
            this.playerA.health = savedHealth;
        }
        this.playerB.resetPosition(width - xOff - 30 - 25, 9 + this.bottomPanelHeight, true);
        timeOver = false;
        this.timeOverTimer = 0;
        this.hitStarOn = false;
        this.hitStarRightOn = false;
        this.hitStarLeftOn = false;
        this.hitStarTopOn = false;
        this.hitFreeze = 0;
        puffLeftOn = puffMidOn = puffRightOn = false;
        smokeMidOn = smokeRightOn = false; burstRightOn = false; burstLeftOn = burstMidOn = false; smokeLeftOn = false;
        puffLeftDelay = 0; puffMidDelay = 0; puffRightDelay = 0;
        trailLeftOn = trailMidOn = trailRightOn = false;
        trailLeftDelay = 0; trailMidDelay = 0; trailRightDelay = 0;
        this.shakeTimer = 0;
        firstHitTimer = 0; hitPopupTimer = 0; comboPopupTimer = 0; comboEntry = 0; comboText = "";
        for (int i = 0; i < 4; i++) {
            this.flameSprites[i].frames = this.playerA.sprite.frames;
            this.flameSprites[i].course = this.playerA.sprite.course;
            // Flames take playerA's look unless playerB is the fire character (type 6). The last
            // assignment wins.
            if (this.playerB.characterType == CHAR_ID_FIRE) {
                this.flameSprites[i].frames = this.playerB.sprite.frames;
                this.flameSprites[i].course = this.playerB.sprite.course;
            }
            this.flameSprites[i].setActive(true);
            this.flameFlipOn[i] = false;
            this.flameOn[i] = false;
        }
        for (int i = 0; i < 4; i++) {
            this.specialFx[i].setActive(true);
            this.specialFx[i].frames = this.playerA.sprite.frames;
            this.specialFx[i].course = this.renderSheet;
            this.specialFxFlipOn[i] = false;
            this.specialFxOn[i] = false;
        }
        // Operator precedence makes this ((stageWidth - width) >> 1) << 8: the camera starts
        // centred on the backdrop, in 8.8 fixed point. For example, stageWidth 400 and width
        // 176 give 112 pixels, so scrollPos is 28672.
        this.scrollPos = stageWidth - width >> 1 << 8;
        this.stageBase = groundHeight << 8;
        this.clockTick = 0;
        this.frameCounter = 0;
        this.slowMotion = 0;
        this.roundOver = false;
        // These negative values count up to zero, which acts as a start-of-round wait of 30 and 60
        // ticks.
        this.resultTimer = -30;
        this.roundEndTimer = -60;
        this.dizzyOn = false;
        this.bannerTimer = 0;
        this.percent = 0;
        timeTally = 0;
        totalScore=0;
        this.tick = 0;
        this.fastTally = false;
        this.tallyWait = 0;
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
            // Blinking is set up once on entering state 6 or 7. blinkTick is reset only on that
            // first entry.
            if (!this.pauseOn) {
                this.pauseOn = true;
                this.quitPromptOn = false;
                this.blinkTick = 0;
            }
        }
    }
    /**
     * Flame and second-hazard effects spawn and recycle for one fighter. Nothing is spawned while
     * roundOver.
     */
    private void spawnHazards(Fighter fighter) {
        if(roundOver){
               return;
        }
        boolean spawned = false;
        if (fighter.characterType == CHAR_ID_FIRE) {
            for (int index = 0; index < 4; index++) {
                // At most one new flame starts per fighter per call, as spawned is shared by both
                // branches. The chance is SPAWN_CHANCE/255 each time, about 1 in 4. The Y spread
                // keeps slot index in its own FLAME_SPREAD-wide band.
                if (!flameOn[index] && fighter.state == Fighter.STATE_GROUND_PUNCH && random(255) < SPAWN_CHANCE && !spawned) {
                    spawned = true;
                    flameOn[index] = true;
                    flameYs[index] = fighter.sprite.screenY + random(FLAME_SPREAD) + index * FLAME_SPREAD;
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
                if (flameOn[index] && !flameSprites[index].isActive()) {
                    flameOn[index] = false;
                    flameSprites[index].setActive(true);
                }
                if (!flameFlipOn[index] && fighter.state == Fighter.STATE_BEND && random(255) < SPAWN_CHANCE && !spawned) {
                    spawned = true;
                    flameFlipOn[index] = true;
                    flameYs[index] = fighter.sprite.screenY + random(FLAME_SPREAD) + index * FLAME_SPREAD;
                    if (fighter.sprite.mirrored) {
                        flameXs[index] = fighter.sprite.screenX - 15;
                        flameSprites[index].mirrored = false;
                    } else {
                        flameXs[index] = fighter.sprite.screenX + 15;
                        flameSprites[index].mirrored = true;
                    }
                    
                }
                if (flameFlipOn[index] && !flameSprites[index].isActive()) {
                    flameFlipOn[index] = false;
                    flameSprites[index].setActive(true);
                }
            }
        }
        boolean spawnedTwo = false;
        for (int i = 0; i < 4; i++) {
            // The second hazard set appears only for states 43–45 during the first 6 frames. Two
            // independent pools share slot i: specialFxOn uses renderSheet and sits 20 pixels
            // ahead, while specialFxFlipOn uses the fighter's course and sits 20 pixels behind.
            if (!specialFxOn[i] && fighter.state >= Fighter.STATE_LASER && fighter.state <= Fighter.STATE_K_SPECIAL && random(255) < SPAWN_CHANCE && !spawnedTwo && fighter.sprite.frame < 6) {
                specialFx[i].frames = fighter.sprite.frames;
                specialFx[i].course = this.renderSheet;
                spawnedTwo = true;
                specialFxOn[i] = true;
                // Y is baseX + 5 to 7, plus 3 per slot. Slots 0 to 3 therefore stack within a
                // 14-pixel band.
                specialFxYs[i] = fighter.sprite.screenY + 5 + random(3) + i * 3;
                if (fighter.sprite.mirrored) {
                    specialFxXs[i] = fighter.sprite.screenX + 20;
                    this.specialFx[i].mirrored = true;
                } else {
                    specialFxXs[i] = fighter.sprite.screenX - 20;
                    this.specialFx[i].mirrored = false;
                }

            }
            if (specialFxOn[i] && !specialFx[i].isActive()) {
                specialFxOn[i] = false;
                this.specialFx[i].setActive(true);
            }
            if (!specialFxFlipOn[i] && fighter.state >= Fighter.STATE_LASER && fighter.state <= Fighter.STATE_K_SPECIAL && random(255) < SPAWN_CHANCE && !spawnedTwo && fighter.sprite.frame < 6) {
                specialFx[i].frames = fighter.sprite.frames;
                specialFx[i].course = fighter.sprite.course;
                spawnedTwo = true;
                specialFxFlipOn[i] = true;
                specialFxYs[i] = fighter.sprite.screenY + 5 + random(3) + i * 3;
                if (fighter.sprite.mirrored) {
                    specialFxXs[i] = fighter.sprite.screenX - 20;
                    this.specialFx[i].mirrored = false;
                } else {
                    specialFxXs[i] = fighter.sprite.screenX + 20;
                    this.specialFx[i].mirrored = true;
                }
            }
            if (specialFxFlipOn[i] && !specialFx[i].isActive()) {
                specialFxFlipOn[i] = false;
                this.specialFx[i].setActive(true);
            }
        }
    }


    private void updateScene() {
        spawnHazards(this.playerA);
        spawnHazards(this.playerB);


        // Background layers
        switch (this.level) {
            case 1:
                updatePetals();
                if (!this.birdSprite.isActive()) {
                    this.birdSprite.setActive(true);
                }
                break;
            case 2:
                if (!this.farLayer.isActive()) {
                    this.farLayer.setActive(true);
                }
                if (!this.birdSprite.isActive()) {
                    this.birdSprite.setActive(true);
                }
                if (!this.backOverlay.isActive()) {
                    this.backOverlay.setActive(true);
                }
                if (!this.stageOverlay.isActive()) {
                    // A finished stageOverlay is switched off past frame 2 and restarted otherwise.
                    // Level 4 does the same for backLayer past frame 1.
                    if (this.stageOverlay.frame > 2) {
                        this.stageOverlay.setActive(false);
                    } else {
                        this.stageOverlay.setActive(true);
                    }
                }
                break;
            case 3:
                updateWaterfall();
                this.swingPos++;
                if (!this.backLayer.isActive()) {
                    this.backLayer.setActive(true);
                }
                if (!this.backOverlay.isActive()) {
                    this.backOverlay.setActive(true);
                }
                if (!this.farLayer.isActive()) {
                    this.farLayer.setActive(true);
                }
                break;
            case 4:
                // Swing swingPos between 0 and 200, one step every other tick
                if ((this.tick & 1) == 0) {
                    if (this.swingUp) {
                        this.swingPos++;
                        // swingPos climbs to 201, then falls back to 0. Each leg takes about 400
                        // ticks.
                        if (this.swingPos > 200) {
                            this.swingUp = false;
                        }
                    } else {
                        this.swingPos--;
                        if (this.swingPos <= 0) {
                            this.swingUp = true;
                        }
                    }
                }
                if (!this.backLayer.isActive()) {
                    if ((this.backLayer.frame > 1)) {
                        this.backLayer.setActive(false);
                    } else {
                        this.backLayer.setActive(true);
                    }
                }
                if (!this.birdSprite.isActive()) {
                    this.birdSprite.setActive(true);
                }
                if (!this.stageOverlay.isActive()) {
                    this.stageOverlay.setActive(true);
                }
                if (!this.stageLayer.isActive()) {
                    this.stageLayer.setActive(true);
                }
                break;
        }

        // Camera: center between players and scroll horizontally
        if (this.screen != 10) {
            // mid is the players' centre point, with playerA widened by 25, minus the screen
            // width, halved. A dead zone of ±4 pixels stops the camera from jittering.
            int offCenter = (((this.playerA.sprite.screenX + 25) + this.playerB.sprite.screenX) - this.width) >> 1;
            int shift = 0;
            if (offCenter > 4) {
                shift = -2;
            } else if (offCenter < -4) {
                shift = 2;
            }
            if (shift == 0) {
                return;
            }
            // Scrolling happens only strictly between 0x200 (2 pixels) and the right stop minus 2
            // pixels in 8.8. Once the camera reaches either end, this code never moves it back
            // out. Only resolveCollision and resetRound change scrollPos.
            if (this.scrollPos > 0x200) {
                int limit = (this.stageWidth - this.width - 2) << 8;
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
        // This is the right scroll stop in 8.8 fixed point, one unit below (stageWidth -
        // width) << 8. Shift binds looser than minus, so the subtraction happens first. For
        // example, stageWidth 400 and width 176 give 57343.
        int maxScroll = (stageWidth - width << 8) - 1;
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
                               int defenderDx = defender.lastX-defenseSprite.screenX;
                               defenseSprite.x+=defenderDx;
                               defenseSprite.screenX+=defenderDx;
                         }
                       }else if(defenseSprite.screenX <= attackSprite.limitX && gap<21){
                           attackSprite.x+=pushLeft;
                           attackSprite.screenX+=pushLeft;
                           int defenderDx=defender.lastX-defenseSprite.screenX;
                           defenseSprite.x+=defenderDx;
                           defenseSprite.screenX+=defenderDx;
                       }                       
                   }else{
                       int endFrame = 0;
                       if(attackSprite.mirrored){
                           // fr is the end frame for the current facing: span-1 when mirrored,
                           // otherwise 0. A fighter on its end frame, or still on frame lastFrameIndex, is
                           // not drifted.
                           endFrame = attackSprite.span-1;
                       }
                       if(attackSprite.frame!=attacker.lastFrameIndex&&attackSprite.frame!=endFrame){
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
                       int endFrameD = 0;
                       if(defenseSprite.mirrored){
                           // This uses attackSprite.span for the defender as well, so both sprites
                           // are assumed to share a frame count.
                           endFrameD = attackSprite.span-1;
                       }
                       if(defenseSprite.frame!=defender.lastFrameIndex&&defenseSprite.frame!=endFrameD){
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
                           int defenderDx=defender.lastX-defenseSprite.screenX;
                           defenseSprite.x+=defenderDx;
                           defenseSprite.screenX+=defenderDx;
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
                               int defenderDx = defender.lastX-defenseSprite.screenX;
                               defenseSprite.x+=defenderDx;
                               defenseSprite.screenX+=defenderDx;
                           }
                       }
                        return true;
                   }                   
               }              
           }else if(attacker.facingRight){
               int pushRight = attacker.lastX - attackSprite.screenX;
               if (defender.facingRight) {
                   scrollPos += pushStrength - (pushStrength >> 2);
                   if (scrollPos > maxScroll) {
                       scrollPos = maxScroll;
                       if (!attackSprite.mirrored) {
                           if (((defenseSprite.screenX >= width - 25 - attackSprite.edgeOffset) && (gap < 21))) {
                               attackSprite.x += pushRight;
                               attackSprite.screenX += pushRight;
                               int defenderDx = defender.lastX - defenseSprite.screenX;
                               defenseSprite.x += defenderDx;
                               defenseSprite.screenX += defenderDx;
                           }
                       } else if ((attackSprite.screenX >= width - 25 - attackSprite.edgeOffset) && (gap < 21)) {
                           attackSprite.x += pushRight;
                           attackSprite.screenX += pushRight;
                           int defenderDx = defender.lastX - defenseSprite.screenX;
                           defenseSprite.x += defenderDx;
                           defenseSprite.screenX += defenderDx;
                       }
                   } else {
                       int lastFrame = 0;
                       if (!attackSprite.mirrored) {
                           lastFrame = attackSprite.span - 1;
                       }
                       if ((attackSprite.frame != attacker.lastFrameIndex) && (attackSprite.frame != lastFrame)) {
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
                       if ((defenseSprite.frame != defender.lastFrameIndex) && (defenseSprite.frame != lastFrameD)) {
                           int rightEdgeD = (width - defenseSprite.boxWidth) - attackSprite.edgeOffset;
                           if (defenseSprite.screenX < rightEdgeD) {
                               defenseSprite.x -= pushStrength >> 7;
                               defenseSprite.screenX -= pushStrength >> 7;
                           } else {
                               defenseSprite.screenX = rightEdgeD;                                        
                           }
                       }

                   }
                   return true;
               } else if (((gap < 21 - pushRight) && (attackSprite.screenX < defenseSprite.screenX))) {
                    if (defender.facingLeft) {
                            attackSprite.x += pushRight;
                            attackSprite.screenX += pushRight;
                            int defenderDx = defender.lastX - defenseSprite.screenX;
                            defenseSprite.x += defenderDx;
                            defenseSprite.screenX += defenderDx;                                          
                    } else {
                        // 25 is taken as the sprite width, so this tests whether the defender's
                        // right side is within 30 pixels of the screen edge.
                        if ((width - defenseSprite.screenX - 25) <= 30) {
                            scrollPos += pushStrength + (pushStrength >> 2);
                            if (scrollPos > maxScroll) {
                                scrollPos = maxScroll;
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
                            int defenderDx = defender.lastX - defenseSprite.screenX;
                            defenseSprite.x += defenderDx;
                            defenseSprite.screenX += defenderDx;
                        }
                    }
                    return true;
                }
            }
           
        }
        
         // Edge scrolling: near a screen edge, or past the centre line while walking away from the
         // opponent, the camera scrolls in 8.8 units. Both sprites are shifted back so their world
         // spacing stays the same. When the scroll is clamped at 0 or maxScroll, the sprites are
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
                if (scrollPos >= maxScroll) {
                    scrollPos = maxScroll;
                } else {
                    attackSprite.x += -(pushStrength >> 9);
                    attackSprite.screenX += -(pushStrength >> 9);
                    defenseSprite.x += -(pushStrength >> 8);
                    defenseSprite.screenX += -(pushStrength >> 8);
                }
            }
        }
        if (attackSprite.screenX > width - 25 - 5) { // right bounds
            if (attacker.facingRight && scrollPos < maxScroll && defenseSprite.screenX > 5) {
                scrollPos += pushStrength - (pushStrength >> 2);
                if (scrollPos > maxScroll) {
                    scrollPos = maxScroll;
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
            } else if ((attacker.facingRight) && scrollPos < maxScroll && defenseSprite.screenX > 5) {
                scrollPos += pushStrength - (pushStrength >> 2);
                if (scrollPos > maxScroll) {
                    scrollPos = maxScroll;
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

    private int smokeLeftDelay;
    private int smokeMidDelay;
    private int smokeRightDelay;
    private int burstLeftDelay;
    private int burstMidDelay;
    private int burstRightDelay;
    public int stepCounter;

    public final void update() {
        frameCounter++;
        // tick stops while paused, so the time limits based on tick do not run during a pause.
        if (!pauseOn) {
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
                    if (soundMode == 2) soundCursor.play();
                }
                if (rightPressed) {
                    rightPressed = false;
                    cursorIndex++;
                    if (cursorIndex > 5) {
                        cursorIndex = 0;
                    }
                    if (soundMode == 2) soundCursor.play();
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
                    if (soundMode == 2) soundCursor.play();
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
                    if (soundMode == 2) soundCursor.play();
                }
                nameBuffer.setCharAt(cursorIndex, letter);
                if (okPressed) {
                    if (soundMode == 2) soundSelect.play();
                    // The name is stored with totalScore. entryRow marks the new row so the table
                    // can show it.
                    entryRow = recordScore(totalScore, new String(nameBuffer), entryTable);
                    saveState();
                    setScreen(18);
                    return;
                }
            } else if (screen == 29) {
                if (tick > 150 && !birdSprite.isActive()) {
                    soundCursor = loadSound("wMm", 0);
                    soundSelect = loadSound("wMs", 0);
                    soundHit = loadSound("wP", 0);
                    soundFall = loadSound("wU", 0);
                    soundSwing = loadSound("wW", 0);
                    soundFight = loadSound("wF", 0);
                    musicTracks[1] = loadMusic("mL1");
                    musicTracks[2] = loadMusic("mL2");
                    musicTracks[3] = loadMusic("mL3");
                    musicTracks[4] = loadMusic("mL4");
                    musicTracks[0] = loadMusic("mMenu");
                    scores = new int[6];
                    nameBuffer = new StringBuffer("A     ");
                    // Setting 1 is 0 only before the first start. In that case defaults and the
                    // starting score table are written instead of read.
                    if (readSetting(1) == 0) {
                        // first start: store the defaults and the initial high scores
                        writeSetting(1, 1);
                        firstRun = true;
                        helpPending = true;
                        simpleControls = true;
                        campaignActive = 0;
                        unlockedCount = 4;
                        difficulty = 86;
                        maxLevel = 0;
                        campaignCharacter = 0;
                        roundLength = 60;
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
                        if (!multiLanguage) {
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
                    campaignActive = readSetting(2);
                    unlockedCount = readSetting(3);
                    maxLevel = readSetting(4);
                    campaignCharacter = readSetting(5);
                    for (int i = 0; i < 6; i++) {
                        scores[i] = readSetting(i + 6);
                    }
                    difficulty = readSetting(12);
                    for (int i = 0; i < 6; i++) {
                        // The saved name is stored one character per setting.
                        nameBuffer.setCharAt(i, (char) readSetting(i + 13));
                    }
                    for (int i = 0; i < 6; i++) {
                        opponentOrder[i] = readSetting(i + 19);
                    }
                    if (readSetting(27) == 0) {
                        simpleControls = false;
                    } else {
                        simpleControls = true;
                    }
                    if (readSetting(28) == 0) {
                        helpPending = false;
                    } else {
                        helpPending = true;
                    }
                    roundLength = readSetting(25);
                    if (readSetting(26) == 0) {
                        sfxOn = false;
                        soundMode = 1;
                    } else {
                        sfxOn = true;
                        soundMode = 2;
                    }
                    setScreen(12);
                    return;
                }
            } else if (screen == 23) {
                if (inputTimer == 0) {
                    if (loadNextStep()) {
                        inputTimer++;
                        anyKeyPressed = false;
                        startMusic(0);
                        return;
                    }
                } else if (firePressed) {
                    setScreen(13);
                    return;
                }
            } else if (screen == 22) {
                if (subMenuIndex == 0) {
                    if (okPressed || firePressed) {
                        if (soundMode == 2) soundSelect.play();
                        resetInput();
                        textPage = 0;
                        subMenuIndex = 1;
                        // Item 2 opens page 3 with textPage set to -1.
                        if (cursorIndex == 0) {
                            cursorIndex = 0;
                        } else if (cursorIndex == 1) {
                            cursorIndex = 1;
                        } else if (cursorIndex == 2) {
                            cursorIndex = 3;
                            textPage = -1;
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
                    if (soundMode == 2) soundSelect.play();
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
                    if (soundMode == 2) soundSelect.play();
                    resetInput();
                    tick = 0;
                    cursorIndex++;
                    // A press, or 100 frames, toggles between the two score tables.
                    cursorIndex &= 1;
                }
                if (backPressed) {
                    if (soundMode == 2) soundSelect.play();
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
                        } else if (soundMode == 2) {
                            soundCursor.play();
                        }
                    }
                    if (upPressed) {
                        upPressed = false;
                        currentLevel++;
                        if (currentLevel > maxLevel) {
                            currentLevel = maxLevel;
                        } else if (soundMode == 2) {
                            soundCursor.play();
                        }
                    }
                    if (okPressed || firePressed) {
                        if (soundMode == 2) soundSelect.play();
                        // Level n uses opponent opponentOrder[n - 1].
                        enemyCharacter = opponentOrder[currentLevel - 1];
                        setScreen(15);
                        return;
                    }
                }
                if (backPressed && resultState < 4) {
                    if (soundMode == 2) soundSelect.play();
                    setScreen(13);
                    return;
                }
            } else if (screen == 16) {
                // options
                if (downPressed) {
                    if (soundMode == 2) soundCursor.play();
                    downPressed = false;
                    cursorIndex++;
                    // Item 2, language, is skipped when multiLanguage is false, in both directions.
                    if (cursorIndex == 2 && !multiLanguage) {
                        cursorIndex++;
                    }
                    if (cursorIndex >= 4) {
                        cursorIndex = 0;
                    }
                    // A menu move pushes back the idle timer, because centerX is reset from tick.
                    inputTimer = tick + (width >> 1);
                }
                if (upPressed) {
                    if (soundMode == 2) soundCursor.play();
                    upPressed = false;
                    cursorIndex--;
                    if (cursorIndex == 2 && !multiLanguage) {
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
                            // soundMode cycles 0, 1, 2. Sounds only play in mode 2, and starting mode 1
                            // starts the menu music.
                            if (soundMode == 0) {
                                soundMode = 1;
                                startMusic(0);
                                sfxOn = false;
                                break;
                            }
                            if (soundMode == 1) {
                                stopMusic();
                                soundMode = 2;
                                sfxOn = true;
                                break;
                            }
                            soundMode = 0;
                            break;
                        case 1:
                            // The round length cycles through 30, 60 and 90 seconds. Other values
                            // are left unchanged.
                            if (roundLength == 30) {
                                roundLength = 60;
                                break;
                            }
                            if (roundLength == 60) {
                                roundLength = 90;
                                break;
                            }
                            if (roundLength == 90) {
                                roundLength = 30;
                            }
                            break;
                        case 2:
                            if (multiLanguage) {
                                previousLanguage = language;
                                setScreen(11);
                            }
                            return;
                        case 3:
                            if (!simpleControls) {
                                simpleControls = true;
                                break;
                            }
                            simpleControls = false;
                            break;
                        default:
                            break;
                    }
                    if (soundMode == 2) soundSelect.play();
                }
                if (backPressed) {
                    if (soundMode == 2) soundSelect.play();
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
                        if (soundMode == 2) soundCursor.play();
                        leftPressed = false;
                        cursorIndex--;
                    }
                    if (rightPressed) {
                        if (soundMode == 2) soundCursor.play();
                        rightPressed = false;
                        cursorIndex++;
                    }
                    if (upPressed) {
                        if (soundMode == 2) soundCursor.play();
                        upPressed = false;
                        // The grid has two columns of four. Left and right jump by 4 and wrap
                        // within 0..7.
                        cursorIndex -= 4;
                        if (cursorIndex < 0) {
                            cursorIndex += 8;
                        }
                    }
                    if (downPressed) {
                        if (soundMode == 2) soundCursor.play();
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
                        // Only unlocked fighters (index below unlockedCount) and the random slot 7 can
                        // be picked. The preview only changes for unlocked ones.
                        if (cursorIndex >= unlockedCount && cursorIndex != 7) {
                            if (cursorIndex < unlockedCount || cursorIndex == 7 || previousCursor < unlockedCount || previousCursor == 7) {
                                inputTimer = tick + (width >> 1);
                            }
                        } else {
                            inputTimer -= 200;
                        }
                        if (cursorIndex < unlockedCount) {
                            playerA.setup(cursorIndex, this, 32, 25 * height / 208, false, 0);
                        }
                    }
                    if (okPressed || firePressed) {
                        if (soundMode == 2) soundSelect.play();
                        resetInput();
                        // Locked fighters ignore fire. The random slot uses the fighter currently
                        // shown in subMenuIndex.
                        if (cursorIndex < unlockedCount || cursorIndex == 7) {
                            if (cursorIndex == 7) {
                                playerCharacter = subMenuIndex;
                            } else {
                                playerCharacter = cursorIndex;
                            }
                            switch (gameMode) {
                                case 46:
                                    {
                                        // pick the order of the opponents
                                        int count = 3;
                                        // Slots 3..5 are fixed to the special opponents 4, 5 and
                                        // 6.
                                        opponentOrder[3] = Fighter.CT_NIKUMAN;
                                        opponentOrder[4] = Fighter.CT_AKUMA;
                                        opponentOrder[5] = Fighter.CT_PETAR;
                                        // A special player fighter leaves one of 0..3 free, so
                                        // four slots are randomised. The player's own special
                                        // fighter is swapped out of the fixed list, for example 5
                                        // becomes 4, 4, 6.
                                        if (playerCharacter > 3) {
                                            count = 4;
                                            if (playerCharacter == 5) {
                                                opponentOrder[4] = 4;
                                            } else if (playerCharacter == 6) {
                                                opponentOrder[4] = 4;
                                                opponentOrder[5] = 5;
                                            }
                                        }
                                        int firstOpponent = opponentOrder[0];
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
                                                    if (candidate == opponentOrder[prev]) {
                                                        candidate++;
                                                    }
                                                    int wrapped;
                                                    if ((wrapped = candidate & 3) == playerCharacter) {
                                                        wrapped++;
                                                    }
                                                    candidate = wrapped & 3;
                                                }
                                                if (candidate == playerCharacter) {
                                                    candidate++;
                                                }
                                                candidate &= 3;
                                            }
                                            opponentOrder[slot] = candidate;
                                        }
                                        // The first time any mode is started, a help screen (25)
                                        // comes first. nextScreen holds the screen to go to after
                                        // it.
                                        if (helpPending) {
                                            helpPending = false;
                                            saveState();
                                            nextScreen = 17;
                                            screen = 25;
                                            screenImage = loadImagePair("logo", "logoB");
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
                                    enemyCharacter = random(4);
                                    if (playerCharacter == enemyCharacter) {
                                        enemyCharacter++;
                                        if (enemyCharacter >= 4) {
                                            enemyCharacter = 0;
                                        }
                                    }
                                    if (helpPending) {
                                        helpPending = false;
                                        saveState();
                                        nextScreen = 15;
                                        screen = 25;
                                        screenImage = loadImagePair("logo", "logoB");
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
                    if (soundMode == 2) soundSelect.play();
                    setScreen(13);
                    return;
                }
                // the random slot keeps shuffling while it is selected
                if ((tick & 1) == 0 && cursorIndex == 7) {
                    int randomSlot;
                    if ((randomSlot = random(unlockedCount)) == subMenuIndex) {
                        randomSlot++;
                        if (randomSlot >= unlockedCount) {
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
                    gameMode = 46;
                    // campaignActive 0 means no campaign is in progress, so a new one starts. Otherwise the
                    // continue menu (19) opens.
                    if (campaignActive == 0) {
                        difficulty = 86;
                        maxLevel = 1;
                        for (int i = 0; i < 6; i++) {
                            scores[i] = 0;
                        }
                        saveState();
                        if (unlockedCount == 4) {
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
                    gameMode = 16;
                    playerCharacter = random(unlockedCount);
                    enemyCharacter = random(unlockedCount);
                    if (playerCharacter == enemyCharacter) {
                        enemyCharacter++;
                        if (enemyCharacter >= 4) {
                            enemyCharacter = 0;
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
                    if (soundMode == 2) soundCursor.play();
                }
                if (upPressed) {
                    upPressed = false;
                    cursorIndex--;
                    if (cursorIndex < 0) {
                        cursorIndex = 7;
                    }
                    inputTimer = tick + (width >> 1);
                    if (soundMode == 2) soundCursor.play();
                }
                if (okPressed || firePressed) {
                    if (soundMode == 2) soundSelect.play();
                    resetInput();
                    switch (cursorIndex) {
                        case 0:
                            {
                                gameMode = 45;
                                // Quick fight picks a player fighter different from the last one
                                // and an opponent different from the player, both below unlockedCount.
                                int randomSlot = random(unlockedCount);
                                if (playerCharacter != randomSlot) {
                                    playerCharacter = randomSlot;
                                } else {
                                    playerCharacter = randomSlot + 1;
                                }
                                if (playerCharacter >= unlockedCount) {
                                    playerCharacter = 0;
                                }
                                enemyCharacter = random(unlockedCount);
                                if (playerCharacter == enemyCharacter) {
                                    enemyCharacter++;
                                    if (enemyCharacter >= unlockedCount) {
                                        enemyCharacter = 0;
                                    }
                                }
                                if (helpPending) {
                                    helpPending = false;
                                    saveState();
                                    nextScreen = 15;
                                    screen = 25;
                                    screenImage = loadImagePair("logo", "logoB");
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
                            gameMode = 47;
                            if (firstSurvival) {
                                resultState = 3;
                                firstSurvival = false;
                            } else {
                                resultState = 0;
                            }
                            setScreen(14);
                            return;
                        case 3:
                            nextScreen = 13;
                            playerCharacter = random(4);
                            screen = 25;
                            screenImage = loadImagePair("logo", "logoB");
                            emblem = loadImagePair("man", "manB");
                            tick = 0;
                            return;
                        case 4:
                            entryRow = -1;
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
                            stopMusic();
                            exitGame();
                            return;
                        default:
                            break;
                    }
                }
                if (backPressed) {
                    saveState();
                    stopMusic();
                    exitGame();
                    return;
                }
            } else if (screen == 19) {
                if (cursorIndex == 3) {
                    if (okPressed) {
                        if (soundMode == 2) soundSelect.play();
                        // Confirming a new campaign clears all campaign progress and saves it
                        // before fighter selection.
                        difficulty = 86;
                        campaignActive = 0;
                        unlockedCount = 4;
                        maxLevel = 1;
                        gameMode = 46;
                        for (int i = 0; i < 6; i++) {
                            scores[i] = 0;
                        }
                        saveState();
                        resultState = 1;
                        setScreen(14);
                        return;
                    }
                    if (backPressed) {
                        if (soundMode == 2) soundSelect.play();
                        backPressed = false;
                        cursorIndex = 0;
                        return;
                    }
                } else {
                    if (downPressed) {
                        if (soundMode == 2) soundCursor.play();
                        downPressed = false;
                        cursorIndex++;
                        if (cursorIndex >= 2) {
                            cursorIndex = 0;
                        }
                        inputTimer = tick + (width >> 1);
                    }
                    if (upPressed) {
                        if (soundMode == 2) soundCursor.play();
                        upPressed = false;
                        cursorIndex--;
                        if (cursorIndex < 0) {
                            cursorIndex = 1;
                        }
                        inputTimer = tick + (width >> 1);
                    }
                    if (okPressed || firePressed) {
                        if (soundMode == 2) soundSelect.play();
                        resetInput();
                        switch (cursorIndex) {
                            case 0:
                                playerCharacter = campaignCharacter;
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
                        if (soundMode == 2) soundSelect.play();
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
                    soundMode = 0;
                    setScreen(23);
                    return;
                }
            } else if (screen == 11) {
                // language selection
                if (leftPressed) {
                    if (soundMode == 2 && !firstRun) soundCursor.play();
                    leftPressed = false;
                    language--;
                }
                if (rightPressed) {
                    if (soundMode == 2 && !firstRun) soundCursor.play();
                    rightPressed = false;
                    language++;
                }
                if (upPressed) {
                    if (soundMode == 2 && !firstRun) soundCursor.play();
                    upPressed = false;
                    // The languages are laid out as two rows of three. Up and down jump by 3
                    // and wrap within 0..5.
                    language -= 3;
                    if (language < 0) {
                        language += 6;
                    }
                }
                if (downPressed) {
                    if (soundMode == 2 && !firstRun) soundCursor.play();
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
                    if (soundMode == 2 && !firstRun) soundSelect.play();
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
                    if (soundMode == 2 && !firstRun) soundSelect.play();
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
                    if (gameMode != 47) {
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
                    pauseOn = true;
                    quitPromptOn = false;
                    blinkTick = 0;
                    stepDone = true;
                    stepTimer = 0;
                    return;
                }
            } else if (screen != 6 && screen != 27) {
                if (screen == 7) {
                    // the fight
                    if (!pauseOn) {
                        // While stepCounter is positive, the fight does not advance at all.
                        if (stepCounter > 0) {
                            return;
                        }
                        // If both fighters are down, holding fire, or waiting more than 40 frames
                        // after the end, returns to the menu.
                        if (playerA.level != 0 && playerB.level != 0 && (firePressed || roundOver && roundEndTimer > 40)) {
                            setScreen(13);
                            return;
                        }
                        if (okPressed) {
                            if (soundMode == 2) soundSelect.play();
                            resetInput();
                            pauseOn = true;
                            quitPromptOn = false;
                            blinkTick = 0;
                        }
                        if (backPressed) {
                            if (soundMode == 2) soundSelect.play();
                            backPressed = false;
                            pauseOn = true;
                            quitPromptOn = true;
                            blinkTick = 0;
                        }
                        if (!roundOver) {
                            // round clock
                            clockTick++;
                            // The clock loses one second every 23 frames. At zero both fighters
                            // freeze and the time-out event starts.
                            if (clockTick > 22) {
                                clockTick = 0;
                                timeLeft--;
                                if (timeLeft <= 0) {
                                    timeLeft = 0;
                                    timeOver = true;
                                    timeOverTimer = 0;
                                    onGameEvent(1, null, 0, 0);
                                    playerA.inactive = true;
                                    playerB.inactive = true;
                                }
                            }
                        } else {
                            if (timeOver) {
                                timeOverTimer++;
                            }
                            clockTick++;
                            resultTimer++;
                            // Between frames 43 and 83 after the round ends, fire skips ahead to
                            // frame 84 and clears the slowMotion wait.
                            if (resultTimer > 42 && resultTimer < 84 && firePressed) {
                                firePressed = false;
                                resultTimer = 84;
                                slowMotion = 0;
                                roundEndTimer = 0;
                            }
                            // The result is only handled after slowMotion has run out and three
                            // more frames have passed.
                            if (slowMotion <= 0) {
                                roundEndTimer++;
                                if (roundEndTimer > 2) {
                                    if (playerA.level != 0 && playerB.level != 0) {
                                        setScreen(13);
                                        return;
                                    }
                                    if (!playerWon) {
                                        if (gameMode != 47) {
                                            // Outside survival, a lost round only ends the match
                                            // once the opponent has two wins. Otherwise the next
                                            // round starts from the intro.
                                            if (playerA.opponent.roundWins == 2) {
                                                stopMusic();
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
                                        // to totalScore. Losing in round 1 returns to the menu
                                        // without name entry.
                                        totalScore = playerA.score;
                                        if (roundNumber == 1) {
                                            setScreen(13);
                                            return;
                                        }
                                        stopMusic();
                                        setScreen(28);
                                        return;
                                    }
                                    // remaining time and health are counted into the score
                                    if (timeLeft > 0) {
                                        if (!fastTally) {
                                            timeLeft--;
                                            timeTally++;
                                            // Points per remaining second depend on the round
                                            // length. Rounds of 30, 60 and 90 seconds pay 20, 10
                                            // and 6, so a full clock is worth about 600 points
                                            // whichever length is set.
                                            if (roundLength == 30) {
                                                playerA.score += 20;
                                            }
                                            if (roundLength == 60) {
                                                playerA.score += 10;
                                            }
                                            if (roundLength == 90) {
                                                playerA.score += 6;
                                            }
                                            // Only in survival does the leftover time also refill
                                            // health, so the next opponent is met with some of it
                                            // back.
                                            if (gameMode == 47) {
                                                if (roundLength == 30) {
                                                    playerA.health += 2;
                                                }
                                                if (roundLength == 60) {
                                                    playerA.health++;
                                                }
                                                // At 90 seconds, health is added on three of every
                                                // four frames, about 3/4 per second.
                                                if (roundLength == 90 && (tick & 3) < 3) {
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
                                            timeLeft -= 32;
                                            timeTally += 32;
                                            if (roundLength == 30) {
                                                playerA.score += 640;
                                            }
                                            if (roundLength == 60) {
                                                playerA.score += 320;
                                            }
                                            if (roundLength == 90) {
                                                playerA.score += 213;
                                            }
                                            if (gameMode == 47) {
                                                if (roundLength == 30) {
                                                    playerA.health += 64;
                                                }
                                                if (roundLength == 60) {
                                                    playerA.health += 32;
                                                }
                                                if (roundLength == 90) {
                                                    playerA.health += 21;
                                                }
                                            }
                                            if (timeLeft < 0) {
                                                // timeLeft is negative here, so adding it removes
                                                // the overshoot from score, points and health at the
                                                // same per-second rates used above.
                                                timeTally += timeLeft;
                                                if (roundLength == 30) {
                                                    playerA.score += timeLeft * 20;
                                                }
                                                if (roundLength == 60) {
                                                    playerA.score += timeLeft * 10;
                                                }
                                                if (roundLength == 90) {
                                                    // A 90-second clock pays 20/3 points per second
                                                    // left, the same rate as the 213 per 32-second chunk
                                                    // above. For example, an overshoot of -5 removes
                                                    // 100/3 = 33 points.
                                                    playerA.score += timeLeft * 20 / 3;
                                                }
                                                if (gameMode == 47) {
                                                    if (roundLength == 30) {
                                                        playerA.health += timeLeft << 1;
                                                    }
                                                    if (roundLength == 60) {
                                                        playerA.health += timeLeft;
                                                    }
                                                    if (roundLength == 90) {
                                                        playerA.health += timeLeft * 2 / 3;
                                                    }
                                                }
                                                timeLeft = 0;
                                            }
                                        }
                                        // Health never exceeds 256, the same cap used for health
                                        // and energy everywhere in this method.
                                        if (playerA.health > Fighter.INITIAL_HEALTH) {
                                            playerA.health = Fighter.INITIAL_HEALTH;
                                        }
                                    } else if (gameMode != 47) {
                                        if (playerA.health > 0) {
                                            if (!fastTally) {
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
                                            tallyWait++;
                                            // Waits 36 frames, or until a press, before moving on
                                            // after the count finishes.
                                            if (anyKeyPressed || tallyWait > 35) {
                                                resetInput();
                                                // Two wins end the match, making it best of three.
                                                if (playerA.roundWins == 2) {
                                                    stopMusic();
                                                    setScreen(20);
                                                    return;
                                                }
                                                if (playerA.opponent.roundWins == 2) {
                                                    stopMusic();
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
                                        tallyWait++;
                                        if (anyKeyPressed || tallyWait > 35) {
                                            resetInput();
                                            // next opponent in the survival run
                                            roundNumber++;
                                            // The new opponent is one of 0..3. It is never the
                                            // player's own slot and never the same as the previous
                                            // opponent. The second skip checks the player's slot
                                            // again because stepping past the old opponent can
                                            // land on it.
                                            int previousEnemy = enemyCharacter;
                                            enemyCharacter = random(4);
                                            if (playerCharacter == enemyCharacter) {
                                                enemyCharacter++;
                                                if (enemyCharacter >= 4) {
                                                    enemyCharacter = 0;
                                                }
                                            }
                                            if (previousEnemy == enemyCharacter) {
                                                enemyCharacter++;
                                                if (enemyCharacter >= 4) {
                                                    enemyCharacter = 0;
                                                }
                                                if (playerCharacter == enemyCharacter) {
                                                    enemyCharacter++;
                                                    if (enemyCharacter >= 4) {
                                                        enemyCharacter = 0;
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
                                                enemyCharacter = 4;
                                            }
                                            if (stage == 10) {
                                                enemyCharacter = 5;
                                            }
                                            if (stage == 15) {
                                                enemyCharacter = 4;
                                            }
                                            if (stage == 20) {
                                                enemyCharacter = 5;
                                            }
                                            if (stage == 25) {
                                                // Opponent 6 gets half the usual strength. For
                                                // example, round 25 gives 12, halved to 6.
                                                strength >>= 1;
                                                enemyCharacter = 6;
                                            }
                                            // If the player picked one of the special fighters,
                                            // its mirror match is replaced by another special one.
                                            if (playerCharacter == enemyCharacter) {
                                                if (playerCharacter == 4) {
                                                    enemyCharacter = 5;
                                                }
                                                if (playerCharacter == 5) {
                                                    enemyCharacter = 4;
                                                }
                                                if (playerCharacter == 6) {
                                                    enemyCharacter = 5;
                                                }
                                            }
                                            // Strength is at least 1, so the first rounds are not
                                            // handed strength 0.
                                            if (strength < 1) {
                                                strength = 1;
                                            }
                                            playerB.setup(enemyCharacter, this, width - 30 - 25, 9 + bottomPanelHeight, true, strength);
                                            // The opponent links are set in both directions,
                                            // because win checks read playerA.opponent.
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
                                        fastTally = true;
                                        resetInput();
                                    }
                                }
                            }
                        }
                        // bannerTimer counts the frames spent dizzy.
                        if (dizzyOn) {
                            bannerTimer++;
                        }
                        if ((playerA.state == Fighter.STATE_BOUNCE || playerB.state == Fighter.STATE_BOUNCE) && !dizzyStars.isActive()) {
                            dizzyStars.setActive(true);
                        }
                        if (hitStarOn && !hitStar.isActive()) {
                            hitStarOn = false;
                        }
                        if (hitStarRightOn && hitStarRightTimer == 0 && !hitStarRight.isActive()) {
                            hitStarRightOn = false;
                        }
                        if (hitStarLeftOn && hitStarLeftTimer == 0 && !hitStarLeft.isActive()) {
                            hitStarLeftOn = false;
                        }
                        if (hitStarTopOn && hitStarTopTimer == 0 && !hitStarTop.isActive()) {
                            hitStarTopOn = false;
                        }
                        // While hitFreeze is positive, the scene, input and hit checks are skipped,
                        // giving a short freeze after a hit. Each slowMotion frame sets it back to
                        // 4.
                        if (hitFreeze <= 0) {
                            updateScene();
                            if (!roundOver) {
                                // Energy refills one unit per frame up to 256. From unlockedCount 7 on,
                                // the player refills at half that speed.
                                if (playerA.superMeter < Fighter.POWER_VALUE) {
                                    if (unlockedCount >= 7) {
                                        if ((tick & 1) == 0) {
                                            playerA.superMeter++;
                                        }
                                    } else {
                                        playerA.superMeter++;
                                    }
                                    if (playerA.superMeter >= Fighter.POWER_VALUE) {
                                        playerA.superMeter = Fighter.POWER_VALUE;
                                    }
                                }
                                if (playerB.superMeter < Fighter.POWER_VALUE) {
                                    playerB.superMeter++;
                                    // An enemy with style 4 gets one extra unit on even frames, so
                                    // it refills 1.5 times as fast.
                                    if (playerB.characterType == Fighter.CT_NIKUMAN && (tick & 1) == 0) {
                                        playerB.superMeter++;
                                    }
                                    if (playerB.superMeter >= Fighter.POWER_VALUE) {
                                        playerB.superMeter = Fighter.POWER_VALUE;
                                    }
                                }
                            }
                            // During the end phase both fighters get empty input, so nothing can
                            // move after the result.
                            if (roundOver) {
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
                                if (simpleControls) {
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
                                        if (playerA.characterType == Fighter.CT_BOLOMAR) {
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
                            if (puffLeftDelay <= 0) {
                                if (puffLeftOn && !puffLeft.isActive()) {
                                    puffLeftOn = false;
                                }
                            } else {
                                puffLeftDelay--;
                            }
                            if (puffMidDelay <= 0) {
                                if (puffMidOn && !puffMid.isActive()) {
                                    puffMidOn = false;
                                }
                            } else {
                                puffMidDelay--;
                            }
                            if (puffRightDelay <= 0) {
                                if (puffRightOn && !puffRight.isActive()) {
                                    puffRightOn = false;
                                }
                            } else {
                                puffRightDelay--;
                            }
                            if (smokeLeftDelay <= 0) {
                                if (smokeLeftOn && !smokeLeft.isActive()) {
                                    smokeLeftOn = false;
                                }
                            } else {
                                smokeLeftDelay--;
                            }
                            if (smokeMidDelay <= 0) {
                                if (smokeMidOn && !smokeMid.isActive()) {
                                    smokeMidOn = false;
                                }
                            } else {
                                smokeMidDelay--;
                            }
                            if (smokeRightDelay <= 0) {
                                if (smokeRightOn && !smokeRight.isActive()) {
                                    smokeRightOn = false;
                                }
                            } else {
                                smokeRightDelay--;
                            }
                            if (burstLeftDelay <= 0) {
                                if (burstLeftOn && !burstLeft.isActive()) {
                                    burstLeftOn = false;
                                }
                            } else {
                                burstLeftDelay--;
                            }
                            if (burstMidDelay <= 0) {
                                if (burstMidOn && !burstMid.isActive()) {
                                    burstMidOn = false;
                                }
                            } else {
                                burstMidDelay--;
                            }
                            if (burstRightDelay <= 0) {
                                if (burstRightOn && !burstRight.isActive()) {
                                    burstRightOn = false;
                                }
                            } else {
                                burstRightDelay--;
                            }
                            if (trailLeftDelay <= 0) {
                                if (trailLeftOn && !trailLeft.isActive()) {
                                    trailLeftOn = false;
                                }
                            } else {
                                trailLeftDelay--;
                            }
                            if (trailMidDelay <= 0) {
                                if (trailMidOn && !trailMid.isActive()) {
                                    trailMidOn = false;
                                }
                            } else {
                                trailMidDelay--;
                            }
                            if (trailRightDelay <= 0) {
                                if (trailRightOn && !trailRight.isActive()) {
                                    trailRightOn = false;
                                }
                            } else {
                                trailRightDelay--;
                            }
                            // Each slowMotion frame sets hitFreeze to 4, so play freezes for 4
                            // frames per slowMotion unit.
                            if (slowMotion > 0) {
                                slowMotion--;
                                hitFreeze = 4;
                            }
                        } else {
                            hitFreeze--;
                        }
                        // The star timers count down every frame, including frozen ones, and stop at
                        // 0.
                        hitStarRightTimer--;
                        hitStarLeftTimer--;
                        hitStarTopTimer--;
                        if (hitStarRightTimer < 0) {
                            hitStarRightTimer = 0;
                        }
                        if (hitStarLeftTimer < 0) {
                            hitStarLeftTimer = 0;
                        }
                        if (hitStarTopTimer < 0) {
                            hitStarTopTimer = 0;
                            return;
                        }
                    } else {
                        // paused
                        blinkTick++;
                        if (okPressed) {
                            if (soundMode == 2) soundSelect.play();
                            resetInput();
                            if (quitPromptOn) {
                                setScreen(13);
                                return;
                            }
                            pauseOn = false;
                        }
                        // Back while paused opens the quit confirmation. Back inside the
                        // confirmation resumes play.
                        if (backPressed) {
                            if (soundMode == 2) soundSelect.play();
                            backPressed = false;
                            if (quitPromptOn) {
                                pauseOn = false;
                                return;
                            }
                            quitPromptOn = true;
                            blinkTick = 0;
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
                    if (!pauseOn) {
                        if (okPressed) {
                            if (soundMode == 2) soundCursor.play();
                            // During an active step, OK adds 1000 to the timer, so the wait ends
                            // on the next check. Otherwise OK pauses.
                            if (stepDone && stepIndex < stepCount) {
                                stepTimer += 1000;
                            } else {
                                resetInput();
                                pauseOn = true;
                                quitPromptOn = false;
                                blinkTick = 0;
                            }
                        }
                        // From step 12 on, training is free play. Restrictions are lifted, and
                        // health, energy and clock keep refilling.
                        if (stepIndex > 11) {
                            playerA.exhausted = false;
                            if (playerA.health < Fighter.INITIAL_HEALTH) {
                                playerA.health += 4;
                            } else {
                                playerA.health = Fighter.INITIAL_HEALTH;
                            }
                            if (playerB.health < Fighter.INITIAL_HEALTH) {
                                playerB.health += 4;
                            } else {
                                playerB.health = Fighter.INITIAL_HEALTH;
                            }
                            if (playerA.superMeter < Fighter.POWER_VALUE) {
                                playerA.superMeter += 2;
                            } else {
                                playerA.superMeter = Fighter.POWER_VALUE;
                            }
                            timeLeft++;
                            if (timeLeft > roundLength) {
                                timeLeft = roundLength;
                            }
                        }
                        if (backPressed) {
                            if (soundMode == 2) soundCursor.play();
                            backPressed = false;
                            pauseOn = true;
                            quitPromptOn = true;
                            blinkTick = 0;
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
                            if (playerA.characterType == Fighter.CT_BOLOMAR) {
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
                        if (stepIndex < stepCount) {
                            // A step counts as done as soon as the current move is one of the
                            // step's listed moves.
                            if (tutorialLengths[stepIndex] > 0) {
                                for (int step = 0; step < tutorialLengths[stepIndex]; step++) {
                                    if (playerA.state == stepMoves[stepIndex][step]) {
                                        stepDone = true;
                                    }
                                }
                            }
                        } else {
                            // stepIndex never goes past the last step, so the array reads
                            // above stay in range.
                            stepIndex = (byte) (stepCount - 1);
                        }
                        if (stepDone && stepIndex < stepCount) {
                            if (stepIndex == 0) {
                                // The first step waits 20 frames less before moving on.
                                stepTimer += 20;
                            }
                            stepTimer++;
                            // A step moves on 60 frames after it is done. The next step's moves
                            // are unlocked, and the game pauses to show its text.
                            if (stepTimer > 60) {
                                stepDone = false;
                                stepIndex++;
                                if (stepIndex < stepCount) {
                                    resetInput();
                                    pauseOn = true;
                                    quitPromptOn = false;
                                    blinkTick = 0;
                                    stepTimer = 0;
                                    if (tutorialLengths[stepIndex] > 0) {
                                        for (int step = 0; step < tutorialLengths[stepIndex]; step++) {
                                            playerA.slotBusy[stepMoves[stepIndex][step]] = true;
                                        }
                                        return;
                                    }
                                    // A step with no moves starts at 50, so it moves on by itself
                                    // after about 10 frames.
                                    stepDone = true;
                                    stepTimer = 50;
                                    return;
                                }
                            }
                        }
                    } else {
                        playerA.updateAi(0, 0, false, false, false, false);
                        playerB.sprite.x = playerA.sprite.x + 30;
                        playerB.sprite.screenX = playerA.sprite.screenX + 30;
                        blinkTick++;
                        // In training, OK in the quit confirmation ends the tutorial. It clears
                        // the first-run flags, saves, and goes to the screen stored in nextScreen.
                        if (okPressed && quitPromptOn) {
                            if (soundMode == 2) soundCursor.play();
                            firstRun = false;
                            stopMusic();
                            helpPending = false;
                            saveState();
                            setScreen(nextScreen);
                            return;
                        }
                        if (backPressed) {
                            if (soundMode == 2) soundCursor.play();
                            backPressed = false;
                            if (quitPromptOn) {
                                pauseOn = false;
                                return;
                            }
                            quitPromptOn = true;
                            blinkTick = 0;
                        }
                    }
                }
            } else {
                // round intro
                if (playerA.level != 0 && playerB.level != 0 && firePressed) {
                    if (soundMode == 2) soundSelect.play();
                    setScreen(13);
                    return;
                }
                if (!pauseOn) {
                    updateScene();
                    if (okPressed) {
                        if (soundMode == 2) soundSelect.play();
                        resetInput();
                        pauseOn = true;
                        quitPromptOn = false;
                        blinkTick = 0;
                    }
                    if (backPressed) {
                        if (soundMode == 2) soundSelect.play();
                        resetInput();
                        pauseOn = true;
                        quitPromptOn = true;
                        blinkTick = 0;
                    }
                    // The clock fills by 2, 4 or 6 per frame, so it reaches its full length in 15
                    // frames whichever length is set.
                    if (roundLength == 30) {
                        timeLeft += 2;
                    }
                    if (roundLength == 60) {
                        timeLeft += 4;
                    }
                    if (roundLength == 90) {
                        timeLeft += 6;
                    }
                    if (timeLeft > roundLength) {
                        timeLeft = roundLength;
                    }
                    // In survival after round 1, health only comes back by 2 per frame for 16
                    // frames, up to 32. Elsewhere it refills by 24 per frame.
                    if (gameMode == 47 && roundNumber != 1) {
                        if (tick < 16) {
                            playerA.health += 2;
                        }
                    } else {
                        playerA.health += 24;
                    }
                    if (playerA.health > Fighter.INITIAL_HEALTH) {
                        playerA.health = Fighter.INITIAL_HEALTH;
                    }
                    playerB.health += 24;
                    if (playerB.health > Fighter.INITIAL_HEALTH) {
                        playerB.health = Fighter.INITIAL_HEALTH;
                    }
                    playerA.updateAi(0, 0, false, false, false, false);
                    playerB.updateAi(0, 0, false, false, false, false);
                    int introLength = 112;
                    if (firePressed) {
                        firePressed = false;
                        // Holding fire skips the intro to frame 80, except in survival.
                        if (tick > 10 && tick < 80 && gameMode != 47) {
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
                    blinkTick++;
                    if (okPressed) {
                        if (soundMode == 2) soundSelect.play();
                        resetInput();
                        if (quitPromptOn) {
                            setScreen(13);
                            return;
                        }
                        pauseOn = false;
                    }
                    if (backPressed) {
                        if (soundMode == 2) soundSelect.play();
                        backPressed = false;
                        if (quitPromptOn) {
                            pauseOn = false;
                            return;
                        }
                        quitPromptOn = true;
                        blinkTick = 0;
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
        	String gateText;
            // Compares by reference, so an entry only counts as empty when it is the very same
            // string object as the literal; while entry 140 is that object no message is drawn at
            // all.
            if ((gateText = labels[140]) == "") {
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
                int messageSpacing = 1;
                if (measureText(message, 1, true) > super.width - 6) {
                    messageSpacing = 0;
                }
    
                int textWidth = measureText(message, messageSpacing, true);
                // The incoming left argument is ignored and replaced so the text is always
                // centered horizontally.
                left = (super.width - textWidth) >> 1;
                // The box sits above the bottom HUD strip, so it moves up as bottomPanelHeight grows.
                int top = super.height - bottomPanelHeight - lineHeight - 12;    
                g.setClip(0, 0, super.width, super.height);
                g.setColor(255, 0, 89);
                // The filled box has 7 pixels of padding on each side of the text; the white
                // outline is drawn over the same bounds.
                g.fillRect(left - 7, top, textWidth + 14, lineHeight + 7);
                g.setColor(16777215);
                g.drawRect(left - 7, top, textWidth + 14, lineHeight + 7);
                // With the taller HUD layout the text drops one pixel to stay centered inside the
                // box.
                if (bottomPanelHeight > 20) {
                    top++;
                }
    
                drawText(g, message, left, top + 4, messageSpacing, 0);
            }
        }
        public final void startEffect(int kind, int direction, int x, int y) {
            // No effect is started in modes 10 and 8; every kind below is a no-op there.
            if (super.screen != 10 && super.screen != 8) {
                if (kind == 0) {
                    // A new kind 0 effect is refused while any of its three sprites is still in
                    // use, so a running triple is never repositioned mid-animation.
                    if (puffLeftOn) {
                        return;
                    }
                    if (puffMidOn) {
                        return;
                    }
                    if (puffRightOn) {
                        return;
                    }
                    // All three busy flags are set together so the group is only restarted as a
                    // whole.
                    puffLeftOn = true;
                    puffMidOn = true;
                    puffRightOn = true;
                    // The three sprites start 6 pixels apart, centered on x.
                    this.puffLeft.x = x - 6;
                    this.puffLeft.y = y;
                    this.puffMid.x = x;
                    this.puffMid.y = y;
                    this.puffRight.x = x + 6;
                    this.puffRight.y = y;
                    this.puffMidDelay = 3;
                    // Directions 0 and 2 mirror each other by swapping the side offsets; any other
                    // direction spreads the outer sprites one more pixel, raises the middle by 2
                    // and uses an angle of 0 instead of 3.
                    if (direction == 0) {
                        puffLeftDelay = 0;
                        puffRightDelay = 6;
                    } else if (direction == 2) {
                        puffLeftDelay = 6;
                        puffRightDelay = 0;
                    } else {
                        --puffLeft.x;
                        ++puffRight.x;
                        puffMid.y -= 2;
                        this.puffLeftDelay = 3;
                        this.puffMidDelay = 0;
                        this.puffRightDelay = 3;
                    }
    
                    this.puffLeft.setActive(true);
                    this.puffMid.setActive(true);
                    this.puffRight.setActive(true);
                    return;
                }
                if (kind == 1) {
                    // Kind 1 follows the same start rules and layout as kind 0, on its own sprite
                    // group and flags.
                    if (this.trailLeftOn) {
                        return;
                    } else if (trailMidOn) {
                        return;
                    } else if (trailRightOn) {
                        return;
                    } else {
                        trailLeftOn = true;
                        trailMidOn = true;
                        trailRightOn = true;
                        this.trailLeft.x = x - 6;
                        this.trailLeft.y = y;
                        this.trailMid.x = x;
                        this.trailMid.y = y;
                        this.trailRight.x = x + 6;
                        this.trailRight.y = y;
                        this.trailMidDelay = 3;
                        if (direction == 0) {
                            trailLeftDelay = 0;
                            trailRightDelay = 6;
                        } else if (direction == 2) {
                            trailLeftDelay = 6;
                            trailRightDelay = 0;
                        } else {
                            --trailLeft.x;
                            ++trailRight.x;
                            trailMid.y -= 2;
                            trailLeftDelay = 3;
                            trailMidDelay = 0;
                            trailRightDelay = 3;
                        }
    
                        this.trailLeft.setActive(true);
                        this.trailMid.setActive(true);
                        this.trailRight.setActive(true);
                        return;
                    }
                }
                else if (kind == 2) {
                    // Direction 1 uses the burst group and its flags; every other direction uses
                    // the second triple, with moveEffect picking the layout from the same
                    // direction value.
                    if (direction != 1) {
                        this.smokeLeftOn = true;
                        this.smokeMidOn = true;
                        this.smokeRightOn = true;
                        moveEffect(direction, x, y);
                        this.smokeLeftDelay = 0;
                        this.smokeMidDelay = 4;
                        this.smokeRightDelay = 2;
                        this.smokeLeft.setActive(true);
                        this.smokeMid.setActive(true);
                        this.smokeRight.setActive(true);
                        return;
                    }
                    this.burstLeftOn = true;
                    this.burstMidOn = true;
                    this.burstRightOn = true;
                    moveEffect(direction, x, y);
                    this.burstLeftDelay = 0;
                    this.burstMidDelay = 4;
                    this.burstRightDelay = 2;
                    this.burstLeft.setActive(true);
                    this.burstMid.setActive(true);
                    this.burstRight.setActive(true);
                    return;
                    
                } else if (kind == 3) {
                    // Kinds 3 and 4 share hitStarOn, so neither can start while the other's
                    // main star is still showing.
                    if (hitStarOn) {
                        return;
                    }
                    Sprite body = this.playerA.sprite;
                    // The star is lowered or raised by an offset taken from playerA's sprite
                    // position and anchor, whoever triggered it.
                    y += anchorY(body.y, body.boxHeight, body.anchor);
                    this.hitStarOn = true;
                    this.hitStar.x = x;
                    this.hitStar.y = y;
                    this.hitStar.playAnimation("starHit");
                    // Direction 1 adds three extra stars around the main one, each with its own
                    // countdown: 8, 10, 3 and 6 ticks.
                    if (direction == 1) {
                        this.hitStarRight.playAnimation("starHit");
                        this.hitStarLeft.playAnimation("starHit");
                        this.hitStarTop.playAnimation("starHit");
                        this.hitFreeze = 8;
                        this.hitStarRight.x = x + 4;
                        hitStarRight.y = y + 6;
                        hitStarLeft.x = x - 5;
                        hitStarLeft.y = y + 6;
                        hitStarTop.x = x + 0;
                        hitStarTop.y = y - 7;
                        hitStarRightOn = true;
                        hitStarRightTimer = 10;
                        hitStarRight.setActive(true);
                        hitStarLeftOn = true;
                        hitStarLeftTimer = 3;
                        hitStarLeft.setActive(true);
                        hitStarTopOn = true;
                        hitStarTopTimer = 6;
                        hitStarTop.setActive(true);
                    }
    
                    // Guarantees the main star lasts at least 3 ticks, without shortening the 8
                    // set for direction 1.
                    if (hitFreeze < 3) {
                        hitFreeze = 3;
                    }
    
                    this.hitStar.setActive(true);
                    return;
                }
                else if (kind == 4) {
                    if (hitStarOn) {
                        return;
                    }
                    Sprite body = playerA.sprite;
                    // Kind 4 is the kind 3 effect shifted 6 pixels left and 8 pixels up, using the
                    // "starHit2" animation.
                    x = x - 6;
                    y = y + (anchorY(body.y, body.boxHeight, body.anchor) - 8);
                    this.hitStarOn = true;
                    this.hitStar.x = x;
                    this.hitStar.y = y;
                    this.hitStar.playAnimation("starHit2");
                    if (direction == 1) {
                        hitStarRight.playAnimation("starHit2");
                        hitStarLeft.playAnimation("starHit2");
                        hitStarTop.playAnimation("starHit2");
                       hitFreeze = 8;
                       hitStarRight.x = x + 4;
                       hitStarRight.y = y + 6;
                       hitStarLeft.x = x - 5;
                       hitStarLeft.y = y + 6;
                       hitStarTop.x = x + 0;
                       hitStarTop.y = y - 7;
                       hitStarRightOn = true;
                       hitStarRightTimer = 10;
                        hitStarRight.setActive(true);
                        hitStarLeftOn = true;
                        hitStarLeftTimer = 3;
                        hitStarLeft.setActive(true);
                        hitStarTopOn = true;
                        hitStarTopTimer = 6;
                        hitStarTop.setActive(true);
                    }
    
                    if (hitFreeze < 3) {
                        hitFreeze = 3;
                    }
    
                    this.hitStar.setActive(true);
                   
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
                      this.smokeLeft.x = x - 2;
                      smokeLeft.y = y - 1;
                      this.smokeMid.x = x + 2;
                      smokeMid.y = y - 7;
                      this.smokeRight.x = x + 4;
                      this.smokeRight.y = y + 1;
                  } else if (kind == 1) {
                      this.burstLeft.x = x + 2;
                      this.burstLeft.y = y + 3;
                      this.burstMid.x = x - 4;
                      this.burstMid.y = y - 5;
                      this.burstRight.x = x + 5;
                      this.burstRight.y = y - 9;
                      return;
                  } else if (kind == 2) {
                      this.smokeLeft.x = x;
                      this.smokeLeft.y = y - 6;
                      this.smokeMid.x = x + 4;
                      this.smokeMid.y = y + 4;
                      this.smokeRight.x = x - 4;
                      this.smokeRight.y = y + 5;
                  }
                  return;
              }
              return;
          }
          private void drawStatus(Graphics g, int offset, boolean altMode) {
              g.setClip(0, 0, super.width, super.height);
              // The HUD background is anchored bottomPanelHeight pixels above the bottom edge, and offset
              // slides the whole strip vertically.
              g.drawImage(this.bottomPanel, 0, super.height - bottomPanelHeight + offset, 0);
              int firstBadge = 0;
              int secondBadge = 0;
              int rowY = super.height - 13 + offset;
              // The taller HUD layout lifts the badge row by 5 pixels.
              if (bottomPanelHeight > 20) {
                  rowY -= 5;
              }
              int scoreX;
              if (!altMode) {
                  // Outside altMode, once both fighters have a non-zero level only badge 16 is
                  // drawn across the full width and the score and badges are skipped.
                  if (playerA.level != 0 && playerB.level != 0) {
                      if (bottomPanelHeight < 20) {
                          drawEntry(g, 16, 0, super.height - smallLineHeight * 2 + offset, super.width, -1, -1);
                      } else {
                          drawEntry(g, 16, 0, super.height - smallLineHeight * 2 + offset - 3, super.width, -1, -1);
                      }
                      return;
                  }
                  String score = Integer.toString(playerA.score);
                  // The shift binds after the subtraction, so this is half the free width, then 2
                  // pixels further left.
                  scoreX = (super.width - measureText(score, 1, true) >> 1) - 2;
                  drawText(g, score, scoreX, rowY + 1, 1, 4);
                  // Badge choice depends on the two blink flags; blinkTick & 15 <= 7 shows a badge
                  // for 8 ticks out of every 16.
                  if (!pauseOn) {
                      firstBadge = 9;
                      secondBadge = 10;
                  } else if (!quitPromptOn) {
                      if ((blinkTick & 15) <= 7) {
                          firstBadge = 12;
                      }
                      secondBadge = 10;
                  } else if ((blinkTick & 15) <= 7) {
                      firstBadge = 14;
                      secondBadge = 15;
                  }
              } else if (!pauseOn) {
                  firstBadge = 19;
                  if (nextScreen == 13) {
                      secondBadge = 10;
                  } else {
                      secondBadge = 65;
                  }
                  // From dialog step 12 on, the second badge flashes using the tick counter
                  // instead of staying visible.
                  if (stepIndex > 11 && (tick & 15) <= 7) {
                      secondBadge = 0;
                  }
              } else if (!quitPromptOn) {
                  firstBadge = 20;
                  if (nextScreen == 13) {
                      secondBadge = 10;
                  } else {
                      secondBadge = 65;
                  }
              } else if ((blinkTick & 15) <= 7) {
                  firstBadge = 14;
                  secondBadge = 15;
              }
       
              int badgeX = 5;
              if (bottomPanelHeight > 20) {
                  badgeX = 9;
              }
              // Zero means no badge, so nothing is drawn for that slot; both badges share the same
              // position.
              if (firstBadge != 0) {
                  drawEntry(g, firstBadge, badgeX, rowY, super.width, -1, -1);
              }
              if (secondBadge != 0) {
                  drawEntry(g, secondBadge, badgeX, rowY, super.width, -1, -1);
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
              int meterY = top + this.energyBarImage.getHeight() + meterInset;
              // larger layout for wide banner graphics
              if (this.energyBarImage.getWidth() > 80) {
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
              int rightX = super.width - left - this.energyBarImage.getWidth();
              // Banners and health bars blink on the 16-tick cycle until stepIndex passes 9,
              // then stay visible.
              if ((blinkTick & 15) <= 7 || stepIndex > 9) {
                  g.drawImage(this.energyBarImage, left + slide, top, 0);
                  g.drawImage(this.energyBarImage, rightX - slide, top, 0);
              }
              int meterX = left + slide + this.energyBarImage.getWidth() - this.superBarImage.getWidth();
              // The meters only blink while stepIndex is exactly 11.
              if ((blinkTick & 15) <= 7 || stepIndex > 11 || stepIndex < 11) {
                  g.drawImage(this.superBarImage, meterX, meterY, 0);
                  g.drawImage(this.superBarImage, rightX - slide, meterY, 0);
                  // superMeter is scaled as 256 = full, so a value of 128 with width 27 gives 13
                  // pixels; values over 256 make the bar longer than the frame.
                  int meterA = meterWidth * this.playerA.superMeter >> 8;
                  g.setClip(0, 0, super.width, super.height);
                  g.setColor(65280);
                  // A full meter alternates every 2 ticks between its normal green and a red
                  // palette.
                  if (this.playerA.superMeter >= Fighter.POWER_VALUE && (tick & 3) <= 1) {
                      g.setColor(16711680);
                  }

                  g.fillRect(meterX + meterInset, meterY + 1, meterA, meterHeight);
                  g.setColor(14089984);
                  if (this.playerA.superMeter >= Fighter.POWER_VALUE && (tick & 3) <= 1) {
                      g.setColor(16752640);
                  }

                  g.fillRect(meterX + meterInset, meterY + 1, meterA, 1);
                  g.setColor(45707);
                  if (this.playerA.superMeter >= Fighter.POWER_VALUE && (tick & 3) <= 1) {
                      g.setColor(10485760);
                  }

                  g.fillRect(meterX + meterInset, meterY + meterHeight, meterA, 1);
                  int meterB = meterWidth * this.playerB.superMeter >> 8;
                  g.setColor(65280);
                  if (this.playerB.superMeter >= Fighter.POWER_VALUE && (tick & 3) <= 1) {
                      g.setColor(16711680);
                  }

                  // The right meter grows leftward from its inner edge, mirroring the left one.
                  g.fillRect(rightX - slide + this.superBarImage.getWidth() - meterInset - meterB, meterY + 1, meterB, meterHeight);
                  g.setColor(14089984);
                  if (this.playerB.superMeter >= Fighter.POWER_VALUE && (tick & 3) <= 1) {
                      g.setColor(16752640);
                  }

                  g.fillRect(rightX - slide + this.superBarImage.getWidth() - meterInset - meterB, meterY + 1, meterB, 1);
                  g.setColor(45707);
                  if (this.playerB.superMeter >= Fighter.POWER_VALUE && (tick & 3) <= 1) {
                      g.setColor(10485760);
                  }

                  g.fillRect(rightX - slide + this.superBarImage.getWidth() - meterInset - meterB, meterY + meterHeight, meterB, 1);
              }

              if ((blinkTick & 15) <= 7 || stepIndex > 9) {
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
              if ((blinkTick & 15) <= 7 || stepIndex > 10 || stepIndex == 9) {
                  // The same sprite is reused for both sides, so frame, mirroring and frame set
                  // are reset before each draw.
                  this.faceSprite.frame = playerCharacter;
                  this.faceSprite.mirrored = true;
                  this.faceSprite.frames = faceFrames;
                  this.faceSprite.update();
                  this.faceSprite.draw(g, 28 + iconShift + iconSlide, 18 + iconShift);
                  drawText(g, new StringBuffer("X").append(this.playerA.roundWins).toString(), 29 + iconShift + iconSlide, 30 + iconShift, 1, 4);
                  this.faceSprite.frame = enemyCharacter;
                  this.faceSprite.mirrored = false;
                  this.faceSprite.frames = faceFrames;
                  this.faceSprite.update();
                  this.faceSprite.draw(g, super.width - 28 - iconShift - iconSlide, 18 + iconShift);
                  String countText = new StringBuffer(String.valueOf(this.playerB.roundWins)).append("X").toString();
                  // The right count is right-aligned against the icon, so its width is measured
                  // first.
                  rightX = super.width - 30 - iconShift - measureText(countText, 1, true) - iconSlide;
                  drawText(g, countText, rightX, 30 + iconShift, 1, 4);
              }
              if ((blinkTick & 15) <= 7 || stepIndex > 10 || stepIndex == 9) {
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

              if ((blinkTick & 15) <= 7 || stepIndex > 9) {
                  String timerText;
                  if (this.energyBarImage.getWidth() > 80) {
                      iconSlide += 4;
                  }

                  // With no bonus time left, a "0" is shown once either fighter's health is zero;
                  // otherwise badges 7 and 8 flash every 8 ticks.
                  if (this.timeLeft <= 0) {
                      if (this.playerA.health == 0 || this.playerB.health == 0) {
                          timerText = "0";
                          rightX = (super.width - measureText(timerText, 1, true)) >> 1;
                          drawText(g, timerText, rightX, 6 + iconSlide, 0, 4);
                          return;
                      }

                      if ((tick & 15) <= 7) {
                          drawEntry(g, 7, 0, 2 + iconSlide, super.width, -1, -1);
                          drawEntry(g, 8, 0, 8 + iconSlide, super.width, -1, -1);
                      }
                  } else if (this.timeLeft > 5 || (tick & 7) <= 3) {
                      timerText = Integer.toString(this.timeLeft);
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
        int healthBarY = 8;           // health bar y
        int superInset = 2;     // super bar inset inside its cap
        int superWidth = 27;    // super bar width
        int superHeight = 3;    // super bar height
        int iconOffset = 0;     // extra icon offset for large banners
        int superY = bannerY + this.energyBarImage.getHeight() + 2;  // super bar y
        if (this.energyBarImage.getWidth() > 80) {
            iconOffset = 8;
            fillInset = 5;
            healthBarY = 8 + 3;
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
        int rightBannerX = this.width - barX - this.energyBarImage.getWidth();
        graphics.drawImage(this.energyBarImage, barX + offset, bannerY, 0);
        graphics.drawImage(this.energyBarImage, rightBannerX - offset, bannerY, 0);
        int leftCapX = barX + offset + this.energyBarImage.getWidth() - this.superBarImage.getWidth();
        graphics.drawImage(this.superBarImage, leftCapX, superY, 0);
        graphics.drawImage(this.superBarImage, rightBannerX - offset, superY, 0);
        // Meters are 0..256 scaled by >>8, so a full meter of 256 fills exactly superWidth; e.g.
        // 27 * 128 >> 8 = 13 pixels at half.
        int superFill = superWidth * this.playerA.superMeter >> 8;
        graphics.setClip(0, 0, this.width, this.height);
        graphics.setColor(65280);     // green fill, flashing red when full
        // Bits 0-1 of tick cycle 0..3, so a full meter shows the red palette on two of every
        // four frames.
        if (this.playerA.superMeter >= Fighter.POWER_VALUE && (this.tick & 3) <= 1) {
            graphics.setColor(16711680);
        }
        graphics.fillRect(leftCapX + superInset, superY + 1, superFill, superHeight);
        graphics.setColor(14089984);
        if (this.playerA.superMeter >= Fighter.POWER_VALUE && (this.tick & 3) <= 1) {
            graphics.setColor(16752640);
        }
        graphics.fillRect(leftCapX + superInset, superY + 1, superFill, 1);
        graphics.setColor(45707);
        if (this.playerA.superMeter >= Fighter.POWER_VALUE && (this.tick & 3) <= 1) {
            graphics.setColor(10485760);
        }
        graphics.fillRect(leftCapX + superInset, superY + superHeight, superFill, 1);
        int enemySuperFill = superWidth * this.playerB.superMeter >> 8;
        graphics.setColor(65280);
        if (this.playerB.superMeter >= Fighter.POWER_VALUE && (this.tick & 3) <= 1) {
            graphics.setColor(16711680);
        }
        // The enemy super bar grows leftward from the inner edge of the right cap, so its x moves
        // left as the fill widens.
        graphics.fillRect(rightBannerX - offset + this.superBarImage.getWidth() - superInset - enemySuperFill, superY + 1, enemySuperFill, superHeight);
        graphics.setColor(14089984);
        if (this.playerB.superMeter >= Fighter.POWER_VALUE && (this.tick & 3) <= 1) {
            graphics.setColor(16752640);
        }
        graphics.fillRect(rightBannerX - offset + this.superBarImage.getWidth() - superInset - enemySuperFill, superY + 1, enemySuperFill, 1);
        graphics.setColor(45707);
        if (this.playerB.superMeter >= Fighter.POWER_VALUE && (this.tick & 3) <= 1) {
            graphics.setColor(11468800);
        }
        graphics.fillRect(rightBannerX - offset + this.superBarImage.getWidth() - superInset - enemySuperFill, superY + superHeight, enemySuperFill, 1);
        // Health is on the same 0..256 scale; e.g. 64 * 200 >> 8 = 50 pixels on the small banner.
        int playerHealthFill = healthWidth * this.playerA.health >> 8;
        int enemyHealthFill = healthWidth * this.playerB.health >> 8;
        // power is a trailing damage segment drawn just past the current health fill, so a fresh
        // hit shows the lost part until it drains.
        if (this.playerA.damageTrail > 0) {
            graphics.setColor(13631488);
            int damageFill = healthWidth * this.playerA.damageTrail >> 8;
            graphics.fillRect(barX + fillInset + playerHealthFill + offset, healthBarY, damageFill + 1, healthHeight);
            graphics.setColor(16711680);
            graphics.fillRect(barX + fillInset + playerHealthFill + offset, healthBarY, damageFill + 1, 2);
            graphics.setColor(10747904);
            graphics.fillRect(barX + fillInset + playerHealthFill + offset, healthBarY + healthHeight - 1, damageFill + 1, 1);
            // The damage segment shrinks by 2 each call, so drawing the HUD also animates it;
            // clamped so it never goes negative.
            this.playerA.damageTrail -= 2;
            if (this.playerA.damageTrail < 0) {
                this.playerA.damageTrail = 0;
            }
        }
        if (this.playerB.damageTrail > 0) {
            graphics.setColor(13631488);
            int damageFill = healthWidth * this.playerB.damageTrail >> 8;
            // The enemy bar is right-aligned: the empty part (healthWidth - fill) comes first,
            // then the damage segment sits just left of the remaining health.
            graphics.fillRect(rightBannerX + 3 + (healthWidth - enemyHealthFill) - damageFill - offset, healthBarY, damageFill + 1, healthHeight);
            graphics.setColor(16711680);
            graphics.fillRect(rightBannerX + 3 + (healthWidth - enemyHealthFill) - damageFill - offset, healthBarY, damageFill + 1, 2);
            graphics.setColor(10747904);
            graphics.fillRect(rightBannerX + 3 + (healthWidth - enemyHealthFill) - damageFill - offset, healthBarY + healthHeight - 1, damageFill + 1, 1);
            this.playerB.damageTrail -= 2;
            if (this.playerB.damageTrail < 0) {
                this.playerB.damageTrail = 0;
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
        // Low-health blink needs health below a quarter of 256, state 7, not roundOver,
        // and tick bits 0-2 at 5..7, which is three of every eight frames.
        if (this.playerA.health < 64 && (this.tick & 7) >= 5 && this.screen == 7 && !this.roundOver) {
            lowHealthBlink = true;
        }
        if (lowHealthBlink) {
            graphics.setColor(13631488);
        }
        graphics.fillRect(barX + fillInset + offset, healthBarY, playerHealthFill, healthHeight - 1);
        graphics.setColor(16776960);
        if (lowHealthBlink) {
            graphics.setColor(16711680);
        }
        graphics.fillRect(barX + fillInset + offset, healthBarY, playerHealthFill, 2);
        graphics.setColor(16753757);
        if (lowHealthBlink) {
            graphics.setColor(10747904);
        }
        graphics.fillRect(barX + fillInset + offset, healthBarY + healthHeight - 1, playerHealthFill, 1);
        graphics.setColor(16764974);
        lowHealthBlink = false;
        if (this.playerB.health < 64 && (this.tick & 7) >= 5 && this.screen == 7 && !this.roundOver) {
            lowHealthBlink = true;
        }
        if (lowHealthBlink) {
            graphics.setColor(13631488);
        }
        // Mirror of the player bar: drained health shows as a gap on the left so the fill stays
        // against the right inner edge.
        graphics.fillRect(rightBannerX + fillInset + (healthWidth - enemyHealthFill) - offset, healthBarY, enemyHealthFill, healthHeight - 1);
        graphics.setColor(16776960);
        if (lowHealthBlink) {
            graphics.setColor(16711680);
        }
        graphics.fillRect(rightBannerX + fillInset + (healthWidth - enemyHealthFill) - offset, healthBarY, enemyHealthFill, 2);
        graphics.setColor(16753757);
        if (lowHealthBlink) {
            graphics.setColor(10747904);
        }
        graphics.fillRect(rightBannerX + fillInset + (healthWidth - enemyHealthFill) - offset, healthBarY + healthHeight - 1, enemyHealthFill, 1);
        // A quarter of the slide offset moves the portraits, so they trail behind the banners
        // during the slide.
        int iconShift = offset >> 2;
        this.faceSprite.frame = this.playerCharacter;
        this.faceSprite.mirrored = true;
        this.faceSprite.frames = this.faceFrames;
        // Above 20 pending damage the portrait switches to the hurtFaceFrames frames.
        if (this.playerA.damageTrail > 20) {
            this.faceSprite.frames = this.hurtFaceFrames;
        }
        this.faceSprite.update();
        this.faceSprite.draw(graphics, 28 + iconOffset + iconShift, 18 + iconOffset);
        this.faceSprite.frame = this.enemyCharacter;
        this.faceSprite.mirrored = false;
        this.faceSprite.frames = this.faceFrames;
        if (this.playerB.damageTrail > 20) {
            this.faceSprite.frames = this.hurtFaceFrames;
        }
        this.faceSprite.update();
        this.faceSprite.draw(graphics, this.width - 28 - iconOffset - iconShift, 18 + iconOffset);
        String text;
        if (this.gameMode != 47) {
            this.drawText(graphics, "X" + this.playerA.roundWins, 29 + iconShift + iconOffset, 30 + iconOffset, 1, 4);
            text = this.playerB.roundWins + "X";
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
            // In gameMode 47 the round number is drawn as text instead of pips.
            text = Integer.toString(this.roundNumber);
            drawText(graphics, text, this.width - this.measureText(text, 1, true) >> 1, iconShift + 22 + iconOffset, 1, 4);
        }
        if (this.energyBarImage.getWidth() > 80) {
            iconShift += 4;
        }

        // A timeLeft of 5 or less blinks, visible while tick bits 0-2 are 0..3, half the
        // frames; above 5 it stays steady.
        if (this.timeLeft <= 0) {
            drawText(graphics, "0", this.width - this.measureText("0", 1, true) >> 1, 6 + iconShift, 0, 4);
        } else if (this.timeLeft > 5 || (this.tick & 7) <= 3) {
            text = Integer.toString(this.timeLeft);
            drawText(graphics, text, this.width - this.measureText(text, 0, true) >> 1, 6 + iconShift, 0, 4);
        }

        if (this.hitPopupTimer > 0) {
            int popupHeight = 15;
            if (this.bottomPanelHeight > 20) {
                popupHeight = 17;
            }

            // The hit popup counts itself down here, so it is only shown while the HUD is being
            // drawn.
            --this.hitPopupTimer;
            int popupWidth = this.measureEntry(17);
            graphics.setClip(0, 0, this.width, this.height);
            graphics.setColor(255, 0, 89);
            graphics.fillRect(this.popupX - 5, this.popupY - 5, popupWidth + 10, popupHeight);
            graphics.setColor(16777215);
            graphics.drawRect(this.popupX - 5, this.popupY - 5, popupWidth + 10, popupHeight);
            drawEntry(graphics, 17, this.popupX, this.popupY - 3, -1, -1, -1);
        }

        if (this.comboPopupTimer > 0) {
            --this.comboPopupTimer;
            int popupWidth = this.measureEntry(this.comboEntry);
            // The popup must fit both the badge entry and the number plus label 2 with a 5-pixel
            // gap; the wider of the two sets the box width.
            int textWidth = this.measureText(this.comboText, 1, false) + 5 + this.measureText(this.labels[2], 1, false);
            int popupHeight = 17;
            if (this.bottomPanelHeight > 20) {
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
            drawEntry(graphics, this.comboEntry, this.popupX + popupWidth - this.measureEntry(this.comboEntry), this.popupY - 3, -1, -1, -1);
            int textX = this.popupX + popupWidth - this.measureText(this.comboText, 1, false);
            if ((this.tick & 3) <= 1) {
                this.drawText(graphics, this.comboText, textX, this.popupY + this.smallLineHeight - 4, 1, 16);
            }

            drawEntry(graphics, 2, textX - (5 + this.measureText(this.labels[2], 1, false)), this.popupY + this.smallLineHeight - 4, -1, -1, -1);
        }

        // timed bonus popup: shows a fixed 500 while the bonus timer runs
        if (this.firstHitTimer > 0) {
            int popupHeight = 17;
            if (this.bottomPanelHeight > 20) {
                popupHeight = 22;
            }

            // At 0 the timer goes straight to -1, so 0 is never seen between calls and -1 always
            // means no popup.
            --this.firstHitTimer;
            if (this.firstHitTimer == 0) {
                this.firstHitTimer = -1;
            }

            int popupWidth = this.measureEntry(1);
            graphics.setClip(0, 0, this.width, this.height);
            graphics.setColor(255, 0, 89);
            graphics.fillRect(this.popupX - 5, this.popupY - 3, popupWidth + 10, popupHeight);
            graphics.setColor(16777215);
            graphics.drawRect(this.popupX - 5, this.popupY - 3, popupWidth + 10, popupHeight);
            drawEntry(graphics, 1, this.popupX, this.popupY - 3, -1, -1, -1);
            // The fixed "500" sits 5 pixels left of where the label 2 badge would start inside the
            // box.
            int badgeX = this.popupX + popupWidth - this.measureEntry(2);
            if ((this.tick & 3) <= 1) {
                this.drawText(graphics, "500", badgeX - 5 - this.measureText("500", 1, false), this.popupY + this.smallLineHeight - 4, 1, 16);
            }

            drawEntry(graphics, 2, badgeX, this.popupY + this.smallLineHeight - 4, -1, -1, -1);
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
            this.hitFreeze = 0;
            this.dizzyOn = true;
            this.bannerTimer = 0;
            this.dizzyStars.setActive(true);
            // superbOn is set only when the player caused the event.
            this.superbOn = fighter == this.playerA;
        } else if (eventType == 1) {
            // roundOver guards round end so it is scored once; a second type 1 event while roundOver
            // does nothing.
            if (!this.roundOver) {
                this.slowMotion = 10;
                this.roundOver = true;
                this.playerWon = false;
                this.playerA.berserk = false;
                this.playerB.berserk = false;
                this.playerA.resetSpecialFlags();
                this.playerB.resetSpecialFlags();
                // the round goes to the fighter with more health left
                if (this.playerA.health > this.playerB.health) {
                    // The HUD prints roundWins as "X" plus the number.
                    ++this.playerA.roundWins;
                    // playerWon is true only when the player wins, because the other branch
                    // compares playerB to playerA.
                    if (this.playerA == this.playerA) {
                        this.playerWon = true;
                    }
                } else {
                    ++this.playerB.roundWins;
                    if (this.playerB == this.playerA) {
                        this.playerWon = true;
                    }
                }

                if (this.playerWon) {
                    this.flashTimer = 2;
                    // A round won with full health (256) adds 1000 to the player's score.
                    if (this.playerA.health == Fighter.INITIAL_HEALTH) {
                        this.playerA.score += 1000;
                    }
                }
            }
        } else if (eventType == 2) {
            // hit reaction: clear the combo, anchor the hit popup near the fighter
            this.hitPopupTimer = 12;
            this.comboPopupTimer = 0;
            int popupWidth = this.measureEntry(17) + 10;
            int fighterX = fighter.sprite.screenX;
            int x;
            // The popup goes behind the fighter's facing side, overlapping it by 12 pixels, then
            // is clamped to an 8-pixel screen margin.
            if (!fighter.sprite.mirrored) {
                x = fighterX - popupWidth;
                x += 12;
            } else {
                x = fighterX + popupWidth;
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
            this.hitFreeze = 2;
            this.comboPopupTimer = 25;
            this.comboText = Integer.toString(value);
            this.hitPopupTimer = 0;
            this.firstHitTimer = -1;
            // Entry 18 also starts the flash timer.
            if (entry == 18) {
                this.flashTimer = 2;
            }

            this.comboEntry = entry;
            int popupWidth = this.measureEntry(this.comboEntry) + 10;
            int fighterX = fighter.sprite.screenX;
            int x;
            if (!fighter.sprite.mirrored) {
                x = fighterX - popupWidth;
                x += 12;
            } else {
                x = fighterX + popupWidth;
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
                this.firstHitTimer = -1;
                return;
            }

            this.hitFreeze = 4;
            // 30 HUD frames of bonus popup; drawHud counts it down to -1.
            this.firstHitTimer = 30;
            int popupWidth = this.measureEntry(1) + 10;
            int fighterX = fighter.sprite.screenX;
            int x;
            if (!fighter.sprite.mirrored) {
                x = fighterX - popupWidth;
                x += 12;
            } else {
                x = fighterX + popupWidth;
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

    // allocate particle arrays for the falling petals and spawn all particles
    private void initPetals() {
        // The arrays are shared with the waterfall; calling initWaterfall afterwards replaces them
        // with 8-entry arrays, after which the petal routines index out of range.
        this.particleX = new int[72];
        this.particleY = new int[72];
        this.particleVx = new int[72];
        this.particleVy = new int[72];
        this.particleLife = new int[72];

        int i;
        for(i = 0; i < 72; i++) {
            this.resetPetal(i);
            // Spawn points are pushed down by a random 0..99 pixels (in 8.8 fixed point), so the
            // field starts spread out instead of clustered at the spawn points.
            this.particleY[i] += this.random(100) << 8;
        }

    }

    // allocate particle arrays for the waterfall drops and spawn all particles
    private void initWaterfall() {
        this.particleX = new int[8];
        this.particleY = new int[8];
        this.particleVx = new int[8];
        this.particleVy = new int[8];
        this.particleLife = new int[8];

        int i;
        for(i = 0; i < 8; i++) {
            this.resetDrop(i);
        }

    }

    // advance all petals one frame: move by velocity, pick a new velocity when
    // the life runs out, and respawn particles that have fallen below the cut-off line
    private void updatePetals() {
        // The cut-off is 190 on a 208-high screen and shifts with the screen height, matching the
        // spawn offset in resetPetal.
        int bottomY = 190 + this.height - 208;

        for(int i = 0; i < 72; i++) {
            // Positions are 8.8 fixed point; petals drift left and down, e.g. Vx 256 moves one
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
                this.resetPetal(i);
            }
        }

    }

    // advance all waterfall drops one frame: move by velocity and respawn expired ones
    private void updateWaterfall() {
        for(int i = 0; i < 8; i++) {
            this.particleX[i] += this.particleVx[i];
            this.particleY[i] += this.particleVy[i];
            this.particleLife[i]--;
            if (this.particleLife[i] <= 0) {
                this.resetDrop(i);
            }
        }

    }

    // place a petal at one of twelve fixed spawn points and give it a random velocity
    private void resetPetal(int index) {
        int startX = 243;
        int baseY = 125;

        // random(12) returns 0..11 and each value has a case below, so the 243,125
        // defaults set above are always replaced.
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
        // Initial life is 5..14 frames, shorter than the 5..34 set in updatePetals, so new petals
        // change direction sooner.
        this.particleLife[index] = 5 + this.random(10);
    }

    // place a waterfall drop at a random height near x=170 with a random velocity
    private void resetDrop(int index) {
        // Heights range from -20 up to 110 + (height - 208) minus one, so some drops start
        // above the screen.
        int startY = this.random(130 + this.height - 208) - 20;  // y start
        int velocityX = this.random(250);                             // x velocity (0..249)
        int startX = 170 + this.random(4);                            // x start range 170..173
        this.particleX[index] = startX << 8;
        this.particleY[index] = startY << 8;
        this.particleVx[index] = velocityX;
        this.particleVy[index] = 300 + this.random(600); // y velocity
        // Life is 2..9 frames, so drops respawn every few frames as short streaks.
        this.particleLife[index] = 2 + this.random(8);
    }

    // petals: 72 particles in groups of four, shifted by the camera position;
    // the 2nd, 3rd and 4th of each group are drawn larger above the sky line
    private void drawPetals(Graphics graphics, int cameraX, int cameraY) {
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

    // waterfall drops shifted by the camera position, drawn in pairs: 1x1 then 1x2
    private void drawWaterfall(Graphics graphics, int cameraX, int cameraY) {
        graphics.setClip(0, 0, this.width, this.height);
        // Only the second colour is used; the first is overwritten right away.
        graphics.setColor(59389);
        graphics.setColor(16777215);

        // 8 particles: 4 drawn 1x1 and 4 drawn 1x2
        for(int i = 0; i < 8; i++) {
            int dropX;
            if ((dropX = (this.particleX[i] >> 8) - cameraX) >= 0 && dropX <= this.width) {
                graphics.fillRect(dropX, (this.particleY[i] >> 8) - cameraY, 1, 1);
            }

            i++;
            if ((dropX = (this.particleX[i] >> 8) - cameraX) >= 0 && dropX <= this.width) {
                graphics.fillRect(dropX, (this.particleY[i] >> 8) - cameraY, 1, 2);
            }
        }

    }

	private void drawScenery(Graphics g, int shiftY, int backShiftY)
	{
		int viewOffset = this.bottomPanelHeight;
		int panOffset = this.scrollPos >> 8;
		int panRange = this.farWidth - super.width;
		int scaledPanRange = panOffset * panRange;
		int scrollRange = this.stageWidth - super.width;
		if (this.bottomPanelHeight > 20)
		{
			g.setColor(this.skyColor);
			g.fillRect(0, 0, super.width, 100);
		}
		// Parallax position: panOffset is scaled by this layer's overscan (farWidth - width)
		// over the reference range (stageWidth - width), then clamped to [0, range - 2]. The lower
		// bound is applied first, so if the range is below 2 the upper clamp wins and the result
		// can be negative. A zero scrollRange throws.
		int layerShift = scaledPanRange / scrollRange;
		if (layerShift < 0)
		{
			layerShift = 0;
		}
		int panRangeMinus2 = panRange + -2;
		if (layerShift > panRangeMinus2)
		{
			layerShift = panRangeMinus2;
		}
		if (this.level == 4)
		{
			backShiftY = shiftY - 14;
		}
		this.farLayer.draw(g, super.anchorX(-layerShift, this.farWidth, 6), super.anchorY(0, this.farHeight, 6) - viewOffset + backShiftY);
		if (this.level == 3)
		{
			this.drawWaterfall(g, layerShift, -viewOffset + backShiftY);
			this.birdSprite.draw(g, super.anchorX(-layerShift, this.farWidth, 6), super.anchorY(0, this.farHeight, 6) - viewOffset + backShiftY);
		}
		int sceneLift = viewOffset - shiftY;
		int panRangeAlt = this.backWidth - super.width;
		// Here scrollPos is multiplied before the shift, unlike the panOffset path above, so
		// sub-pixel scroll bits carry into this layer's offset.
		int scaledPanRangeAlt = (this.scrollPos * panRangeAlt) >> 8;
		layerShift = scaledPanRangeAlt / scrollRange;
		if (layerShift < 0)
		{
			layerShift = 0;
		}
		panRangeMinus2 = panRangeAlt + -2;
		if (layerShift > panRangeMinus2)
		{
			layerShift = panRangeMinus2;
		}
		if (this.level != 2)
		{
			// The back layer also drifts left by one pixel every two frames, wrapping every 170
			// pixels.
			this.backLayer.draw(g, super.anchorX(-layerShift, this.backWidth, 6) - (this.frameCounter >> 1) % 170, super.anchorY(0, this.backHeight, 6) - sceneLift);
		}
		if (this.level == 1 || this.level == 3)
		{
			this.backOverlay.draw(g, super.anchorX(-layerShift, this.backWidth, 6) - (this.frameCounter >> 1) % 170, super.anchorY(0, this.backHeight, 6) - sceneLift);
		}
		this.stageLayer.draw(g, super.anchorX(-panOffset, this.stageWidth, 6), super.anchorY(this.stageBase >> 8, this.stageHeight, 6) - sceneLift);
		this.stageOverlay.draw(g, super.anchorX(-panOffset, this.stageWidth, 6), super.anchorY(this.stageBase >> 8, this.stageHeight, 6) - sceneLift);
		int groundOverhang = (this.groundWidth - this.stageWidth) >> 1;
		int panRangeDiff = this.groundWidth - super.width;
		int scaledPanRangeDiff = (this.scrollPos * panRangeDiff) >> 8;
		layerShift = scaledPanRangeDiff / scrollRange;
		if (layerShift < 0)
		{
			layerShift = 0;
		}
		panRangeMinus2 = panRangeDiff + -2;
		if (layerShift > panRangeMinus2)
		{
			layerShift = panRangeMinus2;
		}
		// Per-strip horizontal step in 8.8 fixed point. The ground's shift changes linearly from
		// (panOffset + groundOverhang) at the far row to layerShift over groundHeight rows, and because each
		// strip is 2 rows the step is doubled (<< 9). A groundHeight of 0 throws.
		int stepValue = ((layerShift - panOffset - groundOverhang) << 9) / this.groundHeight;
		int stripShift = (panOffset + groundOverhang) << 8;
		int pixelY = this.groundHeight;
		final int drawY = super.anchorY(0, this.groundHeight, 6) - sceneLift;
		// Ground drawn in 2-pixel strips, each shifted a little more for a perspective effect
		for (; pixelY >= 0; pixelY -= 2)
		{
			// The clip limits each drawImage to a 2-pixel band, so the whole ground image is
			// redrawn once per strip with a different x.
			g.setClip(0, super.height - pixelY - sceneLift, super.width, 2);
			g.drawImage(this.groundImage, super.anchorX((-stripShift) >> 8, this.groundWidth, 6), drawY, 0);
			stripShift += stepValue;
		}
		switch (this.level)
		{
			case 1:
				this.birdSprite.draw(g, super.anchorX(-panOffset, this.stageWidth, 6), super.anchorY(this.stageBase >> 8, this.stageHeight, 6) - sceneLift);
				this.drawPetals(g, panOffset, -shiftY + 32);
				return;
			case 2:
				this.birdSprite.draw(g, super.anchorX(-panOffset, this.stageWidth, 6), super.anchorY(this.stageBase >> 8, this.stageHeight, 6) - sceneLift);
				int yOffset = 182;
				if (this.bottomPanelHeight > 20)
				{
					yOffset += 78;
				}
				this.backOverlay.draw(g, super.anchorX(-panOffset + 290, this.stageWidth, 6), super.anchorY((this.stageBase >> 8) - yOffset, this.stageHeight, 6) - sceneLift);
				return;
			case 3:
				return;
			case 4:
				this.birdSprite.draw(g, super.anchorX(-panOffset, this.stageWidth, 6), super.anchorY(this.stageBase >> 8, this.stageHeight, 6) - sceneLift);
				return;
			default:
				return;
		}
	}

	private void drawLayers(Graphics g, int offsetY)
	{
		// Lamps and mines are hidden on blink frames; lamps appear only if either fighter has
		// characterType 6.
		if (!this.roundOver)
		{
			if (this.playerA.characterType == CHAR_ID_FIRE || this.playerB.characterType == CHAR_ID_FIRE)
			{
				for (int i = 0; i < 4; i++)
				{
					if (this.flameOn[i] || this.flameFlipOn[i])
					{
						this.flameSprites[i].draw(g, this.flameXs[i], offsetY + this.flameYs[i]);
					}
				}
			}
			for (int j = 0; j < 4; j++)
			{
				if (this.specialFxOn[j] || this.specialFxFlipOn[j])
				{
					this.specialFx[j].draw(g, this.specialFxXs[j], offsetY + this.specialFxYs[j]);
				}
			}
		}
		if (this.level == 1 || this.level == 2 || this.level == 4)
		{
			int panOffset = this.scrollPos >> 8;
			int cameraRange = this.stageWidth - super.width;
			int verticalOffset = this.bottomPanelHeight - offsetY;
			int frontWidth = this.foreLayer.width;
			int numerator = (panOffset * (frontWidth - super.width));
			int frontShift = numerator / cameraRange;
			if (frontShift < 0)
			{
				frontShift = 0;
			}
			// The same clamp as in drawScenery: after the upper bound is applied, idx can go
			// negative if the foreground is less than 2 pixels wider than the canvas.
			int limit = frontWidth - super.width - 2;
			if (frontShift > limit)
			{
				frontShift = limit;
			}
			int x = super.anchorX(-frontShift, frontWidth, 6);
			if (this.level == 4)
			{
				x += 59;
			}
			this.foreLayer.draw(g, x, super.anchorY(0, this.stageHeight, 6) - verticalOffset);
		}
	}

	private void drawHorizonBands(Graphics g, int slideY)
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
			int y = (-10) + (((slideY * 3) >> 1));
			int bandGap = 7;
			for (int i = 0; i < 6; i++)
			{
				g.fillRect(0, y, super.width, 1);
				y += -bandGap--;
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
		g.setColor(this.backColor);
		g.setClip(0, 0, super.width, super.height);
		g.fillRect(0, rows, super.width, super.height - rows);
		this.fillGradientRows(g, 0, rows, this.backTopColor, this.backColor);
		// The footer gradient ends just above the softkey panel, which is drawn at height -
		// bottomPanelHeight.
		this.fillGradientRows(g, super.height - 15 - this.bottomPanelHeight, 15, this.backColor, this.backBottomColor);
		g.setClip(0, 0, super.width, super.height);
		if (screenType == 1)
		{
			int x = ((super.width) - this.screenImage.getWidth()) >> 1;
			if (this.bottomPanelHeight < 20)
			{
				final int panelY = (super.height - this.bottomPanelHeight) - 92 - 12;
				g.setClip(0, panelY, super.width, 92);
				g.drawImage(this.emblem, x + 7, panelY, 0);
				g.setClip(0, 0, super.width, super.height);
				int y = (super.height < 200) ? 1 : 4;
				g.drawImage(this.screenImage, x, y, 0);
			}
			else
			{
				int y = (super.height - 119) - this.bottomPanelHeight - 13;
				g.setClip(0, y, super.width, 119);
				g.drawImage(this.emblem, x + 12, y, 0);
				g.setClip(0, 0, super.width, super.height);
				g.drawImage(this.screenImage, x, 15, 0);
			}
		}
		else if (screenType == 3)
		{
			int x = ((super.width) - this.screenImage.getWidth()) >> 1;
			int y = (super.height - 167) >> 1;
			if (this.bottomPanelHeight < 20)
			{
				g.drawImage(this.emblem, x + 7, y, 0);
				g.drawImage(this.screenImage, x, y + 88, 0);
			}
			else
			{
				g.drawImage(this.emblem, x + 12, y - 23, 0);
				g.drawImage(this.screenImage, x, y + 90, 0);
			}
		}
		else if (screenType == 2)
		{
			int x = ((super.width) - this.screenImage.getWidth()) >> 1;
			int y = ((super.height - 167) - this.bottomPanelHeight) >> 1;
			if (this.bottomPanelHeight < 20)
			{
				g.drawImage(this.emblem, x + 7, y, 0);
				g.drawImage(this.screenImage, x, y + 89, 0);
			}
			else
			{
				g.drawImage(this.emblem, x + 12, y - 23, 0);
				g.drawImage(this.screenImage, x, y + 90, 0);
			}
		}
		g.setClip(0, 0, super.width, super.height);
		g.drawImage(this.bottomPanel, 0, super.height - this.bottomPanelHeight, 0);
		int labelX = 5;
		int statusY = super.height - 13;
		if (this.bottomPanelHeight > 20)
		{
			statusY -= 5;
			labelX = 9;
		}
		if (left >= 0)
		{
			this.drawEntry(g, left, labelX, statusY, super.width, -1, -1);
		}
		if (right >= 0)
		{
			this.drawEntry(g, right, labelX, statusY, super.width, -1, -1);
		}
		// Badge 32 is drawn only when neither side badge is requested; both arguments must be
		// exactly -1.
		if (left == -1 && right == -1)
		{
			this.drawEntry(g, 32, 0, statusY, super.width, -1, -1);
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
     * counts once drawEntry returns false, which these branches treat as the text being fully
     * shown, and resetInput is called so one press is not handled twice.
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
            if (!drawEntry(graphics, 105, 15, textY, super.width - 30, lineGap, -1) && (super.okPressed || super.firePressed)) {
                resetInput();
                // Rank 9 is the last row of table 1. A score above it qualifies for name entry
                // (screen 26) with entryTable 1 picking that table; otherwise the game returns to
                // the main menu (13).
                if (getScore(9, 1) < totalScore) {
                    entryTable = 1;
                    setScreen(26);
                } else {
                    setScreen(13);
                }
            }
            // Layouts with a tall bottom bar (bottomPanelHeight of 20 or more) push the figures down 5
            // pixels.
            if (bottomPanelHeight >= 20) {
                textY += 5;
            }
            // Shows roundNumber minus one.
            String rounds = Integer.toString(this.roundNumber - 1);
            // The >> binds looser than the minus, so this centres the text: (width - textWidth) /
            // 2.
            drawText(graphics, rounds, super.width - measureText(rounds, 1, true) >> 1, textY + 26, 1, 4);
            String best = Integer.toString(totalScore);
            drawText(graphics, best, super.width - measureText(best, 1, true) >> 1, textY + 72, 1, 4);
        } else if (super.screen == 29) {
            graphics.setColor(splashColor);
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
            if (bottomPanelHeight < 20) {
                // Centres the logo block (167 or 200 pixels tall) in the space above the bottom
                // bar.
                top = super.height - 167 - bottomPanelHeight >> 1;
            } else {
                logoHeight = 190;
                top = super.height - 200 - bottomPanelHeight >> 1;
            }
            graphics.setColor(backColor);
            graphics.fillRect(0, 0, super.width, super.height);
            // Gradient runs from the foot of the logo down to 10 pixels above the bottom bar.
            fillGradientRows(graphics, top + logoHeight, super.height - top - logoHeight - 10 - bottomPanelHeight, 681921, backColor);
            if (inputTimer != 0) {
                int centerX = super.width >> 1;
                int centerY = top + logoHeight;
                int fade;
                // Fade ramps up 16 per tick. Past 255 it swings around 255-64 on a sine (sin
                // returns a value scaled by 256, hence the >>8 below) and is capped at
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
            int logoX = super.width - screenImage.getWidth() >> 1;
            if (bottomPanelHeight < 20) {
                graphics.drawImage(emblem, logoX + 7, top, 0);
                graphics.drawImage(screenImage, logoX, top + 88, 0);
            } else {
                graphics.drawImage(emblem, logoX + 12, top, 0);
                graphics.drawImage(screenImage, logoX, top + 113, 0);
            }
            graphics.setClip(0, 0, super.width, super.height);
            graphics.drawImage(bottomPanel, 0, super.height - bottomPanelHeight, 0);
            // The bottom bar fill is clipped to (cursorIndex+1)/8 of the width, so it grows as
            // loading proceeds. It is full at cursorIndex 7.
            graphics.setClip(0, 0, super.width * (cursorIndex + 1) / 8, super.height);
            fillGradientRows(graphics, super.height - bottomPanelHeight + 1, bottomPanelHeight - 1, loadBarTopColor, loadBarBottomColor);
            int promptY = super.height - 13;
            if (bottomPanelHeight > 20) {
                promptY -= 5;
            }
            // Before input is enabled, badge 32 is shown. After that, badge 3 blinks: visible for
            // 8 ticks out of every 16.
            if (inputTimer == 0) {
                drawEntry(graphics, 32, 0, promptY, super.width, -1, -1);
            } else if ((tick & 0xf) <= 7) {
                drawEntry(graphics, 3, 0, promptY, super.width, -1, -1);
            }
            // Tall-bar layouts move the prompt up 5 pixels twice. The second move only affects the
            // line above.
            if (bottomPanelHeight > 20) {
                promptY -= 5;
            }
            drawEntry(graphics, 41, 4, promptY - 13, super.width, -1, -1);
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
                        fillGradientColumns(graphics, itemY - 1, 11, barLeftColor, barRightColor);
                        fillGradientColumns(graphics, itemY - 3, 1, barLeftColor, barRightColor);
                        fillGradientColumns(graphics, itemY + 11, 1, barLeftColor, barRightColor);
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
                fillGradientColumns(graphics, 11, 15, barLeftColor, barRightColor);
                fillGradientColumns(graphics, 9, 1, barLeftColor, barRightColor);
                fillGradientColumns(graphics, 27, 1, barLeftColor, barRightColor);
                if (cursorIndex == 0) {
                    drawEntry(graphics, 150, 0, 14, super.width, -1, 4);
                } else if (cursorIndex == 3) {
                    drawEntry(graphics, 152, 0, 14, super.width, -1, 4);
                } else {
                    drawEntry(graphics, 151, 0, 14, super.width, -1, 4);
                }
                if (cursorIndex == 3) {
                    // Phase 3 shows its text centred vertically and takes no input here.
                    drawEntry(graphics, 200 + cursorIndex, 10, super.height - 23 >> 1, super.width - 20, 14 * super.height / 208, -1);
                } else if (!drawEntry(graphics, 200 + cursorIndex, 10, 40, super.width - 20, 14 * super.height / 208, -1)
                        && (super.okPressed || super.firePressed || super.leftPressed || super.rightPressed)) {
                    resetInput();
                    if (soundMode == 2) {
                        soundSelect.play();
                    }
                    textPage = 0;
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
            fillGradientColumns(graphics, 11, 29, barLeftColor, barRightColor);
            fillGradientColumns(graphics, 9, 1, barLeftColor, barRightColor);
            fillGradientColumns(graphics, 41, 1, barLeftColor, barRightColor);
            drawEntry(graphics, 40, 0, 60 * super.height / 208, super.width, -1, -1);
            String best = Integer.toString(totalScore);
            drawText(graphics, best, super.width - measureText(best, 2, true) >> 1, 75 * super.height / 208, 1, 4);
            if (entryTable == 0) {
                // The difficulty line is only shown when entering a name for table 0.
                String difficultyText = labels[85] + " " + labels[difficulty];
                drawText(graphics, difficultyText, super.width - measureText(difficultyText, 2, false) >> 1, 90 * super.height / 208, 2, 8);
            }
            drawEntry(graphics, 91, 0, 125 * super.height / 208, super.width, -1, -1);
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
            int titleSpacing = 1;
            // Falls back to font 0 when font 1 would not fit within 4 pixels of the screen width.
            // The same fallback is used for each header.
            if (measureText(labels[49], 1, true) > super.width - 4) {
                titleSpacing = 0;
            }
            drawText(graphics, labels[49], super.width - measureText(labels[49], titleSpacing, true) >> 1, 27, titleSpacing, 4);
            int headerSpacing = 1;
            if (measureText(labels[46 + entryTable], 1, true) > super.width - 4) {
                headerSpacing = 0;
            }
            drawText(graphics, labels[46 + entryTable], super.width - measureText(labels[46 + entryTable], headerSpacing, true) >> 1, 15, headerSpacing, 4);
        } else if (super.screen == 18) {
            // high score table
            drawBackdrop(graphics, 77, 93, 3);
            int headerY = 12;
            if (super.height < 200) {
                headerY = 6;
            }
            graphics.setClip(0, 0, super.width, super.height);
            fillGradientColumns(graphics, headerY - 1, 29, barLeftColor, barRightColor);
            fillGradientColumns(graphics, headerY - 3, 1, barLeftColor, barRightColor);
            fillGradientColumns(graphics, headerY + 29, 1, barLeftColor, barRightColor);
            int titleSpacing = 1;
            if (measureText(labels[49], 1, true) > super.width - 4) {
                titleSpacing = 0;
            }
            drawText(graphics, labels[49], super.width - measureText(labels[49], titleSpacing, true) >> 1, headerY + 3 + 13, titleSpacing, 4);
            int tableSpacing = 1;
            if (measureText(labels[46 + cursorIndex], 1, true) > super.width - 4) {
                tableSpacing = 0;
            }
            drawText(graphics, labels[46 + cursorIndex], super.width - measureText(labels[46 + cursorIndex], tableSpacing, true) >> 1, headerY + 3, tableSpacing, 4);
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
                if (entryRow == rank && entryTable == cursorIndex) {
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
            fillGradientColumns(graphics, barY - 3, 1, vsBarLeftColor, vsBarRightColor);
            fillGradientColumns(graphics, barY - 1, 11, vsBarLeftColor, vsBarRightColor);
            fillGradientColumns(graphics, barY + 11, 1, vsBarLeftColor, vsBarRightColor);
            drawEntry(graphics, 63, 0, barY, super.width, -1, -1);
            // Up and down arrows appear only when rounds exist in that direction.
            if (currentLevel != maxLevel) {
                drawText(graphics, "{", super.width - measureText("{", 1, true) >> 1, barY - 15, 1, 0);
            }
            if (currentLevel > 1) {
                drawText(graphics, "}", super.width - measureText("}", 1, true) >> 1, barY + 15, 1, 0);
            }
            int iconY = (super.height >> 1) - 11;
            this.faceSprite.frame = playerCharacter;
            this.faceSprite.mirrored = true;
            this.faceSprite.update();
            int leftX = 24 * super.width / 176;
            // Player portrait: a 26-pixel tile with a double outline. It is drawn mirrored, so its
            // draw x is the tile's right edge (leftX+25).
            graphics.setClip(leftX, iconY, 26, 26);
            fillGradientRows(graphics, iconY, 26, tileTopColor, tileBottomColor);
            graphics.setClip(0, 0, super.width, super.height);
            graphics.setColor(outlineColor);
            graphics.drawRect(leftX - 1, iconY - 1, 27, 27);
            graphics.drawRect(leftX, iconY, 27, 27);
            graphics.setColor(16777215);
            graphics.drawRect(leftX, iconY, 25, 25);
            this.faceSprite.draw(graphics, leftX + 25, iconY + 1);
            int rightX = super.width - leftX - 26;
            // The column of round icons scrolls so the current round sits at iconY. Slot 0 is
            // lowest, and each later slot is 30 pixels higher.
            int slotY = iconY + 30 * (currentLevel - 1);
            this.faceSprite.mirrored = false;
            for (int slot = 0; slot < 6; slot++) {
                int icon = opponentOrder[slot];
                this.faceSprite.frames = faceFrames;
                // Slots not yet played show icon 7. Played rounds other than the current one use
                // the dim palette.
                if (slot >= maxLevel) {
                    icon = 7;
                } else if (slot != currentLevel - 1) {
                    this.faceSprite.frames = dimFaceFrames;
                }
                this.faceSprite.frame = icon;
                // Only slots clear of the header and footer are drawn.
                if (slotY > 20 && slotY < super.height - 40) {
                    this.faceSprite.update();
                    graphics.setClip(rightX, slotY, 26, 26);
                    fillGradientRows(graphics, slotY, 26, tileTopColor, tileBottomColor);
                    graphics.setClip(0, 0, super.width, super.height);
                    graphics.setColor(outlineColor);
                    graphics.drawRect(rightX - 1, slotY - 1, 27, 27);
                    graphics.drawRect(rightX, slotY, 27, 27);
                    graphics.setColor(16777215);
                    graphics.drawRect(rightX, slotY, 25, 25);
                    this.faceSprite.draw(graphics, rightX + 1, slotY + 1);
                }
                slotY -= 30;
            }
            this.faceSprite.frames = faceFrames;
            // Repaints the background behind the upper edge of the column so icons scrolling up
            // are hidden.
            graphics.setClip(rightX - 4, 20, 32, 25);
            fillGradientRows(graphics, 0, super.height >> 2, backTopColor, backColor);
            graphics.setClip(0, 0, super.width, super.height);
            fillGradientColumns(graphics, 11, 17, barLeftColor, barRightColor);
            fillGradientColumns(graphics, 9, 1, barLeftColor, barRightColor);
            fillGradientColumns(graphics, 29, 1, barLeftColor, barRightColor);
            drawEntry(graphics, 46, 0, 15, super.width, -1, 4);
            graphics.setClip(rightX - 4, 0, 32, super.height - bottomPanelHeight - 1);
            graphics.setColor(backColor);
            graphics.fillRect(rightX - 4, super.height - 31, 32, 6);
            fillGradientRows(graphics, super.height - 15 - bottomPanelHeight, 15, backColor, backBottomColor);
            String roundText = labels[64] + " " + currentLevel;
            int step = measureText(labels[64], 2, false) + 25;
            // Ticker scrolls 2 pixels per tick. The modulo of twice the step keeps the start in
            // [-3*step, -step), so copies always cover the left edge.
            for (int textX = -(tick << 1) % (step << 1) - step; textX < super.width; textX += step) {
                drawText(graphics, roundText, textX, 31, 2, 8);
            }
            drawText(graphics, labels[5] + ": " + scores[currentLevel - 1], 16,
                    super.height - smallLineHeight - 23 - bottomPanelHeight, 2, 8);
            drawText(graphics, labels[84] + " " + totalScore, 16,
                    super.height - smallLineHeight - 13 - bottomPanelHeight, 2, 8);
            String difficultyText = labels[85] + " " + labels[difficulty];
            int difficultySpacing = 2;
            // Falls back to font 1 when the line would run past the edge.
            if (16 + measureText(difficultyText, 2, false) > super.width - 4) {
                difficultySpacing = 1;
            }
            drawText(graphics, difficultyText, 16, super.height - smallLineHeight - 3 - bottomPanelHeight, difficultySpacing, 8);
            if (resultState != 0) {
                // darken the screen behind the result message
                graphics.setClip(0, 0, super.width, super.height);
                graphics.setColor(0);
                int shadeBottom = super.height - 16;
                if (bottomPanelHeight > 20) {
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
                    if (unlockedCount >= 7) {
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
                if (!drawEntry(graphics, messageId, 15, textY, super.width - 30, lineGap, -1)) {
                    if (resultState == 3) {
                        int style = 0;
                        int textSpacing = 1;
                        boolean fits = true;
                        if (measureText(labels[difficulty], 1, true) > super.width - 38) {
                            textSpacing = 0;
                            if (measureText(labels[difficulty], 0, true) > super.width - 38) {
                                fits = false;
                                textSpacing = 1;
                                style = 16;
                            }
                        }
                        // When neither font fits, style 16 with fits=false is used. Those values
                        // are passed to measureText as well, so centring matches the style that is
                        // drawn.
                        drawText(graphics, labels[difficulty], super.width - measureText(labels[difficulty], textSpacing, fits) >> 1, 110 * super.height / 208, textSpacing, style);
                    } else if (resultState == 4) {
                        String best = Integer.toString(totalScore);
                        drawText(graphics, best, super.width - measureText(best, 1, true) >> 1, 130 * super.height / 208, 1, 4);
                        String difficultyLine = labels[85] + " " + labels[difficulty];
                        int textSpacing = 2;
                        if (measureText(difficultyLine, 2, false) > super.width - 38) {
                            textSpacing = 1;
                            if (measureText(difficultyLine, 1, false) > super.width - 38) {
                                // When the combined line is too long, only the difficulty name is
                                // shown.
                                difficultyLine = labels[difficulty];
                            }
                        }
                        drawText(graphics, difficultyLine, super.width - measureText(difficultyLine, textSpacing, false) >> 1, 144 * super.height / 208, textSpacing, 20);
                    }
                    if (super.okPressed || super.firePressed) {
                        if (soundMode == 2) {
                            soundSelect.play();
                        }
                        resetInput();
                        // State 4 moves to 5 on a press. Below unlockedCount 7, the render returns so
                        // state 5 is shown first. At 7, it falls straight through to finishing.
                        if (resultState == 4) {
                            resultState = 5;
                            if (unlockedCount < 7) {
                                return;
                            }
                        }
                        // Finishing unlocks the next match type (capped at 7), resets the round
                        // scores, then goes to name entry or saves and returns to the menu.
                        if (resultState == 5) {
                            campaignActive = 0;
                            unlockedCount++;
                            if (unlockedCount > 7) {
                                unlockedCount = 7;
                            }
                            maxLevel = 1;
                            for (int slot = 0; slot < 6; slot++) {
                                scores[slot] = 0;
                            }
                            if (getScore(9, 0) < totalScore) {
                                entryTable = 0;
                                setScreen(26);
                                return;
                            }
                            saveState();
                            setScreen(13);
                            return;
                        }
                        // After message 3, match type 4 goes to state 1 instead of clearing the
                        // message.
                        if (resultState == 3 && unlockedCount == 4) {
                            resultState = 1;
                        } else {
                            resultState = 0;
                        }
                    }
                } else if (resultState == 3) {
                    int style = 0;
                    int textSpacing = 1;
                    boolean fits = true;
                    if (measureText(labels[difficulty], 1, true) > super.width - 38) {
                        textSpacing = 0;
                        if (measureText(labels[difficulty], 0, true) > super.width - 38) {
                            fits = false;
                            textSpacing = 1;
                            style = 16;
                        }
                    }
                    drawText(graphics, labels[difficulty], super.width - measureText(labels[difficulty], textSpacing, fits) >> 1, 110 * super.height / 208, textSpacing, style);
                } else if (resultState == 4) {
                    String best = Integer.toString(totalScore);
                    drawText(graphics, best, super.width - measureText(best, 1, true) >> 1, 130 * super.height / 208, 1, 4);
                    String difficultyLine = labels[85] + " " + labels[difficulty];
                    int textSpacing = 2;
                    if (measureText(difficultyLine, 2, false) > super.width - 38) {
                        textSpacing = 1;
                        if (measureText(difficultyLine, 1, false) > super.width - 38) {
                            difficultyLine = labels[difficulty];
                        }
                    }
                    drawText(graphics, difficultyLine, super.width - measureText(difficultyLine, textSpacing, false) >> 1, 144 * super.height / 208, textSpacing, 20);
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
            if (bottomPanelHeight > 20) {
                tickerY -= 10;
            }
            for (; tickerX < super.width; tickerX += spacing) {
                drawEntry(graphics, 220 + cursorIndex, tickerX, tickerY, -1, -1, -1);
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
                if (item == 2 && !multiLanguage) {
                    item++;
                }
                if (item == cursorIndex) {
                    graphics.setClip(0, 0, super.width, super.height);
                    fillGradientColumns(graphics, itemY - 1, 11, barLeftColor, barRightColor);
                    fillGradientColumns(graphics, itemY - 3, 1, barLeftColor, barRightColor);
                    fillGradientColumns(graphics, itemY + 11, 1, barLeftColor, barRightColor);
                    style = 4;
                }
                String label = labels[210 + item];
                switch (item) {
                    case 0:
                        if (soundMode == 0) {
                            label = label + " " + labels[74];
                            break;
                        }
                        if (soundMode == 1) {
                            label = label + " " + labels[73];
                            break;
                        }
                        label = label + " " + labels[68];
                        break;
                    case 1:
                        label = label + " " + roundLength;
                        break;
                    case 2:
                        label = label + " " + labels[43];
                        break;
                    case 3:
                        if (simpleControls) {
                            label = label + " " + labels[75];
                            break;
                        }
                        label = label + " " + labels[76];
                        break;
                    default:
                        break;
                }
                if ((tick & 7) < 5 || item != cursorIndex) {
                    int textSpacing = 1;
                    if (measureText(label, 1, true) > super.width - 4) {
                        textSpacing = 0;
                    }
                    drawText(graphics, label, super.width - measureText(label, textSpacing, true) >> 1, itemY, textSpacing, style);
                }
                itemY += lineHeight;
            }
        } else if (super.screen == 15) {
            // match preview: player against opponent
            drawBackdrop(graphics, -1, -1, 3);
            graphics.setClip(0, 0, super.width, super.height);
            fillGradientColumns(graphics, 11, 17, barLeftColor, barRightColor);
            fillGradientColumns(graphics, 9, 1, barLeftColor, barRightColor);
            fillGradientColumns(graphics, 29, 1, barLeftColor, barRightColor);
            int rowY = (super.height >> 1) - 3;
            fillGradientColumns(graphics, rowY - 3, 1, vsBarLeftColor, vsBarRightColor);
            fillGradientColumns(graphics, rowY - 1, 11, vsBarLeftColor, vsBarRightColor);
            fillGradientColumns(graphics, rowY + 11, 1, vsBarLeftColor, vsBarRightColor);
            int titleSpacing = 1;
            if (measureText(labels[gameMode], 1, true) > super.width - 4) {
                titleSpacing = 0;
            }
            drawText(graphics, labels[gameMode], super.width - measureText(labels[gameMode], titleSpacing, true) >> 1, 15, titleSpacing, 4);
            drawEntry(graphics, 63, 0, rowY, super.width, -1, -1);
            rowY -= 8;
            this.faceSprite.frame = playerCharacter;
            this.faceSprite.mirrored = true;
            this.faceSprite.update();
            int leftX = 24 * super.width / 176;
            graphics.setClip(leftX, rowY, 26, 26);
            fillGradientRows(graphics, rowY, 26, tileTopColor, tileBottomColor);
            graphics.setClip(0, 0, super.width, super.height);
            graphics.setColor(outlineColor);
            graphics.drawRect(leftX - 1, rowY - 1, 27, 27);
            graphics.drawRect(leftX, rowY, 27, 27);
            graphics.setColor(16777215);
            graphics.drawRect(leftX, rowY, 25, 25);
            this.faceSprite.draw(graphics, leftX + 25, rowY + 1);
            drawEntry(graphics, 24 + playerCharacter, leftX - 1, rowY + 31, -1, -1, -1);
            int enemy = this.enemyCharacter;
            // gameMode 47 replaces the opponent with icon 7 and label 67.
            if (gameMode == 47) {
                enemy = 7;
            }
            this.faceSprite.frame = enemy;
            this.faceSprite.mirrored = false;
            this.faceSprite.update();
            int rightX = super.width - leftX - 26;
            graphics.setClip(rightX, rowY, 26, 26);
            fillGradientRows(graphics, rowY, 26, tileTopColor, tileBottomColor);
            graphics.setClip(0, 0, super.width, super.height);
            graphics.setColor(outlineColor);
            graphics.drawRect(rightX - 1, rowY - 1, 27, 27);
            graphics.drawRect(rightX, rowY, 27, 27);
            graphics.setColor(16777215);
            graphics.drawRect(rightX, rowY, 25, 25);
            this.faceSprite.draw(graphics, rightX + 1, rowY + 1);
            if (gameMode == 47) {
                enemy = 67;
            } else {
                enemy += 24;
            }
            // Opponent name is right-aligned to the right tile.
            drawEntry(graphics, enemy, rightX + 28 - measureEntry(enemy), rowY + 31, -1, -1, -1);
            if (currentLevel != -1) {
                String roundText = labels[64] + " " + currentLevel;
                drawText(graphics, roundText, super.width - measureText(roundText, 1, true) >> 1, 62, 1, 0);
            }
            drawText(graphics, labels[114], super.width - measureText(labels[114], 2, false) >> 1, super.height - bottomPanelHeight - smallLineHeight - 13, 2, 8);
            drawText(graphics, labels[114 + level], super.width - measureText(labels[114 + level], 2, false) >> 1, super.height - bottomPanelHeight - smallLineHeight - 3, 2, 8);
        } else if (super.screen == 14) {
            // character selection grid
            if (cursorIndex >= unlockedCount && cursorIndex != 7) {
                drawBackdrop(graphics, -1, 22, 3);
            } else if (resultState != 0) {
                drawBackdrop(graphics, 20, 22, 3);
            } else {
                drawBackdrop(graphics, 36, 22, 3);
            }
            int tickerId = 62;
            int gap;
            if (cursorIndex >= unlockedCount && cursorIndex < 7) {
                gap = super.width;
            } else {
                tickerId = 24 + cursorIndex;
                gap = 10;
            }
            int spacing = measureEntry(tickerId) + gap;
            for (int tickerX = -(tick - inputTimer << 1) % (spacing << 1) - spacing; tickerX < super.width; tickerX += spacing) {
                drawEntry(graphics, tickerId, tickerX, 31, -1, -1, 8);
            }
            graphics.setClip(0, 0, super.width, super.height);
            fillGradientColumns(graphics, 11, 17, barLeftColor, barRightColor);
            fillGradientColumns(graphics, 9, 1, barLeftColor, barRightColor);
            fillGradientColumns(graphics, 29, 1, barLeftColor, barRightColor);
            int nameY = super.height - 43 * super.height / 208;
            fillGradientColumns(graphics, nameY - 3, 1, vsBarLeftColor, vsBarRightColor);
            fillGradientColumns(graphics, nameY - 1, 11, vsBarLeftColor, vsBarRightColor);
            fillGradientColumns(graphics, nameY + 11, 1, vsBarLeftColor, vsBarRightColor);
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
            this.faceSprite.mirrored = false;
            for (int cell = 0; cell < 8; cell++) {
                // A 4x2 grid. Cell index bits 0-1 pick the column and bit 2 picks the row. The
                // grid is right-aligned 3 pixels from the edge.
                int cellX = super.width - 4 * cellWidth - 3 + (cell & 3) * cellWidth;
                int cellY = gridTop + (cell >> 2) * cellHeight;
                graphics.setClip(cellX, cellY, 26, 26);
                this.faceSprite.frame = cell;
                if (cell == cursorIndex) {
                    // Cell 7 shows the frame chosen in subMenuIndex when it is selected.
                    if (cell == 7) {
                        this.faceSprite.frame = subMenuIndex;
                    }
                    fillGradientRows(graphics, cellY, 26, tileSelTopColor, tileSelBottomColor);
                } else {
                    fillGradientRows(graphics, cellY, 26, tileTopColor, tileBottomColor);
                }
                this.faceSprite.frames = faceFrames;
                if (cell >= unlockedCount && cell < 7) {
                    this.faceSprite.frames = dimFaceFrames;
                }
                this.faceSprite.update();
                this.faceSprite.draw(graphics, cellX + 1, cellY + 1);
                this.faceSprite.frames = faceFrames;
                // A selected locked cell gets overlay frame 8 over the dimmed icon.
                if (cell >= unlockedCount && cell < 7 && cell == cursorIndex) {
                    this.faceSprite.frame = 8;
                    this.faceSprite.update();
                    this.faceSprite.draw(graphics, cellX + 1, cellY + 1);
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
            if (cursorIndex < unlockedCount || cursorIndex == 7) {
                nameId = 24 + cursorIndex;
            }
            int nameSpacing = 1;
            if (measureText(labels[nameId], 1, true) > super.width - 40) {
                nameSpacing = 0;
            }
            drawText(graphics, labels[nameId], super.width - measureText(labels[nameId], nameSpacing, true) - 30, nameY, nameSpacing, 0);
            int titleSpacing = 1;
            if (measureText(labels[37], 1, true) > super.width - 4) {
                titleSpacing = 0;
            }
            drawText(graphics, labels[37], super.width - measureText(labels[37], titleSpacing, true) >> 1, 15, titleSpacing, 4);
            // The selected fighter is previewed only when unlocked.
            if (cursorIndex < unlockedCount) {
                Sprite sprite = playerA.sprite;
                sprite.mirrored = false;
                int shadowX = sprite.screenX - 10;
                int shadowY = anchorY(sprite.y, sprite.boxHeight, sprite.anchor) + 43;
                graphics.setClip(0, 0, super.width, super.height);
                graphics.drawImage(fighterShadow, shadowX, shadowY, 0);
                sprite.paint(graphics);
            }
            if (resultState != 0) {
                graphics.setClip(0, 0, super.width, super.height);
                graphics.setColor(0);
                int shadeBottom = super.height - 16;
                if (bottomPanelHeight > 20) {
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
                if (!drawEntry(graphics, messageId, 15, textY, super.width - 30, lineGap, -1) && (super.okPressed || super.firePressed)) {
                    if (soundMode == 2) {
                        soundSelect.play();
                    }
                    resetInput();
                    textPage = 0;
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
            if (bottomPanelHeight > 20) {
                tickerY -= 10;
            }
            for (; tickerX < super.width; tickerX += spacing) {
                drawEntry(graphics, 53 + cursorIndex, tickerX, tickerY, 0, -1, -1);
            }
            int lineHeight;
            if ((lineHeight = 12 * super.height / 208) < 12) {
                lineHeight = 12;
            }
            int itemY;
            // The menu never overlaps the logo image above it.
            if ((itemY = 84 * super.height / 208 - ((lineHeight - 12) * 8 >> 1)) < 10 + screenImage.getHeight()) {
                itemY = screenImage.getHeight() + 10;
            }
            if (bottomPanelHeight > 20) {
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
                    fillGradientColumns(graphics, itemY - 1, 11, barLeftColor, barRightColor);
                    if (super.height >= 200) {
                        fillGradientColumns(graphics, itemY - 3, 1, barLeftColor, barRightColor);
                        fillGradientColumns(graphics, itemY + 11, 1, barLeftColor, barRightColor);
                    }
                    style = 4;
                }
                if ((tick & 7) < 5 || item != cursorIndex) {
                    int textSpacing = 1;
                    if (measureText(labels[45 + item], 1, true) > super.width - 4) {
                        textSpacing = 0;
                    }
                    drawText(graphics, labels[45 + item], super.width - measureText(labels[45 + item], textSpacing, true) >> 1, itemY, textSpacing, style);
                }
                itemY += lineHeight;
            }
        } else if (super.screen == 19) {
            if (cursorIndex != 3) {
                drawBackdrop(graphics, 36, 22, 3);
                int spacing = measureEntry(81 + cursorIndex) + super.width;
                int tickerX = -(tick - inputTimer << 1) % (spacing << 1) - spacing;
                int tickerY = super.height - 25;
                if (bottomPanelHeight > 20) {
                    tickerY -= 10;
                }
                for (; tickerX < super.width; tickerX += spacing) {
                    drawEntry(graphics, 81 + cursorIndex, tickerX, tickerY, -1, -1, -1);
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
                        fillGradientColumns(graphics, itemY - 1, 11, barLeftColor, barRightColor);
                        fillGradientColumns(graphics, itemY - 3, 1, barLeftColor, barRightColor);
                        fillGradientColumns(graphics, itemY + 11, 1, barLeftColor, barRightColor);
                        style = 4;
                    }
                    if ((tick & 7) < 5 || item != cursorIndex) {
                        drawEntry(graphics, 78 + item, 0, itemY, super.width, -1, style);
                    }
                    itemY += lineHeight;
                }
            } else {
                drawBackdrop(graphics, 14, 15, 3);
                // Phase 3 sets textPage to -1 while its text is shown.
                textPage = -1;
                drawEntry(graphics, 11, 20, 85 * super.height / 208, super.width - 40, 10, -1);
            }
            graphics.setClip(0, 0, super.width, super.height);
            fillGradientColumns(graphics, 11, 17, barLeftColor, barRightColor);
            fillGradientColumns(graphics, 9, 1, barLeftColor, barRightColor);
            fillGradientColumns(graphics, 29, 1, barLeftColor, barRightColor);
            drawEntry(graphics, 46, 0, 15, super.width, -1, 4);
        } else if (super.screen == 12) {
            drawBackdrop(graphics, 14, 15, 0);
            int bannerY = super.height / 3;
            graphics.drawImage(screenImage, super.width - screenImage.getWidth() >> 1, bannerY + 30 * super.height / 208, 0);
            fillGradientColumns(graphics, bannerY, 13, barLeftColor, barRightColor);
            fillGradientColumns(graphics, bannerY - 2, 1, barLeftColor, barRightColor);
            fillGradientColumns(graphics, bannerY + 14, 1, barLeftColor, barRightColor);
            int textSpacing = 1;
            int style = 0;
            boolean fits = true;
            if (measureText(labels[44], 1, true) > super.width - 4) {
                textSpacing = 0;
            }
            // If even font 0 is too wide, the second backdrop text switches to font 2 with style
            // 16 and moves up a pixel.
            if (measureText(labels[44], 0, true) > super.width - 4) {
                textSpacing = 2;
                fits = false;
                style = 16;
                bannerY--;
            }
            drawText(graphics, labels[44], super.width - measureText(labels[44], textSpacing, fits) >> 1, bannerY + 2, textSpacing, style);
        } else if (super.screen == 11) {
            // language selection with flags
            int langBase = language << 2;
            drawBackdrop(graphics, -1, -1, 0);
            graphics.setClip(0, 0, super.width, super.height);
            graphics.drawImage(bottomPanel, 0, super.height - bottomPanelHeight, 0);
            int softKeyY = super.height - 13;
            int margin = 5;
            if (bottomPanelHeight > 20) {
                softKeyY -= 5;
                margin = 9;
            }
            // The right soft key only appears when a previous language exists (previousLanguage is
            // not -1).
            if (this.previousLanguage != -1) {
                String rightLabel = langNames[langBase + 3];
                drawText(graphics, rightLabel, super.width - measureText(rightLabel, 2, false) - margin, softKeyY, 2, 16);
            }
            drawText(graphics, langNames[langBase + 2], margin, softKeyY, 2, 16);
            graphics.setClip(0, 0, super.width, super.height);
            fillGradientColumns(graphics, 30, 13, barLeftColor, barRightColor);
            fillGradientColumns(graphics, 28, 1, barLeftColor, barRightColor);
            fillGradientColumns(graphics, 44, 1, barLeftColor, barRightColor);
            // Six flags in a 3x2 grid. 148 is the width used to centre the row of small flags, and
            // 220 is used for the large ones.
            int flagX = super.width - 148 >> 1;
            int flagY = super.height * 64 / 208;
            if (super.height < 200) {
                flagY += 10;
            }
            int flagWidth = 44;
            int flagHeight = 24;
            if (bottomPanelHeight > 20) {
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
            // Cuts small symbols out of screenImage by clipping to them. The offsets depend on the
            // flag size.
            if (bottomPanelHeight > 20) {
                graphics.setClip(flagX + 18, flagY + flagHeight + flagGap + (flagHeight - 8 >> 1), 8, 8);
                graphics.drawImage(screenImage, flagX + 5, flagY + flagHeight + flagGap + (flagHeight - 8 >> 1), 0);
                graphics.setClip(flagX + flagWidth + flagGap + 20, flagY + flagHeight + flagGap + (flagHeight - 13 >> 1), 13, 13);
                graphics.drawImage(screenImage, flagX + flagWidth + flagGap + 20, flagY + flagHeight + flagGap + (flagHeight - 13 >> 1), 0);
            } else {
                graphics.setClip(flagX + 8, flagY + flagHeight + flagGap + (flagHeight - 8 >> 1), 8, 8);
                graphics.drawImage(screenImage, flagX - 5, flagY + flagHeight + flagGap + (flagHeight - 8 >> 1), 0);
                graphics.setClip(flagX + flagWidth + flagGap + 10, flagY + flagHeight + flagGap + (flagHeight - 13 >> 1), 13, 13);
                graphics.drawImage(screenImage, flagX + flagWidth + flagGap + 10, flagY + flagHeight + flagGap + (flagHeight - 13 >> 1), 0);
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
            graphics.drawImage(screenImage, arrowLeftX, arrowY - 13, 0);
            int arrowRightX = (super.width + 130 >> 1) - 8;
            graphics.setClip(arrowRightX, arrowY, 8, 7);
            graphics.drawImage(screenImage, arrowRightX - 8, arrowY - 13, 0);
            int titleSpacing = 1;
            String title = langNames[langBase + 1];
            if (measureText(title, 1, true) > super.width - 4) {
                titleSpacing = 0;
            }
            drawText(graphics, title, super.width - measureText(title, titleSpacing, true) >> 1, 32, titleSpacing, 4);
            String languageName = langNames[langBase];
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
                graphics.setClip(0, 0, super.width, super.height - bottomPanelHeight);
                Sprite spriteA = playerA.sprite;
                Sprite spriteB = playerB.sprite;
                int shadowAX = spriteA.screenX - 10;
                int shadowY = anchorY(spriteA.y, spriteA.boxHeight, spriteA.anchor) + 43 + scroll;
                graphics.drawImage(fighterShadow, shadowAX, shadowY, 0);
                int shadowBX = spriteB.screenX - 10;
                graphics.drawImage(fighterShadow, shadowBX, shadowY, 0);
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
                graphics.setClip(0, 0, super.width, super.height - bottomPanelHeight);
                Sprite sprite = playerA.sprite;
                int shadowX = sprite.screenX - 10;
                int shadowY = anchorY(sprite.y, sprite.boxHeight, sprite.anchor) + 43 + scroll;
                graphics.drawImage(fighterShadow, shadowX, shadowY, 0);
                sprite.draw(graphics, 0, scroll);
                drawLayers(graphics, scroll);
                drawStatus(graphics, scroll, true);
            } else if (super.screen == 6) {
                // round intro banner
                drawScenery(graphics, 0, 0);
                graphics.setClip(0, 0, super.width, super.height - bottomPanelHeight);
                Sprite spriteA = playerA.sprite;
                Sprite spriteB = playerB.sprite;
                int shadowAX = spriteA.screenX - 10;
                int shadowY = anchorY(spriteA.y, spriteA.boxHeight, spriteA.anchor) + 43;
                graphics.drawImage(fighterShadow, shadowAX, shadowY, 0);
                int shadowBX = spriteB.screenX - 10;
                graphics.drawImage(fighterShadow, shadowBX, shadowY, 0);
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
                        drawRects(graphics, roundBanner, bannerX, bannerY);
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
                        if (!soundPlayed && soundMode == 2) {
                            soundPlayed = true;
                            soundFight.play();
                        }
                        // The banner's rectangles flicker, shown for 2 ticks out of every 4.
                        if ((tick & 3) <= 1) {
                            drawRects(graphics, fightBanner, super.width - 115 >> 1, bannerY);
                        }
                        drawMessage(graphics, super.width - 115 >> 1, bannerY, 64);
                    }
                }
                drawStatus(graphics, 0, false);
                // The blinking prompt only appears while both fighters have a non-zero level.
                if (playerA.level != 0 && playerB.level != 0 && (tick & 0xf) <= 7) {
                    if (bottomPanelHeight < 20) {
                        drawEntry(graphics, 3, 0, super.height - smallLineHeight - 1, super.width, -1, -1);
                    } else {
                        drawEntry(graphics, 3, 0, super.height - smallLineHeight - 3, super.width, -1, -1);
                    }
                }
            } else if (super.screen == 27) {
                drawScenery(graphics, 0, 0);
                graphics.setClip(0, 0, super.width, super.height - bottomPanelHeight);
                Sprite spriteA = playerA.sprite;
                Sprite spriteB = playerB.sprite;
                int shadowAX = spriteA.screenX - 10;
                int shadowY = anchorY(spriteA.y, spriteA.boxHeight, spriteA.anchor) + 43;
                graphics.drawImage(fighterShadow, shadowAX, shadowY, 0);
                int shadowBX = spriteB.screenX - 10;
                graphics.drawImage(fighterShadow, shadowBX, shadowY, 0);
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
                        if (!soundPlayed && soundMode == 2) {
                            soundPlayed = true;
                            soundFight.play();
                        }
                        if ((tick & 3) <= 1) {
                            drawRects(graphics, fightBanner, super.width - 115 >> 1, bannerY);
                        }
                        drawMessage(graphics, super.width - 115 >> 1, bannerY, 64);
                    }
                }
                drawStatus(graphics, 0, false);
                if (playerA.level != 0 && playerB.level != 0 && (tick & 0xf) <= 7) {
                    if (bottomPanelHeight < 20) {
                        drawEntry(graphics, 3, 0, super.height - smallLineHeight - 1, super.width, -1, -1);
                    } else {
                        drawEntry(graphics, 3, 0, super.height - smallLineHeight - 3, super.width, -1, -1);
                    }
                }
            } else if (super.screen == 7) {
                // fight in progress
                int shake = 0;
                // Shake counts down once per frame.
                if (shakeTimer > 0) {
                    shakeTimer--;
                    shake = shakeTimer;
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
                graphics.setClip(0, 0, super.width, super.height - bottomPanelHeight);
                Sprite spriteA = playerA.sprite;
                Sprite spriteB = playerB.sprite;
                int shadowAX = spriteA.screenX - 10;
                int shadowY = anchorY(spriteA.y, spriteA.boxHeight, spriteA.anchor) + 43 + offset;
                graphics.drawImage(fighterShadow, shadowAX, shadowY, 0);
                int shadowBX = spriteB.screenX - 10;
                // At unlockedCount 7, the second shadow only shows while that fighter is grounded.
                if (playerB.grounded || unlockedCount < 7) {
                    graphics.drawImage(fighterShadow, shadowBX, shadowY, 0);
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
                if (puffLeftOn && puffLeftDelay <= 0) {
                    puffLeft.paint(graphics);
                }
                if (puffMidOn && puffMidDelay <= 0) {
                    puffMid.paint(graphics);
                }
                if (puffRightOn && puffRightDelay <= 0) {
                    puffRight.paint(graphics);
                }
                if (smokeLeftOn && smokeLeftDelay <= 0) {
                    smokeLeft.paint(graphics);
                }
                if (smokeMidOn && smokeMidDelay <= 0) {
                    smokeMid.paint(graphics);
                }
                if (smokeRightOn && smokeRightDelay <= 0) {
                    smokeRight.paint(graphics);
                }
                if (burstLeftOn && burstLeftDelay <= 0) {
                    burstLeft.paint(graphics);
                }
                if (burstMidOn && burstMidDelay <= 0) {
                    burstMid.paint(graphics);
                }
                if (burstRightOn && burstRightDelay <= 0) {
                    burstRight.paint(graphics);
                }
                if (trailLeftOn && trailLeftDelay <= 0) {
                    trailLeft.paint(graphics);
                }
                if (trailMidOn && trailMidDelay <= 0) {
                    trailMid.paint(graphics);
                }
                if (trailRightOn && trailRightDelay <= 0) {
                    trailRight.paint(graphics);
                }
                if (hitStarOn) {
                    hitStar.paint(graphics);
                }
                if (hitStarRightOn) {
                    this.hitStarRight.paint(graphics);
                }
                if (hitStarLeftOn) {
                    hitStarLeft.paint(graphics);
                }
                if (hitStarTopOn) {
                    hitStarTop.paint(graphics);
                }
                drawLayers(graphics, offset);
                drawHud(graphics, 0);
                drawStatus(graphics, 0, false);
                if (dizzyOn) {
                    if (playerA.state == Fighter.STATE_BOUNCE || playerB.state == Fighter.STATE_BOUNCE) {
                        dizzyStars.paint(graphics);
                    }
                    if (superbOn) {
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
                                drawRects(graphics, superbBanner, super.width - 115 >> 1, bannerY + 2);
                            }
                            drawMessage(graphics, super.width - 115 >> 1, bannerY + 2, 143);
                        }
                    }
                }
                if (timeOver && timeOverTimer > 8 && timeOverTimer < 80) {
                    int bannerY = (super.height - 29 >> 1) - 30;
                    int stripe;
                    if ((stripe = (timeOverTimer - 8) * 32) > super.width) {
                        stripe = super.width;
                    }
                    if (stripe < 0) {
                        stripe = 0;
                    }
                    graphics.setClip(0, 0, super.width, super.height);
                    graphics.setColor(16777215);
                    graphics.fillRect(super.width - stripe, bannerY, stripe, 36);
                    if (timeOverTimer >= 24 && timeOverTimer <= 56) {
                        if ((timeOverTimer & 7) <= 4) {
                            drawRects(graphics, timeOverBanner, super.width - 115 >> 1, bannerY + 8);
                        }
                        drawMessage(graphics, super.width - 115 >> 1, bannerY + 8, 8);
                    }
                }
                if (resultTimer > 0 && playerA.level == 0) {
                    int bannerY = (super.height - 29 >> 1) - 30;
                    int stripe;
                    if ((stripe = (resultTimer - 30) * 25) > super.width) {
                        stripe = super.width;
                    }
                    graphics.setClip(0, 0, super.width, super.height);
                    graphics.setColor(16777215);
                    // After tick 56 the stripe shrinks 25 pixels per tick until 76.
                    if (resultTimer > 56 && (stripe = (76 - resultTimer) * 25) > super.width) {
                        stripe = super.width;
                    }
                    if (stripe > 0) {
                        graphics.fillRect(0, bannerY, stripe, 36);
                    }
                    if (resultTimer >= 40 && resultTimer < 68) {
                        if ((resultTimer & 7) <= 4) {
                            if (playerWon) {
                                // Full health selects the wider banner.
                                if (playerA.health == Fighter.INITIAL_HEALTH) {
                                    drawRects(graphics, perfectBanner, super.width - 169 >> 1, bannerY + 3);
                                } else {
                                    drawRects(graphics, winBanner, super.width - 115 >> 1, bannerY + 5);
                                }
                            } else {
                                drawRects(graphics, loseBanner, super.width - 115 >> 1, bannerY + 5);
                            }
                        }
                        if (playerWon) {
                            if (playerA.health == Fighter.INITIAL_HEALTH) {
                                drawMessage(graphics, super.width - 169 >> 1, bannerY + 3, 142);
                            } else {
                                drawMessage(graphics, super.width - 115 >> 1, bannerY + 5, 140);
                            }
                        } else {
                            drawMessage(graphics, super.width - 115 >> 1, bannerY + 5, 141);
                        }
                    }
                }
                if (roundOver && slowMotion <= 0 && roundEndTimer >= 0 && playerWon && (playerA.level == 0 || playerB.level == 0)) {
                    // tally of a round the player won
                    int rowY = (super.height - 29 >> 1) - 20;
                    if (roundEndTimer <= 50 || timeLeft <= 0 || (tick & 7) <= 3) {
                        drawText(graphics, labels[7] + ":", 11, rowY, 1, 0);
                    }
                    String scoreText = Integer.toString(timeTally);
                    drawText(graphics, scoreText, super.width - 11 - measureText(scoreText, 1, true), rowY, 1, 4);
                    rowY += 14;
                    int health = playerA.health;
                    if (gameMode != 47) {
                        if (timeLeft <= 0) {
                            if (playerA.health <= 0 || (tick & 7) <= 3) {
                                drawText(graphics, labels[6] + ":", 11, rowY, 1, 0);
                            }
                            // percent is a 256-based fraction, shown as 0-100. Example:
                            // 128 shows 50.
                            String percentText = Integer.toString(percent * 100 >> 8);
                            drawText(graphics, percentText, super.width - 11 - measureText(percentText, 1, true), rowY, 1, 4);
                        } else {
                            drawText(graphics, labels[6] + ":", 11, rowY, 1, 0);
                            drawText(graphics, "0", super.width - 11 - measureText("0", 1, true), rowY, 1, 4);
                        }
                        rowY += 14;
                    } else if (timeLeft <= 0) {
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
                    if (bottomPanelHeight < 20) {
                        drawEntry(graphics, 3, 0, super.height - smallLineHeight - 1, super.width, -1, -1);
                    } else {
                        drawEntry(graphics, 3, 0, super.height - smallLineHeight - 3, super.width, -1, -1);
                    }
                }
            } else if (super.screen == 10) {
                int lift = 0;
                if (playerA.sprite.screenY < 124 && (lift = (124 - playerA.sprite.screenY) / 6) < 0) {
                    lift = 0;
                }
                int offset = 0 + lift;
                drawScenery(graphics, offset, 0);
                graphics.setClip(0, 0, super.width, super.height - bottomPanelHeight);
                Sprite sprite = playerA.sprite;
                int shadowX = sprite.screenX - 10;
                int shadowY = anchorY(sprite.y, sprite.boxHeight, sprite.anchor) + 43 + offset;
                graphics.drawImage(fighterShadow, shadowX, shadowY, 0);
                sprite.draw(graphics, 0, offset);
                drawLayers(graphics, offset);
                drawStatus(graphics, 0, true);
                if (pauseOn && !quitPromptOn) {
                    graphics.setClip(0, 0, super.width, super.height);
                    int shadeTop = 0;
                    // Dialogs after index 8 leave the top area clear for the scoreboard.
                    if (stepIndex > 8) {
                        if ((shadeTop = 70 * super.height / 208) < 70) {
                            shadeTop = 70;
                        }
                        shadeTop -= 24;
                    }
                    graphics.setColor(0);
                    int shadeBottom = super.height - 16;
                    if (bottomPanelHeight > 20) {
                        shadeBottom -= 5;
                    }
                    for (; shadeTop < shadeBottom; shadeTop += 2) {
                        graphics.fillRect(0, shadeTop, super.width, 1);
                    }
                    // Flag 1 is set only while the dialog is drawn.
                    this.faceSprite.setFlag(1, true);
                    int textY;
                    if ((textY = 70 * super.height / 208) < 70) {
                        textY = 70;
                    }
                    int lineGap = 9 * super.height / 208;
                    if (!drawEntry(graphics, stepTextKeys[stepIndex], 15, textY, super.width - 30, lineGap, -1) && (super.okPressed || super.firePressed)) {
                        if (soundMode == 2) {
                            soundCursor.play();
                        }
                        resetInput();
                        pauseOn = false;
                        textPage = 0;
                    }
                    this.faceSprite.setFlag(1, false);
                    if (stepIndex > 8) {
                        drawScoreboard(graphics, 0);
                    }
                    // Returns early so the general shading below does not draw twice.
                    return;
                }
                if (stepIndex > 8) {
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
                drawEntry(graphics, 32, 0, super.height - 8 >> 1, super.width, -1, -1);
            }
        }
        // Flash lasts one frame per count.
        if (flashTimer > 0) {
            flashTimer--;
            graphics.setColor(16777215);
            graphics.setClip(0, 0, super.width, super.height);
            graphics.fillRect(0, 0, super.width, super.height);
        }
        if (pauseOn) {
            int lineY = 0;
            graphics.setColor(0);
            graphics.setClip(0, 0, super.width, super.height);
            int shadeBottom = super.height - 16;
            if (bottomPanelHeight > 20) {
                shadeBottom -= 5;
            }
            for (; lineY < shadeBottom; lineY += 2) {
                graphics.fillRect(0, lineY, super.width, 1);
            }
            int boxY = (super.height >> 1) - 10;
            graphics.setClip(0, 0, super.width, super.height);
            fillGradientColumns(graphics, boxY - 3, 15, barLeftColor, barRightColor);
            fillGradientColumns(graphics, boxY - 5, 1, barLeftColor, barRightColor);
            fillGradientColumns(graphics, boxY + 13, 1, barLeftColor, barRightColor);
            int messageId = 9;
            if (quitPromptOn) {
                messageId = 21;
                // On screen 10, the alternate message depends on nextScreen.
                if (super.screen == 10) {
                    if (nextScreen == 13) {
                        messageId = 94;
                    } else {
                        messageId = 66;
                    }
                }
            }
            int textSpacing = 1;
            int style = 0;
            boolean fits = true;
            if (measureText(labels[messageId], 1, true) > super.width - 4) {
                textSpacing = 0;
            }
            if (measureText(labels[messageId], 0, true) > super.width - 4) {
                textSpacing = 2;
                boxY--;
                style = 16;
                fits = false;
            }
            drawText(graphics, labels[messageId], super.width - measureText(labels[messageId], textSpacing, fits) >> 1, boxY, textSpacing, style);
        }
    }
}
