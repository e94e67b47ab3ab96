// Stand-in for the mod loader (see README: stubs/): the registered payload types and their handlers;
// delivers a sent payload to its handler in-process (no wire: the payload object itself is handed over).
package de.calsator.neofab.neoforge.network.registration;

import de.calsator.neofab.neoforge.network.handling.IPayloadContext;
import de.calsator.neofab.neoforge.network.handling.IPayloadHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.Connection;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;

public final class NetworkRegistry {
    public enum Direction { TO_SERVER, TO_CLIENT }

    /**
     * The codec and version are stored but never read: payloads are never encoded here, and
     * versions are not compared as NeoForge does when it negotiates channels.
     */
    private record Registration(StreamCodec<?, ?> codec, String version, Direction direction, IPayloadHandler<?> handler) {
    }

    /** A payload sent to a client that has no handler for it in this process. */
    public record Undelivered(Player player, CustomPacketPayload payload) {
    }

    private static final Map<Identifier, Registration> PAYLOADS = new ConcurrentHashMap<>();
    private static final Map<Identifier, IPayloadHandler<?>> CLIENT_HANDLERS = new ConcurrentHashMap<>();
    private static final List<Undelivered> UNDELIVERED = new ArrayList<>();

    private NetworkRegistry() {
    }

    static void register(CustomPacketPayload.Type<?> type, StreamCodec<?, ?> codec, String version, Direction direction,
                         IPayloadHandler<?> handler) {
        if (PAYLOADS.putIfAbsent(type.id(), new Registration(codec, version, direction, handler)) != null)
            throw new IllegalArgumentException("Duplicate payload " + type.id());
    }

    /** The client side's handler of a server-to-client payload. */
    public static void registerClientHandler(CustomPacketPayload.Type<?> type, IPayloadHandler<?> handler) {
        Registration registration = PAYLOADS.get(type.id());
        if (registration == null || registration.direction() != Direction.TO_CLIENT)
            throw new IllegalArgumentException("Payload " + type.id() + " is not registered as server-to-client");
        CLIENT_HANDLERS.put(type.id(), handler);
    }

    /** Whether the connection's other side takes this payload: here, whether it is registered server-to-client. */
    public static boolean hasChannel(ServerGamePacketListenerImpl connection, Identifier payloadId) {
        Registration registration = PAYLOADS.get(payloadId);
        return connection != null && registration != null && registration.direction() == Direction.TO_CLIENT;
    }

    /** A test connection needs no setup here: payloads never pass through a connection. */
    public static void configureMockConnection(Connection connection) {
    }

    public static void sendToServer(Player sender, CustomPacketPayload payload) {
        Registration registration = PAYLOADS.get(payload.type().id());
        if (registration == null || registration.direction() != Direction.TO_SERVER)
            throw new IllegalStateException("Payload " + payload.type().id() + " is not registered client-to-server");
        handle(registration.handler(), payload, sender);
    }

    public static void sendToClient(Player receiver, CustomPacketPayload payload) {
        Registration registration = PAYLOADS.get(payload.type().id());
        if (registration == null || registration.direction() != Direction.TO_CLIENT)
            throw new IllegalStateException("Payload " + payload.type().id() + " is not registered server-to-client");
        IPayloadHandler<?> handler = CLIENT_HANDLERS.get(payload.type().id());
        if (handler == null) {
            synchronized (UNDELIVERED) {
                UNDELIVERED.add(new Undelivered(receiver, payload));
            }
            return;
        }
        handle(handler, payload, receiver);
    }

    /** Takes the payloads sent to clients without a handler here (e.g. on a dedicated server). */
    public static List<Undelivered> drainUndelivered() {
        synchronized (UNDELIVERED) {
            List<Undelivered> drained = List.copyOf(UNDELIVERED);
            UNDELIVERED.clear();
            return drained;
        }
    }

    @SuppressWarnings("unchecked")
    private static void handle(IPayloadHandler<?> handler, CustomPacketPayload payload, Player player) {
        ((IPayloadHandler<CustomPacketPayload>) handler).handle(payload, new IPayloadContext() {
            @Override
            public Player player() {
                return player;
            }

            @Override
            public CompletableFuture<Void> enqueueWork(Runnable work) {
                // An exception from the work escapes this call instead of completing the returned
                // future exceptionally, as a future from NeoForge's queued work would.
                work.run();
                return CompletableFuture.completedFuture(null);
            }
        });
    }
}
