// Stand-in of the host (Minecraft 1.12.2): resolves sound events through assets/<domain>/sounds.json and keeps what plays.
package net.minecraft.client.audio;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.gson.Gson;

import net.minecraft.util.ResourceLocation;

/**
 * Nothing is heard. A played event is looked up in its domain's sounds.json; its first sound file
 * gives the length (from the Ogg stream), so a one-shot stops by itself after that many ticks at
 * its pitch, while a looping sound plays until stopped. Tickable sounds are updated each client
 * tick and end once they say they are done. Only stops asked for are printed.
 */
public class SoundHandler {
    private final Map<String, Map<String, Object>> eventsByDomain = new HashMap<>();
    private final Map<String, Double> lengths = new HashMap<>();
    private final Set<String> reported = new HashSet<>();
    /** Playing sounds with their ticks left; -1 for a loop. */
    private final Map<ISound, Integer> playing = new LinkedHashMap<>();

    public void func_147682_a(ISound sound) {
        if (!(sound instanceof PositionedSound)) {
            System.out.println("[sound] cannot play " + sound + ": not a positioned sound");
            return;
        }
        PositionedSound positioned = (PositionedSound) sound;
        ResourceLocation event = positioned.event;
        String file = resolve(event);
        if (file == null) {
            System.out.println("[sound] unknown event " + event);
            return;
        }
        if (sound.func_147653_e() <= 0.0F) {
            System.out.println("[sound] skip " + event + " (volume 0)");
            return;
        }
        Double seconds = length(file);
        if (seconds == null) return;
        System.out.println("[sound] play " + event);
        float pitch = Math.max(0.5F, Math.min(2.0F, positioned.field_147663_c));
        playing.put(sound, positioned.field_147659_g ? -1 : Math.max(1, (int) Math.ceil(seconds * 20 / pitch)));
    }

    public void func_147683_b(ISound sound) {
        if (playing.remove(sound) != null && sound instanceof PositionedSound)
            System.out.println("[sound] stop " + ((PositionedSound) sound).event);
    }

    public boolean func_147692_c(ISound sound) {
        return playing.containsKey(sound);
    }

    /** Stand-in only, once per client tick: updates tickable sounds and ends finished ones. */
    public void tick() {
        for (ISound sound : new ArrayList<>(playing.keySet())) {
            if (!playing.containsKey(sound)) continue;
            if (sound instanceof ITickableSound) {
                ITickableSound tickable = (ITickableSound) sound;
                tickable.func_73660_a();
                if (tickable.func_147667_k()) {
                    playing.remove(sound);
                    continue;
                }
            }
            int left = playing.get(sound);
            if (left > 1) playing.put(sound, left - 1);
            else if (left == 1) playing.remove(sound);
        }
    }

    /** The class-path file of the event's first sound, or null when the event has none. */
    private String resolve(ResourceLocation event) {
        Map<String, Object> events = eventsByDomain.computeIfAbsent(event.getDomain(), this::loadEvents);
        Object entry = events.get(event.getPath());
        if (!(entry instanceof Map)) return null;
        Object sounds = ((Map<?, ?>) entry).get("sounds");
        if (!(sounds instanceof List) || ((List<?>) sounds).isEmpty()) return null;
        Object first = ((List<?>) sounds).get(0);
        Object name = first instanceof Map ? ((Map<?, ?>) first).get("name") : first;
        ResourceLocation sound = new ResourceLocation(String.valueOf(name));
        return "assets/" + sound.getDomain() + "/sounds/" + sound.getPath() + ".ogg";
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> loadEvents(String domain) {
        String path = "assets/" + domain + "/sounds.json";
        byte[] bytes = read(path);
        if (bytes == null) return new HashMap<>();
        try {
            Object parsed = new Gson().fromJson(new String(bytes, StandardCharsets.UTF_8), Object.class);
            if (parsed instanceof Map) return (Map<String, Object>) parsed;
        } catch (RuntimeException e) {
            System.out.println("[sound] unreadable " + path + ": " + e.getMessage());
        }
        return new HashMap<>();
    }

    /** Seconds of the Ogg Vorbis file (last granule position over the sample rate), null if unusable. */
    private Double length(String file) {
        if (lengths.containsKey(file)) return lengths.get(file);
        byte[] data = read(file);
        Double seconds = null;
        if (data == null) {
            if (reported.add(file)) System.out.println("[sound] missing file " + file);
        } else {
            long rate = 0;
            long granule = -1;
            // Page by page: "OggS", granule position at 6, segment count at 26, then the lacing.
            for (int page = 0; page + 27 <= data.length && data[page] == 'O' && data[page + 1] == 'g'
                    && data[page + 2] == 'g' && data[page + 3] == 'S'; ) {
                long position = little(data, page + 6, 8);
                if (position >= 0) granule = position;
                int segments = data[page + 26] & 0xFF;
                int body = page + 27 + segments;
                if (rate == 0 && body + 16 <= data.length && data[body] == 1 && data[body + 1] == 'v')
                    rate = little(data, body + 12, 4);
                int size = 0;
                for (int s = 0; s < segments && page + 27 + s < data.length; s++) size += data[page + 27 + s] & 0xFF;
                page = body + size;
            }
            if (rate > 0 && granule >= 0) seconds = (double) granule / rate;
            else if (reported.add(file)) System.out.println("[sound] unreadable " + file);
        }
        lengths.put(file, seconds);
        return seconds;
    }

    private static long little(byte[] data, int offset, int size) {
        long value = 0;
        for (int i = size - 1; i >= 0; i--) value = value << 8 | (data[offset + i] & 0xFF);
        return value;
    }

    private static byte[] read(String path) {
        try (InputStream in = SoundHandler.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) return null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }
}
