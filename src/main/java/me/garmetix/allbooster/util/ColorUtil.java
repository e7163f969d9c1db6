package me.garmetix.allbooster.util;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

/**
 * Turns '&' colour and format codes and '&#RRGGBB' hex colours into Adventure components or
 * '§' strings.
 */
public final class ColorUtil {
    private static final LegacyComponentSerializer AMPERSAND = LegacyComponentSerializer.builder()
            .character('&').hexCharacter('#').hexColors().build();
    // Hex colours come out as §x§R§R§G§G§B§B, the form that String titles understand.
    private static final LegacyComponentSerializer SECTION = LegacyComponentSerializer.builder()
            .character('§').hexColors().useUnusualXRepeatedCharacterHexFormat().build();

    private ColorUtil() {
    }

    public static Component component(String text) {
        // Null reads as empty text, so it gives an empty component rather than an exception.
        return AMPERSAND.deserialize(text == null ? "" : text);
    }

    public static String bukkit(String text) {
        // '&' codes are parsed and written back with '§': "&aHi" becomes "§aHi".
        return SECTION.serialize(component(text));
    }

    /**
     * Colours each character on a straight line from the start to the end colour. Bold goes after
     * each colour code, since a colour code resets the format.
     */
    public static String gradient(String text, String start, String end, boolean bold) {
        // Accepts hex text with or without '#'. Text that is not hex throws NumberFormatException.
        int from = Integer.parseInt(start.replace("#", ""), 16);
        int to = Integer.parseInt(end.replace("#", ""), 16);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            // A single character takes the start colour. Empty text skips the loop and returns "".
            double ratio = text.length() == 1 ? 0 : (double) i / (text.length() - 1);
            int rgb = 0;
            for (int shift = 16; shift >= 0; shift -= 8) {
                int a = (from >> shift) & 0xFF;
                int b = (to >> shift) & 0xFF;
                // Each channel is interpolated separately. From #FF0000 to #0000FF over three
                // characters, the middle one is #800080 (127.5 rounds to 128).
                rgb |= (int) Math.round(a + (b - a) * ratio) << shift;
            }
            // Emitted in '&#RRGGBB' form, so the result can be passed to component or bukkit.
            out.append(String.format("&#%06X", rgb));
            if (bold) out.append("&l");
            out.append(text.charAt(i));
        }
        return out.toString();
    }
}
