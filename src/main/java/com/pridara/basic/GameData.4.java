package com.pridara.basic;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.AnimationController;
import unnamed.AnimationPlayer;
import unnamed.CounterTable;
import unnamed.CraftSlot;
import unnamed.Draw;
import unnamed.ResultListener;
import unnamed.Step;
import unnamed.StepChain;

public final class GameData extends Canvas implements ResultListener {
  private int scrollX;
  private int scrollY;
  private int fontWidth;
  private int battleState;
  private AnimationPlayer statBar;
  private Vector itemList;
  private int pageCount;
  private int scrollOffset;
  private CounterTable gameData;
  private CraftSlot[] sprites;
  private StepChain playerSprite;
  private StepChain enemies;
  private Vector battleLog;
  private int frameCounter;
  private int phase;
  private int cursorX;
  private int barWidth;
  private boolean confirmed;
  private String[] itemNames;
  private int[][] collisionMap;
  private int[][] animFrames;
  private Image[] images2;
  private int heroIndex;
  private int mpBarWidth;
  private int commandIndex;
  private int fontHeight;
  private int itemSelection;
  private int maxMp;
  private int battleWinner;
  private Image[] barImages;
  private AnimationPlayer[] actionButtons;
  private boolean battleOver;
  private Vector actingUnits;
  private int eventIndex;
  private StepChain currentParty;
  private int lastDamage;
  private boolean autoBattle;

  private void handleKey3(int key) {
    // Left/up (flag 0x4 or 0x1) moves the target cursor back and right/down (0x8 or 0x2) moves it
    // forward, both wrapping around currentParty. The loop only ever lands on a step whose
    // stats[9] (current health) is above zero.
    if ((countFlagBits(key) & 0x4) != 0 || (countFlagBits(key) & 0x1) != 0) {
      if (!this.battleOver) {
        do {
          this.currentParty.getStep(this.mpBarWidth).selected = false;
          // Wraps from the first entry to the last, so index -1 never reaches getStep.
          if (--this.mpBarWidth < 0)
            this.mpBarWidth = this.currentParty.steps.size() - 1;
        } while (this.currentParty.getStep(this.mpBarWidth).stats[9] <= 0);
        this.currentParty.getStep(this.mpBarWidth).selected = true;
      } 
    } else if ((countFlagBits(key) & 0x8) != 0 || (countFlagBits(key) & 0x2) != 0) {
      if (!this.battleOver) {
        do {
          this.currentParty.getStep(this.mpBarWidth).selected = false;
          if (++this.mpBarWidth > this.currentParty.steps.size() - 1)
            this.mpBarWidth = 0;
        } while (this.currentParty.getStep(this.mpBarWidth).stats[9] <= 0);
        this.currentParty.getStep(this.mpBarWidth).selected = true;
      } 
    } else if ((countFlagBits(key) & 0x40) != 0) {
      int i;
      for (i = 0; i < this.currentParty.steps.size(); i++)
        this.currentParty.getStep(i).selected = false; 
      // Cancel: clears every highlight and returns to the menu that chose this command. Skills and
      // items first drop the id at queue index 1, so reopening the menu can push a new one.
      switch (this.commandIndex) {
        case 0:
          enterEquipMode();
          return;
        case 1:
          this.gameData.store.getStep(this.heroIndex).queue.removeElementAt(1);
          enterSkillMenu();
          return;
        case 2:
          this.gameData.store.getStep(this.heroIndex).queue.removeElementAt(1);
          enterItemMenu();
          return;
      } 
      return;
    } else if ((countFlagBits(key) & 0x20) != 0 || (countFlagBits(key) & 0x10) != 0) {
      Step step = this.gameData.store.getStep(this.heroIndex);
      // When battleOver is set, the whole currentParty is queued as targets rather than just the
      // highlighted step.
      if (this.battleOver) {
        int i;
        for (i = 0; i < this.currentParty.steps.size(); i++)
          step.queue.addElement(this.currentParty.getStep(i)); 
      } else {
        step.queue.addElement(this.currentParty.getStep(this.mpBarWidth));
      } 
      this.actingUnits.addElement(step);
      // Skill uses are charged on confirm, and only for gameData.store.start. Its skills vector is
      // gameData.flags (set in enterSkillMenu), so the count at queue index 1 comes off that
      // shared table.
      if (this.commandIndex == 1 && step.equals(this.gameData.store.start))
        CounterTable.subtractCount(this.gameData.flags, Draw.intAt(step.queue, 1), 1); 
      // Setting fontHeight back to 0 makes updateUnit start the queued action at its first stage.
      resetStep();
    } 
  }

  private void drawCell(Graphics graphics, Step step) {
    this.actionButtons[0].model.drawFrame(graphics, 120, 160, false, false, 8);
    Draw.drawOutlinedString(graphics, step.label, 178, 266, 17, 16777215, -1);
    Image image = this.barImages[0];
    // The health bar is cropped to stats[9]/stats[10] of the image width. For example, 30 of 120
    // health on an 80 px bar draws 20 px.
    Draw.drawRegionClipped(graphics, image, 0, 0, step.stats[9] * this.barImages[0].getWidth() / step.stats[10], this.barImages[0].getHeight(), 0, 133, 295, 20);
    int iconIndex;
    if ((iconIndex = toActionType(step.effectIndex, false)) >= 0)
      graphics.drawImage(this.barImages[iconIndex], 0, 320, 36); 
  }

  private void resetStep() {
    this.fontHeight = 0;
    this.fontWidth = 17;
  }

  private void enterItemMenu() {
    this.itemSelection = 0;
    this.scrollOffset = 0;
    // The item list stores (id, count) pairs, so the number of entries is half the vector size.
    setRibbon(192, 75, 61, getListByType(1).size() / 2);
    this.actionButtons[0].resetState();
    this.fontWidth = 18;
  }

  private void drawItemMenu(Graphics graphics) {
    AnimationController.setAnimation(0, this.actionButtons[0]);
    this.actionButtons[0].model.drawFrame(graphics, 120, 160, false, false, this.actionButtons[0].state[0]);
    AnimationController.advanceFrame(this.actionButtons[0], 1, false);
    if (this.actionButtons[0].state[4] == 1)
      if (getListByType(1).isEmpty()) {
        Draw.drawOutlinedString(graphics, "无物品", 120, 160, 33, 16777215, -1);
      } else {
        int i;
        // Shows at most 4 rows starting at scrollOffset. Entry i's id sits at index 2*i.
        for (i = this.scrollOffset; i < this.scrollOffset + 4 && (i << 1) < getListByType(1).size(); i++) {
          Draw.drawOutlinedString(graphics, this.itemNames[getTableValue(1, Draw.intAt(getListByType(1), i << 1), 0)], 120, 74 + (i - this.scrollOffset) * 22, 17, 16777215, -1);
        } 
        this.actionButtons[0].model.drawFrame(graphics, 120, 160 + this.itemSelection * 22, false, false, 7);
        drawRibbonDot(graphics, this.images2[4], this.itemSelection + this.scrollOffset, 4);
        // The count is the odd slot of the pair. For example, row 1 with scrollOffset 2 reads
        // gameData.values[7].
        Draw.drawOutlinedString(graphics, "数量:" + Math.abs(Draw.intAt(this.gameData.values, (this.itemSelection + this.scrollOffset << 1) + 1)), 120, 162, 17, 16777215, -1);
        drawList(graphics, this.itemList, 2, 15, 265, 25, 1, 16777215);
      }  
  }

  private void enterSkillMenu() {
    this.battleOver = false;
    this.maxMp = 0;
    this.scrollOffset = 0;
    // The player's skill list and gameData.flags become the same vector, so changes through either
    // one show in both.
    this.gameData.store.start.skills = this.gameData.flags;
    setRibbon(192, 75, 61, this.gameData.store.getStep(this.heroIndex).skills.size() / 2);
    this.actionButtons[0].resetState();
    this.fontWidth = 19;
  }

  private void drawSkillMenu(Graphics graphics) {
    AnimationController.setAnimation(0, this.actionButtons[0]);
    this.actionButtons[0].model.drawFrame(graphics, 120, 160, false, false, this.actionButtons[0].state[0]);
    AnimationController.advanceFrame(this.actionButtons[0], 1, false);
    if (this.actionButtons[0].state[4] == 1)
      if (this.gameData.store.getStep(this.heroIndex).skills.isEmpty()) {
        Draw.drawOutlinedString(graphics, "无技能", 120, 118, 17, 16777215, -1);
      } else {
        int i;
        for (i = this.scrollOffset; i < this.scrollOffset + 4 && (i << 1) < this.gameData.store.getStep(this.heroIndex).skills.size(); i++) {
          Draw.drawOutlinedString(graphics, this.itemNames[getTableValue(3, Draw.intAt(this.gameData.store.getStep(this.heroIndex).skills, i << 1), 0)], 120, 74 + (i - this.scrollOffset) * 22, 17, 16777215, -1);
        } 
        this.actionButtons[0].model.drawFrame(graphics, 120, 160 + this.maxMp * 22, false, false, 7);
        drawRibbonDot(graphics, this.images2[4], this.maxMp + this.scrollOffset, 4);
        // Only the player step has usage counts, so other heroes show no quantity.
        if (this.gameData.store.getStep(this.heroIndex).equals(this.gameData.store.start))
          Draw.drawOutlinedString(graphics, "数量:" + Math.abs(Draw.intAt(this.gameData.store.start.skills, (this.maxMp + this.scrollOffset << 1) + 1)), 120, 162, 17, 16777215, -1); 
        drawList(graphics, this.itemList, 2, 15, 265, 25, 3, 16777215);
      }  
  }

  // Each of the three attributes uses three stats slots (value, experience, level);
  // slots 9 and 10 hold current and maximum health.
  private int addExperience(int amount) {
    // Auto-battle grants lastDamage whole levels to each of the three attributes and skips any
    // attribute already at the level cap of 99. Experience is not added on this path.
    if (this.autoBattle) {
      int i;
      for (i = this.lastDamage; i > 0; i--) {
        Step step = this.gameData.store.start;
        for (int attr = 0; attr < 3; attr++) {
          if (step.stats[attr * 3 + 2] != 99) {
            step.stats[attr * 3 + 2] = step.stats[attr * 3 + 2] + 1;
            // Because << binds looser than + and -, this adds 2*(L*L+L-1) to max health for new
            // level L. For example, reaching level 5 adds 58. Health is then refilled.
            step.stats[10] = (step.stats[10] + (step.stats[attr * 3 + 2] * step.stats[attr * 3 + 2] + step.stats[attr * 3 + 2] - 1 << 1));
            step.stats[9] = step.stats[10];
            // Attribute value is 2L+5, so level 5 gives 15.
            step.stats[attr * 3] = (step.stats[attr * 3 + 2] << 1) + 5;
            // Experience is set to exactly the threshold of the level just reached, e.g. 2900 at
            // level 5.
            step.stats[attr * 3 + 1] = 100 * (step.stats[attr * 3 + 2] * step.stats[attr * 3 + 2] + step.stats[attr * 3 + 2] - 1);
          } 
        } 
      } 
      this.autoBattle = false;
      return 0;
    } 
    Step step;
    // A maxed attribute gains no experience.
    if ((step = this.gameData.store.start).stats[this.battleWinner * 3 + 2] == 99)
      return 0; 
    // Reaching level n needs 100*(n*n+n-1) experience. For example, going from level 1 to 2 needs
    // 500.
    int nextLevel = step.stats[this.battleWinner * 3 + 2] + 1, threshold = 100 * (nextLevel * nextLevel + nextLevel - 1);
    step.stats[this.battleWinner * 3 + 1] = step.stats[this.battleWinner * 3 + 1] + amount;
    if (step.stats[this.battleWinner * 3 + 1] < threshold)
      return 0; 
    int levelsGained = 0;
    while (true) {
      step.stats[this.battleWinner * 3 + 2] = step.stats[this.battleWinner * 3 + 2] + 1;
      levelsGained++;
      step.stats[10] = (step.stats[10] + (step.stats[this.battleWinner * 3 + 2] * step.stats[this.battleWinner * 3 + 2] + step.stats[this.battleWinner * 3 + 2] - 1 << 1));
      step.stats[9] = step.stats[10];
      step.stats[this.battleWinner * 3] = (step.stats[this.battleWinner * 3 + 2] << 1) + 5;
      // At level 99, experience is pinned to the last threshold and any surplus is dropped.
      if (step.stats[this.battleWinner * 3 + 2] == 99) {
        step.stats[this.battleWinner * 3 + 1] = threshold;
        break;
      } 
      // Leftover experience carries over, so one large amount can raise several levels in a single
      // call.
      step.stats[this.battleWinner * 3 + 1] = step.stats[this.battleWinner * 3 + 1] - threshold;
      nextLevel = step.stats[this.battleWinner * 3 + 2] + 1;
      if ((threshold = 100 * (nextLevel * nextLevel + nextLevel - 1)) > step.stats[this.battleWinner * 3 + 1])
        break; 
    } 
    // Returns the number of levels gained, or 0 when none were gained or on the auto-battle path.
    return levelsGained;
  }

  // The unit's queue holds the action type at 0; skills and items keep their id at 1,
  // followed by the targets.
  private void updateUnit(Step unit) {
    Step step;
    int j, skillId, scope, itemId;
    // queue[0] selects the action type. fontHeight is the stage within that action, and each call
    // advances at most one stage.
    switch (Draw.intAt(unit.queue, 0)) {
      case 0:
        switch (this.battleWinner) {
          case 0:
            switch (this.fontHeight) {
              case 0:
                ((Step)unit.queue.lastElement()).selected = false;
                step = (Step)unit.queue.lastElement();
                unit.x = step.x;
                // The unit moves onto the target's x and stops 30 px on whichever side of the
                // target it came from.
                unit.y = (unit.y > step.y) ? (step.y + 30) : (step.y - 30);
                unit.action = unit.actionFor(11, this.battleWinner);
                this.fontHeight++;
                return;
              case 1:
                step = (Step)unit.queue.lastElement();
                if (unit.hitBoxes != null && step.targetBox != null)
                  for (j = 0; j < unit.hitBoxes.length; j++) {
                    // attack runs once for every hit box that overlaps the target box on this
                    // frame, so several boxes can hit in one frame.
                    if (Draw.intersects(unit.x + unit.hitBoxes[j][0], unit.y + unit.hitBoxes[j][1], unit.hitBoxes[j][2], unit.hitBoxes[j][3], step.x + step.targetBox[0], step.y + step.targetBox[1], step.targetBox[2], step.targetBox[3]))
                      attack(unit, step); 
                  }  
                // Once animation.state[4] equals 1, the unit returns to its home position.
                if (unit.animation.state[4] == 1) {
                  unit.x = unit.homeX;
                  unit.y = unit.homeY;
                  unit.action = unit.actionFor(8, this.battleWinner);
                  // eventIndex counts down 5 more calls before the turn can end.
                  this.eventIndex = 5;
                  this.fontHeight++;
                } 
                return;
              case 2:
                // The turn ends only when the countdown is spent and the queue holds nothing but
                // the action type.
                if (this.eventIndex <= 0 && unit.queue.size() == 1) {
                  this.actingUnits.removeElement(unit);
                  this.fontHeight = 0;
                  return;
                } 
                if (unit.queue.size() > 1 && (step = (Step)unit.queue.lastElement()).animation.state[4] == 1) {
                  // A target not in action 15 goes back to action 8. A target in action 15 that is
                  // the player turns the canvas inactive. Any other target is removed from its
                  // chain.
                  if (step.action != step.actionFor(15, this.battleWinner)) {
                    step.action = step.actionFor(8, this.battleWinner);
                  } else if (step.equals(this.gameData.store.start)) {
                    setActive(false);
                  } else {
                    StepChain chain;
                    // Steps taken from gameData.store are also added to enemies before removal.
                    if (this.gameData.store.steps.contains(step)) {
                      this.enemies.addStep(step);
                      chain = this.gameData.store;
                    } else {
                      chain = this.playerSprite.steps.contains(step) ? this.playerSprite : this.gameData.store;
                    } 
                    removeUnit(chain, step);
                  } 
                  unit.queue.removeElement(step);
                } 
                this.eventIndex--;
                return;
            } 
            return;
          case 1:
          case 2:
            break;
          default:
            return;
        } 
        switch (this.fontHeight) {
          case 0:
            ((Step)unit.queue.lastElement()).selected = false;
            unit.action = unit.actionFor(11, this.battleWinner);
            this.fontHeight++;
            return;
          case 1:
            step = (Step)unit.queue.lastElement();
            if (unit.animation.state[4] == 1) {
              unit.action = unit.actionFor(8, this.battleWinner);
              step.setState(0, 21);
              this.fontHeight++;
            } 
            return;
          case 2:
            step = (Step)unit.queue.lastElement();
            if (step.hitBoxes != null && step.targetBox != null)
              for (j = 0; j < step.hitBoxes.length; j++) {
                if (Draw.intersects(step.x + step.hitBoxes[j][0], step.y + step.hitBoxes[j][1], step.hitBoxes[j][2], step.hitBoxes[j][3], step.x + step.targetBox[0], step.y + step.targetBox[1], step.targetBox[2], step.targetBox[3]))
                  attack(unit, step); 
              }  
            if (step.targetId == -1) {
              this.eventIndex = 5;
              this.fontHeight++;
            } 
            return;
          case 3:
            if (this.eventIndex <= 0 && unit.queue.size() == 1) {
              this.actingUnits.removeElement(unit);
              this.fontHeight = 0;
              return;
            } 
            if (unit.queue.size() > 1 && (step = (Step)unit.queue.lastElement()).animation.state[4] == 1) {
              if (step.action != step.actionFor(15, this.battleWinner)) {
                step.action = step.actionFor(8, this.battleWinner);
              } else if (step.equals(this.gameData.store.start)) {
                setActive(false);
              } else {
                StepChain chain;
                if (this.gameData.store.steps.contains(step)) {
                  this.enemies.addStep(step);
                  chain = this.gameData.store;
                } else {
                  chain = this.playerSprite.steps.contains(step) ? this.playerSprite : this.gameData.store;
                } 
                removeUnit(chain, step);
              } 
              unit.queue.removeElement(step);
            } 
            this.eventIndex--;
            return;
        } 
        return;
      case 3:
        switch (this.fontHeight) {
          case 0:
            if (Draw.randomBetween(1, 100) <= 100) {
              showMessage(22, null);
              return;
            } 
            this.eventIndex = 5;
            this.fontHeight++;
            return;
          case 1:
            if (this.eventIndex == 0) {
              this.actingUnits.removeElement(unit);
              this.fontHeight = 0;
              return;
            } 
            this.eventIndex--;
            return;
        } 
        return;
      case 1:
        skillId = Draw.intAt(unit.queue, 1);
        scope = this.animFrames[skillId][2];
        switch (this.fontHeight) {
          case 0:
            // Scope 0 affects only the last queued target. Any other scope affects every target
            // from queue index 2 on and plays the effect on the caster.
            if (scope == 0) {
              ((Step)unit.queue.lastElement()).selected = false;
              if (skillId == 13)
                unit.returnPending = false; 
              ((Step)unit.queue.lastElement()).setState(this.animFrames[skillId][2], this.animFrames[skillId][6]);
            } else {
              int n;
              for (n = 2; n < unit.queue.size(); n++) {
                Step target = (Step)unit.queue.elementAt(n);
                target.selected = false;
              } 
              unit.setState(this.animFrames[skillId][2], this.animFrames[skillId][6]);
            } 
            unit.action = unit.actionFor(12, this.battleWinner);
            this.fontHeight++;
            return;
          case 1:
            if (scope == 0) {
              step = (Step)unit.queue.lastElement();
              if (step.hitBoxes != null && step.targetBox != null)
                for (int n = 0; n < step.hitBoxes.length; n++) {
                  if (Draw.intersects(step.x + step.hitBoxes[n][0], step.y + step.hitBoxes[n][1], step.hitBoxes[n][2], step.hitBoxes[n][3], step.x + step.targetBox[0], step.y + step.targetBox[1], step.targetBox[2], step.targetBox[3]))
                    attack(unit, step); 
                }  
            } else {
              int n;
              for (n = 2; n < unit.queue.size(); n++) {
                Step target = (Step)unit.queue.elementAt(n);
                if (unit.hitBoxes != null && target.targetBox != null)
                  for (int hit = 0; hit < unit.hitBoxes.length; hit++) {
                    // For area skills, any target whose box lies within the 240x320 screen is hit
                    // once per caster hit box.
                    if (Draw.intersects(0, 0, 240, 320, target.x + target.targetBox[0], target.y + target.targetBox[1], target.targetBox[2], target.targetBox[3]))
                      attack(unit, target); 
                  }  
              } 
            } 
            // Waiting for returnPending lets skill 13 move on without the caster returning to
            // action 8 first.
            if (unit.action == unit.actionFor(8, this.battleWinner) || !unit.returnPending) {
              if (scope == 0) {
                if (((Step)unit.queue.lastElement()).targetId == -1) {
                  this.eventIndex = 5;
                  if (!unit.returnPending)
                    unit.returnPending = true; 
                  this.fontHeight++;
                } 
              } else if (unit.targetId == -1) {
                this.eventIndex = 5;
                this.fontHeight++;
              } 
            } 
            if (unit.animation.state[4] == 1)
              unit.action = unit.actionFor(8, this.battleWinner); 
            return;
          case 2:
            // Skill queues keep type and id, so 2 is their empty size.
            if (this.eventIndex <= 0 && unit.queue.size() == 2) {
              this.actingUnits.removeElement(unit);
              this.fontHeight = 0;
              return;
            } 
            for (j = 2; j < unit.queue.size(); j++) {
              Step target = (Step)unit.queue.elementAt(j);
              if (target.animation.state[4] == 1) {
                if (target.action != target.actionFor(15, this.battleWinner)) {
                  target.action = target.actionFor(8, this.battleWinner);
                } else if (target.equals(this.gameData.store.start)) {
                  setActive(false);
                } else {
                  StepChain chain;
                  if (this.gameData.store.steps.contains(target)) {
                    this.enemies.addStep(target);
                    chain = this.gameData.store;
                  } else {
                    chain = this.playerSprite.steps.contains(target) ? this.playerSprite : this.gameData.store;
                  } 
                  removeUnit(chain, target);
                } 
                unit.queue.removeElementAt(j);
              } 
            } 
            this.eventIndex--;
            return;
        } 
        return;
      case 2:
        break;
      default:
        return;
    } 
    switch (this.fontHeight) {
      case 0:
        ((Step)unit.queue.lastElement()).selected = false;
        ((Step)unit.queue.lastElement()).setState(0, 1);
        unit.action = unit.actionFor(13, this.battleWinner);
        this.fontHeight++;
        return;
      case 1:
        step = (Step)unit.queue.lastElement();
        if (step.hitBoxes != null)
          for (j = 0; j < step.hitBoxes.length; j++) {
            if (Draw.intersects(step.x + step.hitBoxes[j][0], step.y + step.hitBoxes[j][1], step.hitBoxes[j][2], step.hitBoxes[j][3], step.x + step.targetBox[0], step.y + step.targetBox[1], step.targetBox[2], step.targetBox[3]))
              attack(unit, step); 
          }  
        // An item target leaves the queue once the user is back in action 8 and the target's
        // targetId is -1.
        if (unit.action == unit.actionFor(8, this.battleWinner) && ((Step)unit.queue.lastElement()).targetId == -1) {
          unit.queue.removeElement((Step)unit.queue.lastElement());
          this.eventIndex = 5;
          this.fontHeight++;
        } 
        if (unit.animation.state[4] == 1)
          unit.action = unit.actionFor(8, this.battleWinner); 
        return;
      case 2:
        if (this.eventIndex <= 0 && unit.queue.size() == 2) {
          itemId = Draw.intAt(unit.queue, 1);
          // Item count is deducted only after the effect finishes, unlike skills, which are
          // charged on confirm.
          CounterTable.subtractCount(this.gameData.values, itemId, 1);
          this.actingUnits.removeElement(unit);
          this.fontHeight = 0;
          return;
        } 
        this.eventIndex--;
        return;
    } 
  }
}
