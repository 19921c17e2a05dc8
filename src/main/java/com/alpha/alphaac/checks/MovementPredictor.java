/*
 * Estimates how far a player may legitimately move or reach, and reports attacks made from too far
 * away. onFlying only passes the gap between movement packets to PlayerData. onAttack finds the
 * last attacked entity and measures the distance from the attacker's eye to that entity's box,
 * using position histories looked up with the attacker's ping. It flags Reach when the closest
 * distance exceeds 3.15 plus a ping allowance. A one-tick model of friction, input, potions,
 * surfaces and gravity scores an observed move against a simulated one, then stores the observed
 * move in MovementData.
 */
package com.alpha.alphaac.checks;

import com.alpha.alphaac.Main;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Slime;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

/**
 * Holds no per-player state itself; every per-player value lives in the PlayerData and
 * MovementData objects passed in.
 */
public final class MovementPredictor {

    public final Main plugin;

    public MovementPredictor(Main plugin) {
        this.plugin = plugin;
    }

    /**
     * Movement-packet bookkeeping: the interval since the previous packet, the move count and the
     * network stability. It reports nothing.
     */
    public final void onFlying(Player player, PlayerData data, long now, long lastFly) {
        data.recordMoveInterval(now - lastFly);
    }

    /** Flags an attack on the last attacked entity from beyond reach. */
    public final void onAttack(Player player, PlayerData data, long now, long lastPacketTime) {
        // Returns without measuring or flagging when isCheckEnabled reports the combat reach check
        // as off.
        if (!plugin.isCheckEnabled("combat", "reach")) return;
        // The packet listener runs CombatHandler, which sets reachExempt, only for players without
        // special state, so a rider's attack would be measured with a stale value.
        data.reachExempt = CheatChecks.isCombatExempt(player);
        // Scans every entity in the attacker's world for the one whose id equals
        // lastAttackedEntityId; if none matches, the loop ends and nothing is flagged. Only
        // players get MovementData here, so every other target is measured at its current
        // location.
        for (Entity target : player.getWorld().getEntities()) {
            if (target.getEntityId() != data.lastAttackedEntityId) continue;
            MovementData targetData = target instanceof Player ? plugin.getData((Player) target) : null;
            // The reported figure is recomputed by getReachDistance from the same inputs, so the
            // logged value is the minimum distance that failed the limit.
            if (exceedsReach(player, target, data, targetData)) {
                plugin.flag(player, "Reach", String.format("reach=%.2f",
                        getReachDistance(player, target, data, targetData)), null);
            }
            // Stops at the first match, since entity ids are unique on a server.
            return;
        }
    }

    /**
     * Returns how far the observed move from "from" to "to" exceeds a one-tick simulation,
     * combining horizontal and vertical excess as a Euclidean length, plus 0.15 if the straight
     * path crosses a solid block; 0 means within tolerance.
     */
    private double simulateMoveError(Player player, Location from, Location to, MovementData md) {
        if (!md.predictionInitialized) {
            md.setLastVelocity(0, 0, 0);
            md.predictionResetTime = System.currentTimeMillis();
            return 0.0;
        }
        // Moves that start or end on slabs, stairs, carpets, paths or farmland score 0, because
        // their partial heights cause vertical steps the model does not simulate.
        if (isOnStepBlock(from) || isOnStepBlock(to)) return 0.0;

        double dx = to.getX() - from.getX();
        double dy = to.getY() - from.getY();
        double dz = to.getZ() - from.getZ();

        double actualHorizontalDist = Math.sqrt(dx * dx + dz * dz);
        double friction = getGroundFriction(from);
        double horizontalPrev = Math.sqrt(md.lastVelocityX * md.lastVelocityX + md.lastVelocityZ * md.lastVelocityZ);
        // In the air, drag is 0.91 and input is 0.02. On the ground, drag is friction*0.91 and
        // input is 0.1*(0.6/friction*0.91)^3; with friction 0.6 these give 0.546 and 0.1*0.91^3 ≈
        // 0.0754.
        double speedFactor = 0.91;
        double movementFactor = 0.02;
        if (md.isOnGround()) {
            speedFactor = friction * 0.91;
            movementFactor = 0.1 * Math.pow(0.6 / friction * 0.91, 3);
        }
        // Sprinting raises the input by 30% (0.0754 becomes about 0.098); sneaking cuts it to 30%.
        if (player.isSprinting()) movementFactor *= 1.3;
        if (player.isSneaking()) movementFactor *= 0.3;
        double potionMul = getPotionMultiplier(player, PotionEffectType.SPEED, 0.2);
        movementFactor *= potionMul;

        double slownessMul = getPotionMultiplier(player, PotionEffectType.SLOWNESS, -0.15);
        if (slownessMul < 1.0) {
            movementFactor *= slownessMul;
        }
        // Predicted distance is the previous horizontal speed decayed by drag plus one tick of
        // input. It is then scaled by walk speed over the default 0.2, so a walk speed of 0.4
        // doubles it.
        double simulatedHorizontalDist = horizontalPrev * speedFactor + movementFactor;
        float walkSpeed = player.getWalkSpeed();
        if (walkSpeed != 0.2f) {
            simulatedHorizontalDist *= (walkSpeed / 0.2f);
        }
        // Surface factors come from the block directly under the from location. A material whose
        // name contains ICE multiplies by 2.6, blue ice by 3.2, and soul sand or soul soil by the
        // Soul Speed factor. Water then scales the result by 0.8.
        Block blockBelow = from.getWorld().getBlockAt(from.getBlockX(), from.getBlockY() - 1, from.getBlockZ());
        Material belowMat = blockBelow.getType();
        String belowType = belowMat.name();
        if (belowType.contains("ICE")) {
            if (belowMat == Material.BLUE_ICE) {
                simulatedHorizontalDist *= 3.20;
            } else {
                simulatedHorizontalDist *= 2.60;
            }
        }
        if (belowMat == Material.SOUL_SAND || belowMat == Material.SOUL_SOIL) {
            double soulSpeedMul = getSoulSpeedMultiplier(player);
            if (soulSpeedMul > 1.0) {
                simulatedHorizontalDist *= soulSpeedMul;
            }
        }
        if (player.isInWater()) {
            simulatedHorizontalDist *= 0.8;
        }
        // Tolerance starts at 0.03 and grows by 0.002 per ping unit above 30; ping 80 gives 0.13.
        // It grows by 0.05 when TPS is under 19, by 0.04 during the first 5 move ticks, and by up
        // to 0.1 as networkStability falls from 1 to 0.
        double predictionSpeedTolerance = 0.03 + Math.max(0.0, (md.getPing() - 30) * 0.002);
        if (plugin.tpsMonitor != null && plugin.tpsMonitor.tps < 19.0) {
            predictionSpeedTolerance += 0.05;
        }
        if (md.moveTicks < 5) {
            predictionSpeedTolerance += 0.04;
        }
        predictionSpeedTolerance += (1.0 - md.networkStability) * 0.1;
        // Horizontal error counts only one way: moving slower than predicted never adds to it,
        // only the excess over prediction plus tolerance.
        double horizontalError = Math.max(0, actualHorizontalDist - simulatedHorizontalDist - predictionSpeedTolerance);
        // On the ground, a rise above 0.2 is taken as the start of a jump and becomes the prior
        // motion. Otherwise the stored vertical velocity is used, and vertical error counts a
        // deviation in either direction.
        double verticalPrev = md.isOnGround() ? (dy > 0.2 ? dy : md.lastVelocityY) : md.lastVelocityY;
        double simulatedVerticalDist = getNextVerticalVelocity(verticalPrev, md, player);
        double verticalError = Math.abs(dy - simulatedVerticalDist) - predictionSpeedTolerance;
        if (verticalError < 0) verticalError = 0;
        double totalError = Math.sqrt(horizontalError * horizontalError + verticalError * verticalError);
        World world = player.getWorld();
        boolean isSneaking = player.isSneaking();
        boolean isSwimming = player.isSwimming();
        // A blocked straight line adds a flat 0.15 to the error and does not fail the move by
        // itself.
        boolean pathClear = isPathClear(world, from, to, isSneaking, isSwimming);
        if (!pathClear) {
            totalError += 0.15;
        }
        // The next prediction starts from the observed move, not the simulated one. It is stored
        // raw, since the next prediction scales it by speedFactor itself.
        md.setLastVelocity(dx, dy, dz);
        md.predictionCount++;
        return totalError;
    }

    /**
     * Returns the predicted horizontal distance for one tick with the same drag, input, potion,
     * walk speed and surface factors as simulateMoveError, with no tolerance applied.
     */
    private static double getMaxSpeed(MovementData md, Player player, double friction, Location from) {
        double horizontalPrev = Math.sqrt(md.lastVelocityX * md.lastVelocityX + md.lastVelocityZ * md.lastVelocityZ);
        double speedFactor = 0.91;
        double movementFactor = 0.02;
        if (md.isOnGround()) {
            speedFactor = friction * 0.91;
            movementFactor = 0.1 * Math.pow(0.6 / friction * 0.91, 3);
        }
        if (player.isSprinting()) movementFactor *= 1.3;
        if (player.isSneaking()) movementFactor *= 0.3;
        double potionMul = getPotionMultiplier(player, PotionEffectType.SPEED, 0.2);
        movementFactor *= potionMul;
        double slownessMul = getPotionMultiplier(player, PotionEffectType.SLOWNESS, -0.15);
        if (slownessMul < 1.0) movementFactor *= slownessMul;

        double simulatedHorizontalDist = horizontalPrev * speedFactor + movementFactor;
        float walkSpeed = player.getWalkSpeed();
        if (walkSpeed != 0.2f) {
            simulatedHorizontalDist *= (walkSpeed / 0.2f);
        }
        Block blockBelow = from.getWorld().getBlockAt(from.getBlockX(), from.getBlockY() - 1, from.getBlockZ());
        Material belowMat = blockBelow.getType();
        String belowType = belowMat.name();
        if (belowType.contains("ICE")) {
            if (belowMat == Material.BLUE_ICE) {
                simulatedHorizontalDist *= 3.20;
            } else {
                simulatedHorizontalDist *= 2.60;
            }
        }
        if (belowMat == Material.SOUL_SAND || belowMat == Material.SOUL_SOIL) {
            double soulSpeedMul = getSoulSpeedMultiplier(player);
            if (soulSpeedMul > 1.0) simulatedHorizontalDist *= soulSpeedMul;
        }
        if (player.isInWater()) simulatedHorizontalDist *= 0.8;

        return simulatedHorizontalDist;
    }

    /**
     * Soul Speed III gives 1 + 3*0.105 = 1.315; no boots, no enchantment or a failed lookup give
     * 1.0.
     */
    public static double getSoulSpeedMultiplier(Player player) {
        try {
            // Looked up by reflection; if that fails, 1.0 is returned. Soul Speed is an enchantment on
            // the boots, not a potion effect.
            Object soulSpeedObj = Enchantment.class.getField("SOUL_SPEED").get(null);
            if (soulSpeedObj instanceof Enchantment) {
                Enchantment soulSpeed = (Enchantment) soulSpeedObj;
                ItemStack boots = player.getInventory().getBoots();
                int level = boots == null ? 0 : boots.getEnchantmentLevel(soulSpeed);
                if (level > 0) {
                    return 1.0 + (level * 0.105);
                }
            }
        } catch (Exception ignored) {
        }
        return 1.0;
    }

    /**
     * Samples the straight segment between the two locations about every half block. At each
     * sample it checks a column tall enough for the pose: 0.6 when swimming, 1.5 when sneaking,
     * else 1.8. Moves shorter than 0.01 count as clear.
     */
    private static boolean isPathClear(World world, Location from, Location to, boolean isSneaking, boolean isSwimming) {
        double playerHeight = isSwimming ? 0.6 : isSneaking ? 1.5 : 1.8;
        double deltaX = to.getX() - from.getX();
        double deltaY = to.getY() - from.getY();
        double deltaZ = to.getZ() - from.getZ();
        double pathLength = Math.sqrt(deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ);
        if (pathLength < 0.01) return true;
        // A 0.7-block move gives ceil(1.4) = 2 intervals, so t = 0, 0.5 and 1 are tested; because
        // samples is at least 1 here, both endpoints are included.
        int samples = (int) Math.ceil(pathLength * 2.0);
        for (int i = 0; i <= samples; i++) {
            double t = i / (double) samples;
            double sampleX = from.getX() + deltaX * t;
            double sampleY = from.getY() + deltaY * t;
            double sampleZ = from.getZ() + deltaZ * t;
            int blockX = (int) Math.floor(sampleX);
            int blockY = (int) Math.floor(sampleY);
            int blockZ = (int) Math.floor(sampleZ);
            if (!isColumnClear(world, blockX, blockY, blockZ, playerHeight)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks ceil(height) blocks upward from the given block: two when standing or sneaking, one
     * when swimming. A solid block blocks the column unless its name contains DOOR or GATE, so
     * doors, trapdoors and fence gates never count as obstacles.
     */
    private static boolean isColumnClear(World world, double x, double y, double z, double height) {
        int blockX = (int) Math.floor(x);
        int blockY = (int) Math.floor(y);
        int blockZ = (int) Math.floor(z);
        int heightBlocks = (int) Math.ceil(height);
        for (int i = 0; i < heightBlocks; i++) {
            Block block = world.getBlockAt(blockX, blockY + i, blockZ);
            Material type = block.getType();
            if (type.isSolid() && !type.name().contains("DOOR") && !type.name().contains("GATE")) {
                return false;
            }
        }
        return true;
    }

    /**
     * Simulates one tick of vertical motion. On ground, upward motion above 0.1 is replaced by
     * 0.42 plus 0.1 per Jump Boost level. Gravity then drag: 0.42 becomes (0.42 - 0.08) * 0.98 =
     * 0.3332. The ground clamp runs last: the ground stops any downward result, so it becomes 0.
     */
    private static double getNextVerticalVelocity(double motionY, MovementData md, Player player) {
        double vy = motionY;
        if (md.isOnGround() && vy > 0.1) {
            int jumpBoost = getPotionLevel(player, PotionEffectType.JUMP_BOOST);
            vy = 0.42 + jumpBoost * 0.1;
        }
        double gravity = 0.08;
        vy = (vy - gravity) * 0.98;
        // Levitation adds 0.05 per level after gravity, and Slow Falling limits the fall to 0.04
        // per tick.
        if (player.hasPotionEffect(PotionEffectType.LEVITATION)) {
            int level = getPotionLevel(player, PotionEffectType.LEVITATION);
            vy += 0.05 * level;
        }
        if (player.hasPotionEffect(PotionEffectType.SLOW_FALLING)) {
            vy = Math.max(vy, -0.04);
        }
        if (player.isInWater()) {
            vy *= 0.8;
        }
        // Lava is tested at the player's current location, not at either end of the move being
        // scored.
        Location loc = player.getLocation();
        if (loc.getBlock().getType() == Material.LAVA) {
            vy *= 0.5;
        }
        if (md.isOnGround() && vy < 0.0) {
            vy = 0.0;
        }
        return vy;
    }

    private static double applyFriction(double prev, boolean onGround) {
        double f = 0.91;
        if (onGround) f = prev * 0.91;
        return f;
    }

    /**
     * Friction of the block one below the from location; the clone keeps the caller's Location
     * unchanged, since subtract modifies the object it is called on.
     */
    private static double getGroundFriction(Location from) {
        return CollisionUtils.getFriction(BlockLookup.getInstance().getBlockType(from.clone().subtract(0, 1, 0)));
    }

    /**
     * Checks the block holding the location and the one below it; any listed name part matches, so
     * every slab, stair, carpet, dirt path and farmland block qualifies.
     */
    public static boolean isOnStepBlock(Location loc) {
        int x = loc.getBlockX(), y = loc.getBlockY(), z = loc.getBlockZ();
        World w = loc.getWorld();
        for (int dy = -1; dy <= 0; dy++) {
            Block b = w.getBlockAt(x, y + dy, z);
            Material mat = b.getType();
            String name = mat.name();
            if (name.contains("SLAB") || name.contains("STAIRS") || name.contains("STEP")
                    || name.contains("CARPET") || name.contains("PATH") || name.contains("FARMLAND")) {
                return true;
            }
        }
        return false;
    }

    public static double getPotionMultiplier(Player p, PotionEffectType type, double perLvl) {
        if (!p.hasPotionEffect(type)) {
            return 1.0;
        }

        PotionEffect effect = p.getPotionEffect(type);
        if (effect == null) {
            return 1.0;
        }

        int amplifier = effect.getAmplifier() + 1;
        return 1.0 + (amplifier * perLvl);
    }

    /**
     * The eye point is the first entry of the attacker's lagged history raised by the eye height,
     * or the live eye location if that history is empty. Target history is looked up with the
     * attacker's ping. Returns the smallest distance over all target positions.
     */
    public static double getReachDistance(Player attacker, Entity target, MovementData attackerData, MovementData targetData) {
        // The eye height added to the past foot position is read from the live player, not from
        // that past position.
        List<Location> attackerPositions = attackerData.getPastLocations(attackerData.getPing());
        Vector eyePos = !attackerPositions.isEmpty() ?
                attackerPositions.get(0).clone().add(0, attacker.getEyeLocation().getY() - attacker.getLocation().getY(), 0).toVector() :
                attacker.getEyeLocation().toVector();

        if (targetData != null) {
            List<Location> targetPositions = targetData.getPastLocations(attackerData.getPing());
            if (!targetPositions.isEmpty()) {
                double minDist = Double.MAX_VALUE;
                // Keeps the closest of all target positions, so any past position within range
                // clears the hit.
                for (Location pos : targetPositions) {
                    BoundingBox box = getEntityBox(target, pos);
                    double dist = distanceToBox(eyePos, box);
                    if (dist < minDist) {
                        minDist = dist;
                    }
                }
                return minDist;
            }
        }

        // Non-player targets, and players with no history, are measured at their current location.
        BoundingBox defaultBox = getEntityBox(target, target.getLocation());
        return distanceToBox(eyePos, defaultBox);
    }

    private static boolean exceedsReach(Player player, Entity target,
                                        MovementData attackerData, MovementData targetData) {
        List<Location> attackerPositions = attackerData.getPastLocations(attackerData.getPing());
        Vector eyePos = !attackerPositions.isEmpty() ?
                attackerPositions.get(0).clone().add(0, player.getEyeLocation().getY() - player.getLocation().getY(), 0).toVector() :
                player.getEyeLocation().toVector();

        double minDist = Double.MAX_VALUE;

        if (targetData != null) {
            List<Location> targetPositions = targetData.getPastLocations(attackerData.getPing());
            if (!targetPositions.isEmpty()) {
                for (Location pos : targetPositions) {
                    BoundingBox box = getEntityBox(target, pos);
                    double dist = distanceToBox(eyePos, box);
                    if (dist < minDist) {
                        minDist = dist;
                    }
                }
            } else {
                BoundingBox box = getEntityBox(target, target.getLocation());
                minDist = distanceToBox(eyePos, box);
            }
        } else {
            BoundingBox box = getEntityBox(target, target.getLocation());
            minDist = distanceToBox(eyePos, box);
        }

        // The ping allowance is ping/2200, capped at 0.25. Ping 200 gives about 0.091 and an
        // allowed reach of about 3.241; the cap is reached at ping 550.
        double pingCompensation = Math.min(attackerData.getPing() / 2200.0, 0.25);
        double allowedReach = 3.15 + pingCompensation;

        if (minDist > allowedReach) {
            // A distance over the limit is still not reported while the attacker is exempt or
            // reachExempt is set.
            if (!attackerData.isExempt() && !attackerData.reachExempt) {
                return true;
            }
        }
        return false;
    }

    /**
     * Base 0.035, plus 0.12 per 1000 ping above 110 and 0.15 per unit of jitter above 0.2, capped
     * at 0.12. Ping 210 with jitter 0.5 gives 0.035 + 0.012 + 0.045 = 0.092.
     */
    public static double getSpeedLimit(MovementData md) {
        double base = 0.035;

        if (md.getPing() > 110) {
            double penalty = (md.getPing() - 110) / 1000.0;
            base += penalty * 0.12;
        }
        if (md.jitter > 0.2) {
            base += (md.jitter - 0.2) * 0.15;
        }
        return Math.min(0.12, base);
    }

    /**
     * On each axis takes how far the point lies outside the box (0 when within its range), then
     * the Euclidean length. A point inside gives 0, and a point 1 block past maxX with the other
     * axes inside gives 1.
     */
    public static double distanceToBox(Vector point, BoundingBox box) {
        double dx = Math.max(0, Math.max(box.getMinX() - point.getX(), point.getX() - box.getMaxX()));
        double dy = Math.max(0, Math.max(box.getMinY() - point.getY(), point.getY() - box.getMaxY()));
        double dz = Math.max(0, Math.max(box.getMinZ() - point.getZ(), point.getZ() - box.getMaxZ()));
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /**
     * Amplifier plus one, or 0 without the effect; Jump Boost II gives 2, which raises the jump in
     * getNextVerticalVelocity to 0.62.
     */
    private static int getPotionLevel(Player player, PotionEffectType type) {
        if (!player.hasPotionEffect(type)) return 0;
        return player.getPotionEffect(type).getAmplifier() + 1;
    }

    /**
     * Builds a box whose base sits at pos and rises by the entity height, widened by 0.01 on every
     * side; a 0.6-wide entity at x=10 spans 9.69 to 10.31. Non-living entities use 0.6 by 1.8, and
     * living ones start from their live box size.
     */
    public static BoundingBox getEntityBox(Entity entity, Location pos) {
        double width = 0.6;
        double height = 1.8;

        if (entity instanceof LivingEntity) {
            BoundingBox vBox = entity.getBoundingBox();
            width = vBox.getWidthX();
            height = vBox.getHeight();
            switch (entity.getType()) {
                case GHAST -> {
                    width = 4.0;
                    height = 4.0;
                }
                case MAGMA_CUBE, SLIME -> {
                    int size = 1;
                    // A size-2 slime or magma cube is about 1.02 wide and tall; living types not
                    // listed keep their live box size, since the switch has no default.
                    if (entity instanceof Slime) size = ((Slime) entity).getSize();
                    width = 0.51000005 * size;
                    height = 0.51000005 * size;
                }
                case IRON_GOLEM -> {
                    width = 1.4;
                    height = 2.7;
                }
                case ENDER_DRAGON -> {
                    width = 16.0;
                    height = 8.0;
                }
                case WITHER -> {
                    width = 0.9;
                    height = 3.5;
                }
                case SPIDER, CAVE_SPIDER -> {
                    width = 1.4;
                    height = 0.9;
                }
                case WARDEN -> {
                    width = 0.9;
                    height = 2.9;
                }
            }
        }

        double hx = width / 2.0;
        double hy = 0.0;
        double hz = width / 2.0;
        double fx = pos.getX();
        double fy = pos.getY();
        double fz = pos.getZ();

        return new BoundingBox(fx - hx - 0.01, fy - hy - 0.01, fz - hz - 0.01,
                fx + hx + 0.01, fy + height + 0.01, fz + hz + 0.01);
    }
}
