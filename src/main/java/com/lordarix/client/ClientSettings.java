package com.lordarix.client;

import com.lordarix.Lordarix;
import com.lordarix.net.Net;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;

/** The player's own preferences, saved as lordarix-client.json in the config
 *  directory. Touched only on the client. */
public final class ClientSettings {

    private ClientSettings() {
    }

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private static Values values = new Values();

    /** The on-disk shape; Gson reads and writes these fields directly. */
    private static final class Values {
        /** Show an item's value in its tooltip. */
        boolean tooltipPrices = true;
        /** How an automatic sale is announced outside the menu: off, actionbar,
         *  or chat. Inside the menu a toast announces it instead. */
        String autosellNotice = "off";
        /** The autosell preference sent to the server. */
        boolean autosellWhenFull = false;
        /** Scales how loud the sounds play. */
        float volume = 1.0f;
    }

    public static boolean tooltipPrices() {
        return values.tooltipPrices;
    }

    public static String autosellNotice() {
        return values.autosellNotice;
    }

    public static boolean autosellWhenFull() {
        return values.autosellWhenFull;
    }

    /** 0..1, scaling the sounds. */
    public static float volume() {
        return values.volume;
    }

    public static void setTooltipPrices(boolean shown) {
        values.tooltipPrices = shown;
        save();
    }

    public static void setAutosellNotice(String mode) {
        values.autosellNotice = mode;
        save();
    }

    /** Also tells the server. */
    public static void setAutosellWhenFull(boolean on) {
        values.autosellWhenFull = on;
        save();
        sendToServer();
    }

    public static void setVolume(float value) {
        values.volume = Math.max(0f, Math.min(1f, value));
        save();
    }

    /** Sends the autosell preference, if the server accepts it. */
    public static void sendToServer() {
        if (ClientPlayNetworking.canSend(Net.ClientPrefs.TYPE)) {
            ClientPlayNetworking.send(new Net.ClientPrefs(values.autosellWhenFull));
        }
    }

    private static Path path() {
        return FabricLoader.getInstance().getConfigDir().resolve("lordarix-client.json");
    }

    public static void load() {
        Path file = path();
        try {
            if (Files.exists(file)) {
                Values read = GSON.fromJson(Files.readString(file), Values.class);
                if (read != null) {
                    values = read;
                }
            }
        } catch (IOException | RuntimeException e) {
            Lordarix.LOG.warn("Could not read {}, using defaults: {}", file.getFileName(), e.toString());
        }
        if (!"actionbar".equals(values.autosellNotice) && !"chat".equals(values.autosellNotice)) {
            values.autosellNotice = "off";
        }
    }

    private static void save() {
        Path file = path();
        try {
            Files.writeString(file, GSON.toJson(values));
        } catch (IOException e) {
            Lordarix.LOG.warn("Could not save {}: {}", file.getFileName(), e.toString());
        }
    }
}
