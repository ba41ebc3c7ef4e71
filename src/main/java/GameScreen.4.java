import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas {

    private int baseY;
    public Course course;
    private boolean firstRun;
    private boolean active;
    private int language;
    private int previousLanguage;
    private String[] labels;
    private int frames;
    private int tick;
    private int centerX;
    public int mode;
    private boolean twoPlayer;
    private boolean hasBonus;
    private EffectSprite bridgeLeft;
    private EffectSprite birdSprite;
    private EffectSprite faceSprite;
    private Image logoImage;
    private Image manImage;
    public Fighter playerFighter;
    public Fighter enemyFighter;
    private boolean bonusRound;
    private int displayMode;
    private boolean leftHitFlash;
    private boolean leftKickFlash;
    private boolean rightHitFlash;
    private boolean rightKickFlash;
    public int hitCount;
    public int leftCooldown;
    public int rightCooldown;
    public int rightKickCooldown;
    private EffectSprite starHitA;
    private EffectSprite starHitB;
    private EffectSprite starHitC;
    private EffectSprite starHitD;
    private boolean effectActiveA;
    private boolean effectActiveB;
    private boolean effectActiveC;
    private boolean flagD;
    private boolean flagE;
    private boolean fellOne;
    private boolean fellTwo;
    private boolean flagH;
    private boolean flagI;
    private int leftOffsetA;
    private int angleA;
    private int rightOffsetA;
    private int leftOffsetB;
    private int angleB;
    private int rightOffsetB;
    private int flagDTimer;
    private int flagETimer;
    private int fellOneTimer;
    private EffectSprite dymekSpriteN;
    private EffectSprite dymekSpriteO;
    private EffectSprite dymekSpriteP;
    private EffectSprite dymekSpriteQ;
    private EffectSprite dymekSpriteR;
    private EffectSprite dymekSpriteS;
    private EffectSprite dymekSpriteT;
    private EffectSprite dymekSpriteU;
    private EffectSprite dymekSpriteV;
    private boolean flagR;
    private boolean flagS;
    private boolean flagT;
    private int altLeftOffset;
    private int altAngle;
    private int altRightOffset;
    private EffectSprite dymekSpriteW;
    private EffectSprite dymekSpriteX;
    private EffectSprite dymekSpriteY;
    public EffectSprite starsSprite;
    private int countFour;
    private boolean flagU;
    private int bonusCount;
    private int frameTick;
    private int score;
    private int percent;
    private int bestScore;
    private int gapA;
    private int roundNumber;
    public boolean shaking;
    private int delay;
    public int knockback;
    private boolean heavyHit;
    private int idleCounter;
    public boolean blinking;
    public int fightTimer;
    private int blinkSeed;
    private boolean ammoBlinkOn;
    private boolean ammoAltBlinkOn;
    public int stepCounter;
    private byte tutorialCount;
    private short tutorialLength;
    private byte[] tutorialLengths;
    private byte[][] tutorialData;
    private boolean bonusActive;
    private int bonusTimer;
    private int cursorIndex;
    private int subMenuIndex;
    private int chosenSlot;
    private int colorB2;
    private int anim;
    private int progress;
    private int maxLevel;
    private int playerSlot;
    private int currentLevel;
    private int[] roundScores;
    private int phase;
    private boolean rematchFlag;
    private Animation[] animations;
    private int dialogIdx;
    private int pressWait;
    private int difficulty;
    private int editIndex;
    private int editMode;
    private StringBuffer nameBuffer;
    private int[] iconIds;
    private int extraValue;
    private boolean hasExtra;
    private SoundClip soundA;
    private SoundClip soundB;
    public SoundClip soundHit;
    public SoundClip soundBlock;
    public SoundClip soundWin;
    public SoundClip soundC;
    public boolean soundPlayed;

    public final void update() {
        frames++;
        // tick stops while paused, so the time limits based on tick do not run during a pause.
        if (!ammoBlinkOn) {
            tick++;
        }
        if (screenId != 28) {
            if (screenId == 26) {
                // name entry for the high score table
                if (upPressed) {
                    upPressed = false;
                    cursorIndex--;
                    if (cursorIndex < 0) {
                        cursorIndex = 5;
                    }
                    if (mode == 2) soundA.play();
                }
                if (downPressed) {
                    downPressed = false;
                    cursorIndex++;
                    if (cursorIndex > 5) {
                        cursorIndex = 0;
                    }
                    if (mode == 2) soundA.play();
                }
                char letter = nameBuffer.charAt(cursorIndex);
                if (leftPressed || fireHeld) {
                    leftPressed = false;
                    fireHeld = false;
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
                if (rightPressed) {
                    rightPressed = false;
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
                if (firePressed) {
                    if (mode == 2) soundB.play();
                    // The name is stored with bestScore. editIndex marks the new row so the table
                    // can show it.
                    editIndex = recordScore(bestScore, new String(nameBuffer), editMode);
                    saveState();
                    setScreen(18);
                    return;
                }
            } else if (screenId == 29) {
                boolean animPlaying = birdSprite.isActive();
                if (tick > 150 && !animPlaying) {
                    soundA = loadSound("wMm", 0);
                    soundB = loadSound("wMs", 0);
                    soundHit = loadSound("wP", 0);
                    soundBlock = loadSound("wU", 0);
                    soundWin = loadSound("wW", 0);
                    soundC = loadSound("wF", 0);
                    animations[1] = loadAnimation("mL1");
                    animations[2] = loadAnimation("mL2");
                    animations[3] = loadAnimation("mL3");
                    animations[4] = loadAnimation("mL4");
                    animations[0] = loadAnimation("mMenu");
                    roundScores = new int[6];
                    nameBuffer = new StringBuffer("A     ");
                    // Setting 1 is 0 only before the first start. In that case defaults and the
                    // starting score table are written instead of read.
                    if (readSetting(1) == 0) {
                        // first start: store the defaults and the initial high scores
                        setOption(1, 1);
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
                            roundScores[i] = 0;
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
                        roundScores[i] = readSetting(i + 6);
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
            } else if (screenId == 23) {
                if (centerX == 0) {
                    if (allReady()) {
                        centerX++;
                        firstPress = false;
                        startAnimation(0);
                        return;
                    }
                } else if (fireHeld) {
                    setScreen(13);
                    return;
                }
            } else if (screenId == 22) {
                if (subMenuIndex == 0) {
                    if (firePressed || fireHeld) {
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
                    if (leftPressed) {
                        leftPressed = false;
                        cursorIndex--;
                        if (cursorIndex < 0) {
                            cursorIndex = 2;
                        }
                    }
                    if (rightPressed) {
                        rightPressed = false;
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
            } else if (screenId == 18) {
                if (tick > 100 || firePressed || fireHeld || upPressed || downPressed || leftPressed || rightPressed) {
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
            } else if (screenId == 17) {
                if (phase == 0) {
                    // Right lowers the level and left raises it, kept within 1..maxLevel. A sound
                    // only plays when the level actually changes.
                    if (rightPressed) {
                        rightPressed = false;
                        currentLevel--;
                        if (currentLevel < 1) {
                            currentLevel = 1;
                        } else if (mode == 2) {
                            soundA.play();
                        }
                    }
                    if (leftPressed) {
                        leftPressed = false;
                        currentLevel++;
                        if (currentLevel > maxLevel) {
                            currentLevel = maxLevel;
                        } else if (mode == 2) {
                            soundA.play();
                        }
                    }
                    if (firePressed || fireHeld) {
                        if (mode == 2) soundB.play();
                        // Level n uses opponent iconIds[n - 1].
                        colorB2 = iconIds[currentLevel - 1];
                        setScreen(15);
                        return;
                    }
                }
                if (backPressed && phase < 4) {
                    if (mode == 2) soundB.play();
                    setScreen(13);
                    return;
                }
            } else if (screenId == 16) {
                // options
                if (rightPressed) {
                    if (mode == 2) soundA.play();
                    rightPressed = false;
                    cursorIndex++;
                    // Item 2, language, is skipped when hasExtra is false, in both directions.
                    if (cursorIndex == 2 && !hasExtra) {
                        cursorIndex++;
                    }
                    if (cursorIndex >= 4) {
                        cursorIndex = 0;
                    }
                    // A menu move pushes back the idle timer, because centerX is reset from tick.
                    centerX = tick + (screenWidth >> 1);
                }
                if (leftPressed) {
                    if (mode == 2) soundA.play();
                    leftPressed = false;
                    cursorIndex--;
                    if (cursorIndex == 2 && !hasExtra) {
                        cursorIndex--;
                    }
                    if (cursorIndex < 0) {
                        cursorIndex = 3;
                    }
                    centerX = tick + (screenWidth >> 1);
                }
                if (firePressed || fireHeld) {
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
            } else if (screenId == 15) {
                if (tick > 70) {
                    setScreen(4);
                    return;
                }
            } else if (screenId == 14) {
                // fighter selection
                if (phase == 0) {
                    int previousCursor = cursorIndex;
                    if (upPressed) {
                        if (mode == 2) soundA.play();
                        upPressed = false;
                        cursorIndex--;
                    }
                    if (downPressed) {
                        if (mode == 2) soundA.play();
                        downPressed = false;
                        cursorIndex++;
                    }
                    if (leftPressed) {
                        if (mode == 2) soundA.play();
                        leftPressed = false;
                        // The grid has two columns of four. Left and right jump by 4 and wrap
                        // within 0..7.
                        cursorIndex -= 4;
                        if (cursorIndex < 0) {
                            cursorIndex += 8;
                        }
                    }
                    if (rightPressed) {
                        if (mode == 2) soundA.play();
                        rightPressed = false;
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
                                centerX = tick + (screenWidth >> 1);
                            }
                        } else {
                            centerX -= 200;
                        }
                        if (cursorIndex < progress) {
                            playerFighter.setup((short) cursorIndex, this, 32, 25 * screenHeight / 208, false, 0);
                        }
                    }
                    if (firePressed || fireHeld) {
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
                                            int candidate = randomInt(255) & 3;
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
                                            screenId = 25;
                                            logoImage = loadImage("logo", "logoB");
                                            manImage = loadImage("man", "manB");
                                            tick = 0;
                                            return;
                                        }
                                        setScreen(17);
                                        return;
                                    }
                                case 47:
                                    // In survival the first opponent is one of 0..3 and never the
                                    // player's own slot.
                                    colorB2 = randomInt(4);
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
                                        screenId = 25;
                                        logoImage = loadImage("logo", "logoB");
                                        manImage = loadImage("man", "manB");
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
                if (playerFighter != null) {
                    playerFighter.tick();
                }
                if (backPressed) {
                    if (mode == 2) soundB.play();
                    setScreen(13);
                    return;
                }
                // the random slot keeps shuffling while it is selected
                if ((tick & 1) == 0 && cursorIndex == 7) {
                    int randomSlot;
                    if ((randomSlot = randomInt(progress)) == subMenuIndex) {
                        randomSlot++;
                        if (randomSlot >= progress) {
                            randomSlot = 0;
                        }
                    }
                    subMenuIndex = randomSlot;
                    return;
                }
            } else if (screenId == 25) {
                if (tick > 4) {
                    setScreen(8);
                    return;
                }
            } else if (screenId == 24) {
                if (tick > 4) {
                    displayMode = 46;
                    // anim 0 means no campaign is in progress, so a new one starts. Otherwise the
                    // continue menu (19) opens.
                    if (anim == 0) {
                        difficulty = 86;
                        maxLevel = 1;
                        for (int i = 0; i < 6; i++) {
                            roundScores[i] = 0;
                        }
                        saveState();
                        if (progress == 4) {
                            phase = 1;
                        } else {
                            phase = 2;
                        }
                        setScreen(14);
                        return;
                    }
                    setScreen(19);
                    return;
                }
            } else if (screenId == 13) {
                // main menu; after a long idle time a demo fight starts
                if (tick - centerX > 450) {
                    displayMode = 16;
                    chosenSlot = randomInt(progress);
                    colorB2 = randomInt(progress);
                    if (chosenSlot == colorB2) {
                        colorB2++;
                        if (colorB2 >= 4) {
                            colorB2 = 0;
                        }
                    }
                    setScreen(15);
                    return;
                }
                if (rightPressed) {
                    rightPressed = false;
                    cursorIndex++;
                    if (cursorIndex >= 8) {
                        cursorIndex = 0;
                    }
                    centerX = tick + (screenWidth >> 1);
                    if (mode == 2) soundA.play();
                }
                if (leftPressed) {
                    leftPressed = false;
                    cursorIndex--;
                    if (cursorIndex < 0) {
                        cursorIndex = 7;
                    }
                    centerX = tick + (screenWidth >> 1);
                    if (mode == 2) soundA.play();
                }
                if (firePressed || fireHeld) {
                    if (mode == 2) soundB.play();
                    switch (cursorIndex) {
                        case 0:
                            {
                                displayMode = 45;
                                // Quick fight picks a player fighter different from the last one
                                // and an opponent different from the player, both below progress.
                                int randomSlot = randomInt(progress);
                                if (chosenSlot != randomSlot) {
                                    chosenSlot = randomSlot;
                                } else {
                                    chosenSlot = randomSlot + 1;
                                }
                                if (chosenSlot >= progress) {
                                    chosenSlot = 0;
                                }
                                colorB2 = randomInt(progress);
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
                                    screenId = 25;
                                    logoImage = loadImage("logo", "logoB");
                                    manImage = loadImage("man", "manB");
                                    tick = 0;
                                    return;
                                }
                                setScreen(15);
                                return;
                            }
                        case 1:
                            screenId = 24;
                            tick = 0;
                            return;
                        case 2:
                            displayMode = 47;
                            if (rematchFlag) {
                                phase = 3;
                                rematchFlag = false;
                            } else {
                                phase = 0;
                            }
                            setScreen(14);
                            return;
                        case 3:
                            dialogIdx = 13;
                            chosenSlot = randomInt(4);
                            screenId = 25;
                            logoImage = loadImage("logo", "logoB");
                            manImage = loadImage("man", "manB");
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
            } else if (screenId == 19) {
                if (cursorIndex == 3) {
                    if (firePressed) {
                        if (mode == 2) soundB.play();
                        // Confirming a new campaign clears all campaign progress and saves it
                        // before fighter selection.
                        difficulty = 86;
                        anim = 0;
                        progress = 4;
                        maxLevel = 1;
                        displayMode = 46;
                        for (int i = 0; i < 6; i++) {
                            roundScores[i] = 0;
                        }
                        saveState();
                        phase = 1;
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
                    if (rightPressed) {
                        if (mode == 2) soundA.play();
                        rightPressed = false;
                        cursorIndex++;
                        if (cursorIndex >= 2) {
                            cursorIndex = 0;
                        }
                        centerX = tick + (screenWidth >> 1);
                    }
                    if (leftPressed) {
                        if (mode == 2) soundA.play();
                        leftPressed = false;
                        cursorIndex--;
                        if (cursorIndex < 0) {
                            cursorIndex = 1;
                        }
                        centerX = tick + (screenWidth >> 1);
                    }
                    if (firePressed || fireHeld) {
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
            } else if (screenId == 12) {
                if (firePressed || fireHeld) {
                    setScreen(23);
                    return;
                }
                if (backPressed) {
                    mode = 0;
                    setScreen(23);
                    return;
                }
            } else if (screenId == 11) {
                // language selection
                if (upPressed) {
                    if (mode == 2 && !firstRun) soundA.play();
                    upPressed = false;
                    language--;
                }
                if (downPressed) {
                    if (mode == 2 && !firstRun) soundA.play();
                    downPressed = false;
                    language++;
                }
                if (leftPressed) {
                    if (mode == 2 && !firstRun) soundA.play();
                    leftPressed = false;
                    // The languages are laid out as two columns of three. Left and right jump by 3
                    // and wrap within 0..5.
                    language -= 3;
                    if (language < 0) {
                        language += 6;
                    }
                }
                if (rightPressed) {
                    if (mode == 2 && !firstRun) soundA.play();
                    rightPressed = false;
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
                if (firePressed || fireHeld) {
                    if (mode == 2 && !firstRun) soundB.play();
                    setOption(0, language);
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
            } else if (screenId == 4) {
                if (tick >= 28) {
                    tick = 0;
                    screenId = 5;
                    return;
                }
            } else if (screenId == 8) {
                if (tick >= 28) {
                    tick = 0;
                    screenId = 9;
                    return;
                }
            } else if (screenId == 5) {
                updateScene();
                playerFighter.tick();
                enemyFighter.tick();
                if (tick >= 36) {
                    tick = 0;
                    soundPlayed = false;
                    // The survival intro (screen 27) is shorter than the normal one (screen 6).
                    if (displayMode != 47) {
                        screenId = 6;
                        return;
                    }
                    screenId = 27;
                    return;
                }
            } else if (screenId == 9) {
                playerFighter.tick();
                if (tick >= 36) {
                    tick = 0;
                    screenId = 10;
                    // Training starts paused on its first text, with the step timer cleared.
                    playerFighter.frozen = false;
                    ammoBlinkOn = true;
                    ammoAltBlinkOn = false;
                    blinkSeed = 0;
                    bonusActive = true;
                    bonusTimer = 0;
                    return;
                }
            } else if (screenId != 6 && screenId != 27) {
                if (screenId == 7) {
                    // the fight
                    if (!ammoBlinkOn) {
                        // While stepCounter is positive, the fight does not advance at all.
                        if (stepCounter > 0) {
                            return;
                        }
                        // If both fighters are down, holding fire, or waiting more than 40 frames
                        // after the end, returns to the menu.
                        if (playerFighter.downState != 0 && enemyFighter.downState != 0 && (fireHeld || blinking && gapA > 40)) {
                            setScreen(13);
                            return;
                        }
                        if (firePressed) {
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
                                    countFour = 0;
                                    startEvent(1, null, 0, 0);
                                    playerFighter.frozen = true;
                                    enemyFighter.frozen = true;
                                }
                            }
                        } else {
                            if (flagU) {
                                countFour++;
                            }
                            frameTick++;
                            fightTimer++;
                            // Between frames 43 and 83 after the round ends, fire skips ahead to
                            // frame 84 and clears the knockback wait.
                            if (fightTimer > 42 && fightTimer < 84 && fireHeld) {
                                fireHeld = false;
                                fightTimer = 84;
                                knockback = 0;
                                gapA = 0;
                            }
                            // The result is only handled after knockback has run out and three
                            // more frames have passed.
                            if (knockback <= 0) {
                                gapA++;
                                if (gapA > 2) {
                                    if (playerFighter.downState != 0 && enemyFighter.downState != 0) {
                                        setScreen(13);
                                        return;
                                    }
                                    if (!bonusRound) {
                                        if (displayMode != 47) {
                                            // Outside survival, a lost round only ends the match
                                            // once the opponent has two wins. Otherwise the next
                                            // round starts from the intro.
                                            if (playerFighter.opponent.wins == 2) {
                                                stopCurrentAnimation();
                                                setScreen(21);
                                                return;
                                            }
                                            roundNumber++;
                                            resetRound();
                                            screenId = 6;
                                            soundPlayed = false;
                                            return;
                                        }
                                        // A survival run ends when the player loses. The points go
                                        // to bestScore. Losing in round 1 returns to the menu
                                        // without name entry.
                                        bestScore = playerFighter.score;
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
                                                playerFighter.score += 20;
                                            }
                                            if (extraValue == 60) {
                                                playerFighter.score += 10;
                                            }
                                            if (extraValue == 90) {
                                                playerFighter.score += 6;
                                            }
                                            // Only in survival does the leftover time also refill
                                            // health, so the next opponent is met with some of it
                                            // back.
                                            if (displayMode == 47) {
                                                if (extraValue == 30) {
                                                    playerFighter.health += 2;
                                                }
                                                if (extraValue == 60) {
                                                    playerFighter.health++;
                                                }
                                                // At 90 seconds, health is added on three of every
                                                // four frames, about 3/4 per second.
                                                if (extraValue == 90 && (tick & 3) < 3) {
                                                    playerFighter.health++;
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
                                                playerFighter.score += 640;
                                            }
                                            if (extraValue == 60) {
                                                playerFighter.score += 320;
                                            }
                                            if (extraValue == 90) {
                                                playerFighter.score += 213;
                                            }
                                            if (displayMode == 47) {
                                                if (extraValue == 30) {
                                                    playerFighter.health += 64;
                                                }
                                                if (extraValue == 60) {
                                                    playerFighter.health += 32;
                                                }
                                                if (extraValue == 90) {
                                                    playerFighter.health += 21;
                                                }
                                            }
                                            if (bonusCount < 0) {
                                                // bonusCount is negative here, so adding it removes
                                                // the overshoot from score, points and health at the
                                                // same per-second rates used above.
                                                score += bonusCount;
                                                if (extraValue == 30) {
                                                    playerFighter.score += bonusCount * 20;
                                                }
                                                if (extraValue == 60) {
                                                    playerFighter.score += bonusCount * 10;
                                                }
                                                if (extraValue == 90) {
                                                    // A 90-second clock pays 20/3 points per second
                                                    // left, the same rate as the 213 per 32-second chunk
                                                    // above. For example, an overshoot of -5 removes
                                                    // 100/3 = 33 points.
                                                    playerFighter.score += bonusCount * 20 / 3;
                                                }
                                                if (displayMode == 47) {
                                                    if (extraValue == 30) {
                                                        playerFighter.health += bonusCount << 1;
                                                    }
                                                    if (extraValue == 60) {
                                                        playerFighter.health += bonusCount;
                                                    }
                                                    if (extraValue == 90) {
                                                        playerFighter.health += bonusCount * 2 / 3;
                                                    }
                                                }
                                                bonusCount = 0;
                                            }
                                        }
                                        // Health never exceeds 256, the same cap used for health
                                        // and energy everywhere in this method.
                                        if (playerFighter.health > 256) {
                                            playerFighter.health = 256;
                                        }
                                    } else if (displayMode != 47) {
                                        if (playerFighter.health > 0) {
                                            if (!heavyHit) {
                                                playerFighter.health -= 4;
                                                percent += 4;
                                                playerFighter.score += 4;
                                                // If the last step takes health below zero, the
                                                // negative remainder is added back so exactly the
                                                // health that was left gets counted.
                                                if (playerFighter.health < 0) {
                                                    percent += playerFighter.health;
                                                    playerFighter.score += playerFighter.health;
                                                    playerFighter.health = 0;
                                                }
                                            } else {
                                                playerFighter.health -= 128;
                                                percent += 128;
                                                playerFighter.score += 128;
                                                if (playerFighter.health < 0) {
                                                    percent += playerFighter.health;
                                                    playerFighter.score += playerFighter.health;
                                                    playerFighter.health = 0;
                                                }
                                            }
                                        } else {
                                            idleCounter++;
                                            // Waits 36 frames, or until a press, before moving on
                                            // after the count finishes.
                                            if (firstPress || idleCounter > 35) {
                                                // Two wins end the match, making it best of three.
                                                if (playerFighter.wins == 2) {
                                                    stopCurrentAnimation();
                                                    setScreen(20);
                                                    return;
                                                }
                                                if (playerFighter.opponent.wins == 2) {
                                                    stopCurrentAnimation();
                                                    setScreen(21);
                                                    return;
                                                }
                                                roundNumber++;
                                                resetRound();
                                                screenId = 6;
                                                soundPlayed = false;
                                                return;
                                            }
                                        }
                                    } else {
                                        // Survival: after the count, a new opponent is set up and
                                        // the run continues without going back to a menu.
                                        idleCounter++;
                                        if (firstPress || idleCounter > 35) {
                                            // next opponent in the survival run
                                            roundNumber++;
                                            // The new opponent is one of 0..3. It is never the
                                            // player's own slot and never the same as the previous
                                            // opponent. The second skip checks the player's slot
                                            // again because stepping past the old opponent can
                                            // land on it.
                                            int previousEnemy = colorB2;
                                            colorB2 = randomInt(4);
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
                                            enemyFighter.setup((short) colorB2, this, screenWidth - 30 - 25, 9 + baseY, true, (short) strength);
                                            // The opponent links are set in both directions,
                                            // because win checks read playerFighter.opponent.
                                            playerFighter.opponent = enemyFighter;
                                            enemyFighter.opponent = playerFighter;
                                            resetRound();
                                            screenId = 27;
                                            soundPlayed = false;
                                            return;
                                        }
                                    }
                                    // A press during the count makes the remaining count go 32
                                    // units per frame.
                                    if (firstPress) {
                                        heavyHit = true;
                                        resetInput();
                                    }
                                }
                            }
                        }
                        // delay counts the frames spent shaking.
                        if (shaking) {
                            delay++;
                        }
                        if ((playerFighter.currentMove == 22 || enemyFighter.currentMove == 22) && !starsSprite.isActive()) {
                            starsSprite.setActive(true);
                        }
                        if (leftHitFlash && !starHitA.isActive()) {
                            leftHitFlash = false;
                        }
                        if (leftKickFlash && leftCooldown == 0 && !starHitB.isActive()) {
                            leftKickFlash = false;
                        }
                        if (rightHitFlash && rightCooldown == 0 && !starHitC.isActive()) {
                            rightHitFlash = false;
                        }
                        if (rightKickFlash && rightKickCooldown == 0 && !starHitD.isActive()) {
                            rightKickFlash = false;
                        }
                        // While hitCount is positive, the scene, input and hit checks are skipped,
                        // giving a short freeze after a hit. Each knockback frame sets it back to
                        // 4.
                        if (hitCount <= 0) {
                            updateScene();
                            if (!blinking) {
                                // Energy refills one unit per frame up to 256. From progress 7 on,
                                // the player refills at half that speed.
                                if (playerFighter.energy < 256) {
                                    if (progress >= 7) {
                                        if ((tick & 1) == 0) {
                                            playerFighter.energy++;
                                        }
                                    } else {
                                        playerFighter.energy++;
                                    }
                                    if (playerFighter.energy >= 256) {
                                        playerFighter.energy = 256;
                                    }
                                }
                                if (enemyFighter.energy < 256) {
                                    enemyFighter.energy++;
                                    // An enemy with style 4 gets one extra unit on even frames, so
                                    // it refills 1.5 times as fast.
                                    if (enemyFighter.style >= 4 && enemyFighter.style < 5 && (tick & 1) == 0) {
                                        enemyFighter.energy++;
                                    }
                                    if (enemyFighter.energy >= 256) {
                                        enemyFighter.energy = 256;
                                    }
                                }
                            }
                            // During the end phase both fighters get empty input, so nothing can
                            // move after the result.
                            if (blinking) {
                                playerFighter.control(0, 0, false, false, false, false);
                                enemyFighter.control(0, 0, false, false, false, false);
                            } else {
                                int attackLevel = 0;
                                int strikeLevel = 0;
                                boolean up = upPressed;
                                boolean down = downPressed;
                                boolean left = leftPressed;
                                boolean right = rightPressed;
                                // The alternative keys act the same as the main ones. alt-fire is
                                // turned into fireHeld before the control scheme reads it.
                                if (leftAltPressed) {
                                    left = true;
                                }
                                if (upAltPressed) {
                                    up = true;
                                }
                                if (fireAltPressed) {
                                    fireHeld = true;
                                }
                                if (downAltPressed) {
                                    down = true;
                                }
                                if (rightAltPressed) {
                                    right = true;
                                }
                                // In simple controls, the power is 1, 2 or 3 with equal chance. It
                                // goes to an attack with 50% chance, or only 10% for style 3, and
                                // otherwise to a strike.
                                if (hasBonus) {
                                    // simple controls: the fire key picks a random attack
                                    if (secondFirePressed) {
                                        fireHeld = true;
                                    }
                                    if (fireHeld) {
                                        fireHeld = false;
                                        fireAltPressed = false;
                                        secondFirePressed = false;
                                        int roll;
                                        int power;
                                        if ((roll = randomInt(300)) < 100) {
                                            power = 1;
                                        } else if (roll < 200) {
                                            power = 2;
                                        } else {
                                            power = 3;
                                        }
                                        int chance = 50;
                                        if (playerFighter.style == 3) {
                                            chance = 10;
                                        }
                                        if (randomInt(100) < chance) {
                                            attackLevel = power;
                                            strikeLevel = 0;
                                        } else {
                                            attackLevel = 0;
                                            strikeLevel = power;
                                        }
                                    }
                                } else if (!playerFighter.body.mirrored) {
                                    if (strikeOnePressed) {
                                        strikeLevel = 1;
                                    }
                                    if (strikeTwoPressed) {
                                        strikeLevel = 2;
                                    }
                                    if (fireHeld) {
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
                                    if (fireHeld) {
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
                                // once. upPressed and downPressed are left as they are.
                                leftPressed = false;
                                rightPressed = false;
                                leftAltPressed = false;
                                rightAltPressed = false;
                                strikeOnePressed = false;
                                strikeTwoPressed = false;
                                fireAltPressed = false;
                                attackOnePressed = false;
                                attackTwoPressed = false;
                                attackThreePressed = false;
                                fireHeld = false;
                                playerFighter.control(attackLevel, strikeLevel, up, down, left, right);
                                // The enemy gets empty input here; its own moves come from inside
                                // Fighter.
                                enemyFighter.control(0, 0, false, false, false, false);
                            }
                            // The enemy's hit is only checked when the player's did not land, so
                            // at most one hit is resolved per frame.
                            if (!resolveHit(playerFighter)) {
                                resolveHit(enemyFighter);
                            }
                            // Each effect flag stays set until its timer runs out and its sprite
                            // has finished.
                            if (leftOffsetA <= 0) {
                                if (effectActiveA && !dymekSpriteT.isActive()) {
                                    effectActiveA = false;
                                }
                            } else {
                                leftOffsetA--;
                            }
                            if (angleA <= 0) {
                                if (effectActiveB && !dymekSpriteU.isActive()) {
                                    effectActiveB = false;
                                }
                            } else {
                                angleA--;
                            }
                            if (rightOffsetA <= 0) {
                                if (effectActiveC && !dymekSpriteV.isActive()) {
                                    effectActiveC = false;
                                }
                            } else {
                                rightOffsetA--;
                            }
                            if (leftOffsetB <= 0) {
                                if (fellTwo && !dymekSpriteN.isActive()) {
                                    fellTwo = false;
                                }
                            } else {
                                leftOffsetB--;
                            }
                            if (angleB <= 0) {
                                if (flagH && !dymekSpriteO.isActive()) {
                                    flagH = false;
                                }
                            } else {
                                angleB--;
                            }
                            if (rightOffsetB <= 0) {
                                if (flagI && !dymekSpriteP.isActive()) {
                                    flagI = false;
                                }
                            } else {
                                rightOffsetB--;
                            }
                            if (flagDTimer <= 0) {
                                if (flagD && !dymekSpriteQ.isActive()) {
                                    flagD = false;
                                }
                            } else {
                                flagDTimer--;
                            }
                            if (flagETimer <= 0) {
                                if (flagE && !dymekSpriteR.isActive()) {
                                    flagE = false;
                                }
                            } else {
                                flagETimer--;
                            }
                            if (fellOneTimer <= 0) {
                                if (fellOne && !dymekSpriteS.isActive()) {
                                    fellOne = false;
                                }
                            } else {
                                fellOneTimer--;
                            }
                            if (altLeftOffset <= 0) {
                                if (flagR && !dymekSpriteW.isActive()) {
                                    flagR = false;
                                }
                            } else {
                                altLeftOffset--;
                            }
                            if (altAngle <= 0) {
                                if (flagS && !dymekSpriteX.isActive()) {
                                    flagS = false;
                                }
                            } else {
                                altAngle--;
                            }
                            if (altRightOffset <= 0) {
                                if (flagT && !dymekSpriteY.isActive()) {
                                    flagT = false;
                                }
                            } else {
                                altRightOffset--;
                            }
                            // Each knockback frame sets hitCount to 4, so a hit freezes play for 4
                            // frames per knockback unit.
                            if (knockback > 0) {
                                knockback--;
                                hitCount = 4;
                            }
                        } else {
                            hitCount--;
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
                        if (firePressed) {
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
                } else if (screenId == 10) {
                    // training
                    try {
                        // The short sleep slows the training loop a little.
                        Thread.sleep(5L);
                    } catch (InterruptedException e) {}
                    updateScene();
                    if (!ammoBlinkOn) {
                        if (firePressed) {
                            if (mode == 2) soundA.play();
                            // During an active step, fire adds 1000 to the timer, so the wait ends
                            // on the next check. Otherwise fire pauses.
                            if (bonusActive && tutorialCount < tutorialLength) {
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
                        if (tutorialCount > 11) {
                            playerFighter.restricted = false;
                            if (playerFighter.health < 256) {
                                playerFighter.health += 4;
                            } else {
                                playerFighter.health = 256;
                            }
                            if (enemyFighter.health < 256) {
                                enemyFighter.health += 4;
                            } else {
                                enemyFighter.health = 256;
                            }
                            if (playerFighter.energy < 256) {
                                playerFighter.energy += 2;
                            } else {
                                playerFighter.energy = 256;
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
                        boolean up = upPressed;
                        boolean down = downPressed;
                        boolean left = leftPressed;
                        boolean right = rightPressed;
                        if (leftAltPressed) {
                            left = true;
                        }
                        if (upAltPressed) {
                            up = true;
                        }
                        if (fireAltPressed) {
                            fireHeld = true;
                        }
                        if (downAltPressed) {
                            down = true;
                        }
                        if (rightAltPressed) {
                            right = true;
                        }
                        if (secondFirePressed) {
                            fireHeld = true;
                        }
                        if (fireHeld) {
                            fireHeld = false;
                            fireAltPressed = false;
                            secondFirePressed = false;
                            int roll;
                            int power;
                            if ((roll = randomInt(300)) < 100) {
                                power = 1;
                            } else if (roll < 200) {
                                power = 2;
                            } else {
                                power = 3;
                            }
                            int chance = 50;
                            if (playerFighter.style == 3) {
                                chance = 10;
                            }
                            if (randomInt(100) < chance) {
                                attackLevel = power;
                                strikeLevel = 0;
                            } else {
                                attackLevel = 0;
                                strikeLevel = power;
                            }
                        }
                        enemyFighter.aggressive = false;
                        playerFighter.control(attackLevel, strikeLevel, up, down, left, right);
                        // During hit resolution the dummy is placed 70 to the right. Afterwards it
                        // goes back to 30, so it follows the player at a fixed gap.
                        enemyFighter.body.x = playerFighter.body.x + 70;
                        enemyFighter.body.prevX = playerFighter.body.prevX + 70;
                        resolveHit(playerFighter);
                        enemyFighter.body.x = playerFighter.body.x + 30;
                        enemyFighter.body.prevX = playerFighter.body.prevX + 30;
                        leftPressed = false;
                        rightPressed = false;
                        // a step is done once one of its moves was performed
                        if (tutorialCount < tutorialLength) {
                            // A step counts as done as soon as the current move is one of the
                            // step's listed moves.
                            if (tutorialLengths[tutorialCount] > 0) {
                                for (int step = 0; step < tutorialLengths[tutorialCount]; step++) {
                                    if (playerFighter.currentMove == tutorialData[tutorialCount][step]) {
                                        bonusActive = true;
                                    }
                                }
                            }
                        } else {
                            // tutorialCount never goes past the last step, so the array reads
                            // above stay in range.
                            tutorialCount = (byte) (tutorialLength - 1);
                        }
                        if (bonusActive && tutorialCount < tutorialLength) {
                            if (tutorialCount == 0) {
                                // The first step waits 20 frames less before moving on.
                                bonusTimer += 20;
                            }
                            bonusTimer++;
                            // A step moves on 60 frames after it is done. The next step's moves
                            // are unlocked, and the game pauses to show its text.
                            if (bonusTimer > 60) {
                                bonusActive = false;
                                tutorialCount++;
                                if (tutorialCount < tutorialLength) {
                                    resetInput();
                                    ammoBlinkOn = true;
                                    ammoAltBlinkOn = false;
                                    blinkSeed = 0;
                                    bonusTimer = 0;
                                    if (tutorialLengths[tutorialCount] > 0) {
                                        for (int step = 0; step < tutorialLengths[tutorialCount]; step++) {
                                            playerFighter.allowedMoves[tutorialData[tutorialCount][step]] = true;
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
                        playerFighter.control(0, 0, false, false, false, false);
                        enemyFighter.body.x = playerFighter.body.x + 30;
                        enemyFighter.body.prevX = playerFighter.body.prevX + 30;
                        blinkSeed++;
                        // In training, fire in the quit confirmation ends the tutorial. It clears
                        // the first-run flags, saves, and goes to the screen stored in dialogIdx.
                        if (firePressed && ammoAltBlinkOn) {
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
                if (playerFighter.downState != 0 && enemyFighter.downState != 0 && fireHeld) {
                    if (mode == 2) soundB.play();
                    setScreen(13);
                    return;
                }
                if (!ammoBlinkOn) {
                    updateScene();
                    if (firePressed) {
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
                            playerFighter.health += 2;
                        }
                    } else {
                        playerFighter.health += 24;
                    }
                    if (playerFighter.health > 256) {
                        playerFighter.health = 256;
                    }
                    enemyFighter.health += 24;
                    if (enemyFighter.health > 256) {
                        enemyFighter.health = 256;
                    }
                    playerFighter.control(0, 0, false, false, false, false);
                    enemyFighter.control(0, 0, false, false, false, false);
                    int introLength = 112;
                    if (fireHeld) {
                        fireHeld = false;
                        // Holding fire skips the intro to frame 80, except in survival.
                        if (tick > 10 && tick < 80 && displayMode != 47) {
                            tick = 80;
                        }
                    }
                    // The survival intro (screen 27) lasts 60 frames instead of 112.
                    if (screenId == 27) {
                        introLength = 60;
                    }
                    // When the intro ends, the fight starts on screen 7 and both fighters are
                    // unfrozen.
                    if (tick > introLength) {
                        tick = 0;
                        screenId = 7;
                        playerFighter.frozen = false;
                        enemyFighter.frozen = false;
                        return;
                    }
                } else {
                    // paused
                    blinkSeed++;
                    if (firePressed) {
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
}
