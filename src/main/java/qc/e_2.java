package qc;

import java.util.Iterator;

import vb.b0_2;

public abstract class e_2
{
   public abstract Object a(Object value, ac.d_2 continuation);

   public abstract Object d(Iterator iterator, ac.d_2 continuation);

   public final Object e(c_2 sequence, ac.d_2 continuation)
   {
      Object result = d(sequence.iterator(), continuation);
      // Only the bc.b_2.e() value passes through, and any other result of d becomes b0_2.a.
      return result == bc.b_2.e() ? result : b0_2.a;
   }
}
