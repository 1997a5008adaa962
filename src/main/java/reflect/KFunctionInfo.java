/*
 * Callable that is also a Kotlin Function, with function-modifier flags.
 */
package reflect;

public interface KFunctionInfo extends KCallableInfo, kotlin.Function {
    boolean isExternal();

    boolean isInfix();

    boolean isInline();

    boolean isOperator();

    boolean isSuspend();
}
