/*
 * Reloads the loot policy resource along with the server's data. prepare reads the required JSON
 * file and deserializes it into a document. apply passes that document to the catalog's replace
 * and logs the entry count and generation. A missing resource, a read error or a parse error
 * surfaces from prepare as JsonParseException, while validation errors come from replace during
 * apply.
 */
package de.quavero.settlements.runtime.loot;

import com.google.gson.JsonParseException;
import com.mojang.logging.LogUtils;

import de.quavero.settlements.common.codec.DtcJson;
import de.quavero.settlements.runtime.DtcSettlements;

import java.io.IOException;
import java.io.Reader;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

import org.slf4j.Logger;

public final class PhaseFiveLootPolicyReloadListener
    extends SimplePreparableReloadListener<PhaseFiveLootPolicyCatalog.Document> {
    public static final Identifier LISTENER_ID = DtcSettlements.id("phase_five_loot_policy");
    public static final Identifier RESOURCE = DtcSettlements.id("loot/phase_five_loot_policy.json");
    private static final Logger LOGGER = LogUtils.getLogger();

    @Override
    protected PhaseFiveLootPolicyCatalog.Document prepare(ResourceManager manager, ProfilerFiller profiler) {
        // The resource is required; its absence fails the reload rather than leaving an empty
        // policy.
        Resource resource = manager.getResource(RESOURCE)
            .orElseThrow(() -> new JsonParseException("Missing required Phase-5 loot policy " + RESOURCE));
        try (Reader reader = resource.openAsReader()) {
            StringBuilder value = new StringBuilder();
            char[] buffer = new char[8192];
            int read;
            // read returns -1 at the end of the stream; each pass appends up to 8192 characters.
            while ((read = reader.read(buffer)) >= 0) {
                value.append(buffer, 0, read);
            }
            return DtcJson.fromJson(value.toString(), PhaseFiveLootPolicyCatalog.Document.class);
        } catch (IOException | RuntimeException exception) {
            throw new JsonParseException("Cannot load Phase-5 loot policy", exception);
        }
    }

    @Override
    protected void apply(
        PhaseFiveLootPolicyCatalog.Document prepared,
        ResourceManager manager,
        ProfilerFiller profiler
    ) {
        // Runs after prepare; an exception from replace propagates out of apply.
        PhaseFiveLootPolicyCatalog.Snapshot snapshot =
            PhaseFiveLootPolicyCatalog.get().replace(prepared);
        LOGGER.info("Loaded {} Phase-5 field-loot policies, generation={}",
            snapshot.byBlockId().size(), snapshot.generation());
    }
}
