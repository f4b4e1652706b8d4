// Stand-in of the host (Forge 14.23.5.2859): a living entity dies; cancel keeps it alive.
package net.minecraftforge.event.entity.living;

import net.minecraft.entity.EntityLivingBase;
import net.minecraft.util.DamageSource;

public class LivingDeathEvent extends LivingEvent {
    public LivingDeathEvent(EntityLivingBase entity, DamageSource source) { super(entity); }
}
