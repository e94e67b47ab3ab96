/*
 * On server start, logs whether trading is available from the overworld's trader catalog. When the
 * dtc.registryAudit system property is true, it also writes JSON reports of every registered item
 * and block, plus a summary. write(server) produces the same reports on demand without checking
 * the property. Entries are sorted by registry id so that repeated runs yield comparable files.
 */
package de.quavero.settlements.runtime.economy;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import de.calsator.neofab.Bruecke2;
import de.quavero.settlements.runtime.reload.RuntimeCatalogContexts;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.EntityBlock;

import org.slf4j.Logger;

/** Writing the audit at server start is controlled by the {@code dtc.registryAudit} system property. */
public final class RegistryAuditService {
    public static final String ENABLE_PROPERTY = "dtc.registryAudit";
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * HTML escaping is off so characters such as < and = in error messages stay literal, and the
     * output is pretty printed.
     */
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().setPrettyPrinting().create();

    public void serverStarted(MinecraftServer server) {
        TraderCatalog.Snapshot snapshot = RuntimeCatalogContexts.get().require(server.overworld()).traderCatalog();
        // When trading is disabled, no audit is written even if the property is set.
        if (!snapshot.tradingEnabled()) {
            LOGGER.error("DTC economy start failure: {} is unavailable; trading and money rewards remain disabled",
                    "b7_core:dollars");
            return;
        }
        LOGGER.info("DTC economy ready: currency={}, catalogEntries={}, skippedMissing={}",
                snapshot.currencyId(), snapshot.entriesById().size(), snapshot.skippedEntries().size());
        // Boolean.getBoolean is true only when the system property equals "true", ignoring case.
        // An unset property or any other value leaves the audit off.
        if (Boolean.getBoolean(ENABLE_PROPERTY)) write(server, snapshot);
    }

    public void write(MinecraftServer server) {
        write(server, RuntimeCatalogContexts.get().require(server.overworld()).traderCatalog());
    }

    private void write(MinecraftServer server, TraderCatalog.Snapshot snapshot) {
        // Reports go to dtc-reports/registry-audit under the server directory.
        Path output = server.getServerDirectory().resolve("dtc-reports").resolve("registry-audit");
        JsonArray items = new JsonArray();
        BuiltInRegistries.ITEM.entrySet().stream().sorted(Comparator.comparing(entry -> entry.getKey().identifier().toString()))
                .forEach(entry -> {
                    JsonObject item = new JsonObject();
                    item.addProperty("registryId", entry.getKey().identifier().toString());
                    item.addProperty("class", entry.getValue().getClass().getName());
                    // Faults are caught per item, so an item whose stack cannot be built or read
                    // gets an inspectionError entry instead of stopping the report. Its registryId
                    // and class are already set at that point.
                    try {
                        ItemStack stack = new ItemStack(entry.getValue());
                        item.addProperty("maxStackSize", stack.getMaxStackSize());
                        item.addProperty("durability", stack.getMaxDamage());
                        item.addProperty("rarity", stack.getRarity().getSerializedName());
                        item.addProperty("placeable", entry.getValue() instanceof BlockItem);
                        FoodProperties food = stack.get(DataComponents.FOOD);
                        // Items without a food component report 0 nutrition and 0 saturation.
                        item.addProperty("nutrition", food == null ? 0 : food.nutrition());
                        item.addProperty("saturation", food == null ? 0F : food.saturation());
                        item.addProperty("defaultComponentPatchEmpty",
                                Bruecke2.isComponentsPatchEmpty(stack));
                    } catch (RuntimeException error) {
                        item.addProperty("inspectionError", error.getClass().getSimpleName() + ": " + error.getMessage());
                    }
                    items.add(item);
                });
        JsonArray blocks = new JsonArray();
        BuiltInRegistries.BLOCK.entrySet().stream().sorted(Comparator.comparing(entry -> entry.getKey().identifier().toString()))
                .forEach(entry -> {
                    JsonObject block = new JsonObject();
                    block.addProperty("registryId", entry.getKey().identifier().toString());
                    block.addProperty("class", entry.getValue().getClass().getName());
                    // Marks blocks that implement EntityBlock.
                    block.addProperty("hasBlockEntity", entry.getValue() instanceof EntityBlock);
                    blocks.add(block);
                });
        JsonObject summary = new JsonObject();
        summary.addProperty("currency", "b7_core:dollars");
        // When called from serverStarted this is always true, since disabled trading returns
        // earlier. write(server) can report false.
        summary.addProperty("currencyPresent", snapshot.tradingEnabled());
        summary.addProperty("itemCount", items.size());
        summary.addProperty("blockCount", blocks.size());
        summary.addProperty("catalogCount", snapshot.entriesById().size());
        summary.addProperty("analysisMode", "controlled opt-in runtime registry audit");
        // The three files are written in order. If a later write fails, the earlier files stay on
        // disk and the error is logged, not thrown.
        try {
            Files.createDirectories(output);
            writeJson(output.resolve("runtime-registry-items.json"), items);
            writeJson(output.resolve("runtime-registry-blocks.json"), blocks);
            writeJson(output.resolve("runtime-registry-summary.json"), summary);
            LOGGER.info("DTC controlled registry audit wrote {} items and {} blocks to {}",
                    items.size(), blocks.size(), output.toAbsolutePath());
        } catch (IOException exception) {
            LOGGER.error("DTC controlled registry audit failed at {}", output.toAbsolutePath(), exception);
        }
    }

    private static void writeJson(Path path, JsonElement value) throws IOException {
        // Files.writeString with default options creates the file or truncates an existing one. A
        // trailing newline ends each report.
        Files.writeString(path, GSON.toJson(value) + "\n", StandardCharsets.UTF_8);
    }
}
