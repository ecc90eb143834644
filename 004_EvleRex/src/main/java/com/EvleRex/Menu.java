/*
 * Runs the game's front-end menus: text list menus, a rotating three-game carousel, and
 * full-screen text or link phases (credits, help, scores, more games). Each DEF_MENU row gives an
 * entry count, a title, label indices and one target per entry. TickMenu reads keys and slides
 * entries in and out through menux, then does one of three things: opens another row through
 * InitMenu, enters a phase through InitMenuPhase, or returns a MENU_RET code to the caller
 * (otherwise -1). A small stack (PushMenu/PopMenu) records rows for the back key, and MenuBack
 * closes a phase and re-initialises its parent row. All state is static and shared by the tick and
 * paint methods, and PaintMenu itself advances the carousel's rotation and zoom.
 */
package com.EvleRex;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Menu {
  /**
   * Sizes menux, so no DEF_MENU row may declare more than this many entries.
   */
  public static final int ENTRIES = 10;
  /**
   * PushMenu stores only while sp is below MAXSTACK - 1, so at most 15 levels are kept and further
   * pushes are dropped.
   */
  public static final int MAXSTACK = 16;
  public static final int NONE = -1;

  /**
   * Same value TickMenu returns on every tick that produces no result for the caller.
   */
  public static final int MENU_NORETURN = -1;
  /**
   * Targets below 100 are row indices into DEF_MENU, so TickMenu navigates to them with InitMenu;
   * the constant must match the row's position in GMG_DEF_MENU.
   */
  public static final int MENU_MAIN = 0;
  public static final int MENU_GOTO_STORY = 1;
  public static final int MENU_GOTO_SURVIVAL = 2;
  public static final int MENU_GOTO_OPTIONS = 3;
  public static final int MENU_GOTO_QUIT = 4;
  public static final int MENU_GOTO_LANG = 5;
  public static final int MENU_GOTO_STARTLANG = 6;
  public static final int MENU_GOTO_STARTSOUND = 7;
  public static final int MENU_GOTO_HELP = 8;
  public static final int MENU_GOTO_SCORES = 9;
  public static final int MENU_GOTO_PAUSE = 10;
  public static final int MENU_GOTO_RESTART_PAUSE = 11;
  public static final int MENU_GOTO_QUIT_PAUSE = 12;

  /**
   * Targets from 100 to 199 end the menu: TickMenu returns them to the caller once the exit slide
   * finishes.
   */
  public static final int MENU_RET_GAME_SUDOKU = 100;
  public static final int MENU_RET_GAME_MAHJONG = 101;
  public static final int MENU_RET_GAME_DEMINEUR = 110;
  public static final int MENU_RET_BESTSCORES = 111;
  public static final int MENU_RET_CREDITS = 120;
  public static final int MENU_RET_LANG = 121;
  public static final int MENU_RET_SOUND = 122;
  public static final int MENU_RET_QUITNO = 130;
  public static final int MENU_RET_QUITYES = 131;
  public static final int MENU_RET_HELP = 132;
  public static final int MENU_RET_CONTINUE = 133;
  public static final int MENU_RET_RESTART = 134;
  public static final int MENU_RET_RESTART_PAUSE = 135;
  public static final int MENU_RET_QUIT_PAUSE = 136;
  /**
   * Targets of 200 and above are not rows but phases, dispatched by InitMenuPhase, TickMenu,
   * PaintMenu and CloseMenuPhase.
   */
  public static final int MENU_PHASE_CREDITS = 200;
  public static final int MENU_PHASE_BESTSCORES = 201;
  public static final int MENU_PHASE_MOREGAME = 202;
  public static final int MENU_PHASE_HELP = 203;
  public static final int MENU_PHASE_SCORES = 204;
  
  /**
   * Filled by PrepareMenu; it stays null until then, so InitMenu and TickMenu must not run before
   * it.
   */
  public static int[][] DEF_MENU = null;

  /**
   * Replacement main-menu row with six entries: the GMG row minus label 6 and its
   * MENU_PHASE_MOREGAME target.
   */
  public static final int[][] NOGMG_DEF_MENU = {	
	  { 6, NONE, 7, 8, 45, 23, 14, 9, /* Menus */ 1, MENU_GOTO_OPTIONS, 8, 9, MENU_PHASE_CREDITS, MENU_GOTO_QUIT },
  };

  /**
   * Row layout: [0] = entry count n, [1] = title label or NONE, [2..n+1] = entry labels,
   * [n+2..2n+1] = entry targets. For example, row 3 has n = 2, labels 18 and 15, and targets NONE
   * (toggle sound in place) and MENU_GOTO_LANG.
   */
  public static final int[][] GMG_DEF_MENU = { 
    {	7, NONE,  7, 6, 8, 45, 23, 14, 9, /* Menus */ 1, MENU_PHASE_MOREGAME, MENU_GOTO_OPTIONS, 8, 9, MENU_PHASE_CREDITS, MENU_GOTO_QUIT },
    {	3, NONE,  38, 39, 40, /* Menus */ MENU_RET_GAME_SUDOKU, MENU_RET_GAME_MAHJONG, MENU_RET_GAME_DEMINEUR },
    {	},
    {	2, NONE,  18, 15, NONE, MENU_GOTO_LANG },
    {	2, 13, 17, 16, MENU_RET_QUITYES, MENU_MAIN },
    {	5, NONE,  0, 1, 2, 3, 4,  /* Languages */ NONE, NONE, NONE, NONE, NONE},
    {	5, NONE,  0, 1, 2, 3, 4,  MENU_RET_LANG, MENU_RET_LANG, MENU_RET_LANG, MENU_RET_LANG, MENU_RET_LANG },
    {	2, NONE,  18, 19, MENU_RET_SOUND, MENU_RET_SOUND},
    {	4, NONE,  79, 38, 39, 40, MENU_PHASE_HELP, MENU_PHASE_HELP, MENU_PHASE_HELP, MENU_PHASE_HELP},
    {	3, NONE,  38, 39, 40, MENU_PHASE_SCORES, MENU_PHASE_SCORES, MENU_PHASE_SCORES},
    {	5, NONE,  27, 28, 8, 45, 22, MENU_RET_CONTINUE, MENU_GOTO_RESTART_PAUSE, 3, MENU_PHASE_HELP, MENU_GOTO_QUIT_PAUSE},
    {	2, 13, 17, 16, MENU_RET_RESTART, MENU_GOTO_PAUSE },
    {	2, 13, 17, 16, MENU_RET_QUIT_PAUSE, MENU_GOTO_PAUSE },
  };

  /**
   * Images are loaded lazily in ResetMenu and kept afterwards; later resets reuse them.
   */
  static Image img_banner = null;
  static Image img_select = null;
  static Image img_back = null;
  static Image img_gmg = null;

  static Image img_game_a = null;
  static Image img_game_b = null;
  static Image img_game_c = null;
  static Image img_game_selector = null;

  static boolean bool = false;
  static int lock = 0;
  static int selectx = 0;
  static int selecty = 0;
  static int tempx = 0;
  static int tempy = 0;

  static int mtempx = 0;
  static int mtempy = 0;
  /**
   * ResetMenu sets this to 1; TickMenu shrinks it by 16 per tick only while it is above 1, before
   * leaving with a result or phase.
   */
  static int rayon = 1;

  static int menuselect;
  /**
   * Entry index that was chosen when a phase started; TickHELP and TickSCORES use it to pick the
   * page.
   */
  static int phasemenuselect;

  static int menutype;
  static boolean select;
  /**
   * Set once an entry has slid fully off screen after a choice; this triggers the actual
   * transition in TickMenu.
   */
  static boolean endend;
  /**
   * Set once an entry has settled at x = 0; up/down, select and back are ignored until then.
   */
  static boolean startend;
  static int NbSelect;
  /**
   * Target of the last choice. When idle it normally equals the row shown, so a value of 0 means
   * the main menu and disables back.
   */
  static int GotoSelect;
  /**
   * Either a DEF_MENU row index (same as menutype) or one of the MENU_PHASE codes while a phase is
   * shown.
   */
  static int phase;
  /**
   * Result of MenuSkin, which currently always returns 1; it offsets the list and the phase
   * windows vertically.
   */
  static int bannersizey;

  static int MenuIdt;

  static int offx = 0;
  static int ooffx = 0;
  static int offtbl = 0;
  static int startx;
  static int starty;
  static int destx;
  static int desty;
  static int nbsel;

  /**
   * Per-entry horizontal offset added to TAB when drawing: negative while sliding in, 0 when
   * settled, and growing negative while sliding out.
   */
  static int[] menux = new int[ENTRIES];
  static int[] menustack = new int[MAXSTACK];
  /**
   * Number of rows on menustack; the top entry is at sp - 1.
   */
  static int sp = 0;

  static int[] Touche_Selector = new int[50];
  /**
   * EFFECT is the screen width and TAB is one eighth of it, the left margin of list entries.
   */
  static int EFFECT;
  static int TAB;

  static int MenuSkinScroll = 0;

  /**
   * Carousel angle, kept within 0..36 by wrapping. The three game images sit 12 units apart, at
   * offsets +18, +30 and +6.
   */
  private static int menu_angle = 18;
  /**
   * Countdown index into Res.MENU_GAME_ROT while a carousel turn is in progress; 0 means no step
   * is pending.
   */
  private static int menu_rot = 0;
  /**
   * Carousel turn direction: -1 adds to menu_angle, 1 subtracts, 0 means idle.
   */
  private static int menu_dir = 0;
  /**
   * Last carousel selection shown in the status bar; -1 forces a refresh.
   */
  static int oldmenuselect;

  /**
   * Extra carousel radius that decays to 0 after InitMenu or ResetMenu sets it to 120, producing a
   * zoom-in; rotation input is refused until it reaches 0.
   */
  public static int menu_rayon_delta = 120;

  public static boolean NoReset = false;

  static int s_x = -1;
  static int s_y = -1;
  
  static int l_x = -1;
  static int l_y = -1;
  
  static int r_x = -1;
  static int r_y = -1;

  /**
   * Score text built by TickSCORES; cleared when the help or scores phase closes.
   */
  static char[] dataText;
  
  /**
   * Opens DEF_MENU row menutype: it resets selection and animation flags, places every entry off
   * screen to the left, sets soft keys and music for the row, and makes phase equal the row.
   */
  public static void InitMenu(int menutype) {

    EFFECT = GameCanvas.ScreenGetWidth();
    TAB = EFFECT / 8;
    s_x = -1;
    s_y = -1;
    
    l_x = -1;
    l_y = -1;
    
    r_x = -1;
    r_y = -1;
    
    oldmenuselect = -1;
    menuselect = 0;
    phasemenuselect = 0;
    select = false;
    endend = false;
    startend = false;

    Menu.menutype = menutype;
    // A row with no elements (row 2) has no count here, so InitMenu cannot open it.
    NbSelect = DEF_MENU[menutype][0];
    for (int i = 0; i < NbSelect; i++) {
      // Each entry starts one screen width further left than the previous one. With width 240 (TAB
      // 30), entry 0 starts at -270 and entry 1 at -510, so they arrive one after another.
      menux[i] = -(EFFECT + TAB + i * EFFECT);
    }

    phase = menutype;
    // Only the main menu clears the back stack, so back from any deeper row eventually ends here.
    if (phase == MENU_MAIN) {
      ResetStack();
      GameCanvas.Continue = false;
      GameCanvas.SetSoftKey(0, -1);

      // Restarts music track 0 only if it is not already playing, so moving between menus does not
      // restart it.
      if (!Audio.getPlaying(0))
        Audio.play(0, -1);

      GameCanvas.ResumeSound = true;
    }
    else if (phase == Menu.MENU_GOTO_STORY) {
      if (!Audio.getPlaying(0))
        Audio.play(0, -1);

      GameCanvas.SetSoftKey(0, 1);
    }
    else {
      if (phase == MENU_GOTO_PAUSE) {
        GameCanvas.SetSoftKey(0, -1);
      }
      else {
        GameCanvas.SetSoftKey(0, 1);
      }
    }

    menu_rayon_delta = 120;
    
    GameCanvas.Resetpointer();
  }

  /**
   * Builds DEF_MENU as a row-by-row copy of GMG_DEF_MENU, so the constant tables are never
   * modified. Without access, it swaps row 0 for the six-entry main menu that has no more-games
   * item.
   */
  public static void PrepareMenu(boolean is_gmg_access) {
    DEF_MENU = new int[GMG_DEF_MENU.length][];
    for (int j = 0; j < DEF_MENU.length; j++) {
      DEF_MENU[j] = new int[GMG_DEF_MENU[j].length];
      System.arraycopy(GMG_DEF_MENU[j], 0, DEF_MENU[j], 0, DEF_MENU[j].length);
    }
    if (is_gmg_access == false) {
      int length = NOGMG_DEF_MENU[0].length;
      DEF_MENU[0] = null;
      DEF_MENU[0] = new int[length];
      System.arraycopy(NOGMG_DEF_MENU[0], 0, DEF_MENU[0], 0, length);
    }
  }

  /**
   * Prepares the menu system for phase: it resets the effect counters, sets both phase and
   * GotoSelect to the given value (0 therefore disables back on the main menu), loads any image
   * not yet loaded, and resets the carousel zoom and pointer.
   */
  public static void ResetMenu(int phase) {
    tempx = 0;
    tempy = 0;
    rayon = 1;
    Menu.phase = phase;
    GotoSelect = phase;

    if (img_game_selector == null) {
      img_game_selector = ResourceLoader.loadImageBank(66, 4);
    }

    if (img_select == null) {
      img_select = ResourceLoader.loadImageBank(59, 4);
    }

    if (img_banner == null) {
      img_banner = ResourceLoader.loadImageBank(58, 4);
    }

    if (img_back == null) {
      img_back = ResourceLoader.loadImageBank(67, 4);
    }

    if (img_game_a == null) {
      img_game_a = ResourceLoader.loadImageBank(68, 4);
    }

    if (img_game_b == null) {
      img_game_b = ResourceLoader.loadImageBank(69, 4);
    }

    if (img_game_c == null) {
      img_game_c = ResourceLoader.loadImageBank(70, 4);
    }

    menu_rayon_delta = 120;

    oldmenuselect = -1;
    
    s_x = -1;
    s_y = -1;
    
    l_x = -1;
    l_y = -1;
    
    r_x = -1;
    r_y = -1;
    
    GameCanvas.Resetpointer();
  }

  public static void QuitMenu() {
  }

  /**
   * Advances one frame. Phases get their own tick. List rows run a three-stage cycle: slide in
   * (until startend), accept input, then slide out after a choice (until endend) and act on
   * GotoSelect. Returns a 100..199 code when the menu is finished, otherwise -1.
   */
  public static int TickMenu() {
    switch (phase) {
      case Menu.MENU_PHASE_CREDITS:
        TickCredits();
        break;
      case Menu.MENU_PHASE_BESTSCORES:
        TickBestScores();
        break;
      case Menu.MENU_PHASE_MOREGAME:
        TickGMG();
        break;
      case Menu.MENU_PHASE_HELP:
        TickHELP();
        break;
      case Menu.MENU_PHASE_SCORES:
        TickSCORES();
        break;
      default:
        // Slide-in moves each offset 60% closer to 0 per tick; slide-out multiplies it by 4 until
        // it passes the screen width.
        for (int i = 0; i < NbSelect; i++) {
          if (!select) {
            if (menux[i] < 0) {
              // Integer division ends the slide exactly at 0. For example: -270 → -108 → -43 → -17
              // → -6 → -2 → 0.
              menux[i] = (menux[i] * 8) / 20;
            } else {
              menux[i] = 0;
              startend = true;
            }
          } else {
            if (Utils.Abs(menux[i]) < GameCanvas.ScreenGetWidth()) {
              // Starting from -1 (set on selection) with width 240: -1 → -4 → -16 → -64 → -256,
              // and the next tick sets endend.
              menux[i] = (menux[i] * 32) / 8;
            } else {
              endend = true;
            }
          }
        }
        if (!endend) {
          if (!select && startend) {
            // A select action from GameCanvas.isValid is mapped to key code -8 so it shares the
            // case below.
            if (GameCanvas.isValid())
              GameCanvas.AntiUserKey = -8;

            switch (GameCanvas.AntiUserKey) {
              // Code 1 moves to the previous entry and code 6 to the next, both wrapping around
              // the ends.
              case 1:
                menuselect--;
                if (menuselect < 0) {
                  menuselect = NbSelect - 1;
                }
                break;
              case 6:
                menuselect++;
                if (menuselect > NbSelect - 1) {
                  menuselect = 0;
                }
                break;
              case -8:
                // Reads the chosen entry's target from the second half of the row, at offset
                // NbSelect + 2.
                GotoSelect = DEF_MENU[menutype][NbSelect + 2 + menuselect];
                if (GotoSelect == NONE) {
                  // NONE entries act in place without leaving the row: entry 0 of the options row
                  // toggles sound, and any entry of row 5 applies that language at once.
                  if (menutype == MENU_GOTO_OPTIONS) {
                    switch (menuselect) {
                      case 0 :
                        if (GameCanvas.Game_SoundStatus == true) {
                          GameCanvas.Game_SoundStatus = false;
                          Audio.stopAllSound();
                        } else {
                          GameCanvas.Game_SoundStatus = true;
                        }
                        break;
                    }
                  } else if (menutype == 5) {
                    // Language rows list labels in the same order as GameCanvas.Language_String,
                    // so menuselect indexes it directly.
                    GameCanvas.InitLabelLanguage(GameCanvas.Language_String[menuselect]);
                  }
                } else {
                  // Setting every offset to -1 starts the slide-out that the loop above multiplies
                  // away.
                  select = true;
                  for (int i = 0; i < NbSelect; i++) {
                    menux[i] = -1;
                  }
                  // Only real submenu moves are pushed. Result codes, phase codes and the main
                  // menu are not, so back from a phase or a return to main does not grow the
                  // stack.
                  if (GotoSelect < MENU_RET_GAME_SUDOKU && GotoSelect != 0)
                    PushMenu(menutype);
                  if (menutype == 5)
                    GameCanvas.InitLabelLanguage(GameCanvas.Language_String[menuselect]);
                }
                break;
              default:
                break;
            }
          }
        } else {
          // Reached after the slide-out completes: codes of 100 or more end the menu or start a
          // phase; smaller values are rows.
          if (GotoSelect >= 100) {
            if (rayon > 1) {
              rayon = rayon - 16;
            } else {
              // For start-up rows 6 and 7, the choice is committed only now. Entry 0 of the sound
              // row turns sound on; any other entry turns it off.
              if (GotoSelect < 200) {
                {
                  if (menutype == 6)
                    GameCanvas.InitLabelLanguage(GameCanvas.Language_String[menuselect]);
                  else if (menutype == 7) {
                    if (menuselect == 0) {
                      GameCanvas.Game_SoundStatus = true;
                    } else {
                      GameCanvas.Game_SoundStatus = false;
                    }
                  }
                  QuitMenu();
                  return GotoSelect;
                }
              } else {
                // Entering a phase keeps select true with the entries off screen, and saves the
                // chosen entry for the phase's page choice.
                phase = GotoSelect;
                endend = false;
                phasemenuselect = menuselect;
                InitMenuPhase(phase);
              }
            }
          } else {
            // Also handles rows reached through back, since the back branch below sets GotoSelect
            // to the popped row.
            InitMenu(GotoSelect);
          }
        }
        // Back is checked only when entries are settled and nothing is selected yet.
        if (startend & !select) {
          if ((menutype == 7) || (menutype == 6)) {
            // the start-up language and sound menus cannot be left with back
            GameCanvas.isBack();
          }
          else if (GotoSelect != 0 && GameCanvas.isBack()) {
            // Back is ignored on the main menu, where GotoSelect is 0. Otherwise the parent row is
            // popped (MENU_MAIN if the stack is empty) and the normal slide-out leads to InitMenu
            // on it.
            GotoSelect = PopMenu();
            select = true;
            for (int i = 0; i < NbSelect; i++) {
              menux[i] = -1;
            }
          }
        }
    }
    // Nothing to report this frame.
    return -1;
  }

  /**
   * Draws the skin, then the active phase, the carousel for row 1, or the text list. For the
   * carousel it also advances rotation, selection and zoom, so that animation is tied to paint
   * calls.
   */
  public static void PaintMenu(Graphics g) {
    int my;
    int pos;

    GameCanvas.ScreenPush();
    GameCanvas.ScreenSet(1);
    // Must run first: the skin paints the background, and its return value positions everything
    // below.
    bannersizey = Menu.MenuSkin(g);
    my = (GameCanvas.ScreenGetHeight() - 26 - bannersizey);
    int h = GameCanvas.font.Fontheight();
    if (GameCanvas.ScreenGetFormat() == 1)
      h = (h * (95)) / 100;

    // Centres the title plus NbSelect entries in the space below the banner. For example, height
    // 320, banner 1, h 20 and 7 entries give my = ((293 - 160) >> 1) + 1 = 67; the title is drawn
    // at 47 and entry 0 at 87.
    my = ((my - (h * (NbSelect + 1))) >> 1) + bannersizey;

    switch (phase) {
      case Menu.MENU_PHASE_CREDITS:
        PaintCredits(g);
        break;
      case Menu.MENU_PHASE_BESTSCORES:
        PaintBestScores(g);
        break;
      case Menu.MENU_PHASE_MOREGAME:
        PaintGMG(g);
        break;
      case Menu.MENU_PHASE_HELP:
        PaintHELP(g);
        break;
      case Menu.MENU_PHASE_SCORES:
        PaintSCORES(g);
        break;
      default:
        break;
    }

    // Row 1 (three games) is drawn as a turning ellipse of images instead of a list; menuselect is
    // derived from the angle, not from up/down keys.
    if (phase == MENU_GOTO_STORY) {
      if (menu_dir == -1) {
        menu_angle += Res.MENU_GAME_ROT[menu_rot];
      } else if (menu_dir == 1) {
        menu_angle -= Res.MENU_GAME_ROT[menu_rot];
      }

      // Wraps back into 0..36 after each rotation step.
      if (menu_angle > 36) {
        menu_angle -= 36;
      }
      if (menu_angle < 0) {
        menu_angle += 36;
      }

      // AFFICHE LES ROUES
      int dy_circle = (GameCanvas.ScreenGetHeight() - (bannersizey + 26));
      int dx_circle = GameCanvas.ScreenGetWidth() >> 1;
      int dy_circle_2 = bannersizey + (dy_circle >> 1);
      // Radius starts at 240 (120 + 120) and shrinks to 120 as menu_rayon_delta decays. The
      // ellipse is 100% by 70% of it, or 130% by 25% on screen format 1.
      int speed = 120 + menu_rayon_delta;

      int dx_rayon = (speed * 100) / 100;
      int dy_rayon = (speed * 70) / 100;

      if (GameCanvas.ScreenGetFormat() == 1) {
        dx_rayon = (speed * 130) / 100;
        dy_rayon = (speed * 25) / 100;
      }

      // Sine and cosine results are shifted right by 8, so they are treated as 8-bit fixed point.
      // Each image is then centred on its point by subtracting half its size.
      int dxA = (Utils.sine(menu_angle + 18) * dx_rayon) >> 8;
      int dyA = (Utils.cosine(menu_angle + 18) * dy_rayon) >> 8;
      int dxB = (Utils.sine(menu_angle + 30) * dx_rayon) >> 8;
      int dyB = (Utils.cosine(menu_angle + 30) * dy_rayon) >> 8;
      int dxC = (Utils.sine(menu_angle + 6) * dx_rayon) >> 8;
      int dyC = (Utils.cosine(menu_angle + 6) * dy_rayon) >> 8;

      // Calcul des décalages préalable
      int decoffxA = Utils.ImGetWidth(img_game_a) >> 1;
      int decoffyA = Utils.ImGetHeight(img_game_a) >> 1;
      int decoffxB = Utils.ImGetWidth(img_game_b) >> 1;
      int decoffyB = Utils.ImGetHeight(img_game_b) >> 1;
      int decoffxC = Utils.ImGetWidth(img_game_c) >> 1;
      int decoffyC = Utils.ImGetHeight(img_game_c) >> 1;

      Utils.DrawImage(g, img_game_a, (dx_circle + dxA) - decoffxA, (dy_circle_2 + dyA) - decoffyA);
      Utils.DrawImage(g, img_game_b, (dx_circle + dxB) - decoffxB, (dy_circle_2 + dyB) - decoffyB);
      Utils.DrawImage(g, img_game_c, (dx_circle + dxC) - decoffxC, (dy_circle_2 + dyC) - decoffyC);

      int offx_selector = Utils.ImGetWidth(img_game_selector) >> 1;
      int offy_selector = Utils.ImGetHeight(img_game_selector);

      // The selector is drawn only while no turn is in progress. Its left and right halves frame
      // the front position at angle 0, pushed outward by half of image A's width.
      if (menu_rot == 0) {
        int select_MaxX = decoffxA;
        int select_MinX = (Utils.sine(0) * dx_rayon) >> 8;
        int select_MinY = (Utils.cosine(0) * ((dy_rayon * (100)) / 100)) >> 8;

        if (GameCanvas.ScreenGetFormat() == 1)
          select_MinY = (Utils.cosine(0) * ((dy_rayon * (150)) / 100)) >> 8;

        Utils.DrawRegion(g, img_game_selector, ((dx_circle + select_MinX) - (select_MaxX + offx_selector + offx_selector)),
                dy_circle_2 + select_MinY - (offy_selector >> 1), 0, 0, offx_selector, offx_selector);
        Utils.DrawRegion(g, img_game_selector, (dx_circle + select_MinX) + (select_MaxX + offx_selector),
                dy_circle_2 + select_MinY - (offy_selector >> 1), offx_selector, 0, offx_selector, offx_selector);
      }
      
      GameCanvas.Status_Paint(g);
      
      // Each frame consumes one rotation step; when the countdown reaches 0, the direction is
      // cleared so new input is accepted.
      if (menu_rot > 0) {
        menu_rot--;
      } 
      else {
        menu_dir = 0;
      }

      // A turn starts only when idle and fully zoomed in. Key 5 turns one way and key 2 the other,
      // each running through every entry of Res.MENU_GAME_ROT.
      if (menu_dir == 0 && menu_rayon_delta == 0) {
        if (GameCanvas.AntiUserKey == 5) {
          menu_rot = Res.MENU_GAME_ROT.length - 1;
          menu_dir = -1;
          oldmenuselect = -1;
        } 
        else if (GameCanvas.AntiUserKey == 2) {
          menu_rot = Res.MENU_GAME_ROT.length - 1;
          menu_dir = 1;
          oldmenuselect = -1;
        }
      }

      int angle_selector = (24 - menu_angle);

      if (angle_selector > 36) {
        angle_selector = angle_selector - 36;
      } 
      else if (angle_selector < 0) {
        angle_selector = angle_selector + 36;
      }

      // The angle is mapped to 0..35 first, so this gives 0..2. For example, menu_angle 18 gives
      // 6, selecting 0; menu_angle 6 gives 18, selecting 1; menu_angle 30 gives -6 → 30, selecting
      // 2.
      menuselect = angle_selector / 12;

      if (menu_rot == 0) {
        if (menuselect != oldmenuselect) {
          // Labels 38 + menuselect are the same three labels as row 1's entries.
          GameCanvas.Status_Set(38 + menuselect, 0, 5);
          oldmenuselect = menuselect;
        }
      }

      if (menu_rayon_delta > 0) {
        // Computes x - x/3 at 8-bit fractional precision, so the delta falls by about a third per
        // frame: 120 → 80 → 53 and so on down to 0, since 1 → 0.
        menu_rayon_delta *= 256;
        menu_rayon_delta -= ((menu_rayon_delta * 256) / 768);
        menu_rayon_delta /= 256;
      } else {
        menu_rayon_delta = 0;
      }

    } else {
      // Title row one line above the first entry; NONE in slot 1 means no title.
      if (DEF_MENU[menutype][1] != NONE)
        GameCanvas.font.drawStringIndex(g, DEF_MENU[menutype][1], 0, my - (h * 1), GameCanvas
                .ScreenGetWidth(), GameCanvas.ScreenGetHeight(), 2, false);
      
      for (pos = 0; pos < NbSelect; pos++) {
        MenuIdt = 0;
        // Options entry 0 shows label 18 when sound is on and 19 when off, the same pair the
        // start-up sound row offers.
        if (menutype == 3) 
        {
          switch (pos) {
            case 0 :
              if (GameCanvas.Game_SoundStatus == false)
                MenuIdt = 1;
              break;
          }
        }
        
        // The selected entry is drawn highlighted; menux slides each entry independently of the
        // others.
        GameCanvas.font.drawStringIndex(g, DEF_MENU[menutype][pos + 2] + MenuIdt,
                TAB + menux[pos], my + (h * (1 + pos)), GameCanvas.ScreenGetWidth(), GameCanvas
                        .ScreenGetHeight(), 4, menuselect == pos);
      }
    }
    GameCanvas.ScreenPop();
  }
  
  /**
   * Phase set-up. Called once by TickMenu when a phase code is chosen.
   */
  public static void InitMenuPhase(int phase) {
	switch (phase) {
		case Menu.MENU_PHASE_CREDITS:
		  PaintCreditsInit();
		  break;
		case Menu.MENU_PHASE_BESTSCORES:
		  PaintBestScoresInit();
		  break;
		case Menu.MENU_PHASE_MOREGAME:
		  PaintGMGInit();
		  break;
		case Menu.MENU_PHASE_HELP:
		  PaintHELPInit();
		  break;
		case Menu.MENU_PHASE_SCORES:
		  PaintSCORESInit();
		  break;
		default :
	}
  }

  /**
   * Phase tear-down called by MenuBack before the parent row is re-initialised. It always hides
   * the text window afterwards.
   */
  public static void CloseMenuPhase(int phase) {
	switch (phase) {
	    case Menu.MENU_PHASE_CREDITS:
	      PaintCreditsClose();
	      break;
	    case Menu.MENU_PHASE_BESTSCORES:
	      PaintBestScoresClose();
	      break;
	    case Menu.MENU_PHASE_MOREGAME:
	      PaintGMGClose();
	      break;
	    case Menu.MENU_PHASE_HELP:
	      PaintHELPClose();
	      break;
	    case Menu.MENU_PHASE_SCORES:
	      PaintSCORESClose();
	      break;
	    default :
	}
	
	GameCanvas.Windows.Win_Activate(false);
  }

  public static void PaintCreditsInit() {
    GameCanvas.font.ResetScroll();
    GameCanvas.SetSoftKey(-1, 1);
  }

  public static void PaintCreditsClose() {
    // Credits are reachable only from the main menu, where the stack is empty, so this yields
    // MENU_MAIN and leaves GotoSelect at 0. This keeps back disabled after returning.
    GotoSelect = PopMenu();
  }

  /**
   * Each tick rebuilds the window and its text from scratch (deleting the previous string region
   * first), then checks back. The same sizing is repeated in TickHELP and TickSCORES.
   */
  public static int TickCredits() {
    GameCanvas.font.DeleteStringRegion();

    int string_region;
    int win_w = GameCanvas.ScreenRect[1].width;
    int win_h = GameCanvas.ScreenRect[0].height;
    // Caps the window height at 416 pixels before subtracting the banner.
    if (win_h > 416) {
      win_h = 416;
    }

    int win_posx;
    int win_posy;
    int win_sizex;
    int win_sizey;

    // The window takes 80% of the width and is centred. For example, width 240 gives a size of 192
    // at x 24.
    win_sizex = ((win_w * 80) / 100);
    win_sizey = win_h - bannersizey;

    win_posy = GameCanvas.ScreenRect[1].posy;

    win_posx = (win_w - win_sizex) >> 1;
    // Pushes the window down by the screen's negative y offset, if any, so it starts below the
    // banner on the visible area.
    win_posy = bannersizey + ((win_posy < 0) ? -win_posy : 0);

    GameCanvas.Windows.Win_SetPosSize(win_posx, win_posy, win_sizex, win_sizey, 2);

    String version = GameCanvas.GetVersion();
    // The version line and a blank line are placed before credits label 21.
    char[] tmp = GameCanvas.font.MakeReverseString(new StringBuffer().append("").append(version).append("\n\n").toString());
    tmp = Utils.ConcatCharBuffer(tmp, GameCanvas.font.GetStringIndex(21));
    string_region = GameCanvas.font.CreateStringRegion(tmp, win_sizex - GameCanvas.Windows.Win_Get_Border_Width(), false);

    GameCanvas.Windows.Win_SetRegion(win_sizex, string_region);

    GameCanvas.Windows.Win_Activate(true);

    // MenuBack may close this phase, so it must come after the window is rebuilt for this frame.
    MenuBack();
    return -1;
  }

  public static void PaintCredits(Graphics g) {
    GameCanvas.Windows.Win_Draw(g, false, false);
  }

  public static void PaintHELPInit() {
    GameCanvas.font.ResetScroll();
    GameCanvas.SetSoftKey(-1, 1);
  }

  public static void PaintHELPClose() {
    GameCanvas.font.DeleteStringRegion();
    dataText = null;
  }

  /**
   * Help text is chosen by the entry that opened the phase. Entry 0 shows text 100, and entries 1
   * to 3 show texts 48, 50 and 49.
   */
  public static int TickHELP() {
    GameCanvas.font.DeleteStringRegion();

    int string_region;
    int win_w = GameCanvas.ScreenRect[1].width;
    int win_h = GameCanvas.ScreenRect[0].height;
    if (win_h > 416) {
      win_h = 416;
    }

    int win_posx;
    int win_posy;
    int win_sizex;
    int win_sizey;

    win_sizex = ((win_w * 80) / 100);
    win_sizey = win_h - bannersizey;

    win_posy = GameCanvas.ScreenRect[1].posy;

    win_posx = (win_w - win_sizex) >> 1;
    win_posy = bannersizey + ((win_posy < 0) ? -win_posy : 0);

    GameCanvas.Windows.Win_SetPosSize(win_posx, win_posy, win_sizex, win_sizey, 2);
    
    int helpIndex = 48;
    
    switch (phasemenuselect) {
        case 0 : 
          {
            helpIndex = 100;
            break;
          }
        case 1 : 
          {
  	        helpIndex = 48;
  	        break;
          }
        case 2 : 
          {
        	helpIndex = 50;
        	break;
          }
        case 3 : 
          {
  	    	helpIndex = 49;
  	    	break;
          }
      }
    
    // From the pause menu, the current game decides instead: Game_Name 1 uses 50, 2 uses 49, and
    // anything else uses 48, matching the order of help entries 1 to 3.
    if (menutype == MENU_GOTO_PAUSE) {
    	helpIndex = 48;
        if (GameCanvas.Game_Name == 2)
      	  helpIndex = 49;
        if (GameCanvas.Game_Name == 1)
      	  helpIndex = 50;
    }
    char[] tmp = GameCanvas.RText[helpIndex].toCharArray();
    string_region = GameCanvas.font.CreateStringRegion(tmp, win_sizex - GameCanvas.Windows.Win_Get_Border_Width(), false);

    GameCanvas.Windows.Win_SetRegion(win_sizex, string_region);

    GameCanvas.Windows.Win_Activate(true);

    MenuBack();
    return -1;
  }

  public static void PaintHELP(Graphics g) {
    GameCanvas.Windows.Win_Draw(g, false, false);
  }

  public static void PaintSCORESInit() {
    GameCanvas.font.ResetScroll();
    GameCanvas.SetSoftKey(-1, 1);
  }

  public static void PaintSCORESClose() {
    GameCanvas.font.DeleteStringRegion();
    dataText = null;
  }

  /**
   * Builds title 20 followed by three labelled score lines (labels 41 to 43) from GameCanvas.Score
   * for the chosen entry.
   */
  public static int TickSCORES() {
    GameCanvas.font.DeleteStringRegion();

    int string_region;
    int win_w = GameCanvas.ScreenRect[1].width;
    int win_h = GameCanvas.ScreenRect[0].height;
    if (win_h > 416) {
      win_h = 416;
    }

    int win_posx;
    int win_posy;
    int win_sizex;
    int win_sizey;

    win_sizex = ((win_w * 80) / 100);
    win_sizey = win_h - bannersizey;

    win_posy = GameCanvas.ScreenRect[1].posy;

    win_posx = (win_w - win_sizex) >> 1;
    win_posy = bannersizey + ((win_posy < 0) ? -win_posy : 0);

    GameCanvas.Windows.Win_SetPosSize(win_posx, win_posy, win_sizex, win_sizey, 2);

    dataText = GameCanvas.font.GetStringIndex(20);
    dataText = GameCanvas.font.ConcatString(dataText, GameCanvas.font.MakeReverseString("\n\n"));

    int temp = phasemenuselect;
    // Scores for the first game are formatted as times with Utils.TimeToString; the other games
    // show raw numbers.
    if (phasemenuselect == 0) {		//Time
        dataText = GameCanvas.font.ConcatString(dataText, GameCanvas.font.GetStringIndex(41));
        dataText = GameCanvas.font.ConcatString(dataText, GameCanvas.font.MakeReverseString(new StringBuffer().append("\n").append(
                Utils.TimeToString(GameCanvas.Score[temp][0])).append("\n\n").toString()));

        dataText = GameCanvas.font.ConcatString(dataText, GameCanvas.font.GetStringIndex(42));
        dataText = GameCanvas.font.ConcatString(dataText, GameCanvas.font.MakeReverseString(new StringBuffer().append("\n").append(
                Utils.TimeToString(GameCanvas.Score[temp][1])).append("\n\n").toString()));

        dataText = GameCanvas.font.ConcatString(dataText, GameCanvas.font.GetStringIndex(43));
        dataText = GameCanvas.font.ConcatString(dataText, GameCanvas.font.MakeReverseString(new StringBuffer().append("\n").append(
                Utils.TimeToString(GameCanvas.Score[temp][2])).append("\n\n").toString()));
    } else {
      dataText = GameCanvas.font.ConcatString(dataText, GameCanvas.font.GetStringIndex(41));
      dataText = GameCanvas.font.ConcatString(dataText, GameCanvas.font.MakeReverseString(new StringBuffer().append("\n").append(
              GameCanvas.Score[temp][0]).append("\n\n").toString()));

      dataText = GameCanvas.font.ConcatString(dataText, GameCanvas.font.GetStringIndex(42));
      dataText = GameCanvas.font.ConcatString(dataText, GameCanvas.font.MakeReverseString(new StringBuffer().append("\n").append(
              GameCanvas.Score[temp][1]).append("\n\n").toString()));

      dataText = GameCanvas.font.ConcatString(dataText, GameCanvas.font.GetStringIndex(43));
      dataText = GameCanvas.font.ConcatString(dataText, GameCanvas.font.MakeReverseString(new StringBuffer().append("\n").append(
          GameCanvas.Score[temp][2]).append("\n\n").toString()));
    }

    string_region = GameCanvas.font.CreateStringRegion(dataText,
    		win_sizex - GameCanvas.Windows.Win_Get_Border_Width(), false);

    GameCanvas.Windows.Win_SetRegion(win_sizex, string_region);

    GameCanvas.Windows.Win_Activate(true);

    MenuBack();
    return -1;
  }

  public static void PaintSCORES(Graphics g) {
    GameCanvas.Windows.Win_Draw(g, false, false);
  }

  public static void PaintBestScoresInit() {
  }

  public static void PaintBestScoresClose() {
  }

  /**
   * Only listens for back; nothing is drawn for this phase.
   */
  public static int TickBestScores() {
	  MenuBack();
    return -1;
  }

  public static void PaintBestScores(Graphics g) 
  {
  }

  /**
   * Music stops on entering either variant, and ResumeSound is cleared until PaintGMGClose sets it
   * again. With WapLink 1, a no-link image is shown with a single soft key; otherwise the link
   * image gets both.
   */
  public static void PaintGMGInit() {
    if (GameCanvas.WapLinkScreen) {
      GameCanvas.ResumeSound = false;
      Audio.stopAllSound();
      if (GameCanvas.WapLink == 1) {
        img_gmg = GameCanvas.LoadPng("/NoWapLink1.png");
        GameCanvas.SetSoftKey(-1, 1);
      } else {
        img_gmg = GameCanvas.LoadPng("/WapLink1.png");
        GameCanvas.SetSoftKey(0, 1);
      }
    } else {
      GameCanvas.ResumeSound = false;
      Audio.stopAllSound();
    }
  }

  public static void PaintGMGClose() {
    if (GameCanvas.WapLinkScreen) {
      img_gmg = null;
      // Only the confirmation-screen variant pops the stack here, resetting GotoSelect the same
      // way as the credits.
      GotoSelect = PopMenu();
      GameCanvas.ResumeSound = true;
    } else {
      GameCanvas.ResumeSound = true;
    }
  }

  /**
   * Back is honoured only on the confirmation screen; the direct variant never returns to the row
   * from this tick.
   */
  public static int TickGMG() {
    if (GameCanvas.WapLinkScreen) {
      MenuBack();
    }
    return -1;
  }

  public static void PaintGMG(Graphics g) {
    if (GameCanvas.WapLinkScreen) {
      Utils.DrawCenterImage(g, img_gmg);
      // Opens the link only when WapLink is 2 and the user confirms. Without the screen, the link
      // is requested on every paint of this phase.
      if (GameCanvas.WapLink == 2 && GameCanvas.isValid()) {
          GameCanvas.goToMIDP2Link(GameCanvas.WapLinkUrl);
      }
    } else {
      GameCanvas.goToMIDP2Link(GameCanvas.WapLinkUrl);
    }

  }

  /**
   * Closes the current phase and reopens the row it was launched from; menutype still holds that
   * row because phases never change it.
   */
  public static void MenuBack() {
    if (GameCanvas.isBack()) 
    {
    	CloseMenuPhase(phase);
    	phase = menutype;
    	InitMenu(phase);
    }
  }

  /**
   * Returns the banner height used for layout, always 1 here. The more-games phase gets a plain
   * colour fill instead of the tiled background.
   */
  public static int MenuSkin(Graphics g) {
    int bs = 1;

    if (phase == MENU_PHASE_MOREGAME) {
      GameCanvas.ScreenPush();
      GameCanvas.ScreenSet(0);
      GameCanvas.ClearScreen(g, GameCanvas.WapLinkColor);
      GameCanvas.ScreenPop();
    } else {
      SkinBack(g);
    }

    return bs;
  }

  public static int MenuPaintBanner(Graphics g) {
    int bs = 1;

    return bs;
  }

  public static int MenuSkinNoBanner(Graphics g) {
    int bs = 1;

    SkinBack(g);
    return bs;
  }

  /**
   * Clears screen 0 and tiles img_back with an offset that moves one pixel per call left and down,
   * wrapping at the tile size.
   */
  public static void SkinBack(Graphics g) {
    {
      GameCanvas.ScreenPush();
      GameCanvas.ScreenSet(0);
      GameCanvas.ClearScreen(g, 5020412);

      int txback = Utils.ImGetWidth(img_back);
      int tyback = Utils.ImGetHeight(img_back);
      // Three extra tiles per axis keep the wrapped offset from exposing gaps. For example, width
      // 240 with 32-pixel tiles gives 10 columns spanning 320, starting at x -40.
      int rsx = (GameCanvas.ScreenGetWidth() / txback) + 3;
      int rsy = (GameCanvas.ScreenGetHeight() / tyback) + 3;
      int offx = (GameCanvas.ScreenGetWidth() - (rsx * txback)) >> 1;
      int offy = (GameCanvas.ScreenGetHeight() - (rsy * tyback)) >> 1;

      for (int j = 0; j < rsy; j++) {
        for (int i = 0; i < rsx; i++) {
          Utils.DrawImage(g, img_back, offx + (i * txback) - mtempx, offy + (j * tyback) + mtempy);
        }
      }
      mtempx++;
      mtempx %= (txback);
      mtempy++;
      mtempy %= (tyback);
        
      GameCanvas.ScreenPop();
    }
  }

  /**
   * Same scrolling tiles without the clear, sharing mtempx and mtempy so the motion continues
   * across menu and game screens.
   */
  public static void GameSkinBack(Graphics g) {
    {

      GameCanvas.ScreenPush();
      GameCanvas.ScreenSet(0);

      int txback = Utils.ImGetWidth(img_back);
      int tyback = Utils.ImGetHeight(img_back);
      int rsx = (GameCanvas.ScreenGetWidth() / txback) + 3;
      int rsy = (GameCanvas.ScreenGetHeight() / tyback) + 3;
      int offx = (GameCanvas.ScreenGetWidth() - (rsx * txback)) >> 1;
      int offy = (GameCanvas.ScreenGetHeight() - (rsy * tyback)) >> 1;

      for (int j = 0; j < rsy; j++) {
        for (int i = 0; i < rsx; i++) {
          Utils.DrawImage(g, img_back, offx + (i * txback) - mtempx, offy + (j * tyback) + mtempy);
        }
      }
      mtempx++;
      mtempx %= (txback);
      mtempy++;
      mtempy %= (tyback);

      GameCanvas.ScreenPop();
    }
  }

  public static void ResetStack() {
    sp = 0;
  }

  /**
   * Pushes beyond 15 levels are silently ignored.
   */
  public static void PushMenu(int menu) {
    if (sp < (MAXSTACK - 1)) {
      menustack[sp] = menu;
      sp++;
    }
  }

  /**
   * An empty stack yields MENU_MAIN, so back always has a destination.
   */
  public static int PopMenu() {
    int menu = MENU_MAIN;
    if (sp >= 1) {
      menu = menustack[sp - 1];
      sp--;
    } 
    return menu;
  }

  /**
   * Always returns NONE, whatever screen is given.
   */
  public static int ScreenGetSelectedMenu(int screen) {
    return NONE;
  }
}
