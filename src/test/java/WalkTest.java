/*
 * Tests walking in the town: the new game's start, the restart prompt once a save exists, NPCs
 * that move on their own, blocking by walls and NPCs, the hint key and text paging. Each test
 * starts a fresh host at (5, 2) facing up.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class WalkTest {
    @Test
    public void newGameEntersTownAndRestartPromptComesOnceSaved() throws Exception {
        GameHost host = new GameHost();
        host.newGame();
        assertEquals(1, GameCanvas.mapId);
        assertEquals(5, GameCanvas.playerX);
        assertEquals(2, GameCanvas.playerY);
        assertEquals(1, GameCanvas.facing);
        assertEquals(1, GameCanvas.focusMode);

        // Option 6 saves, so the later title offers loading.
        host.menu();
        host.choose(6);
        host.frames(3);
        host.menu();
        host.choose(7);
        assertEquals(104, GameCanvas.eventCode);
        host.walk(GameHost.UP, 1);
        host.talk();
        host.until(2, 15);
        // Once saved, saveState is 2 and the title cursor starts on option 1; UP moves it to 0.
        assertEquals(2, GameCanvas.saveState);
        host.walk(GameHost.UP, 1);
        assertEquals(0, GameCanvas.selectedOption);
        host.talk();
        // Choosing option 0 with a save present opens question 100; option 1 goes back to the
        // title.
        assertEquals(100, GameCanvas.eventCode);
        host.choose(1);
        assertEquals(2, GameCanvas.scene);
        assertEquals(15, GameCanvas.eventCode);
    }

    /**
     * Finds the first cell whose code ends in 11 with a next pair below 13 and returns its
     * position packed as x * 100 + y, e.g. (4, 7) gives 407, or -1 if there is none.
     */
    private int wandererX() {
        for (int x = 0; x < GameCanvas.mapWidth; x++) {
            for (int y = 0; y < GameCanvas.mapHeight; y++) {
                if (GameCanvas.mapCells[x][y] % 100 == 11 && GameCanvas.mapCells[x][y] / 100 % 100 < 13) {
                    return x * 100 + y;
                }
            }
        }
        return -1;
    }

    @Test
    public void walkingStepsOneCellAndStopsAtWallsAndNpcs() throws Exception {
        GameHost host = new GameHost();
        host.newGame();
        int wanderer = wandererX();
        // Up to 3000 frames for that NPC to move on its own.
        for (int frame = 0; frame < 3000 && wandererX() == wanderer; frame++) {
            host.frames(1);
        }
        assertNotEquals(wanderer, wandererX());

        // The NPC above blocks the step: y stays 2 and the player still faces up.
        host.walk(GameHost.UP, 1);
        assertEquals(2, GameCanvas.playerY);
        assertEquals(1, GameCanvas.facing);
        host.walk(GameHost.RIGHT, 7);
        assertEquals(12, GameCanvas.playerX);
        // Of three UP presses only the first moves, to row 1; something above row 1 stops the
        // other two.
        host.walk(GameHost.UP, 3);
        assertEquals(1, GameCanvas.playerY);
        host.walk(GameHost.DOWN, 1);
        assertEquals(2, GameCanvas.playerY);

        // POUND shows the hint, and fire hides it without leaving walking.
        host.press(GameHost.POUND);
        assertTrue(host.game.hintShown);
        host.press(GameHost.FIRE);
        assertFalse(host.game.hintShown);
        assertEquals(5, GameCanvas.scene);
    }

    @Test
    public void talkShowsTheTextOfTheNpcsStateNineCharactersALine() throws Exception {
        GameHost host = new GameHost();
        host.newGame();
        host.walk(GameHost.LEFT, 4);
        host.walk(GameHost.UP, 1);
        // Text is cut into lines of nine characters, three lines a page, so the first page ends
        // mid-sentence and the second page holds the rest.
        assertEquals("欢迎来到小镇。这里是冒险开始的地方。祝你好运，勇士！小", host.talk());
        assertEquals("欢迎来到小镇。这里", GameCanvas.logLines[0]);
        assertEquals("心野外的怪物。", host.talk());
        host.talk();
        assertEquals(5, GameCanvas.scene);
        assertEquals(60, GameCanvas.eventCode);
    }
}
