/*
 * Stand-in for Minecraft's MutableComponent: chat text with a colour and appended components.
 */
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;

public final class MutableComponent implements Component {
    private final String text;
    private final List<Component> siblings = new ArrayList<>();
    private ChatFormatting color;

    MutableComponent(String text) {
        this.text = text;
    }

    /** Sets the colour. */
    public MutableComponent withStyle(ChatFormatting color) {
        this.color = color;
        return this;
    }

    /** Adds a component after this one. */
    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public ChatFormatting getColor() {
        return color;
    }

    @Override
    public String getString() {
        StringBuilder sb = new StringBuilder(text);
        siblings.forEach(sibling -> sb.append(sibling.getString()));
        return sb.toString();
    }
}
