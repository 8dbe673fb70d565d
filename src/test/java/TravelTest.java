/*
 * Tests moving between maps: the dungeon's exit cell, the town gate's door animation onto the
 * world map, world gates that speak or fly, the world map's window offsets, and step-counted
 * random encounters. Positions are checked against fixed coordinates, so each walk depends on the
 * one before it.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class TravelTest {
    /** New game, then the town's entrance at (1, 9) into map 21. */
    private GameHost enterDungeon() throws Exception {
        GameHost host = new GameHost();
        host.newGame();
        host.enterDungeon();
        return host;
    }

    @Test
    public void eventCellsAndGatesLeadBetweenTownDungeonAndWorld() throws Exception {
        GameHost host = enterDungeon();
        assertEquals(21, GameCanvas.mapId);
        assertEquals(5, GameCanvas.playerX);
        assertEquals(2, GameCanvas.playerY);

        // A large count keeps encounters away while walking to the dungeon's exit cell.
        GameCanvas.encounterSteps = 99;
        host.walk(GameHost.UP, 1);
        // From (5, 2): up to (5, 1), then left four to the exit cell at (1, 1), which leads to the
        // town at (2, 9).
        host.walk(GameHost.LEFT, 4);
        host.travel();
        assertEquals(1, GameCanvas.mapId);
        assertEquals(2, GameCanvas.playerX);
        assertEquals(9, GameCanvas.playerY);

        host.toTownGate();
        host.until(7, 80);
        // The town gate's animation opens with exitKind 1.
        assertEquals(1, GameCanvas.exitKind);
        host.doorTo("door1.bin", 60, 80);

        host.walk(GameHost.RIGHT, 2);
        host.walk(GameHost.DOWN, 2);
        host.until(7, 80);
        // Without the town NPC's help, the world gate two right and two down shows only a text.
        assertTrue(host.text().startsWith("这里好像有人管理，"));
        host.talk();
        host.talk();

        // Back up to (60, 80) and one more step up enters the town at (14, 9).
        host.walk(GameHost.UP, 2);
        host.walk(GameHost.LEFT, 2);
        host.walk(GameHost.UP, 1);
        host.travel();
        assertEquals(1, GameCanvas.mapId);
        assertEquals(14, GameCanvas.playerX);
        assertEquals(9, GameCanvas.playerY);
    }

    @Test
    public void openedGateFliesToItsWorldPosition() throws Exception {
        GameHost host = new GameHost();
        host.newGame();
        host.walk(GameHost.RIGHT, 1);
        host.walk(GameHost.UP, 1);
        // Talking to the NPC at (6, 1) opens the world gate, so it now flies to (70, 80).
        host.talk();
        host.talk();
        host.toTownGate();
        host.doorTo("door1.bin", 60, 80);
        host.walk(GameHost.RIGHT, 2);
        host.walk(GameHost.DOWN, 2);
        host.doorTo("door1.bin", 70, 80);
    }

    @Test
    public void worldWindowAndRandomEncounters() throws Exception {
        GameHost host = new GameHost();
        host.newGame();
        host.toTownGate();
        host.doorTo("door1.bin", 60, 80);
        // The world map's window is 43 by 43; offset 39 plus x 21 puts the player at world x 60.
        assertEquals(43, GameCanvas.mapWidth);
        assertEquals(43, GameCanvas.mapHeight);
        assertEquals(39, GameCanvas.offsetX);
        assertEquals(21, GameCanvas.playerX);
        int steps = 0;
        while (GameCanvas.scene == 5 && steps < 20) {
            // Four steps down, four up, and so on; the loop ends when an encounter leaves scene 5
            // or after 20 steps.
            host.walk(steps % 8 < 4 ? GameHost.DOWN : GameHost.UP, 1);
            steps++;
        }
        // No encounter may come in the first 14 steps on the world map.
        assertTrue(steps >= 15);
        host.until(7, 80);
        assertEquals(6, host.game.currentMidi);
        assertEquals(host.game.averagePartyHp(), GameCanvas.randomHp);
    }

    @Test
    public void dungeonStepsRollEncounters() throws Exception {
        GameHost host = enterDungeon();
        assertTrue(host.game.isDungeonMap());
        // With a count of 2 the next two steps stay walking and the third opens a battle.
        GameCanvas.encounterSteps = 2;
        host.walk(GameHost.UP, 1);
        host.walk(GameHost.RIGHT, 1);
        assertEquals(5, GameCanvas.scene);
        host.walk(GameHost.DOWN, 1);
        host.until(7, 80);
        assertEquals(6, host.game.currentMidi);
    }

    @Test
    public void fireDuringTheDoorAnimationStillLandsOnTheWorldMap() throws Exception {
        GameHost host = new GameHost();
        host.newGame();
        host.toTownGate();
        host.until(7, 80);
        // Fire pressed five frames into the door animation must not stop the landing on the world
        // map.
        host.frames(5);
        host.press(GameHost.FIRE);
        host.doorTo("door1.bin", 60, 80);
        host.walk(GameHost.RIGHT, 1);
        assertEquals(61, GameCanvas.offsetX + GameCanvas.playerX);
    }
}
