/*
 * Registers the /gemeinschaft command tree and answers each subcommand through a private handler.
 * Handlers read or change state through Daten, Gruppen, Regeln and Schutz and reply to the player
 * or command source. Each returns a count that becomes the command result, and 0 on refusal.
 * Subcommands that act for a player use getPlayerOrException, so they fail from the console.
 * Listing another player's claims and setting a rule need gamemaster permission.
 */
package de.calsator.gemeinschaft;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Der Befehl {@code /gemeinschaft}: Regeln, eigene Ansprüche, Gruppe (einladen, annehmen, ablehnen,
 * verlassen) und für Operatoren das Setzen der Regeln.
 */
final class Befehle {

    private Befehle() {
    }

    /**
     * Registers one root literal with every subcommand as its direct child.
     */
    static void an(CommandDispatcher<CommandSourceStack> d) {
        // ansprueche without an argument lists the caller's own claims, and with a name it
        // requires gamemaster level; regel executes only once both a name and an integer value are
        // given.
        d.register(Commands.literal("gemeinschaft")
                .then(Commands.literal("regeln").executes(c -> regeln(c.getSource())))
                .then(Commands.literal("ansprueche")
                        .executes(c -> ansprueche(c.getSource(), c.getSource().getPlayerOrException().getStringUUID()))
                        .then(Commands.argument("spieler", StringArgumentType.word())
                                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                                .executes(c -> anspruecheVon(c.getSource(), StringArgumentType.getString(c, "spieler")))))
                .then(Commands.literal("gruppe").executes(c -> gruppe(c.getSource().getPlayerOrException())))
                .then(Commands.literal("einladen")
                        .then(Commands.argument("spieler", StringArgumentType.word())
                                .executes(c -> einladen(c.getSource().getPlayerOrException(),
                                        StringArgumentType.getString(c, "spieler")))))
                .then(Commands.literal("annehmen").executes(c -> annehmen(c.getSource().getPlayerOrException())))
                .then(Commands.literal("ablehnen").executes(c -> ablehnen(c.getSource().getPlayerOrException())))
                .then(Commands.literal("verlassen").executes(c -> verlassen(c.getSource().getPlayerOrException())))
                .then(Commands.literal("regel")
                        .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .then(Commands.argument("name", StringArgumentType.word())
                                .then(Commands.argument("wert", IntegerArgumentType.integer())
                                        .executes(c -> regel(c.getSource(), StringArgumentType.getString(c, "name"),
                                                IntegerArgumentType.getInteger(c, "wert")))))));
    }

    /** Zeigt eine offene Einladung mit Knöpfen zum Annehmen und Ablehnen. */
    static void einladungZeigen(ServerPlayer sp, String wer) {
        // Sent to the invitee; the buttons run the annehmen and ablehnen subcommands.
        Mc.chat(sp, Component.translatable("b7_gemeinschaft.group.invited", wer).withStyle(ChatFormatting.GOLD)
                .append(" ").append(Mc.knopf("b7_gemeinschaft.group.accept", "/gemeinschaft annehmen", 0x55FF55))
                .append(" ").append(Mc.knopf("b7_gemeinschaft.group.decline", "/gemeinschaft ablehnen", 0xFF5555)));
    }

    private static void antwort(CommandSourceStack q, Component text) {
        // false means the reply is not broadcast to other operators.
        q.sendSuccess(() -> text, false);
    }

    private static int regeln(CommandSourceStack q) {
        // A player gets the detailed form via Anzeige and result 1; any other source falls through
        // to the raw list.
        if (q.getEntity() instanceof ServerPlayer sp) {
            Anzeige.regeln(sp, true);
            return 1;
        }
        // The console gets every rule with its current value.
        MinecraftServer s = q.getServer();
        for (String name : Regeln.STANDARD.keySet()) {
            antwort(q, Component.literal(name + " = " + Regeln.wert(s, name)));
        }
        // The result is the number of rules listed.
        return Regeln.STANDARD.size();
    }

    private static int anspruecheVon(CommandSourceStack q, String name) {
        for (Map.Entry<String, Daten.Spieler> e : Daten.inhalt().spieler.entrySet()) {
            // Matches the stored last-seen name ignoring case, so offline players are found too;
            // if several share a name, the first entry in iteration order wins.
            if (name.equalsIgnoreCase(e.getValue().name)) return ansprueche(q, e.getKey());
        }
        q.sendFailure(Component.translatable("b7_gemeinschaft.player.unknown", name));
        return 0;
    }

    /** Listet die Ansprüche des Spielers mit Lage und Zustand. */
    private static int ansprueche(CommandSourceStack q, String uuid) {
        MinecraftServer s = q.getServer();
        List<Daten.Anspruch> liste = new ArrayList<>();
        // A linear scan over all claims, comparing the owner's UUID string.
        for (Daten.Anspruch a : Daten.inhalt().ansprueche) if (a.besitzer.equals(uuid)) liste.add(a);
        // The title shows the count against the landClaimCount limit, which the count can exceed.
        antwort(q, Component.translatable("b7_gemeinschaft.claims.title", Anzeige.name(uuid), liste.size(),
                Regeln.wert(s, "landClaimCount")).withStyle(ChatFormatting.GOLD));
        for (Daten.Anspruch a : liste) {
            // Same status order as Anzeige.info: over count, then expired, then active.
            String status = Schutz.uebrigAusAnzahl(s, a) ? "b7_gemeinschaft.claim.status.over_count"
                    : Schutz.abgelaufen(s, a) ? "b7_gemeinschaft.claim.status.expired" : "b7_gemeinschaft.claim.status.active";
            antwort(q, Component.literal(a.dim + " " + a.x + " " + a.y + " " + a.z + " ").append(Component.translatable(status)));
        }
        return liste.size();
    }

    private static int gruppe(ServerPlayer sp) {
        // null means the player is in no group.
        String gruppe = Gruppen.gruppeVon(sp.getStringUUID());
        if (gruppe == null) {
            Mc.chat(sp, Component.translatable("b7_gemeinschaft.group.none"));
            return 0;
        }
        List<String> namen = new ArrayList<>();
        for (String uuid : Gruppen.mitglieder(gruppe)) namen.add(Anzeige.name(uuid));
        Mc.chat(sp, Component.translatable("b7_gemeinschaft.group.members", String.join(", ", namen)));
        return namen.size();
    }

    private static int einladen(ServerPlayer sp, String name) {
        ServerPlayer ziel = Mc.server(sp).getPlayerList().getPlayerByName(name);
        // Only online players can be invited, and inviting oneself gets the same unknown-player
        // reply.
        if (ziel == null || ziel == sp) {
            Mc.chat(sp, Component.translatable("b7_gemeinschaft.player.unknown", name).withStyle(ChatFormatting.RED));
            return 0;
        }
        // Players already allied are refused before any invitation is stored.
        if (Schutz.verbuendet(sp.getStringUUID(), ziel.getStringUUID())) {
            Mc.chat(sp, Component.translatable("b7_gemeinschaft.group.already", ziel.getName().getString()));
            return 0;
        }
        // The invitation is stored first; then the inviter gets a confirmation and the invitee the
        // buttons.
        Gruppen.einladen(sp.getStringUUID(), ziel.getStringUUID());
        Mc.chat(sp, Component.translatable("b7_gemeinschaft.group.invite_sent", ziel.getName().getString()));
        einladungZeigen(ziel, sp.getName().getString());
        return 1;
    }

    private static int annehmen(ServerPlayer sp) {
        // annehmen returns the inviter's UUID, or null when no invitation is pending.
        String von = Gruppen.annehmen(sp.getStringUUID());
        if (von == null) {
            Mc.chat(sp, Component.translatable("b7_gemeinschaft.group.no_invite").withStyle(ChatFormatting.RED));
            return 0;
        }
        Mc.chat(sp, Component.translatable("b7_gemeinschaft.group.joined", Anzeige.name(von)).withStyle(ChatFormatting.GREEN));
        return 1;
    }

    private static int ablehnen(ServerPlayer sp) {
        // false means there was nothing to decline.
        if (!Gruppen.ablehnen(sp.getStringUUID())) {
            Mc.chat(sp, Component.translatable("b7_gemeinschaft.group.no_invite").withStyle(ChatFormatting.RED));
            return 0;
        }
        Mc.chat(sp, Component.translatable("b7_gemeinschaft.group.declined"));
        return 1;
    }

    private static int verlassen(ServerPlayer sp) {
        // false means the player had no group to leave.
        if (!Gruppen.verlassen(sp.getStringUUID())) {
            Mc.chat(sp, Component.translatable("b7_gemeinschaft.group.none"));
            return 0;
        }
        Mc.chat(sp, Component.translatable("b7_gemeinschaft.group.left"));
        return 1;
    }

    private static int regel(CommandSourceStack q, String name, int wert) {
        if (!Regeln.setzen(name, wert)) {
            // setzen refused the value: no STANDARD entry means an unknown rule, otherwise b[1]
            // and b[2] are shown as the allowed range.
            int[] b = Regeln.STANDARD.get(name);
            q.sendFailure(b == null ? Component.translatable("b7_gemeinschaft.rule.unknown", name)
                    : Component.translatable("b7_gemeinschaft.rule.range", name, b[1], b[2]));
            return 0;
        }
        // On success the new value is echoed as name = wert.
        antwort(q, Component.literal(name + " = " + wert));
        return 1;
    }
}
