// Stand-in of the host (Minecraft 1.12.2): a font of fixed-width characters that records what each frame draws.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import org.lwjgl.opengl.StandinGL;

/** Every visible character is 6 pixels wide; a section sign and the code after it take none. */
public class FontRenderer {
    public static final int CHAR_WIDTH = 6;
    private final List<String> drawn = new ArrayList<>();

    public int func_78256_a(String text) {
        return text == null ? 0 : visible(text).length() * CHAR_WIDTH;
    }

    public int func_78276_b(String text, int x, int y, int color) {
        return draw(text, x);
    }

    public int func_175063_a(String text, float x, float y, int color) {
        return draw(text, x);
    }

    /** Splits at spaces and newlines so that no line is wider than width (a longer word is cut). */
    public List<String> func_78271_c(String text, int width) {
        List<String> lines = new ArrayList<>();
        for (String paragraph : text.split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ", -1)) {
                String candidate = line.length() == 0 ? word : line + " " + word;
                if (func_78256_a(candidate) <= width) {
                    line.setLength(0);
                    line.append(candidate);
                    continue;
                }
                if (line.length() > 0) lines.add(line.toString());
                line.setLength(0);
                while (func_78256_a(word) > width && word.length() > 1) {
                    int fit = Math.max(1, width / CHAR_WIDTH);
                    lines.add(word.substring(0, fit));
                    word = word.substring(fit);
                }
                line.append(word);
            }
            lines.add(line.toString());
        }
        return lines;
    }

    private int draw(String text, float x) {
        if (text == null) return (int) x;
        drawn.add(visible(text));
        StandinGL.countDraw(4 * visible(text).length());
        return (int) x + func_78256_a(text);
    }

    private static String visible(String text) {
        return text.replaceAll("\u00a7.", "");
    }

    /** Stand-in only: the strings drawn since the last call, which empties the record. */
    public List<String> takeDrawn() {
        List<String> out = new ArrayList<>(drawn);
        drawn.clear();
        return out;
    }
}
