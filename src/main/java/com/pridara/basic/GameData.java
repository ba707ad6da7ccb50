package com.pridara.basic;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.Actor;
import unnamed.AnimationController;
import unnamed.CraftSlot;
import unnamed.FrameDataReader;
import unnamed.MenuItem;
import unnamed.OwnedItem;
import unnamed.SmsMessage;
import unnamed.Storage;
import unnamed.WorldMapEffect;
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

    private int loadPercent;
    private int loadStep;
    private int exp;
    public static short viewOriginX;
    public static short viewOriginY;
    private int focusX;
    private int focusY;
    private int shakeX;
    private int shakeY;
    private int shakeTime;
    private int critRate;
    private int dialSpeedBase = 48;
    private int dialX;
    private int dialWidth;
    private int dialHeight;
    private int[][] actorConfig;
    private Image background;
    private WorldMapEffect[] effects;
    private String loadedImageName;
    private int delayFrames;
    private int dialogColor;
    private int dialogX;
    private int dialogY;
    private String speakerName;
    private boolean confirmQuit;
    private int[] questStates;
    private int[] counters;
    private Vector savedIds;
    private int gameMenuCursor;
    private String[] gameMenuLabels;
    private String[] bgmFiles;
    private static String[] texts;
    private boolean active;
    private int mpBarWidth;
    //背景
    private AnimationPlayer battleFile;


    private Image babyImage;
    private AnimationPlayer[] actionButtons;
    private StepChain currentParty;
    private String currentStage;
    private Vector displayList;

    private int hitCount;

    private String[] headerLabels;
  private int fontHeight;
  private Image[] barImages;
  private int eventIndex;
  private int lastDamage;
  private boolean autoBattle;
   private int dialogIndex;
   private int cursorRow;
   private int cursorCol;
   private int ribbonSteps;
   private Image[] images;
   private AnimationPlayer[] menuFiles;
   private int experience;
   private String[] classNames;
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
	private static byte[] menuCodes = {14, 31, 37, 21, 44, 42, 19, 57, 39, 64};	// 城镇坐标(x, y)
	private int dialogKind;
	private int popupY;
	private int dialogAction;
	private String[] imageNames = new String[] {
		"num1.png", "num2.png", "timeB.png", "timeF.png", "scroll.png", "font.png",
		"face0.png", "face1.png", "face2.png", "button.png" };
	private String[] animNames = new String[] { "menuP.dat", "arr.dat", "storyB.dat", "select.dat" };
	private String introText;
	private String versionPrefix;
	private String contactText;
	private MenuItem[] items;
	private boolean[] flags;

	// 获取对话框文字
	private final static int DIALOG_LEVELUP = 2;
	private final static int DIALOG_ERROR3 = 3;
	private final static int DIALOG_SHOP = 5;					// 属性
	
	private final static int DIALOG_PASSWORD = 6;		
	private final static int DIALOG_BRIEF = 7;	
	private final static int DIALOG_QUESTION = 8;
	private final static int DIALOG_VERSION = 9;
	private final static int DIALOG_RUNONTIME = 10;
	private String[] menuFileNames = {"menuM.dat"};
	private String[] bloodImageNames = {"blood.png", "face0.png", "face1.png", "face2.png"};
	private String[] menuBfileNames = {"menuB.dat"};
	private int[] deadUnitIds;
	private String[] stockNames;
	private byte[] stockCounts;
	private Vector stockList;

  private int hourBranch;

  private int colCount;
	/** 切换帧 */
	private int				transitionFrame;
	/** 镜头移动速度 */
	private int				cameraSpeedX;
	private int				cameraSpeedY;
	/** 闪屏可用颜色：黑、白、红 */
	private static final int[]	FLASH_COLORS = {0, 16777215, 16711680};
	private short[]			pendingParams;
	private boolean			isMuted;
	/** 需要还原脚本的 ID */
	private int				scriptResumeId;
	/** 需要还原脚本的指令位置 */
	private int				opResumeIdx;
	/** 是否需要还原脚本的执行 */
	private boolean			scriptNeedResumed;
    private int[] itemTable;

    /** The number every purchase's text messages go to. */
    private static final String SMS_NUMBER = "10660000";

    public GameData() {
        setFullScreenMode(true);
        this.loader = new MidiPlayer();
        int sound = 0;
        try {
            if (Storage.exists(1)) {
                sound = new DataInputStream(new ByteArrayInputStream(Storage.load(1))).readInt();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        this.loader.setEnabled(sound);
        // One purchase per action that onResult grants, in action order.
        String[] goods = {"剧情一", "剧情二", "剧情三", "合成表", "经验加倍", "完整版", "复活", "快速升级"};
        this.items = new MenuItem[goods.length];
        this.soundNames = new String[goods.length << 1];
        for (int i = 0; i < goods.length; i++) {
            this.items[i] = new MenuItem(i, SMS_NUMBER, "GM" + i, i == 5 ? 2 : 1, "确认购买" + goods[i] + "？");
            this.soundNames[i << 1] = "开启" + goods[i] + "需发送短信，是否购买？";
            this.soundNames[(i << 1) + 1] = goods[i];
        }
        this.audio = new SmsPayScreen(this);
        this.audio.setOwner(this);
        this.flags = new boolean[3];
        this.expMultiplier = 1;
        this.itemTable = new int[] {85, 99};
        this.mainMenuNames = new String[] {"新游戏", "继续游戏", "更多游戏", "声音", "帮助", "关于", "退出"};
        this.menuTitles = new String[] {"属性", "物品", "队伍", "任务"};
        this.gameMenuLabels = new String[] {"继续游戏", "保存进度", "游戏帮助", "声音设置", "商城", "返回标题"};
        this.optionLabels = new String[] {"合成表", "经验加倍", "完整版", "快速升级"};
        this.headerLabels = new String[] {"武力", "智力"};
        this.bgmFiles = new String[] {"title.mid", "map.mid", "battle.mid", "end.mid"};
        this.classNames = new String[] {"花魁", "花仙", "花童"};
        this.loadingImageNames = new String[] {"logo.png"};
        this.introText = "游戏简介：\n寻访百花，结识伙伴。\n收集素材，合成补品与礼品。\n完成任务，结交知己。\n花名册中的花可以切磋。\n时间流逝，花期各异。\n";
        this.versionPrefix = "版本：";
        this.contactText = "\n感谢游玩";
        this.stockNames = new String[] {};
        this.stockCounts = new byte[] {};
        this.stockList = new Vector();
        this.loadImages();
    }

    // One frame: handle input, update and draw the current screen.
    protected final void paint(Graphics g) {
        // Any exception ends the frame here and is swallowed. The sleep is then skipped for that
        // frame, and the catch asks for the next one.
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
                // back to the state for 0. When animation.state[4] is 1, it gets state 8 if active, else
                // the state for 0.
                if (this.collisionMap == null) {
                    if (this.gameData.store.start.frame == this.gameData.store.start.adjustIndex(4)) {
                        Step start = this.gameData.store.start;
                        start.frame = this.gameData.store.start.adjustIndex(0);
                    } else if (this.gameData.store.start.animation.state[4] == 1) {
                        Step start = this.gameData.store.start;
                        start.frame = this.gameData.store.start.active ? 8
                                : this.gameData.store.start.adjustIndex(0);
                    }
                }
                if (this.dialogLines != null) {
                    this.handleAction(k);
                } else if (!this.dialogVisible) {
                    // Only one direction is taken per frame, in the order up, down, left, right.
                    // Each moves dy or dx by flag. Left and right share state 7 and
                    // differ only in direction.
                    if (this.collisionMap == null) {
                        if ((countFlagBits(held) & 4) != 0) {
                            this.gameData.store.start.frame = 5;
                            this.gameData.store.start.type = 0;
                            this.gameData.store.start.dy -= this.gameData.store.start.flag;
                        } else if ((countFlagBits(held) & 8) != 0) {
                            this.gameData.store.start.frame = 6;
                            this.gameData.store.start.type = 1;
                            this.gameData.store.start.dy += this.gameData.store.start.flag;
                        } else if ((countFlagBits(held) & 1) != 0) {
                            this.gameData.store.start.frame = 7;
                            this.gameData.store.start.type = 2;
                            this.gameData.store.start.dx -= this.gameData.store.start.flag;
                        } else if ((countFlagBits(held) & 2) != 0) {
                            this.gameData.store.start.frame = 7;
                            this.gameData.store.start.type = 3;
                            this.gameData.store.start.dx += this.gameData.store.start.flag;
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
                                        if (item.animation.model.frameCounts.length > 1) {
                                            item.frame = 1;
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
                        int itemId = Draw.intAt(this.gameData.names, this.animPhase + this.scrollOffset << 1);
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
                        this.activeActor = Draw.intAt(this.gameData.tags, this.animPhase + this.scrollOffset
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
                        if (this.itemSelection < 3 && this.itemSelection + 1 < this.getListByType(1).size() / 2) {
                            this.itemSelection++;
                        } else if (this.scrollOffset < this.getListByType(1).size() / 2 - 4) {
                            this.scrollOffset++;
                        }
                    } else if ((countFlagBits(k) & 64) != 0) {
                        this.enterEquipMode();
                    } else if (((countFlagBits(k) & 32) != 0 || (countFlagBits(k) & 16) != 0)
                            && !this.getListByType(1).isEmpty()) {
                        Step step = this.gameData.store.getStep(this.heroIndex);
                        int index = Draw.intAt(this.getListByType(1), this.itemSelection + this.scrollOffset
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
                        int index = Draw.intAt(step.choices, this.maxMp + this.scrollOffset << 1);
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
                        if (Draw.intAt(this.gameData.items, this.damageDealt + this.scrollOffset << 1) >= 0) {
                            this.enemyIds = new int[1];
                            this.enemyIds[0] = Math.abs(Draw.intAt(this.gameData.items, this.damageDealt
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
                                .buildDialogText(this.categoryIndex, Draw.intAt(this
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
                            this.itemList = this.buildDialogText(1, Draw.intAt(this.gameData.values,
                                    this.itemSelection + this.scrollOffset << 1), 170);
                        }
                        break;
                    case 19:
                        if (this.gameData.store.getStep(this.heroIndex).choices.isEmpty()) {
                            this.itemList = null;
                        } else {
                            this.itemList = this.buildDialogText(3, Draw.intAt(this.gameData.store.getStep(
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
                                .buildDialogText(6, Draw.intAt(this.gameData.pending, this.lastSelected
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
            // The next frame comes only from this request, or the one in the catch below.
            this.repaint();
        } catch (Exception ignored) {
            this.repaint();
        }
    }


    private void showMessage(int nextState, String message) {
        loadTarget = nextState;
        loadPercent = 0;
        loadStep = 0;
        exp = 0;
        itemList = Draw.wrapText("加载中...", 220, GameFonts.DEFAULT_FONT);
        // The loading animation is created once and reused by later loads.
        if (frameSet == null) {
            frameSet = new AnimationPlayer("loadAni.dat");
        }
        phase = 0;
    }

    private void drawHud(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        if (frameSet != null) {
            AnimationController.setAnimation(0, frameSet);
            frameSet.model.draw(graphics, 120, 280, false, false, frameSet.state[0]);
            AnimationController.advanceFrame(frameSet, -1, false);
        }
        // The lines are stacked 2 font heights apart around y 160. With 2 lines and a 16-pixel
        // font they land at y 128 and 160.
        for (int i1 = 0; i1 < itemList.size(); i1++) {
            Draw.drawOutlinedString(graphics, itemList.elementAt(i1).toString(), 120,
                    160 - itemList.size() * GameFonts.DEFAULT_FONT.getHeight() + (i1 * GameFonts.DEFAULT_FONT.getHeight() << 1), 17, 16777215, -1);
        }
        Draw.drawOutlinedString(graphics, loadPercent + "%", 120, 312, 33, 16777215, -1);
        // progress bar with two highlight lines
        graphics.setColor(16104960);
        // Bar width scales 0–100% to 0–240 pixels, so 50% fills 120 pixels. The two highlight
        // lines sit at y 314 and 319.
        graphics.fillRect(0, 314, loadPercent * 240 / 100, 6);
        graphics.setColor(16739840);
        for (int i1 = 0; i1 < 2; i1++) {
            graphics.fillRect(0, 314 + i1 * 5, loadPercent * 240 / 100, 1);
        }
    }

    private void beginIntro() {
        confirmQuit = false;
        phase = 8;
    }

    private void updateMap() throws IOException {
        if (collisionMap == null) {
            // Checked before the goals, so this script wins when both conditions hold.
            if (attackPower >= 7213) {
                loader.setResource("/mid/" + bgmFiles[3]);
                loadScript(9003);
                return;
            }
            boolean allGoalsMet = true;
            // gameData.items holds pairs, and only the first value of each pair is tested. An empty
            // vector leaves allGoalsMet true, so script 9004 starts at once.
            for (int i2 = 0; i2 < gameData.items.size(); i2 += 2) {
                if (Draw.intAt(gameData.items, i2) < 0) {
                    allGoalsMet = false;
                    break;
                }
            }
            if (allGoalsMet) {
                loader.setResource("/mid/" + bgmFiles[3]);
                loadScript(9004);
                return;
            }
        } else {
            if (delayFrames > 0) {
                delayFrames--;
                return;
            }
            // The cached image is released before the pending-event check, so it is freed even on
            // frames that then wait for events.
            if (bigImage != null) {
                ResourceCache.unloadImage("/" + loadedImageName);
                bigImage = null;
            }
            if (effects2 != null && !effects2.isEmpty()) {
                return;
            }
            runScript();
        }
        // Called every frame, which restarts music stopped by beginMenu; the early returns above
        // skip this and the whole camera update.
        loader.play(-1);
        Actor leader = gameData.store.start;
        // The leader is tested in screen coordinates against a zone starting at y 0. Once inside,
        // the flag clears only on a frame outside the zone while critRate equals
        // dialSpeedBase.
        if (Draw.intersects(leader.x - viewOriginX, leader.y - viewOriginY, dialWidth, dialHeight << 1, dialX, 0, dialWidth, dialHeight << 1)) {
            confirmed2 = true;
        } else if (critRate == dialSpeedBase) {
            confirmed2 = false;
        }
        if (sprites != null) {
            for (int i1 = 0; i1 < sprites.length; i1++) {
                if (sprites[i1] != null) {
                    sprites[i1].update(collisionMap, gameData.store.start.x, gameData.store.start.y);
                }
            }
        }
        // Outside scripts the non-party mapObjects and the leader are animated; during scripts they
        // are only updated. StepChain members are skipped because gameData.store.update moves them.
        if (collisionMap == null) {
            for (int i1 = 0; i1 < mapObjects.size(); i1++) {
                Actor actor = (Actor) mapObjects.elementAt(i1);
                if (!gameData.store.steps.contains(actor)) {
                    resolveSpriteCollision(actor, actor.type, true);
                    actor.move(collisionMap);
                }
            }
            resolveSpriteCollision(gameData.store.start, gameData.store.start.type, true);
        } else {
            for (int i1 = 0; i1 < mapObjects.size(); i1++) {
                Actor actor = (Actor) mapObjects.elementAt(i1);
                if (!gameData.store.steps.contains(actor)) {
                    actor.move(collisionMap);
                }
            }
        }
        gameData.store.update(collisionMap);
        // During scripts the camera keeps whatever focus the script set.
        if (collisionMap == null) {
            focusX = gameData.store.start.x;
            focusY = gameData.store.start.y;
            findNearestTarget();
        }
        // screen shake on odd frames
        int viewX = focusX + (shakeTime % 2 == 1 ? Draw.randomBetween(-shakeX, shakeX) : 0);
        int viewY = focusY + (shakeTime % 2 == 1 ? Draw.randomBetween(-shakeY, shakeY) : 0);
        // center small maps, otherwise clamp the camera to the map bounds
        if (backdrop.mapWidth < 240) {
            backdrop.offsetX = (short) (120 - backdrop.mapWidth / 2);
            viewOriginX = (short) -backdrop.offsetX;
        } else {
            // The camera keeps the focus at the screen center, clamped to [0, mapWidth - 240]. For
            // example, 30 columns of 16 pixels allow a viewOriginX of at most 240.
            viewOriginX = (short) (viewX - 120);
            if (viewOriginX < 0) {
                viewOriginX = 0;
            } else if (viewOriginX > backdrop.columns * backdrop.tileWidth - 240) {
                viewOriginX = (short) (backdrop.columns * backdrop.tileWidth - 240);
            }
            backdrop.offsetX = (short) -viewOriginX;
        }
        if (backdrop.mapHeight < 320) {
            backdrop.offsetY = (short) (160 - backdrop.mapHeight / 2);
            viewOriginY = (short) -backdrop.offsetY;
        } else {
            viewOriginY = (short) (viewY - 160);
            if (viewOriginY < 0) {
                viewOriginY = 0;
            } else if (viewOriginY > backdrop.rows * backdrop.tileHeight - 320) {
                viewOriginY = (short) (backdrop.rows * backdrop.tileHeight - 320);
            }
            backdrop.offsetY = (short) -viewOriginY;
        }
        // Decremented after use, so a shake lasts shakeTime frames with an offset on every other
        // one.
        if (shakeTime > 0) {
            shakeTime--;
        }
    }

    private void drawDialog(Graphics graphics) {
        if (dialogVisible && textLines != null) {
            animations[0].model.draw(graphics, 120, 160, false, false, 25);
            graphics.setColor(dialogColor);
            // A line is drawn only while it is on the current page, exists in textLines and has
            // already been revealed.
            for (int line = scrollOffset; line < scrollOffset + linesPerPage && line <= textLines.size() - 1 && line - scrollOffset < currentLine; line++) {
                String text;
                if (line < scrollOffset + currentLine - 1) {
                    text = textLines.elementAt(line).toString();
                } else {
                    // the last visible line is typed out one character at a time
                    text = textLines.elementAt(line).toString().substring(0, cameraX);
                }
                for (int i1 = 0; i1 < text.length(); i1++) {
                    // The markers switch between highlight and white and are not drawn themselves.
                    if (text.charAt(i1) == '<') {
                        graphics.setColor(16772864);
                    } else if (text.charAt(i1) == '>') {
                        graphics.setColor(16777215);
                    } else {
                        graphics.drawChar(text.charAt(i1), dialogX + GameFonts.DEFAULT_FONT.substringWidth(text, 0, i1), dialogY + (line - scrollOffset) * 18, 20);
                    }
                }
            }
            // The last revealed line grows one character per frame; when it is complete, the next
            // line is revealed starting at one character, up to linesOnPage.
            if (cameraX < textLines.elementAt(scrollOffset + currentLine - 1).toString().length()) {
                cameraX++;
            } else if (currentLine < linesOnPage) {
                cameraX = 1;
                currentLine++;
            }
            if (speakerName != null) {
                // This speaker name always uses portrait id 0, whatever currentId holds. A
                // negative result means no portrait is drawn.
                int portrait = toActionType(speakerName.equals("皇帝") ? 0 : currentId, true);
                if (portrait >= 0) {
                    graphics.drawImage(images2[portrait], 0, 231, 36);
                }
                animations[0].model.draw(graphics, 120, 160, false, false, 24);
                Draw.drawOutlinedString(graphics, speakerName, 44, 231, 17, 0, -1);
            }
            if (canSave) {
                // Choices are drawn upward from the last one at y 254, 29 pixels apart. The first
                // value of each choice indexes texts.
                for (int i1 = choiceTable.length - 1; i1 >= 0; i1--) {
                    animations[0].model.draw(graphics, 169, 254 + (i1 - (choiceTable.length - 1)) * 29, false, false, 26);
                    Draw.drawOutlinedString(graphics, texts[choiceTable[i1][0]], 169, 248 + (i1 - (choiceTable.length - 1)) * 29, 33,
                            branchIndex == i1 ? 16711680 : 16777215, -1);
                }
            }
        }
    }

    private int findTargetId() {
        // A speaker id of -1 or 1000 and up has no talk target.
        if (currentId != -1 && currentId < 1000) {
            // gameData.pending holds pairs whose first value is a quest index. A quest whose column 3
            // is this speaker returns column 5, and column 12 equal to 2 also records the speaker
            // in counters.
            for (int i1 = 0; i1 < gameData.pending.size(); i1 += 2) {
                int quest = Draw.intAt(gameData.pending, i1);
                if (actorConfig[quest][3] == currentId) {
                    if (actorConfig[quest][12] == 2) {
                        counters[quest] = currentId;
                    }
                    return actorConfig[quest][5];
                }
            }
            // A quest is offered only if it has no record, column 2 is this speaker, its state is
            // -1, and its column-6 prerequisite is -1 or has state -2.
            for (int i1 = 0; i1 < actorConfig.length; i1++) {
                if (!gameData.pending.contains(String.valueOf(i1)) && actorConfig[i1][2] == currentId && questStates[i1] == -1
                        && (actorConfig[i1][6] == -1 || questStates[actorConfig[i1][6]] == -2)) {
                    return actorConfig[i1][4];
                }
            }
            return currentId;
        }
        return -1;
    }

    private void highlightDialogLines(int start, int count) {
        // Only the first marker found on the page sets the color. If no marker appears,
        // dialogColor keeps its previous value.
        for (int line = start; line < start + count && line <= textLines.size() - 1; line++) {
            String text = textLines.elementAt(line).toString();
            boolean found = false;
            for (int i1 = 0; i1 < text.length(); i1++) {
                if (text.charAt(i1) == '<') {
                    dialogColor = 16777215;
                    found = true;
                    break;
                }
                if (text.charAt(i1) == '>') {
                    dialogColor = 16711680;
                    found = true;
                    break;
                }
            }
            if (found) {
                return;
            }
        }
    }

    private void beginOptions() {
        subMenuIndex = 0;
        phase = 24;
    }

    private void drawOptions(Graphics graphics) {
        Draw.clearScreen(graphics, 0, 0, 240, 320, 3829182);
        animations[0].model.draw(graphics, 120, 160, false, false, 0);
        // The cursor highlight moves 45 pixels per entry, matching the label spacing below.
        animations[0].model.draw(graphics, 120, 160 + subMenuIndex * 45, false, false, 1);
        for (int i1 = 0; i1 < menuTitles.length; i1++) {
            Draw.drawOutlinedString(graphics, menuTitles[i1], 120, 82 + i1 * 45, 17, 0, -1);
        }
        Draw.drawTwoStrings(graphics, "确定", "返回", 33, 315, 174, 16777215, -1);
    }

    private void beginMenu() {
        gameMenuCursor = 0;
        loader.stop();
        phase = 25;
    }

    private void handleKey(int key) {
        // Bit 4 moves the cursor back and bit 8 moves it forward, both wrapping around. Bits 0x20
        // or 0x10 confirm the entry and bit 0x40 resumes the game.
        if ((countFlagBits(key) & 4) != 0) {
            if (--gameMenuCursor < 0) {
                gameMenuCursor = gameMenuLabels.length - 1;
                return;
            }
        } else if ((countFlagBits(key) & 8) != 0) {
            if (++gameMenuCursor > gameMenuLabels.length - 1) {
                gameMenuCursor = 0;
                return;
            }
        } else {
            if ((countFlagBits(key) & 0x20) != 0 || (countFlagBits(key) & 0x10) != 0) {
                switch (gameMenuCursor) {
                    case 0:
                        beginIntro();
                        return;
                    case 1:
                        // The byte order written here is the save format; a loader must read the
                        // fields in exactly this sequence. Any exception abandons the save without
                        // resuming, so the menu stays open.
                        try {
                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            DataOutputStream out = new DataOutputStream(stream);
                            out.writeInt(attackPower);
                            if (tileGrid == null) {
                                out.writeBoolean(false);
                            } else {
                                out.writeBoolean(true);
                                out.writeInt(tileGrid.length);
                                // Only the first row's length is written, so the grid must be
                                // rectangular for the written counts to describe the bytes that
                                // follow.
                                out.writeInt(tileGrid[0].length);
                                for (int i2 = 0; i2 < tileGrid.length; i2++) {
                                    for (int i3 = 0; i3 < tileGrid[i2].length; i3++) {
                                        out.writeByte(tileGrid[i2][i3]);
                                    }
                                }
                            }
                            out.writeInt(gameData.count);
                            out.writeInt(animFrame2);
                            out.writeInt(animFrame);
                            out.writeInt(battleType);
                            out.writeInt(gameData.store.start.type);
                            out.writeInt(gameData.store.start.x);
                            out.writeInt(gameData.store.start.y);
                            out.writeInt(gameData.store.start.frame);
                            out.writeInt(gameData.names.size());
                            for (int i2 = 0; i2 < gameData.names.size(); i2++) {
                                out.writeUTF(gameData.names.elementAt(i2).toString());
                            }
                            out.writeInt(gameData.values.size());
                            for (int i2 = 0; i2 < gameData.values.size(); i2++) {
                                out.writeUTF(gameData.values.elementAt(i2).toString());
                            }
                            out.writeInt(gameData.flags.size());
                            for (int i2 = 0; i2 < gameData.flags.size(); i2++) {
                                out.writeUTF(gameData.flags.elementAt(i2).toString());
                            }
                            out.writeInt(gameData.tags.size());
                            for (int i2 = 0; i2 < gameData.tags.size(); i2++) {
                                out.writeUTF(gameData.tags.elementAt(i2).toString());
                            }
                            out.writeInt(gameData.events.size());
                            for (int i2 = 0; i2 < gameData.events.size(); i2++) {
                                out.writeUTF(gameData.events.elementAt(i2).toString());
                            }
                            out.writeInt(gameData.items.size());
                            for (int i2 = 0; i2 < gameData.items.size(); i2++) {
                                out.writeUTF(gameData.items.elementAt(i2).toString());
                            }
                            out.writeInt(gameData.links.size());
                            for (int i2 = 0; i2 < gameData.links.size(); i2++) {
                                out.writeUTF(gameData.links.elementAt(i2).toString());
                            }
                            out.writeInt(gameData.pending.size());
                            for (int i2 = 0; i2 < gameData.pending.size(); i2++) {
                                out.writeUTF(gameData.pending.elementAt(i2).toString());
                            }
                            out.writeInt(savedIds.size());
                            for (int i2 = 0; i2 < savedIds.size(); i2++) {
                                // Every element of savedIds must be an Integer or this cast
                                // throws and the save is abandoned.
                                out.writeInt(((Integer) savedIds.elementAt(i2)).intValue());
                            }
                            // No count is written for stats, questStates or counters, so a
                            // reader must already know these array lengths.
                            for (int i2 = 0; i2 < gameData.store.start.stats.length; i2++) {
                                out.writeInt(gameData.store.start.stats[i2]);
                            }
                            // party size, then the ids of the members after the leader
                            out.writeInt(gameData.store.steps.size());
                            if (gameData.store.steps.size() > 1) {
                                // The leader is skipped because its position and stats are written
                                // above; only the members at index 1 and up are stored by id.
                                for (int i2 = 1; i2 < gameData.store.steps.size(); i2++) {
                                    out.writeInt(gameData.store.getStep(i2).counter);
                                }
                            }
                            for (int i2 = 0; i2 < questStates.length; i2++) {
                                out.writeInt(questStates[i2]);
                            }
                            for (int i2 = 0; i2 < counters.length; i2++) {
                                out.writeInt(counters[i2]);
                            }
                            byte[] data = stream.toByteArray();
                            stream.close();
                            out.close();
                            Storage.save(2, data);
                            saveParty();
                            beginIntro();
                            return;
                        } catch (Exception exception) {
                            exception.printStackTrace();
                            return;
                        }
                    case 2:
                        listOffset = 0;
                        itemList = buildDialogText(7, -1, 190);
                        pageIndex = 0;
                        // Rounds up to whole pages of 9 lines, so 20 lines give 3 pages.
                        pageCount = itemList.size() % 9 == 0 ? itemList.size() / 9 : itemList.size() / 9 + 1;
                        setupScrollBar(223, 49, 209, pageCount);
                        phase = 28;
                        return;
                    case 3:
                        dialogChoice = loader.getEnabledCode();
                        phase = 29;
                        return;
                    case 4:
                        menuCursor = 0;
                        phase = 33;
                        return;
                    case 5:
                        showMessage(4, null);
                        break;
                    default:
                        break;
                }
                return;
            }
            if ((countFlagBits(key) & 0x40) != 0) {
                beginIntro();
            }
        }
    }

    private void drawMenu(Graphics graphics) {
        Draw.clearScreen(graphics, 0, 0, 240, 320, 3829182);
        animations[0].model.draw(graphics, 120, 160, false, false, 2);
        animations[0].model.draw(graphics, 120, 160 + gameMenuCursor * 45, false, false, 3);
        for (int i1 = 0; i1 < gameMenuLabels.length; i1++) {
            Draw.drawOutlinedString(graphics, gameMenuLabels[i1], 120, 36 + i1 * 45, 17, 0, -1);
        }
        Draw.drawTwoStrings(graphics, "确定", "返回", 33, 315, 174, 16777215, -1);
    }

    private void drawSaveScreen(Graphics graphics) {
        Draw.clearScreen(graphics, 0, 0, 240, 320, 3829182);
        animations[0].model.draw(graphics, 120, 160, false, false, 4);
        drawList(graphics, itemList, 9, 18, 50, 25, 7, 0);
        drawRibbonDot(graphics, images2[4], pageIndex, 1);
        Draw.drawTwoStrings(graphics, null, "返回", 33, 315, 174, 16777215, -1);
    }

    private void drawSoundScreen(Graphics graphics) {
        Draw.clearScreen(graphics, 0, 0, 240, 320, 3829182);
        animations[0].model.draw(graphics, 120, 160, false, false, 31);
        // The 35-pixel offset moves the highlight from the 145 label to the 180 label.
        animations[0].model.draw(graphics, 120 + (dialogChoice == 0 ? 0 : 35), 160, false, false, 32);
        Draw.drawOutlinedString(graphics, "声音", 77, 109, 17, 0, -1);
        Draw.drawOutlinedString(graphics, "开", 145, 109, 17, 0, -1);
        Draw.drawOutlinedString(graphics, "关", 180, 109, 17, 0, -1);
        Draw.drawTwoStrings(graphics, "确定", null, 33, 315, 174, 16777215, -1);
    }

    private void updateScene() {
        if (effects != null) {
            for (int i1 = 0; i1 < effects.length; i1++) {
                if (effects[i1] != null && effects[i1].active) {
                    // Only active effects are switched to animation 13, matching the effects that
                    // paintScene advances.
                    AnimationController.setAnimation(13, effects[i1].animation);
                }
            }
        }
    }

    private void paintScene(Graphics graphics) {
        if (background != null) {
            graphics.drawImage(background, 0, 0, 20);
        }
        if (effects != null) {
            for (int i1 = 0; i1 < effects.length; i1++) {
                if (effects[i1] != null) {
                    WorldMapEffect effect = effects[i1];
                    effect.animation.model.draw(graphics, effect.offsetX, effect.offsetY, false, false, effect.kind);
                    // Every effect draws its base frame. Active ones also draw frame + 5 and the
                    // animation's current frame, and advance it.
                    if (effect.active) {
                        effect.animation.model.draw(graphics, effect.offsetX, effect.offsetY, false, false, effect.kind + 5);
                        effect.animation.model.draw(graphics, effect.offsetX, effect.offsetY, false, false, effect.animation.state[0]);
                        AnimationController.advanceFrame(effect.animation, -1, false);
                    }
                }
            }
        }
        drawTimeDial(graphics);
    }

    /**
     * displayList holds (id, count) pairs, so visible row r = chapter + scrollOffset has its id at
     * 2r and its count at 2r+1. For example, chapter 2 and scrollOffset 1 give row 3, with the id
     * at 6 and the count at 7. chapter is the cursor within the four visible rows, and
     * scrollOffset only moves once chapter hits 0 or 3.
     */
    private void handleKey2(int i) { if ((countFlagBits(i) & 4) != 0) { if (chapter > 0) { chapter--; } else if (scrollOffset > 0) { scrollOffset--; } } else if ((countFlagBits(i) & 8) != 0) { if (chapter < 3) { chapter++; } else { if (scrollOffset < (displayList.size() / 2) - 4) { scrollOffset++; } } } else if ((countFlagBits(i) & 1) != 0 || (countFlagBits(i) & 2) != 0) { prepareOperateList(hitCount == 0 ? 1 : 0); } else if ((countFlagBits(i) & 64) != 0) { beginOptions(); } else if ((countFlagBits(i) & 32) != 0 || (countFlagBits(i) & 16) != 0) { if (displayList.isEmpty()) return; if ((((chapter + scrollOffset) << 1) + 1) > displayList.size() - 1) return; if (Draw.intAt(displayList, ((chapter + scrollOffset) << 1) + 1) == 0) return; for (int i2 = 0; i2 < gameData.store.steps.size(); i2++) { if (Draw.intAt(displayList, (chapter + scrollOffset) << 1) == gameData.store.getStep(i2).counter) { removeUnit(gameData.store, gameData.store.getStep(i2)); return; } } if (gameData.store.steps.size() < 3) { addUnit(gameData.store, Draw.intAt(displayList, (chapter + scrollOffset) << 1), false); ((Step) gameData.store.steps.lastElement()).stats[9] = Math.abs(Draw.intAt(displayList, ((chapter + scrollOffset) << 1) + 1)); } } }

/**
 * The icon cell is 33 pixels wide inside images2[5], chosen by i2 (0, 1 or 2). i2 is 2 when the
 * row's id is already in gameData.store, and 0 when a store member differs and the row's count is
 * zero. Rows with a zero count are drawn grey. The detail lines show abs(count)/stat 13, then
 * stats 7, 9 and 11 of the row under the cursor.
 */
private void drawOperateList(Graphics graphics) { Draw.clearScreen(graphics, 0, 0, 240, 320, 3829182); animations[0].model.draw(graphics, 120, 160, false, false, 9); animations[0].model.draw(graphics, 120 + (102 * hitCount), 160, false, false, 10); animations[0].model.draw(graphics, 120, 160 + (35 * chapter), false, false, 11); for (int i = scrollOffset; i < scrollOffset + 4; i++) { if ((i << 1) < displayList.size()) { Draw.drawOutlinedString(graphics, itemNames[actorStats[Draw.intAt(displayList, i << 1)][0]], 90, 50 + ((i - scrollOffset) * 35), 17, Draw.intAt(displayList, (i << 1) + 1) == 0 ? 8947848 : 0, -1); int i2 = 1; int i3 = 0; while (true) { int i4 = i3; StepChain store; if (i4 < (store = gameData.store).steps.size()) { if (Draw.intAt(displayList, i << 1) == gameData.store.getStep(i4).counter) { i2 = 2; break; } else if (Draw.intAt(displayList, (i << 1) + 1) == 0) { i2 = 0; break; } else { i3++; } } else { break; } } Draw.drawRegionClipped(graphics, images2[5], (i2 * 33), 0, 33, images2[5].getHeight(), 0, 200, 51 + ((i - scrollOffset) * 35), 24); } } for (int i5 = 0; i5 < headerLabels.length; i5++) { Draw.drawOutlinedString(graphics, headerLabels[i5], 69 + (i5 * 102), 14, 17, 0, -1); } if ((chapter + scrollOffset) << 1 < displayList.size()) { graphics.setColor(16777215); Draw.drawOutlinedString(graphics, new StringBuffer().append(Math.abs(Draw.intAt(displayList, ((chapter + scrollOffset) << 1) + 1))).append("/").append(actorStats[Draw.intAt(displayList, (chapter + scrollOffset) << 1)][13]).toString(), 70, 200, 20, 16777215, -1); Draw.drawOutlinedString(graphics, new StringBuffer().append("").append(actorStats[Draw.intAt(displayList, (chapter + scrollOffset) << 1)][7]).toString(), 70, 222, 20, 16777215, -1); Draw.drawOutlinedString(graphics, new StringBuffer().append("").append(actorStats[Draw.intAt(displayList, (chapter + scrollOffset) << 1)][9]).toString(), 70, 244, 20, 16777215, -1); Draw.drawOutlinedString(graphics, new StringBuffer().append("").append(actorStats[Draw.intAt(displayList, (chapter + scrollOffset) << 1)][11]).toString(), 70, 266, 20, 16777215, -1); } drawRibbonDot(graphics, images2[4], chapter + scrollOffset, 4); Draw.drawTwoStrings(graphics, "操作", "返回", 33, 315, 174, 16777215, -1); }

    // displayList holds (item id, count) pairs, sorted by stat 7 (mode 0) or stat 9 (mode 1)
private void prepareOperateList(int i) { chapter = 0; scrollOffset = 0; if (displayList == null) { displayList = new Vector(); } else { displayList.removeAllElements(); } hitCount = i; for (int i2 = 0; i2 < gameData.events.size(); i2 += 2) { int intAt = Draw.intAt(gameData.events, i2); switch (hitCount) { case 0: if (actorStats[intAt][7] > actorStats[intAt][9]) { if (displayList.isEmpty()) { displayList.addElement(String.valueOf(intAt)); displayList.addElement(gameData.events.elementAt(i2 + 1)); } else { for (int i3 = 0; i3 < displayList.size(); i3 += 2) { if (actorStats[intAt][7] > actorStats[Draw.intAt(displayList, i3)][7]) { displayList.insertElementAt(gameData.events.elementAt(i2 + 1), i3); displayList.insertElementAt(String.valueOf(intAt), i3); break; } else if (i3 + 2 >= displayList.size()) { displayList.addElement(String.valueOf(intAt)); displayList.addElement(gameData.events.elementAt(i2 + 1)); break; } } } } break; case 1: if (actorStats[intAt][9] > actorStats[intAt][7]) { if (displayList.isEmpty()) { displayList.addElement(String.valueOf(intAt)); displayList.addElement(gameData.events.elementAt(i2 + 1)); } else { for (int i4 = 0; i4 < displayList.size(); i4 += 2) { if (actorStats[intAt][9] > actorStats[Draw.intAt(displayList, i4)][9]) { displayList.insertElementAt(gameData.events.elementAt(i2 + 1), i4); displayList.insertElementAt(String.valueOf(intAt), i4); break; } else if (i4 + 2 >= displayList.size()) { displayList.addElement(String.valueOf(intAt)); displayList.addElement(gameData.events.elementAt(i2 + 1)); break; } } } } break; } } setupScrollBar(223, 49, 100, displayList.size() / 2); }

/**
 * categoryIndex picks the list to show. costAmount fixes the tab mode that drawItemPanel reads.
 */
private void openPage(int i, int i2) { categoryIndex = i; costAmount = i2; openFlowerList(categoryIndex); phase = 11; }

	/**
	 * costAmount -1 shows all four category tabs. Any other value shows only
	 * categoryNames[costAmount]. With costAmount 0, items already placed in either craft slot are
	 * greyed out.
	 */
	private void drawItemPanel(Graphics graphics) { Draw.clearScreen(graphics, 0, 0, 240, 320, 3829182); animations[0].model.draw(graphics, 120, 160, false, false, costAmount == -1 ? 5 : 6); if (costAmount == -1) { animations[0].model.draw(graphics, 120 + (categoryIndex * 51), 160, false, false, 7); } animations[0].model.draw(graphics, 120, 160 + (35 * animPhase), false, false, 8); if (costAmount == -1) { for (int i = 0; i < categoryNames.length; i++) { Draw.drawOutlinedString(graphics, categoryNames[i], 43 + (i * 51), 14, 17, 0, -1); } } else { Draw.drawOutlinedString(graphics, categoryNames[costAmount], 43, 14, 17, 0, -1); } if (!getListByType(categoryIndex).isEmpty()) { for (int i2 = scrollOffset; i2 < scrollOffset + 4; i2++) { if ((i2 << 1) < getListByType(categoryIndex).size()) { int intAt = Draw.intAt(getListByType(categoryIndex), i2 << 1); int i3 = 0; if (costAmount == 0 && (firstSlotItem == intAt || bonus == intAt)) { i3 = 8947848; } Draw.drawOutlinedString(graphics, itemNames[getTableValue(categoryIndex, intAt, 0)], 90, 50 + ((i2 - scrollOffset) * 35), 17, i3, -1); Draw.drawOutlinedString(graphics, new StringBuffer().append("X").append(Math.abs(Draw.intAt(getListByType(categoryIndex), (i2 << 1) + 1))).toString(), 190, 50 + ((i2 - scrollOffset) * 35), 24, i3, -1); } } } drawRibbonDot(graphics, images2[4], animPhase + scrollOffset, 4); drawList(graphics, itemList, 5, 20, 201, 22, categoryIndex, 16777215); Draw.drawTwoStrings(graphics, "确定", "返回", 33, 315, 174, 16777215, -1); }

	/**
	 * Option 1 is greyed once expMultiplier reaches 16. Option 2 is grey when finished and red
	 * otherwise.
	 */
	private void drawOptionMenu(Graphics graphics) { Draw.clearScreen(graphics, 0, 0, 240, 320, 3829182); animations[0].model.draw(graphics, 120, 160, false, false, 0); animations[0].model.draw(graphics, 120, 160 + (45 * menuCursor), false, false, 1); for (int i = 0; i < optionLabels.length; i++) { Draw.drawOutlinedString(graphics, optionLabels[i], 120, 82 + (i * 45), 17, i == 1 && expMultiplier >= 16 ? 8947848 : i == 2 && finished ? 8947848 : i == 2 ? 16711680 : 0, -1); } Draw.drawTwoStrings(graphics, "确定", "返回", 33, 315, 174, 16777215, -1); }

/**
 * animations[3] advances one frame per paint, so its speed follows the repaint rate. flashTimer is
 * shown as the year and mapCursorY as the month.
 */
private void drawDatePanel(Graphics graphics) { Draw.clearScreen(graphics, 0, 0, 240, 320, 3829182); animations[0].model.draw(graphics, 120, 160, false, false, 29); animations[3].model.draw(graphics, 80 + (60 * pageIndex), 140, false, false, animations[3].state[0]); AnimationController.advanceFrame(animations[3], -1, false); Draw.drawOutlinedString(graphics, new StringBuffer().append(flashTimer).append("").toString(), 80, 150, 17, 16777215, -1); Draw.drawOutlinedString(graphics, "年", 100, 150, 17, 16777215, -1); Draw.drawOutlinedString(graphics, new StringBuffer().append(mapCursorY).append("").toString(), 140, 150, 17, 16777215, -1); Draw.drawOutlinedString(graphics, "月", 160, 150, 17, 16777215, -1); Draw.drawTwoStrings(graphics, "确定", "返回", 43, 206, 154, 16777215, -1); }

/**
 * This shows nine rows per page, with pageIndex marked on the ribbon. It has no confirm label.
 */
private void drawListScreen(Graphics graphics) { Draw.clearScreen(graphics, 0, 0, 240, 320, 3829182); animations[0].model.draw(graphics, 120, 160, false, false, 4); drawList(graphics, itemList, 9, 18, 50, 25, 7, 0); drawRibbonDot(graphics, images2[4], pageIndex, 9); Draw.drawTwoStrings(graphics, null, "返回", 33, 315, 174, 16777215, -1); }

/**
 * Passing true empties both craft slots (-1 means empty) and puts the cursor back on the first
 * slot. Passing false keeps the current picks.
 */
private void refreshCraftList(boolean z) { if (z) { alpha = 0; firstSlotItem = -1; bonus = -1; } phase = 12; }

	/**
	 * Each slot is drawn only when it holds an index into indexTable. The slot cursor moves 81
	 * pixels per step.
	 */
	private void drawCombineScreen(Graphics graphics) { Draw.clearScreen(graphics, 0, 0, 240, 320, 3829182); animations[0].model.draw(graphics, 120, 160, false, false, 14); animations[0].model.draw(graphics, 120, 160 + (81 * alpha), false, false, 15); if (firstSlotItem >= 0) { Draw.drawOutlinedString(graphics, itemNames[indexTable[firstSlotItem][0]], 120, 43, 17, 16777215, -1); } if (bonus >= 0) { Draw.drawOutlinedString(graphics, itemNames[indexTable[bonus][0]], 120, 124, 17, 16777215, -1); } Draw.drawTwoStrings(graphics, "合成", "返回", 33, 315, 174, 16777215, -1); drawDialog2(graphics); }

	/**
	 * An unordered pair of slots is matched against actorAttrs columns 2 and 3 first, then against
	 * hpTable columns 3 and 4. The last five hpTable rows are never tried. isDirty is set only on
	 * an hpTable match, so the same return value indexes a different table depending on that flag.
	 * This method never clears isDirty. It returns -1 when neither table matches.
	 */
	private int findRecipeIndex() { for (int i = 0; i < actorAttrs.length; i++) { if (actorAttrs[i][2] == firstSlotItem && actorAttrs[i][3] == bonus) { return i; } if (actorAttrs[i][3] == firstSlotItem && actorAttrs[i][2] == bonus) { return i; } } for (int i2 = 0; i2 < hpTable.length - 5; i2++) { if (hpTable[i2][3] == firstSlotItem && hpTable[i2][4] == bonus) { isDirty = true; return i2; } if (hpTable[i2][4] == firstSlotItem && hpTable[i2][3] == bonus) { isDirty = true; return i2; } } return -1; }

	/**
	 * battleState 14 to 19 each draw one battle sub-screen on top of the background and sprites.
	 * Only 20 falls through to the result screen. That screen shows babyImage full-screen when
	 * babyVisible is set, otherwise victory or defeat with the experience from modes 0 to 2.
	 */
	private void drawState(Graphics graphics) { if (battleFile != null) { AnimationController.setAnimation(0, battleFile); battleFile.model.draw(graphics, 120, 160, false, false, battleFile.state[0]); AnimationController.advanceFrame(battleFile, -1, false); } drawSprites(graphics); switch (battleState) { case 14: drawCell(graphics, gameData.store.getStep(heroIndex)); return; case 15: actionButtons[0].model.draw(graphics, 120, 160, false, false, 0); actionButtons[0].model.draw(graphics, 120 + (commandCursor * 58), 160, false, false, 1); for (int i = 0; i < battleOptions.length; i++) { Draw.drawOutlinedString(graphics, battleOptions[i], 33 + (58 * i), 296, 17, 16777215, -1); } return; case 16: drawCell(graphics, currentParty.getStep(mpBarWidth)); return; case 17: return; case 18: drawItemMenu(graphics); return; case 19: drawSkillMenu(graphics); return; case 20: break; default: return; } if (babyVisible) { if (babyImage != null) { graphics.drawImage(babyImage, 0, 0, 20); } } else { graphics.setColor(0); graphics.fillRect(0, 0, 240, 320); animations[0].model.draw(graphics, 120, 160, false, false, 33); Draw.drawOutlinedString(graphics, new StringBuffer().append("战斗").append(active ? "胜利" : "失败").toString(), 120, 70, 33, 16777215, -1); Draw.drawOutlinedString(graphics, new StringBuffer().append("获得").append(getExperienceForMode(0)).append("武斗经验").toString(), 120, 100, 17, 16777215, -1); Draw.drawOutlinedString(graphics, new StringBuffer().append("获得").append(getExperienceForMode(1)).append("文斗经验").toString(), 120, 130, 17, 16777215, -1); Draw.drawOutlinedString(graphics, new StringBuffer().append("获得").append(getExperienceForMode(2)).append("魅力经验").toString(), 120, 160, 17, 16777215, -1); if (currentStage != null) { Draw.drawOutlinedString(graphics, currentStage, 120, 190, 17, 16777215, -1); } } }

	/**
	 * When no hero has an empty task left, every hero's actions are cleared and advanceTurn runs
	 * instead of opening the selection.
	 */
	private void beginHeroSelect() { if (playerSprite.steps.isEmpty()) { setActive(true); return; } int i; if (!isTaskEmpty(gameData.store.getStep(heroIndex))) { i = -1; for (int i3 = 0; i3 < gameData.store.steps.size(); i3++) { if (isTaskEmpty(gameData.store.getStep(i3))) { heroIndex = i3; i = heroIndex; break; } } } else { i = heroIndex; } if (i < 0) { for (int i2 = 0; i2 < gameData.store.steps.size(); i2++) { ((Step) gameData.store.steps.elementAt(i2)).params.removeAllElements(); } animSpeed = 0; advanceTurn(); return; } gameData.store.getStep(heroIndex).selected = true; battleState = 14; }

/**
 * Both loops skip heroes whose task is not empty and wrap around the party. They always stop,
 * because beginHeroSelect only sets battleState 14 once the hero at heroIndex has an empty task,
 * so the search at worst comes back to that hero. Key bit 64 is ignored here. Bit 32 or 16
 * confirms the hero.
 */
private void moveHeroCursor(int i) { if ((countFlagBits(i) & 4) != 0 || (countFlagBits(i) & 1) != 0) { do { gameData.store.getStep(heroIndex).selected = false; heroIndex--; if (heroIndex < 0) { heroIndex = gameData.store.steps.size() - 1; } } while (!isTaskEmpty(gameData.store.getStep(heroIndex))); gameData.store.getStep(heroIndex).selected = true; } else if ((countFlagBits(i) & 8) == 0 && (countFlagBits(i) & 2) == 0) { if ((countFlagBits(i) & 64) != 0 || ((countFlagBits(i) & 32) == 0 && (countFlagBits(i) & 16) == 0)) return; gameData.store.getStep(heroIndex).selected = false; enterEquipMode(); } else { do { gameData.store.getStep(heroIndex).selected = false; heroIndex++; if (heroIndex > gameData.store.steps.size() - 1) { heroIndex = 0; } } while (!isTaskEmpty(gameData.store.getStep(heroIndex))); gameData.store.getStep(heroIndex).selected = true; } }

	/**
	 * commandCursor is the cursor over battleOptions and moves the highlight 58 pixels per option. The
	 * hero's earlier actions are dropped before a new one is picked.
	 */
	private void enterEquipMode() { currentParty = null; commandCursor = 0; gameData.store.getStep(heroIndex).params.removeAllElements(); battleState = 15; }

	/**
	 * After battleOver every member of the party is marked selected. Otherwise only member 0 is
	 * marked, and mpBarWidth acts as the cursor.
	 */
	private void openSquad(StepChain party) { currentParty = party; if (!battleOver) { mpBarWidth = 0; currentParty.getStep(mpBarWidth).selected = true; } else { for (int i = 0; i < currentParty.steps.size(); i++) { currentParty.getStep(i).selected = true; } } battleState = 16; }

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
      switch (this.commandCursor) {
        case 0:
          enterEquipMode();
          return;
        case 1:
          this.gameData.store.getStep(this.heroIndex).params.removeElementAt(1);
          enterSkillMenu();
          return;
        case 2:
          this.gameData.store.getStep(this.heroIndex).params.removeElementAt(1);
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
          step.params.addElement(this.currentParty.getStep(i)); 
      } else {
        step.params.addElement(this.currentParty.getStep(this.mpBarWidth));
      } 
      this.actingUnits.addElement(step);
      // Skill uses are charged on confirm, and only for gameData.store.start. Its skills vector is
      // gameData.flags (set in enterSkillMenu), so the count at queue index 1 comes off that
      // shared table.
      if (this.commandCursor == 1 && step.equals(this.gameData.store.start))
        CounterTable.subtractCount(this.gameData.flags, Draw.intAt(step.params, 1), 1); 
      // Setting fontHeight back to 0 makes updateUnit start the queued action at its first stage.
      resetStep();
    } 
  }

  private void drawCell(Graphics graphics, Step step) {
    this.actionButtons[0].model.draw(graphics, 120, 160, false, false, 8);
    Draw.drawOutlinedString(graphics, step.label, 178, 266, 17, 16777215, -1);
    Image image = this.barImages[0];
    // The health bar is cropped to stats[9]/stats[10] of the image width. For example, 30 of 120
    // health on an 80 px bar draws 20 px.
    Draw.drawRegionClipped(graphics, image, 0, 0, step.stats[9] * this.barImages[0].getWidth() / step.stats[10], this.barImages[0].getHeight(), 0, 133, 295, 20);
    int iconIndex;
    if ((iconIndex = toActionType(step.counter, false)) >= 0)
      graphics.drawImage(this.barImages[iconIndex], 0, 320, 36); 
  }

  private void resetStep() {
    this.fontHeight = 0;
    this.battleState = 17;
  }

  private void enterItemMenu() {
    this.itemSelection = 0;
    this.scrollOffset = 0;
    // The item list stores (id, count) pairs, so the number of entries is half the vector size.
    setupScrollBar(192, 75, 61, getListByType(1).size() / 2);
    this.actionButtons[0].resetState();
    this.battleState = 18;
  }

  private void drawItemMenu(Graphics graphics) {
    AnimationController.setAnimation(0, this.actionButtons[0]);
    this.actionButtons[0].model.draw(graphics, 120, 160, false, false, this.actionButtons[0].state[0]);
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
        this.actionButtons[0].model.draw(graphics, 120, 160 + this.itemSelection * 22, false, false, 7);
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
    this.gameData.store.start.choices = this.gameData.flags;
    setupScrollBar(192, 75, 61, this.gameData.store.getStep(this.heroIndex).choices.size() / 2);
    this.actionButtons[0].resetState();
    this.battleState = 19;
  }

  private void drawSkillMenu(Graphics graphics) {
    AnimationController.setAnimation(0, this.actionButtons[0]);
    this.actionButtons[0].model.draw(graphics, 120, 160, false, false, this.actionButtons[0].state[0]);
    AnimationController.advanceFrame(this.actionButtons[0], 1, false);
    if (this.actionButtons[0].state[4] == 1)
      if (this.gameData.store.getStep(this.heroIndex).choices.isEmpty()) {
        Draw.drawOutlinedString(graphics, "无技能", 120, 118, 17, 16777215, -1);
      } else {
        int i;
        for (i = this.scrollOffset; i < this.scrollOffset + 4 && (i << 1) < this.gameData.store.getStep(this.heroIndex).choices.size(); i++) {
          Draw.drawOutlinedString(graphics, this.itemNames[getTableValue(3, Draw.intAt(this.gameData.store.getStep(this.heroIndex).choices, i << 1), 0)], 120, 74 + (i - this.scrollOffset) * 22, 17, 16777215, -1);
        } 
        this.actionButtons[0].model.draw(graphics, 120, 160 + this.maxMp * 22, false, false, 7);
        drawRibbonDot(graphics, this.images2[4], this.maxMp + this.scrollOffset, 4);
        // Only the player step has usage counts, so other heroes show no quantity.
        if (this.gameData.store.getStep(this.heroIndex).equals(this.gameData.store.start))
          Draw.drawOutlinedString(graphics, "数量:" + Math.abs(Draw.intAt(this.gameData.store.start.choices, (this.maxMp + this.scrollOffset << 1) + 1)), 120, 162, 17, 16777215, -1); 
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
    switch (Draw.intAt(unit.params, 0)) {
      case 0:
        switch (this.battleWinner) {
          case 0:
            switch (this.fontHeight) {
              case 0:
                ((Step)unit.params.lastElement()).selected = false;
                step = (Step)unit.params.lastElement();
                unit.x = step.x;
                // The unit moves onto the target's x and stops 30 px on whichever side of the
                // target it came from.
                unit.y = (unit.y > step.y) ? (step.y + 30) : (step.y - 30);
                unit.action = unit.actionFor(11, this.battleWinner);
                this.fontHeight++;
                return;
              case 1:
                step = (Step)unit.params.lastElement();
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
                if (this.eventIndex <= 0 && unit.params.size() == 1) {
                  this.actingUnits.removeElement(unit);
                  this.fontHeight = 0;
                  return;
                } 
                if (unit.params.size() > 1 && (step = (Step)unit.params.lastElement()).animation.state[4] == 1) {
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
                  unit.params.removeElement(step);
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
            ((Step)unit.params.lastElement()).selected = false;
            unit.action = unit.actionFor(11, this.battleWinner);
            this.fontHeight++;
            return;
          case 1:
            step = (Step)unit.params.lastElement();
            if (unit.animation.state[4] == 1) {
              unit.action = unit.actionFor(8, this.battleWinner);
              step.setState(0, 21);
              this.fontHeight++;
            } 
            return;
          case 2:
            step = (Step)unit.params.lastElement();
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
            if (this.eventIndex <= 0 && unit.params.size() == 1) {
              this.actingUnits.removeElement(unit);
              this.fontHeight = 0;
              return;
            } 
            if (unit.params.size() > 1 && (step = (Step)unit.params.lastElement()).animation.state[4] == 1) {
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
              unit.params.removeElement(step);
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
        skillId = Draw.intAt(unit.params, 1);
        scope = this.animFrames[skillId][2];
        switch (this.fontHeight) {
          case 0:
            // Scope 0 affects only the last queued target. Any other scope affects every target
            // from queue index 2 on and plays the effect on the caster.
            if (scope == 0) {
              ((Step)unit.params.lastElement()).selected = false;
              if (skillId == 13)
                unit.returnPending = false; 
              ((Step)unit.params.lastElement()).setState(this.animFrames[skillId][2], this.animFrames[skillId][6]);
            } else {
              int n;
              for (n = 2; n < unit.params.size(); n++) {
                Step target = (Step)unit.params.elementAt(n);
                target.selected = false;
              } 
              unit.setState(this.animFrames[skillId][2], this.animFrames[skillId][6]);
            } 
            unit.action = unit.actionFor(12, this.battleWinner);
            this.fontHeight++;
            return;
          case 1:
            if (scope == 0) {
              step = (Step)unit.params.lastElement();
              if (step.hitBoxes != null && step.targetBox != null)
                for (int n = 0; n < step.hitBoxes.length; n++) {
                  if (Draw.intersects(step.x + step.hitBoxes[n][0], step.y + step.hitBoxes[n][1], step.hitBoxes[n][2], step.hitBoxes[n][3], step.x + step.targetBox[0], step.y + step.targetBox[1], step.targetBox[2], step.targetBox[3]))
                    attack(unit, step); 
                }  
            } else {
              int n;
              for (n = 2; n < unit.params.size(); n++) {
                Step target = (Step)unit.params.elementAt(n);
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
                if (((Step)unit.params.lastElement()).targetId == -1) {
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
            if (this.eventIndex <= 0 && unit.params.size() == 2) {
              this.actingUnits.removeElement(unit);
              this.fontHeight = 0;
              return;
            } 
            for (j = 2; j < unit.params.size(); j++) {
              Step target = (Step)unit.params.elementAt(j);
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
                unit.params.removeElementAt(j);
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
        ((Step)unit.params.lastElement()).selected = false;
        ((Step)unit.params.lastElement()).setState(0, 1);
        unit.action = unit.actionFor(13, this.battleWinner);
        this.fontHeight++;
        return;
      case 1:
        step = (Step)unit.params.lastElement();
        if (step.hitBoxes != null)
          for (j = 0; j < step.hitBoxes.length; j++) {
            if (Draw.intersects(step.x + step.hitBoxes[j][0], step.y + step.hitBoxes[j][1], step.hitBoxes[j][2], step.hitBoxes[j][3], step.x + step.targetBox[0], step.y + step.targetBox[1], step.targetBox[2], step.targetBox[3]))
              attack(unit, step); 
          }  
        // An item target leaves the queue once the user is back in action 8 and the target's
        // targetId is -1.
        if (unit.action == unit.actionFor(8, this.battleWinner) && ((Step)unit.params.lastElement()).targetId == -1) {
          unit.params.removeElement((Step)unit.params.lastElement());
          this.eventIndex = 5;
          this.fontHeight++;
        } 
        if (unit.animation.state[4] == 1)
          unit.action = unit.actionFor(8, this.battleWinner); 
        return;
      case 2:
        if (this.eventIndex <= 0 && unit.params.size() == 2) {
          itemId = Draw.intAt(unit.params, 1);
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

   private void setActive(boolean active) {
      this.active = active;
      if(this.active) {
         // The baby image is loaded on the first win of type 2 only. Later wins keep whatever
         // image is cached in babyImage.
         if(this.battleWinner == 2) {
            this.babyVisible = true;
            this.babyIndex = Draw.randomBetween(0, 2);
            if(this.babyImage == null) {
               try {
                  this.babyImage = ResourceCache.loadImage("/baby" + this.babyIndex + ".png");
               } catch (IOException e) {
                  // Without the picture the result screen shows nothing behind it.
                  e.printStackTrace();
               }
            }

            this.babyY = 40;
         }

         // A positive return is shown as a level-up message; otherwise the message is cleared.
         int oldLevel = this.addExperience(this.experience);
         this.currentStage = oldLevel > 0?"\u7b49\u7ea7\u63d0\u5347" + oldLevel:null;
         this.battleState = 20;
         return;
      }

      this.audio.show(GameMidlet.instance, this.soundNames[12], 6, false);
   }

   private int getExperienceForMode(int mode) {
      // Experience is reported only for the side matching battleWinner; every other mode gets 0.
      return this.battleWinner == mode?this.experience:0;
   }

   private void advanceTurn() {
      for(int i = 0; i < this.playerSprite.steps.size(); ++i) {
         this.playerSprite.getStep(i).params.removeAllElements();
      }

      this.battleState = 21;
   }

   private void addItemToBag(Step step) {
      // A unit with queued args already has its action for this round, so it is not queued again.
      if(isTaskEmpty(step)) {
         if(!step.choices.isEmpty() && Draw.randomBetween(1, 100) > 40) {
            step.params.addElement(String.valueOf(1));
            // options holds flat pairs. A random pair number is doubled to land on the first
            // element of the pair. For example, size 6 gives pair 0..2, so index 0, 2 or 4.
            int actionId = Draw.intAt(step.choices, Draw.randomBetween(0, (step.choices.size() >> 1) - 1) << 1);
            step.params.addElement(String.valueOf(actionId));
            // animFrames[action][2] == 0 picks one target; otherwise every candidate is added.
            // Column 3 picks the side: 0 means flipped steps of the store, anything else means
            // playerSprite steps.
            if(this.animFrames[actionId][2] == 0) {
               if(this.animFrames[actionId][3] == 0) {
                  step.params.addElement(this.gameData.store.getStep(pickRandomIndex(this.gameData.store)));
               } else {
                  step.params.addElement(this.playerSprite.getStep(Draw.randomBetween(0, this.playerSprite.steps.size() - 1)));
               }
            } else if(this.animFrames[actionId][3] == 0) {
               for(int i = 0; i < this.gameData.store.steps.size(); ++i) {
                  if(this.gameData.store.getStep(i).flipped) {
                     step.params.addElement(this.gameData.store.getStep(i));
                  }
               }
            } else {
               for(int index = 0; index < this.playerSprite.steps.size(); ++index) {
                  step.params.addElement(this.playerSprite.getStep(index));
               }
            }
         } else {
            // Action type "0" is a plain attack on one random flipped store step.
            step.params.addElement(String.valueOf(0));
            step.params.addElement(this.gameData.store.getStep(pickRandomIndex(this.gameData.store)));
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

         graphics.setColor(this.dialogColor);
         // currentLine is the number of revealed lines and cameraX the characters shown on the last
         // one. Earlier lines are drawn whole, 24 px apart.
         for(int line = this.scrollOffset; line < this.scrollOffset + this.linesPerPage && line <= this.textLines.size() - 1 && line - this.scrollOffset < this.currentLine; ++line) {
            String text;
            if(line < this.scrollOffset + this.currentLine - 1) {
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
                  graphics.drawChar(text.charAt(i), this.dialogX + GameFonts.DEFAULT_FONT.substringWidth(text, 0, i), this.dialogY + (line - this.scrollOffset) * 24, 20);
               }
            }
         }

         // reveal the last visible line one character at a time, then the next line
         if(this.cameraX < this.textLines.elementAt(this.scrollOffset + this.currentLine - 1).toString().length()) {
            // A delay of 3 reveals one character every fourth paint.
            if(this.charDelay == 0) {
               ++this.cameraX;
               this.charDelay = 3;
               return;
            }

            --this.charDelay;
            return;
         }

         // linesOnPage is the number of lines to reveal; the next line starts with one character.
         if(this.currentLine < this.linesOnPage) {
            this.cameraX = 1;
            ++this.currentLine;
         }
      }

   }

   private void paintList(Graphics graphics) {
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

   private void exitToTitle() {
      this.lastSelected = 0;
      this.scrollOffset = 0;
      this.listOffset = 0;
      // There is one ribbon position per pending pair.
      this.setupScrollBar(223, 49, 100, this.gameData.pending.size() >> 1);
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

         try {
            for(int i = 0; i < this.iconImages.length; ++i) {
               this.iconImages[i] = ResourceCache.loadImage("/" + this.loadingImageNames[i]);
            }
         } catch (IOException e) {
            e.printStackTrace();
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
      this.menuFiles[0].resetState();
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
      graphics.drawImage(this.bigImage, 0, 0, 20);
      Draw.drawOutlinedString(graphics, this.mainMenuNames[this.helpPage], 120, 310, 33, this.helpPage == 1 && !this.hasSave?8947848:16777215, 0);
      // Arrows are spaced by the width of entry 2 rather than the current label, so they stay put
      // as the selection changes.
      int textWidth = GameFonts.DEFAULT_FONT.stringWidth(this.mainMenuNames[2]);
      AnimationController.setAnimation(0, this.menuFiles[0]);

      for(int i = 0; i < 2; ++i) {
         // The first arrow is mirrored so both point outward.
         this.menuFiles[0].model.draw(graphics, 120 + (i == 0?-(textWidth / 2 + 10):textWidth / 2 + 10), 303, i != 1, false, this.menuFiles[0].state[0]);
      }

      AnimationController.advanceFrame(this.menuFiles[0], -1, false);
   }

   private void drawTextBox(Graphics graphics) {
      Draw.clearScreen(graphics, 0, 0, 240, 320, 3829182);
      this.menuFiles[0].model.draw(graphics, 120, 160, false, false, 0);
      this.menuFiles[0].model.draw(graphics, 120 + (this.dialogChoice == 0?0:35), 160, false, false, 1);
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
      this.setupScrollBar(223, 49, 209, this.pageCount);
      this.phase = 6;
   }

   private void paintPetList(Graphics graphics) {
      Draw.clearScreen(graphics, 0, 0, 240, 320, 3829182);
      this.menuFiles[0].model.draw(graphics, 120, 160, false, false, 2);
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
      switch(Draw.intAt(attacker.params, 0)) {
      case 0:
         target.action = target.actionFor(14, this.battleWinner);
         break;
      case 1:
         int itemId = Draw.intAt(attacker.params, 1);
         if(this.animFrames[itemId][4] == 0) {
            target.action = target.actionFor(14, this.battleWinner);
         }
      }

      // negative damage heals the target
      long damage = 0L;
      switch(Draw.intAt(attacker.params, 0)) {
      case 0:
         // The attack stat is chosen by battleWinner, with three stats per winner value.
         damage = attacker.stats[this.battleWinner * 3];
         target.showPopup(this.images2[1], "-" + damage, "0123456789+-");
         break;
      case 1:
         int itemId = Draw.intAt(attacker.params, 1);
         if(this.animFrames[itemId][4] == 0) {
            damage = attacker.stats[this.battleWinner * 3] * this.animFrames[itemId][5] / 100;
            target.showPopup(this.images2[1], "-" + damage, "0123456789+-");
         } else {
            long heal = target.stats[10] * this.animFrames[itemId][5] / 100;
            target.showPopup(this.images2[1], "+" + heal, "0123456789+-");
            damage = -heal;
         }
         break;
      case 2:
         long heal = this.actorAttrs[Draw.intAt(attacker.params, 1)][4];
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
         int elem = pairIndex(this.gameData.events, target.counter);
         this.gameData.events.setElementAt(String.valueOf(target.stats[9]), elem + 1);
      }

   }

   private void onPetDefeated(Step target) {
      target.stats[9] = 0;
      target.action = target.actionFor(15, this.battleWinner);
      if(this.playerSprite.steps.contains(target)) {
         // Only defeats on the playerSprite side grant experience and advance pending counters.
         this.experience += target.level * this.expMultiplier;

         // pending holds pairs; the even element is an actorConfig index. A counter rises when
         // column 12 is 0 and column 13 matches the active layer's id.
         for(int i = 0; i < this.gameData.pending.size(); i += 2) {
            int idx = Draw.intAt(this.gameData.pending, i);
            if(this.actorConfig[idx][12] == 0 && this.activeLayer.counter == this.actorConfig[idx][13]) {
               ++this.counters[idx];
            }
         }
      }

   }

   private static boolean isTaskEmpty(Step step) {
      if(step.params.isEmpty()) {
         return true;
      }

      return false;
   }

   private void openFlowerList(int mode) {
      this.animPhase = 0;
      this.scrollOffset = 0;
      this.listOffset = 0;
      // There is one ribbon position per pair in the chosen list.
      this.setupScrollBar(223, 49, 100, this.getListByType(mode).size() >> 1);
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
    * The place of a key in a vector of (key, value) pairs, -1 when absent; a value equal to the key
    * is passed over.
    */
   private static int pairIndex(Vector pairs, int key) {
      int index = pairs.indexOf(String.valueOf(key));
      while(index % 2 == 1) {
         index = pairs.indexOf(String.valueOf(key), index + 1);
      }
      return index;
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
   private void setupScrollBar(int y, int scrollState, int rowHeight, int stepCount) {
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

	
	private void showDialog(String dialog, int action, int kind, int y) {
		if(dialog == null || dialog.length() == 0){
			dialogLines = null;
			return;
		}
		dialogLines = Draw.wrapText(dialog, 120, GameFonts.DEFAULT_FONT);
		dialogAction = action;
		dialogKind = kind;
		popupY = y;
	}
	// 处理对话框按键
	private void handleAction(int keyCode) throws IOException {
		// Confirm is ignored in kind-1 dialogs and back is ignored in kind-0 dialogs, matching the
		// soft labels that drawDialog2 hides.
		if((countFlagBits(keyCode) & 0x20) != 0 || (countFlagBits(keyCode) & 0x10) != 0){
			if(dialogKind ==1) return;
			
			switch(dialogAction) {
			// 进入世界地图
			case 1:
				animFrame2 = -2;
				tileGrid = null;
				if(backdrop != null){
					backdrop.clear();
					backdrop = null;
				}
				if(sprites != null){
					for(int i = 0;i < sprites.length;i++)
						sprites[i].release();
					sprites = null;
				}
				if(layers != null)
					layers = null;
				if(mapObjects != null)
					mapObjects.removeAllElements();
				// Time is added from the current activeIndex row before anything else changes
				// that index.
				addTime(collisionMap2[activeIndex][1]);
				background = ResourceCache.loadImage("/worldMap.png");
				// Each town takes two entries of menuCodes, so the ten entries give five effects.
				effects = new WorldMapEffect[menuCodes.length / 2];
				for(int i = 0;i < effects.length;i++)
					effects[i] = new WorldMapEffect(menuCodes[2 * i], menuCodes[2 * i + 1], i);
				// gameData.count must be below effects.length (5 here), or this throws.
				effects[gameData.count].active = true;
				phase = 9;
				break;
			case 2:
				alpha = 0;
				break;
			default:
				break;
			}
			dialogLines = null;
		}else if((countFlagBits(keyCode) & 0x40) != 0){
			if(dialogKind ==0) return;
			dialogLines = null;
		}
	}
	// 绘制对话框
	private void drawDialog2(Graphics g) {
		if(dialogLines == null)
			return;
		// The frame index moves with the dialog kind: kind 0 draws frame 27, kind 1 draws frame
		// 28.
		animations[0].model.draw(g, 120, 160, false, false, 27 +dialogKind);
		for (int i = 0; i < dialogLines.size(); i++) {
			Draw.drawOutlinedString(g, dialogLines.elementAt(i).toString(), 120, popupY+i*20, 17, 0xffffff, -1);
		}

		// A null label leaves that soft key blank. Kind 0 shows only confirm, kind 1 shows only
		// back, and any other kind shows both.
		Draw.drawTwoStrings(g, dialogKind==1?null:"确定", dialogKind==0?null:"返回", 43, 206, 154, 0xFFFFFF, -1);
	}	
	
	
	private Vector buildDialogText(int dialogType, int selectedIndex, int width) {
		String text = "";
		switch (dialogType) {
		case 0:
		case 1:
		case DIALOG_LEVELUP:
		case DIALOG_ERROR3:
			text = itemNames[getTableValue(dialogType, selectedIndex, 1)];
			break;
		// 显示属性
		case DIALOG_SHOP: {
			int[] expValues = new int[3];

			// Each attribute takes three stats: value at j*3, experience at j*3+1, level at j*3+2.
			// Stats 9 and 10 hold current and maximum life.
			for (int j = 0; j < 3; j++) {
				int n1;
				// Level 99 is the cap, so the target stays at the level-99 cost. For example,
				// level 2 uses n1 = 3 and needs 100*(9+3-1) = 1100.
				if (gameData.store.start.stats[j * 3 + 2] == 99)
					n1 = gameData.store.start.stats[j * 3 + 2];
				else
					n1 = gameData.store.start.stats[j * 3 + 2] + 1;
				expValues[j] = 100 * (n1 * n1 + n1 - 1);
			}

			text = "生命值："+gameData.store.start.stats[9]+"/"+gameData.store.start.stats[10]+
					"\n武力："+gameData.store.start.stats[0]+"\n武力等级："+gameData.store.start.stats[2]+
							"\n升级经验："+gameData.store.start.stats[1]+"/"+expValues[0]+
							"\n智力："+gameData.store.start.stats[3]+"\n智力等级："+gameData.store.start.stats[5]+
							"\n升级经验："+gameData.store.start.stats[4]+"/"+expValues[1]+
							"\n魅力："+gameData.store.start.stats[6]+"\n魅力等级："+gameData.store.start.stats[8]+
							"\n升级经验："+gameData.store.start.stats[7]+"/"+expValues[2];
			break;
		}
		case DIALOG_PASSWORD:
			text = itemNames[actorConfig[selectedIndex][1]];
			break;
		// 游戏帮助
		case DIALOG_BRIEF:
			text = "导航键：角色移动\n5键/中心键：对话\n左软键：属性菜单\n右软键：暂停菜单";
			break;
		// 开场文字和游戏帮助
		case DIALOG_QUESTION:
			text = introText + "导航键：角色移动\n5键/中心键：对话\n左软键：属性菜单\n右软键：暂停菜单";
			break;
		// 版本信息
		case DIALOG_VERSION:
			// GAME_VERSION must be at least 9 characters long, or substring throws.
			text = versionPrefix + GameMidlet.GAME_VERSION.substring(4, 9) + contactText;
			break;
		// 合成表
		case DIALOG_RUNONTIME:
			// The last four rows of hpTable are left out of the listing. Ingredient
			// names go through indexTable[..][0], while result names index itemNames directly.
			for (int i = 0;i < hpTable.length - 4;i++)
				text += itemNames[indexTable[hpTable[i][3]][0]] + "+" 
						+ itemNames[indexTable[hpTable[i][4]][0]] + " = " 
						+ itemNames[hpTable[i][0]] + "\n";
			
			for (int i = 0;i < actorAttrs.length;i++)
				text += itemNames[indexTable[actorAttrs[i][2]][0]] + "+" 
						+ itemNames[indexTable[actorAttrs[i][3]][0]] + " = " 
						+ itemNames[actorAttrs[i][0]] + "\n";
			break;
			default :break;
		}

		return Draw.wrapText(text, width, GameFonts.DEFAULT_FONT);
	}

	// 绘制列表
	private void drawList(Graphics g, Vector items, int pageSize, int x,
			int baseY, int rowHeight, int listType, int color) {
		if (items == null)
			return;

		switch (listType) {
		case 0:
		case 1:
		case DIALOG_LEVELUP:
		case DIALOG_VERSION:
		case DIALOG_ERROR3:
		case DIALOG_SHOP:
		case DIALOG_PASSWORD:
		case DIALOG_BRIEF:
			// Only rows listOffset to listOffset+pageSize-1 are drawn, clipped to the list size.
			// Anchor 20 is TOP|LEFT.
			for (int i = listOffset; i < listOffset + pageSize
					&& i < items.size(); i++) {
				Draw.drawOutlinedString(g, items.elementAt(i).toString(), x,
						baseY + (i - listOffset) * rowHeight, 20, color, -1);
			}
			break;

		case DIALOG_QUESTION:
			for (int i = listOffset; i < listOffset + pageSize
					&& i < items.size(); i++) {
				// The QUESTION type draws exactly like the other types.
				Draw.drawOutlinedString(g, items.elementAt(i).toString(), x,
						baseY + (i - listOffset) * rowHeight, 20, color, -1);
			}
			break;
		default:
			break;
		}
	}

	// 增加一个信息显示
	private void addMessage(String text) {
		if (effects2 == null)
			effects2 = new Vector();
		effects2.addElement(text);
	}

	// 释放世界地图
	private void releaseMap() {
		ResourceCache.unloadImage("/worldMap.png");
		for (int i = 0; i < effects.length; i++) {
			if (effects[i] != null) {
				WorldMapEffect effect = effects[i];
				effect.animation.release();
			}
		}
		background = null;
		effects = null;
	}

	// 按输入方向选择最近的城镇
	private void selectNearestNode(int direction) {
		int targetIndex = -1;
		// A shortest distance of 0 means nothing has been chosen yet. A candidate at distance 0 is
		// therefore replaced by the next candidate.
		int shortestDistance = 0;
		int currentNode = gameData.count;

		for (int i = 0; i < effects.length; i++) {
			if (i == currentNode) continue;

			int nx = effects[i].offsetX;
			int ny = effects[i].offsetY;

			boolean isCandidate = false;
			switch (direction) {
			case 0://上
				isCandidate = ny < effects[currentNode].offsetY;
				break;
			case 1://下
				isCandidate = ny > effects[currentNode].offsetY;
				break;
			case 2://左
				isCandidate = nx < effects[currentNode].offsetX;
				break;
			case 3://右
				isCandidate = nx > effects[currentNode].offsetX;
				break;
			default:
				// An unknown direction accepts every other town, so the nearest one in any
				// direction is chosen.
				isCandidate = true;
				break;
			}

			if (isCandidate) {
				int dx = effects[i].offsetX - effects[currentNode].offsetX;
				int dy = effects[i].offsetY - effects[currentNode].offsetY;
				// Squared distance is enough for comparing. From (10,10), the town at (13,7)
				// scores 18 and beats the town at (10,4), which scores 36.
				int distance = dy * dy + dx * dx;

				if (shortestDistance == 0) {
					shortestDistance = distance;
					targetIndex = i;
				} else if (distance < shortestDistance) {
					shortestDistance = distance;
					targetIndex = i;
				}
			}
		}

		// If no town lies in that direction, the selection stays where it is.
		if (targetIndex <= -1 || targetIndex == currentNode) {
			return;
		}

		effects[currentNode].active = false;
		effects[targetIndex].active = true;
		gameData.count = targetIndex;
	}

	// 分步加载游戏资源
	private void loadStep() throws IOException {
		// Each call runs one step and then advances loadStep. The progress added across steps
		// totals 15+15+20+15+15+10+10 = 100.
		switch (loadStep) {
		// 释放图片
		case 0:
			bigImage = null;
			addProgress(15, false);
			loadStep++;
			break;
		// 读取数据表
		case 1:
			int[][][] tables;

			FrameDataReader parser = FrameDataReader.open("/d.dat");
			// The file must hold exactly seven tables, in the order they are assigned below.
			parser.loadFrames(parser.stream, 7);
			itemNames = parser.readStrings(0);
			tables = parser.frames;

			hpTable = tables[0];
			actorStats = tables[1];
			actorAttrs = tables[2];
			collisionMap2 = tables[3];
			animFrames = tables[4];
			indexTable = tables[5];
			actorConfig = tables[6];

			parser.close();

			// Both per-actor arrays are sized from actorConfig. questStates starts at -1 and
			// counters start at 0. A save must hold exactly this many ints for each array.
			questStates = new int[actorConfig.length];
			for (int i = 0; i < questStates.length; i++)
				questStates[i] = -1;

			counters = new int[actorConfig.length];			
			
			addProgress(15, false);
			loadStep++;
			break;
		// 初始化数据
		case 2:
			gameData = new CounterTable();
			addUnit(gameData.store, 0, false);
			// Unit 0 is always the first step and acts as the lead whose stats the dialogs show.
			gameData.store.start = (Step) gameData.store.steps.elementAt(0);

			// This builds 25 pairs of "-i" and a class name. A blank name is used when classNames
			// is shorter.
			for (int i = 78; i <= 102; i++) {
				gameData.items.addElement(String.valueOf(-i));
				if (i - 78 < classNames.length)
					gameData.items.addElement(classNames[i - 78]);
				else
					gameData.items.addElement("");
			}

			for (int i = 0; i < actorAttrs.length; i++)
				CounterTable.addCount(gameData.values, i, 10);

			for (int i = 0; i < 13; i++)
				CounterTable.addCount(gameData.flags, i, 10);

			// 初始属性
			gameData.store.start.stats[0] = gameData.store.start.stats[2] * 2 + 5;
			gameData.store.start.stats[3] = gameData.store.start.stats[5] * 2 + 5;
			gameData.store.start.stats[6] = gameData.store.start.stats[8] * 2 + 5;

			// A positive items[5] overrides every separate item check in the else branch.
			if (items[5].repeat > 0) {
				finished = true;
				hasItems = true;
				expMultiplier = 8 * 2;
				flags[0] = true;
				flags[1] = true;
				flags[2] = true;
			} else {
				if (items[4].repeat > 0)
					expMultiplier = items[4].repeat * 2;

                if (items[3].repeat > 0)
                    hasItems = true;
				if (items[0].repeat > 0)
					flags[0] = true;
				if (items[1].repeat > 0)
					flags[1] = true;
			}

			// lastDamage becomes 2, 3 or 4 for items[5] values of 1, 2 or 3 and above. Below 1 it
			// keeps its current value.
			if (items[5].repeat >= 3)
				lastDamage = 1 * 4;
			else if (items[5].repeat >= 2)
				lastDamage = 1 * 3;
			else if (items[5].repeat >= 1)
				lastDamage = 1 * 2;
			
			// 读取存档
			if (confirmQuit) {
				byte[] data = Storage.load(2);
				ByteArrayInputStream baIn = new ByteArrayInputStream(data);
				DataInputStream in = new DataInputStream(baIn);

				// The fields below must be read in exactly the order and types they were written.
				// Any shift misreads everything after it.
				attackPower = in.readInt();
				addTime(0);

				boolean hasMap = in.readBoolean();
				if (hasMap) {
					int width = in.readInt();
					int height = in.readInt();
					// The map is read as width columns of height bytes each.
					tileGrid = new byte[width][height];
					for (int i = 0; i < width; i++) {
						for (int j = 0; j < height; j++)
							tileGrid[i][j] = in.readByte();
					}
				}
				gameData.count = in.readInt();
				animFrame2 = in.readInt();
				animFrame = in.readInt();
				battleType = in.readInt();
				gameData.store.start.type = in.readInt();
				gameData.store.start.x = in.readInt();
				gameData.store.start.y = in.readInt();
				gameData.store.start.frame = in.readInt();
				gameData.names.removeAllElements();
				int nSize = in.readInt();
				for (int i = 0; i < nSize; i++) {
					gameData.names.addElement(in.readUTF());
				}
				gameData.values.removeAllElements();
				int vSize = in.readInt();
				for (int i = 0; i < vSize; i++) {
					gameData.values.addElement(in.readUTF());
				}
				gameData.flags.removeAllElements();
				int fSize = in.readInt();
				for (int i = 0; i < fSize; i++) {
					gameData.flags.addElement(in.readUTF());
				}
				gameData.tags.removeAllElements();
				int tSize = in.readInt();
				for (int i = 0; i < tSize; i++) {
					gameData.tags.addElement(in.readUTF());
				}
				gameData.events.removeAllElements();
				int eSize = in.readInt();
				for (int i = 0; i < eSize; i++) {
					gameData.events.addElement(in.readUTF());
				}
				gameData.items.removeAllElements();
				int iSize = in.readInt();
				for (int i = 0; i < iSize; i++) {
					gameData.items.addElement(in.readUTF());
				}
				gameData.links.removeAllElements();
				int lSize = in.readInt();
				for (int i = 0; i < lSize; i++) {
					gameData.links.addElement(in.readUTF());
				}
				gameData.pending.removeAllElements();
				int pSize = in.readInt();
				for (int i = 0; i < pSize; i++) {
					gameData.pending.addElement(in.readUTF());
				}
				if (savedIds == null)
					savedIds = new Vector();
				else
					savedIds.removeAllElements();
				int sSize = in.readInt();
				for (int i = 0; i < sSize; i++) {
					savedIds.addElement(new Integer(in.readInt()));
				}
				for (int i = 0; i < gameData.store.start.stats.length; i++) {
					gameData.store.start.stats[i] = in.readInt();
				}
				// The saved count includes the lead unit that was already added, so reading starts
				// at 1. Each extra unit's life comes from the absolute value stored right after
				// its id in events.
				int len = in.readInt();
				if (len > 1) {
					for (int i = 1; i < len; i++) {
						int id = in.readInt();
						addUnit(gameData.store, id, false);
						((Step) gameData.store.steps.lastElement()).stats[9] = Math
								.abs(Draw.intAt(gameData.events, pairIndex(gameData.events, id) + 1));
					}
				}
				for (int i = 0; i < questStates.length; i++)
					questStates[i] = in.readInt();
				for (int i = 0; i < counters.length; i++)
					counters[i] = in.readInt();

				baIn.close();
				in.close();

				buildStockList(true);
			} else {
				attackPower = 0;
				buildStockList(false);
				
				// Row 0 is skipped. Only rows whose column 2 is below 100 add a pair: the row
				// index, then the negated value.
				for (int i = 1; i < actorStats.length; i++) {
					if (actorStats[i][2] < 100) {
						gameData.links.addElement(String.valueOf(i));
						gameData.links.addElement(String.valueOf(-actorStats[i][2]));
					}
				}
			}

			fillEventQueue(confirmQuit);

			addProgress(20, false);
			loadStep++;
			break;
		// 加载地图
		case 3:
			// A loaded game keeps the map, position and battleType it read from the save.
			if (!confirmQuit){
				tileGrid = getMapLayout(0);
				animFrame2 = 1;
				animFrame = 0;
				// battleType comes from column 0 of row 1 of the new map.
				battleType = tileGrid[animFrame2][0];
			}
			addProgress(15, false);
			loadStep++;
			break;
		// 等待分步加载完成
		case 4:
			// This step repeats on every call until advanceLoadStep reports completion.
			if (advanceLoadStep(false)) {
				if (confirmQuit)
					loadParty();

				addProgress(15, false);
				loadStep++;
			}
			break;
		// 加载图片
		case 5:
			images2 = new Image[imageNames.length];
			for (int i = 0; i < images2.length; i++)
				images2[i] = ResourceCache.loadImage("/" + imageNames[i]);
			addProgress(10, false);
			loadStep++;
			break;
		// 加载动画
		case 6:
			animations = new AnimationPlayer[animNames.length];
			for (int i = 0; i < animations.length; i++)
				animations[i] = new AnimationPlayer(animNames[i]);
			addProgress(10, true);
			loadStep++;
			break;
		// 设置背景音乐
		case 7:
			// loadStep is not advanced here, so the step stays at 7.
			if (!confirmQuit)
				loadScript(9000);
			loader.setResource("/mid/" + bgmFiles[1]);
			beginIntro();
			break;
		default:
			break;
		}
	}

	/**
	 * Each call runs one step chosen by loadStep and then advances it. The last step does not
	 * advance; it starts the menu.
	 */
	private void loadResources() throws IOException {
		switch (loadStep) {
		case 0:
			// 変数
			if (questStates != null)
				questStates = null;
			if (counters != null)
				counters = null;
			if (gameData != null) {
				for (int i = 0; i < gameData.store.steps.size(); i++)
					gameData.store.getStep(i).dispose();
				gameData = null;
			}

			// レベル
			if (sprites != null) {
				for (int i = 0; i < sprites.length; i++)
					sprites[i].release();
				sprites = null;
			}
			if (activeLayer != null) {
				activeLayer.release();
				activeLayer = null;
			}
			if (layers != null)
				layers = null;

			if (mapObjects != null)
				mapObjects = null;
			if (backdrop != null) {
				backdrop.clear();
				backdrop = null;
			}
			if (tileGrid != null)
				tileGrid = null;
			if (itemNames != null) {
				itemNames = null;
				hpTable = null;
				actorStats = null;
				actorAttrs = null;
				collisionMap2 = null;
				animFrames = null;
				indexTable = null;
				actorConfig = null;
			}
			if (dialogLines != null)
				dialogLines = null;
			if (effects2 != null)
				effects2 = null;

			// Image.
			if (images2 != null) {
				for (int i = 0; i < images2.length; i++) {
					// images2 is parallel to imageNames, so the same index gives the path to
					// free.
					ResourceCache.unloadImage('/' + imageNames[i]);
				}
				images2 = null;
			}

			if (animations != null) {
				for (int i = 0; i < animations.length; i++)
					animations[i].release();
				animations = null;
			}

			currentStage = null;

			if (deadUnitIds != null)
				deadUnitIds = null;

			if (textLines != null)
				textLines = null;

			if (savedIds != null)
				savedIds = null;
			if (displayList != null)
				displayList = null;

			addProgress(15, false);
			loadStep++;
			break;

		// メニュー.
		case 1:
			menuFiles = new AnimationPlayer[menuFileNames.length];
			for (int i = 0; i < menuFiles.length; i++)
				menuFiles[i] = new AnimationPlayer(menuFileNames[i]);

			addProgress(15, false);
			loadStep++;
			break;

		// メニューイメージ
		case 2:
			images = new Image[scrollImageNames.length];

			for (int i = 0; i < images.length; i++)
				images[i] = ResourceCache.loadImage('/' + scrollImageNames[i]);

			addProgress(20, false);
			loadStep++;
			break;

		case 3:
			bigImage = ResourceCache.loadImage("/cover.png");

			addProgress(15, false);
			loadStep++;
			break;

		case 4:
			addProgress(15, false);
			loadStep++;
			break;

		case 5:
			addProgress(10, false);
			loadStep++;
			break;

		case 6:
			addProgress(10, true);
			loadStep++;
			break;

		case 7:
			loader.setResource("/mid/" + bgmFiles[0]);
			initMenu();
			break;
		}
	}

	private void prepareBattle() throws IOException {
		switch (loadStep) {

		case 0:
			actingUnits = new Vector();
			enemies = new StepChain();

			if (backdrop != null) {
				backdrop.clear();
				backdrop = null;
			}
			if (mapObjects != null) {
				// The draw list is rebuilt to hold only the party members.
				mapObjects.removeAllElements();
				for (int i = 0; i < gameData.store.steps.size(); i++)
					mapObjects.addElement((Step) gameData.store.steps.elementAt(i));
			}

			if (sprites != null) {
				for (int i = 0; i < sprites.length; i++) {
					// Only the sprite matching currentId survives into the battle, as
					// activeLayer. All others are unloaded.
					if (sprites[i].counter == currentId)
						activeLayer = sprites[i];
					else
						sprites[i].release();
				}
				sprites = null;
			}
			if (layers != null)
				layers = null;

			addProgress(20, false);
			loadStep++;
			break;

		case 1:
			buildUnits(enemyIds);

			addProgress(20, false);
			loadStep++;
			break;
		case 2:
			if (battleWinner == 2) {
				// The last member is removed first and stored at the highest index, so ids keep
				// party order. For example, party [a, b, c] leaves [a] and deadUnitIds = [b, c].
				// exitBattle re-adds them in that order.
				deadUnitIds = new int[gameData.store.steps.size() - 1];
				for (int i = deadUnitIds.length - 1; i >= 0; i--) {
					deadUnitIds[i] = gameData.store.getStep(gameData.store.steps.size() - 1).counter;
					removeUnit(gameData.store, gameData.store.getStep(gameData.store.steps.size() - 1));
				}
			} else
				deadUnitIds = null;

			updateUnits(true);

			addProgress(20, false);
			loadStep++;
			break;

		case 3:
			barImages = new Image[bloodImageNames.length];
			for (int i = 0; i < barImages.length; i++) {
				barImages[i] = ResourceCache.loadImage('/' + bloodImageNames[i]);
			}

			addProgress(20, false);
			loadStep++;
			break;
		case 4:
			actionButtons = new AnimationPlayer[menuBfileNames.length];
			for (int i = 0; i < actionButtons.length; i++)
				actionButtons[i] = new AnimationPlayer(menuBfileNames[i]);

			// The file name depends on battleWinner, for example battleB1.dat.
			battleFile = new AnimationPlayer("battleB" + battleWinner + ".dat");

			addProgress(20, true);
			loadStep++;
			break;
		case 5:
			loader.setResource("/mid/" + bgmFiles[2]);

			battleOver = false;
			active = false;
			experience = 0;
			heroIndex = gameData.store.steps.indexOf(gameData.store.start);
			// animSpeed starts at the number of new-side units.
			animSpeed = playerSprite.steps.size();
			beginHeroSelect();

			phase = 13;
			break;
		}
	}

	private void exitBattle() throws IOException {
		switch (loadStep) {
		case 0:
			for (int i = 0; i < enemies.steps.size(); i++) {
				Step unit = enemies.getStep(i);
				unit.loadStats(actorStats[unit.counter]);
				unit.dispose();
			}

			for (int i = 0; i < playerSprite.steps.size(); i++) {
				Step unit = playerSprite.getStep(i);
				unit.loadStats(actorStats[unit.counter]);
				unit.dispose();
				removeSprite((Actor) unit);
			}

			playerSprite = null;
			actingUnits = null;

			addProgress(20, false);
			loadStep++;
			break;

		case 1:
			updateUnits(false);

			if (deadUnitIds != null) {
				for (int i = 0; i < deadUnitIds.length; i++) {
					addUnit(gameData.store, deadUnitIds[i], false);
					((Step) gameData.store.steps.lastElement()).stats[9] = Math.abs(Draw.intAt(gameData.events,
							pairIndex(gameData.events, deadUnitIds[i]) + 1));
				}
				deadUnitIds = null;
			}

			addProgress(20, false);
			loadStep++;
			break;

		case 2:
			if (barImages != null) {
				for (int i = 0; i < barImages.length; i++) {
					ResourceCache.unloadImage('/' + bloodImageNames[i]);
				}
				barImages = null;
			}
			if (actionButtons != null) {
				for (int i = 0; i < actionButtons.length; i++)
					actionButtons[i].release();

				actionButtons = null;
			}

			if (battleFile != null) {
				battleFile.release();
				battleFile = null;
			}

			addProgress(20, false);
			loadStep++;
			break;

		case 3:
			if (backdrop == null)
				backdrop = new Backdrop();
			backdrop.load(activeIndex + ".m");

			loadStage(activeIndex);

			addProgress(20, false);
			loadStep++;
			break;
		case 4:
			if (tileGrid != null) {
				// Entry i (from 1) belongs to the (i-1)-th of the last four sprites. When it is
				// -1, that sprite is dropped from the draw list instead of being flipped.
				for (int i = 1; i < tileGrid[animFrame2].length; i++) {
					if (tileGrid[animFrame2][i] != -1)
						sprites[sprites.length - 4 + (i - 1)].flipped = true;
					else
						mapObjects.removeElementAt(mapObjects.indexOf(sprites[(sprites.length - 4 + (i - 1))]));
				}
			}

			addProgress(20, true);
			loadStep++;
			break;
		case 5:
			loader.setResource("/mid/" + bgmFiles[1]);

			beginIntro();
			break;
		}
	}

	private void saveScore() throws IOException {

		ByteArrayOutputStream aBOS = null;
		DataOutputStream aDOS = null;

		aBOS = new ByteArrayOutputStream();

		aDOS = new DataOutputStream(aBOS);

		aDOS.writeInt(loader.getEnabledCode());

		byte[] b = aBOS.toByteArray();

		aBOS.close();
		aDOS.close();

		Storage.save(1, b);
	}

	private void saveParty() throws IOException {

		ByteArrayOutputStream aBOS = null;
		DataOutputStream aDOS = null;

		aBOS = new ByteArrayOutputStream();

		aDOS = new DataOutputStream(aBOS);

		// Each written actor takes 9 bytes (int x, int y, boolean). loadParty must walk the same
		// list in the same order with the same skips, or reads go out of step.
		for (int i = 0; i < mapObjects.size(); i++) {
			Actor s = (Actor) mapObjects.elementAt(i);

			System.out.println(s.counter);
			if (s.counter == -1 || s.counter == 0)
				continue;

			aDOS.writeInt(s.x);
			aDOS.writeInt(s.y);
			aDOS.writeBoolean(s.flipped);
		}

		byte[] b = aBOS.toByteArray();

		aBOS.close();
		aDOS.close();

		Storage.save(3, b);
	}

	private void loadParty() throws IOException {
		byte[] b = Storage.load(3);

		ByteArrayInputStream aBAIS = null;
		DataInputStream aDIS = null;

		aBAIS = new ByteArrayInputStream(b);
		aDIS = new DataInputStream(aBAIS);

		// This reads back what saveParty wrote, so mapObjects must hold the same actors in the same
		// order. A shorter record makes a read throw EOFException.
		for (int i = 0; i < mapObjects.size(); i++) {
			Actor s = (Actor) mapObjects.elementAt(i);

			if (s.counter == -1 || s.counter == 0)
				continue;

			s.x = (aDIS.readInt());
			s.y = (aDIS.readInt());
			s.flipped = (aDIS.readBoolean());
		}

		aBAIS.close();
		aDIS.close();
	}

	/**
	 * Fills the stock list with name/count pairs; when subtractConsumed is set,
	 * every entry listed as consumed loses one and is dropped at zero.
	 */
	private void buildStockList(boolean subtractConsumed) {
		stockList.removeAllElements();
		for (int i = 0; i < stockNames.length; i++) {
			stockList.addElement(stockNames[i]);
			stockList.addElement(String.valueOf(stockCounts[i]));
		}
		if (subtractConsumed) {
			for (int i = 0; i < stockList.size(); i += 2) {
				if (gameData.items.contains(stockList.elementAt(i))) {
					int left = Draw.intAt(stockList, i + 1);
					if (--left == 0) {
						stockList.removeElementAt(i);
						stockList.removeElementAt(i);
						// Two removals at i drop both the name and its count. Going back 2 makes
						// the loop look at the pair that moved into slot i. For example, a
						// consumed count of "1" removes the whole pair.
						i -= 2;
					} else
						stockList.setElementAt(String.valueOf(left), i + 1);
				}
			}
		}
	}

	/**
	 * Adds to the loading percentage, capped at 100. When b is set and the cap was not hit, the
	 * result is forced to 100. The steps of each loader add up to 100: 15+15+20+15+15+10+10 here,
	 * and 5×20 in the battle loaders.
	 */
	private void addProgress(int i, boolean b) {
		loadPercent += i;
		if (loadPercent > 100)
			loadPercent = 100;
		else if (b)
			loadPercent = 100;
	}

	private void buildUnits(int[] ids) {
		playerSprite = new StepChain();
		for (int i = 0; i < ids.length; i++)
			addUnit(playerSprite, ids[i], true);
		layoutUnits(playerSprite, false);
	}

	private void updateUnits(boolean battle) {
		for (int i = 0; i < gameData.store.steps.size(); i++) {
			if (battle)
				gameData.store.getStep(i).loadBattleStats(actorStats[gameData.store.getStep(i).counter], battleWinner);
			else
				gameData.store.getStep(i).loadStats(actorStats[gameData.store.getStep(i).counter]);
		}
		if (battle)
			layoutUnits(gameData.store, true);
	}

	private void layoutUnits(StepChain U, boolean insertOnly) {
		// Indexed by battleWinner. Rows 0-2 are the new side and rows 3-5 the stored party. This
		// allows at most three units per side. With battleWinner 2 only row 3 of the party side is
		// real, which matches prepareBattle cutting the party to one member.
		int[][][] p = {
			{
				{ 128, 144 },
				{ 51, 156 },
				{ 200, 162 },

				{ 128, 256 },
				{ 51, 229 },
				{ 200, 227 },
			},
			{
				{ 43, 177 },
				{ 33, 224 },
				{ 52, 139 },

				{ 195, 177 },
				{ 205, 224 },
				{ 179, 139 }
			},
			{
				{ 58, 188 },
				{ 48, 224 },
				{ 64, 148 },

				{ 182, 188 },
				{ 0, 0 },
				{ 0, 0 },
			} };
		for (int i = 0; i < U.steps.size(); i++) {
			Step unit = U.getStep(i);
			// Party units (insertOnly) are always placed from row 3 onward and face direction 2.
			unit.x = unit.homeX = (insertOnly ? p[battleWinner][i + 3][0] : p[battleWinner][i][0]);
			unit.y = unit.homeY = (insertOnly ? p[battleWinner][i + 3][1] : p[battleWinner][i][1]);
			unit.type = (insertOnly ? 2 : (battleWinner == 0 ? 2 : 3));
		}
	}

	private void addUnit(StepChain U, int id, boolean initialize) {
		Step unit = new Step(id, actorStats[id], itemNames, -1);
		U.addStep(unit);
		addSprite((Actor) unit);
		if (initialize) {
			unit.loadBattleStats(actorStats[id], battleWinner);
		}
	}

	private void removeUnit(StepChain U, Step unit) {
		U.steps.removeElement(unit);
		unit.dispose();
		removeSprite((Actor) unit);
	}

	private void loadStage(int stage) {
		int tileCount = 0;
		for (int row = 0; row < backdrop.tiles[0].length; row++) {
			for (int col = 0; col < backdrop.tiles[0][row].length; col++) {
				// Only tile value 1 becomes a Tile. The first pass counts these so the array can
				// be sized exactly.
				if (backdrop.tileAt(0, row, col) - 1 == 0)
					tileCount++;
			}
		}
		layers = new Tile[tileCount];
		int tileIndex = 0;
		for (int row = 0; row < backdrop.tiles[0].length; row++) {
			for (int col = 0; col < backdrop.tiles[0][row].length; col++) {
				if (backdrop.tileAt(0, row, col) - 1 == 0) {
					layers[tileIndex] = new Tile(col, row, backdrop.tileWidth, backdrop.tileHeight);
					addSprite(layers[tileIndex]);
					tileIndex++;
				}
			}
		}

		// Members that may join here: matching area and month range, not yet listed.
		Vector candidates = new Vector();
		Vector excluded = null;
		if (battleType == 2)
			excluded = gameData.events;
		else if (battleType == 5)
			excluded = gameData.items;
		// Only area types 2 and 5 produce candidates. Actor 0 is never one, and the month range in
		// columns 5-6 is inclusive.
		if (excluded != null) {
			for (int i = 1; i < actorStats.length; i++) {
				if (battleType == actorStats[i][4] && mapTileY >= actorStats[i][5] && mapTileY <= actorStats[i][6]
						&& pairIndex(excluded, i) < 0)
					candidates.addElement(String.valueOf(i));
			}
		}

		// Entries with id 1001 are member slots; they count only when filled.
		int slots = backdrop.objectCount;
		for (int row = 0; row < backdrop.objectData.length; row++) {
			// Each object is a run of 7 ints, with the id at offset 3.
			for (int i = 0; i < backdrop.objectData[row].length; i += 7) {
				// This lowers objectCount on the backdrop itself, so the array below has room only
				// for slots that candidates fill.
				if (backdrop.objectData[row][i + 3] == 1001)
					backdrop.objectCount--;
			}
		}
		sprites = new CraftSlot[backdrop.objectCount + Math.min(candidates.size(), slots - backdrop.objectCount)];
		int index = 0;
		for (int row = 0; row < backdrop.objectData.length; row++) {
			for (int i = 0; i < backdrop.objectData[row].length; i += 7) {
				String file = backdrop.objectFiles[row];
				int id = backdrop.objectData[row][i + 3];
				if (id == 1001) {
					if (candidates.isEmpty())
						continue;
					id = Integer.parseInt(candidates.firstElement().toString());
					file = "member" + actorStats[id][1] + ".dat";
					candidates.removeElementAt(0);
				}
				// The sprite kept through the battle is reused, not rebuilt.
				if (activeLayer != null && activeLayer.counter == id)
					sprites[index] = activeLayer;
				else
					sprites[index] = new CraftSlot(file, backdrop.objectData[row][i], backdrop.objectData[row][i + 1],
							backdrop.objectData[row][i + 2], id, backdrop.objectData[row][i + 4],
							backdrop.objectData[row][i + 5], backdrop.objectData[row][i + 6]);
				// savedIds holds pairs of (id, value). The sprite is unflipped unless the value
				// stored after its id equals -stage.
				if (id != -1 && savedIds.contains(new Integer(id))
						&& ((Integer) savedIds.elementAt(savedIds.indexOf(new Integer(id)) + 1)).intValue() != -stage)
					sprites[index].flipped = false;
				addSprite(sprites[index]);
				index++;
			}
		}
	}

	private void addSprite(Actor sprite) {
		if (mapObjects == null)
			mapObjects = new Vector();
		mapObjects.addElement(sprite);
	}

	/**
	 * Only the first occurrence is removed.
	 */
	private void removeSprite(Actor sprite) {
		if (mapObjects != null && !mapObjects.isEmpty()) {
			mapObjects.removeElement(sprite);
			return;
		}
	}

	private void drawSprites(Graphics graphics) {
		int[][] order = new int[mapObjects.size()][2];
		for (int i = 0; i < mapObjects.size(); i++) {
			order[i][0] = i;
			order[i][1] = mode == 8 ? ((Actor) mapObjects.elementAt(i)).y : ((Step) mapObjects.elementAt(i)).y;
		}
		// Entries are painted in ascending key order, so a lower one on screen is drawn over a
		// higher one. Outside mode 8 every entry must be a Step, or the cast above throws.
		sortByKey(order, 0, order.length - 1);
		for (int i = 0; i < order.length; i++)
			((Actor) mapObjects.elementAt(order[i][0])).paint(graphics);
	}

	/**
	 * Quicksort of [index, key] rows by key.
	 */
	private void sortByKey(int[][] rows, int low, int high) {
		if (low >= high)
			return;
		int first = low;
		int last = high;
		int[] pivot = rows[low];
		while (low < high) {
			for (; low < high && pivot[1] <= rows[high][1]; high--) {}
			if (low < high) {
				rows[low] = rows[high];
				low++;
			}
			for (; low < high && pivot[1] > rows[low][1]; low++) {}
			if (low < high) {
				rows[high] = rows[low];
				high--;
			}
		}
		rows[low] = pivot;
		sortByKey(rows, first, low - 1);
		sortByKey(rows, low + 1, last);
	}

  /**
   * Only the actor that overlaps and lies in front of the player can become the target. The
   * player's facing comes from start.type, which uses the same 0 to 3 codes as
   * resolveSpriteCollision. When several overlap, the one latest in mapObjects wins.
   */
  private void findNearestTarget() {
    currentId = -1;
    cellIndex = -1;
    for (int i = 0; i < mapObjects.size(); i++) {
      Actor actor;
      // Party steps, script actors (3000 and up) and negative counters are never targeted.
      if ((actor = (Actor) (Actor) mapObjects.elementAt(i)).flipped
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
  private boolean advanceLoadStep(boolean retry) throws IOException {
    if (exp == 0) {
      if (activeLayer != null) {
        activeLayer.release();
        activeLayer = null;
      }

      if (backdrop != null) {
        backdrop.clear();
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
      if (mapObjects != null) {
        mapObjects.removeAllElements();
        StepChain chain;
        // Rebuilds mapObjects with the party steps first; later steps append stage sprites after
        // them.
        for (int i = 0; i < (chain = gameData.store).steps.size(); i++) {
          mapObjects.addElement(gameData.store.getStep(i));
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
        // marked -1 is dropped from mapObjects; any other exit is made active. This needs at least
        // four sprites loaded by step 4.
        for (int i = 1; i < tileGrid[animFrame2].length; i++) {
          if (tileGrid[animFrame2][i] != -1) {
            sprites[sprites.length - 4 + (i - 1)].flipped = true;
          } else {
            mapObjects.removeElementAt(mapObjects.indexOf(sprites[sprites.length - 4 + (i - 1)]));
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
        
        gameData.store.lineUp();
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
      
      for (int j = 0; j < mapObjects.size(); j++) {
        Actor other;
        
        if ((other = (Actor) (Actor) mapObjects.elementAt(j)).flipped && !other.equals(actor) && other.frameTimes != null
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

      for (int j = 0; j < mapObjects.size(); j++) {
        Actor other;
        
        if ((other = (Actor) (Actor) mapObjects.elementAt(j)).flipped && !other.equals(actor) && other.frameTimes != null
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
      
      for (int j = 0; j < mapObjects.size(); j++) {
        Actor other;
        
        if ((other = (Actor) (Actor) mapObjects.elementAt(j)).flipped && !other.equals(actor) && other.frameTimes != null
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
      
      for (int j = 0; j < mapObjects.size(); j++) {
        Actor other;
        
        if ((other = (Actor) (Actor) mapObjects.elementAt(j)).flipped && !other.equals(actor) && other.frameTimes != null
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

	/**
	 * 读取脚本
	 * @param modeId 脚本 ID
	 * @exception IOException 二进制读流异常
	 */
	private void loadScript(int modeId) throws IOException {
		currentScriptId = modeId;
		commandIndex = 0;
		nextIndex = 0;
		effects2 = null;
		System.out.println("loadscript:" + currentScriptId);
		InputStream is = getClass().getResourceAsStream("/script/" + currentScriptId);
		DataInputStream dis = new DataInputStream(is);
		// Resource layout is a block count, then each block as a length followed by that many
		// shorts. After that comes a text count and UTF strings.
		collisionMap = new short[dis.readShort()][];
		for (int i = 0; i < collisionMap.length; i++) {
			short[] ha = new short[dis.readShort()];
			for (int j = 0; j < ha.length; j++) {
				ha[j] = dis.readShort();
			}
			collisionMap[i] = ha;
		}

		short textCount = dis.readShort();
		// A count of -1 leaves the static texts array unchanged.
		if (textCount != -1) {
			texts = new String[textCount];
			for (int i = 0; i < texts.length; i++) {
				texts[i] = dis.readUTF();
			}
		}
		dis.close();
	}

	/**
	 * 清空脚本无用资源
	 * 
	 */
	private void clearScriptInfo() {
		collisionMap = null;
		texts = null;
		choiceTable = null;
		if (bigImage != null) {
			// The key must match the one used to load the image, which is a slash followed by the
			// name.
			ResourceCache.unloadImage(new StringBuffer().append("/").append(loadedImageName).toString());
			bigImage = null;
		}
	}

	/**
	 * 执行主脚本
	 * @exception IOException 二进制读流异常
	 */
	private void runScript() throws IOException {

		// 指令：0 设置坐标，1 角色赋值，2 速度方向，3 停止，4 对话
		// 5 对象消失，6 播放动画（-1 为主角），7 镜头，8 镜头移动，9 战斗
		// 14 瞬间移动，15 角色移动，17 停止移动，25 添加物品，32 丢失物品
		// 56 多值选择跳转，57 背景图，58 继续剧情脚本，61 跳到其他脚本，62 其他脚本继续，64 闪屏

		if (collisionMap[nextIndex][0] == commandIndex) {
			int n2 = 1;
			// When resuming the script that a command 62 left, execution skips to just after the
			// saved operand position. The resume state is cleared so this happens only once.
			if (scriptNeedResumed && currentScriptId == scriptResumeId) {
				n2 = opResumeIdx + 1;
				scriptNeedResumed = false;
				scriptResumeId = -1;
				opResumeIdx = -1;
			}
			// Every case must read exactly its own operands with ++n2. Reading one too few or too
			// many makes the loop treat an operand as the next opcode.
			for (; n2 < collisionMap[nextIndex].length; n2++) {
				switch (collisionMap[nextIndex][n2]) {
					case 0 :
						gameData.store.start.x = collisionMap[nextIndex][++n2];
						gameData.store.start.y = collisionMap[nextIndex][++n2];
						break;
					case 1 :
						gameData.store.start.type = collisionMap[nextIndex][++n2];
						gameData.store.start.frame = collisionMap[nextIndex][++n2];
						// An operand of 1 lines the team up behind the leader.
						gameData.store.start.layer = collisionMap[nextIndex][++n2];
						if (collisionMap[nextIndex][++n2] == 1) {
							gameData.store.lineUp();
						}
						break;
					case 2 :
						gameData.store.start.dx = collisionMap[nextIndex][++n2];
						gameData.store.start.dy = collisionMap[nextIndex][++n2];
						break;
					case 3 :
						gameData.store.start.dx = 0;
						gameData.store.start.dy = 0;
						gameData.store.start.frame = gameData.store.start.adjustIndex(0);
						break;
					case 4 : {
						speakerName = texts[collisionMap[nextIndex][++n2]];
						// A speaker name equal to this marker shows the dialog without a name.
						if (speakerName.equals("\u65e0")) {
							speakerName = null;
						}
						textLines = Draw.wrapText(texts[collisionMap[nextIndex][++n2]], 230,
								GameFonts.DEFAULT_FONT);
						dialogVisible = true;
						atPathEnd = false;
						scrollOffset = 0;
						currentLine = 1;
						cameraX = 1;
						dialogColor = 0xffffff;
						dialogX = 8;
						dialogY = 260;
						linesPerPage = 3;
						// Lines on the last page, e.g. 2 wrapped lines with 3 per page gives
						// 0+3>2, so 2%3 = 2. With 5 lines it gives 3.
						linesOnPage = scrollOffset + linesPerPage > textLines.size() ? textLines.size()
																							% linesPerPage : linesPerPage;
						short choiceCount = collisionMap[nextIndex][++n2];
						if (choiceCount > 0) {
							choiceTable = new short[choiceCount][2];
							for (int i = 0; i < choiceTable.length; i++) {
								choiceTable[i][0] = collisionMap[nextIndex][++n2];
								choiceTable[i][1] = collisionMap[nextIndex][++n2];
							}
						}
						break;
					}
					case 5 : {
						short actorId = collisionMap[nextIndex][++n2];
						short mapId = collisionMap[nextIndex][++n2];
						if (mapId != activeIndex) {
							for (int i = 0; i < sprites.length; i++) {
								if (sprites[i].counter == actorId) {
									sprites[i].flipped = false;
								}
							}
						}
						// The actor id must already be in savedIds, because the entry after it holds
						// that actor's state. Here that state is the negated map id.
						savedIds.setElementAt(new Integer(-mapId), savedIds.indexOf(new Integer(actorId)) + 1);
						break;
					}
					case 6 : {
						short target = collisionMap[nextIndex][++n2];
						// Target -1 means the leader, and negative targets other than -1 do
						// nothing. For others, only the first actor with the id is changed.
						if (target == -1) {
							gameData.store.start.emoteId = collisionMap[nextIndex][++n2];
							gameData.store.start.setEmote(gameData.store.start.emoteId);
							break;
						}
						if (target >= 0) {
							for (int i = 0; i < sprites.length; i++) {
								if (sprites[i].counter == target) {
									sprites[i].emoteId = collisionMap[nextIndex][++n2];
									sprites[i].setEmote(sprites[i].emoteId);
									break;
								}
							}
						}
						break;
					}
					case 7 :
						focusX = collisionMap[nextIndex][++n2];
						focusY = collisionMap[nextIndex][++n2];
						break;
					case 8 :
						cameraSpeedX = collisionMap[nextIndex][++n2];
						cameraSpeedY = collisionMap[nextIndex][++n2];
						break;
					case 9 : {
						battleType = collisionMap[nextIndex][++n2];
						boolean showIntro = collisionMap[nextIndex][++n2] == 1;
						// A negative formation clears formation data and keeps the battle id read
						// above. Otherwise row column 0 replaces that id.
						short formation = collisionMap[nextIndex][++n2];
						if (formation >= 0) {
							tileGrid = getMapLayout(formation);
							animFrame2 = collisionMap[nextIndex][++n2];
							animFrame = collisionMap[nextIndex][++n2];
							battleType = tileGrid[animFrame2][0];
						} else {
							tileGrid = null;
						}
						// With the intro flag the battle waits behind message 8. Without it
						// loading starts at once.
						if (showIntro) {
							busy = true;
							showMessage(8, null);
							break;
						}
						advanceLoadStep(false);
						break;
					}
					case 10 :
						fadingIn = true;
						// Fades start at step 16. Fading out also waits 20 through fadeSpeed.
						dayCount = 16;
						break;
					case 11 :
						fadingOut = true;
						dayCount = 16;
						fadeSpeed = 20;
						break;
					case 14 : {
						short actorId = collisionMap[nextIndex][++n2];
						for (int i = 0; i < sprites.length; i++) {
							if (sprites[i].counter == actorId) {
								sprites[i].x = collisionMap[nextIndex][++n2];
								sprites[i].y = collisionMap[nextIndex][++n2];
								break;
							}
						}
						break;
					}
					case 15 : {
						short actorId = collisionMap[nextIndex][++n2];
						for (int i = 0; i < sprites.length; i++) {
							if (sprites[i].counter == actorId) {
								sprites[i].type = collisionMap[nextIndex][++n2];
								sprites[i].active = sprites[i].setActive(sprites[i].type);
								sprites[i].frame = collisionMap[nextIndex][++n2];
								sprites[i].layer = collisionMap[nextIndex][++n2];
								break;
							}
						}
						break;
					}
					case 16 : {
						short actorId = collisionMap[nextIndex][++n2];
						for (int i = 0; i < sprites.length; i++) {
							if (sprites[i].counter == actorId) {
								sprites[i].dx = collisionMap[nextIndex][++n2];
								sprites[i].dy = collisionMap[nextIndex][++n2];
								break;
							}
						}
						break;
					}
					case 17 : {
						short actorId = collisionMap[nextIndex][++n2];
						for (int i = 0; i < sprites.length; i++) {
							if (sprites[i].counter == actorId) {
								sprites[i].dx = 0;
								sprites[i].dy = 0;
								break;
							}
						}
						break;
					}
					case 25 : {
						short type = collisionMap[nextIndex][++n2];
						short itemId = collisionMap[nextIndex][++n2];
						short count = collisionMap[nextIndex][++n2];
						CounterTable.addCount(getListByType(type), itemId, count);
						addMessage(new StringBuffer().append("\u83b7\u5f97 ").append(itemNames[getTableValue(type, itemId, 0)])
								.append("X").append(count).toString());
						break;
					}
					case 27 : {
						short imageId = collisionMap[nextIndex][++n2];
						textLines = Draw.wrapText(texts[collisionMap[nextIndex][++n2]], 150,
								GameFonts.DEFAULT_FONT);
						scrollOffset = 0;
						currentLine = 1;
						cameraX = 1;
						dialogColor = 0;
						charDelay = 3;
						dialogX = 47;
						// Without an image (negative id), the text box is narrower and holds 8
						// lines per page instead of 4.
						dialogY = imageId < 0 ? 66 : 164;
						linesPerPage = imageId < 0 ? 8 : 4;
						linesOnPage = scrollOffset + linesPerPage > textLines.size() ? textLines.size()
																							% linesPerPage : linesPerPage;
						animations[2].resetState();
						if (imageId >= 0) {
							overlayName = new StringBuffer().append("over").append(imageId).append(".png").toString();
							cursorImage = ResourceCache.loadImage(new StringBuffer().append("/").append(overlayName)
									.toString());
						}
						phase = 23;
						break;
					}
					case 32 : {
						short type = collisionMap[nextIndex][++n2];
						short itemId = collisionMap[nextIndex][++n2];
						short count = collisionMap[nextIndex][++n2];
						CounterTable.subtractCount(getListByType(type), itemId, count);
						addMessage(new StringBuffer().append("\u5931\u53bb ").append(itemNames[getTableValue(type, itemId, 0)])
								.append("X").append(count).toString());
						break;
					}
					case 34 : {
						isMuted = true;
						short index = collisionMap[nextIndex][++n2];
						pendingParams = new short[2];
						pendingParams[0] = collisionMap[nextIndex][++n2];
						pendingParams[1] = collisionMap[nextIndex][++n2];
						// Names are taken two per index, so index 3 reads entry 6. Returning here
						// skips nextIndex++, and isMuted stops commandIndex from advancing.
						audio.show(GameMidlet.instance, soundNames[index << 1], index, flags[index]);
						return;
					}
					case 36 : {
						short taskId = collisionMap[nextIndex][++n2];
						// Quests are stored as (id, state) pairs, and a new quest starts with
						// state -1.
						gameData.pending.addElement(String.valueOf(taskId));
						gameData.pending.addElement(String.valueOf(-1));
						// Column 12 of the task row picks the starting progress. Types 0 and 1
						// start at 0, type 2 at -1, and any other type leaves it untouched.
						switch (actorConfig[taskId][12]) {
							case 0 :
							case 1 :
								counters[taskId] = 0;
								break;
							case 2 :
								counters[taskId] = -1;
								break;
							default :
								break;
						}
						break;
					}
					case 37 : {
						short count = collisionMap[nextIndex][++n2];
						if (count < 0) {
							// A negative count uses the current menu selection as the only object.
							enemyIds = new int[1];
							enemyIds[0] = activeActor;
						} else {
							enemyIds = new int[count];
							for (int i = 0; i < enemyIds.length; i++) {
								enemyIds[i] = collisionMap[nextIndex][++n2];
							}
						}
						int first = actorStats[enemyIds[0]][7];
						int second = actorStats[enemyIds[0]][9];
						int third = actorStats[enemyIds[0]][11];
						// Only a strict maximum updates battleWinner. A tie such as 5, 5, 3
						// keeps the previous value.
						if (first > second && first > third) {
							battleWinner = 0;
						}
						if (second > first && second > third) {
							battleWinner = 1;
						}
						if (third > first && third > second) {
							battleWinner = 2;
						}
						showMessage(13, null);
						break;
					}
					case 38 :
						branch(active, n2);
						return;
					case 39 : {
						int actorId = activeLayer.counter;
						int value = actorStats[activeLayer.counter][13];
						// Stored as the pair (actor id, actorStats column 13).
						gameData.events.addElement(String.valueOf(actorId));
						gameData.events.addElement(String.valueOf(value));
						addMessage(new StringBuffer().append("\u5f97\u5230 ").append(itemNames[actorStats[activeLayer.counter][0]])
								.toString());
						activeLayer.flipped = false;
						activeLayer.release();
						activeLayer = null;
						break;
					}
					case 40 : {
						short actorId = collisionMap[nextIndex][++n2];
						// The claim stored as -actorId is switched to +actorId.
						gameData.items.setElementAt(String.valueOf(actorId),
								gameData.items.indexOf(String.valueOf(-actorId)));
						for (int i = 0; i < sprites.length; i++) {
							if (sprites[i].counter == actorId) {
								sprites[i].flipped = false;
								break;
							}
						}
						// Zero in the entry after the actor id marks it as taken.
						savedIds.setElementAt(new Integer(0), savedIds.indexOf(new Integer(actorId)) + 1);
						addMessage(new StringBuffer().append("\u5f97\u5230 ").append(itemNames[actorStats[actorId][0]])
								.toString());
						break;
					}
					case 41 :
						branch(!gameData.links.contains(String.valueOf(currentId)), n2);
						return;
					case 42 :
						activeActor = -1;
						openPage(2, 2);
						break;
					case 43 :
						if (activeActor >= 0) {
							nextIndex = collisionMap[nextIndex][++n2];
							commandIndex = collisionMap[nextIndex][0];
							if (gameData.links.contains(String.valueOf(currentId))) {
								int index = gameData.links.indexOf(String.valueOf(currentId));
								// Progress is stored as a negated value after its key. For
								// example, -30 plus a boost of 40 stores -70, while -70 plus 40
								// reaches 110 and removes the pair.
								int total = Math.abs(Draw.intAt(gameData.links, index + 1))
										+ hpTable[activeActor][2];
								if (total >= 100) {
									// Removing twice at the same index drops both the key and the
									// value that follows it.
									gameData.links.removeElementAt(index);
									gameData.links.removeElementAt(index);
									return;
								}
								gameData.links.setElementAt(String.valueOf(-total), index + 1);
							}
							return;
						}
						// No selection means the first target is skipped and the second is used.
						n2++;
						nextIndex = collisionMap[nextIndex][++n2];
						commandIndex = collisionMap[nextIndex][0];
						return;
					case 44 :
						branch(!gameData.items.isEmpty(), n2);
						return;
					case 46 :
						branch(activeActor >= 0, n2);
						return;
					case 47 :
						// The list size is half the claims, because claims come in pairs.
						setupScrollBar(223, 49, 100, gameData.items.size() / 2);
						damageDealt = 0;
						scrollOffset = 0;
						phase = 30;
						break;
					case 48 :
						refreshCraftList(true);
						break;
					case 49 : {
						updateSpriteStates();
						int index = gameData.pending.indexOf(String.valueOf(collisionMap[nextIndex][++n2]));
						// State -2 in the pair after the quest id is the tested condition.
						branch(Draw.intAt(gameData.pending, index + 1) == -2, n2);
						return;
					}
					case 50 : {
						short taskId = collisionMap[nextIndex][++n2];
						int index = gameData.pending.indexOf(String.valueOf(taskId));
						// Both the quest id and its state are removed.
						gameData.pending.removeElementAt(index);
						gameData.pending.removeElementAt(index);
						questStates[taskId] = -2;
						break;
					}
					case 51 :
						cameraSpeedX = 0;
						cameraSpeedY = 0;
						break;
					case 52 :
						branch(gameData.pending.contains(String.valueOf(collisionMap[nextIndex][++n2])), n2);
						return;
					case 53 :
						branch(attackPower >= collisionMap[nextIndex][++n2], n2);
						return;
					case 54 :
						branch(getListByType(collisionMap[nextIndex][++n2]).contains(
								String.valueOf(collisionMap[nextIndex][++n2])), n2);
						return;
					case 55 :
						branch(gameData.store.start.stats[collisionMap[nextIndex][++n2]] >= collisionMap[nextIndex][++n2], n2);
						return;
					case 56 : {
						int[] targets = new int[collisionMap[nextIndex][++n2]];
						for (int i = 0; i < targets.length; i++) {
							targets[i] = collisionMap[nextIndex][++n2];
						}
						// One block is chosen at random among the listed targets, and its trigger
						// is taken as the next commandIndex.
						nextIndex = targets[Draw.randomBetween(0, targets.length - 1)];
						commandIndex = collisionMap[nextIndex][0];
						return;
					}
					case 57 :
						// The previous background is released before the new one is loaded.
						if (bigImage != null) {
							ResourceCache.unloadImage(new StringBuffer().append("/").append(loadedImageName).toString());
							bigImage = null;
						}
						loadedImageName = new StringBuffer().append("bigImg").append(collisionMap[nextIndex][++n2])
								.append(".png").toString();
						bigImage = ResourceCache.loadImage(new StringBuffer().append("/").append(loadedImageName)
								.toString());
						delayFrames = collisionMap[nextIndex][++n2];
						break;
					case 58 :
						clearScriptInfo();
						// Ending a script reloads the saved script only if a command 62 left a
						// resume pending.
						if (scriptNeedResumed) {
							loadScript(scriptResumeId);
						}
						return;
					case 59 : {
						short actorId = collisionMap[nextIndex][++n2];
						short foundIndex = collisionMap[nextIndex][++n2];
						short missingIndex = collisionMap[nextIndex][++n2];
						boolean found = false;
						if (!gameData.events.isEmpty()) {
							// The list holds (actor id, value) pairs, so only even positions are
							// compared.
							for (int i = 0; i < gameData.events.size(); i += 2) {
								if (Draw.intAt(gameData.events, i) == actorId) {
									found = true;
									break;
								}
							}
						}
						if (found) {
							nextIndex = foundIndex;
							commandIndex = collisionMap[nextIndex][0];
							return;
						}
						nextIndex = missingIndex;
						commandIndex = collisionMap[nextIndex][0];
						return;
					}
					case 60 : {
						Vector vector = Draw.wrapText(texts[collisionMap[nextIndex][++n2]], 150,
								GameFonts.DEFAULT_FONT);
						for (int i = 0; i < vector.size(); i++) {
							addMessage(vector.elementAt(i).toString());
						}
						break;
					}
					case 61 : {
						// The current script's data is dropped before the new one is read.
						// Returning skips nextIndex++, because loadScript resets the indices.
						short nextScript = collisionMap[nextIndex][++n2];
						clearScriptInfo();
						loadScript(nextScript);
						return;
					}
					case 62 : {
						// Operand order is resume script id, one skipped short, resume position,
						// then the script to load now.
						scriptResumeId = collisionMap[nextIndex][++n2];
						n2++;
						opResumeIdx = collisionMap[nextIndex][++n2];
						short nextScript = collisionMap[nextIndex][++n2];
						clearScriptInfo();
						loadScript(nextScript);
						// The flag is set after loading, and only the block check in the resumed
						// script consumes it.
						scriptNeedResumed = true;
						return;
					}
					case 63 :
						shakeTime = collisionMap[nextIndex][++n2];
						shakeX = collisionMap[nextIndex][++n2];
						shakeY = collisionMap[nextIndex][++n2];
						break;
					case 64 :
						confirmed = true;
						// The operand indexes the three-entry color table, so it must be 0 to 2.
						flashColor = FLASH_COLORS[collisionMap[nextIndex][++n2]];
						break;
					case 65 :
						transitionFrame = 0;
						pageIndex = 0;
						flashTimer = cycleCount;
						mapCursorY = mapTileY;
						phase = 32;
						break;
					default :
						break;
				}
			}
			nextIndex++;
		}
		// While audio is showing or a story page is still open, time stops. Neither the camera nor
		// commandIndex moves, so later blocks wait.
		if (isMuted) {
			return;
		}
		if (dialogVisible && !atPathEnd) {
			return;
		}
		// The camera moves by its speed once per advancing call.
		focusX += cameraSpeedX;
		focusY += cameraSpeedY;
		commandIndex++;
	}

	/**
	 * 条件跳转：条件成立时跳到第一个目标，否则跳到第二个目标
	 * @param condition 条件
	 * @param pos 当前指令位置
	 */
	private void branch(boolean condition, int pos) {
		if (condition) {
			nextIndex = collisionMap[nextIndex][++pos];
			commandIndex = collisionMap[nextIndex][0];
			return;
		}
		pos++;
		nextIndex = collisionMap[nextIndex][++pos];
		commandIndex = collisionMap[nextIndex][0];
	} 
    
    /**
     * Appends (id, -value) pairs from itemTable only when flag is false. itemTable must have even
     * length. Repeated calls append duplicates.
     */
    private void fillEventQueue(boolean flag){
		if(this.savedIds == null)
			this.savedIds = new Vector();
		
		if(!flag){
			for(int b1 = 0; b1 < this.itemTable.length; b1 += 2){
				this.savedIds.addElement(new Integer(this.itemTable[b1]));
				this.savedIds.addElement(new Integer(-this.itemTable[b1 + 1]));
			}
		}
	}

	/**
	 * Setting b adds 5 to the result, so 1, 2 and 3 become 6, 7 and 8. Codes not listed give -1.
	 */
	private static int toActionType(int i, boolean b){
		switch(i){
			case 0x00:
				
				return b ? 6 : 1;
			
			case 0x12:
			case 0x4E:
			case 0x4F:
			case 0x50:
			case 0x51:
			case 0x52:
			case 0x53:
			case 0x55:
			case 0x56:
			case 0x57:
			case 0x58:
			case 0x59:
			case 0x5A:
			case 0x5B:
			case 0x5C:
			case 0x5D:
			case 0x5E:
			case 0x5F:
			case 0x60:
			case 0x61:
			case 0x62:
			case 0x63:
			case 0x64:
			case 0x65:
			case 0x66:
			
			case 0x101:
				
				return b ? 7 : 2;
			
			case 0xC8:
			case 0xC9:
			case 0xCA:
			case 0xCB:
			case 0xCC:
			case 0xD3:
			case 0xD4:
			case 0xD5:
			case 0xD6:
				
				return b ? 8 : 3;
			
		}
		
		return -1;
	}
	
	protected final void showNotify(){
		
	}

	protected final void hideNotify(){
		
	}

	
	protected final void keyPressed(int c){
		int i = keyCodeToFlag(c);
		
		if(i == 0)
			return;
		this.pressedKeys |= i;
		// A press clears the key's bit in changedKeys and sets it in pressedKeys and keyState.
		// keyReleased sets it back in changedKeys.
		this.changedKeys &= (i ^ 0xFFFFFFFF);
		this.keyState |= i;
		
		
	}

	protected final void keyReleased(int c){
		int i = keyCodeToFlag(c);
		if(i == 0)
			return;
		this.changedKeys |= i;
		
	}

	// maps a key code to its single-bit key flag, 0 for unhandled keys
	private int keyCodeToFlag(int c){
		if(c == -6)
			return 131072;
		if(c == -7)
			return 262144;
		if(c == -10)
			return 524288;
		if(c == -11)
			return 1048576;
		if(c == 48)
			return 1;
		if(c == 49)
			return 2;
		if(c == 50)
			return 4;
		if(c == 51)
			return 8;
		if(c == 52)
			return 16;
		if(c == 53)
			return 32;
		if(c == 54)
			return 64;
		if(c == 55)
			return 128;
		if(c == 56)
			return 256;
		if(c == 57)
			return 512;
		if(c == 35)
			return 2048;
		if(c == 42)
			return 1024;
		if(getGameAction(c) == 2)
			return 4096;
		if(getGameAction(c) == 5)
			return 8192;
		if(getGameAction(c) == 1)
			return 16384;
		if(getGameAction(c) == 6)
			return 32768;
		if(getGameAction(c) == 8)
			return 65536;
		return 0;
	}
    
    
    /**
     * Merges game-action bits with their numeric-pad equivalents into one direction mask: LEFT or
     * 4 gives 1, RIGHT or 6 gives 2, UP or 2 gives 4, DOWN or 8 gives 8, FIRE or 5 gives 16. For
     * example, LEFT held with key 6 gives 3.
     */
    private static int countFlagBits(int i){
		int l = 0;
		
		if((i & 0x1000) != 0 || (i & 0x10) != 0)
			l = 1;
		if((i & 0x2000) != 0 || (i & 0x40) != 0)
			l += 2;
		if((i & 0x4000) != 0 || (i & 4) != 0)
			l += 4;
		if((i & 0x8000) != 0 || (i & 0x100) != 0)
			l += 8;
		if((i & 0x10000) != 0 || (i & 0x20) != 0)
			l += 16;
		if((i & 0x20000) != 0)
			l += 32;
		if((i & 0x40000) != 0)
			l += 64;
        
		
		return l;
	}
	

    
    public final void onResult(OwnedItem sms){
		MenuItem item;
		
		// Results with any other label are ignored. Any exception, including a failed cast,
		// returns before the display is restored.
		if(sms.label.equals(SmsPayScreen.payTag))
			try{
				item = (MenuItem) sms;
				
				// Group 0 resumes the script at pendingParams[0] and other groups at
				// pendingParams[1]. Clearing isMuted first makes the resume happen once per pause.
				if(item.getGroup() == 0){
					switch(item.getAction())
					{
					case 0:
						if(!flags[0])
							flags[0] = true;
						if(isMuted)
						{
							isMuted = false;
							nextIndex = pendingParams[0];
							commandIndex = collisionMap[nextIndex][0];
						}
						break;
					case 1:
						if(!flags[1])
							flags[1] = true;
						if(isMuted)
						{
							isMuted = false;
							nextIndex = pendingParams[0];
							commandIndex = collisionMap[nextIndex][0];
						}
						break;
					case 2:
						flags[2] = true;
						if(isMuted)
						{
							isMuted = false;
							nextIndex = pendingParams[0];
							commandIndex = collisionMap[nextIndex][0];
						}
						break;
					case 3:
						if(!hasItems)
							hasItems = true;
						if(isMuted)
						{
							isMuted = false;
							nextIndex = pendingParams[0];
							commandIndex = collisionMap[nextIndex][0];
						}
						break;
					case 4:
						// Unlike the other cases, this doubles expMultiplier and never resumes a
						// paused script.
						expMultiplier <<= 1;
						break;
					case 5:
						finished = true;
						hasItems = true;
						expMultiplier = 16;
						flags[0] = true;
						flags[1] = true;
						flags[2] = true;
						for(int l = 0; l < actorAttrs.length; l++)
							CounterTable.addCount(gameData.values, l, 100);
						
						showDialog("\u611F\u8C22\u60A8\u5BF9\u6211\u4EEC\u7684\u652F\u6301\uFF01", 0, 0, 138);
						if(isMuted)
						{
							isMuted = false;
							nextIndex = pendingParams[0];
							commandIndex = collisionMap[nextIndex][0];
						}
						break;
					case 6:
						// All units are added and laid out before the steps are reset, because
						// addUnit reads each step's index.
						gameData.store.start.stats[9] = gameData.store.start.stats[10];
						gameData.store.start.action = gameData.store.start.actionFor(8, battleWinner);
						int i1 = enemies.steps.size();
						
						for(int j1 = 0; j1 < i1; j1++)
							addUnit(gameData.store, enemies.getStep(j1).counter, true);

						layoutUnits(gameData.store, true);
						for(int k1 = 0; k1 < i1; k1++)
							enemies.getStep(k1).dispose();
						
						// The old chain is replaced so its steps are not added again.
						enemies = new StepChain();
						if(isMuted)
						{
							isMuted = false;
							nextIndex = pendingParams[0];
							commandIndex = collisionMap[nextIndex][0];
						}
						break;
					case 7:
						// Each purchase raises lastDamage one level, from at most 1 to 2, then 3,
						// then stays at 4.
						if(lastDamage < 2)
							lastDamage = 2;
						else
						if(lastDamage < 3)
							lastDamage = 3;
						else
							lastDamage = 4;
						autoBattle = true;
						addExperience(0);
						if(isMuted)
						{
							isMuted = false;
							nextIndex = pendingParams[0];
							commandIndex = collisionMap[nextIndex][0];
						}
						break;
					}
					
				}else{
					
					switch(item.getAction())
					{
					case 0:
						if(isMuted)
						{
							isMuted = false;
							nextIndex = pendingParams[1];
							commandIndex = collisionMap[nextIndex][0];
						}
						break;
					case 1:
						if(isMuted)
						{
							isMuted = false;
							nextIndex = pendingParams[1];
							commandIndex = collisionMap[nextIndex][0];
						}
						break;
					case 2:
						if(isMuted)
						{
							isMuted = false;
							nextIndex = pendingParams[1];
							commandIndex = collisionMap[nextIndex][0];
						}
						break;
					case 3:
						if(isMuted)
						{
							isMuted = false;
							nextIndex = pendingParams[1];
							commandIndex = collisionMap[nextIndex][0];
						}
						break;
					case 4:
						if(isMuted)
						{
							isMuted = false;
							nextIndex = pendingParams[1];
							commandIndex = collisionMap[nextIndex][0];
						}
						break;
					case 5:
						if(isMuted)
						{
							isMuted = false;
							nextIndex = pendingParams[1];
							commandIndex = collisionMap[nextIndex][0];
						}
						break;
					case 6:
						if(isMuted)
						{
							isMuted = false;
							nextIndex = pendingParams[1];
							commandIndex = collisionMap[nextIndex][0];
						}
						showMessage(22, null);
						// Only this enemy and script pair goes to 9002. Every other case first
						// switches the MIDI resource and then loads 9001.
						if(enemyIds[0] == 85 && currentScriptId == 4024)
							loadScript(9002);
						else
						{
							loader.setResource((new StringBuffer()).append("/mid/").append(bgmFiles[3]).toString());
							loadScript(9001);
						}
						break;
					case 7:
						if(isMuted)
						{
							isMuted = false;
							nextIndex = pendingParams[1];
							commandIndex = collisionMap[nextIndex][0];
						}			
						break;
					}
				}
				Display.getDisplay(GameMidlet.instance).setCurrent(this);
			}catch(Exception e){
				return;
			}
	}
    

    public final SmsMessage getSms(int i){	
    	// Throws ArrayIndexOutOfBoundsException outside 0 to getSmsCount() minus 1.
    	return items[i];
    }


    public final int getSmsCount(){
    	return items.length;
    }


    public final String getStoreName(){
    	return "wistone_huangdi_rms";
    }
}
