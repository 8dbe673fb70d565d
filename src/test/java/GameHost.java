/*
 * Gives tests a single-threaded handle on the game: the constructor boots the MIDlet headless,
 * stops its loop and frame delay, and from then on the game only advances when a call here paints
 * an off-screen 176 by 208 image. press is the unit the rest builds on; walk, talk and choose wrap
 * it, while until, settle and travel run bare frames until GameCanvas's static scene and eventCode
 * reach the wanted pair. The route helpers use fixed map coordinates, so each works only from the
 * position the previous one leaves.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the RPG MIDlet inside MicroEmulator in this JVM, as org.microemu.app.Headless does, then
 * stops the game's own loop so that a test steps the frames itself: a key press is one keyPressed,
 * one paint and one keyReleased, as on a phone.
 */
public class GameHost {
    /**
     * MIDP keypad codes: FIRE is key 5, and UP, DOWN, LEFT and RIGHT are keys 2, 8, 4 and 6; STAR
     * and POUND are the * and # keys.
     */
    public static final int FIRE = 53, UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, STAR = 42, POUND = 35;
    public static final int LEFT_SOFT = -22, RIGHT_SOFT = -21;

    public final RPG midlet;
    public final GameCanvas game;
    private final Graphics graphics;

    public GameHost() throws Exception {
        // Loading the MIDlet with the system class loader lets the tests reach the same GameCanvas
        // statics the game writes.
        Headless.main(new String[]{"--appclassloader", "system", "RPG"});
        midlet = (RPG) MIDletBridge.getCurrentMIDlet();
        game = midlet.game;
        // paint draws into this image instead of a screen, so frames can run without a display.
        graphics = Image.createImage(176, 208).getGraphics();
        // The game's own thread is told to stop; the pause gives it time to leave its loop before
        // the tests start painting.
        game.running = false;
        Thread.sleep(300);
        // No per-frame delay, so hundreds of frames run quickly.
        GameCanvas.sleepMs = 0;
    }

    public void frames(int count) {
        for (int frame = 0; frame < count; frame++) {
            // One frame is one paint call, which is where the game advances its state.
            game.paint(graphics);
        }
    }

    public void press(int keyCode) {
        // A frame after the press and after the release lets the game handle each as it would on a
        // phone.
        game.keyPressed(keyCode);
        frames(1);
        game.keyReleased(keyCode);
        frames(1);
    }

    /** Runs the logo and loading frames until the title menu waits for a key. */
    public void toTitle() {
        // At most 400 frames to reach the title, plus two so it is ready for a key.
        for (int frame = 0; frame < 400 && !(GameCanvas.scene == 2 && GameCanvas.eventCode == 15); frame++) {
            frames(1);
        }
        frames(2);
    }

    /** Waits, frame by frame, for a scene and event; fails after 600 frames. */
    public void until(int scene, int event) {
        for (int frame = 0; frame < 600; frame++) {
            // Checked before each frame, so it returns at once if the pair is already there;
            // otherwise it throws after 600 frames and names the pair reached.
            if (GameCanvas.scene == scene && GameCanvas.eventCode == event) {
                return;
            }
            frames(1);
        }
        throw new AssertionError("no scene " + scene + "/" + event + ", still " + GameCanvas.scene + "/" + GameCanvas.eventCode);
    }

    /** After stepping on an event cell: runs frames until the new map is entered and walking goes on. */
    public void travel() {
        // Right after the step the scene is still 5, so until(5, 60) alone would return at once;
        // this first waits up to 100 frames for the scene to change.
        for (int frame = 0; frame < 100 && GameCanvas.scene == 5; frame++) {
            frames(1);
        }
        until(5, 60);
        frames(3);
    }

    /** From the town's start row: the entrance at (1, 9) into map 21. */
    public void enterDungeon() {
        // From the start (5, 2): 4 steps left to x 1, then 7 down to y 9.
        walk(LEFT, GameCanvas.playerX - 1);
        walk(DOWN, 9 - GameCanvas.playerY);
        travel();
    }

    /** In the town: right, then down onto the exit gate at (14, 10). */
    public void toTownGate() {
        // From the start x 5 this is 9 steps right, then down to row 10.
        walk(RIGHT, 14 - GameCanvas.playerX);
        walk(DOWN, 10 - GameCanvas.playerY);
    }

    /** Waits for the given door animation, then checks the arrival on the world map at (x, y). */
    public void doorTo(String door, int x, int y) {
        until(7, 80);
        // frameNames[0] holds the file name of the animation being shown.
        assertEquals(door, GameCanvas.frameNames[0]);
        travel();
        assertEquals(0, GameCanvas.mapId);
        // World coordinates are the window offset plus the player's position in it, e.g. offset 39
        // plus x 21 gives 60.
        assertEquals(x, GameCanvas.offsetX + GameCanvas.playerX);
        assertEquals(y, GameCanvas.offsetY + GameCanvas.playerY);
    }

    /** From the title, option 0 without a save: the town at its start, walking. */
    public void newGame() {
        toTitle();
        press(FIRE);
        until(5, 60);
        frames(3);
    }

    public void walk(int key, int steps) {
        for (int step = 0; step < steps; step++) {
            press(key);
        }
    }

    /** Runs frames while a text is being laid out or a scene is loading. */
    public void settle() {
        for (int pass = 0; pass < 2; pass++) {
            // Scenes 6 and 4 mean text layout or loading; two passes cover one following the
            // other, each capped at 200 frames.
            for (int frame = 0; frame < 200 && (GameCanvas.scene == 6 || GameCanvas.scene == 4); frame++) {
                frames(1);
            }
            frames(2);
        }
    }

    /** Opens the game menu with the left soft key while walking. */
    public void menu() {
        press(LEFT_SOFT);
        frames(2);
    }

    /** In the town, walks along the start row to x and faces the NPC at (x, 1). */
    public void faceNpc(int x) {
        // The NPC on row 1 blocks the UP step, so the player stays on row 2 facing it.
        walk(x < GameCanvas.playerX ? LEFT : RIGHT, Math.abs(x - GameCanvas.playerX));
        walk(UP, 1);
    }

    /** Fire: talks while walking, or turns a text page; returns the text on screen. */
    public String talk() {
        press(FIRE);
        settle();
        return text();
    }

    /** Picks an option of the open dialog: down until it is selected, then fire. */
    public void choose(int option) {
        // At most 10 presses; if the option is never selected, fire still goes to whatever is
        // selected.
        for (int step = 0; step < 10 && GameCanvas.selectedOption != option; step++) {
            press(DOWN);
        }
        talk();
    }

    /** The text box's three lines as one string. */
    public String text() {
        // Joins all three lines, so one call returns a whole page.
        return GameCanvas.logLines[0] + GameCanvas.logLines[1] + GameCanvas.logLines[2];
    }
}
