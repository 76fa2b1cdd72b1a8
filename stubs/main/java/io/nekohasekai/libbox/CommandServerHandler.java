// Stand-in for libbox's CommandServerHandler (the Go engine's binding, which no registry serves):
// what the command server asks of the app.
package io.nekohasekai.libbox;

public interface CommandServerHandler {
    SystemProxyStatus getSystemProxyStatus() throws Exception;

    void serviceReload() throws Exception;

    void serviceStop() throws Exception;

    void setSystemProxyEnabled(boolean isEnabled) throws Exception;

    void writeDebugMessage(String message);

    void triggerNativeCrash() throws Exception;
}
