// Stand-in for Minecraft's ClientPlayNetworkHandler (class_634), so the mod can build and run without the game.
package net.minecraft;

/** One play connection of the client (compared by identity): its registries and its connection. */
public class class_634 {
    private final class_5455 registries;
    private final Connection connection = new Connection();

    public class_634(class_5455 registries) { this.registries = registries; }

    public class_5455 method_29091() { return registries; }

    public Connection method_48296() { return connection; }

    /** The network connection under the handler; closing it keeps the reason for whoever shows it. */
    public static class Connection {
        public volatile boolean open = true;
        public volatile class_2561 disconnectReason;

        public void method_10747(class_2561 reason) {
            disconnectReason = reason;
            open = false;
        }
    }
}
