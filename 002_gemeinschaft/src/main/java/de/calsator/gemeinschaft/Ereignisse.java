/*
 * Connects the land-claim logic to the game. Server start loads the stored data, and server stop
 * records last-seen times and then closes it. A tick listener runs periodic display, cleanup, bed
 * and save work. Further listeners guard placing, mining speed, player damage, monster spawns and
 * clicks on the claim block. Each claim or player change made in this class is followed by
 * Daten.geaendert() so the 200-tick Daten.speichernWennNoetig call can write it.
 */
package de.calsator.gemeinschaft;

import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import de.calsator.neofab.neoforge.common.NeoForge;
import de.calsator.neofab.neoforge.event.RegisterCommandsEvent;
import de.calsator.neofab.neoforge.event.entity.EntityJoinLevelEvent;
import de.calsator.neofab.neoforge.event.entity.living.LivingIncomingDamageEvent;
import de.calsator.neofab.neoforge.event.entity.player.PlayerEvent;
import de.calsator.neofab.neoforge.event.entity.player.PlayerInteractEvent;
import de.calsator.neofab.neoforge.event.level.BlockEvent;
import de.calsator.neofab.neoforge.event.server.ServerStartedEvent;
import de.calsator.neofab.neoforge.event.server.ServerStoppingEvent;
import de.calsator.neofab.neoforge.event.tick.ServerTickEvent;

import java.util.Iterator;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Alle Ereignis-Anbindung. Die Listener werden in {@link #an()} am Event-Bus registriert.
 */
public final class Ereignisse {

    /**
     * Null before ServerStartedEvent and after ServerStoppingEvent, so callers of server() must
     * cope with null there.
     */
    private static MinecraftServer server;

    private Ereignisse() {
    }

    static void an() {
        IEventBus bus = NeoForge.EVENT_BUS;
        bus.addListener(ServerStartedEvent.class, Ereignisse::start);
        bus.addListener(ServerStoppingEvent.class, Ereignisse::stop);
        bus.addListener(ServerTickEvent.Post.class, Ereignisse::tick);
        bus.addListener(PlayerEvent.PlayerLoggedInEvent.class, Ereignisse::anmelden);
        bus.addListener(PlayerEvent.PlayerLoggedOutEvent.class, Ereignisse::abmelden);
        bus.addListener(PlayerEvent.PlayerRespawnEvent.class, Ereignisse::wiederbelebt);
        // Placement runs at LOWEST so that a cancellation by any earlier listener is already
        // visible to gesetzt. The right-click listener runs at HIGHEST so it can consume the click
        // first.
        bus.addListener(EventPriority.LOWEST, false, BlockEvent.EntityPlaceEvent.class, Ereignisse::gesetzt);
        bus.addListener(PlayerEvent.BreakSpeed.class, Ereignisse::abbautempo);
        bus.addListener(EventPriority.HIGH, false, LivingIncomingDamageEvent.class, Ereignisse::pvp);
        bus.addListener(EventPriority.LOW, false, EntityJoinLevelEvent.class, Ereignisse::spawn);
        bus.addListener(RegisterCommandsEvent.class, Ereignisse::befehle);
        bus.addListener(EventPriority.HIGHEST, false, PlayerInteractEvent.RightClickBlock.class, Ereignisse::rechtsklick);
    }

    static MinecraftServer server() {
        return server;
    }

    private static void start(ServerStartedEvent e) {
        server = e.getServer();
        Daten.laden(server.getWorldPath(LevelResource.ROOT));
    }

    private static void stop(ServerStoppingEvent e) {
        // Last-seen times of players still online are recorded before the data is closed.
        for (ServerPlayer sp : e.getServer().getPlayerList().getPlayers()) gesehen(sp);
        Daten.schliessen();
        server = null;
    }

    /** Spieler zuletzt-gesehen festhalten. */
    static void gesehen(ServerPlayer sp) {
        Daten.spielerAnlegen(sp.getStringUUID(), sp.getName().getString()).zuletzt = Schutz.jetzt();
        Daten.geaendert();
    }

    private static void tick(ServerTickEvent.Post e) {
        MinecraftServer s = e.getServer();
        // Periods count in ticks at 20 per second: 10 is half a second, 40 two seconds, 200 ten
        // seconds and 1200 one minute. At tick 1200 all four blocks run, in the order written.
        int schritt = s.getTickCount();
        long zeit = Mc.tick(s);

        if (schritt % 10 == 0) Anzeige.tick(s, zeit);
        if (schritt % 40 == 0) aufraeumen(s);
        if (schritt % 1200 == 0) {
            // Minutentakt: Online-Spieler gelten als "zuletzt gesehen", und Betten werden erfasst.
            for (ServerPlayer sp : s.getPlayerList().getPlayers()) {
                gesehen(sp);
                bett(sp);
            }
        }
        if (schritt % 200 == 0) {
            Schutz.neulingeAufraeumen(zeit);
            Daten.speichernWennNoetig();
        }
    }

    /** Geladene Chunks ohne Anspruch-Block verlieren den Anspruch. Unbekannte Dimensionen werden übersprungen. */
    private static void aufraeumen(MinecraftServer s) {
        // Tracks whether anything was removed, so Daten.geaendert() runs once per pass rather than
        // once per claim.
        boolean geaendert = false;
        for (Iterator<Daten.Anspruch> it = Daten.inhalt().ansprueche.iterator(); it.hasNext(); ) {
            Daten.Anspruch a = it.next();
            ServerLevel level = level(s, a.dim);
            if (level == null) continue;
            BlockPos p = new BlockPos(a.x, a.y, a.z);
            // Unloaded chunks are skipped rather than loaded, so a claim whose block is gone is
            // only dropped once its chunk is loaded.
            if (!level.isLoaded(p)) continue;
            if (level.getBlockState(p).is(Gemeinschaft.ANSPRUCH.get())) continue;
            it.remove();
            geaendert = true;
            // UUID.fromString throws IllegalArgumentException if besitzer is not a valid UUID
            // string. An owner who is offline gets no message.
            ServerPlayer besitzer = s.getPlayerList().getPlayer(UUID.fromString(a.besitzer));
            if (besitzer != null) {
                Mc.chat(besitzer, Component.translatable("b7_gemeinschaft.claim.lost", a.x, a.y, a.z)
                        .withStyle(ChatFormatting.RED));
            }
        }
        if (geaendert) Daten.geaendert();
    }

    /**
     * Compares each level's dimension id string, such as "minecraft:overworld", and returns null
     * for a dimension not present on this server.
     */
    static ServerLevel level(MinecraftServer s, String dim) {
        for (ServerLevel level : s.getAllLevels()) {
            if (Mc.dim(level).equals(dim)) return level;
        }
        return null;
    }

    private static void anmelden(PlayerEvent.PlayerLoggedInEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer sp)) return;
        gesehen(sp);
        neuling(sp);
        if (Mc.mehrspieler(Mc.server(sp))) Anzeige.regeln(sp, false);
        String wer = Gruppen.offeneEinladungVon(sp.getStringUUID());
        if (wer != null) Befehle.einladungZeigen(sp, wer);
    }

    private static void abmelden(PlayerEvent.PlayerLoggedOutEvent e) {
        if (e.getEntity() instanceof ServerPlayer sp) gesehen(sp);
    }

    private static void wiederbelebt(PlayerEvent.PlayerRespawnEvent e) {
        // Die Rückkehr aus dem End zählt nicht als Wiederbelebung.
        if (e.getEntity() instanceof ServerPlayer sp && !e.isEndConquered()) neuling(sp);
    }

    private static void neuling(ServerPlayer sp) {
        MinecraftServer s = Mc.server(sp);
        int stufe = Regeln.wert(s, "playerSafeZoneLevel");
        if (stufe <= 0) return; // Frischling-Schutz aus
        int level = Schutz.stufeVon(sp.getUUID());
        // Example: with playerSafeZoneLevel 5, a player at level 3 gets a zone, while one at level
        // 6 or with a negative level does not.
        if (level < 0 || level > stufe) return; // schon erfahren genug: kein Startvorteil
        // The zone is created at the player's current position and ends at the overworld game time
        // plus playerSafeZoneHours times Schutz.stundenTicks.
        long bis = Mc.tick(s) + Regeln.wert(s, "playerSafeZoneHours") * Schutz.stundenTicks(s);
        Schutz.neulingZone(Mc.dim(Mc.level(sp)), sp.getX(), sp.getY(), sp.getZ(), bis);
    }

    /**
     * Spielerbett erfassen: ein nicht erzwungener Respawn-Punkt wird hinterlegt; fehlt er,
     * wird die Hinterlegung aufgehoben.
     */
    static void bett(ServerPlayer sp) {
        Daten.Spieler d = Daten.spielerAnlegen(sp.getStringUUID(), sp.getName().getString());
        ServerPlayer.RespawnConfig rc = sp.getRespawnConfig();
        // A forced respawn point, or none at all, counts as no bed.
        boolean gesetzt = rc != null && !rc.forced();
        if (!gesetzt) {
            if (d.bett) {
                d.bett = false;
                Daten.geaendert();
            }
            return;
        }
        BlockPos pos = rc.respawnData().pos();
        String dim = rc.respawnData().dimension().identifier().toString();
        // An unchanged bed returns early so the data is not marked changed every minute.
        if (d.bett && d.bx == pos.getX() && d.by == pos.getY() && d.bz == pos.getZ() && dim.equals(d.bettDim)) {
            return;
        }
        d.bett = true;
        d.bettDim = dim;
        d.bx = pos.getX();
        d.by = pos.getY();
        d.bz = pos.getZ();
        Daten.geaendert();
    }

    /** Legt einen neuen Anspruch an (ohne Prüfungen). */
    static Daten.Anspruch eintragen(ServerPlayer sp, String dim, BlockPos p) {
        Daten.Anspruch a = new Daten.Anspruch();
        a.dim = dim;
        a.x = p.getX();
        a.y = p.getY();
        a.z = p.getZ();
        a.besitzer = sp.getStringUUID();
        // gesetzt is the value juengsterInaktiver compares to find the newest claim.
        a.gesetzt = Schutz.jetzt();
        Daten.spielerAnlegen(a.besitzer, sp.getName().getString());
        Daten.inhalt().ansprueche.add(a);
        Daten.geaendert();
        return a;
    }

    private static void gesetzt(BlockEvent.EntityPlaceEvent e) {
        if (e.isCanceled() || !e.getPlacedBlock().is(Gemeinschaft.ANSPRUCH.get())) return;
        if (!(e.getLevel() instanceof Level level) || level.isClientSide()) return;
        if (!(e.getEntity() instanceof ServerPlayer sp)) return; // nur Spieler eignen Ansprüche zu
        MinecraftServer s = Mc.server(sp);
        String dim = Mc.dim(level);
        BlockPos p = e.getPos();
        // A null result means the spot is free. Otherwise element 0 is the message translation key
        // and element 1 is the conflicting claim, whose border is then shown.
        Object[] belegung = Schutz.platzierung(s, dim, p.getX(), p.getZ(), sp.getStringUUID());
        if (belegung != null) {
            e.setCanceled(true);
            Daten.Anspruch in = (Daten.Anspruch) belegung[1];
            Mc.chat(sp, Component.translatable((String) belegung[0], Anzeige.name(in.besitzer), Anzeige.abstand(s))
                    .withStyle(ChatFormatting.RED));
            Anzeige.rand(sp, in, 0xFFD040, 6);
            return;
        }
        Daten.Anspruch a = eintragen(sp, dim, p);
        int halbe = Schutz.halbe(s);
        // 2 * halbe + 1 is the centre column plus halbe blocks on each side, so with halbe 16 the
        // message reads 33 by 33.
        Mc.chat(sp, Component.translatable("b7_gemeinschaft.claim.placed", 2 * halbe + 1, 2 * halbe + 1,
                Regeln.wert(s, "landClaimExpiryTime")).withStyle(ChatFormatting.GREEN));
        // Ist das Kontingent überschritten, wird der betroffene Anspruch gemeldet.
        int anzahl = 0;
        // The count includes the claim just added. With landClaimCount 3, a fourth claim makes
        // anzahl 4 and triggers the notice. The reported claim is not removed here.
        for (Daten.Anspruch x : Daten.inhalt().ansprueche) if (x.besitzer.equals(a.besitzer)) anzahl++;
        Daten.Anspruch opfer = anzahl > Regeln.wert(s, "landClaimCount") ? juengsterInaktiver(s, a.besitzer) : null;
        if (opfer != null) {
            Mc.chat(sp, Component.translatable("b7_gemeinschaft.claim.oldest_inactive",
                    Regeln.wert(s, "landClaimCount"), opfer.x, opfer.y, opfer.z).withStyle(ChatFormatting.GOLD));
        }
        Anzeige.rand(sp, a, 0x55FF55, 10);
    }

    /** Jüngster (neuester) Anspruch des Besitzers, für den {@link Schutz#uebrigAusAnzahl} gilt. */
    private static Daten.Anspruch juengsterInaktiver(MinecraftServer s, String besitzer) {
        // Keeps the owner's claim with the largest gesetzt among those passing uebrigAusAnzahl. On
        // equal times the first one found stays, and the result is null when none qualifies.
        Daten.Anspruch opfer = null;
        for (Daten.Anspruch x : Daten.inhalt().ansprueche) {
            if (x.besitzer.equals(besitzer) && Schutz.uebrigAusAnzahl(s, x)
                    && (opfer == null || x.gesetzt > opfer.gesetzt)) {
                opfer = x;
            }
        }
        return opfer;
    }

    private static void abbautempo(PlayerEvent.BreakSpeed e) {
        if (!(e.getEntity() instanceof ServerPlayer sp)) return;
        if (sp.isCreative() || e.getPosition().isEmpty()) return;
        BlockPos p = e.getPosition().get();
        MinecraftServer s = Mc.server(sp);
        Daten.Anspruch a = Schutz.fremderAnspruch(s, Mc.dim(Mc.level(sp)), p.getX(), p.getZ(), sp.getStringUUID());
        if (a == null) return;
        double haerte = Schutz.haerte(s, a);
        // Infinite hardness cancels breaking altogether. Hardness above 1 divides the speed, so
        // hardness 4 turns speed 8 into 2. Values of 1 or less leave the speed unchanged.
        if (haerte == Double.POSITIVE_INFINITY) {
            e.setCanceled(true);
        } else if (haerte > 1) {
            e.setNewSpeed((float) (e.getNewSpeed() / haerte));
        }
    }

    private static void pvp(LivingIncomingDamageEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer opfer)) return;
        // Only damage from another player counts, so mobs, the environment and self-inflicted
        // damage pass.
        if (!(e.getSource().getEntity() instanceof ServerPlayer tater) || tater == opfer) return;
        int modus = Regeln.wert(Mc.server(opfer), "playerKillingMode");
        if (modus == 3) return; // alles erlaubt
        boolean verbuendet = Schutz.verbuendet(tater.getStringUUID(), opfer.getStringUUID());
        // Mode 0 blocks all player damage, mode 1 blocks it between non-allies and mode 2 between
        // allies. Values outside 0 to 3 block nothing.
        boolean verhindert = modus == 0 || (modus == 1 && !verbuendet) || (modus == 2 && verbuendet);
        if (verhindert) e.setCanceled(true);
    }

    /** Monster-Verbot in geschützten Flächen — nur neu erscheinende Monster, nicht von der Platte geladene. */
    private static void spawn(EntityJoinLevelEvent e) {
        if (e.loadedFromDisk()) return;
        // Both Enemy and Mob are required, so hostile entities that are not Mob are never
        // cancelled.
        if (!(e.getEntity() instanceof Enemy) || !(e.getEntity() instanceof Mob)) return;
        if (!(e.getLevel() instanceof ServerLevel level)) return;
        MinecraftServer s = level.getServer();
        Entity mob = e.getEntity();
        if (Schutz.spawnVerboten(s, Mc.dim(level), mob.getX(), mob.getY(), mob.getZ(), Mc.tick(s))) {
            e.setCanceled(true);
        }
    }

    /**
     * Rechtsklick mit der Haupthand auf den Anspruch-Block: führt die Klick-Logik aus, außer bei
     * Shift mit einem Gegenstand in der Hand.
     */
    private static void rechtsklick(PlayerInteractEvent.RightClickBlock e) {
        // The event fires once per hand, and restricting it to the main hand keeps klick from
        // running twice per click.
        if (e.getHand() != InteractionHand.MAIN_HAND) return;
        if (!e.getLevel().getBlockState(e.getPos()).is(Gemeinschaft.ANSPRUCH.get())) return;
        Player spieler = e.getEntity();
        if (spieler.isShiftKeyDown() && !spieler.getMainHandItem().isEmpty()) {
            // Shift+Rechtsklick mit Gegenstand: normale Verarbeitung, nicht blockiert.
            return;
        }
        // Cancelling on both sides keeps client and server in agreement that the click was
        // consumed, while klick itself runs only on the server.
        e.setCanceled(true);
        e.setCancellationResult(InteractionResult.SUCCESS);
        if (e.getEntity() instanceof ServerPlayer sp && !e.getLevel().isClientSide()) {
            AnspruchBlock.klick(sp, e.getLevel(), e.getPos());
        }
    }

    private static void befehle(RegisterCommandsEvent e) {
        Befehle.an(e.getDispatcher());
    }
}
