/*
 * Lists the layout kinds, each paired with a numeric id that LayoutTypeDeserializer matches
 * against JSON integers. getTypeId exposes that id, and toString names the layout helper for each
 * kind, falling back to the raw id for kinds it does not name.
 */
package app.layout.type;

public enum LayoutType {
    /**
     * 未定义
     */
    UNKNOWN(0),
    /**
     * LinearLayoutHelper
     */
    LINEAR(1),
    /**
     * GridLayoutHelper
     */
    GRID(2),
    /**
     * Has no case in toString, so it prints as "LayoutType:unknown type 3".
     */
    RANGE_GRID(3),
    /**
     * FixLayoutHelper
     */
    FIX(4),
    /**
     * ScrollFixLayoutHelper
     */
    SCROLL_FIX(5),
    /**
     * FloatLayoutHelper
     */
    FLOAT(6),
    /**
     * ColumnLayoutHelper
     */
    COLUMN(7),
    /**
     * SingleLayoutHelper
     */
    SINGLE(8),
    /**
     * OnePlusNLayoutHelper
     */
    ONE_PLUS_N(9),
    /**
     * OnePlusNExLayoutHelper
     */
    ONE_PLUS_N_EX(10),
    /**
     * StickLayoutHelper
     */
    STICKY(11),
    /**
     * StaggeredGridLayoutHelper
     */
    STAGGERED_GRID(12),;

    /**
     * Ids run from 0 to 12 in declaration order; the deserializer returns the first constant with
     * a matching id, so each id must stay unique.
     */
    private int typeId;

    LayoutType(int typeId) {
        this.typeId = typeId;
    }

    public int getTypeId() {
        return this.typeId;
    }

    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder("LayoutType:");
        // UNKNOWN and RANGE_GRID reach the default branch; UNKNOWN, for example, yields
        // "LayoutType:unknown type 0".
        switch (this) {
            case LINEAR:
                buffer.append("LinearLayoutHelper");
                break;
            case GRID:
                buffer.append("GridLayoutHelper");
                break;
            case FIX:
                buffer.append("FixLayoutHelper");
                break;
            case SCROLL_FIX:
                buffer.append("ScrollFixLayoutHelper");
                break;
            case FLOAT:
                buffer.append("FloatLayoutHelper");
                break;
            case COLUMN:
                buffer.append("ColumnLayoutHelper");
                break;
            case SINGLE:
                buffer.append("SingleLayoutHelper");
                break;
            case ONE_PLUS_N:
                buffer.append("OnePlusNLayoutHelper");
                break;
            case ONE_PLUS_N_EX:
                buffer.append("OnePlusNExLayoutHelper");
                break;
            // Prints StickLayoutHelper, the same helper name its doc comment gives.
            case STICKY:
                buffer.append("StickLayoutHelper");
                break;
            case STAGGERED_GRID:
                buffer.append("StaggeredGridLayoutHelper");
                break;
            default:
                buffer.append("unknown type ").append(this.typeId);
                break;
        }

        return buffer.toString();
    }
}
