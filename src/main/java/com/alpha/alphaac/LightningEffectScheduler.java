package com.alpha.alphaac;

import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Lightning effect scheduler. Strikes a lightning effect with thunder at the given
 * location on each run and cancels itself after eight strikes.
 */
final class LightningEffectScheduler extends BukkitRunnable {

   private int ticks = 0;
   private Location location;

   LightningEffectScheduler(Location location) {
      this.location = location;
   }

   /**
    * Each run strikes once; the ninth run cancels without striking, so eight strikes in total.
    */
   @Override
   public final void run() {
      if (this.ticks >= 8) {
         this.cancel();
         return;
      }

      this.location.getWorld().strikeLightningEffect(this.location);
      // A sound that fails only skips the thunder; the strike still happens and is counted, so the
      // task still cancels after eight strikes.
      try {
         this.location.getWorld().playSound(this.location, Sound.ENTITY_LIGHTNING_BOLT_THUNDER, 1.0F, 1.0F);
      } catch (Throwable e) {
      }

      this.ticks++;
   }
}
