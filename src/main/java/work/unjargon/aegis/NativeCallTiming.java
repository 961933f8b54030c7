/*
 * Provides JavaScript that wraps a fixed list of page-level functions so each call logs
 * "AegisTiming <name> start <ms>" and then "AegisTiming <name> done <ms> <elapsed>". Two of them
 * also log an "AegisReadiness" line of media-readiness flags. accepts checks a console line
 * against exactly these formats, so any other text is rejected.
 */
package work.unjargon.aegis;

final class NativeCallTiming {
    static final String SCRIPT = "(()=>{\n"
            + "  if(window.__aegisCallTimingInstalled)return;\n"
            + "  window.__aegisCallTimingInstalled=true;\n"
            + "  for(const name of ['startMedia','acquireAvailableMedia','normalizeAcquiredCameraZoom',\n"
            + "    'applySelectedCaptureTarget','claimEntryInvite','handleLobbyEventCore','roomAction',\n"
            + "    'preflightRoom','ensureRoomKey','exchangeGuestAdmissionSession','connectRoom',\n"
            + "    'flushSignalMessages','receiveOffer','receiveAnswer','buildCodecReport',\n"
            + "    'receiveCodecReport','publishLocalDescription','announceLocalMediaReady','acceptPeerMediaReady']){\n"
            + "    const original=window[name];if(typeof original!=='function')continue;\n"
            + "    window[name]=async function(...args){\n"
            + "      const at=Date.now();console.log('AegisTiming '+name+' start '+at);\n"
            + "      if(name==='announceLocalMediaReady'||name==='acceptPeerMediaReady')try{\n"
            + "        const expected=canonicalCallState.snapshot().peerExpectation,state=localMediaState(),token=connectionMediaReadyToken();\n"
            + "        console.log('AegisReadiness '+[Number(remoteVideoReady),Number(remoteAudioReady),Number(pc?.connectionState==='connected'),\n"
            + "          Number(remoteMediaExpectationSatisfied()),expected.revision||0,state.revision||0,\n"
            + "          Number(localMediaReadyKey===mediaAckKey(token,expectedMediaReadyAck(token,expected))),\n"
            + "          Number(peerMediaReadyKey===mediaAckKey(token,state)),Number(name==='acceptPeerMediaReady'&&validMediaReadyAck(args[0],state))].join(' '));\n"
            + "      }catch{}\n"
            + "      try{return await original.apply(this,args)}\n"
            + "      finally{console.log('AegisTiming '+name+' done '+Date.now()+' '+(Date.now()-at))}\n"
            + "    };\n"
            + "  }\n"
            + "})()\n";

    private NativeCallTiming() {}

    /**
     * Timing lines need a listed name, start or done, a timestamp of 1 to 16 digits and an
     * optional elapsed value of up to 9 digits; "AegisTiming connectRoom done 123456 42" matches.
     * Readiness lines need four 0/1 flags, two revisions and three more 0/1 flags. Null returns
     * false.
     */
    static boolean accepts(String line) {
        return line != null && (line.matches("AegisTiming "
                + "(startMedia|acquireAvailableMedia|normalizeAcquiredCameraZoom|"
                + "applySelectedCaptureTarget|claimEntryInvite|handleLobbyEventCore|roomAction|"
                + "preflightRoom|ensureRoomKey|exchangeGuestAdmissionSession|connectRoom|"
                + "flushSignalMessages|receiveOffer|receiveAnswer|buildCodecReport|"
                + "receiveCodecReport|publishLocalDescription|announceLocalMediaReady|"
                + "acceptPeerMediaReady) "
                + "(start|done) [0-9]{1,16}( [0-9]{1,9})?")
                || line.matches("AegisReadiness [01] [01] [01] [01] [0-9]{1,9} "
                        + "[0-9]{1,9} [01] [01] [01]"));
    }
}
