/*
 * Declares an abstract subclass of k_2 that adds no members.
 */
package qc;

public abstract class f_2 extends k_2
{
}
