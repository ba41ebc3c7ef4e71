import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas that draws every game screen from one render method, chosen by super.screen. Drawing also
 * reads key flags and changes state, so a screen can move on (setScreen, phase and result changes)
 * in the middle of a paint.
 */
public final class GameScreen extends BaseCanvas {
    private int topMargin;
    public Course course;
    private boolean active;
    private int language;
    private int savedLanguage;
    private Image pointer;
    private String[] langNames;
    private String[] labels;
    private int hudOffset2;
    private int tick;
    private int inputTimer;
    public int mode;
    private boolean hasBonus;
    private AnimSprite bridgeLeft;
    private AnimSprite bridgeRight;
    private AnimSprite buttonC;
    private AnimSprite birdSprite;
    private AnimSprite buttonE;
    private AnimSprite ammoIcon;
    private Course frameNormal;
    private Course frameDim;
    private Image backdropTop;
    private Image emblem;
    public int countdown;
    public Fighter playerA;
    public Fighter playerB;
    private boolean bonusRound;
    private int displayMode;
    private boolean leftHitFlash;
    private boolean leftKickFlash;
    private boolean rightHitFlash;
    private boolean rightKickFlash;
    private AnimSprite effectA;
    private AnimSprite effectB;
    private AnimSprite cancelButton;
    private AnimSprite effectD;
    private boolean effectActiveA;
    private boolean effectActiveB;
    private boolean effectActiveC;
    private boolean burstActiveLeft;
    private boolean burstActiveMid;
    private boolean burstActiveRight;
    private boolean fellOne;
    private boolean fellTwo;
    private boolean fellThree;
    private int leftOffsetA;
    private int angleA;
    private int rightOffsetA;
    private int leftOffsetB;
    private int angleB;
    private int rightOffsetB;
    private int leftTimer;
    private int angleC;
    private int rightOffsetC;
    private AnimSprite effectA2;
    private AnimSprite effectB2;
    private AnimSprite effectC;
    private AnimSprite burstLeft;
    private AnimSprite burstMid;
    private AnimSprite burstRight;
    private AnimSprite effectG;
    private AnimSprite effectH;
    private AnimSprite effectI;
    private boolean altGroupStarted;
    private boolean altGroupBStarted;
    private boolean altGroupCStarted;
    private int altLeftOffset;
    private int altAngle;
    private int altRightOffset;
    private AnimSprite altShieldLeft;
    private AnimSprite altShieldMid;
    private AnimSprite altShieldRight;
    public AnimSprite actionPanel;
    private DataStream bannerA;
    private DataStream bannerB;
    private DataStream bannerC;
    private DataStream bannerD;
    private DataStream bannerE;
    private DataStream bannerF;
    private DataStream bannerG;
    private int delay;
    private boolean delayBannerOn;
    private int bonusCount;
    private int score;
    private int percent;
    private int bestScore;
    private int bonusTimer;
    private int roundNumber;
    public boolean shaking;
    private boolean flashing;
    private int bannerTimer;
    private int skyColor;
    public int knockback;
    public boolean blinking;
    public int fightTimer;
    private boolean ammoBlinkOn;
    private boolean ammoAltBlinkOn;
    public int flashTimer;
    private byte dialogIndex;
    private int[] dialogOffsets;
    private int loadPhase;
    private int auxPhase;
    private int playerCharacter;
    private int enemyChoice;
    private int level;
    private int winFlag;
    private int matchType;
    private int roundsPlayed;
    private int currentRound;
    private int[] scores;
    private int resultState;
    private Image backdrop2;
    private int dialogIdx;
    private int pressWait;
    private int difficulty;
    private int editIndex;
    private int savedPhase;
    private StringBuffer nameBuffer;
    private int[] iconIds;
    private int extraValue;
    private int colorA;
    private int colorB;
    private int colorC;
    private int colorD;
    private int borderColorA;
    private int borderColorB;
    private int gradientA;
    private int gradientB;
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
    public Sound soundC;
    public boolean soundPlayed;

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
            if (!drawBadge(graphics, 105, 15, textY, super.width - 30, lineGap, -1) && (super.firePressed || super.softKeyPressed)) {
                resetKeys();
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
            int splashX = super.width - Fighter.splashWidth >> 1;
            int splashY = (super.height - Fighter.splashHeight >> 1) - 6;
            Fighter.drawSplash(graphics, splashX, splashY);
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
                if ((fade = tick << 4) > 255 && (fade = (BaseCanvas.sin((tick << 4) - 255 + 90) >> 2) + 255 - 64) > 255) {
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
                int rayLength = -(BaseCanvas.sqrt(super.width * super.width + super.height * super.height) + 2);
                // Half-width of the ray tip is about length*tan(7 degrees), so each ray spans
                // roughly 14 degrees.
                int rayHalfWidth = BaseCanvas.sin(7) * rayLength / BaseCanvas.sin(-83);
                int otherLength = rayLength;
                int otherHalfWidth = -rayHalfWidth;
                // Rays repeat every 30 degrees, so the angle is taken modulo 30. This gives a
                // seamless rotation of one degree per tick, starting at an offset of 15.
                int angle = -tick % 30 + 15;
                // Seven rays, 30 degrees apart, cover the 180-degree upper half around the apex.
                for (int ray = 0; ray <= 6; ray++) {
                    int sinA = BaseCanvas.sin(angle);
                    int cosA = BaseCanvas.sin(angle - 90);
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
            graphics.setClip(0, 0, super.width * (loadPhase + 1) / 8, super.height);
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
            if (auxPhase == 0) {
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
                    if (item == loadPhase) {
                        graphics.setClip(0, 0, super.width, super.height);
                        fillGradientColumns(graphics, itemY - 1, 11, borderColorA, borderColorB);
                        fillGradientColumns(graphics, itemY - 3, 1, borderColorA, borderColorB);
                        fillGradientColumns(graphics, itemY + 11, 1, borderColorA, borderColorB);
                        style = 4;
                    }
                    String label = labels[150 + item];
                    // The selected item blinks, hidden for 3 ticks out of every 8.
                    if ((tick & 7) < 5 || item != loadPhase) {
                        drawText(graphics, label, super.width - measureText(label, 1, true) >> 1, itemY, 1, style);
                    }
                    itemY += lineHeight;
                }
            } else {
                // Phases 1 and 2 use a different backdrop.
                if (loadPhase != 1 && loadPhase != 2) {
                    drawBackdrop(graphics, -1, 22, 0);
                } else {
                    drawBackdrop(graphics, 77, 22, 0);
                }
                graphics.setClip(0, 0, super.width, super.height);
                fillGradientColumns(graphics, 11, 15, borderColorA, borderColorB);
                fillGradientColumns(graphics, 9, 1, borderColorA, borderColorB);
                fillGradientColumns(graphics, 27, 1, borderColorA, borderColorB);
                if (loadPhase == 0) {
                    drawBadge(graphics, 150, 0, 14, super.width, -1, 4);
                } else if (loadPhase == 3) {
                    drawBadge(graphics, 152, 0, 14, super.width, -1, 4);
                } else {
                    drawBadge(graphics, 151, 0, 14, super.width, -1, 4);
                }
                if (loadPhase == 3) {
                    // Phase 3 shows its text centred vertically and takes no input here.
                    drawBadge(graphics, 200 + loadPhase, 10, super.height - 23 >> 1, super.width - 20, 14 * super.height / 208, -1);
                } else if (!drawBadge(graphics, 200 + loadPhase, 10, 40, super.width - 20, 14 * super.height / 208, -1)
                        && (super.firePressed || super.softKeyPressed || super.leftPressed || super.rightPressed)) {
                    resetKeys();
                    if (mode == 2) {
                        soundB.play();
                    }
                    pressWait = 0;
                    // Any key toggles between phases 1 and 2. Phase 0 stays where it is.
                    if (loadPhase == 1 || loadPhase == 2) {
                        if (loadPhase == 1) {
                            loadPhase = 2;
                        } else if (loadPhase == 2) {
                            loadPhase = 1;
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
                if (pos == loadPhase) {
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
            if (measureText(labels[46 + loadPhase], 1, true) > super.width - 4) {
                tableFont = 0;
            }
            drawText(graphics, labels[46 + loadPhase], super.width - measureText(labels[46 + loadPhase], tableFont, true) >> 1, headerY + 3, tableFont, 4);
            int rowY = 55 * super.height / 208;
            int rowHeight = 12 * super.height / 208;
            if (super.height < 200) {
                rowY -= 6;
            }
            if (rowHeight < 12) {
                rowHeight = 12;
            }
            for (int rank = 0; rank < 10; rank++) {
                String value = Integer.toString(getScore(rank, loadPhase));
                int style = 0;
                // The row just entered blinks, and only in the table it was saved to. A style of
                // -1 means the row is hidden for that tick.
                if (editIndex == rank && savedPhase == loadPhase) {
                    if ((tick & 7) < 3) {
                        style = -1;
                    } else {
                        style = 4;
                    }
                }
                if (style != -1) {
                    drawText(graphics, getScoreName(rank, loadPhase), 20, rowY, 1, style);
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
            if (currentRound != roundsPlayed) {
                drawText(graphics, "{", super.width - measureText("{", 1, true) >> 1, barY - 15, 1, 0);
            }
            if (currentRound > 1) {
                drawText(graphics, "}", super.width - measureText("}", 1, true) >> 1, barY + 15, 1, 0);
            }
            int iconY = (super.height >> 1) - 11;
            this.ammoIcon.frame = playerCharacter;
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
            int slotY = iconY + 30 * (currentRound - 1);
            this.ammoIcon.mirrored = false;
            for (int slot = 0; slot < 6; slot++) {
                int icon = iconIds[slot];
                this.ammoIcon.palette = frameNormal;
                // Slots not yet played show icon 7. Played rounds other than the current one use
                // the dim palette.
                if (slot >= roundsPlayed) {
                    icon = 7;
                } else if (slot != currentRound - 1) {
                    this.ammoIcon.palette = frameDim;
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
            this.ammoIcon.palette = frameNormal;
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
            String roundText = labels[64] + " " + currentRound;
            int step = measureText(labels[64], 2, false) + 25;
            // Ticker scrolls 2 pixels per tick. The modulo of twice the step keeps the start in
            // [-3*step, -step), so copies always cover the left edge.
            for (int textX = -(tick << 1) % (step << 1) - step; textX < super.width; textX += step) {
                drawText(graphics, roundText, textX, 31, 2, 8);
            }
            drawText(graphics, labels[5] + ": " + scores[currentRound - 1], 16,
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
                int messageId = 118 + currentRound;
                if (resultState == 2) {
                    messageId = 149;
                }
                if (resultState == 3) {
                    messageId = 146;
                }
                if (resultState == 4) {
                    if (matchType >= 7) {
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
                    if (super.firePressed || super.softKeyPressed) {
                        if (mode == 2) {
                            soundB.play();
                        }
                        resetKeys();
                        // State 4 moves to 5 on a press. Below matchType 7, the render returns so
                        // state 5 is shown first. At 7, it falls straight through to finishing.
                        if (resultState == 4) {
                            resultState = 5;
                            if (matchType < 7) {
                                return;
                            }
                        }
                        // Finishing unlocks the next match type (capped at 7), resets the round
                        // scores, then goes to name entry or saves and returns to the menu.
                        if (resultState == 5) {
                            winFlag = 0;
                            matchType++;
                            if (matchType > 7) {
                                matchType = 7;
                            }
                            roundsPlayed = 1;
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
                        if (resultState == 3 && matchType == 4) {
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
            int spacing = measureEntry(220 + loadPhase) + super.width;
            // Ticker time starts when input was enabled (inputTimer), so every menu's ticker
            // begins at the same phase.
            int tickerX = -(tick - inputTimer << 1) % (spacing << 1) - spacing;
            int tickerY = super.height - 25;
            if (topMargin > 20) {
                tickerY -= 10;
            }
            for (; tickerX < super.width; tickerX += spacing) {
                drawBadge(graphics, 220 + loadPhase, tickerX, tickerY, -1, -1, -1);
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
                if (item == loadPhase) {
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
                if ((tick & 7) < 5 || item != loadPhase) {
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
            this.ammoIcon.frame = playerCharacter;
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
            drawBadge(graphics, 24 + playerCharacter, leftX - 1, rowY + 31, -1, -1, -1);
            int enemy = this.enemyChoice;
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
            if (currentRound != -1) {
                String roundText = labels[64] + " " + currentRound;
                drawText(graphics, roundText, super.width - measureText(roundText, 1, true) >> 1, 62, 1, 0);
            }
            drawText(graphics, labels[114], super.width - measureText(labels[114], 2, false) >> 1, super.height - topMargin - hudOffset2 - 13, 2, 8);
            drawText(graphics, labels[114 + level], super.width - measureText(labels[114 + level], 2, false) >> 1, super.height - topMargin - hudOffset2 - 3, 2, 8);
        } else if (super.screen == 14) {
            // character selection grid
            if (loadPhase >= matchType && loadPhase != 7) {
                drawBackdrop(graphics, -1, 22, 3);
            } else if (resultState != 0) {
                drawBackdrop(graphics, 20, 22, 3);
            } else {
                drawBackdrop(graphics, 36, 22, 3);
            }
            int tickerId = 62;
            int gap;
            if (loadPhase >= matchType && loadPhase < 7) {
                gap = super.width;
            } else {
                tickerId = 24 + loadPhase;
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
                if (cell == loadPhase) {
                    // Cell 7 shows the frame chosen in auxPhase when it is selected.
                    if (cell == 7) {
                        this.ammoIcon.frame = auxPhase;
                    }
                    fillGradientRows(graphics, cellY, 26, tileSelA, tileSelB);
                } else {
                    fillGradientRows(graphics, cellY, 26, tileA, tileB);
                }
                this.ammoIcon.palette = frameNormal;
                if (cell >= matchType && cell < 7) {
                    this.ammoIcon.palette = frameDim;
                }
                this.ammoIcon.update();
                this.ammoIcon.draw(graphics, cellX + 1, cellY + 1);
                this.ammoIcon.palette = frameNormal;
                // A selected locked cell gets overlay frame 8 over the dimmed icon.
                if (cell >= matchType && cell < 7 && cell == loadPhase) {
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
                if (cell == loadPhase && (tick & 7) >= 3) {
                    graphics.setColor(16777215);
                    graphics.drawRect(cellX, cellY, 25, 25);
                    graphics.drawRect(cellX - 1, cellY - 1, 27, 27);
                }
            }
            int nameId = 61;
            if (loadPhase < matchType || loadPhase == 7) {
                nameId = 24 + loadPhase;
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
            if (loadPhase < matchType) {
                AnimSprite sprite = playerA.sprite;
                sprite.mirrored = false;
                int shadowX = sprite.screenX - 10;
                int shadowY = projectY(sprite.worldX, sprite.worldY, sprite.worldZ) + 43;
                graphics.setClip(0, 0, super.width, super.height);
                graphics.drawImage(pointer, shadowX, shadowY, 0);
                sprite.draw(graphics);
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
                if (!drawBadge(graphics, messageId, 15, textY, super.width - 30, lineGap, -1) && (super.firePressed || super.softKeyPressed)) {
                    if (mode == 2) {
                        soundB.play();
                    }
                    resetKeys();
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
            int spacing = measureEntry(53 + loadPhase) + super.width;
            int tickerX = -(tick - inputTimer << 1) % (spacing << 1) - spacing;
            int tickerY = super.height - 25;
            if (topMargin > 20) {
                tickerY -= 10;
            }
            for (; tickerX < super.width; tickerX += spacing) {
                drawBadge(graphics, 53 + loadPhase, tickerX, tickerY, 0, -1, -1);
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
                if (item == loadPhase) {
                    graphics.setClip(0, 0, super.width, super.height);
                    fillGradientColumns(graphics, itemY - 1, 11, borderColorA, borderColorB);
                    if (super.height >= 200) {
                        fillGradientColumns(graphics, itemY - 3, 1, borderColorA, borderColorB);
                        fillGradientColumns(graphics, itemY + 11, 1, borderColorA, borderColorB);
                    }
                    style = 4;
                }
                if ((tick & 7) < 5 || item != loadPhase) {
                    int font = 1;
                    if (measureText(labels[45 + item], 1, true) > super.width - 4) {
                        font = 0;
                    }
                    drawText(graphics, labels[45 + item], super.width - measureText(labels[45 + item], font, true) >> 1, itemY, font, style);
                }
                itemY += lineHeight;
            }
        } else if (super.screen == 19) {
            if (loadPhase != 3) {
                drawBackdrop(graphics, 36, 22, 3);
                int spacing = measureEntry(81 + loadPhase) + super.width;
                int tickerX = -(tick - inputTimer << 1) % (spacing << 1) - spacing;
                int tickerY = super.height - 25;
                if (topMargin > 20) {
                    tickerY -= 10;
                }
                for (; tickerX < super.width; tickerX += spacing) {
                    drawBadge(graphics, 81 + loadPhase, tickerX, tickerY, -1, -1, -1);
                }
                int lineHeight;
                if ((lineHeight = 12 * super.height / 208) < 12) {
                    lineHeight = 12;
                }
                int itemY = 100 * super.height / 208 - ((lineHeight - 12) * 8 >> 1);
                for (int item = 0; item < 2; item++) {
                    int style = 0;
                    if (item == loadPhase) {
                        graphics.setClip(0, 0, super.width, super.height);
                        fillGradientColumns(graphics, itemY - 1, 11, borderColorA, borderColorB);
                        fillGradientColumns(graphics, itemY - 3, 1, borderColorA, borderColorB);
                        fillGradientColumns(graphics, itemY + 11, 1, borderColorA, borderColorB);
                        style = 4;
                    }
                    if ((tick & 7) < 5 || item != loadPhase) {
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
            // The right soft key only appears when a previous language exists (savedLanguage is
            // not -1).
            if (this.savedLanguage != -1) {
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
                AnimSprite spriteA = playerA.sprite;
                AnimSprite spriteB = playerB.sprite;
                int shadowAX = spriteA.screenX - 10;
                int shadowY = projectY(spriteA.worldX, spriteA.worldY, spriteA.worldZ) + 43 + scroll;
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
                AnimSprite sprite = playerA.sprite;
                int shadowX = sprite.screenX - 10;
                int shadowY = projectY(sprite.worldX, sprite.worldY, sprite.worldZ) + 43 + scroll;
                graphics.drawImage(pointer, shadowX, shadowY, 0);
                sprite.draw(graphics, 0, scroll);
                drawLayers(graphics, scroll);
                drawStatus(graphics, scroll, true);
            } else if (super.screen == 6) {
                // round intro banner
                drawScenery(graphics, 0, 0);
                graphics.setClip(0, 0, super.width, super.height - topMargin);
                AnimSprite spriteA = playerA.sprite;
                AnimSprite spriteB = playerB.sprite;
                int shadowAX = spriteA.screenX - 10;
                int shadowY = projectY(spriteA.worldX, spriteA.worldY, spriteA.worldZ) + 43;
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
                AnimSprite spriteA = playerA.sprite;
                AnimSprite spriteB = playerB.sprite;
                int shadowAX = spriteA.screenX - 10;
                int shadowY = projectY(spriteA.worldX, spriteA.worldY, spriteA.worldZ) + 43;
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
                    // Shorter timing than screen 6: the stripe starts closing after tick 54.
                    if (tick > 54) {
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
                AnimSprite spriteA = playerA.sprite;
                AnimSprite spriteB = playerB.sprite;
                int shadowAX = spriteA.screenX - 10;
                int shadowY = projectY(spriteA.worldX, spriteA.worldY, spriteA.worldZ) + 43 + offset;
                graphics.drawImage(pointer, shadowAX, shadowY, 0);
                int shadowBX = spriteB.screenX - 10;
                // At matchType 7, the second shadow only shows while that fighter is grounded.
                if (playerB.grounded || matchType < 7) {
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
                if (fellOne && leftOffsetB <= 0) {
                    effectA2.paint(graphics);
                }
                if (fellTwo && angleB <= 0) {
                    effectB2.paint(graphics);
                }
                if (fellThree && rightOffsetB <= 0) {
                    effectC.paint(graphics);
                }
                if (burstActiveLeft && leftTimer <= 0) {
                    burstLeft.paint(graphics);
                }
                if (burstActiveMid && angleC <= 0) {
                    burstMid.paint(graphics);
                }
                if (burstActiveRight && rightOffsetC <= 0) {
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
                if (delayBannerOn && delay > 8 && delay < 80) {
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
                if (blinking && knockback <= 0 && bonusTimer >= 0 && bonusRound && (playerA.level == 0 || playerB.level == 0)) {
                    // bonus round tally
                    int rowY = (super.height - 29 >> 1) - 20;
                    if (bonusTimer <= 50 || bonusCount <= 0 || (tick & 7) <= 3) {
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
                AnimSprite sprite = playerA.sprite;
                int shadowX = sprite.screenX - 10;
                int shadowY = projectY(sprite.worldX, sprite.worldY, sprite.worldZ) + 43 + offset;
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
                    if (!drawBadge(graphics, dialogOffsets[dialogIndex], 15, textY, super.width - 30, lineGap, -1) && (super.firePressed || super.softKeyPressed)) {
                        if (mode == 2) {
                            soundA.play();
                        }
                        resetKeys();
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
