/*
 * Keeps an alias journal in step with every MappedRegistry. After an alias is added, the pair is
 * forwarded to V9RegistryAliasJournalHooks. After clear, the registry's recorded aliases are
 * dropped there. The port method returns a snapshot built from the registry. All work is delegated
 * to the hooks class, which receives the registry instance itself.
 */
package de.quavero.settlements.runtime.mixin.v9;

import de.quavero.settlements.runtime.worldgen.v9.facts.V9RegistryAliasJournalHooks;
import de.quavero.settlements.runtime.worldgen.v9.facts.V9RegistryAliasJournalPort;

import net.minecraft.core.MappedRegistry;
import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = MappedRegistry.class, remap = false)
public abstract class V9BaseMappedRegistryAliasJournalMixin implements V9RegistryAliasJournalPort {
    /** Records each registry alias once it has been added. */
    @Inject(method = "addAlias",
            at = @At("RETURN"),
            remap = false)
    private void dtcSettlements$recordV9Alias(Identifier from,
                                              Identifier to,
                                              CallbackInfo callback) {
        // The cast through Object is needed because the mixin class is not a MappedRegistry at
        // compile time.
        V9RegistryAliasJournalHooks.afterAliasAdded((MappedRegistry<?>) (Object) this, from, to);
    }

    /** Clears the recorded aliases after the registry has been cleared. */
    @Inject(method = "clear",
            at = @At("RETURN"),
            remap = false)
    private void dtcSettlements$clearV9Aliases(boolean full,
                                               CallbackInfo callback) {
        // The full flag is not passed on, so partial and full clears drop the recorded aliases
        // alike.
        V9RegistryAliasJournalHooks.afterAliasesCleared((MappedRegistry<?>) (Object) this);
    }

    @Override
    public final V9RegistryAliasJournalHooks.Snapshot dtcSettlements$v9AliasJournalSnapshot() {
        return V9RegistryAliasJournalHooks.snapshotFromRegistry((MappedRegistry<?>) (Object) this);
    }
}
