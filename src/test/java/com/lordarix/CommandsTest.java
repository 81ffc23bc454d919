package com.lordarix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lordarix.client.ClientState;
import com.lordarix.client.gui.LordarixScreen;

import java.nio.file.Path;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

/** The /lordarix command on the host with a second player, Alex. */
class CommandsTest {
    @TempDir
    static Path dir;
    static Host host;
    static ServerPlayer alex;

    @BeforeAll
    static void start() {
        host = Host.start(dir, "Player");
        host.input("join Alex");
        alex = host.server.getPlayerList().getPlayerByName("Alex");
    }

    @AfterAll
    static void stop() {
        host.input("quit");
    }

    /** Money add by an operator only, shown in the tab list; pay with its limit and the received notice; the menu. */
    @Test
    void moneyPayAndMenu() {
        host.input("op Player");
        host.input("/lordarix money set Alex 0");
        host.input("/lordarix money set Player 0");
        host.input("as Alex /lordarix money add Alex 12.50");
        assertEquals(0, Economy.account(alex).balance);
        host.input("/lordarix money add Alex 12.50");
        assertTrue(host.input("tab").contains("Alex  $12.50"));

        host.input("as Alex /lordarix pay Player 2.25");
        assertEquals(225, ClientState.balance);
        assertEquals(1025, Economy.account(alex).balance);
        assertTrue(ClientState.toasts.stream().anyMatch(t -> t.text().equals("You received $2.25")));
        assertTrue(host.input("/lordarix pay Alex 2.26").contains("can't pay $2.26"));
        assertEquals(225, ClientState.balance);

        host.input("/lordarix");
        assertInstanceOf(LordarixScreen.class, host.client.gui.screen());
        host.input("key 256");
    }

    /** The rules: take stops at zero, set replaces, more than two decimals is refused, a non-operator can still pay. */
    @Test
    void amountRules() {
        host.input("op Player");
        host.input("/lordarix money set Alex 3");
        host.input("/lordarix money take Alex 5");
        assertEquals(0, Economy.account(alex).balance);
        assertTrue(host.input("/lordarix money add Alex 0.001").contains("two decimals"));
        assertEquals(0, Economy.account(alex).balance);
        host.input("/lordarix money add Alex 1");
        host.input("as Alex /lordarix pay Player 0.40");
        assertEquals(60, Economy.account(alex).balance);
    }
}
