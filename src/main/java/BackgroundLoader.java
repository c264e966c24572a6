/**
 * Runs lookups on a worker thread that the constructor starts. A caller posts a query with request
 * or requestWithFallback, and the worker loop checks for it every 15 ms. When a request is pending
 * and the canvas's content view is not paused, the worker asks the chosen provider to fetch the
 * key, and may then retry with the other of providers 0 and 1. lastResult is 1 for a
 * first-provider hit, 2 for a fallback hit and 0 otherwise. Callers poll takeResult to consume
 * each finished result once.
 */
public final class BackgroundLoader implements Runnable {

    public boolean busy = false;
    public int lastResult = 0;
    public boolean interrupted = false;
    private volatile boolean pending = false;
    private boolean resultReady = false;
    private String requestKey = "";
    private int providerIndex = 0;
    private Thread worker = null;
    private boolean fallbackAllowed = true;
    private int requestId = 0;
    private KeyButton[] providers = null;

    public BackgroundLoader(KeyButton[] providers) {
        this.providers = providers;
        startWorker();
    }

    private void startWorker() {
        this.worker = new Thread(this);
        this.worker.setPriority(Thread.NORM_PRIORITY);
        this.worker.start();
    }

    /**
     * Returns true at most once per finished request, because it clears resultReady; it also
     * returns false while the worker is still busy.
     */
    public final boolean takeResult() {
        if (!this.resultReady || this.busy) {
            return false;
        }
        this.resultReady = false;
        return true;
    }

    public final void run() {
        while (true) {
            if (Thread.currentThread() != this.worker) {
                continue;
            }
            if (this.pending && !this.busy && !((GameCanvas) GameConfig.getCanvas()).contentView.paused) {
                this.interrupted = false;
                this.busy = true;
                this.pending = false;
                // Snapshot of the request counter; a request posted during the fetch moves the
                // counter on, and this outcome is then not published.
                int startId = this.requestId;
                this.lastResult = this.providers[this.providerIndex].fetch(this.requestKey, this) ? 1 : 0;
                Thread.yield();
                if (this.requestId == startId) {
                    if (this.fallbackAllowed && GameConfig.getFallbackEnabled() && this.lastResult == 0) {
                        // (providerIndex + 1) % 2 picks the other provider, e.g. index 1 gives 0;
                        // a hit here reports 2 so the caller can tell which provider answered.
                        this.lastResult = this.providers[(this.providerIndex + 1) % 2].fetch(this.requestKey, this) ? 2 : 0;
                    }
                    Thread.yield();
                    if (this.requestId == startId && !this.interrupted) {
                        this.resultReady = true;
                    }
                }
                this.busy = false;
                this.interrupted = false;
            }
            try {
                Thread.sleep(15L);
            } catch (InterruptedException interruptedException) {
            }
        }
    }

    public final void requestWithFallback(String query, int providerIndex, boolean allowFallback) {
        // Each new request bumps the id, which invalidates any fetch in flight because the worker
        // compares it with its snapshot.
        this.requestId++;
        this.requestKey = query;
        this.lastResult = 0;
        this.resultReady = false;
        this.providerIndex = providerIndex;
        this.fallbackAllowed = allowFallback;
        // Set last, so the worker that sees it sees the request's other fields too.
        this.pending = true;
    }

    public final void request(String query, int providerIndex) {
        requestWithFallback(query, providerIndex, true);
    }
}
