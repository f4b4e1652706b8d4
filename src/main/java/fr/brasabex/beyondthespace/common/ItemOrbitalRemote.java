/*
 * A single-stack item that only senders passing the permission-level-2 check for "bts" can use. It
 * keeps the chosen attack as an int "BtsAttack" in the stack's NBT and falls back to RAILGUN when
 * that tag is missing or holds an unknown wire id. On right-click, the client prepares its
 * presentation unless the player is sneaking. The server either asks `LaunchController` to select
 * the attack after the stored one (when sneaking) or fires an aimed launch.
 */
package fr.brasabex.beyondthespace.common;

import fr.brasabex.beyondthespace.api.AttackId;
import fr.brasabex.beyondthespace.api.SelectionRequest;
import fr.brasabex.beyondthespace.api.SpaceServices;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.ActionResult;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumHand;
import net.minecraft.util.text.TextComponentString;
import net.minecraft.world.World;

public final class ItemOrbitalRemote extends Item {
    public ItemOrbitalRemote() {
        setRegistryName("beyondthespace", "orbital_remote");
        func_77655_b("beyondthespace.orbital_remote");
        func_77637_a(SpaceRegistry.TAB);
        func_77625_d(1);
    }

    public static boolean authorized(EntityPlayer player) {
        return player.func_70003_b(2, "bts");
    }

    public static AttackId selected(ItemStack stack) {
        // Type 3 is the NBT int tag, so a tag of another type is treated as absent.
        if (stack.func_77942_o() && stack.func_77978_p().func_150297_b("BtsAttack", 3)) {
            try {
                return AttackId.fromWireId(stack.func_77978_p().func_74762_e("BtsAttack"));
            } catch (IllegalArgumentException ignored) {
                // An unknown id, for example one not in `AttackId`, falls back to RAILGUN instead
                // of failing.
                return AttackId.RAILGUN;
            }
        }
        return AttackId.RAILGUN;
    }

    public static void select(ItemStack stack, AttackId attack) {
        // Creates the compound on first use so the int can be written.
        if (!stack.func_77942_o()) stack.func_77982_d(new NBTTagCompound());
        stack.func_77978_p().func_74768_a("BtsAttack", attack.getWireId());
    }

    @Override public boolean shouldCauseReequipAnimation(ItemStack oldStack, ItemStack newStack, boolean slotChanged) {
        // Replays the re-equip animation only on a slot or item change, so an NBT-only change such
        // as a new selection does not trigger it.
        return slotChanged || oldStack.func_77973_b() != newStack.func_77973_b();
    }

    @Override public ActionResult<ItemStack> func_77659_a(World world, EntityPlayer player, EnumHand hand) {
        ItemStack stack = player.func_184586_b(hand);
        if (!authorized(player)) {
            if (!world.field_72995_K) {
                // The action-bar refusal is sent only on the server, so the player sees it once.
                player.func_146105_b(new TextComponentString("Beyond The Space is restricted to operators."), true);
            }
            return new ActionResult<ItemStack>(EnumActionResult.FAIL, stack);
        }
        if (world.field_72995_K) {
            // Sneaking on the client skips the presentation, matching the server treating a
            // sneak-use as a selection change.
            if (!player.func_70093_af()) {
                SpaceServices.client().preparePresentation();
            }
            return new ActionResult<ItemStack>(EnumActionResult.SUCCESS, stack);
        }
        if (player instanceof EntityPlayerMP) {
            if (player.func_70093_af()) {
                LaunchController.INSTANCE.select((EntityPlayerMP) player,
                        new SelectionRequest(selected(stack).next()));
            } else {
                LaunchController.INSTANCE.launchAimed((EntityPlayerMP) player);
            }
        }
        return new ActionResult<ItemStack>(EnumActionResult.SUCCESS, stack);
    }
}
