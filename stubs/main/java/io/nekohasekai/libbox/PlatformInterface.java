// Stand-in for libbox's PlatformInterface (the Go engine's binding, which no registry serves): the
// platform layer that the engine calls back into.
package io.nekohasekai.libbox;

/**
 * Declares the calls that libbox's engine makes back into the host platform; of these,
 * CommandServer here calls only startDefaultInterfaceMonitor, openTun and
 * closeDefaultInterfaceMonitor.
 */
public interface PlatformInterface {
    void autoDetectInterfaceControl(int fd) throws Exception;

    void cancelNotification(String id, int typeID) throws Exception;

    void checkPlatformShell() throws Exception;

    void clearDNSCache();

    void closeDefaultInterfaceMonitor(InterfaceUpdateListener listener) throws Exception;

    void closeNeighborMonitor(NeighborUpdateListener listener) throws Exception;

    int connectSSHAgent() throws Exception;

    BridgeSession createBridge(BridgeOptions options) throws Exception;

    ConnectionOwner findConnectionOwner(int ipProtocol, String sourceAddress, int sourcePort, String destinationAddress, int destinationPort) throws Exception;

    NetworkInterfaceIterator getInterfaces() throws Exception;

    boolean includeAllNetworks();

    LocalDNSTransport localDNSTransport();

    String lookupSFTPServer() throws Exception;

    PlatformUser lookupUser(String username) throws Exception;

    ShellSession openShellSession(PlatformUser user, String term, StringIterator env, String program, int rows, int columns) throws Exception;

    int openTun(TunOptions options) throws Exception;

    String readSystemSSHHostKey() throws Exception;

    WIFIState readWIFIState();

    void registerMyInterface(String name);

    void sendNotification(Notification notification) throws Exception;

    void startDefaultInterfaceMonitor(InterfaceUpdateListener listener) throws Exception;

    void startNeighborMonitor(NeighborUpdateListener listener) throws Exception;

    String tailscaleHostname();

    boolean underNetworkExtension();

    boolean usePlatformAutoDetectInterfaceControl();

    boolean usePlatformBridge();

    boolean usePlatformShell();
}
