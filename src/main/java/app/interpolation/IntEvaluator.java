/*
 * Linear int interpolation computed in float and truncated: min + fraction×(max−min). For example,
 * fraction 0.5 from 0 to 5 gives 2.
 */
package app.interpolation;

public final class IntEvaluator implements TypeEvaluator {
    public Integer evaluateInt(float fraction, int min, int max) {
        return Integer.valueOf((int) (((float) min) + (fraction * ((float) (max - min)))));
    }

    @Override
    public Object evaluate(float fraction, Object startValue, Object endValue) {
        return evaluateInt(fraction, ((Number) startValue).intValue(), ((Number) endValue).intValue());
    }
}
