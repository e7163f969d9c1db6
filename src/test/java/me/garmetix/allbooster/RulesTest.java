/*
 * Pins the plugin's rules at their edges: how a repeat activation of a type combines, world
 * restrictions, expiry and flight, API clamping, give and log argument errors, shop refusals,
 * statistics rollover, data migration, config updating, permission modes and language fallback.
 * Most tests edit or seed the written files before or between starts, then drive a fresh server.
 */
package me.garmetix.allbooster;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import me.garmetix.allbooster.api.AllBoosterAPI;
import me.garmetix.allbooster.booster.ActiveBooster;
import me.garmetix.allbooster.booster.BoosterType;
import me.garmetix.allbooster.manager.ShopManager;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class RulesTest extends ServerTest {
    TestServer s;

    /**
     * Fails if the regex matched nothing, so a test cannot quietly run against an unedited file
     * when the default text changes.
     */
    private void edit(String path, String regex, String to) throws Exception {
        File f = new File(folder, "plugins/AllBooster/" + path);
        String text = Files.readString(f.toPath());
        String next = text.replaceFirst(regex, to);
        assertNotEquals(text, next, path);
        Files.writeString(f.toPath(), next);
    }

    /**
     * Seeds a file, creating its folders, before the server reads it.
     */
    private void write(String path, String text) throws Exception {
        File f = new File(folder, "plugins/AllBooster/" + path);
        f.getParentFile().mkdirs();
        Files.writeString(f.toPath(), text);
    }

    @Test
    void personalSameLevelExtendsHigherReplacesLowerIsRefused() throws Exception {
        s = start();
        // Three level-1 items in slot 0 and one level-2 item in slot 1. Using level 1 again after
        // 10 seconds adds time: 590 + 600 = 1190.
        s.run("join Bob", "console /booster give Bob drop 3 1", "console /booster give Bob drop 1 2", "use Bob", "wait 10", "use Bob");
        Player bob = s.player("Bob");
        ActiveBooster b = s.plugin.manager().get(bob, BoosterType.DROP);
        assertEquals(1, b.level());
        assertEquals(1190, b.remainingSeconds());
        // A higher level replaces the booster with level 2, value 3 and a fresh 1200 seconds; the
        // remainder is not added.
        s.run("hold Bob 1", "use Bob");
        b = s.plugin.manager().get(bob, BoosterType.DROP);
        assertEquals(2, b.level());
        assertEquals(3, b.value());
        assertEquals(1200, b.remainingSeconds());
        // A lower level is refused while level 2 runs: one of the three items is left, and the
        // booster is unchanged.
        assertTrue(s.run("hold Bob 0", "use Bob").contains("[Bob] [AllBooster] Dieser Booster kann jetzt nicht aktiviert werden."));
        assertEquals(1, bob.getInventory().getItem(0).getAmount());
        assertEquals(2, s.plugin.manager().get(bob, BoosterType.DROP).level());
        assertEquals(1200, s.plugin.manager().get(bob, BoosterType.DROP).remainingSeconds());
    }

    @Test
    void globalFlyAddsTimeKeepsHigherLevelAndLetsEveryoneFly() throws Exception {
        s = start();
        s.run("join Bob", "join Carl", "console /booster give Bob fly 1 2", "console /booster give Bob fly 1 1",
                "use Bob", "wait 10", "hold Bob 1", "use Bob");
        ActiveBooster fly = s.plugin.manager().globalFly();
        assertEquals(2, fly.level());
        // Global fly adds time but keeps the higher level: 1200 - 10 + 600.
        assertEquals(1200 + 600 - 10, fly.remainingSeconds());
        assertTrue(s.player("Bob").getAllowFlight());
        assertTrue(s.player("Carl").getAllowFlight());
        assertTrue(s.run("status Carl").get(0).contains("flight allowed"));
    }

    @Test
    void disallowedWorldRefusesAndPausesUnlessBypass() throws Exception {
        s = start();
        // (?s) lets .*? span lines from DROP to its first allowed-worlds list, restricting DROP to
        // the world "world".
        edit("config.yml", "(?s)(DROP:.*?allowed-worlds: )\\[\\]", "$1[world]");
        s.run("join Alex op", "as Alex /booster reload", "join Bob", "console /booster give Bob drop 2 1", "use Bob", "world Bob nether", "wait 10");
        Player bob = s.player("Bob");
        // Still 600 after 10 seconds in the nether, so time is paused outside allowed worlds.
        assertEquals(600, s.plugin.manager().get(bob, BoosterType.DROP).remainingSeconds());
        assertTrue(s.run("use Bob").contains("[Bob] [AllBooster] Dieser Booster kann jetzt nicht aktiviert werden."));
        assertEquals(1, bob.getInventory().getItem(0).getAmount());
        assertEquals(600, s.plugin.manager().get(bob, BoosterType.DROP).remainingSeconds());
        // allbooster.reload bypasses the world rule: the same use now succeeds, takes the last
        // item and extends the booster to 1200.
        s.run("perm Bob allbooster.reload", "use Bob");
        assertNull(bob.getInventory().getItem(0));
        assertEquals(1200, s.plugin.manager().get(bob, BoosterType.DROP).remainingSeconds());
    }

    @Test
    void expiryRemovesBoosterAndTakesGrantedFlightButNotCreatives() throws Exception {
        s = start();
        // Carl becomes creative before the fly starts and Dora after; both keep flight after
        // expiry, while Bob's granted flight is taken away.
        s.run("join Bob", "join Carl", "join Dora", "gamemode Carl creative", "console /booster give Bob fly 1 1",
                "console /booster give Bob drop 1 1", "use Bob", "hold Bob 1", "use Bob", "gamemode Dora creative");
        Player bob = s.player("Bob");
        assertTrue(bob.getAllowFlight());
        assertNotNull(s.plugin.manager().get(bob, BoosterType.DROP));
        // 601 seconds passes the 600 of both level-1 boosters.
        s.run("wait 601");
        assertTrue(s.saw("[Bob] title: Abgelaufen"));
        assertNull(s.plugin.manager().get(bob, BoosterType.DROP));
        assertNull(s.plugin.manager().globalFly());
        assertFalse(bob.getAllowFlight());
        assertTrue(s.player("Carl").getAllowFlight());
        assertTrue(s.player("Dora").getAllowFlight());
    }

    @Test
    void apiMultipliesDropsOnCopiesAndClampsExperience() throws Exception {
        s = start();
        s.run("join Bob", "console /booster give Bob drop 1 2", "console /booster give Bob xp 1 3", "use Bob", "hold Bob 1", "use Bob");
        Player bob = s.player("Bob");
        List<ItemStack> in = new ArrayList<>(List.of(new ItemStack(Material.DIRT, 5), new ItemStack(Material.STONE, 2)));
        // Two stacks times value 3 give six entries; resetting the output amounts leaves the input
        // stacks as they were, so the output holds copies.
        List<ItemStack> out = AllBoosterAPI.multiplyBlockDrops(bob, in);
        assertEquals(6, out.size());
        out.forEach(i -> i.setAmount(1));
        assertEquals(2, in.size());
        assertEquals(5, in.get(0).getAmount());
        assertEquals(2, in.get(1).getAmount());
        // With factor 4, 10 becomes 40; zero and negative values pass through, and
        // Integer.MAX_VALUE, whose product overflows, yields 0.
        assertEquals(40, AllBoosterAPI.multiplyExperience(bob, 10));
        assertEquals(0, AllBoosterAPI.multiplyExperience(bob, 0));
        assertEquals(-5, AllBoosterAPI.multiplyExperience(bob, -5));
        assertEquals(0, AllBoosterAPI.multiplyExperience(bob, Integer.MAX_VALUE));
    }

    @Test
    void giveErrorsSendMessageAndLogAdminError() throws Exception {
        s = start();
        s.run("join Bob");
        // Level 4, amount 0, a non-numeric amount and an unknown type each get their error reply
        // and an admin-log error line.
        Map<String, String> cases = Map.of("Bob drop 1 4", "Ungültige Stufe oder Menge", "Bob drop 0 1", "Ungültige Stufe oder Menge",
                "Bob drop x 1", "Ungültige Stufe oder Menge", "Bob nope 1 1", "Unbekannter Booster.");
        cases.forEach((args, text) -> {
            List<String> out = s.run("console /booster give " + args);
            assertTrue(out.stream().anyMatch(l -> l.startsWith("[console] [AllBooster] " + text)), args + out);
            assertTrue(out.contains("[AllBooster] [AdminLog] CONSOLE Fehler bei: /booster give " + args), args + out);
        });
        assertNull(s.player("Bob").getInventory().getItem(0));
        // An unknown player gets only a reply and no log line, so the log ends with exactly the
        // four error lines.
        assertEquals(List.of("[console] [AllBooster] Spieler nicht gefunden."), s.run("console /booster give Nobody drop 1 1"));
        s.stop();
        assertEquals(4, Files.readAllLines(s.file("logs/admin.log").toPath()).size());
    }

    @Test
    void logsClampAmountAndRejectNonNumbers() throws Exception {
        s = start();
        // Sixty failing gives write sixty log lines, which are read back after a restart.
        s.run(Collections.nCopies(60, "console /booster give Bob drop 1 9").toArray(String[]::new));
        s.stop();
        s = start();
        s.run("join Alex op");
        // A count of 0 is raised to 1 and 100 is lowered to 50, giving a header plus 50 entries; a
        // non-number gets an error reply.
        List<String> one = s.run("as Alex /booster logs 0");
        assertEquals(2, one.size());
        assertEquals("[Alex] --- Letzte 1 Log-Einträge ---", one.get(0));
        assertTrue(one.get(1).endsWith("CONSOLE Fehler bei: /booster give Bob drop 1 9"), one.toString());
        List<String> max = s.run("as Alex /booster logs 100");
        assertEquals("[Alex] --- Letzte 50 Log-Einträge ---", max.get(0));
        assertEquals(51, max.size());
        assertEquals(List.of("[Alex] [AllBooster] Bitte gib eine gültige Zahl an."), s.run("as Alex /booster logs x"));
    }

    @Test
    void shopRefusesFullInventoryAndPoorBuyerAndNoEconomy() throws Exception {
        s = start();
        // Enough items that no slot is left empty, as firstEmpty() returning -1 confirms.
        s.run("join Bob", "join Carl", "money Bob 3000", "money Carl 100", "console /booster give Bob xp 2304 1");
        assertEquals(-1, s.player("Bob").getInventory().firstEmpty());
        // Opening the shop and clicking 11 then 13 is the purchase path; NAME is replaced for each
        // buyer.
        String[] buy = {"as NAME /booster shop", "click NAME 11", "click NAME 13"};
        assertTrue(s.run(List.of(buy).stream().map(l -> l.replace("NAME", "Bob")).toArray(String[]::new))
                .contains("[Bob] [AllBooster] Dein Inventar ist voll."));
        // Refused purchases leave balances untouched.
        assertEquals(3000.0, s.host.vault.balances.get(s.player("Bob").getUniqueId()));
        List<String> poor = s.run(List.of(buy).stream().map(l -> l.replace("NAME", "Carl")).toArray(String[]::new));
        assertTrue(poor.contains("[Carl] [AllBooster] Du hast nicht genug Geld."), poor.toString());
        assertEquals(100.0, s.host.vault.balances.get(s.player("Carl").getUniqueId()));
        assertNull(s.player("Carl").getInventory().getItem(0));
        // A ShopManager given null as its second argument refuses to open and sends the no-economy
        // message.
        new ShopManager(s.plugin, null).open(s.player("Carl"));
        assertTrue(s.saw("[Carl] [AllBooster] Kein Wirtschaftssystem gefunden (Vault)."));
    }

    @Test
    void allWithAMissingTypeTakesNothing() throws Exception {
        s = start();
        s.run("join Bob");
        for (String t : List.of("fly", "drop", "xp", "mob")) s.run("console /booster give Bob " + t + " 1 1", "sneakuse Bob");
        Player bob = s.player("Bob");
        // The reply names the missing type, and nothing is taken: every stored item stays, and
        // nothing starts, not even global fly.
        assertTrue(s.run("as Bob /booster all 1").contains("[Bob] [AllBooster] Für Stufe 1 fehlen: Abbau"));
        for (BoosterType t : List.of(BoosterType.FLY, BoosterType.DROP, BoosterType.XP, BoosterType.MOB))
            assertEquals(1, s.plugin.stored().get(bob.getUniqueId(), t, 1), t.name());
        assertTrue(s.plugin.manager().get(bob).isEmpty());
        assertNull(s.plugin.manager().globalFly());
    }

    @Test
    void bonusRefusedBeforeWaitDays() throws Exception {
        s = start();
        // wait-days is set to 3 before reload; the first claim succeeds and the second is refused.
        edit("config.yml", "wait-days: 1", "wait-days: 3");
        s.run("join Alex op", "as Alex /booster reload", "join Bob", "as Bob /bonusbooster");
        // The expected date is three days ahead in the zone the message uses, formatted the same
        // way.
        String date = LocalDate.now(ZoneId.of("Europe/Vienna")).plusDays(3).format(DateTimeFormatter.ofPattern("dd.MM.yyyy"));
        List<String> out = s.run("as Bob /bonusbooster");
        assertTrue(out.contains("[Bob] [AllBooster] Noch 3 Tag(e) warten, wieder ab " + date + "."), out.toString());
        assertTrue(out.contains("[AllBooster] [AdminLog] Bob Bonus zu früh, noch 3 Tag(e) bis " + date), out.toString());
        // Only the first claim gave an item.
        assertEquals(1, s.player("Bob").getInventory().getItem(0).getAmount());
    }

    @Test
    void configUpdaterAddsMissingKeyKeepsValuesAndBacksUp() throws Exception {
        start().stop();
        // Removes the switch-interval line and sets stay-ticks to 99 between starts.
        edit("config.yml", "\n *switch-interval-seconds: 4", "");
        edit("config.yml", "stay-ticks: 60", "stay-ticks: 99");
        s = start();
        // The updater re-adds the missing key with 4 and keeps the edited 99 both on disk and in
        // the loaded config. It also writes a single config-*.yml backup that still lacks the key.
        assertTrue(s.saw("[AllBooster] [AdminLog] config.yml auf Version 1 ergänzt"));
        YamlConfiguration c = YamlConfiguration.loadConfiguration(s.file("config.yml"));
        assertEquals(4, c.getInt("bossbar.switch-interval-seconds", -1));
        assertEquals(99, c.getInt("activation-title.stay-ticks", -1));
        assertEquals(99, s.plugin.getConfig().getInt("activation-title.stay-ticks", -1));
        String[] backups = s.file("backups").list((d, n) -> n.startsWith("config-") && n.endsWith(".yml"));
        assertEquals(1, backups.length);
        assertFalse(Files.readString(new File(s.file("backups"), backups[0]).toPath()).contains("switch-interval-seconds"));
    }

    @Test
    void configUpdaterLeavesUnreadableConfig() throws Exception {
        start().stop();
        // The unclosed bracket makes the YAML unreadable; the updater must leave the file
        // byte-for-byte and create no backups folder.
        edit("config.yml", "stay-ticks: 60", "stay-ticks: [60");
        String broken = Files.readString(new File(folder, "plugins/AllBooster/config.yml").toPath());
        s = start();
        assertEquals(broken, Files.readString(s.file("config.yml").toPath()));
        assertFalse(s.file("backups").exists());
    }

    @Test
    void permissionsFileModes() throws Exception {
        s = start();
        // stats set to true lets everyone in, use set to nobody lets no one in, and give keeps its
        // op default.
        edit("permissions.yml", "allbooster.stats: 'op'", "allbooster.stats: true");
        edit("permissions.yml", "allbooster.use: true", "allbooster.use: nobody");
        s.run("join Alex op", "as Alex /booster reload", "join Bob");
        Player bob = s.player("Bob");
        // An op whose hasPermission returns false shows that op status alone passes the op-mode
        // node.
        Player op = new Player("Opal") {
            @Override public boolean hasPermission(String node) { return false; }
        };
        op.op = true;
        var perms = s.plugin.permissions();
        assertTrue(perms.hasAccess(bob, "allbooster.stats"));
        assertFalse(perms.hasAccess(bob, "allbooster.give"));
        assertTrue(perms.hasAccess(op, "allbooster.give"));
        assertFalse(perms.hasAccess(bob, "allbooster.use"));
        // "nobody" denies even ops.
        assertFalse(perms.hasAccess(op, "allbooster.use"));
    }

    @Test
    void hasteDataMigratesToBreak() throws Exception {
        // The same UUID the joining Bob gets, so the seeded data belongs to him.
        String uuid = new Player("Bob").getUniqueId().toString();
        write("data.yml", "players:\n  " + uuid + ":\n    active:\n      HASTE:\n        level: 2\n        value: 2\n        time: 500\n"
                + "global:\n  HASTE:\n    level: 1\n    time: 100\n");
        s = start();
        s.run("join Bob");
        // The old HASTE entries load as BREAK with their level and time intact.
        ActiveBooster b = s.plugin.manager().get(s.player("Bob"), BoosterType.BREAK);
        assertEquals(2, b.level());
        assertEquals(500, b.remainingSeconds());
        s.stop();
        YamlConfiguration d = YamlConfiguration.loadConfiguration(s.file("data.yml"));
        // After saving, the HASTE keys are gone and the BREAK keys hold the same times.
        assertFalse(d.contains("players." + uuid + ".active.HASTE"));
        assertFalse(d.contains("global.HASTE"));
        assertEquals(100, d.getInt("global.BREAK.time", -1));
        assertEquals(500, d.getInt("players." + uuid + ".active.BREAK.time", -1));
    }

    @Test
    void statisticsResetDailyAndWeeklyOnPurchase() throws Exception {
        // Daily and weekly figures are seeded for past periods, so a purchase must reset them,
        // while the total keeps adding up.
        write("data.yml", "statistics:\n  daily:\n    date: '2000-01-01'\n    spent: 50.0\n    purchases: 5\n"
                + "  weekly:\n    start: '2000-01-03'\n    spent: 70.0\n    purchases: 7\n  total:\n    spent: 100.0\n    purchases: 10\n");
        s = start();
        s.run("join Bob", "money Bob 3000", "as Bob /booster shop", "click Bob 11", "click Bob 13");
        assertTrue(s.saw("[Bob] [AllBooster] Gekauft:"));
        var d = s.plugin.data();
        LocalDate today = LocalDate.now();
        assertEquals(today.toString(), d.statDate("daily.date"));
        // A 2500 purchase restarts daily and weekly at 2500 and 1, makes the total 100 + 2500 and
        // 10 + 1, and leaves a balance of 3000 - 2500.
        assertEquals(2500.0, d.statDouble("daily.spent"));
        assertEquals(1, d.statInt("daily.purchases"));
        // The weekly start becomes this week's Monday, or today if today is Monday.
        assertEquals(today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).toString(), d.statDate("weekly.start"));
        assertEquals(2500.0, d.statDouble("weekly.spent"));
        assertEquals(1, d.statInt("weekly.purchases"));
        assertEquals(2600.0, d.statDouble("total.spent"));
        assertEquals(11, d.statInt("total.purchases"));
        assertEquals(500.0, s.host.vault.balances.get(s.player("Bob").getUniqueId()));
    }

    @Test
    void unknownLanguageFallsBackToGerman() throws Exception {
        start().stop();
        // An unknown code logs a warning and falls back to German, which shows in the German
        // refusal text.
        edit("config.yml", "language: de", "language: xx");
        s = start();
        assertTrue(s.saw("[AllBooster] WARNING: Unknown language 'xx'. Falling back to 'de'."));
        assertTrue(s.run("join Bob", "as Bob /booster reload").contains("[Bob] [AllBooster] Dafür hast du keine Berechtigung."));
    }
}
