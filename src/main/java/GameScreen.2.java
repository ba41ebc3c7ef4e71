import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas {
    private int hudOffset;
    public Course bcImage;
    public Course altSheet;
    private int counter;
    private int timer;
    private Image shadowImage;
    private int tick;
    private int inputTimer;
    private AnimatedSprite treeSprite;
    private AnimatedSprite lowerRoad;
    private AnimatedSprite bridgeLeft;
    private AnimatedSprite bridgeRight;
    private AnimatedSprite buttonC;
    private AnimatedSprite birdSprite;
    private AnimatedSprite buttonE;
    private AnimatedSprite rifleSprite;
    private Course frameNormal;
    private Course activeStyle;
    private Course frameDim;
    private Image backdropTop;
    private Image emblem;
    private Image groundImage;
    private Image overlayImage;
    public Fighter playerA;
    public Fighter playerB;
    private int displayMode;
    private boolean leftHitFlash;
    public int actionCooldown;
    private AnimatedSprite effectA;
    private AnimatedSprite effectB;
    private AnimatedSprite cancelButton;
    private AnimatedSprite effectD;
    private boolean effectActiveA;
    private boolean effectActiveB;
    private boolean effectActiveC;
    private AnimatedSprite effectA2;
    private AnimatedSprite effectB2;
    private AnimatedSprite effectC;
    private AnimatedSprite burstLeft;
    private AnimatedSprite burstMid;
    private AnimatedSprite burstRight;
    private AnimatedSprite effectG;
    private AnimatedSprite effectH;
    private AnimatedSprite effectI;
    private Image dymekImage;
    private Image dymekImageAlt;
    private boolean altGroupStarted;
    private boolean altGroupBStarted;
    private boolean altGroupCStarted;
    private AnimatedSprite altShieldLeft;
    private AnimatedSprite altShieldMid;
    private AnimatedSprite altShieldRight;
    public AnimatedSprite starsSprite;
    private DataStream bannerA;
    private DataStream bannerB;
    private DataStream bannerC;
    private DataStream bannerD;
    private DataStream bannerE;
    private DataStream bannerF;
    private DataStream bannerG;
    private Image bannerImage;
    private Image barCapImage;
    private int score;
    private int bestScore;
    private int roundVal;
    public int bonus;
    private int hitTimer;
    private int comboCount;
    public boolean blinking;
    private int blinkSeed;
    private boolean ammoBlinkOn;
    private boolean ammoAltBlinkOn;
    private int[] particleX;
    private int[] particleY;
    private int[] particleVx;
    private int[] particleVy;
    private int[] particleLife;
    public int flashTimer;
    private byte dialogIndex;
    private short stageCount;
    private int[] dialogOffsets;
    private byte[] stageBonusCounts;
    private byte[][] stageBonusIds;
    private int cursorIndex;
    private int subMenuIndex;
    private int chosenSlot;
    private int colorB2;
    private int level;
    private int anim;
    private int progress;
    private int maxLevel;
    private int playerSlot;
    private int currentLevel;
    private int[] scores;
    private int phase;
    private int currentAnimation;
    private int pressWait;
    private int difficulty;
    private int savedCursorIndex;
    public boolean soundPlayed;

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
        this.starsSprite = null;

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
        this.shadowImage = null;
        this.backdropTop = null;
        this.emblem = null;
        this.groundImage = null;
        this.overlayImage = null;
        this.particleX = null;
        this.particleY = null;
        this.particleVx = null;
        this.particleVy = null;
        this.particleLife = null;
        this.dialogOffsets = null;
        this.stageBonusCounts = null;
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
        if (this.rifleSprite != null) {
            this.rifleSprite.frames = this.frameNormal;
            this.rifleSprite.setFrame(1, true);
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
                        this.phase = -1;
                    } else {
                        this.phase = 0;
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
                        this.phase = 4;
                    }

                    // Add up the scores.
                    this.bestScore = 0;
                    // bestScore is the sum of the best scores of all unlocked levels, not a single
                    // best run.
                    for (int i = 0; i < this.maxLevel; ++i)
                        this.bestScore += this.scores[i];

                    if (this.phase < 4) {
                        // Each difficulty step has its own total-score threshold: 86 needs more
                        // than 1000, 87 more than 10000, 88 more than 20000 and 89 more than
                        // 40000. Passing a threshold raises difficulty by one and sets phase 3.
                        // Only one step can be gained per call.
                        switch (this.difficulty) {
                            case 86 -> {
                                if (this.bestScore > 1000) {
                                    this.phase = 3;
                                    ++this.difficulty;
                                }
                            }
                            case 87 -> {
                                if (this.bestScore > 10000) {
                                    this.phase = 3;
                                    ++this.difficulty;
                                }
                            }
                            case 88 -> {
                                if (this.bestScore > 20000) {
                                    this.phase = 3;
                                    ++this.difficulty;
                                }
                            }
                            case 89 -> {
                                if (this.bestScore > 40000) {
                                    this.phase = 3;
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
                    this.phase = 2;
                    this.setScreen(17);
                }
                case 47 -> this.setScreen(13);
            }
            return;
        } else if (this.screen == 18) {
            this.backdropTop = this.loadImagePair("logo", "logoB");
            this.emblem = this.loadImagePair("man", "manB");
            this.cursorIndex = this.savedCursorIndex;
        } else if (this.screen == 22) {
            this.backdropTop = this.loadImage("logo");
            this.emblem = this.loadImagePair("man", "manB");
            this.subMenuIndex = 0;
        } else if (this.screen == 17) {
            // Entering screen 17 turns a pending phase 0 into 1 when progress is 4, and turns the
            // phase -1 set by screen 20 back into 0.
            if (this.phase == 0 && this.progress == 4)
                this.phase = 1;

            if (this.phase == -1)
                this.phase = 0;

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
            int levelTmp = this.randomInt(4);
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
            this.shadowImage = this.loadPlainImage("shadow");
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

            this.rifleSprite.setFrame(1, false);

            this.bannerB = this.loadStream("tFigth");
            this.bannerD = this.loadStream("tYW");
            this.bannerE = this.loadStream("tYL");
            this.bannerF = this.loadStream("tPerf");

            this.bannerA = this.loadStream("tRound");
            this.bannerC = this.loadStream("tSuperb");
            this.bannerG = this.loadStream("tTO");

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
            this.starsSprite = this.createSprite("stars", 10, 20, 10,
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
            this.starsSprite.image = this.dymekImage;
            this.shadowImage = this.loadPlainImage("shadow");

            this.roundVal = 1;

            int playerAType = 0;
            int playerBType = 1;

            // playerA defaults to type 0 and playerB to type 1. In mode 16 both types are random,
            // offset by 2.
            switch (displayMode) {
                case 16 -> {
                    playerAType = 2 + this.randomInt(5);
                    playerBType = 2 + this.randomInt(5);
                }
                case 45 -> {
                    playerBType = 1 + this.randomInt(this.progress);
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
                    hudOffset + 9, false, (short) playerAType);
            this.playerB.setup((short) this.colorB2, this,
                    this.width - 30 - 25, hudOffset + 9, true,
                    (short) playerBType);
            // Each fighter points at the other, so both must be set up before any fight logic
            // runs.
            this.playerA.opponent = this.playerB;
            this.playerB.opponent = this.playerA;

            this.loadLevel();
            this.resetState();
            this.startAnimation(this.level);
        } else if (this.screen == 8) {

            this.shadowImage = this.loadPlainImage("shadow");

            this.bannerImage = this.loadPlainImage("energy");
            this.barCapImage = this.loadPlainImage("special");

            this.rifleSprite.setFrame(1, false);

            this.playerA.setup((short) this.chosenSlot, this, 60,
                    hudOffset + 9, false, 0);
            this.playerB.setup(4, this, this.width - 30 - 25,
                    hudOffset + 9, true, 0);
            this.playerA.opponent = this.playerB;
            this.playerB.opponent = this.playerA;

            this.playerA.stunned = true;
            this.playerA.exhausted = true;

            this.loadTutorialData();

            this.level = (this.chosenSlot & 3) + 1;

            this.loadLevel();
            this.resetState();

            // The tutorial starts with all 56 slots free except slot 0.
            for (int k = 0; k < 56; ++k)
                this.playerA.slotBusy[k] = false;

            this.playerA.slotBusy[0] = true;
            this.startAnimation(this.level);

        }

        this.ready = true;
    }

    /** Runs one loading step per call; returns true once the step at index 7 is done. */
    private boolean advanceLoad() {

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

                this.rifleSprite = this.createSprite("faces", 0, 0, 1000,
                        1000, 1);
                this.frameNormal = this.loadCourseSet("faces");
                this.activeStyle = this.loadCourse(this.frameNormal,
                        "facesR");
                this.frameDim = this.loadCourse(this.frameNormal, "facesB");
                this.rifleSprite.frames = this.frameNormal;
                this.rifleSprite.sheet = this.bcImage;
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
                this.starsSprite = this.createSprite("stars", 10, 20, 10,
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
                this.starsSprite.image = this.dymekImage;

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
                this.playerA.setup(0, this, 60, hudOffset + 9, false, 0);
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
                        hudOffset + 9, true, 0);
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
                    this.placeShots(k, 10, 10);
                }

                this.playerA.setup(1, this, 60, hudOffset + 9, false, 0);
                this.playerB.setup(1, this, this.width - 30 - 25,
                        hudOffset + 9, true, 0);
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
                this.playerA.setup(2, this, 60, hudOffset + 9, false, 0);
                this.playerB.setup(2, this, this.width - 30 - 25,
                        hudOffset + 9, true, 0);
                this.playerA.opponent = this.playerB;
                this.playerB.opponent = this.playerA;
                this.playerA.playDemo();
                this.playerB.playDemo();
                break;

            case 19:
                this.playerA.setup(3, this, 60, hudOffset + 9, false, 0);
                this.playerB.setup(3, this, this.width - 30 - 25,
                        hudOffset + 9, true, 0);
                this.playerA.opponent = this.playerB;
                this.playerB.opponent = this.playerA;
                this.playerA.playDemo();
                this.playerB.playDemo();
                break;

            case 20:
                this.playerA.setup(4, this, 60, hudOffset + 9, false, 0);
                this.playerB.setup(4, this, this.width - 30 - 25,
                        hudOffset + 9, true, 0);
                this.playerA.opponent = this.playerB;
                this.playerB.opponent = this.playerA;
                this.playerA.playDemo();
                this.playerB.playDemo();
                break;

            case 21:
                this.playerA.setup(5, this, 60, hudOffset + 9, false, 0);
                this.playerB.setup(5, this, this.width - 30 - 25,
                        hudOffset + 9, true, 0);
                this.playerA.opponent = this.playerB;
                this.playerB.opponent = this.playerA;
                this.playerA.playDemo();
                this.playerB.playDemo();
                break;

            case 22:
                this.playerA.setup(6, this, 60, hudOffset + 9, false, 0);
                this.playerB.setup(6, this, this.width - 30 - 25,
                        hudOffset + 9, true, 0);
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
        DataStream in = this.loadStream("tut");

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
            in.readByte();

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
        this.stageBonusCounts = new byte[this.stageCount];
        // Every row is sized to the longest bonus list. stageBonusCounts holds how many entries in
        // each row are actually used.
        this.stageBonusIds = new byte[this.stageCount][maxLen];
        this.dialogOffsets = new int[this.stageCount];

        // Reset stream.
        in.position = 0;

        for (int i = 0; i < this.stageCount; ++i) {

            len = in.readByte();
            // A length of 0 or less stores no bonus ids for that stage.
            this.stageBonusCounts[i] = len;

            for (int i2 = 0; i2 < len; ++i2) {
                this.stageBonusIds[i][i2] = in.readByte();
            }

            this.dialogOffsets[i] = in.readInt();
        }
    }
}
