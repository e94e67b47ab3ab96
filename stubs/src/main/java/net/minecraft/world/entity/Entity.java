// Stand-in for the game's class (see README: stubs/): something in a level with an id, a position,
// a box and tags. Physics, syncing and ticking are not modelled.
package net.minecraft.world.entity;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();
    /** The most tags one entity carries, as in the game. */
    public static final int MAX_ENTITY_TAG_COUNT = 1024;

    private final EntityType<?> type;
    private Level level;
    private final int id = NEXT_ID.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    private final Set<String> tags = new HashSet<>();
    private double x;
    private double y;
    private double z;
    private float yRot;
    private float xRot;
    private Vec3 deltaMovement = Vec3.ZERO;
    private AABB bb;
    private RemovalReason removalReason;
    private Component customName;
    private boolean invulnerable;
    public int tickCount;
    public double yo;
    private final java.util.List<Entity> passengers = new java.util.ArrayList<>();
    private Entity vehicle;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        setPos(0.0D, 0.0D, 0.0D);
    }

    /** Defines the values this entity syncs to clients. */
    protected abstract void defineSynchedData(SynchedEntityData.Builder builder);

    /** Reads this entity's own saved values. */
    protected abstract void readAdditionalSaveData(ValueInput input);

    /** Writes this entity's own values to save. */
    protected abstract void addAdditionalSaveData(ValueOutput output);

    public Level level() {
        return level;
    }

    public int getId() {
        return id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public String getStringUUID() {
        return uuid.toString();
    }

    /** One game tick of this entity (the level calls it); a plain entity only counts its age. */
    public void tick() {
        tickCount++;
    }

    // ---- tags ----

    public Set<String> entityTags() {
        return tags;
    }

    public boolean addTag(String tag) {
        return tags.size() < MAX_ENTITY_TAG_COUNT && tags.add(tag);
    }

    public boolean removeTag(String tag) {
        return tags.remove(tag);
    }

    // ---- position and movement ----

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public Vec3 position() {
        return new Vec3(x, y, z);
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(x, y, z);
    }

    public void setPos(double x, double y, double z) {
        this.yo = this.y;
        this.x = x;
        this.y = y;
        this.z = z;
        float halfWidth = type == null ? 0.0F : type.getWidth() / 2.0F;
        float height = type == null ? 0.0F : type.getHeight();
        this.bb = new AABB(x - halfWidth, y, z - halfWidth, x + halfWidth, y + height, z + halfWidth);
    }

    /** Places the entity and turns it to the given rotation. */
    public void snapTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
    }

    public void absSnapTo(double x, double y, double z, float yRot, float xRot) {
        snapTo(x, y, z, yRot, xRot);
    }

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    public AABB getBoundingBox() {
        return bb;
    }

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 deltaMovement) {
        this.deltaMovement = deltaMovement;
    }

    public void setDeltaMovement(double dx, double dy, double dz) {
        setDeltaMovement(new Vec3(dx, dy, dz));
    }

    /** Moves by the offset; collisions are not computed. */
    public void move(MoverType type, Vec3 offset) {
        setPos(x + offset.x, y + offset.y, z + offset.z);
    }

    public Vec3 getEyePosition() {
        return new Vec3(x, y + (type == null ? 0.0F : type.getHeight() * 0.85F), z);
    }

    /** Unit vector the entity looks along, from its rotation. */
    public Vec3 getViewVector(float partialTick) {
        double pitch = Math.toRadians(xRot);
        double yaw = Math.toRadians(-yRot);
        double horizontal = Math.cos(pitch);
        return new Vec3(Math.sin(yaw) * horizontal, -Math.sin(pitch), Math.cos(yaw) * horizontal);
    }

    public Vec3 getLookAngle() {
        return getViewVector(1.0F);
    }

    /** A player uses this entity (right-click); a plain entity does nothing with it. */
    public net.minecraft.world.InteractionResult interact(net.minecraft.world.entity.player.Player player,
            net.minecraft.world.InteractionHand hand) {
        return net.minecraft.world.InteractionResult.PASS;
    }

    public boolean isPickable() {
        return false;
    }

    public double distanceToSqr(double ox, double oy, double oz) {
        double dx = x - ox, dy = y - oy, dz = z - oz;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distanceToSqr(Vec3 pos) {
        return distanceToSqr(pos.x, pos.y, pos.z);
    }

    public double distanceToSqr(Entity other) {
        return distanceToSqr(other.position());
    }

    // ---- life ----

    public boolean isAlive() {
        return !isRemoved();
    }

    public boolean isRemoved() {
        return removalReason != null;
    }

    public void remove(RemovalReason reason) {
        if (removalReason == null) removalReason = reason;
    }

    public void discard() {
        remove(RemovalReason.DISCARDED);
    }

    public abstract boolean hurtServer(ServerLevel level, DamageSource source, float amount);

    public boolean isInvulnerable() {
        return invulnerable;
    }

    public void setInvulnerable(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

    public void setPermanentlyInvulnerable(boolean invulnerable) {
        setInvulnerable(invulnerable);
    }

    public void resetFallDistance() {
    }

    /** Sneaking comes from a client's input, which is not modelled. */
    public boolean isShiftKeyDown() {
        return false;
    }

    public java.util.List<Entity> getPassengers() {
        return passengers;
    }

    /** Gets on the vehicle (off any other first); false if it is this entity or already ridden. */
    public boolean startRiding(Entity vehicle) {
        if (vehicle == this || vehicle == this.vehicle) return false;
        if (this.vehicle != null) this.vehicle.passengers.remove(this);
        this.vehicle = vehicle;
        vehicle.passengers.add(this);
        return true;
    }

    public boolean isPassenger() {
        return vehicle != null;
    }

    public net.minecraft.core.RegistryAccess registryAccess() {
        return level.registryAccess();
    }

    /** Scoreboard teams are not modelled: no entity is on a team. */
    public net.minecraft.world.scores.PlayerTeam getTeam() {
        return null;
    }

    /** Drops the stack at the entity's feet as an item entity added to the level. */
    public net.minecraft.world.entity.item.ItemEntity spawnAtLocation(ServerLevel level,
            net.minecraft.world.item.ItemStack stack) {
        if (stack.isEmpty()) return null;
        var entity = new net.minecraft.world.entity.item.ItemEntity(level, x, y, z, stack);
        level.addFreshEntity(entity);
        return entity;
    }

    /** Only players can be spectators. */
    public boolean isSpectator() {
        return false;
    }

    // ---- names ----

    public Component getCustomName() {
        return customName;
    }

    public void setCustomName(Component customName) {
        this.customName = customName;
    }

    public Component getName() {
        return customName != null ? customName : Component.translatable(type == null ? "entity.unknown" : type.getDescriptionId());
    }

    public Component getDisplayName() {
        return getName();
    }

    public enum RemovalReason {
        KILLED,
        DISCARDED,
        UNLOADED_TO_CHUNK,
        UNLOADED_WITH_PLAYER,
        CHANGED_DIMENSION
    }
}
