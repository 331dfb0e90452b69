// Stand-in for Forge 47's net.minecraftforge.client.model.data.ModelProperty: a key of model data.
package net.minecraftforge.client.model.data;

public class ModelProperty<T> {
}
