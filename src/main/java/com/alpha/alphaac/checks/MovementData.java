/*
 * Holds one player's movement, network and violation state. recordMove, called on each move, keeps
 * a 40-entry position history, air and ground runs, horizontal speed and rotation deltas.
 * recordMoveInterval and the click methods keep rolling 20-entry windows from which jitter,
 * network stability, clicks per second and variances are derived. Violation levels and buffers
 * live in two maps, each clamped at zero and reached under several sets of method names. The other
 * public fields are plain storage that the checks read and write themselves.
 */
package com.alpha.alphaac.checks;

import com.alpha.alphaac.Main;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * Movement and violation state of one player. Main's move handler, the packet listener and the
 * checks write it; PlayerData adds the rest of the player's state to the same object.
 */
public class MovementData {

    /**
     * Caps positionHistory and each list filled through addLast.
     */
    private static final int HISTORY_SIZE = 40;

    public final Main plugin;
    public final Player player;
    /**
     * The basis of getTimeSinceJoin. For players online when the plug-in is enabled, this is the
     * time the plug-in was enabled rather than their join time.
     */
    private final long createdAt = System.currentTimeMillis();

    // ── Violation levels and buffers ──────────────────────────────────────────
    private final Map<String, Double> levels = new ConcurrentHashMap<>();
    /**
     * Kept apart from the levels, with the same clamping at zero.
     */
    private final Map<String, Double> buffers = new ConcurrentHashMap<>();
    /**
     * Each entry holds type, weight and time; only the newest 50 are kept.
     */
    private final Deque<Object[]> violationHistory = new ArrayDeque<>();

    // ── Written by Main's move handler ────────────────────────────────────────
    public final Deque<PositionSample> positionHistory = new ArrayDeque<>();
    /**
     * Copied from airRun and groundRun on every move, so any other value written here lasts only
     * until the next move.
     */
    public int airTicks, groundTicks;
    // Run counts of air and ground moves; ElytraCheck's wipe of airTicks/groundTicks leaves them.
    private int airRun, groundRun;
    public double horizontalSpeed;
    public final List<Float> yawDeltas = new ArrayList<>();
    public final List<Float> pitchDeltas = new ArrayList<>();
    public final List<Float> aimSamples = new ArrayList<>();
    /**
     * Counts moves with any rotation; nothing here resets it.
     */
    public int rotationCount;
    public boolean rotationExempt;
    public boolean dead;
    /**
     * Fixed when the object is created.
     */
    public final boolean bedrock;
    public boolean exempt;
    public double speedMultiplier = 1.0;
    public long lastTeleportTime, lastHitMs, lastBoostMs, lastCombatTime;

    // ── Written per movement packet (packet listener, MovementPredictor.onFlying) ──
    public volatile int ping = -1;
    public boolean onGround;
    public int moveTicks;
    public double jitter;
    public double networkStability = 1.0;
    public float timerBalance;
    public int ticksSinceClick;
    public long lastFlyingTime, lastPacketTime, lastClickTime;
    public long lastVelocityTime;
    private final Deque<Long> moveIntervals = new ArrayDeque<>();
    private final Deque<Integer> pingSamples = new ArrayDeque<>();
    public final Deque<Integer> clickIntervals = new ArrayDeque<>();
    /**
     * A parallel list to clickIntervals, holding the swing time that ends each interval. Both are
     * trimmed together so getCps can pair their entries.
     */
    private final Deque<Long> clickIntervalEnds = new ArrayDeque<>();
    public boolean inventoryOpen, guiOpen, usingItem;
    /**
     * Set only when the GUI goes from closed to open.
     */
    private long guiOpenTime;

    // ── Plain fields that their checks write and read themselves ─────────────
    public long lastJumpTime, lastSneakTime, lastBedLeaveTime, lastPlaceTime, lastContainerClick;
    public int noClipCount;
    public boolean reachExempt;
    // Elytra
    public boolean elytraActive;
    public long elytraSinceMs, gateStartMs, riptideMs;
    public int flagCount, glideTicks, overSpeedVl, hoverVl;
    public double lastSpeed, glideDistance, descentDebt;
    public float lastYaw, lastPitch;
    public final List<Sample> samples = new ArrayList<>();
    // MovementPredictor
    public double lastVelocityX, lastVelocityY, lastVelocityZ;
    public boolean predictionInitialized;
    public long predictionResetTime;
    public int predictionCount;

    public MovementData(Main plugin, Player player) {
        this.plugin = plugin;
        this.player = player;
        // Floodgate gives bedrock players UUIDs whose most significant bits are 0.
        this.bedrock = player.getUniqueId().getMostSignificantBits() == 0L;
    }

    public static final class PositionSample {
        public final Location location;
        public final long time;

        public PositionSample(Location location, long time) {
            this.location = location;
            this.time = time;
        }
    }

    public static final class Sample {
        public final double hSpeed, deltaY;
        public final float pitch;
        public final long time;

        public Sample(double hSpeed, double deltaY, float pitch, long time) {
            this.hSpeed = hSpeed;
            this.deltaY = deltaY;
            this.pitch = pitch;
            this.time = time;
        }
    }

    // ── Violation levels: one store under three sets of names ─────────────────

    /** Adds to a level or buffer, never going below 0. */
    private static void add(Map<String, Double> store, String check, double amount) {
        // A missing key counts as 0, and the result is floored at 0. Example: a level of 1.5 plus
        // -2 gives 0, not -0.5. The key stays in the map with value 0.
        store.compute(check, (k, v) -> Math.max(0.0, (v == null ? 0.0 : v) + amount));
    }

    public final void addVl(String check, double amount) { add(levels, check, amount); }

    public final double getVl(String check) { return levels.getOrDefault(check, 0.0); }

    /**
     * A negative value is stored as 0.
     */
    public final void setVl(String check, double value) { levels.put(check, Math.max(0.0, value)); }

    public final void decayVl(String check, double amount) { addVl(check, -amount); }

    /**
     * These aliases all reach the same levels map, so addViolation("x", 1) followed by getVl("x")
     * returns 1.
     */
    public final void addViolation(String check, double amount) { addVl(check, amount); }
    public final double getViolation(String check) { return getVl(check); }
    public final void decayViolation(String check, double amount) { decayVl(check, amount); }

    public final void addViolations(String check, double amount) { addVl(check, amount); }
    public final double getViolations(String check) { return getVl(check); }
    public final void setViolations(String check, double value) { setVl(check, value); }
    public final void reduceViolations(String check, double amount) { decayVl(check, amount); }

    /** Reports the check through the plugin and sets its level to resetTo. */
    public final void handleViolation(String check, double resetTo) {
        // The message shows the level before the reset; a level of 7.26 prints as "vl=7.3".
        plugin.flag(player, check, String.format("vl=%.1f", getVl(check)), null);
        setVl(check, resetTo);
    }

    public final void recordViolation(String type, double weight, long time) {
        synchronized (violationHistory) {
            violationHistory.addLast(new Object[]{type, weight, time});
            if (violationHistory.size() > 50) violationHistory.removeFirst();
        }
    }

    // ── Buffers ────────────────────────────────────────────────────────────────

    public final void addBuffer(String check, double amount) { add(buffers, check, amount); }

    public final double getBuffer(String check) { return buffers.getOrDefault(check, 0.0); }

    public final void setBuffer(String check, double value) { buffers.put(check, Math.max(0.0, value)); }

    public final void reduceBuffer(String check, double amount) { addBuffer(check, -amount); }

    public final void increaseBuffer(String check, double amount) { addBuffer(check, amount); }
    public final void decreaseBuffer(String check, double amount) { reduceBuffer(check, amount); }
    public final void resetBuffer(String check, double value) { setBuffer(check, value); }

    /** Clears violation levels and buffers. */
    public void reset() {
        levels.clear();
        buffers.clear();
    }

    // ── Move handler ───────────────────────────────────────────────────────────

    /** Updates the per-move fields from a move of this player. */
    public final void recordMove(Location from, Location to, long now) {
        // The location is cloned, so the history does not share the event's Location object.
        positionHistory.addLast(new PositionSample(to.clone(), now));
        if (positionHistory.size() > HISTORY_SIZE) positionHistory.removeFirst();

        // Uses the server's on-ground state, not the onGround field set from packets.
        if (player.isOnGround()) {
            groundRun++;
            airRun = 0;
        } else {
            airRun++;
            groundRun = 0;
        }
        airTicks = airRun;
        groundTicks = groundRun;
        double dx = to.getX() - from.getX();
        double dz = to.getZ() - from.getZ();
        // Horizontal distance only; height is ignored. Example: dx 3 and dz 4 give 5.
        horizontalSpeed = Math.sqrt(dx * dx + dz * dz);

        float yawDelta = yawChange(from.getYaw(), to.getYaw());
        float pitchDelta = to.getPitch() - from.getPitch();
        // A move with no rotation adds nothing to the delta lists. aimSamples only take yaw
        // changes made within 2 s of the last combat time.
        if (yawDelta != 0f || pitchDelta != 0f) {
            rotationCount++;
            addLast(yawDeltas, yawDelta);
            addLast(pitchDeltas, pitchDelta);
            if (now - lastCombatTime <= 2000L) addLast(aimSamples, yawDelta);
        }

        rotationExempt = isRecentlyTeleported();
        dead = player.isDead();
        exempt = isExempt();
        speedMultiplier = MovementPredictor.getPotionMultiplier(player, org.bukkit.potion.PotionEffectType.SPEED, 0.2);
    }

    /** The change from one yaw to the other, wrapped to at most half a turn either way. */
    public static float yawChange(float fromYaw, float toYaw) {
        // Java's % keeps the sign of the dividend, so the value lies within ±360 before the wrap.
        // Example: yaw 350 to 10 gives -340, then 20; yaw 10 to 350 gives 340, then -20.
        float delta = (toYaw - fromYaw) % 360f;
        if (delta > 180f) delta -= 360f;
        else if (delta < -180f) delta += 360f;
        return delta;
    }

    private static void addLast(List<Float> list, float value) {
        list.add(value);
        // Removing index 0 drops the oldest entry.
        if (list.size() > HISTORY_SIZE) list.remove(0);
    }

    /** The recorded locations from about pingMs ago, oldest first; empty if none. */
    public final List<Location> getPastLocations(int pingMs) {
        long target = System.currentTimeMillis() - pingMs;
        List<Location> result = new ArrayList<>();
        for (PositionSample sample : positionHistory) {
            // Keeps samples within 100 ms either side of now minus ping. Example: with a ping of
            // 150, samples from 200 and 60 ms ago are kept (50 and 90 ms away from the target),
            // and one from 300 ms ago is dropped (150 ms away). The history is oldest first, so
            // the result is too.
            if (Math.abs(sample.time - target) <= 100L) result.add(sample.location);
        }
        return result;
    }

    public final double getSpeed() { return horizontalSpeed; }

    // ── Movement packets ───────────────────────────────────────────────────────

    /** Records one movement-packet interval and the ping at that time. */
    public final void recordMoveInterval(long interval) {
        moveIntervals.addLast(interval);
        if (moveIntervals.size() > 20) moveIntervals.removeFirst();
        moveTicks++;
        pingSamples.addLast(getPing());
        if (pingSamples.size() > 20) pingSamples.removeFirst();
        double mean = mean(pingSamples);
        // Jitter is the ping's standard deviation divided by its mean. Example: pings 100, 100,
        // 120 and 80 give a mean of 100, a variance of 200, a deviation of about 14.1, a jitter of
        // 0.141 and a stability of 0.859. A mean of 0 gives a jitter of 0.
        jitter = mean > 0 ? Math.sqrt(variance(pingSamples)) / mean : 0.0;
        networkStability = Math.max(0.0, 1.0 - jitter);
    }

    /** Standard deviation of the recent movement-packet intervals, in ms. */
    public final double getMovementVariance() {
        // The population deviation of up to 20 intervals; 0 when there are none.
        return Math.sqrt(variance(moveIntervals));
    }

    public final void tickState() {
        // Counted in 50 ms ticks, so 230 ms gives 4; before any click the value is
        // Integer.MAX_VALUE.
        ticksSinceClick = lastClickTime == 0L ? Integer.MAX_VALUE
                : (int) ((System.currentTimeMillis() - lastClickTime) / 50L);
    }

    public final void adjustTimer(float amount) { timerBalance += amount; }

    public final void addClickInterval(int interval) {
        clickIntervals.addLast(interval);
        // The packet listener sets lastClickTime to the swing that ends this interval first.
        clickIntervalEnds.addLast(lastClickTime);
        if (clickIntervals.size() > 20) {
            clickIntervals.removeFirst();
            clickIntervalEnds.removeFirst();
        }
    }

    /**
     * Swings in the last second: the last swing and both ends of each recorded click interval, each
     * swing counted once. A pause of a second or more records no interval, so the swings before it
     * are not taken for recent ones.
     */
    public final int getCps() {
        long now = System.currentTimeMillis();
        // Returns 0 when there has been no click, or when the last one was over a second ago.
        if (lastClickTime == 0L || now - lastClickTime > 1000L) return 0;
        java.util.Set<Long> swings = new java.util.HashSet<>();
        swings.add(lastClickTime);
        java.util.Iterator<Integer> intervals = clickIntervals.iterator();
        for (long end : clickIntervalEnds) {
            // The start of each interval is its end minus its length. Example: swings at now-900,
            // now-500 and now-100 give two intervals of 400; the set holds the three times once
            // each, so the result is 3.
            long start = end - intervals.next();
            if (now - end <= 1000L) swings.add(end);
            if (now - start <= 1000L) swings.add(start);
        }
        return swings.size();
    }

    /** Population variance of the recent click intervals. */
    public final double getClickVariance() {
        return variance(clickIntervals);
    }

    private static double mean(Collection<? extends Number> values) {
        // An empty collection gives 0.
        return values.stream().mapToDouble(Number::doubleValue).average().orElse(0);
    }

    /** Population variance; 0 for no values. */
    private static double variance(Collection<? extends Number> values) {
        double mean = mean(values);
        return values.stream().mapToDouble(v -> (v.doubleValue() - mean) * (v.doubleValue() - mean)).average().orElse(0);
    }

    public final void setUsingItem(boolean using) { usingItem = using; }

    public final void setInventoryOpen(boolean open) {
        // Calling it again with true keeps the first open time.
        if (open && !guiOpen) guiOpenTime = System.currentTimeMillis();
        inventoryOpen = open;
        guiOpen = open;
    }

    public final int getGuiOpenTicks() {
        // Counted in 50 ms ticks; 0 while closed.
        return guiOpen ? (int) ((System.currentTimeMillis() - guiOpenTime) / 50L) : 0;
    }

    public final void setLastVelocity(double x, double y, double z) {
        lastVelocityX = x;
        lastVelocityY = y;
        lastVelocityZ = z;
    }

    // ── Elytra ─────────────────────────────────────────────────────────────────

    public final void decayOverSpeed() {
        if (overSpeedVl > 0) overSpeedVl--;
    }

    public final void resetGlide() {
        glideDistance = 0.0;
        glideTicks = 0;
        descentDebt = 0.0;
    }

    // ── State ──────────────────────────────────────────────────────────────────

    /** The last measured ping round trip, else the player's own ping. */
    public final int getPing() { return ping >= 0 ? ping : player.getPing(); }

    public final long getTimeSinceJoin() { return System.currentTimeMillis() - createdAt; }

    public final long getTrackedMillis() { return getTimeSinceJoin(); }

    public final boolean isRecentlyTeleported() { return System.currentTimeMillis() - lastTeleportTime < 1000L; }

    public final boolean hasRecentVelocity() { return System.currentTimeMillis() - lastVelocityTime < 1500L; }

    public final int getAirTicks() { return airRun; }

    public final boolean isOnGround() { return onGround; }

    public final boolean isInWater() { return player.isInWater(); }

    public final boolean isInLiquid() {
        // Also true when the name of the block type at the player's location contains WATER or
        // LAVA.
        String type = player.getLocation().getBlock().getType().name();
        return player.isInWater() || type.contains("WATER") || type.contains("LAVA");
    }

    public final boolean isFlying() { return player.isFlying(); }

    public final boolean isSprinting() { return player.isSprinting(); }

    /** No movement packet for over 200 ms. */
    public final boolean isLagging() {
        // A lastFlyingTime of 0 means no packet yet, and that does not count as lagging.
        return lastFlyingTime != 0L && System.currentTimeMillis() - lastFlyingTime > 200L;
    }

    public final boolean isClientExempt() { return bedrock; }

    public final boolean isExempt() {
        GameMode mode = player.getGameMode();
        // Exempt when the player has the bypass permission, is in creative or spectator mode, or
        // is allowed to fly.
        return Main.isBypassed(player) || mode == GameMode.CREATIVE || mode == GameMode.SPECTATOR
                || player.getAllowFlight();
    }

    public final boolean hasSpecialState() {
        // True within 1 s of a teleport, within 1.5 s of velocity, while in a vehicle, gliding or
        // riptiding, or within 2 s of this object being created.
        return isRecentlyTeleported() || hasRecentVelocity() || player.isInsideVehicle()
                || player.isGliding() || player.isRiptiding() || getTimeSinceJoin() < 2000L;
    }
}
