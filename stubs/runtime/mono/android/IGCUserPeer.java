/*
 * Stand-in for the Xamarin.Android runtime (Mono.Android), the host that loads
 * this library's Java peers into a C# app. No registry serves it.
 */
package mono.android;

public interface IGCUserPeer
{
	void monodroidAddReference (java.lang.Object obj);

	void monodroidClearReferences ();
}
