package com.alpha.alphaac;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.alpha.alphaac.standin.StandInPlayer;

import org.junit.jupiter.api.Test;

class StartTest extends StandInTest {

    @Test
    void startWiresEveryPartAndStopUnregistersThePacketListener() throws Exception {
        start("join Staff op", "join Bob", "move Bob 1.5 64 0.5", "wait 120");
        StandInPlayer bob = server.player("Bob");
        run("quit Bob");
        assertPrinted("[AlphaAC] PacketEvents engine started.");
        assertNotPrinted("[error]");
        assertNotPrinted("[WARNING]");
        assertNotNull(data("Staff"));
        assertNull(main().getData(bob));
        assertEquals(1, main().offlineRecords.size());

        Object packets = com.github.retrooper.packetevents.PacketEvents.getAPI();
        java.lang.reflect.Field listeners = packets.getClass().getDeclaredField("listeners");
        listeners.setAccessible(true);
        assertEquals(1, ((java.util.List<?>) listeners.get(packets)).size());
        server.stop();
        assertEquals(0, ((java.util.List<?>) listeners.get(packets)).size());
        server = null;
    }
}
