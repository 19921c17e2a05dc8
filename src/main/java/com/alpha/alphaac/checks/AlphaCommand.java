/*
 * Handles the alphaac command and its tab completion for players who pass Main.hasAccess; console
 * senders get nothing. Each subcommand reads its text from a "messages.*" config key with a
 * built-in default, fills placeholders such as %prefix% and %player%, and translates '&' colour
 * codes. Spectating stores the player's game mode, location and inventory, and sets
 * spectateTarget, originalGameMode and spectateOrigin on the sender's PlayerData. Leaving spectate
 * reads those fields back, restores the player, and clears spectateTarget and spectateOrigin.
 * Online staff who are op or hold alphaac.alerts are told when someone starts or stops spectating.
 */
package com.alpha.alphaac.checks;

import com.alpha.alphaac.Main;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;

/**
 * The first argument is matched case-insensitively against the subcommands in order. Anything
 * unmatched, or a subcommand that needs a name but has none (for example "reset" alone), falls
 * through to the help list at the end.
 */
public final class AlphaCommand implements CommandExecutor, TabCompleter {
    private final Main plugin;

    public AlphaCommand(Main plugin) {
        this.plugin = plugin;
    }

    @Override
    public final boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Returning true even here stops Bukkit from printing the command's usage text.
        if (!(sender instanceof Player)) return true;
        Player player = (Player) sender;

        // Access is checked before any subcommand, so players without access never see the help
        // list either.
        if (!Main.hasAccess(player)) {
            String noPerm = this.plugin.getConfig().getString("messages.no_permission", "&cNo permission.");
            player.sendMessage(ChatColor.translateAlternateColorCodes('&', noPerm.replace("%prefix%", Main.getPrefix())));
            return true;
        }

        if (args.length == 0 || args[0].equalsIgnoreCase("gui")) {
            this.plugin.openGui(player);
        } else if (args.length > 0 && args[0].equalsIgnoreCase("reload")) {
            this.plugin.reloadConfig();
            String reloadMsg = this.plugin.getConfig().getString("messages.reload", "%prefix% &8» &aConfiguration reloaded.");
            player.sendMessage(ChatColor.translateAlternateColorCodes('&', reloadMsg.replace("%prefix%", Main.getPrefix())));
        } else if (args.length > 0 && args[0].equalsIgnoreCase("alerts")) {
            this.plugin.toggleAlerts(player);
        } else if (args.length > 0 && args[0].equalsIgnoreCase("reset") && args.length > 1) {
            Player target;
            if ((target = Bukkit.getPlayer(args[1])) != null) {
                PlayerData targetData = this.plugin.getData(target);
                // The confirmation is sent even when the online target has no PlayerData and
                // nothing was reset.
                if (targetData != null) targetData.reset();
                String msg = this.plugin.getConfig().getString("messages.reset_flags", "%prefix% &8» &aReset flags for %player%");
                player.sendMessage(ChatColor.translateAlternateColorCodes('&', msg.replace("%prefix%", Main.getPrefix()).replace("%player%", target.getName())));
            } else {
                String msg = this.plugin.getConfig().getString("messages.player_not_found", "%prefix% &8» &cPlayer not found.");
                player.sendMessage(ChatColor.translateAlternateColorCodes('&', msg.replace("%prefix%", Main.getPrefix())));
            }
        } else if (args.length > 0 && args[0].equalsIgnoreCase("info") && args.length > 1) {
            Player target;
            if ((target = Bukkit.getPlayer(args[1])) != null) {
                PlayerData pd;
                String clientBrand;
                // Reports "Vanilla", no violations or punishments and the player's own ping when there
                // is no data for the target.
                if ((pd = this.plugin.getData(target)) != null) {
                    clientBrand = pd.clientBrand;
                } else {
                    clientBrand = "Vanilla";
                }
                String infoHeader = this.plugin.getConfig().getString("messages.info_header", "§b§lAlphaAC Info §7- §f%player% §8(§b%client%§8)");
                player.sendMessage(ChatColor.translateAlternateColorCodes('&', infoHeader.replace("%player%", target.getName()).replace("%client%", clientBrand)));
                String infoVl = this.plugin.getConfig().getString("messages.info_vl", "§7VL: §e%violations%");
                // Each line falls back separately when there is no PlayerData: the violation and
                // punishment counts show 0.
                player.sendMessage(ChatColor.translateAlternateColorCodes('&', infoVl.replace("%violations%", String.valueOf(pd != null ? pd.violations : 0))));
                String infoPing = this.plugin.getConfig().getString("messages.info_ping", "§7Ping: §b%ping%ms");
                player.sendMessage(ChatColor.translateAlternateColorCodes('&', infoPing.replace("%ping%", String.valueOf(pd != null ? pd.getPing() : target.getPing()))));
                String infoPunish = this.plugin.getConfig().getString("messages.info_punishments", "§7Punishments: §c%punishments%");
                player.sendMessage(ChatColor.translateAlternateColorCodes('&', infoPunish.replace("%punishments%", String.valueOf(pd != null ? pd.punishments : 0))));
            } else {
                String msg = this.plugin.getConfig().getString("messages.player_not_found", "%prefix% &8» &cPlayer not found.");
                player.sendMessage(ChatColor.translateAlternateColorCodes('&', msg.replace("%prefix%", Main.getPrefix())));
            }
        } else if (args.length > 0 && (args[0].equalsIgnoreCase("unspectate") || args[0].equalsIgnoreCase("unspec") || args[0].equalsIgnoreCase("stopspect"))) {
            // Nothing is sent when the sender has no PlayerData.
            PlayerData pd;
            GameMode prev;
            Location origin;
            if ((pd = this.plugin.getData(player)) != null) {
                // The player counts as spectating if either the target or the saved origin is
                // still set.
                if (pd.spectateTarget == null && pd.spectateOrigin == null) {
                    String notSpec = this.plugin.getConfig().getString("messages.not_spectating", "%prefix% &8» &cYou are not spectating anyone.");
                    player.sendMessage(ChatColor.translateAlternateColorCodes('&', notSpec.replace("%prefix%", Main.getPrefix())));
                } else {
                    // SURVIVAL is used when no game mode was saved before spectating.
                    prev = pd.originalGameMode != null ? pd.originalGameMode : GameMode.SURVIVAL;
                    player.setGameMode(prev);
                    if ((origin = pd.spectateOrigin) != null) {
                        player.teleport(origin);
                    }
                    this.plugin.unvanish(player);
                    this.plugin.restoreInventory(player);
                    // Clearing both fields ends the spectating state. The next spectate then saves
                    // a fresh origin, game mode and inventory.
                    pd.spectateTarget = null;
                    pd.spectateOrigin = null;
                    this.plugin.removeHammer(player);
                    String stopMsg = this.plugin.getConfig().getString("messages.spectate_stop", "%prefix% &8» &aStopped spectating and removed from vanish.");
                    player.sendMessage(ChatColor.translateAlternateColorCodes('&', stopMsg.replace("%prefix%", Main.getPrefix())));
                    for (Player staff : Bukkit.getOnlinePlayers()) {
                        // Skips staff who are neither op nor hold alphaac.alerts, and skips the
                        // sender.
                        if ((!staff.isOp() && !staff.hasPermission("alphaac.alerts")) || staff.equals(player)) continue;
                        staff.sendMessage(Main.getPrefix() + " §8» §8[§6Staff§8] §f" + player.getName() + " §7is no longer spectating.");
                    }
                }
            }
        } else if (args.length > 0 && (args[0].equalsIgnoreCase("spectate") || args[0].equalsIgnoreCase("spec"))) {
            PlayerData pd;
            if ((pd = this.plugin.getData(player)) != null) {
                Location origin;
                // "spectate" with no name runs the same restore steps as "unspectate" and returns.
                if (args.length == 1) {
                    if (pd.spectateTarget == null && pd.spectateOrigin == null) {
                        String notSpec = this.plugin.getConfig().getString("messages.not_spectating", "%prefix% &8» &cYou are not spectating anyone.");
                        player.sendMessage(ChatColor.translateAlternateColorCodes('&', notSpec.replace("%prefix%", Main.getPrefix())));
                    } else {
                        GameMode prev = pd.originalGameMode != null ? pd.originalGameMode : GameMode.SURVIVAL;
                        player.setGameMode(prev);
                        if ((origin = pd.spectateOrigin) != null) {
                            player.teleport(origin);
                        }
                        this.plugin.unvanish(player);
                        this.plugin.restoreInventory(player);
                        pd.spectateTarget = null;
                        pd.spectateOrigin = null;
                        this.plugin.removeHammer(player);
                        String stopMsg = this.plugin.getConfig().getString("messages.spectate_stop", "%prefix% &8» &aStopped spectating and removed from vanish.");
                        player.sendMessage(ChatColor.translateAlternateColorCodes('&', stopMsg.replace("%prefix%", Main.getPrefix())));
                        for (Player staff : Bukkit.getOnlinePlayers()) {
                            if ((!staff.isOp() && !staff.hasPermission("alphaac.alerts")) || staff.equals(player)) continue;
                            staff.sendMessage(Main.getPrefix() + " §8» §8[§6Staff§8] §f" + player.getName() + " §7is no longer spectating.");
                        }
                    }
                    return true;
                }
                Player target;
                if ((target = Bukkit.getPlayer(args[1])) != null) {
                    // Comparing against the sender stops a player from spectating and vanishing
                    // onto themselves.
                    if (target.equals(player)) {
                        String selfSpec = this.plugin.getConfig().getString("messages.spectate_self", "%prefix% &8» &cYou cannot spectate yourself.");
                        player.sendMessage(ChatColor.translateAlternateColorCodes('&', selfSpec.replace("%prefix%", Main.getPrefix())));
                        return true;
                    }
                    // Choosing the current target again only teleports to them. Nothing is
                    // stashed, vanished or announced.
                    if (pd.spectateTarget != null && pd.spectateTarget.getUniqueId().equals(target.getUniqueId())) {
                        player.teleport(target.getLocation());
                        player.sendMessage(Main.getPrefix() + " §8» §aTeleported to §e" + target.getName() + "§a.");
                        return true;
                    }
                    // Only the first spectate saves game mode, origin and inventory before
                    // clearing them. When switching to another target the first saved values are
                    // kept, so leaving still returns the player to where they began. The player is
                    // unvanished first so that vanish can be applied again below.
                    if (pd.spectateTarget == null) {
                        pd.originalGameMode = player.getGameMode();
                        pd.spectateOrigin = player.getLocation();
                        this.plugin.stashInventory(player);
                        player.getInventory().clear();
                        // Four null slots empty helmet, chestplate, leggings and boots.
                        player.getInventory().setArmorContents(new ItemStack[4]);
                        player.getInventory().setItemInOffHand(new ItemStack(Material.AIR));
                    } else {
                        this.plugin.unvanish(player);
                    }
                    pd.spectateTarget = target;
                    player.setGameMode(GameMode.CREATIVE);
                    player.teleport(target.getLocation());
                    // Vanish and the spectating setup run only when the player still has access.
                    // The game mode change and teleport above happen either way.
                    if (Main.hasAccess(player)) {
                        this.plugin.applyVanish(player);
                        this.plugin.beginSpectating(player, target);
                    }
                    String startMsg = this.plugin.getConfig().getString("messages.spectate_start", "%prefix% &8» &aNow spectating &e%player% &7(Vanished & Hammer given)");
                    player.sendMessage(ChatColor.translateAlternateColorCodes('&', startMsg.replace("%prefix%", Main.getPrefix()).replace("%player%", target.getName())));
                    Collection<PotionEffect> effects = target.getActivePotionEffects();
                    if (!effects.isEmpty()) {
                        String effectsHeader = this.plugin.getConfig().getString("messages.spectate_effects_header", "%prefix% &8» &d&lActive effects on &e%player%&d&l:");
                        player.sendMessage(ChatColor.translateAlternateColorCodes('&', effectsHeader.replace("%prefix%", Main.getPrefix()).replace("%player%", target.getName())));
                        for (PotionEffect pe : effects) {
                            // The amplifier is zero-based and the duration is in ticks. An
                            // amplifier of 1 with 610 ticks left shows level 2 and 30s, since 610
                            // / 20 uses integer division.
                            int amp = pe.getAmplifier() + 1;
                            int dur = pe.getDuration() / 20;
                            String effectStr = ChatColor.translateAlternateColorCodes('&', this.plugin.getConfig().getString("messages.spectate_effect_item", "  &8» &d%effect% &7%amplifier% &8(&e%duration%s&8)").replace("%effect%", pe.getType().getName()).replace("%amplifier%", String.valueOf(amp)).replace("%duration%", String.valueOf(dur)));
                            player.sendMessage(effectStr);
                        }
                    }
                    // Taking the time once makes every staff member's cooldown compare against the
                    // same moment.
                    long now = System.currentTimeMillis();
                    for (Player staff : Bukkit.getOnlinePlayers()) {
                        if ((!staff.isOp() && !staff.hasPermission("alphaac.alerts")) || staff.equals(player)) continue;
                        staff.sendMessage(Main.getPrefix() + " §8» §8[§6Staff§8] §f" + player.getName() + " §7is now spectating §e" + target.getName());
                        // The level-up sound plays at most once a minute per staff member
                        long last = this.plugin.alertCooldowns.getOrDefault(staff.getUniqueId(), 0L);
                        // With no entry, last defaults to 0, so the sound plays. An alert 30
                        // seconds ago gives 30000, which is not over 60000, so it stays silent.
                        if (now - last > 60000L) {
                            staff.playSound(staff.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 0.5f, 1.2f);
                            this.plugin.alertCooldowns.put(staff.getUniqueId(), now);
                        }
                    }
                } else {
                    Main.OfflineRecord offline;
                    // Offline records are looked up by lower-cased name. The name as typed is
                    // passed on to the inspect GUI.
                    if ((offline = this.plugin.offlineRecords.get(args[1].toLowerCase())) != null) {
                        Main.openOfflineInspect(player, args[1], offline);
                        player.sendMessage(Main.getPrefix() + " §8» §aPlayer is offline. Opened offline inspect GUI.");
                    } else {
                        player.sendMessage(Main.getPrefix() + " §8» §cPlayer not found online or in offline records.");
                    }
                }
            }
        } else if (args.length > 0 && args[0].equalsIgnoreCase("banhammer")) {
            this.plugin.giveBanHammer(player);
            player.sendMessage(Main.getPrefix() + " §8» §aYou received a generic Ban Hammer!");
        } else {
            // Help text is fixed here and not read from the config.
            player.sendMessage("§b§l---------------- AlphaAC Commands ----------------");
            player.sendMessage("§e/alphaac gui §7- Open control panel");
            player.sendMessage("§e/alphaac alerts §7- Configure alert sounds");
            player.sendMessage("§e/alphaac reload §7- Reload config");
            player.sendMessage("§e/alphaac spectate <player> §7- Spectate a suspect");
            player.sendMessage("§e/alphaac unspectate §7- Exit spectator mode");
            player.sendMessage("§e/alphaac reset <player> §7- Reset player flags");
            player.sendMessage("§e/alphaac info <player> §7- View player info");
            player.sendMessage("§e/alphaac banhammer §7- Get a generic ban hammer");
            player.sendMessage("§b§l----------------------------------------------------");
        }
        return true;
    }

    @Override
    public final List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        ArrayList<String> completions = new ArrayList<>();
        // Console senders and players without access get an empty list, so no suggestions appear.
        if (!(sender instanceof Player)) return completions;
        if (!Main.hasAccess((Player) sender)) return completions;
        String input;
        if (args.length == 1) {
            for (String sub : new String[]{"gui", "alerts", "reload", "spectate", "unspectate", "reset", "info", "banhammer"}) {
                // Prefix match on the lower-cased input: "sp" gives only "spectate", and an empty
                // argument gives all eight.
                if (!sub.startsWith(input = args[0].toLowerCase())) continue;
                completions.add(sub);
            }
        } else if (args.length == 2 && ((input = args[0].toLowerCase()).equals("spectate") || input.equals("reset") || input.equals("info"))) {
            for (Player online : Bukkit.getOnlinePlayers()) {
                // Matching ignores case, but names are suggested with their real capitalisation.
                if (!online.getName().toLowerCase().startsWith(args[1].toLowerCase())) continue;
                completions.add(online.getName());
            }
        }
        return completions;
    }
}
