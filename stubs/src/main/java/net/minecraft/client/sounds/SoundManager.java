// Stand-in for Minecraft's SoundManager, for the host in stubs/: records what plays instead of playing it.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundManager {
    private final List<SoundInstance> played = new ArrayList<>();

    public void play(SoundInstance sound) {
        played.add(sound);
    }

    /** Every sound played so far, oldest first. */
    public List<SoundInstance> played() {
        return List.copyOf(played);
    }
}
