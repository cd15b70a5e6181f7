// Stand-in for Forge 1.16.5, the host: called members only.
package net.minecraftforge.fml.event.lifecycle;

import java.util.ArrayList;
import java.util.List;

public class FMLCommonSetupEvent {
    private final List<Runnable> work = new ArrayList<>();

    /**
     * This stub returns void, whereas Forge returns a CompletableFuture.
     */
    public void enqueueWork(Runnable runnable) {
        work.add(runnable);
    }

    /** Run by the loader once the event has reached every mod. */
    public void runWork() {
        work.forEach(Runnable::run);
    }
}
