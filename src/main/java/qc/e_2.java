package qc;

import java.util.Iterator;

import kotlin.Unit;

public abstract class e_2
{
   public abstract Object a(Object value, kotlin.coroutines.Continuation continuation);

   public abstract Object d(Iterator iterator, kotlin.coroutines.Continuation continuation);

   public final Object e(kotlin.sequences.Sequence sequence, kotlin.coroutines.Continuation continuation)
   {
      Object result = d(sequence.iterator(), continuation);
      // Only the COROUTINE_SUSPENDED value passes through, and any other result of d becomes Unit.INSTANCE.
      return result == kotlin.coroutines.intrinsics.IntrinsicsKt.getCOROUTINE_SUSPENDED() ? result : Unit.INSTANCE;
   }
}
