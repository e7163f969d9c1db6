/*
 * Runs the shop, statistics, admin log and bonus commands end to end on the scripted server that
 * ServerTest starts and stops. Each test feeds script lines (join, money, as, click, console,
 * wait) through run, which returns only the lines printed during that call. The tests check those
 * lines together with state read straight from the plugin: Vault balances, boosters counted per
 * type and level, and the saved date of the last bonus claim.
 */
package me.garmetix.allbooster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;

import me.garmetix.allbooster.booster.BoosterType;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class ShopAndBonusTest extends ServerTest {

    @Test
    void shopSellsABoosterForMoney() throws Exception {
        TestServer server = start();
        server.run("join Bob", "money Bob 3000");
        Player bob = server.player("Bob");
        assertTrue(server.run("as Bob /booster shop").contains("[Bob] opens view \"Booster-Shop\" (27 slots)"));
        assertTrue(server.run("click Bob 15").contains("[Bob] opens view \"Shop: Mob-Drops\" (27 slots)"));
        // Slot 15 led to the Mob-Drops view, and the asserts expect slot 13 there to buy one level
        // 2 booster for 2500.00$, leaving 3000 - 2500 = 500 in Bob's balance.
        List<String> out = server.run("click Bob 13");
        assertTrue(out.contains("[Bob] [AllBooster] Gekauft: Mob-Drops (Stufe 2) für 2500.00$."));
        assertTrue(out.contains("[AllBooster] [AdminLog] Bob kaufte 1x Mob-Drops Stufe 2 für 2500.00$"));
        assertEquals(500.0, server.host.vault.balances.get(bob.getUniqueId()));
        // countBoosters gives an array per type that is indexed by level, so [2] is the number of
        // level 2 boosters Bob holds.
        assertEquals(1, server.plugin.items().countBoosters(bob).get(BoosterType.MOB)[2]);
        // Slot 22 of the sub-shop leads back to the main shop view.
        assertTrue(server.run("click Bob 22").contains("[Bob] opens view \"Booster-Shop\" (27 slots)"));
    }

    @Test
    void statsShowTotalsTodayThisWeekAndEachType() throws Exception {
        TestServer server = start();
        server.run("join Alex op", "join Bob", "money Bob 9000", "as Bob /booster shop", "click Bob 11", "click Bob 11", "click Bob 15");
        // The asserts expect the three clicks to have made two Drops purchases worth 6000.00$
        // together, counted in every period and under no other type.
        List<String> out = server.run("as Alex /booster statistik");
        assertTrue(out.contains("[Alex] Gesamt: 6000.00$ (2 Käufe)"), out.toString());
        assertTrue(out.contains("[Alex] Heute (" + LocalDate.now() + "): 6000.00$ (2 Käufe)"));
        // with(MONDAY) moves to the Monday of the current Monday-to-Sunday week, so on a Sunday it
        // gives the date six days earlier.
        assertTrue(out.contains("[Alex] Woche ab " + LocalDate.now().with(java.time.DayOfWeek.MONDAY) + ": 6000.00$ (2 Käufe)"));
        assertTrue(out.contains("[Alex] - Drops: 6000.00$ (2 Käufe)"));
        assertTrue(out.contains("[Alex] - Fliegen: 0.00$ (0 Käufe)"));
        // Bob is not op, so the command is refused under the name stats as well.
        assertTrue(server.run("as Bob /booster stats").get(0).contains("keine Berechtigung"));
    }

    @Test
    void logsShowTheLastAdminLogLines() throws Exception {
        TestServer server = start();
        assertTrue(server.run("console /booster logs").get(0).contains("Das Admin-Log ist leer."));
        server.run("join Bob", "console /booster give Bob drop 1 1", "console /booster give Bob xp 1 1", "console /booster give Bob fly 1 1");
        // Stopping waits for the admin log to be written, so the second server on the same folder
        // reads all three entries back.
        server.stop();
        List<String> out = start().run("console /booster logs 2");
        // With a count of 2 the header comes first, then the two newest entries with the older one
        // first, so the drop entry is left out.
        assertEquals("[console] --- Letzte 2 Log-Einträge ---", out.get(0));
        assertTrue(out.get(1).endsWith("CONSOLE gab Bob 1x Erfahrung Stufe 1"));
        assertTrue(out.get(2).endsWith("CONSOLE gab Bob 1x Fliegen Stufe 1"));
    }

    @Test
    void bonusBoosterIsClaimedOncePerWait() throws Exception {
        TestServer server = start();
        List<String> out = server.run("join Bob", "wait 2");
        assertTrue(out.contains("[Bob] [AllBooster] Dein Bonus-Booster wartet! Hol ihn mit /bonusbooster"));
        out = server.run("as Bob /bonusbooster");
        assertTrue(out.contains("[Bob] [AllBooster] Bonus: 1x Drops (Stufe 1). Nächster in 1 Tag(en)."));
        assertTrue(out.contains("[AllBooster] [AdminLog] Bob erhielt Bonus 1x Drops Stufe 1"));
        Player bob = server.player("Bob");
        assertEquals(1, server.plugin.items().countBoosters(bob).get(BoosterType.DROP)[1]);
        // The claim date is stored as a calendar day in the Europe/Vienna zone.
        assertEquals(LocalDate.now(ZoneId.of("Europe/Vienna")), server.plugin.data().lastBonusClaim(bob.getUniqueId()));
        assertTrue(server.run("as Bob /bonusbooster").get(0).contains("Noch 1 Tag(e) warten"));
        // Run from the console, the command prints nothing at all.
        assertEquals(List.of(), server.run("console /bonusbooster"));
    }
}
