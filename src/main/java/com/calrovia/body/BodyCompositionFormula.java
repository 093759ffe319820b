package com.calrovia.body;

/**
 * Body composition estimates from weight, height, sex (0 or 1), age and the scale's impedance
 * factor; is6C selects the second set of coefficients.
 */
public abstract class BodyCompositionFormula {

    public abstract double bodyIndex(double weight, double height);

    public abstract double getLevelFactor(int level);

    public abstract double estimateLeanMass(int sex, double weight, int age, double factor, boolean is6C);

    public abstract double estimateBoneMass(int sex, double weight, int age, double factor, boolean is6C);

    public abstract double estimateMuscleMass(int sex, double weight, int age, double factor, boolean is6C);

    public abstract double estimateBodyFat(int sex, double weight, int age, double factor, boolean is6C);
}
