// Stand-in for libbox's BridgeOptions (the Go engine's binding, which no registry serves): a type only.
package io.nekohasekai.libbox;

public class BridgeOptions {
}
