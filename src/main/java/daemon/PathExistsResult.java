package daemon;

/**
 * A symbols folder and whether it holds the requested version; sent to the web page as JSON.
 */
class PathExistsResult {
    /**
     * There are no getters, so these fields are read only when the result is turned into JSON.
     */
    private final String path;
    private final boolean exists;

    PathExistsResult(String path, boolean exists) {
        this.path = path;
        this.exists = exists;
    }
}
