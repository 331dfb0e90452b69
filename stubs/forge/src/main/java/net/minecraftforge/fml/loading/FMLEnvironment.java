// Stand-in for Forge 47's net.minecraftforge.fml.loading.FMLEnvironment: the running distribution, the loader's side (-Dpridetec.side, client unless told otherwise).
package net.minecraftforge.fml.loading;

import dev.pridetec.stubs.loader.MixinAgent;

import net.minecraftforge.api.distmarker.Dist;

public final class FMLEnvironment {
    public static Dist dist = MixinAgent.isClient() ? Dist.CLIENT : Dist.DEDICATED_SERVER;
    public static final boolean production = true;
    private FMLEnvironment() {}
}
