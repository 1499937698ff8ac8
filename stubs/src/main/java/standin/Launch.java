// The stand-in launcher's start (not Fabric Loader's): does the loader's part and no more. It boots
// sponge-mixin with the stand-in service, adds the mixin configs every fabric.mod.json on the class path
// names, moves Mixin to its DEFAULT phase, then runs standin.Game through the transforming class loader.
package standin;

import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.service.MixinService;

import standin.mixin.StandInService;
import standin.mixin.TransformingLoader;

public final class Launch {
    private Launch() {}

    public static void main(String[] args) throws Throwable {
        // slf4j-simple: the log goes to the same output as the game (override with -D...).
        if (System.getProperty("org.slf4j.simpleLogger.logFile") == null) System.setProperty("org.slf4j.simpleLogger.logFile", "System.out");

        ClassLoader app = Launch.class.getClassLoader();
        MixinBootstrap.init();
        StandInService service = (StandInService) MixinService.getService();
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        for (URL url : Collections.list(app.getResources("fabric.mod.json"))) {
            JsonObject mod;
            try (Reader in = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) { mod = JsonParser.parseReader(in).getAsJsonObject(); }
            if (!mod.has("mixins")) continue;
            for (JsonElement e : mod.getAsJsonArray("mixins")) {
                // Either "name.mixins.json" or {"config": ..., "environment": "client"|"server"|"*"}; this is a client.
                if (e.isJsonObject() && e.getAsJsonObject().has("environment")
                        && e.getAsJsonObject().get("environment").getAsString().equals("server")) continue;
                Mixins.addConfiguration(e.isJsonObject() ? e.getAsJsonObject().get("config").getAsString() : e.getAsString());
            }
        }
        TransformingLoader loader = new TransformingLoader(app, service.createTransformer());
        service.setLoader(loader);
        service.gotoPhase(MixinEnvironment.Phase.INIT);
        service.gotoPhase(MixinEnvironment.Phase.DEFAULT);

        Thread.currentThread().setContextClassLoader(loader);
        try {
            Class.forName("standin.Game", true, loader).getMethod("main", String[].class).invoke(null, (Object) args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
