/*
 * Checks that constructing the peer with no arguments both registers its class and activates the
 * new instance as the managed type, by reading the maps the Runtime and TypeManager keep.
 */
package mono.org.webrtc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import mono.android.Runtime;
import mono.android.TypeManager;

@RunWith(RobolectricTestRunner.class)
public class SurfaceTextureHelper_OnTextureFrameAvailableListenerImplementorTest {
    private static final String MANAGED_TYPE =
            "Org.Webrtc.SurfaceTextureHelper+IOnTextureFrameAvailableListenerImplementor, Org.Webrtc";

    @Test
    public void creatingAPeerRegistersItsClassAndActivatesIt() {
        SurfaceTextureHelper_OnTextureFrameAvailableListenerImplementor peer =
                new SurfaceTextureHelper_OnTextureFrameAvailableListenerImplementor();

        // The entry is expected to hold the managed type name first and the peer's own
        // __md_methods table second.
        assertArrayEquals(
                new String[] { MANAGED_TYPE, SurfaceTextureHelper_OnTextureFrameAvailableListenerImplementor.__md_methods },
                Runtime.registrations.get(SurfaceTextureHelper_OnTextureFrameAvailableListenerImplementor.class));
        assertEquals(MANAGED_TYPE, TypeManager.activations.get(peer));
    }
}
