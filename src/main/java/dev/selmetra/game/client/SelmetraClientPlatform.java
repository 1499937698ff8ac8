/*
 * Lists the client services each loader supplies to the shared code: look, render type, client
 * settings values and saving, and a pre-stop task hook.
 */
package dev.selmetra.game.client;

import dev.selmetra.common.ClientLook;
import dev.selmetra.common.settings.SaveResult;

import java.util.Map;

import net.minecraft.class_1921;

/**
 * One implementation per loader, installed into SelmetraClient.PLATFORM and read back through get.
 */
public interface SelmetraClientPlatform {
    ClientLook look();
    class_1921 printsRenderType();
    Object clientValue(String entryId);
    SaveResult saveClient(Map<String, Object> values);
    void beforeStopping(Runnable task);

    /**
     * Both statics route through SelmetraClient.PLATFORM, so get works only after install.
     */
    static void install(SelmetraClientPlatform platform) { SelmetraClient.PLATFORM.install(platform); }
    static SelmetraClientPlatform get() { return SelmetraClient.PLATFORM.get(); }
}
