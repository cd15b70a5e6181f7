// Stand-in for Forge 1.16.5, the host: called members only.
package net.minecraftforge.client.event;

import java.util.ArrayList;

public class RenderGameOverlayEvent {
    /** The F3 screen's text. */
    public static class Text extends RenderGameOverlayEvent {
        private final ArrayList<String> right;

        public Text(ArrayList<String> right) {
            this.right = right;
        }

        public ArrayList<String> getRight() {
            return right;
        }
    }
}
