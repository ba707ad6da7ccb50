package com.pridara.basic;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.CraftSlot;
import unnamed.MidiPlayer;
import unnamed.SmsPayScreen;
import unnamed.CounterTable;
import unnamed.AnimationPlayer;
import unnamed.Backdrop;
import unnamed.Step;
import unnamed.Tile;
import unnamed.StepChain;
import unnamed.ResultListener;
import unnamed.Draw;
import unnamed.ResourceCache;

/**
 * Game canvas whose paint call is the whole game loop: each call reads input, updates and draws
 * the current screen, pads the frame to 70 ms and then asks for the next repaint. Screens are
 * picked by phase, and battle sub-screens by battleState.
 */
public final class GameData extends Canvas implements ResultListener {
    private int keyState;
    private int pressedKeys;
    private int changedKeys;
    private int mode;
    private int phase;
    private int battleState;
    private int loadTarget;
    private AnimationPlayer frameSet;
    private Vector itemList;
    private int pageIndex;
    private int pageCount;
    private int scrollOffset;
    private int listOffset;
    private CounterTable gameData;
    private CraftSlot[] sprites;
    private CraftSlot activeLayer;
    private Tile[] layers;
    private StepChain playerSprite;
    private StepChain enemies;
    private Vector mapObjects;
    private Backdrop backdrop;
    private int activeIndex;
    private int battleType;
    private boolean busy;
    private int animFrame;
    private int animFrame2;
    private byte[][] tileGrid;
    private int animFrame3;
    private int cameraY3;
    private int scrollX;
    private int scrollY;
    private int damage;
    private int effectB;
    private boolean confirmed;
    private int flashColor;
    private int attackPower;
    private int cycleCount;
    private int mapTileY;
    private boolean confirmed2;
    private String[] itemNames;
    private int[][] hpTable;
    private int[][] actorStats;
    private int[][] actorAttrs;
    private int[][] collisionMap2;
    private int[][] animFrames;
    private int[][] indexTable;
    private Vector dialogLines;
    private int chapter;
    private int categoryIndex;
    private int costAmount;
    private String[] categoryNames = {"素材", "补品", "礼品", "技能"};
    private int animPhase;
    private int alpha;
    private int firstSlotItem;
    private int bonus;
    private boolean isDirty;
    private int currentId;
    private int cellIndex;
    private Vector effects2;
    private int maxSkillLevel = 15;
    private String[] scrollImageNames = {"scroll.png"};
    private Image[] images2;
    private Image bigImage;
    private AnimationPlayer[] animations;
    private int heroIndex;
    private int commandCursor;
    private int itemSelection;
    private int maxMp;
    private int battleWinner;
    private boolean battleOver;
    private String[] battleOptions = {"攻击", "技能", "物品", "逃跑"};
    private Vector actingUnits;
    private int animSpeed;
    private boolean babyVisible;
    private int babyY;
    private int babyIndex;
    private boolean dialogVisible;
    private boolean atPathEnd;
    private Vector textLines;
    private int currentLine;
    private int cameraX;
    private int linesOnPage;
    private int linesPerPage;
    private Image cursorImage;
    private String overlayName;
    private int charDelay;
    private int damageDealt;
    private int subMenuIndex;
    private String[] menuTitles;
    private int lastSelected;
    private MidiPlayer loader;
    private int dialogChoice;
    private int menuCursor;
    private String[] optionLabels;
    private int flashTimer;
    private int mapCursorY;
    private short[][] collisionMap;
    private short[][] choiceTable;
    private boolean canSave;
    private int branchIndex;
    private int[] enemyIds;
    private int activeActor;
    private int currentScriptId;
    private int commandIndex;
    private int nextIndex;
    private SmsPayScreen audio;
    private int expMultiplier;
    private boolean finished;
    private boolean hasItems;
    private String[] soundNames;

    // One frame: handle input, update and draw the current screen.
    protected final void paint(Graphics g) {
        // Any exception ends the frame here and is swallowed. The sleep and the repaint request at
        // the end of the try are then skipped for that frame.
        try {
            long t0 = System.currentTimeMillis();
            g.setFont(GameFonts.DEFAULT_FONT);
            // keys held before this frame's changes are applied
            int held = this.keyState;
            // Each bit set in changedKeys flips the held state of that key. The mask is cleared so
            // a change is applied only once.
            this.keyState ^= this.changedKeys;
            this.changedKeys = 0;
            // Presses are taken and cleared in one step, so each press is handled by exactly one
            // frame.
            int k = this.pressedKeys;
            this.pressedKeys = 0;
            // A handler below may switch phase. Update and draw then run only while mode still
            // equals phase, so a frame that changes screen skips both and the new screen starts on
            // the next frame.
            this.mode = this.phase;
            switch (this.mode) {
            case 4:
                this.handleKey4(k);
                break;
            case 5:
                if ((countFlagBits(k) & 1) != 0 || (countFlagBits(k) & 2) != 0) {
                    this.dialogChoice = (this.dialogChoice == 0) ? 1 : 0;
                } else if ((countFlagBits(k) & 32) != 0 || (countFlagBits(k) & 16) != 0) {
                    this.loader.setEnabled(this.dialogChoice);
                    this.saveScore();
                    this.initMenu();
                }
                break;
            case 6:
                if ((countFlagBits(k) & 4) != 0) {
                    if (this.listOffset > 0) {
                        this.listOffset -= 9;
                        this.pageIndex--;
                    }
                } else if ((countFlagBits(k) & 8) != 0) {
                    if (this.listOffset + 9 < this.itemList.size()) {
                        this.listOffset += 9;
                        this.pageIndex++;
                    }
                } else if ((countFlagBits(k) & 64) != 0) {
                    this.initMenu();
                }
                break;
            case 8:
                // This runs only while no script is loaded. A start step in the state for 4 is put
                // back to the state for 0. When actor.x[4] is 1, it gets state 8 if reversed, else
                // the state for 0.
                if (this.collisionMap == null) {
                    if (this.gameData.store.start.state == this.gameData.store.start.getStateFor(4)) {
                        Step start = this.gameData.store.start;
                        start.state = this.gameData.store.start.getStateFor(0);
                    } else if (this.gameData.store.start.actor.x[4] == 1) {
                        Step start = this.gameData.store.start;
                        start.state = this.gameData.store.start.reversed ? 8
                                : this.gameData.store.start.getStateFor(0);
                    }
                }
                if (this.dialogLines != null) {
                    this.handleAction(k);
                } else if (!this.dialogVisible) {
                    // Only one direction is taken per frame, in the order up, down, left, right.
                    // Each moves stepY or stepX by stepSize. Left and right share state 7 and
                    // differ only in direction.
                    if (this.collisionMap == null) {
                        if ((countFlagBits(held) & 4) != 0) {
                            this.gameData.store.start.state = 5;
                            this.gameData.store.start.direction = 0;
                            this.gameData.store.start.stepY -= this.gameData.store.start.stepSize;
                        } else if ((countFlagBits(held) & 8) != 0) {
                            this.gameData.store.start.state = 6;
                            this.gameData.store.start.direction = 1;
                            this.gameData.store.start.stepY += this.gameData.store.start.stepSize;
                        } else if ((countFlagBits(held) & 1) != 0) {
                            this.gameData.store.start.state = 7;
                            this.gameData.store.start.direction = 2;
                            this.gameData.store.start.stepX -= this.gameData.store.start.stepSize;
                        } else if ((countFlagBits(held) & 2) != 0) {
                            this.gameData.store.start.state = 7;
                            this.gameData.store.start.direction = 3;
                            this.gameData.store.start.stepX += this.gameData.store.start.stepSize;
                        } else if ((k & 1) != 0) {
                            this.exitToTitle();
                        } else if ((k & 2) != 0 || (k & 8) != 0 || (k & 128) != 0 || (k & 512) != 0
                                || (k & 1024) != 0) {
                            // these raw keys do nothing on the map
                        } else {
                            if ((countFlagBits(k) & 16) != 0) {
                                // Objects 1002 to 1006 are loot spots, and the done flag makes
                                // each pay out only once. Only 1002 to 1005 have a loot roll
                                // below.
                                if (this.currentId >= 1002 && this.currentId <= 1006) {
                                    CraftSlot item = (CraftSlot) this.mapObjects.elementAt(this.cellIndex);
                                    if (!item.done) {
                                        item.done = true;
                                        // The object is switched to state 1 only when its model
                                        // has more than one frame.
                                        if (item.step.model.x.length > 1) {
                                            item.state = 1;
                                        }
                                        String tip = "";
                                        int index = -1;
                                        // One roll in 1..100 picks a band of table rows for the
                                        // object type.
                                        int rnd = Draw.randomBetween(1, 100);
                                        switch (this.currentId) {
                                        case 1002:
                                            // For 1002 the bands are 40, 40 and the remaining 20:
                                            // rows 0-9, rows 10-19, then row 20 to the last row.
                                            // The table needs more than 20 rows.
                                            if (rnd <= 40) {
                                                index = Draw.randomBetween(0, 9);
                                            } else if (rnd <= 80) {
                                                index = Draw.randomBetween(10, 19);
                                            } else {
                                                index = Draw.randomBetween(20, this.indexTable.length - 1);
                                            }
                                            // Column 0 of a table row indexes itemNames. The count
                                            // is kept under the row index, not the name index.
                                            tip = "获得 " + this.itemNames[this.indexTable[index][0]];
                                            CounterTable.addCount(this.gameData.names, index, 1);
                                            break;
                                        case 1003:
                                            // For 1003 the bands are 50, 40 and 10 over
                                            // actorAttrs, with the same row ranges as 1002.
                                            if (rnd <= 50) {
                                                index = Draw.randomBetween(0, 9);
                                            } else if (rnd <= 90) {
                                                index = Draw.randomBetween(10, 19);
                                            } else {
                                                index = Draw.randomBetween(20, this.actorAttrs.length - 1);
                                            }
                                            tip = "获得 " + this.itemNames[this.actorAttrs[index][0]];
                                            CounterTable.addCount(this.gameData.values, index, 1);
                                            break;
                                        case 1004:
                                            // For 1004 a roll up to 10 gives row 0, 11-40 gives
                                            // rows 5-9, and 41-50 gives row 10 to length - 5.
                                            // Above 50, index stays -1 and nothing is given.
                                            if (rnd <= 10) {
                                                index = 0;
                                            } else if (rnd == 0) {
                                                index = Draw.randomBetween(2, 4);
                                            } else if (rnd <= 40) {
                                                index = Draw.randomBetween(5, 9);
                                            } else if (rnd <= 50) {
                                                index = Draw.randomBetween(10, this.hpTable.length - 5);
                                            }
                                            if (index >= 0) {
                                                tip = "获得 " + this.itemNames[this.hpTable[index][0]];
                                                CounterTable.addCount(this.gameData.tags, index, 1);
                                            } else {
                                                tip = "什么都没有！";
                                            }
                                            break;
                                        case 1005:
                                            // For 1005 the bands are 10, 30 and 30 over rows 0-2,
                                            // 3-5 and 6 to the end; above 70 there is no loot.
                                            // animFrames needs at least 7 rows.
                                            if (rnd <= 10) {
                                                index = Draw.randomBetween(0, 2);
                                            } else if (rnd <= 40) {
                                                index = Draw.randomBetween(3, 5);
                                            } else if (rnd <= 70) {
                                                index = Draw.randomBetween(6, this.animFrames.length - 1);
                                            }
                                            if (index >= 0) {
                                                tip = "获得 " + this.itemNames[this.animFrames[index][0]];
                                                CounterTable.addCount(this.gameData.flags, index, 1);
                                            } else {
                                                tip = "什么都没有！";
                                            }
                                            break;
                                        }
                                        this.addMessage(tip);
                                    }
                                } else {
                                    // For any other object a script is looked up, and a negative
                                    // id means there is nothing to run.
                                    int targetId = this.findTargetId();
                                    if (targetId >= 0) {
                                        this.loadScript(targetId);
                                    }
                                }
                            } else if ((countFlagBits(k) & 32) != 0) {
                                this.beginOptions();
                            } else if ((countFlagBits(k) & 64) != 0) {
                                this.beginMenu();
                            }
                        }
                    }
                } else if (!this.canSave) {
                    if ((countFlagBits(k) & 16) != 0) {
                        // The first confirm shows the whole page at once: every line is revealed
                        // and cameraX is set to the length of the last line.
                        if (this.currentLine < this.linesOnPage) {
                            this.currentLine = this.linesOnPage;
                            this.cameraX = this.textLines.elementAt(this.scrollOffset + this.currentLine - 1)
                                    .toString().length();
                        } else if (this.currentLine == this.linesOnPage) {
                            if (this.cameraX < this.textLines.elementAt(this.scrollOffset + this.currentLine - 1)
                                    .toString().length()) {
                                this.cameraX = this.textLines.elementAt(this.scrollOffset + this.currentLine - 1)
                                        .toString().length();
                            } else if (this.scrollOffset < this.textLines.size() - this.linesPerPage) {
                                // Turning a page moves by linesPerPage. The last page holds size %
                                // linesPerPage lines only when it is short: 7 lines at 3 per page
                                // give offsets 0, 3 and 6, and the last page has 1 line. 6 lines
                                // give two full pages.
                                this.scrollOffset += this.linesPerPage;
                                this.linesOnPage = this.scrollOffset + this.linesPerPage > this.textLines.size()
                                        ? this.textLines.size() % this.linesPerPage
                                        : this.linesPerPage;
                                // The reveal restarts at line 1, character 1 of the new page.
                                this.cameraX = 1;
                                this.currentLine = 1;
                                this.highlightDialogLines(this.scrollOffset, this.linesPerPage);
                            } else if (this.collisionMap[this.nextIndex - 1][1] == 4) {
                                // A pending choice table switches this text box into choice mode,
                                // which is the canSave branch below.
                                if (this.choiceTable != null) {
                                    this.branchIndex = 0;
                                    this.canSave = true;
                                } else if (this.collisionMap[this.nextIndex][1] == 4) {
                                    this.atPathEnd = true;
                                } else {
                                    this.dialogVisible = false;
                                    // After opcode 4, the script only jumps to column 0 of the
                                    // next row when that row's opcode is 58.
                                    if (this.collisionMap[this.nextIndex][1] == 58) {
                                        this.commandIndex = this.collisionMap[this.nextIndex][0];
                                    }
                                    if (this.currentScriptId == 1006) {
                                    }
                                }
                            } else if (this.collisionMap[this.nextIndex - 1][1] == 27) {
                                if (this.collisionMap[this.nextIndex][1] == 27) {
                                    this.atPathEnd = true;
                                } else {
                                    this.dialogVisible = false;
                                    this.commandIndex = this.collisionMap[this.nextIndex][0];
                                }
                            } else if (this.collisionMap[this.nextIndex - 1][1] == 62) {
                                // After opcode 62, the box stays up if the next command is either
                                // a 27 or a 4.
                                if ((this.collisionMap[this.nextIndex][1] == 27)
                                        || (this.collisionMap[this.nextIndex][1] == 4)) {
                                    this.atPathEnd = true;
                                } else {
                                    this.dialogVisible = false;
                                    this.commandIndex = this.collisionMap[this.nextIndex][0];
                                }
                            }
                        }
                    }
                } else if ((countFlagBits(k) & 4) != 0) {
                    // The choice cursor wraps at both ends of choiceTable.
                    this.branchIndex--;
                    if (this.branchIndex < 0) {
                        this.branchIndex = this.choiceTable.length - 1;
                    }
                } else if ((countFlagBits(k) & 8) != 0) {
                    this.branchIndex++;
                    if (this.branchIndex > this.choiceTable.length - 1) {
                        this.branchIndex = 0;
                    }
                } else if ((countFlagBits(k) & 16) != 0) {
                    // Column 1 of a choice row is the command index to continue from. All text and
                    // choice state is then cleared so the script resumes.
                    this.nextIndex = this.choiceTable[this.branchIndex][1];
                    this.commandIndex = this.collisionMap[this.nextIndex][0];
                    this.dialogVisible = false;
                    this.textLines = null;
                    this.canSave = false;
                    this.choiceTable = null;
                }
                break;
            case 9:
                // The up, down, left and right bits map to directions 0, 1, 2 and 3 for node
                // selection.
                if ((countFlagBits(k) & 4) != 0) {
                    this.selectNearestNode(0);
                } else if ((countFlagBits(k) & 8) != 0) {
                    this.selectNearestNode(1);
                } else if ((countFlagBits(k) & 1) != 0) {
                    this.selectNearestNode(2);
                } else if ((countFlagBits(k) & 2) != 0) {
                    this.selectNearestNode(3);
                } else if ((countFlagBits(k) & 32) != 0 || (countFlagBits(k) & 16) != 0) {
                    this.releaseMap();
                    // The layout is reloaded for gameData.count, starting at row 0 with animFrame
                    // -2. busy makes the target-8 loading branch use advanceLoadStep instead of
                    // loadStep.
                    this.tileGrid = getMapLayout(this.gameData.count);
                    this.animFrame2 = 0;
                    this.animFrame = -2;
                    this.battleType = this.tileGrid[this.animFrame2][0];
                    this.busy = true;
                    this.showMessage(8, null);
                }
                break;
            case 10:
                this.handleKey2(k);
                break;
            case 11:
                if ((countFlagBits(k) & 4) != 0) {
                    if (this.animPhase > 0) {
                        this.animPhase--;
                    } else if (this.scrollOffset > 0) {
                        this.scrollOffset--;
                    }
                } else if ((countFlagBits(k) & 8) != 0) {
                    if (this.animPhase < 3) {
                        this.animPhase++;
                    } else if (this.scrollOffset < this.getListByType(this.categoryIndex).size() / 2 - 4) {
                        this.scrollOffset++;
                    }
                } else if ((countFlagBits(k) & 1) != 0) {
                    // Categories can be switched only while browsing, which is costAmount -1. The
                    // craft (0) and pick (2) modes stay on their category.
                    if ((this.costAmount == -1) && (this.categoryIndex > 0)) {
                        this.categoryIndex--;
                        this.openFlowerList(this.categoryIndex);
                    }
                } else if ((countFlagBits(k) & 2) != 0) {
                    if ((this.costAmount == -1) && (this.categoryIndex < this.categoryNames.length - 1)) {
                        this.categoryIndex++;
                        this.openFlowerList(this.categoryIndex);
                    }
                } else if ((countFlagBits(k) & 64) != 0) {
                    // Back returns to the screen that opened this list: options when browsing, the
                    // craft screen for mode 0, the intro for mode 2.
                    if (this.costAmount == -1) {
                        this.beginOptions();
                    } else if (this.costAmount == 0) {
                        this.refreshCraftList(false);
                    } else if (this.costAmount == 2) {
                        this.activeActor = -1;
                        this.beginIntro();
                    }
                } else if (!((countFlagBits(k) & 32) == 0 && (countFlagBits(k) & 16) == 0)
                        && (this.animPhase + this.scrollOffset << 1) < this.getListByType(this.categoryIndex).size()) {
                    if (this.costAmount == 0) {
                        int itemId = Draw.valueAt(this.gameData.names, this.animPhase + this.scrollOffset << 1);
                        // An item already in either craft slot cannot be added again. alpha picks
                        // which slot receives the item: 0 is the first slot, 1 is the second.
                        if ((this.firstSlotItem != itemId) && (this.bonus != itemId)) {
                            if (this.alpha == 0) {
                                this.firstSlotItem = itemId;
                            } else {
                                this.bonus = itemId;
                            }
                            this.refreshCraftList(false);
                        }
                    } else if (this.costAmount == 2) {
                        this.activeActor = Draw.valueAt(this.gameData.tags, this.animPhase + this.scrollOffset
                                << 1);
                        // One of the chosen item is taken from tags before the intro starts.
                        CounterTable.subtractCount(this.gameData.tags, this.activeActor, 1);
                        this.beginIntro();
                    }
                }
                break;
            case 12:
                if (this.dialogLines != null) {
                    this.handleAction(k);
                } else if ((countFlagBits(k) & 4) != 0 || (countFlagBits(k) & 8) != 0) {
                    // Up or down toggles the active craft slot between 0 and 1.
                    this.alpha = (this.alpha == 0) ? 1 : 0;
                } else if ((countFlagBits(k) & 16) != 0) {
                    this.openPage(0, 0);
                } else if ((countFlagBits(k) & 32) != 0) {
                    // isDirty is cleared before the recipe lookup. Afterwards it picks the result
                    // table: when set, hpTable and tags; otherwise actorAttrs and values.
                    this.isDirty = false;
                    int recipe = this.findRecipeIndex();
                    if (recipe < 0) {
                        // A negative recipe with both slots filled still uses up the materials.
                        // With a slot empty, a different message is shown.
                        if ((this.firstSlotItem != -1) && (this.bonus != -1)) {
                            this.showDialog("合成失败\n素材消失", 2, 0, 127);
                        } else {
                            this.showDialog("合成失败\n素材不足", 2, 0, 127);
                        }
                    } else if (this.isDirty) {
                        this.showDialog("恭喜你哦\n获得" + this.itemNames[this.hpTable[recipe][0]], 2, 0, 127);
                        CounterTable.addCount(this.gameData.tags, recipe, 1);
                    } else {
                        this.showDialog("恭喜你哦\n获得" + this.itemNames[this.actorAttrs[recipe][0]], 2, 0, 127);
                        CounterTable.addCount(this.gameData.values, recipe, 1);
                    }
                    // Whatever sits in a slot is subtracted whether crafting succeeded or not. -1
                    // marks an empty slot, and both slots end up empty.
                    if (this.firstSlotItem != -1) {
                        CounterTable.subtractCount(this.gameData.names, this.firstSlotItem, 1);
                    }
                    if (this.bonus != -1) {
                        CounterTable.subtractCount(this.gameData.names, this.bonus, 1);
                    }
                    this.firstSlotItem = -1;
                    this.bonus = -1;
                } else if ((countFlagBits(k) & 64) != 0) {
                    this.firstSlotItem = -1;
                    this.bonus = -1;
                    this.beginIntro();
                }
                break;
            case 13:
                switch (this.battleState) {
                case 14:
                    this.moveHeroCursor(k);
                    break;
                case 15:
                    if ((countFlagBits(k) & 1) != 0) {
                        this.commandCursor--;
                        if (this.commandCursor < 0) {
                            this.commandCursor = this.battleOptions.length - 1;
                        }
                    } else if ((countFlagBits(k) & 2) != 0) {
                        this.commandCursor++;
                        if (this.commandCursor > this.battleOptions.length - 1) {
                            this.commandCursor = 0;
                        }
                    } else if ((countFlagBits(k) & 64) != 0) {
                        this.beginHeroSelect();
                    } else if (!((countFlagBits(k) & 32) == 0 && (countFlagBits(k) & 16) == 0)) {
                        Step step = this.gameData.store.getStep(this.heroIndex);
                        // The command index is appended to the acting step's params first. A
                        // target or item index is appended after it by the following screen.
                        step.params.addElement(String.valueOf(this.commandCursor));
                        switch (this.commandCursor) {
                        case 0:
                            this.openSquad(this.playerSprite);
                            break;
                        case 1:
                            this.enterSkillMenu();
                            break;
                        case 2:
                            this.enterItemMenu();
                            break;
                        case 3:
                            // Command 3 queues the step at once, with no target.
                            this.actingUnits.addElement(step);
                            this.resetStep();
                            break;
                        }
                    }
                    break;
                case 16:
                    this.handleKey3(k);
                    break;
                case 18:
                    if ((countFlagBits(k) & 4) != 0) {
                        if (this.itemSelection > 0) {
                            this.itemSelection--;
                        } else if (this.scrollOffset > 0) {
                            this.scrollOffset--;
                        }
                    } else if ((countFlagBits(k) & 8) != 0) {
                        if (this.itemSelection < 3) {
                            this.itemSelection++;
                        } else if (this.scrollOffset < this.getListByType(1).size() / 2 - 4) {
                            this.scrollOffset++;
                        }
                    } else if ((countFlagBits(k) & 64) != 0) {
                        this.enterEquipMode();
                    } else if (((countFlagBits(k) & 32) != 0 || (countFlagBits(k) & 16) != 0)
                            && !this.getListByType(1).isEmpty()) {
                        Step step = this.gameData.store.getStep(this.heroIndex);
                        int index = Draw.valueAt(this.getListByType(1), this.itemSelection + this.scrollOffset
                                << 1);
                        // The item index goes into params, and the target is then picked from
                        // gameData.store.
                        step.params.addElement(String.valueOf(index));
                        this.openSquad(this.gameData.store);
                    }
                    break;
                case 19:
                    if ((countFlagBits(k) & 4) != 0) {
                        if (this.maxMp > 0) {
                            this.maxMp--;
                        } else if (this.scrollOffset > 0) {
                            this.scrollOffset--;
                        }
                    } else if ((countFlagBits(k) & 8) != 0) {
                        if (this.maxMp < 3) {
                            this.maxMp++;
                            // A move past the last skill is undone. choices holds two slots per
                            // skill, so 5 slots allow rows 0 to 1 only.
                            if (this.maxMp + this.scrollOffset >= this.gameData.store.getStep(this.heroIndex).choices
                                    .size() / 2) {
                                this.maxMp--;
                            }
                        } else if (this.scrollOffset < this.gameData.store.getStep(this.heroIndex).choices.size() / 2
                                - 4) {
                            this.scrollOffset++;
                        }
                    } else if ((countFlagBits(k) & 64) != 0) {
                        this.enterEquipMode();
                    } else if (!(((countFlagBits(k) & 32) == 0) && ((countFlagBits(k) & 16) == 0))
                            && !this.gameData.store.getStep(this.heroIndex).choices.isEmpty()) {
                        Step step = this.gameData.store.getStep(this.heroIndex);
                        int index = Draw.valueAt(step.choices, this.maxMp + this.scrollOffset << 1);
                        step.params.addElement(String.valueOf(index));
                        // Column 2 of the skill row sets battleOver. Column 3 chooses the target
                        // side: 0 is playerSprite, anything else is gameData.store.
                        this.battleOver = this.animFrames[index][2] != 0;
                        this.openSquad(this.animFrames[index][3] == 0 ? this.playerSprite : this.gameData.store);
                    }
                    break;
                case 20:
                    // Input is ignored while babyY counts down one per frame. At 0 the image is
                    // unloaded and confirm is accepted again.
                    if (this.babyVisible) {
                        if ((this.babyY > 0)) {
                            this.babyY--;
                        } else {
                            ResourceCache.unloadImage("/baby" + this.babyIndex + ".png");
                            this.babyVisible = false;
                        }
                    } else if ((countFlagBits(k) & 32) != 0 || (countFlagBits(k) & 16) != 0) {
                        this.showMessage(22, null);
                    }
                    break;
                }
                break;
            case 24:
                if ((countFlagBits(k) & 4) != 0) {
                    this.subMenuIndex--;
                    if (this.subMenuIndex < 0) {
                        this.subMenuIndex = this.menuTitles.length - 1;
                    }
                } else if ((countFlagBits(k) & 8) != 0) {
                    this.subMenuIndex++;
                    if (this.subMenuIndex > this.menuTitles.length - 1) {
                        this.subMenuIndex = 0;
                    }
                } else if ((countFlagBits(k) & 32) != 0 || (countFlagBits(k) & 16) != 0) {
                    switch (this.subMenuIndex) {
                    case 0:
                        this.listOffset = 0;
                        this.itemList = this.buildDialogText(5, -1, 200);
                        this.pageIndex = 0;
                        // Pages of 10 entries, rounded up: 23 entries give 3 pages. Case 26 pages
                        // by the same 10.
                        this.pageCount = this.itemList.size() % 10 == 0 ? this.itemList.size() / 10 : this.itemList
                                .size() / 10 + 1;
                        this.setupScrollBar(223, 49, 209, this.pageCount);
                        this.phase = 26;
                        break;
                    case 1:
                        this.openPage(0, -1);
                        break;
                    case 2:
                        this.prepareOperateList(0);
                        this.chapter = 0;
                        this.scrollOffset = 0;
                        this.phase = 10;
                        break;
                    case 3:
                        this.exitToTitle();
                        break;
                    }
                } else if ((countFlagBits(k) & 64) != 0) {
                    this.beginIntro();
                }
                break;
            case 25:
                this.handleKey(k);
                break;
            case 26:
                if ((countFlagBits(k) & 4) != 0) {
                    if (this.listOffset > 0) {
                        this.listOffset -= 10;
                        this.pageIndex--;
                    }
                } else if ((countFlagBits(k) & 8) != 0) {
                    if (this.listOffset + 10 < this.itemList.size()) {
                        this.listOffset += 10;
                        this.pageIndex++;
                    }
                } else if ((countFlagBits(k) & 64) != 0) {
                    this.beginOptions();
                }
                break;
            case 27:
                if ((countFlagBits(k) & 4) != 0) {
                    // Every cursor move resets the detail text to its first page. Left and right
                    // then page that text by 4 lines.
                    if (this.lastSelected > 0) {
                        this.lastSelected--;
                    } else if (this.scrollOffset > 0) {
                        this.scrollOffset--;
                    }
                    this.listOffset = 0;
                } else if ((countFlagBits(k) & 8) != 0) {
                    if (this.lastSelected < 3) {
                        this.lastSelected++;
                    } else if (this.scrollOffset < this.gameData.pending.size() / 2 - 4) {
                        this.scrollOffset++;
                    }
                    this.listOffset = 0;
                } else if ((countFlagBits(k) & 1) != 0) {
                    if (this.itemList != null) {
                        if (this.listOffset > 0) {
                            this.listOffset -= 4;
                        }
                    }
                } else if ((countFlagBits(k) & 2) != 0) {
                    if (this.itemList != null) {
                        if (this.listOffset + 4 < this.itemList.size()) {
                            this.listOffset += 4;
                        }
                    }
                } else if ((countFlagBits(k) & 64) != 0) {
                    this.beginOptions();
                }
                break;
            case 28:
                if ((countFlagBits(k) & 4) != 0) {
                    if (this.listOffset > 0) {
                        this.listOffset -= 9;
                        this.pageIndex--;
                    }
                } else if ((countFlagBits(k) & 8) != 0) {
                    if (this.listOffset + 9 < this.itemList.size()) {
                        this.listOffset += 9;
                        this.pageIndex++;
                    }
                } else if ((countFlagBits(k) & 64) != 0) {
                    this.beginMenu();
                }
                break;
            case 29:
                if ((countFlagBits(k) & 1) != 0 || (countFlagBits(k) & 2) != 0) {
                    this.dialogChoice = (this.dialogChoice == 0) ? 1 : 0;
                } else if ((countFlagBits(k) & 32) != 0 || (countFlagBits(k) & 16) != 0) {
                    this.loader.setEnabled(this.dialogChoice);
                    this.saveScore();
                    this.beginMenu();
                }
                break;
            case 30:
                if ((countFlagBits(k) & 4) != 0) {
                    if (this.damageDealt > 0) {
                        this.damageDealt--;
                    } else if (this.scrollOffset > 0) {
                        this.scrollOffset--;
                    }
                } else if ((countFlagBits(k) & 8) != 0) {
                    if (this.damageDealt < 3) {
                        this.damageDealt++;
                    } else if (this.scrollOffset < this.gameData.items.size() / 2 - 4) {
                        this.scrollOffset++;
                    }
                } else if ((countFlagBits(k) & 64) != 0) {
                    this.beginIntro();
                } else if (!((countFlagBits(k) & 32) == 0 && (countFlagBits(k) & 16) == 0)) {
                    // Only slots inside the list and holding a value of 0 or more open a battle.
                    if (this.damageDealt + this.scrollOffset << 1 < this.gameData.items.size()) {
                        if (Draw.valueAt(this.gameData.items, this.damageDealt + this.scrollOffset << 1) >= 0) {
                            this.enemyIds = new int[1];
                            this.enemyIds[0] = Math.abs(Draw.valueAt(this.gameData.items, this.damageDealt
                                    + this.scrollOffset << 1));
                            int HP1 = this.actorStats[this.enemyIds[0]][7];
                            int HP2 = this.actorStats[this.enemyIds[0]][9];
                            int HP3 = this.actorStats[this.enemyIds[0]][11];
                            // battleWinner is set to the index of the strictly largest of columns
                            // 7, 9 and 11. With a tie for the top value it keeps its previous
                            // value.
                            if ((HP1 > HP2) && (HP1 > HP3)) {
                                this.battleWinner = 0;
                            }
                            if ((HP2 > HP1) && (HP2 > HP3)) {
                                this.battleWinner = 1;
                            }
                            if ((HP3 > HP1) && (HP3 > HP2)) {
                                this.battleWinner = 2;
                            }
                            this.showMessage(13, null);
                        }
                    }
                }
                break;
            case 31:
                if ((countFlagBits(k) & 4) != 0) {
                    if (this.listOffset > 0) {
                        this.listOffset -= 9;
                        this.pageIndex--;
                    }
                } else if ((countFlagBits(k) & 8) != 0) {
                    if (this.listOffset + 9 < this.itemList.size()) {
                        this.listOffset += 9;
                        this.pageIndex++;
                    }
                } else if ((countFlagBits(k) & 64) != 0) {
                    this.beginMenu();
                }
                break;
            case 32:
                if ((countFlagBits(k) & 4) != 0) {
                    if (this.pageIndex == 0) {
                        // flashTimer wraps within 0..50, and mapCursorY below wraps within 0..12.
                        this.flashTimer--;
                        if (this.flashTimer < 0) {
                            this.flashTimer = 50;
                        }
                    } else {
                        this.mapCursorY--;
                        if (this.mapCursorY < 0) {
                            this.mapCursorY = 12;
                        }
                    }
                } else if ((countFlagBits(k) & 8) != 0) {
                    if (this.pageIndex == 0) {
                        this.flashTimer++;
                        if (this.flashTimer > 50) {
                            this.flashTimer = 0;
                        }
                    } else {
                        this.mapCursorY++;
                        if (this.mapCursorY > 12) {
                            this.mapCursorY = 0;
                        }
                    }
                } else if ((countFlagBits(k) & 1) != 0) {
                    // Adding 2 before the modulo keeps the result non-negative: from page 0 the
                    // page becomes 1, not -1.
                    int prev =
                            this.pageIndex - 1;
                    this.pageIndex = (prev + 2) % 2;
                } else if ((countFlagBits(k) & 2) != 0) {
                    this.pageIndex = (this.pageIndex + 1) % 2;
                } else if ((countFlagBits(k) & 64) != 0) {
                    this.beginIntro();
                } else if (!((countFlagBits(k) & 32) == 0 && (countFlagBits(k) & 16) == 0)) {
                    int delta = this.flashTimer - this.cycleCount;
                    // Worked example: flashTimer 5, cycleCount 3, mapCursorY 4, mapTileY 1 and a
                    // column 1 value of 7 give delta 2, then (24 + 4 - 1) * 12 - 7 = 317.
                    this.addTime(((delta * 12 + this.mapCursorY - this.mapTileY) * 12 - this.collisionMap2[this.activeIndex][1]));
                    this.gameData.count = 0;
                    // Unlike the node map, this reload starts from count 0 at layout row 1 with
                    // animFrame 0.
                    this.tileGrid = getMapLayout(this.gameData.count);
                    this.animFrame2 = 1;
                    this.animFrame = 0;
                    this.battleType = this.tileGrid[this.animFrame2][0];
                    this.busy = true;
                    this.showMessage(8, null);
                }
                break;
            case 33:
                if ((countFlagBits(k) & 4) != 0) {
                    this.menuCursor--;
                    if (this.menuCursor < 0) {
                        this.menuCursor = this.optionLabels.length - 1;
                    }
                } else if ((countFlagBits(k) & 8) != 0) {
                    this.menuCursor++;
                    if (this.menuCursor > this.optionLabels.length - 1) {
                        this.menuCursor = 0;
                    }
                } else if ((countFlagBits(k) & 32) != 0 || (countFlagBits(k) & 16) != 0) {
                    switch (this.menuCursor) {
                    case 0:
                        // Without hasItems the pay screen opens in place of the list. Otherwise
                        // the list is paged 9 at a time, rounded up.
                        if (!this.hasItems) {
                            this.audio.show(GameMidlet.instance, this.soundNames[6], 3, this.finished);
                            break;
                        }
                        this.listOffset = 0;
                        this.itemList = this.buildDialogText(10, -1, 190);
                        this.pageIndex = 0;
                        this.pageCount = this.itemList.size() % 9 == 0 ? this.itemList.size() / 9 : this.itemList.size()
                                / 9 + 1;
                        this.setupScrollBar(223, 49, 209, this.pageCount);
                        this.phase = 31;
                        break;
                    case 1:
                        // Entries 1 and 2 open their screen only while expMultiplier is below 16
                        // and finished is false; entry 3 always opens.
                        if (this.expMultiplier < 16) {
                            this.audio.show(GameMidlet.instance, this.soundNames[8], 4, this.finished);
                        }
                        break;
                    case 2:
                        if (!this.finished) {
                            this.audio.show(GameMidlet.instance, this.soundNames[10], 5, this.finished);
                        }
                        break;
                    case 3:
                        this.audio.show(GameMidlet.instance, this.soundNames[14], 7, false);
                        break;
                    }
                } else if ((countFlagBits(k) & 64) != 0) {
                    this.beginMenu();
                }
            }
            if (this.mode == this.phase) {
                switch (this.mode) {
                case 0:
                    // Phase 0 is the loader, and loadTarget picks which loading step runs each
                    // frame.
                    switch (this.loadTarget) {
                    case 4:
                        this.loadResources();
                        break;
                    case 8:
                        if (this.busy) {
                            this.advanceLoadStep(true);
                        } else {
                            this.loadStep();
                        }
                        break;
                    case 13:
                        this.prepareBattle();
                        break;
                    case 22:
                        this.exitBattle();
                        break;
                    }
                    break;
                case 8:
                    this.updateMap();
                    break;
                case 9:
                    this.updateScene();
                    break;
                case 11:
                    if (this.getListByType(this.categoryIndex).isEmpty()) {
                        this.itemList = null;
                    } else if (this.animPhase + this.scrollOffset << 1 >= this.getListByType(this.categoryIndex).size()) {
                        this.itemList = null;
                    } else {
                        this.itemList = this
                                .buildDialogText(this.categoryIndex, Draw.valueAt(this
                                        .getListByType(this.categoryIndex), this.animPhase + this.scrollOffset << 1),
                                        200);
                    }
                    break;
                case 13:
                    switch (this.battleState) {
                    case 17:
                        // Queued units act one at a time from the head of actingUnits. Only when
                        // the queue is empty does the turn advance, until animSpeed reaches the
                        // playerSprite count.
                        if (this.actingUnits.isEmpty()) {
                            if (this.animSpeed < this.playerSprite.count()) {
                                this.advanceTurn();
                            } else {
                                // A new round of hero selection starts from the position of
                                // store.start in the step list.
                                this.heroIndex = this.gameData.store.steps.indexOf(this.gameData.store.start);
                                this.beginHeroSelect();
                            }
                        } else {
                            this.updateUnit((Step) this.actingUnits.firstElement());
                        }
                        break;
                    case 18:
                        if (this.gameData.values.isEmpty()) {
                            this.itemList = null;
                        } else {
                            this.itemList = this.buildDialogText(1, Draw.valueAt(this.gameData.values,
                                    this.itemSelection + this.scrollOffset << 1), 170);
                        }
                        break;
                    case 19:
                        if (this.gameData.store.getStep(this.heroIndex).choices.isEmpty()) {
                            this.itemList = null;
                        } else {
                            this.itemList = this.buildDialogText(3, Draw.valueAt(this.gameData.store.getStep(
                                    this.heroIndex).choices, this.maxMp + this.scrollOffset << 1), 216);
                        }
                        break;
                    case 21:
                        // Each pass adds one step's item and moves animSpeed on to the next step.
                        // Beyond step 2 nothing is added, but resetStep still runs.
                        switch (this.animSpeed) {
                        case 0:
                            this.addItemToBag(this.playerSprite.getStep(0));
                            this.animSpeed++;
                            break;
                        case 1:
                            this.addItemToBag(this.playerSprite.getStep(1));
                            this.animSpeed++;
                            break;
                        case 2:
                            this.addItemToBag(this.playerSprite.getStep(2));
                            this.animSpeed++;
                            break;
                        }
                        this.resetStep();
                        break;
                    }
                    // play(-1) is called on every battle frame, whatever the battle state.
                    this.loader.play(-1);
                    break;
                case 23:
                    // Above 3, charDelay is a countdown to leaving this screen. Set to 20, it
                    // gives 17 frames, about 1.2 s at 70 ms each, before reaching 3.
                    if (this.charDelay > 3) {
                        this.charDelay--;
                        if (this.charDelay == 3) {
                            if (this.cursorImage != null) {
                                ResourceCache.unloadImage("/" + this.overlayName);
                                this.cursorImage = null;
                                // Only overlays whose name starts with "over" lead to message 4;
                                // the others return to the intro.
                                if (this.overlayName.substring(0, 4).equals("over")) {
                                    this.showMessage(4, null);
                                } else {
                                    this.beginIntro();
                                }
                            } else {
                                this.beginIntro();
                            }
                        }
                    } else if ((this.currentLine == this.linesOnPage) && (this.cameraX == this.textLines
                            .elementAt(this.scrollOffset + this.currentLine - 1).toString().length())) {
                        if (this.scrollOffset < this.textLines.size() - this.linesPerPage) {
                            // Unlike paging by key, the automatic scroll moves one line at a time.
                            this.scrollOffset++;
                            this.linesOnPage = this.scrollOffset + this.linesPerPage > this.textLines.size() ? this.textLines
                                    .size()
                                    % this.linesPerPage : this.linesPerPage;
                            this.cameraX = 1;
                            this.highlightDialogLines(this.scrollOffset, this.linesPerPage);
                        } else {
                            this.charDelay = 20;
                        }
                    }
                    break;
                case 27:
                    if (this.gameData.pending.isEmpty()) {
                        this.itemList = null;
                    } else if (this.lastSelected + this.scrollOffset << 1 >= this.gameData.pending.size()) {
                        this.itemList = null;
                    } else {
                        this.itemList = this
                                .buildDialogText(6, Draw.valueAt(this.gameData.pending, this.lastSelected
                                        + this.scrollOffset
                                        << 1), 210);
                    }
                    break;
                case 32:
                    if (this.collisionMap != null) {
                        this.runScript();
                    }
                    break;
                default:
                }
            }
            if (this.mode == this.phase) {
                switch (this.mode) {
                case 0:
                    this.drawHud(g);
                    break;
                case 1:
                    this.paintLoading(g);
                    break;
                case 4:
                    this.paintMenu(g);
                    break;
                case 5:
                    this.drawTextBox(g);
                    break;
                case 6:
                    this.paintPetList(g);
                    break;
                case 8:
                    g.setColor(0);
                    // The map view assumes a fixed 240 x 320 screen.
                    g.fillRect(0, 0, 240, 320);
                    // A flash fills the screen with flashColor for exactly one frame and then
                    // clears itself.
                    if (this.confirmed) {
                        g.setColor(this.flashColor);
                        g.fillRect(0, 0, 240, 320);
                        this.confirmed = false;
                    } else {
                        this.backdrop.drawLayer(g, this.backdrop.tiles.length - 1);
                        this.drawSprites(g);
                        this.drawDialog2(g);
                        if ((!(this.effects2 == null)) && (!this.effects2.isEmpty())) {
                            this.animations[0].model.draw(g, 120, 160, false, false, 30);
                            // Anchor 17 is HCENTER | TOP, so the text is centred on x 120.
                            Draw.drawOutlinedString(g, this.effects2.firstElement().toString(),
                                    120, 263, 17, 0, -1);
                            // Each queued message stays up for 16 frames as the counter runs from
                            // 15 to 0. It is then removed and the counter reset for the next
                            // message.
                            if (this.maxSkillLevel <= 0) {
                                this.maxSkillLevel = 15;
                                this.effects2.removeElementAt(0);
                            } else {
                                this.maxSkillLevel--;
                            }
                        }
                        // The left and right halves of images2[9] are drawn as two separate bands.
                        Draw.drawRegionClipped(g, this.images2[9], 0, 0, this.images2[9].getWidth() / 2, this.images2[9]
                                .getHeight(), 0, 33, 315, 33);
                        Draw.drawRegionClipped(g, this.images2[9], this.images2[9].getWidth() / 2, 0, this.images2[9]
                                .getWidth() / 2, this.images2[9].getHeight(), 0, 207,
                                315, 33);
                        this.drawDialog(g);
                        this.paintFlash(g);
                        this.drawTimeDial(g);
                        if (this.bigImage != null) {
                            // Anchor 20 is TOP | LEFT, so the image covers the screen from the
                            // origin.
                            g.drawImage(this.bigImage, 0, 0, 20);
                        }
                    }
                    break;
                case 9:
                    this.paintScene(g);
                    break;
                case 10:
                    this.drawOperateList(g);
                    break;
                case 11:
                    this.drawItemPanel(g);
                    break;
                case 12:
                    this.drawCombineScreen(g);
                    break;
                case 13:
                    this.drawState(g);
                    break;
                case 23:
                    this.paintTextScroll(g);
                    break;
                case 24:
                    this.drawOptions(g);
                    break;
                case 25:
                    this.drawMenu(g);
                    break;
                case 26:
                    this.paintList(g);
                    break;
                case 27:
                    this.paintFlowerPage(g);
                    break;
                case 28:
                    this.drawSaveScreen(g);
                    break;
                case 29:
                    this.drawSoundScreen(g);
                    break;
                case 30:
                    this.paintFlowerBook(g);
                    break;
                case 31:
                    this.drawListScreen(g);
                    break;
                case 32:
                    this.drawDatePanel(g);
                    break;
                case 33:
                    this.drawOptionMenu(g);
                    break;
                default:
                }
            }
            // Frames are paced to at least 70 ms, so the loop runs at most about 14 frames a
            // second. A frame that already took 70 ms or more goes straight on with no sleep.
            long remaining = 70L - (System.currentTimeMillis() - t0);
            if (remaining > 0L) {
                Thread.sleep(remaining);
            }
            // The next frame comes only from this request. paint must reach it for the loop to
            // keep running.
            this.repaint();
        } catch (Exception ignored) {
        }
    }
}
