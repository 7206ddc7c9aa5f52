package unnamed;

/** One mirror of a packet: the host shown in the progress and the archive's URL. */
public final class DownloadCandidate {
    public final String host;
    public final String url;

    public DownloadCandidate(final String host, final String url) {
        this.host = host;
        this.url = url;
    }
}
