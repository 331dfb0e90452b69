// Stand-in for NeoForge 21.1's net.neoforged.fml.ModLoader: posts an event to every mod's bus.
package net.neoforged.fml;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public final class ModLoader {
    public static <T extends Event & IModBusEvent> void postEvent(T event) {
        for (ModContainer mod : ModList.get().getMods()) mod.getEventBus().post(event);
    }

    private ModLoader() {}
}
