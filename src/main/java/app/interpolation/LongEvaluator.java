/*
 * Linear long interpolation computed in float and truncated toward zero. For example, fraction
 * 0.25 from 100 to 200 gives 125.
 */
package app.interpolation;

public final class LongEvaluator implements TypeEvaluator {
    public Long evaluateLong(float fraction, long min, long max) {
        return Long.valueOf((long) (((float) min) + (fraction * ((float) (max - min)))));
    }

    @Override
    public Object evaluate(float fraction, Object startValue, Object endValue) {
        return evaluateLong(fraction, ((Number) startValue).longValue(), ((Number) endValue).longValue());
    }
}
