// Stand-in of the host (Minecraft 1.12.2): the plain living mob of the launcher's `spawn` (20 health).
package standin;

import net.minecraft.entity.EntityLiving;
import net.minecraft.world.World;

public class PlainMob extends EntityLiving {
    public PlainMob(World world) {
        super(world);
        func_70105_a(0.6F, 1.95F);
    }

    @Override public String getName() { return "Mob"; }
}
