/*
 * Tests the flight point and the ship that leave the town's continent, reached by talking to NPCs
 * on the town's top row. Talking to the NPC at x 6 first is what opens a route; without it the
 * ship NPC at x 11 returns straight to walking with the money unchanged. Each test ends with
 * doorTo checking the arrival point on the world map.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class RouteTest {
    /** From the start (5, 2), faces the NPC at (x, 1) and talks to it until a dialog opens or walking goes on. */
    private void talkTo(GameHost host, int x) {
        host.faceNpc(x);
        host.talk();
        // Turns up to six more pages while a text page (scene 7) is showing.
        for (int page = 0; page < 6 && GameCanvas.scene == 7; page++) {
            host.talk();
        }
    }

    @Test
    public void flightPointRefusesALockedContinentAndFliesToAnOpenOne() throws Exception {
        GameHost host = new GameHost();
        host.newGame();
        talkTo(host, 6);
        talkTo(host, 10);
        assertEquals(105, GameCanvas.eventCode);
        host.choose(0);
        assertEquals(106, GameCanvas.eventCode);
        host.choose(1);
        assertEquals(108, GameCanvas.eventCode);
        // The first continent offered is priced 0 and is refused.
        assertEquals(0, GameCanvas.price);
        host.choose(0);
        host.choose(0);
        host.choose(0);
        assertEquals(107, GameCanvas.eventCode);
        // The next choices reach confirmation 107 with a price of 7000, so confirming leaves 50000
        // - 7000 = 43000.
        assertEquals(7000, GameCanvas.price);
        host.choose(0);
        assertEquals(43000, GameCanvas.playerStats[0]);
        host.doorTo("door1.bin", 45, 25);
    }

    @Test
    public void shipSailsOnlyOnceTheRouteIsOpen() throws Exception {
        GameHost host = new GameHost();
        host.newGame();
        talkTo(host, 11);
        assertEquals(5, GameCanvas.scene);
        assertEquals(50000, GameCanvas.playerStats[0]);
        talkTo(host, 6);
        talkTo(host, 11);
        assertEquals(130, GameCanvas.eventCode);
        host.choose(0);
        // The crossing costs 1000 of the start money, 50000 to 49000.
        assertEquals(49000, GameCanvas.playerStats[0]);
        host.doorTo("door2.bin", 81, 55);
    }
}
