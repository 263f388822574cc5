// Stand-in for Minecraft 1.20.1's Scoreboard: its teams.
package net.minecraft.world.scores;

import java.util.LinkedHashMap;
import java.util.Map;

public class Scoreboard {
    private final Map<String, PlayerTeam> teams = new LinkedHashMap<>();
    private final Map<String, Objective> objectives = new LinkedHashMap<>();
    private final Map<String, Map<Objective, Score>> scores = new LinkedHashMap<>();

    public Objective m_83477_(String name) { return objectives.get(name); } // getObjective

    public Objective m_83436_(String name, net.minecraft.world.scores.criteria.ObjectiveCriteria criteria,
                              net.minecraft.network.chat.Component display,
                              net.minecraft.world.scores.criteria.ObjectiveCriteria.RenderType render) { // addObjective
        if (objectives.containsKey(name)) throw new IllegalArgumentException("An objective with the name '" + name + "' already exists!");
        Objective o = new Objective(name);
        objectives.put(name, o);
        return o;
    }

    public Score m_83471_(String player, Objective objective) { // getOrCreatePlayerScore
        return scores.computeIfAbsent(player, k -> new LinkedHashMap<>()).computeIfAbsent(objective, k -> new Score());
    }

    public PlayerTeam m_83489_(String name) { return teams.get(name); } // getPlayerTeam

    /**
     * Replaces any team already under this name in this stub, while the game's scoreboard keeps
     * the existing team of that name.
     */
    public PlayerTeam m_83492_(String name) { // addPlayerTeam
        PlayerTeam t = new PlayerTeam(this, name);
        teams.put(name, t);
        return t;
    }

    public boolean m_6546_(String player, PlayerTeam team) { // addPlayerToTeam
        PlayerTeam old = m_83500_(player);
        if (old != null) old.m_6809_().remove(player);
        return team.m_6809_().add(player);
    }

    public PlayerTeam m_83500_(String player) { // getPlayersTeam
        for (PlayerTeam t : teams.values()) if (t.m_6809_().contains(player)) return t;
        return null;
    }
}
