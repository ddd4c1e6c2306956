package eltabex.gui.geom;

import java.awt.Color;
import java.util.Collection;
import java.util.List;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.Composite;
import eltabex.domain.INamed;
import eltabex.domain.IPyroObject;
import eltabex.domain.geom.FDSObject;
import eltabex.domain.geom.IModelObj;
import eltabex.util.Util;

import thunderheadeng.gui.colorscheme.ColorButton;
import thunderheadeng.gui.guiMultiStateCheckBox;
import thunderheadeng.gui.guiTextField;

/**
 * Loads and saves the fields the model object dialogs share (name, text properties, color) for
 * one or many objects: a field shows the value the objects share, and is blank (or mixed) where
 * they differ; a blank field leaves each object's own value on save.
 */
public final class ModelDialogsUtil {
    private ModelDialogsUtil() {
    }

    /** The color of an object that has one color for the whole object; null if it has none set. */
    static final Composite.IObjectProp<FDSObject, Color> colorProp = new Composite.AObjectProp<>(FDSObject.class) {
        @Override
        public Object get(FDSObject obj) {
            Color[] c = obj.getColors();
            // Only the first color counts. A null or empty color array counts as no color.
            return c == null || c.length == 0 ? null : c[0];
        }

        @Override
        public void set(FDSObject obj, Color value) {
            // saveColor passes null here to remove an object's color.
            obj.setColors(value);
        }
    };

    /** Shows the name of a single object; several objects show a blank name. */
    public static void loadName(Collection<? extends IPyroObject> objs, guiTextField fld) {
        // A single object that is not INamed also shows a blank name.
        if (objs.size() == 1 && objs.iterator().next() instanceof INamed n)
            fld.setText(n.getName());
        else
            fld.setText("");
    }

    /**
     * Checks the entered name. A single object needs a name that is not empty and not used by
     * another object; several objects take no name (a blank field keeps theirs).
     *
     * @param isNew whether the objects are not in the model yet
     * @throws Exception with a message for the user if the name cannot be used
     */
    public static void validateName(PyroMod md, boolean isNew, Collection<? extends IPyroObject> objs,
            guiTextField fld) throws Exception {
        // Surrounding spaces do not count, and null text is treated as empty.
        String text = fld.getText() == null ? "" : fld.getText().trim();
        if (objs.size() == 1) {
            // A single object that is not INamed takes any text.
            if (objs.iterator().next() instanceof INamed n)
                Util.validateName(md, n, text);
        } else if (!text.isEmpty()) {
            throw new Exception(Intl.intl("Several objects cannot be given the same name."));
        }
    }

    /** Writes the entered name into a single object. */
    public static void saveName(PyroMod md, boolean isNew, Collection<? extends IPyroObject> objs, guiTextField fld) {
        String text = fld.getText() == null ? "" : fld.getText().trim();
        // Several objects or a blank field: no name is written.
        if (objs.size() != 1 || text.isEmpty())
            return;
        // Set only when it differs from the current name.
        if (objs.iterator().next() instanceof INamed n && !text.equals(n.getName()))
            n.setName(text);
    }

    public static void loadString(Collection<? extends IModelObj> objs, guiTextField fld,
            Composite.IObjectProp<IModelObj, String> prop) {
        Object v = Composite.getProperty(prop, objs);
        // A value the objects do not share, or one that is not a String, shows blank.
        fld.setText(v instanceof String s ? s : "");
    }

    /** Writes the text unless it is blank and the objects had differing values. */
    public static void saveString(Collection<? extends IModelObj> objs, guiTextField fld,
            Composite.IObjectProp<IModelObj, String> prop) {
        String text = fld.getText() == null ? "" : fld.getText();
        // Blank over a shared value (or a single object) writes empty text. Blank over differing
        // values keeps them.
        if (text.isEmpty() && Composite.getProperty(prop, objs) == Composite.NON_UNIFORM && objs.size() > 1)
            return;
        Composite.setProperty(prop, text, objs);
    }

    /** The box is checked when every object has a color, mixed when some have one. */
    public static void loadColor(Collection<? extends IModelObj> objs, guiMultiStateCheckBox cb, ColorButton btn) {
        // Only FDSObject instances have colors. Other objects are ignored both here and on save.
        List<FDSObject> colored = objs.stream().filter(FDSObject.class::isInstance).map(FDSObject.class::cast).toList();
        int withColor = 0;
        Color shown = null;
        for (FDSObject o : colored) {
            Object c = colorProp.get(o);
            if (c instanceof Color col) {
                withColor++;
                // When colors differ, the button shows the first one found.
                if (shown == null)
                    shown = col;
            }
        }
        // The box is disabled when no object can take a color.
        cb.setEnabled(!colored.isEmpty());
        if (withColor == 0)
            cb.setState(guiMultiStateCheckBox.UNCHECKED);
        else if (withColor == colored.size())
            cb.setState(guiMultiStateCheckBox.CHECKED);
        else
            cb.setState(guiMultiStateCheckBox.MIXED);
        Object uniform = Composite.getProperty(colorProp, colored);
        // Shown color, in order: the shared color, then the first found, then light gray.
        btn.setColor(uniform instanceof Color c ? c : shown != null ? shown : Color.LIGHT_GRAY);
        // The color can be picked only while the box is checked.
        btn.setEnabled(cb.isSelected());
    }

    /** Checked: every object takes the color; unchecked: the colors are removed; mixed: nothing changes. */
    public static void saveColor(PyroMod md, Collection<? extends IModelObj> objs, guiMultiStateCheckBox cb,
            ColorButton btn) {
        if (cb.getState() == guiMultiStateCheckBox.MIXED)
            return;
        Color c = cb.getState() == guiMultiStateCheckBox.CHECKED ? btn.getColor() : null;
        for (IModelObj o : objs)
            if (o instanceof FDSObject f && !(c == null && colorProp.get(f) == null))
                colorProp.set(f, c);
    }

    /** Bakes the node transforms into the geometry where the geometry asks for it. */
    public static void bakeTransforms(PyroMod md, Collection<? extends IModelObj> objs) {
        for (IModelObj o : objs)
            if (o.getGeom() != null)
                o.setGeom(o.getGeom().bakeIfRecommended());
    }
}
