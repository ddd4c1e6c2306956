package eltabex.domain.rasterization;

import java.awt.Color;
import java.io.Serializable;

import eltabex.domain.boundcond.surf.Surface;

/** The surface and color of one face of a rasterized block (either may be null). */
public record FaceProps(Surface surf, Color color) implements Serializable {
}
