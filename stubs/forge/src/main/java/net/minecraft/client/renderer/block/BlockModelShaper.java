// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.block.BlockModelShaper (SRG names): the model id of a block state.
package net.minecraft.client.renderer.block;

import java.util.StringJoiner;

import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public class BlockModelShaper {
    /** stateToModelLocation: the block id with "name=value" pairs sorted by name. */
    public static ModelResourceLocation m_110895_(BlockState state) {
        StringJoiner variant = new StringJoiner(",");
        state.m_61147_().stream().sorted(java.util.Comparator.comparing((Property<?> p) -> p.m_61708_())).forEach(p -> variant.add(p.m_61708_() + "=" + value(state, p)));
        return new ModelResourceLocation(BuiltInRegistries.f_256975_.m_7981_(state.m_60734_()), variant.toString());
    }
    private static <T extends Comparable<T>> String value(BlockState state, Property<T> property) { return property.m_6940_(state.m_61143_(property)); }
}
