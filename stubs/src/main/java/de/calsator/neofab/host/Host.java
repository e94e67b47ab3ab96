// Stand-in for the mod loader (see README: stubs/): the host example that starts the mods. It does
// the loader's part (find and construct every @Mod class, register @EventBusSubscriber classes, fire
// the mod-bus registration events) and the server's part (data reload, about-to-start, level load,
// commands, started, ticks, then console commands from standard input, stopping and stopped).
// No engine runs: the levels are those of the game stand-in. Mixins are not applied.
package de.calsator.neofab.host;

import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;

import de.calsator.neofab.Bruecke2;
import de.calsator.neofab.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import de.calsator.neofab.fml.ModContainer;
import de.calsator.neofab.fml.ModList;
import de.calsator.neofab.fml.common.EventBusSubscriber;
import de.calsator.neofab.fml.common.Mod;
import de.calsator.neofab.fml.event.IModBusEvent;
import de.calsator.neofab.fml.jarcontents.JarContents;
import de.calsator.neofab.fml.loading.FMLEnvironment;
import de.calsator.neofab.fml.loading.FMLLoader;
import de.calsator.neofab.neoforge.client.event.EntityRenderersEvent;
import de.calsator.neofab.neoforge.client.event.RegisterColorHandlersEvent;
import de.calsator.neofab.neoforge.client.event.RegisterGuiLayersEvent;
import de.calsator.neofab.neoforge.client.event.RegisterKeyMappingsEvent;
import de.calsator.neofab.neoforge.client.event.RegisterMenuScreensEvent;
import de.calsator.neofab.neoforge.client.event.RegisterSpriteSourcesEvent;
import de.calsator.neofab.neoforge.client.gui.GuiLayer;
import de.calsator.neofab.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;
import de.calsator.neofab.neoforge.common.NeoForge;
import de.calsator.neofab.neoforge.event.AddPackFindersEvent;
import de.calsator.neofab.neoforge.event.AddServerReloadListenersEvent;
import de.calsator.neofab.neoforge.event.BuildCreativeModeTabContentsEvent;
import de.calsator.neofab.neoforge.event.RegisterCommandsEvent;
import de.calsator.neofab.neoforge.event.RegisterGameTestsEvent;
import de.calsator.neofab.neoforge.event.TagsUpdatedEvent;
import de.calsator.neofab.neoforge.event.level.LevelEvent;
import de.calsator.neofab.neoforge.event.tick.ServerTickEvent;
import de.calsator.neofab.neoforge.network.event.RegisterPayloadHandlersEvent;
import de.calsator.neofab.neoforge.network.registration.NetworkRegistry;
import de.calsator.neofab.neoforge.registries.NeoForgeRegistries;
import de.calsator.neofab.neoforge.registries.RegisterEvent;
import de.calsator.neofab.neoforge.resource.ContextAwareReloadListener;
import de.calsator.neofab.neoforge.server.ServerLifecycleHooks;
import de.calsator.neofab.neoforgespi.language.IModFileInfo;
import de.calsator.neofab.neoforgespi.language.IModInfo;
import de.calsator.neofab.neoforgespi.locating.IModFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.Predicate;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import net.minecraft.client.color.block.BlockColors;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.FilePackResources;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraft.server.packs.repository.RepositorySource;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

public final class Host {
    /** The @Mod classes of the parts, in load order (the client one only on the client). */
    private static final List<String> MOD_CLASSES = List.of(
            "de.calsator.world.B7World",
            "com.ixnovik.roadnetwork.DtcRoadNetwork",
            "com.ixnovik.roadnetwork.DtcRoadNetworkClient",
            "de.quavero.dtc.biomes.DtcBiomes",
            "de.quavero.settlements.runtime.DtcSettlements",
            "de.calsator.gemeinschaft.Gemeinschaft",
            "de.calsator.leistung.B7Leistung",
            "de.calsator.stadtbild.B7Stadtbild");
    /** Other mods the parts talk to, present when their stand-in (this marker class) is on the classpath. */
    private static final Map<String, String> OTHER_MODS = Map.of(
            "b7_core", "de.morau.dtccore.api.DangerZoneApi",
            "lostcities", "mcjty.lostcities.setup.Config");
    private static final String SUBSCRIBER = "Lde/calsator/neofab/fml/common/EventBusSubscriber;";
    private static final Executor DIRECT = Runnable::run;

    private final Dist dist;
    private final Map<String, ModContainer> containers = new LinkedHashMap<>();
    private final Map<String, List<Class<?>>> modClasses = new LinkedHashMap<>();
    private MinecraftServer server;
    private Commands commands;
    private CommandSourceStack console;

    private Host(Dist dist) {
        this.dist = dist;
    }

    public static void main(String[] args) throws IOException {
        Dist dist = List.of(args).contains("--client") ? Dist.CLIENT : Dist.DEDICATED_SERVER;
        FMLEnvironment.setDist(dist);
        Host host = new Host(dist);
        host.loadMods();
        host.registerContent();
        if (dist.isClient()) host.registerClient();
        host.startServer();
        try {
            host.console(System.in);
        } finally {
            host.stopServer();
        }
    }

    private static void log(String message) {
        System.out.println("[host] " + message);
    }

    // ---- the loader's part ----

    /** Finds the @Mod classes, lists the mods, constructs each and registers its subscriber classes. */
    private void loadMods() throws IOException {
        ClassLoader loader = Host.class.getClassLoader();
        // Mods come only from this fixed list, in its order, not from scanning mod files and their
        // metadata as FML does.
        for (String name : MOD_CLASSES) {
            Class<?> type;
            try {
                type = Class.forName(name, false, loader);
            } catch (ClassNotFoundException | LinkageError absent) {
                log("skipping " + name + ": not on the classpath (" + absent + ")");
                continue;
            }
            Mod mod = type.getAnnotation(Mod.class);
            if (mod == null || !List.of(mod.dist()).contains(dist)) {
                if (mod == null) log("skipping " + name + ": no @Mod");
                continue;
            }
            modClasses.computeIfAbsent(mod.value(), ignored -> new ArrayList<>()).add(type);
        }
        List<IModFileInfo> files = new ArrayList<>();
        Map<Path, ModFile> byRoot = new LinkedHashMap<>();
        // The loader and the game are mods too.
        ModFile platform = fileAt(codeRoot(FMLLoader.class), byRoot, files);
        addContainer("minecraft", "26.1.2", platform);
        addContainer("neoforge", FMLLoader.VERSION, platform);
        for (Map.Entry<String, String> other : new TreeMap<>(OTHER_MODS).entrySet()) {
            try {
                Class<?> marker = Class.forName(other.getValue(), false, loader);
                ModFile file = fileAt(codeRoot(marker), byRoot, files);
                // Every such mod, and each listed mod below, gets version 1.0.0 here, whatever its
                // own metadata declares.
                addContainer(other.getKey(), "1.0.0", file);
            } catch (ClassNotFoundException | LinkageError absent) {
                log("mod " + other.getKey() + " absent");
            }
        }
        for (Map.Entry<String, List<Class<?>>> mod : modClasses.entrySet()) {
            addContainer(mod.getKey(), "1.0.0", fileAt(codeRoot(mod.getValue().getFirst()), byRoot, files));
        }
        ModList.of(List.copyOf(containers.values()), files);
        log("mods: " + String.join(", ", containers.keySet()));

        Map<String, List<Class<?>>> subscribers = findSubscribers(byRoot.keySet(), loader);
        for (Map.Entry<String, List<Class<?>>> mod : modClasses.entrySet()) {
            ModContainer container = containers.get(mod.getKey());
            for (Class<?> type : mod.getValue()) construct(type, container);
            for (Class<?> type : subscribers.getOrDefault(mod.getKey(), List.of())) {
                int onMod = subscribe(container.getEventBus(), type, IModBusEvent.class::isAssignableFrom);
                int onGame = subscribe(NeoForge.EVENT_BUS, type, event -> !IModBusEvent.class.isAssignableFrom(event));
                log("subscriber " + type.getName() + ": " + onMod + " mod-bus, " + onGame + " game-bus listeners");
            }
        }
    }

    /**
     * Adds the static {@link SubscribeEvent} methods of {@code type} whose event type passes {@code takes}
     * to {@code bus}, as the loader does for an {@link EventBusSubscriber}; returns how many.
     */
    public static int subscribe(IEventBus bus, Class<?> type, Predicate<Class<?>> takes) {
        int found = 0;
        for (Method method : type.getDeclaredMethods()) {
            SubscribeEvent subscribe = method.getAnnotation(SubscribeEvent.class);
            // Non-static @SubscribeEvent methods are passed over without a word, whereas
            // NeoForge's bus throws when a class registered as a subscriber holds one.
            if (subscribe == null || !Modifier.isStatic(method.getModifiers())) continue;
            if (method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0]))
                throw new IllegalArgumentException("@SubscribeEvent method " + method + " must take one event");
            Class<? extends Event> eventType = method.getParameterTypes()[0].asSubclass(Event.class);
            if (!takes.test(eventType)) continue;
            method.setAccessible(true);
            bus.addListener(subscribe.priority(), subscribe.receiveCanceled(), eventType, event -> {
                try {
                    method.invoke(null, event);
                } catch (InvocationTargetException failure) {
                    if (failure.getCause() instanceof RuntimeException runtime) throw runtime;
                    if (failure.getCause() instanceof Error error) throw error;
                    throw new IllegalStateException(failure.getCause());
                } catch (IllegalAccessException failure) {
                    throw new IllegalStateException(failure);
                }
            });
            found++;
        }
        return found;
    }

    /** The mod file at a code root; mods from one folder or jar share it. */
    private static ModFile fileAt(Path root, Map<Path, ModFile> byRoot, List<IModFileInfo> files) {
        return byRoot.computeIfAbsent(root, path -> {
            ModFile created = new ModFile(path, new ArrayList<>());
            files.add(created);
            return created;
        });
    }

    private void addContainer(String modId, String version, ModFile file) {
        ModContainer container = new ModContainer(modId, version, Map.of(), file, BusBuilder.builder().build());
        file.mods().add(container.getModInfo());
        containers.put(modId, container);
    }

    /** Calls the mod's constructor with the arguments it declares (its bus, its container, the side). */
    private void construct(Class<?> type, ModContainer container) {
        // Takes the first declared constructor, whatever its visibility, without checking that it
        // is the only one; FML requires a mod class to have exactly one public constructor.
        Constructor<?> constructor = type.getDeclaredConstructors()[0];
        Object[] arguments = new Object[constructor.getParameterCount()];
        Class<?>[] parameters = constructor.getParameterTypes();
        for (int index = 0; index < parameters.length; index++) {
            if (parameters[index] == IEventBus.class) arguments[index] = container.getEventBus();
            else if (parameters[index] == ModContainer.class) arguments[index] = container;
            else if (parameters[index] == Dist.class) arguments[index] = dist;
            else throw new IllegalStateException(type.getName() + " asks for an unknown " + parameters[index].getName());
        }
        try {
            constructor.setAccessible(true);
            constructor.newInstance(arguments);
            log("constructed " + type.getName() + " (" + container.getModId() + ")");
        } catch (InvocationTargetException | ExceptionInInitializerError failure) {
            // The loader would stop with an error screen; the host reports it and goes on with the other mods.
            log("mod " + container.getModId() + " failed to construct:");
            failure.getCause().printStackTrace(System.out);
        } catch (ReflectiveOperationException | LinkageError failure) {
            log("mod " + container.getModId() + " cannot be constructed: " + failure);
        }
    }

    /** The classes marked @EventBusSubscriber in the mods' code roots, per mod id (read without loading them). */
    private Map<String, List<Class<?>>> findSubscribers(Iterable<Path> roots, ClassLoader loader) throws IOException {
        Map<String, List<Class<?>>> found = new LinkedHashMap<>();
        for (Path root : roots) {
            for (String name : markedClasses(root)) {
                Class<?> type;
                try {
                    type = Class.forName(name, false, loader);
                } catch (ClassNotFoundException | LinkageError broken) {
                    log("skipping subscriber " + name + ": " + broken);
                    continue;
                }
                EventBusSubscriber subscriber = type.getAnnotation(EventBusSubscriber.class);
                if (subscriber != null && List.of(subscriber.value()).contains(dist))
                    found.computeIfAbsent(subscriber.modid(), ignored -> new ArrayList<>()).add(type);
            }
        }
        return found;
    }

    private static List<String> markedClasses(Path root) throws IOException {
        List<String> names = new ArrayList<>();
        if (Files.isDirectory(root)) {
            try (Stream<Path> files = Files.walk(root)) {
                for (Path file : files.filter(path -> path.toString().endsWith(".class")).sorted().toList()) {
                    try (InputStream input = Files.newInputStream(file)) {
                        String name = markedName(input);
                        if (name != null) names.add(name);
                    }
                }
            }
        } else if (Files.isRegularFile(root)) {
            try (JarFile jar = new JarFile(root.toFile())) {
                for (var entry : jar.stream().filter(e -> e.getName().endsWith(".class")).toList()) {
                    try (InputStream input = jar.getInputStream(entry)) {
                        String name = markedName(input);
                        if (name != null) names.add(name);
                    }
                }
            }
        }
        return names;
    }

    private static String markedName(InputStream input) throws IOException {
        ClassReader reader = new ClassReader(input);
        boolean[] marked = new boolean[1];
        reader.accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                if (SUBSCRIBER.equals(descriptor)) marked[0] = true;
                return null;
            }
        }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        return marked[0] ? reader.getClassName().replace('/', '.') : null;
    }

    private static Path codeRoot(Class<?> type) {
        try {
            return Path.of(type.getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (URISyntaxException | NullPointerException failure) {
            throw new IllegalStateException("no code source for " + type.getName(), failure);
        }
    }

    private record ModFile(Path root, List<IModInfo> mods) implements IModFileInfo, IModFile {
        @Override
        public List<IModInfo> getMods() {
            return mods;
        }

        @Override
        public IModFile getFile() {
            return this;
        }

        @Override
        public Path getFilePath() {
            return root;
        }

        @Override
        public JarContents getContents() {
            return JarContents.ofPaths(List.of(root));
        }
    }

    /**
     * Fires the mod-bus registration events on every mod's bus: the registries (blocks and items
     * first), payloads, game tests, creative tabs.
     */
    private void registerContent() {
        List<Registry<?>> registries = new ArrayList<>();
        registries.add(BuiltInRegistries.BLOCK);
        registries.add(BuiltInRegistries.ITEM);
        for (Registry<?> registry : BuiltInRegistries.REGISTRY) if (!registries.contains(registry)) registries.add(registry);
        registries.add(NeoForgeRegistries.ATTACHMENT_TYPES);
        registries.add(NeoForgeRegistries.STRUCTURE_MODIFIER_SERIALIZERS);
        for (Registry<?> registry : registries) {
            int before = registry.size();
            postToMods(new RegisterEvent(registry.key(), registry));
            if (registry.size() > before) log("registered " + (registry.size() - before) + " into " + registry.key().identifier());
        }
        postToMods(new RegisterPayloadHandlersEvent());
        RegisterGameTestsEvent tests = new RegisterGameTestsEvent();
        postToMods(tests);
        log("game tests registered: " + tests.getTests().size());
        // Every registered tab, and the game's own tabs even where the game stand-in registers no tab object for them.
        Set<ResourceKey<CreativeModeTab>> tabs = new LinkedHashSet<>();
        for (Field field : CreativeModeTabs.class.getFields())
            if (Modifier.isStatic(field.getModifiers()) && field.getType() == ResourceKey.class) tabs.add(staticKey(field));
        for (var tab : BuiltInRegistries.CREATIVE_MODE_TAB.entrySet()) tabs.add(tab.getKey());
        for (ResourceKey<CreativeModeTab> tab : tabs) {
            BuildCreativeModeTabContentsEvent contents =
                    new BuildCreativeModeTabContentsEvent(BuiltInRegistries.CREATIVE_MODE_TAB.getValue(tab), tab);
            postToMods(contents);
            if (!contents.getEntries().isEmpty())
                log("creative tab " + tab.identifier() + ": " + contents.getEntries().size() + " stacks added");
        }
    }

    /**
     * On the client: the client's mod-bus registrations (keys, screens, payload handlers, renderers,
     * overlays, colours, sprite sources, packs).
     */
    private void registerClient() {
        RegisterKeyMappingsEvent keys = new RegisterKeyMappingsEvent();
        postToMods(keys);
        postToMods(new RegisterMenuScreensEvent());
        postToMods(new RegisterClientPayloadHandlersEvent());
        EntityRenderersEvent.RegisterRenderers renderers = new EntityRenderersEvent.RegisterRenderers();
        postToMods(renderers);
        Map<Identifier, GuiLayer> layers = new LinkedHashMap<>();
        postToMods(new RegisterGuiLayersEvent(layers));
        postToMods(new RegisterColorHandlersEvent.ColorResolvers(new ArrayList<>()));
        postToMods(new RegisterColorHandlersEvent.BlockTintSources(new BlockColors()));
        postToMods(new RegisterSpriteSourcesEvent(new LinkedHashMap<>()));
        List<RepositorySource> packSources = new ArrayList<>();
        postToMods(new AddPackFindersEvent(PackType.CLIENT_RESOURCES, packSources::add));
        log("client: " + keys.getMappings().size() + " key mappings, " + renderers.getEntityRenderers().size()
                + " entity and " + renderers.getBlockEntityRenderers().size() + " block entity renderers, "
                + layers.size() + " overlay layers, " + packSources.size() + " pack sources");
    }

    @SuppressWarnings("unchecked")
    private static ResourceKey<CreativeModeTab> staticKey(Field field) {
        try {
            return (ResourceKey<CreativeModeTab>) field.get(null);
        } catch (IllegalAccessException failure) {
            throw new IllegalStateException(failure);
        }
    }

    private void postToMods(Event event) {
        // Each mod's bus gets the whole event before the next mod's, so priorities only order
        // listeners within one mod; NeoForge posts mod-bus events priority by priority across all
        // mods.
        for (ModContainer container : containers.values()) container.getEventBus().post(event);
    }

    // ---- the server's part ----

    private void startServer() {
        server = new MinecraftServer();
        // The data reload happens before the server counts as running (no current server yet).
        reload();
        ServerLifecycleHooks.handleServerAboutToStart(server);
        // The game stand-in made its levels already; the loader announces them as the server creates them.
        for (ServerLevel level : server.getAllLevels()) NeoForge.EVENT_BUS.post(new LevelEvent.Load(level));
        commands = new Commands();
        console = server.createCommandSourceStack();
        // Fired here after level load; in the game commands are registered while the data packs
        // load, before the server is about to start.
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.getDispatcher()));
        log("commands: " + commands.getDispatcher().getRoot().getChildren().stream().map(node -> node.getName()).sorted().toList());
        ServerLifecycleHooks.handleServerStarted(server);
        // Only these three ticks run at start, then one per console line; a running server ticks
        // on its own, twenty times a second.
        for (int tick = 0; tick < 3; tick++) tick();
        log("server started; type commands (e.g. help), end with an empty stdin (Ctrl-D)");
    }

    /**
     * Collects the mods' reload listeners and runs them over the data packs on the classpath as the
     * game does: every listener prepares first, then they apply one after the other, in order.
     */
    private void reload() {
        server.setResources(new MultiPackResourceManager(PackType.SERVER_DATA, classpathPacks()));
        var resources = server.getServerResources();
        AddServerReloadListenersEvent event = new AddServerReloadListenersEvent(resources.managers(), server.registryAccess());
        NeoForge.EVENT_BUS.post(event);
        Bruecke2.setReloadLookup(server.registryAccess());
        PreparableReloadListener.SharedState state = new PreparableReloadListener.SharedState(resources.resourceManager());
        List<Map.Entry<Identifier, PreparableReloadListener>> listeners = event.getOrderedListeners();
        CompletableFuture<Void> allPrepared = new CompletableFuture<>();
        int[] preparing = {listeners.size()};
        Runnable prepared = () -> {
            if (--preparing[0] == 0) allPrepared.complete(null);
        };
        CompletableFuture<?> previous = CompletableFuture.completedFuture(null);
        List<CompletableFuture<?>> tasks = new ArrayList<>();
        for (Map.Entry<Identifier, PreparableReloadListener> listener : listeners) {
            if (listener.getValue() instanceof ContextAwareReloadListener aware) aware.injectContext(server.registryAccess());
            // A listener applies once all have prepared and the one before it is done (failed or not).
            CompletableFuture<?> before = previous.handle((result, failure) -> null);
            boolean[] arrived = new boolean[1];
            PreparableReloadListener.PreparationBarrier barrier = new PreparableReloadListener.PreparationBarrier() {
                @Override
                public <T> CompletableFuture<T> wait(T value) {
                    arrived[0] = true;
                    prepared.run();
                    return allPrepared.thenCombine(before, (all, done) -> value);
                }
            };
            CompletableFuture<?> task;
            try {
                // Both executors run tasks on this thread at once, so every prepare and apply step
                // runs here in turn; the game prepares on background workers and applies on the
                // server thread.
                task = listener.getValue().reload(state, DIRECT, barrier, DIRECT);
            } catch (RuntimeException failure) {
                task = CompletableFuture.failedFuture(failure);
            }
            // A listener that failed before the barrier counts as prepared, so the others go on.
            task = task.whenComplete((result, failure) -> {
                if (failure != null && !arrived[0]) {
                    arrived[0] = true;
                    prepared.run();
                }
            });
            tasks.add(task);
            previous = task;
        }
        for (int index = 0; index < listeners.size(); index++) {
            try {
                tasks.get(index).join();
                log("reloaded " + listeners.get(index).getKey());
            } catch (RuntimeException failure) {
                // A failed listener is only logged; in the game one failing listener makes the
                // whole reload fail.
                log("reload listener " + listeners.get(index).getKey() + " failed: " + rootMessage(failure));
            }
        }
        // As in the game, the built-in registries' tags are bound after the listeners, before TagsUpdatedEvent.
        net.minecraft.tags.TagLoader.bindBuiltInTags(resources.resourceManager());
        NeoForge.EVENT_BUS.post(new TagsUpdatedEvent.ServerDataLoad(server.registryAccess(), resources.managers()));
    }

    /** Every classpath folder or jar that holds a data/ folder, as one pack. */
    private static List<PackResources> classpathPacks() {
        List<PackResources> packs = new ArrayList<>();
        List<Path> roots = new ArrayList<>();
        // Under exec:java the mods' class path is the host's loader's; java.class.path is Maven's own.
        if (Host.class.getClassLoader() instanceof URLClassLoader loader)
            for (URL url : loader.getURLs()) roots.add(Path.of(URI.create(url.toString())));
        else for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) roots.add(Path.of(entry));
        // Any classpath folder or jar holding data files becomes a pack, libraries included,
        // whereas FML adds mod data only from the mod files it loaded.
        for (Path root : roots) {
            String entry = root.toString();
            if (Files.isDirectory(root.resolve("data"))) packs.add(PathPackResources.of(root));
            else if (Files.isRegularFile(root) && entry.endsWith(".jar")) {
                try (JarFile jar = new JarFile(root.toFile())) {
                    if (jar.getEntry("data/") != null || jar.stream().anyMatch(e -> e.getName().startsWith("data/")))
                        packs.add(new FilePackResources(new PackLocationInfo(root.getFileName().toString(),
                                Component.literal(root.getFileName().toString()), PackSource.BUILT_IN, Optional.empty()), root.toFile()));
                } catch (IOException unreadable) {
                    log("skipping unreadable " + root + ": " + unreadable);
                }
            }
        }
        log("data packs: " + packs.size());
        return packs;
    }

    private void tick() {
        try {
            // The time-left check always answers true here; the game passes one that turns false
            // once the tick's share of time is used up.
            NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(() -> true, server));
            server.tickServer(() -> true);
            NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(() -> true, server));
        } catch (RuntimeException failure) {
            // A real server would stop here; the host reports it and keeps the console open.
            log("server tick " + server.getTickCount() + " failed: " + rootMessage(failure));
        }
        for (NetworkRegistry.Undelivered sent : NetworkRegistry.drainUndelivered())
            log("payload " + sent.payload().type().id() + " for " + sent.player().getName().getString() + " (no client here)");
    }

    /** Runs each line of the input as a console command; after each, the server ticks once. */
    private void console(InputStream input) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8));
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            String command = line.strip();
            if (command.isEmpty()) continue;
            // Here stop never reaches the dispatcher as the game's stop command would: it ends the
            // loop, and main's finally block stops the server.
            if (command.equals("stop")) break;
            System.out.println("> " + command);
            // The host answers help itself without dispatching, so a help command registered by a
            // mod is never reached from this console.
            if (command.equals("help") || command.equals("/help")) help();
            else {
                int result = commands.performPrefixedCommand(console, command);
                log("result " + result);
            }
            tick();
        }
    }

    /** Lists every command the console may use, with its usage, as the server's help does. */
    private void help() {
        for (CommandNode<CommandSourceStack> node : commands.getDispatcher().getRoot().getChildren())
            if (node.canUse(console)) System.out.println("/" + usage(node));
    }

    /** A node's name, then its only child's usage, or its children's names as alternatives. */
    private static String usage(CommandNode<CommandSourceStack> node) {
        String name = node instanceof ArgumentCommandNode<?, ?> ? "<" + node.getName() + ">" : node.getName();
        var children = node.getChildren();
        if (children.isEmpty()) return name;
        if (children.size() == 1) return name + " " + usage(children.iterator().next());
        return name + " (" + String.join("|", children.stream().map(child -> child instanceof ArgumentCommandNode<?, ?>
                ? "<" + child.getName() + ">" : child.getName()).toList()) + ")";
    }

    private void stopServer() {
        if (server == null) return;
        ServerLifecycleHooks.handleServerStopping(server);
        for (ServerLevel level : server.getAllLevels()) NeoForge.EVENT_BUS.post(new LevelEvent.Unload(level));
        ServerLifecycleHooks.handleServerStopped(server);
        server.close();
        log("server stopped");
    }

    private static String rootMessage(Throwable failure) {
        Throwable cause = failure;
        while (cause.getCause() != null) cause = cause.getCause();
        return cause.toString();
    }
}
