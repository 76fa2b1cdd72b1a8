// Stand-in for libbox's InterfaceUpdateListener (the Go engine's binding, which no registry serves).
package io.nekohasekai.libbox;

public interface InterfaceUpdateListener {
    void updateDefaultInterface(String interfaceName, int interfaceIndex, boolean isExpensive, boolean isConstrained);
}
