/*
 * Converts an item stack's container contents and enchantments to a semicolon-separated string and
 * back. encode() writes contents first as "*item=count" (with URL-escaped nested encodings after
 * "@"), then regular and stored enchantments as "id=level"; it recurses into each inner stack.
 * apply() reverses it: fill() rebuilds the container, recursing through apply() for each rebuilt
 * stack, then the enchant entries are resolved against the enchantment registry. ids() lists the
 * keys of an encoded string without resolving them.
 */
package com.lordarix;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;

/** Enchantments and container contents as a compact string, e.g. {@code minecraft:mending=1;*minecraft:stone=64}. */
public final class Enchants {
    private Enchants() {}

    /**
     * Returns an empty string when the stack has no container and no enchantments.
     */
    public static String encode(ItemStack stack) {
        StringBuilder out = new StringBuilder();
        // Container contents, encoded as {@code *item=count}, or {@code *item@extras=count} where the
        // inner stack has its own encoding (URL-escaped, so its ';' and '=' stay inside); stacks of
        // the same item and extras are summed.
        var contents = stack.get(DataComponents.CONTAINER);
        if (contents != null) {
            Map<String, Integer> totals = new LinkedHashMap<>();
            // Each inner stack is encoded first, so its own contents and enchants travel with it.
            // Two plain stacks of 64 stone share the key "minecraft:stone" and are summed into
            // "*minecraft:stone=128".
            contents.nonEmptyItemCopyStream().forEach(inner -> {
                String extras = encode(inner);
                String key = BuiltInRegistries.ITEM.getKey(inner.getItem()) + (extras.isEmpty() ? "" : "@" + URLEncoder.encode(extras, StandardCharsets.UTF_8));
                totals.merge(key, inner.getCount(), Integer::sum);
            });
            for (var entry : totals.entrySet()) {
                // A separator goes only between entries, never before the first or after the last.
                if (!out.isEmpty()) out.append(';');
                out.append('*').append(entry.getKey()).append('=').append(entry.getValue());
            }
        }
        append(out, stack.get(DataComponents.ENCHANTMENTS));
        append(out, stack.get(DataComponents.STORED_ENCHANTMENTS));
        return out.toString();
    }

    private static void append(StringBuilder out, ItemEnchantments enchantments) {
        if (enchantments == null) return;
        for (Object2IntMap.Entry<Holder<Enchantment>> entry : enchantments.entrySet()) {
            // Enchantment holders without a registry key have no id to write and are skipped.
            Identifier id = entry.getKey().unwrapKey().map(ResourceKey::identifier).orElse(null);
            if (id == null) continue;
            if (!out.isEmpty()) out.append(';');
            out.append(id).append('=').append(entry.getIntValue());
        }
    }

    /** Reapplies encoded contents and enchants onto {@code stack}. Returns the stack unchanged on odd data. */
    public static ItemStack apply(ItemStack stack, String encoded, RegistryAccess registries) {
        // Empty input or an empty stack returns the stack untouched, before any registry lookup.
        if (encoded == null || encoded.isEmpty() || stack.isEmpty()) return stack;
        fill(stack, encoded, registries);
        Registry<Enchantment> registry = registries.lookupOrThrow(Registries.ENCHANTMENT);
        // Starts from an empty set, so the decoded enchants replace whatever the stack had rather
        // than adding to it.
        ItemEnchantments.Mutable mutable = new ItemEnchantments.Mutable(ItemEnchantments.EMPTY);
        boolean any = false;
        for (String part : encoded.split(";")) {
            // Identifiers cannot contain '=', so the last '=' separates id from level; split of 0
            // or less means no id before it.
            int split = part.lastIndexOf('=');
            if (split <= 0 || part.startsWith("*")) continue; // content entries aren't enchants
            Identifier id = Identifier.tryParse(part.substring(0, split));
            if (id == null) continue;
            int level;
            // A level that is not a number skips just that entry, not the whole string.
            try { level = Integer.parseInt(part.substring(split + 1)); } catch (NumberFormatException e) { continue; }
            // Ids absent from this server's enchantment registry are dropped.
            Holder.Reference<Enchantment> holder = registry.get(ResourceKey.create(Registries.ENCHANTMENT, id)).orElse(null);
            if (holder == null) continue;
            mutable.set(holder, level);
            any = true;
        }
        if (!any) return stack; // nothing resolved — the item keeps its default enchants
        // Enchanted books keep theirs as stored enchantments; every other item gets them as active
        // enchantments.
        stack.set(stack.is(Items.ENCHANTED_BOOK) ? DataComponents.STORED_ENCHANTMENTS : DataComponents.ENCHANTMENTS,
            mutable.toImmutable());
        return stack;
    }

    /** Writes the {@code *item=count} entries back into the stack's container (max 27 slots), each with its extras. */
    private static void fill(ItemStack stack, String encoded, RegistryAccess registries) {
        List<ItemStack> contents = new ArrayList<>();
        for (String part : encoded.split(";")) {
            if (!part.startsWith("*")) continue;
            int split = part.lastIndexOf('=');
            // A value of 1 or less means nothing sits between '*' and '=' to name an item.
            if (split <= 1) continue;
            // Searching back from '=' finds the '@' before the extras; '@' inside the extras was
            // URL-escaped, so it cannot be matched there.
            int at = part.lastIndexOf('@', split);
            Identifier id = Identifier.tryParse(part.substring(1, at < 0 ? split : at));
            int total;
            String extras;
            try {
                total = Integer.parseInt(part.substring(split + 1));
                // Bad percent escapes make URLDecoder throw IllegalArgumentException, and
                // NumberFormatException is its subclass, so this one catch skips either kind of
                // malformed entry.
                extras = at < 0 ? "" : URLDecoder.decode(part.substring(at + 1, split), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) { continue; }
            Item item = id == null ? null : BuiltInRegistries.ITEM.getValue(id);
            if (item == null || item == Items.AIR || total <= 0) continue;
            // Splits each total into full stacks: 100 stone with a max of 64 becomes 64 and 36.
            // Math.max guards against a zero stack size. Once 27 stacks exist, the rest of that
            // entry and any later entries are left out.
            int perStack = Math.max(1, new ItemStack(item).getMaxStackSize());
            while (total > 0 && contents.size() < 27) {
                int n = Math.min(perStack, total);
                // Applies the inner stack's decoded extras, so nested containers and enchanted
                // items are rebuilt too.
                contents.add(apply(new ItemStack(item, n), extras, registries));
                total -= n;
            }
        }
        // When nothing could be rebuilt, the stack's existing container is left as it was.
        if (!contents.isEmpty()) stack.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(contents));
    }

    /** The keys present in an encoded string: enchantment ids, and {@code *item} (with any {@code @extras}) for contents. */
    public static List<String> ids(String encoded) {
        // Example: "minecraft:mending=1;*minecraft:stone=64" yields "minecraft:mending" and
        // "*minecraft:stone". Parts without an '=' after the first character are skipped.
        List<String> out = new ArrayList<>();
        if (encoded == null || encoded.isEmpty()) return out;
        for (String part : encoded.split(";")) {
            int split = part.lastIndexOf('=');
            if (split > 0) out.add(part.substring(0, split));
        }
        return out;
    }
}
