/*
 * Stand-in for the Xamarin.Android runtime (Mono.Android), the host that loads
 * this library's Java peers into a C# app. No registry serves it. It keeps what
 * each peer registers; binding the native methods is the real host's work.
 */
package mono.android;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Runtime
{
	/** For each registered Java class: its managed type name and its method table. */
	public static final Map<Class<?>, String[]> registrations = new ConcurrentHashMap<> ();

	public static void register (String managedType, Class<?> nativeClass, String methods)
	{
		registrations.put (nativeClass, new String[] { managedType, methods });
	}
}
