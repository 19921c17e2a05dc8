package com.alpha.alphaac.checks;

import com.alpha.alphaac.Main;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

/**
 * Everything AlphaAC keeps about one online player: the movement state of MovementData plus
 * reports, staff state and what the packet listener tracks.
 */
public final class PlayerData extends MovementData {

    // ── Reports and staff state ──────────────────────────────────────────────
    public int violations;
    public int punishments;
    public final String clientBrand;
    public String clientVersion;
    public Player spectateTarget;
    public Location spectateOrigin;
    public GameMode originalGameMode;

    // ── Packet listener ──────────────────────────────────────────────────────
    public boolean armSwinging;
    public long lastArmSwingTime, lastDigTime, lastUseItemTime, lastDiggingTime, lastDigStartTime, lastHeldItemTime;
    public long lastAttackTime;
    public int lastAttackedEntityId = -1;
    public long flyingPacketCount;
    public Location digStartLocation;
    public final List<Long> attackTimes = new ArrayList<>();

    // Window confirmations
    public final Queue<Integer> pendingWindowIds = new ConcurrentLinkedQueue<>();
    public int windowLatency, lastWindowId;
    public long windowSentTime, lastWindowConfirmTime;

    // Entities as the client sees them, and velocity sent to this player
    public final Map<Integer, EntitySnapshot> entitySnapshots = new ConcurrentHashMap<>();
    public final Queue<Vector> recentVelocities = new ConcurrentLinkedQueue<>();
    public Vector lastVelocity;
    public double lastSpeedMultiplier = 1.0;

    public PlayerData(Main plugin, Player player) {
        super(plugin, player);
        String brand = player.getClientBrandName();
        this.clientBrand = brand != null ? brand : "Vanilla";
    }

    /** Clears violation levels, buffers and the violation count. */
    @Override
    public void reset() {
        super.reset();
        violations = 0;
    }

    public EntitySnapshot getEntitySnapshot(int id) {
        return entitySnapshots.get(id);
    }

    public void putEntitySnapshot(int id, EntitySnapshot snapshot) {
        entitySnapshots.put(id, snapshot);
    }

    /** Creates or moves the snapshot of an entity and stamps it with the current time. */
    public void updateEntitySnapshot(int id, double x, double y, double z, float yaw, float pitch) {
        EntitySnapshot snapshot = entitySnapshots.computeIfAbsent(id, k -> new EntitySnapshot(id, x, y, z, yaw, pitch));
        snapshot.x = x;
        snapshot.y = y;
        snapshot.z = z;
        snapshot.yaw = yaw;
        snapshot.pitch = pitch;
        snapshot.timestamp = System.currentTimeMillis();
    }

    /** Degrees between the look and the last attacked entity's snapshot; 0 without one. */
    public double getAimDeviation() {
        EntitySnapshot target = entitySnapshots.get(lastAttackedEntityId);
        if (target == null) return 0.0;
        Location eye = player.getEyeLocation();
        Vector toTarget = new Vector(target.x - eye.getX(), target.y + 0.9 - eye.getY(), target.z - eye.getZ());
        if (toTarget.length() == 0.0) return 0.0;
        double cos = toTarget.normalize().dot(eye.getDirection().normalize());
        return Math.toDegrees(Math.acos(Math.max(-1.0, Math.min(1.0, cos))));
    }
}
