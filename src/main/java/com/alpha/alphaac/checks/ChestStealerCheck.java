/*
 * Times consecutive clicks in chest, shulker box and barrel inventories for each player, using a
 * timestamp kept in MovementData. It reports clicks spaced under 65 ms once enough of them
 * accumulate.
 */
package com.alpha.alphaac.checks;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;

public final class ChestStealerCheck implements Check {

    private final com.alpha.alphaac.Main plugin;

    private static final long CLICK_DELAY_MS = 65L;

    public ChestStealerCheck(com.alpha.alphaac.Main plugin) {
        this.plugin = plugin;
    }

    @Override
    public final String getName() {
        return "ChestStealer";
    }

    @Override
    public final String getCategory() {
        return "block";
    }

    @Override
    public final void check(Player player, MovementData d, Object eventData) {
        if (!(eventData instanceof InventoryClickEvent)) return;

        InventoryClickEvent event = (InventoryClickEvent) eventData;
        if (event.getClickedInventory() == null) return;

        InventoryType invType = event.getClickedInventory().getType();
        boolean isContainer = invType == InventoryType.CHEST
                || invType == InventoryType.SHULKER_BOX
                || invType == InventoryType.BARREL;
        // Clicks in any other inventory, including the player's own, neither update the timestamp
        // nor change the score.
        if (!isContainer) return;

        long now  = System.currentTimeMillis();
        long prev = d.lastContainerClick;
        // The timestamp is stored before the zero check so the first container click becomes the
        // baseline for the next one.
        d.lastContainerClick = now;

        if (prev == 0) return;

        long delta = now - prev;
        // Each fast click adds 1.5, so from zero the fourth reports (6.0 > 4.5), and after the
        // reset to 2.0 the second fast click after that does (5.0).
        if (delta < CLICK_DELAY_MS) {
            d.addViolations("ChestStealer", 1.5);
            if (d.getViolations("ChestStealer") > 4.5) {
                plugin.flag(player, "ChestStealer",
                        String.format("fast-clicks (delay=%dms)", delta), event);
                d.setViolations("ChestStealer", 2.0);
            }
        } else {
            d.reduceViolations("ChestStealer", 0.2);
        }
    }
}
