/*
 * Checks plugin-wide behaviour across server starts: the files written on enable, what a stop
 * saves, usage replies, reload, tab completion, the public multiply API, and boosters, store and
 * bossbar choice surviving a restart. Several tests start a second server on the same folder to
 * see what a stop left behind.
 */
package me.garmetix.allbooster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import me.garmetix.allbooster.api.AllBoosterAPI;
import me.garmetix.allbooster.booster.BoosterType;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class PluginJobsTest extends ServerTest {

    /**
     * Files the plugin writes on enable; a second enable must leave each of them byte-identical.
     */
    private static final List<String> FILES = List.of("config.yml", "permissions.yml",
            "language/messages_de.yml", "language/messages_en.yml");

    @Test
    void enableWritesFilesAndASecondEnableChangesNone() throws Exception {
        TestServer server = start();
        assertTrue(server.host.server.output.contains("[AllBooster] AllBooster 1.4 enabled."));
        server.run("join Bob", "console /booster give Bob drop 1 1", "use Bob");
        server.stop();
        // Stopping saves the running DROP booster under players.<uuid>.active.DROP.time with a
        // positive time.
        assertTrue(YamlConfiguration.loadConfiguration(server.file("data.yml")).getLong("players."
                + server.player("Bob").getUniqueId() + ".active.DROP.time", 0) > 0);
        assertTrue(Files.readString(server.file("logs/admin.log").toPath()).contains("CONSOLE gab Bob 1x Drops Stufe 1"));
        List<byte[]> before = FILES.stream().map(this::bytes).toList();
        start().stop();
        // Compared as strings so a failure shows readable text, with the path as the message.
        for (int i = 0; i < FILES.size(); i++) assertEquals(new String(before.get(i)), new String(bytes(FILES.get(i))), FILES.get(i));
    }

    /**
     * A missing file fails the test with its path instead of throwing an IOException.
     */
    private byte[] bytes(String path) {
        try {
            return Files.readAllBytes(new File(folder, "plugins/AllBooster/" + path).toPath());
        } catch (Exception ex) {
            throw new AssertionError(path + " missing", ex);
        }
    }

    @Test
    void bareOrUnknownSubcommandShowsUsage() throws Exception {
        TestServer server = start();
        // The reply to the bare command is the second line, after the join's output.
        assertTrue(server.run("join Bob", "as Bob /booster").get(1).contains("/booster <shop"));
        assertTrue(server.run("as Bob /booster fly2").get(0).contains("/booster <shop"));
    }

    @Test
    void reloadReadsTheChangedLanguage() throws Exception {
        TestServer server = start();
        File config = server.file("config.yml");
        // The language is switched in the written config before reload; afterwards replies are in
        // English, and a non-op's reload is refused.
        Files.writeString(config.toPath(), Files.readString(config.toPath()).replace("language: de", "language: en"));
        server.run("join Alex op", "as Alex /booster reload");
        assertTrue(server.saw("[Alex] [AllBooster] Config and language files reloaded."), server.printed().toString());
        assertTrue(server.run("as Alex /booster stats").get(0).contains("Shop statistics"));
        assertTrue(server.run("join Bob", "as Bob /booster reload").get(1).contains("You do not have permission"));
    }

    @Test
    void tabCompletesSubcommandsPlayersTypesAndLevels() throws Exception {
        TestServer server = start();
        server.run("join Bob");
        // Completions keep declared order rather than alphabetical order, "give" offers all before
        // player names, and random comes before the five types.
        assertEquals("[Bob] tab: shop, stop, stats", server.run("tab Bob /booster s").get(0));
        assertEquals("[Bob] tab: all, Bob", server.run("tab Bob /booster give ").get(0));
        assertEquals("[Bob] tab: random, fly, drop, xp, mob, break", server.run("tab Bob /booster give Bob ").get(0));
        assertEquals("[Bob] tab: 1, 2, 3", server.run("tab Bob /booster haste ").get(0));
    }

    @Test
    void anotherPluginMultipliesThroughTheApi() throws Exception {
        TestServer server = start();
        server.run("join Bob", "console /booster give Bob drop 1 2", "console /booster give Bob xp 1 1");
        Player bob = server.player("Bob");
        // With no booster active, the list comes back equal to the input.
        assertEquals(List.of(new ItemStack(Material.DIRT)), AllBoosterAPI.multiplyBlockDrops(bob, List.of(new ItemStack(Material.DIRT))));
        // Activates drop level 2 from slot 0 and xp level 1 from slot 1: value 3 turns one dirt
        // into three entries, and 10 experience doubles to 20.
        server.run("use Bob", "hold Bob 1", "use Bob");
        assertEquals(3, AllBoosterAPI.multiplyBlockDrops(bob, List.of(new ItemStack(Material.DIRT))).size());
        assertEquals(20, AllBoosterAPI.multiplyExperience(bob, 10));
    }

    @Test
    void boostersStoreAndBossbarChoiceSurviveARestart() throws Exception {
        TestServer server = start();
        // Stores two level-2 mob items, activates one, switches the bossbar off and waits 10
        // seconds before stopping.
        server.run("join Bob", "console /booster give Bob mob 2 2", "sneakuse Bob", "as Bob /booster mob 2", "as Bob /booster bossbar", "wait 10");
        server.stop();
        TestServer again = start();
        again.run("join Bob", "ticks 2");
        Player bob = again.player("Bob");
        // 1200 minus the 10 seconds waited, with one second of slack; the other item is still
        // stored and the bossbar stays off.
        assertEquals(1190, again.plugin.manager().get(bob, BoosterType.MOB).remainingSeconds(), 1);
        assertEquals(1, again.plugin.stored().get(bob.getUniqueId(), BoosterType.MOB, 2));
        assertFalse(again.run("status Bob").stream().anyMatch(line -> line.contains("boss bar")));
    }
}
