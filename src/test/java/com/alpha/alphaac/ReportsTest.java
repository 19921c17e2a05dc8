package com.alpha.alphaac;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;

import org.bstats.charts.CustomChart;
import org.bukkit.Material;
import org.bukkit.scheduler.BukkitRunnable;
import org.junit.jupiter.api.Test;

class ReportsTest extends StandInTest {

    /** Four moves looking past straight up: InvalidPitch reports the player once. */
    private void cheatPitch(String name) {
        // Pitch 95 lies past the 90 degrees of straight up, and z grows by 0.1 each time (0.6 to
        // 0.9), so every line is a real move rather than a repeat of the last position.
        for (int i = 1; i <= 4; i++) run("move " + name + " 0.5 64 " + (0.5 + i * 0.1) + " 0 95");
    }

    @Test
    void flagAlertsStaffLogsCountsAndSkipsBypassedPlayers() throws Exception {
        // Staff receives alerts as op and Helper through the alphaac.alerts node, while Eve has
        // neither; Cheater holds alphaac.bypass, so nothing about Cheater is counted or sent.
        start("join Staff op", "join Helper perm alphaac.alerts", "join Bob", "join Eve",
                "join Cheater perm alphaac.bypass");
        cheatPitch("Bob");
        cheatPitch("Cheater");
        assertPrinted("[to Staff] AlphaAC » Bob failed InvalidPitch (vl=");
        assertPrinted("[to Helper] AlphaAC » Bob failed InvalidPitch (vl=");
        assertPrinted("[INFO] AlphaAC » Bob failed InvalidPitch (vl=");
        assertPrinted("[sound Staff] BLOCK_NOTE_BLOCK_PLING");
        assertNotPrinted("[to Eve]");
        assertNotPrinted("Cheater failed");
        assertEquals(0, data("Cheater").violations);
        assertEquals(1, data("Bob").violations);

        // A second report within the minute: the message and log, but no sound.
        run("move Bob 0.5 64 1.0 0 95", "move Bob 0.5 64 1.1 0 95");
        assertEquals(2, data("Bob").violations);
        // Three lines carry the x2 repeat mark of the second report: Staff's, Helper's and the
        // console log's.
        assertEquals(3, count(") x2"));
        // Sounds are limited per receiver, so each staff member still has only the first report's
        // sound.
        assertEquals(1, count("[sound Staff]"));
        assertEquals(1, count("[sound Helper]"));
        // Moves Staff's last-sound time back 60001 ms, one past the minute, so the next report
        // plays a sound for Staff only; Helper's stamp is still inside the minute.
        main().alertCooldowns.put(server.player("Staff").getUniqueId(), System.currentTimeMillis() - 60001);
        run("move Bob 0.5 64 1.2 0 95", "move Bob 0.5 64 1.3 0 95");
        assertEquals(2, count("[sound Staff]"));
        assertEquals(1, count("[sound Helper]"));
    }

    @Test
    void flagCancelsTheEventItReports() throws Exception {
        start("join Staff op", "join Bob");
        String[] blocks = {"0 64 0", "1 64 0", "0 64 -1", "1 64 -1", "-1 64 0", "0 63 -1"};
        for (String at : blocks) run("place Bob " + at + " GLASS");
        assertPrinted("[to Staff] AlphaAC » Bob failed Scaffold (rapid-place");
        // The fifth block has turned to glass, while the sixth leaves the stone in place, so only
        // the placement that was reported is cancelled.
        assertEquals(Material.GLASS, server.world().getBlockAt(-1, 64, 0).getType());
        assertEquals(Material.STONE, server.world().getBlockAt(0, 63, -1).getType());
    }

    @Test
    void pingIsTheMeasuredRoundTrip() throws Exception {
        start("join Staff op", "join Bob", "ping Bob 80", "wait 1200", "ping Bob 300",
                "packet Bob in PONG id=7", "cmd Staff alphaac info Bob");
        // The pattern accepts 80 to 99 ms, leaving room for timing above the 80 ms delay; by now
        // getPing would give 300, and the stray PONG with id 7 must not change the measured value.
        assertTrue(server.output().stream().anyMatch(l -> l.matches("\\[to Staff] Ping: (8\\d|9\\d)ms")),
                String.join("\n", server.output()));
    }

    @Test
    void statisticsReportOutliersAndStronglyCorrelatedMetricsOnlyWhenEnabled() throws Exception {
        start("join Staff op", "join Bob", "join Eve", "join Hal");
        // The config as written has statistics off, so even Bob's correlated moves report nothing.
        moveCorrelated();
        assertNotPrinted("StatisticalAnomaly");

        Path config = dir.resolve("plugins/AlphaAC/config.yml");
        // The switch works by replacing exact text, so the generated config must contain this
        // two-line form; otherwise nothing changes and the later asserts fail.
        Files.writeString(config, Files.readString(config).replace("statistics:\n  enabled: false",
                "statistics:\n  enabled: true"));
        run("cmd Staff alphaac reload");
        // Eve walks and turns unevenly, her speed, yaw change and pitch change uncorrelated.
        double x = 0.5;
        float yaw = 0, pitch = 0;
        for (int i = 1; i <= 20; i++) {
            // Signs alternate and the step sizes cycle with different periods (3 for x, 4 for yaw,
            // 5 for pitch), so speed, yaw change and pitch change do not rise together.
            int sign = i % 2 == 0 ? 1 : -1;
            x += 0.15 + 0.05 * (i % 3);
            yaw += sign * (6 + 2 * (i % 4));
            pitch += sign * (5 + i % 5);
            run("move Eve " + x + " 64 0.5 " + yaw + " " + pitch + " ground");
        }
        assertNotPrinted("StatisticalAnomaly");
        // Bob turns on from yaw 175, so his turns pass 180, where the server wraps the stored yaw.
        run("teleport Bob " + server.player("Bob").getLocation().getX() + " 64 0.5 175 -2");
        moveCorrelated();
        // The reported 1.00 needs the yaw deltas taken across the wrap; raw stored yaws would jump
        // by about 360 degrees there.
        assertPrinted("[to Staff] AlphaAC » Bob failed StatisticalAnomaly (Suspicious correlation between yaw and speed (1.00))");

        // Hal stands still and turns by one degree every hundred moves: 26 outliers.
        for (int i = 0; i <= 2530; i++) run("move Hal 0.5 64 0.5 " + (i < 30 ? 0 : (i - 30) / 100 + 1) + " 0");
        assertPrinted("[to Staff] AlphaAC » Hal failed StatisticalAnomaly (Anomaly in yaw (z=1000.00))");
    }

    /** Ten moves whose speed, yaw change and pitch change rise and fall together. */
    private void moveCorrelated() {
        // From the second move on, this cycle's absolute pitch change is 3 on odd moves and 1 on
        // even ones, in step with the yaw change.
        float[] pitches = {1, -2, -1, 2};
        double x = server.player("Bob").getLocation().getX();
        float yaw = server.player("Bob").getLocation().getYaw();
        for (int i = 0; i < 10; i++) {
            // Steps alternate between 1 and 3: x grows by 0.1 or 0.3 and yaw by 1 or 3 degrees, so
            // speed and yaw change correlate exactly.
            int step = i % 2 == 0 ? 1 : 3;
            x += step * 0.1;
            yaw += step;
            run("move Bob " + x + " 64 0.5 " + yaw + " " + pitches[i % 4] + " ground");
        }
    }

    @Test
    void metricsChartsAreRegisteredAndFedByFlags() throws Exception {
        start("join Staff op", "join Bob");
        Map<String, String> before = charts();
        assertEquals("[bedrock_support, flags_per_check, most_flagged_category, total_flags]", before.keySet().toString());
        // Before any flag, the total chart has nothing to send and yields no JSON.
        assertNull(before.get("total_flags"));
        cheatPitch("Bob");
        Map<String, String> after = charts();
        assertEquals("{\"chartId\":\"total_flags\",\"data\":{\"value\":1}}", after.get("total_flags"));
        assertEquals("{\"chartId\":\"flags_per_check\",\"data\":{\"values\":{\"InvalidPitch\":1}}}",
                after.get("flags_per_check"));
    }

    /** Each bStats chart's data as it would be sent, by chart id. */
    private Map<String, String> charts() throws Exception {
        // Goes from Main's metricsReporter to its bStats Metrics, then to the metricsBase, whose
        // customCharts list holds the registered charts.
        Object metrics = field(field(main(), "metricsReporter"), "metrics");
        Map<String, String> data = new TreeMap<>();
        for (Object chart : (Iterable<?>) field(field(metrics, "metricsBase"), "customCharts")) {
            // Any error while building a chart fails the test through the AssertionError.
            Object json = ((CustomChart) chart).getRequestJsonObject((m, e) -> { throw new AssertionError(m, e); }, true);
            // chartId is declared on CustomChart, not on the concrete chart class, so it is read
            // through the three-argument form.
            data.put((String) field(chart, CustomChart.class, "chartId"), json == null ? null : json.toString());
        }
        return data;
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField searches only the runtime class itself, so a field inherited from a
        // superclass needs the other overload.
        return field(owner, owner.getClass(), name);
    }

    private static Object field(Object owner, Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    @Test
    void tpsIsMeasuredEveryTickAndElytraSkipsWhileTheServerLags() throws Exception {
        start("join Staff op", "join Bob", "equip Bob chest ELYTRA", "teleport Bob 0.5 80 0.5", "glide Bob on",
                "move Bob 0.5 80 1 air", "move Bob 0.5 80 1.5 air");
        // Past Elytra's 4 s warm-up with the lag below. The ping tracker pings at ticks 20, 40, 60…:
        // lagging between two pings keeps the measured ping at 20 ms.
        while (server.currentTick() < 61) server.waitMillis(10);
        assertEquals(20.0, main().tpsMonitor.tps, 1.0);
        // Twelve ticks of 150 ms each: the server falls behind, skips ahead and runs on.
        new BukkitRunnable() {
            private int slowTicks;

            @Override
            public void run() {
                // The twelfth run cancels the task and still sleeps, so exactly twelve ticks are
                // slowed.
                if (++slowTicks == 12) cancel();
                try {
                    Thread.sleep(150);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }.runTaskTimer(main(), 1L, 1L);
        waitForTps(t -> t < 15.0);
        // Six 5-block steps (z from 6 to 31) while tps is under 15; Elytra must skip them.
        for (int z = 6; z <= 31; z += 5) run("move Bob 0.5 80 " + z + " air");
        assertNotPrinted("failed Elytra");

        waitForTps(t -> t >= 16.5);
        // Four more 5-block steps once tps is back at 16.5 or above; each exceeds the 3.00
        // maximum, and the fourth reaches vl=4.
        for (int z = 36; z <= 51; z += 5) run("move Bob 0.5 80 " + z + " air");
        assertPrinted("[to Staff] AlphaAC » Bob failed Elytra (over-speed (speed=5.00, max=3.00, vl=4))");
    }

    private void waitForTps(java.util.function.DoublePredicate wanted) {
        // Polls at most 40 times, 50 ms apart (about two seconds), then asserts with the last tps
        // in the failure message.
        for (int i = 0; i < 40 && !wanted.test(main().tpsMonitor.tps); i++) server.waitMillis(50);
        assertTrue(wanted.test(main().tpsMonitor.tps), "tps " + main().tpsMonitor.tps);
    }
}
