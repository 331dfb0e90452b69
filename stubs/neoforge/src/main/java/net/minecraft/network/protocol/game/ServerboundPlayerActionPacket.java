// Stand-in for Minecraft 1.21.1's net.minecraft.network.protocol.game.ServerboundPlayerActionPacket (Mojang names).
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public record ServerboundPlayerActionPacket(Action action, BlockPos pos, Direction direction, int sequence) {
    public Action getAction() { return action; }
    public BlockPos getPos() { return pos; }

    public enum Action { START_DESTROY_BLOCK, ABORT_DESTROY_BLOCK, STOP_DESTROY_BLOCK, DROP_ALL_ITEMS, DROP_ITEM, RELEASE_USE_ITEM, SWAP_ITEM_WITH_OFFHAND }
}
