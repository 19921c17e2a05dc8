// Stand-in for the Bukkit API (org.bukkit.Material) for running AlphaAC without a Minecraft server.
package org.bukkit;

/**
 * The materials AlphaAC and its tests name. Flags: s = solid (has a collision shape), o = occluding
 * (a full opaque cube), e = edible, i = item only (not a block), 1 = stacks to one.
 */
public enum Material {
    AIR(""), STONE("so"), COBBLESTONE("so"), DIRT("so"), GRASS_BLOCK("so"), DEEPSLATE("so"), OAK_PLANKS("so"),
    GLASS("s"), CHEST("s"), BARREL("so"), SHULKER_BOX("s"), STONE_SLAB("s"), OAK_STAIRS("s"),
    WHITE_CARPET(""), SNOW(""), POWDER_SNOW(""), FERN(""), LARGE_FERN(""), LILY_PAD(""), COBWEB(""),
    SCAFFOLDING(""), WATER(""), LAVA(""),
    ICE("s"), PACKED_ICE("so"), BLUE_ICE("so"), FROSTED_ICE("s"), HAY_BLOCK("so"), HONEY_BLOCK("s"),
    SLIME_BLOCK("s"), SOUL_SAND("so"), SOUL_SOIL("so"),
    COAL_ORE("so"), IRON_ORE("so"), COPPER_ORE("so"), GOLD_ORE("so"), REDSTONE_ORE("so"), LAPIS_ORE("so"),
    DIAMOND_ORE("so"), EMERALD_ORE("so"), DEEPSLATE_COAL_ORE("so"), DEEPSLATE_IRON_ORE("so"),
    DEEPSLATE_COPPER_ORE("so"), DEEPSLATE_GOLD_ORE("so"), DEEPSLATE_REDSTONE_ORE("so"), DEEPSLATE_LAPIS_ORE("so"),
    DEEPSLATE_DIAMOND_ORE("so"), DEEPSLATE_EMERALD_ORE("so"), NETHER_GOLD_ORE("so"), NETHER_QUARTZ_ORE("so"),
    ANCIENT_DEBRIS("so"),
    APPLE("ie"), PAPER("i"), LIME_DYE("i"), GRAY_DYE("i"), FIREWORK_ROCKET("i"), ELYTRA("i1"),
    DIAMOND_SWORD("i1"), GOLDEN_AXE("i1"), SHIELD("i1"), BOW("i1"), MACE("i1"), DIAMOND_BOOTS("i1");

    private final String flags;

    Material(String flags) { this.flags = flags; }

    public boolean isSolid() { return flags.indexOf('s') >= 0; }
    public boolean isOccluding() { return flags.indexOf('o') >= 0; }
    public boolean isEdible() { return flags.indexOf('e') >= 0; }
    public boolean isBlock() { return flags.indexOf('i') < 0; }
    public int getMaxStackSize() { return flags.indexOf('1') >= 0 ? 1 : 64; }
}
