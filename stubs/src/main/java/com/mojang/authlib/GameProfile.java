// Stand-in for Mojang's authlib (not served by any registry; see README: stubs/): a player's account id and name.
package com.mojang.authlib;

import java.util.UUID;

public record GameProfile(UUID id, String name) {
}
