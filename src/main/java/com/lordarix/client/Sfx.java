package com.lordarix.client;

import com.lordarix.Sounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;

/**
 * Sounds with a delay wait in QUEUE until update() runs at or after their due time; the debounce
 * stamps are per kind of sound.
 */
public final class Sfx {
    private static final List<Pending> QUEUE = new ArrayList<>();
    private static long lastClickMs;
    private static long lastWheelMs;

    private Sfx() {}

    private record Pending(long at, SoundEvent sound, float pitch, float volume) {}

    private static void play(SoundInstance sound) {
        // At volume zero the sound is never handed to the sound manager at all.
        if (ClientSettings.volume() > 0) Minecraft.getInstance().getSoundManager().play(sound);
    }

    private static void play(SoundEvent sound, float pitch, float volume) {
        // Each call's volume is scaled by the user setting, e.g. 0.7 at a setting of 0.5 plays at
        // 0.35.
        play(SimpleSoundInstance.forUI(sound, pitch, volume * ClientSettings.volume()));
    }

    private static void play(Holder<SoundEvent> sound, float pitch, float volume) {
        play(sound.value(), pitch, volume);
    }

    private static void after(long ms, Holder<SoundEvent> sound, float pitch, float volume) {
        after(ms, sound.value(), pitch, volume);
    }

    private static void after(long ms, SoundEvent sound, float pitch, float volume) {
        // Delays count from now, so several after() calls in one method play as a timed sequence.
        QUEUE.add(new Pending(System.currentTimeMillis() + ms, sound, pitch, volume));
    }

    /** Fire due delayed sounds. */
    public static void update() {
        if (QUEUE.isEmpty()) return;
        long now = System.currentTimeMillis();
        // Walking backwards lets remove(i) drop an entry without shifting the ones not yet
        // checked.
        for (int i = QUEUE.size() - 1; i >= 0; i--) {
            Pending p = QUEUE.get(i);
            if (now >= p.at()) {
                QUEUE.remove(i);
                play(p.sound(), p.pitch(), p.volume());
            }
        }
    }

    public static void click() {
        long now = System.currentTimeMillis();
        if (now - lastClickMs < 60) return; // debounce rapid repeats
        lastClickMs = now;
        play(SoundEvents.UI_BUTTON_CLICK, 1.0f, 0.7f);
    }

    public static void tick(float pitch) {
        play(SoundEvents.NOTE_BLOCK_HAT, pitch, 0.45f);
    }

    /** A semitone offset (12 = unchanged pitch) as a pitch multiplier. */
    private static float note(int semitone) {
        // Examples: note(7) ≈ 0.749, note(16) ≈ 1.26, note(19) ≈ 1.50, note(24) = 2.0.
        return (float) Math.pow(2.0, (semitone - 12) / 12.0);
    }

    // --- wheel ---
    /** One pocket passing the pointer, with a slightly randomised pitch; louder as
     *  {@code slowdown} grows. */
    public static void wheelTick(float slowdown) {
        long now = System.currentTimeMillis();
        if (now - lastWheelMs < 45) return; // debounce rapid repeats
        lastWheelMs = now;
        // Pitch falls in 0.96 to 1.04.
        float pitch = 0.96F + (float) Math.random() * 0.08F;
        // With slowdown 1 the volume is 0.8; slowdown is not clamped here.
        play(Sounds.WHEEL_TICK, pitch, 0.55F + 0.25F * slowdown);
    }

    /** The ball coming to rest. */
    public static void wheelStop() {
        play(Sounds.WHEEL_STOP, 1.0F, 0.8F);
    }

    // --- slots ---
    public static void slotsPull() {
        play(SoundEvents.PISTON_EXTEND, 0.7f, 0.5f);
        // A rising arpeggio after the lever.
        after(60, SoundEvents.NOTE_BLOCK_PLING, note(7), 0.35f);
        after(120, SoundEvents.NOTE_BLOCK_PLING, note(12), 0.35f);
        after(180, SoundEvents.NOTE_BLOCK_PLING, note(16), 0.35f);
    }

    private static long lastReelMs;
    private static int reelStep;

    /** One tick while the reels are moving, stepping through a short note figure. */
    public static void reelTick(float pitch) {
        long now = System.currentTimeMillis();
        if (now - lastReelMs < 75) return; // debounce rapid repeats
        lastReelMs = now;
        int[] figure = new int[]{12, 16, 19, 16, 14, 17, 21, 17};
        // reelStep is never reset, so the figure carries on where the last spin left it.
        int semis = figure[reelStep++ % figure.length];
        play(SoundEvents.NOTE_BLOCK_IRON_XYLOPHONE, note(semis), 0.22f);
    }

    /** A reel stopping; each later reel rings a higher bell note. */
    public static void reelStop(int reel) {
        int[] run = new int[]{12, 16, 19, 24, 24};
        // reel must be non-negative; reels past index 4 reuse the top note.
        play(SoundEvents.NOTE_BLOCK_BELL, note(run[Math.min(reel, run.length - 1)]), 0.55f);
        play(SoundEvents.NOTE_BLOCK_BASEDRUM, 0.8f, 0.4f);
    }

    /** The win itself: a chord run, then a burst of coin chimes whose count grows
     *  with the tier. */
    public static void payout(int tier) {
        int[] chord = tier >= 3
                ? new int[]{12, 16, 19, 24, 19, 24}
                : new int[]{12, 16, 19, 24};
        for (int i = 0; i < chord.length; i++) {
            after(i * 85L, SoundEvents.NOTE_BLOCK_PLING, note(chord[i]), 0.55f);
            after(i * 85L, SoundEvents.NOTE_BLOCK_BELL, note(chord[i]), 0.3f);
        }
        // The coins start as the chord ends, e.g. 6 × 85 = 510 ms for tier 3 and up.
        long t = chord.length * 85L;
        // Tier 0 gives 6 coins and tier 3 gives 27, spaced 50 ms apart.
        int coins = 6 + tier * 7;
        for (int i = 0; i < coins; i++) {
            // Pitch climbs as the pile grows.
            float p = 1.2f + (i % 5) * 0.12f + i * 0.01f;
            // The i % 5 ladder repeats while i × 0.01 lifts it, so the cap at 2.0 applies only to
            // late coins.
            after(t + i * 50L, SoundEvents.EXPERIENCE_ORB_PICKUP, Math.min(2.0f, p), 0.28f);
        }
        if (tier >= 3) after(t, SoundEvents.BEACON_ACTIVATE, 1.6f, 0.4f);
    }

    public static void reveal(int tier) {
        if (tier >= 4) {
            // Jackpot: the beacon hum, then a bell run climbing to an octave above
            // where it started, with the amethyst shimmer.
            play(SoundEvents.BEACON_ACTIVATE, 1.5f, 0.45f);
            after(0, SoundEvents.NOTE_BLOCK_BELL, 1.0f, 0.8f);
            // 1.26, 1.5 and 2.0 are close to note(16), note(19) and note(24).
            after(90, SoundEvents.NOTE_BLOCK_BELL, 1.26f, 0.8f);
            after(180, SoundEvents.NOTE_BLOCK_BELL, 1.5f, 0.8f);
            after(300, SoundEvents.NOTE_BLOCK_BELL, 2.0f, 0.9f);
            after(380, SoundEvents.AMETHYST_BLOCK_RESONATE, 1.2f, 0.7f);
        } else if (tier >= 2) {
            // 1.19 and 1.78 are close to note(15) and note(22).
            after(0, SoundEvents.NOTE_BLOCK_BELL, 1.19f, 0.6f);
            after(110, SoundEvents.NOTE_BLOCK_BELL, 1.78f, 0.6f);
            after(110, SoundEvents.AMETHYST_BLOCK_CHIME, 1.1f, 0.5f);
        } else {
            play(SoundEvents.NOTE_BLOCK_PLING, 1.5f, 0.5f);
        }
    }

    public static void lose() {
        play(SoundEvents.NOTE_BLOCK_BASS, 0.6f, 0.5f);
        after(120, SoundEvents.NOTE_BLOCK_BASS, 0.5f, 0.45f);
    }

    public static void cash() {
        play(SoundEvents.EXPERIENCE_ORB_PICKUP, 1.5f, 0.5f);
    }
}
