// Stand-in for Minecraft 1.21.1's net.minecraft.server.level.ServerPlayerGameMode (Mojang names): block breaking.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;

public class ServerPlayerGameMode {
    protected final ServerPlayer player;
    private GameType gameModeForPlayer = GameType.SURVIVAL;
    private boolean isDestroyingBlock;
    private BlockPos destroyPos = BlockPos.ZERO;
    private int destroyProgressStart;
    private boolean hasDelayedDestroy;
    private BlockPos delayedDestroyPos = BlockPos.ZERO;
    private int delayedTickStart;
    private int gameTicks;

    public ServerPlayerGameMode(ServerPlayer player) { this.player = player; }

    public GameType getGameModeForPlayer() { return gameModeForPlayer; }
    public void changeGameModeForPlayer(GameType type) { gameModeForPlayer = type; }

    public void tick() {
        gameTicks++;
        if (hasDelayedDestroy) {
            BlockState state = player.serverLevel().getBlockState(delayedDestroyPos);
            if (state.isAir()) hasDelayedDestroy = false;
            else if (state.getDestroyProgress(player, player.serverLevel(), delayedDestroyPos) * (gameTicks - delayedTickStart + 1) >= 1) {
                hasDelayedDestroy = false;
                destroyBlock(delayedDestroyPos);
            }
        }
    }

    /**
     * Ignores face, maxBuildHeight and sequence, and sends no acknowledgement. It also makes no
     * reach, height or adventure-mode checks, where the game checks each before acting and
     * acknowledges the sequence.
     */
    public void handleBlockBreakAction(BlockPos pos, ServerboundPlayerActionPacket.Action action, Direction face, int maxBuildHeight, int sequence) {
        var level = player.serverLevel();
        BlockState state = level.getBlockState(pos);
        switch (action) {
            case START_DESTROY_BLOCK -> {
                destroyProgressStart = gameTicks;
                if (!state.isAir() && (gameModeForPlayer == GameType.CREATIVE || state.getDestroyProgress(player, level, pos) >= 1)) destroyBlock(pos);
                else { isDestroyingBlock = true; destroyPos = pos.immutable(); }
            }
            case STOP_DESTROY_BLOCK -> {
                if (pos.equals(destroyPos)) {
                    float progress = state.getDestroyProgress(player, level, pos) * (gameTicks - destroyProgressStart + 1);
                    isDestroyingBlock = false;
                    if (progress >= 0.7f) destroyBlock(pos);
                    else if (!hasDelayedDestroy) { hasDelayedDestroy = true; delayedDestroyPos = pos.immutable(); delayedTickStart = destroyProgressStart; }
                }
            }
            case ABORT_DESTROY_BLOCK -> isDestroyingBlock = false;
            default -> {}
        }
    }

    /** Posts the break event and, unless it is cancelled, breaks the block with its drops. */
    public boolean destroyBlock(BlockPos pos) {
        var level = player.serverLevel();
        BlockEvent.BreakEvent event = new BlockEvent.BreakEvent(level, pos, level.getBlockState(pos), player);
        NeoForge.EVENT_BUS.post(event);
        // Drops come whenever the mode is not creative, with no check for the right harvesting
        // tool and no tool wear, unlike the game.
        return !event.isCanceled() && level.destroyBlock(pos, gameModeForPlayer != GameType.CREATIVE);
    }

    public enum GameType { SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR }
}
