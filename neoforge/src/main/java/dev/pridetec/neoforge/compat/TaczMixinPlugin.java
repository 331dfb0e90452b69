/*
 * Gates the bullet mod's mixins on a bytecode preflight and reports whether they took effect.
 * onLoad reads the bullet, glass handler and bullet-hole particle classes and checks the methods,
 * fields and instruction patterns the injections rely on. shouldApplyMixin then allows every mixin
 * only if all checks passed. After each application, postApply records which handler calls landed
 * in the target and sets hooksReady, which TaczCompat requires before activating.
 */
package dev.pridetec.neoforge.compat;

import java.util.HashSet;
import java.util.Iterator;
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

public final class TaczMixinPlugin implements IMixinConfigPlugin {
   /**
    * Volatile because it is written during class transformation and read later by TaczCompat;
    * recomputed after each postApply.
    */
   public static volatile boolean hooksReady;
   private boolean compatible;
   /**
    * Bit 1 is set once the bullet class has its three hooks and bit 2 once the glass handler has
    * its hook; both are needed.
    */
   private static int applied;
   /**
    * Set only by a particle class missing a decal hook, and never cleared.
    */
   private static boolean failed;

   /**
    * Requires tick, under either name, to call onBulletTick exactly once; getDamage(Vec3)
    * returning float and onBulletTick to exist; a boolean explosion field; and a hit path that
    * passes acceptsDecalPath.
    */
   public static boolean accepts(ClassNode bullet) {
      boolean tick = false;
      boolean getDamage = false;
      boolean onBulletTick = false;
      boolean hasExplosive = false;
      for (FieldNode field : bullet.fields) {
         if (field.name.equals("explosion") && field.desc.equals("Z")) {
            hasExplosive = true;
         }
      }

      for (MethodNode method : bullet.methods) {
         if ((method.name.equals("tick") || method.name.equals("m_8119_")) && method.desc.equals("()V")) {
            int calls = 0;

            Iterator<AbstractInsnNode> iterator = method.instructions.iterator();
            while (iterator.hasNext()) {
               AbstractInsnNode instruction = iterator.next();
               if (instruction instanceof MethodInsnNode call && call.name.equals("onBulletTick") && call.desc.equals("()V")) {
                  calls++;
               }
            }

            // If more than one tick matches, the last one scanned decides.
            tick = calls == 1;
         }

         if (method.name.equals("getDamage") && method.desc.equals("(Lnet/minecraft/world/phys/Vec3;)F")) {
            getDamage = true;
         }

         if (method.name.equals("onBulletTick") && method.desc.equals("()V")) {
            onBulletTick = true;
         }
      }

      return tick && getDamage && onBulletTick && hasExplosive && acceptsDecalPath(bullet);
   }

   /**
    * Scans onHitBlock in order. After the hit event is constructed, each boolean post or
    * isCanceled call is checked for an early-return guard, and the answer is fixed at the first
    * NEW of BulletHoleOption. Without that allocation, or without onHitBlock, the path is
    * rejected.
    */
   public static boolean acceptsDecalPath(ClassNode bullet) {
      for (MethodNode method : bullet.methods) {
         if (method.name.equals("onHitBlock")
            && method.desc
               .equals("(Lnet/minecraft/world/phys/BlockHitResult;Lnet/minecraft/world/phys/Vec3;Lnet/minecraft/world/phys/Vec3;)V")) {
            boolean event = false;
            boolean guard = false;

            Iterator<AbstractInsnNode> iterator = method.instructions.iterator();
            while (iterator.hasNext()) {
               AbstractInsnNode instruction = iterator.next();
               if (instruction instanceof MethodInsnNode call) {
                  if (call.owner.equals("com/tacz/guns/api/event/server/AmmoHitBlockEvent") && call.name.equals("<init>")) {
                     event = true;
                  }

                  if (event
                     && (
                        call.name.equals("post") && call.desc.endsWith(")Z")
                           || call.owner.equals("com/tacz/guns/api/event/server/AmmoHitBlockEvent")
                              && call.name.equals("isCanceled")
                              && call.desc.equals("()Z")
                     )) {
                     // The last checked call sets guard, so a later unguarded call overrides an
                     // earlier guarded one.
                     AbstractInsnNode branch = nextCode(instruction);
                     // IFEQ followed directly by RETURN: a cancelled event stops the method.
                     guard = branch instanceof JumpInsnNode jump && jump.getOpcode() == Opcodes.IFEQ && nextCode(branch).getOpcode() == Opcodes.RETURN;
                  }
               }

               // NEW BulletHoleOption: the decal is only spawned after the guard.
               if (instruction instanceof TypeInsnNode type
                  && type.getOpcode() == Opcodes.NEW
                  && type.desc.equals("com/tacz/guns/particles/BulletHoleOption")) {
                  return event && guard;
               }
            }
         }
      }

      return false;
   }

   private static AbstractInsnNode nextCode(AbstractInsnNode instruction) {
      AbstractInsnNode next = instruction.getNext();

      // Skip labels, line numbers and frames, which have no opcode.
      while (next != null && next.getOpcode() < 0) {
         next = next.getNext();
      }

      // NOP at the end of the list lets callers read an opcode without a null check; it never
      // matches IFEQ or RETURN.
      return next == null ? new InsnNode(Opcodes.NOP) : next;
   }

   /**
    * Requires the exact particle constructor signature, plus shouldRemove returning boolean.
    */
   public static boolean acceptsDecal(ClassNode decal) {
      boolean constructor = false;
      boolean lifetime = false;

      for (MethodNode method : decal.methods) {
         if (method.name.equals("<init>")
            && method.desc
               .equals(
                  "(Lnet/minecraft/client/multiplayer/ClientLevel;"
                     + "DDDLnet/minecraft/core/Direction;Lnet/minecraft/core/BlockPos;"
                     + "Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V"
               )) {
            constructor = true;
         }

         if (method.name.equals("shouldRemove") && method.desc.equals("()Z")) {
            lifetime = true;
         }
      }

      return constructor && lifetime;
   }

   public static boolean acceptsGlass(ClassNode glass) {
      // The handler must be static.
      return glass.methods.stream().anyMatch(m -> m.name.equals("onAmmoHitBlock") && m.desc.equals("(Lcom/tacz/guns/api/event/server/AmmoHitBlockEvent;)V") && (m.access & Opcodes.ACC_STATIC) != 0);
   }

   @Override
   public void onLoad(String mixinPackage) {
      try {
         // Any lookup failure, such as an absent class, marks the whole set incompatible.
         this.compatible = accepts(MixinService.getService().getBytecodeProvider().getClassNode("com.tacz.guns.entity.EntityKineticBullet", true))
            && acceptsGlass(MixinService.getService().getBytecodeProvider().getClassNode("com.tacz.guns.event.ammo.DestroyGlassBlock", true))
            && acceptsDecal(MixinService.getService().getBytecodeProvider().getClassNode("com.tacz.guns.client.particle.BulletHoleParticle", true));
      } catch (Exception unavailable) {
         this.compatible = false;
         LoggerFactory.getLogger("pridetec").info("TaCZ hook preflight unavailable: {}", unavailable.toString());
      }

      if (!this.compatible) {
         LoggerFactory.getLogger("pridetec").info("TaCZ glass adapter inactive: absent or unsupported bullet hooks; native behavior retained.");
      }
   }

   @Override
   public boolean shouldApplyMixin(String target, String mixinClass) {
      return this.compatible;
   }

   @Override
   public void preApply(String target, ClassNode classNode, String mixinClass, IMixinInfo mixinInfo) {
   }

   @Override
   public void postApply(String target, ClassNode classNode, String mixinClass, IMixinInfo mixinInfo) {
      Set<String> calls = new HashSet<>();

      for (MethodNode method : classNode.methods) {
         Iterator<AbstractInsnNode> iterator = method.instructions.iterator();
         while (iterator.hasNext()) {
            AbstractInsnNode instruction = iterator.next();
            if (instruction instanceof MethodInsnNode call) {
               for (String suffix : List.of(
                  "glass$taczHold",
                  "glass$taczContact",
                  "glass$taczDamage",
                  "glass$taczGlass",
                  "glass$taczDecalBorn",
                  "glass$taczDecalLifetime"
               )) {
                  if (call.name.endsWith(suffix)) {
                     calls.add(suffix);
                  }
               }
            }
         }
      }

      // The bullet must contain exactly three distinct hook calls.
      if (target.endsWith("EntityKineticBullet") && calls.size() == 3) {
         applied |= 1;
      }

      if (target.endsWith("DestroyGlassBlock") && calls.contains("glass$taczGlass")) {
         applied |= 2;
      }

      // The particle needs both decal hooks; a miss blocks hooksReady for good.
      if (target.endsWith("BulletHoleParticle")
         && (!calls.contains("glass$taczDecalBorn") || !calls.contains("glass$taczDecalLifetime"))) {
         failed = true;
      }

      // For example, the bullet gives 1 and the glass handler gives 2, and 1 | 2 = 3, so hooks are
      // ready unless a particle failed.
      hooksReady = applied == 3 && !failed;
      // Warns only when this target received none of the hook calls.
      if (calls.isEmpty()) {
         LoggerFactory.getLogger("pridetec").warn("TaCZ glass adapter inactive: incomplete injections; native behavior retained.");
      }
   }

   @Override
   public String getRefMapperConfig() {
      return null;
   }

   @Override
   public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {
   }

   @Override
   public List<String> getMixins() {
      // No mixins beyond those listed in the config.
      return null;
   }
}
