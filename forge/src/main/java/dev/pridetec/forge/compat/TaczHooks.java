package dev.pridetec.forge.compat;

/** Marker implemented by TaCZ bullet entities that received this mod's hooks. */
public interface TaczHooks {}
