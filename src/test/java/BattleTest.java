/*
 * Runs the game's battles through GameHost and checks damage, rewards, escape and defeat by
 * reading GameCanvas's static fields. encounter reuses one host per test, steps once in the
 * dungeon and waits in toChoice until scene 13 shows event 31. attack picks option 0 and then a
 * knight row, and measures how far randomHp fell. fightToVictory repeats attack and reopens event
 * 31 while the enemy lives, and backToWalking turns pages until scene 5 with event 60. Because all
 * state is static, tests write life, magic or stock fields directly before a choice to force a
 * case.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class BattleTest {
    /**
     * Built lazily by encounter and kept, so repeated encounters in one test continue the same
     * game from where backToWalking left it.
     */
    private GameHost host;

    /** A random encounter on the dungeon's first step, run up to the fight-or-retreat choice. */
    private void encounter() throws Exception {
        // Only the first call starts a game; later calls begin wherever the previous battle ended.
        if (host == null) {
            host = new GameHost();
            host.newGame();
            host.enterDungeon();
        }
        // With the counter at 0, the single step below is expected to open a battle, which
        // toChoice then asserts.
        GameCanvas.encounterSteps = 0;
        // The dungeon entry leaves the player on row 2: from there it steps down, from any other
        // row up, so repeated encounters shuttle between two cells.
        host.walk(GameCanvas.playerY == 2 ? GameHost.DOWN : GameHost.UP, 1);
        toChoice(31);
    }

    /** Turns text pages until the battle's dialog for the given event is open. */
    private void toChoice(int event) {
        // At most 20 pages; if the dialog never appears, the assert below fails and reports the
        // event code that was reached.
        for (int page = 0; page < 20 && !(GameCanvas.scene == 13 && GameCanvas.eventCode == event); page++) {
            host.talk();
        }
        assertEquals(event, GameCanvas.eventCode);
    }

    /** Fight with the knight in the given row of the list; returns the damage dealt to the enemy. */
    private int attack(int knightRow) {
        // Damage is the drop in randomHp over one round, e.g. 300 before and 180 after returns
        // 120; a refused attack returns 0.
        int enemyHp = GameCanvas.randomHp;
        host.choose(0);
        host.choose(knightRow);
        // Lets text and loading frames finish so randomHp holds the result of the whole round.
        host.settle();
        return enemyHp - GameCanvas.randomHp;
    }

    /** Fights with the first knight until the enemy falls. */
    private void fightToVictory() {
        for (int round = 0; round < 60 && GameCanvas.randomHp > 0; round++) {
            int enemyHp = GameCanvas.randomHp;
            int damage = attack(0);
            // Each hit must be at least 1 and at most the party's average life.
            assertTrue(damage > 0 && damage <= host.game.averagePartyHp());
            assertEquals(enemyHp - damage, GameCanvas.randomHp);
            // After the killing blow the battle does not go back to event 31, so toChoice would
            // fail there.
            if (GameCanvas.randomHp > 0) {
                toChoice(31);
            }
        }
        assertEquals(0, GameCanvas.randomHp);
    }

    private void backToWalking() {
        // Scene 5 with event 60 is the walking state that newGame and travel also wait for.
        for (int page = 0; page < 20 && !(GameCanvas.scene == 5 && GameCanvas.eventCode == 60); page++) {
            host.talk();
        }
        assertEquals(5, GameCanvas.scene);
    }

    @Test
    public void encounterFoughtToVictoryGivesCopperAndGrowth() throws Exception {
        encounter();
        assertNotNull(host.game.bannerImage);
        assertEquals(6, host.game.currentMidi);
        // A random enemy's full life equals averagePartyHp at the time of the encounter.
        assertEquals(host.game.averagePartyHp(), GameCanvas.enemyMaxHp);
        // Raised life keeps the first knight alive through every counterattack of a long fight.
        GameCanvas.unitStats[0][2] = 1500;
        int gold = GameCanvas.playerStats[0];
        fightToVictory();
        backToWalking();
        // The reward is one and a half times the enemy's full life with integer division, e.g. 301
        // gives 451.
        assertEquals(gold + GameCanvas.enemyMaxHp * 3 / 2, GameCanvas.playerStats[0]);
        assertEquals(310, GameCanvas.unitStats[0][4]);
        assertEquals(21, GameCanvas.mapId);
    }

    @Test
    public void retreatEitherEndsTheBattleOrIsCaughtAndAttacked() throws Exception {
        boolean escaped = false, caught = false;
        // Whether retreat succeeds is random, so up to 40 battles are run until both outcomes have
        // been seen.
        for (int battle = 0; battle < 40 && !(escaped && caught); battle++) {
            encounter();
            GameCanvas.unitStats[0][2] = 1500;
            // Option 1 of the battle dialog, then row 0 of the list that follows.
            host.choose(1);
            host.choose(0);
            host.settle();
            // shopKind 1 marks the branch where the retreat failed and the enemy struck.
            if (GameCanvas.shopKind == 1) {
                caught = true;
                toChoice(31);
                assertTrue(GameCanvas.unitStats[0][2] < 1500);
                // With one point left, a single attack ends this battle so the loop can start the
                // next one from walking.
                GameCanvas.randomHp = 1;
                attack(0);
            } else {
                escaped = true;
            }
            backToWalking();
        }
        assertTrue(escaped && caught);
    }

    @Test
    public void knightWithoutAmmunitionMagicOrLifeIsRefused() throws Exception {
        encounter();
        // At 1 the first knight's attack is refused and playerStats[1] is not spent; 50 is enough
        // in the next case, where life 0 is what blocks it.
        GameCanvas.playerStats[1] = 1;
        assertEquals(0, attack(0));
        assertEquals(1, GameCanvas.playerStats[1]);
        toChoice(31);

        GameCanvas.playerStats[1] = 50;
        GameCanvas.unitStats[0][2] = 0;
        assertEquals(0, attack(0));
        toChoice(31);

        // unitStats[3][0] = 1 adds unit 3 to the list as row 1; 39 magic is refused with nothing
        // taken, while 40 is accepted and spent down to 0.
        GameCanvas.unitStats[3][0] = 1;
        GameCanvas.unitStats[3][3] = 39;
        assertEquals(0, attack(1));
        assertEquals(39, GameCanvas.unitStats[3][3]);
        toChoice(31);
        GameCanvas.unitStats[3][3] = 40;
        assertTrue(attack(1) > 0);
        assertEquals(0, GameCanvas.unitStats[3][3]);
    }

    @Test
    public void dragonNeeds120MagicAndAddsItsPower() throws Exception {
        encounter();
        // Unit 5 joins with 119 magic; the two choices lead to event 140, where option 0 asks for
        // its power.
        GameCanvas.unitStats[5][0] = 1;
        GameCanvas.unitStats[5][3] = 119;
        host.choose(0);
        host.choose(0);
        toChoice(140);
        host.choose(0);
        host.settle();
        // Refused: magic stays at 119 and the enemy keeps its full life.
        assertEquals(119, GameCanvas.unitStats[5][3]);
        assertEquals(GameCanvas.enemyMaxHp, GameCanvas.randomHp);
        toChoice(31);

        // 620 magic pays the 120 cost and leaves 500; an enemy life of 5000 keeps the battle going
        // to the enemy's turn.
        GameCanvas.unitStats[5][3] = 620;
        GameCanvas.randomHp = 5000;
        host.choose(0);
        host.choose(0);
        toChoice(140);
        host.choose(0);
        host.settle();
        assertEquals(500, GameCanvas.unitStats[5][3]);
        assertEquals(5, GameCanvas.dragonIndex);
        int damage = 5000 - GameCanvas.randomHp;
        assertTrue(damage > 0 && damage <= host.game.averagePartyHp());
        toChoice(31);
        // The enemy's turn then hits unit 5, lowering its life below 690.
        assertTrue(GameCanvas.unitStats[5][2] < 690);
    }

    @Test
    public void enemyDamageStopsAtZeroLifeAndALostPartyEndsTheGame() throws Exception {
        encounter();
        // Set to 1 so the test can see the lost game reset it to 0.
        GameCanvas.flagStates[3] = 1;
        // One point of life and a 5000-life enemy make the enemy's hit the last one; damage ends
        // at 1, so life stops at 0 rather than going below.
        GameCanvas.unitStats[0][2] = 1;
        GameCanvas.randomHp = 5000;
        attack(0);
        // Pages until scene 2, the title scene, where the game goes after the whole party is lost.
        for (int page = 0; page < 20 && GameCanvas.scene != 2; page++) {
            host.talk();
        }
        assertEquals(0, GameCanvas.unitStats[0][2]);
        assertEquals(1, GameCanvas.damage);
        assertTrue(host.game.noPartyAlive());
        assertEquals(15, GameCanvas.eventCode);
        assertEquals(0, GameCanvas.flagStates[3]);
    }

    @Test
    public void robbersBattleContinuesHisScriptAfterVictory() throws Exception {
        host = new GameHost();
        host.newGame();
        host.enterDungeon();
        host.walk(GameHost.LEFT, 1);
        // One step left of the dungeon entry the robber blocks the way; the first page is his
        // opening line.
        assertEquals("此路是我开！", host.talk());
        toChoice(31);
        assertEquals(2, GameCanvas.randomFace);
        // The robber's battle uses face 2 and a fixed life of 300 instead of the party average.
        assertEquals(300, GameCanvas.enemyMaxHp);
        GameCanvas.unitStats[0][2] = 1500;
        fightToVictory();
        // Pages on through the robber's script after the battle until his closing line appears.
        for (int page = 0; page < 20 && !host.text().startsWith("算你厉害"); page++) {
            host.talk();
        }
        // Winning moves the robber's state flag to 21.
        assertEquals(21, GameCanvas.flagStates[29]);
        backToWalking();
        host.walk(GameHost.LEFT, 1);
        // The step from x 5 to x 4 now succeeds, so the robber no longer blocks that cell.
        assertEquals(4, GameCanvas.playerX);
    }
}
