// Stand-in for Minecraft 1.16.5, the host: called members only.
package net.minecraft.advancements;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class PlayerAdvancements {
    private final String playerName;
    private final Map<Advancement, Set<String>> progress = new HashMap<>();

    public PlayerAdvancements(String playerName) {
        this.playerName = playerName;
    }

    /**
     * Grants a criterion that the advancement names; the advancement is announced in the chat when
     * its last criterion is granted. Returns whether anything was granted.
     */
    public boolean func_192750_a(Advancement advancement, String criterion) {
        Set<String> granted = progress.computeIfAbsent(advancement, ignored -> new HashSet<>());
        if (!advancement.criteria.contains(criterion) || !granted.add(criterion)) {
            return false;
        }
        // Done only when every criterion is granted; Minecraft's requirements can ask fewer.
        if (granted.containsAll(advancement.criteria)) {
            System.out.println("[CHAT] " + playerName + " has made the advancement [" + advancement.title.getString() + "]");
        }
        return true;
    }
}
