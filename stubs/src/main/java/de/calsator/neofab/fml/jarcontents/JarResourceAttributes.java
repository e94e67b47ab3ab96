// Stand-in for the mod loader (see README: stubs/): the size and time of one file in a mod file.
package de.calsator.neofab.fml.jarcontents;

import java.nio.file.attribute.FileTime;

public record JarResourceAttributes(FileTime lastModified, long size) {
}
