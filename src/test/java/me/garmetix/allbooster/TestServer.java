package me.garmetix.allbooster;

import java.io.File;
import java.util.List;

import org.bukkit.entity.Player;

import standin.Host;

/**
 * The stand-in server on a folder, with AllBooster loaded from the classpath and enabled, as the
 * host program does with the jar.
 */
final class TestServer {
    final File folder;
    final Host host;
    final AllBooster plugin;
    private int mark;

    TestServer(File folder) throws Exception {
        this.folder = folder;
        this.host = new Host(folder);
        // Loaded through the test class loader, so the cast and the test share the plugin's
        // classes.
        this.plugin = (AllBooster) host.load(TestServer.class.getClassLoader());
        host.enable();
    }

    /** Runs script lines and returns what they printed. */
    List<String> run(String... lines) {
        // Only lines from this call count, because printed and saw look back to this mark.
        mark = host.server.output.size();
        for (String line : lines) host.run(line);
        return printed();
    }

    List<String> printed() {
        // Copied so the result stays fixed while the server keeps printing.
        return List.copyOf(host.server.output.subList(mark, host.server.output.size()));
    }

    boolean saw(String text) {
        return printed().stream().anyMatch(line -> line.contains(text));
    }

    Player player(String name) {
        return host.player(name);
    }

    File file(String path) {
        return new File(folder, "plugins/AllBooster/" + path);
    }

    /** Disables the plugin, which waits for data.yml and the admin log to be written. */
    void stop() {
        host.stop();
    }
}
