/*
 * Synchronized state for the version gate. begin starts a check and returns its generation,
 * complete and cancel act only for the latest generation, and deny or a newer begin makes older
 * results stale so they are ignored.
 */
package top.fenmetor.justsay;

final class VersionGateState {
    private boolean checking;
    private boolean allowed;
    private boolean needsCheck = true;
    private long generation;

    synchronized long begin() {
        checking = true;
        // A check in progress still counts as needing a check; allowed keeps its previous value
        // until complete runs.
        needsCheck = true;
        generation++;
        return generation;
    }

    /** Returns false if a newer launch or reset superseded this result. */
    synchronized boolean complete(long launchGeneration, boolean required) {
        if (!checking || launchGeneration != generation) return false;
        checking = false;
        // A required update blocks and leaves a check pending; a passing result allows and clears
        // it.
        allowed = !required;
        needsCheck = required;
        return true;
    }

    synchronized void cancel(long launchGeneration) {
        // A cancel for a generation that has already been superseded is ignored.
        if (launchGeneration != generation) return;
        generation++;
        checking = false;
        needsCheck = true;
    }

    synchronized void foregroundEnded() { needsCheck = true; }
    synchronized boolean needsCheck() { return needsCheck; }
    synchronized boolean allowed() { return allowed; }

    /** Supersedes any running check and blocks until a new check passes. */
    synchronized void deny() {
        generation++;
        checking = false;
        allowed = false;
        needsCheck = true;
    }
}
