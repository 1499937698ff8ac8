// Stand-in for Minecraft's PlayerEntity (class_1657), so the mod can build and run without the game.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public abstract class class_1657 extends class_1309 {
    private final GameProfile profile;
    private final class_1656 abilities = new class_1656();
    protected boolean spectator;

    protected class_1657(class_1937 world, GameProfile profile) {
        super(class_1299.PLAYER, world);
        this.profile = profile;
        this.uuid = profile.getId();
    }

    public class_1656 method_31549() { return abilities; }
    public GameProfile method_7334() { return profile; }
    @Override public boolean method_7325() { return spectator; }
    @Override public float eyeHeight() { return sneaking ? 1.27f : 1.62f; }
    @Override public class_2561 method_5477() { return class_2561.method_43470(profile.getName()); }

    @Override public void method_5773() {
        // Here flying only switches gravity off, whereas Minecraft moves flying players with
        // separate flight physics.
        noGravity = abilities.field_7479;
        super.method_5773();
    }
}
