/*
 * Listens for TNT entities joining a world and grants advancements to the server player the TNT
 * reports. One advancement is granted on every such TNT, and a second once eight arrive within
 * four seconds. Per-player arrival times are kept in a map keyed by UUID.
 */
package com.example.forcedmulticore;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.advancements.Advancement;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.item.TNTEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.event.entity.EntityJoinWorldEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

final class TntAdvancementTracker {
    private static final long WINDOW_MS = 4000L;
    private static final int CHAIN_COUNT = 8;
    /**
     * Each deque holds times in ascending order, oldest first, because new times are only appended
     * at the tail.
     */
    private final Map<UUID, ArrayDeque<Long>> ignitions = new HashMap<>();

    @SubscribeEvent
    public void onEntityJoin(EntityJoinWorldEvent event) {
        if (event.getWorld().func_201670_d() || !(event.getEntity() instanceof TNTEntity)) {
            return;
        }

        LivingEntity placer = ((TNTEntity) event.getEntity()).func_94083_c();
        if (!(placer instanceof ServerPlayerEntity)) {
            return;
        }

        ServerPlayerEntity player = (ServerPlayerEntity) placer;
        grant(player, "oh_my_pc");

        // Sliding window of recent ignition times per player
        long now = System.currentTimeMillis();
        ArrayDeque<Long> recent = ignitions.computeIfAbsent(player.func_110124_au(), ignored -> new ArrayDeque<>());
        // This drops times older than the window. For example, with entries 0 and 3000 and now
        // 4500, 0 is removed (4500 > 4000) and 3000 is kept.
        while (!recent.isEmpty() && now - recent.peekFirst() > WINDOW_MS) {
            recent.removeFirst();
        }
        recent.addLast(now);
        if (recent.size() >= CHAIN_COUNT) {
            grant(player, "oh_no");
            // Clearing makes the next grant need eight fresh entries instead of firing on every
            // later one.
            recent.clear();
        }
    }

    private static void grant(ServerPlayerEntity player, String path) {
        // The advancement is looked up under the mod's namespace, and a missing one is skipped.
        Advancement advancement = player.func_184102_h().func_191949_aK().func_192778_a(new ResourceLocation(ForcedMultiCoreMod.MOD_ID, path));
        if (advancement != null) {
            player.func_192039_O().func_192750_a(advancement, "ignited");
        }
    }
}
