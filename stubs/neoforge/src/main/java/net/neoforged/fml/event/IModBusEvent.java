// Stand-in for NeoForge 21.1's net.neoforged.fml.event.IModBusEvent: marks events posted on mod buses.
package net.neoforged.fml.event;

public interface IModBusEvent {
}
