// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.LivingEntity (SRG names): hands and self-propelled movement.
package net.minecraft.world.entity;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    private ItemStack mainHand = ItemStack.f_41583_, offHand = ItemStack.f_41583_;

    protected LivingEntity(Level level) { super(level); width = 0.6F; height = 1.8F; eyeHeight = 1.62F; }

    public ItemStack m_21205_() { return mainHand; }
    public void m_21008_(InteractionHand hand, ItemStack stack) { if (hand == InteractionHand.MAIN_HAND) mainHand = stack; else offHand = stack; }

    @Override public void m_8119_() {
        super.m_8119_();
        // Moves by the motion alone, with no gravity or friction, unlike Minecraft, whose tick
        // runs aiStep and travel.
        if (m_20184_().m_82556_() > 0) m_6478_(MoverType.SELF, m_20184_());
    }
}
