// Stand-in of the host (Minecraft 1.12.2): an entity with position, motion, box, riding and Forge's entity data.
package net.minecraft.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.command.ICommandSender;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagDouble;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.util.DamageSource;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.Vec3d;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.world.World;

public abstract class Entity implements ICommandSender {
    private static int nextEntityId;

    private int entityId = nextEntityId++;
    private UUID uniqueId = UUID.randomUUID();
    public World field_70170_p;
    public int field_71093_bK;
    public double field_70165_t, field_70163_u, field_70161_v;
    public double field_70169_q, field_70167_r, field_70166_s;
    public double field_70142_S, field_70137_T, field_70136_U;
    public double field_70159_w, field_70181_x, field_70179_y;
    public float field_70177_z, field_70125_A;
    public float field_70126_B, field_70127_C;
    public boolean field_70122_E;
    public boolean field_70133_I;
    public boolean field_70128_L;
    public float field_70130_N = 0.6F;
    public float field_70131_O = 1.8F;
    public float field_70143_R;
    public boolean field_70145_X;
    public int field_70172_ad;
    public int field_70176_ah, field_70162_ai, field_70164_aj;
    public int ticksExisted;
    /** Forge: a blocked entity is not updated by its world. */
    public boolean updateBlocked;
    private AxisAlignedBB boundingBox = new AxisAlignedBB(0, 0, 0, 0, 0, 0);
    private NBTTagCompound customEntityData;
    private boolean noGravity;
    private boolean sneaking;
    private Entity ridingEntity;
    private final List<Entity> passengers = new ArrayList<>();

    public Entity(World world) {
        field_70170_p = world;
        if (world != null) field_71093_bK = world.field_73011_w.getDimension();
        func_70107_b(0.0D, 0.0D, 0.0D);
        func_70088_a();
    }

    protected abstract void func_70088_a();

    protected abstract void func_70037_a(NBTTagCompound compound);

    protected abstract void func_70014_b(NBTTagCompound compound);

    /** "Name#id", the form every launcher line uses. */
    public String describe() { return getName() + "#" + entityId; }

    /**
     * Gives the class's simple name here; Minecraft gives the custom name or the translated
     * entity-type name.
     */
    @Override public String getName() { return getClass().getSimpleName(); }

    public int func_145782_y() { return entityId; }
    /** The client gives its copy of an entity the server's id. */
    public void func_145769_d(int id) { entityId = id; }
    public UUID func_110124_au() { return uniqueId; }
    public void setUniqueId(UUID id) { uniqueId = id; }

    /** Forge: free-form data kept with the entity. */
    public NBTTagCompound getEntityData() {
        if (customEntityData == null) customEntityData = new NBTTagCompound();
        return customEntityData;
    }

    /**
     * Always rebuilds the box centred on the position; Minecraft's setSize does nothing for an
     * unchanged size and, when growing, keeps the box's minimum corner.
     */
    public void func_70105_a(float width, float height) {
        field_70130_N = width;
        field_70131_O = height;
        func_70107_b(field_70165_t, field_70163_u, field_70161_v);
    }

    public void func_70107_b(double x, double y, double z) {
        field_70165_t = x; field_70163_u = y; field_70161_v = z;
        double w = field_70130_N / 2.0D;
        boundingBox = new AxisAlignedBB(x - w, y, z - w, x + w, y + field_70131_O, z + w);
    }

    public void setLocationAndAngles(double x, double y, double z, float yaw, float pitch) {
        field_70169_q = field_70142_S = x; field_70167_r = field_70137_T = y; field_70166_s = field_70136_U = z;
        field_70126_B = field_70177_z = yaw; field_70127_C = field_70125_A = pitch;
        func_70107_b(x, y, z);
    }

    public void func_70634_a(double x, double y, double z) {
        setLocationAndAngles(x, y, z, field_70177_z, field_70125_A);
    }

    public AxisAlignedBB func_174813_aQ() { return boundingBox; }
    public void func_174826_a(AxisAlignedBB box) { boundingBox = box; }

    public boolean func_70089_S() { return !field_70128_L; }
    public void setDead() { field_70128_L = true; }

    public boolean func_189652_ae() { return noGravity; }
    public void func_189654_d(boolean value) { noGravity = value; }
    public boolean func_70093_af() { return sneaking; }
    public void setSneaking(boolean value) { sneaking = value; }
    /**
     * Always false in this stub; Minecraft checks the water blocks around the box.
     */
    public boolean func_70090_H() { return false; }
    public boolean shouldRenderInPass(int pass) { return pass == 0; }

    public float func_70047_e() { return field_70131_O * 0.85F; }

    /**
     * partialTicks is ignored here and in the look vector below; Minecraft interpolates from the
     * previous position and angles when it is not 1.
     */
    public Vec3d func_174824_e(float partialTicks) {
        return new Vec3d(field_70165_t, field_70163_u + func_70047_e(), field_70161_v);
    }

    public Vec3d func_70676_i(float partialTicks) {
        double yaw = Math.toRadians(field_70177_z), pitch = Math.toRadians(field_70125_A);
        return new Vec3d(-Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }

    public double func_70092_e(double x, double y, double z) {
        double dx = field_70165_t - x, dy = field_70163_u - y, dz = field_70161_v - z;
        return dx * dx + dy * dy + dz * dz;
    }
    public double func_70068_e(Entity other) { return func_70092_e(other.field_70165_t, other.field_70163_u, other.field_70161_v); }
    public double func_174818_b(BlockPos pos) { return func_70092_e(pos.func_177958_n(), pos.func_177956_o(), pos.func_177952_p()); }

    public void func_70024_g(double x, double y, double z) {
        field_70159_w += x; field_70181_x += y; field_70179_y += z;
    }

    /** Entities other than living ones take no damage. */
    public boolean func_70097_a(DamageSource source, float amount) { return false; }

    // Riding.
    public boolean func_184205_a(Entity mount, boolean force) {
        // Only mounting itself or its own rider is refused; Minecraft also asks the mount whether
        // it can take a passenger, and Forge posts a mount event.
        if (mount == this || mount.ridingEntity == this) return false;
        if (ridingEntity != null) func_184210_p();
        ridingEntity = mount;
        mount.passengers.add(this);
        return true;
    }
    public void func_184210_p() {
        if (ridingEntity != null) {
            ridingEntity.passengers.remove(this);
            ridingEntity = null;
        }
    }
    public Entity func_184187_bx() { return ridingEntity; }
    public List<Entity> func_184188_bt() { return new ArrayList<>(passengers); }
    public boolean func_184218_aH() { return ridingEntity != null; }
    public boolean func_184215_y(Entity other) {
        // Checks direct links only; Minecraft searches the whole stack of passengers.
        return ridingEntity == other || passengers.contains(other) || other.ridingEntity == this;
    }

    /** One game tick. The plain entity only keeps its previous position. */
    public void func_70071_h_() {
        onEntityUpdate();
    }

    protected void onEntityUpdate() {
        field_70169_q = field_70165_t; field_70167_r = field_70163_u; field_70166_s = field_70161_v;
        field_70126_B = field_70177_z; field_70127_C = field_70125_A;
        ticksExisted++;
        // The rider sits at the mount's height times 0.75 without its own Y offset, which
        // Minecraft adds.
        if (ridingEntity != null) {
            if (!ridingEntity.func_70089_S()) func_184210_p();
            else func_70107_b(ridingEntity.field_70165_t, ridingEntity.field_70163_u + ridingEntity.field_70131_O * 0.75D, ridingEntity.field_70161_v);
        }
    }

    /** Moves by the given lengths, clipped against the terrain in the order Y, X, Z; lands and counts fall distance. */
    public void move(double x, double y, double z) {
        // No step-up, ledge stop while sneaking or web slowdown, all of which Minecraft's move
        // has.
        if (field_70145_X) {
            boundingBox = boundingBox.func_72317_d(x, y, z);
            fromBox();
            return;
        }
        double wantX = x, wantY = y, wantZ = z;
        AxisAlignedBB box = boundingBox;
        List<AxisAlignedBB> collisions = field_70170_p.func_184144_a(this, box.func_72321_a(x, y, z));
        for (AxisAlignedBB c : collisions) y = c.func_72323_b(box, y);
        box = box.func_72317_d(0.0D, y, 0.0D);
        for (AxisAlignedBB c : collisions) x = c.func_72316_a(box, x);
        box = box.func_72317_d(x, 0.0D, 0.0D);
        for (AxisAlignedBB c : collisions) z = c.func_72322_c(box, z);
        boundingBox = box.func_72317_d(0.0D, 0.0D, z);
        fromBox();
        field_70122_E = wantY != y && wantY < 0.0D;
        if (wantX != x) field_70159_w = 0.0D;
        if (wantY != y) field_70181_x = 0.0D;
        if (wantZ != z) field_70179_y = 0.0D;
        if (field_70122_E) {
            if (field_70143_R > 0.0F) fall(field_70143_R, 1.0F);
            field_70143_R = 0.0F;
        } else if (y < 0.0D) {
            field_70143_R -= (float) y;
        }
    }

    private void fromBox() {
        field_70165_t = (boundingBox.field_72340_a + boundingBox.field_72336_d) / 2.0D;
        field_70163_u = boundingBox.field_72338_b;
        field_70161_v = (boundingBox.field_72339_c + boundingBox.field_72334_f) / 2.0D;
    }

    /** Landing after a fall of the given distance; plain entities take no damage. */
    public void fall(float distance, float damageMultiplier) {}

    /** Chunk column and section (0..15) the entity is in. */
    public void updateChunkCoords() {
        field_70176_ah = MathHelper.func_76128_c(field_70165_t) >> 4;
        field_70162_ai = MathHelper.func_76125_a(MathHelper.func_76128_c(field_70163_u) >> 4, 0, 15);
        field_70164_aj = MathHelper.func_76128_c(field_70161_v) >> 4;
    }

    /** Saves the entity as a chunk or player file would. */
    public NBTTagCompound writeToNBT(NBTTagCompound tag) {
        tag.func_74782_a("Pos", doubles(field_70165_t, field_70163_u, field_70161_v));
        tag.func_74782_a("Motion", doubles(field_70159_w, field_70181_x, field_70179_y));
        // Minecraft saves yaw and pitch as one "Rotation" list and writes more keys, such as fire,
        // air and passengers.
        tag.func_74776_a("Yaw", field_70177_z);
        tag.func_74776_a("Pitch", field_70125_A);
        tag.func_74776_a("FallDistance", field_70143_R);
        tag.func_74757_a("OnGround", field_70122_E);
        tag.func_74768_a("Dimension", field_71093_bK);
        tag.func_74757_a("NoGravity", noGravity);
        tag.func_186854_a("UUID", uniqueId);
        tag.func_74757_a("UpdateBlocked", updateBlocked);
        if (customEntityData != null) tag.func_74782_a("ForgeData", customEntityData.copy());
        func_70014_b(tag);
        return tag;
    }

    public void readFromNBT(NBTTagCompound tag) {
        NBTTagList pos = tag.func_150295_c("Pos", 6), motion = tag.func_150295_c("Motion", 6);
        // Motion is read as is; Minecraft zeroes any component above 10 in size.
        field_70159_w = motion.getDoubleAt(0); field_70181_x = motion.getDoubleAt(1); field_70179_y = motion.getDoubleAt(2);
        setLocationAndAngles(pos.getDoubleAt(0), pos.getDoubleAt(1), pos.getDoubleAt(2), tag.func_74760_g("Yaw"), tag.func_74760_g("Pitch"));
        field_70143_R = tag.func_74760_g("FallDistance");
        field_70122_E = tag.func_74767_n("OnGround");
        field_71093_bK = tag.func_74762_e("Dimension");
        noGravity = tag.func_74767_n("NoGravity");
        if (tag.func_186855_b("UUID")) uniqueId = tag.func_186857_a("UUID");
        updateBlocked = tag.func_74767_n("UpdateBlocked");
        customEntityData = tag.func_150297_b("ForgeData", 10) ? tag.func_74775_l("ForgeData").copy() : null;
        func_70037_a(tag);
    }

    private static NBTTagList doubles(double... values) {
        NBTTagList list = new NBTTagList();
        for (double v : values) list.func_74742_a(new NBTTagDouble(v));
        return list;
    }

    // Command sender: plain entities hear nothing and may run nothing.
    @Override public void func_145747_a(ITextComponent message) {}
    @Override public boolean func_70003_b(int permissionLevel, String commandName) { return false; }
    @Override public World func_130014_f_() { return field_70170_p; }

    @Override public String toString() {
        return String.format("%s at %.2f %.2f %.2f", describe(), field_70165_t, field_70163_u, field_70161_v);
    }
}
