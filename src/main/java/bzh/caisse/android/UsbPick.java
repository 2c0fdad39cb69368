/*
 * Picks an interface from rows of integers and checks the range of vendor and product ids.
 */
package bzh.caisse.android;

public final class UsbPick {
    public static final int CLASS_PRINTER = 0x07;
    public static final int TYPE_BULK = 0x02;
    public static final int DIR_OUT = 0x00;

    private UsbPick() {
    }

    public static int[] choose(int[][] interfaces) {
        if (interfaces == null) {
            return null;
        }
        int[] fallback = null;
        // Skips rows shorter than five and rows that are not bulk OUT. The first printer-class row
        // wins at once; otherwise the first other bulk OUT row is returned, or null.
        for (int[] row : interfaces) {
            if (row == null || row.length < 5 || row[3] != DIR_OUT
                    || row[4] != TYPE_BULK) {
                continue;
            }
            if (row[2] == CLASS_PRINTER) {
                return new int[] { row[0], row[1] };
            }
            if (fallback == null) {
                fallback = new int[] { row[0], row[1] };
            }
        }
        return fallback;
    }

    public static boolean idsOk(int vendorId, int productId) {
        // Vendor id 0 is refused while product id 0 is allowed; both top out at 0xffff.
        return vendorId >= 0x0001 && vendorId <= 0xffff
                && productId >= 0x0000 && productId <= 0xffff;
    }
}
