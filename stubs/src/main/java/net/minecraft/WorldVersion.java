// Stand-in for the game's interface (see README: stubs/): the game version's name and data version.
package net.minecraft;

public interface WorldVersion {
    String name();

    DataVersion dataVersion();

    record DataVersion(int version, String series) {
    }

    record Simple(String name, DataVersion dataVersion) implements WorldVersion {
    }
}
