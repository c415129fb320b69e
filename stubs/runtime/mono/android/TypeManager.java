/*
 * Stand-in for the Xamarin.Android runtime (Mono.Android), the host that loads
 * this library's Java peers into a C# app. No registry serves it. It keeps which
 * Java instance was activated as which managed type.
 */
package mono.android;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

public final class TypeManager
{
	/** The managed type name each activated Java instance was bound to. */
	public static final Map<Object, String> activations = Collections.synchronizedMap (new IdentityHashMap<> ());

	public static void Activate (String typeName, String signature, Object instance, Object[] parameterList)
	{
		// Unlike the real host, this ignores the constructor signature and arguments.
		activations.put (instance, typeName);
	}
}
