/*
 * Plays scripted server scenes through the StandInTest helpers, one per check, and reads the
 * printed output for staff alerts. Each scene pairs a player who behaves like a cheat with others
 * who behave fairly or sit just outside the rule, so every test shows both where a check fires and
 * where it stays quiet. Moves are script lines of the form name, x, y, z and an optional look or
 * ground state, and the walk helper builds runs of them. Several tests pin exact figures inside
 * the alert text, such as vl, gcd or measured speed, so changing a check's scoring changes these
 * strings.
 */
package com.alpha.alphaac;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The Check classes Main runs on the events it listens to, and ElytraCheck on moves. */
class CheckClassesTest extends StandInTest {

    /**
     * Prefix of an alert as Staff receives it; pairing it with the player and check names keeps
     * matches from hitting alerts sent to someone else.
     */
    private static final String ALERT = "[to Staff] AlphaAC » ";

    /** count moves of name from x, z in steps of dx, dz at height y; look is appended to each line. */
    private static String[] walk(String name, double x, double y, double z, double dx, double dz, int count, String look) {
        // Counting starts at 1, so the first move is one step away from the start point, never the
        // start itself; walking x 0.5 in steps of 0.2 for 23 moves ends at 5.1.
        List<String> lines = new ArrayList<>();
        for (int i = 1; i <= count; i++) {
            // Locale.ROOT keeps a dot as the decimal mark under any default locale; an empty look
            // leaves only a trailing space after z.
            lines.add(String.format(java.util.Locale.ROOT, "move %s %.3f %.3f %.3f %s", name, x + i * dx, y, z + i * dz, look));
        }
        return lines.toArray(new String[0]);
    }

    @Test
    void aimAssistReportsSteadyOffGridYawStepsInCombatOnly() throws Exception {
        // With yaw 0 looking toward +z, Alice at z 2.5 lies ahead of Bob, Eve and Gus and behind
        // Dave at z 4.5; Carl takes part in no attack.
        start("join Staff op", "join Bob", "join Carl", "join Dave", "join Eve", "join Gus", "join Alice",
                "teleport Alice 0.5 64 2.5", "teleport Dave 0.5 64 4.5", "teleport Eve 0.5 64 -1.5",
                "teleport Gus 0.5 64 -0.5", "wait 2010", "swing Bob", "attack Bob Alice", "swing Dave", "attack Dave Alice",
                "swing Eve", "attack Eve Alice", "swing Gus", "attack Gus Alice");
        for (int i = 1; i <= 40; i++) {
            // Bob (target in front), Carl (no combat) and Dave (target behind) turn in steady 0.3° steps.
            for (String name : new String[] {"Bob", "Carl", "Dave"}) {
                String at = name.equals("Dave") ? "0.5 64 4.5" : "0.5 64 0.5";
                // %.1f gives yaws 0.3, 0.6 and so on up to 12.0, an exact 0.3 step on each of the
                // 40 moves.
                run(String.format(java.util.Locale.ROOT, "move %s %s %.1f 0", name, at, i * 0.3));
            }
            // Eve turns like a person: uneven steps.
            run(String.format(java.util.Locale.ROOT, "move Eve 0.5 64 -1.5 %.2f 0", i * 0.3 + (i % 5) * 0.37));
            // Gus turns smoothly, in steps that share no mouse step.
            run(String.format(java.util.Locale.ROOT, "move Gus 0.5 64 -0.5 %.5f 0", i * 0.3 + Math.sin(i) * 0.05));
        }
        // The gcd in the text is Bob's 0.3 step; Dave makes the same steps and is not reported, so
        // the target has to be in front as well.
        assertPrinted(ALERT + "Bob failed AimAssist (invalid-sensitivity-grid (gcd=0.3000 sens=0.717");
        // Forty fitting moves still give a single alert.
        assertEquals(1, count(ALERT + "Bob failed AimAssist"));
        assertNotPrinted("Carl failed AimAssist");
        assertNotPrinted("Dave failed AimAssist");
        assertNotPrinted("Eve failed AimAssist");
        // The sine term moves each step slightly off 0.3, so the shared divisor comes out near
        // zero.
        assertPrinted(ALERT + "Gus failed AimAssist (robotic-gcd (gcd=0.00");
    }

    @Test
    void autoJumpReportsJumpsUnderATenthOfASecondApart() throws Exception {
        start("join Staff op", "join Bob", "join Carl", "join Dave");
        // Bob jumps again as soon as he lands, Carl every 110 ms.
        for (int i = 0; i < 4; i++) run("move Bob 0.5 64.42 0.5 air", "move Bob 0.5 64 0.5 ground");
        // The 110 ms wait lets each of Carl's cycles take longer than the 100 ms the test name
        // sets as the limit.
        for (int i = 0; i < 4; i++) run("move Carl 0.5 64.42 0.5 air", "move Carl 0.5 64 0.5 ground", "wait 110");
        // Dave makes one ordinary jump, rising over six ticks.
        double y = 64;
        // The rises add up to 64.42, 64.75, 65.0, 65.17, 65.26 and 65.27, so Dave never touches
        // ground again and a second jump never begins.
        for (double rise : new double[] {0.42, 0.33, 0.25, 0.17, 0.09, 0.01}) run("move Dave 0.5 " + (y += rise) + " 0.5 air", "wait 50");
        assertPrinted(ALERT + "Bob failed AutoJump (vl=6.0)");
        assertNotPrinted("Carl failed AutoJump");
        assertNotPrinted("Dave failed AutoJump");
    }

    @Test
    void autoShiftReportsFastSneakPressesOnly() throws Exception {
        start("join Staff op", "join Bob", "join Carl");
        for (int i = 0; i < 4; i++) run("sneak Bob on", "sneak Bob off");
        // Carl releases quickly but presses only every 110 ms.
        for (int i = 0; i < 4; i++) run("sneak Carl on", "sneak Carl off", "wait 110");
        assertPrinted(ALERT + "Bob failed AutoShift (vl=6.0)");
        assertNotPrinted("Carl failed AutoShift");
    }

    @Test
    void baritonePatternReportsAStraightEvenPath() throws Exception {
        start("join Staff op", "join Bob", "join Carl");
        // 23 moves of 0.2 along x take Bob to 5.1 with no report yet.
        run(walk("Bob", 0.5, 64, 0.5, 0.2, 0, 23, ""));
        assertNotPrinted("failed BaritonePattern");
        // The 24th even step, on to 5.3, is the move that reports.
        run("move Bob 5.3 64 0.5");
        assertPrinted(ALERT + "Bob failed BaritonePattern (vl=7.5)");
        // Carl zig-zags with uneven steps.
        double x = 0.5, z = 0.5;
        for (int i = 1; i <= 40; i++) {
            // Steps along x are 0.15 or 0.25 and along z from 0.05 to 0.25, taken in turns of two,
            // so neither the heading nor the step length repeats steadily.
            if (i % 4 < 2) x += 0.05 + (i % 3) * 0.1;
            else z += 0.05 + (i % 5) * 0.05;
            run(String.format(java.util.Locale.ROOT, "move Carl %.3f 64 %.3f", x, z));
        }
        assertNotPrinted("Carl failed BaritonePattern");
    }

    @Test
    void bedLeaveReportsLeavesWithinATick() throws Exception {
        start("join Staff op", "join Bob", "join Carl", "bedleave Bob", "bedleave Bob", "bedleave Bob", "bedleave Bob");
        // Sixty ms apart puts each of Carl's leaves more than one 50 ms tick after the one before.
        for (int i = 0; i < 4; i++) run("bedleave Carl", "wait 60");
        assertPrinted(ALERT + "Bob failed BedLeave (vl=6.0)");
        assertNotPrinted("Carl failed BedLeave");
    }

    @Test
    void bedrockEngineChecksBedrockPlayersOnly() throws Exception {
        // Bob and Ann join as bedrock players and Jim as a Java player; Alice stands 6 blocks from
        // the attack spot used at the end of each run.
        start("join Staff op", "join Bob bedrock", "join Jim", "join Ann bedrock", "join Alice",
                "teleport Alice 100.5 64 106.5");
        for (String name : new String[] {"Bob", "Jim"}) {
            // Each teleport places the next stage on fresh ground, so one stage's movement does
            // not carry into the next.
            run("teleport " + name + " 100.5 64 100.5");
            run(walk(name, 100.5, 64, 100.5, 0.6, 0, 4, ""));
            run("teleport " + name + " 110.5 64 110.5");
            for (int i = 0; i < 3; i++) run("move " + name + " 110.5 64.6 110.5 air", "move " + name + " 110.5 64 110.5");
            run("teleport " + name + " 120.5 70 120.5");
            for (int i = 1; i <= 6; i++) run("move " + name + " 120.5 " + (70 - i * 0.6) + " 120.5 air");
            run("teleport " + name + " 130.5 80 130.5");
            run(walk(name, 130.5, 80, 130.5, 0.2, 0, 25, "air"));
            run("teleport " + name + " 140.5 64 140.5", "sneak " + name + " on");
            run(walk(name, 140.5, 64, 140.5, 0.1, 0, 3, ""));
            run("sneak " + name + " off", "teleport " + name + " 150.5 64 150.5");
            for (int i = 1; i <= 3; i++) run("move " + name + " 150.5 " + (64 + i) + " 150.5 ground");
            run("teleport " + name + " 100.5 64 100.5");
            // From 100.5 64 100.5 to Alice at 100.5 64 106.5 is exactly 6 blocks, the reach=6.00
            // in the expected alert.
            for (int i = 0; i < 3; i++) run("swing " + name, "attack " + name + " Alice");
        }
        for (String check : new String[] {"BedrockSpeed (h=0.600", "BedrockJump (jump=0.600", "BedrockFall (fall=0.600 max=0.557",
                "BedrockFly (airTicks=24", "BedrockNoSlow (speed=0.100 max=0.075", "BedrockStep (step=1.000",
                "BedrockReach (reach=6.00"}) {
            assertPrinted(ALERT + "Bob failed " + check);
        }
        // Jim runs the same script, so the Bedrock checks have to skip Java players.
        assertNotPrinted("Jim failed Bedrock");
        // A bedrock player walking and jumping fairly.
        run(walk("Ann", 0.5, 64, 0.5, 0.2, 0, 10, ""));
        // A normal jump arc topping out at 64.6 and landing back at 64.
        run("move Ann 2.7 64.42 0.5 air", "move Ann 2.9 64.6 0.5 air", "move Ann 3.1 64.45 0.5 air", "move Ann 3.3 64.3 0.5 air",
                "move Ann 3.5 64.15 0.5 air", "move Ann 3.7 64 0.5");
        // She falls from a height as gravity pulls, then sprints holding an apple she is not eating.
        run("teleport Ann 10.5 70 10.5");
        double y = 70, speed = 0;
        for (int i = 0; i < 12; i++) {
            // Gravity of 0.08 and drag of 0.98 per move: speed goes to -0.0784, then -0.1552, so
            // the fall grows as a real one does.
            speed = (speed - 0.08) * 0.98;
            run("move Ann 10.5 " + (y += speed) + " 10.5 air");
        }
        run("move Ann 10.5 64 10.5", "give Ann APPLE", "sprint Ann on");
        // Five sprinting steps of 0.28 from 10.5 end at 11.9, where the next walk starts.
        run(walk("Ann", 10.5, 64, 10.5, 0.28, 0, 5, ""));
        assertNotPrinted("Ann failed Bedrock");
        // Eating it slows her down.
        run("packet Ann in PLAYER_BLOCK_PLACEMENT");
        run(walk("Ann", 11.9, 64, 10.5, 0.28, 0, 4, ""));
        // The same 0.28 step is now above the 0.25 allowed while using an item.
        assertPrinted(ALERT + "Ann failed BedrockNoSlow (speed=0.280 max=0.250)");
    }

    @Test
    void bedrockEngineRunsOnlyWhileItsConfigKeyIsOn() throws Exception {
        start("join Staff op", "join Bob bedrock");
        // The key is changed on the live config with no reload, so the engine has to read it as
        // each move is handled.
        main().getConfig().set("checks.bedrock.bedrockengine", false);
        run(walk("Bob", 0.5, 64, 0.5, 0.6, 0, 8, ""));
        assertNotPrinted("failed Bedrock");
        main().getConfig().set("checks.bedrock.bedrockengine", true);
        // Starts at 5.3, where eight steps of 0.6 from 0.5 ended.
        run(walk("Bob", 5.3, 64, 0.5, 0.6, 0, 4, ""));
        assertPrinted(ALERT + "Bob failed BedrockSpeed");
    }

    @Test
    void chestStealerReportsFastClicksInContainers() throws Exception {
        start("join Staff op", "join Bob", "join Carl", "join Dan");
        for (String name : new String[] {"Bob", "Carl", "Dan"}) run("open " + name + " chest APPLE APPLE APPLE APPLE APPLE APPLE");
        // Bob and Dan both click five slots with no pause between them; Dan's slots 30 to 34
        // differ from Bob's 0 to 4, and Dan is not reported.
        for (int i = 0; i < 5; i++) run("click Bob " + i, "click Dan " + (30 + i));
        // Carl clicks the same slots as Bob, 70 ms apart.
        for (int i = 0; i < 5; i++) run("click Carl " + i, "wait 70");
        assertPrinted(ALERT + "Bob failed ChestStealer (fast-clicks (delay=");
        assertEquals(1, count(ALERT + "Bob failed ChestStealer"));
        assertNotPrinted("Carl failed ChestStealer");
        assertNotPrinted("Dan failed ChestStealer");
    }

    @Test
    void ghostHandReportsClicksOnBlocksOutOfReach() throws Exception {
        // Bob's first click out of reach happens inside start and is not reported yet; the second
        // one reports.
        start("join Staff op", "join Bob", "join Carl", "interact Bob 0 63 9");
        assertNotPrinted("failed GhostHand");
        run("interact Bob 0 63 9");
        assertPrinted(ALERT + "Bob failed GhostHand (vl=5.5)");
        // The score is only tested beyond reach: clicks within reach never report.
        for (int i = 0; i < 8; i++) run("interact Carl " + (i % 2) + " 63 1");
        assertNotPrinted("Carl failed GhostHand (vl=");
        // Clicks on the block under one's feet are in plain sight, so they add nothing to a later
        // click out of reach.
        run("join Dave", "interact Dave 0 63 0", "interact Dave 0 63 0", "interact Dave 0 63 0", "interact Dave 0 63 9");
        assertNotPrinted("Dave failed GhostHand");
    }

    @Test
    void invalidPitchReportsLooksPastStraightUpOrDown() throws Exception {
        start("join Staff op", "join Bob", "join Carl");
        run(walk("Bob", 0.5, 64, 0.5, 0, 0.1, 3, "0 95"));
        assertPrinted(ALERT + "Bob failed InvalidPitch (vl=6.0) x1");
        run(walk("Bob", 0.5, 64, 0.8, 0, 0.1, 2, "0 -95"));
        assertPrinted(ALERT + "Bob failed InvalidPitch (vl=6.0) x2");
        run(walk("Carl", 0.5, 64, 0.5, 0, 0.1, 4, "0 90"));
        run(walk("Carl", 0.5, 64, 0.9, 0, 0.1, 4, "0 -90"));
        assertNotPrinted("Carl failed InvalidPitch");
    }

    @Test
    void invalidYawReportsOnlyAStoredYawBeyondAHalfTurn() throws Exception {
        start("join Staff op", "join Bob", "join Carl");
        // A client turning round and round: the server keeps the yaw within a half turn.
        float[] yaws = {200, 270, 365, 420, -190, -300, 180, -180};
        // The yaws given reach 420 and -300, and the move lines leave it to the server to wrap
        // them.
        for (int i = 0; i < yaws.length; i++) run("move Carl 0.5 64 " + (0.6 + i * 0.1) + " " + yaws[i] + " 0");
        assertNotPrinted("Carl failed InvalidYaw");
        // A teleport keeps the rotation it is given, so the move after it starts beyond a half turn.
        for (int i = 0; i < 3; i++) run("teleport Bob 0.5 64 0.5 270 0", "move Bob 0.5 64 0.6");
        assertPrinted(ALERT + "Bob failed InvalidYaw (vl=6.0)");
    }

    @Test
    void elytraReportsOverSpeedAndHoverAfterTheWarmUp() throws Exception {
        start("join Staff op", "join Hit");
        String[] gliders = {"Bob", "Carl", "Dave", "Eve", "Frank"};
        for (int i = 0; i < gliders.length; i++) {
            String name = gliders[i];
            // Gliders start 20 blocks apart on x so their paths never meet; Dave alone never gets
            // an elytra.
            run("join " + name, "teleport " + name + " " + (i * 20 + 0.5) + " 100 0.5", "glide " + name + " on");
            if (!name.equals("Dave")) run("equip " + name + " chest ELYTRA");
            // The first move past the gates starts the warm-up.
            run("move " + name + " " + (i * 20 + 0.5) + " 100 1 0 0 air");
        }
        // Within the warm-up nothing is measured.
        run(walk("Bob", 0.5, 100, 1, 0, 3.5, 4, "0 0 air"));
        // The 4000 ms wait ends the warm-up; Eve then uses a firework and Frank is hit by Hit just
        // before their measured moves.
        run("wait 4000", "give Eve FIREWORK_ROCKET", "interact Eve 40 63 0", "attack Hit Frank");
        assertNotPrinted("failed Elytra");
        for (int i = 0; i < gliders.length; i++) {
            String name = gliders[i];
            if (name.equals("Carl")) {
                // Carl glides down like a player does.
                for (int step = 1; step <= 22; step++) run("move Carl 20.5 " + (100 - step * 0.5) + " " + (1 + step) + " 0 20 air");
                continue;
            }
            // Eighteen moves of 0.8 at a flat y of 100 give the stable=18, avgY=0 and hSpeed=0.80
            // in Bob's hover alert.
            run(walk(name, i * 20 + 0.5, 100, 1, 0, 0.8, 18, "0 0 air"));
            // Starts at z 15.4, where 18 steps of 0.8 from 1 ended; steps of 3.5 are over the max
            // of 3.00.
            run(walk(name, i * 20 + 0.5, 100, 15.4, 0, 3.5, 4, "0 0 air"));
        }
        assertPrinted(ALERT + "Bob failed Elytra (hover (stable=18, avgY=0.0000, hSpeed=0.80))");
        assertPrinted(ALERT + "Bob failed Elytra (over-speed (speed=3.50, max=3.00, vl=4))");
        assertNotPrinted("Carl failed Elytra");
        // Without an elytra, shortly after a firework boost and shortly after a hit, nothing is measured.
        assertNotPrinted("Dave failed Elytra");
        assertNotPrinted("Eve failed Elytra");
        assertNotPrinted("Frank failed Elytra");
    }
}
