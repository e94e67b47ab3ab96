// Stand-in for the game's class (see README: stubs/): the villager model; setupAnim puts arms and legs back into
// their rest pose. The trader-climb mixin poses them after it.
package net.minecraft.client.model.npc;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.VillagerRenderState;

public class VillagerModel {
    private final ModelPart arms;
    private final ModelPart rightLeg;
    private final ModelPart leftLeg;

    public VillagerModel(ModelPart root) {
        this.arms = root.getChild("arms");
        this.rightLeg = root.getChild("right_leg");
        this.leftLeg = root.getChild("left_leg");
    }

    /**
     * Only resets limbs; the game's also turns the head and swings the legs.
     */
    public void setupAnim(VillagerRenderState state) {
        arms.resetPose();
        rightLeg.resetPose();
        leftLeg.resetPose();
    }
}
