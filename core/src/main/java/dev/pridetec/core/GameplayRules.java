/*
 * Turns a hit from a given source into an energy figure and applies that energy to a flat pane
 * state or a volume. energy gates the source by its config flag, picks a base value per source,
 * applies the policy multiplier and divides by strength. pane and cube then route bullets,
 * shockwaves, explosions and ordinary impacts to different damage calls, scaling energy for hole
 * size first. Sources that may only crack glass are capped, and any result from them that removes
 * material is discarded.
 */
package dev.pridetec.core;

public final class GameplayRules {
    public enum Source { ARROW, TRIDENT, BLUNT, HEAT, WIND, EXPLOSION, MELEE, PROPAGATION, BULLET, SHOCKWAVE }
    /**
     * The compact constructor refuses a null source and a negative or non-finite speed, base or
     * critical bonus. The four-argument form assumes no empty hand.
     */
    public record SourceFacts(Source source, double speed, double base, int criticalBonus, boolean emptyHand) {
        public SourceFacts(Source source, double speed, double base, int criticalBonus) {
            this(source, speed, base, criticalBonus, false);
        }
        public SourceFacts{if(source==null||!Double.isFinite(speed)||speed<0||!Double.isFinite(base)||base<0||criticalBonus<0) throw new IllegalArgumentException("Invalid source facts");}
    }
    /**
     * ARROW, EXPLOSION, MELEE and PROPAGATION each have their own flag; every other source,
     * bullets and shockwaves included, falls under the projectiles flag.
     */
    public static boolean enabled(Source source, GameplayConfig config) { return switch(source) {
        case ARROW->config.arrows(); case EXPLOSION->config.explosions(); case MELEE->config.melee(); case PROPAGATION->config.propagation();
        default->config.projectiles(); }; }
    public static double energy(SourceFacts facts, GameplayConfig c) {
        if(!enabled(facts.source(),c)) return 0;
        // A shockwave skips the multiplier and the strength division below and returns its base as
        // is, unless the policy's projectile value is zero.
        if(facts.source()==Source.SHOCKWAVE) return c.policy().projectile()==0?0:facts.base();
        double value=switch(facts.source()){
            case ARROW->DamageRules.arrow(facts.speed(),facts.base(),facts.criticalBonus()>0,facts.criticalBonus());
            case TRIDENT->Math.max(8,DamageRules.arrow(facts.speed(),facts.base(),false,0)*1.5);
            case BLUNT->0;
            case HEAT,WIND->2;
            case EXPLOSION->facts.base();
            case MELEE->2.5;
            case PROPAGATION->Math.min(1.5,facts.base());
            // speed/15 is clamped to 1..2, multiplied by the TACZ multiplier and divided by glass
            // toughness: base 5 at speed 45 gives 5*2*1/.7, about 14.3, with multiplier 1 and
            // toughness .7.
            case BULLET->facts.base()*Math.max(1,Math.min(2,facts.speed()/15))*c.taczDamageMultiplier()/c.bulletGlassToughness();
            case SHOCKWAVE->facts.base();
        };
        value*=c.policy().multiplier(facts.source(),facts.emptyHand());
        // Crack-only sources are capped at 3 after the strength division, so melee's 2.5 at
        // strength .5 becomes 5 and then 3, with a policy multiplier of 1. Every source is then
        // capped at 10000.
        return Math.min(10000,crackOnly(facts.source())?Math.min(3,value/c.strength()):value/c.strength());
    }
    public static boolean crackOnly(Source source){return source==Source.WIND||source==Source.HEAT||source==Source.PROPAGATION||source==Source.MELEE;}
    public static GlassState pane(GlassState before,double u,double v,double energy,long seed,Source source,GameplayConfig config){
        // A bullet that misses the solid part of the pane changes nothing. One whose energy meets
        // BulletRules.shatters destroys the pane before any scaling.
        if(source==Source.BULLET&&!before.solid(u,v)) return before;
        if(source==Source.BULLET&&BulletRules.shatters(energy)) return before.destroy();
        if(source==Source.BULLET) return before.bullet(u,v,scaled(energy,source,config),seed,config.maxWebs());
        // Shockwave energy is used as given, without hole-size scaling.
        if(source==Source.SHOCKWAVE) return before.shockwave(u,v,energy,seed,config.maxWebs());
        GlassState after=source==Source.EXPLOSION?BlastDamage.pane(before,scaled(energy,source,config),seed,config.maxWebs()):before.impact(u,v,scaled(energy,source,config),seed,config.maxWebs());
        // Crack-only sources may add cracks but not remove material; the 1E-10 slack stops
        // floating-point noise in the area from counting as removal.
        if(crackOnly(source)&&after.remainingArea()<before.remainingArea()-1E-10) return before;
        return after;
    }
    public static GlassVolume cube(GlassVolume before,GlassVolume.Vec3 start,GlassVolume.Vec3 end,double energy,long seed,Source source,GameplayConfig config){
        // Same routing as pane, on a ray through the volume: a bullet whose ray meets no glass
        // leaves it unchanged.
        if(source==Source.BULLET&&before.trace(start,end)==null) return before;
        if(source==Source.BULLET&&BulletRules.shatters(energy)) return before.destroy();
        if(source==Source.SHOCKWAVE) return before.shockwaveRay(start,end,energy,seed,config.maxWebs());
        if(source==Source.BULLET) return before.bulletRay(start,end,scaled(energy,source,config),seed,config.maxWebs());
        GlassVolume after=source==Source.EXPLOSION?BlastDamage.cube(before,end.sub(start),scaled(energy,source,config),seed,config.maxWebs()):before.impactRay(start,end,scaled(energy,source,config),seed,config.maxWebs());
        if(crackOnly(source)&&after.remainingVolume()<before.remainingVolume()-1E-10) return before;
        return after;
    }
    // Energy above the hole threshold grows with the configured hole size.
    private static double scaled(double energy, Source source, GameplayConfig c){return crackOnly(source)||energy<3.5?energy:Math.min(10000,3.5+(energy-3.5)*c.holeSize());}
    public static double explosionEnergy(double power,double distance,double rayFraction){
        if(!Double.isFinite(power)||!Double.isFinite(distance)||!Double.isFinite(rayFraction)||power<=0||distance<0||
                rayFraction<0||rayFraction>1) throw new IllegalArgumentException("Invalid explosion facts");
        // Stress falls linearly from 1 at the centre to 0 at twice the power and is scaled by the
        // fraction of rays that reached the glass; energy is 40 times its square. Power 4 at
        // distance 2 with all rays gives 1-2/8 = .75 and 40*.5625 = 22.5.
        double stress=Math.max(0,1-distance/(power*2))*rayFraction;
        return 40*stress*stress;
    }
    /**
     * Close shatter is allowed only when the policy's explosion value is at least the configured
     * strength.
     */
    public static boolean allowsCloseShatter(GameplayConfig config){return config.policy().explosion()>=config.strength();}
    /**
     * Needs both conditions: a distance within half the power, and at least three quarters of the
     * area.
     */
    public static boolean closeShatter(double power,double distance,double areaFraction){
        return distance<=power*.5&&areaFraction>=.75;
    }
    public static boolean canHeal(boolean enabled, boolean loaded, boolean damaged, boolean occupied){ return enabled&&loaded&&damaged&&!occupied; }
    public static boolean propagates(boolean enabled, boolean loaded, boolean sameMaterial, boolean notVisited){ return enabled&&loaded&&sameMaterial&&notVisited; }
    public static boolean heavyImpact(Source source, double energy){ return !crackOnly(source)&&source!=Source.BLUNT&&energy>=6; }
    /**
     * Melee counts only when not mining, with a mining age above 2 and a delay of at least 10.
     */
    public static boolean canMelee(boolean enabled, boolean mining, long miningAge, long delay){ return enabled&&!mining&&miningAge>2&&delay>=10; }
    private GameplayRules(){}
}
