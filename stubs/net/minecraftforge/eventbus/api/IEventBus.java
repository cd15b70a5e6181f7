// Stand-in for Forge 1.16.5, the host: called members only.
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

public interface IEventBus {
    /** A class registers its static @SubscribeEvent methods, an object its instance ones. */
    void register(Object target);

    <T> void addListener(Consumer<T> listener);

    void post(Object event);
}
