// The stand-in launcher's bridge from Mixin's logger to slf4j (not Fabric Loader's). Mixin's own chatter
// (INFO and below) goes to slf4j's debug/trace, so it stays quiet; warnings and errors show.
package standin.mixin;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.logging.Level;
import org.spongepowered.asm.logging.LoggerAdapterAbstract;

final class Slf4jLogger extends LoggerAdapterAbstract {
    private final Logger log;

    Slf4jLogger(String name) {
        super(name);
        log = LoggerFactory.getLogger(name);
    }

    @Override public String getType() { return "slf4j"; }

    @Override public void catching(Level level, Throwable t) { log(level, "Catching " + t, t); }

    @Override public <T extends Throwable> T throwing(T t) { log.debug("Throwing", t); return t; }

    @Override public void log(Level level, String message, Object... params) {
        switch (level) {
            case FATAL, ERROR -> log.error(message, params);
            case WARN -> log.warn(message, params);
            case INFO -> log.debug(message, params);
            default -> log.trace(message, params);
        }
    }

    @Override public void log(Level level, String message, Throwable t) { log(level, message, new Object[] {t}); }
}
