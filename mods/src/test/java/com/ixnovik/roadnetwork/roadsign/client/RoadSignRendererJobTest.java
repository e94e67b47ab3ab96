/*
 * Tests the road-sign renderer and the client sync of three block entities. The first test renders
 * a filled sign state and an empty one into a recording buffer source, then checks the text drawn
 * and its pose. The second test creates a server copy and a client copy of each type and loads the
 * server copy from saved data. It then loads the client copy from the tag of the server's update
 * packet and requires both copies to save the same data.
 */
package com.ixnovik.roadnetwork.roadsign.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnovik.cities.deko.DekoWardrobe;
import com.ixnovik.cities.deko.block.OldWardrobeBlockEntity;
import com.ixnovik.cities.leisure.LeisureBlockEntities;
import com.ixnovik.cities.leisure.blockentity.GrillBlockEntity;
import com.ixnovik.roadnetwork.roadsign.RoadSignBlocks;
import com.ixnovik.roadnetwork.roadsign.RoadSignBlocks.RoadSignBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import de.calsator.neofab.neoforge.registries.DeferredHolder;
import de.quavero.settlements.runtime.GameplayHandlersJobTest;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.storage.TagValueInput;

import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

/**
 * Job 26, the renderers: a road sign's state is drawn through the font as its two lines on the panel's front face,
 * turned to the sign's facing; an empty sign draws nothing. The client copies of the sign, grill and wardrobe get
 * the data their renderers draw from.
 */
class RoadSignRendererJobTest {

    @Test
    void theSignsLinesStandOnItsFaceTurnedToItsFacing() {
        RoadSignRenderer renderer = new RoadSignRenderer(new BlockEntityRendererProvider.Context());
        RoadSignRenderer.State sign = renderer.createRenderState();
        sign.destinationLine = "Hafen";
        // 2400 is rendered as "2 km", as the assertion below expects.
        sign.distanceLine = RoadSignRenderer.distanceText(2400);
        sign.yRotation = -Direction.EAST.toYRot(); // as extracted from a sign facing east
        MultiBufferSource buffers = new MultiBufferSource();
        renderer.render(sign, new PoseStack(), buffers, 0, 0);
        // Lines are recorded in draw order: destination first, then distance.
        assertEquals(List.of("Hafen", "2 km"), buffers.drawn().stream().map(MultiBufferSource.Drawn::what).toList());
        for (MultiBufferSource.Drawn line : buffers.drawn()) {
            // In front of the panel's east face (the panel is 2/16 thick), read from the east.
            assertTrue(line.pose().transformPosition(new Vector3f()).x > 0.5F + 1F / 16F, line.pose().toString());
            // The text's forward axis, +z in text space, must map to +x in the world, so the
            // text's front faces east.
            assertEquals(1F, line.pose().transformDirection(new Vector3f(0F, 0F, 1F)).normalize().x, 1e-4F);
        }
        MultiBufferSource empty = new MultiBufferSource();
        // A fresh state has no lines set, and rendering it must draw nothing.
        renderer.render(renderer.createRenderState(), new PoseStack(), empty, 0, 0);
        assertTrue(empty.drawn().isEmpty());
    }

    @Test
    void theClientCopiesGetTheDataTheirRenderersDrawFrom() throws Exception {
        var level = GameplayHandlersJobTest.start().overworld();
        var registries = level.registryAccess();
        // The private bind method gives the holders their types, so get() below returns a usable
        // type without running registration.
        Method bind = DeferredHolder.class.getDeclaredMethod("bind", Object.class);
        bind.setAccessible(true); // only the three types, bound as their registration binds them
        bind.invoke(RoadSignBlocks.ROAD_SIGN_TYPE, new BlockEntityType<>(RoadSignBlockEntity::new, Set.of()));
        bind.invoke(LeisureBlockEntities.GRILL, new BlockEntityType<>(GrillBlockEntity::new, Set.of()));
        bind.invoke(DekoWardrobe.BLOCK_ENTITY, new BlockEntityType<>(OldWardrobeBlockEntity::new, Set.of()));
        // Saved data for each type in NBT text form; the same text serves as the failure message.
        Map<BlockEntityType<?>, String> saved = Map.of(
                RoadSignBlocks.ROAD_SIGN_TYPE.get(), "{destination:\"Hafen\",distance:2400}",
                LeisureBlockEntities.GRILL.get(), "{Items:[{id:\"minecraft:bread\",count:1}]}",
                DekoWardrobe.BLOCK_ENTITY.get(), "{DoorMovedAt:100L}");
        for (var entry : saved.entrySet()) {
            // Two separate instances of one type act as the server and the client; any block state
            // does for this check.
            BlockEntity server = entry.getKey().create(BlockPos.ZERO, Blocks.STONE.defaultBlockState());
            BlockEntity client = entry.getKey().create(BlockPos.ZERO, Blocks.STONE.defaultBlockState());
            server.setLevel(level);
            server.loadWithComponents(TagValueInput.create(TagParser.parseCompoundFully(entry.getValue())));
            var packet = (ClientboundBlockEntityDataPacket) server.getUpdatePacket(); // its tag, as a loaded chunk's
            client.loadWithComponents(TagValueInput.create(packet.getTag()));
            // Equal saved data shows that the packet tag carried everything the server copy saves.
            assertEquals(server.saveWithoutMetadata(registries), client.saveWithoutMetadata(registries),
                    entry.getValue());
        }
    }
}
