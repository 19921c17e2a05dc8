// Stand-in server: loads the AlphaAC jar like a Bukkit server and plays a script of player actions, for running AlphaAC without a Minecraft server.
package com.alpha.alphaac.standin;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.util.Vector3d;
import com.github.retrooper.packetevents.util.Vector3i;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.jar.JarFile;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.regex.Pattern;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerBedLeaveEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.util.Vector;
import org.yaml.snakeyaml.Yaml;

/**
 * A single-world server on the caller's thread (the main thread). Ticks (every 50 ms of wall-clock
 * time) and due pongs run between script lines and during waits. Everything a person would see is
 * printed, one line each, with colour codes stripped, and kept for {@link #output()}.
 *
 * <pre>
 * StandInServer s = new StandInServer(workDir, System.out);
 * s.load(pluginJarOrClassesDir); s.enable();
 * s.run("join Bob"); s.run("wait 100"); s.player("Bob"); s.output(); s.stop();
 * </pre>
 */
public final class StandInServer implements Server {
    private static final Pattern COLOURS = Pattern.compile("[\u00A7&][0-9a-fk-orA-FK-ORxX]");

    private final Path workDir;
    private final PrintStream out;
    private final List<String> output = new ArrayList<>();
    private final Map<String, StandInPlayer> online = new LinkedHashMap<>();
    private final Map<String, StandInCommand> commands = new HashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final Map<String, Map<String, Boolean>> permissionChildren = new HashMap<>();
    private final StandInWorld world = new StandInWorld(this, "world");
    private final StandInScheduler scheduler = new StandInScheduler(this);
    private final StandInPluginManager pluginManager = new StandInPluginManager(this);
    final StandInPackets packets = new StandInPackets(this);
    private final StandInConsole console = new StandInConsole(this);
    private final Random random = new Random();
    private JavaPlugin plugin;
    private int nextEntityId = 1;
    private long tick, nextTickAt = System.currentTimeMillis() + 50;

    /** Becomes the current server (Bukkit.getServer() and PacketEvents.getAPI()). */
    public StandInServer(Path workDir, PrintStream out) {
        this.workDir = workDir;
        this.out = out;
        Bukkit.setServer(this);
        PacketEvents.setAPI(packets);
    }

    public static void main(String[] args) throws Exception {
        String pluginArg = null, script = null;
        Path dir = Paths.get(".");
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--dir") && i + 1 < args.length) dir = Paths.get(args[++i]);
            else if (pluginArg == null) pluginArg = args[i];
            else script = args[i];
        }
        if (pluginArg == null) {
            System.err.println("usage: java -jar alphaac-standin-1.0.0.jar PLUGIN_JAR_OR_CLASSES_DIR [SCRIPT_FILE] [--dir WORKDIR]");
            System.exit(2);
        }
        StandInServer s = new StandInServer(dir, new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
        try {
            s.load(Paths.get(pluginArg));
        } catch (Exception e) {
            s.error("load " + pluginArg, e);
            System.exit(1);
        }
        s.enable();
        try (Reader r = script == null ? new InputStreamReader(System.in, StandardCharsets.UTF_8)
                : Files.newBufferedReader(Paths.get(script), StandardCharsets.UTF_8)) {
            s.run(r);
        }
        s.stop();
        System.exit(0);
    }

    // ================================================================ test API

    /** Every line printed so far. */
    public List<String> output() { synchronized (output) { return new ArrayList<>(output); } }

    /** The online player of that name (case ignored), or null. */
    public StandInPlayer player(String name) { return online.get(name.toLowerCase(Locale.ROOT)); }

    public JavaPlugin plugin() { return plugin; }

    public World world() { return world; }

    public long currentTick() { return tick; }

    /** Lets ms of wall-clock time pass, running ticks and pongs as they fall due. */
    public void waitMillis(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            pump();
            long now = System.currentTimeMillis();
            if (now >= end) break;
            long until = Math.min(end, Math.min(nextTickAt, packets.nextPongDue()));
            try {
                Thread.sleep(Math.max(1, until - now));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
    }

    // ================================================================ loading

    /** Loads the plug-in like a server: plugin.yml, data folder, bStats config (disabled), main class. */
    public JavaPlugin load(Path pluginPath) throws Exception {
        if (plugin != null) throw new IllegalStateException("a plug-in is already loaded");
        // An unrelocated bStats (the plug-in's classes in a test) must not refuse to start.
        if (System.getProperty("bstats.relocatecheck") == null) System.setProperty("bstats.relocatecheck", "false");
        byte[] yml = readEntry(pluginPath, "plugin.yml");
        PluginDescriptionFile desc = new PluginDescriptionFile(new ByteArrayInputStream(yml));
        Map<?, ?> raw = new Yaml().load(new String(yml, StandardCharsets.UTF_8));
        Path data = workDir.resolve("plugins").resolve(desc.getName());
        Files.createDirectories(data);
        Path bstats = workDir.resolve("plugins").resolve("bStats").resolve("config.yml");
        Files.createDirectories(bstats.getParent());
        Files.writeString(bstats, "enabled: false\nserverUuid: " + new UUID(0, 0) + "\nlogFailedRequests: false\n"
                + "logSentData: false\nlogResponseStatusText: false\n");
        ClassLoader parent = Thread.currentThread().getContextClassLoader();
        URLClassLoader loader = new URLClassLoader(new URL[] {pluginPath.toUri().toURL()},
                parent != null ? parent : getClass().getClassLoader());
        JavaPlugin p = Class.forName(desc.getMain(), true, loader).asSubclass(JavaPlugin.class)
                .getDeclaredConstructor().newInstance();
        readCommands(raw.get("commands"), p);
        readPermissions(raw.get("permissions"));
        Map<String, PluginCommand> byLabel = new HashMap<>(commands);
        Method init = JavaPlugin.class.getDeclaredMethod("init", Server.class, PluginDescriptionFile.class, File.class,
                Logger.class, Map.class);
        init.setAccessible(true);
        init.invoke(p, this, desc, data.toFile(), logger(), byLabel);
        plugin = p;
        pluginManager.plugin = p;
        return p;
    }

    private static byte[] readEntry(Path path, String name) throws IOException {
        if (Files.isDirectory(path)) return Files.readAllBytes(path.resolve(name));
        try (JarFile jar = new JarFile(path.toFile())) {
            if (jar.getEntry(name) == null) throw new IOException(path + " has no " + name);
            try (InputStream in = jar.getInputStream(jar.getEntry(name))) { return in.readAllBytes(); }
        }
    }

    private void readCommands(Object section, JavaPlugin owner) {
        if (!(section instanceof Map)) return;
        for (Map.Entry<?, ?> e : ((Map<?, ?>) section).entrySet()) {
            String name = String.valueOf(e.getKey()).toLowerCase(Locale.ROOT);
            StandInCommand c = new StandInCommand(name, owner);
            Map<?, ?> props = e.getValue() instanceof Map ? (Map<?, ?>) e.getValue() : Map.of();
            Object aliases = props.get("aliases");
            if (aliases instanceof List) for (Object a : (List<?>) aliases) c.aliases.add(String.valueOf(a).toLowerCase(Locale.ROOT));
            else if (aliases != null) c.aliases.add(String.valueOf(aliases).toLowerCase(Locale.ROOT));
            c.permission = props.get("permission") == null ? null : String.valueOf(props.get("permission"));
            c.permissionMessage = props.get("permission-message") == null ? null : String.valueOf(props.get("permission-message"));
            c.usage = props.get("usage") == null ? null : String.valueOf(props.get("usage"));
            commands.put(name, c);
            for (String a : c.aliases) commands.putIfAbsent(a, c);
        }
    }

    private void readPermissions(Object section) {
        if (!(section instanceof Map)) return;
        for (Map.Entry<?, ?> e : ((Map<?, ?>) section).entrySet()) {
            String node = String.valueOf(e.getKey());
            Map<?, ?> props = e.getValue() instanceof Map ? (Map<?, ?>) e.getValue() : Map.of();
            String def = String.valueOf(props.containsKey("default") ? props.get("default") : "op").toLowerCase(Locale.ROOT);
            permissionDefaults.put(node, def.equals("true") || def.equals("false") ? def
                    : def.startsWith("!") || def.startsWith("not") ? "not op" : "op");
            if (props.get("children") instanceof Map) {
                Map<String, Boolean> kids = new HashMap<>();
                ((Map<?, ?>) props.get("children")).forEach((k, v) -> kids.put(String.valueOf(k), !Boolean.FALSE.equals(v)));
                permissionChildren.put(node, kids);
            }
        }
    }

    /** plugin.yml's default for the node ("true", "false", "op", "not op"), or null when it is not declared. */
    String permissionDefault(String node) { return permissionDefaults.get(node); }

    /** The value a held parent permission gives the node, or null when no held parent names it. */
    Boolean permissionFromParents(StandInPlayer p, String node, int depth) {
        if (depth > 8) return null;
        for (Map.Entry<String, Map<String, Boolean>> e : permissionChildren.entrySet()) {
            Boolean v = e.getValue().get(node);
            if (v != null && !e.getKey().equals(node) && p.hasPermission(e.getKey(), depth + 1)) return v;
        }
        return null;
    }

    private Logger logger() {
        Logger l = Logger.getAnonymousLogger();
        l.setUseParentHandlers(false);
        l.setLevel(Level.INFO);
        SimpleFormatter f = new SimpleFormatter();
        l.addHandler(new Handler() {
            @Override public void publish(LogRecord r) {
                print("[" + r.getLevel().getName() + "] " + f.formatMessage(r) + (r.getThrown() == null ? "" : " (" + r.getThrown() + ")"));
            }
            @Override public void flush() { }
            @Override public void close() { }
        });
        return l;
    }

    private void setEnabled(boolean value) throws ReflectiveOperationException {
        Field f = JavaPlugin.class.getDeclaredField("enabled");
        f.setAccessible(true);
        f.setBoolean(plugin, value);
    }

    /** Calls onEnable; a plug-in that throws is disabled again. */
    public void enable() {
        if (plugin == null) throw new IllegalStateException("load a plug-in first");
        try {
            setEnabled(true);
            plugin.onEnable();
        } catch (Throwable t) {
            error("enabling " + plugin.getName(), t);
            disable();
        }
        nextTickAt = System.currentTimeMillis() + 50;
        flushGuis();
    }

    /** Runs two more ticks, then onDisable; the plug-in's tasks and listeners are dropped. */
    public void stop() {
        long target = tick + 2;
        while (tick < target) waitMillis(Math.max(1, nextTickAt - System.currentTimeMillis()));
        disable();
    }

    private void disable() {
        if (plugin == null || !plugin.isEnabled()) return;
        try {
            plugin.onDisable();
        } catch (Throwable t) {
            error("disabling " + plugin.getName(), t);
        }
        try {
            setEnabled(false);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        scheduler.cancelTasks(plugin);
        pluginManager.unregisterAll(plugin);
    }

    // ================================================================ output

    /** Prints one line (colour codes stripped) and keeps it. */
    public void print(String line) {
        String clean = COLOURS.matcher(line).replaceAll("");
        synchronized (output) { output.add(clean); }
        out.println(clean);
        out.flush();
    }

    /** The throwable and the first three frames of its stack trace, reflection frames left out. */
    void error(String where, Throwable t) {
        print("[error] " + where + ": " + t);
        int shown = 0;
        for (StackTraceElement e : t.getStackTrace()) {
            if (shown == 3) break;
            if (e.getClassName().startsWith("jdk.internal.") || e.getClassName().startsWith("java.lang.reflect.")) continue;
            print("[error]   at " + e);
            shown++;
        }
    }

    static String fmt(double v) {
        return BigDecimal.valueOf(Math.round(v * 1000) / 1000.0).stripTrailingZeros().toPlainString();
    }

    private void flushGuis() {
        for (StandInPlayer p : players()) {
            if (!p.guiDirty || p.view == null) continue;
            p.guiDirty = false;
            StringBuilder sb = new StringBuilder("[gui " + p.name + "] " + p.view.title + ":");
            String sep = " ";
            for (int i = 0; i < p.view.top.getSize(); i++) {
                ItemStack it = p.view.top.getItem(i);
                if (it == null) continue;
                sb.append(sep).append(i).append('=').append(it.getType());
                if (it.getAmount() > 1) sb.append(" x").append(it.getAmount());
                ItemMeta m = it.getItemMeta();
                if (m != null && m.hasDisplayName()) sb.append(" \"").append(m.getDisplayName()).append('"');
                if (m != null && m.hasLore()) sb.append(" [").append(String.join(" | ", m.getLore())).append(']');
                sep = ", ";
            }
            if (!sb.toString().equals(p.guiShown)) print(p.guiShown = sb.toString());
        }
    }

    // ================================================================ time

    private void pump() {
        while (true) {
            long now = System.currentTimeMillis(), pong = packets.nextPongDue();
            if (pong <= now && pong <= nextTickAt) {
                packets.deliverPong();
            } else if (nextTickAt <= now) {
                tick++;
                scheduler.runDue(tick);
                for (StandInPlayer p : players()) p.tickEffects();
                flushGuis();
                nextTickAt += 50;
                long after = System.currentTimeMillis();
                if (after - nextTickAt > 1000) nextTickAt = after + 50;
            } else {
                return;
            }
        }
    }

    // ================================================================ Server

    List<StandInPlayer> players() { return new ArrayList<>(online.values()); }

    <E> E call(E event) { return pluginManager.call(event); }

    @Override public String getName() { return "StandIn"; }
    /**
     * This fixed string has no "(MC: ...)" part, unlike the version string of a Bukkit server.
     */
    @Override public String getVersion() { return "1.0.0 (stand-in for Bukkit)"; }
    /**
     * Always true in this stub, whereas Bukkit reports the server's configured online mode.
     */
    @Override public boolean getOnlineMode() { return true; }
    @Override public Collection<? extends Player> getOnlinePlayers() { return players(); }
    /**
     * Only an exact name (case ignored) matches in this stub, unlike Bukkit, which falls back to
     * an online player whose name starts with the given text.
     */
    @Override public Player getPlayer(String name) { return player(name); }

    @Override public Player getPlayer(UUID id) {
        for (StandInPlayer p : players()) if (p.uuid.equals(id)) return p;
        return null;
    }
    @Override public PluginManager getPluginManager() { return pluginManager; }
    @Override public BukkitScheduler getScheduler() { return scheduler; }
    @Override public ConsoleCommandSender getConsoleSender() { return console; }

    @Override public Inventory createInventory(InventoryHolder owner, int size, String title) {
        if (size <= 0 || size > 54 || size % 9 != 0) throw new IllegalArgumentException("Chests must have a size that is a multiple of 9, between 9 and 54 slots (got " + size + ")");
        return new StandInInventory(InventoryType.CHEST, size, title, owner);
    }

    /** Runs a command line (without the slash) as the sender; the console's commands are printed as [console] lines. */
    @Override public boolean dispatchCommand(CommandSender sender, String line) {
        if (line.startsWith("/")) line = line.substring(1);
        if (sender instanceof ConsoleCommandSender) print("[console] " + line);
        String[] parts = line.split(" ");
        String label = parts[0].toLowerCase(Locale.ROOT);
        StandInCommand c = commands.get(label);
        if (c == null || plugin == null || !plugin.isEnabled()) {
            if (!(sender instanceof ConsoleCommandSender)) sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        if (c.permission != null && !sender.hasPermission(c.permission)) {
            sender.sendMessage(c.permissionMessage != null ? c.permissionMessage.replace("<permission>", c.permission)
                    : "\u00A7cI'm sorry, but you do not have permission to perform this command. Please contact the server administrators if you believe that this is in error.");
            return true;
        }
        CommandExecutor ex = c.getExecutor();
        try {
            if ((ex == null || !ex.onCommand(sender, c, label, Arrays.copyOfRange(parts, 1, parts.length))) && c.usage != null)
                for (String u : c.usage.replace("<command>", label).split("\n")) sender.sendMessage(u);
        } catch (Throwable t) {
            error("command /" + line, t);
            sender.sendMessage("\u00A7cAn internal error occurred while attempting to perform this command");
        }
        return true;
    }

    private List<String> tabComplete(CommandSender sender, String text) {
        String[] parts = text.split(" ", -1);
        String label = parts[0].toLowerCase(Locale.ROOT);
        List<String> out = new ArrayList<>();
        if (parts.length == 1) {
            for (String l : commands.keySet()) if (l.startsWith(label)) out.add(l);
            out.sort(null);
            return out;
        }
        StandInCommand c = commands.get(label);
        if (c == null || !plugin.isEnabled()) return out;
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        TabCompleter tc = c.getTabCompleter();
        List<String> r = null;
        try {
            if (tc != null) r = tc.onTabComplete(sender, c, label, args);
        } catch (Throwable t) {
            error("tab completion /" + text, t);
            return out;
        }
        if (r != null) return r;
        for (StandInPlayer p : players())
            if (p.name.toLowerCase(Locale.ROOT).startsWith(args[args.length - 1].toLowerCase(Locale.ROOT))) out.add(p.name);
        return out;
    }

    void quit(StandInPlayer p) {
        if (!p.online) return;
        call(new PlayerQuitEvent(p));
        p.online = false;
        if (p.view != null && p.view.top instanceof StandInInventory) ((StandInInventory) p.view.top).viewers.remove(p);
        p.view = null;
        if (p.vehicle != null) {
            world.entities.remove(p.vehicle);
            p.vehicle.valid = false;
        }
        online.remove(p.name.toLowerCase(Locale.ROOT));
    }

    // ================================================================ script

    /** Runs script lines (separated by line breaks), one action each. */
    public void run(String script) {
        for (String line : script.split("\\R")) runLine(line);
    }

    public void run(Reader reader) throws IOException {
        BufferedReader r = new BufferedReader(reader);
        for (String line; (line = r.readLine()) != null; ) runLine(line);
    }

    private void runLine(String line) {
        pump();
        String t = line.strip();
        if (t.isEmpty() || t.startsWith("#")) return;
        try {
            exec(line.stripLeading(), t.split("\\s+"));
        } catch (RuntimeException e) {
            print("[error] " + t + ": " + e);
        }
        flushGuis();
    }

    private StandInPlayer p(String name) {
        StandInPlayer p = player(name);
        if (p == null) throw new IllegalArgumentException("no online player " + name);
        return p;
    }

    private static double d(String s) { return Double.parseDouble(s); }

    private static boolean onOff(String s) {
        if (s.equalsIgnoreCase("on")) return true;
        if (s.equalsIgnoreCase("off")) return false;
        throw new IllegalArgumentException("expected on or off: " + s);
    }

    private static String rest(String line, int n) {
        String[] s = line.split("\\s+", n + 1);
        return s.length > n ? s[n].strip() : "";
    }

    private static Map<String, Object> f(Object... kv) { return StandInPackets.fields(kv); }

    private static Material material(String s) {
        return Material.valueOf(s.toUpperCase(Locale.ROOT).replace("MINECRAFT:", ""));
    }

    /** MATERIAL with ENCHANTMENT=LEVEL tokens from index from. */
    private static ItemStack item(String[] a, int at) {
        ItemStack it = new ItemStack(material(a[at]));
        for (int i = at + 1; i < a.length; i++) {
            String[] kv = a[i].split("=");
            try {
                Enchantment e = (Enchantment) Enchantment.class.getField(kv[0].toUpperCase(Locale.ROOT)).get(null);
                Field f = ItemStack.class.getDeclaredField("enchantments");
                f.setAccessible(true);
                @SuppressWarnings("unchecked") Map<Enchantment, Integer> m = (Map<Enchantment, Integer>) f.get(it);
                m.put(e, Integer.parseInt(kv[1]));
            } catch (ReflectiveOperationException ex) {
                throw new IllegalArgumentException("unknown enchantment " + kv[0]);
            }
        }
        return it;
    }

    private void setBlock(int x, int y, int z, String spec) {
        int b = spec.indexOf('[');
        String props = b < 0 ? "" : spec.substring(b + 1, spec.lastIndexOf(']')).toLowerCase(Locale.ROOT);
        world.set(x, y, z, material(b < 0 ? spec : spec.substring(0, b)), props);
    }

    private void exec(String line, String[] a) {
        switch (a[0].toLowerCase(Locale.ROOT)) {
            case "join": join(a); break;
            case "quit": quit(p(a[1])); break;
            case "cmd": dispatchCommand(p(a[1]), rest(line, 2)); break;
            case "console": dispatchCommand(console, rest(line, 1)); break;
            case "tab": {
                String[] s = line.split("\\s+", 3);
                print(("[tab " + p(a[1]).name + "] " + String.join(", ", tabComplete(p(a[1]), s.length > 2 ? s[2] : ""))).strip());
                break;
            }
            case "move": move(a); break;
            case "swing": packets.receive(p(a[1]), PacketType.Play.Client.ANIMATION, f("hand", "MAIN_HAND")); break;
            case "attack": attack(p(a[1]), a[2]); break;
            case "sneak": {
                StandInPlayer p = p(a[1]);
                boolean on = onOff(a[2]);
                if (!call(new PlayerToggleSneakEvent(p, on)).isCancelled()) p.sneaking = on;
                break;
            }
            case "bedleave": {
                StandInPlayer p = p(a[1]);
                call(new PlayerBedLeaveEvent(p));
                break;
            }
            case "place": place(p(a[1]), (int) d(a[2]), (int) d(a[3]), (int) d(a[4]), a[5]); break;
            case "break": breakBlock(p(a[1]), (int) d(a[2]), (int) d(a[3]), (int) d(a[4])); break;
            case "interact": {
                StandInPlayer p = p(a[1]);
                Block b = world.getBlockAt((int) d(a[2]), (int) d(a[3]), (int) d(a[4]));
                BlockFace face = a.length > 5 ? BlockFace.valueOf(a[5].toUpperCase(Locale.ROOT)) : BlockFace.UP;
                call(new PlayerInteractEvent(p, Action.RIGHT_CLICK_BLOCK, p.mainHandOrNull(), b, face));
                break;
            }
            case "open": {
                StandInPlayer p = p(a[1]);
                InventoryType type = InventoryType.valueOf(a[2].toUpperCase(Locale.ROOT));
                if (type == InventoryType.PLAYER) throw new IllegalArgumentException("open chest, barrel or shulker_box");
                // Every type opens with 27 slots here, whereas Bukkit gives each InventoryType its
                // own default size (a hopper has 5).
                StandInInventory inv = new StandInInventory(type, 27, type.getDefaultTitle(), null);
                for (int i = 3; i < a.length && i - 3 < 27; i++) inv.items[i - 3] = new ItemStack(material(a[i]));
                p.openInventory(inv);
                break;
            }
            case "click": click(p(a[1]), Integer.parseInt(a[2])); break;
            case "close": {
                StandInPlayer p = p(a[1]);
                if (!packets.receive(p, PacketType.Play.Client.CLOSE_WINDOW, f("windowId", p.view != null ? p.windowId : 0)).isCancelled())
                    p.closeInventory();
                break;
            }
            case "setblock": setBlock((int) d(a[1]), (int) d(a[2]), (int) d(a[3]), a[4]); break;
            case "gamemode": p(a[1]).setGameMode(GameMode.valueOf(a[2].toUpperCase(Locale.ROOT))); break;
            case "effect": {
                PotionEffectType type = PotionEffectType.getByName(a[2]);
                if (type == null) throw new IllegalArgumentException("unknown effect " + a[2]);
                p(a[1]).addPotionEffect(new PotionEffect(type, (int) Math.round(d(a[4]) * 20), Integer.parseInt(a[3])));
                break;
            }
            case "give": {
                StandInPlayer p = p(a[1]);
                int slot = p.inventory.firstEmpty();
                if (slot < 0) throw new IllegalStateException("inventory full");
                p.inventory.setItem(slot, item(a, 2));
                break;
            }
            case "equip": p(a[1]).equip(a[2], item(a, 3)); break;
            case "fly": {
                StandInPlayer p = p(a[1]);
                boolean on = onOff(a[2]);
                p.allowFlight = on || p.gameMode == GameMode.CREATIVE || p.gameMode == GameMode.SPECTATOR;
                p.flying = on || p.gameMode == GameMode.SPECTATOR;
                break;
            }
            case "glide": p(a[1]).gliding = onOff(a[2]); break;
            case "sprint": p(a[1]).sprinting = onOff(a[2]); break;
            case "ride": ride(p(a[1]), onOff(a[2])); break;
            case "ping": p(a[1]).ping = Integer.parseInt(a[2]); break;
            case "fall": {
                StandInPlayer p = p(a[1]);
                p.fallDistance = (float) d(a[2]);
                // The event's outcome is ignored and no damage is applied to the player, unlike a
                // server, which lowers health when the event is not cancelled.
                call(new EntityDamageEvent(p, EntityDamageEvent.DamageCause.FALL, d(a[3])));
                p.fallDistance = 0;
                break;
            }
            case "teleport": {
                StandInPlayer p = p(a[1]);
                Location l = p.getLocation();
                p.teleport(new Location(world, d(a[2]), d(a[3]), d(a[4]), a.length > 6 ? (float) d(a[5]) : l.getYaw(),
                        a.length > 6 ? (float) d(a[6]) : l.getPitch()));
                break;
            }
            case "velocity": {
                StandInPlayer p = p(a[1]);
                p.velocity = new Vector(d(a[2]), d(a[3]), d(a[4]));
                packets.send(p, PacketType.Play.Server.ENTITY_VELOCITY,
                        f("entityId", p.id, "velocity", new Vector3d(d(a[2]), d(a[3]), d(a[4]))));
                break;
            }
            case "packet": packet(p(a[1]), a); break;
            case "wait": waitMillis(Long.parseLong(a[1])); break;
            default: print("[error] unknown script line: " + line.strip());
        }
    }

    private void join(String[] a) {
        String name = a[1];
        if (player(name) != null) throw new IllegalArgumentException(name + " is already online");
        boolean bedrock = false, op = false;
        String brand = null;
        List<String> perms = new ArrayList<>();
        for (int i = 2; i < a.length; i++) {
            switch (a[i].toLowerCase(Locale.ROOT)) {
                case "op": op = true; break;
                case "perm": perms.add(a[++i]); break;
                case "bedrock": bedrock = true; break;
                case "brand": brand = a[++i]; break;
                default: throw new IllegalArgumentException("unknown join option " + a[i]);
            }
        }
        UUID uuid = bedrock ? new UUID(0L, random.nextLong()) : UUID.randomUUID();
        StandInPlayer p = new StandInPlayer(this, nextEntityId++, uuid, name, new Location(world, 0.5, 64, 0.5, 0, 0));
        p.op = op;
        p.brand = brand;
        p.permissions.addAll(perms);
        p.onGround = world.isOnGround(p.location);
        online.put(name.toLowerCase(Locale.ROOT), p);
        call(new PlayerJoinEvent(p, name + " joined the game"));
        if (!p.online) return;
        for (StandInPlayer o : players()) {
            if (o == p) continue;
            if (o.canSee(p)) packets.sendTeleport(o, p);
            if (p.canSee(o)) packets.sendTeleport(p, o);
        }
    }

    private void move(String[] a) {
        StandInPlayer p = p(a[1]);
        double x = d(a[2]), y = d(a[3]), z = d(a[4]);
        Float yaw = null, pitch = null;
        Boolean ground = null;
        for (int i = 5; i < a.length; i++) {
            if (a[i].equalsIgnoreCase("ground")) ground = true;
            else if (a[i].equalsIgnoreCase("air")) ground = false;
            else if (yaw == null) yaw = (float) d(a[i]);
            else pitch = (float) d(a[i]);
        }
        if (yaw != null && pitch == null) throw new IllegalArgumentException("give both yaw and pitch");
        Location from = p.getLocation();
        Location to = new Location(world, x, y, z, yaw != null ? yaw : from.getYaw(), pitch != null ? pitch : from.getPitch());
        boolean onGround = ground != null ? ground : world.isOnGround(to);
        Map<String, Object> fields = yaw != null
                ? f("x", x, "y", y, "z", z, "yaw", yaw, "pitch", pitch, "onGround", onGround)
                : f("x", x, "y", y, "z", z, "onGround", onGround);
        PacketType.Play.Client type = yaw != null ? PacketType.Play.Client.PLAYER_POSITION_AND_ROTATION : PacketType.Play.Client.PLAYER_POSITION;
        if (packets.receive(p, type, fields).isCancelled()) return;
        p.onGround = onGround;
        if (!onGround && y < from.getY()) p.fallDistance += (float) (from.getY() - y);
        if (to.getBlock().getType() == Material.WATER) p.fallDistance = 0;
        int teleports = p.teleports;
        PlayerMoveEvent e = call(new PlayerMoveEvent(p, from, to.clone()));
        if (p.online && p.teleports == teleports) {
            if (e.isCancelled()) {
                // A cancelled move leaves the stored location at from and only prints a setback
                // line, whereas a real server also teleports the player back to from.
                print("[setback " + p.name + "] " + fmt(from.getX()) + " " + fmt(from.getY()) + " " + fmt(from.getZ()));
            } else {
                Location dest = e.getTo().clone();
                if (!dest.equals(to)) print("[setback " + p.name + "] " + fmt(dest.getX()) + " " + fmt(dest.getY()) + " " + fmt(dest.getZ()));
                // A server stores the yaw wrapped into [-180, 180) and the pitch held within [-90, 90].
                float wrapped = dest.getYaw() % 360f;
                dest.setYaw(wrapped >= 180f ? wrapped - 360f : wrapped < -180f ? wrapped + 360f : wrapped);
                dest.setPitch(Math.max(-90f, Math.min(90f, dest.getPitch())));
                p.location = dest;
                if (p.vehicle != null) p.vehicle.location = dest.clone();
                packets.broadcastMove(p, from, yaw != null);
            }
        }
        if (onGround) p.fallDistance = 0;
    }

    private Entity target(String s) {
        StandInPlayer t = player(s);
        if (t != null) return t;
        for (Entity e : world.getEntities()) if (String.valueOf(e.getEntityId()).equals(s)) return e;
        throw new IllegalArgumentException("no target " + s);
    }

    private void attack(StandInPlayer p, String targetName) {
        Entity t = target(targetName);
        Map<String, Object> fields = f("entityId", t.getEntityId(), "action", "ATTACK");
        if (packets.receive(p, PacketType.Play.Client.INTERACT_ENTITY, fields).isCancelled()) return;
        // The damage is fixed at 1.0 and the event's outcome is ignored, so the target's health
        // never changes, unlike a real attack on a server.
        call(new EntityDamageByEntityEvent(p, t, EntityDamageEvent.DamageCause.ENTITY_ATTACK, 1.0));
    }

    private void place(StandInPlayer p, int x, int y, int z, String spec) {
        if (packets.receive(p, PacketType.Play.Client.PLAYER_BLOCK_PLACEMENT,
                f("position", new Vector3i(x, y, z), "face", "UP", "hand", "MAIN_HAND")).isCancelled()) return;
        Block b = world.getBlockAt(x, y, z);
        Material before = b.getType();
        String beforeProps = world.state(x, y, z).props();
        setBlock(x, y, z, spec);
        if (call(new BlockPlaceEvent(b, p)).isCancelled())
            world.set(x, y, z, before, beforeProps);
    }

    private void breakBlock(StandInPlayer p, int x, int y, int z) {
        for (String action : new String[] {"START_DIGGING", "FINISHED_DIGGING"})
            if (packets.receive(p, PacketType.Play.Client.PLAYER_DIGGING,
                    f("action", action, "position", new Vector3i(x, y, z), "face", "UP")).isCancelled()) return;
        Block b = world.getBlockAt(x, y, z);
        // A break that is not cancelled only sets the block to air, and no items drop, unlike a
        // server in survival mode.
        if (!call(new BlockBreakEvent(b, p)).isCancelled()) b.setType(Material.AIR);
    }

    private void click(StandInPlayer p, int raw) {
        InventoryView view = p.getOpenInventory();
        if (packets.receive(p, PacketType.Play.Client.CLICK_WINDOW,
                f("windowId", p.view != null ? p.windowId : 0, "slot", raw, "button", 0)).isCancelled()) return;
        Inventory top = view.getTopInventory(), clicked;
        int slot;
        if (raw < 0) {
            clicked = null;
            slot = raw;
        } else if (raw < top.getSize()) {
            clicked = top;
            slot = raw;
        } else {
            int r = raw - top.getSize();
            if (r >= 36) throw new IllegalArgumentException("no raw slot " + raw);
            clicked = p.inventory;
            slot = r < 27 ? r + 9 : r - 27;
        }
        ItemStack current = clicked == null ? null : clicked.getItem(slot);
        ItemStack cursor = p.cursor == null ? new ItemStack(Material.AIR, 0) : p.cursor;
        InventoryClickEvent e = call(new InventoryClickEvent(view, clicked, slot, raw, current, cursor));
        if (e.isCancelled() || clicked == null) return;
        // Any click that is not cancelled swaps the cursor with the clicked slot, whatever the
        // button and even for equal items, where a real server's left click would merge them into
        // one stack.
        clicked.setItem(slot, p.cursor);
        p.cursor = current;
    }

    private void ride(StandInPlayer p, boolean on) {
        if (on && p.vehicle == null) {
            p.vehicle = new StandInEntity(this, nextEntityId++, UUID.randomUUID(), EntityType.BOAT, "Boat", p.location);
            world.entities.add(p.vehicle);
        } else if (!on && p.vehicle != null) {
            p.vehicle.valid = false;
            world.entities.remove(p.vehicle);
            p.vehicle = null;
        }
    }

    private void packet(StandInPlayer p, String[] a) {
        boolean in = a[2].equalsIgnoreCase("in");
        if (!in && !a[2].equalsIgnoreCase("out")) throw new IllegalArgumentException("expected in or out: " + a[2]);
        String type = a[3].toUpperCase(Locale.ROOT);
        Map<String, Object> fields = new LinkedHashMap<>();
        for (int i = 4; i < a.length; i++) {
            int eq = a[i].indexOf('=');
            if (eq <= 0) throw new IllegalArgumentException("expected key=value: " + a[i]);
            fields.put(a[i].substring(0, eq), a[i].substring(eq + 1));
        }
        if (in) {
            packets.receive(p, PacketType.Play.Client.valueOf(type), fields);
            return;
        }
        PacketSendEvent e = packets.send(p, PacketType.Play.Server.valueOf(type), fields);
        StringBuilder sb = new StringBuilder("[packet " + p.name + "] " + type);
        if (e.isCancelled()) sb.append(" cancelled");
        else fields.forEach((k, v) -> sb.append(' ').append(k).append('=')
                .append(v instanceof byte[] ? new String((byte[]) v, StandardCharsets.UTF_8).replace('\0', ',') : v));
        print(sb.toString());
    }
}
