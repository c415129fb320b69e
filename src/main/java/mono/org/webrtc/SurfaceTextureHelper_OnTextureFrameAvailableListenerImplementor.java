/*
 * Java-side peer for a managed implementation of the WebRTC texture-frame listener. The static
 * block registers the native method table with the Mono runtime, the constructor activates the
 * matching managed object, and each callback is handed to that object through a native method.
 */
package mono.org.webrtc;

public class SurfaceTextureHelper_OnTextureFrameAvailableListenerImplementor
	implements
		mono.android.IGCUserPeer,
		org.webrtc.SurfaceTextureHelper.OnTextureFrameAvailableListener
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onTextureFrameAvailable:(I[FJ)V:GetOnTextureFrameAvailable_IarrayFJHandler:Org.Webrtc.SurfaceTextureHelper/IOnTextureFrameAvailableListenerInvoker, Org.Webrtc\n" +
			"";
		mono.android.Runtime.register ("Org.Webrtc.SurfaceTextureHelper+IOnTextureFrameAvailableListenerImplementor, Org.Webrtc", SurfaceTextureHelper_OnTextureFrameAvailableListenerImplementor.class, __md_methods);
	}


	public SurfaceTextureHelper_OnTextureFrameAvailableListenerImplementor ()
	{
		super ();
		// Only an exact instance activates the managed peer here; a subclass skips this call.
		if (getClass () == SurfaceTextureHelper_OnTextureFrameAvailableListenerImplementor.class)
			mono.android.TypeManager.Activate ("Org.Webrtc.SurfaceTextureHelper+IOnTextureFrameAvailableListenerImplementor, Org.Webrtc", "", this, new java.lang.Object[] {  });
	}


	public void onTextureFrameAvailable (int p0, float[] p1, long p2)
	{
		// All handling happens in the managed peer behind this native method.
		n_onTextureFrameAvailable (p0, p1, p2);
	}

	private native void n_onTextureFrameAvailable (int p0, float[] p1, long p2);

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		// The list is created on first use and keeps added objects reachable until cleared.
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
