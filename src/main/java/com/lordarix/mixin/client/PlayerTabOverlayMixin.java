/*
 * Adds each player's cached balance to the name shown in the tab list, by rewriting the component
 * that getNameForDisplay returns; players with no cached balance keep their name unchanged.
 */
package com.lordarix.mixin.client;

import com.lordarix.Money;
import com.lordarix.client.ClientState;

import net.minecraft.client.gui.components.PlayerTabOverlay;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(PlayerTabOverlay.class)
public class PlayerTabOverlayMixin {
    @Inject(method = "getNameForDisplay", at = @At("RETURN"), cancellable = true)
    private void lordarix$appendBalance(PlayerInfo info, CallbackInfoReturnable<Component> cir) {
        Long cents = ClientState.balances.get(info.getProfile().id());
        // A null result means no balance is known for this player.
        if (cents == null) return;
        // copy() gives a mutable component to append the compact amount to, after two spaces.
        cir.setReturnValue(cir.getReturnValue().copy()
                .append(Component.literal("  " + Money.compact(cents)).withColor(0x3DDC84)));
    }
}
