package com.pridara.basic;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.CraftSlot;
import unnamed.CounterTable;
import unnamed.AnimationPlayer;
import unnamed.AnimationController;
import unnamed.Step;
import unnamed.StepChain;
import unnamed.ResultListener;
import unnamed.Draw;

/**
 * phase selects the menu screen, and frameCounter selects the battle sub-state, both drawn on a
 * 240x320 canvas.
 */
public final class GameData extends Canvas implements ResultListener {

    private int delayTimer;
    private int menuIndex;
    private int phase;
    private int frameCounter;
    private int loadStep;
    private Vector itemList;
    private int pageIndex;
    private int listTop;
    private CounterTable gameData;
    private CraftSlot[] craftSlots;
    private StepChain playerSprite;
    private Vector messageQueue;
    private int offsetX;
    private int offsetY;
    private int targetX;
    private int targetY;
    private boolean paused;
    private int dialogIndex;
    private int dialogLine;
    private int[][] hpTable;
    private int[][] actorStats;
    private int[][] actorAttrs;
    private int[][] skillTable;
    private boolean active;

    private boolean confirmed2;
    //物品名
    private String[] itemNames;
    private int expMultiplier;
    private boolean finished;
    private int animPhase;
    //物品表格
    private int[][] indexTable;
    //选择位置
    private int categoryIndex;
    private int costAmount;
    private int mapCursorY;
    /**
     * The order here is the category index used by categoryIndex and costAmount.
     */
    private String[] categoryNames = {"素材", "补品", "礼品", "技能"};
    private int alpha;
    private int firstSlotItem;
    private int bonus;

    private boolean isDirty;
    private int animTick;
    private Image[] images2;
    private AnimationPlayer[] animations;
    private AnimationPlayer frameSet;
    private int heroIndex;
    private int mpBarWidth;
    private int fontWidth;
    //背景
    private AnimationPlayer battleFile;


    private Image babyImage;
    private AnimationPlayer[] actionButtons;
    private boolean battleOver;
    /**
     * This index matches the fontWidth cursor of the action menu.
     */
    private String[] battleOptions = {"攻击", "技能", "物品", "逃跑"};
    private StepChain currentParty;
    private int animSpeed;


    private int battleState;
    private boolean babyVisible;
    private String currentStage;
    private Vector displayList;

    private int hitCount;

    private String[] headerLabels;
    private int menuCursor;
    private String[] optionLabels;
    private int chapter;
    private int scrollOffset;
    private int flashTimer;

    /**
     * displayList holds (id, count) pairs, so visible row r = chapter + scrollOffset has its id at
     * 2r and its count at 2r+1. For example, chapter 2 and scrollOffset 1 give row 3, with the id
     * at 6 and the count at 7. chapter is the cursor within the four visible rows, and
     * scrollOffset only moves once chapter hits 0 or 3.
     */
    private void handleKey2(int i) { if ((countFlagBits(i) & 4) != 0) { if (chapter > 0) { chapter--; } else if (scrollOffset > 0) { scrollOffset--; } } else if ((countFlagBits(i) & 8) != 0) { if (chapter < 3) { chapter++; } else { if (scrollOffset < (displayList.size() / 2) - 4) { scrollOffset++; } } } else if ((countFlagBits(i) & 1) != 0 || (countFlagBits(i) & 2) != 0) { buildSortedList(hitCount == 0 ? 1 : 0); } else if ((countFlagBits(i) & 64) != 0) { beginOptions(); } else if ((countFlagBits(i) & 32) != 0 || (countFlagBits(i) & 16) != 0) { if (displayList.isEmpty()) return; if ((((chapter + scrollOffset) << 1) + 1) > displayList.size() - 1) return; if (Draw.intAt(displayList, ((chapter + scrollOffset) << 1) + 1) == 0) return; for (int i2 = 0; i2 < gameData.store.steps.size(); i2++) { if (Draw.intAt(displayList, (chapter + scrollOffset) << 1) == gameData.store.getStep(i2).itemId) { removeUnit(gameData.store, gameData.store.getStep(i2)); return; } } if (gameData.store.steps.size() < 3) { addUnit(gameData.store, Draw.intAt(displayList, (chapter + scrollOffset) << 1), false); ((Step) gameData.store.steps.lastElement()).stats[9] = Math.abs(Draw.intAt(displayList, ((chapter + scrollOffset) << 1) + 1)); } } }

/**
 * The icon cell is 33 pixels wide inside images2[5], chosen by i2 (0, 1 or 2). i2 is 2 when the
 * row's id is already in gameData.store, and 0 when a store member differs and the row's count is
 * zero. Rows with a zero count are drawn grey. The detail lines show abs(count)/stat 13, then
 * stats 7, 9 and 11 of the row under the cursor.
 */
private void drawOperateList(Graphics graphics) { Draw.clearScreen(graphics, 0, 0, 240, 320, 3829182); animations[0].model.drawFrame(graphics, 120, 160, false, false, 9); animations[0].model.drawFrame(graphics, 120 + (102 * hitCount), 160, false, false, 10); animations[0].model.drawFrame(graphics, 120, 160 + (35 * chapter), false, false, 11); for (int i = scrollOffset; i < scrollOffset + 4; i++) { if ((i << 1) < displayList.size()) { Draw.drawOutlinedString(graphics, itemNames[actorStats[Draw.intAt(displayList, i << 1)][0]], 90, 50 + ((i - scrollOffset) * 35), 17, Draw.intAt(displayList, (i << 1) + 1) == 0 ? 8947848 : 0, -1); int i2 = 1; int i3 = 0; while (true) { int i4 = i3; StepChain store; if (i4 < (store = gameData.store).steps.size()) { if (Draw.intAt(displayList, i << 1) == gameData.store.getStep(i4).itemId) { i2 = 2; break; } else if (Draw.intAt(displayList, (i << 1) + 1) == 0) { i2 = 0; break; } else { i3++; } } else { break; } } Draw.drawRegionClipped(graphics, images2[5], (i2 * 33), 0, 33, images2[5].getHeight(), 0, 200, 51 + ((i - scrollOffset) * 35), 24); } } for (int i5 = 0; i5 < headerLabels.length; i5++) { Draw.drawOutlinedString(graphics, headerLabels[i5], 69 + (i5 * 102), 14, 17, 0, -1); } if ((chapter + scrollOffset) << 1 < displayList.size()) { graphics.setColor(16777215); Draw.drawOutlinedString(graphics, new StringBuffer().append(Math.abs(Draw.intAt(displayList, ((chapter + scrollOffset) << 1) + 1))).append("/").append(actorStats[Draw.intAt(displayList, (chapter + scrollOffset) << 1)][13]).toString(), 70, 200, 20, 16777215, -1); Draw.drawOutlinedString(graphics, new StringBuffer().append("").append(actorStats[Draw.intAt(displayList, (chapter + scrollOffset) << 1)][7]).toString(), 70, 222, 20, 16777215, -1); Draw.drawOutlinedString(graphics, new StringBuffer().append("").append(actorStats[Draw.intAt(displayList, (chapter + scrollOffset) << 1)][9]).toString(), 70, 244, 20, 16777215, -1); Draw.drawOutlinedString(graphics, new StringBuffer().append("").append(actorStats[Draw.intAt(displayList, (chapter + scrollOffset) << 1)][11]).toString(), 70, 266, 20, 16777215, -1); } drawRibbonDot(graphics, images2[4], chapter + scrollOffset, 4); Draw.drawTwoStrings(graphics, "操作", "返回", 33, 315, 174, 16777215, -1); }

    // displayList holds (item id, count) pairs, sorted by stat 7 (mode 0) or stat 9 (mode 1)
private void buildSortedList(int i) { chapter = 0; scrollOffset = 0; if (displayList == null) { displayList = new Vector(); } else { displayList.removeAllElements(); } hitCount = i; for (int i2 = 0; i2 < gameData.events.size(); i2 += 2) { int intAt = Draw.intAt(gameData.events, i2); switch (hitCount) { case 0: if (actorStats[intAt][7] > actorStats[intAt][9]) { if (displayList.isEmpty()) { displayList.addElement(String.valueOf(intAt)); displayList.addElement(gameData.events.elementAt(i2 + 1)); } else { for (int i3 = 0; i3 < displayList.size(); i3 += 2) { if (actorStats[intAt][7] > actorStats[Draw.intAt(displayList, i3)][7]) { displayList.insertElementAt(gameData.events.elementAt(i2 + 1), i3); displayList.insertElementAt(String.valueOf(intAt), i3); break; } else if (i3 + 2 >= displayList.size()) { displayList.addElement(String.valueOf(intAt)); displayList.addElement(gameData.events.elementAt(i2 + 1)); break; } } } } break; case 1: if (actorStats[intAt][9] > actorStats[intAt][7]) { if (displayList.isEmpty()) { displayList.addElement(String.valueOf(intAt)); displayList.addElement(gameData.events.elementAt(i2 + 1)); } else { for (int i4 = 0; i4 < displayList.size(); i4 += 2) { if (actorStats[intAt][9] > actorStats[Draw.intAt(displayList, i4)][9]) { displayList.insertElementAt(gameData.events.elementAt(i2 + 1), i4); displayList.insertElementAt(String.valueOf(intAt), i4); break; } else if (i4 + 2 >= displayList.size()) { displayList.addElement(String.valueOf(intAt)); displayList.addElement(gameData.events.elementAt(i2 + 1)); break; } } } } break; } } setRibbon(223, 49, 100, displayList.size() / 2); }

/**
 * categoryIndex picks the list to show. costAmount fixes the tab mode that drawItemPanel reads.
 */
private void openPage(int i, int i2) { categoryIndex = i; costAmount = i2; openFlowerList(categoryIndex); phase = 11; }

	/**
	 * costAmount -1 shows all four category tabs. Any other value shows only
	 * categoryNames[costAmount]. With costAmount 0, items already placed in either craft slot are
	 * greyed out.
	 */
	private void drawItemPanel(Graphics graphics) { Draw.clearScreen(graphics, 0, 0, 240, 320, 3829182); animations[0].model.drawFrame(graphics, 120, 160, false, false, costAmount == -1 ? 5 : 6); if (costAmount == -1) { animations[0].model.drawFrame(graphics, 120 + (categoryIndex * 51), 160, false, false, 7); } animations[0].model.drawFrame(graphics, 120, 160 + (35 * animPhase), false, false, 8); if (costAmount == -1) { for (int i = 0; i < categoryNames.length; i++) { Draw.drawOutlinedString(graphics, categoryNames[i], 43 + (i * 51), 14, 17, 0, -1); } } else { Draw.drawOutlinedString(graphics, categoryNames[costAmount], 43, 14, 17, 0, -1); } if (!getListByType(categoryIndex).isEmpty()) { for (int i2 = scrollOffset; i2 < scrollOffset + 4; i2++) { if ((i2 << 1) < getListByType(categoryIndex).size()) { int intAt = Draw.intAt(getListByType(categoryIndex), i2 << 1); int i3 = 0; if (costAmount == 0 && (firstSlotItem == intAt || bonus == intAt)) { i3 = 8947848; } Draw.drawOutlinedString(graphics, itemNames[getTableValue(categoryIndex, intAt, 0)], 90, 50 + ((i2 - scrollOffset) * 35), 17, i3, -1); Draw.drawOutlinedString(graphics, new StringBuffer().append("X").append(Math.abs(Draw.intAt(getListByType(categoryIndex), (i2 << 1) + 1))).toString(), 190, 50 + ((i2 - scrollOffset) * 35), 24, i3, -1); } } } drawRibbonDot(graphics, images2[4], animPhase + scrollOffset, 4); drawList(graphics, itemList, 5, 20, 201, 22, categoryIndex, 16777215); Draw.drawTwoStrings(graphics, "确定", "返回", 33, 315, 174, 16777215, -1); }

	/**
	 * Option 1 is greyed once expMultiplier reaches 16. Option 2 is grey when finished and red
	 * otherwise.
	 */
	private void drawOptionMenu(Graphics graphics) { Draw.clearScreen(graphics, 0, 0, 240, 320, 3829182); animations[0].model.drawFrame(graphics, 120, 160, false, false, 0); animations[0].model.drawFrame(graphics, 120, 160 + (45 * menuCursor), false, false, 1); for (int i = 0; i < optionLabels.length; i++) { Draw.drawOutlinedString(graphics, optionLabels[i], 120, 82 + (i * 45), 17, i == 1 && expMultiplier >= 16 ? 8947848 : i == 2 && finished ? 8947848 : i == 2 ? 16711680 : 0, -1); } Draw.drawTwoStrings(graphics, "确定", "返回", 33, 315, 174, 16777215, -1); }

/**
 * animations[3] advances one frame per paint, so its speed follows the repaint rate. flashTimer is
 * shown as the year and mapCursorY as the month.
 */
private void drawDatePanel(Graphics graphics) { Draw.clearScreen(graphics, 0, 0, 240, 320, 3829182); animations[0].model.drawFrame(graphics, 120, 160, false, false, 29); animations[3].model.drawFrame(graphics, 80 + (60 * pageIndex), 140, false, false, animations[3].state[0]); AnimationController.advanceFrame(animations[3], -1, false); Draw.drawOutlinedString(graphics, new StringBuffer().append(flashTimer).append("").toString(), 80, 150, 17, 16777215, -1); Draw.drawOutlinedString(graphics, "年", 100, 150, 17, 16777215, -1); Draw.drawOutlinedString(graphics, new StringBuffer().append(mapCursorY).append("").toString(), 140, 150, 17, 16777215, -1); Draw.drawOutlinedString(graphics, "月", 160, 150, 17, 16777215, -1); Draw.drawTwoStrings(graphics, "确定", "返回", 43, 206, 154, 16777215, -1); }

/**
 * This shows nine rows per page, with pageIndex marked on the ribbon. It has no confirm label.
 */
private void drawListScreen(Graphics graphics) { Draw.clearScreen(graphics, 0, 0, 240, 320, 3829182); animations[0].model.drawFrame(graphics, 120, 160, false, false, 4); drawList(graphics, itemList, 9, 18, 50, 25, 7, 0); drawRibbonDot(graphics, images2[4], pageIndex, 9); Draw.drawTwoStrings(graphics, null, "返回", 33, 315, 174, 16777215, -1); }

/**
 * Passing true empties both craft slots (-1 means empty) and puts the cursor back on the first
 * slot. Passing false keeps the current picks.
 */
private void refreshCraftList(boolean z) { if (z) { alpha = 0; firstSlotItem = -1; bonus = -1; } phase = 12; }

	/**
	 * Each slot is drawn only when it holds an index into indexTable. The slot cursor moves 81
	 * pixels per step.
	 */
	private void drawCombineScreen(Graphics graphics) { Draw.clearScreen(graphics, 0, 0, 240, 320, 3829182); animations[0].model.drawFrame(graphics, 120, 160, false, false, 14); animations[0].model.drawFrame(graphics, 120, 160 + (81 * alpha), false, false, 15); if (firstSlotItem >= 0) { Draw.drawOutlinedString(graphics, itemNames[indexTable[firstSlotItem][0]], 120, 43, 17, 16777215, -1); } if (bonus >= 0) { Draw.drawOutlinedString(graphics, itemNames[indexTable[bonus][0]], 120, 124, 17, 16777215, -1); } Draw.drawTwoStrings(graphics, "合成", "返回", 33, 315, 174, 16777215, -1); drawDialog2(graphics); }

	/**
	 * An unordered pair of slots is matched against actorAttrs columns 2 and 3 first, then against
	 * hpTable columns 3 and 4. The last five hpTable rows are never tried. isDirty is set only on
	 * an hpTable match, so the same return value indexes a different table depending on that flag.
	 * This method never clears isDirty. It returns -1 when neither table matches.
	 */
	private int findRecipeIndex() { for (int i = 0; i < actorAttrs.length; i++) { if (actorAttrs[i][2] == firstSlotItem && actorAttrs[i][3] == bonus) { return i; } if (actorAttrs[i][3] == firstSlotItem && actorAttrs[i][2] == bonus) { return i; } } for (int i2 = 0; i2 < hpTable.length - 5; i2++) { if (hpTable[i2][3] == firstSlotItem && hpTable[i2][4] == bonus) { isDirty = true; return i2; } if (hpTable[i2][4] == firstSlotItem && hpTable[i2][3] == bonus) { isDirty = true; return i2; } } return -1; }

	/**
	 * frameCounter 14 to 19 each draw one battle sub-screen on top of the background and sprites.
	 * Only 20 falls through to the result screen. That screen shows babyImage full-screen when
	 * babyVisible is set, otherwise victory or defeat with the experience from modes 0 to 2.
	 */
	private void drawState(Graphics graphics) { if (battleFile != null) { AnimationController.setAnimation(0, battleFile); battleFile.model.drawFrame(graphics, 120, 160, false, false, battleFile.state[0]); AnimationController.advanceFrame(battleFile, -1, false); } drawSprites(graphics); switch (frameCounter) { case 14: drawCell(graphics, gameData.store.getStep(heroIndex)); return; case 15: actionButtons[0].model.drawFrame(graphics, 120, 160, false, false, 0); actionButtons[0].model.drawFrame(graphics, 120 + (fontWidth * 58), 160, false, false, 1); for (int i = 0; i < battleOptions.length; i++) { Draw.drawOutlinedString(graphics, battleOptions[i], 33 + (58 * i), 296, 17, 16777215, -1); } return; case 16: drawCell(graphics, currentParty.getStep(mpBarWidth)); return; case 17: return; case 18: drawItemMenu(graphics); return; case 19: drawSkillMenu(graphics); return; case 20: break; default: return; } if (babyVisible) { if (babyImage != null) { graphics.drawImage(babyImage, 0, 0, 20); } } else { graphics.setColor(0); graphics.fillRect(0, 0, 240, 320); animations[0].model.drawFrame(graphics, 120, 160, false, false, 33); Draw.drawOutlinedString(graphics, new StringBuffer().append("战斗").append(active ? "胜利" : "失败").toString(), 120, 70, 33, 16777215, -1); Draw.drawOutlinedString(graphics, new StringBuffer().append("获得").append(getExperienceForMode(0)).append("武斗经验").toString(), 120, 100, 17, 16777215, -1); Draw.drawOutlinedString(graphics, new StringBuffer().append("获得").append(getExperienceForMode(1)).append("文斗经验").toString(), 120, 130, 17, 16777215, -1); Draw.drawOutlinedString(graphics, new StringBuffer().append("获得").append(getExperienceForMode(2)).append("魅力经验").toString(), 120, 160, 17, 16777215, -1); if (currentStage != null) { Draw.drawOutlinedString(graphics, currentStage, 120, 190, 17, 16777215, -1); } } }

	/**
	 * When no hero has an empty task left, every hero's actions are cleared and clearAllLists runs
	 * instead of opening the selection.
	 */
	private void beginHeroSelect() { if (playerSprite.steps.isEmpty()) { setActive(true); return; } int i; if (!isTaskEmpty(gameData.store.getStep(heroIndex))) { i = -1; for (int i3 = 0; i3 < gameData.store.steps.size(); i3++) { if (isTaskEmpty(gameData.store.getStep(i3))) { heroIndex = i3; i = heroIndex; break; } } } else { i = heroIndex; } if (i < 0) { for (int i2 = 0; i2 < gameData.store.steps.size(); i2++) { ((Step) gameData.store.steps.elementAt(i2)).actions.removeAllElements(); } animSpeed = 0; clearAllLists(); return; } gameData.store.getStep(heroIndex).selected = true; frameCounter = 14; }

/**
 * Both loops skip heroes whose task is not empty and wrap around the party. They always stop,
 * because beginHeroSelect only sets frameCounter 14 once the hero at heroIndex has an empty task,
 * so the search at worst comes back to that hero. Key bit 64 is ignored here. Bit 32 or 16
 * confirms the hero.
 */
private void moveHeroCursor(int i) { if ((countFlagBits(i) & 4) != 0 || (countFlagBits(i) & 1) != 0) { do { gameData.store.getStep(heroIndex).selected = false; heroIndex--; if (heroIndex < 0) { heroIndex = gameData.store.steps.size() - 1; } } while (!isTaskEmpty(gameData.store.getStep(heroIndex))); gameData.store.getStep(heroIndex).selected = true; } else if ((countFlagBits(i) & 8) == 0 && (countFlagBits(i) & 2) == 0) { if ((countFlagBits(i) & 64) != 0 || ((countFlagBits(i) & 32) == 0 && (countFlagBits(i) & 16) == 0)) return; gameData.store.getStep(heroIndex).selected = false; enterEquipMode(); } else { do { gameData.store.getStep(heroIndex).selected = false; heroIndex++; if (heroIndex > gameData.store.steps.size() - 1) { heroIndex = 0; } } while (!isTaskEmpty(gameData.store.getStep(heroIndex))); gameData.store.getStep(heroIndex).selected = true; } }

	/**
	 * fontWidth is the cursor over battleOptions and moves the highlight 58 pixels per option. The
	 * hero's earlier actions are dropped before a new one is picked.
	 */
	private void enterEquipMode() { currentParty = null; fontWidth = 0; gameData.store.getStep(heroIndex).actions.removeAllElements(); frameCounter = 15; }

	/**
	 * After battleOver every member of the party is marked selected. Otherwise only member 0 is
	 * marked, and mpBarWidth acts as the cursor.
	 */
	private void openSquad(StepChain party) { currentParty = party; if (!battleOver) { mpBarWidth = 0; currentParty.getStep(mpBarWidth).selected = true; } else { for (int i = 0; i < currentParty.steps.size(); i++) { currentParty.getStep(i).selected = true; } } frameCounter = 16; }

}
