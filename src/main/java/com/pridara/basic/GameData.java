/*
 * Runs the whole game on one full-screen canvas. Each paint call is one frame: it turns key flags
 * into game-key bits, sends them to the handler for the current phase, runs that screen's update,
 * draws it, sleeps to pace frames at about 70 ms, and asks for the next repaint. Screens are
 * switched only by writing phase; slow work such as starting a game, entering or leaving a battle,
 * or changing stage runs one step per frame under phase 0, chosen by loadTarget. Map scenes run
 * from script resources: each frame advances the script clock, and rows fire when it reaches their
 * start value. Saves go to Storage record 1 (sound), 2 (game) and 3 (object positions), and
 * purchase results return through onResult.
 */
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

public final class GameData extends Canvas implements ResultListener {
    /**
     * Bits of the keys held down. keyPressed sets a key's flag here, and paint removes released
     * keys by XOR with changedKeys.
     */
    private int keyState;
    /**
     * Flags of keys pressed since the last frame. paint copies them into k and clears them, so
     * each press acts on one frame only.
     */
    private int pressedKeys;
    /**
     * Flags of keys released since the last frame. keyPressed clears a key's bit here, so a
     * release followed by a new press of the same key before paint leaves the key held.
     */
    private int changedKeys;
    /**
     * Copy of phase taken before input is handled. The update and draw passes run only while phase
     * still equals it, so a frame whose input switches screens skips both passes.
     */
    private int mode;
    /**
     * Screen requested for the coming frames: 0 loading, 1 splash, 4 title, 5 title sound, 6 title
     * help, 8 map, 9 world map, 10 team, 11 items, 12 crafting, 13 battle, 23 story text, 24
     * options, 25 game menu, 26 attributes, 27 quests, 28 game help, 29 sound, 30 flower book, 31
     * recipes, 32 date picker, 33 shop.
     */
    private int phase;
    /**
     * Sub-state inside battle phase 13: 14 choose hero, 15 command bar, 16 choose target, 17 units
     * acting, 18 item list, 19 skill list, 20 result screen, 21 enemies pick orders.
     */
    private int battleState;
    /**
     * Loader that phase 0 calls once per frame: 4 title, 8 new or saved game or stage change, 13
     * battle entry, 22 battle exit.
     */
    private int loadTarget;
    /**
     * Spinner drawn by drawLoading; it is created on the first beginLoading and kept afterwards.
     */
    private AnimationPlayer loadingAnimation;
    /**
     * Wrapped lines for the paged text screens or for the description under a list; null hides the
     * description.
     */
    private Vector textPage;
    /**
     * Page number shown by the scroll ribbon on paged text screens.
     */
    private int pageIndex;
    private int pageCount;
    /**
     * Shared first visible row of the item, team, quest, skill and flower lists, and the first
     * line of the dialog and story text. Each screen's opener resets it, so it must be reset
     * whenever a new screen starts using it.
     */
    private int scrollOffset;
    /**
     * First line drawn on a paged text screen. It moves by the page size (9 or 10 lines) or by 4
     * in the quest details.
     */
    private int listOffset;
    /**
     * All game state that a save writes: the party and the string-pair vectors for materials,
     * tonics, gifts, skills, members, flowers, affection and quests.
     */
    private CounterTable gameData;
    /**
     * Objects of the current stage built by loadStage. loadStageStep and exitBattle treat the last
     * four entries as the exits for layout columns 1 to 4.
     */
    private CraftSlot[] sprites;
    /**
     * Map sprite whose id matched currentId when the battle began. loadStage reuses it when the
     * stage is rebuilt, and script op 39 hides and releases it.
     */
    private CraftSlot opponentSprite;
    /**
     * One Tile per layer-0 map cell whose value is 1. Each is also in mapObjects, which is what
     * makes it block movement.
     */
    private Tile[] blockers;
    /**
     * Enemy side of the current battle, built by buildOpponents from enemyIds and set to null by
     * exitBattle.
     */
    private StepChain opponents;
    /**
     * Party members knocked out during this battle. They leave the party, are added here, and
     * onResult action 6 puts them back.
     */
    private StepChain fallenMembers;
    /**
     * Every actor that is drawn and collides, on the map or in battle: party steps, stage sprites,
     * blockers and battle units, in insertion order.
     */
    private Vector mapObjects;
    private Backdrop backdrop;
    /**
     * Stage whose backdrop is loaded. loadStageStep copies targetStage into it at step 6, after
     * the time for the stage being left is added.
     */
    private int currentStage;
    /**
     * Stage to load next, normally column 0 of mapLayout[layoutRow].
     */
    private int targetStage;
    /**
     * When set, loader target 8 runs loadStageStep instead of the full loadGame. The title's
     * new-game and continue entries clear it.
     */
    private boolean changingStage;
    /**
     * Layout row the player came from. loadStageStep places the leader in front of the exit that
     * leads back to it.
     */
    private int previousRow;
    private int layoutRow;
    /**
     * Exit graph of the current town from getMapLayout, saved with the game; null when a script
     * stage has no layout.
     */
    private byte[][] mapLayout;
    private int animFrame3;
    private int cameraY3;
    private int scrollX;
    private int scrollY;
    private int damage;
    private int effectB;
    /**
     * When set, the next map frame is filled with flashColor instead of the scene, and the flag
     * clears after that one frame.
     */
    private boolean flashPending;
    private int flashColor;
    /**
     * Elapsed time in steps of the twelve-branch dial. addTime turns it into hourBranch, month and
     * year, and updateMap starts the ending script once it reaches 7213.
     */
    private int gameTime;
    private int year;
    private int month;
    /**
     * Set while the leader overlaps the dial area at the top right; drawTimeDial then slides the
     * dial up and out of the way.
     */
    private boolean dialHidden;
    private String[] itemNames;
    /**
     * Gift rows: column 0 name index, 1 description index, 2 affection gained when given, 3 and 4
     * the two materials of its recipe.
     */
    private int[][] giftTable;
    /**
     * Actor rows: column 0 name, 1 sprite file number, 2 starting affection, 4 area type, 5 and 6
     * month range, 7, 9 and 11 the three attribute scores that choose battleKind, 13 the maximum
     * shown on the team screen.
     */
    private int[][] actorStats;
    /**
     * Tonic rows: column 0 name, 1 description, 2 and 3 the recipe materials, 4 health restored in
     * battle.
     */
    private int[][] tonicTable;
    /**
     * Stage rows: column 1 is the time added when a stage is left.
     */
    private int[][] stageTable;
    /**
     * Skill rows: column 0 name, 1 description, 2 scope (0 one target), 3 side (0 opponents for
     * the player), 4 zero when the skill damages, 5 percentage, 6 effect id.
     */
    private int[][] skillTable;
    /**
     * Material rows: column 0 name, 1 description. Gathering spot 1002 draws random rows in three
     * bands.
     */
    private int[][] materialTable;
    /**
     * Wrapped popup text from showDialog. While it is non-null, the map and crafting screens send
     * keys to handleDialogKey only.
     */
    private Vector dialogLines;
    /**
     * Row of the cursor within the four visible team rows.
     */
    private int teamCursor;
    private int categoryIndex;
    /**
     * -1 browses all four categories, 0 picks a crafting material, 2 picks a gift. Values other
     * than -1 also index categoryNames for the single tab shown.
     */
    private int itemPanelMode;
    private String[] categoryNames = {"素材", "补品", "礼品", "技能"};
    private int itemCursor;
    /**
     * Craft slot that the next picked material fills: 0 the first, 1 the second.
     */
    private int craftSlot;
    /**
     * Material rows placed in the two craft slots, -1 while a slot is empty.
     */
    private int firstSlotItem;
    private int secondSlotItem;
    /**
     * Set by findRecipeIndex only when the match came from giftTable; it tells the caller which
     * table the returned row belongs to.
     */
    private boolean giftRecipe;
    /**
     * Id of the actor the leader faces, or -1. Ids 1002 to 1006 are gathering spots, below 1000
     * are characters that can be talked to.
     */
    private int currentId;
    /**
     * Index in mapObjects of the faced actor, valid when currentId is not -1.
     */
    private int facedIndex;
    /**
     * Queue of short notices. The map shows the head for 16 frames and then removes it; script
     * rows wait while it is non-empty.
     */
    private Vector messages;
    /**
     * Frames left for the head message, counted down to 0 and reset to 15 as each message leaves.
     */
    private int messageTime = 15;
    private String[] scrollImageNames = {"scroll.png"};
    private Image[] gameImages;
    private Image bigImage;
    /**
     * Animations loaded from animNames in order: menu frames, arrows, story backdrop, selector.
     */
    private AnimationPlayer[] animations;
    /**
     * Party index of the hero whose action is being chosen.
     */
    private int heroIndex;
    private int commandCursor;
    /**
     * Row of the cursor within the four visible battle item rows.
     */
    private int itemSelection;
    private int skillCursor;
    /**
     * Battle type 0 to 2. It picks the attacker's stat slot, the unit layout, the background file,
     * and which attribute gets experience.
     */
    private int battleKind;
    /**
     * When set, the chosen skill hits every step on targetSide and the target keys do not move the
     * cursor.
     */
    private boolean targetsAll;
    private String[] battleOptions = {"攻击", "技能", "物品", "逃跑"};
    /**
     * Steps waiting to carry out their orders. updateUnit runs the head each frame until that step
     * removes itself.
     */
    private Vector actingUnits;
    /**
     * Next opponent to give orders in state 21. A value equal to the opponent count means every
     * opponent has been handled.
     */
    private int enemyTurn;
    /**
     * Set after a win of battle kind 2. The result screen shows babyImage and ignores input for
     * babyTime frames.
     */
    private boolean babyVisible;
    private int babyTime;
    private int babyIndex;
    /**
     * True while a script dialog is on screen. runScript stops its clock unless dialogHeld is also
     * set.
     */
    private boolean dialogVisible;
    /**
     * Set when the next script row begins with another dialog, so the script clock keeps running
     * while this text stays up.
     */
    private boolean dialogHeld;
    /**
     * Wrapped lines of the current script dialog or story scroll.
     */
    private Vector textLines;
    /**
     * Number of lines revealed on the current page, counted from 1.
     */
    private int currentLine;
    /**
     * Characters shown of the last revealed line, counted from 1.
     */
    private int revealedChars;
    /**
     * Lines to reveal on the current page; it is lower than linesPerPage on a short last page.
     */
    private int linesOnPage;
    /**
     * Lines per page: 3 in dialogs, 4 or 8 in story scrolls.
     */
    private int linesPerPage;
    /**
     * Picture drawn above story text, loaded under overlayName and released when the scroll ends.
     */
    private Image overlayImage;
    private String overlayName;
    /**
     * Story scroll timer. From 0 to 3 it spaces out the typed characters; above 3 it counts down
     * the pause after the last page.
     */
    private int charDelay;
    /**
     * Row of the cursor within the four visible flower book rows.
     */
    private int bookCursor;
    private int subMenuIndex;
    private String[] menuTitles;
    private int questCursor;
    private MidiPlayer music;
    /**
     * 0 or 1 option highlighted on the sound screens and also reused as a two-way choice
     * elsewhere; it is passed to music.setEnabled on confirm.
     */
    private int dialogChoice;
    private int menuCursor;
    private String[] shopLabels;
    private int pickedYear;
    private int pickedMonth;
    /**
     * Loaded script. Each row holds its start value at index 0, followed by opcodes and their
     * operands; null when no script runs.
     */
    private short[][] script;
    /**
     * Choices of the open dialog, each a text index and the script row to jump to.
     */
    private short[][] choiceTable;
    /**
     * True while the open dialog waits for a choice.
     */
    private boolean choosing;
    private int choiceCursor;
    /**
     * Actor ids of the opponents in the next battle.
     */
    private int[] enemyIds;
    /**
     * Gift row chosen for the current actor, -1 when none or when the choice was cancelled.
     */
    private int giftItem;
    /**
     * Id of the loaded script; it names the resource and is compared with scriptResumeId.
     */
    private int currentScriptId;
    /**
     * Script clock. runScript executes row nextIndex once this equals that row's start value, and
     * adds one per frame unless paused.
     */
    private int commandIndex;
    /**
     * Index of the next script row to execute.
     */
    private int nextIndex;
    /**
     * Purchase screen; its outcome comes back through onResult.
     */
    private SmsPayScreen audio;
    /**
     * Multiplier applied to each defeated opponent's level to give experience; the shop stops
     * offering doubling once it reaches 16.
     */
    private int expMultiplier;
    /**
     * Set by the full-version purchase; the shop then greys that entry and stops offering it.
     */
    private boolean finished;
    /**
     * Set by the recipe purchase; until then the shop's recipe entry opens the purchase prompt.
     */
    private boolean hasItems;
    /**
     * Two strings per purchase: the prompt at index 2i and the name at 2i+1.
     */
    private String[] soundNames;

    /**
     * Progress shown by drawLoading, 0 to 100.
     */
    private int loadPercent;
    /**
     * Step of the running multi-frame loader. beginLoading resets it, and each loader advances it
     * once per call.
     */
    private int loadStep;
    /**
     * Step inside loadStageStep, which resets it to 0 when it finishes.
     */
    private int stageLoadStep;
    /**
     * Map coordinate of the screen's left edge, recomputed each map frame by updateMap.
     */
    public static short viewOriginX;
    public static short viewOriginY;
    /**
     * Map point the camera centres on: the leader outside scripts, or set and panned by script ops
     * 7 and 8.
     */
    private int focusX;
    private int focusY;
    /**
     * Shake amplitude on each axis; shakeTime counts the frames left.
     */
    private int shakeX;
    private int shakeY;
    private int shakeTime;
    /**
     * Pixels the dial has slid up, from 0 to dialTravel.
     */
    private int dialOffset;
    private int dialTravel = 48;
    /**
     * Dial area on screen, taken from gameImages[2] on the first drawTimeDial call.
     */
    private int dialX;
    private int dialWidth;
    private int dialHeight;
    /**
     * Quest rows: column 0 name, 1 description, 2 giver, 3 actor to report to, 4 script that
     * offers it, 5 script while in progress, 6 prerequisite quest or -1, 12 completion rule, 13 to
     * 15 rule parameters.
     */
    private int[][] questTable;
    private Image background;
    /**
     * One effect per town on the world map; the active one marks the selected town.
     */
    private WorldMapEffect[] towns;
    /**
     * File name of bigImage, kept so the image can be unloaded.
     */
    private String loadedImageName;
    /**
     * Frames the script waits after op 57 shows a full-screen picture.
     */
    private int delayFrames;
    /**
     * Current text colour of the dialog or story scroll.
     */
    private int dialogColor;
    /**
     * Top-left corner of the text area, set by script ops 4 and 27.
     */
    private int dialogX;
    private int dialogY;
    /**
     * Name shown above the dialog, or null for none.
     */
    private String speakerName;
    /**
     * True while a saved game is being loaded. It keeps loadGame from replacing the saved map and
     * keeps loadStageStep from moving the leader to an exit.
     */
    private boolean continuing;
    /**
     * Per quest: -1 until script op 50 completes it, then -2.
     */
    private int[] questStates;
    /**
     * Per quest progress counter, raised by fights and talks and updated by updateQuests.
     */
    private int[] questCounters;
    /**
     * Integer pairs (actor id, value). loadStage hides a sprite whose id is listed unless the
     * value equals the negated stage.
     */
    private Vector objectStates;
    private int gameMenuCursor;
    private String[] gameMenuLabels;
    /**
     * Music files in order: title, map, battle, ending.
     */
    private String[] bgmFiles;
    /**
     * Strings of the current script, replaced by loadScript and cleared by clearScriptInfo.
     */
    private static String[] texts;
    /**
     * Outcome of the last battle, read by script op 38.
     */
    private boolean battleWon;
    /**
     * Index of the highlighted step on targetSide.
     */
    private int targetCursor;
    //背景
    private AnimationPlayer battleBackground;


    private Image babyImage;
    /**
     * Battle menu animations from menuBfileNames; entry 0 draws the command bar, item and skill
     * lists and the unit panel.
     */
    private AnimationPlayer[] battleMenu;
    /**
     * Side whose steps are being targeted; null while the command bar is open.
     */
    private StepChain targetSide;
    /**
     * Level-up line for the result screen, or null when no level was gained.
     */
    private String levelUpText;
    /**
     * (id, count) pairs shown on the team screen, rebuilt by prepareOperateList.
     */
    private Vector teamList;

    /**
     * 0 lists members whose column 7 beats column 9, 1 the reverse.
     */
    private int teamSortMode;

    private String[] headerLabels;
  /**
   * Stage within the head unit's action; updateUnit advances it and resets it to 0 when the unit
   * leaves the queue.
   */
  private int actionStage;
  /**
   * Images from bloodImageNames: the health bar, then the three portraits.
   */
  private Image[] battleImages;
  /**
   * Frames left before an action may end; updateUnit counts it down.
   */
  private int actionDelay;
  /**
   * Number of level rounds that autoBattle applies to every attribute. loadGame and onResult
   * action 7 set it to 2, 3 or 4.
   */
  private int lastDamage;
  /**
   * Set by purchase 7 so that addExperience applies lastDamage level rounds instead of adding
   * experience.
   */
  private boolean autoBattle;
   /**
    * Scroll ribbon geometry stored by setupScrollBar: x, top, travel length and number of
    * positions.
    */
   private int ribbonX;
   private int ribbonTop;
   private int ribbonLength;
   private int ribbonSteps;
   /**
    * Images from scrollImageNames loaded for the title screens.
    */
   private Image[] images;
   /**
    * Title animations from menuFileNames.
    */
   private AnimationPlayer[] menuFiles;
   /**
    * Experience earned in the current battle, applied by endBattle on a win.
    */
   private int experience;
   /**
    * Class names stored beside flower entries; a name's position also selects its icon in
    * gameImages[5].
    */
   private String[] classNames;
   /**
    * Splash images and the frame counter that ends the splash.
    */
   private Image[] splashImages;
   private int splashTime;
   private String[] loadingImageNames;
   private int titleCursor;
   private String[] mainMenuNames;
   /**
    * True when Storage record 2 exists, read when the title opens.
    */
   private boolean hasSave;
   private boolean showingHelp;
   /**
    * Number of black bands drawn by paintFade; 0 turns the fade off.
    */
   private int fadeBands;
   private byte fadeHeight;
   private boolean fadingOut;
   private boolean fadingIn;
	private static byte[] townPositions = {14, 31, 37, 21, 44, 42, 19, 57, 39, 64};	// 城镇坐标(x, y)
	/**
	 * Popup kind: 0 shows confirm only, 1 back only, 2 both.
	 */
	private int dialogKind;
	/**
	 * Y of the first popup line; later lines are 20 pixels lower.
	 */
	private int popupY;
	/**
	 * Action on confirming the popup: 1 opens the world map, 2 resets the craft slot.
	 */
	private int dialogAction;
	/**
	 * Loaded into gameImages in this order: 0 dial digits, 1 damage digits, 2 dial, 3 branch
	 * characters, 4 ribbon dot, 5 icons, 6 to 8 portraits, 9 button bar.
	 */
	private String[] imageNames = new String[] {
		"num1.png", "num2.png", "timeB.png", "timeF.png", "scroll.png", "font.png",
		"face0.png", "face1.png", "face2.png", "button.png" };
	private String[] animNames = new String[] { "menuP.dat", "arr.dat", "storyB.dat", "select.dat" };
	private String introText;
	private String versionPrefix;
	private String contactText;
	/**
	 * One purchase per entry; each entry's action number equals its index.
	 */
	private MenuItem[] items;
	/**
	 * Story purchases 0 to 2 already unlocked; passed to the purchase screen and set by onResult.
	 */
	private boolean[] flags;

	// 获取对话框文字
	private final static int TEXT_GIFT = 2;
	/**
	 * Codes 0 to 3 match the category numbers of getListByType and getTableValue, so
	 * buildDialogText and drawList take either.
	 */
	private final static int TEXT_SKILL = 3;
	private final static int TEXT_ATTRIBUTES = 5;					// 属性
	
	private final static int TEXT_QUEST = 6;		
	private final static int TEXT_HELP = 7;	
	private final static int TEXT_INTRO = 8;
	private final static int TEXT_ABOUT = 9;
	private final static int TEXT_RECIPES = 10;
	private String[] menuFileNames = {"menuM.dat"};
	private String[] bloodImageNames = {"blood.png", "face0.png", "face1.png", "face2.png"};
	private String[] menuBfileNames = {"menuB.dat"};
	/**
	 * Ids of party members taken out for a kind-2 battle; exitBattle adds them back in this order.
	 */
	private int[] benchedIds;
	/**
	 * Both start empty, so buildStockList produces an empty stockList.
	 */
	private String[] stockNames;
	private byte[] stockCounts;
	private Vector stockList;

  /**
   * Dial hour, 1 to 12, used as a one-based index into the branch characters.
   */
  private int hourBranch;

  private int colCount;
	/** 切换帧 */
	private int				transitionFrame;
	/** 镜头移动速度 */
	private int				cameraSpeedX;
	private int				cameraSpeedY;
	/** 闪屏可用颜色：黑、白、红 */
	private static final int[]	FLASH_COLORS = {0, 16777215, 16711680};
	/**
	 * Two script rows: where the script continues after a successful purchase and after a failed
	 * one.
	 */
	private short[]			pendingParams;
	/**
	 * True while a purchase started by script op 34 is pending; runScript freezes its clock until
	 * onResult clears it.
	 */
	private boolean			isMuted;
	/** 需要还原脚本的 ID */
	private int				scriptResumeId;
	/** 需要还原脚本的指令位置 */
	private int				opResumeIdx;
	/** 是否需要还原脚本的执行 */
	private boolean			scriptNeedResumed;
    /**
     * Pairs (id, value) that initObjectStates appends, with the value negated, for a new game.
     */
    private int[] startObjectStates;

    /** The number every purchase's text messages go to. */
    private static final String SMS_NUMBER = "10660000";

    /**
     * Sets up the canvas before the first frame: sound setting, purchase list, menu texts, then
     * the splash screen.
     */
    public GameData() {
        setFullScreenMode(true);
        this.music = new MidiPlayer();
        // Sound stays 0 when Storage record 1 is missing or unreadable.
        int sound = 0;
        try {
            if (Storage.exists(1)) {
                sound = new DataInputStream(new ByteArrayInputStream(Storage.load(1))).readInt();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        this.music.setEnabled(sound);
        // One purchase per action that onResult grants, in action order.
        String[] goods = {"剧情一", "剧情二", "剧情三", "合成表", "经验加倍", "完整版", "复活", "快速升级"};
        this.items = new MenuItem[goods.length];
        // Twice the purchase count, because each purchase stores a prompt and a name.
        this.soundNames = new String[goods.length << 1];
        for (int i = 0; i < goods.length; i++) {
            // The purchase's index becomes its action, which onResult switches on.
            this.items[i] = new MenuItem(i, SMS_NUMBER, "GM" + i, i == 5 ? 2 : 1, "确认购买" + goods[i] + "？");
            this.soundNames[i << 1] = "开启" + goods[i] + "需发送短信，是否购买？";
            this.soundNames[(i << 1) + 1] = goods[i];
        }
        this.audio = new SmsPayScreen(this);
        this.audio.setOwner(this);
        this.flags = new boolean[3];
        this.expMultiplier = 1;
        // Read two at a time by initObjectStates.
        this.startObjectStates = new int[] {85, 99};
        this.mainMenuNames = new String[] {"新游戏", "继续游戏", "更多游戏", "声音", "帮助", "关于", "退出"};
        this.menuTitles = new String[] {"属性", "物品", "队伍", "任务"};
        this.gameMenuLabels = new String[] {"继续游戏", "保存进度", "游戏帮助", "声音设置", "商城", "返回标题"};
        this.shopLabels = new String[] {"合成表", "经验加倍", "完整版", "快速升级"};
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
        // Sets phase 1; the first paint then draws the splash.
        this.startSplash();
    }

    // One frame: handle input, update and draw the current screen.
    protected final void paint(Graphics g) {
        // Any exception ends the frame here and is swallowed. The sleep is then skipped for that
        // frame, and the catch asks for the next one.
        try {
            // Start time of the frame, used at the end to sleep away the rest of the 70 ms budget.
            long t0 = System.currentTimeMillis();
            g.setFont(GameFonts.DEFAULT_FONT);
            // keys held before this frame's changes are applied
            int held = this.keyState;
            // Released keys have their bit set in changedKeys, and XOR clears that bit in
            // keyState.
            this.keyState ^= this.changedKeys;
            this.changedKeys = 0;
            int k = this.pressedKeys;
            this.pressedKeys = 0;
            // From here on, gameKeys(k) bits mean 1 left, 2 right, 4 up, 8 down, 16 fire, 32 the
            // key coded -6 and 64 the key coded -7; the screens draw their confirm label on the
            // left and back on the right.
            this.mode = this.phase;
            switch (this.mode) {
            case 4:
                this.handleTitleKey(k);
                break;
            case 5:
                // Left or right flips the two-way choice; confirm stores it and saves it to record
                // 1 before returning to the title.
                if ((gameKeys(k) & 1) != 0 || (gameKeys(k) & 2) != 0) {
                    this.dialogChoice = (this.dialogChoice == 0) ? 1 : 0;
                } else if ((gameKeys(k) & 32) != 0 || (gameKeys(k) & 16) != 0) {
                    this.music.setEnabled(this.dialogChoice);
                    this.saveSound();
                    this.openTitle();
                }
                break;
            case 6:
                // Title help and about pages move nine lines per page, matching the page count
                // from openHelp.
                if ((gameKeys(k) & 4) != 0) {
                    if (this.listOffset > 0) {
                        this.listOffset -= 9;
                        this.pageIndex--;
                    }
                } else if ((gameKeys(k) & 8) != 0) {
                    if (this.listOffset + 9 < this.textPage.size()) {
                        this.listOffset += 9;
                        this.pageIndex++;
                    }
                } else if ((gameKeys(k) & 64) != 0) {
                    this.openTitle();
                }
                break;
            case 8:
                // This runs only while no script is loaded. A leader in the state for 4 is put back
                // to the state for 0. When animation.state[4] is 1, it gets state 8 if active, else
                // the state for 0.
                if (this.script == null) {
                    if (this.gameData.party.leader.frame == this.gameData.party.leader.facingAnimation(4)) {
                        this.gameData.party.leader.frame = this.gameData.party.leader.facingAnimation(0);
                    } else if (this.gameData.party.leader.animation.state[4] == 1) {
                        this.gameData.party.leader.frame = this.gameData.party.leader.active ? 8
                                : this.gameData.party.leader.facingAnimation(0);
                    }
                }
                // An open popup takes all keys, so the leader cannot move behind it.
                if (this.dialogLines != null) {
                    this.handleDialogKey(k);
                } else if (!this.dialogVisible) {
                    // Only one direction is taken per frame, in the order up, down, left, right.
                    // Each moves dy or dx by speed. Left and right share state 7 and
                    // differ only in direction.
                    if (this.script == null) {
                        if ((gameKeys(held) & 4) != 0) {
                            this.gameData.party.leader.frame = 5;
                            this.gameData.party.leader.facing = 0;
                            this.gameData.party.leader.dy -= this.gameData.party.leader.speed;
                        } else if ((gameKeys(held) & 8) != 0) {
                            this.gameData.party.leader.frame = 6;
                            this.gameData.party.leader.facing = 1;
                            this.gameData.party.leader.dy += this.gameData.party.leader.speed;
                        } else if ((gameKeys(held) & 1) != 0) {
                            this.gameData.party.leader.frame = 7;
                            this.gameData.party.leader.facing = 2;
                            this.gameData.party.leader.dx -= this.gameData.party.leader.speed;
                        } else if ((gameKeys(held) & 2) != 0) {
                            this.gameData.party.leader.frame = 7;
                            this.gameData.party.leader.facing = 3;
                            this.gameData.party.leader.dx += this.gameData.party.leader.speed;
                        } else if ((k & 1) != 0) {
                            this.openQuestPage();
                        } else if ((k & 2) != 0 || (k & 8) != 0 || (k & 128) != 0 || (k & 512) != 0
                                || (k & 1024) != 0) {
                            // these raw keys do nothing on the map
                        } else {
                            // Fire acts on the faced object: ids 1002 to 1006 are gathering spots,
                            // anything else looks up a script.
                            if ((gameKeys(k) & 16) != 0) {
                                if (this.currentId >= 1002 && this.currentId <= 1006) {
                                    CraftSlot item = (CraftSlot) this.mapObjects.elementAt(this.facedIndex);
                                    // done makes each spot yield once; frame 1 shows the emptied
                                    // look when the animation has more than one frame.
                                    if (!item.done) {
                                        item.done = true;
                                        if (item.animation.model.frameCounts.length > 1) {
                                            item.frame = 1;
                                        }
                                        String tip = "";
                                        int index = -1;
                                        int rnd = Draw.randomBetween(1, 100);
                                        switch (this.currentId) {
                                        case 1002:
                                            // Bands of 40, 40 and 20 over materialTable rows 0 to
                                            // 9, 10 to 19 and 20 to the end; the table needs at
                                            // least 21 rows.
                                            if (rnd <= 40) {
                                                index = Draw.randomBetween(0, 9);
                                            } else if (rnd <= 80) {
                                                index = Draw.randomBetween(10, 19);
                                            } else {
                                                index = Draw.randomBetween(20, this.materialTable.length - 1);
                                            }
                                            tip = "获得 " + this.itemNames[this.materialTable[index][0]];
                                            CounterTable.addCount(this.gameData.materials, index, 1);
                                            break;
                                        case 1003:
                                            // For 1003 the bands are 50, 40 and 10 over
                                            // tonicTable, with the same row ranges as 1002.
                                            if (rnd <= 50) {
                                                index = Draw.randomBetween(0, 9);
                                            } else if (rnd <= 90) {
                                                index = Draw.randomBetween(10, 19);
                                            } else {
                                                index = Draw.randomBetween(20, this.tonicTable.length - 1);
                                            }
                                            tip = "获得 " + this.itemNames[this.tonicTable[index][0]];
                                            CounterTable.addCount(this.gameData.tonics, index, 1);
                                            break;
                                        case 1004:
                                            // A roll up to 10 gives gift row 0, 11 to 40 rows 5 to
                                            // 9, 41 to 50 rows 10 to giftTable.length minus 5, and
                                            // above 50 nothing. For example a roll of 45 gives one
                                            // of rows 10 onward.
                                            if (rnd <= 10) {
                                                index = 0;
                                            } else if (rnd == 0) {
                                                index = Draw.randomBetween(2, 4);
                                            } else if (rnd <= 40) {
                                                index = Draw.randomBetween(5, 9);
                                            } else if (rnd <= 50) {
                                                index = Draw.randomBetween(10, this.giftTable.length - 5);
                                            }
                                            if (index >= 0) {
                                                tip = "获得 " + this.itemNames[this.giftTable[index][0]];
                                                CounterTable.addCount(this.gameData.gifts, index, 1);
                                            } else {
                                                tip = "什么都没有！";
                                            }
                                            break;
                                        case 1005:
                                            // For 1005 the bands are 10, 30 and 30 over rows 0-2,
                                            // 3-5 and 6 to the end; above 70 there is no loot.
                                            // skillTable needs at least 7 rows.
                                            if (rnd <= 10) {
                                                index = Draw.randomBetween(0, 2);
                                            } else if (rnd <= 40) {
                                                index = Draw.randomBetween(3, 5);
                                            } else if (rnd <= 70) {
                                                index = Draw.randomBetween(6, this.skillTable.length - 1);
                                            }
                                            if (index >= 0) {
                                                tip = "获得 " + this.itemNames[this.skillTable[index][0]];
                                                CounterTable.addCount(this.gameData.skills, index, 1);
                                            } else {
                                                tip = "什么都没有！";
                                            }
                                            break;
                                        }
                                        this.addMessage(tip);
                                    }
                                } else {
                                    // Talking to a character starts the script that findTargetId
                                    // picks for it; -1 means nothing to start.
                                    int targetId = this.findTargetId();
                                    if (targetId >= 0) {
                                        this.loadScript(targetId);
                                    }
                                }
                            } else if ((gameKeys(k) & 32) != 0) {
                                // The left key opens the options menu and the right key the game
                                // menu.
                                this.beginOptions();
                            } else if ((gameKeys(k) & 64) != 0) {
                                this.beginMenu();
                            }
                        }
                    }
                } else if (!this.choosing) {
                    if ((gameKeys(k) & 16) != 0) {
                        // The first confirm shows the whole page at once: every line is revealed
                        // and revealedChars is set to the length of the last line.
                        if (this.currentLine < this.linesOnPage) {
                            this.currentLine = this.linesOnPage;
                            this.revealedChars = this.textLines.elementAt(this.scrollOffset + this.currentLine - 1)
                                    .toString().length();
                        } else if (this.currentLine == this.linesOnPage) {
                            if (this.revealedChars < this.textLines.elementAt(this.scrollOffset + this.currentLine - 1)
                                    .toString().length()) {
                                this.revealedChars = this.textLines.elementAt(this.scrollOffset + this.currentLine - 1)
                                        .toString().length();
                            } else if (this.scrollOffset < this.textLines.size() - this.linesPerPage) {
                                this.scrollOffset += this.linesPerPage;
                                this.linesOnPage = this.scrollOffset + this.linesPerPage > this.textLines.size()
                                        ? this.textLines.size() % this.linesPerPage
                                        : this.linesPerPage;
                                this.revealedChars = 1;
                                this.currentLine = 1;
                                this.highlightDialogLines(this.scrollOffset, this.linesPerPage);
                            } else if (this.script[this.nextIndex - 1][1] == 4) {
                                // A pending choice table switches this text box into choice mode,
                                // which is the choosing branch below.
                                if (this.choiceTable != null) {
                                    this.choiceCursor = 0;
                                    this.choosing = true;
                                } else if (this.script[this.nextIndex][1] == 4) {
                                    this.dialogHeld = true;
                                } else {
                                    // Hiding the dialog restarts the script clock; a following op
                                    // 58 row is reached at once by jumping the clock to its start
                                    // value.
                                    this.dialogVisible = false;
                                    if (this.script[this.nextIndex][1] == 58) {
                                        this.commandIndex = this.script[this.nextIndex][0];
                                    }
                                    if (this.currentScriptId == 1006) {
                                    }
                                }
                            } else if (this.script[this.nextIndex - 1][1] == 27) {
                                if (this.script[this.nextIndex][1] == 27) {
                                    this.dialogHeld = true;
                                } else {
                                    this.dialogVisible = false;
                                    this.commandIndex = this.script[this.nextIndex][0];
                                }
                            } else if (this.script[this.nextIndex - 1][1] == 62) {
                                if ((this.script[this.nextIndex][1] == 27)
                                        || (this.script[this.nextIndex][1] == 4)) {
                                    this.dialogHeld = true;
                                } else {
                                    this.dialogVisible = false;
                                    this.commandIndex = this.script[this.nextIndex][0];
                                }
                            }
                        }
                    }
                } else if ((gameKeys(k) & 4) != 0) {
                    // Up and down move the choice cursor with wrap-around.
                    this.choiceCursor--;
                    if (this.choiceCursor < 0) {
                        this.choiceCursor = this.choiceTable.length - 1;
                    }
                } else if ((gameKeys(k) & 8) != 0) {
                    this.choiceCursor++;
                    if (this.choiceCursor > this.choiceTable.length - 1) {
                        this.choiceCursor = 0;
                    }
                } else if ((gameKeys(k) & 16) != 0) {
                    // The chosen row becomes the next one and the clock jumps to its start value,
                    // so it runs on the next script pass.
                    this.nextIndex = this.choiceTable[this.choiceCursor][1];
                    this.commandIndex = this.script[this.nextIndex][0];
                    this.dialogVisible = false;
                    this.textLines = null;
                    this.choosing = false;
                    this.choiceTable = null;
                }
                break;
            case 9:
                // Up, down, left and right pick the nearest town in that direction.
                if ((gameKeys(k) & 4) != 0) {
                    this.selectNearestNode(0);
                } else if ((gameKeys(k) & 8) != 0) {
                    this.selectNearestNode(1);
                } else if ((gameKeys(k) & 1) != 0) {
                    this.selectNearestNode(2);
                } else if ((gameKeys(k) & 2) != 0) {
                    this.selectNearestNode(3);
                } else if ((gameKeys(k) & 32) != 0 || (gameKeys(k) & 16) != 0) {
                    this.releaseWorldMap();
                    // The layout is reloaded for gameData.town, starting at row 0 with previousRow
                    // -2. changingStage makes the target-8 loading branch use loadStageStep instead
                    // of loadGame.
                    this.mapLayout = getMapLayout(this.gameData.town);
                    this.layoutRow = 0;
                    this.previousRow = -2;
                    this.targetStage = this.mapLayout[this.layoutRow][0];
                    this.changingStage = true;
                    this.beginLoading(8, null);
                }
                break;
            case 10:
                this.handleTeamKey(k);
                break;
            case 11:
                // The item cursor moves within four visible rows, then the list scrolls. Each row
                // is a pair, so size / 2 - 4 is the last scroll offset; 12 entries (6 rows) allow
                // offsets 0 to 2.
                if ((gameKeys(k) & 4) != 0) {
                    if (this.itemCursor > 0) {
                        this.itemCursor--;
                    } else if (this.scrollOffset > 0) {
                        this.scrollOffset--;
                    }
                } else if ((gameKeys(k) & 8) != 0) {
                    if (this.itemCursor < 3) {
                        this.itemCursor++;
                    } else if (this.scrollOffset < this.getListByType(this.categoryIndex).size() / 2 - 4) {
                        this.scrollOffset++;
                    }
                } else if ((gameKeys(k) & 1) != 0) {
                    // Categories can be switched only while browsing, which is itemPanelMode -1. The
                    // craft (0) and pick (2) modes stay on their category.
                    if ((this.itemPanelMode == -1) && (this.categoryIndex > 0)) {
                        this.categoryIndex--;
                        this.showCategory(this.categoryIndex);
                    }
                } else if ((gameKeys(k) & 2) != 0) {
                    if ((this.itemPanelMode == -1) && (this.categoryIndex < this.categoryNames.length - 1)) {
                        this.categoryIndex++;
                        this.showCategory(this.categoryIndex);
                    }
                } else if ((gameKeys(k) & 64) != 0) {
                    // Back returns to the screen that opened the panel: options, crafting or the
                    // map.
                    if (this.itemPanelMode == -1) {
                        this.beginOptions();
                    } else if (this.itemPanelMode == 0) {
                        this.openCraft(false);
                    } else if (this.itemPanelMode == 2) {
                        this.giftItem = -1;
                        this.resumeMap();
                    }
                } else if (!((gameKeys(k) & 32) == 0 && (gameKeys(k) & 16) == 0)
                        && (this.itemCursor + this.scrollOffset << 1) < this.getListByType(this.categoryIndex).size()) {
                    if (this.itemPanelMode == 0) {
                        int itemId = Draw.intAt(this.gameData.materials, this.itemCursor + this.scrollOffset << 1);
                        // An item already in either craft slot cannot be added again. craftSlot
                        // picks which slot receives the item: 0 is the first slot, 1 is the second.
                        if ((this.firstSlotItem != itemId) && (this.secondSlotItem != itemId)) {
                            if (this.craftSlot == 0) {
                                this.firstSlotItem = itemId;
                            } else {
                                this.secondSlotItem = itemId;
                            }
                            this.openCraft(false);
                        }
                    } else if (this.itemPanelMode == 2) {
                        this.giftItem = Draw.intAt(this.gameData.gifts, this.itemCursor + this.scrollOffset
                                << 1);
                        // One of the chosen item is taken from gifts before the intro starts.
                        CounterTable.subtractCount(this.gameData.gifts, this.giftItem, 1);
                        this.resumeMap();
                    }
                }
                break;
            case 12:
                if (this.dialogLines != null) {
                    this.handleDialogKey(k);
                } else if ((gameKeys(k) & 4) != 0 || (gameKeys(k) & 8) != 0) {
                    this.craftSlot = (this.craftSlot == 0) ? 1 : 0;
                } else if ((gameKeys(k) & 16) != 0) {
                    this.openItemPanel(0, 0);
                } else if ((gameKeys(k) & 32) != 0) {
                    // giftRecipe is cleared before the recipe lookup. Afterwards it picks the result
                    // table: when set, giftTable and gifts; otherwise tonicTable and tonics.
                    this.giftRecipe = false;
                    int recipe = this.findRecipeIndex();
                    // A failed attempt with both slots filled still uses up both materials below;
                    // with a slot empty the single material is used up too.
                    if (recipe < 0) {
                        if ((this.firstSlotItem != -1) && (this.secondSlotItem != -1)) {
                            this.showDialog("合成失败\n素材消失", 2, 0, 127);
                        } else {
                            this.showDialog("合成失败\n素材不足", 2, 0, 127);
                        }
                    } else if (this.giftRecipe) {
                        this.showDialog("恭喜你哦\n获得" + this.itemNames[this.giftTable[recipe][0]], 2, 0, 127);
                        CounterTable.addCount(this.gameData.gifts, recipe, 1);
                    } else {
                        this.showDialog("恭喜你哦\n获得" + this.itemNames[this.tonicTable[recipe][0]], 2, 0, 127);
                        CounterTable.addCount(this.gameData.tonics, recipe, 1);
                    }
                    // Materials are taken whether the recipe worked or not, and both slots are
                    // emptied.
                    if (this.firstSlotItem != -1) {
                        CounterTable.subtractCount(this.gameData.materials, this.firstSlotItem, 1);
                    }
                    if (this.secondSlotItem != -1) {
                        CounterTable.subtractCount(this.gameData.materials, this.secondSlotItem, 1);
                    }
                    this.firstSlotItem = -1;
                    this.secondSlotItem = -1;
                } else if ((gameKeys(k) & 64) != 0) {
                    this.firstSlotItem = -1;
                    this.secondSlotItem = -1;
                    this.resumeMap();
                }
                break;
            case 13:
                switch (this.battleState) {
                // Hero choice: keys move between heroes that have no orders yet.
                case 14:
                    this.moveHeroCursor(k);
                    break;
                case 15:
                    // Left and right move over the four commands with wrap-around; back returns to
                    // hero choice.
                    if ((gameKeys(k) & 1) != 0) {
                        this.commandCursor--;
                        if (this.commandCursor < 0) {
                            this.commandCursor = this.battleOptions.length - 1;
                        }
                    } else if ((gameKeys(k) & 2) != 0) {
                        this.commandCursor++;
                        if (this.commandCursor > this.battleOptions.length - 1) {
                            this.commandCursor = 0;
                        }
                    } else if ((gameKeys(k) & 64) != 0) {
                        this.beginHeroSelect();
                    } else if (!((gameKeys(k) & 32) == 0 && (gameKeys(k) & 16) == 0)) {
                        Step step = this.gameData.party.getStep(this.heroIndex);
                        // The command index is appended to the acting step's orders first. A
                        // target or item index is appended after it by the following screen.
                        step.orders.addElement(String.valueOf(this.commandCursor));
                        switch (this.commandCursor) {
                        case 0:
                            this.openTargetSelect(this.opponents);
                            break;
                        case 1:
                            this.enterSkillMenu();
                            break;
                        case 2:
                            this.enterItemMenu();
                            break;
                        // Flee needs no target, so the step is queued with only its command.
                        case 3:
                            this.actingUnits.addElement(step);
                            this.startActing();
                            break;
                        }
                    }
                    break;
                case 16:
                    this.handleTargetKey(k);
                    break;
                case 18:
                    // Up and down move over the tonic list; the cursor also stops at the last row
                    // when there are fewer than four.
                    if ((gameKeys(k) & 4) != 0) {
                        if (this.itemSelection > 0) {
                            this.itemSelection--;
                        } else if (this.scrollOffset > 0) {
                            this.scrollOffset--;
                        }
                    } else if ((gameKeys(k) & 8) != 0) {
                        if (this.itemSelection < 3 && this.itemSelection + 1 < this.getListByType(1).size() / 2) {
                            this.itemSelection++;
                        } else if (this.scrollOffset < this.getListByType(1).size() / 2 - 4) {
                            this.scrollOffset++;
                        }
                    } else if ((gameKeys(k) & 64) != 0) {
                        this.openCommandBar();
                    } else if (((gameKeys(k) & 32) != 0 || (gameKeys(k) & 16) != 0)
                            && !this.getListByType(1).isEmpty()) {
                        Step step = this.gameData.party.getStep(this.heroIndex);
                        int index = Draw.intAt(this.getListByType(1), this.itemSelection + this.scrollOffset
                                << 1);
                        // The item index goes into orders, and the target is then picked from
                        // gameData.party.
                        step.orders.addElement(String.valueOf(index));
                        this.openTargetSelect(this.gameData.party);
                    }
                    break;
                case 19:
                    if ((gameKeys(k) & 4) != 0) {
                        if (this.skillCursor > 0) {
                            this.skillCursor--;
                        } else if (this.scrollOffset > 0) {
                            this.scrollOffset--;
                        }
                    } else if ((gameKeys(k) & 8) != 0) {
                        if (this.skillCursor < 3) {
                            this.skillCursor++;
                            // A move past the last skill is undone. skills holds two slots per
                            // skill, so 5 slots allow rows 0 to 1 only.
                            if (this.skillCursor + this.scrollOffset >= this.gameData.party.getStep(this.heroIndex).skills
                                    .size() / 2) {
                                this.skillCursor--;
                            }
                        } else if (this.scrollOffset < this.gameData.party.getStep(this.heroIndex).skills.size() / 2
                                - 4) {
                            this.scrollOffset++;
                        }
                    } else if ((gameKeys(k) & 64) != 0) {
                        this.openCommandBar();
                    } else if (!(((gameKeys(k) & 32) == 0) && ((gameKeys(k) & 16) == 0))
                            && !this.gameData.party.getStep(this.heroIndex).skills.isEmpty()) {
                        Step step = this.gameData.party.getStep(this.heroIndex);
                        int index = Draw.intAt(step.skills, this.skillCursor + this.scrollOffset << 1);
                        step.orders.addElement(String.valueOf(index));
                        // Column 2 of the skill row sets targetsAll. Column 3 chooses the target
                        // side: 0 is opponents, anything else is gameData.party.
                        this.targetsAll = this.skillTable[index][2] != 0;
                        this.openTargetSelect(this.skillTable[index][3] == 0 ? this.opponents : this.gameData.party);
                    }
                    break;
                case 20:
                    // Input is ignored while babyTime counts down one per frame. At 0 the image is
                    // unloaded and confirm is accepted again.
                    if (this.babyVisible) {
                        // The countdown runs inside the input handler, so it advances once per
                        // frame while the picture is up.
                        if ((this.babyTime > 0)) {
                            this.babyTime--;
                        } else {
                            ResourceCache.unloadImage("/baby" + this.babyIndex + ".png");
                            this.babyVisible = false;
                        }
                    } else if ((gameKeys(k) & 32) != 0 || (gameKeys(k) & 16) != 0) {
                        // Leaving the result screen starts the battle exit loader.
                        this.beginLoading(22, null);
                    }
                    break;
                }
                break;
            case 24:
                // Up and down move over the four option titles with wrap-around.
                if ((gameKeys(k) & 4) != 0) {
                    this.subMenuIndex--;
                    if (this.subMenuIndex < 0) {
                        this.subMenuIndex = this.menuTitles.length - 1;
                    }
                } else if ((gameKeys(k) & 8) != 0) {
                    this.subMenuIndex++;
                    if (this.subMenuIndex > this.menuTitles.length - 1) {
                        this.subMenuIndex = 0;
                    }
                } else if ((gameKeys(k) & 32) != 0 || (gameKeys(k) & 16) != 0) {
                    switch (this.subMenuIndex) {
                    case 0:
                        this.listOffset = 0;
                        // Attributes are paged ten lines at a time; 23 lines give pageCount 3.
                        this.textPage = this.buildDialogText(TEXT_ATTRIBUTES, -1, 200);
                        this.pageIndex = 0;
                        this.pageCount = this.textPage.size() % 10 == 0 ? this.textPage.size() / 10 : this.textPage
                                .size() / 10 + 1;
                        this.setupScrollBar(223, 49, 209, this.pageCount);
                        this.phase = 26;
                        break;
                    case 1:
                        this.openItemPanel(0, -1);
                        break;
                    case 2:
                        // The team screen opens sorted by mode 0.
                        this.prepareOperateList(0);
                        this.teamCursor = 0;
                        this.scrollOffset = 0;
                        this.phase = 10;
                        break;
                    case 3:
                        this.openQuestPage();
                        break;
                    }
                } else if ((gameKeys(k) & 64) != 0) {
                    this.resumeMap();
                }
                break;
            case 25:
                this.handleGameMenuKey(k);
                break;
            case 26:
                // Attribute pages move ten lines at a time.
                if ((gameKeys(k) & 4) != 0) {
                    if (this.listOffset > 0) {
                        this.listOffset -= 10;
                        this.pageIndex--;
                    }
                } else if ((gameKeys(k) & 8) != 0) {
                    if (this.listOffset + 10 < this.textPage.size()) {
                        this.listOffset += 10;
                        this.pageIndex++;
                    }
                } else if ((gameKeys(k) & 64) != 0) {
                    this.beginOptions();
                }
                break;
            case 27:
                // Moving the quest cursor restarts the description at its first line.
                if ((gameKeys(k) & 4) != 0) {
                    if (this.questCursor > 0) {
                        this.questCursor--;
                    } else if (this.scrollOffset > 0) {
                        this.scrollOffset--;
                    }
                    this.listOffset = 0;
                } else if ((gameKeys(k) & 8) != 0) {
                    if (this.questCursor < 3) {
                        this.questCursor++;
                    } else if (this.scrollOffset < this.gameData.quests.size() / 2 - 4) {
                        this.scrollOffset++;
                    }
                    this.listOffset = 0;
                } else if ((gameKeys(k) & 1) != 0) {
                    // Left and right page the quest description four lines at a time.
                    if (this.textPage != null) {
                        if (this.listOffset > 0) {
                            this.listOffset -= 4;
                        }
                    }
                } else if ((gameKeys(k) & 2) != 0) {
                    if (this.textPage != null) {
                        if (this.listOffset + 4 < this.textPage.size()) {
                            this.listOffset += 4;
                        }
                    }
                } else if ((gameKeys(k) & 64) != 0) {
                    this.beginOptions();
                }
                break;
            case 28:
                // Game help pages move nine lines at a time; back returns to the game menu.
                if ((gameKeys(k) & 4) != 0) {
                    if (this.listOffset > 0) {
                        this.listOffset -= 9;
                        this.pageIndex--;
                    }
                } else if ((gameKeys(k) & 8) != 0) {
                    if (this.listOffset + 9 < this.textPage.size()) {
                        this.listOffset += 9;
                        this.pageIndex++;
                    }
                } else if ((gameKeys(k) & 64) != 0) {
                    this.beginMenu();
                }
                break;
            case 29:
                // Left or right flips the setting; confirm stores and saves it, then returns to
                // the game menu.
                if ((gameKeys(k) & 1) != 0 || (gameKeys(k) & 2) != 0) {
                    this.dialogChoice = (this.dialogChoice == 0) ? 1 : 0;
                } else if ((gameKeys(k) & 32) != 0 || (gameKeys(k) & 16) != 0) {
                    this.music.setEnabled(this.dialogChoice);
                    this.saveSound();
                    this.beginMenu();
                }
                break;
            case 30:
                if ((gameKeys(k) & 4) != 0) {
                    // Up and down move over the flower book rows, scrolling once the cursor
                    // reaches the edge.
                    if (this.bookCursor > 0) {
                        this.bookCursor--;
                    } else if (this.scrollOffset > 0) {
                        this.scrollOffset--;
                    }
                } else if ((gameKeys(k) & 8) != 0) {
                    if (this.bookCursor < 3) {
                        this.bookCursor++;
                    } else if (this.scrollOffset < this.gameData.flowers.size() / 2 - 4) {
                        this.scrollOffset++;
                    }
                } else if ((gameKeys(k) & 64) != 0) {
                    this.resumeMap();
                } else if (!((gameKeys(k) & 32) == 0 && (gameKeys(k) & 16) == 0)) {
                    if (this.bookCursor + this.scrollOffset << 1 < this.gameData.flowers.size()) {
                        // An unmet flower is stored with a negated id and cannot be challenged.
                        if (Draw.intAt(this.gameData.flowers, this.bookCursor + this.scrollOffset << 1) >= 0) {
                            this.enemyIds = new int[1];
                            this.enemyIds[0] = Math.abs(Draw.intAt(this.gameData.flowers, this.bookCursor
                                    + this.scrollOffset << 1));
                            int HP1 = this.actorStats[this.enemyIds[0]][7];
                            int HP2 = this.actorStats[this.enemyIds[0]][9];
                            int HP3 = this.actorStats[this.enemyIds[0]][11];
                            // battleKind is set to the index of the strictly largest of columns
                            // 7, 9 and 11. With a tie for the top value it keeps its previous
                            // value.
                            if ((HP1 > HP2) && (HP1 > HP3)) {
                                this.battleKind = 0;
                            }
                            if ((HP2 > HP1) && (HP2 > HP3)) {
                                this.battleKind = 1;
                            }
                            if ((HP3 > HP1) && (HP3 > HP2)) {
                                this.battleKind = 2;
                            }
                            this.beginLoading(13, null);
                        }
                    }
                }
                break;
            case 31:
                // Recipe pages move nine lines at a time.
                if ((gameKeys(k) & 4) != 0) {
                    if (this.listOffset > 0) {
                        this.listOffset -= 9;
                        this.pageIndex--;
                    }
                } else if ((gameKeys(k) & 8) != 0) {
                    if (this.listOffset + 9 < this.textPage.size()) {
                        this.listOffset += 9;
                        this.pageIndex++;
                    }
                } else if ((gameKeys(k) & 64) != 0) {
                    this.beginMenu();
                }
                break;
            case 32:
                if ((gameKeys(k) & 4) != 0) {
                    if (this.pageIndex == 0) {
                        // pickedYear wraps within 0..50, and pickedMonth below wraps within 0..12.
                        this.pickedYear--;
                        if (this.pickedYear < 0) {
                            this.pickedYear = 50;
                        }
                    } else {
                        this.pickedMonth--;
                        if (this.pickedMonth < 0) {
                            this.pickedMonth = 12;
                        }
                    }
                } else if ((gameKeys(k) & 8) != 0) {
                    if (this.pageIndex == 0) {
                        this.pickedYear++;
                        if (this.pickedYear > 50) {
                            this.pickedYear = 0;
                        }
                    } else {
                        this.pickedMonth++;
                        if (this.pickedMonth > 12) {
                            this.pickedMonth = 0;
                        }
                    }
                } else if ((gameKeys(k) & 1) != 0) {
                    // Left and right switch between the year field (page 0) and the month field
                    // (page 1).
                    this.pageIndex = (this.pageIndex - 1 + 2) % 2;
                } else if ((gameKeys(k) & 2) != 0) {
                    this.pageIndex = (this.pageIndex + 1) % 2;
                } else if ((gameKeys(k) & 64) != 0) {
                    this.resumeMap();
                } else if (!((gameKeys(k) & 32) == 0 && (gameKeys(k) & 16) == 0)) {
                    int delta = this.pickedYear - this.year;
                    // Worked example: pickedYear 5, year 3, pickedMonth 4, month 1 and a
                    // column 1 value of 7 give delta 2, then (24 + 4 - 1) * 12 - 7 = 317.
                    this.addTime(((delta * 12 + this.pickedMonth - this.month) * 12 - this.stageTable[this.currentStage][1]));
                    // The date picker always sends the player back to town 0.
                    this.gameData.town = 0;
                    // Unlike the node map, this reload starts from count 0 at layout row 1 with
                    // previousRow 0.
                    this.mapLayout = getMapLayout(this.gameData.town);
                    this.layoutRow = 1;
                    this.previousRow = 0;
                    this.targetStage = this.mapLayout[this.layoutRow][0];
                    this.changingStage = true;
                    this.beginLoading(8, null);
                }
                break;
            case 33:
                // Up and down move over the four shop entries with wrap-around.
                if ((gameKeys(k) & 4) != 0) {
                    this.menuCursor--;
                    if (this.menuCursor < 0) {
                        this.menuCursor = this.shopLabels.length - 1;
                    }
                } else if ((gameKeys(k) & 8) != 0) {
                    this.menuCursor++;
                    if (this.menuCursor > this.shopLabels.length - 1) {
                        this.menuCursor = 0;
                    }
                } else if ((gameKeys(k) & 32) != 0 || (gameKeys(k) & 16) != 0) {
                    switch (this.menuCursor) {
                    case 0:
                        // Without the recipe purchase the entry shows the prompt for purchase 3;
                        // soundNames[2i] is the prompt of purchase i.
                        if (!this.hasItems) {
                            this.audio.show(GameMidlet.instance, this.soundNames[6], 3, this.finished);
                            break;
                        }
                        this.listOffset = 0;
                        this.textPage = this.buildDialogText(TEXT_RECIPES, -1, 190);
                        this.pageIndex = 0;
                        this.pageCount = this.textPage.size() % 9 == 0 ? this.textPage.size() / 9 : this.textPage.size()
                                / 9 + 1;
                        this.setupScrollBar(223, 49, 209, this.pageCount);
                        this.phase = 31;
                        break;
                    case 1:
                        // The prompts for purchases 4, 5 and 7 are at soundNames 8, 10 and 14.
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
                } else if ((gameKeys(k) & 64) != 0) {
                    this.beginMenu();
                }
            }
            // Update pass, skipped when the input pass switched screens.
            if (this.mode == this.phase) {
                switch (this.mode) {
                case 0:
                    // Each call runs one step of the chosen loader, so a load spreads over several
                    // frames.
                    switch (this.loadTarget) {
                    case 4:
                        this.loadTitle();
                        break;
                    case 8:
                        if (this.changingStage) {
                            this.loadStageStep(true);
                        } else {
                            this.loadGame();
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
                    this.updateWorldMap();
                    break;
                case 11:
                    // The description under the item list is rebuilt each frame from the row under
                    // the cursor, or cleared when that row does not exist.
                    if (this.getListByType(this.categoryIndex).isEmpty()) {
                        this.textPage = null;
                    } else if (this.itemCursor + this.scrollOffset << 1 >= this.getListByType(this.categoryIndex).size()) {
                        this.textPage = null;
                    } else {
                        this.textPage = this
                                .buildDialogText(this.categoryIndex, Draw.intAt(this
                                        .getListByType(this.categoryIndex), this.itemCursor + this.scrollOffset << 1),
                                        200);
                    }
                    break;
                case 13:
                    switch (this.battleState) {
                    case 17:
                        // Queued units act one at a time from the head of actingUnits. Only when
                        // the queue is empty does the turn advance, until enemyTurn reaches the
                        // opponents count.
                        if (this.actingUnits.isEmpty()) {
                            if (this.enemyTurn < this.opponents.count()) {
                                this.beginEnemyTurn();
                            } else {
                                // A new round of hero selection starts from the position of
                                // party.leader in the step list.
                                this.heroIndex = this.gameData.party.steps.indexOf(this.gameData.party.leader);
                                this.beginHeroSelect();
                            }
                        } else {
                            this.updateUnit((Step) this.actingUnits.firstElement());
                        }
                        break;
                    case 18:
                        // Describes the tonic under the battle item cursor.
                        if (this.gameData.tonics.isEmpty()) {
                            this.textPage = null;
                        } else {
                            this.textPage = this.buildDialogText(1, Draw.intAt(this.gameData.tonics,
                                    this.itemSelection + this.scrollOffset << 1), 170);
                        }
                        break;
                    case 19:
                        // Describes the skill under the cursor, using the hero's own skill list.
                        if (this.gameData.party.getStep(this.heroIndex).skills.isEmpty()) {
                            this.textPage = null;
                        } else {
                            this.textPage = this.buildDialogText(TEXT_SKILL, Draw.intAt(this.gameData.party.getStep(
                                    this.heroIndex).skills, this.skillCursor + this.scrollOffset << 1), 216);
                        }
                        break;
                    case 21:
                        // Each pass adds one step's item and moves enemyTurn on to the next step.
                        // Beyond step 2 nothing is added, but startActing still runs.
                        switch (this.enemyTurn) {
                        case 0:
                            this.queueEnemyAction(this.opponents.getStep(0));
                            this.enemyTurn++;
                            break;
                        case 1:
                            this.queueEnemyAction(this.opponents.getStep(1));
                            this.enemyTurn++;
                            break;
                        case 2:
                            this.queueEnemyAction(this.opponents.getStep(2));
                            this.enemyTurn++;
                            break;
                        }
                        this.startActing();
                        break;
                    }
                    // Keeps the battle music going on every battle frame.
                    this.music.play(-1);
                    break;
                case 23:
                    // After the last page the timer counts down from 20; at 3 the overlay is
                    // unloaded and the scroll ends, going to the title when the overlay name
                    // starts with over and to the map otherwise.
                    if (this.charDelay > 3) {
                        this.charDelay--;
                        if (this.charDelay == 3) {
                            if (this.overlayImage != null) {
                                ResourceCache.unloadImage("/" + this.overlayName);
                                this.overlayImage = null;
                                if (this.overlayName.substring(0, 4).equals("over")) {
                                    this.beginLoading(4, null);
                                } else {
                                    this.resumeMap();
                                }
                            } else {
                                this.resumeMap();
                            }
                        }
                    } else if ((this.currentLine == this.linesOnPage) && (this.revealedChars == this.textLines
                            .elementAt(this.scrollOffset + this.currentLine - 1).toString().length())) {
                        if (this.scrollOffset < this.textLines.size() - this.linesPerPage) {
                            this.scrollOffset++;
                            this.linesOnPage = this.scrollOffset + this.linesPerPage > this.textLines.size() ? this.textLines
                                    .size()
                                    % this.linesPerPage : this.linesPerPage;
                            this.revealedChars = 1;
                            this.highlightDialogLines(this.scrollOffset, this.linesPerPage);
                        } else {
                            this.charDelay = 20;
                        }
                    }
                    break;
                case 27:
                    // Describes the quest under the cursor, or clears the description when that
                    // row does not exist.
                    if (this.gameData.quests.isEmpty()) {
                        this.textPage = null;
                    } else if (this.questCursor + this.scrollOffset << 1 >= this.gameData.quests.size()) {
                        this.textPage = null;
                    } else {
                        this.textPage = this
                                .buildDialogText(TEXT_QUEST, Draw.intAt(this.gameData.quests, this.questCursor
                                        + this.scrollOffset
                                        << 1), 210);
                    }
                    break;
                case 32:
                    // The script keeps running while the date picker is shown.
                    if (this.script != null) {
                        this.runScript();
                    }
                    break;
                default:
                }
            }
            // Draw pass, also skipped when the input pass switched screens.
            if (this.mode == this.phase) {
                switch (this.mode) {
                case 0:
                    this.drawLoading(g);
                    break;
                case 1:
                    this.drawSplash(g);
                    break;
                case 4:
                    this.drawTitle(g);
                    break;
                case 5:
                    this.drawTitleSound(g);
                    break;
                case 6:
                    this.drawHelpPages(g);
                    break;
                case 8:
                    g.setColor(0);
                    g.fillRect(0, 0, 240, 320);
                    // The flash frame replaces the whole scene for one frame.
                    if (this.flashPending) {
                        g.setColor(this.flashColor);
                        g.fillRect(0, 0, 240, 320);
                        this.flashPending = false;
                    } else {
                        this.backdrop.drawLayer(g, this.backdrop.tiles.length - 1);
                        this.drawSprites(g);
                        this.drawPopup(g);
                        if ((!(this.messages == null)) && (!this.messages.isEmpty())) {
                            this.animations[0].model.draw(g, 120, 160, false, false, 30);
                            // The text is centred on x 120.
                            Draw.drawOutlinedString(g, this.messages.firstElement().toString(),
                                    120, 263, Graphics.HCENTER | Graphics.TOP, 0, -1);
                            // Each message stays for 16 frames: 15 counted down, then removed on
                            // the next.
                            if (this.messageTime <= 0) {
                                this.messageTime = 15;
                                this.messages.removeElementAt(0);
                            } else {
                                this.messageTime--;
                            }
                        }
                        // The left and right halves of gameImages[9] are drawn as two separate
                        // bands.
                        Draw.drawRegionClipped(g, this.gameImages[9], 0, 0, this.gameImages[9].getWidth() / 2, this.gameImages[9]
                                .getHeight(), 0, 33, 315, Graphics.HCENTER | Graphics.BOTTOM);
                        Draw.drawRegionClipped(g, this.gameImages[9], this.gameImages[9].getWidth() / 2, 0, this.gameImages[9]
                                .getWidth() / 2, this.gameImages[9].getHeight(), 0, 207,
                                315, Graphics.HCENTER | Graphics.BOTTOM);
                        this.drawDialog(g);
                        this.paintFade(g);
                        this.drawTimeDial(g);
                        if (this.bigImage != null) {
                            // The image covers the screen from the origin.
                            g.drawImage(this.bigImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    break;
                case 9:
                    this.paintWorldMap(g);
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
                    this.drawBattle(g);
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
                    this.drawAttributes(g);
                    break;
                case 27:
                    this.drawQuestPage(g);
                    break;
                case 28:
                    this.drawGameHelp(g);
                    break;
                case 29:
                    this.drawSoundScreen(g);
                    break;
                case 30:
                    this.paintFlowerBook(g);
                    break;
                case 31:
                    this.drawRecipeList(g);
                    break;
                case 32:
                    this.drawDatePanel(g);
                    break;
                case 33:
                    this.drawShop(g);
                    break;
                default:
                }
            }
            // Sleeps away the rest of 70 ms. For example 25 ms of work gives a 45 ms sleep; a
            // frame longer than 70 ms does not sleep.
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


    /**
     * Starts a multi-frame load. Phase 0 makes paint call the loader for nextState once per frame;
     * message is not read.
     */
    private void beginLoading(int nextState, String message) {
        loadTarget = nextState;
        loadPercent = 0;
        loadStep = 0;
        stageLoadStep = 0;
        // The loading text is wrapped to 220 pixels for drawLoading.
        textPage = Draw.wrapText("加载中...", 220, GameFonts.DEFAULT_FONT);
        if (loadingAnimation == null) {
            loadingAnimation = new AnimationPlayer("loadAni.dat");
        }
        phase = 0;
    }

    private void drawLoading(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        if (loadingAnimation != null) {
            AnimationController.setAnimation(0, loadingAnimation);
            loadingAnimation.model.draw(graphics, 120, 280, false, false, loadingAnimation.state[0]);
            AnimationController.advanceFrame(loadingAnimation, -1, false);
        }
        for (int i1 = 0; i1 < textPage.size(); i1++) {
            // Lines are spaced two line heights apart and centred around y 160.
            Draw.drawOutlinedString(graphics, textPage.elementAt(i1).toString(), 120,
                    160 - textPage.size() * GameFonts.DEFAULT_FONT.getHeight() + (i1 * GameFonts.DEFAULT_FONT.getHeight() << 1), Graphics.HCENTER | Graphics.TOP, 16777215, -1);
        }
        Draw.drawOutlinedString(graphics, loadPercent + "%", 120, 312, Graphics.HCENTER | Graphics.BOTTOM, 16777215, -1);
        // progress bar with two highlight lines
        graphics.setColor(16104960);
        // Bar width scales the percent to the 240-pixel screen; 45 percent gives 108 pixels.
        graphics.fillRect(0, 314, loadPercent * 240 / 100, 6);
        graphics.setColor(16739840);
        for (int i1 = 0; i1 < 2; i1++) {
            graphics.fillRect(0, 314 + i1 * 5, loadPercent * 240 / 100, 1);
        }
    }

    /**
     * Returns to the map; clearing continuing makes later stage loads place the leader at an exit
     * again.
     */
    private void resumeMap() {
        continuing = false;
        phase = 8;
    }

    /**
     * One map frame: run the script or check the ending conditions, then move the actors and the
     * camera.
     */
    private void updateMap() throws IOException {
        if (script == null) {
            // The time limit is checked before the flower goal, so reaching it ends the game even
            // with every flower met.
            if (gameTime >= 7213) {
                music.setResource("/mid/" + bgmFiles[3]);
                loadScript(9003);
                return;
            }
            boolean allGoalsMet = true;
            // gameData.flowers holds pairs, and only the first value of each pair is tested. An
            // empty vector leaves allGoalsMet true, so script 9004 starts at once.
            for (int i2 = 0; i2 < gameData.flowers.size(); i2 += 2) {
                if (Draw.intAt(gameData.flowers, i2) < 0) {
                    allGoalsMet = false;
                    break;
                }
            }
            if (allGoalsMet) {
                music.setResource("/mid/" + bgmFiles[3]);
                loadScript(9004);
                return;
            }
        } else {
            // While a picture delay runs, the rest of the map update is skipped, so nothing moves.
            if (delayFrames > 0) {
                delayFrames--;
                return;
            }
            // Once the delay has passed, the picture from script op 57 is released.
            if (bigImage != null) {
                ResourceCache.unloadImage("/" + loadedImageName);
                bigImage = null;
            }
            // The script waits while notices are still queued.
            if (messages != null && !messages.isEmpty()) {
                return;
            }
            runScript();
        }
        // Called every frame, which restarts music stopped by beginMenu; the early returns above
        // skip this and the whole camera update.
        music.play(-1);
        Actor leader = gameData.party.leader;
        // The leader is tested in screen coordinates against a zone starting at y 0. Once inside,
        // the flag clears only on a frame outside the zone while dialOffset equals
        // dialTravel.
        if (Draw.intersects(leader.x - viewOriginX, leader.y - viewOriginY, dialWidth, dialHeight << 1, dialX, 0, dialWidth, dialHeight << 1)) {
            dialHidden = true;
        } else if (dialOffset == dialTravel) {
            dialHidden = false;
        }
        if (sprites != null) {
            // Each stage sprite updates against the current script and the leader's position.
            for (int i1 = 0; i1 < sprites.length; i1++) {
                if (sprites[i1] != null) {
                    sprites[i1].update(script, gameData.party.leader.x, gameData.party.leader.y);
                }
            }
        }
        // Outside scripts the non-party mapObjects and the leader are animated; during scripts they
        // are only updated. StepChain members are skipped because gameData.party.update moves them.
        if (script == null) {
            for (int i1 = 0; i1 < mapObjects.size(); i1++) {
                Actor actor = (Actor) mapObjects.elementAt(i1);
                if (!gameData.party.steps.contains(actor)) {
                    resolveSpriteCollision(actor, actor.facing, true);
                    actor.move(script);
                }
            }
            resolveSpriteCollision(gameData.party.leader, gameData.party.leader.facing, true);
        } else {
            for (int i1 = 0; i1 < mapObjects.size(); i1++) {
                Actor actor = (Actor) mapObjects.elementAt(i1);
                if (!gameData.party.steps.contains(actor)) {
                    actor.move(script);
                }
            }
        }
        // The party moves after the other actors.
        gameData.party.update(script);
        if (script == null) {
            // Outside scripts the camera follows the leader and the faced object is looked up
            // again.
            focusX = gameData.party.leader.x;
            focusY = gameData.party.leader.y;
            findFacedObject();
        }
        // screen shake on odd frames
        int viewX = focusX + (shakeTime % 2 == 1 ? Draw.randomBetween(-shakeX, shakeX) : 0);
        int viewY = focusY + (shakeTime % 2 == 1 ? Draw.randomBetween(-shakeY, shakeY) : 0);
        // center small maps, otherwise clamp the camera to the map bounds
        if (backdrop.mapWidth < 240) {
            // A map narrower than the screen is centred; for example a 200-pixel map sits at x 20.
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
            // Vertical clamp works like the horizontal one; 25 rows of 16 pixels allow a
            // viewOriginY of at most 80.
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
        // Shake runs out one frame at a time.
        if (shakeTime > 0) {
            shakeTime--;
        }
    }

    /**
     * Draws the script dialog, its typed text, the speaker name and portrait, and the choices.
     */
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
                    text = textLines.elementAt(line).toString().substring(0, revealedChars);
                }
                for (int i1 = 0; i1 < text.length(); i1++) {
                    // '<' switches the colour to yellow and '>' to white; neither is drawn, but
                    // both still count in the width used to place the following characters.
                    if (text.charAt(i1) == '<') {
                        graphics.setColor(16772864);
                    } else if (text.charAt(i1) == '>') {
                        graphics.setColor(16777215);
                    } else {
                        graphics.drawChar(text.charAt(i1), dialogX + GameFonts.DEFAULT_FONT.substringWidth(text, 0, i1), dialogY + (line - scrollOffset) * 18, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
            // The last revealed line grows one character per frame; when it is complete, the next
            // line is revealed starting at one character, up to linesOnPage.
            if (revealedChars < textLines.elementAt(scrollOffset + currentLine - 1).toString().length()) {
                revealedChars++;
            } else if (currentLine < linesOnPage) {
                revealedChars = 1;
                currentLine++;
            }
            if (speakerName != null) {
                // This speaker name always uses portrait id 0, whatever currentId holds. A
                // negative result means no portrait is drawn.
                int portrait = portraitFor(speakerName.equals("皇帝") ? 0 : currentId, true);
                if (portrait >= 0) {
                    graphics.drawImage(gameImages[portrait], 0, 231, Graphics.BOTTOM | Graphics.LEFT);
                }
                animations[0].model.draw(graphics, 120, 160, false, false, 24);
                Draw.drawOutlinedString(graphics, speakerName, 44, 231, Graphics.HCENTER | Graphics.TOP, 0, -1);
            }
            if (choosing) {
                // Choices are drawn upward from the last one at y 254, 29 pixels apart. The first
                // value of each choice indexes texts.
                for (int i1 = choiceTable.length - 1; i1 >= 0; i1--) {
                    animations[0].model.draw(graphics, 169, 254 + (i1 - (choiceTable.length - 1)) * 29, false, false, 26);
                    Draw.drawOutlinedString(graphics, texts[choiceTable[i1][0]], 169, 248 + (i1 - (choiceTable.length - 1)) * 29, Graphics.HCENTER | Graphics.BOTTOM,
                            choiceCursor == i1 ? 16711680 : 16777215, -1);
                }
            }
        }
    }

    /**
     * Chooses the script to run when the leader talks to the faced character.
     */
    private int findTargetId() {
        if (currentId != -1 && currentId < 1000) {
            // gameData.quests holds pairs whose first value is a quest index. A quest whose column 3
            // is this speaker returns column 5, and column 12 equal to 2 also records the speaker
            // in questCounters.
            for (int i1 = 0; i1 < gameData.quests.size(); i1 += 2) {
                int quest = Draw.intAt(gameData.quests, i1);
                if (questTable[quest][3] == currentId) {
                    if (questTable[quest][12] == 2) {
                        questCounters[quest] = currentId;
                    }
                    return questTable[quest][5];
                }
            }
            // Offers a new quest: not yet taken, given by this speaker, never completed, and with
            // no prerequisite or a completed one; column 4 is the script that offers it.
            for (int i1 = 0; i1 < questTable.length; i1++) {
                if (!gameData.quests.contains(String.valueOf(i1)) && questTable[i1][2] == currentId && questStates[i1] == -1
                        && (questTable[i1][6] == -1 || questStates[questTable[i1][6]] == -2)) {
                    return questTable[i1][4];
                }
            }
            // Without a quest the character's own id is used as the script id.
            return currentId;
        }
        // No faced character, or an object with id 1000 or above, gives -1.
        return -1;
    }

    /**
     * Sets dialogColor from the first colour marker found on the page: '<' first gives white, '>'
     * first gives red. Without a marker the colour stays as it was.
     */
    private void highlightDialogLines(int start, int count) {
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

    /**
     * Opens the options menu with the first title highlighted.
     */
    private void beginOptions() {
        subMenuIndex = 0;
        phase = 24;
    }

    private void drawOptions(Graphics graphics) {
        Draw.clearScreen(graphics, 0, 0, 240, 320, 3829182);
        animations[0].model.draw(graphics, 120, 160, false, false, 0);
        // The highlight moves 45 pixels per title.
        animations[0].model.draw(graphics, 120, 160 + subMenuIndex * 45, false, false, 1);
        for (int i1 = 0; i1 < menuTitles.length; i1++) {
            Draw.drawOutlinedString(graphics, menuTitles[i1], 120, 82 + i1 * 45, Graphics.HCENTER | Graphics.TOP, 0, -1);
        }
        Draw.drawTwoStrings(graphics, "确定", "返回", 33, 315, 174, 16777215, -1);
    }

    /**
     * Opens the game menu; the music stops until updateMap plays it again.
     */
    private void beginMenu() {
        gameMenuCursor = 0;
        music.stop();
        phase = 25;
    }

    /**
     * Game menu keys: move, then continue, save, help, sound, shop or return to title.
     */
    private void handleGameMenuKey(int key) {
        if ((gameKeys(key) & 4) != 0) {
            if (--gameMenuCursor < 0) {
                gameMenuCursor = gameMenuLabels.length - 1;
                return;
            }
        } else if ((gameKeys(key) & 8) != 0) {
            if (++gameMenuCursor > gameMenuLabels.length - 1) {
                gameMenuCursor = 0;
                return;
            }
        } else {
            if ((gameKeys(key) & 0x20) != 0 || (gameKeys(key) & 0x10) != 0) {
                switch (gameMenuCursor) {
                    case 0:
                        resumeMap();
                        return;
                    case 1:
                        // Builds the save in memory and writes it to record 2; the read order in
                        // loadGame must match this write order field by field.
                        try {
                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            DataOutputStream out = new DataOutputStream(stream);
                            out.writeInt(gameTime);
                            if (mapLayout == null) {
                                out.writeBoolean(false);
                            } else {
                                out.writeBoolean(true);
                                // Row count and the length of row 0 are written, so every layout
                                // row must have the same length.
                                out.writeInt(mapLayout.length);
                                out.writeInt(mapLayout[0].length);
                                for (int i2 = 0; i2 < mapLayout.length; i2++) {
                                    for (int i3 = 0; i3 < mapLayout[i2].length; i3++) {
                                        out.writeByte(mapLayout[i2][i3]);
                                    }
                                }
                            }
                            out.writeInt(gameData.town);
                            out.writeInt(layoutRow);
                            out.writeInt(previousRow);
                            out.writeInt(targetStage);
                            out.writeInt(gameData.party.leader.facing);
                            out.writeInt(gameData.party.leader.x);
                            out.writeInt(gameData.party.leader.y);
                            out.writeInt(gameData.party.leader.frame);
                            out.writeInt(gameData.materials.size());
                            for (int i2 = 0; i2 < gameData.materials.size(); i2++) {
                                out.writeUTF(gameData.materials.elementAt(i2).toString());
                            }
                            out.writeInt(gameData.tonics.size());
                            for (int i2 = 0; i2 < gameData.tonics.size(); i2++) {
                                out.writeUTF(gameData.tonics.elementAt(i2).toString());
                            }
                            out.writeInt(gameData.skills.size());
                            for (int i2 = 0; i2 < gameData.skills.size(); i2++) {
                                out.writeUTF(gameData.skills.elementAt(i2).toString());
                            }
                            out.writeInt(gameData.gifts.size());
                            for (int i2 = 0; i2 < gameData.gifts.size(); i2++) {
                                out.writeUTF(gameData.gifts.elementAt(i2).toString());
                            }
                            out.writeInt(gameData.members.size());
                            for (int i2 = 0; i2 < gameData.members.size(); i2++) {
                                out.writeUTF(gameData.members.elementAt(i2).toString());
                            }
                            out.writeInt(gameData.flowers.size());
                            for (int i2 = 0; i2 < gameData.flowers.size(); i2++) {
                                out.writeUTF(gameData.flowers.elementAt(i2).toString());
                            }
                            out.writeInt(gameData.affection.size());
                            for (int i2 = 0; i2 < gameData.affection.size(); i2++) {
                                out.writeUTF(gameData.affection.elementAt(i2).toString());
                            }
                            out.writeInt(gameData.quests.size());
                            for (int i2 = 0; i2 < gameData.quests.size(); i2++) {
                                out.writeUTF(gameData.quests.elementAt(i2).toString());
                            }
                            out.writeInt(objectStates.size());
                            for (int i2 = 0; i2 < objectStates.size(); i2++) {
                                // Every element of objectStates must be an Integer or this cast
                                // throws and the save is abandoned.
                                out.writeInt(((Integer) objectStates.elementAt(i2)).intValue());
                            }
                            // No count is written for stats, questStates or questCounters, so a
                            // reader must already know these array lengths.
                            for (int i2 = 0; i2 < gameData.party.leader.stats.length; i2++) {
                                out.writeInt(gameData.party.leader.stats[i2]);
                            }
                            // party size, then the ids of the members after the leader
                            out.writeInt(gameData.party.steps.size());
                            if (gameData.party.steps.size() > 1) {
                                for (int i2 = 1; i2 < gameData.party.steps.size(); i2++) {
                                    out.writeInt(gameData.party.getStep(i2).id);
                                }
                            }
                            for (int i2 = 0; i2 < questStates.length; i2++) {
                                out.writeInt(questStates[i2]);
                            }
                            for (int i2 = 0; i2 < questCounters.length; i2++) {
                                out.writeInt(questCounters[i2]);
                            }
                            byte[] data = stream.toByteArray();
                            stream.close();
                            out.close();
                            Storage.save(2, data);
                            // Actor positions go to record 3 in a separate save.
                            saveObjects();
                            resumeMap();
                            return;
                        } catch (Exception exception) {
                            exception.printStackTrace();
                            return;
                        }
                    case 2:
                        listOffset = 0;
                        textPage = buildDialogText(TEXT_HELP, -1, 190);
                        pageIndex = 0;
                        // Help pages hold nine lines each; 20 lines give pageCount 3.
                        pageCount = textPage.size() % 9 == 0 ? textPage.size() / 9 : textPage.size() / 9 + 1;
                        setupScrollBar(223, 49, 209, pageCount);
                        phase = 28;
                        return;
                    case 3:
                        // The current sound code seeds the highlight.
                        dialogChoice = music.getEnabledCode();
                        phase = 29;
                        return;
                    case 4:
                        menuCursor = 0;
                        phase = 33;
                        return;
                    case 5:
                        // Starts the title loader, which releases the game state.
                        beginLoading(4, null);
                        break;
                    default:
                        break;
                }
                return;
            }
            // Back continues the game.
            if ((gameKeys(key) & 0x40) != 0) {
                resumeMap();
            }
        }
    }

    private void drawMenu(Graphics graphics) {
        Draw.clearScreen(graphics, 0, 0, 240, 320, 3829182);
        animations[0].model.draw(graphics, 120, 160, false, false, 2);
        // The highlight moves 45 pixels per entry.
        animations[0].model.draw(graphics, 120, 160 + gameMenuCursor * 45, false, false, 3);
        for (int i1 = 0; i1 < gameMenuLabels.length; i1++) {
            Draw.drawOutlinedString(graphics, gameMenuLabels[i1], 120, 36 + i1 * 45, Graphics.HCENTER | Graphics.TOP, 0, -1);
        }
        Draw.drawTwoStrings(graphics, "确定", "返回", 33, 315, 174, 16777215, -1);
    }

    private void drawGameHelp(Graphics graphics) {
        Draw.clearScreen(graphics, 0, 0, 240, 320, 3829182);
        animations[0].model.draw(graphics, 120, 160, false, false, 4);
        drawList(graphics, textPage, 9, 18, 50, 25, TEXT_HELP, 0);
        // The ribbon shows only when there is more than one page.
        drawRibbonDot(graphics, gameImages[4], pageIndex, 1);
        Draw.drawTwoStrings(graphics, null, "返回", 33, 315, 174, 16777215, -1);
    }

    private void drawSoundScreen(Graphics graphics) {
        Draw.clearScreen(graphics, 0, 0, 240, 320, 3829182);
        animations[0].model.draw(graphics, 120, 160, false, false, 31);
        // The highlight sits 35 pixels further right for the off option.
        animations[0].model.draw(graphics, 120 + (dialogChoice == 0 ? 0 : 35), 160, false, false, 32);
        Draw.drawOutlinedString(graphics, "声音", 77, 109, Graphics.HCENTER | Graphics.TOP, 0, -1);
        Draw.drawOutlinedString(graphics, "开", 145, 109, Graphics.HCENTER | Graphics.TOP, 0, -1);
        Draw.drawOutlinedString(graphics, "关", 180, 109, Graphics.HCENTER | Graphics.TOP, 0, -1);
        Draw.drawTwoStrings(graphics, "确定", null, 33, 315, 174, 16777215, -1);
    }

    /**
     * Switches the active towns to animation 13 each frame.
     */
    private void updateWorldMap() {
        if (towns != null) {
            for (int i1 = 0; i1 < towns.length; i1++) {
                if (towns[i1] != null && towns[i1].active) {
                    // Only active towns are switched to animation 13, matching the towns that
                    // paintWorldMap advances.
                    AnimationController.setAnimation(13, towns[i1].animation);
                }
            }
        }
    }

    private void paintWorldMap(Graphics graphics) {
        if (background != null) {
            graphics.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        if (towns != null) {
            for (int i1 = 0; i1 < towns.length; i1++) {
                if (towns[i1] != null) {
                    WorldMapEffect effect = towns[i1];
                    // Every town draws its base frame; the active one adds frame kind + 5 and its
                    // running animation.
                    effect.animation.model.draw(graphics, effect.offsetX, effect.offsetY, false, false, effect.kind);
                    if (effect.active) {
                        effect.animation.model.draw(graphics, effect.offsetX, effect.offsetY, false, false, effect.kind + 5);
                        effect.animation.model.draw(graphics, effect.offsetX, effect.offsetY, false, false, effect.animation.state[0]);
                        AnimationController.advanceFrame(effect.animation, -1, false);
                    }
                }
            }
        }
        // The dial is drawn over the world map too.
        drawTimeDial(graphics);
    }

    /**
     * teamList holds (id, count) pairs, so visible row r = teamCursor + scrollOffset has its id at
     * 2r and its count at 2r+1. For example, teamCursor 2 and scrollOffset 1 give row 3, with the id
     * at 6 and the count at 7. teamCursor is the cursor within the four visible rows, and
     * scrollOffset only moves once teamCursor hits 0 or 3.
     */
    private void handleTeamKey(int i) { if ((gameKeys(i) & 4) != 0) { if (teamCursor > 0) { teamCursor--; } else if (scrollOffset > 0) { scrollOffset--; } } else if ((gameKeys(i) & 8) != 0) { if (teamCursor < 3) { teamCursor++; } else { if (scrollOffset < (teamList.size() / 2) - 4) { scrollOffset++; } } } else if ((gameKeys(i) & 1) != 0 || (gameKeys(i) & 2) != 0) { prepareOperateList(teamSortMode == 0 ? 1 : 0); } else if ((gameKeys(i) & 64) != 0) { beginOptions(); } else if ((gameKeys(i) & 32) != 0 || (gameKeys(i) & 16) != 0) { if (teamList.isEmpty()) return; if ((((teamCursor + scrollOffset) << 1) + 1) > teamList.size() - 1) return; if (Draw.intAt(teamList, ((teamCursor + scrollOffset) << 1) + 1) == 0) return; for (int i2 = 0; i2 < gameData.party.steps.size(); i2++) { if (Draw.intAt(teamList, (teamCursor + scrollOffset) << 1) == gameData.party.getStep(i2).id) { removeUnit(gameData.party, gameData.party.getStep(i2)); return; } } if (gameData.party.steps.size() < 3) { addUnit(gameData.party, Draw.intAt(teamList, (teamCursor + scrollOffset) << 1), false); ((Step) gameData.party.steps.lastElement()).stats[9] = Math.abs(Draw.intAt(teamList, ((teamCursor + scrollOffset) << 1) + 1)); } } }

/**
 * The icon cell is 33 pixels wide inside gameImages[5], chosen by i2 (0, 1 or 2). i2 is 2 when the
 * row's id is already in gameData.party, and 0 when a party member differs and the row's count is
 * zero. Rows with a zero count are drawn grey. The detail lines show abs(count)/stat 13, then
 * stats 7, 9 and 11 of the row under the cursor.
 */
private void drawOperateList(Graphics graphics) { Draw.clearScreen(graphics, 0, 0, 240, 320, 3829182); animations[0].model.draw(graphics, 120, 160, false, false, 9); animations[0].model.draw(graphics, 120 + (102 * teamSortMode), 160, false, false, 10); animations[0].model.draw(graphics, 120, 160 + (35 * teamCursor), false, false, 11); for (int i = scrollOffset; i < scrollOffset + 4; i++) { if ((i << 1) < teamList.size()) { Draw.drawOutlinedString(graphics, itemNames[actorStats[Draw.intAt(teamList, i << 1)][0]], 90, 50 + ((i - scrollOffset) * 35), Graphics.HCENTER | Graphics.TOP, Draw.intAt(teamList, (i << 1) + 1) == 0 ? 8947848 : 0, -1); int i2 = 1; int i3 = 0; while (true) { int i4 = i3; if (i4 < gameData.party.steps.size()) { if (Draw.intAt(teamList, i << 1) == gameData.party.getStep(i4).id) { i2 = 2; break; } else if (Draw.intAt(teamList, (i << 1) + 1) == 0) { i2 = 0; break; } else { i3++; } } else { break; } } Draw.drawRegionClipped(graphics, gameImages[5], (i2 * 33), 0, 33, gameImages[5].getHeight(), 0, 200, 51 + ((i - scrollOffset) * 35), Graphics.TOP | Graphics.RIGHT); } } for (int i5 = 0; i5 < headerLabels.length; i5++) { Draw.drawOutlinedString(graphics, headerLabels[i5], 69 + (i5 * 102), 14, Graphics.HCENTER | Graphics.TOP, 0, -1); } if ((teamCursor + scrollOffset) << 1 < teamList.size()) { graphics.setColor(16777215); Draw.drawOutlinedString(graphics, new StringBuffer().append(Math.abs(Draw.intAt(teamList, ((teamCursor + scrollOffset) << 1) + 1))).append("/").append(actorStats[Draw.intAt(teamList, (teamCursor + scrollOffset) << 1)][13]).toString(), 70, 200, Graphics.TOP | Graphics.LEFT, 16777215, -1); Draw.drawOutlinedString(graphics, new StringBuffer().append("").append(actorStats[Draw.intAt(teamList, (teamCursor + scrollOffset) << 1)][7]).toString(), 70, 222, Graphics.TOP | Graphics.LEFT, 16777215, -1); Draw.drawOutlinedString(graphics, new StringBuffer().append("").append(actorStats[Draw.intAt(teamList, (teamCursor + scrollOffset) << 1)][9]).toString(), 70, 244, Graphics.TOP | Graphics.LEFT, 16777215, -1); Draw.drawOutlinedString(graphics, new StringBuffer().append("").append(actorStats[Draw.intAt(teamList, (teamCursor + scrollOffset) << 1)][11]).toString(), 70, 266, Graphics.TOP | Graphics.LEFT, 16777215, -1); } drawRibbonDot(graphics, gameImages[4], teamCursor + scrollOffset, 4); Draw.drawTwoStrings(graphics, "操作", "返回", 33, 315, 174, 16777215, -1); }

    // teamList holds (item id, count) pairs, sorted by stat 7 (mode 0) or stat 9 (mode 1)
private void prepareOperateList(int i) { teamCursor = 0; scrollOffset = 0; if (teamList == null) { teamList = new Vector(); } else { teamList.removeAllElements(); } teamSortMode = i; for (int i2 = 0; i2 < gameData.members.size(); i2 += 2) { int intAt = Draw.intAt(gameData.members, i2); switch (teamSortMode) { case 0: if (actorStats[intAt][7] > actorStats[intAt][9]) { if (teamList.isEmpty()) { teamList.addElement(String.valueOf(intAt)); teamList.addElement(gameData.members.elementAt(i2 + 1)); } else { for (int i3 = 0; i3 < teamList.size(); i3 += 2) { if (actorStats[intAt][7] > actorStats[Draw.intAt(teamList, i3)][7]) { teamList.insertElementAt(gameData.members.elementAt(i2 + 1), i3); teamList.insertElementAt(String.valueOf(intAt), i3); break; } else if (i3 + 2 >= teamList.size()) { teamList.addElement(String.valueOf(intAt)); teamList.addElement(gameData.members.elementAt(i2 + 1)); break; } } } } break; case 1: if (actorStats[intAt][9] > actorStats[intAt][7]) { if (teamList.isEmpty()) { teamList.addElement(String.valueOf(intAt)); teamList.addElement(gameData.members.elementAt(i2 + 1)); } else { for (int i4 = 0; i4 < teamList.size(); i4 += 2) { if (actorStats[intAt][9] > actorStats[Draw.intAt(teamList, i4)][9]) { teamList.insertElementAt(gameData.members.elementAt(i2 + 1), i4); teamList.insertElementAt(String.valueOf(intAt), i4); break; } else if (i4 + 2 >= teamList.size()) { teamList.addElement(String.valueOf(intAt)); teamList.addElement(gameData.members.elementAt(i2 + 1)); break; } } } } break; } } setupScrollBar(223, 49, 100, teamList.size() / 2); }

/**
 * categoryIndex picks the list to show. itemPanelMode fixes the tab mode that drawItemPanel reads.
 */
private void openItemPanel(int i, int i2) { categoryIndex = i; itemPanelMode = i2; showCategory(categoryIndex); phase = 11; }

	/**
	 * itemPanelMode -1 shows all four category tabs. Any other value shows only
	 * categoryNames[itemPanelMode]. With itemPanelMode 0, items already placed in either craft slot
	 * are greyed out.
	 */
	private void drawItemPanel(Graphics graphics) { Draw.clearScreen(graphics, 0, 0, 240, 320, 3829182); animations[0].model.draw(graphics, 120, 160, false, false, itemPanelMode == -1 ? 5 : 6); if (itemPanelMode == -1) { animations[0].model.draw(graphics, 120 + (categoryIndex * 51), 160, false, false, 7); } animations[0].model.draw(graphics, 120, 160 + (35 * itemCursor), false, false, 8); if (itemPanelMode == -1) { for (int i = 0; i < categoryNames.length; i++) { Draw.drawOutlinedString(graphics, categoryNames[i], 43 + (i * 51), 14, Graphics.HCENTER | Graphics.TOP, 0, -1); } } else { Draw.drawOutlinedString(graphics, categoryNames[itemPanelMode], 43, 14, Graphics.HCENTER | Graphics.TOP, 0, -1); } if (!getListByType(categoryIndex).isEmpty()) { for (int i2 = scrollOffset; i2 < scrollOffset + 4; i2++) { if ((i2 << 1) < getListByType(categoryIndex).size()) { int intAt = Draw.intAt(getListByType(categoryIndex), i2 << 1); int i3 = 0; if (itemPanelMode == 0 && (firstSlotItem == intAt || secondSlotItem == intAt)) { i3 = 8947848; } Draw.drawOutlinedString(graphics, itemNames[getTableValue(categoryIndex, intAt, 0)], 90, 50 + ((i2 - scrollOffset) * 35), Graphics.HCENTER | Graphics.TOP, i3, -1); Draw.drawOutlinedString(graphics, new StringBuffer().append("X").append(Math.abs(Draw.intAt(getListByType(categoryIndex), (i2 << 1) + 1))).toString(), 190, 50 + ((i2 - scrollOffset) * 35), Graphics.TOP | Graphics.RIGHT, i3, -1); } } } drawRibbonDot(graphics, gameImages[4], itemCursor + scrollOffset, 4); drawList(graphics, textPage, 5, 20, 201, 22, categoryIndex, 16777215); Draw.drawTwoStrings(graphics, "确定", "返回", 33, 315, 174, 16777215, -1); }

	/**
	 * Greys the doubling entry at 16 times, and the full-version entry once bought; otherwise the
	 * full-version entry is red.
	 */
	private void drawShop(Graphics graphics) { Draw.clearScreen(graphics, 0, 0, 240, 320, 3829182); animations[0].model.draw(graphics, 120, 160, false, false, 0); animations[0].model.draw(graphics, 120, 160 + (45 * menuCursor), false, false, 1); for (int i = 0; i < shopLabels.length; i++) { Draw.drawOutlinedString(graphics, shopLabels[i], 120, 82 + (i * 45), Graphics.HCENTER | Graphics.TOP, i == 1 && expMultiplier >= 16 ? 8947848 : i == 2 && finished ? 8947848 : i == 2 ? 16711680 : 0, -1); } Draw.drawTwoStrings(graphics, "确定", "返回", 33, 315, 174, 16777215, -1); }

/**
 * animations[3] advances one frame per paint, so its speed follows the repaint rate. pickedYear is
 * shown as the year and pickedMonth as the month.
 */
private void drawDatePanel(Graphics graphics) { Draw.clearScreen(graphics, 0, 0, 240, 320, 3829182); animations[0].model.draw(graphics, 120, 160, false, false, 29); animations[3].model.draw(graphics, 80 + (60 * pageIndex), 140, false, false, animations[3].state[0]); AnimationController.advanceFrame(animations[3], -1, false); Draw.drawOutlinedString(graphics, new StringBuffer().append(pickedYear).append("").toString(), 80, 150, Graphics.HCENTER | Graphics.TOP, 16777215, -1); Draw.drawOutlinedString(graphics, "年", 100, 150, Graphics.HCENTER | Graphics.TOP, 16777215, -1); Draw.drawOutlinedString(graphics, new StringBuffer().append(pickedMonth).append("").toString(), 140, 150, Graphics.HCENTER | Graphics.TOP, 16777215, -1); Draw.drawOutlinedString(graphics, "月", 160, 150, Graphics.HCENTER | Graphics.TOP, 16777215, -1); Draw.drawTwoStrings(graphics, "确定", "返回", 43, 206, 154, 16777215, -1); }

/**
 * Uses the plain help list style; the ribbon shows only beyond nine pages.
 */
private void drawRecipeList(Graphics graphics) { Draw.clearScreen(graphics, 0, 0, 240, 320, 3829182); animations[0].model.draw(graphics, 120, 160, false, false, 4); drawList(graphics, textPage, 9, 18, 50, 25, TEXT_HELP, 0); drawRibbonDot(graphics, gameImages[4], pageIndex, 9); Draw.drawTwoStrings(graphics, null, "返回", 33, 315, 174, 16777215, -1); }

/**
 * true empties both slots for a fresh start; false keeps the slots when coming back from the
 * material list.
 */
private void openCraft(boolean z) { if (z) { craftSlot = 0; firstSlotItem = -1; secondSlotItem = -1; } phase = 12; }

	/**
	 * Each slot is drawn only when it holds an index into materialTable. The slot cursor moves 81
	 * pixels per step.
	 */
	private void drawCombineScreen(Graphics graphics) { Draw.clearScreen(graphics, 0, 0, 240, 320, 3829182); animations[0].model.draw(graphics, 120, 160, false, false, 14); animations[0].model.draw(graphics, 120, 160 + (81 * craftSlot), false, false, 15); if (firstSlotItem >= 0) { Draw.drawOutlinedString(graphics, itemNames[materialTable[firstSlotItem][0]], 120, 43, Graphics.HCENTER | Graphics.TOP, 16777215, -1); } if (secondSlotItem >= 0) { Draw.drawOutlinedString(graphics, itemNames[materialTable[secondSlotItem][0]], 120, 124, Graphics.HCENTER | Graphics.TOP, 16777215, -1); } Draw.drawTwoStrings(graphics, "合成", "返回", 33, 315, 174, 16777215, -1); drawPopup(graphics); }

	/**
	 * An unordered pair of slots is matched against tonicTable columns 2 and 3 first, then against
	 * giftTable columns 3 and 4. The last five giftTable rows are never tried. giftRecipe is set
	 * only on a giftTable match, so the same return value indexes a different table depending on
	 * that flag. This method never clears giftRecipe. It returns -1 when neither table matches.
	 */
	private int findRecipeIndex() { for (int i = 0; i < tonicTable.length; i++) { if (tonicTable[i][2] == firstSlotItem && tonicTable[i][3] == secondSlotItem) { return i; } if (tonicTable[i][3] == firstSlotItem && tonicTable[i][2] == secondSlotItem) { return i; } } for (int i2 = 0; i2 < giftTable.length - 5; i2++) { if (giftTable[i2][3] == firstSlotItem && giftTable[i2][4] == secondSlotItem) { giftRecipe = true; return i2; } if (giftTable[i2][4] == firstSlotItem && giftTable[i2][3] == secondSlotItem) { giftRecipe = true; return i2; } } return -1; }

	/**
	 * battleState 14 to 19 each draw one battle sub-screen on top of the background and sprites.
	 * Only 20 falls through to the result screen. That screen shows babyImage full-screen when
	 * babyVisible is set, otherwise victory or defeat with the experience from modes 0 to 2.
	 */
	private void drawBattle(Graphics graphics) { if (battleBackground != null) { AnimationController.setAnimation(0, battleBackground); battleBackground.model.draw(graphics, 120, 160, false, false, battleBackground.state[0]); AnimationController.advanceFrame(battleBackground, -1, false); } drawSprites(graphics); switch (battleState) { case 14: drawUnitPanel(graphics, gameData.party.getStep(heroIndex)); return; case 15: battleMenu[0].model.draw(graphics, 120, 160, false, false, 0); battleMenu[0].model.draw(graphics, 120 + (commandCursor * 58), 160, false, false, 1); for (int i = 0; i < battleOptions.length; i++) { Draw.drawOutlinedString(graphics, battleOptions[i], 33 + (58 * i), 296, Graphics.HCENTER | Graphics.TOP, 16777215, -1); } return; case 16: drawUnitPanel(graphics, targetSide.getStep(targetCursor)); return; case 17: return; case 18: drawItemMenu(graphics); return; case 19: drawSkillMenu(graphics); return; case 20: break; default: return; } if (babyVisible) { if (babyImage != null) { graphics.drawImage(babyImage, 0, 0, Graphics.TOP | Graphics.LEFT); } } else { graphics.setColor(0); graphics.fillRect(0, 0, 240, 320); animations[0].model.draw(graphics, 120, 160, false, false, 33); Draw.drawOutlinedString(graphics, new StringBuffer().append("战斗").append(battleWon ? "胜利" : "失败").toString(), 120, 70, Graphics.HCENTER | Graphics.BOTTOM, 16777215, -1); Draw.drawOutlinedString(graphics, new StringBuffer().append("获得").append(getExperienceForMode(0)).append("武斗经验").toString(), 120, 100, Graphics.HCENTER | Graphics.TOP, 16777215, -1); Draw.drawOutlinedString(graphics, new StringBuffer().append("获得").append(getExperienceForMode(1)).append("文斗经验").toString(), 120, 130, Graphics.HCENTER | Graphics.TOP, 16777215, -1); Draw.drawOutlinedString(graphics, new StringBuffer().append("获得").append(getExperienceForMode(2)).append("魅力经验").toString(), 120, 160, Graphics.HCENTER | Graphics.TOP, 16777215, -1); if (levelUpText != null) { Draw.drawOutlinedString(graphics, levelUpText, 120, 190, Graphics.HCENTER | Graphics.TOP, 16777215, -1); } } }

	/**
	 * When no hero has an empty task left, every hero's actions are cleared and beginEnemyTurn runs
	 * instead of opening the selection.
	 */
	private void beginHeroSelect() { if (opponents.steps.isEmpty()) { endBattle(true); return; } int i; if (!isTaskEmpty(gameData.party.getStep(heroIndex))) { i = -1; for (int i3 = 0; i3 < gameData.party.steps.size(); i3++) { if (isTaskEmpty(gameData.party.getStep(i3))) { heroIndex = i3; i = heroIndex; break; } } } else { i = heroIndex; } if (i < 0) { for (int i2 = 0; i2 < gameData.party.steps.size(); i2++) { ((Step) gameData.party.steps.elementAt(i2)).orders.removeAllElements(); } enemyTurn = 0; beginEnemyTurn(); return; } gameData.party.getStep(heroIndex).selected = true; battleState = 14; }

/**
 * Both loops skip heroes whose task is not empty and wrap around the party. They always stop,
 * because beginHeroSelect only sets battleState 14 once the hero at heroIndex has an empty task,
 * so the search at worst comes back to that hero. Key bit 64 is ignored here. Bit 32 or 16
 * confirms the hero.
 */
private void moveHeroCursor(int i) { if ((gameKeys(i) & 4) != 0 || (gameKeys(i) & 1) != 0) { do { gameData.party.getStep(heroIndex).selected = false; heroIndex--; if (heroIndex < 0) { heroIndex = gameData.party.steps.size() - 1; } } while (!isTaskEmpty(gameData.party.getStep(heroIndex))); gameData.party.getStep(heroIndex).selected = true; } else if ((gameKeys(i) & 8) == 0 && (gameKeys(i) & 2) == 0) { if ((gameKeys(i) & 64) != 0 || ((gameKeys(i) & 32) == 0 && (gameKeys(i) & 16) == 0)) return; gameData.party.getStep(heroIndex).selected = false; openCommandBar(); } else { do { gameData.party.getStep(heroIndex).selected = false; heroIndex++; if (heroIndex > gameData.party.steps.size() - 1) { heroIndex = 0; } } while (!isTaskEmpty(gameData.party.getStep(heroIndex))); gameData.party.getStep(heroIndex).selected = true; } }

	/**
	 * commandCursor is the cursor over battleOptions and moves the highlight 58 pixels per option.
	 * The hero's earlier actions are dropped before a new one is picked.
	 */
	private void openCommandBar() { targetSide = null; commandCursor = 0; gameData.party.getStep(heroIndex).orders.removeAllElements(); battleState = 15; }

	/**
	 * After targetsAll every member of the party is marked selected. Otherwise only member 0 is
	 * marked, and targetCursor acts as the cursor.
	 */
	private void openTargetSelect(StepChain party) { targetSide = party; if (!targetsAll) { targetCursor = 0; targetSide.getStep(targetCursor).selected = true; } else { for (int i = 0; i < targetSide.steps.size(); i++) { targetSide.getStep(i).selected = true; } } battleState = 16; }

  /**
   * Target choice keys: move between living targets, go back, or confirm and queue the hero.
   */
  private void handleTargetKey(int key) {
    // Left/up (flag 0x4 or 0x1) moves the target cursor back and right/down (0x8 or 0x2) moves it
    // forward, both wrapping around targetSide. The loop only ever lands on a step whose
    // stats[9] (current health) is above zero.
    if ((gameKeys(key) & 0x4) != 0 || (gameKeys(key) & 0x1) != 0) {
      if (!this.targetsAll) {
        do {
          this.targetSide.getStep(this.targetCursor).selected = false;
          if (--this.targetCursor < 0)
            this.targetCursor = this.targetSide.steps.size() - 1;
        } while (this.targetSide.getStep(this.targetCursor).stats[9] <= 0);
        this.targetSide.getStep(this.targetCursor).selected = true;
      } 
    } else if ((gameKeys(key) & 0x8) != 0 || (gameKeys(key) & 0x2) != 0) {
      if (!this.targetsAll) {
        do {
          this.targetSide.getStep(this.targetCursor).selected = false;
          if (++this.targetCursor > this.targetSide.steps.size() - 1)
            this.targetCursor = 0;
        } while (this.targetSide.getStep(this.targetCursor).stats[9] <= 0);
        this.targetSide.getStep(this.targetCursor).selected = true;
      } 
    } else if ((gameKeys(key) & 0x40) != 0) {
      int i;
      for (i = 0; i < this.targetSide.steps.size(); i++)
        this.targetSide.getStep(i).selected = false; 
      switch (this.commandCursor) {
        case 0:
          openCommandBar();
          return;
        case 1:
          // orders holds the command at 0 and the skill or item id at 1; removing index 1 lets the
          // list screen append a new id.
          this.gameData.party.getStep(this.heroIndex).orders.removeElementAt(1);
          enterSkillMenu();
          return;
        case 2:
          this.gameData.party.getStep(this.heroIndex).orders.removeElementAt(1);
          enterItemMenu();
          return;
      } 
      return;
    } else if ((gameKeys(key) & 0x20) != 0 || (gameKeys(key) & 0x10) != 0) {
      Step step = this.gameData.party.getStep(this.heroIndex);
      // When targetsAll is set, the whole targetSide is queued as targets rather than just the
      // highlighted step.
      if (this.targetsAll) {
        int i;
        for (i = 0; i < this.targetSide.steps.size(); i++)
          step.orders.addElement(this.targetSide.getStep(i)); 
      } else {
        step.orders.addElement(this.targetSide.getStep(this.targetCursor));
      } 
      this.actingUnits.addElement(step);
      // Skill uses are charged on confirm, and only for gameData.party.leader. Its skills vector is
      // gameData.skills (set in enterSkillMenu), so the count at queue index 1 comes off that
      // shared table.
      if (this.commandCursor == 1 && step.equals(this.gameData.party.leader))
        CounterTable.subtractCount(this.gameData.skills, Draw.intAt(step.orders, 1), 1); 
      // Setting actionStage back to 0 makes updateUnit start the queued action at its first stage.
      startActing();
    } 
  }

  /**
   * Shows a unit's name, health bar and portrait in the bottom panel.
   */
  private void drawUnitPanel(Graphics graphics, Step step) {
    this.battleMenu[0].model.draw(graphics, 120, 160, false, false, 8);
    Draw.drawOutlinedString(graphics, step.label, 178, 266, Graphics.HCENTER | Graphics.TOP, 16777215, -1);
    Image image = this.battleImages[0];
    // Bar width is current over maximum health times the image width; 30 of 120 on an 80-pixel bar
    // draws 20 pixels.
    Draw.drawRegionClipped(graphics, image, 0, 0, step.stats[9] * this.battleImages[0].getWidth() / step.stats[10], this.battleImages[0].getHeight(), 0, 133, 295, Graphics.TOP | Graphics.LEFT);
    int iconIndex;
    // portraitFor with false returns 1, 2 or 3, the portrait entries of battleImages.
    if ((iconIndex = portraitFor(step.id, false)) >= 0)
      graphics.drawImage(this.battleImages[iconIndex], 0, 320, Graphics.BOTTOM | Graphics.LEFT); 
  }

  /**
   * Moves to the acting state; the head of actingUnits starts at stage 0.
   */
  private void startActing() {
    this.actionStage = 0;
    this.battleState = 17;
  }

  /**
   * Opens the battle tonic list; resetState replays the menu's opening animation.
   */
  private void enterItemMenu() {
    this.itemSelection = 0;
    this.scrollOffset = 0;
    // One ribbon position per tonic pair.
    setupScrollBar(192, 75, 61, getListByType(1).size() / 2);
    this.battleMenu[0].resetState();
    this.battleState = 18;
  }

  private void drawItemMenu(Graphics graphics) {
    AnimationController.setAnimation(0, this.battleMenu[0]);
    this.battleMenu[0].model.draw(graphics, 120, 160, false, false, this.battleMenu[0].state[0]);
    AnimationController.advanceFrame(this.battleMenu[0], 1, false);
    // The list appears only once the menu animation reports state[4] equal to 1.
    if (this.battleMenu[0].state[4] == 1)
      if (getListByType(1).isEmpty()) {
        Draw.drawOutlinedString(graphics, "无物品", 120, 160, Graphics.HCENTER | Graphics.BOTTOM, 16777215, -1);
      } else {
        int i;
        for (i = this.scrollOffset; i < this.scrollOffset + 4 && (i << 1) < getListByType(1).size(); i++) {
          Draw.drawOutlinedString(graphics, this.itemNames[getTableValue(1, Draw.intAt(getListByType(1), i << 1), 0)], 120, 74 + (i - this.scrollOffset) * 22, Graphics.HCENTER | Graphics.TOP, 16777215, -1);
        } 
        // The highlight moves 22 pixels per row.
        this.battleMenu[0].model.draw(graphics, 120, 160 + this.itemSelection * 22, false, false, 7);
        drawRibbonDot(graphics, this.gameImages[4], this.itemSelection + this.scrollOffset, 4);
        // The count is the odd slot of the pair. For example, row 1 with scrollOffset 2 reads
        // gameData.tonics[7].
        Draw.drawOutlinedString(graphics, "数量:" + Math.abs(Draw.intAt(this.gameData.tonics, (this.itemSelection + this.scrollOffset << 1) + 1)), 120, 162, Graphics.HCENTER | Graphics.TOP, 16777215, -1);
        drawList(graphics, this.textPage, 2, 15, 265, 25, 1, 16777215);
      }  
  }

  /**
   * Opens the battle skill list for the hero at heroIndex.
   */
  private void enterSkillMenu() {
    this.targetsAll = false;
    this.skillCursor = 0;
    this.scrollOffset = 0;
    // The player's skill list and gameData.skills become the same vector, so changes through either
    // one show in both.
    this.gameData.party.leader.skills = this.gameData.skills;
    // Sized from the hero's own list, which is gameData.skills only for the leader.
    setupScrollBar(192, 75, 61, this.gameData.party.getStep(this.heroIndex).skills.size() / 2);
    this.battleMenu[0].resetState();
    this.battleState = 19;
  }

  private void drawSkillMenu(Graphics graphics) {
    AnimationController.setAnimation(0, this.battleMenu[0]);
    this.battleMenu[0].model.draw(graphics, 120, 160, false, false, this.battleMenu[0].state[0]);
    AnimationController.advanceFrame(this.battleMenu[0], 1, false);
    // The list appears only once the menu animation reports state[4] equal to 1.
    if (this.battleMenu[0].state[4] == 1)
      if (this.gameData.party.getStep(this.heroIndex).skills.isEmpty()) {
        Draw.drawOutlinedString(graphics, "无技能", 120, 118, Graphics.HCENTER | Graphics.TOP, 16777215, -1);
      } else {
        int i;
        for (i = this.scrollOffset; i < this.scrollOffset + 4 && (i << 1) < this.gameData.party.getStep(this.heroIndex).skills.size(); i++) {
          Draw.drawOutlinedString(graphics, this.itemNames[getTableValue(3, Draw.intAt(this.gameData.party.getStep(this.heroIndex).skills, i << 1), 0)], 120, 74 + (i - this.scrollOffset) * 22, Graphics.HCENTER | Graphics.TOP, 16777215, -1);
        } 
        this.battleMenu[0].model.draw(graphics, 120, 160 + this.skillCursor * 22, false, false, 7);
        drawRibbonDot(graphics, this.gameImages[4], this.skillCursor + this.scrollOffset, 4);
        // Only the leader's skills have counts, so only the leader shows one.
        if (this.gameData.party.getStep(this.heroIndex).equals(this.gameData.party.leader))
          Draw.drawOutlinedString(graphics, "数量:" + Math.abs(Draw.intAt(this.gameData.party.leader.skills, (this.skillCursor + this.scrollOffset << 1) + 1)), 120, 162, Graphics.HCENTER | Graphics.TOP, 16777215, -1); 
        drawList(graphics, this.textPage, 2, 15, 265, 25, TEXT_SKILL, 16777215);
      }  
  }

  // Each of the three attributes uses three stats slots (value, experience, level);
  // slots 9 and 10 hold current and maximum health.
  private int addExperience(int amount) {
    // With autoBattle each round raises every attribute below 99 by one level. For example level 3
    // to 4 adds (16 + 4 - 1) * 2 = 38 maximum health, sets the value to 4 * 2 + 5 = 13 and the
    // experience to 100 * 19 = 1900. Health is refilled each time.
    if (this.autoBattle) {
      int i;
      for (i = this.lastDamage; i > 0; i--) {
        Step step = this.gameData.party.leader;
        for (int attr = 0; attr < 3; attr++) {
          if (step.stats[attr * 3 + 2] != 99) {
            step.stats[attr * 3 + 2] = step.stats[attr * 3 + 2] + 1;
            step.stats[10] = (step.stats[10] + (step.stats[attr * 3 + 2] * step.stats[attr * 3 + 2] + step.stats[attr * 3 + 2] - 1 << 1));
            step.stats[9] = step.stats[10];
            step.stats[attr * 3] = (step.stats[attr * 3 + 2] << 1) + 5;
            step.stats[attr * 3 + 1] = 100 * (step.stats[attr * 3 + 2] * step.stats[attr * 3 + 2] + step.stats[attr * 3 + 2] - 1);
          } 
        } 
      } 
      this.autoBattle = false;
      return 0;
    } 
    Step step;
    // An attribute at level 99 gains nothing.
    if ((step = this.gameData.party.leader).stats[this.battleKind * 3 + 2] == 99)
      return 0; 
    // The threshold for level n is 100 * (n * n + n - 1). From level 1 the next threshold is 500;
    // with 700 experience the level becomes 2, experience drops to 200, and the level-3 threshold
    // of 1100 stops the loop, returning 1.
    int nextLevel = step.stats[this.battleKind * 3 + 2] + 1, threshold = 100 * (nextLevel * nextLevel + nextLevel - 1);
    step.stats[this.battleKind * 3 + 1] = step.stats[this.battleKind * 3 + 1] + amount;
    if (step.stats[this.battleKind * 3 + 1] < threshold)
      return 0; 
    int levelsGained = 0;
    while (true) {
      step.stats[this.battleKind * 3 + 2] = step.stats[this.battleKind * 3 + 2] + 1;
      levelsGained++;
      step.stats[10] = (step.stats[10] + (step.stats[this.battleKind * 3 + 2] * step.stats[this.battleKind * 3 + 2] + step.stats[this.battleKind * 3 + 2] - 1 << 1));
      step.stats[9] = step.stats[10];
      step.stats[this.battleKind * 3] = (step.stats[this.battleKind * 3 + 2] << 1) + 5;
      if (step.stats[this.battleKind * 3 + 2] == 99) {
        // At level 99 the experience is pinned at the last threshold.
        step.stats[this.battleKind * 3 + 1] = threshold;
        break;
      } 
      step.stats[this.battleKind * 3 + 1] = step.stats[this.battleKind * 3 + 1] - threshold;
      nextLevel = step.stats[this.battleKind * 3 + 2] + 1;
      if ((threshold = 100 * (nextLevel * nextLevel + nextLevel - 1)) > step.stats[this.battleKind * 3 + 1])
        break; 
    } 
    return levelsGained;
  }

  // The unit's queue holds the action type at 0; skills and items keep their id at 1,
  // followed by the targets.
  private void updateUnit(Step unit) {
    Step step;
    int j, skillId, scope, itemId;
    // queue[0] selects the action type. actionStage is the stage within that action, and each call
    // advances at most one stage.
    switch (Draw.intAt(unit.orders, 0)) {
      // Command 0 is a plain attack. In kind 0 the attacker runs to the target; in kinds 1 and 2
      // it stays and sends an effect.
      case 0:
        switch (this.battleKind) {
          case 0:
            switch (this.actionStage) {
              case 0:
                ((Step)unit.orders.lastElement()).selected = false;
                step = (Step)unit.orders.lastElement();
                // The attacker stands 30 pixels on its own side of the target; a party unit at y
                // 256 attacking an enemy at y 144 stands at y 174.
                unit.x = step.x;
                unit.y = (unit.y > step.y) ? (step.y + 30) : (step.y - 30);
                unit.action = unit.actionFor(11, this.battleKind);
                this.actionStage++;
                return;
              case 1:
                step = (Step)unit.orders.lastElement();
                // attack runs on every frame, and for every hit box, that overlaps the target
                // during the swing.
                if (unit.hitBoxes != null && step.targetBox != null)
                  for (j = 0; j < unit.hitBoxes.length; j++) {
                    if (Draw.intersects(unit.x + unit.hitBoxes[j][0], unit.y + unit.hitBoxes[j][1], unit.hitBoxes[j][2], unit.hitBoxes[j][3], step.x + step.targetBox[0], step.y + step.targetBox[1], step.targetBox[2], step.targetBox[3]))
                      attack(unit, step); 
                  }  
                // When the swing animation ends, the attacker returns home and idles.
                if (unit.animation.state[4] == 1) {
                  unit.x = unit.homeX;
                  unit.y = unit.homeY;
                  unit.action = unit.actionFor(8, this.battleKind);
                  // actionDelay counts down 5 more calls before the turn can end.
                  this.actionDelay = 5;
                  this.actionStage++;
                } 
                return;
              case 2:
                // The unit leaves the queue once the delay is spent and only its command is left
                // in orders.
                if (this.actionDelay <= 0 && unit.orders.size() == 1) {
                  this.actingUnits.removeElement(unit);
                  this.actionStage = 0;
                  return;
                } 
                // When the target's animation ends it either returns to idle or, if it was
                // defeated, leaves the battle; a defeated leader ends the battle as a loss.
                if (unit.orders.size() > 1 && (step = (Step)unit.orders.lastElement()).animation.state[4] == 1) {
                  if (step.action != step.actionFor(15, this.battleKind)) {
                    step.action = step.actionFor(8, this.battleKind);
                  } else if (step.equals(this.gameData.party.leader)) {
                    endBattle(false);
                  } else {
                    StepChain chain;
                    // Steps taken from gameData.party are also added to fallenMembers before
                    // removal.
                    if (this.gameData.party.steps.contains(step)) {
                      this.fallenMembers.addStep(step);
                      chain = this.gameData.party;
                    } else {
                      chain = this.opponents.steps.contains(step) ? this.opponents : this.gameData.party;
                    } 
                    removeUnit(chain, step);
                  } 
                  unit.orders.removeElement(step);
                } 
                this.actionDelay--;
                return;
            } 
            return;
          case 1:
          case 2:
            break;
          default:
            return;
        } 
        switch (this.actionStage) {
          case 0:
            ((Step)unit.orders.lastElement()).selected = false;
            unit.action = unit.actionFor(11, this.battleKind);
            this.actionStage++;
            return;
          case 1:
            step = (Step)unit.orders.lastElement();
            // When the attacker's animation ends, effect 21 plays on the target.
            if (unit.animation.state[4] == 1) {
              unit.action = unit.actionFor(8, this.battleKind);
              step.playEffect(0, 21);
              this.actionStage++;
            } 
            return;
          case 2:
            step = (Step)unit.orders.lastElement();
            // Hits land while the target's effect hit boxes overlap its own box.
            if (step.hitBoxes != null && step.targetBox != null)
              for (j = 0; j < step.hitBoxes.length; j++) {
                if (Draw.intersects(step.x + step.hitBoxes[j][0], step.y + step.hitBoxes[j][1], step.hitBoxes[j][2], step.hitBoxes[j][3], step.x + step.targetBox[0], step.y + step.targetBox[1], step.targetBox[2], step.targetBox[3]))
                  attack(unit, step); 
              }  
            // effectId -1 means the effect has finished.
            if (step.effectId == -1) {
              this.actionDelay = 5;
              this.actionStage++;
            } 
            return;
          case 3:
            if (this.actionDelay <= 0 && unit.orders.size() == 1) {
              this.actingUnits.removeElement(unit);
              this.actionStage = 0;
              return;
            } 
            if (unit.orders.size() > 1 && (step = (Step)unit.orders.lastElement()).animation.state[4] == 1) {
              if (step.action != step.actionFor(15, this.battleKind)) {
                step.action = step.actionFor(8, this.battleKind);
              } else if (step.equals(this.gameData.party.leader)) {
                endBattle(false);
              } else {
                StepChain chain;
                if (this.gameData.party.steps.contains(step)) {
                  this.fallenMembers.addStep(step);
                  chain = this.gameData.party;
                } else {
                  chain = this.opponents.steps.contains(step) ? this.opponents : this.gameData.party;
                } 
                removeUnit(chain, step);
              } 
              unit.orders.removeElement(step);
            } 
            this.actionDelay--;
            return;
        } 
        return;
      case 3:
        // Flee: when the roll is at most 100 the battle exit loader starts at once.
        switch (this.actionStage) {
          case 0:
            if (Draw.randomBetween(1, 100) <= 100) {
              beginLoading(22, null);
              return;
            } 
            this.actionDelay = 5;
            this.actionStage++;
            return;
          case 1:
            if (this.actionDelay == 0) {
              this.actingUnits.removeElement(unit);
              this.actionStage = 0;
              return;
            } 
            this.actionDelay--;
            return;
        } 
        return;
      case 1:
        // orders holds the command at 0, the skill row at 1 and the targets from 2.
        skillId = Draw.intAt(unit.orders, 1);
        scope = this.skillTable[skillId][2];
        switch (this.actionStage) {
          case 0:
            // A single-target skill plays its effect on the target; an area skill plays it on the
            // user and clears every target highlight.
            if (scope == 0) {
              ((Step)unit.orders.lastElement()).selected = false;
              if (skillId == 13)
                unit.returnPending = false; 
              ((Step)unit.orders.lastElement()).playEffect(this.skillTable[skillId][2], this.skillTable[skillId][6]);
            } else {
              int n;
              for (n = 2; n < unit.orders.size(); n++) {
                Step target = (Step)unit.orders.elementAt(n);
                target.selected = false;
              } 
              unit.playEffect(this.skillTable[skillId][2], this.skillTable[skillId][6]);
            } 
            unit.action = unit.actionFor(12, this.battleKind);
            this.actionStage++;
            return;
          case 1:
            if (scope == 0) {
              step = (Step)unit.orders.lastElement();
              if (step.hitBoxes != null && step.targetBox != null)
                for (int n = 0; n < step.hitBoxes.length; n++) {
                  if (Draw.intersects(step.x + step.hitBoxes[n][0], step.y + step.hitBoxes[n][1], step.hitBoxes[n][2], step.hitBoxes[n][3], step.x + step.targetBox[0], step.y + step.targetBox[1], step.targetBox[2], step.targetBox[3]))
                    attack(unit, step); 
                }  
            } else {
              int n;
              for (n = 2; n < unit.orders.size(); n++) {
                Step target = (Step)unit.orders.elementAt(n);
                if (unit.hitBoxes != null && target.targetBox != null)
                  for (int hit = 0; hit < unit.hitBoxes.length; hit++) {
                    // An area target is hit while its box overlaps the screen, once per hit box of
                    // the user per frame.
                    if (Draw.intersects(0, 0, 240, 320, target.x + target.targetBox[0], target.y + target.targetBox[1], target.targetBox[2], target.targetBox[3]))
                      attack(unit, target); 
                  }  
              } 
            } 
            // The stage ends when the effect has finished, once the user is back in idle or
            // returnPending is cleared.
            if (unit.action == unit.actionFor(8, this.battleKind) || !unit.returnPending) {
              if (scope == 0) {
                if (((Step)unit.orders.lastElement()).effectId == -1) {
                  this.actionDelay = 5;
                  if (!unit.returnPending)
                    unit.returnPending = true; 
                  this.actionStage++;
                } 
              } else if (unit.effectId == -1) {
                this.actionDelay = 5;
                this.actionStage++;
              } 
            } 
            if (unit.animation.state[4] == 1)
              unit.action = unit.actionFor(8, this.battleKind); 
            return;
          case 2:
            // The skill user leaves once the delay is spent and only the command and skill remain
            // in orders.
            if (this.actionDelay <= 0 && unit.orders.size() == 2) {
              this.actingUnits.removeElement(unit);
              this.actionStage = 0;
              return;
            } 
            for (j = 2; j < unit.orders.size(); j++) {
              Step target = (Step)unit.orders.elementAt(j);
              if (target.animation.state[4] == 1) {
                if (target.action != target.actionFor(15, this.battleKind)) {
                  target.action = target.actionFor(8, this.battleKind);
                } else if (target.equals(this.gameData.party.leader)) {
                  endBattle(false);
                } else {
                  StepChain chain;
                  if (this.gameData.party.steps.contains(target)) {
                    this.fallenMembers.addStep(target);
                    chain = this.gameData.party;
                  } else {
                    chain = this.opponents.steps.contains(target) ? this.opponents : this.gameData.party;
                  } 
                  removeUnit(chain, target);
                } 
                unit.orders.removeElementAt(j);
              } 
            } 
            this.actionDelay--;
            return;
        } 
        return;
      case 2:
        break;
      default:
        return;
    } 
    // Command 2 is a tonic: effect 1 plays on the target while the user plays action 13.
    switch (this.actionStage) {
      case 0:
        ((Step)unit.orders.lastElement()).selected = false;
        ((Step)unit.orders.lastElement()).playEffect(0, 1);
        unit.action = unit.actionFor(13, this.battleKind);
        this.actionStage++;
        return;
      case 1:
        step = (Step)unit.orders.lastElement();
        if (step.hitBoxes != null)
          for (j = 0; j < step.hitBoxes.length; j++) {
            if (Draw.intersects(step.x + step.hitBoxes[j][0], step.y + step.hitBoxes[j][1], step.hitBoxes[j][2], step.hitBoxes[j][3], step.x + step.targetBox[0], step.y + step.targetBox[1], step.targetBox[2], step.targetBox[3]))
              attack(unit, step); 
          }  
        // An item target leaves the queue once the user is back in action 8 and the target's
        // effectId is -1.
        if (unit.action == unit.actionFor(8, this.battleKind) && ((Step)unit.orders.lastElement()).effectId == -1) {
          unit.orders.removeElement(unit.orders.lastElement());
          this.actionDelay = 5;
          this.actionStage++;
        } 
        if (unit.animation.state[4] == 1)
          unit.action = unit.actionFor(8, this.battleKind); 
        return;
      case 2:
        if (this.actionDelay <= 0 && unit.orders.size() == 2) {
          // The tonic is taken from stock only when the action finishes.
          itemId = Draw.intAt(unit.orders, 1);
          CounterTable.subtractCount(this.gameData.tonics, itemId, 1);
          this.actingUnits.removeElement(unit);
          this.actionStage = 0;
          return;
        } 
        this.actionDelay--;
        return;
    } 
  }

   /**
    * Records the outcome; a win prepares the result screen, a loss offers the revive purchase.
    */
   private void endBattle(boolean won) {
      this.battleWon = won;
      if(this.battleWon) {
         // The baby image is loaded on the first win of kind 2 only. Later wins keep whatever
         // image is cached in babyImage.
         if(this.battleKind == 2) {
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

            this.babyTime = 40;
         }

         // Returns the number of levels gained, not an old level.
         int oldLevel = this.addExperience(this.experience);
         this.levelUpText = oldLevel > 0?"\u7b49\u7ea7\u63d0\u5347" + oldLevel:null;
         this.battleState = 20;
         return;
      }

      // soundNames[12] is the prompt for purchase 6, the revive.
      this.audio.show(GameMidlet.instance, this.soundNames[12], 6, false);
   }

   private int getExperienceForMode(int mode) {
      // Experience is reported only for the side matching battleKind; every other mode gets 0.
      return this.battleKind == mode?this.experience:0;
   }

   /**
    * Clears every opponent's orders and moves to state 21, where one opponent is queued per frame.
    */
   private void beginEnemyTurn() {
      for(int i = 0; i < this.opponents.steps.size(); ++i) {
         this.opponents.getStep(i).orders.removeAllElements();
      }

      this.battleState = 21;
   }

   private void queueEnemyAction(Step step) {
      // Only a step without orders this round is queued.
      if(isTaskEmpty(step)) {
         // With skills, a roll above 40 picks a skill, so about three times in five.
         if(!step.skills.isEmpty() && Draw.randomBetween(1, 100) > 40) {
            step.orders.addElement(String.valueOf(1));
            // skills holds flat pairs. A random pair number is doubled to land on the first
            // element of the pair. For example, size 6 gives pair 0..2, so index 0, 2 or 4.
            int actionId = Draw.intAt(step.skills, Draw.randomBetween(0, (step.skills.size() >> 1) - 1) << 1);
            step.orders.addElement(String.valueOf(actionId));
            // skillTable[action][2] == 0 picks one target; otherwise every candidate is added.
            // Column 3 picks the side: 0 means shown steps of the party, anything else means
            // opponents steps.
            if(this.skillTable[actionId][2] == 0) {
               if(this.skillTable[actionId][3] == 0) {
                  step.orders.addElement(this.gameData.party.getStep(pickRandomIndex(this.gameData.party)));
               } else {
                  step.orders.addElement(this.opponents.getStep(Draw.randomBetween(0, this.opponents.steps.size() - 1)));
               }
            } else if(this.skillTable[actionId][3] == 0) {
               for(int i = 0; i < this.gameData.party.steps.size(); ++i) {
                  if(this.gameData.party.getStep(i).shown) {
                     step.orders.addElement(this.gameData.party.getStep(i));
                  }
               }
            } else {
               for(int index = 0; index < this.opponents.steps.size(); ++index) {
                  step.orders.addElement(this.opponents.getStep(index));
               }
            }
         } else {
            // Action type "0" is a plain attack on one random shown party step.
            step.orders.addElement(String.valueOf(0));
            step.orders.addElement(this.gameData.party.getStep(pickRandomIndex(this.gameData.party)));
         }

         this.actingUnits.addElement(step);
      }

   }

   /**
    * At least one step in the chain must be shown, or this loop never ends.
    */
   private static int pickRandomIndex(StepChain chain) {
      int index;
      for(index = Draw.randomBetween(0, chain.steps.size() - 1); !chain.getStep(index).shown; index = Draw.randomBetween(0, chain.steps.size() - 1)) {
         ;
      }

      return index;
   }

   /**
    * Lists flowers with their class icons and the stats of the one under the cursor.
    */
   private void paintFlowerBook(Graphics graphics) {
      Draw.clearScreen(graphics, 0, 0, 240, 320, 3829182);
      this.animations[0].model.draw(graphics, 120, 160, false, false, 16);
      this.animations[0].model.draw(graphics, 120, 160 + this.bookCursor * 35, false, false, 17);

      for(int row = this.scrollOffset; row < this.scrollOffset + 4 && row << 1 < this.gameData.flowers.size(); ++row) {
         Draw.drawOutlinedString(graphics, Draw.intAt(this.gameData.flowers, row << 1) < 0?"\uff1f\uff1f\uff1f":this.itemNames[this.actorStats[Draw.intAt(this.gameData.flowers, row << 1)][0]], 90, 50 + (row - this.scrollOffset) * 35, Graphics.HCENTER | Graphics.TOP, 0, -1);
         // The second value of each pair is a class name; its position in classNames picks icon
         // cell 3 + position, 33 pixels wide, so position 1 starts at x 132.
         String className = this.gameData.flowers.elementAt((row << 1) + 1).toString();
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
            Draw.drawRegionClipped(graphics, this.gameImages[5], (classIndex + 3) * 33, 0, 33, this.gameImages[5].getHeight(), 0, 200, 51 + (row - this.scrollOffset) * 35, Graphics.TOP | Graphics.RIGHT);
         }
      }

      Draw.drawOutlinedString(graphics, "\u82b1\u540d\u518c", 120, 14, Graphics.HCENTER | Graphics.TOP, 0, -1);
      // Stats are shown only for a met flower.
      if(this.bookCursor + this.scrollOffset << 1 < this.gameData.flowers.size() && Draw.intAt(this.gameData.flowers, this.bookCursor + this.scrollOffset << 1) >= 0) {
         graphics.setColor(16777215);
         Draw.drawOutlinedString(graphics, "" + this.actorStats[Draw.intAt(this.gameData.flowers, this.bookCursor + this.scrollOffset << 1)][13], 70, 200, Graphics.TOP | Graphics.LEFT, 16777215, -1);
         Draw.drawOutlinedString(graphics, "" + this.actorStats[Draw.intAt(this.gameData.flowers, this.bookCursor + this.scrollOffset << 1)][7], 70, 222, Graphics.TOP | Graphics.LEFT, 16777215, -1);
         Draw.drawOutlinedString(graphics, "" + this.actorStats[Draw.intAt(this.gameData.flowers, this.bookCursor + this.scrollOffset << 1)][9], 70, 244, Graphics.TOP | Graphics.LEFT, 16777215, -1);
         Draw.drawOutlinedString(graphics, "" + this.actorStats[Draw.intAt(this.gameData.flowers, this.bookCursor + this.scrollOffset << 1)][11], 70, 266, Graphics.TOP | Graphics.LEFT, 16777215, -1);
      }

      // The ribbon shows only beyond seven rows.
      this.drawRibbonDot(graphics, this.gameImages[4], this.bookCursor + this.scrollOffset, 7);
      Draw.drawTwoStrings(graphics, "\u4e34\u5e78", "\u8fd4\u56de", 33, 315, 174, 16777215, -1);
   }

   /**
    * Draws the story scroll and types its text.
    */
   private void paintTextScroll(Graphics graphics) {
      Draw.clearScreen(graphics, 0, 0, 240, 320, 3829182);
      AnimationController.setAnimation(0, this.animations[2]);
      this.animations[2].model.draw(graphics, 120, 160, false, false, this.animations[2].state[0]);
      AnimationController.advanceFrame(this.animations[2], 1, false);
      // The text appears after the backdrop animation reports state[4] equal to 1.
      if(this.animations[2].state[4] == 1) {
         if(this.overlayImage != null) {
            graphics.drawImage(this.overlayImage, 120, 109, Graphics.HCENTER | Graphics.VCENTER);
         }

         graphics.setColor(this.dialogColor);
         // currentLine is the number of revealed lines and revealedChars the characters shown on
         // the last one. Earlier lines are drawn whole, 24 px apart.
         for(int line = this.scrollOffset; line < this.scrollOffset + this.linesPerPage && line <= this.textLines.size() - 1 && line - this.scrollOffset < this.currentLine; ++line) {
            String text;
            if(line < this.scrollOffset + this.currentLine - 1) {
               text = this.textLines.elementAt(line).toString();
            } else {
               text = this.textLines.elementAt(line).toString().substring(0, this.revealedChars);
            }

            // '<' switches to red and '>' back to white; neither is drawn
            for(int i = 0; i < text.length(); ++i) {
               if(text.charAt(i) == '<') {
                  graphics.setColor(16711680);
               } else if(text.charAt(i) == '>') {
                  graphics.setColor(16777215);
               } else {
                  graphics.drawChar(text.charAt(i), this.dialogX + GameFonts.DEFAULT_FONT.substringWidth(text, 0, i), this.dialogY + (line - this.scrollOffset) * 24, Graphics.TOP | Graphics.LEFT);
               }
            }
         }

         // reveal the last visible line one character at a time, then the next line
         if(this.revealedChars < this.textLines.elementAt(this.scrollOffset + this.currentLine - 1).toString().length()) {
            // One character every four frames: the timer goes 3, 2, 1, 0, then a character is
            // added and it resets to 3.
            if(this.charDelay == 0) {
               ++this.revealedChars;
               this.charDelay = 3;
               return;
            }

            --this.charDelay;
            return;
         }

         // linesOnPage is the number of lines to reveal; the next line starts with one character.
         if(this.currentLine < this.linesOnPage) {
            this.revealedChars = 1;
            ++this.currentLine;
         }
      }

   }

   /**
    * Draws ten attribute lines from listOffset, 25 pixels apart.
    */
   private void drawAttributes(Graphics graphics) {
      Draw.clearScreen(graphics, 0, 0, 240, 320, 3829182);
      this.animations[0].model.draw(graphics, 120, 160, false, false, 4);

      for(int row = this.listOffset; row < this.listOffset + 10; ++row) {
         if(row < this.textPage.size()) {
            Draw.drawOutlinedString(graphics, this.textPage.elementAt(row).toString(), 20, 44 + (row - this.listOffset) * 25, Graphics.TOP | Graphics.LEFT, 0, -1);
         }
      }

      this.drawRibbonDot(graphics, this.gameImages[4], this.pageIndex, 1);
      Draw.drawTwoStrings(graphics, null, "\u8fd4\u56de", 33, 315, 174, 16777215, -1);
   }

   /**
    * Opens the quest list with the cursor on the first quest.
    */
   private void openQuestPage() {
      this.questCursor = 0;
      this.scrollOffset = 0;
      this.listOffset = 0;
      // There is one ribbon position per quest pair.
      this.setupScrollBar(223, 49, 100, this.gameData.quests.size() >> 1);
      this.phase = 27;
   }

   /**
    * Lists the quests and the description of the one under the cursor.
    */
   private void drawQuestPage(Graphics graphics) {
      Draw.clearScreen(graphics, 0, 0, 240, 320, 3829182);
      this.animations[0].model.draw(graphics, 120, 160, false, false, 12);
      this.animations[0].model.draw(graphics, 120, 160 + this.questCursor * 35, false, false, 13);
      if(!this.gameData.quests.isEmpty()) {
         for(int row = this.scrollOffset; row < this.scrollOffset + 4 && row << 1 < this.gameData.quests.size(); ++row) {
            int configIndex = Draw.intAt(this.gameData.quests, row << 1);
            Draw.drawOutlinedString(graphics, this.itemNames[this.questTable[configIndex][0]], 120, 50 + (row - this.scrollOffset) * 35, Graphics.HCENTER | Graphics.TOP, 0, -1);
         }
      }

      if(this.textPage != null) {
         // Arrows show when the description has earlier or later lines.
         if(this.listOffset > 0) {
            this.animations[1].model.draw(graphics, 18, 282, false, false, this.animations[1].state[0]);
         }

         if(this.textPage.size() > 4 && this.listOffset + 4 < this.textPage.size()) {
            this.animations[1].model.draw(graphics, 222, 282, true, false, this.animations[1].state[0]);
         }

         AnimationController.advanceFrame(this.animations[1], -1, false);
      }

      this.drawRibbonDot(graphics, this.gameImages[4], this.questCursor + this.scrollOffset, 4);
      this.drawList(graphics, this.textPage, 4, 15, 198, 18, TEXT_QUEST, 16777215);
      Draw.drawTwoStrings(graphics, null, "\u8fd4\u56de", 33, 315, 174, 16777215, -1);
   }

   /**
    * Loads the splash images once; a failed load leaves later entries null.
    */
   private void startSplash() {
      if(this.splashImages == null) {
         this.splashImages = new Image[this.loadingImageNames.length];

         try {
            for(int i = 0; i < this.splashImages.length; ++i) {
               this.splashImages[i] = ResourceCache.loadImage("/" + this.loadingImageNames[i]);
            }
         } catch (IOException e) {
            e.printStackTrace();
         }

         this.splashTime = 0;
      }

      this.phase = 1;
   }

   private void drawSplash(Graphics graphics) {
      // The splash stays for 21 paints (splashTime 0..20), then its images are released before
      // moving on.
      if(this.splashTime <= 20) {
         graphics.setColor(255, 144, 0);
         graphics.fillRect(0, 0, 240, 320);
         Draw.drawRegionClipped(graphics, this.splashImages[0], 0, 0, this.splashImages[0].getWidth(), this.splashImages[0].getHeight(), 0, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
      } else {
         for(int i = 0; i < this.splashImages.length; ++i) {
            ResourceCache.unloadImage("/" + this.loadingImageNames[i]);
         }

         this.splashImages = null;
         this.beginLoading(4, null);
      }

      ++this.splashTime;
   }

   /**
    * Shows the title with the first entry selected and hasSave refreshed from record 2.
    */
   private void openTitle() {
      this.titleCursor = 0;
      this.menuFiles[0].resetState();
      this.hasSave = Storage.exists(2);
      this.phase = 4;
      this.music.play(-1);
   }

   /**
    * Title keys: left and right move over seven entries with wrap-around; confirm runs the entry.
    */
   private void handleTitleKey(int key) {
      if((gameKeys(key) & 1) != 0) {
         --this.titleCursor;
         if(this.titleCursor < 0) {
            this.titleCursor = this.mainMenuNames.length - 1;
         }
      } else if((gameKeys(key) & 2) != 0) {
         ++this.titleCursor;
         if(this.titleCursor >= this.mainMenuNames.length) {
            this.titleCursor = 0;
         }
      } else if((gameKeys(key) & 32) != 0 || (gameKeys(key) & 16) != 0) {
         switch(this.titleCursor) {
         case 0:
            // A new game: continuing false makes loadGame build fresh state and start script 9000.
            this.continuing = false;
            this.changingStage = false;
            this.beginLoading(8, null);
            return;
         case 1:
            // Entry 1 acts only when a save exists; drawTitle greys it otherwise. continuing
            // tells message 8 which entry opened it.
            if(this.hasSave) {
               this.continuing = true;
               this.changingStage = false;
               this.beginLoading(8, null);
               return;
            }

            return;
         case 2:
            // Opens a platform request, then stops the music and exits.
            try {
               GameMidlet.instance.platformRequest("http://www.studio.example");
            } catch (Exception e) {
               e.printStackTrace();
            }

            this.music.stop();
            exitApp();
            return;
         case 3:
            // This seeds the on/off highlight drawn by drawTitleSound; any non-zero code selects the
            // right option.
            this.dialogChoice = this.music.getEnabledCode();
            this.phase = 5;
            return;
         case 4:
            // Entry 4 shows the intro and key help, entry 5 the version text.
            this.openHelp(true);
            return;
         case 5:
            this.openHelp(false);
            return;
         case 6:
            exitApp();
         }
      }

   }

   /**
    * Draws the cover, the selected entry name at the bottom, and arrows on both sides.
    */
   private void drawTitle(Graphics graphics) {
      graphics.drawImage(this.bigImage, 0, 0, Graphics.TOP | Graphics.LEFT);
      Draw.drawOutlinedString(graphics, this.mainMenuNames[this.titleCursor], 120, 310, Graphics.HCENTER | Graphics.BOTTOM, this.titleCursor == 1 && !this.hasSave?8947848:16777215, 0);
      // The arrows are placed from the width of entry 2, so they stay put whatever entry is
      // selected.
      int textWidth = GameFonts.DEFAULT_FONT.stringWidth(this.mainMenuNames[2]);
      AnimationController.setAnimation(0, this.menuFiles[0]);

      for(int i = 0; i < 2; ++i) {
         // The first arrow is drawn mirrored.
         this.menuFiles[0].model.draw(graphics, 120 + (i == 0?-(textWidth / 2 + 10):textWidth / 2 + 10), 303, i != 1, false, this.menuFiles[0].state[0]);
      }

      AnimationController.advanceFrame(this.menuFiles[0], -1, false);
   }

   private void drawTitleSound(Graphics graphics) {
      Draw.clearScreen(graphics, 0, 0, 240, 320, 3829182);
      this.menuFiles[0].model.draw(graphics, 120, 160, false, false, 0);
      this.menuFiles[0].model.draw(graphics, 120 + (this.dialogChoice == 0?0:35), 160, false, false, 1);
      Draw.drawOutlinedString(graphics, "\u58f0\u97f3", 77, 109, Graphics.HCENTER | Graphics.TOP, 0, -1);
      Draw.drawOutlinedString(graphics, "\u5f00", 145, 109, Graphics.HCENTER | Graphics.TOP, 0, -1);
      Draw.drawOutlinedString(graphics, "\u5173", 180, 109, Graphics.HCENTER | Graphics.TOP, 0, -1);
      Draw.drawTwoStrings(graphics, "\u786e\u5b9a", null, 33, 315, 174, 16777215, -1);
   }

   /**
    * true shows the intro, false the version text; nine lines per page.
    */
   private void openHelp(boolean showingHelp) {
      this.showingHelp = showingHelp;
      this.listOffset = 0;
      if(this.showingHelp) {
         this.textPage = this.buildDialogText(TEXT_INTRO, -1, 190);
      } else {
         this.textPage = this.buildDialogText(TEXT_ABOUT, -1, 190);
      }

      this.pageIndex = 0;
      this.pageCount = this.textPage.size() % 9 == 0?this.textPage.size() / 9:this.textPage.size() / 9 + 1;
      this.setupScrollBar(223, 49, 209, this.pageCount);
      this.phase = 6;
   }

   /**
    * Draws the title help pages with the selected entry as heading.
    */
   private void drawHelpPages(Graphics graphics) {
      Draw.clearScreen(graphics, 0, 0, 240, 320, 3829182);
      this.menuFiles[0].model.draw(graphics, 120, 160, false, false, 2);
      Draw.drawOutlinedString(graphics, this.mainMenuNames[this.titleCursor], 120, 14, Graphics.HCENTER | Graphics.TOP, 0, -1);
      this.drawList(graphics, this.textPage, 9, 18, 50, 25, TEXT_HELP, 16777215);
      // Uses the dot from images, loaded by loadTitle, because gameImages is released on the
      // title.
      this.drawRibbonDot(graphics, this.images[0], this.pageIndex, 1);
      Draw.drawTwoStrings(graphics, null, "\u8fd4\u56de", 33, 315, 174, 16777215, -1);
   }

   /**
    * Ends the application; a state change refusal is ignored.
    */
   private static void exitApp() {
      try {
         GameMidlet.instance.destroyApp(true);
         GameMidlet.instance.notifyDestroyed();
      } catch (MIDletStateChangeException e) {
         ;
      }

   }

   /**
    * Applies one hit or heal from attacker to target and shows the number.
    */
   private void attack(Step attacker, Step target) {
      switch(Draw.intAt(attacker.orders, 0)) {
      // Plain attacks and damaging skills (column 4 is 0) play the hurt reaction 14 on the target.
      case 0:
         target.action = target.actionFor(14, this.battleKind);
         break;
      case 1:
         int itemId = Draw.intAt(attacker.orders, 1);
         if(this.skillTable[itemId][4] == 0) {
            target.action = target.actionFor(14, this.battleKind);
         }
      }

      // negative damage heals the target
      long damage = 0L;
      switch(Draw.intAt(attacker.orders, 0)) {
      case 0:
         // The attack stat is chosen by battleKind, with three stats per winner value.
         damage = attacker.stats[this.battleKind * 3];
         target.showPopup(this.gameImages[1], "-" + damage, "0123456789+-");
         break;
      case 1:
         int itemId = Draw.intAt(attacker.orders, 1);
         if(this.skillTable[itemId][4] == 0) {
            // A skill scales the attacker's stat by column 5 percent; 40 with 150 gives 60.
            damage = attacker.stats[this.battleKind * 3] * this.skillTable[itemId][5] / 100;
            target.showPopup(this.gameImages[1], "-" + damage, "0123456789+-");
         } else {
            // A healing skill restores column 5 percent of the target's maximum; 25 percent of 200
            // gives 50.
            long heal = target.stats[10] * this.skillTable[itemId][5] / 100;
            target.showPopup(this.gameImages[1], "+" + heal, "0123456789+-");
            damage = -heal;
         }
         break;
      case 2:
         // A tonic restores column 4 of its row.
         long heal = this.tonicTable[Draw.intAt(attacker.orders, 1)][4];
         target.showPopup(this.gameImages[1], "+" + heal, "0123456789+-");
         damage = -heal;
         break;
      default:
         target.showPopup(this.gameImages[1], "-" + damage, "0123456789+-");
      }

      target.stats[9] -= damage;
      // At or below 0 the target is defeated; healing above the maximum is clamped to it.
      if(target.stats[9] <= 0) {
         this.onDefeated(target);
      } else if(target.stats[9] > target.stats[10]) {
         target.stats[9] = target.stats[10];
      }

      // members holds id/value pairs. The entry after this step's id is updated with the new
      // stats[9] for party steps other than party.leader.
      if(this.gameData.party.steps.contains(target) && !target.equals(this.gameData.party.leader)) {
         int elem = pairIndex(this.gameData.members, target.id);
         this.gameData.members.setElementAt(String.valueOf(target.stats[9]), elem + 1);
      }

   }

   /**
    * Marks the step defeated; only opponents give experience and quest progress.
    */
   private void onDefeated(Step target) {
      target.stats[9] = 0;
      target.action = target.actionFor(15, this.battleKind);
      if(this.opponents.steps.contains(target)) {
         // Only defeats on the opponents' side grant experience and advance quest counters.
         this.experience += target.level * this.expMultiplier;

         // quests holds pairs; the even element is a questTable index. A counter rises when
         // column 12 is 0 and column 13 matches the opponent sprite's id.
         for(int i = 0; i < this.gameData.quests.size(); i += 2) {
            int idx = Draw.intAt(this.gameData.quests, i);
            // Matches on the map sprite that started the battle, not on the defeated step.
            if(this.questTable[idx][12] == 0 && this.opponentSprite.id == this.questTable[idx][13]) {
               ++this.questCounters[idx];
            }
         }
      }

   }

   /**
    * An empty orders list means the step has not chosen an action this round.
    */
   private static boolean isTaskEmpty(Step step) {
      if(step.orders.isEmpty()) {
         return true;
      }

      return false;
   }

   /**
    * Resets the list cursor, scroll and description, and sizes the ribbon to the number of pairs.
    */
   private void showCategory(int mode) {
      this.itemCursor = 0;
      this.scrollOffset = 0;
      this.listOffset = 0;
      this.setupScrollBar(223, 49, 100, this.getListByType(mode).size() >> 1);
   }

   /**
    * 0 materials, 1 tonics, 2 gifts, 3 skills; each vector holds (row, count) string pairs. Other
    * values return null.
    */
   private Vector getListByType(int type) {
      switch(type) {
      case 0:
         return this.gameData.materials;
      case 1:
         return this.gameData.tonics;
      case 2:
         return this.gameData.gifts;
      case 3:
         return this.gameData.skills;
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
      // -1 % 2 is -1, so a missing key ends the loop. For pairs ["5", "3", "3", "1"] and key 3 the
      // first match is at 1, a value, and the search then finds 2.
      while(index % 2 == 1) {
         index = pairs.indexOf(String.valueOf(key), index + 1);
      }
      return index;
   }

   /**
    * Same category numbers as getListByType; other pages give -1.
    */
   private int getTableValue(int page, int index, int field) {
      switch(page) {
      case 0:
         return this.materialTable[index][field];
      case 1:
         return this.tonicTable[index][field];
      case 2:
         return this.giftTable[index][field];
      case 3:
         return this.skillTable[index][field];
      default:
         return -1;
      }
   }

   /**
    * Stores the ribbon geometry that drawRibbonDot reads: x, top, travel length and number of
    * positions.
    */
   private void setupScrollBar(int y, int scrollState, int rowHeight, int stepCount) {
      this.ribbonX = y;
      this.ribbonTop = scrollState;
      this.ribbonLength = rowHeight;
      this.ribbonSteps = stepCount;
      if(stepCount == 0) {
         return;
      }

   }

   /**
    * Draws and advances the band fade on the map.
    */
   private void paintFade(Graphics graphics) {
      // fadeBands black bands are drawn 20 px apart, each fadeHeight px tall. Fading in grows them
      // to 20 so they meet; fading out shrinks them to 0 and then clears fadeBands so nothing is
      // drawn.
      if (this.fadeBands == 0) {
         return;
      }

      graphics.setColor(0);
      // Sixteen bands 20 pixels apart cover the 320-pixel screen.
      for (int i = 0; i < this.fadeBands; i++) {
         graphics.fillRect(0, i * 20, 240, this.fadeHeight);
      }

      if (this.fadingIn && ++this.fadeHeight >= 20) {
         this.fadingIn = false;
      }

      if (this.fadingOut && --this.fadeHeight <= 0) {
         this.fadingOut = false;
         this.fadeBands = 0;
      }
   }

   /**
    * Draws the scroll dot for position index; flags is the number of rows visible, and the dot is
    * skipped when all positions fit.
    */
   private void drawRibbonDot(Graphics g, Image dot, int index, int flags) {
      if (this.ribbonSteps <= flags) {
         return;
      }

      // The dot travels evenly over the length; top 49, length 209, 5 positions and index 2 give y
      // 49 + 104 = 153.
      g.drawImage(dot, this.ribbonX,
            this.ribbonTop + index * this.ribbonLength / (this.ribbonSteps - 1),
            Graphics.HCENTER | Graphics.TOP);
   }

	
	/**
	 * Opens the popup; empty or null text closes it instead. The text is wrapped to 120 pixels.
	 */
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
	private void handleDialogKey(int keyCode) throws IOException {
		// Confirm is ignored in kind-1 dialogs and back is ignored in kind-0 dialogs, matching the
		// soft labels that drawPopup hides.
		if((gameKeys(keyCode) & 0x20) != 0 || (gameKeys(keyCode) & 0x10) != 0){
			if(dialogKind ==1) return;
			
			switch(dialogAction) {
			// 进入世界地图
			case 1:
				// Leaving for the world map drops the stage so the next town loads fresh.
				layoutRow = -2;
				mapLayout = null;
				if(backdrop != null){
					backdrop.clear();
					backdrop = null;
				}
				if(sprites != null){
					for(int i = 0;i < sprites.length;i++)
						sprites[i].release();
					sprites = null;
				}
				if(blockers != null)
					blockers = null;
				if(mapObjects != null)
					mapObjects.removeAllElements();
				// Time is added from the current currentStage row before anything else changes
				// that index.
				addTime(stageTable[currentStage][1]);
				background = ResourceCache.loadImage("/worldMap.png");
				// Each town takes two entries of townPositions, so the ten entries give five towns.
				towns = new WorldMapEffect[townPositions.length / 2];
				for(int i = 0;i < towns.length;i++)
					towns[i] = new WorldMapEffect(townPositions[2 * i], townPositions[2 * i + 1], i);
				// gameData.town must be below towns.length (5 here), or this throws.
				towns[gameData.town].active = true;
				phase = 9;
				break;
			case 2:
				craftSlot = 0;
				break;
			default:
				break;
			}
			dialogLines = null;
		}else if((gameKeys(keyCode) & 0x40) != 0){
			if(dialogKind ==0) return;
			dialogLines = null;
		}
	}
	// 绘制对话框
	private void drawPopup(Graphics g) {
		if(dialogLines == null)
			return;
		animations[0].model.draw(g, 120, 160, false, false, 27 +dialogKind);
		for (int i = 0; i < dialogLines.size(); i++) {
			Draw.drawOutlinedString(g, dialogLines.elementAt(i).toString(), 120, popupY+i*20, Graphics.HCENTER | Graphics.TOP, 0xffffff, -1);
		}

		Draw.drawTwoStrings(g, dialogKind==1?null:"确定", dialogKind==0?null:"返回", 43, 206, 154, 0xFFFFFF, -1);
	}	
	
	
	/**
	 * Builds wrapped lines of a description or a text page for the given code, wrapped to width.
	 */
	private Vector buildDialogText(int dialogType, int selectedIndex, int width) {
		String text = "";
		switch (dialogType) {
		case 0:
		case 1:
		case TEXT_GIFT:
		case TEXT_SKILL:
			// Column 1 of the category row is the itemNames index of its description.
			text = itemNames[getTableValue(dialogType, selectedIndex, 1)];
			break;
		// 显示属性
		case TEXT_ATTRIBUTES: {
			int[] expValues = new int[3];

			// The shown threshold is that of the next level, or of the current level at 99; level
			// 4 shows 100 * (25 + 5 - 1) = 2900.
			for (int j = 0; j < 3; j++) {
				int n1;
				if (gameData.party.leader.stats[j * 3 + 2] == 99)
					n1 = gameData.party.leader.stats[j * 3 + 2];
				else
					n1 = gameData.party.leader.stats[j * 3 + 2] + 1;
				expValues[j] = 100 * (n1 * n1 + n1 - 1);
			}

			text = "生命值："+gameData.party.leader.stats[9]+"/"+gameData.party.leader.stats[10]+
					"\n武力："+gameData.party.leader.stats[0]+"\n武力等级："+gameData.party.leader.stats[2]+
							"\n升级经验："+gameData.party.leader.stats[1]+"/"+expValues[0]+
							"\n智力："+gameData.party.leader.stats[3]+"\n智力等级："+gameData.party.leader.stats[5]+
							"\n升级经验："+gameData.party.leader.stats[4]+"/"+expValues[1]+
							"\n魅力："+gameData.party.leader.stats[6]+"\n魅力等级："+gameData.party.leader.stats[8]+
							"\n升级经验："+gameData.party.leader.stats[7]+"/"+expValues[2];
			break;
		}
		case TEXT_QUEST:
			text = itemNames[questTable[selectedIndex][1]];
			break;
		// 游戏帮助
		case TEXT_HELP:
			text = "导航键：角色移动\n5键/中心键：对话\n左软键：属性菜单\n右软键：暂停菜单";
			break;
		// 开场文字和游戏帮助
		case TEXT_INTRO:
			text = introText + "导航键：角色移动\n5键/中心键：对话\n左软键：属性菜单\n右软键：暂停菜单";
			break;
		// 版本信息
		case TEXT_ABOUT:
			// Characters 4 to 8 of the version string are shown.
			text = versionPrefix + GameMidlet.GAME_VERSION.substring(4, 9) + contactText;
			break;
		// 合成表
		case TEXT_RECIPES:
			// The last four rows of giftTable are left out of the listing. Ingredient
			// names go through materialTable[..][0], while result names index itemNames directly.
			for (int i = 0;i < giftTable.length - 4;i++)
				text += itemNames[materialTable[giftTable[i][3]][0]] + "+" 
						+ itemNames[materialTable[giftTable[i][4]][0]] + " = " 
						+ itemNames[giftTable[i][0]] + "\n";
			
			for (int i = 0;i < tonicTable.length;i++)
				text += itemNames[materialTable[tonicTable[i][2]][0]] + "+" 
						+ itemNames[materialTable[tonicTable[i][3]][0]] + " = " 
						+ itemNames[tonicTable[i][0]] + "\n";
			break;
			default :break;
		}

		// Line breaks in the text split lines, and long lines wrap to width.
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
		case TEXT_GIFT:
		case TEXT_ABOUT:
		case TEXT_SKILL:
		case TEXT_ATTRIBUTES:
		case TEXT_QUEST:
		case TEXT_HELP:
			// Only rows listOffset to listOffset+pageSize-1 are drawn, clipped to the list size.
			for (int i = listOffset; i < listOffset + pageSize
					&& i < items.size(); i++) {
				Draw.drawOutlinedString(g, items.elementAt(i).toString(), x,
						baseY + (i - listOffset) * rowHeight, Graphics.TOP | Graphics.LEFT, color, -1);
			}
			break;

		case TEXT_INTRO:
			for (int i = listOffset; i < listOffset + pageSize
					&& i < items.size(); i++) {
				// The intro type draws exactly like the other types.
				Draw.drawOutlinedString(g, items.elementAt(i).toString(), x,
						baseY + (i - listOffset) * rowHeight, Graphics.TOP | Graphics.LEFT, color, -1);
			}
			break;
		default:
			break;
		}
	}

	// 增加一个信息显示
	private void addMessage(String text) {
		if (messages == null)
			messages = new Vector();
		messages.addElement(text);
	}

	// 释放世界地图
	private void releaseWorldMap() {
		ResourceCache.unloadImage("/worldMap.png");
		for (int i = 0; i < towns.length; i++) {
			if (towns[i] != null) {
				WorldMapEffect effect = towns[i];
				effect.animation.release();
			}
		}
		background = null;
		towns = null;
	}

	// 按输入方向选择最近的城镇
	private void selectNearestNode(int direction) {
		int targetIndex = -1;
		int shortestDistance = 0;
		int currentNode = gameData.town;

		for (int i = 0; i < towns.length; i++) {
			if (i == currentNode) continue;

			int nx = towns[i].offsetX;
			int ny = towns[i].offsetY;

			boolean isCandidate = false;
			switch (direction) {
			case 0://上
				isCandidate = ny < towns[currentNode].offsetY;
				break;
			case 1://下
				isCandidate = ny > towns[currentNode].offsetY;
				break;
			case 2://左
				isCandidate = nx < towns[currentNode].offsetX;
				break;
			case 3://右
				isCandidate = nx > towns[currentNode].offsetX;
				break;
			default:
				isCandidate = true;
				break;
			}

			if (isCandidate) {
				int dx = towns[i].offsetX - towns[currentNode].offsetX;
				int dy = towns[i].offsetY - towns[currentNode].offsetY;
				// Squared distance; from (14, 31) a town at (37, 21) is 23 * 23 + 10 * 10 = 629.
				int distance = dy * dy + dx * dx;

				// A shortest distance of 0 means nothing is chosen yet; a candidate can never be
				// at distance 0 because it must differ in the pressed axis.
				if (shortestDistance == 0) {
					shortestDistance = distance;
					targetIndex = i;
				} else if (distance < shortestDistance) {
					shortestDistance = distance;
					targetIndex = i;
				}
			}
		}

		// With no town in that direction the selection stays.
		if (targetIndex <= -1 || targetIndex == currentNode) {
			return;
		}

		towns[currentNode].active = false;
		towns[targetIndex].active = true;
		gameData.town = targetIndex;
	}

	// 分步加载游戏资源
	private void loadGame() throws IOException {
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

			// Table order in d.dat: gifts, actors, tonics, stages, skills, materials, quests.
			FrameDataReader parser = FrameDataReader.open("/d.dat");
			parser.loadTables(parser.stream, 7);
			itemNames = parser.readStrings(0);
			tables = parser.tables;

			giftTable = tables[0];
			actorStats = tables[1];
			tonicTable = tables[2];
			stageTable = tables[3];
			skillTable = tables[4];
			materialTable = tables[5];
			questTable = tables[6];

			parser.close();

			// Both per-actor arrays are sized from questTable. questStates starts at -1 and
			// questCounters start at 0. A save must hold exactly this many ints for each array.
			questStates = new int[questTable.length];
			for (int i = 0; i < questStates.length; i++)
				questStates[i] = -1;

			questCounters = new int[questTable.length];			
			
			addProgress(15, false);
			loadStep++;
			break;
		// 初始化数据
		case 2:
			// A fresh state with the leader as actor 0.
			gameData = new CounterTable();
			addUnit(gameData.party, 0, false);
			gameData.party.leader = (Step) gameData.party.steps.elementAt(0);

			// Flowers 78 to 102 start unmet as negated ids; the first three carry the class names,
			// the rest an empty class.
			for (int i = 78; i <= 102; i++) {
				gameData.flowers.addElement(String.valueOf(-i));
				if (i - 78 < classNames.length)
					gameData.flowers.addElement(classNames[i - 78]);
				else
					gameData.flowers.addElement("");
			}

			// Every tonic starts at 10, and skills 0 to 12 at 10 each.
			for (int i = 0; i < tonicTable.length; i++)
				CounterTable.addCount(gameData.tonics, i, 10);

			for (int i = 0; i < 13; i++)
				CounterTable.addCount(gameData.skills, i, 10);

			// 初始属性
			gameData.party.leader.stats[0] = gameData.party.leader.stats[2] * 2 + 5;
			gameData.party.leader.stats[3] = gameData.party.leader.stats[5] * 2 + 5;
			gameData.party.leader.stats[6] = gameData.party.leader.stats[8] * 2 + 5;

			// Purchases already made are applied: the full version unlocks everything; otherwise
			// doubling, recipes and story parts 0 and 1 apply one by one.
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

			// Three or more full-version purchases give 4 level rounds, two give 3, one gives 2.
			if (items[5].repeat >= 3)
				lastDamage = 1 * 4;
			else if (items[5].repeat >= 2)
				lastDamage = 1 * 3;
			else if (items[5].repeat >= 1)
				lastDamage = 1 * 2;
			
			// 读取存档
			if (continuing) {
				byte[] data = Storage.load(2);
				ByteArrayInputStream baIn = new ByteArrayInputStream(data);
				DataInputStream in = new DataInputStream(baIn);

				gameTime = in.readInt();
				// Recomputes the dial values from the saved time.
				addTime(0);

				boolean hasMap = in.readBoolean();
				if (hasMap) {
					int width = in.readInt();
					int height = in.readInt();
					// Rows and row length as written by the save.
					mapLayout = new byte[width][height];
					for (int i = 0; i < width; i++) {
						for (int j = 0; j < height; j++)
							mapLayout[i][j] = in.readByte();
					}
				}
				gameData.town = in.readInt();
				layoutRow = in.readInt();
				previousRow = in.readInt();
				targetStage = in.readInt();
				gameData.party.leader.facing = in.readInt();
				gameData.party.leader.x = in.readInt();
				gameData.party.leader.y = in.readInt();
				gameData.party.leader.frame = in.readInt();
				gameData.materials.removeAllElements();
				int nSize = in.readInt();
				for (int i = 0; i < nSize; i++) {
					gameData.materials.addElement(in.readUTF());
				}
				gameData.tonics.removeAllElements();
				int vSize = in.readInt();
				for (int i = 0; i < vSize; i++) {
					gameData.tonics.addElement(in.readUTF());
				}
				gameData.skills.removeAllElements();
				int fSize = in.readInt();
				for (int i = 0; i < fSize; i++) {
					gameData.skills.addElement(in.readUTF());
				}
				gameData.gifts.removeAllElements();
				int tSize = in.readInt();
				for (int i = 0; i < tSize; i++) {
					gameData.gifts.addElement(in.readUTF());
				}
				gameData.members.removeAllElements();
				int eSize = in.readInt();
				for (int i = 0; i < eSize; i++) {
					gameData.members.addElement(in.readUTF());
				}
				gameData.flowers.removeAllElements();
				int iSize = in.readInt();
				for (int i = 0; i < iSize; i++) {
					gameData.flowers.addElement(in.readUTF());
				}
				gameData.affection.removeAllElements();
				int lSize = in.readInt();
				for (int i = 0; i < lSize; i++) {
					gameData.affection.addElement(in.readUTF());
				}
				gameData.quests.removeAllElements();
				int pSize = in.readInt();
				for (int i = 0; i < pSize; i++) {
					gameData.quests.addElement(in.readUTF());
				}
				if (objectStates == null)
					objectStates = new Vector();
				else
					objectStates.removeAllElements();
				int sSize = in.readInt();
				for (int i = 0; i < sSize; i++) {
					objectStates.addElement(new Integer(in.readInt()));
				}
				for (int i = 0; i < gameData.party.leader.stats.length; i++) {
					gameData.party.leader.stats[i] = in.readInt();
				}
				// The saved count includes the lead unit that was already added, so reading starts
				// at 1. Each extra unit's life comes from the absolute value stored right after
				// its id in members.
				int len = in.readInt();
				if (len > 1) {
					for (int i = 1; i < len; i++) {
						int id = in.readInt();
						addUnit(gameData.party, id, false);
						((Step) gameData.party.steps.lastElement()).stats[9] = Math
								.abs(Draw.intAt(gameData.members, pairIndex(gameData.members, id) + 1));
					}
				}
				for (int i = 0; i < questStates.length; i++)
					questStates[i] = in.readInt();
				for (int i = 0; i < questCounters.length; i++)
					questCounters[i] = in.readInt();

				baIn.close();
				in.close();

				// Saved games subtract stock already consumed by met flowers.
				buildStockList(true);
			} else {
				gameTime = 0;
				buildStockList(false);
				
				// Actors with starting affection below 100 get an affection pair with the value
				// negated.
				for (int i = 1; i < actorStats.length; i++) {
					if (actorStats[i][2] < 100) {
						gameData.affection.addElement(String.valueOf(i));
						gameData.affection.addElement(String.valueOf(-actorStats[i][2]));
					}
				}
			}

			// Initial object states are added only for a new game; a saved game read them above.
			initObjectStates(continuing);

			addProgress(20, false);
			loadStep++;
			break;
		// 加载地图
		case 3:
			// A loaded game keeps the map, position and targetStage it read from the save.
			if (!continuing){
				mapLayout = getMapLayout(0);
				layoutRow = 1;
				previousRow = 0;
				// targetStage comes from column 0 of row 1 of the new map.
				targetStage = mapLayout[layoutRow][0];
			}
			addProgress(15, false);
			loadStep++;
			break;
		// 等待分步加载完成
		case 4:
			// This step repeats on every call until loadStageStep reports completion.
			if (loadStageStep(false)) {
				if (continuing)
					loadObjects();

				addProgress(15, false);
				loadStep++;
			}
			break;
		// 加载图片
		case 5:
			gameImages = new Image[imageNames.length];
			for (int i = 0; i < gameImages.length; i++)
				gameImages[i] = ResourceCache.loadImage("/" + imageNames[i]);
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
			// Only a new game starts the opening script.
			if (!continuing)
				loadScript(9000);
			music.setResource("/mid/" + bgmFiles[1]);
			resumeMap();
			break;
		default:
			break;
		}
	}

	/**
	 * Releases the game and loads the title over seven frames; progress adds 15, 15, 20, 15, 15,
	 * 10 and 10.
	 */
	private void loadTitle() throws IOException {
		switch (loadStep) {
		case 0:
			// 変数
			if (questStates != null)
				questStates = null;
			if (questCounters != null)
				questCounters = null;
			if (gameData != null) {
				// Disposes every party step before dropping the state.
				for (int i = 0; i < gameData.party.steps.size(); i++)
					gameData.party.getStep(i).dispose();
				gameData = null;
			}

			// レベル
			if (sprites != null) {
				for (int i = 0; i < sprites.length; i++)
					sprites[i].release();
				sprites = null;
			}
			if (opponentSprite != null) {
				opponentSprite.release();
				opponentSprite = null;
			}
			if (blockers != null)
				blockers = null;

			if (mapObjects != null)
				mapObjects = null;
			if (backdrop != null) {
				backdrop.clear();
				backdrop = null;
			}
			if (mapLayout != null)
				mapLayout = null;
			if (itemNames != null) {
				itemNames = null;
				giftTable = null;
				actorStats = null;
				tonicTable = null;
				stageTable = null;
				skillTable = null;
				materialTable = null;
				questTable = null;
			}
			if (dialogLines != null)
				dialogLines = null;
			if (messages != null)
				messages = null;

			// Image.
			if (gameImages != null) {
				for (int i = 0; i < gameImages.length; i++) {
					// gameImages is parallel to imageNames, so the same index gives the path to
					// free.
					ResourceCache.unloadImage('/' + imageNames[i]);
				}
				gameImages = null;
			}

			if (animations != null) {
				for (int i = 0; i < animations.length; i++)
					animations[i].release();
				animations = null;
			}

			levelUpText = null;

			if (benchedIds != null)
				benchedIds = null;

			if (textLines != null)
				textLines = null;

			if (objectStates != null)
				objectStates = null;
			if (teamList != null)
				teamList = null;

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
			music.setResource("/mid/" + bgmFiles[0]);
			// Title music, then the title screen.
			openTitle();
			break;
		}
	}

	/**
	 * Enters a battle over six frames, from the current map state to phase 13.
	 */
	private void prepareBattle() throws IOException {
		switch (loadStep) {

		case 0:
			actingUnits = new Vector();
			fallenMembers = new StepChain();

			if (backdrop != null) {
				backdrop.clear();
				backdrop = null;
			}
			// mapObjects keeps only the party, so the battle draws the party and the opponents
			// added next.
			if (mapObjects != null) {
				mapObjects.removeAllElements();
				for (int i = 0; i < gameData.party.steps.size(); i++)
					mapObjects.addElement(gameData.party.steps.elementAt(i));
			}

			if (sprites != null) {
				for (int i = 0; i < sprites.length; i++) {
					// Only the sprite matching currentId survives into the battle, as
					// opponentSprite. All others are unloaded.
					if (sprites[i].id == currentId)
						opponentSprite = sprites[i];
					else
						sprites[i].release();
				}
				sprites = null;
			}
			if (blockers != null)
				blockers = null;

			addProgress(20, false);
			loadStep++;
			break;

		case 1:
			// Opponents are created with battle stats and placed on rows 0 to 2 of the layout.
			buildOpponents(enemyIds);

			addProgress(20, false);
			loadStep++;
			break;
		case 2:
			if (battleKind == 2) {
				// The last member is removed first and stored at the highest index, so ids keep
				// party order. For example, party [a, b, c] leaves [a] and benchedIds = [b, c].
				// exitBattle re-adds them in that order.
				benchedIds = new int[gameData.party.steps.size() - 1];
				for (int i = benchedIds.length - 1; i >= 0; i--) {
					benchedIds[i] = gameData.party.getStep(gameData.party.steps.size() - 1).id;
					removeUnit(gameData.party, gameData.party.getStep(gameData.party.steps.size() - 1));
				}
			} else
				benchedIds = null;

			// Party members get battle stats for battleKind and take rows 3 to 5.
			updateUnits(true);

			addProgress(20, false);
			loadStep++;
			break;

		case 3:
			battleImages = new Image[bloodImageNames.length];
			for (int i = 0; i < battleImages.length; i++) {
				battleImages[i] = ResourceCache.loadImage('/' + bloodImageNames[i]);
			}

			addProgress(20, false);
			loadStep++;
			break;
		case 4:
			battleMenu = new AnimationPlayer[menuBfileNames.length];
			for (int i = 0; i < battleMenu.length; i++)
				battleMenu[i] = new AnimationPlayer(menuBfileNames[i]);

			// The file name depends on battleKind, for example battleB1.dat.
			battleBackground = new AnimationPlayer("battleB" + battleKind + ".dat");

			addProgress(20, true);
			loadStep++;
			break;
		case 5:
			// Resets the battle round state before the first hero choice.
			music.setResource("/mid/" + bgmFiles[2]);

			targetsAll = false;
			battleWon = false;
			experience = 0;
			heroIndex = gameData.party.steps.indexOf(gameData.party.leader);
			// enemyTurn starts at the number of new-side units.
			enemyTurn = opponents.steps.size();
			beginHeroSelect();

			phase = 13;
			break;
		}
	}

	/**
	 * Leaves a battle over six frames and rebuilds the map.
	 */
	private void exitBattle() throws IOException {
		switch (loadStep) {
		case 0:
			// Fallen members and opponents get their map stats back before disposal; opponents
			// also leave mapObjects.
			for (int i = 0; i < fallenMembers.steps.size(); i++) {
				Step unit = fallenMembers.getStep(i);
				unit.loadStats(actorStats[unit.id]);
				unit.dispose();
			}

			for (int i = 0; i < opponents.steps.size(); i++) {
				Step unit = opponents.getStep(i);
				unit.loadStats(actorStats[unit.id]);
				unit.dispose();
				removeSprite(unit);
			}

			opponents = null;
			actingUnits = null;

			addProgress(20, false);
			loadStep++;
			break;

		case 1:
			// Party members go back to map stats, and benched members return with health from
			// members.
			updateUnits(false);

			if (benchedIds != null) {
				for (int i = 0; i < benchedIds.length; i++) {
					addUnit(gameData.party, benchedIds[i], false);
					((Step) gameData.party.steps.lastElement()).stats[9] = Math.abs(Draw.intAt(gameData.members,
							pairIndex(gameData.members, benchedIds[i]) + 1));
				}
				benchedIds = null;
			}

			addProgress(20, false);
			loadStep++;
			break;

		case 2:
			if (battleImages != null) {
				for (int i = 0; i < battleImages.length; i++) {
					ResourceCache.unloadImage('/' + bloodImageNames[i]);
				}
				battleImages = null;
			}
			if (battleMenu != null) {
				for (int i = 0; i < battleMenu.length; i++)
					battleMenu[i].release();

				battleMenu = null;
			}

			if (battleBackground != null) {
				battleBackground.release();
				battleBackground = null;
			}

			addProgress(20, false);
			loadStep++;
			break;

		case 3:
			if (backdrop == null)
				backdrop = new Backdrop();
			// Reloads the stage left for the battle, not a new one.
			backdrop.load(currentStage + ".m");

			loadStage(currentStage);

			addProgress(20, false);
			loadStep++;
			break;
		case 4:
			if (mapLayout != null) {
				// Entry i (from 1) belongs to the (i-1)-th of the last four sprites. When it is
				// -1, that sprite is dropped from the draw list instead of being shown.
				for (int i = 1; i < mapLayout[layoutRow].length; i++) {
					if (mapLayout[layoutRow][i] != -1)
						sprites[sprites.length - 4 + (i - 1)].shown = true;
					else
						mapObjects.removeElementAt(mapObjects.indexOf(sprites[(sprites.length - 4 + (i - 1))]));
				}
			}

			addProgress(20, true);
			loadStep++;
			break;
		case 5:
			// Map music, then back to the map.
			music.setResource("/mid/" + bgmFiles[1]);

			resumeMap();
			break;
		}
	}

	/**
	 * Writes the sound code alone to record 1.
	 */
	private void saveSound() throws IOException {

		ByteArrayOutputStream aBOS = null;
		DataOutputStream aDOS = null;

		aBOS = new ByteArrayOutputStream();

		aDOS = new DataOutputStream(aBOS);

		aDOS.writeInt(music.getEnabledCode());

		byte[] b = aBOS.toByteArray();

		aBOS.close();
		aDOS.close();

		Storage.save(1, b);
	}

	/**
	 * Writes positions and visibility of map objects to record 3.
	 */
	private void saveObjects() throws IOException {

		ByteArrayOutputStream aBOS = null;
		DataOutputStream aDOS = null;

		aBOS = new ByteArrayOutputStream();

		aDOS = new DataOutputStream(aBOS);

		// Each written actor takes 9 bytes (int x, int y, boolean). loadObjects must walk the same
		// list in the same order with the same skips, or reads go out of step.
		for (int i = 0; i < mapObjects.size(); i++) {
			Actor s = (Actor) mapObjects.elementAt(i);

			System.out.println(s.id);
			if (s.id == -1 || s.id == 0)
				continue;

			aDOS.writeInt(s.x);
			aDOS.writeInt(s.y);
			aDOS.writeBoolean(s.shown);
		}

		byte[] b = aBOS.toByteArray();

		aBOS.close();
		aDOS.close();

		Storage.save(3, b);
	}

	/**
	 * Restores positions and visibility from record 3.
	 */
	private void loadObjects() throws IOException {
		byte[] b = Storage.load(3);

		ByteArrayInputStream aBAIS = null;
		DataInputStream aDIS = null;

		aBAIS = new ByteArrayInputStream(b);
		aDIS = new DataInputStream(aBAIS);

		// This reads back what saveObjects wrote, so mapObjects must hold the same actors in the
		// same order. A shorter record makes a read throw EOFException.
		for (int i = 0; i < mapObjects.size(); i++) {
			Actor s = (Actor) mapObjects.elementAt(i);

			if (s.id == -1 || s.id == 0)
				continue;

			s.x = (aDIS.readInt());
			s.y = (aDIS.readInt());
			s.shown = (aDIS.readBoolean());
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
				// An entry listed in flowers loses one; at zero its pair is removed and i steps
				// back so the pair that moved down is checked next.
				if (gameData.flowers.contains(stockList.elementAt(i))) {
					int left = Draw.intAt(stockList, i + 1);
					if (--left == 0) {
						stockList.removeElementAt(i);
						stockList.removeElementAt(i);
						i -= 2;
					} else
						stockList.setElementAt(String.valueOf(left), i + 1);
				}
			}
		}
	}

	/**
	 * Adds to the progress, clamped at 100; the last step of a loader passes true to show 100.
	 */
	private void addProgress(int i, boolean b) {
		loadPercent += i;
		if (loadPercent > 100)
			loadPercent = 100;
		else if (b)
			loadPercent = 100;
	}

	/**
	 * Creates the enemy side from ids with battle stats and places it on rows 0 to 2.
	 */
	private void buildOpponents(int[] ids) {
		opponents = new StepChain();
		for (int i = 0; i < ids.length; i++)
			addUnit(opponents, ids[i], true);
		layoutUnits(opponents, false);
	}

	/**
	 * true gives battle stats and battle positions; false gives map stats only.
	 */
	private void updateUnits(boolean battle) {
		for (int i = 0; i < gameData.party.steps.size(); i++) {
			if (battle)
				gameData.party.getStep(i).loadBattleStats(actorStats[gameData.party.getStep(i).id], battleKind);
			else
				gameData.party.getStep(i).loadStats(actorStats[gameData.party.getStep(i).id]);
		}
		if (battle)
			layoutUnits(gameData.party, true);
	}

	private void layoutUnits(StepChain U, boolean insertOnly) {
		// Indexed by battleKind. Rows 0-2 are the new side and rows 3-5 the stored party. This
		// allows at most three units per side. With battleKind 2 only row 3 of the party side is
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
			// The party side uses rows 3 to 5 and faces 2; opponents face 2 in kind 0 and 3
			// otherwise.
			unit.x = unit.homeX = (insertOnly ? p[battleKind][i + 3][0] : p[battleKind][i][0]);
			unit.y = unit.homeY = (insertOnly ? p[battleKind][i + 3][1] : p[battleKind][i][1]);
			unit.facing = (insertOnly ? 2 : (battleKind == 0 ? 2 : 3));
		}
	}

	/**
	 * Creates a step from its actor row and adds it to the side and to mapObjects; initialize also
	 * loads battle stats.
	 */
	private void addUnit(StepChain U, int id, boolean initialize) {
		Step unit = new Step(id, actorStats[id], itemNames, -1);
		U.addStep(unit);
		addSprite(unit);
		if (initialize) {
			unit.loadBattleStats(actorStats[id], battleKind);
		}
	}

	/**
	 * Takes the step off its side, disposes it and removes it from mapObjects.
	 */
	private void removeUnit(StepChain U, Step unit) {
		U.steps.removeElement(unit);
		unit.dispose();
		removeSprite(unit);
	}

	/**
	 * Builds the blockers and sprites of the loaded backdrop, filling member slots with actors who
	 * may appear here.
	 */
	private void loadStage(int stage) {
		int tileCount = 0;
		// Cells are counted first so blockers can be sized before filling.
		for (int row = 0; row < backdrop.tiles[0].length; row++) {
			for (int col = 0; col < backdrop.tiles[0][row].length; col++) {
				if (backdrop.tileAt(0, row, col) - 1 == 0)
					tileCount++;
			}
		}
		blockers = new Tile[tileCount];
		int tileIndex = 0;
		for (int row = 0; row < backdrop.tiles[0].length; row++) {
			for (int col = 0; col < backdrop.tiles[0][row].length; col++) {
				if (backdrop.tileAt(0, row, col) - 1 == 0) {
					blockers[tileIndex] = new Tile(col, row, backdrop.tileWidth, backdrop.tileHeight);
					addSprite(blockers[tileIndex]);
					tileIndex++;
				}
			}
		}

		// Members that may join here: matching area and month range, not yet listed.
		Vector candidates = new Vector();
		Vector excluded = null;
		if (targetStage == 2)
			excluded = gameData.members;
		else if (targetStage == 5)
			excluded = gameData.flowers;
		// Only area types 2 and 5 produce candidates. Actor 0 is never one, and the month range in
		// columns 5-6 is inclusive.
		if (excluded != null) {
			for (int i = 1; i < actorStats.length; i++) {
				if (targetStage == actorStats[i][4] && month >= actorStats[i][5] && month <= actorStats[i][6]
						&& pairIndex(excluded, i) < 0)
					candidates.addElement(String.valueOf(i));
			}
		}

		// Entries with id 1001 are member slots; they count only when filled.
		int slots = backdrop.objectCount;
		for (int row = 0; row < backdrop.objectData.length; row++) {
			for (int i = 0; i < backdrop.objectData[row].length; i += 7) {
				if (backdrop.objectData[row][i + 3] == 1001)
					backdrop.objectCount--;
			}
		}
		// For example 10 objects with 3 member slots leave 7 fixed; with 2 candidates the array
		// holds 9.
		sprites = new CraftSlot[backdrop.objectCount + Math.min(candidates.size(), slots - backdrop.objectCount)];
		int index = 0;
		for (int row = 0; row < backdrop.objectData.length; row++) {
			for (int i = 0; i < backdrop.objectData[row].length; i += 7) {
				String file = backdrop.objectFiles[row];
				int id = backdrop.objectData[row][i + 3];
				if (id == 1001) {
					if (candidates.isEmpty())
						continue;
					// The slot takes the first candidate and that actor's sprite file from column
					// 1.
					id = Integer.parseInt(candidates.firstElement().toString());
					file = "member" + actorStats[id][1] + ".dat";
					candidates.removeElementAt(0);
				}
				// The battle's sprite is reused so it keeps its state.
				if (opponentSprite != null && opponentSprite.id == id)
					sprites[index] = opponentSprite;
				else
					sprites[index] = new CraftSlot(file, backdrop.objectData[row][i], backdrop.objectData[row][i + 1],
							backdrop.objectData[row][i + 2], id, backdrop.objectData[row][i + 4],
							backdrop.objectData[row][i + 5], backdrop.objectData[row][i + 6]);
				// objectStates holds pairs of (id, value). The sprite is unflipped unless the value
				// stored after its id equals -stage.
				if (id != -1 && objectStates.contains(new Integer(id))
						&& ((Integer) objectStates.elementAt(objectStates.indexOf(new Integer(id)) + 1)).intValue() != -stage)
					sprites[index].shown = false;
				addSprite(sprites[index]);
				index++;
			}
		}
	}

	/**
	 * Adds the actor to mapObjects, creating the vector on first use.
	 */
	private void addSprite(Actor sprite) {
		if (mapObjects == null)
			mapObjects = new Vector();
		mapObjects.addElement(sprite);
	}

	private void removeSprite(Actor sprite) {
		if (mapObjects != null && !mapObjects.isEmpty()) {
			mapObjects.removeElement(sprite);
			return;
		}
	}

	/**
	 * Draws mapObjects in order of y, so lower actors are drawn over higher ones.
	 */
	private void drawSprites(Graphics graphics) {
		int[][] order = new int[mapObjects.size()][2];
		for (int i = 0; i < mapObjects.size(); i++) {
			order[i][0] = i;
			// Outside the map every object is a Step.
			order[i][1] = mode == 8 ? ((Actor) mapObjects.elementAt(i)).y : ((Step) mapObjects.elementAt(i)).y;
		}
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
		// The first row is the pivot; equal keys can change order.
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
   * player's facing comes from leader.facing, which uses the same 0 to 3 codes as
   * resolveSpriteCollision. When several overlap, the one latest in mapObjects wins.
   */
  private void findFacedObject() {
    currentId = -1;
    facedIndex = -1;
    for (int i = 0; i < mapObjects.size(); i++) {
      Actor actor;
      // Party steps, script actors (3000 and up) and negative ids are never targeted.
      if ((actor = (Actor) mapObjects.elementAt(i)).shown
          && !gameData.party.steps.contains(actor) && actor.id >= 0 && actor.id < 3000 && actor.hitBox != null
          && gameData.party.leader.hitBox != null) {
        // An actor behind the leader's facing loses its emote and cannot be faced.
        switch (gameData.party.leader.facing) {
        case 0: {
          if (actor.y >= gameData.party.leader.y) {
            actor.setEmote(-1);
            continue;
          }
          break;
        }
        case 1: {
          if (actor.y <= gameData.party.leader.y) {
            actor.setEmote(-1);
            continue;
          }
          break;
        }
        case 2: {
          if (actor.x >= gameData.party.leader.x) {
            actor.setEmote(-1);
            continue;
          }
          break;
        }
        case 3: {
          if (actor.x <= gameData.party.leader.x) {
            actor.setEmote(-1);
            continue;
          }
          break;
        }
        
        }
        
        int actorX = actor.x;
        int actorY = actor.y;
        // Half width plus half height serves as a reach radius; a 16 by 16 box gives 16.
        int actorHalf = actor.hitBox[2] / 2 + actor.hitBox[3] / 2;
        int targetX = gameData.party.leader.x;
        int targetY = gameData.party.leader.y;
        int targetHalf = gameData.party.leader.hitBox[2] / 2 + gameData.party.leader.hitBox[3] / 2;
        
        // Two 16 by 16 boxes reach 32, so centres 30 pixels apart count as facing.
        if ((actorX - targetX) * (actorX - targetX) + (actorY - targetY) * (actorY - targetY) <= (actorHalf + targetHalf)
            * (actorHalf + targetHalf)) {
          currentId = actor.id;
          facedIndex = i;
          
          // Only ids below 1000 show emote 8; exits (1000) are targeted without it.
          if (currentId < 1000) {
            actor.setEmote(8);
          }
        } else {
          actor.setEmote(-1);
        }
      }
    }
  }
  
  /**
   * Draws the dial and slides it toward hidden or shown.
   */
  private void drawTimeDial(Graphics g) {  
    if (gameTime > 0) {
      // The image's right edge sits at x = 240.
      g.drawImage(gameImages[2], 240, 0 - dialOffset, Graphics.TOP | Graphics.RIGHT);
      Draw.drawImageText(g, gameImages[0], "0123456789+-", "" + year, 141, 19 - dialOffset, 0, 1);
      Draw.drawImageText(g, gameImages[0], "0123456789+-", "" + month, 168, 19 - dialOffset, 0, 1);
      // hourBranch 1 picks the first of the twelve branch characters.
      Draw.drawImageText(g, gameImages[3], "子丑寅卯辰巳午未申酉戌亥", "子丑寅卯辰巳午未申酉戌亥".substring(hourBranch - 1, hourBranch), 192, 17 - dialOffset, 1, 1);
    }

    if (dialHidden && dialOffset < dialTravel) {
      // The dial moves a third of its travel per frame, 16 pixels with a travel of 48.
      dialOffset += (dialTravel / 3);
    } else if (!dialHidden && dialOffset > 0) {
      dialOffset -= (dialTravel / 3);
    }
    
    // Dial geometry is taken from the image on first use.
    if (dialX == 0) {
      dialX = 240 - gameImages[2].getWidth();
      colCount = 0;
      dialWidth = gameImages[2].getWidth();
      dialHeight = gameImages[2].getHeight();
    }
  }

  /**
   * When stepwise is false every block bumps stageLoadStep, so each later block also runs and the
   * whole load finishes in one call. When true, only the block for the current stageLoadStep runs,
   * the trailing stageLoadStep++ arms the next step, and progress adds up to 6 × 15 + 10 = 100.
   */
  private boolean loadStageStep(boolean stepwise) throws IOException {
    // The battle's sprite is released when a stage changes.
    if (stageLoadStep == 0) {
      if (opponentSprite != null) {
        opponentSprite.release();
        opponentSprite = null;
      }

      if (backdrop != null) {
        backdrop.clear();
        // Must run before step 6 overwrites currentStage, so the time added comes from the stage
        // being left.
        addTime(stageTable[currentStage][1]);
      }

      if (stepwise) {
        addProgress(15, false);
      } else {
        stageLoadStep++;
      }
    }

    if (stageLoadStep == 1) {
      if (mapObjects != null) {
        mapObjects.removeAllElements();
        // Rebuilds mapObjects with the party steps first; later steps append stage sprites after
        // them.
        for (int i = 0; i < gameData.party.steps.size(); i++) {
          mapObjects.addElement(gameData.party.getStep(i));
        }
      }

      if (stepwise) {
        addProgress(15, false);
      } else {
        stageLoadStep++;
      }
    }

    // Releases the old stage sprites and blockers.
    if (stageLoadStep == 2) {
      if (sprites != null) {
        for (int i = 0; i < sprites.length; i++) {
          sprites[i].release();
        }
        sprites = null;
      }

      if (blockers != null) {
        blockers = null;
      }

      if (stepwise) {
        addProgress(15, false);
      } else {
        stageLoadStep++;
      }
    }

    if (stageLoadStep == 3) {
      if (backdrop == null) {
        backdrop = new Backdrop();
      }

      // Loads the backdrop named after targetStage.
      backdrop.load(new StringBuffer().append(targetStage).append(".m").toString());
      if (stepwise) {
        addProgress(15, false);
      } else {
        stageLoadStep++;
      }
    }

    if (stageLoadStep == 4) {
      // Builds blockers and sprites for the new stage.
      loadStage(targetStage);
      if (stepwise) {
        addProgress(15, false);
      } else {
        stageLoadStep++;
      }
    }
    
    if (stageLoadStep == 5) {
      if (mapLayout != null) {
        // The last four sprites are the exits for columns 1 to 4 of the current row. An exit
        // marked -1 is dropped from mapObjects; any other exit is made active. This needs at least
        // four sprites loaded by step 4.
        for (int i = 1; i < mapLayout[layoutRow].length; i++) {
          if (mapLayout[layoutRow][i] != -1) {
            sprites[sprites.length - 4 + (i - 1)].shown = true;
          } else {
            mapObjects.removeElementAt(mapObjects.indexOf(sprites[sprites.length - 4 + (i - 1)]));
          }
        }
      }
      
      if (stepwise) {
        addProgress(15, false);
      } else {
        stageLoadStep++;
      }
    }
    
    if (stageLoadStep == 6) {
      if (mapLayout != null && script == null) {
        if (!continuing) {
          // Places the player two tiles in front of the exit whose target is the row just left,
          // facing away from it. Skipped when continuing is set or script exists.
          for (int i = 1; i < mapLayout[layoutRow].length; i++) {
            if (mapLayout[layoutRow][i] == previousRow) {
              int offsetX = 0, offsetY = 0;
              
              // Exit 1 puts the leader two tiles below facing down, 2 above facing up, 3 to the
              // right facing right, 4 to the left facing left; an exit at y 32 with 16-pixel tiles
              // gives y 64.
              if (i == 1) {
                offsetY += 2;
                
                gameData.party.leader.facing = 1;
              } else if (i == 2) {
                offsetY -= 2;
                
                gameData.party.leader.facing = 0;
              } else if (i == 3) {
                offsetX += 2;
                
                gameData.party.leader.facing = 3;
              } else if (i == 4) {
                offsetX -= 2;
                
                gameData.party.leader.facing = 2;
              }
              
              gameData.party.leader.x = sprites[sprites.length - 4 + (i - 1)].x + offsetX * backdrop.tileWidth;
              gameData.party.leader.y = sprites[sprites.length - 4 + (i - 1)].y + offsetY * backdrop.tileHeight;
              
              gameData.party.leader.frame = gameData.party.leader.facingAnimation(0);
              
              break;
            }
          }
        }
        
        // The rest of the party lines up behind the leader.
        gameData.party.lineUp();
      }
      
      // Must come after the exit search above, which matches against the previous row still held
      // in previousRow.
      previousRow = layoutRow;
      currentStage = targetStage;
      
      if (stepwise) {
        addProgress(10, false);
      } else {
        stageLoadStep++;
      }
    }
    
    if (stageLoadStep == 7) {
      // Nothing is faced until the next map frame looks again.
      currentId = -1;
      facedIndex = -1;
      
      if (stepwise) {
        resumeMap();
      }
      
      stageLoadStep = 0;
      return true;
    } else {
      stageLoadStep++;
      return false;
    }
  }

  /**
   * hitBox holds the hitbox as x offset, y offset, width, height. dir is 0 up, 1 down, 2 left,
   * 3 right. With resolve the step is actor.speed; without it a fixed 2-pixel probe is used.
   */
  private void resolveSpriteCollision(Actor actor, int dir, boolean resolve) throws IOException {
    if (!actor.shown) {
      return;
    }
    if (actor.hitBox == null) {
      return;
    }
    // A stationary actor needs no collision work.
    if (actor.dx == 0 && actor.dy == 0) {
      return;
    }

    // 向上移动
    if (dir == 0) {
      // Moving up clears dx, so vertical and horizontal moves are resolved separately.
      actor.dx = 0;
      actor.dy = resolve ? -actor.speed : -2;
      
      // Near the top edge the step shrinks to the room left; with 3 pixels above the box and speed
      // 4 the move is -3.
      if (actor.y + actor.hitBox[1] - actor.speed < 0) {
        int edge = -(actor.y + actor.hitBox[1]);
        
        actor.dy = edge > actor.dy ? edge : actor.dy;
      }
      
      for (int j = 0; j < mapObjects.size(); j++) {
        Actor other;
        
        if ((other = (Actor) mapObjects.elementAt(j)).shown && !other.equals(actor) && other.hitBox != null
            // 不在下面
            && other.y + other.hitBox[1] + other.hitBox[3] <= actor.y + actor.hitBox[1]
            // 但是有交叉
            && other.x + other.hitBox[0] + other.hitBox[2] > actor.x + actor.hitBox[0]
            && other.x + other.hitBox[0] < actor.x + actor.hitBox[0] + actor.hitBox[2]
            // 并且将要下一帧碰撞
            && actor.y + actor.hitBox[1] - actor.speed < other.y + other.hitBox[1] + other.hitBox[3]) {
          // The move shrinks to the gap to the obstacle above; a 3-pixel gap caps it at -3.
          int gap = -(actor.y + actor.hitBox[1] - (other.y + other.hitBox[1] + other.hitBox[3]));
          actor.dy = gap > actor.dy ? gap : actor.dy;
          
          // 已经贴住时处理接触
          if (gap == actor.dy && actor.dy == 0) {
            if (resolve) {
              if (handleSpriteContact(actor, other)) {
                break;
              }
              
              // 只有部分重叠时沿边滑开
              if (other.x + other.hitBox[0] < actor.x + actor.hitBox[0]
                  && other.x + other.hitBox[0] + other.hitBox[2] > actor.x + actor.hitBox[0]) {
                // Sliding nudges the actor away from the obstacle's overhanging side, then the
                // probe checks that sideways move.
                actor.dx += 2;
              }
  
              if (other.x + other.hitBox[0] < actor.x + actor.hitBox[0] + actor.hitBox[2]
                  && other.x + other.hitBox[0] + other.hitBox[2] > actor.x + actor.hitBox[0] + actor.hitBox[2]) {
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

    // 向下移动
    if (dir == 1) {
      // Moving down mirrors moving up against the map height and obstacles below.
      actor.dx = 0;
      actor.dy = resolve ? actor.speed : 2;
      
      if (actor.y + actor.hitBox[1] + actor.hitBox[3] + actor.speed > backdrop.mapHeight) {
        int edge = backdrop.mapHeight - (actor.y + actor.hitBox[1] + actor.hitBox[3]);
        
        actor.dy = edge < actor.dy ? edge : actor.dy;
      }

      for (int j = 0; j < mapObjects.size(); j++) {
        Actor other;
        
        if ((other = (Actor) mapObjects.elementAt(j)).shown && !other.equals(actor) && other.hitBox != null
            // 不在上面
            && other.y + other.hitBox[1] >= actor.y + actor.hitBox[1] + actor.hitBox[3]
            // 但是有交叉
            && other.x + other.hitBox[0] + other.hitBox[2] > actor.x + actor.hitBox[0]
            && other.x + other.hitBox[0] < actor.x + actor.hitBox[0] + actor.hitBox[2]
            // 并且将要下一帧碰撞
            && actor.y + actor.hitBox[1] + actor.hitBox[3] + actor.speed > other.y + other.hitBox[1]) {
          int gap = other.y + other.hitBox[1] - (actor.y + actor.hitBox[1] + actor.hitBox[3]);
          actor.dy = gap < actor.dy ? gap : actor.dy;
          
          // 已经贴住时处理接触
          if (gap == actor.dy && actor.dy == 0) {
            if (resolve) {
              if (handleSpriteContact(actor, other)) {
                break;
              }
              
              // 只有部分重叠时沿边滑开
              if (other.x + other.hitBox[0] < actor.x + actor.hitBox[0]
                  && other.x + other.hitBox[0] + other.hitBox[2] > actor.x + actor.hitBox[0]) {
                actor.dx += 2;
              }
  
              if (other.x + other.hitBox[0] < actor.x + actor.hitBox[0] + actor.hitBox[2]
                  && other.x + other.hitBox[0] + other.hitBox[2] > actor.x + actor.hitBox[0] + actor.hitBox[2]) {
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
      // Moving left mirrors moving up on the x axis, sliding vertically on contact.
      actor.dx = resolve ? -actor.speed : -2;
      actor.dy = 0;
      
      if (actor.x + actor.hitBox[0] - actor.speed < 0) {
        int edge = -(actor.x + actor.hitBox[0]);
        
        actor.dx = edge > actor.dx ? edge : actor.dx;
      }
      
      for (int j = 0; j < mapObjects.size(); j++) {
        Actor other;
        
        if ((other = (Actor) mapObjects.elementAt(j)).shown && !other.equals(actor) && other.hitBox != null
            // 不在右边
            && other.x + other.hitBox[0] + other.hitBox[2] <= actor.x + actor.hitBox[0]
            // 但是有交叉
            && other.y + other.hitBox[1] + other.hitBox[3] > actor.y + actor.hitBox[1]
            && other.y + other.hitBox[1] < actor.y + actor.hitBox[1] + actor.hitBox[3]
            // 并且将要下一帧碰撞
            && actor.x + actor.hitBox[0] - actor.speed < other.x + other.hitBox[0] + other.hitBox[2]) {
          int gap = -(actor.x + actor.hitBox[0] - (other.x + other.hitBox[0] + other.hitBox[2]));
          actor.dx = gap > actor.dx ? gap : actor.dx;
          
          // 已经贴住时处理接触
          if (gap == actor.dx && actor.dx == 0) {
            if (resolve) {
              if (handleSpriteContact(actor, other)) {
                break;
              }
              
              // 只有部分重叠时沿边滑开
              if (other.y + other.hitBox[1] < actor.y + actor.hitBox[1]
                  && other.y + other.hitBox[1] + other.hitBox[3] > actor.y + actor.hitBox[1]) {
                actor.dy += 2;
              }
  
              if (other.y + other.hitBox[1] < actor.y + actor.hitBox[1] + actor.hitBox[3]
                  && other.y + other.hitBox[1] + other.hitBox[3] > actor.y + actor.hitBox[1] + actor.hitBox[3]) {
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
      // Moving right mirrors moving left against the map width.
      actor.dx = resolve ? actor.speed : 2;
      actor.dy = 0;
      
      if (actor.x + actor.hitBox[0] + actor.hitBox[2] + actor.speed > backdrop.mapWidth) {
        int edge = backdrop.mapWidth - (actor.x + actor.hitBox[0] + actor.hitBox[2]);
        
        actor.dx = edge < actor.dx ? edge : actor.dx;
      }
      
      for (int j = 0; j < mapObjects.size(); j++) {
        Actor other;
        
        if ((other = (Actor) mapObjects.elementAt(j)).shown && !other.equals(actor) && other.hitBox != null
            // 不在左边
            && other.x + other.hitBox[0] >= actor.x + actor.hitBox[0] + actor.hitBox[2]
            // 但是有交叉
            && other.y + other.hitBox[1] + other.hitBox[3] > actor.y + actor.hitBox[1]
            && other.y + other.hitBox[1] < actor.y + actor.hitBox[1] + actor.hitBox[3]
            // 并且将要下一帧碰撞
            && actor.x + actor.hitBox[0] + actor.hitBox[2] + actor.speed > other.x + other.hitBox[0]) {
          int gap = other.x + other.hitBox[0] - (actor.x + actor.hitBox[0] + actor.hitBox[2]);
          actor.dx = gap < actor.dx ? gap : actor.dx;
          
          // 已经贴住时处理接触
          if (gap == actor.dx && actor.dx == 0) {
            if (resolve) {
              if (handleSpriteContact(actor, other)) {
                break;
              }
              
              // 只有部分重叠时沿边滑开
              if (other.y + other.hitBox[1] < actor.y + actor.hitBox[1]
                  && other.y + other.hitBox[1] + other.hitBox[3] > actor.y + actor.hitBox[1]) {
                actor.dy += 2;
              }
  
              if (other.y + other.hitBox[1] < actor.y + actor.hitBox[1] + actor.hitBox[3]
                  && other.y + other.hitBox[1] + other.hitBox[3] > actor.y + actor.hitBox[1] + actor.hitBox[3]) {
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
   * Returns true when the contact consumes the move. Only the player triggers exits (id 1000)
   * and scripts (id 3000 and up). An actor outside the party always stops here, while other
   * party members may slide past.
   */
  private boolean handleSpriteContact(Actor actor, Actor other) throws IOException {
    if (actor.equals(gameData.party.leader)) {
      if (other.id == 1000) {
        // other.frame + 1 is the layout column of this exit: -1 blocks, -2 asks about the world
        // map, anything else is the next row.
        if (mapLayout[layoutRow][other.frame + 1] == -1) {
          return true;
        } else if (mapLayout[layoutRow][other.frame + 1] == -2) {
          // The world map prompt accepts both keys and confirms with action 1.
          showDialog("前往大地图？", 1, 2, 138);
          return true;
        }
        
        layoutRow = mapLayout[layoutRow][other.frame + 1];
        // Reads column 0 of the new row, so layoutRow has to be updated first.
        targetStage = mapLayout[layoutRow][0];
        changingStage = true;
        beginLoading(8, null);
        
        return true;
      }
      
      // Touching a script object starts its script.
      if (other.id >= 3000) {
        loadScript(other.id);
        return true;
      }
    } else if (!gameData.party.steps.contains(actor)) {
      return true;
    }
    
    return false;
  }

  /**
   * quests holds string pairs: a questTable index, then a state that becomes -2 when done and
   * -1 when not. Column 12 picks the rule. Rule 0 caps the counter at column 14. Rule 1 copies the
   * absolute value stored after key column 15 in the list of type column 13, capped at column 14.
   * Rule 2 is done when the counter equals column 13.
   */
  private void updateQuests() {
    if (gameData.quests.isEmpty()) {
      return;
    }
    // Steps by two, so an odd-sized quests would read past its end at i + 1.
    for (int i = 0; i < gameData.quests.size(); i += 2) {
      switch (questTable[Draw.intAt(gameData.quests, i)][12]) {
      case 0: {
        int index = Draw.intAt(gameData.quests, i);
        
        if (questCounters[index] >= questTable[index][14]) {
          questCounters[index] = questTable[index][14];
          
          gameData.quests.setElementAt(String.valueOf(-2), i + 1);
        }
        
        break;
      }
      case 1: {
        int index = Draw.intAt(gameData.quests, i);
        
        Vector flagList;

        // For example a rule-1 quest for gift row 4 with column 14 at 3 becomes done once gifts
        // holds "4" followed by a count of 3 or more.
        if ((flagList = getListByType(questTable[index][13])).contains(String.valueOf(questTable[index][15]))) {
          questCounters[index] = Math.abs(Draw.intAt(flagList, flagList.indexOf(String.valueOf(questTable[index][15])) + 1));

          if (questCounters[index] >= questTable[index][14]) {
            questCounters[index] = questTable[index][14];
            
            gameData.quests.setElementAt(String.valueOf(-2), i + 1);
          } else {
            gameData.quests.setElementAt(String.valueOf(-1), i + 1);
          }
        } else {
          gameData.quests.setElementAt(String.valueOf(-1), i + 1);
        }
        
        break;
      }
      case 2: {
        int index = Draw.intAt(gameData.quests, i);
        
        // Rule 2 compares the counter set by findTargetId with the actor in column 13.
        if (questCounters[index] == questTable[index][13]) {
          gameData.quests.setElementAt(String.valueOf(-2), i + 1);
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
    // For example gameTime 30 gives hourBranch 6, total 2, month 2, year 0; gameTime 300 gives
    // hourBranch 12, total 24, month 12, year (300 - 12 - 144) / 144 = 1.
    gameTime += delta;
    hourBranch = gameTime % 12 == 0 ? 12 : gameTime % 12;
    int total = gameTime % 12 == 0 ? gameTime / 12 - 1 : gameTime / 12;
    month = gameTime > 12 ? total % 12 == 0 ? 12 : total % 12 : 0;
    year = gameTime > 144 ? (gameTime - hourBranch - month * 12) / 144 : 0;
  }

  // 每行：关卡编号，随后是四个出口的目标行（-1 无出口，-2 前往大地图）
  private static byte[][] getMapLayout(int index) {
    // A new array is built on every call, so callers can keep the result.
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
		messages = null;
		System.out.println("loadscript:" + currentScriptId);
		// The script resource is named by its id under /script/.
		InputStream is = getClass().getResourceAsStream("/script/" + currentScriptId);
		DataInputStream dis = new DataInputStream(is);
		// Format: row count, then for each row its length and shorts; then a text count, where -1
		// keeps the previous texts, and the strings.
		script = new short[dis.readShort()][];
		for (int i = 0; i < script.length; i++) {
			short[] ha = new short[dis.readShort()];
			for (int j = 0; j < ha.length; j++) {
				ha[j] = dis.readShort();
			}
			script[i] = ha;
		}

		short textCount = dis.readShort();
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
		script = null;
		texts = null;
		choiceTable = null;
		if (bigImage != null) {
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

		if (script[nextIndex][0] == commandIndex) {
			// A row runs when the clock reaches its start value, so start values act as frame
			// times.
			int n2 = 1;
			// A resumed script continues after the op saved by op 62 instead of at the row start.
			if (scriptNeedResumed && currentScriptId == scriptResumeId) {
				n2 = opResumeIdx + 1;
				scriptNeedResumed = false;
				scriptResumeId = -1;
				opResumeIdx = -1;
			}
			for (; n2 < script[nextIndex].length; n2++) {
				switch (script[nextIndex][n2]) {
					case 0 :
						gameData.party.leader.x = script[nextIndex][++n2];
						gameData.party.leader.y = script[nextIndex][++n2];
						break;
					case 1 :
						gameData.party.leader.facing = script[nextIndex][++n2];
						gameData.party.leader.frame = script[nextIndex][++n2];
						gameData.party.leader.layer = script[nextIndex][++n2];
						if (script[nextIndex][++n2] == 1) {
							gameData.party.lineUp();
						}
						break;
					case 2 :
						gameData.party.leader.dx = script[nextIndex][++n2];
						gameData.party.leader.dy = script[nextIndex][++n2];
						break;
					case 3 :
						gameData.party.leader.dx = 0;
						gameData.party.leader.dy = 0;
						gameData.party.leader.frame = gameData.party.leader.facingAnimation(0);
						break;
					case 4 : {
						// Speaker "无" means no name.
						speakerName = texts[script[nextIndex][++n2]];
						if (speakerName.equals("\u65e0")) {
							speakerName = null;
						}
						textLines = Draw.wrapText(texts[script[nextIndex][++n2]], 230,
								GameFonts.DEFAULT_FONT);
						dialogVisible = true;
						dialogHeld = false;
						scrollOffset = 0;
						currentLine = 1;
						revealedChars = 1;
						dialogColor = 0xffffff;
						dialogX = 8;
						dialogY = 260;
						linesPerPage = 3;
						linesOnPage = scrollOffset + linesPerPage > textLines.size() ? textLines.size()
																							% linesPerPage : linesPerPage;
						// Each choice is a text index and a target row.
						short choiceCount = script[nextIndex][++n2];
						if (choiceCount > 0) {
							choiceTable = new short[choiceCount][2];
							for (int i = 0; i < choiceTable.length; i++) {
								choiceTable[i][0] = script[nextIndex][++n2];
								choiceTable[i][1] = script[nextIndex][++n2];
							}
						}
						break;
					}
					case 5 : {
						short actorId = script[nextIndex][++n2];
						short mapId = script[nextIndex][++n2];
						// The actor is hidden now only when the record is for another map;
						// loadStage applies it later.
						if (mapId != currentStage) {
							for (int i = 0; i < sprites.length; i++) {
								if (sprites[i].id == actorId) {
									sprites[i].shown = false;
								}
							}
						}
						// The actor id must already be in objectStates, because the entry after it
						// holds that actor's state. Here that state is the negated map id.
						objectStates.setElementAt(new Integer(-mapId), objectStates.indexOf(new Integer(actorId)) + 1);
						break;
					}
					case 6 : {
						short target = script[nextIndex][++n2];
						// Target -1 sets the leader's emote; other ids set the matching sprite's
						// emote.
						if (target == -1) {
							gameData.party.leader.emoteId = script[nextIndex][++n2];
							gameData.party.leader.setEmote(gameData.party.leader.emoteId);
							break;
						}
						if (target >= 0) {
							for (int i = 0; i < sprites.length; i++) {
								if (sprites[i].id == target) {
									sprites[i].emoteId = script[nextIndex][++n2];
									sprites[i].setEmote(sprites[i].emoteId);
									break;
								}
							}
						}
						break;
					}
					case 7 :
						focusX = script[nextIndex][++n2];
						focusY = script[nextIndex][++n2];
						break;
					case 8 :
						cameraSpeedX = script[nextIndex][++n2];
						cameraSpeedY = script[nextIndex][++n2];
						break;
					case 9 : {
						targetStage = script[nextIndex][++n2];
						// With formation -1 the stage loads without an exit layout; the second
						// operand picks a loading screen or an immediate load.
						boolean showIntro = script[nextIndex][++n2] == 1;
						short formation = script[nextIndex][++n2];
						if (formation >= 0) {
							mapLayout = getMapLayout(formation);
							layoutRow = script[nextIndex][++n2];
							previousRow = script[nextIndex][++n2];
							targetStage = mapLayout[layoutRow][0];
						} else {
							mapLayout = null;
						}
						if (showIntro) {
							changingStage = true;
							beginLoading(8, null);
							break;
						}
						loadStageStep(false);
						break;
					}
					case 10 :
						fadingIn = true;
						// Fades start at step 16. Fading out also waits 20 through fadeHeight.
						fadeBands = 16;
						break;
					case 11 :
						fadingOut = true;
						fadeBands = 16;
						fadeHeight = 20;
						break;
					case 14 : {
						short actorId = script[nextIndex][++n2];
						for (int i = 0; i < sprites.length; i++) {
							if (sprites[i].id == actorId) {
								sprites[i].x = script[nextIndex][++n2];
								sprites[i].y = script[nextIndex][++n2];
								break;
							}
						}
						break;
					}
					case 15 : {
						short actorId = script[nextIndex][++n2];
						for (int i = 0; i < sprites.length; i++) {
							if (sprites[i].id == actorId) {
								sprites[i].facing = script[nextIndex][++n2];
								sprites[i].active = sprites[i].setActive(sprites[i].facing);
								sprites[i].frame = script[nextIndex][++n2];
								sprites[i].layer = script[nextIndex][++n2];
								break;
							}
						}
						break;
					}
					case 16 : {
						short actorId = script[nextIndex][++n2];
						for (int i = 0; i < sprites.length; i++) {
							if (sprites[i].id == actorId) {
								sprites[i].dx = script[nextIndex][++n2];
								sprites[i].dy = script[nextIndex][++n2];
								break;
							}
						}
						break;
					}
					case 17 : {
						short actorId = script[nextIndex][++n2];
						for (int i = 0; i < sprites.length; i++) {
							if (sprites[i].id == actorId) {
								sprites[i].dx = 0;
								sprites[i].dy = 0;
								break;
							}
						}
						break;
					}
					case 25 : {
						short type = script[nextIndex][++n2];
						short itemId = script[nextIndex][++n2];
						short count = script[nextIndex][++n2];
						// Adds to the category chosen by type and queues a notice.
						CounterTable.addCount(getListByType(type), itemId, count);
						addMessage(new StringBuffer().append("\u83b7\u5f97 ").append(itemNames[getTableValue(type, itemId, 0)])
								.append("X").append(count).toString());
						break;
					}
					case 27 : {
						short imageId = script[nextIndex][++n2];
						textLines = Draw.wrapText(texts[script[nextIndex][++n2]], 150,
								GameFonts.DEFAULT_FONT);
						scrollOffset = 0;
						currentLine = 1;
						revealedChars = 1;
						dialogColor = 0;
						charDelay = 3;
						dialogX = 47;
						// Without a picture the text uses 8 lines from y 66; with one, 4 lines
						// under it from y 164.
						dialogY = imageId < 0 ? 66 : 164;
						linesPerPage = imageId < 0 ? 8 : 4;
						linesOnPage = scrollOffset + linesPerPage > textLines.size() ? textLines.size()
																							% linesPerPage : linesPerPage;
						animations[2].resetState();
						if (imageId >= 0) {
							overlayName = new StringBuffer().append("over").append(imageId).append(".png").toString();
							overlayImage = ResourceCache.loadImage(new StringBuffer().append("/").append(overlayName)
									.toString());
						}
						phase = 23;
						break;
					}
					case 32 : {
						short type = script[nextIndex][++n2];
						short itemId = script[nextIndex][++n2];
						short count = script[nextIndex][++n2];
						CounterTable.subtractCount(getListByType(type), itemId, count);
						addMessage(new StringBuffer().append("\u5931\u53bb ").append(itemNames[getTableValue(type, itemId, 0)])
								.append("X").append(count).toString());
						break;
					}
					case 34 : {
						isMuted = true;
						short index = script[nextIndex][++n2];
						pendingParams = new short[2];
						pendingParams[0] = script[nextIndex][++n2];
						pendingParams[1] = script[nextIndex][++n2];
						// Names are taken two per index, so index 3 reads entry 6. Returning here
						// skips nextIndex++, and isMuted stops commandIndex from advancing.
						audio.show(GameMidlet.instance, soundNames[index << 1], index, flags[index]);
						return;
					}
					case 36 : {
						short taskId = script[nextIndex][++n2];
						// Adds the quest pair with state -1.
						gameData.quests.addElement(String.valueOf(taskId));
						gameData.quests.addElement(String.valueOf(-1));
						switch (questTable[taskId][12]) {
							case 0 :
							case 1 :
								// Rules 0 and 1 count from 0; rule 2 starts at -1 until a talk
								// sets it.
								questCounters[taskId] = 0;
								break;
							case 2 :
								questCounters[taskId] = -1;
								break;
							default :
								break;
						}
						break;
					}
					case 37 : {
						short count = script[nextIndex][++n2];
						if (count < 0) {
							// A negative count fights the actor stored in giftItem.
							enemyIds = new int[1];
							enemyIds[0] = giftItem;
						} else {
							enemyIds = new int[count];
							for (int i = 0; i < enemyIds.length; i++) {
								enemyIds[i] = script[nextIndex][++n2];
							}
						}
						int first = actorStats[enemyIds[0]][7];
						int second = actorStats[enemyIds[0]][9];
						int third = actorStats[enemyIds[0]][11];
						// Only a strict maximum updates battleKind. A tie such as 5, 5, 3
						// keeps the previous value.
						if (first > second && first > third) {
							battleKind = 0;
						}
						if (second > first && second > third) {
							battleKind = 1;
						}
						if (third > first && third > second) {
							battleKind = 2;
						}
						beginLoading(13, null);
						break;
					}
					case 38 :
						// Jumps on the outcome of the last battle.
						branch(battleWon, n2);
						return;
					case 39 : {
						int actorId = opponentSprite.id;
						int value = actorStats[opponentSprite.id][13];
						// Stored as the pair (actor id, actorStats column 13).
						gameData.members.addElement(String.valueOf(actorId));
						gameData.members.addElement(String.valueOf(value));
						addMessage(new StringBuffer().append("\u5f97\u5230 ").append(itemNames[actorStats[opponentSprite.id][0]])
								.toString());
						opponentSprite.shown = false;
						opponentSprite.release();
						opponentSprite = null;
						break;
					}
					case 40 : {
						short actorId = script[nextIndex][++n2];
						// Marks the flower met by replacing its negated id, hides its sprite and
						// records state 0.
						gameData.flowers.setElementAt(String.valueOf(actorId),
								gameData.flowers.indexOf(String.valueOf(-actorId)));
						for (int i = 0; i < sprites.length; i++) {
							if (sprites[i].id == actorId) {
								sprites[i].shown = false;
								break;
							}
						}
						objectStates.setElementAt(new Integer(0), objectStates.indexOf(new Integer(actorId)) + 1);
						addMessage(new StringBuffer().append("\u5f97\u5230 ").append(itemNames[actorStats[actorId][0]])
								.toString());
						break;
					}
					case 41 :
						// Jumps on whether currentId has no affection pair.
						branch(!gameData.affection.contains(String.valueOf(currentId)), n2);
						return;
					case 42 :
						giftItem = -1;
						// Opens the gift list; resumeMap returns here after a pick or back.
						openItemPanel(2, 2);
						break;
					case 43 :
						if (giftItem >= 0) {
							nextIndex = script[nextIndex][++n2];
							commandIndex = script[nextIndex][0];
							if (gameData.affection.contains(String.valueOf(currentId))) {
								int index = gameData.affection.indexOf(String.valueOf(currentId));
								// Adds the gift's column 2 to the affection; 40 plus 25 stores
								// -65, and reaching 100 removes the pair.
								int total = Math.abs(Draw.intAt(gameData.affection, index + 1))
										+ giftTable[giftItem][2];
								if (total >= 100) {
									gameData.affection.removeElementAt(index);
									gameData.affection.removeElementAt(index);
									return;
								}
								gameData.affection.setElementAt(String.valueOf(-total), index + 1);
							}
							return;
						}
						// Without a gift the first target is skipped and the second used.
						n2++;
						nextIndex = script[nextIndex][++n2];
						commandIndex = script[nextIndex][0];
						return;
					case 44 :
						// Jumps on whether any flowers exist.
						branch(!gameData.flowers.isEmpty(), n2);
						return;
					case 46 :
						branch(giftItem >= 0, n2);
						return;
					case 47 :
						setupScrollBar(223, 49, 100, gameData.flowers.size() / 2);
						bookCursor = 0;
						scrollOffset = 0;
						phase = 30;
						break;
					case 48 :
						openCraft(true);
						break;
					case 49 : {
						updateQuests();
						// Refreshes quest states, then jumps on whether the quest is done (-2).
						int index = gameData.quests.indexOf(String.valueOf(script[nextIndex][++n2]));
						branch(Draw.intAt(gameData.quests, index + 1) == -2, n2);
						return;
					}
					case 50 : {
						short taskId = script[nextIndex][++n2];
						int index = gameData.quests.indexOf(String.valueOf(taskId));
						// Removes the quest pair and records completion for prerequisites.
						gameData.quests.removeElementAt(index);
						gameData.quests.removeElementAt(index);
						questStates[taskId] = -2;
						break;
					}
					case 51 :
						cameraSpeedX = 0;
						cameraSpeedY = 0;
						break;
					case 52 :
						// Jumps on whether the quest is listed.
						branch(gameData.quests.contains(String.valueOf(script[nextIndex][++n2])), n2);
						return;
					case 53 :
						// Jumps on elapsed time reaching the operand.
						branch(gameTime >= script[nextIndex][++n2], n2);
						return;
					case 54 :
						// Jumps on whether the category holds the item.
						branch(getListByType(script[nextIndex][++n2]).contains(
								String.valueOf(script[nextIndex][++n2])), n2);
						return;
					case 55 :
						// Jumps on a leader stat reaching the operand.
						branch(gameData.party.leader.stats[script[nextIndex][++n2]] >= script[nextIndex][++n2], n2);
						return;
					case 56 : {
						int[] targets = new int[script[nextIndex][++n2]];
						for (int i = 0; i < targets.length; i++) {
							targets[i] = script[nextIndex][++n2];
						}
						// Jumps to a random target row.
						nextIndex = targets[Draw.randomBetween(0, targets.length - 1)];
						commandIndex = script[nextIndex][0];
						return;
					}
					case 57 :
						if (bigImage != null) {
							ResourceCache.unloadImage(new StringBuffer().append("/").append(loadedImageName).toString());
							bigImage = null;
						}
						// Shows a full-screen picture and pauses the script for the given frames.
						loadedImageName = new StringBuffer().append("bigImg").append(script[nextIndex][++n2])
								.append(".png").toString();
						bigImage = ResourceCache.loadImage(new StringBuffer().append("/").append(loadedImageName)
								.toString());
						delayFrames = script[nextIndex][++n2];
						break;
					case 58 :
						// Ends the script, or goes back to the one saved by op 62.
						clearScriptInfo();
						if (scriptNeedResumed) {
							loadScript(scriptResumeId);
						}
						return;
					case 59 : {
						short actorId = script[nextIndex][++n2];
						short foundIndex = script[nextIndex][++n2];
						short missingIndex = script[nextIndex][++n2];
						boolean found = false;
						if (!gameData.members.isEmpty()) {
							for (int i = 0; i < gameData.members.size(); i += 2) {
								if (Draw.intAt(gameData.members, i) == actorId) {
									found = true;
									break;
								}
							}
						}
						// Jumps on whether the actor is a member.
						if (found) {
							nextIndex = foundIndex;
							commandIndex = script[nextIndex][0];
							return;
						}
						nextIndex = missingIndex;
						commandIndex = script[nextIndex][0];
						return;
					}
					case 60 : {
						Vector vector = Draw.wrapText(texts[script[nextIndex][++n2]], 150,
								GameFonts.DEFAULT_FONT);
						// Each wrapped line becomes its own notice.
						for (int i = 0; i < vector.size(); i++) {
							addMessage(vector.elementAt(i).toString());
						}
						break;
					}
					case 61 : {
						// The current script's data is dropped before the new one is read.
						// Returning skips nextIndex++, because loadScript resets the indices.
						short nextScript = script[nextIndex][++n2];
						clearScriptInfo();
						loadScript(nextScript);
						return;
					}
					case 62 : {
						// Saves where to resume, skipping one operand, then switches scripts; the
						// flag is set after loadScript.
						scriptResumeId = script[nextIndex][++n2];
						n2++;
						opResumeIdx = script[nextIndex][++n2];
						short nextScript = script[nextIndex][++n2];
						clearScriptInfo();
						loadScript(nextScript);
						scriptNeedResumed = true;
						return;
					}
					case 63 :
						// Frames, then x and y amplitude.
						shakeTime = script[nextIndex][++n2];
						shakeX = script[nextIndex][++n2];
						shakeY = script[nextIndex][++n2];
						break;
					case 64 :
						flashPending = true;
						// The operand picks black, white or red.
						flashColor = FLASH_COLORS[script[nextIndex][++n2]];
						break;
					case 65 :
						transitionFrame = 0;
						pageIndex = 0;
						// The picker starts at the current year and month.
						pickedYear = year;
						pickedMonth = month;
						phase = 32;
						break;
					default :
						break;
				}
			}
			// The row has run, so the next one waits for its start value.
			nextIndex++;
		}
		// A pending purchase freezes the clock.
		if (isMuted) {
			return;
		}
		// A visible dialog freezes the clock unless it is held.
		if (dialogVisible && !dialogHeld) {
			return;
		}
		// The camera pans once per frame while the clock runs.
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
		// The true target is at pos + 1 and the false target at pos + 2.
		if (condition) {
			nextIndex = script[nextIndex][++pos];
			commandIndex = script[nextIndex][0];
			return;
		}
		pos++;
		nextIndex = script[nextIndex][++pos];
		commandIndex = script[nextIndex][0];
	} 
    
    /**
     * Appends (id, -value) pairs from startObjectStates only when flag is false. startObjectStates
     * must have even length. Repeated calls append duplicates.
     */
    private void initObjectStates(boolean flag){
		if(this.objectStates == null)
			this.objectStates = new Vector();
		
		if(!flag){
			for(int b1 = 0; b1 < this.startObjectStates.length; b1 += 2){
				this.objectStates.addElement(new Integer(this.startObjectStates[b1]));
				this.objectStates.addElement(new Integer(-this.startObjectStates[b1 + 1]));
			}
		}
	}

	/**
	 * Returns the image index for an actor's portrait: true gives gameImages 6 to 8, false gives
	 * battleImages 1 to 3; -1 means no portrait.
	 */
	private static int portraitFor(int i, boolean b){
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

	
	/**
	 * Records a press for this frame and marks the key held.
	 */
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

	/**
	 * Records a release; paint clears the held bit next frame.
	 */
	protected final void keyReleased(int c){
		int i = keyCodeToFlag(c);
		if(i == 0)
			return;
		this.changedKeys |= i;
		
	}

	// maps a key code to its single-bit key flag, 0 for unhandled keys
	private int keyCodeToFlag(int c){
		// -6 and -7 become the bits that gameKeys turns into 32 and 64.
		if(c == -6)
			return 131072;
		if(c == -7)
			return 262144;
		if(c == -10)
			return 524288;
		if(c == -11)
			return 1048576;
		if(c == KEY_NUM0)
			return 1;
		if(c == KEY_NUM1)
			return 2;
		if(c == KEY_NUM2)
			return 4;
		if(c == KEY_NUM3)
			return 8;
		if(c == KEY_NUM4)
			return 16;
		if(c == KEY_NUM5)
			return 32;
		if(c == KEY_NUM6)
			return 64;
		if(c == KEY_NUM7)
			return 128;
		if(c == KEY_NUM8)
			return 256;
		if(c == KEY_NUM9)
			return 512;
		if(c == KEY_POUND)
			return 2048;
		if(c == KEY_STAR)
			return 1024;
		if(getGameAction(c) == LEFT)
			return 4096;
		if(getGameAction(c) == RIGHT)
			return 8192;
		if(getGameAction(c) == UP)
			return 16384;
		if(getGameAction(c) == DOWN)
			return 32768;
		if(getGameAction(c) == FIRE)
			return 65536;
		return 0;
	}
    
    
    /**
     * Merges digit keys and directions: 4 or left gives 1, 6 or right gives 2, 2 or up gives 4, 8
     * or down gives 8, 5 or fire gives 16.
     */
    private static int gameKeys(int i){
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
	

    
    /**
     * Applies a purchase result and resumes the paused script.
     */
    public final void onResult(OwnedItem sms){
		MenuItem item;
		
		if(sms.label.equals(SmsPayScreen.payTag))
			try{
				item = (MenuItem) sms;
				
				// Group 0 applies the purchase and continues at pendingParams[0]; other groups
				// continue at pendingParams[1].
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
							commandIndex = script[nextIndex][0];
						}
						break;
					case 1:
						if(!flags[1])
							flags[1] = true;
						if(isMuted)
						{
							isMuted = false;
							nextIndex = pendingParams[0];
							commandIndex = script[nextIndex][0];
						}
						break;
					case 2:
						flags[2] = true;
						if(isMuted)
						{
							isMuted = false;
							nextIndex = pendingParams[0];
							commandIndex = script[nextIndex][0];
						}
						break;
					case 3:
						if(!hasItems)
							hasItems = true;
						if(isMuted)
						{
							isMuted = false;
							nextIndex = pendingParams[0];
							commandIndex = script[nextIndex][0];
						}
						break;
					case 4:
						// Each doubling purchase doubles the multiplier; the shop stops at 16.
						expMultiplier <<= 1;
						break;
					case 5:
						finished = true;
						hasItems = true;
						expMultiplier = 16;
						flags[0] = true;
						flags[1] = true;
						flags[2] = true;
						for(int l = 0; l < tonicTable.length; l++)
							CounterTable.addCount(gameData.tonics, l, 100);
						
						showDialog("\u611F\u8C22\u60A8\u5BF9\u6211\u4EEC\u7684\u652F\u6301\uFF01", 0, 0, 138);
						if(isMuted)
						{
							isMuted = false;
							nextIndex = pendingParams[0];
							commandIndex = script[nextIndex][0];
						}
						break;
					case 6:
						// Revives: the leader is healed and the fallen members come back in battle
						// positions.
						gameData.party.leader.stats[9] = gameData.party.leader.stats[10];
						gameData.party.leader.action = gameData.party.leader.actionFor(8, battleKind);
						int i1 = fallenMembers.steps.size();
						
						for(int j1 = 0; j1 < i1; j1++)
							addUnit(gameData.party, fallenMembers.getStep(j1).id, true);

						layoutUnits(gameData.party, true);
						for(int k1 = 0; k1 < i1; k1++)
							fallenMembers.getStep(k1).dispose();
						
						fallenMembers = new StepChain();
						if(isMuted)
						{
							isMuted = false;
							nextIndex = pendingParams[0];
							commandIndex = script[nextIndex][0];
						}
						break;
					case 7:
						// Raises the level rounds to at most 4, then applies them at once.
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
							commandIndex = script[nextIndex][0];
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
							commandIndex = script[nextIndex][0];
						}
						break;
					case 1:
						if(isMuted)
						{
							isMuted = false;
							nextIndex = pendingParams[1];
							commandIndex = script[nextIndex][0];
						}
						break;
					case 2:
						if(isMuted)
						{
							isMuted = false;
							nextIndex = pendingParams[1];
							commandIndex = script[nextIndex][0];
						}
						break;
					case 3:
						if(isMuted)
						{
							isMuted = false;
							nextIndex = pendingParams[1];
							commandIndex = script[nextIndex][0];
						}
						break;
					case 4:
						if(isMuted)
						{
							isMuted = false;
							nextIndex = pendingParams[1];
							commandIndex = script[nextIndex][0];
						}
						break;
					case 5:
						if(isMuted)
						{
							isMuted = false;
							nextIndex = pendingParams[1];
							commandIndex = script[nextIndex][0];
						}
						break;
					case 6:
						if(isMuted)
						{
							isMuted = false;
							nextIndex = pendingParams[1];
							commandIndex = script[nextIndex][0];
						}
						// A refused revive leaves the battle and starts an ending script.
						beginLoading(22, null);
						if(enemyIds[0] == 85 && currentScriptId == 4024)
							loadScript(9002);
						else
						{
							music.setResource((new StringBuffer()).append("/mid/").append(bgmFiles[3]).toString());
							loadScript(9001);
						}
						break;
					case 7:
						if(isMuted)
						{
							isMuted = false;
							nextIndex = pendingParams[1];
							commandIndex = script[nextIndex][0];
						}			
						break;
					}
				}
				// Shows this canvas again after the purchase screen.
				Display.getDisplay(GameMidlet.instance).setCurrent(this);
			}catch(Exception e){
				return;
			}
	}
    

    public final SmsMessage getSms(int i){	
    	// Throws ArrayIndexOutOfBoundsException outside 0 to getSmsCount() minus 1.
    	return items[i];
    }


    /**
     * Number of purchases offered to the purchase screen.
     */
    public final int getSmsCount(){
    	return items.length;
    }


    /**
     * Returns a fixed store name string.
     */
    public final String getStoreName(){
    	return "wistone_huangdi_rms";
    }
}
