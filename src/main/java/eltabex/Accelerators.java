/*
 * Turns each default shortcut string of PyroActionMap.DefaultAcceleratorStrings into a Swing
 * KeyStroke constant, one for each action that sets its accelerator itself.
 */
package eltabex;

import javax.swing.KeyStroke;

import eltabex.gui.actions.PyroActionMap;
import eltabex.gui.actions.PyroActionMap.DefaultAcceleratorStrings;

/**
 * Default key strokes of the actions that set their accelerator themselves, made from the default
 * shortcut strings of {@link PyroActionMap}.
 */
public final class Accelerators {
    /**
     * Each constant is parsed once, when the class is first loaded; KeyStroke.getKeyStroke(String)
     * returns null for a string it cannot parse, so a malformed default leaves that constant null
     * instead of failing.
     */
    public static final KeyStroke NEW = KeyStroke.getKeyStroke(DefaultAcceleratorStrings.NEW);
    public static final KeyStroke OPEN = KeyStroke.getKeyStroke(DefaultAcceleratorStrings.OPEN);
    public static final KeyStroke SAVE = KeyStroke.getKeyStroke(DefaultAcceleratorStrings.SAVE);
    public static final KeyStroke GARBAGE_COLLECTOR = KeyStroke.getKeyStroke(DefaultAcceleratorStrings.GARBAGE_COLLECTOR);
    public static final KeyStroke CRASH = KeyStroke.getKeyStroke(DefaultAcceleratorStrings.CRASH);
    public static final KeyStroke NEW_VIEW = KeyStroke.getKeyStroke(DefaultAcceleratorStrings.NEW_VIEW);
    public static final KeyStroke NEW_SECTION_BOX = KeyStroke.getKeyStroke(DefaultAcceleratorStrings.NEW_SECTION_BOX);
    public static final KeyStroke RESET_SECTION_BOX = KeyStroke.getKeyStroke(DefaultAcceleratorStrings.RESET_SECTION_BOX);
    public static final KeyStroke SAVE_VIEWPOINT = KeyStroke.getKeyStroke(DefaultAcceleratorStrings.SAVE_VIEWPOINT);
    public static final KeyStroke SHOW_VIEWPOINT = KeyStroke.getKeyStroke(DefaultAcceleratorStrings.SHOW_VIEWPOINT);

    /**
     * Holds only constants, so no instance is made.
     */
    private Accelerators() {
    }
}
