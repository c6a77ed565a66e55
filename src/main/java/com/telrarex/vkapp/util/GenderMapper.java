package com.telrarex.vkapp.util;

import com.telrarex.vkapp.R;

/**
 * The nickname colour of each gender code: 0 unknown, 1 female, 2 male.
 */
public class GenderMapper {

    public static int getColorRes(int gender) {
        switch (gender) {
            case 1:
                return R.color.gender_female;
            case 2:
                return R.color.gender_male;
            default:
                return R.color.gender_unknown;
        }
    }
}
