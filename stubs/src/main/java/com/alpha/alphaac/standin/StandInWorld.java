// Stand-in server part: a flat world of blocks (stone at y <= 63, air above) for running AlphaAC without a Minecraft server.
package com.alpha.alphaac.standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.util.BlockIterator;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;
import org.bukkit.util.VoxelShape;

public final class StandInWorld implements World {
    private record Pos(int x, int y, int z) { }

    record State(Material type, String props) { }

    private final StandInServer server;
    private final String name;
    private final Map<Pos, State> blocks = new HashMap<>();
    final List<StandInEntity> entities = new ArrayList<>();

    StandInWorld(StandInServer server, String name) { this.server = server; this.name = name; }

    @Override public String getName() { return name; }

    State state(int x, int y, int z) {
        State s = blocks.get(new Pos(x, y, z));
        return s != null ? s : new State(y <= 63 ? Material.STONE : Material.AIR, "");
    }

    /** Sets a block; props is the block state such as "type=top" (empty for the material's default). */
    void set(int x, int y, int z, Material type, String props) {
        if (!type.isBlock()) throw new IllegalArgumentException(type + " is not a block");
        blocks.put(new Pos(x, y, z), new State(type, props == null || props.isEmpty() ? defaultProps(type) : props));
    }

    private static String defaultProps(Material m) {
        switch (m) {
            case STONE_SLAB: return "type=bottom";
            case OAK_STAIRS: return "half=bottom";
            case WATER: case LAVA: return "level=0";
            default: return "";
        }
    }

    /** The collision boxes of a block, relative to its corner; none for a block that is not solid. */
    static List<BoundingBox> shape(Material m, String props) {
        List<BoundingBox> out = new ArrayList<>();
        if (!m.isSolid()) return out;
        double s = 1 / 16.0;
        switch (m) {
            case STONE_SLAB:
                if (props.contains("type=top")) out.add(new BoundingBox(0, .5, 0, 1, 1, 1));
                else if (props.contains("type=double")) out.add(new BoundingBox(0, 0, 0, 1, 1, 1));
                else out.add(new BoundingBox(0, 0, 0, 1, .5, 1));
                break;
            // Only the half property is read, so the upper step always covers the north half (z 0
            // to 0.5) whatever the facing, unlike Minecraft, where stairs turn with their facing
            // and form corner shapes.
            case OAK_STAIRS:
                boolean top = props.contains("half=top");
                out.add(new BoundingBox(0, top ? .5 : 0, 0, 1, top ? 1 : .5, 1));
                out.add(new BoundingBox(0, top ? 0 : .5, 0, 1, top ? .5 : 1, .5));
                break;
            case CHEST: out.add(new BoundingBox(s, 0, s, 1 - s, 14 * s, 1 - s)); break;
            case SOUL_SAND: out.add(new BoundingBox(0, 0, 0, 1, 14 * s, 1)); break;
            case HONEY_BLOCK: out.add(new BoundingBox(s, 0, s, 1 - s, 15 * s, 1 - s)); break;
            // Every other solid material gets a full cube, unlike Minecraft, where for instance
            // fences stand 1.5 blocks tall.
            default: out.add(new BoundingBox(0, 0, 0, 1, 1, 1));
        }
        return out;
    }

    /** The server's own ground test: a collision box's top within 0.05 under the feet of a 0.6 wide player. */
    boolean isOnGround(Location feet) {
        double minX = feet.getX() - 0.3, maxX = feet.getX() + 0.3, minZ = feet.getZ() - 0.3, maxZ = feet.getZ() + 0.3;
        double y = feet.getY();
        for (int bx = (int) Math.floor(minX); bx <= (int) Math.floor(maxX - 1e-9); bx++)
            for (int bz = (int) Math.floor(minZ); bz <= (int) Math.floor(maxZ - 1e-9); bz++)
                for (int by = (int) Math.floor(y - 0.05 - 1e-9); by <= (int) Math.floor(y); by++) {
                    State st = state(bx, by, bz);
                    for (BoundingBox b : shape(st.type, st.props)) {
                        double top = by + b.getMaxY();
                        if (bx + b.getMinX() < maxX && bx + b.getMaxX() > minX && bz + b.getMinZ() < maxZ
                                && bz + b.getMaxZ() > minZ && top <= y + 1e-9 && top >= y - 0.05 - 1e-9) return true;
                    }
                }
        return false;
    }

    @Override public Block getBlockAt(int x, int y, int z) { return new StandInBlock(x, y, z); }

    @Override public Block getBlockAt(Location l) { return getBlockAt(l.getBlockX(), l.getBlockY(), l.getBlockZ()); }

    @Override public List<Entity> getEntities() {
        List<Entity> out = new ArrayList<>();
        for (StandInPlayer p : server.players()) if (p.getWorld() == this) out.add(p);
        out.addAll(entities);
        return out;
    }

    /**
     * Prints a line instead of showing a lightning strike to players, as Bukkit does.
     */
    @Override public void strikeLightningEffect(Location l) {
        server.print("[lightning] " + StandInServer.fmt(l.getX()) + " " + StandInServer.fmt(l.getY()) + " " + StandInServer.fmt(l.getZ()));
    }

    /**
     * Every player in this world hears the sound whatever the distance, unlike Bukkit, which sends
     * it only to players within a range that grows with the volume.
     */
    @Override public void playSound(Location l, Sound sound, float volume, float pitch) {
        for (StandInPlayer p : server.players()) if (p.getWorld() == this) p.playSound(l, sound, volume, pitch);
    }

    @Override public RayTraceResult rayTraceBlocks(Location start, Vector direction, double maxDistance) {
        Vector dir = direction.clone().normalize();
        Vector o = start.toVector();
        BlockIterator it = new BlockIterator(this, o, dir, 0, (int) Math.ceil(maxDistance) + 1);
        while (it.hasNext()) {
            StandInBlock b = (StandInBlock) it.next();
            double best = Double.POSITIVE_INFINITY;
            BlockFace face = null;
            for (BoundingBox box : b.boxes()) {
                double tEnter = Double.NEGATIVE_INFINITY, tExit = Double.POSITIVE_INFINITY;
                BlockFace f = null;
                double[] os = {o.getX(), o.getY(), o.getZ()}, ds = {dir.getX(), dir.getY(), dir.getZ()};
                double[] mins = {box.getMinX(), box.getMinY(), box.getMinZ()}, maxs = {box.getMaxX(), box.getMaxY(), box.getMaxZ()};
                BlockFace[][] faces = {{BlockFace.WEST, BlockFace.EAST}, {BlockFace.DOWN, BlockFace.UP}, {BlockFace.NORTH, BlockFace.SOUTH}};
                boolean miss = false;
                for (int a = 0; a < 3 && !miss; a++) {
                    if (ds[a] == 0) {
                        miss = os[a] < mins[a] || os[a] > maxs[a];
                        continue;
                    }
                    double t1 = (mins[a] - os[a]) / ds[a], t2 = (maxs[a] - os[a]) / ds[a];
                    BlockFace near = ds[a] > 0 ? faces[a][0] : faces[a][1];
                    if (t1 > t2) { double t = t1; t1 = t2; t2 = t; }
                    if (t1 > tEnter) { tEnter = t1; f = near; }
                    tExit = Math.min(tExit, t2);
                }
                if (miss || tEnter > tExit || tExit < 0) continue;
                double t = Math.max(tEnter, 0);
                if (t <= maxDistance && t < best) { best = t; face = f; }
            }
            if (face != null) return new RayTraceResult(o.clone().add(dir.clone().multiply(best)), b, face);
        }
        return null;
    }

    @Override public String toString() { return "StandInWorld{" + name + "}"; }

    /** A live view of one block position. */
    final class StandInBlock implements Block {
        private final int x, y, z;

        StandInBlock(int x, int y, int z) { this.x = x; this.y = y; this.z = z; }

        List<BoundingBox> boxes() {
            List<BoundingBox> out = new ArrayList<>();
            State s = state(x, y, z);
            for (BoundingBox b : shape(s.type, s.props)) out.add(b.clone().shift(x, y, z));
            return out;
        }

        @Override public Material getType() { return state(x, y, z).type; }
        /**
         * Only stores the new block, with no physics or neighbour updates, unlike Bukkit's
         * setType, which applies physics.
         */
        @Override public void setType(Material type) { set(x, y, z, type, null); }
        @Override public int getX() { return x; }
        @Override public int getY() { return y; }
        @Override public int getZ() { return z; }
        @Override public World getWorld() { return StandInWorld.this; }
        @Override public Location getLocation() { return new Location(StandInWorld.this, x, y, z); }

        @Override public Block getRelative(BlockFace f) {
            return new StandInBlock(x + f.getModX(), y + f.getModY(), z + f.getModZ());
        }

        @Override public BlockData getBlockData() {
            State s = state(x, y, z);
            return new BlockData() {
                @Override public String getAsString() {
                    return "minecraft:" + s.type.name().toLowerCase() + (s.props.isEmpty() ? "" : "[" + s.props + "]");
                }
                @Override public String toString() { return getAsString(); }
            };
        }

        @Override public BoundingBox getBoundingBox() {
            List<BoundingBox> b = boxes();
            if (b.isEmpty()) return new BoundingBox(x, y, z, x, y, z);
            BoundingBox u = b.get(0).clone();
            for (BoundingBox o : b)
                u = new BoundingBox(Math.min(u.getMinX(), o.getMinX()), Math.min(u.getMinY(), o.getMinY()), Math.min(u.getMinZ(), o.getMinZ()),
                        Math.max(u.getMaxX(), o.getMaxX()), Math.max(u.getMaxY(), o.getMaxY()), Math.max(u.getMaxZ(), o.getMaxZ()));
            return u;
        }

        @Override public VoxelShape getCollisionShape() {
            State s = state(x, y, z);
            List<BoundingBox> local = shape(s.type, s.props);
            return new VoxelShape() {
                @Override public Collection<BoundingBox> getBoundingBoxes() { return new ArrayList<>(local); }
            };
        }

        @Override public boolean equals(Object o) {
            return o instanceof StandInBlock && ((StandInBlock) o).x == x && ((StandInBlock) o).y == y
                    && ((StandInBlock) o).z == z && ((StandInBlock) o).getWorld() == getWorld();
        }

        @Override public int hashCode() { return Objects.hash(name, x, y, z); }

        @Override public String toString() { return "Block{" + getType() + " at " + x + "," + y + "," + z + "}"; }
    }
}
