// The stand-in game and launcher, not Minecraft: the host's part of a start and no more. It loads the mods, bootstraps,
// fills and freezes the registries, runs the entrypoints, fills the creative tabs, bakes the models the mods asked for,
// and runs a client with its integrated server on one flat world (grass over dirt and stone, one player at the
// origin). Connections go through the configuration phase, payloads cross as bytes through their registered codecs,
// data packs load on start and on `reload`. It then takes one player action a line from standard input and prints
// what the game shows; the log (slf4j) goes to the same output.
package standin;

import com.mojang.authlib.GameProfile;
import com.terraformersmc.modmenu.api.ModMenuApi;
import com.google.gson.JsonParser;
import dev.emi.trinkets.api.TrinketsApi;
import io.netty.buffer.Unpooled;
import java.io.*;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.stream.Stream;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.model.loading.v1.ModelLoadingPlugin;
import net.fabricmc.fabric.api.client.networking.v1.*;
import net.fabricmc.fabric.api.event.lifecycle.v1.*;
import net.fabricmc.fabric.api.itemgroup.v1.FabricItemGroupEntries;
import net.fabricmc.fabric.api.itemgroup.v1.ItemGroupEvents;
import net.fabricmc.fabric.api.networking.v1.*;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.*;

public final class Game {
    static final class_5321<class_1937> OVERWORLD = key("minecraft:overworld"), NETHER = key("minecraft:the_nether");
    static final GameProfile PROFILE = new GameProfile(UUID.fromString("00000000-0000-4000-8000-000000000001"), "Player");

    /** A packet on the wire: a payload's id and the bytes its registered codec wrote. */
    record Sent(class_8710.class_9154<?> id, byte[] bytes) implements class_2596<Object> {}

    final PrintStream out = System.out;
    final Path gameDir;
    final class_310 client;
    final List<ModMenuApi> modMenu;
    final List<Sent> configToServer = new ArrayList<>(), playToServer = new ArrayList<>();
    final Set<class_8610> modded = Collections.newSetFromMap(new IdentityHashMap<>()); // connections from clients with the mods
    final Map<String, int[]> wire = new TreeMap<>(); // payloads delivered since the last status: count, bytes
    List<Path> packs;
    String worn = "none";
    class_8710 lastTracks; // the last tracks payload the client received, shown in the status line
    int guests;
    boolean remote; // the player joins the server as a client that doesn't host it
    class_1132 server;
    class_3218 world; // the player's level
    class_3222 player;
    class_3244 play;
    class_638 clientWorld;
    class_746 clientPlayer;
    class_634 clientPlay;

    public static void main(String[] args) throws Exception {
        Path dir = Path.of("run");
        Set<String> mods = new LinkedHashSet<>();
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--dir" -> dir = Path.of(args[++i]);
                case "--mods" -> { for (String m : args[++i].split(",")) if (!m.isBlank()) mods.add(m.trim()); }
                default -> throw new IllegalArgumentException("Unknown option " + args[i] + " (use --dir DIR --mods trinkets,naturalist)");
            }
        }
        Game game = new Game(dir.toAbsolutePath().normalize(), mods);
        game.start("world");
        game.join();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isBlank()) continue;
            game.out.println("> " + line.strip());
            if (line.strip().startsWith("#")) continue; // a comment, echoed
            try {
                if (!game.line(line.strip())) return;
            } catch (Exception | LinkageError e) {
                game.out.println("Error in '" + line.strip() + "': " + e);
                boolean badLine = e instanceof NumberFormatException || e instanceof IndexOutOfBoundsException
                        || e.getStackTrace().length > 0 && e.getStackTrace()[0].getClassName().equals(Game.class.getName());
                if (!badLine) e.printStackTrace(game.out);
            }
            ScreenInput.toasts(game.client, game.out); // toasts raised by the line, e.g. by a save on a tick
        }
        game.stop();
    }

    Game(Path gameDir, Set<String> mods) throws IOException {
        this.gameDir = gameDir;
        out.println("Stand-in game in " + gameDir + ", stand-in mods " + mods);
        Mods.load(gameDir, mods);
        out.println("Registries: " + new TreeSet<>(class_7923.ROOT.ids())); // bootstraps the built-in ones
        Mods.runMain();
        if (FabricLoader.getInstance().isModLoaded("naturalist")) // the stand-in Naturalist's creatures: id, width, height
            for (String[] c : new String[][] {{"bear", "1.4", "1.7"}, {"deer", "1.3", "1.6"}, {"duck", "0.6", "0.7"}, {"snail", "0.7", "0.7"}, {"lizard_tail", "0.4", "0.3"}})
                class_7923.field_41177.register(class_2960.method_60655("naturalist", c[0]),
                        new class_1299<>(class_1311.field_6294, Float.parseFloat(c[1]), Float.parseFloat(c[2]), 0.25, false, class_1309::new));
        client = new class_310();
        Mods.runClient();
        client.field_1690 = new class_315(); // the options are built after the client entrypoints ran
        modMenu = Mods.modMenu();
        class_7923.freeze();
        out.println("Registries frozen: " + class_7923.field_41178.ids().size() + " items, "
                + class_7923.field_41175.ids().size() + " blocks, " + class_7923.field_41177.ids().size() + " entity types");
        FabricItemGroupEntries tools = new FabricItemGroupEntries();
        // Only this one tab's event runs, once at start, into fresh entries; the game fills each
        // tab's entries when the creative inventory needs them, and again after the enabled
        // features or operator status change.
        ItemGroupEvents.modifyEntriesEvent(class_7706.field_41060).invoker().modifyEntries(tools);
        out.println("Tools & Utilities tab: " + tools.items().stream().map(i -> class_7923.field_41178.method_10221(i.asItem())).toList());
        clientResources();
        wireUp();
    }

    /** The client's resources: the English language file and the extra models the plugins asked to bake. */
    void clientResources() {
        class_3300 assets = class_3300.of(class_3264.CLIENT_RESOURCES, packs());
        assets.findResources("lang", id -> id.path().equals("lang/en_us.json")).forEach((id, r) -> {
            try (Reader in = new InputStreamReader(r.method_14482(), StandardCharsets.UTF_8)) {
                JsonParser.parseReader(in).getAsJsonObject().entrySet().forEach(e -> class_5250.LANGUAGE.put(e.getKey(), e.getValue().getAsString()));
            } catch (IOException | RuntimeException e) { out.println("Couldn't read " + id + ": " + e); }
        });
        for (class_2960 id : ModelLoadingPlugin.collectExtraModels()) {
            class_2960 file = id.withPath("models/" + id.path() + ".json");
            boolean found = !assets.findResources("models", file::equals).isEmpty();
            if (found) client.models.bake(id);
            out.println((found ? "Baked model " : "Missing model, using the missing model: ") + id);
        }
    }

    /** The connection hooks: sends go through the registered codecs into bytes, and wait until delivered. */
    void wireUp() {
        ServerConfigurationNetworking.sender = (handler, payload) -> handler.outbox.add(new class_2658(payload));
        ServerConfigurationNetworking.clientReceives = (handler, id) -> modded.contains(handler) && ClientConfigurationNetworking.getGlobalReceivers().contains(id);
        ClientConfigurationNetworking.sender = payload -> configToServer.add(encode(PayloadTypeRegistry.configurationC2S(), payload, new class_2540(Unpooled.buffer())));
        ServerPlayNetworking.sender = (to, payload) -> {
            if (to.field_13987 == null) throw new IllegalStateException(to.method_7334().getName() + " has no connection");
            to.field_13987.send(encode(PayloadTypeRegistry.playS2C(), payload, new class_9129(Unpooled.buffer(), to.method_37908().method_30349())));
        };
        ClientPlayNetworking.sender = payload -> playToServer.add(encode(PayloadTypeRegistry.playC2S(), payload, new class_9129(Unpooled.buffer(), clientPlay.method_29091())));
        ClientPlayNetworking.serverReceives = id -> ServerPlayNetworking.getGlobalReceivers().contains(id);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static Sent encode(PayloadTypeRegistry<?> registry, class_8710 payload, class_2540 buf) {
        class_9139 codec = registry.codec(payload.method_56479());
        if (codec == null) throw new IllegalArgumentException("No codec registered for " + payload.method_56479());
        codec.encode(buf, payload);
        byte[] bytes = new byte[buf.readableBytes()];
        buf.readBytes(bytes);
        return new Sent(payload.method_56479(), bytes);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static class_8710 decode(PayloadTypeRegistry<?> registry, Sent sent, class_2540 buf) {
        class_8710 payload = (class_8710) ((class_9139) registry.codec(sent.id())).decode(buf);
        if (buf.readableBytes() > 0) throw new IllegalStateException(sent.id() + " left " + buf.readableBytes() + " bytes unread");
        return payload;
    }

    static <T> List<T> drain(List<T> queue) {
        List<T> all = new ArrayList<>();
        while (!queue.isEmpty()) all.add(queue.remove(0));
        return all;
    }

    /** Class path folders and jars holding data/ or assets/, each a pack (lowest first). */
    List<Path> packs() {
        if (packs != null) return packs;
        packs = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            try {
                Path root = Path.of(entry);
                if (Files.isRegularFile(root) && entry.endsWith(".jar")) root = FileSystems.newFileSystem(root).getPath("/");
                if (Files.isDirectory(root.resolve("data")) || Files.isDirectory(root.resolve("assets"))) packs.add(root);
            } catch (IOException | RuntimeException unreadable) { /* not a pack */ }
        }
        return packs;
    }

    // ---- the integrated server and the player's connection ----

    void start(String name) throws IOException {
        Path save = gameDir.resolve("saves").resolve(name);
        Files.createDirectories(save.resolve("serverconfig"));
        Files.createDirectories(save.resolve("datapacks"));
        out.println("Starting " + (remote ? "a server the player doesn't host" : "the integrated server") + " on saves/" + name);
        server = new class_1132(save);
        loadData();
        ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(server);
        world = level(OVERWORLD);
        level(NETHER);
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
    }

    static class_5321<class_1937> key(String id) { return class_5321.method_29179(class_7924.field_41223, class_2960.method_60654(id)); }

    /** The server's level for a dimension; one missing is made (flat like the first) and loaded. */
    class_3218 level(class_5321<class_1937> key) {
        class_3218 level = server.method_3847(key);
        if (level != null) return level;
        server.addWorld(level = new class_3218(server, key));
        ServerWorldEvents.LOAD.invoker().onWorldLoad(server, level);
        return level;
    }

    /** A data load: a resource manager over the class path's packs and the world's data packs, tags, then the reload listeners. */
    void loadData() throws IOException {
        List<Path> all = new ArrayList<>(packs());
        List<String> names = new ArrayList<>();
        try (Stream<Path> dirs = Files.list(server.method_27050(class_5218.field_24188).resolve("datapacks"))) {
            for (Path p : dirs.filter(Files::isDirectory).sorted().toList()) { all.add(p); names.add(p.getFileName().toString()); }
        }
        class_3300 manager = class_3300.of(class_3264.field_14190, all);
        for (class_2960 id : class_7923.ROOT.ids()) ((class_2378.Simple<?>) class_7923.ROOT.method_10223(id)).reloadTags(manager, id.path());
        if (FabricLoader.getInstance().isModLoaded("trinkets")) TrinketsApi.reload(manager);
        List<class_3302> listeners = List.copyOf(ResourceManagerHelper.get(class_3264.field_14190).reloadListeners());
        out.println("Loading data: " + packs().size() + " class path packs, data packs " + names + ", " + listeners.size() + " reload listeners");
        server.reload(manager, listeners);
    }

    /** The player joins the running server: as its host, or as a client of a server it doesn't host (no integrated server). */
    void join() {
        if (server == null) throw new IllegalStateException("No server runs");
        class_8610 config = new class_8610(server, PROFILE);
        modded.add(config);
        boolean in = configure(config);
        modded.remove(config);
        if (!in) { stopServer(); return; }
        player = new class_3222(server, world, PROFILE);
        // The player is placed on the surface at x 0, z 0; the game places a joining player around
        // the world spawn point.
        player.setPos(0, surface(0, 0), 0);
        player.setOnGround(true);
        play = new class_3244(server, player);
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(play, payload -> ServerPlayNetworking.send(player, payload), server);
        server.method_3760().add(player);
        world.addEntity(player);
        ServerEntityEvents.ENTITY_LOAD.invoker().onLoad(player, world);
        clientWorld = new class_638(OVERWORLD, world);
        clientPlayer = new class_746(clientWorld, PROFILE);
        clientWorld.addEntity(clientPlayer);
        // The client's connection gets the built-in registries directly; the game builds them from
        // the registry data the server sends during the configuration phase.
        clientPlay = new class_634(class_5455.BUILT_IN);
        client.field_1687 = clientWorld;
        client.field_1724 = clientPlayer;
        client.connection = clientPlay;
        client.server = remote ? null : server;
        wear(worn);
        mirror();
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(clientPlay, ClientPlayNetworking::send, client);
        out.println("Player joined " + (remote ? "a server it doesn't host" : "its own world") + " at " + pos(player) + " (entity id 0 is the player)");
        deliver();
    }

    /** A connection's configuration phase: its tasks run until completed; payloads go both ways as bytes. */
    boolean configure(class_8610 h) {
        String who = h.profile.getName();
        ServerConfigurationConnectionEvents.BEFORE_CONFIGURE.invoker().onSendConfiguration(h, server);
        for (int round = 0; round < 100; round++) {
            boolean over = h.startNext();
            List<class_2596<?>> down = drain(h.outbox);
            for (class_2596<?> p : down) {
                if (!(p instanceof class_2658 custom) || !modded.contains(h)) continue; // a client without mods ignores them
                Sent sent = encode(PayloadTypeRegistry.configurationS2C(), custom.payload(), new class_2540(Unpooled.buffer()));
                count(sent);
                ClientConfigurationNetworking.receive(client, decode(PayloadTypeRegistry.configurationS2C(), sent, new class_2540(Unpooled.wrappedBuffer(sent.bytes()))));
            }
            List<Sent> up = drain(configToServer);
            for (Sent s : up) ServerConfigurationNetworking.receive(server, h, decode(PayloadTypeRegistry.configurationC2S(), s, new class_2540(Unpooled.wrappedBuffer(s.bytes()))));
            server.runTasks();
            if (!h.method_48106()) {
                out.println(who + " was disconnected during configuration: " + h.disconnectReason().getString());
                ServerConfigurationConnectionEvents.DISCONNECT.invoker().onConfigureDisconnect(h, server);
                return false;
            }
            // The phase ends here once no task is left and nothing crossed in a round; the game
            // instead sends a ready packet when its tasks are done and waits for the client's
            // answer before the player joins.
            if (over && down.isEmpty() && up.isEmpty()) {
                out.println(who + " passed the configuration phase");
                return true;
            }
        }
        h.method_52396(class_2561.method_43470("Timed out: configuration task " + h.currentTask().method_52375() + " never completed"));
        out.println(who + " was disconnected during configuration: " + h.disconnectReason().getString());
        ServerConfigurationConnectionEvents.DISCONNECT.invoker().onConfigureDisconnect(h, server);
        return false;
    }

    /** Play payloads the server sent, decoded on the client in order. */
    void deliver() {
        if (play == null || clientPlay == null) return;
        for (class_2596<?> p : drain(play.outbox)) {
            if (!(p instanceof Sent s)) continue;
            count(s);
            class_8710 payload = decode(PayloadTypeRegistry.playS2C(), s, new class_9129(Unpooled.wrappedBuffer(s.bytes()), clientPlay.method_29091()));
            if (s.id().toString().equals("selmetra:tracks")) lastTracks = payload;
            ClientPlayNetworking.receive(client, clientPlayer, payload);
        }
    }

    void count(Sent s) {
        int[] c = wire.computeIfAbsent(s.id().toString(), k -> new int[2]);
        c[0]++;
        c[1] += s.bytes().length;
    }

    /** One game tick: the server's, the payloads it sent, then the client's. */
    void tick() {
        // Server and client tick one after the other on this one thread, and the server's payloads
        // are delivered between them; in the game the integrated server ticks on its own thread,
        // so the two can interleave.
        if (server != null) {
            ServerTickEvents.START_SERVER_TICK.invoker().onStartTick(server);
            for (Sent s : drain(playToServer))
                if (player != null) ServerPlayNetworking.receive(player, decode(PayloadTypeRegistry.playC2S(), s, new class_9129(Unpooled.wrappedBuffer(s.bytes()), world.method_30349())));
            server.tick();
            ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(server);
            deliver();
        }
        ClientTickEvents.START_CLIENT_TICK.invoker().onStartTick(client);
        client.runTasks();
        if (clientWorld != null) { clientWorld.tick(); mirror(); }
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client);
        if (clientPlay != null && !clientPlay.method_48296().open) {
            out.println("Disconnected from the server: " + clientPlay.method_48296().disconnectReason.getString());
            leave();
        }
    }

    /** The client's copy of its player follows the server's. */
    void mirror() {
        // Position, rotation and the movement flags are copied straight from the server's entity;
        // in the game they reach the client through entity packets and are interpolated over the
        // following ticks.
        clientPlayer.setPos(player.method_23317(), player.method_23318(), player.method_23321());
        clientPlayer.setRotation(player.method_36454(), player.pitch());
        clientPlayer.setSneaking(player.method_18276());
        clientPlayer.setSprinting(player.method_5624());
        clientPlayer.setOnGround(player.method_24828());
    }

    /** Leaving disconnects the client, then stops the server (the integrated one, or the one this process runs). */
    void leave() {
        if (clientPlay != null) {
            ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(clientPlay, client);
            client.connection = null;
            client.field_1687 = null;
            client.field_1724 = null;
            client.server = null;
            clientPlay = null;
            clientWorld = null;
            clientPlayer = null;
            client.method_1507(null); // the world's screen goes; the stand-in has no title screen
        }
        if (play != null) {
            play.close();
            ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(play, server);
            server.method_3760().remove(player);
            world.removeEntity(player);
            out.println("Player left the world");
            play = null;
            player = null;
        }
        stopServer();
    }

    void stopServer() {
        if (server == null) return;
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(server);
        for (class_3218 w : server.worlds()) {
            ServerWorldEvents.UNLOAD.invoker().onWorldUnload(server, w);
            server.removeWorld(w.method_27983());
        }
        server.stop();
        ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(server);
        out.println(remote ? "Server stopped" : "Integrated server stopped");
        server = null;
        world = null;
    }

    void stop() {
        leave();
        ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(client);
        out.println("Game closed");
        out.flush();
    }

    // ---- input lines ----

    boolean line(String line) throws Exception {
        String[] a = line.split("\\s+");
        switch (a[0]) {
            case "tick" -> { for (int i = Integer.parseInt(a[1]); i > 0; i--) tick(); status(); }
            case "spawn" -> spawn(a[1], Double.parseDouble(a[2]), Double.parseDouble(a[3]));
            case "walk" -> walk(Integer.parseInt(a[1]), Double.parseDouble(a[2]), Double.parseDouble(a[3]), Integer.parseInt(a[4]), a.length > 5 ? a[5] : "");
            case "ride" -> ride(Integer.parseInt(a[1]), a[2]);
            case "block" -> block(Integer.parseInt(a[1]), Integer.parseInt(a[2]), Integer.parseInt(a[3]), a[4]);
            case "rain" -> { inWorld().setRaining(a[1].equals("on")); out.println("Rain " + (world.method_8419() ? "on" : "off")); }
            case "wear" -> { inWorld(); wear(a[1]); }
            case "dimension" -> dimension(a[1]);
            case "look" -> { inWorld(); player.setRotation(Float.parseFloat(a[2]), Float.parseFloat(a[1])); mirror(); out.println("Looking at pitch " + a[1] + ", yaw " + a[2]); }
            case "reload" -> { inWorld(); loadData(); out.println("Reloaded data"); }
            case "guest" -> guest();
            case "leave" -> { if (player == null) out.println("Not in a world"); else leave(); }
            case "join" -> {
                if (player != null) { out.println("Already in a world"); return true; }
                remote = a.length > 1 && a[a.length - 1].equals("remote");
                start(a.length > (remote ? 2 : 1) ? a[1] : "world");
                join();
            }
            case "stop" -> { stop(); return false; }
            case "frame" -> Frame.render(client, out);
            case "menu" -> ScreenInput.menu(client, modMenu, out);
            case "show" -> ScreenInput.show(client, out);
            case "click" -> ScreenInput.click(client, Double.parseDouble(a[1]), Double.parseDouble(a[2]), out);
            case "drag" -> ScreenInput.drag(client, Double.parseDouble(a[1]), Double.parseDouble(a[2]), out);
            case "scroll" -> ScreenInput.scroll(client, Double.parseDouble(a[1]), Double.parseDouble(a[2]), Double.parseDouble(a[3]), out);
            case "key" -> ScreenInput.key(client, a[1], out);
            case "type" -> ScreenInput.type(client, line.length() > 5 ? line.substring(5) : "", out);
            default -> out.println("Unknown line: " + line + " (tick spawn walk ride block rain wear look dimension reload guest leave join stop frame menu show click drag scroll key type)");
        }
        return true;
    }

    /**
     * A change of dimension: the server moves the player's entity from its level into the other one; the client,
     * told after what was sent before, replaces its world (and its player) with new ones for that dimension.
     */
    void dimension(String name) {
        class_5321<class_1937> key = key(name);
        if (inWorld().method_27983().equals(key)) { out.println("Already in " + name); return; }
        player.stopRiding();
        world.removeEntity(player);
        (world = level(key)).addEntity(player);
        player.setPos(player.method_23317(), surface(player.method_23317(), player.method_23321()), player.method_23321());
        player.setOnGround(true);
        ServerEntityEvents.ENTITY_LOAD.invoker().onLoad(player, world);
        deliver();
        clientWorld = new class_638(key, world);
        clientPlayer = new class_746(clientWorld, PROFILE);
        clientWorld.addEntity(clientPlayer);
        client.field_1687 = clientWorld;
        client.field_1724 = clientPlayer;
        wear(worn);
        mirror();
        out.println("Player moved to " + key.method_29177() + " at " + pos(player));
    }

    class_3218 inWorld() {
        if (player == null) throw new IllegalStateException("Not in a world: `join` first");
        return world;
    }

    /** The top of the highest collision box in the column, where an entity stands. */
    double surface(double x, double z) {
        for (int y = world.method_31600() - 1; y >= world.method_31607(); y--) {
            class_2338 pos = class_2338.method_49637(x, y, z);
            class_265 shape = world.method_8320(pos).method_26220(world, pos);
            if (!shape.method_1110()) return y + shape.method_1105(class_2350.class_2351.field_11052);
        }
        return world.method_31607();
    }

    void spawn(String type, double x, double z) {
        inWorld();
        class_2960 id = class_2960.method_60654(type);
        class_1299<?> kind = class_7923.field_41177.method_10250(id) ? class_7923.field_41177.method_10223(id) : null;
        class_1297 e = kind == null ? null : kind.create(world);
        if (e == null) { out.println("No entity type " + id + " can be spawned"); return; }
        e.setPos(x, surface(x, z), z);
        e.setOnGround(true);
        world.addEntity(e);
        ServerEntityEvents.ENTITY_LOAD.invoker().onLoad(e, world);
        out.println("Spawned " + id + " id " + e.method_5628() + " at " + pos(e));
    }

    class_1297 entity(int id) {
        class_1297 e = id == 0 ? player : inWorld().entityById(id);
        if (e == null || e.isRemoved()) throw new IllegalArgumentException("No entity " + id);
        return e;
    }

    void walk(int id, double dx, double dz, int n, String how) {
        class_1297 e = entity(id);
        e.setSprinting(how.equals("sprint"));
        e.setSneaking(how.equals("sneak"));
        if (dx != 0 || dz != 0) e.setRotation((float) Math.toDegrees(Math.atan2(-dx, dz)), e.pitch());
        for (int i = 0; i < n; i++) {
            // Motion is set straight to dx, dz before each tick; in the game a player moves
            // through its input, with acceleration and friction, and a mob through its goals.
            e.motionX = dx;
            e.motionZ = dz;
            tick();
        }
        e.motionX = e.motionZ = 0;
        e.setSprinting(false);
        e.setSneaking(false);
        if (player != null) mirror();
        out.println(name(e) + " " + id + " is at " + pos(e) + (e.method_5765() ? ", riding " + name(e.vehicle()) : ""));
        status();
    }

    void ride(int id, String vehicle) {
        class_1297 e = entity(id);
        if (vehicle.equals("none")) { e.stopRiding(); e.setPos(e.method_23317(), surface(e.method_23317(), e.method_23321()), e.method_23321()); }
        else if (!e.startRiding(entity(Integer.parseInt(vehicle)))) { out.println(name(e) + " can't ride " + vehicle); return; }
        out.println(name(e) + " " + id + (e.method_5765() ? " rides " + name(e.vehicle()) : " rides nothing"));
    }

    void block(int x, int y, int z, String block) {
        class_2960 id = class_2960.method_60654(block);
        if (!class_7923.field_41175.method_10250(id)) { out.println("No block " + id); return; }
        inWorld().setBlock(new class_2338(x, y, z), class_7923.field_41175.method_10223(id).defaultState());
        out.println("Block at " + x + " " + y + " " + z + " is " + id);
    }

    class_1792 tracker() { return class_7923.field_41178.method_10223(class_2960.method_60655("selmetra", "tracker")); }

    void wear(String where) {
        class_1792 item = tracker();
        class_2960 id = class_7923.field_41178.method_10221(item);
        boolean trinkets = FabricLoader.getInstance().isModLoaded("trinkets");
        if (where.equals("trinket") && !trinkets) { out.println("Trinkets is not present"); return; }
        if (!List.of("head", "trinket", "none").contains(where)) { out.println("wear head|trinket|none"); return; }
        class_1799 stack = new class_1799(item);
        // The head slot takes what the game would put there; a trinket slot, what its tag holds.
        if (where.equals("head") && player.method_32326(stack) != class_1304.field_6169) { out.println(id + " is not worn on the head"); return; }
        if (where.equals("trinket") && !TrinketsApi.equip(player, "head/hat", stack)) { out.println("The player has no head/hat trinket slot that takes " + id); return; }
        if (trinkets && !where.equals("trinket")) TrinketsApi.equip(player, "head/hat", class_1799.EMPTY);
        class_1799 head = where.equals("head") ? stack : class_1799.EMPTY;
        player.equip(class_1304.field_6169, head);
        // The client's copy is equipped directly; in the game the server tells the client about
        // worn equipment in an equipment update packet.
        clientPlayer.equip(class_1304.field_6169, head);
        if (!where.equals(worn)) out.println(where.equals("none") ? "The player wears no tracker" : "The player wears " + id + (where.equals("head") ? " on the head" : " in a trinket slot"));
        worn = where;
    }

    void guest() {
        if (server == null) { out.println("No world is open to join"); return; }
        class_8610 h = new class_8610(server, new GameProfile(UUID.randomUUID(), "Guest" + ++guests));
        out.println(h.profile.getName() + " (a client without the mods) connects");
        if (configure(h)) {
            out.println(h.profile.getName() + " was let in; it leaves again");
            h.method_52396(class_2561.method_43470("Left"));
            ServerConfigurationConnectionEvents.DISCONNECT.invoker().onConfigureDisconnect(h, server);
        }
    }

    // ---- what the game shows ----

    static String name(class_1297 e) { return String.valueOf(class_7923.field_41177.method_10221(e.method_5864())); }

    static String pos(class_1297 e) { return String.format(Locale.ROOT, "%.2f %.2f %.2f", e.method_23317(), e.method_23318(), e.method_23321()); }

    /** One line: what the mod's track store holds, what crossed the wire, and what the client holds. */
    void status() {
        StringBuilder b = new StringBuilder(server == null ? "[no world]" : "[tick " + server.ticks() + "]");
        Object store = mod("dev.selmetra.game.TrackServer", "store");
        if (store != null && player != null) {
            b.append(" store at tick ").append(mod("dev.selmetra.game.TrackServer", "currentTick")).append(": ").append(call(store, "size")).append(" prints in ").append(call(store, "stepCount")).append(" steps")
                    .append(", near the player in ").append(world.method_27983().method_29177()).append(':');
            String near = summary((List<?>) call(store, "nearby", world.method_27983().method_29177().toString(), player.method_23317(), player.method_23318(), player.method_23321(), 128.0, 1 << 20));
            b.append(near.isEmpty() ? " none" : near);
        }
        b.append(" | sent:");
        wire.forEach((id, c) -> b.append(' ').append(id).append(" x").append(c[0]).append(" (").append(c[1]).append(" B)"));
        wire.clear();
        Object codec = mod("dev.selmetra.game.TrackPayload", "CODEC");
        if (lastTracks != null && codec instanceof class_9139<?, ?> c) { // what the last tracks payload carried
            @SuppressWarnings("unchecked") Object p = ((class_9139<class_9129, ?>) c).decode(new class_9129(Unpooled.wrappedBuffer((byte[]) call(lastTracks, "bytes")), class_5455.BUILT_IN));
            b.append("; last tracks: ").append(((List<?>) call(p, "tracks")).size()).append(" (").append(call(p, "mode")).append(", wearing ").append(call(p, "wearing")).append(") in ").append(call(p, "dimension"));
            lastTracks = null;
        }
        Map<?, ?> marks = (Map<?, ?>) mod("dev.selmetra.game.client.SelmetraClient", "MARKS");
        if (marks != null) {
            Object settings = mod("dev.selmetra.game.client.SelmetraClient", "serverSettings");
            Map<?, ?> values = settings == null ? Map.of() : (Map<?, ?>) call(settings, "values");
            List<Object> live = new ArrayList<>();
            for (Object m : marks.values()) if (!Boolean.TRUE.equals(call(m, "removed"))) live.add(call(m, "track"));
            b.append(" | client: ").append(live.size()).append(" marks").append(clientWorld == null ? "" : " in " + clientWorld.method_27983().method_29177()).append(summary(live))
                    .append(", server settings ").append(settings == null ? "none" : "(mode " + values.get("mode") + ", lifetime " + values.get("lifetimeSeconds") + " s)")
                    .append(", reading ").append(mod("dev.selmetra.game.client.SelmetraClient", "reading"));
            if (clientWorld != null) b.append(", dust ").append(clientWorld.particles.size());
            if (clientWorld != null) clientWorld.particles.clear();
        }
        out.println(b);
    }

    /** Tracks grouped by entity type and gait, and their wear. */
    static String summary(List<?> tracks) {
        if (tracks == null || tracks.isEmpty()) return "";
        Map<String, Integer> groups = new TreeMap<>();
        Set<Object> trails = new HashSet<>();
        double worst = 0;
        for (Object t : tracks) {
            trails.add(call(t, "segment"));
            String type = String.valueOf(call(t, "entityType")).replace("minecraft:", "");
            groups.merge((type + " " + call(t, "gait") + (Boolean.TRUE.equals(call(t, "light")) ? " light " : " ") + call(t, "shape")).toLowerCase(Locale.ROOT), 1, Integer::sum);
            worst = Math.max(worst, (Double) call(t, "wear"));
        }
        return String.format(Locale.ROOT, " %s in %d trails, wear<=%.3f", groups, trails.size(), worst);
    }

    /** A public static member of one of the mod's classes (the stand-in host does not compile against the mod). */
    static Object mod(String cls, String member) {
        try {
            Class<?> c = Class.forName(cls, true, Game.class.getClassLoader());
            for (Method m : c.getMethods()) if (m.getName().equals(member) && m.getParameterCount() == 0) return m.invoke(null);
            return c.getField(member).get(null);
        } catch (ReflectiveOperationException | LinkageError e) {
            return null;
        }
    }

    static Object call(Object target, String member, Object... args) {
        try {
            for (Method m : target.getClass().getMethods()) if (m.getName().equals(member) && m.getParameterCount() == args.length) return m.invoke(target, args);
            return target.getClass().getField(member).get(target);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
