/**
 * Tracks item stocks for five equipment types and five expendable types. Each entry is one int
 * that packs a kind in bits 0–3, a grade in bits 4–7 and a count in bits 8–15, through the set/get
 * helpers at the bottom. The constructor builds both tables with counts of zero. addAmount and
 * reduceAmount find an entry by type row and grade and rewrite its count. setCurrentEquip and
 * collectUsable reset equipCount or expendCount and rebuild the equipSlots and expendSlots lists
 * of (type, grade index) pairs for every entry whose count is above zero, so the lists only
 * reflect counts as of their last call.
 */
class Inventory {

    public int[][] equipment;
    public int[][] expendables;
    /**
     * Holds up to 15 (type, grade index) rows, exactly one per equipment entry (5 types × 3
     * grades); equipCount is the number filled.
     */
    public int[][] equipSlots = new int[15][2];
    public byte equipCount;
    /**
     * Up to 12 (type, grade index) rows; the expendable table has 3+3+2+1+1 = 10 entries, so a
     * full scan fits.
     */
    public int[][] expendSlots = new int[12][2];
    public byte expendCount;

    public Inventory() {
        byte i, j;
        // create map for equipment
        this.equipment = new int[5][];
        for (i = 0; i < 5; i++) {
            this.equipment[i] = new int[3];
            // Grade is set to the column index, so entry [i][j] always has grade j and a lookup by
            // grade lands on column j.
            for (j = 0; j < 3; j++) {
                // initialize current subtype level
                this.equipment[i][j] = this.setKind(this.equipment[i][j], i);
                // initialize current subtype grade
                this.equipment[i][j] = this.setGrade(this.equipment[i][j], j);
                // initialize current subtype count
                this.equipment[i][j] = this.setCount(this.equipment[i][j], 0);
            }
        }
        // create map for expendable
        this.expendables = new int[5][];
        for (i = 0; i < 5; i++) {
            int subtypeCount;
            // Expendable types 0 and 1 get three grades, type 2 gets two, and types 3 and 4 get
            // one each.
            if (i < 2) {
                subtypeCount = 3;
            } else if (i == 2) {
                subtypeCount = 2;
            } else {
                subtypeCount = 1;
            }
            this.expendables[i] = new int[subtypeCount];
            for (j = 0; j < subtypeCount; j++) {
                this.expendables[i][j] = this.setKind(this.expendables[i][j], i);
                this.expendables[i][j] = this.setGrade(this.expendables[i][j], j);
                this.expendables[i][j] = this.setCount(this.expendables[i][j], 0);
            }
        }
    }

    /**
     * Finds the entry in row type whose grade matches, adds amount capped at 99 and returns true;
     * returns false when that row has no such grade, e.g. grade 2 for expendable type 3.
     */
    public boolean addAmount(int type, int grade, int amount, boolean isEquip) {
        int[][] inventory;
        if (isEquip) {
            inventory = this.equipment;
        } else {
            inventory = this.expendables;
        }

        for (int subIndex = 0; subIndex < inventory[type].length; subIndex++) {
            if (this.getGrade(inventory[type][subIndex]) == grade) {
                // Example: count 95 plus amount 10 would be 105, so the count is stored as 99.
                if (this.getCount(inventory[type][subIndex]) + amount > 99) {
                    inventory[type][subIndex] = this.setCount(inventory[type][subIndex], 99);
                } else {
                    inventory[type][subIndex] = this.setCount(inventory[type][subIndex], this.getCount(inventory[type][subIndex]) + amount);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Removes one item of the given type and grade, never going below zero; an unmatched grade
     * changes nothing.
     */
    public void reduceAmount(int type, int grade, boolean isEquip) {
        int[][] inventory;
        if (isEquip) {
            inventory = this.equipment;
        } else {
            inventory = this.expendables;
        }

        for (int subIndex = 0; subIndex < inventory[type].length; subIndex++) {
            if (this.getGrade(inventory[type][subIndex]) == grade) {
                int itemCount = this.getCount(inventory[type][subIndex]);
                itemCount--;
                if (itemCount < 0) {
                    itemCount = 0;
                }
                inventory[type][subIndex] = this.setCount(inventory[type][subIndex], itemCount);
                return;
            }
        }
    }

    // collects equipment entries with a non-zero count into equipSlots; -1 scans every type
    public void setCurrentEquip(Player owner, byte kind) {
        System.out.println("---------------------in setCurEquip");
        equipCount = 0;
        if (kind == -1) {
            for (byte i = 0; i < equipment.length; i++) {
                for (byte j = 0; j < equipment[i].length; j++) {
                    if (getCount(equipment[i][j]) > 0) {
                        equipSlots[equipCount][0] = i;
                        equipSlots[equipCount][1] = j;
                        equipCount++;
                    }
                }
            }
        } else {
            for (byte j = 0; j < equipment[kind].length; j++) {
                if (getCount(equipment[kind][j]) > 0) {
                    equipSlots[equipCount][0] = kind;
                    equipSlots[equipCount][1] = j;
                    equipCount++;
                }
            }
        }
    }

    // collects all non-zero expendable items into expendSlots;
    // isBattle limits the scan to the first two item types
    public void collectUsable(boolean isBattle) {
        this.expendCount = 0;

        byte typeLimit;
        if (isBattle) {
            // In battle only expendable types 0 and 1 are listed, at most six entries.
            typeLimit = 2;
        } else {
            typeLimit = (byte)this.expendables.length;
            System.out.println("this.m_nExpendable.length is:" + this.expendables.length);
        }
        for (byte i = 0; i < typeLimit; i++) {
            for (byte j = 0; j < expendables[i].length; j++) {
                if(getCount(expendables[i][j]) > 0) {
                    this.expendSlots[expendCount][0] = i;
                    this.expendSlots[expendCount][1] = j;
                    expendCount++;
                }
            }
        }
    }

    // pack item level
    public int setKind(int data, int value) {
        // Bits 0–3 hold the kind; the mask keeps the grade and count bits of data intact.
        return (data & 0xFFFFFFF0) | value;
    }

    // unpack item level
    public int getKind(int data) {
        return data & 0x0000000F;
    }

    // pack item grade
    public int setGrade(int data, int value) {
        return (data & 0xFFFFFF0F) | (value << 4);
    }

    // unpack item grade
    public int getGrade(int data) {
        return (data & 0x000000F0) >> 4;
    }

    // pack item count
    public int setCount(int data, int value) {
        // Count lives in bits 8–15, so values up to 255 fit, and the cap of 99 in addAmount stays
        // within that.
        return (data & 0xFFFF00FF) | (value << 8);
    }

    // unpack item count
    public int getCount(int data) {
        return (data & 0x0000FF00) >> 8;
    }
}
