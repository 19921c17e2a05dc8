package com.alpha.alphaac.checks;

import com.alpha.alphaac.Main;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.util.Vector;

/**
 * GhostHand — Detects interaction hacks such as ghost hand (interact through walls)
 * and block reach manipulation.
 */
public final class InteractCheck implements Listener {

    private final Main plugin;

    /**
     * Vanilla block reach in survival mode.
     */
    private static final double BASE_REACH = 4.5;

    /**
     * Keyed by player UUID; an entry stays until removeState is called.
     */
    private final Map<UUID, InteractState> states = new ConcurrentHashMap<>();

    public InteractCheck(Main plugin) {
        this.plugin = plugin;
    }

    // ===== Interact State =====

    static final class InteractState {
        /**
         * Interact-through-solid detections.
         */
        int ghostStrikes = 0;
        /**
         * Block-reach violations.
         */
        int reachStrikes = 0;

        private void incrementGhost() {
            ghostStrikes++;
        }

        private int getGhost() {
            return ghostStrikes;
        }

        private void decrementGhost() {
            // Counters never go below zero.
            if (ghostStrikes > 0) ghostStrikes--;
        }

        private void incrementReach() {
            reachStrikes++;
        }

        private int getReach() {
            return reachStrikes;
        }

        private void decrementReach() {
            if (reachStrikes > 0) reachStrikes--;
        }
    }

    // ===== Event Handlers =====

    @EventHandler
    public final void onPlayerInteract(PlayerInteractEvent event) {
        if (!plugin.enabled) return;
        if (!plugin.isCheckEnabled("misc", "interact")) return;

        Player player = event.getPlayer();

        if (player.getGameMode() != GameMode.SURVIVAL) return;

        PlayerData data = plugin.getPlayerData(player);
        if (data == null) return;

        // Skip mounted players.
        if (player.getVehicle() != null) return;

        // Skip players in liquid.
        if (data.isInLiquid()) return;

        // Skip while joining.
        if (data.getTimeSinceJoin() < 1000L) return;

        Block clickedBlock = event.getClickedBlock();
        BlockFace blockFace = event.getBlockFace();

        if (clickedBlock == null || blockFace == null) return;

        Location eyeLoc = player.getEyeLocation();
        Location targetCenter = clickedBlock.getLocation().add(0.5, 0.5, 0.5);

        double distance = eyeLoc.distance(targetCenter);

        // --- Ghost Hand (interact through solid blocks) ---
        // Only for interactions at a distance of 1.5 blocks or more.
        if (distance >= 1.5) {

            // Skip players with ping above 300.
            int ping = data.getPing();
            // A high-ping player leaves the whole method here, before any state is created or
            // changed.
            if (ping > 300) return;

            InteractState state = states.computeIfAbsent(player.getUniqueId(), k -> new InteractState());

            boolean throughSolid = !isLineOfSightClear(player, clickedBlock);

            if (throughSolid) {
                Block targetBlock = clickedBlock.getRelative(blockFace);
                // The block on the clicked face must also be solid and not in the transparent
                // list; a click whose face has open space in front of it adds no strike.
                if (targetBlock.getType().isSolid() && !isTransparent(targetBlock.getType())) {
                    state.incrementGhost();

                    // Flags on the fifth strike, then drops to four, so each further strike flags
                    // again; this is the only place the ghost counter goes down.
                    if (state.getGhost() >= 5) {
                        plugin.flag(player, "GhostHand",
                                String.format("interact-through-solid (block=%s, face=%s)",
                                        clickedBlock.getType(), targetBlock.getType()),
                                null);
                        state.decrementGhost();
                    }
                }
            }

            // --- Block Reach Manipulation ---
            double maxReach = BASE_REACH
                    + (ping > 150 ? 0.3 : 0)
                    + (ping > 250 ? 0.3 : 0);

            // The allowance above maxReach is 0.5. For example, ping 200 gives 4.5 + 0.3 = 4.8, so
            // distances above 5.3 add a strike.
            if (distance > maxReach + 0.5) {
                state.incrementReach();
                // Two strikes flag, then the count drops to one, so another over-reach flags
                // again, while a click within reach removes one.
                if (state.getReach() >= 2) {
                    plugin.flag(player, "InteractReach",
                            String.format("block-reach (distance=%.2f, max=%.2f)", distance, maxReach),
                            null);
                    state.decrementReach();
                    return;
                }
            } else {
                state.decrementReach();
            }

        }
    }

    /**
     * An attack on an entity goes through the same through-solid test as a block interaction,
     * from the eye to the target's location.
     */
    public final void handleAttack(Player player, org.bukkit.entity.Entity target, Location location) {
        if (!plugin.enabled || location == null) return;
        if (!plugin.isCheckEnabled("misc", "interact")) return;
        if (player.getGameMode() != GameMode.SURVIVAL) return;

        PlayerData data = plugin.getPlayerData(player);
        if (data == null || data.getPing() > 300) return;
        if (player.getEyeLocation().distance(location) < 1.5) return;

        InteractState state = states.computeIfAbsent(player.getUniqueId(), k -> new InteractState());
        if (!isLineOfSightClear(player, location.getBlock())) {
            state.incrementGhost();
            if (state.getGhost() >= 5) {
                plugin.flag(player, "GhostHand",
                        String.format("attack-through-solid (target=%s)", target.getType()),
                        null);
                state.decrementGhost();
            }
        }
    }

    // ===== Utility Methods =====

    /**
     * Checks if there is a clear line of sight between the player's eye and the target block center.
     * Uses a ray-trace through blocks between.
     */
    private static boolean isLineOfSightClear(Player player, Block target) {
        Location eye = player.getEyeLocation();
        Location targetLoc = target.getLocation().add(0.5, 0.5, 0.5);

        Vector direction = targetLoc.toVector().subtract(eye.toVector()).normalize();
        double targetDistance = eye.distance(targetLoc);

        try {
            // Walks from the eye toward the block centre for ceil(distance) blocks; for example,
            // 4.2 gives 5.
            org.bukkit.util.BlockIterator iterator = new org.bukkit.util.BlockIterator(player.getWorld(),
                    eye.toVector(), direction, 0, (int) Math.ceil(targetDistance));

            while (iterator.hasNext()) {
                Block block = iterator.next();

                // If we reach the target block, line of sight is clear up to it.
                if (block.equals(target)) return true;

                // If we hit a solid block before reaching the target, there is no line of sight.
                if (block.getType().isSolid() && !isTransparent(block.getType())) {
                    return false;
                }
            }
        } catch (IllegalStateException e) {
            // Iteration failed — consider line of sight clear.
            return true;
        }

        // Iterator exhausted without reaching the target — consider line of sight clear.
        return true;
    }

    /**
     * Returns true for blocks that do not block vanilla interaction raycast:
     * glass, doors, trapdoors, fences, slabs, leaves, plants, signs, etc.
     */
    private static boolean isTransparent(org.bukkit.Material type) {
        // Matching by name substring covers every colour and wood variant without listing each
        // constant.
        if (type == org.bukkit.Material.AIR
                || type == org.bukkit.Material.WATER
                || type == org.bukkit.Material.LAVA) {
            return true;
        }

        if (type == org.bukkit.Material.GLASS || type.name().contains("GLASS")) return true;
        if (type.name().contains("FENCE") || type.name().contains("SLAB")) return true;
        if (type.name().contains("LEAVES")) return true;
        if (type.name().contains("TRAPDOOR") || type.name().contains("DOOR")) return true;
        // A grass block is a full solid cube, not a plant.
        if (type != org.bukkit.Material.GRASS_BLOCK
                && (type.name().contains("GRASS") || type.name().contains("TALL_GRASS"))) return true;
        if (type == org.bukkit.Material.FERN || type == org.bukkit.Material.LARGE_FERN) return true;
        if (type.name().contains("FLOWER")) return true;
        if (type.name().contains("SAPLING")) return true;
        if (type == org.bukkit.Material.SNOW || type.name().contains("CARPET")) return true;
        if (type.name().contains("SIGN")) return true;
        if (type.name().contains("BANNER")) return true;
        if (type.name().contains("HEAD") || type.name().contains("SKULL")) return true;

        return false;
    }

    @EventHandler
    public final void onPlayerQuit(PlayerQuitEvent event) {
        removeState(event.getPlayer().getUniqueId());
    }

    private void removeState(UUID uuid) {
        states.remove(uuid);
    }
}
