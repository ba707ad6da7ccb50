package com.pridara.basic;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.CraftSlot;
import unnamed.Actor;
import unnamed.MidiPlayer;
import unnamed.CounterTable;
import unnamed.AnimationPlayer;
import unnamed.Backdrop;
import unnamed.Storage;
import unnamed.Step;
import unnamed.Tile;
import unnamed.StepChain;
import unnamed.ResultListener;
import unnamed.Draw;
import unnamed.ResourceCache;

public final class GameData extends Canvas implements ResultListener {
	private int x;
	private int y;
	private int mode;
	private int nextMode;
	private int count;
	private int level;
	private int loadStep;
	private int phase;
	private AnimationPlayer datFile;
	private Vector itemList;
	private int collisionLeft;
	private CounterTable gameData;
	private CraftSlot[] sprites;
	private CraftSlot activeLayer2;
	private Tile[] layers;
	private StepChain playerSprite;
	private StepChain enemies;
	private Vector battleLog;
	private Backdrop backdrop;
	private int activeIndex;
	private int areaType;
	private int scrollX;
	private int roomIndex;
	private byte[][] tileGrid;
	private int scrollY;
	private int cursorX;
	private int cursorY;
	private int direction;
	private int floor;
	private String[] itemNames;
	private int[][] hpTable;
	private int[][] actorStats;
	private int[][] actorAttrs;
	private int[][] collisionMap2;
	private int[][] animFrames;
	private int[][] indexTable;
	private int[][] actorConfig;
	private Vector dialogLines;
	private int activeLayer;
	private Vector effects2;
	private Image[] images;
	// スクロール画像
	private String[] scrollImageNames = {"scroll.png"};
	private Image[] images2;
	private String[] partImageNames = {"num1.png", "num2.png", "timeB.png", "timeF.png", "scroll.png", "font.png",
			"face0.png", "face1.png", "face2.png", "button.png"};
	private AnimationPlayer[] menuFiles;
	private String[] menuFileNames = {"menuM.dat"};
	private Image background2;
	private AnimationPlayer[] animations;
	private int heroIndex;
	private int battleWinner;
	private AnimationPlayer battleFile;
	private Image[] barImages;
	private String[] bloodImageNames = {"blood.png", "face0.png", "face1.png", "face2.png"};
	private AnimationPlayer[] actionButtons;
	private String[] menuBfileNames = {"menuB.dat"};
	private boolean battleOver;
	private Vector actingUnits;
	private int turn;
	private int experience;
	private boolean active;
	private String currentStage;
	private int[] deadUnitIds;
	private Vector textLines;
	private String[] stockNames;
	private byte[] stockCounts;
	private Vector stockList;
	private int[] flags2;
	private int[] counters;
	private Vector savedIds;
	private Vector displayList;
	private MidiPlayer loader;
	private String[] bgmFiles;
	private int[] enemyIds;

	/**
	 * Each call runs one step chosen by loadStep and then advances it. The last step does not
	 * advance; it starts the menu.
	 */
	private void unloadResources() {
		switch (loadStep) {
		case 0:
			// 変数
			if (flags2 != null)
				flags2 = null;
			if (counters != null)
				counters = null;
			if (gameData != null) {
				for (int i = 0; i < gameData.store.steps.size(); i++)
					gameData.store.stepAt(i).dispose();
				gameData = null;
			}

			// レベル
			if (sprites != null) {
				for (int i = 0; i < sprites.length; i++)
					sprites[i].unload();
				sprites = null;
			}
			if (activeLayer2 != null) {
				activeLayer2.unload();
				activeLayer2 = null;
			}
			if (layers != null)
				layers = null;

			if (battleLog != null)
				battleLog = null;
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
					// images2 is parallel to partImageNames, so the same index gives the path to
					// free.
					ResourceCache.freeImage('/' + partImageNames[i]);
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
				images[i] = ResourceCache.imageAt('/' + scrollImageNames[i]);

			addProgress(20, false);
			loadStep++;
			break;

		case 3:
			background2 = ResourceCache.imageAt("/cover.png");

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

	private void prepareBattle() {
		switch (loadStep) {

		case 0:
			actingUnits = new Vector();
			enemies = new StepChain();

			if (backdrop != null) {
				backdrop.clear();
				backdrop = null;
			}
			if (battleLog != null) {
				// The draw list is rebuilt to hold only the party members.
				battleLog.removeAllElements();
				for (int i = 0; i < gameData.store.steps.size(); i++)
					battleLog.addElement((Step) gameData.store.steps.elementAt(i));
			}

			if (sprites != null) {
				for (int i = 0; i < sprites.length; i++) {
					// Only the sprite matching activeLayer survives into the battle, as
					// activeLayer2. All others are unloaded.
					if (sprites[i].id == activeLayer)
						activeLayer2 = sprites[i];
					else
						sprites[i].unload();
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
					deadUnitIds[i] = gameData.store.stepAt(gameData.store.steps.size() - 1).id;
					removeUnit(gameData.store, gameData.store.stepAt(gameData.store.steps.size() - 1));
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
				barImages[i] = ResourceCache.imageAt('/' + bloodImageNames[i]);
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
			heroIndex = gameData.store.steps.indexOf(gameData.store.current);
			// turn starts at the number of new-side units.
			turn = playerSprite.steps.size();
			beginHeroSelect();

			nextMode = 13;
			break;
		}
	}

	private void exitBattle() {
		switch (loadStep) {
		case 0:
			for (int i = 0; i < enemies.steps.size(); i++) {
				Step unit = enemies.stepAt(i);
				unit.loadStats(actorStats[unit.id]);
				unit.dispose();
			}

			for (int i = 0; i < playerSprite.steps.size(); i++) {
				Step unit = playerSprite.stepAt(i);
				unit.loadStats(actorStats[unit.id]);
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
					((Step) gameData.store.steps.lastElement()).attributes[9] = Math.abs(Draw.intAt(gameData.events,
							gameData.events.indexOf(String.valueOf(deadUnitIds[i])) + 1));
				}
				deadUnitIds = null;
			}

			addProgress(20, false);
			loadStep++;
			break;

		case 2:
			if (barImages != null) {
				for (int i = 0; i < barImages.length; i++) {
					ResourceCache.freeImage('/' + bloodImageNames[i]);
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
				for (int i = 1; i < tileGrid[roomIndex].length; i++) {
					if (tileGrid[roomIndex][i] != -1)
						sprites[sprites.length - 4 + (i - 1)].flipped = true;
					else
						battleLog.removeElementAt(battleLog.indexOf(sprites[(sprites.length - 4 + (i - 1))]));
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
		for (int i = 0; i < battleLog.size(); i++) {
			Actor s = (Actor) battleLog.elementAt(i);

			System.out.println(s.id);
			if (s.id == -1 || s.id == 0)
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

		// This reads back what saveParty wrote, so battleLog must hold the same actors in the same
		// order. A shorter record makes a read throw EOFException.
		for (int i = 0; i < battleLog.size(); i++) {
			Actor s = (Actor) battleLog.elementAt(i);

			if (s.id == -1 || s.id == 0)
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
				if (gameData.consumed.contains(stockList.elementAt(i))) {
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
		level += i;
		if (level > 100)
			level = 100;
		else if (b)
			level = 100;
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
				gameData.store.stepAt(i).loadBattleStats(actorStats[gameData.store.stepAt(i).id], battleWinner);
			else
				gameData.store.stepAt(i).loadStats(actorStats[gameData.store.stepAt(i).id]);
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
			Step unit = U.stepAt(i);
			// Party units (insertOnly) are always placed from row 3 onward and face direction 2.
			unit.screenX = unit.baseX = (insertOnly ? p[battleWinner][i + 3][0] : p[battleWinner][i][0]);
			unit.screenY = unit.baseY = (insertOnly ? p[battleWinner][i + 3][1] : p[battleWinner][i][1]);
			unit.direction = (insertOnly ? 2 : (battleWinner == 0 ? 2 : 3));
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

		// Members that may join here: matching area and floor range, not yet listed.
		Vector candidates = new Vector();
		Vector excluded = null;
		if (areaType == 2)
			excluded = gameData.events;
		else if (areaType == 5)
			excluded = gameData.consumed;
		// Only area types 2 and 5 produce candidates. Actor 0 is never one, and the floor range in
		// columns 5-6 is inclusive.
		if (excluded != null) {
			for (int i = 1; i < actorStats.length; i++) {
				if (areaType == actorStats[i][4] && floor >= actorStats[i][5] && floor <= actorStats[i][6]
						&& !excluded.contains(String.valueOf(i)))
					candidates.addElement(String.valueOf(i));
			}
		}

		// Entries with id 1001 are member slots; they count only when filled.
		for (int row = 0; row < backdrop.objectData.length; row++) {
			// Each object is a run of 7 ints, with the id at offset 3.
			for (int i = 0; i < backdrop.objectData[row].length; i += 7) {
				// This lowers objectCount on the backdrop itself, so the array below has room only
				// for slots that candidates fill.
				if (backdrop.objectData[row][i + 3] == 1001)
					backdrop.objectCount--;
			}
		}
		sprites = new CraftSlot[backdrop.objectCount + candidates.size()];
		int index = 0;
		for (int row = 0; row < backdrop.objectData.length; row++) {
			for (int i = 0; i < backdrop.objectData[row].length; i += 7) {
				String file = backdrop.objectFiles[row];
				int id = backdrop.objectData[row][i + 3];
				if (id == 1001) {
					if (candidates.isEmpty())
						break;
					id = Integer.parseInt(candidates.firstElement().toString());
					file = "member" + actorStats[id][1] + ".dat";
					candidates.removeElementAt(0);
				}
				// The sprite kept through the battle is reused, not rebuilt.
				if (activeLayer2 != null && activeLayer2.id == id)
					sprites[index] = activeLayer2;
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
		if (battleLog == null)
			battleLog = new Vector();
		battleLog.addElement(sprite);
	}

	/**
	 * Only the first occurrence is removed.
	 */
	private void removeSprite(Actor sprite) {
		if (battleLog != null && !battleLog.isEmpty()) {
			battleLog.removeElement(sprite);
			return;
		}
	}

	private void drawSprites(Graphics graphics) {
		int[][] order = new int[battleLog.size()][2];
		for (int i = 0; i < battleLog.size(); i++) {
			order[i][0] = i;
			order[i][1] = mode == 8 ? ((Actor) battleLog.elementAt(i)).y : ((Step) battleLog.elementAt(i)).screenY;
		}
		// Entries are painted in ascending key order, so a lower one on screen is drawn over a
		// higher one. Outside mode 8 every entry must be a Step, or the cast above throws.
		sortByKey(order, 0, order.length - 1);
		for (int i = 0; i < order.length; i++)
			((Actor) battleLog.elementAt(order[i][0])).paint(graphics);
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
}
