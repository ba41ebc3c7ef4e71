import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas {
    private int topMargin;
    public Course backdrop;
    private int frameCounter;
    private int levelIndex;
    private String[] labels;
    private int hudOffset2;
    private int loadStep;
    private Sprite bridgeRight;
    private Sprite birdSprite;
    private Sprite ammoIcon;
    private Course facesSet;
    private Course facesRSet;
    public Fighter playerFighter;
    public Fighter enemyFighter;
    private boolean bonusRound;
    private int displayMode;
    public int hitCount;
    private Sprite effectB;
    private Sprite cancelButton;
    private Sprite effectB2;
    private Sprite effectC;
    public Sprite actionPanel;
    private Image bannerImage;
    private Image barCapImage;
    private int bonusCount;
    private int roundNumber;
    public int bonus;              // bonus popup timer; -1 = no popup
    private int popupX;
    private int popupY;
    private int hitTimer;
    private int comboCount;
    private int messageCode;
    private String message;
    public boolean shaking;
    private boolean flashing;
    private int delay;
    public int knockback;
    public boolean blinking;
    private int[] particleX;
    private int[] particleY;
    private int[] particleVx;
    private int[] particleVy;
    private int[] particleLife;
    public int flashTimer;
    private int chosenSlot;
    private int colorB2;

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
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        int rightBannerX = this.screenWidth - barX - this.bannerImage.getWidth();
        graphics.drawImage(this.bannerImage, barX + offset, bannerY, 0);
        graphics.drawImage(this.bannerImage, rightBannerX - offset, bannerY, 0);
        int leftCapX = barX + offset + this.bannerImage.getWidth() - this.barCapImage.getWidth();
        graphics.drawImage(this.barCapImage, leftCapX, superY, 0);
        graphics.drawImage(this.barCapImage, rightBannerX - offset, superY, 0);
        // Meters are 0..256 scaled by >>8, so a full meter of 256 fills exactly superWidth; e.g.
        // 27 * 128 >> 8 = 13 pixels at half.
        int superFill = superWidth * this.playerFighter.superMeter >> 8;
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        graphics.setColor(65280);     // green fill, flashing red when full
        // Bits 0-1 of loadStep cycle 0..3, so a full meter shows the red palette on two of every
        // four frames.
        if (this.playerFighter.superMeter >= 256 && (this.loadStep & 3) <= 1) {
            graphics.setColor(16711680);
        }
        graphics.fillRect(leftCapX + superInset, superY + 1, superFill, superHeight);
        graphics.setColor(14089984);
        if (this.playerFighter.superMeter >= 256 && (this.loadStep & 3) <= 1) {
            graphics.setColor(16752640);
        }
        graphics.fillRect(leftCapX + superInset, superY + 1, superFill, 1);
        graphics.setColor(45707);
        if (this.playerFighter.superMeter >= 256 && (this.loadStep & 3) <= 1) {
            graphics.setColor(10485760);
        }
        graphics.fillRect(leftCapX + superInset, superY + superHeight, superFill, 1);
        int enemySuperFill = superWidth * this.enemyFighter.superMeter >> 8;
        graphics.setColor(65280);
        if (this.enemyFighter.superMeter >= 256 && (this.loadStep & 3) <= 1) {
            graphics.setColor(16711680);
        }
        // The enemy super bar grows leftward from the inner edge of the right cap, so its x moves
        // left as the fill widens.
        graphics.fillRect(rightBannerX - offset + this.barCapImage.getWidth() - superInset - enemySuperFill, superY + 1, enemySuperFill, superHeight);
        graphics.setColor(14089984);
        if (this.enemyFighter.superMeter >= 256 && (this.loadStep & 3) <= 1) {
            graphics.setColor(16752640);
        }
        graphics.fillRect(rightBannerX - offset + this.barCapImage.getWidth() - superInset - enemySuperFill, superY + 1, enemySuperFill, 1);
        graphics.setColor(45707);
        if (this.enemyFighter.superMeter >= 256 && (this.loadStep & 3) <= 1) {
            graphics.setColor(11468800);
        }
        graphics.fillRect(rightBannerX - offset + this.barCapImage.getWidth() - superInset - enemySuperFill, superY + superHeight, enemySuperFill, 1);
        // Health is on the same 0..256 scale; e.g. 64 * 200 >> 8 = 50 pixels on the small banner.
        int playerHealthFill = healthWidth * this.playerFighter.health >> 8;
        int enemyHealthFill = healthWidth * this.enemyFighter.health >> 8;
        // power is a trailing damage segment drawn just past the current health fill, so a fresh
        // hit shows the lost part until it drains.
        if (this.playerFighter.power > 0) {
            graphics.setColor(13631488);
            int damageFill = healthWidth * this.playerFighter.power >> 8;
            graphics.fillRect(barX + fillInset + playerHealthFill + offset, yPos, damageFill + 1, healthHeight);
            graphics.setColor(16711680);
            graphics.fillRect(barX + fillInset + playerHealthFill + offset, yPos, damageFill + 1, 2);
            graphics.setColor(10747904);
            graphics.fillRect(barX + fillInset + playerHealthFill + offset, yPos + healthHeight - 1, damageFill + 1, 1);
            // The damage segment shrinks by 2 each call, so drawing the HUD also animates it;
            // clamped so it never goes negative.
            this.playerFighter.power -= 2;
            if (this.playerFighter.power < 0) {
                this.playerFighter.power = 0;
            }
        }
        if (this.enemyFighter.power > 0) {
            graphics.setColor(13631488);
            int damageFill = healthWidth * this.enemyFighter.power >> 8;
            // The enemy bar is right-aligned: the empty part (healthWidth - fill) comes first,
            // then the damage segment sits just left of the remaining health.
            graphics.fillRect(rightBannerX + 3 + (healthWidth - enemyHealthFill) - damageFill - offset, yPos, damageFill + 1, healthHeight);
            graphics.setColor(16711680);
            graphics.fillRect(rightBannerX + 3 + (healthWidth - enemyHealthFill) - damageFill - offset, yPos, damageFill + 1, 2);
            graphics.setColor(10747904);
            graphics.fillRect(rightBannerX + 3 + (healthWidth - enemyHealthFill) - damageFill - offset, yPos + healthHeight - 1, damageFill + 1, 1);
            this.enemyFighter.power -= 2;
            if (this.enemyFighter.power < 0) {
                this.enemyFighter.power = 0;
            }
        }
        // Integer scaling can round a small nonzero health to 0 pixels; force at least 1 pixel so
        // a fighter with any health still shows a bar.
        if (this.playerFighter.health != 0 && playerHealthFill == 0) {
            playerHealthFill = 1;
        }

        if (this.enemyFighter.health != 0 && enemyHealthFill == 0) {
            enemyHealthFill = 1;
        }

        graphics.setColor(16764974);
        boolean lowHealthBlink = false;
        // Low-health blink needs health below a quarter of 256, state 7, no round-end blinking,
        // and loadStep bits 0-2 at 5..7, which is three of every eight frames.
        if (this.playerFighter.health < 64 && (this.loadStep & 7) >= 5 && this.state == 7 && !this.blinking) {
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
        if (this.enemyFighter.health < 64 && (this.loadStep & 7) >= 5 && this.state == 7 && !this.blinking) {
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
        this.ammoIcon.frames = this.facesSet;
        // Above 20 pending damage the portrait switches to the facesRSet frames.
        if (this.playerFighter.power > 20) {
            this.ammoIcon.frames = this.facesRSet;
        }
        this.ammoIcon.update();
        this.ammoIcon.draw(graphics, 28 + iconOffset + iconShift, 18 + iconOffset);
        this.ammoIcon.frame = this.colorB2;
        this.ammoIcon.mirrored = false;
        this.ammoIcon.frames = this.facesSet;
        if (this.enemyFighter.power > 20) {
            this.ammoIcon.frames = this.facesRSet;
        }
        this.ammoIcon.update();
        this.ammoIcon.draw(graphics, this.screenWidth - 28 - iconOffset - iconShift, 18 + iconOffset);
        String text;
        if (this.displayMode != 47) {
            this.drawText(graphics, "X" + this.playerFighter.attackDelay, 29 + iconShift + iconOffset, 30 + iconOffset, 1, 4);
            text = this.enemyFighter.attackDelay + "X";
            drawText(graphics, text, this.screenWidth - 30 - iconOffset - this.measureText(text, 1, true) - iconShift, 30 + iconOffset, 1, 4);
            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            // Pips are 7 pixels apart and centred; e.g. 3 rounds on a 176-wide screen starts at
            // (176 - 21) >> 1 = 77.
            int pipX = (this.screenWidth - this.roundNumber * 7) >> 1;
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
            drawText(graphics, text, this.screenWidth - this.measureText(text, 1, true) >> 1, iconShift + 22 + iconOffset, 1, 4);
        }
        if (this.bannerImage.getWidth() > 80) {
            iconShift += 4;
        }

        // A bonusCount of 5 or less blinks, visible while loadStep bits 0-2 are 0..3, half the
        // frames; above 5 it stays steady.
        if (this.bonusCount <= 0) {
            drawText(graphics, "0", this.screenWidth - this.measureText("0", 1, true) >> 1, 6 + iconShift, 0, 4);
        } else if (this.bonusCount > 5 || (this.loadStep & 7) <= 3) {
            text = Integer.toString(this.bonusCount);
            drawText(graphics, text, this.screenWidth - this.measureText(text, 0, true) >> 1, 6 + iconShift, 0, 4);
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
            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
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

            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            graphics.setColor(255, 0, 89);
            graphics.fillRect(this.popupX - 5, this.popupY - 3, popupWidth + 10, popupHeight);
            graphics.setColor(16777215);
            graphics.drawRect(this.popupX - 5, this.popupY - 3, popupWidth + 10, popupHeight);
            // Badge and message are right-aligned to the popup's right edge, so a wider box pushes
            // only the left edge outward.
            drawBadge(graphics, this.messageCode, this.popupX + popupWidth - this.measureEntry(this.messageCode), this.popupY - 3, -1, -1, -1);
            int textX = this.popupX + popupWidth - this.measureText(this.message, 1, false);
            if ((this.loadStep & 3) <= 1) {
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
            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            graphics.setColor(255, 0, 89);
            graphics.fillRect(this.popupX - 5, this.popupY - 3, popupWidth + 10, popupHeight);
            graphics.setColor(16777215);
            graphics.drawRect(this.popupX - 5, this.popupY - 3, popupWidth + 10, popupHeight);
            drawBadge(graphics, 1, this.popupX, this.popupY - 3, -1, -1, -1);
            // The fixed "500" sits 5 pixels left of where the label 2 badge would start inside the
            // box.
            int badgeX = this.popupX + popupWidth - this.measureEntry(2);
            if ((this.loadStep & 3) <= 1) {
                this.drawText(graphics, "500", badgeX - 5 - this.measureText("500", 1, false), this.popupY + this.hudOffset2 - 4, 1, 16);
            }

            drawBadge(graphics, 2, badgeX, this.popupY + this.hudOffset2 - 4, -1, -1, -1);
        }

    }

    // record a gameplay event triggered by a fighter: round start, round end,
    // hit popups, combo messages and the timed bonus popup
    public final void onGameEvent(int eventType, Fighter fighter, int value, int entry) {
        // While state is 10, only hit events (type 2) are handled; everything else is ignored.
        if (this.state == 10 && eventType != 2) {
            return;
        }
        if (eventType == 0) {
            this.hitCount = 0;
            this.shaking = true;
            this.delay = 0;
            this.actionPanel.setVisible(true);
            // flashing is set only when the player triggered the round start.
            this.flashing = fighter == this.playerFighter;
        } else if (eventType == 1) {
            // blinking guards round end so it is scored once; a second type 1 event while blinking
            // does nothing.
            if (!this.blinking) {
                this.knockback = 10;
                this.blinking = true;
                this.bonusRound = false;
                this.playerFighter.berserk = false;
                this.enemyFighter.berserk = false;
                this.playerFighter.startSpecial();
                this.enemyFighter.startSpecial();
                // the round goes to the fighter with more health left
                if (this.playerFighter.health > this.enemyFighter.health) {
                    Fighter winner = this.playerFighter;
                    // attackDelay counts round wins here; it is what the HUD prints as "X" plus
                    // the number.
                    ++winner.attackDelay;
                    // bonusRound is true only when the player wins, because the enemy branch
                    // compares enemyFighter to playerFighter.
                    if (this.playerFighter == this.playerFighter) {
                        this.bonusRound = true;
                    }
                } else {
                    Fighter winner = this.enemyFighter;
                    ++winner.attackDelay;
                    if (this.enemyFighter == this.playerFighter) {
                        this.bonusRound = true;
                    }
                }

                if (this.bonusRound) {
                    this.flashTimer = 2;
                    // A round won with full health (256) adds 1000 to the player's score.
                    if (this.playerFighter.health == 256) {
                        this.playerFighter.score += 1000;
                    }
                }
            }
        } else if (eventType == 2) {
            // hit reaction: clear the combo, anchor the hit popup near the fighter
            this.hitTimer = 12;
            this.comboCount = 0;
            int popupWidth = this.measureEntry(17) + 10;
            int anchorX = fighter.sprite.posX;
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
            if (x + popupWidth > this.screenWidth - 8) {
                x = this.screenWidth - 8 - popupWidth;
            }

            this.popupX = x;
            this.popupY = fighter.sprite.posY - 25;
        } else if (eventType == 3) {
            // combo message: only shown for the player
            if (fighter != this.playerFighter) {
                return;
            }

            // A combo clears the hit popup and bonus popup, so only one popup uses popupX/popupY
            // at a time.
            this.hitCount = 2;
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
            int anchorX = fighter.sprite.posX;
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

            if (x + popupWidth > this.screenWidth - 8) {
                x = this.screenWidth - 8 - popupWidth;
            }

            this.popupX = x;
            int y = fighter.sprite.posY - 25;
            // The combo popup is kept in the upper half of the screen even when the fighter stands
            // low.
            if (y > this.screenHeight >> 1) {
                y = this.screenHeight >> 1;
            }

            this.popupY = y;
        } else if (eventType == 4) {
            // timed bonus popup; any other fighter cancels it
            if (fighter != this.playerFighter) {
                // Any fighter other than the player cancels the bonus popup right away, even one
                // already showing.
                this.bonus = -1;
                return;
            }

            this.hitCount = 4;
            // 30 HUD frames of bonus popup; drawHud counts it down to -1.
            this.bonus = 30;
            int popupWidth = this.measureEntry(1);
            int anchorX = fighter.sprite.posX;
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

            if (x + popupWidth > this.screenWidth - 8) {
                x = this.screenWidth - 8 - popupWidth;
            }

            this.popupX = x;
            this.popupY = fighter.sprite.posY - 25;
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
            this.particleY[i] += this.nextRandom(100) << 8;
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
        int bottomY = 190 + this.screenHeight - 208;

        for(int i = 0; i < 72; i++) {
            // Positions are 8.8 fixed point; stars drift left and down, e.g. Vx 256 moves one
            // pixel left per frame.
            this.particleX[i] -= this.particleVx[i];
            this.particleY[i] += this.particleVy[i];
            this.particleLife[i]--;
            if (this.particleLife[i] <= 0) {
                this.particleVx[i] = this.nextRandom(400);
                this.particleVy[i] = 30 + this.nextRandom(400);
                this.particleLife[i] = 5 + this.nextRandom(30);
            }

            // Shift binds weaker than plus, so this is (bottomY + jitter) << 8, a 0..19 pixel
            // random cut-off in fixed point.
            if (this.particleY[i] >= bottomY + this.nextRandom(20) << 8) {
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
        switch(nextRandom(12)) {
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
        int startY = baseY + (this.screenHeight - 208);
        this.particleX[index] = startX << 8;
        this.particleY[index] = startY << 8;
        this.particleVx[index] = this.nextRandom(400);
        this.particleVy[index] = 30 + this.nextRandom(400);
        // Initial life is 5..14 frames, shorter than the 5..34 set in updateStars, so new stars
        // change direction sooner.
        this.particleLife[index] = 5 + this.nextRandom(10);
    }

    // place a cloud puff at a random height near x=170 with a random velocity
    private void resetCloud(int index) {
        // Heights range from -20 up to 110 + (screenHeight - 208) minus one, so some puffs start
        // above the screen.
        int startY = this.nextRandom(130 + this.screenHeight - 208) - 20;  // y start
        int velocityX = this.nextRandom(250);                             // x velocity (0..249)
        int startX = 170 + this.nextRandom(4);                            // x start range 170..173
        this.particleX[index] = startX << 8;
        this.particleY[index] = startY << 8;
        this.particleVx[index] = velocityX;
        this.particleVy[index] = 300 + this.nextRandom(600); // y velocity
        // Life is 2..9 frames, so clouds respawn every few frames as short streaks.
        this.particleLife[index] = 2 + this.nextRandom(8);
    }

    // star field: 72 particles in groups of four, shifted by the camera position;
    // the 2nd, 3rd and 4th of each group are drawn larger above the sky line
    private void drawStars(Graphics graphics, int cameraX, int cameraY) {
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        graphics.setColor(16239831);  // 0xF7CCD7
        int skyLine = 150 + (this.screenHeight - 208);

        // The loop moves i forward three more times inside, so each pass handles one group of
        // four; this relies on 72 being a multiple of 4.
        for(int i = 0; i < 72; i++) {
            int drawX;
            int drawY;
            // first particle: always 1x1
            if ((drawX = (this.particleX[i] >> 8) - cameraX) >= 0 && drawX <= this.screenWidth) {
                graphics.fillRect(drawX, (this.particleY[i] >> 8) - cameraY, 1, 1);
            }

            i++;
            // second particle: 2x1 above the sky line
            if ((drawX = (this.particleX[i] >> 8) - cameraX) >= 0 && drawX <= this.screenWidth) {
                drawY = (this.particleY[i] >> 8) - cameraY;
                if (drawY < skyLine) {
                    graphics.fillRect(drawX, drawY, 2, 1);
                } else {
                    graphics.fillRect(drawX, drawY, 1, 1);
                }
            }

            i++;
            // third particle: 1x2 above the sky line
            if ((drawX = (this.particleX[i] >> 8) - cameraX) >= 0 && drawX <= this.screenWidth) {
                drawY = (this.particleY[i] >> 8) - cameraY;
                if (drawY < skyLine) {
                    graphics.fillRect(drawX, drawY, 1, 2);
                } else {
                    graphics.fillRect(drawX, drawY, 1, 1);
                }
            }

            i++;
            // fourth particle: 2x2 above the sky line
            if ((drawX = (this.particleX[i] >> 8) - cameraX) >= 0 && drawX <= this.screenWidth) {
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
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        // Only the second colour is used; the first is overwritten right away.
        graphics.setColor(59389);
        graphics.setColor(16777215);

        // 8 particles: 4 drawn 1x1 and 4 drawn 1x2
        for(int i = 0; i < 8; i++) {
            int cloudX;
            if ((cloudX = (this.particleX[i] >> 8) - cameraX) >= 0 && cloudX <= this.screenWidth) {
                graphics.fillRect(cloudX, (this.particleY[i] >> 8) - cameraY, 1, 1);
            }

            i++;
            if ((cloudX = (this.particleX[i] >> 8) - cameraX) >= 0 && cloudX <= this.screenWidth) {
                graphics.fillRect(cloudX, (this.particleY[i] >> 8) - cameraY, 1, 2);
            }
        }

    }
}
