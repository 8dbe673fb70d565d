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
    public static final int FIRE = 53, UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, STAR = 42, POUND = 35;
    public static final int LEFT_SOFT = -22, RIGHT_SOFT = -21;

    public final RPG midlet;
    public final GameCanvas game;
    private final Graphics graphics;

    public GameHost() throws Exception {
        Headless.main(new String[]{"--appclassloader", "system", "RPG"});
        midlet = (RPG) MIDletBridge.getCurrentMIDlet();
        game = midlet.game;
        graphics = Image.createImage(176, 208).getGraphics();
        game.running = false;
        Thread.sleep(300);
        GameCanvas.sleepMs = 0;
    }

    public void frames(int count) {
        for (int frame = 0; frame < count; frame++) {
            game.paint(graphics);
        }
    }

    public void press(int keyCode) {
        game.keyPressed(keyCode);
        frames(1);
        game.keyReleased(keyCode);
        frames(1);
    }

    /** Runs the logo and loading frames until the title menu waits for a key. */
    public void toTitle() {
        for (int frame = 0; frame < 400 && !(GameCanvas.scene == 2 && GameCanvas.eventCode == 15); frame++) {
            frames(1);
        }
        frames(2);
    }

    /** The text box's three lines as one string. */
    public String text() {
        return GameCanvas.logLines[0] + GameCanvas.logLines[1] + GameCanvas.logLines[2];
    }
}
