/*
 * Drives a fixed-size menu flow: a splash screen, an animated intro, the main menu, a page
 * gallery, a scrolling help text and a new-game confirmation. setScreenType loads the images and
 * text for one screen, handleKey and handleKeyRelease turn input into state changes, and render
 * both draws a frame and advances every animation by one step. Animated positions are kept in
 * fixed point with 5 fraction bits (32 units per pixel) and shifted right by 5 when drawn. A
 * screen asks to leave by setting nextScreen, which getNextScreen exposes. The static fields carry
 * the intro hand-off, last selection, cheat flag and delay timer between screens.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class MenuScreen {
  
    public static final int screenWidth = 176;
    public static final int screenHeight = 204;
    /**
     * One wobble cycle of eight steps, indexed by frameCounter; the y lookup is shifted two steps
     * ahead of the x lookup, so the highlight box does not grow evenly on both axes.
     */
    public static final int[] cursorOffsets = new int[] {1, 2, 2, 1, -1, -2, -2, -1};

    public int nextScreen = 0;          // next screen id
    public int screenType;             // setScreenType() sets it
    public int frameCounter = 0;       // animation frame counter

    public String[] items;

    public FontSheet[] images = new FontSheet[2];
    public FontSheet[] scrollArrows = new FontSheet[2];

    /**
     * Compared against raw key codes, one per press, in handleKey.
     */
    public static final int[] cheatCode = new int[] {
        // key codes: * 6 9 6 9 *
        Canvas.KEY_STAR, Canvas.KEY_NUM6, Canvas.KEY_NUM9, Canvas.KEY_NUM6, Canvas.KEY_NUM9, Canvas.KEY_STAR
    };

    /**
     * Shifted left by 5 into the same 1/32-pixel units as mainY and baseY.
     */
    public static final int initialY = GameCanvas.readTable(0) << 5;
    public static final int topPad = GameCanvas.readTable(1);
    public static final int itemGap = GameCanvas.readTable(2);
    public static final int itemPad = GameCanvas.readTable(3);
    public static final int slotSize = GameCanvas.readTable(4);
    public static final int highlightInsetX = GameCanvas.readTable(5);
    public static final int highlightInsetY = GameCanvas.readTable(6);
    public static final int doubleInsetX = highlightInsetX + highlightInsetX;
    public static final int doubleInsetY = highlightInsetY + highlightInsetY;
    public static final int slideExtra = GameCanvas.readTable(7);
    public static final int bottomPad = GameCanvas.readTable(8);
    public static final int lineHeight = GameCanvas.readTable(9);
    public static final int lineSpacing = GameCanvas.readTable(10);
    public static final int rowHeight = lineHeight + lineSpacing;
    /**
     * One text row in 1/32-pixel units; each frame a held scroll key moves the help text target by
     * this much.
     */
    public static final int scrollStep = rowHeight << 5;
    public static final int textMargin = GameCanvas.readTable(11);
    public static final int rowPad = GameCanvas.readTable(12);
    public static final int titleBottomMargin = GameCanvas.readTable(13);
    public static final int logoGap = GameCanvas.readTable(14);
    /**
     * Combines three table entries as the red, green and blue bytes of a 0xRRGGBB fill colour.
     */
    public static final int backColor = (GameCanvas.readTable(15) << 16) + (GameCanvas.readTable(16) << 8) + GameCanvas.readTable(17);
    /**
     * Multiplied by 100 and added to System.currentTimeMillis, so both delays are in milliseconds.
     */
    public static final long longDelay = GameCanvas.readTable(18) * 100;
    public static final long shortDelay = GameCanvas.readTable(19) * 100;
    
    /**
     * Fixed point; when zero, setScreenType leaves baseY at initialY.
     */
    public static final int shiftAmount = GameCanvas.readTable(28) << 5;

    /**
     * These are static, so they are shared by every MenuScreen, for example fromIntro set by the
     * intro and read by the menu.
     */
    public static boolean fromIntro = false;    // menu starts from the intro positions
    public static int savedSelection = 0;              // last selected menu item
    public static boolean cheatDone = false;     // set after cheat code succeeds
    /**
     * While set and nextTickTime has not passed, the intro and menu branches of render return
     * before drawing anything.
     */
    public static boolean waitingTimer = false;  // timer used to delay screens
    public static long nextTickTime = 0;         // time the delay ends


    // menu pos
    public int selectedIndex = 0;
    public int pageIndex = 0;            // page number
    public int menuY;                    // top of the menu list
    public int menuScroll = 0;
    public int scrollRange;
    /**
     * Fixed point; zero means the list rests at menuY, larger values push rows down the screen.
     */
    public int menuOffset;              // slide animation of the menu list
    private String[] labels;
    private int[] labelWidths;          // pixel length for centering the labels
    private boolean[] enabled;
    public int baseY = initialY;        // rest position of the base image
    /**
     * Starts far below the screen so the highlight clip is skipped and no scrolling happens until
     * the list has been drawn once and recorded the real bounds.
     */
    public int selectionTop = 1000;     // top of selection
    public int selectionBottom;         // bottom of selection
    /**
     * Count of cheat keys matched so far.
     */
    public int cheatIndex = 0;
    public boolean flash = false;    // flash the screen white once
    public int slideX = 0;               // text scroll
    public int scrollY = 0;               // text scroll
    public int scrollTarget = 0;          // text scroll
    /**
     * Added to slideX on each slide-out frame and grows by 33 each time, so the help text speeds
     * up as it leaves.
     */
    public int slideStep = 32;           // text scroll
    public boolean upHeld = false;
    public boolean downHeld = false;

    public String imagePath = "/k11.hex";

    public FontSheet disabledFont;
    public FontSheet baseImage;
    public FontSheet titleImage;
    public FontSheet hintImage;
    public FontSheet normalFont;  // normal text
    public int mainY;              // base image Y, current position
    public int mainTargetY;        // base image Y, target
    public int logoY;             // logo Y, current position
    public int logoTargetY;       // logo Y, target
    
    public int state;
    public boolean blink;
    public String loadingText;
    public int[] itemOffsetX;

    public String footerLeft;            // left footer text
    public String footerRight;           // right footer text
    public String titleText;

    private static final int kStateSlideIn = 0;
    private static final int kStateSlideOut = 1;
    private static final int kStateReady = 2;
    private static final int kStateDone = 3;
    private static final int kScreenSplash = 1;
    private static final int kScreenIntro = 2;
    private static final int kScreenMenu = 3;
    private static final int kScreenArmorVoid = 4;
    private static final int kScreenPlay = 5;
    private static final int kScreenGallery = 6;
    private static final int kScreenHelp = 7;
    private static final int kScreenNewGame = 9;
    
    public MenuScreen(int type) {
        setScreenType(type);
    }
    
    /**
     * Pixel y just below the base image, where the menu's clip area begins.
     */
    public final int contentTop() {
        return topPad + baseImage.height + logoGap;
    }
    
    public final int offscreenTop() {
        // Subtraction binds tighter than the shift, so the whole sum is shifted: with a 40-pixel
        // image and rowPad 4 the result is -44 << 5 = -1408, just above the screen.
        return 0 - baseImage.height - rowPad << 5;
    }
    
    public final int contentHeight() {
        // Pixel height between contentTop and contentBottom, less one more logoGap.
        return contentBottom() - contentTop() - logoGap;
    }
    
    public final int contentBottom() {
        // Pixel y where the title image sits at the bottom of the screen.
        return screenHeight - titleImage.height - titleBottomMargin;
    }
    
    public final int contentTopEdge() {
        return contentTop() + bottomPad;
    }
    
    public final int menuBottom() {
        return contentTop() + contentHeight() - bottomPad;
    }
    
    public final int offscreenBottom() {
        // Fixed-point y just below the screen edge, the same shift-after-sum rule as offscreenTop.
        return screenHeight + rowPad << 5;
    }
    
    /**
     * Prepares one screen by type; types with no case get only the shared reset and the two
     * string-table texts. Later code assumes the assets loaded here, so render must not run before
     * this.
     */
    public final void setScreenType(int type) {  
        screenType = type;
        menuScroll = 0;                                           // scroll to top
        loadingText = GameMidlet.readStringTable(9);
        titleText = GameMidlet.readStringTable(10);
        
        switch (type) {

            case kScreenSplash: {
                titleImage = FontSheet.getFont("/k50.hex");  // splash logo
    
                // fall back to the title when the splash logo is missing
                if (titleImage.images == null) {
                    titleImage = FontSheet.getFont("/k14.hex");  // title
                }
                break;
            }
            case kScreenIntro:
                // Tells the next menu setup to start from the intro's end positions instead of
                // sliding in from off-screen.
                fromIntro = true;
    
                baseImage = FontSheet.getFont("/k16.hex");  // background
                titleImage = FontSheet.getFont("/k14.hex");  // title
                hintImage = FontSheet.getFont("/k12.hex");  // hint image
                images[0] = FontSheet.getFont(imagePath, 64);

                // Both the logo and the base image start below the screen; render eases them
                // toward their targets.
                logoY = screenHeight << 5;
                logoTargetY = contentBottom() << 5;
                if (shiftAmount != 0) {
                    // Places the base image so its bottom edge sits shiftAmount above the logo's
                    // resting top.
                    baseY = logoTargetY - shiftAmount - (baseImage.height << 5);
                }
                mainY = screenHeight << 5;
                mainTargetY = baseY;
                break;
    
            case kScreenMenu:
                state = kStateSlideIn;
    
                if (images[0] == null) images[0] = FontSheet.getFont(imagePath, 80);
                GameMidlet.resetCaches();
                if (images[1] == null) images[1] = FontSheet.getFont(imagePath, 320);
                GameMidlet.resetCaches();
                
                // Restores the item chosen the last time the menu was left.
                selectedIndex = savedSelection;
                
                int first = 0;
                int last = 4;
                // Five entries, indices 0 to 4; the arrays are indexed by idx, which lines up with
                // idx - first only while first is 0.
                labels = new String[last - first + 1];
                labelWidths = new int[last - first + 1];
                enabled = new boolean[last - first + 1];
                normalFont = GameMidlet.font;
                disabledFont = FontSheet.getFont("/k13.hex", 512);
                baseImage = FontSheet.getFont("/k16.hex");  // background
                titleImage = FontSheet.getFont("/k14.hex");  // title
                
                for (int idx = first; idx <= last; idx++) {
                    labels[idx] = GameMidlet.readStringTable(idx + first);
                    // Called with a null Graphics; the return value is stored as the label's pixel
                    // width and used to centre it.
                    labelWidths[idx] = GameMidlet.drawString(null, labels[idx], 0, 0);
                    enabled[idx] = true;
                }

                // menu grey-out
                if (GameMidlet.highestLevel < 2) {
                    enabled[0] = false;
                }
                if (type == kScreenMenu && GameMidlet.highestLevel < 2) {
                    enabled[2] = false;
                }
        
                // center vertically
                int totalHeight = labels.length * (itemGap + itemPad) - itemPad + bottomPad + bottomPad;
        
                // A list shorter than the content area is centred in it; with contentHeight 120
                // and totalHeight 92, menuY is contentTopEdge + 14. A longer list starts at the
                // top edge and is scrolled by render.
                menuY = totalHeight < contentHeight()
                        ? contentTopEdge() + ((contentHeight() - totalHeight) / 2)
                        : contentTopEdge();
                    
                // Starts the list below the bottom of the screen by slideExtra pixels; the
                // slide-in state shrinks this to zero.
                menuOffset = (screenHeight - menuY + slideExtra) << 5;  // intro animation
    
                mainTargetY = topPad << 5;
                logoTargetY = contentBottom() << 5;
    
                // After the intro the base image continues from where it stopped; otherwise the
                // base and title start off-screen and the base target sits 32 units (one pixel)
                // lower.
                if (fromIntro) {
                    mainY = baseY;
                    logoY = contentBottom() << 5;
                } else {
                    mainY = offscreenTop();
                    logoY = offscreenBottom();
                    mainTargetY += 32;
                }
                // Cleared so later returns to the menu, such as from the gallery, slide in from
                // off-screen.
                fromIntro = false;
                break;
    
            case kScreenGallery:
                GameCanvas.setFrameDelay(200);
                // Gallery pages are numbered from 1 up to highestLevel - 1.
                pageIndex = 1;  // page number
                images[0] = FontSheet.getFont(pageIndex, 64);  // first page
                // images[1] is the pending page slot; render moves it into images[0] on the next
                // frame.
                images[1] = null;
                
                footerLeft = GameMidlet.readStringTable(12);
                footerRight = GameMidlet.readStringTable(13);
                break;
    
            case kScreenHelp:
                state = kStateSlideIn;
    
                scrollArrows[0] = FontSheet.getFont("/k15.hex");  // up scroll arrow
                scrollArrows[1] = FontSheet.getFont("/k15.hex", 1024);  // down scroll arrow
                images[1] = FontSheet.getFont(imagePath, 320);  // background for scroll screens
                
                if (type == kScreenHelp) {
                    String text = GameMidlet.readStringTable(19);
                    // Splits the help text into lines no wider than the screen; each line is then
                    // centred by its measured width.
                    items = GameMidlet.app.splitLines(text, screenWidth);
                }
 
                itemOffsetX = new int[items.length];
                
                for (int idx = 0; idx < items.length; idx++) {
                    itemOffsetX[idx] = (screenWidth - GameMidlet.drawString(null, items[idx], 0, 0)) / 2;  // center
                }
                
                // if content fits, we don't need a scroller, center instead
                scrollRange = (items.length * rowHeight - lineSpacing - (screenHeight - textMargin - textMargin)) << 5;
                slideX = screenWidth << 5;   // slide text in from right
                
                if (scrollRange < 0) {  // content fits, center it
                    scrollY = 0 - (scrollRange >> 1);
                    scrollRange = 0;
                } else {
                    scrollY = 0;             // text position
                }
                break;
    
            case kScreenNewGame:           
                GameCanvas.setFrameDelay(200);
                images[1] = FontSheet.getFont(imagePath, 320);  // background
                // labels is reused here for the two footer texts instead of menu labels.
                labels = new String[2];
                labels[0] = GameMidlet.readStringTable(15);     // left footer text
                labels[1] = GameMidlet.readStringTable(16);     // right footer text         
                items = GameMidlet.app.splitLines(GameMidlet.readStringTable(17), screenWidth);
                
                itemOffsetX = new int[items.length];
                for (int idx = 0; idx < items.length; idx++) {
                    // Centres each line; a shift by 1 is the same halving as the division used for
                    // the help text.
                    itemOffsetX[idx] = (screenWidth - GameMidlet.drawString(null, items[idx], 0, 0)) >> 1;  // center
                }
        }
    }

    /**
     * key is the raw key code and action its game action; each screen type reads whichever it
     * needs.
     */
    public final void handleKey(int key, int action) {
        switch (screenType) {
            case kScreenIntro:           // FIRE leaves the intro
                if (action == Canvas.FIRE) {
                    nextScreen = kScreenMenu;
                }
                break;
    
            case kScreenMenu:
            case kScreenArmorVoid:
                // A wrong key resets the count and is not rechecked as the start of the code, so
                // "* * 6 9 6 9 *" fails: the second * breaks the match. Because cheatDone is
                // static, the code succeeds once per run.
                if (!cheatDone) {
                    if (cheatCode[cheatIndex] == key) {
                        cheatIndex++;
                        if (cheatIndex == cheatCode.length) {
                            cheatDone = true;
                            flash = true;
                        }
                    } else {
                        cheatIndex = 0;
                    }
                }
    
                switch (action) {
                    case Canvas.UP:
                        // Moving the selection is allowed while sliding in or ready, not while
                        // sliding out or done; the index is clamped, with no wrap-around.
                        switch (state)
                        {
                            case kStateReady:                   // fallthrough
                            case kStateSlideIn:
                                selectedIndex = Math.max(selectedIndex - 1, 0);
                                break;
                        }
                        break;
    
                    case Canvas.DOWN:
                        switch (state) {
                            case kStateReady:                   // fallthrough
                            case kStateSlideIn:
                                selectedIndex = Math.min(selectedIndex + 1, labels.length - 1);
                                break;
                        }
                        break;
    
                    case Canvas.FIRE:
                        if (enabled[selectedIndex]) {
                            state = kStateSlideOut;
                            // Slide-out grows menuOffset by a quarter of itself, so a zero offset
                            // would never move; 32 starts it at one pixel.
                            if (menuOffset == 0) {
                                menuOffset = 32;
                            }
                            // The base image slides off the top and the title off the bottom while
                            // the list slides down.
                            mainTargetY = offscreenTop();
                            logoTargetY = offscreenBottom();
                        }
                        break;
                }
                break;
    
            case kScreenGallery:
                if (isConfirmKey(key, action)) {
                    nextScreen = kScreenMenu;
                } else {
                    boolean pageChanged = false;
    
                    // LEFT steps back a page, wrapping to the last one; the back key or RIGHT
                    // steps forward, wrapping to 1. With highestLevel 4 the pages are 1, 2, 3:
                    // LEFT on 1 gives 3, RIGHT on 3 gives 1.
                    if (action == Canvas.LEFT) {
                        pageChanged = true;
                        pageIndex--;
    
                        if (pageIndex < 1) {
                            pageIndex = GameMidlet.highestLevel - 1;
                        }
                    }
    
                    if (isBackKey(key, action)) {
                        pageChanged = true;
                        pageIndex++;
    
                        if (pageIndex >= GameMidlet.highestLevel) {
                            pageIndex = 1;
                        }
                    }
    
                    if (pageChanged) {
                        // Loaded into the pending slot; render swaps it in.
                        images[1] = FontSheet.getFont(pageIndex, 64);
                        GameMidlet.resetCaches();
                    }
                }
                break;
    
            case kScreenHelp:          // scroll text up/down
                switch (action) {
                    case Canvas.UP:
                        // Holding only sets a flag; render moves the scroll target on each frame
                        // while the flag is set, and handleKeyRelease clears it.
                        upHeld = true;
                        break;
    
                    case Canvas.FIRE:
                        switch (state) {
                            // FIRE leaves the help only once the text has finished sliding in.
                            case kStateReady:
                                state = kStateSlideOut;
                                break;
                        }
                        break;
    
                    case Canvas.DOWN:
                        downHeld = true;
                        break;
                }
                break;
    
            case kScreenNewGame:           // confirm starts over, back returns to the menu
                if (isConfirmKey(key, action)) {
                    // Resets progress to level 1 and saves before play starts.
                    saveProgress();
                    nextScreen = kScreenPlay;
                }
    
                if (isBackKey(key, action)) {
                    nextScreen = kScreenMenu;
                }
                break;
        }
    }

    public final boolean isConfirmKey(int key, int action) {
        // A press counts as confirm through the confirm key or FIRE, but never when it is the back
        // key, even if that key also maps to FIRE.
        return (key == GameCanvas.confirmKey || action == Canvas.FIRE) && key != GameCanvas.backKey;
    }

    public final boolean isBackKey(int key, int action) {
        return key == GameCanvas.backKey || action == Canvas.RIGHT;
    }

    /**
     * Only the help screen tracks releases, to end continuous scrolling.
     */
    public final void handleKeyRelease(int key, int action) {
        switch (screenType) {
            case kScreenHelp:
                switch (action) {
                    case Canvas.UP:
                        upHeld = false;
                        break;
                    case Canvas.DOWN:
                        downHeld = false;
                        break;
                }
                break;
        }
    }
    
    /**
     * Each call draws one frame and moves every animation one step, so animation speed follows how
     * often render is called.
     */
    public final void render(Graphics graphics) {
        switch (screenType) {
            case kScreenSplash:          // just one Splash (before Intro)

                graphics.setColor(backColor);
                graphics.fillRect(0, 0, screenWidth, screenHeight);  // full screen
                titleImage.drawFrame(graphics, 0,
                        (screenWidth - titleImage.width) / 2,
                        (screenHeight - titleImage.height) / 2);

                // The splash is drawn once; the intro then waits on the shared timer for longDelay
                // before drawing.
                nextScreen = kScreenIntro;
                waitingTimer = true;
                nextTickTime = System.currentTimeMillis() + longDelay;

                break;

            case kScreenIntro:
            case kScreenMenu:            // big logo + option select
                
                if (screenType == kScreenIntro) {
                    // Returning early also skips the easing below, so nothing moves while the
                    // delay runs.
                    if (waitingTimer && System.currentTimeMillis() < nextTickTime) {
                        return;
                    }
                    waitingTimer = false;
    
                    // The background is drawn two pixels higher, and the translation is undone
                    // straight after.
                    graphics.translate(0, -2);
                    images[0].drawFrame(graphics, 0, 0, 0);  // draw title image first
                    graphics.translate(0, 2);
                    if (hintImage.images != null) {
                        hintImage.drawFrame(graphics, 0, 0, 0);
                    }
                }
    
                if (screenType == kScreenMenu) {
                    
                    if (waitingTimer && System.currentTimeMillis() < nextTickTime) {
                        return;
                    }
                    waitingTimer = false;
    
                    graphics.translate(0, -2);
                    images[1].drawFrame(graphics, 0, 0, 0);  // background
                    graphics.translate(0, 2);
                    
                    switch (state) {
                        case kStateSlideIn:
                            // Removes a quarter of the offset each frame until it is under one
                            // pixel; from 3200 it goes 2400, 1800, 1350 and so on.
                            if ((menuOffset >> 5) > 0) {
                                menuOffset -= (menuOffset / 4);
                            } else {
                                state = kStateReady;
                            }
                            break;
                            
                        case kStateSlideOut:
                            // Grows until the list's top row has passed the bottom of the screen,
                            // allowing for the current scroll and slideExtra.
                            if ((menuOffset >> 5) < ((screenHeight - menuY) - (menuScroll >> 5) + slideExtra)) {
                                menuOffset += (menuOffset / 4);
                            } else {
                                state = kStateDone;
                            }
                            break;
                            
                        case kStateReady:
                            // Uses the bounds recorded during the previous frame's draw and closes
                            // a fifth of the gap each frame, keeping the selection between
                            // contentTopEdge and menuBottom.
                            if (selectionTop < contentTopEdge()) {
                                menuScroll += (((contentTopEdge() - selectionTop) << 5) / 5); // scroll up
                            }
                            if (selectionBottom > menuBottom()) {
                                menuScroll -= (((selectionBottom - menuBottom()) << 5) / 5);
                            }
                            break;
                            
                        case kStateDone:
                            if (screenType == kScreenMenu) {
                                // Saved so the next menu setup reselects this item.
                                savedSelection = selectedIndex;
                                switch (selectedIndex) {
                                    case 0:
                                        nextScreen = kScreenPlay;
                                        break;
                                    case 1:
                                        nextScreen = kScreenNewGame;
                                        // With no progress there is nothing to restart, so the
                                        // second item goes straight to play.
                                        if (GameMidlet.highestLevel < 2) {
                                            nextScreen = kScreenPlay;
                                        }
                                        break;
                                    case 2:
                                        nextScreen = kScreenGallery;
                                        break;
                                    case 3:
                                        nextScreen = kScreenHelp;
                                        break;
                                    case 4:
                                        GameMidlet.exit();
                                        break;
                                }
	
                                // The loading text is drawn a little above the vertical middle,
                                // using the current font height.
                                int titleY = (screenHeight - GameMidlet.font.height) >> 1;
                                GameMidlet.drawString(graphics, loadingText, 10000, titleY - (itemGap >> 1));
                            }
                            break;
                    }
	
                    // draw menu list
                    int itemPos = menuOffset + (menuY << 5) + menuScroll;
                    graphics.setClip(0, contentTop(), screenWidth, contentHeight());
                    // At frameCounter 0 this gives offsetX 1 and offsetY 2 (cursorOffsets[2]).
                    int offsetX = cursorOffsets[frameCounter % cursorOffsets.length];
                    int offsetY = cursorOffsets[(frameCounter + (cursorOffsets.length / 4)) % cursorOffsets.length];
                    // The highlight is images[0] drawn through a clip box around the selected row,
                    // widened by the inset and the wobble; the content clip is restored
                    // afterwards.
                    int clipY = selectionTop - highlightInsetY - offsetY;
                    if (clipY < screenHeight) {
                        graphics.clipRect(
                                highlightInsetX - offsetX,
                                clipY,
                                screenWidth - doubleInsetX + offsetX + offsetX,
                                itemGap + doubleInsetY + offsetY + offsetY);
                        images[0].drawFrame(graphics, 0, 0, -2);
                        graphics.setClip(0, contentTop(), screenWidth, contentHeight());
                    }
                    
                    for (int idx = 0; idx < labels.length; ++idx) {
                        String label = labels[idx];
                        int labelY = itemPos >> 5;
                        // These bounds feed the ready-state scrolling and the highlight box on the
                        // next frame.
                        if (selectedIndex == idx) {  // remember selection bounds
                            selectionTop = labelY;  // logic above
                            selectionBottom = labelY + itemGap;
                        }
                        // disabled items use the grey font
                        GameMidlet.font = enabled[idx] ? normalFont : disabledFont;
                        GameMidlet.drawString(graphics, label, (screenWidth - labelWidths[idx]) / 2, labelY);  // center labels
                        itemPos += menuOffset + (itemGap + itemPad << 5);
                    }
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                }
                
                // Each frame closes a fifth of the distance; integer division stops once fewer
                // than 5 units (under one pixel) remain.
                mainY += ((mainTargetY - mainY) / 5);
                logoY += ((logoTargetY - logoY) / 5);

                baseImage.drawFrame(graphics, 0,
                        (screenWidth - baseImage.width) / 2,  // center
                        mainY >> 5);

                titleImage.drawFrame(graphics, 0,  // draw titleImage second
                        (screenWidth - titleImage.width) / 2,  // center
                        logoY >> 5);

                // The intro ends once both images rest on their targets in whole pixels; the menu
                // then waits shortDelay on the same static timer.
                if (screenType == kScreenIntro
                        && (mainY >> 5) == (mainTargetY >> 5)
                        && (logoY >> 5) == (logoTargetY >> 5)) {
                    // wait a while after reaching target position
                    
                    nextScreen = kScreenMenu;
                    waitingTimer = true;
                    nextTickTime = System.currentTimeMillis() + shortDelay;
                }

                // A single white frame after the cheat code is entered.
                if (flash) {
                    flash = false;
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                }
                break;

            case kScreenGallery: {
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, screenWidth, screenHeight);

                int imageY = (screenHeight - images[0].height) / 2;

                // Swaps in a page loaded by handleKey.
                if (images[1] != null) {
                    images[0] = images[1];
                    images[1] = null;
                }
                
                images[0].drawFrame(graphics, 0, (screenWidth - images[0].width) / 2, imageY);

                int footerY = (screenHeight - itemGap - slotSize);
                // The footers show on odd frames only, so they blink; the right one appears only
                // when there is more than one page (highestLevel above 2), right-aligned one pixel
                // from the edge.
                if ((frameCounter & 1) == 1) {
                    GameMidlet.drawString(graphics, footerLeft, 1, (screenHeight - itemGap - 1));

                    if (GameMidlet.highestLevel > 2) {
                        GameMidlet.drawString(graphics, footerRight,
                                screenWidth - GameMidlet.drawString(null, footerRight, 0, 0) - 1, screenHeight - itemGap - 1);
                    }
                }
                break;
            }

            case kScreenHelp:          // scroll screen
                graphics.translate(0, -2);
                images[1].drawFrame(graphics, 0, 0, 0);               // draw background image
                graphics.translate(0, 2);
                
                switch (state) {
                    case kStateSlideIn:
                        // Slide-in eases by a fifth; slide-out speeds up, moving 32, 65, 98 units
                        // and so on until the text is past the right edge.
                        if ((slideX >> 5) > 0) {
                            slideX -= (slideX / 5);
                        } else {
                            state = kStateReady;
                        }
                        break;
                    case kStateSlideOut:
                        if (slideX < (screenWidth << 5)) {
                            slideX += slideStep;
                            slideStep += 33;
                        } else {
                            nextScreen = kScreenMenu;
                        }
                        break;
                    case kStateReady:              // scrolling up and down now
                        if (scrollRange > 0) {
                            if (scrollY < scrollTarget) {
                                // Adding 3 before dividing by 4 rounds up, so scrollY always
                                // reaches the target exactly: a gap of 5 moves 2, a gap of 1 moves
                                // 1.
                                scrollY += ((scrollTarget - scrollY + 3) / 4);
                            }
                            if (scrollY > scrollTarget) {
                                scrollY -= ((scrollY - scrollTarget + 3) / 4);
                            }
                        }
                        break;
                }
                
                // The text is clipped between the top and bottom margins and drawn relative to the
                // top margin.
                graphics.setClip(0, textMargin, screenWidth, screenHeight - textMargin * 2);  // clipped region for text
                int row = 0;
                int rowY = (scrollY >> 5);
                int slideOffset = (slideX >> 5);
                
                graphics.translate(0, textMargin);                          // translate first
                
                // rowY starts negative when scrolled, so rows entirely above the view are skipped
                // but still counted; the loop stops at the bottom of the view or at the last line.
                for (; rowY < (screenHeight - textMargin - textMargin) && row < items.length; rowY += rowHeight) {  // draw text line by line
                    if (rowY + lineHeight >= 0) {
                        GameMidlet.drawString(graphics, items[row], itemOffsetX[row] + slideOffset, rowY);
                    }
                    row++;
                }
                graphics.translate(0, -textMargin);
                graphics.setClip(0, 0, screenWidth, screenHeight);

                if (state == kStateReady && scrollRange > 0) {
                    if (upHeld) {
                        // The target stays between -scrollRange (end of text) and 0 (top).
                        scrollTarget = Math.min(scrollTarget + scrollStep, 0);  // scroll up
                    }
                    if (downHeld) {
                        scrollTarget = Math.max(scrollTarget - scrollStep, -scrollRange);
                    }
                    // draw scroll arrows
                    if ((frameCounter & 7) > 3) {
                        if ((scrollTarget >> 5) < 0) {  // more text above
                            scrollArrows[0].drawFrame(graphics, 0, (screenWidth - scrollArrows[0].width) / 2, 3);
                        }
                        if (scrollTarget > -scrollRange) {  // more text below
                            scrollArrows[1].drawFrame(graphics, 0, (screenWidth - scrollArrows[0].width) / 2, screenHeight - 3 - scrollArrows[0].height);
                        }
                    }
                }
                
                break;

            case kScreenNewGame:
                graphics.translate(0, -2);
                images[1].drawFrame(graphics, 0, 0, 0);               // draw background image
                graphics.translate(0, 2);
                
                // Centres the whole block of lines vertically.
                int startY = (screenHeight - rowHeight * items.length) >> 1;  // center
                for (int idx = 0; idx < items.length; ++idx) {
                    GameMidlet.drawString(graphics, items[idx], itemOffsetX[idx], startY);
                    startY += rowHeight;
                }

                // blink flips on every call, so the footers show on every other frame.
                if (blink) {
                    GameMidlet.drawString(graphics, labels[0], 1, screenHeight - itemGap - 1);
                    GameMidlet.drawString(graphics, labels[1],
                            screenWidth - GameMidlet.drawString(null, labels[1], 0, 0) - 1, (screenHeight - itemGap - 1));
                }
                
                blink = !blink;
                
                break;
        }
    }
           
    public final void saveProgress() {
        // Restarts progress at level 1 and saves the settings.
        GameMidlet.currentLevel = 1;
        GameMidlet.saveSettings();
    }

    public final int getNextScreen() {
        return nextScreen;
    }
}
