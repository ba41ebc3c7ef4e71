import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

    public final class GameScreen extends GameCanvas {

        private int hudOffset;
        
        public Course backdrop;
        private int choice;
        private String[] labels;
        private int lineHeight;
        private int hudOffset2;
        private int tick;
        private Sprite bridgeRight;
        private Sprite buttonE;
        private Sprite ammoIcon;
        private Course frameNormal;
        public Fighter playerA;
        public Fighter playerB;
        private boolean leftHitFlash;
        private boolean leftKickFlash;
        private boolean rightHitFlash;
        private boolean rightKickFlash;
        public int actionCooldown;
        public int leftCooldown;
        public int rightCooldown;
        public int rightKickCooldown;
        private Sprite effectA;
        private Sprite effectB;
        private Sprite cancelButton;
        private Sprite effectD;
        private boolean effectActiveA;
        private boolean effectActiveB;
        private boolean effectActiveC;
        private boolean flagD, flagE, flagF, flagG, flagH, flagI;
        private int leftOffsetA;
        private int angleA;
        private int rightOffsetA;
        private int leftOffsetB, angleB, rightOffsetB;
        private int leftOffsetC, angleC, rightOffsetC;
        private Sprite effectA2, effectB2, effectC;
        private Sprite burstLeft, burstMid, burstRight;
        private Sprite effectG, effectH, effectI;
        private boolean altGroupStarted, altGroupBStarted, altGroupCStarted;
        private int altLeftOffset, altAngle, altRightOffset;
        private Sprite altShieldLeft, altShieldMid, altShieldRight;
        private Image bannerImage, barCapImage;
        private int bonusCount, roundNumber;
        private int blinkSeed;
        private boolean ammoBlinkOn;
        private boolean ammoAltBlinkOn;
        private byte dialogIndex;
        private int chosenSlot;
        private int colorB2;
        private Image backdrop2; 
        private int dialogIdx;
        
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
                int top = super.height - hudOffset - lineHeight - 12;    
                g.setClip(0, 0, super.width, super.height);
                g.setColor(255, 0, 89);
                // The filled box has 7 pixels of padding on each side of the text; the white
                // outline is drawn over the same bounds.
                g.fillRect(left - 7, top, textWidth + 14, lineHeight + 7);
                g.setColor(16777215);
                g.drawRect(left - 7, top, textWidth + 14, lineHeight + 7);
                // With the taller HUD layout the text drops one pixel to stay centered inside the
                // box.
                if (hudOffset > 20) {
                    top++;
                }
    
                drawText(g, message, left, top + 4, font, 0);
            }
        }
        public final void startAttack(int kind, int direction, int x, int y) {
            // No effect is started in modes 10 and 8; every kind below is a no-op there.
            if (super.mode != 10 && super.mode != 8) {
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
                        this.flagG = true;
                        this.flagH = true;
                        this.flagI = true;
                        placeShots(direction, x, y);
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
                    this.flagF = true;
                    placeShots(direction, x, y);
                    this.leftOffsetC = 0;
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
                    y += ((GameCanvas) this).verticalOffset(body.y, body.anchorX, body.anchorY);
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
                    y = y + (((GameCanvas) this).verticalOffset(body.y, body.anchorX, body.anchorY) - 8);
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
          public final void placeShots(int kind, int x, int y) {
              if (super.mode != 10 && super.mode != 8) {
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
              g.drawImage(this.backdrop2, 0, super.height - hudOffset + offset, 0);
              int firstBadge = 0;
              int secondBadge = 0;
              int rowY = super.height - 13 + offset;
              // The taller HUD layout lifts the badge row by 5 pixels.
              if (hudOffset > 20) {
                  rowY -= 5;
              }
              int scoreX;
              if (!altMode) {
                  // Outside altMode, once both fighters have a non-zero level only badge 16 is
                  // drawn across the full width and the score and badges are skipped.
                  if (playerA.level != 0 && playerB.level != 0) {
                      if (hudOffset < 20) {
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
              if (hudOffset > 20) {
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
                  this.ammoIcon.advance();
                  this.ammoIcon.draw(g, 28 + iconShift + iconSlide, 18 + iconShift);
                  drawText(g, new StringBuffer("X").append(this.playerA.attackDelay).toString(), 29 + iconShift + iconSlide, 30 + iconShift, 1, 4);
                  this.ammoIcon.frame = colorB2;
                  this.ammoIcon.mirrored = false;
                  this.ammoIcon.frames = frameNormal;
                  this.ammoIcon.advance();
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

}
