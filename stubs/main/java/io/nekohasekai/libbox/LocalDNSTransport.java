// Stand-in for libbox's LocalDNSTransport (the Go engine's binding, which no registry serves): a type only.
package io.nekohasekai.libbox;

public interface LocalDNSTransport {
}
