package com.draterex.airsigengmulti;

import com.draterex.airsigengmulti.ASEngine.ASStrength;

public class ASStrengthMapper {

    public static ASStrength fromCode(int code) {
        switch (code) {
        case 0:
            return ASStrength.ASStrengthStrongest;
        case 1:
            return ASStrength.ASStrengthStrong;
        case 2:
            return ASStrength.ASStrengthNormal;
        case 3:
            return ASStrength.ASStrengthWeak;
        case 4:
            return ASStrength.ASStrengthWeakest;
        default:
            return ASStrength.ASStrengthNoData;
        }
    }
}
