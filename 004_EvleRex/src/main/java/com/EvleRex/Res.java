/*
 * Fixed pixel and percentage layout constants. Of those used in Menu_Players, SOFTKEY_BORDER_DOWN
 * is kept free below the menu text, and DEF_SPECIAL_LANDSCAPE is added to the menu's y when
 * ScreenGetFormat returns 1.
 */
package com.EvleRex;

public class Res
{
	public final static int SCREENX=352;
	public final static int SCREENY=416;
	public final static int SOFTKEY_BORDER_X=2;
	public final static int SOFTKEY_BORDER_Y=2;
	public final static int SOFTKEY_BORDER_DOWN=26;
	public final static int SOFTKEY_RAYON=38;
		public final static int SOFTKEY_NB_FRAME=5;
	public final static int SOFT_RAYON=32;
	

	
	public final static int MENU_GAME_START_ANGLE=18;
	public final static int MENU_GAME_RAYON=120;
	public final static int MENU_GAME_RAYON_DELTA=120;
	public final static int MENU_GAME_RAYON_X_PERCENT=100;
	public final static int MENU_GAME_RAYON_Y_PERCENT=70;
	public final static int MENU_GAME_RAYON_X_PERCENT_L=130;
	public final static int MENU_GAME_RAYON_Y_PERCENT_L=25;
	public final static int MENU_GAME_ROT[]=new int[]{1,1,2,3,5};
	public final static int SPLASH_DELTAX=8;
	public final static int DEF_SPECIAL_LANDSCAPE=42;
}
