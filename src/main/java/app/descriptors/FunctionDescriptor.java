/*
 * Kotlin reflective callable and function type that reports, through boolean queries, which
 * function modifiers apply.
 */
package app.descriptors;

import kotlin.Function;
import kotlin.reflect.KCallable;

public interface FunctionDescriptor extends KCallable, Function {
    boolean isExternal();

    boolean isInfix();

    boolean isInline();

    boolean isOperator();

    boolean isSuspend();
}
