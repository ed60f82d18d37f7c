/*
 * Stand-in for Minecraft's chat Component: a piece of chat text.
 */
package net.minecraft.network.chat;

public interface Component {
    /** A component holding plain text. */
    static MutableComponent literal(String text) {
        return new MutableComponent(text);
    }

    /** The plain text of this component and everything appended to it. */
    String getString();
}
