package com.lordarix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lordarix.client.ClientState;
import com.lordarix.client.gui.LordarixScreen;
import com.lordarix.net.Net;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;
import standin.HubServer;

/** The leaderboard and the hub on one host named Alpha; a second server, Beta, talks to the same hub over its HTTP endpoints. */
class HubTest {
    @TempDir
    Path dir;
    private Host host;
    private String hubAddress;

    /** Join from the board page, drops both ways with their origin, both servers on the global board, consent kept, a stopped hub. */
    @Test
    void twoServersShareFeedAndBoard() throws Exception {
        HubServer hub = HubServer.start(0);
        hubAddress = "http://127.0.0.1:" + hub.port();
        Path config = dir.resolve("config/lordarix-hub.json");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "{\"address\": \"" + hubAddress + "\", \"server\": \"Alpha\"}");
        host = Host.start(dir, "Player");
        try {
            host.input("op Player");
            host.input("key 75");
            ((LordarixScreen) host.client.gui.screen()).selectTab(LordarixScreen.Tab.BOARD);
            until(() -> clickText("Join"));
            assertTrue(Files.readString(config).contains("\"consent\": 1"));

            // A notable drop here reaches the hub with this server as its origin.
            host.input("key 256");
            host.input("/lordarix money add Player 1000");
            for (int i = 0; i < 40 && ClientState.feed.isEmpty(); i++) {
                ClientPlayNetworking.send(new Net.OpenCase("starter", 5, true));
                for (int t = 0; t < 50; t++) host.step();
            }
            until(() -> get("/drops?after=0&server=Beta").contains("\"origin\":\"Alpha\""));

            // Beta's drop and best luck reach this server's feed and global board.
            post("/drop?server=Beta", "{\"player\":\"Bob\",\"item\":\"minecraft:diamond\",\"count\":1,\"value\":500,"
                    + "\"tier\":3,\"source\":\"starter\",\"origin\":\"\"}");
            post("/luck?server=Beta", "{\"name\":\"Bob\",\"odds\":0.1,\"item\":\"minecraft:diamond\",\"count\":1,"
                    + "\"game\":\"starter\",\"origin\":\"\",\"verified\":false,\"raw\":0.1,\"tries\":1,"
                    + "\"uuid\":\"00000000-0000-0000-0000-00000000000b\",\"key\":\"cases\"}");
            until(() -> ClientState.feed.stream().anyMatch(c -> c.drop().player().equals("Bob")
                    && c.drop().origin().equals("Beta")));
            ClientState.leaderboard = null;
            ClientPlayNetworking.send(new Net.LeaderboardRequest("all"));
            until(() -> ClientState.leaderboard != null && "ok".equals(ClientState.leaderboard.status()));
            var global = ClientState.leaderboard.global();
            assertTrue(global.stream().anyMatch(r -> r.name().equals("Player") && r.origin().equals("Alpha")), global::toString);
            assertTrue(global.stream().anyMatch(r -> r.name().equals("Bob") && r.origin().equals("Beta")), global::toString);
            assertTrue(get("/board?game=all&server=Beta").contains("\"name\":\"Player\""));

            // The consent outlasts a restart; with the hub gone the board says so and the local board still answers.
            host.input("restart");
            assertEquals(1, ClientState.hubConsent);
            hub.stop();
            host.input("key 75");
            ((LordarixScreen) host.client.gui.screen()).selectTab(LordarixScreen.Tab.BOARD);
            until(() -> host.client.frame().texts().stream().anyMatch(t -> t.text().equals("Unreachable")));
            assertTrue(host.client.frame().texts().stream().anyMatch(t -> t.text().equals("Player")));
        } finally {
            host.input("quit");
            hub.stop();
        }
    }

    /** Clicks the first drawn text equal to label; false when none is drawn. */
    private boolean clickText(String label) {
        var text = host.client.frame().texts().stream().filter(t -> t.text().equals(label)).findFirst();
        text.ifPresent(t -> host.input("click " + (t.x() + 2) + " " + (t.y() + 2)));
        return text.isPresent();
    }

    /** Ticks and waits until the condition holds, for at most ten seconds. */
    private void until(BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + 10_000; !condition.getAsBoolean(); ) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            host.waitMs(50);
        }
    }

    private String get(String path) {
        return send(HttpRequest.newBuilder(URI.create(hubAddress + path)).build());
    }

    private void post(String path, String body) {
        send(HttpRequest.newBuilder(URI.create(hubAddress + path)).POST(HttpRequest.BodyPublishers.ofString(body)).build());
    }

    private static String send(HttpRequest request) {
        try {
            return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
