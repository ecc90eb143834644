/*
 * Runs the menu screens from a table of rows that gives each menu's item texts and targets.
 * loadLevels fills the working table, show() loads the shared images and names the screen, and
 * initMenu resets one menu so its items slide in. Each frame, update() moves the items, reads keys
 * and keeps a stack of menus for back. After a slide out it opens another menu, opens a text
 * screen of 200 and up inside GameCore.textBox, or returns a value from 100 to 199 to its caller;
 * otherwise it returns -1. paint() draws the same state, and screen 1 appears as a rotating
 * three-item wheel.
 */
package com.EvleRex;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen {
    /*
     * Each menu row: item count, title text id (-1 for none), the item text ids,
     * then the target of each item. Targets below 100 are menus, 100 to 199 are
     * returned to the caller, 200 and above are screens handled here.
     */
    private static int[][] levels;
    /**
     * Alternative root row that loadLevels(false) puts in place of row 0. It has six items instead
     * of seven and leaves out item text 6 with its target 202; the other items keep their targets
     * 1, 3, 8, 9, 200 and 4.
     */
    private static int[][] backupLevels = {{6, -1, 7, 8, 45, 23, 14, 9, 1, 3, 8, 9, 200, 4}};
    /**
     * Master copy of every menu row, indexed by menu number, which loadLevels copies into levels.
     * Row 2 is empty. Menus 5 and 6 list the same items, but menu 5 has -1 targets and menu 6 has
     * 121.
     */
    private static int[][] levelsData = {{7, -1, 7, 6, 8, 45, 23, 14, 9, 1, 202, 3, 8, 9, 200, 4},
            {3, -1, 38, 39, 40, 100, 101, 110}, new int[0], {2, -1, 18, 15, -1, 5}, {2, 13, 17, 16, 131, 0},
            {5, -1, 0, 1, 2, 3, 4, -1, -1, -1, -1, -1}, {5, -1, 0, 1, 2, 3, 4, 121, 121, 121, 121, 121},
            {2, -1, 18, 19, 122, 122}, {4, -1, 79, 38, 39, 40, 203, 203, 203, 203}, {3, -1, 38, 39, 40, 204, 204, 204},
            {5, -1, 27, 28, 8, 45, 22, 133, 11, 3, 203, 12}, {2, 13, 17, 16, 134, 10}, {2, 13, 17, 16, 136, 10}};
    private static Image headerImage = null;
    static Image obb2ImageRef = null;
    private static Image backgroundTile = null;
    private static Image linkImage = null;
    private static Image wheelItem1 = null;
    private static Image wheelItem2 = null;
    private static Image wheelItem3 = null;
    static Image pointer = null;
    /**
     * Current tile scroll; paintTiledBackground advances both offsets each frame and wraps them to
     * the tile size.
     */
    private static int backgroundScrollX = 0;
    private static int backgroundScrollY = 0;
    /**
     * show() sets this to 1, and update() counts it down by 16 only while it is above 1, so with
     * that value a finished exit is handled on the same frame.
     */
    private static int exitDelay = 1;
    private static int selectedIndex;
    /**
     * Selection copied from selectedIndex when a text screen opens; cases 203 and 204 read it to
     * pick their text or score row.
     */
    private static int selectedOption;
    /**
     * Menu whose items are in play. levelsToCurrent is the screen actually shown: either this menu
     * or a text screen of 200 and up laid over it.
     */
    private static int currentMenu;
    /**
     * Slide state: itemsArrived enables input once items are in, isLeaving starts the slide out,
     * and leaveDone tells update() the slide out is over so nextScreen can be acted on.
     */
    private static boolean isLeaving;
    private static boolean leaveDone;
    private static boolean itemsArrived;
    private static int itemCount;
    private static int nextScreen;
    private static int levelsToCurrent;
    static int headerHeight;
    private static int labelOffset;
    /**
     * Horizontal offset of each item from its resting x; with ten slots, a menu row can list at
     * most ten items.
     */
    private static int[] itemOffsets = new int[10];
    /**
     * Menus to return to on back. update() pushes only while stackPointer is below 15, so at most
     * 15 of the 16 slots are used and further pushes are dropped.
     */
    private static int[] stackArray = new int[16];
    private static int stackPointer = 0;
    private static int screenWidth;
    private static int itemMargin;
    /**
     * Wheel rotation from 0 to 36. The start value 18 puts the wheel at position 24 - 18 = 6,
     * which selects item 0.
     */
    private static int wheelAngle = 18;
    /**
     * Spin steps still to run, counting down. It also indexes Tables.spinSteps, so each spin
     * applies every entry of that table from the last down to 0.
     */
    private static int SPINNING_STEPS = 0;
    /**
     * -1 increases wheelAngle on each step, 1 decreases it, and 0 means the wheel is still.
     */
    private static int spinDirection = 0;
    /**
     * Wheel index whose message was last shown; -1 forces a message once the wheel stops.
     */
    private static int lastTriggeredWheelItem;
    /**
     * Extra wheel radius that decays towards 0 on each painted frame, so the wheel shrinks from
     * radius 160 to 80; a spin is only accepted once it reaches 0.
     */
    private static int velocity = 80;
    public static boolean faded = false;
    /**
     * Text built by the high-score screen 204 and cleared when it closes.
     */
    private static char[] thingArray;

    /**
     * Reads levels, so loadLevels must have run first. Both currentMenu and levelsToCurrent become
     * menu, and the selection and slide flags start over.
     */
    public static void initMenu(int menu) {
        // One eighth of the width; for example, 240 pixels gives a margin of 30.
        itemMargin = (screenWidth = GameCore.screenWidth()) / 8;
        lastTriggeredWheelItem = -1;
        selectedIndex = 0;
        selectedOption = 0;
        isLeaving = false;
        leaveDone = false;
        itemsArrived = false;
        currentMenu = menu;
        itemCount = levels[menu][0];
        // items start off screen to the left and slide in
        for (int i = 0; i < itemCount; i++) {
            // Each item starts a further screen width to the left, so the items arrive one after
            // another. With width 240 and margin 30, item 0 starts at -270 and item 1 at -510.
            itemOffsets[i] = -(screenWidth + itemMargin + i * screenWidth);
        }
        levelsToCurrent = menu;
        // The root menu also empties the back stack, marks the game inactive, and starts sound 0
        // looping unless it is already playing.
        if (menu == 0) {
            stackPointer = 0;
            GameCore.gameActive = false;
            GameCore.setSoftKeys(0, -1);
            if (!SoundManager.isPlaying(0)) {
                SoundManager.play(0, -1);
            }
            GameCore.menuActive = true;
        } else if (menu == 1) {
            if (!SoundManager.isPlaying(0)) {
                SoundManager.play(0, -1);
            }
            GameCore.setSoftKeys(0, 1);
        } else if (menu == 10) {
            GameCore.setSoftKeys(0, -1);
        } else {
            GameCore.setSoftKeys(0, 1);
        }
        velocity = 80;
    }

    /**
     * Rebuilds levels row by row as a fresh copy of levelsData, so menu code reads a separate
     * array. When z is false, row 0 is replaced with the shorter backupLevels row.
     */
    public static void loadLevels(boolean z) {
        int length = MenuScreen.levelsData.length;
        levels = new int[length][];
        for (int i = 0; i < length; i++) {
            int length2 = MenuScreen.levelsData[i].length;
            MenuScreen.levels[i] = new int[length2];
            System.arraycopy(MenuScreen.levelsData[i], 0, MenuScreen.levels[i], 0, length2);
        }
        if (!z) {
            int length3 = MenuScreen.backupLevels[0].length;
            MenuScreen.levels[0] = null;
            MenuScreen.levels[0] = new int[length3];
            System.arraycopy(MenuScreen.backupLevels[0], 0, MenuScreen.levels[0], 0, length3);
        }
    }

    /**
     * Each shared image is loaded only while its field is still null, so repeated calls reuse it.
     * This sets levelsToCurrent and nextScreen but not currentMenu or the item offsets. When
     * leaveDone is still set from the last exit, the next update() finds nextScreen below 100 and
     * calls initMenu with it.
     */
    public static void show(int screen) {
        exitDelay = 1;
        levelsToCurrent = screen;
        nextScreen = screen;
        if (pointer == null) {
            pointer = ImageLoader.load(66, 4);
        }
        if (obb2ImageRef == null) {
            obb2ImageRef = ImageLoader.load(59, 4);
        }
        if (headerImage == null) {
            headerImage = ImageLoader.load(58, 4);
        }
        if (backgroundTile == null) {
            backgroundTile = ImageLoader.load(67, 4);
        }
        if (wheelItem1 == null) {
            wheelItem1 = ImageLoader.load(68, 4);
        }
        if (wheelItem2 == null) {
            wheelItem2 = ImageLoader.load(69, 4);
        }
        if (wheelItem3 == null) {
            wheelItem3 = ImageLoader.load(70, 4);
        }
        velocity = 80;
        lastTriggeredWheelItem = -1;
    }

    /**
     * Runs one frame and returns -1, or a target from 100 to 199 once the menu that chose it has
     * slid out. Text screens rebuild their box every frame and only watch for back; menus move
     * their items and handle input.
     */
    public static int update() {
        switch (levelsToCurrent) {
            case 200: {
                BitmapFont.resetText();
                // The box is 80 percent of layout area 1 wide and centred; for example, width 240
                // gives a box 192 wide at x 24. Its height is the area 0 height capped at 320,
                // minus the header. The box moves down by -y when area 1 starts above 0.
                int width = GameCore.layoutAreas[1].width;
                int height;
                if ((height = GameCore.layoutAreas[0].height) > 320) {
                    height = 320;
                }
                int boxWidth = width * 80 / 100;
                int boxHeight = height - headerHeight;
                int offsetY = GameCore.layoutAreas[1].y;
                GameCore.textBox.setBounds(width - boxWidth >> 1, headerHeight + (offsetY < 0 ? -offsetY : 0), boxWidth,
                        boxHeight, 2);
                String info = GameCore.getInfoText();
                char[] text = GameCore.font.toChars(new StringBuffer().append("").append(info).append("\n\n").toString());
                // Info text, two line breaks, then text 21. The height measured at the box width
                // minus padding becomes the box content height.
                text = ImageUtil.concat(text, GameCore.getText(21).toCharArray());
                int textHeight = GameCore.font.measureHeight(text, boxWidth - GameCore.textBox.getPadding(), false);
                GameCore.textBox.setContentSize(boxWidth, textHeight);
                GameCore.textBox.visible = true;
                checkClose();
                return -1;
            }
            case 201:
                checkClose();
                return -1;
            case 202:
                // Without a link, back is not checked here; paint() opens the link every frame
                // instead.
                if (GameCore.hasWapLink) {
                    checkClose();
                }
                return -1;
            case 203: {
                BitmapFont.resetText();
                int width = GameCore.layoutAreas[1].width;
                int height;
                if ((height = GameCore.layoutAreas[0].height) > 320) {
                    height = 320;
                }
                int boxWidth = width * 80 / 100;
                int boxHeight = height - headerHeight;
                int offsetY = GameCore.layoutAreas[1].y;
                GameCore.textBox.setBounds(width - boxWidth >> 1, headerHeight + (offsetY < 0 ? -offsetY : 0), boxWidth,
                        boxHeight, 2);
                // The text id follows the option that opened the screen: 0 gives 47, 1 gives 48, 2
                // gives 50, 3 gives 49, and any other value keeps 48.
                int textId = 48;
                switch (selectedOption) {
                    case 0:
                        textId = 47;
                        break;
                    case 1:
                        textId = 48;
                        break;
                    case 2:
                        textId = 50;
                        break;
                    case 3:
                        textId = 49;
                        break;
                    default:
                        break;
                }
                // Menu 10 ignores the option and picks by GameCore.endState: 2 gives 49, 1 gives
                // 50, and other values give 48.
                if (currentMenu == 10) {
                    textId = 48;
                    if (GameCore.endState == 2) {
                        textId = 49;
                    }
                    if (GameCore.endState == 1) {
                        textId = 50;
                    }
                }
                int textHeight = GameCore.font.measureHeight(GameCore.texts[textId].toCharArray(),
                        boxWidth - GameCore.textBox.getPadding(), false);
                GameCore.textBox.setContentSize(boxWidth, textHeight);
                GameCore.textBox.visible = true;
                checkClose();
                return -1;
            }
            case 204: {
                BitmapFont.resetText();
                int width = GameCore.layoutAreas[1].width;
                int height;
                if ((height = GameCore.layoutAreas[0].height) > 320) {
                    height = 320;
                }
                int boxWidth = width * 80 / 100;
                int boxHeight = height - headerHeight;
                int offsetY = GameCore.layoutAreas[1].y;
                GameCore.textBox.setBounds(width - boxWidth >> 1, headerHeight + (offsetY < 0 ? -offsetY : 0), boxWidth,
                        boxHeight, 2);
                // Builds text 20, then the three score labels 41 to 43, each followed by its value
                // from highScores[selectedOption].
                thingArray = BitmapFont.concat(GameCore.getText(20).toCharArray(), GameCore.font.toChars("\n\n"));
                int option = selectedOption;
                // Option 0 formats its values with ImageUtil.formatValue; the other options print
                // the raw numbers.
                if (selectedOption == 0) {
                    thingArray = BitmapFont.concat(thingArray, GameCore.getText(41).toCharArray());
                    thingArray = BitmapFont.concat(thingArray, GameCore.font.toChars(new StringBuffer().append("\n")
                            .append(ImageUtil.formatValue(GameCore.highScores[option][0])).append("\n\n").toString()));
                    thingArray = BitmapFont.concat(thingArray, GameCore.getText(42).toCharArray());
                    thingArray = BitmapFont.concat(thingArray, GameCore.font.toChars(new StringBuffer().append("\n")
                            .append(ImageUtil.formatValue(GameCore.highScores[option][1])).append("\n\n").toString()));
                    thingArray = BitmapFont.concat(thingArray, GameCore.getText(43).toCharArray());
                    thingArray = BitmapFont.concat(thingArray, GameCore.font.toChars(new StringBuffer().append("\n")
                            .append(ImageUtil.formatValue(GameCore.highScores[option][2])).append("\n\n").toString()));
                } else {
                    thingArray = BitmapFont.concat(thingArray, GameCore.getText(41).toCharArray());
                    thingArray = BitmapFont.concat(thingArray, GameCore.font.toChars(new StringBuffer().append("\n")
                            .append(GameCore.highScores[option][0]).append("\n\n").toString()));
                    thingArray = BitmapFont.concat(thingArray, GameCore.getText(42).toCharArray());
                    thingArray = BitmapFont.concat(thingArray, GameCore.font.toChars(new StringBuffer().append("\n")
                            .append(GameCore.highScores[option][1]).append("\n\n").toString()));
                    thingArray = BitmapFont.concat(thingArray, GameCore.getText(43).toCharArray());
                    thingArray = BitmapFont.concat(thingArray, GameCore.font.toChars(new StringBuffer().append("\n")
                            .append(GameCore.highScores[option][2]).append("\n\n").toString()));
                }
                int textHeight = GameCore.font.measureHeight(thingArray, boxWidth - GameCore.textBox.getPadding(), false);
                GameCore.textBox.setContentSize(boxWidth, textHeight);
                GameCore.textBox.visible = true;
                checkClose();
                return -1;
            }
            default:
                // slide the items in, or out when leaving the menu
                for (int i = 0; i < itemCount; i++) {
                    if (!isLeaving) {
                        if (itemOffsets[i] < 0) {
                            // Each frame keeps 8/20 of the offset, truncated towards zero: -270
                            // becomes -108, -43, -17, -6, -2 and then 0. On the next frame, an
                            // item at 0 sets itemsArrived, so input opens as soon as any item has
                            // arrived.
                            itemOffsets[i] = (itemOffsets[i] << 3) / 20;
                        } else {
                            itemOffsets[i] = 0;
                            itemsArrived = true;
                        }
                    } else if (ImageUtil.abs(itemOffsets[i]) < GameCore.screenWidth()) {
                        // Leaving multiplies the offset by four, starting from -1: -4, -16, -64,
                        // -256. Once an item is a screen width away (240 here), leaveDone is set.
                        itemOffsets[i] = (itemOffsets[i] << 5) / 8;
                    } else {
                        leaveDone = true;
                    }
                }
                if (!leaveDone) {
                    if (!isLeaving && itemsArrived) {
                        // Fire is turned into key code -5, so the switch below handles both the
                        // same way.
                        if (GameCore.isFirePressed()) {
                            GameCore.lastKey = -5;
                        }
                        switch (GameCore.lastKey) {
                            case -5:
                                // Targets follow the item texts. In the row {7, -1, 7, 6, 8, 45,
                                // 23, 14, 9, 1, 202, ...}, itemCount 7 puts item 1's target at
                                // index 7 + 2 + 1 = 10, which is 202. A target of -1 keeps the
                                // menu and acts on the item in place.
                                if ((nextScreen = levels[currentMenu][itemCount + 2 + selectedIndex]) != -1) {
                                    isLeaving = true;
                                    // Offsets of -1 start the slide out; the multiply-by-four step
                                    // would leave an offset of 0 at 0.
                                    for (int i = 0; i < itemCount; i++) {
                                        itemOffsets[i] = -1;
                                    }
                                    // Only submenu targets push the current menu for back; target
                                    // 0, returned values and text screens do not push.
                                    if (nextScreen < 100 && nextScreen != 0) {
                                        int menu = currentMenu;
                                        if (stackPointer < 15) {
                                            stackArray[stackPointer] = menu;
                                            stackPointer++;
                                        }
                                    }
                                    // Menu 5 applies optionValues at the selected index whether or
                                    // not the item leaves. Because its row has only -1 targets, it
                                    // is the apply further down that runs.
                                    if (currentMenu == 5) {
                                        GameCore.applyOption(GameCore.optionValues[selectedIndex]);
                                    }
                                    break;
                                }
                                // In menu 3, item 0 has target -1 and toggles sound, stopping
                                // SoundManager when turning it off. paint() shows text 19 instead
                                // of 18 while sound is off.
                                if (currentMenu == 3) {
                                    switch (selectedIndex) {
                                        case 0:
                                            if (GameCore.soundEnabled) {
                                                GameCore.soundEnabled = false;
                                                SoundManager.stop();
                                                break;
                                            }
                                            GameCore.soundEnabled = true;
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                }
                                if (currentMenu == 5) {
                                    GameCore.applyOption(GameCore.optionValues[selectedIndex]);
                                }
                                break;
                            case -2:
                                // Key -2 moves to the next index and wraps to 0 after the last
                                // item; key -1 below wraps from 0 to the last item.
                                if (++selectedIndex > itemCount - 1) {
                                    selectedIndex = 0;
                                }
                                break;
                            case -1:
                                if (--selectedIndex < 0) {
                                    selectedIndex = itemCount - 1;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                } else if (nextScreen >= 100) {
                    // A finished exit towards 100 and up. Values below 200 go back to the caller,
                    // after menu 6 applies its option and menu 7 turns sound on for item 0 and off
                    // otherwise. Values of 200 and up open a text screen over currentMenu.
                    if (exitDelay > 1) {
                        exitDelay -= 16;
                    } else {
                        if (nextScreen < 200) {
                            if (currentMenu == 6) {
                                GameCore.applyOption(GameCore.optionValues[selectedIndex]);
                            } else if (currentMenu == 7) {
                                if (selectedIndex == 0) {
                                    GameCore.soundEnabled = true;
                                } else {
                                    GameCore.soundEnabled = false;
                                }
                            }
                            return nextScreen;
                        }
                        // The text screen keeps currentMenu underneath, and leaveDone is cleared
                        // so that menu can slide again after back.
                        levelsToCurrent = nextScreen;
                        leaveDone = false;
                        selectedOption = selectedIndex;
                        switch (levelsToCurrent) {
                            case 200:
                                BitmapFont.beginText();
                                GameCore.setSoftKeys(-1, 1);
                                break;
                            case 202:
                                // With a link, the image depends on linkMode. Mode 1 shows
                                // /NoWapLink1.png with soft keys -1 and 1, as the text screens
                                // use; other modes show /WapLink1.png with soft keys 0 and 1.
                                if (GameCore.hasWapLink) {
                                    GameCore.menuActive = false;
                                    SoundManager.stop();
                                    if (GameCore.linkMode == 1) {
                                        linkImage = GameCore.loadImage("/NoWapLink1.png");
                                        GameCore.setSoftKeys(-1, 1);
                                        break;
                                    }
                                    linkImage = GameCore.loadImage("/WapLink1.png");
                                    GameCore.setSoftKeys(0, 1);
                                    break;
                                }
                                GameCore.menuActive = false;
                                SoundManager.stop();
                                break;
                            case 203:
                                BitmapFont.beginText();
                                GameCore.setSoftKeys(-1, 1);
                                break;
                            case 204:
                                BitmapFont.beginText();
                                GameCore.setSoftKeys(-1, 1);
                                break;
                            default:
                                break;
                        }
                    }
                } else {
                    // A menu target: the new menu replaces the old one and slides in.
                    initMenu(nextScreen);
                }
                // Back is only read between the slide in and a slide out. Menus 6 and 7 consume it
                // without leaving.
                if (itemsArrived && !isLeaving) {
                    if (currentMenu != 7 && currentMenu != 6) {
                        // When nextScreen is 0, as after show(0) or after reaching a menu through
                        // target 0, back does nothing. Otherwise the menu slides out towards the
                        // menu popped from the stack, or 0 when the stack is empty.
                        if (nextScreen != 0 && GameCore.isBackPressed()) {
                            nextScreen = popState();
                            isLeaving = true;
                            for (int i = 0; i < itemCount; i++) {
                                itemOffsets[i] = -1;
                            }
                        }
                    } else {
                        // the back key is read but has no effect in these menus
                        GameCore.isBackPressed();
                    }
                }
                return -1;
        }
    }

    /**
     * Draws one frame: the background, then the open text screen or link page, then either the
     * wheel for screen 1 or the title and items of currentMenu. The header height from
     * paintBackground is stored in headerHeight, which update() also uses to place text boxes.
     */
    public static void paint(Graphics graphics) {
        GameCore.beginPaint();
        GameCore.setPaintMode(1);
        headerHeight = paintBackground(graphics);
        int areaHeight = GameCore.screenHeight() - 22 - headerHeight;
        int lineHeight = GameCore.font.lineHeight;
        int rowHeight = lineHeight;
        if (GameCore.screenType() == 1) {
            // On screen type 1, rows are packed to 95 percent of the font line height.
            rowHeight = lineHeight * 95 / 100;
        }
        // Centres the title row and itemCount items in the area below the header. Height 320,
        // header 40, rows of 20 and four items give (258 - 100) >> 1 = 79, so top is 119; the
        // title goes at 99 and item i at 119 + 20 * (i + 1).
        int top = (areaHeight - (itemCount + 1) * rowHeight >> 1) + headerHeight;
        switch (levelsToCurrent) {
            case 200:
                GameCore.textBox.paint(graphics, false, false);
                break;
            case 202: {
                if (GameCore.hasWapLink) {
                    ImageUtil.drawImage(graphics, linkImage);
                    // In link mode 2, fire opens GameCore.linkUrl from inside paint. Without a
                    // link, the URL is opened every frame this screen is painted.
                    if (GameCore.linkMode == 2 && GameCore.isFirePressed()) {
                        GameCore.openLink(GameCore.linkUrl);
                    }
                    break;
                }
                GameCore.openLink(GameCore.linkUrl);
                break;
            }
            case 203:
                GameCore.textBox.paint(graphics, false, false);
                break;
            case 204:
                GameCore.textBox.paint(graphics, false, false);
                break;
            default:
                break;
        }
        if (levelsToCurrent == 1) {
            // the wheel angle runs from 0 to 36
            if (spinDirection == -1) {
                // Each frame of a spin moves the angle by the table entry for the remaining step
                // count; the wrap below keeps the angle within 0 to 36.
                wheelAngle += Tables.spinSteps[SPINNING_STEPS];
            } else if (spinDirection == 1) {
                wheelAngle -= Tables.spinSteps[SPINNING_STEPS];
            }
            if (wheelAngle > 36) {
                wheelAngle -= 36;
            }
            if (wheelAngle < 0) {
                wheelAngle += 36;
            }
            int wheelAreaHeight = GameCore.screenHeight() - (headerHeight + 22);
            int centerX = GameCore.screenWidth() >> 1;
            int centerY = headerHeight + (wheelAreaHeight >> 1);
            int radius;
            // The radius is 80 plus velocity, so 160 at first. That gives 160 by 112 normally and
            // 208 by 64 on screen type 1.
            int radiusX = (radius = 80 + velocity) * 100 / 100;
            int radiusY = radius * 70 / 100;
            if (GameCore.screenType() == 1) {
                radiusX = radius * 130 / 100;
                radiusY = radius * 40 / 100;
            }
            // The three items sit 12 angle units apart. Each sin and cos product is shifted right
            // by 8, which divides it by 256, to give a pixel offset from the centre.
            int x1 = ImageUtil.sin(wheelAngle + 18) * radiusX >> 8;
            int y1 = ImageUtil.cos(wheelAngle + 18) * radiusY >> 8;
            int x2 = ImageUtil.sin(wheelAngle + 30) * radiusX >> 8;
            int y2 = ImageUtil.cos(wheelAngle + 30) * radiusY >> 8;
            int x3 = ImageUtil.sin(wheelAngle + 6) * radiusX >> 8;
            int y3 = ImageUtil.cos(wheelAngle + 6) * radiusY >> 8;
            int halfWidth1 = ImageUtil.getWidth(wheelItem1) >> 1;
            int halfHeight1 = ImageUtil.getHeight(wheelItem1) >> 1;
            int halfWidth2 = ImageUtil.getWidth(wheelItem2) >> 1;
            int halfHeight2 = ImageUtil.getHeight(wheelItem2) >> 1;
            int halfWidth3 = ImageUtil.getWidth(wheelItem3) >> 1;
            int halfHeight3 = ImageUtil.getHeight(wheelItem3) >> 1;
            ImageUtil.drawImage(graphics, wheelItem1, centerX + x1 - halfWidth1, centerY + y1 - halfHeight1);
            ImageUtil.drawImage(graphics, wheelItem2, centerX + x2 - halfWidth2, centerY + y2 - halfHeight2);
            ImageUtil.drawImage(graphics, wheelItem3, centerX + x3 - halfWidth3, centerY + y3 - halfHeight3);
            int pointerHalfWidth = ImageUtil.getWidth(pointer) >> 1;
            int pointerHeight = ImageUtil.getHeight(pointer);
            // The pointer is drawn only while the wheel is not spinning, around the point at angle
            // 0, using the image's left and right halves as source regions.
            if (SPINNING_STEPS == 0) {
                // the two halves of the pointer frame the selected item
                int gap = halfWidth1;
                int pointerX = ImageUtil.sin(0) * radiusX >> 8;
                int pointerY = ImageUtil.cos(0) * (radiusY * 100 / 100) >> 8;
                if (GameCore.screenType() == 1) {
                    // Screen type 1 moves the pointer to 150 percent of the vertical radius.
                    pointerY = ImageUtil.cos(0) * (radiusY * 150 / 100) >> 8;
                }
                ImageUtil.drawImageRegion(graphics, pointer, centerX + pointerX - (gap + pointerHalfWidth + pointerHalfWidth),
                        centerY + pointerY - (pointerHeight >> 1), 0, 0, pointerHalfWidth, pointerHalfWidth);
                ImageUtil.drawImageRegion(graphics, pointer, centerX + pointerX + (gap + pointerHalfWidth),
                        centerY + pointerY - (pointerHeight >> 1), pointerHalfWidth, 0, pointerHalfWidth, pointerHalfWidth);
            }
            GameCore.paintSoftKeys(graphics);
            // Counts the spin down; once the count is 0, the direction clears so the check below
            // can start a new spin.
            if (SPINNING_STEPS > 0) {
                SPINNING_STEPS--;
            } else {
                spinDirection = 0;
            }
            // A new spin needs the wheel still and fully shrunk. Key -4 spins with the angle
            // increasing and key -3 with it decreasing; each runs the whole spinSteps table.
            if (spinDirection == 0 && velocity == 0) {
                if (GameCore.lastKey == -4) {
                    SPINNING_STEPS = Tables.spinSteps.length - 1;
                    spinDirection = -1;
                    lastTriggeredWheelItem = -1;
                } else if (GameCore.lastKey == -3) {
                    SPINNING_STEPS = Tables.spinSteps.length - 1;
                    spinDirection = 1;
                    lastTriggeredWheelItem = -1;
                }
            }
            int position;
            // The selection comes from the angle: position = 24 - wheelAngle, wrapped into 0 to
            // 36, with each 12 units making one item. wheelAngle 18 gives 6, item 0; wheelAngle 6
            // gives 18, item 1; wheelAngle 30 gives -6 + 36 = 30, item 2.
            if ((position = 24 - wheelAngle) > 36) {
                position -= 36;
            } else if (position < 0) {
                position += 36;
            }
            selectedIndex = position / 12;
            // Once the wheel stops on a new item, message 38 plus the index is shown once; these
            // match texts 38 to 40 in menu row 1.
            if (SPINNING_STEPS == 0 && selectedIndex != lastTriggeredWheelItem) {
                GameCore.showMessage(38 + selectedIndex, 0, 5);
                lastTriggeredWheelItem = selectedIndex;
            }
            if (velocity > 0) {
                // Reduces velocity by about a third in fixed point: 80 gives (20480 - 6826) / 256
                // = 53, then 35, and so on. At 1 the result is 0, and the else branch keeps it
                // there.
                velocity <<= 8;
                velocity = (velocity - (velocity << 8) / 768) / 256;
            } else {
                velocity = 0;
            }
        } else {
            // A title id of -1 means the menu has no title row.
            if (levels[currentMenu][1] != -1) {
                GameCore.font.drawString(graphics, levels[currentMenu][1], 0, top - rowHeight, GameCore.screenWidth(), 2,
                        false);
            }
            for (int i = 0; i < itemCount; i++) {
                labelOffset = 0;
                if (currentMenu == 3) {
                    switch (i) {
                        case 0:
                            // the sound item shows the next text when sound is off
                            if (!GameCore.soundEnabled) {
                                labelOffset = 1;
                            }
                            break;
                        default:
                            break;
                    }
                }
                // Item text ids start at index 2 of the row. Each item is drawn at the margin plus
                // its slide offset and is highlighted when it is the selection.
                GameCore.font.drawString(graphics, levels[currentMenu][i + 2] + labelOffset, itemMargin + itemOffsets[i],
                        top + rowHeight * (i + 1), GameCore.screenWidth(), 4, selectedIndex == i);
            }
        }
        GameCore.endPaint();
    }

    /**
     * Closes a text screen on back: first the screen-specific cleanup, then the text box is hidden
     * and currentMenu starts again through initMenu, which also sets levelsToCurrent back to that
     * menu.
     */
    private static void checkClose() {
        if (GameCore.isBackPressed()) {
            switch (levelsToCurrent) {
                case 200:
                    nextScreen = popState();
                    break;
                case 202:
                    // The link page pops the stack only when a link image was shown. Either way
                    // the menu is marked active again, because opening the page cleared that flag.
                    if (GameCore.hasWapLink) {
                        linkImage = null;
                        nextScreen = popState();
                    }
                    GameCore.menuActive = true;
                    break;
                case 203:
                    BitmapFont.resetText();
                    thingArray = null;
                    break;
                case 204:
                    BitmapFont.resetText();
                    thingArray = null;
                    break;
                default:
                    break;
            }
            GameCore.textBox.visible = false;
            initMenu(levelsToCurrent = currentMenu);
        }
    }

    /**
     * Returns the header image height so paint() can lay out below it. The link page 202 gets a
     * plain fill in GameCore.backgroundColor instead of tiles.
     */
    public static int paintBackground(Graphics graphics) {
        int height = ImageUtil.getHeight(headerImage);
        if (levelsToCurrent == 202) {
            GameCore.beginPaint();
            GameCore.setPaintMode(0);
            GameCore.fillBackground(graphics, GameCore.backgroundColor);
            GameCore.endPaint();
        } else {
            paintTiledBackground(graphics);
        }
        return height;
    }

    /**
     * Draws the header image at the top except on the link page, and returns its height in both
     * cases.
     */
    public static int paintHeader(Graphics graphics) {
        int height = ImageUtil.getHeight(headerImage);
        if (levelsToCurrent == 202) {
            return height;
        }
        GameCore.beginPaint();
        GameCore.setPaintMode(0);
        ImageUtil.drawImage(graphics, headerImage, 0);
        GameCore.endPaint();
        return height;
    }

    public static void paintTiledBackground(Graphics graphics) {
        GameCore.beginPaint();
        GameCore.setPaintMode(0);
        GameCore.fillBackground(graphics, 5020412);
        int tileWidth = ImageUtil.getWidth(backgroundTile);
        int tileHeight = ImageUtil.getHeight(backgroundTile);
        // Three extra columns and rows, centred, overhang every edge so the scroll never uncovers
        // the fill. Width 240 and tile 32 give 10 columns from x -40, and a shift of up to 31 to
        // the left still reaches x 249.
        int columns = GameCore.screenWidth() / tileWidth + 3;
        int rows = GameCore.screenHeight() / tileHeight + 3;
        int startX = GameCore.screenWidth() - columns * tileWidth >> 1;
        int startY = GameCore.screenHeight() - rows * tileHeight >> 1;
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < columns; column++) {
                ImageUtil.drawImage(graphics, backgroundTile, startX + column * tileWidth - backgroundScrollX,
                        startY + row * tileHeight + backgroundScrollY);
            }
        }
        // scrolls the tiles diagonally by one pixel per frame
        backgroundScrollX = ++backgroundScrollX % tileWidth;
        // Wrapping at the tile size keeps both shifts below one tile, which the overhang covers.
        backgroundScrollY = ++backgroundScrollY % tileHeight;
        GameCore.endPaint();
    }

    /**
     * Returns the last pushed menu, or 0 when the stack is empty, so back with no history leads to
     * the root menu.
     */
    public static int popState() {
        if (stackPointer > 0) {
            int menu = stackArray[stackPointer - 1];
            stackPointer--;
            return menu;
        }
        return 0;
    }
}
