/*
 * Turns projectile hits, explosions, melee strikes and neighbour-support checks on eligible glass
 * into queued damage jobs, one position queue per block in each level's Work. Offers pass config,
 * chunk, eligibility and permission filters first; a projectile whose hit is queued is frozen at
 * its start point and kept in PENDING until its job resolves. Each server tick the tick handler
 * applies finished completions, then starts the head job of each position queue within count,
 * in-flight and time budgets. startJob snapshots the block and its trace on the server thread and
 * computes new glass geometry on a worker executor. apply checks that snapshot against the live
 * block before it shatters or damages the glass, queues support checks on neighbours, and lets the
 * projectile continue or land.
 */
package dev.pridetec.neoforge;

import dev.pridetec.core.BlastDamage;
import dev.pridetec.core.BulletRules;
import dev.pridetec.core.GameplayConfig;
import dev.pridetec.core.GameplayRules;
import dev.pridetec.core.GeometryWork;
import dev.pridetec.core.GlassState;
import dev.pridetec.core.GlassVolume;
import dev.pridetec.core.ImpactMetrics;
import dev.pridetec.core.PaneTrace;
import dev.pridetec.neoforge.compat.TaczCompat;
import dev.pridetec.neoforge.mixin.ProjectileAccess;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.RejectedExecutionException;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.StainedGlassBlock;
import net.minecraft.world.level.block.StainedGlassPaneBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

import org.slf4j.LoggerFactory;

/**
 * Has no instances; all state sits in the static maps below. The worker step in startJob reads
 * only its snapshot and never touches these maps, and its result reaches Work only through the
 * server's executor.
 */
public final class PaneImpacts {
    /**
     * Limit on jobs queued in one level, counted across every position; offer refuses at this
     * count and bumps rejected, while recoverPreview just returns without counting.
     */
    public static final int QUEUE_CAP =1024;
    /**
     * Used twice per tick: at most this many completions are applied, and separately at most this
     * many new jobs are started.
     */
    public static final int PER_TICK =8;
    /**
     * Ceiling on started but unfinished jobs per level; tick starts non-fast-bullet jobs only
     * while fewer than 6 are in flight, which leaves the last two slots for fast bullets.
     */
    public static final int IN_FLIGHT_CAP =8;
    /**
     * Maps each held projectile to the job that owns it, by reference identity; offer adds the
     * entry and restore removes it only for that same job.
     */
    private static final Map<Projectile,Pending> PENDING=new IdentityHashMap<>();
    /**
     * Per-level queue state; unload removes a level's entry explicitly, and a missing entry makes
     * late completions for that level get dropped.
     */
    private static final Map<ServerLevel,Work> WORK=new WeakHashMap<>();
    /**
     * Blunt projectiles that capture deflected, waiting for their deferred block hit; capture
     * stops adding once 256 are waiting.
     */
    private static final Map<Projectile,Bounce> BOUNCES=new IdentityHashMap<>();
    /**
     * until is the game time at which tick removes the entry and delivers the stored hit through
     * the projectile accessor.
     */
    private record Bounce(ServerLevel level,BlockHitResult hit,long until){}
    /**
     * queues is insertion-ordered and only the head of each deque is started, so jobs on one block
     * run one at a time; completed holds results waiting for the server thread, with fast bullets
     * pushed to the front. queued counts jobs across all deques, inFlight counts started jobs not
     * yet released, maxQueued is the high-water mark, processed counts completions applied this
     * tick, and rejected and committed count refused offers and applied changes.
     */
    private static final class Work{final Map<BlockPos,ArrayDeque<Pending>> queues=new LinkedHashMap<>();final ArrayDeque<Completion> completed=new ArrayDeque<>();int queued;int inFlight;int maxQueued;int processed;long rejected;long committed;}
    public record Stats(int queued,int inFlight,int maxQueued,int processedThisTick,long rejected,long committed){}
    /**
     * A level that has never queued work reports all zeros rather than creating a Work entry.
     */
    public static Stats stats(ServerLevel level){Work w=WORK.get(level);return w==null?new Stats(0,0,0,0,0,0):new Stats(w.queued,w.inFlight,w.maxQueued,w.processed,w.rejected,w.committed);}
    /**
     * One queued job. captured and capturedData record the block at queue time so startJob can
     * drop the job if the block was swapped. supportOnly marks a neighbour or preview check that
     * carries its cause's facts; supportAgain asks apply to discard a running result and rerun it;
     * fastBullet marks the follow-up job for an instant bullet preview, created one tick out and
     * put at the front of its queue; effects are the preview changes it must turn into shard
     * events.
     */
    private static final class Pending{final Projectile projectile;final ServerLevel level;final BlockPos pos;final Vec3 start;final Vec3 motion;final long id;final GameplayRules.SourceFacts facts;final GameplayConfig config;final Entity source;final ItemStack tool;final Float explosionRadius;final boolean closeShatter;final boolean secondary;final BlockState captured;final GlassData capturedData;Explosion explosion;BlockHitResult bulletContact;final List<Effect> effects=new ArrayList<>();boolean explosionDrops=true;boolean supportOnly;boolean supportAgain;boolean fastBullet;boolean running;long earliestStartTick;final double timeLeft;
        /**
         * timeLeft is the fraction of a tick of travel left for a held projectile, taken from the
         * bullet or arrow helper, and 1 when nothing is held, so traces then cover one full tick
         * of motion. The tool is copied and the position made immutable so later changes by the
         * caller cannot alter the job.
         */
        Pending(ServerLevel level,BlockPos pos,Vec3 start,Vec3 motion,GameplayRules.SourceFacts facts,GameplayConfig config,Projectile projectile,Entity source,ItemStack tool,Float radius,boolean close,boolean secondary,long id){timeLeft=projectile==null?1:TaczCompat.isBullet(projectile)?TaczCompat.timeLeft(projectile):ArrowContinuation.timeLeft(projectile);this.level=level;this.pos=pos.immutable();this.start=start;this.motion=motion;this.facts=facts;this.config=config;this.projectile=projectile;this.source=source;this.tool=tool.copy();explosionRadius=radius;closeShatter=close;this.secondary=secondary;captured=level.getBlockState(pos);capturedData=level.getBlockEntity(pos) instanceof GlassData d?d:null;this.id=id;}}
    /**
     * A preview change already shown on the block, such as captureBullet's crack on a pane: there
     * a hit counts as through at energy 3.5 or more, and the preview size is min(10000, 3.5 +
     * (energy - 3.5) * holeSize), so energy 5 with holeSize 2 gives 6.5.
     */
    private record Effect(GlassData.Visual before,GlassData.Visual after,long id,long tick){}
    /**
     * prepared is null whenever changed is false. normalAxis is a Direction.Axis ordinal; the pane
     * branches set it to 2 when the plane running along X was hit and 0 for the other plane. The
     * short constructor carries no shard events.
     */
    private record Result(GlassData.Prepared prepared,boolean changed,boolean through,int normalAxis,List<ShardEvent> shards){Result(GlassData.Prepared p,boolean c,boolean t,int a){this(p,c,t,a,List.of());}}
    /**
     * Pairs the job with what startJob saw (expected state, data and its revision, original block,
     * cube flag, previous material, support) and the worker's result or error. apply reruns the
     * job, keeping its queue slot, when support was invalidated, the same data's revision moved,
     * or only pane connections changed; any other difference, or a projectile no longer held by
     * this job, just ends the job.
     */
    private record Completion(Pending pending,BlockHitResult trace,BlockState expected,GlassData data,long revision,BlockState original,boolean cube,double previousMaterial,GlassSupport support,Result result,Throwable error){}
    /**
     * Used for hits with no held projectile, so the Pending gets a null projectile and timeLeft 1;
     * the result is whether offer accepted the job, and the metrics stamp closes even if offer
     * throws.
     */
    public static boolean enqueue(ServerLevel level,BlockPos pos,Vec3 start,Vec3 motion,GameplayRules.SourceFacts facts,GameplayConfig config,Entity source,ItemStack tool,Float radius,boolean close,boolean secondary){long id=ImpactMetrics.nextId();var stamp=ImpactMetrics.begin(id,"server","capture");try{return offer(new Pending(level,pos,start,motion,facts,config,null,source,tool,radius,close,secondary,id));}finally{ImpactMetrics.end(stamp);}}
    /**
     * The radius is passed only for DESTROY_WITH_DECAY explosions, so drops get the
     * explosion-radius loot parameter only then. Whether drops happen at all is decided now from
     * the block's original state, which is the stored original when the glass is already damaged.
     */
    public static boolean enqueueExplosion(ServerLevel level,BlockPos pos,Vec3 start,Vec3 motion,GameplayRules.SourceFacts facts,GameplayConfig config,Explosion explosion,boolean close){long id=ImpactMetrics.nextId();var stamp=ImpactMetrics.begin(id,"server","capture");try{Float r=explosion.getBlockInteraction()==Explosion.BlockInteraction.DESTROY_WITH_DECAY?explosion.radius():null;Pending p=new Pending(level,pos,start,motion,facts,config,null,explosion.getDirectSourceEntity(),ItemStack.EMPTY,r,close,false,id);p.explosion=explosion;BlockState original=p.capturedData==null?p.captured:p.capturedData.original();p.explosionDrops=original.canDropFromExplosion(level,pos,explosion);return offer(p);}finally{ImpactMetrics.end(stamp);}}
    /**
     * supportOnly checks skip the energy and enabled tests because they reuse their cause's facts.
     * Only the capacity limit counts as rejected; the earlier filters return false silently. When
     * a projectile is attached, the job is registered in PENDING, the projectile is frozen by
     * hold, and its held state is broadcast.
     */
    private static boolean offer(Pending p){if(!p.supportOnly&&(GameplayRules.energy(p.facts,p.config)<=0||!GameplayRules.enabled(p.facts.source(),p.config))||!p.level.hasChunkAt(p.pos)||!eligibleAt(p.level,p.pos)||!permitted(p))return false;Work w=WORK.computeIfAbsent(p.level,k->new Work());if(w.queued>=QUEUE_CAP){w.rejected++;return false;}w.queues.computeIfAbsent(p.pos,k->new ArrayDeque<>()).add(p);w.queued++;w.maxQueued=Math.max(w.maxQueued,w.queued);if(p.projectile!=null){PENDING.put(p.projectile,p);hold(p.projectile);GlassNetwork.arrowState(p.projectile,true);}return true;}
    /**
     * Explosions skip the projectile's own interaction check. The acting entity is the explosion's
     * indirect source, else the projectile's owner, else the source; anything that is not a server
     * player, null included, is allowed exactly when mob griefing is on. Players must not be
     * spectators, must be able to build and interact there, and for melee must be in reach with a
     * valid melee hook. With protection respected, a break event is posted for the original state
     * and a cancelled event denies; apply calls this again before committing.
     */
    private static boolean permitted(Pending p){Projectile projectile=p.projectile!=null?p.projectile:p.source instanceof Projectile value?value:null;if(p.explosion==null&&projectile!=null&&!projectile.mayInteract(p.level,p.pos))return false;Entity actor=p.explosion!=null?p.explosion.getIndirectSourceEntity():projectile!=null?projectile.getOwner():p.source;if(!(actor instanceof ServerPlayer player))return p.level.getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING);if(player.isSpectator()||!p.level.mayInteract(player,p.pos)||!player.mayBuild()||p.facts.source()==GameplayRules.Source.MELEE&&!(player.canInteractWithBlock(p.pos,0)&&MeleeHooks.validPending(player)))return false;if(!GlassConfig.current().policy().respectProtection())return true;var event=new BlockEvent.BreakEvent(p.level,p.pos,p.capturedData==null?p.captured:p.capturedData.original(),player);NeoForge.EVENT_BUS.post(event);return !event.isCanceled();}
    /**
     * Cheap filters run before an id is made; capture repeats them. For a blunt hit it cancels the
     * impact, moves the projectile 0.08 off the face, reflects its motion as v - 2(v·n)n and
     * scales it by 0.25: motion (0,0,-1) on a face with normal (0,0,1) becomes (0,0,0.25), and the
     * stored hit lands 4 ticks later. A second impact while the projectile is held is cancelled,
     * and a held hit is cancelled only when offer accepts it.
     */
    public static void impact(ProjectileImpactEvent event){if(!(event.getProjectile().level() instanceof ServerLevel level)||!(event.getRayTraceResult() instanceof BlockHitResult hit)||!eligibleAt(level,hit.getBlockPos()))return;long id=ImpactMetrics.nextId();var stamp=ImpactMetrics.begin(id,"server","capture");try{capture(event,id);}finally{ImpactMetrics.end(stamp);}}
    // Blunt projectiles bounce off and only hit the block a few ticks later; heat and wind damage the glass without holding the projectile.
    private static void capture(ProjectileImpactEvent event,long id){if(Boolean.getBoolean("pridetec.disableImpacts")||event.isCanceled()||!(event.getProjectile().level() instanceof ServerLevel level)||!(event.getRayTraceResult() instanceof BlockHitResult hit))return;Projectile projectile=event.getProjectile();if(PENDING.containsKey(projectile)){event.setCanceled(true);return;}if(!eligibleAt(level,hit.getBlockPos())||!projectile.mayInteract(level,hit.getBlockPos()))return;GameplayConfig config=GlassConfig.current();GameplayRules.SourceFacts facts=ProjectileSources.facts(projectile);if(facts==null||!GameplayRules.enabled(facts.source(),config))return;if(facts.source()==GameplayRules.Source.BLUNT){if(BOUNCES.containsKey(projectile)||BOUNCES.size()>=256)return;event.setCanceled(true);Vec3 normal=Vec3.atLowerCornerOf(hit.getDirection().getNormal());Vec3 motion=projectile.getDeltaMovement();projectile.setPos(hit.getLocation().add(normal.scale(0.08)));projectile.setDeltaMovement(motion.subtract(normal.scale(2*motion.dot(normal))).scale(0.25));projectile.hasImpulse=true;BOUNCES.put(projectile,new Bounce(level,hit,level.getGameTime()+4));level.playSound(null,hit.getBlockPos(),SoundEvents.GLASS_HIT,SoundSource.BLOCKS,0.35f,1.6f);return;}if(facts.source()==GameplayRules.Source.HEAT||facts.source()==GameplayRules.Source.WIND){offer(new Pending(level,hit.getBlockPos(),projectile.position(),projectile.getDeltaMovement(),facts,config,null,projectile,ItemStack.EMPTY,null,false,false,id));return;}Pending p=new Pending(level,hit.getBlockPos(),projectile.position(),projectile.getDeltaMovement(),facts,config,projectile,projectile.getOwner(),ItemStack.EMPTY,null,false,false,id);if(offer(p))event.setCanceled(true);}
    /**
     * Queues a refine job when either plane still shows a preview crack: a zero-energy bullet at
     * the block centre marked fastBullet and supportOnly, with a stored north-facing contact so
     * startJob skips tracing. It goes straight into the queue without offer, so no permission
     * check applies and a full queue is not counted as rejected, and it is skipped when any job is
     * already queued there. With both flags set the worker only refines the geometry and emits no
     * shard events.
     */
    public static void recoverPreview(ServerLevel level,GlassData data){GlassData.Visual view=data.visual();if(!view.glass().isPreview()&&!view.crossGlass().isPreview())return;BlockPos pos=data.getBlockPos();Work work=WORK.computeIfAbsent(level,k->new Work());if(work.queues.containsKey(pos)||work.queued>=QUEUE_CAP)return;Pending p=new Pending(level,pos,Vec3.atCenterOf(pos),new Vec3(0,0,1),new GameplayRules.SourceFacts(GameplayRules.Source.BULLET,0,0,0),GlassConfig.current(),null,null,ItemStack.EMPTY,null,false,true,ImpactMetrics.nextId());p.fastBullet=true;p.supportOnly=true;p.bulletContact=new BlockHitResult(Vec3.atCenterOf(pos),Direction.NORTH,pos,false);work.queues.computeIfAbsent(pos,k->new ArrayDeque<>()).add(p);work.queued++;work.maxQueued=Math.max(work.maxQueued,work.queued);}
    // Bullets hitting panes get an immediate preview crack; the refined geometry is computed later by a fast-bullet job.
    public static boolean pending(Projectile projectile){return PENDING.containsKey(projectile);}public static boolean captureBullet(Projectile bullet,BlockHitResult hit,Vec3 velocity,double damage){if(PENDING.containsKey(bullet))return true;if(!(bullet.level() instanceof ServerLevel level)||!GlassConfig.current().taczCompat())return false;var facts=new GameplayRules.SourceFacts(GameplayRules.Source.BULLET,velocity.length(),damage,0);Pending pending=new Pending(level,hit.getBlockPos(),bullet.position(),velocity,facts,GlassConfig.current(),bullet,bullet.getOwner(),ItemStack.EMPTY,null,false,false,ImpactMetrics.nextId());pending.bulletContact=hit;var data=level.getBlockEntity(hit.getBlockPos()) instanceof GlassData glassData?glassData:null;BlockState original=data==null?level.getBlockState(hit.getBlockPos()):data.original();if(!(original.getBlock() instanceof IronBarsBlock))return offer(pending);if(!eligibleAt(level,pending.pos)||!permitted(pending)||!GameplayRules.enabled(GameplayRules.Source.BULLET,pending.config))return false;double energy=GameplayRules.energy(facts,pending.config);if(energy<=0)return false;Work w=WORK.computeIfAbsent(level,k->new Work());if(w.queued>=QUEUE_CAP){w.rejected++;return false;}Vec3 from=pending.start.subtract(Vec3.atLowerCornerOf(pending.pos)),to=from.add(velocity.scale(pending.timeLeft));boolean along=original.getValue(IronBarsBlock.EAST)||original.getValue(IronBarsBlock.WEST);GlassData.Visual before=data==null?new GlassData.Visual(original,GlassState.pristine(),along,GlassState.pristine(),null):data.visual();PaneTrace.Hit first=null;boolean targetX=true;for(int plane=0;plane<2;plane++){boolean x=plane==0;boolean low=original.getValue(x?IronBarsBlock.WEST:IronBarsBlock.NORTH);boolean high=original.getValue(x?IronBarsBlock.EAST:IronBarsBlock.SOUTH);if(!(low||high||x&&!original.getValue(IronBarsBlock.NORTH)&&!original.getValue(IronBarsBlock.SOUTH)))continue;PaneTrace.Hit candidate=PaneTrace.entry(x==before.alongX()?before.glass():before.crossGlass(),low?0:0.4375,high?1:0.5625,x?from.x:from.z,from.y,x?from.z:from.x,x?to.x:to.z,to.y,x?to.z:to.x);if(candidate!=null&&(first==null||candidate.t()<first.t())){first=candidate;targetX=x;}}if(first==null){TaczCompat.resolved(bullet,pending.start,hit.getLocation(),velocity,pending.timeLeft,damage,false,true);return true;}Vec3 local=from.lerp(to,first.t());double u=Math.max(0,Math.min(1,targetX?local.x:local.z)),v=Math.max(0,Math.min(1,local.y));boolean through=energy>=3.5;long seed=level.random.nextLong();ExplosionHooks.beforeGlassChange(level,pending.pos);if(BulletRules.shatters(energy)){if(pending.config.drops())dropOriginal(level,pending.pos,original,ItemStack.EMPTY,bullet,null);GlassNetwork.shatter(level,new ShatterBurst(pending.pos,Block.getId(original),Vec3.ZERO,targetX?2:0));level.levelEvent(2001,pending.pos,Block.getId(original));level.setBlock(pending.pos,original.getFluidState().createLegacyBlock(),Block.UPDATE_ALL);for(var side:Direction.values())supportNeighbour(pending,pending.pos.relative(side));}else{GlassState old=targetX==before.alongX()?before.glass():before.crossGlass();GlassState previewed=old.previewBullet(u,v,energy>=3.5?Math.min(10000,3.5+(energy-3.5)*pending.config.holeSize()):energy,seed,pending.config.maxWebs());GlassData.Visual after=new GlassData.Visual(original,targetX==before.alongX()?previewed:before.glass(),before.alongX(),targetX==before.alongX()?before.crossGlass():previewed,null).withHeat(before.heat(),before.heatX(),before.heatY(),before.heatZ());if(data==null){BlockState state=PrideTec.PANE.get().defaultBlockState();for(Property<?> property:original.getProperties())if(state.hasProperty(property))state=copy(state,original,property);level.setBlock(pending.pos,state,Block.UPDATE_ALL);data=level.getBlockEntity(pending.pos) instanceof GlassData stored?stored:null;}if(data==null)return false;data.damageMetadata(false,pending.config);data.preview(after,pending.id);HealingScheduler.damaged(data,pending.config);ArrayDeque<Pending> queue=w.queues.get(pending.pos);Pending job=queue==null?null:queue.stream().filter(candidateJob->candidateJob.fastBullet).findFirst().orElse(null);if(job==null){job=new Pending(level,pending.pos,pending.start,velocity,facts,pending.config,null,bullet,ItemStack.EMPTY,null,false,false,pending.id);job.fastBullet=true;job.earliestStartTick=level.getGameTime()+1;job.bulletContact=hit;w.queues.computeIfAbsent(job.pos,k->new ArrayDeque<>()).addFirst(job);w.queued++;w.maxQueued=Math.max(w.maxQueued,w.queued);}job.effects.add(new Effect(before,after,pending.id,level.getGameTime()));}TaczCompat.resolved(bullet,pending.start,hit.getLocation(),velocity,pending.timeLeft,damage,true,through);return true;}
    /**
     * On the client the answer comes from a persistent-data flag, since PENDING is filled only on
     * the server. On the server each call puts the projectile back at its captured start with zero
     * motion and reports whether a job still holds it.
     */
    public static boolean hold(Projectile projectile){if(projectile.level().isClientSide)return projectile.getPersistentData().getBoolean("pridetec:held");Pending p=PENDING.get(projectile);if(p==null)return false;projectile.setPos(p.start);projectile.setDeltaMovement(Vec3.ZERO);projectile.hasImpulse=true;return true;}
    /**
     * Bounces queued for other levels are skipped, not removed, because this runs once per level.
     * The 1.5 ms deadline is counted after the bounces. Completions are applied before starts so
     * their freed in-flight slots count this tick. The sort is stable, so queues headed by a fast
     * bullet go first and the rest keep insertion order. Heads that are already running or not yet
     * due are skipped, and explosion hooks tick only if time is left.
     */
    public static void tick(LevelTickEvent.Post event){if(!(event.getLevel() instanceof ServerLevel level))return;var bounces=BOUNCES.entrySet().iterator();while(bounces.hasNext()){var e=bounces.next();Projectile projectile=e.getKey();Bounce bounce=e.getValue();if(bounce.level()!=level)continue;if(projectile.isRemoved()){bounces.remove();continue;}if(bounce.until()<=level.getGameTime()){bounces.remove();((ProjectileAccess)projectile).glass$hit(bounce.hit());}}long deadline=System.nanoTime()+1_500_000L;Work w=WORK.get(level);if(w==null){ExplosionHooks.tick(level);return;}w.processed=0;while(w.processed<PER_TICK&&!w.completed.isEmpty()&&System.nanoTime()<deadline){apply(w.completed.remove());w.processed++;}int started=0;var ordered=new ArrayList<>(w.queues.values());ordered.sort((a,b)->Integer.compare(a.peek()!=null&&a.peek().fastBullet?0:1,b.peek()!=null&&b.peek().fastBullet?0:1));for(var queue:ordered){if(w.inFlight>=IN_FLIGHT_CAP||started>=PER_TICK||System.nanoTime()>=deadline)break;Pending p=queue.peek();if(p==null||p.running||p.earliestStartTick>level.getGameTime())continue;if(p.fastBullet||w.inFlight<6){p.running=true;w.inFlight++;started++;start(p);}}if(System.nanoTime()<deadline)ExplosionHooks.tick(level);}
    /**
     * If the executor rejects the task, running and inFlight are rolled back so the same head job
     * starts again on a later tick; other exceptions are not caught here.
     */
    private static void start(Pending p){var stamp=ImpactMetrics.begin(p.id,"server","capture");try{startJob(p);}catch(RejectedExecutionException saturated){Work work=WORK.get(p.level);if(work!=null){p.running=false;work.inFlight--;}}finally{ImpactMetrics.end(stamp);} }
    /**
     * Ends the job when the chunk is gone, the held projectile left, or the block differs from the
     * capture: plain blocks must match exactly, pane-type blocks may change only their
     * connections, and existing glass must be the captured entity or keep the same original. Fast
     * bullets reuse their contact, support checks and explosions hit the block centre on the face
     * opposite their motion, and other hits trace start + motion * timeLeft. In the worker,
     * explosions damage each pane plane that has connections along it, scaled by incidence, and
     * pane hits use post bounds 0.4375 to 0.5625 on unconnected sides. Support checks end with no
     * change unless material drops by over 1e-10.
     */
    private static void startJob(Pending p){p.supportAgain=false;ServerLevel level=p.level;if(!level.hasChunkAt(p.pos)||p.projectile!=null&&(p.projectile.isRemoved()||p.projectile.level()!=level)){finish(p);return;}BlockState expected=level.getBlockState(p.pos);GlassData data=level.getBlockEntity(p.pos) instanceof GlassData d?d:null;if(data==null&&expected!=p.captured&&(!(expected.getBlock() instanceof IronBarsBlock)||expected.getBlock()!=p.captured.getBlock())||data!=null&&(p.capturedData!=null?data!=p.capturedData:data.original()!=p.captured&&(!(p.captured.getBlock() instanceof IronBarsBlock)||data.original().getBlock()!=p.captured.getBlock()))||!eligibleAt(level,p.pos)){finish(p);return;}CollisionContext context=p.projectile==null?CollisionContext.empty():CollisionContext.of(p.projectile);BlockHitResult trace=p.fastBullet?p.bulletContact:p.supportOnly||p.facts.source()==GameplayRules.Source.EXPLOSION?new BlockHitResult(Vec3.atCenterOf(p.pos),Direction.getNearest(-p.motion.x,-p.motion.y,-p.motion.z),p.pos,false):p.bulletContact!=null?TaczCompat.trace(level,p.start,p.start.add(p.motion.scale(p.timeLeft)),p.projectile):level.clip(new ClipContext(p.start,p.start.add(p.motion.scale(p.timeLeft)),ClipContext.Block.COLLIDER,ClipContext.Fluid.NONE,context));if(trace.getType()==HitResult.Type.MISS||!trace.getBlockPos().equals(p.pos)){finish(p);return;}long revision=data==null?0:data.revision();BlockState original=data==null?expected:data.original();boolean cube=!(original.getBlock() instanceof IronBarsBlock);Vec3 local=trace.getLocation().subtract(Vec3.atLowerCornerOf(p.pos));double energy=GameplayRules.energy(p.facts,p.config);long seed=level.random.nextLong();GlassData.Visual snapshot=data==null?new GlassData.Visual(original,GlassState.pristine(),original.hasProperty(IronBarsBlock.EAST)&&(original.getValue(IronBarsBlock.EAST)||original.getValue(IronBarsBlock.WEST)),GlassState.pristine(),cube?GlassVolume.pristine():null):data.visual();GlassSupport support=GlassSupport.capture(level,p.pos,original,snapshot);double oldMaterial=GlassSupport.material(snapshot);List<Effect> effects=List.copyOf(p.effects);long effectTick=level.getGameTime();CompletableFuture.supplyAsync(()->{var stamp=ImpactMetrics.begin(p.id,"server","compute");try{GlassData.Visual before=new GlassData.Visual(snapshot.original(),snapshot.glass().refined(),snapshot.alongX(),snapshot.crossGlass().refined(),snapshot.volume()).withHeat(snapshot.heat(),snapshot.heatX(),snapshot.heatY(),snapshot.heatZ());GlassData.Visual after;boolean through;int normalAxis=trace.getDirection().getAxis().ordinal();Vec3 from=p.start.subtract(Vec3.atLowerCornerOf(p.pos)),to=from.add(p.motion);if(p.fastBullet){after=new GlassData.Visual(original,before.glass().refined(),before.alongX(),before.crossGlass().refined(),null);through=true;}else if(p.supportOnly){after=before;through=false;}else if(p.facts.source()==GameplayRules.Source.EXPLOSION){if(cube){GlassVolume value=GameplayRules.cube(before.volume(),new GlassVolume.Vec3(from.x,from.y,from.z),new GlassVolume.Vec3(to.x,to.y,to.z),energy,seed,GameplayRules.Source.EXPLOSION,p.config);after=new GlassData.Visual(original,before.glass(),before.alongX(),before.crossGlass(),value);}else{boolean z=original.getValue(IronBarsBlock.NORTH)||original.getValue(IronBarsBlock.SOUTH);boolean x=original.getValue(IronBarsBlock.EAST)||original.getValue(IronBarsBlock.WEST)||!z;GlassState a=(before.alongX()?x:z)?GameplayRules.pane(before.glass(),0.5,0.5,energy*BlastDamage.incidence(p.motion.x,p.motion.y,p.motion.z,before.alongX()?2:0),seed,GameplayRules.Source.EXPLOSION,p.config):before.glass();GlassState b=(before.alongX()?z:x)?GameplayRules.pane(before.crossGlass(),0.5,0.5,energy*BlastDamage.incidence(p.motion.x,p.motion.y,p.motion.z,before.alongX()?0:2),seed^0x632BE59BD9B4E019L,GameplayRules.Source.EXPLOSION,p.config):before.crossGlass();after=new GlassData.Visual(original,a,before.alongX(),b,null);}through=true;}else if(p.closeShatter&&GameplayRules.allowsCloseShatter(p.config)){if(!cube){PaneTrace.Hit first=null;boolean targetX=true;for(int plane=0;plane<2;plane++){boolean x=plane==0;boolean low=original.getValue(x?IronBarsBlock.WEST:IronBarsBlock.NORTH);boolean high=original.getValue(x?IronBarsBlock.EAST:IronBarsBlock.SOUTH);if(!(low||high||x&&!original.getValue(IronBarsBlock.NORTH)&&!original.getValue(IronBarsBlock.SOUTH)))continue;PaneTrace.Hit candidate=PaneTrace.entry(x==before.alongX()?before.glass():before.crossGlass(),low?0:.4375,high?1:.5625,x?from.x:from.z,from.y,x?from.z:from.x,x?to.x:to.z,to.y,x?to.z:to.x);if(candidate!=null&&(first==null||candidate.t()<first.t())){first=candidate;targetX=x;}}if(first==null)return new Result(null,false,false,normalAxis);normalAxis=targetX?2:0;}after=new GlassData.Visual(original,before.glass().destroy(),before.alongX(),before.crossGlass().destroy(),cube?before.volume().destroy():null);through=true;}else if(cube){GlassVolume value=GameplayRules.cube(before.volume(),new GlassVolume.Vec3(from.x,from.y,from.z),new GlassVolume.Vec3(to.x,to.y,to.z),energy,seed,p.facts.source(),p.config);if(value==before.volume())return new Result(null,false,false,normalAxis);after=new GlassData.Visual(original,before.glass(),before.alongX(),before.crossGlass(),value);through=!value.solid(new GlassVolume.Vec3(local.x,local.y,local.z));}else{PaneTrace.Hit first=null;boolean targetX=true;for(int plane=0;plane<2;plane++){boolean x=plane==0;boolean low=original.getValue(x?IronBarsBlock.WEST:IronBarsBlock.NORTH);boolean high=original.getValue(x?IronBarsBlock.EAST:IronBarsBlock.SOUTH);if(!(low||high||x&&!original.getValue(IronBarsBlock.NORTH)&&!original.getValue(IronBarsBlock.SOUTH)))continue;PaneTrace.Hit candidate=PaneTrace.entry(x==before.alongX()?before.glass():before.crossGlass(),low?0:.4375,high?1:.5625,x?from.x:from.z,from.y,x?from.z:from.x,x?to.x:to.z,to.y,x?to.z:to.x);if(candidate!=null&&(first==null||candidate.t()<first.t())){first=candidate;targetX=x;}}if(first==null)return new Result(null,false,false,normalAxis);Vec3 point=from.lerp(to,first.t());double u=Math.max(0,Math.min(1,targetX?point.x:point.z)),v=Math.max(0,Math.min(1,point.y));normalAxis=targetX?2:0;GlassState old=targetX==before.alongX()?before.glass():before.crossGlass();GlassState value=GameplayRules.pane(old,u,v,energy,seed,p.facts.source(),p.config);if(value==old)return new Result(null,false,false,normalAxis);after=new GlassData.Visual(original,targetX==before.alongX()?value:before.glass(),before.alongX(),targetX==before.alongX()?before.crossGlass():value,null);through=!value.solid(u,v);}after=support.apply(after,p.config.shatterThreshold());after=!p.supportOnly&&p.facts.source()==GameplayRules.Source.HEAT?after.withHeat(Math.min(3,before.heat()+1),local.x,local.y,local.z):after.withHeat(before.heat(),before.heatX(),before.heatY(),before.heatZ());if(p.supportOnly&&!p.fastBullet&&after.volume()==before.volume()&&after.glass()==before.glass()&&after.crossGlass()==before.crossGlass())return new Result(null,false,false,normalAxis);GlassData.Prepared prepared=GlassData.prepare(after);if(p.supportOnly&&!p.fastBullet&&prepared.material()>=oldMaterial-1e-10)return new Result(null,false,false,normalAxis);List<ShardEvent> shards=new ArrayList<>();if(!p.fastBullet||!p.supportOnly){for(Effect effect:effects){ShardEvent event=ShardEvent.create(p.pos,effect.before(),effect.after(),effect.id(),Vec3.ZERO,effect.tick());if(event!=null)shards.add(event);}Vec3 impulse=p.facts.source()==GameplayRules.Source.EXPLOSION?p.motion.normalize().scale(BlastDamage.shardSpeed(energy)):Vec3.ZERO;ShardEvent event=ShardEvent.create(p.pos,before,after,p.id,impulse,effectTick);if(event!=null)shards.add(event);}return new Result(prepared,true,through,normalAxis,List.copyOf(shards));}finally{ImpactMetrics.end(stamp);}},(p.fastBullet?GeometryWork.BULLET_WORKER:GeometryWork.WORKER)).whenComplete((result,error)->level.getServer().execute(()->{Work w=WORK.get(level);if(w!=null){Completion completion=new Completion(p,trace,expected,data,revision,original,cube,oldMaterial,support,result,error);if(p.fastBullet)w.completed.addFirst(completion);else w.completed.addLast(completion);}}));}
    // A completion computed against a state that has since changed is dropped and its job rescheduled.
    private static void apply(Completion c){Pending p=c.pending();ServerLevel level=p.level;var stamp=ImpactMetrics.begin(p.id,"server","apply");if(p.supportAgain||!c.support().valid(level)||c.data()!=null&&level.hasChunkAt(p.pos)&&level.getBlockEntity(p.pos)==c.data()&&c.data().revision()!=c.revision()||level.hasChunkAt(p.pos)&&level.getBlockState(p.pos)!=c.expected()&&c.expected().getBlock() instanceof IronBarsBlock&&level.getBlockState(p.pos).getBlock()==c.expected().getBlock()&&level.getBlockEntity(p.pos)==c.data()){Work w=WORK.get(level);if(w!=null){p.running=false;w.inFlight--;}ImpactMetrics.end(stamp);return;}try{if(!level.hasChunkAt(p.pos)||level.getBlockState(p.pos)!=c.expected()||level.getBlockEntity(p.pos)!=c.data()||(c.data()!=null&&c.data().revision()!=c.revision())||(p.projectile!=null&&(PENDING.get(p.projectile)!=p||p.projectile.isRemoved()||p.projectile.level()!=level)))return;restore(p);if(!p.supportOnly&&(p.facts.source()==GameplayRules.Source.BULLET&&!GlassConfig.current().taczCompat()||!permitted(p))||!eligibleAt(level,p.pos)){nativeHit(p,c.trace());return;}if(c.error()!=null){LoggerFactory.getLogger(PaneImpacts.class).error("Glass geometry failed",c.error());nativeHit(p,c.trace());return;}if(!c.result().changed()){nativeHit(p,c.trace());return;}ExplosionHooks.beforeGlassChange(level,p.pos);Result result=c.result();boolean shattered=result.prepared().material()<=1e-10;if(shattered){if(p.config.drops()&&p.explosionDrops){if(p.explosion!=null)c.original().spawnAfterBreak(level,p.pos,ItemStack.EMPTY,p.explosion.getIndirectSourceEntity() instanceof Player);dropOriginal(level,p.pos,c.original(),p.tool,p.source,p.explosionRadius);}GlassNetwork.shatter(level,new ShatterBurst(p.pos,Block.getId(c.original()),p.facts.source()==GameplayRules.Source.EXPLOSION?p.motion.normalize().scale(BlastDamage.shardSpeed(GameplayRules.energy(p.facts,p.config))):Vec3.ZERO,result.normalAxis()));level.levelEvent(2001,p.pos,Block.getId(c.original()));level.setBlock(p.pos,c.original().getFluidState().createLegacyBlock(),Block.UPDATE_ALL);}else{GlassData data=c.data();if(data==null){BlockState state=(c.cube()?PrideTec.CUBE.get():PrideTec.PANE.get()).defaultBlockState();for(Property<?> property:c.original().getProperties())if(state.hasProperty(property))state=copy(state,c.original(),property);level.setBlock(p.pos,state,Block.UPDATE_ALL);data=level.getBlockEntity(p.pos) instanceof GlassData d?d:null;}if(data==null)return;for(ShardEvent event:result.shards())GlassNetwork.shards(level,event);data.damageMetadata(p.facts.source()==GameplayRules.Source.HEAT,p.config,p.facts.source()==GameplayRules.Source.EXPLOSION?p.motion.normalize().scale(BlastDamage.shardSpeed(GameplayRules.energy(p.facts,p.config))):Vec3.ZERO);data.apply(result.prepared(),p.id);HealingScheduler.damaged(data,p.config);level.playSound(null,p.pos,result.through()?SoundEvents.GLASS_BREAK:SoundEvents.GLASS_HIT,SoundSource.BLOCKS,.55f,result.through()?1.25f:1.5f);}{Work w=WORK.get(level);if(w!=null)w.committed++;}if(result.prepared().material()<c.previousMaterial()-1e-10)for(Direction side:Direction.values())supportNeighbour(p,p.pos.relative(side));if(p.explosion==null&&!p.secondary&&(p.facts.source()==GameplayRules.Source.BULLET||p.config.propagation())&&GameplayRules.heavyImpact(p.facts.source(),GameplayRules.energy(p.facts,p.config)))PanePropagation.spread(level,p.pos,c.original(),p.facts.source()==GameplayRules.Source.BULLET?c.trace().getLocation():p.start,p.motion,GameplayRules.energy(p.facts,p.config),p.config,p.explosion!=null?p.explosion.getIndirectSourceEntity():p.source,result.normalAxis(),p.facts.source());if(p.projectile!=null){if(result.through()||shattered){if(TaczCompat.isBullet(p.projectile))TaczCompat.resume(p.projectile,p.start,c.trace().getLocation(),p.motion,p.timeLeft,p.facts.base());else ArrowContinuation.resume(p.projectile,p.start,c.trace().getLocation(),p.motion,p.timeLeft);}else nativeHit(p,c.trace());}}finally{finish(p);if(p.projectile!=null)GlassNetwork.arrowState(p.projectile,PENDING.containsKey(p.projectile));ImpactMetrics.end(stamp);}}
    /**
     * Queues a support check for one neighbour. If that position already has a support check,
     * nothing new is queued; when that check is running, supportAgain makes apply throw away its
     * stale result and run it again. The check copies its cause's facts, tool, radius and
     * explosion, is secondary so it never spreads damage, and after a bullet waits one tick.
     */
    private static void supportNeighbour(Pending cause,BlockPos pos){if(!cause.level.hasChunkAt(pos)||!eligibleAt(cause.level,pos))return;Work work=WORK.get(cause.level);var queue=work==null?null:work.queues.get(pos);if(queue!=null)for(Pending pending:queue)if(pending.supportOnly){if(pending.running)pending.supportAgain=true;return;}long id=ImpactMetrics.nextId();var stamp=ImpactMetrics.begin(id,"server","capture");try{Pending check=new Pending(cause.level,pos,cause.start,cause.motion,cause.facts,cause.config,null,cause.source,cause.tool,cause.explosionRadius,false,true,id);check.supportOnly=true;if(cause.facts.source()==GameplayRules.Source.BULLET)check.earliestStartTick=cause.level.getGameTime()+1;check.explosion=cause.explosion;check.explosionDrops=cause.explosionDrops;offer(check);}finally{ImpactMetrics.end(stamp);}}
    /**
     * Does nothing without a live projectile. TaCZ bullets are discarded rather than handed to
     * vanilla impact, with an optional debug tracer contact first. Other projectiles get the
     * normal block hit through the accessor, and an arrow still alive afterwards is moved 0.05
     * blocks back along its motion from the hit point.
     */
    private static void nativeHit(Pending p,BlockHitResult hit){if(p.projectile==null||p.projectile.isRemoved())return;if(TaczCompat.isBullet(p.projectile)){if(DebugTracers.active())DebugTracers.contact(p.projectile,hit.getLocation(),p.facts.base(),0,p.motion.length(),0,false);p.projectile.discard();return;}((ProjectileAccess)p.projectile).glass$hit(hit);if(p.projectile instanceof AbstractArrow&&!p.projectile.isRemoved())p.projectile.setPos(hit.getLocation().subtract(p.motion.normalize().scale(0.05)));}
    /**
     * Builds block loot from the original state, so a damaged glass block drops what the original
     * block would. The explosion radius is set only when given, and each resulting stack is popped
     * at the position.
     */
    static void dropOriginal(ServerLevel level,BlockPos pos,BlockState original,ItemStack tool,Entity source,Float radius){var loot=new LootParams.Builder(level).withParameter(LootContextParams.ORIGIN,Vec3.atCenterOf(pos)).withParameter(LootContextParams.TOOL,tool).withParameter(LootContextParams.BLOCK_STATE,original);if(source!=null)loot.withOptionalParameter(LootContextParams.THIS_ENTITY,source);if(radius!=null)loot.withParameter(LootContextParams.EXPLOSION_RADIUS,radius);for(ItemStack item:original.getDrops(loot))Block.popResource(level,pos,item);}
    /**
     * The two-argument remove succeeds only while this job still owns the projectile, so a stale
     * job cannot release a hold taken by another. The projectile gets back its start position and
     * its original motion, not zero, so the continuation can advance it from there.
     */
    private static void restore(Pending p){if(p.projectile!=null&&PENDING.remove(p.projectile,p)&&!p.projectile.isRemoved()){p.projectile.setPos(p.start);p.projectile.setDeltaMovement(p.motion);p.projectile.hasImpulse=true;GlassNetwork.arrowState(p.projectile,false);}}
    /**
     * A TaCZ bullet still held by this job is told the glass stopped nothing, or is discarded if
     * the chunk is gone. Pending has no equals override, so removal is by identity; a job already
     * removed returns before any counter changes, so a second call leaves the counts alone.
     * inFlight drops only for a running job, and an empty deque is deleted so the position can
     * take new work.
     */
    private static void finish(Pending p){boolean unresolved=p.bulletContact!=null&&PENDING.get(p.projectile)==p;restore(p);if(unresolved&&!p.projectile.isRemoved()){if(!p.level.hasChunkAt(p.pos))p.projectile.discard();else TaczCompat.unchanged(p.projectile,p.start,p.bulletContact.getLocation(),p.motion,p.timeLeft);}Work w=WORK.get(p.level);if(w==null)return;var queue=w.queues.get(p.pos);if(queue==null||!queue.remove(p))return;w.queued--;if(p.running)w.inFlight--;if(queue.isEmpty())w.queues.remove(p.pos);}
    /**
     * Held TaCZ bullets that had a contact are discarded; every other held projectile gets its
     * start position and motion back before the level's Work is thrown away. Bounces for this
     * level are dropped without being delivered.
     */
    public static void unload(LevelEvent.Unload event){if(!(event.getLevel() instanceof ServerLevel level))return;ExplosionHooks.unload(level);Work w=WORK.remove(level);if(w!=null)for(var queue:w.queues.values())for(Pending p:queue){if(p.bulletContact!=null&&p.projectile!=null)p.projectile.discard();restore(p);}BOUNCES.entrySet().removeIf(e->e.getValue().level()==level);}
    /**
     * Judges damaged glass by the original state stored in its GlassData, so a block already
     * converted to this mod's pane or cube stays eligible. The policy gets the block id, a tag
     * test that parses each tag name it asks about, and the dimension id.
     */
    public static boolean eligibleAt(ServerLevel level,BlockPos pos){if(!level.hasChunkAt(pos))return false;BlockState original=level.getBlockEntity(pos) instanceof GlassData data?data.original():level.getBlockState(pos);return eligible(original)&&GlassConfig.current().policy().allows(BuiltInRegistries.BLOCK.getKey(original.getBlock()).toString(),name->original.is(TagKey.create(Registries.BLOCK,ResourceLocation.parse(name))),level.dimension().location().toString());}
    /**
     * The excluded tag overrides every supported case.
     */
    public static boolean eligible(BlockState state){return !state.is(tag("excluded"))&&supported(state);}
    /**
     * Any state with a block entity is refused, so converted glass passes only through its stored
     * original. Vanilla glass, tinted, stained glass and all their panes are always supported.
     * Other blocks need the mod's glass tag, or glass_panes for bar-type blocks and glass_blocks
     * otherwise; non-pane blocks must also have a full-block collision shape, tested against an
     * empty getter at the origin.
     */
    public static boolean supported(BlockState state){if(state.hasBlockEntity())return false;boolean pane=state.getBlock() instanceof IronBarsBlock;return state.is(Blocks.GLASS_PANE)||state.is(Blocks.GLASS)||state.is(Blocks.TINTED_GLASS)||state.getBlock() instanceof StainedGlassBlock||state.getBlock() instanceof StainedGlassPaneBlock||((state.is(tag("glass"))||state.is(tag(pane?"glass_panes":"glass_blocks")))&&(pane||state.isCollisionShapeFullBlock(EmptyBlockGetter.INSTANCE,BlockPos.ZERO)));}
    /**
     * Builds a block tag key in the pridetec namespace; a new key is made on each call.
     */
    private static TagKey<Block> tag(String name){return TagKey.create(Registries.BLOCK,ResourceLocation.fromNamespaceAndPath("pridetec",name));}
    /**
     * Binds the property's value type so setValue type-checks when properties are iterated as
     * Property<?>.
     */
    private static <T extends Comparable<T>> BlockState copy(BlockState target,BlockState source,Property<T> property){return target.setValue(property,source.getValue(property));}
    /**
     * Blocks instantiation; the class is used only through its static methods.
     */
    private PaneImpacts(){}
}
