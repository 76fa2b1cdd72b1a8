package unnamed;

/** The box's state as BoxVpnService broadcasts it. */
public enum VpnState {
    TOGGLE, UP, DOWN
}
