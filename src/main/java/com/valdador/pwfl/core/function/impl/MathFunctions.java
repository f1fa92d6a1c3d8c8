/*
 * Supplies numeric functions for expressions: absolute value, comparisons, rounding, min/max/sum
 * over arrays, any-element comparisons and a four-operator calc backed by the nested Operator
 * enum. The Long array aggregates convert their input with asDouble, reuse the Double version and
 * cast the result back to long. Null handling differs by method: calc reads nulls as zero, sum and
 * the any* checks skip them, and min and max unbox every element.
 */
package com.valdador.pwfl.core.function.impl;

import com.valdador.pwfl.core.function.annotation.Function;
import com.valdador.pwfl.core.function.annotation.Functions;

import java.math.BigDecimal;
import java.math.RoundingMode;

@Functions
public class MathFunctions {

    @Function
    public long abs(long value) {
        return Math.abs(value);
    }

    @Function
    public double abs(double value) {
        return Math.abs(value);
    }

    /**
     * Both operands default to 0.0 when null, then the operator symbol picks an Operator constant.
     * calc(0.1, "+", 0.2) goes through BigDecimal and yields 0.3 rather than the plain double sum
     * 0.30000000000000004.
     */
    @Function
    public Double calc(Double num1, String operator, Double num2) {
        num1= nullToZero(num1);
        num2=nullToZero(num2);
        return Operator.find(operator).calcFloat(num1, num2);
    }

    private Double nullToZero(Double number) {
        return (number == null) ? 0.0 : number;
    }

    private Long nullToZero(Long number) {
        return (number == null) ? 0 : number;
    }

    /**
     * Uses long arithmetic: calc(7L, "/", 2L) truncates to 3, a zero divisor throws
     * ArithmeticException, and overflow wraps as in Java long arithmetic.
     */
    @Function
    public Long calc(Long num1, String operator, Long num2) {
        num1= nullToZero(num1);
        num2 = nullToZero(num2);
        return Operator.find(operator).calcInteger(num1, num2);
    }

    @Function
    public boolean le(long num1, long num2) {
        return num1 <= num2;
    }

    @Function
    public boolean le(double num1, double num2) {
        return num1 <= num2;
    }

    @Function
    public boolean lt(long num1, long num2) {
        return num1 < num2;
    }

    @Function
    public boolean lt(double num1, double num2) {
        return num1 < num2;
    }

    @Function
    public boolean ge(long num1, long num2) {
        return num1 >= num2;
    }

    @Function
    public boolean ge(double num1, double num2) {
        return num1 >= num2;
    }

    @Function
    public boolean gt(long num1, long num2) {
        return num1 > num2;
    }

    @Function
    public boolean gt(double num1, double num2) {
        return num1 > num2;
    }

    /**
     * Casting to long clamps results beyond the long range to Long.MIN_VALUE or Long.MAX_VALUE and
     * turns NaN into 0; ceil(-1.5) is -1.
     */
    @Function
    public long ceil(double value) {
        return (long) Math.ceil(value);
    }

    @Function
    public long floor(double value) {
        return (long) Math.floor(value);
    }

    @Function
    public double round(double value) {
        return round(value, 0);
    }

    /**
     * BigDecimal.valueOf uses the Double.toString form, so round(2.675, 2) sees 2.675 and gives
     * 2.68. ROUND_HALF_UP moves ties away from zero, so round(-2.5) is -3.0.
     */
    @Function
    public double round(double value, int places) {
        return BigDecimal.valueOf(value).setScale(places, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    /**
     * The long values pass through double and back, which is exact only for magnitudes up to 2^53.
     */
    @Function
    public long min(Long[] numbers) {
        return (long)min(asDouble(numbers));
    }

    @Function
    public double min(Double[] numbers) {
        // An empty array throws. Each element is unboxed to double in the loop, so elements must
        // be non-null.
        if (numbers.length == 0) {
            throw new IllegalArgumentException("Cannot get min() from empty table!");
        }
        double min = numbers[0];
        for(double num : numbers) {
            if(num < min) {
                min = num;
            }
        }
        return min;
    }

    @Function
    public long max(Long[] numbers) {
        return (long)max(asDouble(numbers));
    }

    @Function
    public double max(Double[] numbers) {
        if (numbers.length == 0) {
            throw new IllegalArgumentException("Cannot get max() from empty table!");
        }
        double max = numbers[0];
        for(double num : numbers) {
            if(num > max) {
                max = num;
            }
        }
        return max;
    }

    @Function
    public long sum(Long[] numbers) {
        return (long) sum(asDouble(numbers));
    }

    @Function
    public double sum(Double[] numbers) {
        // Each value enters BigDecimal through its decimal string, so sum([0.1, 0.2]) is exactly
        // 0.3 before the final conversion. Null entries are skipped, and an empty array gives 0.0.
        BigDecimal sum = new BigDecimal(0);
        for (Double n : numbers) {
            if (n != null) {
                sum = sum.add(new BigDecimal(n.toString()));
            }
        }
        return sum.doubleValue();
    }

    /**
     * Returns true as soon as one non-null element is at most num2. Nulls are ignored and an empty
     * array gives false. The other any* methods follow the same scheme with their own comparison.
     */
    @Function
    boolean anyLe(Long[] num1, long num2) {
        for (Long n : num1) {
            if (n != null && n <= num2) {
                return true;
            }
        }
        return false;
    }

    @Function
    boolean anyLe(Double[] num1, double num2) {
        for (Double n : num1) {
            if (n != null && n <= num2) {
                return true;
            }
        }
        return false;
    }

    @Function
    boolean anyLt(Long[] num1, long num2) {
        for (Long n : num1) {
            if (n != null && n < num2) {
                return true;
            }
        }
        return false;
    }

    @Function
    boolean anyLt(Double[] num1, double num2) {
        for (Double n : num1) {
            if (n != null && n < num2) {
                return true;
            }
        }
        return false;
    }

    @Function
    boolean anyGe(Long[] num1, long num2) {
        for (Long n : num1) {
            if (n != null && n >= num2) {
                return true;
            }
        }
        return false;
    }

    @Function
    boolean anyGe(Double[] num1, double num2) {
        for (Double n : num1) {
            if (n != null && n >= num2) {
                return true;
            }
        }
        return false;
    }

    @Function
    boolean anyGt(Long[] num1, long num2) {
        for (Long n : num1) {
            if (n != null && n > num2) {
                return true;
            }
        }
        return false;
    }

    @Function
    boolean anyGt(Double[] num1, double num2) {
        for (Double n : num1) {
            if (n != null && n > num2) {
                return true;
            }
        }
        return false;
    }

    /**
     * Java remainder takes the sign of the dividend, so modulo(-7, 3) is -1; a zero num2 throws
     * ArithmeticException.
     */
    @Function
    public long modulo(long num1, long num2) {
        return num1 % num2;
    }

    /**
     * Keeps nulls at their indexes so the Double versions see them in the same places as the Long
     * input.
     */
    private Double[] asDouble(Long[] array) {
        Double[] result = new Double[array.length];
        for(int i = 0; i < array.length; i++) {
            if (array[i] != null) {
                result[i] = array[i].doubleValue();
            } else {
                result[i] = null;
            }
        }
        return result;
    }

    /**
     * Maps each operator symbol to a float and an integer implementation. calcFloat turns both
     * operands into BigDecimal through Double.toString, combines them there, and converts the
     * result back to double.
     */
    enum Operator {

        ADD("+") {

            @Override
            double calcFloat(double rhs, double lhs) {
                return new BigDecimal(Double.toString(rhs)).add(new BigDecimal(Double.toString(lhs))).doubleValue();
            }

            @Override
            long calcInteger(long rhs, long lhs) {
                return rhs + lhs;
            }
        },

        SUBTRACT("-") {

            @Override
            double calcFloat(double rhs, double lhs) {
                return new BigDecimal(Double.toString(rhs)).subtract(new BigDecimal(Double.toString(lhs))).doubleValue();
            }

            @Override
            long calcInteger(long rhs, long lhs) {
                return rhs - lhs;
            }
        },

        MULTIPLY("*") {

            @Override
            double calcFloat(double rhs, double lhs) {
                return new BigDecimal(Double.toString(rhs)).multiply(new BigDecimal(Double.toString(lhs))).doubleValue();
            }

            @Override
            long calcInteger(long rhs, long lhs) {
                return rhs * lhs;
            }
        },

        DIVIDE("/") {

            @Override
            double calcFloat(double rhs, double lhs) {
                // The quotient is rounded HALF_UP to 11 decimal places, so 1 / 3 gives
                // 0.33333333333; a zero divisor makes BigDecimal throw ArithmeticException.
                return new BigDecimal(Double.toString(rhs)).divide(new BigDecimal(Double.toString(lhs)), 11, RoundingMode.HALF_UP).doubleValue();
            }

            @Override
            long calcInteger(long rhs, long lhs) {
                return rhs / lhs;
            }
        };

        String op;

        private Operator(String op) {
            this.op = op;
        }

        abstract double calcFloat(double rhs, double lhs);

        abstract long calcInteger(long rhs, long lhs);

        /**
         * Scans the four constants by exact string equality; a null, padded or unknown symbol such
         * as " + " ends in IllegalArgumentException.
         */
        static Operator find(String o) {
            for (Operator op : Operator.values()) {
                if (op.op.equals(o)) {
                    return op;
                }
            }
            throw new IllegalArgumentException("Unknown operator found: [" + o + "]");
        }
    }

}
