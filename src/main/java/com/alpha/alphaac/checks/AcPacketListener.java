/*
 * Watches PacketEvents traffic for each player to keep per-player state in PlayerData and to run
 * movement, combat and inventory checks that raise violation levels and flag players. A caller
 * must pass the plugin to setPlugin before run registers the listener, because both packet
 * callbacks read plugin fields on every packet. Incoming packets go to onPacketReceive: ping pongs
 * are matched first, then combat timestamps are recorded, then one section per packet type runs
 * and returns. Outgoing packets go to onPacketSend, which queues window confirmation ids for
 * latency, narrows channel registrations, and mirrors entity positions and the player's own
 * velocity into PlayerData for the receive side.
 */
package com.alpha.alphaac.checks;

import com.alpha.alphaac.Main;
import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.event.PacketListener;
import com.github.retrooper.packetevents.event.PacketListenerCommon;
import com.github.retrooper.packetevents.event.PacketListenerPriority;
import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;
import com.github.retrooper.packetevents.protocol.player.ClientVersion;
import com.github.retrooper.packetevents.protocol.player.DiggingAction;
import com.github.retrooper.packetevents.util.Vector3d;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientClientStatus;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientInteractEntity;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerDigging;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerFlying;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPong;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientWindowConfirmation;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityRelativeMove;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityRelativeMoveAndRotation;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityRotation;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityTeleport;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityVelocity;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPluginMessage;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerWindowConfirmation;

import java.nio.charset.StandardCharsets;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.util.Vector;

/**
 * Registered as a PacketEvents listener by run and removed by unregister; one instance serves
 * every player, so all per-player state lives in PlayerData and the ping tracker, not in this
 * object.
 */
public final class AcPacketListener extends PacketListenerCommon implements PacketListener, Runnable {

    /**
     * Set through setPlugin; both packet callbacks and run dereference it without a null check.
     */
    private Main plugin;

    /**
     * Euclid's algorithm: each pass replaces (a, b) with (b, a mod b) until b is zero, leaving the
     * greatest common divisor in a; for example gcd(50, 20) goes (20, 10), then (10, 0), giving
     * 10.
     */
    private static long gcd(long a, long b) {
        while (b != 0) {
            long temp = b;
            b = a % b;
            a = temp;
        }
        return a;
    }

    public void setPlugin(Main plugin) {
        this.plugin = plugin;
    }

    /**
     * Registers at LOWEST priority and logs the start; it reads plugin for the logger, so
     * setPlugin must have run first.
     */
    @Override
    public final void run() {
        PacketEvents.getAPI().getEventManager().registerListener(this, PacketListenerPriority.LOWEST);
        plugin.getLogger().info("[AlphaAC] PacketEvents engine started.");
    }

    /**
     * Any Throwable from unregistering is swallowed, so shutdown continues even when PacketEvents
     * is already gone.
     */
    public void unregister() {
        try {
            PacketEvents.getAPI().getEventManager().unregisterListener(this);
        } catch (Throwable ignored) {
            // ignore
        }
    }

    /**
     * Events without a Bukkit player are dropped before anything touches PlayerData.
     */
    @Override
    public final void onPacketReceive(PacketReceiveEvent event) {
        Player player = event.getPlayer();
        if (player == null) return;

        // Round-trip time of the ping tracker's pending ping, measured on the matching pong
        if (plugin.pingTracker != null) {
            PingLatencyTracker tracker = plugin.pingTracker;
            if (event.getPacketType() == PacketType.Play.Client.PONG) {
                int pongId = new WrapperPlayClientPong(event).getId();
                Integer pendingId = tracker.pendingPingIds.get(player);
                // A pong only counts when its id equals the id pending for this player; on a match
                // the round trip is stored as ping and both tracker entries are removed, so a
                // repeated pong with the same id is ignored. This runs before the creative-mode
                // and enabled checks, so ping keeps updating for creative players.
                if (pendingId != null && pendingId == pongId) {
                    long sentTime = tracker.pingSentTimes.getOrDefault(player, 0L);
                    long roundTrip = System.currentTimeMillis() - sentTime;
                    PlayerData pongData = tracker.plugin.getData(player);
                    if (pongData != null) {
                        pongData.ping = (int) roundTrip;
                    }
                    tracker.pendingPingIds.remove(player);
                    tracker.pingSentTimes.remove(player);
                }
            }
        }

        try {
            // Creative players leave here, so none of the sections below, including confirmation
            // and velocity bookkeeping on the receive side, see their packets.
            if (player.getGameMode() == GameMode.CREATIVE) return;

            PlayerData data = plugin.getData(player);
            if (data == null || !plugin.enabled) return;

            PacketTypeCommon packetType = event.getPacketType();
            long now = System.currentTimeMillis();

            // This first pass only records combat timestamps for players that are not exempt and
            // have no special state; the typed sections further down record some of the same
            // fields again without those conditions.
            if (!data.exempt && !data.hasSpecialState()) {
                // ── Arm swing / interaction (combat state) ─────────────────────
                if (event.getPacketType() == PacketType.Play.Client.ANIMATION) {
                    data.lastArmSwingTime = System.currentTimeMillis();
                    data.armSwinging = true;
                } else if (event.getPacketType() == PacketType.Play.Client.INTERACT_ENTITY) {
                    WrapperPlayClientInteractEntity interact = new WrapperPlayClientInteractEntity(event);
                    WrapperPlayClientInteractEntity.InteractAction action = interact.getAction();
                    long attackTime = System.currentTimeMillis();
                    long msSinceSwing = attackTime - data.lastArmSwingTime;
                    if (action == WrapperPlayClientInteractEntity.InteractAction.ATTACK) {
                        // An attack counts as swingless when no ANIMATION set armSwinging since
                        // the last attack and the last swing is over 100 ms old; once NoSwing
                        // passes 8 the attack packet is cancelled and the level drops back to 4
                        // rather than 0.
                        if (!data.armSwinging && msSinceSwing > 100) {
                            data.addVl("NoSwing", 2.0);
                            if (data.getVl("NoSwing") > 8.0) {
                                plugin.flag(player, "Killaura", "NoSwing (attack without animation)", null);
                                data.setVl("NoSwing", 4.0);
                                event.setCancelled(true);
                            }
                        }
                        // Clearing the flag after each attack means every attack needs its own
                        // swing packet to avoid adding NoSwing.
                        data.armSwinging = false;
                        CombatHandler.handleAttack(player, data, attackTime, event, plugin);
                    }
                } else if (event.getPacketType() == PacketType.Play.Client.PLAYER_DIGGING) {
                    WrapperPlayClientPlayerDigging digging = new WrapperPlayClientPlayerDigging(event);
                    if (digging.getAction() == DiggingAction.START_DIGGING ||
                            digging.getAction() == DiggingAction.CANCELLED_DIGGING ||
                            digging.getAction() == DiggingAction.FINISHED_DIGGING) {
                        data.lastDigTime = System.currentTimeMillis();
                    }
                } else if (event.getPacketType() == PacketType.Play.Client.USE_ITEM) {
                    data.lastUseItemTime = System.currentTimeMillis();
                }
            }

            // ── Bad Packets B / C ─────────────────────────────────────────────
            if (plugin.isCheckEnabled("movement", "badpackets")) {
                // BadPackets (B) adds 1 per movement packet sent while in a vehicle and flags once
                // the level passes 3, then resets to 0; outside a vehicle each movement packet
                // decays it by 0.1.
                if (packetType.equals(PacketType.Play.Client.PLAYER_FLYING)
                        || packetType.equals(PacketType.Play.Client.PLAYER_POSITION)
                        || packetType.equals(PacketType.Play.Client.PLAYER_ROTATION)
                        || packetType.equals(PacketType.Play.Client.PLAYER_POSITION_AND_ROTATION)) {
                    if (player.isInsideVehicle()) {
                        data.addVl("BadPackets (B)", 1.0);
                        if (data.getVl("BadPackets (B)") > 3) {
                            plugin.flag(player, "BadPackets (B)", "Movement packets while in vehicle", null);
                            data.setVl("BadPackets (B)", 0);
                        }
                    } else {
                        data.decayVl("BadPackets (B)", 0.1);
                    }
                }

                // BadPackets (C) has no violation level: every dig or placement packet while
                // inventoryOpen is set and air ticks are below 2 flags on its own.
                if ((packetType.equals(PacketType.Play.Client.PLAYER_DIGGING)
                        || packetType.equals(PacketType.Play.Client.PLAYER_BLOCK_PLACEMENT))
                        && data.getAirTicks() < 2 && data.inventoryOpen) {
                    plugin.flag(player, "BadPackets (C)", "Interact while GUI opened", null);
                }
            }

            // The client version is read once per PlayerData and cached, with "Unknown" stored
            // when the user lookup throws or returns null.
            if (data.clientVersion == null) {
                try {
                    ClientVersion cv = event.getUser().getClientVersion();
                    data.clientVersion = cv != null ? cv.name() : "Unknown";
                } catch (Throwable t) {
                    data.clientVersion = "Unknown";
                }
            }

            // Only action ids queued by onPacketSend count; an unknown id is ignored. Confirmations
            // share window id 0, so the action id tells them apart. Latency is taken from
            // windowSentTime, the send time of the latest confirmation. The return keeps
            // confirmations out of every section below.
            if (packetType.equals(PacketType.Play.Client.WINDOW_CONFIRMATION)) {
                WrapperPlayClientWindowConfirmation confirm = new WrapperPlayClientWindowConfirmation(event);
                int id = confirm.getActionId();
                // Boxing with Integer.valueOf makes this the remove-by-object call, so the id
                // itself is removed rather than an element at that position.
                if (data.pendingWindowIds.remove(Integer.valueOf(id))) {
                    data.windowLatency = (int) (System.currentTimeMillis() - data.windowSentTime);
                    data.lastWindowConfirmTime = System.currentTimeMillis();
                }
                return;
            }

            if (packetType.equals(PacketType.Play.Client.PLAYER_FLYING)
                    || packetType.equals(PacketType.Play.Client.PLAYER_POSITION)
                    || packetType.equals(PacketType.Play.Client.PLAYER_ROTATION)
                    || packetType.equals(PacketType.Play.Client.PLAYER_POSITION_AND_ROTATION)) {

                WrapperPlayClientPlayerFlying flying = new WrapperPlayClientPlayerFlying(event);
                if (plugin.actionTracker != null) {
                    plugin.actionTracker.record(player, (packetType.equals(PacketType.Play.Client.PLAYER_ROTATION) || packetType.equals(PacketType.Play.Client.PLAYER_POSITION_AND_ROTATION) ? ActionTracker.ActionKind.POSITION_LOOK : ActionTracker.ActionKind.POSITION), now);
                }
                long lastFly = data.lastFlyingTime;

                // The first movement packet has no previous time to compare with, so it only
                // records timestamps below and skips the movement and timer checks.
                if (lastFly != 0L) {
                    if (plugin.movementCheck != null) {
                        plugin.movementCheck.onFlying(player, data, now, lastFly);
                    }

                    // delta is the gap since the previous movement packet; the client normally
                    // sends one every 50 ms.
                    long delta = now - lastFly;
                    data.tickState();

                    int   ping   = data.getPing();
                    double jitter = data.getMovementVariance();
                    // Guard: only run Timer when enabled in config
                    if (plugin.isCheckEnabled("movement", "timer")) {
                        // ── Timer Accumulator ────────────────────────────────────────────
                        boolean specialState = data.hasSpecialState();
                        // A gap above 200 ms, or an exempt player, drains the balance by 20 and
                        // clamps it at 0, so lag spikes and exempt time cannot build up a Timer
                        // flag later.
                        if (delta > 200L || data.exempt) {
                            data.adjustTimer(-20f);
                            if (data.timerBalance < 0f) data.timerBalance = 0f;
                            data.decayVl("Timer", 0.6);
                        } else {
                            // actualMs is how much earlier than 50 ms this packet came; for delta
                            // 30 it is 20, for delta 70 it is -20.
                            float actualMs = 50f - (float) delta;
                            // Tolerance grows with special state, ping and movement variance; with
                            // ping 100, variance 4 and no special state it is 5 + 5 + 2 = 12 ms,
                            // so the delta 30 example above (20 ms early) counts as fast.
                            float maxMs   = 5f + (specialState ? 10f : 0f) + (float)(ping * 0.05) + (float)(jitter * 0.5);
                            
                            // Fast packets only build the balance for players below 250 ms ping
                            // without special state; once timerBalance passes 250 one Timer point
                            // is added, and above 12 points the player is flagged and the level
                            // set to 10.
                            if (actualMs > maxMs && !specialState && ping < 250) {
                                data.adjustTimer(actualMs);
                                if (data.timerBalance > 250f) {
                                    data.addVl("Timer", 1.0);
                                    if (data.getVl("Timer") > 12.0) {
                                        plugin.flag(player, "Timer",
                                                String.format("acc=%.1f delta=%dms ping=%d var=%.1f", data.timerBalance, delta, ping, jitter),
                                                null);
                                        data.setVl("Timer", 10.0);
                                    }
                                    // Reset accumulator after flag
                                    data.timerBalance = 150f;
                                }
                            } else {
                                // Slow or on-time packets drain the balance by 80 percent of the
                                // gap: delta 70 gives actualMs -20 and a drain of 16, while delta
                                // exactly 50 drains nothing.
                                data.adjustTimer(-Math.abs(actualMs) * 0.8f);
                                if (data.timerBalance < 0f) data.timerBalance = 0f;
                                data.decayVl("Timer", 0.6);
                            }
                        }
                    } // end timer enabled check
                }

                // The times are stored after the checks so the next packet's delta is measured
                // from this one.
                data.lastFlyingTime = now;
                data.lastPacketTime = now;
                data.flyingPacketCount++;

                // onGround is read in its own try so a wrapper failure still leaves the timestamps
                // updated and the return below reached.
                try {
                    data.onGround = flying.isOnGround();
                } catch (Exception ignored) { }

                return;
            }

            // ── 1. CPS TRACKING (runs regardless of combat state) ───────────────
            if (packetType.equals(PacketType.Play.Client.ANIMATION)) {
                data.lastArmSwingTime = now;
                data.armSwinging = true;
                if (plugin.actionTracker != null) {
                    plugin.actionTracker.record(player, ActionTracker.ActionKind.ANIMATION, now);
                }

                // The gap is taken before lastClickTime is overwritten; for the first swing
                // lastClickTime is 0, so the gap is huge and the interval check below skips it.
                long msSinceLastSwing = now - data.lastClickTime;
                data.lastClickTime = now;

                // Guard: only run CPS + AutoClicker when enabled in config
                if (!plugin.isCheckEnabled("combat", "autoclicker")) return;
                // Exempt players are skipped
                if (data.exempt || data.isInWater() || data.isFlying()) return;

                // Hard CPS flag
                int cps = data.getCps();
                // More than 18 clicks per second adds 3 per swing, so two such swings in a row
                // pass 5 and flag, after which the level restarts at 2.
                if (cps > 18) {
                    data.addVl("AutoClicker", 3.0);
                    if (data.getVl("AutoClicker") > 5.0) {
                        plugin.flag(player, "AutoClicker", String.format("high-cps (cps=%d)", cps), null);
                        data.setVl("AutoClicker", 2.0);
                    }
                }

                // Click interval pattern check
                if (msSinceLastSwing < 1000 && msSinceLastSwing > 0) {
                    // Only gaps between 1 ms and 999 ms are stored, keeping pauses between click
                    // bursts out of the variance.
                    data.addClickInterval((int) msSinceLastSwing);
                    double variance = data.getClickVariance();
                    // With at least 12 stored intervals, variance under 2 is treated as blatant;
                    // with at least 15, variance under 6 adds a smaller 1.5 and needs a level
                    // above 6 to flag. Anything else decays the level by 0.1 per click.
                    if (data.clickIntervals.size() >= 12 && variance < 2.0 && !data.hasSpecialState()) {
                        data.addVl("AutoClicker", 3.0);
                        if (data.getVl("AutoClicker") > 5.0) {
                            plugin.flag(player, "AutoClicker", String.format("blatant-consistency (var=%.3f)", variance), null);
                            data.setVl("AutoClicker", 2.0);
                        }
                    } else if (data.clickIntervals.size() >= 15 && variance < 6.0 && !data.hasSpecialState()) {
                        data.addVl("AutoClicker", 1.5);
                        if (data.getVl("AutoClicker") > 6.0) {
                            plugin.flag(player, "AutoClicker", String.format("consistent (var=%.2f)", variance), null);
                            data.setVl("AutoClicker", 3.0);
                        }
                    } else {
                        data.decayVl("AutoClicker", 0.1);
                    }
                }
                return;
            }

            // ── 2. INTERACT / ATTACK ─────────────────────────────────────────
            if (packetType.equals(PacketType.Play.Client.INTERACT_ENTITY)) {
                try {
                    WrapperPlayClientInteractEntity interact = new WrapperPlayClientInteractEntity(event);
                    if (plugin.actionTracker != null) {
                        plugin.actionTracker.record(player, ActionTracker.ActionKind.INTERACT, now);
                    }
                    if (interact.getAction() == WrapperPlayClientInteractEntity.InteractAction.ATTACK) {
                        data.lastAttackTime = now;
                        int targetEntityId = interact.getEntityId();
                        data.lastAttackedEntityId = targetEntityId;
                        Location snapshotLocation = null;
                        EntitySnapshot snapshot = data.getEntitySnapshot(targetEntityId);
                        if (snapshot != null) {
                            // A snapshot older than 5 seconds gives no location, so the task falls
                            // back to the entity's live location.
                            if ((System.currentTimeMillis() - snapshot.timestamp) < 5000) {
                                snapshotLocation = snapshot.toLocation(player.getWorld());
                            }
                        }

                        // Provide an effectively-final value to the lambda
                        final Location trackedLocation = snapshotLocation;
                        // runTask finds the entity and runs the checks on the server's main thread in
                        // a later tick, since only that thread may read the world's entity list. The
                        // player may have logged out and the entity may be gone by then, so both are
                        // checked again inside.
                        plugin.getServer().getScheduler().runTask(plugin, () -> {
                            // The lambda captures player, data, snapshot and now from the packet
                            // thread; now is the receive time, not the time the task runs.
                            if (!player.isOnline()) return;
                            Entity entity = null;
                            Location location = trackedLocation;
                            for (Entity e : player.getWorld().getEntities()) {
                                if (e.getEntityId() == targetEntityId) {
                                    entity = e;
                                    if (location == null) {
                                        location = e.getLocation();
                                    }
                                    break;
                                }
                            }
                            // An existing snapshot is stored again as is; otherwise the location
                            // found from the live entity seeds a new snapshot, so later move
                            // packets from onPacketSend have a base to add deltas to.
                            if (snapshot != null) {
                                data.putEntitySnapshot(targetEntityId, snapshot);
                            } else if (location != null) {
                                data.updateEntitySnapshot(targetEntityId, location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
                            }
                            // The movement and interact checks only run when the entity is still
                            // in the world and valid.
                            if (entity != null && entity.isValid()) {
                                if (plugin.movementCheck != null) {
                                    plugin.movementCheck.onAttack(player, data, now, data.lastPacketTime);
                                }
                                plugin.interactCheck.handleAttack(player, entity, location);
                            }
                        });
                    }
                } catch (Exception e) {
                    plugin.logError(e, "PacketEvents_Attack");
                }
                return;
            }

            // ── 3. BLOCK PLACE (update item-use state) ───────────────────────
            if (packetType.equals(PacketType.Play.Client.PLAYER_BLOCK_PLACEMENT)) {
                if (plugin.actionTracker != null) {
                    plugin.actionTracker.record(player, ActionTracker.ActionKind.BLOCK_PLACE, now);
                }
                // The held items are read on the packet thread at the moment the placement packet
                // arrives.
                PlayerInventory inv = player.getInventory();
                ItemStack mainItem = inv.getItemInMainHand();
                ItemStack offItem  = inv.getItemInOffHand();
                boolean usingMain  = false;
                boolean usingOff   = false;

                // Matching is by substring of the material name; BOW only at its end, so CROSSBOW
                // matches as well but BOWL does not.
                // Item use is set here and cleared only on release, drop or slot change.
                if (mainItem != null) {
                    Material mat = mainItem.getType();
                    String name = mat.name();
                    usingMain = mat.isEdible()
                            || name.contains("SHIELD")
                            || name.endsWith("BOW")
                            || name.contains("TRIDENT")
                            || name.contains("POTION")
                            || name.contains("DRINK")
                            || name.contains("STEW");
                }
                if (offItem != null) {
                    Material mat = offItem.getType();
                    String name = mat.name();
                    usingOff = mat.isEdible()
                            || name.contains("SHIELD")
                            || name.endsWith("BOW")
                            || name.contains("TRIDENT")
                            || name.contains("POTION")
                            || name.contains("DRINK")
                            || name.contains("STEW");
                }
                // A placement never clears item use here; only a placement holding a matching item
                // sets it.
                if (usingMain || usingOff) {
                    data.setUsingItem(true);
                }
                return;
            }

            // ── 4. BLOCK DIG (update item-use state + dig tracking) ─────────────────
            if (packetType.equals(PacketType.Play.Client.PLAYER_DIGGING)) {
                WrapperPlayClientPlayerDigging digging = new WrapperPlayClientPlayerDigging(event);
                DiggingAction action = digging.getAction();
                // Releasing the use button or dropping an item ends item use.
                if (action == DiggingAction.RELEASE_USE_ITEM
                        || action == DiggingAction.DROP_ITEM
                        || action == DiggingAction.DROP_ITEM_STACK) {
                    data.setUsingItem(false);
                }
                if (action == DiggingAction.START_DIGGING
                        || action == DiggingAction.CANCELLED_DIGGING
                        || action == DiggingAction.FINISHED_DIGGING) {
                    data.lastDiggingTime = System.currentTimeMillis();
                    // Both START and FINISHED set lastDigStartTime, so after a finished dig it
                    // holds the finish time.
                    if (action == DiggingAction.START_DIGGING) {
                        data.lastDigStartTime = System.currentTimeMillis();
                    } else if (action == DiggingAction.FINISHED_DIGGING) {
                        data.lastDigStartTime = System.currentTimeMillis();
                    }
                    // Only a start records the block position; cancel and finish leave the earlier
                    // digStartLocation in place.
                    if (action == DiggingAction.START_DIGGING) {
                        data.digStartLocation = new Location(
                                player.getWorld(),
                                digging.getBlockPosition().getX(),
                                digging.getBlockPosition().getY(),
                                digging.getBlockPosition().getZ());
                    }
                }
                return;
            }

            // ── 5. CLIENT STATUS (inventory open) ────────────────────────────
            if (packetType.equals(PacketType.Play.Client.CLIENT_STATUS)) {
                try {
                    WrapperPlayClientClientStatus status = new WrapperPlayClientClientStatus(event);
                    // Only the open-inventory status marks the inventory open; other status
                    // actions and wrapper failures leave it unchanged.
                    if (status.getAction() == WrapperPlayClientClientStatus.Action.OPEN_INVENTORY_ACHIEVEMENT) {
                        data.setInventoryOpen(true);
                    }
                } catch (Exception ignored) {}
                return;
            }

            // ── 6. CLICK WINDOW (inventory click) ────────────────────────────
            if (packetType.equals(PacketType.Play.Client.CLICK_WINDOW)) {
                data.setInventoryOpen(true);
                double spd = data.horizontalSpeed;

                // ── GUI Movement ──────────────────────────────────────────────
                if (plugin.isCheckEnabled("movement", "guimove")) {
                    // GuiMove counts a click as suspicious when the player is not sprinting, over
                    // 10 ticks passed since the last click, airTicks is above 25 and horizontal
                    // speed is above 0.22; over 8 it flags and the level restarts at 5.
                    if (!data.isSprinting()
                            && data.ticksSinceClick > 10
                            && data.getAirTicks() > 25
                            && spd > 0.22) {
                        data.addVl("GuiMove", 2.0);
                        if (data.getVl("GuiMove") > 8.0) {
                            plugin.flag(player, "GuiMove", String.format("click-move (spd=%.2f)", spd), null);
                            data.setVl("GuiMove", 5.0);
                        }
                    }
                }
                return;
            }

            // Closing a window is the only packet here that clears inventoryOpen.
            if (packetType.equals(PacketType.Play.Client.CLOSE_WINDOW)) {
                data.setInventoryOpen(false);
                return;
            }

            // ── 7. HELD ITEM CHANGE (slot swap cancels item use) ─────────────
            if (packetType.equals(PacketType.Play.Client.HELD_ITEM_CHANGE)) {
                // Switching hotbar slot ends item use, matching the release and drop cases in the
                // dig section.
                data.setUsingItem(false);
                data.lastHeldItemTime = now;
                return;
            }


        } catch (Throwable t) {
            // Every Throwable from the checks is logged under this tag and not rethrown to
            // PacketEvents.
            plugin.logError(t, "PacketEvents_Receive");
        }
    }

    @Override
    public final void onPacketSend(PacketSendEvent event) {
        try {
            // Disabled plugin and bypassed players skip all send-side tracking, so their
            // confirmation queue, entity snapshots and velocity history stop updating.
            if (!plugin.enabled) return;
            Object eventPlayer = event.getPlayer();
            if (eventPlayer instanceof Player) {
                Player player = (Player) eventPlayer;
                if (Main.isBypassed(player)) return;

                PlayerData data = plugin.getData(player);
                if (data == null) return;

                if (event.getPacketType().equals(PacketType.Play.Server.WINDOW_CONFIRMATION)) {
                    WrapperPlayServerWindowConfirmation conf = new WrapperPlayServerWindowConfirmation(event);
                    data.lastWindowId = conf.getWindowId();
                    // Each sent confirmation queues its action id and overwrites windowSentTime,
                    // so latency on the receive side is measured from the latest send even when an
                    // older id is answered.
                    data.pendingWindowIds.offer((int) conf.getActionId());
                    data.windowSentTime = System.currentTimeMillis();
                    // The queue keeps at most 20 ids; older ids are dropped and their late answers
                    // no longer count.
                    while (data.pendingWindowIds.size() > 20) {
                        data.pendingWindowIds.poll();
                    }
                    return;
                }

                if (event.getPacketType().equals(PacketType.Play.Server.PLUGIN_MESSAGE)) {
                    WrapperPlayServerPluginMessage pluginMsg = new WrapperPlayServerPluginMessage(event);
                    String channel = pluginMsg.getChannelName();
                    // Registration payloads are NUL-separated channel names; only names starting
                    // with minecraft: or bungeecord:, or equal to REGISTER, are kept and rejoined
                    // with NUL, so a payload of minecraft:brand, foo:bar and bungeecord:main
                    // becomes minecraft:brand and bungeecord:main.
                    if (("minecraft:register".equals(channel) || "REGISTER".equals(channel))) {
                        byte[] payloadBytes = pluginMsg.getData();
                        if (payloadBytes != null) {
                            String payload = new String(payloadBytes, StandardCharsets.UTF_8);
                            StringBuilder filtered = new StringBuilder();
                            for (String ch : payload.split("\0")) {
                                if (ch.startsWith("minecraft:") || ch.startsWith("bungeecord:") || ch.equals("REGISTER")) {
                                    if (filtered.length() > 0) filtered.append("\0");
                                    filtered.append(ch);
                                }
                            }
                            // The rewritten bytes replace the payload in the outgoing packet; this
                            // section has no return, but none of the later type checks match a
                            // plugin message.
                            pluginMsg.setData(filtered.toString().getBytes(StandardCharsets.UTF_8));
                        }
                    }
                }

                // A teleport sets an absolute position and rotation, creating or replacing the
                // snapshot for that entity.
                if (event.getPacketType().equals(PacketType.Play.Server.ENTITY_TELEPORT)) {
                    WrapperPlayServerEntityTeleport teleport = new WrapperPlayServerEntityTeleport(event);
                    data.updateEntitySnapshot(teleport.getEntityId(), teleport.getPosition().getX(), teleport.getPosition().getY(), teleport.getPosition().getZ(), teleport.getYaw(), teleport.getPitch());
                    return;
                }

                if (event.getPacketType().equals(PacketType.Play.Server.ENTITY_RELATIVE_MOVE)) {
                    WrapperPlayServerEntityRelativeMove move = new WrapperPlayServerEntityRelativeMove(event);
                    EntitySnapshot current = data.getEntitySnapshot(move.getEntityId());
                    int entityId = move.getEntityId();
                    if (current != null) {
                        double x = current.x + move.getDeltaX();
                        double y = current.y + move.getDeltaY();
                        double z = current.z + move.getDeltaZ();
                        // Relative moves keep the tracked rotation of an existing snapshot
                        EntitySnapshot tracked = data.entitySnapshots.get(entityId);
                        if (tracked == null) {
                            tracked = new EntitySnapshot(entityId, x, y, z, 0.0F, 0.0F);
                            data.entitySnapshots.put(entityId, tracked);
                        } else {
                            tracked.x = x;
                            tracked.y = y;
                            tracked.z = z;
                            tracked.timestamp = System.currentTimeMillis();
                        }
                        data.putEntitySnapshot(entityId, tracked);
                    }
                    return;
                }

                if (event.getPacketType().equals(PacketType.Play.Server.ENTITY_RELATIVE_MOVE_AND_ROTATION)) {
                    WrapperPlayServerEntityRelativeMoveAndRotation move = new WrapperPlayServerEntityRelativeMoveAndRotation(event);
                    EntitySnapshot current = data.getEntitySnapshot(move.getEntityId());
                    if (current != null) {
                        // Moves for entities with no snapshot are dropped, since there is no base
                        // position to add the deltas to.
                        data.updateEntitySnapshot(move.getEntityId(), current.x + move.getDeltaX(), current.y + move.getDeltaY(), current.z + move.getDeltaZ(), move.getYaw(), move.getPitch());
                    }
                    return;
                }

                if (event.getPacketType().equals(PacketType.Play.Server.ENTITY_ROTATION)) {
                    WrapperPlayServerEntityRotation rotation = new WrapperPlayServerEntityRotation(event);
                    EntitySnapshot current = data.getEntitySnapshot(rotation.getEntityId());
                    if (current != null) {
                        // Rotation is written into the existing snapshot object without touching
                        // its timestamp, so it does not make an old snapshot count as fresh for
                        // the 5 second window in the attack section.
                        current.yaw = rotation.getYaw();
                        current.pitch = rotation.getPitch();
                    }
                    return;
                }

                if (event.getPacketType().equals(PacketType.Play.Server.ENTITY_VELOCITY)) {
                    WrapperPlayServerEntityVelocity vel = new WrapperPlayServerEntityVelocity(event);
                    // Only velocity sent for the player's own entity is recorded; velocity for
                    // other entities is ignored.
                    if (vel.getEntityId() == player.getEntityId()) {
                        Vector3d packetVel = vel.getVelocity();
                        Vector incoming = new Vector(packetVel.getX(), packetVel.getY(), packetVel.getZ());
                        data.recentVelocities.offer(incoming.clone());
                        // recentVelocities keeps the 5 newest; each stored vector and lastVelocity
                        // are separate clones, so changing one does not change the other.
                        while (data.recentVelocities.size() > 5) {
                            data.recentVelocities.poll();
                        }
                        data.lastVelocity = incoming.clone();
                        data.lastVelocityTime = System.currentTimeMillis();
                        // The speed multiplier at the moment of knockback is saved beside the
                        // velocity.
                        data.lastSpeedMultiplier = data.speedMultiplier;
                    }
                    return;
                }
            }
        } catch (Throwable t) {
            // Send-side failures are logged under their own tag and the packet is still sent.
            plugin.logError(t, "PacketEvents_Send");
        }
    }

}
