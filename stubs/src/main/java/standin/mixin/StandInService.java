// The stand-in launcher's Mixin service (not Fabric Loader's): tells sponge-mixin where class bytes and
// resources come from, which classes are loaded, and hands Launch the transformer and the phase switch.
package standin.mixin;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collection;
import java.util.List;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.platform.container.ContainerHandleVirtual;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;
import org.spongepowered.asm.logging.ILogger;
import org.spongepowered.asm.mixin.MixinEnvironment.Phase;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory;
import org.spongepowered.asm.service.*;
import org.spongepowered.asm.util.IConsumer;

public final class StandInService extends MixinServiceAbstract implements IClassProvider, IClassBytecodeProvider, IClassTracker {
    private static final ClassLoader APP = StandInService.class.getClassLoader();
    private volatile TransformingLoader loader;
    private IMixinTransformerFactory factory;
    private IConsumer<Phase> phases;

    @Override public String getName() { return "StandIn"; }
    @Override public boolean isValid() { return true; }

    // Mixin offers its internals here; the transformer factory is the one Launch needs.
    @Override public void offer(IMixinInternal internal) {
        if (internal instanceof IMixinTransformerFactory f) factory = f;
        super.offer(internal);
    }

    @Override public void wire(Phase phase, IConsumer<Phase> phaseConsumer) {
        super.wire(phase, phaseConsumer);
        phases = phaseConsumer;
    }

    /** Moves Mixin to the given phase (DEFAULT: the game's classes may load now). */
    public void gotoPhase(Phase phase) { phases.accept(phase); }

    public IMixinTransformer createTransformer() { return factory.createTransformer(); }

    public void setLoader(TransformingLoader loader) { this.loader = loader; }

    @Override protected ILogger createLogger(String name) { return new Slf4jLogger(name); }

    // ---- where things are ----
    @Override public IClassProvider getClassProvider() { return this; }
    @Override public IClassBytecodeProvider getBytecodeProvider() { return this; }
    @Override public IClassTracker getClassTracker() { return this; }
    @Override public ITransformerProvider getTransformerProvider() { return null; }
    @Override public IMixinAuditTrail getAuditTrail() { return null; }
    @Override public Collection<String> getPlatformAgents() { return List.of(); }
    @Override public IContainerHandle getPrimaryContainer() { return new ContainerHandleVirtual("standin"); }
    @Override public InputStream getResourceAsStream(String name) { return APP.getResourceAsStream(name); }

    // ---- IClassProvider ----
    @Override public URL[] getClassPath() { return TransformingLoader.classPath(); }
    @Override public Class<?> findClass(String name) throws ClassNotFoundException { return findClass(name, true); }
    /**
     * Until setLoader is called, lookups fall back to the application loader, and isClassLoaded
     * below answers false for every name.
     */
    @Override public Class<?> findClass(String name, boolean init) throws ClassNotFoundException {
        TransformingLoader l = loader;
        return Class.forName(name, init, l != null ? l : APP);
    }
    @Override public Class<?> findAgentClass(String name, boolean init) throws ClassNotFoundException { return Class.forName(name, init, APP); }

    // ---- IClassBytecodeProvider: the untransformed bytes from the class path ----
    @Override public ClassNode getClassNode(String name) throws ClassNotFoundException, IOException { return getClassNode(name, true, 0); }
    @Override public ClassNode getClassNode(String name, boolean runTransformers) throws ClassNotFoundException, IOException { return getClassNode(name, runTransformers, 0); }
    /**
     * The runTransformers argument is ignored, though the interface uses it to ask for
     * transformers to run, so every overload returns the raw class-path bytes read through the
     * application loader; only flags reach ClassReader.accept, and the shorter overloads pass 0.
     */
    @Override public ClassNode getClassNode(String name, boolean runTransformers, int flags) throws ClassNotFoundException, IOException {
        try (InputStream in = APP.getResourceAsStream(name.replace('.', '/') + ".class")) {
            if (in == null) throw new ClassNotFoundException(name);
            ClassNode node = new ClassNode();
            new ClassReader(in.readAllBytes()).accept(node, flags);
            return node;
        }
    }

    // ---- IClassTracker ----
    @Override public void registerInvalidClass(String name) { TransformingLoader.INVALID.add(name); }
    @Override public boolean isClassLoaded(String name) { TransformingLoader l = loader; return l != null && l.isLoaded(name); }
    @Override public String getClassRestrictions(String name) { return ""; }
}
