/*
 * Inspects ASM ClassNode trees and throws IllegalStateException when a class differs from an
 * expected shape. The checks cover its name, superclass, interfaces and a single method with a
 * given name, descriptor and access flags. For the feature placer they also cover two fields and
 * the Feature.place calls inside its place method. requireNaturalCityMaskAbi always checks its
 * node, while requireFeaturePlacerIfTarget returns at once for any other binary name, so it can be
 * called for every class. Neither method changes the node.
 */
package de.calsator.world.port263;

import java.util.List;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

/** Checks the class shapes that B7's native 26.3 placement hooks rely on. */
public final class OwnedPlacementAbi263 {
    public static void requireNaturalCityMaskAbi(final ClassNode node) {
        final String name = "com/ixnovik/cities/natural/materialization/NaturalCityMaskPlacement";
        // The class must extend Object directly and implement exactly one interface,
        // PlacementFilter.
        if (node == null
                || !name.equals(node.name)
                || !"java/lang/Object".equals(node.superName)
                || !node.interfaces.equals(List.of("net/minecraft/world/level/levelgen/placement/PlacementFilter"))) {
            throw new IllegalStateException("Owned native26.3 natural-city placement target identity changed");
        }
        final String descriptor = "(Lnet/minecraft/world/level/levelgen/placement/PlacementContext;"
                + "Lnet/minecraft/util/RandomSource;Lnet/minecraft/core/BlockPos;)Z";
        final List<MethodNode> methods = node.methods.stream()
                .filter(method -> method.name.equals("shouldPlace") && method.desc.equals(descriptor))
                .toList();
        // The mask covers public, private, protected, static, native and abstract, so the method
        // must be public and none of the others; a public static method gives 0x0009 and throws,
        // while final or synchronized are ignored.
        if (methods.size() != 1
                || (methods.getFirst().access & 0x050f) != Opcodes.ACC_PUBLIC) {
            throw new IllegalStateException("Owned native26.3 natural-city placement method shape changed");
        }
    }

    public static void requireFeaturePlacerIfTarget(final String targetBinaryName, final ClassNode node) {
        // The name is compared in dotted form here, then as an internal slash form against
        // node.name below.
        if (!"net.minecraft.world.level.levelgen.placement.FeaturePlacer".equals(targetBinaryName)) {
            return;
        }
        if (node == null
                || !targetBinaryName.replace('.', '/').equals(node.name)
                || !"java/lang/Object".equals(node.superName)
                || !node.interfaces.isEmpty()) {
            throw new IllegalStateException("Native26.3 feature dispatcher identity changed");
        }
        final String placeDescriptor = "(Lnet/minecraft/world/level/levelgen/placement/PlacedFeature;"
                + "Lnet/minecraft/util/RandomSource;Lnet/minecraft/core/BlockPos;Z)Z";
        final List<MethodNode> placeMethods = node.methods.stream()
                .filter(method -> method.name.equals("place") && method.desc.equals(placeDescriptor))
                .toList();
        // Same mask as above, but the method must be private and neither static, native nor
        // abstract.
        if (placeMethods.size() != 1
                || (placeMethods.getFirst().access & 0x050f) != Opcodes.ACC_PRIVATE) {
            throw new IllegalStateException("Native26.3 feature dispatcher method shape changed");
        }
        for (final FieldSpec field : List.<FieldSpec>of(
                new FieldSpec("level", "Lnet/minecraft/world/level/WorldGenLevel;"),
                new FieldSpec("generator", "Lnet/minecraft/world/level/chunk/ChunkGenerator;"))) {
            final List<FieldNode> fields = node.fields.stream()
                    .filter(candidate -> candidate.name.equals(field.name)
                            && candidate.desc.equals(field.descriptor))
                    .toList();
            // The mask covers the three visibility bits, static and final; each field must occur
            // once as private final, so a private static final field gives 0x001a instead of
            // 0x0012 and throws.
            if (fields.size() != 1
                    || (fields.getFirst().access & 0x001f) != (Opcodes.ACC_FINAL | Opcodes.ACC_PRIVATE)) {
                throw new IllegalStateException("Native26.3 feature dispatcher field changed: " + field.name);
            }
        }
        final String featureCallDescriptor = "(Lnet/minecraft/world/level/WorldGenLevel;"
                + "Lnet/minecraft/world/level/chunk/ChunkGenerator;"
                + "Lnet/minecraft/util/RandomSource;Lnet/minecraft/core/BlockPos;)Z";
        int callCount = 0;
        // Every instruction is scanned, but only calls to Feature.place are counted; other calls
        // are skipped.
        for (final AbstractInsnNode instruction : placeMethods.getFirst().instructions) {
            if (!(instruction instanceof final MethodInsnNode call)
                    || !call.owner.equals("net/minecraft/world/level/levelgen/feature/Feature")
                    || !call.name.equals("place")) {
                continue;
            }
            // Every counted call must use this descriptor and be an interface invocation with the
            // interface flag set.
            if (!call.desc.equals(featureCallDescriptor)
                    || call.getOpcode() != Opcodes.INVOKEINTERFACE
                    || !call.itf) {
                throw new IllegalStateException("Native26.3 feature call descriptor/kind changed");
            }
            callCount++;
        }
        // Exactly two matching calls must exist; none, one or three all throw.
        if (callCount != 2) {
            throw new IllegalStateException("Native26.3 feature dispatcher expected exactly two scoped calls, found "
                    + callCount);
        }
    }

    /**
     * Pairs a field name with its JVM type descriptor for the field checks.
     */
    private record FieldSpec(String name, String descriptor) {
    }

    private OwnedPlacementAbi263() {
    }
}
