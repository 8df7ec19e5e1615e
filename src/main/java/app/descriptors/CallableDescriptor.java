/*
 * Combines a Kotlin reflective property with a two-argument function type, and nests a builder
 * that is also a function descriptor.
 */
package app.descriptors;

import kotlin.jvm.functions.Function2;
import kotlin.reflect.KProperty;

public interface CallableDescriptor extends KProperty, Function2 {

    public interface CopyBuilder extends FunctionDescriptor, Function2 { }

    CopyBuilder getCopyBuilder();

    Object substitute(Object first, Object second);
}
