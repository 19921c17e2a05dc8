package com.alpha.alphaac.checks;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.util.BoundingBox;

/**
 * Block friction and collision utility methods used by movement checks
 * for physics simulation and surface-type detection, and static block-support tests used for
 * ground detection; the class cannot be instantiated.
 */
public final class CollisionUtils {

  // Friction multipliers per surface type.
  private static final double DEFAULT_FRICTION = 0.6;
  private static final double ICE_FRICTION = 0.98;
  private static final double BLUE_ICE_FRICTION = 0.989;
  private static final double SLIME_FRICTION = 0.80;
  private static final double HONEY_FRICTION = 0.40;
  private static final double SOUL_SAND_FRICTION = 0.60;

  /**
   * Checks whether the player has a valid support block below their current position.
   * <p>
   * Checks a +/- 0.3 block radius around the feet at +/- 0.1 Y tolerance,
   * and verifies that the block's surface is within 0.05 blocks of the feet Y -
   * this prevents detecting blocks far above the feet (e.g. ceiling).
   * Uses {@link BoundingBox} for accurate collision detection and falls back to
   * estimated surface heights when the API is unavailable.
   *
   * @param w the Bukkit world
   * @param x the player's X coordinate
   * @param y the player's Y coordinate (feet level)
   * @param z the player's Z coordinate
   * @return {@code true} if a solid block is found near the feet
   */
  public static boolean hasSupportAt(World w, double x, double y, double z) {
    double FOOT_SCOPE = 0.3;
    double FEET_Y_TOL = 0.1;

    double minX = x - FOOT_SCOPE; double maxX = x + FOOT_SCOPE;
    double minZ = z - FOOT_SCOPE; double maxZ = z + FOOT_SCOPE;

    // For example, x = 10.1 gives the range 9.8..10.4, so block columns 9 and 10 are both scanned.
    int bxMin = (int) Math.floor(minX); int bxMax = (int) Math.floor(maxX);
    // For example, y = 64.05 gives 63.95..64.15, so block rows 63 and 64 are scanned.
    int byMin = (int) Math.floor(y - FEET_Y_TOL); int byMax = (int) Math.floor(y + FEET_Y_TOL);
    int bzMin = (int) Math.floor(minZ); int bzMax = (int) Math.floor(maxZ);

    for (int bx = bxMin; bx <= bxMax; bx++) {
      for (int by = byMin; by <= byMax; by++) {
        for (int bz = bzMin; bz <= bzMax; bz++) {
          Block b = w.getBlockAt(bx, by, bz);
          if (!isSolidBlock(b)) continue;
          try {
            BoundingBox bb = b.getBoundingBox();
            double topY = bb.getMaxY();
            // Ground detection.
            if (y >= topY - 0.05 && y <= topY + 0.05) {
              boolean xCollides = maxX >= bb.getMinX() && minX <= bb.getMaxX();
              boolean zCollides = maxZ >= bb.getMinZ() && minZ <= bb.getMaxZ();
              if (xCollides && zCollides) return true;
            }
          } catch (NoSuchMethodError e) {
            // Fallback: Roughly estimate surface Y based on material type.
            double blockSurface = by + 1.0;
            String bName = b.getType().name();
            if (bName.contains("SLAB") || bName.contains("STEP")) blockSurface = by + 0.5;
            else if (bName.contains("CARPET")) blockSurface = by + 0.0625;
            else if (bName.contains("FENCE") || bName.contains("WALL")) blockSurface = by + 1.5;

            if (y >= blockSurface - 0.05 && y <= blockSurface + 0.05) return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * Returns the travel friction multiplier for the given block surface.
   * Used by movement checks to simulate expected player velocity.
   *
   * @param type the block material under the player
   * @return a friction multiplier in the range [0, 1]; lower values mean more drag
   */
  public static double getFriction(Material type) {
    if (type == null) return DEFAULT_FRICTION;
    // Any material whose name contains "ICE" gets ice friction; only BLUE_ICE gets the higher
    // value.
    if (type.name().contains("ICE")) {
      return (type == Material.BLUE_ICE) ? BLUE_ICE_FRICTION : ICE_FRICTION;
    }
    if (type == Material.SLIME_BLOCK) return SLIME_FRICTION;
    if (type == Material.HONEY_BLOCK) return HONEY_FRICTION;
    if (type == Material.SOUL_SAND || type == Material.SOUL_SOIL) return SOUL_SAND_FRICTION;
    return DEFAULT_FRICTION;
  }

  /**
   * Checks if there's a clear path between two points.
   */
  private static boolean isPathClear(World w, double x1, double y1, double z1, double x2, double y2, double z2, double height) {
    double dx = x2 - x1;
    double dy = y2 - y1;
    double dz = z2 - z1;
    double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
    // Paths shorter than 0.1 are treated as clear without any block lookups.
    if (dist < 0.1) return true;

    // Sample points along the path.
    int pathSteps = (int) (dist / 0.4) + 1;
    int heightSteps = (int) (height / 0.6) + 1;

    for (int i = 0; i <= pathSteps; i++) {
      double t = (double) i / (pathSteps == 0 ? 1 : pathSteps);
      double curX = x1 + dx * t;
      double curY = y1 + dy * t;
      double curZ = z1 + dz * t;

      int bx = (int) Math.floor(curX);
      int bz = (int) Math.floor(curZ);
      double baseY = curY;

      for (int j = 0; j <= heightSteps; j++) {
        double t2 = (double) j / (heightSteps == 0 ? 1 : heightSteps);
        double tY = baseY + (height * t2);
        int by = (int) Math.floor(tY);

        if (isSolidBlock(w.getBlockAt(bx, by, bz))) return false;
      }
    }
    return true;
  }

  /**
   * Returns player height based on posture.
   */
  private static double getPlayerHeight(boolean sneaking, boolean swimming) {
    if (swimming) return 0.6;
    if (sneaking) return 1.5;
    return 1.8;
  }

  static boolean isSolidBlock(Block b) {
    try {
      // An empty collision shape means the block cannot be collided with, such as air or grass.
      if (b.getCollisionShape().getBoundingBoxes().isEmpty()) return false;
    } catch (Throwable ignored) {
      // Falls back to Material.isSolid when the collision shape API throws.
      return b.getType().isSolid(); // Fallback for some versions.
    }
    return true;
  }

  /**
   * An offset of 0.3 on each axis reaches the edges of a 0.6-wide player box, so standing on a
   * block edge still counts.
   */
  private static final double STEP = 0.3;
  private static final double[][] OFFSETS = {
    {0.0, 0.0},
    {-STEP, 0.0},
    { STEP, 0.0},
    {0.0, -STEP},
    {0.0,  STEP}
  };

  private CollisionUtils() {}

  // Looks at the feet block and the one below, at the centre and at four edge offsets
  public static boolean isStandingOn(Location loc) {
    double px = loc.getX();
    double py = loc.getY();
    double pz = loc.getZ();

    World world = loc.getWorld();
    // A location without a world is never standing on anything.
    if (world == null) return false;

    for (double[] off : OFFSETS) {
      double checkX = px + off[0];
      double checkZ = pz + off[1];

      // dy = -1 is the block below the feet and dy = 0 the block the feet are in, which
      // catches slabs, snow and carpet at feet level.
      for (int dy = -1; dy <= 0; dy++) {
        double blockY = py + dy;
        int bx = (int) Math.floor(checkX);
        int by = (int) Math.floor(blockY);
        int bz = (int) Math.floor(checkZ);

        Block block = world.getBlockAt(bx, by, bz);
        Material type = block.getType();

        if (type == Material.AIR || type == Material.WATER || type == Material.LAVA) continue;

        boolean standable;

        // Thin or partial blocks count as support with no height test.
        if (type == Material.SNOW || type.name().contains("CARPET")) {
          standable = true;
        }
        else if (type == Material.LILY_PAD) {
          standable = true;
        }
        else if (type == Material.SCAFFOLDING) {
          standable = true;
        }
        else if (type.isSolid()) {
          // A full block at y=64 has its top at 65; bottom slabs and bottom-half stairs
          // have theirs at 64.5.
          double blockSurface = block.getY() + 1.0;

          String state = block.getBlockData().getAsString();
          // Only the state string separates a bottom slab from top and double slabs,
          // which keep the full-block top.
          if (type.name().contains("SLAB") && !state.contains("top") && !state.contains("double")) {
            blockSurface = block.getY() + 0.5;
          }
          if (type.name().contains("STAIR") && state.contains("half=bottom")) {
            blockSurface = block.getY() + 0.5;
          }

          // Feet must lie between 0.1 below the top and just under 0.6 above it. py=65.5
          // over a full block at 64 counts; 65.6 does not.
          standable = (py - blockSurface < 0.6 && py >= blockSurface - 0.1);
        }
        else {
          standable = false;
        }

        if (standable) return true;
      }
    }
    return false;
  }

  public static boolean isInSnowOrCarpet(Location loc) {
    // Looks only at the block containing the feet. The location must have a world.
    Block feet = loc.getWorld().getBlockAt(
      loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());
    Material type = feet.getType();

    if (type.name().contains("CARPET"))      return true;
    if (type == Material.SNOW)               return true;
    if (type == Material.LILY_PAD)           return true;
    if (type == Material.SCAFFOLDING)        return true;
    if (type == Material.POWDER_SNOW)        return true;

    return false;
  }

  /**
   * Applies the same support rule as one probe of isStandingOn, to a single block.
   */
  private static boolean isBlockSupporting(Block below, double playerY) {
    Material type = below.getType();
    if (type == Material.AIR || type == Material.WATER || type == Material.LAVA) return false;

    if (type == Material.SNOW || type.name().contains("CARPET"))   return true;
    if (type == Material.LILY_PAD)                                return true;
    if (type == Material.SCAFFOLDING)                             return true;

    if (type.isSolid()) {
      double surface = below.getY() + 1.0;

      String state = below.getBlockData().getAsString();
      if (type.name().contains("SLAB") && !state.contains("top") && !state.contains("double")) {
        surface = below.getY() + 0.5;
      }
      if (type.name().contains("STAIR") && state.contains("half=bottom")) {
        surface = below.getY() + 0.5;
      }

      return (playerY - surface < 0.6 && playerY >= surface - 0.1);
    }

    return false;
  }
}
