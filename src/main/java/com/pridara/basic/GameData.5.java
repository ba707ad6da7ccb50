package com.pridara.basic;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.CraftSlot;
import unnamed.MidiPlayer;
import unnamed.SmsPayScreen;
import unnamed.CounterTable;
import unnamed.AnimationPlayer;
import unnamed.AnimationController;
import unnamed.Storage;
import unnamed.Step;
import unnamed.StepChain;
import unnamed.ResultListener;
import unnamed.Draw;
import unnamed.ResourceCache;

public final class GameData extends Canvas implements ResultListener {
   private int animTick;
   private int cursorX;
   private int cursor;
   private int phase;
   private int frameCounter;
   private int battleState;
   private AnimationPlayer frameSet;
   private Vector itemList;
   private int pageIndex;
   private int pageCount;
   private int scrollOffset;
   private int listOffset;
   private CounterTable gameData;
   private CraftSlot[] sprites;
   private CraftSlot activeLayer;
   private StepChain playerSprite;
   private Vector battleLog;
   private int activeIndex;
   private int battleType;
   private boolean busy;
   private int animFrame;
   private int animFrame2;
   private int animFrame3;
   private int cameraY3;
   private int scrollX;
   private int scrollY;
   private int effectA;
   private int effectB;
   private boolean confirmed;
   private String[] itemNames;
   private int[][] hpTable;
   private int[][] actorStats;
   private int[][] actorAttrs;
   private int[][] collisionMap2;
   private int[][] animFrames;
   private int[][] indexTable;
   private int[][] actorConfig;
   private int dialogIndex;
   private int cursorRow;
   private int cursorCol;
   private int ribbonSteps;
   private int animPhase;
   private Image[] images;
   private String[] scrollImageNames = {"scroll.png"};
   private Image[] images2;
   private AnimationPlayer[] datFiles;
   private Image background2;
   private AnimationPlayer[] animations;
   private int battleWinner;
   private Image babyImage;
   private Vector actingUnits;
   private int experience;
   private boolean active;
   private boolean babyVisible;
   private int babyY;
   private int babyIndex;
   private String currentStage;
   private Vector textLines;
   private int textColor;
   private int fontSizeX;
   private int cameraX;
   private int cameraY;
   private int boxHeight;
   private int boxWidth;
   private int linesPerPage;
   private Image cursorImage;
   private int charDelay;
   private boolean confirmQuit;
   private int damageDealt;
   private String[] classNames;
   private int[] counters;
   private int lastSelected;
   private MidiPlayer loader;
   private int dialogChoice;
   private Image[] iconImages;
   private int iconCount;
   private String[] loadingImageNames;
   private int helpPage;
   private String[] mainMenuNames;
   private boolean hasSave;
   private boolean filterMode;
   private int dayCount;
   private byte fadeSpeed;
   private boolean fadingOut;
   private boolean fadingIn;
   private SmsPayScreen audio;
   private int expMultiplier;
   private String[] soundNames;

   private void setActive(boolean active) {
      this.active = active;
      if(this.active) {
         // The baby image is loaded on the first win of type 2 only. Later wins keep whatever
         // image is cached in babyImage.
         if(this.battleWinner == 2) {
            this.babyVisible = true;
            this.babyIndex = Draw.randomBetween(0, 2);
            if(this.babyImage == null) {
               this.babyImage = ResourceCache.loadImage("/baby" + this.babyIndex + ".png");
            }

            this.babyY = 40;
         }

         // A positive return is shown as a level-up message; otherwise the message is cleared.
         int oldLevel = this.addExperience(this.experience);
         this.currentStage = oldLevel > 0?"\u7b49\u7ea7\u63d0\u5347" + oldLevel:null;
         this.frameCounter = 20;
         return;
      }

      this.audio.show(GameMidlet.instance, this.soundNames[12], 6, false);
   }

   private int getExperienceForMode(int mode) {
      // Experience is reported only for the side matching battleWinner; every other mode gets 0.
      return this.battleWinner == mode?this.experience:0;
   }

   private void clearAllLists() {
      for(int i = 0; i < this.playerSprite.steps.size(); ++i) {
         this.playerSprite.getStep(i).args.removeAllElements();
      }

      this.frameCounter = 21;
   }

   private void addItemToBag(Step step) {
      // A unit with queued args already has its action for this round, so it is not queued again.
      if(isTaskEmpty(step)) {
         if(!step.options.isEmpty() && Draw.randomBetween(1, 100) > 40) {
            step.args.addElement(String.valueOf(1));
            // options holds flat pairs. A random pair number is doubled to land on the first
            // element of the pair. For example, size 6 gives pair 0..2, so index 0, 2 or 4.
            int actionId = Draw.intAt(step.options, Draw.randomBetween(0, (step.options.size() >> 1) - 1) << 1);
            step.args.addElement(String.valueOf(actionId));
            // animFrames[action][2] == 0 picks one target; otherwise every candidate is added.
            // Column 3 picks the side: 0 means flipped steps of the store, anything else means
            // playerSprite steps.
            if(this.animFrames[actionId][2] == 0) {
               if(this.animFrames[actionId][3] == 0) {
                  step.args.addElement(this.gameData.store.getStep(pickRandomIndex(this.gameData.store)));
               } else {
                  step.args.addElement(this.playerSprite.getStep(Draw.randomBetween(0, this.playerSprite.steps.size() - 1)));
               }
            } else if(this.animFrames[actionId][3] == 0) {
               for(int i = 0; i < this.gameData.store.steps.size(); ++i) {
                  if(this.gameData.store.getStep(i).flipped) {
                     step.args.addElement(this.gameData.store.getStep(i));
                  }
               }
            } else {
               for(int index = 0; index < this.playerSprite.steps.size(); ++index) {
                  step.args.addElement(this.playerSprite.getStep(index));
               }
            }
         } else {
            // Action type "0" is a plain attack on one random flipped store step.
            step.args.addElement(String.valueOf(0));
            step.args.addElement(this.gameData.store.getStep(pickRandomIndex(this.gameData.store)));
         }

         this.actingUnits.addElement(step);
      }

   }

   /**
    * At least one step in the chain must be flipped, or this loop never ends.
    */
   private static int pickRandomIndex(StepChain chain) {
      int index;
      for(index = Draw.randomBetween(0, chain.steps.size() - 1); !chain.getStep(index).flipped; index = Draw.randomBetween(0, chain.steps.size() - 1)) {
         ;
      }

      return index;
   }

   private void paintFlowerBook(Graphics graphics) {
      Draw.clearScreen(graphics, 0, 0, 240, 320, 3829182);
      this.animations[0].model.draw(graphics, 120, 160, false, false, 16);
      this.animations[0].model.draw(graphics, 120, 160 + this.damageDealt * 35, false, false, 17);

      // Shift binds tighter than <, so this compares row*2 with the size. items holds pairs: an
      // actorStats index, negative for an unknown entry, followed by a class name.
      for(int row = this.scrollOffset; row < this.scrollOffset + 4 && row << 1 < this.gameData.items.size(); ++row) {
         Draw.drawOutlinedString(graphics, Draw.intAt(this.gameData.items, row << 1) < 0?"\uff1f\uff1f\uff1f":this.itemNames[this.actorStats[Draw.intAt(this.gameData.items, row << 1)][0]], 90, 50 + (row - this.scrollOffset) * 35, 17, 0, -1);
         String className = this.gameData.items.elementAt((row << 1) + 1).toString();
         int i = 0;

         int classIndex;
         while(true) {
            if(i >= this.classNames.length) {
               classIndex = -1;
               break;
            }

            if(this.classNames[i].equals(className)) {
               classIndex = i;
               break;
            }

            ++i;
         }

         if(classIndex >= 0) {
            // The icon strip uses 33 px frames, with class 0 starting at frame 3 (x = 99).
            Draw.drawRegionClipped(graphics, this.images2[5], (classIndex + 3) * 33, 0, 33, this.images2[5].getHeight(), 0, 200, 51 + (row - this.scrollOffset) * 35, 24);
         }
      }

      Draw.drawOutlinedString(graphics, "\u82b1\u540d\u518c", 120, 14, 17, 0, -1);
      // Here + binds tighter than <<, so this is (cursor row + scroll) * 2. The detail panel is
      // drawn only when that entry exists and is known.
      if(this.damageDealt + this.scrollOffset << 1 < this.gameData.items.size() && Draw.intAt(this.gameData.items, this.damageDealt + this.scrollOffset << 1) >= 0) {
         graphics.setColor(16777215);
         Draw.drawOutlinedString(graphics, "" + this.actorStats[Draw.intAt(this.gameData.items, this.damageDealt + this.scrollOffset << 1)][13], 70, 200, 20, 16777215, -1);
         Draw.drawOutlinedString(graphics, "" + this.actorStats[Draw.intAt(this.gameData.items, this.damageDealt + this.scrollOffset << 1)][7], 70, 222, 20, 16777215, -1);
         Draw.drawOutlinedString(graphics, "" + this.actorStats[Draw.intAt(this.gameData.items, this.damageDealt + this.scrollOffset << 1)][9], 70, 244, 20, 16777215, -1);
         Draw.drawOutlinedString(graphics, "" + this.actorStats[Draw.intAt(this.gameData.items, this.damageDealt + this.scrollOffset << 1)][11], 70, 266, 20, 16777215, -1);
      }

      this.drawRibbonDot(graphics, this.images2[4], this.damageDealt + this.scrollOffset, 7);
      Draw.drawTwoStrings(graphics, "\u4e34\u5e78", "\u8fd4\u56de", 33, 315, 174, 16777215, -1);
   }

   private void paintTextScroll(Graphics graphics) {
      Draw.clearScreen(graphics, 0, 0, 240, 320, 3829182);
      AnimationController.setAnimation(0, this.animations[2]);
      this.animations[2].model.draw(graphics, 120, 160, false, false, this.animations[2].state[0]);
      AnimationController.advanceFrame(this.animations[2], 1, false);
      if(this.animations[2].state[4] == 1) {
         if(this.cursorImage != null) {
            graphics.drawImage(this.cursorImage, 120, 109, 3);
         }

         graphics.setColor(this.textColor);
         // fontSizeX is the number of revealed lines and cameraX the characters shown on the last
         // one. Earlier lines are drawn whole, 24 px apart.
         for(int line = this.scrollOffset; line < this.scrollOffset + this.linesPerPage && line <= this.textLines.size() - 1 && line - this.scrollOffset < this.fontSizeX; ++line) {
            String text;
            if(line < this.scrollOffset + this.fontSizeX - 1) {
               text = this.textLines.elementAt(line).toString();
            } else {
               text = this.textLines.elementAt(line).toString().substring(0, this.cameraX);
            }

            // '<' switches to red and '>' back to white; neither is drawn
            for(int i = 0; i < text.length(); ++i) {
               if(text.charAt(i) == '<') {
                  graphics.setColor(16711680);
               } else if(text.charAt(i) == '>') {
                  graphics.setColor(16777215);
               } else {
                  graphics.drawChar(text.charAt(i), this.boxHeight + GameFonts.DEFAULT_FONT.substringWidth(text, 0, i), this.boxWidth + (line - this.scrollOffset) * 24, 20);
               }
            }
         }

         // reveal the last visible line one character at a time, then the next line
         if(this.cameraX < this.textLines.elementAt(this.scrollOffset + this.fontSizeX - 1).toString().length()) {
            // A delay of 3 reveals one character every fourth paint.
            if(this.charDelay == 0) {
               ++this.cameraX;
               this.charDelay = 3;
               return;
            }

            --this.charDelay;
            return;
         }

         // cameraY is the number of lines to reveal; the next line starts with one character.
         if(this.fontSizeX < this.cameraY) {
            this.cameraX = 1;
            ++this.fontSizeX;
         }
      }

   }

   private void paintTextList(Graphics graphics) {
      Draw.clearScreen(graphics, 0, 0, 240, 320, 3829182);
      this.animations[0].model.draw(graphics, 120, 160, false, false, 4);

      // Up to 10 rows of 25 px are shown from listOffset.
      for(int row = this.listOffset; row < this.listOffset + 10; ++row) {
         if(row < this.itemList.size()) {
            Draw.drawOutlinedString(graphics, this.itemList.elementAt(row).toString(), 20, 44 + (row - this.listOffset) * 25, 20, 0, -1);
         }
      }

      this.drawRibbonDot(graphics, this.images2[4], this.pageIndex, 1);
      Draw.drawTwoStrings(graphics, null, "\u8fd4\u56de", 33, 315, 174, 16777215, -1);
   }

   private void initFlowerPage() {
      this.lastSelected = 0;
      this.scrollOffset = 0;
      this.listOffset = 0;
      // There is one ribbon position per pending pair.
      this.setRibbon(223, 49, 100, this.gameData.pending.size() >> 1);
      this.phase = 27;
   }

   private void paintFlowerPage(Graphics graphics) {
      Draw.clearScreen(graphics, 0, 0, 240, 320, 3829182);
      this.animations[0].model.draw(graphics, 120, 160, false, false, 12);
      this.animations[0].model.draw(graphics, 120, 160 + this.lastSelected * 35, false, false, 13);
      if(!this.gameData.pending.isEmpty()) {
         for(int row = this.scrollOffset; row < this.scrollOffset + 4 && row << 1 < this.gameData.pending.size(); ++row) {
            int configIndex = Draw.intAt(this.gameData.pending, row << 1);
            Draw.drawOutlinedString(graphics, this.itemNames[this.actorConfig[configIndex][0]], 120, 50 + (row - this.scrollOffset) * 35, 17, 0, -1);
         }
      }

      if(this.itemList != null) {
         if(this.listOffset > 0) {
            this.animations[1].model.draw(graphics, 18, 282, false, false, this.animations[1].state[0]);
         }

         // Right arrow appears only while lines remain below the four on screen; left arrow while
         // scrolled down.
         if(this.itemList.size() > 4 && this.listOffset + 4 < this.itemList.size()) {
            this.animations[1].model.draw(graphics, 222, 282, true, false, this.animations[1].state[0]);
         }

         AnimationController.advanceFrame(this.animations[1], -1, false);
      }

      this.drawRibbonDot(graphics, this.images2[4], this.lastSelected + this.scrollOffset, 4);
      this.drawList(graphics, this.itemList, 4, 15, 198, 18, 6, 16777215);
      Draw.drawTwoStrings(graphics, null, "\u8fd4\u56de", 33, 315, 174, 16777215, -1);
   }

   private void loadImages() {
      if(this.iconImages == null) {
         // Images are loaded only once; a repeat call just switches to phase 1.
         this.iconImages = new Image[this.loadingImageNames.length];

         for(int i = 0; i < this.iconImages.length; ++i) {
            this.iconImages[i] = ResourceCache.loadImage("/" + this.loadingImageNames[i]);
         }

         this.iconCount = 0;
      }

      this.phase = 1;
   }

   private void paintLoading(Graphics graphics) {
      // The splash stays for 21 paints (iconCount 0..20), then its images are released before
      // moving on.
      if(this.iconCount <= 20) {
         graphics.setColor(255, 144, 0);
         graphics.fillRect(0, 0, 240, 320);
         Draw.drawRegionClipped(graphics, this.iconImages[0], 0, 0, this.iconImages[0].getWidth(), this.iconImages[0].getHeight(), 0, 120, 160, 3);
      } else {
         for(int i = 0; i < this.iconImages.length; ++i) {
            ResourceCache.unloadImage("/" + this.loadingImageNames[i]);
         }

         this.iconImages = null;
         this.showMessage(4, null);
      }

      ++this.iconCount;
   }

   private void initMenu() {
      this.helpPage = 0;
      this.datFiles[0].resetState();
      this.hasSave = Storage.exists(2);
      this.phase = 4;
      this.loader.play(-1);
   }

   private void handleKey4(int key) {
      // Bit 1 moves back and bit 2 moves forward, both wrapping around the menu. Bit 32 or 16
      // confirms.
      if((countFlagBits(key) & 1) != 0) {
         --this.helpPage;
         if(this.helpPage < 0) {
            this.helpPage = this.mainMenuNames.length - 1;
         }
      } else if((countFlagBits(key) & 2) != 0) {
         ++this.helpPage;
         if(this.helpPage >= this.mainMenuNames.length) {
            this.helpPage = 0;
         }
      } else if((countFlagBits(key) & 32) != 0 || (countFlagBits(key) & 16) != 0) {
         switch(this.helpPage) {
         case 0:
            this.confirmQuit = false;
            this.busy = false;
            this.showMessage(8, null);
            return;
         case 1:
            // Entry 1 acts only when a save exists; paintMenu greys it otherwise. confirmQuit
            // tells message 8 which entry opened it.
            if(this.hasSave) {
               this.confirmQuit = true;
               this.busy = false;
               this.showMessage(8, null);
               return;
            }

            return;
         case 2:
            try {
               // A failed request is only logged; the app exits either way.
               GameMidlet.instance.platformRequest("http://www.studio.example");
            } catch (Exception e) {
               e.printStackTrace();
            }

            this.loader.stop();
            exitApp();
            return;
         case 3:
            // This seeds the on/off highlight drawn by drawTextBox; any non-zero code selects the
            // right option.
            this.dialogChoice = this.loader.getEnabledCode();
            this.phase = 5;
            return;
         case 4:
            this.loadPetList(true);
            return;
         case 5:
            this.loadPetList(false);
            return;
         case 6:
            exitApp();
         }
      }

   }

   private void paintMenu(Graphics graphics) {
      graphics.drawImage(this.background2, 0, 0, 20);
      Draw.drawOutlinedString(graphics, this.mainMenuNames[this.helpPage], 120, 310, 33, this.helpPage == 1 && !this.hasSave?8947848:16777215, 0);
      // Arrows are spaced by the width of entry 2 rather than the current label, so they stay put
      // as the selection changes.
      int textWidth = GameFonts.DEFAULT_FONT.stringWidth(this.mainMenuNames[2]);
      AnimationController.setAnimation(0, this.datFiles[0]);

      for(int i = 0; i < 2; ++i) {
         // The first arrow is mirrored so both point outward.
         this.datFiles[0].model.draw(graphics, 120 + (i == 0?-(textWidth / 2 + 10):textWidth / 2 + 10), 303, i != 1, false, this.datFiles[0].state[0]);
      }

      AnimationController.advanceFrame(this.datFiles[0], -1, false);
   }

   private void drawTextBox(Graphics graphics) {
      Draw.clearScreen(graphics, 0, 0, 240, 320, 3829182);
      this.datFiles[0].model.draw(graphics, 120, 160, false, false, 0);
      this.datFiles[0].model.draw(graphics, 120 + (this.dialogChoice == 0?0:35), 160, false, false, 1);
      Draw.drawOutlinedString(graphics, "\u58f0\u97f3", 77, 109, 17, 0, -1);
      Draw.drawOutlinedString(graphics, "\u5f00", 145, 109, 17, 0, -1);
      Draw.drawOutlinedString(graphics, "\u5173", 180, 109, 17, 0, -1);
      Draw.drawTwoStrings(graphics, "\u786e\u5b9a", null, 33, 315, 174, 16777215, -1);
   }

   private void loadPetList(boolean filterMode) {
      this.filterMode = filterMode;
      this.listOffset = 0;
      if(this.filterMode) {
         this.itemList = this.buildDialogText(8, -1, 190);
      } else {
         this.itemList = this.buildDialogText(9, -1, 190);
      }

      this.pageIndex = 0;
      // pageCount is the ceiling of size / 9; for example, 19 lines give 3 pages.
      this.pageCount = this.itemList.size() % 9 == 0?this.itemList.size() / 9:this.itemList.size() / 9 + 1;
      this.setRibbon(223, 49, 209, this.pageCount);
      this.phase = 6;
   }

   private void paintPetList(Graphics graphics) {
      Draw.clearScreen(graphics, 0, 0, 240, 320, 3829182);
      this.datFiles[0].model.draw(graphics, 120, 160, false, false, 2);
      Draw.drawOutlinedString(graphics, this.mainMenuNames[this.helpPage], 120, 14, 17, 0, -1);
      this.drawList(graphics, this.itemList, 9, 18, 50, 25, 7, 16777215);
      this.drawRibbonDot(graphics, this.images[0], this.pageIndex, 1);
      Draw.drawTwoStrings(graphics, null, "\u8fd4\u56de", 33, 315, 174, 16777215, -1);
   }

   private static void exitApp() {
      try {
         GameMidlet.instance.destroyApp(true);
         GameMidlet.instance.notifyDestroyed();
      } catch (MIDletStateChangeException e) {
         // A refused destroy request is ignored.
         ;
      }

   }

   private void attack(Step attacker, Step target) {
      // args[0] is the action type and args[1] the item or skill id. Only damaging actions set
      // pose 14. A defeat later overrides the pose with pose 15.
      switch(Draw.intAt(attacker.args, 0)) {
      case 0:
         target.pose = target.resolve(14, this.battleWinner);
         break;
      case 1:
         int itemId = Draw.intAt(attacker.args, 1);
         if(this.animFrames[itemId][4] == 0) {
            target.pose = target.resolve(14, this.battleWinner);
         }
      }

      // negative damage heals the target
      long damage = 0L;
      switch(Draw.intAt(attacker.args, 0)) {
      case 0:
         // The attack stat is chosen by battleWinner, with three stats per winner value.
         damage = attacker.stats[this.battleWinner * 3];
         target.showPopup(this.images2[1], "-" + damage, "0123456789+-");
         break;
      case 1:
         int itemId = Draw.intAt(attacker.args, 1);
         if(this.animFrames[itemId][4] == 0) {
            damage = attacker.stats[this.battleWinner * 3] * (this.animFrames[itemId][5] / 100);
            target.showPopup(this.images2[1], "-" + damage, "0123456789+-");
         } else {
            long heal = target.stats[10] * (this.animFrames[itemId][5] / 100);
            target.showPopup(this.images2[1], "+" + heal, "0123456789+-");
            damage = -heal;
         }
         break;
      case 2:
         long heal = this.actorAttrs[Draw.intAt(attacker.args, 1)][4];
         target.showPopup(this.images2[1], "+" + heal, "0123456789+-");
         damage = -heal;
         break;
      default:
         target.showPopup(this.images2[1], "-" + damage, "0123456789+-");
      }

      // Healing arrives as negative damage. The result is clamped to stats[10], and anything at or
      // below 0 counts as a defeat.
      target.stats[9] -= damage;
      if(target.stats[9] <= 0) {
         this.onPetDefeated(target);
      } else if(target.stats[9] > target.stats[10]) {
         target.stats[9] = target.stats[10];
      }

      // events holds id/value pairs. The entry after this step's id is updated with the new
      // stats[9] for store steps other than store.start.
      if(this.gameData.store.steps.contains(target) && !target.equals(this.gameData.store.start)) {
         int elem = this.gameData.events.indexOf(String.valueOf(target.id));
         this.gameData.events.setElementAt(String.valueOf(target.stats[9]), elem + 1);
      }

   }

   private void onPetDefeated(Step target) {
      target.stats[9] = 0;
      target.pose = target.resolve(15, this.battleWinner);
      if(this.playerSprite.steps.contains(target)) {
         // Only defeats on the playerSprite side grant experience and advance pending counters.
         this.experience += target.level * this.expMultiplier;

         // pending holds pairs; the even element is an actorConfig index. A counter rises when
         // column 12 is 0 and column 13 matches the active layer's id.
         for(int i = 0; i < this.gameData.pending.size(); i += 2) {
            int idx = Draw.intAt(this.gameData.pending, i);
            if(this.actorConfig[idx][12] == 0 && this.activeLayer.id == this.actorConfig[idx][13]) {
               ++this.counters[idx];
            }
         }
      }

   }

   private static boolean isTaskEmpty(Step step) {
      if(step.args.isEmpty()) {
         return true;
      }

      return false;
   }

   private void openFlowerList(int mode) {
      this.animPhase = 0;
      this.scrollOffset = 0;
      this.listOffset = 0;
      // There is one ribbon position per pair in the chosen list.
      this.setRibbon(223, 49, 100, this.getListByType(mode).size() >> 1);
   }

   /**
    * Unknown types return null, and callers that call size() on the result would fail.
    */
   private Vector getListByType(int type) {
      switch(type) {
      case 0:
         return this.gameData.names;
      case 1:
         return this.gameData.values;
      case 2:
         return this.gameData.tags;
      case 3:
         return this.gameData.flags;
      default:
         return null;
      }
   }

   /**
    * Unknown pages return -1 instead of a table value.
    */
   private int getTableValue(int page, int index, int field) {
      switch(page) {
      case 0:
         return this.indexTable[index][field];
      case 1:
         return this.actorAttrs[index][field];
      case 2:
         return this.hpTable[index][field];
      case 3:
         return this.animFrames[index][field];
      default:
         return -1;
      }
   }

   /**
    * Stores the scroll-position marker: x, top y, track length and number of positions.
    * drawRibbonDot reads these; a count of 0 hides the marker for every call shown.
    */
   private void setRibbon(int y, int scrollState, int rowHeight, int stepCount) {
      this.dialogIndex = y;
      this.cursorRow = scrollState;
      this.cursorCol = rowHeight;
      this.ribbonSteps = stepCount;
      if(stepCount == 0) {
         return;
      }

   }

   private void paintFlash(Graphics graphics) {
      // dayCount black bands are drawn 20 px apart, each fadeSpeed px tall. Fading in grows them
      // to 20 so they meet; fading out shrinks them to 0 and then clears dayCount so nothing is
      // drawn.
      if (this.dayCount == 0) {
         return;
      }

      graphics.setColor(0);
      for (int i = 0; i < this.dayCount; i++) {
         graphics.fillRect(0, i * 20, 240, this.fadeSpeed);
      }

      if (this.fadingIn && ++this.fadeSpeed >= 20) {
         this.fadingIn = false;
      }

      if (this.fadingOut && --this.fadeSpeed <= 0) {
         this.fadingOut = false;
         this.dayCount = 0;
      }
   }

   private void drawRibbonDot(Graphics g, Image dot, int index, int flags) {
      // The marker is drawn only when there are more positions than the threshold, for example
      // more pages than one or more entries than one screen holds. Every caller passes at least 1,
      // so the divisor below is never zero.
      if (this.ribbonSteps <= flags) {
         return;
      }

      // Multiplication happens before division. For example, with top 49, length 209, 5 positions
      // and index 2: 49 + 418 / 4 = 49 + 104 = 153.
      g.drawImage(dot, this.dialogIndex,
            this.cursorRow + index * this.cursorCol / (this.ribbonSteps - 1),
            17);
   }
}
