// Stand-in for Minecraft 1.20.1's net.minecraft.world.phys.shapes.CollisionContext (SRG names).
package net.minecraft.world.phys.shapes;

import net.minecraft.world.entity.Entity;

public interface CollisionContext {
    static CollisionContext m_82749_(Entity entity) { return new EntityCollisionContext(entity); }
    /**
     * Not shared, unlike the game's singleton.
     */
    static CollisionContext m_82750_() { return new EntityCollisionContext(null); }
}
