package eltabex.mv.tools;

/** Hooks the drawing tools offer to the model view. */
public final class PyroToolHooks {
    /**
     * Never instantiated; the class only groups the hook types.
     */
    private PyroToolHooks() {
    }

    /** The menus a tool can fill; the key names the menu when the tool builds it. */
    public enum Menu {
        /** The tool's own actions, shown on a right click while drawing. */
        TOOL_ACTIONS("toolActions");

        /**
         * The key is fixed per constant and is the name the menu gets when the tool builds it.
         */
        public final String key;

        Menu(String key) {
            this.key = key;
        }
    }
}
