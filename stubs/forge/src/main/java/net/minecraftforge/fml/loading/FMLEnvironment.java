// Stand-in for Forge 47's net.minecraftforge.fml.loading.FMLEnvironment: the running distribution, set by the loader (client unless told otherwise).
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public final class FMLEnvironment {
    public static Dist dist = Dist.valueOf(System.getProperty("forge.dist", "CLIENT"));
    public static final boolean production = true;
    private FMLEnvironment() {}
}
