/*
 * Maps gender to the integer codes 1 and 2 and back.
 */
package com.quanotra.ble;

public enum GenderTypeEnum {
    Male (1),
    Female (2);

    private int value = 0;
    private GenderTypeEnum(int value) {
        this.value = value;
    }

    public int value() {
        return this.value;
    }

    /**
     * Any code other than 1 or 2, such as 0, falls back to Male, so this never returns null.
     */
    public static GenderTypeEnum valueOf(int b) {
        switch (b) {
            case 1:
                return GenderTypeEnum.Male;
            case 2:
                return GenderTypeEnum.Female;
            default:
                return GenderTypeEnum.Male;
        }
    }
}
