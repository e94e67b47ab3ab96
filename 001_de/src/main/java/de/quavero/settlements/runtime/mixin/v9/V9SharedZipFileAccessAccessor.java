/*
 * Exposes the backing File of FilePackResources.SharedZipFileAccess and invokes its private
 * getOrCreateZipFile. This lets callers reach the zip directly; the result may be null.
 */
package de.quavero.settlements.runtime.mixin.v9;

import java.io.File;
import java.util.zip.ZipFile;

import net.minecraft.server.packs.FilePackResources;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(FilePackResources.SharedZipFileAccess.class)
public interface V9SharedZipFileAccessAccessor {
    @Accessor("file")
    File dtcSettlements$v9File();

    @Invoker("getOrCreateZipFile")
    @Nullable
    ZipFile dtcSettlements$v9GetOrCreateZipFile();
}
