package com.alpha.alphaac;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.alpha.alphaac.checks.PlayerData;
import com.alpha.alphaac.standin.StandInServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the plug-in from target/classes on the stand-in server, as the server loads it, and plays
 * script lines against it.
 */
public abstract class StandInTest {

    @TempDir
    protected Path dir;
    protected StandInServer server;

    /** Starts the server with the plug-in enabled, then plays the lines. */
    protected void start(String... lines) throws Exception {
        server = new StandInServer(dir, new PrintStream(new ByteArrayOutputStream()));
        server.load(Paths.get(Main.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
        server.enable();
        run(lines);
    }

    protected void run(String... lines) {
        server.run(String.join("\n", lines));
    }

    protected Main main() {
        return (Main) server.plugin();
    }

    protected PlayerData data(String name) {
        return main().getData(server.player(name));
    }

    protected long count(String fragment) {
        return server.output().stream().filter(line -> line.contains(fragment)).count();
    }

    protected void assertPrinted(String fragment) {
        if (count(fragment) == 0) fail("not printed: " + fragment + "\n" + String.join("\n", server.output()));
    }

    protected void assertNotPrinted(String fragment) {
        if (count(fragment) > 0) fail("printed: " + fragment + "\n" + String.join("\n", server.output()));
    }

    /** The lines printed since the given number of lines. */
    protected List<String> since(int from) {
        List<String> out = server.output();
        return out.subList(from, out.size());
    }

    @AfterEach
    void stopServer() {
        if (server != null) server.stop();
    }
}
