package com.baidu.mobad.feeds;

/** Stand-in for the Baidu Mobads SDK (an ad service, not rebuilt): a native request's options. */
public class RequestParameters {
    /**
     * Never read here; Baidu's SDK uses it to gate app-download prompts.
     */
    final int downloadAppConfirmPolicy;

    RequestParameters(int downloadAppConfirmPolicy) {
        this.downloadAppConfirmPolicy = downloadAppConfirmPolicy;
    }

    public static class Builder {
        private int policy;

        public Builder downloadAppConfirmPolicy(int policy) {
            this.policy = policy;
            return this;
        }

        public RequestParameters build() {
            return new RequestParameters(policy);
        }
    }
}
