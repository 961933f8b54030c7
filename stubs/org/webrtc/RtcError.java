// Stand-in for WebRTC's org.webrtc.RtcError (newer API): success, or an error with its message.
package org.webrtc;

public class RtcError {
  private final String message;

  RtcError(String message) { this.message = message; }

  public boolean isError() { return message != null; }
}
