/*
 * Computes body-composition estimates as linear formulas in a level-derived factor, weight and
 * age. The coefficient set is chosen by sex 0 or 1 and by the is6C flag. Any other sex value
 * yields 0.0. The body index divides weight by height twice, so 70 and 1.75 give about 22.86.
 */
package com.calrovia.body;

public final class BodyCompositionCalculator extends BodyCompositionFormula {

    @Override
    public final double bodyIndex(double weight, double height) {
        return weight / height / height;
    }

    /**
     * Levels of 410 and above scale linearly from 400, and everything lower returns 3.0. For
     * example, 420 gives (420 - 400) * 0.3 = 6.0, while 410 gives 3.0, so the two branches meet at
     * 410.
     */
    @Override
    public final double getLevelFactor(int level) {
        if (level >= 410) {
            return (level - 400) * 0.3;
        }
        return 3.0D;
    }

    @Override
    public final double estimateLeanMass(int sex, double weight, int age, double factor,
                                         boolean is6C) {
        if (!is6C) {
            if (sex == 0) {
                return factor * -1.162D - weight * 0.00813D + age * 0.07594D + 87.51D;
            } else if (sex == 1) {
                return factor * -1.148D - weight * 0.00573D + age * 0.06448D + 77.721D;
            }
        } else {
            if (sex == 0) {
                return factor * -1.191D - weight * 0.00768D + age * 0.08148D + 91.305D;
            } else if (sex == 1) {
                return factor * -1.132D - weight * 0.0052D + age * 0.07152D + 80.286D;
            }
        }
        return 0.0D;
    }

    @Override
    public final double estimateBoneMass(int sex, double weight, int age, double factor,
                                         boolean is6C) {
        if (!is6C) {
            if (sex == 0) {
                return factor * -0.0855D - weight * 0.000592D - age * 0.0389D + 7.829D;
            } else if (sex == 1) {
                return factor * -0.0973D - weight * 0.000484D - age * 0.036D + 7.98D;
            }
        } else {
            if (sex == 0) {
                return factor * -0.0856D - weight * 0.000525D - age * 0.0403D + 8.091D;
            } else if (sex == 1) {
                return factor * -0.0965D - weight * 0.000402D - age * 0.0389D + 8.309D;
            }
        }
        return 0.0D;
    }

    @Override
    public final double estimateMuscleMass(int sex, double weight, int age, double factor,
                                           boolean is6C) {
        if (!is6C) {
            if (sex == 0) {
                return factor * (weight * 0.00044D + 1.479D) + age * 0.1D - 21.764D;
            } else if (sex == 1) {
                return factor * (weight * 0.0003908D + 1.506D) + age * 0.1D - 12.834D;
            }
        } else {
            if (sex == 0) {
                return factor * (weight * 0.0003835D + 1.504D) + age * 0.102D - 26.565D;
            } else if (sex == 1) {
                return factor * (weight * 0.0003296D + 1.511D) + age * 0.104D - 17.241D;
            }
        }
        return 0.0D;
    }

    @Override
    public final double estimateBodyFat(int sex, double weight, int age, double factor,
                                        boolean is6C) {
        if (!is6C) {
            if (sex == 0) {
                return factor * -0.811D - weight * 0.00565D - age * 0.367D + 74.627D;
            } else if (sex == 1) {
                return factor * -0.694D - weight * 0.00344D - age * 0.255D + 57.0D;
            }
        } else {
            if (sex == 0) {
                return factor * -0.819D - weight * 0.00486D - age * 0.382D + 77.389D;
            } else if (sex == 1) {
                return factor * -0.685D - weight * 0.00283D - age * 0.274D + 59.225D;
            }
        }
        return 0.0D;
    }
}
