package inca.app;

// Shows the exit dialog, clears the navigator index and restarts the route worker unless line style is 1
final class RouteUpdateTask implements Runnable {

    private final NavigationController owner;

    RouteUpdateTask(NavigationController owner) {
        this.owner = owner;
    }

    public final void run() {
        NavigationController.showExitDialogFor(owner);
        owner.navigator.clearIndex();
        // Line style 1 is the style for which showExitDialog can end in showRouteBlocked.
        if (owner.gpsTracker.getLineStyle() != 1) {
            owner.routeGuide.primarySample.startWorker();
        }
    }
}
