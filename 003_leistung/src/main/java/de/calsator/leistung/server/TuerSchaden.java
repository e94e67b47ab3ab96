package de.calsator.leistung.server;

import de.morau.dtccore.blockhp.ChunkDamageData;
import de.morau.dtccore.registry.ModAttachments;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DoorBlock;

/**
 * Vorabpruefung fuer Block-HP: ob an einer Position sicher kein Schaden
 * vermerkt ist, ohne dafuer einen Chunk zu laden.
 * <p>
 * Stuetzt sich auf einen Snapshot der Resolver-Karte und ihrer Sperre;
 * solange beide fehlen, gilt nichts als sicher.
 */
public final class TuerSchaden {

	/** Einmalige Meldung, sobald die Vorabpruefung greift. */
	public static final Meldung AKTIV = new Meldung("Block-HP: Vorabpr\u00fcfung ohne Schaden (snapshot)");

	/** Die Resolver-Karte, {@code null} solange nicht gesetzt. */
	private static volatile Map<?, ?> resolver;
	/** Die Sperre, unter der die Resolver-Karte befragt wird. */
	private static volatile Object sperre;

	private TuerSchaden() {
	}

	/** Setzt die Resolver-Karte und die zugehoerige Sperre. */
	public static void resolver(Map<?, ?> quelle, Object schloss) {
		// The lock is written before the map, and sicherLeer reads the map first, so a caller that
		// sees the map also sees its lock.
		sperre = schloss;
		resolver = quelle;
	}

	/**
	 * {@code true} nur, wenn der Chunk geladen ist, der Block nicht in der
	 * Resolver-Karte steht, eine Tuer nicht am Chunkrand liegt und der Chunk
	 * keine Schadensdaten traegt.
	 */
	public static boolean sicherLeer(ServerLevel stufe, BlockPos tuer) {
		// Both fields are copied once so the null checks and the lookup use the same pair.
		Map<?, ?> karte = resolver;
		Object schloss = sperre;
		if (karte == null || schloss == null) {
			return false; // noch nicht eingerichtet
		}
		// The shift floors negatives: x = -1 lies in chunk -1, x = 37 in chunk 2.
		if (!stufe.hasChunk(tuer.getX() >> 4, tuer.getZ() >> 4)) {
			return false; // Chunk nicht geladen
		}
		Block block = stufe.getBlockState(tuer).getBlock();
		boolean bewaffnet;
		synchronized (schloss) {
			// A block whose registry key is in the map is never reported as free.
			bewaffnet = karte.containsKey(BuiltInRegistries.BLOCK.getKey(block));
		}
		if (bewaffnet) {
			return false;
		}
		// Tueren am Chunkrand werden nicht vorab freigegeben
		if (block instanceof DoorBlock) {
			// Masking gives the offset inside the 16-wide chunk, also for negatives: x = -1 gives
			// 15, x = 32 gives 0.
			int innenX = tuer.getX() & 0xf;
			int innenZ = tuer.getZ() & 0xf;
			if (innenX == 0 || innenX == 15 || innenZ == 0 || innenZ == 15) {
				return false;
			}
		}
		ChunkDamageData daten = stufe.getChunkAt(tuer)
				.getExistingDataOrNull(ModAttachments.BLOCK_DAMAGE.get());
		// Only an absent or empty record counts as free, and that case is logged once.
		if (daten == null || daten.size() == 0) {
			AKTIV.einmal();
			return true;
		}
		return false;
	}
}
