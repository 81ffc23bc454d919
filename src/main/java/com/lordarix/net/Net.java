/*
 * Defines every custom payload exchanged between client and server and how each one is encoded
 * onto a FriendlyByteBuf. Each nested record pairs a Type, built by typeOf, with a StreamCodec
 * whose writer and reader must touch fields in the same order. The readers that build a record
 * inline rely on Java evaluating constructor arguments left to right to keep that order.
 * registerOnce hands fourteen client-to-server and fourteen server-to-client types to Fabric's
 * registry, and it must run before any of them is sent or received. The shared helpers
 * writeStrings, readStrings and readSize handle length-prefixed lists, and readSize rejects counts
 * outside 0..4096 while decoding.
 */
package com.lordarix.net;

import com.lordarix.Lordarix;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Payload types and wire format for the client-server protocol.
 * <p>
 * List counts read through {@link #readSize} are capped at {@link #MAX_LIST}.
 */
public final class Net {

    /**
     * Upper bound for any count decoded through readSize: a list of 4096 entries is accepted, and
     * one of 4097 is rejected. Writers don't consult it, so senders must keep such lists within it
     * or the receiver fails to decode the payload.
     */
    private static final int MAX_LIST = 4096;
    /**
     * Set on the first registerOnce call and never cleared, so every later call returns early.
     */
    private static boolean registered;

    private Net() {
    }

    /**
     * Registers every payload type with its codec, grouped by direction. A type missing here
     * cannot be sent or received at all. Fabric's registry refuses a type registered twice, which
     * the flag prevents.
     */
    public static void registerOnce() {
        if (registered) {
            return;
        }
        // The flag is set before any registration, so a repeated call never reaches the registry.
        registered = true;

        // Client-to-server payloads for the play phase; each pairs a record's TYPE with its CODEC.
        PayloadTypeRegistry.serverboundPlay().register(RequestSync.TYPE, RequestSync.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(SellEntries.TYPE, SellEntries.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(WithdrawEntries.TYPE, WithdrawEntries.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(SellSlots.TYPE, SellSlots.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(OpenCase.TYPE, OpenCase.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(Upgrade.TYPE, Upgrade.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(SpinWheel.TYPE, SpinWheel.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(SpinSlots.TYPE, SpinSlots.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(WheelAgain.TYPE, WheelAgain.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(LeaderboardRequest.TYPE, LeaderboardRequest.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(HubConsent.TYPE, HubConsent.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(WheelCashOut.TYPE, WheelCashOut.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(AutoSellToggle.TYPE, AutoSellToggle.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(ClientPrefs.TYPE, ClientPrefs.CODEC);

        // Server-to-client payloads for the play phase, registered the same way.
        PayloadTypeRegistry.clientboundPlay().register(OpenScreen.TYPE, OpenScreen.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(Catalog.TYPE, Catalog.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(State.TYPE, State.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(Balances.TYPE, Balances.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(CaseResult.TYPE, CaseResult.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(UpgradeResult.TYPE, UpgradeResult.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(WheelResult.TYPE, WheelResult.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(SlotsResult.TYPE, SlotsResult.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(Drop.TYPE, Drop.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(Leaderboard.TYPE, Leaderboard.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(HubInfo.TYPE, HubInfo.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(Notice.TYPE, Notice.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(AutoSellList.TYPE, AutoSellList.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(AutoSold.TYPE, AutoSold.CODEC);
    }

    /**
     * Builds a payload Type around the identifier that Lordarix.id makes from path. Each record
     * calls this once for its static TYPE, and the paths must differ between records so that each
     * payload keeps its own distinct type.
     */
    private static <T extends CustomPacketPayload> CustomPacketPayload.Type<T> typeOf(String path) {
        return new CustomPacketPayload.Type<>(Lordarix.id(path));
    }

    /**
     * Reads a VarInt list count and accepts it only within 0..MAX_LIST, so an oversized or corrupt
     * count throws before any list is allocated. For example, 10 is returned as is, while -1 or
     * 5000 throws IllegalArgumentException and aborts decoding of the whole payload.
     */
    private static int readSize(FriendlyByteBuf buf) {
        int size = buf.readVarInt();
        if (size < 0 || size > MAX_LIST) {
            throw new IllegalArgumentException("List too long: " + size);
        }
        return size;
    }

    /**
     * Writes the count as a VarInt, then each string in list order. readStrings is its exact
     * inverse, so the two must change together.
     */
    private static void writeStrings(FriendlyByteBuf buf, List<String> strings) {
        buf.writeVarInt(strings.size());
        for (String string : strings) {
            buf.writeUtf(string);
        }
    }

    /**
     * Reads what writeStrings wrote. The count is checked through readSize first, so the ArrayList
     * capacity can never exceed MAX_LIST.
     */
    private static List<String> readStrings(FriendlyByteBuf buf) {
        int size = readSize(buf);
        List<String> out = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            out.add(buf.readUtf());
        }
        return out;
    }

    /**
     * Carries no data; receiving a packet of this type is the whole request.
     */
    public record RequestSync() implements CustomPacketPayload {
        public static final RequestSync INSTANCE = new RequestSync();
        public static final Type<RequestSync> TYPE = typeOf("request_sync");
        /**
         * The unit codec writes no bytes, and decoding always yields the shared INSTANCE.
         */
        public static final StreamCodec<FriendlyByteBuf, RequestSync> CODEC = StreamCodec.unit(INSTANCE);
        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** {@code consent} is sent shifted by one so that -1 travels as a non-negative VarInt. */
    public record HubInfo(int consent, boolean canAnswer) implements CustomPacketPayload {
        public static final Type<HubInfo> TYPE = typeOf("hub_info");
        /**
         * For example, consent -1 goes out as VarInt 0 and consent 2 goes out as 3. The reader
         * subtracts one to restore the original value.
         */
        public static final StreamCodec<FriendlyByteBuf, HubInfo> CODEC = StreamCodec.of(
            (buf, p) -> { buf.writeVarInt(p.consent + 1); buf.writeBoolean(p.canAnswer); },
            buf -> new HubInfo(buf.readVarInt() - 1, buf.readBoolean()));
        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * The only field is a single boolean.
     */
    public record HubConsent(boolean agreed) implements CustomPacketPayload {
        public static final Type<HubConsent> TYPE = typeOf("hub_consent");
        public static final StreamCodec<FriendlyByteBuf, HubConsent> CODEC = StreamCodec.of(
            (buf, p) -> buf.writeBoolean(p.agreed), buf -> new HubConsent(buf.readBoolean()));
        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record WheelCashOut() implements CustomPacketPayload {
        public static final WheelCashOut INSTANCE = new WheelCashOut();
        public static final Type<WheelCashOut> TYPE = typeOf("wheel_cash_out");
        public static final StreamCodec<FriendlyByteBuf, WheelCashOut> CODEC = StreamCodec.unit(INSTANCE);
        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** {@code by} is limited to 16 characters on the wire. */
    public record LeaderboardRequest(String by) implements CustomPacketPayload {
        public static final Type<LeaderboardRequest> TYPE = typeOf("leaderboard_request");
        /**
         * Both sides pass the 16 limit: a longer by fails encoding on the sender, and a longer
         * string is refused when the receiver decodes it.
         */
        public static final StreamCodec<FriendlyByteBuf, LeaderboardRequest> CODEC = StreamCodec.of(
            (buf, p) -> buf.writeUtf(p.by, 16), buf -> new LeaderboardRequest(buf.readUtf(16)));
        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * One leaderboard row. It has no codec of its own and travels only through
     * Leaderboard.writeRows and readRows, in the declaration order of its components.
     */
    public record BoardRow(String name, double odds, String item, int count, String game,
                           String origin, boolean verified, double raw, long tries) {
    }

    /**
     * On the wire, by comes first, then the local rows, then the global rows, then status. Each
     * row list carries its own count.
     */
    public record Leaderboard(String by, List<BoardRow> local, List<BoardRow> global,
                              String status) implements CustomPacketPayload {
        public static final Type<Leaderboard> TYPE = typeOf("leaderboard");
        public static final StreamCodec<FriendlyByteBuf, Leaderboard> CODEC =
            StreamCodec.of(Leaderboard::write, Leaderboard::read);

        /**
         * Writes a VarInt count, then each row's nine components in declaration order. Strings use
         * UTF, odds and raw take 8 bytes each as doubles, count is a VarInt, verified is one
         * boolean byte and tries is a VarLong.
         */
        private static void writeRows(FriendlyByteBuf buf, List<BoardRow> rows) {
            buf.writeVarInt(rows.size());
            for (BoardRow r : rows) {
                buf.writeUtf(r.name());
                buf.writeDouble(r.odds());
                buf.writeUtf(r.item());
                buf.writeVarInt(r.count());
                buf.writeUtf(r.game());
                buf.writeUtf(r.origin());
                buf.writeBoolean(r.verified());
                buf.writeDouble(r.raw());
                buf.writeVarLong(r.tries());
            }
        }

        /**
         * Mirrors writeRows field by field. The BoardRow constructor arguments are evaluated left
         * to right, and that is what keeps the reads in the written order.
         */
        private static List<BoardRow> readRows(FriendlyByteBuf buf) {
            int size = readSize(buf);
            List<BoardRow> rows = new ArrayList<>(size);
            for (int i = 0; i < size; i++) {
                rows.add(new BoardRow(buf.readUtf(), buf.readDouble(), buf.readUtf(), buf.readVarInt(),
                    buf.readUtf(), buf.readUtf(), buf.readBoolean(), buf.readDouble(), buf.readVarLong()));
            }
            return rows;
        }

        private static void write(FriendlyByteBuf buf, Leaderboard p) {
            buf.writeUtf(p.by);
            writeRows(buf, p.local);
            writeRows(buf, p.global);
            buf.writeUtf(p.status);
        }

        private static Leaderboard read(FriendlyByteBuf buf) {
            // Arguments are again evaluated left to right, so by, local, global and status are
            // read in exactly the order that write produced them.
            return new Leaderboard(buf.readUtf(), readRows(buf), readRows(buf), buf.readUtf());
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Carries no data; like the other INSTANCE records, it is identified only by its type.
     */
    public record WheelAgain() implements CustomPacketPayload {
        public static final WheelAgain INSTANCE = new WheelAgain();
        public static final Type<WheelAgain> TYPE = typeOf("wheel_again");
        public static final StreamCodec<FriendlyByteBuf, WheelAgain> CODEC = StreamCodec.unit(INSTANCE);
        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * ids is sent as FriendlyByteBuf's length-prefixed long array. WithdrawEntries uses the
     * identical layout, so only the type tells the two requests apart.
     */
    public record SellEntries(long[] ids) implements CustomPacketPayload {
        public static final Type<SellEntries> TYPE = typeOf("sell_entries");
        public static final StreamCodec<FriendlyByteBuf, SellEntries> CODEC = StreamCodec.of(
            (buf, p) -> buf.writeLongArray(p.ids), buf -> new SellEntries(buf.readLongArray()));
        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record WithdrawEntries(long[] ids) implements CustomPacketPayload {
        public static final Type<WithdrawEntries> TYPE = typeOf("withdraw_entries");
        public static final StreamCodec<FriendlyByteBuf, WithdrawEntries> CODEC = StreamCodec.of(
            (buf, p) -> buf.writeLongArray(p.ids), buf -> new WithdrawEntries(buf.readLongArray()));
        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * slots, items and counts are three separately length-prefixed sequences. The wire format
     * doesn't tie their lengths together, so any pairing by index is left to the sender and the
     * handler.
     */
    public record SellSlots(int[] slots, List<String> items, int[] counts) implements CustomPacketPayload {
        public static final Type<SellSlots> TYPE = typeOf("sell_slots");
        public static final StreamCodec<FriendlyByteBuf, SellSlots> CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeVarIntArray(p.slots);
                writeStrings(buf, p.items);
                buf.writeVarIntArray(p.counts);
            },
            buf -> new SellSlots(buf.readVarIntArray(), readStrings(buf), buf.readVarIntArray()));
        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Sends caseId, then count as a VarInt, then fast as one boolean byte.
     */
    public record OpenCase(String caseId, int count, boolean fast) implements CustomPacketPayload {
        public static final Type<OpenCase> TYPE = typeOf("open_case");
        public static final StreamCodec<FriendlyByteBuf, OpenCase> CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeUtf(p.caseId);
                buf.writeVarInt(p.count);
                buf.writeBoolean(p.fast);
            },
            buf -> new OpenCase(buf.readUtf(), buf.readVarInt(), buf.readBoolean()));
        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Six fields in this order: ids as a long array, slots and slotCounts as VarInt arrays,
     * slotItems as a string list, then target and count. The reader must keep the same order.
     */
    public record Upgrade(long[] ids, int[] slots, int[] slotCounts, List<String> slotItems,
                          String target, int count) implements CustomPacketPayload {
        public static final Type<Upgrade> TYPE = typeOf("upgrade");
        public static final StreamCodec<FriendlyByteBuf, Upgrade> CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeLongArray(p.ids);
                buf.writeVarIntArray(p.slots);
                buf.writeVarIntArray(p.slotCounts);
                writeStrings(buf, p.slotItems);
                buf.writeUtf(p.target);
                buf.writeVarInt(p.count);
            },
            buf -> new Upgrade(buf.readLongArray(), buf.readVarIntArray(), buf.readVarIntArray(),
                readStrings(buf), buf.readUtf(), buf.readVarInt()));
        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Layout: cash as a VarLong, then slots, slotCounts and slotItems encoded as in Upgrade.
     */
    public record SpinWheel(long cash, int[] slots, int[] slotCounts, List<String> slotItems) implements CustomPacketPayload {
        public static final Type<SpinWheel> TYPE = typeOf("spin_wheel");
        public static final StreamCodec<FriendlyByteBuf, SpinWheel> CODEC = StreamCodec.of(
            (buf, p) -> { buf.writeVarLong(p.cash); buf.writeVarIntArray(p.slots);
                buf.writeVarIntArray(p.slotCounts); writeStrings(buf, p.slotItems); },
            buf -> new SpinWheel(buf.readVarLong(), buf.readVarIntArray(),
                buf.readVarIntArray(), readStrings(buf)));
        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Byte for byte the same layout as SpinWheel; only the registered type distinguishes the two.
     */
    public record SpinSlots(long cash, int[] slots, int[] slotCounts, List<String> slotItems) implements CustomPacketPayload {
        public static final Type<SpinSlots> TYPE = typeOf("spin_slots");
        public static final StreamCodec<FriendlyByteBuf, SpinSlots> CODEC = StreamCodec.of(
            (buf, p) -> { buf.writeVarLong(p.cash); buf.writeVarIntArray(p.slots);
                buf.writeVarIntArray(p.slotCounts); writeStrings(buf, p.slotItems); },
            buf -> new SpinSlots(buf.readVarLong(), buf.readVarIntArray(),
                buf.readVarIntArray(), readStrings(buf)));
        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Carries no data; the server sends it as a bare signal, and the type alone carries the
     * meaning.
     */
    public record OpenScreen() implements CustomPacketPayload {
        public static final OpenScreen INSTANCE = new OpenScreen();
        public static final Type<OpenScreen> TYPE = typeOf("open_screen");
        public static final StreamCodec<FriendlyByteBuf, OpenScreen> CODEC = StreamCodec.unit(INSTANCE);
        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Sends item as a string, followed by the on flag.
     */
    public record AutoSellToggle(String item, boolean on) implements CustomPacketPayload {
        public static final Type<AutoSellToggle> TYPE = typeOf("autosell_toggle");
        public static final StreamCodec<FriendlyByteBuf, AutoSellToggle> CODEC = StreamCodec.of(
            (buf, p) -> { buf.writeUtf(p.item); buf.writeBoolean(p.on); },
            buf -> new AutoSellToggle(buf.readUtf(), buf.readBoolean()));
        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Holds only a string list, so decoding fails if the list exceeds MAX_LIST entries.
     */
    public record AutoSellList(List<String> items) implements CustomPacketPayload {
        public static final Type<AutoSellList> TYPE = typeOf("autosell_list");
        public static final StreamCodec<FriendlyByteBuf, AutoSellList> CODEC = StreamCodec.of(
            (buf, p) -> writeStrings(buf, p.items), buf -> new AutoSellList(readStrings(buf)));
        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * The only field is a single boolean preference.
     */
    public record ClientPrefs(boolean autosellWhenFull) implements CustomPacketPayload {
        public static final Type<ClientPrefs> TYPE = typeOf("client_prefs");
        public static final StreamCodec<FriendlyByteBuf, ClientPrefs> CODEC = StreamCodec.of(
            (buf, p) -> buf.writeBoolean(p.autosellWhenFull), buf -> new ClientPrefs(buf.readBoolean()));
        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Sends count as a VarInt and cents as a VarLong, so small values take only a byte or two
     * each.
     */
    public record AutoSold(int count, long cents) implements CustomPacketPayload {
        public static final Type<AutoSold> TYPE = typeOf("auto_sold");
        public static final StreamCodec<FriendlyByteBuf, AutoSold> CODEC = StreamCodec.of(
            (buf, p) -> { buf.writeVarInt(p.count); buf.writeVarLong(p.cents); },
            buf -> new AutoSold(buf.readVarInt(), buf.readVarLong()));
        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Eight fields in declaration order, with angle as a 4-byte float. items goes through
     * writeStrings and is capped on read. counts is a separate VarInt array whose length isn't
     * tied to items on the wire.
     */
    public record WheelResult(int slice, float angle, long bet, long payout,
                              List<String> items, int[] counts, long tableCash,
                              int streak) implements CustomPacketPayload {
        public static final Type<WheelResult> TYPE = typeOf("wheel_result");
        public static final StreamCodec<FriendlyByteBuf, WheelResult> CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeVarInt(p.slice);
                buf.writeFloat(p.angle);
                buf.writeVarLong(p.bet);
                buf.writeVarLong(p.payout);
                writeStrings(buf, p.items);
                buf.writeVarIntArray(p.counts);
                buf.writeVarLong(p.tableCash);
                buf.writeVarInt(p.streak);
            },
            buf -> new WheelResult(buf.readVarInt(), buf.readFloat(), buf.readVarLong(),
                buf.readVarLong(), readStrings(buf), buf.readVarIntArray(), buf.readVarLong(),
                buf.readVarInt()));
        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Sends drops as a VarInt array, entryIds as a long array, then the fast flag. Each array
     * carries its own length.
     */
    public record CaseResult(String caseId, int[] drops, long[] entryIds,
                             boolean fast) implements CustomPacketPayload {
        public static final Type<CaseResult> TYPE = typeOf("case_result");
        public static final StreamCodec<FriendlyByteBuf, CaseResult> CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeUtf(p.caseId);
                buf.writeVarIntArray(p.drops);
                buf.writeLongArray(p.entryIds);
                buf.writeBoolean(p.fast);
            },
            buf -> new CaseResult(buf.readUtf(), buf.readVarIntArray(), buf.readLongArray(),
                buf.readBoolean()));
        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * entryId is written with fixed-width writeLong (8 bytes), unlike the VarLong ids used
     * elsewhere, and is read back with readLong to match.
     */
    public record UpgradeResult(boolean win, float chance, float angle,
                                long entryId) implements CustomPacketPayload {
        public static final Type<UpgradeResult> TYPE = typeOf("upgrade_result");
        public static final StreamCodec<FriendlyByteBuf, UpgradeResult> CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeBoolean(p.win);
                buf.writeFloat(p.chance);
                buf.writeFloat(p.angle);
                buf.writeLong(p.entryId);
            },
            buf -> new UpgradeResult(buf.readBoolean(), buf.readFloat(), buf.readFloat(),
                buf.readLong()));
        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Sends symbols as a VarInt array, followed by bet and payout as VarLongs.
     */
    public record SlotsResult(int[] symbols, long bet, long payout) implements CustomPacketPayload {
        public static final Type<SlotsResult> TYPE = typeOf("slots_result");
        public static final StreamCodec<FriendlyByteBuf, SlotsResult> CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeVarIntArray(p.symbols);
                buf.writeVarLong(p.bet);
                buf.writeVarLong(p.payout);
            },
            buf -> new SlotsResult(buf.readVarIntArray(), buf.readVarLong(), buf.readVarLong()));
        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * One possible drop of a case. Catalog.write encodes it inline as item, count, weight, value
     * and then ench.
     */
    public record DropView(String item, int count, int weight, long value, String ench) {
    }

    /**
     * One case as sent inside Catalog. Its drops list follows the price on the wire, with its own
     * count.
     */
    public record CaseView(String id, int color, String icon, long price, List<DropView> drops) {
    }

    /**
     * The item names with their values, which line up one per item, plus the case definitions.
     */
    public record Catalog(List<String> items, double[] values,
                          List<CaseView> cases) implements CustomPacketPayload {
        public static final Type<Catalog> TYPE = typeOf("catalog");
        public static final StreamCodec<FriendlyByteBuf, Catalog> CODEC =
            StreamCodec.of(Catalog::write, Catalog::read);

        // values carry no length of their own; the reader expects one per item.
        private static void write(FriendlyByteBuf buf, Catalog p) {
            writeStrings(buf, p.items);
            // With 3 items, this emits 3 doubles (24 bytes) right after the strings. A values
            // array of any other length shifts every later field for the reader.
            for (double value : p.values) {
                buf.writeDouble(value);
            }
            // The case count is written unchecked here but read through readSize, so more than
            // MAX_LIST cases, or more than MAX_LIST drops in one case, cannot be decoded.
            buf.writeVarInt(p.cases.size());
            for (CaseView view : p.cases) {
                buf.writeUtf(view.id());
                // writeInt is fixed-width, so any int color, including a negative one, takes
                // exactly 4 bytes.
                buf.writeInt(view.color());
                buf.writeUtf(view.icon());
                buf.writeVarLong(view.price());
                buf.writeVarInt(view.drops().size());
                for (DropView drop : view.drops()) {
                    buf.writeUtf(drop.item());
                    buf.writeVarInt(drop.count());
                    buf.writeVarInt(drop.weight());
                    buf.writeVarLong(drop.value());
                    buf.writeUtf(drop.ench());
                }
            }
        }

        /**
         * Reads items first because their count sizes the values array. Cases come next, and each
         * case's drop count is also checked through readSize.
         */
        private static Catalog read(FriendlyByteBuf buf) {
            List<String> items = readStrings(buf);
            // The array length comes from items.size(), which matches the one-double-per-item rule
            // in write.
            double[] values = new double[items.size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = buf.readDouble();
            }
            int caseCount = readSize(buf);
            List<CaseView> cases = new ArrayList<>(caseCount);
            for (int c = 0; c < caseCount; c++) {
                String id = buf.readUtf();
                int color = buf.readInt();
                String icon = buf.readUtf();
                long price = buf.readVarLong();
                int dropCount = readSize(buf);
                List<DropView> drops = new ArrayList<>(dropCount);
                for (int d = 0; d < dropCount; d++) {
                    drops.add(new DropView(buf.readUtf(), buf.readVarInt(), buf.readVarInt(),
                        buf.readVarLong(), buf.readUtf()));
                }
                cases.add(new CaseView(id, color, icon, price, drops));
            }
            return new Catalog(items, values, cases);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * One stored entry, sent in State as id, item, count and ench.
     */
    public record EntryView(long id, String item, int count, String ench) {
    }

    /**
     * Snapshot of balance, stored items and the stat vector in one payload.
     */
    public record State(long balance, List<EntryView> items,
                        long[] stats) implements CustomPacketPayload {
        public static final Type<State> TYPE = typeOf("state");
        public static final StreamCodec<FriendlyByteBuf, State> CODEC =
            StreamCodec.of(State::write, State::read);

        /**
         * Indices into stats. stat() turns an index past the array's end into 0 rather than
         * failing.
         */
        public static final int STAT_OPENED = 0;
        public static final int STAT_SPENT = 1;
        public static final int STAT_WON = 2;
        public static final int STAT_SOLD = 3;
        public static final int STAT_BEST = 4;
        public static final int STAT_UPGRADES = 5;
        public static final int STAT_UPGRADES_WON = 6;

        /**
         * Writes balance as a VarLong, then items as a VarInt count with id, item, count and ench
         * for each entry, then stats as a long array.
         */
        private static void write(FriendlyByteBuf buf, State p) {
            buf.writeVarLong(p.balance);
            buf.writeVarInt(p.items.size());
            for (EntryView item : p.items) {
                buf.writeVarLong(item.id());
                buf.writeUtf(item.item());
                buf.writeVarInt(item.count());
                buf.writeUtf(item.ench());
            }
            buf.writeLongArray(p.stats);
        }

        private static State read(FriendlyByteBuf buf) {
            long balance = buf.readVarLong();
            int size = readSize(buf);
            List<EntryView> items = new ArrayList<>(size);
            for (int i = 0; i < size; i++) {
                items.add(new EntryView(buf.readVarLong(), buf.readUtf(),
                    buf.readVarInt(), buf.readUtf()));
            }
            // stats is read last and keeps whatever length the sender used; stat() covers arrays
            // shorter than the indices above.
            return new State(balance, items, buf.readLongArray());
        }

        /**
         * Returns 0 for an index at or past stats.length, so a short array reads as zeros: with 5
         * entries, stat(STAT_UPGRADES) is 0. The index must be non-negative, because a negative
         * one passes the check and then throws ArrayIndexOutOfBoundsException.
         */
        public long stat(int index) {
            return index < stats.length ? stats[index] : 0L;
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * players and cents are sent as two separately counted sequences, and the codec doesn't check
     * that their lengths agree.
     */
    public record Balances(boolean full, List<UUID> players,
                           long[] cents) implements CustomPacketPayload {
        public static final Type<Balances> TYPE = typeOf("balances");
        public static final StreamCodec<FriendlyByteBuf, Balances> CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeBoolean(p.full);
                buf.writeVarInt(p.players.size());
                for (UUID id : p.players) {
                    // writeUUID takes a fixed 16 bytes per player.
                    buf.writeUUID(id);
                }
                buf.writeLongArray(p.cents);
            },
            buf -> {
                boolean full = buf.readBoolean();
                // The player count goes through readSize, while cents relies on readLongArray's
                // own length prefix.
                int size = readSize(buf);
                List<UUID> players = new ArrayList<>(size);
                for (int i = 0; i < size; i++) {
                    players.add(buf.readUUID());
                }
                return new Balances(full, players, buf.readLongArray());
            });

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Seven fields in declaration order, with origin last. The secondary constructor below fills
     * origin in.
     */
    public record Drop(String player, String item, int count, long value, int tier,
                       String source, String origin) implements CustomPacketPayload {
        public static final Type<Drop> TYPE = typeOf("drop");
        public static final StreamCodec<FriendlyByteBuf, Drop> CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeUtf(p.player);
                buf.writeUtf(p.item);
                buf.writeVarInt(p.count);
                buf.writeVarLong(p.value);
                buf.writeVarInt(p.tier);
                buf.writeUtf(p.source);
                buf.writeUtf(p.origin);
            },
            buf -> new Drop(buf.readUtf(), buf.readUtf(), buf.readVarInt(), buf.readVarLong(),
                buf.readVarInt(), buf.readUtf(), buf.readUtf()));

        // Without an origin; it is sent as an empty string.
        public Drop(String player, String item, int count, long value, int tier, String source) {
            this(player, item, count, value, tier, source, "");
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Sends key, arg and error in that order. The two strings go as UTF and the flag as one byte.
     */
    public record Notice(String key, String arg, boolean error) implements CustomPacketPayload {
        public static final Type<Notice> TYPE = typeOf("notice");
        public static final StreamCodec<FriendlyByteBuf, Notice> CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeUtf(p.key);
                buf.writeUtf(p.arg);
                buf.writeBoolean(p.error);
            },
            buf -> new Notice(buf.readUtf(), buf.readUtf(), buf.readBoolean()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
