// Stand-in for Minecraft's ResourceFinder (class_7654), so the mod can build and run without the game.
package net.minecraft;

import java.util.Map;

/** Finds the files of one folder with one extension, and maps file ids to resource ids and back. */
public class class_7654 {
    private final String folder, extension;

    public class_7654(String folder, String extension) { this.folder = folder; this.extension = extension; }

    public static class_7654 method_45114(String folder) { return new class_7654(folder, ".json"); }

    /** data/<ns>/<folder>/**<extension>, keyed ns:<folder>/<path><extension>. */
    public Map<class_2960, class_3298> method_45113(class_3300 manager) {
        return manager.findResources(folder, id -> id.path().endsWith(extension));
    }

    /** ns:<folder>/x<extension> to ns:x. */
    public class_2960 method_45115(class_2960 fileId) {
        String p = fileId.path();
        return fileId.withPath(p.substring(folder.length() + 1, p.length() - extension.length()));
    }

    /** ns:x to ns:<folder>/x<extension>. */
    public class_2960 toFile(class_2960 id) { return id.withPath(folder + "/" + id.path() + extension); }
}
