/*
 * Static helpers for trader missions on the server. They cover several jobs: mirroring important
 * action-bar messages into chat, freeing and taking reward receipts through
 * MissionRewardOwnerAdapter, showing and click-targeting the rally sign, and picking five reward
 * entries deterministically from a catalog snapshot. They also scale ticks to the configured day
 * length, classify a player's distance to a mission area, and draw the particle ring of a buried
 * search. State shared across calls is the per-player hint tick map, the lazily resolved clock
 * method handle and the cached book-crate entry. Many methods take a base value (basis, treffer,
 * erfolg, zuvor) and return it unchanged when they fail or do not apply.
 */
package de.quavero.settlements.runtime.mission;

import com.mojang.logging.LogUtils;

import de.calsator.neofab.neoforge.event.entity.player.PlayerInteractEvent;
import de.calsator.neofab.neoforge.server.ServerLifecycleHooks;
import de.quavero.settlements.runtime.economy.MissionRewardService;
import de.quavero.settlements.runtime.economy.TraderCatalog;
import de.quavero.settlements.runtime.economy.TraderCatalogEntry;
import de.quavero.settlements.runtime.economy.TraderCategory;
import de.quavero.settlements.runtime.loot.LootNodeSavedData;
import de.quavero.settlements.runtime.registry.RuntimeBlocks;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

/**
 * Statische Hilfen fuer Haendlerauftraege.
 */
public final class B7Auftrag {
	// Aktionsleisten-Meldungen verblassen; diese wichtigen Meldungen werden zusaetzlich rot in den
	// Chat geschrieben.
	private static final java.util.Set<String> WICHTIG = java.util.Set.of(
			"message.b7_settlements.mission_left_property",
			"message.b7_settlements.property_reset_failed",
			"message.b7_settlements.mission_start_failed",
			"message.b7_settlements.generator_deadline_failed",
			"message.b7_settlements.generator_destroyed",
			"message.b7_settlements.generator_target_missing");
	/**
	 * Sends the message once as given; when it is an action-bar message whose translatable key is
	 * in WICHTIG, a red copy also goes to chat, so such a message reaches the player twice.
	 */
	public static void melde(
			net.minecraft.server.level.ServerPlayer spieler,
			net.minecraft.network.chat.Component meldung,
			boolean kurz) {
		spieler.sendSystemMessage(meldung, kurz);
		try {
			// Only a component whose own contents are translatable is matched, and any failure
			// while checking just skips the chat copy.
			if (kurz && meldung.getContents() instanceof net.minecraft.network.chat.contents.TranslatableContents t && WICHTIG.contains(t.getKey())) {
				spieler.sendSystemMessage(meldung.copy().withStyle(net.minecraft.ChatFormatting.RED), false);
			}
		} catch (RuntimeException | LinkageError ignoriert) {
			// keine Chat-Spiegelung
		}
	}
	// Letzter Hinweis-Tick je Spieler: der Sammelpunkt-Hinweis kommt hoechstens alle 10 Ticks.
	private static final java.util.Map<java.util.UUID, Integer> HINWEIS = new java.util.HashMap<>();
	/**
	 * Receipt adapter used only by belegFrei; annehmen and annahmeZurueck work on the adapter
	 * their caller passes in.
	 */
	private static final MissionRewardOwnerAdapter BELEGE = new MissionRewardOwnerAdapter();
	private static final Logger LOG = LogUtils.getLogger();

	private B7Auftrag() {
	}

	/**
	 * Releases the receipt of a mission and logs only when abort reports true; exceptions are
	 * swallowed so callers continue regardless.
	 */
	static void belegFrei(ServerPlayer spieler, TraderMissionSavedData.ActiveMission auftrag) {
		try {
			if (spieler != null && auftrag != null && BELEGE.abort(spieler, auftrag)) {
				LOG.info("B7_AUFTRAG_BELEG_FREI spieler={} auftrag={} art={}",
						spieler.getGameProfile().name(), auftrag.missionUuid(), auftrag.type());
			}
		} catch (RuntimeException | LinkageError ignoriert) {
			// Fehler beim Stornieren werden ignoriert.
		}
	}

	/**
	 * Gibt den Beleg eines abgebrochenen Vorauftrags frei und belegt danach den neuen Auftrag.
	 */
	static boolean annehmen(
			MissionRewardOwnerAdapter beleg,
			ServerPlayer spieler,
			TraderMissionSavedData.ActiveMission neu,
			TraderMissionSavedData.ActiveMission abgebrochen) {
		// Only an abandoned previous mission gives up its receipt, and that happens before the new
		// one is accepted; in any other phase it keeps its receipt.
		if (abgebrochen != null && abgebrochen.phase() == TraderMissionSavedData.Phase.ABANDONED) {
			belegFrei(spieler, abgebrochen);
		}
		return beleg.accept(spieler, neu);
	}

	/**
	 * Storniert den Beleg eines gescheiterten Auftrags; gelingt das nicht, wird er gesperrt.
	 */
	static void annahmeZurueck(
			MissionRewardOwnerAdapter beleg,
			ServerPlayer spieler,
			java.util.UUID auftragId,
			TraderMissionSavedData.ActiveMission versucht) {
		// Stays false when abort throws, so that case also ends in lock.
		boolean storniert = false;
		try {
			storniert = beleg.abort(spieler, versucht);
		} catch (RuntimeException | LinkageError ignoriert) {
			// Misslingt das Stornieren, wird der Beleg unten gesperrt.
		}
		if (!storniert) {
			// The lock call is outside the try, so an exception from it reaches the caller.
			beleg.lock(spieler, auftragId);
		}
		// Logged on every failed acceptance, with "?" as type when no attempted mission was given.
		LOG.warn("B7_AUFTRAG_ANNAHME_GESCHEITERT auftrag={} art={} beleg_storniert={}",
				auftragId, versucht == null ? "?" : versucht.type(), storniert);
	}

	/**
	 * Zeigt das Sammelpunkt-Schild. Liegt der Anker in dieser Welt in einem ungeladenen Chunk, gilt
	 * das ebenfalls als Erfolg.
	 */
	static boolean schildZeigen(
			RallySignMissionService dienst,
			net.minecraft.server.level.ServerLevel welt,
			java.util.UUID missionId,
			java.util.UUID poiId,
			net.minecraft.world.level.block.state.BlockState schild) {
		// The service result wins; the anchor check below is only a fallback.
		if (dienst.show(welt, missionId, poiId, schild)) {
			return true;
		}
		try {
			// Yields true only when a rally anchor exists, lies in this level's dimension and its
			// chunk is not loaded; a missing anchor or any error gives false.
			return de.quavero.settlements.runtime.api.DtcSettlementsApi.get(welt.getServer())
					.getRallyAnchor(missionId)
					.map(anker -> anker.position().dimension().equals(welt.dimension().identifier().toString())
					&& !welt.hasChunkAt(anker.position().blockPos()))
					.orElse(false);
		} catch (RuntimeException | LinkageError ignoriert) {
			return false;
		}
	}

	/** Meldet die Taste zum Suchen, wenn der Spieler nahe am Sammelpunkt steht. */
	public static void sammelpunktHinweis(ServerPlayer spieler, TraderMissionSavedData.ActiveMission auftrag) {
		try {
			if (spieler == null || auftrag == null) {
				return;
			}
			int tick = spieler.level().getServer().getTickCount();
			Integer zuletzt = HINWEIS.get(spieler.getUUID());
			// Throttle: with the last hint at tick 100, ticks 100 to 109 return here and tick 110
			// goes on; a current tick below the stored one is never throttled.
			if (zuletzt != null && tick >= zuletzt && tick - zuletzt < 10) {
				return;
			}
			if (!auftrag.targetDimension().equals(spieler.level().dimension().identifier().toString())) {
				return;
			}
			// Horizontal offsets are measured to the block centre, the vertical one to the block's
			// base.
			double dx = spieler.getX() - (auftrag.targetX() + 0.5D);
			double dy = spieler.getY() - auftrag.targetY();
			double dz = spieler.getZ() - (auftrag.targetZ() + 0.5D);
			// A horizontal circle of radius 4 (16 is 4 squared) and 3 blocks up or down; for
			// example dx 3 and dz 2 give 13 and show the hint.
			if (dx * dx + dz * dz <= 16.0D && Math.abs(dy) <= 3.0D) {
				// The tick is stored only when a hint is sent, so time spent away from the point
				// does not delay the next hint.
				HINWEIS.put(spieler.getUUID(), tick);
				spieler.sendSystemMessage(Component.translatable("message.b7_settlements.rally_hint",
						Component.keybind("key.b7_settlements.search_loot")), true);
			}
		} catch (RuntimeException | LinkageError ignoriert) {
			// Der Hinweis ist optional.
		}
	}

	// Ein Ort ohne Haendleranker mit Raeumfaehigkeit und Generator kann auch "restore_power".
	public static boolean faehigkeit(boolean basis, de.quavero.settlements.runtime.api.PoiRecord poi, String faehigkeit) {
		// Any capability other than restore_power, or one already granted, passes through
		// unchanged.
		if (basis || poi == null || !"restore_power".equals(faehigkeit)) {
			return basis;
		}
		try {
			// All three must hold: no trader anchor, the clear capability and a known generator
			// position.
			return poi.traderAnchor() == null
					&& poi.supportsCapability("clear")
					&& TraderMissionBoardService.generatorPosition(poi) != null;
		} catch (RuntimeException | LinkageError ignoriert) {
			return false;
		}
	}

	/** Erkennt Generator-Kennungen am Pfad nach dem Namensraum. */
	public static boolean generatorKennung(String kennung) {
		if (kennung == null) {
			return false;
		}
		// Without a colon indexOf gives -1 and the whole string is kept; "mod:diesel_generator"
		// yields "diesel_generator", which matches.
		String pfad = kennung.substring(kennung.indexOf(':') + 1);
		return pfad.contains("generator") || pfad.contains("fadianji");
	}

	public static boolean generatorBlock(net.minecraft.world.level.block.state.BlockState zustand) {
		// Counts any block that is neither air nor replaceable.
		return zustand != null && !zustand.isAir() && !zustand.canBeReplaced();
	}

	/** Haendlername ohne angehaengte Stufe wie " [T2]". */
	public static String haendlerName(de.quavero.settlements.common.progression.BiomeProgressionDefinition.MarkerDefinition m) {
		String name = m.name();
		// stelle must be above 0, so a name that starts with " [T" is returned unchanged; a null
		// name is returned as null.
		int stelle = name == null ? -1 : name.lastIndexOf(" [T");
		// "Smith [T2]" gives stelle 5 and returns "Smith"; a name without a trailing "]" is kept
		// whole.
		return stelle > 0 && name.endsWith("]") ? name.substring(0, stelle) : name;
	}

	// Nutzt die lineare Weltuhr aus dtczombie, falls vorhanden; sonst die Uhrzeit der Oberwelt.
	public static long uhr(net.minecraft.server.level.ServerLevel welt) {
		long time = welt.getOverworldClockTime();
		try {
			// The lookup runs at most once: the flag is set before it, so after a failure linear
			// stays null and the plain time is used.
			if (!linearGesucht) {
				linearGesucht = true;
				linear = java.lang.invoke.MethodHandles.publicLookup().findStatic(
						Class.forName("de.morau.dtczombie.config.B7Weltregeln"),
						"linear", java.lang.invoke.MethodType.methodType(long.class, long.class));
			}
			// invokeExact needs the exact long(long) signature, hence the cast to long on the
			// result.
			return linear == null ? time : (long) linear.invokeExact(time);
		} catch (Throwable ignoriert) {
			return time;
		}
	}

	private static java.lang.invoke.MethodHandle linear;
	private static boolean linearGesucht;

	// Fuenf Belohnungen nach Guete und stabilem Rang; ausser bei Handelsrouten ersetzt die
	// Buecherkiste die fuenfte.
	public static java.util.List<TraderCatalogEntry> belohnungen(TraderCatalog.Snapshot c, long weltSaat, String auftragsId, MissionRewardService.MissionType type, int auftragsrang) {
		// Tiers outside 1..6 are rejected before any catalog work.
		if (auftragsrang < 1 || auftragsrang > 6) {
			throw new IllegalArgumentException("mission tier must be 1..6");
		}
		// Pairs each entry with its quality (lower is better) and its hash rank for sorting.
		record Eintrag(TraderCatalogEntry eintrag, int guete, long rang) {
		}
		// The order is fully deterministic: quality, then the hash rank from world seed, mission id,
		// type and tier, then the item id as a final tie-break.
		List<TraderCatalogEntry> geeignet = c.entriesById().values().stream()
				.filter(TraderCatalogEntry::active)
				.filter(entry -> entry.minTraderTier() <= auftragsrang
				&& auftragsrang <= entry.maxTraderTier())
				.filter(entry -> !entry.guaranteed())
				.filter(entry -> kategorie(type, entry.parsedCategory()))
				.map(entry -> new Eintrag(entry,
						guete(type, entry, auftragsrang),
						rang(weltSaat, auftragsId, type.name(), auftragsrang, entry.item())))
				.sorted(Comparator.comparingInt(Eintrag::guete)
						.thenComparingLong(Eintrag::rang)
						.thenComparing(eintrag -> eintrag.eintrag().item()))
				.map(Eintrag::eintrag)
				.toList();
		// At least five eligible entries are required; fewer end the call with an exception.
		if (geeignet.size() < 5) {
			throw new IllegalStateException("fewer than five valid mission reward choices");
		}
		List<TraderCatalogEntry> auswahl = new ArrayList<>(5);
		Set<Object> items = new HashSet<>();
		// Zuerst verschiedene Waren, danach wird mit den uebrigen Eintraegen aufgefuellt.
		for (TraderCatalogEntry entry : geeignet) {
			// First pass: one entry per ware, taken in sorted order; entries whose ware was
			// already taken are skipped here.
			if (auswahl.size() < 5 && items.add(ware(entry))) {
				auswahl.add(entry);
			}
		}
		// Second pass fills the remaining places with the skipped entries, still in sorted order.
		for (TraderCatalogEntry entry : geeignet) {
			if (auswahl.size() < 5 && !auswahl.contains(entry)) {
				auswahl.add(entry);
			}
		}
		TraderCatalogEntry buch = buecherkiste();
		// The book crate takes the fifth place, the lowest-sorted pick, for every mission type
		// except trade routes, and only when its item is registered.
		if (buch != null && type != MissionRewardService.MissionType.OPEN_TRADE_ROUTE) {
			auswahl.set(4, buch);
		}
		// The returned list cannot be modified.
		return List.copyOf(auswahl);
	}

	/** Katalogeintrag der Buecherkiste; null, solange das Item nicht registriert ist. */
	static de.quavero.settlements.runtime.economy.TraderCatalogEntry buecherkiste() {
		// A null result is not cached, so the registry is checked again on every call until the
		// item appears.
		TraderCatalogEntry entry = buecherkisteEintrag;
		if (entry == null) {
			net.minecraft.resources.Identifier id = net.minecraft.resources.Identifier.tryParse(BUECHERKISTE);
			if (id == null || net.minecraft.core.registries.BuiltInRegistries.ITEM.getOptional(id).isEmpty()) {
				return null;
			}
			// Built once from fixed values and reused for every later call.
			entry = buecherkisteEintrag = new TraderCatalogEntry(
					BUECHERKISTE, "b7_loot", "Buecherkiste",
					"tool", 1, 6, 1, 60, 0.0D, 1, 1, false, false, "common", List.of(),
					java.util.Map.of(), true, java.util.Map.of());
		}
		return entry;
	}

	private static final String BUECHERKISTE = "b7_loot:buecherkiste";
	private static de.quavero.settlements.runtime.economy.TraderCatalogEntry buecherkisteEintrag;

	/** Registriertes Item des Eintrags, sonst seine Kennung. */
	static Object ware(TraderCatalogEntry entry) {
		// Using the registered item makes two ids that resolve to the same item count as one ware
		// in belohnungen.
		try {
			net.minecraft.resources.Identifier id = net.minecraft.resources.Identifier.tryParse(entry.item());
			if (id != null) {
				var optional = net.minecraft.core.registries.BuiltInRegistries.ITEM.getOptional(id);
				if (optional.isPresent()) {
					return optional.get();
				}
			}
		} catch (RuntimeException ignoriert) {
			// Die Kennung dient dann als Ware.
		}
		// Unparsable or unregistered ids compare by their text.
		return entry.item();
	}

	/** Guete einer Belohnung; 0 ist am besten. */
	static int guete(MissionRewardService.MissionType art, TraderCatalogEntry entry, int rang) {
		TraderCategory category = entry.parsedCategory();
		// Gear scores by how its value stage fits the tier: value 0 gives 8, a stage above the
		// tier gives 9, otherwise tier minus stage minus 1, but not below 0. At tier 4, stage 4 or
		// 3 gives 0 and stage 1 gives 2.
		if (category == TraderCategory.TOOL || category == TraderCategory.WEAPON || category == TraderCategory.ARMOR) {
			int warenrang = wert(entry);
			if (warenrang == 0) {
				return 8;
			}
			return warenrang > rang ? 9 : Math.max(0, rang - warenrang - 1);
		}
		// Medical missions prefer medicine (0) over other categories (1).
		if (art == MissionRewardService.MissionType.FETCH_MEDICAL) {
			return category == TraderCategory.MEDICINE ? 0 : 1;
		}
		// Everything else scores 0 except cheap goods on clearing missions of tier 3 or more.
		boolean raeumen = art == MissionRewardService.MissionType.CLEAR
				|| art == MissionRewardService.MissionType.CLEAR_AND_FETCH
				|| art == MissionRewardService.MissionType.GENERATOR_AND_CLEAR;
		// Billige Ware ist bei Raeumauftraegen ab Stufe 3 nachrangig.
		return raeumen && rang >= 3 && entry.buyBasePrice() < 15 ? 1 : 0;
	}

	/** Wertstufe aus Preis, Seltenheit und Mindeststufe; 0 bei zu geringem Preis. */
	static int wert(TraderCatalogEntry entry) {
		int preis = entry.buyBasePrice();
		// Prices under 15 give 0, which guete turns into quality 8 for gear.
		if (preis < 15) {
			return 0;
		}
		int preisStufe = preis <= 60 ? 1
				: preis <= 110 ? 2
				: preis <= 200 ? 3
				: preis <= 340 ? 4
				: preis <= 460 ? 5 : 6;
		// A null or unknown rarity counts as 1; the match ignores case.
		int seltenheit = switch (entry.rarity() == null ? "" : entry.rarity().toLowerCase(Locale.ROOT)) {
			case "uncommon" -> 2;
			case "rare" -> 3;
			case "epic", "legendary" -> 4;
			default -> 1;
		};
		// The highest of price stage, rarity stage and minimum tier (at least 1) wins; price 150,
		// rare and minimum tier 2 give max(3, 3, 2) = 3.
		return Math.max(Math.max(preisStufe, seltenheit), Math.max(1, entry.minTraderTier()));
	}

	// Ticks je Spieltag aus der Regel dayMinutes; ausserhalb von 10..120 Minuten gilt 72000.
	public static long tagTakte() {
		try {
			net.minecraft.server.MinecraftServer srv = ServerLifecycleHooks.getCurrentServer();
			if (srv == null) {
				return 72000L;
			}
			int minuten = de.morau.dtccore.B7CoreRegeln.wert(srv, "dayMinutes", 60);
			// 1200 ticks per minute (20 ticks a second); 30 minutes give 36000, while 5 or 200
			// minutes fall back to 72000, the value for 60 minutes.
			return minuten >= 10 && minuten <= 120 ? (long) minuten * 1200L : 72000L;
		} catch (RuntimeException | LinkageError ignoriert) {
			return 72000L;
		}
	}

	/**
	 * Rechnet eine Tickzahl auf die eingestellte Spieltag-Laenge um.
	 */
	public static long inSpieltagen(long takte) {
		long pro = tagTakte();
		// With a 30-minute day, 24000 ticks scale to 24000 * 36000 / 72000 = 12000; at the default
		// length the value is returned unchanged.
		return pro == 72000L ? takte : takte * pro / 72000L;
	}

	/**
	 * Margin in blocks around the area that still counts as inside.
	 */
	static final int GEBIETSRAND = 6;

	// Innen bis GEBIETSRAND Bloecke um das Gebiet, weit draussen ab 16 Bloecken oder in anderer Dimension.
	public static de.quavero.settlements.runtime.mission.MissionBoundaryTracker.AreaState gebiet(
			String gebietDimension, de.quavero.settlements.runtime.api.BlockBox gebiet,
			String spielerDimension, net.minecraft.core.BlockPos spielerPosition) {
		if (!gebietDimension.equals(spielerDimension)) {
			return de.quavero.settlements.runtime.mission.MissionBoundaryTracker.AreaState.FAR_OUTSIDE;
		}
		// Squared horizontal distance: up to 36 is INSIDE, 256 or more is FAR_OUTSIDE, in between
		// NEAR_OUTSIDE; 10 blocks away gives 100, so NEAR_OUTSIDE.
		long quadrat = gebiet.horizontalDistanceSquared(spielerPosition);
		if (quadrat <= GEBIETSRAND * GEBIETSRAND) {
			return de.quavero.settlements.runtime.mission.MissionBoundaryTracker.AreaState.INSIDE;
		}
		return quadrat >= 16 * 16
				? de.quavero.settlements.runtime.mission.MissionBoundaryTracker.AreaState.FAR_OUTSIDE
				: de.quavero.settlements.runtime.mission.MissionBoundaryTracker.AreaState.NEAR_OUTSIDE;
	}

	/** Goldener Staub fuer den Suchkreis. */
	private static final DustParticleOptions SUCHKREIS = new DustParticleOptions(0xFFD21E, 1.8F);

	/**
	 * Compared with the mission's poi name to find wilderness dig sites.
	 */
	private static final String WILDNIS_ORT = "b7_settlements:wilderness_buried_site";

	/** Zeichnet den Suchkreis eines Grabe-Auftrags mit Partikeln nur fuer den Suchenden. */
	public static void ring(net.minecraft.server.level.ServerPlayer spieler,
			TraderMissionSavedData.ActiveMission auftrag) {
		try {
			// Drawn only for a living, non-spectating player on an active buried-supplies
			// objective whose fetch is not done.
			if (spieler == null || auftrag == null || !spieler.isAlive() || spieler.isSpectator()
					|| auftrag.fetchDone() || auftrag.phase() != TraderMissionSavedData.Phase.OBJECTIVE_ACTIVE
					|| !"BURIED_SUPPLIES".equals(auftrag.type())) {
				return;
			}
			net.minecraft.server.level.ServerLevel welt = spieler.level();
			if (!auftrag.targetDimension().equals(welt.dimension().identifier().toString())) {
				return;
			}
			BuriedMissionRun lauf = TraderMissionSavedData.get(welt.getServer()).buriedSearch(auftrag.missionUuid());
			if (lauf == null) {
				return;
			}
			BuriedSupplySearch.Ring ring = lauf.ring();
			// Nothing is sent while the player is more than 48 blocks horizontally from the
			// centre.
			if (Math.hypot(spieler.getX() - ring.centerX(), spieler.getZ() - ring.centerZ()) > 48.0D) {
				return; // weit entfernte Ringe nicht senden
			}
			// About 2.5 points per block of circumference and at least 32; radius 10 gives
			// ceil(157.08) = 158 points.
			int zaehl = Math.max(32, (int) Math.ceil(ring.radius() * 2.0D * Math.PI * 2.5D));
			for (int i = 0; i < zaehl; i++) {
				double winkel = Math.PI * 2.0D * i / zaehl;
				double x = ring.centerX() + Math.cos(winkel) * ring.radius();
				double z = ring.centerZ() + Math.sin(winkel) * ring.radius();
				int ix = (int) Math.floor(x);
				int iz = (int) Math.floor(z);
				// Points over chunks that are not present are skipped, so no height lookup reaches
				// them.
				if (!welt.hasChunk(ix >> 4, iz >> 4)) {
					continue;
				}
				// Each point sits just above the highest motion-blocking non-leaf block.
				double y = welt.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
						ix, iz) + 0.15D;
				// Sent to this player only.
				welt.sendParticles(spieler, SUCHKREIS, true, true, x, y, z, 1, 0.0D, 0.0D, 0.0D, 0.0D);
				// Abwechselnd ein hoeherer Staubpunkt oder ein Wachs-Funke.
				if ((i & 1) == 0) {
					welt.sendParticles(spieler, SUCHKREIS, true, true, x, y + 0.7D, z, 1,
							0.0D, 0.0D, 0.0D, 0.0D);
				} else {
					welt.sendParticles(spieler, net.minecraft.core.particles.ParticleTypes.WAX_ON, true, true,
							x, y + 0.35D, z, 1, 0.0D, 0.0D, 0.0D, 0.0D);
				}
			}
		} catch (RuntimeException | LinkageError ignoriert) {
			// Kosmetik hat keinen Spielzustand-Anspruch.
		}
	}

	/** Sperrt das Graben im Kreativmodus. */
	public static boolean kreativSperre(
			PlayerInteractEvent.RightClickBlock ereignis,
			net.minecraft.server.level.ServerPlayer spieler) {
		try {
			// Only players with instant-build ability are blocked.
			if (spieler == null || !spieler.getAbilities().instabuild) {
				return false;
			}
			// A null event still gets the message and a true result; a given event is cancelled
			// with SUCCESS.
			if (ereignis != null) {
				ereignis.setCanceled(true);
				ereignis.setCancellationResult(net.minecraft.world.InteractionResult.SUCCESS);
			}
			spieler.sendSystemMessage(
					net.minecraft.network.chat.Component.translatable("message.b7_settlements.buried_creative"));
			return true;
		} catch (RuntimeException | LinkageError ignoriert) {
			return false;
		}
	}

	/** Versiegelt den Loot-Kontext eines Wildnis-Grabeorts fuer den laufenden Auftrag. */
	public static void wildnisSiegel(ServerPlayer spieler, TraderMissionSavedData.ActiveMission auftrag) {
		try {
			if (spieler == null || auftrag == null || !WILDNIS_ORT.equals(auftrag.poiName())) {
				return;
			}
			LootNodeSavedData daten = LootNodeSavedData.get(spieler.level().getServer());
			// An existing context is left alone, so repeated calls do not start or seal it again.
			if (daten.missionContext(auftrag.poiUuid()).isPresent()) {
				return;
			}
			// Sealing runs only after a successful begin, and the log line only when both succeed.
			if (daten.beginMissionContext(auftrag.poiUuid(), auftrag.missionUuid(), auftrag.type(), auftrag.tier(),
					0L, 0L) && daten.sealMissionContext(auftrag.poiUuid(), auftrag.missionUuid())) {
				LOG.info("B7_WILDNIS_SIEGEL auftrag={} ort={} spieler={}",
						auftrag.missionUuid(), auftrag.poiUuid(), spieler.getGameProfile().name());
			}
		} catch (RuntimeException | LinkageError fehler) {
			LOG.warn("B7_WILDNIS_SIEGEL fehlgeschlagen: {}", fehler.toString());
		}
	}

	/** Beendet nach Erfolg den Loot-Kontext eines Wildnis-Grabeorts. */
	public static boolean wildnisFertig(boolean erfolg, ServerPlayer spieler,
			TraderMissionSavedData.ActiveMission auftrag) {
		try {
			// Ends the context only on success for a wilderness site; errors are ignored.
			if (erfolg && spieler != null && auftrag != null && WILDNIS_ORT.equals(auftrag.poiName())) {
				LootNodeSavedData.get(spieler.level().getServer())
						.endMissionContext(auftrag.poiUuid(), auftrag.missionUuid());
				LOG.info("B7_WILDNIS_FERTIG auftrag={} ort={}", auftrag.missionUuid(), auftrag.poiUuid());
			}
		} catch (RuntimeException | LinkageError ignoriert) {
			// Der Erfolg bleibt bestehen.
		}
		// The incoming result is always returned unchanged.
		return erfolg;
	}

	/**
	 * Lenkt einen Klick auf das nahe Sammelpunkt-Schild um, wenn der Spieler dorthin blickt und
	 * keinen bedienbaren Block getroffen hat.
	 */
	public static BlockHitResult schildStrahl(BlockHitResult treffer, ServerPlayer spieler) {
		try {
			if (spieler == null) {
				return treffer;
			}
			TraderMissionSavedData.ActiveMission auftrag = TraderMissionSavedData.get(spieler.level().getServer())
					.active(spieler.getUUID());
			// Redirection applies only while travelling to the rally point in the target
			// dimension.
			if (auftrag == null || auftrag.phase() != TraderMissionSavedData.Phase.TRAVEL_TO_RALLY
					|| !auftrag.targetDimension().equals(spieler.level().dimension().identifier().toString())) {
				return treffer;
			}
			BlockPos schild = new BlockPos(auftrag.targetX(), auftrag.targetY(), auftrag.targetZ());
			// A hit already on the sign needs no change.
			if (treffer != null && treffer.getBlockPos().equals(schild)) {
				return treffer;
			}
			ServerLevel welt = spieler.level();
			// The sign block must be loaded and still be a rally sign.
			if (!welt.isLoaded(schild) || !welt.getBlockState(schild).is(RuntimeBlocks.RALLY_SIGN.get())) {
				return treffer;
			}
			Vec3 mitte = Vec3.atCenterOf(schild);
			Vec3 blick = mitte.subtract(spieler.getEyePosition());
			// The sign centre must be within 4 blocks of the eyes (16 squared) and within
			// interaction range plus 0.25.
			if (blick.lengthSqr() > 16.0D || !spieler.isWithinBlockInteractionRange(schild, 0.25D)) {
				return treffer;
			}
			// A dot product under 0.3 means the look direction is more than about 72 degrees off
			// the sign; a near-zero offset skips this test.
			if (blick.lengthSqr() > 0.0001D && blick.normalize().dot(spieler.getLookAngle()) < 0.3D) {
				return treffer;
			}
			if (treffer != null) {
				BlockPos getroffen = treffer.getBlockPos();
				BlockState zustand = welt.getBlockState(getroffen);
				// Clicks on blocks with an entity, a menu, or on doors, trapdoors, buttons, fence
				// gates or levers keep their own target.
				if (zustand.hasBlockEntity() || zustand.getMenuProvider(welt, getroffen) != null
						|| zustand.is(BlockTags.DOORS) || zustand.is(BlockTags.TRAPDOORS)
						|| zustand.is(BlockTags.BUTTONS) || zustand.is(BlockTags.FENCE_GATES)
						|| zustand.is(Blocks.LEVER)) {
					return treffer;
				}
			}
			// Synthetic hit on the sign centre facing up, so the click acts on the sign.
			return new BlockHitResult(mitte, Direction.UP, schild, false);
		} catch (RuntimeException | LinkageError ignoriert) {
			return treffer;
		}
	}

	/** Ein Schild gilt nur als sichtbar, wenn hoechstens ein waagerechter Nachbar im Chunk fest ist. */
	public static boolean schildSichtbar(boolean basis, ServerLevel welt, LevelChunk chunk, BlockPos position) {
		int feste;
		try {
			// A false base or missing chunk or position returns the base unchanged.
			if (!basis || chunk == null || position == null) {
				return basis;
			}
			feste = 0;
			for (Direction richtung : Direction.Plane.HORIZONTAL) {
				BlockPos nachbar = position.relative(richtung);
				// Neighbours in other chunks are not counted; two solid neighbours inside the
				// chunk make the sign invisible.
				if (nachbar.getX() >> 4 == chunk.getPos().x() && nachbar.getZ() >> 4 == chunk.getPos().z()
						&& !chunk.getBlockState(nachbar).getCollisionShape(chunk, nachbar).isEmpty()) {
					feste++;
				}
			}
		} catch (RuntimeException | LinkageError ignoriert) {
			return basis;
		}
		return feste <= 1;
	}

	public static boolean raumBetreten(
			boolean zuvor,
			de.quavero.settlements.runtime.api.BlockBox raum,
			net.minecraft.core.BlockPos position) {
		try {
			// Once entered stays entered; otherwise the block above the position must lie in the
			// room, and null room or position keep the previous value.
			return zuvor || raum != null && position != null && raum.contains(position.above());
		} catch (RuntimeException | LinkageError ignoriert) {
			return zuvor;
		}
	}

	// Stabiler, nicht negativer Rang aus dem SHA-256 der Textformen.
	private static long rang(Object... teile) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			for (int i = 0; i < teile.length; i++) {
				if (i > 0) {
					// Byte 31 separates parts, so ("ab", "c") hashes differently from ("a", "bc").
					digest.update((byte) 31);
				}
				// String.valueOf turns a null part into "null" instead of failing.
				digest.update(String.valueOf(teile[i]).getBytes(StandardCharsets.UTF_8));
			}
			// The first 8 digest bytes read as a big-endian long, with the sign bit masked off so
			// the rank is never negative.
			return ByteBuffer.wrap(digest.digest(), 0, 8).getLong() & Long.MAX_VALUE;
		} catch (NoSuchAlgorithmException unerwartet) {
			throw new IllegalStateException(unerwartet);
		}
	}

	public static boolean kategorie(MissionRewardService.MissionType typ, TraderCategory typKategorie) {
		// Decides which catalog categories each mission type may reward; OPEN_TRADE_ROUTE allows
		// four and CLEAR three, while a null type throws.
		return switch (typ) {
			case FETCH_SUPPLIES, BURIED_SUPPLIES -> typKategorie == TraderCategory.FOOD
					|| typKategorie == TraderCategory.DRINK;
			case FETCH_MEDICAL -> typKategorie == TraderCategory.MEDICINE
					|| typKategorie == TraderCategory.FOOD;
			case FETCH_TOOLS -> typKategorie == TraderCategory.TOOL;
			case CLEAR -> typKategorie == TraderCategory.WEAPON || typKategorie == TraderCategory.ARMOR
					|| typKategorie == TraderCategory.MEDICINE;
			case CLEAR_AND_FETCH, GENERATOR_AND_CLEAR -> typKategorie == TraderCategory.TOOL
					|| typKategorie == TraderCategory.WEAPON
					|| typKategorie == TraderCategory.ARMOR
					|| typKategorie == TraderCategory.MEDICINE;
			case OPEN_TRADE_ROUTE -> typKategorie == TraderCategory.FOOD
					|| typKategorie == TraderCategory.DRINK
					|| typKategorie == TraderCategory.MEDICINE
					|| typKategorie == TraderCategory.TOOL;
		};
	}

}
