// Stand-in for NeoForge 21.1's net.neoforged.neoforge.client.model.data.ModelProperty.
package net.neoforged.neoforge.client.model.data;

public class ModelProperty<T> {
}
