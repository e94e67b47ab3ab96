// Stand-in for the mod loader (see README: stubs/): marks events posted on a mod's own bus.
package de.calsator.neofab.fml.event;

public interface IModBusEvent {
}
