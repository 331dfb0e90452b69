// Stand-in for Minecraft 1.21.1's net.minecraft.client.ParticleStatus (Mojang names).
package net.minecraft.client;

public enum ParticleStatus { ALL, DECREASED, MINIMAL }
