// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.player.Player (SRG names) with Forge's reach.
package net.minecraft.world.entity.player;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class Player extends LivingEntity {
    public boolean mayBuild = true, spectator;
    public double blockReach = 4.5;

    protected Player(Level level) { super(level); }

    public boolean m_36326_() { return mayBuild && !spectator; }
    @Override public boolean m_5833_() { return spectator; }
    /** canHarmPlayer: players may hurt each other. */
    public boolean m_7099_(Player other) { return other != this; }
    public double getBlockReach() { return blockReach; }
    /** canReach: the block centre within reach plus padding of the eyes. */
    public boolean canReach(BlockPos pos, double padding) {
        double reach = getBlockReach() + padding;
        return m_146892_().m_82557_(Vec3.m_82512_(pos)) < reach * reach;
    }
}
