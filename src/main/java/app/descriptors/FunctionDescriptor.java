package app.descriptors;

import types.FunctionType;

/**
 * Function member that also acts as a FunctionType, exposing its declaration modifier flags.
 */
public interface FunctionDescriptor extends MemberDescriptor, FunctionType {
    boolean isExternal();

    boolean isInfix();

    boolean isInline();

    boolean isOperator();

    boolean isSuspend();
}
