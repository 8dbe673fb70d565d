/*
 * Runs a tile-map role-playing game on a 176x208 MIDP canvas. A thread in run repaints about every
 * 50 ms. Key handlers only record a keyAction or drawPhase code, and paint applies these to an
 * off-screen buffer through a switch on scene, then copies the buffer to the display. Nearly all
 * state is static and shared with GameRenderer, which paint asks to draw a frame whenever a scene
 * sets redrawFlag to 1. Maps are read from packed text resources into mapCells, where each int
 * packs a tile, a sprite kind and an NPC index. NPC texts run through drawTextBox as a small
 * command language that moves the player, changes flags, gold and party members, and opens menus,
 * and saveGame and loadGame keep the whole state in a single record-store record.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends Canvas implements Runnable {
    /**
     * Owning MIDlet. run ends the application through it, and drawStoryPanel takes its font from
     * it.
     */
    public RPG midlet;
    /**
     * Renderer built around this canvas in the constructor. paint calls its renderFrame whenever a
     * scene has set redrawFlag to 1, and several menu actions also call it directly.
     */
    public GameRenderer dialog;
    /**
     * When set, the next walking frame in scene 5 skips updateMovement once and then clears the
     * flag.
     */
    public static boolean suppressDraw;
    public boolean busy = false;
    /**
     * Once set, run shows one last frame, waits 3 s and destroys the MIDlet.
     */
    public boolean exitRequested = false;
    /**
     * Shared handle for the PeopleLib store. saveGame, loadGame and checkSaveSlot each open and
     * close it within one call.
     */
    public static RecordStore recordStore = null;
    /**
     * Pause in ms between frames in run. With 50, the loop repaints at most about 20 times a
     * second.
     */
    public static int sleepMs = 50;
    public static Random random;
    public Font plainFont;
    public Font boldFont;
    /**
     * Selects the branch of paint: 1 and 7 play frame scripts, 2 is the title, 3 the in-game menu
     * with unit panels, 4 the loading effect, 5 map walking, 6 the script text box, 8 the item
     * list, 9 to 13 option menus, and 14 paged text.
     */
    public static int scene;
    /**
     * Chooses which menu a "/" choice code opens in drawTextBox. The \1 to \6 script commands set
     * it to 9, 10 or 11, and the values 3 and 13 are also tested there.
     */
    public static int dialogKind;
    /**
     * Scene and event (nextEventCode) to enter after the loading scene 4. playIntroFrames sets
     * them to 5 and 60 before a world-map load.
     */
    public static int nextScene;
    /**
     * Holds 0, 1 or 2 and is written only through setFocusMode. Walking with focus 1 enables the
     * encounter timer and the panel key, and focus 0 lets processMenuAction act on menuAction.
     */
    public static int focusMode;
    /**
     * Chooses the cancel target that processMenuAction takes while focusMode is 0. Each menu that
     * opens sets the value its back step needs.
     */
    public static int menuAction = 0;
    /**
     * Sub-state within a scene, shared with GameRenderer. paint and the key guards test values
     * such as 61, 63, 64 and 65, and menus and the panel are refused during those.
     */
    public static int eventCode;
    public static int dialogEvent;
    public static int nextEventCode;
    /**
     * Fixed at 176x208 by the constructor. Every full-screen fill and clip uses these values.
     */
    public final int screenWidth;
    public final int screenHeight;
    /**
     * Set by setupMap. tilesPerRow is the upper bound for layer-1 values that are people-sheet
     * sprites; larger kinds mark event cells.
     */
    public static int tileSize;
    public static int tileCount;
    public static int tilesPerRow;
    public static int mapTileKinds = 9;
    /**
     * Tick at which each frame of the current frame script is drawn, plus one closing entry. That
     * entry is either an end tick to loop at, or -1 to play once.
     */
    public static int[] frameStarts = new int[2];
    /**
     * Image names and positions of the current frame script, filled by parseFrames.
     */
    public static String[] frameNames;
    public static int[] frameX;
    public static int[] frameY;
    /**
     * Current frame script text. An empty string stops playIntroFrames from drawing anything.
     */
    public static String scriptText;
    /**
     * Tick counter of the frame script, advanced once per playIntroFrames call.
     */
    public static int frameIndex;
    /**
     * x, y, width and height of the current option box. parseDialogOptions and drawMenuBox
     * overwrite it, and option offsets are relative to its corner.
     */
    public static int[] boxRect = new int[4];
    /**
     * Title read from the first field of a dialog spec. It is empty for specs that begin with '#'.
     */
    public static String dialogTitle = "";
    /**
     * When set, drawDialogOptions frames the box with drawFrameBox.
     */
    public static boolean showBox;
    /**
     * Current dialog spec. An empty string means no option box, which scenes 11 and 13 treat as a
     * request to hand over to the renderer.
     */
    public static String dialogText;
    /**
     * Labels of the current option box. optionX and optionY hold matching offsets, and all three
     * have length optionCount.
     */
    public static String[] optionLabels;
    public static int[] optionX;
    public static int[] optionY;
    /**
     * Index of the highlighted option. handleCursorKeys wraps it within 0 to optionCount - 1, and
     * drawDialogOptions resets it to 0 when it is out of range.
     */
    public static int selectedOption;
    public static int savedOption;
    public static int optionCount;
    /**
     * Effect that drawEffect shows in the loading scene: 6 and 7 darken the screen, 8 flashes a
     * face.
     */
    public static int loadPhase;
    /**
     * Frame counter of drawEffect. paint hands the loading scene to the renderer on a frame where
     * it is 0.
     */
    public static int effectTimer;
    /**
     * The three lines of the text box, each up to 9 characters. drawTextBox fills them and
     * drawTextPanel draws them.
     */
    public static String[] logLines = new String[3];
    /**
     * Frames that drawTextPanel has spent on the current page. It is reset when scene 7 hands over
     * to the renderer.
     */
    public static int textTicks;
    /**
     * Line of logLines being filled. drawTextPanel clamps it to 2 before drawing.
     */
    public static int lineIndex;
    /**
     * Characters gathered for the current line. spendGold also puts its shortfall message here.
     */
    public static String pendingText;
    /**
     * Set when drawTextBox has opened a choice menu. drawTextPanel clears it during event 80.
     */
    public static boolean awaitingChoice;
    /**
     * Set when drawTextBox stopped at the end of a page or at the end of the text.
     */
    public static boolean pageBreak;
    /**
     * Script text being shown and the read position inside it. drawTextBox and every command
     * reader it calls advance scriptPos past the characters they consume.
     */
    public static String scriptBody = "";
    public static int scriptPos = 0;
    /**
     * subState records why drawTextBox stopped. prevState keeps the value it had before the last
     * command.
     */
    public static int prevState;
    public static int subState;
    /**
     * Set by startBattle together with pendingScript and pendingPos. paint resumes that script in
     * the text scene once transitionReady is also true.
     */
    public static boolean gotoPending;
    /**
     * While clear, drawDialogOptions draws the battle menu over bannerImage.
     */
    public static boolean choiceSeen;
    public static boolean transitionReady;
    public static String pendingScript;
    public static int pendingPos;
    public long lastTime;
    /**
     * Text before and after the \c marker, set by splitCue. The head gets \z appended so it ends
     * on its own.
     */
    public static String scriptHead;
    public static String scriptTail;
    /**
     * Shared cursor for readToken and its helpers. Each parse resets it at the start, so two
     * parses must not interleave.
     */
    public static int readCursor;
    public static int reserved = 0;
    /**
     * -1 before any map is loaded. Map 0 is the world map, which is held as a 43x43 window.
     */
    public static int mapId = -1;
    /**
     * Map left by the last \M or \W command. loadMap picks new music only when this is 0.
     */
    public static int prevMapId = -1;
    /**
     * Backdrop and player sheet names chosen by setupMap and saved with the game.
     */
    public static String mapBackdrop;
    public static String playerSprite;
    public static boolean redrawNeeded = true;
    /**
     * World-map coordinates of the window's top-left cell. loadBigMap sets them, and saveGame adds
     * them to the player position.
     */
    public static int offsetX;
    public static int offsetY;
    /**
     * Map cells indexed as [x][y], each packing tile, sprite kind and NPC index as getCellValue
     * reads them.
     */
    public static int[][] mapCells;
    /**
     * Build-sheet code for each tile number; the constructor fills the table.
     */
    public int[] tileCodes;
    /**
     * Tile images from build.bin (27 slots) and people images from people.bin (11 slots).
     * releaseMapImages empties them, and drawing reloads the whole pack when a needed slot is
     * null.
     */
    public Image[] buildImages;
    public Image[] peopleImages;
    /**
     * Size of mapCells; 43x43 on the world map.
     */
    public static int mapWidth;
    public static int mapHeight;
    /**
     * Exit type set by the \k command. Values 1 and 2 make playIntroFrames replay the script three
     * times and then load the world map.
     */
    public static int exitKind;
    public static int spareAu = 0;
    public static int spareAl = 0;
    /**
     * Frames into the current step, 0 or 1, because updateMovement commits the step when it
     * reaches 2. Menus and the panel key are refused while it is non-zero.
     */
    public static int moveDelay;
    /**
     * Pixel offset of the step in progress, 10 px per frame, set by updateMovement.
     */
    public static int offsetDx;
    public static int offsetDy;
    /**
     * Direction of the step in progress, using the same codes as facing, or 0 when no step is
     * under way.
     */
    public static int moveDir;
    /**
     * True from tryMove until updateMovement commits the step. tryMove ignores keys while it is
     * set.
     */
    public static boolean moving;
    /**
     * Raised when a step ends on an event cell. Scene 5 then handles it over two frames.
     */
    public static boolean encounterPending = false;
    public Font defaultFont;
    /**
     * A value of 1 asks paint to call dialog.renderFrame this frame. The scene sets it back to 0
     * when it does.
     */
    public static int redrawFlag;
    /**
     * Last key as an action code: 0 up, 1 down, 2 left, 3 right, 4 fire, 5 star, 9 pound, 6 none.
     * Consumers reset it to 6.
     */
    public static int keyAction;
    /**
     * 6 is normal, 7 a queued menu request, 8 a queued panel request. paint runs processMenuAction
     * for 7 and drawPanel for 8.
     */
    public static int drawPhase;
    /**
     * While a door script holds it, scene 7 does not hand over to the renderer.
     */
    public static boolean waitingFlag;
    /**
     * Player cell in mapCells coordinates. On the world map this is a position inside the window,
     * not in the world.
     */
    public static int playerX;
    public static int playerY;
    /**
     * 1 is up (y - 1), -1 down (y + 1), 2 left (x - 1) and -2 right (x + 1), as used by
     * updateMovement and by every neighbour lookup.
     */
    public static int facing;
    /**
     * Persistent NPC states in the 41 slots chosen by mapFlagIndex. Values 0 to 9 become the NPC's
     * text line, -1 means removed, and loadMap turns -2 and -3 into 10 and 20 and strips those
     * offsets. Slot 40 is shared by every untracked NPC.
     */
    public static int[] flagStates = new int[41];
    /**
     * Up to 10 script texts per NPC of the loaded map. describeCell picks one by the NPC's
     * tileStates value.
     */
    public static String[][] tileTexts;
    /**
     * Behaviour per NPC as drawMapTiles reads it: 0 and 2 wander, 1 stands still, and other values
     * only turn. Off the world map, kind 2 needs a flag of 20 or more to be shown.
     */
    public static int[] tileKinds;
    /**
     * Per NPC: the direction of its current wander step, or its random facing for turning kinds. 0
     * means idle.
     */
    public static int[] animPhase;
    /**
     * Per NPC: frames into its wander step. The step is committed at 2.
     */
    public static int[] animCounter;
    /**
     * Per NPC on the loaded map: the text line index, -1 when removed, or -4 as the marker
     * isEventCell looks for.
     */
    public static int[] tileStates;
    /**
     * Walk-cycle tick from 0 to 7. drawSprite uses tick / 4 to pick one of two frames.
     */
    public static int animTick;
    /**
     * Index 0 is gold and 1 to 11 are items, matching the playerStats indices.
     */
    public static String[] itemNames = {"金", "血色十字弩", "火药弹", "银质弓箭", "暗器小刀", "美味蘑菇", "小型绷带", "强力绷带",
                                        "小治疗石", "大治疗石", "法力药剂", "魔法石"};
    /**
     * [0] is gold counted in copper, and [1] to [11] are item counts matching itemNames.
     */
    public static int[] playerStats = new int[12];
    /**
     * Result of checkSaveSlot: 2 when a save exists, 0 otherwise. The title menu skips option 1
     * while it is 0 or 1.
     */
    public static int saveState = 0;
    public static boolean hasSave = true;
    /**
     * Key item from 0 to 3 shown by drawKeyItem, where 0 means none. It is set by the \B command
     * and saved as a short.
     */
    public static int itemIndex;
    /**
     * Three two-character entries set by the \r command.
     */
    public static String[] rewardTexts = new String[3];
    /**
     * Maps each row of the last unit menu to its unitStats row. -1 marks cleared slots.
     */
    public static int[] slotIndices = new int[10];
    public static int headIndex;
    public static int spareP;
    /**
     * Per unit: [0] present (0 or 1), [1] a single-digit flag, [2] life, [3] magic, and [4] and
     * [5], which start equal to [2] and [3]. Rows 0-4 are checked by noPartyAlive; rows 5-9 are
     * listed by buildDragonMenu.
     */
    public static int[][] unitStats = {{1, 1, 300, 0, 300, 0}, {0, 0, 280, 0, 280, 0}, {0, 0, 250, 0, 250, 0}, {0, 0, 300, 340, 300, 340}, {0, 0, 230, 0, 230, 0}, {0, 0, 690, 620, 690, 620}, {0, 0, 720, 600, 720, 600}, {0, 0, 760, 550, 760, 550}, {0, 0, 800, 640, 800, 640}, {0, 0, 750, 590, 750, 590}};
    /**
     * Starting values that initGame and resetGame copy into unitStats. This array itself is never
     * written.
     */
    public static int[][] defaultUnitStats = {{1, 1, 300, 0, 300, 0}, {0, 0, 280, 0, 280, 0}, {0, 0, 250, 0, 250, 0}, {0, 0, 300, 340, 300, 340}, {0, 0, 230, 0, 230, 0}, {0, 0, 690, 620, 690, 620}, {0, 0, 720, 600, 720, 600}, {0, 0, 760, 550, 760, 550}, {0, 0, 800, 640, 800, 640}, {0, 0, 750, 590, 750, 590}};
    /**
     * Number of rows in the last unit menu built.
     */
    public static int slotCount = 0;
    public static int resetFlag = 0;
    /**
     * Dialog specs in parseDialogOptions format. setDialogText restores a remembered selection for
     * the quantity and shop prompts.
     */
    public String yesNoPrompt;
    public String quantityPrompt;
    public String shopPrompt;
    public String magicShopPrompt;
    /**
     * 0 selects shopPrompt and the enemy body image. 1 selects the magic shop prompt and
     * headIndex's face.
     */
    public static int shopKind;
    public static int subMode;
    public static boolean scriptLoaded = true;
    /**
     * True while drawMapView runs. The menu and panel keys are refused during that time.
     */
    public static boolean inDrawMap = false;
    public static boolean inRender = false;
    /**
     * Active member of each gate pair (see switchGatePair).
     */
    public static int switchA = 12;
    /**
     * switchB alternates between 14 and 15, switchC between 13 and 17, and switchD between 16 and
     * 18.
     */
    public static int switchB = 14;
    public static int switchC = 13;
    public static int switchD = 16;
    /**
     * Toggled to split work over two frames. While it is set, menus and the panel are refused, and
     * scenes either show a wait box or skip input.
     */
    public static boolean saving = false;
    public static int spareI4;
    /**
     * Remembered selections. setDialogText starts shop prompts at startFace, the quantity prompt
     * at friendIndex, and unit pick prompts at chosenFriend.
     */
    public static int startFace = 0;
    public static int friendIndex = 0;
    public static int chosenFriend = 0;
    public static int spareS;
    public static int spareW;
    /**
     * Current price level, 0 to 6. loadMap sets it from the map number and calcPrice reads it.
     */
    public static int levelIndex = 0;
    public static int[] saleLevels = {0, 1, 2, 3};
    /**
     * Walking time in ms until the next timed event: 200000 or 300000.
     */
    public static int nextEncounter;
    /**
     * When set, the encounter timer restarts on the next walking frame.
     */
    public static boolean needsTimerInit;
    /**
     * Price multiplier, in tenths, for each of the seven levels. randomizeSetup reshuffles it and
     * the save keeps it.
     */
    public static int[] levelRates = {3, 2, 6, 7, 9, 8, 8};
    public static int demandLevel;
    public static int optionChoice;
    public static int price;
    public static int quantity;
    public static int damage;
    public static int dragonIndex;
    public static int enemyMaxHp;
    public static int retreatCount;
    /**
     * Steps left before a random encounter on the world map or a dungeon map.
     */
    public static int encounterSteps = 0;
    /**
     * Current enemy: race 0 to 4 (randomFace), life (randomHp) and element 0 to 3 (randomElement).
     * rollEncounter or startBattle sets them.
     */
    public static int randomFace;
    public static int randomHp;
    public static int randomElement;
    public static int spareAm;
    public static int spareR;
    public static int spawnCount = 0;
    /**
     * Start time of the encounter timer in ms, cut down to an int.
     */
    public static int encounterBase;
    public static String zeroText;
    public static int gameTurns;
    public static boolean saveLock;
    public static boolean mapSeen;
    /**
     * Saved as a short, so only its low 16 bits are kept.
     */
    public static int gameFlags;
    /**
     * Toggled by the star key. playMusic still records the requested track while it is off.
     */
    public static boolean soundEnabled = true;
    /**
     * Current player. currentMidi is the id last asked of playMusic, and stopMusic sets it to -1.
     */
    public Player midiPlayer;
    public VolumeControl volumeControl;
    public int currentMidi;
    public Image[] headImages;
    public Image[] bodyImages;
    public Image[] frameImages;
    /**
     * When set, the next walking frame redraws the whole visible map once.
     */
    public boolean pendingRedraw;
    /**
     * menuOpen shows a story page. menuCursor picks the page and wraps between 0 and
     * menuCursorMax.
     */
    public boolean menuOpen;
    public int menuRow;
    public int menuCursor;
    public int menuCursorMax;
    public String pendingCode;
    /**
     * First item shown by drawItemList, from 0 to 6, so the five rows cover items 1-5 up to items
     * 7-11.
     */
    public int pageStart;
    /**
     * Corner art drawn at each corner of the text box.
     */
    public Image dialogFrame;
    public static int partyChoice;
    /**
     * True while the minimap is shown. The next key or menu request redraws the map.
     */
    public boolean hintShown;
    public int panelX;
    /**
     * Counts exit-script replays in playIntroFrames.
     */
    public int panelStep;
    /**
     * titleFrame cycles 0 to 8 over three title images. titleTick cycles 0 to 5 for the arrow
     * animation.
     */
    public int titleFrame;
    public Image[] titleImages;
    public Image[] menuImages;
    public Image bannerImage;
    /**
     * Slide position of the head panel, 0 to 5. At 5 it is in place, and panels are redrawn only
     * when the selection changes.
     */
    public int headSlideStep;
    public Image headPanelImage;
    public Graphics headPanelGraphics;
    /**
     * Opening state of the text box, 0 to 5. At 0 the box image is rebuilt, and each drawMenuBox
     * call opens it one step further.
     */
    public int panelState;
    /**
     * Cached text box image, rebuilt when panelState is 0.
     */
    public Image boxImage;
    public Graphics boxGraphics;
    public int titleTick;
    /**
     * Keeps run looping; the constructor sets it to true.
     */
    public boolean running;
    /**
     * Off-screen buffer that every draw call targets. paint copies it to the display at the end of
     * each frame.
     */
    public Image backBuffer;
    public Graphics backGraphics;

    /**
     * Sets up the back buffer and a fresh game: loads the logo frame script, shuffles prices, and
     * resets stats, unit rows and flags. It must run after the constructor has set screenWidth,
     * screenHeight and the image arrays, because the buffer is sized from the former and
     * loadScript empties the latter.
     */
    public void initGame() {
        backBuffer = Image.createImage(screenWidth, screenHeight);
        backGraphics = backBuffer.getGraphics();
        this.suppressDraw = false;
        this.defaultFont = Font.getDefaultFont();
        this.saveLock = false;
        this.gameFlags = 0;
        this.gameTurns = 0;
        this.zeroText = "0";
        // checkSaveSlot returns 2 when the store holds exactly one record, and 0 otherwise.
        this.saveState = checkSaveSlot("PeopleLib");
        if (saveState == 1) hasSave = false;
        scene = 1;
        eventCode = 10;
        gotoPending = false;
        choiceSeen = false;
        transitionReady = false;
        scriptBody = "";
        pendingScript = "";
        scriptPos = 0;
        pendingPos = 0;
        setFocusMode(2);
        keyAction = 6;
        drawPhase = 6;
        subMode = 0;
        this.waitingFlag = false;
        facing = 1;
        resetFlag = 0;
        // parseFrames reads this as three frames (logo.bin, logo2.png, logo3.png) at x 35, 10, 35
        // and y 64, 50, 56, drawn from ticks 0, 20 and 80. The trailing -1 makes playIntroFrames
        // end the script 20 ticks after the last start instead of looping.
        scriptText = "3#logo.bin#logo2.png#logo3.png#:35#10#35#:64#50#56#:0#20#80#-1#";
        loadScript(this.scriptText);
        loadPhase = 0;
        selectedOption = 0;
        optionCount = 0;
        redrawFlag = 0;
        this.awaitingChoice = false;

        // The generator must exist before randomizeSetup, which draws from it.
        random = new Random();
        this.needsTimerInit = true;
        randomizeSetup();
        // Every item count starts at 10. The lines below then set item 1 to 50 and items 2 to 4 to
        // 0.
        for (int slot = 0; slot < 12; slot++) playerStats[slot] = 10;

        playerStats[1] = 50;
        playerStats[2] = 0;
        playerStats[3] = 0;
        playerStats[4] = 0;

        // Gold is kept in copper, so 50000 appears in drawGoldPanel as 5 gold, 0 silver and 0
        // copper.
        playerStats[0] = 50000;

        for (int slot = 0; slot < 3; slot++) rewardTexts[slot] = "";
        // Rows are copied element by element, so unitStats keeps its own arrays and later play
        // never alters defaultUnitStats.
        for (int unit = 0; unit < 10; unit++)
          for (int stat = 0; stat < 6; stat++) unitStats[unit][stat] = defaultUnitStats[unit][stat];
        for (int flag = 0; flag < 41; flag++) flagStates[flag] = 0;

        try {
            // A load failure is ignored, and dialogFrame keeps its previous value.
            dialogFrame = Image.createImage("/dialog.png");
        } catch (Exception e2) {
        }
        // 0 makes drawKeyItem draw nothing.
        itemIndex = 0;
    }

    /**
     * Restores the same play state as initGame for a restart. It keeps the back buffer, the
     * current frame script, the price rates, the random generator, rewardTexts, itemIndex and
     * saveState.
     */
    public void resetGame() {
        this.saveLock = false;
        this.gameFlags = 0;
        this.gotoPending = false;
        this.choiceSeen = false;
        this.transitionReady = false;
        this.scriptBody = "";
        this.pendingScript = "";
        this.scriptPos = 0;
        this.pendingPos = 0;
        this.setFocusMode(2);
        this.keyAction = 6;
        this.drawPhase = 6;
        this.subMode = 0;
        this.waitingFlag = false;
        this.facing = 1;
        this.resetFlag = 0;
        this.selectedOption = 0;
        this.optionCount = 0;
        this.redrawFlag = 0;
        // Restarts the encounter timer on the next walking frame.
        this.needsTimerInit = true;
        this.awaitingChoice = false;

        for (int slot = 0; slot < 12; slot++) playerStats[slot] = 10;

        playerStats[1] = 50;
        playerStats[2] = 0;
        playerStats[3] = 0;
        playerStats[4] = 0;

        playerStats[0] = 50000;

        for (int unit = 0; unit < 10; unit++)
          for (int stat = 0; stat < 6; stat++) unitStats[unit][stat] = defaultUnitStats[unit][stat];
        for (int flag = 0; flag < 41; flag++) flagStates[flag] = 0;
    }

    /**
     * Serializes the game into record 1 of the PeopleLib store. The field order here must match
     * loadGame exactly, because the record carries no tags. Any exception is caught and dropped.
     */
    public void saveGame(Graphics gc) {

        String presentCodes = "";
        String secondCodes = "";
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);

        // Units 1 to 9 store their present and second values as one digit each, so each string has
        // exactly 9 characters, e.g. "100100000". Unit 0's two values are not saved, and values
        // outside 0-9 would not read back as single digits.
        for (int unit = 1; unit < 10; unit++) {
            presentCodes = presentCodes + unitStats[unit][0];
            secondCodes = secondCodes + unitStats[unit][1];
        }

        int savedMap = mapId;
        int saveX = playerX;
        int saveY = playerY;
        // On the world map, playerX and playerY are window coordinates, so the window offset is
        // added to store world coordinates. For example, offset (39, 117) with window position
        // (21, 33) saves (60, 150).
        if (savedMap == 0) {
            saveX = saveX + offsetX;
            saveY = saveY + offsetY;
        }
        try {
            out.writeInt(saveX);
            out.writeInt(saveY);
            out.writeInt(facing);
            out.writeInt(savedMap);
            out.writeUTF(mapBackdrop);
            out.writeUTF(playerSprite);
            for (int slot = 0; slot <= 11; slot++) {
                out.writeInt(playerStats[slot]);
            }
            out.writeUTF(presentCodes);
            out.writeUTF(secondCodes);
            // Written as a short, so only the low 16 bits of gameFlags are stored.
            out.writeShort(gameFlags);

            // Each of the four stat columns is written as its own block of 10 ints, starting with
            // column 2 (life).
            for (int unit = 0; unit < 10; unit++) {
                out.writeInt(unitStats[unit][2]);

            }

            for (int unit = 0; unit < 10; unit++) {
                out.writeInt(unitStats[unit][3]);

            }

            for (int unit = 0; unit < 10; unit++) {
                out.writeInt(unitStats[unit][4]);

            }

            for (int unit = 0; unit < 10; unit++) {
                out.writeInt(unitStats[unit][5]);

            }

            out.writeShort(itemIndex);

            // All seven rates are stored, so loadGame can rebuild saleLevels from them.
            for (int level = 0; level < levelRates.length; level++) {
                out.writeInt(levelRates[level]);
            }

            out.writeInt(this.levelIndex);
            // Only non-zero flags are stored, as a count followed by (index, value) short pairs.
            // For example, flags 3 = 10 and 17 = -1 are written as 2, 3, 10, 17, -1.
            int count = 0;
            for (int flag = 0; flag < 41; flag++) {
                if (flagStates[flag] != 0) count++;
            }

            out.writeShort(count);

            for (int flag = 0; flag < 41; flag++) {
                if (flagStates[flag] != 0) {
                    out.writeShort(flag);
                    out.writeShort(flagStates[flag]);
                }
            }

            // The first save adds record 1, and later saves overwrite record 1, so the store keeps
            // the single record that checkSaveSlot looks for.
            byte[] data = bytes.toByteArray();
            recordStore = RecordStore.openRecordStore("PeopleLib", true);
            if (recordStore.getNumRecords() == 0)
                recordStore.addRecord(data, 0, data.length);
            else
                recordStore.setRecord(1, data, 0, data.length);
            recordStore.closeRecordStore();
            recordStore = null;
        } catch (Exception e) {
        }
    }

    /**
     * Reads the record written by saveGame back into the static state in the same order. It stops
     * without reading when the store is empty. An exception stops reading part-way, and fields
     * already read keep their new values.
     */
    public void loadGame(Graphics gc) {

        String presentCodes = "";
        String secondCodes = "";

        try {
            recordStore = RecordStore.openRecordStore("PeopleLib", false);
            if (recordStore.getNumRecords() == 0) return;

            byte[] bytes = recordStore.getRecord(1);
            ByteArrayInputStream bytesIn = new ByteArrayInputStream(bytes);
            DataInputStream dataIn = new DataInputStream(bytesIn);
            // For map 0 these are the world coordinates that saveGame stored, not window
            // coordinates.
            playerX = dataIn.readInt();
            playerY = dataIn.readInt();
            facing = dataIn.readInt();
            mapId = dataIn.readInt();
            mapBackdrop = dataIn.readUTF();
            playerSprite = dataIn.readUTF();

            for (int slot = 0; slot <= 11; slot++) {
                playerStats[slot] = dataIn.readInt();
            }

            String presentText = dataIn.readUTF();
            String secondText = dataIn.readUTF();

            // Character unit - 1 of each string holds that unit's digit. For example, "100100000"
            // marks units 1 and 4 as present.
            for (int unit = 1; unit < 10; unit++) {
                unitStats[unit][0] = Integer.parseInt(presentText.substring(unit - 1, unit));
                unitStats[unit][1] = Integer.parseInt(secondText.substring(unit - 1, unit));
            }

            gameFlags = dataIn.readShort();

            for (int unit = 0; unit < 10; unit++) {
                unitStats[unit][2] = dataIn.readInt();
            }

            for (int unit = 0; unit < 10; unit++) {
                unitStats[unit][3] = dataIn.readInt();
            }

            for (int unit = 0; unit < 10; unit++) {
                unitStats[unit][4] = dataIn.readInt();
            }

            for (int unit = 0; unit < 10; unit++) {
                unitStats[unit][5] = dataIn.readInt();
            }

            itemIndex = dataIn.readShort();

            // saleLevels is rebuilt from the loaded rates, taking in order each level whose rate
            // is below 5. randomizeSetup gives exactly two levels a rate of 2-4, so two entries
            // are filled; saleLevels has room for four.
            int saleCount = 0;
            for (int level = 0; level < levelRates.length; level++) {
                levelRates[level] = dataIn.readInt();
                if (levelRates[level] < 5) {
                    saleLevels[saleCount] = level;
                    saleCount++;
                }
            }

            levelIndex = dataIn.readInt();

            // Only the listed indices are written, and the other flags are not cleared first, so
            // they keep their current values.
            short flagCount = dataIn.readShort();
            for (int flag = 0; flag < flagCount; flag++) {
                short flagIndex = dataIn.readShort();
                flagStates[flagIndex] = dataIn.readShort();
            }

            recordStore.closeRecordStore();
            recordStore = null;
        } catch (Exception e) {
        }
    }

    /**
     * Drops frame, face and map data so the garbage collector can reclaim it. Scope 1 also empties
     * the tile and people image arrays. Head, body and sheet images reload on demand, but mapCells
     * and the NPC tables must be rebuilt by loadMap or loadBigMap before any map drawing.
     */
    public void releaseImages(int scope) {
        if (scope == 1) {
            for (int idx = 0; idx < 27; idx++) {
                this.buildImages[idx] = null;
            }
            for (int idx = 0; idx < 11; idx++) {
                this.peopleImages[idx] = null;
            }
        }
        frameNames = null;
        frameX = null;
        frameY = null;
        this.frameImages = null;
        this.bodyImages = null;
        this.headImages = null;
        mapCells = null;
        tileTexts = null;
        tileKinds = null;
        System.gc();
    }

    /**
     * Queues a menu request (drawPhase 7) instead of acting inside the key event, so
     * processMenuAction runs from paint and draws into the back buffer.
     */
    public void queueMenu() {//弹出菜单

        // With the minimap shown, the request is always queued so the next paint can close it.
        if (this.hintShown) {
            this.drawPhase = 7;
            this.keyAction = 6;
            return;
        }

        // Otherwise it is refused during a map redraw or a save, in scenes 4, 5 and 6, in scene 7
        // unless subState is 2, and during events 61, 64 and 65.
        if (!this.inDrawMap && !this.saving && scene != 6 && (scene != 7 || this.subState == 2) &&
                scene != 4 && scene != 5 && eventCode != 61 && eventCode != 64 && eventCode != 65) {
            this.drawPhase = 7;
            this.keyAction = 6;
        }
    }

    /**
     * Handles a queued menu request. A shown minimap or an open story page is closed first.
     * Otherwise, while focusMode is 0, menuAction picks where the cancel key leads, and each case
     * checks the current scene and event before switching and asking the renderer to draw. The
     * method resets drawPhase to 6 at the end, and also on the minimap return and in scene 3.
     */
    public void processMenuAction(Graphics gc) {

        if (this.inDrawMap || this.saving || scene == 6 || (scene == 7 && this.subState != 2) || scene == 4 ||
                eventCode == 61 || eventCode == 64 || eventCode == 65) {
            return;
        }
        if (this.hintShown) {
            this.hintShown = false;
            drawMapWithCursor(gc);
            this.drawPhase = 6;
            redrawFlag = 0;
            return;
        }
        // In scene 2, closing a story page returns before drawPhase is reset, so the next paint
        // passes through this method again with menuOpen now false.
        if (scene == 2 && this.menuOpen) {
            this.menuCursor = 0;
            this.menuOpen = false;
            return;
        }
        if (scene == 3 && this.menuOpen) {
            this.menuCursor = 0;
            this.menuOpen = false;
            drawPhase = 6;
            redrawFlag = 0;
        }
        if (focusMode == 0) {
            switch (menuAction) {
                case 0:
                    // Back to walking. Focus 1 enables the encounter timer and the panel key
                    // again.
                    setFocusMode(1);
                    eventCode = 60;
                    scene = 5;
                    break;

                case 1:
                    // Returns the in-game menu to event 110 with option 0 selected. menuAction
                    // becomes 8, so the next cancel goes one level further back.
                    if (scene == 3 || (scene == 7 && subState == 2)) {
                        menuAction = 8;
                        scene = 3;
                        eventCode = 110;
                        selectedOption = 0;
                        dialog.renderFrame(gc);
                    }
                    break;

                case 2:
                    // From events 113 and 114, goes back to event 110 with option 1 selected. The
                    // next cancel also goes to the main menu.
                    if (scene == 3 && (eventCode == 113 || eventCode == 114)) {
                        menuAction = 8;
                        scene = 3;
                        eventCode = 110;
                        selectedOption = 1;
                        dialog.renderFrame(gc);
                    }
                    break;

                case 4:
                    // Returns to event 108 in scene 9 with option 1 selected.
                    if (scene == 9 || scene == 10 || (scene == 7 && subState == 2)) {
                        menuAction = 0;
                        scene = 9;
                        eventCode = 108;
                        selectedOption = 1;
                        dialog.renderFrame(gc);
                    }
                    break;

                case 5:
                    if (scene == 11 && eventCode == 130) {
                        menuAction = 0;
                        scene = 11;
                        eventCode = 130;
                        selectedOption = 1;
                        dialog.renderFrame(gc);
                    }
                    break;

                case 6:
                    if (scene == 13 && eventCode == 32) {
                        menuAction = 0;
                        setFocusMode(2);
                        // Restarts the text scene on a one-line script that ends in the /A choice,
                        // so the choice menu of the current dialogKind opens again.
                        scriptBody = "怎么做？/A\\z";
                        scriptText = "";
                        lineIndex = 0;
                        scriptPos = 0;
                        subState = 2;
                        eventCode = 70;
                        scene = 6;
                    }
                    break;

                case 7:
                    // From events 37 or 40 in scene 13, goes back to event 38 with option 1
                    // selected.
                    if (scene == 13 && (eventCode == 37 || eventCode == 40)) {
                        menuAction = 0;
                        setFocusMode(2);
                        scene = 13;
                        eventCode = 38;
                        selectedOption = 1;
                        dialog.renderFrame(gc);
                    }
                    break;

                case 8:
                    // Back to the main menu (event 101) with option 3 highlighted. menuAction 0
                    // then leads back to walking.
                    if (scene == 3) {
                        menuAction = 0;
                        scene = 3;
                        eventCode = 101;
                        selectedOption = 3;
                        dialog.renderFrame(gc);
                    }
                    break;

                case 9:
                    // Leaves scene 3 or 8 for event 66 on the map.
                    if (scene == 3 || scene == 8) {
                        menuAction = 0;
                        scene = 5;
                        eventCode = 66;
                        dialog.renderFrame(gc);
                    }
                    break;
                default:
                    break;
            }
        }

        this.drawPhase = 6;
        redrawFlag = 0;
    }

    /**
     * Queues the panel key (drawPhase 8) for paint. It is refused while a map redraw, a save or a
     * step is in progress, in scenes 4, 6 and 7, and during events 61, 64 and 65.
     */
    public void queuePanel() {
        if (this.inDrawMap || this.saving || moveDelay != 0) return;
        if (scene == 6 || scene == 7 || scene == 4) return;
        if (eventCode == 61 || eventCode == 64 || eventCode == 65) return;
        drawPhase = 8;
        keyAction = 6;
    }

    /**
     * Acts on a queued panel key. It closes the minimap, asks scenes 2 and 3 for a renderer frame,
     * and, while the player stands still on the map with focus 1, opens event 66 with focus 0 and
     * menuAction 0, so a later cancel returns to walking through processMenuAction case 0.
     */
    public void drawPanel(Graphics gc) {
        if (this.inDrawMap || this.saving || moveDelay != 0) return;
        if (scene == 6 || scene == 7 || scene == 4) return;
        if (eventCode == 61 || eventCode == 64 || eventCode == 65) return;
        if (this.hintShown) {
            this.hintShown = false;
            drawMapWithCursor(gc);
            this.drawPhase = 6;
            redrawFlag = 0;
            return;
        }
        if (scene == 2) {
            if (this.menuOpen) return;
            this.drawPhase = 6;
            redrawFlag = 1;
            return;
        }
        if (scene == 3) {
            redrawFlag = 1;
            this.drawPhase = 6;
            return;
        }
        redrawFlag = 0;
        if (!this.moving && this.keyAction == 6 && focusMode == 1 && scene == 5) {
            scene = 5;
            eventCode = 66;
            redrawFlag = 1;
            setFocusMode(0);
            menuAction = 0;
            this.drawPhase = 6;
            return;
        }
    }

    /**
     * Stores the mode only when it differs. 1 is used while walking, 2 during scripts, loading and
     * saves, and 0 when a menu opens, usually together with a menuAction value.
     */
    public void setFocusMode(int value) {
        if (focusMode == value) return;
        focusMode = value;
    }

    /**
     * Fixes the screen at 176x208 and sets up the fonts, tile code table, prompt specs and image
     * arrays. It then builds the renderer and calls initGame last, because initGame uses the
     * screen size and the image arrays set here.
     */
    public GameCanvas(RPG midlet) {
        this.plainFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        // boldFont is the small plain monospace face, and nearly all menu and panel text is drawn
        // with it.
        this.boldFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);

        this.screenWidth = 176;
        this.screenHeight = 208;
        this.lastTime = 0;

        // Indexed by layer-0 tile number. drawTile uses code / 100 - 1 as the build.bin image and
        // code % 100 as a 20 px column within it. For example, tile 6 is code 501: image 4, column
        // 1, drawn at x - 20. A code of 0 gives image -1, and drawTile catches the resulting
        // exception, so such tiles draw nothing.
        this.tileCodes = new int[]{0, 100, 200, 300, 400, 500, 501, 502, 503, 504, 505, 506, 507, 2200, 2201, 2202,
                2203, 2204, 2205, 2206, 2207, 1400, 2005, 800, 801, 802, 803, 804, 805, 700, 701, 2000, 2001, 1401,
                1700, 2002, 2003, 2004, 2006, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1600, 1601,
                1602, 1603, 1604, 1605, 1606, 1607, 1608, 1609, 1500, 1501, 1502, 1503, 1504, 1505, 2705, 2007, 2008,
                2009, 2106, 2108, 600, 601, 2104, 2706, 2105, 2106, 2107, 2009, 2109, 1506, 1507, 1508, 1509, 1807, 1808,
                1908, 2707, 1702, 0, 2500, 2700, 2701, 2101, 2704, 2102, 1900, 1901, 1000, 1001, 1100, 1101, 1200, 902,
                903, 904, 905, 906, 907, 2300, 2702, 2703, 2100, 1903, 1909, 1800, 1801, 1201, 1905, 1906, 2600, 1904,
                2301, 2302, 2303, 2304, 2305, 2306, 2307, 2308, 2309, 2708, 2709, 1902, 1907, 1701, 2400, 2401, 2402,
                2403, 2404, 2405, 2406, 2407, 1300, 1301, 1302, 1303, 1100, 900, 901, 908, 909, 2408, 2409, 1802, 1803,
                1804, 1805, 1806};
        this.buildImages = new Image[27];// 地图图片
        this.peopleImages = new Image[11];// 人物图片
        // parseDialogOptions reads this as an empty title, a box at (31, 178) sized 108x12, and
        // two labels at x 30 and 70, both at y 0.
        this.yesNoPrompt = "#31#178#108#12#:2#是 #否 #:30#70#0#0#";
        // Four quantity options at x 11, 36, 61 and 86 in one row. setDialogText starts it at
        // friendIndex.
        this.quantityPrompt = "#30#178#108#12#:4#10#30#50#100#:11#36#61#86#0#0#0#0#";
        // Five shop items in a column at y 4, 23, 42, 61 and 80, each 19 px apart.
        this.shopPrompt = "#2#2#78#100#:5#美味蘑菇#小型绷带#强力绷带#小治疗石#大治疗石#:6#6#6#6#6#4#23#42#61#80#";
        this.magicShopPrompt = "#20#173#134#23#:2#法力药剂#魔法石#:5#74#4#4#";
        this.headImages = new Image[10];//头像
        this.pendingRedraw = false;
        this.menuOpen = false;//菜单是否打开
        this.menuRow = 0;
        this.menuCursor = 0;
        this.menuCursorMax = 0;
        this.pageStart = 0;
        this.hintShown = false;
        this.panelX = 0;
        this.panelStep = 0;
        this.titleFrame = 0;
        this.titleImages = new Image[3];
        this.menuImages = new Image[8];// 菜单图片
        this.headSlideStep = 0;
        // 5 means the text box starts fully open.
        this.panelState = 5;// 面板状态
        this.titleTick = 0;

        this.running = true;
        // Full-screen mode lets the fixed 176x208 layout use the whole display.
        setFullScreenMode(true);

        this.midlet = midlet;

        dialog = new GameRenderer(this);

        initGame();
    }

    /**
     * Frame loop. It sleeps sleepMs, then repaints and blocks in serviceRepaints until paint
     * returns, so paint calls never overlap. When exitRequested is set it draws one more frame,
     * holds it for 3 s, and destroys the MIDlet. Exceptions on that path and interrupted sleeps
     * only trigger a garbage collection.
     */
    public void run() {
        while (running) {
            if (exitRequested) {
                try {
                    repaint();
                    serviceRepaints();
                    Thread.sleep(3000L);
                    midlet.destroyApp(false);
                    midlet.notifyDestroyed();
                } catch (Exception e) {
                    System.gc();
                }
            }
            try {
                Thread.sleep(sleepMs);
            } catch (InterruptedException e) {
                System.gc();
            }
            repaint();
            serviceRepaints();
        }
    }

    /**
     * Only turns keys into keyAction codes and drawPhase requests; paint applies them on the next
     * frame. Number keys return at once. Other keys fall through to getGameAction, so arrow pads
     * produce the same codes as 2, 4, 6, 8 and 5.
     */
    public void keyPressed(int keyCode) {
        // Clearing first means a key that maps to nothing leaves no stale action behind.
        keyAction = 6;//无按键操作
        drawPhase = 6;
        System.out.println(keyCode);

        switch (keyCode) {
            // Key code -22 queues the panel and -21 queues the menu. Both return before
            // getGameAction is consulted.
            case -22:
                queuePanel();
                return;
            case -21:
                queueMenu();
                return;
            case KEY_POUND:
                keyAction = 9;
                drawPhase = 6;
                return;
            case KEY_STAR:
                keyAction = 5;
                // On this menu the star key selects the sound option (handleCursorKeys maps
                // keyAction 5 to option 4) instead of toggling sound here.
                if (scene == 3 && eventCode == 101) {
                    break;
                }
                // Playback stops or restarts on the existing player instead of being rebuilt.
                // Because playMusic records currentMidi even while sound is off, turning sound on
                // can start a track that was never played.
                soundEnabled = !soundEnabled;
                if (!soundEnabled) {
                    if (currentMidi != -1 && midiPlayer != null) {
                        try {
                            midiPlayer.stop();
                        } catch (MediaException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                }
                if (currentMidi != -1 && midiPlayer != null) {
                    try {
                        midiPlayer.start();
                    } catch (MediaException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case KEY_NUM2:
                keyAction = 0;
                drawPhase = 6;
                return;
            case KEY_NUM4:
                keyAction = 2;
                drawPhase = 6;
                return;
            case KEY_NUM5:
                keyAction = 4;
                drawPhase = 6;
                return;
            case KEY_NUM6:
                keyAction = 3;
                drawPhase = 6;
                return;
            case KEY_NUM8:
                keyAction = 1;
                drawPhase = 6;
                return;
            default:
                break;
        }

        // A keyAction of 5 from the star key survives unless the key also maps to one of the game
        // actions below.
        int gameActionCode = 0;
        if (keyCode != -21 && keyCode != -22) {
            gameActionCode = getGameAction(keyCode);
        }

        switch (gameActionCode) {
            case Canvas.UP: {
                keyAction = 0;
                drawPhase = 6;
                break;
            }
            case Canvas.LEFT: {
                keyAction = 2;
                drawPhase = 6;
                break;
            }
            case Canvas.RIGHT: {
                keyAction = 3;
                drawPhase = 6;
                break;
            }
            case Canvas.DOWN: {
                keyAction = 1;
                drawPhase = 6;
                break;
            }
            case Canvas.FIRE: {
                keyAction = 4;
                drawPhase = 6;
                break;
            }
            default:
                break;
        }
    }

    /**
     * Releasing a key clears any action that paint has not consumed yet, so a held key does not
     * keep acting after release.
     */
    public void keyReleased(int keyCode) {
        keyAction = 6;//无按键操作
    }

    /**
     * Draws everything into backBuffer and copies it to the screen at the end, so scenes can
     * redraw only what changed and keep the rest. Queued menu and panel requests are checked both
     * before and after the scene step. Each handler resets drawPhase, so normally only the first
     * check does anything.
     */
    public void paint(Graphics gc) {
        Graphics bg = backGraphics;
        if (drawPhase == 8) {
            drawPanel(bg);
        } else if (drawPhase == 7) {
            processMenuAction(bg);
        }
        // Each scene runs its input handling and partial drawing. When it leaves redrawFlag at 1,
        // it hands over to dialog.renderFrame and clears the flag.
        switch (scene) {
            case 1:
                handlePageKeys(bg);
                playIntroFrames(bg, 0);
                if (redrawFlag == 1) {
                    redrawFlag = 0;
                    dialog.renderFrame(bg);
                }
                break;
            case 2:
                playIntroFrames(bg, 0);
                if (menuOpen) {
                    drawStoryPanel(bg, menuRow);
                } else {
                    drawTitleScreen(bg);
                }
                handleCursorKeys(bg);
                if (redrawFlag == 1) {
                    redrawFlag = 0;
                    frameImages = null;
                    dialog.renderFrame(bg);
                }
                break;

            case 3:
                // The main menu (event 101) forces focus 0 with menuAction 0, so cancel from there
                // returns to walking.
                if (this.eventCode == 101 && this.focusMode != 0) {
                    this.setFocusMode(0);
                    menuAction = 0;
                }
                // While the head panel is still sliding in (headSlideStep below 5), the unit
                // panels are redrawn every frame. Once it is in place, they are redrawn below only
                // when the selection changes.
                if (this.headSlideStep != 5) {
                    if (this.eventCode == 102) {
                        drawUnitStats(bg, this.slotIndices[selectedOption]);
                        drawHeadPanel(bg, this.slotIndices[selectedOption]);
                    }
                    if (this.eventCode == 111 || this.eventCode == 112) {
                        drawHeadPanel(bg, this.slotIndices[selectedOption]);
                        drawUnitCard(bg, this.slotIndices[selectedOption]);
                    }
                }
                if (!this.saving) {
                    // previousOption keeps the old selection. If handleCursorKeys moved it, only the
                    // two affected labels are redrawn, the old in white and the new in red.
                    int previousOption = selectedOption;
                    handleCursorKeys(bg);
                    if (selectedOption != previousOption) {
                        drawShadowText(bg, optionLabels[previousOption], boxRect[0] + optionX[previousOption],
                                boxRect[1] + optionY[previousOption], 0xFFFFFF, this.boldFont);
                        drawShadowText(bg, optionLabels[selectedOption], boxRect[0] + optionX[selectedOption],
                                boxRect[1] + optionY[selectedOption], 0xFF0000, this.boldFont);
                    }
                    if (this.headSlideStep == 5) {
                        if (this.eventCode == 102 && selectedOption != previousOption) {
                            drawHeadPanel(bg, this.slotIndices[selectedOption]);
                            drawUnitStats(bg, this.slotIndices[selectedOption]);
                        }
                        if ((this.eventCode == 111 || this.eventCode == 112) &&
                                selectedOption != previousOption) {
                            drawHeadPanel(bg, this.slotIndices[selectedOption]);
                            drawUnitCard(bg, this.slotIndices[selectedOption]);
                        }
                    }
                }
                if (this.menuOpen) {
                    drawStoryPanel(bg, menuRow);
                }
                if (redrawFlag == 1) {
                    // Option 6 of the main menu starts a save over two frames. The first frame
                    // turns saving on and only draws the wait box, leaving redrawFlag at 1. The
                    // second frame turns it off and calls the renderer, so the message reaches the
                    // screen first.
                    if (this.eventCode == 101 && selectedOption == 6) {
                        this.saving = !this.saving;
                    }
                    if (this.saving) {
                        setFocusMode(2);

                        fillRectStyled(bg, 0x0, 1, 79, 174, 50, 4);
                        drawShadowTextAt(bg, "现在正在保存", 88, 84, 0xFFFFFF, this.boldFont, Graphics.HCENTER | Graphics.TOP);
                        drawShadowTextAt(bg, "请稍等", 88, 109, 0xFFFFFF, this.boldFont, Graphics.HCENTER | Graphics.TOP);
                        break;
                    }
                    redrawFlag = 0;
                    // On the main menu, identified by its first label, option 4 is the sound item.
                    // Its label is swapped between the two sound texts according to soundEnabled.
                    if (selectedOption == 4 && this.optionLabels[0].equals("骑  士")) {
                        fillRectStyled(bg, 0, boxRect[0] + optionX[4], boxRect[1] + optionY[4], 40, 20, 4);
                        if (soundEnabled) {
                            this.optionLabels[4] = "无  声";
                            drawShadowText(bg, "无  声", boxRect[0] + optionX[4], boxRect[1] + optionY[4],
                                    0xFF0000, this.boldFont);
                            drawShadowText(bg, "无  声", boxRect[0] + optionX[4], boxRect[1] + optionY[4],
                                    0xFF0000, this.boldFont);
                        } else {
                            optionLabels[4] = "有  声";
                            drawShadowText(bg, "有  声", boxRect[0] + optionX[4], boxRect[1] + optionY[4],
                                    0xFF0000, this.boldFont);
                            drawShadowText(bg, "有  声", boxRect[0] + optionX[4], boxRect[1] + optionY[4],
                                    0xFF0000, this.boldFont);
                        }
                    }
                    dialog.renderFrame(bg);
                }
                break;
            case 4:
                drawEffect(bg, loadPhase);
                // Events 13 and 17 add the centred loading caption over the effect.
                if (this.eventCode == 13 || this.eventCode == 17) {
                    drawShadowTextAt(bg, "加载中 ...",
                            88 - this.boldFont.stringWidth("加载中 ...") / 2, 104,
                            0xFFFFFF, this.boldFont, Graphics.LEFT | Graphics.TOP);
                }
                // Hands over to the renderer once drawEffect has run its counter down to 0.
                if (effectTimer == 0) {
                    dialog.renderFrame(bg);
                }
                break;
            case 5:
                // During a save, or after suppressDraw was set, walking input is skipped for one
                // frame.
                if (!this.saving && !this.suppressDraw) {
                    updateMovement(bg);
                } else {
                    this.suppressDraw = false;
                }
                // While the minimap is up, only the blinking player marker is drawn.
                if (this.hintShown) {
                    drawCursorMarker(bg, 1);
                    break;
                }
                if (!this.encounterPending) {
                    // Event 63 is set by updateMovement when a random encounter is rolled, and is
                    // handled in the else branch below.
                    if (this.eventCode != 63) {
                        if (this.pendingRedraw) {
                            drawMapView(bg, playerX, playerY, moveDir);
                            this.pendingRedraw = false;
                        }
                        drawMapTiles(bg, playerX, playerY);
                        // The timer starts on the first walking frame after needsTimerInit is set.
                        // The wait is 200000 or 300000 ms.
                        if (this.needsTimerInit) {
                            this.needsTimerInit = false;
                            this.encounterBase = (int) new Date().getTime();
                            this.nextEncounter = (2 + Math.abs(random.nextInt()) % 2) * 100000;
                        }
                        // Once that time has passed, with focus 1, no step in progress, and no
                        // text, loading or menu scene active, randomizeSetup reshuffles prices,
                        // and event 64 is raised through the renderer.
                        if (scene != 6 && scene != 7 && scene != 4 && eventCode != 61 && moveDelay == 0 &&
                                (int) new Date().getTime() - this.encounterBase > this.nextEncounter &&
                                this.focusMode == 1) {
                            this.needsTimerInit = true;
                            randomizeSetup();
                            eventCode = 64;
                            drawPhase = 6;
                            redrawFlag = 1;
                        }
                        // A battle queued by startBattle resumes its script in the text scene only
                        // once transitionReady is also true. The non-short-circuit & still needs
                        // both flags set.
                        if (this.gotoPending & this.transitionReady) {
                            this.gotoPending = false;
                            this.transitionReady = false;
                            scriptBody = this.pendingScript;
                            scriptPos = this.pendingPos;
                            this.scriptText = "";
                            lineIndex = 0;
                            subState = 2;
                            eventCode = 70;
                            scene = 6;
                            drawPhase = 6;
                            return;
                        }
                    } else {
                        // Event 63 runs over two frames. saving turns on in the first, and when it
                        // turns back off, redrawFlag asks the renderer for the encounter.
                        System.gc();
                        if (moveDelay == 0) {
                            drawMapTiles(bg, playerX, playerY);
                        }

                        this.saving = !this.saving;
                        if (!this.saving) redrawFlag = 1;
                    }
                } else {
                    // A step onto an event cell is handled in the same two-frame way. On the
                    // second frame the pending flag is cleared and event 61 may be raised.
                    if (this.moveDelay == 0) {
                        drawMapTiles(bg, playerX, playerY);
                    }
                    this.saving = !this.saving;
                    if (!this.saving) {
                        this.encounterPending = false;
                        // On the world map, event 61 is raised only when the cell's text lacks \E
                        // 09 and differs from the text of the next event cell in the facing
                        // direction. On every other map it is raised directly.
                        if (mapId == 0) {
                            if (getCellValue(2, playerX, playerY) >= 0 &&
                                    getCellValue(2, playerX, playerY) < tileTexts.length) {
                                String origin = tileTexts[getCellValue(2, playerX, playerY)][0];
                                if (origin.indexOf("\\E 09") < 0) {
                                    String facingDescription = "";
                                    switch (facing) {
                                        case -2:
                                            if (isEventCell(playerX - 1, playerY)) {
                                                facingDescription = tileTexts[getCellValue(2, playerX - 1, playerY)][0];
                                            }
                                            break;
                                        case -1:
                                            if (isEventCell(playerX, playerY - 1)) {
                                                facingDescription = tileTexts[getCellValue(2, playerX, playerY - 1)][0];
                                            }
                                            break;
                                        case 1:
                                            if (isEventCell(playerX, playerY + 1)) {
                                                facingDescription = tileTexts[getCellValue(2, playerX, playerY + 1)][0];
                                            }
                                            break;
                                        case 2:
                                            if (isEventCell(playerX + 1, playerY)) {
                                                facingDescription = tileTexts[getCellValue(2, playerX + 1, playerY)][0];
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    if (!facingDescription.equals(origin)) {
                                        this.eventCode = 61;
                                        drawPhase = 6;
                                        redrawFlag = 1;
                                    }
                                }
                            }

                        } else {
                            this.eventCode = 61;
                            drawPhase = 6;
                            redrawFlag = 1;
                        }
                    }
                }
                if (redrawFlag == 1) {
                    redrawFlag = 0;
                    dialog.renderFrame(bg);
                }
                break;
            case 6:
                // Scene 6 reruns drawTextBox on scriptBody each frame, then lets the fire key hand
                // over to the renderer.
                drawTextBox(bg, scriptBody);
                handlePageKeys(bg);
                if (redrawFlag == 1) {
                    redrawFlag = 0;
                    dialog.renderFrame(bg);
                }
                break;
            case 7:
                playIntroFrames(bg, 0);
                // Exit scripts (exitKind 1 or 2) and subMode 1 play frames without the text panel
                // over them.
                if (subMode != 1 && exitKind != 1 && exitKind != 2) {
                    drawTextPanel(bg, pendingText);
                }
                handlePageKeys(bg);
                // While a door script holds waitingFlag, a fire key's redrawFlag stays set until
                // the script ends.
                if (redrawFlag == 1 && !this.waitingFlag) {
                    redrawFlag = 0;
                    textTicks = 0;
                    dialog.renderFrame(bg);
                }
                break;

            case 8:
                handlePageKeys(bg);
                drawItemList(bg);
                if (redrawFlag == 1) {
                    redrawFlag = 0;
                    dialog.renderFrame(bg);
                }
                break;
            case 9: {
                int previousOption = selectedOption;
                handleCursorKeys(bg);
                if (selectedOption != previousOption) {
                    drawShadowText(bg, optionLabels[previousOption], boxRect[0] + optionX[previousOption],
                            boxRect[1] + optionY[previousOption], 0xFFFFFF, this.boldFont);
                    drawShadowText(bg, optionLabels[selectedOption], boxRect[0] + optionX[selectedOption],
                            boxRect[1] + optionY[selectedOption], 0xFF0000, this.boldFont);
                }
                if (redrawFlag == 1) {
                    redrawFlag = 0;
                    dialog.renderFrame(bg);
                }
                break;
            }
            case 10: {
                int previousOption = selectedOption;
                handleCursorKeys(bg);
                if (selectedOption != previousOption) {
                    drawShadowText(bg, optionLabels[previousOption], boxRect[0] + optionX[previousOption],
                            boxRect[1] + optionY[previousOption], 0xFFFFFF, this.boldFont);
                    drawShadowText(bg, optionLabels[selectedOption], boxRect[0] + optionX[selectedOption],
                            boxRect[1] + optionY[selectedOption], 0xFF0000, this.boldFont);
                }
                if (redrawFlag == 1) {
                    redrawFlag = 0;
                    dialog.renderFrame(bg);
                }
                break;
            }
            case 11: {
                // An empty dialogText means no option box, so scene 11 hands over to the renderer
                // on every frame.
                if (dialogText.equals("")) {
                    redrawFlag = 1;
                } else {
                    int previousOption = selectedOption;
                    handleCursorKeys(bg);
                    if (selectedOption != previousOption) {
                        drawShadowText(bg, optionLabels[previousOption], boxRect[0] + optionX[previousOption],
                                boxRect[1] + optionY[previousOption], 0xFFFFFF, this.boldFont);
                        drawShadowText(bg, optionLabels[selectedOption], boxRect[0] + optionX[selectedOption],
                                boxRect[1] + optionY[selectedOption], 0xFF0000, this.boldFont);
                    }
                }
                if (redrawFlag == 1) {
                    redrawFlag = 0;
                    dialog.renderFrame(bg);
                }
                break;
            }
            case 13: {
                if (!this.saving) {
                    int previousOption = selectedOption;
                    if (dialogText.equals("")) {
                        redrawFlag = 1;
                    } else {
                        handleCursorKeys(bg);
                        if (selectedOption != previousOption) {
                            drawShadowText(bg, optionLabels[previousOption], boxRect[0] + optionX[previousOption],
                                    boxRect[1] + optionY[previousOption], 0xFFFFFF, this.boldFont);
                            drawShadowText(bg, optionLabels[selectedOption], boxRect[0] + optionX[selectedOption],
                                    boxRect[1] + optionY[selectedOption], 0xFF0000, this.boldFont);
                        }
                    }
                    // Events 32, 140 and 40 show unit pick menus. The face and card follow the
                    // selection through slotIndices.
                    if (this.eventCode == 32 && selectedOption != previousOption) {
                        drawHeadOnly(bg, this.slotIndices[selectedOption]);
                        drawBattleCard(bg, this.slotIndices[selectedOption]);
                    }
                    if (this.eventCode == 140 && selectedOption != previousOption) {
                        drawHeadOnly(bg, this.slotIndices[selectedOption]);
                        drawBattleCard(bg, this.slotIndices[selectedOption]);
                    }
                    if (this.eventCode == 40 && selectedOption != previousOption) {
                        drawHeadOnly(bg, this.slotIndices[selectedOption]);
                        drawBattleCard(bg, this.slotIndices[selectedOption]);
                    }
                }
                if (redrawFlag == 1) {
                    this.keyAction = 6;//无按键操作
                    // Event 36 turns saving on while any party member is still alive, giving one
                    // frame of wait screen before the renderer runs. With no one alive, it goes
                    // straight on.
                    if (this.eventCode == 36 && !noPartyAlive()) {
                        this.saving = !this.saving;
                    }
                    if (this.saving) {
                        fillRectStyled(bg, 0, 0, 0, screenWidth, screenHeight, 0);
                        System.gc();
                        drawShadowTextAt(bg, "请等待 ...", 88 - this.defaultFont.stringWidth("请等待 ...") / 2,
                                104 - this.defaultFont.getHeight() / 2,
                                0xFFFFFF, this.boldFont, Graphics.LEFT | Graphics.TOP);
                        break;
                    }
                    redrawFlag = 0;
                    dialog.renderFrame(bg);
                }
                break;
            }
            case 14: {
                handlePageKeys(bg);
                if (redrawFlag == 1) {
                    redrawFlag = 0;
                    dialog.renderFrame(bg);
                }
            }
            break;
            default:
                break;
        }

        // A request that arrived during the scene step is handled before the frame is shown.
        if (drawPhase == 8) {
            drawPanel(bg);
        } else if (drawPhase == 7) {
            processMenuAction(bg);
        }
        // The single copy to the display. Everything above drew only into the back buffer.
        gc.drawImage(backBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);

    }

    /**
     * Unit menu over rows 0 to 4, listing every present unit.
     */
    public String buildUnitMenu(int x, int y, int width, boolean withDragons) {
        return buildUnitMenuFull(x, y, width, withDragons, false, false);
    }

    /**
     * Unit menu over rows 0 to 4, or 0 to 9 when withDragons is set. magicOnly leaves out units
     * without magic.
     */
    public String buildUnitMenuWithMagic(int x, int y, int width, boolean withDragons, boolean magicOnly) {
        return buildUnitMenuFull(x, y, width, withDragons, magicOnly, false);
    }

    /**
     * Builds a dialog spec for present units, scanning rows 0-9 when withDragons is set and
     * rows 0-4 otherwise. With magicOnly, units whose column 5 is 0 are left out. slotIndices
     * maps each row to its unit and slotCount counts the rows. Returns null when no unit
     * qualifies. Height is 10 + 19 per row, and rows sit at y 5, 24, 43 and so on. Example with
     * two units: "#2#2#60#48#:2#name#name#:6#6#5#24#".
     */
    public String buildUnitMenuFull(int x, int y, int width, boolean withDragons,
                                    boolean magicOnly, boolean rightAlign) {
        String spec = "#" + x + "#" + y + "#" + width + "#";
        int height = 10;
        // Starts at -14 so the first row lands at y 5 after its first += 19.
        int rowY = -14;
        String labels = "";
        String labelX = "";
        String labelY = "";
        int count = withDragons ? 10 : 5;
        int rows = 0;
        int unit;
        // Clears only the first count entries of slotIndices. Rows written below fill it from
        // index 0.
        for (unit = 0; unit < count; unit++) slotIndices[unit] = -1;
        for (unit = 0; unit < count; unit++) {
            if (unitStats[unit][0] == 1) {
                boolean applicable = true;
                if (magicOnly && unitStats[unit][5] == 0) {
                    applicable = false;
                }
                if (applicable) {
                    slotIndices[rows] = unit;
                    height += 19;
                    labels = labels + getUnitName(unit, 0) + "#";
                    labelX = labelX + "6#";
                    rowY += 19;
                    labelY = labelY + rowY + "#";
                    ++rows;
                }
            }
        }
        this.slotCount = rows;
        spec = spec + height + "#:" + rows + "#" + labels + ":" + labelX + labelY;
        if (rows == 0) spec = null;
        return spec;
    }

    /**
     * Lists present units among rows 5 to 9 whose life is non-zero, with labels indented 12 px.
     * Unlike buildUnitMenuFull, it returns a spec even with no rows, e.g. "#2#2#60#10#:0#:".
     */
    public String buildDragonMenu(int x, int y, int width) {
        String spec = "#" + x + "#" + y + "#" + width + "#";
        int height = 10;
        String labels = "";
        String labelX = "";
        String labelY = "";
        int rowY = -14;
        int unit;
        int rows = 0;
        // Clears slots 5 to 9 only. Rows are then written into slotIndices from index 0.
        for (unit = 5; unit < this.slotIndices.length; unit++) this.slotIndices[unit] = -1;
        for (unit = 5; unit < this.slotIndices.length; unit++) {
            if (unitStats[unit][0] == 1) {
                boolean applicable = false;
                if (unitStats[unit][2] != 0) applicable = true;
                if (applicable) {
                    this.slotIndices[rows] = unit;
                    height += 19;
                    labels = labels + getUnitName(unit, 0) + "#";
                    labelX = labelX + "12#";
                    rowY += 19;
                    labelY = labelY + rowY + "#";
                    ++rows;
                }
            }
        }
        this.slotCount = rows;
        return spec + height + "#:" + rows + "#" + labels + ":" + labelX + labelY;
    }

    /**
     * True when none of units 0 to 4 is both present and above 0 life. The loop stops at the first
     * such unit; for example, unit 0 with 300 life gives false at once.
     */
    public boolean noPartyAlive() {
        int sum = 0;
        for (int unit = 0; unit < 5; ++unit) {
            if (unitStats[unit][0] == 1 && unitStats[unit][2] > 0) {
                sum = 0;
                break;
            } else {
                sum = 1;
            }
        }
        return sum == 1;
    }

    /**
     * Shuffles the seven levels. The first two get a rate of 2-4 and become saleLevels[0..1], the
     * middle four get 5-9, and the last gets 8-11 and is also stored as demandLevel. The encounter
     * timer is restarted at 200000 or 300000 ms.
     */
    public void randomizeSetup() {
        // order becomes a permutation of 0 to 6 from fillRandomSlots.
        int[] order = new int[levelRates.length];
        fillRandomSlots(0, order.length, order);
        for (int idx = 0; idx < 2; ++idx) {
            levelRates[order[idx]] = 2 + Math.abs(random.nextInt()) % 3;
            saleLevels[idx] = order[idx];
        }
        for (int idx = 2; idx < this.levelRates.length - 1; ++idx) {
            levelRates[order[idx]] = 5 + Math.abs(random.nextInt()) % 5;
        }
        levelRates[order[this.levelRates.length - 1]] = 8 + Math.abs(random.nextInt()) % 4;
        this.demandLevel = order[order.length - 1];
        // Also restarts the walking timer used in scene 5.
        this.encounterBase = (int) new Date().getTime();
        this.nextEncounter = (2 + Math.abs(random.nextInt()) % 2) * 100000;
    }

    /**
     * Price of a purchase. The base cost for option is scaled by the current level's rate in
     * tenths, reduced by 20% for discountType 1, and multiplied by length / 10, and half that
     * count is added when the count is odd. Example: rate 5, option 1 (50), discount, length 30:
     * 50 * 5 / 10 = 25, then 20, then 3 * 20 + 1 * 1 = 61.
     */
    public int calcPrice(int length, int option, int discountType) {
        int level = this.levelRates[this.levelIndex];
        int cost = (new int[]{0, 50, 30, 450, 400, 40, 400, 10000, 300, 6000, 1200, 6000})[option];
        cost = cost * level / 10;
        if (discountType == 1) cost = cost * 8 / 10;
        return length / 10 * cost + length / 10 / 2 * (length / 10 % 2);
    }

    /**
     * Reads seven digits from scriptPos: a 3-digit map, a 1-based 2-digit NPC and a 2-digit value.
     * It then moves scriptPos 10 characters on.
     */
    public void applyFlagCommand(String s) {
        String code = s.substring(scriptPos, scriptPos + 7);
        int map = Integer.parseInt(code.substring(0, 3));
        int npc = Integer.parseInt(code.substring(3, 5)) - 1;
        int value = Integer.parseInt(code.substring(5, 7));
        // A flag already at -1 (removed) is left alone, so this command cannot bring a removed NPC
        // back.
        if (flagStates[this.mapFlagIndex(map, npc)] != -1) {
            flagStates[this.mapFlagIndex(map, npc)] = value;
            // On the current map the new state is also copied into tileStates so it takes effect
            // at once.
            if (map == mapId && tileStates != null) tileStates[npc] = value;
        }
        this.scriptPos = this.scriptPos + 10;
    }

    /**
     * Cuts the text after scriptPos at the first \c marker. Without a marker, the search ends one
     * character before the end of the text.
     */
    public void splitCue(String s) {
        String sub = s.substring(this.scriptPos);
        int i = 0;
        while (i < sub.length() - 1 && !(sub.substring(i, i + 2)).equals("\\c")) ++i;
        this.scriptHead = sub.substring(0, i) + "\\z";
        this.scriptTail = sub.substring(i + 2);
    }

    /**
     * Reads decimal digits after one skipped character, up to the next backslash, and adds them to
     * gold. For example, with scriptPos on the space of " 250\z", gold rises by 250 and scriptPos
     * moves 4 on, onto the backslash, so the next command is read normally.
     */
    public void addGoldFromScript(String s) {
        String sub = s.substring(scriptPos + 1);
        int end = 0;
        while (end < sub.length()) {
            String ch = sub.substring(end, end + 1);
            if (ch.equals("\\")) break;
            end++;
        }
        int amount = Integer.parseInt(sub.substring(0, end));
        playerStats[0] = playerStats[0] + amount;
        scriptPos = scriptPos + end + 1;
    }

    /**
     * Reads a price the same way as addGoldFromScript, but also skips the two characters after the
     * digits. For example, " 300\n" moves scriptPos 6 on. With too little gold it stores the
     * shortfall message, cuts scriptBody right after those characters, appends \z, and sets
     * subState 0 so the script ends there.
     */
    public void spendGold() {
        String sub = scriptBody.substring(scriptPos + 1);
        int end = 0;
        while (end < sub.length()) {
            String ch = sub.substring(end, end + 1);
            if (ch.equals("\\")) break;
            end++;
        }
        int price = Integer.parseInt(sub.substring(0, end));
        if (playerStats[0] < price) {
            pendingText = "（货币不足）";
            scriptBody = scriptBody.substring(0, scriptPos + end + 3) + "\\z";
            subState = 0;
        } else {
            playerStats[0] = playerStats[0] - price;
        }
        scriptPos = scriptPos + end + 3;
    }

    /**
     * Two digits at characters 3 and 4 of the text, e.g. 12 from "\I 12".
     */
    public int parseMapId(String s) {
        return Integer.parseInt(s.substring(3, 5));
    }

    /**
     * Two digits after one skipped character. For example, with scriptPos on the space of " 01",
     * it returns 1 and moves 3 on.
     */
    public int parseScriptInt(String s) {
        int value = Integer.parseInt(s.substring(scriptPos + 1, scriptPos + 3));
        scriptPos = scriptPos + 3;
        return value;
    }

    /**
     * Reads a 1-based 2-digit enemy race and a 4-digit life, picks a random element, and queues
     * the rest of this script for scene 5 to resume once transitionReady is set.
     */
    public void startBattle(String s) {
        this.randomFace = Integer.parseInt(s.substring(scriptPos + 1, scriptPos + 3)) - 1;
        this.randomHp =
                Integer.parseInt(s.substring(scriptPos + 4, scriptPos + 8));
        // Skips the two fields and three more characters after them.
        scriptPos = scriptPos + 11;
        randomElement = Math.abs(random.nextInt()) % 4;
        gotoPending = true;
        transitionReady = false;
        pendingScript = s;
        pendingPos = scriptPos;
        System.gc();
    }

    /**
     * Reads a 3-digit map and a 1-based 2-digit NPC, and marks that NPC removed (-1) in both
     * tileStates and its flag slot. On the current map it redraws the cell the player faces.
     */
    public void removeNpc(Graphics gc, String s) {
        int map = Integer.parseInt(s.substring(scriptPos + 1, scriptPos + 4));
        int npc = Integer.parseInt(s.substring(scriptPos + 4, scriptPos + 6)) - 1;
        scriptPos = scriptPos + 9;
        tileStates[npc] = -1;
        flagStates[this.mapFlagIndex(map, npc)] = -1;
        if (map == mapId) {
            switch (facing) {
                case -2:
                    drawCell(gc, playerX + 1, playerY);
                    break;
                case -1:
                    drawCell(gc, playerX, playerY + 1);
                    break;
                case 1:
                    drawCell(gc, playerX, playerY - 1);
                    break;
                case 2:
                    drawCell(gc, playerX - 1, playerY);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Marks the NPC defeated. Off the current map it stores -3, which loadMap later turns into 20.
     * On the current map it stores 20 plus the NPC's current state directly, which makes kind-2
     * NPCs count as shown.
     */
    public void markNpcDefeated(String s) {
        int map = Integer.parseInt(s.substring(scriptPos + 1, scriptPos + 4));
        int npc = Integer.parseInt(s.substring(scriptPos + 4, scriptPos + 6)) - 1;
        scriptPos = scriptPos + 6;
        flagStates[this.mapFlagIndex(map, npc)] = -3;
        if (map == mapId)
            flagStates[this.mapFlagIndex(map, npc)] = 20 + tileStates[npc];
    }

    /**
     * Adds the unit numbered by two digits to the party and draws its face. On map 176 it only
     * clears the screen, hides the frame script and draws the face.
     */
    public void runScriptStep(String s, Graphics gc) {
        int number = Integer.parseInt(s.substring(scriptPos + 1, scriptPos + 3));
        scriptPos = scriptPos + 3;
        if (mapId != 176) {
            unitStats[number][0] = 1;
            int cellX = 0;
            int cellY = 0;
            switch (facing) {
                case -2:
                    cellX = playerX + 1;
                    cellY = playerY;
                    break;
                case -1:
                    cellX = playerX;
                    cellY = playerY + 1;
                    break;
                case 1:
                    cellX = playerX;
                    cellY = playerY - 1;
                    break;
                case 2:
                    cellX = playerX - 1;
                    cellY = playerY;
                    break;
                default:
                    break;
            }

            // Units 5 to 8 join without touching the map. Units 0 to 4 and 9 take the NPC on the
            // faced cell off the map and out of the flag table.
            if (number >= 5 && number != 9) {
            } else {
                tileStates[mapCells[cellX][cellY] % 100] = -1;
                flagStates[this.mapFlagIndex(mapId, getCellValue(2, cellX, cellY))] = -1;
                drawCell(gc, cellX, cellY);
                // Units 0 to 2 add 50 to item slot number + 1, and unit 4 adds 50 to slot 4. Unit
                // 3 and unit 9 get no items.
                if (number < 3)
                    playerStats[number + 1] = playerStats[number + 1] + 50;
                else if (number == 4) playerStats[number] = playerStats[number] + 50;
            }
            drawHeadImage(gc, number, true);
        } else {
            fillRectStyled(gc, 0, 0, 0, screenWidth, screenHeight, 0);
            scriptText = "";
            drawHeadImage(gc, number, true);
        }
    }

    /**
     * Switches to a new frame script. It resets the tick, parses the script, and empties the map
     * image arrays to free memory for the new frames.
     */
    public void loadScript(String script) {
        scriptText = script;
        frameIndex = 0;
        scriptLoaded = true;
        frameImages = null;
        parseFrames(script);
        releaseMapImages();
        System.gc();
    }

    // Frame script: count#names...#:x...#:y...#:start frames...#end
    public void parseFrames(String script) {
        readCursor = 0;
        int count = readIntToken(script, "#");
        frameNames = new String[count];
        fillTokens(script, frameNames, "#");
        // Skips the ':' that ends the names section; the same is done before each later section.
        readCursor++;
        frameX = new int[count];
        fillIntsFromText(script, frameX, "#");
        readCursor++;
        frameY = new int[count];
        fillIntsFromText(script, frameY, "#");
        readCursor++;
        // One extra slot for the end tick, or -1 for a single play.
        frameStarts = new int[count + 1];
        fillIntsFromText(script, frameStarts, "#");
    }

    /**
     * Advances the current frame script by one tick and draws the frame that starts on this tick.
     * It returns at once when scriptText is empty.
     */
    public void playIntroFrames(Graphics gc, int color) {
        if (scriptText.equals("")) {
            return;
        }
        inRender = true;
        // The title script is handled separately in the else branch below.
        if (!scriptText.equals("1#title.png#:0#:0#:0#-1#")) {
            if (frameImages == null) {
                // Only logo and door scripts load an image pack, named by frameNames[0]. Other
                // scripts get a one-slot array.
                if (!frameNames[0].equals("door1.bin") && !frameNames[0].equals("door2.bin") && !frameNames[0].equals("logo.bin")) {
                    frameImages = new Image[1];
                } else {
                    frameImages = loadImages("/" + frameNames[0], -1);
                    fillRectStyled(gc, color, 0, 0, screenWidth, screenHeight, 0);
                    // Door scripts hold waitingFlag so keys cannot cut them short; the logo does
                    // not.
                    waitingFlag = !frameNames[0].equals("logo.bin");
                }
            }
            for (int frame = 0; frame < frameNames.length; frame++) {
                // A frame is drawn only on the tick equal to its start. Between starts, the back
                // buffer keeps showing the last frame.
                if (frameIndex != frameStarts[frame]) {
                    continue;
                }
                if (frameNames[0].equals("logo.bin")) {
                    redrawFlag = 0;
                    fillRectStyled(gc, 0xFFFFFF, 0, 0, screenWidth, screenHeight, 0);
                } else if (frameNames[0].equals("title.png")) {
                    fillRectStyled(gc, color, 0, 0, screenWidth, screenHeight, 0);
                    break;
                }
                if (!frameNames[0].equals("title.png")) {
                    gc.drawImage(frameImages[frame], frameX[frame], frameY[frame], Graphics.LEFT | Graphics.TOP);
                }
                break;
            }
            frameIndex++;
            // With the -1 marker, the script ends once frameIndex passes both the last start and
            // the last start plus 20. For the logo script that happens at frameIndex 101.
            if (frameStarts[frameNames.length] == -1) {
                if (frameIndex > frameStarts[frameNames.length - 1] && frameIndex > frameStarts[frameNames.length - 1] + 20) {
                    subMode = 0;
                    waitingFlag = false;
                    scriptText = "";
                    redrawFlag = 1;
                    frameImages = null;
                }
            } else if (frameIndex > frameStarts[frameNames.length]) {
                frameIndex = 0;
                // Exit scripts (exitKind 1 or 2) play three times, with waitingFlag keeping a key
                // from ending them. They then move to the world map at the position in pendingCode
                // (characters 3-5 and 7-9) and enter the loading scene.
                if (exitKind == 1 || exitKind == 2) {
                    if (panelStep < 2) {
                        panelStep++;
                        inRender = false;
                        return;
                    }
                    panelStep = 0;
                    waitingFlag = false;
                    mapId = 0;
                    playerX = Integer.parseInt(pendingCode.substring(3, 6));
                    playerY = Integer.parseInt(pendingCode.substring(7, 10));
                    setupMap(mapId, playerX, playerY, 0);
                    nextScene = 5;
                    nextEventCode = 60;
                    loadPhase = 6;
                    eventCode = 13;
                    scene = 4;
                }
            }
        } else {
            // The title script is consumed at once and opens six menu options. Without a save,
            // event 16 also asks the renderer for a frame.
            scriptText = "";
            optionCount = 6;
            if (!hasSave) {
                redrawFlag = 1;
                eventCode = 16;
            }
        }
        inRender = false;
    }

    /**
     * Draws the animated title over a black screen: three images cycle every three ticks, two
     * arrow sprites shift 2 px in a six-tick cycle, and the label image shows the selected option.
     */
    public void drawTitleScreen(Graphics gc) {
        fillRectStyled(gc, 0, 0, 0, screenWidth, screenHeight, 0);
        // The title and menu packs are loaded on the first frame and then kept.
        if (titleImages[0] == null) {
            titleImages = loadImages("/title.bin", -1);
            menuImages = loadImages("/menu.bin", -1);
        }
        // Ticks 0-2 show image 0, 3-5 image 1 and 6-8 image 2.
        titleFrame++;
        if (titleFrame >= 9) {
            titleFrame = 0;
        }
        if (titleFrame < 3) {
            gc.drawImage(titleImages[0], frameX[0], frameY[0], Graphics.LEFT | Graphics.TOP);
        }
        if (titleFrame >= 3 && titleFrame < 6) {
            gc.drawImage(titleImages[1], frameX[0], frameY[0], Graphics.LEFT | Graphics.TOP);
        }
        if (titleFrame >= 6) {
            gc.drawImage(titleImages[2], frameX[0], frameY[0], Graphics.LEFT | Graphics.TOP);
        }
        titleTick++;
        if (titleTick > 5) {
            titleTick = 0;
        }
        if (titleTick <= 1) {
            gc.setClip(35, 127, 20, 15);
            gc.drawImage(menuImages[7], 35, 127, Graphics.LEFT | Graphics.TOP);
            gc.setClip(121, 127, 20, 15);
            gc.drawImage(menuImages[7], 101, 127, Graphics.LEFT | Graphics.TOP);
        } else if (titleTick > 1 && titleTick <= 3) {
            gc.setClip(37, 127, 20, 15);
            gc.drawImage(menuImages[7], 37, 127, Graphics.LEFT | Graphics.TOP);
            gc.setClip(119, 127, 20, 15);
            gc.drawImage(menuImages[7], 99, 127, Graphics.LEFT | Graphics.TOP);
        } else if (titleTick > 3) {
            gc.setClip(39, 127, 20, 15);
            gc.drawImage(menuImages[7], 39, 127, Graphics.LEFT | Graphics.TOP);
            gc.setClip(117, 127, 20, 15);
            gc.drawImage(menuImages[7], 97, 127, Graphics.LEFT | Graphics.TOP);
        }
        gc.setClip(0, 0, screenWidth, screenHeight);
        int shade = Math.abs(random.nextInt()) % 255;
        // Option 3 shows the sound-on or sound-off image (3 or 4). Higher options shift by one
        // past it, so option 4 uses image 5, and lower options use their own index.
        if (selectedOption == 3) {
            if (soundEnabled) {
                gc.drawImage(menuImages[3], 60, 125, Graphics.LEFT | Graphics.TOP);
            } else {
                gc.drawImage(menuImages[4], 60, 125, Graphics.LEFT | Graphics.TOP);
            }
        } else if (selectedOption >= 3) {
            gc.drawImage(menuImages[selectedOption + 1], 60, 125, Graphics.LEFT | Graphics.TOP);
        } else {
            gc.drawImage(menuImages[selectedOption], 60, 125, Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Installs a dialog spec and starts the selection at a remembered index: startFace for shop
     * prompts, friendIndex for the quantity prompt, chosenFriend for texts containing 谁？, and 0
     * for anything else.
     */
    public void setDialogText(String s) {
        if (!s.equals(this.magicShopPrompt) && !s.equals(this.shopPrompt)) {
            if (s.equals(this.quantityPrompt)) {
                selectedOption = friendIndex;
            } else if (s.indexOf("谁？") >= 0) {
                selectedOption = chosenFriend;
            } else {
                selectedOption = 0;
            }
        } else {
            selectedOption = startFace;
        }
        dialogText = s;
        parseDialogOptions(s);
    }

    /**
     * Spec format: title#x#y#w#h#:count#labels...#:x offsets then y offsets. A leading '#' gives
     * an empty title. Any parse error is swallowed, and the arrays stay as far as they were
     * filled.
     */
    public void parseDialogOptions(String s) {
        readCursor = 0;
        try {
            dialogTitle = readToken(s, "#");
            fillIntsFromText(s, boxRect, "#");
            readCursor = readCursor + 1;
            optionCount = readIntToken(s, "#");
            optionLabels = new String[optionCount];
            fillTokens(s, optionLabels, "#");
            readCursor = readCursor + 1;
            optionX = new int[optionCount];
            fillIntsFromText(s, optionX, "#");
            optionY = new int[optionCount];
            fillIntsFromText(s, optionY, "#");
        } catch (Exception e) {
        }
    }

    /**
     * Draws the current option box with the selected label highlighted.
     */
    public void drawDialogBox(Graphics gc) {
        drawDialogOptions(gc, true);
    }

    /**
     * Draws the current option box: background, optional frame, title strip, every label in white,
     * and the selected label in red when highlight is set.
     */
    public void drawDialogOptions(Graphics gc, boolean highlight) {
        if (dialogText.equals("")) {
            return;
        }
        // The first time the two-option battle menu appears, it is drawn over bannerImage instead
        // of a black fill.
        if (dialogText.equals("#2#2#60#45#:2#战   斗#撤   退#:8#8#5#24#") && !this.choiceSeen) {
            gc.setClip(boxRect[0], boxRect[1], boxRect[2] + 2, boxRect[3] + 63);
            gc.drawImage(this.bannerImage, 0, 0, Graphics.LEFT | Graphics.TOP);
        } else {
            fillRectStyled(gc, 0, boxRect[0], boxRect[1], boxRect[2], boxRect[3], 0);
        }
        // A selection left over from a longer menu is reset to 0.
        if (selectedOption >= this.optionLabels.length) {
            selectedOption = 0;
        }
        gc.setClip(0, 0, screenWidth, screenHeight);
        if (showBox) {
            drawFrameBox(gc, boxRect[0], boxRect[1], boxRect[2], boxRect[3]);
        }
        if (dialogTitle.length() != 0) {
            gc.setColor(0xEFEA9D);
            gc.fillRect(boxRect[0] + optionX[0], boxRect[1] + 4, this.boldFont.stringWidth(dialogTitle) + 12, 19);
            drawShadowText(gc, dialogTitle,
                    boxRect[0] + optionX[0] + 4 + 1, boxRect[1] + 4 + 1, 0, this.boldFont);
            drawShadowText(gc, dialogTitle,
                    boxRect[0] + optionX[0] + 4,
                    boxRect[1] + 4, 0xFFFFFF, this.boldFont);
        }
        for (int row = 0; row < this.optionLabels.length; row++) {
            System.out.println(optionY[row]);
            drawShadowText(gc, this.optionLabels[row], boxRect[0] + optionX[row], boxRect[1] + optionY[row], 0xFFFFFF, this.boldFont);
        }
        if (highlight) {
            drawShadowText(gc, this.optionLabels[selectedOption], boxRect[0] + optionX[selectedOption],
                    boxRect[1] + optionY[selectedOption], 0xFF0000, this.boldFont);
        }
    }

    /**
     * True when the cell holds a people-sheet sprite (kind 0 to tilesPerRow - 1) whose NPC is
     * shown. On the world map that is any state but -1 and -4. Elsewhere a kind-2 NPC needs a flag
     * of 20 or more, and other kinds need a flag from 0 to 9. canStepTo
     * refuses such cells, and drawMapTiles draws their sprites.
     */
    public boolean hasShownNpc(int x, int y) {
        boolean shown = false;

        if (getCellValue(1, x, y) >= 0 && getCellValue(1, x, y) < tilesPerRow) {
            if (mapId == 0) {
                if (tileStates[getCellValue(2, x, y)] != -1 && tileStates[getCellValue(2, x, y)] != -4)
                    shown = true;
            } else if (tileKinds[getCellValue(2, x, y)] == 2) {
                if (flagStates[this.mapFlagIndex(mapId, getCellValue(2, x, y))] >= 20)
                    shown = true;
            } else if (flagStates[this.mapFlagIndex(mapId, getCellValue(2, x, y))] >= 0 && flagStates[this.mapFlagIndex(mapId, getCellValue(2, x, y))] < 10)
                shown = true;
        } else {
            shown = false;
        }
        return shown;
    }

    /**
     * hasShownNpc for the neighbour in direction dir, using the facing codes; 0 checks the
     * player's own cell.
     */
    public boolean hasShownNpcDir(int dir) {
        boolean shown = false;

        switch (dir) {
            case -2:
                shown = hasShownNpc(playerX + 1, playerY);
                break;
            case -1:
                shown = hasShownNpc(playerX, playerY + 1);
                break;
            case 0:
                shown = hasShownNpc(playerX, playerY);
                break;
            case 1:
                shown = hasShownNpc(playerX, playerY - 1);
                break;
            case 2:
                shown = hasShownNpc(playerX - 1, playerY);
                break;
            default:
                break;
        }
        return shown;
    }

    /**
     * True when the NPC in the neighbouring cell is mid-step, that is, when both its animCounter
     * and animPhase are non-zero.
     */
    public boolean isNpcSteppingDir(int dir) {
        boolean blocked = false;

        int cellX = 0,
                cellY = 0;
        switch (dir) {
            case -2:
                cellX = playerX + 1;
                cellY = playerY;
                break;
            case -1:
                cellX = playerX;
                cellY = playerY + 1;
                break;
            case 0:
                cellX = playerX;
                cellY = playerY + 1;
                break;
            case 1:
                cellX = playerX;
                cellY = playerY - 1;
                break;
            case 2:
                cellX = playerX - 1;
                cellY = playerY;
                break;
            default:
                break;
        }

        if (animCounter[getCellValue(2, cellX, cellY)] == 0 || animPhase[getCellValue(2, cellX, cellY)] == 0)
            blocked = false;
        else {
            blocked = true;
        }
        return blocked;
    }

    /**
     * Layer-1 kinds of tilesPerRow and above are event cells unless their NPC was removed (-1).
     * Sprite or empty cells count only when their NPC state is -4.
     */
    public boolean isEventCell(int x, int y) {
        boolean blocked = false;

        if (getCellValue(1, x, y) >= tilesPerRow) {
            if (tileStates[getCellValue(2, x, y)] == -1)
                blocked = false;
            else {
                blocked = true;
            }
        } else if (getCellValue(2, x, y) < 0 || tileStates[getCellValue(2, x, y)] != -4)
            blocked = false;
        else {
            blocked = true;
        }
        return blocked;
    }

    /**
     * A layer-1 value of -2 is the kind-32 reservation set by reserveCell.
     */
    public boolean isReservedCell(int x, int y) {
        if (getCellValue(1, x, y) == -2) return true;
        return false;
    }

    /**
     * Only an empty cell (-1) is reserved, and releaseCell only clears a reservation, so an NPC's
     * kind is never overwritten.
     */
    public void reserveCell(int x, int y) {
        boolean inside = inMapBounds(x, y);
        if (inside && !isEventCell(x, y) && getCellValue(1, x, y) == -1) {
            setCellValue(1, x, y, -2);
        }
    }

    /**
     * Undoes reserveCell. It clears only a -2 marker, so an NPC's kind is never overwritten.
     */
    public void releaseCell(int x, int y) {
        boolean inside = inMapBounds(x, y);
        if (inside && !isEventCell(x, y) && getCellValue(1, x, y) == -2) {
            setCellValue(1, x, y, -1);
        }
    }

    public String describeCell(int x, int y) {
        String text = "那里没有人。\\z";

        boolean inside = this.inMapBounds(x, y);
        if (inside) {
            if (hasShownNpc(x, y) || isEventCell(x, y)) {
                if (tileStates[getCellValue(2, x, y)] < 0)
                    text = tileTexts[getCellValue(2, x, y)][0];
                else
                    text = tileTexts[getCellValue(2, x, y)][tileStates[getCellValue(2, x, y)]];
            }
        }
        return text;
    }

    /**
     * Resets lineIndex and scriptPos so the returned text is read from its start, then describes
     * the neighbour in direction dir.
     */
    public String describeDir(int x, int y, int dir) {
        this.lineIndex = 0;
        this.scriptPos = 0;
        String text = "那里没有人。\\z";

        switch (dir) {
            case -2:
                text = describeCell(x + 1, y);
                break;
            case -1:
                text = describeCell(x, y + 1);
                break;
            case 0:
                text = describeCell(x, y);
                break;
            case 1:
                text = describeCell(x, y - 1);
                break;
            case 2:
                text = describeCell(x - 1, y);
                break;
            default:
                break;
        }
        return text;
    }

    // Plain characters fill the dialog lines; "\x" codes run script commands, "/x" codes open choice menus.
    public void drawTextBox(Graphics gc, String segment) {
        // Runs from scriptPos until a page fills, a choice menu opens or a command stops the flow,
        // and records the reason in subState. Each command saves the old subState in prevState.
        // The method always sets redrawFlag, so the renderer reacts to the new state every call.
        int i = 0;
        String code,
                ch = "";

        this.pendingText = "";
        // Sub-state 2 (page break) starts a fresh page with empty lines.
        if (this.subState == 2) {
            this.lineIndex = 0;
            for (i = 0; i < this.logLines.length; i++)
                this.logLines[i] = "";
        }
        this.pageBreak = false;
        while (this.scriptPos + 1 <= segment.length()) {
            code = "";
            ch = segment.substring(this.scriptPos, this.scriptPos + 1);
            if (ch.equals("\\") || ch.equals("/")) {
                boolean choice = true;

                if (ch.equals("\\"))
                    choice = false;
                else
                    choice = true;
                this.scriptPos = this.scriptPos + 1;
                code = segment.substring(this.scriptPos, this.scriptPos + 1);
                this.scriptPos = this.scriptPos + 1;
                // Choices pick a dialog spec and a sub-state from the letter and dialogKind, mark
                // awaitingChoice, then store the pending text and stop so the menu can be shown.
                if (choice) {
                    if (code.equals("A")) {
                        if (this.dialogKind == 9) {
                            this.dialogText = "#35#178#108#12#:2#是 #否 #:30#70#0#0#";
                            this.prevState = this.subState;
                            this.awaitingChoice = true;
                            this.subState = 10;
                        } else if (this.dialogKind == 10) {
                            this.dialogText = "#40#178#108#12#:2#购买#卖出#:10#60#0#0#";
                            this.prevState = this.subState;
                            this.awaitingChoice = true;
                            this.subState = 20;
                        } else if (this.dialogKind == 11) {
                            this.dialogText = this.yesNoPrompt;
                            this.prevState = this.subState;
                            this.awaitingChoice = true;
                            this.subState = 30;
                        } else if (this.dialogKind == 13) {
                            this.dialogText = "#2#2#60#45#:2#战   斗#撤   退#:8#8#5#24#";
                            this.prevState = this.subState;
                            this.awaitingChoice = true;
                            this.subState = 60;
                        } else if (this.dialogKind == 3) {
                            this.dialogText = this.yesNoPrompt;
                            this.prevState = this.subState;
                            this.awaitingChoice = true;
                            this.subState = 35;
                        }
                    } else if (code.equals("B")) {
                        if (this.dialogKind == 9) {
                            if (partyChoice == 1) {
                                // partyChoice 1 lists three names and 2 lists two.
                                this.dialogText = "#13#178#118#12#:3#索拉斯#帕兰#克阿#:0#61#100#0#0#0#";
                            } else if (partyChoice == 2) {
                                this.dialogText = "#20#178#118#12#:2#奎灵#西瓦#:10#75#0#0#";
                            }
                            this.prevState = this.subState;
                            this.awaitingChoice = true;
                            this.subState = 11;
                        } else if (this.dialogKind == 10) {
                            // optionChoice, set by the \3 to \5 commands, picks which shop's goods
                            // are listed.
                            switch (this.optionChoice) {
                                case 53:
                                    this.dialogText = "#2#2#92#85#:4#血色十字弩#火药弹#银质弓箭#暗器小刀#:6#6#6#6#5#24#43#62#";
                                    break;
                                case 54:
                                    this.dialogText = "#2#2#78#85#:4#美味蘑菇#小型绷带#法力药剂#强力绷带#:6#6#6#6#5#24#43#62#";
                                    break;
                                case 55:
                                    this.dialogText = "#2#2#78#65#:3#魔法石#小治疗石#大治疗石#:6#6#6#5#24#43#";
                                    break;
                                default:
                                    break;
                            }
                            this.prevState = this.subState;
                            this.awaitingChoice = true;
                            this.subState = 21;
                        } else if (this.dialogKind == 11) {
                            this.dialogText = "";
                            this.prevState = this.subState;
                            this.awaitingChoice = true;
                            this.subState = 31;
                        } else if (this.dialogKind == 13) {
                            // Builds a live unit menu and sets menuAction 6, so cancel reopens the
                            // /A choice through processMenuAction.
                            this.dialogText = buildUnitMenu(2, 2, 60, false);
                            chosenFriend = 0;
                            this.prevState = this.subState;
                            this.awaitingChoice = true;
                            this.subState = 61;
                            this.setFocusMode(0);
                            menuAction = 6;
                        }
                    } else if (code.equals("C")) {
                        if (this.dialogKind == 9) {
                            this.dialogText = this.yesNoPrompt;
                            this.prevState = this.subState;
                            this.awaitingChoice = true;
                            this.subState = 12;
                        } else if (this.dialogKind == 10) {
                            this.dialogText = this.quantityPrompt;
                            this.prevState = this.subState;
                            this.awaitingChoice = true;
                            this.subState = 22;
                        } else if (this.dialogKind == 11) {
                            this.dialogText = "#10#114#108#12#:2#双#单#:20#60#0#0#";
                            this.prevState = this.subState;
                            this.awaitingChoice = true;
                            this.subState = 32;
                        } else if (this.dialogKind == 13) {
                            this.dialogText = "";
                            this.prevState = this.subState;
                            this.awaitingChoice = true;
                            this.subState = 62;
                        }
                    } else if (code.equals("D")) {
                        if (this.dialogKind == 9) {
                            this.dialogText = this.yesNoPrompt;
                            this.prevState = this.subState;
                            this.awaitingChoice = true;
                            this.subState = 13;
                            this.setFocusMode(0);
                            menuAction = 4;
                        } else if (this.dialogKind == 10) {
                            this.dialogText = this.yesNoPrompt;
                            this.prevState = this.subState;
                            this.awaitingChoice = true;
                            this.subState = 23;
                        } else if (this.dialogKind == 11) {
                            this.dialogText = this.yesNoPrompt;
                            this.prevState = this.subState;
                            this.awaitingChoice = true;
                            this.subState = 33;
                        } else if (this.dialogKind == 13) {
                            this.dialogText = "";
                            this.prevState = this.subState;
                            this.awaitingChoice = false;
                            this.subState = 63;
                            this.pageBreak = true;
                        }
                    } else if (code.equals("E")) {
                        if (this.dialogKind == 10) {
                            this.dialogText = this.yesNoPrompt;
                            this.prevState = this.subState;
                            this.awaitingChoice = true;
                            this.subState = 24;
                            this.setFocusMode(0);
                            menuAction = 4;
                        } else if (this.dialogKind == 11) {
                            this.dialogText = "";
                            this.prevState = this.subState;
                            this.awaitingChoice = true;
                            this.subState = 34;
                        } else if (this.dialogKind == 13) {
                            this.dialogText = "";
                            this.prevState = this.subState;
                            this.awaitingChoice = false;
                            this.subState = 64;
                        }
                    } else if (code.equals("F")) {
                        // The shop list depends on shopKind: 0 uses the item shop, 1 the magic
                        // shop.
                        if (this.shopKind == 0) {
                            this.dialogText = this.shopPrompt;
                        } else if (this.shopKind == 1) {
                            this.dialogText = this.magicShopPrompt;
                        }
                        this.prevState = this.subState;
                        this.awaitingChoice = true;
                        this.subState = 15;
                    } else if (code.equals("G")) {
                        this.dialogText = this.yesNoPrompt;
                        this.prevState = this.subState;
                        this.awaitingChoice = true;
                        this.subState = 16;
                        setFocusMode(0);
                    } else if (code.equals("H")) {
                        if (this.dialogKind == 13) {
                            this.dialogText = this.yesNoPrompt;
                            this.prevState = this.subState;
                            this.awaitingChoice = true;
                            this.subState = 67;
                        }
                    } else if (code.equals("I")) {
                        if (this.dialogKind == 13) {
                            // Lists only present units 0 to 4 that have magic. Cancel goes back
                            // through menuAction 7.
                            this.dialogText = buildUnitMenuFull(2, 2, 60, false, true, true);
                            chosenFriend = 0;
                            this.prevState = this.subState;
                            this.awaitingChoice = true;
                            this.subState = 68;
                            this.setFocusMode(0);
                            menuAction = 7;
                        }
                    } else if (code.equals("J")) {
                        if (this.dialogKind == 13) {
                            this.dialogText = this.yesNoPrompt;
                            this.prevState = this.subState;
                            this.awaitingChoice = true;
                            this.subState = 69;
                        }
                    } else if (code.equals("K")) {
                        if (this.dialogKind == 13) {
                            this.dialogText = this.yesNoPrompt;
                            this.prevState = this.subState;
                            this.awaitingChoice = true;
                            this.subState = 70;
                        }
                    } else if (code.equals("L")) {
                        if (this.dialogKind == 13) {
                            this.dialogText = this.yesNoPrompt;
                            this.prevState = this.subState;
                            this.awaitingChoice = true;
                            this.subState = 71;
                        }
                    } else if (code.equals("Q")) {
                        if (this.dialogKind == 13) {
                            // Lists present dragon units with life. Cancel goes back through
                            // menuAction 6.
                            this.dialogText = buildDragonMenu(2, 2, 60);
                            chosenFriend = 0;
                            this.prevState = this.subState;
                            this.awaitingChoice = true;
                            this.subState = 81;
                            this.setFocusMode(0);
                            menuAction = 6;
                        }
                    }
                    // The line collected so far is kept, and reading stops until the choice is
                    // answered.
                    this.logLines[this.lineIndex] = this.pendingText;
                    break;
                }
                // \c and \o split the text at the \c marker and ask yes or no. \o also shows the
                // gold panel first.
                if (code.equals("c")) {
                    this.splitCue(segment);
                    this.dialogText = this.yesNoPrompt;
                    this.awaitingChoice = true;
                    this.prevState = this.subState;
                    this.subState = 4;
                }
                if (code.equals("o")) {
                    this.splitCue(segment);
                    this.drawGoldPanel(gc);
                    this.dialogText = this.yesNoPrompt;
                    this.awaitingChoice = true;
                    this.prevState = this.subState;
                    this.subState = 4;
                } else if (code.equals("d")) {
                    this.markNpcDefeated(segment);
                    this.prevState = this.subState;
                    this.subState = 5;
                } else if (code.equals("e")) {
                    this.removeNpc(gc, segment);
                    this.prevState = this.subState;
                    this.subState = 5;
                } else if (code.equals("g")) {
                    this.prevState = this.subState;
                    this.subState = 2;
                    this.pageBreak = true;
                } else if (code.equals("k")) {
                    this.exitKind = this.parseScriptInt(segment);
                    this.prevState = this.subState;
                    this.subState = 6;
                } else if (code.equals("l")) {
                    this.prevState = this.subState;
                    this.subState = 5;
                    this.spendGold();
                    this.drawGoldPanel(gc);
                } else if (code.equals("m")) {
                    this.addGoldFromScript(segment);
                    this.drawGoldPanel(gc);
                    this.prevState = this.subState;
                    this.subState = 5;
                } else if (code.equals("n")) {
                    this.prevState = this.subState;
                    this.subState = 1;
                } else if (code.equals("p")) {
                    this.prevState = this.subState;
                    this.subState = 3;
                    this.pageBreak = true;
                } else if (code.equals("r")) {
                    // Reads a two-digit index and a two-character value. Indices 4, 7 and 8 map to
                    // slots 0, 1 and 2, and other values are used as they are. For example, " 07
                    // ab" stores "ab" in rewardTexts[1] and moves 6 on.
                    i = Integer.parseInt(segment.substring(this.scriptPos + 1, this.scriptPos + 3));
                    if (i == 4) {
                        i = 0;
                    } else if (i == 7) {
                        i = 1;
                    } else if (i == 8) {
                        i = 2;
                    }
                    this.rewardTexts[i] = segment.substring(this.scriptPos + 4, this.scriptPos + 6);
                    this.scriptPos = this.scriptPos + 6;
                    this.prevState = this.subState;

                    this.subState = 5;
                } else if (code.equals("x")) {
                    this.applyFlagCommand(segment);
                    this.prevState = this.subState;
                    this.subState = 5;
                } else if (code.equals("y")) {
                    this.prevState = this.subState;
                    this.subState = 8;
                    this.pageBreak = true;
                } else if (code.equals("z")) {
                    this.prevState = this.subState;
                    this.subState = 0;
                    this.pageBreak = true;
                } else if (code.equals("X")) {
                    int flagMap, flagNpc, flagValue;
                    int mapNo = this.parseMapId(segment);
                    if (segment.length() == 20) {
                        this.pendingCode = segment.substring(10);
                        switchGatePair(mapNo);
                    } else if (segment.length() == 27) {
                        flagMap = Integer.parseInt(segment.substring(10, 13));
                        flagNpc = Integer.parseInt(segment.substring(13, 15)) - 1;
                        flagValue = Integer.parseInt(segment.substring(15, 17));
                        if (flagStates[this.mapFlagIndex(flagMap, flagNpc)] == flagValue) {
                            this.pendingCode = segment.substring(17);
                            switchGatePair(mapNo);
                        } else {
                            this.pendingCode = "这里好像有人管理，不对我们开放！\\z";
                        }
                    } else if (segment.length() == 32) {
                        flagMap = Integer.parseInt(segment.substring(15, 18));
                        flagNpc = Integer.parseInt(segment.substring(18, 20)) - 1;
                        flagValue = Integer.parseInt(segment.substring(20, 22));
                        if (flagStates[this.mapFlagIndex(flagMap, flagNpc)] == flagValue) {
                            this.pendingCode = segment.substring(22);
                            switchGatePair(mapNo);
                        } else {
                            segment = "这里好像有人管理，不对我们开放！\\z";
                        }
                    }
                    // A segment mentioning \E 01 or \E 02 is replaced by \k 01 or \k 02. Reading
                    // restarts at 0, so the next pass of the loop sets exitKind.
                    if (segment.indexOf("\\E 01") >= 0) {
                        segment = "\\k 01";
                    } else if (segment.indexOf("\\E 02") >= 0) {
                        segment = "\\k 02";
                    }
                    this.scriptPos = 0;
                    this.lineIndex = 0;
                    for (i = 0; i < this.logLines.length; i++)
                        this.logLines[i] = "";
                } else if (code.equals("I")) {
                    this.scriptPos = this.scriptPos + 3;
                    this.prevState = this.subState;
                    this.subState = 5;
                } else if (code.equals("B")) {
                    this.itemIndex = Integer.parseInt(segment.substring(this.scriptPos + 1, this.scriptPos + 3));
                    this.scriptPos = this.scriptPos + 3;
                    this.prevState = this.subState;
                    this.subState = 5;
                } else if (code.equals("J")) {
                    this.runScriptStep(segment, gc);
                    this.prevState = this.subState;
                    this.subState = 7;
                } else if (code.equals("F")) {
                    this.startBattle(segment);
                    this.prevState = this.subState;
                    this.subState = 80;
                    this.pageBreak = true;
                } else if (code.equals("M")) {
                    this.prevMapId = mapId;
                    mapId = Integer.parseInt(segment.substring(this.scriptPos + 1, this.scriptPos + 4));
                    this.playerX = Integer.parseInt(segment.substring(this.scriptPos + 4, this.scriptPos + 6));
                    this.playerY = Integer.parseInt(segment.substring(this.scriptPos + 7, this.scriptPos + 9));
                    // Entering map 2 from the world map ignores the stored position, and the
                    // player's facing picks one of three entry points.
                    if (mapId == 2 && this.prevMapId == 0) {
                        switch (this.facing) {
                            case -2:
                                this.playerX = 1;
                                this.playerY = 22;
                                break;
                            case -1:
                                this.playerX = 22;
                                this.playerY = 2;
                                break;
                            case 2:
                                this.playerX = 38;
                                this.playerY = 31;
                                break;
                            default:
                                break;
                        }
                    }
                    this.scriptPos = this.scriptPos + 9;
                    this.prevState = this.subState;
                    this.subState = 50;
                } else if (code.equals("W")) {
                    this.prevMapId = mapId;
                    mapId = 0;
                    this.playerX = Integer.parseInt(segment.substring(this.scriptPos + 1, this.scriptPos + 4));
                    this.playerY = Integer.parseInt(segment.substring(this.scriptPos + 5, this.scriptPos + 8));
                    this.scriptPos = this.scriptPos + 8;
                    this.prevState = this.subState;
                    this.subState = 50;
                } else if (code.equals("1")) {
                    this.partyChoice = Integer.parseInt(segment.substring(this.scriptPos + 1, this.scriptPos + 3));
                    this.dialogKind = 9;
                    this.prevState = this.subState;
                    optionChoice = 52;
                    this.subState = 52;
                } else if (code.equals("2")) {
                    this.partyChoice = Integer.parseInt(segment.substring(this.scriptPos + 1, this.scriptPos + 3));
                    this.dialogKind = 11;
                    this.prevState = this.subState;
                    optionChoice = 56;
                    this.subState = 56;
                } else if (code.equals("3")) {
                    this.dialogKind = 10;
                    this.prevState = this.subState;
                    optionChoice = 53;
                    this.subState = 53;
                } else if (code.equals("4")) {
                    this.dialogKind = 10;
                    this.prevState = this.subState;
                    optionChoice = 54;
                    this.subState = 54;
                } else if (code.equals("5")) {
                    this.dialogKind = 10;
                    this.prevState = this.subState;
                    optionChoice = 55;
                    this.subState = 55;
                } else if (code.equals("6")) {
                    this.dialogKind = 11;
                    this.prevState = this.subState;
                    this.subState = 57;
                }
                // Commands that left no text continue at once. Otherwise the line is stored, and
                // sub-states 1, 3, 5 and 7 go on to a new line while one is left.
                if (this.pendingText.equals("")) {
                    continue;
                }
                this.logLines[this.lineIndex] = this.pendingText;
                this.pendingText = "";
                if (this.subState == 3 || this.subState == 1 || this.subState == 5 || this.subState == 7) {
                    this.lineIndex = this.lineIndex + 1;
                    if (this.lineIndex < this.logLines.length)
                        continue;
                }
                break;
            }
            // Plain characters fill lines of 9. When the third line fills, the page ends with
            // sub-state 2.
            this.pendingText = this.pendingText + ch;
            this.scriptPos = this.scriptPos + 1;
            if (this.pendingText.length() >= 9) {
                this.logLines[this.lineIndex] = this.pendingText;
                this.pendingText = "";
                this.lineIndex = this.lineIndex + 1;
                if (this.lineIndex >= this.logLines.length) {
                    this.prevState = this.subState;
                    this.subState = 2;
                    this.pageBreak = true;
                    break;
                }
            }
        }
        // Reaching the end of the text always ends the script with sub-state 0.
        if (this.scriptPos + 1 > segment.length()) {
            this.prevState = this.subState;
            this.subState = 0;
            this.pageBreak = true;
        }
        // For texts read no further than position 39, panelState decides whether the box slides
        // open again (0) or stays open (5). Texts with a choice, with none of the listed
        // page-ending codes, or with a menu or move code stay open; plain text and text with only
        // page-ending codes slide.
        if (this.scriptPos <= 39) {
            if (segment.indexOf("/") < 0) {
                if (segment.indexOf("\\") < 0) {
                    this.panelState = 0;
                } else if (segment.indexOf("\\z") <= 0 && segment.indexOf("\\g") <= 0 && segment.indexOf("\\J") <= 0 && segment.indexOf("\\B") <= 0 && segment.indexOf("\\x") <= 0 && segment.indexOf("\\d") <= 0 && segment.indexOf("\\e") <= 0 && segment.indexOf("\\F") <= 0 && segment.indexOf("\\y") <= 0)
                    this.panelState = 5;
                else if (segment.indexOf("\\c") < 0 && segment.indexOf("\\1") < 0 && segment.indexOf("\\2") < 0 && segment.indexOf("\\3") < 0 && segment.indexOf("\\4") < 0 && segment.indexOf("\\5") < 0 && segment.indexOf("\\o") < 0 && segment.indexOf("\\M") < 0 && segment.indexOf("\\W") < 0 && segment.indexOf("\\X") < 0)
                    this.panelState = 0;
                else
                    this.panelState = 5;
            } else {
                this.panelState = 5;
            }
        }
        // One exact line also frees the map images and shows the enemy body image.
        if (this.pendingText.equals("好吧。乐毅")) {
            releaseMapImages();
            drawBodyImage(gc, randomFace);
        }
        this.redrawFlag = 1;
    }

    /**
     * Draws the text box and, once it is fully open, every line up to lineIndex at 19 px spacing.
     * Sub-states 1, 5 and 7 request a renderer frame at once.
     */
    public void drawTextPanel(Graphics gc, String script) {
        this.inRender = true;
        if (this.subState == 1 || this.subState == 5 || this.subState == 7) {
            this.redrawFlag = 1;
        }
        // During event 80 a pending choice is handed straight to the renderer.
        if (this.awaitingChoice && this.eventCode == 80) {
            this.redrawFlag = 1;
            this.awaitingChoice = false;
        }
        this.textTicks++;
        this.drawMenuBox(gc);
        if (this.panelState == 5) {
            int i;
            if (this.lineIndex >= this.logLines.length)
                this.lineIndex = this.logLines.length - 1;
            gc.setColor(0xFFFFFF);
            for (i = 0; i <= this.lineIndex; i++)
                drawShadowText(gc, this.logLines[i],
                        boxRect[0] + 6,
                        boxRect[1] + 3 + i * 19, 0xFFFFFF,
                        this.boldFont);
        }
        this.inRender = false;
    }

    /**
     * Draws the fixed text box at (6, 135) sized 164x65, with corner art from dialogFrame and a
     * centred opening animation driven by panelState.
     */
    public void drawMenuBox(Graphics gc) {
        gc.setClip(0, 0, screenWidth, screenHeight);
        boxRect[0] = 6;
        boxRect[1] = 135;
        boxRect[2] = 164;
        boxRect[3] = 65;
        // The box image is rebuilt when panelState is 0 or the image is missing, then reused on
        // later frames.
        if (this.panelState == 0 || this.boxImage == null) {
            this.boxImage = Image.createImage(boxRect[2], boxRect[3]);
            this.boxGraphics = this.boxImage.getGraphics();
            fillRectStyled(this.boxGraphics, 0, 0, 0, boxRect[2], boxRect[3], 0);
            this.boxGraphics.setStrokeStyle(Graphics.SOLID);
            this.boxGraphics.setColor(20, 45, 0);
            this.boxGraphics.drawRect(0, 0, boxRect[2], boxRect[3]);
            this.boxGraphics.setColor(196, 171, 117);
            this.boxGraphics.drawRect(1, 1, boxRect[2] - 2, boxRect[3] - 2);
            this.boxGraphics.setColor(101, 74, 27);
            this.boxGraphics.drawRect(2, 2, boxRect[2] - 4, boxRect[3] - 4);
            this.boxGraphics.setColor(74, 51, 18);
            this.boxGraphics.drawRect(3, 3, boxRect[2] - 6, boxRect[3] - 6);
        }
        // Each corner clips a 25x24 piece from dialogFrame. The right and bottom pieces are picked
        // by shifting the image 25 or 24 px further left or up.
        gc.setClip(boxRect[0] - 6, boxRect[1] - 8, 25, 24);
        gc.drawImage(this.dialogFrame, boxRect[0] - 6, boxRect[1] - 8, Graphics.LEFT | Graphics.TOP);
        gc.setClip(boxRect[0] + 6 + boxRect[2] - 25, boxRect[1] - 8, 25, 24);
        gc.drawImage(this.dialogFrame, boxRect[0] + 6 + boxRect[2] - 50, boxRect[1] - 8, Graphics.LEFT | Graphics.TOP);
        gc.setClip(boxRect[0] - 6, boxRect[1] + 8 + boxRect[3] - 24, 25, 24);
        gc.drawImage(this.dialogFrame, boxRect[0] - 6, boxRect[1] + 8 + boxRect[3] - 48, Graphics.LEFT | Graphics.TOP);
        gc.setClip(boxRect[0] + 6 + boxRect[2] - 25, boxRect[1] + 8 + boxRect[3] - 24, 25, 24);
        gc.drawImage(this.dialogFrame, boxRect[0] + 6 + boxRect[2] - 50,
                boxRect[1] + 8 + boxRect[3] - 48, Graphics.LEFT | Graphics.TOP);
        gc.setClip(0, 0, screenWidth, screenHeight);
        this.panelState = this.panelState + 1;
        if (this.panelState > 5)
            this.panelState = 5;
        // The visible strip grows around y 167. State 1 clips from y 161 with height 12, and state
        // 5 from y 134 with height 66.
        gc.setClip(boxRect[0],
                167 - 33 * this.panelState / 5,
                boxRect[2], 33 * this.panelState / 5 * 2);
        gc.drawImage(this.boxImage, boxRect[0], boxRect[1], Graphics.LEFT | Graphics.TOP);
        gc.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Returns value - shift when the draw is below threshold, and fallback otherwise. With (256,
     * 5, 2, 0), draws 0 to 4 give -2 to 2, and the other 251 give 0.
     */
    public int randomOffset(int range, int threshold, int shift, int fallback) {
        int value = Math.abs(random.nextInt()) % range;
        if (value < threshold) {
            return value - shift;
        }
        return fallback;
    }

    /**
     * Runs one frame of the loading effect and updates effectTimer. The loading scene hands over
     * to the renderer when the timer is 0.
     */
    public void drawEffect(Graphics gc, int phase) {
        switch (phase) {
            case 6:
            case 7:
                gc.setClip(0, 0, screenWidth, screenHeight);
                if (effectTimer == 0) {
                    // Starting from 22, the timer falls to 5 on the first frame and to 0 on the
                    // second, so the darkening lasts two frames.
                    effectTimer = 22;
                }
                effectTimer /= 4;
                fillRectStyled(gc, 0, 0, 0, screenWidth, screenHeight, 4);
                if (effectTimer <= 2) {
                    effectTimer = 0;
                }
                break;
            case 8:
                // Phase 8 runs for 25 frames. Every third frame shows the banner in the face box,
                // and the others show the enemy body or headIndex's face, depending on shopKind.
                effectTimer++;
                if (effectTimer < 25) {
                    if (effectTimer % 3 == 0) {
                        gc.setClip(70, 86, 35, 35);
                        gc.drawImage(bannerImage, 0, 0, Graphics.LEFT | Graphics.TOP);
                        break;
                    }
                    if (shopKind == 0) {
                        drawBodyImage(gc, randomFace);
                        break;
                    }
                    drawHeadOnly(gc, headIndex);
                    break;
                }
                if (shopKind == 0) {
                    drawBodyImage(gc, randomFace);
                } else {
                    drawHeadOnly(gc, headIndex);
                }
                effectTimer = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Rolls a random enemy. Race draws 0 to 8 become races 0 to 2 (3 of 11 each), and draws 9 and
     * 10 become races 3 and 4. The element is 0 to 3, and life is the party's rounded average.
     */
    public void rollEncounter(boolean unused) {
        spawnCount = 0;
        randomFace = Math.abs(random.nextInt()) % 11;
        if (randomFace <= 8) {
            randomFace %= 3;
        } else {
            randomFace -= 6;
        }
        randomElement = Math.abs(random.nextInt()) % 4;
        randomHp = averagePartyHp();
    }

    /**
     * Combines the chant of race (0 to 4) with the spell of the current element. Both indices must
     * be in range.
     */
    public String spellChant(int race) {
        String[] chants = {"继承地精巫术，", "让你感受一下人之五元，", "龙人秘术，", "侵犯者唯有死！龙骑将奥义，",
                "信仰值得信赖的一切，龙之力量释放，"};
        String[] spells = {"冰之镜阵", "豪火龙术", "雷神之印", "暗邪之眼", "苦毒银枪"};
        return chants[race] + spells[randomElement];
    }

    /**
     * Builds an enemy name from an element prefix and a race suffix. Out-of-range values leave
     * that part empty.
     */
    public String enemyTitle(int race) {
        String title = "";
        if (randomElement == 0) {
            title = "冰镜之";
        }
        if (randomElement == 1) {
            title = "火蛊之";
        }
        if (randomElement == 2) {
            title = "雷印之";
        }
        if (randomElement == 3) {
            title = "暗影之";
        }
        if (randomElement == 4) {
            title = "巫毒之";
        }
        if (race == 0) {
            title = title + "地精";
        }
        if (race == 1) {
            title = title + "人";
        }
        if (race == 2) {
            title = title + "龙人";
        }
        if (race == 3) {
            title = title + "龙骑将";
        }
        if (race == 4) {
            title = title + "龙";
        }
        return title;
    }

    /**
     * Averages column 4 of every present unit and rounds down to hundreds. For example, 300 and
     * 280 give 580 / 2 = 290, which becomes 200. At least one unit must be present.
     */
    public int averagePartyHp() {
        int total = 0;
        int members = 0;
        for (int unit = 0; unit < 10; unit++) {
            if (unitStats[unit][0] == 1) {
                total += unitStats[unit][4];
                members++;
            }
        }
        return total / members / 100 * 100;
    }

    /**
     * Fills the rectangle black and draws four nested outlines, one pixel apart, from dark green
     * to brown.
     */
    public void drawFrameBox(Graphics gc, int x, int y, int width, int height) {
        gc.setStrokeStyle(Graphics.SOLID);
        fillRectStyled(gc, 0, x, y, width, height, 0);
        gc.setColor(20, 45, 0);
        gc.drawRect(x, y, width, height);
        gc.setColor(196, 171, 117);
        gc.drawRect(x + 1, y + 1, width - 2, height - 2);
        gc.setColor(101, 74, 27);
        gc.drawRect(x + 2, y + 2, width - 4, height - 4);
        gc.setColor(74, 51, 18);
        gc.drawRect(x + 3, y + 3, width - 6, height - 6);
    }

    /**
     * Splits the copper total into three coins. For example, 123456 shows 12 gold, 34 silver and
     * 56 copper.
     */
    public void drawGoldPanel(Graphics gc) {
        drawFrameBox(gc, 89, 1, 85, 62);
        drawShadowText(gc, "金", 92, 4, 0xFFFFFF, boldFont);
        drawShadowTextAt(gc, playerStats[0] / 10000 + "", 170, 6, 0xFFFFFF, boldFont, Graphics.RIGHT | Graphics.TOP);
        drawShadowText(gc, "银", 92, 23, 0xFFFFFF, boldFont);
        drawShadowTextAt(gc, playerStats[0] / 100 % 100 + "", 170, 25, 0xFFFFFF, boldFont, Graphics.RIGHT | Graphics.TOP);
        drawShadowText(gc, "铜", 92, 42, 0xFFFFFF, boldFont);
        drawShadowTextAt(gc, playerStats[0] % 100 + "", 170, 44, 0xFFFFFF, boldFont, Graphics.RIGHT | Graphics.TOP);
    }

    /**
     * Shows five items from pageStart + 1 with their counts right-aligned at x 110.
     */
    public void drawItemList(Graphics gc) {
        drawFrameBox(gc, 1, 65, 113, 98);
        for (int row = 0; row < 5; row++) {
            drawShadowText(gc, itemNames[pageStart + row + 1], 4, 68 + row * 19, 0xFFFFFF, boldFont);
            drawShadowTextAt(gc, playerStats[pageStart + row + 1] + "", 110, 68 + row * 19, 0xFFFFFF,
                    boldFont, Graphics.RIGHT | Graphics.TOP);
        }
    }

    /**
     * Draws the four-line restart warning in a framed box.
     */
    public void drawRestartPrompt(Graphics gc) {
        drawFrameBox(gc, 8, 68, 160, 110);
        drawShadowText(gc, "重新开始游戏。", 15, 75, 0xFFFFFF, boldFont);
        drawShadowText(gc, "在游戏中保存的话，", 15, 95, 0xFFFFFF, boldFont);
        drawShadowText(gc, "将覆盖之前的记录。", 15, 115, 0xFFFFFF, boldFont);
        drawShadowText(gc, "是否重新开始？", 15, 135, 0xFFFFFF, boldFont);
    }

    /**
     * Draws the map at 2 px per cell, or 4 px when it has fewer than 20 rows, from origin (64 -
     * mapWidth, 80 - mapHeight). Tiles above 39 get a grey outline and others a white one.
     */
    public void drawMiniMap(Graphics gc) {
        int cell = 2;
        if (mapHeight < 20) {
            cell = 4;
        }
        for (int row = 0; row < mapHeight; row++) {
            for (int col = 0; col < mapWidth; col++) {
                if (mapCells[col][row] / 10000 > 39) {
                    gc.setColor(0x666666);
                } else {
                    gc.setColor(0xFFFFFF);
                }
                gc.drawRect(64 - mapWidth + col * cell, 80 - mapHeight + row * cell, cell, cell);
                if (mapCells[col][row] % 100 != 99 && mapCells[col][row] % 100 != 31 && mapCells[col][row] % 100 != 32) {
                    gc.setColor(0xFF0000);
                }
                gc.fillRect(64 - mapWidth + col * cell - 1, 80 - mapHeight + row * cell - 1, cell + 2, cell + 2);
            }
        }
        gc.setColor(0x0000FF);
        gc.drawRect(64 - mapWidth - 1, 80 - mapHeight - 1, mapWidth * cell + 2, mapHeight * cell + 2);
        gc.setColor(0xBBBBBB);
        gc.drawRect(64 - mapWidth - 2, 80 - mapHeight - 2, mapWidth * cell + 4, mapHeight * cell + 4);
    }

    /**
     * Marks the player's cell on the minimap with a 4 px square in a random blue-green shade, so
     * it flickers from frame to frame.
     */
    public void drawCursorMarker(Graphics gc, int unused) {
        int cell = 2;
        if (mapHeight < 20) {
            cell = 4;
        }
        gc.setColor(0, Math.abs(random.nextInt()) % 255, 255);
        gc.fillRect(64 - mapWidth + playerX * cell - 1, 80 - mapHeight + playerY * cell - 1, 4, 4);
    }

    /**
     * Draws the two-line save error message in a framed box.
     */
    public void drawSaveError(Graphics gc) {
        drawFrameBox(gc, 14, 98, 211, 55);
        drawShadowText(gc, "数据保存发生错误，", 20, 110, 0xFFFFFF, boldFont);
        drawShadowText(gc, "保存的数据丢失。", 20, 130, 0xFFFFFF, boldFont);
    }

    /**
     * Shows the name of key item 1, 2 or 3 centred in a bottom box. Item 0 draws nothing.
     */
    public void drawKeyItem(Graphics gc) {
        if (itemIndex == 0) {
            return;
        }
        gc.setClip(0, 0, screenWidth, screenHeight);
        drawFrameBox(gc, 1, 158, 174, 45);
        String name = " ";
        if (itemIndex == 1) {
            name = "背包";
        } else if (itemIndex == 2) {
            name = "黑龙珠";
        } else if (itemIndex == 3) {
            name = "屠龙枪";
        }
        drawShadowText(gc, name, 88 - defaultFont.stringWidth(name) / 2, 171, 0xFFFFFF, boldFont);
    }

    /**
     * Draws a unit's race and life, and its weapon name one row lower, in a box at (88, 108).
     */
    public void drawUnitStats(Graphics gc, int unit) {
        drawFrameBox(gc, 88, 108, 88, 96);
        drawShadowText(gc, getUnitName(unit, 2), 93, 119, 0xFFFFFF, boldFont);
        drawShadowText(gc, "生命", 93, 138, 0xFFFFFF, boldFont);
        drawShadowTextAt(gc, String.valueOf(unitStats[unit][2]), 171, 138, 0xFFFFFF, boldFont, Graphics.RIGHT | Graphics.TOP);
        drawShadowText(gc, "武器", 93, 157, 0xFFFFFF, boldFont);
        drawShadowTextAt(gc, getUnitName(unit, 3), 171, 176, 0xFFFFFF, boldFont, Graphics.RIGHT | Graphics.TOP);
    }

    /**
     * Draws a unit's name, life and magic in a box at (88, 100).
     */
    public void drawUnitCard(Graphics gc, int unit) {
        int top = 104;
        drawFrameBox(gc, 88, top - 4, 88, 62);
        drawShadowText(gc, getUnitName(unit, 0), 91, top, 0xFFFFFF, boldFont);
        drawShadowText(gc, "生命", 91, top + 19, 0xFFFFFF, boldFont);
        drawShadowTextAt(gc, unitStats[unit][2] + "", 173, top + 19, 0xFFFFFF, boldFont, Graphics.RIGHT | Graphics.TOP);
        drawShadowText(gc, "魔法", 91, top + 38, 0xFFFFFF, boldFont);
        drawShadowTextAt(gc, unitStats[unit][3] + "", 173, top + 38, 0xFFFFFF, boldFont, Graphics.RIGHT | Graphics.TOP);
    }

    /**
     * Slides the unit's face panel in from the right over five calls: x = 176 - 80 * step / 5, so
     * step 1 draws at 160 and step 5 at 96. The panel image is rebuilt when the slide restarts at
     * step 0.
     */
    public void drawHeadPanel(Graphics gc, int unit) {
        gc.setClip(0, 0, screenWidth, screenHeight);
        if (headSlideStep == 0) {
            headPanelImage = Image.createImage(80, 96);
            headPanelGraphics = headPanelImage.getGraphics();
        }
        drawFrameBox(headPanelGraphics, 0, 0, 80, 96);
        if (headImages == null) {
            headImages = loadImages("/head.bin", -1);
        }
        headPanelGraphics.setClip(23, 4, 42, 48);
        headPanelGraphics.drawImage(headImages[unit], 23, 4, Graphics.LEFT | Graphics.TOP);
        headPanelGraphics.setClip(0, 0, 80, 96);
        drawShadowTextAt(headPanelGraphics, getUnitName(unit, 0), 23, 56, 0xFFFFFF, plainFont, Graphics.LEFT | Graphics.TOP);
        headSlideStep++;
        if (headSlideStep > 5) {
            headSlideStep = 5;
        }
        try {
            gc.drawImage(headPanelImage, screenWidth - 80 * headSlideStep / 5, 2, Graphics.LEFT | Graphics.TOP);
        } catch (Exception e) {
        }
        System.gc();
    }

    public void drawHeadOnly(Graphics gc, int unit) {
        drawHeadImage(gc, unit, false);
    }

    /**
     * Draws face number unit in the 43x43 box at (66, 82), loading head.bin on first use. framed
     * also draws the box outline.
     */
    public void drawHeadImage(Graphics gc, int unit, boolean framed) {
        if (headImages == null) {
            headImages = loadImages("/head.bin", -1);
        }
        if (framed) {
            drawFrameBox(gc, 66, 82, 43, 43);
        }
        gc.setClip(66, 82, 43, 43);
        gc.drawImage(headImages[unit], 70, 86, Graphics.LEFT | Graphics.TOP);
        gc.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Redraws the banner behind the card, then the unit's name, race, life and magic.
     */
    public void drawBattleCard(Graphics gc, int unit) {
        gc.setClip(88, 0, 88, 86);
        gc.drawImage(bannerImage, 0, 0, Graphics.LEFT | Graphics.TOP);
        gc.setClip(0, 0, screenWidth, screenHeight);
        drawFrameBox(gc, 88, 3, 88, 80);
        drawShadowText(gc, getUnitName(unit, 0), 93, 5, 0xFFFFFF, boldFont);
        drawShadowTextAt(gc, getUnitName(unit, 2), 174, 24, 0xFFFFFF, boldFont, Graphics.RIGHT | Graphics.TOP);
        drawShadowTextAt(gc, "生命  " + unitStats[unit][2], 93, 43, 0xFFFFFF, boldFont, Graphics.LEFT | Graphics.TOP);
        drawShadowTextAt(gc, "魔法  " + unitStats[unit][3], 93, 62, 0xFFFFFF, boldFont, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Draws enemy body image body in the same 43x43 box as the faces, loading body.bin on first
     * use.
     */
    public void drawBodyImage(Graphics gc, int body) {
        if (bodyImages == null) {
            bodyImages = loadImages("/body.bin", -1);
        }
        gc.setClip(66, 82, 43, 43);
        gc.drawImage(bodyImages[body], 70, 86, Graphics.LEFT | Graphics.TOP);
        gc.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Shows the current enemy's element, race and life in a box at (88, 3).
     */
    public void drawEnemyInfo(Graphics gc) {
        gc.setClip(0, 0, screenWidth, screenHeight);
        drawFrameBox(gc, 88, 3, 85, 65);
        String text = null;
        if (randomElement == 0) {
            text = "冰镜之";
        }
        if (randomElement == 1) {
            text = "火蛊之";
        }
        if (randomElement == 2) {
            text = "雷印之";
        }
        if (randomElement == 3) {
            text = "暗影之";
        }
        if (randomElement == 4) {
            text = "巫毒之";
        }
        drawShadowTextAt(gc, text, 132, 8, 0xFFFFFF, boldFont, Graphics.HCENTER | Graphics.TOP);
        if (randomFace == 0) {
            text = "地精";
        }
        if (randomFace == 1) {
            text = "人";
        }
        if (randomFace == 2) {
            text = "龙人";
        }
        if (randomFace == 3) {
            text = "龙骑将";
        }
        if (randomFace == 4) {
            text = "龙";
        }
        drawShadowTextAt(gc, text, 132, 27, 0xFFFFFF, boldFont, Graphics.HCENTER | Graphics.TOP);
        drawShadowTextAt(gc, "生命    " + randomHp, 92, 48, 0xFFFFFF, boldFont, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Resets the tile size, sheet names and player position for map map. moving is set with no
     * direction, so tryMove ignores keys until updateMovement's two-frame cycle clears it.
     */
    public void setupMap(int map, int x, int y, int unused) {
        mapBackdrop = "m1.png";
        tileSize = 19;
        tileCount = 13;
        mapTileKinds = 8;
        mapId = map;
        if (mapId != 0 && mapId != 172) {
            playerSprite = "p1.png";
            tilesPerRow = 13;
        } else {
            playerSprite = "p2.png";
            tilesPerRow = 13;
        }
        playerX = x;
        playerY = y;
        animTick = 0;
        moveDir = 0;
        moving = true;
        redrawNeeded = true;
    }

    /**
     * Empties both sheet arrays. drawTile and drawSprite reload the whole pack on next use.
     */
    public void releaseMapImages() {
        for (int idx = 0; idx < 27; idx++) {
            buildImages[idx] = null;
        }
        for (int idx = 0; idx < 11; idx++) {
            peopleImages[idx] = null;
        }
        System.gc();
    }

    /**
     * Loads map mapNo from map.mp: size, tile layer, NPC layer, NPC kinds and texts, then NPC
     * states from flagStates. Map 0 goes to loadBigMap instead. A failure while reading returns
     * quietly, with the tables only partly rebuilt.
     */
    public void loadMap(Graphics gc, int mapNo) {
        setFocusMode(2);
        String fileName = "map.mp";
        if (mapNo != 0) {
            mapSeen = true;
            // Entering one of these maps sets the price level to its position; for example, map 22
            // gives level 2.
            int[] levelMaps = {4, 14, 22, 30, 40, 49, 59};
            for (int level = 0; level < levelMaps.length; level++) {
                if (mapNo == levelMaps[level]) {
                    levelIndex = level;
                    break;
                }
            }
            // Numbers are stored as ASCII digits (zero = 48), and tile numbers as two base-25
            // digits.
            int zero = 48;
            int base = 25;
            try {
                InputStream in = getClass().getResourceAsStream(fileName);
                System.gc();
                in.skip(3L);
                int target = mapNo;
                // Map numbers above 28 count their index position from 28.
                if (mapNo > 28) {
                    target = mapNo - 28;
                }
                // Walk the map index until the entry for this map is found
                for (int entry = 1; entry <= target; entry++) {
                    // Each index entry has a 4-digit length, 2 skipped bytes and a 3-digit map
                    // number. An entry for another map is skipped by its length plus 2.
                    int length = 1000 * (in.read() - zero) + 100 * (in.read() - zero)
                            + 10 * (in.read() - zero) + (in.read() - zero);
                    in.skip(2L);
                    if (100 * (in.read() - zero) + 10 * (in.read() - zero)
                            + (in.read() - zero) == mapNo) {
                        break;
                    }
                    in.skip(length + 2);
                }
                in.skip(2L);
                // Width and height are one byte each, counted from the byte 48; a byte of 68 gives
                // 20.
                mapWidth = in.read();
                mapHeight = in.read();
                mapWidth -= zero;
                mapHeight -= zero;
                in.skip(2L);
                System.gc();
                mapCells = new int[mapWidth][mapHeight];
                for (int col = 0; col < mapWidth; col++) {
                    for (int row = 0; row < mapHeight; row++) {
                        // 3099 is tile 0 with kind 30 and index 99, which getCellValue reads as an
                        // empty cell.
                        mapCells[col][row] = 3099;
                    }
                }
                System.gc();
                int headerValue = 10 * (in.read() - zero) + (in.read() - zero);
                readLine(in, 13);
                in.skip(1L);
                for (int row = 0; row < mapHeight; row++) {
                    for (int col = 0; col < mapWidth; col++) {
                        // Example: bytes for 1 and 2 give tile 25 * 1 + 2 = 27, stored as 270000
                        // added to the cell.
                        int tile = base * (in.read() - zero) + (in.read() - zero);
                        mapCells[col][row] += tile * 10000;
                    }
                    in.skip(2L);
                }
                int npcCount = 0;
                for (int row = 0; row < mapHeight; row++) {
                    for (int col = 0; col < mapWidth; col++) {
                        // A byte of 100 means no NPC. Any other byte numbers the next NPC in
                        // reading order.
                        int kind = in.read() - zero;
                        if (kind != 100 - zero) {
                            if (kind < tilesPerRow) {
                                npcCount++;
                                // Example: the third NPC, kind 3, on tile 27: 273099 - 97 =
                                // 273002, then - 2700 = 270302, which reads back as tile 27, kind
                                // 3, index 2.
                                mapCells[col][row] -= 99 - (npcCount - 1);
                                mapCells[col][row] -= 3000 - kind * 100;
                            } else {
                                npcCount++;
                                mapCells[col][row] -= 99 - (npcCount - 1);
                                // Larger kinds on map 172 are shifted down by 28. On other maps
                                // they become kind 37 (3700 + index), which isEventCell treats as
                                // an event cell.
                                if (mapNo == 172) {
                                    mapCells[col][row] -= 3000 - (kind - 28) * 100;
                                } else {
                                    mapCells[col][row] -= -700;
                                }
                            }
                        }
                    }
                    in.skip(2L);
                }
                tileKinds = new int[npcCount];
                tileTexts = new String[npcCount][10];
                // Each NPC has a kind line, then 10 slots. A slot whose two-digit marker is above
                // 0 is followed by a text line ending in byte 13 and one more byte; an empty slot
                // is just its 2 bytes.
                for (int npc = 0; npc < npcCount; npc++) {
                    tileKinds[npc] = readIntLine(in, 13);
                    in.skip(1L);
                    for (int line = 0; line < 10; line++) {
                        if (base * (in.read() - zero) + (in.read() - zero) > 0
                                && line < tileTexts[npc].length) {
                            tileTexts[npc][line] = readLine(in, 13);
                            in.skip(1L);
                        } else {
                            in.skip(2L);
                        }
                    }
                }
                animPhase = new int[npcCount];
                for (int npc = 0; npc < npcCount; npc++) {
                    animPhase[npc] = 0;
                }
                animCounter = new int[npcCount];
                for (int npc = 0; npc < npcCount; npc++) {
                    animCounter[npc] = 0;
                }
                tileStates = new int[npcCount];
                for (int npc = 0; npc < npcCount; npc++) {
                    // Pending states -2 and -3 become 10 and 20. The 10 or 20 offset is removed
                    // for tileStates, so the text line is the remainder.
                    if (flagStates[mapFlagIndex(mapNo, npc)] == -2) {
                        flagStates[mapFlagIndex(mapNo, npc)] = 10;
                    }
                    if (flagStates[mapFlagIndex(mapNo, npc)] == -3) {
                        flagStates[mapFlagIndex(mapNo, npc)] = 20;
                    }
                    if (flagStates[mapFlagIndex(mapNo, npc)] >= 20) {
                        tileStates[npc] = flagStates[mapFlagIndex(mapNo, npc)] - 20;
                    } else if (flagStates[mapFlagIndex(mapNo, npc)] >= 10) {
                        tileStates[npc] = flagStates[mapFlagIndex(mapNo, npc)] - 10;
                    } else {
                        tileStates[npc] = flagStates[mapFlagIndex(mapNo, npc)];
                    }
                }
                // Music changes only when arriving from the world map: underground maps get track
                // 8, the rest track 2.
                if (prevMapId == 0) {
                    if (usesUndergroundMusic()) {
                        playMusic(8);
                    } else {
                        playMusic(2);
                    }
                }
                in.close();
                System.gc();
                loadMapImages(gc);
                System.gc();
                return;
            } catch (Exception e) {
                return;
            }
        }
        loadBigMap(gc, mapNo, playerX, playerY);
    }

    public boolean isDungeonMap() {
        if (mapId != 24 && mapId != 25 && mapId != 21 && mapId != 27) {
            return false;
        }
        return true;
    }

    public boolean usesUndergroundMusic() {
        if (mapId != 24 && mapId != 25 && mapId != 21 && mapId != 27) {
            return false;
        }
        return true;
    }

    // Loads a 43x43 window of the 120x160 world map around the given position
    public void loadBigMap(Graphics gc, int mapNo, int centerX, int centerY) {
        // The window is centred on the player at (21, 21). It is moved up when it would run past
        // row 160, and left-clamped at column 0 with the player shifted to match.
        int zero = 48;
        int base = 25;
        String fileName = "bigMap.dat";
        mapWidth = 43;
        mapHeight = 43;
        // Example: centre (60, 150) gives offset (39, 129). The 12-row overflow moves it to (39,
        // 117) and the player to (21, 33).
        playerX = mapWidth / 2;
        playerY = mapHeight / 2;
        offsetX = centerX - playerX;
        offsetY = centerY - playerY;
        int overflow = offsetY + mapHeight - 160;
        if (overflow > 0) {
            offsetY -= overflow;
            playerY += overflow;
        }
        if (offsetX < 0) {
            playerX += offsetX;
            offsetX = 0;
        }
        try {
            InputStream in = getClass().getResourceAsStream(fileName);
            in.skip(3L);
            mapCells = new int[mapWidth][mapHeight];
            for (int col = 0; col < mapWidth; col++) {
                for (int row = 0; row < mapHeight; row++) {
                    mapCells[col][row] = 3099;
                }
            }
            // Rows above the window skip 240 bytes (120 two-byte tiles). Rows inside skip the
            // columns left of the window, read its part, and skip the rest. Every row ends with 2
            // more bytes.
            for (int row = 0; row < offsetY + mapHeight; row++) {
                if (row >= offsetY) {
                    in.skip(offsetX * 2);
                    if (offsetX + mapWidth >= 120) {
                        for (int col = offsetX; col < 120; col++) {
                            int tile = base * (in.read() - zero) + (in.read() - zero);
                            mapCells[col - offsetX][row - offsetY] += tile * 10000;
                        }
                    } else {
                        for (int col = offsetX; col < offsetX + mapWidth; col++) {
                            if (col >= 0) {
                                int tile = base * (in.read() - zero) + (in.read() - zero);
                                mapCells[col - offsetX][row - offsetY] += tile * 10000;
                            }
                        }
                        in.skip((120 - offsetX - mapWidth) * 2);
                    }
                } else {
                    in.skip(240L);
                }
                in.skip(2L);
            }
            // Skips the rest of the tile layer at 242 bytes per row.
            in.skip((160 - offsetY - mapHeight) * 242);
            int npcCount = 0;
            int npcTotal = 0;
            String npcList = "";
            // npcTotal counts every NPC in the rows read, so the matching text line can be found.
            // npcList records which of those fall inside the window, e.g. "3,7,".
            for (int row = 0; row < offsetY + mapHeight; row++) {
                for (int col = 0; col < 120; col++) {
                    int kind = in.read() - zero;
                    if (kind != 100 - zero) {
                        if (row >= offsetY && row < offsetY + mapHeight && col >= offsetX && col < offsetX + mapWidth) {
                            npcCount++;
                            mapCells[col - offsetX][row - offsetY] -= 99 - (npcCount - 1);
                            mapCells[col - offsetX][row - offsetY] -= 3000 - kind * 100;
                            npcList = npcList + npcTotal + ",";
                        }
                        npcTotal++;
                    }
                }
                in.skip(2L);
            }
            // Skips the NPC rows below the window at 122 bytes each.
            in.skip((160 - offsetY - mapHeight) * 122);
            animPhase = new int[npcCount];
            for (int npc = 0; npc < npcCount; npc++) {
                animPhase[npc] = 0;
            }
            animCounter = new int[npcCount];
            for (int npc = 0; npc < npcCount; npc++) {
                animCounter[npc] = 0;
            }
            tileKinds = new int[npcCount];
            tileTexts = new String[npcCount][10];
            tileStates = new int[npcCount];
            for (int npc = 0; npc < npcCount; npc++) {
                tileKinds[npc] = 1;
                tileTexts[npc][0] = "";
            }
            int npc = 0;
            readCursor = 0;
            // readIntToken returns -1 after the last listed index, so no later line matches.
            int nextNpc = readIntToken(npcList, ",");
            for (int line = 0; line <= npcTotal; line++) {
                String text = readLine(in, 13);
                in.skip(1L);
                if (line == nextNpc) {
                    tileTexts[npc][0] = text;
                    // Gate texts (\I) take their state from the world-map flag slot of their gate
                    // number. Other NPCs start in state 0.
                    if (text.substring(0, 2).equals("\\I")) {
                        int gate = parseMapId(text);
                        tileStates[npc] = flagStates[mapFlagIndex(0, gate)];
                    } else {
                        tileStates[npc] = 0;
                    }
                    npc++;
                    nextNpc = readIntToken(npcList, ",");
                }
            }
            in.close();
            // The first random encounter comes after 15 to 19 steps.
            encounterSteps = 15 + Math.abs(random.nextInt()) % 5;
            playMusic(7);
            applyGateStates();
            loadMapImages(gc);
        } catch (Exception e) {
        }
    }

    /**
     * For each gate text on the loaded window, passes locateNpcTile the NPC index and a tile: 70
     * for the active member of its pair, or 192, 137 or 191 for the other.
     */
    public void applyGateStates() {
        for (int npc = 0; npc < tileStates.length; npc++) {
            if (tileTexts[npc][0].substring(0, 2).equals("\\I")) {
                int gate = parseMapId(tileTexts[npc][0]);
                switch (gate) {
                    case 12:
                    case 21:
                        if (switchA == gate) {
                            locateNpcTile(npc, 70);
                            break;
                        }
                        locateNpcTile(npc, 192);
                        break;
                    case 13:
                    case 17:
                        if (switchC == gate) {
                            locateNpcTile(npc, 70);
                            break;
                        }
                        locateNpcTile(npc, 137);
                        break;
                    case 14:
                    case 15:
                        if (switchB == gate) {
                            locateNpcTile(npc, 70);
                            break;
                        }
                        locateNpcTile(npc, 191);
                        break;
                    case 16:
                    case 18:
                        if (switchD == gate) {
                            locateNpcTile(npc, 70);
                            break;
                        }
                        locateNpcTile(npc, 192);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    public void locateNpcTile(int npc, int tile) {
        for (int x = 0; x < mapWidth; x++) {
            for (int y = 0; y < mapHeight; y++) {
                if (getCellValue(2, x, y) == npc) {
                    getCellValue(0, x, y);
                    return;
                }
            }
        }
    }

    /**
     * Makes the other member of a gate's pair active: 12 and 21 share switchA, 14 and 15 switchB,
     * 13 and 17 switchC, 16 and 18 switchD. For example, using gate 12 makes 21 active.
     */
    public void switchGatePair(int gate) {
        switch (gate) {
            case 12:
                switchA = 21;
                break;
            case 13:
                switchC = 17;
                break;
            case 14:
                switchB = 15;
                break;
            case 15:
                switchB = 14;
                break;
            case 16:
                switchD = 18;
                break;
            case 17:
                switchC = 13;
                break;
            case 18:
                switchD = 16;
                break;
            case 21:
                switchA = 12;
                break;
            default:
                break;
        }
    }

    /**
     * Draws 9 columns by 11 rows of 20 px tiles, with the given cell at column 3, row 2 (pixel 60,
     * 40). Cells outside the map are filled black. inDrawMap blocks menus meanwhile.
     */
    public void drawMapView(Graphics gc, int x, int y, int dir) {
        inDrawMap = true;
        for (int col = 0; col < 9; col++) {
            for (int row = 0; row < 11; row++) {
                int px = col * 20;
                int py = row * 20;
                int cellX = col + x - 3;
                int cellY = row + y - 2;
                if (inMapBounds(cellX, cellY)) {
                    drawTile(gc, getCellValue(0, cellX, cellY), px, py);
                } else {
                    drawTile(gc, -1, px, py);
                }
            }
        }
        inDrawMap = false;
    }

    /**
     * Full map redraw: tiles first, then the player and visible NPCs over them.
     */
    public void drawMapWithCursor(Graphics gc) {
        drawMapView(gc, playerX, playerY, moveDir);
        drawMapTiles(gc, playerX, playerY);
    }

    /**
     * Advances the walk tick, repaints the cells under the moving figures, draws the player at
     * (60, 40), then animates and draws every shown NPC in view.
     */
    public void drawMapTiles(Graphics gc, int x, int y) {
        animTick++;
        if (animTick >= 8) {
            animTick = 0;
        }
        // Standing still, the cell opposite the facing is repainted; during a step, the cell in
        // the step direction is repainted. The player's own cell is repainted next, so the sprite
        // is drawn over clean tiles.
        if (moveDir == 0) {
            switch (facing) {
                case -2:
                    drawCell(gc, playerX - 1, playerY);
                    break;
                case -1:
                    drawCell(gc, playerX, playerY - 1);
                    break;
                case 1:
                    drawCell(gc, playerX, playerY + 1);
                    break;
                case 2:
                    drawCell(gc, playerX + 1, playerY);
                    break;
                default:
                    break;
            }
        } else {
            switch (facing) {
                case -2:
                    drawCell(gc, playerX + 1, playerY);
                    break;
                case -1:
                    drawCell(gc, playerX, playerY + 1);
                    break;
                case 1:
                    drawCell(gc, playerX, playerY - 1);
                    break;
                case 2:
                    drawCell(gc, playerX - 1, playerY);
                    break;
                default:
                    break;
            }
        }
        drawCell(gc, playerX, playerY);
        drawSprite(gc, animTick, 0, 60, 40, facing);
        for (int col = 0; col < 9; col++) {
            for (int row = 0; row < 11; row++) {
                int cellX = col + x - 3;
                int cellY = row + y - 2;
                if (inMapBounds(cellX, cellY) && hasShownNpc(cellX, cellY)) {
                    if (mapSeen && cellX == playerX && cellY == playerY) {
                        // An NPC stands on the arrival cell: move it to a free neighbour
                        mapSeen = false;
                        if (canStepTo(false, cellX + 1, cellY)) {
                            mapCells[cellX + 1][cellY] -= mapCells[cellX + 1][cellY] / 100 % 100 * 100 - mapCells[cellX][cellY] / 100 % 100 * 100;
                            mapCells[cellX + 1][cellY] -= mapCells[cellX + 1][cellY] % 100 - mapCells[cellX][cellY] % 100;
                        } else if (canStepTo(false, cellX, cellY + 1)) {
                            mapCells[cellX][cellY + 1] -= mapCells[cellX][cellY + 1] / 100 % 100 * 100 - mapCells[cellX][cellY] / 100 % 100 * 100;
                            mapCells[cellX][cellY + 1] -= mapCells[cellX][cellY + 1] % 100 - mapCells[cellX][cellY] % 100;
                        } else if (canStepTo(false, cellX, cellY - 1)) {
                            row -= 2;
                            mapCells[cellX][cellY - 1] -= mapCells[cellX][cellY - 1] / 100 % 100 * 100 - mapCells[cellX][cellY] / 100 % 100 * 100;
                            mapCells[cellX][cellY - 1] -= mapCells[cellX][cellY - 1] % 100 - mapCells[cellX][cellY] % 100;
                        } else if (canStepTo(false, cellX - 1, cellY)) {
                            col -= 2;
                            mapCells[cellX - 1][cellY] -= mapCells[cellX - 1][cellY] / 100 % 100 * 100 - mapCells[cellX][cellY] / 100 % 100 * 100;
                            mapCells[cellX - 1][cellY] -= mapCells[cellX - 1][cellY] % 100 - mapCells[cellX][cellY] % 100;
                        }
                        setCellValue(1, cellX, cellY, -1);
                        setCellValue(2, cellX, cellY, -1);
                    } else {
                        int px = col * 20;
                        int py = row * 20;
                        // Kind 1 is drawn in place, with a fixed frame on map 48. Kinds other than
                        // 0, 1 and 2 take a random facing: 5 of every 64 frames give -2 to 2.
                        if (tileKinds[getCellValue(2, cellX, cellY)] != 0 && tileKinds[getCellValue(2, cellX, cellY)] != 2) {
                            if (tileKinds[getCellValue(2, cellX, cellY)] == 1) {
                                if (mapId == 48) {
                                    drawSprite(gc, 0, getCellValue(1, cellX, cellY), px, py, 0);
                                } else {
                                    drawCell(gc, cellX, cellY);
                                    drawSprite(gc, animTick, getCellValue(1, cellX, cellY), px, py, 0);
                                }
                            } else {
                                animPhase[getCellValue(2, cellX, cellY)] = randomOffset(64, 5, 2, 0);
                                drawCell(gc, cellX, cellY);
                                drawSprite(gc, animTick, getCellValue(1, cellX, cellY), px, py, animPhase[getCellValue(2, cellX, cellY)]);
                            }
                        } else {
                            // Idle wanderers pick a direction on about 5 of 256 frames. Once
                            // moving, they advance 10 px per frame while the target is free,
                            // reserving it so the player cannot step in.
                            if (animPhase[getCellValue(2, cellX, cellY)] == 0) {
                                animPhase[getCellValue(2, cellX, cellY)] = randomOffset(256, 5, 2, 0);
                            } else {
                                animCounter[getCellValue(2, cellX, cellY)]++;
                                switch (animPhase[getCellValue(2, cellX, cellY)]) {
                                    case -2:
                                        // The counter is passed as the delay, so the NPC's own
                                        // reservation of the target does not block it mid-step.
                                        if (canStepTo(false, cellX + 1, cellY, animCounter[getCellValue(2, cellX, cellY)])) {
                                            px += animCounter[getCellValue(2, cellX, cellY)] * 10;
                                            reserveCell(cellX + 1, cellY);
                                            drawCell(gc, cellX + 1, cellY);
                                        }
                                        break;
                                    case -1:
                                        if (canStepTo(false, cellX, cellY + 1, animCounter[getCellValue(2, cellX, cellY)])) {
                                            py += animCounter[getCellValue(2, cellX, cellY)] * 10;
                                            reserveCell(cellX, cellY + 1);
                                            drawCell(gc, cellX, cellY + 1);
                                        }
                                        break;
                                    case 1:
                                        if (canStepTo(false, cellX, cellY - 1, animCounter[getCellValue(2, cellX, cellY)])) {
                                            py -= animCounter[getCellValue(2, cellX, cellY)] * 10;
                                            reserveCell(cellX, cellY - 1);
                                            drawCell(gc, cellX, cellY - 1);
                                        }
                                        break;
                                    case 2:
                                        if (canStepTo(false, cellX - 1, cellY, animCounter[getCellValue(2, cellX, cellY)])) {
                                            px -= animCounter[getCellValue(2, cellX, cellY)] * 10;
                                            reserveCell(cellX - 1, cellY);
                                            drawCell(gc, cellX - 1, cellY);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                            drawCell(gc, cellX, cellY);
                            drawSprite(gc, animTick, getCellValue(1, cellX, cellY), px, py, animPhase[getCellValue(2, cellX, cellY)]);
                            // At 2 frames the NPC's kind and index move to the target cell and its
                            // old cell is cleared. For example, source 280301 and reserved target
                            // 293299 give target 290301, and the source becomes 283131, which
                            // reads as empty.
                            if (animCounter[getCellValue(2, cellX, cellY)] >= 2) {
                                animCounter[getCellValue(2, cellX, cellY)] = 0;
                                switch (animPhase[getCellValue(2, cellX, cellY)]) {
                                    case -2:
                                        animPhase[getCellValue(2, cellX, cellY)] = 0;
                                        if (canStepTo(false, cellX + 1, cellY)) {
                                            mapCells[cellX + 1][cellY] -= mapCells[cellX + 1][cellY] / 100 % 100 * 100
                                                    - mapCells[cellX][cellY] / 100 % 100 * 100;
                                            mapCells[cellX + 1][cellY] -= mapCells[cellX + 1][cellY] % 100 - mapCells[cellX][cellY] % 100;
                                            setCellValue(1, cellX, cellY, -1);
                                            setCellValue(2, cellX, cellY, -1);
                                        }
                                        break;
                                    case -1:
                                        animPhase[getCellValue(2, cellX, cellY)] = 0;
                                        if (canStepTo(false, cellX, cellY + 1)) {
                                            mapCells[cellX][cellY + 1] -= mapCells[cellX][cellY + 1] / 100 % 100 * 100
                                                    - mapCells[cellX][cellY] / 100 % 100 * 100;
                                            mapCells[cellX][cellY + 1] -= mapCells[cellX][cellY + 1] % 100 - mapCells[cellX][cellY] % 100;
                                            setCellValue(1, cellX, cellY, -1);
                                            setCellValue(2, cellX, cellY, -1);
                                        }
                                        break;
                                    case 1:
                                        animPhase[getCellValue(2, cellX, cellY)] = 0;
                                        if (canStepTo(false, cellX, cellY - 1)) {
                                            mapCells[cellX][cellY - 1] -= mapCells[cellX][cellY - 1] / 100 % 100 * 100
                                                    - mapCells[cellX][cellY] / 100 % 100 * 100;
                                            mapCells[cellX][cellY - 1] -= mapCells[cellX][cellY - 1] % 100 - mapCells[cellX][cellY] % 100;
                                            setCellValue(1, cellX, cellY, -1);
                                            setCellValue(2, cellX, cellY, -1);
                                        }
                                        break;
                                    case 2:
                                        animPhase[getCellValue(2, cellX, cellY)] = 0;
                                        if (canStepTo(false, cellX - 1, cellY)) {
                                            mapCells[cellX - 1][cellY] -= mapCells[cellX - 1][cellY] / 100 % 100 * 100
                                                    - mapCells[cellX][cellY] / 100 % 100 * 100;
                                            mapCells[cellX - 1][cellY] -= mapCells[cellX - 1][cellY] % 100 - mapCells[cellX][cellY] % 100;
                                            setCellValue(1, cellX, cellY, -1);
                                            setCellValue(2, cellX, cellY, -1);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws tile number tile through tileCodes from the build sheet, reloading build.bin when that
     * image slot is null. Negative tiles are filled black. The clip is left at 176x176.
     */
    public void drawTile(Graphics gc, int tile, int x, int y) {
        if (tile >= 0) {
            try {
                gc.setClip(x, y, 20, 20);
                if (buildImages[tileCodes[tile] / 100 - 1] == null) {
                    buildImages = loadImages("/build.bin", -1);
                }
                gc.drawImage(buildImages[tileCodes[tile] / 100 - 1], x - tileCodes[tile] % 100 * 20, y, Graphics.LEFT | Graphics.TOP);
            } catch (Exception e) {
            }
        } else {
            gc.setClip(x, y, 20, 20);
            gc.setColor(0);
            gc.fillRect(x, y, x + 20, y + 20);
        }
        gc.setClip(0, 0, 176, 176);
    }

    /**
     * Draws people sprite sprite from its vertical strip, choosing the row from direction and
     * tick. For example, dir 1 with frame 5 gives row 1 + 2 = 3, drawn at y - 60.
     */
    public void drawSprite(Graphics gc, int frame, int sprite, int x, int y, int dir) {
        if (sprite >= 0 && sprite < tilesPerRow) {
            try {
                int column = sprite % tilesPerRow;
                int row = sprite / tilesPerRow;
                switch (dir) {
                    case -2:
                        row += frame / 4 + 6;
                        break;
                    case -1:
                        row += frame / 4;
                        break;
                    case 0:
                        row += frame / 4;
                        break;
                    case 1:
                        row += frame / 4 + 2;
                        break;
                    case 2:
                        row += frame / 4 + 4;
                        break;
                    default:
                        break;
                }
                gc.setClip(x, y, 20, 20);
                // Sprite kinds 0 and 1 both map to image 0; other kinds use the image one below.
                // Images 6 to 12 have one row only.
                int spriteIndex = toSpriteIndex(column);
                if (spriteIndex >= 6 && spriteIndex <= 12) {
                    row = 0;
                }
                if (spriteIndex != -1) {
                    if (peopleImages[spriteIndex] == null) {
                        peopleImages = loadImages("/people.bin", -1);
                    }
                    gc.drawImage(peopleImages[spriteIndex], x, y - row * 20, Graphics.LEFT | Graphics.TOP);
                }
            } catch (Exception e) {
            }
            gc.setClip(0, 0, 176, 176);
        }
    }

    /**
     * Redraws one map cell at its place relative to the player. For example, the cell right of the
     * player goes to (80, 40).
     */
    public void drawCell(Graphics gc, int x, int y) {
        if (inMapBounds(x, y)) {
            drawTile(gc, getCellValue(0, x, y), (x - playerX + 3) * 20, (y - playerY + 2) * 20);
        }
    }

    public boolean inMapBounds(int x, int y) {
        if (x >= 0 && x < mapWidth && y >= 0 && y < mapHeight) {
            return true;
        }
        return false;
    }

    /**
     * Like the three-argument canStepTo, but a reserved cell also blocks at delay 0. A non-zero
     * delay means the mover reserved the cell itself, so the reservation is ignored.
     */
    public boolean canStepTo(boolean blockedResult, int x, int y, int delay) {
        boolean allowed = false;
        if (inMapBounds(x, y)) {
            if (delay == 0 && isReservedCell(x, y)) {
                allowed = false;
            } else {
                allowed = canStepTo(blockedResult, x, y);
            }
        }
        return allowed;
    }

    /**
     * A cell for which isEventCell is true gives blockedResult. Otherwise the tile must be 0-38
     * (or 104 or 123 on the world map), and the cell must neither hold an NPC for which hasShownNpc
     * is true nor be the player's cell.
     */
    public boolean canStepTo(boolean blockedResult, int x, int y) {
        boolean allowed = false;
        if (inMapBounds(x, y)) {
            if (isEventCell(x, y)) {
                allowed = blockedResult;
            } else {
                if (getCellValue(0, x, y) >= 0 && getCellValue(0, x, y) <= 38) {
                    allowed = true;
                }
                if (mapId == 0 && (getCellValue(0, x, y) == 123 || getCellValue(0, x, y) == 104)) {
                    allowed = true;
                }
                if (hasShownNpc(x, y)) {
                    return false;
                }
                if (x == playerX && y == playerY) {
                    return false;
                }
            }
        }
        return allowed;
    }

    /**
     * Consumes keyAction for paged views. Up and down move pageStart within 0 to 6, redrawing the
     * item list in scene 8, and fire asks for a renderer frame and resets the page.
     */
    public void handlePageKeys(Graphics gc) {
        switch (keyAction) {
            case 0:
                pageStart--;
                if (pageStart == -1) {
                    pageStart = 0;
                }
                if (scene == 8) {
                    drawItemList(gc);
                }
                break;
            case 1:
                pageStart++;
                if (pageStart == 7) {
                    pageStart = 6;
                }
                if (scene == 8) {
                    drawItemList(gc);
                }
                break;
            case 4:
                redrawFlag = 1;
                pageStart = 0;
                break;
            default:
                break;
        }
        keyAction = 6;
    }

    /**
     * Consumes keyAction for option menus. Up and left, or down and right, move either the story
     * page or the option with wrap-around. Fire closes a story page or asks for a renderer frame,
     * and star jumps to option 4.
     */
    public void handleCursorKeys(Graphics gc) {
        inRender = true;
        switch (keyAction) {
            case 0:
            case 2:
                if (menuOpen) {
                    menuCursor--;
                    if (menuCursor == -1) {
                        menuCursor = menuCursorMax;
                    }
                    break;
                }
                selectedOption--;
                // On the title screen without a save, option 1 is stepped over. From 0, down lands
                // on 2, and from 2, up lands on 0.
                if (scene == 2 && (saveState == 0 || saveState == 1) && selectedOption == 1) {
                    selectedOption--;
                    break;
                }
                if (selectedOption < 0) {
                    selectedOption = optionCount - 1;
                }
                break;
            case 1:
            case 3:
                if (menuOpen) {
                    menuCursor++;
                    if (menuCursor == menuCursorMax + 1) {
                        menuCursor = 0;
                    }
                    break;
                }
                selectedOption++;
                if (scene == 2 && (saveState == 0 || saveState == 1) && selectedOption == 1) {
                    selectedOption++;
                    break;
                }
                if (selectedOption > optionCount - 1) {
                    selectedOption = 0;
                }
                break;
            case 4:
                if (menuOpen) {
                    menuCursor = 0;
                    menuOpen = false;
                    if (scene == 3) {
                        drawMapWithCursor(gc);
                        drawDialogBox(gc);
                    }
                    break;
                }
                redrawFlag = 1;
                // Restarting the slide makes the next frames rebuild and slide in the head panel.
                headSlideStep = 0;
                break;
            case 5:
                selectedOption = 4;
                redrawFlag = 1;
                break;
            default:
                break;
        }
        keyAction = 6;
        inRender = false;
    }

    /**
     * Draws one story page over a darkened screen. page 0 and page 1 are two page sets, and
     * menuCursor picks the page inside the set, so it must stay within the set's length (4 or 3).
     */
    public void drawStoryPanel(Graphics gc, int page) {
        fillRectStyled(gc, 0, 0, 0, screenWidth, screenHeight, 4);
        // Text starts at a left edge that centres a 9-character line.
        int left = 88 - defaultFont.stringWidth("黑暗之后的封印即将") / 2;
        int top = 11;
        gc.setFont(midlet.game.boldFont);
        if (page == 0) {
            String[][] pages = {{"【游戏简介】",
                    "黑暗之后的封印即将",
                    "被解除，各个大陆不",
                    "断受到邪龙的攻击。",
                    "以半精灵坦尼斯为首",
                    "的骑士们试图去寻找",
                    "光明之龙，并且揭开",
                    "屠龙枪的奥秘。阻止",
                    "黑暗之后的诅咒。"},
                    {"【操作方法】", "方向键、2、4、6、8",
                    "键控制移动", "确定键、5键为确认",
                    "功能", "左软键调出菜单",
                    "右软键取消菜单", "#键调出地图",
                    "*键开关音效"},
                    {"【游戏技巧】", "不断和各个游戏人物",
                    "对话，利用得到的信",
                    "息选择前进的方向。",
                    "多使用地图模式可以",
                    "减少迷路，每个骑士",
                    "都有自己对应的武器",
                    "及战斗消耗品，武器",
                    "无法更换，但是战斗"},
                    {"消耗品用完的话，则",
                    "无法再战斗。每个城",
                    "市都有购买消耗品的",
                    "商店。装备菜单中能",
                    "显示当前各消耗品的", "数量。",
                    "小道消息用来提示各",
                    "个大陆的物价变化。"}};
            for (int line = 0; line < pages[menuCursor].length; line++) {
                gc.setColor(255, 255, 255);
                gc.drawString(pages[menuCursor][line], left, top + 4 + line * 19, Graphics.LEFT | Graphics.TOP);
            }
        } else if (page == 1) {
            String[][] pages = {{"【关于发行】",
                    "远山互娱中国地区独", "家发行",
                    "远山互娱是远山集团旗",
                    "下知名手机游戏品牌", "远山集团(Nasdaq: EXMP)",
                    "是中国手机娱乐先锋",
                    "门户和中国领先的2.5G",
                    "无线增值服务提供商"},
                    {"www.publisher.example", "客服电话：", "000-00000000", "service@publisher.example"},
                    {"【关于开发】", "开发商：", "晨星工作室",
                    "MorningStar", "欢迎访问", "www.developer.example"}};
            for (int line = 0; line < pages[menuCursor].length; line++) {
                gc.setColor(255, 255, 255);
                gc.drawString(pages[menuCursor][line], left, top + 4 + line * 19, Graphics.LEFT | Graphics.TOP);
            }
        }
    }

    /**
     * Starts a step toward (x, y) when idle and the cell is free, reserving it so no NPC enters.
     * The player turns to face dir even when the step is refused.
     */
    public void tryMove(int x, int y, int dir) {
        if (!moving) {
            if (canStepTo(true, x, y, moveDelay)) {
                reserveCell(x, y);
                moveDir = dir;
                moving = true;
            }
            facing = dir;
        }
    }

    /**
     * Applies the walking keys and advances the current step. A step takes two frames: the key
     * frame raises moveDelay to 1 and the next one commits the move, redraws the view and checks
     * events and encounters.
     */
    public void updateMovement(Graphics gc) {
        try {
            // Keys are dropped while a menu or panel request is queued.
            if (drawPhase != 6) {
                keyAction = 6;
            }
            // Any key while the minimap is up only closes it.
            if (keyAction != 6 && hintShown) {
                hintShown = false;
                drawMapWithCursor(gc);
                keyAction = 6;
                return;
            }
            switch (keyAction) {
                case 0:
                    tryMove(playerX, playerY - 1, 1);
                    break;
                case 1:
                    tryMove(playerX, playerY + 1, -1);
                    break;
                case 2:
                    tryMove(playerX - 1, playerY, 2);
                    break;
                case 3:
                    tryMove(playerX + 1, playerY, -2);
                    break;
                case 4:
                    redrawFlag = 1;
                    keyAction = 6;
                    break;
                case 6:
                    break;
                case 9:
                    hintShown = true;
                    drawMiniMap(gc);
                    keyAction = 6;
                    break;
                default:
                    keyAction = 6;
                    drawPhase = 6;
                    break;
            }
            boolean stepped = false;
            if (moving) {
                moveDelay++;
                if (moveDelay >= 2) {
                    moveDelay = 0;
                    // Clears the reservation left on the cell being left. Cells entered by a step
                    // stay reserved while the player stands on them.
                    releaseCell(playerX, playerY);
                    switch (moveDir) {
                        case -2:
                            playerX++;
                            stepped = true;
                            break;
                        case -1:
                            playerY++;
                            stepped = true;
                            break;
                        case 1:
                            playerY--;
                            stepped = true;
                            break;
                        case 2:
                            playerX--;
                            stepped = true;
                            break;
                        default:
                            break;
                    }
                    if (stepped) {
                        drawMapView(gc, playerX, playerY, moveDir);
                        // Entering a cell for which isEventCell is true raises encounterPending,
                        // which paint handles over the next frames. Otherwise, on the world map
                        // and on dungeon maps, each step counts down encounterSteps. At zero a
                        // random encounter is rolled and 7 to 14 steps are armed again.
                        if (isEventCell(playerX, playerY)) {
                            encounterPending = true;
                        } else if (mapId == 0 || isDungeonMap()) {
                            if (encounterSteps <= 0) {
                                rollEncounter(false);
                                encounterSteps = 7 + Math.abs(random.nextInt()) % 8;
                                eventCode = 63;
                            } else {
                                encounterSteps--;
                            }
                        }
                    }
                    moving = false;
                    moveDir = 0;
                }
            }
            // Pixel offset for the step in progress. Only the axis of the step is updated, and
            // both are zeroed when no step is running.
            switch (moveDir) {
                case -2:
                    offsetDx = -(moveDelay * 10);
                    break;
                case -1:
                    offsetDy = -(moveDelay * 10);
                    break;
                case 1:
                    offsetDy = moveDelay * 10;
                    break;
                case 2:
                    offsetDx = moveDelay * 10;
                    break;
                default:
                    offsetDx = 0;
                    offsetDy = 0;
                    break;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Loads the people and build packs when their first slot is empty.
     */
    public void loadMapImages(Graphics gc) {
        if (peopleImages[0] == null) {
            peopleImages = loadImages("/people.bin", -1);
        }
        if (buildImages[0] == null) {
            buildImages = loadImages("/build.bin", -1);
        }
        System.gc();
    }

    // Image pack: int count, then per image a short length and PNG bytes; index -1 loads all
    public Image[] loadImages(String path, int only) {
        // Reads the whole pack, or only slot only when it is not -1, leaving the other slots null.
        // Any failure returns null.
        Image[] images;
        try {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream(path));
            int count = in.readInt();
            images = new Image[count];
            for (int idx = 0; idx < count; idx++) {
                short size = in.readShort();
                if (only == -1) {
                    byte[] data = new byte[size];
                    in.read(data);
                    images[idx] = Image.createImage(data, 0, size);
                } else if (idx != only) {
                    in.skip(size);
                } else if (idx == only) {
                    byte[] data = new byte[size];
                    in.read(data);
                    images[idx] = Image.createImage(data, 0, size);
                }
            }
            in.close();
        } catch (Exception e) {
            return null;
        }
        return images;
    }

    /**
     * Returns image index from a pack, or null when the index is absent or reading fails.
     */
    public Image loadImage(String path, int index, boolean single) {
        Image image;
        try {
            image = null;
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream(path));
            int count = in.readInt();
            for (int idx = 0; idx < count; idx++) {
                short size = in.readShort();
                if (idx != index) {
                    in.skip(size);
                } else if (idx == index) {
                    byte[] data = new byte[size];
                    in.read(data);
                    image = Image.createImage(data, 0, size);
                }
            }
            in.close();
        } catch (Exception e) {
            return null;
        }
        return image;
    }

    /**
     * Fills values with successive integers from text, consuming one token per slot.
     */
    public void fillIntsFromText(String text, int[] values, String separator) {
        for (int idx = 0; idx < values.length; idx++) {
            values[idx] = readIntToken(text, separator);
        }
    }

    /**
     * Returns -1 for an empty token, e.g. at the end of the text.
     */
    public int readIntToken(String text, String separator) {
        String token = readToken(text, separator);
        if (!token.equals("")) {
            return Integer.parseInt(token);
        }
        return -1;
    }

    /**
     * Reads characters from readCursor up to the next separator and consumes the separator. It
     * returns "" when the cursor is already at the end.
     */
    public String readToken(String text, String separator) {
        String token = "";
        if (readCursor >= text.length()) {
            token = "";
        } else {
            try {
                String ch;
                do {
                    if (readCursor >= text.length()) {
                        return token;
                    }
                    ch = text.substring(readCursor, readCursor + 1);
                    readCursor++;
                    if (ch.equals(separator)) {
                        return token;
                    }
                    token = token + ch;
                } while (!ch.equals(separator));
            } catch (Exception e) {
            }
        }
        return token;
    }

    /**
     * Fills tokens with successive tokens from text.
     */
    public void fillTokens(String text, String[] tokens, String separator) {
        try {
            for (int idx = 0; idx < tokens.length; idx++) {
                tokens[idx] = readToken(text, separator);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Parses one terminated line as an integer.
     */
    public int readIntLine(InputStream in, int terminator) {
        return Integer.parseInt(readLine(in, terminator));
    }

    /**
     * Collects bytes up to the terminator (callers pass 13) and decodes them as UTF-8. The
     * terminator is consumed; the callers skip the byte after it. Lines must fit the 1024-byte
     * buffer.
     */
    public String readLine(InputStream in, int terminator) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        String text = "";
        byte[] bytes = new byte[1024];
        try {
            int length = 0;
            byte value;
            do {
                value = (byte) in.read();
                if (value == terminator) {
                    break;
                }
                bytes[length] = value;
                length++;
            } while (value != terminator);
            byte[] line = new byte[length];
            for (int idx = 0; idx < length; idx++) {
                line[idx] = bytes[idx];
            }
            buffer.reset();
            buffer.write(line);
            text = new String(buffer.toByteArray(), "UTF-8");
            buffer.close();
            return text;
        } catch (Exception e) {
        }
        return text;
    }

    /**
     * Styles 0 and 4 fill solid in color. Styles 1 to 3 draw dotted horizontal lines every 4 px in
     * the current color. The caller's stroke style is restored afterwards.
     */
    public void fillRectStyled(Graphics gc, int color, int x, int y, int width, int height, int style) {
        int strokeStyle = gc.getStrokeStyle();
        switch (style) {
            case 0:
            case 4:
                gc.setColor(color);
                gc.fillRect(x, y, width, height);
                break;
            case 1:
            case 2:
            case 3:
                gc.setStrokeStyle(Graphics.DOTTED);
                for (int line = y; line <= y + height; line += 4) {
                    gc.drawLine(x, line, x + width, line);
                }
                break;
            default:
                break;
        }
        gc.setStrokeStyle(strokeStyle);
    }

    /**
     * Draws text with its top-left corner at (x, y) through drawShadowTextAt.
     */
    public void drawShadowText(Graphics gc, String text, int x, int y, int color, Font font) {
        drawShadowTextAt(gc, text, x, y, color, font, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Draws a gray (0xAAAAAA) copy 1 px to the right, then the text on top.
     */
    public void drawShadowTextAt(Graphics gc, String text, int x, int y, int color, Font font, int anchor) {
        gc.setFont(font);
        gc.setColor(0xAAAAAA);
        gc.drawString(text, x + 1, y, anchor);
        gc.setColor(color);
        gc.drawString(text, x, y, anchor);
    }

    /**
     * Returns 2 when the store exists with exactly one record, and 0 when it has any other count
     * or cannot be opened.
     */
    public int checkSaveSlot(String name) {
        try {
            recordStore = RecordStore.openRecordStore(name, false);
            int numRecords = recordStore.getNumRecords();
            recordStore.closeRecordStore();
            if (numRecords != 1) {
                return 0;
            }
            return 2;
        } catch (Exception e) {
            return 0;
        }
    }

    // Cell layout: tile * 10000 + sprite kind * 100 + NPC index (31 = empty, 32 = occupied while moving)
    public int getCellValue(int layer, int cellX, int cellY) {
        // Kinds 30 and 31 read as empty in layers 1 and 2, and kind 32 as -2 in both. Index 99
        // reads as -1. Example: 270302 gives tile 27, kind 3, index 2; 3099 gives 0, -1, -1.
        switch (layer) {
            case 0:
                return mapCells[cellX][cellY] / 10000;
            case 1:
                if ((mapCells[cellX][cellY] / 100) % 100 != 30 && (mapCells[cellX][cellY] / 100) % 100 != 31) {
                    if ((mapCells[cellX][cellY] / 100) % 100 == 32)
                        return -2;
                    return (mapCells[cellX][cellY] / 100) % 100;
                }
                return -1;
            case 2:
                if (mapCells[cellX][cellY] % 100 != 99 && (mapCells[cellX][cellY] / 100) % 100 != 31) {
                    if ((mapCells[cellX][cellY] / 100) % 100 == 32)
                        return -2;
                    return mapCells[cellX][cellY] % 100;
                }
                return -1;
            default:
                return -1;
        }
    }

    /**
     * -2 and -1 are stored as 32 and 31, the markers getCellValue reads back as -2 and -1. Each
     * layer subtracts the old field and adds the new one in place. Example: setting layer 1 of
     * 280400 to -2 gives 280400 - (400 - 3200) = 283200, which reads back as -2.
     */
    public void setCellValue(int layer, int cellX, int cellY, int tileIndex) {
        if (tileIndex == -2) {
            tileIndex = 32;
        } else if (tileIndex == -1) {
            tileIndex = 31;
        }
        switch (layer) {
            case 0:
                mapCells[cellX][cellY] -= mapCells[cellX][cellY] / 10000 * 10000 - (tileIndex * 10000);
                break;
            case 1:
                mapCells[cellX][cellY] -= (mapCells[cellX][cellY] / 100) % 100 * 100 - (tileIndex * 100);
                break;
            case 2:
                mapCells[cellX][cellY] -= (mapCells[cellX][cellY] % 100) - tileIndex;
                break;
            default:
                break;
        }
    }

    /**
     * Fills slots with a random arrangement of low to high - 1. Each slot gets a random 1-100 key
     * times 1000 plus its position, the keys are sorted, and the positions are read back. With 7
     * slots and range 0 to 7 this yields a permutation of 0 to 6, ties broken by position.
     */
    public static void fillRandomSlots(int low, int high, int[] slots) {
        Random r = new Random();

        for (int i = 0; i < slots.length; ++i) {
            int percent = Math.abs(r.nextInt() % 100) + 1; //1-100
            slots[i] = percent * 1000 + i;
        }
        sortAscending(slots);
        for (int i = 0; i < slots.length; ++i) {
            slots[i] = (low + (slots[i] % 1000) % (high - low));
        }
    }

    /**
     * Selection sort in ascending order, in place.
     */
    public static void sortAscending(int[] values) {
        int n = 0;
        int temp = 0;

        for (int i = 0; i < values.length - 1; ++i) {
            n = i;
            for (int j = i + 1; j < values.length; ++j) {
                if (values[n] > values[j]) {
                    n = j;
                }
            }
            if (n != i) {
                temp = values[i];
                values[i] = values[n];
                values[n] = temp;
            }
        }
    }

    /**
     * Maps a (map, 0-based NPC) pair to one of the 40 tracked flag slots; every other pair shares
     * slot 40. For example, map 6, NPC 3 gives slot 10, and map 10, NPC 1 gives slot 39.
     */
    public int mapFlagIndex(int mapNo, int npc) {
        int slot = 40;
        switch (mapNo) {
            case 0:
                if (npc == 0)
                    slot = 0;
                else if (npc == 1) slot = 1;
                break;
            case 1:
                if (npc == 1) slot = 2;
                break;
            case 2:
                if (npc == 2) slot = 3;
                break;
            case 4:
                if (npc == 1)
                    slot = 4;
                else if (npc == 2) slot = 5;
                break;
            case 5:
                if (npc == 2)
                    slot = 6;
                else if (npc == 3) slot = 7;
                break;
            case 6:
                if (npc == 1)
                    slot = 8;
                else if (npc == 2)
                    slot = 9;
                else if (npc == 3)
                    slot = 10;
                else if (npc == 4) slot = 11;
                break;
            case 7:
                if (npc == 0)
                    slot = 12;
                else if (npc == 1)
                    slot = 13;
                else if (npc == 2) slot = 14;
                break;
            case 8:
                if (npc == 2) slot = 15;
                break;
            case 9:
                if (npc == 0) slot = 16;
                break;
            case 10:
                if (npc == 1) slot = 39;
                break;
            case 11:
                if (npc == 0)
                    slot = 17;
                else if (npc == 1)
                    slot = 18;
                else if (npc == 2) slot = 19;
                break;
            case 12:
                if (npc == 0)
                    slot = 20;
                else if (npc == 2)
                    slot = 21;
                else if (npc == 3) slot = 38;
                break;
            case 15:
                if (npc == 0) slot = 22;
                break;
            case 16:
                if (npc == 0) slot = 23;
                break;
            case 17:
                if (npc == 0)
                    slot = 24;
                else if (npc == 1) slot = 25;
                break;
            case 18:
                if (npc == 0) slot = 26;
                break;
            case 19:
                if (npc == 0) slot = 27;
                break;
            case 20:
                if (npc == 0) slot = 28;
                break;
            case 21:
                if (npc == 1) slot = 29;
                break;
            case 22:
                if (npc == 1)
                    slot = 30;
                else if (npc == 2) slot = 31;
                break;
            case 24:
                if (npc == 2)
                    slot = 32;
                else if (npc == 3) slot = 33;
                break;
            case 25:
                if (npc == 0) slot = 34;
                break;
            case 26:
                if (npc == 0)
                    slot = 35;
                else if (npc == 2) slot = 36;
                break;
            case 27:
                if (npc == 0) slot = 37;
                break;
            default:
                break;
        }
        return slot;
    }

    /**
     * kind 0 gives a unit's name, 2 its race or element, and 3 its weapon or attack. Any other
     * kind or unit gives a single space.
     */
    public String getUnitName(int unitIdx, int kind) {
        String name = " ";
        switch (unitIdx) {
            case 0: //坦尼斯
                if (kind == 0)
                    name = "坦尼斯";
                else if (kind == 2)
                    name = "半精灵";
                else if (kind == 3) name = "血色十字弩";
                break;
            case 1: //佛林特
                if (kind == 0)
                    name = "佛林特";
                else if (kind == 2)
                    name = "矮人";
                else if (kind == 3) name = "火枪";
                break;
            case 2: //赛那斯
                if (kind == 0)
                    name = "赛那斯";
                else if (kind == 2)
                    name = "精灵";
                else if (kind == 3) name = "弓箭";
                break;
            case 3: //雷斯林
                if (kind == 0)
                    name = "雷斯林";
                else if (kind == 2)
                    name = "人类";
                else if (kind == 3) name = "法杖";
                break;
            case 4: //泰斯
                if (kind == 0)
                    name = "泰斯";
                else if (kind == 2)
                    name = "侏儒";
                else if (kind == 3) name = "暗器";
                break;
            case 5: //红龙
                if (kind == 0)
                    name = "红龙";
                else if (kind == 2)
                    name = "火焰系";
                else if (kind == 3) name = "岩浆";
                break;
            case 6: //白龙
                if (kind == 0)
                    name = "白龙";
                else if (kind == 2)
                    name = "冰雪系";
                else if (kind == 3) name = "冰冻";
                break;
            case 7: //蓝龙
                if (kind == 0)
                    name = "蓝龙";
                else if (kind == 2)
                    name = "雷电系";
                else if (kind == 3) name = "雷击";
                break;
            case 8: //黑龙
                if (kind == 0)
                    name = "黑龙";
                else if (kind == 2)
                    name = "黑暗系";
                else if (kind == 3) name = "暗雾";
                break;
            case 9: //绿龙
                if (kind == 0)
                    name = "绿龙";
                else if (kind == 2)
                    name = "毒系";
                else if (kind == 3) name = "毒液";
                break;
            default:
                break;
        }
        return name;
    }

    /**
     * Sprite kind 0 and 1 both map to image 0, and kind n above 1 maps to n - 1.
     */
    public int toSpriteIndex(int col) {
        int i;

        if (col != 0) {
            i = col - 1;
        } else {
            i = col;
        }

        return i;
    }

    /**
     * Acts only when musicId differs from currentMidi. It stops the old track, creates the new
     * player from its MIDI resource, and, with sound on, realizes it, loops it 256 times at volume
     * 7 and starts it. currentMidi is recorded in every case.
     */
    protected void playMusic(final int musicId) {
        if (this.currentMidi != musicId) {
            if (this.currentMidi != -1) this.stopMusic();
            switch (musicId) {
                case 1:
                    midiPlayer = createMusicPlayer("/sonia.mid");
                    break;
                case 2:
                    midiPlayer = createMusicPlayer("/kantes.mid");
                    break;
                case 3:
                    midiPlayer = createMusicPlayer("/sidenis.mid");
                    break;
                case 4:
                    midiPlayer = createMusicPlayer("/paland.mid");
                    break;
                case 5:
                    midiPlayer = createMusicPlayer("/stormwall.mid");
                    break;
                case 6:
                    midiPlayer = createMusicPlayer("/fight.mid");
                    break;
                case 7:
                    midiPlayer = createMusicPlayer("/map.mid");
                    break;
                case 8:
                    midiPlayer = createMusicPlayer("/underground.mid");
                    break;
                default:
                    break;
            }

            // With sound off, the player is created but not started, and the star key can start it
            // later.
            if (!this.soundEnabled) {
                this.currentMidi = musicId;
                return;
            }

            try {
                midiPlayer.realize();
                midiPlayer.setLoopCount(256);
                this.volumeControl = (VolumeControl) midiPlayer.getControl("VolumeControl");
                if (this.volumeControl != null) {
                    this.volumeControl.setLevel(7);
                }

                midiPlayer.start();
            } catch (MediaException e) {
                e.printStackTrace();
            }
        }
        this.currentMidi = musicId;
    }

    /**
     * Stops and closes the player and frees it. currentMidi becomes -1 so the next playMusic call
     * always creates a player.
     */
    public void stopMusic() {
        if (this.currentMidi != -1) {
            if (midiPlayer != null) {
                try {
                    midiPlayer.stop();
                    midiPlayer.close();
                    midiPlayer = null;
                    System.gc();
                } catch (MediaException e) {
                    e.printStackTrace();
                }

                this.currentMidi = -1;
            }
        }
    }

    /**
     * Opens the resource through String's class loader as an absolute path and returns null on any
     * media or I/O error.
     */
    private Player createMusicPlayer(String name) {
        try {
            return Manager.createPlayer("".getClass().getResourceAsStream(name), "audio/midi");
        } catch (MediaException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
