// Stand-in for Minecraft 1.20.1's net.minecraft.server.level.ServerPlayerGameMode (SRG names): a player's block breaking.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.BlockEvent;

public class ServerPlayerGameMode {
    protected final ServerPlayer f_9244_;
    private boolean f_9249_, f_9252_;
    private BlockPos f_9250_ = BlockPos.f_121853_;
    private int destroyStart;

    public ServerPlayerGameMode(ServerPlayer player) { f_9244_ = player; }

    /** handleBlockBreakAction: start, abort or finish breaking a block. */
    public void m_214168_(BlockPos pos, ServerboundPlayerActionPacket.Action action, Direction face, int maxY, int sequence) {
        ServerLevel level = f_9244_.m_284548_();
        // Uses level game time, where Minecraft counts the game mode's own ticks.
        int now = (int) level.m_46467_();
        switch (action) {
            case START_DESTROY_BLOCK -> {
                BlockState state = level.m_8055_(pos);
                if (!state.m_60795_() && state.m_60625_(f_9244_, level, pos) >= 1.0F) { m_9280_(pos); return; }
                f_9249_ = true;
                f_9250_ = pos.m_7949_();
                destroyStart = now;
            }
            case STOP_DESTROY_BLOCK -> {
                if (f_9249_ && pos.equals(f_9250_)) {
                    BlockState state = level.m_8055_(pos);
                    if (state.m_60625_(f_9244_, level, pos) * (now - destroyStart + 1) >= 0.7F) { f_9249_ = false; m_9280_(pos); }
                    else { f_9249_ = false; f_9252_ = true; }
                }
            }
            case ABORT_DESTROY_BLOCK -> f_9249_ = false;
            default -> { }
        }
    }

    /** destroyBlock: posts the break event and breaks the block unless it is cancelled. */
    public boolean m_9280_(BlockPos pos) {
        ServerLevel level = f_9244_.m_284548_();
        var event = new BlockEvent.BreakEvent(level, pos, level.m_8055_(pos), f_9244_);
        if (MinecraftForge.EVENT_BUS.post(event)) return false;
        f_9252_ = false;
        return level.m_46961_(pos, true);
    }
}
