// Stand-in for Minecraft 1.20.1's Scoreboard: its teams.
package net.minecraft.world.scores;

import java.util.LinkedHashMap;
import java.util.Map;

public class Scoreboard {
    private final Map<String, PlayerTeam> teams = new LinkedHashMap<>();

    public PlayerTeam m_83489_(String name) { return teams.get(name); } // getPlayerTeam

    public PlayerTeam m_83492_(String name) { // addPlayerTeam
        PlayerTeam t = new PlayerTeam(this, name);
        teams.put(name, t);
        return t;
    }

    public void m_83475_(PlayerTeam team) { teams.remove(team.m_5758_()); } // removePlayerTeam

    public boolean m_6546_(String player, PlayerTeam team) { // addPlayerToTeam
        PlayerTeam old = m_83500_(player);
        if (old != null) old.m_6809_().remove(player);
        return team.m_6809_().add(player);
    }

    public void m_6519_(String player, PlayerTeam team) { team.m_6809_().remove(player); } // removePlayerFromTeam

    public PlayerTeam m_83500_(String player) { // getPlayersTeam
        for (PlayerTeam t : teams.values()) if (t.m_6809_().contains(player)) return t;
        return null;
    }
}
