// Stand-in of the host (Minecraft 1.12.2): a namespaced id "domain:path".
package net.minecraft.util;

import java.util.Locale;

public class ResourceLocation implements Comparable<ResourceLocation> {
    protected final String domain;
    protected final String path;

    public ResourceLocation(String id) {
        int colon = id.indexOf(':');
        domain = (colon < 0 ? "minecraft" : id.substring(0, colon)).toLowerCase(Locale.ROOT);
        path = (colon < 0 ? id : id.substring(colon + 1)).toLowerCase(Locale.ROOT);
    }
    public ResourceLocation(String domain, String path) {
        this.domain = domain.toLowerCase(Locale.ROOT);
        this.path = path.toLowerCase(Locale.ROOT);
    }

    public String getDomain() { return domain; }
    public String getPath() { return path; }

    @Override public String toString() { return domain + ":" + path; }
    @Override public boolean equals(Object o) { return o instanceof ResourceLocation && o.toString().equals(toString()); }
    @Override public int hashCode() { return toString().hashCode(); }
    /**
     * Orders by the joined "domain:path" text; Minecraft compares domain first, then path, so
     * orders can differ.
     */
    @Override public int compareTo(ResourceLocation o) { return toString().compareTo(o.toString()); }
}
