// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.chunk.LevelChunk (SRG names): a chunk of a level, as a packet target.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

public class LevelChunk {
    private final Level level;
    private final ChunkPos pos;
    public LevelChunk(Level level, ChunkPos pos) { this.level = level; this.pos = pos; }
    public Level m_62953_() { return level; }
    public ChunkPos m_7697_() { return pos; }
}
