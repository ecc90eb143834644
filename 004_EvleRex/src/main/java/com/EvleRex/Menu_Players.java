/*
 * Static pre-game menu driven by Tick each frame. Keys reads GameCanvas input and moves between a
 * continue prompt, a three-entry difficulty list and a grid picker. It returns 2 to start play, 3
 * to go back and -1 to stay. Paint draws the current Mode from the same static fields. Init must
 * run first: it sets the grid count from GameCanvas.Type_Game and opens the continue prompt when
 * that game's GameFinish flag is false. The chosen difficulty goes into GameCanvas.Difficult, and
 * Exit saves preferences through Rms.SavePref.
 */
package com.EvleRex;

import javax.microedition.lcdui.Graphics;

public class Menu_Players
{
	private final static int	MODE_SELECTE	= 0;
	private final static int	MODE_SELECTE_GRILLE	= 1;
	private final static int	MODE_CONTINUE	= 2;
	
	private int State;
	private boolean Pause;
	
	private static int Game_Name;
	private static int Game_Mode;
	private static int Mode;
	private static int Selecte;
	/**
	 * Grids per difficulty, and also the stride between difficulty rows in LevelFinish.
	 */
	private static int GameMaxGrid;
	/**
	 * Zero-based index of the chosen grid; it is shown to the player as this value plus one.
	 */
	public static int GameSelectMaxGrid;
	private static char[] dataText;

	public static void Init()
	{
		GameCanvas.Status_Reset();
		// The value 60 stays when Type_Game matches none of the cases, and GameCanvas.Game_Name
		// then keeps its previous value.
		GameMaxGrid = 60;
		Game_Mode = 0;
		switch (GameCanvas.Type_Game)
		{
			case 100:
				GameCanvas.Game_Name = 0;
				GameMaxGrid = 20;
				break;
			case 101:
				GameCanvas.Game_Name = 1;
				GameMaxGrid = 20;
				break;
			case 110:
				GameCanvas.Game_Name = 2;
				GameMaxGrid = 12;
				break;
		}
		Game_Name = GameCanvas.Game_Name;
		GameSelectMaxGrid = 0;
		Selecte = 0;
		
		Reset();

		Mode = MODE_SELECTE;
		if (GameCanvas.GameFinish[GameCanvas.Game_Name] == false)
		{
			Mode = MODE_CONTINUE;
		}
		GameCanvas.Status_Reset();
	}
	
	public static void Reset() 
	{
 	}
	public static void Exit()
	{
		Rms.SavePref();
	}
	public static int Tick()
	{
		return (Keys());
	}
	
	public static int Keys()
	{
		if (GameCanvas.isBack())
		{
			Menu.NoReset=true;
			Menu.ResetMenu(1);
			Menu.InitMenu(1);
			return 3;
		}
		// Any valid key is rewritten to -8, so it is handled by the same -8 branches below.
		if (GameCanvas.isValid())
		{
			GameCanvas.AntiUserKey = -8;
		}
		if (Mode == MODE_CONTINUE)
		{
			switch (GameCanvas.AntiUserKey)
			{
				// The first entry keeps GameFinish false and starts play at once. The second entry
				// sets GameFinish true and falls through to difficulty selection.
				case -8:
					if (Selecte == 0)
					{
						GameCanvas.GameFinish[GameCanvas.Game_Name] = false;
						return 2;
					}
					else
					{
						GameCanvas.GameFinish[GameCanvas.Game_Name] = true;
					}
					Selecte = 0;
					Mode = MODE_SELECTE;
					break;
				case 1:
					Selecte--;
					// Up and down wrap within the two entries: 0 up gives 1, and 1 down gives 0.
					if (Selecte < 0)
					{
						Selecte = 1;
					}
					break;
				case 6:
					Selecte++;
					if (Selecte > 1)
					{
						Selecte = 0;
					}
					break;
			}
		}
		else if (Mode == MODE_SELECTE)
		{
			switch (GameCanvas.AntiUserKey)
			{
				case -8:
					// Game 1 has no grid picker: it stores the difficulty and starts immediately.
					if (GameCanvas.Game_Name == 1)
					{
						switch (Selecte)
						{
							case 0:
								Game_Mode = 0;
								break;
							case 1:
								Game_Mode = 1;
								break;
							case 2:
								Game_Mode = 2;
								break;
						}
						GameCanvas.Difficult[GameCanvas.Game_Name] = Game_Mode;
						return 2;
					}
					switch (Selecte)
					{
						case 0:
							Game_Mode = 0;
							break;
						case 1:
							Game_Mode = 1;
							break;
						case 2:
							Game_Mode = 2;
							break;
					}
					GameCanvas.Difficult[GameCanvas.Game_Name] = Game_Mode;
					// Starts from the saved Level for this game and difficulty, then NextGrille
					// advances to the first unfinished grid.
					GameSelectMaxGrid = GameCanvas.Level[Game_Name][Game_Mode];
					GameSelectMaxGrid = NextGrille(Game_Name, Game_Mode, GameSelectMaxGrid);
					Selecte = 0;
					Mode = MODE_SELECTE_GRILLE;
					break;
				case 1:
					Selecte--;
					if (Selecte < 0)
					{
						Selecte = 2;
					}
					break;
				case 6:
					Selecte++;
					if (Selecte > 2)
					{
						Selecte = 0;
					}
					break;
			}
		}
		else
		{
			switch (GameCanvas.AntiUserKey)
			{
				case -8:
					return 2;
				// Keys 2 and 5 step the grid with wrap-around. With GameMaxGrid 20, key 2 at grid
				// 0 gives 19, and key 5 at 19 gives 0.
				case 2:
					GameSelectMaxGrid--;
					if (GameSelectMaxGrid < 0)
					{
						GameSelectMaxGrid = GameMaxGrid - 1;
					}
					break;
				case 5:
					GameSelectMaxGrid++;
					if (GameSelectMaxGrid >= GameMaxGrid)
					{
						GameSelectMaxGrid = 0;
					}
					break;
			}
		}
		return -1;
	}
	
	public static void Paint(Graphics g)
	{
		int fontheight=GameCanvas.font.Fontheight();
		int 	offsetx = fontheight;
		// Row pitch is 95% of the font height. Each screen centres a block of _MAX+1 rows in the
		// space between the skin's returned y and the bottom soft-key border.
		int 	offsety = (fontheight * 95) / 100;		
		if (Mode == MODE_SELECTE_GRILLE)
		{
			int _MAX = 6;
			int y = Menu.MenuSkin(g);
			y += ((GameCanvas.ScreenGetHeight()-y-Res.SOFTKEY_BORDER_DOWN-((_MAX+1)*offsety))/2);
			if (GameCanvas.ScreenGetFormat()==1) y+=Res.DEF_SPECIAL_LANDSCAPE;	
			GameCanvas.font.drawStringIndex(g, 38+GameCanvas.Game_Name,0, y, GameCanvas.ScreenGetWidth(),GameCanvas.ScreenGetHeight(), 2, false);
			GameCanvas.font.drawStringIndex(g, 41+Game_Mode, 0, y+offsety*1, GameCanvas.ScreenGetWidth(), GameCanvas.ScreenGetHeight(), 2, false);
			if (Game_Name == 0)
			{
				dataText = GameCanvas.font.GetStringIndex(95);
			}
			else
			{
				dataText = GameCanvas.font.GetStringIndex(96);
			}
			// The grid number is built as text "n" with n one-based, reversed by
			// MakeReverseString, and appended to the label.
			dataText = GameCanvas.font.ConcatString(dataText,GameCanvas.font.MakeReverseString(" "+(GameSelectMaxGrid+1)));
			GameCanvas.font.drawString(g, dataText, 0, y+offsety*3, GameCanvas.ScreenGetWidth(), GameCanvas.ScreenGetHeight(), 2, false);
			int selector_width = (Utils.ImGetWidth(Menu.img_game_selector) >> 1);
			int selector_height = Utils.ImGetHeight(Menu.img_game_selector);
			// These come from the Ret_ fields set by the preceding drawString. The arrows are
			// placed on each side of the grid label, so this must run right after that call.
			int r_line = GameCanvas.font.Ret_Posx;
			int r_w = GameCanvas.font.Ret_Sizex;
			int r_h = GameCanvas.font.Ret_Sizey;
			int pos_y = GameCanvas.font.Ret_Posy + ((r_h >> 1) - (selector_height / 2));

			GameCanvas.ScreenPush();
			GameCanvas.ScreenSet(0);
			// The selector image holds two halves side by side: the left half is drawn before the
			// text and the right half after it.
			Utils.DrawRegion(g, Menu.img_game_selector, (r_line - selector_width), pos_y, 0, 0, selector_width, selector_height);
			Utils.DrawRegion(g, Menu.img_game_selector, (r_line + r_w), pos_y, selector_width, 0, selector_width, selector_height);
			GameCanvas.ScreenPop();
			// LevelFinish is indexed as mode*GameMaxGrid+grid. Example: mode 1, GameMaxGrid 20,
			// grid 3 gives 23. A nonzero entry shows string 97 or 98, otherwise 99.
			if (GameCanvas.LevelFinish[Game_Name][(Game_Mode * GameMaxGrid) + GameSelectMaxGrid] != 0)
			{
				if (Game_Name == 0)
				{
					GameCanvas.font.drawStringIndex(g, 97, 0, y+offsety*2, GameCanvas.ScreenGetWidth(), GameCanvas.ScreenGetHeight(), 2, false);
				}
				else
				{
					GameCanvas.font.drawStringIndex(g, 98, 0, y+offsety*2, GameCanvas.ScreenGetWidth(), GameCanvas.ScreenGetHeight(), 2, false);
				}
			}
			else
			{
				GameCanvas.font.drawStringIndex(g, 99, 0, y+offsety*2, GameCanvas.ScreenGetWidth(), GameCanvas.ScreenGetHeight(), 2, false);
			}
		}
		else if (Mode == MODE_CONTINUE)
		{
			int _MAX = 6;
			int selecte_y=0;
			int y = Menu.MenuSkin(g);
			y += ((GameCanvas.ScreenGetHeight()-y-Res.SOFTKEY_BORDER_DOWN-((_MAX+1)*offsety))/2);
		if (GameCanvas.ScreenGetFormat()==1) y+=Res.DEF_SPECIAL_LANDSCAPE;
			GameCanvas.font.drawStringIndex(g, 38+GameCanvas.Game_Name,0, y, GameCanvas.ScreenGetWidth(),GameCanvas.ScreenGetHeight(), 2, false);
			GameCanvas.font.drawStringIndex(g, 12, 0, (y+(offsety*(selecte_y+1))), GameCanvas.ScreenGetWidth(),GameCanvas.ScreenGetHeight(), 2, false);
			selecte_y++;
			GameCanvas.font.drawStringIndex(g, 17, 0, (y+(offsety*(selecte_y+1))), GameCanvas.ScreenGetWidth(),GameCanvas.ScreenGetHeight(), 2, Selecte == 0);
			selecte_y++;
			GameCanvas.font.drawStringIndex(g, 16, 0, (y+(offsety*(selecte_y+1))), GameCanvas.ScreenGetWidth(),GameCanvas.ScreenGetHeight(), 2, Selecte == 1);
		}
		else
		{
			int _MAX = 6;
			int y = Menu.MenuSkinNoBanner(g);
			y += ((GameCanvas.ScreenGetHeight()-y-Res.SOFTKEY_BORDER_DOWN-((_MAX+1)*offsety))/2);
		if (GameCanvas.ScreenGetFormat()==1) y+=Res.DEF_SPECIAL_LANDSCAPE;
			GameCanvas.font.drawStringIndex(g, 38+GameCanvas.Game_Name,0, y, GameCanvas.ScreenGetWidth(),GameCanvas.ScreenGetHeight(), 2, false);
			for (int i = 0; (i < 3); i++)
			{
				GameCanvas.font.drawStringIndex(g, 41+i, 0, (y+(offsety*(i+1))), GameCanvas.ScreenGetWidth(),GameCanvas.ScreenGetHeight(), 2, i == Selecte);
			}
		}
	}
	
	/**
	 * Scans forward from grille with wrap-around and returns the first grid whose LevelFinish
	 * entry is 0. Example: GameMaxGrid 12, grille 10, grids 10 and 11 finished, grid 0 unfinished
	 * gives 0. If every grid is finished, it returns grille wrapped into range. The modulus falls
	 * back to 1 when GameMaxGrid is 0.
	 */
	private static int NextGrille(int game, int level_mode, int grille)
	{
		for (int i = 0; i < GameMaxGrid; i++)
		{
			int cur = (grille + i) % (GameMaxGrid != 0 ? GameMaxGrid : 1);
			if (GameCanvas.LevelFinish[game][(level_mode * GameMaxGrid) + cur] == 0)
			{
				return cur;
			}
		}
		return (grille % (GameMaxGrid != 0 ? GameMaxGrid : 1));
	}
}
