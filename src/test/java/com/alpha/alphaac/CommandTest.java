/*
 * Drives the /alphaac command, its GUI and tab completion through StandInTest scripts, then checks
 * the messages, sounds and GUI lines that come back, plus player, config and stored state. Staff
 * is the op who runs most commands and Bob the player who is inspected, reset, spectated or
 * banned. Several tests raise an InvalidPitch alert before and after a command to show that the
 * command changed live behaviour: a GUI toggle, a config reload or an alerts toggle. Spectating is
 * checked both for what it gives and hides and for putting back the game mode, position and
 * inventory afterwards.
 */
package com.alpha.alphaac;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alpha.alphaac.standin.StandInPlayer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.junit.jupiter.api.Test;

class CommandTest extends StandInTest {

    /**
     * Left without a recipient prefix so one string can be checked as sent to Staff, to Mod or to
     * anyone.
     */
    private static final String PITCH_ALERT = "AlphaAC » Bob failed InvalidPitch";

    /** Four moves looking past straight up: InvalidPitch reports Bob once. */
    private void cheatPitch() {
        for (int i = 1; i <= 4; i++) run("move Bob 0.5 64 " + (0.5 + i * 0.1) + " 0 95");
    }

    /**
     * The config file under the test directory, read and written by tests to check persistence and
     * reload.
     */
    private Path config() {
        return dir.resolve("plugins/AlphaAC/config.yml");
    }

    /**
     * Joins the material names of the inventory's non-null contents with spaces, so "APPLE" means
     * exactly one stack is left.
     */
    private static String items(StandInPlayer player) {
        return Arrays.stream(player.getInventory().getContents()).filter(Objects::nonNull)
                .map(i -> i.getType().name()).collect(Collectors.joining(" "));
    }

    @Test
    void unknownWordListsCommandsOthersGetNoPermissionAndConsoleNothing() throws Exception {
        // An op, a player with only alphaac.admin, a plain player and the console each give a
        // command; Bob's gui command is refused before any GUI opens.
        start("join Staff op", "join Admin perm alphaac.admin", "join Bob",
                "cmd Staff alphaac foo", "cmd Admin alphaac foo", "cmd Bob alphaac gui", "console alphaac foo");
        assertPrinted("[to Staff] /alphaac spectate <player> - Spectate a suspect");
        assertPrinted("[to Admin] /alphaac banhammer - Get a generic ban hammer");
        assertPrinted("[to Bob] No permission.");
        assertNotPrinted("[gui Bob]");
        // Ten lines reach Staff for the unknown word: the list of commands.
        assertEquals(10, count("[to Staff]"));
        assertEquals(1, count("[to Bob]"));
        // The console's own command is the last printed line, so nothing was sent back to it.
        assertEquals("[console] alphaac foo", server.output().get(server.output().size() - 1));
    }

    @Test
    void guiClickTurnsACheckOffAndOnAgain() throws Exception {
        start("join Staff op", "join Bob", "cmd Staff alphaac gui");
        // Looks up the slot of the invalidpitch toggle in the printed GUI rather than fixing a
        // slot number.
        Matcher slot = Pattern.compile("(\\d+)=LIME_DYE \"movement.invalidpitch\"").matcher(String.join("\n", server.output()));
        assertTrue(slot.find());
        run("click Staff " + slot.group(1));
        assertPrinted(slot.group(1) + "=GRAY_DYE \"movement.invalidpitch\" [Disabled - click to enable]");
        // A click both redraws the slot and writes the change to the config file.
        assertTrue(Files.readString(config()).contains("invalidpitch: false"));
        cheatPitch();
        assertNotPrinted(PITCH_ALERT);

        run("click Staff " + slot.group(1));
        // Two lime lines: the first GUI drawing and the one redrawn after the second click.
        assertEquals(2, count(slot.group(1) + "=LIME_DYE \"movement.invalidpitch\""));
        cheatPitch();
        assertPrinted("[to Staff] " + PITCH_ALERT);
    }

    @Test
    void reloadReadsTheChangedConfigFile() throws Exception {
        start("join Staff op", "join Bob");
        // String.replace changes every "enabled: true" in the file, and the new reload message
        // shows that the command reads the file again.
        Files.writeString(config(), Files.readString(config())
                .replace("enabled: true", "enabled: false")
                .replace("&aConfiguration reloaded.", "&aRead again."));
        run("cmd Staff alphaac reload");
        assertPrinted("[to Staff] AlphaAC » Read again.");
        cheatPitch();
        assertNotPrinted(PITCH_ALERT);
    }

    @Test
    void alertsToggleOffAndOnForThatStaffMemberOnly() throws Exception {
        // Mod is a second op whose alerts stay on, so the toggle is shown to affect only Staff.
        start("join Staff op", "join Mod op", "join Bob", "cmd Staff alphaac alerts");
        assertPrinted("[to Staff] AlphaAC » Alerts disabled.");
        cheatPitch();
        assertPrinted("[to Mod] " + PITCH_ALERT);
        assertNotPrinted("[to Staff] " + PITCH_ALERT);
        assertNotPrinted("[sound Staff]");

        run("cmd Staff alphaac alerts");
        assertPrinted("[to Staff] AlphaAC » Alerts enabled.");
        cheatPitch();
        assertPrinted("[to Staff] " + PITCH_ALERT);
    }

    @Test
    void resetAndInfoOfAPlayer() throws Exception {
        // The brand given on join is the name shown in the info header.
        start("join Staff op", "join Bob brand lunarclient");
        cheatPitch();
        run("cmd Staff alphaac info Bob", "cmd Staff alphaac reset Bob", "cmd Staff alphaac info Bob",
                "cmd Staff alphaac reset Nobody", "cmd Staff alphaac info Nobody");
        assertPrinted("[to Staff] AlphaAC Info - Bob (lunarclient)");
        assertPrinted("[to Staff] VL: 1");
        assertPrinted("[to Staff] Ping: 20ms");
        // Both info calls on Bob show 0 punishments.
        assertEquals(2, count("[to Staff] Punishments: 0"));
        assertPrinted("[to Staff] AlphaAC » Reset flags for Bob");
        assertPrinted("[to Staff] VL: 0");
        assertEquals(0, data("Bob").getVl("InvalidPitch"));
        // One "not found" each for the reset and the info of the unknown name.
        assertEquals(2, count("[to Staff] AlphaAC » Player not found."));
    }

    @Test
    void spectateKeepsEverythingAndUnspectateGivesItBack() throws Exception {
        // Staff is given an item, boots, a shield, adventure mode and a position so that each one
        // can be checked again after unspectating.
        start("join Staff op", "join Mod op", "join Bob", "join Eve",
                "give Staff APPLE", "equip Staff feet DIAMOND_BOOTS", "equip Staff offhand SHIELD",
                "gamemode Staff adventure", "teleport Staff 10 64 10", "move Bob 5.5 64 0.5",
                "effect Bob SPEED 1 30",
                "cmd Staff alphaac spectate Staff", "cmd Staff alphaac spectate Bob", "join Late");
        StandInPlayer staff = server.player("Staff");
        assertPrinted("[to Staff] AlphaAC » You cannot spectate yourself.");
        assertPrinted("[to Staff] AlphaAC » Now spectating Bob (Vanished & Hammer given)");
        assertPrinted("[to Staff] AlphaAC » Active effects on Bob:");
        // Effect amplifier 1 shows as level 2.
        assertPrinted("[to Staff]   » SPEED 2 (30s)");
        assertPrinted("[to Mod] AlphaAC » [Staff] Staff is now spectating Bob");
        assertPrinted("[sound Mod] ENTITY_PLAYER_LEVELUP");
        assertNotPrinted("[to Bob]");
        // Late joins after spectating started and is still hidden from, so the hiding also covers
        // later joins.
        for (String other : new String[] {"Mod", "Bob", "Eve", "Late"}) assertPrinted("[hide Staff from " + other + "]");
        assertEquals(GameMode.CREATIVE, staff.getGameMode());
        assertEquals(5.5, staff.getLocation().getX());
        assertEquals(Material.GOLDEN_AXE, staff.getInventory().getItemInMainHand().getType());
        assertEquals("GOLDEN_AXE", items(staff));
        assertNull(staff.getInventory().getBoots());

        // Output size before the second phase, so since(mark) checks only what follows.
        int mark = server.output().size();
        run("move Bob 6.5 64 0.5", "cmd Staff alphaac spectate Bob", "cmd Staff alphaac spectate Eve",
                "cmd Staff alphaac unspectate", "cmd Staff alphaac unspectate");
        assertTrue(since(mark).contains("[to Staff] AlphaAC » Teleported to Bob."));
        assertTrue(since(mark).contains("[to Mod] AlphaAC » [Staff] Staff is now spectating Eve"));
        // Spectating Bob again only teleports to him; no new announcement goes out.
        assertTrue(since(mark).stream().noneMatch(l -> l.contains("now spectating Bob")));
        assertPrinted("[to Staff] AlphaAC » Stopped spectating and removed from vanish.");
        assertPrinted("[to Mod] AlphaAC » [Staff] Staff is no longer spectating.");
        assertPrinted("[show Staff to Late]");
        assertPrinted("[to Staff] AlphaAC » You are not spectating anyone.");
        // Game mode, position, inventory, boots and offhand all return to what they were before
        // spectating.
        assertEquals(GameMode.ADVENTURE, staff.getGameMode());
        assertEquals(10.0, staff.getLocation().getX());
        assertEquals("APPLE", items(staff));
        assertEquals(Material.DIAMOND_BOOTS, staff.getInventory().getBoots().getType());
        assertEquals(Material.SHIELD, staff.getInventory().getItemInOffHand().getType());
    }

    @Test
    void everyWayOutOfSpectatingAndOfflineOrUnknownNames() throws Exception {
        start("join Staff op", "join Bob");
        // Each of unspec, stopspect and spectate with no name ends spectating, and when repeated
        // answers that no one is being spectated.
        for (String way : new String[] {"unspec", "stopspect", "spectate"}) {
            run("cmd Staff alphaac spectate Bob", "cmd Staff alphaac " + way, "cmd Staff alphaac " + way);
        }
        assertEquals(3, count("[to Staff] AlphaAC » Stopped spectating and removed from vanish."));
        assertEquals(3, count("[to Staff] AlphaAC » You are not spectating anyone."));
        assertEquals(GameMode.SURVIVAL, server.player("Staff").getGameMode());

        // The lowercase name still finds Bob after he quits and opens his offline record; Ghost
        // was never seen.
        run("quit Bob", "cmd Staff alphaac spectate bob", "click Staff 4", "cmd Staff alphaac spectate Ghost");
        assertPrinted("[to Staff] AlphaAC » Player is offline. Opened offline inspect GUI.");
        assertPrinted("[gui Staff] AlphaAC Inspect: Bob: 4=PAPER \"Bob\" [Violations: 0 | Punishments: 0 | Client: Vanilla | Last seen: ");
        assertEquals(Material.PAPER, server.player("Staff").getOpenInventory().getTopInventory().getItem(4).getType());
        assertPrinted("[to Staff] AlphaAC » Player not found online or in offline records.");
    }

    @Test
    void banHammerBansStrikesEightTimesAndCountsAPunishment() throws Exception {
        start("join Staff op", "join Bob", "cmd Staff alphaac banhammer", "attack Staff Bob");
        assertPrinted("[to Staff] AlphaAC » You received a generic Ban Hammer!");
        assertPrinted("[console] ban Bob Unfair advantage (AlphaAC)");
        assertEquals(1, data("Bob").punishments);

        // A plain golden axe does not ban again, so the hammer is told apart from an ordinary axe;
        // after the wait, eight lightning strikes hit Bob's spot.
        run("equip Staff hand GOLDEN_AXE", "attack Staff Bob", "wait 3800", "cmd Staff alphaac info Bob");
        assertEquals(1, count("[console] ban Bob"));
        assertEquals(8, count("[lightning] 0.5 64 0.5"));
        assertPrinted("[to Staff] Punishments: 1");
    }

    @Test
    void tabCompletesSubCommandsAndPlayerNames() throws Exception {
        // Case does not matter ("RE", "b"); gui and a third word get no names, and Bob without
        // permission gets nothing.
        start("join Staff op", "join Bob", "join Bea",
                "tab Staff alphaac ", "tab Staff alphaac RE", "tab Staff alphaac info b", "tab Staff alphaac spectate ",
                "tab Staff alphaac gui B", "tab Staff alphaac info Bob x", "tab Bob alphaac ");
        // Index 0 of the output is skipped; the seven completions follow one per tab line.
        assertEquals(List.of(
                "[tab Staff] gui, alerts, reload, spectate, unspectate, reset, info, banhammer",
                "[tab Staff] reload, reset", "[tab Staff] Bob, Bea", "[tab Staff] Staff, Bob, Bea",
                "[tab Staff]", "[tab Staff]", "[tab Bob]"), server.output().subList(1, 8));
    }
}
