// Stand-in of the host (Forge 14.23.5.2859): a Forge-style .cfg file of categories and typed properties.
package net.minecraftforge.common.config;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the file when made. Each get adds a missing property with its default and corrects an
 * unreadable or out-of-range value to the value returned; either marks the configuration changed.
 * save() writes the whole file.
 */
public class Configuration {
    private static final Pattern PROPERTY = Pattern.compile("([IBSD]):\"?([^\"=]+)\"?=(.*)");

    private static final class Property {
        final String type;
        String value;
        String comment = "";

        Property(String type, String value) { this.type = type; this.value = value; }
    }

    private final File file;
    private final Map<String, Map<String, Property>> categories = new TreeMap<>();
    private boolean changed;

    public Configuration(File file) {
        this.file = file;
        if (file.isFile()) read();
    }

    private void read() {
        try {
            String category = null;
            for (String raw : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                String line = raw.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                if (line.endsWith("{")) {
                    category = line.substring(0, line.length() - 1).trim().replace("\"", "");
                    categories.computeIfAbsent(category, c -> new TreeMap<>());
                } else if (line.equals("}")) {
                    category = null;
                } else if (category != null) {
                    Matcher m = PROPERTY.matcher(line);
                    // Lines that do not match, including Forge list properties written with angle
                    // brackets, are dropped here, while Forge reads them; nested categories are
                    // also lost, since any closing brace ends the current category.
                    if (m.matches()) categories.get(category).put(m.group(2).trim(), new Property(m.group(1), m.group(3).trim()));
                }
            }
            System.out.println("[config] read " + file.getPath());
        } catch (IOException e) {
            throw new RuntimeException("Cannot read " + file, e);
        }
    }

    private Property get(String category, String name, String type, String defaultValue) {
        Map<String, Property> properties = categories.computeIfAbsent(category, c -> new TreeMap<>());
        Property property = properties.get(name);
        if (property == null) {
            property = new Property(type, defaultValue);
            properties.put(name, property);
            changed = true;
        }
        return property;
    }

    private void correct(Property property, String value) {
        if (!property.value.equals(value)) {
            property.value = value;
            changed = true;
        }
    }

    public int getInt(String name, String category, int defaultValue, int minValue, int maxValue, String comment) {
        Property property = get(category, name, "I", String.valueOf(defaultValue));
        property.comment = comment + " [range: " + minValue + " ~ " + maxValue + ", default: " + defaultValue + "]";
        int value;
        try {
            value = Integer.parseInt(property.value);
        } catch (NumberFormatException e) {
            value = defaultValue;
        }
        value = Math.max(minValue, Math.min(maxValue, value));
        // Here an unreadable or out-of-range stored value is rewritten and marks the configuration
        // changed, while Forge returns the clamped value and keeps the stored text.
        correct(property, String.valueOf(value));
        return value;
    }

    public boolean getBoolean(String name, String category, boolean defaultValue, String comment) {
        Property property = get(category, name, "B", String.valueOf(defaultValue));
        property.comment = comment + " [default: " + defaultValue + "]";
        boolean value = property.value.equalsIgnoreCase("true") || !property.value.equalsIgnoreCase("false") && defaultValue;
        // In the same way, unreadable text is replaced by the default here, while Forge returns
        // the default and leaves the text as it is.
        correct(property, String.valueOf(value));
        return value;
    }

    public boolean hasChanged() { return changed; }

    public void save() {
        List<String> lines = new ArrayList<>();
        lines.add("# Configuration file");
        lines.add("");
        for (Map.Entry<String, Map<String, Property>> category : categories.entrySet()) {
            lines.add(category.getKey() + " {");
            boolean first = true;
            for (Map.Entry<String, Property> entry : category.getValue().entrySet()) {
                if (!first) lines.add("");
                first = false;
                Property property = entry.getValue();
                if (!property.comment.isEmpty()) lines.add("    # " + property.comment);
                lines.add("    " + property.type + ":" + entry.getKey() + "=" + property.value);
            }
            lines.add("}");
            lines.add("");
            lines.add("");
        }
        try {
            if (file.getParentFile() != null) file.getParentFile().mkdirs();
            Files.write(file.toPath(), lines, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new RuntimeException("Cannot write " + file, e);
        }
        changed = false;
        System.out.println("[config] wrote " + file.getPath());
    }
}
