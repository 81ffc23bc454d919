package com.lordarix;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.sounds.SoundEvent;

/**
 * The sound effects the wheel plays.
 */
public final class Sounds {

    /** Played as the wheel ticks past slices. */
    public static final SoundEvent WHEEL_TICK = register("wheel_tick");

    /** Played when the wheel stops. */
    public static final SoundEvent WHEEL_STOP = register("wheel_stop");

    private Sounds() {
    }

    private static SoundEvent register(String name) {
        // The same id serves as both the event's sound location and its registry key.
        SoundEvent event = SoundEvent.createVariableRangeEvent(Lordarix.id(name));
        // Registration runs in these static initializers, so this class must load, through init(),
        // before either field is used.
        return Registry.register(BuiltInRegistries.SOUND_EVENT, Lordarix.id(name), event);
    }

    /** Forces class loading, and with it registration. */
    public static void init() {
    }
}
