/*
 * Tests the shops at x 7, 8 and 9 of the town's top row and calcPrice. openShop starts a new game
 * and waits for the buy-or-sell choice, event 120; trade picks buy or sell, a goods row and a
 * quantity row, then answers each question 123 or 124 with option 0 until 120 comes back, so
 * trades chain from the same choice. Expected money is computed with calcPrice before the trade,
 * from the region's current rate.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ShopTest {
    private GameHost host;

    /** New game, then faces the shopkeeper at (x, 1) and opens the buy-or-sell choice. */
    private void openShop(int x) throws Exception {
        host = new GameHost();
        host.newGame();
        host.faceNpc(x);
        host.talk();
        assertEquals(120, GameCanvas.eventCode);
    }

    /** From the buy-or-sell choice: one trade of the goods row and quantity row, confirmed. */
    private void trade(int buyOrSell, int goodsRow, int quantityRow) {
        host.choose(buyOrSell);
        host.choose(goodsRow);
        host.choose(quantityRow);
        for (int page = 0; page < 6 && GameCanvas.eventCode != 120; page++) {
            // Stops once the choice is back or after six pages.
            if (GameCanvas.eventCode == 123 || GameCanvas.eventCode == 124) {
                host.choose(0);
            } else {
                host.talk();
            }
        }
    }

    @Test
    public void weaponShopBuysAndSellsAtTheRegionsRate() throws Exception {
        openShop(7);
        int price = host.game.calcPrice(30, 1, 0);
        trade(0, 0, 1);
        assertEquals(80, GameCanvas.playerStats[1]);
        assertEquals(50000 - price, GameCanvas.playerStats[0]);
        assertEquals(120, GameCanvas.eventCode);

        // The third argument 1 prices a sale instead of a purchase.
        int sale = host.game.calcPrice(10, 1, 1);
        trade(1, 0, 0);
        assertEquals(70, GameCanvas.playerStats[1]);
        assertEquals(50000 - price + sale, GameCanvas.playerStats[0]);
    }

    @Test
    public void tradesStopAtTheCapsTheMoneyAndTheStock() throws Exception {
        openShop(7);
        // 240 against the cap of 250: quantity row 1 buys only 10, and a further purchase changes
        // neither stock nor money.
        GameCanvas.playerStats[2] = 240;
        int gold = GameCanvas.playerStats[0];
        trade(0, 1, 1);
        assertEquals(10, GameCanvas.quantity);
        assertEquals(250, GameCanvas.playerStats[2]);
        assertEquals(gold - host.game.calcPrice(10, 2, 0), GameCanvas.playerStats[0]);
        gold = GameCanvas.playerStats[0];
        trade(0, 1, 0);
        assertEquals(250, GameCanvas.playerStats[2]);
        assertEquals(gold, GameCanvas.playerStats[0]);

        // With 10 money, goods row 2 cannot be bought: stock and money stay as they were.
        GameCanvas.playerStats[0] = 10;
        trade(0, 2, 0);
        assertEquals(0, GameCanvas.playerStats[3]);
        assertEquals(10, GameCanvas.playerStats[0]);

        // Selling goods row 3 with none held gains nothing.
        trade(1, 3, 0);
        assertEquals(0, GameCanvas.playerStats[4]);
        assertEquals(10, GameCanvas.playerStats[0]);

        // Quantity row 1 on a sale sells all 25 held.
        GameCanvas.playerStats[3] = 25;
        trade(1, 2, 1);
        assertEquals(25, GameCanvas.quantity);
        assertEquals(0, GameCanvas.playerStats[3]);
        assertEquals(10 + host.game.calcPrice(25, 3, 1), GameCanvas.playerStats[0]);
    }

    @Test
    public void potionAndDragonShopsSellTheirOwnGoods() throws Exception {
        openShop(8);
        trade(0, 2, 0);
        assertEquals(20, GameCanvas.playerStats[10]);
        // Cleared only for symmetry; openShop always builds a new host.
        host = null;
        openShop(9);
        trade(0, 0, 0);
        assertEquals(20, GameCanvas.playerStats[11]);
    }

    @Test
    public void priceIsBaseTimesRateInTensWithEightTenthsOnSale() throws Exception {
        host = new GameHost();
        // levelIndex 0 with rate 3 fixes the rate the prices below are computed against; e.g. 46
        // in full and 37 on sale.
        GameCanvas.levelIndex = 0;
        GameCanvas.levelRates[0] = 3;
        assertEquals(46, host.game.calcPrice(30, 1, 0));
        assertEquals(37, host.game.calcPrice(30, 1, 1));
        assertEquals(30000, host.game.calcPrice(100, 7, 0));
        GameCanvas.levelRates[0] = 10;
        assertEquals(50, host.game.calcPrice(10, 1, 0));
    }
}
