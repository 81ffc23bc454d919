/*
 * Keeps a cash wager between zero and ClientState.balance and lets the player set it by typing
 * digits, dragging a slider or pressing quick-amount chips. render draws the control each frame
 * and wires the click callbacks that change amount. Clicking the field starts typing mode;
 * keyPressed and charTyped then feed the input buffer, and commit turns the typed whole-dollar
 * figure into the stored amount. The slider and chips leave typing mode.
 */
package com.lordarix.client.gui;

import com.lordarix.Money;
import com.lordarix.client.ClientState;

import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;

import org.lwjgl.glfw.GLFW;

/** A cash wager control: typed field, slider and quick-amount chips. */
final class CashBet {
    private long amount;
    private boolean focused;
    private final StringBuilder input = new StringBuilder();

    long amount() {
        // Re-clamped on every read because the balance may have dropped since the wager was set:
        // amount 5000 with balance 3000 returns 3000.
        amount = Math.max(0L, Math.min(amount, ClientState.balance));
        return amount;
    }

    /** Restores a wager, clamped to the current balance. */
    void restore(long value) {
        amount = Math.max(0L, Math.min(value, ClientState.balance));
    }

    void clear() {
        // Committing first drops focus and empties the buffer, so no leftover typed text survives
        // the reset.
        commit();
        amount = 0L;
    }

    boolean focused() {
        return focused;
    }

    void commitIfFocused() {
        if (focused) commit();
    }

    /** field and slider in one control */
    float render(float x, float y, float w, boolean lock, long now) {
        long bal = ClientState.balance;
        amount = Math.max(0, Math.min(amount, bal));
        float fw = Math.min(150, w * 0.5f);
        float fx = x + (w - fw) / 2;
        // When locked the callback is null, so clicks do nothing; a click starts an empty buffer
        // rather than editing the shown figure.
        boolean hover = Ui.button(fx, y, fx + fw, y + 24, lock ? null: () -> {
            focused = true;
            input.setLength(0);
        });
        Ui.card(fx, y, fx + fw, y + 24, 6, focused ? Theme.ACCENT: hover ? Theme.alpha(Theme.TEXT, 80): Theme.LINE, Theme.CARD);
        // now / 500 % 2 blinks the cursor, switching every 500 ms.
        String shown = focused
                       ? "$" + (input.isEmpty() ? "": input.toString()) + (
                        now / 500 % 2 == 0 ? "_": ""): Money.format(amount);
        Ui.textCenter(shown, fx + fw / 2, y + 7, focused ? Theme.ACCENT: amount > 0 ? Theme.TEXT: Theme.MUTED, 1.33f);
        // The bal <= 0 guard avoids dividing by zero. Dragging maps the fraction back: 0.25 of
        // 10000 gives 2500.
        Ui.slider(x + 12, y + 32, x + w - 12, y + 36, bal <= 0 ? 0: (float) amount / bal, !lock && bal > 0, f -> {
            focused = false;
            amount = Math.round(f * bal);
        });
        float by = y + 44;
        // Four chips share the row with three 4-unit gaps, 12 in total.
        float bw = (Math.min(w - 16, 260) - 12) / 4;
        float bx = x + (w - (bw * 4 + 12)) / 2;
        chip(bx, by, bw, "1/4", !lock && bal > 0, () -> set(bal / 4));
        chip(bx + bw + 4, by, bw, "1/2", !lock && bal > 0, () -> set(bal / 2));
        chip(bx + (bw + 4) * 2, by, bw, T.tr("wheel.all_in"), !lock && bal > 0, () -> set(bal));
        chip(bx + (bw + 4) * 3, by, bw, T.tr("wheel.clear"), !lock && amount > 0, () -> set(0));
        return 64;
    }

    private void chip(float x, float y, float w, String label, boolean on, Runnable act) {
        Ui.chip(x, y, x + w, y + 20, label, false, on, act);
    }

    private void set(long v) {
        amount = v;
        focused = false;
        input.setLength(0);
    }

    /** typed "50" becomes $50, not five cents */
    private void commit() {
        if (!input.isEmpty())
            try {
                // Typed digits are whole dollars: "50" becomes 5000, capped at the balance.
                amount = Math.min(ClientState.balance, Long.parseLong(input.toString()) * 100);
            } catch (NumberFormatException e) {
                amount = ClientState.balance;
            }
        focused = false;
        input.setLength(0);
    }

    /** @return whether the key was consumed */
    boolean keyPressed(KeyEvent e) {
        if (!focused) return false;
        if (e.key() == GLFW.GLFW_KEY_BACKSPACE) {
            if (!input.isEmpty()) input.setLength(input.length() - 1);
        }
        else if (e.key() == GLFW.GLFW_KEY_ENTER || e.key() == GLFW.GLFW_KEY_KP_ENTER
                || e.key() == GLFW.GLFW_KEY_ESCAPE) commit();
        // Any key is consumed while focused, so other handlers never see it.
        return true;
    }

    boolean charTyped(CharacterEvent e) {
        if (!focused) return false;
        String s = e.codepointAsString();
        if (s.length() == 1 && Character.isDigit(s.charAt(0)) && input.length() < 12) input.append(s);
        return true;
    }
}
