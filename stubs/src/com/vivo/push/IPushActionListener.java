// Stand-in for vivo push's com.vivo.push.IPushActionListener (vivo push SDK; no registry serves
// it): result of turning push on or off, state 0 = success.
package com.vivo.push;

public interface IPushActionListener {
    void onStateChanged(int state);
}
