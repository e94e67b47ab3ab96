// Stand-in for the game's class (see README: stubs/): the client's connection to a server; present only while one
// is open.
package net.minecraft.client.multiplayer;

public class ClientPacketListener {
}
