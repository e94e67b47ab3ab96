// Stand-in for the mod loader (see README: stubs/): bridges for what the loader adds to game
// classes (registries, resources, item components, entities, connections, menus, attachments).
package de.calsator.neofab;

import com.mojang.authlib.GameProfile;

import de.calsator.neofab.fml.loading.FMLLoader;
import de.calsator.neofab.neoforge.attachment.AttachmentData;
import de.calsator.neofab.neoforge.attachment.AttachmentType;
import de.calsator.neofab.neoforge.common.world.ModifiableBiomeInfo;
import de.calsator.neofab.neoforge.common.world.ModifiableStructureInfo;
import de.calsator.neofab.neoforge.event.AddServerReloadListenersEvent;
import de.calsator.neofab.neoforge.event.entity.living.MobSpawnEvent;
import de.calsator.neofab.neoforge.network.connection.ConnectionType;
import de.calsator.neofab.neoforge.registries.datamaps.DataMapType;
import de.calsator.neofab.neoforge.resource.ContextAwareReloadListener;
import de.calsator.neofab.neoforge.resource.ListenerKey;

import io.netty.buffer.ByteBuf;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.FileToIdConverter;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.ReloadableServerResources;
import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.attribute.EnvironmentAttributeMap;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.structure.Structure;

public final class Bruecke2 {
    /** The registry lookup of the reload in progress (set by the host), for listeners that are not context-aware. */
    private static volatile HolderLookup.Provider currentReloadLookup;
    private static final Map<Entity, CompoundTag> PERSISTENT_DATA = Collections.synchronizedMap(new WeakHashMap<>());
    private static final Map<Biome, ModifiableBiomeInfo> BIOME_INFO = Collections.synchronizedMap(new WeakHashMap<>());
    private static final Map<Structure, ModifiableStructureInfo> STRUCTURE_INFO = Collections.synchronizedMap(new WeakHashMap<>());

    private Bruecke2() {
    }

    // ---- registries ----

    /** The highest numeric id in the registry (ids run from 0), -1 when empty. */
    public static int maxId(Registry<?> registry) {
        return registry.size() - 1;
    }

    /** Whether clients receive the registry's contents: true for the game's built-in registries. */
    public static boolean doesSync(Registry<?> registry) {
        return BuiltInRegistries.REGISTRY.containsKey(registry.key().identifier());
    }

    /** The values of a data map per registry key; no data maps are loaded here, so each is empty. */
    public static Map<?, ?> datenkarteKarte(Registry<?> registry, DataMapType<?, ?> type) {
        return type.registryKey().equals(registry.key()) ? Map.of() : null;
    }

    public static <T> HolderLookup.RegistryLookup<T> unwrapLookup(Holder.Reference<T> reference) {
        return reference.owner() instanceof HolderLookup.RegistryLookup<T> lookup ? lookup : null;
    }

    /** The biome's info after biome modifiers (none run here: the biome's own settings; it keeps no attributes). */
    public static Object biomInfo(Biome biome) {
        return BIOME_INFO.computeIfAbsent(biome, b -> new ModifiableBiomeInfo(new ModifiableBiomeInfo.BiomeInfo(
                b.climateSettings(), b.getSpecialEffects(), b.getGenerationSettings(), EnvironmentAttributeMap.EMPTY)));
    }

    /** The structure's info after structure modifiers (none run here: the effective settings are the original ones). */
    public static Object strukturInfo(Structure structure) {
        return STRUCTURE_INFO.computeIfAbsent(structure, s -> new ModifiableStructureInfo(
                new ModifiableStructureInfo.StructureInfo(new Structure.StructureSettings(
                        s.biomes(), s.spawnOverrides(), s.step(), s.terrainAdaptation()))));
    }

    // ---- resources and reloads ----

    /** Sets the registry lookup of the reload the host runs next. */
    public static void setReloadLookup(HolderLookup.Provider lookup) {
        currentReloadLookup = lookup;
    }

    /** The registry lookup a reload listener runs with. */
    public static HolderLookup.Provider registryLookup(PreparableReloadListener listener) {
        if (listener instanceof ContextAwareReloadListener aware) {
            try {
                return aware.registryLookupForBridge();
            } catch (IllegalStateException notInjected) {
                // falls back to the reload in progress
            }
        }
        if (currentReloadLookup == null) throw new IllegalStateException("No reload in progress for " + listener);
        return currentReloadLookup;
    }

    /** The converter's matching files in one namespace, by file id. */
    public static Map<Identifier, Resource> listNamespace(FileToIdConverter converter, ResourceManager manager, String namespace) {
        return converter.listMatchingResources(manager).entrySet().stream()
                .filter(entry -> entry.getKey().getNamespace().equals(namespace))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (a, b) -> a, java.util.TreeMap::new));
    }

    /** The reload listener retained under the key for these server resources, or null. */
    public static Object gehaltenerListener(ReloadableServerResources resources, ListenerKey<?> key) {
        return AddServerReloadListenersEvent.retained(resources, key);
    }

    /** The server's current reloadable resources (a MinecraftServer.ReloadableResources). */
    public static Object serverResources(MinecraftServer server) {
        return server.getServerResources();
    }

    /** The package's implementation version; the loader's own packages carry the loader version. */
    public static String paketVersion(Package pkg) {
        String version = pkg.getImplementationVersion();
        if (version == null && pkg.getName().startsWith("de.calsator.neofab.fml")) version = FMLLoader.VERSION;
        return version;
    }

    // ---- items ----

    public static <T> T dc_getOrDefault(ItemStack stack, Supplier<? extends DataComponentType<T>> type, T defaultValue) {
        return stack.getOrDefault(type.get(), defaultValue);
    }

    public static Set<DataComponentType<?>> patch_keySet(DataComponentPatch patch) {
        return patch.entrySet().stream().map(Map.Entry::getKey).collect(Collectors.toUnmodifiableSet());
    }

    /** The patched value of the component, or null when the patch removes it or does not name it. */
    public static Object patch_get(DataComponentPatch patch, DataComponentType<?> type) {
        Optional<?> value = patch.get(type);
        return value == null ? null : value.orElse(null);
    }

    public static boolean isComponentsPatchEmpty(ItemStack stack) {
        return stack.getComponentsPatch().isEmpty();
    }

    public static Item.TooltipContext tooltipContext(Level level, Player player) {
        return Item.TooltipContext.of(level);
    }

    public static <T extends BlockEntity> BlockEntityType<T> neuBlockEntityType(BlockEntityType.BlockEntitySupplier<? extends T> factory,
                                                                                Block... blocks) {
        return new BlockEntityType<>(factory, Set.of(blocks));
    }

    // ---- entities and worlds ----

    /** Whether the entity is in its level (added and not yet removed). */
    public static boolean isAddedToLevel(Entity entity) {
        return entity.level() != null && !entity.isRemoved() && entity.level().getEntity(entity.getId()) == entity;
    }

    /** Data mods keep on an entity beside the game's own (kept for the entity's lifetime here). */
    public static CompoundTag persistentData(Entity entity) {
        return PERSISTENT_DATA.computeIfAbsent(entity, ignored -> new CompoundTag());
    }

    public static EntitySpawnReason spawnType(MobSpawnEvent.SpawnPlacementCheck event) {
        return event.getSpawnType();
    }

    /** A level stem's own seed; this game version has none, so the world seed applies. */
    public static OptionalLong seedOverride(LevelStem stem) {
        return OptionalLong.empty();
    }

    /** The chunk a holder is promoting to full right now; chunks here become full at once, so none. */
    public static LevelChunk currentlyLoading(ChunkHolder holder) {
        return null;
    }

    public static <T> T anhang_getExistingDataOrNull(Object holder, Supplier<AttachmentType<T>> type) {
        return AttachmentData.getExisting(holder, type.get());
    }

    // ---- menus and connections ----

    /** Opens the menu; the extra data would go to the client, which is in-process here and reads the menu's own data. */
    public static void openMenu(ServerPlayer player, MenuProvider provider, Consumer<RegistryFriendlyByteBuf> extraData) {
        player.openMenu(provider);
    }

    public static Connection connection(ServerGamePacketListenerImpl listener) {
        return listener.getConnection();
    }

    public static Object channel(Connection connection) {
        return connection.channel();
    }

    public static CommonListenerCookie neuCookie(GameProfile profile, int latency, ClientInformation clientInformation,
                                                 boolean transferred, ConnectionType connectionType) {
        return new CommonListenerCookie(profile, latency, clientInformation, transferred);
    }

    public static Function<ByteBuf, RegistryFriendlyByteBuf> bufDekorator(RegistryAccess registryAccess, ConnectionType type) {
        return RegistryFriendlyByteBuf.decorator(registryAccess);
    }

    /** What runs on the other side of the listener's connection: always this loader, in-process. */
    public static Object verbindungsArt(Object listener) {
        return ConnectionType.NEOFORGE;
    }

    // ---- client render data ----

    /** The material's ambient-occlusion wish; DEFAULT leaves it to the model. */
    public static net.minecraft.util.TriState materialAo(BakedQuad.MaterialInfo material) {
        return material.ambientOcclusion();
    }
}
