/*
 * Forwards ConnectivityManager's default-network callbacks to
 * BoxVpnService.reportDefaultInterface. It passes along the libbox listener, service and manager
 * that the constructor stored, so each available or changed network is reported again in full.
 */
package unnamed;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import org.torrodex.qvex_app.BoxVpnService;

import io.nekohasekai.libbox.InterfaceUpdateListener;

/** Reports the default network to libbox again on each change, and no interface once it is lost. */
public final class DefaultNetworkCallback extends ConnectivityManager.NetworkCallback {
    private final InterfaceUpdateListener listener;
    private final BoxVpnService service;
    private final ConnectivityManager manager;

    public DefaultNetworkCallback(InterfaceUpdateListener listener, BoxVpnService service, ConnectivityManager manager) {
        this.listener = listener;
        this.service = service;
        this.manager = manager;
    }

    @Override
    public void onAvailable(Network network) {
        BoxVpnService.reportDefaultInterface(listener, service, manager, network);
    }

    @Override
    public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
        // The new capabilities are not passed on; the same report is made as for onAvailable, for
        // the network alone.
        BoxVpnService.reportDefaultInterface(listener, service, manager, network);
    }

    @Override
    public void onLost(Network network) {
        // The lost network is not passed; BoxVpnServiceTest expects a loss to be reported as an
        // empty name, index -1 and not metered.
        BoxVpnService.reportDefaultInterface(listener, service, manager, null);
    }
}
