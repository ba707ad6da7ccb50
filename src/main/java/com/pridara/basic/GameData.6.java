package com.pridara.basic;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.AnimationPlayer;
import unnamed.Backdrop;
import unnamed.CounterTable;
import unnamed.Draw;
import unnamed.FrameDataReader;
import unnamed.MenuItem;
import unnamed.MidiPlayer;
import unnamed.ResourceCache;
import unnamed.ResultListener;
import unnamed.SceneObject;
import unnamed.Step;
import unnamed.StepChain;
import unnamed.Storage;
import unnamed.Tile;
import unnamed.WorldMapEffect;

// 游戏主画布
public final class GameData extends Canvas implements ResultListener
{
	private int tickCount;
	private int keyState;
	private int prevMode;
	private int mode;						// 当前游戏模式
	private int subMode;
	private int loadStep;					// 加载步骤
	private int progress;
	private AnimationPlayer frameSet;
	private Vector actionQueue;
	private int selection;
	private int listOffset;					// 列表显示起始行
	private CounterTable gameData;
	private Tile[] layers;
	private Tile activeLayer;
	private SceneObject[] sceneObjects;
	private StepChain mainChain;
	private StepChain sideChain;
	private Vector playerSprite;
	private Backdrop backdrop;
	private int collisionFlag;
	private int battleType;
	private int animFrame;
	private int animFrame2;
	private byte[][] mapLayout;				// 地图数据
	private int scrollX;
	private int scrollY;
	private int flashColor;
	private int attackPower;

	private String[] itemNames;				// 数据文字
	private int[][] interactionEvents;
	private int[][] attributeMapping;
	private int[][] actorAttrs;
	private int[][] collisionMap2;
	private int[][] animFrames;
	private int[][] indexTable;
	private int[][] actorConfig;

	private Image background;				// 世界地图资源
	private WorldMapEffect[] effects;		// 世界地图上的城镇
	private static byte[] menuCodes = {14, 31, 37, 21, 44, 42, 19, 57, 39, 64};	// 城镇坐标(x, y)

	private Vector dialogLines;				// 对话框文字行
	private int dialogKind;
	private int dialogY;
	private int dialogAction;
	private int alpha;

	private Vector messages;
	private Image[] images;
	private String[] imageNames = new String[] {
		"num1.png", "num2.png", "timeB.png", "timeF.png", "scroll.png", "font.png",
		"face0.png", "face1.png", "face2.png", "button.png" };
	private Image logoImage;
	private AnimationPlayer[] animations;
	private String[] animNames = new String[] { "menuP.dat", "arr.dat", "storyB.dat", "select.dat" };
	private boolean confirmQuit;
	private String[] classNames;
	private int[] collisionMap1;
	private int[] counters;
	private Vector savedIds;
	private MidiPlayer loader;
	private String[] bgmFiles;
	private String introText;
	private String versionPrefix;
	private String contactText;
	private MenuItem[] items;
	private int expMultiplier;
	private boolean finished;
	private boolean hasItems;
	private int lastDamage;
	private boolean[] flags;

	
	private void showDialog(String dialog, int action, int kind, int y) {
		if(dialog == null || dialog.length() == 0){
			dialogLines = null;
			return;
		}
		dialogLines = Draw.wrapText(dialog, 120, GameFonts.DEFAULT_FONT);
		dialogAction = action;
		dialogKind = kind;
		dialogY = y;
	}
	// 处理对话框按键
	private void handleAction(int keyCode) {
		// Confirm is ignored in kind-1 dialogs and back is ignored in kind-0 dialogs, matching the
		// soft labels that drawDialog2 hides.
		if((getKeyFlags(keyCode) & 0x20) != 0 || (getKeyFlags(keyCode) & 0x10) != 0){
			if(dialogKind ==1) return;
			
			switch(dialogAction) {
			// 进入世界地图
			case 1:
				animFrame2 = -2;
				mapLayout = null;
				if(backdrop != null){
					backdrop.release();
					backdrop = null;
				}
				if(layers != null){
					for(int i = 0;i < layers.length;i++)
						layers[i].release();
					layers = null;
				}
				if(sceneObjects != null)
					sceneObjects = null;
				if(playerSprite != null)
					playerSprite.removeAllElements();
				// Time is added from the current collisionFlag row before anything else changes
				// that index.
				addTime(collisionMap2[collisionFlag][1]);
				background = ResourceCache.loadImage("/worldMap.png");
				// Each town takes two entries of menuCodes, so the ten entries give five effects.
				effects = new WorldMapEffect[menuCodes.length / 2];
				for(int i = 0;i < effects.length;i++)
					effects[i] = new WorldMapEffect(menuCodes[2 * i], menuCodes[2 * i + 1], i);
				// gameData.count must be below effects.length (5 here), or this throws.
				effects[gameData.count].active = true;
				mode = 9;
				break;
			case 2:
				alpha = 0;
				break;
			default:
				break;
			}
			dialogLines = null;
		}else if((getKeyFlags(keyCode) & 0x40) != 0){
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
		animations[0].model.drawAt(g, 120, 160, false, false, 27 +dialogKind);
		for (int i = 0; i < dialogLines.size(); i++) {
			Draw.drawOutlinedString(g, dialogLines.elementAt(i).toString(), 120, dialogY+i*20, 17, 0xffffff, -1);
		}

		// A null label leaves that soft key blank. Kind 0 shows only confirm, kind 1 shows only
		// back, and any other kind shows both.
		Draw.drawTwoStrings(g, dialogKind==1?null:"确定", dialogKind==0?null:"返回", 43, 206, 154, 0xFFFFFF, -1);
	}

	// 获取对话框文字
	private final static int DIALOG_LEVELUP = 2;
	private final static int DIALOG_ERROR3 = 3;
	private final static int DIALOG_SHOP = 5;					// 属性
	
	private final static int DIALOG_PASSWORD = 6;		
	private final static int DIALOG_BRIEF = 7;	
	private final static int DIALOG_QUESTION = 8;
	private final static int DIALOG_VERSION = 9;
	private final static int DIALOG_RUNONTIME = 10;	
	
	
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
			// The last four rows of interactionEvents are left out of the listing. Ingredient
			// names go through indexTable[..][0], while result names index itemNames directly.
			for (int i = 0;i < interactionEvents.length - 4;i++)
				text += itemNames[indexTable[interactionEvents[i][3]][0]] + "+" 
						+ itemNames[indexTable[interactionEvents[i][4]][0]] + " = " 
						+ itemNames[interactionEvents[i][0]] + "\n";
			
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
		if (messages == null)
			messages = new Vector();
		messages.addElement(text);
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
	private void loadResources() throws IOException {
		// Each call runs one step and then advances loadStep. The progress added across steps
		// totals 15+15+20+15+15+10+10 = 100.
		switch (loadStep) {
		// 释放图片
		case 0:
			logoImage = null;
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

			interactionEvents = tables[0];
			attributeMapping = tables[1];
			actorAttrs = tables[2];
			collisionMap2 = tables[3];
			animFrames = tables[4];
			indexTable = tables[5];
			actorConfig = tables[6];

			parser.close();

			// Both per-actor arrays are sized from actorConfig. collisionMap1 starts at -1 and
			// counters start at 0. A save must hold exactly this many ints for each array.
			collisionMap1 = new int[actorConfig.length];
			for (int i = 0; i < collisionMap1.length; i++)
				collisionMap1[i] = -1;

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
			if (items[5].value > 0) {
				finished = true;
				hasItems = true;
				expMultiplier = 8 * 2;
				flags[0] = true;
				flags[1] = true;
				flags[2] = true;
			} else {
				if (items[4].value > 0)
					expMultiplier = items[4].value * 2;

                if (items[3].value > 0)
                    hasItems = true;
				if (items[0].value > 0)
					flags[0] = true;
				if (items[1].value > 0)
					flags[1] = true;
			}

			// lastDamage becomes 2, 3 or 4 for items[5] values of 1, 2 or 3 and above. Below 1 it
			// keeps its current value.
			if (items[5].value >= 3)
				lastDamage = 1 * 4;
			else if (items[5].value >= 2)
				lastDamage = 1 * 3;
			else if (items[5].value >= 1)
				lastDamage = 1 * 2;
			
			// 读取存档
			if (confirmQuit) {
				byte[] data = Storage.loadBytes(2);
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
					mapLayout = new byte[width][height];
					for (int i = 0; i < width; i++) {
						for (int j = 0; j < height; j++)
							mapLayout[i][j] = in.readByte();
					}
				}
				gameData.count = in.readInt();
				animFrame2 = in.readInt();
				animFrame = in.readInt();
				battleType = in.readInt();
				gameData.store.start.posX = in.readInt();
				gameData.store.start.posY = in.readInt();
				gameData.store.start.dirX = in.readInt();
				gameData.store.start.dirY = in.readInt();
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
								.abs(Draw.intAt(gameData.events, gameData.events
										.indexOf(String.valueOf(id)) + 1));
					}
				}
				for (int i = 0; i < collisionMap1.length; i++)
					collisionMap1[i] = in.readInt();
				for (int i = 0; i < counters.length; i++)
					counters[i] = in.readInt();

				baIn.close();
				in.close();

				refreshItems(true);
			} else {
				attackPower = 0;
				refreshItems(false);
				
				// Row 0 is skipped. Only rows whose column 2 is below 100 add a pair: the row
				// index, then the negated value.
				for (int i = 1; i < attributeMapping.length; i++) {
					if (attributeMapping[i][2] < 100) {
						gameData.links.addElement(String.valueOf(i));
						gameData.links.addElement(String.valueOf(-attributeMapping[i][2]));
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
				mapLayout = getMapLayout(0);
				animFrame2 = 1;
				animFrame = 0;
				// battleType comes from column 0 of row 1 of the new map.
				battleType = mapLayout[animFrame2][0];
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
			images = new Image[imageNames.length];
			for (int i = 0; i < images.length; i++)
				images[i] = ResourceCache.loadImage("/" + imageNames[i]);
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
}
