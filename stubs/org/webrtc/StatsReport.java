// Stand-in for WebRTC's org.webrtc.StatsReport: a peer connection's stats entry (the stand-in peer
// connection has no media, so it makes none).
package org.webrtc;

public class StatsReport {
}
