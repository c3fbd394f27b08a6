// Stand-in for the anti-cheat SDK (no package served): the callback interface the SDK calls back on.
package com.wellbia.xigncode;

public class XigncodeClientSystem {

    public interface Callback {
        void OnHackDetected(int code, String message);

        void OnLog(String log);

        int SendPacket(byte[] packet);
    }
}
