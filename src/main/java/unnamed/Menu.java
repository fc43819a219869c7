/*
 * Holds up to 9 menu items and a cursor: plain items, value items whose byte cycles up to a
 * maximum, and items that cursor moves skip while flag bit 8 is set.
 */
package unnamed;

public final class Menu {

    int id;
    int[] ids;
    /**
     * 1 marks a plain item, 2 a value item, and bit 8 makes moves skip the item.
     */
    byte[] flags;
    byte[] leftAlign;
    int[] itemValues;
    int count;
    int cursor;
    // Items per row; the yes/no menus set 1.
    int rows;

    public Menu(int menuId) {
	      count = 0;
	      id = menuId;
        cursor = 0;
        ids = new int[9];
        flags = new byte[9];
        itemValues = new int[9];
        leftAlign = new byte[9];
        count = 0;
    }

    /**
     * Needs at least one item.
     */
    public final void alignLastLeft() {
        leftAlign[count - 1] = 1;
    }

    public final void addItem(int itemId) {
        ids[count] = itemId;
        flags[count] = 1;
        count++;
    }

    /**
     * Packs the maximum above the value: 0x0A and 0x14 give 0x0A14.
     */
    public final void addValueItem(int itemId, byte maxValue, byte value) {
        ids[count] = itemId;
        flags[count] = 2;
        itemValues[count] = ((maxValue & 0xff) << 8) | (value & 0xff);
        count++;
    }

    /**
     * Keeps the minimum and maximum and replaces only the low byte, for every item with that id.
     */
    public final void setValue(int itemId, int value) {
        for (int i = 0; i < count; i++) {
            if (ids[i] == itemId) {
                itemValues[i] = (itemValues[i] & 0xffffff00) | (value & 0xff);
            }
        }
    }

    public final void unskipEntry1() {
        flags[1] &= ~8;
    }

    public final void skipEntry1() {
        flags[1] = (byte) (flags[1] | 8);
    }

    /**
     * Value items pack the minimum in bits 16-23, the maximum in 8-15 and the value in 0-7;
     * addValueItem leaves the minimum at 0, so a maximum of 2 cycles 0, 1, 2, 0.
     */
    public final void increaseValue() {
        if ((flags[cursor] & 2) != 0) {
            int current = itemValues[cursor] & 0xFF;
            int min = (itemValues[cursor] >> 16) & 0xFF;
            int max = (itemValues[cursor] >> 8) & 0xFF;
            int next = current < max ? current + 1 : min;
            itemValues[cursor] = ((min & 0xFF) << 16) | ((max & 0xFF) << 8) | (next & 0xFF);
        }
    }

    /**
     * Wraps past either end and steps on over items with bit 8; at least one item must lack it, or
     * the loop never ends.
     */
    public final void moveBack() {
        if (--cursor < 0) {
            cursor = count - 1;
        }
        while ((flags[cursor] & 8) != 0) {
            if (--cursor < 0) {
                cursor = count - 1;
            }
        }
    }

    public final void moveForward() {
        if (++cursor > count - 1) {
            cursor = 0;
        }
        while ((flags[cursor] & 8) != 0) {
            if (++cursor > count - 1) {
                cursor = 0;
            }
        }
    }
}
