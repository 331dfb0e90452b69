/*
 * Checks the bytecode of three TaCZ classes when the mixin config loads and allows the mixins only
 * when the expected methods, field and call patterns are found. After each application, postApply
 * scans the transformed class for calls to this mod's injected handlers. It records in applied and
 * failed whether the bullet and glass targets got their hooks and the bullet-hole target got both
 * decal hooks. hooksReady, read by TaczCompat, becomes true only when both applied bits are set
 * and no failure was seen.
 */
package dev.pridetec.forge.compat;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;
import org.spongepowered.asm.service.MixinService;

/** Applies TaCZ hooks only after every required declaration is present. */
public final class TaczMixinPlugin implements IMixinConfigPlugin {
    /**
     * Volatile because it is written during class transformation and read later by TaczCompat.
     */
    public static volatile boolean hooksReady;
    /**
     * Set in onLoad and returned for every mixin by shouldApplyMixin.
     */
    private boolean compatible;
    /**
     * Bit 1 marks the bullet class hooked, bit 2 the glass handler; 3 means both.
     */
    private static int applied;
    private static boolean failed;

    /**
     * Needs a tick method calling onBulletTick exactly once, getDamage(Vec3) returning float,
     * onBulletTick itself, a boolean explosion field and a hit path accepted by acceptsDecalPath.
     */
    public static boolean accepts(ClassNode node) {
        boolean tick = false, damage = false, step = false, explosive = false;
        for (FieldNode field : node.fields) {
            if (field.name.equals("explosion") && field.desc.equals("Z")) explosive = true;
        }
        for (MethodNode method : node.methods) {
            if (method.name.equals("tick") || method.name.equals("m_8119_")) {
                // Only the no-argument void overload is inspected.
                if (!method.desc.equals("()V")) continue;
                int calls = 0;
                for (AbstractInsnNode instruction : method.instructions) {
                    if (instruction instanceof MethodInsnNode call && call.name.equals("onBulletTick") && call.desc.equals("()V")) {
                        calls++;
                    }
                }
                // Each matching tick method overwrites the flag, so the last one seen decides.
                tick = calls == 1;
            }
            if (method.name.equals("getDamage") && method.desc.equals("(Lnet/minecraft/world/phys/Vec3;)F")) damage = true;
            if (method.name.equals("onBulletTick") && method.desc.equals("()V")) step = true;
        }
        return tick && damage && step && explosive && acceptsDecalPath(node);
    }

    /** Accepts a hit path whose block event returns early when canceled before the bullet hole is created. */
    public static boolean acceptsDecalPath(ClassNode node) {
        for (MethodNode method : node.methods) {
            if (!method.name.equals("onHitBlock")
                    || !method.desc.equals("(Lnet/minecraft/world/phys/BlockHitResult;Lnet/minecraft/world/phys/Vec3;Lnet/minecraft/world/phys/Vec3;)V")) continue;
            boolean event = false, guard = false;
            for (AbstractInsnNode instruction : method.instructions) {
                if (instruction instanceof MethodInsnNode call) {
                    // The guard is searched for only after the event has been constructed.
                    if (call.owner.equals("com/tacz/guns/api/event/server/AmmoHitBlockEvent") && call.name.equals("<init>")) event = true;
                    if (event && ((call.name.equals("post") && call.desc.endsWith(")Z"))
                            || (call.owner.equals("com/tacz/guns/api/event/server/AmmoHitBlockEvent")
                            && call.name.equals("isCanceled") && call.desc.equals("()Z")))) {
                        // The boolean result must be followed by IFEQ and then RETURN, so a true
                        // post result or a cancelled event returns before the hole.
                        AbstractInsnNode branch = nextCode(instruction);
                        // Recomputed at each matching call, so the last one before the hole
                        // decides.
                        guard = branch instanceof JumpInsnNode jump && jump.getOpcode() == Opcodes.IFEQ
                                && nextCode(branch).getOpcode() == Opcodes.RETURN;
                    }
                }
                // Scanning stops at the first BulletHoleOption creation, accepted only when the
                // event and a guard came before it.
                if (instruction instanceof TypeInsnNode type && type.getOpcode() == Opcodes.NEW
                        && type.desc.equals("com/tacz/guns/particles/BulletHoleOption")) return event && guard;
            }
        }
        // Also rejects when no onHitBlock has this signature or it creates no BulletHoleOption.
        return false;
    }

    /**
     * Skips labels, line numbers and frames, which have negative opcodes; at the end of the list a
     * NOP node is returned so callers can read an opcode without a null check.
     */
    private static AbstractInsnNode nextCode(AbstractInsnNode instruction) {
        AbstractInsnNode next = instruction.getNext();
        while (next != null && next.getOpcode() < 0) next = next.getNext();
        return next == null ? new InsnNode(Opcodes.NOP) : next;
    }

    /**
     * Needs the bullet-hole constructor with exactly this signature and a no-argument boolean
     * shouldRemove.
     */
    public static boolean acceptsDecal(ClassNode node) {
        boolean constructor = false, lifetime = false;
        for (MethodNode method : node.methods) {
            if (method.name.equals("<init>")
                    && method.desc.equals("(Lnet/minecraft/client/multiplayer/ClientLevel;DDDLnet/minecraft/core/Direction;Lnet/minecraft/core/BlockPos;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V")) {
                constructor = true;
            }
            if (method.name.equals("shouldRemove") && method.desc.equals("()Z")) lifetime = true;
        }
        return constructor && lifetime;
    }

    /**
     * Needs a static onAmmoHitBlock taking the TaCZ block-hit event.
     */
    public static boolean acceptsGlass(ClassNode node) {
        return node.methods.stream().anyMatch(m -> m.name.equals("onAmmoHitBlock")
                && m.desc.equals("(Lcom/tacz/guns/api/event/server/AmmoHitBlockEvent;)V") && (m.access & Opcodes.ACC_STATIC) != 0);
    }

    /**
     * Any exception while reading the three classes, such as TaCZ being absent, leaves compatible
     * false.
     */
    @Override public void onLoad(String pack) {
        try {
            compatible = accepts(MixinService.getService().getBytecodeProvider().getClassNode("com.tacz.guns.entity.EntityKineticBullet", true))
                    && acceptsGlass(MixinService.getService().getBytecodeProvider().getClassNode("com.tacz.guns.event.ammo.DestroyGlassBlock", true))
                    && acceptsDecal(MixinService.getService().getBytecodeProvider().getClassNode("com.tacz.guns.client.particle.BulletHoleParticle", true));
        } catch (Exception unavailable) {
            compatible = false;
            LoggerFactory.getLogger("pridetec").info("TaCZ hook preflight unavailable: {}", unavailable.toString());
        }
        if (!compatible) LoggerFactory.getLogger("pridetec").info("TaCZ glass adapter inactive: absent or unsupported bullet hooks; native behavior retained.");
    }

    /**
     * Every mixin shares the single verdict from onLoad.
     */
    @Override public boolean shouldApplyMixin(String target, String mixin) { return compatible; }

    /**
     * The set holds distinct hook suffixes, so the bullet class must call exactly three different
     * handlers to set bit 1.
     */
    @Override public void postApply(String target, ClassNode node, String mixin, IMixinInfo info) {
        Set<String> calls = new HashSet<>();
        for (MethodNode method : node.methods) {
            for (AbstractInsnNode instruction : method.instructions) {
                if (instruction instanceof MethodInsnNode call)
                    for (String suffix : List.of("glass$taczHold", "glass$taczContact", "glass$taczDamage",
                            "glass$taczGlass", "glass$taczDecalBorn", "glass$taczDecalLifetime"))
                        if (call.name.endsWith(suffix)) calls.add(suffix);
            }
        }
        if (target.endsWith("EntityKineticBullet") && calls.size() == 3) applied |= 1;
        if (target.endsWith("DestroyGlassBlock") && calls.contains("glass$taczGlass")) applied |= 2;
        // A bullet-hole class missing either decal hook sets failed, which no later call clears.
        if (target.endsWith("BulletHoleParticle")
                && (!calls.contains("glass$taczDecalBorn") || !calls.contains("glass$taczDecalLifetime"))) failed = true;
        // Recomputed after each application, so it turns true only after both targets are hooked
        // and no failure was recorded.
        hooksReady = applied == 3 && !failed;
        // Warns when a transformed target calls none of the handlers.
        if (calls.isEmpty()) LoggerFactory.getLogger("pridetec").warn("TaCZ glass adapter inactive: incomplete injections; native behavior retained.");
    }

    @Override public void preApply(String target, ClassNode node, String mixin, IMixinInfo info) {}
    @Override public String getRefMapperConfig() { return null; }
    @Override public void acceptTargets(Set<String> own, Set<String> others) {}
    @Override public List<String> getMixins() { return null; }
}
