package com.pridara.basic;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import unnamed.Actor;
import unnamed.SmsPayScreen;
import unnamed.CounterTable;
import unnamed.AnimationPlayer;
import unnamed.ResourceCache;
import unnamed.Step;
import unnamed.SmsMessage;
import unnamed.ResultListener;
import unnamed.Draw;

/**
 * 游戏数据类
 */
public final class GameData extends Canvas implements ResultListener {

	private int				screenState;
	private int				keyCode;
	private int				keyRepeat;
	/** 当前状态 */
	private int				scriptState;
	private int				previousState;
	private int				menuCursor;
	private int				menuTop;
	private AnimationPlayer	cursorPlayer;
	private Vector			messageQueue;
	/** 切换计时 */
	private int				transitionTick;
	private int				loadProgress;
	/** 剧情对话框滚动行数 */
	private int				storyScrollLines;
	/** 切换帧 */
	private int				transitionFrame;
	/** 玩家数据 */
	private CounterTable	playerData;
	/** 场景中的角色 */
	private Actor[]			actors;
	/** 待拾取的角色 */
	private Actor			targetActor;
	private Step[]			steps;
	private SmsMessage		pendingMessage;
	private SmsMessage		sentMessage;
	/** 当前地图 ID */
	private int				currentMap;
	/** 战斗 ID */
	private int				battleId;
	/** 是否等待进入战斗 */
	private boolean			battlePending;
	private int				formationParam;
	private int				formationRow;
	/** 战斗编队数据 */
	private byte[][]		formations;
	/** 镜头坐标 */
	private int				cameraX;
	private int				cameraY;
	/** 镜头移动速度 */
	private int				cameraSpeedX;
	private int				cameraSpeedY;
	private int				effectX;
	private int				effectY;
	private int				effectDuration;
	/** 是否闪屏 */
	private boolean			flashEnabled;
	/** 闪屏颜色 */
	private int				flashColor;
	/** 闪屏可用颜色：黑、白、红 */
	private static final int[]	FLASH_COLORS = {0, 16777215, 16711680};
	private int				attackPower;
	private int				playerX;
	private int				playerY;
	private boolean			paused;
	/** 物品名称 */
	private String[]		itemNames;
	private int[][]			boostTable;
	private int[][]			objectTable;
	private int[][]			enemyTable;
	private int[][]			taskTable;
	private int				progressKey;
	private Vector			pendingScripts;
	/** 背景图片 */
	private Image			backMapImage;
	/** 背景图片名字 */
	private String			backMapName;
	/** 背景图偏移 */
	private int				backMapOffsetX;
	private AnimationPlayer[]	animations;
	/** 三项属性中最大的一项 */
	private int				dominantAttribute;
	private boolean			branchFlag;

	/** 剧情对话框 */
	private boolean			storyDialogEnabled;
	/** 剧情对话框是否滚动到最终 */
	private boolean			storyScrolled;
	/** 剧情内容 */
	private Vector			storyText;
	/** 剧情对话框文本颜色 */
	private int				storyTextColor;
	private int				storyOffsetX;
	private int				storyOffsetY;
	/** 剧情对话框当前页的最后一行文本 */
	private int				storyLastLine;
	private int				storySpacing;
	private int				storyWidth;
	/** 剧情角色 */
	private String			storyCharacter;
	/** 剧情对话框一页文本行数 */
	private int				storyLines;
	private Image			sellImage;
	private String			sellImageName;
	private int				dialogStyle;
	private int				listCursor;
	private int[]			taskStates;
	private int[]			taskProgress;
	/** 场景对象状态集 */
	private Vector			scenes;
	private int				savedX;
	private int				savedY;
	private int				fadeStep;
	private byte			fadeDelay;
	private boolean			fadingOut;
	private boolean			fadingIn;

	/** 脚本数据 */
	private short[][]		scripts;
	/** 脚本文本集 */
	private static String[]	texts;
	/** 选择菜单数据 */
	private short[][]		choices;
	private short[]			audioResumeArgs;
	private boolean			audioMuted;
	private int[]			selectedObjects;
	private int				selectedIndex;
	/** 需要还原脚本的 ID */
	private int				scriptResumeId;
	/** 需要还原脚本的指令位置 */
	private int				opResumeIdx;
	/** 是否需要还原脚本的执行 */
	private boolean			scriptNeedResumed;
	/** 当前脚本 ID */
	private int				scriptId;
	/** 当前命令索引 */
	private int				commandIndex;
	/** 当前指令集索引 */
	private int				scriptIndex;
	private SmsPayScreen	audio;
	private boolean[]		audioRepeat;
	private String[]		audioNames;

	/**
	 * 读取脚本
	 * @param modeId 脚本 ID
	 * @exception IOException 二进制读流异常
	 */
	private void newScript(int modeId) throws IOException {
		scriptId = modeId;
		commandIndex = 0;
		scriptIndex = 0;
		pendingScripts = null;
		System.out.println("loadscript:" + scriptId);
		InputStream is = getClass().getResourceAsStream("/script/" + scriptId);
		DataInputStream dis = new DataInputStream(is);
		// Resource layout is a block count, then each block as a length followed by that many
		// shorts. After that comes a text count and UTF strings.
		scripts = new short[dis.readShort()][];
		for (int i = 0; i < scripts.length; i++) {
			short[] ha = new short[dis.readShort()];
			for (int j = 0; j < ha.length; j++) {
				ha[j] = dis.readShort();
			}
			scripts[i] = ha;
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
		scripts = null;
		texts = null;
		choices = null;
		if (backMapImage != null) {
			// The key must match the one used to load the image, which is a slash followed by the
			// name.
			ResourceCache.unloadImage(new StringBuffer().append("/").append(backMapName).toString());
			backMapImage = null;
		}
	}

	/**
	 * 执行主脚本
	 * @exception IOException 二进制读流异常
	 */
	private void scenarioScript() throws IOException {

		// 指令：0 设置坐标，1 角色赋值，2 速度方向，3 停止，4 对话
		// 5 对象消失，6 播放动画（-1 为主角），7 镜头，8 镜头移动，9 战斗
		// 14 瞬间移动，15 角色移动，17 停止移动，25 添加物品，32 丢失物品
		// 56 多值选择跳转，57 背景图，58 继续剧情脚本，61 跳到其他脚本，62 其他脚本继续，64 闪屏

		if (scripts[scriptIndex][0] == commandIndex) {
			int n2 = 1;
			// When resuming the script that a command 62 left, execution skips to just after the
			// saved operand position. The resume state is cleared so this happens only once.
			if (scriptNeedResumed && scriptId == scriptResumeId) {
				n2 = opResumeIdx + 1;
				scriptNeedResumed = false;
				scriptResumeId = -1;
				opResumeIdx = -1;
			}
			// Every case must read exactly its own operands with ++n2. Reading one too few or too
			// many makes the loop treat an operand as the next opcode.
			for (; n2 < scripts[scriptIndex].length; n2++) {
				switch (scripts[scriptIndex][n2]) {
					case 0 :
						playerData.team.leader.x = scripts[scriptIndex][++n2];
						playerData.team.leader.y = scripts[scriptIndex][++n2];
						break;
					case 1 :
						playerData.team.leader.direction = scripts[scriptIndex][++n2];
						playerData.team.leader.animation = scripts[scriptIndex][++n2];
						// An operand of 1 lines the team up behind the leader.
						playerData.team.leader.frame = scripts[scriptIndex][++n2];
						if (scripts[scriptIndex][++n2] == 1) {
							playerData.team.lineUp();
						}
						break;
					case 2 :
						playerData.team.leader.speedX = scripts[scriptIndex][++n2];
						playerData.team.leader.speedY = scripts[scriptIndex][++n2];
						break;
					case 3 :
						playerData.team.leader.speedX = 0;
						playerData.team.leader.speedY = 0;
						playerData.team.leader.animation = playerData.team.leader.animationFor(0);
						break;
					case 4 : {
						storyCharacter = texts[scripts[scriptIndex][++n2]];
						// A speaker name equal to this marker shows the dialog without a name.
						if (storyCharacter.equals("\u65e0")) {
							storyCharacter = null;
						}
						storyText = Draw.getWrapStringList(texts[scripts[scriptIndex][++n2]], 230,
								GlobalParamsImpl.DEFAULT_FONT);
						storyDialogEnabled = true;
						storyScrolled = false;
						storyScrollLines = 0;
						storyOffsetX = 1;
						storyOffsetY = 1;
						storyTextColor = 0xffffff;
						storySpacing = 8;
						storyWidth = 260;
						storyLines = 3;
						// Lines on the last page, e.g. 2 wrapped lines with 3 per page gives
						// 0+3>2, so 2%3 = 2. With 5 lines it gives 3.
						storyLastLine = storyScrollLines + storyLines > storyText.size() ? storyText.size()
																							% storyLines : storyLines;
						short choiceCount = scripts[scriptIndex][++n2];
						if (choiceCount > 0) {
							choices = new short[choiceCount][2];
							for (int i = 0; i < choices.length; i++) {
								choices[i][0] = scripts[scriptIndex][++n2];
								choices[i][1] = scripts[scriptIndex][++n2];
							}
						}
						break;
					}
					case 5 : {
						short actorId = scripts[scriptIndex][++n2];
						short mapId = scripts[scriptIndex][++n2];
						if (mapId != currentMap) {
							for (int i = 0; i < actors.length; i++) {
								if (actors[i].id == actorId) {
									actors[i].visible = false;
								}
							}
						}
						// The actor id must already be in scenes, because the entry after it holds
						// that actor's state. Here that state is the negated map id.
						scenes.setElementAt(new Integer(-mapId), scenes.indexOf(new Integer(actorId)) + 1);
						break;
					}
					case 6 : {
						short target = scripts[scriptIndex][++n2];
						// Target -1 means the leader, and negative targets other than -1 do
						// nothing. For others, only the first actor with the id is changed.
						if (target == -1) {
							playerData.team.leader.action = scripts[scriptIndex][++n2];
							playerData.team.leader.setAction(playerData.team.leader.action);
							break;
						}
						if (target >= 0) {
							for (int i = 0; i < actors.length; i++) {
								if (actors[i].id == target) {
									actors[i].action = scripts[scriptIndex][++n2];
									actors[i].setAction(actors[i].action);
									break;
								}
							}
						}
						break;
					}
					case 7 :
						cameraX = scripts[scriptIndex][++n2];
						cameraY = scripts[scriptIndex][++n2];
						break;
					case 8 :
						cameraSpeedX = scripts[scriptIndex][++n2];
						cameraSpeedY = scripts[scriptIndex][++n2];
						break;
					case 9 : {
						battleId = scripts[scriptIndex][++n2];
						boolean showIntro = scripts[scriptIndex][++n2] == 1;
						// A negative formation clears formation data and keeps the battle id read
						// above. Otherwise row column 0 replaces that id.
						short formation = scripts[scriptIndex][++n2];
						if (formation >= 0) {
							formations = getColliders(formation);
							formationRow = scripts[scriptIndex][++n2];
							formationParam = scripts[scriptIndex][++n2];
							battleId = formations[formationRow][0];
						} else {
							formations = null;
						}
						// With the intro flag the battle waits behind message 8. Without it
						// loading starts at once.
						if (showIntro) {
							battlePending = true;
							showMessage(8, null);
							break;
						}
						advanceLoadStep(false);
						break;
					}
					case 10 :
						fadingIn = true;
						// Fades start at step 16. Fading out also waits 20 through fadeDelay.
						fadeStep = 16;
						break;
					case 11 :
						fadingOut = true;
						fadeStep = 16;
						fadeDelay = 20;
						break;
					case 14 : {
						short actorId = scripts[scriptIndex][++n2];
						for (int i = 0; i < actors.length; i++) {
							if (actors[i].id == actorId) {
								actors[i].x = scripts[scriptIndex][++n2];
								actors[i].y = scripts[scriptIndex][++n2];
								break;
							}
						}
						break;
					}
					case 15 : {
						short actorId = scripts[scriptIndex][++n2];
						for (int i = 0; i < actors.length; i++) {
							if (actors[i].id == actorId) {
								actors[i].direction = scripts[scriptIndex][++n2];
								actors[i].facing = actors[i].facingFor(actors[i].direction);
								actors[i].animation = scripts[scriptIndex][++n2];
								actors[i].frame = scripts[scriptIndex][++n2];
								break;
							}
						}
						break;
					}
					case 16 : {
						short actorId = scripts[scriptIndex][++n2];
						for (int i = 0; i < actors.length; i++) {
							if (actors[i].id == actorId) {
								actors[i].speedX = scripts[scriptIndex][++n2];
								actors[i].speedY = scripts[scriptIndex][++n2];
								break;
							}
						}
						break;
					}
					case 17 : {
						short actorId = scripts[scriptIndex][++n2];
						for (int i = 0; i < actors.length; i++) {
							if (actors[i].id == actorId) {
								actors[i].speedX = 0;
								actors[i].speedY = 0;
								break;
							}
						}
						break;
					}
					case 25 : {
						short type = scripts[scriptIndex][++n2];
						short itemId = scripts[scriptIndex][++n2];
						short count = scripts[scriptIndex][++n2];
						CounterTable.addCount(getListByType(type), itemId, count);
						addMessage(new StringBuffer().append("\u83b7\u5f97 ").append(itemNames[itemNameIndex(type, itemId, 0)])
								.append("X").append(count).toString());
						break;
					}
					case 27 : {
						short imageId = scripts[scriptIndex][++n2];
						storyText = Draw.getWrapStringList(texts[scripts[scriptIndex][++n2]], 150,
								GlobalParamsImpl.DEFAULT_FONT);
						storyScrollLines = 0;
						storyOffsetX = 1;
						storyOffsetY = 1;
						storyTextColor = 0;
						dialogStyle = 3;
						storySpacing = 47;
						// Without an image (negative id), the text box is narrower and holds 8
						// lines per page instead of 4.
						storyWidth = imageId < 0 ? 66 : 164;
						storyLines = imageId < 0 ? 8 : 4;
						storyLastLine = storyScrollLines + storyLines > storyText.size() ? storyText.size()
																							% storyLines : storyLines;
						animations[2].resetState();
						if (imageId >= 0) {
							sellImageName = new StringBuffer().append("over").append(imageId).append(".png").toString();
							sellImage = ResourceCache.loadImage(new StringBuffer().append("/").append(sellImageName)
									.toString());
						}
						scriptState = 23;
						break;
					}
					case 32 : {
						short type = scripts[scriptIndex][++n2];
						short itemId = scripts[scriptIndex][++n2];
						short count = scripts[scriptIndex][++n2];
						CounterTable.subtractCount(getListByType(type), itemId, count);
						addMessage(new StringBuffer().append("\u5931\u53bb ").append(itemNames[itemNameIndex(type, itemId, 0)])
								.append("X").append(count).toString());
						break;
					}
					case 34 : {
						audioMuted = true;
						short index = scripts[scriptIndex][++n2];
						audioResumeArgs = new short[2];
						audioResumeArgs[0] = scripts[scriptIndex][++n2];
						audioResumeArgs[1] = scripts[scriptIndex][++n2];
						// Names are taken two per index, so index 3 reads entry 6. Returning here
						// skips scriptIndex++, and audioMuted stops commandIndex from advancing.
						audio.show(GameMidlet.instance, audioNames[index << 1], index, audioRepeat[index]);
						return;
					}
					case 36 : {
						short taskId = scripts[scriptIndex][++n2];
						// Quests are stored as (id, state) pairs, and a new quest starts with
						// state -1.
						playerData.quests.addElement(String.valueOf(taskId));
						playerData.quests.addElement(String.valueOf(-1));
						// Column 12 of the task row picks the starting progress. Types 0 and 1
						// start at 0, type 2 at -1, and any other type leaves it untouched.
						switch (taskTable[taskId][12]) {
							case 0 :
							case 1 :
								taskProgress[taskId] = 0;
								break;
							case 2 :
								taskProgress[taskId] = -1;
								break;
							default :
								break;
						}
						break;
					}
					case 37 : {
						short count = scripts[scriptIndex][++n2];
						if (count < 0) {
							// A negative count uses the current menu selection as the only object.
							selectedObjects = new int[1];
							selectedObjects[0] = selectedIndex;
						} else {
							selectedObjects = new int[count];
							for (int i = 0; i < selectedObjects.length; i++) {
								selectedObjects[i] = scripts[scriptIndex][++n2];
							}
						}
						int first = objectTable[selectedObjects[0]][7];
						int second = objectTable[selectedObjects[0]][9];
						int third = objectTable[selectedObjects[0]][11];
						// Only a strict maximum updates dominantAttribute. A tie such as 5, 5, 3
						// keeps the previous value.
						if (first > second && first > third) {
							dominantAttribute = 0;
						}
						if (second > first && second > third) {
							dominantAttribute = 1;
						}
						if (third > first && third > second) {
							dominantAttribute = 2;
						}
						showMessage(13, null);
						break;
					}
					case 38 :
						branch(branchFlag, n2);
						return;
					case 39 : {
						int actorId = targetActor.id;
						int value = objectTable[targetActor.id][13];
						// Stored as the pair (actor id, objectTable column 13).
						playerData.obtained.addElement(String.valueOf(actorId));
						playerData.obtained.addElement(String.valueOf(value));
						addMessage(new StringBuffer().append("\u5f97\u5230 ").append(itemNames[objectTable[targetActor.id][0]])
								.toString());
						targetActor.visible = false;
						targetActor.dispose();
						targetActor = null;
						break;
					}
					case 40 : {
						short actorId = scripts[scriptIndex][++n2];
						// The claim stored as -actorId is switched to +actorId.
						playerData.claims.setElementAt(String.valueOf(actorId),
								playerData.claims.indexOf(String.valueOf(-actorId)));
						for (int i = 0; i < actors.length; i++) {
							if (actors[i].id == actorId) {
								actors[i].visible = false;
								break;
							}
						}
						// Zero in the entry after the actor id marks it as taken.
						scenes.setElementAt(new Integer(0), scenes.indexOf(new Integer(actorId)) + 1);
						addMessage(new StringBuffer().append("\u5f97\u5230 ").append(itemNames[objectTable[actorId][0]])
								.toString());
						break;
					}
					case 41 :
						branch(!playerData.progress.contains(String.valueOf(progressKey)), n2);
						return;
					case 42 :
						selectedIndex = -1;
						openMenu(2, 2);
						break;
					case 43 :
						if (selectedIndex >= 0) {
							scriptIndex = scripts[scriptIndex][++n2];
							commandIndex = scripts[scriptIndex][0];
							if (playerData.progress.contains(String.valueOf(progressKey))) {
								int index = playerData.progress.indexOf(String.valueOf(progressKey));
								// Progress is stored as a negated value after its key. For
								// example, -30 plus a boost of 40 stores -70, while -70 plus 40
								// reaches 110 and removes the pair.
								int total = Math.abs(Draw.intAt(playerData.progress, index + 1))
										+ boostTable[selectedIndex][2];
								if (total >= 100) {
									// Removing twice at the same index drops both the key and the
									// value that follows it.
									playerData.progress.removeElementAt(index);
									playerData.progress.removeElementAt(index);
									return;
								}
								playerData.progress.setElementAt(String.valueOf(-total), index + 1);
							}
							return;
						}
						// No selection means the first target is skipped and the second is used.
						n2++;
						scriptIndex = scripts[scriptIndex][++n2];
						commandIndex = scripts[scriptIndex][0];
						return;
					case 44 :
						branch(!playerData.claims.isEmpty(), n2);
						return;
					case 46 :
						branch(selectedIndex >= 0, n2);
						return;
					case 47 :
						// The list size is half the claims, because claims come in pairs.
						showSellBox(223, 49, 100, playerData.claims.size() / 2);
						listCursor = 0;
						storyScrollLines = 0;
						scriptState = 30;
						break;
					case 48 :
						refreshData(true);
						break;
					case 49 : {
						refreshTasks();
						int index = playerData.quests.indexOf(String.valueOf(scripts[scriptIndex][++n2]));
						// State -2 in the pair after the quest id is the tested condition.
						branch(Draw.intAt(playerData.quests, index + 1) == -2, n2);
						return;
					}
					case 50 : {
						short taskId = scripts[scriptIndex][++n2];
						int index = playerData.quests.indexOf(String.valueOf(taskId));
						// Both the quest id and its state are removed.
						playerData.quests.removeElementAt(index);
						playerData.quests.removeElementAt(index);
						taskStates[taskId] = -2;
						break;
					}
					case 51 :
						cameraSpeedX = 0;
						cameraSpeedY = 0;
						break;
					case 52 :
						branch(playerData.quests.contains(String.valueOf(scripts[scriptIndex][++n2])), n2);
						return;
					case 53 :
						branch(attackPower >= scripts[scriptIndex][++n2], n2);
						return;
					case 54 :
						branch(getListByType(scripts[scriptIndex][++n2]).contains(
								String.valueOf(scripts[scriptIndex][++n2])), n2);
						return;
					case 55 :
						branch(playerData.team.leader.stats[scripts[scriptIndex][++n2]] >= scripts[scriptIndex][++n2], n2);
						return;
					case 56 : {
						int[] targets = new int[scripts[scriptIndex][++n2]];
						for (int i = 0; i < targets.length; i++) {
							targets[i] = scripts[scriptIndex][++n2];
						}
						// One block is chosen at random among the listed targets, and its trigger
						// is taken as the next commandIndex.
						scriptIndex = targets[Draw.random(0, targets.length - 1)];
						commandIndex = scripts[scriptIndex][0];
						return;
					}
					case 57 :
						// The previous background is released before the new one is loaded.
						if (backMapImage != null) {
							ResourceCache.unloadImage(new StringBuffer().append("/").append(backMapName).toString());
							backMapImage = null;
						}
						backMapName = new StringBuffer().append("bigImg").append(scripts[scriptIndex][++n2])
								.append(".png").toString();
						backMapImage = ResourceCache.loadImage(new StringBuffer().append("/").append(backMapName)
								.toString());
						backMapOffsetX = scripts[scriptIndex][++n2];
						break;
					case 58 :
						clearScriptInfo();
						// Ending a script reloads the saved script only if a command 62 left a
						// resume pending.
						if (scriptNeedResumed) {
							newScript(scriptResumeId);
						}
						return;
					case 59 : {
						short actorId = scripts[scriptIndex][++n2];
						short foundIndex = scripts[scriptIndex][++n2];
						short missingIndex = scripts[scriptIndex][++n2];
						boolean found = false;
						if (!playerData.obtained.isEmpty()) {
							// The list holds (actor id, value) pairs, so only even positions are
							// compared.
							for (int i = 0; i < playerData.obtained.size(); i += 2) {
								if (Draw.intAt(playerData.obtained, i) == actorId) {
									found = true;
									break;
								}
							}
						}
						if (found) {
							scriptIndex = foundIndex;
							commandIndex = scripts[scriptIndex][0];
							return;
						}
						scriptIndex = missingIndex;
						commandIndex = scripts[scriptIndex][0];
						return;
					}
					case 60 : {
						Vector vector = Draw.getWrapStringList(texts[scripts[scriptIndex][++n2]], 150,
								GlobalParamsImpl.DEFAULT_FONT);
						for (int i = 0; i < vector.size(); i++) {
							addMessage(vector.elementAt(i).toString());
						}
						break;
					}
					case 61 : {
						// The current script's data is dropped before the new one is read.
						// Returning skips scriptIndex++, because newScript resets the indices.
						short nextScript = scripts[scriptIndex][++n2];
						clearScriptInfo();
						newScript(nextScript);
						return;
					}
					case 62 : {
						// Operand order is resume script id, one skipped short, resume position,
						// then the script to load now.
						scriptResumeId = scripts[scriptIndex][++n2];
						n2++;
						opResumeIdx = scripts[scriptIndex][++n2];
						short nextScript = scripts[scriptIndex][++n2];
						clearScriptInfo();
						newScript(nextScript);
						// The flag is set after loading, and only the block check in the resumed
						// script consumes it.
						scriptNeedResumed = true;
						return;
					}
					case 63 :
						effectDuration = scripts[scriptIndex][++n2];
						effectX = scripts[scriptIndex][++n2];
						effectY = scripts[scriptIndex][++n2];
						break;
					case 64 :
						flashEnabled = true;
						// The operand indexes the three-entry color table, so it must be 0 to 2.
						flashColor = FLASH_COLORS[scripts[scriptIndex][++n2]];
						break;
					case 65 :
						transitionFrame = 0;
						transitionTick = 0;
						savedX = playerX;
						savedY = playerY;
						scriptState = 32;
						break;
					default :
						break;
				}
			}
			scriptIndex++;
		}
		// While audio is showing or a story page is still open, time stops. Neither the camera nor
		// commandIndex moves, so later blocks wait.
		if (audioMuted) {
			return;
		}
		if (storyDialogEnabled && !storyScrolled) {
			return;
		}
		// The camera moves by its speed once per advancing call.
		cameraX += cameraSpeedX;
		cameraY += cameraSpeedY;
		commandIndex++;
	}

	/**
	 * 条件跳转：条件成立时跳到第一个目标，否则跳到第二个目标
	 * @param condition 条件
	 * @param pos 当前指令位置
	 */
	private void branch(boolean condition, int pos) {
		if (condition) {
			scriptIndex = scripts[scriptIndex][++pos];
			commandIndex = scripts[scriptIndex][0];
			return;
		}
		pos++;
		scriptIndex = scripts[scriptIndex][++pos];
		commandIndex = scripts[scriptIndex][0];
	}

}
