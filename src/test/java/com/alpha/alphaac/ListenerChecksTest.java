package com.alpha.alphaac;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Random;

import org.junit.jupiter.api.Test;

/** The Listener checks Main registers, played on the stand-in server. */
class ListenerChecksTest extends StandInTest {

    private static final String ALERT = "[to Staff] AlphaAC » ";

    /** n moves of the player down from y, step dy each, at x z, with the client's ground flag. */
    private void fall(String name, double x, double y, double z, double dy, int n, String ground) {
        for (int i = 1; i <= n; i++) run("move " + name + " " + x + " " + (y - i * dy) + " " + z + " " + ground);
    }

    private void spinUntil(long time) {
        while (System.currentTimeMillis() < time) Thread.onSpinWait();
    }

    @Test
    void groundSpoofFlagsEveryFifthClaimedGroundInMidAir() throws Exception {
        start("join Staff op", "join Bob", "join Eve", "join Fay", "wait 1600",
                "teleport Bob 0.5 80 0.5", "teleport Eve 2.5 80 0.5", "teleport Fay 4.5 80 0.5", "velocity Fay 0 0.2 0");
        // Bob claims ground in mid-air; Eve falls honestly; Fay was just knocked back.
        fall("Bob", 0.5, 80, 0.5, 0.5, 4, "ground");
        assertNotPrinted("Bob failed GroundSpoof");
        fall("Bob", 0.5, 78, 0.5, 0.5, 6, "ground");
        fall("Eve", 2.5, 80, 0.5, 0.5, 10, "air");
        fall("Fay", 4.5, 80, 0.5, 0.5, 10, "ground");

        assertPrinted(ALERT + "Bob failed GroundSpoof (client=true server=false dY=-0.50) x1");
        assertEquals(2, count(ALERT + "Bob failed GroundSpoof"));
        assertNotPrinted("Eve failed GroundSpoof");
        assertNotPrinted("Fay failed GroundSpoof");
    }

    @Test
    void interactFlagsClicksThroughAWallAndBeyondReach() throws Exception {
        start("join Staff op", "join Bob", "join Eve", "join Fay", "ping Fay 400", "setblock 0 64 2 stone",
                "setblock 0 65 2 stone", "setblock 0 64 3 stone", "setblock 0 64 4 stone", "setblock 3 64 -1 stone",
                "wait 1100");
        // Bob and Fay (ping 400) click behind a wall, Eve in plain sight; then Bob clicks 6.1 blocks away.
        for (int i = 0; i < 6; i++) run("interact Bob 0 64 4 north", "interact Fay 0 64 4 north", "interact Eve 3 64 -1 west");
        run("interact Bob 6 64 0 up", "interact Bob 6 64 0 up", "interact Bob 6 64 0 up", "interact Eve 3 64 -1 west");

        assertPrinted(ALERT + "Bob failed GhostHand (interact-through-solid (block=STONE, face=STONE)) x1");
        assertEquals(2, count(ALERT + "Bob failed GhostHand (interact-through-solid"));
        assertPrinted(ALERT + "Bob failed InteractReach (block-reach (distance=6.10, max=4.50))");
        assertEquals(2, count(ALERT + "Bob failed InteractReach"));
        assertNotPrinted("Fay failed GhostHand (interact");
        assertNotPrinted("Eve failed");
    }

    @Test
    void inventoryFlagsClickSpamClickSpeedAndSwapsBackAndForth() throws Exception {
        start("join Staff op", "join Bob", "join Eve", "join Fay", "open Bob chest", "open Eve chest apple paper",
                "open Fay chest apple paper", "click Eve 0", "click Fay 0", "wait 60");
        // Bob clicks six times in 20 ms; Eve swaps apple and paper back and forth, Fay only once.
        for (int i = 0; i < 6; i++) run("click Bob 5", "wait 3");
        for (int i = 0; i < 5; i++) run("click Eve 1", i < 3 ? "click Fay 1" : "", "wait 60");

        assertTrue(count(ALERT + "Bob failed Inventory (click-speed (speed=") >= 3);
        assertPrinted(ALERT + "Bob failed Inventory (click-spam (clicks=6, window=100ms)) x");
        assertEquals(1, count(ALERT + "Eve failed Inventory (duplication-pattern)"));
        assertNotPrinted("Eve failed Inventory (click");
        assertNotPrinted("Fay failed Inventory");
    }

    @Test
    void noFallFlagsSpoofedGroundMissingFallAndMissingDamage() throws Exception {
        start("join Staff op", "join Bob", "join Eve", "join Fay", "join Gus", "join Hal", "join Ivy", "join Jo bedrock",
                "wait 2100");
        // Gus falls and lands honestly; Jo (bedrock) spoofs like Bob; Ivy was never seen moving.
        for (String name : new String[] {"Bob", "Eve", "Fay", "Gus", "Jo"}) run("teleport " + name + " 0.5 74 0.5");
        fall("Bob", 0.5, 74, 0.5, 0.3, 6, "ground");
        fall("Jo", 0.5, 74, 0.5, 0.3, 6, "ground");
        fall("Eve", 0.5, 74, 0.5, 0.2, 30, "ground");
        fall("Fay", 0.5, 74, 0.5, 0.5, 5, "air");
        fall("Fay", 0.5, 71.5, 0.5, 0.5, 2, "ground");
        fall("Gus", 0.5, 74, 0.5, 0.5, 19, "air");
        run("move Gus 0.5 64 0.5 ground", "fall Gus 9.5 6", "move Hal 0.6 64 0.5", "fall Hal 10 0", "fall Hal 5.5 0",
                "fall Hal 10 1", "fall Hal 3 0", "equip Hal feet DIAMOND_BOOTS FEATHER_FALLING=4", "fall Hal 10 2.5",
                "fall Ivy 10 0");

        assertPrinted(ALERT + "Bob failed NoFall (ground-spoof (dY=-0.30, count=4))");
        assertPrinted(ALERT + "Eve failed NoFall (fall-mismatch (server=5.4, client=0.0))");
        assertPrinted(ALERT + "Fay failed NoFall (impossible-ground (velocityY=-0.50, ticks=7))");
        assertPrinted(ALERT + "Hal failed NoFall (no-damage-instant (fall=10.0, expected=7.0))");
        assertPrinted(ALERT + "Hal failed NoFall (no-damage (fall=5.5, expected=2.0))");
        assertPrinted(ALERT + "Hal failed NoFall (reduced-damage (fall=10.0, blocked=86%))");
        assertEquals(3, count(ALERT + "Hal failed NoFall"));
        assertNotPrinted("Gus failed NoFall");
        assertNotPrinted("Ivy failed NoFall");
        assertNotPrinted("Jo failed NoFall");
    }

    @Test
    void nukerFlagsBurstsManyBreaksAndOneSpotBrokenOverAndOver() throws Exception {
        start("join Staff op", "join Bob", "join Eve", "join Fay", "join Gus");
        // Eve breaks a block every 20 ms, Bob then ten at once; Fay breaks one spot over and over.
        for (int i = 0; i < 10; i++) run("break Bob " + i + " 63 2", "break Eve " + i + " 63 -2", "wait 20");
        run("wait 150");
        for (int i = 0; i < 10; i++) run("break Bob " + i + " 62 2");
        run("break Fay 1 63 4");
        for (int i = 0; i < 11; i++) run("break Fay 0 63 4", "wait 15");
        // 3, 4 and 4 breaks in three 50 ms buckets: eleven within 120 ms, no five in one bucket.
        long bucket = (System.currentTimeMillis() / 50 + 1) * 50;
        int x = 0;
        for (int[] group : new int[][] {{20, 3}, {50, 4}, {100, 4}}) {
            spinUntil(bucket + group[0]);
            for (int i = 0; i < group[1]; i++) run("break Gus " + x++ + " 63 6");
        }

        assertPrinted(ALERT + "Bob failed Nuker (impossible-break-pattern) x");
        assertPrinted(ALERT + "Fay failed Nuker (same-block (distance=0.091)) x1");
        assertPrinted(ALERT + "Gus failed Nuker (multi-break (breaks=11, window=120ms)) x1");
        assertEquals(1, count(ALERT + "Gus failed"));
        assertNotPrinted("Eve failed");
    }

    @Test
    void protocolFlagsThreeMovesTooFarForOne() throws Exception {
        start("join Staff op", "join Bob", "join Eve", "join Fay", "join Gus", "join Hal", "ping Gus 200", "wait 2100");
        // Bob moves 25 blocks three times, Eve twice; Fay's moves follow a 35-block (teleport) one.
        run("move Fay 35.5 64 0.5");
        for (int i = 1; i <= 3; i++) {
            run("move Bob " + (25 * i + 0.5) + " 64 0.5", "move Eve 0.5 64 " + (i < 3 ? 25 * i + 0.5 : 51),
                    "move Fay 35.5 64 " + (25 * i + 0.5));
            // 16 across and 9 up or down: past the cap of 15 + ping / 50 at ping 20, within it at ping 200.
            String hop = (16 * i + 0.5) + " " + (i % 2 == 1 ? 73 : 64) + " 0.5";
            run("move Gus " + hop, "move Hal " + hop);
        }

        assertPrinted(ALERT + "Bob failed Protocol (impossible-move-sequence) x1");
        assertPrinted(ALERT + "Hal failed Protocol (impossible-move-sequence) x");
        assertNotPrinted("Eve failed Protocol");
        assertNotPrinted("Fay failed Protocol");
        assertNotPrinted("Gus failed Protocol");
    }

    @Test
    void noClipFlagsMovesInsideAWallAndSetsBack() throws Exception {
        start("join Staff op", "join Bob", "join Eve", "join Fay", "join Gus", "join Hal", "setblock 0 64 2 stone",
                "setblock 0 65 2 stone", "teleport Fay 0.5 64 2.5", "setblock 5 64 5 stone_slab", "setblock 6 64 5 chest",
                "setblock 10 64 2 oak_stairs", "move Gus 4.5 64 5.5", "move Hal 10.5 64 0.5");
        // Bob walks into a wall, Eve along open ground; Fay was teleported into the wall. Gus walks
        // over a slab and a chest; Hal walks into stairs.
        for (int i = 0; i < 9; i++) {
            run("move Bob 0.5 64 " + (1.7 + i * 0.1), "move Eve " + (1.5 + i) + " 64 0.5", "move Fay 0.5 64 " + (2.55 + i * 0.05),
                    "move Gus " + (5.1 + i * 0.2) + " " + (i < 4 ? 64.5 : 64.875) + " 5.5", "move Hal 10.5 64 " + (1.7 + i * 0.1));
        }

        assertPrinted(ALERT + "Bob failed NoClip (phase-through (count=6)) x1");
        // The sixth move into the wall, to 2.3, is the one set back.
        assertPrinted("[setback Bob] 0.5 64 2.2");
        assertPrinted(ALERT + "Hal failed NoClip (phase-through (count=6)) x1");
        assertEquals(2, count("[setback Bob]"));
        assertEquals(4, count("[setback"));
        assertNotPrinted("Eve failed");
        assertNotPrinted("Fay failed NoClip");
        assertNotPrinted("Gus failed");
    }

    @Test
    void scaffoldFlagsQuickPlacementsBehindWhileLookingDown() throws Exception {
        start("join Staff op", "join Bob", "join Eve", "join Fay", "move Bob 0.5 64 0.5 0 80",
                "move Eve 5.5 64 0.5 0 80", "move Fay 10.5 64 0.5 0 80");
        // Bob places behind himself at once, Fay in front, Eve behind but every 90 ms.
        for (int i = 0; i < 6; i++) {
            run("place Bob " + (i % 2) + " 64 -1 stone", "place Fay " + (10 + i % 2) + " 63 1 stone");
        }
        for (int i = 0; i < 5; i++) run("place Eve " + (5 + i % 2) + " 64 -1 stone", "wait 90");

        assertPrinted(ALERT + "Bob failed Scaffold (rapid-place (time=");
        assertNotPrinted("Eve failed Scaffold");
        assertNotPrinted("Fay failed Scaffold");
    }

    @Test
    void pathingFlagsSteadyTurnsAndSteadyAcceleration() throws Exception {
        start("join Staff op", "join Bob", "join Eve", "join Fay");
        Random random = new Random(7);
        double ex = 0.5;
        // Bob turns one degree every move, Fay's speed changes by the same step; Eve wanders.
        for (int i = 1; i <= 75; i++) {
            ex += 0.05 + random.nextDouble() * 0.2;
            run("move Bob 0.5 64 " + (0.5 + i * 0.2) + " " + i + " 0",
                    "move Eve " + ex + " 64 5.5 " + random.nextInt(90) + " 0",
                    "move Fay " + (0.5 + i * 0.15 + i % 2 * 0.1) + " 64 10.5");
        }

        assertPrinted(ALERT + "Bob failed Pathing (robotic-yaw-stability (var=0.000000)) x");
        assertPrinted(ALERT + "Fay failed Pathing (robotic-acceleration (var=0.00000000)) x");
        assertNotPrinted("Eve failed Pathing");
    }

    @Test
    void xrayFlagsMiningThatFindsOnlyRareOres() throws Exception {
        start("join Staff op", "join Bob", "join Eve", "join Fay");
        // Bob mines only diamonds, Eve half gold; Fay mines stone with one diamond in eight.
        for (int i = 0; i < 11; i++) run("setblock " + i % 4 + " 62 " + (1 + i / 4) + " diamond_ore", "break Bob " + i % 4 + " 62 " + (1 + i / 4));
        for (int i = 0; i < 17; i++) {
            run("setblock " + i + " 61 -2 gold_ore", "break Eve " + i + " 61 -2", "setblock " + i + " 62 -2 dirt", "break Eve " + i + " 62 -2");
        }
        for (int i = 0; i < 40; i++) {
            run("setblock " + i % 5 + " 60 5 " + (i % 8 == 0 ? "diamond_ore" : "stone"), "break Fay " + i % 5 + " 60 5");
        }

        assertPrinted(ALERT + "Bob failed Xray (diamond-focused (diamonds=11, total=11))");
        assertPrinted(ALERT + "Eve failed Xray (high-rare-ratio (rare=0.52, stone=0.00, deepslate=0.00))");
        assertNotPrinted("Fay failed Xray");
    }

    @Test
    void reducedDebugReportsAPlayerWhosePingStaysUnderFiveMs() throws Exception {
        start("join Staff op", "join Bob", "join Eve", "join Fay perm alphaac.bypass.debug", "ping Bob 0", "ping Staff 0",
                "ping Fay 0");
        // The check runs every 40 ticks and reports on the seventh low-ping run in a row (about 14 s).
        for (int i = 0; i < 24 && count("Bob failed ReducedDebug") == 0; i++) run("wait 1000");

        assertPrinted(ALERT + "Bob failed ReducedDebug (Player may have hitboxes disabled (reducedDebugInfo=true)) x1");
        assertNotPrinted("Staff failed");
        assertNotPrinted("Eve failed");
        assertNotPrinted("Fay failed");
    }
}
