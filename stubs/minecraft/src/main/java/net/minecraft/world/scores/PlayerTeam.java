// Stand-in for Minecraft 1.20.1's PlayerTeam: a scoreboard team with a colour, prefix and suffix.
package net.minecraft.world.scores;

import java.util.LinkedHashSet;
import java.util.Set;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public class PlayerTeam extends Team {
    private final String name;
    private final Set<String> players = new LinkedHashSet<>();
    private final Component prefix = Component.m_237119_();
    private final Component suffix = Component.m_237119_();
    private final ChatFormatting color = ChatFormatting.RESET;

    public PlayerTeam(Scoreboard scoreboard, String name) {
        this.name = name;
    }

    @Override public String m_5758_() { return name; }

    @Override public ChatFormatting m_7414_() { return color; }

    public Component m_83370_() { return prefix; } // getPlayerPrefix

    public Component m_83371_() { return suffix; } // getPlayerSuffix

    public Set<String> m_6809_() { return players; } // getPlayers

    @Override
    public MutableComponent m_6870_(Component name) { // getFormattedName
        MutableComponent out = Component.m_237119_().m_7220_(prefix).m_7220_(name.m_6881_().m_130940_(color));
        return out.m_7220_(suffix);
    }

    /** The name as it shows with the team's prefix, colour and suffix. */
    public static MutableComponent m_83348_(Team team, Component name) { // formatNameForTeam
        return team == null ? name.m_6881_() : team.m_6870_(name);
    }
}
