/*
 * Runs the whole plug-in. onEnable reads the config, makes a PlayerData for each player already
 * online and registers the listener checks together with Main itself. It also collects a list of
 * Check objects that Main runs itself, binds the alphaac command, and starts the packet listener
 * and the helper trackers. Main's own handlers keep one PlayerData per online UUID from join to
 * quit, update its timestamps, and pass each event to runChecks, which calls every Check whose
 * config key is on. Checks report through flag, which raises the player's violation count,
 * messages staff and the console, and cancels the event when it can be cancelled. The rest are
 * staff tools: a control panel that flips config keys, an offline inspect screen, vanish, an
 * inventory stash and a ban hammer.
 */
package com.alpha.alphaac;

import com.alpha.alphaac.checks.AcPacketListener;
import com.alpha.alphaac.checks.ActionTracker;
import com.alpha.alphaac.checks.AimAssistCheck;
import com.alpha.alphaac.checks.AlphaCommand;
import com.alpha.alphaac.checks.AutoJumpCheck;
import com.alpha.alphaac.checks.AutoShiftCheck;
import com.alpha.alphaac.checks.BaritonePatternCheck;
import com.alpha.alphaac.checks.BedLeaveCheck;
import com.alpha.alphaac.checks.BedrockCheck;
import com.alpha.alphaac.checks.Check;
import com.alpha.alphaac.checks.ChestStealerCheck;
import com.alpha.alphaac.checks.DebugInfoListener;
import com.alpha.alphaac.checks.ElytraCheck;
import com.alpha.alphaac.checks.FlagLimiter;
import com.alpha.alphaac.checks.GhostHandCheck;
import com.alpha.alphaac.checks.GroundSpoofCheck;
import com.alpha.alphaac.checks.InteractCheck;
import com.alpha.alphaac.checks.InvalidPitchCheck;
import com.alpha.alphaac.checks.InvalidYawCheck;
import com.alpha.alphaac.checks.InventoryCheck;
import com.alpha.alphaac.checks.MetricsReporter;
import com.alpha.alphaac.checks.MovementData;
import com.alpha.alphaac.checks.MovementPredictor;
import com.alpha.alphaac.checks.NoClipCheck;
import com.alpha.alphaac.checks.NoFallCheck;
import com.alpha.alphaac.checks.NukerCheck;
import com.alpha.alphaac.checks.PathingCheck;
import com.alpha.alphaac.checks.PingLatencyTracker;
import com.alpha.alphaac.checks.PlayerData;
import com.alpha.alphaac.checks.ProtocolCheck;
import com.alpha.alphaac.checks.ScaffoldCheck;
import com.alpha.alphaac.checks.StatisticsChecker;
import com.alpha.alphaac.checks.TpsMonitor;
import com.alpha.alphaac.checks.XrayCheck;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerBedLeaveEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The plug-in: wires the checks, the packet listener and the command together, keeps one
 * PlayerData per online player and reports flags to staff.
 */
public final class Main extends JavaPlugin implements Listener {

    /**
     * onInventoryClick recognises both screens only by their view titles, so these strings must
     * match exactly between opening a screen and handling clicks in it.
     */
    private static final String PANEL_TITLE = "AlphaAC Control Panel";
    private static final String INSPECT_TITLE = "AlphaAC Inspect: ";
    /**
     * isHammer compares the display name exactly, so only an axe carrying this name counts as the
     * hammer.
     */
    private static final String HAMMER_NAME = "§c§lBan Hammer";

    /**
     * Set at the start of onEnable; the static getPrefix reads the config through it.
     */
    private static Main instance;

    /**
     * Read from the config key "enabled". When it is false, onMove returns at once and runChecks
     * does nothing, but the other handlers still stamp their times.
     */
    public boolean enabled = true;
    /**
     * Decides whether onMove feeds speed, yaw and pitch samples to statisticsChecker.
     */
    public boolean statisticsEnabled;
    public TpsMonitor tpsMonitor;
    public PingLatencyTracker pingTracker;
    public ActionTracker actionTracker;
    public MovementPredictor movementCheck;
    public InteractCheck interactCheck;
    public FlagLimiter flagLimiter;
    /**
     * Maps each staff UUID to the time, in ms, when flag last played the alert sound to them.
     */
    public final Map<UUID, Long> alertCooldowns = new ConcurrentHashMap<>();
    /**
     * Keyed by lower-case player name, so lookups must lower-case the name too. A later quit under
     * the same name replaces the earlier record.
     */
    public final Map<String, OfflineRecord> offlineRecords = new ConcurrentHashMap<>();

    /**
     * Holds one entry per online player; getData returns null for any UUID missing here, so every
     * handler checks the result for null.
     */
    private final Map<UUID, PlayerData> playerData = new ConcurrentHashMap<>();
    private final Set<UUID> alertsOff = ConcurrentHashMap.newKeySet();
    private final Set<UUID> vanished = ConcurrentHashMap.newKeySet();
    /**
     * Each value holds three arrays in the order restoreInventory reads them: main contents,
     * armour, and a one-element off-hand array.
     */
    private final Map<UUID, ItemStack[][]> stashedInventories = new ConcurrentHashMap<>();
    /**
     * Full config paths of the panel items in slot order. openGui rebuilds the list and
     * onInventoryClick reads it; one list is shared by every viewer, so it always reflects the
     * panel opened most recently.
     */
    private final List<String> panelKeys = new ArrayList<>();
    /**
     * runChecks calls these in list order.
     */
    private final List<Check> checks = new ArrayList<>();
    private AcPacketListener packetListener;
    private StatisticsChecker statisticsChecker;
    private MetricsReporter metricsReporter;

    /** What is kept of a player after they leave, for the offline inspect screen. */
    public static class OfflineRecord {
        public final String name;
        public final int violations;
        public final int punishments;
        public final String clientBrand;
        /**
         * Epoch milliseconds taken at quit.
         */
        public final long lastSeen;

        public OfflineRecord(String name, int violations, int punishments, String clientBrand, long lastSeen) {
            this.name = name;
            this.violations = violations;
            this.punishments = punishments;
            this.clientBrand = clientBrand;
            this.lastSeen = lastSeen;
        }
    }

    @Override
    public void onEnable() {
        instance = this;
        // Writes the bundled config only when none exists yet, so readSettings has a file to read.
        saveDefaultConfig();
        readSettings();
        // Players who are already online get no join event, so their data is created here.
        for (Player player : Bukkit.getOnlinePlayers()) {
            playerData.put(player.getUniqueId(), new PlayerData(this, player));
        }

        interactCheck = new InteractCheck(this);
        // Every listener here, Main included, receives Bukkit events directly.
        for (Listener listener : Arrays.asList(new GroundSpoofCheck(this), interactCheck, new InventoryCheck(this),
                new NoFallCheck(this), new NukerCheck(this), new ProtocolCheck(this), new NoClipCheck(this),
                new ScaffoldCheck(this), new PathingCheck(this), new XrayCheck(this), new DebugInfoListener(this), this)) {
            getServer().getPluginManager().registerEvents(listener, this);
        }
        // These are not registered as listeners; only runChecks calls them, from Main's own
        // handlers.
        checks.addAll(Arrays.asList(new AimAssistCheck(), new AutoJumpCheck(), new AutoShiftCheck(),
                new BaritonePatternCheck(), new BedLeaveCheck(), new BedrockCheck(), new ChestStealerCheck(this),
                new GhostHandCheck(), new InvalidPitchCheck(), new InvalidYawCheck()));

        AlphaCommand command = new AlphaCommand(this);
        // alphaac must be declared in the plug-in descriptor; otherwise getCommand returns null
        // and the next line throws.
        PluginCommand pluginCommand = getCommand("alphaac");
        pluginCommand.setExecutor(command);
        pluginCommand.setTabCompleter(command);

        packetListener = new AcPacketListener();
        // The plug-in is handed over before run.
        packetListener.setPlugin(this);
        packetListener.run();

        tpsMonitor = new TpsMonitor(this);
        // Runs every tick, starting one tick from now.
        getServer().getScheduler().runTaskTimer(this, tpsMonitor, 1L, 1L);
        pingTracker = new PingLatencyTracker(this);
        actionTracker = new ActionTracker();
        flagLimiter = new FlagLimiter();
        statisticsChecker = new StatisticsChecker(this);
        movementCheck = new MovementPredictor(this);
        metricsReporter = new MetricsReporter(this);
    }

    @Override
    public void onDisable() {
        // The field is still null if onEnable stopped before creating the listener.
        if (packetListener != null) packetListener.unregister();
    }

    @Override
    public void reloadConfig() {
        super.reloadConfig();
        readSettings();
    }

    private void readSettings() {
        enabled = getConfig().getBoolean("enabled", true);
        statisticsEnabled = getConfig().getBoolean("statistics.enabled", false);
    }

    // ── Player data ──────────────────────────────────────────────────────────

    public PlayerData getData(Player player) {
        return player == null ? null : playerData.get(player.getUniqueId());
    }

    public PlayerData getPlayerData(Player player) {
        return getData(player);
    }

    public MovementData getMovementData(Player player) {
        return getData(player);
    }

    // ── Reports ──────────────────────────────────────────────────────────────

    /** Reports a player to staff and the console, and cancels the event where it can be. */
    public void flag(Player player, String check, String info, Object event) {
        if (isBypassed(player)) return;
        PlayerData data = getData(player);
        int violations = 0;
        // Pre-increment, so the message counts this flag: a player's third flag shows "x3". With
        // no data the message shows 0.
        if (data != null) violations = ++data.violations;
        if (metricsReporter != null) metricsReporter.recordFlag(check);

        // The config may override the text; %prefix%, %player%, %check%, %info% and %violations%
        // are replaced in turn, then the & colour codes are translated.
        String alert = color(getConfig().getString("messages.alert",
                        "%prefix% &8» &f%player% &7failed &b%check% &8(&7%info%&8) &7x%violations%")
                .replace("%prefix%", getPrefix())
                .replace("%player%", player.getName())
                .replace("%check%", check)
                .replace("%info%", info)
                .replace("%violations%", String.valueOf(violations)));
        long now = System.currentTimeMillis();
        for (Player staff : Bukkit.getOnlinePlayers()) {
            // Only ops or holders of alphaac.alerts receive alerts, and only when they have not
            // turned them off.
            if ((!staff.isOp() && !staff.hasPermission("alphaac.alerts")) || alertsOff.contains(staff.getUniqueId())) continue;
            staff.sendMessage(alert);
            // The sound plays at most once a minute per staff member.
            if (now - alertCooldowns.getOrDefault(staff.getUniqueId(), 0L) > 60000L) {
                staff.playSound(staff.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 1.0f, 1.0f);
                alertCooldowns.put(staff.getUniqueId(), now);
            }
        }
        // The console gets the same text with colour codes stripped.
        getLogger().info(ChatColor.stripColor(alert));
        // A null event, or any event that cannot be cancelled, is only reported.
        if (event instanceof Cancellable) ((Cancellable) event).setCancelled(true);
    }

    public boolean isCheckEnabled(String category, String name) {
        // A missing key counts as enabled. Example: "combat" and "killaura" read
        // checks.combat.killaura.
        return getConfig().getBoolean("checks." + category + "." + name, true);
    }

    public void logError(Throwable error, String where) {
        getLogger().warning("Error in " + where + ": " + error);
    }

    public static boolean hasAccess(Player player) {
        return player.isOp() || player.hasPermission("alphaac.admin");
    }

    public static boolean isBypassed(Player player) {
        return player.hasPermission("alphaac.bypass");
    }

    public static String getPrefix() {
        return color(instance.getConfig().getString("prefix", "&b&lAlphaAC"));
    }

    private static String color(String text) {
        return ChatColor.translateAlternateColorCodes('&', text);
    }

    public void toggleAlerts(Player player) {
        // remove returns true only when alerts were off, so the call turns them back on; otherwise
        // the player is added and alerts go off.
        boolean wasOff = alertsOff.remove(player.getUniqueId());
        if (!wasOff) alertsOff.add(player.getUniqueId());
        player.sendMessage(getPrefix() + (wasOff ? " §8» §aAlerts enabled." : " §8» §cAlerts disabled."));
    }

    // ── Screens ──────────────────────────────────────────────────────────────

    /** Opens the control panel: one item per check of config `checks`, showing on or off. */
    public void openGui(Player player) {
        // Rebuilt from the config on every open, so keys added or removed since the last open show
        // up.
        panelKeys.clear();
        ConfigurationSection section = getConfig().getConfigurationSection("checks");
        if (section != null) {
            for (String category : section.getKeys(false)) {
                ConfigurationSection names = section.getConfigurationSection(category);
                if (names == null) continue;
                // Reads exactly two levels, checks.<category>.<name>. Only keys under a category
                // section become items.
                for (String name : names.getKeys(false)) panelKeys.add("checks." + category + "." + name);
            }
        }
        // Rounds the key count up to whole rows of 9, from 9 to 54 slots. Example: 10 keys give
        // (10+8)/9*9 = 18, 0 keys give 9, and 70 keys give 54, so keys past slot 53 get no item.
        int size = Math.min(54, Math.max(9, (panelKeys.size() + 8) / 9 * 9));
        Inventory panel = Bukkit.createInventory(null, size, PANEL_TITLE);
        for (int slot = 0; slot < panelKeys.size() && slot < size; slot++) {
            String key = panelKeys.get(slot);
            // Defaults to true, the same as isCheckEnabled.
            boolean on = getConfig().getBoolean(key, true);
            panel.setItem(slot, item(on ? Material.LIME_DYE : Material.GRAY_DYE,
                    (on ? "§a" : "§c") + key.substring("checks.".length()),
                    on ? "§7Enabled - click to disable" : "§7Disabled - click to enable"));
        }
        player.openInventory(panel);
    }

    /** Opens a read-only screen showing what is kept of an offline player. */
    public static void openOfflineInspect(Player viewer, String name, OfflineRecord record) {
        // The title ends with the stored name, and only the INSPECT_TITLE prefix is matched when
        // clicks are handled.
        Inventory screen = Bukkit.createInventory(null, 9, INSPECT_TITLE + record.name);
        screen.setItem(4, item(Material.PAPER, "§e" + record.name,
                "§7Violations: §e" + record.violations,
                "§7Punishments: §c" + record.punishments,
                "§7Client: §b" + record.clientBrand,
                "§7Last seen: §f" + new java.util.Date(record.lastSeen)));
        viewer.openInventory(screen);
    }

    private static ItemStack item(Material material, String name, String... lore) {
        ItemStack stack = new ItemStack(material);
        ItemMeta meta = stack.getItemMeta();
        meta.setDisplayName(name);
        meta.setLore(Arrays.asList(lore));
        stack.setItemMeta(meta);
        return stack;
    }

    // ── Staff tools ──────────────────────────────────────────────────────────

    public void applyVanish(Player player) {
        vanished.add(player.getUniqueId());
        for (Player other : Bukkit.getOnlinePlayers()) {
            // Hides the player only from those online now; onJoin hides them from anyone who joins
            // later.
            if (!other.equals(player)) other.hidePlayer(this, player);
        }
    }

    public void unvanish(Player player) {
        vanished.remove(player.getUniqueId());
        for (Player other : Bukkit.getOnlinePlayers()) {
            if (!other.equals(player)) other.showPlayer(this, player);
        }
    }

    public void stashInventory(Player player) {
        PlayerInventory inventory = player.getInventory();
        ItemStack offHand = inventory.getItemInOffHand();
        // One stash per player; stashing again replaces the earlier stash. The off-hand item goes
        // into a one-element array so it fits the ItemStack[][].
        stashedInventories.put(player.getUniqueId(), new ItemStack[][]{
                inventory.getContents().clone(), inventory.getArmorContents().clone(),
                {offHand == null ? null : offHand.clone()}});
    }

    public void restoreInventory(Player player) {
        // Removing the stash makes it restore only once; with no stash, nothing changes.
        ItemStack[][] stash = stashedInventories.remove(player.getUniqueId());
        if (stash == null) return;
        PlayerInventory inventory = player.getInventory();
        inventory.setContents(stash[0]);
        inventory.setArmorContents(stash[1]);
        inventory.setItemInOffHand(stash[2][0]);
    }

    public void beginSpectating(Player staff, Player target) {
        giveBanHammer(staff);
    }

    public void giveBanHammer(Player player) {
        // addItem hands back what does not fit, and that result is ignored here, so a full
        // inventory gets no hammer.
        player.getInventory().addItem(item(Material.GOLDEN_AXE, HAMMER_NAME, "§7Hit a player to ban them."));
    }

    public void removeHammer(Player player) {
        PlayerInventory inventory = player.getInventory();
        ItemStack[] contents = inventory.getContents();
        // Indexes from getContents line up with setItem slots, so every slot holding a hammer is
        // emptied.
        for (int slot = 0; slot < contents.length; slot++) {
            if (isHammer(contents[slot])) inventory.setItem(slot, null);
        }
        if (isHammer(inventory.getItemInOffHand())) inventory.setItemInOffHand(null);
    }

    private static boolean isHammer(ItemStack stack) {
        return stack != null && stack.getType() == Material.GOLDEN_AXE && stack.hasItemMeta()
                && HAMMER_NAME.equals(stack.getItemMeta().getDisplayName());
    }

    // ── Listener ─────────────────────────────────────────────────────────────

    // Runs first, so the other listeners find the new player's data on join.
    @EventHandler(priority = EventPriority.LOWEST)
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // Replaces any entry made in onEnable for the same UUID.
        playerData.put(player.getUniqueId(), new PlayerData(this, player));
        // Hides each vanished staff member from the player who just joined.
        for (UUID id : vanished) {
            Player staff = Bukkit.getPlayer(id);
            if (staff != null && !staff.equals(player)) player.hidePlayer(this, staff);
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        PlayerData data = playerData.remove(player.getUniqueId());
        // A record is kept only when the player had data; its key is the lower-cased name,
        // matching offlineRecords.
        if (data != null) {
            offlineRecords.put(player.getName().toLowerCase(), new OfflineRecord(player.getName(),
                    data.violations, data.punishments, data.clientBrand, System.currentTimeMillis()));
        }
        // What the other parts keep of the player goes with them; the listener checks drop theirs
        // on this event too.
        pingTracker.pendingPingIds.remove(player);
        pingTracker.pingSentTimes.remove(player);
        statisticsChecker.removePlayer(player.getUniqueId());
        actionTracker.remove(player);
        flagLimiter.remove(player);
    }

    @EventHandler
    public void onTeleport(PlayerTeleportEvent event) {
        PlayerData data = getData(event.getPlayer());
        // isRecentlyTeleported treats the player as teleported for one second after this stamp.
        if (data != null) data.lastTeleportTime = System.currentTimeMillis();
    }

    @EventHandler
    public void onMove(PlayerMoveEvent event) {
        // When the plug-in is off, even recordMove is skipped, so the movement history stops.
        if (!enabled) return;
        Player player = event.getPlayer();
        PlayerData data = getData(player);
        Location from = event.getFrom();
        Location to = event.getTo();
        if (data == null || to == null) return;
        // Recorded before the checks run, so they see the state after this move.
        data.recordMove(from, to, System.currentTimeMillis());
        runChecks(player, data, event);
        // Called directly, not through runChecks, so the checks.* keys do not gate it here.
        ElytraCheck.check(player, data, from, to, this);
        if (statisticsEnabled) {
            statisticsChecker.recordSample(player, "speed", data.getSpeed());
            // yawChange wraps the turn, so a yaw going from 359 to 1 counts as 2, not 358.
            statisticsChecker.recordSample(player, "yaw", Math.abs(MovementData.yawChange(from.getYaw(), to.getYaw())));
            statisticsChecker.recordSample(player, "pitch", Math.abs(to.getPitch() - from.getPitch()));
        }
    }

    @EventHandler
    public void onSneak(PlayerToggleSneakEvent event) {
        runChecks(event.getPlayer(), event);
    }

    @EventHandler
    public void onBedLeave(PlayerBedLeaveEvent event) {
        runChecks(event.getPlayer(), event);
    }

    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        Player player = event.getPlayer();
        PlayerData data = getData(player);
        ItemStack used = event.getItem();
        // Only a firework rocket used while gliding stamps lastBoostMs.
        if (data != null && player.isGliding() && used != null && used.getType() == Material.FIREWORK_ROCKET) {
            data.lastBoostMs = System.currentTimeMillis();
        }
        runChecks(player, event);
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;
        String title = event.getView().getTitle();
        // Every click in an inspect screen is cancelled and goes no further.
        if (title.startsWith(INSPECT_TITLE)) {
            event.setCancelled(true);
            return;
        }
        if (title.equals(PANEL_TITLE)) {
            event.setCancelled(true);
            int slot = event.getRawSlot();
            // Any viewer sees the panel, but only players with access can change it. Raw slots
            // past the key list, such as the viewer's own inventory, are ignored.
            if (!hasAccess(player) || slot < 0 || slot >= panelKeys.size()) return;
            String key = panelKeys.get(slot);
            // Flips the key (a missing key counts as true), saves it, then reopens the panel to
            // redraw it.
            getConfig().set(key, !getConfig().getBoolean(key, true));
            saveConfig();
            openGui(player);
            return;
        }
        // Clicks in any other inventory go to the checks.
        runChecks(player, event);
    }

    @EventHandler
    public void onDamageByEntity(EntityDamageByEntityEvent event) {
        if (event.getEntity() instanceof Player victim) {
            PlayerData victimData = getData(victim);
            // Any hit on a player by any entity stamps lastHitMs.
            if (victimData != null) victimData.lastHitMs = System.currentTimeMillis();
            if (event.getDamager() instanceof Player staff && hasAccess(staff)
                    && isHammer(staff.getInventory().getItemInMainHand())) {
                event.setCancelled(true);
                // The console runs the configured command with %player% replaced by the victim's
                // name, and the cancel means the hit does no damage.
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), getConfig()
                        .getString("ban_command", "ban %player% Cheating").replace("%player%", victim.getName()));
                if (victimData != null) victimData.punishments++;
                // Runs at once and then every 10 ticks: eight strikes at ticks 0 to 70, and the
                // run at tick 80 cancels the task.
                new LightningEffect(victim.getLocation()).runTaskTimer(this, 0L, 10L);
                // Returns so that a hammer hit never reaches the checks.
                return;
            }
        }
        // Only a direct player attacker reaches the checks.
        if (event.getDamager() instanceof Player attacker) runChecks(attacker, event);
    }

    private void runChecks(Player player, Object event) {
        PlayerData data = getData(player);
        if (data != null) runChecks(player, data, event);
    }

    /** Runs every enabled Check on an event of the player. */
    private void runChecks(Player player, PlayerData data, Object event) {
        if (!enabled) return;
        for (Check check : checks) {
            // The check's name is lower-cased for the config key; the category is used as it is.
            if (!isCheckEnabled(check.getCategory(), check.getName().toLowerCase())) continue;
            try {
                check.check(player, data, event);
            } catch (Exception e) {
                logError(e, check.getName());
            }
        }
    }
}
