package com.pridara.basic;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.CraftSlot;
import unnamed.Actor;
import unnamed.CounterTable;
import unnamed.AnimationPlayer;
import unnamed.Backdrop;
import unnamed.Tile;
import unnamed.StepChain;
import unnamed.ResultListener;
import unnamed.Draw;

public final class GameData extends Canvas implements ResultListener {

  private CounterTable gameData;

  private boolean busy;

  /**
   * Current load step, 0 to 7; reset to 0 once a load completes.
   */
  private int mode;

  private int exp;

  private String mapName;

  private int animFrame;

  private int animFrame2;

  private int cursorX;
  
  private int cursor;
  
  private int battleType;
  
  private int activeIndex;
  
  private int currentId;
  
  private int actorId;
  
  private int cellIndex;
  
  private StepChain playerSprite;
  
  private StepChain enemies;

  private Backdrop backdrop;

  private int[][] collisionMap2;

  private byte[][] tileGrid;

  private short[][] collisionMap;

  private Vector battleLog;

  private int[] counters;

  private int[][] actorConfig;

  private Image[] images2;

  private CraftSlot activeLayer;

  private CraftSlot[] sprites;

  private Tile[] layers;

  private AnimationPlayer frameSet;

  private int scrollX;

  private int scrollY;

  private int attackPower;

  private int cursorY;

  private int cycleCount;

  private int mapTileY;

  private int hourBranch;

  private boolean confirmQuit;

  private boolean confirmed2;

  /**
   * How far the time dial is slid up off screen, 0 to dialSpeedBase.
   */
  private int critRate;

  private int dialSpeedBase = 48;

  private int dialX;

  private int colCount;

  private int dialWidth;

  private int dialHeight;

  /**
   * Only the actor that overlaps and lies in front of the player can become the target. The
   * player's facing comes from start.type, which uses the same 0 to 3 codes as
   * resolveSpriteCollision. When several overlap, the one latest in battleLog wins.
   */
  private void findNearestTarget() {
    currentId = -1;
    cellIndex = -1;
    for (int i = 0; i < battleLog.size(); i++) {
      Actor actor;
      // Party steps, script actors (3000 and up) and negative counters are never targeted.
      if ((actor = (Actor) (Actor) battleLog.elementAt(i)).flipped
          && !gameData.store.steps.contains(actor) && actor.counter >= 0 && actor.counter < 3000 && actor.frameTimes != null
          && gameData.store.start.frameTimes != null) {
        switch (gameData.store.start.type) {
        case 0: {
          if (actor.y >= gameData.store.start.y) {
            actor.setEmote(-1);
            continue;
          }
          break;
        }
        case 1: {
          if (actor.y <= gameData.store.start.y) {
            actor.setEmote(-1);
            continue;
          }
          break;
        }
        case 2: {
          if (actor.x >= gameData.store.start.x) {
            actor.setEmote(-1);
            continue;
          }
          break;
        }
        case 3: {
          if (actor.x <= gameData.store.start.x) {
            actor.setEmote(-1);
            continue;
          }
          break;
        }
        
        }
        
        int actorX = actor.x;
        int actorY = actor.y;
        // The radius is half width plus half height. A 16 × 24 box gives 8 + 12 = 20, and the
        // check is distance squared against (20 + targetHalf) squared.
        int actorHalf = actor.frameTimes[2] / 2 + actor.frameTimes[3] / 2;
        int targetX = gameData.store.start.x;
        int targetY = gameData.store.start.y;
        int targetHalf = gameData.store.start.frameTimes[2] / 2 + gameData.store.start.frameTimes[3] / 2;
        
        if ((actorX - targetX) * (actorX - targetX) + (actorY - targetY) * (actorY - targetY) <= (actorHalf + targetHalf)
            * (actorHalf + targetHalf)) {
          currentId = actor.counter;
          cellIndex = i;
          
          // Only counters below 1000 show emote 8; exits (1000) are targeted without it.
          if (currentId < 1000) {
            actor.setEmote(8);
          }
        } else {
          actor.setEmote(-1);
        }
      }
    }
  }
  
  private void drawTimeDial(Graphics g) {  
    if (attackPower > 0) {
      // Anchor 24 is TOP | RIGHT, so the image's right edge sits at x = 240.
      g.drawImage(images2[2], 240, 0 - critRate, 24);
      Draw.drawImageText(g, images2[0], "0123456789+-", "" + cycleCount, 141, 19 - critRate, 0, 1);
      Draw.drawImageText(g, images2[0], "0123456789+-", "" + mapTileY, 168, 19 - critRate, 0, 1);
      // hourBranch must be 1..12 or substring throws.
      Draw.drawImageText(g, images2[3], "子丑寅卯辰巳午未申酉戌亥", "子丑寅卯辰巳午未申酉戌亥".substring(hourBranch - 1, hourBranch), 192, 17 - critRate, 1, 1);
    }

    // Slides the dial in steps of 48 / 3 = 16 pixels, so it takes three frames each way between 0
    // and 48.
    if (confirmed2 && critRate < dialSpeedBase) {
      critRate += (dialSpeedBase / 3);
    } else if (!confirmed2 && critRate > 0) {
      critRate -= (dialSpeedBase / 3);
    }
    
    if (dialX == 0) {
      dialX = 240 - images2[2].getWidth();
      colCount = 0;
      dialWidth = images2[2].getWidth();
      dialHeight = images2[2].getHeight();
    }
  }

  /**
   * When retry is false every block bumps exp, so each later block also runs and the whole load
   * finishes in one call. When true, only the block for the current exp runs, the trailing exp++
   * arms the next step, and progress adds up to 6 × 15 + 10 = 100.
   */
  private boolean advanceLoadStep(boolean retry) {
    if (exp == 0) {
      if (activeLayer != null) {
        activeLayer.release();
        activeLayer = null;
      }

      if (backdrop != null) {
        backdrop.reset();
        // Must run before step 6 overwrites activeIndex, so the time added comes from the stage
        // being left.
        addTime(collisionMap2[activeIndex][1]);
      }

      if (retry) {
        addProgress(15, false);
      } else {
        exp++;
      }
    }

    if (exp == 1) {
      if (battleLog != null) {
        battleLog.removeAllElements();
        StepChain chain;
        // Rebuilds battleLog with the party steps first; later steps append stage sprites after
        // them.
        for (int i = 0; i < (chain = gameData.store).steps.size(); i++) {
          battleLog.addElement(gameData.store.getStep(i));
        }
      }

      if (retry) {
        addProgress(15, false);
      } else {
        exp++;
      }
    }

    if (exp == 2) {
      if (sprites != null) {
        for (int i = 0; i < sprites.length; i++) {
          sprites[i].release();
        }
        sprites = null;
      }

      if (layers != null) {
        layers = null;
      }

      if (retry) {
        addProgress(15, false);
      } else {
        exp++;
      }
    }

    if (exp == 3) {
      if (backdrop == null) {
        backdrop = new Backdrop();
      }

      // The backdrop file name is the stage number plus ".m", e.g. "27.m".
      backdrop.load(new StringBuffer().append(battleType).append(".m").toString());
      if (retry) {
        addProgress(15, false);
      } else {
        exp++;
      }
    }

    if (exp == 4) {
      loadStage(battleType);
      if (retry) {
        addProgress(15, false);
      } else {
        exp++;
      }
    }
    
    if (exp == 5) {
      if (tileGrid != null) {
        // The last four sprites are the exits for columns 1 to 4 of the current row. An exit
        // marked -1 is dropped from battleLog; any other exit is made active. This needs at least
        // four sprites loaded by step 4.
        for (int i = 1; i < tileGrid[animFrame2].length; i++) {
          if (tileGrid[animFrame2][i] != -1) {
            sprites[sprites.length - 4 + (i - 1)].flipped = true;
          } else {
            battleLog.removeElementAt(battleLog.indexOf(sprites[sprites.length - 4 + (i - 1)]));
          }
        }
      }
      
      if (retry) {
        addProgress(15, false);
      } else {
        exp++;
      }
    }
    
    if (exp == 6) {
      if (tileGrid != null && collisionMap == null) {
        if (!confirmQuit) {
          // Places the player two tiles in front of the exit whose target is the row just left,
          // facing away from it. Skipped when confirmQuit is set or collisionMap exists.
          for (int i = 1; i < tileGrid[animFrame2].length; i++) {
            if (tileGrid[animFrame2][i] == animFrame) {
              int offsetX = 0, offsetY = 0;
              
              if (i == 1) {
                offsetY += 2;
                
                gameData.store.start.type = 1;
              } else if (i == 2) {
                offsetY -= 2;
                
                gameData.store.start.type = 0;
              } else if (i == 3) {
                offsetX += 2;
                
                gameData.store.start.type = 3;
              } else if (i == 4) {
                offsetX -= 2;
                
                gameData.store.start.type = 2;
              }
              
              gameData.store.start.x = sprites[sprites.length - 4 + (i - 1)].x + offsetX * backdrop.tileWidth;
              gameData.store.start.y = sprites[sprites.length - 4 + (i - 1)].y + offsetY * backdrop.tileHeight;
              
              gameData.store.start.frame = gameData.store.start.adjustIndex(0);
              
              break;
            }
          }
        }
        
        gameData.store.recalculate();
      }
      
      // Must come after the exit search above, which matches against the previous row still held
      // in animFrame.
      animFrame = animFrame2;
      activeIndex = battleType;
      
      if (retry) {
        addProgress(10, false);
      } else {
        exp++;
      }
    }
    
    if (exp == 7) {
      currentId = -1;
      cellIndex = -1;
      
      if (retry) {
        beginIntro();
      }
      
      exp = 0;
      return true;
    } else {
      exp++;
      return false;
    }
  }

  /**
   * frameTimes holds the hitbox as x offset, y offset, width, height. dir is 0 up, 1 down, 2 left,
   * 3 right. With resolve the step is actor.flag; without it a fixed 2-pixel probe is used.
   */
  private void resolveSpriteCollision(Actor actor, int dir, boolean resolve) throws IOException {
    if (!actor.flipped) {
      return;
    }
    if (actor.frameTimes == null) {
      return;
    }
    // An actor with no movement this frame needs no clipping.
    if (actor.dx == 0 && actor.dy == 0) {
      return;
    }

    // 向上移动
    if (dir == 0) {
      actor.dx = 0;
      actor.dy = resolve ? -actor.flag : -2;
      
      if (actor.y + actor.frameTimes[1] - actor.flag < 0) {
        int edge = -(actor.y + actor.frameTimes[1]);
        
        // Clamps the step so the hitbox top stops at 0 instead of leaving the map.
        actor.dy = edge > actor.dy ? edge : actor.dy;
      }
      
      for (int j = 0; j < battleLog.size(); j++) {
        Actor other;
        
        if ((other = (Actor) (Actor) battleLog.elementAt(j)).flipped && !other.equals(actor) && other.frameTimes != null
            // 不在下面
            && other.y + other.frameTimes[1] + other.frameTimes[3] <= actor.y + actor.frameTimes[1]
            // 但是有交叉
            && other.x + other.frameTimes[0] + other.frameTimes[2] > actor.x + actor.frameTimes[0]
            && other.x + other.frameTimes[0] < actor.x + actor.frameTimes[0] + actor.frameTimes[2]
            // 并且将要下一帧碰撞
            && actor.y + actor.frameTimes[1] - actor.flag < other.y + other.frameTimes[1] + other.frameTimes[3]) {
          int gap = -(actor.y + actor.frameTimes[1] - (other.y + other.frameTimes[1] + other.frameTimes[3]));
          actor.dy = gap > actor.dy ? gap : actor.dy;
          
          // 已经贴住时处理接触
          if (gap == actor.dy && actor.dy == 0) {
            if (resolve) {
              // A true result ends the scan of other actors for this move.
              if (handleSpriteContact(actor, other)) {
                break;
              }
              
              // 只有部分重叠时沿边滑开
              if (other.x + other.frameTimes[0] < actor.x + actor.frameTimes[0]
                  && other.x + other.frameTimes[0] + other.frameTimes[2] > actor.x + actor.frameTimes[0]) {
                actor.dx += 2;
              }
  
              if (other.x + other.frameTimes[0] < actor.x + actor.frameTimes[0] + actor.frameTimes[2]
                  && other.x + other.frameTimes[0] + other.frameTimes[2] > actor.x + actor.frameTimes[0] + actor.frameTimes[2]) {
                actor.dx -= 2;
              }
              
              // The recursive call passes resolve false, so the sidestep is clipped once and never
              // recurses again. It also replaces the blocked motion on this axis with 0.
              if (actor.dx < 0) {
                resolveSpriteCollision(actor, 2, false);
              } else if (actor.dx > 0) {
                resolveSpriteCollision(actor, 3, false);
              }
            }
          }
        }
      }
      
      return;
    }

    // 向下移动
    if (dir == 1) {
      actor.dx = 0;
      actor.dy = resolve ? actor.flag : 2;
      
      if (actor.y + actor.frameTimes[1] + actor.frameTimes[3] + actor.flag > backdrop.mapHeight) {
        int edge = backdrop.mapHeight - (actor.y + actor.frameTimes[1] + actor.frameTimes[3]);
        
        actor.dy = edge < actor.dy ? edge : actor.dy;
      }

      for (int j = 0; j < battleLog.size(); j++) {
        Actor other;
        
        if ((other = (Actor) (Actor) battleLog.elementAt(j)).flipped && !other.equals(actor) && other.frameTimes != null
            // 不在上面
            && other.y + other.frameTimes[1] >= actor.y + actor.frameTimes[1] + actor.frameTimes[3]
            // 但是有交叉
            && other.x + other.frameTimes[0] + other.frameTimes[2] > actor.x + actor.frameTimes[0]
            && other.x + other.frameTimes[0] < actor.x + actor.frameTimes[0] + actor.frameTimes[2]
            // 并且将要下一帧碰撞
            && actor.y + actor.frameTimes[1] + actor.frameTimes[3] + actor.flag > other.y + other.frameTimes[1]) {
          int gap = other.y + other.frameTimes[1] - (actor.y + actor.frameTimes[1] + actor.frameTimes[3]);
          actor.dy = gap < actor.dy ? gap : actor.dy;
          
          // 已经贴住时处理接触
          if (gap == actor.dy && actor.dy == 0) {
            if (resolve) {
              if (handleSpriteContact(actor, other)) {
                break;
              }
              
              // 只有部分重叠时沿边滑开
              if (other.x + other.frameTimes[0] < actor.x + actor.frameTimes[0]
                  && other.x + other.frameTimes[0] + other.frameTimes[2] > actor.x + actor.frameTimes[0]) {
                actor.dx += 2;
              }
  
              if (other.x + other.frameTimes[0] < actor.x + actor.frameTimes[0] + actor.frameTimes[2]
                  && other.x + other.frameTimes[0] + other.frameTimes[2] > actor.x + actor.frameTimes[0] + actor.frameTimes[2]) {
                actor.dx -= 2;
              }
              
              if (actor.dx < 0) {
                resolveSpriteCollision(actor, 2, false);
              } else if (actor.dx > 0) {
                resolveSpriteCollision(actor, 3, false);
              }
            }
          }
        }
      }
      
      return;
    }

    // 向左移动
    if (dir == 2) {
      actor.dx = resolve ? -actor.flag : -2;
      actor.dy = 0;
      
      if (actor.x + actor.frameTimes[0] - actor.flag < 0) {
        int edge = -(actor.x + actor.frameTimes[0]);
        
        actor.dx = edge > actor.dx ? edge : actor.dx;
      }
      
      for (int j = 0; j < battleLog.size(); j++) {
        Actor other;
        
        if ((other = (Actor) (Actor) battleLog.elementAt(j)).flipped && !other.equals(actor) && other.frameTimes != null
            // 不在右边
            && other.x + other.frameTimes[0] + other.frameTimes[2] <= actor.x + actor.frameTimes[0]
            // 但是有交叉
            && other.y + other.frameTimes[1] + other.frameTimes[3] > actor.y + actor.frameTimes[1]
            && other.y + other.frameTimes[1] < actor.y + actor.frameTimes[1] + actor.frameTimes[3]
            // 并且将要下一帧碰撞
            && actor.x + actor.frameTimes[0] - actor.flag < other.x + other.frameTimes[0] + other.frameTimes[2]) {
          int gap = -(actor.x + actor.frameTimes[0] - (other.x + other.frameTimes[0] + other.frameTimes[2]));
          actor.dx = gap > actor.dx ? gap : actor.dx;
          
          // 已经贴住时处理接触
          if (gap == actor.dx && actor.dx == 0) {
            if (resolve) {
              if (handleSpriteContact(actor, other)) {
                break;
              }
              
              // 只有部分重叠时沿边滑开
              if (other.y + other.frameTimes[1] < actor.y + actor.frameTimes[1]
                  && other.y + other.frameTimes[1] + other.frameTimes[3] > actor.y + actor.frameTimes[1]) {
                actor.dy += 2;
              }
  
              if (other.y + other.frameTimes[1] < actor.y + actor.frameTimes[1] + actor.frameTimes[3]
                  && other.y + other.frameTimes[1] + other.frameTimes[3] > actor.y + actor.frameTimes[1] + actor.frameTimes[3]) {
                actor.dy -= 2;
              }
              
              if (actor.dy < 0) {
                resolveSpriteCollision(actor, 0, false);
              } else if (actor.dy > 0) {
                resolveSpriteCollision(actor, 1, false);
              }
            }
          }
        }
      }

      return;
    }

    // 向右移动
    if (dir == 3) {
      actor.dx = resolve ? actor.flag : 2;
      actor.dy = 0;
      
      if (actor.x + actor.frameTimes[0] + actor.frameTimes[2] + actor.flag > backdrop.mapWidth) {
        int edge = backdrop.mapWidth - (actor.x + actor.frameTimes[0] + actor.frameTimes[2]);
        
        actor.dx = edge < actor.dx ? edge : actor.dx;
      }
      
      for (int j = 0; j < battleLog.size(); j++) {
        Actor other;
        
        if ((other = (Actor) (Actor) battleLog.elementAt(j)).flipped && !other.equals(actor) && other.frameTimes != null
            // 不在左边
            && other.x + other.frameTimes[0] >= actor.x + actor.frameTimes[0] + actor.frameTimes[2]
            // 但是有交叉
            && other.y + other.frameTimes[1] + other.frameTimes[3] > actor.y + actor.frameTimes[1]
            && other.y + other.frameTimes[1] < actor.y + actor.frameTimes[1] + actor.frameTimes[3]
            // 并且将要下一帧碰撞
            && actor.x + actor.frameTimes[0] + actor.frameTimes[2] + actor.flag > other.x + other.frameTimes[0]) {
          int gap = other.x + other.frameTimes[0] - (actor.x + actor.frameTimes[0] + actor.frameTimes[2]);
          actor.dx = gap < actor.dx ? gap : actor.dx;
          
          // 已经贴住时处理接触
          if (gap == actor.dx && actor.dx == 0) {
            if (resolve) {
              if (handleSpriteContact(actor, other)) {
                break;
              }
              
              // 只有部分重叠时沿边滑开
              if (other.y + other.frameTimes[1] < actor.y + actor.frameTimes[1]
                  && other.y + other.frameTimes[1] + other.frameTimes[3] > actor.y + actor.frameTimes[1]) {
                actor.dy += 2;
              }
  
              if (other.y + other.frameTimes[1] < actor.y + actor.frameTimes[1] + actor.frameTimes[3]
                  && other.y + other.frameTimes[1] + other.frameTimes[3] > actor.y + actor.frameTimes[1] + actor.frameTimes[3]) {
                actor.dy -= 2;
              }
              
              if (actor.dy < 0) {
                resolveSpriteCollision(actor, 0, false);
              } else if (actor.dy > 0) {
                resolveSpriteCollision(actor, 1, false);
              }
            }
          }
        }
      }

      return;
    }
  }

  /**
   * Returns true when the contact consumes the move. Only the player triggers exits (counter 1000)
   * and scripts (counter 3000 and up). An actor outside the party always stops here, while other
   * party members may slide past.
   */
  private boolean handleSpriteContact(Actor actor, Actor other) throws IOException {
    if (actor.equals(gameData.store.start)) {
      if (other.counter == 1000) {
        // The exit's frame picks the column in the current row: -1 blocks, -2 asks about the world
        // map, anything else is the target row.
        if (tileGrid[animFrame2][other.frame + 1] == -1) {
          return true;
        } else if (tileGrid[animFrame2][other.frame + 1] == -2) {
          showDialog("前往大地图？", 1, 2, 138);
          return true;
        }
        
        animFrame2 = tileGrid[animFrame2][other.frame + 1];
        // Reads column 0 of the new row, so animFrame2 has to be updated first.
        battleType = tileGrid[animFrame2][0];
        busy = true;
        showMessage(8, null);
        
        return true;
      }
      
      if (other.counter >= 3000) {
        loadScript(other.counter);
        return true;
      }
    } else if (!gameData.store.steps.contains(actor)) {
      return true;
    }
    
    return false;
  }

  /**
   * pending holds string pairs: an actorConfig index, then a state that becomes -2 when done and
   * -1 when not. Column 12 picks the rule. Rule 0 caps the counter at column 14. Rule 1 copies the
   * absolute value stored after key column 15 in the list of type column 13, capped at column 14.
   * Rule 2 is done when the counter equals column 13.
   */
  private void updateSpriteStates() {
    if (gameData.pending.isEmpty()) {
      return;
    }
    // Steps by two, so an odd-sized pending would read past its end at i + 1.
    for (int i = 0; i < gameData.pending.size(); i += 2) {
      switch (actorConfig[Draw.intAt(gameData.pending, i)][12]) {
      case 0: {
        int index = Draw.intAt(gameData.pending, i);
        GameData self = this;
        
        if (counters[index] >= self.actorConfig[index][14]) {
          self.counters[index] = self.actorConfig[index][14];
          
          gameData.pending.setElementAt(String.valueOf(-2), i + 1);
        }
        
        break;
      }
      case 1: {
        int index = Draw.intAt(gameData.pending, i);
        GameData self = this;
        
        Vector flagList;

        if ((flagList = getListByType(self.actorConfig[index][13])).contains(String.valueOf(self.actorConfig[index][15]))) {
          self.counters[index] = Math.abs(Draw.intAt(flagList, flagList.indexOf(String.valueOf(self.actorConfig[index][15])) + 1));

          if (self.counters[index] >= self.actorConfig[index][14]) {
            self.counters[index] = self.actorConfig[index][14];
            
            gameData.pending.setElementAt(String.valueOf(-2), i + 1);
          } else {
            gameData.pending.setElementAt(String.valueOf(-1), i + 1);
          }
        } else {
          gameData.pending.setElementAt(String.valueOf(-1), i + 1);
        }
        
        break;
      }
      case 2: {
        int index = Draw.intAt(gameData.pending, i);
        
        if (counters[index] == actorConfig[index][13]) {
          gameData.pending.setElementAt(String.valueOf(-2), i + 1);
        }
        
        break;
      }
      default:
        break;
      }

    }
  }

  // 累加时辰，并换算出表盘上显示的各级数值
  private void addTime(int delta) {
    attackPower += delta;
    hourBranch = attackPower % 12 == 0 ? 12 : attackPower % 12;
    int total = attackPower % 12 == 0 ? attackPower / 12 - 1 : attackPower / 12;
    mapTileY = attackPower > 12 ? total % 12 == 0 ? 12 : total % 12 : 0;
    cycleCount = attackPower > 144 ? (attackPower - hourBranch - mapTileY * 12) / 144 : 0;
  }

  // 每行：关卡编号，随后是四个出口的目标行（-1 无出口，-2 前往大地图）
  private static byte[][] getMapLayout(int index) {
    byte[][][] layouts;
    
    return (layouts = new byte[][][] { { 
        { 1,  1, -2, -1, -1 },
        { 0, -1,  0,  2,  3 },
        { 7, -1, -1, -1,  1 },
        { 8, -1, -1,  1, -1 }
      },{
        { 15, -1, -2, -1, -1 }
      },{
        { 21, -1, -2, -1, -1 }
      },{ 
        { 27, -1, -2,  1,  5 },
        { 39,  3, -1,  2,  0 },
        { 40,  4, -1, -1,  1 },
        { 41, -1,  1,  4, -1 },
        { 42, -1,  2, -1,  3 },
        { 43, -1,  6,  0,  7 },
        { 44,  5, -1, -1,  8 },
        { 45, -1, -1,  5, -1 },
        { 46, -1, -1,  6, -1 }
      },{
        { 33, -1, -2, -1, -1 }
      }
    })[index];
  }
}
