package com.pridara.basic;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Actor;
import unnamed.AnimationController;
import unnamed.AnimationPlayer;
import unnamed.Backdrop;
import unnamed.Draw;
import unnamed.GameProgress;
import unnamed.MapLayer;
import unnamed.MidiPlayer;
import unnamed.Party;
import unnamed.ResourceCache;
import unnamed.ResultListener;
import unnamed.Storage;
import unnamed.WorldMapEffect;

// Main game canvas: loading screen, dialog box, menus and the per-frame scene update.
public final class GameData
extends Canvas
implements ResultListener {
    private int frameCount;
    private int tickCount;
    private int keyCode;
    private int heldKeys;
    private int phase;
    private int previousPhase;
    private int loadPercent;
    private int loadStep;
    private int pendingState;
    private int loadTimer;
    private AnimationPlayer loadingAnim;
    private Vector textLines;
    private int pageIndex;
    private int pageCount;
    private int dialogTop;
    private int listCursor;
    private GameProgress progress;
    private MapLayer[] layers;
    private MapLayer activeLayer;
    private Party reserveParty;
    private Vector actors;
    private Backdrop tileMap;
    private int elapsedTime;
    private int money;
    private int storyStage;
    private byte[][] tileGrid;
    public static short cameraX;
    public static short cameraY;
    private int focusX;
    private int focusY;
    private int targetX;
    private int targetY;
    private int shakeX;
    private int shakeY;
    private int shakeTime;
    private int storyProgress;
    private int waitTimer;
    private boolean playerInZone;
    private int zoneCounter;
    private int zoneCounterLimit = 48;
    private int zoneX;
    private int zoneWidth;
    private int zoneHalfHeight;
    private int[][] itemTable;
    private int[][] skillTable;
    private int[][] questTable;
    private Image sceneBackground;
    private WorldMapEffect[] sceneEffects;
    private int speakerId;
    private Vector pendingEvents;
    private Image[] icons;
    private Image loadedImage;
    private String loadedImageName;
    private int delayFrames;
    private AnimationPlayer[] uiAnims;
    private boolean dialogVisible;
    private Vector dialogLines;
    private int dialogColor;
    private int visibleLineCount;
    private int typedChars;
    private int maxLines;
    private int dialogX;
    private int dialogY;
    private String speakerName;
    private int linesPerPage;
    private boolean paused;
    private int[] questStates;
    private int[] questProgress;
    private Vector extraValues;
    private int mainCursor;
    private String[] mainMenuLabels;
    private int gameMenuCursor;
    private String[] gameMenuLabels;
    private MidiPlayer music;
    private int soundChoice;
    private String[] musicFiles;
    private int aboutPage;
    private short[][] scriptedMoves;
    private static String[] choiceLabels;
    private short[][] choices;
    private boolean choosing;
    private int choiceCursor;

    private void startLoading(int nextState, String message) {
        pendingState = nextState;
        loadPercent = 0;
        loadStep = 0;
        loadTimer = 0;
        textLines = Draw.wrapText("加载中...", 220, GameFonts.DEFAULT_FONT);
        // The loading animation is created once and reused by later loads.
        if (loadingAnim == null) {
            loadingAnim = new AnimationPlayer("loadAni.dat");
        }
        phase = 0;
    }

    private void drawLoading(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        if (loadingAnim != null) {
            AnimationController.setAnimation(0, loadingAnim);
            loadingAnim.model.draw(graphics, 120, 280, false, false, loadingAnim.frames[0]);
            AnimationController.advance(loadingAnim, -1, false);
        }
        // The lines are stacked 2 font heights apart around y 160. With 2 lines and a 16-pixel
        // font they land at y 128 and 160.
        for (int i1 = 0; i1 < textLines.size(); i1++) {
            Draw.drawOutlinedString(graphics, textLines.elementAt(i1).toString(), 120,
                    160 - textLines.size() * GameFonts.DEFAULT_FONT.getHeight() + (i1 * GameFonts.DEFAULT_FONT.getHeight() << 1), 17, 16777215, -1);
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

    private void resumeGame() {
        paused = false;
        phase = 8;
    }

    private void updateGame() throws IOException {
        if (scriptedMoves == null) {
            // Checked before the goals, so this script wins when both conditions hold.
            if (storyProgress >= 7213) {
                music.setResource("/mid/" + musicFiles[3]);
                loadScript(9003);
                return;
            }
            boolean allGoalsMet = true;
            // goalRecords holds pairs, and only the first value of each pair is tested. An empty
            // vector leaves allGoalsMet true, so script 9004 starts at once.
            for (int i2 = 0; i2 < progress.goalRecords.size(); i2 += 2) {
                if (Draw.intAt(progress.goalRecords, i2) < 0) {
                    allGoalsMet = false;
                    break;
                }
            }
            if (allGoalsMet) {
                music.setResource("/mid/" + musicFiles[3]);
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
            if (loadedImage != null) {
                ResourceCache.release("/" + loadedImageName);
                loadedImage = null;
            }
            if (pendingEvents != null && !pendingEvents.isEmpty()) {
                return;
            }
            runScript();
        }
        // Called every frame, which restarts music paused by openGameMenu; the early returns above
        // skip this and the whole camera update.
        music.play(-1);
        Actor leader = progress.party.leader;
        // The leader is tested in screen coordinates against a zone starting at y 0. Once inside,
        // the flag clears only on a frame outside the zone while zoneCounter equals
        // zoneCounterLimit.
        if (Draw.intersects(leader.x - cameraX, leader.y - cameraY, zoneWidth, zoneHalfHeight << 1, zoneX, 0, zoneWidth, zoneHalfHeight << 1)) {
            playerInZone = true;
        } else if (zoneCounter == zoneCounterLimit) {
            playerInZone = false;
        }
        if (layers != null) {
            for (int i1 = 0; i1 < layers.length; i1++) {
                if (layers[i1] != null) {
                    layers[i1].update(scriptedMoves, progress.party.leader.x, progress.party.leader.y);
                }
            }
        }
        // Outside scripts the non-party actors and the leader are animated; during scripts they
        // are only updated. Party members are skipped because party.update moves them.
        if (scriptedMoves == null) {
            for (int i1 = 0; i1 < actors.size(); i1++) {
                Actor actor = (Actor) actors.elementAt(i1);
                if (!progress.party.members.contains(actor)) {
                    animateActor(actor, actor.direction, true);
                    actor.update(scriptedMoves);
                }
            }
            animateActor(progress.party.leader, progress.party.leader.direction, true);
        } else {
            for (int i1 = 0; i1 < actors.size(); i1++) {
                Actor actor = (Actor) actors.elementAt(i1);
                if (!progress.party.members.contains(actor)) {
                    actor.update(scriptedMoves);
                }
            }
        }
        progress.party.update(scriptedMoves);
        // During scripts the camera keeps whatever focus the script set.
        if (scriptedMoves == null) {
            focusX = progress.party.leader.x;
            focusY = progress.party.leader.y;
            findNearestTarget();
        }
        // screen shake on odd frames
        int viewX = focusX + (shakeTime % 2 == 1 ? Draw.randomRange(-shakeX, shakeX) : 0);
        int viewY = focusY + (shakeTime % 2 == 1 ? Draw.randomRange(-shakeY, shakeY) : 0);
        // center small maps, otherwise clamp the camera to the map bounds
        if (tileMap.pixelWidth < 240) {
            tileMap.offsetX = (short) (120 - tileMap.pixelWidth / 2);
            cameraX = (short) -tileMap.offsetX;
        } else {
            // The camera keeps the focus at the screen center, clamped to [0, mapWidth - 240]. For
            // example, 30 columns of 16 pixels allow a cameraX of at most 240.
            cameraX = (short) (viewX - 120);
            if (cameraX < 0) {
                cameraX = 0;
            } else if (cameraX > tileMap.columns * tileMap.tileWidth - 240) {
                cameraX = (short) (tileMap.columns * tileMap.tileWidth - 240);
            }
            tileMap.offsetX = (short) -cameraX;
        }
        if (tileMap.pixelHeight < 320) {
            tileMap.offsetY = (short) (160 - tileMap.pixelHeight / 2);
            cameraY = (short) -tileMap.offsetY;
        } else {
            cameraY = (short) (viewY - 160);
            if (cameraY < 0) {
                cameraY = 0;
            } else if (cameraY > tileMap.rows * tileMap.tileHeight - 320) {
                cameraY = (short) (tileMap.rows * tileMap.tileHeight - 320);
            }
            tileMap.offsetY = (short) -cameraY;
        }
        // Decremented after use, so a shake lasts shakeTime frames with an offset on every other
        // one.
        if (shakeTime > 0) {
            shakeTime--;
        }
    }

    private void drawDialog(Graphics graphics) {
        if (dialogVisible && dialogLines != null) {
            uiAnims[0].model.draw(graphics, 120, 160, false, false, 25);
            graphics.setColor(dialogColor);
            // A line is drawn only while it is on the current page, exists in dialogLines and has
            // already been revealed.
            for (int line = dialogTop; line < dialogTop + linesPerPage && line <= dialogLines.size() - 1 && line - dialogTop < visibleLineCount; line++) {
                String text;
                if (line < dialogTop + visibleLineCount - 1) {
                    text = dialogLines.elementAt(line).toString();
                } else {
                    // the last visible line is typed out one character at a time
                    text = dialogLines.elementAt(line).toString().substring(0, typedChars);
                }
                for (int i1 = 0; i1 < text.length(); i1++) {
                    // The markers switch between highlight and white and are not drawn themselves.
                    if (text.charAt(i1) == '<') {
                        graphics.setColor(16772864);
                    } else if (text.charAt(i1) == '>') {
                        graphics.setColor(16777215);
                    } else {
                        graphics.drawChar(text.charAt(i1), dialogX + GameFonts.DEFAULT_FONT.substringWidth(text, 0, i1), dialogY + (line - dialogTop) * 18, 20);
                    }
                }
            }
            // The last revealed line grows one character per frame; when it is complete, the next
            // line is revealed starting at one character, up to maxLines.
            if (typedChars < dialogLines.elementAt(dialogTop + visibleLineCount - 1).toString().length()) {
                typedChars++;
            } else if (visibleLineCount < maxLines) {
                typedChars = 1;
                visibleLineCount++;
            }
            if (speakerName != null) {
                // This speaker name always uses portrait id 0, whatever speakerId holds. A
                // negative result means no portrait is drawn.
                int portrait = toActionType(speakerName.equals("皇帝") ? 0 : speakerId, true);
                if (portrait >= 0) {
                    graphics.drawImage(icons[portrait], 0, 231, 36);
                }
                uiAnims[0].model.draw(graphics, 120, 160, false, false, 24);
                Draw.drawOutlinedString(graphics, speakerName, 44, 231, 17, 0, -1);
            }
            if (choosing) {
                // Choices are drawn upward from the last one at y 254, 29 pixels apart. The first
                // value of each choice indexes choiceLabels.
                for (int i1 = choices.length - 1; i1 >= 0; i1--) {
                    uiAnims[0].model.draw(graphics, 169, 254 + (i1 - (choices.length - 1)) * 29, false, false, 26);
                    Draw.drawOutlinedString(graphics, choiceLabels[choices[i1][0]], 169, 248 + (i1 - (choices.length - 1)) * 29, 33,
                            choiceCursor == i1 ? 16711680 : 16777215, -1);
                }
            }
        }
    }

    private int resolveTalkTarget() {
        // A speaker id of -1 or 1000 and up has no talk target.
        if (speakerId != -1 && speakerId < 1000) {
            // questRecords holds pairs whose first value is a quest index. A quest whose column 3
            // is this speaker returns column 5, and column 12 equal to 2 also records the speaker
            // in questProgress.
            for (int i1 = 0; i1 < progress.questRecords.size(); i1 += 2) {
                int quest = Draw.intAt(progress.questRecords, i1);
                if (questTable[quest][3] == speakerId) {
                    if (questTable[quest][12] == 2) {
                        questProgress[quest] = speakerId;
                    }
                    return questTable[quest][5];
                }
            }
            // A quest is offered only if it has no record, column 2 is this speaker, its state is
            // -1, and its column-6 prerequisite is -1 or has state -2.
            for (int i1 = 0; i1 < questTable.length; i1++) {
                if (!progress.questRecords.contains(String.valueOf(i1)) && questTable[i1][2] == speakerId && questStates[i1] == -1
                        && (questTable[i1][6] == -1 || questStates[questTable[i1][6]] == -2)) {
                    return questTable[i1][4];
                }
            }
            return speakerId;
        }
        return -1;
    }

    private void pickDialogColor(int start, int count) {
        // Only the first marker found on the page sets the color. If no marker appears,
        // dialogColor keeps its previous value.
        for (int line = start; line < start + count && line <= dialogLines.size() - 1; line++) {
            String text = dialogLines.elementAt(line).toString();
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

    private void openMainMenu() {
        mainCursor = 0;
        phase = 24;
    }

    private void drawMainMenu(Graphics graphics) {
        Draw.clearScreen(graphics, 0, 0, 240, 320, 3829182);
        uiAnims[0].model.draw(graphics, 120, 160, false, false, 0);
        // The cursor highlight moves 45 pixels per entry, matching the label spacing below.
        uiAnims[0].model.draw(graphics, 120, 160 + mainCursor * 45, false, false, 1);
        for (int i1 = 0; i1 < mainMenuLabels.length; i1++) {
            Draw.drawOutlinedString(graphics, mainMenuLabels[i1], 120, 82 + i1 * 45, 17, 0, -1);
        }
        Draw.drawTwoStrings(graphics, "确定", "返回", 33, 315, 174, 16777215, -1);
    }

    private void openGameMenu() {
        gameMenuCursor = 0;
        music.pause();
        phase = 25;
    }

    private void handleGameMenuKey(int key) {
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
                        resumeGame();
                        return;
                    case 1:
                        // The byte order written here is the save format; a loader must read the
                        // fields in exactly this sequence. Any exception abandons the save without
                        // resuming, so the menu stays open.
                        try {
                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            DataOutputStream out = new DataOutputStream(stream);
                            out.writeInt(storyProgress);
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
                            out.writeInt(progress.currentMap);
                            out.writeInt(storyStage);
                            out.writeInt(money);
                            out.writeInt(elapsedTime);
                            out.writeInt(progress.party.leader.direction);
                            out.writeInt(progress.party.leader.x);
                            out.writeInt(progress.party.leader.y);
                            out.writeInt(progress.party.leader.pose);
                            out.writeInt(progress.mapRecords.size());
                            for (int i2 = 0; i2 < progress.mapRecords.size(); i2++) {
                                out.writeUTF(progress.mapRecords.elementAt(i2).toString());
                            }
                            out.writeInt(progress.eventRecords.size());
                            for (int i2 = 0; i2 < progress.eventRecords.size(); i2++) {
                                out.writeUTF(progress.eventRecords.elementAt(i2).toString());
                            }
                            out.writeInt(progress.chestRecords.size());
                            for (int i2 = 0; i2 < progress.chestRecords.size(); i2++) {
                                out.writeUTF(progress.chestRecords.elementAt(i2).toString());
                            }
                            out.writeInt(progress.npcRecords.size());
                            for (int i2 = 0; i2 < progress.npcRecords.size(); i2++) {
                                out.writeUTF(progress.npcRecords.elementAt(i2).toString());
                            }
                            out.writeInt(progress.skillRecords.size());
                            for (int i2 = 0; i2 < progress.skillRecords.size(); i2++) {
                                out.writeUTF(progress.skillRecords.elementAt(i2).toString());
                            }
                            out.writeInt(progress.goalRecords.size());
                            for (int i2 = 0; i2 < progress.goalRecords.size(); i2++) {
                                out.writeUTF(progress.goalRecords.elementAt(i2).toString());
                            }
                            out.writeInt(progress.itemRecords.size());
                            for (int i2 = 0; i2 < progress.itemRecords.size(); i2++) {
                                out.writeUTF(progress.itemRecords.elementAt(i2).toString());
                            }
                            out.writeInt(progress.questRecords.size());
                            for (int i2 = 0; i2 < progress.questRecords.size(); i2++) {
                                out.writeUTF(progress.questRecords.elementAt(i2).toString());
                            }
                            out.writeInt(extraValues.size());
                            for (int i2 = 0; i2 < extraValues.size(); i2++) {
                                // Every element of extraValues must be an Integer or this cast
                                // throws and the save is abandoned.
                                out.writeInt(((Integer) extraValues.elementAt(i2)).intValue());
                            }
                            // No count is written for stats, questStates or questProgress, so a
                            // reader must already know these array lengths.
                            for (int i2 = 0; i2 < progress.party.leader.stats.length; i2++) {
                                out.writeInt(progress.party.leader.stats[i2]);
                            }
                            // party size, then the ids of the members after the leader
                            out.writeInt(progress.party.members.size());
                            if (progress.party.members.size() > 1) {
                                // The leader is skipped because its position and stats are written
                                // above; only the members at index 1 and up are stored by id.
                                for (int i2 = 1; i2 < progress.party.members.size(); i2++) {
                                    out.writeInt(progress.party.memberAt(i2).id);
                                }
                            }
                            for (int i2 = 0; i2 < questStates.length; i2++) {
                                out.writeInt(questStates[i2]);
                            }
                            for (int i2 = 0; i2 < questProgress.length; i2++) {
                                out.writeInt(questProgress[i2]);
                            }
                            byte[] data = stream.toByteArray();
                            stream.close();
                            out.close();
                            Storage.write(2, data);
                            saveParty();
                            resumeGame();
                            return;
                        } catch (Exception exception) {
                            exception.printStackTrace();
                            return;
                        }
                    case 2:
                        listCursor = 0;
                        textLines = buildDialogText(7, -1, 190);
                        pageIndex = 0;
                        // Rounds up to whole pages of 9 lines, so 20 lines give 3 pages.
                        pageCount = textLines.size() % 9 == 0 ? textLines.size() / 9 : textLines.size() / 9 + 1;
                        setRibbon(223, 49, 209, pageCount);
                        phase = 28;
                        return;
                    case 3:
                        soundChoice = music.getSoundMode();
                        phase = 29;
                        return;
                    case 4:
                        aboutPage = 0;
                        phase = 33;
                        return;
                    case 5:
                        startLoading(4, null);
                        break;
                    default:
                        break;
                }
                return;
            }
            if ((countFlagBits(key) & 0x40) != 0) {
                resumeGame();
            }
        }
    }

    private void drawGameMenu(Graphics graphics) {
        Draw.clearScreen(graphics, 0, 0, 240, 320, 3829182);
        uiAnims[0].model.draw(graphics, 120, 160, false, false, 2);
        uiAnims[0].model.draw(graphics, 120, 160 + gameMenuCursor * 45, false, false, 3);
        for (int i1 = 0; i1 < gameMenuLabels.length; i1++) {
            Draw.drawOutlinedString(graphics, gameMenuLabels[i1], 120, 36 + i1 * 45, 17, 0, -1);
        }
        Draw.drawTwoStrings(graphics, "确定", "返回", 33, 315, 174, 16777215, -1);
    }

    private void drawTextPages(Graphics graphics) {
        Draw.clearScreen(graphics, 0, 0, 240, 320, 3829182);
        uiAnims[0].model.draw(graphics, 120, 160, false, false, 4);
        drawList(graphics, textLines, 9, 18, 50, 25, 7, 0);
        drawRibbonDot(graphics, icons[4], pageIndex, 1);
        Draw.drawTwoStrings(graphics, null, "返回", 33, 315, 174, 16777215, -1);
    }

    private void drawSoundSettings(Graphics graphics) {
        Draw.clearScreen(graphics, 0, 0, 240, 320, 3829182);
        uiAnims[0].model.draw(graphics, 120, 160, false, false, 31);
        // The 35-pixel offset moves the highlight from the 145 label to the 180 label.
        uiAnims[0].model.draw(graphics, 120 + (soundChoice == 0 ? 0 : 35), 160, false, false, 32);
        Draw.drawOutlinedString(graphics, "声音", 77, 109, 17, 0, -1);
        Draw.drawOutlinedString(graphics, "开", 145, 109, 17, 0, -1);
        Draw.drawOutlinedString(graphics, "关", 180, 109, 17, 0, -1);
        Draw.drawTwoStrings(graphics, "确定", null, 33, 315, 174, 16777215, -1);
    }

    private void startSceneEffects() {
        if (sceneEffects != null) {
            for (int i1 = 0; i1 < sceneEffects.length; i1++) {
                if (sceneEffects[i1] != null && sceneEffects[i1].active) {
                    // Only active effects are switched to animation 13, matching the effects that
                    // drawScene advances.
                    AnimationController.setAnimation(13, sceneEffects[i1].animation);
                }
            }
        }
    }

    private void drawScene(Graphics graphics) {
        if (sceneBackground != null) {
            graphics.drawImage(sceneBackground, 0, 0, 20);
        }
        if (sceneEffects != null) {
            for (int i1 = 0; i1 < sceneEffects.length; i1++) {
                if (sceneEffects[i1] != null) {
                    WorldMapEffect effect = sceneEffects[i1];
                    effect.animation.model.draw(graphics, effect.x, effect.y, false, false, effect.frame);
                    // Every effect draws its base frame. Active ones also draw frame + 5 and the
                    // animation's current frame, and advance it.
                    if (effect.active) {
                        effect.animation.model.draw(graphics, effect.x, effect.y, false, false, effect.frame + 5);
                        effect.animation.model.draw(graphics, effect.x, effect.y, false, false, effect.animation.frames[0]);
                        AnimationController.advance(effect.animation, -1, false);
                    }
                }
            }
        }
        drawTimeDial(graphics);
    }
}
