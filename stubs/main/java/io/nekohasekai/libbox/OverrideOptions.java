// Stand-in for libbox's OverrideOptions (the Go engine's binding, which no registry serves).
package io.nekohasekai.libbox;

public final class OverrideOptions {
    StringIterator excludePackage;

    public void setExcludePackage(StringIterator excludePackage) {
        this.excludePackage = excludePackage;
    }
}
