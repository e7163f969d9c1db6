/*
 * Drives the plugin end to end through a scripted test server. Each test starts a fresh server,
 * sends it lines such as console commands, "use", "sneakuse", "click", "hold" and "wait", and
 * checks the returned chat, title, sound and boss bar lines against manager and store state. The
 * expected text is the German language output, so changing the default wording breaks these
 * assertions.
 */
package me.garmetix.allbooster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import me.garmetix.allbooster.booster.BoosterType;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class BoosterJobsTest extends ServerTest {
    TestServer server;
    Player bob;

    /**
     * Runs before every test, so each test starts on a new server with Alex as op and Bob as a
     * plain player.
     */
    @BeforeEach
    void joinAlexAndBob() throws Exception {
        server = start();
        server.run("join Alex op", "join Bob");
        bob = server.player("Bob");
    }

    /**
     * countBoosters gives per-type arrays indexed directly by level, so level 2 reads element 2.
     */
    private int count(Player player, BoosterType type, int level) {
        return server.plugin.items().countBoosters(player).get(type)[level];
    }

    @Test
    void giveToAPlayerToAllAndRandom() {
        // Argument order is player, type, amount, level: 70 level-2 drop items.
        List<String> out = server.run("console /booster give Bob drop 70 2");
        assertEquals(70, count(bob, BoosterType.DROP, 2));
        assertTrue(out.contains("[Bob] [AllBooster] Du hast 70x Drops (Stufe 2) erhalten."));
        assertTrue(out.contains("[console] [AllBooster] Bob hat 70x Drops (Stufe 2) erhalten."));
        assertTrue(out.contains("[AllBooster] [AdminLog] CONSOLE gab Bob 70x Drops Stufe 2"));
        // With only a level after the type, "all" gives one item to each online player.
        server.run("console /booster give all xp 3");
        assertEquals(1, count(server.player("Alex"), BoosterType.XP, 3));
        assertEquals(1, count(bob, BoosterType.XP, 3));
        // "random" spreads two level-1 items over the types, so only their sum across all types is
        // fixed.
        server.run("console /booster give Bob random 2 1");
        int total = 0;
        for (BoosterType type : BoosterType.values()) total += count(bob, type, 1);
        assertEquals(2, total);
    }

    @Test
    void rightClickActivatesTheItemAndUsesOne() {
        server.run("console /booster give Bob drop 2 1");
        List<String> out = server.run("use Bob");
        // Two items and one use: the level-1 drop booster runs 600 seconds, and one item remains.
        assertEquals(600, server.plugin.manager().get(bob, BoosterType.DROP).remainingSeconds());
        assertEquals(1, count(bob, BoosterType.DROP, 1));
        assertTrue(out.contains("[Bob] title: Drops aktiv! | Stufe 1 aktiviert von Bob"));
    }

    @Test
    void sneakingRightClickMovesTheStackIntoTheStore() {
        server.run("console /booster give Bob xp 5 2");
        // Sneaking moves all five into the store, empties the slot and activates nothing.
        List<String> out = server.run("sneakuse Bob");
        assertEquals(5, server.plugin.stored().get(bob.getUniqueId(), BoosterType.XP, 2));
        assertNull(bob.getInventory().getItem(0));
        assertNull(server.plugin.manager().get(bob, BoosterType.XP));
        assertTrue(out.contains("[Bob] [AllBooster] 5x Erfahrung (Stufe 2) in deinen Speicher gelegt."));
    }

    @Test
    void listShowsTheStoreAndAClickActivates() {
        // Two level-3 mob items are stored; the list view shows the mob entry in slot 15 with its
        // per-level counts.
        server.run("console /booster give Bob mob 2 3", "sneakuse Bob");
        List<String> out = server.run("as Bob /booster list");
        assertTrue(out.contains("[Bob] opens view \"Speicher: Bob\" (27 slots)"));
        assertTrue(out.stream().anyMatch(line -> line.contains("slot 15: CREEPER_HEAD x1 \"Mob-Drops\" | Stufe 1: 0 | Stufe 2: 0 | Stufe 3: 2")));
        // The first click opens the type view, and a second click on slot 15 there activates level
        // 3, leaving one item stored.
        assertTrue(server.run("click Bob 15").contains("[Bob] opens view \"Mob-Drops: Bob\" (27 slots)"));
        server.run("click Bob 15");
        assertEquals(3, server.plugin.manager().get(bob, BoosterType.MOB).level());
        assertEquals(1, server.plugin.stored().get(bob.getUniqueId(), BoosterType.MOB, 3));
        assertTrue(server.saw("Verfügbar: 1"));
        // Alex can view Bob's store, but the same clicks are view-only: nothing starts for Alex,
        // and Bob's count stays 1.
        server.run("as Alex /booster list Bob", "click Alex 15", "click Alex 15");
        assertTrue(server.saw("Nur ansehen"));
        assertNull(server.plugin.manager().get(server.player("Alex"), BoosterType.MOB));
        assertEquals(1, server.plugin.stored().get(bob.getUniqueId(), BoosterType.MOB, 3));
    }

    @Test
    void typeCommandShowsTheTypeOrActivatesALevel() {
        server.run("console /booster give Bob break 1 2", "sneakuse Bob");
        // "haste" opens the Abbau view, the same one as break.
        assertTrue(server.run("as Bob /booster haste").contains("[Bob] opens view \"Abbau: Bob\" (27 slots)"));
        server.run("as Bob /booster break 2");
        assertEquals(2, server.plugin.manager().get(bob, BoosterType.BREAK).level());
        assertEquals(0, server.plugin.stored().get(bob.getUniqueId(), BoosterType.BREAK, 2));
        // With nothing left at level 2, a second activation is refused with a hint, and level 4 is
        // rejected as invalid.
        assertTrue(server.run("as Bob /booster break 2").get(0).contains("Du hast keinen Abbau (Stufe 2) gespeichert. Siehe /booster break"));
        assertTrue(server.run("as Bob /booster break 4").get(0).contains("Ungültige Stufe"));
    }

    @Test
    void allActivatesOneOfEveryTypeAtTheLevel() {
        // One level-1 item of each of the five types is given and stored.
        for (String type : List.of("fly", "drop", "xp", "mob", "break")) server.run("console /booster give Bob " + type + " 1 1", "sneakuse Bob");
        List<String> out = server.run("as Bob /booster all 1");
        assertTrue(out.contains("[Bob] [AllBooster] Alle Booster der Stufe 1 aktiviert."));
        assertTrue(out.contains("[AllBooster] [AdminLog] Bob aktivierte alle Booster Stufe 1"));
        // The loop skips FLY, whose booster is read from globalFly() instead.
        for (BoosterType type : List.of(BoosterType.DROP, BoosterType.XP, BoosterType.MOB, BoosterType.BREAK)) {
            assertEquals(1, server.plugin.manager().get(bob, type).level());
            assertEquals(0, server.plugin.stored().get(bob.getUniqueId(), type, 1));
        }
        assertEquals(1, server.plugin.manager().globalFly().level());
    }

    @Test
    void boostersMultiplyDropsMobDropsExperienceAndGiveHaste() {
        // Without boosters, stone drops once.
        assertEquals(List.of("[world] drop: STONE x1"), server.run("break Bob STONE"));
        server.run("console /booster give Bob drop 1 1", "console /booster give Bob mob 1 2", "console /booster give Bob xp 1 3", "console /booster give Bob break 1 3");
        // Each give fills the next hotbar slot, so holding slots 0 to 3 activates drop 1, mob 2,
        // xp 3 and break 3 in turn.
        for (int slot = 0; slot < 4; slot++) server.run("hold Bob " + slot, "use Bob");
        // A level-1 drop booster doubles the stone drop.
        assertEquals(List.of("[world] drop: STONE x1", "[world] drop: STONE x1"), server.run("break Bob STONE"));
        assertEquals(6, server.run("kill Bob zombie ROTTEN_FLESH:2 BONE").size());
        // Level-3 XP turns 5 into 20; Alex has no booster and keeps 5.
        assertEquals(List.of("[Bob] experience: +20"), server.run("xp Bob 5"));
        // A level-3 break booster gives haste with amplifier 2.
        assertEquals(2, bob.getPotionEffect(PotionEffectType.HASTE).getAmplifier());
        assertEquals(List.of("[Alex] experience: +5"), server.run("xp Alex 5"));
    }

    @Test
    void globalFlyLetsEveryoneFlyUntilItExpires() {
        // One player's fly item is global: everyone online can fly, Cara can fly two ticks after
        // she joins, and after 600 seconds it ends for all.
        server.run("console /booster give Bob fly 1 1");
        List<String> out = server.run("use Bob");
        assertTrue(out.contains("[Alex] title: Fliegen aktiv! | Bob hat Stufe 1 für alle aktiviert"));
        assertTrue(server.player("Alex").getAllowFlight() && bob.getAllowFlight());
        server.run("join Cara");
        server.run("ticks 2");
        assertTrue(server.player("Cara").getAllowFlight());
        server.run("wait 600");
        assertFalse(bob.getAllowFlight() || server.player("Cara").getAllowFlight());
        assertNull(server.plugin.manager().globalFly());
    }

    @Test
    void countdownTitlesAndSoundsThenTheExpiredTitle() {
        // After 594 of 600 seconds, the last six cover the countdown: each of the last seconds
        // shows a title and a pling whose pitch rises by 0.1, then the expiry title and sound
        // follow.
        server.run("console /booster give Bob xp 1 1", "use Bob", "wait 594");
        List<String> out = server.run("wait 6");
        assertEquals(List.of("[Bob] title: 5 | Erfahrung (Stufe 1) läuft gleich ab",
                "[Bob] sound: BLOCK_NOTE_BLOCK_PLING volume 1.00 pitch 0.80",
                "[Bob] title: 4 | Erfahrung (Stufe 1) läuft gleich ab",
                "[Bob] sound: BLOCK_NOTE_BLOCK_PLING volume 1.00 pitch 0.90"), out.subList(0, 4));
        assertTrue(out.contains("[Bob] title: Abgelaufen | Erfahrung (Stufe 1) ist vorbei"));
        assertTrue(out.contains("[Bob] sound: BLOCK_BEACON_DEACTIVATE volume 1.00 pitch 1.00"));
        assertNull(server.plugin.manager().get(bob, BoosterType.XP));
    }

    @Test
    void bossbarShowsRunningBoostersAndCanBeSwitchedOff() {
        server.run("console /booster give Bob drop 1 2", "use Bob", "wait 1");
        // One second into a 1200-second level-2 drop booster, the bar shows 19:59 and value 3, and
        // progress 1199/1200 rounds to 1.00.
        assertEquals("[Bob] boss bar: Drops Stufe 2 | Wert 3 | 19:59 (GREEN, 1.00)", server.run("status Bob").get(1));
        // The bossbar command toggles the bar; while it is off, status prints only one line.
        assertEquals(List.of("[Bob] [AllBooster] Bossbar ausgeschaltet."), server.run("as Bob /booster bossbar"));
        assertEquals(1, server.run("status Bob").size());
        server.run("as Bob /booster bossbar");
        assertEquals(2, server.run("status Bob").size());
    }

    @Test
    void stopEndsBoostersOfATypeAPlayerAllAndTheGlobalFly() {
        server.run("console /booster give Bob drop 1 1", "console /booster give Bob xp 1 1", "console /booster give Bob fly 1 1");
        for (int slot = 0; slot < 3; slot++) server.run("hold Bob " + slot, "use Bob");
        // Without permission Bob cannot stop boosters. Alex stops the DROP booster, then the
        // global fly, which also takes Bob's flight, then all.
        assertTrue(server.run("as Bob /booster stop Bob").get(0).contains("keine Berechtigung"));
        server.run("as Alex /booster stop Bob drop");
        assertNull(server.plugin.manager().get(bob, BoosterType.DROP));
        // Only the XP booster is left after DROP is stopped.
        assertEquals(1, server.plugin.manager().get(bob).size());
        server.run("as Alex /booster stop global fly");
        assertNull(server.plugin.manager().globalFly());
        assertFalse(bob.getAllowFlight());
        assertEquals(List.of("[Alex] [AllBooster] Booster wurden gestoppt."), server.run("as Alex /booster stop all"));
        assertTrue(server.plugin.manager().get(bob).isEmpty());
    }

    @Test
    void checkCountsOnlineLiveAndOfflineFromTheSnapshot() {
        server.run("console /booster give Bob drop 3 2", "console /booster give Bob xp 1 1");
        // create takes type, level and amount here, so the ender chest gains two level-1 items;
        // with the three level-2 items from give, the total is 5.
        bob.getEnderChest().addItem(server.plugin.items().create(BoosterType.DROP, 1, 2));
        List<String> out = server.run("as Alex /booster check Bob");
        assertTrue(out.contains("[Alex] Drops: 5 (I: 2, II: 3, III: 0)"));
        assertTrue(out.contains("[Alex] Erfahrung: 1 (I: 1, II: 0, III: 0)"));
        // Once offline, the same counts come from a stored snapshot and the reply is marked
        // offline; an unknown name is reported as not found.
        server.run("quit Bob");
        out = server.run("as Alex /booster check Bob");
        assertTrue(out.contains("[Alex] Drops: 5 (I: 2, II: 3, III: 0)"));
        assertTrue(out.get(out.size() - 1).contains("offline"));
        assertTrue(server.run("as Alex /booster check Nobody").get(0).contains("Spieler nicht gefunden"));
    }
}
