// Stand-in for TaCZ's mod class: present when TaCZ is installed.
package com.tacz.guns;

import net.minecraftforge.fml.common.Mod;

@Mod(GunMod.MOD_ID)
public class GunMod {
    public static final String MOD_ID = "tacz";
}
