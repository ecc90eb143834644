/*
 * Holds shared compile-time settings: debug switches, text alignment codes, timing and memory
 * values, difficulty levels, font and menu colours, scroll amounts and per-game level counts. In
 * the code shown, BitmapFont reads the alignment codes, FONT_SELECTOR_BORDER and PRESSER_5.
 */
package com.EvleRex;

public class Const
{
	
		/*****************************************************************/
	/* System definitions                                            */
    /*****************************************************************/
    public static final boolean DEBUG_TRACE                             = false;
    /**
     * Like DEBUG_TRACE, these switches are all false.
     */
    public static final boolean CHEAT_ALL_LEVEL                         = false;
    public static final boolean CHEAT_SKIP_LEVEL						  = false;
    public static final boolean DEBUG_STRING                            = false;
    public static final boolean DEBUG                                   = false;
    public static final boolean DELETE_RMS	                          = false;

    /**
     * The alignment codes are the distinct bits 1, 2 and 4. BitmapFont's aligned drawString
     * handles RIGHT and CENTER, and treats LEFT or any other value as no shift.
     */
    public static final int STRING_RIGHT                          = 1;
    public static final int STRING_CENTER                         = 2;
    public static final int STRING_LEFT                           = 4;

    public static final int NONE = 0 ;
    public static final int SCREEN_PORTRAIT                       = 0;
    public static final int SCREEN_LANDSCAPE                      = 1;

    public static final int GAME_SUDOKU                           = 0;
    public static final int GAME_MAHJONG                          = 1;
    public static final int GAME_DEMINEUR                         = 2;
    
    public static final int GAME_EVENT_NONE						  = 0;
    public static final int GAME_EVENT_MENU_PAUSE					  = 1;
    
    public static final int HISCORE_MAX                           = 3;	
    
    /*****************************************************************/
	/* Game definitions                                           */
    /*****************************************************************/

    public static final int   DOUBLECLICK                 = 400;
    public static final int   RELEASCLICK                 = 500;
	/**
	 * The ALIGNE_* values 0 to 3 are a separate set from the STRING_* codes and do not match them:
	 * ALIGNE_DROITE is 2, the same value as STRING_CENTER.
	 */
	public static final int   ALIGNE_NONE =       0;
    public static final int   ALIGNE_GAUCHE =     1;
    public static final int   ALIGNE_DROITE =     2;
    public static final int   ALIGNE_CENTER =     3;
    
    //TIME
    public static final int   FRAME_TICK                         = 1000;
	public static final int   FRAME_DELAY                         = 50;
	
	//GC
	public static final boolean MEM_GARBAGE                       = true;
	public static final int    GC_TIMER                         = 70;
	
	//Desine
	public static final int   LEVEL_EASY                          = 0;
	public static final int   LEVEL_MEDIUM                        = 1;
	public static final int   LEVEL_HARD                          = 2;
    
	/**
	 * Padding in pixels that drawString adds on each side of selected text and of the Ret_* box.
	 */
	public static final int FONT_SELECTOR_BORDER           = 4;
	
	/**
	 * Colours are packed as 0xRRGGBB: 255, 255, 255 gives 0xFFFFFF and 255, 255, 0 gives 0xFFFF00.
	 */
	public static final int FONTE_COLOR                           = (255 << 16)   + (255 << 8)   + 255;         // white
    public static final int FONTE_COLOR_SELECTED                  = (255 << 16)   + (255 << 8)   + 0;           // yellow
    public static final int FONTE_SIZES                           = 8;
    
    /**
     * Derived from FONTE_SIZES 8: SCROLL_SPEED is 128, SCROLL_MAX 1024 and SCROLL_REDUCE 64.
     */
    public static final int SCROLL_SPEED                          = FONTE_SIZES * 16;
    public static final int SCROLL_MAX                            = FONTE_SIZES * 128;
    public static final int SCROLL_REDUCE                         = FONTE_SIZES * 8;
    
    /**
     * Label id that PutPress5 and BPutPress5 pass to GameCanvas.ReadLabel.
     */
    public static final int PRESSER_5                             = 32;
    
    public static final int MENU_FONTE_SIZES                           = 8;
    public static final int MENU_FONTE_COLOR                           = (255 << 16)   + (255 << 8)   + 255;         // white
    public static final int MENU_FONTE_COLOR_SELECTED                  = (255 << 16)   + (255 << 8)   + 0;           // yellow
    /**
     * Packs red 76, green 154 and blue 252, which is 0x4C9AFC.
     */
    public static final int MENU_COLOR_SCREEN             		      = (76 << 16)   + (154 << 8)   + 252;
    
    public static final int LEVEL_SUDOKU                          = 20;
    public static final int LEVEL_DEMINEUR                        = 20;
    public static final int LEVEL_MAJHONG                         = 12;
    public static final int LEVEL_MAX                             = 60;

	/**
	 * The constructor does nothing; every member here is static.
	 */
	public Const() {
	
	}

}
