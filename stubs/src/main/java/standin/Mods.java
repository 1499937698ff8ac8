// The stand-in launcher's mod loading (not Fabric Loader's): runs inside the transforming class loader,
// reads every fabric.mod.json on the class path, registers the mods and their entrypoints with the
// Fabric Loader stand-in (FabricLoaderImpl), and calls the "main" and "client" entrypoints when asked.
package standin;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.terraformersmc.modmenu.api.ModMenuApi;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.impl.FabricLoaderImpl;

public final class Mods {
    private static final String[] KEYS = {"main", "client", "modmenu"};

    private Mods() {}

    /**
     * Config dir gameDir/config, side CLIENT; the host pieces stubs/ stands in for, the stand-in mods
     * named (ids, e.g. trinkets, naturalist) and every fabric.mod.json on the class path become mods;
     * each mod's "depends" ids must be present; the entrypoint objects are made (one per class).
     */
    public static void load(Path gameDir, Set<String> standInMods) throws IOException {
        FabricLoaderImpl loader = FabricLoaderImpl.INSTANCE;
        loader.setConfigDir(Files.createDirectories(gameDir.resolve("config")).toAbsolutePath());
        loader.setEnvironmentType(EnvType.CLIENT);
        loader.addMod("java", "Java", String.valueOf(Runtime.version().feature()));
        loader.addMod("minecraft", "Minecraft (stand-in)", "1.21.1");
        loader.addMod("fabricloader", "Fabric Loader (stand-in)", "stand-in");
        loader.addMod("fabric-api", "Fabric API (stand-in)", "stand-in");
        loader.addMod("modmenu", "Mod Menu (stand-in)", "stand-in");
        for (String id : standInMods)
            if (!loader.isModLoaded(id)) loader.addMod(id, Character.toUpperCase(id.charAt(0)) + id.substring(1) + " (stand-in)", "stand-in");

        ClassLoader cl = Mods.class.getClassLoader();
        List<JsonObject> mods = new ArrayList<>();
        for (URL url : Collections.list(cl.getResources("fabric.mod.json"))) {
            try (Reader in = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                JsonObject mod = JsonParser.parseReader(in).getAsJsonObject();
                String id = mod.get("id").getAsString();
                loader.addMod(id, mod.has("name") ? mod.get("name").getAsString() : id, mod.get("version").getAsString());
                mods.add(mod);
            }
        }
        for (JsonObject mod : mods)
            if (mod.has("depends"))
                for (String dep : mod.getAsJsonObject("depends").keySet())
                    if (!loader.isModLoaded(dep))
                        throw new IllegalStateException("Mod " + mod.get("id").getAsString() + " requires " + dep + ", which is missing");

        Map<String, Object> made = new HashMap<>();
        for (String key : KEYS)
            for (JsonObject mod : mods) {
                JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
                if (entrypoints == null || !entrypoints.has(key)) continue;
                for (JsonElement e : entrypoints.getAsJsonArray(key)) {
                    String name = e.isJsonObject() ? e.getAsJsonObject().get("value").getAsString() : e.getAsString();
                    Object o = made.get(name);
                    if (o == null) {
                        try { o = Class.forName(name, true, cl).getDeclaredConstructor().newInstance(); }
                        catch (ReflectiveOperationException ex) {
                            throw new IllegalStateException("Mod " + mod.get("id").getAsString() + ": cannot make entrypoint " + name, ex);
                        }
                        made.put(name, o);
                    }
                    loader.addEntrypoint(key, o);
                }
            }
    }

    /** Calls every "main" entrypoint's onInitialize. */
    public static void runMain() {
        for (ModInitializer m : FabricLoaderImpl.INSTANCE.getEntrypoints("main", ModInitializer.class)) m.onInitialize();
    }

    /** Calls every "client" entrypoint's onInitializeClient. */
    public static void runClient() {
        for (ClientModInitializer m : FabricLoaderImpl.INSTANCE.getEntrypoints("client", ClientModInitializer.class)) m.onInitializeClient();
    }

    /** The "modmenu" entrypoints (Mod Menu's ModMenuApi), for the mod list and config screens. */
    public static List<ModMenuApi> modMenu() {
        return FabricLoaderImpl.INSTANCE.getEntrypoints("modmenu", ModMenuApi.class);
    }
}
