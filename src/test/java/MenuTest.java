/*
 * Tests the menu opened with the left soft key while walking: the unit lists, the equipment pages,
 * sound switching, supply of life and magic, saving and loading, the gossip text and the music
 * across pause and resume. Every test starts a fresh host in a new game in the town, and walking()
 * asserts the return to scene 5 with event 60 after each step. Supply and saving chain several
 * choose calls, so row numbers depend on which units have joined and on the item stocks at that
 * moment.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;

import org.microemu.MIDletBridge;

public class MenuTest {
    private GameHost host;

    private void start() throws Exception {
        host = new GameHost();
        host.newGame();
    }

    private void walking() {
        assertEquals(5, GameCanvas.scene);
        assertEquals(60, GameCanvas.eventCode);
    }

    @Test
    public void menuListsKnightsDragonsAndEquipmentAndBacksOut() throws Exception {
        start();
        host.menu();
        // The menu opens as event 101 with 8 options.
        assertEquals(101, GameCanvas.eventCode);
        assertEquals(8, GameCanvas.optionCount);
        host.choose(0);
        assertEquals(102, GameCanvas.eventCode);
        // Option 0 lists one slot, since only the first knight has joined.
        assertEquals(1, GameCanvas.slotCount);
        assertEquals(5, host.game.headSlideStep);
        // The right soft key backs out one level at a time: list to menu, then menu to walking.
        host.press(GameHost.RIGHT_SOFT);
        assertEquals(101, GameCanvas.eventCode);
        host.press(GameHost.RIGHT_SOFT);
        walking();

        host.menu();
        host.choose(1);
        // Option 1 with no dragon shows a text page (scene 7) instead of a list.
        assertEquals(7, GameCanvas.scene);
        host.talk();
        walking();
        GameCanvas.unitStats[5][0] = 1;
        host.menu();
        host.choose(1);
        assertEquals(102, GameCanvas.eventCode);
        // Once unit 5 has joined, the same option lists it in the first slot.
        assertEquals(5, GameCanvas.slotIndices[0]);
        host.talk();
        walking();

        host.menu();
        host.choose(2);
        assertEquals(8, GameCanvas.scene);
        host.press(GameHost.DOWN);
        host.press(GameHost.DOWN);
        // Two DOWN presses on the scene 8 pages move pageStart to 2.
        assertEquals(2, host.game.pageStart);
        host.talk();
        walking();

        // Saved so the test passes whichever setting it starts with.
        boolean sound = GameCanvas.soundEnabled;
        host.menu();
        host.choose(4);
        assertEquals(!sound, GameCanvas.soundEnabled);
        // Turning sound off leaves the player PREFETCHED, while turning it on leaves it STARTED.
        assertEquals(sound ? Player.PREFETCHED : Player.STARTED, host.game.midiPlayer.getState());
        host.choose(4);
        assertEquals(sound, GameCanvas.soundEnabled);
        // Option 5 opens a page menu whose cursor ends at 3; a talk closes it while the menu stays
        // open.
        host.choose(5);
        assertTrue(host.game.menuOpen);
        assertEquals(3, host.game.menuCursorMax);
        host.talk();
        assertFalse(host.game.menuOpen);
        host.press(GameHost.RIGHT_SOFT);
        assertEquals(101, GameCanvas.eventCode);
        host.press(GameHost.RIGHT_SOFT);
        walking();
        // The STAR key switches sound while walking as well, with the same player states.
        host.press(GameHost.STAR);
        assertEquals(!sound, GameCanvas.soundEnabled);
        assertEquals(sound ? Player.PREFETCHED : Player.STARTED, host.game.midiPlayer.getState());
        host.press(GameHost.STAR);
        assertEquals(sound, GameCanvas.soundEnabled);
    }

    /** Menu, supply, HP or MP, then the unit row and the item row; returns on the continue question. */
    private void supply(int kind, int unitRow, int itemRow) {
        host.menu();
        host.choose(3);
        host.choose(kind);
        host.choose(unitRow);
        host.choose(itemRow);
        // Turns at most four pages until event 114, the question on which supply returns.
        for (int page = 0; page < 4 && GameCanvas.eventCode != 114; page++) {
            host.talk();
        }
    }

    @Test
    public void supplyHealsUpToTheMaximumWithTheRightItems() throws Exception {
        start();
        // With life 250, item row 1 heals to 300 and uses one of playerStats[6], leaving 9.
        GameCanvas.unitStats[0][2] = 250;
        supply(0, 0, 1);
        assertEquals(300, GameCanvas.unitStats[0][2]);
        assertEquals(9, GameCanvas.playerStats[6]);
        host.choose(1);
        walking();

        GameCanvas.unitStats[0][2] = 100;
        // Item row 3 does not heal life: life stays 100 and playerStats[8] stays 10.
        supply(0, 0, 3);
        assertEquals(100, GameCanvas.unitStats[0][2]);
        assertEquals(10, GameCanvas.playerStats[8]);
        host.choose(1);
        // With none of playerStats[5] left, row 0 heals nothing.
        GameCanvas.playerStats[5] = 0;
        supply(0, 0, 0);
        assertEquals(100, GameCanvas.unitStats[0][2]);
        host.choose(1);

        host.menu();
        host.choose(3);
        // Magic supply with no magic unit in the party goes straight to question 114.
        host.choose(1);
        assertEquals(114, GameCanvas.eventCode);
        host.choose(1);
        walking();

        // Unit 5 joins with 100 magic: item row 0 leaves it unchanged, while row 1 raises it to
        // 620 and uses one of playerStats[11].
        GameCanvas.unitStats[5][0] = 1;
        GameCanvas.unitStats[5][3] = 100;
        supply(1, 0, 0);
        assertEquals(100, GameCanvas.unitStats[5][3]);
        host.choose(1);
        supply(1, 0, 1);
        assertEquals(620, GameCanvas.unitStats[5][3]);
        assertEquals(9, GameCanvas.playerStats[11]);
        host.choose(1);
        walking();
    }

    @Test
    public void savedGameLoadsBackFromTheTitle() throws Exception {
        start();
        host.faceNpc(2);
        host.talk();
        host.talk();
        host.faceNpc(3);
        host.talk();
        host.talk();
        host.walk(GameHost.DOWN, 2);
        // Values written before saving so the load can be checked against them; the rates are
        // copied because the array itself is compared afterwards.
        GameCanvas.itemIndex = 2;
        GameCanvas.flagStates[3] = 1;
        GameCanvas.unitStats[0][2] = 123;
        GameCanvas.levelIndex = 4;
        int[] rates = GameCanvas.levelRates.clone();
        host.menu();
        host.choose(6);
        host.frames(3);
        // After a save, checkSaveSlot on this name returns 2.
        assertEquals(2, host.game.checkSaveSlot("PeopleLib"));

        // Everything changed after the save must come back from the load.
        host.walk(GameHost.RIGHT, 4);
        GameCanvas.playerStats[0] = 1;
        GameCanvas.unitStats[5][0] = 0;
        GameCanvas.flagStates[3] = 0;
        GameCanvas.itemIndex = 0;
        host.menu();
        // Option 7 asks whether to go back to the title; UP and fire go there.
        host.choose(7);
        host.walk(GameHost.UP, 1);
        host.talk();
        host.until(2, 15);
        // With a save present, the title cursor starts on option 1.
        assertEquals(1, GameCanvas.selectedOption);
        host.talk();
        host.until(5, 60);
        assertEquals(1, GameCanvas.mapId);
        // (3, 4) is where the player stood when saving: row 2 after facing the NPC at x 3, then
        // two steps down.
        assertEquals(3, GameCanvas.playerX);
        assertEquals(4, GameCanvas.playerY);
        assertEquals(-1, GameCanvas.facing);
        // 50500 is the start money plus the gift from the NPC at x 2.
        assertEquals(50500, GameCanvas.playerStats[0]);
        assertEquals(1, GameCanvas.unitStats[5][0]);
        assertEquals(123, GameCanvas.unitStats[0][2]);
        assertEquals(1, GameCanvas.flagStates[3]);
        assertEquals(1, GameCanvas.flagStates[2]);
        assertEquals(2, GameCanvas.itemIndex);
        assertEquals(4, GameCanvas.levelIndex);
        assertArrayEquals(rates, GameCanvas.levelRates);
    }

    @Test
    public void gossipNamesTheCheapAndTheDearRegion() throws Exception {
        start();
        // Zeroing nextEncounter and waiting 20 ms make the next frames open the gossip text in
        // scene 7.
        GameCanvas.nextEncounter = 0;
        Thread.sleep(20);
        host.frames(2);
        host.settle();
        assertEquals(7, GameCanvas.scene);
        int cheap = GameCanvas.levelRates[GameCanvas.saleLevels[0]];
        int dear = GameCanvas.levelRates[GameCanvas.demandLevel];
        // The cheap region's rate lies from 2 to 4, the dear one's from 8 to 11.
        assertTrue(cheap >= 2 && cheap <= 4);
        assertTrue(dear >= 8 && dear <= 11);
        assertFalse(host.text().isEmpty());
        for (int page = 0; page < 6 && GameCanvas.scene == 7; page++) {
            host.talk();
        }
        walking();
    }

    @Test
    public void pauseStopsTheMusicAndResumePlaysTheSameTrack() throws Exception {
        start();
        assertEquals(2, host.game.currentMidi);
        MIDletBridge.getMIDletAccess(host.midlet).pauseApp();
        // pauseApp stops the music and drops the player, leaving currentMidi at -1.
        assertEquals(-1, host.game.currentMidi);
        assertNull(host.game.midiPlayer);
        MIDletBridge.getMIDletAccess(host.midlet).startApp();
        // startApp plays track 2 again, the one running before the pause.
        assertEquals(2, host.game.currentMidi);
        assertEquals(Player.STARTED, host.game.midiPlayer.getState());
    }
}
