// The stand-in launcher's Mixin service bootstrap (not Fabric Loader's): names the service; nothing else to boot.
package standin.mixin;

import org.spongepowered.asm.service.IMixinServiceBootstrap;

public final class StandInBootstrap implements IMixinServiceBootstrap {
    @Override public String getName() { return "StandIn"; }
    @Override public String getServiceClassName() { return "standin.mixin.StandInService"; }
    @Override public void bootstrap() {}
}
