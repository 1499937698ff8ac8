// The stand-in launcher's class loader (not Fabric Loader's): defines the game's and the mod's classes from
// the JVM class path, each passed through Mixin's transformer; shares with the application loader only
// what Mixin itself and the launcher must see as the same classes.
package standin.mixin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.CodeSigner;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public final class TransformingLoader extends URLClassLoader {
    static { registerAsParallelCapable(); }

    private static final String[] SHARED = {"java.", "javax.", "jdk.", "sun.", "org.spongepowered.", "org.objectweb.asm.",
        "org.slf4j.", "com.google.", "standin.mixin.", "standin.Launch"};
    static final Set<String> INVALID = ConcurrentHashMap.newKeySet();
    private final ClassLoader app;
    private final IMixinTransformer transformer;
    private final Map<String, ProtectionDomain> domains = new ConcurrentHashMap<>();

    public TransformingLoader(ClassLoader app, IMixinTransformer transformer) {
        super("standin", classPath(), ClassLoader.getPlatformClassLoader());
        this.app = app;
        this.transformer = transformer;
    }

    /** The JVM class path (java.class.path) as URLs. */
    public static URL[] classPath() {
        return java.util.Arrays.stream(System.getProperty("java.class.path").split(File.pathSeparator))
            .filter(s -> !s.isEmpty()).map(s -> {
                try { return new File(s).toURI().toURL(); } catch (MalformedURLException e) { throw new IllegalArgumentException(s, e); }
            }).toArray(URL[]::new);
    }

    static boolean shared(String name) {
        for (String p : SHARED)
            if (name.startsWith(p) && (p.endsWith(".") || name.length() == p.length() || name.charAt(p.length()) == '$')) return true;
        return false;
    }

    boolean isLoaded(String name) { return findLoadedClass(name) != null; }

    @Override protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (shared(name)) return app.loadClass(name);
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) {
                String path = name.replace('.', '/') + ".class";
                URL url = findResource(path);
                if (url == null) return app.loadClass(name); // not on the class path: the JDK's own (e.g. com.sun.*)
                if (INVALID.contains(name)) throw new ClassNotFoundException(name + " was refused by Mixin");
                byte[] bytes;
                try (InputStream in = url.openStream()) { bytes = in.readAllBytes(); }
                catch (IOException e) { throw new ClassNotFoundException(name, e); }
                bytes = transformer.transformClassBytes(name, name, bytes);
                c = defineClass(name, bytes, 0, bytes.length, domain(url.toString(), path));
            }
            if (resolve) resolveClass(c);
            return c;
        }
    }

    // The jar or folder a class came from, so getProtectionDomain().getCodeSource() answers as usual.
    private ProtectionDomain domain(String url, String path) {
        String root = url.substring(0, url.length() - path.length());
        if (root.startsWith("jar:")) root = root.substring(4, root.length() - 2);
        return domains.computeIfAbsent(root, r -> {
            try { return new ProtectionDomain(new CodeSource(new URL(r), (CodeSigner[]) null), null, this, null); }
            catch (MalformedURLException e) { throw new IllegalStateException(r, e); }
        });
    }
}
