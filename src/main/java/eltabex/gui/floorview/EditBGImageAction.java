package eltabex.gui.floorview;

import eltabex.domain.Floor;

/** Edits the background image of a floor. */
public interface EditBGImageAction {
    /** @return true if the user changed the image, false if the edit was cancelled */
    boolean editFloor(Floor f);
}
