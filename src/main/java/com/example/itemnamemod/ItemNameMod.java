/*
 * Keeps item-name visibility state and applies it when item entities join a level. Two server
 * commands write the shared static state: a per-player UUID map and a global default. The join
 * handler reads that state for the player returned by the level lookup around the item. When the
 * lookup finds no player, or the flag for that player is false, it passes false to m_20340_;
 * otherwise it names the item from its stack and passes true.
 */
package com.example.itemnamemod;

import com.mojang.brigadier.CommandDispatcher;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;

@Mod("itemnamemod")
public class ItemNameMod {

    /**
     * The shown code stores only true values here, so a missing key means the player falls back to
     * itemNamesForAll.
     */
    private static final Map<UUID, Boolean> playersWithItemNames = new HashMap<>();
    private static boolean itemNamesForAll = false;

    public ItemNameMod() {
        // The handlers are instance methods, so registering this instance is what lets both
        // @SubscribeEvent methods receive events.
        MinecraftForge.EVENT_BUS.register(this);
    }

    private void setup(FMLCommonSetupEvent event) {
    }

    @SubscribeEvent
    public void registerCommands(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();

        dispatcher.register(Commands.m_82127_("itemnameallon")
                .requires(source -> source.m_6761_(4))
                .executes(context -> {
                    // Only players in this list get entries; players arriving later rely on the
                    // global flag set just below.
                    for (Player player : context.getSource().m_81377_().m_6846_().m_11314_()) {
                        playersWithItemNames.put(player.m_20148_(), true);
                    }
                    itemNamesForAll = true;
                    context.getSource().m_81354_(Component.m_237113_("Item names are now visible for all players."), true);
                    return 1;
                }));

        dispatcher.register(Commands.m_82127_("itemnamealloff")
                .requires(source -> source.m_6761_(4))
                .executes(context -> {
                    // Clearing the map leaves no entries, so every later lookup falls back to the
                    // global flag, now false.
                    playersWithItemNames.clear();
                    itemNamesForAll = false;
                    context.getSource().m_81354_(Component.m_237113_("Item names are now hidden for all players."), true);
                    return 1;
                }));
    }

    @SubscribeEvent
    public void onEntityJoinLevel(EntityJoinLevelEvent event) {
        Entity entity = event.getEntity();
        if (entity instanceof ItemEntity) {
            ItemEntity itemEntity = (ItemEntity) entity;
            // The name is shown only if the closest player within 5 blocks has item names turned on
            Player nearestPlayer = event.getLevel().m_45930_(itemEntity, 5.0D);
            
            if (nearestPlayer != null) {
                UUID playerUUID = nearestPlayer.m_20148_();
                // Example: with no entry for this UUID and itemNamesForAll true, getOrDefault
                // returns true and the item is named.
                if (playersWithItemNames.getOrDefault(playerUUID, itemNamesForAll)) {
                    ItemStack itemStack = itemEntity.m_32055_();
                    MutableComponent itemName = Component.m_237115_(itemStack.m_41720_().m_5671_(itemStack));
                    itemEntity.m_6593_(itemName);
                    itemEntity.m_20340_(true);
                } else {
                    itemEntity.m_20340_(false);
                }
            } else {
                itemEntity.m_20340_(false);
            }
        }
    }
}
