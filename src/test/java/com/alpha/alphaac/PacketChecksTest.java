/*
 * Tests the packet-level checks by driving a simulated server with text commands and reading what
 * it prints. Each test joins an op named Staff, who receives every alert. It then plays other
 * players' actions and looks for alert lines that start with ALERT, or reads fields of a player's
 * PlayerData directly. Commands run at once through run, or collect in lines through add until
 * play hands the whole batch to a single run call. Some tests write PlayerData fields before
 * playing, to fix timing or history that real waits cannot pin down. Most tests pair a player who
 * must be flagged with players who must stay clean.
 */
package com.alpha.alphaac;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alpha.alphaac.checks.EntitySnapshot;
import com.alpha.alphaac.checks.PlayerData;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The checks of AcPacketListener and the attack checks it starts, played on the stand-in server. */
class PacketChecksTest extends StandInTest {

    /**
     * Every alert to the op Staff starts with this prefix, so assertions match a check's report by
     * prefix plus player and check name.
     */
    private static final String ALERT = "[to Staff] AlphaAC » ";

    /**
     * Commands buffered by add, in order, until play runs them; JUnit builds a new test instance
     * for each test method, so each test starts with an empty buffer.
     */
    private final List<String> lines = new ArrayList<>();

    private void add(String... more) {
        lines.addAll(List.of(more));
    }

    /**
     * The buffer goes to one run call in the order it was added, then is cleared so the next batch
     * does not replay it.
     */
    private void play() {
        run(lines.toArray(new String[0]));
        lines.clear();
    }

    @Test
    void attacksWithoutArmSwingAreReportedAsKillauraAndCancelled() throws Exception {
        start("join Staff op", "join Bob", "join Alice", "join Carl", "wait 2000");
        // Carl swings before each attack, so his six attacks must stay unreported.
        for (int i = 0; i < 6; i++) run("swing Carl", "attack Carl Alice");
        // Four attacks without a swing raise Bob's level but do not yet report him.
        run("attack Bob Alice", "attack Bob Alice", "attack Bob Alice", "attack Bob Alice");
        assertNotPrinted("failed Killaura");
        // Cleared so that if it is still 0 after the next attack, that hit never landed.
        data("Alice").lastHitMs = 0;
        run("attack Bob Alice");
        assertPrinted(ALERT + "Bob failed Killaura (NoSwing (attack without animation)) x1");
        assertEquals(0, data("Alice").lastHitMs, "the reported attack is cancelled");
        // Reset to 4: two more attacks stay at 8, the third passes it.
        run("attack Bob Alice", "attack Bob Alice");
        assertEquals(1, count(ALERT + "Bob failed Killaura"));
        run("attack Bob Alice");
        assertEquals(2, count(ALERT + "Bob failed Killaura"));
    }

    @Test
    void movementPacketsWhileRidingAreReportedAsBadPacketsB() throws Exception {
        start("join Staff op", "join Bob", "join Carl", "ride Bob on");
        for (int i = 1; i <= 7; i++) add("move Bob 0.5 64 " + (0.5 + i * 0.1), "move Carl " + (0.5 + i * 0.1) + " 64 0.5");
        play();
        // The fourth packet flags and resets the level to 0, so the next three do not.
        assertEquals(1, count(ALERT + "Bob failed BadPackets (B) (Movement packets while in vehicle)"));
        // The eighth packet is the fourth since the reset, so it brings the second report.
        run("move Bob 0.5 64 1.3");
        assertEquals(2, count(ALERT + "Bob failed BadPackets (B)"));
        assertNotPrinted("Carl failed BadPackets");
    }

    @Test
    void digOrPlaceWithTheInventoryOpenIsReportedAsBadPacketsC() throws Exception {
        // The open chest and the click put Bob in a window before he digs and places.
        start("join Staff op", "join Bob", "open Bob chest", "click Bob 0", "break Bob 3 63 3", "place Bob 3 64 3 STONE");
        // Digging sends start and finish: two flags, and one for the placement.
        assertEquals(3, count(ALERT + "Bob failed BadPackets (C) (Interact while GUI opened)"));
        run("close Bob", "break Bob 4 63 4", "place Bob 4 64 4 STONE",
                "join Carl", "glide Carl on", "move Carl 0.5 64.5 0.5", "move Carl 0.5 65 0.5",
                "open Carl chest", "click Carl 0", "place Carl 5 64 5 STONE");
        // The count stays at 3, so the break and place after closing the window add nothing.
        assertEquals(3, count(ALERT + "Bob failed BadPackets (C)"));
        assertNotPrinted("Carl failed BadPackets (C)"); // two air ticks
    }

    @Test
    void movementPacketsFasterThanOneATickAreReportedAsTimer() throws Exception {
        start("join Staff op", "join Bob", "join Carl", "wait 2000");
        // Bob sends 45 moves with no wait between them, while Carl sends one every 50 ms, one per
        // tick.
        for (int i = 0; i < 45; i++) add("move Bob 0.5 64 0.5");
        for (int i = 0; i < 10; i++) add("move Carl 0.5 64 0.5", "wait 50");
        play();
        assertPrinted(ALERT + "Bob failed Timer (acc=");
        assertNotPrinted("Carl failed Timer");
    }

    @Test
    void timerBalanceOverflowsPast250AndDrainsOnGapsLatePacketsAndHighPing() throws Exception {
        start("join Staff op", "join Bob", "join Dan", "ping Dan 300", "wait 2000");
        // Dan's burst is the same as Bob's in the timer test, but at ping 300 he is not reported.
        for (int i = 0; i < 45; i++) add("move Dan 0.5 64 0.5");
        for (int i = 0; i < 7; i++) add("move Bob 0.5 64 0.5");
        play();
        assertNotPrinted("Dan failed Timer");
        assertEquals(0f, data("Dan").timerBalance, "early packets at 250 ms ping drain the balance");
        PlayerData bob = data("Bob");
        // Six packets about 50 ms early pass 250: one level, and the balance goes back to 150.
        assertEquals(1.0, bob.getVl("Timer"));
        assertEquals(150f, bob.timerBalance);
        run("wait 250", "move Bob 0.5 64 0.5");
        assertEquals(130f, bob.timerBalance, "a gap over 200 ms drains 20");
        // Lateness is measured from the recorded packet times rather than assumed from the 100 ms
        // wait, since the wall clock drifts; if the gap is 102 ms, late is 52 and the balance
        // falls from 130 to 130 - 41.6 = 88.4.
        long before = bob.lastFlyingTime;
        run("wait 100", "move Bob 0.5 64 0.5");
        float late = bob.lastFlyingTime - before - 50;
        assertEquals(130f - 0.8f * late, bob.timerBalance, 0.01f, "a late packet drains 0.8 of its lateness");
    }

    @Test
    void swingsAboveEighteenASecondAreReportedAsAutoClicker() throws Exception {
        start("join Staff op", "join Bob", "join Dan", "join Eve", "fly Eve on");
        // Dan: eleven swings, a pause of a second, eleven more: never more than 12 in a second.
        for (int i = 0; i < 11; i++) add("swing Dan", "wait " + (i % 2 == 0 ? 30 : 60));
        add("wait 1000");
        // Bob and Eve swing 24 times at 30 and 60 ms in turn, 45 ms on average, which is about 22
        // swings a second; Dan adds his second eleven swings here.
        for (int i = 0; i < 24; i++) {
            add("swing Bob", "swing Eve");
            if (i < 11) add("swing Dan");
            add("wait " + (i % 2 == 0 ? 30 : 60));
        }
        play();
        assertPrinted(ALERT + "Bob failed AutoClicker (high-cps (cps=");
        assertNotPrinted("Eve failed AutoClicker"); // flying
        assertNotPrinted("Dan failed AutoClicker");
    }

    /**
     * Gives the player swings at these intervals, as the packet listener measures them. The wall
     * clock of a busy machine is too uneven to play them with waits: all but the last {@code played}
     * go straight into the history, and the last ones are swing packets, each played that long after
     * the swing before (due ticks run first, so that they do not lengthen it).
     */
    private void swings(String name, int played, int... intervals) {
        PlayerData d = data(name);
        // The last click is set 5 s back before the history is filled directly.
        d.lastClickTime = System.currentTimeMillis() - 5000;
        for (int i = 0; i < intervals.length - played; i++) d.addClickInterval(intervals[i]);
        for (int i = intervals.length - played; i < intervals.length; i++) {
            server.waitMillis(0);
            // The last click is set back by the wanted interval, so the swing played next measures
            // about that interval, whatever time the test has spent so far.
            d.lastClickTime = System.currentTimeMillis() - intervals[i];
            run("swing " + name);
        }
    }

    @Test
    void evenSwingIntervalsAreReportedByTheStrictAndTheLooseTier() throws Exception {
        start("join Staff op", "join Bob", "join Carl", "join Dan", "join Eve", "wait 2000", "velocity Eve 0 0.4 0");
        int[] even = new int[13], carl = new int[19], dan = new int[19];
        java.util.Arrays.fill(even, 300);
        for (int i = 0; i < 19; i++) {
            // Carl cycles 302, 301, 298, 299: the mean is 300 and the variance (4 + 1 + 4 + 1) / 4
            // = 2.5, under 6 but not under 2, so only the loose tier should report him.
            carl[i] = new int[] {302, 301, 298, 299}[i % 4];
            // The multiply runs before the modulo, so Dan's intervals spread from 150 to 349, for
            // example 150, 187, 224, 261, 298, 335, then 172.
            dan[i] = 150 + i * 37 % 200;
        }
        // Twelve intervals of variance under 2 add 3 each; fifteen of variance under 6 add 1.5 each.
        swings("Bob", 2, even);
        swings("Carl", 5, carl);
        swings("Dan", 5, dan);
        swings("Eve", 2, even);
        assertPrinted(ALERT + "Bob failed AutoClicker (blatant-consistency (var=");
        assertPrinted(ALERT + "Carl failed AutoClicker (consistent (var=");
        assertNotPrinted("Dan failed AutoClicker");
        assertNotPrinted("Eve failed AutoClicker"); // knockback: special state
    }

    @Test
    void windowClicksWhileMovingAreReportedAsGuiMove() throws Exception {
        String[] players = {"Bob", "Carl", "Dan", "Eve", "Fay"};
        start("join Staff op", "join Bob", "join Carl", "join Dan", "join Eve", "join Fay", "sprint Carl on", "swing Dan");
        // Bob, Carl and Dan move 0.3 a step at height 70, Eve 0.1, and Fay 0.3 at height 64; then
        // each opens a chest and clicks five times.
        for (int i = 1; i <= 28; i++) {
            for (String p : new String[] {"Bob", "Carl", "Dan"}) add("move " + p + " " + (0.5 + i * 0.3) + " 70 0.5");
            add("move Eve " + (0.5 + i * 0.1) + " 70 0.5", "move Fay " + (0.5 + i * 0.3) + " 64 0.5");
        }
        for (String p : players) {
            add("open " + p + " chest");
            for (int i = 0; i < 5; i++) add("click " + p + " 0");
        }
        play();
        assertPrinted(ALERT + "Bob failed GuiMove (click-move (spd=0.30))");
        // Sprinting, a swing within 10 ticks, 0.1 a move, on the ground.
        for (int i = 1; i < players.length; i++) assertNotPrinted(players[i] + " failed GuiMove");
    }

    @Test
    void serverPacketsTrackWindowsEntitiesAndVelocityAndFilterChannels() throws Exception {
        start("join Staff op", "join Bob", "join Alice",
                "packet Bob out WINDOW_CONFIRMATION windowId=0 actionId=3", "wait 30", "packet Bob in WINDOW_CONFIRMATION windowId=0 actionId=3",
                "move Alice 0.8 64 0.5", "move Alice 1 64 0.7 90 0", "velocity Bob 0.1 0.4 0",
                "packet Bob out PLUGIN_MESSAGE channel=minecraft:register data=minecraft:brand,wurst:hax,bungeecord:main");
        PlayerData bob = data("Bob");
        // The confirmation was answered about 30 ms after it was sent, which gives the lower
        // bound.
        assertTrue(bob.windowLatency >= 30, "windowLatency " + bob.windowLatency);
        // Bob's snapshot of Alice follows her last move, position and yaw included.
        EntitySnapshot alice = bob.getEntitySnapshot(server.player("Alice").getEntityId());
        assertEquals(1.0, alice.x, 1e-9);
        assertEquals(0.7, alice.z, 1e-9);
        assertEquals(90f, alice.yaw);
        assertEquals(0.4, bob.lastVelocity.getY());
        assertTrue(bob.hasRecentVelocity());
        // The printed packet no longer carries the wurst:hax entry, while the other two entries
        // pass.
        assertPrinted("[packet Bob] PLUGIN_MESSAGE channel=minecraft:register data=minecraft:brand,bungeecord:main");
    }

    @Test
    void serverPacketBookkeepingIgnoresUnknownAndForeignPackets() throws Exception {
        start("join Staff op", "join Bob", "join Alice", "join Vic perm alphaac.bypass");
        PlayerData bob = data("Bob");
        // Twenty-one ids are sent; the replies then answer id 1 and id 30, which was never sent.
        for (int id = 1; id <= 21; id++) add("packet Bob out WINDOW_CONFIRMATION windowId=0 actionId=" + id);
        add("packet Bob in WINDOW_CONFIRMATION windowId=0 actionId=1", "packet Bob in WINDOW_CONFIRMATION windowId=0 actionId=30");
        play();
        // Only 20 ids are kept, so the reply to the first is as unknown as one never sent.
        assertEquals(0L, bob.lastWindowConfirmTime);
        assertEquals(20, bob.pendingWindowIds.size());
        // The reply to id 21, which is still kept, removes it from the pending ids and stamps the
        // confirm time.
        run("packet Bob in WINDOW_CONFIRMATION windowId=0 actionId=21");
        assertEquals(19, bob.pendingWindowIds.size());
        assertTrue(bob.lastWindowConfirmTime > 0);

        // None of these packets may change Bob's data: entity 99 has no snapshot, the velocity is
        // Alice's, and Vic has the bypass permission. The two plugin messages show how channel
        // filtering treats REGISTER and other channels.
        run("packet Bob out ENTITY_RELATIVE_MOVE entityId=99 deltaX=1",
                "packet Bob out ENTITY_VELOCITY entityId=" + server.player("Alice").getEntityId() + " velocity=0,1,0",
                "velocity Vic 0 1 0",
                "packet Bob out PLUGIN_MESSAGE channel=REGISTER data=evil:a,REGISTER",
                "packet Bob out PLUGIN_MESSAGE channel=other data=evil:a");
        assertNull(bob.getEntitySnapshot(99));
        assertNull(bob.lastVelocity);
        assertNull(data("Vic").lastVelocity);
        // Under the REGISTER channel the evil:a entry is dropped; under other the data passes
        // unchanged.
        assertPrinted("[packet Bob] PLUGIN_MESSAGE channel=REGISTER data=REGISTER");
        assertPrinted("[packet Bob] PLUGIN_MESSAGE channel=other data=evil:a");
    }

    @Test
    void attacksBeyondReachAreReportedAsReach() throws Exception {
        start("join Staff op", "join Bob", "join Alice", "join Carl", "join Dan", "join Eve", "join Fay", "ping Eve 440",
                "teleport Alice 6.5 64 0.5", "teleport Carl 5 64 0.5", "ride Dan on",
                "teleport Eve 2.89 64 0.5", "teleport Fay 2.89 64 0.5");
        // Carl stands 1.5 blocks from Alice and must stay unreported.
        for (String p : new String[] {"Bob", "Carl", "Dan", "Eve", "Fay"}) add("attack " + p + " Alice");
        add("wait 60");
        play();
        assertPrinted(ALERT + "Bob failed Reach (reach=5.69)");
        // 3.30 is past 3.15 at 20 ms ping, and within 3.15 + 440 / 2200 at 440 ms.
        assertPrinted(ALERT + "Fay failed Reach (reach=3.30)");
        assertNotPrinted("Eve failed Reach");
        assertNotPrinted("Carl failed Reach");
        assertNotPrinted("Dan failed Reach"); // riding: CheatChecks.isCombatExempt
    }

    @Test
    void reachAfterAStepIsMeasuredFromTheEye() throws Exception {
        // Alice stands on a 3-block pillar, 2.86 from the eye and 3.9 from the feet.
        start("join Staff op", "join Bob", "join Carl", "join Dan", "join Alice", "join Eve",
                "setblock 3 64 0 STONE", "setblock 3 65 0 STONE", "setblock 3 66 0 STONE",
                "teleport Alice 3.3 67 0.5", "teleport Eve 6.5 64 0.5", "teleport Bob 0.4 64 0.5", "teleport Dan 0.4 64 0.5");
        // Dan makes the same step as Bob, then attacks Eve on flat ground, so the step alone does
        // not hide a long reach.
        add("move Bob 0.5 64 0.5", "attack Bob Alice", "attack Carl Alice", "move Dan 0.5 64 0.5", "attack Dan Eve", "wait 60");
        play();
        assertNotPrinted("Bob failed Reach");
        assertNotPrinted("Carl failed Reach");
        assertPrinted(ALERT + "Dan failed Reach (reach=5.69)");
    }

    @Test
    void attacksThroughAWallAreReportedAsGhostHand() throws Exception {
        // The stone at x 2 stands between Bob and Alice, while Carl at z 3 sees her past the wall.
        start("join Staff op", "join Bob", "join Alice", "join Carl", "teleport Alice 3.5 64 0.5", "teleport Carl 3.5 64 3",
                "setblock 2 64 0 STONE", "setblock 2 65 0 STONE");
        for (int i = 0; i < 4; i++) add("attack Bob Alice", "attack Carl Alice");
        add("wait 60");
        play();
        assertNotPrinted("failed GhostHand");
        // The fifth attack through the wall is the first to be reported.
        run("attack Bob Alice", "attack Carl Alice", "wait 60");
        assertPrinted(ALERT + "Bob failed GhostHand (attack-through-solid (target=PLAYER))");
        assertNotPrinted("Carl failed GhostHand");
    }

    @Test
    void ghostHandTrustsOnlyAFreshSnapshotAndSkipsHighPing() throws Exception {
        start("join Staff op", "join Bob", "join Alice", "join Dan", "ping Dan 400", "teleport Alice 3.5 64 0.5",
                "setblock 2 64 0 STONE", "setblock 2 65 0 STONE");
        int alice = server.player("Alice").getEntityId();
        // Bob's client is told that Alice stands in the open, at 0.5 64 3.5.
        run("packet Bob out ENTITY_TELEPORT entityId=" + alice + " position=0.5,64,3.5");
        // Bob attacks five times, one more than stayed unreported in the wall test, yet stays
        // clean because his fresh snapshot puts Alice in the open; Dan is skipped for his 400 ms
        // ping.
        for (int i = 0; i < 5; i++) add("attack Bob Alice", "attack Dan Alice");
        add("wait 60");
        play();
        assertNotPrinted("failed GhostHand");
        // Older than 5 s, the snapshot gives way to where the server has Alice: behind the wall.
        data("Bob").getEntitySnapshot(alice).timestamp -= 6000;
        for (int i = 0; i < 5; i++) add("attack Bob Alice");
        add("wait 60");
        play();
        assertPrinted(ALERT + "Bob failed GhostHand (attack-through-solid");
    }

    @Test
    void tooRegularAttackTimingIsReportedAsKillaura() throws Exception {
        start("join Staff op", "join Bob", "join Alice", "join Carl", "join Dan", "wait 2000");
        // Bob attacks every 100 ms; Carl at uneven offsets within each 100 ms.
        int[] offsets = {50, 10, 80, 20, 90, 40, 5, 70, 30, 95, 15, 60, 25, 85, 45, 75};
        int landed = 0;
        for (int offset : offsets) {
            data("Alice").lastHitMs = 0;
            // Each round takes offset plus 100 - offset, so Bob attacks every 100 ms, while Carl's
            // attacks fall at the uneven offsets.
            run("swing Bob", "attack Bob Alice", "wait " + offset, "swing Carl", "attack Carl Dan", "wait " + (100 - offset));
            if (data("Alice").lastHitMs != 0) landed++;
        }
        long flags = count(ALERT + "Bob failed Killaura (attack-timing)");
        assertTrue(flags > 0, String.join("\n", server.output()));
        // Every reported attack is cancelled, so landed hits plus reports add up to the 16 rounds.
        assertEquals(offsets.length - flags, landed, "each reported attack is cancelled");
        assertNotPrinted("Carl failed Killaura");
    }
}
