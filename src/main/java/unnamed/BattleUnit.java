/*
 * Holds one combatant on the battle screen and runs its per-frame visuals and HP changes against
 * the shared player Hero record in stats. Key input sets velocityX and state, and moveHorizontally
 * applies the velocity. paint draws the unit and advances every running animation. attack,
 * updateStatus and updateTimers change HP, status and buff timers in stats, while attack and
 * queueEffect queue floating numbers that paint later shows and expires. addEffect launches
 * projectiles that paint moves and turns into enemy damage once they pass the targeted enemy.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class BattleUnit {
  public Sprite sprite;
  public Sprite healSprite;
  public int posX;
  public int posY;
  public int velocityX;
  public int type;
  public int state;
  private int level;
  public int chosenSkill;
  public int heightOffset;
  /**
   * Bound to the world's player record; its arrays are mostly indexed by this unit's type, so
   * units of different types read different entries.
   */
  private Hero stats;

  public boolean dodging;

  /**
   * Pixels subtracted from the body's drawn x; the dodge display in paint changes it to make the
   * body sway sideways.
   */
  private int shakeOffset;

  public boolean effectPending;
  private int pendingAmount;
  /**
   * Only a value of 0 makes the finished heal animation show pendingAmount as a floating number.
   */
  private int pendingTarget;

  public boolean hitNumbersVisible;
  private boolean useIceIcon;
  private boolean useFireIcon;
  /**
   * Ten parallel slots shared by the normal and crit number displays, allocated on first use;
   * numberLife is a slot's age in frames, and 0 marks it free.
   */
  private int[] numberX;
  private int[] numberY;
  private int[] numberValue;
  private int[] numberLife;
  private int numberIndex;

  public boolean critNumbersVisible;

  private boolean hitBurstsActive;
  private Sprite[] hitBursts;
  private int[] burstActive;
  private int[] burstOffsetX;
  private int[] burstOffsetY;
  private int hitBurstIndex;

  public Sprite statusIcons;
  public boolean statusActive;
  public int statusId;
  public int statusTicks;
  /**
   * Duration, in updateStatus calls, for each status id; the array size limits valid ids to 0
   * through 6.
   */
  private int[] statusDurations;
  private int blinkTick;
  public int buffTicks;
  public int defenseBuffTicks;
  public int debuffTicks;
  public int shieldTicks;

  /**
   * Projectile positions; addEffect fills at most the first nine slots.
   */
  private int[] effectX;
  private int[] effectY;
  private int effectCount;
  public boolean effectsVisible;
  private int effectType;

  public BattleUnit() {
    state = 0;
    level = 1;
    heightOffset = 80;
    statusDurations = new int[]{3, 3, 3, 3, 3, 3, 3};
    effectX = new int[10];
    effectY = new int[10];
    // App.instance.world.player must already exist, because stats is bound once here and never
    // reassigned.
    stats = App.instance.world.player;
  }

  /**
   * Digit keys and arrow codes map onto the same actions: left and right set a speed of 10 that
   * moveHorizontally applies, centre stops and sets state 3, 1000 stops and sets state 0, and 1001
   * sets state 4. Up and down are accepted but change nothing.
   */
  public final void onKeyPressed(int key) {
    switch (key) {
      case 56: // '8'
      case -2: // down
        break;

      case 54: // '6'
      case -4: // right
        velocityX = 10;
        break;

      case 52: // '4'
      case -3: // left
        velocityX = -10;
        break;

      case 1000:
        velocityX = 0;
        state = 0;
        break;

      case 1001:
        state = 4;
        break;

      case 50: // '2'
      case -1: // up
        break;

      case 53: // '5'
      case -5: // center
        velocityX = 0;
        state = 3;
        break;
    }
  }

  /**
   * Draws, in order, the turn marker, shadow, body, the HP bar (only for types above 2), skill and
   * status overlays, hit bursts, projectiles, then floating numbers, so later items paint on top.
   * It also advances each animation, so it must run exactly once per frame.
   */
  public final void paint(Graphics graphics, int cameraX, int cameraY) {
    // The turn marker shows only on the player's side while the speech bubble is up, and only
    // under the unit whose type matches the selected hero; it is placed at posX and posY without
    // the camera offset.
    if (App.instance.battleScene.heroes != null && App.instance.battleScene.speechBubbleShown && App.instance.battleScene.turnSide == 0) {
      int activeType = App.instance.battleScene.heroes[App.instance.battleScene.playerIndex].type;
      if (type == activeType) {
        App.instance.battleScene.baseSprite.setX(posX);
        App.instance.battleScene.baseSprite.setY(posY);
        App.instance.battleScene.baseSprite.paint(graphics);
        App.instance.battleScene.baseSprite.nextFrame();
      }
    }

    graphics.drawImage(App.instance.battleScene.headShadowImage, posX - cameraX - shakeOffset, posY - cameraY, 3);
    sprite.setX(posX - cameraX - shakeOffset);
    sprite.setY(posY - cameraY);
    sprite.paint(graphics);
    sprite.nextFrame();

    // Stages 21 to 25 hide the HP bar.
    if (type > 2 && (App.instance.world.stage < 21 || App.instance.world.stage > 25)) {
      graphics.drawImage(App.instance.battleScene.backgroundImage, sprite.getX() - 28 - cameraX, sprite.getY() - heightOffset - 7 - 4 - cameraY, 20);

      graphics.setColor(156, 255, 0);
      // Bar width scales HP onto 50 pixels; for example, 60 of 200 HP gives 60 * 50 / 200 = 15.
      graphics.fillRect(sprite.getX() - 24 - cameraX, sprite.getY() - heightOffset - 8 - cameraY,
          stats.hp[type] * 50 / stats.maxHp[type], 4);

      if (stats.hp[type] == stats.maxHp[type]) { // full-health tip
        // Three one-pixel columns of height 3, 2 and 1 taper the right end of a full bar.
        graphics.fillRect(sprite.getX() - 24 + 50 - cameraX, sprite.getY() - heightOffset - 7 - cameraY, 1, 3);
        graphics.fillRect(sprite.getX() - 24 + 51 - cameraX, sprite.getY() - heightOffset - 6 - cameraY, 1, 2);
        graphics.fillRect(sprite.getX() - 24 + 52 - cameraX, sprite.getY() - heightOffset - 5 - cameraY, 1, 1);
      }

      // Max HP is drawn at x + 1 and current HP at x - 8 on the same row, with a drawDigitsSign
      // glyph at x - 7 between them.
      App.instance.world.drawDigits(graphics, sprite.getX() + 1 - cameraX, sprite.getY() - heightOffset - 19 - cameraY, stats.maxHp[type], 1);
      App.instance.world.drawValue(graphics, sprite.getX() - 8 - cameraX, sprite.getY() - heightOffset - 19 - cameraY, stats.hp[type], 1);
      App.instance.world.drawDigitsSign(graphics, sprite.getX() - 7 - cameraX, sprite.getY() - heightOffset - 19 - cameraY, 0, 2);
    }

    if (statusActive) {
      // The icon's action is chosen from statusId on every frame, so a replaced status switches
      // icons at once.
      statusIcons.setAction(statusId);
      statusIcons.setX(posX);
      statusIcons.setY(posY - 70);
      statusIcons.paint(graphics);
      statusIcons.nextFrame();
    }

    if (effectPending) {
      healSprite.setX(posX);
      healSprite.setY(posY - 30);
      healSprite.paint(graphics);
      healSprite.nextFrame();

      // On the heal sprite's last frame the effect ends and the sprite rewinds, so the next
      // queueEffect starts from frame 0; a target of 0 then shows the amount as a crit-style
      // number with the ice-icon flag.
      if (healSprite.getFrame() == healSprite.getFrameCount() - 1) {
        healSprite.setFrame(0);
        effectPending = false;

        if (pendingTarget == 0) {
          addDamageNumber(pendingAmount, 1, 1);
        }

        pendingAmount = 0;
      }
    }

    int burstBaseX = posX - cameraX;
    int burstBaseY = posY - 30 - cameraY;

    if (hitBurstsActive) {
      for (int a = 0; a < 4; a++) {
        if (burstActive[a] == 1) {
          // Hit burst positions are shifted by the screen offset, unlike the body sprite.
          hitBursts[a].setX(burstBaseX + burstOffsetX[a] - App.instance.battleScene.cameraX);
          hitBursts[a].setY(burstBaseY + burstOffsetY[a] - App.instance.battleScene.cameraY);
          hitBursts[a].paint(graphics);
          hitBursts[a].nextFrame();

          if (hitBursts[a].getFrame() == hitBursts[a].getFrameCount() - 1) {
            burstActive[a] = 0;
            hitBursts[a].setFrame(0);
          }
        }
      }

      boolean anyBurstActive = false;

      for (int k = 0; k < 4; k++) {
        if (burstActive[k] == 1) {
          anyBurstActive = true;
        }
      }

      // Once every slot has finished, the slots are cleared and hit bursts stop being painted until
      // the next attack.
      if (!anyBurstActive) {
        burstActive = new int[4];
        hitBurstsActive = false;
      }
    }

    if (effectsVisible) {
      int i;
      for (i = 0; i < effectCount; i++) {
        // Type 0 draws crownImage and type 1 draws frameImage; each projectile moves 15 pixels
        // right per frame until its x reaches 260.
        if (effectType == 0) {
          graphics.drawImage(App.instance.battleScene.crownImage, effectX[i], effectY[i], 24);
        } else if (effectType == 1) {
          graphics.drawImage(App.instance.battleScene.frameImage, effectX[i], effectY[i], 24);
        }

        if (effectX[i] < 260) {
          effectX[i] += 15;
        }
      }

      // Only the newest projectile decides when the whole volley disappears; effectCount is at
      // least 1 here because only addEffect sets effectsVisible.
      if (effectX[effectCount - 1] <= -20 || effectX[effectCount - 1] >= 260) {
        effectsVisible = false;
        effectCount = 0;
      }

      for (i = 0; i < effectCount; i++) {
        // A projectile hits once it passes the target enemy's x while that enemy has health left;
        // moving its y to -1000 stops it from hitting again.
        if (App.instance.battleScene.enemies[App.instance.battleScene.targetIndex].health > 0
            && effectY[i] > 0 && effectX[i] > App.instance.battleScene.enemies[App.instance.battleScene.targetIndex].posX) {
          effectY[i] = -1000;

          if (effectType == 0) {
            // Type 0 deals the attack of the hero record at index 2, or 0 while that record's
            // status 4 is set.
            if (stats.statuses[2][4] > 0) {
              App.instance.battleScene.enemies[App.instance.battleScene.targetIndex].attack(0, 0);
            } else {
              App.instance.battleScene.enemies[App.instance.battleScene.targetIndex].attack(stats.attack[2], 0);
            }
          } else if (effectType == 1) {
            App.instance.battleScene.attackReady = true;
            App.instance.battleScene.startShake();
            // randomFactor is 10 to 13, so damage is skillPower * attack * factor / 500; for
            // example, 50 * 20 * 10 / 500 = 20.
            int randomFactor = 10 + App.instance.battleScene.randomBelow(4);
            App.instance.battleScene.enemies[App.instance.battleScene.targetIndex].attack(
                stats.skillPower[2][0] * stats.attack[2] * randomFactor / 500, 1);
          }
        }
      }
    }

    int i;
    boolean anyNumberAlive;

    // Normal and crit numbers share the same slots; each flag only chooses how the live slots are
    // drawn and aged.
    if (hitNumbersVisible) {
      for (i = 0; i < numberLife.length; i++) {
        if (numberLife[i] > 0) {
          // A dodge shows the dodge image instead of a number, since its slot holds -1; a positive
          // value draws the element icon and the number and ends the dodge sway.
          if (dodging) {
            graphics.drawImage(App.instance.battleScene.dodgeImage, numberX[i] - 10, numberY[i] - 14, 20);
          } else if (numberValue[i] > 0) {
            if (useFireIcon) {
              graphics.drawImage(App.instance.battleScene.plusImagesD[0], numberX[i] - 10, numberY[i] - 14, 20);
            } else if (useIceIcon) {
              graphics.drawImage(App.instance.battleScene.plusImagesC[0], numberX[i] - 10, numberY[i] - 14, 20);
            }

            if (numberValue[i] > 0) {
              App.instance.world.drawNumber(graphics, numberX[i], numberY[i] - 20, numberValue[i]);
            }

            dodging = false;
            shakeOffset = 0;
          }

          // Ages 1 and 2 rise 10 pixels each, ages 3 to 19 rise 1 pixel each, and at age 20 the
          // slot is freed, so a number stays up for 20 frames.
          if (numberLife[i] < 3) {
            numberY[i] -= 10;
            numberLife[i]++;
          } else if (numberLife[i] < 20) {
            numberY[i]--;
            numberLife[i]++;
          } else {
            numberLife[i] = 0;
          }

          // While dodging, the sway adds 3 pixels per frame for ages below 5 and takes 3 away for
          // ages 5 to 9.
          if (dodging) {
            if (numberLife[i] < 5) {
              shakeOffset += 3;
            } else if (numberLife[i] < 10) {
              shakeOffset -= 3;
            }
          } else {
            shakeOffset = 0;
          }
        }
      }

      anyNumberAlive = false;

      for (int k = 0; k < numberLife.length; k++) {
        if (numberLife[k] > 0) {
          anyNumberAlive = true;
        }
      }

      // Once no slot is alive, the display and the dodge sway reset.
      if (!anyNumberAlive) {
        hitNumbersVisible = false;
        dodging = false;
        shakeOffset = 0;
      }
    }

    // Crit numbers age the same way as normal ones but use the second icon images and
    // drawDamageText.
    if (critNumbersVisible) {
      for (i = 0; i < numberLife.length; i++) {
        if (numberLife[i] > 0) {
          if (dodging) {
            graphics.drawImage(App.instance.battleScene.dodgeImage, numberX[i] - 10, numberY[i] - 14, 20);
          } else if (numberValue[i] > 0) {
            if (useFireIcon) {
              graphics.drawImage(App.instance.battleScene.plusImagesD[1], numberX[i] - 10, numberY[i] - 14, 20);
            } else if (useIceIcon) {
              graphics.drawImage(App.instance.battleScene.plusImagesC[1], numberX[i] - 10, numberY[i] - 14, 20);
            }

            App.instance.world.drawDamageText(graphics, numberX[i], numberY[i] - 20, numberValue[i]);
            dodging = false;
            shakeOffset = 0;
          }

          if (numberLife[i] < 3) {
            numberY[i] -= 10;
            numberLife[i]++;
          } else if (numberLife[i] < 20) {
            numberY[i]--;
            numberLife[i]++;
          } else {
            numberLife[i] = 0;
          }

          if (dodging) {
            if (numberLife[i] < 5) {
              shakeOffset += 3;
            } else if (numberLife[i] < 10) {
              shakeOffset -= 3;
            }
          } else {
            shakeOffset = 0;
          }
        }
      }

      anyNumberAlive = false;

      for (int k = 0; k < numberLife.length; k++) {
        if (numberLife[k] > 0) {
          anyNumberAlive = true;
        }
      }

      if (!anyNumberAlive) {
        critNumbersVisible = false;
        dodging = false;
        shakeOffset = 0;
      }
    }
  }

  public void onUpdate() {

  }

  public final void attack(int power, int crit, int divisor) {
    // The dodge roll uses the dodge chance of the hero at heroTargetIndex, not this unit's type.
    // It applies only to power below 8000 outside stages 14 to 20. A dodge leaves HP unchanged and
    // queues a -1 number that paint draws as the dodge image.
    if (App.instance.battleScene.randomBelow(100) < stats.dodgeChance[App.instance.battleScene.heroes[App.instance.battleScene.heroTargetIndex].type]) {
      if (power < 8000) {
        if (App.instance.world.stage < 14 || App.instance.world.stage > 20) {
          dodging = true;
          addDamageNumber(-1, 0, 0);
          return;
        }
      }
    }

    dodging = false;
    hitBurstsActive = true;

    int r;
    int hpLoss;
    // The four burst sprites are created on the first hit that is not dodged and reused after
    // that.
    if (hitBursts == null) {
      burstActive = new int[4];
      burstOffsetX = new int[4];
      burstOffsetY = new int[4];
      hitBursts = new Sprite[4];

      for (r = 0; r < hitBursts.length; r++) {
        hitBursts[r] = new Sprite(App.instance.battleScene.hitBurstSprite);
      }
    }

    // The index advances before use, so the first attack uses slot 1. If the chosen slot is still
    // playing, no new hit burst starts.
    if (hitBurstIndex < hitBursts.length - 1) {
      hitBurstIndex++;
    } else {
      hitBurstIndex = 0;
    }

    if (burstActive[hitBurstIndex] == 0) {
      burstActive[hitBurstIndex] = 1;
      burstOffsetX[hitBurstIndex] = App.instance.battleScene.randomBelow(40) - 20;
      burstOffsetY[hitBurstIndex] = App.instance.battleScene.randomBelow(40) - 20;
    }

    // State 9 is kept; any other state becomes 5 on a hit.
    if (state != 9) {
      state = 5;
    }

    // Damage is power minus this unit's defense divided by divisor, with integer division. Example:
    // power 50, defense 30, divisor 1 gives 20. With a shield it gives 10. The result is never
    // below 1.
    hpLoss = power - stats.defense[type] / divisor;

    // Status 2 on this type lets the full power land, ignoring defense.
    if (stats.statuses[type][2] > 0) {
      hpLoss = power;
    }

    if (shieldTicks > 0) {
      hpLoss /= 2;
    }

    if (hpLoss < 1) {
      hpLoss = 1;
    }

    stats.hp[type] -= hpLoss;
    addDamageNumber(hpLoss, crit, 0);

    // HP may go below zero; state 7 is set at 0 or less.
    if (stats.hp[type] <= 0) {
      state = 7;
    }

  }

  public final void restoreHealth(int amount) {
    // Clamped above at maxHp; no lower bound is applied.
    stats.hp[type] += amount;

    if (stats.hp[type] > stats.maxHp[type]) {
      stats.hp[type] = stats.maxHp[type];
    }

  }

  public final void restoreMana(int amount) {
    stats.mp[type] += amount;

    if (stats.mp[type] > stats.maxMp[type]) {
      stats.mp[type] = stats.maxMp[type];
    }

  }

  public final void moveHorizontally() {
    // Steps posX one pixel at a time for |velocityX| steps, so the net change is velocityX; for
    // example, -10 moves 10 pixels left.
    int remaining = Math.abs(velocityX);

    while (remaining != 0) {
      if (velocityX < 0 && remaining > 0) {
        posX--;
      } else if (velocityX > 0 && remaining > 0) {
        posX++;
      }

      if (remaining > 0) {
        remaining--;
      }
    }
  }

  public final boolean isAnimationDone() {
    return sprite.getFrame() == sprite.getFrameCount() - 1;
  }

  /**
   * paint plays healSprite while effectPending is set and clears the flag on its last frame.
   */
  public final void queueEffect(int amount, int target) {
    effectPending = true;
    pendingAmount = amount;
    pendingTarget = target;
  }

  private void addDamageNumber(int amount, int isCrit, int element) {
    // isCrit picks the display, and element 0 sets the fire icon while any other value sets the
    // ice icon; these flags apply to every live slot, not just the new one.
    if (isCrit == 0) {
      hitNumbersVisible = true;
    } else {
      critNumbersVisible = true;
    }

    if (element == 0) {
      useFireIcon = true;
      useIceIcon = false;
    } else {
      useIceIcon = true;
      useFireIcon = false;
    }

    // The ten slots form a ring: the eleventh number overwrites the oldest, starting again at slot
    // 0.
    if (numberLife == null) {
      numberLife = new int[10];
      numberX = new int[10];
      numberY = new int[10];
      numberValue = new int[10];
    }

    numberLife[numberIndex] = 1;
    // X is posX + 15 plus 0 to 19, so stacked numbers spread out; Y starts 60 pixels above posY.
    numberX[numberIndex] = posX + 15 + App.instance.battleScene.randomBelow(20);
    numberY[numberIndex] = posY - 60;
    numberValue[numberIndex] = amount;

    if (numberIndex < numberLife.length - 1) {
      numberIndex++;
    } else {
      numberIndex = 0;
    }
  }

  /**
   * status must be from 0 to 6, the size of statusDurations. The flag stays set until updateStatus
   * counts the status down.
   */
  public final void applyStatus(int status) {
    // A new status replaces any running one and restarts its duration.
    statusActive = true;
    statusId = status;
    statusTicks = statusDurations[statusId];
    stats.statuses[type][statusId] = 1;
  }

  public final void paintStatusIcon(Graphics graphics, int x, int y) {
    if (statusActive) {
      blinkTick++;

      // Of every 14 calls the icon is drawn for 8 and hidden for 6, so it blinks; blinkTick resets
      // when the status ends.
      if (blinkTick % 14 < 8) {
        graphics.drawImage(App.instance.battleScene.enemyImages[statusId], x, y, 20);
      }

    }
  }

  public final void updateStatus() {
    // Each call spends one tick, so the default duration of 3 lasts three calls; only status 0 has
    // a per-tick effect, and the others just count down.
    if (statusActive && statusTicks > 0) {
      switch (statusId) {
        // Because the damage goes through attack(), it can be dodged, is halved by a shield and
        // shows a number and burst like any hit.
        case 0:
          // The power includes this unit's own defense, which attack() subtracts again with divisor
          // 1. So the net loss is 5% of maxHp, for example 10 HP for a maxHp of 200.
          attack(stats.maxHp[type] * 5 / 100 + stats.defense[type], 0, 1);
          break;
      }

      statusTicks--;

      if (statusTicks == 0) {
        blinkTick = 0;
        // Clearing the stats entry as well as the local flags keeps the shared Hero record in step
        // with applyStatus.
        stats.statuses[type][statusId] = 0;
        statusId = 0;
        statusActive = false;
      }
    }

  }

  public final void updateTimers() {
    int i;

    // Each timer counts down only while its saved array exists; at 0 it copies the saved values
    // back, with buffTicks restoring defense from savedItems and defenseBuffTicks restoring attack
    // from initialValues.
    if (App.instance.battleScene.savedItems != null && buffTicks > 0) {
      buffTicks--;

      if (buffTicks == 0) {
        for (i = 0; i < stats.defense.length; i++) {
          stats.defense[i] = App.instance.battleScene.savedItems[i];
        }
      }
    }

    if (App.instance.battleScene.initialValues != null && defenseBuffTicks > 0) {
      defenseBuffTicks--;

      if (defenseBuffTicks == 0) {
        for (i = 0; i < stats.attack.length; i++) {
          stats.attack[i] = App.instance.battleScene.initialValues[i];
        }
      }
    }

    if (debuffTicks > 0) {
      debuffTicks--;

      if (debuffTicks == 0) {
        // Restores the dodge chance saved when the debuff started and zeroes the saved copy.
        stats.dodgeChance[type] = stats.savedDodgeChance[type];
        stats.savedDodgeChance[type] = 0;
      }
    }

    // attack() halves damage while this is above 0.
    if (shieldTicks > 0) {
      shieldTicks--;
    }

  }

  public final void addEffect(int effect) {
    effectType = effect;

    // effectCount grows to at most 9; the next call restarts it at 1, overwriting slot 0 and
    // dropping the older projectiles from paint's loop.
    if (effectCount < effectX.length - 1) {
      effectCount++;
    } else {
      effectCount = 1;
    }

    // New projectiles start 20 pixels right of the unit and 45 pixels above it.
    effectX[effectCount - 1] = posX + 20;
    effectY[effectCount - 1] = posY - 45;
    effectsVisible = true;
  }

  public boolean isAtAttackPosition() {
    // Returns true only on the listed action and frame pairs for types 0, 1 and 3; every other
    // type or frame gives false.
    if (type == 0) {
      if (sprite.getAction() == 2 && sprite.getFrame() == 2 || sprite.getAction() == 3 && sprite.getFrame() == 5
          || sprite.getAction() == 4 && sprite.getFrame() == 3 || sprite.getAction() == 5 && sprite.getFrame() == 7) {
        return true;
      }
    } else if (type == 1) {
      if (sprite.getAction() == 6 && sprite.getFrame() == 4) {
        return true;
      }
    } else if (type == 3) {
      if (sprite.getAction() == 1 && sprite.getFrame() == 4) {
        return true;
      }
    }

    return false;
  }
}
