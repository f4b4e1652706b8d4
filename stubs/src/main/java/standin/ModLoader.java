// Stand-in of the host (Forge 14.23.5.2859 FML loader): finds the @Mod class on the class path and fires its lifecycle events.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.SidedProxy;
import net.minecraftforge.fml.common.event.FMLEvent;
import net.minecraftforge.fml.relauncher.Side;

/**
 * Like FML: a class is a candidate when its bytes name the @Mod annotation; it is then loaded,
 * its @SidedProxy fields get an instance of the class named for the side, and the mod instance
 * receives each lifecycle event on its @Mod.EventHandler methods.
 */
public final class ModLoader {
    private static final byte[] MOD_DESCRIPTOR = "Lnet/minecraftforge/fml/common/Mod;".getBytes(StandardCharsets.US_ASCII);

    private final Side side;
    private final List<Object> mods = new ArrayList<>();

    public ModLoader(Side side) { this.side = side; }

    public List<Object> mods() { return mods; }

    public static String modId(Object mod) { return mod.getClass().getAnnotation(Mod.class).modid(); }

    public void load() throws Exception {
        List<String> candidates = new ArrayList<>();
        // The whole JVM class path is scanned, so a mod may sit anywhere on it; FML also reads the
        // mods folder, which this stub never looks at.
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            File file = new File(entry);
            if (file.isDirectory()) scanDirectory(file.toPath(), candidates);
            else if (file.isFile() && entry.endsWith(".jar")) scanJar(file, candidates);
        }
        for (String name : candidates) {
            Class<?> type = Class.forName(name, false, ModLoader.class.getClassLoader());
            Mod info = type.getAnnotation(Mod.class);
            if (info == null) continue;
            injectProxies(type);
            // Only the no-argument constructor runs; unlike FML, no @Mod.Instance field is given
            // the new instance.
            Object mod = type.getDeclaredConstructor().newInstance();
            mods.add(mod);
            System.out.println("[fml] loaded mod " + info.modid() + " (" + info.name() + " " + info.version()
                    + ", Minecraft " + info.acceptedMinecraftVersions() + ") from " + type.getName());
        }
        if (mods.isEmpty()) System.out.println("[fml] no @Mod class found on the class path");
    }

    private static void scanDirectory(Path root, List<String> out) throws IOException {
        try (Stream<Path> files = Files.walk(root)) {
            for (Path path : (Iterable<Path>) files::iterator) {
                String name = root.relativize(path).toString().replace(File.separatorChar, '/');
                // A raw byte search for the annotation descriptor stands in for FML's ASM parsing,
                // so any class whose bytes merely contain it becomes a candidate until the
                // annotation check in load drops it.
                if (name.endsWith(".class") && !skipped(name) && contains(Files.readAllBytes(path))) out.add(className(name));
            }
        }
    }

    private static void scanJar(File file, List<String> out) throws IOException {
        try (JarFile jar = new JarFile(file)) {
            for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements(); ) {
                JarEntry entry = entries.nextElement();
                if (!entry.getName().endsWith(".class") || skipped(entry.getName())) continue;
                try (InputStream in = jar.getInputStream(entry)) {
                    if (contains(read(in))) out.add(className(entry.getName()));
                }
            }
        }
    }

    /** The host's own packages hold no mod. */
    private static boolean skipped(String name) {
        return name.startsWith("io/netty/") || name.startsWith("net/minecraft/") || name.startsWith("net/minecraftforge/")
                || name.startsWith("org/lwjgl/") || name.startsWith("standin/") || name.startsWith("META-INF/");
    }

    private static String className(String path) { return path.substring(0, path.length() - 6).replace('/', '.'); }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static boolean contains(byte[] bytes) {
        outer:
        for (int i = 0; i + MOD_DESCRIPTOR.length <= bytes.length; i++) {
            for (int j = 0; j < MOD_DESCRIPTOR.length; j++) if (bytes[i + j] != MOD_DESCRIPTOR[j]) continue outer;
            return true;
        }
        return false;
    }

    private void injectProxies(Class<?> type) throws Exception {
        for (Field field : type.getDeclaredFields()) {
            SidedProxy proxy = field.getAnnotation(SidedProxy.class);
            if (proxy == null) continue;
            if (!Modifier.isStatic(field.getModifiers())) throw new IllegalStateException("@SidedProxy field " + field + " is not static");
            String name = side == Side.CLIENT ? proxy.clientSide() : proxy.serverSide();
            Object instance = Class.forName(name, true, type.getClassLoader()).getDeclaredConstructor().newInstance();
            field.setAccessible(true);
            field.set(null, instance);
            System.out.println("[fml] proxy " + type.getSimpleName() + "." + field.getName() + " = " + name);
        }
    }

    /** Calls the @Mod.EventHandler methods of every mod that take this event. */
    public void fire(FMLEvent event) throws Exception {
        for (Object mod : mods) fire(mod, event);
    }

    /** Calls the @Mod.EventHandler methods of one mod that take this event. */
    public void fire(Object mod, FMLEvent event) throws Exception {
        System.out.println("[fml] " + event.getClass().getSimpleName() + " -> " + modId(mod));
        for (Method method : mod.getClass().getDeclaredMethods()) {
            if (!method.isAnnotationPresent(Mod.EventHandler.class) || method.getParameterCount() != 1
                    || !method.getParameterTypes()[0].isInstance(event)) continue;
            method.setAccessible(true);
            try {
                method.invoke(mod, event);
            } catch (InvocationTargetException e) {
                // The handler's own exception reaches the caller directly, whereas FML catches it
                // and reports it as a failed loading stage.
                if (e.getCause() instanceof Exception) throw (Exception) e.getCause();
                throw (Error) e.getCause();
            }
        }
    }
}
