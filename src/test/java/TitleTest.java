/*
 * Tests the logo and the title menu. titleWithOption boots a host, runs to the title and presses
 * DOWN until option n is selected, asserting it; later tests then open help, about, sound and exit
 * with fire.
 */
import static org.junit.Assert.*;

import org.junit.Test;

import org.microemu.MIDletBridge;

public class TitleTest {
    private GameHost titleWithOption(int option) throws Exception {
        GameHost host = new GameHost();
        host.toTitle();
        // The title cursor starts on option 1, so option n takes n - 1 presses.
        for (int step = 0; step < option - 1; step++) {
            host.press(GameHost.DOWN);
        }
        assertEquals(option, GameCanvas.selectedOption);
        return host;
    }

    @Test
    public void startPlaysLogoThenShowsTitleWithSixOptions() throws Exception {
        GameHost host = new GameHost();
        // Before any frame is painted the game is in scene 1; 30 frames later the logo animation
        // is loaded.
        assertEquals(1, GameCanvas.scene);
        host.frames(30);
        assertEquals("logo.bin", GameCanvas.frameNames[0]);
        assertEquals(3, host.game.frameImages.length);
        host.toTitle();
        assertEquals(2, GameCanvas.scene);
        assertEquals(6, GameCanvas.optionCount);
        assertNotNull(host.game.titleImages[0]);
        assertEquals(8, host.game.menuImages.length);
    }

    @Test
    public void helpShowsFourPagesAndAboutThree() throws Exception {
        GameHost host = titleWithOption(2);
        host.press(GameHost.FIRE);
        assertTrue(host.game.menuOpen);
        assertEquals(0, host.game.menuRow);
        // Help has four pages: DOWN steps through 1 to 3, wraps from 3 to 0, and UP wraps from 0
        // back to 3.
        for (int page = 1; page < 4; page++) {
            host.press(GameHost.DOWN);
            assertEquals(page, host.game.menuCursor);
        }
        host.press(GameHost.DOWN);
        assertEquals(0, host.game.menuCursor);
        host.press(GameHost.UP);
        assertEquals(3, host.game.menuCursor);
        host.press(GameHost.FIRE);
        assertFalse(host.game.menuOpen);

        // Two DOWN presses from option 2 reach option 4, whose pages use row 1; UP from the first
        // of its three pages wraps to page 2.
        host.press(GameHost.DOWN);
        host.press(GameHost.DOWN);
        host.press(GameHost.FIRE);
        assertTrue(host.game.menuOpen);
        assertEquals(1, host.game.menuRow);
        host.press(GameHost.UP);
        assertEquals(2, host.game.menuCursor);
        host.press(GameHost.FIRE);
        assertFalse(host.game.menuOpen);
        assertEquals(2, GameCanvas.scene);
    }

    @Test
    public void soundOptionAndStarKeySwitchSound() throws Exception {
        GameHost host = titleWithOption(3);
        boolean sound = GameCanvas.soundEnabled;
        host.press(GameHost.FIRE);
        assertEquals(!sound, GameCanvas.soundEnabled);
        host.press(GameHost.FIRE);
        assertEquals(sound, GameCanvas.soundEnabled);
        host.press(GameHost.STAR);
        assertEquals(!sound, GameCanvas.soundEnabled);
    }

    @Test
    public void exitOptionEndsTheMidlet() throws Exception {
        GameHost host = titleWithOption(5);
        host.press(GameHost.FIRE);
        assertFalse(host.game.running);
        // Exiting clears running and the emulator no longer reports this MIDlet as the current
        // one.
        assertNotSame(host.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
