// Stand-in for Minecraft's ResourceManager (class_3300), so the mod can build and run without the game.
package net.minecraft;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.function.Predicate;
import java.util.stream.Stream;

public interface class_3300 {
    /** Every copy of each file <type>/<ns>/<folder>/** whose id (ns:folder/...) passes, lowest pack first. */
    Map<class_2960, List<class_3298>> findAll(String folder, Predicate<class_2960> filter);

    /** The top pack's copy of each such file. */
    default Map<class_2960, class_3298> findResources(String folder, Predicate<class_2960> filter) {
        Map<class_2960, class_3298> out = new TreeMap<>();
        findAll(folder, filter).forEach((id, all) -> out.put(id, all.get(all.size() - 1)));
        return out;
    }

    /**
     * Packs read from folders (a data pack, an unpacked or mounted mod jar) holding data/ or assets/;
     * later packs override earlier ones.
     */
    static class_3300 of(class_3264 type, List<Path> packs) {
        List<Path> roots = List.copyOf(packs);
        return (folder, filter) -> {
            Map<class_2960, List<class_3298>> out = new TreeMap<>();
            for (Path pack : roots) {
                Path base = pack.resolve(type.directory);
                if (!Files.isDirectory(base)) continue;
                try (Stream<Path> namespaces = Files.list(base)) {
                    for (Path ns : namespaces.sorted().toList()) {
                        Path dir = ns.resolve(folder);
                        if (!Files.isDirectory(dir)) continue;
                        try (Stream<Path> files = Files.walk(dir)) {
                            for (Path f : files.filter(Files::isRegularFile).sorted().toList()) {
                                String rel = ns.relativize(f).toString().replace('\\', '/');
                                class_2960 id;
                                try { id = class_2960.method_60655(ns.getFileName().toString().replace("/", ""), rel); }
                                catch (IllegalArgumentException bad) { continue; }
                                if (filter.test(id)) out.computeIfAbsent(id, k -> new ArrayList<>()).add(new class_3298(pack.toString(), f));
                            }
                        }
                    }
                } catch (IOException e) { throw new UncheckedIOException(e); }
            }
            return out;
        };
    }
}
