package app.descriptors;

import functions.Transform;

/**
 * Property descriptor that can also be copied through getCopyBuilder or substituted.
 */
public interface CallableDescriptor extends PropertyDescriptor, Transform {

    public interface CopyBuilder extends FunctionDescriptor, Transform { }

    CopyBuilder getCopyBuilder();

    Object substitute(Object first, Object second);
}
