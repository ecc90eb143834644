/*
 * Runs the game's front-end menus: table-driven list menus whose items slide in and out, a
 * rotating three-icon selector for menu 1, and text, score and link screens reached through target
 * states of 200 and above. resetMenus must run before enterMenu, since menuConfig is only built
 * there, and loadResources loads the images the draw methods use. Each update call reads
 * GameCanvas2's input fields, steps the item animation and follows the chosen row's target state.
 * It returns -1, or a target from 100 to 199 for the caller to handle. Targets below 100 are other
 * menu rows, entered in place with the leaving menu pushed on a history stack that back navigation
 * pops; render draws whatever state update left in the shared static fields.
 */
package com.EvleRex;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen {

    // Each row: item count, title text id (-1 for none), item text ids, then the target state of each item
    private static int[][] menuConfig;

    /**
     * Six-item main menu row that replaces template row 0 when resetMenus gets false; it equals
     * template row 0 without the item that has text 6 and target 202.
     */
    private static int[][] defaultMenu = new int[][]{{6, -1, 7, 8, 45, 23, 14, 9, 1, 3, 8, 9, 200, 4}};
    /**
     * Template rows copied into menuConfig by resetMenus, indexed by menu id. A target of -1 makes
     * fire act in place, 100 to 199 is returned from update, and 200 and up opens a screen handled
     * inside this class.
     */
    private static int[][] menuTemplates = new int[][]{{7, -1, 7, 6, 8, 45, 23, 14, 9, 1, 202, 3, 8, 9, 200, 4},
            {3, -1, 38, 39, 40, 100, 101, 110},
            new int[]{},
            {2, -1, 18, 15, -1, 5},
            {2, 13, 17, 16, 131, 0},
            {5, -1, 0, 1, 2, 3, 4, -1, -1, -1, -1, -1},
            {5, -1, 0, 1, 2, 3, 4, 121, 121, 121, 121, 121},
            {2, -1, 18, 19, 122, 122},
            {4, -1, 79, 38, 39, 40, 203, 203, 203, 203},
            {3, -1, 38, 39, 40, 204, 204, 204},
            {5, -1, 27, 28, 8, 45, 22, 133, 11, 3, 203, 12},
            {2, 13, 17, 16, 134, 10},
            {2, 13, 17, 16, 136, 10}};

    /**
     * Loaded once by loadResources and kept, except wapLinkImage, which is loaded on entering
     * screen 202 and set back to null when leaving it.
     */
    private static Image headerImage = null;
    static Image menuBackImage = null;
    private static Image tileImage = null;
    private static Image wapLinkImage = null;
    private static Image orbitImageA = null;
    private static Image orbitImageB = null;
    private static Image orbitImageC = null;
    static Image sparkleImage = null;

    /**
     * Scroll phase of the tiled background; drawTiledBackground advances each by one pixel per
     * call and keeps it below the tile size.
     */
    private static int tileOffsetX = 0;
    private static int tileOffsetY = 0;
    private static int transitionCounter = 1;

    /**
     * Highlighted item; in menu 1 it is derived from the orbit angle on every render instead of
     * from up and down input.
     */
    private static int selectedIndex;
    /**
     * Copy of selectedIndex taken when a screen of 200 or above opens, so screens 203 and 204 know
     * which item opened them.
     */
    private static int selectedOption;
    private static int currentMenu;
    /**
     * Set once a choice or back starts the slide-out; update then grows the offsets instead of
     * shrinking them.
     */
    private static boolean actionPending;
    /**
     * Set when the slide-out has carried the items past the viewport width, telling update to
     * apply nextState.
     */
    private static boolean itemsSettled;
    /**
     * Set when an item reaches offset 0 on the slide-in; input is read only after this.
     */
    private static boolean itemsDropped;
    private static int itemCount;
    /**
     * Target picked by fire or popped by back. Back is ignored while it is 0, which holds after
     * returning to menu 0 by back or starting there.
     */
    private static int nextState;
    /**
     * Menu id below 100, or screen id of 200 and up, that update and render branch on.
     */
    private static int currentState;

    /**
     * Header image height, set by render through drawBackground and reused by update to place
     * dialogs below the header.
     */
    static int headerHeight;
    private static int selectionOffset;
    /**
     * One horizontal offset per item of the current row, so a row may hold at most ten items.
     */
    private static int[] itemOffsets = new int[0xa];
    /**
     * Menus to return to on back; pushes stop once 15 entries are stored, and further pushes are
     * dropped.
     */
    private static int[] menuHistory = new int[0x10];
    private static int historySize = 0;
    private static int screenWidth;
    private static int itemMargin;
    /**
     * Rotation of the three orbit icons in the angle units DrawUtil.sineValue takes, kept in 0 to
     * 36 with the icons 12 apart; the start value 18 yields selectedIndex 0.
     */
    private static int orbitAngle = 0x12;
    /**
     * Counts down through OrbitTable.values while a rotation step runs; orbitDirection is -1 or 1
     * during a step and 0 when idle.
     */
    private static int orbitIndex = 0;
    private static int orbitDirection;
    /**
     * Item whose caption was last shown; -1 makes the next idle frame show the caption again.
     */
    private static int lastSelectedIndex;
    /**
     * Extra orbit radius added to 80; it starts at 80 and decays to 0 so the icons move inward
     * after each entry.
     */
    private static int orbitSpeed = 0x50;
    public static boolean audioEnabled = false;

    /**
     * Point the pointer is measured against in menu 1; within 48 of it an idle selector reports
     * action -7.
     */
    private static int targetX = -1;
    private static int targetY = -1;

    /**
     * Best-score text assembled for screen 204, released on back.
     */
    private static char[] textBuffer;

    /**
     * Makes row menuId current, selects its first item and restarts the slide-in; the per-menu
     * branches choose the soft-key slots and start track 0 for menus 0 and 1 if it is not already
     * playing.
     */
    public static void enterMenu(int menuId) {
        int i;
        screenWidth = GameCanvas2.getViewportWidth();
        // Items are drawn one eighth of the width in from the left edge.
        itemMargin = screenWidth / 8;
        targetX = -1;
        targetY = -1;
        lastSelectedIndex = -1;
        selectedIndex = 0;
        selectedOption = 0;
        actionPending = false;
        itemsSettled = false;
        itemsDropped = false;
        currentMenu = menuId;
        itemCount = menuConfig[menuId][0];
        // Each item starts one more screen width further left, so they arrive staggered; with
        // width 240 the margin is 30 and items start at -270, -510, -750 and so on.
        for (i = 0; i < itemCount; i++)
            itemOffsets[i] = -(screenWidth + itemMargin + i * screenWidth);

        currentState = menuId;
        if (menuId == 0) {
            // Entering the main menu clears history, so a later back from a submenu there pops 0.
            historySize = 0;
            GameCanvas2.transitioning = false;
            GameCanvas2.setSlots(0, -1);
            if (!AudioManager.isPlaying(0))
                AudioManager.play(0, -1);

            GameCanvas2.readyToEnter = true;
        } else if (menuId != 1) {
            if (menuId != 0xa) {
                GameCanvas2.setSlots(0, 1);
            } else {
                GameCanvas2.setSlots(0, -1);
            }
        } else {
            if (!AudioManager.isPlaying(0))
                AudioManager.play(0, -1);

            GameCanvas2.setSlots(0, 1);
        }
        // Restarts the orbit's shrinking radius and the pointer state for the new menu.
        orbitSpeed = 0x50;
        GameCanvas2.resetPointer();
    }

    /**
     * Rebuilds menuConfig from the templates; with reset false row 0 is then swapped for the
     * six-item default row.
     */
    public static void resetMenus(boolean reset) {
        int i = 0;
        int length;
        // Each row is copied into a new array, so menuConfig never shares rows with menuTemplates.
        menuConfig = new int[length = menuTemplates.length][];
        while (i < length) {
            int rowLength = menuTemplates[i].length;
            menuConfig[i] = new int[rowLength];
            System.arraycopy(menuTemplates[i], 0, menuConfig[i], 0, rowLength);
            i++;
        }

        if (!reset) {
            length = defaultMenu[0].length;
            menuConfig[0] = null;
            menuConfig[0] = new int[length];
            System.arraycopy(defaultMenu[0], 0, menuConfig[0], 0, length);
        }
    }

    /**
     * Loads any image still null, makes stateId both current and next state and resets the orbit
     * and pointer fields; it does not reset the item animation, which enterMenu does.
     */
    public static void loadResources(int stateId) {
        transitionCounter = 1;
        currentState = stateId;
        nextState = stateId;
        if (sparkleImage == null)
            sparkleImage = ResourceLoader.loadImage(0x42, 4);

        if (menuBackImage == null)
            menuBackImage = ResourceLoader.loadImage(0x3b, 4);

        if (headerImage == null)
            headerImage = ResourceLoader.loadImage(0x3a, 4);

        if (tileImage == null)
            tileImage = ResourceLoader.loadImage(0x43, 4);

        if (orbitImageA == null)
            orbitImageA = ResourceLoader.loadImage(0x44, 4);

        if (orbitImageB == null)
            orbitImageB = ResourceLoader.loadImage(0x45, 4);

        if (orbitImageC == null)
            orbitImageC = ResourceLoader.loadImage(0x46, 4);

        orbitSpeed = 0x50;
        lastSelectedIndex = -1;
        targetX = -1;
        targetY = -1;
        GameCanvas2.resetPointer();
    }

    /**
     * Steps one frame of menu logic: screens of 200 and up are serviced and return at once,
     * otherwise items animate, input is read and a finished slide-out applies nextState.
     */
    public static int update() {
        int width, height, panelWidth, panelHeight, y, textId, textIndex, lineCount;

        switch (currentState) {
            case 0xc8:
                // Screens 200, 203 and 204 repeat this layout every call, so the dialog follows
                // viewport changes.
                BitmapFont.clearLines();
                width = GameCanvas2.viewports[1].width;
                height = GameCanvas2.viewports[0].height;
                // Panel height is capped at 320 minus the header, even on taller viewports.
                if (height > 320)
                    height = 320;

                // Panel is 80 percent of the width and centred: with width 240 it is 192 wide at x
                // 24.
                panelWidth = width * 80 / 100;
                panelHeight = height - headerHeight;
                y = GameCanvas2.viewports[1].y;
                // A negative viewport-1 y is added back, keeping the panel below the header on
                // screen.
                GameCanvas2.dialog.setFrame(width - panelWidth >> 1, headerHeight + (y < 0 ? -y : 0), panelWidth, panelHeight, 2);

                // About text: app title and version, a blank line, then string 21; the wrap width
                // excludes the dialog's inner margin.
                char [] temp = GameCanvas2.font.encode("" + GameCanvas2.getAppTitleVersion() + "\n\n");
                temp = DrawUtil.concatChars(temp, GameCanvas2.getString(21).toCharArray());
                lineCount = GameCanvas2.font.wrap(temp, panelWidth - GameCanvas2.dialog.getInnerWidth(), false);
                GameCanvas2.dialog.setScroll(panelWidth, lineCount);
                GameCanvas2.dialog.visible = true;
                // Every screen checks back each frame; back closes it and re-enters the menu it
                // came from.
                returnToParentMenu();
                return -1;
            case 0xc9:
                returnToParentMenu();
                return -1;
            case 0xca:
                // Without a previous link screen the URL is opened from render and update has
                // nothing to do.
                if (GameCanvas2.wapLinkPrevScreen) {
                    returnToParentMenu();
                }
                return -1;

            case 203:
                BitmapFont.clearLines();
                width = GameCanvas2.viewports[1].width;
                height = GameCanvas2.viewports[0].height;
                if (height > 320)
                    height = 320;

                panelWidth = width * 80 / 100;
                panelHeight = height - headerHeight;
                y = GameCanvas2.viewports[1].y;
                GameCanvas2.dialog.setFrame(width - panelWidth >> 1, headerHeight + (y < 0 ? -y : 0), panelWidth, panelHeight, 2);
                textId = 48;
                // The item that opened the help screen picks its text: items 0 to 3 give ids 47,
                // 48, 50 and 49.
                switch (selectedOption) {
                    case 0:
                        textId = 47;
                        break;

                    case 1:
                        textId = 48;
                        break;

                    case 2:
                        textId = 0x32;
                        break;

                    case 3:
                        textId = 49;
                        break;

                    default:
                        textId = 48;
                        break;
                }

                // From menu 10 the text follows GameCanvas2.selectedMode instead of the chosen
                // item.
                if (currentMenu == 10) {

                    if (GameCanvas2.selectedMode == 2) {
                        textId = 49;
                    } else if (GameCanvas2.selectedMode == 1) {
                        textId = 0x32;
                    } else {
                        textId = 48;
                    }
                }
                lineCount = GameCanvas2.font.wrap(GameCanvas2.strings[textId].toCharArray(), panelWidth - GameCanvas2.dialog.getInnerWidth(), false);

                GameCanvas2.dialog.setScroll(panelWidth, lineCount);
                GameCanvas2.dialog.visible = true;
                returnToParentMenu();
                return -1;

            case 204:
                BitmapFont.clearLines();
                width = GameCanvas2.viewports[1].width;
                height = GameCanvas2.viewports[0].height;
                if (height > 320)
                    height = 320;

                panelWidth = width * 80 / 100;
                panelHeight = height - headerHeight;
                y = GameCanvas2.viewports[1].y;
                GameCanvas2.dialog.setFrame(width - panelWidth >> 1, headerHeight + (y < 0 ? -y : 0), panelWidth, panelHeight, 2);
                textId = 20;
                // The chosen item also selects the bestScores row to show.
                textIndex = selectedOption;

                textBuffer = GameCanvas2.getString(textId).toCharArray();
                textBuffer = BitmapFont.concat(textBuffer, GameCanvas2.font.encode("\n\n"));

                // Item 0's three scores are shown as formatted times, any other item's as plain
                // numbers, each under labels 41, 42 and 43.
                switch (selectedOption) {
                    case 0:
                        textBuffer = BitmapFont.concat(textBuffer, GameCanvas2.getString(41).toCharArray());
                        textBuffer = BitmapFont.concat(textBuffer, GameCanvas2.font.encode("\n" + DrawUtil.formatTime(GameCanvas2.bestScores[textIndex][0]) + "\n\n"));
                        textBuffer = BitmapFont.concat(textBuffer, GameCanvas2.getString(42).toCharArray());
                        textBuffer = BitmapFont.concat(textBuffer, GameCanvas2.font.encode("\n" + DrawUtil.formatTime(GameCanvas2.bestScores[textIndex][1]) + "\n\n"));
                        textBuffer = BitmapFont.concat(textBuffer, GameCanvas2.getString(43).toCharArray());
                        textBuffer = BitmapFont.concat(textBuffer, GameCanvas2.font.encode("\n" + DrawUtil.formatTime(GameCanvas2.bestScores[textIndex][2]) + "\n\n"));
                        break;

                    default:
                        textBuffer = BitmapFont.concat(textBuffer, GameCanvas2.getString(41).toCharArray());
                        textBuffer = BitmapFont.concat(textBuffer, GameCanvas2.font.encode("\n" + GameCanvas2.bestScores[textIndex][0] + "\n\n"));
                        textBuffer = BitmapFont.concat(textBuffer, GameCanvas2.getString(42).toCharArray());
                        textBuffer = BitmapFont.concat(textBuffer, GameCanvas2.font.encode("\n" + GameCanvas2.bestScores[textIndex][1] + "\n\n"));
                        textBuffer = BitmapFont.concat(textBuffer, GameCanvas2.getString(43).toCharArray());
                        textBuffer = BitmapFont.concat(textBuffer, GameCanvas2.font.encode("\n" + GameCanvas2.bestScores[textIndex][2] + "\n\n"));
                        break;
                }


                lineCount = GameCanvas2.font.wrap(textBuffer, panelWidth - GameCanvas2.dialog.getInnerWidth(), false);
                GameCanvas2.dialog.setScroll(panelWidth, lineCount);
                GameCanvas2.dialog.visible = true;
                returnToParentMenu();
                return -1;

            default:
                break;
        }

        int i;

        int newState;

        // Slide-in shrinks negative offsets toward 0; slide-out grows them by a factor of four
        // until they pass the viewport width.
        for (int j = 0; j < itemCount; j++) {
            if (!actionPending) {
                if (itemOffsets[j] < 0)
                    itemOffsets[j] = (itemOffsets[j] << 3) / 0x14;
                else {
                    itemOffsets[j] = 0;
                    itemsDropped = true;
                }
            } else if (DrawUtil.absValue(itemOffsets[j]) < GameCanvas2.getViewportWidth())
                itemOffsets[j] = (itemOffsets[j] << 5) / 8;
            else
                itemsSettled = true;
        }

        if (!itemsSettled) {
            if (!actionPending && itemsDropped) {
                // A slot A press is handled exactly like the fire action.
                if (GameCanvas2.isSlotAActivated()) {
                    GameCanvas2.gameAction = -5;
                }

                switch (GameCanvas2.gameAction) {
                    case -5:
                        // Target sits after count, title and the item texts: in the six-item
                        // default menu, item 2 reads index 10, target 8.
                        if ((nextState = menuConfig[currentMenu][itemCount + 2 + selectedIndex]) != -1) {
                            actionPending = true;
                            // Offsets reset to -1 so the slide-out starts at the items' rest
                            // positions.
                            for (i = 0; i < itemCount; i++)
                                itemOffsets[i] = -1;

                            // Only moves to another menu record where to return; screens and
                            // returned states push nothing.
                            if (nextState < 100 && nextState != 0) {
                                int menu = currentMenu;
                                if (historySize < 0xf) {
                                    menuHistory[historySize] = menu;
                                    historySize++;
                                }
                            }
                            if (currentMenu == 5) {
                                GameCanvas2.loadLanguage(GameCanvas2.langTable[selectedIndex]);
                            }
                            break;
                        }

                        // Target -1 acts in place: menu 3 item 0 flips music, stopping audio when
                        // turned off, and menu 5 loads the chosen language.
                        if (currentMenu == 3) {
                            switch (selectedIndex) {
                                case 0:
                                    if (GameCanvas2.musicOn) {
                                        GameCanvas2.musicOn = false;
                                        AudioManager.stop();
                                    } else {
                                        GameCanvas2.musicOn = true;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        } else if (currentMenu == 5) {
                            GameCanvas2.loadLanguage(GameCanvas2.langTable[selectedIndex]);
                        }

                        break;


                    // Both moves are clamped to the row, so the selection never wraps.
                    case -2:
                        if (selectedIndex < itemCount - 1)
                            selectedIndex++;
                        break;

                    case -1:
                        if (selectedIndex > 0)
                            selectedIndex--;
                        break;
                }
            }
        } else {
            // Slide-out done: menus below 100 are entered at once, while 100 to 199 is returned to
            // the caller after menu 6 sets the language or menu 7 sets music from the choice.
            if (nextState < 100) {
                enterMenu(nextState);
            } else if (transitionCounter > 1) {
                transitionCounter -= 0x10;
            } else {
                if (nextState < 200) {
                    if (currentMenu == 6) {
                        GameCanvas2.loadLanguage(GameCanvas2.langTable[selectedIndex]);
                    } else if (currentMenu == 7) {
                        if (selectedIndex == 0)
                            GameCanvas2.musicOn = true;
                        else
                            GameCanvas2.musicOn = false;
                    }
                    return nextState;
                }
                // Targets of 200 and up become the current screen; the layout and back handling
                // then run from the top of update.
                currentState = nextState;
                itemsSettled = false;
                selectedOption = selectedIndex;

                switch (newState = currentState) {
                    case 0xca:
                        if (GameCanvas2.wapLinkPrevScreen) {
                            GameCanvas2.readyToEnter = false;
                            AudioManager.stop();
                            // Link mode 1 shows the no-link image with only the second slot set;
                            // other modes show the link image with both slots.
                            if (GameCanvas2.wapLinkMode == 1) {
                                wapLinkImage = GameCanvas2.loadImage("/NoWapLink1.png");
                                GameCanvas2.setSlots(-1, 1);
                                break;
                            }
                            wapLinkImage = GameCanvas2.loadImage("/WapLink1.png");
                            GameCanvas2.setSlots(0, 1);


                        } else {
                            GameCanvas2.readyToEnter = false;
                            AudioManager.stop();
                        }
                        break;

                    case 0xc8:
                        BitmapFont.resetLayout();
                        GameCanvas2.setSlots(-1, 1);
                        break;

                    case 203:
                        BitmapFont.resetLayout();
                        GameCanvas2.setSlots(-1, 1);
                        break;

                    case 204:
                        BitmapFont.resetLayout();
                        GameCanvas2.setSlots(-1, 1);
                        break;
                    default:
                        break;
                }
            }
        }

        // Back works only once items have dropped and no slide-out runs; menus 6 and 7 ignore it,
        // and so does any menu while nextState is 0.
        if (itemsDropped && !actionPending) {
            if (currentMenu == 7 || currentMenu == 6) {
                if (GameCanvas2.isSlotBActivated()) {
                }
            } else if (nextState != 0 && GameCanvas2.isSlotBActivated()) {

                // Back pops the parent menu, or 0 when history is empty, and leaves through the
                // same slide-out as a choice.
                newState = popHistory();
                nextState = newState;
                actionPending = true;

                for (i = 0; i < itemCount; i++)
                    itemOffsets[i] = -1;
            }
        }
        return -1;
    }

    /**
     * Draws one frame in viewport 1: background, then the active screen, then the orbit selector
     * for menu 1 or the item list for other menus; the previous viewport is restored at the end.
     */
    public static void render(Graphics graphics) {
        GameCanvas2.pushViewport();
        GameCanvas2.setViewport(1);
        headerHeight = drawBackground(graphics);

        // Space below the header minus 22 pixels reserved at the bottom.
        int availableHeight = GameCanvas2.getViewportHeight() - 0x16 - headerHeight;
        BitmapFont font = GameCanvas2.font;
        int spacing;
        int rowHeight;
        rowHeight = spacing = font.lineHeight;
        if (GameCanvas2.isLandscapeView() == 1)
            rowHeight = spacing * 95 / 100;
        // Centres count plus one rows: with 200 free pixels, 20-pixel rows and three items, startY
        // is the header plus 60.
        int startY = headerHeight + ((availableHeight - rowHeight * (itemCount + 1)) >> 1);
        int centerX;
        int halfWidth;
        int centerY;
        int radiusX, radiusY;
        int x18, y18, x30, y30, x6, y6, offsetL, offsetT, offsetR, offsetB, iconWidthTimes2, iconHeight;
        int sparkleHalfWidth, sparkleHeight;

        switch (currentState) {

            case 0xc8:
                GameCanvas2.dialog.paintFrame(graphics, false, false);
                break;

            case 0xca:
                if (GameCanvas2.wapLinkPrevScreen) {
                    DrawUtil.drawImageCentered(graphics, wapLinkImage);
                    if (GameCanvas2.wapLinkMode == 2 && GameCanvas2.isSlotAActivated()) {
                        GameCanvas2.openUrl(GameCanvas2.wapLinkUrl);
                    }
                } else {
                    // Without a previous link screen the URL is opened directly on every frame
                    // this state lasts.
                    GameCanvas2.openUrl(GameCanvas2.wapLinkUrl);
                }
                break;

            case 0xcb:
                GameCanvas2.dialog.paintFrame(graphics, false, false);
                break;

            case 0xcc:
                GameCanvas2.dialog.paintFrame(graphics, false, false);
                break;
        }

        if (currentState == 1) {
            // Each step moves the angle by the table entry at orbitIndex, so one step covers the
            // table's entries summed in the chosen direction.
            if (orbitDirection == -1)
                orbitAngle += OrbitTable.values[orbitIndex];
            else if (orbitDirection == 1)
                orbitAngle -= OrbitTable.values[orbitIndex];
            // Wraps the angle back into 0 to 36 after each step.
            if (orbitAngle > 0x24)
                orbitAngle -= 0x24;
            if (orbitAngle < 0)
                orbitAngle += 0x24;
            availableHeight = GameCanvas2.getViewportHeight() - (0x16 + headerHeight);
            centerX = GameCanvas2.getViewportWidth() >> 1;
            centerY = headerHeight + (availableHeight >> 1);
            // Radius shrinks from 160 toward 80 as orbitSpeed decays; portrait uses an ellipse 100
            // by 70 percent of it, landscape 130 by 40 percent.
            halfWidth = 0x50 + orbitSpeed;
            radiusX = halfWidth * 0x64 / 0x64;
            radiusY = halfWidth * 0x46 / 0x64;
            if (GameCanvas2.isLandscapeView() == 1) {
                radiusX = halfWidth * 0x82 / 0x64;
                radiusY = halfWidth * 40 / 0x64;
            }
            // Icons sit 12 angle units apart at offsets 18, 30 and 6; the sine and cosine products
            // are shifted right by 8 to scale them to the radii.
            x18 = DrawUtil.sineValue(orbitAngle + 0x12) * radiusX >> 8;
            y18 = DrawUtil.cosineValue(orbitAngle + 0x12) * radiusY >> 8;

            x30 = DrawUtil.sineValue(orbitAngle + 0x1e) * radiusX >> 8;
            y30 = DrawUtil.cosineValue(orbitAngle + 0x1e) * radiusY >> 8;

            x6 = DrawUtil.sineValue(orbitAngle + 6) * radiusX >> 8;
            y6 = DrawUtil.cosineValue(orbitAngle + 6) * radiusY >> 8;

            // Half the icon sizes, so each icon is centred on its orbit point.
            iconWidthTimes2 = DrawUtil.getImageWidth(orbitImageA) >> 1;
            iconHeight = DrawUtil.getImageHeight(orbitImageA) >> 1;

            offsetL = DrawUtil.getImageWidth(orbitImageB) >> 1;
            offsetT = DrawUtil.getImageHeight(orbitImageB) >> 1;

            offsetR = DrawUtil.getImageWidth(orbitImageC) >> 1;
            offsetB = DrawUtil.getImageHeight(orbitImageC) >> 1;

            DrawUtil.drawImageAt(graphics, orbitImageA, (centerX + x18) - iconWidthTimes2, (centerY + y18) - iconHeight);
            DrawUtil.drawImageAt(graphics, orbitImageB, (centerX + x30) - offsetL, (centerY + y30) - offsetT);
            DrawUtil.drawImageAt(graphics, orbitImageC, (centerX + x6) - offsetR, (centerY + y6) - offsetB);

            sparkleHalfWidth = DrawUtil.getImageWidth(sparkleImage) >> 1;
            sparkleHeight = DrawUtil.getImageHeight(sparkleImage);

            // While idle a sparkle is split: its left half is drawn left of the icon's half-width
            // and its right half to the right, at the fixed angle 0.
            if (orbitIndex == 0) {
                offsetL = iconWidthTimes2;
                offsetT = DrawUtil.sineValue(0) * radiusX >> 8;
                offsetR = DrawUtil.cosineValue(0) * (radiusY * 0x64 / 0x64) >> 8;

                if (GameCanvas2.isLandscapeView() == 1) {
                    offsetR = DrawUtil.cosineValue(0) * (radiusY * 0x96 / 0x64) >> 8;
                }

                DrawUtil.drawImageRegion(graphics, sparkleImage, (centerX + offsetT) - (offsetL + sparkleHalfWidth + sparkleHalfWidth), (centerY + offsetR) - (sparkleHeight >> 1), 0, 0, sparkleHalfWidth, sparkleHeight);
                DrawUtil.drawImageRegion(graphics, sparkleImage, (centerX + offsetT) + (offsetL + sparkleHalfWidth), (centerY + offsetR) - (sparkleHeight >> 1), sparkleHalfWidth,
                        0, sparkleHalfWidth, sparkleHeight);
            }

            GameCanvas2.drawMessage(graphics);
            // Counts the rotation step down; reaching 0 ends it and makes the selector idle.
            if (orbitIndex > 0)
                orbitIndex--;
            else
                orbitDirection = 0;

            // A new rotation starts only when idle and the radius has stopped shrinking.
            if (orbitDirection == 0 && orbitSpeed == 0) {
                if (GameCanvas2.gameAction == -4) {
                    orbitIndex = OrbitTable.values.length - 1;
                    orbitDirection = -1;
                    lastSelectedIndex = -1;
                } else if (GameCanvas2.gameAction == -3) {
                    orbitIndex = OrbitTable.values.length - 1;
                    orbitDirection = 1;
                    lastSelectedIndex = -1;
                }
            }

            // Maps the angle to one of three 12-unit sectors: the start angle 18 gives 24 - 18 =
            // 6, so item 0; angle 6 gives 18, item 1.
            int angle = 0x18 - orbitAngle;
            if (angle > 0x24)
                angle -= 0x24;
            else if (angle < 0) {
                angle += 0x24;
            }

            selectedIndex = angle / 12;
            // Each newly selected item shows its caption, text ids 38 to 40, once.
            if (orbitIndex == 0 && selectedIndex != lastSelectedIndex) {
                GameCanvas2.showMessage(38 + selectedIndex, 0, 5);
                lastSelectedIndex = selectedIndex;
            }
            // Fixed-point decay by about two thirds per frame: 80 becomes 53, 35, 23, 15, 10 and
            // so on, reaching 0 from 1.
            if (orbitSpeed > 0) {
                orbitSpeed = orbitSpeed << 8;
                orbitSpeed -= (orbitSpeed << 8) / 768;
                orbitSpeed = orbitSpeed / 256;
            } else {
                orbitSpeed = 0;
            }
            if (orbitDirection == 0 && orbitSpeed == 0 && DrawUtil.approxLength(targetX - GameCanvas2.pointerX, targetY - GameCanvas2.pointerY) <= 0x30) {
                GameCanvas2.gameAction = -7;
            }
        } else {
            // Title row, if any, is drawn one row above the gap before the first item.
            if (menuConfig[currentMenu][1] != -1) {
                font.drawTextId(graphics, menuConfig[currentMenu][1], 0, (startY - rowHeight), GameCanvas2.getViewportWidth(), 2, false);
            }

            for (int i = 0; i < itemCount; i++) {
                selectionOffset = 0;
                // Menu 3 item 0 shows the next text id while music is off, giving an on and off
                // label pair.
                if (currentMenu == 3) {
                    switch (i) {
                        case 0:
                            if (!GameCanvas2.musicOn) {
                                selectionOffset = 1;
                            }
                            break;

                    }
                }
                // Items slide horizontally by their offsets and are drawn highlighted when
                // selected.
                font.drawTextId(graphics, menuConfig[currentMenu][i + 2] + selectionOffset, (itemMargin + itemOffsets[i]), startY + rowHeight * (i + 1),
                        GameCanvas2.getViewportWidth(), 4, selectedIndex == i);
            }
        }

        GameCanvas2.popViewport();
    }

    /**
     * On back from screens 200 to 204, clears that screen's state, hides the dialog and re-enters
     * the menu that opened it with a fresh slide-in.
     */
    private static void returnToParentMenu() {
        if (GameCanvas2.isSlotBActivated()) {
            switch (currentState) {

                case 0xc8:
                    // Leaving the about screen also pops one history entry into nextState, which
                    // then decides whether back works in the re-entered menu.
                    nextState = popHistory();
                    break;

                case 0xca:
                    if (GameCanvas2.wapLinkPrevScreen) {
                        wapLinkImage = null;
                        nextState = popHistory();
                    }
                    // Set whenever back is taken on the link screen, even when no image was shown.
                    GameCanvas2.readyToEnter = true;
                    break;

                case 0xcb:
                    BitmapFont.clearLines();
                    textBuffer = null;
                    break;

                case 0xcc:

                    BitmapFont.clearLines();
                    textBuffer = null;
                    break;
            }
            GameCanvas2.dialog.visible = false;
            enterMenu(currentState = currentMenu);
        }
    }

    /**
     * Returns the header height so render can lay out below it; the link screen gets a flat colour
     * fill instead of the tiles.
     */
    public static int drawBackground(Graphics graphics) {
        int headerHeight = DrawUtil.getImageHeight(headerImage);
        if (currentState == 0xca) {
            GameCanvas2.pushViewport();
            GameCanvas2.setViewport(0);
            GameCanvas2.drawBackground(graphics, GameCanvas2.wapLinkColor);
            GameCanvas2.popViewport();
        } else {
            drawTiledBackground(graphics);
        }
        return headerHeight;
    }

    /**
     * Draws the header centred at the top of viewport 0 and returns its height; the link screen
     * gets no header but the same height.
     */
    public static int drawHeader(Graphics graphics) {
        int headerHeight = DrawUtil.getImageHeight(headerImage);
        if (currentState == 0xca) {
            return headerHeight;
        }
        GameCanvas2.pushViewport();
        GameCanvas2.setViewport(0);
        DrawUtil.drawImageCenteredTop(graphics, headerImage, 0);
        GameCanvas2.popViewport();
        return headerHeight;
    }

    public static void drawTiledBackground(Graphics graphics) {
        GameCanvas2.pushViewport();
        GameCanvas2.setViewport(0);

        GameCanvas2.drawBackground(graphics, 0x4c9afc);
        int tileWidth = DrawUtil.getImageWidth(tileImage);
        int tileHeight = DrawUtil.getImageHeight(tileImage);
        // Three spare tiles per axis cover the scroll shift: a 240-wide view with 32-pixel tiles
        // gets 10 columns starting at x -40.
        int columns = GameCanvas2.getViewportWidth() / tileWidth + 3;
        int rows = GameCanvas2.getViewportHeight() / tileHeight + 3;
        int startX = GameCanvas2.getViewportWidth() - columns * tileWidth >> 1;
        int startY = GameCanvas2.getViewportHeight() - rows * tileHeight >> 1;

        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < columns; j++)
                DrawUtil.drawImageAt(graphics, tileImage, (startX + j * tileWidth) - tileOffsetX, (startY + i * tileHeight) + tileOffsetY);
        }

        // Advances by one pixel per call and wraps at the tile size, so the pattern scrolls
        // diagonally without gaps.
        tileOffsetX = ++tileOffsetX % tileWidth;
        tileOffsetY = ++tileOffsetY % tileHeight;

        GameCanvas2.popViewport();
    }

    /**
     * Pops the most recent menu, or returns 0, the main menu, when history is empty.
     */
    public static int popHistory() {
        if (historySize > 0) {
            int menu = menuHistory[historySize - 1];
            historySize--;
            return menu;
        }
        return 0;
    }
}
