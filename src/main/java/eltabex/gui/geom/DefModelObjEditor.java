/*
 * Supplies a ModelObjectDialog editor with no fields of its own. The constructor flags decide
 * whether add asks the dialog for its color and control rows, and the control flag also gates
 * isControllable. Loading, saving and validation do nothing, so the dialog's shared rows carry all
 * edits.
 */
package eltabex.gui.geom;

import java.awt.Component;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import eltabex.PyroMod;
import eltabex.domain.geom.FDSObject;
import eltabex.domain.geom.IModelObj;
import eltabex.gui.actions.IActionOp;

import thunderheadeng.gui.guiPanel;
import thunderheadeng.util.Pair;

/**
 * The object editor for groups, mixed selections and kinds without fields of their own: it only
 * adds the color and control rows the dialog offers, when asked to.
 */
public class DefModelObjEditor<T extends IModelObj> implements ModelObjectDialog.IEditor<T> {
    private final Class<T> d_type;
    private final String d_title;
    private final boolean d_color;
    private final boolean d_control;

    public DefModelObjEditor(Class<T> type, String title, boolean color, boolean control) {
        d_type = type;
        d_title = title;
        d_color = color;
        d_control = control;
    }

    @Override
    public String getDialogTitle() {
        return d_title;
    }

    @Override
    public Class<T> getType() {
        return d_type;
    }

    @Override
    public void add(ModelObjectDialog dialog, guiPanel basePanel) {
        // The color row is added before the control row.
        if (d_color)
            dialog.addColor(basePanel);
        if (d_control)
            dialog.addControlInput(basePanel);
    }

    @Override
    public List<Pair<String, guiPanel>> getExtraTabs() {
        return List.of();
    }

    @Override
    public boolean isControllable(T obj) {
        // Requires the control row to be offered and the object to be a controllable FDSObject;
        // any other kind is never controllable here.
        return d_control && obj instanceof FDSObject f && f.isControllable();
    }

    @Override
    public boolean validateData(Component owner, Collection<? extends T> objs, boolean showWarn, boolean allowModify) {
        return true;
    }

    @Override
    public void load(PyroMod mediator, Collection<? extends T> objs) {
    }

    @Override
    public Optional<IActionOp> save(Component owner, PyroMod mediator, int type, Collection<? extends T> objs) {
        return Optional.empty();
    }
}
