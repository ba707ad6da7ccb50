package com.pridara.basic;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import unnamed.AnimationPlayer;
import unnamed.Backdrop;
import unnamed.CounterTable;
import unnamed.MenuItem;
import unnamed.MidiPlayer;
import unnamed.OwnedItem;
import unnamed.ResultListener;
import unnamed.SmsMessage;
import unnamed.SmsPayScreen;
import unnamed.StepChain;
import unnamed.Tile;

public final class GameData extends Canvas implements ResultListener{
    private int pressedKeys;
    private int cursorX;
    private int cursor;
    private int frameCounter;
    private int animFrame3;
	private AnimationPlayer frameSet;
	private Vector itemList;
    private int animTick;
    private CounterTable gameData = null;  
	private Tile[] layers;
    private StepChain enemies;
	private Backdrop backdrop;
    private int activeIndex;
    private boolean busy;
	private byte[][] tileGrid;
    public static short saveVersion;
    private int scrollX, scrollY; 
    private int battleState;
    private int[][] actorAttrs;
	private int[][] collisionMap2;
    private int battleWinner;
    private Vector savedIds = null;
    private MidiPlayer loader;
	private String[] bgmFiles;
	private short[][] collisionMap;
	private short[] pendingParams;
    private boolean isMuted;
    private int[] enemyIds;
    private int currentScriptId;
    private int commandIndex;
    private int nextIndex;
    private int[] itemTable;
    private MenuItem[] items;
    private int expMultiplier;	
	private boolean finished;
    private boolean hasItems;
    private int lastDamage;
    private boolean autoBattle;
	private boolean[] flags; 
    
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
		// A press clears the key's bit in cursor and sets it in pressedKeys and cursorX.
		// keyReleased sets it back in cursor.
		this.cursor &= (i ^ 0xFFFFFFFF);
		this.cursorX |= i;
		
		
	}

	protected final void keyReleased(int c){
		int i = keyCodeToFlag(c);
		if(i == 0)
			return;
		this.cursor |= i;
		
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
						gameData.store.craft.actorAttrs[9] = gameData.store.craft.actorAttrs[10];
						gameData.store.craft.statValue = gameData.store.craft.computeStat(8, battleWinner);
						int i1 = enemies.steps.size();
						
						for(int j1 = 0; j1 < i1; j1++)
							addUnit(gameData.store, enemies.getStep(j1).index, true);

						layoutUnits(gameData.store, true);
						for(int k1 = 0; k1 < i1; k1++)
							enemies.getStep(k1).reset();
						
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
    

    public final SmsMessage getItem(int i){	
    	// Throws ArrayIndexOutOfBoundsException outside 0 to getItemCount() minus 1.
    	return items[i];
    }


    public final int getItemCount(){
    	return items.length;
    }


    public final String getStoreName(){
    	return "wistone_huangdi_rms";
    }

}
