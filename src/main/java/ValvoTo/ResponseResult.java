package ValvoTo;

/** What a handled request answers. */
class ResponseResult {
    private final boolean success;

    public ResponseResult(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }
}
