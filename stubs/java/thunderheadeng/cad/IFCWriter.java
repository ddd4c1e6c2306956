// Stand-in for the outside library thunderheadeng.cad (not served by any registry): a small
// stand-in for its IFC writer, written from its callers in EltaBex. It writes boxes only.
package thunderheadeng.cad;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import thunderheadeng.cad.bim.BIMType;
import thunderheadeng.geometry.AABox;

/**
 * Writes a plain IFC4 file (ISO 10303-21 STEP text, lengths in metres): a project with one
 * building holding one box-shaped building element per added element, whose kind follows its
 * BIM type (a proxy element where the type names no building element).
 */
public class IFCWriter {
    private static final String GUID_CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz_$";
    /** The model context's precision (m): the thinnest size a zero-thickness side (a plate's) is given, as IFC needs it positive. */
    private static final double THINNEST = 1.E-05;
    private final StringBuilder d_data = new StringBuilder();
    private final List<String> d_elements = new ArrayList<>();
    private final String d_origin, d_up, d_context, d_building, d_placement;
    private int d_count;

    public IFCWriter(String projectName) {
        d_origin = add("IFCAXIS2PLACEMENT3D(%s,$,$)", add("IFCCARTESIANPOINT((0.,0.,0.))"));
        d_up = add("IFCDIRECTION((0.,0.,1.))");
        d_context = add("IFCGEOMETRICREPRESENTATIONCONTEXT($,'Model',3,1.E-05,%s,$)", d_origin);
        String units = add("IFCUNITASSIGNMENT((%s))", add("IFCSIUNIT(*,.LENGTHUNIT.,$,.METRE.)"));
        String project = add("IFCPROJECT(%s,$,%s,$,$,$,$,(%s),%s)", guid(), text(projectName), d_context, units);
        d_placement = add("IFCLOCALPLACEMENT($,%s)", d_origin);
        d_building = add("IFCBUILDING(%s,$,'Building',$,$,%s,$,$,.ELEMENT.,$,$,$)", guid(), d_placement);
        add("IFCRELAGGREGATES(%s,$,$,$,%s,(%s))", guid(), project, d_building);
    }

    /** Adds a building element: a box extruded upwards from its base rectangle, each side at least THINNEST. */
    public void addElement(String name, AABox box, BIMType type) {
        String at = add("IFCLOCALPLACEMENT(%s,%s)", d_placement, add("IFCAXIS2PLACEMENT3D(%s,$,$)",
                add("IFCCARTESIANPOINT((%s,%s,%s))", box.getCenter().x, box.getCenter().y, box.getMinZ())));
        String profile = add("IFCRECTANGLEPROFILEDEF(.AREA.,$,$,%s,%s)", Math.max(box.getWidth(), THINNEST), Math.max(box.getDepth(), THINNEST));
        String solid = add("IFCEXTRUDEDAREASOLID(%s,%s,%s,%s)", profile, d_origin, d_up, Math.max(box.getHeight(), THINNEST));
        String shape = add("IFCPRODUCTDEFINITIONSHAPE($,$,(%s))",
                add("IFCSHAPEREPRESENTATION(%s,'Body','SweptSolid',(%s))", d_context, solid));
        // The BIM types are named as their IFC entities, but for ceilings (coverings) and the proxies.
        String kind = switch (type) {
            case UNKNOWN, SPACE, OTHER -> "BUILDINGELEMENTPROXY";
            case CEILING -> "COVERING";
            default -> type.name();
        };
        String predefined = type == BIMType.CEILING ? ".CEILING." : type == BIMType.DOOR || type == BIMType.WINDOW ? "$,$,$,$,$" : "$";
        d_elements.add(add("IFC%s(%s,$,%s,$,$,%s,%s,$,%s)", kind, guid(), text(name), at, shape, predefined));
    }

    public void write(File file) throws IOException {
        if (!d_elements.isEmpty())
            add("IFCRELCONTAINEDINSPATIALSTRUCTURE(%s,$,$,$,(%s),%s)", guid(), String.join(",", d_elements), d_building);
        Files.writeString(file.toPath(), "ISO-10303-21;\nHEADER;\nFILE_DESCRIPTION(('ViewDefinition [ReferenceView]'),'2;1');\n"
                + String.format("FILE_NAME(%s,'%s',(''),(''),'','','');\n", text(file.getName()), LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS))
                + "FILE_SCHEMA(('IFC4'));\nENDSEC;\nDATA;\n" + d_data + "ENDSEC;\nEND-ISO-10303-21;\n");
    }

    private String add(String entity, Object... args) {
        d_data.append('#').append(++d_count).append('=').append(String.format(entity, args)).append(";\n");
        return "#" + d_count;
    }

    /** A new GlobalId: a random UUID in IFC's 22-character base-64 form. */
    private static String guid() {
        BigInteger v = new BigInteger(UUID.randomUUID().toString().replace("-", ""), 16);
        char[] c = new char[22];
        for (int i = 21; i >= 0; i--, v = v.shiftRight(6))
            c[i] = GUID_CHARS.charAt(v.intValue() & 63);
        return "'" + new String(c) + "'";
    }

    /** A STEP string: quotes and backslashes doubled, other than printable ASCII as \X2\ code. */
    private static String text(String s) {
        StringBuilder sb = new StringBuilder("'");
        for (char ch : s.toCharArray())
            sb.append(ch == '\'' || ch == '\\' ? "" + ch + ch : ch < 32 || ch > 126 ? String.format("\\X2\\%04X\\X0\\", (int) ch) : ch);
        return sb.append('\'').toString();
    }
}
