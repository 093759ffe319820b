/*
 * Checks body-composition formulas through the BodyCompositionFormula interface, backed by
 * BodyCompositionCalculator: a body index from weight and height, a factor from a raw level, and
 * fat, lean, bone and muscle estimates from a sex code, impedance, age, that factor and a flag
 * that changes the fat result.
 */
package com.calrovia.body;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class BodyCompositionCalculatorTest {

    private final BodyCompositionFormula formula = new BodyCompositionCalculator();

    @Test
    public void estimatesFromWeightHeightAgeAndImpedanceLevel() {
        // 70 / 1.75² = 70 / 3.0625 ≈ 22.857.
        assertEquals(22.857, formula.bodyIndex(70, 1.75), 0.001);
        double factor = formula.getLevelFactor(420);
        assertEquals(6.0, factor, 1e-9);
        assertEquals(54.796, formula.estimateBodyFat(0, 700, 30, factor, false), 0.001);
        assertEquals(57.613, formula.estimateBodyFat(0, 700, 30, factor, true), 0.001);
        assertEquals(68.7564, formula.estimateLeanMass(1, 700, 30, factor, false), 0.001);
        assertEquals(5.9774, formula.estimateBoneMass(1, 700, 30, factor, false), 0.0001);
        assertEquals(-8.042, formula.estimateMuscleMass(0, 700, 30, factor, false), 0.0001);
    }

    @Test
    public void lowLevelsAndUnknownSexFallBack() {
        // Level 409 gives factor 3.0, against 6.0 at level 420.
        assertEquals(3.0, formula.getLevelFactor(409), 1e-9);
        assertEquals(0.0, formula.estimateBodyFat(2, 700, 30, 3, false), 1e-9);
        assertEquals(0.0, formula.estimateMuscleMass(2, 700, 30, 3, true), 1e-9);
    }
}
