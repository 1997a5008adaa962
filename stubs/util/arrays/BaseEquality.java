// Stand-in for a part of kotlin-stdlib's kotlin.collections.ArraysKt facade (its parts are
// package-private there, so util.arrays.ArrayEquality cannot extend the real one). It adds no members.
package util.arrays;

abstract class BaseEquality {
}
