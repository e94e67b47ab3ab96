// Stand-in for the mod loader (see README: stubs/): the game and loader versions.
package de.calsator.neofab.fml.loading;

public record VersionInfo(String neoForgeVersion, String mcVersion, String neoFormVersion) {
}
