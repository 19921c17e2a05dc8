package com.alpha.alphaac;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.alpha.alphaac.standin.StandInPlayer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class StartTest extends StandInTest {

    @Test
    void startWiresEveryPartAndStopUnregistersThePacketListener() throws Exception {
        start("join Staff op", "join Bob", "move Bob 1.5 64 0.5", "wait 120");
        // Keeps the player object so Bob can still be looked up after he quits.
        StandInPlayer bob = server.player("Bob");
        run("quit Bob");
        assertPrinted("[AlphaAC] PacketEvents engine started.");
        assertNotPrinted("[error]");
        assertNotPrinted("[WARNING]");
        assertNotNull(data("Staff"));
        assertNull(main().getData(bob));
        // Bob's quit leaves a single offline record.
        assertEquals(1, main().offlineRecords.size());

        Object packets = com.github.retrooper.packetevents.PacketEvents.getAPI();
        java.lang.reflect.Field listeners = packets.getClass().getDeclaredField("listeners");
        listeners.setAccessible(true);
        // The single packet listener is registered while the plug-in runs, and none remain after
        // stop.
        assertEquals(1, ((java.util.List<?>) listeners.get(packets)).size());
        server.stop();
        assertEquals(0, ((java.util.List<?>) listeners.get(packets)).size());
        // Clearing the field stops the AfterEach hook from stopping the server a second time.
        server = null;
    }

    @Test
    void quitDropsWhatEveryPartKeepsOfThePlayer() throws Exception {
        start("join Staff op", "join Bob", "wait 2100", "teleport Bob 0.5 64 0.5");
        // Forcing statistics on makes the statistics checker keep per-player state for Bob.
        main().statisticsEnabled = true;
        // Bob moves, clicks a block, breaks one and clicks in a chest; then a ping waits for his pong.
        run("move Bob 0.5 64 0.7", "move Bob 0.5 64 0.9", "interact Bob 0 63 3", "break Bob 2 63 2", "open Bob chest",
                "click Bob 1", "close Bob", "ping Bob 5000", "wait 1100");
        List<Map<?, ?>> maps = new ArrayList<>();
        for (Object part : parts()) {
            for (Field field : part.getClass().getDeclaredFields()) {
                if (!Map.class.isAssignableFrom(field.getType())) continue;
                field.setAccessible(true);
                maps.add((Map<?, ?>) field.get(part));
            }
        }
        // Every Map field of every part must hold something for Bob first, so a new map-holding
        // part needs a script step above that fills it.
        assertEquals(maps.size(), maps.stream().filter(map -> !map.isEmpty()).count(), maps.toString());
        run("quit Bob");
        assertEquals(0, maps.stream().filter(map -> !map.isEmpty()).count(), maps.toString());
    }

    /** The listener checks Main registered, and the per-player parts Main holds. */
    private Set<Object> parts() throws Exception {
        Object manager = main().getServer().getPluginManager();
        Field handlers = manager.getClass().getDeclaredField("handlers");
        handlers.setAccessible(true);
        Set<Object> parts = new LinkedHashSet<>();
        for (Object handler : (List<?>) handlers.get(manager)) {
            Method listener = handler.getClass().getDeclaredMethod("listener");
            listener.setAccessible(true);
            Object part = listener.invoke(handler);
            // Main itself is skipped; its own per-player parts are added below.
            if (part != main()) parts.add(part);
        }
        Field statistics = Main.class.getDeclaredField("statisticsChecker");
        statistics.setAccessible(true);
        parts.addAll(List.of(main().pingTracker, statistics.get(main()), main().actionTracker));
        return parts;
    }
}
