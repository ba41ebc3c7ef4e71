import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas {

    private static final int CHAR_ID_FIRE = 6;

    private static final int HZ_CHANCE = 0x40;
    private static final int HZ_SPREAD = 11;

    private int hudOffset;   // Y offset for HUD
    public Course bcImage;
    public Course backdrop;
    private int choice;
    private int defeatTimer;
    private String[] textLines;
    private int lineOffset;
    private boolean active;
    private int tick;
    public int mode;
    private Sprite treeSprite, lowerRoad, bridgeLeft, bridgeRight, buttonC, birdSprite, buttonE;
    private Sprite effectD;
    private Image backdropTop, groundImage, shadowImage;
    private int horizonY, farY, lowerRoadX, bridgeLeftX;
    private int sunY, ropeLength, hillY, bridgeLeftY;
    public int countdown;
    public Fighter playerA;     // Player 1
    public Fighter playerB;     // Player 2
    private int scrollPos;      // Camera scroll, 8.8 fixed point
    private int scrollLimit;
    private int pushStrength;
    private int sceneCode;
    private boolean leftHitFlash;
    private boolean leftKickFlash;
    private boolean rightHitFlash;
    private boolean rightKickFlash;
    public int actionCooldown;
    private Sprite cancelButton, ammoIcon;
    private boolean effectActiveA, effectActiveB, effectActiveC;
    private boolean flagD, flagE, fellTwo;
    private boolean flagH, flagI, fellOne;
    private int leftOffsetA, angleA, rightOffsetA;
    private Sprite effectA2, effectB2, effectC;
    private boolean altGroupStarted, altGroupBStarted, altGroupCStarted;
    private int altLeftOffset, altAngle, altRightOffset;
    private int countFour;
    private boolean flagU;
    private Image bannerImage;
    private int frameTick;
    private int frameCounter;
    private int percent;
    private int score;
    private int bestScore;
    private int delay;
    private int roundNumber;
    public int bonus;
    private int hitTimer;
    private int comboCount;
    private int messageCode;
    private String message;
    public boolean shaking;
    private int idleCounter;
    private Sprite[] flameSprites;
    private int[] flameXs, flameYs;
    private boolean[] flameLit, flameVisible;
    private Sprite[] hazardsTwo;
    private int[] hazardXTwo, hazardYTwo;
    private boolean[] hazardActiveTwo, hazardSpawnedTwo;
    private int skyColor;
    public int knockback;
    private boolean heavyHit;
    private int ticksSinceAction;
    public boolean blinking;
    public int fightTimer;
    private int blinkSeed;
    private boolean ammoBlinkOn, ammoAltBlinkOn;
    private int level;        // Level index (1-4)
    private Animation[] animations;
    private int currentAnimation; // index in `animations` of the playing animation, or -1 when stopped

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
        horizonY = treeSprite.width;
        farY = groundImage.getWidth();
        lowerRoadX = lowerRoad.width;
        bridgeLeftX = bridgeLeft.width;
        sunY = treeSprite.height;
        ropeLength = groundImage.getHeight();
        hillY = lowerRoad.height;
        bridgeLeftY = bridgeLeft.height;
        // 512 is 2.0 in 8.8 fixed point. All camera pushes in resolveCollision are fractions of
        // this value.
        pushStrength = 512;
        lineOffset = 0;
        active = true;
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
    private void resetState() {
        int savedHealth = this.playerA.health;
        int xOff = 0;
        // A banner wider than 80 pixels moves both start positions 25 pixels inward.
        if (this.bannerImage.getWidth() > 80) {
            xOff += 25;
        }
        if (gameState == 4 || gameState == 7) {
            this.playerA.resetPosition(xOff + 30, 9 + this.hudOffset, false);
        } else {
            this.playerA.resetPosition((screenWidth >> 1) - 10, 9 + this.hudOffset, false);
        }
        // In scene 47 after round 1, playerA's health carries over between rounds instead of being
        // reset by resetPosition.
        if (this.sceneCode == 47 && this.roundNumber > 1) {
            this.playerA.health = savedHealth;
        }
        this.playerB.resetPosition(screenWidth - xOff - 30 - 25, 9 + this.hudOffset, true);
        flagU = false;
        this.countFour = 0;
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
            this.flameSprites[i].flipped = this.playerA.sprite.flipped;
            this.flameSprites[i].course = this.playerA.sprite.course;
            // Flames take playerA's look unless playerB is the fire character (type 6). The last
            // assignment wins.
            if (this.playerB.characterType == 6) {
                this.flameSprites[i].flipped = this.playerB.sprite.flipped;
                this.flameSprites[i].course = this.playerB.sprite.course;
            }
            this.flameSprites[i].setActive(true);
            this.flameLit[i] = false;
            this.flameVisible[i] = false;
        }
        for (int i = 0; i < 4; i++) {
            this.hazardsTwo[i].setActive(true);
            this.hazardsTwo[i].flipped = this.playerA.sprite.flipped;
            this.hazardsTwo[i].course = this.bcImage;
            this.hazardActiveTwo[i] = false;
            this.hazardSpawnedTwo[i] = false;
        }
        // Operator precedence makes this ((horizonY - screenWidth) >> 1) << 8: the camera starts
        // centred on the backdrop, in 8.8 fixed point. For example, horizonY 400 and screenWidth
        // 176 give 112 pixels, so scrollPos is 28672.
        this.scrollPos = horizonY - screenWidth >> 1 << 8;
        this.scrollLimit = ropeLength << 8;
        this.frameTick = 0;
        this.frameCounter = 0;
        this.knockback = 0;
        this.blinking = false;
        // These negative values count up to zero, which acts as a start-of-round wait of 30 and 60
        // ticks.
        this.fightTimer = -30;
        this.delay = -60;
        this.shaking = false;
        this.idleCounter = 0;
        this.percent = 0;
        score = 0;
        bestScore=0;
        this.tick = 0;
        this.heavyHit = false;
        this.ticksSinceAction = 0;
    }

    public final void tick() {
        updateBase();
        // Event 13 fires on every tick while the game is in states 5 to 7 and both fighters have a
        // nonzero level. It is not fired just once.
        if ((this.gameState == 5 || this.gameState == 6 || this.gameState == 7) && this.playerA.level != 0 && this.playerB.level != 0) {
            startEvent(13);
        }
    }
    public final void onLevelEnd() {
        updateBase();
        if (this.gameState == 6 || this.gameState == 7) {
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
                    flameYs[index] = fighter.sprite.baseX + random(HZ_SPREAD) + index * HZ_SPREAD;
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
                    flameYs[index] = fighter.sprite.baseX + random(HZ_SPREAD) + index * HZ_SPREAD;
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
                hazardsTwo[i].flipped = fighter.sprite.flipped;
                hazardsTwo[i].course = this.bcImage;
                spawnedTwo = true;
                hazardSpawnedTwo[i] = true;
                // Y is baseX + 5 to 7, plus 3 per slot. Slots 0 to 3 therefore stack within a
                // 14-pixel band.
                hazardYTwo[i] = fighter.sprite.baseX + 5 + random(3) + i * 3;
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
                hazardsTwo[i].flipped = fighter.sprite.flipped;
                hazardsTwo[i].course = fighter.sprite.course;
                spawnedTwo = true;
                hazardActiveTwo[i] = true;
                hazardYTwo[i] = fighter.sprite.baseX + 5 + random(3) + i * 3;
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
                    if (this.active) {
                        this.lineOffset++;
                        // lineOffset climbs to 201, then falls back to 0. Each leg takes about 400
                        // ticks.
                        if (this.lineOffset > 200) {
                            this.active = false;
                        }
                    } else {
                        this.lineOffset--;
                        if (this.lineOffset <= 0) {
                            this.active = true;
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
        if (this.gameState != 10) {
            // mid is the players' centre point, with playerA widened by 25, minus the screen
            // width, halved. A dead zone of ±4 pixels stops the camera from jittering.
            int mid = (((this.playerA.sprite.screenX + 25) + this.playerB.sprite.screenX) - this.screenWidth) >> 1;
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
                int limit = (this.horizonY - this.screenWidth - 2) << 8;
                if (this.scrollPos < limit) {
                    // The camera and both fighters move by the same shift, in opposite fixed-point
                    // and pixel units. This keeps the players fixed relative to the world.
                    this.scrollPos -= shift << 8;
                    this.playerA.sprite.worldX += shift;
                    this.playerA.sprite.screenX += shift;
                    this.playerB.sprite.worldX += shift;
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
        int groundLimit = (horizonY - screenWidth << 8) - 1;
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
                               attackSprite.worldX+=pushLeft;
                               attackSprite.screenX+=pushLeft;
                               int diffX = defender.lastX-defenseSprite.screenX;
                               defenseSprite.worldX+=diffX;
                               defenseSprite.screenX+=diffX;
                         }
                       }else if(defenseSprite.screenX <= attackSprite.limitX && gap<21){
                           attackSprite.worldX+=pushLeft;
                           attackSprite.screenX+=pushLeft;
                           int diffX=defender.lastX-defenseSprite.screenX;
                           defenseSprite.worldX+=diffX;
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
                               attackSprite.worldX+=pushStrength>>7;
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
                               defenseSprite.worldX+=pushStrength>>7;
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
                           attackSprite.worldX+=pushLeft;
                           attackSprite.screenX+=pushLeft;
                           int diffX=defender.lastX-defenseSprite.screenX;
                           defenseSprite.worldX+=diffX;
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
                                   attackSprite.worldX+=pushLeft;
                                   attackSprite.screenX+=pushLeft;
                                   return true;    
                               }
                           }
                           // The defender is shoved 4 pixels left. If that puts it past limitX,
                           // both fighters are rolled back to their last positions.
                           defenseSprite.worldX+=-4;
                           defenseSprite.screenX+=-4;
                           if(defenseSprite.screenX < attackSprite.limitX){
                               attackSprite.worldX += pushLeft;
                               attackSprite.screenX += pushLeft;
                               int diffC = defender.lastX-defenseSprite.screenX;
                               defenseSprite.worldX+=diffC;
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
                           if (((defenseSprite.screenX >= screenWidth - 25 - attackSprite.edgeOffset) && (gap < 21))) {
                               attackSprite.worldX += pushRight;
                               attackSprite.screenX += pushRight;
                               int diffX = defender.lastX - defenseSprite.screenX;
                               defenseSprite.worldX += diffX;
                               defenseSprite.screenX += diffX;
                           }
                       } else if ((attackSprite.screenX >= screenWidth - 25 - attackSprite.edgeOffset) && (gap < 21)) {
                           attackSprite.worldX += pushRight;
                           attackSprite.screenX += pushRight;
                           int diffY = defender.lastX - defenseSprite.screenX;
                           defenseSprite.worldX += diffY;
                           defenseSprite.screenX += diffY;
                       }
                   } else {
                       int lastFrame = 0;
                       if (!attackSprite.mirrored) {
                           lastFrame = attackSprite.span - 1;
                       }
                       if ((attackSprite.frame != attacker.lastY) && (attackSprite.frame != lastFrame)) {
                           // rightEdge is the furthest screenX the sprite may take: screenWidth
                           // minus its inset and edgeOffset.
                           int rightEdge = (screenWidth - attackSprite.inset) - attackSprite.edgeOffset;
                           if (attackSprite.screenX < rightEdge) {
                               attackSprite.worldX -= pushStrength >> 7;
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
                           int rightD = (screenWidth - defenseSprite.inset) - attackSprite.edgeOffset;
                           if (defenseSprite.screenX < rightD) {
                               defenseSprite.worldX -= pushStrength >> 7;
                               defenseSprite.screenX -= pushStrength >> 7;
                           } else {
                               defenseSprite.screenX = rightD;                                        
                           }
                       }

                   }
                   return true;
               } else if (((gap < 21 + pushRight) && (attackSprite.screenX < defenseSprite.screenX))) {
                    if (defender.facingLeft) {
                            attackSprite.worldX += pushRight;
                            attackSprite.screenX += pushRight;
                            int edA = defender.lastX - defenseSprite.screenX;
                            defenseSprite.worldX += edA;
                            defenseSprite.screenX += edA;                                          
                    } else {
                        // 25 is taken as the sprite width, so this tests whether the defender's
                        // right side is within 30 pixels of the screen edge.
                        if ((screenWidth - defenseSprite.screenX - 25) <= 30) {
                            scrollPos += pushStrength + (pushStrength >> 2);
                            if (scrollPos > groundLimit) {
                                scrollPos = groundLimit;
                            } else {
                                attackSprite.worldX += pushRight;
                                attackSprite.screenX += pushRight;
                                return true;
                            }
                        }
                        defenseSprite.worldX += 4;
                        defenseSprite.screenX += 4;
                        if (defenseSprite.screenX > screenWidth - 25 - attackSprite.edgeOffset) {
                            attackSprite.worldX += pushRight;
                            attackSprite.screenX += pushRight;
                            int edB = defender.lastX - defenseSprite.screenX;
                            defenseSprite.worldX += edB;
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
            if (attacker.facingLeft && scrollPos > 0 && defenseSprite.screenX < screenWidth - 25 - 5) {
                scrollPos -= pushStrength - (pushStrength >> 2);
                if (scrollPos <= 0) {
                    scrollPos = 0;
                } else {
                    // pushStrength >> 8 is 2 pixels and >> 9 is 1 pixel at 512. The defender is
                    // moved twice as far as the attacker to keep pace with the camera.
                    defenseSprite.worldX += pushStrength >> 8;
                    defenseSprite.screenX += pushStrength >> 8;
                }
            }
        } else if (attackSprite.screenX < screenWidth - 25 >> 1 && attackSprite.screenX < defenseSprite.screenX) {
            if (attacker.facingLeft) {
                // The camera only scrolls left while the defender is more than 3 pixels clear of
                // the right edge. Otherwise the defender would be pushed off-screen.
                if (scrollPos > 0 && defenseSprite.screenX < screenWidth - 25 - 3) {
                    scrollPos -= pushStrength - (pushStrength >> 2);
                    if (scrollPos <= 0) {
                        scrollPos = 0;
                    } else {
                        attackSprite.worldX += pushStrength >> 9;
                        attackSprite.screenX += pushStrength >> 9;
                        defenseSprite.worldX += pushStrength >> 8;
                        defenseSprite.screenX += pushStrength >> 8;
                    }
                }
            } else if (attacker.facingRight) {
                scrollPos += pushStrength - (pushStrength >> 2);
                if (scrollPos >= groundLimit) {
                    scrollPos = groundLimit;
                } else {
                    attackSprite.worldX += -(pushStrength >> 9);
                    attackSprite.screenX += -(pushStrength >> 9);
                    defenseSprite.worldX += -(pushStrength >> 8);
                    defenseSprite.screenX += -(pushStrength >> 8);
                }
            }
        }
        if (attackSprite.screenX > screenWidth - 25 - 5) { // right bounds
            if (attacker.facingRight && scrollPos < groundLimit && defenseSprite.screenX > 5) {
                scrollPos += pushStrength - (pushStrength >> 2);
                if (scrollPos > groundLimit) {
                    scrollPos = groundLimit;
                } else {
                    defenseSprite.worldX += -(pushStrength >> 8);
                    defenseSprite.screenX += -(pushStrength >> 8);
                }
            }
        } else if (attackSprite.screenX > screenWidth + 25 >> 1 && attackSprite.screenX > defenseSprite.screenX) {
            if (attacker.facingLeft) {
                scrollPos -= pushStrength - (pushStrength >> 2);
                if (scrollPos < 0) {
                    scrollPos = 0;
                } else {
                    attackSprite.worldX += pushStrength >> 9;
                    attackSprite.screenX += pushStrength >> 9;
                    defenseSprite.worldX += pushStrength >> 8;
                    defenseSprite.screenX += pushStrength >> 8;
                }
            } else if ((attacker.facingRight) && scrollPos < groundLimit && defenseSprite.screenX > 5) {
                scrollPos += pushStrength - (pushStrength >> 2);
                if (scrollPos > groundLimit) {
                    scrollPos = groundLimit;
                } else {
                    attackSprite.worldX += -(pushStrength >> 9);
                    attackSprite.screenX += -(pushStrength >> 9);
                    defenseSprite.worldX += -(pushStrength >> 8);
                    defenseSprite.screenX += -(pushStrength >> 8);
                }
            }
        }
        return false;
    }
}
