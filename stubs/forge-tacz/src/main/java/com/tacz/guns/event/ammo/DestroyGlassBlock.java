// Stand-in for TaCZ's com.tacz.guns.event.ammo.DestroyGlassBlock: a bullet breaks the glass it hits.
package com.tacz.guns.event.ammo;

import com.tacz.guns.api.event.server.AmmoHitBlockEvent;

import net.minecraft.world.level.block.GlassBlock;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "tacz")
public class DestroyGlassBlock {
    @SubscribeEvent
    public static void onAmmoHitBlock(AmmoHitBlockEvent event) {
        BlockState state = event.getState();
        boolean glass = state.m_60734_() instanceof GlassBlock || state.m_60734_() instanceof IronBarsBlock && state.getSoundType(event.getLevel(), event.getHitResult().m_82425_(), null) == SoundType.f_56744_;
        // Glass breaks here without any config check, while TaCZ breaks it only when its
        // destroy-glass option is on.
        if (glass && !event.getLevel().f_46443_) event.getLevel().m_46961_(event.getHitResult().m_82425_(), false);
    }
}
