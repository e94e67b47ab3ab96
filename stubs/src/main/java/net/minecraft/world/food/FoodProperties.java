// Stand-in for the game's record (see README: stubs/): how much a food item feeds.
package net.minecraft.world.food;

public record FoodProperties(int nutrition, float saturation, boolean canAlwaysEat) {
}
