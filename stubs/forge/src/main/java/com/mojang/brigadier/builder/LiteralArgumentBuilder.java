// Stand-in for Mojang brigadier's LiteralArgumentBuilder: a node matched by one literal word.
package com.mojang.brigadier.builder;

import java.util.List;

/**
 * Lacks brigadier's build(), so children stay builders and never become command nodes.
 */
public class LiteralArgumentBuilder<S> extends ArgumentBuilder<S, LiteralArgumentBuilder<S>> {
    private final String literal;
    protected LiteralArgumentBuilder(String literal) { this.literal = literal; }
    public static <S> LiteralArgumentBuilder<S> literal(String name) { return new LiteralArgumentBuilder<>(name); }
    @Override protected LiteralArgumentBuilder<S> getThis() { return this; }
    public String getLiteral() { return literal; }
    public List<LiteralArgumentBuilder<S>> getChildren() { return children; }
}
