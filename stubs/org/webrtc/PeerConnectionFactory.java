// Stand-in for WebRTC's org.webrtc.PeerConnectionFactory: only its Options, which the call code
// hands to PeerConnectionClient.createPeerConnectionFactory.
package org.webrtc;

public class PeerConnectionFactory {

    public static class Options {
    }
}
