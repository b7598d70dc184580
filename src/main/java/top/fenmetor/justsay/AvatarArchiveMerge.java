package top.fenmetor.justsay;

final class AvatarArchiveMerge {
  enum Action {
    ACCEPT_REMOTE,
    KEEP_LOCAL,
    UPLOAD
  }

  /**
   * Without a pending local change, remote wins at equal or higher revision. A pending local
   * change is uploaded unless the remote is a newer deletion.
   */
  static Action decide(
      long localRevision,
      boolean localPending,
      boolean localDeleted,
      long remoteRevision,
      boolean remoteDeleted) {
    if (!localPending) {
      return remoteRevision >= localRevision ? Action.ACCEPT_REMOTE : Action.KEEP_LOCAL;
    }
    // A newer remote deletion wins over a pending local entry that is not deleted.
    if (!localDeleted && remoteDeleted && remoteRevision > localRevision) return Action.ACCEPT_REMOTE;
    return Action.UPLOAD;
  }
}
