// Plain stand-in for the renderer thunderheadeng.scene3d (not served by any registry), written from its callers in EltaBex; like the whole stand-in, it draws nothing 3D.
// A surface the renderer draws on. The stand-in surface is a plain Swing panel with no OpenGL:
// it draws nothing 3D and reports that in its OpenGLInfo.
package thunderheadeng.scene3d.nativebuffered;

import java.awt.Component;

public interface IRenderSurface {
    /** An OpenGL version, e.g. 3.2.0. */
    record Version(int major, int minor, int patch) implements Comparable<Version> {
        @Override
        public int compareTo(Version o) {
            int c = Integer.compare(major, o.major);
            if (c == 0) c = Integer.compare(minor, o.minor);
            return c != 0 ? c : Integer.compare(patch, o.patch);
        }

        public boolean atLeast(Version o) {
            return compareTo(o) >= 0;
        }

        @Override
        public String toString() {
            return major + "." + minor + "." + patch;
        }
    }

    /** What the surface knows of the graphics driver; version is null when there is no OpenGL. */
    record OpenGLInfo(String vendor, String renderer, Version version, String details) {
    }

    /** Told once the surface's render resources are ready (or could not be made). */
    interface IResourceInitListener {
        void resourcesInitialized(IRenderSurface surface, boolean success);
    }

    Component getComponent();

    OpenGLInfo getOpenGLInfo();

    void addResourceInitListener(IResourceInitListener l);
}
