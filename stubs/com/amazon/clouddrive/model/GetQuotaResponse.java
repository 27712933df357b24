package com.amazon.clouddrive.model;

/**
 * Stand-in for the Amazon Cloud Drive SDK's GetQuotaResponse: the account's quota and the bytes
 * still available, in bytes.
 */
public class GetQuotaResponse {

    private final long quota;
    private final long available;

    public GetQuotaResponse(long quota, long available) {
        this.quota = quota;
        this.available = available;
    }

    public long getQuota() {
        return quota;
    }

    public long getAvailable() {
        return available;
    }
}
