// Stand-in for Minecraft 1.20.1's net.minecraft.client.resources.model.ModelResourceLocation: a model id with its variant.
package net.minecraft.client.resources.model;

import net.minecraft.resources.ResourceLocation;

public class ModelResourceLocation extends ResourceLocation {
    private final String variant;
    /**
     * Keeps the variant's case as given, where Minecraft lowercases it.
     */
    public ModelResourceLocation(ResourceLocation id, String variant) { super(id.m_135827_(), id.m_135815_()); this.variant = variant; }
    @Override public boolean equals(Object o) { return o instanceof ModelResourceLocation m && super.equals(o) && m.variant.equals(variant); }
    @Override public int hashCode() { return 31 * super.hashCode() + variant.hashCode(); }
    @Override public String toString() { return super.toString() + "#" + variant; }
}
