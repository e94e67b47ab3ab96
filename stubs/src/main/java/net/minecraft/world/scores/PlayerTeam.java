// Stand-in for the game's class (see README: stubs/): a scoreboard team (teams are not modelled, so no
// entity is on one).
package net.minecraft.world.scores;

public class PlayerTeam {
}
