/*
 * Walks along the town's NPCs at x 2 to 6 in one game and checks what each script does to state:
 * money given and taken, a knight, a dragon and an item joining, NPC state flags and map flags.
 * The order matters, as the paid-news checks begin from the money the first NPC gave.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ScriptTest {
    @Test
    public void npcScriptsGiveTakeRecruitAndChangeState() throws Exception {
        GameHost host = new GameHost();
        host.newGame();

        host.faceNpc(2);
        assertEquals("送你5个银币。", host.talk());
        // The gift raises the start money of 50000 to 50500.
        assertEquals(50500, GameCanvas.playerStats[0]);
        host.talk();
        assertEquals("我也去冒险，带上我吧。", host.talk());
        assertEquals(1, GameCanvas.unitStats[1][0]);
        host.talk();
        // At the end of its script the NPC's state is -1 and it is no longer shown at (2, 1).
        assertEquals(-1, GameCanvas.flagStates[2]);
        assertFalse(host.game.hasShownNpc(2, 1));

        host.faceNpc(3);
        host.talk();
        host.talk();
        assertEquals(1, GameCanvas.unitStats[5][0]);

        host.faceNpc(4);
        host.talk();
        host.talk();
        assertEquals(1, GameCanvas.itemIndex);

        host.faceNpc(5);
        assertEquals("花10个银币听个消息吗？", host.talk());
        host.choose(0);
        assertEquals("海边的船已经能出航了。", host.text());
        // Accepting the news costs 1000, 50500 to 49500; declining costs nothing.
        assertEquals(49500, GameCanvas.playerStats[0]);
        host.talk();
        host.talk();
        host.choose(1);
        assertEquals("不听就算了。", host.text());
        assertEquals(49500, GameCanvas.playerStats[0]);
        host.talk();
        // With only 500 the offer is accepted but shows a shortage text and takes nothing.
        GameCanvas.playerStats[0] = 500;
        host.talk();
        host.choose(0);
        assertEquals("（货币不足）", host.text());
        assertEquals(500, GameCanvas.playerStats[0]);
        host.talk();

        host.faceNpc(6);
        host.talk();
        // The NPC at x 6 sets three map flags to 1, the ones RouteTest needs to open its routes.
        assertEquals(1, GameCanvas.flagStates[host.game.mapFlagIndex(2, 2)]);
        assertEquals(1, GameCanvas.flagStates[host.game.mapFlagIndex(0, 0)]);
        assertEquals(1, GameCanvas.flagStates[host.game.mapFlagIndex(0, 1)]);
    }
}
