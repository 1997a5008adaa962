// Stand-in for a part of kotlin-stdlib's kotlin.sequences.SequencesKt facade (its parts are
// package-private there, so qc.f_2 cannot extend the real one). It adds no members.
package qc;

public abstract class k_2 {
}
