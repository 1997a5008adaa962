/*
 * Static equality checks for short, int, byte and long arrays, each delegating to Arrays.equals:
 * two nulls are equal, one null against a non-null is unequal, and otherwise the lengths and
 * elements must match in order.
 */
package util.arrays;

import java.util.Arrays;

abstract class ArrayEquality extends BaseEquality {

    public static boolean equalsShorts(final short[]local, final short[]car){
        return Arrays.equals((local==null)?null:local, (car==null)?null:car);
    }

    public static boolean equalsInts(final int[]local, final int[]car){
        return Arrays.equals((local==null)?null:local, (car==null)?null:car);
    }

    public static boolean equalsBytes(final byte[]local, final byte[]car){
        return Arrays.equals((local==null)?null:local, (car==null)?null:car);
    }

    public static boolean equalsLongs(final long[]local, final long[]car){
        return Arrays.equals((local==null)?null:local, (car==null)?null:car);
    }
}
