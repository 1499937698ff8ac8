package dev.selmetra.vlib.common;

import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.class_2960;

/**
 * A handle to one registered object. The loader decides when the value exists: on Fabric it is
 * registered at once, elsewhere {@link #get()} throws until the loader's registration has run.
 */
public final class RegistryRef<T> implements Supplier<T> {

    private final Supplier<T> getter;

    public RegistryRef(class_2960 id, Supplier<T> getter) {
        this.getter = Objects.requireNonNull(getter, "getter");
    }

    /** The registered object, read through the loader's getter on every call. */
    @Override
    public T get() {
        return getter.get();
    }
}
