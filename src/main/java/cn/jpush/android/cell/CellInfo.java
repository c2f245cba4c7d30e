/*
 * Holds one cell-tower record (cell id, cell type, country code, network and system ids, latitude
 * and longitude), filled in through setters and turned into text by toString using a pattern built
 * once when the class loads. The pattern is made by XOR-ing each character with a key chosen by
 * its position modulo 5. Latitude and longitude have no setters here, so they stay at 0.0 unless
 * set elsewhere in the class.
 */
package cn.jpush.android.cell;

public final class CellInfo {
    private static final String formatPattern;
    private int cellId;
    private String cellType;
    private int mcc;
    private int networkId;
    private int systemId;
    private double latitude = 0.0d;
    private double longitude = 0.0d;

    // Decodes the obfuscated format pattern
    static {
        char[] ss = "".toCharArray();
        int i = ss.length;
        int ii = 0;
        if (i <= 1 || i > ii) {
            char[] cs = ss;
            do {
                char c = cs[ii];
                char cc = 126;
                // Positions 0, 1 and 2 in each group of five use keys 11, 26 and '<'; positions 3
                // and 4 both use '~'.
                switch (ii % 5) {
                    case 0:
                        cc = 11;
                        break;
                    case 1:
                        cc = 26;
                        break;
                    case 2:
                        cc = '<';
                        break;
                    case 3:
                    default:
                        cc = '~';
                        break;
                }
                cs[ii] = (char) (c ^ cc);
                ii++;
            } while (i > ii);
        }
        // Interned so every CellInfo shares one canonical pattern instance.
        formatPattern = new String(ss).intern();
    }

    public final int getCellId() {
        return this.cellId;
    }

    public final void setCellId(int cellId) {
        this.cellId = cellId;
    }

    public final void setCellType(String cellType) {
        this.cellType = cellType;
    }

    public final void setMcc(int mcc) {
        this.mcc = mcc;
    }

    public final void setSystemId(int systemId) {
        this.systemId = systemId;
    }

    public final void setNetworkId(int networkId) {
        this.networkId = networkId;
    }

    @Override
    public final String toString() {
        try {
            // The pattern must take its arguments in exactly this order: cellId, mcc, networkId,
            // systemId, cellType, latitude, longitude.
            return String.format(formatPattern, Integer.valueOf(this.cellId), Integer.valueOf(this.mcc), Integer.valueOf(this.networkId), Integer.valueOf(this.systemId), this.cellType, Double.valueOf(this.latitude), Double.valueOf(this.longitude));
        } catch (Exception e) {
            // Any formatting failure, such as a conversion that does not match an argument, yields
            // an empty string instead of propagating.
            return "";
        }
    }
}
