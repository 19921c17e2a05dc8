/*
 * Records a player's movement once per tick into a ReplayData of ReplayFrame snapshots. The whole
 * object is written with Java serialization to "<name>_<millis>.arc" in a "replays" folder under
 * the plugin's data folder. activeRecordings allows one recording per player at a time. It also
 * acts as the stop switch: the repeating task saves and ends when the entry is gone, when the
 * player goes offline, or when more than 600 frames exist.
 */
package com.alpha.alphaac.checks;

import com.alpha.alphaac.Main;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

public final class ReplayRecorder {

    private final Main plugin;
    private final Map<UUID, ReplayData> activeRecordings = new ConcurrentHashMap<>();
    private final File replayDir;

    private ReplayRecorder(Main plugin) {
        this.plugin = plugin;
        // The replay folder and any missing parents are created once, when the recorder is
        // constructed.
        this.replayDir = new File(plugin.getDataFolder(), "replays");
        if (!this.replayDir.exists()) this.replayDir.mkdirs();
    }

    private void startRecording(Player player, String reason) {
        // A second start while recording returns without changing the stored reason.
        if (this.activeRecordings.containsKey(player.getUniqueId())) return;
        ReplayData data = new ReplayData(player.getUniqueId(), player.getName(), reason);
        this.activeRecordings.put(player.getUniqueId(), data);

        // Samples one frame per tick until the player leaves, recording stops, or 600 frames are exceeded
        Bukkit.getScheduler().runTaskTimerAsynchronously(this.plugin, task -> {
            // Stopping early still saves the frames captured so far.
            if (!player.isOnline() || !this.activeRecordings.containsKey(player.getUniqueId())) {
                task.cancel();
                this.saveReplay(data);
                this.activeRecordings.remove(player.getUniqueId());
                return;
            }
            ReplayFrame frame = new ReplayFrame(player.getLocation(), player.getVelocity(), player.isOnGround(), player.isSneaking(), player.isSprinting(), System.currentTimeMillis());
            data.addFrame(frame);
            // The task stops at 601 frames, about 30 seconds at the nominal 20 ticks per second.
            if (data.getFrames().size() > 600) {
                task.cancel();
                this.saveReplay(data);
                this.activeRecordings.remove(player.getUniqueId());
            }
        }, 0L, 1L);
    }

    private void saveReplay(ReplayData data) {
        // The timestamp suffix keeps repeated recordings of the same player in separate files.
        File file = new File(this.replayDir, data.getPlayerName() + "_" + System.currentTimeMillis() + ".arc");
        try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(file))) {
            oos.writeObject(data);
        }
        catch (IOException e) {
            this.plugin.getLogger().warning("Failed to save replay for " + data.getPlayerName());
        }
    }

    /**
     * Serializable so ObjectOutputStream can write it. Its UUID, String and list of ReplayFrame
     * fields are serializable as well.
     */
    public static final class ReplayData
    implements Serializable {
        private final UUID playerId;
        private final String playerName;
        private final String reason;
        private final List<ReplayFrame> frames = new ArrayList<>();

        public ReplayData(UUID playerId, String playerName, String reason) {
            this.playerId = playerId;
            this.playerName = playerName;
            this.reason = reason;
        }

        private void addFrame(ReplayFrame frame) {
            this.frames.add(frame);
        }

        private String getPlayerName() {
            return this.playerName;
        }

        private List<ReplayFrame> getFrames() {
            return this.frames;
        }
    }

    public static final class ReplayFrame
    implements Serializable {
        /**
         * Coordinates, rotation, velocity and flags are copied into primitives when the frame is
         * built. Later movement of the player does not change frames already recorded.
         */
        private double x;
        private double y;
        private double z;
        private float yaw;
        private float pitch;
        private double velocityX;
        private double velocityY;
        private double velocityZ;
        private boolean onGround;
        private boolean sneaking;
        private boolean sprinting;
        private long timestamp;

        public ReplayFrame(Location location, Vector velocity, boolean onGround, boolean sneaking, boolean sprinting, long timestamp) {
            this.x = location.getX();
            this.y = location.getY();
            this.z = location.getZ();
            this.yaw = location.getYaw();
            this.pitch = location.getPitch();
            this.velocityX = velocity.getX();
            this.velocityY = velocity.getY();
            this.velocityZ = velocity.getZ();
            this.onGround = onGround;
            this.sneaking = sneaking;
            this.sprinting = sprinting;
            this.timestamp = timestamp;
        }
    }
}
