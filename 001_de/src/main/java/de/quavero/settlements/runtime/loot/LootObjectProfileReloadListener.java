/*
 * Loads one fixed JSON resource of loot object profiles on each resource reload, checks every
 * block it names against the installed block registry and mod list, and only then publishes it to
 * the shared catalog. prepare reads and parses the file; apply verifies the parsed document and,
 * if it passes, replaces the catalog contents and logs the counts. Every failure is raised as
 * JsonParseException, so a missing, malformed or incompatible document stops the reload before
 * replace is reached.
 */
package de.quavero.settlements.runtime.loot;

import com.google.gson.JsonParseException;
import com.mojang.logging.LogUtils;

import de.calsator.neofab.fml.ModList;
import de.quavero.settlements.common.codec.DtcJson;
import de.quavero.settlements.common.compat.RegistryCompatibilityContract;
import de.quavero.settlements.runtime.DtcSettlements;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.level.block.EntityBlock;

import org.slf4j.Logger;

/** Loads the DTC object profiles and verifies them against the blocks and mods that are actually installed. */
public final class LootObjectProfileReloadListener
        extends SimplePreparableReloadListener<LootObjectProfileCatalog.Document> {
    public static final Identifier LISTENER_ID = DtcSettlements.id("loot_object_profiles");
    /**
     * The only resource read; there is no fallback location and no merging across packs.
     */
    public static final Identifier RESOURCE = DtcSettlements.id("loot/object_profiles.json");

    private static final Logger LOGGER = LogUtils.getLogger();

    @Override
    protected LootObjectProfileCatalog.Document prepare(
            ResourceManager manager,
            ProfilerFiller profiler) {
        // A missing resource is fatal rather than producing an empty catalog.
        Resource resource = manager.getResource(RESOURCE).orElseThrow(
                () -> new JsonParseException("Missing required DTC loot object profiles " + RESOURCE)
        );
        // The try-with-resources closes the reader. Read errors and runtime parse errors are both
        // rewrapped with the original as cause.
        try (Reader reader = resource.openAsReader()) {
            return DtcJson.fromJson(readerToString(reader), LootObjectProfileCatalog.Document.class);
        } catch (IOException | RuntimeException exception) {
            throw new JsonParseException("Cannot load DTC loot object profiles", exception);
        }
    }

    @Override
    protected void apply(
            LootObjectProfileCatalog.Document prepared,
            ResourceManager manager,
            ProfilerFiller profiler) {
        // Runs before replace, so a document that fails verification never reaches the catalog and
        // the catalog is left untouched.
        verifyLoadedRegistryContract(prepared);
        // The snapshot returned by replace supplies the counts and generation that are logged.
        LootObjectProfileCatalog.Snapshot snapshot = LootObjectProfileCatalog.get().replace(prepared);
        LOGGER.info(
                "Loaded dynamically compatible DTC object profiles: {} exact objects, {} vehicle pairs, {} unclassified, {} excluded, generation={}",
                snapshot.objects().size(),
                snapshot.vehicleGroups().size(),
                snapshot.unclassifiedIds().size(),
                snapshot.excludedIds().size(),
                snapshot.generation()
        );
    }

    private static void verifyLoadedRegistryContract(LootObjectProfileCatalog.Document document) {
        // Each object profile adds one requirement and each vehicle group adds two. For example, 3
        // objects and 2 groups give 3 + 2·2 = 7 requirements.
        List<RegistryCompatibilityContract.Requirement> requirements = new ArrayList<>();
        // safe() turns a null section into an empty list, so an absent section adds no
        // requirements instead of throwing.
        for (LootObjectProfileCatalog.ObjectProfile profile : safe(document.objects())) {
            requirements.add(new RegistryCompatibilityContract.Requirement(
                    profile.registryId(),
                    expectation(profile.blockEntityRule())
            ));
        }
        for (LootObjectProfileCatalog.VehicleGroup group : safe(document.vehicleGroups())) {
            // Vehicles get one right-click marker, so neither component may carry a BlockEntity.
            requirements.add(new RegistryCompatibilityContract.Requirement(
                    group.primaryRegistryId(),
                    RegistryCompatibilityContract.BlockEntityExpectation.REQUIRE_ABSENT
            ));
            requirements.add(new RegistryCompatibilityContract.Requirement(
                    group.secondaryRegistryId(),
                    RegistryCompatibilityContract.BlockEntityExpectation.REQUIRE_ABSENT
            ));
        }
        RegistryCompatibilityContract.Verification verification;
        try {
            // Loaded mods are checked through ModList and each block through inspectBlock; a
            // RuntimeException thrown inside is rewrapped as an invalid contract.
            verification = RegistryCompatibilityContract.verify(
                    safe(document.trackedNamespaces()),
                    requirements,
                    ModList.get()::isLoaded,
                    LootObjectProfileReloadListener::inspectBlock
            );
        } catch (RuntimeException exception) {
            throw new JsonParseException("Invalid DTC dynamic registry contract", exception);
        }

        // An incompatible result aborts the reload with the contract's own explanation appended.
        if (!verification.compatible()) {
            throw new JsonParseException(
                    "Loaded mod registry is incompatible with the DTC object contract: "
                            + verification.incompatibilityMessage()
            );
        }
        verification.namespaces().values().forEach(result -> {
            // A namespace that is not loaded is only warned about and skips the version lookup, so
            // its absence does not fail the reload.
            if (!result.loaded()) {
                LOGGER.warn(
                        "Optional DTC object namespace is not loaded and will remain unusable: {}",
                        result.namespace()
                );
                return;
            }
            // When no mod container exists for the namespace, the logged version falls back to
            // "unknown".
            String version = ModList.get().getModContainerById(result.namespace())
                    .map(container -> container.getModInfo().getVersion().toString())
                    .orElse("unknown");
            LOGGER.info(
                    "Accepted dynamically compatible mod version: {} version={} requiredBlocks={}",
                    result.namespace(),
                    version,
                    result.requiredBlockCount()
            );
        });
    }

    /**
     * A registered block is reported as present, flagged by whether it implements EntityBlock; an
     * unregistered id becomes InstalledBlock.missing().
     */
    private static RegistryCompatibilityContract.InstalledBlock inspectBlock(String registryId) {
        return BuiltInRegistries.BLOCK.getOptional(Identifier.parse(registryId))
                .map(block -> new RegistryCompatibilityContract.InstalledBlock(
                        true,
                        block instanceof EntityBlock
                ))
                .orElseGet(RegistryCompatibilityContract.InstalledBlock::missing);
    }

    private static RegistryCompatibilityContract.BlockEntityExpectation expectation(
            LootObjectProfileCatalog.BlockEntityRule rule
    ) {
        // Exhaustive switch mapping the catalog's two rules one-to-one onto the contract's
        // expectations.
        return switch (rule) {
            case REQUIRE_ABSENT -> RegistryCompatibilityContract.BlockEntityExpectation.REQUIRE_ABSENT;
            case REQUIRE_PRESENT_NATIVE -> RegistryCompatibilityContract.BlockEntityExpectation.REQUIRE_PRESENT_NATIVE;
        };
    }

    private static <T> List<T> safe(List<T> values) {
        return values == null ? List.of() : values;
    }

    /**
     * Reads in 8192-char chunks until read returns -1 and concatenates them.
     */
    private static String readerToString(Reader reader) throws IOException {
        StringBuilder value = new StringBuilder();
        char[] buffer = new char[8192];
        int read;
        while ((read = reader.read(buffer)) >= 0) {
            value.append(buffer, 0, read);
        }
        return value.toString();
    }
}
